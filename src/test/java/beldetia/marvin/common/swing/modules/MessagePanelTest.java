/*
 * Checks that the option dialog returns the index of the chosen option on OK and -1 on cancel. The
 * dialog blocks until it is answered, so show() runs it on a pool thread while the test thread
 * answers it through Dialogs and then waits for the result with get().
 */
package beldetia.marvin.common.swing.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.Dialogs;

import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

class MessagePanelTest {

    private static final String[] OPTIONS = { "Replace", "Append", "Other" };

    private static CompletableFuture<Integer> show() {
        return CompletableFuture.supplyAsync(() ->
                MessagePanel.showOptionDialog(null, "Overwrite", "Do you want to:", OPTIONS, OPTIONS[0]));
    }

    @Test
    void okGivesPickedIndexCancelGivesMinusOne() throws Exception {
        CompletableFuture<Integer> picked = show();
        Dialogs.answer(null, "Append", JOptionPane.OK_OPTION);
        // "Append" is OPTIONS[1], so OK gives 1.
        assertEquals(1, picked.get());

        CompletableFuture<Integer> cancelled = show();
        Dialogs.answer(null, "Other", JOptionPane.CANCEL_OPTION);
        // Cancel gives -1 even though an option was picked.
        assertEquals(-1, cancelled.get());
    }
}
