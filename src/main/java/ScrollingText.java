/*
 * Lays out a string into wrapped lines with inline style markers and draws a window of them into a
 * box, either as plain text measured through GfxUtil or as glyph codes from Game.hud. setText
 * picks layoutPlain or layoutMarkup; each fills lines or shortLines plus markers, works out
 * totalHeight, pageHeight and scrollRange, and resets scrollOffset. advance is called once per
 * tick and moves scrollOffset by keys (mode 0), by whole pages with a line reveal (mode 1) or on
 * its own (mode 2). paint then draws from scrollOffset. setAltText must come before setText when
 * the text holds the insert escape, and setScrollSpeed must follow setText because it divides by
 * lineSpacing.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import com.solravia.midp.lcdui.Graphics;

public final class ScrollingText {
   /**
    * Pixels the line reveal uncovers per paint call, taken from Game.glyphWidth when the class
    * loads.
    */
   public static final int SCROLL_STEP;
   /**
    * Text spliced in at each backtick-% escape by layoutPlain; it must be non-null when such an
    * escape appears.
    */
   public String pendingText;
   /**
    * Result of layoutPlain, one string per wrapped line; read only while isRich is false.
    */
   private String[] lines;
   private short[][] shortLines;
   /**
    * Distance between the tops of two lines: fontHeight plus padding for plain text, plus two more
    * pixels for markup.
    */
   private int lineSpacing;
   /**
    * Wrap width: maxWidth, or maxWidth minus 5 once the scroll bar is needed; with flag bit 1 it
    * is then cut down to the widest laid-out line.
    */
   public int lineWidth;
   /**
    * Width of the background fill; the scroll bar is drawn in its last 5 pixels.
    */
   public int contentWidth;
   public int fontHeight;
   /**
    * Height of all lines with no padding after the last one, e.g. 3 lines at spacing 14 with
    * padding 2 give 40.
    */
   private int totalHeight;
   /**
    * View height rounded down to whole lines; one page in mode 0 and mode 1.
    */
   private int pageHeight;
   /**
    * Height of the box that paint clips to and fills.
    */
   public int scrollRange;
   public int padding = 2;
   private int maxWidth;
   /**
    * Count of consecutive mode 0 advance calls with any scroll key held; set back to 0 when none
    * is held.
    */
   private int holdCount = 0;
   /**
    * Pixel distance from the top of the text to the top of the box; in mode 2 it can be negative,
    * which pushes the text down.
    */
   private int scrollOffset;
   /**
    * Mode 2 ticks to wait before auto scrolling starts; init sets 20 and layout never resets it,
    * so only the first pass waits.
    */
   public int pauseTicks;
   public boolean isRich = false;
   /**
    * Key masks for Game.isKeyPressed: index 0 line up, 1 line down, 2 page up, 3 page down or
    * finish in mode 0, 4 next page in mode 1.
    */
   public int[] keyCodes = new int[]{16388, 33024, 4112, 33024, 65568};
   /**
    * 0 scrolls by keys, 1 turns pages with a reveal, 2 scrolls automatically; any other value
    * leaves advance doing nothing.
    */
   public int mode;
   /**
    * Reveal state made by setScrollSpeed: [0] row being revealed, [1] pixels revealed in that row,
    * [2] arrow blink counter, [3] rows per page.
    */
   private int[] scrollState;
   /**
    * When 1, paint covers the rows not yet revealed and advances the reveal.
    */
   private int animation;
   private int viewHeight;
   /**
    * One entry per style change, in text order: {line index, offset inside that line, style,
    * color, shadow, fontStyle}; the values apply from that offset on.
    */
   private int[][] markers;
   private boolean wrapEnabled = true;
   public int bgColor;
   public int scrollBarColor = -10066330;
   public int thumbColor = -5592406;
   /**
    * Glyph codes spliced in at escape code 5 by layoutMarkup.
    */
   private short[] pendingMarkup;
   public int defaultShadow;
   public int defaultColor;
   public int defaultStyle = 0;
   /**
    * Bit 1 shrinks the width to the widest line, bit 2 sizes the box to whole lines, bit 4 makes
    * the box as tall as the text and never adds a scroll bar.
    */
   public int flags;
   public int fontStyle = 6;
   /**
    * Growable buffer holding the markup line being built; only the first writePos entries are
    * valid.
    */
   private short[] charBuffer;
   private int writePos;
   /**
    * Set when the layout was restarted narrower because the text overflows the view; paint then
    * draws the scroll bar.
    */
   public boolean scrolling;
   /**
    * Only set when neither flag bit 2 nor bit 4 is on; while true, mode 2 does not move.
    */
   public boolean fitsInView = false;
   /**
    * Pixels added to scrollOffset per tick in mode 2 once the pause is over.
    */
   public int scrollStep = 1;
   /**
    * Font selected with GfxUtil.initFontCache during plain layout and paint; the previous font is
    * restored afterwards.
    */
   public int fontId = 8;

   /**
    * Same as the full constructor with a padding of 2 pixels between lines.
    */
   public ScrollingText(int mode, int maxWidth, int viewHeight, int defaultColor, int defaultShadow, int bgColor, int flags) {
      this.init(mode, maxWidth, viewHeight, defaultColor, defaultShadow, bgColor, flags, 2);
   }

   public ScrollingText(int mode, int maxWidth, int viewHeight, int defaultColor, int defaultShadow, int bgColor, int flags, int padding) {
      this.init(mode, maxWidth, viewHeight, defaultColor, defaultShadow, bgColor, flags, padding);
   }

   /**
    * Empties the markup line by resetting the count only; takeBuffer copies just the first
    * writePos entries, so stale entries do no harm.
    */
   private void resetWriter() {
      this.writePos = 0;
   }

   /**
    * Drops the code just appended, used when it made the line too wide.
    */
   private void decrementWriter() {
      this.writePos--;
   }

   /**
    * Leaves scrollState unset; setScrollSpeed creates it, and mode 1 advance and the reveal in
    * paint need it.
    */
   private void init(int mode, int maxWidth, int viewHeight, int defaultColor, int defaultShadow, int bgColor, int flags, int padding) {
      this.mode = mode;
      this.maxWidth = maxWidth;
      this.viewHeight = viewHeight;
      this.defaultColor = defaultColor;
      this.defaultShadow = defaultShadow;
      this.bgColor = bgColor;
      this.flags = flags;
      this.padding = padding;
      this.markers = new int[0][];
      this.wrapEnabled = true;
      this.pauseTicks = 20;
   }

   /**
    * Builds lines in one pass over the characters: a newline ends a line, a backtick starts an
    * escape, other characters are appended and the line is broken once it gets wider than
    * lineWidth. If the lines outgrow the view in mode 0, the whole pass restarts at a narrower
    * width.
    */
   private void layoutPlain(String text) {
      // Layout measures with fontId, so the current font is saved here and restored at the end.
      int savedFont = GfxUtil.fontCache.getSize();
      GfxUtil.initFontCache(this.fontId);
      this.clearLines();
      this.isRich = false;
      this.fontHeight = GfxUtil.fontHeight;
      this.lineSpacing = this.fontHeight + this.padding;
      Vector lineList = new Vector();
      this.lineWidth = this.maxWidth;
      this.scrolling = false;
      // Escapes replace this array with longer or shorter copies, so its length can change inside
      // the loop.
      char[] chars = text.toCharArray();
      StringBuffer buffer = new StringBuffer();
      int style = this.defaultStyle;
      int color = this.defaultColor;
      int shadow = this.defaultShadow;
      int fontStyle = this.fontStyle;

      for(int pos = 0; pos < chars.length; ++pos) {
         if (chars[pos] == '\n') {
            lineList.addElement(buffer.toString());
            buffer.setLength(0);
         } else if (chars[pos] == '`') {
            // backtick escapes: %, n and t rewrite the text, anything else starts a style marker
            char code = chars[pos + 1];
            switch(code) {
            // Replaces the two escape characters with pendingText and steps pos back so the
            // inserted text is scanned next, escapes included; "a`%b" with "XY" becomes "aXYb".
            case '%': {
               int oldLength = chars.length;
               int insertLength = this.pendingText.length();
               char[] expanded = new char[oldLength - 2 + insertLength];
               System.arraycopy(chars, 0, expanded, 0, pos);
               System.arraycopy(this.pendingText.toCharArray(), 0, expanded, pos, insertLength);
               // Copies the rest after the escape; its length equals oldLength minus pos minus 2.
               System.arraycopy(chars, pos + 2, expanded, pos + insertLength, expanded.length - pos - insertLength);
               --pos;
               chars = expanded;
               continue;
            }
            // Turns the escape letter into a newline and deletes the backtick, so the next pass at
            // the same pos sees an ordinary line break: "a`nb" becomes "a", newline, "b".
            case 'n': {
               int oldLength = chars.length;
               chars[pos + 1] = '\n';
               char[] shortened = new char[oldLength - 1];
               System.arraycopy(chars, 0, shortened, 0, pos);
               System.arraycopy(chars, pos + 1, shortened, pos, shortened.length - pos);
               --pos;
               chars = shortened;
               continue;
            }
            // Same as the n escape, but leaves a tab, which is later written as four spaces.
            case 't': {
               int oldLength = chars.length;
               chars[pos + 1] = '\t';
               char[] shortened = new char[oldLength - 1];
               System.arraycopy(chars, 0, shortened, 0, pos);
               System.arraycopy(chars, pos + 1, shortened, pos, shortened.length - pos);
               --pos;
               chars = shortened;
               continue;
            }
            // Every other code adds a marker at the current line and buffer length; an unknown
            // code still adds one with unchanged values, and since pos is not advanced its letter
            // is laid out as text.
            default:
               int markerCount = this.markers.length;
               int[][] oldMarkers = this.markers;
               this.markers = new int[markerCount + 1][];
               System.arraycopy(oldMarkers, 0, this.markers, 0, markerCount);
               this.markers[markerCount] = new int[6];
               this.markers[markerCount][0] = lineList.size();
               this.markers[markerCount][1] = buffer.length();
               // Resets all four values to the defaults and skips the letter.
               if (code == 'd') {
                  style = this.defaultStyle;
                  color = this.defaultColor;
                  shadow = this.defaultShadow;
                  fontStyle = this.fontStyle;
                  ++pos;
               } else if (code == 'c') {
                  // Reads the six characters after the letter as hex RGB and forces the top byte
                  // on, e.g. "`cFF0000" gives 0xFFFF0000; pos moves past the letter and the six
                  // digits.
                  color = Integer.valueOf(new String(chars, pos + 2, 6), 16) | -16777216;
                  pos += 7;
               } else if (code == 'b') {
                  shadow = Integer.valueOf(new String(chars, pos + 2, 6), 16) | -16777216;
                  pos += 7;
               } else if (code == 's') {
                  // The letter after s picks a style or font style; an unknown letter changes
                  // nothing, and both characters are consumed either way.
                  switch(chars[pos + 2]) {
                  case 'A':
                     style = 495;
                     break;
                  case 'C':
                     style = 170;
                     break;
                  case 'H':
                     fontStyle = 3;
                     break;
                  case 'L':
                     fontStyle = 6;
                     break;
                  case 'N':
                     style = 0;
                     break;
                  case 'R':
                     fontStyle = 10;
                     break;
                  case 'S':
                     style = 256;
                  }

                  pos += 2;
               }

               this.markers[markerCount][2] = style;
               this.markers[markerCount][3] = color;
               this.markers[markerCount][4] = shadow;
               this.markers[markerCount][5] = fontStyle;
               break;
            }
         } else {
            if (chars[pos] == '\t') {
               buffer.append("    ");
            } else {
               buffer.append(chars[pos]);
            }

            // On overflow the last character is removed and pos stepped back, so it begins the
            // next line.
            if (GfxUtil.textWidth(buffer.toString()) > this.lineWidth) {
               buffer.setLength(buffer.length() - 1);
               --pos;
               lineList.addElement(buffer.toString());
               buffer.setLength(0);
            }
         }

         // text does not fit: restart the layout with room for the scroll bar
         if (this.mode == 0 && !this.scrolling && (this.flags & 4) == 0) {
            // Lines are counted as in the totalHeight formula below.
            int usedHeight = lineList.size() * this.lineSpacing - this.padding;
            // Also restarts when the lines fill the view exactly but text remains; pos -1 makes
            // the loop start again at 0 with the already expanded text.
            if (usedHeight > this.viewHeight || usedHeight == this.viewHeight && pos < chars.length) {
               this.scrolling = true;
               pos = -1;
               this.lineWidth = this.maxWidth - 5;
               lineList.removeAllElements();
               this.markers = new int[0][];
               style = this.defaultStyle;
               color = this.defaultColor;
               shadow = this.defaultShadow;
               fontStyle = this.fontStyle;
            }
         }
      }

      // The last line is always added, so empty text gives one empty line and a trailing newline
      // gives a trailing empty line.
      lineList.addElement(buffer.toString());
      this.lines = new String[lineList.size()];
      lineList.copyInto(this.lines);
      this.totalHeight = this.lines.length * this.lineSpacing - this.padding;
      // Flag bit 1: the width becomes the widest line, plus 5 for the scroll bar when it is shown.
      if ((this.flags & 1) != 0) {
         this.lineWidth = 0;

         for(int index = 0; index < this.lines.length; ++index) {
            int width = GfxUtil.textWidth(this.lines[index]);
            if (width > this.lineWidth) {
               this.lineWidth = width;
            }
         }

         this.contentWidth = this.lineWidth;
         if (this.scrolling) {
            this.contentWidth += 5;
         }
      } else {
         this.contentWidth = this.maxWidth;
      }

      if ((this.flags & 4) != 0) {
         this.scrollRange = this.totalHeight;
         this.pageHeight = this.totalHeight;
      } else {
         // With viewHeight 60, padding 2 and spacing 14: 62 / 14 = 4 lines, so pageHeight is 56.
         this.pageHeight = (this.viewHeight + this.padding) / this.lineSpacing * this.lineSpacing;
         if ((this.flags & 2) != 0) {
            // Text that fits sets the box to its height; otherwise the box is whole lines, 56 - 2
            // = 54 in the example above.
            this.scrollRange = this.totalHeight <= this.viewHeight ? this.totalHeight : this.pageHeight - this.padding;
         } else {
            this.scrollRange = this.viewHeight;
            this.fitsInView = this.totalHeight <= this.viewHeight;
         }
      }

      if (this.mode == 2) {
      }

      this.scrollOffset = 0;
      GfxUtil.initFontCache(savedFont);
   }

   /**
    * Line width in pixels for either layout; the reveal uses it to know when a row is complete.
    */
   private int lineWidthAt(int index) {
      return this.isRich ? GfxUtil.measureWidth(this.shortLines[index]) : GfxUtil.textWidth(this.lines[index]);
   }

   /**
    * Drops only the data of the kind last laid out, chosen by isRich before the caller changes it,
    * and starts a new empty marker list.
    */
   private void clearLines() {
      if (this.isRich) {
         if (this.shortLines != null) {
            this.markers = (int[][])null;
            this.markers = new int[0][];
            this.shortLines = (short[][])null;
            this.scrollState = null;
            this.charBuffer = null;
         }
      } else if (this.lines != null) {
         this.markers = (int[][])null;
         this.markers = new int[0][];
         this.lines = null;
         this.scrollState = null;
      }

   }

   /**
    * Grows the buffer when the next write would not fit.
    */
   private void appendChar(int value) {
      int needed = this.writePos + 1;
      if (needed > this.charBuffer.length) {
         this.growBuffer(needed);
      }

      this.charBuffer[this.writePos++] = (short)value;
   }

   /**
    * The markup version of layoutPlain, working on codes from Game.richFont. It uses a fixed
    * 12-pixel font height plus 2 more pixels between lines. The special codes are 97 for a line
    * break, 64 for an escape and 96 for a tab.
    */
   private void layoutMarkup(String text) {
      // Unlike layoutPlain, this method does not switch to fontId before measuring.
      this.fontHeight = 12;
      short[] codes = Game.hud.toGlyphs(text);
      this.clearLines();
      this.isRich = true;
      this.lineSpacing = this.fontHeight + this.padding + 2;
      Vector lineList = new Vector();
      this.lineWidth = this.maxWidth;
      this.scrolling = false;
      // A new 20-entry buffer for each layout; appendChar grows it as needed.
      this.charBuffer = new short[20];
      this.resetWriter();
      int style = this.defaultStyle;
      int color = this.defaultColor;
      int shadow = this.defaultShadow;
      int fontStyle = this.fontStyle;

      for(int pos = 0; pos < codes.length; ++pos) {
         if (codes[pos] == 97) {
            lineList.addElement(this.takeBuffer());
            this.resetWriter();
         } else if (codes[pos] == 64) {
            // escape code: 5, 84 and 97 rewrite the text, anything else starts a style marker
            short code = codes[pos + 1];
            switch(code) {
            // Splices pendingMarkup in place of the two escape codes and rescans from the same
            // position, as the % escape does in plain text.
            case 5: {
               int oldLength = codes.length;
               int insertLength = this.pendingMarkup.length;
               short[] expanded = new short[oldLength - 2 + insertLength];
               System.arraycopy(codes, 0, expanded, 0, pos);
               System.arraycopy(this.pendingMarkup, 0, expanded, pos, insertLength);
               System.arraycopy(codes, pos + 2, expanded, pos + insertLength, expanded.length - pos - insertLength);
               --pos;
               codes = expanded;
               continue;
            }
            // Leaves tab code 96 after deleting the escape code.
            case 84: {
               int oldLength = codes.length;
               codes[pos + 1] = 96;
               short[] shortened = new short[oldLength - 1];
               System.arraycopy(codes, 0, shortened, 0, pos);
               System.arraycopy(codes, pos + 1, shortened, pos, shortened.length - pos);
               --pos;
               codes = shortened;
               continue;
            }
            // Deletes the escape code and keeps 97, so the escaped form also ends the line.
            case 97: {
               int oldLength = codes.length;
               codes[pos + 1] = 97;
               short[] shortened = new short[oldLength - 1];
               System.arraycopy(codes, 0, shortened, 0, pos);
               System.arraycopy(codes, pos + 1, shortened, pos, shortened.length - pos);
               --pos;
               codes = shortened;
               continue;
            }
            default:
               int markerCount = this.markers.length;
               int[][] oldMarkers = this.markers;
               this.markers = new int[markerCount + 1][];
               System.arraycopy(oldMarkers, 0, this.markers, 0, markerCount);
               this.markers[markerCount] = new int[6];
               this.markers[markerCount][0] = lineList.size();
               this.markers[markerCount][1] = this.writePos;
               switch(code) {
               // Skips the code and six digits without reading them, so shadow keeps its value.
               case 66:
                  pos += 7;
                  break;
               // Reads six codes as a hex color; if the parse throws, color keeps its previous
               // value.
               case 67:
                  int start = pos + 2;

                  try {
                     color = UiKit.parseGbHex(codes, start, 6);
                  } catch (UnsupportedEncodingException e) {
                     e.printStackTrace();
                  }

                  pos += 7;
                  break;
               case 68:
                  style = this.defaultStyle;
                  color = this.defaultColor;
                  shadow = this.defaultShadow;
                  fontStyle = this.fontStyle;
                  ++pos;
                  break;
               case 83:
                  switch(codes[pos + 2]) {
                  case 33:
                     style = 495;
                     break;
                  case 35:
                     style = 170;
                     break;
                  case 40:
                     fontStyle = 3;
                     break;
                  case 44:
                     fontStyle = 6;
                     break;
                  case 46:
                     style = 0;
                     break;
                  case 50:
                     fontStyle = 10;
                     break;
                  case 51:
                     style = 256;
                  }

                  pos += 2;
                  break;
               // Unknown code: the marker keeps the current values and the code itself is laid out
               // as text on the next pass.
               default:
                  break;
               }

               this.markers[markerCount][2] = style;
               this.markers[markerCount][3] = color;
               this.markers[markerCount][4] = shadow;
               this.markers[markerCount][5] = fontStyle;
               break;
            }
         } else {
            // A tab becomes four zero codes.
            if (codes[pos] == 96) {
               this.appendChar(0);
               this.appendChar(0);
               this.appendChar(0);
               this.appendChar(0);
            } else {
               this.appendChar(codes[pos]);
            }

            // Same overflow rule as layoutPlain: drop the last code and start the next line with
            // it.
            if (GfxUtil.measureRange(this.charBuffer, 0, this.writePos) > this.lineWidth) {
               this.decrementWriter();
               --pos;
               lineList.addElement(this.takeBuffer());
               this.resetWriter();
            }
         }

         // text does not fit: restart the layout with room for the scroll bar
         if (this.mode == 0 && !this.scrolling && (this.flags & 4) == 0) {
            int usedHeight = lineList.size() * this.lineSpacing - this.padding;
            if (usedHeight > this.viewHeight || usedHeight == this.viewHeight && pos < codes.length) {
               this.scrolling = true;
               pos = -1;
               this.lineWidth = this.maxWidth - 5;
               lineList.removeAllElements();
               this.markers = new int[0][];
               style = this.defaultStyle;
               color = this.defaultColor;
               shadow = this.defaultShadow;
               fontStyle = this.fontStyle;
            }
         }
      }

      lineList.addElement(this.takeBuffer());
      this.shortLines = new short[lineList.size()][];
      lineList.copyInto(this.shortLines);
      this.totalHeight = this.shortLines.length * this.lineSpacing - this.padding;
      if ((this.flags & 1) != 0) {
         this.lineWidth = 0;

         for(int index = 0; index < this.shortLines.length; ++index) {
            int width = GfxUtil.measureRange(this.shortLines[index], 0, this.shortLines[index].length);
            if (width > this.lineWidth) {
               this.lineWidth = width;
            }
         }

         this.contentWidth = this.lineWidth;
         if (this.scrolling) {
            this.contentWidth += 5;
         }
      } else {
         this.contentWidth = this.maxWidth;
      }

      if ((this.flags & 4) != 0) {
         this.scrollRange = this.totalHeight;
         this.pageHeight = this.totalHeight;
      } else {
         this.pageHeight = (this.viewHeight + this.padding) / this.lineSpacing * this.lineSpacing;
         if ((this.flags & 2) != 0) {
            this.scrollRange = this.totalHeight <= this.viewHeight ? this.totalHeight : this.pageHeight - this.padding;
         } else {
            this.scrollRange = this.viewHeight;
            this.fitsInView = this.totalHeight <= this.viewHeight;
         }
      }

      if (this.mode == 2) {
      }

      this.scrollOffset = 0;
   }

   /**
    * Grows to 5 entries more than the current length, or to minSize if that is larger; a 20-entry
    * buffer needing 21 becomes 25.
    */
   private void growBuffer(int minSize) {
      int grown = this.charBuffer.length + 5;
      if (grown < 0) {
         minSize = 0;
      } else if (minSize <= grown) {
         minSize = grown;
      }

      short[] resized = new short[minSize];
      System.arraycopy(this.charBuffer, 0, resized, 0, this.writePos);
      this.charBuffer = resized;
   }

   /**
    * Returns an exact-length copy, so the stored line is not changed when the buffer is reused.
    */
   private short[] takeBuffer() {
      short[] copy = new short[this.writePos];
      System.arraycopy(this.charBuffer, 0, copy, 0, this.writePos);
      return copy;
   }

   /**
    * Also resets the reveal to its start; rows per page is computed like pageHeight, (60 + 2) / 14
    * = 4 in the example above.
    */
   public final void setScrollSpeed(int animation) {
      this.animation = animation;
      this.scrollState = new int[4];
      this.scrollState[3] = (this.viewHeight + this.padding) / this.lineSpacing;
   }

   /**
    * Saves the clip, clips to the text area, fills the background, draws lines from scrollOffset
    * until the visible height is passed, then the reveal cover, then restores clip and font and
    * draws the scroll bar outside the text clip.
    */
   public final void paint(Graphics g, int x, int y) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(x, y, this.lineWidth, this.scrollRange);
      GfxUtil.fillRect(g, x, y, this.contentWidth, this.scrollRange, this.bgColor);
      int lineY;
      int lineIndex;
      if (this.mode == 2 && this.scrollOffset < 0) {
         lineY = -this.scrollOffset;
         lineIndex = 0;
      } else {
         lineIndex = this.scrollOffset / this.lineSpacing;
         lineY = -this.scrollOffset % this.lineSpacing;
      }

      int visibleHeight;
      // Mode 1 draws only whole page lines; the others fill the box.
      if (this.mode == 1) {
         visibleHeight = this.pageHeight;
      } else {
         visibleHeight = this.scrollRange;
      }

      int savedFont = GfxUtil.fontCache.getSize();
      GfxUtil.initFontCache(this.fontId);
      if (this.isRich) {
         int color = this.defaultColor;
         int fontStyle = this.fontStyle;
         int markerIndex;

         // Finds the last marker on an earlier line so that drawing starts in the right style.
         for(markerIndex = this.markers.length - 1; markerIndex >= 0; --markerIndex) {
            if (this.markers[markerIndex][0] < lineIndex) {
               color = this.markers[markerIndex][3];
               fontStyle = this.markers[markerIndex][5];
               break;
            }
         }

         // Points at the first marker not yet applied: after the found marker, or 0 when none was
         // found.
         markerIndex = markerIndex + 1;

         while(lineIndex < this.shortLines.length && lineY < visibleHeight) {
            int start = 0;
            int drawX = x;
            int lastMarker = markerIndex;

            // Draws the text before each marker of this line in the style so far, then switches to
            // the marker's values.
            for(int m = markerIndex; m < this.markers.length; ++m) {
               if (this.markers[m][0] == lineIndex) {
                  short[] segment = GfxUtil.copyShortRange(this.shortLines[lineIndex], start, this.markers[m][1]);
                  start = this.markers[m][1];
                  Game.hud.drawGlyphsAligned(g, segment, UiKit.colorToIcon(color), drawX, y + lineY, this.lineWidth, this.fontHeight, fontStyle, this.wrapEnabled);
                  // A switch into font style 10 from another one starts the next part at the left
                  // edge instead of after the previous part.
                  if (fontStyle != this.markers[m][5] && this.markers[m][5] == 10) {
                     drawX = x;
                  } else {
                     drawX += GfxUtil.measureWidth(segment);
                  }

                  color = this.markers[m][3];
                  fontStyle = this.markers[m][5];
                  lastMarker = m;
               }
            }

            if (this.shortLines[lineIndex] != null) {
               Game.hud.drawGlyphsAligned(g, GfxUtil.copyShortRange(this.shortLines[lineIndex], start, this.shortLines[lineIndex].length), UiKit.colorToIcon(color), drawX, y + lineY, this.lineWidth, this.fontHeight, fontStyle, this.wrapEnabled);
            }

            ++lineIndex;
            lineY += this.lineSpacing;
            // The next line resumes at the last marker used here; rescanning it is harmless
            // because its line index is now lower.
            markerIndex = lastMarker;
         }
      } else {
         int style = this.defaultStyle;
         int color = this.defaultColor;
         int shadow = this.defaultShadow;
         int fontStyle = this.fontStyle;
         int markerIndex;

         for(markerIndex = this.markers.length - 1; markerIndex >= 0; --markerIndex) {
            if (this.markers[markerIndex][0] < lineIndex) {
               style = this.markers[markerIndex][2];
               color = this.markers[markerIndex][3];
               shadow = this.markers[markerIndex][4];
               fontStyle = this.markers[markerIndex][5];
               break;
            }
         }

         markerIndex = markerIndex + 1;

         while(lineIndex < this.lines.length && lineY < visibleHeight) {
            int start = 0;
            int drawX = x;
            int lastMarker = markerIndex;

            for(int m = markerIndex; m < this.markers.length; ++m) {
               if (this.markers[m][0] == lineIndex) {
                  String segment = this.lines[lineIndex].substring(start, this.markers[m][1]);
                  start = this.markers[m][1];
                  GfxUtil.drawAlignedText(g, segment, color, shadow, drawX, y + lineY, this.lineWidth, this.fontHeight, style, fontStyle);
                  if (fontStyle != this.markers[m][5] && this.markers[m][5] == 10) {
                     drawX = x;
                  } else {
                     drawX += GfxUtil.textWidth(segment);
                  }

                  style = this.markers[m][2];
                  color = this.markers[m][3];
                  shadow = this.markers[m][4];
                  fontStyle = this.markers[m][5];
                  lastMarker = m;
               }
            }

            // Draws what remains of the line after its last marker.
            GfxUtil.drawAlignedText(g, this.lines[lineIndex].substring(start, this.lines[lineIndex].length()), color, shadow, drawX, y + lineY, this.lineWidth, this.fontHeight, style, fontStyle);
            lineY += this.lineSpacing;
            ++lineIndex;
            markerIndex = lastMarker;
         }
      }

      // line-by-line reveal: cover the not yet revealed part of each row
      if (this.animation == 1) {
         g.setColor(this.bgColor);
         // Text line shown in the top row: rows per page times offset over pageHeight, e.g. 4 * 56
         // / 56 = 4 after one page.
         int firstLine = this.scrollState[3] * this.scrollOffset / this.pageHeight;

         for(int row = 0; row < this.scrollState[3]; ++row) {
            // Rows after the current one are fully covered.
            if (row > this.scrollState[0]) {
               g.fillRect(x, this.lineSpacing * row + y, this.lineWidth, this.fontHeight + 1);
            } else if (row == this.scrollState[0]) {
               // The current row stays covered to the right of the revealed width, which grows by
               // SCROLL_STEP per paint until the line width is reached; then the next row starts.
               // Rows past the last line finish at once.
               g.fillRect(this.scrollState[1] + x, this.lineSpacing * row + y, this.lineWidth - this.scrollState[1], this.fontHeight + 1);
               if (row + firstLine <= (this.isRich ? this.shortLines.length : this.lines.length) - 1 && this.scrollState[1] < this.lineWidthAt(row + firstLine)) {
                  this.scrollState[1] += SCROLL_STEP;
               } else {
                  this.scrollState[0]++;
                  this.scrollState[1] = 0;
               }
            }
         }

         // Once all rows are shown, a small triangle below the right edge blinks: the counter runs
         // 0 to 7 and the arrow is drawn for 0 to 3.
         if (this.scrollState[0] > this.scrollState[3] - 1) {
            g.setColor(16711680);
            if (this.scrollState[2] < 4) {
               int arrowX = this.maxWidth + x - 2;
               int arrowY = this.viewHeight + y + 5;
               // The clip opened for the arrow is undone by the restore below.
               g.setClip(arrowX - 5, arrowY - 5, 10, 10);
               g.setColor(0);
               g.fillTriangle(arrowX, arrowY, arrowX - 5, arrowY - 5, arrowX + 5, arrowY - 5);
               g.setColor(16711680);
               g.fillTriangle(arrowX, arrowY - 1, arrowX - 3, arrowY - 4, arrowX + 3, arrowY - 4);
            }

            if (this.scrollState[2] > 6) {
               this.scrollState[2] = 0;
            } else {
               this.scrollState[2]++;
            }
         }
      }

      GfxUtil.initFontCache(savedFont);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      // The bar sits in the last 5 pixels of contentWidth: a 5x5 box at each end holding a
      // three-pixel arrow, and a track between them.
      if (this.scrolling) {
         int barX = this.contentWidth + x - 5;
         int trackY = y + 5 - 1;
         int trackHeight = this.scrollRange - 8;
         GfxUtil.drawBorder(g, barX, y, 5, 5, 1, this.scrollBarColor);
         GfxUtil.drawBorder(g, barX, this.scrollRange + y - 5, 5, 5, 1, this.scrollBarColor);
         GfxUtil.drawBorder(g, barX, trackY, 5, trackHeight, 1, this.scrollBarColor);
         // Thumb length follows the shown share of the text; with scrollRange 54 and totalHeight
         // 110 the track is 46 and the thumb 44 * 54 / 110 = 21.
         int thumbHeight = (trackHeight - 2) * this.scrollRange / this.totalHeight;
         if (thumbHeight < 1) {
            thumbHeight = 1;
         }

         // Thumb position follows scrollOffset over the scrollable distance; offset 28 of 56 gives
         // (44 - 21) * 28 / 56 = 11, plus 1 for the track border.
         int thumbOffset = (trackHeight - 2 - thumbHeight) * this.scrollOffset / (this.totalHeight - this.scrollRange);
         ++thumbOffset;
         GfxUtil.fillRect(g, barX + 2, y + 1, 1, 1, this.thumbColor);
         GfxUtil.fillRect(g, barX + 1, y + 2, 1, 1, this.thumbColor);
         GfxUtil.fillRect(g, barX + 3, y + 2, 1, 1, this.thumbColor);
         GfxUtil.fillRect(g, barX + 2, this.scrollRange + y - 2, 1, 1, this.thumbColor);
         GfxUtil.fillRect(g, barX + 1, this.scrollRange + y - 3, 1, 1, this.thumbColor);
         GfxUtil.fillRect(g, barX + 3, this.scrollRange + y - 3, 1, 1, this.thumbColor);
         ++barX;
         GfxUtil.fillRect(g, barX, trackY + thumbOffset, 3, thumbHeight, this.thumbColor);
      }

   }

   /**
    * Runs the chosen layout; setScrollSpeed must be called again afterwards for modes that use the
    * reveal.
    */
   public final void setText(String text, boolean rich) {
      if (rich) {
         this.layoutMarkup(text);
      } else {
         this.layoutPlain(text);
      }

   }

   // returns true when there is no text or the end of the text has been reached
   public final boolean advance() {
      boolean reachedEnd = false;
      if (this.isRich) {
         if (this.shortLines == null || this.shortLines.length == 0) {
            return true;
         }
      } else if (this.lines == null || this.lines.length == 0) {
         return true;
      }

      // Any mode other than 0, 1 and 2 leaves the offset alone and returns false.
      switch(this.mode) {
      case 0:
         // Only the first held key in the order line up, line down, page up, page down has effect;
         // each call with it held moves once.
         if (this.holdCount > 5 && (Game.isKeyPressed(this.keyCodes[0])) || (Game.isKeyPressed(this.keyCodes[0]))) {
            this.scrollOffset -= this.lineSpacing;
         } else if (this.holdCount > 5 && Game.isKeyPressed(this.keyCodes[1]) || (Game.isKeyPressed(this.keyCodes[1]))) {
            this.scrollOffset += this.lineSpacing;
         } else if (this.holdCount > 5 && Game.isKeyPressed(this.keyCodes[2]) || (Game.isKeyPressed(this.keyCodes[2]))) {
            this.scrollOffset -= this.pageHeight;
         } else if (this.holdCount > 5 && Game.isKeyPressed(this.keyCodes[3]) || (Game.isKeyPressed(this.keyCodes[3]))) {
            // Page down at the bottom ends the text instead of moving.
            if (this.scrollOffset == this.totalHeight - this.scrollRange) {
               return true;
            }

            this.scrollOffset += this.pageHeight;
         }

         if (Game.isKeyPressed(this.keyCodes[0] | this.keyCodes[1] | this.keyCodes[2] | this.keyCodes[3])) {
            ++this.holdCount;
         } else {
            this.holdCount = 0;
         }

         // Clamps the offset to 0 .. totalHeight - scrollRange; the clamp to 0 runs last, so text
         // shorter than the box stays at 0.
         if (this.scrollOffset + this.scrollRange > this.totalHeight) {
            this.scrollOffset = this.totalHeight - this.scrollRange;
         }

         if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
         }
         break;
      // The first press while rows are still being revealed shows the whole page; the next press
      // turns the page and restarts the reveal.
      case 1:
         if (Game.isKeyPressed(this.keyCodes[4])) {
            if (this.scrollState[0] < this.scrollState[3]) {
               this.scrollState[0] = this.scrollState[3];
               this.scrollState[1] = 0;
               break;
            }

            this.scrollState[0] = 0;
            this.scrollState[1] = 0;
            this.scrollOffset += this.pageHeight;
            // With totalHeight 110 and pageHeight 56, offset goes 0 to 56, then 112 is past the
            // end, so it returns to 56 and reports the end.
            reachedEnd = this.scrollOffset >= this.totalHeight;
            if (reachedEnd) {
               this.scrollOffset -= this.pageHeight;
               return true;
            }
         }
         break;
      case 2:
         if (!this.fitsInView) {
            if (this.pauseTicks > 0) {
               --this.pauseTicks;
            } else {
               this.scrollOffset += this.scrollStep;
            }
         }

         reachedEnd = this.scrollOffset >= this.totalHeight;
         if (reachedEnd) {
            // Restarting at minus the box height lets the text scroll in again from below.
            this.scrollOffset = -this.scrollRange;
            return true;
         }
      }

      return false;
   }

   /**
    * Stores the text used by the insert escape in the next layout of the same kind.
    */
   public final void setAltText(String text, boolean rich) {
      if (rich) {
         this.pendingMarkup = Game.hud.toGlyphs(text);
      } else {
         this.pendingText = text;
      }

   }

   static {
      SCROLL_STEP = Game.glyphWidth;
   }
}
