import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A fallen monster gives experience and leaves its loot, which the hero picks up by walking on it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class LootAndExpTest {

    @Test
    public void aFallenMonsterGivesExperienceAndLoot() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        play.enterFight();
        // A drop comes at 30% plus 10% a point of luck: with luck 7 every kill drops.
        Game.player.luck = 7;
        int exp = Game.player.totalExp;
        int gold = Game.player.gold;
        int bag = Game.player.bagCount;
        // A potion drop joins the bag's stack of them.
        int potions = Game.player.countItems(0, 0) + Game.player.countItems(0, 1);
        Monster soldier = PlayDriver.monster(2);
        play.killWithAttacks(soldier);

        // A level 1 soldier is worth 2, times 3/2.
        assertEquals(exp + 3, Game.player.totalExp);
        PlayDriver.waitFor(() -> soldier.cell.alwaysShown, 2000);
        // Once its last strike has ended, the hero steps onto the loot.
        PlayDriver.waitFor(() -> !Game.player.waiting, 3000);
        Game.player.updateAt(soldier.armor - 4, soldier.luck);
        play.holdUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> !soldier.cell.alwaysShown, 3000);
        assertFalse("picked up", soldier.cell.alwaysShown);
        assertTrue(Game.player.gold > gold || Game.player.bagCount > bag
                || Game.player.countItems(0, 0) + Game.player.countItems(0, 1) > potions);
    }
}
