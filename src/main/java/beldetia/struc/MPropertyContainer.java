/*
 * Stores string properties by name in insertion order; setting an existing name replaces its value
 * but keeps its first position.
 */
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string properties, in the order they were set.
 */
public class MPropertyContainer {
    private final Map<String, String> props = new LinkedHashMap<String, String>();

    public int size() {
        return props.size();
    }

    /**
     * Returns null for a name that was never set.
     */
    public String get(String name) {
        return props.get(name);
    }

    public void set(String name, String value) {
        props.put(name, value);
    }

    public String[] getKeys() {
        return props.keySet().toArray(new String[0]);
    }
}
