import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.solravia.midp.LauncherActivity;
import com.solravia.midp.StartGame;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** After the logo: the music question, the title with the title track playing, then the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class TitleMenuTest {

    @Test
    public void questionTitleMenuWithTitleMusic() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // light text on black: the question in the middle, "是" and "否" over the soft keys
        MenuRun.waitFor(() -> Game.gameMode == 23 && text(StartGame.screen(activity), 260, 220, 120, 40), 5000);
        Bitmap question = StartGame.screen(activity);
        assertTrue(text(question, 0, 440, 40, 40));
        assertTrue(text(question, 600, 440, 40, 40));

        StartGame.press(activity, "soft1");
        MenuRun.waitFor(() -> Game.gameMode == 5 && Game.loaderReady, 8000);
        MenuRun.waitFor(() -> Game.keyMode == 2, 2000);
        assertEquals(Player.STARTED, ((Player) MenuRun.field("midiPlayer")).getState());
        assertEquals(0, Game.lastKeyCode);
        byte[] title = ((byte[][]) MenuRun.field("itemTable"))[0];
        assertEquals("MThd", new String(title, 0, 4, "US-ASCII"));

        StartGame.press(activity, "fire");
        MenuRun.waitFor(() -> Game.gameMode == 3, 2000);
        MenuRun.press(activity, "right");
        MenuRun.waitFor(() -> Game.menuCursor == 1, 2000);
    }

    private static boolean text(Bitmap screen, int x, int y, int width, int height) {
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                if ((screen.getPixel(i, j) & 0xFF) > 0x80) {
                    return true;
                }
            }
        }
        return false;
    }
}
