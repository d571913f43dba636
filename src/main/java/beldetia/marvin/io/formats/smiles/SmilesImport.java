package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

/**
 * Reads a SMILES string.
 */
public class SmilesImport {
    /**
     * @return the molecule, without coordinates (dimension 0)
     */
    public static Molecule parse(String smiles) throws MolFormatException {
        throw new MolFormatException("not written yet");
    }
}
