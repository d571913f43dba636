package beldetia.util.iterator;

import beldetia.struc.Molecule;

/**
 * Goes through the molecules of a source.
 */
public interface MoleculeIterator {
    /**
     * True means next() has an element, which may still be null.
     */
    boolean hasNext();

    /**
     * @return the next molecule, or null for a record that can't be read
     * @throws java.util.NoSuchElementException past the end
     */
    Molecule next();
}
