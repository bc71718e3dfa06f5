import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.io.Connector;

import com.solravia.midp.LauncherActivity;
import com.solravia.midp.StartGame;
import com.solravia.midp.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Paid (set here), on a carrier whose SMS centre prices an SMS at 2 yuan, the script's 4-yuan
 * stage unlock takes two SMS: after the first the offer stays open and nothing is granted; after
 * the second all stages are open, the script goes on its paid branch and the purchase record,
 * read back by the game, keeps the unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class StageUnlockPurchaseTest {

    @After
    public void unpaid() {
        Connector.paid = false;
        System.clearProperty("wireless.messaging.sms.smsc");
    }

    @Test
    public void twoPaidSmsUnlockTheStages() throws Exception {
        LauncherActivity activity = PurchaseGame.start();
        Connector.paid = true;
        System.setProperty("wireless.messaging.sms.smsc", "+8613010000500");
        GameSession.currentIndex = 0;
        PurchaseFlow.startReward(3, 4);
        StartGame.run(500);
        StartGame.press(activity, "soft1");

        PurchaseGame.waitFor(3);
        assertEquals(1, PurchaseGame.sentCount(9));
        assertTrue(PurchaseFlow.loadPromptInitial);
        assertEquals(-1, Game.dodgeCount);
        assertEquals(0, GameSession.currentIndex);
        StartGame.press(activity, "soft1");
        PurchaseGame.waitFor(0);
        StartGame.press(activity, "soft1");
        PurchaseGame.waitFor(3);

        assertEquals(0, Game.dodgeCount);
        assertEquals(3, GameSession.currentIndex);
        assertEquals(0, PurchaseGame.sentCount(9));
        Game.dodgeCount = -1;
        Game.loadRecord("SMS_HYTX_ZHAOYUN");
        assertEquals(0, Game.dodgeCount);
        StartGame.press(activity, "soft1");
        StartGame.run(500);
        assertSame(Game.getInstance(), Display.instance.getCurrent());
    }
}
