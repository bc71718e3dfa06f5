package com.nokia.mid.ui;

import com.solravia.midp.lcdui.Graphics;

/**
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils (outside code that can't be had): the
 * DirectGraphics of a Graphics.
 */
public final class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
