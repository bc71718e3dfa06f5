/*
 * Provides a small MIDlet whose one GameCanvas paints the whole screen green and adds one entry to
 * the shared events list for each lifecycle, key, pointer, show and hide callback, so tests can
 * check what reached it and in what order. Each new instance stores itself in the static last
 * field, which is how tests reach the MIDlet the launcher created. start() puts this class's name
 * into the launcher Activity's "midlet" meta-data in the package manager, builds and sets up that
 * Activity, then drains the main looper before returning the controller.
 */
package com.solravia.midp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import com.solravia.midp.lcdui.Display;
import com.solravia.midp.lcdui.GameCanvas;
import com.solravia.midp.lcdui.Graphics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A small MIDlet for the tests: it shows a canvas that fills the screen green and records what
 * reaches it. start() runs the launcher Activity on it instead of the manifest's MIDlet.
 */
public class SampleMidlet extends MIDlet {
    /**
     * Set by the constructor, so it holds the most recently created instance; tests use it because
     * they have no other handle on the MIDlet the launcher made.
     */
    public static SampleMidlet last;

    /**
     * Each callback adds exactly one entry, so tests can compare whole sequences such as the order
     * of start, show and hide.
     */
    public final List<String> events = new ArrayList<String>();

    /**
     * Created with the MIDlet, so every startApp shows the same canvas and tests can add commands
     * or a listener to it through last.canvas.
     */
    public final GameCanvas canvas = new GameCanvas() {
        @Override
        protected void paint(Graphics g) {
            // The colour has no alpha byte; GraphicsTest checks that such a colour paints opaque.
            g.setColor(0x00ff00);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        @Override
        protected void keyPressed(int keyCode) {
            events.add("key " + keyCode);
        }

        @Override
        protected void pointerPressed(int x, int y) {
            events.add("pointer " + x + "," + y);
        }

        @Override
        protected void showNotify() {
            events.add("show");
        }

        @Override
        protected void hideNotify() {
            events.add("hide");
        }
    };

    public SampleMidlet() {
        last = this;
    }

    @Override
    public void startApp() {
        events.add("start");
        // Showing the canvas here is what later leads to its showNotify; when ScreensTest shows a
        // Form instead, the canvas gets hideNotify.
        Display.getInstance(this).showDisplayable(canvas);
    }

    @Override
    public void pauseApp() {
        events.add("pause");
    }

    @Override
    public void destroyApp(boolean unconditional) {
        events.add("destroy");
    }

    public static ActivityController<LauncherActivity> start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(context, LauncherActivity.class),
                PackageManager.GET_META_DATA);
        // Changes only the package manager's copy of the Activity info, and must come before
        // buildActivity so the launcher sees this class rather than the manifest's MIDlet.
        // metaData must not be null, so the manifest entry needs at least one meta-data item.
        info.metaData.putString("midlet", SampleMidlet.class.getName());
        shadowOf(pm).addOrUpdateActivity(info);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Runs the work queued on the main looper during setup, so it is done when start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
