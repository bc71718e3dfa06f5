import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.solravia.midp.StartGame;
import com.solravia.midp.lcdui.Display;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The first level's task (3 kills of monster type 2) counts the kills as the game takes them
 * (Game.updateActor on a monster at 0 HP), is done at the third, and Liu Bei's event (the hub's
 * kind-0 trigger in front of him, E02) then gives its reward: gold, experience and two potions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class TaskRewardTest {

    @Test
    public void killsCompleteTheTaskAndLiuBeiRewardsIt() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        Trail task = Game.player.quests[0];

        // A monster of the task's type, as a level's unit [kind 0, type 2, ...] builds it.
        Unit cell = Unit.units[1];
        cell.stats = new short[] {0, 2, -1, -1, 0, -1, 0};
        Method takeKill = Game.class.getDeclaredMethod("updateActor", Monster.class);
        takeKill.setAccessible(true);
        for (int kill = 1; kill <= 3; kill++) {
            Monster monster = new Monster(cell);
            monster.hp = 0;
            synchronized (Display.instance) {
                takeKill.invoke(Game.getInstance(), monster);
            }
            assertEquals(kill, task.extraValues[0]);
            assertEquals(kill == 3, task.locked);
        }
        assertEquals("任务完成", Game.messageQueue.elementAt(0));

        int gold = Game.player.gold;
        int level = Game.player.level;
        int potions = potions();
        Game.player.updateAt(136, 108);
        PlayDriver.waitFor(() -> Game.gameMode == 9, 3000);
        // The reward's box waits for a key (level 2); gold and experience are given, the potions
        // when the box is let go.
        for (int i = 0; i < 10 && (int) MenuRun.field("menuState") != 2; i++) {
            play.hold(KeyEvent.KEYCODE_DPAD_CENTER, 100);
        }
        assertEquals("获得", Game.messageQueue.elementAt(0));
        assertEquals("金钱  +500", Game.messageQueue.elementAt(1));
        assertEquals("小还丹 x2", Game.messageQueue.elementAt(3));
        assertEquals(gold + 500, Game.player.gold);
        assertTrue(Game.player.level > level);
        assertEquals(potions, potions());
        play.playThroughScene();
        assertEquals(potions + 2, potions());
        // Liu Bei's event is done: its mark is in the bag, so his trigger fires no more.
        assertTrue(Game.player.bagIndexOf(GameSession.offsetId(1)) >= 0);
        assertFalse(PlayDriver.inScene());
    }

    /** How many of item 0 (table 0, item 0: the potion 小还丹) the bag holds. */
    private static int potions() {
        int count = 0;
        for (int i = 3; i < GameSession.totalSlots; i++) {
            Item item = Game.player.itemAt(i);
            if (item != null && item.typeId == 0 && item.level == 0) {
                count += item.health;
            }
        }
        return count;
    }
}
