/*
 * Drives the shop's first offer with the SMS connector left unpaid: the purchase screen opens at
 * its detail step, soft1 sends, the screen reaches the failed step, and soft2 leaves it. The test
 * then checks that the game is current again with the shop list's prompt, the silver unchanged and
 * no purchase record written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solravia.midp.LauncherActivity;
import com.solravia.midp.StartGame;
import com.solravia.midp.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unpaid, the shop's 10 000 silver offer fails: the failure screen exits back to the shop list. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseUnpaidTest {

    @Test
    public void unpaidShowsTheFailureAndGrantsNothing() throws Exception {
        LauncherActivity activity = PurchaseGame.start();
        // The silver is read before the offer, so the final check can show that nothing was
        // granted.
        int gold = Game.player.gold;
        PurchaseFlow.startMain();
        // This does what the list's fire does on its first entry.
        PurchaseFlow.beginStage(0);
        StartGame.run(500);
        assertSame(Game.getInstance().effectPlayer, Display.instance.getCurrent());
        assertEquals(0, PurchaseGame.step());

        StartGame.press(activity, "soft1");
        PurchaseGame.waitFor(2);
        // PurchaseGame.waitFor returns silently after ten seconds, so this assert is what catches
        // a timeout.
        assertEquals(2, PurchaseGame.step());
        StartGame.press(activity, "soft2");
        StartGame.run(500);

        assertSame(Game.getInstance(), Display.instance.getCurrent());
        assertTrue(PurchaseFlow.loadPromptInitial); // the shop list again
        assertEquals(gold, Game.player.gold);
        // An empty store means the failed purchase saved nothing.
        assertEquals(0, PurchaseGame.records("SMS_HYTX_ZHAOYUN"));
    }
}
