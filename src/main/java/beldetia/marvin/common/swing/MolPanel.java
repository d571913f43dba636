package beldetia.marvin.common.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Shows its molecules side by side and holds the file they came from. It is the host panel of the
 * load/save modules.
 */
public class MolPanel extends JPanel implements CallbackIface {
    /** Width and height of the cell each molecule is painted in. */
    private static final int CELL = 240;
    /** Largest scale in pixels per Angstrom, so small molecules are not blown up. */
    private static final double MAX_SCALE = 40;

    private final List<Molecule> mols = new ArrayList<Molecule>();
    private final List<MolPrinter> printers = new ArrayList<MolPrinter>();
    private final ErrorDisplay errorDisplay = new ErrorDisplay(this);
    private final UserSettings userSettings = new UserSettings();
    private File file = null;

    public MolPanel() {
        setBackground(Color.white);
    }

    /**
     * getDebug gives 0; setFileFromLoadSave takes the module's file and molecule; saveAll and
     * saveMore write the panel's molecules. Other names give null.
     */
    public Object callback(String name, Object param) {
        // name must not be null.
        if (name.equals("getDebug")) {
            return Integer.valueOf(0);
        } else if (name.equals("setFileFromLoadSave")) {
            CallbackIface module = (CallbackIface)param;
            File f = (File)module.callback("getFile", null);
            Molecule mol = (Molecule)module.callback("getMol", null);
            // A molecule shown already means the file is only renamed or saved.
            if (mol != null && !mols.contains(mol))
                setMols(new Molecule[] {mol});
            else if (f != null && !f.equals(file))
                setMols(readAll(f));
            // Recorded even when null and when nothing was reloaded.
            file = f;
        } else if (name.equals("saveAll") || name.equals("saveMore")) {
            save((Object[])param);
        }
        return null;
    }

    /** Reads all records of the file; after an error, the ones read before it. */
    private Molecule[] readAll(File f) {
        List<Molecule> list = new ArrayList<Molecule>();
        try {
            MolImporter mi = new MolImporter(f.getPath());
            MDocument doc;
            // Any IOException ends the loop, and the records read before it are kept.
            while ((doc = mi.nextDoc()) != null) {
                Molecule mol = doc.getPrimaryMolecule();
                // Laid out before it is shown, so saving writes the same coordinates.
                prepareMol(mol);
                list.add(mol);
            }
            mi.close();
        } catch (IOException e) {
            errorDisplay.error("Cannot read file " + f.getName(), e);
        }
        return list.toArray(new Molecule[0]);
    }

    /**
     * Writes the chosen molecules through the module's simpleWrite.
     * @param args [File, format, the module, molecule, int[] 0-based records or null for all]
     */
    private void save(Object[] args) {
        File f = (File)args[0];
        String format = (String)args[1];
        // Each entry is an index into the shown molecules. {2, 0} writes the third, then the
        // first.
        int[] records = (int[])args[4];
        StringBuilder text = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            MolExportModule em = MFileFormatUtil.createExportModule(format);
            if (em == null)
                throw new MolExportException("No export module for `" + format + "'");
            // The order is open (header), each molecule, then close (footer). The module's output
            // depends on this order.
            append(em.open(format), text, bytes);
            int count = (records == null) ? mols.size() : records.length;
            for (int i = 0; i < count; i++)
                append(em.convert(mols.get(records == null ? i : records[i])), text, bytes);
            append(em.close(), text, bytes);
        } catch (MolExportException e) {
            errorDisplay.error("Cannot convert molecule to `" + format + "' format", e);
            return;
        }
        // Bytes win: once any part was bytes, the text parts are not written.
        Object data = (bytes.size() > 0) ? bytes.toByteArray() : text.toString();
        ((CallbackIface)args[2]).callback("simpleWrite", new Object[] {f, data, Boolean.FALSE});
    }

    private static void append(Object part, StringBuilder text, ByteArrayOutputStream bytes) {
        // Null and other types are dropped.
        if (part instanceof String)
            text.append((String)part);
        else if (part instanceof byte[])
            bytes.writeBytes((byte[])part);
    }

    private void setMols(Molecule[] list) {
        mols.clear();
        printers.clear();
        for (Molecule mol : list) {
            mols.add(mol);
            MolPrinter printer = new MolPrinter(mol);
            printer.setAtomSymbolsVisible(true);
            printer.setTransparent(true);
            printers.add(printer);
        }
        // One cell per molecule, and at least one: 3 molecules ask for 720 x 240.
        setPreferredSize(new Dimension(CELL * Math.max(1, list.length), CELL));
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        for (int i = 0; i < printers.size(); i++) {
            MolPrinter printer = printers.get(i);
            // Cell i starts at x = i * 240. It is at least 240 high and follows a taller panel.
            Rectangle r = new Rectangle(i * CELL, 0, CELL, Math.max(CELL, getHeight()));
            // Capped at 40 pixels per Angstrom, so a small molecule is not blown up to fill its
            // cell.
            printer.setScale(Math.min(MAX_SCALE, printer.maxScale(r)));
            // A copy, so the clip doesn't narrow the cells after this one; it is disposed after
            // use.
            Graphics cell = g.create();
            cell.clipRect(r.x, r.y, r.width, r.height);
            printer.paint(cell, r);
            cell.dispose();
        }
    }

    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public int getMolCount() {
        return mols.size();
    }

    /** The molecule shown at the given place, from 0. */
    public Molecule getMol(int index) {
        return mols.get(index);
    }

    /**
     * Gives a molecule without coordinates a 2D layout, so what is shown is what is saved.
     */
    public void prepareMol(Molecule mol) {
        // Only molecules without coordinates (dimension 0) get a 2D layout. Molecules with 2D or
        // 3D coordinates keep them.
        if (mol.getDim() == 0)
            mol.clean(2, null);
    }

    /** The display settings: the background colour as "background", "#rrggbb". */
    public MPropertyContainer getGlobalGUIProperties() {
        MPropertyContainer props = new MPropertyContainer();
        // The mask drops alpha, so white gives "#ffffff".
        props.set("background", String.format("#%06x", getBackground().getRGB() & 0xffffff));
        return props;
    }

    public void setGlobalGUIProperties(MPropertyContainer props) {
        String background = props.get("background");
        if (background != null)
            setBackground(Color.decode(background));
    }

    /** Whether the display settings go into saved mrv files (a user setting). */
    public boolean getSaveGlobalGUIProperties() {
        return userSettings.getSaveGUIPropertiesInMRV();
    }
}
