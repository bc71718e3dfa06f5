package org.meteoroid.core;

import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the MIDP runtime's message queue (org.meteoroid.core, outside code that can't be
 * had). Messages (Display's 23041 show, 44287/40965 repaint, 44035 serial call) are handed to the
 * registered handlers on the UI thread, in the order they registered, until one returns true.
 * A message stays the caller's: it is never recycled, so Display may reuse one and change its obj
 * while it waits in the queue.
 */
public final class MessageManager {

    public interface MessageHandler {
        boolean handleMessage(Message msg);
    }

    private static final List<MessageHandler> handlers = new CopyOnWriteArrayList<MessageHandler>();

    /** Messages sent and not yet handled. */
    private static final List<Message> queued = Collections.synchronizedList(new ArrayList<Message>());

    public static Message obtainMessage(int what, Object obj, int arg1, int arg2) {
        return Message.obtain(null, what, arg1, arg2, obj);
    }

    public static void addMessageHandler(MessageHandler handler) {
        handlers.add(handler);
    }

    public static boolean hasMessage(Message msg) {
        return queued.contains(msg);
    }

    public static void sendMessage(final Message msg) {
        queued.add(msg);
        ApplicationManager.getHandler().post(() -> {
            queued.remove(msg);
            for (MessageHandler handler : handlers) {
                if (handler.handleMessage(msg)) {
                    break;
                }
            }
        });
    }

    public static void postMessage(int what, Object obj) {
        sendMessage(obtainMessage(what, obj, 0, 0));
    }

    public static void sendEmptyMessage(int what) {
        sendMessage(obtainMessage(what, null, 0, 0));
    }
}
