package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

/**
 * Writes molecules as SMILES, one line a molecule.
 */
public class SmilesExport extends MolExportModule {
    public Object open(String format) {
        return null;
    }

    public Object convert(Molecule mol) throws MolExportException {
        throw new MolExportException("not written yet");
    }

    public Object close() {
        return null;
    }
}
