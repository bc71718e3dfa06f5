package org.meteoroid.core;

import com.solravia.midp.lcdui.Command;

/**
 * Stand-in for the MIDP runtime's command menu (org.meteoroid.core, outside code that can't be had).
 * A screen registers its commands while it shows. This device has no menu of its own: commands are
 * reached through the soft keys (Display) and through their buttons on a Form, so registering keeps
 * nothing.
 */
public final class CommandManager {
    public static void register(Command command) {
    }

    public static void unregister(Command command) {
    }
}
