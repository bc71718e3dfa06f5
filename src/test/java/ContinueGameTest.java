import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MENU;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Saved after buying potions and walking, the game goes on (more potions, more steps) and returns
 * to the main menu; 开始游戏 and slot 1's 继续 bring back the saved silver, bag, level, task and
 * position from the slot's store. Then the slot's 删除 removes the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class ContinueGameTest {

    @Test
    public void continueFromTheSlotThenDelete() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        GameSession hero = Game.player;
        // Three 小还丹 from the shop page, a few steps right, then 保存游戏 in the system menu.
        buyPotions(play);
        int x = hero.mainUnit.x;
        play.holdUntil(KEYCODE_DPAD_RIGHT, () -> hero.mainUnit.x >= x + 16, 3000);
        int savedX = hero.mainUnit.x;
        int savedY = hero.mainUnit.y;
        play.press(KEYCODE_BACK, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_BACK);
        assertEquals(1850, hero.gold);
        File slot = new File(play.activity.getFilesDir(), "rms/Zhaoyun_1_hytx.rs");
        assertTrue(slot.exists());

        // Unsaved: three more potions and more steps; then back to the slot, 继续.
        buyPotions(play);
        play.holdUntil(KEYCODE_DPAD_RIGHT, () -> hero.mainUnit.x >= savedX + 16, 3000);
        assertEquals(1700, hero.gold);
        toSlot(play);
        play.press(KEYCODE_DPAD_CENTER);
        play.waitForPlay();
        assertEquals(1850, Game.player.gold);
        assertEquals(23, Game.player.bagItemAt(0).health);
        assertEquals(1, Game.player.level);
        assertEquals("讨伐山贼", Game.player.quests[0].name);
        assertEquals(49, Game.loadedLevel);
        assertEquals(savedX, Game.player.mainUnit.x);
        assertEquals(savedY, Game.player.mainUnit.y);

        // Back to the slot again: 删除, 是, and the slot's store is gone.
        toSlot(play);
        play.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        PlayDriver.waitFor(() -> Game.gameMode == 12, 2000);
        assertFalse(slot.exists());
    }

    /** The system menu's 返回主菜单 (是), then 开始游戏 and slot 1: its 继续/删除 screen. */
    private static void toSlot(PlayDriver play) throws InterruptedException {
        play.press(KEYCODE_BACK, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        PlayDriver.waitFor(() -> Game.gameMode == 3, 15000);
        play.press(KEYCODE_DPAD_CENTER);
        PlayDriver.waitFor(() -> Game.gameMode == 12, 2000);
        play.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        PlayDriver.waitFor(() -> Game.gameMode == 2, 2000);
    }

    /** The menu's shop page, the second slot (小还丹, 50 each), three of them, and the menu closed. */
    private static void buyPotions(PlayDriver play) throws InterruptedException {
        play.press(KEYCODE_MENU, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER,
                KEYCODE_BACK, KEYCODE_BACK);
    }
}
