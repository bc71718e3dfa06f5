/*
 * Wraps one Android Bitmap that Graphics reads directly. The factory methods decode PNG data or
 * copy ARGB pixels into immutable images, or allocate a white mutable one. Only mutable images
 * hand out a Graphics, and each call gives a fresh one with no translation and a full clip.
 */
package com.solravia.midp.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片。Immutable images come from PNG resources on the class path, from PNG bytes or from ARGB
 * pixels; a mutable image starts white and is drawn on through getGraphics().
 */
public class Image {

    /**
     * Package-private so Graphics can pass it straight to the Canvas.
     */
    final Bitmap bitmap;

    private final boolean mutable;

    private Image(Bitmap bitmap, boolean mutable) {
        this.bitmap = bitmap;
        this.mutable = mutable;
    }

    /** 从类路径资源（如 "/logo.png"）创建图片 */
    public static Image createImage(String name) throws IOException {
        // The name is resolved against Image.class, so "/logo.png" is found from the class-path
        // root, while a name without the slash is looked up in this package.
        InputStream in = Image.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no image " + name);
        }
        // Absent and undecodable resources both raise IOException; the stream is closed either
        // way.
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not an image: " + name);
            }
            return new Image(bitmap, false);
        } finally {
            in.close();
        }
    }

    /** 从PNG字节创建图片 */
    public static Image createImage(byte[] data, int offset, int length) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image");
        }
        return new Image(bitmap, false);
    }

    /** 创建白色的可变图片 */
    public static Image createImage(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffffffff);
        return new Image(bitmap, true);
    }

    /** 从ARGB像素创建图片; without processAlpha every pixel is opaque */
    public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        // rgb must hold at least width * height values, read row by row from index 0. OR-ing
        // 0xff000000 makes each pixel opaque.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = processAlpha ? rgb[i] : rgb[i] | 0xff000000;
        }
        return new Image(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), false);
    }

    /** 可变图片的新图形上下文 */
    public Graphics getGraphics() {
        if (!mutable) {
            throw new IllegalStateException("immutable image");
        }
        // Each call builds a new Graphics, so translation and clip start over.
        return new Graphics(new Canvas(bitmap));
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
