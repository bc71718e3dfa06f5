package com.solravia.midp.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * 字体。This device has one face, the system's; the style's bold and italic bits are kept. Sizes:
 * small (8) 12 px, medium (0) 14 px, large (16) 16 px.
 */
public final class Font {

    /** 系统字体，由initialize()选定 */
    private static Typeface typeface;

    /** 绘制文字用的画笔 */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int size;

    private final int height;

    private Font(int style, int size) {
        this.size = size;
        paint.setTypeface(Typeface.create(typeface, style & (Typeface.BOLD | Typeface.ITALIC)));
        paint.setTextSize(size == 8 ? 12 : size == 16 ? 16 : 14);
        height = (int) Math.ceil(paint.descent() - paint.ascent());
    }

    /** 初始化字体系统：选定系统字体，它也带中文字形 */
    public static void initialize() {
        typeface = Typeface.DEFAULT;
    }

    public static Font getFont(int face, int style, int size) {
        return new Font(style, size);
    }

    public int charWidth(char ch) {
        return (int) Math.ceil(paint.measureText(String.valueOf(ch)));
    }

    public int stringWidth(String str) {
        return (int) Math.ceil(paint.measureText(str));
    }

    public int getHeight() {
        return height;
    }

    public int getSize() {
        return size;
    }
}
