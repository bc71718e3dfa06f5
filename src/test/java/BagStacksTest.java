import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bag stacks, called directly: a stack bound to a shortcut key and merged whole into another keeps
 * the key on the merged stack; using more of an item than its first stack holds takes the rest from
 * the next stack.
 */
@RunWith(RobolectricTestRunner.class)
public class BagStacksTest {

    private final GameSession hero = new GameSession();

    private static Item stack(int level, int count) {
        Item item = new Item();
        item.level = (short) level;
        item.health = (short) count;
        return item;
    }

    @Test
    public void aBoundStackMergedWholeKeepsItsShortcut() {
        hero.itemSlots[3] = stack(0, 5);
        hero.itemSlots[3].targetId = 1;
        GameSession.slotStatus[1] = new int[] {2, 0};
        hero.itemSlots[4] = stack(0, 10);
        hero.swapSlots(0, 1);
        assertEquals(15, hero.bagItemAt(1).health);
        assertArrayEquals(new int[] {2, 1}, GameSession.slotStatus[1]);
    }

    @Test
    public void usingMoreThanTheFirstStackHoldsTakesTheRestFromTheNext() {
        hero.itemSlots[3] = stack(2, 1);
        hero.itemSlots[5] = stack(2, 2);
        hero.consumeItems(0, 2, 2);
        assertEquals(1, hero.countItems(0, 2));
    }
}
