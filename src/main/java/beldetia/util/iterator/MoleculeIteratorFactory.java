/*
 * Wraps a MolImporter as a MoleculeIterator that reads one record ahead: hasNext reads and caches
 * the next molecule, and next hands it out. A record that fails to parse comes out as null without
 * ending the iteration, while end of input or an IOException ends it.
 */
package beldetia.util.iterator;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Makes molecule iterators.
 */
public class MoleculeIteratorFactory {
    /**
     * @return an iterator over the importer's remaining molecules; a read error ends it
     */
    public static MoleculeIterator getMoleculeIterator(final MolImporter importer) {
        return new MoleculeIterator() {
            private boolean fetched = false;
            private boolean atEnd = false;
            private Molecule next = null;

            public boolean hasNext() {
                if (!fetched) {
                    fetched = true;
                    try {
                        next = importer.read();
                        atEnd = next == null;
                    } catch (MRecordParseException e) {
                        next = null;
                    } catch (IOException e) {
                        atEnd = true;
                    }
                }
                return !atEnd;
            }

            public Molecule next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                // Clearing the flag makes the following hasNext read a new record; once atEnd is
                // set, next throws first, so the iterator stays at its end.
                fetched = false;
                return next;
            }
        };
    }
}
