/*
 * Runs a full-screen game canvas and keeps nearly all game state in static fields, so the menu
 * handlers, draw routines and loaders here all read and write the same values. The constructor
 * builds the actor queue and the helper objects, then publishes itself through instance. Input
 * handlers poll key masks with isKeyPressed and move menuCursor and frameDelay. The matching draw
 * methods render from those same two fields, so a change to either cursor's meaning must be made
 * in both the handler and the drawer. Loader methods decode byte arrays or resource files into the
 * shared fields that later screens display.
 */
import com.engine.ui.gfx.Font;
import com.solravia.midp.lcdui.Graphics;
import com.solravia.midp.lcdui.Image;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public final class Game extends FullCanvas implements Runnable {
    public static Game instance;
    public static String currentScriptName;
    public static String saveSlotName;
    public static ColorUtil hud;
    public static ScriptVm battleView;
    /**
     * Written only by loadTileSets: it holds the tile set for the higher id when two ids are
     * requested, and the same image as activePanel when both ids are equal.
     */
    private static Image spriteSheetA;
    public static Image activePanel;
    public static Launcher effects;
    public static Turret auxStageA;
    public static Spinner auxStageB;
    public static Unit backgroundActor;
    public static int modeIdle = 0;
    public static int MENU_CONTINUE = 1;
    public static int MENU_OPTIONS = 4;
    public static int MENU_RANKING = 5;
    public static int MENU_SECOND_URL = 7;
    /**
     * One script thread id per script type: index 0 holds the per-level script and index 1 the
     * common script. Both entries start at 0, not -1.
     */
    public static int[] lastIds = new int[2];
    public static final Font font;
    public static final int glyphWidth;
    private static final String[] buttonLabels;
    public static final String[] messages;
    /**
     * Together with menuFocus and frameDelay, the menu cursor fields start at -1 or 0 in the
     * static block.
     */
    public static String currentKey;
    /**
     * The value -1 marks the top-level state of a screen, where direction keys move frameDelay.
     * Any other value is a position in a sub-list; in handleSaveSlotInput it is clamped to 0..11.
     */
    public static int menuCursor;
    /**
     * Its meaning depends on the screen. In the music menu it gates key handling, which runs only
     * when it is 0. On the grid screen it holds a cell from 0 to 11. In loadSaveSlot, 0 selects
     * the first record and any other value selects the second.
     */
    private static int frameDelay;
    public static int menuFocus;
    public static boolean finished;
    public static Unit[] sprites;
    public static int spriteCount;
    public static boolean autoSave;
    public static boolean eventFlag;
    public static boolean menuFlag;
    /**
     * Both key-time arrays hold 19 entries.
     */
    private static long[] keyTimeStamps;
    private static long[] keyHoldTimes;
    private static int counterA;
    private static int counterB;
    private static int counterC;
    /**
     * Stepped by handleMusicMenuInput and kept between 0 and 8 inclusive.
     */
    public static byte keyMode;
    public static boolean bgmEnabled;
    public static int lastKeyCode;
    public static String[] hintLines;
    public static int[][] levelPositions;
    public static final String[][] locationData;
    public static byte mapType;
    public static int difficulty;
    public static int mapCols;
    public static int heroX;
    public static int heroY;
    public static boolean cameraLocked;
    public static int frameSkip;
    private static Random random;
    public static boolean canAttack;
    public static boolean canMove;
    public static boolean canJump;
    public static boolean actionPending;
    public static boolean canTalk;
    public static boolean canSave;
    public static boolean autoMode;
    public static boolean canDefend;
    public static final int[] defaultOptions;
    /**
     * Same length (12) as defaultOptions and expTable.
     */
    public static int[] keyCodes;
    /**
     * Indexed by frameDelay on the grid screen. Grid cells 0..11 line up with its 12 entries, so
     * no cell can index past the end.
     */
    public static final int[] expTable;
    private static int crcTableReady;
    public static int drawPhase;
    public static boolean bossDefeated;
    public static boolean bossSpawned;
    public static short[] itemCounts;
    public static int bufferSize;
    public static short[] enemyOrder;
    public static int bufferOffset;
    public static boolean ambientOn;
    private static boolean actionBusy;
    public static boolean dragging;
    public static boolean loadingScreen;
    public static boolean fullscreen;
    public static final byte[][] paletteData;
    public static int dragStartX;
    public static int dragDistance;
    public static int dodgeCount;
    public static int bonusCount;
    public static int comboMax;
    public static int cursorIndex;
    public static int flagA;
    public static int flagB;
    /**
     * Filled by loadLevels with two ints. A negative entry is drawn as an empty-slot label by
     * drawSaveSlots, and the static block starts both entries at -1.
     */
    public static int[] buffs;
    public static int armorLevel;
    public static int[] accessoryList;
    private static final byte[] charMap;
    private static boolean charReady;
    private static int charIndex;
    private static int lookupValue;
    private static int offsetStep;
    private static int colorMask;
    public static boolean busy;
    public static int frameBudget;
    public static boolean clipped;
    private static int animStep;
    private static int animTotal;
    public static boolean menuOpen;
    public static boolean frozen;
    public static boolean bossDone;
    public static boolean showDialog;
    public static Vector messageQueue;
    private static int frameBase;
    private static int menuAlign;
    private static int menuHighlight;
    private static boolean choicePending;
    public static boolean dirtyFlag2;
    private static int[] cooldowns;
    private static int[] pendingSlots;
    public static int activeSlot;
    public static DataInputStream dataStream;
    private static int headerWord1;
    private static int headerWord2;
    private static int headerWord3;
    public static short[] animFrames1;
    public static short[] animFrames2;
    public static short[] animFrames3;
    public static short[] hitBoxA;
    public static short[] hitBoxB;
    public static short[] animFrames6;
    public static short[] animFrames7;
    public static short[] animFrames8;
    public static short[] animFrames9;
    public static short[] animFrames10;
    public static short[] animFrames11;
    public static int animIndex;
    public static boolean exitFlag;
    public String label;
    private boolean confirmed;
    public PurchaseFlow battleScene = null;
    private boolean dialogLocked = false;
    private int panelHeight = 186;
    public ForgeMenu activeScreen;

    static {
        // The font system must be initialized before getFont is called, and glyphWidth depends on
        // font, so these lines keep their order.
        Font.initialize();
        font = Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        font.getHeight();
        // Uses the measured width of one CJK character as the cell width for wide text.
        glyphWidth = font.charWidth('\u6211');
        buttonLabels = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u9009\u62e9\u5b58\u6863", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u66f4\u591a\u7cbe\u5f69",
                "\u9000\u51fa\u6e38\u620f"};
        messages = new String[]{"\u63d0\u793a\uff1a\u6ca1\u6709\u8db3\u591f\u7684|\u5ba0\u7269\u5c4b",
                "\u63d0\u793a\uff1a\u7b49\u7ea7\u4e0d\u591f",
                "\u63d0\u793a\uff1a\u9009\u62e9\u5ba0\u7269\u86cb|\u624d\u53ef\u4ee5\u5b75\u5316",
                "\u786e\u5b9a\u8981\u4e22\u5f03\uff1f", "\u662f", "\u5426", "\u5f00\u542f\u97f3\u4e50\uff1f",
                "\u8d2d\u4e70\u7269\u54c1", "\u51fa\u552e\u7269\u54c1", "\u786e\u5b9a\u8981\u5356\uff1f",
                "\u786e\u5b9a\u8981\u4e70\u5165?", "\u63d0\u793a\uff1a\u80cc\u5305\u5df2\u6ee1",
                "\u63d0\u793a\uff1a\u91d1\u94b1\u4e0d\u591f", "\u8fd8\u6709\u5269\u4f59\u7684\u70b9\u6570",
                "\u662f\u5426\u4f7f\u7528\uff1f", "\u51c6\u5907\u51fa\u53d1\uff1f", "\u4fdd\u5b58\u6210\u529f",
                "\u786e\u8ba4\u56de\u4e3b\u83dc\u5355?", "\u8bbe\u7f6e\u5feb\u6377\u952e",
                "\u5c5e\u6027\u70b9\u5206\u914d\u5b8c\u6bd5\uff1f", "\u786e\u5b9a\u8981\u5206\u89e3\uff1f",
                "\u5408\u6210", "\u53d6\u6d88", "\u786e\u5b9a", "\u5f00\u542f", "\u5173\u95ed",
                "\u63d0\u793a\uff1a\u8fd9\u4ef6\u7269\u54c1|\u4e0d\u80fd\u5f3a\u5316",
                "\u63d0\u793a\uff1a\u8bf7\u9009\u62e9\u5f3a\u5316\u77f3",
                "\u786e\u5b9a\u5f3a\u5316\u8fd9\u4ef6\u88c5\u5907\uff1f", "\u662f\u5426\u8981\u5f3a\u5316\uff1f",
                "\u8bf7\u9009\u62e9\u60f3\u8981\u5f3a\u5316\u7684\u88c5\u5907",
                "\u8bf7\u9009\u62e9\u60f3\u8981\u4f7f\u7528\u7684\u5f3a\u5316\u77f3",
                "\u8bf7\u9009\u62e9\u6709\u51f9\u69fd\u7684|\u88c5\u5907\u8fdb\u884c\u9576\u5d4c",
                "\u786e\u5b9a\u8981\u9576\u5d4c\uff1f",
                "\u66ff\u6362\u539f\u5148\u795e\u77f3\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                "\u786e\u5b9a\u8981\u5220\u9664\u5b58\u6863\uff1f", "\u662f\u5426\u5b58\u6863\uff1f"};
        currentKey = null;
        menuCursor = 0;
        frameDelay = -1;
        menuFocus = -1;
        finished = false;
        sprites = new Unit[3];
        spriteCount = 0;
        autoSave = false;
        eventFlag = false;
        menuFlag = false;
        keyTimeStamps = new long[19];
        keyHoldTimes = new long[19];
        counterA = 0;
        counterB = 0;
        counterC = 0;
        keyMode = 0;
        bgmEnabled = true;
        lastKeyCode = -1;
        hintLines = new String[]{"\u864e\u7262", "\u535a\u671b", "\u6c5f\u9675", "\u957f\u5742", "\u534e\u5bb9",
                "\u5b9a\u519b", "\u5357\u86ee", "\u5317\u4f10"};
        // Eight rows, one per hintLines entry. Each row's first value is the first locationData
        // row whose third field equals the row number. For example, row 2 starts at 11, and
        // locationData[11] is the first row whose third field is "2".
        levelPositions = new int[][]{{0, 145, 90, 1, 3}, {5, 305, 90, 1, 2}, {11, 400, 80, 1, 3}, {17, 395, 390, 0, 2},
                {23, 260, 400, 0, 3}, {29, 180, 90, 1, 2}, {35, 150, 90, 1, 2}, {41, 225, 415, 0, 3}};
        // Each row holds a name followed by three numbers kept as strings. The third field rises
        // from "0" to "8" across the rows, in groups that levelPositions indexes into.
        locationData = new String[][]{{"\u90ca\u5916", "1", "0", "5"}, {"\u8352\u91ce", "2", "0", "6"},
                {"\u864e\u7262\u5173\u5916\u56f4", "3", "0", "7"}, {"\u864e\u7262\u5173\u5173\u53e3", "4", "0", "8"},
                {"\u864e\u7262\u5173", "3", "0", "9"}, {"\u57ce\u5916", "6", "1", "4"}, {"\u90ca\u533a", "7", "1", "8"},
                {"\u535a\u671b\u5761\u5916\u56f4", "8", "1", "9"}, {"\u535a\u671b\u5761\u5173\u53e3", "9", "1", "10"},
                {"\u535a\u671b\u5761\u4e0b", "10", "1", "11"}, {"\u535a\u671b\u5761", "11", "1", "7"},
                {"\u53e4\u6218\u573a\u4e00\u533a", "15", "2", "11"},
                {"\u53e4\u6218\u573a\u4e8c\u533a", "16", "2", "10"}, {"\u6c5f\u9675\u57ce\u5916\u56f4", "17", "2", "9"},
                {"\u6c5f\u9675\u57ce\u95e8", "18", "2", "8"}, {"\u6c5f\u9675\u57ce\u4e0b", "19", "2", "4"},
                {"\u6c5f\u9675", "17", "2", "0"}, {"\u5f53\u9633\u4e00\u533a", "24", "3", "9"},
                {"\u5f53\u9633\u4e8c\u533a", "25", "3", "6"}, {"\u5f53\u9633\u4e09\u533a", "26", "3", "3"},
                {"\u9ec4\u6c99\u5c97", "27", "3", "4"}, {"\u957f\u5742\u5761\u4e0b", "28", "3", "5"},
                {"\u957f\u5742\u5761", "23", "3", "2"}, {"\u4e4c\u6797\u4e00\u533a", "32", "4", "9"},
                {"\u4e4c\u6797\u4e8c\u533a", "33", "4", "8"}, {"\u8425\u5730\u4e00\u533a", "34", "4", "7"},
                {"\u8425\u5730\u4e8c\u533a", "35", "4", "6"}, {"\u534e\u5bb9\u9053\u53e3", "36", "4", "5"},
                {"\u534e\u5bb9\u9053", "29", "4", "0"}, {"\u96ea\u57df\u4e00\u533a", "38", "5", "9"},
                {"\u96ea\u57df\u4e8c\u533a", "39", "5", "10"}, {"\u96ea\u57df\u4e09\u533a", "40", "5", "11"},
                {"\u5b9a\u519b\u5c71\u5c71\u53e3", "41", "5", "8"}, {"\u5b9a\u519b\u5c71\u4e0b", "42", "5", "5"},
                {"\u5b9a\u519b\u5c71", "37", "5", "2"}, {"\u5e73\u539f", "44", "6", "5"},
                {"\u6d1e\u7a74\u4e00\u5c42", "45", "6", "6"}, {"\u6d1e\u7a74\u4e8c\u5c42", "46", "6", "7"},
                {"\u6d1e\u7a74\u4e09\u5c42", "47", "6", "8"}, {"\u5357\u86ee\u6d1e\u7a9f", "48", "6", "9"},
                {"\u6d1e\u4e3b\u5c45\u6240", "41", "6", "4"}, {"\u96ea\u539f", "49", "7", "12"},
                {"\u8352\u539f", "50", "7", "13"}, {"\u8349\u539f", "51", "7", "14"}, {"\u6d1e\u7a9f", "52", "7", "8"},
                {"\u8349\u5730", "53", "7", "9"}, {"\u57ce\u6c60", "54", "7", "10"},
                {"\u767d\u95e8\u697c", "48", "7", "11"}, {"\u8bb8\u660c", "49", "7", "5"},
                {"\u4e3b\u57ce", "0", "8", "4"}};
        mapType = 0;
        difficulty = 0;
        mapCols = 0;
        heroX = 0;
        heroY = 0;
        cameraLocked = false;
        frameSkip = 4;
        random = new Random();
        canAttack = false;
        canMove = false;
        canJump = false;
        actionPending = false;
        canTalk = false;
        canSave = false;
        autoMode = false;
        canDefend = false;
        // defaultOptions holds the same twelve values as expTable, but its first two entries are 4
        // and 256 instead of 2 and 4.
        defaultOptions = new int[]{4, 256, 16, 64, 32, 2, 8, 128, 512, 2048, 1, 1024};
        keyCodes = new int[12];
        expTable = new int[]{2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1, 1024};
        crcTableReady = 0;
        drawPhase = -1;
        bossDefeated = false;
        bossSpawned = true;
        itemCounts = new short[5];
        bufferSize = 5;
        enemyOrder = new short[20];
        bufferOffset = 0;
        ambientOn = true;
        actionBusy = false;
        dragging = false;
        loadingScreen = false;
        fullscreen = false;
        // In every pair, the second byte is the first plus 32.
        paletteData = new byte[][]{{2, 34}, {3, 35}, {4, 36}, {5, 37}, {6, 38}, {7, 39}, {8, 40}, {9, 41}};
        dragStartX = 64;
        // Copies the value of dragStartX, so both fields start at 64.
        dragDistance = dragStartX;
        dodgeCount = -1;
        bonusCount = 0;
        comboMax = 1;
        cursorIndex = 1;
        flagA = 0;
        flagB = 0;
        buffs = new int[6];
        armorLevel = -1;
        accessoryList = new int[]{-1, -1};
        charMap = new byte[]{8, 10, 10, 16, 16, 8, 8, 8};
        charReady = true;
        charIndex = -2;
        lookupValue = 16;
        offsetStep = 1;
        // This value is 0xFF000000 as a signed int: full alpha with zero colour bits.
        colorMask = -16777216;
        busy = false;
        frameBudget = 0;
        clipped = true;
        animStep = 0;
        animTotal = 0;
        menuOpen = false;
        frozen = false;
        bossDone = false;
        showDialog = false;
        messageQueue = new Vector<>();
        frameBase = 0;
        menuAlign = 0;
        menuHighlight = 0;
        choicePending = false;
        dirtyFlag2 = false;
        cooldowns = new int[5];
        pendingSlots = new int[4];
        activeSlot = 0;
        dataStream = null;
        headerWord1 = -1991225785;
        headerWord2 = 218765834;
        headerWord3 = 1229472850;
        animFrames1 = new short[4];
        animFrames2 = new short[4];
        animFrames3 = new short[4];
        hitBoxA = new short[2];
        hitBoxB = new short[2];
        animFrames6 = new short[2];
        animFrames7 = new short[2];
        animFrames8 = new short[2];
        animFrames9 = new short[2];
        animFrames10 = new short[2];
        animFrames11 = new short[2];
        animIndex = 0;
        exitFlag = false;
    }

    /**
     * Builds the game object graph in a fixed order. initGame runs before any actor exists. The
     * actor queue is then cleared and filled in insertion order: a Turret, three unnamed Spinners,
     * the Spinner kept in auxStageB, and the Launcher. The stored actors are reset only after they
     * are queued. instance is assigned before ColorUtil is constructed with this, so that helper
     * and anything it calls can already reach the canvas. loadDigitData runs only after hud
     * exists, and setMode(true) comes last.
     */
    public Game() {
        if (isDemoBuild() || !isFullBuild()) {
            quit();
        }
        battleScene = new PurchaseFlow();
        initGame();
        dialogLocked = true;
        ActorQueue.clear();
        auxStageA = new Turret();
        ActorQueue.add(auxStageA);
        ActorQueue.add(new Spinner());
        ActorQueue.add(new Spinner());
        ActorQueue.add(new Spinner());
        auxStageB = new Spinner();
        ActorQueue.add(auxStageB);
        effects = new Launcher();
        ActorQueue.add(effects);
        auxStageA.reset();
        auxStageB.reset();
        effects.reset();
        instance = this;
        hud = new ColorUtil(this);
        activeScreen = new ForgeMenu();
        hud.loadDigitData();
        setMode(true);
    }

    /**
     * Handles the music screen. With menuCursor at -1, two masks step keyMode down or up inside
     * 0..8 and reselect the MIDI track for lastKeyCode. Only the upward step forces bgmEnabled on.
     * A third mask leaves to screen 3. In the nested state, either of two masks restores the
     * default options, writes them to the key-value store and returns to the top level.
     */
    private static void handleMusicMenuInput() {
        if (menuCursor == -1) {
            if (isKeyPressed(4112)) {
                // The step is taken only while frameDelay is 0. Any other value ignores the key
                // but still blocks the masks checked below it.
                if (frameDelay == 0) {
                    --keyMode;
                    if (keyMode < 0) {
                        keyMode = 0;
                    }

                    selectMidiTrack(lastKeyCode);
                }
            } else if (isKeyPressed(8256)) {
                if (frameDelay == 0) {
                    bgmEnabled = true;
                    if (keyMode < 8) {
                        ++keyMode;
                        selectMidiTrack(lastKeyCode);
                    }
                }
            } else if (isKeyPressed(262144)) {
                // The cursors are reset before changeScreen, so the next screen starts from known
                // values.
                menuCursor = 0;
                frameDelay = 0;
                changeScreen(3);
            }
        } else if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
            if (isKeyPressed(262144)) {
                menuCursor = -1;
            }
        } else {
            resetOptions();
            saveRecordStore("KeyValue_hytx");
            menuCursor = -1;
        }
    }

    private static void drawMusicMenu(Graphics g) {
        ScreenUtil.resetClip(g);
        TextPainter.drawAlignedText(g, "\u97f3\u4e50\u63a7\u5236", 16777215, 16777215, 160, 121, 0, 0, 0, 33);
        hud.drawStrengthMeter(g, 160, 126, 0);
    }

    /**
     * Reads one big-endian int per accessoryList slot, so data must hold at least 8 bytes. If the
     * read fails partway, the slots already filled keep their new values and the stack trace is
     * printed.
     */
    private static void loadLevels(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteStream);

            for (int i = 0; i < accessoryList.length; ++i) {
                accessoryList[i] = in.readInt();
            }

            in.close();
            byteStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Treats frameDelay as a 3-column, 4-row grid, with the cell index equal to row * 3 + column,
     * and wraps at every edge. For example, from cell 3 (row 1, column 0), the left mask adds 2 to
     * reach cell 5. From cell 1 (row 0), the up mask adds 9 to reach cell 10. In the nested state,
     * menuCursor scrolls through 0..11, and confirming assigns the expTable value of the current
     * grid cell to that row.
     */
    private void handleSaveSlotInput() {
        if (menuCursor == -1) {
            if (isKeyPressed(4112)) {
                if (frameDelay % 3 == 0) {
                    frameDelay += 2;
                } else {
                    --frameDelay;
                }
            } else if (isKeyPressed(8256)) {
                if (frameDelay % 3 == 2) {
                    frameDelay -= 2;
                } else {
                    ++frameDelay;
                }
            } else if (isKeyPressed(16388)) {
                if (frameDelay / 3 == 0) {
                    frameDelay += 9;
                } else {
                    frameDelay -= 3;
                }
            } else if (isKeyPressed(33024)) {
                if (frameDelay / 3 == 3) {
                    frameDelay -= 9;
                } else {
                    frameDelay += 3;
                }
            } else if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
                // Leaving this screen first writes the key-value store, then resets the grid cell
                // to 0 and switches to screen 11.
                if (isKeyPressed(262144)) {
                    saveRecordStore("KeyValue_hytx");
                    frameDelay = 0;
                    changeScreen(11);
                    menuCursor = -1;
                }
            } else {
                // Enters the nested list at its first row without moving the grid cell.
                menuCursor = 0;
            }
        } else if (isKeyPressed(16388)) {
            --menuCursor;
            if (menuCursor < 0) {
                menuCursor = 0;
            }
        } else if (isKeyPressed(33024)) {
            ++menuCursor;
            if (menuCursor > 11) {
                menuCursor = 11;
            }
        } else if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
            if (isKeyPressed(262144)) {
                menuCursor = -1;
            }
        } else {
            assignSlot(menuCursor, expTable[frameDelay]);
            menuCursor = -1;
        }
    }

    /**
     * Draws two slot buttons inside the same frame geometry used by drawStartMenu. The highlight
     * follows frameDelay being 0 or 1, which matches the slot choice that loadSaveSlot reads from
     * the same field.
     */
    private void drawSaveSlots(Graphics g) {
        hud.drawStyledFrame(g, 2, 80, 70, 160, 100, 4553113);
        int level1 = accessoryList[0];
        String text0;
        if (level1 < 0) {
            text0 = "\u65b0\u6e38\u620f";
        } else {
            // Builds the label from a fixed prefix followed by the level number read by
            // loadLevels.
            text0 = new StringBuffer().append("\u7b49\u7ea7 ").append(level1).toString();
        }
        drawButton(g, 94, 89, 132, 28, frameDelay == 0, text0);
        int level2 = accessoryList[1];
        String text1;
        if (level2 < 0) {
            text1 = "\u65b0\u6e38\u620f";
        } else {
            text1 = new StringBuffer().append("\u7b49\u7ea7 ").append(level2).toString();
        }
        drawButton(g, 94, 122, 132, 28, frameDelay == 1, text1);
    }

    /**
     * Decodes a versioned settings record. The leading int is a version that decides which
     * optional fields follow. Version 4 or higher reads five ints, 5 or higher also reads flagA,
     * and 6 or higher also reads flagB. After those, a boolean, a count byte and that many bytes
     * are always read. For example, a version-5 record reads the five ints and flagA, then goes
     * straight to the boolean. An IOException is swallowed, so fields read before the failure keep
     * their new values and the rest keep their old ones.
     */
    private static void loadSettings(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteStream);
            int savedVersion = in.readInt();
            if (savedVersion > 3) {
                dodgeCount = in.readInt();
                bonusCount = in.readInt();
                comboMax = in.readInt();
                cursorIndex = in.readInt();
                PurchaseFlow.purchaseCount = in.readInt();
            }

            if (savedVersion > 4) {
                flagA = in.readInt();
            }

            if (savedVersion > 5) {
                flagB = in.readInt();
            }

            PurchaseFlow.reservedFlag = in.readBoolean();
            byte count = in.readByte();

            // Reads exactly count bytes into PurchaseFlow.counts, starting at index 0. A count of
            // zero or less reads none.
            for (int i = 0; i < count; ++i) {
                PurchaseFlow.counts[i] = in.readByte();
            }

            in.close();
            byteStream.close();
        } catch (IOException e) {
        }
    }

    private static void handleStartInput() {
        // Acts only when mask 262144 is reported while none of the other three masks are.
        if (!isKeyPressed(4112) && !isKeyPressed(8256) && !isKeyPressed(131072) && isKeyPressed(262144)) {
            // ColorUtil state is reset before changeScreen runs, so the next screen starts from
            // reset values.
            ColorUtil.reset();
            changeScreen(3);
            menuCursor = 0;
        }
    }

    private void drawStartMenu(Graphics g) {
        hud.drawStyledFrame(g, 2, 80, 70, 160, 100, 4553113);
        drawButton(g, 94, 89, 132, 28, menuCursor == 0, "\u8fdb\u5165\u6e38\u620f");
        drawButton(g, 94, 122, 132, 28, menuCursor == 1, "\u5220\u9664\u5b58\u6863");
    }

    /**
     * Shows the yes/no prompt, with confirmed selecting which button is highlighted. The actor is
     * drawn level with the highlighted button, at y 115 when confirmed and 145 otherwise, each 5
     * below its button. The actor's frame advances on every call, so its animation speed follows
     * the repaint rate.
     */
    private void drawConfirmDialog(Graphics g) {
        hud.drawStyledFrame(g, 2, 80, 65, 160, 110, 4553113);
        ScreenUtil.resetClip(g);
        TextPainter.drawAlignedText(g, messages[35], 16777215, 16777215, 85, 80, 150, 80, 0, 17);
        drawButton(g, 120, 110, 80, 28, confirmed, messages[23]);
        drawButton(g, 120, 140, 80, 28, !confirmed, messages[22]);
        if (backgroundActor != null) {
            backgroundActor.setAction(8, false);
            backgroundActor.draw(g, 192, 115 + 30 * (confirmed ? 0 : 1), false, false, backgroundActor.frameImage, 0);
            backgroundActor.advanceFrame();
        }

    }

    /**
     * Creates the script VM lazily on first use and initializes it and its events only then. Type
     * 0 replaces the level script: any previous thread with a non-negative id is stopped and
     * released, then "/SCRIPT_<script>.XSE" is loaded. Type 1 loads the common script without
     * releasing an earlier one. Other types do nothing. A newly loaded thread is stopped right
     * away, so loading never leaves it running.
     */
    private void loadScript(int type, int script) throws IOException {
        if (battleView == null) {
            battleView = new ScriptVm(this);
            battleView.initialize();
            battleView.resetEvents();
        }

        if (type == 0) {
            if (lastIds[0] > -1) {
                battleView.stopThread(lastIds[0]);
                battleView.releaseThread(lastIds[0]);
            }

            lastIds[0] = battleView.loadScript(new StringBuffer().append("/SCRIPT_").append(script).append(".XSE").toString(), 0);
            battleView.stopThread(lastIds[0]);
        } else if (type == 1) {
            lastIds[1] = battleView.loadScript("/COMMON.XSE", 0);
            battleView.stopThread(lastIds[1]);
        }

    }

    // Tile sets are loaded in ascending id order, then assigned back to match the requested order.
    private static void loadTileSets(int tileA, int tileB) throws IOException {
        boolean swapped;
        int[] rolesIds;
        if (tileA > tileB) {
            rolesIds = new int[]{tileB, tileA};
            swapped = true;
        } else if (tileA == tileB) {
            rolesIds = new int[]{tileA};
            swapped = false;
        } else {
            rolesIds = new int[]{tileA, tileB};
            swapped = false;
        }

        Image[] loaded = loadPrefabs("/ti.hy", rolesIds, 18);
        if (rolesIds.length == 1) {
            spriteSheetA = activePanel = loaded[0];
        } else if (swapped) {
            activePanel = loaded[0];
            spriteSheetA = loaded[1];
        } else {
            spriteSheetA = loaded[0];
            activePanel = loaded[1];
        }

    }

    /**
     * Picks one of two record names from frameDelay, with 0 for the first and anything else for
     * the second, and stores the choice in saveSlotName. If that record exists, the cursors and
     * game state are reset before the record is loaded and applied. Otherwise a new game starts
     * and the cursors are left unchanged. Either way, the fixed second record is loaded last.
     */
    private void loadSaveSlot() {
        String name;
        if (frameDelay == 0) {
            name = "Zhaoyun_1_hytx";
        } else {
            name = "Zhaoyun_2_hytx";
        }
        saveSlotName = name;
        if (recordStoreExists(name)) {
            menuCursor = 0;
            frameDelay = -1;
            // Set only on the load path, so a new game never sets this pending entry here.
            pendingSlots[3] = 1;
            resetGameState();
            loadRecord(name);
            applyLoadedData();
        } else {
            startNewGame();
        }
        loadRecord("SMS_HYTX_ZHAOYUN");
    }

}
