/*
 * Starts with soft2 refusing music and checks that no MIDI player exists. It then picks the menu's
 * entry at cursor 4 and checks that the MIDlet, the Activity and the thread running Game.run all
 * end.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solravia.midp.LauncherActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Music refused at the start plays nothing; 退出游戏 ends the MIDlet, the Activity and the game thread. */
@RunWith(RobolectricTestRunner.class)
public class MusicOffExitTest {

    @Test
    public void noMusicThenExit() throws Exception {
        LauncherActivity activity = MenuRun.toMenu("soft2");
        MenuRun.waitFor(() -> Game.keyMode == 0, 2000);
        assertNull(MenuRun.field("midiPlayer"));

        // One left press from the first entry brings the cursor to 4, and the wait confirms it
        // before fire is pressed.
        MenuRun.press(activity, "left");
        MenuRun.waitFor(() -> Game.menuCursor == 4, 2000);
        MenuRun.press(activity, "fire");
        MenuRun.waitFor(() -> Midlet.instance == null, 2000);
        // The last check scans every live thread's stack, so a game loop still inside Game.run
        // fails it.
        assertNull(Midlet.game);
        assertTrue(activity.isFinishing());
        assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals("Game") && frame.getMethodName().equals("run"))));
    }
}
