package javax.microedition.midlet;

import java.util.function.Consumer;

/**
 * Stand-in for MIDP's javax.microedition.midlet.MIDlet (outside code that can't be had): the
 * application that the launcher Activity creates and drives through startApp, pauseApp and
 * destroyApp. It holds no Android type: the runtime hands it how to end and how to open a URL.
 */
public abstract class MIDlet {

    private Runnable finisher;

    private Consumer<String> browser;

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    /** Called by the runtime before startApp: ends the application, opens a URL. */
    public final void setHost(Runnable finisher, Consumer<String> browser) {
        this.finisher = finisher;
        this.browser = browser;
    }

    /** The MIDlet says it has paused. Android pauses the Activity on its own, so nothing follows. */
    public final void notifyPaused() {
    }

    /** The MIDlet has ended: the Activity finishes. */
    public final void notifyDestroyed() {
        finisher.run();
    }

    /** Opens the URL through the Activity. The MIDlet need not exit first, so false. */
    public final boolean platformRequest(String url) {
        browser.accept(url);
        return false;
    }
}
