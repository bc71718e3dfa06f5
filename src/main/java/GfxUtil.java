/*
 * Static drawing and data helpers: big-endian reads from byte arrays, width estimates for
 * short-coded text, array splicing, colour scaling, table-based sine and cosine, and rectangle and
 * text drawing. The shared state is the font cache. The static block sets it to size 8 before any
 * other method runs. textWidth, drawOutlinedText and the vertical placement in drawAlignedText all
 * rely on fontCache and fontHeight matching, which initFontCache keeps true. Opaque rectangles use
 * plain Graphics, and translucent ones go through Nokia DirectGraphics.
 */
import com.nokia.mid.ui.DirectUtils;
import com.solravia.midp.lcdui.Font;
import com.solravia.midp.lcdui.Graphics;

public final class GfxUtil
{
    /**
     * Height of fontCache, refreshed together with it by initFontCache; drawAlignedText uses it to
     * place text vertically.
     */
    public static int fontHeight;
    // sin(0..90 degrees) scaled by 100
    private static final byte[] sinTable = { 0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 19, 20, 22, 24, 25, 27, 29, 30, 32, 34, 35, 37, 39, 40, 42, 43, 45, 46, 48, 50, 51, 52, 54, 55, 57, 58, 60, 61, 62, 64, 65, 66, 68, 69, 70, 71, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 89, 90, 91, 92, 92, 93, 93, 94, 95, 95, 96, 96, 97, 97, 97, 98, 98, 98, 99, 99, 99, 99, 99, 99, 99, 99, 100 };
    public static Font fontCache;

    static {
        final short[] unusedCodes = { 0, 16384, 8192, 24576, 16474, 270, 90, 8282 };
        // Sets the cache at class load, so fontCache is set before textWidth or any drawing method
        // first runs.
        initFontCache(8);
    }

