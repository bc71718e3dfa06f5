import static org.junit.Assert.assertEquals;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_MENU;

import javax.microedition.io.Connector;

import com.solravia.midp.StartGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the worn row of the bag page: the armour is enhanced with a 大强化石 bought on the spot
 * (always at +0), and the defence rises; the weapon, +10 already, is refused, but takes a gem once
 * inlaying is unlocked by its purchase (paid, set here), the gem bought on the spot too; a stone
 * or gem picked in the bag from a stack is used up alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class EnhanceInlayTest {

    @After
    public void unpaid() {
        Connector.paid = false;
    }

    @Test
    public void armourIsEnhancedAndTheWeaponInlaid() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        GameSession hero = Game.player;
        int defence = hero.getDefensePower();

        // Bag page, worn row, the armour: 强化, the second stone, 是 to buying it, 是 to enhancing.
        play.press(KEYCODE_MENU, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(1, hero.equipAt(1).timer);
        assertEquals(2000 - 800, hero.gold);
        assertEquals(0, hero.countItems(4, 8));
        // 布衣's defence 3 gains 3 a level.
        assertEquals(defence + 3, hero.getDefensePower());

        // The weapon is +10 already: 强化 is refused (装备已达到顶级), nothing is spent.
        play.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_CENTER);
        assertEquals("[装备已达到顶级]", Game.messageQueue.toString());
        assertEquals(10, hero.equipAt(0).timer);
        assertEquals(2000 - 800, hero.gold);

        // The weapon: 镶嵌 offers the unlock first; 是 opens its purchase.
        Connector.paid = true;
        play.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        StartGame.press(play.activity, "soft1");
        PurchaseGame.waitFor(6);
        StartGame.press(play.activity, "soft1");
        PurchaseGame.waitFor(3);
        StartGame.press(play.activity, "soft1");
        StartGame.run(500);
        assertEquals(1, Game.flagB);

        // 镶嵌 again: the first gem (龙鳞石), 是 to buying it, 是 to inlaying.
        play.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(4000, hero.equipAt(0).speed);
        assertEquals(2000 - 800 - 500, hero.gold);
        assertEquals(0, hero.countItems(4, 0));

        // From the bag, a stone or gem of a stack of three is used up alone. The result closed,
        // the bag's second slot (the stones): 强化, the armour, 是.
        hero.tryGiveItemSimple(4, 8, 3);
        hero.tryGiveItemSimple(4, 0, 3);
        play.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(2, hero.countItems(4, 8));
        // The result closed, the third slot (the gems): 镶嵌, the weapon, 是.
        play.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(2, hero.countItems(4, 0));
    }
}
