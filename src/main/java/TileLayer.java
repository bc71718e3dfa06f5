/*
 * Loads animation layers from three resources read side by side and draws their frames onto a
 * 320x240 screen. loadMasked or loadSelected walks the frame data in /an.hy and the per-layer
 * entries in /gf.hy in the same index order, skipping each unwanted layer in both by the lengths
 * in their offset tables. It then reads the image or run-length pixel section of each kept layer.
 * Layers live in the static layers array and share the static images slots, which refCounts tracks
 * so a slot is cleared once its count is zero and clearUnusedImages runs. drawFrame and
 * drawLayerFrame place each tile of a frame, mirroring offsets for flips, culling tiles off screen
 * and clipping to each tile, either blitting a rectangle of an image (format 0) or decoding runs
 * through a color table (format 1).
 */
import com.nokia.mid.ui.DirectUtils;
import com.solravia.midp.lcdui.Graphics;
import com.solravia.midp.lcdui.Image;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * Holds one layer's cell table, frames and pixel data; format 0 layers draw from a shared image
 * picked by imageIndex, format 1 layers carry run-length pixels and color tables.
 */
public final class TileLayer {

    /**
     * Maps a tile's variant number to the index in layers whose cells drawLayerFrame draws
     * instead; read from the head of /an.hy by loadMasked.
     */
    public static byte[] layerMap;
    /**
     * Cumulative entry positions in /gf.hy read by openDataStream; entry i spans offsetsA[i] to
     * offsetsA[i + 1], which skipLayer uses.
     */
    private static int[] offsetsA;
    /**
     * Length table read by readOffsets from /gf.hy after the layer entries; for an unloaded layer
     * i, offsetsB[i + 1] - offsetsB[i] bytes are skipped together with one Game chunk.
     */
    private static int[] offsetsB;
    /**
     * The open /gf.hy stream during a load; closeStream sets it back to null.
     */
    public static DataInputStream dataStream;
    private static int entryCount;
    /**
     * Loaded layers by index, with null for layers not loaded; allocated by loadMasked with the
     * count from /an.hy and dropped by releaseAll.
     */
    public static TileLayer[] layers;
    /**
     * Images shared between format 0 layers through their imageIndex.
     */
    public static Image[] images = new Image[46];
    /**
     * Per slot, how many loaded layers hold that image: raised by loadSection, lowered by
     * releaseData.
     */
    private static byte[] refCounts = new byte[46];
    /**
     * Both masks turn the signed shorts of frameData and frames into unsigned values, so a stored
     * -1 reads back as 65535.
     */
    private static int alphaMask = 65535;
    private static int indexMask = 65535;
    /**
     * Set by drawLayerFrame when the chosen palette set has more than two entries.
     */
    public static boolean useAlternate = false;
    public static int alternateCounter = 0;
    /**
     * Cell, x, y and flip bits of the last remapped tile drawn by drawLayerFrame; all -1 after
     * resetTransform.
     */
    public static short[] transformParams = new short[4];
    /**
     * Decode target for format 1 tiles, grown by clearRowBuffer and reused by every draw.
     */
    private static int[] rowBuffer = new int[0];
    /**
     * Kept all zero at the same length as rowBuffer, so copying it clears rowBuffer.
     */
    private static int[] emptyBuffer = new int[0];
    /**
     * Returned by getAnchorA and overwritten by its next call.
     */
    private static short[] anchorABuffer = new short[4];
    private static int frameLength = 0;
    /**
     * Returned by getAnchorB and overwritten by its next call.
     */
    private static short[] anchorBBuffer = new short[4];
    /**
     * For format 0, true when cell x and y are stored as 16-bit values rather than single bytes.
     */
    private boolean compactFlag;
    /**
     * Per-cell table: four shorts (srcX, srcY, width, height) for format 0, two (width, height)
     * for format 1.
     */
    private short[] frameData;
    public short index;
    public short imageIndex;
    /**
     * 0 draws rectangles of a shared image, 1 decodes run-length pixels.
     */
    private byte format;
    /**
     * Mask for the color index in a run byte, equal to 255 >> (8 - bitsA).
     */
    private int bitMask;
    private boolean wideCoords;
    private boolean hasOffsets = false;
    /**
     * Signed x and y per cell, applied only when this layer stands in for a remapped tile.
     */
    private byte[] offsetDeltas;
    /**
     * Tables of 16-bit entries whose high byte gives a stride and low byte a value.
     */
    private short[][] tileData;
    /**
     * Number of low bits in a run byte that hold the color index, and the shift that yields the
     * run length.
     */
    private short bitsA;
    /**
     * Number of color tables, i.e. rows of lookupRows and drawCache.
     */
    private short rowCount;
    private short columns;
    /**
     * Decoded format 1 cells as images, indexed by color table then cell; filled on demand by
     * drawLayerFrame.
     */
    private Image[][] drawCache;
    private byte[] pixelData;
    /**
     * Start of each cell's runs in pixelData, read back unsigned.
     */
    private short[] rowStarts;
    /**
     * Raw 16-bit color entries, columns per table, table after table.
     */
    private short[] cellIndices;
    private int[][] lookupRows;
    /**
     * Per frame, one byte per tile: -1 draws from this layer, other values pick a layer through
     * layerMap.
     */
    public byte[][] variants;
    /**
     * Per frame, four shorts per tile (cell, flip flags, x, y) followed by two four-short anchor
     * records.
     */
    private short[][] frames;

