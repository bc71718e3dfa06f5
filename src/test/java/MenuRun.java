import static org.junit.Assert.assertTrue;

import com.solravia.midp.LauncherActivity;
import com.solravia.midp.StartGame;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Drives one game run as a player does, from the launcher to the main menu (screen 3). */
final class MenuRun {

    private MenuRun() {
    }

    /** Starts the launcher and answers the music question with the given soft key: the title. */
    static LauncherActivity toTitle(String musicKey) throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(() -> Game.gameMode == 23, 5000);
        StartGame.press(activity, musicKey);
        waitFor(() -> Game.gameMode == 5 && Game.loaderReady, 8000);
        return activity;
    }

    /** The title, then a key opens the main menu. */
    static LauncherActivity toMenu(String musicKey) throws Exception {
        LauncherActivity activity = toTitle(musicKey);
        StartGame.press(activity, "fire");
        waitFor(() -> Game.gameMode == 3, 2000);
        return activity;
    }

    /** Presses a key and lets a few frames run. */
    static void press(LauncherActivity activity, String key) throws Exception {
        StartGame.press(activity, key);
        StartGame.run(150);
    }

    static void waitFor(BooleanSupplier condition, int millis) throws InterruptedException {
        for (int waited = 0; !condition.getAsBoolean() && waited < millis; waited += 20) {
            StartGame.run(20);
        }
        assertTrue("screen " + Game.gameMode, condition.getAsBoolean());
    }

    /** A private static of Game (its music player, tracks, slot choice). */
    static Object field(String name) {
        try {
            Field field = Game.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
