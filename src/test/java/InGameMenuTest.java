import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * In play the left soft key opens the menu on the hero's page (its labels from fo.hy/fd.hy, its
 * figures), left and right go through the five pages, and the right soft key closes it; the right
 * soft key in play opens the system menu, and closes it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class InGameMenuTest {

    private static final int LABEL = 0xE9E226;

    @Test
    public void softKeysOpenAndCloseTheMenus() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();

        play.press(KeyEvent.KEYCODE_MENU);
        ForgeMenu menu = Game.getInstance().activeScreen;
        assertTrue(Game.subMenuActive && Game.canAttack);
        assertEquals(0, menu.tab);
        // 等级 at (140, 54) in the label colour, the level's digit beside it.
        assertTrue("label", play.shows(LABEL, 140, 54, 24, 12));
        assertTrue("level", play.shows(0xC8E6FF, 175, 56, 20, 10));
        play.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, menu.tab);
        // 装备 over the three worn pieces.
        assertTrue("equipment", play.shows(LABEL, 148, 54, 24, 12));
        play.press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(4, menu.tab);

        play.press(KeyEvent.KEYCODE_BACK);
        assertFalse(Game.subMenuActive || Game.canAttack);
        assertEquals(4, Game.gameMode);

        play.press(KeyEvent.KEYCODE_BACK);
        assertTrue(Game.subMenuActive && Game.canMove);
        // 商城, the first of the five entries, in the caption colour.
        assertTrue("system menu", play.shows(LABEL, 140, 72, 40, 20));
        play.press(KeyEvent.KEYCODE_BACK);
        assertFalse(Game.subMenuActive || Game.canMove);
    }
}
