package beldetia.marvin.io;

/**
 * A molecule that can't be written in a format.
 */
public class MolExportException extends Exception {
    /**
     * A checked exception, so every export call must catch or declare it.
     */
    public MolExportException(String message) {
        super(message);
    }
}
