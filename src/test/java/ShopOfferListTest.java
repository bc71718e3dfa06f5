import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;

import com.solravia.midp.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The system menu's 商城 opens the offer list over the play screen (PurchaseFlow.startMain), and
 * fire on its first offer opens that offer's purchase screen at its detail step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class ShopOfferListTest {

    @Test
    public void shopEntryOpensTheOfferList() throws Exception {
        PlayDriver play = new PlayDriver();
        play.newGame();
        play.press(KEYCODE_BACK, KEYCODE_DPAD_CENTER);
        assertEquals(4, UiKit.mode);
        assertEquals(4, Game.gameMode);

        play.press(KEYCODE_DPAD_CENTER);
        assertSame(Game.getInstance().effectPlayer, Display.instance.getCurrent());
        assertEquals(0, PurchaseGame.step());
    }
}
