package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for MMAPI's javax.microedition.media.Manager (outside code that can't be had). Sound is a
 * device, so a Player here plays nothing: it only keeps its state.
 */
public final class Manager {
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new Player();
    }
}
