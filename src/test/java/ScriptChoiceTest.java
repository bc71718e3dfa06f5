import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.solravia.midp.StartGame;
import com.solravia.midp.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Level 0's kind-0 trigger fires its stage's event (E31) as the hero walks in: a line, then the
 * script's choice (H43, the stage-unlock offer). Its answer is the id of the event that goes on:
 * "no" (the right soft key) picks 31, whose event (E32) speaks its line and marks the trigger's
 * stage done. Nothing is bought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class ScriptChoiceTest {

    @Test
    public void theChoiceAnswersWithTheEventOfThePickedId() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        Game.player.updateAt(330, 160);
        play.holdUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> Game.gameMode != 4, 10000);
        play.waitForPlay();
        assertEquals(0, Game.loadedLevel);

        play.holdUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> Game.gameMode == 9, 5000);
        assertEquals(30, GameSession.currentIndex);
        for (int i = 0; i < 10 && !(Display.instance.getCurrent() instanceof SmsPurchaseScreen); i++) {
            play.hold(KeyEvent.KEYCODE_DPAD_CENTER, 100);
        }
        assertTrue(Display.instance.getCurrent() instanceof SmsPurchaseScreen);
        int gold = Game.player.gold;

        StartGame.press(play.activity, "soft2");
        PlayDriver.waitFor(() -> "还是先在此地历练吧。".equals(PlayDriver.dialogueText()), 5000);
        assertEquals("赵云", UiKit.labels[0]);
        play.playThroughScene();
        assertTrue(Game.player.bagIndexOf(GameSession.offsetId(30)) >= 0);
        assertEquals(-1, Game.dodgeCount);
        assertEquals(gold, Game.player.gold);
        assertFalse(PlayDriver.inScene());
    }
}
