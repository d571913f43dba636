/*
 * Tests the LoadSave and MultiMoleculeSave modules through their string-keyed callback calls: file
 * and directory bookkeeping, direct writes, and saves that open file choosers and option panes.
 * Those saves run on another thread, and the test answers their dialogs with Dialogs before
 * waiting on the future. Written files are checked by counting $$$$ record ends.
 */
package beldetia.marvin.common.swing.modules;

import static beldetia.Dialogs.answer;
import static beldetia.Dialogs.choose;
import static beldetia.Dialogs.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.Dialogs;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadSaveTest {
    private static final String SEP = System.lineSeparator();
    @TempDir
    File dir;

    private static Molecule chain(int n) {
        Molecule mol = new Molecule();
        for (int i = 0; i < n; i++)
            mol.add(new MolAtom("C", 1.54 * i, 0, 0));
        mol.setDim(2);
        mol.setInputFormat("sdf");
        return mol;
    }

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    /** The number of sdf records in the file, or -1 while it cannot be read. */
    private static int records(File f) {
        try {
            // The -1 limit keeps trailing empty pieces, so n record ends give n + 1 pieces; a file
            // with one record gives 1.
            return read(f).split("\\$\\$\\$\\$", -1).length - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    void callbacksKeepTheFileAndDirectoryAndWrite() throws Exception {
        LoadSave ls = new LoadSave();
        ls.callback("setMolPanel", new MolPanel());
        File f = new File(dir, "a.txt");
        // Arguments are file, content and an append flag; the expected text shows "\n" written as
        // the platform line separator and the appended byte starting on a new line.
        ls.callback("simpleWrite", new Object[] {f, "a\nb", Boolean.FALSE});
        ls.callback("simpleWrite", new Object[] {f, new byte[] {'c'}, Boolean.TRUE});
        assertEquals("a" + SEP + "b" + SEP + "c", read(f));

        // Setting a file also makes its parent the current directory; setting a directory clears
        // the file and makes that directory current.
        ls.callback("setFile", f);
        assertEquals(f, ls.callback("getFile", null));
        assertEquals(dir, ls.callback("getCwd", null));
        File sub = new File(dir, "sub");
        sub.mkdir();
        ls.callback("setFile", sub);
        assertNull(ls.callback("getFile", null));
        assertEquals(sub, ls.callback("getCwd", null));
        ls.callback("setCwd", dir);
        assertEquals(dir, ls.callback("getCwd", null));
    }

    @Test
    void withoutNewThreadSavesRunInTheCallingThread() throws Exception {
        LoadSave ls = new LoadSave();
        ls.callback("setMolPanel", new MolPanel());
        // With no new thread, setCommand returns only after the save is done, so its dialogs must
        // be answered from another thread.
        ls.callback("setInNewThread", Boolean.FALSE);
        Molecule mol = chain(2);
        File sdf = new File(dir, "x.sdf");
        ls.callback("setFile", sdf);
        // With a file already set, "save" writes without asking, giving one record.
        ls.callback("setCommand", new Object[] {null, null, "save", mol, null});
        assertEquals(1, records(sdf));
        CompletableFuture<?> saving = saveAs(ls, mol, sdf);
        // The file already exists, so an option pane asks what to do; choosing Append adds a
        // second record.
        answer(null, "Append", JOptionPane.OK_OPTION);
        saving.get();
        saving = saveAs(ls, mol, sdf);
        answer(null, "Overwrite an other", JOptionPane.OK_OPTION);
        // The overwrite choice is followed by a pane asking for a number; after answering "1" the
        // file still holds 2 records.
        answer("1", null, JOptionPane.OK_OPTION);
        saving.get();
        assertEquals(2, records(sdf));

        File name = new File(dir, "x.name");
        saving = saveAs(ls, mol, name);
        // The message says the molecule can't be converted to a name format, and no file is
        // created.
        assertTrue(answer(null, null, JOptionPane.OK_OPTION).contains("Cannot convert molecule to `name'"));
        saving.get();
        assertFalse(name.exists());

        ls.callback("silentMode", Boolean.TRUE);
        // In silent mode the same save shows no pane, so get() returns without an answer, and the
        // file holds only a line separator.
        saveAs(ls, mol, name).get();
        assertEquals(SEP, read(name));

        saving = CompletableFuture.runAsync(() ->
                ls.callback("setCommand", new Object[] {null, null, "saveAs", mol, null}));
        JFileChooser fc = Dialogs.await(JFileChooser.class);
        // Cancelling the chooser ends the save, and the module still holds the very same molecule.
        SwingUtilities.invokeAndWait(fc::cancelSelection);
        saving.get();
        assertSame(mol, ls.callback("getMol", null));
    }

    private static CompletableFuture<?> saveAs(LoadSave ls, Molecule mol, File f) {
        // The save runs on a pool thread because it blocks in the file chooser, which is answered
        // here; callers answer any later pane before get().
        CompletableFuture<?> saving = CompletableFuture.runAsync(() ->
                ls.callback("setCommand", new Object[] {null, null, "saveAs", mol, null}));
        choose(f);
        return saving;
    }

    @Test
    void multiMoleculeSaveWritesTheMoleculesToTheChosenFile() {
        MultiMoleculeSave mms = new MultiMoleculeSave();
        mms.callback("setMolPanel", new MolPanel());
        File f = new File(dir, "two.sdf");
        mms.callback("setFile", f);
        mms.callback("setMols", new Molecule[] {chain(1), chain(2)});
        choose(f);
        // Polls until the chosen file holds both records, since the write finishes outside the
        // test thread.
        until(() -> records(f) == 2);
    }
}
