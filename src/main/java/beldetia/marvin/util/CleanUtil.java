package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Places molecules beside each other.
 */
public class CleanUtil {
    /** Space between two arranged graphs. */
    private static final double GAP = 1.54;

    /**
     * Leaves the first graph in place and moves each next one to the right of the one before,
     * centred on the first one's height.
     * @param perRow graphs in a row; -1 for one row
     */
    public static void arrangeMolecules(MoleculeGraph[] mols, int dim, int perRow) {
        // The first box never moves. Each graph is placed relative to the box of the graph moved
        // before it.
        double[] first = null;
        double[] prev = null;
        for (MoleculeGraph m : mols) {
            double[] box = bounds(m);
            // A graph without atoms is skipped and leaves no gap.
            if (box == null)
                continue;
            if (first == null) {
                first = prev = box;
                continue;
            }
            // This puts the left edge of this graph GAP (1.54) to the right of the previous
            // graph's right edge.
            double dx = prev[2] + GAP - box[0];
            // This lines up vertical centres with the first graph. z is kept unchanged.
            double dy = (first[1] + first[3]) / 2 - (box[1] + box[3]) / 2;
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ());
            }
            // The bounds are recomputed after the move, so the next graph is placed against this
            // one's new right edge.
            prev = bounds(m);
        }
    }

    /**
     * Places the R-group members beside the root.
     */
    public static void arrangeComponents(RgMolecule rg) {
        List<MoleculeGraph> all = new ArrayList<MoleculeGraph>();
        // The root goes first, so it stays in place and the members line up to its right.
        all.add(rg);
        all.addAll(rg.getRgroupMembers());
        arrangeMolecules(all.toArray(new MoleculeGraph[0]), 2, -1);
    }

    /** minX, minY, maxX, maxY, or null for no atoms */
    private static double[] bounds(MoleculeGraph m) {
        if (m.isEmpty())
            return null;
        double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            b[0] = Math.min(b[0], a.getX());
            b[1] = Math.min(b[1], a.getY());
            b[2] = Math.max(b[2], a.getX());
            b[3] = Math.max(b[3], a.getY());
        }
        return b;
    }
}
