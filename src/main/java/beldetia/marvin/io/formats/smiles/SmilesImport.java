/*
 * Parses a SMILES string into a Molecule in one left-to-right pass: parse trims the input and cuts
 * off any name, then read hands each character to branch, dot, bond, ring-closure or atom
 * handling. The steps share parser state: prev is the atom the next bond attaches to, bond is the
 * pending bond order, branches is the stack of atoms to return to, and ringAtoms and ringBonds
 * hold open ring numbers. Lowercase symbols mark atoms aromatic, and connect uses that mark to
 * choose the order of bonds written without a symbol. Every syntax error throws MolFormatException
 * with a 1-based position.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a SMILES string.
 */
public class SmilesImport {
    /** Atoms written without brackets, the two-letter ones first. */
    private static final List<String> ORGANIC = Arrays.asList(
            "Cl", "Br", "B", "C", "N", "O", "P", "S", "F", "I", "b", "c", "n", "o", "p", "s");

    /** Aromatic symbols allowed in brackets. */
    private static final Set<String> AROMATIC = new HashSet<String>(Arrays.asList(
            "b", "c", "n", "o", "p", "s", "se", "as"));

    /** Element symbols allowed in brackets. */
    private static final Set<String> ELEMENTS = new HashSet<String>(Arrays.asList((
            "H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge"
            + " As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd"
            + " Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra"
            + " Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs Mt Ds Rg Cn Nh Fl Mc Lv"
            + " Ts Og").split(" ")));

    /**
     * A bond's order is its index plus one: '-' 1, '=' 2, '#' 3, ':' 4, which equals
     * MolBond.AROMATIC.
     */
    private static final String BONDS = "-=#:";

    private final String s;
    private final Molecule mol = new Molecule();
    /**
     * Atoms written in lowercase, tracked by object identity; only connect reads this set.
     */
    private final Set<MolAtom> aromatic =
            Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
    /**
     * Atoms pushed at '(' and restored as prev at ')'.
     */
    private final Deque<MolAtom> branches = new ArrayDeque<MolAtom>();
    /**
     * Maps each open ring number to the atom that opened it.
     */
    private final Map<Integer, MolAtom> ringAtoms = new HashMap<Integer, MolAtom>();
    /**
     * Holds the bond order written where each ring number was opened, with the same keys as
     * ringAtoms; 0 if none was written.
     */
    private final Map<Integer, Integer> ringBonds = new HashMap<Integer, Integer>();
    private int pos = 0;
    private MolAtom prev = null;
    /**
     * Pending order from a bond symbol, 0 for none; the next atom or ring closure consumes it and
     * resets it.
     */
    private int bond = 0;

    private SmilesImport(String s) {
        this.s = s;
    }

    /**
     * @param smiles a SMILES string; leading blanks and anything after the first blank past it
     *        (a name) are ignored
     * @return the molecule, without coordinates (dimension 0)
     */
    public static Molecule parse(String smiles) throws MolFormatException {
        // Only the text before the first whitespace is read, so "CCO ethanol" parses "CCO".
        return new SmilesImport(smiles.trim().split("\\s", 2)[0]).read();
    }

