import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.io.Connector;

import com.solravia.midp.LauncherActivity;
import com.solravia.midp.StartGame;
import com.solravia.midp.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Paid (set here), the shop's 10 000 silver takes a first SMS, whose count the screen keeps in its
 * record store, and a confirmed second one; then the silver is granted and the purchase saved.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasePaidTest {

    @After
    public void unpaid() {
        Connector.paid = false;
    }

    @Test
    public void paidPurchaseGrantsTheSilver() throws Exception {
        LauncherActivity activity = PurchaseGame.start();
        Connector.paid = true;
        int gold = Game.player.gold;
        PurchaseFlow.startMain();
        PurchaseFlow.beginStage(0);
        StartGame.run(500);
        StartGame.press(activity, "soft1");

        PurchaseGame.waitFor(6);
        assertEquals(6, PurchaseGame.step());
        assertEquals(1, PurchaseGame.sentCount(0));
        assertEquals(gold, Game.player.gold);
        StartGame.press(activity, "soft1");
        PurchaseGame.waitFor(3);

        assertEquals(gold + 10000, Game.player.gold);
        assertEquals(0, PurchaseGame.sentCount(0));
        assertEquals(1, PurchaseGame.records("SMS_HYTX_ZHAOYUN"));
        StartGame.press(activity, "soft1");
        StartGame.run(500);
        assertSame(Game.getInstance(), Display.instance.getCurrent());
    }
}
