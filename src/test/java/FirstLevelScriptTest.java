import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.solravia.midp.StartGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A new game's first level starts its stage script's event (SCRIPT_0.XSE, E39): the scene's bars
 * come in, each dialogue line shows in its box under its speaker's name and a key goes on to the
 * next; the task is given in the box that waits for a key, then play goes on with the task in the
 * player's list, whose hint the * key shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class FirstLevelScriptTest {

    @Test
    public void theFirstLevelPlaysItsDialogueLineByLineAndGivesTheTask() throws Exception {
        PlayDriver play = new PlayDriver();
        play.enterFirstLevel();

        String[][] lines = {{"刘备", "子龙，你终于来了。"}, {"赵云", "主公，有何吩咐？"},
            {"刘备", "城西有山贼作乱，你去讨伐三名山贼，再回来见我。"}};
        for (String[] line : lines) {
            // The box shows once the scene's bars are in.
            PlayDriver.waitFor(() -> Game.getInstance().anchorIndex == 20 && line[1].equals(PlayDriver.dialogueText()), 5000);
            assertEquals(9, Game.gameMode);
            assertEquals(2, UiKit.mode);
            assertEquals(line[0], UiKit.labels[0]);
            // The line waits for its key: the box stays and the script asks again and again.
            StartGame.run(600);
            assertEquals(line[1], PlayDriver.dialogueText());
            // The box's page (its text is drawn on the notice's light fill).
            assertEquals(0xFAEBA9, play.pixel(160, 232));
            // A key shows the rest of a line still being written out; the next closes its box.
            for (int i = 0; i < 3 && line[1].equals(PlayDriver.dialogueText()); i++) {
                play.hold(KeyEvent.KEYCODE_DPAD_CENTER, 100);
            }
        }

        // The task's box waits for a key (level 3); the task is in the list already.
        PlayDriver.waitFor(() -> (int) MenuRun.field("menuState") == 3, 3000);
        assertEquals("任务", Game.messageQueue.elementAt(0));
        assertEquals("讨伐山贼", Game.messageQueue.elementAt(1));
        assertEquals(1, Game.player.questCount);
        Trail task = Game.player.quests[0];
        assertEquals("讨伐山贼", task.name);
        assertFalse(ScriptVm.isThreadRunning(0));
        play.hold(KeyEvent.KEYCODE_DPAD_CENTER, 100);
        play.waitForPlay();
        assertFalse(PlayDriver.inScene());

        // Its goal: 3 kills of monster type 2, none yet; not done.
        assertEquals(1, task.level);
        assertEquals(2, task.keys[0]);
        assertEquals(3, task.values[0]);
        assertEquals(0, task.extraValues[0]);
        assertFalse(task.locked);
        // The * key shows the task's hint.
        StartGame.press(play.activity, "*");
        PlayDriver.waitFor(() -> UiKit.mode == 2, 2000);
        assertNull(UiKit.labels[0]);
        assertEquals("提示：讨伐城西的三名山贼，然后回来见刘备。", PlayDriver.dialogueText());
    }
}
