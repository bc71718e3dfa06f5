/*
 * Holds the game's global state in static fields and provides the routines that load stage data
 * and actors, draw the tile map, move units against tiles and boxes, and compute directions.
 * Actors are built from Unit cells, and each cell records its actor's index in effectIndex so
 * later passes can find the actor in actors2. Map drawing goes through a wrap-around offscreen
 * bitmap, redrawn only along edges the camera has newly exposed. Tile movement in computeStep
 * reads the box arrays and edgeLine, which must already hold the moving unit's edges, and hands
 * the capped distance to resolveActorMove using the same direction encoding that
 * resolveBoxCollision switches on. The stream helpers read a table of unsigned 16-bit offsets
 * followed by the entry bytes.
 */
import com.game.engine.gfx.Bitmap;
import com.game.engine.gfx.Painter;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import javax.microedition.enhance.MIDPHelper;

public final class Game extends FullCanvas
        implements Runnable {

    public static int screenIndex;
    /**
     * Added to the camera x in redrawTiles to find the right edge of the visible tile range.
     */
    private static int pendingState;
    public static long lastTime;
    public static String statusText;
    public static String promptText;
    public static Painter graphics;
    private static Bitmap offscreenImage;
    private static int bufferWidth;
    private static int bufferHeight;
    public static boolean bufferReady;
    /**
     * Tile range drawn into the offscreen buffer by the last redrawTiles call, used to draw only
     * newly exposed columns and rows.
     */
    private static int lastTileLeft;
    private static int lastTileTop;
    private static int lastTileRight;
    private static int lastTileBottom;
    /**
     * Added to the camera y in redrawTiles to find the bottom edge of the visible tile range.
     */
    private static int scrollY;
    /**
     * When 1, redrawTiles fills the left and right margins with colour 0.
     */
    private static int centeredX;
    private static int centeredY;
    public static int cameraX2;
    public static int cameraY;
    /**
     * One byte array per entry read by loadStageData; stays null if loading fails before it is
     * created.
     */
    private static byte[][] itemTable;
    /**
     * Pixel coordinates shifted right by this give tile coordinates in redrawTiles.
     */
    private static int tileShift;
    public static Monster[] actors2;
    public static EffectLayer effects;
    public static Player player;
    public static short keyLeft;
    public static short keyRight;
    public static short keyUp;
    public static short keyDown;
    public static boolean clipEnabled;
    public static int topLayer = 5;
    public static int middleLayer = 6;
    public static int bottomLayer = 7;
    public static int baseLayer = 0;
    private static boolean firstFrame = true;
    /**
     * handleFireInput acts only when this is 4.
     */
    public static int gameMode = 18;
    public static int menuCursor;
    private static int frameDelay;
    public static Unit[] sprites;
    /**
     * Number of used entries in sprites; queueActor never lets it pass 3.
     */
    public static int spriteCount;
    private static int counterA;
    private static int counterB;
    private static int counterC;
    /**
     * assignSlot keeps each nonzero value in at most one slot.
     */
    public static int[] slots;
    public static boolean dragging;
    public static boolean loadingScreen;
    public static boolean fullscreen;
    public static int selectedItem;
    public static boolean busy;
    public static boolean bossDone;
    /**
     * Scratch points that resolveBoxCollision fills with the two box centres before calling
     * relativeDirection.
     */
    public static short[] boxCenterA;
    public static short[] boxCenterB;
    public int tickCount;
    public int lifeCount;
    public int lifeMax;
    /**
     * Half sizes, centres, centre distances and summed half sizes left over from the last
     * resolveBoxCollision call.
     */
    public int halfW1;
    public int halfH1;
    public int halfW2;
    public int halfH2;
    public int centerX1;
    public int centerY1;
    public int centerX2;
    public int centerY2;
    public int distX;
    public int distY;
    public int sumHalfW;
    public int sumHalfH;
    /**
     * Overlap threshold in pixels: resolveBoxCollision suggests a sideways slide when the boxes
     * overlap across the movement axis by less than this.
     */
    public int speedFactor = 10;
    /**
     * Indexed 0 left, 1 top, 2 right, 3 bottom: pixel edges, tile indices and offsets within a
     * 16-pixel tile, as computeStep reads them.
     */
    public int[] boxPixel = new int[4];
    public int[] boxTile = new int[4];
    public int[] boxOffset = new int[4];
    /**
     * Element 0 is the tile column scanned for vertical moves, element 1 the tile row scanned for
     * horizontal moves.
     */
    public int[] edgeLine = new int[2];
    public boolean[] clipFlags = new boolean[2];

    /**
     * Creates i actors from the cells whose indices are the first i entries of aword0, so aword0
     * needs at least i entries, and every cell's stats must be non-null because stats[1] is read
     * unconditionally.
     */
    private static void loadSprites(int i, short[] aword0) {
        actors2 = new Monster[i];
        effects.setShape(getActiveDialog(), 0, true, true);
        effects.reset();
        for (int j = 0; j < actors2.length; j++) {
            Unit army_cell = Unit.a_cell_arr[aword0[j]];
            army_cell.loaded = true;
            // Stored so resetAndUpdateSprites can map the cell back to actors2[j].
            army_cell.effectIndex = (short) j;
            // The actor class is picked by stats[0]: three codes build a Unit2, three others an
            // Enemy, and anything else a plain Monster.
            if (army_cell.stats != null && (army_cell.stats[0] == 1017 || army_cell.stats[0] == 1018 || army_cell.stats[0] == 1019))
                actors2[j] = new Unit2(army_cell, army_cell.stats[0]);
            else if (army_cell.stats != null && (army_cell.stats[0] == 1020 || army_cell.stats[0] == 1021 || army_cell.stats[0] == 1022))
                actors2[j] = new Enemy(army_cell, army_cell.stats[0]);
            else {
                actors2[j] = new Monster(army_cell);
                actors2[j].initStance = 2;
            }
            // Only the low two bits of the count matter: actionId 6 gives direction 2.
            actors2[j].setDirection(army_cell.actionId % 4);
            actors2[j].elementType = 1;
            // A negative stats[1] marks classType 4 and is rewritten in the cell as |stats[1] +
            // 1|, e.g. -3 becomes 2 and -1 becomes 0. A later load of the same cell therefore sees
            // the non-negative value and does not set classType 4 again.
            if (actors2[j].cell.stats[1] < 0) {
                actors2[j].classType = 4;
                actors2[j].cell.stats[1] = (short) Math.abs(actors2[j].cell.stats[1] + 1);
            }
            actors2[j].setHome(army_cell.x, army_cell.y);
            actors2[j].setBehavior(army_cell.stats[0]);
            actors2[j].setPhase(army_cell.stats[2]);
            actors2[j].setAttackPower(army_cell.stats[5]);
            actors2[j].setSpeedBoost(army_cell.stats[6]);
            // Runs after the stats[1] rewrite, so setup always receives the non-negative value.
            UnitSetup.setupUnit(actors2[j], Monster.defaultStance(), army_cell.stats[1]);
            actors2[j].applyBox();
            actors2[j].setDropId(actors2[j].cell.actionId);
            setAnimFrames(actors2[j], army_cell.stats[4]);
        }

    }

    /**
     * Keeps at most three queued units in indices 0 to 2; further calls are ignored until
     * spriteCount is reset.
     */
    public static void queueActor(Unit army_cell) {
        if (spriteCount <= 2) {
            sprites[spriteCount] = army_cell;
            spriteCount++;
        }
    }

    /**
     * The hero takes i as a skill index and replays the world action; any other unit gets action i
     * + 4 directly.
     */
    public static void pushActorAction(Unit army_cell, int i) {
        if (player.hero.equals(army_cell)) {
            player.setSkillIndex(i);
            playWorldAction();
        } else {
            army_cell.setAction(i + 4, true);
        }
    }

    /**
     * Same computation as vectorAngle, applied to the offset from the first unit to the second.
     */
    public static int angleBetween(Unit army_cell, Unit army_cell_a) {
        int i = (army_cell_a.x - army_cell.x);
        int j = (army_cell_a.y - army_cell.y);
        int k = approximateDistance(i, j);
        byte byte0 = (byte) signQuadrant(i, j);
        int l = GfxUtil.percentIndex(k, j);
        switch (byte0) {
            case 4:
                return 360 - l;

            case 2:
                return 180 - l;

            case 3:
                return 180 + l;
        }
        return l;
    }

    /**
     * Resets the player first, then lets each of the first helperCount units that has an actor
     * (effectIndex 0 or more) choose a stance from its action points. Units never passed to
     * loadSprites must keep a negative effectIndex, or the actors2 lookup reads the wrong actor.
     */
    public static void resetAndUpdateSprites() {
        if (player != null) {
            player.menuCount = 0;
            player.needRedraw = false;
            player.resetState();
            playWorldAction();
        }
        Monster ly;
        for (int i = 0; i < Unit.helperCount; i++) {
            if (Unit.unitsByIndex[i].effectIndex >= 0) {
                ly = actors2[Unit.unitsByIndex[i].effectIndex];
                ly.chooseStance(ly.actionPoints);
            }
        }

    }

    private void handleFireInput() {
        // Nothing happens outside mode 4, while dragging, busy or bossDone is set, or while any of
        // the four listed key codes is held.
        if (gameMode != 4 || dragging || bossDone || busy || isKeyHeld(4112) || isKeyHeld(8256) || isKeyHeld(16388) || isKeyHeld(33024)) {
            return;
        }
        if (isKeyHeld(131072)) {
            if (!busy && !player.hasPendingSkill()) {
                openPanelA();
                menuCursor = 0;
                // Reset along with the cursor each time panel A opens.
                frameDelay = -1;
            }
        } else if (isKeyHeld(262144)) {
            openPanelB();
        }
    }

    // Moves the value to the given slot, clearing any other slot that held it.
    private static void assignSlot(int i, int j) {
        for (int k = 0; k < slots.length; k++) {
            if (slots[k] == j) {
                slots[k] = 0;
            }
        }
        slots[i] = j;
    }

    public static void setViewport(int i, int j, int k, int l, boolean flag, boolean flag1) {
        // Starts loading and raises loadingScreen before storing the four bounds, which are
        // truncated to 16 bits.
        startLoading(false);
        loadingScreen = true;
        keyLeft = (short) i;
        keyRight = (short) j;
        keyUp = (short) k;
        keyDown = (short) l;
        clipEnabled = flag;
        fullscreen = flag1;
    }

    public static void clearFirstFrame() {
        firstFrame = false;
    }

    /**
     * Takes the camera's pixel position, draws any needed tiles into the offscreen buffer, then
     * copies the buffer to the 320x240 screen.
     */
    private static void redrawTiles(int i, int j) {
        int k = i >> tileShift;
        int l = j >> tileShift;
        // The shift binds after the addition, so this is (pendingState + i) >> tileShift, the far
        // tile edge.
        int i1 = pendingState + i >> tileShift;
        int j1 = scrollY + j >> tileShift;
        // After a full invalidation the whole visible range is drawn once and the flag is cleared.
        if (bufferReady) {
            bufferReady = false;
            drawTiles(k, l, i1, j1);
            lastTileLeft = k;
            lastTileTop = l;
            lastTileRight = i1;
            lastTileBottom = j1;
        } else {
            if (lastTileLeft != k || lastTileRight != i1) {
                int k1;
                int i2;
                // Moving right or down draws only the strip beyond the old far edge, e.g. columns
                // 0–20 shifting to 1–21 draws column 21. Moving left or up draws from the new near
                // edge up to the old one.
                if (lastTileLeft < k || lastTileRight < i1) {
                    k1 = lastTileRight + 1;
                    i2 = i1;
                } else {
                    k1 = k;
                    i2 = lastTileLeft - 1;
                }
                drawTiles(k1, l, i2, j1);
                lastTileLeft = k;
                lastTileRight = i1;
            }
            // The row pass uses the new column range and runs after it, so the two strips together
            // cover a diagonal move.
            if (lastTileTop != l || lastTileBottom != j1) {
                int k1;
                int i2;
                if (lastTileTop < l || lastTileBottom < j1) {
                    k1 = lastTileBottom + 1;
                    i2 = j1;
                } else {
                    k1 = l;
                    i2 = lastTileTop - 1;
                }
                drawTiles(k, k1, i1, i2);
                lastTileTop = l;
                lastTileBottom = j1;
            }
        }
        int l1 = bufferWidth;
        int j2 = bufferHeight;
        // Positions modulo the buffer size locate the camera inside the wrapped buffer.
        int k2 = i % l1;
        int l2 = j % j2;
        int i3 = (pendingState + i) % l1;
        int j3 = (scrollY + j) % j2;
        // The offscreen buffer wraps around, so the visible area may be split into up to four pieces.
        if (i3 > k2) {
            if (j3 > l2) {
                GameObject.drawSprite(graphics, offscreenImage, k2, l2, 320, 240, 0, 0, 0);
            } else {
                GameObject.drawSprite(graphics, offscreenImage, k2, l2, 320, 240 - j3, 0, 0, 0);
                GameObject.drawSprite(graphics, offscreenImage, k2, 0, 320, j3, 0, 0, 240 - j3);
            }
        } else if (j3 > l2) {
            GameObject.drawSprite(graphics, offscreenImage, k2, l2, 320 - i3, 240, 0, 0, 0);
            GameObject.drawSprite(graphics, offscreenImage, 0, l2, i3, 240, 0, 320 - i3, 0);
        } else {
            GameObject.drawSprite(graphics, offscreenImage, k2, l2, 320 - i3, 240 - j3, 0, 0, 0);
            GameObject.drawSprite(graphics, offscreenImage, k2, 0, 320 - i3, j3, 0, 0, 240 - j3);
            GameObject.drawSprite(graphics, offscreenImage, 0, l2, i3, 240 - j3, 0, 320 - i3, 0);
            GameObject.drawSprite(graphics, offscreenImage, 0, 0, i3, j3, 0, 320 - i3, 240 - j3);
        }
        if (centeredX == 1) {
            // The width passed is -cameraX2, so the bars have area only when cameraX2 is negative;
            // the y bars below work the same way with cameraY.
            fillColorRect(graphics, 0, 0, -cameraX2, 240, 0);
            fillColorRect(graphics, cameraX2 + 320, 0, -cameraX2, 240, 0);
        }
        if (centeredY == 1) {
            fillColorRect(graphics, 0, 0, 320, -cameraY, 0);
            fillColorRect(graphics, 0, cameraY + 240, 320, -cameraY, 0);
        }
    }

    /**
     * The camera is updated first so the tiles and the scene are drawn for the same position, and
     * the scene is drawn on top of the tiles.
     */
    private static void refreshViewport() {
        updateCamera();
        redrawTiles(cameraX2, cameraY);
        SceneRenderer.renderAll(graphics, cameraX2, cameraY);
    }

    /**
     * Returns the collision byte at tile (i, j), 0 outside the map and -1 if reading the map
     * throws. computeStep treats 0 and 1 as blocking, so the map border stops movement like a
     * solid tile.
     */
    private static int tileAt(int i, int j) {
        byte b = -1;
        try {
            b = i >= 0 && i <= getMapWidth() - 1 && j >= 0 && j <= getMapLevel() - 1 ? getCollisionMap()[getMapWidth() * j + i] : (byte) 0;
        } catch (Exception exception) {
        }
        return b;
    }

    /**
     * Returns 1 to 4 by the signs of (i, j), with each axis boundary given to one quadrant, e.g.
     * (0, -5) gives 1 and (-5, 0) gives 2. Only (0, 0) returns 0.
     */
    private static int signQuadrant(int i, int j) {
        short word0 = 1;
        short word1 = 2;
        short word2 = 3;
        short word3 = 4;
        if (i >= 0 && j < 0) {
            return word0;
        }
        if (i < 0 && j <= 0) {
            return word1;
        }
        if (i <= 0 && j > 0) {
            return word2;
        }
        if (i > 0 && j >= 0) {
            return word3;
        }
        return 0;
    }

    /**
     * Returns -1 for the zero vector. Otherwise it picks by the larger component: 3 for x > 0 and
     * 2 for x < 0. Ties go to the vertical codes, 1 for y > 0 and 0 otherwise, so (5, -5) gives 0.
     */
    public static int directionCode(int i, int j) {
        byte byte0 = -1;
        byte byte1 = 0;
        byte byte2 = 1;
        byte byte3 = 2;
        byte byte4 = 3;
        if (i == 0 && j == 0) {
            return byte0;
        }
        if (Math.abs(i) > Math.abs(j)) {
            if (i > 0) {
                return byte4;
            }
            return byte3;
        }
        if (j > 0) {
            return byte2;
        }
        return byte1;
    }

    public static int vectorAngle(int i, int j) {
        int k = approximateDistance(i, j);
        byte byte0 = (byte) signQuadrant(i, j);
        // l comes from GfxUtil.percentIndex on the length and the y component, then is mirrored by
        // quadrant into the 0–360 range: 180 - l, 180 + l or 360 - l.
        int l = GfxUtil.percentIndex(k, j);
        switch (byte0) {
            case 2:
                return 180 - l;

            case 3:
                return 180 + l;

            case 4:
                return 360 - l;
        }
        return l;
    }

    /**
     * Sets all three counters back to 0.
     */
    public static void clearCounters() {
        counterA = 0;
        counterB = 0;
        counterC = 0;
    }

    // Integer approximation of the length of the vector (i, j).
    private static int approximateDistance(int i, int j) {
        if (i < 0) {
            i = -i;
        }
        if (j < 0) {
            j = -j;
        }
        // Swaps with XOR so that j holds the larger magnitude and i the smaller.
        if (i >= j) {
            i ^= j;
            j ^= i;
            i ^= j;
        }
        // Works out to (246 * max + 102 * min) >> 8. For (3, 4) this is (984 + 306) >> 8 = 5.
        return ((j << 8) + (j << 3) - (j << 4) - (j << 1) + (i << 7) - (i << 5) + (i << 3) - (i << 1)) >> 8;
    }

    // Builds the data of a PNG "IHDR" chunk: type, width, height, bit depth 8, palette colour type.
    private static byte[] buildHeader(int i, int j) {
        // Four bytes for the chunk type plus 13 bytes of chunk data.
        byte abyte0[] = new byte[17];
        try {
            int k = 1229472850;
            writeIntBigEndian(abyte0, 0, k);
            writeIntBigEndian(abyte0, 4, i);
            writeIntBigEndian(abyte0, 8, j);
            abyte0[12] = 8;
            // Writing this int at offset 13 puts 3 in byte 13 and zeros in bytes 14 to 16, filling
            // the array exactly.
            int l = 0x3000000;
            writeIntBigEndian(abyte0, 13, l);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return abyte0;
    }

    private static void loadStageData() {
        try {
            DataInputStream datainputstream = new DataInputStream(MIDPHelper.b("/sd.hy".getClass(), "/sd.hy"));
            short word1 = readVarUShort(datainputstream);
            // The table holds one more offset than there are entries, so each entry's length is
            // the difference of adjacent offsets; offsets 0, 4, 9 give entries of 4 and 5 bytes.
            int aint[] = new int[word1 + 1];
            for (int i = 0; i <= word1; i++) {
                aint[i] = readUShort(datainputstream);
            }

            itemTable = new byte[word1][];
            for (int j = 0; j < word1; j++) {
                int k = aint[j + 1] - aint[j];
                itemTable[j] = new byte[k];
                datainputstream.read(itemTable[j], 0, k);
            }

            datainputstream.close();
        } catch (Exception exception) {
        }
    }

    public static int readInt(DataInputStream datainputstream) throws IOException {
        return datainputstream.readInt();
    }

    // Skips to the entry with the given index in an offset-indexed stream and returns its length.
    public static int seekEntry(DataInputStream datainputstream, int i) throws IOException {
        // The skips total word0 + 1 offsets: i skipped, two read, and word0 - i - 1 skipped. The
        // stream therefore ends on the data start, and skipping j moves it to entry i. i must be
        // below word0.
        short word0 = readVarUShort(datainputstream);
        datainputstream.skip(i * 2);
        int j = readUShort(datainputstream);
        int k = readUShort(datainputstream) - j;
        datainputstream.skip((word0 - i - 1) * 2);
        datainputstream.skip(j);
        return k;
    }

    /**
     * Linear search on the first byte of each row; returns the first match or -1.
     */
    private static int findRowByKey(byte abyte0[][], int i) {
        for (int j = 0; j < abyte0.length; j++) {
            if (abyte0[j][0] == i) {
                return j;
            }
        }

        return -1;
    }

    /**
     * Keeps frameData as a set of (key, value) byte pairs: it creates a one-row table, overwrites
     * the value of an existing key, or grows the table by one row. Both numbers are cast to byte,
     * so values outside -128..127 wrap.
     */
    private static void addDataPair(Unit army_cell, int i, int j) {
        if (army_cell != null) {
            if (army_cell.frameData == null) {
                int ai[] = {
                        1, 2
                };
                army_cell.frameData = (byte[][]) Array.newInstance(Byte.TYPE, ai);
                army_cell.frameData[0][0] = (byte) i;
                army_cell.frameData[0][1] = (byte) j;
            } else {
                int k = findRowByKey(army_cell.frameData, i);
                if (k > -1) {
                    army_cell.frameData[k][1] = (byte) j;
                } else {
                    int ai1[] = {
                            army_cell.frameData.length + 1, 2
                    };
                    byte abyte0[][] = (byte[][]) Array.newInstance(Byte.TYPE, ai1);
                    // Only the row references are copied into the larger table, not the rows'
                    // contents.
                    System.arraycopy(army_cell.frameData, 0, abyte0, 0, army_cell.frameData.length);
                    abyte0[army_cell.frameData.length][0] = (byte) i;
                    abyte0[army_cell.frameData.length][1] = (byte) j;
                    army_cell.frameData = (byte[][]) (byte[][]) null;
                    army_cell.frameData = abyte0;
                }
            }
        }
    }

    /**
     * i is the direction (0 up, 1 down, 2 left, 3 right) and j the requested distance in pixels.
     * Tiles are 16 pixels. The scan walks tile by tile from the box edge toward the target along
     * edgeLine. A blocking tile (0 or 1) caps the distance, and scanPath returning true ends the
     * scan as unobstructed.
     */
    private int computeStep(Unit unit, int i, int j, boolean flag) {
        int l = 0;
        if (i == 0) {
            // Target row of the top edge after moving j pixels up, clamped to row 0.
            int j2 = boxPixel[1] - j >> 4;
            if (j2 < 0) {
                j2 = 0;
            }
            int k2 = boxTile[1] - j2;
            clipFlags[0] = true;
            clipFlags[1] = true;
            // lifeCount tracks the limiting row and lifeMax records the direction used in the
            // final call.
            lifeCount = j2;
            lifeMax = 0;
            boolean flag1 = false;
            int l2 = 0;
            do {
                if (l2 >= k2) {
                    l = 1;
                    break;
                }
                int j4 = boxTile[1] - 1 - l2;
                int l4 = tileAt(edgeLine[0], j4);
                if (l4 == 1 || l4 == 0) {
                    if (lifeCount >= j4) {
                        break;
                    }
                    lifeCount = j4;
                    l = 0;
                    break;
                }
                flag1 = scanPath(edgeLine[0], j4, 1);
                if (flag1) {
                    l = 1;
                    break;
                }
                l2++;
            } while (true);
            // Example: top edge in row 10 at offset 5 with row 8 blocking. lifeCount becomes 9 and
            // the cap is 5 + (10 - 9) * 16 = 21, so a request of 30 shrinks to 21.
            if (boxOffset[1] != 0 || lifeCount != (boxTile[1] - 1) || l != 0 && !flag1) {
                if (l == 0 || flag1) {
                    lifeCount++;
                }
                if (lifeCount > boxTile[1]) {
                    lifeCount = boxTile[1];
                }
                int i3 = boxOffset[1] + (boxTile[1] - lifeCount) * 16;
                if (i3 < j) {
                    j = i3;
                }
            } else {
                // Reached only when the box is already flush against a blocking tile. Both
                // clipFlags are set true above, so a one-pixel retry sideways (left for 0, right
                // for 1) happens only if the scan cleared exactly one flag and flag allows
                // retrying. The retry passes false, so it never recurses further.
                if (flag && l != 0 && clipFlags[0] && !clipFlags[1]) {
                    lifeMax = 2;
                    return computeStep(unit, lifeMax, 1, false);
                }
                if (flag && l != 0 && !clipFlags[0] && clipFlags[1]) {
                    lifeMax = 3;
                    int k3 = computeStep(unit, lifeMax, 1, false);
                    return k3;
                } else {
                    return 0;
                }
            }
        } else if (i == 1) {
            // Target row of the bottom edge after moving down, clamped to the last map row.
            int l1 = boxPixel[3] + j >> 4;
            if (l1 > getMapLevel() - 1) {
                l1 = getMapLevel() - 1;
            }
            int i2 = l1 - boxTile[3];
            clipFlags[0] = true;
            clipFlags[1] = true;
            lifeCount = l1;
            lifeMax = 1;
            boolean flag2 = false;
            int i3 = 0;
            do {
                if (i3 >= i2) {
                    l = 1;
                    break;
                }
                int i4 = boxTile[3] + 1 + i3;
                int k4 = tileAt(edgeLine[0], i4);
                if (k4 == 1 || k4 == 0) {
                    if (lifeCount <= i4) {
                        break;
                    }
                    lifeCount = i4;
                    l = 0;
                    break;
                }
                flag2 = scanPath(edgeLine[0], i4, 1);
                if (flag2) {
                    l = 1;
                    break;
                }
                i3++;
            } while (true);
            // Mirror of the upward case. The cap is the pixels left in the current row (15 -
            // offset) plus 16 per free row below it.
            if (boxOffset[3] != 15 || lifeCount != boxTile[3] + 1 || l != 0 && !flag2) {
                if (l == 0 || flag2) {
                    lifeCount--;
                }
                if (lifeCount < boxTile[3]) {
                    lifeCount = boxTile[3];
                }
                int j3 = 15 - boxOffset[3] + (lifeCount - boxTile[3]) * 16;
                if (j3 < j) {
                    j = j3;
                }
            } else {
                if (flag && l != 0 && clipFlags[0] && !clipFlags[1]) {
                    lifeMax = 2;
                    return computeStep(unit, lifeMax, 1, false);
                }
                if (flag && l != 0 && !clipFlags[0] && clipFlags[1]) {
                    lifeMax = 3;
                    int j4 = computeStep(unit, lifeMax, 1, false);
                    return j4;
                } else {
                    return 0;
                }
            }
        } else if (i == 2) {
            // Same as the upward case but along columns, scanning row edgeLine[1] to the left.
            int i1 = boxPixel[0] - j >> 4;
            if (i1 < 0) {
                i1 = 0;
            }
            int j1 = boxTile[0] - i1;
            clipFlags[0] = true;
            clipFlags[1] = true;
            lifeCount = i1;
            lifeMax = 2;
            boolean flag3 = false;
            int k3 = 0;
            do {
                if (k3 >= j1) {
                    l = 1;
                    break;
                }
                int k4 = boxTile[0] - 1 - k3;
                int l4 = tileAt(k4, edgeLine[1]);
                if (l4 == 1 || l4 == 0) {
                    if (lifeCount >= k4) {
                        break;
                    }
                    lifeCount = k4;
                    l = 0;
                    break;
                }
                flag3 = scanPath(k4, edgeLine[1], 0);
                if (flag3) {
                    l = 1;
                    break;
                }
                k3++;
            } while (true);
            if (boxOffset[0] != 0 || lifeCount != boxTile[0] - 1 || l != 0 && !flag3) {
                if (l == 0 || flag3) {
                    lifeCount++;
                }
                if (lifeCount > boxTile[0]) {
                    lifeCount = boxTile[0];
                }
                int l3 = boxOffset[0] + (boxTile[0] - lifeCount) * 16;
                if (l3 < j) {
                    j = l3;
                }
            } else {
                // A horizontal move that is flush retries vertically instead: 0 (up) or 1 (down).
                if (flag && l != 0 && clipFlags[0] && !clipFlags[1]) {
                    lifeMax = 0;
                    return computeStep(unit, lifeMax, 1, false);
                }
                if (flag && l != 0 && !clipFlags[0] && clipFlags[1]) {
                    lifeMax = 1;
                    int l4 = computeStep(unit, lifeMax, 1, false);
                    return l4;
                } else {
                    return 0;
                }
            }
        } else if (i == 3) {
            // Target column of the right edge, clamped to the last map column.
            int j1 = boxPixel[2] + j >> 4;
            if (j1 > getMapWidth() - 1) {
                j1 = getMapWidth() - 1;
            }
            int k1 = j1 - boxTile[2];
            clipFlags[0] = true;
            clipFlags[1] = true;
            lifeCount = j1;
            lifeMax = 3;
            boolean flag4 = false;
            int l3 = 0;
            do {
                if (l3 >= k1) {
                    l = 1;
                    break;
                }
                int l4 = boxTile[2] + 1 + l3;
                int i5 = tileAt(l4, edgeLine[1]);
                if (i5 == 1 || i5 == 0) {
                    if (lifeCount <= l4) {
                        break;
                    }
                    lifeCount = l4;
                    l = 0;
                    break;
                }
                flag4 = scanPath(l4, edgeLine[1], 0);
                if (flag4) {
                    l = 1;
                    break;
                }
                l3++;
            } while (true);
            if (boxOffset[2] != 15 || lifeCount != boxTile[2] + 1 || l != 0 && !flag4) {
                if (l == 0 || flag4) {
                    lifeCount--;
                }
                if (lifeCount < boxTile[2]) {
                    lifeCount = boxTile[2];
                }
                int i4 = 15 - boxOffset[2] + (lifeCount - boxTile[2]) * 16;
                if (i4 < j) {
                    j = i4;
                }
            } else {
                if (flag && l != 0 && clipFlags[0] && !clipFlags[1]) {
                    lifeMax = 0;
                    return computeStep(unit, lifeMax, 1, false);
                }
                if (flag && l != 0 && !clipFlags[0] && clipFlags[1]) {
                    lifeMax = 1;
                    int j5 = computeStep(unit, lifeMax, 1, false);
                    return j5;
                } else {
                    return 0;
                }
            }
        }
        // The direction is passed as lifeMax << 12, giving 0, 4096, 8192 or 12288, the same codes
        // resolveBoxCollision uses for j.
        int k5 = resolveActorMove(unit, j, lifeMax << 12, flag);
        return k5;
    }

    // Compares two boxes given by their corners; returns the remaining overlap or a direction to slide along.
    private int resolveBoxCollision(int i, short aword0[], short aword1[], short aword2[],
                                    short aword3[], int j) {
        int k = 8192;
        int gap;
        int dir;

        halfW1 = aword1[0] - aword0[0] >> 1;
        halfH1 = aword1[1] - aword0[1] >> 1;
        halfW2 = aword3[0] - aword2[0] >> 1;
        halfH2 = aword3[1] - aword2[1] >> 1;
        centerX1 = aword0[0] + halfW1;
        centerY1 = aword0[1] + halfH1;
        centerX2 = aword2[0] + halfW2;
        centerY2 = aword2[1] + halfH2;
        distX = Math.abs(centerX2 - centerX1);
        distY = Math.abs(centerY2 - centerY1);
        sumHalfW = halfW1 + halfW2;
        sumHalfH = halfH1 + halfH2;
        setPoint(boxCenterA, centerX1, centerY1);
        setPoint(boxCenterB, centerX2, centerY2);
        dir = relativeDirection(boxCenterA, boxCenterB);
        switch (j) {
            case 0:
                // Gap between the first box's near edge and the second box's far edge. For
                // example, 100 - 90 + 1 = 11 against a move of 15 returns 4.
                gap = aword3[1] - aword0[1] + 1;
                if (gap < i)
                    return i - gap;
                // If the boxes overlap across the move by less than speedFactor, e.g. half widths
                // 8 and 8 with centres 9 apart give 7 < 10, a sideways direction code is returned
                // instead of 0.
                if (dir == 8192 && sumHalfW - distX < speedFactor)
                    return 12288;
                if (dir == 12288 && sumHalfW - distX < speedFactor)
                    return 16384;
                break;

            case 4096:
                gap = aword1[1] - aword2[1] + 1;
                if (gap < i)
                    return i - gap;
                if (dir == 0 && sumHalfW - distX < speedFactor)
                    return 16384;
                if (dir == 4096 && sumHalfW - distX < speedFactor)
                    return 12288;
                break;

            case 8192:
                gap = aword3[0] - aword0[0] + 1;
                if (gap < i)
                    return i - gap;
                if (dir == 12288 && sumHalfH - distY < speedFactor)
                    return k;
                if (dir == 0 && sumHalfH - distY < speedFactor)
                    return 4096;
                break;

            case 12288:
                gap = aword1[0] - aword2[0] + 1;
                if (gap < i)
                    return i - gap;
                if (dir == 8192 && sumHalfH - distY < speedFactor)
                    return k;
                if (dir == 4096 && sumHalfH - distY < speedFactor)
                    return 4096;
                break;
        }
        return 0;
    }

    private int computeMoveDelta(Unit unit, int i, boolean flag) {
        return prepareActorBounds(unit, i, flag);
    }

}
