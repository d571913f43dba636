package beldetia.marvin.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text encodings of molecule files.
 */
public class Encoding {
    /** The charset of molecule text. */
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
}