    /**
     * Reads this layer's entry from /gf.hy, so it must follow openDataStream and run in layer
     * order, since entries lie back to back. Layout: format byte, one skipped byte, image slot, a
     * flag byte for format 0 only, an offsets flag and a cell count. Read errors are swallowed and
     * leave the tables partly filled.
     */
    private void readHeader() {
        try {
            DataInputStream in = dataStream;
            this.format = (byte) Game.readUnsignedByte(in);
            in.skip(1L);
            this.imageIndex = (short) Game.readUnsignedByte(in);
            if (this.format == 0) {
                // Only bit 0 counts; set means cell x and y below are 16-bit.
                this.compactFlag = (Game.readUnsignedByte(in) & 1) != 0;
            }
            boolean hasOffsets = (byte) Game.readUnsignedByte(in) != 0;
            this.hasOffsets = hasOffsets;
            short count = Game.readShort(in);
            if (this.format == 0) {
                this.frameData = new short[(count * 4)];
            } else {
                this.frameData = new short[(count * 2)];
            }
            if (this.hasOffsets) {
                this.offsetDeltas = new byte[(count * 2)];
            }
            for (int i = 0; i < count; i++) {
                if (this.format == 0) {
                    if (this.compactFlag) {
                        this.frameData[(i * 4)] = Game.readShort(in);
                        this.frameData[(i * 4 + 1)] = Game.readShort(in);
                    } else {
                        this.frameData[(i * 4)] = (short) Game.readUnsignedByte(in);
                        this.frameData[(i * 4 + 1)] = (short) Game.readUnsignedByte(in);
                    }
                    this.frameData[(i * 4 + 2)] = (short) Game.readUnsignedByte(in);
                    this.frameData[(i * 4 + 3)] = (short) Game.readUnsignedByte(in);
                } else {
                    this.frameData[(i * 2)] = (short) Game.readUnsignedByte(in);
                    this.frameData[(i * 2 + 1)] = (short) Game.readUnsignedByte(in);
                }
                if (this.hasOffsets) {
                    // Read unsigned then cast, so a stored 255 becomes -1 as a signed offset.
                    this.offsetDeltas[(i * 2)] = (byte) Game.readUnsignedByte(in);
                    this.offsetDeltas[(i * 2 + 1)] = (byte) Game.readUnsignedByte(in);
                }
            }
        } catch (Exception e1) {
        }
    }

    // Maps the flip flags to the horizontal (8192) and vertical (16384) flip bits of DirectGraphics.
    public static int combineFlags(boolean flipX, boolean flipY) {
        return (flipX) ? ((flipY) ? 24576 : 8192) : ((flipY) ? 16384 : 0);
    }

