/*
 * Puts the hero's total experience one point below level 2's mark, then kills the first soldier
 * with attacks. The test waits for level 2 with no level-ups left pending, then checks the points
 * gained, the larger max HP and the HP refilled to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Experience past the next level's mark levels the hero up, with stat and skill points to allocate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class LevelUpTest {

    @Test
    public void aKillPastTheMarkLevelsTheHeroUp() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        play.enterFight();
        // One point short means any experience from the kill crosses the mark.
        Game.player.totalExp = Game.player.expRequired(2) - 1;
        int maxHp = Game.player.getMaxHp();
        play.killWithAttacks(PlayDriver.monster(2));

        // Checking the points before hasLevelUps turns false could see them unallocated.
        PlayDriver.waitFor(() -> Game.player.level == 2 && !Game.player.hasLevelUps(), 3000);
        assertEquals("4 stat points a level", 1 + 4, Game.player.growthA);
        assertEquals("a skill point", 1 + 1, Game.player.growthB);
        assertTrue(Game.player.getMaxHp() > maxHp);
        assertEquals(Game.player.getMaxHp(), Game.player.hp);
    }
}
