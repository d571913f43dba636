package beldetia.marvin.common.swing;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows errors in dialogs over a component.
 */
public class ErrorDisplay {
    private final Component parent;

    ErrorDisplay(Component parent) {
        this.parent = parent;
    }

    public void error(String message, Throwable t) {
        // A throwable without a message shows its toString, which names its class.
        String detail = (t.getMessage() != null) ? t.getMessage() : t.toString();
        JOptionPane.showMessageDialog(parent, message + "\n" + detail, "Error",
                                      JOptionPane.ERROR_MESSAGE);
    }

    public void error(Throwable t) {
        // The simple class name is the headline, as in "IOException".
        error(t.getClass().getSimpleName(), t);
    }

    /**
     * @param what what could not be reached, such as "file", or null
     */
    public void firewallError(SecurityException se, String what) {
        // For example, "Access denied to the file" when what is "file", or "Access denied" when it
        // is null.
        error("Access denied" + (what != null ? " to the " + what : ""), se);
    }
}
