import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Walking onto a level exit (an interactive unit with stats [6, level, x, y, facing, music, ...])
 * enters that level through the loading transition, at the exit's arrival point, on its own map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class LevelExitTest {

    @Test
    public void exitsTakeTheHeroToTheNextLevelAndBack() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        Unit eastExit = Unit.units[2];
        assertEquals(6, eastExit.stats[0]);

        // The hub's east exit leads to level 0 (map1, 30x16 tiles) at (48,144).
        Game.player.updateAt(330, 160);
        play.holdUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> Game.gameMode != 4, 10000);
        assertTrue("transition", Game.gameMode == 22 || Game.busy);
        play.waitForPlay();
        assertEquals(0, Game.loadedLevel);
        assertEquals(1, Game.mapType);
        // The hero, the exit and an event trigger.
        assertEquals(3, Unit.unitTotal);
        Unit hero = Game.player.mainUnit;
        assertSame(Unit.units[0], hero);
        assertEquals(48, hero.x);
        assertEquals(144, hero.y);
        assertEquals(0, Game.cameraX);
        assertEquals(256 - 241, Game.cameraY);
        // Level 0's field floor is drawn beside the hero.
        assertEquals(0x46963C, play.pixel(hero.x + 30 - Game.cameraX, hero.y - 5 - Game.cameraY));

        // Its west exit leads back to the hub (map0) at (352,160).
        play.holdUntil(KeyEvent.KEYCODE_DPAD_LEFT, () -> Game.gameMode != 4, 10000);
        play.waitForPlay();
        assertEquals(49, Game.loadedLevel);
        assertEquals(0, Game.mapType);
        assertEquals(352, Game.player.mainUnit.x);
        assertEquals(160, Game.player.mainUnit.y);
    }
}
