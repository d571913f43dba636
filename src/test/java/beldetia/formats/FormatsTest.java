/*
 * Round-trip and detection tests for the format layer. Molecules built by chain are written with
 * toFormat or a gzip export module, read back through MolImporter and compared. Format guessing is
 * checked on data written under the JUnit temp dir, and record seeking on a four-record sdf file.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FormatsTest {
    @TempDir
    Path dir;

    /** A chain of the atoms, x = index, y = -index, z = 0.5 * index, single bonds. */
    public static Molecule chain(int dim, String... symbols) {
        Molecule m = new Molecule();
        m.setDim(dim);
        for (int i = 0; i < symbols.length; i++) {
            // z stays 0 unless dim is 3, so a 2D chain has flat coordinates.
            m.add(new MolAtom(symbols[i], i, -i, dim == 3 ? 0.5 * i : 0));
            // Each atom after the first is bonded to the one before, so n symbols give n - 1
            // bonds.
            if (i > 0)
                m.add(new MolBond(m.getAtom(i - 1), m.getAtom(i), 1));
        }
        return m;
    }

    private Path write(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text);
    }

    @Test
    void writesAndReadsBackEachFormat() throws Exception {
        Molecule m = chain(3, "C", "N", "O", "Cl");
        // The chain's 3 bonds plus these 2 make the 5 checked below; the test expects bonds 3 and
        // 4 to read back in the order they were added, hence "2 4".
        m.add(new MolBond(m.getAtom(0), m.getAtom(2), 2));
        m.add(new MolBond(m.getAtom(0), m.getAtom(3), 4));
        m.getAtom(1).setCharge(1);
        m.getAtom(2).setCharge(-2);
        m.getAtom(0).setAttach(1);
        m.getAtom(3).setAttach(3);

        Molecule r = MolImporter.importDoc(m.toFormat("mol").getBytes()).getPrimaryMolecule();
        assertEquals("mol", r.getInputFormat());
        assertEquals(3, r.getDim());
        assertEquals(5, r.getBondCount());
        for (int i = 0; i < 4; i++) {
            MolAtom a = m.getAtom(i), b = r.getAtom(i);
            // Joining symbol, coordinates, charge and attachment into one string compares all of
            // them at once and shows every field on a mismatch.
            assertEquals(a.getSymbol() + a.getX() + a.getY() + a.getZ() + a.getCharge() + a.getAttach(),
                         b.getSymbol() + b.getX() + b.getY() + b.getZ() + b.getCharge() + b.getAttach());
        }
        assertEquals("2 4", r.getBond(3).getOrder() + " " + r.getBond(4).getOrder());
        // A 2D chain reads back as dim 2, so the dim is taken from the data and is not always 3.
        assertEquals(2, MolImporter.importDoc(chain(2, "C").toFormat("mol").getBytes())
                                   .getPrimaryMolecule().getDim());

        // Two sdf records in one file: the four-atom molecule, then S-P.
        Path sdf = write("a.sdf", m.toFormat("sdf") + chain(2, "S", "P").toFormat("sdf"));
        MolImporter mi = new MolImporter(sdf.toString());
        assertEquals(4, mi.read().getAtomCount());
        Molecule second = mi.read();
        assertEquals("sdf P 2", second.getInputFormat() + " " + second.getAtom(1).getSymbol() + " " + second.getDim());
        // Null after the last record marks the end of the file.
        assertNull(mi.read());
        mi.close();

        Molecule x = MolImporter.importDoc(m.toFormat("xyz").getBytes()).getPrimaryMolecule();
        // xyz keeps elements and coordinates but no bonds: atom 3 has z = 0.5 * 3 = 1.5.
        assertEquals("xyz 3 0 Cl 1.5", x.getInputFormat() + " " + x.getDim() + " " + x.getBondCount()
                     + " " + x.getAtom(3).getSymbol() + " " + x.getAtom(3).getZ());

        // gzip: each molecule is a compressed member holding an sdf record
        MolExportModule gz = MFileFormatUtil.createExportModule("gzip");
        // Each convert call gives one complete gzip member, so the two arrays written back to back
        // make a file of two members.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((byte[])gz.convert(m));
        out.write((byte[])gz.convert(second));
        Path gzPath = Files.write(dir.resolve("a.dat"), out.toByteArray());
        mi = new MolImporter(gzPath.toString());
        assertEquals("sdf 4", mi.read().getInputFormat() + " " + 4);
        assertEquals(2, mi.read().getAtomCount());
        assertNull(mi.read());
        mi.close();

        // no text from binary or unknown formats
        assertThrows(IllegalArgumentException.class, () -> m.toFormat("gzip"));
        assertThrows(IllegalArgumentException.class, () -> m.toFormat("cssdf"));
    }

    @Test
    void tellsTheFormatFromTheData() throws Exception {
        String mol = chain(2, "C", "O").toFormat("mol");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(gz)) {
            g.write((mol + "$$$$\n").getBytes());
        }
        // Each data string is paired with the format it should be guessed as; the xyz data starts
        // with a blank line, the mrv data with spaces and the sdf record ends in CRLF.
        String[][] cases = {
            {"mol", mol}, {"sdf", mol + "$$$$\r\n"}, {"xyz", "\n2\ncomment\nC 0 0 0\nO 1 0 0\n"},
            {"mrv", "  <?xml version=\"1.0\"?><cml></cml>"}, {"smiles", "CCO\n"},
        };
        for (String[] c : cases)
            assertEquals(c[0], format(write("f.dat", c[1])), c[1]);
        // The compressed data is a mol record ending in $$$$, so the inner format is guessed as
        // sdf.
        assertEquals("gzip:sdf", format(Files.write(dir.resolve("g.dat"), gz.toByteArray())));
        // Only the two gzip magic bytes with nothing inside, so the inner format can only come
        // from the name g.xyz.gz.
        assertEquals("gzip:xyz", format(Files.write(dir.resolve("g.xyz.gz"), new byte[] {0x1f, (byte)0x8b})));
        // the extension tells what the data can't
        assertEquals("smiles", MFileFormatUtil.getUnguessableFormat("d.x/a.SMI"));
        assertEquals("xyz", MFileFormatUtil.getUnguessableFormat("a.xyz"));
        assertNull(MFileFormatUtil.getUnguessableFormat("a.sdf"));
        assertNull(MFileFormatUtil.getUnguessableFormat("a.x/b"));
        // The path is split at the colon after the file name; everything after it stays together
        // as the options.
        assertArrayEquals(new String[] {"/d.x/a.sdf", "sdf:opt"},
                          MFileFormatUtil.splitFileAndOptions("/d.x/a.sdf:sdf:opt"));
    }

    private static String format(Path p) throws IOException {
        // The file path is passed as the stream's name; try-with-resources closes the stream once
        // the format is read.
        try (MolInputStream in = new MolInputStream(new FileInputStream(p.toFile()), null, null, p.toString())) {
            return in.getFormat();
        }
    }

    @Test
    void seeksRecordsBackAndForth() throws Exception {
        StringBuilder sb = new StringBuilder();
        // "CCC".split("") gives {"C", "C", "C"}, so record i holds i + 1 carbons.
        for (String atoms : new String[] {"C", "CC", "CCC", "CCCC"})
            sb.append(chain(2, atoms.split("")).toFormat("sdf"));
        MolImporter mi = new MolImporter(write("s.sdf", sb.toString()).toString());
        // The seek order below goes backwards, forwards and to the same record twice, each checked
        // by its atom count.
        assertTrue(mi.skipRecord());
        for (int i : new int[] {2, 0, 1, 1, 3}) {
            mi.seekRecord(i, null);
            assertEquals(i + 1, mi.read().getAtomCount());
        }
        // After the seek to record 3, the last one, read has nothing left.
        assertNull(mi.read());
        mi.close();
    }
}
