package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.view.swing.modules.ViewLoadSave;
import beldetia.struc.Molecule;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The viewer's window: the molecule panel and a File menu that hands its commands to the
 * load/save module.
 */
public class ViewerFrame extends JFrame {
    final MolPanel panel = new MolPanel();
    final ViewLoadSave loadSave = new ViewLoadSave();

    public ViewerFrame() {
        super("Molecule viewer");
        // The panel is handed over before any menu command can be sent.
        loadSave.callback("setMolPanel", panel);
        JMenu menu = new JMenu("File");
        menu.add(item("Open...", "open"));
        menu.add(item("Save", "save"));
        menu.add(item("Save As...", "saveAs"));
        menu.add(item("Save All...", "saveAll"));
        menu.add(item("Save Selected...", "saveMore"));
        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        setJMenuBar(bar);
        getContentPane().add(new JScrollPane(panel));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(800, 330);
    }

    private JMenuItem item(String label, String subcommand) {
        JMenuItem item = new JMenuItem(label);
        // The command is built at click time, so it reflects the molecules the panel holds then.
        item.addActionListener(e -> loadSave.callback("setCommand", command(subcommand)));
        return item;
    }

    /**
     * The command for the subcommand: open has four elements; the saves carry the first
     * molecule, and saveAll and saveMore the molecule count.
     */
    private Object[] command(String subcommand) {
        if (subcommand.equals("open"))
            return new Object[] {null, null, "open", null};
        int count = panel.getMolCount();
        // With an empty panel, the first molecule is null.
        Molecule first = (count > 0) ? panel.getMol(0) : null;
        boolean multi = subcommand.equals("saveAll") || subcommand.equals("saveMore");
        // Save commands have five elements. Only the two multi-molecule commands carry the count;
        // the others carry null.
        return new Object[] {null, null, subcommand, first, multi ? Integer.valueOf(count) : null};
    }

    /**
     * Shows the window; a file named first is opened with all its records.
     */
    public static void main(String[] args) {
        // The frame is built and shown on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            ViewerFrame frame = new ViewerFrame();
            frame.setVisible(true);
            // The file command is sent only after the frame is visible.
            if (args.length > 0)
                frame.loadSave.callback("setCommand",
                                        new Object[] {new File(args[0]), null, "open", null, null});
        });
    }
}
