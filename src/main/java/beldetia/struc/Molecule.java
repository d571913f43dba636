package beldetia.struc;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;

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

    /**
     * @param format a text format with its options, as "fmt:options"
     * @return the format's header, this molecule's record and the footer
     * @throws IllegalArgumentException when the format has no text export or the molecule can't
     *         be written in it
     */
    public String toFormat(String format) {
        MolExportModule module = MFileFormatUtil.createExportModule(format);
        if (module == null)
            throw new IllegalArgumentException("No export module for `" + format + "'");
        StringBuilder sb = new StringBuilder();
        try {
            // open, convert and close are all called before any part is checked. A null part adds
            // nothing, and a part that is not a String rejects the format.
            for (Object part : new Object[] {module.open(format), module.convert(this), module.close()}) {
                if (part instanceof String)
                    sb.append(part);
                else if (part != null)
                    throw new IllegalArgumentException("`" + format + "' is not a text format");
            }
        } catch (MolExportException e) {
            // The checked export failure becomes unchecked, with its message kept.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return sb.toString();
    }

    public boolean isReaction() {
        return false;
    }

    public int getFragCount() {
        int n = 0;
        // The count is the highest fragment number plus one. A molecule without atoms has 0
        // fragments.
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
        // The atoms and bonds are copied into a new molecule. The document link is not copied, so
        // the clone belongs to no document.
        m.fuse(this);
        m.setDim(getDim());
        m.inputFormat = inputFormat;
    }

    MoleculeGraph cloneGraph() {
        return cloneMolecule();
    }
}
