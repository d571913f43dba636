/*
 * Checks that CleanUtil lines up 2D molecules from left to right and places R-group members beside
 * the root, and that MolImportUtil counts attachment points.
 */
package beldetia.marvin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import org.junit.jupiter.api.Test;

class CleanUtilTest {

    private static Molecule pair(double x, double y) {
        // A C=O pair 1.5 apart along x, starting at the given point and marked 2D.
        Molecule m = new Molecule();
        m.add(new MolAtom("C", x, y, 0));
        m.add(new MolAtom("O", x + 1.5, y, 0));
        m.add(new MolBond(m.getAtom(0), m.getAtom(1), 2));
        m.setDim(2);
        return m;
    }

    @Test
    void arrangesEachToTheRightOfThePrevious() {
        Molecule a = pair(0, 0);
        Molecule b = pair(0, 0);
        Molecule c = pair(-10, 4);
        CleanUtil.arrangeMolecules(new MoleculeGraph[] { a, b, c }, 2, -1);
        // a keeps x 0, so the first molecule stays where it is.
        assertEquals(0, a.getAtom(0).getX());
        assertTrue(b.getAtom(0).getX() > a.getAtom(1).getX());
        assertTrue(c.getAtom(0).getX() > b.getAtom(1).getX());
        // c started at y 4 but ends at y 0, in line with the others.
        assertEquals(0, c.getAtom(0).getY(), 1e-9);
    }

    @Test
    void arrangesRgroupMembersBesideTheRoot() {
        RgMolecule rg = new RgMolecule();
        rg.fuse(pair(0, 0));
        Molecule member = pair(0, 0);
        rg.addRgroup(1, member);
        CleanUtil.arrangeComponents(rg);
        assertTrue(member.getAtom(0).getX() > rg.getAtom(1).getX());
    }

    @Test
    void countsAttachmentPoints() {
        Molecule m = pair(0, 0);
        m.getAtom(0).setAttach(3);
        m.getAtom(1).setAttach(1);
        // Attach values count by bits: 3 counts as two points and 1 as one, which gives 3 rather
        // than their sum of 4.
        assertEquals(3, MolImportUtil.countAttachments(m));
    }
}
