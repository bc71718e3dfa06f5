/*
 * Draws the game's dialog boxes, decorated frames, digit counters and bitmap text, and runs
 * whichever single dialog is active. The static show* methods choose a mode and fill the shared
 * labels, panels and layout arrays. Each mode gives the layout slots its own meaning, so update()
 * and renderMode() must read them the same way the matching show* method wrote them. Each frame
 * update() advances or closes the dialog from held keys, and renderMode() paints it; reset()
 * returns to mode -1, where neither does anything. Bitmap text flows from toGlyphs, which turns a
 * string into glyph indices using the tables loadFont reads, into drawGlyphs, which paints each
 * index from digitData with a 12-colour row palette.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import com.solravia.midp.lcdui.Graphics;
import com.solravia.midp.lcdui.Image;
import javax.microedition.enhance.MIDPHelper;

public final class UiKit {
   /**
    * Text rows of the active dialog: the menu items in modes 4 and 5, or a single title in modes 1
    * and 2.
    */
   public static String[] labels = null;
   /**
    * Always one ScrollingText while a dialog is open; all modes paint panels[0], and modes 1, 2, 3
    * and 6 also advance it in update().
    */
   public static ScrollingText[] panels = null;
   /**
    * Per-mode geometry and state packed into shorts, so any value above 32767 wraps when cast; see
    * each show* method for what its slots mean.
    */
   public static short[] layout = null;
   /**
    * Active dialog kind; -1 matches no case in update() or renderMode(), so nothing is drawn or
    * polled.
    */
   public static byte mode = -1;
   /**
    * Passed back to ForgeMenu.handleMenuAction with the chosen row, so the handler knows which
    * scroll list answered.
    */
   public static byte menuId = 0;
   /**
    * Horizontal scroll position of an overflowing selected label in mode 5; zeroed whenever the
    * selection moves so the new label starts unshifted.
    */
   public static int scrollTick = 0;
   /**
    * Pixel offset the scroll bar thumb tracks in mode 5, moved one row step per key press and
    * wrapped at either end.
    */
   public static int scrollOffset = 0;
   /**
    * Read in pairs by drawRoundSelector: entry 2*s scales the half width and entry 2*s+1 the half
    * height to place the corner point of segment s.
    */
   private static byte[] ringDirs = new byte[]{1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1, 0, -1};
   /**
    * Reused only to count a number's decimal digits in drawDigits; it is emptied straight after
    * each use.
    */
   public static StringBuffer scratch = new StringBuffer();
   /**
    * Filled by loadMaskTable with one byte block per entry and dropped again by clearFrames.
    */
   public byte[][] frames;
   /**
    * Glyph bitmaps, 24 bytes per glyph as drawBitmap reads them; sized by loadFont from the count
    * at the start of its stream.
    */
   public byte[] digitData;
   /**
    * Row r lists glyph numbers for the double-byte characters whose lead byte is 176 + r; rows
    * with a stored size of zero stay null.
    */
   public short[][] kanjiMap;
   /**
    * Trail-byte columns, minus 161, grouped by row; gbIndex gives where each row's group starts.
    */
   public short[] gbCodes;
   /**
    * Start of each row's run in gbCodes; a run ends where the next row's starts, or at the end of
    * gbCodes for the last row.
    */
   public short[] gbIndex;
   public int borderColor = -16777168;
   public int shadowColor = -16429991;
   public int accentColor = -7020820;
   /**
    * Each palette holds one colour per glyph row (12 rows). drawGlyphs and drawLabeledBitmap pick
    * a palette by number, but they number them differently.
    */
   public int[] palette1 = new int[]{15327782, 15327782, 15327782, 15258371, 15258371, 250459935, 250459935, 15768605, 15895065, 15895065, 15895065, 15895065};
   public int[] palette0 = new int[]{
      16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215
   };
   public int[] palette2 = new int[]{
      16772581, 16770265, 16767433, 16763830, 16759969, 16755850, 16751219, 16742724, 16746843, 16742724, 16738863, 16732172
   };
   public int[] palette3 = new int[]{
      14090227, 14090227, 14090227, 12386294, 10158078, 7600127, 4845311, 2090735, 56830, 51174, 51174, 51174
   };
   public int[] palette4 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * One mask per pixel column, most significant bit first; -128 is the byte 0x80.
    */
   public byte[] bitMasks = new byte[]{-128, 64, 32, 16, 8, 4, 2, 1};
   public Game host;

   /**
    * The host receives drawHeroIcon and resetScreen calls, and its activeScreen receives mode 5
    * menu actions.
    */
   public UiKit(Game host) {
      this.host = host;
   }

   /**
    * Linear search of values[start, end) that returns the position relative to start, or -1 when
    * the value is absent. For example, it finds 5 in {9, 3, 5} with start 1 at index 2 and returns
    * 1.
    */
   private static int indexOfShort(int value, short[] values, int start, int end) {
      int index = -1;

      for(int i = start; i < end; ++i) {
         if (value == values[i]) {
            index = i - start;
            break;
         }
      }

      return index;
   }

   /**
    * Reverses the ASCII branch of decodeChar: adding 32 turns glyph indices back into character
    * bytes, which are then parsed as a base-16 number. For example, glyphs {17, 33} become "1A"
    * and the result is 26.
    */
   public static int parseGbHex(short[] glyphs, int offset, int length) throws UnsupportedEncodingException {
      byte[] bytes = new byte[length];

      for(int i = 0; i < length; ++i) {
         bytes[i] = (byte)(glyphs[offset + i] + 32);
      }

      // Integer.valueOf throws NumberFormatException when the characters are not hex digits; that
      // exception is not caught here.
      return Integer.valueOf(new String(bytes, "gb2312"), 16);
   }

   /**
    * Closes any dialog. Because mode becomes -1, the next update() and renderMode() skip every
    * case, which is why the arrays can be dropped.
    */
   public static void reset() {
      mode = -1;
      labels = null;
      panels = null;
      layout = null;
   }

   public static void drawPanel(Graphics g, int x, int y, int anchor) {
      Game game = Game.getInstance();
      game.drawIcon(g, 0, x, y, 0, anchor);
   }

   /**
    * Three nested layers: an inset fill whose colour depends on selection, a white ring one pixel
    * in, and a black outer rectangle.
    */
   private static void drawFrame(Graphics g, int x, int y, int width, int height, boolean selected) {
      if (selected) {
         g.setColor(1654360);
      } else {
         g.setColor(4553113);
      }

      g.fillRect(x + 2, y + 2, width - 4, height - 4);
      g.setColor(16777215);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      g.setColor(0);
      g.drawRect(x, y, width - 1, height - 1);
   }

   // Each glyph is 12 rows of two bytes: 8 pixels from the first byte, 4 from the second.
   private void drawBitmap(Graphics g, int x, int y, int glyph, int[] colors, boolean colored) {
      // A glyph index of at least 89478486 makes this product overflow to a negative number, and
      // the check below then skips drawing altogether.
      int offset = glyph * 24;
      if (offset >= 0) {
         for (int row = 0; row < 12; ++row) {
            byte bits = this.digitData[offset++];

            for (int col = 0; col < 8; ++col) {
               // Sign extension makes this test work for the top bit too: with bits negative, -128
               // & bits stays -128.
               if ((this.bitMasks[col] & bits) == this.bitMasks[col]) {
                  // In uncoloured mode every row takes the last palette entry, so the glyph is a
                  // single colour.
                  g.setColor(colored ? colors[row] : colors[11]);
                  g.fillRect(x + col, y + row, 1, 1);
               }
            }

            bits = this.digitData[offset++];

            // Only the first four bits of the second byte are used, giving 12-pixel rows.
            for (int col = 0; col < 4; ++col) {
               if ((this.bitMasks[col] & bits) == this.bitMasks[col]) {
                  g.setColor(colored ? colors[row] : colors[11]);
                  g.fillRect(x + col + 8, y + row, 1, 1);
               }
            }
         }
      }
   }

   /**
    * Draws frame 13 of animation 0 from the shared frame actor, mirrored on either axis so one
    * corner image can serve all four corners.
    */
   private void drawArrow(Graphics g, int x, int y, boolean flipX, boolean flipY) {
      Game.frameActor.setAction(0, false);
      Game.frameActor.draw(g, x, y, flipX, flipY, Game.frameActor.getFrameValue(13), 0);
   }

   /**
    * The image is a strip of equal cells, with digits 0 to 9 at cells 0 to 9 and extra symbols
    * after them. Each character is drawn by clipping to one cell-sized window and shifting the
    * strip left by cell times width. The align code picks the layout, and the clip is left set
    * afterwards.
    */
   private static void drawDigits(Graphics g, Image image, int value, int x, int y, int width, int height, int align, int spacing) {
      if (image != null) {
         // Appending and then clearing only measures the number; lastDigit is the digit count
         // minus one, so 305 gives 2.
         scratch.append(value);
         int lastDigit = scratch.length() - 1;
         scratch.setLength(0);
         // These codes lay the number out left to right from x; the codes in the final else branch
         // end it at x instead.
         if (align == 8 || align == 0 || align == 2 || align == 5 || align == 7) {
            // Code 2 puts strip cell 10 before the first digit, and code 8 puts cell 11 there;
            // both then move the digits one spacing to the right.
            if (align == 2) {
               g.setClip(x, y, width, height);
               g.drawImage(image, x - width * 10, y, 20);
               x += spacing;
            } else if (align == 5) {
               g.setClip(x - 1 + (lastDigit + 1) * spacing, y, width, height);
               g.drawImage(image, x - 1 + (lastDigit + 1) * spacing - width * 11, y, 20);
            } else if (align == 7) {
               // Code 7 centres on x using the cell width rather than the spacing; for example,
               // three digits of width 6 start 9 pixels left of x.
               x -= width * (lastDigit + 1) / 2;
            } else if (align == 8) {
               g.setClip(x, y, width, height);
               g.drawImage(image, x - width * 11, y, 20);
               x += spacing;
            }

            // Digit positions are counted from the most significant end. For example, 305 with
            // spacing 5 draws 305 % 1000 / 100 = 3 at x, 0 at x+5 and 5 at x+10.
            for (int digit = lastDigit; digit > -1; --digit) {
               g.setClip((lastDigit - digit) * spacing + x, y, width, height);
               g.drawImage(image, (lastDigit - digit) * spacing + x - value % power(10, digit + 1) / power(10, digit) * width, y, 20);
            }
         } else if (align == 6) {
            g.setClip(x, y, width, height);
            if (value == 11) {
               g.drawImage(image, x - width * 12, y, 20);
            } else if (value == 10) {
               g.drawImage(image, x - width * 13, y, 20);
            } else if (value == 12) {
               g.drawImage(image, x - width * 11, y, 20);
            }
         } else {
            // Code 3 first places cell 10 in the last slot, so the digits end one spacing before
            // the original x.
            if (align == 3) {
               x -= spacing;
               g.setClip(x, y, width, height);
               g.drawImage(image, x - width * 10, y, 20);
            }

            // Right-aligned layout: for example, three digits with spacing 5 ending at x = 100
            // start at 85, and digit 0 (the units) fills the last slot.
            int startX = x - (lastDigit + 1) * spacing;

            for (int digit = 0; digit < lastDigit + 1; ++digit) {
               g.setClip((lastDigit - digit) * spacing + startX, y, width, height);
               g.drawImage(image, (lastDigit - digit) * spacing + startX - value % power(10, digit + 1) / power(10, digit) * width, y, 20);
            }

            // Code 4 adds cell 11 immediately left of the first digit.
            if (align == 4) {
               startX -= width;
               g.setClip(startX, y, width, height);
               g.drawImage(image, startX - width * 11, y, 20);
            }
         }
      }
   }

   /**
    * Draws each glyph index at increasing x on one 12-pixel-tall line; a null array draws nothing.
    */
   private void drawGlyphs(Graphics g, short[] glyphs, int x, int y, int palette, boolean colored) {
      if (glyphs != null) {
         int[] colors;
         // Palette numbers map as 1 to palette1, 2 to palette0, 3 to palette4, 4 to palette3 and 5
         // to palette2. Any other number falls back to palette0.
         if (palette == 1) {
            colors = this.palette1;
         } else if (palette == 4) {
            colors = this.palette3;
         } else if (palette == 2) {
            colors = this.palette0;
         } else if (palette == 3) {
            colors = this.palette4;
         } else if (palette == 5) {
            colors = this.palette2;
         } else {
            colors = this.palette0;
         }

         for (int i = 0; i < glyphs.length; ++i) {
            short glyph = glyphs[i];
            // Indices above 97 are the double-byte glyphs from decodeChar's lookup and advance 12
            // pixels; ASCII glyphs, including 97 for a newline, advance 6.
            if (glyph > 97) {
               this.drawBitmap(g, x, y, glyph, colors, colored);
               x += 12;
            } else {
               this.drawBitmap(g, x, y, glyph, colors, colored);
               x += 6;
            }
         }
      }
   }

   /**
    * Opens mode 0, a timed hint centred on a 320 by 240 area that update() closes after the
    * duration or on a key.
    */
   public static void showHint(String text, int duration) {
      mode = 0;
      panels = new ScrollingText[1];
      panels[0] = new ScrollingText(1, 310, 100, -16777216, -16777216, -3874, 3);
      panels[0].setText(text, false);
      // Subtraction binds before >>, so each offset is (320 - width) / 2. For example, a content
      // width of 200 puts the text at x 60. The third slot is the countdown.
      layout = new short[]{
         (short)(320 - panels[0].contentWidth >> 1), (short)(240 - panels[0].scrollRange >> 1), (short)duration
      };
   }

   /**
    * Opens mode 6. The last four layout slots describe a width by height box centred on 320 by
    * 240; renderMode pads the frame to 10 pixels beyond it at each side and 20 above and below.
    */
   public static void showBanner(String text, int width, int height, int color, boolean scroll) {
      mode = 6;
      panels = new ScrollingText[1];
      // OR-ing -16777216 sets the alpha byte to fully opaque while keeping the caller's RGB.
      panels[0] = new ScrollingText(0, width, height, -16777216 | color, -16777216 | color, 1654360, 2, 0);
      panels[0].setText(text, false);
      if (!scroll) {
         panels[0].scrolling = false;
      }

      // For example, width 200 and height 60 give a box at (60, 90), and renderMode draws the
      // frame at (50, 70), 220 by 100.
      layout = new short[]{
         (short)(320 - panels[0].contentWidth >> 1),
         (short)(240 - panels[0].scrollRange >> 1),
         (short)(320 - width >> 1),
         (short)(240 - height >> 1),
         (short)width,
         (short)height
      };
   }

   /**
    * Opens mode 2, a two-line notice docked to the bottom edge with its title on a tab above; tag
    * is an optional tile drawn at the left, and -1 means none.
    */
   public static void showNotice(String title, String text, int tag) {
      mode = 2;
      labels = new String[]{title};
      panels = new ScrollingText[1];
      // With fontHeight 12 the title tab is 16 high, the text 28, and the box 44 high at y 196,
      // with the text at (10, 204).
      int titleHeight = GfxUtil.fontHeight + 4;
      int textHeight = GfxUtil.fontHeight * 2 + 4;
      int boxHeight = textHeight + 16;
      int boxY = 240 - boxHeight;
      panels[0] = new ScrollingText(1, 300, textHeight, 0, -16777216, -332887, 2, 4);
      panels[0].setText(text, false);
      panels[0].setScrollSpeed(1);
      // Slots hold text x, text y, box x, box y, box width, box height, tag tile and title height,
      // in that order, as drawTitledList reads them.
      layout = new short[]{10, (short)(boxY + 8), 0, (short)boxY, 320, (short)boxHeight, (short)tag, (short)titleHeight};
   }

   /**
    * Opens mode 3, a text box placed at the caller's x and y, with no frame drawn by renderMode.
    */
   public static void showMessageBox(String title, String text, int x, int y, int width, int height, int color, boolean scroll) {
      mode = 3;
      panels = new ScrollingText[1];
      panels[0] = new ScrollingText(0, width, height, -16777216 | color, -16777216 | color, 16444329, 2);
      if (title != null) {
         // A non-null title goes on its own first line, wrapped in the backtick sequences shown,
         // ahead of the text.
         panels[0].setText("`cfffc00`sH" + title + "`d\n" + text, false);
      } else {
         panels[0].setText(text, false);
      }

      if (!scroll) {
         panels[0].scrolling = false;
      }

      // Only the paint position is stored; update() just advances the panel and never closes mode
      // 3, so the caller must call reset().
      layout = new short[]{(short)x, (short)y};
   }

   /**
    * Opens mode 4, a wrapping vertical menu; the title argument is not read.
    */
   public static void showList(String title, String[] items, int selected, int menu) {
      mode = 4;
      menuId = (byte)menu;
      layout = new short[6];
      layout[3] = 0;
      labels = items;
      // When items is null the width loop is skipped, but the position calculation below reads
      // labels.length all the same.
      int count = labels == null ? 0 : labels.length;
      int rowHeight = GfxUtil.fontHeight + 6;

      // layout[3] becomes the widest label plus 4 pixels, and every row is drawn at that width.
      for (int i = 0; i < count; ++i) {
         int width = GfxUtil.textWidth(labels[i]);
         if (layout[3] < width + 4) {
            layout[3] = (short)(width + 4);
         }
      }

      panels = new ScrollingText[1];
      panels[0] = new ScrollingText(0, 256, 0, 16259353, -16777216, -12224103, 5);
      panels[0].setText("", false);
      // Slots: 0 selected row, 1 and 2 panel position, 3 row width, 4 rows' x centred on 320, 5
      // first row's y; the list is centred vertically using rowHeight per item.
      layout[0] = (short)selected;
      layout[1] = (short)((320 - panels[0].contentWidth >> 1) + 0);
      layout[2] = (short)((240 - (labels.length * rowHeight + 0) >> 1) + 0);
      layout[4] = (short)((320 - layout[3] >> 1) + 0);
      layout[5] = (short)(layout[2] + 0);
   }

   /**
    * Opens mode 5, a framed menu showing at most four 28-pixel rows, scrolled and centred on 320
    * by 240; also sets Game.bossSpawned.
    */
   public static void showScrollList(String title, String[] items, int maxWidth, int menu, boolean styleFlag) {
      Game.bossSpawned = true;
      mode = 5;
      menuId = (byte)menu;
      layout = new short[17];
      layout[3] = 0;
      labels = items;
      int count = labels == null ? 0 : labels.length;
      int visibleRows = 4;
      boolean scrollable;
      // With more than four items the list scrolls and four rows stay visible; otherwise every row
      // shows and no bar is drawn.
      if (count > 4) {
         scrollable = true;
      } else {
         scrollable = false;
         visibleRows = count;
      }

      // Scrollable lists get 6 more pixels each side for the bar. For example, maxWidth 200 gives
      // padding 14 and an inner width of 172.
      int padding = 8 + (scrollable ? 6 : 0);
      int innerWidth = maxWidth - padding * 2;
      panels = new ScrollingText[1];
      panels[0] = new ScrollingText(0, innerWidth, 0, -16777216, -16777216, -4396560, 4 | (styleFlag ? 1 : 0));
      if (title != null) {
         panels[0].setText(title, false);
      } else {
         panels[0].setText("", false);
      }

      for (int i = 0; i < count; ++i) {
         int width = GfxUtil.textWidth(labels[i]);
         if (layout[3] < width + 4) {
            layout[3] = (short)(width + 4);
         }
      }

      // The row width grows to fit the title and is then capped at the inner width, so labels
      // longer than that scroll in renderMode.
      if (layout[3] < panels[0].contentWidth) {
         layout[3] = (short)panels[0].contentWidth;
      }

      if (layout[3] > innerWidth) {
         layout[3] = (short)innerWidth;
      }

      int listWidth = layout[3];
      // For example, six items with a title whose scrollRange is 20 give 4 * 28 + 20 = 132 pixels,
      // so the title sits at y (240 - 132) >> 1 = 54.
      int boxHeight = (count > visibleRows ? visibleRows : count) * 28;
      boxHeight += panels[0].scrollRange;
      // The selection always starts on row 0, whatever the caller had chosen before.
      layout[0] = 0;
      layout[1] = (short)(320 - panels[0].contentWidth >> 1);
      layout[2] = (short)(240 - boxHeight >> 1);
      layout[16] = 28;
      layout[4] = (short)(320 - layout[3] >> 1);
      layout[5] = (short)(layout[2] + 1 + (title != null ? panels[0].scrollRange : 0));
      // Slots 6 to 9 are the outer frame: 8 pixels above the box and padding beyond the rows at
      // each side. In the example that is y 46 with a height of 148.
      layout[6] = (short)(layout[4] - padding);
      layout[7] = (short)(layout[2] - 8);
      layout[8] = (short)(listWidth + padding * 2);
      layout[9] = (short)(boxHeight + 16);
      layout[10] = (short)(scrollable ? 1 : 0);
      // Slot 11 is the bar height, slot 12 the full list height (count * 28, 168 for six items),
      // slot 13 one row step and slot 15 the first visible row.
      layout[11] = (short)(visibleRows * 28 - 2);
      layout[12] = (short)(count * 28);
      layout[13] = 28;
      layout[14] = (short)visibleRows;
      layout[15] = 0;
      // The scroll bar is reset together with the selection, so the thumb starts at the top.
      scrollOffset = 0;
   }

   /**
    * Draws a size by size one-bit bitmap starting at byte offset, with each row padded to whole
    * bytes and each row given its own palette colour.
    */
   private static void drawPixelMap(byte[] data, Graphics g, int size, int x, int y, int offset, int[] colors) {
      // Rounds up to whole bytes: size 9 gives 2 bytes per row, or 18 bytes per bitmap. All 8 bits
      // of each byte are drawn, so pixels beyond size columns still show.
      int bytesPerRow = (size - 1) / 8 + 1;

      for (int row = 0; row < size; ++row) {
         for (int col = 0; col < bytesPerRow; ++col) {
            for (int bit = 0; bit < 8; ++bit) {
               if ((data[row * bytesPerRow + offset + col] & 128 >> bit) != 0) {
                  // Rows past the end of the palette reuse its last colour.
                  g.setColor(row < colors.length ? colors[row] : colors[colors.length - 1]);
                  g.fillRect(col * 8 + x + bit, y + row, 1, 1);
               }
            }
         }
      }
   }

   /**
    * Integer power by repeated multiplication. An exponent of 0 gives 1, an exponent of 1 returns
    * base, and a negative exponent also returns base because the loop never runs.
    */
   private static int power(int base, int exponent) {
      if (exponent == 0) {
         base = 1;
      } else if (exponent != 1) {
         int result = base;

         for (int i = 2; i <= exponent; ++i) {
            result *= base;
         }

         base = result;
      }

      return base;
   }

   // Maps an ASCII byte or a GB2312 byte pair to an index into the glyph bitmaps.
   private int decodeChar(byte[] bytes, int pos) {
      // The lead byte is read unsigned; below 128 it is a one-byte ASCII character, otherwise the
      // first of a two-byte GB2312 pair.
      int lead = bytes[pos] & 255;
      int glyph;
      if (lead < 128) {
         glyph = lead - 32;
         // Newline and tab get glyphs 97 and 96, which sit just past the printable range 32 to 127
         // that maps to 0 to 95.
         if (lead == 10) {
            glyph = 97;
         } else if (lead == 9) {
            glyph = 96;
         }

         // Any other control character falls to glyph 0.
         if (glyph < 0) {
            glyph = 0;
         }
      } else {
         int trail = bytes[pos + 1] & 255;
         // Rows start at lead byte 176 and columns at trail byte 161, so the pair (176, 161)
         // becomes row 0, column 0.
         int row = lead - 176;
         int column = trail - 161;
         if (row < 0) {
            glyph = 0;
         } else {
            // For example, if gbIndex is {0, 3} and gbCodes holds {0, 5, 9, 2}, column 5 in row 0
            // is found at position 1 of the range [0, 3), and the glyph becomes kanjiMap[0][1] +
            // 98.
            int indexCount = this.gbIndex.length;
            int codeCount = this.gbCodes.length;
            short start = this.gbIndex[row];
            int end = row < indexCount - 1 ? this.gbIndex[row + 1] : codeCount;
            int found = indexOfShort(column, this.gbCodes, start, end);
            if (found < 0) {
               glyph = 0;
            } else {
               // A null row in kanjiMap or a position past its end lands here and yields glyph 0.
               try {
                  glyph = this.kanjiMap[row][found] + 98;
               } catch (Exception e) {
                  e.printStackTrace();
                  glyph = 0;
               }
            }
         }
      }

      return glyph;
   }

   /**
    * Frame 8 of animation 0, drawn after the slot icons so it lies on top of them.
    */
   private void drawSlotsCap(Graphics g, int x, int y) {
      Game.frameActor.setAction(0, false);
      Game.frameActor.draw(g, x, y, false, false, Game.frameActor.getFrameValue(8), 0);
   }

   /**
    * Draws a 3-pixel scroll bar at the right edge: end caps, a track, and a thumb sized and placed
    * from the static scrollOffset. Mode 5 passes the full list height as total and one row step as
    * visible.
    */
   private void drawScrollFrame(Graphics g, int x, int y, int width, int height, int total, int visible) {
      TileLayer.setClipRect(g, x, y, width, height);
      int barX = x + width - 3;
      int barY = y + 3 - 1;
      int barHeight = height - 4;
      GfxUtil.drawBorder(g, barX, y, 3, 3, 1, this.borderColor);
      GfxUtil.drawBorder(g, barX, y + height - 3, 3, 3, 1, this.borderColor);
      GfxUtil.drawBorder(g, barX, barY, 3, barHeight, 1, this.borderColor);
      GfxUtil.fillRect(g, barX + 1, barY + 1, 1, barHeight - 2, this.accentColor);
      // The thumb is at least 1 pixel tall. For example, a bar 110 high gives a barHeight of 106
      // and a 104-pixel inner track; with total 168 and visible 28 the thumb is 104 * 28 / 168 =
      // 17.
      int thumbHeight = (barHeight - 2) * visible / total;
      if (thumbHeight < 1) {
         thumbHeight = 1;
      }

      // Continuing the example, scrollOffset 56 puts the thumb at (104 - 17) * 56 / 140 + 1 = 35
      // pixels into the bar. total equal to visible would divide by zero here, which mode 5 avoids
      // because it only draws the bar when there are more than four rows.
      int thumbY = (barHeight - 2 - thumbHeight) * scrollOffset / (total - visible) + 1;
      // These six single pixels round off the top and bottom caps in the shadow colour.
      GfxUtil.fillRect(g, barX + 1, y + 0, 1, 1, this.shadowColor);
      GfxUtil.fillRect(g, barX + 0, y + 1, 1, 1, this.shadowColor);
      GfxUtil.fillRect(g, barX + 2, y + 1, 1, 1, this.shadowColor);
      GfxUtil.fillRect(g, barX + 1, y + height - 1, 1, 1, this.shadowColor);
      GfxUtil.fillRect(g, barX + 0, y + height - 2, 1, 1, this.shadowColor);
      GfxUtil.fillRect(g, barX + 2, y + height - 2, 1, 1, this.shadowColor);
      // The thumb fills the middle column of the 3-pixel bar.
      ++barX;
      GfxUtil.fillRect(g, barX, barY + thumbY, 1, thumbHeight, this.shadowColor);
   }

   /**
    * Opens mode 1, a scrolling text box at x and y; the title is stored but renderMode does not
    * draw it.
    */
   public static void showInfoBox(String title, String text, int x, int y, int width, int height, int color, boolean scroll) {
      mode = 1;
      labels = new String[]{title};
      panels = new ScrollingText[1];
      panels[0] = new ScrollingText(2, width, height, -16777216 | color, -16777216 | color, 16444329, 0);
      panels[0].setText(text, false);
      if (!scroll) {
         panels[0].scrolling = false;
      }

      layout = new short[]{(short)x, (short)y};
   }

   /**
    * Same as showInfoBox, except that altText is handed to the panel before the main text.
    */
   public static void showChoiceBox(
      String title, String text, String altText, int x, int y, int width, int height, int color, boolean scroll
   ) {
      mode = 1;
      labels = new String[]{title};
      panels = new ScrollingText[1];
      panels[0] = new ScrollingText(2, width, height, -16777216 | color, -16777216 | color, 16444329, 0);
      panels[0].setAltText(altText, false);
      panels[0].setText(text, false);
      if (!scroll) {
         panels[0].scrolling = false;
      }

      layout = new short[]{(short)x, (short)y};
   }

   /**
    * Draws four item slots of one page in order: base art, each slot's icon with a timer or
    * counter, then the cap frame on top. Slot s is centred at x + 12 + 24 * s.
    */
   public final void drawSlots(Graphics g, int x, int y, int page) {
      this.drawSlotsBase(g, x, y);
      TileLayer.resetClip(g);

      for (int slot = 0; slot < 4; ++slot) {
         // Each entry gives a kind and an index; page 1 uses entries 4 to 7 of the shared slot
         // table.
         int[] entry = GameSession.slotStatus[page * 4 + slot];
         int kind = entry[0];
         int index = entry[1];
         // Kind 2 refers to a unit fetched through bagItemAt, and kind 1 to an element of the skills
         // array; any other kind leaves the slot empty.
         if (kind == 2) {
            if (Game.player.bagItemAt(index) != null) {
               this.host
                  .drawIconStrip(g, Game.player.bagItemAt(index).price, x + 12 + slot * 24, y - 18, Game.player.bagItemAt(index).typeId);
               // The timer reads the static Item fields, so every kind 2 slot shows the same
               // progress.
               if (!Item.timerArmed) {
                  this.drawProgressBar(g, x + 12 + slot * 24, y - 6, Item.elapsed, Item.timeout);
               } else {
                  drawCounter(g, Game.player.bagItemAt(index).health, x + 12 + slot * 24, y - 18, 0, 0);
               }
            } else {
               // A unit that is gone also clears its slot in the shared table, so drawing changes
               // the state later pages and frames see.
               entry[0] = 0;
            }
         } else if (kind == 1) {
            this.host.drawIconStrip(g, Game.player.skills[index].level, x + 12 + slot * 24, y - 18, 5);
            if (!Game.player.skills[index].ready) {
               this.drawProgressBar(g, x + 12 + slot * 24, y - 6, Game.player.skills[index].cooldownElapsed, Game.player.skills[index].cooldown);
            }
         }
      }

      this.drawSlotsCap(g, x, y);
   }

   /**
    * Picks a digit strip and cell size by style and hands the number to drawDigits; align is the
    * layout code described there. Spacing stays 5 unless the style changes it.
    */
   public static void drawCounter(Graphics g, int value, int x, int y, int style, int align) {
      int spacing = 5;
      int digitHeight;
      int digitWidth;
      Image digits;
      switch (style) {
         case 0:
            digits = Game.getInstance().iconImages[style];
            digitHeight = 7;
            digitWidth = 5;
            break;
         case 1:
            digits = Game.getInstance().iconImages[style];
            digitHeight = 17;
            spacing = 10;
            digitWidth = 10;
            break;
         case 2:
            // Styles 2 and 3 load their strip on first use and cache it in iconImages, so later
            // calls skip the load.
            if (Game.getInstance().iconImages[style] == null) {
               digits = Game.openSpriteSheet("/num_mid.png");
               Game.getInstance().iconImages[style] = digits;
            } else {
               digits = Game.getInstance().iconImages[style];
            }

            digitWidth = 6;
            digitHeight = 8;
            break;
         case 3:
            if (Game.getInstance().iconImages[style] == null) {
               digits = Game.openSpriteSheet("/num_big.png");
               Game.getInstance().iconImages[style] = digits;
            } else {
               digits = Game.getInstance().iconImages[style];
            }

            digitWidth = 18;
            digitHeight = 26;
            spacing = 16;
            break;
         case 4:
            digits = Game.getInstance().iconImages[style];
            digitWidth = 12;
            digitHeight = 20;
            spacing = 10;
            break;
         // An unknown style passes a null image, so drawDigits draws nothing.
         default:
            spacing = 0;
            digitHeight = 0;
            digitWidth = 0;
            digits = null;
      }

      drawDigits(g, digits, value, x, y, digitWidth, digitHeight, align, spacing);
   }

   /**
    * Two overlapping fills of the border colour leave the four corner pixels bare, which gives
    * rounded corners; the inner fill then covers everything but a 1-pixel ring.
    */
   public static void drawBoxBorder(Graphics g, int x, int y, int width, int height, int borderColor, int fillColor) {
      TileLayer.setClipRect(g, x, y, width, height);
      g.setColor(borderColor);
      g.fillRect(x, y + 1, width, height - 2);
      g.fillRect(x + 1, y, width - 2, height);
      g.setColor(fillColor);
      g.fillRect(x + 1, y + 1, width - 2, height - 2);
   }

   /**
    * A 1-pixel outline with the corner pixels left out, plus one pixel just inside each corner, so
    * corners look rounded.
    */
   private static void drawRectOutline(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x + 1, y, width - 2, 1);
      g.fillRect(x + 1, y + (height - 1), width - 2, 1);
      g.fillRect(x, y + 1, 1, height - 2);
      g.fillRect(x + (width - 1), y + 1, 1, height - 2);
      g.fillRect(x + 1, y + 1, 1, 1);
      g.fillRect(x + (width - 2), y + 1, 1, 1);
      g.fillRect(x + 1, y + (height - 2), 1, 1);
      g.fillRect(x + (width - 2), y + (height - 2), 1, 1);
   }

   /**
    * A negative tile index means no tag; the tile is drawn 4 pixels below y with the clip cleared.
    */
   private static void drawTag(Graphics g, int tile, int x, int y) {
      if (tile > -1) {
         TileLayer.resetClip(g);
         Game game = Game.getInstance();
         game.drawIcon(g, tile, x, y + 4, 0, 36);
      }
   }

   /**
    * Fills inside a 1-pixel border with the alpha forced opaque, then draws the rounded outline on
    * top.
    */
   private void drawShadowBox(Graphics g, int x, int y, int width, int height, int outlineColor, int fillColor) {
      TileLayer.setClipRect(g, x, y, width, height);
      GfxUtil.fillRect(g, x + 1, y + 1, width - 2, height - 2, -16777216 | fillColor);
      drawRectOutline(g, x, y, width, height, outlineColor);
   }

   /**
    * Paints mode 2: an optional title tab, then the notice box and its text, using the slot order
    * written by showNotice.
    */
   private void drawTitledList(Graphics g) {
      if (labels[0] != null) {
         TileLayer.resetClip(g);
         int titleWidth = GfxUtil.textWidth(labels[0]);
         // The tab is right-aligned to the box with 10 pixels of padding each side. For example, a
         // 60-pixel title over a box 320 wide puts it at x 240.
         int titleX = layout[2] + layout[4] - titleWidth - 20;
         // The tab ends exactly on the box top. For example, box y 196 with a title height of 16
         // puts the tab at y 174, 22 pixels high.
         int titleY = layout[3] - layout[7] - 6;
         drawStyledFrame(g, 2, titleX, titleY, titleWidth + 20, layout[7] + 6, -1);
         g.setClip(titleX, titleY, titleWidth + 20, layout[7] + 6);
         GfxUtil.drawAlignedText(g, labels[0], 0, 0, titleX, titleY, titleWidth + 20, layout[7] + 6, 0, 3);
         // The tag tile is drawn only when there is a title, because this call sits inside the
         // title branch.
         drawTag(g, layout[6], 0, layout[3]);
      }

      drawStyledFrame(g, 2, layout[2], layout[3], layout[4], layout[5], -1);
      panels[0].paint(g, layout[0], layout[1]);
   }

   // Fills the part of the box not yet elapsed with triangles fanned out from its centre.
   private static void drawRoundSelector(Graphics g, int x, int y, int width, int height, int elapsed, int total) {
      // Divides the box border into 8 segments, each half a side long, and draws one triangle from
      // the centre per segment still remaining.
      int centerX = x + (width >> 1);
      int centerY = y + (height >> 1);
      int half = width >> 1;
      // For example, width 16 with elapsed 30 of 100 gives startSegment 2 and partial 8 * 8 * 30 /
      // 100 - 16 = 3, so the first remaining triangle starts 3 pixels into segment 2.
      int startSegment = elapsed * 8 / total;
      int partial = half * 8 * elapsed / total - half * startSegment;
      // Clamping keeps the partial edge within the half-side, so rounding can never push it past
      // the segment's end.
      int offset = partial < 0 ? 0 : partial > half ? half : partial;
      // The clip keeps the triangles one pixel inside the box.
      g.setClip(x + 1, y + 1, width - 2, height - 2);
      g.setColor(14069949);
      int edgeY = y;
      int edgeX = x;

      // When elapsed reaches total, startSegment is 8 and nothing is filled.
      for (int segment = startSegment; segment < 8; ++segment) {
         int cornerX = centerX + (width >> 1) * ringDirs[segment * 2];
         int cornerY = centerY + (height >> 1) * ringDirs[segment * 2 + 1];
         int shift;
         // Only the segment in progress starts part-way along its edge; later segments start at
         // their beginning.
         if (segment == startSegment) {
            shift = offset;
         } else {
            shift = 0;
         }

         // Each case puts the edge point on the border where that segment begins, moving
         // clockwise: along the top from the centre, down the right side, along the bottom
         // leftward, up the left side and back along the top.
         switch (segment) {
            case 0:
               edgeX = centerX + shift;
               edgeY = y;
               break;
            case 1:
               edgeX = x + width;
               edgeY = y + shift;
               break;
            case 2:
               edgeX = x + width;
               edgeY = centerY + shift;
               break;
            case 3:
               edgeX = x + width - shift;
               edgeY = y + height;
               break;
            case 4:
               edgeX = centerX - shift;
               edgeY = y + height;
               break;
            case 5:
               edgeY = y + height - shift;
               edgeX = x;
               break;
            case 6:
               edgeY = centerY - shift;
               edgeX = x;
               break;
            case 7:
               edgeX = x + shift;
               edgeY = y;
               break;
            default:
               break;
         }

         g.fillTriangle(centerX, centerY, cornerX, cornerY, edgeX, edgeY);
      }
   }

   /**
    * Frame 7 of animation 0, the first layer drawSlots paints.
    */
   private void drawSlotsBase(Graphics g, int x, int y) {
      Game.frameActor.setAction(0, false);
      Game.frameActor.draw(g, x, y, false, false, Game.frameActor.getFrameValue(7), 0);
   }

   /**
    * Maps a colour to an icon number after removing the alpha byte. Black and any unlisted colour
    * give 3, and white gives 2; for example, -1 masks to 16777215 and returns 2.
    */
   public static int colorToIcon(int color) {
      int icon = 3;
      int rgb = color & 16777215;
      if (rgb != 0) {
         if (rgb != 16777159 && rgb != 15896064 && rgb != 10347310 && rgb != 16757032) {
            if (rgb == 16777215) {
               icon = 2;
            } else if (rgb == 16259353 || rgb == 16711680 || rgb == 16711878) {
               icon = 5;
            } else if (rgb == 10104319 || rgb == 9699570) {
               icon = 4;
            }
         } else {
            icon = 1;
         }
      }

      return icon;
   }

   /**
    * Reads three tables in a fixed order, each as a variable-length unsigned count followed by its
    * values: the kanjiMap rows, then gbCodes, then gbIndex. decodeChar relies on that layout.
    */
   private void loadFontTables() throws IOException {
      DataInputStream stream = new DataInputStream(MIDPHelper.b("/fst.hy".getClass(), "/fst.hy"));
      short rows = Game.readVarUShort(stream);
      this.kanjiMap = new short[rows][];

      for (int row = 0; row < rows; ++row) {
         short size = Game.readVarUShort(stream);
         // Rows stored with size 0 are left null, and decodeChar turns a lookup in them into glyph
         // 0.
         if (size > 0) {
            this.kanjiMap[row] = new short[size];

            for (int i = 0; i < size; ++i) {
               this.kanjiMap[row][i] = Game.readVarUShort(stream);
            }
         }
      }

      short codeCount = Game.readVarUShort(stream);
      this.gbCodes = new short[codeCount];

      for (int i = 0; i < codeCount; ++i) {
         this.gbCodes[i] = Game.readVarUShort(stream);
      }

      short indexCount = Game.readVarUShort(stream);
      this.gbIndex = new short[indexCount];

      for (int i = 0; i < indexCount; ++i) {
         this.gbIndex[i] = Game.readVarUShort(stream);
      }

      stream.close();
   }

   /**
    * update() runs first, so a dialog closed this frame is already at mode -1 and is not painted
    * with its arrays cleared.
    */
   public final void updateAndDraw(Graphics g) {
      this.update();
      this.renderMode(g);
   }

   /**
    * Frame 0 of animation 13 from the shared frame actor, drawn unmirrored.
    */
   public final void drawSoftKey(Graphics g, int x, int y) {
      Game.frameActor.setAction(13, false);
      Game.frameActor.draw(g, x, y, false, false, Game.frameActor.getFrameValue(0), 0);
   }

   /**
    * Builds a layered border of six rounded outlines, then an inner panel of fixed size at offset
    * (11, 24) that does not scale with width or height, and finally corner art at all four
    * corners.
    */
   public final void drawFancyFrame(Graphics g, int x, int y, int width, int height) {
      TileLayer.setClipRect(g, x, y, width, height);
      GfxUtil.fillRect(g, x + 1, y + 1, width - 2, height - 2, -12224103);
      drawRectOutline(g, x, y, width, height, 655364);
      drawRectOutline(g, x + 1, y + 1, width - 2, height - 2, 16777215);
      drawRectOutline(g, x + 2, y + 2, width - 4, height - 4, 16777215);
      drawRectOutline(g, x + 3, y + 3, width - 6, height - 6, 0);
      drawRectOutline(g, x + 4, y + 4, width - 8, height - 8, 16777215);
      drawRectOutline(g, x + 5, y + 5, width - 10, height - 10, 655364);
      // The 154 by 169 inner panel has its own three outlines and a dark fill; the 140 by 155 box
      // drawn inside it is 7 pixels in from its edge.
      drawRectOutline(g, x + 11, y + 24, 154, 169, 655364);
      drawRectOutline(g, x + 11 + 1, y + 24 + 1, 152, 167, 16777215);
      drawRectOutline(g, x + 11 + 2, y + 24 + 2, 150, 165, 655364);
      GfxUtil.fillRect(g, x + 11 + 2, y + 24 + 2, 150, 165, -15122856);
      drawBoxBorder(g, x + 11 + 7, y + 24 + 7, 140, 155, 16777215, 12380656);
      this.drawArrow(g, x, y, false, false);
      this.drawArrow(g, x + width, y, true, false);
      this.drawArrow(g, x + width, y + height, true, true);
      this.drawArrow(g, x, y + height, false, true);
   }

   /**
    * Same rings and corners as drawStyledFrame style 0, but the fill colour is used as given,
    * alpha included.
    */
   public final void drawNestedFrame(Graphics g, int x, int y, int width, int height, int fillColor) {
      TileLayer.setClipRect(g, x, y, width, height);
      GfxUtil.fillRect(g, x + 1, y + 1, width - 2, height - 2, fillColor);
      g.setColor(276534);
      g.drawRect(x, y, width - 1, height - 1);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
      g.setColor(9756396);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      this.drawArrowPair(g, x, y, 20, false, false);
      this.drawArrowPair(g, x + width, y, 20, true, false);
      this.drawArrowPair(g, x, y + height, 20, false, true);
      this.drawArrowPair(g, x + width, y + height, 20, true, true);
   }

   /**
    * Draws one of four ring styles with a fill, where a fill of -1 picks each style's default
    * colour. Styles 0 to 2 then add corner art chosen per style; any other style gets only the
    * corners, using frame 20.
    */
   public final void drawStyledFrame(Graphics g, int style, int x, int y, int width, int height, int fillColor) {
      TileLayer.setClipRect(g, x, y, width, height);
      int cornerFrame = 20;
      if (style == 0) {
         if (fillColor == -1) {
            fillColor = 16444329;
         }

         GfxUtil.fillRect(g, x + 1, y + 1, width - 2, height - 2, -16777216 | fillColor);
         g.setColor(276534);
         g.drawRect(x, y, width - 1, height - 1);
         g.drawRect(x + 2, y + 2, width - 5, height - 5);
         g.setColor(9756396);
         g.drawRect(x + 1, y + 1, width - 3, height - 3);
         cornerFrame = 20;
      } else if (style == 1) {
         if (fillColor == -1) {
            fillColor = 16773342;
         }

         GfxUtil.fillRect(g, x + 1, y + 1, width - 2, height - 2, -16777216 | fillColor);
         g.setColor(1315860);
         g.drawRect(x, y, width - 1, height - 1);
         g.setColor(13731859);
         g.drawRect(x + 1, y + 1, width - 3, height - 3);
         g.setColor(9124109);
         g.drawRect(x + 2, y + 2, width - 5, height - 5);
         g.drawRect(x + 4, y + 4, width - 9, height - 9);
         g.setColor(15524917);
         g.drawRect(x + 3, y + 3, width - 7, height - 7);
         cornerFrame = 2;
      } else if (style == 2) {
         if (fillColor == -1) {
            fillColor = 16444329;
         }

         GfxUtil.fillRect(g, x + 1, y + 1, width - 2, height - 2, -16777216 | fillColor);
         g.setColor(657930);
         g.drawRect(x, y, width - 1, height - 1);
         g.setColor(13855750);
         g.drawRect(x + 1, y + 1, width - 3, height - 3);
         g.setColor(8795392);
         g.drawRect(x + 2, y + 2, width - 5, height - 5);
         cornerFrame = 4;
      } else if (style == 3) {
         if (fillColor == -1) {
            fillColor = 16444329;
         }

         // Style 3 fills one pixel further in, because it draws three full rings.
         GfxUtil.fillRect(g, x + 2, y + 2, width - 4, height - 4, -16777216 | fillColor);
         g.setColor(4784128);
         g.drawRect(x, y, width - 1, height - 1);
         g.drawRect(x + 2, y + 2, width - 5, height - 5);
         g.setColor(10849900);
         g.drawRect(x + 1, y + 1, width - 3, height - 3);
         // Style 3 returns before the corner art, so it has no corners.
         return;
      }

      // The same corner frame is mirrored so that it faces inward at each corner.
      this.drawArrowPair(g, x, y, cornerFrame, false, false);
      this.drawArrowPair(g, x + width, y, cornerFrame, true, false);
      this.drawArrowPair(g, x, y + height, cornerFrame, false, true);
      this.drawArrowPair(g, x + width, y + height, cornerFrame, true, true);
   }

   /**
    * Frame number frame of animation 0, flipped per axis; the frame helpers use it for corner
    * decorations.
    */
   public final void drawArrowPair(Graphics g, int x, int y, int frame, boolean flipX, boolean flipY) {
      Game.frameActor.setAction(0, false);
      Game.frameActor.draw(g, x, y, flipX, flipY, Game.frameActor.getFrameValue(frame), 0);
   }

   /**
    * A negative total draws nothing; otherwise a 16 by 16 timer is drawn with its top 12 pixels
    * above y. The long values are cast to int.
    */
   public final void drawProgressBar(Graphics g, int x, int y, long elapsed, long total) {
      if (total >= 0L) {
         drawRoundSelector(g, x, y - 12, 16, 16, (int)elapsed, (int)total);
      }
   }

   /**
    * Unlike most helpers, this advances the background actor after drawing, so every call moves
    * its animation on.
    */
   public final void drawTab(Graphics g, int x, int y, boolean flip) {
      Game.backgroundActor.setAction(8, false);
      Game.backgroundActor.draw(g, x, y, flip, false, Game.backgroundActor.frameImage, 0);
      Game.backgroundActor.advanceFrame();
   }

   /**
    * Vertical buttons use animation 12 and may flip vertically, horizontal ones use animation 11
    * and may flip horizontally; frame 0 is active and frame 1 is not.
    */
   public final void drawButton(Graphics g, int x, int y, boolean vertical, boolean flip, boolean active) {
      if (vertical) {
         Game.frameActor.setAction(12, false);
         Game.frameActor.draw(g, x, y, false, flip, Game.frameActor.getFrameValue(active ? 0 : 1), 0);
      } else {
         Game.frameActor.setAction(11, false);
         Game.frameActor.draw(g, x, y, flip, false, Game.frameActor.getFrameValue(active ? 0 : 1), 0);
      }
   }

   /**
    * Aligns within the box by anchor bits: 4 to the left and 8 to the right, otherwise centred
    * across; 16 to the top and 32 to the bottom, otherwise centred down, taking glyphs as 12
    * pixels tall.
    */
   public final void drawGlyphsAligned(Graphics g, short[] glyphs, int palette, int x, int y, int width, int height, int anchor, boolean colored) {
      int textWidth = GfxUtil.measureWidth(glyphs);
      this.drawGlyphs(
         g,
         glyphs,
         (anchor & 4) != 0 ? x : (anchor & 8) != 0 ? x + width - textWidth : x + (width - textWidth >> 1),
         (anchor & 16) != 0 ? y : (anchor & 32) != 0 ? y + height - 12 : y + (height - 12 >> 1),
         palette,
         colored
      );
   }

   // The first 36 bytes hold a 9-pixel lead glyph in two halves; the rest are glyphs of the given size.
   public final void drawLabeledBitmap(byte[] data, Graphics g, int size, int x, int y, int palette, int direction) {
      // Palette numbers here are 0 for palette0, 1 for palette2 and anything else for palette1,
      // which is not the numbering drawGlyphs uses.
      int[] colors;
      if (palette == 0) {
         colors = this.palette0;
      } else if (palette == 1) {
         colors = this.palette2;
      } else {
         colors = this.palette1;
      }

      int stepY = 0;

      // The lead glyph's two 18-byte halves are drawn 8 pixels apart, lowered 4 pixels in
      // horizontal layout.
      for (int part = 0; part < 2; ++part) {
         drawPixelMap(data, g, 9, x + part * 8, y + (direction == 0 ? 4 : 0), part * 18, colors);
      }

      int stepX;
      // Direction 0 runs the following glyphs rightwards from 18 pixels past x; direction 1 stacks
      // them downwards from 9 pixels below y. Any other direction draws them all at one spot.
      if (direction == 0) {
         x += 18;
         stepX = size;
      } else {
         stepX = 0;
      }

      if (direction == 1) {
         y += 9;
         stepY = size;
      }

      // Each glyph is taken as size rows of 2 bytes. For example, size 12 with 84 bytes of data
      // gives (84 - 36) / 24 = 2 glyphs.
      int count = (data.length - 36) / (size * 2);

      for (int i = 0; i < count; ++i) {
         drawPixelMap(data, g, size, x + i * stepX, y + i * stepY, i * (size * 2) + 36, colors);
      }
   }

   /**
    * Loads the glyph bitmaps and then the GB2312 lookup tables. Any exception is swallowed, which
    * can leave some of digitData, kanjiMap, gbCodes and gbIndex null.
    */
   public final void loadFont() {
      try {
         DataInputStream stream = new DataInputStream(MIDPHelper.b("/fd.hy".getClass(), "/fd.hy"));
         // Allocates 24 bytes for each glyph the stream reports, matching drawBitmap's stride, and
         // readFully requires all of them to be present.
         this.digitData = new byte[Game.readVarUShort(stream) * 24];
         stream.readFully(this.digitData);
         stream.close();
         this.loadFontTables();
      } catch (Exception e) {
      }
   }

   /**
    * A rounded box drawn with drawShadowBox's fixed outline and fill colours.
    */
   public final void drawEdged(Graphics g, int x, int y, int width, int height) {
      this.drawShadowBox(g, x, y, width, height, 655364, 1654360);
   }

   /**
    * A rounded box with a highlight along the top and left inner edges and a line at a fixed 16
    * pixels in, so it fits boxes of about 18 pixels.
    */
   public final void drawBevel(Graphics g, int x, int y, int width, int height) {
      drawBoxBorder(g, x, y, width, height, 342829, 0);
      g.setColor(11979977);
      g.fillRect(x + 2, y + 1, width - 4, 1);
      g.fillRect(x + 1, y + 2, 1, height - 4);
      g.setColor(5735035);
      g.fillRect(x + 2, y + 16, width - 4, 1);
      g.fillRect(x + 16, y + 2, 1, height - 4);
   }

   /**
    * Draws a stored glyph record in palette 1, placed by anchor. Width is estimated as 12 pixels
    * per glyph plus spacing between glyphs, although drawGlyphs itself advances by glyph type and
    * never reads spacing.
    */
   public final void drawTextRow(Graphics g, int textId, int x, int y, int spacing, int anchor) {
      if (textId >= 0) {
         short[] glyphs = Game.getDataRow(textId);
         int length = Game.getDataRow(textId).length;
         // Anchor 20 draws at x. 17 centres on x, 24 ends at x, and 3 also centres on x while
         // moving up half a glyph. For example, four glyphs with spacing 2 measure 54, so 17
         // starts 27 pixels left of x.
         if (anchor != 20) {
            if (anchor == 17) {
               x = x - (length * 12 + (length - 1) * spacing >> 1);
            } else if (anchor == 24) {
               x = x - (length * 12 + (length - 1) * spacing);
            } else if (anchor == 3) {
               y -= 6;
               x = x - (length * 12 + (length - 1) * spacing >> 1);
            }
         }

         TileLayer.resetClip(g);
         this.drawGlyphs(g, glyphs, x, y, 1, true);
      }
   }

   /**
    * Frame 1 of animation 0 when alternate is set, otherwise frame 0.
    */
   public final void drawIconPair(Graphics g, int x, int y, boolean alternate) {
      Game.frameActor.setAction(0, false);
      if (alternate) {
         Game.frameActor.draw(g, x, y, false, false, Game.frameActor.getFrameValue(1), 0);
      } else {
         Game.frameActor.draw(g, x, y, false, false, Game.frameActor.getFrameValue(0), 0);
      }
   }

   /**
    * Like drawLabeledBitmap without the lead glyph: every size * 2 bytes is one glyph, and a
    * trailing partial block is ignored.
    */
   public final void drawTilesAlt(byte[] data, Graphics g, int size, int x, int y, int palette, int direction) {
      int[] colors = palette == 0 ? this.palette0 : palette == 1 ? this.palette2 : this.palette1;
      int stepX = direction == 0 ? size : 0;
      int stepY = direction == 1 ? size : 0;
      int count = data.length / (size * 2);

      for (int i = 0; i < count; ++i) {
         drawPixelMap(data, g, size, x + i * stepX, y + i * stepY, i * (size * 2), colors);
      }
   }

   /**
    * Draws an 8-bar meter centred on centerX, lighting the first Game.keyMode bars and adding
    * arrows on both sides.
    */
   public final void drawStrengthMeter(Graphics g, int centerX, int y, int style) {
      int barWidth;
      if (style == 0) {
         barWidth = 10;
      } else {
         barWidth = 3;
      }

      // Style 0 gives step 12 and a total width of 94, so bars start at centerX - 47. Bar i is 2i
      // + 2 tall, and all bars share the bottom edge y + 18.
      int step = barWidth + 2;
      int totalWidth = step * 8 - 2;
      int left = centerX - (totalWidth >> 1);
      int bottom = y + 2 + 14;

      for (int i = 0; i < 8; ++i) {
         if (i < Game.keyMode) {
            g.setColor(13578260);
         } else {
            g.setColor(5066057);
         }

         g.fillRect(step * i + left, bottom - i * 2, barWidth, i * 2 + 2);
      }

      // Style 0 draws the focus unit's animation 7 on both sides, mirrored on the right; style 1
      // draws horizontal buttons instead.
      if (style == 0) {
         Game.focusUnit.setAction(7, false);
         Game.focusUnit.draw(g, left - 2, bottom - 5, false, false, Game.focusUnit.frameImage, 0);
         Game.focusUnit.draw(g, left + totalWidth + 2, bottom - 5, true, false, Game.focusUnit.frameImage, 0);
      } else {
         this.drawButton(g, left - 4, bottom - 6, false, true, true);
         this.drawButton(g, left + totalWidth + 4, bottom - 6, false, false, true);
      }
   }

   /**
    * Frame 0 of animation 3 from the shared frame actor.
    */
   public final void drawAnim3Frame(Graphics g, int x, int y) {
      Game.frameActor.setAction(3, false);
      Game.frameActor.draw(g, x, y, false, false, Game.frameActor.getFrameValue(0), 0);
   }

   /**
    * A style 3 frame that is 56 high for style 0 and 54 high otherwise.
    */
   public final void drawMarker(Graphics g, int x, int y, int width, int style) {
      if (style == 0) {
         this.drawStyledFrame(g, 3, x, y, width, 56, -1);
      } else {
         this.drawStyledFrame(g, 3, x, y, width, 54, -1);
      }
   }

   /**
    * Converts text to glyph indices, decoding the GB2312 bytes one or two at a time.
    */
   public final short[] toGlyphs(String text) {
      byte[] bytes = GfxUtil.toGb2312Bytes(text);
      // One glyph per byte is the most possible, so the buffer never overflows; it is trimmed to
      // the real count afterwards.
      short[] glyphs = new short[bytes.length];
      int pos = 0;
      int count = 0;

      while (pos < bytes.length) {
         glyphs[count++] = (short)this.decodeChar(bytes, pos);
         // ASCII characters take one byte, GB2312 characters two
         if ((bytes[pos] & 255) < 128) {
            pos++;
         } else {
            pos += 2;
         }
      }

      // For example, one ASCII letter followed by one Chinese character is 3 bytes, which gives 2
      // glyphs.
      short[] result = new short[count];
      System.arraycopy(glyphs, 0, result, 0, count);
      return result;
   }

   /**
    * Frame 10 of animation 0 from the shared frame actor.
    */
   public final void drawAnim0Frame10(Graphics g, int x, int y) {
      Game.frameActor.setAction(0, false);
      Game.frameActor.draw(g, x, y, false, false, Game.frameActor.getFrameValue(10), 0);
   }

   /**
    * Frame number frame of animation 0, drawn through drawMirrored with both flips off.
    */
   public final void drawAnim0FramePlain(Graphics g, int x, int y, int frame) {
      Game.frameActor.setAction(0, false);
      Game.frameActor.drawFrame(false, g, x, y, false, false, Game.frameActor.getFrameValue(frame), 0);
   }

   /**
    * Draws animation 10 once at each corner, mirrored to face inward; width and height are the
    * distances between opposite corners.
    */
   public final void drawCorners(Graphics g, int x, int y, int width, int height) {
      Game.frameActor.setAction(10, false);
      Game.frameActor.draw(g, x, y, false, false, Game.frameActor.frameImage, 0);
      Game.frameActor.draw(g, x + width, y, true, false, Game.frameActor.frameImage, 0);
      Game.frameActor.draw(g, x, y + height, false, true, Game.frameActor.frameImage, 0);
      Game.frameActor.draw(g, x + width, y + height, true, true, Game.frameActor.frameImage, 0);
   }

   public final void drawAnim4Frame(Graphics g, int x, int y, int frame) {
      Game.frameActor.setAction(4, false);
      Game.frameActor.draw(g, x, y, false, false, Game.frameActor.getFrameValue(frame), 0);
   }

   /**
    * Like drawCorners but with the corner actor and animation 9, and it then advances that actor,
    * so each call moves the animation on.
    */
   public final void drawCornersAlt(Graphics g, int x, int y, int width, int height) {
      Game.hudImageD.setAction(9, false);
      Game.hudImageD.draw(g, x, y, false, false, Game.hudImageD.frameImage, 0);
      Game.hudImageD.draw(g, x + width, y, true, false, Game.hudImageD.frameImage, 0);
      Game.hudImageD.draw(g, x, y + height, false, true, Game.hudImageD.frameImage, 0);
      Game.hudImageD.draw(g, x + width, y + height, true, true, Game.hudImageD.frameImage, 0);
      Game.hudImageD.advanceFrame();
   }

   public final void drawAnim5Frame(Graphics g, int x, int y, int frame) {
      Game.frameActor.setAction(5, false);
      Game.frameActor.draw(g, x, y, false, false, Game.frameActor.getFrameValue(frame), 0);
   }

   /**
    * Reads a count, then one short size per entry, then each entry's bytes in that order. Any
    * exception is swallowed, which can leave frames partly filled or null.
    */
   public final void loadMaskTable() {
      try {
         DataInputStream stream = new DataInputStream(MIDPHelper.b("/mf.hy".getClass(), "/mf.hy"));
         short count = stream.readShort();
         int[] sizes = new int[count];
         this.frames = new byte[count][];

         int i;
         for (i = 0; i < count; i++) {
            sizes[i] = stream.readShort();
         }

         for (i = 0; i < count; i++) {
            this.frames[i] = new byte[sizes[i]];
            stream.readFully(this.frames[i]);
         }

         stream.close();
      } catch (Exception e) {
      }
   }

   public final void drawAnim2Frame(Graphics g, int x, int y, int frame) {
      Game.frameActor.setAction(2, false);
      Game.frameActor.draw(g, x, y, false, false, Game.frameActor.getFrameValue(frame), 0);
   }

   /**
    * Releases the blocks read by loadMaskTable.
    */
   public final void clearFrames() {
      this.frames = (byte[][])null;
   }

   /**
    * Advances the active dialog one frame. It returns the mode 4 or 5 selection as it stood before
    * this frame's key handling, and -1 in other modes.
    */
   public final short update() {
      short selection = -1;
      switch (mode) {
         case 0:
            // The countdown from showHint. For example, a duration of 90 closes on the 91st
            // update, unless a key held earlier closes it first.
            --layout[2];
            if (Game.isKeyPressed(65568) || layout[2] < 0) {
               Game.clearCounters();
               Game.frozen = false;
               Game.bossDone = false;
               reset();
            }
            break;
         case 1:
            panels[0].advance();
            break;
         case 2:
            // The notice closes when its panel reports that it has finished. The Game flags reset
            // depends on the value of messageTimer.
            if (panels[0].advance()) {
               Game.clearCounters();
               reset();
               if (Game.messageTimer == -300 || Game.messageTimer == -101) {
                  Game.frozen = false;
                  Game.bossDone = false;
                  if (Game.showDialog) {
                     Game.showDialog = false;
                     this.host.resetScreen();
                  }
               } else {
                  Game.frozen = false;
               }
            }
            break;
         case 3:
            panels[0].advance();
            break;
         case 4:
            // Both move keys wrap around the ends of the list.
            selection = layout[0];
            if (Game.isKeyPressed(16388)) {
               --layout[0];
               if (layout[0] < 0) {
                  layout[0] = (short)(labels.length - 1);
               }
            } else if (Game.isKeyPressed(33024)) {
               ++layout[0];
               if (layout[0] >= labels.length) {
                  layout[0] = 0;
               }
            } else if (!Game.isKeyPressed(65568) && !Game.isKeyPressed(131072)) {
               if (Game.isKeyPressed(262144)) {
                  PurchaseFlow.closeShop();
                  reset();
               }
            } else {
               Game.clearCounters();
               PurchaseFlow.beginStage(layout[0]);
               reset();
            }
            break;
         case 5:
            // In this mode the selection, the first visible row and the scroll bar offset move
            // together on each key press, and scrollTick is zeroed.
            selection = layout[0];
            if (Game.isKeyPressed(16388)) {
               if (labels != null) {
                  // Wraps the bar offset. For example, six rows give a list height of 168, so
                  // moving back from 0 lands on 140.
                  scrollOffset -= layout[13];
                  if (scrollOffset < 0) {
                     scrollOffset = layout[12] - layout[13];
                  }

                  --layout[0];
                  if (layout[0] < 0) {
                     layout[0] = (short)(labels.length - 1);
                     // Wrapping to the last row shows the final page. For example, with 6 items
                     // and 4 rows, the first visible row becomes 2.
                     layout[15] = (short)(layout[0] - (layout[14] - 1));
                  }

                  // Moving above the window scrolls it up so the selected row is the top one.
                  if (layout[0] >= 0 && layout[0] < layout[15]) {
                     layout[15] = layout[0];
                     if (layout[15] < 0) {
                        layout[15] = 0;
                     }
                  }

                  scrollTick = 0;
               }
            } else if (Game.isKeyPressed(33024)) {
               if (labels != null) {
                  // Moving forward from the last bar position, 140 of 168, wraps the offset back
                  // to 0.
                  scrollOffset += layout[13];
                  if (scrollOffset + layout[13] > layout[12]) {
                     scrollOffset = 0;
                  }

                  ++layout[0];
                  if (layout[0] >= labels.length) {
                     layout[0] = 0;
                     layout[15] = 0;
                  }

                  // Moving below the window scrolls it down. For example, with 4 rows and the
                  // window starting at 0, selecting row 4 moves it to start at 1.
                  if (layout[0] - layout[15] > layout[14] - 1) {
                     layout[15] = (short)(layout[0] - (layout[14] - 1));
                  }

                  scrollTick = 0;
               }
            } else if (Game.isKeyPressed(65568) || Game.isKeyPressed(131072)) {
               // Counters are cleared before the menu action is handed to the active ForgeMenu,
               // which is expected to close or replace the dialog.
               Game.clearCounters();
               ((ForgeMenu)this.host.activeScreen).handleMenuAction(menuId, layout[0]);
            } else if (Game.isKeyPressed(262144)) {
               Game.clearCounters();
               ((ForgeMenu)this.host.activeScreen).closeDialog();
            }
            break;
         case 6:
            panels[0].advance();
      }

      return selection;
   }

   /**
    * Paints the active dialog from the layout slots that its show* method wrote; mode -1 draws
    * nothing.
    */
   public final void renderMode(Graphics g) {
      switch (mode) {
         case 0:
            // The hint frame pads the text by 10 pixels on every side.
            drawStyledFrame(g, 1, layout[0] - 10, layout[1] - 10, panels[0].contentWidth + 20, panels[0].scrollRange + 20, -1);
            TileLayer.resetClip(g);
            panels[0].paint(g, layout[0], layout[1]);
            break;
         case 1:
         case 3:
            panels[0].paint(g, layout[0], layout[1]);
            break;
         case 2:
            this.drawTitledList(g);
            break;
         // Rows are fontHeight + 6 high, and the selected one gets a highlighted frame 10 pixels
         // wider at each side.
         case 4: {
            TileLayer.resetClip(g);
            panels[0].paint(g, layout[1], layout[2]);
            int rowHeight = GfxUtil.fontHeight + 6;

            for (int i = 0; i < labels.length; ++i) {
               short rowX = layout[4];
               int rowY = layout[5] + rowHeight * i;
               if (i == layout[0]) {
                  drawFrame(g, rowX - 10, rowY + 1, layout[3] + 20, rowHeight - 2, true);
               }

               String label = labels[i];
               GfxUtil.drawAlignedText(g, label, -1, -16777216, rowX, rowY + 1, layout[3], rowHeight - 2, 0, 3);
            }
            break;
         }
         // Draws the frame, the title, the visible window of rows and, when the list scrolls, the
         // bar.
         case 5: {
            drawStyledFrame(g, 2, layout[6], layout[7], layout[8], layout[9], 12380656);
            panels[0].paint(g, layout[1], layout[2]);
            short rowHeight = layout[16];

            // Only rows from layout[15] through the next layout[14] are drawn, each clipped to its
            // own cell.
            for (int i = layout[15]; i < layout[15] + layout[14]; ++i) {
               short rowX = layout[4];
               int rowY = layout[5] + (i - layout[15]) * rowHeight;
               g.setClip(rowX, rowY, layout[3], rowHeight);
               boolean selected = false;
               boolean overflows;
               if (layout[3] < GfxUtil.textWidth(labels[i])) {
                  overflows = true;
               } else {
                  overflows = false;
               }

               int textShift;
               if (i == layout[0]) {
                  // Long labels of the selected row scroll horizontally.
                  if (overflows) {
                     // An overflowing selected label moves 2 pixels a frame. After passing its
                     // width it restarts at minus the row width, and the shift is applied only
                     // above 6, so it holds at the start. For example, a row 100 wide holds for 53
                     // frames after each wrap.
                     scrollTick += 2;
                     if (scrollTick > GfxUtil.textWidth(labels[i])) {
                        scrollTick = -layout[3];
                     }

                     textShift = scrollTick > 6 ? scrollTick : 0;
                  } else {
                     textShift = 0;
                  }

                  // Short lists frame only the selected row; lists of three or more rows frame
                  // every row, with the selected one highlighted.
                  if (layout[14] < 3) {
                     drawFrame(g, rowX, rowY + 1, layout[3], rowHeight - 2, true);
                  }

                  selected = true;
               } else {
                  textShift = 0;
               }

               if (layout[14] > 2) {
                  drawFrame(g, rowX, rowY + 1, layout[3], rowHeight - 2, selected);
               }

               // The selected row's text uses its own opaque colour, and the clip trims 4 pixels
               // at each side.
               int textColor = i == layout[0] ? -881152 : -16777216;
               g.setClip(rowX + 4, rowY, layout[3] - 8, rowHeight);
               GfxUtil.drawAlignedText(g, labels[i], textColor, -16777216, rowX + 4 - textShift, rowY + 1, layout[3] - 8, rowHeight - 2, 0, overflows ? 6 : 3);
            }

            // The bar sits 9 pixels in from the frame's right edge, level with the first row.
            if (layout[10] == 1) {
               this.drawScrollFrame(g, layout[6] - 6, layout[5], layout[8], layout[11], layout[12], layout[13]);
            }
            break;
         }
         case 6:
            // Matches showBanner's box, widened 10 pixels at each side and 20 above and below,
            // filled with a fixed colour.
            drawStyledFrame(g, 2, layout[2] - 10, layout[3] - 20, layout[4] + 20, layout[5] + 40, 1654360);
            TileLayer.resetClip(g);
            panels[0].paint(g, layout[0], layout[1]);
      }
   }
}
