/*
 * Checks SMILES and MRV import and export: text written by the exporters reads back to an equal
 * structure, and malformed input raises MolFormatException. describe reduces a molecule to sorted
 * atom and bond keys plus its fragment count, so two molecules compare equal whatever order their
 * atoms and bonds were written in; count tallies the bonds of one order. The MRV checks also cover
 * the document header and footer, coordinates and the global property list.
 */
package beldetia.marvin.io.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.io.formats.cml.MrvImport;
import beldetia.marvin.io.formats.smiles.SmilesExport;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class CodecsTest {

    /** Sorted atoms (symbol and charge) and bonds (end symbols and order). */
    private static String describe(Molecule m) {
        // Each atom gives its symbol and then its charge, for example "O-1" for the oxide anion
        // and "C0" for a neutral carbon.
        List<String> atoms = new ArrayList<String>();
        for (int i = 0; i < m.getAtomCount(); i++)
            atoms.add(m.getAtom(i).getSymbol() + m.getAtom(i).getCharge());
        List<String> bonds = new ArrayList<String>();
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            String s1 = b.getAtom1().getSymbol();
            String s2 = b.getAtom2().getSymbol();
            // Bond ends are put in alphabetical order so direction does not matter: an O-C double
            // bond gives "CO2" either way.
            bonds.add((s1.compareTo(s2) < 0 ? s1 + s2 : s2 + s1) + b.getOrder());
        }
        Collections.sort(atoms);
        Collections.sort(bonds);
        // The lists print in brackets with ", " between entries, as in the expected string below.
        return atoms + " " + bonds + " " + m.getFragCount();
    }

    private static int count(Molecule m, int order) {
        int n = 0;
        for (int i = 0; i < m.getBondCount(); i++)
            if (m.getBond(i).getOrder() == order)
                n++;
        return n;
    }

    @Test
    void smilesWrittenReadsBackTheSame() throws Exception {
        // The text after the space is a name, not atoms, and the hydrogens of [NH4+] are not
        // counted, which gives 24 atoms with [NH4+] last at index 23.
        Molecule m = SmilesImport.parse("[O-]C(=O)C1CCC(CC1)c1ccc(cc1)-c1ccccc1C#N.[NH4+] name");
        assertEquals(0, m.getDim());
        assertEquals(24, m.getAtomCount());
        // The two benzene rings give 12 aromatic bonds; the "-" between them is a single bond,
        // counted among the 11.
        assertEquals(12, count(m, MolBond.AROMATIC));
        assertEquals(1, count(m, 2));
        assertEquals(1, count(m, 3));
        assertEquals(11, count(m, 1));
        assertEquals(2, m.getFragCount());
        assertEquals(-1, m.getAtom(0).getCharge());
        assertEquals(1, m.getAtom(23).getCharge());
        String out = (String)new SmilesExport().convert(m);
        assertEquals(describe(m), describe(SmilesImport.parse(out)));
        // The whole molecule, both fragments included, goes on one line; an empty molecule still
        // yields a line ending.
        assertEquals(1, out.split("\n").length);
        assertEquals("\n", new SmilesExport().convert(new Molecule()));

        // bracket atoms, ring digits written with %, an explicit aromatic bond, a Kekule ring
        m = SmilesImport.parse("[Fe+2].C%12CC%12.c1cc[nH]c1.[O--].C:C.C1=CC=CC=C1");
        // The pyrrole's five ring bonds and the explicit ":" give the aromatic bonds, printed here
        // as order 4. The Kekule ring keeps its alternating orders, three CC2 and, with the
        // three-membered ring, six CC1, and [O--] reads as charge -2.
        assertEquals("[C0, C0, C0, C0, C0, C0, C0, C0, C0, C0, C0, C0, C0, C0, C0, Fe2, N0, O-2] "
                     + "[CC1, CC1, CC1, CC1, CC1, CC1, CC2, CC2, CC2, CC4, CC4, CC4, CC4, CN4, CN4] 6",
                     describe(m));
        assertEquals(describe(m), describe(SmilesImport.parse((String)new SmilesExport().convert(m))));
    }

    @Test
    void badSmilesIsRefused() {
        // Each string fails in a different way: an unclosed ring, an unclosed branch, an unopened
        // branch, an unknown symbol outside and inside brackets, a bond with no second atom, and
        // an unclosed bracket.
        for (String s : new String[] {"C1CC", "C(C", "C)C", "CXC", "[Xx]", "C=", "[C"})
            assertThrows(MolFormatException.class, () -> SmilesImport.parse(s), s);
    }

    @Test
    void mrvWrittenReadsBackTheSame() throws Exception {
        Molecule m2 = SmilesImport.parse("c1ccccc1[O-]");
        m2.clean(2, null);
        Molecule m3 = m2.cloneMolecule();
        m3.clean(3, null);
        // The 3D copy gets a fractional z on atom 2, so the round trip must keep z.
        m3.getAtom(2).setXYZ(1, 2, 3.5);
        MrvExport ex = new MrvExport();
        String text = ex.open("mrv") + (String)ex.convert(m2) + (String)ex.convert(m3) + ex.close();
        // With no global GUI properties set, the header has no property list.
        assertEquals(-1, text.indexOf("propertyList"));
        // The lookahead splits before each "<molecule " and the lookbehind after each
        // "</molecule>\n", giving the header, two molecules and the footer.
        String[] parts = text.split("(?=<molecule )|(?<=</molecule>\n)");
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n", parts[0]);
        assertEquals("</cml>\n", parts[3]);
        for (Molecule m : new Molecule[] {m2, m3}) {
            Molecule r = MrvImport.parseMolecule(m == m2 ? parts[1] : parts[2]);
            assertEquals(m.getDim(), r.getDim());
            assertEquals(describe(m), describe(r));
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                MolAtom b = r.getAtom(i);
                // Coordinates are compared as text, so they must come back exactly, not just
                // nearly.
                assertEquals(a.getX() + " " + a.getY() + " " + a.getZ(),
                             b.getX() + " " + b.getY() + " " + b.getZ());
            }
        }
        // The exporter numbers molID in output order, so the second molecule is m2.
        assertEquals(true, parts[2].startsWith("<molecule molID=\"m2\">"));
        Molecule r = MrvImport.parseMolecule("<molecule><atomArray><atom id=\"x\" elementType=\"N\"/>"
                                             + "</atomArray></molecule>");
        // Atoms without coordinates read as 0D: one nitrogen, no bonds, one fragment.
        assertEquals("[N0] [] 1 0", describe(r) + " " + r.getDim());
    }

    @Test
    void mrvHeaderPropertiesAndBadXml() throws Exception {
        MPropertyContainer props = new MPropertyContainer();
        props.set("background", "#ffffff");
        props.set("a&b", "<\"x'>");
        MrvExport ex = new MrvExport();
        ex.setGlobalGUIProperties(props);
        String head = (String)ex.open("mrv");
        // 15 is the length of "</propertyList>", so the substring ends with the closing tag.
        String list = head.substring(head.indexOf("<propertyList>"),
                                     head.indexOf("</propertyList>") + 15);
        MPropertyContainer read = MrvImport.parseProperties(list);
        assertEquals(2, read.size());
        assertEquals("#ffffff", read.get("background"));
        // Both key and value carry XML special characters, so they must be escaped on export and
        // unescaped on import.
        assertEquals("<\"x'>", read.get("a&b"));

        // Bad input: an atomArray left open, a truncated property, and a bond naming atoms that
        // were never declared.
        assertThrows(MolFormatException.class,
                     () -> MrvImport.parseMolecule("<molecule><atomArray></molecule>"));
        assertThrows(MolFormatException.class, () -> MrvImport.parseProperties("<propertyList><property"));
        assertThrows(MolFormatException.class, () -> MrvImport.parseMolecule(
                "<molecule><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule>"));
    }
}
