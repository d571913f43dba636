package beldetia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helper: waits for a showing dialog and answers it, as a user would.
 */
public final class Dialogs {

    private Dialogs() {
    }

    /** Waits for a showing dialog that holds a component of the given type. */
    public static <T extends Component> T await(Class<T> type) {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                // Hidden dialogs and frames are skipped; a file chooser or option pane is found
                // inside the dialog that shows it.
                if (w instanceof JDialog && w.isShowing()) {
                    T found = find(w, type, c -> true);
                    if (found != null) {
                        // lets the dialog finish showing: it resets its value when shown
                        sleep(300);
                        return found;
                    }
                }
            }
            sleep(50);
        }
        // Fails the test when no dialog shows up in time.
        throw new AssertionError("no dialog with " + type.getSimpleName());
    }

    /** Chooses the file in the showing file chooser. */
    public static void choose(File file) {
        JFileChooser fc = await(JFileChooser.class);
        // Swing components are changed on the event dispatch thread; invokeAndWait returns only
        // when this has run.
        onEdt(() -> {
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    /** Answers the showing option pane: fills its text field when given, picks the radio button whose label starts so, then presses the value. */
    public static String answer(String text, String radio, int value) {
        JOptionPane pane = await(JOptionPane.class);
        // An array, so the lambda run on the event dispatch thread can hand the message back.
        String[] message = new String[1];
        onEdt(() -> {
            message[0] = String.valueOf(pane.getMessage());
            if (text != null)
                find(pane, JTextField.class, c -> c.isEditable()).setText(text);
            if (radio != null)
                find(pane, AbstractButton.class, b -> b.getText().startsWith(radio)).setSelected(true);
            // Setting the value closes the pane's dialog as pressing that button would.
            pane.setValue(value);
        });
        // Gives the code that showed the pane time to go on before the next step.
        sleep(200);
        return message[0];
    }

    /**
     * Depth first, c itself before its children; returns the first match, or null for none.
     */
    private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
        if (type.isInstance(c) && test.test(type.cast(c)))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents()) {
                T found = find(child, type, test);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void onEdt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            // An exception thrown by r, or an interruption, fails the test.
            throw new AssertionError(e);
        }
    }

    /** Waits until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked on the calling thread, not on the event dispatch thread.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met");
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller; the sleep then ends early.
            Thread.currentThread().interrupt();
        }
    }
}