    private Molecule read() throws MolFormatException {
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c == '(') {
                // A branch needs an atom before it and no pending bond, so "C(=O)" is accepted but
                // "C=(O)" fails.
                if (prev == null || bond != 0)
                    throw error("branch without an atom before it");
                branches.push(prev);
                pos++;
            } else if (c == ')') {
                if (branches.isEmpty() || bond != 0)
                    throw error("unbalanced parenthesis");
                // Restoring prev makes the chain continue from the branch atom: in "CC(O)N", N
                // bonds to the second C.
                prev = branches.pop();
                pos++;
            } else if (c == '.') {
                if (prev == null || bond != 0)
                    throw error("misplaced '.'");
                // Starts a disconnected fragment, because the next atom has no predecessor to bond
                // to.
                prev = null;
                pos++;
            } else if (BONDS.indexOf(c) >= 0) {
                if (prev == null || bond != 0)
                    throw error("misplaced bond");
                bond = BONDS.indexOf(c) + 1;
                pos++;
            } else if (c == '%' || Character.isDigit(c)) {
                ring(c);
            } else {
                atom(c);
            }
        }
        if (bond != 0)
            throw error("bond without an atom after it");
        if (!branches.isEmpty())
            throw error("unbalanced parenthesis");
        // The number reported is whichever open ring the HashMap yields first.
        if (!ringAtoms.isEmpty())
            throw error("unclosed ring " + ringAtoms.keySet().iterator().next());
        return mol;
    }

    private void ring(char c) throws MolFormatException {
        int n;
        if (c == '%') {
            // '%' needs exactly two digits, as in "%12"; a bare digit gives ring numbers 0 to 9.
            if (pos + 3 > s.length() || !Character.isDigit(s.charAt(pos + 1))
                    || !Character.isDigit(s.charAt(pos + 2)))
                throw error("'%' without two digits");
            n = Integer.parseInt(s.substring(pos + 1, pos + 3));
            pos += 3;
        } else {
            n = c - '0';
            pos++;
        }
        // This is checked after pos has moved, so the reported position is just past the ring
        // number.
        if (prev == null)
            throw error("ring closure without an atom");
        // Removing the entry frees the number on closure, so "C1CC1C1CC1" reuses 1 for a second
        // ring.
        MolAtom open = ringAtoms.remove(n);
        if (open == null) {
            ringAtoms.put(n, prev);
            ringBonds.put(n, bond);
        } else {
            int opened = ringBonds.remove(n);
            if (open == prev)
                throw error("ring closure to the same atom");
            // A bond symbol at the closing wins over one at the opening, so in "C=1CCCCC1" the
            // closure bond is double; with neither, connect chooses the order.
            connect(open, prev, bond != 0 ? bond : opened);
        }
        // The pending bond was used by this opening or closure.
        bond = 0;
    }

    private void atom(char c) throws MolFormatException {
        String sym = null;
        int charge = 0;
        if (c == '[') {
            // The bracket ends at the first ']' after the '['.
            int end = s.indexOf(']', pos);
            if (end < 0)
                throw error("unclosed bracket");
            String in = s.substring(pos + 1, end);
            int i = 0;
            // Leading isotope digits are skipped and not stored.
            while (i < in.length() && Character.isDigit(in.charAt(i)))
                i++;
            // The two-letter symbol is tried first, so "[Cl]" is read as Cl, not as C followed by
            // l.
            if (i + 2 <= in.length() && isElement(in.substring(i, i + 2)))
                sym = in.substring(i, i + 2);
            else if (i + 1 <= in.length() && isElement(in.substring(i, i + 1)))
                sym = in.substring(i, i + 1);
            else
                throw error("unknown element in [" + in + "]");
            i += sym.length();
            // A hydrogen count is skipped and not stored.
            if (i < in.length() && in.charAt(i) == 'H') {
                i++;
                while (i < in.length() && Character.isDigit(in.charAt(i)))
                    i++;
            }
            if (i < in.length() && (in.charAt(i) == '+' || in.charAt(i) == '-')) {
                char sign = in.charAt(i);
                int start = ++i;
                while (i < in.length() && Character.isDigit(in.charAt(i)))
                    i++;
                // A charge is written either with a number or by repeating the sign: "+2" and "++"
                // both give 2. For "++", charge starts at 1 and the loop adds 1 for the second
                // '+'.
                if (i > start) {
                    charge = Integer.parseInt(in.substring(start, i));
                } else {
                    charge = 1;
                    while (i < in.length() && in.charAt(i) == sign) {
                        charge++;
                        i++;
                    }
                }
                if (sign == '-')
                    charge = -charge;
            }
            // Any text left over, such as chirality marks, makes the atom unreadable.
            if (i != in.length())
                throw error("can't read [" + in + "]");
            pos = end + 1;
        } else {
            // The list holds two-letter symbols first, so "Cl" and "Br" match before "C" and "B".
            for (String t : ORGANIC)
                if (s.startsWith(t, pos)) {
                    sym = t;
                    break;
                }
            if (sym == null)
                throw error("unknown symbol '" + c + "'");
            pos += sym.length();
        }
        // A lowercase first letter marks the atom aromatic, and the stored symbol is capitalised:
        // "se" becomes "Se" and "c" becomes "C".
        boolean lower = Character.isLowerCase(sym.charAt(0));
        String symbol = lower ? Character.toUpperCase(sym.charAt(0)) + sym.substring(1) : sym;
        MolAtom a = new MolAtom(symbol, 0, 0, 0);
        a.setCharge(charge);
        mol.add(a);
        if (lower)
            aromatic.add(a);
        // Bonds to the previous atom with the pending order, if one was written.
        if (prev != null)
            connect(prev, a, bond);
        prev = a;
        bond = 0;
    }

    /**
     * Accepts ordinary element symbols plus the lowercase aromatic forms, such as "se" and "as".
     */
    private static boolean isElement(String sym) {
        return ELEMENTS.contains(sym) || AROMATIC.contains(sym);
    }

    /**
     * Bonds two atoms; order 0 is a bond without symbol: aromatic between aromatic atoms, else
     * single.
     */
    private void connect(MolAtom a, MolAtom b, int order) {
        // Between two lowercase atoms, as in "c1ccccc1", an unmarked bond is aromatic; in "Cc" it
        // is single.
        if (order == 0)
            order = aromatic.contains(a) && aromatic.contains(b) ? MolBond.AROMATIC : 1;
        mol.add(new MolBond(a, b, order));
    }

    private MolFormatException error(String what) {
        // The reported position is 1-based.
        return new MolFormatException("SMILES " + s + ": " + what + " at " + (pos + 1));
    }
}
