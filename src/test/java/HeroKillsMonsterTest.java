import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The hero's skill on a shortcut key and its attacks (fire) bring a soldier down. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class HeroKillsMonsterTest {

    @Test
    public void attacksAndASkillBringTheMonsterDown() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        // The new game's skill point on 强袭之斩 (skill 6), put on shortcut 0 (key 1), as the skill
        // menu does.
        Game.player.setLevel(6, 1);
        GameSession.slotStatus[0][0] = 1;
        GameSession.slotStatus[0][1] = 6;
        play.enterFight();
        Monster soldier = PlayDriver.monster(2);
        int full = Game.player.getMaxHp();
        PlayDriver.waitFor(() -> Game.player.hp < full, 15000);
        play.hold(KeyEvent.KEYCODE_DPAD_LEFT, 100);

        int mp = Game.player.mp;
        int hp = soldier.hp;
        play.hold(KeyEvent.KEYCODE_1, 150);
        assertEquals("the skill costs 25", mp - 25, Game.player.mp);
        assertFalse(Game.player.skills[6].ready);
        PlayDriver.waitFor(() -> soldier.hp < hp, 2000);

        play.killWithAttacks(soldier);
        assertTrue(soldier.cell.hidden);
        assertTrue(soldier.dying);
    }
}
