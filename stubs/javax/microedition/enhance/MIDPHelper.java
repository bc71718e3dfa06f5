package javax.microedition.enhance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the MIDP runtime's helper javax.microedition.enhance.MIDPHelper (outside code that
 * can't be had; its member name b is its own): a resource stream from the class path.
 */
public final class MIDPHelper {
    /**
     * The resource, or null when it is absent. The name resolves as the owner's would, but the
     * resources are the MIDlet's, which a system class such as String can't see, so they are looked
     * up through this class's loader. It is served from memory: the game skips unread entries with
     * skip() and never looks at the count, which a device's resource stream always fills, while a
     * buffered class-path stream skips no further than its buffer.
     */
    public static InputStream b(Class<?> owner, String name) {
        String pkg = owner.getPackageName().replace('.', '/');
        String path = name.startsWith("/") ? name.substring(1) : pkg.isEmpty() ? name : pkg + "/" + name;
        try (InputStream in = MIDPHelper.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new ByteArrayInputStream(in.readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }
}
