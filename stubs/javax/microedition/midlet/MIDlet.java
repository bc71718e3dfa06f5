package javax.microedition.midlet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.meteoroid.core.ApplicationManager;

/**
 * Stand-in for MIDP's javax.microedition.midlet.MIDlet (outside code that can't be had): the
 * application that the launcher Activity creates and drives through startApp, pauseApp and
 * destroyApp.
 */
public abstract class MIDlet {

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    /** The MIDlet says it has paused. Android pauses the Activity on its own, so nothing follows. */
    public final void notifyPaused() {
    }

    /** The MIDlet has ended: the Activity finishes. */
    public final void notifyDestroyed() {
        Activity activity = ApplicationManager.getActivity();
        activity.runOnUiThread(activity::finish);
    }

    /** Opens the URL through the Activity. The MIDlet need not exit first, so false. */
    public final boolean platformRequest(String url) {
        ApplicationManager.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return false;
    }
}
