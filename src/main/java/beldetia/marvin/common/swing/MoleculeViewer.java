/*
 * Previews one molecule at a time from a multi-record document file, with first/previous/next/last
 * navigation and an optional "Show preview" check box. Setting a path calls reload, which cancels
 * any pending load, shows the loading text and submits a Worker to a single-thread executor. The
 * Worker counts records on its own importer and posts the count back to the event dispatch thread
 * through loadRecords. loadRecords opens the importer kept in a field, and showRecord reads the
 * record at position into the MoleculeView. Every position change fires a "molPosition" property
 * change, and clear shuts the executor down for good and closes the importer.
 */
package beldetia.marvin.common.swing;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A customizable Swing component for displaying a molecule
 *
 */
public class MoleculeViewer extends JPanel {

    private static final long serialVersionUID = 1L;

    private JCheckBox previewCheckBox = null;
    private JPanel previewPanel = null;
    private MoleculeView view = null;
    private Component viewComponent = null;
    private MolImporter importer;
    /**
     * Handle of the pending Worker; reload cancels it with interruption, which countRecords
     * notices between records.
     */
    private Future loadTask = null;
    /**
     * One thread, so loads run one after another; after clear shuts it down, loadRecords ignores
     * late results by checking isShutdown.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();


    private JPanel imagePanel = null;
    private JLabel  messageLabel = null;
    private JPanel navPanel = null;
    private JLabel prevButton = null;
    private JLabel nextButton = null;
    private JLabel firstButton = null;
    private JLabel lastButton = null;
    private JLabel positionLabel = null;

    /**
     * Zero-based index of the record to show, -1 until a path or position is set; every change is
     * announced as "molPosition" with old and new values.
     */
    private int position = -1;
    /**
     * Record count from the last finished Worker; showRecord uses it for the enabled state of
     * next/last and for the "n/count" label.
     */
    private int count = 0;
    private String filePath = null;
    /**
     * Set when the path changes, so re-ticking the check box reloads instead of just showing the
     * current record.
     */
    private boolean needsReload = false;
    private boolean previewEnabled = false;
    private static final int STEP_NONE = 0;
    private static final int STEP_BACKWARD = -1;
    private static final int STEP_FORWARD = 1;
    /**
     * Hold-to-repeat state shared by the prev/next mouse handlers and repeatTimer: the direction
     * is set on press and cleared on release.
     */
    private int repeatDirection;
    /**
     * Tells mouseClicked that the timer already stepped during the hold, so the click that ends it
     * adds no extra step.
     */
    private boolean repeatFired;
    /**
     * Steps taken since the press; it shortens the delay before the next step.
     */
    private int repeatCount;
    private static final int BASE_DELAY = 800;
    /**
     * Cap on how much the delay may shrink, so the delay never drops below BASE_DELAY minus this,
     * 200 ms.
     */
    private int accelerationLimit = BASE_DELAY - 200;
    private static String loadingText = "Loading";
    private static String noPreviewText = "<html>No preview<br>available";


