package javax.microedition.enhance;

import java.io.InputStream;

/**
 * Stand-in for the MIDP runtime's helper javax.microedition.enhance.MIDPHelper (outside code that
 * can't be had; its member name b is its own): a resource stream from the class path.
 */
public final class MIDPHelper {
    /** The resource, or null when it is absent. */
    public static InputStream b(Class<?> owner, String name) {
        return owner.getResourceAsStream(name);
    }
}
