import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solravia.midp.StartGame;
import com.solravia.midp.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shop list refuses, with a message instead of the purchase screen: the set and the stones
 * without two or three free bag slots, a double bonus that is already on, three levels at 99.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRefusalTest {

    @Test
    public void refusedOffersOpenNoPurchase() throws Exception {
        PurchaseGame.start();
        PurchaseFlow.startMain();
        Item[] slots = Game.player.itemSlots;
        for (int i = 4; i < slots.length; i++) {
            slots[i] = new Item();
        }
        Game.cursorIndex = 2;
        Game.comboMax = 2;
        Game.player.level = 99;
        for (int offer = 2; offer <= 6; offer++) {
            PurchaseFlow.beginStage(offer);
            StartGame.run(100);
            assertTrue("offer " + offer, PurchaseFlow.isWarning);
            assertSame("offer " + offer, Game.getInstance(), Display.instance.getCurrent());
            assertFalse(Game.purchasePending);
        }
    }
}
