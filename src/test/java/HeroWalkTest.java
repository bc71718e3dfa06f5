import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.solravia.midp.StartGame;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The arrow keys walk the hero with its walking animation, and the camera follows inside the map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class HeroWalkTest {

    @Test
    public void arrowsWalkTheHeroAndTheCameraFollows() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        Unit hero = Game.player.mainUnit;
        int x = hero.x;
        int y = hero.y;

        // Right: the first frame turns the hero, the next ones walk it with action 27, whose
        // frames alternate (the body bobs).
        Set<Integer> frames = new HashSet<>();
        play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        for (int waited = 0; waited < 5000 && hero.x < x + 24; waited += 20) {
            StartGame.run(20);
            if (hero.actionId == 27) {
                frames.add((int) hero.frameImage);
            }
            // The camera centres the hero, held inside the hub's 384x288 map.
            int cameraX = Game.cameraX;
            assertTrue(cameraX + " for " + hero.x, cameraX >= 0 && cameraX <= 384 - 321);
        }
        play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        StartGame.run(200);
        assertTrue(hero.x + " after " + x, hero.x >= x + 24);
        assertEquals(y, hero.y);
        assertTrue("walking frames " + frames, frames.size() >= 2);
        assertEquals(28, hero.actionId);
        assertEquals(Math.min(hero.x - 160, 384 - 321), Game.cameraX);
        assertEquals(Math.min(hero.y - 120, 288 - 241), Game.cameraY);

        // Up, left and down walk along their own axes.
        int x1 = hero.x;
        int y1 = y;
        play.holdUntil(KeyEvent.KEYCODE_DPAD_UP, () -> hero.y <= y1 - 8, 3000);
        assertEquals(x1, hero.x);
        assertTrue(hero.y + " after " + y1, hero.y <= y1 - 8);
        int y2 = hero.y;
        play.holdUntil(KeyEvent.KEYCODE_DPAD_LEFT, () -> hero.x <= x1 - 8, 3000);
        assertEquals(y2, hero.y);
        assertTrue(hero.x + " after " + x1, hero.x <= x1 - 8);
        int x2 = hero.x;
        play.holdUntil(KeyEvent.KEYCODE_DPAD_DOWN, () -> hero.y >= y2 + 8, 3000);
        assertEquals(x2, hero.x);
        assertTrue(hero.y + " after " + y2, hero.y >= y2 + 8);
        assertEquals(Math.max(0, Math.min(hero.y - 120, 288 - 241)), Game.cameraY);
    }
}
