/*
 * STAND-IN for the name export module (formats "name" and "name:ignoreErrors"): no name generator
 * can be had here, so it writes no names.
 */
package beldetia.marvin.io.formats.name;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

/**
 * Fails for each molecule, or with option ignoreErrors writes an empty line.
 */
public class NameExport extends MolExportModule {
    private final boolean ignoreErrors;

    /**
     * @param options the format's options, or null
     */
    public NameExport(String options) {
        ignoreErrors = options != null && options.contains("ignoreErrors");
    }

    public Object open(String format) {
        return null;
    }

    public Object convert(Molecule mol) throws MolExportException {
        if (ignoreErrors)
            return "\n";
        throw new MolExportException("Names can't be generated here: no name generator is available");
    }

    public Object close() {
        return null;
    }
}
