package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class MolPrinterTest {

    /** N-C=O in a line, or with no coordinates (dim 0). */
    static Molecule amide(int dim) {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[3];
        for (int i = 0; i < 3; i++)
            m.add(a[i] = new MolAtom("NCO".substring(i, i + 1), (i - 1) * dim, 0, 0));
        m.add(new MolBond(a[0], a[1], 1));
        m.add(new MolBond(a[1], a[2], 2));
        m.setDim(dim);
        return m;
    }

    static BufferedImage paint(MolPrinter p) {
        BufferedImage img = new BufferedImage(200, 120, BufferedImage.TYPE_INT_ARGB);
        p.setScale(p.maxScale(new Dimension(200, 120)));
        p.paint(img.createGraphics(), new Dimension(200, 120));
        return img;
    }

    /** The box of the pixels of colour c, or (not) of the others. */
    static Rectangle box(BufferedImage img, Color c, boolean not) {
        Rectangle r = null;
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 120; y++)
                if ((img.getRGB(x, y) == c.getRGB()) != not)
                    r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
        return r;
    }

    static Point2D screen(MolPrinter p, MolAtom a) {
        Point2D s = new Point2D.Double();
        p.molToScreenCoords(new DPoint3(a.getX(), a.getY(), a.getZ()), s);
        return s;
    }

    @Test
    void paints2DMoleculeCentredAtMaxScale() {
        Molecule mol = amide(2);
        MolPrinter p = new MolPrinter(new MDocument(mol));
        BufferedImage img = paint(p);
        Rectangle ink = box(img, Color.white, true);
        assertTrue(new Rectangle(1, 1, 198, 118).contains(ink), "" + ink);
        assertEquals(200, ink.x + ink.getMaxX(), 6);
        assertEquals(120, ink.y + ink.getMaxY(), 6);
        assertTrue(ink.width > 130, "fills the width at max scale: " + ink);
        // each label stands where molToScreenCoords puts its atom, the bond N-C between them
        Point2D n = screen(p, mol.getAtom(0));
        Point2D c = screen(p, mol.getAtom(1));
        assertTrue(box(img, Color.blue, false).contains(n), "N at " + n);
        assertTrue(box(img, Color.red, false).contains(screen(p, mol.getAtom(2))));
        assertEquals(Color.black.getRGB(), img.getRGB((int)(n.getX() + c.getX()) / 2, (int)c.getY()));

        p.setAtomSymbolsVisible(false);
        assertNull(box(paint(p), Color.red, false));
        p.setTransparent(true);
        assertEquals(0, paint(p).getRGB(0, 0), "background left unpainted");
    }

    @Test
    void gives0DMolecule2DCoordinates() {
        Molecule mol = amide(0);
        BufferedImage img = paint(new MolPrinter(mol));
        assertEquals(0, mol.getDim(), "the argument is left as it is");
        assertFalse(box(img, Color.blue, false).intersects(box(img, Color.red, false)));
    }
}
