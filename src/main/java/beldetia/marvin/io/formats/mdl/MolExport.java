/*
 * Builds each molecule's V2000 text in convert, in the fixed column layout that MolImport.parse
 * reads back: a program line, the counts line, one line for each atom and each bond, charge and
 * attachment lines, then M  END. The sdf flag is the only state, so calls may come in any order;
 * open and close give null.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes MDL molfiles (V2000), or sdf records: a molfile closed by a "$$$$" line. No header, no
 * footer.
 */
public class MolExport extends MolExportModule {
    private final boolean sdf;

    /**
     * @param sdf whether each record is closed by "$$$$"
     */
    public MolExport(boolean sdf) {
        this.sdf = sdf;
    }

    public Object open(String format) {
        return null;
    }

    public Object convert(Molecule mol) throws MolExportException {
        int atoms = mol.getAtomCount();
        // The counts line gives each count three columns, so 999 is the largest count it can hold.
        if (atoms > 999 || mol.getBondCount() > 999)
            throw new MolExportException("A molfile holds at most 999 atoms and bonds");
        // The leading newline leaves the name line empty. "  viewer  " and the ten-digit timestamp
        // fill 20 columns, so the dimension code lands in columns 20 and 21, where MolImport looks
        // for 3D; the second newline leaves the comment line empty.
        StringBuilder sb = new StringBuilder("\n");
        sb.append("  viewer  ").append(new SimpleDateFormat("MMddyyHHmm").format(new Date()))
          .append(mol.getDim() == 3 ? "3D" : "2D").append("\n\n");
        sb.append(format("%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", atoms, mol.getBondCount()));
        for (int i = 0; i < atoms; i++) {
            MolAtom a = mol.getAtom(i);
            // Each coordinate takes ten columns with four decimals (1.5 becomes "    1.5000"), so
            // the three fill columns 0 to 29 and the symbol starts at column 31, left-aligned in
            // three.
            sb.append(format("%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
                             a.getX(), a.getY(), a.getZ(), a.getSymbol()));
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // Atom numbers are 1-based positions; the order is written as getOrder's integer as it
            // stands.
            sb.append(format("%3d%3d%3d  0  0  0  0\n", mol.indexOf(b.getAtom1()) + 1,
                             mol.indexOf(b.getAtom2()) + 1, b.getOrder()));
        }
        // Charge lines come before attachment lines.
        appendProperty(sb, mol, true);
        appendProperty(sb, mol, false);
        sb.append("M  END\n");
        if (sdf)
            sb.append("$$$$\n");
        return sb.toString();
    }

    /**
     * Appends "M  CHG" (charge) or "M  APO" (attachment) lines, eight atoms a line.
     */
    private static void appendProperty(StringBuilder sb, Molecule mol, boolean charge) {
        StringBuilder entries = new StringBuilder();
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int value = charge ? a.getCharge() : a.getAttach();
            if (value != 0) {
                entries.append(format(" %3d %3d", i + 1, value));
                n++;
            }
            // A line is written once it holds eight entries, or at the last atom when entries are
            // pending; ten charged atoms give a line of 8 and then a line of 2, and no charged
            // atom gives no line.
            if (n == 8 || (n > 0 && i == mol.getAtomCount() - 1)) {
                sb.append(charge ? "M  CHG" : "M  APO").append(format("%3d", n))
                  .append(entries).append('\n');
                entries.setLength(0);
                n = 0;
            }
        }
    }

    private static String format(String pattern, Object... args) {
        // Locale.ROOT keeps a point as the decimal separator whatever the default locale is, which
        // the fixed columns need.
        return String.format(Locale.ROOT, pattern, args);
    }

    public Object close() {
        return null;
    }
}
