package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Atoms and bonds with a dimension: 0 (no coordinates), 2 or 3.
 */
public abstract class MoleculeGraph {
    /** Bond length of the 2D layout. */
    private static final double BOND_LENGTH = 1.54;

    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final List<MolBond> bonds = new ArrayList<MolBond>();
    private int dim = 0;
    MDocument document = null;

    public void add(MolAtom a) {
        atoms.add(a);
    }

    public void add(MolBond b) {
        bonds.add(b);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public boolean isEmpty() {
        return atoms.isEmpty();
    }

    public MDocument getDocument() {
        return document;
    }

    abstract MoleculeGraph cloneGraph();

    /**
     * Adds copies of the other graph's atoms and bonds.
     */
    public void fuse(MoleculeGraph other) {
        MolAtom[] copies = new MolAtom[other.atoms.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = other.atoms.get(i).cloneAtom();
            atoms.add(copies[i]);
        }
        for (MolBond b : other.bonds)
            bonds.add(new MolBond(copies[other.indexOf(b.getAtom1())],
                                  copies[other.indexOf(b.getAtom2())], b.getOrder()));
    }

    /**
     * Fragment number of each atom, numbered from 0 in the order of their first atoms.
     */
    int[] fragments() {
        int[] frag = new int[atoms.size()];
        Arrays.fill(frag, -1);
        int n = 0;
        for (int i = 0; i < frag.length; i++) {
            if (frag[i] >= 0)
                continue;
            for (MolAtom a : walk(atoms.get(i), null))
                frag[indexOf(a)] = n;
            n++;
        }
        return frag;
    }

    /**
     * The atoms of the start atom's fragment in breadth-first order; parents, when given, gets
     * each atom's parent (null for the start).
     */
    private List<MolAtom> walk(MolAtom start, List<MolAtom> parents) {
        List<MolAtom> order = new ArrayList<MolAtom>();
        order.add(start);
        if (parents != null)
            parents.add(null);
        for (int k = 0; k < order.size(); k++)
            for (MolAtom nb : neighbours(order.get(k)))
                if (!order.contains(nb)) {
                    order.add(nb);
                    if (parents != null)
                        parents.add(order.get(k));
                }
        return order;
    }

    private List<MolAtom> neighbours(MolAtom a) {
        List<MolAtom> list = new ArrayList<MolAtom>();
        for (MolBond b : bonds)
            if (b.getAtom1() == a || b.getAtom2() == a)
                list.add(b.getOtherAtom(a));
        return list;
    }

    /**
     * Sets the dimension. A graph without coordinates gets a 2D layout: each fragment is walked
     * from its first atom and the neighbours are spread around their parent, fragments side by
     * side. Between 2D and 3D, x and y are kept and z is 0 or dropped.
     */
    public void clean(int dim, String options) {
        if (this.dim == 0 && dim != 0)
            layout();
        else if (dim == 2)
            for (MolAtom a : atoms)
                a.setXYZ(a.getX(), a.getY(), 0);
        this.dim = dim;
    }

    private void layout() {
        List<MolAtom> placed = new ArrayList<MolAtom>();
        double right = 0;
        for (MolAtom first : atoms) {
            if (placed.contains(first))
                continue;
            List<MolAtom> parents = new ArrayList<MolAtom>();
            List<MolAtom> frag = walk(first, parents);
            List<MolAtom> done = new ArrayList<MolAtom>();
            first.setXYZ(0, 0, 0);
            done.add(first);
            for (int k = 1; k < frag.size(); k++)
                place(frag.get(k), parents.get(k), parents.get(frag.indexOf(parents.get(k))), done);
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            for (MolAtom a : frag) {
                minX = Math.min(minX, a.getX());
                maxX = Math.max(maxX, a.getX());
            }
            double shift = placed.isEmpty() ? -minX : right + 2 * BOND_LENGTH - minX;
            for (MolAtom a : frag)
                a.setXYZ(a.getX() + shift, a.getY(), 0);
            right = maxX + shift;
            placed.addAll(frag);
        }
    }

    /**
     * Puts the atom at bond length from its parent, turned from the grandparent's direction by a
     * share of the circle for each sibling already placed, and further while the spot is taken.
     */
    private void place(MolAtom a, MolAtom parent, MolAtom grandparent, List<MolAtom> done) {
        List<MolAtom> around = neighbours(parent);
        int siblings = around.size() - (grandparent == null ? 0 : 1);
        int rank = 1;
        for (MolAtom s : around)
            if (s != grandparent && done.contains(s))
                rank++;
        double base = grandparent == null ? 0
                : Math.atan2(grandparent.getY() - parent.getY(), grandparent.getX() - parent.getX());
        double step = 2 * Math.PI / (grandparent == null ? siblings : siblings + 1);
        double angle = base + rank * step;
        for (int tries = 0; tries < 12; tries++) {
            a.setXYZ(parent.getX() + BOND_LENGTH * Math.cos(angle),
                     parent.getY() + BOND_LENGTH * Math.sin(angle), 0);
            if (!crowded(a, done))
                break;
            angle += Math.PI / 6;
        }
        done.add(a);
    }

    private static boolean crowded(MolAtom a, List<MolAtom> done) {
        for (MolAtom o : done)
            if (Math.hypot(o.getX() - a.getX(), o.getY() - a.getY()) < 0.5 * BOND_LENGTH)
                return true;
        return false;
    }
}
