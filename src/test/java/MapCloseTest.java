import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static android.view.KeyEvent.KEYCODE_0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The map (key 0) shows its marks; closing it brings back the whole world and the HUD as they were
 * before it opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class MapCloseTest {

    @Test
    public void closingTheMapBringsBackTheHudAndTheWorld() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        int[] hud = play.area(0, 0, 124, 40);
        play.press(KEYCODE_0);
        assertTrue(Game.subMenuActive);
        // The map's panel (its blue) marks the hub's cell (mp0, yellow).
        assertTrue(play.shows(0x457999, 72, 18, 176, 204));
        assertTrue(play.shows(0xFFD700, 92, 48, 136, 117));
        play.press(KEYCODE_0);
        assertFalse(Game.subMenuActive);
        assertArrayEquals(hud, play.area(0, 0, 124, 40));
        assertFalse(play.shows(0x457999, 72, 18, 176, 204));
    }
}
