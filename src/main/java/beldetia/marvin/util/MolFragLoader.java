package beldetia.marvin.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.IntRange;
import beldetia.util.MolFilter;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Utility class for loading molecule-like items, from a MolImporter or a
 * MoleculeIterator, that might have multiple components or
 * multiple Rgroup attachment points.
 *
 * Useful, when an imported item must be a strictly one-component molecule, or
 * an Rgroup fragment must have a single attachment. The single attachment point
 * need not have r1-type numbering, any attachment points can be used in whole molecule
 * loading.
 *
 * The loaded structures are fused into the target molecule graph, optionally
 * after arranging them geometrically.
 */
public class MolFragLoader {

    ///////////////////////////////////////////////////////////
    //
    //   STATIC FILTERS
    //
    ///////////////////////////////////////////////////////////

    /**
     * Filter out all structures that don't have precisely one attachment point
     */
    public static MolFilter FILTER_ONE_ATTACHMENT =
                new RgroupAttachmentCountFilter(1);
    /**
     * Filter out all structures that don't have precisely two attachment points
     */
    public static MolFilter FILTER_TWO_ATTACHMENTS =
            new RgroupAttachmentCountFilter(2);


    ///////////////////////////////////////////////////////////
    //
    //   INSTANCE FIELDS
    //
    ///////////////////////////////////////////////////////////
    private MoleculeIterator iterator = null;
    /**
     * Null means every item is taken in order.
     */
    private IntRange range = null;
    /**
     * Null means every item is accepted.
     */
    private MolFilter filter = null;

    ///////////////////////////////////////////////////////////
    //
    //   CONSTRUCTORS
    //
    ///////////////////////////////////////////////////////////


    public MolFragLoader() {
    }
    public MolFragLoader(MolImporter importer) {
        this(MoleculeIteratorFactory.getMoleculeIterator(importer));
    }
    public MolFragLoader(MoleculeIterator iter) {
        setIterator(iter);
    }


    ///////////////////////////////////////////////////////////
    //
    //   OPTION SETTERS
    //
    ///////////////////////////////////////////////////////////


    public void setImporter(MolImporter importer) {
       setIterator(MoleculeIteratorFactory.getMoleculeIterator(importer));
    }
    public void setIterator(MoleculeIterator iter) {
        // Every MolIterator reads from this shared iterator, so loading consumes input and later
        // loads continue where earlier ones stopped.
        iterator = iter;
    }

    /////////////////////////////////////////////////////////////////////
    /**
     * Set range of structures to pick out from a multiple-structure
     * input. The range's index start value must be greater or equal to 1
     */
    public void setRange(IntRange range) {
        this.range = range;
    }
    /////////////////////////////////////////////////////////////////////
    /**
     * Throw away all structures that don't match the filter
     */
    public void setFilter(MolFilter mf) {
        filter = mf;
    }



    ////////////////////////////////////////////////////////////
    //
    //  DEFAULT LOADING METHODS
    //
    ////////////////////////////////////////////////////////////

    /**
     * Loads all remaining structures into a new molecule, arranging
     * them geometrically.
     * @return the molecule holding the loaded structures
     */
    public Molecule loadFrags() {
        return loadFrags(true);
    }

    /**
     * Loads all remaining structures into a new molecule, taking the
     * dimension of the first loaded structure.
     *
     * @param arrangeFrags whether to arrange the loaded structures geometrically
     * @return the molecule holding the loaded structures
     */
    public Molecule loadFrags(boolean arrangeFrags) {
        Molecule ret = new Molecule();
        // -1 lets the first loaded structure choose the dimension of the new molecule.
        loadFrags(ret, -1, arrangeFrags);
        return ret;
    }

    /**
     * Load structures, treated as fragments - and fuse them into
     * the target graph, using the dimension of the target graph
     */
    public void loadFrags(MoleculeGraph mg, boolean arrangeFrags) {
        // Structures are converted to the target's dimension rather than the other way round.
        loadFrags(mg, mg.getDim(), arrangeFrags);
    }

