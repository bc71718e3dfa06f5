import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static android.view.KeyEvent.KEYCODE_BACK;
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
 * The armour bought in the shop (布甲, 70 silver) offers 分解 among its options in the bag: 取消
 * keeps it, 确定 takes it for a fifth of its price.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class DisassembleTest {

    @Test
    public void armourIsDisassembledForAFifthOfItsPrice() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        GameSession hero = Game.player;
        play.press(KEYCODE_MENU, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(2000 - 70, hero.gold);

        // Bag page, the armour's options, 分解 (the fourth), 取消.
        play.press(KEYCODE_BACK, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals(2001, PlayDriver.id(hero.bagItemAt(1)));
        assertEquals(2000 - 70, hero.gold);

        // Again, 确定.
        play.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertNull(hero.bagItemAt(1));
        assertEquals(2000 - 70 + 14, hero.gold);
        assertEquals("[分解获得:14两]", Game.messageQueue.toString());
    }
}
