package beldetia.marvin.util;

import beldetia.struc.Molecule;

/**
 * Helpers for imported molecules.
 */
public class MolImportUtil {
    /**
     * @return the number of R-group attachment points on the atoms
     */
    public static int countAttachments(Molecule m) {
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++)
            n += Integer.bitCount(m.getAtom(i).getAttach());
        return n;
    }
}
