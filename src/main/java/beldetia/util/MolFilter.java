package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Tells which molecules to keep.
 */
public interface MolFilter {
    /**
     * Returns true to keep m, false to drop it.
     */
    boolean accept(Molecule m);
}
