package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;

import java.io.IOException;

/**
 * Makes importers of molecule data.
 */
public class MolLoader {
    /**
     * @param options the format's options, or null for those of the stream's format
     * @param debug the debug level (unused)
     */
    public static MRecordImporter createImporter(MolInputStream in, String options, int debug)
            throws IOException {
        // The options, including null, are passed on as given. The debug level is not passed on.
        return new MRecordImporter(in, options);
    }
}
