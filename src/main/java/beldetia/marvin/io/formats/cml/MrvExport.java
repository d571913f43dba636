package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

/**
 * Writes molecules in mrv, an XML format with CML names.
 */
public class MrvExport extends MolExportModule {
    public void setGlobalGUIProperties(MPropertyContainer props) {
    }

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
