package beldetia.marvin.common.swing.modules;

import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads documents and converts molecules through the given importer
 * and export module.
 */
public class FreeLoadSave
{
    /**
     * Reads document using the {@link MRecordImporter}.
     *
     * @param importer to read the document
     * @return the document
     */
    public MDocument readDocument(MRecordImporter importer)
            throws MRecordParseException, IOException {
        // Parse and I/O exceptions are not caught here; they reach the caller unchanged.
        return importer.readDoc();
    }

    /**
     * Converts molecule using the {@link beldetia.marvin.io.MolExportModule}.
     *
     * @param module   to convert the molecule
     * @param molecule the molecule
     * @return molecule data
     */
    public Object convert(MolExportModule module, Molecule molecule)
            throws MolExportException {
        // The result is handed back as the module's plain Object, with no cast or check.
        return module.convert(molecule);
    }
}
