/*
 * Draws MIDP primitives onto one Android Canvas given to the protected constructor, such as a
 * mutable Image's bitmap canvas. Translation and clip live in plain ints here, not in the Canvas.
 * Each drawing adds the translation, calls begin() to save and clip, draws, then restores, so the
 * Canvas is unchanged between calls. anchorX and anchorY turn an anchor point into a top-left
 * corner.
 */
package com.solravia.midp.lcdui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * 在Android画布上绘图的MIDP图形上下文。Coordinates are translated by translate(); every drawing is
 * clipped to the clip rectangle. Anchors follow MIDP: 0 means TOP | LEFT.
 */
public class Graphics {
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    /**
     * drawRegion的变换（Sprite.TRANS_*，按序号）: the matrix {a, b, d, e} that takes a region point
     * (u, v) to (a*u + b*v, d*u + e*v) before it is moved into place.
     */
    private static final int[][] TRANSFORMS = {
            {1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
            {0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}};

    private final Canvas canvas;

    /**
     * Holds the current colour for shapes and lines; drawString copies only its colour.
     */
    private final Paint paint = new Paint();

    /**
     * getFont(0, 0, 0) gives the medium 14 px font.
     */
    private Font font = Font.getFont(0, 0, 0);

    private int translateX;

    private int translateY;

    /** 裁剪区域，画布坐标 */
    private int clipX, clipY, clipWidth, clipHeight;

    /**
     * Starts with no translation, a clip over the whole canvas from (0, 0), and opaque black.
     */
    protected Graphics(Canvas canvas) {
        this.canvas = canvas;
        clipWidth = canvas.getWidth();
        clipHeight = canvas.getHeight();
        paint.setColor(0xff000000);
    }

    /**
     * The top byte is forced to 0xff, so 0x12345678 draws as 0xff345678.
     */
    public void setColor(int rgb) {
        paint.setColor(0xff000000 | rgb);
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void translate(int x, int y) {
        translateX += x;
        translateY += y;
    }

    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    /**
     * The clip is stored with the translation current at this call, so a later translate() does
     * not move it on the canvas; negative sizes give an empty clip.
     */
    public void setClip(int x, int y, int width, int height) {
        clipX = x + translateX;
        clipY = y + translateY;
        clipWidth = Math.max(width, 0);
        clipHeight = Math.max(height, 0);
    }

    /** 与当前裁剪区域求交 */
    public void clipRect(int x, int y, int width, int height) {
        // With clip (0, 0, 100, 100) and no translation, clipRect(50, 50, 100, 100) leaves clip
        // (50, 50, 50, 50). A rectangle that misses the clip leaves width or height 0, so nothing
        // draws until setClip.
        int left = Math.max(clipX, x + translateX);
        int top = Math.max(clipY, y + translateY);
        int right = Math.min(clipX + clipWidth, x + translateX + width);
        int bottom = Math.min(clipY + clipHeight, y + translateY + height);
        clipX = left;
        clipY = top;
        clipWidth = Math.max(right - left, 0);
        clipHeight = Math.max(bottom - top, 0);
    }

    /**
     * Undoes the translation that setClip and clipRect added when they stored the clip.
     */
    public int getClipX() {
        return clipX - translateX;
    }

    public int getClipY() {
        return clipY - translateY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    /** Saves the canvas and clips it; every drawing ends with canvas.restore(). */
    private void begin() {
        // restore() later drops this clip; clipRect also intersects with any clip the Canvas
        // already had.
        canvas.save();
        canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
    }

    public void fillRect(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        begin();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x + translateX, y + translateY, x + translateX + width, y + translateY + height, paint);
        canvas.restore();
    }

    /** 绘制矩形边框，覆盖 width + 1 乘 height + 1 个像素 */
    public void drawRect(int x, int y, int width, int height) {
        // Draws four one-pixel strips: drawRect(10, 10, 4, 2) covers x 10 to 14 and y 10 to 12,
        // and width and height 0 fill one pixel.
        if (width < 0 || height < 0) {
            return;
        }
        fillRect(x, y, width + 1, 1);
        fillRect(x, y + height, width + 1, 1);
        fillRect(x, y, 1, height + 1);
        fillRect(x + width, y, 1, height + 1);
    }

    /** 绘制直线，两个端点都包括在内 */
    public void drawLine(int x1, int y1, int x2, int y2) {
        begin();
        paint.setStyle(Paint.Style.STROKE);
        // A hairline (stroke width 0) runs through pixel centres, and the extra point draws the
        // end pixel so both endpoints are covered.
        paint.setStrokeWidth(0);
        float ox = translateX + 0.5f, oy = translateY + 0.5f;
        canvas.drawLine(x1 + ox, y1 + oy, x2 + ox, y2 + oy, paint);
        canvas.drawPoint(x2 + ox, y2 + oy, paint);
        canvas.restore();
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Path path = new Path();
        path.moveTo(x1 + translateX, y1 + translateY);
        path.lineTo(x2 + translateX, y2 + translateY);
        path.lineTo(x3 + translateX, y3 + translateY);
        path.close();
        begin();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /** 填充圆弧。MIDP angles run counter-clockwise from three o'clock; Android's run clockwise. */
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        begin();
        paint.setStyle(Paint.Style.FILL);
        // Negating both angles maps MIDP's counter-clockwise angles to Android's clockwise ones:
        // start 0 with arc 90 sweeps from three to twelve o'clock in both. useCenter true fills a
        // pie slice.
        canvas.drawArc(new RectF(x + translateX, y + translateY, x + translateX + width, y + translateY + height),
                -startAngle, -arcAngle, true, paint);
        canvas.restore();
    }

    /** 按锚点绘制字符串 */
    public void drawString(String str, int x, int y, int anchor) {
        // The copy takes the current colour, so the Font's own paint is left unchanged.
        Paint text = new Paint(font.paint);
        text.setColor(paint.getColor());
        int width = font.stringWidth(str);
        // BASELINE keeps y as the baseline. BOTTOM raises it by the descent so the text bottom
        // sits at y. Any other anchor, 0 included, subtracts the negative ascent so the text top
        // sits at y.
        float baseline = y;
        if ((anchor & BOTTOM) != 0) {
            baseline = y - text.descent();
        } else if ((anchor & BASELINE) == 0) {
            baseline = y - text.ascent();
        }
        begin();
        canvas.drawText(str, anchorX(x, width, anchor) + translateX, baseline + translateY, text);
        canvas.restore();
    }

    /** 按锚点绘制图片 */
    public void drawImage(Image img, int x, int y, int anchor) {
        begin();
        canvas.drawBitmap(img.bitmap, anchorX(x, img.getWidth(), anchor) + translateX,
                anchorY(y, img.getHeight(), anchor) + translateY, null);
        canvas.restore();
    }

    /**
     * 绘制图片的一个区域，按Sprite.TRANS_*变换（0 不变, 1 垂直翻转, 2 水平翻转, 3 旋转180, 4 转置,
     * 5 顺时针90, 6 顺时针270, 7 反转置）, anchored by the transformed size.
     */
    public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform,
            int xDest, int yDest, int anchor) {
        // transform must be 0 to 7; other values throw ArrayIndexOutOfBoundsException.
        int[] t = TRANSFORMS[transform];
        // A zero a means the axes swap, so the destination is height wide and width tall.
        int destWidth = t[0] != 0 ? width : height;
        int destHeight = t[0] != 0 ? height : width;
        int left = anchorX(xDest, destWidth, anchor) + translateX;
        int top = anchorY(yDest, destHeight, anchor) + translateY;
        Matrix matrix = new Matrix();
        // A negative coefficient mirrors an axis, so the region's extent on that axis is added
        // back. Transform 5 {0, -1, 1, 0} on a 10 by 4 region gives x = left + 4 - v and y = top +
        // u: a quarter turn clockwise into a 4 by 10 box.
        matrix.setValues(new float[] {
                t[0], t[1], left + (t[0] < 0 ? width : 0) + (t[1] < 0 ? height : 0),
                t[2], t[3], top + (t[2] < 0 ? width : 0) + (t[3] < 0 ? height : 0),
                0, 0, 1});
        // This runs before the matrix, so source point (xSrc, ySrc) becomes region point (0, 0).
        matrix.preTranslate(-xSrc, -ySrc);
        begin();
        // Hides the rest of the source bitmap, which the matrix also places on the canvas.
        canvas.clipRect(left, top, left + destWidth, top + destHeight);
        canvas.drawBitmap(src.bitmap, matrix, null);
        canvas.restore();
    }

    /** 绘制ARGB像素。Without processAlpha every pixel is drawn opaque. */
    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
            boolean processAlpha) {
        // Rows of rgbData start scanlength apart, beginning at offset; empty sizes draw nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        begin();
        canvas.drawBitmap(rgbData, offset, scanlength, x + translateX, y + translateY, width, height,
                processAlpha, null);
        canvas.restore();
    }

    /**
     * HCENTER wins over RIGHT. Halving uses integer division, so width 5 centred at x 10 starts at
     * 8.
     */
    private static int anchorX(int x, int width, int anchor) {
        if ((anchor & HCENTER) != 0) {
            return x - width / 2;
        }
        return (anchor & RIGHT) != 0 ? x - width : x;
    }

    /**
     * VCENTER wins over BOTTOM; TOP and BASELINE keep y as the top edge.
     */
    private static int anchorY(int y, int height, int anchor) {
        if ((anchor & VCENTER) != 0) {
            return y - height / 2;
        }
        return (anchor & BOTTOM) != 0 ? y - height : y;
    }
}
