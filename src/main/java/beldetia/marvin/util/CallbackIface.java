package beldetia.marvin.util;

/**
 * A module that takes named calls.
 */
public interface CallbackIface {
    /**
     * @return the requested value for getters, null otherwise
     */
    Object callback(String name, Object param);
}
