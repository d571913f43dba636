package beldetia.marvin.io.formats.xyz;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Writes xyz blocks: a count line, an empty comment line, one "El x y z" line an atom.
 */
public class XyzExport extends MolExportModule {
    /**
     * There is no header or footer. Molecule.toFormat skips the null.
     */
    public Object open(String format) {
        return null;
    }

    public Object convert(Molecule mol) {
        StringBuilder sb = new StringBuilder();
        sb.append(mol.getAtomCount()).append("\n\n");
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // Locale.ROOT keeps '.' as the decimal separator whatever the default locale. The
            // symbol is padded to two columns.
            sb.append(String.format(Locale.ROOT, "%-2s %12.6f %12.6f %12.6f\n",
                                    a.getSymbol(), a.getX(), a.getY(), a.getZ()));
        }
        return sb.toString();
    }

    public Object close() {
        return null;
    }
}
