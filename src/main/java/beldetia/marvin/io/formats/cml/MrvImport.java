package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

/**
 * Reads the elements of an mrv file.
 */
public class MrvImport {
    /**
     * @param element the text of one molecule element
     */
    public static Molecule parseMolecule(String element) throws MolFormatException {
        throw new MolFormatException("not written yet");
    }

    /**
     * @param element the text of a propertyList element
     */
    public static MPropertyContainer parseProperties(String element) throws MolFormatException {
        throw new MolFormatException("not written yet");
    }
}
