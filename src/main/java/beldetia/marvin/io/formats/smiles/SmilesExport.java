/*
 * Turns a molecule into SMILES text. convert makes a fresh Writer for each molecule, so the module
 * keeps no state, and open and close give null. The Writer lists the bonds of each atom and marks
 * which atoms are written in lower case. It then starts a fragment at each atom not yet reached:
 * walk sorts the fragment's bonds into tree bonds and ring closures, and write emits atoms, ring
 * digits and branches in the same depth-first order, with fragments joined by dots.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes molecules as SMILES, one line a molecule.
 */
public class SmilesExport extends MolExportModule {
    /** Elements written without brackets when uncharged. */
    private static final Set<String> ORGANIC = new HashSet<String>(Arrays.asList(
            "B", "C", "N", "O", "P", "S", "F", "Cl", "Br", "I", "b", "c", "n", "o", "p", "s"));

    /** Elements that can be written as aromatic, lower case. */
    private static final Set<String> AROMATIC = new HashSet<String>(Arrays.asList(
            "B", "C", "N", "O", "P", "S", "Se", "As"));

    public Object open(String format) {
        return null;
    }

    /**
     * @return the molecule's SMILES and a line ending
     */
    public Object convert(Molecule mol) throws MolExportException {
        return new Writer(mol).write() + "\n";
    }

    public Object close() {
        return null;
    }

    /**
     * Walks each fragment depth first: once to find the tree bonds and the ring closures, then
     * to write them.
     */
    private static class Writer {
        private final Molecule mol;
        private final int n;
        /**
         * The bonds of each atom, by index; every bond appears under both of its atoms.
         */
        private final List<List<MolBond>> adj = new ArrayList<List<MolBond>>();
        /**
         * Tree bonds from each atom to the atoms first reached from it, in adjacency order.
         */
        private final List<List<MolBond>> children = new ArrayList<List<MolBond>>();
        /**
         * Ring closures, kept under the atom that opens them; closes holds the same bonds under
         * the atom that ends them.
         */
        private final List<List<MolBond>> opens = new ArrayList<List<MolBond>>();
        private final List<List<MolBond>> closes = new ArrayList<List<MolBond>>();
        /**
         * Bonds already sorted, needed because walk meets every bond from both of its ends.
         */
        private final Set<MolBond> seen = new HashSet<MolBond>();
        private final Map<MolBond, Integer> digits = new HashMap<MolBond, Integer>();
        /**
         * Ring digits in use; slots 1 to 99 are handed out, never slot 0.
         */
        private final boolean[] used = new boolean[100];
        private final boolean[] visited;
        private final boolean[] lower;
        private final StringBuilder sb = new StringBuilder();

        Writer(Molecule mol) {
            this.mol = mol;
            n = mol.getAtomCount();
            visited = new boolean[n];
            lower = new boolean[n];
            for (int i = 0; i < n; i++) {
                adj.add(new ArrayList<MolBond>());
                children.add(new ArrayList<MolBond>());
                opens.add(new ArrayList<MolBond>());
                closes.add(new ArrayList<MolBond>());
            }
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond b = mol.getBond(i);
                adj.get(mol.indexOf(b.getAtom1())).add(b);
                adj.get(mol.indexOf(b.getAtom2())).add(b);
            }
            for (int i = 0; i < n; i++)
                lower[i] = isAromatic(i);
        }

        String write() throws MolExportException {
            for (int i = 0; i < n; i++) {
                if (visited[i])
                    continue;
                // Atom 0 always starts the first fragment, so i > 0 marks a later fragment that
                // needs a dot.
                if (i > 0)
                    sb.append('.');
                walk(i, null);
                write(i);
            }
            return sb.toString();
        }

        /**
         * Lower case when it has an aromatic bond and all its ring bonds are aromatic.
         */
        private boolean isAromatic(int i) {
            // Symbols are matched in their own case. A bond outside any ring doesn't block lower
            // case: a ring carbon with aromatic ring bonds and a double bond to an outside oxygen
            // is still written as c.
            if (!AROMATIC.contains(mol.getAtom(i).getSymbol()))
                return false;
            boolean any = false;
            for (MolBond b : adj.get(i)) {
                if (b.getOrder() == MolBond.AROMATIC)
                    any = true;
                else if (inRing(b))
                    return false;
            }
            return any;
        }

