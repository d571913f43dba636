/*
 * Builds mrv text as Strings, with two fields shared between calls. open resets the molecule
 * counter and writes the XML declaration and the cml start tag, plus a propertyList when
 * properties were set beforehand through setGlobalGUIProperties. Each convert writes one molecule
 * element, numbered from that counter, and close ends the cml element. Every symbol, key and value
 * passes through escape before it enters the markup.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Writes molecules in mrv, an XML format with CML names.
 */
public class MrvExport extends MolExportModule {
    /**
     * Kept across documents until it is replaced; null or an empty container gives no
     * propertyList.
     */
    private MPropertyContainer props = null;
    /**
     * Molecules converted since the last open; each molID is taken from it.
     */
    private int count = 0;

    /**
     * Properties for the header's propertyList.
     */
    public void setGlobalGUIProperties(MPropertyContainer props) {
        this.props = props;
    }

    /**
     * @return the XML declaration, the cml start tag and the properties, when there are any
     */
    public Object open(String format) {
        // Reset so that each document numbers its molecules from m1 again.
        count = 0;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n");
        if (props != null && props.size() > 0) {
            sb.append("<propertyList>\n");
            // Each key is written as both dictRef and title, and MrvImport.parseProperties reads
            // dictRef first; a null value becomes an empty scalar through escape.
            for (String key : props.getKeys())
                sb.append("  <property dictRef=\"").append(escape(key)).append("\" title=\"")
                  .append(escape(key)).append("\"><scalar>").append(escape(props.get(key)))
                  .append("</scalar></property>\n");
            sb.append("</propertyList>\n");
        }
        return sb.toString();
    }

    /**
     * @return one molecule element, numbered m1, m2, ... since open
     */
    public Object convert(Molecule mol) throws MolExportException {
        // Raised before use, so the first molecule after open is m1.
        count++;
        StringBuilder sb = new StringBuilder("<molecule molID=\"m" + count + "\">\n");
        int dim = mol.getDim();
        if (mol.getAtomCount() > 0) {
            sb.append("  <atomArray>\n");
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                // Atom ids are 1-based positions, so the atom at index 0 is a1; the bonds below
                // refer to atoms by these ids.
                sb.append("    <atom id=\"a").append(i + 1).append("\" elementType=\"")
                  .append(escape(a.getSymbol())).append('"');
                // Coordinates follow the dimension: 2 gives x2 and y2, 3 gives x3, y3 and z3, and
                // any other value gives none, which MrvImport reads back as atoms at the origin.
                if (dim == 2)
                    sb.append(" x2=\"").append(a.getX()).append("\" y2=\"").append(a.getY())
                      .append('"');
                else if (dim == 3)
                    sb.append(" x3=\"").append(a.getX()).append("\" y3=\"").append(a.getY())
                      .append("\" z3=\"").append(a.getZ()).append('"');
                // A zero charge is left out, and MrvImport sets a charge only when formalCharge is
                // present.
                if (a.getCharge() != 0)
                    sb.append(" formalCharge=\"").append(a.getCharge()).append('"');
                sb.append("/>\n");
            }
            sb.append("  </atomArray>\n");
        }
        if (mol.getBondCount() > 0) {
            sb.append("  <bondArray>\n");
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond b = mol.getBond(i);
                int order = b.getOrder();
                // indexOf plus one rebuilds the atom ids, so a bond between the atoms at indexes 0
                // and 2 gets atomRefs2 "a1 a3"; an aromatic bond is written as order A, any other
                // as its number.
                sb.append("    <bond id=\"b").append(i + 1).append("\" atomRefs2=\"a")
                  .append(mol.indexOf(b.getAtom1()) + 1).append(" a")
                  .append(mol.indexOf(b.getAtom2()) + 1).append("\" order=\"")
                  .append(order == MolBond.AROMATIC ? "A" : String.valueOf(order))
                  .append("\"/>\n");
            }
            sb.append("  </bondArray>\n");
        }
        return sb.append("</molecule>\n").toString();
    }

    /**
     * @return the cml end tag
     */
    public Object close() {
        return "</cml>\n";
    }

    /**
     * Replaces the five characters that carry meaning in XML, so the result fits both attribute
     * values and element content; for example, R&D becomes R&amp;D, and null gives an empty
     * string.
     */
    private static String escape(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
