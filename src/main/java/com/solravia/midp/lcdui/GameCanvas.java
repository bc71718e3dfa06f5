package com.solravia.midp.lcdui;

import android.view.View;

import org.meteoroid.core.DeviceManager;

/**
 * 画布（MIDP的Canvas）。It paints into the device's off-screen buffer, which the device's View
 * shows; keys and pointer events come through Display.
 */
public abstract class GameCanvas extends Displayable {
    public static final int UP = 1;
    public static final int DOWN = 6;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int FIRE = 8;

    protected GameCanvas() {
    }

    @Override
    public int getType() {
        return CANVAS;
    }

    /** 绘制画布 */
    protected abstract void paint(Graphics g);

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    @Override
    protected void onShow() {
        showNotify();
    }

    @Override
    protected void onHide() {
        hideNotify();
    }

    /** 请求重绘；painted at once unless a paint is running (Display) */
    public final void repaint() {
        Display.instance.repaint(this);
    }

    /** Display paints at once or queues the paint on the UI thread, so nothing is left to wait for here. */
    public final void serviceRepaints() {
    }

    /** 方向键和确认键（-1 到 -5）的游戏动作，其他键为 0 */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
        case -1:
            return UP;
        case -2:
            return DOWN;
        case -3:
            return LEFT;
        case -4:
            return RIGHT;
        case -5:
            return FIRE;
        default:
            return 0;
        }
    }

    /** A canvas always fills this device's screen, full screen or not. */
    public void setFullScreenMode(boolean mode) {
    }

    @Override
    public View getView() {
        return DeviceManager.device.getView();
    }
}
