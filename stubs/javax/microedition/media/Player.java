package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for MMAPI's javax.microedition.media.Player (outside code that can't be had). Sound is a
 * device: this player plays nothing and only keeps its state, loop count and volume.
 */
public class Player {
    public static final int STARTED = 400;
    private static final int CLOSED = 0;
    private static final int UNREALIZED = 100;
    private static final int REALIZED = 200;
    private static final int PREFETCHED = 300;

    private int state = UNREALIZED;
    private int loopCount = 1;
    private final VolumeControl volume = new VolumeControl();

    Player() {
    }

    public void realize() throws MediaException {
        state = Math.max(state, REALIZED);
    }

    public void start() throws MediaException {
        state = STARTED;
    }

    public void stop() throws MediaException {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    public void setLoopCount(int count) {
        loopCount = count;
    }

    /** The volume control ("VolumeControl", by short or full name); no other control. */
    public Object getControl(String type) {
        return type.endsWith("VolumeControl") ? volume : null;
    }
}
