/*
 * Checks that, with a more-games address set, choosing the main menu's link entry makes the
 * launcher Activity start an ACTION_VIEW Intent for that address.
 */
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.solravia.midp.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** With moreGames.url set the menu shows 更多精彩 second; it opens the address through the Activity. */
@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {

    @Test
    public void linkEntryOpensTheAddress() throws Exception {
        // The property is set before the launcher starts, so the menu can read it when it is
        // built.
        System.setProperty("moreGames.url", "http://localhost/more");
        LauncherActivity activity = MenuRun.toMenu("soft1");
        // The link entry sits second, so one right press reaches it.
        MenuRun.press(activity, "right");
        MenuRun.press(activity, "fire");
        // Waits up to 2000 ms for the MIDlet to end, so the Intent has been started before it is
        // read.
        MenuRun.waitFor(() -> Midlet.instance == null, 2000);

        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://localhost/more"), opened.getData());
    }
}
