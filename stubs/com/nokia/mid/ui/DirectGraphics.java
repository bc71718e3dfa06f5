package com.nokia.mid.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.solravia.midp.lcdui.Graphics;
import com.solravia.midp.lcdui.Image;

/**
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (outside code that can't be had): flipped and
 * rotated images and ARGB polygon fills, drawn for real through the MIDP Graphics it wraps.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    /** MIDP region transform (Sprite.TRANS_*) followed by a quarter turn counter-clockwise. */
    private static final int[] TURNED = {6, 7, 4, 5, 1, 0, 3, 2};

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws the image flipped first, then turned counter-clockwise by the rotation in degrees. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        // TRANS_NONE 0, TRANS_MIRROR_ROT180 1 (vertical flip), TRANS_MIRROR 2, TRANS_ROT180 3
        int transform = h ? (v ? 3 : 2) : (v ? 1 : 0);
        for (int turns = (manipulation & 0x1ff) / 90; turns > 0; turns--) {
            transform = TURNED[transform];
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Fills the polygon with an ARGB colour, blended over what is there. */
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            left = Math.min(left, xs[xOffset + i]);
            right = Math.max(right, xs[xOffset + i]);
            top = Math.min(top, ys[yOffset + i]);
            bottom = Math.max(bottom, ys[yOffset + i]);
        }
        int w = right - left, h = bottom - top;
        if (n < 3 || w <= 0 || h <= 0) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < n; i++) {
            float px = xs[xOffset + i] - left, py = ys[yOffset + i] - top;
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        Paint paint = new Paint();
        paint.setColor(argb);
        Bitmap shape = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(shape).drawPath(path, paint);
        int[] pixels = new int[w * h];
        shape.getPixels(pixels, 0, w, 0, 0, w, h);
        graphics.drawRGB(pixels, 0, w, left, top, w, h, true);
    }
}
