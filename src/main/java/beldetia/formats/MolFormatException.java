package beldetia.formats;

import java.io.IOException;

/**
 * Molecule data that can't be read in its format.
 */
public class MolFormatException extends IOException {
    /**
     * It is an IOException, so methods that declare IOException pass it on.
     */
    public MolFormatException(String message) {
        super(message);
    }
}
