package beldetia.formats;

/**
 * A file format: name, description, file extensions and flags. Flag bits: 0x1 writable,
 * 0x2 readable, 0x20 holds molecules, 0x40 holds reactions, 0x80 compressed, 0x100 not listed in
 * the choosers, 0x800 holds several records, 0x4000 a record can be put before the footer of an
 * existing file.
 */
public class MFileFormat {
    /**
     * 0x23 is 0x20 | 0x2 | 0x1: holds molecules, readable and writable. SDF, SMILES and XYZ add
     * 0x800 for several records, and MRV also adds 0x4000.
     */
    private static final MFileFormat MOL =
            new MFileFormat("mol", "MDL Molfile", new String[] {"mol"}, 0x23L);
    private static final MFileFormat SDF =
            new MFileFormat("sdf", "MDL SDfile", new String[] {"sdf", "sd"}, 0x823L);
    private static final MFileFormat SMILES =
            new MFileFormat("smiles", "SMILES", new String[] {"smi", "smiles"}, 0x823L);
    private static final MFileFormat MRV =
            new MFileFormat("mrv", "MRV document", new String[] {"mrv"}, 0x4823L);
    private static final MFileFormat XYZ =
            new MFileFormat("xyz", "XYZ", new String[] {"xyz"}, 0x823L);
    /**
     * 0x82 is compressed and readable only, so the choosers drop it for its 0x80 bit.
     */
    public static final MFileFormat GZIP =
            new MFileFormat("gzip", "Gzip compressed files", new String[] {"gz"}, 0x82L);
    /**
     * 0x121 is writable, holds molecules and is unlisted. Without 0x2 it is never picked when a
     * format is told from an extension.
     */
    public static final MFileFormat NAME =
            new MFileFormat("name", "Name", new String[] {"name"}, 0x121L);

    /** All formats, in the order the choosers list them. */
    static final MFileFormat[] ALL = {MOL, SDF, SMILES, MRV, XYZ, GZIP, NAME};

    private final String name;
    private final String description;
    private final String[] extensions;
    private final long flags;

    private MFileFormat(String name, String description, String[] extensions, long flags) {
        this.name = name;
        this.description = description;
        this.extensions = extensions;
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the extensions without dots, the preferred one first, in a new array
     */
    public String[] getExtensions() {
        // A clone, so callers can't change the format's own extensions.
        return extensions.clone();
    }

    public long getFlags() {
        return flags;
    }
}
