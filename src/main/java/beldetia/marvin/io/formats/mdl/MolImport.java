package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Reads an MDL molfile (V2000): header, counts line, atom and bond blocks, and the "M  CHG"
 * (charge) and "M  APO" (attachment point) lines up to "M  END".
 */
public class MolImport {
    /**
     * @param text the molfile; an sdf record's lines after "M  END" are ignored
     * @return the molecule, 3D when the header's dimension code says so, else 2D
     */
    public static Molecule parse(String text) throws MolFormatException {
        // Both LF and CRLF line endings are accepted.
        String[] lines = text.split("\\r?\\n");
        try {
            if (lines[3].contains("V3000"))
                throw new MolFormatException("V3000 molfiles are not read");
            Molecule mol = new Molecule();
            // Columns 20-21 of the second line hold the dimension code, as MolExport writes it.
            mol.setDim(lines[1].length() >= 22 && lines[1].substring(20, 22).equals("3D") ? 3 : 2);
            int atoms = field(lines[3], 0);
            int bonds = field(lines[3], 3);
            for (int i = 0; i < atoms; i++) {
                String l = lines[4 + i];
                // The symbol is columns 31-33, cut short when the line ends sooner.
                mol.add(new MolAtom(l.substring(31, Math.min(34, l.length())).trim(),
                                    number(l, 0), number(l, 10), number(l, 20)));
            }
            for (int i = 0; i < bonds; i++) {
                String l = lines[4 + atoms + i];
                // Bond atom numbers are 1-based.
                mol.add(new MolBond(mol.getAtom(field(l, 0) - 1), mol.getAtom(field(l, 3) - 1),
                                    field(l, 6)));
            }
            // Reading stops at "M  END" or at the end of the text, so data after it is ignored.
            for (int i = 4 + atoms + bonds; i < lines.length && !lines[i].startsWith("M  END"); i++) {
                boolean charge = lines[i].startsWith("M  CHG");
                if (!charge && !lines[i].startsWith("M  APO"))
                    continue;
                // The first token is the entry count and is skipped. "M  CHG  2   1   1   3  -1"
                // sets atom 1 to +1 and atom 3 to -1.
                String[] t = lines[i].substring(6).trim().split("\\s+");
                for (int k = 1; k + 1 < t.length; k += 2) {
                    MolAtom a = mol.getAtom(Integer.parseInt(t[k]) - 1);
                    int value = Integer.parseInt(t[k + 1]);
                    if (charge)
                        a.setCharge(value);
                    else
                        a.setAttach(value);
                }
            }
            return mol;
        } catch (RuntimeException e) {
            throw new MolFormatException("Cannot read molfile: " + e);
        }
    }

    /** The 3-column integer at a column. */
    private static int field(String line, int col) {
        return Integer.parseInt(line.substring(col, col + 3).trim());
    }

    /** The 10-column number at a column. */
    private static double number(String line, int col) {
        return Double.parseDouble(line.substring(col, col + 10).trim());
    }
}
