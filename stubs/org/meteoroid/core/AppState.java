package org.meteoroid.core;

/**
 * Stand-in for the MIDP runtime's application state (org.meteoroid.core, outside code that can't be
 * had): whether the app is in the foreground. The launcher Activity sets it on resume and pause;
 * Display takes no input while it is false.
 */
public final class AppState {
    private static volatile boolean active;

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean isActive) {
        active = isActive;
    }
}
