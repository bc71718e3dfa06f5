package javax.microedition.media;

/** Stand-in for MMAPI's javax.microedition.media.MediaException (outside code that can't be had). */
public class MediaException extends Exception {
    public MediaException(String reason) {
        super(reason);
    }
}
