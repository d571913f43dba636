package beldetia.marvin.io.formats.xyz;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Reads an xyz block: a count line, a comment line, then one "El x y z" line an atom.
 */
public class XyzImport {
    /**
     * @return the atoms in 3D, without bonds
     */
    public static Molecule parse(String text) throws MolFormatException {
        // Leading blank lines are dropped before the count line is read. The comment line, index
        // 1, is never read.
        String[] lines = text.trim().split("\\r?\\n");
        try {
            int count = Integer.parseInt(lines[0].trim());
            Molecule mol = new Molecule();
            mol.setDim(3);
            for (int i = 0; i < count; i++) {
                // Fields after z and lines after the counted atoms are ignored.
                String[] t = lines[2 + i].trim().split("\\s+");
                mol.add(new MolAtom(t[0], Double.parseDouble(t[1]), Double.parseDouble(t[2]),
                                    Double.parseDouble(t[3])));
            }
            return mol;
        } catch (RuntimeException e) {
            throw new MolFormatException("Cannot read xyz: " + e);
        }
    }
}
