import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What stops the hero in the hub (map0, 16-pixel tiles; the hero's feet are the 12x10 box left of
 * and above its position): tiles with collision 1 and 0, the map's edge and a solid unit; floor
 * (collision 2) does not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class HeroBlockedTest {

    @Test
    public void wallsTheMapsEdgeAndSolidUnitsStopTheHero() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        GameSession player = Game.player;
        Unit hero = player.mainUnit;

        // Collision 1: the block at tiles 10-13 x 11-12 ends at x 223; feet from x 224 are flush.
        player.updateAt(236, 200);
        play.hold(KeyEvent.KEYCODE_DPAD_LEFT, 600);
        assertEquals(2, player.facing);
        assertEquals(236, hero.x);
        assertEquals(200, hero.y);
        // Collision 2 (floor) lets it walk away.
        play.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 600);
        assertTrue(hero.x + "", hero.x > 236);

        // Collision 0: the block at tiles 15-18 x 3-4 ends at y 79; feet from y 80 are flush.
        player.updateAt(280, 90);
        play.hold(KeyEvent.KEYCODE_DPAD_UP, 600);
        assertEquals(0, player.facing);
        assertEquals(90, hero.y);

        // The gap in the top wall (tile column 2) leads to the map's edge: the feet stop at y 0.
        player.updateAt(46, 40);
        play.holdUntil(KeyEvent.KEYCODE_DPAD_UP, () -> hero.y <= 10, 3000);
        play.hold(KeyEvent.KEYCODE_DPAD_UP, 600);
        assertEquals(10, hero.y);
        assertEquals(46, hero.x);

        // The solid, pushable NPC at (120,112) (feet up to y 111) stops the hero coming from below.
        Unit npc = Unit.units[1];
        assertTrue(npc.solid && npc.pushable);
        player.updateAt(120, 140);
        play.hold(KeyEvent.KEYCODE_DPAD_UP, 1500);
        assertTrue(hero.y + "", hero.y >= 121 && hero.y < 140);
        assertEquals(120, npc.x);
        assertEquals(112, npc.y);
    }
}
