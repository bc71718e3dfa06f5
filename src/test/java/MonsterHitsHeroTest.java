import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solravia.midp.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The hub's battlefield marker enters level 5 in fight mode: its soldiers are built, one walks up
 * to the hero by its ai.hy pattern and its strikes take the hero's HP down; facing right, it
 * measures its reach from a point to its right.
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

        // Facing right (3), its reach (mode 2) is measured from one height to its right: a hero
        // standing there is at distance 0.
        synchronized (Display.instance) {
            Unit hero = Game.player.mainUnit;
            int x = soldier.cell.x;
            int y = soldier.cell.y;
            soldier.cell.x = hero.x - soldier.height;
            soldier.cell.y = hero.y;
            soldier.actionPoints = 3;
            int reach = soldier.distanceTo(Game.getInstance(), Game.player, 2);
            soldier.cell.x = x;
            soldier.cell.y = y;
            assertEquals(0, reach);
        }
    }
}
