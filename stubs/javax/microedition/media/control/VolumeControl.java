package javax.microedition.media.control;

/**
 * Stand-in for MMAPI's javax.microedition.media.control.VolumeControl (outside code that can't be
 * had): keeps the level (0 to 100) and the mute state of a player that plays nothing.
 */
public class VolumeControl {
    private int level = 100;
    private boolean muted;

    public int setLevel(int newLevel) {
        level = Math.max(0, Math.min(100, newLevel));
        return level;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }
}
