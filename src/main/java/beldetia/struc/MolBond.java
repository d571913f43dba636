/*
 * Holds an immutable bond between two atoms with an order, where 4 (AROMATIC) marks an aromatic
 * bond.
 */
package beldetia.struc;

/**
 * A bond between two atoms. Order 1, 2, 3, or 4 for aromatic.
 */
public class MolBond {
    public static final int AROMATIC = 4;

    private final MolAtom atom1;
    private final MolAtom atom2;
    private final int order;

    public MolBond(MolAtom atom1, MolAtom atom2, int order) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.order = order;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Any atom other than atom1 yields atom1, including an atom that is not in this bond.
     */
    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }
}
