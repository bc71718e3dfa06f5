import com.solravia.midp.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 开始游戏 opens the save-slot screen; up and down pick a slot, the right soft key goes back. */
@RunWith(RobolectricTestRunner.class)
public class SlotScreenTest {

    @Test
    public void startOpensTheSlotScreen() throws Exception {
        LauncherActivity activity = MenuRun.toMenu("soft1");
        MenuRun.press(activity, "fire");
        MenuRun.waitFor(() -> Game.gameMode == 12, 2000);
        MenuRun.press(activity, "down");
        MenuRun.press(activity, "down");
        MenuRun.waitFor(() -> MenuRun.field("frameDelay").equals(1), 2000);
        MenuRun.press(activity, "soft2");
        MenuRun.waitFor(() -> Game.gameMode == 3, 2000);
    }
}
