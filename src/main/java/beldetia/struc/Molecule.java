package beldetia.struc;

/**
 * A molecule read from or written to a file. This model holds no reactions and no S-groups.
 */
public class Molecule extends MoleculeGraph {
    private String inputFormat = null;

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String format) {
        inputFormat = format;
    }

    public boolean isReaction() {
        return false;
    }

    public int getFragCount() {
        int n = 0;
        for (int f : fragments())
            n = Math.max(n, f + 1);
        return n;
    }

    public int getSgroupCount() {
        return 0;
    }

    public void setGUIContracted(boolean contracted) {
    }

    /**
     * A deep copy that belongs to no document.
     */
    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        copyInto(m);
        return m;
    }

    void copyInto(Molecule m) {
        m.fuse(this);
        m.setDim(getDim());
        m.inputFormat = inputFormat;
    }

    MoleculeGraph cloneGraph() {
        return cloneMolecule();
    }
}
