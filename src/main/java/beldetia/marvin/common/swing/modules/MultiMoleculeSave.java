/*
 * Lets the user save an array of molecules to one file picked in a Swing file chooser. The host
 * passes in the panel, a starting file and the molecules through callback, and the molecules start
 * a one-shot timer whose actionPerformed runs the dialog, repeating it while a step asks to retry.
 * Each approved file gets a format from the selected filter or from its extension, and the
 * molecules are converted to text on the dialog thread. A copy of this object writes that text on
 * a new thread, then runs again on the event dispatch thread to hand its file, format and
 * directory back to the original, so the next save starts from them.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 * This plugin lets you save one or more molecules to a file.
 */

public class MultiMoleculeSave implements CallbackIface, ActionListener, Runnable
{
    /**
     * Outcome of one dialog round: cancel ends the loop in actionPerformed, retry shows the
     * chooser again, and write lets a copy save the prepared text.
     */
    private static final int RESULT_CANCEL = 0;
    private static final int RESULT_RETRY = 1;
    private static final int RESULT_WRITE = 2;
    /**
     * Set only in copies made for writing; it is the object that receives the state back after a
     * successful write.
     */
    private MultiMoleculeSave parentSave = null;
    /**
     * False while a copy writes the file; set to true just before run is queued on the event
     * dispatch thread, so the second pass only copies state back.
     */
    private boolean running = false;
    private MolPanel molPanel = null;
    private File file = null;
    private File directory = null;
    private String format = null;
    private Molecule[] molecules = null;
    /**
     * Converted text of all molecules, filled by prepareOutput and cleared once a round ends.
     */
    private String output = null;
    private int dialogResult = RESULT_CANCEL;

    /**
     * If reading the working directory throws a SecurityException, directory stays null and the
     * chooser opens at its own default location.
     */
    public MultiMoleculeSave() {
        // Start in the working directory; a SecurityException is ignored
        try {
            directory = new File(System.getProperty("user.dir"));
        } catch (SecurityException e) {
        }
    }

    /**
     * Copies the output before runSaveDialog clears it, so the worker thread still has the text to
     * write.
     */
    private MultiMoleculeSave(MultiMoleculeSave s, File f) {
        parentSave = s;
        molPanel = s.molPanel;
        file = f;
        directory = s.directory;
        format = s.format;
        molecules = s.molecules;
        output = s.output;
        dialogResult = s.dialogResult;
        new Thread(this).start();
    }

    public Object callback(String cmd, Object arg) {
        if (cmd.equals("setMolPanel")) {
            molPanel = (MolPanel) arg;
        } else if (cmd.equals("setFile")) {
            File f = (File) arg;
            // A directory given as the file is only used as the starting folder, and no file is
            // preselected.
            file = f.isDirectory() ? null : f;
            updateDirectory(f);
        } else if (cmd.equals("setMols")) {
            molecules = (Molecule[]) arg;
            // show the save dialog after a short delay
            Timer t = new Timer(20, this);
            t.setRepeats(false);
            t.start();
        }
        return null;
    }

    private JFileChooser createFileChooser() {
        JFileChooser fileDlg = directory != null ? new JFileChooser(directory) :
                new JFileChooser();
        String[] formats = MFileFormatUtil.getMolfileFormats();
        FileFilter allFilter = fileDlg.getAcceptAllFileFilter();
        // Kept under a separate name because the loop variable named format hides the field; a
        // filter whose format equals the last used one replaces the accept-all filter as the
        // preselected one.
        String prefFormat = format;

        for (int i = 0; i < formats.length; ++i) {
            String format = formats[i];
            MolFileFilter flt = new MolFileFilter(format);

            fileDlg.addChoosableFileFilter(flt);
            if (prefFormat != null && prefFormat.equals(format)) {
                allFilter = flt;
            }
        }
        //Select the filter through the combo box
        fileDlg.setFileFilter(allFilter);
        if (file != null) {
            fileDlg.setSelectedFile(file);
        }

        return fileDlg;
    }