        /**
         * Whether the bond's atoms are still joined without it.
         */
        private boolean inRing(MolBond bond) {
            // Breadth-first search from atom1 over every bond but this one. A benzene bond is in a
            // ring because the other five bonds still join its atoms; a chain bond is not.
            int target = mol.indexOf(bond.getAtom2());
            boolean[] reached = new boolean[n];
            Deque<Integer> todo = new ArrayDeque<Integer>();
            todo.add(mol.indexOf(bond.getAtom1()));
            while (!todo.isEmpty()) {
                int k = todo.poll();
                if (k == target)
                    return true;
                if (reached[k])
                    continue;
                reached[k] = true;
                for (MolBond b : adj.get(k))
                    if (b != bond)
                        todo.add(mol.indexOf(b.getOtherAtom(mol.getAtom(k))));
            }
            return false;
        }

        /**
         * The first walk: tree bonds become children, the others ring closures from an ancestor.
         */
        private void walk(int v, MolBond from) {
            visited[v] = true;
            for (MolBond b : adj.get(v)) {
                // from is the bond just taken, skipped so that the parent atom isn't taken for a
                // ring closure; seen rejects bonds already met from their other end.
                if (b == from || !seen.add(b))
                    continue;
                int w = mol.indexOf(b.getOtherAtom(mol.getAtom(v)));
                if (!visited[w]) {
                    children.get(v).add(b);
                    walk(w, b);
                } else {
                    // A bond to an atom visited earlier closes a ring; its opening is written at
                    // that atom, which write reaches first.
                    opens.get(w).add(b);
                    closes.get(v).add(b);
                }
            }
        }

        /**
         * The second walk: the atom, its ring closure digits, its branches and its last child.
         */
        private void write(int v) throws MolExportException {
            sb.append(atomText(v));
            // Closing digits come first, and their slots are freed only after the openings below,
            // so a digit can't close and reopen at the same atom. For a six-membered ring listed
            // in order, atom 0 opens digit 1 and atom 5 closes it, giving C1CCCCC1.
            for (MolBond b : closes.get(v))
                sb.append(digitText(digits.get(b)));
            for (MolBond b : opens.get(v)) {
                int d = 1;
                // The lowest free digit is taken; when 1 to 99 are all open, the molecule can't be
                // written.
                while (d < used.length && used[d])
                    d++;
                if (d == used.length)
                    throw new MolExportException("too many open rings for SMILES");
                used[d] = true;
                digits.put(b, d);
                sb.append(bondText(b)).append(digitText(d));
            }
            for (MolBond b : closes.get(v))
                used[digits.get(b)] = false;
            List<MolBond> list = children.get(v);
            for (int k = 0; k < list.size(); k++) {
                MolBond b = list.get(k);
                // Every child but the last goes in parentheses and the last continues the chain,
                // so children x, y and z give (x)(y)z.
                boolean branch = k < list.size() - 1;
                if (branch)
                    sb.append('(');
                sb.append(bondText(b));
                write(mol.indexOf(b.getOtherAtom(mol.getAtom(v))));
                if (branch)
                    sb.append(')');
            }
        }

        private String atomText(int i) {
            MolAtom a = mol.getAtom(i);
            String sym = lower[i] ? a.getSymbol().toLowerCase() : a.getSymbol();
            int q = a.getCharge();
            // Only uncharged symbols found in ORGANIC after lower-casing go without brackets, so
            // aromatic Se becomes [se]. A charge of +1 gives +, and -2 gives -2, as in [N+].
            if (q == 0 && ORGANIC.contains(sym))
                return sym;
            String charge = q == 0 ? ""
                    : (q > 0 ? "+" : "-") + (Math.abs(q) > 1 ? Math.abs(q) : "");
            return "[" + sym + charge + "]";
        }

        /**
         * Between two aromatic atoms an aromatic bond goes unwritten; elsewhere a single one.
         */
        private String bondText(MolBond b) {
            // A bond counts as aromatic here only when both of its atoms are lower case; a single
            // bond there, like the one joining two benzene rings, is written as - so that it isn't
            // read as aromatic.
            boolean aromatic = lower[mol.indexOf(b.getAtom1())] && lower[mol.indexOf(b.getAtom2())];
            switch (b.getOrder()) {
            case 1:
                return aromatic ? "-" : "";
            case 2:
                return "=";
            case 3:
                return "#";
            default:
                return aromatic ? "" : ":";
            }
        }

        /**
         * Digits from 10 up take the % form, so 12 becomes %12.
         */
        private static String digitText(int d) {
            return d < 10 ? String.valueOf(d) : "%" + d;
        }
    }
}
