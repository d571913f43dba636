/*
 * STAND-IN for the renderer: no renderer can be had here. It draws plainly: bonds as lines,
 * double and triple bonds as parallel lines, aromatic ones with a dashed line beside, element
 * symbols with their charges as text.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Paints the main molecule graph of a document into a screen area.
 */
public class MolPainter {
    /** Room around the atoms, in Angstrom, that maxScale keeps free for the labels. */
    private static final double MARGIN = 1.0;
    private static final BasicStroke PLAIN = new BasicStroke(1);
    private static final BasicStroke DASHED = new BasicStroke(1, BasicStroke.CAP_BUTT,
                                                              BasicStroke.JOIN_MITER, 10, new float[] {3, 3}, 0);
    private static final Map<String, Color> COLORS = new HashMap<String, Color>();
    static {
        COLORS.put("H", Color.gray);
        COLORS.put("N", Color.blue);
        COLORS.put("O", Color.red);
        COLORS.put("F", new Color(0, 160, 0));
        COLORS.put("Cl", new Color(0, 160, 0));
        COLORS.put("Br", new Color(160, 40, 40));
        COLORS.put("I", new Color(150, 0, 150));
        COLORS.put("S", new Color(200, 160, 0));
        COLORS.put("P", Color.orange);
    }

    private final MolPainterCommon common;
    private boolean centralized = false;
    private double scale = 20;
    private double atomSize = 0.4;
    private Color background = Color.white;
    private boolean transparent = false;
    private Dimension screen = new Dimension();
    /** minX, minY, maxX, maxY of the shown atoms, or null when there are none */
    private double[] bounds = null;

    public MolPainter(MolPainterCommon common) {
        this.common = common;
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    /** Whether the middle of the atoms is put in the middle of the screen. */
    public void setCentralized(boolean centralized) {
        this.centralized = centralized;
    }

    /** Takes the bounds from the shown atoms of the document's main molecule graph. */
    public void setBoundsFor(MDocument doc) {
        bounds = bounds(new MoleculeGraph[] {doc.getMainMoleculeGraph()});
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /** The largest scale at which the atoms and a margin around them fit into dim. */
    public double maxScale(Dimension dim) {
        double w = MARGIN * 2;
        double h = MARGIN * 2;
        if (bounds != null) {
            w += bounds[2] - bounds[0];
            h += bounds[3] - bounds[1];
        }
        return Math.min(dim.width / w, dim.height / h);
    }

    /** The rectangle of the graphs' shown atoms at the scale, y pointing down. */
    public Rectangle getBoundsFor(MoleculeGraph[] graphs, double scale) {
        double[] b = bounds(graphs);
        if (b == null)
            return new Rectangle();
        int x = (int)Math.floor(b[0] * scale);
        int y = (int)Math.floor(-b[3] * scale);
        return new Rectangle(x, y, (int)Math.ceil(b[2] * scale) - x, (int)Math.ceil(-b[1] * scale) - y);
    }

    public double getAtomSize() {
        return atomSize;
    }

    public void setAtomSize(double atomSize) {
        this.atomSize = atomSize;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /** The size of the area painted into. */
    public void setScreen(Dimension screen) {
        this.screen = new Dimension(screen);
    }

    /**
     * Fills the background unless transparent, then draws the bonds and the atom labels.
     * @param selection not used
     */
    public void paintDocument(Graphics2D g, MDocument doc, Object selection) {
        if (!transparent) {
            g.setColor(background);
            g.fillRect(0, 0, screen.width, screen.height);
        }
        MoleculeGraph mol = doc.getMainMoleculeGraph();
        g.setFont(new Font("SansSerif", Font.PLAIN, (int)Math.max(8, scale * 0.6)));
        FontMetrics fm = g.getFontMetrics();
        double gap = fm.getAscent() * 0.7;
        g.setColor(Color.black);
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if (!shown(b.getAtom1()) || !shown(b.getAtom2()))
                continue;
            DPoint3 p = screenPoint(b.getAtom1());
            DPoint3 q = screenPoint(b.getAtom2());
            double len = Math.hypot(q.x - p.x, q.y - p.y);
            if (len == 0)
                continue;
            double ux = (q.x - p.x) / len;
            double uy = (q.y - p.y) / len;
            double cut1 = labelled(b.getAtom1()) ? gap : 0;
            double cut2 = labelled(b.getAtom2()) ? gap : 0;
            // an aromatic bond is a line beside a dashed one
            int lines = b.getOrder() == MolBond.AROMATIC ? 2 : b.getOrder();
            double space = common.getBondSpacing() * len;
            for (int k = 0; k < lines; k++) {
                double off = (k - (lines - 1) / 2.0) * space;
                g.setStroke(k == 1 && b.getOrder() == MolBond.AROMATIC ? DASHED : PLAIN);
                g.drawLine((int)Math.round(p.x + ux * cut1 - uy * off),
                           (int)Math.round(p.y + uy * cut1 + ux * off),
                           (int)Math.round(q.x - ux * cut2 - uy * off),
                           (int)Math.round(q.y - uy * cut2 + ux * off));
            }
        }
        boolean mono = "mono".equals(common.getColorScheme());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (!labelled(a))
                continue;
            Color c = COLORS.get(a.getSymbol());
            g.setColor(mono || c == null ? Color.black : c);
            DPoint3 p = screenPoint(a);
            int q = a.getCharge();
            String label = a.getSymbol() + (q == 0 ? "" : (Math.abs(q) > 1 ? "" + Math.abs(q) : "")
                                                          + (q > 0 ? "+" : "-"));
            g.drawString(label, (int)Math.round(p.x - fm.stringWidth(a.getSymbol()) / 2.0),
                         (int)Math.round(p.y + fm.getAscent() / 2.0 - 1));
        }
    }

    /** Turns molecule coordinates into a screen point in place (y flipped, z left). */
    public void calcGP(DPoint3 p) {
        double cx = 0;
        double cy = 0;
        double ox = MARGIN * scale;
        double oy = MARGIN * scale;
        if (bounds != null) {
            cx = centralized ? (bounds[0] + bounds[2]) / 2 : bounds[0];
            cy = centralized ? (bounds[1] + bounds[3]) / 2 : bounds[3];
        }
        if (centralized) {
            ox = screen.width / 2.0;
            oy = screen.height / 2.0;
        }
        p.x = ox + (p.x - cx) * scale;
        p.y = oy - (p.y - cy) * scale;
    }

    private DPoint3 screenPoint(MolAtom a) {
        DPoint3 p = new DPoint3(a.getX(), a.getY(), a.getZ());
        calcGP(p);
        return p;
    }

    private boolean shown(MolAtom a) {
        return !"H".equals(a.getSymbol()) || common.isExplicitHVisible();
    }

    private boolean labelled(MolAtom a) {
        return shown(a) && (common.getDispopts() & 0x400) != 0 && (!"C".equals(a.getSymbol())
                || a.getCharge() != 0 || "on".equals(common.getCarbonVisibility()));
    }

    /** minX, minY, maxX, maxY of the graphs' shown atoms, or null when there are none */
    private double[] bounds(MoleculeGraph[] graphs) {
        double[] b = null;
        for (MoleculeGraph m : graphs)
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (!shown(a))
                    continue;
                if (b == null)
                    b = new double[] {a.getX(), a.getY(), a.getX(), a.getY()};
                b[0] = Math.min(b[0], a.getX());
                b[1] = Math.min(b[1], a.getY());
                b[2] = Math.max(b[2], a.getX());
                b[3] = Math.max(b[3], a.getY());
            }
        return b;
    }
}
