import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;

import android.app.Instrumentation;

import java.util.Arrays;

import com.solravia.midp.StartGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * When the Activity pauses and resumes in play, the pause screen (游戏暂停!, white on black) shows
 * until a key goes back to the game where it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class PauseScreenTest {

    @Test
    public void resumingShowsThePauseScreenUntilAKey() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        int[] hud = play.area(0, 0, 124, 40);
        int x = Game.player.mainUnit.x;
        new Instrumentation().callActivityOnPause(play.activity);
        new Instrumentation().callActivityOnResume(play.activity);
        StartGame.run(300);
        assertEquals(0, play.pixel(160, 60));
        assertTrue(Arrays.stream(play.area(100, 100, 120, 40)).anyMatch(rgb -> rgb > 0xE0E0E0));

        play.press(KEYCODE_DPAD_CENTER);
        assertArrayEquals(hud, play.area(0, 0, 124, 40));
        assertEquals(x, Game.player.mainUnit.x);
    }
}
