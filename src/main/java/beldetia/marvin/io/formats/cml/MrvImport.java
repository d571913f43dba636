/*
 * Turns the text of single molecule and propertyList elements into a Molecule or an
 * MPropertyContainer. Both go through parse, which builds a DOM tree and checks the root's name.
 * parseMolecule creates all atoms first and keeps each under its id attribute, so that the bonds
 * can then find their atoms by the ids in atomRefs2. Any unreadable number, atom reference or bond
 * order ends in a MolFormatException.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the elements of an mrv file.
 */
public class MrvImport {
    /**
     * @param element the text of one molecule element
     * @return the molecule, with dimension 3 when its atoms have x3, 2 when x2, else 0
     */
    public static Molecule parseMolecule(String element) throws MolFormatException {
        // getElementsByTagName searches all descendants, so atom and bond elements count at any
        // depth below the root, in document order.
        Element root = parse(element, "molecule");
        Molecule mol = new Molecule();
        Map<String, MolAtom> ids = new HashMap<String, MolAtom>();
        // Any atom with x3 sets 3, while x2 can only raise the value to 2, so atoms with x2, x3
        // and then x2 give 2, 3, 3: the highest dimension found wins.
        int dim = 0;
        NodeList atoms = root.getElementsByTagName("atom");
        for (int k = 0; k < atoms.getLength(); k++) {
            Element e = (Element)atoms.item(k);
            String sym = e.getAttribute("elementType");
            if (sym.isEmpty())
                throw new MolFormatException("atom without elementType");
            MolAtom a;
            // x3 is checked before x2; a missing y3 or z3 reads as an empty string and fails in
            // number.
            if (e.hasAttribute("x3")) {
                a = new MolAtom(sym, number(e, "x3"), number(e, "y3"), number(e, "z3"));
                dim = 3;
            } else if (e.hasAttribute("x2")) {
                a = new MolAtom(sym, number(e, "x2"), number(e, "y2"), 0);
                dim = Math.max(dim, 2);
            } else {
                a = new MolAtom(sym, 0, 0, 0);
            }
            // The charge is read as a double and then cast, so "-2" gives -2 and any fraction is
            // cut toward zero.
            if (e.hasAttribute("formalCharge"))
                a.setCharge((int)number(e, "formalCharge"));
            mol.add(a);
            // A missing id maps the atom under an empty key; with duplicate ids the later atom
            // replaces the earlier one in the map.
            ids.put(e.getAttribute("id"), a);
        }
        NodeList bonds = root.getElementsByTagName("bond");
        for (int k = 0; k < bonds.getLength(); k++) {
            Element e = (Element)bonds.item(k);
            // The value is trimmed and split on runs of whitespace, so " a1  a2 " gives two
            // references; exactly two are needed, because one or three leave a2 null and raise the
            // error below.
            String[] refs = e.getAttribute("atomRefs2").trim().split("\\s+");
            MolAtom a1 = ids.get(refs[0]);
            MolAtom a2 = refs.length == 2 ? ids.get(refs[1]) : null;
            if (a1 == null || a2 == null)
                throw new MolFormatException("bond with unknown atoms: "
                                             + e.getAttribute("atomRefs2"));
            String order = e.getAttribute("order");
            int o;
            // Only 1, 2, 3 and A (in either case) are accepted; an empty or missing order fails
            // too.
            if (order.equals("1") || order.equals("2") || order.equals("3"))
                o = Integer.parseInt(order);
            else if (order.equalsIgnoreCase("A"))
                o = MolBond.AROMATIC;
            else
                throw new MolFormatException("unknown bond order: " + order);
            mol.add(new MolBond(a1, a2, o));
        }
        // Set once, after every atom has been seen.
        mol.setDim(dim);
        return mol;
    }

    /**
     * @param element the text of a propertyList element
     * @return each property's scalar value under its dictRef (or else its title)
     */
    public static MPropertyContainer parseProperties(String element) throws MolFormatException {
        Element root = parse(element, "propertyList");
        MPropertyContainer props = new MPropertyContainer();
        NodeList list = root.getElementsByTagName("property");
        for (int k = 0; k < list.getLength(); k++) {
            Element e = (Element)list.item(k);
            // dictRef is preferred; with neither attribute the name is empty. Only the first
            // scalar's text is kept, and a property without a scalar gets an empty value.
            String name = e.hasAttribute("dictRef") ? e.getAttribute("dictRef")
                    : e.getAttribute("title");
            NodeList scalar = e.getElementsByTagName("scalar");
            props.set(name, scalar.getLength() > 0 ? scalar.item(0).getTextContent() : "");
        }
        return props;
    }

    /**
     * Parses XML text whose root must be the named element.
     */
    private static Element parse(String text, String name) throws MolFormatException {
        Element root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // With DefaultHandler as the error handler, fatal errors still end the parse with a
            // SAXException, while recoverable errors and warnings pass without notice.
            builder.setErrorHandler(new DefaultHandler());
            root = builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (SAXException | IOException | ParserConfigurationException ex) {
            // Parser and configuration failures alike surface as a MolFormatException that carries
            // the parser's message.
            throw new MolFormatException("malformed " + name + " element: " + ex.getMessage());
        }
        // The qualified tag name is compared exactly, so a prefixed or differently named root,
        // such as cml, is refused.
        if (!root.getTagName().equals(name))
            throw new MolFormatException("expected a " + name + " element, not "
                                         + root.getTagName());
        return root;
    }

    private static double number(Element e, String attr) throws MolFormatException {
        try {
            // getAttribute gives an empty string for a missing attribute, so absent and malformed
            // numbers fail alike, with a message naming the attribute and the atom's id.
            return Double.parseDouble(e.getAttribute(attr));
        } catch (NumberFormatException ex) {
            throw new MolFormatException("bad " + attr + " of atom " + e.getAttribute("id"));
        }
    }
}
