package beldetia.marvin.common.swing;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * A custom JFileChooser accessory panel which previews the molecules of the
 * selected file.
 *
 */
public class MoleculeViewAccessory extends JPanel implements PropertyChangeListener {

    private static final long serialVersionUID = -5123713451624419144L;
    private MoleculeViewer viewer;
    private String currentPath = "";

    /**
     * Main constructor
     * @param chooser a JfileChooser instance
     */
    public MoleculeViewAccessory(JFileChooser chooser) {
        // Registered for every chooser property; propertyChange() filters the events by name.
        chooser.addPropertyChangeListener(this);
        viewer = new MoleculeViewer();
        viewer.setChkPreview(true);
        viewer.addPropertyChangeListener("molPosition", this);
        buildLayout();
    }

    private void buildLayout() {
        setLayout(new BorderLayout());
        add(viewer, BorderLayout.CENTER);
    }

    /**
     * Implementation of PropertyChangeListener interface.
     */
    public void propertyChange(PropertyChangeEvent event) {
        String propertyName = event.getPropertyName();

        if ("SelectedFileChangedProperty".equals(propertyName)) {
            File newValue = (File)event.getNewValue();
            if (newValue != null) {
                String absolutePath = newValue.getAbsolutePath();

                // Compared ignoring case, so selecting the same path again in another case does
                // not reload. The initial empty path never equals a real absolute path, so the
                // first selection always loads.
                if (!absolutePath.equalsIgnoreCase(currentPath)) {
                    currentPath = absolutePath;
                    viewer.setMoleculeFilePath(absolutePath, 0);
                }
            }
        }
        else if ("JFileChooserDialogIsClosingProperty".equals(propertyName)) {
            viewer.clear();
        }
        // Not chained to the else-if above: "molPosition" comes from the viewer and is re-fired
        // from this panel. Equal old and new values fire nothing.
        if (propertyName.equals("molPosition")) {
            this.firePropertyChange("molPosition", Integer.parseInt(event.getOldValue().toString()), Integer.parseInt(event.getNewValue().toString()));
        }
    }

    /**
     * Forces the molecule viewer content to be reloaded on the next
     * file selection, even if the same file is selected again.
     */
    public void forceMoleculeReload() {
        // An empty path never matches a selected file, so the next selection reloads.
        currentPath = "";
    }
}
