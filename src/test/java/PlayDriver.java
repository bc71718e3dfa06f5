import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.solravia.midp.LauncherActivity;
import com.solravia.midp.StartGame;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Drives one game run as a player does, for the play tests: keys are held (a frame can take longer
 * than a tap), and a new game is started from the slot screen.
 */
final class PlayDriver {

    final LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

    /**
     * From the start to the slot screen: music on at the logo, then screen 12, which the main
     * menu's "new game" entry opens (the title's key path is another issue's).
     */
    void toSlotScreen() throws InterruptedException {
        waitFor(() -> Game.gameMode == 23, 5000);
        hold(KeyEvent.KEYCODE_MENU, 200);
        waitFor(() -> Game.gameMode == 5, 5000);
        Game.changeScreen(12);
        StartGame.run(300);
    }

    /** Slot 1 on the slot screen, start, and on into the first level until its transition ends. */
    void newGame() throws InterruptedException {
        toSlotScreen();
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 200);
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 200);
        waitFor(() -> Game.gameMode == 2, 3000);
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 200);
        waitForPlay();
    }

    /** Until the play screen runs with no transition over it. */
    void waitForPlay() throws InterruptedException {
        waitFor(() -> Game.gameMode == 4 && !Game.busy, 15000);
        StartGame.run(300);
    }

    /** Holds a key for the given milliseconds, then lets a few frames pass. */
    void hold(int keyCode, int millis) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        StartGame.run(millis);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        StartGame.run(150);
    }

    /** Holds a key until the condition holds (checked every 20 ms) or the time is up. */
    void holdUntil(int keyCode, BooleanSupplier condition, int maxMillis) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        for (int waited = 0; waited < maxMillis && !condition.getAsBoolean(); waited += 20) {
            StartGame.run(20);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        StartGame.run(150);
    }

    static void waitFor(BooleanSupplier condition, int maxMillis) throws InterruptedException {
        for (int waited = 0; waited < maxMillis && !condition.getAsBoolean(); waited += 20) {
            StartGame.run(20);
        }
        assertTrue("screen " + Game.gameMode, condition.getAsBoolean());
    }

    /** The colour the window shows at a point of the game's 320x240 screen (drawn at twice the size). */
    int pixel(int x, int y) {
        Bitmap screen = StartGame.screen(activity);
        return screen.getPixel(x * screen.getWidth() / 320, y * screen.getHeight() / 240) & 0xFFFFFF;
    }
}
