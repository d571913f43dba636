/*
 * Checks that record readers find the byte range and starting line of each record in SDF, SMILES
 * and MRV files. It also checks that a reader can seek straight to a record and read it, and that
 * a record replaced in place by byte offsets leaves its neighbours readable. The files use CRLF
 * line ends and non-ASCII text, so offsets must count UTF-8 bytes, not characters. The MRV case
 * also checks the header data the reader collects: the XML declaration, the root element and the
 * global properties.
 */
package beldetia.marvin.io;

import static beldetia.formats.FormatsTest.chain;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.common.util.IntVector;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.modules.FreeLoadSave;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.util.LongVector;

import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordPositionsTest {
    @TempDir
    Path dir;

    /**
     * Each call opens a new stream on the file, so positions are found again through a fresh
     * importer after an overwrite.
     */
    private MRecordImporter importer(Path p) throws Exception {
        return MolLoader.createImporter(new MolInputStream(new FileInputStream(p.toFile()), null, null,
                                                           p.toString()), null, 0);
    }

    /** Checks that the byte ranges hold the records, then gives the positions. */
    private LongVector positions(MRecordImporter imp, Path p, IntVector lines, String... records)
            throws Exception {
        // The result holds two entries per record, start and end byte offset, with the end
        // exclusive as copyOfRange uses it; lines, when not null, receives each record's first
        // line.
        LongVector pos = imp.getRecordReader().detectRecordPositions(lines);
        byte[] data = Files.readAllBytes(p);
        assertEquals(2 * records.length, pos.size());
        for (int i = 0; i < records.length; i++)
            assertEquals(records[i], new String(Arrays.copyOfRange(data, (int)pos.get(2 * i),
                                                 (int)pos.get(2 * i + 1)), StandardCharsets.UTF_8));
        return pos;
    }

    /** Replaces a record in place, as the load/save module does. */
    private static void overwrite(Path p, long from, long to, String text) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(p.toFile(), "rw")) {
            // The tail after the replaced range is read before anything is written, because a
            // longer replacement would otherwise overwrite it.
            byte[] tail = new byte[(int)(raf.length() - to)];
            raf.seek(to);
            raf.readFully(tail);
            raf.seek(from);
            raf.write(text.getBytes(StandardCharsets.UTF_8));
            raf.write(tail);
            // Truncating at the write position drops stale bytes when the replacement is shorter
            // than the old record.
            raf.setLength(raf.getFilePointer());
        }
    }

    private static String crlf(Molecule m, String name) {
        // The name goes in front of the SDF text, landing on the record's first line, and every LF
        // becomes CRLF, so each line end takes two bytes.
        return (name + m.toFormat("sdf")).replace("\n", "\r\n");
    }

    @Test
    void overwritesSdfAndSmilesRecordsInPlace() throws Exception {
        String[] recs = {crlf(chain(2, "C"), "Ñámé ü"), crlf(chain(2, "C", "O"), ""),
                         crlf(chain(2, "N", "N", "N"), "x")};
        Path p = Files.writeString(dir.resolve("a.sdf"), String.join("", recs));
        IntVector lines = new IntVector();
        LongVector pos = positions(importer(p), p, lines, recs);
        assertEquals("0 7 16", lines.get(0) + " " + lines.get(1) + " " + lines.get(2));

        MRecordImporter imp = importer(p);
        // Seeks to the third record's start offset and line, giving its index 2, so the next read
        // yields that record without reading the first two.
        imp.getRecordReader().seek(pos.get(4), lines.get(2), 2);
        Molecule third = (Molecule)new FreeLoadSave().readDocument(imp).getMainMoleculeGraph();
        assertEquals("N 3", third.getAtom(0).getSymbol() + " " + third.getAtomCount());

        String repl = crlf(chain(2, "S", "S", "S", "S", "S"), "é");
        // The five-atom replacement is longer than the two-atom record it replaces, so the third
        // record moves and its new offsets are found again below.
        overwrite(p, pos.get(2), pos.get(3), repl);
        positions(importer(p), p, null, recs[0], repl, recs[2]);
        MolImporter mi = new MolImporter(p.toString());
        assertEquals("1 5 3", mi.read().getAtomCount() + " " + mi.read().getAtomCount() + " "
                     + mi.read().getAtomCount());
        mi.close();

        // one line a SMILES; blank lines are no records, the last one needs no line ending
        Path s = Files.writeString(dir.resolve("a.smi"), "CCO\r\n\r\nc1ccccc1 bénzène\r\nN");
        lines = new IntVector();
        pos = positions(importer(s), s, lines, "CCO\r\n", "c1ccccc1 bénzène\r\n", "N");
        assertEquals(2, lines.get(1));
        overwrite(s, pos.get(2), pos.get(3), "[NH4+]\r\n");
        // The replacement is shorter than the benzene line; the blank line before it and the last
        // record stay as they were.
        assertEquals("CCO\r\n\r\n[NH4+]\r\nN", Files.readString(s));
        mi = new MolImporter(s.toString());
        Molecule a = mi.read(), b = mi.read();
        // SMILES records load as 0D, and [NH4+] has charge 1.
        assertEquals("smiles 0 3 1 N", a.getInputFormat() + " " + a.getDim() + " " + a.getAtomCount()
                     + " " + b.getAtom(0).getCharge() + " " + mi.read().getAtom(0).getSymbol());
        assertNull(mi.read());
    }

    @Test
    void readsTheMrvHeaderAndElements() throws Exception {
        // m1 holds a nested molecule element and a ">" inside an attribute value; its range must
        // still run to its own closing tag.
        String m1 = "<molecule molID=\"m1\" title=\"é>\"><atomArray><atom id=\"a1\" elementType=\"O\"/>"
                    + "</atomArray><molecule molID=\"in\"/></molecule>";
        String m2 = "<molecule molID=\"m2\"/>";
        String decl = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        Path p = Files.writeString(dir.resolve("a.mrv"), decl + "\n<cml>\n<propertyList><property "
            + "dictRef=\"bg\" title=\"bg\"><scalar>red</scalar></property></propertyList>\n" + m1
            + "\n" + m2 + "</cml>\n");
        MRecordImporter imp = importer(p);
        positions(imp, p, null, m1, m2);
        MHeaderReader h = (MHeaderReader)imp.getRecordReader();
        assertEquals(decl, h.getXmlDeclarationHeader());
        assertEquals("cml", h.getRootElement());
        // The property list before the first molecule is read into the importer's global
        // properties.
        assertEquals("red", imp.getGlobalProperties().get("bg"));

        // With no declaration or root element and a leading space, the records are still found and
        // both header getters give null.
        p = Files.writeString(dir.resolve("b.mrv"), " " + m2 + "\n" + m1);
        imp = importer(p);
        positions(imp, p, null, m2, m1);
        h = (MHeaderReader)imp.getRecordReader();
        assertNull(h.getXmlDeclarationHeader());
        assertNull(h.getRootElement());

        Molecule m = chain(2, "C", "O");
        // An MRV export read back as a document keeps the format name, the dimension and the atom
        // order.
        Molecule r = MolImporter.importDoc(m.toFormat("mrv").getBytes()).getPrimaryMolecule();
        assertEquals("mrv 2 O", r.getInputFormat() + " " + r.getDim() + " " + r.getAtom(1).getSymbol());
    }
}
