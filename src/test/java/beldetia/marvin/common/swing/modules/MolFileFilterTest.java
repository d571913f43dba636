/*
 * Checks that each listed molfile format yields a file filter whose description and extension come
 * from the format's extensions, and that filters match names without regard to case. Compressed
 * names are left to the gzip filter, and findFormats and the mrv flags give the expected results.
 */
package beldetia.marvin.common.swing.modules;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;

import org.junit.jupiter.api.Test;

class MolFileFilterTest {
    @Test
    void describesAndAcceptsEachListedFormat() {
        String[] listed = MFileFormatUtil.getMolfileFormats();
        // The assertion fixes the order of the list, not just its contents.
        assertEquals("[mol, sdf, smiles, mrv, xyz]", java.util.Arrays.toString(listed));
        MolFileFilter all = new MolFileFilter("ALL_STRUCTURE_FILES");
        for (String fmt : listed) {
            MolFileFilter f = new MolFileFilter(fmt);
            String[] exts = MFileFormatUtil.getFormat(fmt).getExtensions();
            // The filter's extension is the format's first one.
            assertEquals(exts[0], f.getExtension());
            for (String ext : exts) {
                assertTrue(f.getDescription().contains("*." + ext), f.getDescription());
                // An upper-case name such as "A.MOL" still matches, so matching ignores case.
                assertTrue(f.accept(new File("A." + ext.toUpperCase())));
                assertTrue(all.accept(new File("a." + ext)));
                assertEquals(fmt, MFileFormatUtil.getMostLikelyMolFormat("." + ext));
            }
            assertFalse(f.accept(new File("a.gz")));
        }
        // The ".sdf.gz" name is refused by the all-structures filter even though it contains
        // ".sdf"; only the GZIP filter takes it.
        assertFalse(all.accept(new File("a.sdf.gz")));
        assertTrue(new MolFileFilter(MFileFormat.GZIP).accept(new File("a.sdf.gz")));
        // ".GZ" maps to "gzip" despite the upper case.
        assertEquals("gzip", MFileFormatUtil.getMostLikelyMolFormat(".GZ"));

        // the save chooser's formats: writable structure formats, hidden and compressed left out
        assertEquals(5, MFileFormatUtil.findFormats(null, 0x21L, 0x1A1L).length);
        assertEquals(4, MFileFormatUtil.findFormats(null, 0x821L, 0x9A1L).length);
        // Only the 0x4000 bit of the mrv format's flags is checked.
        assertEquals(0x4000L, MFileFormatUtil.findFormats("mrv", 0, 0)[0].getFlags() & 0x4000L);
    }
}
