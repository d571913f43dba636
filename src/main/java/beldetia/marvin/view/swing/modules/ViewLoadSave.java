/*
 * Subclasses LoadSave in the view package, overriding chooser creation only to hand both arguments
 * unchanged to the parent.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.modules.LoadSave;

import java.beans.PropertyChangeListener;

import javax.swing.JFileChooser;

public class ViewLoadSave extends LoadSave
{
    /**
     * Returns exactly the parent's chooser, adding no behaviour of its own.
     */
    protected JFileChooser makeChooser(PropertyChangeListener accessoryListener, int molCount) {
        return super.makeChooser(accessoryListener, molCount);
    }
}
