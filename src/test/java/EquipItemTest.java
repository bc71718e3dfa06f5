import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_MENU;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Bought in the menu's shop, the second armour (布甲) is put on from the bag: the defence on the
 * hero's page rises by the difference of the two pieces, and the one taken off goes to the bag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class EquipItemTest {

    @Test
    public void equippingArmourRaisesTheDefence() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        GameSession hero = Game.player;
        int defence = hero.getDefensePower();
        play.press(KEYCODE_MENU);
        int[] shown = play.area(180, 128, 30, 10);

        // The shop page lists the discount card, the table-0 items, the stones and gems, then the
        // armour: 2001 is the fifteenth.
        play.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(2000 - 70, hero.gold);
        assertEquals(2001, PlayDriver.id(hero.bagItemAt(1)));

        // Bag page: down to the worn row, down to the bag, right to the armour, its options, 装备.
        play.press(KEYCODE_BACK, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_CENTER);
        PlayDriver.waitFor(() -> Game.gameMode == 4, 3000);
        assertEquals(2001, PlayDriver.id(hero.equipAt(1)));
        assertEquals(2000, PlayDriver.id(hero.bagItemAt(1)));
        assertEquals(defence + 5 - 3, hero.getDefensePower());

        // Back on the hero's page, the defence figure reads otherwise.
        play.press(KEYCODE_BACK, KEYCODE_DPAD_LEFT);
        assertEquals(0, Game.getInstance().activeScreen.tab);
        assertFalse(Arrays.equals(shown, play.area(180, 128, 30, 10)));
    }
}
