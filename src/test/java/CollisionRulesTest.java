import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solravia.midp.lcdui.Display;
import com.solravia.midp.lcdui.Graphics;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The lists the hit tests keep in the hub: hidden units all leave the shared list in one frame, a
 * level reset unlinks every contact of every actor, a frame with an empty box overlaps nothing and
 * a column scan keeps the nearer blocking column. An effect spawned with no animation is a line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class CollisionRulesTest {

    @Test
    public void hiddenUnitsContactsEmptyBoxesAndColumnScans() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        Game game = Game.getInstance();

        Vector pending = GameSession.pendingUnits();
        Method frame = Game.class.getDeclaredMethod("drawWorld", Graphics.class);
        frame.setAccessible(true);
        synchronized (Display.instance) {
            for (int i = 0; i < 2; i++) {
                Unit unit = new Unit();
                unit.hidden = true;
                pending.addElement(unit);
            }
            frame.invoke(game, (Graphics) null);
            assertEquals(0, pending.size());
        }

        Method reset = Game.class.getDeclaredMethod("applyPendingActors");
        reset.setAccessible(true);
        Monster first = new Monster(new Unit());
        Monster second = new Monster(new Unit());
        first.addAttacker(new Unit());
        first.addAttacker(new Unit());
        second.addAttacker(new Unit());
        synchronized (Display.instance) {
            game.eventList.addElement(first);
            game.eventList.addElement(second);
            reset.invoke(game);
            assertEquals(0, game.eventList.size());
        }
        assertEquals(0, first.attackers.size());
        assertEquals(0, second.attackers.size());

        // A unit showing a frame whose box A is empty (both corners equal), amid another's box.
        Unit empty = new Unit();
        for (int k = 0; empty.animation == null && k < TileLayer.layers.length; k++) {
            TileLayer layer = TileLayer.layers[k];
            for (short i = 0; layer != null && empty.animation == null && i < layer.variants.length; i++) {
                short[] box = layer.getAnchorA(i);
                if (box[0] == box[2] && box[1] == box[3]) {
                    empty.animation = layer;
                    empty.frameImage = i;
                }
            }
        }
        assertTrue(empty.animation != null);
        empty.x = 100;
        empty.y = 100;
        Unit other = new Unit();
        other.x = 100;
        other.y = 100;
        other.hitLeft = -20;
        other.hitTop = -20;
        other.hitRight = 20;
        other.hitBottom = 20;
        Method overlap = Game.class.getDeclaredMethod("checkOverlap", Unit.class, Unit.class, int.class);
        overlap.setAccessible(true);
        synchronized (Display.instance) {
            assertFalse((Boolean) overlap.invoke(game, empty, other, 0));
        }

        // Moving left (lifeMax 2), a column scan at x 10 meets the block at tiles 10-13 x 11-12;
        // the nearer column 15 already kept as the bound stays.
        Method scan = Game.class.getDeclaredMethod("scanPath", int.class, int.class, int.class);
        scan.setAccessible(true);
        synchronized (Display.instance) {
            game.boxTile[1] = 5;
            game.clipFlags[0] = true;
            game.clipFlags[1] = false;
            game.lifeMax = 2;
            game.lifeCount = 15;
            assertTrue((Boolean) scan.invoke(game, 10, 20, 0));
            assertEquals(15, game.lifeCount);
        }
    }

    @Test
    public void anEffectWithNoAnimationIsSpawnedAsALine() {
        Launcher launcher = new Launcher();
        launcher.spawn(null, 10, 20, 90, 5, 0, null);
        assertEquals(1, launcher.children.size());
        assertEquals(null, ((Body) launcher.children.elementAt(0)).animation);
    }
}
