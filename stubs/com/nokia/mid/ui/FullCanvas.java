package com.nokia.mid.ui;

import com.solravia.midp.lcdui.GameCanvas;

/**
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (outside code that can't be had): a canvas in
 * full-screen mode. Its soft keys arrive as key codes -6 and -7, as on every canvas of this device.
 */
public abstract class FullCanvas extends GameCanvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
