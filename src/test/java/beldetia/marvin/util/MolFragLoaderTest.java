/*
 * Checks that MolFragLoader reads SDF records into one molecule, limited by a record range or an
 * attachment filter, and that it adds records as members of an R-group.
 */
package beldetia.marvin.util;

import static beldetia.formats.FormatsTest.chain;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.IntRange;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MolFragLoaderTest {
    @Test
    void loadsRangesFilteredRecordsAndRgroupMembers(@TempDir Path dir) throws Exception {
        // records of 1 to 4 atoms with 0, 1, 1 and 2 attachment points
        int[] attach = {0, 1, 1, 3};
        StringBuilder sb = new StringBuilder();
        for (int n = 1; n <= 4; n++) {
            // The substring and split give n "C" symbols, so record n has n atoms.
            Molecule m = chain(2, "CCCC".substring(0, n).split(""));
            m.getAtom(0).setAttach(attach[n - 1]);
            sb.append(m.toFormat("sdf"));
        }
        String path = Files.writeString(dir.resolve("r.sdf"), sb.toString()).toString();

        MolImporter mi = new MolImporter(path);
        MolFragLoader loader = new MolFragLoader(mi);
        // Records are numbered from 1, so "2-3" loads the two-atom and three-atom records: 5 atoms
        // in two fragments.
        loader.setRange(new IntRange("2-3"));
        Molecule both = loader.loadFrags();
        mi.close();
        assertEquals("5 2 2", both.getAtomCount() + " " + both.getFragCount() + " " + both.getDim());
        // The first two atoms are the second record; every atom of the third record lies to the
        // right of them.
        double right = Math.max(both.getAtom(0).getX(), both.getAtom(1).getX());
        for (int i = 2; i < 5; i++)
            assertTrue(both.getAtom(i).getX() > right);
        // the range is spent: nothing is loaded and the new molecule keeps its dimension
        assertEquals(0, loader.loadFrags().getDim());

        loader = new MolFragLoader(new MolImporter(path));
        loader.setFilter(MolFragLoader.FILTER_ONE_ATTACHMENT);
        // Only the two middle records have exactly one attachment point, so 2 + 3 atoms are
        // loaded.
        assertEquals(5, loader.loadFrags(false).getAtomCount());

        RgMolecule rg = new RgMolecule();
        rg.setDim(2);
        // Each record becomes a member of R1 in file order, so the fourth member holds 4 atoms.
        new MolFragLoader(new MolImporter(path)).loadRgroupMembers(rg, 1);
        assertEquals(4, rg.getRgroupMembers(1).size());
        assertEquals(4, rg.getRgroupMembers(1).get(3).getAtomCount());
    }
}
