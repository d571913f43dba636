package beldetia.marvin.common.swing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user's settings, read from ".molviewer.properties" in the home directory. Missing settings
 * keep their defaults.
 */
public class UserSettings {
    private final Properties props = new Properties();

    UserSettings() {
        File f = new File(System.getProperty("user.home"), ".molviewer.properties");
        // A missing or unreadable file leaves props empty, so every getter gives its default.
        try (InputStream in = new FileInputStream(f)) {
            props.load(in);
        } catch (IOException e) {
            // no settings file: the defaults hold
        }
    }

    /** The format the save chooser offers first; "mrv" by default. */
    public String getDefaultSaveFormat() {
        return props.getProperty("defaultSaveFormat", "mrv");
    }

    /** Whether the display settings go into saved mrv files; false by default. */
    public boolean getSaveGUIPropertiesInMRV() {
        // Only "true", in any case, gives true; any other value gives false.
        return Boolean.parseBoolean(props.getProperty("saveGUIPropertiesInMRV", "false"));
    }
}
