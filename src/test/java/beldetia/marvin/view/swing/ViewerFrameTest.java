/*
 * Drives the frame's File menu as a user would: items are clicked on the event thread, file
 * choosers and prompts are answered from the test thread through Dialogs, and until polls until
 * the panel or the file on disk changes. The tests cover opening with record ranges and error
 * prompts, saving onto multi-record files, choosing the output format from the name or the
 * chooser's filter, starting with a file argument, and restoring GUI settings from MRV. Each test
 * must set frame, through start or main, because close disposes it after every test.
 */
package beldetia.marvin.view.swing;

import static beldetia.Dialogs.answer;
import static beldetia.Dialogs.choose;
import static beldetia.Dialogs.until;
import static javax.swing.JOptionPane.NO_OPTION;
import static javax.swing.JOptionPane.OK_OPTION;
import static javax.swing.JOptionPane.YES_OPTION;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.Dialogs;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The File menu's jobs, through the panel and the load/save module as the frame joins them.
 */
class ViewerFrameTest {
    @TempDir
    File dir;
    /**
     * Built and disposed on the event thread, and read by the helpers from the test thread.
     */
    private ViewerFrame frame;

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    private void start() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame = new ViewerFrame());
    }

    /** A molfile of a 2D carbon chain with n atoms, titled "old". */
    private static String mol(int n) {
        // Header lines and a V2000 counts line with n atoms and n-1 bonds; the atoms sit 1.54
        // apart along x.
        StringBuilder sb = new StringBuilder("old\n  Test    01012512002D\n\n");
        sb.append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", n, n - 1));
        for (int i = 0; i < n; i++)
            sb.append(String.format(Locale.ROOT, "%10.4f    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n", 1.54 * i));
        for (int i = 1; i < n; i++)
            sb.append(String.format("%3d%3d  1  0  0  0  0\n", i, i + 1));
        return sb.append("M  END\n").toString();
    }

    private static String sdf(int... counts) {
        StringBuilder sb = new StringBuilder();
        for (int n : counts)
            sb.append(mol(n)).append("$$$$\n");
        return sb.toString();
    }

    private File file(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    private String read(String name) throws IOException {
        return Files.readString(new File(dir, name).toPath());
    }

    /** The atom counts of the file's records, or null while it cannot be read. */
    private static int[] atoms(File f) {
        // Any failure, such as reading a file that is still being written, gives null, which never
        // equals the expected counts, so awaitAtoms keeps polling.
        try {
            MolImporter mi = new MolImporter(f.getPath());
            IntStream.Builder counts = IntStream.builder();
            for (MDocument doc; (doc = mi.nextDoc()) != null; )
                counts.add(doc.getPrimaryMolecule().getAtomCount());
            mi.close();
            return counts.build().toArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static void awaitAtoms(File f, int... counts) {
        until(() -> Arrays.equals(counts, atoms(f)));
    }

    private void menu(String label) {
        // Only the bar's first menu is searched by item text; a missing label clicks nothing.
        JMenu menu = frame.getJMenuBar().getMenu(0);
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i).getText().equals(label))
                SwingUtilities.invokeLater(menu.getItem(i)::doClick);
    }

    private Molecule shown() {
        // Gives null while the panel holds no molecule, so the first open also counts as a change.
        return frame.panel.getMolCount() > 0 ? frame.panel.getMol(0) : null;
    }

    /** Opens the file, answering the record prompt when records are given; gives what is shown. */
    private Molecule open(File f, String records) {
        Molecule before = shown();
        menu("Open...");
        choose(f);
        if (records != null)
            answer(records, null, OK_OPTION);
        // Compares identity, not content, so reopening a file counts once the panel holds a new
        // object.
        until(() -> shown() != before);
        return shown();
    }

    /** Save As... onto the file, picking the radio button when given; waits for the panel to take it. */
    private void saveAs(File f, String radio) {
        menu("Save As...");
        choose(f);
        // A radio label answers the dialog about how to save onto an existing file, and the caller
        // then waits for the result itself.
        if (radio != null)
            answer(null, radio, OK_OPTION);
        else
            until(() -> f.equals(frame.panel.getFile()));
    }

    /** Chooses the file with the filter of the format, or with the accept-all filter for null. */
    private static void chooseWith(File f, String format) throws Exception {
        JFileChooser fc = Dialogs.await(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            // Resetting to accept-all first means a null format, which equals no MolFileFilter's
            // format, leaves accept-all chosen.
            fc.setFileFilter(fc.getAcceptAllFileFilter());
            for (FileFilter ff : fc.getChoosableFileFilters())
                if (ff instanceof MolFileFilter && ((MolFileFilter)ff).getFormat().equals(format))
                    fc.setFileFilter(ff);
        });
        Dialogs.sleep(200);
        choose(f);
    }

    @Test
    void openAsksForRecordsAndShowsThem() throws Exception {
        start();
        File three = file("three.sdf", sdf(1, 2, 3));
        // "2" shows only record 2, "1-3" fuses all three (1 + 2 + 3 = 6 atoms), and "2-" runs to
        // the end (2 + 3 = 5).
        assertEquals(2, open(three, "2").getAtomCount());
        assertEquals(6, open(three, "1-3").getAtomCount());
        assertEquals(5, open(three, "2-").getAtomCount());

        Molecule before = shown();
        menu("Open...");
        assertEquals("All structure files", Dialogs.await(JFileChooser.class).getFileFilter().getDescription());
        choose(three);
        answer("abc", null, OK_OPTION);
        // Bad input brings an error to dismiss and then the prompt again.
        assertTrue(answer(null, null, OK_OPTION).contains("Invalid input"));
        answer("7", null, OK_OPTION);
        // An index beyond the three records is refused with a message naming the valid range.
        assertTrue(answer(null, null, OK_OPTION).contains("7 is out of range (1-3)"));
        answer("1", null, OK_OPTION);
        until(() -> shown() != before);
        assertEquals(1, shown().getAtomCount());

        menu("Open...");
        choose(file("empty.sdf", ""));
        // An empty file brings an error message.
        assertTrue(answer(null, null, OK_OPTION).contains("empty file"));

        File gz = new File(dir, "four.sdf.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write(sdf(4).getBytes());
        }
        // A gzipped SDF with a single record opens without a record prompt; the one-line SMILES
        // file gives 3 atoms.
        assertEquals(4, open(gz, null).getAtomCount());
        assertEquals(3, open(file("one.smi", "CCO\n"), null).getAtomCount());
    }

    @Test
    void saveOntoMultiRecordFileOffersItsChoices() throws Exception {
        start();
        File three = file("three.sdf", sdf(1, 2, 3));
        open(file("four.mol", mol(4)), null);
        // The 4-atom molecule from four.mol replaces record 3 only, leaving records 1 and 2.
        saveAs(three, "Overwrite a single");
        answer("3", null, OK_OPTION);
        awaitAtoms(three, 1, 2, 4);
        // Saving onto the file makes it the panel's current file.
        until(() -> three.equals(frame.panel.getFile()));
        saveAs(three, "Append");
        awaitAtoms(three, 1, 2, 4, 1);
        saveAs(three, "Replace the whole");
        // Replacing the whole file leaves a single record.
        awaitAtoms(three, 1);

        Files.writeString(three.toPath(), sdf(1, 2, 3));
        // Record 2 gets a sulfur, so Save with "Overwrite the current" turns its 2 atoms into 3 in
        // place.
        open(three, "2").add(new MolAtom("S", 0, 1.54, 0));
        menu("Save");
        answer(null, "Overwrite the current", OK_OPTION);
        awaitAtoms(three, 1, 3, 3);
    }

    @Test
    void saveAsWritesTheFormatOfTheNameOrFilter() throws Exception {
        start();
        open(file("one.mol", mol(3)), null);
        // Each name's extension picks the format: no record delimiter in .mol, "$$$$" after the
        // record in .sdf, XML with a cml root in .mrv, and gzip for .sdf.gz.
        for (String name : new String[] {"x.mol", "x.sdf", "x.mrv", "x.sdf.gz"})
            saveAs(new File(dir, name), null);
        assertTrue(read("x.mol").contains("M  END") && !read("x.mol").contains("$$$$"));
        assertTrue(read("x.sdf").contains("M  END\n$$$$"));
        assertTrue(read("x.mrv").startsWith("<?xml") && read("x.mrv").contains("<cml"));
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(dir, "x.sdf.gz")))) {
            assertTrue(new String(in.readAllBytes()).contains("$$$$"));
        }
        menu("Save As...");
        // A name with no extension, saved through the SMILES filter, gets ".smi" added; the
        // 3-carbon chain is written as "CCC".
        chooseWith(new File(dir, "y"), "smiles");
        until(() -> new File(dir, "y.smi").equals(frame.panel.getFile()));
        assertEquals("CCC", read("y.smi").trim());

        File old = file("old.mol", mol(1));
        menu("Save As...");
        choose(new File(dir, "x.xyz"));
        // Saving the 2D structure as XYZ brings a warning, and NO brings the chooser back within
        // the same Save As.
        assertTrue(answer(null, null, NO_OPTION).contains("2D structure in XYZ"));
        chooseWith(new File(dir, "x.foo"), null);
        // With accept-all and an unknown extension no format is found, and after the error the
        // chooser comes back again.
        assertTrue(answer(null, null, OK_OPTION).contains("Cannot determine output format"));
        choose(old);
        // An existing file needs confirming; YES writes the 3-atom structure over the 1-atom one.
        assertTrue(answer(null, null, YES_OPTION).contains("exists. Overwrite?"));
        until(() -> old.equals(frame.panel.getFile()));
        assertArrayEquals(new int[] {3}, atoms(old));
        // Neither refused name was written.
        assertFalse(new File(dir, "x.xyz").exists() || new File(dir, "x.foo").exists());

        File mrv = new File(dir, "x.mrv");
        saveAs(mrv, "Append");
        awaitAtoms(mrv, 3, 3);
        String text = read("x.mrv");
        // The appended molecule goes inside the cml root, before its closing tag.
        assertTrue(text.lastIndexOf("</molecule>") < text.indexOf("</cml>"));
    }

    @Test
    void startWithFileShowsAllRecordsAndSavesAllOrSelected() throws Exception {
        File three = file("three.sdf", sdf(1, 2, 3));
        ViewerFrame.main(new String[] {three.getPath()});
        // main builds its own frame, so the test looks for it among all frames until it shows all
        // three records, and stores it so close can dispose it.
        until(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof ViewerFrame
                && f.isDisplayable() && (frame = (ViewerFrame)f).panel.getMolCount() == 3));

        File all = new File(dir, "all.sdf");
        menu("Save All...");
        choose(all);
        awaitAtoms(all, 1, 2, 3);
        File some = new File(dir, "some.sdf");
        menu("Save Selected...");
        // Save Selected asks for record numbers first and then for the file.
        answer("1,3", null, OK_OPTION);
        choose(some);
        awaitAtoms(some, 1, 3);
    }

    @Test
    void guiSettingsComeBackFromMrvWhenTheUserSettingIsOn() throws Exception {
        file(".molviewer.properties", "saveGUIPropertiesInMRV=true\n");
        String home = System.getProperty("user.home");
        // user.home points at the temp dir, which holds the settings file, only while the frame is
        // built; finally restores it for later tests.
        System.setProperty("user.home", dir.getPath());
        try {
            start();
        } finally {
            System.setProperty("user.home", home);
        }
        open(file("one.mol", mol(2)), null);
        frame.panel.setBackground(new Color(0x123456));
        File g = new File(dir, "g.mrv");
        saveAs(g, null);
        // The saved background is reset to white so the check below can see it come back from the
        // file.
        frame.panel.setBackground(Color.white);

        Molecule before = shown();
        menu("Open...");
        choose(g);
        // Opening asks whether to apply the file's GUI settings, and YES restores the saved
        // background.
        assertTrue(answer(null, null, YES_OPTION).contains("GUI settings"));
        until(() -> shown() != before);
        assertEquals(new Color(0x123456), frame.panel.getBackground());
    }
}
