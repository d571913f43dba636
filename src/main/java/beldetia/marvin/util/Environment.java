package beldetia.marvin.util;

import java.net.URL;

/**
 * Facts about the running environment.
 */
public class Environment {
    /**
     * With the property unset, the name is "" and this is false.
     */
    public static final boolean MACOS = System.getProperty("os.name", "").startsWith("Mac");
    /** The program runs with full file access. */
    public static final boolean UNTRUSTED = false;

    /**
     * @return null: the program is no applet
     */
    public static URL getCodeBase() {
        return null;
    }
}
