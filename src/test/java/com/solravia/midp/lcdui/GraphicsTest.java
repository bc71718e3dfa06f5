/*
 * Checks Graphics drawing on a fresh 20x20 mutable Image by reading pixels back from its bitmap:
 * clipping and translation, anchored images and outlines, region transforms, DirectGraphics flips
 * and turns, alpha blending, anchored text, and images decoded from bytes. The image starts white,
 * so every pixel left untouched must read WHITE.
 */
package com.solravia.midp.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff;

    /**
     * JUnit creates a new instance per test method, so each test draws on its own image and never
     * sees another test's pixels.
     */
    private final Image image = Image.createImage(20, 20);
    private final Graphics g = image.getGraphics();

    private int pixel(int x, int y) {
        return image.bitmap.getPixel(x, y);
    }

    @Test
    public void clipTranslateAnchorsAndOutlines() {
        g.translate(5, 5);
        // The clip is given in translated coordinates, so (0,0,5,5) covers image pixels 5 to 9.
        // clipRect(2,2,10,10) intersects it to translated 2..4, which is image 7..9, giving clip x
        // 2 and width 3: red at (7,7) and (9,9), white at (6,6) and (10,10).
        g.setClip(0, 0, 5, 5);
        g.clipRect(2, 2, 10, 10);
        assertEquals(2, g.getClipX());
        assertEquals(3, g.getClipWidth());
        g.setColor(0xff0000);
        g.fillRect(-5, -5, 20, 20);
        assertEquals(RED, pixel(7, 7));
        assertEquals(RED, pixel(9, 9));
        assertEquals(WHITE, pixel(6, 6));
        assertEquals(WHITE, pixel(10, 10));

        g.translate(-5, -5);
        g.setClip(0, 0, 20, 20);
        // BOTTOM|RIGHT puts the 2x2 image's bottom-right corner at (20,20), so it covers 18..19
        // and (17,17) stays white.
        g.drawImage(Image.createRGBImage(new int[] {BLUE, BLUE, BLUE, BLUE}, 2, 2, true), 20, 20,
                Graphics.BOTTOM | Graphics.RIGHT);
        assertEquals(BLUE, pixel(18, 18));
        assertEquals(WHITE, pixel(17, 17));
        // HCENTER|VCENTER on a 1x1 image puts its single pixel at (3,15) itself.
        g.drawImage(Image.createRGBImage(new int[] {GREEN}, 1, 1, true), 3, 15, Graphics.HCENTER | Graphics.VCENTER);
        assertEquals(GREEN, pixel(3, 15));

        g.setColor(0x0000ff);
        // An outline covers width+1 by height+1 pixels, here 0 to 3 inclusive: (3,3) and (0,2)
        // turn blue while the inside (1,1) and the outside (4,4) stay white.
        g.drawRect(0, 0, 3, 3);
        assertEquals(BLUE, pixel(3, 3));
        assertEquals(BLUE, pixel(0, 2));
        assertEquals(WHITE, pixel(1, 1));
        assertEquals(WHITE, pixel(4, 4));
    }

    @Test
    public void regionsAndDirectImagesFlipAndTurn() {
        Image strip = Image.createRGBImage(new int[] {GREEN, RED, BLUE}, 3, 1, true);
        // The region starts at x 1 with width 2, so it holds the red and blue pixels; mirrored,
        // blue lands at (0,0), red at (1,0), and nothing reaches (2,0).
        g.drawRegion(strip, 1, 0, 2, 1, 2, 0, 0, 0); // TRANS_MIRROR of red, blue
        assertEquals(BLUE, pixel(0, 0));
        assertEquals(RED, pixel(1, 0));
        assertEquals(WHITE, pixel(2, 0));
        // Rotation turns the 2x1 region into a 1x2 column; anchored at its bottom-right on
        // (10,10), it fills (9,8) and (9,9), red above blue.
        g.drawRegion(strip, 1, 0, 2, 1, 5, 10, 10, Graphics.BOTTOM | Graphics.RIGHT); // TRANS_ROT90
        assertEquals(RED, pixel(9, 8));
        assertEquals(BLUE, pixel(9, 9));

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // DirectGraphics takes a manipulation flag rather than a transform number: FLIP_HORIZONTAL
        // draws the strip at (0,5) reversed, blue first and green last.
        dg.drawImage(strip, 0, 5, 0, DirectGraphics.FLIP_HORIZONTAL);
        assertEquals(BLUE, pixel(0, 5));
        assertEquals(GREEN, pixel(2, 5));
        // The 3x1 strip becomes a column one pixel wide at x 15, with its last pixel, blue, at the
        // top and green at y 2.
        dg.drawImage(strip, 15, 0, 0, DirectGraphics.ROTATE_90); // counter-clockwise
        assertEquals(BLUE, pixel(15, 0));
        assertEquals(GREEN, pixel(15, 2));
    }

    @Test
    public void alphaIsBlendedOnlyWhenAsked() {
        // The colour 0x80000000 has alpha 0x80, so the square 0..10 is half-transparent black over
        // white and the blue byte at (5,5) must land near 0x80; (15,15) lies outside the square.
        DirectUtils.getDirectGraphics(g).fillPolygon(new int[] {0, 0, 10, 10}, 0, new int[] {0, 10, 10, 0}, 0, 4,
                0x80000000);
        int grey = pixel(5, 5) & 0xff;
        assertTrue("half black over white: " + grey, grey > 0x70 && grey < 0x90);
        assertEquals(WHITE, pixel(15, 15));
        // processAlpha is false, so the pixel 0x000000ff, whose alpha is 0, is still drawn as
        // opaque blue.
        g.drawRGB(new int[] {0x000000ff}, 0, 1, 15, 15, 1, 1, false);
        assertEquals(BLUE, pixel(15, 15));
    }

    @Test
    public void stringsKeepToTheirAnchor() {
        g.setColor(0);
        // One wide glyph is anchored bottom-right at (15,16); the scan finds the rightmost and
        // lowest non-white pixels, which must stay left of x 15 and above y 16 yet pass 8, so the
        // text ends at its anchor and is not empty.
        g.drawString("我", 15, 16, Graphics.BOTTOM | Graphics.RIGHT);
        int right = -1, bottom = -1;
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                if (pixel(x, y) != WHITE) {
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertTrue("right " + right, right > 8 && right < 15);
        assertTrue("bottom " + bottom, bottom > 8 && bottom < 16);
    }

    @Test
    public void imagesFromBytesAreImmutableAndMissingOnesFail() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Round-trips the image through PNG bytes; an image made from bytes must refuse
        // getGraphics with IllegalStateException, as the catch below requires.
        Image copy = Image.createImage(png.toByteArray(), 0, png.size());
        assertEquals(20, copy.getWidth());
        try {
            copy.getGraphics();
            throw new AssertionError("immutable image drew");
        } catch (IllegalStateException expected) {
        }
        try {
            // A missing resource path must raise IOException rather than return an image.
            Image.createImage("/no/such.png");
            throw new AssertionError("missing image loaded");
        } catch (IOException expected) {
        }
    }
}
