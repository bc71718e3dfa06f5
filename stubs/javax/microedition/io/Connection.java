package javax.microedition.io;

import java.io.IOException;

/** Stand-in for MIDP's javax.microedition.io.Connection (outside code that can't be had). */
public interface Connection {
    void close() throws IOException;
}
