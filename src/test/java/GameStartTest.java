import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solravia.midp.LauncherActivity;
import com.solravia.midp.StartGame;
import com.solravia.midp.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher Activity starts the real Midlet, whose Game is current on the Display and paints. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void launcherShowsTheGameAndItPaintsTheLogo() throws Exception {
        LauncherActivity activity;
        Bitmap screen;
        // The logo shows for 2 s from the start of the game thread, which a slow setup may outlast:
        // while this thread holds the Display, the game thread cannot paint the next screen.
        synchronized (Display.instance) {
            activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            StartGame.run(100);
            screen = StartGame.screen(activity);
        }

        assertSame(Midlet.game, Display.instance.getCurrent());
        Bitmap logo = BitmapFactory.decodeStream(Game.class.getResourceAsStream("/logo/hytx.png"));
        assertEquals(logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2),
                screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
    }
}