    /**
     * Releases every loaded layer, then clears image slots whose count fell to zero; the layers
     * array itself is dropped, so the next loadMasked allocates a new one.
     */
    public static void releaseAll() {
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    layers[i].releaseData();
                    layers[i] = null;
                }
            }
        }
        layers = null;
        clearUnusedImages();
        dataStream = null;
        offsetsA = null;
        offsetsB = null;
    }

    /**
     * Needs layers allocated; an index already empty only triggers the image sweep.
     */
    public static void releaseIndex(int i) {
        if (layers[i] != null) {
            layers[i].releaseData();
            layers[i] = null;
        }
        clearUnusedImages();
    }

    /**
     * Packs flipX into bit 0 and flipY into bit 1 of the last slot, so flipY alone gives 2.
     */
    private static void setTransform(int cell, int x, int y, boolean flipX, boolean flipY) {
        transformParams[0] = (short) cell;
        transformParams[1] = (short) x;
        transformParams[2] = (short) y;
        transformParams[3] = (short) ((flipY ? 1 : 0) << 1 | (flipX ? 1 : 0));
    }

    /**
     * Loads each layer whose bit is set in mask and releases loaded layers whose bit is clear; a
     * layer still loaded and still wanted is skipped rather than reread. Any exception ends the
     * load silently.
     */
    public static void loadMasked(long mask) {
        try {
            DataInputStream raw = new DataInputStream(MIDPHelper.b("/an.hy".getClass(), "/an.hy"));
            byte flagPreset = Game.readByte(raw);
            layerMap = new byte[flagPreset];
            for (int i = 0; i < flagPreset; i++) {
                layerMap[i] = Game.readByte(raw);
            }
            short layerCount = Game.readShort(raw);
            // One extra slot so entry i's length is offsets[i + 1] - offsets[i]; offsets 0, 40, 95
            // give lengths 40 and 55.
            int[] offsets = new int[layerCount + 1];
            for (int i = 0; i < layerCount + 1; i++) {
                offsets[i] = Game.readUShort(raw);
            }
            if (layers == null) {
                layers = new TileLayer[layerCount];
            }
            // The complement releases every loaded layer outside mask, dropping its image count
            // before new images load.
            releaseMaskedLayers(layerCount, 0xffffffffffffffffL ^ mask);
            // Positions /gf.hy at its first layer entry so the loop reads /an.hy and /gf.hy in
            // step.
            openDataStream();
            for (int i = 0; i < layerCount; i++) {
                if ((1L << i & mask) != 0L) {
                    if (layers[i] == null) {
                        TileLayer tl = new TileLayer();
                        layers[i] = tl;
                        tl.index = (short) i;
                        tl.readFrames(raw);
                        // readFrames consumes this layer's /an.hy bytes and readHeader its /gf.hy
                        // entry; every index must be read or skipped in both streams to keep them
                        // aligned.
                        tl.readHeader();
                        attachLayer(tl, i);
                    } else {
                        // Already loaded: skip its bytes in both streams so later layers stay
                        // aligned.
                        raw.skip(offsets[i + 1] - offsets[i]);
                        skipLayer(i);
                    }
                } else {
                    raw.skip(offsets[i + 1] - offsets[i]);
                    skipLayer(i);
                    if (layers[i] != null) {
                        layers[i].releaseData();
                        layers[i] = null;
                    }
                }
            }
            raw.close();
            clearUnusedImages();
            // /gf.hy now sits past all layer entries, where the section length table starts.
            readOffsets();
            Game.openDataStream("/ad.hy");
            loadSections();
            Game.closeResourceStream();
            closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Restores a full 320x240 clip, the screen size every draw here culls against.
     */
    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Draws the width x height rectangle at (srcX, srcY) of src to (x, y) by clipping to the
     * target and drawing the whole image shifted. With a horizontal flip the mirrored image holds
     * that rectangle at src width - srcX - width: a 100-wide image with srcX 10 and width 20 is
     * drawn at x - 70. The clip stays set to the target.
     */
    public static void drawSprite(Graphics g, Image src, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        setClipRect(g, x, y, width, height);
        if (transform == 0) {
            g.drawImage(src, x - srcX, y - srcY, 0);
        } else {
            int adjustedA = ((transform & 8192) != 0) ? src.getWidth() - srcX - width : srcX;
            int adjustedB = ((transform & 16384) != 0) ? src.getHeight() - srcY - height : srcY;
            DirectUtils.getDirectGraphics(g).drawImage(src, x - adjustedA, y - adjustedB, 0, transform);
        }
    }

    /**
     * Unflipped pixels go straight through drawRGB; a flip needs a temporary image because drawRGB
     * takes no transform.
     */
    private static void drawPixels(Graphics g, int[] rgb, int width, int height, boolean alpha, int transform, int x, int y) {
        if (transform == 0) {
            g.drawRGB(rgb, 0, width, x, y, width, height, alpha);
        } else {
            Image tmp = Image.createRGBImage(rgb, width, height, alpha);
            DirectUtils.getDirectGraphics(g).drawImage(tmp, x, y, 0, transform);
        }
    }

    /**
     * Indices 32, 44, 29 and 28 are also bound to fixed Game objects with their action reset; any
     * other index is only stored.
     */
    private static void attachLayer(TileLayer layer, int i) {
        if (i == 32) {
            Game.frameActor.animation = layer;
            Game.frameActor.setAction(0, true);
            Game.hudImageD.animation = layer;
            Game.hudImageD.setAction(9, true);
            Game.backgroundActor.animation = layer;
        } else if (i == 44) {
            Game.imageCacheB.animation = layer;
            Game.imageCacheB.spriteId = 44;
            Game.imageCacheB.setAction(0, true);
        } else if (i == 29) {
            Game.body.animation = layer;
            Game.focusUnit.animation = layer;
            Game.body.spriteId = Game.focusUnit.spriteId = 29;
            Game.body.setAction(0, true);
        } else if (i == 28) {
            Game.hudImageE.animation = layer;
            Game.hudImageE.setAction(0, true);
        }
        layers[i] = layer;
    }

    /**
     * true replaces the current clip; false intersects with it, keeping a caller's outer clip.
     */
    private static void applyClip(boolean clip, Graphics g, int x, int y, int w, int h) {
        if (clip) {
            g.setClip(x, y, w, h);
        } else {
            g.clipRect(x, y, w, h);
        }
    }

    /**
     * Same placement as drawSprite, but the clip is first trimmed to the 320x240 screen and may
     * replace or narrow the current clip.
     */
    private static void drawSpriteOp(boolean clip, Graphics g, Image src, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        applyClipAdjusted(clip, g, x, y, width, height);
        if (transform == 0) {
            g.drawImage(src, x - srcX, y - srcY, 0);
        } else {
            int adjustedA = ((transform & 8192) != 0) ? src.getWidth() - srcX - width : srcX;
            int adjustedB = ((transform & 16384) != 0) ? src.getHeight() - srcY - height : srcY;
            DirectUtils.getDirectGraphics(g).drawImage(src, x - adjustedA, y - adjustedB, 0, transform);
        }
    }

    /** Grows the decode buffer to size ints when it is smaller, and clears its first size ints. */
    private static void clearRowBuffer(int size) {
        if (rowBuffer.length < size) {
            rowBuffer = new int[size];
            emptyBuffer = new int[size];
        }
        // Zero is a transparent pixel; decodeRuns leaves zeros in place for runs whose color is 0.
        System.arraycopy(emptyBuffer, 0, rowBuffer, 0, size);
    }

    // Run-length decoding: each byte holds a palette index in its low bits and the run length minus one in its high bits.
    private static void decodeRuns(byte[] src, int pos, int width, int height, int shift, int mask, int[] lookup, int[] out) {
        int row = 0;
        int total = width * height;
        // Fills width * height pixels as one row-major sequence, so a run may continue onto the
        // next row.
        while (row < total) {
            int val = src[pos] & 255;
            // With shift 3 and mask 7, byte 0x2B gives color index 3 and a run of 6 pixels.
            int count = (val >> shift) + 1;
            int color = lookup[val & mask];
            // Color 0 is skipped, relying on clearRowBuffer having zeroed the buffer.
            if (color != 0) {
                int end = row + count;
                while (row < end) {
                    out[row++] = color;
                }
            } else {
                row += count;
            }
            pos++;
        }
    }

    /**
     * Nulls each image slot no loaded layer counts, so the image can be collected.
     */
    private static void clearUnusedImages() {
        for (int i = 0; i < 46; i++) {
            if (refCounts[i] == 0) {
                images[i] = null;
            }
        }
    }

    /**
     * Reads this layer's section after a UTF string in /gf.hy: format 0 takes the image from
     * Game.readImage, format 1 reads its tile table from Game.dataStream. Errors are swallowed.
     */
    private void loadSection() {
        try {
            if (format == 0) {
                // The stored image path is read past but not used.
                dataStream.readUTF();
                images[imageIndex] = Game.readImage();
                // Each load adds one reference, matched by one decrement in releaseData.
                refCounts[imageIndex]++;
                images[imageIndex].getWidth();
                images[imageIndex].getHeight();
            } else if (format == 1) {
                dataStream.readUTF();
                readTileTable();
            }
            // A trailing byte ends every section in /gf.hy, whatever the format.
            dataStream.skip(1L);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads a format 1 section from Game.dataStream: a skipped int, flags, the index bit count,
     * pixel data length, table count and size, the color entries, the run bytes, then one length
     * per cell. bitsA 4 gives bitMask 255 >> 4 = 15.
     */
    private void readTileTable() throws IOException {
        DataInputStream ds = Game.dataStream;
        ds.readInt();
        int flags = Game.readInt(ds);
        this.bitsA = (short) Game.readUnsignedByte(ds);
        this.bitMask = 255 >> 8 - this.bitsA;
        int dataLen = Game.readInt(ds);
        this.rowCount = (short) Game.readUnsignedByte(ds);
        this.columns = (short) Game.readUnsignedByte(ds);
        this.cellIndices = new short[this.rowCount * this.columns];
        for (int i = 0; i < this.rowCount; i++) {
            for (int j = 0; j < this.columns; j++) {
                int val = Game.readUShort(ds) & 0xffff;
                // Entries whose top four bits are all zero are stored as 0.
                if ((val & 61440) == 0) {
                    val = 0;
                }
                this.cellIndices[j + i * this.columns] = (short) val;
            }
        }
        this.pixelData = new byte[dataLen];
        ds.readFully(this.pixelData);
        // Cache and start table are sized from frameData, two shorts per cell here, so readHeader
        // must already have run.
        this.drawCache = new Image[this.rowCount][this.frameData.length / 2];
        this.rowStarts = new short[this.frameData.length / 2];
        int pos = 0;
        for (int i = 0; i < this.rowStarts.length; i++) {
            this.rowStarts[i] = (short) pos;
            // Bit 21 of flags selects 16-bit cell lengths, otherwise one byte each; starts
            // accumulate, so lengths 12 and 30 give starts 0, 12, 42.
            if ((flags & 2097152) == 0) {
                pos += Game.readUnsignedByte(ds);
            } else {
                pos += Game.readUShort(ds);
            }
        }
        buildLookupTable();
    }

    /**
     * Drops this layer's tables and decoded images and returns its image reference; the image slot
     * is only cleared by a later clearUnusedImages.
     */
    private void releaseData() {
        if (format == 0) {
            refCounts[imageIndex]--;
        }
        frameData = null;
        frames = (short[][]) null;
        tileData = (short[][]) null;
        if (format == 1) {
            for (int i = 0; i < rowCount; i++) {
                clearRow(i);
            }
        }
        pixelData = null;
        rowStarts = null;
        drawCache = (Image[][]) null;
    }

    /**
     * Marks transformParams empty with -1 in each slot.
     */
    public static void resetTransform() {
        transformParams[0] = transformParams[1] = transformParams[2] = transformParams[3] = -1;
    }

    /**
     * Untransformed draws use the plain Graphics call; any flip goes through DirectGraphics.
     */
    public static void drawImageAt(Graphics g, Image img, int transform, int x, int y, int anchor) {
        if (transform == 0) {
            g.drawImage(img, x, y, anchor);
        } else {
            DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, transform);
        }
    }

    /**
     * Trims the rectangle to the 320x240 screen before applying it: x -5 with width 20 becomes x 0
     * with width 15, and y 230 with height 20 keeps height 10.
     */
    private static void applyClipAdjusted(boolean clip, Graphics g, int x, int y, int w, int h) {
        int adjX = x;
        int adjY = y;
        int adjW = w;
        int adjH = h;
        if (adjY < 0) {
            adjH += adjY + 0;
            adjY = 0;
        }
        if (adjY + adjH > 240) {
            adjH = 240 - adjY;
        }
        if (adjX < 0) {
            adjW += adjX + 0;
            adjX = 0;
        }
        if (adjX + adjW > 320) {
            adjW = 320 - adjX;
        }
        applyClip(clip, g, adjX, adjY, adjW, adjH);
    }

    /**
     * Same placement as drawSpriteOp, with the clip trimmed by applyClipAdjustedRight.
     */
    private static void drawSpriteClipped(boolean clip, Graphics g, Image src, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        applyClipAdjustedRight(clip, g, x, y, width, height);
        if (transform == 0) {
            g.drawImage(src, x - srcX, y - srcY, 0);
        } else {
            int adjustedA = ((transform & 8192) != 0) ? src.getWidth() - srcX - width : srcX;
            int adjustedB = ((transform & 16384) != 0) ? src.getHeight() - srcY - height : srcY;
            DirectUtils.getDirectGraphics(g).drawImage(src, x - adjustedA, y - adjustedB, 0, transform);
        }
    }

    /**
     * Releases each loaded layer among the first count whose bit is set, sweeps unreferenced
     * images and requests garbage collection before new layers load.
     */
    private static void releaseMaskedLayers(int count, long mask) {
        for (int i = 0; i < count; i++) {
            if ((1L << i & mask) != 0L && layers[i] != null) {
                layers[i].releaseData();
                layers[i] = null;
            }
        }
        clearUnusedImages();
        System.gc();
    }

    /**
     * Same screen trimming as applyClipAdjusted.
     */
    private static void applyClipAdjustedRight(boolean clip, Graphics g, int x, int y, int w, int h) {
        int adjX = x;
        int adjY = y;
        int adjW = w;
        int adjH = h;
        if (adjY < 0) {
            adjH += adjY + 0;
            adjY = 0;
        }
        if (adjY + adjH > 240) {
            adjH = 240 - adjY;
        }
        if (adjX < 0) {
            adjW += adjX + 0;
            adjX = 0;
        }
        if (adjX + adjW > 320) {
            adjW = 320 - adjX;
        }
        applyClip(clip, g, adjX, adjY, adjW, adjH);
    }

    /**
     * Converts color table tileRow's entries through Game.toArgb into lookupRows[row].
     */
    private void fillLookupRow(int row, int tileRow) {
        for (int col = 0; col < columns; col++) {
            lookupRows[row][col] = Game.toArgb(cellIndices[col + tileRow * columns]);
        }
    }

    /**
     * Needs rowCount, columns and cellIndices from readTileTable; building every table at load
     * leaves drawing only to index them.
     */
    private void buildLookupTable() {
        lookupRows = new int[rowCount][columns];
        for (int row = 0; row < rowCount; row++) {
            fillLookupRow(row, row);
        }
    }

    /**
     * Opens /gf.hy afresh, closing an earlier stream, reads the entry count and offset table, and
     * leaves the stream at the first layer entry.
     */
    private static void openDataStream() throws IOException {
        if (dataStream != null) {
            closeStream();
        }
        dataStream = new DataInputStream(MIDPHelper.b("/gf.hy".getClass(), "/gf.hy"));
        try {
            entryCount = Game.readShort(dataStream);
            offsetsA = new int[entryCount + 1];
            for (int i = 0; i < entryCount + 1; i++) {
                offsetsA[i] = Game.readUShort(dataStream);
            }
        } catch (Exception e) {
        }
    }

    /**
     * If close throws, dataStream keeps its old reference.
     */
    private static void closeStream() {
        try {
            dataStream.close();
            dataStream = null;
        } catch (IOException e) {
        }
    }

    /**
     * Advances /gf.hy past entry i so it stays aligned with /an.hy.
     */
    private static void skipLayer(int i) {
        try {
            dataStream.skip(offsetsA[i + 1] - offsetsA[i]);
        } catch (IOException e) {
        }
    }

    /**
     * Reads one layer from /an.hy: a flags byte whose bit 1 selects 16-bit tile offsets, the
     * frames, then the tile tables. A frame of 3 tiles becomes 20 shorts: tiles in 0 to 11, anchor
     * A in 12 to 15, anchor B in 16 to 19.
     */
    private void readFrames(DataInputStream ds) throws IOException {
        int flags = Game.readUnsignedByte(ds);
        wideCoords = (flags & 2) != 0;
        short frameCount = Game.readShort(ds);
        frames = new short[frameCount][];
        variants = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            int tileCount = Game.readUnsignedByte(ds);
            frames[i] = new short[(tileCount + 2) * 4];
            variants[i] = new byte[tileCount];
            for (int j = 0; j < tileCount; j++) {
                frames[i][(j * 4)] = (short) Game.readUnsignedByte(ds);
                // The variant byte lies between the cell and flags bytes in the stream but is kept
                // in its own array.
                variants[i][j] = Game.readByte(ds);
                frames[i][(j * 4 + 1)] = (short) Game.readUnsignedByte(ds);
                if (wideCoords) {
                    frames[i][(j * 4 + 2)] = Game.readShort(ds);
                    frames[i][(j * 4 + 3)] = Game.readShort(ds);
                } else {
                    // Byte offsets are signed, so tiles can sit left of or above the origin.
                    frames[i][(j * 4 + 2)] = (short) Game.readByte(ds);
                    frames[i][(j * 4 + 3)] = (short) Game.readByte(ds);
                }
            }
            for (int j = tileCount; j < tileCount + 2; j++) {
                frames[i][(j * 4)] = Game.readShort(ds);
                frames[i][(j * 4 + 1)] = Game.readShort(ds);
                frames[i][(j * 4 + 2)] = Game.readShort(ds);
                frames[i][(j * 4 + 3)] = Game.readShort(ds);
            }
        }
        short tableCount = Game.readShort(ds);
        tileData = new short[tableCount][];
        for (int i = 0; i < tableCount; i++) {
            // This local shadows the rowCount field, which stays untouched here.
            int rowCount = Game.readUnsignedByte(ds);
            tileData[i] = new short[rowCount];
            for (int j = 0; j < rowCount; j++) {
                tileData[i][j] = (short) Game.readUShort(ds);
            }
        }
    }

    /**
     * Must run once /gf.hy is past every layer entry; reads a count and count + 1 unsigned
     * offsets.
     */
    private static void readOffsets() {
        try {
            short count = Game.readShort(dataStream);
            offsetsB = new int[count + 1];
            for (int i = 0; i < count + 1; i++) {
                offsetsB[i] = Game.readUShort(dataStream);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Walks every index in order so /gf.hy and Game's chunks stay in step: loaded layers read
     * their section, empty ones skip it in both. Needs offsetsB read and Game's stream opened on
     * /ad.hy.
     */
    private static void loadSections() {
        try {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    layers[i].loadSection();
                } else {
                    dataStream.skip(offsetsB[i + 1] - offsetsB[i]);
                    Game.skipChunk();
                }
            }
        } catch (IOException e2) {
        }
    }

    /**
     * Drops the decoded images of one color table; rowStarts.length is the cell count.
     */
    private void clearRow(int row) {
        for (int i = 0; i < rowStarts.length; i++) {
            drawCache[row][i] = null;
        }
    }

    /**
     * Loads only the listed indices that are not already loaded. The second pass calls loadSection
     * only for the layers the first pass read, so a loaded layer keeps its one image reference.
     */
    public static void loadSelected(int[] selected) {
        // Releases nothing and expects layers already allocated by loadMasked.
        try {
            DataInputStream ds = new DataInputStream(MIDPHelper.b("/an.hy".getClass(), "/an.hy"));
            byte pattern = Game.readByte(ds);
            // Skips the variant map; layerMap keeps what loadMasked read.
            ds.skipBytes((int) pattern);
            short count = Game.readShort(ds);
            int[] offsets = new int[count + 1];
            for (int i = 0; i < count + 1; i++) {
                offsets[i] = Game.readUShort(ds);
            }
            openDataStream();
            boolean[] fresh = new boolean[count];
            for (int i = 0; i < count; i++) {
                boolean needSkip = true;
                for (int j = 0; j < selected.length; j++) {
                    // A selected index already loaded is skipped like an unselected one, and a
                    // repeated index matches its slot only once.
                    if (i == selected[j] && layers[i] == null) {
                        TileLayer tl = new TileLayer();
                        layers[i] = tl;
                        tl.index = (short) i;
                        tl.readFrames(ds);
                        tl.readHeader();
                        attachLayer(tl, i);
                        fresh[i] = true;
                        needSkip = false;
                        break;
                    }
                }
                if (needSkip) {
                    ds.skip(offsets[i + 1] - offsets[i]);
                    skipLayer(i);
                }
            }
            ds.close();
            readOffsets();
            Game.openDataStream("/ad.hy");
            // Loops over layers.length while fresh has /an.hy's count of slots, so the two counts
            // must agree.
            for (int i = 0; i < layers.length; i++) {
                boolean match = false;
                for (int j = 0; j < selected.length; j++) {
                    if (i == selected[j] && fresh[i]) {
                        layers[i].loadSection();
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    dataStream.skip(offsetsB[i + 1] - offsetsB[i]);
                    Game.skipChunk();
                }
            }
            Game.closeResourceStream();
            closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Draws every tile of frame index from this layer alone, ignoring variants. Each offset is
     * mirrored by the frame flips and the tile's flag bits 0 and 1 are XORed in; at x 100, a tile
     * with offset 10 and width 16 covers 110 to 125 unflipped and 74 to 89 flipped. Format 1 tiles
     * are decoded on every call with color table tableIdx. The clip is replaced per tile and left
     * at the last one.
     */
    public final void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int index, int tableIdx, boolean dimensions) {
        short[] tiles = frames[index];
        int w = 0;
        int h = 0;
        int srcX = 0;
        int srcY = 0;
        // The last eight shorts are the two anchor records, not tiles.
        int count = tiles.length - 8;
        for (int i = 0; i < count; i += 4) {
            int cellIdx = indexMask & tiles[i];
            int flags = indexMask & tiles[i + 1];
            if (format == 0) {
                srcX = alphaMask & frameData[cellIdx << 2];
                srcY = alphaMask & frameData[(cellIdx << 2) + 1];
                w = alphaMask & frameData[(cellIdx << 2) + 2];
                h = alphaMask & frameData[(cellIdx << 2) + 3];
            } else if (format == 1) {
                w = alphaMask & frameData[cellIdx << 1];
                h = alphaMask & frameData[(cellIdx << 1) + 1];
            }
            int px = (flipX ? x - tiles[i + 2] : x + tiles[i + 2]);
            int py = (flipY ? y - tiles[i + 3] : y + tiles[i + 3]);
            boolean fx = flipX ^ (flags & 1) != 0;
            boolean fy = flipY ^ (flags & 2) != 0;
            if (fx) {
                px -= w;
            }
            if (fy) {
                py -= h;
            }
            // Culling comes before any clip change, so a skipped tile leaves the clip as it was.
            if (px + w < 0 || px >= 320 || py + h < 0 || py >= 240) {
                continue;
            }
            if (format == 0) {
                if (dimensions) {
                    drawSpriteClipped(true, g, images[imageIndex], srcX, srcY, w, h, combineFlags(fx, fy), px, py);
                } else {
                    drawSpriteOp(true, g, images[imageIndex], srcX, srcY, w, h, combineFlags(fx, fy), px, py);
                }
                continue;
            }
            if (format == 1) {
                clearRowBuffer(w * h);
                decodeRuns(pixelData, rowStarts[cellIdx] & 65535, w, h, bitsA, bitMask, lookupRows[tableIdx], rowBuffer);
                if (dimensions) {
                    applyClipAdjustedRight(true, g, px, py, w, h);
                } else {
                    applyClipAdjusted(true, g, px, py, w, h);
                }
                drawPixels(g, rowBuffer, w, h, true, combineFlags(fx, fy), px, py);
            }
        }
    }

    /**
     * Like drawFrame, but a tile whose variant is not -1 is drawn only while GameSession.active,
     * from layers[layerMap[variant]] with this frame's cell index. Variants above 1 are first
     * replaced by an entry of Game.paletteData[enabledIdx], and skipped when enabledIdx is -1.
     * Format 1 cells are decoded once per color table and cached. With dimensions false each
     * tile's clip narrows the caller's and is restored; with true it replaces the clip and stays.
     */
    public final void drawLayerFrame(boolean dimensions, int enabledIdx, Graphics g, int x, int y, boolean flipX, boolean flipY, int index, int tableIdx, boolean save) {
        short[] tiles = frames[index];
        int w = 0;
        int h = 0;
        int srcX = 0;
        int srcY = 0;
        int count = tiles.length - 8;
        boolean skip = false;
        for (int i = 0; i < count; i += 4) {
            int prevClipY = g.getClipY();
            int prevClipW = g.getClipWidth();
            int prevClipH = g.getClipHeight();
            int prevClipX = g.getClipX();
            int cellIdx = indexMask & tiles[i];
            int flags = indexMask & tiles[i + 1];
            short[] activeFrameData = frameData;
            Image activeImage = images[imageIndex];
            TileLayer activeLayer = this;
            // i >> 2 is the tile number, at four shorts per tile.
            byte variant = variants[index][i >> 2];
            if (variant != -1) {
                if (!GameSession.active) {
                    continue;
                }
                if (variant > 1) {
                    if (enabledIdx == -1) {
                        continue;
                    }
                    byte[] set = Game.paletteData[enabledIdx];
                    useAlternate = set.length > 2;
                    byte res;
                    if (useAlternate) {
                        // Post-increment: counter values 0 to 5 pick set[0], the seventh call sees
                        // 6, picks set[2] and resets, so set[2] shows once every seven calls.
                        if (alternateCounter++ > 5) {
                            alternateCounter = 0;
                            res = set[2];
                        } else {
                            res = set[0];
                        }
                    } else {
                        res = set[0];
                    }
                    variant = res;
                    skip = true;
                }
                // Variants 0 and 1, and remapped values, name a layer through layerMap; that layer
                // must be loaded.
                activeLayer = layers[layerMap[variant]];
                activeFrameData = activeLayer.frameData;
                activeImage = images[activeLayer.imageIndex];
            }
            if (activeLayer.format == 0) {
                srcX = alphaMask & activeFrameData[cellIdx << 2];
                srcY = alphaMask & activeFrameData[(cellIdx << 2) + 1];
                w = alphaMask & activeFrameData[(cellIdx << 2) + 2];
                h = alphaMask & activeFrameData[(cellIdx << 2) + 3];
            } else if (activeLayer.format == 1) {
                w = alphaMask & activeFrameData[cellIdx << 1];
                h = alphaMask & activeFrameData[(cellIdx << 1) + 1];
            }
            int px = (flipX ? x - tiles[i + 2] : x + tiles[i + 2]);
            int py = (flipY ? y - tiles[i + 3] : y + tiles[i + 3]);
            boolean fx = flipX ^ (flags & 1) != 0;
            boolean fy = flipY ^ (flags & 2) != 0;
            // Only a remapped tile records its cell, position and flips, taken before offset
            // deltas and flip shifts.
            if (skip) {
                skip = false;
                setTransform(cellIdx, px, py, fx, fy);
            }
            // The replacement layer's per-cell offsets are subtracted, or added along a flipped
            // axis.
            if (variant != -1 && activeLayer.hasOffsets) {
                if (fx) {
                    px += activeLayer.offsetDeltas[cellIdx << 1];
                } else {
                    px -= activeLayer.offsetDeltas[cellIdx << 1];
                }
                if (fy) {
                    py += activeLayer.offsetDeltas[(cellIdx << 1) + 1];
                } else {
                    py -= activeLayer.offsetDeltas[(cellIdx << 1) + 1];
                }
            }
            if (fx) {
                px -= w;
            }
            if (fy) {
                py -= h;
            }
            if (px + w < 0 || px >= 320 || py + h < 0 || py >= 240) {
                continue;
            }
            if (activeLayer.format == 0) {
                if (save) {
                    drawSpriteClipped(dimensions, g, activeImage, srcX, srcY, w, h, combineFlags(fx, fy), px, py);
                } else {
                    drawSpriteOp(dimensions, g, activeImage, srcX, srcY, w, h, combineFlags(fx, fy), px, py);
                }
            } else if (activeLayer.format == 1) {
                // Decoding happens once per cell and color table; later draws reuse the image
                // until releaseData.
                if (activeLayer.drawCache[tableIdx][cellIdx] == null) {
                    clearRowBuffer(w * h);
                    decodeRuns(activeLayer.pixelData, activeLayer.rowStarts[cellIdx] & 65535, w, h, activeLayer.bitsA, activeLayer.bitMask, activeLayer.lookupRows[tableIdx], rowBuffer);
                    activeLayer.drawCache[tableIdx][cellIdx] = Image.createRGBImage(rowBuffer, w, h, true);
                }
                if (save) {
                    applyClipAdjustedRight(dimensions, g, px, py, w, h);
                } else {
                    applyClipAdjusted(dimensions, g, px, py, w, h);
                }
                drawImageAt(g, activeLayer.drawCache[tableIdx][cellIdx], combineFlags(fx, fy), px, py, 0);
            }
            if (!dimensions) {
                g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
            }
        }
    }

    /**
     * Copies shorts length - 8 to length - 5 of frame i, the first anchor record, into a shared
     * buffer the next call overwrites.
     */
    public final short[] getAnchorA(int i) {
        frameLength = frames[i].length;
        int j = frameLength - 8;
        int idx = 0;
        while (j < frameLength - 4) {
            anchorABuffer[idx] = frames[i][j];
            j++;
            idx++;
        }
        return anchorABuffer;
    }

    /**
     * High byte of the entry times two: entry 0x0305 gives 6, and getTileValue gives 5 for it.
     */
    public final int getTileStride(int i, int j) {
        return (tileData[i][j] & 65535) >> 8 << 1;
    }

    public final int getTileValue(int i, int j) {
        return tileData[i][j] & 255;
    }

    /**
     * Copies the last four shorts of frame i into a shared buffer the next call overwrites.
     */
    public final short[] getAnchorB(int i) {
        frameLength = frames[i].length;
        int j = frameLength - 4;
        int idx = 0;
        while (j < frameLength) {
            anchorBBuffer[idx] = frames[i][j];
            j++;
            idx++;
        }
        return anchorBBuffer;
    }

    public final int getTileCount(int i) {
        return tileData[i].length;
    }

    /**
     * Sums the strides of all entries in table i; an empty table gives 0.
     */
    public final int getRowWidth(int i) {
        int total = 0;
        int count = getTileCount(i);
        for (int j = 0; j < count; j++) {
            total += getTileStride(i, j);
        }
        return total;
    }
}