    /**
     * Each entry above 'a' (97) counts 12 and any other counts 6, so {65, 20013} gives 6 + 12 =
     * 18; an empty array gives 0.
     */
    public static int measureWidth(final short[] array) {
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] > 'a') {
                n += 12;
            }
            else {
                n += 6;
            }
        }
        return n;
    }
    
    public static int measureRange(final short[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = n; i < n2; ++i) {
            if (array[i] > 'a') {
                n3 += 12;
            }
            else {
                n3 += 6;
            }
        }
        return n3;
    }
    
    public static short readShort(final byte[] array, final int n) {
        // array[n] is the high byte; masking the low byte stops sign extension, so {0x12, 0xF0}
        // gives 0x12F0.
        return (short)((short)(array[n + 1] & 0xFF) | (short)(array[n] << 8) & 0xFF00);
    }
    
    public static void initFontCache(final int n) {
        // A new font is fetched only when the size changes, so repeated calls with the same size
        // do nothing.
        if (GfxUtil.fontCache == null || GfxUtil.fontCache.getSize() != n) {
            GfxUtil.fontCache = Font.getFont(0, 0, n);
            GfxUtil.fontHeight = GfxUtil.fontCache.getHeight();
        }
    }
    
    public static void fillRect(final Graphics g, final int n, final int n2, final int n3, final int n4, final int n5) {
        // The top byte of n5 is alpha. 0xFF draws an opaque rectangle, and any other nonzero alpha
        // fills a four-corner polygon with the full ARGB value. Alpha 0 draws nothing.
        if ((n5 & 0xFF000000) == 0xFF000000) {
            g.setColor(n5);
            g.fillRect(n, n2, n3, n4);
        }
        else if ((n5 & 0xFF000000) != 0x0) {
            DirectUtils.getDirectGraphics(g).fillPolygon(new int[] { n, n, n + n3, n + n3 }, 0, new int[] { n2, n2 + n4, n2 + n4, n2 }, 0, 4, n5);
        }
    }
    
    public static void drawBorder(final Graphics g, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Four strips of thickness n5 in a pinwheel, so each corner is covered once, which matters
        // for translucent colours; w=10, h=6, t=2 gives top (x,y,8,2), right (x+8,y,2,4), bottom
        // (x+2,y+4,8,2) and left (x,y+2,2,4).
        fillRect(g, n, n2, n3 - n5, n5, n6);
        fillRect(g, n + n3 - n5, n2, n5, n4 - n5, n6);
        fillRect(g, n + n5, n2 + n4 - n5, n3 - n5, n5, n6);
        fillRect(g, n, n2 + n5, n5, n4 - n5, n6);
    }
    
    // each bit of n5 enables one of the nine surrounding offsets for the outline pass
    private static void drawOutlinedText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, int n5) {
        graphics.setFont(GfxUtil.fontCache);
        if (n5 != 0) {
            graphics.setColor(n4);
            for (int i = n2 - 1; i <= n2 + 1; ++i) {
                for (int j = n - 1; j <= n + 1; ++j) {
                    // Bits are consumed row by row from the top-left: bit 0 is (x-1,y-1), bit 4
                    // the centre and bit 8 (x+1,y+1), so 0x1FF draws all nine. The text then goes
                    // over them in n3.
                    if ((n5 & 0x1) != 0x0) {
                        graphics.drawString(s, j, i, 20);
                    }
                    n5 >>= 1;
                }
            }
        }
        graphics.setColor(n3);
        graphics.drawString(s, n, n2, 20);
    }
    
    public static void drawAlignedText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        // In n8, 0x4 aligns left, 0x8 aligns right and no flag centres in width n5; 0x10 and 0x20
        // do the same for top and bottom in height n6 using fontHeight. Since - binds tighter than
        // >>, a box 100 wide with text 40 wide gives n3 + 30.
        final int width = textWidth(s);
        drawOutlinedText(graphics, s,
                ((n8 & 0x4) != 0x0) ? n3 : (((n8 & 0x8) != 0x0) ? (n3 + n5 - width) : (n3 + (n5 - width >> 1))),
                ((n8 & 0x10) != 0x0) ? n4 : (((n8 & 0x20) != 0x0) ? (n4 + n6 - GfxUtil.fontHeight) : (n4 + (n6 - GfxUtil.fontHeight >> 1))),
                n, n2, n7);
    }
    
    public static byte[] toGb2312Bytes(final String value) {
        byte[] bytes = null;
        // Null or empty input, and any encoding failure caught below, return null rather than an
        // empty array.
        if (value != null && !"".equals(value)) {
            try {
                bytes = value.getBytes("GB2312");
            }
            catch (Exception ex) {}
        }
        return bytes;
    }
    
    public static int[] resizeIntArray(final int[] array, final int n, final int n2) {
        // A positive n2 opens n2 zero slots at n, and a negative n2 removes -n2 elements starting
        // at n. With length 5 and n=2, n2=2 gives length 7 with slots 2 and 3 zero, while n2=-1
        // gives length 4 without old element 2.
        final int length = array.length;
        final int[] array2 = new int[length + n2];
        System.arraycopy(array, 0, array2, 0, n);
        if (n2 > 0) {
            System.arraycopy(array, n, array2, n + n2, length - n);
        }
        else {
            System.arraycopy(array, n - n2, array2, n, length + n2 - n);
        }
        return array2;
    }
    
    public static int scaleColor(final int n, final int n2) {
        int makeArgb;
        // n2 is a brightness out of 256: each channel is multiplied by it, shifted right 8 and
        // given full alpha, so 0x808040 at 128 becomes 0xFF404020. Values of 256 or more return n
        // unchanged, alpha included.
        if (n2 < 256) {
            makeArgb = makeArgb((n >> 16 & 0xFF) * n2 >> 8, (n >> 8 & 0xFF) * n2 >> 8, (n & 0xFF) * n2 >> 8);
        }
        else {
            makeArgb = n;
        }
        return makeArgb;
    }
    
    private static int makeArgb(final int n, final int n2, final int n3) {
        return (0xFF000000 | (n3 & 0xFF) | (n2 << 8 & 0xFF00) | (n << 16 & 0xFF0000));
    }
    
    public static int textWidth(final String value) {
        return GfxUtil.fontCache.stringWidth(value);
    }
    
    public static int readInt(final byte[] array, final int n) {
        return ((array[n + 3] & 0xFF) | (array[n + 2] << 8 & 0xFF00) | (array[n + 1] << 16 & 0xFF0000) | (array[n] << 24 & 0xFF000000));
    }
    
    public static short[] copyShortRange(final short[] array, final int n, final int n2) {
        // Start below 0, end past the array, or start after end each throw; n == n2 returns an
        // empty array.
        if (n < 0) {
            throw new StringIndexOutOfBoundsException(n);
        }
        if (n2 > array.length) {
            throw new StringIndexOutOfBoundsException(n2);
        }
        if (n > n2) {
            throw new StringIndexOutOfBoundsException(n2 - n);
        }
        final short[] array2 = new short[n2 - n];
        System.arraycopy(array, n, array2, 0, n2 - n);
        return array2;
    }
    
    public static int percentIndex(int i, int n) {
        // Inverse lookup: the ratio 100*|n|/|i| is matched to the first angle whose table value
        // reaches it. i=10 with n=5 gives 50, which gives 30 degrees. If i is 0 or the ratio is
        // above 100, the result is 90.
        int n2 = 90;
        if (i != 0) {
            for (i = 100 * Math.abs(n) / Math.abs(i), n = 0; n < sinTable.length; ++n) {
                if (i <= sinTable[n]) {
                    n2 = n;
                    break;
                }
            }
        }
        return n2;
    }
    
    public static short[] resizeShortArray(final short[] array, final int n, final int n2) {
        final int length = array.length;
        final short[] array2 = new short[length + n2];
        System.arraycopy(array, 0, array2, 0, n);
        if (n2 > 0) {
            System.arraycopy(array, n, array2, n + n2, length - n);
        }
        else {
            System.arraycopy(array, n - n2, array2, n, length + n2 - n);
        }
        return array2;
    }
    
    public static int cosTimes100(int n) {
        // Adding 720 keeps the remainder in 0-359 for n down to -720. The table is read directly
        // on 0-90 and mirrored in the other quadrants, giving sine times 100; 30 gives 50 and 210
        // gives -50.
        final int n2 = (n + 720) % 360;
        n = 0;
        if (n2 <= 90) {
            n = GfxUtil.sinTable[n2];
        }
        else if (n2 <= 180) {
            n = GfxUtil.sinTable[180 - n2];
        }
        else if (n2 <= 270) {
            n = -1 * GfxUtil.sinTable[n2 - 180];
        }
        else if (n2 <= 360) {
            n = -1 * GfxUtil.sinTable[360 - n2];
        }
        return n;
    }
    
    public static int sinTimes100(int n) {
        // Same range handling, but reads the table at 90 minus the angle, giving cosine times 100;
        // 0 gives 100 and 120 gives -50.
        final int n2 = (n + 720) % 360;
        n = 0;
        if (n2 <= 90) {
            n = GfxUtil.sinTable[90 - n2];
        }
        else if (n2 <= 180) {
            n = -1 * GfxUtil.sinTable[n2 - 90];
        }
        else if (n2 <= 270) {
            n = -1 * GfxUtil.sinTable[270 - n2];
        }
        else if (n2 <= 360) {
            n = GfxUtil.sinTable[n2 - 270];
        }
        return n;
    }
}
