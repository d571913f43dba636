package beldetia.formats;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.io.formats.gzip.GzipExport;
import beldetia.marvin.io.formats.mdl.MolExport;
import beldetia.marvin.io.formats.name.NameExport;
import beldetia.marvin.io.formats.smiles.SmilesExport;
import beldetia.marvin.io.formats.xyz.XyzExport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Format lookup by name, flags and file extension, and the export modules of the formats.
 */
public class MFileFormatUtil {
    /** Formats that are not compressed and not hidden from the choosers. */
    private static final long UNLISTED = 0x80L | 0x100L;

    /**
     * @return the format of that name, options ignored, or null
     */
    public static MFileFormat getFormat(String name) {
        // A null name gives null here instead of failing in the split. Options are cut off, so
        // "mol:x" finds MOL. Flags and mask 0 let every format pass.
        MFileFormat[] f = name == null ? new MFileFormat[0] : findFormats(name, 0, 0);
        return f.length > 0 ? f[0] : null;
    }

    /**
     * @return the names of the structure formats that the choosers list
     */
    public static String[] getMolfileFormats() {
        // Flags 0 under mask 0x180 keeps formats with neither bit: MOL, SDF, SMILES, MRV and XYZ.
        // GZIP (0x80) and NAME (0x100) drop out.
        MFileFormat[] f = findFormats(null, 0, UNLISTED);
        String[] names = new String[f.length];
        for (int i = 0; i < f.length; i++)
            names[i] = f[i].getName();
        return names;
    }

    /**
     * @return the extensions of the listed structure formats, each with its leading dot
     */
    public static String[] getMolfileExtensions() {
        List<String> list = new ArrayList<String>();
        for (MFileFormat f : findFormats(null, 0, UNLISTED))
            for (String ext : f.getExtensions())
                list.add("." + ext);
        // The order follows ALL, then each format's own extensions, as in ".mol", ".sdf", ".sd",
        // ".smi".
        return list.toArray(new String[0]);
    }

    /**
     * @param name the format's name, or null for any
     * @return the formats whose flags masked by mask equal flags
     */
    public static MFileFormat[] findFormats(String name, long flags, long mask) {
        List<MFileFormat> list = new ArrayList<MFileFormat>();
        // Any bit of flags outside mask makes the test fail for every format.
        String base = name == null ? null : splitFormatAndOptions(name)[0];
        for (MFileFormat f : MFileFormat.ALL)
            if ((f.getFlags() & mask) == flags && (base == null || base.equals(f.getName())))
                list.add(f);
        return list.toArray(new MFileFormat[0]);
    }

    /**
     * @return whether both formats have the same name before their options
     */
    public static boolean isSubFormatOf(String sub, String fmt) {
        // "sdf:x" and "sdf" give true; a null on either side gives false.
        return sub != null && fmt != null
                && splitFormatAndOptions(sub)[0].equals(splitFormatAndOptions(fmt)[0]);
    }

    public static String getFileExtensionLC(File file) {
        return getFileExtensionLC(file.getName());
    }

    /**
     * @return the lower case extension of the path's last name, without the dot, or null
     */
    public static String getFileExtensionLC(String path) {
        // With no separator lastSeparator is -1, so the whole path is the name. A dot in a
        // directory name is never taken. "a." gives null, while ".mol" gives "mol".
        String name = path.substring(lastSeparator(path) + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1)
            return null;
        return name.substring(dot + 1).toLowerCase();
    }

    /**
     * @param ext an extension with its leading dot
     * @return the name of the format with that extension, or null
     */
    public static String getMostLikelyMolFormat(String ext) {
        // The first character is dropped whatever it is, so the dot is required. The first match
        // in the order of ALL wins.
        String e = ext.substring(1).toLowerCase();
        for (MFileFormat f : MFileFormat.ALL)
            for (String fe : f.getExtensions())
                if (fe.equals(e))
                    return f.getName();
        return null;
    }

    /**
     * @param format the format, optionally with options after ':'; plain "gzip" compresses sdf
     * @return the format's export module, or null when it has none
     */
    public static MolExportModule createExportModule(String format) {
        String[] fo = splitFormatAndOptions(format);
        switch (fo[0]) {
        case "mol":
            return new MolExport(false);
        case "sdf":
            return new MolExport(true);
        case "xyz":
            return new XyzExport();
        case "smiles":
            return new SmilesExport();
        case "mrv":
            return new MrvExport();
        case "name":
            return new NameExport(fo[1]);
        case "gzip":
            // The inner format keeps its own options: "gzip:name:x" exports "name:x" inside gzip.
            String inner = fo[1] != null ? fo[1] : "sdf";
            MolExportModule module = createExportModule(inner);
            return module == null ? null : new GzipExport(module, inner);
        default:
            return null;
        }
    }

    /**
     * @return the file and the options after the first ':' past the last separator, or the path
     *         and null
     */
    public static String[] splitFileAndOptions(String path) {
        // The colon is searched only after the last separator, so "C:/dir/a.sdf:x" gives
        // {"C:/dir/a.sdf", "x"}.
        int colon = path.indexOf(':', lastSeparator(path) + 1);
        if (colon < 0)
            return new String[] {path, null};
        return new String[] {path.substring(0, colon), path.substring(colon + 1)};
    }

    /**
     * @return the format and its options after the first ':', or the format and null
     */
    public static String[] splitFormatAndOptions(String format) {
        // Only the first colon splits: "gzip:name:x" gives {"gzip", "name:x"}.
        int colon = format.indexOf(':');
        if (colon < 0)
            return new String[] {format, null};
        return new String[] {format.substring(0, colon), format.substring(colon + 1)};
    }

    /**
     * @return the format of the path's extension when data can't tell it (smiles, xyz), or null
     */
    public static String getUnguessableFormat(String path) {
        String ext = getFileExtensionLC(path);
        String fmt = ext == null ? null : getMostLikelyMolFormat("." + ext);
        // For example, "a.smi" gives "smiles", while "a.sdf" and "a" give null.
        return "smiles".equals(fmt) || "xyz".equals(fmt) ? fmt : null;
    }

    private static int lastSeparator(String path) {
        // '/' always counts, as does the platform's separator. The result is -1 when neither
        // occurs.
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
    }
}
