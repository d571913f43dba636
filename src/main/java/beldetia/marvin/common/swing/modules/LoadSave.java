/*
 * Opens and saves molecule files for a MolPanel, driven by commands passed in through
 * callback("setCommand"). In threaded mode a one-shot Swing Timer delivers each command to
 * actionPerformed on the event thread, which shows the file choosers and overwrite prompts. It
 * then builds a worker copy with the private constructor, and that copy starts a thread running
 * run(). A save first converts the molecule into header, body and footer pieces in checkOverwrite,
 * then saveFile writes them according to saveAction: replace the file, append, or overwrite one
 * record found by detectRecords. After an open, or after a successful saveAs, run() sets
 * callbackPending and posts itself with invokeLater, so its second pass copies results into the
 * parent and notifies the panel.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.common.util.IntVector;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeViewAccessory;
import beldetia.marvin.common.swing.MoleculeViewer;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolFragLoader;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.IntRange;
import beldetia.util.LongVector;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Module to manage load/save related tasks.
 *
 * <table border=1>
 * <tr><th>Callback name</th><th align=center>Input parameter</th>
 *  <th align=center>Description</th><th width="400">Implementation</th></tr>
 * <tr><td>setFile</td><td>[File]</td><td>Sets the workspace file.</td><td>-</td></tr>
 * <tr><td>getFile</td><td>-</td><td>Returns the workspace file.</td><td>-</td></tr>
 * <tr><td>setCwd</td><td>[dir]</td><td>Sets the current working directory.</td><td>-</td></tr>
 * <tr><td>getCwd</td><td>-</td><td>Returns the current working directory.</td><td>-</td></tr>
 * <tr><td>setCommand</td><td>[Object[5]]</td><td>Executes a load or save command.</td><td>-</td></tr>
 * <tr><td>getMol</td><td>-</td><td>Returns a Molecule object.</td><td>-</td></tr>
 * <tr><td>silentMode</td><td>[Boolean]</td><td>Turns silent mode on or off. In silent mode name export ignores errors.</td><td>-</td></tr>
 * <tr><td>simpleWrite</td><td>[Object[3]]</td><td>Writes a string or byte[] to a file: [File, String or byte[], Boolean append]</td><td>-</td></tr>
 * </table>
 *
 * Notes on the command format:
 * <ul>
 *   <li>Command is an array with the following elements:
 *     [(File)target, (String)fileformat, (String)subcommand, (Molecule)molecule, (int)count].</li>
 *   <li>Valid subcommands and their function:
 *     <ul>
 *       <li>open: open a file.</li>
 *       <li>saveAs: save a molecule to an other file.</li>
 *       <li>save: save a molecule to the workspace file. It behaves like
 *         a saveAs command if the pane workspace file is null.</li>
 *       <li>saveAll: save a set of molecules to an other file.</li>
 *       <li>saveMore: save molecules of a selected set to an other file.</li>
 *     </ul>
 *   </li>
 *   <li>If <i>inNewThread</i> is false, only save and saveAs commands are executed,
 *     directly in the calling thread.</li>
 * </ul>
 */