    /**
     * Used as a one-shot timer: each tick stops it, takes one step, sets the next initial delay
     * and restarts it until the button is released.
     */
    private Timer repeatTimer = new Timer(BASE_DELAY, new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            repeatTimer.stop();
            repeatFired = true;
            repeatCount++;
            // 30 ms faster per step: tick 1 gives 770, tick 10 gives 500, tick 20 gives 200 (600
            // is not above the limit), and from tick 21 on 630 exceeds 600, so it stays at 200.
            int delay = (repeatCount * 30 > accelerationLimit) ? BASE_DELAY - accelerationLimit : BASE_DELAY - repeatCount * 30;
            repeatTimer.setInitialDelay(delay);
            // A tick already queued when the button is released sees STEP_NONE; it takes no step
            // and resets the count.
            if (repeatDirection != STEP_NONE) {
                if (repeatDirection == STEP_FORWARD) {
                    nextRecord();
                }
                if (repeatDirection == STEP_BACKWARD) {
                    previousRecord();
                }
                // restart applies the new initial delay set above.
                repeatTimer.restart();
            }
            else {
                repeatCount = 0;
            }
        }

    });

    /**
     * @param filePath path to the molecular document (absolute or relative).
     */
    public MoleculeViewer(String filePath) {
        this(filePath, 0);
    }

    /**
     * @param filePath path to the molecular document (absolute or relative).
     * @param position a molecule's position of a multimolecule document.
     */
    public MoleculeViewer(String filePath, int position) {
        // Builds the layout with the default view, then loads at once; unlike setMoleculeFilePath,
        // there is no check for an unchanged path.
        this(new DefaultMoleculeView());
        this.filePath = filePath;
        // Fired before the assignment, so the old value is the previous position, -1 for a new
        // viewer.
        firePropertyChange("molPosition", this.position, position);
        this.position = position;
        reload();
    }

    /**
     * Creates a default MoleculeViewer component.
     */
    public MoleculeViewer() {
        this(new DefaultMoleculeView());
    }

    /**
     * Creates a new MoleculeViewer component
     *
     * @param view Custom MoleculeView implementation which displays the
     *             loaded molecules.
     */
    public MoleculeViewer(MoleculeView view) {
        this.view = view;
        initLayout();
    }

    /**
     * @param filePath path to the molecular document (absolute or relative).
     */
    public void setMoleculeFilePath(String filePath) {
        setMoleculeFilePath(filePath, 0);
    }

    /**
     * Sets the path of the molecular document and the current position.
     *
     * @param filePath path to the molecular document (absolute or relative).
     * @param pos a molecule's position of a multimolecule document.
     */
    public void setMoleculeFilePath(String filePath, int pos) {
        // The position is stored and announced even when the path is unchanged; it is only
        // displayed after a load for a new path finishes.
        firePropertyChange("molPosition", this.position, pos);
        this.position = pos;
        // Text comparison: a null path or the same text starts no load.
        if (filePath != null && !filePath.equals(this.filePath)) {
            this.filePath = filePath;
            needsReload = true;
            reload();
        }
    }

    /**
     * Sets whether the viewer may show preview of molecule file.
     * @param showPreview whether the "Show preview" check box is displayed
     */
    public void setChkPreview(boolean showPreview) {
        // Enabling runs initLayout again; getPreviewPanel then adds the lazily created check box
        // to the existing panel.
        this.previewEnabled = showPreview;
        if (previewEnabled) {
            initLayout();
        }
        else if (previewCheckBox != null) {
            // With the box gone, reload treats preview as always on and loads every new path.
            previewPanel.remove(previewCheckBox);
            previewCheckBox = null;
        }
    }


    //==== Helper methods ================================================================================================
    
    private void reload() {
        // cancel(true) interrupts the running Worker so a stale count is not delivered.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        // Hides the view and navigation and shows only the message label until the new load
        // finishes.
        viewComponent.setVisible(false);
        view.setMolecule(null);
        messageLabel.setVisible(true);
        navPanel.setVisible(false);
        // An unticked box shows an empty message and starts no load; needsReload stays set, so
        // ticking the box later triggers the load.
        if (previewCheckBox != null && !previewCheckBox.isSelected()) {
            messageLabel.setText("");
        }
        else {
            messageLabel.setText(loadingText);
            if (filePath != null) {
                // The Worker gets the same String object as the field, which loadRecords checks by
                // reference.
                this.loadTask = executor.submit(new Worker(this, filePath));
            }
        }
    }

    private void initLayout() {
        // Stacks the preview panel vertically inside a fixed 110x130 to 120x160 area.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setSize(new Dimension(120, 160));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setMaximumSize(new Dimension(110, 130));
        setMinimumSize(new Dimension(110, 130));
        setPreferredSize(new Dimension(120, 160));
        add(getPreviewPanel(), null);
    }

    private JCheckBox createPreviewCheckBox() {
        // Created once, so repeated initLayout calls reuse the same box and listener.
        if (previewCheckBox == null) {
            previewCheckBox = new JCheckBox();
            previewCheckBox.setText("Show preview");
            previewCheckBox.setMinimumSize(new Dimension(100, 20));
            previewCheckBox.setPreferredSize(new Dimension(100, 20));
            previewCheckBox.setSelected(true);
            previewCheckBox.setMaximumSize(new Dimension(120, 20));
            previewCheckBox.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Unticking only hides the components; the importer stays open, so re-ticking
                    // without a path change can show the current record again.
                    if (!previewCheckBox.isSelected()) {
                        viewComponent.setVisible(false);
                        messageLabel.setVisible(false);
                        navPanel.setVisible(false);
                    } else {
                        if (needsReload) { // preview=true AND needsReload=true => file path changed => reload needed
                            reload();
                        } else { // preview=true AND needsReload=false => just show molecule
                            viewComponent.setVisible(true);
                            messageLabel.setVisible(true);
                            navPanel.setVisible(true);
                            showRecord();
                            repaint();
                        }
                    }
                }

            });
        }
        return previewCheckBox;
    }

    private JPanel getPreviewPanel() {

        // The first call builds the panel with the image panel; later calls only add the check box
        // when preview is enabled.
        if (previewPanel == null) {
            previewPanel = new JPanel();
            previewPanel.setLayout(new BorderLayout());
            previewPanel.setMaximumSize(new Dimension(110, 150));
            previewPanel.setMinimumSize(new Dimension(110, 150));
            previewPanel.setPreferredSize(new Dimension(110, 150));
            if (previewEnabled) {
                previewPanel.add(createPreviewCheckBox(), BorderLayout.SOUTH);
            }
            previewPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
            previewPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
            previewPanel.add(createImagePanel(), BorderLayout.CENTER);
        }
        else {
            if (previewEnabled) {
                previewPanel.add(createPreviewCheckBox(), BorderLayout.SOUTH);
            }
        }
        return previewPanel;
    }

    /**
     * Runs on the event dispatch thread: it is called from listeners, the Swing timer and
     * loadRecords, which the Worker posts with invokeLater.
     */
    private void showRecord() {
        try {
            viewComponent.setVisible(true);
            messageLabel.setVisible(false);
            navPanel.setVisible(true);

            // read the document at the current position
            importer.seekRecord(position, null);
            // Seeking to position and reading the next document gives that record; if no importer
            // is open or reading fails, the catch below shows "No preview".
            view.setMolecule(importer.nextDoc().getPrimaryMolecule());

            // With count 5: position 0 disables first/prev and shows "1/5", position 4 disables
            // next/last and shows "5/5"; with count 1 all four are disabled.
            prevButton.setEnabled(position != 0);
            nextButton.setEnabled(position != count-1);
            firstButton.setEnabled(prevButton.isEnabled());
            lastButton.setEnabled(nextButton.isEnabled());
            positionLabel.setText((position+1) + "/" + count);
            imagePanel.updateUI();
        } catch (Exception e) {
            showNoPreview();
        }
    }

    private JPanel createImagePanel() {
        // messageLabel, viewComponent and navPanel are created here, which reload and showRecord
        // need; the constructors build them through initLayout.
        if (imagePanel == null) {
            messageLabel = new JLabel();
            messageLabel.setText(noPreviewText);
            messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
            messageLabel.setFont(new Font("SansSerif", Font.BOLD, 11));
            messageLabel.setOpaque(false);
            messageLabel.setVisible(false);

            imagePanel = new JPanel();
            imagePanel.setLayout(new BorderLayout());
            imagePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 1),
                    BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            imagePanel.setBackground(Color.white);
            imagePanel.setPreferredSize(new Dimension(106, 126));

            // The MoleculeView supplies the component to show; the default view returns itself.
            viewComponent = view.getViewComponent();

            imagePanel.add(viewComponent, BorderLayout.CENTER);
            imagePanel.add(messageLabel, BorderLayout.NORTH);
            imagePanel.add(createNavPanel(), BorderLayout.SOUTH);
        }
        return imagePanel;
    }

    private JPanel createNavPanel() {
        if (navPanel == null) {
            navPanel = new JPanel();
            navPanel.setLayout(new BoxLayout(navPanel, BoxLayout.X_AXIS));
            navPanel.setOpaque(false);
            // Hidden until a record is shown.
            navPanel.setVisible(false);
            navPanel.add(Box.createHorizontalGlue());
            navPanel.add(createFirstButton());
            navPanel.add(createPrevButton());
            navPanel.add(createPositionLabel());
            navPanel.add(createNextButton());
            navPanel.add(createLastButton());
            navPanel.add(Box.createHorizontalGlue());
        }
        return navPanel;
    }
    
    private JLabel createFirstButton() {
        if (firstButton == null) {
            firstButton = new JLabel();
            firstButton.setIcon(new ImageIcon(getClass().getResource("first.gif")));
            firstButton.setDisabledIcon(new ImageIcon(getClass().getResource("first_disabled.gif")));
            firstButton.setOpaque(false);
            firstButton.setAlignmentX(0.5F);
            firstButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Acts only while enabled, so first is ignored at position 0.
                    if (firstButton.isEnabled()) {
                        int pos = position;
                        position = 0;
                        firePropertyChange("molPosition", pos, position);
                        showRecord();
                    }
                }
            });
        }
        return firstButton;
    }

    private JLabel createPrevButton() {
        if (prevButton == null) {
            prevButton = new JLabel();
            prevButton.setIcon(new ImageIcon(getClass().getResource("prev.gif")));
            prevButton.setDisabledIcon(new ImageIcon(getClass().getResource("prev_disabled.gif")));
            prevButton.setOpaque(false);
            prevButton.setAlignmentX(0.5F);
            prevButton.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    // Holding the button longer than BASE_DELAY (800 ms) starts repeated backward
                    // steps; a shorter press gives a single step through mouseClicked.
                    repeatDirection = STEP_BACKWARD;
                    repeatTimer.setInitialDelay(BASE_DELAY);
                    repeatTimer.start();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    // Ends the repeat and resets the acceleration for the next press.
                    repeatDirection = STEP_NONE;
                    repeatTimer.stop();
                    repeatCount = 0;
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // The flag is cleared after every click, so the next press starts fresh.
                    if (!repeatFired) {
                        previousRecord();
                    }
                    repeatFired = false;
                }

            });
        }
        return prevButton;
    }

    private JLabel createNextButton() {
        if (nextButton == null) {
            nextButton = new JLabel();
            nextButton.setIcon(new ImageIcon(getClass().getResource("next.gif")));
            nextButton.setDisabledIcon(new ImageIcon(getClass().getResource("next_disabled.gif")));
            nextButton.setOpaque(false);
            nextButton.setAlignmentX(0.5F);
            nextButton.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    repeatDirection = STEP_FORWARD;
                    repeatTimer.setInitialDelay(BASE_DELAY);
                    repeatTimer.start();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    repeatDirection = STEP_NONE;
                    repeatTimer.stop();
                    repeatCount = 0;
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (!repeatFired) {
                        nextRecord();
                    }
                    repeatFired = false;
                }

            });
        }
        return nextButton;
    }

    private void nextRecord() {
        // The enabled state set by showRecord stops stepping at the last record, so a held button
        // does not pass count-1.
        if (nextButton.isEnabled()) {
            position++;
            // Position is already incremented, so the old value is position-1.
            firePropertyChange("molPosition", position-1, position);
            showRecord();
        }
    }

    /**
     * Mirror of nextRecord; the disabled prev button at position 0 stops it from going below zero.
     */
    private void previousRecord() {
        if (prevButton.isEnabled()) {
            position--;
            firePropertyChange("molPosition", position+1, position);
            showRecord();
        }
    }

    private JLabel createLastButton() {
        if (lastButton == null) {
            lastButton = new JLabel();
            lastButton.setIcon(new ImageIcon(getClass().getResource("last.gif")));
            lastButton.setDisabledIcon(new ImageIcon(getClass().getResource("last_disabled.gif")));
            lastButton.setOpaque(false);
            lastButton.setAlignmentX(0.5F);
            lastButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (lastButton.isEnabled()) {
                        int pos = position;
                        // The last record is at count-1, so a file of 3 records jumps to index 2.
                        position = count-1;
                        firePropertyChange("molPosition", pos, position);
                        showRecord();
                    }
                }
            });
        }
        return lastButton;
    }

    private JLabel createPositionLabel() {
        if (positionLabel == null) {
            // Placeholder until the first record is shown.
            positionLabel = new JLabel("0/0");
            positionLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        }
        return positionLabel;
    }

    /**
     * Clears this MoleculeViewer's components. Must be called when a
     * molecule viewer's reference is cleared.
     */
    public void clear() {
        // shutdownNow interrupts a running Worker, which closes its own importer in its finally
        // block.
        executor.shutdownNow();
        Runnable runnable = new Runnable() {
            public void run() {
                view.setMolecule(null);
                viewComponent.setVisible(false);
                messageLabel.setVisible(false);
                navPanel.setVisible(false);
                close();
            }
        };
        // Swing components must be changed on the event dispatch thread: run now if already there,
        // otherwise post it.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
   
    private void replaceImporter(MolImporter newImporter) {
        // Closing first means the viewer holds at most one open importer.
        close();
        importer = newImporter;
    }

    /**
     * Closes the underlying MolImporter object.
     */
    public void close() {
        // Setting the field to null lets close be called repeatedly and makes later showRecord
        // calls end in "No preview".
        try {
            if (importer != null) {
                importer.close();
                importer = null;
            }
        }
        catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Override this method to handle importer closing exceptions
     * @param e the intercepted IOException
     */
    protected void handleIOException(IOException e) {
    }

    private void loadRecords(int count, String filePath) {
        // Reference comparison: only the String object handed to this load's Worker, which is the
        // current filePath field, passes. Results for an earlier path are dropped even if their
        // text is equal. A count that ends after clear() opens nothing either.
        if (this.filePath != filePath || executor.isShutdown()) {
            return;
        }
        this.count = count;

        // The position must be inside the file: with count 3, position 3 gives "No preview", and
        // an empty file (count 0) always does.
        if (this.count > 0 && this.count > position) {
            MolImporter newImporter = null;
            try {
                // A second importer, kept for seeking while browsing; the Worker's counting
                // importer is closed once it finishes.
                newImporter = new MolImporter(filePath);
            } catch (IOException ioe) {
                showNoPreview();
                closeQuietly(newImporter);
                return;
            }
            replaceImporter(newImporter);
            messageLabel.setVisible(false);
            showRecord();
            repaint();
        }
        else {
            showNoPreview();
        }
    }
    
    /**
     * Closes while ignoring any exception; a null importer is skipped.
     */
    private static void closeQuietly(MolImporter importer) {
        if (importer != null) {
            try {
                importer.close();
            } catch (Exception e) {
            }
        }
    }

    private void showNoPreview() {
        // Posted because the Worker also calls this from its own thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                view.setMolecule(null);
                viewComponent.setVisible(false);
                messageLabel.setText(noPreviewText);
                messageLabel.setVisible(true);
                navPanel.setVisible(false);
                repaint();
                // Releases the importer, so navigation cannot read from a file that failed.
                close();
            }
        });
    }

    //==== Custom MoleculeView ===========================================================================================

    /**
     * Custom MoleculeView implementations must implement this interface.
     */
    public interface MoleculeView {

        /**
         * Resets the view component's molecule property.
         * @param mol the molecule to display, or null to clear the view
         */
        public void setMolecule(Molecule mol);

        /**
         * Returns the Component object which contains the nice looking
         * molecule image.
         * @return the component displaying the molecule
         */
        public Component getViewComponent();
    }


    /**
     * Default view that paints the molecule with a MolPrinter scaled to fit the panel.
     */
    private static class DefaultMoleculeView extends JPanel implements MoleculeView {

        private static final long serialVersionUID = 1L;
        private MolPrinter printer = new MolPrinter();

        public DefaultMoleculeView() {
            // & binds tighter than |, so the current options are ORed with 0x1000, the two lowest
            // bits are cleared, and then the lowest bit is set.
            printer.setDispopts((printer.getDispopts()
                    | 0x1000) & ~3
                    | 1);
            setBackground(Color.white);
            setOpaque(true);
        }

        public void setMolecule(Molecule mol) {
            Molecule tmp = mol;
            // Molecules with dimension 0 get clean(2, null) on the result of cloneMolecule rather
            // than on the passed-in molecule; a null clears the printer.
            if (tmp != null && tmp.getDim() == 0) {
                tmp = tmp.cloneMolecule();
                tmp.clean(2, null);
            }
            printer.setMol(tmp);
        }

        public Component getViewComponent() {
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Paints on a copy of the Graphics so the printer's changes do not leak into Swing's
            // context; the copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            // The scale is recomputed on every paint, so the molecule follows the panel's current
            // size.
            printer.setScale(printer.maxScale(getSize()));
            printer.paint(g2, getSize());
            g2.dispose();
        }
    }

    //====  Worker =======================================================================================================

    /*
     * Counts the records of a file on a separate thread, so that scanning
     * large files does not block the Swing event dispatch thread.
     */
    private static class Worker implements Runnable {

        /**
         * Viewer that receives the count and the error display.
         */
        private MoleculeViewer viewer;
        private final String path;
        private MolImporter importer;
        private int recordCount;

        public Worker(MoleculeViewer viewer, String path) {
            this.path = path;
            this.viewer = viewer;
        }

        public void run() {
            try {
                // The Worker's own importer, used only for counting and closed in finally.
                importer = new MolImporter(this.path);
                recordCount = countRecords(importer);
                // The count is delivered on the event dispatch thread; loadRecords then drops it
                // if the path has changed or clear has run.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        viewer.loadRecords(recordCount, path);
                    }
                });
            } catch (IOException e) {
                // showNoPreview posts its UI work itself, so it is safe to call from this thread.
                viewer.showNoPreview();
            } catch (InterruptedException e) {
                // nop
            }
            finally {
                // Runs on success, error and cancellation alike.
                closeQuietly(importer);
            }
        }

        private int countRecords(MolImporter importer) throws MolFormatException, IOException, InterruptedException {
            int count = 0;
            while (importer.skipRecord()) {
                // Thread.interrupted clears the flag; it is checked after each skipped record, so
                // cancellation stops counting between records.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                count++;

            }
            return count;
        }
    }

}
