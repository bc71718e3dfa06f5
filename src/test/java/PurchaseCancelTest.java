import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.solravia.midp.LauncherActivity;
import com.solravia.midp.StartGame;
import com.solravia.midp.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The in-game menu's gem-inlay offer, cancelled by touching 否 on the detail screen, closes the
 * offer and leaves the game as it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class PurchaseCancelTest {

    @Test
    public void cancelOnTheDetailScreenReturnsUnchanged() throws Exception {
        LauncherActivity activity = PurchaseGame.start();
        // The menu is open, as when its dialog 11 offers the gem inlay.
        Game.getInstance().activeScreen.bindResources();
        PurchaseFlow.startGemOffer();
        StartGame.run(500);
        assertEquals(0, PurchaseGame.step());

        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 630, 470, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 630, 470, 0));
        StartGame.run(500);

        assertSame(Game.getInstance(), Display.instance.getCurrent());
        assertFalse(PurchaseFlow.loadPromptInitial);
        assertEquals(0, Game.flagB);
        assertEquals(0, PurchaseGame.records("SMS_HYTX_ZHAOYUN"));
    }
}
