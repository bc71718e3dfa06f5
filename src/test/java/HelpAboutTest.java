/*
 * Walks the main menu with key presses as a player does: from the menu (screen 3), two right
 * presses and fire open the help page (screen 15), and the right soft key goes back to screen 3.
 * From there, three right presses and fire open screen 16, which the right soft key also leaves.
 */
import android.graphics.Bitmap;

import com.solravia.midp.LauncherActivity;
import com.solravia.midp.StartGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** 游戏帮助 and 游戏关于 open their pages; the help page scrolls with the keys; the right soft key goes back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class HelpAboutTest {

    @Test
    public void helpScrollsAndAboutOpens() throws Exception {
        LauncherActivity activity = MenuRun.toMenu("soft1");
        MenuRun.press(activity, "right");
        MenuRun.press(activity, "right");
        MenuRun.press(activity, "fire");
        MenuRun.waitFor(() -> Game.gameMode == 15, 2000);
        // The crop is taken before scrolling, so the up press can be checked against these very
        // pixels: sameAs compares both size and every pixel.
        Bitmap top = text(activity);
        MenuRun.press(activity, "down");
        MenuRun.waitFor(() -> !top.sameAs(text(activity)), 2000);
        MenuRun.press(activity, "up");
        MenuRun.waitFor(() -> top.sameAs(text(activity)), 2000);
        MenuRun.press(activity, "soft2");
        MenuRun.waitFor(() -> Game.gameMode == 3, 2000);

        for (int i = 0; i < 3; i++) {
            MenuRun.press(activity, "right");
        }
        MenuRun.press(activity, "fire");
        MenuRun.waitFor(() -> Game.gameMode == 16, 2000);
        MenuRun.press(activity, "soft2");
        MenuRun.waitFor(() -> Game.gameMode == 3, 2000);
    }

    /** The upper lines of the page's text box. */
    private static Bitmap text(LauncherActivity activity) {
        // The crop's box, 40..559 by 90..289, must lie inside the 640x480 screen set by the
        // config, or createBitmap throws.
        return Bitmap.createBitmap(StartGame.screen(activity), 40, 90, 520, 200);
    }
}
