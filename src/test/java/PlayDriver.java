import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.solravia.midp.LauncherActivity;
import com.solravia.midp.StartGame;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Drives one game run as a player does, for the play tests: keys are held (a frame can take longer
 * than a tap), and a new game is started from the slot screen.
 */
final class PlayDriver {

    final LauncherActivity activity;

    /** Starts the game with music on and opens the main menu. */
    PlayDriver() throws Exception {
        activity = MenuRun.toMenu("soft1");
    }

    /** The main menu's 开始游戏 opens the slot screen; slot 1, start, and on into the first level. */
    void newGame() throws InterruptedException {
        enterFirstLevel();
        playThroughScene();
    }

    /** As newGame, up to the moment the first level's opening scene (its script's event) begins. */
    void enterFirstLevel() throws InterruptedException {
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 200);
        waitFor(() -> Game.gameMode == 12, 2000);
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 200);
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 200);
        waitFor(() -> Game.gameMode == 2, 3000);
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 200);
        // Play (4), or the scene (9) when its script has gone on already.
        waitFor(() -> (Game.gameMode == 4 || Game.gameMode == 9) && !Game.busy, 15000);
    }

    /** Fire answers a script's scene (its dialogue, messages that wait for a key) until play goes on. */
    void playThroughScene() throws InterruptedException {
        for (int i = 0; i < 40 && inScene(); i++) {
            hold(KeyEvent.KEYCODE_DPAD_CENTER, 100);
        }
        waitForPlay();
    }

    /** A script runs, holds the scene screen (9) or waits on a message (level 2 or 3). */
    static boolean inScene() {
        return Game.gameMode == 9 || ScriptVm.isThreadRunning(0) || (int) MenuRun.field("menuState") >= 2;
    }

    /** The text of the dialogue box on screen (UiKit's panel), null when none. */
    static String dialogueText() {
        try {
            Field lines = ScrollingText.class.getDeclaredField("lines");
            lines.setAccessible(true);
            String[] shown = UiKit.panels == null ? null : (String[]) lines.get(UiKit.panels[0]);
            return shown == null ? null : String.join("", shown);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Until the play screen runs with no transition or scene bars over it. */
    void waitForPlay() throws InterruptedException {
        waitFor(() -> Game.gameMode == 4 && !Game.busy && Game.getInstance().anchorIndex == 0, 15000);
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
        MenuRun.waitFor(condition, maxMillis);
    }

    /** Presses each key in turn, held long enough for a frame to see it, and lets the game react. */
    void press(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            hold(keyCode, 150);
            StartGame.run(150);
        }
    }

    /** The colours of a box of the game's 320x240 screen, row by row. */
    int[] area(int x, int y, int w, int h) {
        Bitmap screen = StartGame.screen(activity);
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = screen.getPixel((x + i % w) * screen.getWidth() / 320,
                    (y + i / w) * screen.getHeight() / 240) & 0xFFFFFF;
        }
        return rgb;
    }

    /** Whether the colour shows anywhere in a box of the game's 320x240 screen. */
    boolean shows(int rgb, int x, int y, int w, int h) {
        for (int pixel : area(x, y, w, h)) {
            if (pixel == rgb) {
                return true;
            }
        }
        return false;
    }

    /** The colour the window shows at a point of the game's 320x240 screen (drawn at twice the size). */
    int pixel(int x, int y) {
        Bitmap screen = StartGame.screen(activity);
        return screen.getPixel(x * screen.getWidth() / 320, y * screen.getHeight() / 240) & 0xFFFFFF;
    }

    /** From the hub, onto the battlefield marker and its first choice: level 5 in fight mode. */
    void enterFight() throws InterruptedException {
        Game.player.updateAt(300, 215);
        holdUntil(KeyEvent.KEYCODE_DPAD_DOWN, () -> Game.battleMenuOpen, 3000);
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 200);
        waitFor(() -> Game.loadedLevel == 5, 10000);
        waitForPlay();
    }

    /** Once the monster has come and hit the hero, turns to it and strikes (fire) until it falls. */
    void killWithAttacks(Monster monster) throws InterruptedException {
        int full = Game.player.getMaxHp();
        waitFor(() -> Game.player.hp < full, 15000);
        hold(KeyEvent.KEYCODE_DPAD_LEFT, 100);
        for (int i = 0; i < 80 && !monster.cell.hidden; i++) {
            hold(KeyEvent.KEYCODE_DPAD_CENTER, 150);
        }
    }

    /** An item's id as the game packs it: type * 1000 + level. */
    static int id(Item item) {
        return item.typeId * 1000 + item.level;
    }

    /** The monster built on a level unit. */
    static Monster monster(int unit) {
        return Game.actors2[Unit.units[unit].effectIndex];
    }
}
