package com.solravia.midp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The README's start command, not a test (the default test run leaves it out; -Dtest=StartGame runs
 * it): starts the launcher Activity on the manifest's MIDlet under Robolectric, a 640x480 landscape
 * screen, and after the start and after each step of -Dkeys writes what the screen shows to
 * target/frames/NN-step.png. Steps, comma-separated: up, down, left, right, fire, soft1, soft2, a
 * digit, *, #, a letter (each pressed and released, then -Dpause milliseconds pass, 1000 by
 * default; key:N holds the key N ms, as to walk), or waitN (N more milliseconds). With -Ddevice=DIR
 * the app's files (its record stores) are read from DIR at the start and written back at the end,
 * so that a second run is the app started again on the same device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class StartGame {

    @Test
    public void start() throws Exception {
        File frames = new File("target/frames");
        frames.mkdirs();
        for (File old : frames.listFiles()) {
            old.delete();
        }
        String device = System.getProperty("device");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        if (device != null) {
            copy(new File(device), files);
        }
        ActivityController<LauncherActivity> controller;
        try {
            controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (!(cause instanceof IllegalStateException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            fail("The game cannot start: " + cause.getMessage());
            return;
        }
        int pause = Integer.getInteger("pause", 1000);
        String keys = System.getProperty("keys", "").trim();
        String[] steps = keys.isEmpty() ? new String[0] : keys.split(",");
        run(pause);
        save(controller.get(), new File(frames, "00-start.png"));
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i].trim();
            if (step.startsWith("wait")) {
                run(Integer.parseInt(step.substring(4)));
            } else {
                String[] hold = step.split(":");
                press(controller.get(), hold[0], hold.length > 1 ? Integer.parseInt(hold[1]) : 100);
                run(pause);
            }
            String name = String.format("%02d-%s.png", i + 1, step.replace('*', 's').replace('#', 'p').replace(':', '-'));
            save(controller.get(), new File(frames, name));
        }
        controller.pause().stop().destroy();
        if (device != null) {
            copy(files, new File(device));
        }
    }

    /** Copies the files under one folder into another, keeping their paths. */
    private static void copy(File from, File to) throws Exception {
        Path root = from.toPath();
        if (!from.isDirectory()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                Path target = to.toPath().resolve(root.relativize(path).toString());
                Files.createDirectories(target.getParent());
                Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Presses a step's key and holds it for 100 ms, as a finger would: the game reads keys once a frame. */
    public static void press(LauncherActivity activity, String step) throws InterruptedException {
        press(activity, step, 100);
    }

    private static void press(LauncherActivity activity, String step, int millis) throws InterruptedException {
        int key = androidKey(step);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        run(millis);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** Lets the MIDlet's threads and the UI thread run for the given milliseconds. */
    public static void run(int millis) throws InterruptedException {
        for (int passed = 0; passed < millis; passed += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static int androidKey(String step) {
        switch (step) {
        case "up":
            return KeyEvent.KEYCODE_DPAD_UP;
        case "down":
            return KeyEvent.KEYCODE_DPAD_DOWN;
        case "left":
            return KeyEvent.KEYCODE_DPAD_LEFT;
        case "right":
            return KeyEvent.KEYCODE_DPAD_RIGHT;
        case "fire":
            return KeyEvent.KEYCODE_DPAD_CENTER;
        case "soft1":
            return KeyEvent.KEYCODE_MENU;
        case "soft2":
            return KeyEvent.KEYCODE_BACK;
        case "*":
            return KeyEvent.KEYCODE_STAR;
        case "#":
            return KeyEvent.KEYCODE_POUND;
        default:
            char c = step.length() == 1 ? step.charAt(0) : 0;
            if (c >= '0' && c <= '9') {
                return KeyEvent.KEYCODE_0 + c - '0';
            }
            if (c >= 'a' && c <= 'z') {
                return KeyEvent.KEYCODE_A + c - 'a';
            }
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** What the Activity's window shows now. */
    public static Bitmap screen(LauncherActivity activity) {
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        return shot;
    }

    private static void save(LauncherActivity activity, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("frame " + file);
    }
}
