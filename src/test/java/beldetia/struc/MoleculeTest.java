/*
 * Checks Molecule basics: 2D clean layout of disconnected fragments, what clean keeps when going
 * from 3D back to 2D, fuse and deep cloning, document links, and R-group roots and members. chain
 * builds the test molecules with every atom at the origin, so clean has to place them all.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MoleculeTest {

    /** A 0D molecule: a chain of n carbons, closed to a ring when asked. */
    static Molecule chain(int n, boolean ring) {
        // Atoms start at the origin and single bonds join neighbours; ring adds the closing bond
        // from the last atom to the first.
        Molecule m = new Molecule();
        for (int i = 0; i < n; i++) {
            m.add(new MolAtom("C", 0, 0, 0));
            if (i > 0)
                m.add(new MolBond(m.getAtom(i - 1), m.getAtom(i), 1));
        }
        if (ring)
            m.add(new MolBond(m.getAtom(n - 1), m.getAtom(0), 1));
        return m;
    }

    @Test
    void cleanLaysOutFragmentsSideBySide() {
        Molecule m = chain(6, true);
        m.fuse(chain(1, false));
        Molecule star = chain(1, false);
        for (int i = 0; i < 4; i++) {
            star.add(new MolAtom("Cl", 0, 0, 0));
            star.add(new MolBond(star.getAtom(0), star.getAtom(i + 1), 1));
        }
        // A 6-ring, a lone carbon and a carbon with four chlorines: 6 + 1 + 5 = 12 atoms, at
        // indexes 0-5, 6 and 7-11.
        m.fuse(star);
        m.clean(2, null);
        assertEquals(2, m.getDim());
        for (int i = 0; i < m.getAtomCount(); i++)
            for (int j = i + 1; j < m.getAtomCount(); j++)
                assertTrue(dist(m.getAtom(i), m.getAtom(j)) > 0.5, i + " and " + j + " share a spot");
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            assertEquals(1.54, dist(b.getAtom1(), b.getAtom2()), 1e-6);
        }
        double ringRight = -1e9;
        for (int i = 0; i < 6; i++)
            ringRight = Math.max(ringRight, m.getAtom(i).getX());
        // Fragments are placed left to right in fuse order: the lone carbon right of the ring, and
        // the star right of the lone carbon.
        assertTrue(m.getAtom(6).getX() > ringRight);
        for (int i = 7; i < 12; i++)
            assertTrue(m.getAtom(i).getX() > m.getAtom(6).getX());

        m.getAtom(0).setXYZ(1, 2, 0);
        m.clean(3, null);
        m.getAtom(0).setXYZ(1, 2, 5);
        // After a 3D clean, atom 0 is moved to z 5; a 2D clean then keeps its x and y and sets z
        // to 0.
        m.clean(2, null);
        assertEquals(1, m.getAtom(0).getX());
        assertEquals(2, m.getAtom(0).getY());
        assertEquals(0, m.getAtom(0).getZ());
    }

    @Test
    void fuseCloneFragmentsAndDocument() {
        Molecule m = chain(3, false);
        m.getAtom(0).setCharge(-1);
        m.fuse(chain(2, false));
        assertEquals(5, m.getAtomCount());
        assertEquals(3, m.getBondCount());
        assertEquals(2, m.getFragCount());
        // fuse keeps the added atom objects: the third bond, from the fused chain, starts at atom
        // 3.
        assertSame(m.getAtom(3), m.getBond(2).getAtom1());

        Molecule copy = m.cloneMolecule();
        // The clone owns its own atoms, so changing its charge leaves the original at -1.
        copy.getAtom(0).setCharge(2);
        assertEquals(-1, m.getAtom(0).getCharge());
        assertEquals(2, copy.getFragCount());

        MDocument doc = new MDocument(m);
        assertSame(doc, m.getDocument());
        // Making the document links m to it, while the earlier clone stays without one.
        assertNull(copy.getDocument());
        MDocument docCopy = doc.cloneDocument();
        // cloneDocument copies the molecule and links the copy to the new document.
        assertNotSame(m, docCopy.getMainMoleculeGraph());
        assertSame(docCopy, docCopy.getPrimaryMolecule().getDocument());
        assertEquals(5, docCopy.getPrimaryMolecule().getAtomCount());
    }

    @Test
    void rgroupRootAndMembers() {
        RgMolecule rg = new RgMolecule();
        rg.fuse(chain(2, false));
        rg.addRgroup(1, chain(3, false));
        Molecule root = rg.getRoot();
        // The root holds only the fused atoms, not the member's.
        assertEquals(2, root.getAtomCount());
        RgMolecule copy = (RgMolecule)rg.cloneMolecule();
        assertEquals(3, copy.getRgroupMembers(1).get(0).getAtomCount());
        // Cloning copies the members too, not just references to them.
        assertNotSame(rg.getRgroupMembers(1).get(0), copy.getRgroupMembers(1).get(0));
    }

    static double dist(MolAtom a, MolAtom b) {
        // Distance in the plane only; z is ignored.
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }
}
