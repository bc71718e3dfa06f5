import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MENU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The menu's shop page sells three potions for their price; the hub's merchant, walked up to, greets
 * the hero, and his shop, opened when the greeting closes, buys two back for a fifth of it each; a
 * purchase past the silver is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class ShopTradeTest {

    @Test
    public void buyAndSellForSilver() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        GameSession hero = Game.player;

        // Shop page, the second slot (小还丹, 50), three of them.
        play.press(KEYCODE_MENU, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertEquals(2000 - 3 * 50, hero.gold);
        assertEquals(20 + 3, hero.bagItemAt(0).health);
        play.press(KEYCODE_BACK, KEYCODE_BACK);

        // Walking up to the hub's merchant: his greeting; one key shows the whole line, the next
        // closes it, and his shop opens on its buying page.
        play.holdUntil(KEYCODE_DPAD_RIGHT, () -> hero.mainUnit.x >= 282, 6000);
        play.holdUntil(KEYCODE_DPAD_UP, () -> Game.showDialog, 4000);
        assertEquals("商人", GameSession.currentName());
        play.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertTrue(ForgeMenu.forgeOpen && ForgeMenu.priceVisible);
        // Right to his selling page, the potions, 出售, two of them.
        play.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertEquals(2000 - 150 + 2 * 10, hero.gold);
        assertEquals(21, hero.bagItemAt(0).health);

        // Back on his buying page, thirteen 大还丹 (150 each) are more than the silver.
        play.press(KEYCODE_BACK, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT,
                KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        for (int i = 1; i < 13; i++) {
            play.press(KEYCODE_DPAD_RIGHT);
        }
        play.press(KEYCODE_DPAD_CENTER);
        assertEquals(1870, hero.gold);
        assertEquals(0, hero.countItems(0, 1));
        assertEquals(10, UiKit.menuId);
    }
}
