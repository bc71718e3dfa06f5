import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static android.view.KeyEvent.KEYCODE_1;
import static android.view.KeyEvent.KEYCODE_3;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_MENU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The bag's potions (20 小还丹 in slot 0, on shortcut key 1): 使用 heals 200; 快捷 moves them to the
 * second shortcut, so in play key 3 drinks one and key 1 nothing; 丢弃 (是) throws the stack away
 * and frees its shortcut.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class BagItemTest {

    @Test
    public void potionsAreUsedBoundToAKeyAndDiscarded() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        GameSession hero = Game.player;
        // The bag's own potions are drunk below 40% HP: that supply is off (threshold 0).
        GameSession.autoSupplyThreshold = 0;
        hero.hp = 50;

        // Bag page, the potions, 使用.
        play.press(KEYCODE_MENU, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(250, hero.hp);
        assertEquals(19, hero.countItems(0, 0));

        // 快捷, the second key, and the menu closed: key 3 drinks one, key 1 does nothing.
        play.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT,
                KEYCODE_DPAD_CENTER, KEYCODE_BACK, KEYCODE_BACK);
        assertArrayEquals(new int[] {2, 0}, GameSession.slotStatus[1]);
        play.press(KEYCODE_3);
        assertEquals(450, hero.hp);
        play.press(KEYCODE_1);
        assertEquals(450, hero.hp);
        assertEquals(18, hero.countItems(0, 0));

        // 丢弃, 是: the stack is gone, and so is its shortcut.
        play.press(KEYCODE_MENU, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_CENTER);
        assertNull(hero.bagItemAt(0));
        assertEquals(0, GameSession.slotStatus[1][0]);
    }
}
