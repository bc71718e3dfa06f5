package org.meteoroid.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/**
 * Stand-in for the MIDP runtime's application manager (org.meteoroid.core, outside code that can't
 * be had): holds the Activity that runs the MIDlet and the handler of its UI thread.
 */
public final class ApplicationManager {
    private static Activity activity;
    private static Handler handler;

    /** Called by the launcher Activity before the MIDlet is created. */
    public static void init(Activity anActivity) {
        activity = anActivity;
        handler = new Handler(Looper.getMainLooper());
    }

    public static Activity getActivity() {
        return activity;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static void vibrate(int duration) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(duration);
        }
    }
}
