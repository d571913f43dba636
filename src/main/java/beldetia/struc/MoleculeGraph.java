package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Atoms and bonds with a dimension: 0 (no coordinates), 2 or 3.
 */
public abstract class MoleculeGraph {
    /** Bond length of the 2D layout. */
    private static final double BOND_LENGTH = 1.54;

    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final List<MolBond> bonds = new ArrayList<MolBond>();
    private int dim = 0;
    /**
     * This field is set only by the MDocument constructor.
     */
    MDocument document = null;

    public void add(MolAtom a) {
        atoms.add(a);
    }

    public void add(MolBond b) {
        bonds.add(b);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /**
     * MolAtom does not override equals, so this matches by identity. It is -1 for an atom not in
     * this graph.
     */
    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public boolean isEmpty() {
        return atoms.isEmpty();
    }

    public MDocument getDocument() {
        return document;
    }

    abstract MoleculeGraph cloneGraph();

    /**
     * Adds copies of the other graph's atoms and bonds.
     */
    public void fuse(MoleculeGraph other) {
        // The copies keep the other graph's atom order. Each bond end is found by its index in the
        // other graph.
        MolAtom[] copies = new MolAtom[other.atoms.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = other.atoms.get(i).cloneAtom();
            atoms.add(copies[i]);
        }
        for (MolBond b : other.bonds)
            bonds.add(new MolBond(copies[other.indexOf(b.getAtom1())],
                                  copies[other.indexOf(b.getAtom2())], b.getOrder()));
    }

    /**
     * Fragment number of each atom, numbered from 0 in the order of their first atoms.
     */
    int[] fragments() {
        int[] frag = new int[atoms.size()];
        // -1 marks an atom not yet given a fragment.
        Arrays.fill(frag, -1);
        int n = 0;
        for (int i = 0; i < frag.length; i++) {
            if (frag[i] >= 0)
                continue;
            // One walk numbers the whole fragment. Its later atoms are then skipped by the check
            // above.
            for (MolAtom a : walk(atoms.get(i), null))
                frag[indexOf(a)] = n;
            n++;
        }
        return frag;
    }

    /**
     * The atoms of the start atom's fragment in breadth-first order; parents, when given, gets
     * each atom's parent (null for the start).
     */
    private List<MolAtom> walk(MolAtom start, List<MolAtom> parents) {
        List<MolAtom> order = new ArrayList<MolAtom>();
        order.add(start);
        if (parents != null)
            parents.add(null);
        // The list grows while it is read, which gives breadth-first order. Each atom enters once,
        // through the first atom that reaches it.
        for (int k = 0; k < order.size(); k++)
            for (MolAtom nb : neighbours(order.get(k)))
                if (!order.contains(nb)) {
                    order.add(nb);
                    if (parents != null)
                        parents.add(order.get(k));
                }
        return order;
    }

    private List<MolAtom> neighbours(MolAtom a) {
        List<MolAtom> list = new ArrayList<MolAtom>();
        // Every bond is scanned on each call.
        for (MolBond b : bonds)
            if (b.getAtom1() == a || b.getAtom2() == a)
                list.add(b.getOtherAtom(a));
        return list;
    }

    /**
     * Sets the dimension. A graph without coordinates gets a 2D layout: each fragment is walked
     * from its first atom, rings become regular polygons, other neighbours are spread around their
     * parent, and fragments stand side by side. Between 2D and 3D, x and y are kept and z is 0 or
     * dropped.
     */
    public void clean(int dim, String options) {
        // Only a graph without coordinates is laid out. Going from 0 to 3 also gives a flat layout
        // with z 0. Going to 0 keeps the coordinates and only changes the dimension.
        if (this.dim == 0 && dim != 0)
            layout();
        else if (dim == 2)
            for (MolAtom a : atoms)
                a.setXYZ(a.getX(), a.getY(), 0);
        this.dim = dim;
    }

    private void layout() {
        List<MolAtom> placed = new ArrayList<MolAtom>();
        double right = 0;
        for (MolAtom first : atoms) {
            // Atoms of fragments already laid out are skipped.
            if (placed.contains(first))
                continue;
            List<MolAtom> parents = new ArrayList<MolAtom>();
            List<MolAtom> frag = walk(first, parents);
            List<List<MolAtom>> rings = rings(frag, parents);
            List<MolAtom> done = new ArrayList<MolAtom>();
            // The first atom starts at the origin. The whole fragment is shifted later.
            first.setXYZ(0, 0, 0);
            done.add(first);
            // In breadth-first order, each atom is placed before its turn comes. A ring is placed
            // whole at the first of its bonds met here.
            for (MolAtom a : frag)
                for (MolAtom nb : neighbours(a)) {
                    if (done.contains(nb))
                        continue;
                    List<MolAtom> ring = ringOf(rings, a, nb);
                    if (ring != null)
                        placeRing(ring, a, done);
                    else
                        place(nb, a, done);
                }
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            for (MolAtom a : frag) {
                minX = Math.min(minX, a.getX());
                maxX = Math.max(maxX, a.getX());
            }
            // The first fragment's left edge goes to x 0. Each later one starts 2 * 1.54 = 3.08 to
            // the right of the previous right edge.
            double shift = placed.isEmpty() ? -minX : right + 2 * BOND_LENGTH - minX;
            for (MolAtom a : frag)
                a.setXYZ(a.getX() + shift, a.getY(), 0);
            right = maxX + shift;
            placed.addAll(frag);
        }
    }

    /**
     * One ring for each bond that closes a ring in the walk: the tree paths from its two ends to
     * their common ancestor.
     */
    private List<List<MolAtom>> rings(List<MolAtom> frag, List<MolAtom> parents) {
        List<List<MolAtom>> rings = new ArrayList<List<MolAtom>>();
        for (MolBond b : bonds) {
            int i = frag.indexOf(b.getAtom1());
            int j = frag.indexOf(b.getAtom2());
            // This skips bonds outside this fragment and the tree bonds that were walked in either
            // direction. Each remaining bond closes one ring: cyclohexane gives one ring of 6.
            if (i < 0 || parents.get(i) == b.getAtom2() || parents.get(j) == b.getAtom1())
                continue;
            List<MolAtom> up = new ArrayList<MolAtom>();
            // This is the path from atom1 up to the fragment's first atom.
            for (MolAtom a = b.getAtom1(); a != null; a = parents.get(frag.indexOf(a)))
                up.add(a);
            List<MolAtom> down = new ArrayList<MolAtom>();
            MolAtom a = b.getAtom2();
            // The climb from atom2 stops at the first atom on atom1's path, which is their common
            // ancestor.
            while (!up.contains(a)) {
                down.add(0, a);
                a = parents.get(frag.indexOf(a));
            }
            // The ring runs atom1, up to the ancestor, then down to atom2. Neighbours in the list
            // are bonded, and the last and first are bonded by b.
            List<MolAtom> ring = new ArrayList<MolAtom>(up.subList(0, up.indexOf(a) + 1));
            ring.addAll(down);
            rings.add(ring);
        }
        return rings;
    }

    private static List<MolAtom> ringOf(List<List<MolAtom>> rings, MolAtom a, MolAtom b) {
        for (List<MolAtom> ring : rings) {
            int i = ring.indexOf(a);
            int j = ring.indexOf(b);
            // The atoms must be neighbours in the ring or its two ends. The first matching ring is
            // returned, so a bond shared by two rings belongs to the earlier one.
            if (i >= 0 && j >= 0 && (Math.abs(i - j) == 1 || Math.abs(i - j) == ring.size() - 1))
                return ring;
        }
        return null;
    }

    /**
     * Places the ring's atoms on a regular polygon through the placed atom a, or on the bond of a
     * with a placed ring neighbour, on the side where fewer atoms stand.
     */
    private void placeRing(List<MolAtom> ring, MolAtom a, List<MolAtom> done) {
        int n = ring.size();
        List<MolAtom> cyc = new ArrayList<MolAtom>();
        // The ring is turned so that a comes first.
        for (int k = 0; k < n; k++)
            cyc.add(ring.get((ring.indexOf(a) + k) % n));
        // If the next atom is already placed, the order is reversed so that the placed neighbour
        // is last (b).
        if (done.contains(cyc.get(1)))
            Collections.reverse(cyc.subList(1, n));
        MolAtom b = cyc.get(n - 1);
        // This is the circumradius. For n = 6 it is 1.54 / (2 * sin 30°) = 1.54.
        double radius = BOND_LENGTH / (2 * Math.sin(Math.PI / n));
        double[][] centres;
        if (done.contains(b)) {
            // This is the distance from the bond's midpoint to the centre. For n = 6 it is 1.54 /
            // (2 * tan 30°) ≈ 1.334.
            double h = BOND_LENGTH / (2 * Math.tan(Math.PI / n));
            double mx = (a.getX() + b.getX()) / 2;
            double my = (a.getY() + b.getY()) / 2;
            // This is the unit normal of a to b, scaled to h, so the bond must be 1.54 long. The
            // two centres lie on either side of the bond.
            double px = -(b.getY() - a.getY()) / BOND_LENGTH * h;
            double py = (b.getX() - a.getX()) / BOND_LENGTH * h;
            centres = new double[][] { { mx + px, my + py }, { mx - px, my - py } };
        } else {
            // With b free, the centre lies one radius from a in its freest direction.
            double angle = freeAngle(a, done);
            centres = new double[][] { { a.getX() + radius * Math.cos(angle),
                                         a.getY() + radius * Math.sin(angle) } };
        }
        double[] best = null;
        double bestRoom = -1;
        for (double[] c : centres)
            for (int dir = -1; dir <= 1; dir += 2) {
                // Atom k lies at the start angle plus dir * k * 2π/n. The check below tests where
                // atom n-1 lands.
                double start = Math.atan2(a.getY() - c[1], a.getX() - c[0]);
                double endX = c[0] + radius * Math.cos(start + dir * (n - 1) * 2 * Math.PI / n);
                double endY = c[1] + radius * Math.sin(start + dir * (n - 1) * 2 * Math.PI / n);
                // With b placed, only a centre and direction that put atom n-1 within 0.1 of b are
                // kept.
                if (done.contains(b) && Math.hypot(endX - b.getX(), endY - b.getY()) > 0.1)
                    continue;
                // The room is measured at the centre and does not depend on dir. On a tie the
                // earlier choice stays, because the test is strictly greater.
                double room = room(c[0], c[1], done);
                if (room > bestRoom) {
                    bestRoom = room;
                    best = new double[] { c[0], c[1], start, dir };
                }
            }
        for (int k = 1; k < n; k++) {
            MolAtom r = cyc.get(k);
            // Atoms shared with a ring placed earlier keep their positions.
            if (done.contains(r))
                continue;
            double angle = best[2] + best[3] * k * 2 * Math.PI / n;
            r.setXYZ(best[0] + radius * Math.cos(angle), best[1] + radius * Math.sin(angle), 0);
            done.add(r);
        }
    }

    /**
     * Puts the atom at bond length from its parent, in the widest gap between the parent's placed
     * neighbours (turned 120 degrees from a single one), turning further while the spot is taken.
     */
    private void place(MolAtom a, MolAtom parent, List<MolAtom> done) {
        double angle = freeAngle(parent, done);
        // There are at most 12 turns of 30°, one full circle. If no spot is free, the last one
        // tried is kept.
        for (int tries = 0; tries < 12; tries++) {
            a.setXYZ(parent.getX() + BOND_LENGTH * Math.cos(angle),
                     parent.getY() + BOND_LENGTH * Math.sin(angle), 0);
            // A spot is free when the nearest placed atom is more than 0.77 away.
            if (room(a.getX(), a.getY(), done) > 0.5 * BOND_LENGTH)
                break;
            angle += Math.PI / 6;
        }
        done.add(a);
    }

    /**
     * The direction from the atom that lies farthest from its placed neighbours.
     */
    private double freeAngle(MolAtom a, List<MolAtom> done) {
        List<Double> angles = new ArrayList<Double>();
        for (MolAtom nb : neighbours(a))
            if (done.contains(nb))
                angles.add(Math.atan2(nb.getY() - a.getY(), nb.getX() - a.getX()));
        // With no placed neighbour, the direction is +x.
        if (angles.isEmpty())
            return 0;
        if (angles.size() == 1) {
            // A single neighbour gives two candidates, 120° on either side. Each is tested at unit
            // distance, and the side with more room wins.
            double up = angles.get(0) + 2 * Math.PI / 3;
            double down = angles.get(0) - 2 * Math.PI / 3;
            double upRoom = room(a.getX() + Math.cos(up), a.getY() + Math.sin(up), done);
            double downRoom = room(a.getX() + Math.cos(down), a.getY() + Math.sin(down), done);
            return upRoom >= downRoom ? up : down;
        }
        Collections.sort(angles);
        double best = 0;
        double widest = -1;
        for (int i = 0; i < angles.size(); i++) {
            double from = angles.get(i);
            // The last gap wraps round to the first angle plus 2π. For neighbours at 0 and π/2,
            // the widest gap is 3π/2 and the result is 5π/4.
            double to = (i + 1 < angles.size()) ? angles.get(i + 1) : angles.get(0) + 2 * Math.PI;
            if (to - from > widest) {
                widest = to - from;
                best = (from + to) / 2;
            }
        }
        return best;
    }

    /**
     * The distance from the point to the nearest placed atom.
     */
    private static double room(double x, double y, List<MolAtom> done) {
        // With no placed atoms, the room is Double.MAX_VALUE.
        double min = Double.MAX_VALUE;
        for (MolAtom o : done)
            min = Math.min(min, Math.hypot(o.getX() - x, o.getY() - y));
        return min;
    }
}
