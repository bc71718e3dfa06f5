package com.solravia.midp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.midlet.MIDlet;

import com.solravia.midp.lcdui.Display;
import com.solravia.midp.lcdui.Displayable;
import com.solravia.midp.lcdui.GameCanvas;

import org.meteoroid.core.AppState;
import org.meteoroid.core.ApplicationManager;
import org.meteoroid.core.DeviceManager;
import org.meteoroid.plugin.device.MIDPDevice;

/**
 * 启动游戏的Activity。It sets up the MIDP runtime, creates the MIDlet named by the manifest
 * meta-data "midlet" (a class name; the game's is "Midlet", in the default package) and drives it:
 * startApp on resume, pauseApp on pause, destroyApp on destroy, with showNotify / hideNotify on the
 * current canvas. Keys and touches go to Display.
 * <p>
 * Keys: D-pad or arrows -1 up, -2 down, -3 left, -4 right; D-pad centre or Enter -5 (fire);
 * Menu or F1 -6 (left soft key); Back or F2 -7 (right soft key); any other key that types a
 * character sends that character's code, lower case: digits 48-57, * 42, # 35, letters.
 */
public class LauncherActivity extends Activity {

    private MIDlet midlet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationManager.init(this);
        DeviceManager.device = new MIDPDevice(this);
        String name = null;
        try {
            name = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA).metaData.getString("midlet");
            midlet = (MIDlet) Class.forName(name).getDeclaredConstructor().newInstance();
            midlet.setHost(() -> runOnUiThread(this::finish),
                    url -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("MIDlet class " + name + " is not in the build", e);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("cannot create the MIDlet " + name, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.setActive(true);
        midlet.startApp();
        Displayable current = Display.instance.getCurrent();
        // A canvas shown again is repainted, as the platform does.
        if (current instanceof GameCanvas) {
            current.show();
            ((GameCanvas) current).repaint();
        }
    }

    @Override
    protected void onPause() {
        Displayable current = Display.instance.getCurrent();
        if (current instanceof GameCanvas) {
            current.hide();
        }
        AppState.setActive(false);
        midlet.pauseApp();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        midlet.destroyApp(true);
        super.onDestroy();
        // A MIDlet's statics last one VM run: once it has ended, so does the process, so that the
        // next start begins afresh (the record stores stay on the device).
        if (isFinishing()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int code = midpKeyCode(keyCode, event);
        if (code == 0) {
            return super.onKeyDown(keyCode, event);
        }
        if (event.getRepeatCount() == 0) {
            Display.instance.keyPressed(code);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int code = midpKeyCode(keyCode, event);
        if (code == 0) {
            return super.onKeyUp(keyCode, event);
        }
        Display.instance.keyReleased(code);
        return true;
    }

    /** The MIDP key code of an Android key, or 0 for a key the MIDlet does not get. */
    static int midpKeyCode(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            return -1;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return -2;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return -3;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return -4;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            return -5;
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_F1:
            return -6;
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_F2:
            return -7;
        default:
            return Character.toLowerCase(event.getUnicodeChar());
        }
    }

    /**
     * Touches on the canvas, in the 320x240 screen's coordinates. A touch first moves the pointer
     * there, which ends Display's input lock after a screen change, then presses.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MIDPDevice device = DeviceManager.device;
        RectF frame = device.getFrameRect();
        int x = (int) ((event.getX() - frame.left) * device.getWidth() / frame.width());
        int y = (int) ((event.getY() - frame.top) * device.getHeight() / frame.height());
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            Display.instance.pointerMoved(x, y);
            Display.instance.pointerPressed(x, y);
            return true;
        case MotionEvent.ACTION_MOVE:
            Display.instance.pointerDragged(x, y);
            return true;
        case MotionEvent.ACTION_UP:
            Display.instance.pointerReleased(x, y);
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }
}