public class  LoadSave extends LoadSaveBase
                       implements CallbackIface, ActionListener, Runnable {

    // save action types (for saveAction)
    private static final int    ACTION_NONE              = 0;
    /**
     * Returned when the user wants a different target; the save dialog loops, reusing the same
     * chooser, for as long as saveAction holds this value.
     */
    private static final int    ACTION_SAVE_OTHER        = 1;
    /**
     * Makes saveFile replace one record span. checkOverwrite also returns it for formats without
     * records once the overwrite is confirmed, and confirmOverwrite returns it for an existing
     * file in multi-save.
     */
    private static final int    ACTION_OVERWRITE_RECORD  = 2;
    /**
     * Writes header, body and footer as a fresh file; this is chosen automatically when the target
     * does not exist yet.
     */
    private static final int    ACTION_REPLACE_FILE      = 3;
    /**
     * Adds the new record after the existing ones; saveFile counts the existing records first so
     * that recordIndex points at the appended record.
     */
    private static final int    ACTION_APPEND            = 4;
    /**
     * Handled like ACTION_OVERWRITE_RECORD in saveFile, except that overwriteRecord does not
     * prompt for a record and uses recordIndex directly.
     */
    private static final int    ACTION_OVERWRITE_CURRENT = 5;

    /**
     * Platform line ending, used only when the target file has no line ending of its own to copy.
     */
    private static final String LINE_SEPARATOR =
                                       System.getProperty("line.separator");

    /** Command parameter index. Used internally in subpanel communications. */
    protected static final int    I_FILE     = 0;
    /** Command parameter index. Used internally in subpanel communications. */
    protected static final int    I_FMT      = 1;
    /** Command parameter index. Used internally in subpanel communications. */
    protected static final int    I_CMD      = 2;
    /** Command parameter index. Used internally in subpanel communications. */
    protected static final int    I_MOL      = 3;
    /** Command parameter index. Used internally in subpanel communications. */
    protected static final int    I_MOLCOUNT = 4;

    /**
     * Five slots addressed by the I_ constants. The worker copy holds the same array, so save()
     * rewriting the command slot to "saveAs" is seen by checkOverwrite and overwriteRecord.
     */
    protected Object[]  command;        // command from the calling module (gui)

    /**
     * Set only in worker copies; the second pass of run() writes the loaded file, format, molecule
     * and record back into it.
     */
    private LoadSave    parent          = null;
    /**
     * Switches run() from doing the work to delivering results; once true, the next run(), posted
     * through invokeLater, executes on the event thread.
     */
    private boolean     callbackPending = false;
    /**
     * Zero-based record chosen for loading, overwriting or appending; -1 means none, which makes
     * openFile load the requested records as fragments of one molecule.
     */
    private int         recordIndex     = -1;
    /**
     * Workspace file; failed opens reset it to null, and loading several records as fragments also
     * clears it.
     */
    private File        currentFile     = null;
    /**
     * Starting folder for the choosers, updated from every selected file through updateDirectory.
     */
    private File        currentDir      = null;
    /**
     * Format string, possibly followed by options after a colon, as in "name:ignoreErrors";
     * openFile detects it from the input, and runSaveDialog derives it from the chosen filter or
     * extension.
     */
    private String      fileFormat      = null;
    private Molecule    molecule        = null;
    /**
     * Decides the reaction or molecule variant in convertFormat and which filter flag
     * configureChooser requires.
     */
    private boolean     isReaction      = false;
    /**
     * Set for saveAll and saveMore; run() then passes the whole save to the panel callback instead
     * of writing the file itself.
     */
    private boolean     multiSave       = false;
    /**
     * When false, setCommand runs save and saveAs synchronously and no worker threads are started.
     */
    private boolean     inNewThread     = true;

    // pieces of the written pattern
    private String      headerText      = null;
    /**
     * Text output of the export module, filled by checkOverwrite; the text triple is used when the
     * converted body is a String, the byte triple otherwise.
     */
    private String      bodyText        = null;  // records to be (over)written
    private String      footerText      = null;  // (may contain non-records)
    /**
     * Byte output; when the body bytes exist, a missing header or footer becomes an empty array so
     * concatBytes can add all three lengths.
     */
    private byte[]      headerBytes     = null;
    private byte[]      bodyBytes       = null;
    private byte[]      footerBytes     = null;

    /**
     * One of the ACTION_ constants; it is set by checkOverwrite or confirmOverwrite and read by
     * saveFile and overwriteRecord.
     */
    private int         saveAction      = 0;

    /**
     * Copied from the panel's getDebug value and passed to every importer created here.
     */
    private int         debugLevel      = 0;
    /**
     * Zero-based record indexes in ascending order, from selectRecords; they are passed to the
     * panel in the count slot of a multi-save command.
     */
    private int[]       selectedRecords = null;
    /**
     * Preview position handed to a worker for an open; a negative value is shown as record 1 in
     * the record prompt.
     */
    private int         defaultRecord   = -1;

    /**
     * When on, runSaveDialog turns the plain "name" format into "name:ignoreErrors".
     */
    private boolean     silentMode      = false;



    /**
     * Starts in the default directory; the panel and file are supplied later through callback.
     */
    public LoadSave() {
        currentDir = defaultDirectory();
    }



    /**
     * Used in new thread construction.
     */
    private LoadSave(LoadSave parent, File selectedFile, int defaultRecord) {
        // Snapshots the parent's state for the worker thread; arrays, the command and the molecule
        // are shared references, so later changes to the parent's fields do not reach this copy.
        this.parent = parent;
        molPanel = parent.molPanel;
        debugLevel = parent.debugLevel;

        currentFile = selectedFile;
        // The default directory comes first, so updateDirectory only overrides it when the
        // selected file yields a folder.
        currentDir = defaultDirectory();
        updateDirectory(selectedFile);
        fileFormat = parent.fileFormat;
        command = parent.command;
        molecule = parent.molecule;
        isReaction = parent.isReaction;
        multiSave = parent.multiSave;
        selectedRecords = parent.selectedRecords;
        headerText = parent.headerText;
        bodyText = parent.bodyText;
        footerText = parent.footerText;
        headerBytes = parent.headerBytes;
        bodyBytes = parent.bodyBytes;
        footerBytes = parent.footerBytes;
        recordIndex = parent.recordIndex;
        saveAction = parent.saveAction;

        this.defaultRecord = defaultRecord;

        // The thread starts from the constructor, so callers only write new LoadSave(...) and keep
        // no reference; run() begins at once on the new thread.
        new Thread(this).start();
    }



    /**
     * @return HOME on Mac OS X when a code base is set, <code>user.dir</code> otherwise,
     *         or null if the property cannot be read.
     */
    static File defaultDirectory()  {
        try  {
            String path;
            // On macOS with a code base set, the home folder is used; otherwise the working
            // directory is used.
            if (Environment.MACOS  &&  Environment.getCodeBase() != null)
                path = System.getProperty("user.home");
            else
                path = System.getProperty("user.dir");
            return new File(path);
        }  catch (SecurityException se)  {
        }

        // Reached when reading the system property is denied.
        return null;
    }



    /**
     * Callback method for input and output operations of LoadSave panel
     * @param name the name of the callback function
     * @param param callback parameter
     * @return the requested value for the getter callbacks, null otherwise
     */
    public Object callback (String name, Object param) {

        // Dispatches on the callback name; only getFile, getCwd and getMol return a value, and
        // every other branch ends with null.
        if (name.equals("setMolPanel"))  {
            molPanel = (MolPanel)param;
            // The panel's debug level is read once here and reused by every importer built later.
            if (molPanel != null)
                debugLevel = ((Integer)molPanel.callback("getDebug", null)).intValue();
            else
                debugLevel = 0;

        } else if (name.equals("setFile"))  {
            File file = (File)param;
            // A directory is never kept as the workspace file, but through updateDirectory it
            // still becomes the current directory.
            currentFile = (file != null && file.isDirectory()) ? null : file;
            updateDirectory(file);

        } else if (name.equals("setInNewThread"))  {
            inNewThread = ((Boolean)param).booleanValue();

        } else if (name.equals("getFile"))  {
            return currentFile;

        } else if (name.equals("getCwd"))  {
            return currentDir;

        } else if (name.equals("setCwd"))  {
            File dir = (File)param;
            // A directory ends up as currentDir through updateDirectory; a plain file becomes its
            // parent folder when one can be derived, otherwise the file itself; null clears
            // currentDir.
            currentDir = (dir != null && dir.isDirectory()) ? null : dir;
            updateDirectory(dir);

        } else if (name.equals("getMol"))  {
            return molecule;

        } else if (name.equals("setCommand"))  {
            /*
             * (File) file, (String) fmt, (String) save/saveAs/open/..,
             * (Molecule) null/molec, (int) null/mol count
             */
            command = (Object[])param;

            // The 20 ms one-shot timer moves the command to actionPerformed on the event dispatch
            // thread, so the dialogs open there after this call has returned.
            if (inNewThread)  {
                Timer timer = new Timer(20, this);
                timer.setRepeats(false);
                timer.start();
            } else  {
                // Without a new thread only saveAs and save run, synchronously; open, saveAll and
                // saveMore are not acted on.
                if (command[I_CMD].equals("saveAs"))
                    saveAs(command);
                else if (command[I_CMD].equals("save"))
                    save(command);
            }
        } else if("silentMode".equals(name)) {
            // Any value other than Boolean.TRUE, including null, turns silent mode off.
            silentMode = Boolean.TRUE.equals(param);
        } else if("simpleWrite".equals(name)) {
            Object[]    args    = (Object[])param;
            File        file    = (File)args[0];
            String      str     = null;
            byte[]      bytes   = null;
            // A String argument goes to the text overload of simpleWrite; anything else goes to
            // the byte overload.
            if(args[1] instanceof String) {
                str = (String)args[1];
            } else if(args[1] instanceof byte[]) {
                bytes = (byte[])args[1];
            }
            boolean     append  = ((Boolean)args[2]).booleanValue();
            if(str != null) {
                simpleWrite(file, str, append);
            } else {
                simpleWrite(file, bytes, append);
            }
        }
        return null;
    }



    /**
     * A null listener selects save mode. Open mode adds a preview accessory whose molPosition
     * events feed the listener, and save mode adds ExtensionHandler to adjust the typed extension
     * when the filter changes.
     */
    protected JFileChooser makeChooser(PropertyChangeListener accessoryListener,
                                       int molCount) {
        boolean saveMode = (accessoryListener == null);
        JFileChooser fc = new JFileChooser(currentDir);
        // The readOnly client property is set in both modes.
        fc.putClientProperty("FileChooser.readOnly", Boolean.TRUE);

        // configureChooser may return the workspace file renamed to the reaction or molecule
        // variant of its format; the file is preselected only when saving.
        File selFile = configureChooser(fc, saveMode, molCount);
        if (selFile != null && saveMode)
            fc.setSelectedFile(selFile);

        if(!saveMode) {
            MoleculeViewAccessory viewer = new MoleculeViewAccessory(fc);
            viewer.addPropertyChangeListener("molPosition", accessoryListener);
            fc.setAccessory(viewer);
        }
        if(saveMode) {
            fc.addPropertyChangeListener(new ExtensionHandler());
        }
        return fc;
    }



    private File configureChooser(JFileChooser fc, boolean saveMode,
                                  int molCount) {
        // format flags the listed formats must have
        long filters = 0;
        // The flags collected here are required of every listed format. Saving adds one flag
        // chosen by isReaction, plus 1L, plus 0x800L when more than one molecule is saved; opening
        // uses 2L alone.
        if (saveMode) {
            if (isReaction)
                filters |= 0x40L;
            else
                filters |= 0x20L;
            filters |= 1L;
            if (molCount > 1)
                filters |= 0x800L;
        } else
            filters |= 2L;

        // The accept-all filter is the fallback selection; in open mode the all-structure filter
        // replaces it.
        FileFilter defFilter = fc.getAcceptAllFileFilter();
        String defFormat      = fileFormat;
        // The user's default save format is used only in save mode when no format is known yet.
        String defSaveFormat  = molPanel.getUserSettings().getDefaultSaveFormat();
        File selFile = currentFile;


        /*
         * Case mismatch with the currently selected file and the file-format.
         * Should always match each other. Except there is no file selected.
         */
        if (defFormat != null) {
            // For a reaction whose fileFormat is "sdf" the result is "rdf"; a selected "x.sdf"
            // then becomes "x.rdf". The path is renamed only when it ends with the old format as
            // its extension.
            String fmt = convertFormat(defFormat, isReaction);
            if (!fmt.equals(defFormat))  {
                String path = (selFile != null) ? selFile.getPath() : "";
                if (path.endsWith("." + defFormat)) {
                    path = path.substring(0, path.length() -
                                                defFormat.length()) + fmt;
                    selFile = new File(path);
                }
                defFormat = fmt;
            }
        }

        // The molecule's input format feeds the fourth selection rule, so a save can default to a
        // format compatible with both the current format and the molecule's source.
        String mainFormat = null;
        if (molecule != null)
            mainFormat = molecule.getInputFormat();

        // Filters are rebuilt for every dialog, because the required flags depend on mode,
        // reaction state and molecule count.
        fc.resetChoosableFileFilters();

        if (!saveMode)
            fc.addChoosableFileFilter(defFilter = new MolFileFilter("ALL_STRUCTURE_FILES"));

        // The third argument widens the required flags by 0x80L and 0x100L.
        MFileFormat[] supported = MFileFormatUtil.findFormats(null, filters,
                                                              filters | 0x80L | 0x100L);
        // Once a default filter is found, later filters can only replace it by matching defFormat
        // exactly.
        boolean defFound = false;

        /*
         * Scan filters for file format.
         */
        for (int i = 0; i < supported.length; i++) {
            FileFilter filter = new MolFileFilter(supported[i]);
            String fmt = ((MolFileFilter)filter).getFormat();
            // The inchi filter is left out when Environment.UNTRUSTED is set; every other
            // supported format is added.
            if (!fmt.equals("inchi") || !Environment.UNTRUSTED) {
                fc.addChoosableFileFilter(filter);
                // After a default is found, only an exact defFormat match can still take over the
                // selection; other filters are just listed.
                if (defFound && !fmt.equals(defFormat))
                    continue;

                /*
                 * Select a file-format for the FileChooser
                 * Priority:
                 * 1.) defFormat - if set and accessible
                 * 2.) defSaveFormat - works only on Save mode
                 * 3.) AllStructure - works only on Open mode
                 * 4.) a subformat of defFormat and of the input format - works only on Save mode
                 */
                if ((defFormat != null && MFileFormatUtil.isSubFormatOf(defFormat, fmt))
                      || (saveMode && defFormat == null &&
                            fmt.equals(defSaveFormat))
                      || (!saveMode && defFormat == null
                            && fmt.equals("ALL_STRUCTURE_FILES"))
                      || (saveMode &&
                            MFileFormatUtil.isSubFormatOf(fmt, defFormat) &&
                            MFileFormatUtil.isSubFormatOf(fmt, mainFormat)))  {
                    // Later matches replace earlier ones, so the last filter that passes the rules
                    // is selected.
                    defFilter = filter;
                    defFound = true;
                }
            }
        }  // for i

        // Compressed input
        if (!saveMode)
            fc.addChoosableFileFilter(
                    new MolFileFilter(MFileFormat.GZIP));

        // Applies the chosen default filter, or the fallback when no format matched.
        fc.setFileFilter(defFilter);

        if (saveMode) {
            try {
                // Save mode hides the accept-all filter; any Throwable from the call is ignored,
                // leaving the filter visible.
                fc.setAcceptAllFileFilterUsed(false);
            } catch (Throwable t) {
            }
        }
        // The returned file may differ from currentFile only by its renamed extension.
        return selFile;
    }



    /**
     * Maps a format to its reaction or molecule counterpart. "rgf" maps to "rxn" for reactions and
     * to "mol" otherwise, and any format not listed passes through unchanged.
     */
    private static String convertFormat(String defFormat, boolean isReaction)  {
        if (isReaction)  {
            if (defFormat.equals("mol") || defFormat.equals("rgf"))
                return "rxn";
            else if (defFormat.equals("sdf"))
                return "rdf";
            else if (defFormat.equals("csmol"))
                return "csrxn";
            else if (defFormat.equals("cssdf"))
                return "csrdf";
        } else {
            if (defFormat.equals("rxn") || defFormat.equals("rgf"))
                return "mol";
            else if (defFormat.equals("rdf"))
                return "sdf";
            else if (defFormat.equals("csrxn"))
                return "csmol";
            else if (defFormat.equals("csrdf"))
                return "cssdf";
        }
        return defFormat;
    }



    /**
     * A directory becomes currentDir itself and a file contributes its parent folder; null, or a
     * bare name without a parent, leaves currentDir unchanged.
     */
    private void updateDirectory(File file)  {
        if (file != null)
            if (file.isDirectory())
                currentDir = file;
            else  {
                String parentPath = file.getParent();
                if (parentPath != null)
                    currentDir = new File(parentPath);
            }
    }



    /**
     * A null molecule is replaced by an empty one, so isReaction and the format lookups always
     * have a molecule to work on.
     */
    private void saveAs(Object[] args) {
        // if target is null => create an empty molecule
        Molecule molecule = (Molecule)args[I_MOL];
        if (molecule == null)
            molecule = new Molecule();
        this.molecule = molecule;
        isReaction = molecule.isReaction();

        // A single chooser serves all retries, so a second attempt keeps the folder and filter the
        // user picked.
        JFileChooser fc =  makeChooser(null, 1);
        do  {
            runSaveDialog(fc);
        } while (saveAction == ACTION_SAVE_OTHER);
    }



    /**
     * Like saveAs, a null molecule becomes an empty one before anything else happens.
     */
    private void save(Object[] args) {
        Molecule molecule = ((Molecule)args[I_MOL]);
        if (molecule == null)
            molecule = new Molecule();
        this.molecule = molecule;
        isReaction = molecule.isReaction();

        // With a workspace file there is no chooser; the molecule is converted and the overwrite
        // choice is made at once.
        if (currentFile != null) {
            /* Saves into an existing file. */
            saveAction = checkOverwrite(currentFile);
            if (saveAction == ACTION_SAVE_OTHER)  {
                // Choosing another file turns the command into saveAs, so checkOverwrite asks
                // before replacing a non-record file and overwriteRecord no longer defaults to the
                // current record.
                command[I_CMD] = "saveAs";
                JFileChooser fc = makeChooser(null, 1);
                do  {
                    runSaveDialog(fc);
                } while (saveAction == ACTION_SAVE_OTHER);
                return;
            } else if (saveAction == ACTION_NONE)  {
                return;
            } else  {
                if (inNewThread) {
                    // The worker has already taken the molecule reference in its constructor, so
                    // this object drops its own.
                    new LoadSave(this, currentFile, -1);
                    this.molecule = null;
                } else
                    run();
            }
        } else {
            // Without a workspace file the command is reissued as saveAs through setCommand, which
            // runs it by timer or directly depending on inNewThread.
            args[I_CMD] = "saveAs";
            callback("setCommand", args);
        }
    }



    //--------------------  implementations  --------------------

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Only timer events are handled; each command starts with no record selection and
        // single-save mode.
        if (ev.getSource() instanceof Timer)  {
            Object[] args = command;
            selectedRecords = null;
            multiSave  = false;
            if (args[I_CMD].equals("open"))  {
                MolPositionListener molPositionListener = new MolPositionListener();
                File file = null;
                // A File in the first slot is opened directly; otherwise a chooser is shown with
                // fileFormat cleared, so no format-specific filter is preselected.
                if (args[0] != null && args[0] instanceof File) {
                    file = (File)args[0];
                } else {
                    String previousFormat = fileFormat;
                    fileFormat = null;
                    JFileChooser fc = makeChooser(molPositionListener, 1);
                    if (fc.showOpenDialog(molPanel) == JFileChooser.APPROVE_OPTION)  {
                        file = fc.getSelectedFile();
                        FileFilter ff = fc.getFileFilter();
                        if(ff instanceof MolFileFilter) {
                            MolFileFilter mff = (MolFileFilter)ff;
                            String selectedFormat = mff.getFormat();
                            // A concrete filter fixes the reading format, while the all-structure
                            // filter leaves it null so the format is detected from the file.
                            if(selectedFormat != null && !selectedFormat.equals("ALL_STRUCTURE_FILES")) {
                                fileFormat = selectedFormat;
                            }
                        }
                    } else {
                        // Cancelling restores the format that was in use before the dialog.
                        fileFormat = previousFormat;
                    }

                }
                if (file != null) {
                        // A four-slot command starts a worker that loads the file with the preview
                        // position as its default record; otherwise only currentFile changes and
                        // the panel reacts to setFileFromLoadSave.
                        if(args.length == 4) {
                            // with a position given, load it as a new molecule
                            new LoadSave(this, file, molPositionListener.getPosition());
                        } else {
                            currentFile = file;
                            molPanel.callback("setFileFromLoadSave", this);
                        }
                }
            } else if (args[I_CMD].equals("saveAs"))  {
                saveAs(args);
            } else if (args[I_CMD].equals("save"))  {
                save(args);
            } else if (args[I_CMD].equals("saveAll") || args[I_CMD].equals("saveMore"))  {
                // From here run() delegates the writing to the panel, which receives
                // selectedRecords in place of a count.
                multiSave = true;
                int mcount = ((Integer)args[I_MOLCOUNT]).intValue();
                if (args[I_CMD].equals("saveMore"))  {
                    // selectRecords returns false on invalid or empty input, so the prompt
                    // repeats; cancelling returns true with selectedRecords null, which ends the
                    // command.
                    while (!selectRecords(mcount)) {  // select records
                        ;
                    }
                    if (selectedRecords == null)
                        return;
                    // The count becomes the number of selected records, for example 4 for the
                    // entry "2-4,7".
                    mcount = selectedRecords.length;
                }
                // Only a single molecule with a molecule object decides the reaction formats;
                // otherwise isReaction keeps its previous value.
                if (mcount == 1 && args[I_MOL] != null)  {
                    Molecule mol = (Molecule)args[I_MOL];
                    isReaction = mol.isReaction();
                }
                JFileChooser fc = makeChooser(null, mcount);
                // saveAll/saveMore
                do  {
                    runSaveDialog(fc);
                } while (saveAction == ACTION_SAVE_OTHER);
            }
        }
    }



    /**
     * Takes a one-element array so the caller sees the renamed file. With a filter chosen and a
     * typed extension that is missing or unknown, the filter's extension is appended, so "out"
     * becomes "out." plus that extension.
     */
    private String resolveExtension(File[]     selFile,
                                    MolFileFilter molFormat) {
        String format = fileFormat;
        String extension = MFileFormatUtil.getFileExtensionLC(selFile[0]);
        if (molFormat != null) {
            format = molFormat.getFormat();
            if (extension == null || MFileFormatUtil.getMostLikelyMolFormat(
                                                    "." + extension) == null) {
                extension = molFormat.getExtension();
                selFile[0] = new File(selFile[0].getPath() + "." + extension);
            }
        }
        // Without a filter and without an extension, the current fileFormat itself is appended as
        // the extension.
        if (extension == null && format != null) {
            extension = format;
            selFile[0] = new File(selFile[0].getPath() + "." + extension);
        }
        return extension;
    }

    /**
     * The filter's format is kept when the name matches that filter or has no extension; otherwise
     * the extension decides. A sybyl filter with a ".mol" name is kept as sybyl instead of being
     * looked up by extension.
     */
    private String resolveFormat(String extension, File selectedFile, MolFileFilter molFormat) {
        String format = fileFormat;
        if(molFormat != null) {
            format = molFormat.getFormat();
        }
        boolean knownExtension = extension != null;
        boolean matchingExtension = molFormat != null && molFormat.accept(selectedFile);
        boolean ambiguousMol = format != null && format.equals("sybyl") && extension != null && extension.equals("mol");
        if (knownExtension && !matchingExtension && !ambiguousMol) {
            // determine the format from the extension
            format = MFileFormatUtil.getMostLikelyMolFormat("." + extension);
            MFileFormat mfmt = null;
            if (format != null)
                mfmt = MFileFormatUtil.getFormat(format);
            // The code treats flag 0x80L as compressed, so the extension before the last one is
            // looked up and appended as an option: "a.sdf.gz" yields that format, ":" and the
            // format found for ".sdf".
            if (mfmt != null && (mfmt.getFlags() & 0x80L) != 0) {
                // compressed format: look at the extension before it
                String inputFile = selectedFile.getPath();
                // Cuts the last extension and its dot off the path to reach the inner extension.
                String fileExt = MFileFormatUtil.getFileExtensionLC(new File(inputFile.substring(0, inputFile.length() - 1 -extension.length()) ) );
                String mostLikelyExtraExtension = MFileFormatUtil.getMostLikelyMolFormat("." + fileExt);
                if(mostLikelyExtraExtension != null) {
                    format = format + ":" + mostLikelyExtraExtension;
                }
            }
        }
        return format;
    }

    private void runSaveDialog(JFileChooser fc) {
        int returnVal = fc.showSaveDialog(molPanel);

        // Reset before any early return, so a cancelled dialog or an empty selection ends the
        // caller's loop.
        saveAction = ACTION_NONE;

        if (returnVal != JFileChooser.APPROVE_OPTION)
            return;

        File[] selFile = new File[1];
        if ((selFile[0] = fc.getSelectedFile()) == null)
            return;

        updateDirectory(selFile[0]);

        FileFilter ff = fc.getFileFilter();
        MolFileFilter molFormat = null;
        if (ff instanceof MolFileFilter)
            molFormat = (MolFileFilter)ff;

        String extension  = resolveExtension(selFile, molFormat);
        String format     = resolveFormat(extension, selFile[0], molFormat);

        // An unknown format shows an error and sets ACTION_SAVE_OTHER, so the caller's loop
        // reopens the chooser.
        if(format == null) {
            JOptionPane.showMessageDialog(null,
                    "Cannot determine output format from extension for file " + selFile[0].getName(),
                    "Unknown output file format",
                    JOptionPane.ERROR_MESSAGE);
            saveAction = ACTION_SAVE_OTHER;
            return;
        }

        fileFormat = format;

        fileFormat = applyNameOption(fileFormat);

        // Multi-save only asks about overwriting, because the panel converts the records; a single
        // save converts now in checkOverwrite, filling the header, body and footer pieces.
        if (multiSave)
            saveAction =
              confirmOverwrite(selFile[0]);
        else
            saveAction =
              checkOverwrite(selFile[0]);

        // Only a real action starts a save; the worker copies the pieces in its constructor before
        // they are cleared below.
        if (saveAction != ACTION_NONE && saveAction != ACTION_SAVE_OTHER) {
            if (inNewThread) {
                new LoadSave(this, selFile[0], -1);
            } else {
                currentFile = selFile[0];
                run();
            }
        }

        // Cleared in both modes, after the worker has taken them or run() has finished, so a retry
        // or the next command converts afresh.
        footerText = bodyText = headerText = null;
        footerBytes = bodyBytes = headerBytes = null;
    }
    
    /**
     * Silent mode rewrites only the exact format "name" to "name:ignoreErrors"; a format that
     * already carries options, such as "name:x", passes unchanged.
     */
    private String applyNameOption(String fmt) {
        if(silentMode && "name".equals(fmt)) {
            return "name:ignoreErrors";
        } else {
            return fmt;
        }
    }

    //--------------------  Runnable interface  --------------------


    /**
     * Executes the open or save command. When a result is pending, it is
     * passed back to the parent module instead.
     */
    @Override
    public void run() {
        // Second pass on the event thread: the results go back into the parent and the panel
        // receives this worker through setFileFromLoadSave.
        if (callbackPending) {
            parent.currentFile = currentFile;
            parent.fileFormat = fileFormat;
            parent.currentDir = currentDir;
            parent.command = command;
            parent.molecule = molecule;
            parent.isReaction = isReaction;
            parent.recordIndex = recordIndex;
            molPanel.callback("setFileFromLoadSave", this);
        } else {
            // open or save
            String cmd = (String)command[I_CMD];
            if (cmd.equals("open")) {
                // openFile returns false only when the record prompt is cancelled; in that case no
                // result is posted.
                if (openFile(currentFile)) {
                    callbackPending = true;
                    SwingUtilities.invokeLater(this);
                }
            } else if (cmd.startsWith("save")) {
                if (multiSave)  {
                    // Multi-save hands the target, format, molecule and selection to the panel
                    // under the command's own name, with this object in the command slot.
                    Object[] args = new Object[5];
                    args[I_FILE]      = currentFile;
                    args[I_FMT]       = fileFormat;
                    args[I_CMD]       = this;
                    args[I_MOL]       = molecule;
                    args[I_MOLCOUNT]  = selectedRecords;
                    molPanel.callback((String)command[I_CMD], args);
                    return;
                } else {
                    // The molecule is released and the panel notified whether or not the write
                    // succeeded.
                    boolean saved = saveFile(currentFile);
                    molecule = null;
                    molPanel.callback("savePerformed", this);
                    // A successful threaded saveAs, with at most one molecule in the panel, posts
                    // a second pass so the parent's file and format follow the new target; "save"
                    // keeps the current ones.
                    if (inNewThread && saved && !cmd.equals("save") && molPanel.getMolCount() <= 1) {
                        callbackPending = true;
                        SwingUtilities.invokeLater(this);
                    }
                }
            }
        }
    }



    /** @return false if the record selection was cancelled, true otherwise */
    private boolean openFile(File selectedFile) {
        // Each open starts without a chosen record; promptRecordRange sets one only for a single
        // record number.
        recordIndex = -1;
        updateDirectory(selectedFile);

        MoleculeGraph mol = new RgMolecule();

        int         molCount    = -1;
        String      errorStr    = null;
        MRecordImporter importer = null;
        String path = selectedFile.getPath();
        // Format and options may follow the file name in the path; once split off, the bare name
        // is what gets opened.
        String[] fileAndOptions = MFileFormatUtil.splitFileAndOptions(path);
        String[] formatAndOptions;
        if(fileAndOptions[1] != null) {
            formatAndOptions = MFileFormatUtil.splitFormatAndOptions(fileAndOptions[1]);
            selectedFile = new File(fileAndOptions[0]);

        } else {
            // Without options in the path, both the format and options slots stay null until
            // filled below.
            formatAndOptions = new String[2];
        }
        if(formatAndOptions[0] == null) {
            // A format is derived from the name only when the path did not specify one.
            formatAndOptions[0] = MFileFormatUtil.getUnguessableFormat(fileAndOptions[0]);
        }

        RandomAccessFile raf = null;
        try {
            // Both reading streams are built on this file's descriptor, so seek(0) before the
            // second pass rewinds that stream as well.
            raf = new RandomAccessFile(selectedFile.getPath(), "r");
            FileInputStream fis = new FileInputStream(raf.getFD());
            ProgressMonitorInputStream progIs =
               new ProgressMonitorInputStream(molPanel,
                                              "Examining " + selectedFile.getPath(),
                                              fis);
            // The first stream, under a progress monitor, only detects the format and the record
            // positions.
            MolInputStream mis = new MolInputStream(new BufferedInputStream(progIs), formatAndOptions[0], null, selectedFile.getPath());
            fileFormat = mis.getFormat();
            String[] detected;
            // A detected spec without ':' is a plain format; otherwise it is split, and only the
            // parts the path left null are filled from it.
            if(fileFormat.indexOf(':') < 0) {
                detected = new String[2];
                detected[0] = fileFormat;
                detected[1] = null;
            } else {
                detected = MFileFormatUtil.splitFormatAndOptions(fileFormat);
            }
            if(formatAndOptions[0] == null) {
                formatAndOptions[0] = detected[0];
            }
            if(formatAndOptions[1] == null) {
                formatAndOptions[1] = detected[1];
            }
            try {
                // Security and class errors are displayed and leave the importer null, which is
                // handled below.
                importer = MolLoader.createImporter(mis, formatAndOptions[1], debugLevel);
            } catch (SecurityException se)  {
                molPanel.getErrorDisplay().firewallError(se, "file");
            } catch (IncompatibleClassChangeError icce) {
                molPanel.getErrorDisplay().error(icce);
            }

        } catch (FileNotFoundException e) {
            // A missing file still returns true, because only a cancelled record prompt counts as
            // a cancel.
            JOptionPane.showMessageDialog(molPanel, "File " + selectedFile.getName() + " not found",
                                          "File not found", JOptionPane.ERROR_MESSAGE);
            this.molecule = null;
            currentFile = null;
            return true;
        } catch (IOException e) {
            molPanel.getErrorDisplay().error("Cannot import file " + selectedFile.getName(), e);
            closeQuietly(raf);
            this.molecule = null;
            currentFile = null;
            return true;
        }
        // The importer is null when creating it failed; that error is already shown.
        if (importer == null) {
            closeQuietly(raf);
            this.molecule = null;
            currentFile = null;
            return true;
        }

        // detectRecords stores two offsets per record, start and end, so the record count is half
        // its size; recognized receives one value per record for the reader's seek.
        LongVector positions = new LongVector();
        IntVector recognized = new IntVector();
        try {
            positions = detectRecords(importer, recognized, true);
        } catch (IOException ioe) {
            molCount = positions.size() / 2;
            if(molCount == 0) {
                errorStr = "Cannot read file " + selectedFile.getName();
            } else {
                errorStr = "Read error after molecule "  + molCount;
            }
            molPanel.getErrorDisplay().error(errorStr, ioe);
            if(molCount == 0) {
                closeQuietly(raf);
                currentFile = null;
                return true;
            }
        }
        errorStr = null;

        molCount = positions.size() / 2;
        // An empty file is still set as the workspace file, so a later save writes into it.
        if (molCount == 0) {
            JOptionPane.showMessageDialog(molPanel,
                                          "Cannot read molecule from empty file",
                                          "Empty file", JOptionPane.WARNING_MESSAGE);
            closeQuietly(raf);
            currentFile = selectedFile;
            molPanel.setFile(selectedFile);
            return true;
        }

        if(molCount > 1) {
            // multiple records: prompt for the records to load
            errorStr = promptRecordRange("The file contains " + molCount + " molecules.\n\n" +
                                         "Please enter molecule record numbers\n" +
                                         "and/or ranges to load.\n" +
                                         "(eg.: 5, -3, 4-7, 2-)\n\n" +
                                         "Leave it empty to load all molecules.\n\n" +
                                         "Maximum number of records to load: 100",
                                         "Molecule records to load", molCount,
                                         (defaultRecord < 0) ? 0 : defaultRecord);
            // Cancelling closes the file and returns false, so run() posts no result.
            if (errorStr == null) {
                closeQuietly(raf);
                return false;
            }
        }
        long filePos = 0L;
        int index = 0;
        if(recordIndex != -1) {
            // A single chosen record is reached by seeking: its start is the even entry 2 *
            // recordIndex, for example positions.get(4) for the third record.
            filePos = (positions.size() > 0) ? positions.get(2 * recordIndex) : 0L;
            index = (recognized.size() > 0) ? recognized.get(recordIndex) : 0;
        }
        try {
            // Rewinds the shared descriptor so the second stream reads from the start of the file.
            raf.seek(0);
            FileInputStream fis2 = new FileInputStream(raf.getFD());
            String formatSpec;
            // Options are rejoined to the format only when both parts are known.
            if(formatAndOptions[0] != null && formatAndOptions[1] != null) {
                formatSpec = formatAndOptions[0] + ":" + formatAndOptions[1];
            } else {
                formatSpec = formatAndOptions[0];
            }
            MolInputStream miss = new MolInputStream(fis2, formatSpec, null, selectedFile.getPath());
            // Global GUI properties stored in the file are applied only when the user setting
            // allows it and the user confirms.
            if(molPanel.getUserSettings().getSaveGUIPropertiesInMRV()) {
                MPropertyContainer gProps = importer.getGlobalProperties();
                if (gProps != null && gProps.size() > 0) {
                    if(JOptionPane.showConfirmDialog(molPanel,
                                                     "The input file includes GUI settings for Marvin.\n" +
                                                     "Are you sure to overwrite current settings with the input file stored ones?",
                                                     "Overwrite GUI settings",
                                                     JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        molPanel.setGlobalGUIProperties(gProps);
                    }
                }
            }
            if (molCount > 1) {
                if(recordIndex != -1) {
                    // A fresh importer on the rewound stream is positioned at the chosen record
                    // and reads it as a document; the file stays the workspace file.
                    MRecordImporter importer2 = MolLoader.createImporter(miss, formatAndOptions[1], debugLevel);
                    MRecordReader mrr = importer2.getRecordReader();
                    mrr.seek(filePos, index, recordIndex);
                    FreeLoadSave fls = new FreeLoadSave();
                    MDocument doc = fls.readDocument(importer2);
                    if (doc != null) {
                        mol = (Molecule)doc.getMainMoleculeGraph();
                    }
                    currentFile = selectedFile;
                    molPanel.setFile(selectedFile);
                } else {
                    // Ranges or all records are merged as fragments into one molecule, for example
                    // three molecules for "1-3", and the workspace file is cleared.
                    MolImporter mi = new MolImporter(miss, formatSpec);
                    MolFragLoader mfl = new MolFragLoader(mi);
                    IntRange range;
                    // An empty entry means all records, written out as "1-" followed by the count.
                    if (!errorStr.equals("")) {
                        range = new IntRange(errorStr);
                    } else {
                        range = new IntRange("1-" + molCount);
                    }
                    mfl.setRange(range);
                    mol = mfl.loadFrags();
                    mi.close();
                    currentFile = null;
                    molPanel.setFile(null);
                }
            } else {
                // A file with one record is read as a whole document and becomes the workspace
                // file.
                importer = MolLoader.createImporter(miss, formatAndOptions[1], debugLevel);
                FreeLoadSave fls = new FreeLoadSave();
                MDocument doc = fls.readDocument(importer);
                if (doc != null) {
                    mol = (Molecule)doc.getMainMoleculeGraph();
                }
                currentFile = selectedFile;
                molPanel.setFile(selectedFile);
            }
        } catch (Exception e)    {
            // errorStr holds the record entry here, so the message names what was requested.
            molPanel.getErrorDisplay().error("Cannot read molecule " + path + ". " + errorStr, e);
            this.currentFile = null;
            return true;
        } finally {
            // Runs after both the success and the failure path, so the descriptor is released
            // either way.
            closeQuietly(raf);
        }
        // The loaded graph is stored as a Molecule and prepared by the panel before the reaction
        // flag is read from it.
        this.molecule = (Molecule)mol;
        molPanel.prepareMol(molecule);
        isReaction = ((Molecule)mol).isReaction();
        return true;
    }



    /**
     * Counts records with a separate detection pass and returns -1 on an I/O failure; it may set
     * fileFormat from the file name when none is known.
     */
    private long countRecords(File file) {
        LongVector positions = new LongVector();
        try (FileInputStream fis2 = new FileInputStream(file)) {
            ProgressMonitorInputStream progIs2 =
               new ProgressMonitorInputStream(molPanel,
                                              "Examining " + file.getPath(),
                                              fis2);
            if(fileFormat == null) {
                fileFormat = MFileFormatUtil.getUnguessableFormat(file.getPath());
            }
            MRecordImporter importer2 = MolLoader.createImporter(
                                                new MolInputStream(progIs2, fileFormat, null, file.getPath()),
                                                null, debugLevel);
            positions = detectRecords(importer2, null, false);
        } catch (IOException ioe) {
            System.err.println("Cannot count records in the file");
            return -1;
        }
        return positions.size() / 2;
    }



    /**
     * Checks if the molecule can be saved in the selected file format and
     * decides how to process the file depending on existence and field
     * contents.
     * @return the save action
     */
    private int checkOverwrite(File targetFile)  {
        // save selected molecule to outputfile

        Molecule mol = this.molecule;
        // Pieces from an earlier conversion are cleared so a failure below leaves none behind.
        footerText = bodyText = headerText = null;
        footerBytes = bodyBytes = headerBytes = null;
        // Without a chosen format, the molecule's input format is used for both the conversion and
        // the record handling.
        if (fileFormat == null)
            fileFormat = mol.getInputFormat();

        // Saving a 2D molecule as xyz or pov asks first: Yes continues, No returns
        // ACTION_SAVE_OTHER to reopen the chooser, and Cancel or closing returns ACTION_NONE.
        if (mol.getDim() <= 2  &&
            (fileFormat.equals("xyz") ||
             fileFormat.equals("pov")))  {
            String str = "Are you sure you want to save this 2D structure in " +
                          fileFormat.toUpperCase() + " format?!?";
            int ok = JOptionPane.showConfirmDialog(molPanel, str,
                               "Don't save a 2D molecule in a 3D format",
                                                   JOptionPane.YES_NO_CANCEL_OPTION,
                                                   JOptionPane.WARNING_MESSAGE);
            if (ok != JOptionPane.OK_OPTION)
                return (ok == JOptionPane.NO_OPTION) ? ACTION_SAVE_OTHER : ACTION_NONE;
        } 
        try  {
            // A missing export module is raised as an exception so the error branch below reports
            // it.
            MolExportModule eModule = MFileFormatUtil.createExportModule(fileFormat);
            if (eModule == null)  {
                throw new Exception("Cannot load export module for `" + fileFormat + "'");
            }
            // For MRV output the panel's GUI properties travel with the molecule when the panel
            // asks for it.
            if (molPanel.getSaveGlobalGUIProperties() && eModule instanceof MrvExport) {
                MPropertyContainer gProps = molPanel.getGlobalGUIProperties();
                ((MrvExport)eModule).setGlobalGUIProperties(gProps);
            }
            // open, convert and close are called in that order on the same module, producing the
            // header, body and footer.
            Object header = eModule.open(this.fileFormat);
            Object body = null;
            if (fileFormat.equals(MFileFormat.NAME.getName())) {
                // The name format tries the FreeLoadSave conversion for single-fragment molecules,
                // and falls back to the module's own convert when that yields null.
                if (mol.getFragCount() == 1) { // only for single fragment molecules
                    FreeLoadSave fls = new FreeLoadSave();
                    body = fls.convert(eModule, mol);
                }
            }
            if(body == null) {
                body = eModule.convert(mol);
            }            
            Object footer = eModule.close();
            // A String body selects the text triple; any other body, null included, is stored as
            // bytes.
            if (body != null && body instanceof String)  {
                headerText= (String)header;
                bodyText = (String)body;
                footerText = (String)footer;
            } else  {
                headerBytes = (byte[])header;
                bodyBytes = (byte[])body;
                footerBytes = (byte[])footer;
                if(bodyBytes != null) {
                    if(headerBytes == null ) {
                        headerBytes = new byte[0];
                    }
                    if(footerBytes == null) {
                        footerBytes = new byte[0];
                    }
                }
            }
        } catch (SecurityException se)  {
            // Conversion failures end the save with ACTION_NONE after the error is shown and the
            // panel is notified.
            molPanel.getErrorDisplay().firewallError(se, null);
            molPanel.callback("setFileFromLoadSave", this);
            this.molecule = null;
            return ACTION_NONE;
        } catch (Throwable t) {
            molPanel.getErrorDisplay().error("Cannot convert molecule to `" + this.fileFormat + "' format", t);
            molPanel.callback("setFileFromLoadSave", this);
            this.molecule = null;
            return ACTION_NONE;
        }

        /*
         * Decide how to process an existing file:
         * - multi-record formats: ask whether to replace, overwrite a record,
         *   append or save to another file
         * - other formats: overwrite (after confirmation on saveAs)
         */

        if (targetFile.exists())  {
            // Only these formats get the record-level choices; other existing files are
            // overwritten as a single record.
            String fmt = fileFormat;

            if (fmt.equals("cml")  || fmt.equals("mrv")  ||
                fmt.equals("sdf")  || fmt.equals("cssdf") ||
                fmt.equals("rdf")  || fmt.equals("csrdf") ||
                fmt.equals("smiles") || fmt.equals("abbrevgroup") ||
                fmt.equals("smarts") || fmt.equals("cxsmiles") ||
                fmt.equals("cxsmarts") ||
                fmt.equals("inchi"))  {
                // Counting reads the target with the current fileFormat; -1, 0 or 1 record all
                // lead to the three-way choice below.
                long count = countRecords(targetFile);
                    String str = "The file " + targetFile.getName() +
                                 " already exists.\n" + "\nDo you want to:";

                    if (count > 1)  {
                        str = "The file " + targetFile.getName() +
                              " is an existing multimolecule file.\n" +
                              "\nDo you want to:";

                        // When the target is the workspace file, overwriting the current molecule
                        // is offered in addition to choosing a record.
                        if (targetFile.equals(this.currentFile))  {
                            String[] options =
                                { "Replace the whole file",
                                  "Overwrite the current molecule in the file.",
                                  "Overwrite an other molecule in the file.",
                                  "Append molecule to the existing file.",
                                  "Save changes to another file." };
                            switch (MessagePanel.
                                    showOptionDialog(molPanel, "Overwrite",
                                                     str, options, options[0]))  {
                              case 0: return ACTION_REPLACE_FILE;
                              case 1: return ACTION_OVERWRITE_CURRENT;
                              case 2: return ACTION_OVERWRITE_RECORD;
                              case 3: return ACTION_APPEND;
                              case 4: return ACTION_SAVE_OTHER;
                              // Closing the dialog leaves the switch and ends at ACTION_NONE.
                              default: break;
                            }
                        } else  {
                            String[] options =
                                { "Replace the whole file",
                                  "Overwrite a single molecule in the file.",
                                  "Append molecule to the existing file.",
                                  "Save changes to another file." };
                            switch (MessagePanel.
                                    showOptionDialog(molPanel, "Overwrite",
                                                     str, options, options[0]))  {
                              case 0: return ACTION_REPLACE_FILE;
                              case 1: return ACTION_OVERWRITE_RECORD;
                              case 2: return ACTION_APPEND;
                              case 3: return ACTION_SAVE_OTHER;
                              default: break;
                            }
                        }
                    } else  {
                        // Offered for files with at most one record, or when counting failed.
                        String[] options =
                            { "Replace existing file",
                              "Save changes to another file.",
                              "Append structure to existing file." };
                        switch (MessagePanel.showOptionDialog(molPanel,
                                "Overwrite", str, options, options[0]))  {
                          case 0: return ACTION_REPLACE_FILE;
                          case 1: return ACTION_SAVE_OTHER;
                          case 2: return ACTION_APPEND;
                          default: break;
                        }
                    }
            } else  {
                // Only saveAs asks before overwriting a non-record file; save overwrites it
                // directly.
                if (command[I_CMD].equals("saveAs"))  {
                    int ok = JOptionPane.showConfirmDialog(molPanel,
                                                "File " + targetFile.getName() +
                                                " exists. Overwrite?",
                                                "File exists",
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.WARNING_MESSAGE);
                    // Confirmed overwrites go through overwriteRecord, which works on the detected
                    // record span; declining reopens the chooser.
                    return (ok == JOptionPane.YES_OPTION) ?
                                            ACTION_OVERWRITE_RECORD : ACTION_SAVE_OTHER;
                }

                // not a multimolecule format
                return ACTION_OVERWRITE_RECORD;
            }
            // Reached when a record-format dialog was closed without a choice.
            return ACTION_NONE;
        } // file exists

        // If there is no file
        // => it writes the whole file
        return ACTION_REPLACE_FILE;
    }



    /**
     *
     * @return ACTION_OVERWRITE_RECORD if an existing file may be overwritten,
     *         ACTION_SAVE_OTHER if not, ACTION_REPLACE_FILE if the file does not exist
     */
    private int confirmOverwrite(File targetFile)  {
        // Multi-save only needs a yes or no about an existing file, since the panel produces the
        // records itself.
        if (targetFile.exists())  {
            int ok = JOptionPane.showConfirmDialog(molPanel,
                                            "File " + targetFile.getName() +
                                            " exists. Overwrite?",
                                            "File exists",
                                            JOptionPane.YES_NO_OPTION,
                                            JOptionPane.WARNING_MESSAGE);
            return (ok == JOptionPane.YES_OPTION) ? ACTION_OVERWRITE_RECORD : ACTION_SAVE_OTHER;
        }
        return ACTION_REPLACE_FILE;
    }



    /**
     * Concatenates header, data and footer.
     * @return new array with the content
     */
    private byte[] concatBytes() {
        // All three arrays must be non-null; for example 3, 10 and 2 bytes give a 15-byte array
        // with the body at offset 3 and the footer at offset 13.
        byte[] arr = new byte[headerBytes.length + bodyBytes.length + footerBytes.length];
        System.arraycopy(headerBytes, 0, arr, 0, headerBytes.length);
        System.arraycopy(bodyBytes, 0, arr, headerBytes.length, bodyBytes.length);
        System.arraycopy(footerBytes, 0, arr, headerBytes.length + bodyBytes.length, footerBytes.length);
        return arr;
    }



    /** @return true if the file is successfully saved */
    private boolean saveFile(File targetFile) {
        StringBuffer sb = new StringBuffer();
        // Any other action, including ACTION_NONE, writes nothing and returns false.
        switch (saveAction) {
            case ACTION_OVERWRITE_CURRENT:
            case ACTION_OVERWRITE_RECORD:    // overwrite...
                // Text goes on its own, bytes as header, body and footer joined; overwriteRecord
                // locates the record span itself.
                if(bodyText != null) {
                    return overwriteRecord(targetFile, bodyText, null);
                } else {
                    return overwriteRecord(targetFile, null, concatBytes());
                }
            case ACTION_REPLACE_FILE:
                if(bodyText != null) {
                    // Missing text pieces are skipped, so a format without header or footer writes
                    // just the body.
                    if (headerText != null)
                        sb.append(headerText);
                    if (bodyText != null)
                        sb.append(bodyText);
                    if (footerText != null)
                        sb.append(footerText);

                    return simpleWrite(targetFile, sb.toString(), false);
                } else {
                    return simpleWrite(targetFile, concatBytes(), false);
                }
            case ACTION_APPEND:
                // With no parent, or a target other than the parent's workspace file, recordIndex
                // becomes the existing count, which is the zero-based index of the appended
                // record; 4 records give index 4.
                if (parent == null || parent.currentFile != null && targetFile != null &&
                    !targetFile.equals(parent.currentFile))  {
                    recordIndex = Math.round(countRecords(targetFile));
                }
                if(bodyText != null) {
                    // Without a footer the body is appended after the existing content, with a
                    // newline first when the file does not already end with its own line ending.
                    if(footerText == null) {
                        String lineEnding = null;
                        try (RandomAccessFile raf = new RandomAccessFile(targetFile, "r")) {
                            // An empty file needs no separator, so it is not examined at all.
                            if(raf.length() != 0) {
                                lineEnding = readLineEnding(raf);
                                if(lineEnding != null) {
                                    // Reads as many final bytes as the detected ending has, for
                                    // example 2 for "\r\n", to see whether the file ends with it.
                                    raf.seek(raf.length() - lineEnding.length());
                                    byte[] baf = new byte[lineEnding.length()];
                                    int rb = raf.read(baf);
                                    if(rb == -1 || !new String(baf).endsWith(lineEnding)) {
                                        sb.append("\n");
                                    }
                                } else {
                                    sb.append("\n");
                                }
                                raf.close();
                            }
                        } catch (IOException ioExc) {
                            ioExc.printStackTrace();
                        }
                        sb.append(bodyText);
                        if(lineEnding != null) {
                            // The detected ending is passed on so the appended text uses the same
                            // line ending as the file.
                            return simpleWrite(targetFile, sb.toString(), true, lineEnding);
                        } else {
                            return simpleWrite(targetFile, sb.toString(), true);
                        }
                    } else {
                        // With a footer, the record must go before it; that is attempted only when
                        // the first format matching fileFormat has flag 0x4000L, otherwise nothing
                        // is written and false is returned.
                        boolean mfmtSupportsFooter = (MFileFormatUtil.findFormats(fileFormat, 0, 0)[0].getFlags() & 0x4000L) != 0;
                        return mfmtSupportsFooter ? writeWithFooter(targetFile) : false;
                    }
                } else {
                    // Byte output can only be appended when the footer is empty.
                    if(footerBytes.length == 0) {
                        return simpleWrite(targetFile, bodyBytes, true);
                    } else {
                        throw new RuntimeException("saving binary format with footer is not supported");
                    }
                }
            default:
        }
        return false;
    }

    /**
     * Inserts the new record before the file's closing part when the reader exposes XML header
     * details; for other readers it returns true without writing.
     */
    private boolean writeWithFooter(File targetFile) {
        RandomAccessFile raf = null;
        LongVector positions = new LongVector();
        // Detect position of existing records in the file
        try (FileInputStream fis = new FileInputStream(targetFile)) {
            ProgressMonitorInputStream progIs =
               new ProgressMonitorInputStream(molPanel,
                                              "Examining " + targetFile.getPath(),
                                              fis);
            MRecordImporter importer = MolLoader.createImporter(
                                                    new MolInputStream(progIs, fileFormat, null, targetFile.getPath()),
                                                    null, debugLevel);
            // The record offsets are taken before any insertion; the end of the last record is
            // shifted later by the number of bytes inserted at the top.
            positions = detectRecords(importer, null, false);
            raf = new RandomAccessFile(targetFile, "rw");
            raf.seek(0);
            // The file's own line ending is reused for everything written, with the platform
            // ending as fallback.
            String lineEnding = readLineEnding(raf);
            if(lineEnding == null) {
                lineEnding = LINE_SEPARATOR;
            }
            raf.seek(0);
            MRecordReader mrr = importer.getRecordReader();
            if(mrr instanceof MHeaderReader) {
                MHeaderReader mhr = (MHeaderReader)mrr;
                String xmlDecl = mhr.getXmlDeclarationHeader();
                StringBuffer res  = new StringBuffer();
                String rootElem = mhr.getRootElement();
                boolean hasRawDecl = xmlDecl != null && xmlDecl.length() > 0;
                long startPos = 0;
                // With an XML declaration but no root element, a "<cml>" start tag is inserted at
                // the first '<' after the declaration.
                if(hasRawDecl) {
                    if(rootElem == null) {
                        // XML declaration without root element: insert a root element after it
                        startPos = xmlDecl.length();
                        // Scanning starts at the declaration's last character. For a 38-character
                        // declaration followed by "\n<", it counts up to 40 and the decrement
                        // gives 39, the index of that '<'.
                        raf.seek(startPos - 1);
                        int ch = -1;
                        while((ch = raf.read()) != -1 && (char)ch != '<') {
                            startPos++;
                        }
                        if(startPos > xmlDecl.length()) {
                            startPos--;
                        }
                        res.append("<cml>\n");
                    }
                } else {
                    // Without a declaration, the header part before "<cml" is written, or the
                    // whole header when the file has no root element.
                    if(rootElem == null) {
                        // no XML declaration, no root element: write the whole header
                        res.append(headerText);
                    } else {
                        // root element without XML declaration: write the header part before "<cml"
                        int rootElemStart = headerText.indexOf("<cml");
                        res.append(headerText.substring(0, rootElemStart));
                    }
                }
                String encodingName = Encoding.DEFAULT.name();
                // The length before and after the insertion gives the shift applied to the stored
                // record offsets.
                long before = raf.length();
                if(res.length() > 0) {
                    String resPart = withLineEnding(res.toString(), lineEnding).toString();
                    replaceFileContents(raf, startPos, startPos, resPart.getBytes(encodingName));
                }
                long after = raf.length();
                // For example, if the last record ends at 500 and 6 bytes were inserted, the
                // content after it now starts at 506. When that equals the file length, nothing
                // follows the records.
                long realFooterPos = positions.get(positions.size() - 1) + (after - before);
                if(realFooterPos != after) {
                    startPos = realFooterPos;
                    raf.seek(startPos);
                    int ch = -1;
                    while((ch = raf.read()) != -1 && (char)ch != '<') {
                        startPos++;
                    }
                    StringBuffer sb = new StringBuffer();
                    // When the '<' sits exactly at the shifted offset, a newline is written first
                    // so the new record starts on a line of its own.
                    if(startPos == realFooterPos) {
                        sb.append("\n");
                    }
                    sb.append(bodyText);
                    // A file whose root element is "cml" keeps its own closing part, and only the
                    // body is inserted; otherwise the footer text is inserted as well.
                    if(!(rootElem != null && rootElem.equals("cml"))) {
                        sb.append(footerText);
                    }
                    String footerPart = withLineEnding(sb.toString(), lineEnding).toString();
                    replaceFileContents(raf, startPos, startPos, footerPart.getBytes(encodingName));
                } else {
                    // nothing after the last record: append body and footer
                    StringBuffer sb = new StringBuffer();
                    sb.append(bodyText);
                    sb.append(footerText);
                    // Closed before simpleWrite appends, so the file is not held open twice.
                    raf.close();
                    return simpleWrite(targetFile, sb.toString(), true, lineEnding);
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            // On failure the user may overwrite the file with the body text alone; No or Cancel
            // returns false.
            int answ = JOptionPane.showConfirmDialog(
                                        molPanel,
                                        "Cannot read file " + targetFile.getName() + " in " + fileFormat + " format.\n" +
                                        "Overwrite?", "Cannot read file",
                                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if(answ == JOptionPane.YES_OPTION) {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ioExc) {
                        // nothing we can do here!
                    }
                }
                return simpleWrite(targetFile, bodyText, false);
            } else {
                return false;
            }
        } finally {
            // Closing here covers every exit from the try, including the early returns.
            closeQuietly(raf);
        }
        return true;
    }



    /**
     * Overwrites a record in the file with the given text or bytes.
     */
    private boolean overwriteRecord(File targetFile, String str, byte[] arr) {
        RandomAccessFile rafileout = null;
        LongVector positions = new LongVector();
        int index = 0;
        int molCount;
        boolean doMerge;
        byte[] bytes;
        // The record span is located with a read-only pass; the file is then reopened for writing.
        try (FileInputStream fis = new FileInputStream(targetFile)) {
            ProgressMonitorInputStream progIs = new ProgressMonitorInputStream(molPanel,
                "Examining " + targetFile.getPath(),
                fis);

            if(fileFormat == null) {
                fileFormat = MFileFormatUtil.getUnguessableFormat(targetFile.getPath());
            }
            MolInputStream is = new MolInputStream(progIs, fileFormat, null, targetFile.getPath());
            MRecordImporter importer = MolLoader.createImporter(is, null, debugLevel);
            positions = detectRecords(importer, null, false);
            fis.close();
            MRecordReader mrr = importer.getRecordReader();
            // A reader that wraps another marks a format whose records cannot be replaced one by
            // one when writing bytes.
            doMerge = mrr.getEncapsulatedReader() != null;
            rafileout = new RandomAccessFile(targetFile, "rw");
            rafileout.seek(0);
            if(str != null) {
                // Text takes on the file's line ending before it is encoded.
                String le = readLineEnding(rafileout);
                if(le == null) {
                    le = LINE_SEPARATOR;
                }
                StringBuffer sb = withLineEnding(str, le);
                // For header-aware readers the trailing ending added by withLineEnding is removed
                // again, for example 2 characters for "\r\n".
                if(mrr instanceof MHeaderReader) {
                    sb.setLength(sb.length() - le.length());
                }
                str = sb.toString();
                bytes = str.getBytes(Encoding.DEFAULT.name());
            } else {
                bytes = arr;
            }
        } catch (Exception e) {
            // An unreadable file may be replaced entirely by the new text or bytes; No or Cancel
            // returns false.
            int answ = JOptionPane.showConfirmDialog(
                                        molPanel,
                                        "Cannot read file " + targetFile.getName() + " in " + fileFormat + " format.\n" +
                                        "Overwrite?", "Cannot read file",
                                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if(answ == JOptionPane.YES_OPTION) {
                if (rafileout != null) {
                    try {
                        rafileout.close();
                    } catch (IOException ioExc) {
                        // nothing we can do here!
                    }
                }
                if(str != null) {
                    return simpleWrite(targetFile, str, false);
                } else {
                    return simpleWrite(targetFile, arr, false);
                }
            } else {
                closeQuietly(rafileout);
                return false;
            }
        }

        // Byte output into a wrapped format rewrites the whole file. With more than one record,
        // that is more than two offsets, the user must confirm losing them.
        if (doMerge && arr != null) {
            // The whole file is rewritten, so the record handle is not needed.
            closeQuietly(rafileout);
            if(positions.size() > 2 &&
                JOptionPane.showConfirmDialog(molPanel,
                                              "Overwriting a single structure in an existing " + fileFormat + " file is not implemented.\n" +
                                              "You will lose " + (positions.size() / 2) + " records " +
                                              "by overwriting the file.\n" +
                                              "Proceed?",
                                              "Cannot save into multimolecule file",
                                              JOptionPane.YES_NO_CANCEL_OPTION,
                                              JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                return false;
            }
            return simpleWrite(targetFile, arr, false);
        }

        molCount = positions.size() / 2;
        index = 0;
        if(molCount > 1) {
            String infoStr = "\nThe file contains " + molCount + " molecules.\n\n" +
                                    "Please enter molecule record number\nto overwrite";
            // The current record is the default when saving to the workspace file; otherwise the
            // default is -1. ACTION_OVERWRITE_CURRENT uses this default directly, and -1 aborts
            // the save.
            index = command[I_CMD].equals("save") || parent == null || targetFile.equals(parent.currentFile) ? recordIndex : -1;
            if (saveAction == ACTION_OVERWRITE_RECORD)  {
                // The prompt repeats until a valid number is given; cancelling returns -1.
                index = promptIndex(infoStr + " (1-" + molCount + ")", "Enter position", molCount, index);
            }
            if (index < 0) {
                    closeQuietly(rafileout);
                    return false;
            }
        }

        long fromPosition = 0;
        long toPosition = 0;
        // A file without records gets the bytes at offset 0, since both positions stay 0.
        if (molCount > 0)  {
            // Record index 1 reads offsets 2 and 3, the start and the end of the second record.
            fromPosition = positions.get(2 * index);
            toPosition = positions.get(2 * index + 1);
        }

        try {
            replaceFileContents(rafileout, fromPosition, toPosition, bytes);
            rafileout.close();
        } catch (IOException ioe) {
            molPanel.getErrorDisplay().error("Cannot write file " + targetFile.getName(), ioe);
            closeQuietly(rafileout);
            return false;
        }
        // Remembers the overwritten record as the current one for later saves.
        recordIndex = index;

        return true;
    }



    /**
     * Every '\n' becomes lineEnding, and a final ending is added when missing: "a\nb" with "\r\n"
     * gives "a\r\nb\r\n".
     */
    private StringBuffer withLineEnding(final String str, final String lineEnding) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < str.length(); i++) {
            char at = str.charAt(i);
            sb.append(at == '\n' ? lineEnding : String.valueOf(at));
        }
        if(!str.endsWith("\n")) {
            sb.append(lineEnding);
        }
        return sb;
    }



    /**
     * Closes the file, if there is one. A failure to close is not reported.
     */
    private static void closeQuietly(Closeable file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ioExc) {
                // nothing we can do here!
            }
        }
    }



    /**
     * Reads the first line ending in the file, if there is one.
     * @param raf the value which is read from
     * @return
     * <ul>
     *  <li>"\r" for Mac</li>
     *  <li>"\r\n" for Windows</li>
     *  <li>"\n" for Unix</li>
     *  <li>null - if there is no line ending detected</li>
     * </ul>
     * @throws IOException
     */
    private String readLineEnding(RandomAccessFile raf) throws IOException {
        // Reads from the current file position, so callers seek to 0 first. "a\r\nb" gives "\r\n",
        // while "\n\n" gives "\n" because a repeated character starts the next line.
        String le = "";
        int ch;
        while((ch = raf.read()) != -1) {
            if(ch == '\r' || ch == '\n') {
                le += String.valueOf((char)ch);
                // UNIX, MAC or Windows
                int second = raf.read();
                if((second == '\r' || second == '\n') && second != ch) {
                    le += String.valueOf((char)second);
                }
                break;
            }
        }
        if(le.length() == 0) {
            le = null;
        }
        return le;
    }



    /**
     * rec is zero-based and the field shows rec + 1, so 0 shows "1"; a negative rec leaves the
     * field empty and the viewer starts at its default.
     */
    private String promptRecordNumber(String message, String title, int rec) {
        String recStr = (rec >= 0) ? String.valueOf(rec + 1) : null;
        JPanel         p  = new JPanel();
        CellConstraints cc = new CellConstraints();
        // The text area and the field sit in the left column, which takes the extra width; the
        // viewer on the right spans all five rows.
        p.setLayout(new FormLayout(new ColumnSpec[] {
                                        new ColumnSpec(ColumnSpec.FILL,
                                                                 Sizes.DEFAULT,
                                                                         1),
                                        FormFactory.RELATED_GAP_COLSPEC,
                                        FormFactory.DEFAULT_COLSPEC },
                              new RowSpec[] {
                                        new RowSpec(RowSpec.FILL,
                                                              Sizes.DEFAULT,
                                                                      0),
                                        FormFactory.LINE_GAP_ROWSPEC,
                                        FormFactory.DEFAULT_ROWSPEC,
                                        FormFactory.LINE_GAP_ROWSPEC,
                                        new RowSpec(RowSpec.CENTER,
                                                              Sizes.DEFAULT,
                                                                      1) }));

        JTextArea  textArea = new JTextArea();
        textArea.setText(message);
        textArea.setEditable(false);
        textArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        p.add(textArea, cc.xy(1, 1));

        JTextField textField = new JTextField();
        textField.setText(recStr);
        p.add(textField, cc.xy(1, 3));

        // The viewer needs a path, so a missing currentFile is taken from the panel.
        if (currentFile == null)
            currentFile = molPanel.getFile();
        MoleculeViewer viewer;
        if (rec >= 0)
            viewer = new MoleculeViewer(currentFile.getPath(), rec);
        else
            viewer = new MoleculeViewer(currentFile.getPath());
        p.add(viewer, cc.xywh(3, 1, 1, 5));

        int value = JOptionPane.showConfirmDialog(molPanel, p, title,
                                                  JOptionPane.OK_CANCEL_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE, null);
        String ret = null;
        if (value == JOptionPane.OK_OPTION)
            ret = textField.getText();

        // clear viewer to close file
        viewer.clear();

        // Null on cancel; otherwise the text as typed, which may be empty.
        return ret;
    }



    /**
     * Returns true when done, either cancelled with selectedRecords null or with a valid
     * selection; false makes the caller prompt again. With count 10, "0-3,9,12" gives [0, 1, 2, 8]
     * and a warning for 12.
     */
    private boolean selectRecords(int count)  {
        selectedRecords = null;
        String res = promptRecordNumber("\nThe file contains " + count + " molecules.\n\n" +
                                         "Please enter molecule record numbers\n" +
                                         "to save (min: 1 max: " + count + ").\n\n"+
                                         "( e.g.: 4-7,9,11 )",
                                        "Molecule record to save",-1);
        if(res == null)  {
            return true;
        }

        StringTokenizer st = new StringTokenizer(res, ",");
        try {
            // The sorted set removes duplicates and orders the indexes, so "5,2,5" becomes [1, 4].
            Set slist = new TreeSet();
            while(st.hasMoreTokens())  {
                String tmpStr = st.nextToken();
                int index = tmpStr.indexOf("-");
                if(index > -1)  {
                    // field
                    int from = Integer.parseInt(tmpStr.substring(0, index)) - 1;
                    int to = Integer.parseInt(tmpStr.substring(index + 1)) - 1;

                    // Ranges are clamped to the file, while single numbers outside 1..count are
                    // skipped with a warning.
                    if (from < 0) from = 0;
                    if (to >= count) to = count - 1;
                    for (int i = from; i <= to; i++)
                        slist.add(new Integer(i));
                } else  {
                    // number
                    int onumber = Integer.decode(tmpStr).intValue() - 1;

                    if (0 <= onumber && onumber < count)
                        slist.add(new Integer(onumber));
                    else
                        System.err.println("Warning:" + (onumber + 1) + " is out of range (1-" + count + ").");
                }
            } //end of while
            // An entry that selects nothing counts as invalid, so the prompt appears again.
            if (slist.size() <= 0) {
                return false;
            }
            selectedRecords = new int[slist.size()];
            Iterator iter = slist.iterator();
            for (int i = 0; i < selectedRecords.length; i++) {
                selectedRecords[i] = ((Integer)iter.next()).intValue();
            }
        } catch (NumberFormatException nfe) {                                // Not Number
            // Any unparsable number rejects the whole entry, and the selection stays null.
            JOptionPane.showMessageDialog(null, "Invalid input number(s)","Input warning",
                                          JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }



    /**
     * Repeats until a number in 1..molCount is entered and returns it zero-based, so "3" gives 2;
     * cancelling returns -1.
     */
    private int promptIndex(String message, String title, int molCount, int defaultRecord) {
        int index;
        do  {
            try  {
                String ps = promptRecordNumber(message, title, defaultRecord);
                if (ps == null)
                    return -1;
                index = Integer.parseInt(ps) - 1;
            } catch(NumberFormatException nfe)  {
                index = -1;
            }
        } while (index < 0 || index >= molCount);

        return index;
    }



    /**
     * Accepts comma-separated numbers and ranges with open ends, such as "2-" for 2 up to molCount
     * and "-3" for 1 to 3; each invalid part shows a warning and the prompt repeats.
     */
    private String promptRecordRange(String message, String title, int molCount, int defaultRecord) {
        String result = null;
        boolean error;

        do {
            error = false;
            try  {
                result = promptRecordNumber(message, title, defaultRecord);
                if (result == null) {
                    return null;
                }
                String token;
                int from;
                int to;
                // validate the input
                StringTokenizer st = new StringTokenizer(result, ",");
                // A lone number sets recordIndex, which makes openFile load that record as a
                // document; ranges and lists leave it at -1. An empty entry has no tokens and
                // skips both checks.
                if(st.countTokens() == 1)  {
                    // single element: an index or a range
                    token = st.nextToken().trim();
                    int index = token.indexOf("-");
                    if(index < 0)  {
                        // a single index selects the record to load
                        int num = Integer.decode(token).intValue();
                        if(num <= 0 || molCount < num) {
                            // out of range
                            JOptionPane.showMessageDialog(null, "Warning: " + num + " is out of range (1-" + molCount + ").", "Input warning", JOptionPane.WARNING_MESSAGE);
                            error = true;
                        } else {
                            recordIndex = num - 1;
                        }
                    }  else  {
                        String token2 = token.substring(0, index);
                        from = token2.length()>0?Integer.parseInt(token2):1;
                        token2 = token.substring(index + 1);
                        to = (token2.length()>0)?Integer.parseInt(token2):molCount;
                        if(from <= 0) {
                            JOptionPane.showMessageDialog(null, "Warning: " + from + " is out of range (1-" + molCount + ").", "Input warning", JOptionPane.WARNING_MESSAGE);
                            error = true;
                        }
                        if(to > molCount) {
                            JOptionPane.showMessageDialog(null, "Warning: " + to + " is out of range (1-" + molCount + ").", "Input warning", JOptionPane.WARNING_MESSAGE);
                            error = true;
                        }
                    }
                }
                // With more than one token, every token is checked here, and the first error stops
                // the check.
                while(st.hasMoreTokens() && !error) {
                    token = st.nextToken().trim();
                    int index = token.indexOf("-");
                    if(index > -1)  {
                        // field
                        String token2 = token.substring(0, index);
                        from = token2.length() > 0 ? Integer.parseInt(token2) : 1;
                        token2 = token.substring(index + 1);
                        to = (token2.length() > 0) ? Integer.parseInt(token2) : molCount;
                        if(from <= 0) {
                            JOptionPane.showMessageDialog(null, "Warning: " + from + " is out of range (1-" + molCount + ").", "Input warning", JOptionPane.WARNING_MESSAGE);
                            error = true;
                        }
                        if(to > molCount) {
                            JOptionPane.showMessageDialog(null, "Warning: " + to + " is out of range (1-" + molCount + ").", "Input warning", JOptionPane.WARNING_MESSAGE);
                            error = true;
                        }
                    }  else  {
                        int number = Integer.decode(token).intValue();
                        if(number <= 0 || molCount < number) {
                            JOptionPane.showMessageDialog(null, "Warning: " + number + " is out of range (1-" + molCount + ").", "Input warning", JOptionPane.WARNING_MESSAGE);
                            error = true;
                        }
                    }
                }
                if (!error)  {
                    // check the number of selected records
                    IntRange intRange;
                    // An empty entry stands for all records, so a file with more than 100 records
                    // must be given an explicit selection.
                    if (result.equals ("")) {
                        intRange = new IntRange("1-" + molCount);
                    } else {
                        intRange = new IntRange(result);
                    }

                    // More than 100 records are refused. An empty answer counts as all records, so
                    // it is refused when the file holds more than 100.
                    // An open range such as "2-" is counted up to the last record.
                    int size = 0;
                    // Counts selected values up to molCount, so "5,10-120" counts 1 + 111 = 112
                    // and is refused.
                    while (intRange.hasNext() && intRange.next() <= molCount)
                        size++;
                    if(size > 100) {
                        JOptionPane.showMessageDialog(null, "Warning: the number of records you specified is too high; the maximum" +
                                                            " number of molcules to load is 100.", "Input warning", JOptionPane.WARNING_MESSAGE);
                        error = true;
                    }
                }
            } catch(NumberFormatException nfe) {
                JOptionPane.showMessageDialog(null, "Invalid input number(s). ", "Input warning", JOptionPane.WARNING_MESSAGE);
                error = true;
            }
        } while(error);
        return result;
    }



    /**
     * Returns two offsets per record. With needFormat, each reader in the wrapping chain
     * overwrites fileFormat, so it ends with the last reader's recognized format.
     */
    private LongVector detectRecords(MRecordImporter importer, IntVector recognized, boolean needFormat) throws MolFormatException, IOException {
        MRecordReader mrr = importer.getRecordReader();
        LongVector positions = mrr.detectRecordPositions(recognized);

        if(needFormat) {
            for(MRecordReader walk = mrr; walk != null; walk = walk.getEncapsulatedReader()) {
                fileFormat = walk.getRecognizedFormat();
            }
        }
        return positions;
    }


    /**
     * Keeps the last molPosition reported by the preview; it stays -1 when the preview never
     * reports one, and openFile then preselects the first record.
     */
    private static class MolPositionListener implements PropertyChangeListener {
        static final int DEFAULT_POSITION = -1;

        private int position = DEFAULT_POSITION;

        public MolPositionListener() {}

        public int getPosition() {return position;}

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if("molPosition".equals(evt.getPropertyName())) {
                // The new value is parsed from its text form, so any object printing as an integer
                // is accepted.
                position = Integer.parseInt(evt.getNewValue().toString());
            }
        }
    }

    /**
     * When the save filter changes, the typed name's extension is swapped for the new filter's,
     * but only if the name does not fit the new filter and some other filter accepts it.
     */
    private static class ExtensionHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            JFileChooser fileChooser = (JFileChooser)event.getSource();
            if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(event.getPropertyName())) {
                final String name = selectedFileName(fileChooser);
                if (name == null) {
                    return;
                }
                String ext = MFileFormatUtil.getFileExtensionLC(name);
                if (ext == null) {
                    return;
                }
                FileFilter currentFilter = fileChooser.getFileFilter();
                File checkFile = new File(fileChooser.getCurrentDirectory(), name);
                // The name is kept when the filter is not a MolFileFilter, when it already fits
                // the new filter, or when no other filter knows its extension.
                if (!(currentFilter instanceof MolFileFilter) || fileChooser.getFileFilter().accept(checkFile) || !hasOtherFilter(fileChooser, checkFile)) {
                    // keep the name if it already fits the filter or no other filter knows its extension
                    return;
                }
                String extension = ((MolFileFilter)currentFilter).getExtension();
                // Only the final extension is replaced, so "sdf.sdf" keeps its first part. ext is
                // lower case, so its place is counted from the end, whatever the name's case.
                String newName = name.substring(0, name.length() - ext.length() - 1) + "." + extension;
                final File currentDir = fileChooser.getCurrentDirectory();
                // The new name is set later through invokeLater, after the chooser has finished
                // handling the filter change.
                SwingUtilities.invokeLater(new Thread() {
                    @Override
                    public void run() {
                        fileChooser.setSelectedFile(new File(currentDir, newName));
                    }
                });

            }
        }

        /**
         * The accept-all filter is excluded because it accepts every name; true means some
         * specific filter recognizes the file.
         */
        private boolean hasOtherFilter(JFileChooser fileChooser, File file) {
            FileFilter[] filters = fileChooser.getChoosableFileFilters();
            for (int i = 0; i < filters.length; i++) {
                if (filters[i] != fileChooser.getAcceptAllFileFilter() && filters[i].accept(file)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Prefers the selected file's name; otherwise it reads the typed text from
         * BasicFileChooserUI, or through a reflective getFileName call on other UIs, and returns
         * null when neither is available.
         */
        private String selectedFileName(JFileChooser fileChooser) {
            File selected = fileChooser.getSelectedFile();
            if (selected != null && !selected.isDirectory()) {
                return selected.getName();
            }
            if (selected == null && fileChooser.getUI() instanceof BasicFileChooserUI) {
                return ((BasicFileChooserUI)fileChooser.getUI()).getFileName();
            }
            try {
                Method getFileName = fileChooser.getUI().getClass().getMethod("getFileName");
                // Only a getFileName that returns String is used; any reflection failure also
                // yields null.
                if (getFileName.getReturnType() != String.class) {
                    return null;
                }
                return (String)getFileName.invoke(fileChooser.getUI());
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
                return null;
            }
        }
    }

}
