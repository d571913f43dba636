/*
 * Holds one atom's element symbol, coordinates, formal charge and attachment-point bits; the
 * symbol has no setter, and the other values can be changed.
 */
package beldetia.struc;

/**
 * An atom: element symbol, coordinates, formal charge and R-group attachment point bits (1 first,
 * 2 second).
 */
public class MolAtom {
    private String symbol;
    private double x;
    private double y;
    private double z;
    private int charge = 0;
    /**
     * A bit mask in which each set bit is one attachment point: MolImportUtil counts them with
     * bitCount, so 3 means two points.
     */
    private int attach = 0;

    public MolAtom(String symbol, double x, double y, double z) {
        this.symbol = symbol;
        setXYZ(x, y, z);
    }

    public String getSymbol() {
        return symbol;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getAttach() {
        return attach;
    }

    public void setAttach(int attach) {
        this.attach = attach;
    }

    /**
     * A package-private copy with every field, used by MoleculeGraph.fuse; bonds are rebuilt
     * there, not here.
     */
    MolAtom cloneAtom() {
        MolAtom a = new MolAtom(symbol, x, y, z);
        a.charge = charge;
        a.attach = attach;
        return a;
    }
}
