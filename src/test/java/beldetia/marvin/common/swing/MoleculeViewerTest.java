/*
 * Drives MoleculeViewer and MoleculeViewAccessory in a real frame. Sdf files written to the temp
 * dir are loaded, the test waits for the "n/m" position label, clicks the navigation labels, and
 * checks their enabled states, the molPosition events gathered in moves and the colours the view
 * paints. Swing work runs through invokeAndWait; show must come first in each test since it sets
 * root and frame, which close disposes afterwards.
 */
package beldetia.marvin.common.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MoleculeViewerTest {
    @TempDir
    Path dir;
    JFrame frame;
    JComponent root;
    List<String> moves = new ArrayList<>();

    /** An sdf record: C bonded to el. */
    static String record(String el) {
        String tail = " 0  0  0  0  0  0  0  0  0  0  0  0\n";
        // A V2000 record: empty name line, program line, empty comment, a counts line for 2 atoms
        // and 1 bond, two atom lines, the bond line, M END and $$$$.
        return "\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C  " + tail
                + "    1.5400    0.0000    0.0000 " + String.format("%-3s", el) + tail
                + "  1  2  1  0  0  0  0\nM  END\n$$$$\n";
    }

    File file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Shows c in a frame; root is where the labels are looked for. */
    void show(JComponent c, JComponent root) throws Exception {
        this.root = root;
        // Each position change is stored as "old>new"; going from label 1/3 to 2/3 gives "0>1", so
        // the property counts from 0.
        root.addPropertyChangeListener("molPosition", e -> moves.add(e.getOldValue() + ">" + e.getNewValue()));
        edt(() -> {
            frame = new JFrame();
            frame.add(c);
            frame.pack();
            frame.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        edt(frame::dispose);
    }

    <T> List<T> all(Component c, Class<T> type, List<T> found) {
        // Depth-first: every component of the type is added to found, and the same list is
        // returned.
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof Container)
            for (Component k : ((Container)c).getComponents())
                all(k, type, found);
        return found;
    }

    /** Waits until a showing label holds the text. */
    void await(String text) throws Exception {
        boolean[] seen = new boolean[1];
        // Polls up to 200 times every 50 ms, about 10 seconds, reading the labels on the event
        // thread.
        for (int i = 0; i < 200 && !seen[0]; i++) {
            Thread.sleep(50);
            edt(() -> seen[0] = all(root, JLabel.class, new ArrayList<>()).stream()
                    .anyMatch(l -> l.isShowing() && String.valueOf(l.getText()).contains(text)));
        }
        assertTrue(seen[0], text);
    }

    /** First, prev, next and last: the labels around "n/m". */
    JLabel[] nav() {
        JLabel pos = all(root, JLabel.class, new ArrayList<>()).stream()
                .filter(l -> String.valueOf(l.getText()).matches("\\d+/\\d+")).findFirst().get();
        Component[] c = pos.getParent().getComponents();
        // Takes the siblings at indexes 1, 2, 4 and 5 as first, prev, next and last, so the test
        // relies on the panel keeping its components in that order.
        return new JLabel[] {(JLabel)c[1], (JLabel)c[2], (JLabel)c[4], (JLabel)c[5]};
    }

    static void click(JLabel l) throws Exception {
        // The click is dispatched straight to the label with a click count of 1, without a real
        // mouse.
        edt(() -> l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
    }

    /** The view of the molecule, or null when hidden. */
    Component view() {
        // The first MoleculeView found is used; its component counts as hidden when not showing.
        Component v = all(root, MoleculeViewer.MoleculeView.class, new ArrayList<>()).get(0).getViewComponent();
        return v.isShowing() ? v : null;
    }

    /** Whether the view paints colour c. */
    boolean shows(Color c) throws Exception {
        Component v = view();
        // The view is painted into an image of its own size, which is then scanned for an exact
        // match of c.
        BufferedImage img = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
        edt(() -> v.paint(img.getGraphics()));
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if (img.getRGB(x, y) == c.getRGB())
                    return true;
        return false;
    }

    String enabled() {
        String s = "";
        for (JLabel l : nav())
            s += l.isEnabled() ? 1 : 0;
        return s;
    }

    @Test
    void browsesRecords() throws Exception {
        File sdf = file("three.sdf", record("O") + record("N") + record("S"));
        MoleculeViewer v = new MoleculeViewer();
        show(v, v);
        edt(() -> v.setMoleculeFilePath(sdf.getPath()));
        await("1/3");
        // The first record bonds C to O and the second to N, drawn red and blue here.
        assertTrue(shows(Color.red));
        assertEquals("0011", enabled());
        click(nav()[2]);
        await("2/3");
        assertEquals("0>1", moves.get(moves.size() - 1));
        assertTrue(shows(Color.blue));
        click(nav()[3]);
        await("3/3");
        assertEquals("1100", enabled());

        // An empty file and one that is not a molecule both end with "No preview" and a hidden
        // view.
        for (File f : new File[] {file("empty.sdf", ""), file("bad.mol", "not a molecule\n")}) {
            edt(() -> v.setMoleculeFilePath(f.getPath()));
            await("No preview");
            assertNull(view());
        }
    }

    @Test
    void accessoryPreviewsSelectedFile() throws Exception {
        File sdf = file("two.sdf", record("O") + record("N"));
        JFileChooser fc = new JFileChooser(dir.toFile());
        MoleculeViewAccessory acc = new MoleculeViewAccessory(fc);
        fc.setAccessory(acc);
        show(fc, acc);
        // Selecting a file in the chooser alone makes the accessory load and show it.
        edt(() -> fc.setSelectedFile(sdf));
        await("1/2");
        assertTrue(shows(Color.red));
        click(nav()[2]);
        await("2/2");
        assertEquals("0>1", moves.get(moves.size() - 1));

        // unticking "Show preview" hides the view
        JCheckBox box = all(acc, JCheckBox.class, new ArrayList<>()).get(0);
        edt(box::doClick);
        assertNull(view());
    }
}
