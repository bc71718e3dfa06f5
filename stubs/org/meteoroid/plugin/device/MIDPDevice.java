package org.meteoroid.plugin.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import com.solravia.midp.lcdui.Graphics;

/**
 * Stand-in for the MIDP runtime's device plug-in (org.meteoroid.plugin.device, outside code that
 * can't be had): the game's 320x240 screen with soft keys -6 and -7. A canvas paints into an
 * off-screen buffer; flushGraphics hands the frame to the View, which draws it scaled to fit and
 * centred.
 */
public class MIDPDevice {

    /** A Graphics that draws on an Android Canvas. */
    public static class CanvasGraphics extends Graphics {
        public CanvasGraphics(Canvas canvas) {
            super(canvas);
        }
    }

    private static final int WIDTH = 320;

    private static final int HEIGHT = 240;

    private final Bitmap buffer = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

    private final Canvas bufferCanvas = new Canvas(buffer);

    private final Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

    private final Canvas frameCanvas = new Canvas(frame);

    private final View view;

    public MIDPDevice(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                synchronized (frame) {
                    canvas.drawBitmap(frame, null, getFrameRect(), null);
                }
            }
        };
        view.setBackgroundColor(Color.BLACK);
    }

    /** The View that shows the canvas frames. */
    public View getView() {
        return view;
    }

    /** Where on the View the frame is drawn: scaled to fit, centred. */
    public RectF getFrameRect() {
        float scale = Math.min(view.getWidth() / (float) WIDTH, view.getHeight() / (float) HEIGHT);
        float left = (view.getWidth() - WIDTH * scale) / 2;
        float top = (view.getHeight() - HEIGHT * scale) / 2;
        return new RectF(left, top, left + WIDTH * scale, top + HEIGHT * scale);
    }

    /**
     * A fresh Graphics on the off-screen buffer, for one paint. A drawing that threw in an earlier
     * paint may have left the buffer's canvas saved and clipped; that is undone first, as a MIDP
     * paint starts with the whole screen.
     */
    public Graphics getGraphics() {
        bufferCanvas.restoreToCount(1);
        return new CanvasGraphics(bufferCanvas);
    }

    /** Copies the buffer to the frame the View shows and asks the View to draw it. */
    public void flushGraphics() {
        synchronized (frame) {
            frameCanvas.drawBitmap(buffer, 0, 0, null);
        }
        view.postInvalidate();
    }

    /** This device names no properties of its own, so the caller's default stands. */
    public int getIntProperty(String name, int defaultValue) {
        return defaultValue;
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        return defaultValue;
    }

    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

    /** Soft key 1 (left) is -6, soft key 2 (right) is -7. */
    public int getSoftKeyCode(int softKey) {
        return softKey == 1 ? -6 : -7;
    }

    /** A size no wider than the screen. */
    public int getBestSize(int size) {
        return Math.min(size, WIDTH);
    }
}
