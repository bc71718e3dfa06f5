import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A new game from the slot screen enters the hub with the hero on its tiles and the HUD's figures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class NewGameTest {

    @Test
    public void newGameEntersTheHubWithTheHeroAndTheHud() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();

        assertEquals(49, Game.loadedLevel);
        assertEquals(0, Game.mapType);
        Unit hero = Unit.units[0];
        assertSame(hero, Game.player.mainUnit);
        assertEquals(200, hero.x);
        assertEquals(160, hero.y);
        // The hero's body (its position is the bottom-right corner) in one of its blues, on the floor.
        int body = play.pixel(hero.x - 6 - Game.cameraX, hero.y - 10 - Game.cameraY);
        assertTrue(Integer.toHexString(body), body == 0x2864F0 || body == 0x193CAA || body == 0x468CFF);
        assertEquals(0x96968C, play.pixel(hero.x + 20 - Game.cameraX, hero.y - 10 - Game.cameraY));

        // A new game's figures: level 1, full HP and MP; the HUD draws both bars full and the level.
        assertEquals(1, Game.player.level);
        assertTrue(Game.player.hp > 0);
        assertEquals(Game.player.getMaxHp(), Game.player.hp);
        assertEquals(Game.player.getMaxMp(), Game.player.mp);
        assertEquals(0xF65033, play.pixel(39 + 78, 17));
        assertEquals(0x41AEFF, play.pixel(39 + 38, 23));
        boolean digit = false;
        for (int x = 34; x < 44; x++) {
            for (int y = 28; y < 38; y++) {
                digit |= play.pixel(x, y) == 0xFFE678;
            }
        }
        assertTrue("the level's digit", digit);
    }
}
