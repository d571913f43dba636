package beldetia.marvin.io;

import beldetia.formats.MolFormatException;

/**
 * A record that can't be read.
 */
public class MRecordParseException extends MolFormatException {
    /**
     * Being a MolFormatException, it is caught by any handler that catches format errors.
     */
    public MRecordParseException(String message) {
        super(message);
    }
}