    /*
     * Load from iterator and fuse each member into the target graph,
     * after adjusting it to the given dimension (-1: dimension of the
     * first loaded structure)
     */
    public void loadFrags(MoleculeGraph mg, int dim, boolean arrangeFrags) {

        MolIterator it = new MolIterator();

        if (arrangeFrags) {
            Molecule m;
            ArrayList partslist = new ArrayList();
            if (!mg.isEmpty()) {
                partslist.add(mg);
            }
            // With dim -1, the first loaded structure fixes the dimension and every later one is
            // adjusted to it.
            while((m = it.nextMolecule()) != null) {
                if (dim == -1) {
                    dim = m.getDim();
                }
                adjustDim(m, dim);
                partslist.add(m);
            }
            // The target is adjusted only after the loop, since with dim -1 its dimension is known
            // only once the first structure is read; an empty input leaves it untouched.
            if (dim != -1) {
                adjustDim(mg, dim);
            }
            MoleculeGraph[] mlist = new MoleculeGraph[partslist.size()];
            partslist.toArray(mlist);
            // 0D structures have no coordinates to arrange, so they are only fused.
            if (dim != 0) {
                CleanUtil.arrangeMolecules(mlist, 2, -1);
            }
            // A non-empty target was put first in the list as a placement anchor; it is skipped
            // here so it is not fused into itself.
            int start = (mg.isEmpty())? 0 : 1;
            for (int i = start; i < mlist.length; i++) {
                mg.fuse(mlist[i]);
            }
        } else {
            // With dim -1 the target keeps its dimension until the first structure decides it; an
            // empty input leaves the target untouched.
            if (dim != -1) {
                adjustDim(mg, dim);
            }
            Molecule m;
            while((m = it.nextMolecule()) != null) {
                if (dim == -1) {
                    dim = m.getDim();
                    adjustDim(mg, dim);
                }
                adjustDim(m, dim);
                mg.fuse(m);
            }
        }
    }

    /*
     * Add all remaining molecules to a specific Rgroup of the target
     * RgMolecule.
     * @param rf Must be existing
     */
    public void loadRgroupMembers(RgMolecule rf, int rgroup) {

        MolIterator it = new MolIterator();
        Molecule m;

        // Members always take the root's dimension; the root itself is never changed.
        int newDim = rf.getDim();
        while((m = it.nextMolecule()) != null) {
            adjustDim(m, newDim);
            rf.addRgroup(rgroup, m);
        }
    }

    public void arrangeRgroupMembers(RgMolecule rg) {
        CleanUtil.arrangeComponents(rg);
    }

    ////////////////////////////////////////////////////////////
    //
    //         UTILS
    //
    ////////////////////////////////////////////////////////////

    // Cleans the graph to the new dimension, or just sets it for 0D
    private static void adjustDim(MoleculeGraph mg, int newDim) {

        // Only a change of dimension triggers work; a 0D target just drops its dimension flag,
        // since cleaning produces coordinates only for 2D or 3D.
        if (newDim != mg.getDim()) {
            if (newDim != 0) {
                mg.clean(newDim, null);
            } else {
                mg.setDim(0);
            }
        }
    }



    ////////////////////////////////////////////////////////////
    //
    //     STATIC SUBCLASSES
    //
    ////////////////////////////////////////////////////////////

    /*
     * Trivial filter accepting structures with a given number of attachment points
     */
    public static class RgroupAttachmentCountFilter implements MolFilter {

        private int attachmentCount = 0;

        public RgroupAttachmentCountFilter(int attachmentCount) {
            this.attachmentCount = attachmentCount;
        }

        public boolean accept(Molecule m) {
            // Requires an exact count; structures with more or fewer attachments are rejected.
            return (MolImportUtil.countAttachments(m) == attachmentCount);
        }

    }


    ////////////////////////////////////////////////////////////
    //
    //   INNER CLASSES
    //
    ////////////////////////////////////////////////////////////


    /**
     * Uses the MolFilter and IntRange, if set up
     * Will return null on end of input or of the range
     */
    class MolIterator {
        /**
         * Per-iterator position, but the range object is shared, so a range spent by one load is
         * also spent for later loads.
         */
        private int lastIndex = 0;

        MolIterator() {
        }

        Molecule nextMolecule() {

            Molecule m = null;
            int loops = 1;
            while(true) {
                if (range != null) {
                    if (!range.hasNext()) {
                        return null;
                    }
                    int next = range.next();
                    // Range values are 1-based absolute positions, so the step is the distance
                    // from the last consumed position: with lastIndex 0 and next 3, three items
                    // are read and only the third is kept. Values must increase, or loops is zero
                    // or negative and no item is read for that step.
                    loops = next - lastIndex;
                    lastIndex = next;
                }
                // Items skipped to reach the range position are read and dropped; only the last
                // one read is tested against the filter.
                for (int i = 0; i < loops; i++) {
                    if (!iterator.hasNext()) {
                        return null;
                    }
                    try {
                        m = iterator.next();
                    } catch(NoSuchElementException nsex) {
                        m = null;
                    }
                }
                if (m == null) {
                    // Retries with a fresh range step; with no range this reads the next single
                    // item. Each retry adds a stack frame, so a long run of failed reads goes
                    // deep.
                    return nextMolecule();
                }
                // An Rgroup structure is reduced to its root before filtering, so the filter and
                // the caller only ever see the root.
                if (m instanceof RgMolecule) {
                    m = ((RgMolecule) m).getRoot();
                }

                // Rejected items do not end the iteration; the loop moves on until an item passes
                // or input or range runs out.
                if ((filter == null) || filter.accept(m)) {
                    return m;
                }
            }
        }
    }
}
