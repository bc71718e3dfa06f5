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
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        StartGame.run(1000);

        assertSame(Midlet.game, Display.instance.getCurrent());
        Bitmap logo = BitmapFactory.decodeStream(Game.class.getResourceAsStream("/logo/hytx.png"));
        Bitmap screen = StartGame.screen(activity);
        assertEquals(logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2),
                screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
    }
}
