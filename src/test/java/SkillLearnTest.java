import static org.junit.Assert.assertEquals;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MENU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On the skills page a skill is learnt and raised for silver (its cost less a tenth a level); one
 * whose prerequisite is unlearnt, and a level the silver does not pay for, are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class SkillLearnTest {

    @Test
    public void skillsAreLearntForSilver() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        GameSession hero = Game.player;
        // The skills page, on its first node: 两重暴击 (skill 0).
        play.press(KEYCODE_MENU, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN);
        assertEquals(2, Game.getInstance().activeScreen.tab);

        // Below it 三重暴击 (skill 2) needs 两重暴击 first: 学习 is refused.
        play.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(0, hero.skillLevels[2]);
        assertEquals(2000, hero.gold);

        // 学习, the fee (1000 at level 1, 900 at level 2), 确定.
        play.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(1, hero.skillLevels[0]);
        assertEquals(1000, hero.gold);
        play.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(2, hero.skillLevels[0]);
        assertEquals(100, hero.gold);

        // Level 3 costs 800: refused with the not-enough-silver notice.
        play.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        assertEquals(2, hero.skillLevels[0]);
        assertEquals(100, hero.gold);
        assertEquals(10, UiKit.menuId);
    }
}
