/*
 * Opens the settings screen from the launcher's menu, steps the music volume with right and left,
 * and checks each Game.keyMode against the level read from the current player's VolumeControl. The
 * player is looked up again through MenuRun.field at every check: it is null at keyMode 0 and
 * present and started after one step up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solravia.midp.LauncherActivity;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 游戏设置: left and right set the music volume (keyMode 0-8, 12 a step); at 0 the music stops. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void volumeStepsAndTurnsMusicOffAndOn() throws Exception {
        LauncherActivity activity = MenuRun.toMenu("soft1");
        MenuRun.press(activity, "right");
        MenuRun.press(activity, "fire");
        MenuRun.waitFor(() -> Game.gameMode == 11, 2000);

        MenuRun.press(activity, "right");
        // A single right press lands on keyMode 3 here, so the control reads 3 * 12 = 36; waiting
        // on both covers the key being handled on another thread.
        MenuRun.waitFor(() -> Game.keyMode == 3 && volume() == 36, 2000);
        for (int i = 0; i < 3; i++) {
            MenuRun.press(activity, "left");
        }
        MenuRun.waitFor(() -> Game.keyMode == 0, 2000);
        // At keyMode 0 no music player is held.
        assertNull(MenuRun.field("midiPlayer"));
        MenuRun.press(activity, "right");
        // One step up from 0 brings a player back at 1 * 12 = 12.
        MenuRun.waitFor(() -> Game.keyMode == 1 && volume() == 12, 2000);
        assertEquals(Player.STARTED, ((Player) MenuRun.field("midiPlayer")).getState());

        // The right soft key leaves settings for gameMode 3.
        MenuRun.press(activity, "soft2");
        MenuRun.waitFor(() -> Game.gameMode == 3, 2000);
    }

    /** The level of the player's volume control; -1 without a player. */
    private static int volume() {
        Player player = (Player) MenuRun.field("midiPlayer");
        if (player == null) {
            return -1;
        }
        try {
            // The level is read from the control's declared field by reflection; if that field is
            // missing, the test fails with IllegalStateException.
            Field level = VolumeControl.class.getDeclaredField("level");
            level.setAccessible(true);
            return level.getInt(player.getControl("VolumeControl"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