    /**
     * For a plain file the parent folder becomes the directory; a file with no parent leaves the
     * directory unchanged.
     */
    private void updateDirectory(File directory) {
        if (directory != null) {
            if (directory.isDirectory()) {
                this.directory = directory;
            } else {
                String parent = directory.getParent();
                if (parent != null) {
                    this.directory = new File(parent);
                }
            }
        }
    }

    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() instanceof Timer) {
            JFileChooser fileDlg = createFileChooser();

            // The same chooser is reused, so each retry keeps the folder and filter the user last
            // picked.
            do {
                runSaveDialog(fileDlg);
            } while (dialogResult == RESULT_RETRY);
        }

    }

    private void runSaveDialog(JFileChooser fileDlg) {
        int option = fileDlg.showSaveDialog(molPanel);

        // Reset first so that closing or cancelling the chooser ends the loop in actionPerformed.
        dialogResult = RESULT_CANCEL;
        if (option == JFileChooser.APPROVE_OPTION) {
            File outputFile = fileDlg.getSelectedFile();

            if (outputFile != null) {
                //Determine format and filter
                String outFormat = format;

                updateDirectory(outputFile);

                String fileExt = MFileFormatUtil.getFileExtensionLC(outputFile);
                MolFileFilter flt = null;
                FileFilter selectedFilter = fileDlg.getFileFilter();


                // A structure filter fixes the format, and a name without an extension gets the
                // filter's preferred one: "benzene" with a filter whose extension is mol becomes
                // "benzene.mol".
                if (selectedFilter instanceof MolFileFilter) {
                    flt = (MolFileFilter) selectedFilter;
                    outFormat = flt.getFormat();
                    if (fileExt == null) {
                        fileExt = flt.getExtension();
                        outputFile = new File(outputFile.getPath() + "." + fileExt);
                    }
                }
                // With no filter-given extension, the last used format is appended as the
                // extension. An extension the selected filter does not accept picks the most
                // likely format for it, so "x.sdf" under the all-files filter maps through ".sdf".
                // A sybyl format with a .mol name keeps sybyl.
                if (fileExt == null) {
                    if (outFormat != null) {
                        outputFile = new File(outputFile.getPath() +
                                "." + outFormat);
                    }
                } else if ((flt == null || !flt.accept(outputFile)) &&
                        (outFormat == null || !(outFormat.equals("sybyl") &&
                        fileExt.equals("mol")))) {
                    outFormat = MFileFormatUtil.
                            getMostLikelyMolFormat("." + fileExt);
                }
                if (outFormat == null) {
                    JOptionPane.showMessageDialog(null,
                            "Cannot determine output format from extension for file " + outputFile.getName(),
                            "Unknown output file format", JOptionPane.ERROR_MESSAGE);
                    // With no format found, the chooser is shown again instead of ending the save.
                    dialogResult = RESULT_RETRY;
                    return;
                }
                format = outFormat;
                dialogResult = prepareOutput(outputFile);
                if (dialogResult != RESULT_CANCEL && dialogResult != RESULT_RETRY) {
                    new MultiMoleculeSave(this, outputFile);
                }
                // Cleared after the copy has taken its own reference, so the converted text is not
                // kept between saves.
                this.output = null;
            }
        }
    }

    /**
     * Writes the file in a separate thread, then copies the state back
     * to the parent on the event dispatch thread.
     */
    public void run() {
        if (running) {
            parentSave.file = file;
            parentSave.format = format;
            parentSave.directory = directory;
            parentSave.molecules = molecules;
            return;
        }

        // Runs on the new thread started by the copying constructor, so the file write does not
        // block the dialog thread.
        boolean success = writeOutput(file);

        molecules = null;
        if (success) {
            running = true;
            // Queues this same object on the event dispatch thread, where the running check sends
            // it down the state copy-back branch.
            SwingUtilities.invokeLater(this);
        }
    }

    private int prepareOutput(File outputFile) {
        Molecule[] molecules = this.molecules;
        this.output = null;

        // Falls back to the first molecule that has an input format, and then to cssdf.
        for (int i = 0; i < molecules.length && format == null; ++i) {
            format = molecules[i].getInputFormat();
        }
        if (format == null) {
            format = "cssdf";
        }

        //Sanity checks
        int maxDim = 0;

        for (int i = 0; i < molecules.length; ++i) {
            if (molecules[i].getDim() > maxDim) {
                maxDim = molecules[i].getDim();
            }
        }
        // For xyz or pov output with no molecule above two dimensions, Yes continues, No shows the
        // chooser again, and Cancel or closing the dialog ends the save.
        if (maxDim <= 2 &&
                (format.equals("xyz") || format.equals("pov"))) {
            String msg = "Are you sure you want to save these 2D structures in " +
                    format.toUpperCase() + " format?!?";
            int result = JOptionPane.
                    showConfirmDialog(molPanel, msg,
                            "Don't save 2D molecules in a 3D format", JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE);

            if (result != JOptionPane.YES_OPTION) {
                return (result == JOptionPane.NO_OPTION) ? RESULT_RETRY : RESULT_CANCEL;
            }
        }
        try {
            this.output = convertMolecules(format);
        }catch(SecurityException securityException) {
            molPanel.getErrorDisplay().firewallError(securityException,null);
            // After a conversion failure the molecules are dropped and the save ends.
            this.molecules = null;
            return RESULT_CANCEL;
        }catch (Throwable t) {
            molPanel.getErrorDisplay().
                    error("Cannot convert molecule to `" + format +
                    "' format", t);
            this.molecules = null;
            return RESULT_CANCEL;
        }

        // An existing file is only overwritten after Yes; any other answer shows the chooser
        // again.
        if (outputFile.exists()) {
            return JOptionPane.showConfirmDialog(molPanel,
                    "File " + outputFile.getName() + " exists. Overwrite?",
                    "File exists", JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION ? RESULT_WRITE : RESULT_RETRY;
        } else {
            return RESULT_WRITE;
        }
    }

    private boolean writeOutput(File outputFile) {
        boolean result = false;

        // Only a round that ended in RESULT_WRITE writes; the copy takes this value from the
        // original when it is created.
        switch (dialogResult) {
            case RESULT_WRITE:
                result = writeText(outputFile, output);
                break;
        }

        return result;
    }

    private boolean writeText(File outputFile, String text) {
        String lineSeparator = System.getProperty("line.separator");

        try (FileWriter writer = new FileWriter(outputFile.getPath())) {
            int current = 0;

            // Each '\n' becomes the platform line separator, and a separator follows the last
            // piece too. For "a\nb\n" it writes "a", a separator, "b" and a separator, then stops
            // because current reaches length 4, so no extra blank line is added.
            do {
                int lineFeed = text.indexOf('\n', current);

                if (lineFeed == -1) {
                    lineFeed = text.length();
                }
                writer.write(text.substring(current, lineFeed));
                writer.write(lineSeparator);
                current = lineFeed + 1;
            }while (current < text.length());
            writer.close();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(molPanel,
                    "Cannot write file " + outputFile.getPath(),
                    "Write error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    private String convertMolecules(String format) {
        Molecule[] molecules = this.molecules;
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < molecules.length; ++i) {
            String str = molecules[i].toFormat(format);

            buf.append(str);
            // Each molecule's text is ended with a newline so the next one starts on its own line.
            if (!str.endsWith("\n")) {
                buf.append('\n');
            }
        }
        return buf.toString();
    }
}
