import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.solravia.midp.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ScrollingText lays out and paints the dialogue boxes' text: what it paints into a 200-pixel-wide
 * box, black on white, and how its modes scroll.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollingTextTest {

    private static final int BLACK = 0xff000000, WHITE = 0xffffffff;

    private final Bitmap screen = Bitmap.createBitmap(200, 140, Bitmap.Config.ARGB_8888);

    private final Graphics g = new Graphics(new Canvas(screen)) { };

    {
        screen.eraseColor(WHITE);
    }

    private static int lineHeight() {
        GfxUtil.initFontCache(8);
        return GfxUtil.fontHeight;
    }

    private static String lines(String first, int count) {
        StringBuilder text = new StringBuilder(first);
        for (int i = 1; i < count; i++) {
            text.append("\n").append((char) ('a' + i));
        }
        return text.toString();
    }

    /** Pixels not white in the band [y, y + h) left of width: {left half, right half, reddish}. */
    private int[] ink(int y, int h, int width) {
        int[] counts = new int[3];
        for (int py = y; py < y + h; py++) {
            for (int px = 0; px < width; px++) {
                int c = screen.getPixel(px, py);
                if (c != WHITE) {
                    counts[px < width / 2 ? 0 : 1]++;
                    if ((c >> 16 & 0xff) > 200 && (c >> 8 & 0xff) < 120) {
                        counts[2]++;
                    }
                }
            }
        }
        return counts;
    }

    @Test
    public void layoutFitsScrollsAndReplacesTheLastText() {
        // Plain text that just fills a mode 0 box needs no scroll bar, and paints.
        int line = lineHeight();
        ScrollingText fit = new ScrollingText(0, 200, (line + 1) * line, BLACK, BLACK, WHITE, 0, 0);
        fit.setText(lines("a", line + 1), false);
        assertFalse(fit.scrolling);
        fit.paint(g, 0, 0);

        // Mode 2 scrolls a long text set after a short one.
        ScrollingText credits = new ScrollingText(2, 200, 3 * line, BLACK, BLACK, WHITE, 0);
        credits.setText("a", false);
        credits.setText(lines("a", 10), false);
        boolean ended = false;
        for (int i = 0; i < 1000 && !ended; i++) {
            ended = credits.advance();
        }
        assertTrue(ended);

        // Plain text after markup keeps none of the markup's style markers.
        Game.hud = new UiKit(null);
        ScrollingText box = new ScrollingText(0, 200, 100, BLACK, BLACK, WHITE, 0);
        box.setText("abcdefgh`sRij", true);
        box.setText("ab", false);
        box.paint(g, 0, 0);
        int[] ink = ink(0, line, 200);
        assertTrue(ink[0] > 0);
        assertEquals(0, ink[1]);
    }

    @Test
    public void markersKeepTheirStylesWhenScrolledAndAfterARelayout() {
        int line = lineHeight() + 2;
        // Right-aligned from the first line on, scrolled to the third line.
        ScrollingText right = new ScrollingText(2, 200, 3 * line, BLACK, BLACK, WHITE, 0);
        right.setText("`sR" + lines("a", 8), false);
        right.pauseTicks = 0;
        right.scrollStep = 2 * line;
        right.advance();
        right.paint(g, 0, 0);
        int[] ink = ink(0, line - 2, 200);
        assertEquals(0, ink[0]);
        assertTrue(ink[1] > 0);

        // Too long for its box: laid out again narrower, the first line still black, the second
        // red.
        ScrollingText box = new ScrollingText(0, 200, 2 * line, BLACK, BLACK, WHITE, 0);
        box.setText("`sRa\n`cff0000b\nc\nd\ne", false);
        assertTrue(box.scrolling);
        box.paint(g, 0, 0);
        ink = ink(0, line - 2, 195);
        assertTrue(ink[1] > 0);
        assertEquals(0, ink[2]);
        assertTrue(ink(line, line - 2, 195)[2] > 0);
    }

    @Test
    public void revealCountsTheRowsOfMarkup() {
        // Six 16-pixel rows of markup fit in 100 pixels: each row is revealed over one paint (a
        // letter is narrower than a reveal step), then the arrow below the box shows.
        Game.hud = new UiKit(null);
        Game.hud.loadFont();
        ScrollingText box = new ScrollingText(1, 200, 100, BLACK, BLACK, WHITE, 0);
        box.setText(lines("a", 12), true);
        box.setScrollSpeed(1);
        for (int i = 0; i < 7; i++) {
            box.paint(g, 0, 0);
        }
        assertEquals(0xffff0000, screen.getPixel(198, 102));
    }
}
