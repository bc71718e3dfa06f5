import static org.junit.Assert.assertEquals;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_MENU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The crafting page (打造): a recipe not yet found is refused; once its weapon book is had (as a
 * script's reward gives it), 钢剑 is made from two 铁矿石, bought on the spot at 20 each, and
 * equipped at once (是), the 木剑 going to the bag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class CraftWeaponTest {

    @Test
    public void aFoundRecipeIsCraftedAndEquipped() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        GameSession hero = Game.player;
        int attack = hero.getAttackPower();

        // The fourth page, its first recipe (钢剑): not found yet, nothing is made.
        play.press(KEYCODE_MENU, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals(2000, hero.gold);
        assertEquals(1000, PlayDriver.id(hero.equipAt(0)));

        // With the book: 打造, 是 to buying the ore and making it, 是 to equipping it.
        GameSession.markUnitSlot(1002);
        play.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(2000 - 2 * 20, hero.gold);
        assertEquals(0, hero.countItems(0, 2));
        assertEquals(1002, PlayDriver.id(hero.equipAt(0)));
        assertEquals(1, hero.countItems(1, 0));
        // The attack counts 钢剑 (+0: 11) instead of the starting 木剑 (+10: 5 and 50).
        assertEquals(attack - 55 + 11, hero.getAttackPower());
    }
}
