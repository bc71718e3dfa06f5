import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The hub's battlefield marker enters level 5 in fight mode: its soldiers are built, one walks up
 * to the hero by its ai.hy pattern and its strikes take the hero's HP down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class MonsterHitsHeroTest {

    @Test
    public void aMonsterComesAndHitsTheHero() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        play.enterFight();
        assertTrue(GameSession.fightMode);
        Monster soldier = PlayDriver.monster(2);
        int startX = soldier.cell.x;
        int full = Game.player.getMaxHp();
        assertEquals(full, Game.player.hp);

        PlayDriver.waitFor(() -> Game.player.hp < full, 15000);
        assertTrue("came toward the hero", soldier.cell.x > startX);
        assertFalse(Game.player.isDead);
    }
}
