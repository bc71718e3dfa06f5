import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_MENU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With every bag slot taken, the menu's shop page refuses a purchase with the bag-full message:
 * no silver is taken and no potion added, not even onto the potions' own stack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class BagFullShopTest {

    @Test
    public void fullBagRefusesAPurchase() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        GameSession hero = Game.player;
        // Type 1 items take a slot each; they fill what the bag has left.
        for (int i = 0; i < GameSession.bagSize && hero.tryGiveItemSimple(1, 0, 1); i++) {
        }
        assertFalse(hero.tryGiveItemSimple(1, 0, 1));

        // Shop page, the second slot (小还丹, 50), one of them.
        play.press(KEYCODE_MENU, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(2000, hero.gold);
        assertEquals(20, hero.bagItemAt(0).health);
        assertEquals(Game.texts[11], Game.messageQueue.firstElement());
    }
}
