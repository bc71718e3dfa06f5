/*
 * Runs a full-screen game canvas and keeps nearly all game state in static fields, so the menu
 * handlers, draw routines and loaders here all read and write the same values. The constructor
 * builds the actor queue and the helper objects, then publishes itself through instance. Input
 * handlers poll key masks with isKeyPressed and move menuCursor and frameDelay. The matching draw
 * methods render from those same two fields, so a change to either cursor's meaning must be made
 * in both the handler and the drawer. Loader methods decode byte arrays or resource files into the
 * shared fields that later screens display.
 *
 * Holds the game's global state in static fields and provides the routines that load stage data
 * and actors, draw the tile map, move units against tiles and boxes, and compute directions.
 * Actors are built from Unit cells, and each cell records its actor's index in effectIndex so
 * later passes can find the actor in actors2. Map drawing goes through a wrap-around offscreen
 * bitmap, redrawn only along edges the camera has newly exposed. Tile movement in computeStep
 * reads the box arrays and edgeLine, which must already hold the moving unit's edges, and hands
 * the capped distance to resolveActorMove using the same direction encoding that
 * resolveBoxCollision switches on. The stream helpers read a table of unsigned 16-bit offsets
 * followed by the entry bytes.
 *
 * Runs the canvas-side game logic: hit tests between attack sprites and monsters, choice menus and
 * HUD drawing, the letterbox effect, scripted sequence steps, and monster spawning, death and
 * respawn. The hit tests handleSpriteHit, resolveActorTouch and checkOverlap all write their
 * rectangles into the same static short arrays, so none of them keeps rectangle data across calls
 * and they must not run interleaved. Boxes are built by adding a unit's x and y to [left, top,
 * right, bottom] offsets, taken either from an animation anchor or from the unit's fixed hit
 * fields, and then passed to rectsOverlap. The hit routines record the last monster hit by a
 * targeted attack in currentActor, and updateActor clears it when that monster dies.
 *
 * Game is a full-screen canvas that keeps most of the game's shared state in static fields and
 * runs the per-frame logic. Each frame, updateFrame advances the enemy budget and the camera. In
 * mode 4 it also handles input, drawing, the round-end checks, actor processing and the player
 * lock, in a fixed order. Input is mapped to shortcut slots; pickSkillKey returns an action id,
 * and applyActionCommand turns that id into animations and placed effect actors. The two hit
 * checks copy anchor boxes into the same static scratch arrays and test them against every actor,
 * treating actor 0 as the player. Save data goes to named record stores, with one byte-array
 * record per section.
 *
 * Keeps nearly all game-wide state in static fields (camera, map bytes, actors, music player, key
 * bit sets, message lines) and drives it from one full-screen canvas. Key input arrives as bit
 * masks in counterA and counterC, which the screen handlers test through isKeyPressed before calling
 * changeScreen. Movement runs in order: prepareActorBounds fills the box arrays from the unit's
 * current frame, computeStep is called, and resolveActorMove trims the step against every other
 * unit. Music is two-phase: selectMidiTrack only records the track and sets midiPending, and
 * startMidiPlayback later builds a looping player from that track's bytes.
 *
 * Hosts a full-screen game canvas whose static fields hold the shared game state that the helpers
 * read and write: the player session, actor arrays, menu and dialog flags, and timing values.
 * loadRecord opens a record store by name and routes each stored record to a matching loader.
 * Combat helpers check unit sides, visibility and hit rectangles, drive monster attacks and state
 * changes, and measure distance with a cheap integer approximation. Drawing helpers paint framed
 * bars, a full-screen gray fill and a centered wait box, and several methods move between screens
 * through changeScreen.
 *
 * Runs the game's full-screen canvas and keeps nearly all play state in static fields: tile maps,
 * camera, key state, the player session, actor arrays and scratch buffers. Level setup goes
 * through initTables, then startIfReady or restoreSavedGame once markPhaseReady has set
 * pendingSlots[3] to 2. reloadWorld tears the current level down and rebuilds it from the
 * keyLeft..keyDown values. Each frame, relayoutScreen moves the camera, draws, and runs any
 * deferred reset. eventList tracks actors in contact with units: tryPickUp adds links,
 * prunePendingActors drops stale ones and applyPendingActors removes them all, while
 * computeSnapOffset works out how far the hero may travel.
 *
 * Runs the map side of a tile-based game on a full-screen canvas: loading resources, entering a
 * map, scrolling the camera, firing map events and packing game state into byte arrays. All state
 * is held in static fields shared between the methods, so the order of calls matters. enterMap
 * loads objects, tiles and the scene buffer before it builds the viewport, binds triggers and
 * places the player. After that, checkEvents and updateCamera run against that state on each
 * frame. The serialize methods each write one part of the state with DataOutputStream and hand
 * back the raw bytes.
 *
 * Keeps nearly all game state in static fields, so the helpers read and write the same values
 * whichever instance calls them.
 *
 * Drives a tile-based action game on a full-screen Nokia canvas: it turns key state into movement,
 * turning and skill commands for the player, steps every monster through a numbered stance state
 * machine, resolves hits and pickups between the hero and monsters, and paints the tile map into a
 * wrapping layer buffer. Nearly all state is static and shared, so flags such as dragging, busy,
 * bossDone and actionBusy decide which branch each method takes on a given frame. It also decodes
 * packed assets from dataStream (variable-length shorts and images whose header is rebuilt before
 * decoding) and computes a CRC-32 over byte buffers.
 *
 * Runs a full-screen canvas that draws the in-game HUD, world units, screen transitions, menus and
 * notices, and loads binary tables into the shared player session. Almost all state is static and
 * shared across screens: gameMode and previousMode hold the current and previous screen, frameTime
 * drives timed effects, and player (a GameSession) supplies the stats the HUD reads. Each frame,
 * drawHud reads player stats, drawWorld resolves unit hits, and drawMenu and drawNotice lay boxes
 * over the result. Transitions advance fadeTimer by offsetQ each frame until it passes
 * lookupValue. initGame must run before menus are used, since it renumbers the MENU_* ids
 * according to modeNone.
 *
 * Runs the game as a full-screen canvas: a background thread ticks logic and input at a fixed
 * frame time, and the paint callback draws whichever screen the static screen code selects and
 * handles that screen's input. Almost all state is static and shared between the thread and
 * painting, including the key bit set, the screen code, the menu cursor and the progress fields.
 * Screens change through changeScreen, and a later paint then dispatches on the new code. Save
 * data and tables arrive as byte arrays and are parsed in fixed field order into these statics and
 * into Hero's tables.
 */
import com.nokia.mid.ui.FullCanvas;
import com.solravia.midp.lcdui.Font;
import com.solravia.midp.lcdui.Graphics;
import com.solravia.midp.lcdui.Image;
import com.solravia.midp.storage.RecordFile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;
import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Game extends FullCanvas implements Runnable {
    public static Game instance;
    public static String currentScriptName;
    public static String saveSlotName;
    public static UiKit hud;
    /**
     * May be null. switchMenu returns early in that case, after it has already updated the stage
     * and menuFocus.
     */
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
	/**
	 * These defaults apply until initGame renumbers them; with modeNone 1 or 2, extra slots are
	 * inserted ahead of Continue.
	 */
    public static int MENU_CONTINUE = 1;
    public static int MENU_OPTIONS = 4;
    public static int MENU_RANKING = 5;
    public static int MENU_SECOND_URL = 7;
    /**
     * One script thread id per script type: index 0 holds the per-level script and index 1 the
     * common script. Both entries start at -1, no thread.
     * Slot 0 holds the id that switchMenu copies into actionCounter and starts battleView with.
     */
    public static int[] lastIds = {-1, -1};
    /**
     * These are blank finals, so each one is assigned exactly once when the class initializes.
     */
    public static final Font font;
    public static final int glyphWidth;
    private static final String[] buttonLabels;
    public static final String[] texts;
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
	 * Used as the item count for title-menu wrapping and also flipped between 0 and 1 by the
	 * options handler.
     */
    private static int frameDelay;
    public static int menuFocus;
    public static boolean finished;
    public static Unit[] sprites;
    /**
     * Number of used entries in sprites; queueActor never lets it pass 3.
     */
    public static int spriteCount;
    public static boolean autoSave;
    public static boolean eventFlag;
    public static boolean menuFlag;
    /**
     * Both key-time arrays hold 19 entries.
     */
	/**
	 * Indexed by the bit position that highestBit returns for a key's mask.
	 */
    private static long[] keyTimeStamps;
    private static long[] keyHoldTimes;
	/**
	 * counterA and counterC are key bit sets; isKeyPressed reads only counterC, isAnyKeyActive reads
	 * both.
	 */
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
    /**
     * Each row holds x, y, move duration, player facing and a value passed to setViewport;
     * enterLevel uses row 0 in auto mode and row level+1 otherwise.
     */
    public static int[][] levelPositions;
    /**
     * Each row holds a display name, then map type, column count and hero x as decimal strings
     * that loadMapEntry parses.
     */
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
     * pickSkillKey reads entries 5 to 8 as the four shortcut keys.
     */
    /**
     * assignSlot keeps each nonzero value in at most one slot.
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
    /**
     * Growable buffer used by addMonsterCell; bufferSize holds its capacity.
     */
    public static short[] monsterCells;
    public static int bufferSize;
    /**
     * Fixed-capacity queue of up to 20 actor ids; bufferOffset holds how many are in use.
   * Indices into actors2; only the first bufferOffset entries are checked by tryMoveTarget, and
   * dequeueAt removes one.
     */
    public static short[] enemyOrder;
    public static int bufferOffset;
    public static boolean ambientOn;
    /**
     * Set whenever an action starts, and checked by most action paths so a new action cannot start
     * over a running one.
     */
    private static boolean actionBusy;
    /**
     * While set, resolveHeroHitsNpc reports no hits and updateBusyState keeps the player locked.
     */
    public static boolean dragging;
    public static boolean loadingScreen;
    public static boolean fullscreen;
    /**
     * Each row holds tile file ids at its odd indices; switchTheme releases and loads only those
     * entries.
     */
    public static final byte[][] paletteData;
    public static int dragStartX;
	/**
	 * Travel distance worked out by computeSnapOffset; resetTurnFlags puts it back to the full
	 * dragStartX.
	 */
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
    /**
     * Counts up each unfrozen frame and stops at 6; from then on updateEnemies runs every frame.
     */
    public static int frameBudget;
    public static boolean clipped;
    private static int animStep;
    private static int animTotal;
    public static boolean menuOpen;
    public static boolean frozen;
    public static boolean bossDone;
    public static boolean showDialog;
    public static Vector messageQueue;
	public static int frameBase;
    private static int menuAlign;
    private static int menuHighlight;
    private static boolean choicePending;
    public static boolean dirtyFlag2;
	/**
	 * Reallocated as five zeroed entries by releaseTitleResources.
	 */
    private static int[] cooldowns;
	/**
	 * Slot 3 acts as a gate: startIfReady and restoreSavedGame do nothing unless it holds 2, which
	 * markPhaseReady sets.
	 */
    private static int[] pendingSlots;
    public static int activeSlot;
    public static DataInputStream dataStream;
    private static int headerWord1;
    private static int headerWord2;
    private static int headerWord3;
  /**
   * Scratch rectangles shared by the hit tests and overwritten on every call; animFrames6 and
   * animFrames7 always hold the monster-side box.
     * The six arrays below are scratch storage shared by both hit checks, so each call overwrites
     * the boxes the previous call left.
     * collides copies each unit's anchor data into these two arrays. Their lengths set how many
     * values are copied, so the source arrays must be at least that long.
	 * This field and the other animFrames/hitBox arrays serve as scratch buffers for
	 * computeSnapOffset, which fills them in place and allocates nothing.
   * Reusable scratch boxes for tryMoveTarget. arraycopy copies this array's full length, so the
   * anchor array returned for the frame must be at least as long.
   */
    public static short[] animFrames1;
    public static short[] animFrames2;
    public static short[] animFrames3;
    /**
     * collides writes one corner point (two shorts) into each of these four arrays. They are
     * shared by every call, so overlapping calls would overwrite each other's corners.
     */
    public static short[] hitBoxA;
    public static short[] hitBoxB;
    public static short[] animFrames6;
    public static short[] animFrames7;
    public static short[] animFrames8;
    public static short[] animFrames9;
    /**
     * Scratch points for the two box centres of resolveBoxCollision.
     */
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
        texts = new String[]{"\u63d0\u793a\uff1a\u6ca1\u6709\u8db3\u591f\u7684|\u5ba0\u7269\u5c4b",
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
        // The hub's battlefield marker (a kind 3 unit) offers the first area's battlefield, as the
        // hub's entry set it up: name i is levelPositions row i.
        battlefieldNames = hintLines;
        singleBattlefield = true;
        // defaultOptions holds the same twelve values as expTable, but its first two entries are 4
        // and 256 instead of 2 and 4.
        defaultOptions = new int[]{4, 256, 16, 64, 32, 2, 8, 128, 512, 2048, 1, 1024};
        keyCodes = new int[12];
        expTable = new int[]{2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1, 1024};
        crcTableReady = 0;
        drawPhase = -1;
        bossDefeated = false;
        bossSpawned = true;
        monsterCells = new short[5];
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
     * are queued. instance is assigned before UiKit is constructed with this, so that helper
     * and anything it calls can already reach the canvas. loadDigitData runs only after hud
     * exists, and setMode(true) comes last.
     */
    public Game() {
        if (isDemoBuild() || !isFullBuild()) {
            exitGame();
        }
        battleScene = new PurchaseFlow();
        initGame();
        dialogLocked = true;
        ActorQueue.initQueue();
        auxStageA = new Turret();
        ActorQueue.push(auxStageA);
        ActorQueue.push(new Spinner());
        ActorQueue.push(new Spinner());
        ActorQueue.push(new Spinner());
        auxStageB = new Spinner();
        ActorQueue.push(auxStageB);
        effects = new Launcher();
        ActorQueue.push(effects);
        auxStageA.reset();
        auxStageB.reset();
        effects.reset();
        instance = this;
        hud = new UiKit(this);
        activeScreen = new ForgeMenu();
        hud.loadFont();
        setFullScreenMode(true);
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
        TileLayer.resetClip(g);
        GfxUtil.drawAlignedText(g, "\u97f3\u4e50\u63a7\u5236", 16777215, 16777215, 160, 121, 0, 0, 0, 33);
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
                PurchaseFlow.reportStatus[i] = in.readByte();
            }

            in.close();
            byteStream.close();
        } catch (IOException e) {
        }
    }


    private static void handleStartInput() {
        // Acts only when mask 262144 is reported while none of the other three masks are.
        if (!isKeyPressed(4112) && !isKeyPressed(8256) && !isKeyPressed(131072) && isKeyPressed(262144)) {
            // UiKit state is reset before changeScreen runs, so the next screen starts from
            // reset values.
            UiKit.reset();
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
        TileLayer.resetClip(g);
        GfxUtil.drawAlignedText(g, texts[35], 16777215, 16777215, 85, 80, 150, 80, 0, 17);
        drawButton(g, 120, 110, 80, 28, confirmed, texts[23]);
        drawButton(g, 120, 140, 80, 28, !confirmed, texts[22]);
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
        if (readRecordFlag(name)) {
            menuCursor = 0;
            frameDelay = -1;
            // Set only on the load path, so a new game never sets this pending entry here.
            pendingSlots[3] = 1;
            clearPendingQueue();
            loadRecord(name);
            markPhaseReady();
        } else {
            startGame();
        }
        loadRecord("SMS_HYTX_ZHAOYUN");
    }
    public static int screenIndex;
    /**
     * Added to the camera x in redrawTiles to find the right edge of the visible tile range.
     */
    /**
     * Width in pixels of the area the map covers, set by computeViewport; it is 320 or less.
     */
    private static int pendingState;
    public static long lastTime;
    public static String statusText;
    public static String promptText;
    /**
     * Drawing target passed to drawWorld, drawFade and GameObject.renderAll in updateFrame.
     */
    public static Graphics graphics;
    /**
     * Scene buffer built once by initBuffer and dropped by clearSceneBuffer; sceneGraphics is
     * taken from it.
     */
    private static Image offscreenImage;
    /**
     * Buffer width in pixels computed by initBuffer, despite the name.
     */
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
    /**
     * Set to 1 by computeViewport when the map is narrower than the screen and was centred
     * horizontally, otherwise 0.
     */
    private static int centeredX;
    /**
     * Same as offsetDown, but set when the map is shorter than the screen and was centred
     * vertically.
     */
    private static int centeredY;
    public static int cameraX;
    public static int cameraY;
    /**
     * One byte array per entry read by loadStageData; stays null if loading fails before it is
     * created.
	 * Raw MIDI data per track; lastKeyCode indexes into it when a player is built.
     */
    private static byte[][] itemTable;
    /**
     * Pixel coordinates shifted right by this give tile coordinates in redrawTiles.
   * Tile coordinates become pixel offsets by shifting left by this amount, both in the sheets and
   * in the layer buffer.
     */
    private static int tileShift;
  /**
   * Monsters that the hit tests iterate over; while it is null, handleSpriteHit and
   * resolveActorTouch return without testing anything.
     * Indexed by a unit's effectIndex in canAttack and updateMonsterState. Any non-negative
     * effectIndex must therefore lie within this array.
   */
    public static Monster[] actors2;
    public static GameSession player;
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
   * Chooses which pair of panels drawScreenByState paints over the backdrop.
     * updateFrame runs the play logic only when this equals 4.
	 * Chooses which drawWorld layers paintStage draws.
     * Starting mode; updatePending treats modes 22 and 7 as special cases.
	 * Current screen id; changeScreen copies the old value into previousMode before replacing it.
     */
	/**
	 * Starts at 18, so the first frames draw the title and run the extra delayed tick in run until
	 * loadingTicks reaches loadingSteps.
	 */
    public static int gameMode = 18;
    public static int selectedItem;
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
	 * boxPixel holds the collision box corners in pixels, boxTile the same corners as 16-pixel
	 * tile indices, and boxOffset the pixel position inside that tile; prepareActorBounds fills
	 * all three.
     */
    public int[] boxPixel = new int[4];
  /**
   * scanPath starts its four scans from indices 0 to 3: 0 and 2 for rows, 1 and 3 for columns.
   */
    public int[] boxTile = new int[4];
    public int[] boxOffset = new int[4];
    /**
     * Element 0 is the tile column scanned for vertical moves, element 1 the tile row scanned for
     * horizontal moves.
     */
    public int[] edgeLine = new int[2];
  /**
   * scanPath clears a flag once its side reaches a tile of type 0 or 1; a cleared flag stops that
   * side on later calls.
   */
    public boolean[] clipFlags = new boolean[2];


    /**
     * Creates i actors from the cells whose indices are the first i entries of cells, so cells
     * needs at least i entries, and every cell's stats must be non-null because stats[1] is read
     * unconditionally.
     */
    private static void createMonsters(int i, short[] cells) {
        actors2 = new Monster[i];
        effects.setShape(getEffectLayer(), 0, true, true);
        effects.reset();
        for (int j = 0; j < actors2.length; j++) {
            Unit army_cell = Unit.units[cells[j]];
            army_cell.loaded = true;
            // Stored so resetAndUpdateSprites can map the cell back to actors2[j].
            army_cell.effectIndex = (short) j;
            // The actor class is picked by stats[0]: three codes build a Unit2, three others an
            // Enemy, and anything else a plain Monster.
            if (army_cell.stats != null && (army_cell.stats[0] == 1017 || army_cell.stats[0] == 1018 || army_cell.stats[0] == 1019))
                actors2[j] = new Summoner(army_cell, army_cell.stats[0]);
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
            actors2[j].setEventId(army_cell.stats[5]);
            actors2[j].setSpeedBoost(army_cell.stats[6]);
            // Runs after the stats[1] rewrite, so setup always receives the non-negative value.
            UnitSetup.setupUnit(actors2[j], Monster.rollCount(), army_cell.stats[1]);
            actors2[j].applyHitBox();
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
        if (player.mainUnit.equals(army_cell)) {
            player.addExp(i);
            playWorldAction();
        } else {
            army_cell.setAction(i + 4, true);
        }
    }


    /**
     * Same computation as vectorAngle, applied to the offset from the first unit to the second.
     */
    public static int angleTo(Unit army_cell, Unit army_cell_a) {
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
     * createMonsters must keep a negative effectIndex, or the actors2 lookup reads the wrong actor.
     */
    public static void resetAndUpdateSprites() {
        if (player != null) {
            player.buffCount = 0;
            player.inBattle = false;
            player.clearEventFlags();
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
        if (gameMode != 4 || dragging || bossDone || busy || isKeyPressed(4112) || isKeyPressed(8256) || isKeyPressed(16388) || isKeyPressed(33024)) {
            return;
        }
        if (isKeyPressed(131072)) {
            if (!busy && !player.hasLevelUps()) {
                openPanelA();
                menuCursor = 0;
                // Reset along with the cursor each time panel A opens.
                frameDelay = -1;
            }
        } else if (isKeyPressed(262144)) {
            openPanelB();
        }
    }


    // Moves the value to the given slot, clearing any other slot that held it.
    private static void assignSlot(int i, int j) {
        for (int k = 0; k < keyCodes.length; k++) {
            if (keyCodes[k] == j) {
                keyCodes[k] = 0;
            }
        }
        keyCodes[i] = j;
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
                TileLayer.drawSprite(graphics, offscreenImage, k2, l2, 320, 240, 0, 0, 0);
            } else {
                TileLayer.drawSprite(graphics, offscreenImage, k2, l2, 320, 240 - j3, 0, 0, 0);
                TileLayer.drawSprite(graphics, offscreenImage, k2, 0, 320, j3, 0, 0, 240 - j3);
            }
        } else if (j3 > l2) {
            TileLayer.drawSprite(graphics, offscreenImage, k2, l2, 320 - i3, 240, 0, 0, 0);
            TileLayer.drawSprite(graphics, offscreenImage, 0, l2, i3, 240, 0, 320 - i3, 0);
        } else {
            TileLayer.drawSprite(graphics, offscreenImage, k2, l2, 320 - i3, 240 - j3, 0, 0, 0);
            TileLayer.drawSprite(graphics, offscreenImage, k2, 0, 320 - i3, j3, 0, 0, 240 - j3);
            TileLayer.drawSprite(graphics, offscreenImage, 0, l2, i3, 240 - j3, 0, 320 - i3, 0);
            TileLayer.drawSprite(graphics, offscreenImage, 0, 0, i3, j3, 0, 320 - i3, 240 - j3);
        }
        if (centeredX == 1) {
            // The width passed is -cameraX, so the bars have area only when cameraX is negative;
            // the y bars below work the same way with cameraY.
            fillColorRect(graphics, 0, 0, -cameraX, 240, 0);
            fillColorRect(graphics, cameraX + 320, 0, -cameraX, 240, 0);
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
        redrawTiles(cameraX, cameraY);
        GameObject.renderAll(graphics, cameraX, cameraY);
    }


    /**
     * Returns the collision byte at tile (i, j), 0 outside the map and -1 if reading the map
     * throws. computeStep treats 0 and 1 as blocking, so the map border stops movement like a
     * solid tile.
     */
    private static int tileAt(int i, int j) {
        byte b = -1;
        try {
            b = i >= 0 && i <= getMapWidth() - 1 && j >= 0 && j <= getMapLevel() - 1 ? getBlockMap()[getMapWidth() * j + i] : (byte) 0;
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
    public static int directionOf(int i, int j) {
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
            putInt(abyte0, 0, k);
            putInt(abyte0, 4, i);
            putInt(abyte0, 8, j);
            abyte0[12] = 8;
            // Writing this int at offset 13 puts 3 in byte 13 and zeros in bytes 14 to 16, filling
            // the array exactly.
            int l = 0x3000000;
            putInt(abyte0, 13, l);
        } catch (RuntimeException ioexception) {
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
                datainputstream.readFully(itemTable[j], 0, k);
            }

            datainputstream.close();
        } catch (Exception exception) {
        }
    }


    public static int readInt(DataInputStream datainputstream) throws IOException {
        return datainputstream.readInt();
    }


    // Skips to the entry with the given index in an offset-indexed stream and returns its length.
    public static int seekLevel(DataInputStream datainputstream, int i) throws IOException {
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
        setPoint(animFrames10, centerX1, centerY1);
        setPoint(animFrames11, centerX2, centerY2);
        dir = directionCode(animFrames10, animFrames11);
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


    public int computeMoveDelta(Unit unit, int i, boolean flag) {
        return prepareActorBounds(unit, i, flag);
    }
    /**
     * Used as the index into Unit.units for the unit whose animations the player's actions play.
     */
  public static int frameTick;
  private static boolean cameraReset;
  public static Unit body;
    /**
     * Current time stamp. showGainMessage copies it into lastTickTime, and autoAttack passes it to
     * the monster timer check.
     */
  public static long frameTime;
  public static Image commandImage;
    /**
     * startX/startY and limitX/limitY are the scroll bounds computed by computeViewport; for a map
     * smaller than the screen each start and limit pair holds one equal negative offset.
     */
  private static int boundMinX;
  private static int boundMaxX;
  private static int boundMinY;
  private static int boundMaxY;
  private static int cameraMode;
  public static int scoreBonus;
    /**
     * The hit checks treat slot 0 as the player and cast every other non-null slot to Monster.
     * autoAttack scans these for the first non-null, visible target.
     */
  public static Combatant[] actors;
    /**
     * Filled by loadAnimData as [entry][frame][values], each value read with readVarUShort.
     */
  public static short[][][] animData;
  private static Unit cursorSprite;
  private static boolean dirtyFlag;
    /**
     * Target scroll position for the camera, despite the names; updateCamera sets moveId and
     * moveTo from cursorDialog when viewTo is 0, and moveOffsetX is the per-frame window it
     * allows.
     */
  private static int cameraTargetX;
  private static int cameraTargetY;
  public static Unit hudImageE;
  private static int comboCount;
  private static int menuState;
  public static int modeNone = 0;
  public static boolean dialogOpen = false;
  public static int defaultSpeed = 1;
  public static int dmIndex = 0;
	/**
	 * Frame counter advanced once per loop in run; key press times and intervals are measured in
	 * these frames, not in milliseconds.
	 */
  private static long saveTimestamp = 0L;
  public static int killCount = 0;
  public static int killCount2 = 0;
    /**
     * collected starts equal to collectGoal, so drawFade paints nothing until collected is set
     * below collectGoal.
     */
  public static int collected = 4;
  public static int collectGoal = 4;
  /**
   * Current height of each letterbox bar in pixels, moved one step per drawLetterbox call between
   * 0 and maxBarHeight.
   */
  public int anchorIndex;
  /**
   * Cursor row of the choice menu drawn by drawChoiceMenu.
   */
  public int defensePower;
  /**
   * Number of leading heroData entries that buildMenu filled; later slots are unused.
   */
  public byte menuCount;
  public byte[] heroData;
  private Combatant currentActor;
  public Image backdrop;
  private int currentStage;
  public int maxBarHeight = 20;
  /**
   * Four signed pixel offsets for the left, top, right and bottom edges of the player's attack box
   * while dragging.
   */
  private byte[] offsetBuf = new byte[4];


  /**
   * Tests an attack sprite's frame box against every monster, or resets the target when the target
   * is a Monster and the sprite's animation has finished; a sprite that hits anything is flagged
   * so later calls skip it.
   */
  private void handleSpriteHit(Unit sprite, Combatant target)
  {
    if(actors2 == null || sprite == null) return;

    boolean attackedThisFrame = false;
    short[] rectA = Game.animFrames3;
    short[] rectB = Game.animFrames1;
    short[] spriteTemp = Game.animFrames8;
    short[] spriteTemp2 = Game.animFrames9;
    short[] monsterBox1 = Game.animFrames6;
    short[] monsterBox2 = Game.animFrames7;
    // Copies the sprite's anchor B offsets for its current frame as left, top, right, bottom.
    System.arraycopy(sprite.animation.getAnchorB(sprite.frameImage), 0, rectA, 0, rectA.length);

    if(target != null && target instanceof Monster && sprite.finished)
    {

      Monster m = (Monster) target;
      if(!m.dying)
      {
        m.chooseStance(m.actionPoints);
        m.cell.locked = true;
      }

      m.canMove = true;

      m.setActive(true);

    }
    else
    {

      // Both corners equal means the frame has no attack area, so nothing can be hit.
      if(rectA[0] == rectA[2] && rectA[1] == rectA[3]) return;  
      // By Java precedence this reads (!dragging && !bufferReady) || target == null || target is
      // not the player, so the shifted box is used only for the player while dragging or while the
      // session buffer is ready.
      if(!dragging && !GameSession.advancedMode || target == null || !player.equals(target))
      {
        setPoint(spriteTemp, sprite.x + rectA[0], sprite.y + rectA[1]);
        setPoint(spriteTemp2, sprite.x + rectA[2], sprite.y + rectA[3]);
      }
      else
      {
        byte[] shiftArr = offsetBuf;
        if(dragging)
        {

          // The shift is 64 percent of the drag distance, so a dragDistance of 50 gives 32 pixels;
          // the byte cast wraps results above 127.
          byte shift = (byte)((dragDistance * 64) / 100);
          // Defense 0 to 3 picks which single edge grows: 0 pushes the bottom down, 1 the top up,
          // 2 the right edge out and 3 the left edge out.
          switch(player.defense)
          {
          case 0: 
            shiftArr[0] = 0; shiftArr[1] = 0; shiftArr[2] = 0; shiftArr[3] = shift; break;
          case 1: 
            shiftArr[0] = 0; shiftArr[1] = (byte)(-shift); shiftArr[2] = 0; shiftArr[3] = 0; break;
          case 2: 
            shiftArr[0] = 0; shiftArr[1] = 0; shiftArr[2] = shift; shiftArr[3] = 0; break;
          case 3: 
            shiftArr[0] = (byte)(-shift); shiftArr[1] = 0; shiftArr[2] = 0; shiftArr[3] = 0; break;
          default:
            break;
          }

        }
        setPoint(spriteTemp, sprite.x + rectA[0] + shiftArr[0], sprite.y + rectA[1] + shiftArr[1]);
        setPoint(spriteTemp2, sprite.x + rectA[2] + shiftArr[2], sprite.y + rectA[3] + shiftArr[3]);
      }
      for(int i = 0; i < actors2.length; ++i)
      {
        Monster m = actors2[i];
        Unit s = m.cell;
        // Skips untargetable, dying, hidden or unfixed monsters; a sprite flagged hitDone by an
        // earlier call skips every monster.
        if(m.targetable == 0 || sprite.actionStarted || m.dying || s.hidden || !s.fixed)
          continue;

        // A target with health 2 is tested against the monster's animated anchor A box; any other
        // target uses the monster's fixed hit rectangle.
        if(target != null && target.getHealth() == 2)
        {

          System.arraycopy(s.animation.getAnchorA(s.frameImage), 0, rectB, 0, rectB.length);
          setPoint(monsterBox1, s.x + rectB[0], s.y + rectB[1]);
          setPoint(monsterBox2, s.x + rectB[2], s.y + rectB[3]);
        }
        else
        {

          setPoint(monsterBox1, s.x + s.hitLeft, s.y + s.hitTop);
          setPoint(monsterBox2, s.x + s.hitRight, s.y + s.hitBottom);
        }
        if(player.mainUnit.equals(sprite) && player.defense == 0 && (dragging ? comboCount >= monsterBox2[1] : sprite.y >= monsterBox2[1])) 
        {

        }
        else
        {

          if(!rectsOverlap(spriteTemp, spriteTemp2, monsterBox1, monsterBox2)) continue;
          // An invulnerable monster spends that flag to absorb the hit: it plays action 26 and is
          // stunned for that action's frame count, with no reward or pursuit.
          if(m.invulnerable)
          {
            m.invulnerable = false;
            m.applyItem(s, 26, false);
            m.setStun(s.animation.getRowWidth(26));
            m.wasHit = true;
          }
          else
          {
            // The stun lasts 4 frames unless the monster can move and its stance is neither 4 nor
            // 9; then it plays its recover action and is stunned for that row's width.
            int stunFrames = 4;
            if(m.initStance != 4 && m.initStance != 9 && m.canMoveNow())
            {

              int recoverAction = m.getExpGain();
              s.setAction(recoverAction, true);
              stunFrames = s.animation.getRowWidth(recoverAction);
            }
            m.setStun(stunFrames);
            m.incHitCounter();
            m.wasHit = true;

            if(target != null && target instanceof Monster)
              m.setAnimState(1, 1, true);
            else
              m.setAnimState(1, Monster.getBaseRoll(), true);

            if(target != null) currentActor = m;
        
            // With expValue 41, a player hit on a monster at full health whose stance isn't 4
            // spends the value by setting it to -1, fires action 26 at the player's level and
            // stops the loop, so that attack reaches no other monster.
            if(player.lastEffectKind == 41 && target != null && player.equals(target))
            {

              attackedThisFrame = true; 
              if(m.hp == m.getMaxHp() && m.initStance != 4)
              {
                player.lastEffectKind = -1;
          
                m.applyEffectWithRoll(this, player, 26, 0, player.rageValue);
                break;
              }

            }
            else if(target == null)
            {
              // With no target, stage 7 fires action 114 at skill 6's level; other stages fire
              // action 10 at skill 9's level and show a popup above the monster.
              if(currentStage == 7)
              {

                m.applyEffectWithRoll(this, player, 114, 0, player.getSkillLevel(6));
              }
              else
              {

                m.applyEffectWithRoll(this, player, 10, 0, player.getSkillLevel(9));

                m.pushPopup(s.x + 0, s.y + 0 - m.height);
              }
            }
            else
            {

              // Any other target sets the player's pay flag and hits the monster with that
              // target's attack.
              player.payFlag = true;

              m.attack(this, target);

              m.pushPopup(s.x + 0, s.y + 0 - m.height);
            }
            attackedThisFrame = true;
          }
        }
      }
      if(attackedThisFrame) sprite.actionStarted = true;
    }
  }


  /**
   * Stores the sprite and flags for the camera and sets cameraMode back to 0.
   */
  public static void setPendingSprite(Unit sprite, boolean dirty, boolean reset)
  {
    Game.cameraMode = 0;

    cursorSprite = sprite;
    Game.dirtyFlag = dirty;
    cameraReset = reset;
  }


  private void drawChoiceMenu(Graphics g)
  {
    // The bit masks are key groups: the confirm group applies the highlighted entry and closes the
    // menu, and the cancel group closes it without applying anything.
    if(isKeyPressed(131072) || isKeyPressed(65568))
    {
      applyLevelTile(defensePower);
      defensePower = 0;
      canTalk = false;
    }
    else if(isKeyPressed(262144))
    {
      defensePower = 0;
      canTalk = false;
    }
    else if(isKeyPressed(33024))
    {
      ++defensePower;
      // Moving down wraps from the last row back to row 0; moving up stops at row 0 and does not
      // wrap.
      if(defensePower > menuCount - 1) defensePower = 0;
    }
    else if(isKeyPressed(16388))
    {
      --defensePower;
      if(defensePower < 0) defensePower = 0;

    }
    int boxWidth = glyphWidth * 8 + 20;
    int boxHeight = menuCount * 24 + 10;
    // Shift binds looser than minus, so this is (320 - boxWidth) >> 1, which centres the box on
    // the 320 by 240 screen; three entries give a height of 82 and boxY = (240 - 82) >> 1 = 79.
    int boxX = 320 - boxWidth >> 1;
    int boxY = 240 - boxHeight >> 1;

    hud.drawStyledFrame(g, 1, boxX, boxY, boxWidth, boxHeight, -1);
    for(int i = 0; i < this.menuCount; ++i)
    {
      // The highlighted row is drawn in red and the other rows in black.
      int textColor = i == defensePower ? 16711680 : 0;
      g.setClip(boxX, boxY, boxWidth, boxHeight);
      GfxUtil.drawAlignedText(g, new StringBuffer().append("<\u4efb\u52a1>").append(this.heroData[i]).toString(), textColor, 0xff0000, boxX, boxY + 8 + GfxUtil.fontHeight * i, boxWidth, GfxUtil.fontHeight, 0, 3);
    }

  }


  private static void fillScreen(Graphics g, int color)
  {
    TileLayer.resetClip(g);
    g.setColor(color);
    g.fillRect(0, 0, 320, 240);
  }


  /**
   * The sheet loads on first use only; id selects a 19-pixel cell along the strip (id 2 reads from
   * x 38), and side 0 puts the icon at the bottom-left, any other side at the bottom-right.
   */
  private static void drawCommandIcon(Graphics g, int id, int side)
  {
    if(commandImage == null) commandImage = openSpriteSheet("/command.png");
    int x = side == 0 ? 1 : 300;
    int y = 220;
    int cellW = 19;
    int cellH = 19;
    TileLayer.drawSprite(g, commandImage, id * cellW, 0, cellW, cellH, 0, x, y);
  }


  /**
   * Draws a filled body inset by 2 pixels, a white inner border and a black outer border, then
   * clips the text to the inner width so long labels cannot spill out.
   */
  private static void drawButton(Graphics g, int x, int y, int w, int h, boolean selected, String text)
  {
    TileLayer.resetClip(g);
    if(selected) g.setColor(0x193e58);
    else g.setColor(0x457999);
    g.fillRect(x + 2, y + 2, w - 4, h - 4);
    g.setColor(0xffffff);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
    g.setColor(0);
    g.drawRect(x, y, w - 1, h - 1);
    TileLayer.setClipRect(g, x + 2, y, w - 4, h);
    GfxUtil.drawAlignedText(g, text, selected ? 0xffffff : 0x193e58, 0xffffff, x + 5, y + 5, w - 10, h - 10, 0, 3);

  }


  public static void drawActorOverlay(Graphics g, Unit s, int x1, int pos)
  {
    if(s.frameData != null)
    {
      int level = 0;
      int idx = 0;

      // highest entry level, ignoring entries of level 3
      while(idx < s.frameData.length)
      {
        if(level < s.frameData[idx][1] && s.frameData[idx][1] != 3) level = s.frameData[idx][1];
        ++idx;
      }
      // Level 2 draws an alert mark and level 1 a notice mark; levels {1, 3, 2} give 2 and so an
      // alert, and an all-zero list draws nothing.
      if(level == 2)
      {
        hud.drawAnim4Frame(g, x1, pos, 0);
      }
      else if(level == 1)
      {
        hud.drawAnim5Frame(g, x1, pos, 1);
      }

    }
  }


  /**
   * Clears to black and centres the backdrop, then draws a mode-specific pair; modes not listed
   * show only the backdrop.
   */
  private void drawScreenByState(Graphics g, String text)
  {
    TileLayer.resetClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 320, 240);
    TileLayer.drawImageAt(g, this.backdrop, 0, 160, 120, 3);
    if(gameMode == 11)
    {
      this.drawMessageBox(g, text);
      this.drawMusicMenu(g);
    }
    else if(gameMode == 15)
    {
      this.drawMessageBox(g, text);
      this.drawMessageOverlay(g);
    }
    else if(gameMode == 16)
    {
      this.drawMessageBox(g, text);
      this.drawMessageBox(g);
    }
    else if(gameMode == 12)
    {
      this.drawBattleScreen(g);
      this.drawSaveSlots(g);
    }
    else if(gameMode == 1)
    {
      this.drawTitleScreen(g, 1);
      this.drawConfirmDialog(g);
    }
    else if(gameMode == 2)
    {
      this.drawTitleScreen(g, 1);
      this.drawStartMenu(g);
    }

  }


  /**
   * Draws both bars at the current height, then moves the height one pixel toward its goal, so the
   * drawn size trails the stored size by one frame; opening from 0 takes maxBarHeight calls.
   */
  private void drawLetterbox(Graphics g, boolean state)
  {
    g.setClip(0, 0, 320, 240);
    g.setColor(0);
    g.fillRect(0, 0, 320, this.anchorIndex);
    g.fillRect(0, 240 - this.anchorIndex, 320, this.anchorIndex);
    if(state)
    {
      if(this.anchorIndex < this.maxBarHeight)
      {
        ++this.anchorIndex;
        return;
      }
    }
    else if(this.anchorIndex > 0)
    {
      --this.anchorIndex;
    }
  }


  public static void queueMessage(String s, int highlight)
  {
    // Messages are dropped while menuState is 2 or 3.
    if(menuState != 3 && menuState != 2)
    {

      layoutMessageText(s, 1, 0);

      menuHighlight = highlight;

      menuAlign = 2;
    }
  }


  /**
   * Mode 0 tests the attacker's frame anchor B box and marks each monster it hits as bodyHit, so
   * that monster is skipped by later mode-0 calls until the flag is cleared; mode 1 uses a fixed
   * area against the monsters' anchor A boxes and ignores bodyHit.
   */
  private void resolveActorTouch(Body attacker, Combatant target, int mode)
  {
    if(actors2 == null || attacker.isDead()) return;  
    short[] playerData = Game.animFrames3;
    short[] playerData2 = Game.animFrames1;
    short[] playerRect = Game.animFrames8;
    short[] playerRect2 = Game.animFrames9;
    short[] monsterBox1 = Game.animFrames6;
    short[] monsterBox2 = Game.animFrames7;
    if(mode == 0)
    {  
      if(attacker.animation == null) return;
      System.arraycopy(attacker.animation.getAnchorB(attacker.getAnimFrame()), 0, playerData, 0, playerData.length);
    }
    else
    {
      // A fixed 160 by 90 area centred on the attacker; an attacker at (100, 50) covers (20, 5) to
      // (180, 95).
      playerData[0] = -80; playerData[1] = -45; playerData[2] = 80; playerData[3] = 45;
    }

    if(playerData[0] == playerData[2] && playerData[1] == playerData[3]) return;
    setPoint(playerRect, attacker.getX() + playerData[0], attacker.getY() + playerData[1]);
    setPoint(playerRect2, attacker.getX() + playerData[2], attacker.getY() + playerData[3]);
    for(int i = 0; i < actors2.length; ++i)
    {
      Monster monster = actors2[i];
      Unit s = monster.cell;
      if(monster.targetable == 0 || (monster.actedThisTurn && mode == 0) || monster.dying || s.hidden || !s.fixed)
        continue;

      if(mode == 1)
      {
        System.arraycopy(s.animation.getAnchorA(s.frameImage), 0, playerData2, 0, playerData2.length);
        setPoint(monsterBox1, s.x + playerData2[0], s.y + playerData2[1]);
        setPoint(monsterBox2, s.x + playerData2[2], s.y + playerData2[3]);
      }
      else
      {
        setPoint(monsterBox1, s.x + s.hitLeft, s.y + s.hitTop);
        setPoint(monsterBox2, s.x + s.hitRight, s.y + s.hitBottom);
      }
      if(!rectsOverlap(playerRect, playerRect2, monsterBox1, monsterBox2)) continue;

      ///// player vs monster
      if(monster.invulnerable)
      {
        monster.invulnerable = false;
        monster.applyItem(s, 26, false);
        monster.setStun(s.animation.getRowWidth(26));
        monster.wasHit = true;
      }
      else
      {

        int stunFrames = 4;
        if((monster.initStance != 4 && monster.initStance != 9) && monster.canMoveNow())
        {
          int recoverAction = monster.getExpGain();
          s.setAction(recoverAction, true);
          stunFrames = s.animation.getRowWidth(recoverAction);
        }
        monster.setStun(stunFrames);
        monster.incHitCounter();
        monster.wasHit = true;

        if(mode == 0) monster.actedThisTurn = true;

        if(target != null && target instanceof Monster) monster.setAnimState(1, 1, true);
        else monster.setAnimState(1, Monster.getBaseRoll(), true);

        if(target != null) currentActor = monster;

        if(mode == 1)
        {

          // Area hits fire action 13 at the level of skill 12 and show a popup above the monster.
          monster.applyEffectWithRoll(this, player, 13, 0, player.getSkillLevel(12));

          monster.pushPopup(s.x + 0, s.y + 0 - monster.height);
        }
        else
        {

          monster.attack(this, target);

          monster.pushPopup(s.x + 0, s.y + 0 - monster.height);
        }
      }

    }
  }


  private static void setAnimFrames(Monster monster, int actIndex)
  {
    // A negative index keeps the monster's current script.
    if(actIndex >= 0) monster.script = animData[actIndex];

  }


  private void spawnActor(Monster player, int mode, int dir, int groupId)
  {
    // The roll is between 0 and 1000; for class 4 with a positive mode, 0 to 599 resets stats, 600
    // to 699 resets the unit, values up to 950 - armorLevel*4 start the enemy and the rest init
    // it. With armorLevel 10 the cut is 910, and from armorLevel 63 the cut falls below 700, so
    // startEnemy is never picked.
    int pickResult = randomInt(0, 1000);
    if(player.classType == 4 && mode > 0)
    {
      if(pickResult < 600) resetEnemyStats(player);
      else if(pickResult < 700) resetUnit(player);
      else if(pickResult < 950 - armorLevel * 4) startEnemy(player);
      else initEnemy(player);
    }
    else
    {
      if(player.classType == 4) resetEnemyStats(player);
      else if(pickResult < 700) resetEnemyStats(player);
      else initUnit(player);
    }

    // Each branch only sets up the monster; the shared fields below are always applied afterwards,
    // and the wait timer starts from the current frame time.
    player.armor = (short) dir;
    player.luck = (short) groupId;
    player.lives = 20;
    player.lastTick = Game.frameTime;
    player.waitBase = 17;  
    player.waitCounter = 17;  
    player.cell.alwaysShown = true;

    enqueueItem(player.cell.effectIndex);
  }


  private void updateChase(Combatant target)
  {
    // Restarts a finished animation with the action chosen for the monster's current action
    // points.
    if(target.getPosition().finished)
    {
      target.getPosition().finished = false;
      target.getPosition().setAction(((Monster)target).effectDuration(target.actionPoints), false);
    }
    short scriptId = ((Monster)target).phase;
    // Aiming runs only when the monster has no attack unit or that unit's script index isn't 1.
    if(scriptId <= -1 || Unit.units[scriptId].actionId != 1)
    {
      // only the first visible actor is considered
      for(int i = 0; i < actors.length; ++i)
      {
        if(actors[i] != null && !actors[i].getPosition().hidden)
        {
          if(((Monster)target).checkInterval(frameTime))
          {
            Unit other = actors[i].getPosition();
            int dx = other.x - target.getPosition().x;
            int dy = other.y - target.getPosition().y;
            if(distance(dx, dy) < 100)
            {
              player.overlayOpen = true;
              // The shot starts 40 pixels above the monster, so 40 is added to dy to aim from that
              // raised point.
              effects.spawn(target, target.getPosition().x, target.getPosition().y - 40, vectorAngle(dx, dy + 40), 6, 0, getEffectLayer());
              return;
            }
          }
          return;
        }
      }
    }
  }


  /**
   * The upper 4 bits of the low 16 give the direction and the low 12 bits the distance; 0x2010
   * gives case 2, 16 pixels left, and direction values 4 to 15 do nothing.
   */
  public static void turnActor(Combatant actor, int command)
  {
    int amount = command & 4095;
    switch((command & '\uf000') >> 12)
    {
      case 0:
        actor.onEffectEnd(-amount);
        break;
      case 1:
        actor.onEffectEnd(amount);
        break;
      case 2:
        actor.onDamaged(-amount);
        break;
      case 3:
        actor.onDamaged(amount);
        break;
      default:
        break;
    }

  }


  /**
   * Only when skipInput is true does the step also move the camera, redraw the tiles and render
   * the objects; menuFocus then picks which completion condition is polled, and once finished is
   * set the focus returns to -1 and reloadCurrent runs.
   */
  private void updateSequence(boolean skipInput)
  {
    if(skipInput)
    {
      this.updateCamera();
      this.redrawTiles(cameraX, cameraY);
      if(player != null)
        player.applyAll();

      GameObject.renderAll(graphics, cameraX, cameraY);
    }

    switch(menuFocus)
    {
      // A one-shot step that resets the sprites and then goes idle.
      case -2:
        if(skipInput)
          resetAndUpdateSprites();

        menuFocus = -1;    
        break;
      case 0:
        hudImageE.advanceFrame();
        if(hudImageE.finished) finished = true;
        break;
      case 1:
        // Done once the camera equals the target bounded by the stored limits.
        int cx1 = selectLimitedValue(cameraTargetX, boundMinX, boundMaxX);
        int cy1 = selectLimitedValue(cameraTargetY, boundMinY, boundMaxY);
        if(cameraX == cx1 && cameraY == cy1) finished = true;
        break;
      case 2:
        // Each listed sprite moves toward the point stored in frameTimes[0] and [1]; on arrival it
        // is removed, and the hero, an owned unit or any other unit gets its own follow-up.
        for(int i = 0; i < spriteCount; ++i)
        {
          Unit unit = sprites[i];
          if(unit.frameTimes[0] == unit.x && unit.frameTimes[1] == unit.y)
          {
            removeActorAt(i);
            if(unit.equals(player.mainUnit))
            {
              player.updateAt(unit.x, unit.y);
              ambientOn = false;
              playWorldAction();
            }
            else if(unit.owner != null)
            {
              unit.owner.updateAt(unit.x, unit.y);
              unit.setAction(unit.owner.facing + 4, true);
            }
            else
            {
              refreshIfFocused(unit);
            }
          }
          // The new coordinate is bounded to frameTimes[2] either side of the current one, which
          // sets the largest step per frame on each axis.
          unit.x = selectLimitedValue(unit.frameTimes[0], unit.x - unit.frameTimes[2], unit.x + unit.frameTimes[2]);
          unit.y = selectLimitedValue(unit.frameTimes[1], unit.y - unit.frameTimes[2], unit.y + unit.frameTimes[2]);
        }
        if(spriteCount <= 0) finished = true;
        break;
      case 4:
        // Waits until the unit at index scoreBonus finishes or is hidden.
        Unit watched = Unit.units[scoreBonus];
        if(watched.finished || watched.hidden) finished = true;
        break;
      case 5:
        // Finished once killCount reaches killCount2.
        if(killCount >= killCount2) finished = true;
        break;
      case 6:
        if(collected >= Game.collectGoal) finished = true;
        break;
      case -1:
      default:
        break;
    }

    if(finished)
    {
      menuFocus = -1;
      reloadCurrent();
    }

  }


  /**
   * Writes four bytes starting at offset, most significant first, so 0x01020304 becomes 01 02 03
   * 04; the buffer needs room up to offset + 3.
   */
  private static void putInt(byte[] buf, int offset, int value)
  {
    buf[offset] = (byte)(value >>> 24 & 255);
    buf[offset + 1] = (byte)(value >>> 16 & 255);
    buf[offset + 2] = (byte)(value >>> 8 & 255);
    buf[offset + 3] = (byte)(value >>> 0 & 255);

  }


  /**
   * Keeps the ids of entries whose second byte isn't 3; more than one opens the choice menu at row
   * 0, exactly one is applied at once, and none resets the player's skills.
   */
  private void buildMenu(byte[][] entries)
  {
    this.heroData = new byte[entries.length];
    this.menuCount = 0;

    for(int i = 0; i < entries.length; ++i)
    {
      if(entries[i][1] != 3) this.heroData[this.menuCount++] = entries[i][0];

    }

    if(this.menuCount > 1)
    {
      this.defensePower = 0;
      canTalk = true;

    }
    else if(this.menuCount == 1)
    {
      this.applyLevelTile(0);

    }
    else
    {
      player.loadSkills();
    }
  }


  /**
   * Tests the first unit's anchor A box against the second unit's fixed hit rectangle when side is
   * 0, or against its frame anchor B box for any other side.
   */
  private boolean checkOverlap(Unit health, Unit unit, int side)  
  {
    boolean overlaps = false;
    short[] anchor = Game.animFrames2;
    short[] boxStart = Game.hitBoxA;
    short[] boxEnd = Game.hitBoxB;
    short[] otherStart = Game.animFrames6;
    short[] otherEnd = Game.animFrames7;
    System.arraycopy(health.animation.getAnchorA(health.frameImage), 0, anchor, 0, anchor.length);
    setPoint(boxStart, health.x + anchor[0], health.y + anchor[1]);
    setPoint(boxEnd, health.x + anchor[2], health.y + anchor[3]);
    if(samePosition(boxStart, boxEnd)) return false;
    if(side == 0)
    {
      setPoint(otherStart, unit.x + unit.hitLeft, unit.y + unit.hitTop);
      setPoint(otherEnd, unit.x + unit.hitRight, unit.y + unit.hitBottom);

    }
    else
    {
      // animFrames1 is used as a second buffer so the first unit's offsets in animFrames2 stay
      // intact.
      anchor = Game.animFrames1;
      System.arraycopy(unit.animation.getAnchorB(unit.frameImage), 0, anchor, 0, anchor.length);
      setPoint(otherStart, unit.x + anchor[0], unit.y + anchor[1]);
      setPoint(otherEnd, unit.x + anchor[2], unit.y + anchor[3]);
    }

    if(this.rectsOverlap(boxStart, boxEnd, otherStart, otherEnd)) overlaps = true;

    return overlaps;
  }


  /**
   * Returns true while the monster is dead or stays gone, and false while it is alive or on the
   * frame it respawns.
   */
  private boolean updateActor(Monster player)
  {
    boolean result = false;
    player.tickLife();
    if(player.hp <= 0 || player.dying)
    {
      if(player.hp <= 0)
      {
        // Health is refilled right away and dying is set, so later calls take the dying branch
        // instead of dying again.
        player.hp = player.getMaxHp();
        player.dying = true;
        player.wasHit = false;
        player.onDeath();
        // A kill counts for the tasks whose goal is this monster's type.
        Game.player.progressQuest(player.getShadowIndex(), 1);
        resetMonsterStance(player);
        if(player.equals(currentActor)) currentActor = null;

      }
      else
      {
        if(player.cell.finished)
        {
          player.cell.hidden = true;
          player.cell.finished = false;
          // An untargetable monster stays hidden and runs no death triggers.
          if(player.targetable == 0) return true;

          short scriptType = player.cell.stats[0];
          this.handleTriggerEvent(player);
          // canDefend blocks the follow-up attack once and is then cleared.
          if(!canDefend) this.tryAttack(player);

          canDefend = false;

          // These script types, or a negative idle duration, leave the monster hidden for good
          // because the respawn timer is never started.
          if(scriptType == 3 || scriptType == 4 || scriptType == 5 || scriptType == 9 || scriptType == 200 || player.idleDuration < 0L) return true;
          player.startTimer(frameTime);
        }

        // Monsters with stance 4 or 9 never respawn through this timer.
        if(player.timerActive && player.isTimerExpired(frameTime) && player.initStance != 4 && player.initStance != 9)
        {

          player.clearDying();
          player.cell.hidden = false;

          player.restart();
          player.dying = false;

          player.dying2 = true;
          player.applyItem(player.cell, 17, false);  

          // A class-4 monster is given a newly picked class and reconfigured when it respawns.
          if(player.classType == 4)
          {

            player.classType =  -1;
            UnitSetup.applyUnitType(player, Monster.rollCount(), player.width);
          }
          return result;
        }
      }
      result = true;
    }
    return result;
  }
    /**
     * addMonsterCell also uses this as the count of entries written to monsterCells.
     */
    public static int              monsterCellCount;
    /**
     * Bit mask filled by setFlag, one bit per index.
	 * Bit set rebuilt from zero by loadActorFlags, then ORed with Unit.time and passed to
	 * TileLayer.loadMasked.
     */
    private static long            actorFlags;
    public static int              levelValue;
    public static int              expValue;
    private static int             direction;
    private static int             fadeTimer;
    public static RecordFile      recordFile;
    public static int              defaultSetting = 5;
    public static String           messageText;
    /**
     * Filled with Combatant objects by addSprite and scanned by containsSprite.
	 * Combatants that currently have contact links; tryPickUp never adds the same combatant twice.
     */
    public Vector                  eventList = new Vector<>();
    private int                    panelOffset = 186;

    
    /**
     * Checks whether the attack box of the given unit hits any actor.
     */
    private boolean resolveHeroVsMonster(Monster attacker, Unit target) {
        boolean hit = false;
        short[] atkFrame = animFrames2;
        short[] defFrame = animFrames1;
        short[] atkTopLeft = hitBoxA;
        short[] atkBottomRight = hitBoxB;
        short[] defTopLeft = animFrames6;
        short[] defBottomRight = animFrames7;
        // A hit sets target.actionStarted, so a single swing lands at most once per action,
        // although every actor it overlaps in that call is still hit.
        if (!target.hidden) {
            if (!target.actionStarted) {
                // The attack anchor holds offsets from the unit's position: [0],[1] for the
                // top-left corner and [2],[3] for the bottom-right.
                System.arraycopy(target.animation.getAnchorB(target.frameImage), 0, atkFrame, 0,
                        atkFrame.length);
                setPoint(atkTopLeft, target.x + atkFrame[0], target.y + atkFrame[1]);
                setPoint(atkBottomRight, target.x + atkFrame[2], target.y + atkFrame[3]);
                // When both corners coincide the frame has no attack box; for example, an anchor
                // of {0,0,0,0} puts both points at (x, y) and nothing is tested.
                if (!samePosition(atkTopLeft, atkBottomRight)) {
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i] != null && !actors[i].getPosition().hidden) {
                            Unit defender = actors[i].getPosition();
                            // In mode 2 the defender's box comes from its current frame's anchor A
                            // instead of its fixed hit bounds.
                            if (attacker.mode != 2) {
                                setPoint(defTopLeft, defender.x + defender.hitLeft, defender.y + defender.hitTop);
                                setPoint(defBottomRight, defender.x + defender.hitRight, defender.y + defender.hitBottom);
                            } else {
                                System.arraycopy(defender.animation.getAnchorA(defender.frameImage), 0, defFrame, 0,
                                        defFrame.length);
                                setPoint(defTopLeft, defender.x + defFrame[0], defender.y + defFrame[1]);
                                setPoint(defBottomRight, defender.x + defFrame[2], defender.y + defFrame[3]);
                            }
                            boolean attack = false;
                            // A hit needs an overlap, plus either nonzero attacker action points
                            // or a target y at or below the defender's bottom edge.
                            if ((attacker.actionPoints != 0 || target.y >= defBottomRight[1])
                                    && rectsOverlap(atkTopLeft, atkBottomRight, defTopLeft, defBottomRight)) {
                                attack = true;
                            }
                            if (attack) {
                                actors[i].attack(this, attacker);
                                actors[i].pushPopup(defender.x + 0, defender.y + 0 - 30);
                                hit = true;
                                target.actionStarted = true;
                                int animCategory = actors[i].getExpGain();
                                // Slot 0 is the player; if the player is mid-action (state -4), it
                                // is not stunned and applyItem is skipped.
                                if (i == 0) {
                                    player.setTransitionTarget(1, 1, true);
                                    if (player.actionState == -4) {
                                        continue;
                                    }
                                    player.stunned = true;
                                } else {
                                    // The stun length is the animation row width for the category
                                    // returned by getExpGain.
                                    int pauseDur = defender.animation.getRowWidth(animCategory);
                                    ((Monster) actors[i]).setStun(pauseDur);
                                    ((Monster) actors[i]).resetState();
                                    ((Monster) actors[i]).wasHit = true;
                                    ((Monster) actors[i]).setAnimState(1, 1, true);
                                    // A monster that cannot move right now still takes the stun
                                    // and the hit state, but applyItem is skipped.
                                    if (!((Monster) actors[i]).canMoveNow()) {
                                        continue;
                                    }
                                }
                                actors[i].applyItem(defender, animCategory, true);
                            }
                        }
                    }
                }
            }
        }
        return hit;
    }

    
    /**
     * Checks whether the attack box of the given body hits any actor.
     */
    private boolean resolveHeroHitsNpc(Monster attacker, Body source) {
        boolean hit = false;
        short[] atkFrame = animFrames2;
        short[] atkTopLeft = hitBoxA;
        short[] atkBottomRight = hitBoxB;
        short[] defTopLeft = animFrames6;
        short[] defBottomRight = animFrames7;
        if (source.animation != null) {
            // If the copy throws, atkFrame keeps whatever values the previous hit check left in
            // it.
            try {
                System.arraycopy(source.animation.getAnchorB(source.getAnimFrame()), 0, atkFrame, 0, atkFrame.length);
            } catch (Exception e) {
            }
            setPoint(atkTopLeft, source.getX() + atkFrame[0], source.getY() + atkFrame[1]);
            setPoint(atkBottomRight, source.getX() + atkFrame[2], source.getY() + atkFrame[3]);
            if (!samePosition(atkTopLeft, atkBottomRight)) {
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] != null && !actors[i].getPosition().hidden) {
                        Unit defender = actors[i].getPosition();
                        setPoint(defTopLeft, defender.x + defender.hitLeft, defender.y + defender.hitTop);
                        setPoint(defBottomRight, defender.x + defender.hitRight, defender.y + defender.hitBottom);
                        // No hits are reported while a drag is in progress.
                        if (rectsOverlap(atkTopLeft, atkBottomRight, defTopLeft, defBottomRight) && !dragging) {
                            actors[i].attack(this, attacker);
                            actors[i].pushPopup(defender.x + 0, defender.y + 0 - 30);
                            // The source is reset on each overlap found in the loop.
                            source.reset();
                            int animCategory = actors[i].getExpGain();
                            if (i == 0) {
                                player.setTransitionTarget(1, 1, true);
                                // When the player is defending, the hit still counts for the
                                // return value, but the stun and applyItem are skipped.
                                if (player.isInvulnerable(frameTime)) {
                                    player.updateState();
                                    hit = true;
                                    continue;
                                }
                                player.updateState();
                                player.stunned = true;
                            } else {
                                int pauseDur = defender.animation.getRowWidth(animCategory);
                                ((Monster) actors[i]).setStun(pauseDur);
                                ((Monster) actors[i]).resetState();
                                ((Monster) actors[i]).wasHit = true;
                                ((Monster) actors[i]).setAnimState(1, 1, true);
                                // Unlike resolveHeroVsMonster, this path reports a hit even when
                                // the monster cannot move and applyItem is skipped.
                                if (!((Monster) actors[i]).canMoveNow()) {
                                    hit = true;
                                    continue;
                                }
                            }
                            actors[i].applyItem(defender, animCategory, true);
                            hit = true;
                        }
                    }
                }
            }
        }
        return hit;
    }

    
    /**
     * Compare two frame positions.
     */
    private static boolean samePosition(short[] a, short[] b) {
        // Compares only the x and y of the two points.
        return a[0] == b[0] && a[1] == b[1];
    }

    
    /**
     * Return true if two boxes overlap.
     */
    private static boolean rectsOverlap(short[] aMin, short[] aMax, short[] bMin, short[] bMax) {
        // Edges are inclusive, so touching boxes overlap; for example, (0,0)-(10,10) and
        // (10,5)-(20,15) pass all four tests because 10 <= 10.
        return (bMax[1] >= aMin[1]) && (bMin[1] <= aMax[1]) && (bMax[0] >= aMin[0]) && (bMin[0] <= aMax[0]);
    }

    
    /**
     * Load images from a file.
     */
    private static Image[] loadPrefabs(String path, int[] ids, int total) throws IOException {
        // Each loaded image goes to the slot matching its id's position in ids; slots whose id is
        // never reached below total stay null.
        Image[] result = new Image[ids.length];
        openDataStream(path);
        for (int i = 0; i < total; i++) {
            // Entries that are not requested are skipped block by block, so the stream stays
            // aligned with the next entry.
            int idx = indexOfValue(i, ids);
            if (idx != -1) {
                result[idx] = readImage();
            } else {
                skipChunk();
            }
        }
        closeResourceStream();
        return result;
    }

    
    /**
     * Load animation data from a file.
     */
    private static void loadAnimData() {
        try {
            DataInputStream dis = new DataInputStream(MIDPHelper.b("/ai.hy".getClass(), "/ai.hy"));
            short count = dis.readShort();
            animData = new short[count][][];
            // The count is followed by count two-byte values, which are skipped before the
            // per-entry data.
            dis.skip(count * 2);
            for (int i = 0; i < count; i++) {
                short frames = readVarUShort(dis);
                animData[i] = new short[frames][];
                for (int j = 0; j < frames; j++) {
                    short boxes = readVarUShort(dis);
                    animData[i][j] = new short[boxes];
                    for (int k = 0; k < boxes; k++) {
                        animData[i][j][k] = readVarUShort(dis);
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    
    /**
     * Apply level data from level table row.
     */
    private static void loadMapEntry(int index) {
        if (cameraLocked && !bossDefeated) {
            cameraLocked = false;
            heroY = 49;
        }
        cameraLocked = false;
        heroY = 49;
        // Each parsed value is narrowed to a byte, so values above 127 wrap; for example, "200"
        // becomes -56.
        mapType = (byte) Integer.parseInt(locationData[index][1]);
        mapCols = (byte)Integer.parseInt(locationData[index][2]);
        heroX = (byte)Integer.parseInt(locationData[index][3]);
        statusText = locationData[index][0];
        // The notice shows the row's name column.
        showNotice(statusText);
        bossDefeated = false;
    }

    
    /**
     * Sets the frame skip value.
     */
    public static void setSelection(int value) {
        frameSkip = value;
    }

    
    /**
     * Sets the given bit in the actor flags.
     */
    private static void setFlag(int idx) {
        // Java masks a long shift count to its low six bits, so idx 64 sets the same bit as idx 0.
        actorFlags |= 1L << idx;
    }

    
    /**
     * Appends a value to the growable buffer.
     */
    private static void addMonsterCell(int v) {
        // When the count reaches capacity, the buffer grows to count + 5 and the existing entries
        // are copied over; for example, at capacity 10 with count 10 the new array has 15 slots,
        // the value goes to index 10, and the count becomes 11.
        if (monsterCellCount >= bufferSize) {
            short[] old = new short[monsterCellCount + 5];
            System.arraycopy(monsterCells, 0, old, 0, monsterCellCount);
            monsterCells = new short[monsterCellCount + 5];
            monsterCells = old;
            bufferSize = monsterCellCount + 5;
        }
        monsterCells[monsterCellCount] = (short) v;
        monsterCellCount++;
    }

    
    /**
     * Per-frame logic.
     */
    private void updateFrame() {
        if (!frozen) {
            // Starting from 0, frames 1 to 5 only count; on the sixth the budget is clamped to 6,
            // and updateEnemies runs on that frame and every later unfrozen frame.
            frameBudget++;
            if (frameBudget > 5) {
                frameBudget = 6;
                updateEnemies();
            }
        }
        updateCamera();
        if (gameMode == 4) {
            player.updateEffects(frameTime);
            // While the hero is dead, input is ignored until its unit finishes the death
            // animation; then tryRevive runs and the rest of the frame is skipped.
            if (player.isDead) {
                if (player.mainUnit.finished) {
                    player.isDead = false;
                    tryRevive();
                    return;
                }
            } else {
                handleInput();
                checkEvents();
            }
            // The world is drawn before the player update, and the tiles, fade and objects are
            // drawn after it.
            drawWorld(graphics);
            player.applyTimers();
            player.tickAll(System.currentTimeMillis());
            redrawTiles(cameraX, cameraY);
            drawFade(graphics);
            GameObject.renderAll(graphics, cameraX, cameraY);
            // Round-end checks such as death and stun recovery are paused while frozen or while
            // the hero is dead.
            if (!frozen && !player.isDead) {
                tickRoundEnd();
            }
            processActors();
            paintEnemies();
            finishMove();
            prunePendingActors();
            // The lock is computed after actor processing and the move finish, so it reflects the
            // flags set earlier in this frame.
            updateBusyState();
            player.update(frameTime);
        }
    }

    
    /**
     * Adds an id to the queue.
     */
    private static void enqueueItem(int value) {
        // Once 20 ids are queued, further ids are dropped.
        if (bufferOffset < 20) {
            enemyOrder[bufferOffset] = (short) value;
            bufferOffset++;
        }
    }

    
    /**
     * Start casting animation.
     */
    private void startCast() {
        int nextCast = player.nextFrameIndex();
        player.applyItem(Unit.units[frameTick], nextCast, true);
        actionBusy = true;
        // State -4 marks the player as mid-action; the hit checks and updateBusyState both test
        // for it.
        player.actionState = -4;
        player.applyTurnTriggers();
        // A dash drags 16 and a lunge drags 32, and computeSnapOffset is called after the drag
        // distance is set.
        if (player.isPreFinalPhase()) {
            dragging = true;
            dragStartX = 16;
            computeSnapOffset();
        } else if (player.isFinalPhase()) {
            dragging = true;
            dragStartX = 32;
            computeSnapOffset();
            // Above skill level 9 a lunge also resets the player's motion.
            if (GameSession.tier > 9) {
                player.resetTurn();
            }
        }
    }

    
    /**
     * Remove an id from the queue.
     */
    public static void removeQueuedItem(int val) {
        for (int k = 0; k < bufferOffset; k++) {
            if (val == enemyOrder[k]) {
                // Each matching entry is removed through dequeueAt, which shifts the later entries
                // down into its slot.
                dequeueAt(k--);
            }
        }
    }


    /**
     * Remove queue slot at index.
     */
    private static void dequeueAt(int index) {
        // The queued value is used as an index into actors2 to clear that actor's dying state.
        actors2[enemyOrder[index]].clearDying();
        if (index < 19) {
            // Shifts slots index+1 through 19 down by one; for example, index 5 copies slots 6 to
            // 19 into slots 5 to 18.
            System.arraycopy(enemyOrder, index + 1, enemyOrder, index, 19 - index);
        }
        bufferOffset--;
    }


    /**
     * Pick a skill or item from player input.
     */
    private int pickSkillKey() {
        int slot = -1;
        // Keys are checked in order, so when several are held the lowest slot wins.
        if (isKeyPressed(keyCodes[5])) {
            slot = 0;
        } else if (isKeyPressed(keyCodes[6])) {
            slot = 1;
        } else if (isKeyPressed(keyCodes[7])) {
            slot = 2;
        } else if (isKeyPressed(keyCodes[8])) {
            slot = 3;
        }
        if (slot == -1) {
            return -1;
        }
        // The shortcut row is page * 4 + slot, with column 0 holding the type and column 1 the
        // index; for example, page 1 slot 2 reads row 6.
        int slotType = GameSession.slotStatus[0 + player.skillPage * 4 + slot][0];
        int slotIndex = GameSession.slotStatus[slot + player.skillPage * 4][1];
        switch (slotType) {
        case 0:
            break;
        // Type 1 is a skill. A ready skill costs rage, is marked not ready, and returns its index
        // + 1 as the action id; a skill that is not ready instead starts a cast if no action is
        // running.
        case 1:
            if (!player.allowC) {
                queueMessage("\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd\uff01", 1);
                return -1;
            }
            if (player.skills[slotIndex].ready) {
                // Rage is the hero's MP (the HUD's second bar; save record 5 keeps it beside hp).
                int fnCost = player.skillType(slotIndex);
                if (player.mp >= fnCost) {
                    player.mp -= fnCost;
                    player.skills[slotIndex].ready = false;
                } else {
                    queueMessage("\u6012\u6c14\u4e0d\u8db3! <" + fnCost, 1);
                    return -1;
                }
                return slotIndex + 1;
            }
            if (!actionBusy) {
                startCast();
            }
            break;
        // Type 2 is an item, usable only while ItemTimer.timerArmed is set. A successful use
        // disarms the timer and returns 26 or 17 for items 41 and 39, and 16 for any other item.
        case 2:
            if (!player.allowD) {
                queueMessage("\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\uff01", 1);
                return -1;
            }
            if (Item.timerArmed) {
                if (player.consumeItem(slotIndex)) {
                    Item.timerArmed = false;
                    if (player.lastEffectKind == 41) {
                        return 26;
                    }
                    if (player.lastEffectKind == 39) {
                        return 17;
                    }
                    return 16;
                }
            }
            break;
        }
        return -1;
    }

    
    /**
     * Starts the player action with the given id.
     */
    private void applyActionCommand(int action) {
        int getCast = 0;
        // The ids match the values pickSkillKey returns. Where an action depends on facing, facing
        // 0 to 3 picks one of four animations, and any other facing leaves the animation id at 0.
        switch (action) {
        case 7:
            if (!actionBusy) {
                switch (player.facing) {
                case 0:
                    getCast = 7;
                    break;
                case 1:
                    getCast = 16;
                    break;
                case 2:
                    getCast = 25;
                    break;
                case 3:
                    getCast = 34;
                    break;
                default:
                    break;
                }
                player.applyItem(Unit.units[frameTick], getCast, true);
                actionBusy = true;
                player.actionState = -4;
                // Action 7 drags 64, four times the dash distance in startCast.
                dragStartX = 64;
                dragging = true;
                computeSnapOffset();
                player.resetTurn();
                player.addExp(action);
            }
            return;
        case 2:
            if (!actionBusy) {
                int thrown = 0;
                switch (player.facing) {
                case 0:
                    thrown = 5;
                    break;
                case 1:
                    thrown = 14;
                    break;
                case 2:
                    thrown = 23;
                    break;
                case 3:
                    thrown = 32;
                    break;
                default:
                    break;
                }
                player.applyItem(Unit.units[frameTick], thrown, true);
                actionBusy = true;
                player.actionState = -4;
                player.addExp(action);
                // The effect angle follows facing: 0 gives 90, 1 gives -90, 2 gives 180 and 3
                // gives 0. The same mapping is used in actions 14 and 13.
                int angle = 0;
                switch (player.facing) {
                case 0:
                    angle = 90;
                    break;
                case 1:
                    angle = -90;
                    break;
                case 2:
                    angle = 180;
                    break;
                case 3:
                    angle = 0;
                    break;
                default:
                    break;
                }
                // Effect actor 4 is placed one pixel below the player's position and given frame 9
                // of the effect unit's animations.
                ActorQueue.actors[4].placeAt(player.homeX, player.homeY + 1, angle);
                ActorQueue.actors[4].setShape(Unit.units[GameSession.mainIndex].animation, 9, false, false);
                ActorQueue.actors[4].reset();
                clearActorFlags();
            }
            return;
        case 8:
            if (!actionBusy) {
                switch (player.facing) {
                case 0:
                    getCast = 43;
                    break;
                case 1:
                    getCast = 44;
                    break;
                case 2:
                    getCast = 45;
                    break;
                case 3:
                    getCast = 46;
                    break;
                default:
                    break;
                }
                player.applyItem(Unit.units[frameTick], getCast, true);
                actionBusy = true;
                player.actionState = -4;
                player.addExp(action);
            }
            return;
        case 14:
            if (!actionBusy) {
                int thrown = 0;
                switch (player.facing) {
                case 0:
                    thrown = 39;
                    break;
                case 1:
                    thrown = 40;
                    break;
                case 2:
                    thrown = 41;
                    break;
                case 3:
                    thrown = 42;
                    break;
                default:
                    break;
                }
                player.applyItem(Unit.units[frameTick], thrown, true);
                actionBusy = true;
                player.actionState = -4;
                boolean ready = false;
                int x = player.homeX;
                int y = player.homeY;
                int frame = 0;
                int angle = 0;
                boolean flipH = false;
                boolean flipV = false;
                // The effect is placed 16 above the player, using frame 15 for facings 0 and 1 and
                // frame 14 for facings 2 and 3; facing 1 flips horizontally and facing 2 flips
                // vertically.
                switch (player.facing) {
                case 0:
                    y -= 16;
                    frame = 15;
                    angle = 90;
                    ready = true;
                    flipH = false;
                    flipV = false;
                    break;
                case 1:
                    y -= 16;
                    frame = 15;
                    angle = -90;
                    ready = true;
                    flipH = true;
                    flipV = false;
                    break;
                case 2:
                    y -= 16;
                    frame = 14;
                    angle = 180;
                    ready = true;
                    flipH = false;
                    flipV = true;
                    break;
                case 3:
                    y -= 16;
                    frame = 14;
                    angle = 0;
                    flipV = false;
                    ready = true;
                    flipH = false;
                    break;
                default:
                    break;
                }
                // ready stays false for any facing outside 0 to 3, so no effect is placed in that
                // case.
                if (ready) {
                    player.startSkill(27, 16, true);
                    ActorQueue.actors[0].placeAt(x, y, angle);
                    ActorQueue.actors[0].setShape(Unit.units[GameSession.mainIndex].animation, frame, flipV, flipH);
                    ActorQueue.actors[0].reset();
                    clearActorFlags();
                }
            }
            return;
        // Actions 16, 17 and 25 come from item use; they change state without checking actionBusy
        // and do not set it.
        case 16:
            player.setTransitionTarget(0, 12, true);
            return;
        case 17:
            player.setTransitionTarget(0, 12, true);
            // Action 17 also puts actor 1 into the same animation state, when that slot is filled.
            if (actors[1] != null) {
                ((Monster) actors[1]).setAnimState(0, 12, true);
            }
            return;
        case 25:
            player.startSkill(25, 3, false);
            player.setTransitionTarget(0, 12, true);
            return;
        case 26:
            if (!actionBusy) {
                switch (player.facing) {
                case 0:
                    // Action 26 reads its animation id from row 7 of actionTable, using facing as
                    // the column.
                    getCast = GameSession.actionTable[7][0];
                    break;
                case 1:
                    getCast = GameSession.actionTable[7][1];
                    break;
                case 2:
                    getCast = GameSession.actionTable[7][2];
                    break;
                case 3:
                    getCast = GameSession.actionTable[7][3];
                    break;
                default:
                    break;
                }
                player.applyItem(Unit.units[frameTick], getCast, true);
                actionBusy = true;
                player.actionState = -4;
            }
            return;
        // Actions 9, 10 and 12 differ only in their effects and all play the animation at
        // actionTable[9][0].
        case 9:
            if (!actionBusy) {
                player.startSkill(27, 16, true);
                player.startSkill(9, 5, false);
                getCast = GameSession.actionTable[9][0];
                player.applyItem(Unit.units[frameTick], getCast, true);
                actionBusy = true;
                player.actionState = -4;
            }
            return;
        case 10:
            if (!actionBusy) {
                player.startSkill(10, 0, false);
                getCast = GameSession.actionTable[9][0];
                player.applyItem(Unit.units[frameTick], getCast, true);
                actionBusy = true;
                player.actionState = -4;
            }
            return;
        case 12:
            if (!actionBusy) {
                player.startSkill(27, 16, true);
                player.startSkill(12, 9, false);
                getCast = GameSession.actionTable[9][0];
                player.applyItem(Unit.units[frameTick], getCast, true);
                actionBusy = true;
                player.actionState = -4;
            }
            return;
        case 13:
            if (!actionBusy) {
                int angle = 0;
                switch (player.facing) {
                case 0:
                    angle = 90;
                    break;
                case 1:
                    angle = -90;
                    break;
                case 2:
                    angle = 180;
                    break;
                case 3:
                    angle = 0;
                    break;
                default:
                    break;
                }
                int cast = GameSession.actionTable[10][0];
                player.applyItem(Unit.units[frameTick], cast, true);
                actionBusy = true;
                player.actionState = -4;
                // Unlike action 2, this places effect actor 4 two pixels above the player's
                // position, and it does not call clearActorFlags2.
                ActorQueue.actors[4].placeAt(player.homeX, player.homeY - 2, angle);
                ActorQueue.actors[4].setShape(Unit.units[GameSession.mainIndex].animation, 9, false, false);
                ActorQueue.actors[4].reset();
                player.startSkill(12, 16, true);
            }
            return;
        default:
            return;
        }
    }

    
    /**
     * Loads an image, returning null on failure.
     */
    public static Image openSpriteSheet(String name) {
        Image img = null;
        try {
            // Any exception while loading leaves the result null, so callers must handle a null
            // image.
            img = Image.createImage(name);
        } catch (Exception e) {
        }
        return img;
    }

    
    /**
     * Switches the tile set and reloads its entries.
     */
    public static void switchTheme(int idx) {
        // Selecting the current theme does nothing; an index above the last row falls back to
        // theme 0.
        if (idx != Unit.drawMode) {
            if (idx > paletteData.length - 1) {
                idx = 0;
            }
            int total = paletteData[Unit.drawMode].length;
            // The old theme's files are released before drawMode changes, because the release loop
            // reads the row of the current drawMode.
            for (int k = 1; k < total; k += 2) {
                TileLayer.releaseIndex(paletteData[Unit.drawMode][k]);
            }
            Unit.drawMode = idx;
            int n = paletteData[Unit.drawMode].length;
            // Only odd indices are collected; for example, a row of length 6 yields indices 1, 3
            // and 5, which are n/2 = 3 files.
            int[] files = new int[n / 2];
            int m = 0;
            for (int k = 1; k < n; k += 2) {
                files[m] = paletteData[Unit.drawMode][k];
                m++;
            }
            TileLayer.loadSelected(files);
        }
    }

    
    /**
     * Marks the player locked while any blocking state is active.
     */
    private static void updateBusyState() {
        // Any one of these conditions locks the player for the frame; the lock is cleared only
        // when all of them are false.
        if (canSave || dragging || player.stunned || bossDone || player.actionState == -4
                || player.facing == -5 || player.inputLocked) {
            player.waiting = true;
            return;
        }
        player.waiting = false;
    }

    
    /**
     * Removes the event at the given index.
     */
    private void removeMenuItem(int idx) {
        eventList.removeElementAt(idx);
    }

    
    /**
     * Returns whether the named record store holds at least one record.
     */
    private static boolean readRecordFlag(String name) {
        boolean enonline = false;
        int num;
        try {
            // The store is opened with its create flag set, and it is closed on every path before
            // the method returns.
            recordFile = RecordFile.open(name, true);
            num = recordFile.getRecordCount();
        } catch (Exception e) {
            try {
                recordFile.close();
            } catch (Exception e2) {
            }
            return enonline;
        } catch (Throwable e) {
            try {
                recordFile.close();
            } catch (Exception e2) {
            }
            throw e;
        }
        // A value below 1 from ky gives false; otherwise the result is true.
        if (num < 1) {
            try {
                recordFile.close();
            } catch (Exception e) {
            }
        } else {
            try {
                recordFile.close();
            } catch (Exception e) {
            }
            enonline = true;
        }
        return enonline;
    }

    
    /**
     * Find an actor whose stats use the requested kind.
     */
    private static Unit findActorByKind(int kind) {
        // Returns the first selectable hero unit whose stats[1] equals kind, or null when there is
        // none.
        for (int i = 0; i < Unit.selectableCount; i++) {
            Unit a = Unit.units[Unit.selectableIndices[i]];
            if (hasSpecialStatus(a)) {
                if (kind == a.stats[1]) {
                    return a;
                }
            }
        }
        return null;
    }

    
    /**
     * Saves game data into the named record store.
     */
    public static boolean saveRecordStore(String name) {
        try {
            boolean isEmpty = false;
            recordFile = RecordFile.open(name, true);
            int num = recordFile.getRecordCount();
            // An empty store gets its data added as a new record with g; otherwise record 1 is
            // overwritten with b.
            if (num < 1) {
                isEmpty = true;
            }
            if (name.equals("KeyValue_hytx")) {
                byte[] data = serializeKeyBindings();
                if (isEmpty) {
                    recordFile.addRecord(data, 0, data.length);
                } else {
                    recordFile.setRecord(1, data, 0, data.length);
                }
            } else if (name.equals("Loader_hytx")) {
                byte[] data = serializeStatistics();
                if (isEmpty) {
                    recordFile.addRecord(data, 0, data.length);
                } else {
                    recordFile.setRecord(1, data, 0, data.length);
                }
            } else if (name.equals("SMS_HYTX_ZHAOYUN")) {
                byte[] data = serializeOptions();
                if (isEmpty) {
                    recordFile.addRecord(data, 0, data.length);
                } else {
                    recordFile.setRecord(1, data, 0, data.length);
                }
            } else {
                // The general case writes seven sections to records 1 to 7. Record i is
                // overwritten when i is at most the existing count and appended otherwise, so a
                // new store receives them in order.
                for (int i = 1; i < 8; i++) {
                    byte[] cs = null;
                    switch (i) {
                    case 1:
                        cs = serializeMembers();
                        break;
                    case 2:
                    	cs = serializePlayerFlags();
                        break;
                    case 3:
                        cs = serializeObjectList();
                        break;
                    case 4:
                    	cs = serializeQuests();
                        break;
                    case 5:
                        // The player's position is copied into these fields, narrowed to short,
                        // before saveGameState is called.
                        levelValue = (short) player.mainUnit.x;
                        expValue = (short) player.mainUnit.y;
                        System.out.println("bbbbbbbb");
                        cs = serializeProgress();
                        break;
                    case 6:
                    	cs = serializeExchangeTable();
                        break;
                    case 7:
                        cs = serializeMapMemory();
                        break;
                    default:
                        break;
                    }
                    if (cs != null) {
                        if (i <= num) {
                            recordFile.setRecord(i, cs, 0, cs.length);
                        } else {
                            recordFile.addRecord(cs, 0, cs.length);
                        }
                    }
                }
            }
            // The store is closed before the recursive save below reopens a different store into
            // recordFile.
            recordFile.close();
            // After a save to either numbered slot store, the player's score is copied into
            // accessoryList[0] or [1] and the counters store is saved again.
            if (name.equals("Zhaoyun_1_hytx")) {
                accessoryList[0] = player.level;
                saveRecordStore("Loader_hytx");
            } else if (name.equals("Zhaoyun_2_hytx")) {
                accessoryList[1] = player.level;
                saveRecordStore("Loader_hytx");
            }
        } catch (Exception e) {
            // Errors are printed and the save is reported as failed.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    
    /**
     * Open a file from the resource loader.
     */
    public static final InputStream openResource(String name) throws IOException {
        // name.getClass() is String.class, which is passed as the class used to look up the
        // resource.
        return MIDPHelper.b(name.getClass(), name);
    }

    
    /**
     * Per-frame logic.
     */
    private void tickRoundEnd() {
        if (player.active) {
            // The stun-recovery animation id comes from row 4 of actionTable, using the player's
            // direction index as the column.
            int idx = GameSession.actionTable[4][player.currentFacing()];
            // Because of short-circuiting, anyEnemyMoved runs only when no unit moved, and
            // updateNodes runs only when neither moved.
            if (!updateMovingUnits() && !anyEnemyMoved()) {
                updateNodes();
            }
            // The stun clears once the unit finishes that recovery animation.
            if (player.mainUnit.actionId == idx && player.mainUnit.finished) {
                player.stunned = false;
            }
            // Only a health of exactly 0 triggers onDeath.
            if (player.hp == 0) {
                player.onDeath();
            }
        }
    }

    
    /**
     * Enters the given level, using its row of the level position table.
     */
    public static void enterLevel(int level) {
        canSave = false;
        // The transition starts from the current camera position, and saving stays disabled until
        // something sets canSave again.
        setTransition(cameraX, cameraY, frameSkip, false);
        // In auto mode row 0 is always used; otherwise the row is level + 1, so level 2 reads row
        // 3.
        int row = autoMode ? 0 : level + 1;
        int x = levelPositions[row][0];
        int y = levelPositions[row][1];
        int moveDuration = levelPositions[row][2];
        int pointX = levelPositions[row][3];
        int pointY = levelPositions[row][4];
        player.setFacing(pointX);
        setViewport(x, y, moveDuration, pointY, true, false);
    }

    
    // Binds every trigger object to the matching rows of the trigger table.
    private static void bindTriggers() {
        // With no trigger table nothing is bound; every table row whose column 3 equals the
        // object's eventData[1] is bound, so duplicate rows bind the same object more than once.
        if (GameSession.initialSlotTable != null) {
            for (int i = 0; i < Unit.selectableCount; i++) {
                Unit object = Unit.units[Unit.selectableIndices[i]];
                if (hasSpecialStatus(object)) {
                    for (int j = 0; j < GameSession.initialSlotTable.length; j++) {
                        if (GameSession.initialSlotTable[j][3] == object.stats[1]) {
                            addDataPair(object, j, 0);
                        }
                    }
                }
            }
        }
    }

    // Fires the map events whose trigger area the player touches.
    private void checkEvents() {
        // Events are skipped entirely while paused or while EventSystem is busy, and eventReady
        // then keeps its previous value.
        if (!eventsPaused && !frozen) {
            int handled = 0;
            for (int i = 0; i < Unit.selectableCount; i++) {
                Unit object = Unit.units[Unit.selectableIndices[i]];
                if (object.stats != null) {
                    // Kind 0 fires on touch once the item in eventData[3] is held, or at once when
                    // eventData[3] is -1.
                    if (object.stats[0] == 0) {
                        if (checkOverlap(player.mainUnit, object, 0)
                                && (object.stats[3] == -1 || player.bagIndexOf(object.stats[3]) >= 0)) {
                            // The object is marked -1 before the item check, so it never fires
                            // again even when the player already holds the item and no menu opens.
                            object.stats[0] = -1;
                            if (player.bagIndexOf(GameSession.offsetId(object.stats[1])) < 0) {
                                player.facing = player.currentFacing();
                                playWorldAction();
                                player.resetTurn();
                                switchMenu(0, object.stats[1]);
                                // Breaking ends the scan with handled still 0, so eventReady comes
                                // out true for this frame.
                                break;
                            }
                        }
                    } else if (object.stats[0] == 2) {
                        // Kind 2 needs the action binding or key code 65536 held while touching,
                        // and it is not spent, so it can open its menu again on a later press.
                        if ((isKeyPressed(keyCodes[4]) || isKeyPressed(65536)) && checkOverlap(player.mainUnit, object, 0)
                                && player.bagIndexOf(GameSession.offsetId(object.stats[1])) < 0) {
                            player.facing = player.currentFacing();
                            playWorldAction();
                            player.resetTurn();
                            switchMenu(0, object.stats[1]);
                            break;
                        }
                    } else if (object.stats[0] == 1) {
                        // Kind 1 touches in mode 1; without the action key, or while locked, busy
                        // or missing the stage flag, it only shows the object's dialog, and only
                        // when no menu is open and events are not locked.
                        if (checkOverlap(player.mainUnit, object, 1)) {
                            // Shown on every frame near the person, a closed line opened again at
                            // once and the merchant's shop never came: the line waits for
                            // eventReady, like a battlefield, once per approach.
                            handled = 1;
                            if (!isKeyPressed(keyCodes[4]) && !isKeyPressed(65536) || eventLocked || player.waiting
                                    || !GameSession.defaultFlag) {
                                if (eventReady && !eventLocked && !menuOpen) {
                                    dialogPending = true;
                                    GameSession.currentIndex = object.stats[1];
                                    player.startDialog();
                                }
                            } else {
                                GameSession.currentIndex = object.stats[1];
                                // With the action key and all conditions met, a scripted object
                                // runs its script and becomes the player's target; an object
                                // without a script cancels the player's current action.
                                if (object.frameData == null) {
                                    player.clearTarget();
                                } else {
                                    buildMenu(object.frameData);
                                    player.secondaryUnit = object;
                                    player.facing = player.currentFacing();
                                    playWorldAction();
                                }
                            }
                        }
                    } else {
                        // Kind 3 opens the battlefield menu, but only when eventReady allows it.
                        if (object.stats[0] == 3 && !object.hidden) {
                            if (!checkOverlap(player.mainUnit, object, 0)) {
                                continue;
                            }
                            if (eventReady) {
                                battleMenuOpen = true;
                                String[] options;
                                // With singleBattlefield only entry 0 of battlefieldNames is
                                // offered; otherwise entries 1 through battlefieldCount are
                                // offered, so the array needs battlefieldCount + 1 names.
                                if (singleBattlefield) {
                                    options = new String[1];
                                    System.arraycopy(battlefieldNames, 0, options, 0, 1);
                                } else {
                                    options = new String[battlefieldCount];
                                    System.arraycopy(battlefieldNames, 1, options, 0, battlefieldCount);
                                }
                                // Input is cleared before the menu appears, so the key that
                                // triggered it is not also read by the menu.
                                clearCounters();
                                UiKit.showScrollList("`sH\u8bf7\u9009\u62e9\u6218\u573a", options, 156, 18, false);
                                handled = 1;
                                continue;
                            }
                        } else {
                            if (object.stats[0] != 40 || object.hidden) {
                                // Kind 4 needs the action key and touch, and passes only when
                                // useItem(eventData[1], 1) returns 1; it is then spent, plays
                                // action 0 and stops blocking.
                                if (object.stats[0] == 4) {
                                    if (!isKeyPressed(keyCodes[4]) && !isKeyPressed(65536)
                                            || !checkOverlap(player.mainUnit, object, 0) || object.stats[0] != 4
                                            || !player.useItemOf(object.stats[1], 1)) {
                                        continue;
                                    }
                                    object.stats[0] = -1;
                                    object.setAction(0, true);
                                    // What stops the hero is pushable (resolveActorMove).
                                    object.pushable = false;
                                    continue;
                                }
                                // Kind 6 warps: it scrolls to the current position, turns the
                                // player to eventData[4] and warps with eventData[1], [2], [3] and
                                // [5] plus the object's warpDirection.
                                if (object.stats[0] == 6 && !object.hidden) {
                                    if (checkOverlap(player.mainUnit, object, 0)) {
                                        setTransition(cameraX, cameraY, cameraSpeed, false);
                                        player.setFacing(object.stats[4]);
                                        setViewport(object.stats[1], object.stats[2], object.stats[3],
                                                object.stats[5], false, false);
                                    }
                                    continue;
                                }
                                // Kind 17 uses eventData[2] as a switch latch: 0 flips a type 25
                                // object between actions 0 and 1 and sets the latch to 1, and -1
                                // only moves it from action 0 to 1.
                                if (object.stats[0] == 17 && !object.hidden) {
                                    if (checkOverlap(player.mainUnit, object, 0)) {
                                        if (object.stats[2] == 0) {
                                            if (object.typeId == 25 && object.actionId == 0) {
                                                object.setAction(1, true);
                                            } else if (object.typeId == 25 && object.actionId == 1) {
                                                object.setAction(0, true);
                                            }
                                            // The latch stops the switch from flipping on every
                                            // frame the player stands on it.
                                            object.stats[2] = 1;
                                            continue;
                                        }
                                        if (object.stats[2] == -1 && object.typeId == 25 && object.actionId == 0) {
                                            object.setAction(1, true);
                                        }
                                        continue;
                                    }
                                    // Stepping off resets a latch of 1 to 0, so the next touch
                                    // flips the switch again, while -1 stays one-way.
                                    if (object.stats[2] == 1) {
                                        object.stats[2] = 0;
                                    }
                                }
                                continue;
                            }
                            // From here eventData[0] is 40 on an enabled object: type 43 is
                            // activated and type 7 is inspected, both with eventData[2].
                            if (!checkOverlap(player.mainUnit, object, 0)) {
                                continue;
                            }
                            if (eventReady && object.typeId == 43) {
                                requestActorAction(object, object.stats[2]);
                                handled = 1;
                                continue;
                            }
                            if (eventReady && object.typeId == 7) {
                                performAction(object, object.stats[2]);
                                handled = 1;
                                continue;
                            }
                        }
                        // Touching a kind 3 or kind 40 object while eventReady is false still
                        // counts as handled, so eventReady stays false for as long as the player
                        // remains on it.
                        handled = 1;
                    }
                }
            }
            if (handled != 0) {
                eventReady = false;
                return;
            }
            eventReady = true;
            return;
        }
    }

    /**
     * Cleared by checkEvents on any frame where a battle, activate or inspect object or a person was
     * touched, and set again only after a frame with none of them, so those fire once per approach.
     */
    private boolean eventReady = true;


    /**
     * Stores the pending value and picks the next lookup value.
     */
    private static final void setPendingOp(int value) {
        direction = value;
        busy = true;
        fadeTimer = 0;
        // When charReady is set, a new index is drawn with randomInt(0, 4).
        if (charReady) {
            charIndex = randomInt(0, 4);
        }
        // An index of -1 leaves lookupValue unchanged.
        if (charIndex != -1) {
            lookupValue = charMap[charIndex];
        }
    }
	/**
	 * Index of the battleView entry that applyLevelTile last notified and selected.
	 */
	public static int actionCounter;
	public static Unit imageCacheB;
	public static short[][] dataTable;
	public static String statusText2;
	private static int mapStyleB;
	private static Player midiPlayer;
	private static boolean midiPending;
  /**
   * Two bytes per map cell, row-major with mapWidth cells per row; byte one indexes spriteSheetA
   * and byte two indexes activePanel.
   */
	private static byte[] mapData;
	/**
	 * One byte per 16-pixel tile, stored row by row as mapWidth * row + column; computeSnapOffset
	 * treats the value 1 as a tile that stops movement.
	 */
	private static byte[] blockMap;
	/**
	 * Map width in tiles: the row stride into blockMap, and (times 16) the pixel limit for sweeps
	 * in increasing x.
	 */
	private static int mapWidth;
	/**
	 * Map height in tiles; times 16 it is the pixel limit for sweeps in increasing y.
	 */
	private static int mapHeight;
	private static int tileWidth;
	private static int tileHeight;
	private static int listCursor;
    public static int menuOffset = 0;
	private static int mapStyleA;
	private static Unit cachedUnit;
	private static int cameraSpeed;
	public static Unit focusUnit;
	public static Unit frameActor;
	public static Unit hudImageD;
	public static int cameraSpeedDefault;
	public static boolean eventArmed;
  public static int messageTimer;
	private static int messageOffset;
	private static int messageScroll;
	private static int messageLine;
	public static short[] probeBox;
	public int paintMode;
	public int paintState;
	public String caption;
	public Image[] heroParts;
	private int cameraAnchorX;
	private int cameraAnchorY;
	public Image bannerImage;
	public Image[] frameImages;
	public Image statusIcon;
	public Image[] menuImages;
	public Image alertImage;
	public Image[] cellImages = new Image[6];
	public Image[] iconImages = new Image[5];
	public Image[] buttonImages = new Image[2];
	/**
	 * With boxX 13 the panel is 320 - 26 = 294 pixels wide, centred on a 320-wide screen.
	 */
	private int boxX = 13;
	private int boxY = 38;
	private int panelWidth = 320 - boxX * 2;


	/**
	 * Returns the row array itself, so writes through the result change dataTable.
	 */
	public static short[] getDataRow(int index) {
		return dataTable[index];
	}


	public static void restoreCameraSpeed() {
		cameraSpeed = cameraSpeedDefault;
	}


	public static void clearActorFlags() {
		if (actors2 != null) {
			for (int i = 0; i < actors2.length; i++) {
				actors2[i].actedThisTurn = false;
			}
		}
	}


	/**
	 * The action code is 1 + 9 * stageKind, giving 1, 10, 19 or 28 for stage kinds 0 to 3; any
	 * other kind, a busy scene or stateCode -4 leaves the unit untouched.
	 */
	public static void playWorldAction() {
		if (!player.stunned && player.actionState != -4) {
			if (player.facing == 3) {
				player.applyItem(Unit.units[GameSession.selectedUnit], 28, false);
			} else if (player.facing == 2) {
				player.applyItem(Unit.units[GameSession.selectedUnit], 19, false);
			} else if (player.facing == 0) {
				player.applyItem(Unit.units[GameSession.selectedUnit], 1, false);
			} else if (player.facing == 1) {
				player.applyItem(Unit.units[GameSession.selectedUnit], 10, false);
			}
		}
	}


	public static void refreshUnitMarkers() {
		int i = 0;
		// Each slot pairs a skill id in column 0 with a state code in column 1; the state is
		// cleared to 0 and then rebuilt from the player's ranks.
		for (int n = 0; n < Unit.selectableCount; n++) {
			Unit unit = Unit.units[Unit.selectableIndices[n]];
			if (hasSpecialStatus(unit) && unit.frameData != null) {
				for (int slot = 0; slot < getFrameCount(unit); slot++) {
					byte id = unit.frameData[slot][0];
					short first = GameSession.initialSlotTable[id][0];
					short second = GameSession.initialSlotTable[id][1];
					unit.frameData[slot][1] = 0;
					// && binds tighter than ||, so the branch is taken when the first skill is
					// already ranked or a required second skill is unranked. Example: second 5
					// unranked and first unranked gives state 3.
					if (second != -1 && player.bagIndexOf(second) <= -1 || player.bagIndexOf(first) >= 0) {
						if (player.bagIndexOf(first) > -1) {
							removeFrame(unit, slot);
						} else {
							unit.frameData[slot][1] = 3;
						}
					} else if (player.bagIndexOf(first) < 0) {
						unit.frameData[slot][1] = 1;
					}
				}
			}
		}
		// i is still 0 here; the first loop never touches it.
		for (; i < player.questCount; i++) {
			if (!player.quests[i].locked) {
				addDataPair(findActorByKind(player.quests[i].kind), player.quests[i].cursor, 2);
			}
		}
	}


	// Skips a chunk prefixed by its 4-byte big-endian length.
	public static void skipChunk() {
		try {
			byte[] bs = new byte[4];
			dataStream.readFully(bs);
			// Example: bytes 00 00 01 00 give a length of 256, so 256 bytes are skipped.
			int length = readBigEndianInt(bs, 0);
			dataStream.skip(length);
		} catch (Exception e) {
		}
	}


	public static void closeResourceStream() {
		// If close throws, the field keeps its old stream because the null assignment comes after
		// close.
		try {
			dataStream.close();
			dataStream = null;
			System.gc();
		} catch (IOException e) {
		}
	}


	private static void handleTitleKeys() {
		// The cursor wraps across frameDelay entries: stepping up from 0 lands on frameDelay - 1,
		// and stepping down past the last entry lands on 0.
		if (isKeyPressed(4112)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = frameDelay - 1;
			}
		} else if (isKeyPressed(8256)) {
			menuCursor++;
			if (menuCursor > frameDelay - 1) {
				menuCursor = 0;
			}
		} else if (!isKeyPressed(131072) && isKeyPressed(262144)) {
			UiKit.reset();
			changeScreen(3);
			menuCursor = 0;
		}
	}


	private static void handleOptionsKeys() {
		if (isKeyPressed(16388)) {
			cooldowns[3] = 1;
			// Both branches wrap within 0..1, so either key flips the value between 0 and 1.
			frameDelay--;
			if (frameDelay < 0) {
				frameDelay = 1;
			}
		} else if (isKeyPressed(33024)) {
			cooldowns[3] = 1;
			frameDelay++;
			if (frameDelay > 1) {
				frameDelay = 0;
			}
		} else if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
			if (isKeyPressed(262144)) {
				clearPendingQueue();
				changeScreen(3);
				menuCursor = 0;
			}
		} else {
			changeScreen(2);
		}
	}


	private void handleConfirmKeys() {
		if (isKeyPressed(16388)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = 1;
			}
		} else if (isKeyPressed(33024)) {
			menuCursor++;
			if (menuCursor > 1) {
				menuCursor = 0;
			}
		} else if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
			if (isKeyPressed(262144)) {
				menuCursor = 0;
				changeScreen(12);
			}
		} else if (menuCursor == 0) {
			loadSaveSlot();
		} else {
			confirmed = false;
			changeScreen(1);
		}
	}


	private static void startMidiPlayback() {
		// Runs only after selectMidiTrack has requested a track, so a player is created at most
		// once per request.
		if (midiPending) {
			try {
				InputStream midi = new ByteArrayInputStream(itemTable[lastKeyCode]);
				midiPlayer = Manager.createPlayer(midi, "audio/midi");
				midiPlayer.realize();
				switch (keyMode) {
					case 0:
						break;

					default:
						// Non-zero keyMode sets the volume to keyMode * 12, for example 5 gives
						// 60; mode 0 keeps the player's default level.
						setMidiVolume(keyMode * 12);
						break;
				}
				// A loop count of -1 makes the player repeat without end.
				midiPlayer.setLoopCount(-1);
				midiPlayer.start();
				midi.close();
			} catch (Exception e) {
			}
			// Cleared even after a failure, so a track that cannot be played is not retried on
			// every call.
			midiPending = false;
		}
	}


	public static void stopMidiPlayback() {
		try {
			if (midiPlayer != null) {
				// 400: player is started
				if (midiPlayer.getState() == 400) {
					midiPlayer.stop();
				}
				// close is called whether or not the player was started, and the null marks that
				// no player exists.
				midiPlayer.close();
				midiPlayer = null;
			}
		} catch (MediaException ex) {
		}
	}


	private static void clampCamera() {
		// Each coordinate is held inside its bounds, e.g. x 350 with bounds 0..300 becomes 300.
		cameraX = selectLimitedValue(cameraX, boundMinX, boundMaxX);
		cameraY = selectLimitedValue(cameraY, boundMinY, boundMaxY);
	}


	private void loadTitleResources() {
		hud.loadMaskTable();
		for (int i = 0; i < defaultSpeed; i++) {
			heroParts[i] = null;
		}
		backdrop = openSpriteSheet("/title_logo.png");
		body = new Unit();
		focusUnit = new Unit();
		backgroundActor = new Unit();
		frameActor = new Unit();
		hudImageD = new Unit();
		createWorld();
		// Cleared before the setFlag calls so no flags from an earlier load reach loadMasked.
		actorFlags = 0L;
		setFlag(32);
		setFlag(29);
		imageCacheB = new Unit();
		setFlag(44);
		TileLayer.loadMasked(actorFlags | 0L);
		clearPendingQueue();
	}


	private static boolean hasMenuAt(int i) {
		// Reports true while a battle view exists and thread i is not running: stopped by a waiting
		// native (reloadCurrent resumes it) or ended.
		return battleView != null && !ScriptVm.isThreadRunning(i);
	}


	private static void selectMenuItem(int i) {
		// Has no null guard, unlike notifyMenu, so battleView must already exist.
		battleView.startThread(i);
	}


	private static void notifyMenu(int i) {
		if (battleView != null) {
			battleView.stopThread(i);
		}
	}


	private void applyLevelTile(int index) {
		// heroData[index] is a skill id: column 0 of its skillData row becomes selectedId and
		// column 2 the stage.
		GameSession.lastChoice = GameSession.initialSlotTable[heroData[index]][0];
		setStage(GameSession.initialSlotTable[heroData[index]][2]);
		// The old entry is notified before actionCounter is overwritten, so the notification
		// reaches the previous selection.
		notifyMenu(actionCounter);
		actionCounter = lastIds[0];
		battleView.startThread(lastIds[0]);
		battleView.fireEvent(lastIds[0], GameSession.questTitle(heroData[index]));
	}


	private void clearLoadedResources() {
		statusIcon = null;
		dataTable = (short[][]) null;
		animData = (short[][][]) null;
		for (int i = 0; i < iconImages.length; i++) {
			iconImages[i] = null;
		}
		// Only the array elements are dropped; the arrays keep their lengths for the next load.
		for (int i = 0; i < cellImages.length; i++) {
			cellImages[i] = null;
		}
		alertImage = null;
		bannerImage = null;
		frameImages = null;
		hudImageE = null;
		for (int i = 0; i < buttonImages.length; i++) {
			buttonImages[i] = null;
		}
	}


	public static void restartSteps(int limit) {
		collected = 0;
		collectGoal = limit;
	}


	private void resetGame() {
		frozen = false;
		UiKit.reset();
		// dispose runs before the reference is dropped, and each actor is released before actors2
		// is cleared; the session ends before player is nulled.
		battleView.dispose();
		battleView = null;
		clearLoadedResources();
		TileLayer.releaseAll();
		GameObject.clearAll();
		cachedUnit = null;
		spriteSheetA = null;
		activePanel = null;
		mapData = null;
		blockMap = null;
		frameBase = 0;
		for (int i = 0; i < actors2.length; i++) {
			actors2[i].release();
		}
		actors2 = null;
		player.dispose();
		actors = null;
		player = null;
		clearSceneBuffer();
		// Memory is reclaimed before loadTitleResources allocates the title images and units
		// again.
		System.gc();
		menuHighlight = 0;
		loadTitleResources();
		// As the title load (screen 0) does: the tables and a fresh player for the next slot.
		initTables();
		selectMidiTrack(0);
		changeScreen(3);
		Item.clearSlots();
		clearPendingQueue();
		pendingSlots[0] = 0;
		pendingSlots[1] = 0;
		pendingSlots[2] = 0;
		pendingSlots[3] = 0;
		armorLevel = -1;
		saveRecordStore("Loader_hytx");
	}


	private static void removeActorAt(int index) {
		// Shifts the later entries left to keep the list packed and in order. Example: spriteCount
		// 4, index 1 copies entries 2 and 3 into 1 and 2, nulls slot 3 and leaves a count of 3.
		if (index < spriteCount - 1) {
			sprites[index] = null;
			System.arraycopy(sprites, index + 1, sprites, index, spriteCount - index - 1);
			sprites[spriteCount - 1] = null;
			spriteCount--;
		} else {
			sprites[index] = null;
			spriteCount--;
		}
	}


	/**
	 * The title's cursor image, dropped with the other title resources (not the camera's target
	 * unit cursorSprite).
	 */
	public static Image cursorImage;


	private void releaseTitleResources() {
		// Sprite ids are read from the units before those units are set to null below.
		TileLayer.releaseIndex(imageCacheB.spriteId);
		TileLayer.releaseIndex(body.spriteId);
		TileLayer.releaseIndex(focusUnit.spriteId);
		hud.clearFrames();
		imageCacheB = null;
		imageCacheB = null;
		body = null;
		focusUnit = null;
		backdrop = null;
		cursorImage = null;
		cooldowns = null;
		menuImages = null;
		System.gc();
		sleepMillis(100);
		// A fresh zeroed array after the collection, so no cooldown survives the screen change.
		cooldowns = new int[5];
	}


	public static boolean isKeyPressed(int keyMask) {
		return (counterC & keyMask) != 0;
	}


	public static boolean isAnyKeyActive(int keyMask) {
		return ((counterA | counterC) & keyMask) != 0;
	}


	public static void selectMidiTrack(int track) {
		// A negative track is ignored; with music disabled only the track is recorded.
		if (track >= 0) {
			lastKeyCode = track;
			if (bgmEnabled) {
				stopMidiPlayback();
				// No playback is queued when keyMode is 0, so the track stays silent until
				// requested again.
				if (keyMode != 0) {
					midiPending = true;
				}
			}
		}
	}


	private static void setMidiVolume(int volume) {
		try {
			if (midiPlayer != null) {
				VolumeControl control = (VolumeControl) midiPlayer.getControl("VolumeControl");
				if (control != null) {
					// MMAPI volume levels run from 0 to 100; the control is also unmuted so the
					// new level is heard.
					control.setLevel(volume);
					control.setMute(false);
				}
			}
		} catch (Exception e) {
		}
	}


	private static void loadMap(int mapIndex) {
		try {
			DataInputStream map = new DataInputStream(openResource(new StringBuffer().append("/m/map").append(mapIndex).append(".hy")
					.toString()));
			// The count byte is signed; a zero or negative count skips the loop and leaves both
			// styles at -1.
			byte ntiles = map.readByte();
			mapStyleA = -1;
			mapStyleB = -1;
			// Only the first two style bytes are kept; any others are read and discarded to keep
			// the stream aligned.
			for (int i = 0; i < ntiles; i++) {
				if (i == 0) {
					mapStyleA = map.readByte();
				} else if (i == 1) {
					mapStyleB = map.readByte();
				} else {
					map.readByte();
				}
			}
			loadTileSets(mapStyleA, mapStyleB);
			mapWidth = map.readShort();
			mapHeight = map.readShort();
			tileWidth = 16;
			tileHeight = 16;
			tileShift = highestBit(tileWidth);
			// spriteSheetA and activePanel must be set by now; otherwise the exception is
			// swallowed and the map arrays stay unallocated.
			sheetColumns = spriteSheetA.getWidth() >> tileShift;
			menuOffset = activePanel.getWidth() >> tileShift;
			// Two bytes per cell for the tile data and one for the block map, e.g. a 20 by 15 map
			// reads 600 then 300 bytes.
			mapData = new byte[mapWidth * mapHeight * 2];
			blockMap = new byte[mapWidth * mapHeight];
			map.readFully(mapData);
			map.readFully(blockMap);
			map.close();
		} catch (Exception e) {
		}
	}


	public static int randomInt(int min, int max) {
		if (max != min) {
			// After the swap max holds the smaller bound and min the larger, so argument order
			// does not matter. Example: (1, 3) yields |next| % 3 + 1, a value from 1 to 3
			// inclusive.
			if (max >= min) {
				int swap = max;
				max = min;
				min = swap;
			}
			int next = random.nextInt();
			min = (next < 0 ? -next : next) % (min - max + 1) + max;
		}
		return min;
	}


	private static int selectLimitedValue(int value, int min, int max) {
		// Returns max when value exceeds it, min when value is below it, and value otherwise.
		if (value <= max) {
			if (value < min) {
				max = min;
			} else {
				max = value;
			}
		}
		return max;
	}


	/**
	 * Linear search returning the first matching position, or -1 when there is none.
	 */
	private static int indexOfValue(int value, int[] values) {
		int index;
		for (index = 0; index < values.length; index++) {
			if (value == values[index]) {
				return index;
			}
		}
		index = -1;
		return index;
	}


	private int resolveActorMove(Unit unit, int step, int direction, boolean flag) {
		int result;
		if (step == 0) {
			// With a zero step only the direction is returned, with no collision test.
			result = step | direction;
		} else {
			int dx = 0;
			int dy = 0;
			// Direction 0 offsets y by -step, 4096 by +step, 8192 offsets x by -step and 12288 by
			// +step; other codes leave the box in place.
			switch (direction) {
				case 0:
					dy = -step;
					break;

				case 4096:
					dy = step;
					break;

				case 8192:
					dx = -step;
					break;

				case 12288:
					dx = step;
					break;

				default:
					break;
			}
			short[] frameBuf = animFrames2;
			short[] boxA = animFrames3;
			short[] boxB = hitBoxA;
			short[] probeA = hitBoxB;
			short[] probeB = animFrames6;
			setPoint(boxA, boxPixel[0] + dx, boxPixel[1] + dy);
			setPoint(boxB, dx + boxPixel[2], dy + boxPixel[3]);
			int other = 0;
			int best = step;
			// Scans every unit, keeping in best the smallest step any collision allows.
			while (other < Unit.unitTotal) {
				Unit otherUnit = Unit.units[other];
				int next;
				if (canAttack(unit, otherUnit)) {
					System.arraycopy(otherUnit.animation.getAnchorA(otherUnit.frameImage), 0, frameBuf, 0, frameBuf.length);
					setPoint(probeA, otherUnit.x + frameBuf[0], otherUnit.y + frameBuf[1]);
					setPoint(probeB, otherUnit.x + frameBuf[2], otherUnit.y + frameBuf[3]);
					// A unit whose box corners coincide has no area and is skipped.
					if (samePosition(probeA, probeB)) {
						next = best;
					} else if (rectsOverlap(boxA, boxB, probeA, probeB) && (otherUnit.pushable || otherUnit.blocking && inOpposingGroups(unit, otherUnit))) {
						next = resolveBoxCollision(step, boxA, boxB, probeA, probeB, direction);
						// A set high nibble either stops the move or, when flag is true, hands the
						// nibble less one to computeStep. Example: 0x2003 gives (0x2003 - 4096) >>
						// 12 = 1.
						if ((0xf000 & next) != 0) {
							return !flag ? direction | 0 : computeStep(unit, next - 4096 >> 12, 1, false);
						} else if ((next & 0xf) == 0) {
							return direction | 0;
						} else if (next >= best) {
							next = best;
						}
					} else {
						next = best;
					}
				} else {
					next = best;
				}
				other++;
				best = next;
			}
			// The allowed step sits in the low bits and the direction in the high bits, e.g. step
			// 3 with direction 8192 gives 8195.
			result = best | direction;
		}
		return result;
	}


	private int prepareActorBounds(Unit unit, int step, boolean flag) {
		// The frame record holds the box corners relative to the unit position, as left, top,
		// right and bottom offsets.
		System.arraycopy(unit.animation.getAnchorA(unit.frameImage), 0, animFrames1, 0, animFrames1.length);
		boxPixel[0] = unit.x + animFrames1[0];
		boxPixel[1] = unit.y + animFrames1[1];
		boxPixel[2] = unit.x + animFrames1[2];
		boxPixel[3] = unit.y + animFrames1[3];
		int lowX = boxPixel[2] & 0xf;
		int lowY = boxPixel[3] & 0xf;
		// Shifting by 4 gives 16-pixel tile indices. Example: x 40 with left offset -6 gives pixel
		// 34, tile 2, offset 2.
		boxTile[0] = boxPixel[0] >> 4;
		boxTile[1] = boxPixel[1] >> 4;
		boxTile[2] = boxPixel[2] >> 4;
		boxTile[3] = boxPixel[3] >> 4;
		edgeLine[0] = unit.x >> 4;
		// Addition binds before the shift, so this is the tile row of y plus half the top offset,
		// e.g. y 50 and offset -12 give 44 >> 4 = 2.
		edgeLine[1] = unit.y + (animFrames1[1] >> 1) >> 4;
		boxOffset[0] = boxPixel[0] & 0xf;
		boxOffset[1] = boxPixel[1] & 0xf;
		boxOffset[2] = lowX;
		boxOffset[3] = lowY;
		return computeStep(unit, step, unit.direction, flag);
	}


	// Expands a packed colour value to an opaque ARGB int; 0 stays transparent.
	public static int toArgb(short s) {
		// Each nibble is doubled, e.g. 0x123 becomes 0xFF112233; bits above the low twelve are
		// dropped.
		return s == 0 ? 0 : 0xff000000 + ((s & 0xf00) << 12) + ((s & 0xff0) << 8) + ((s & 0xff) << 4) + (s & 0xf);
	}


	private static int readBigEndianInt(byte[] bs, int offset) {
		// Each byte is masked so sign extension cannot leak into the higher bytes, e.g. {0, 0, 1,
		// 2} gives 258.
		return bs[offset + 0] << 24 & 0xff000000 | bs[offset + 1] << 16 & 0xff0000 | bs[offset + 2] << 8 & 0xff00 | bs[offset + 3] & 0xff;
	}


	// Diagonal direction code from one point to another; 0 or -1 when not diagonal.
	private static int directionCode(short[] from, short[] to) {
		int code = 0;
		int dx = to[0] - from[0];
		int dy = to[1] - from[1];
		if (dx > 0 && dy < 0) {
			code = 8192;
		} else if (dx < 0 && dy < 0) {
			code = 12288;
		} else if (dx >= 0 || dy <= 0) {
			// Down-right gives 4096, the axis cases give -1, and down-left falls through with 0.
			code = dx > 0 && dy > 0 ? 4096 : -1;
		}
		return code;
	}


	public static long readLong(DataInputStream stream) throws IOException {
		return stream.readLong();
	}


	public static void setTransition(int targetX, int targetY, int speed, boolean reset) {
		// Only stores the camera target and speed; mode 1 marks a transition in progress.
		cameraMode = 1;
		cameraTargetX = targetX;
		cameraTargetY = targetY;
		cameraSpeed = speed;
		cameraReset = reset;
	}


	private static void refreshIfFocused(Unit unit) {
		if (player.mainUnit.equals(unit)) {
			playWorldAction();
		}
	}


	private void requestActorAction(Unit unit, int action) {
		// enterScreen runs first, then actionPending is raised before the item call on
		// activeScreen.
		enterScreen();
		actionPending = true;
		((ForgeMenu) activeScreen).pickUpItem(unit, action, false);
	}


	private void applyCameraShake(Graphics g) {
		int tx = g.getTranslateX();
		int ty = g.getTranslateY();
		// translate is relative, so subtracting the current offset restores the anchor before any
		// shake is added.
		g.translate(cameraAnchorX - tx, cameraAnchorY - ty);
		// Only odd counts shake, and the count climbs to killCount2 one step per call. Example:
		// from 0 to 4, the calls at counts 1 and 3 get a random offset.
		if (killCount % 2 == 1) {
			g.translate(randomInt(1, 3), randomInt(4, 8));
		}
		if (killCount < killCount2) {
			killCount++;
		}
	}


	private void drawTitleScreen(Graphics g, int phase) {
		TileLayer.resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		TileLayer.drawImageAt(g, backdrop, 0, 160, 120, 3);
		// Phase 0 plays body's animation and advances it; any other phase holds a fixed frame.
		if (phase == 0) {
			body.setAction(0, false);
			body.draw(g, 160, 120, false, false, body.frameImage, 0);
			body.skipTick = false;
			body.advanceFrame();
		} else {
			int frame = body.animation.getTileValue(1, 0);
			body.draw(g, 160, 120, false, false, frame, 0);
		}
	}


	private void drawStatusBar(Graphics g, int x, int y, int index) {
		int maxHp = player.getMaxHp();
		// The divisor is at least 1, so a zero maximum cannot divide by zero. Example: hp 30 of 60
		// gives a fill of 49 pixels.
		int divisor = maxHp < 1 ? 1 : maxHp;
		int fill = player.hp * 99 / divisor;
		hud.drawArrowPair(g, x, y, 22, false, false);
		// The clip exposes only the filled part of icon 23; it is reset before the slots are
		// drawn.
		TileLayer.setClipRect(g, x - 50, y - 4, fill, 3);
		hud.drawAnim0FramePlain(g, x, y, 23);
		hud.drawArrowPair(g, x, y, 21, false, false);
		hud.drawArrowPair(g, x, y, 24, false, false);
		TileLayer.resetClip(g);
		for (int i = 0; i < 4; i++) {
			int[] slot = GameSession.slotStatus[index * 4 + i];
			int kind = slot[0];
			int id = slot[1];
			// Slots sit 17 pixels apart with a 33-pixel gap after the second, at x-50, x-33, x+17
			// and x+34.
			int sx = i * 17 + (x - 50) + (i > 1 ? 33 : 0);
			int sy = y - 22;
			if (kind == 2) {
				if (player.bagItemAt(id) != null) {
					drawIconStrip(g, player.bagItemAt(id).price, sx, sy, player.bagItemAt(id).typeId);
					if (!Item.timerArmed) {
						UiKit hudRef = hud;
						sy += 12;
						hudRef.drawProgressBar(g, sx, sy, Item.elapsed, Item.timeout);
					} else {
						UiKit.drawCounter(g, player.bagItemAt(id).health, sx, sy, 0, 0);
					}
				} else {
					// A slot whose unit no longer exists is emptied so later frames skip it.
					slot[0] = 0;
				}
			} else if (kind == 1) {
				drawIconStrip(g, player.skills[id].level, sx, sy, 5);
				if (!player.skills[id].ready) {
					UiKit hudRef = hud;
					sy += 12;
					hudRef.drawProgressBar(g, sx, sy, player.skills[id].cooldownElapsed, player.skills[id].cooldown);
				}
			}
		}
		hud.drawArrowPair(g, x, y, 25, false, false);
	}


	private static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
		// The clip is reset first so the fill is not limited by an earlier clip.
		TileLayer.resetClip(g);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}


	private void drawMessageBox(Graphics g, String text) {
		hud.drawStyledFrame(g, 2, 0, 0, 320, 240, 4553113);
		hud.drawStyledFrame(g, 1, 113, 6, 95, 30, -1);
		TileLayer.resetClip(g);
		g.setColor(1654360);
		// Fills the 294 by 186 panel before the caption text is drawn in the top box.
		g.fillRect(boxX, boxY, panelWidth, panelHeight);
		GfxUtil.drawAlignedText(g, text, 1654360, 1654360, 113, 6, 95, 30, 0, 3);
	}


	// Splits the text at '|' into lines and records the widest line. The second argument is the
	// message's level: 1 closes by itself, 2 and 3 wait for a key and hold the script that showed
	// them (updateAnimationProgress).
	public static void layoutMessageText(String text, int width, int maxWidth) {
		messageQueue.removeAllElements();
		menuState = width;
		messageTimer = 0;
		messageOffset = 0;
		menuOpen = true;
		char[] cs = text.toCharArray();
		int start = 0;
		// The widest line wins, but never narrower than maxWidth as passed in. Example: "ab|cd"
		// gives "ab" then "cd"; a trailing bar adds no empty line, while a leading bar adds an
		// empty first line.
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] == '|') {
				String line = String.valueOf(cs, start, i - start);
				messageQueue.addElement(line);
				if (GfxUtil.textWidth(line) > maxWidth) {
					maxWidth = GfxUtil.textWidth(line);
				}
				if (i >= cs.length - 1) {
					break;
				}
				start = i + 1;
			}
			if (i == cs.length - 1) {
				String line = String.valueOf(cs, start, i - start + 1);
				messageQueue.addElement(line);
				if (GfxUtil.textWidth(line) > maxWidth) {
					maxWidth = GfxUtil.textWidth(line);
				}
			}
		}
		frameBase = maxWidth;
		messageLine = 0;
		messageScroll = 0;
	}


	private void handleTriggerEvent(Monster monster) {
		if (monster.cell.stats[0] == 6) {
			// Type 6 fires only while the player has no rank in the event's skill; type 9 fires
			// always.
			if (player.bagIndexOf(GameSession.offsetId(monster.eventId)) < 0) {
				// The skill value is captured before the player state changes and is handed to
				// switchMenu at the end.
				short s1 = monster.eventId;
				player.facing = player.currentFacing();
				playWorldAction();
				player.resetTurn();
				eventArmed = false;
				switchMenu(0, s1);
			}
		} else if (monster.cell.stats[0] == 9) {
			short s1 = monster.eventId;
			player.facing = player.currentFacing();
			playWorldAction();
			eventArmed = false;
			switchMenu(0, s1);
		} else if (monster.classType == 4) {
			short s1 = monster.eventId;
			int rank = player.bagIndexOf(GameSession.offsetId(s1));
			if (s1 > -1 && rank < 0) {
				// Skill 2 with a negative dodgeCount also resets armorLevel to 0.
				if (s1 == 2 && dodgeCount < 0) {
					armorLevel = 0;
				}
				canDefend = true;
				changeScreen(9);
				clearCounters();
				player.facing = player.currentFacing();
				playWorldAction();
				monster.onTick();
				eventArmed = false;
				// playWorldAction does nothing while the hero is stunned or in state -4; clearing
				// both lets the second call after grantNext take effect.
				player.actionState = 0;
				player.stunned = false;
				player.flushRewards();
				playWorldAction();
				switchMenu(0, s1);
			}
		}
	}
    public static int previousMode;
    public static long lastTickTime;
    public static boolean dialogOpen2;
    public static int menuStep = 1;
    /**
     * getDelayMillis reads delayValues[delayIndex] as seconds only while delayIndex is below
     * delayCount. Otherwise it falls back to 2000 ms. Entries are bytes, so the most a single
     * entry can give is 127 seconds.
     */
    public static int delayCount = 1;
    public static int delayIndex = 0;
    public static byte[] delayValues = new byte[5];
    public static String tipText;
    private static int saveSlot;
    public static boolean inCutscene;
    public static boolean inDialog;
    public static boolean inMenu;
    public static int tipMode;


    /**
     * Sets busy first. A fresh start (resume false) may show a random tip, switches to screen 22
     * and passes 1 to setPendingOp. A resume calls UiKit.reset, clears frameBudget and passes
     * 0 instead.
     */
    public static void startLoading(boolean resume) {
        int zero = 0;
        busy = true;
        if (!resume) {
            // A tip box is shown only when tipMode is exactly -1.
            if (tipMode == -1) {
                tipText = randomTip();
                UiKit.showMessageBox("\u771f\u4e09\u56fd\u4e4b\u65e0\u53cc\u6218\u8bb0", tipText, 5, 24, 310, 240, 11534202, false);
            }
            changeScreen(22);
        } else {
            UiKit.reset();
        }
        if (resume) {
            frameBudget = 0;
        }
        setPendingOp(!resume ? 1 : zero);
    }


    /** 随机游戏advice  */
    private static String randomTip() {
        String[] strings = new String[]{
            "5\u952e\u653b\u51fb\u654c\u4eba\uff0c\u6309\u4f4f\u53ef\u4ee5\u8fde\u7eed\u653b\u51fb\u3002",
            "1\uff0c3\uff0c7\uff0c9\u952e\u53ef\u8bbe\u7f6e\u6210\u6280\u80fd\u548c\u9053\u5177\u7684\u5feb\u6377\u952e\u3002",
            "0\u952e\u67e5\u770b\u5c0f\u5730\u56fe\uff0c*\u952e\u4efb\u52a1\u63d0\u793a\u3002",
            "\u6280\u80fd\u9700\u8981\u4e00\u6bb5\u51b7\u5374\u65f6\u95f4\uff0c\u671f\u95f4\u65e0\u6cd5\u4f7f\u7528\u3002",
            "\u9ad8\u7b49\u7ea7\u7684\u5f3a\u5316\u77f3\u6709\u8f83\u9ad8\u6210\u529f\u7387\u3002",
            "\u8840\u91cf\u4f4e\u4e8e40%\u65f6\u4f1a\u81ea\u52a8\u8865\u7ed9\u3002",
            "\u968f\u8eab\u5546\u5e97\u53ef\u968f\u65f6\u8d2d\u4e70\u7269\u54c1\u3002",
            "\u6ca1\u7528\u7684\u88c5\u5907\u53ef\u9009\u62e9\u5206\u89e3\u6765\u6362\u6210\u94f6\u4e24\u3002",
            "\u4e3b\u89d2\u6280\u80fd\u5f88\u5f3a\u5927\uff0c\u6ce8\u610f\u5b66\u4e60\u3001\u4f7f\u7528\u3002",
            "\u8d75\u4e91\u5957\u88c5\u53ef\u4ee5\u5728\u9053\u5177\u5546\u5e97\u91cc\u8d2d\u4e70\u3002",
            "\u8d85\u7ea7\u5f3a\u5316\u77f3\u53ef\u4ee5100%\u5f3a\u5316\u6210\u529f\u3002",
            "\u62e5\u6709\u4e09\u6298\u5361\uff0c\u5546\u5e97\u7269\u54c1\u4e00\u5f8b\u4e09\u6298\u51fa\u552e\u3002",
            "\u5173\u95ed\u97f3\u4e50\u53ef\u4f7f\u6e38\u620f\u66f4\u6d41\u7545\u3002",
            "\u628a\u9576\u5d4c\u77f3\u9576\u5d4c\u5230\u88c5\u5907\u4e0a\uff0c\u53ef\u83b7\u5f97\u9644\u52a0\u5c5e\u6027\u3002",
            "\u88c5\u5907\u6700\u9ad8\u53ef\u5f3a\u5316\u523010\u7ea7\u3002",
            "\u6b66\u5668\u5f3a\u5316\u52305\u7ea7\u53ef\u83b7\u5f97\u591a\u91cd\u653b\u51fb\u80fd\u529b\u3002",
            "\u6b66\u5668\u5f3a\u5316\u52308\u7ea7\u53ef\u5927\u5e45\u63d0\u9ad8\u653b\u51fb\u8303\u56f4\u3002",
            "\u6b66\u5668\u5f3a\u5316\u523010\u7ea7\u53ef\u83b7\u5f97\u7ec8\u6781\u5f62\u6001\u3002",
            "\u6e38\u620f\u4e2d\u53ef\u4ee5\u968f\u65f6\u4fdd\u5b58\u6e38\u620f\u3002",
            "\u6240\u6709\u88c5\u5907\u90fd\u53ef\u5f3a\u5316\u3001\u9576\u5d4c\u3002",
            "\u8bfb\u53d6\u8fdb\u5ea6\u6216\u6b7b\u4ea1\u540e\uff0c\u4ece\u4e3b\u57ce\u7ee7\u7eed\u6e38\u620f\u3002",
            "\u5175\u5668\u8c31\u53ef\u4ee5\u901a\u8fc7\u4efb\u52a1\u3001\u4e8b\u4ef6\u548c\u5237BOSS\u65b9\u5f0f\u83b7\u5f97\u3002",
            "\u5546\u5e97\u4e2d\u7269\u54c1\u4f1a\u968f\u6218\u573a\u66f4\u65b0\u3002"
        };
        // Passes the first and last valid index to randomInt, so the upper bound grows
        // automatically when a tip is added.
        return strings[randomInt(0, strings.length - 1)];
    }


    /** 随机商店提示 */
    private static String randomShopTip() {
        String[] strings = new String[]{
            "0\u952e\u67e5\u770b\u5c0f\u5730\u56fe\uff0c*\u952e\u4efb\u52a1\u63d0\u793a\u3002",
            "\u62e5\u6709\u4e09\u6298\u5361\uff0c\u5546\u5e97\u7269\u54c1\u4e00\u5f8b\u4e09\u6298\u51fa\u552e\u3002",
            "\u8d75\u4e91\u5957\u88c5\u53ef\u5728\u9053\u5177\u5546\u5e97\u8d2d\u4e70\u3002",
            "\u8d85\u7ea7\u5f3a\u5316\u77f3\u53ef\u4ee5100%\u5f3a\u5316\u6210\u529f\u3002",
            "\u9053\u5177\u5546\u5e97\u4e2d\u53ef\u8d2d\u4e70\u94f6\u4e24\u3002",
            "\u9053\u5177\u5546\u5e97\u4e2d\u53ef\u8d2d\u4e70\u53cc\u500d\u7ecf\u9a8c\u3002",
            "\u9053\u5177\u5546\u5e97\u4e2d\u53ef\u8d2d\u4e70\u8fde\u5347\u4e09\u7ea7\u3002",
            "\u9053\u5177\u5546\u5e97\u4e2d\u53ef\u8d2d\u4e70\u8d85\u7ea7\u5f3a\u5316\u77f3\u3002",
            "\u9576\u5d4c\u77f3\u3001\u5f3a\u5316\u77f3\u53ef\u5728\u968f\u8eab\u5546\u5e97\u8d2d\u4e70\u3002",
            "\u9632\u5177\u53ef\u5728\u968f\u8eab\u5546\u5e97\u4e2d\u8d2d\u4e70\u3002",
            "\u9576\u5d4c\u77f3\u201c\u6731\u96c0\u201d\u53ef\u4ee5\u4f7f\u88c5\u5907\u83b7\u5f97\u5438\u8840\u80fd\u529b\u3002",
            "\u9576\u5d4c\u77f3\u201c\u9752\u9f99\u201d\u53ef\u4ee5\u5927\u5e45\u589e\u52a0\u51fb\u6655\u7387\u3002",
            "\u9576\u5d4c\u77f3\u201c\u767d\u864e\u201d\u53ef\u4ee5\u5927\u5e45\u589e\u52a0\u66b4\u51fb\u7387\u3002",
            "\u6b66\u5668\u5f3a\u5316\u523010\u7ea7\u53ef\u83b7\u5f97\u7ec8\u6781\u5f62\u6001\u3002",
            "\u5546\u5e97\u4e2d\u7269\u54c1\u4f1a\u968f\u6218\u573a\u66f4\u65b0\u3002"
        };
        // Draws its index the same way as randomTip, bounded by this shorter list.
        return strings[randomInt(0, strings.length - 1)];
    }


    /**
     * Builds the pickup notice in statusText2 and marks a dialog open. The notice has one of three
     * shapes: a negative itemType gives a currency line with count, isManual adds an extra suffix
     * after the item name, and any other case shows the name and count only.
     */
    public static void showGainMessage(int itemType, int itemId, int count, boolean isManual) {
        dialogOpen2 = true;
        // Records the moment the notice appeared so it can be timed against later frameTime
        // values.
        lastTickTime = frameTime;
        if(itemType < 0) {
            statusText2 = new StringBuffer().append("\u83b7\u5f97 \u94f6\u4e24").append(count).toString();
        } else if(isManual) {
            statusText2 = new StringBuffer().append("\u83b7\u5f97 ").append(Item.getName(itemType, itemId)).append("\u5175\u5668\u8c31 x").append(count).append("\u4e2a").toString();
        } else {
            statusText2 = new StringBuffer().append("\u83b7\u5f97 ").append(Item.getName(itemType, itemId)).append(" x").append(count).append("\u4e2a").toString();
        }
    }


    // PNG 文件头：签名、IHDR、PLTE 长度与类型，以及末尾的 IEND
    private static void writePngHeader(byte[] data, int length, int width, int height, int paletteSize) {
        // Writes big-endian ints at fixed offsets: 0 and 4 hold the signature, 8 holds chunk
        // length 13, 12 the chunk type, and 16 and 20 the width and height. The byte at 24 is the
        // bit depth, 8. data must hold at least 41 bytes plus the trailing 12.
        putInt(data, 0, headerWord1);
        putInt(data, 4, headerWord2);
        putInt(data, 8, 13);
        putInt(data, 12, headerWord3);
        putInt(data, 16, width);
        putInt(data, 20, height);
        data[24] = 8;
        putInt(data, 25, 50331648);
        byte[] ihdr = buildHeader(width, height);
        // The CRC is computed from a separate buffer returned by ihdrBytes, not from data itself.
        putInt(data, 29, (int) getInstance().computeCrc32(ihdr, ihdr.length));
        // Each palette entry takes three bytes, so 16 colors give a length field of 48.
        putInt(data, 33, paletteSize * 3);
        putInt(data, 37, 1347179589);
        // The last 12 bytes form a zero-length chunk: a length of 0, a type, and a fixed CRC.
        putInt(data, length - 12, 0);
        putInt(data, length - 8, 1229278788);
        putInt(data, length - 4, -1371381630);
    }


    // 每 5 个 short 一组：槽位、物品编码、等级、数量、标志
    private static void restoreSlots(short[] data) {
        // data.length must be a multiple of 5. A partial trailing group would read past the end
        // and throw ArrayIndexOutOfBoundsException.
        int length = data.length;
        for (int i = 0; i < length; i += 5) {
            GameSession session = player;
            short slot = data[i];
            // selectedSlot is assigned before selectItem runs for this group.
            session.insertIndex = slot;
            short itemCode = data[i + 1];
            short level = data[i + 2];
            short amount = data[i + 3];
            // The item code packs two values. For example, 2015 becomes selectItem(2, 15).
            player.setItem(itemCode / 1000, itemCode % 1000);
            player.itemSlots[slot].setTimer(level);
            player.itemSlots[slot].setHealth(amount);
            // Only the low 8 bits of the flag survive the byte cast.
            player.itemSlots[slot].targetId = (byte) data[i + 4];
        }
    }


    /**
     * A group below 1 means no side. Groups 1 and 2 give true, while 1 and 1, or 0 and 2, give
     * false.
     */
    private static boolean inOpposingGroups(Unit first, Unit second) {
        return first.group >= 1 && second.group >= 1 && first.group != second.group;
    }


    private void addSprite(Combatant combatant) {
        eventList.addElement(combatant);
    }


    private boolean containsSprite(Combatant combatant) {
        boolean found = false;
        for (int i = 0; i < eventList.size(); i++) {
            // Compares with equals and assumes every element is a Combatant. Any other element
            // type would throw ClassCastException.
            if (((Combatant) eventList.elementAt(i)).equals(combatant)) {
                found = true;
                break;
            }
        }
        return found;
    }


    /**
     * Leaves the clip set to the box after returning. A fillWidth larger than width - 2 is cut off
     * by that clip rather than clamped.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height, int fillWidth) {
        g.setClip(x, y, width, height);
        g.setColor(530710);
        // Uses width - 1 and height - 1 so the one-pixel outline stays inside the clip.
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(16057857);
        g.fillRect(x + 1, y + 1, fillWidth, height - 2);
    }


    /**
     * Returns false when an exception was caught and printed, true when the load went through.
     */
    public static boolean loadRecord(String name) {
        try {
            recordFile = RecordFile.open(name, true);
            // An empty store is only acted on for the options store, which gets default values.
            // Other empty stores load nothing.
            if(recordFile.getRecordCount() < 1) {
                if(name.equals("KeyValue_hytx")) {
                    resetOptions();
                }
            } else if(name.equals("KeyValue_hytx")) {
                if(recordFile.getRecordSize(1) != 0) {
                    readStatValues(recordFile.getRecord(1));
                }
            } else if(name.equals("Loader_hytx")) {
                if(recordFile.getRecordSize(1) != 0) {
                    loadLevels(recordFile.getRecord(1));
                }
            } else if(name.equals("SMS_HYTX_ZHAOYUN")) {
                if(recordFile.getRecordSize(1) != 0) {
                    loadSettings(recordFile.getRecord(1));
                }
            } else {
                // Record ids start at 1, so the bound is count + 1. Zero-size records are skipped,
                // and ids above 7 have no loader and are ignored.
                for(int index = 1; index < recordFile.getRecordCount() + 1; ++index) {
                    if(recordFile.getRecordSize(index) != 0) {
                        byte[] data = recordFile.getRecord(index);
                        switch(index) {
                        case 1:
                            loadSpriteTable(data);
                            break;
                        case 2:
                            loadStats(data);
                            break;
                        case 3:
                            loadLevelShorts(data);
                            break;
                        case 4:
                            loadLevelData(data);
                            break;
                        case 5:
                            readSaveData(data);
                            break;
                        case 6:
                            readTileTable(data);
                            break;
                        case 7:
                            readItemTable(data);
                        }
                    }
                }
            }

            // Reached only when every step succeeded, followed by a garbage collection request.
            recordFile.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Returns false when either unit is null or hidden. Otherwise it builds each unit's box from
     * its position plus anchor offsets 0 to 3 (top-left, then bottom-right) and tests the two
     * boxes for overlap.
     */
    private boolean collides(Unit first, Unit second) {
        if(first != null && second != null) {
            if(!first.hidden && !second.hidden) {
                short[] anchorsA = animFrames1;
                short[] anchorsB = animFrames2;
                System.arraycopy(first.animation.getAnchorA(first.frameImage), 0, anchorsA, 0, anchorsA.length);
                System.arraycopy(second.animation.getAnchorA(second.frameImage), 0, anchorsB, 0, anchorsB.length);
                short[] topLeftA = hitBoxA;
                setPoint(topLeftA, first.x + anchorsA[0], first.y + anchorsA[1]);
                short[] bottomRightA = hitBoxB;
                setPoint(bottomRightA, first.x + anchorsA[2], first.y + anchorsA[3]);
                short[] topLeftB = animFrames6;
                setPoint(topLeftB, second.x + anchorsB[0], second.y + anchorsB[1]);
                short[] bottomRightB = animFrames7;
                setPoint(bottomRightB, second.x + anchorsB[2], second.y + anchorsB[3]);
                return rectsOverlap(topLeftA, bottomRightA, topLeftB, bottomRightB);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Coordinates are cast to short, so values outside -32768..32767 wrap around.
     */
    private static void setPoint(short[] points, int x, int y) {
        points[0] = (short) x;
        points[1] = (short) y;
    }


    private void updateDeleteConfirm() {
        // The toggle keys are checked first. A frame that presses a toggle key only flips
        // confirmed and never confirms or cancels in the same frame.
        if(!isKeyPressed(16388) && !isKeyPressed(33024)) {
            if((isKeyPressed(131072) || isKeyPressed(65568))) {
                // The slot-specific pack is passed to loadExtraPack only when confirmed is true.
                // The loader store is then reloaded to refresh the listing.
                if(confirmed) {
                    loadExtraPack(frameDelay == 0 ? "Zhaoyun_1_hytx" : "Zhaoyun_2_hytx");
                    layoutMessageText("\u5220\u9664\u6210\u529f", 1, 0);
                    loadRecord("Loader_hytx");
                }

                // Returns to screen 12 whether or not anything was removed.
                changeScreen(12);
            } else if(isKeyPressed(262144)) {
                menuCursor = 0;
                changeScreen(12);
            }
        } else {
            confirmed = !confirmed;
        }

    }


    /**
     * combatant must be a Monster, or the casts throw ClassCastException.
     */
    private static void autoAttack(Combatant combatant) {
        int idx;
        short phase;
        // When the current animation has finished, the flag is cleared and a fresh action is
        // queued from effectDuration.
        if(combatant.getPosition().finished) {
            combatant.getPosition().finished = false;
            combatant.getPosition().setAction(((Monster)combatant).effectDuration(combatant.actionPoints), false);
        }

        phase = ((Monster)combatant).phase;
        // No attack happens while the unit linked through phase has actionId 1.
        if (phase > -1) {
            idx = Unit.units[phase].actionId;
            if (idx == 1) return;  // 如果idx不为1，则继续
        }
        // Only the first non-null, visible actor is ever considered. The break runs whether or not
        // an attack happens.
        for(idx = 0; idx < actors.length; ++idx) {
            if(actors[idx] != null && !actors[idx].getPosition().hidden) {
                if(((Monster)combatant).isTimerExpired(frameTime)) {
                    Unit target = actors[idx].getPosition();
                    int dx = target.x - combatant.getPosition().x;
                    int dy = target.y - combatant.getPosition().y;
                    // Uses the octagonal estimate. For dx=90 and dy=120 it gives 210-45-22+11 =
                    // 154, so that target is out of reach even though its true distance is 150.
                    if(distance(dx, dy) < 150) {
                        attackPending = true;
                        combatant.getPosition().setAction(((Monster)combatant).attackAnim(combatant.actionPoints), false);
                        // The effect lands within 15 pixels horizontally of the target, and its
                        // angle is jittered by up to 15 in either direction.
                        effects.spawn(combatant, target.x + randomInt(-15, 15), target.y, randomInt(-15, 15) + vectorAngle(dx, dy), 0, 0, combatant.getPosition().animation);
                    }
                }
                break;
            }
        }
    }


    /**
     * These three readers return the stream value unchanged and let IOException propagate.
     * readUShort yields a value from 0 to 65535.
     */
    public static short readShort(DataInputStream input) throws IOException {
        short value = input.readShort();
        return value;
    }


    public static byte readByte(DataInputStream input) throws IOException {
        byte value = input.readByte();
        return value;
    }


    public static int readUShort(DataInputStream input) throws IOException {
        int value = input.readUnsignedShort();
        return value;
    }


    /**
     * Swallows every exception, so an interrupt just ends the sleep early without notice.
     */
    private static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {}
    }


    private static int getMapLevel() {
        return mapHeight;
    }


    private static int getDelayMillis() {
        return delayIndex < delayCount?delayValues[delayIndex] * 1000:2000;
    }


    /**
     * Returns false while a dialog, menu or cutscene is open, or while gameMode is 7.
     */
    public static boolean isPlaying() {
        return !inDialog && !inMenu && !inCutscene && gameMode != 7;
    }


    /**
     * Returns false only when gameMode is 9.
     */
    public static boolean isNotPaused() {
        return gameMode != 9;
    }


    /**
     * 判断目标单位是否可被攻击
     */
    private static boolean canAttack(Unit attacker, Unit target) {
        if (!target.hidden && !target.equals(attacker)) {
            // The player's active unit defers to the session's blocksUnit check.
            if (attacker.equals(player.mainUnit)) {
                return !player.hasAttacker(target);
            }
            // A unit with a negative effectIndex can attack any visible target other than itself.
            // Short-circuit evaluation keeps the negative index from reaching actors2.
            return attacker.effectIndex < 0
                    || !Game.actors2[attacker.effectIndex].hasAttacker(target);
        }
        return false;
    }


    private static boolean hasSpecialStatus(Unit unit) {
        // Only the first status flag is checked, and only values 1 and 11 count.
        return unit.stats[0] == 1 || unit.stats[0] == 11;
    }


    /**
     * Approximates the Euclidean length as max + 3/8 × min using shifts. For dx=30 and dy=40 it
     * gives 70-15-7+3 = 51, against a true value of 50.
     */
    public static int distance(int dx, int dy) {
        if(dx < 0) {
            dx = -dx;
        }

        if(dy < 0) {
            dy = -dy;
        }

        int smaller = dx > dy?dy:dx;
        return dy + dx - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }


    private static int getFrameCount(Unit unit) {
        return unit.frameData == null?0:unit.frameData.length;
    }


    /**
     * index must be in 0..count-1 and count at least 1. Otherwise an arraycopy length or an array
     * size goes negative and throws.
     */
    private static void removeFrame(Unit unit, int index) {
        int count = getFrameCount(unit);
        if(count == 1 && index == 0) {
            unit.frameData = (byte[][])null;
        } else {
            byte[][] frames;
            int newCount = count - 1;
            frames = new byte[newCount][2];
            // Shifts the tail down one place inside the existing array, which also changes it for
            // anyone else holding it. With 3 frames and index 1 the array becomes f0, f2, f2.
            System.arraycopy(unit.frameData, index + 1, unit.frameData, index, count - index - 1);
            // Copies the first count - 1 references, so the example above ends as f0, f2.
            System.arraycopy(unit.frameData, 0, frames, 0, frames.length);
            unit.frameData = (byte[][])null;
            unit.frameData = frames;
        }

    }


    /**
     * Each call darkens by two steps until collected reaches collectGoal. With collected 10 the
     * fill uses level 235, and the level clamps at 0 once collected passes 127.
     */
    private static void drawFade(Graphics g) {
        if (collected < collectGoal) {
            int alpha = 255 - collected * 2;
            if (alpha < 0) alpha = 0;
            // The same level is placed in the red, green and blue bytes, giving a gray.
            fillScreen(g, alpha | (alpha << 16 | alpha << 8));
            collected++;
        }
    }


    /**
     * The player's active unit goes through setTurnAction. Any other unit gets setAction with its
     * second argument set to true.
     */
    public static void doAction(Unit unit, int offset) {
        if (player.mainUnit.equals(unit))
            player.turnTo(offset);
        else
            unit.setAction(0 + offset, true);
    }


    /**
     * The stage and menuFocus are updated before the null check, so they change even without a
     * battleView.
     */
    public static void switchMenu(int pauseId, int stageId) {
        GameSession.currentIndex = stageId;
        menuFocus = -2;
        if (battleView == null) return;
        // Notifies using the old actionCounter before it may be replaced below.
        notifyMenu(actionCounter);
        // Only pauseId 0 restarts battleView with lastIds[0] and fires the stage-name event.
        if (pauseId == 0) {
            actionCounter = lastIds[0];
            battleView.startThread(lastIds[0]);
            battleView.fireEvent(lastIds[0], GameSession.eTitle(stageId));
        }
    }


    private static void resetMonsterStance(Monster monster) {
        // Stance 4 ends the stance before unlocking. Every other stance unlocks first and then
        // reapplies the default action.
        if (monster.initStance == 4) {
            monster.resetState();
            monster.cell.locked = false;
        } else {
            monster.cell.locked = false;
            monster.applyItem(monster.cell, monster.defaultState, false);
        }
    }


    private static void updateMonsterState(Monster monster) {
        byte tag;
        short var4;
        int var5;
        Monster var6;
        tag = monster.behaviorMode;
        // The cell is locked on every call, including modes that no case handles, such as 1 and 8.
        monster.cell.locked = true;
        switch(tag) {
        // Mode 2 only copies a hit from the linked monster, found through phase and then
        // effectIndex, and requires phase to be at least 1.
        case 2:
            if(monster.cell.hidden) {
                var4 = monster.phase;
                if(var4 >= 1) {
                    var5 = Unit.units[var4].effectIndex;
                    var6 = actors2[var5];
                    if(var6.wasHit) {
                        monster.wasHit = true;
                        monster.initStance = 1;
                    }
                }
            }
            break;
        // Modes 3 and 4 show the hidden monster once its linked monster has been hit and finished
        // its animation. Unlike mode 2 they do not check phase, so phase must be a valid index.
        // Mode 4 skips the dying check and passes true to applyItem.
        case 3:
            if(!monster.dying && monster.cell.hidden) {
                var4 = monster.phase;
                var5 = Unit.units[var4].effectIndex;
                var6 = actors2[var5];
                if(var6.wasHit && var6.cell.finished) {
                    monster.cell.hidden = false;
                    monster.restart();
                    monster.dying = false;
                    monster.dying2 = true;
                    monster.applyItem(monster.cell, 17, false);
                    monster.initStance = 1;
                }
            }
            break;
        case 4:
            if(monster.cell.hidden) {
                var4 = monster.phase;
                var5 = Unit.units[var4].effectIndex;
                var6 = actors2[var5];
                if(var6.wasHit && var6.cell.finished) {
                    monster.cell.hidden = false;
                    monster.restart();
                    monster.dying = false;
                    monster.dying2 = true;
                    monster.applyItem(monster.cell, 17, true);
                    monster.initStance = 1;
                }
            }
            break;
        // The modes that switch behaviorMode to 1 fire only once, because mode 1 has no case on
        // later calls.
        case 5:
            if(!monster.dying) {
                var5 = player.questIndexOf(monster.eventId);
                if(var5 >= 0 && player.isQuestDone(var5)) {
                    monster.behaviorMode = 1;
                    monster.cell.locked = true;
                    monster.cell.hidden = false;
                    monster.restart();
                    monster.dying = false;
                    monster.dying2 = true;
                    monster.applyItem(monster.cell, 17, false);
                    monster.initStance = 2;
                }
            }
            break;
        // Mode 6 is promoted like mode 5 but never calls applyItem.
        case 6:
            if(!monster.dying && !monster.cell.hidden) {
                monster.behaviorMode = 1;
                monster.cell.locked = true;
                monster.cell.hidden = false;
                monster.restart();
                monster.dying = false;
                monster.initStance = 2;
            }
            break;
        // Mode 7 does not check dying. It fires once moveSpeed is found among the player's values.
        case 7:
            var5 = player.bagIndexOf(monster.moveSpeed);
            if(var5 >= 0) {
                monster.behaviorMode = 1;
                monster.cell.locked = true;
                monster.cell.hidden = false;
                monster.restart();
                monster.dying = false;
                monster.dying2 = true;
                monster.applyItem(monster.cell, 17, false);
                monster.initStance = 2;
            }
            break;
        // Mode 9 promotes the monster only when the cost of eventId is missing. When the cost
        // is found, the monster is kept hidden.
        case 9:
            if(!monster.dying && !monster.cell.hidden) {
                var5 = player.bagIndexOf(GameSession.offsetId(monster.eventId));
                if(var5 < 0) {
                    monster.behaviorMode = 1;
                    monster.cell.locked = true;
                    monster.cell.hidden = false;
                    monster.restart();
                    monster.dying = false;
                    monster.initStance = 2;
                } else {
                    monster.cell.hidden = true;
                }
            }
        }

    }


    /**
     * The pickup happens before the purchase flow opens for the same unit and index.
     */
    private void performAction(Unit unit, int index) {
        enterScreen();
        actionPending = true;
        activeScreen.pickUpItem(unit, index, true);
        PurchaseFlow.openPurchaseFor(unit, index);
    }


    private static void drawLoading(Graphics g, int step) {
        int boxWidth = glyphWidth * 5 + 20;
        // Subtraction binds tighter than the shift, so the box is centered in a 320-pixel width.
        // With a charWidth of 12 the box is 80 wide and starts at 120.
        int left = 320 - boxWidth >> 1;
        hud.drawStyledFrame(g, 1, left, 103, boxWidth, 34, -1);
        TileLayer.resetClip(g);
        GfxUtil.drawAlignedText(g, "\u8bf7\u7a0d\u5019...", 7287808, 16777121, left + 5, 108, boxWidth - 10, 24, 0, 3);
        // Steps above 1 reset the loadout, show a popup and pass previousMode to changeScreen as the
        // screen id.
        if(step > 1) {
            player.recalcStats();
            showPopup("\u6210\u529f\u88c5\u5907");
            changeScreen(previousMode);
        }

    }
	public static String helpText;
	private static Image backPanel;
	public static short[] actionCounters;
	public static int loadedLevel;
	public static boolean bossFlag;
	public static int healthValue;
	public static int rageValue;
	public static int luckValue;
	public static short[] actionTable;
	public static int pageIndex;
	/**
	 * Candidate stopping coordinates gathered by computeSnapOffset; pageIndex holds how many
	 * entries are valid.
	 */
	public static short[] snapTargets;
	public static int speedLevel = 5;
	public static boolean menuActive = false;
	public static boolean attackPending = false;
	public static boolean itemPending = false;
	public static boolean battleFlag = false;
	public static boolean bossPending = false;
	public static int currentLevel = 0;
	public static int lastKey = -1;
	public static int sceneIndex;
	public static boolean resetPending;
	public static short[] spriteList;
	public static int damageValue;
	public static int offsetX;
	public static boolean bossActive;
	public String impactText;
	public Image[] effectSlots = new Image[3];
	public Image[] equipButtons = new Image[9];


	/**
	 * Acts only on monsters whose elementType is 1; every other monster is left unchanged.
	 */
	private void tryAttack(Monster monster) {
		if (monster.elementType == 1) {
			short itemId = monster.cell.stats[3];
			GameSession.markUnitSlot(itemId);
			if (monster.spawnTimer > 0)
				player.grantBonusExp(monster.spawnTimer);
			// When cell stat 0 is 6 and eventId is set, the spawn roll is skipped while
			// getItemCount for the matching skill reports below zero.
			if (monster.eventId > -1 && monster.cell.stats[0] == 6)
				if (player.bagIndexOf(GameSession.offsetId(monster.eventId)) < 0)
					return;
			short spawnId = monster.cell.stats[1];
			// The threshold grows by 10 for each point of luck; with knockback 30 and luck 2, a
			// roll of 50 or less spawns the actor at the monster's cell.
			if (randomInt(0, 100) <= monster.knockback + player.luck * 10) {
				spawnActor(monster, spawnId, monster.cell.x, monster.cell.y);
			}
			return;
		}
	}


	/**
	 * Links the actor to every unit its box overlaps, in both directions. If any link is made, the
	 * actor is also added to eventList.
	 */
	private void tryPickUp(Combatant actor) {
		int handled = 1;
		int k = 0;
		// Actors with elementType 1 are checked against the hero alone; all others are checked
		// against the visible sorted objects.
		if (actor.elementType == 1) {
			if (collides(actor.getPosition(), player.mainUnit)) {
				actor.addAttacker(player.mainUnit);
				player.addAttacker(actor.getPosition());

				if (!containsSprite(player))
					addSprite(player);
			} else {
				handled = 0;
			}
		} else {
			handled = 0;
			for (int i = 0; i < GameObject.visibleCount; i++) {
				if (!(GameObject.sortedObjects[i] instanceof Unit))
					continue;

				Unit o = (Unit) GameObject.sortedObjects[i];
				// Only units that are blocking, fixed and not hidden can take part, and the
				// actor's own position unit is skipped.
				if (o.blocking && o.fixed && !o.hidden) {
					if (!o.equals(actor.getPosition())
							&& collides(actor.getPosition(), o)) {
						actor.addAttacker(o);

						// The reverse link goes to the player when the unit is the hero, or else
						// to the actors2 entry its effectIndex points at.
						if (o.equals(player.mainUnit)) {
							player.addAttacker(actor.getPosition());
							if (!containsSprite(player))
								addSprite(player);
						} else if (o.effectIndex >= 0) {
							actors2[o.effectIndex].addAttacker(actor
									.getPosition());
							if (!containsSprite((Combatant) actors2[o.effectIndex]))
								addSprite((Combatant) actors2[o.effectIndex]);
						}
						handled = 1;
					}
				}
			}
		}
		if (handled != 0) {
			// Stops before addSprite if the actor is already listed, which keeps eventList free of
			// duplicates.
			for (; k < eventList.size(); k++) {
				if (((Combatant) eventList.elementAt(k)).equals(actor))
					return;
			}
			addSprite(actor);
		}
	}


	public static Game getInstance() {
		return instance;
	}


	/**
	 * Each call consumes at most one pending flag, in fixed priority order: dialog 7, menu 8,
	 * attack 5, item 9, battle 10, boss 13, and 6 when none is set. If both attackPending and
	 * bossPending are set, the first call returns 5 and the second returns 13.
	 */
	private static byte nextPendingState() {
		int state;
		if (dialogOpen) {
			dialogOpen = false;
			state = 7;
		} else if (menuActive) {
			menuActive = false;
			state = 8;
		} else if (attackPending) {
			attackPending = false;
			state = 5;
		} else if (itemPending) {
			itemPending = false;
			state = 9;
		} else if (battleFlag) {
			battleFlag = false;
			state = 10;
		} else if (bossPending) {
			bossPending = false;
			state = 13;
		} else
			state = 6;
		return (byte) state;
	}


	/**
	 * Build switches hard-wired as constants: never demo, always full.
	 */
	private static boolean isDemoBuild() {
		return false;
	}


	private static boolean isFullBuild() {
		return true;
	}


	/**
	 * Unlinks all contacts before the boss and stat resets, so no combatant keeps links to the old
	 * state. It ends by rebuilding the viewport from heroY and lastKeyCode.
	 */
	private void resetLevel() {
		applyPendingActors();
		bossActive = false;
		bossDone = false;
		UiKit.reset();
		player.modeIndex = 0;

		resetTurnFlags();
		resetPending = false;
		player.restoreVitals();
		player.clearBuffs();
		player.recalcStats();
		setViewport(heroY, -1, -1, (short) lastKeyCode, false, false);
	}


	private void relayoutScreen() {
		// The camera moves first, so tiles and objects are drawn at the same offset in this frame.
		updateCamera();
		redrawTiles(cameraX, cameraY);
		GameObject.renderAll(graphics, cameraX, cameraY);

		// The purchase overlay is painted after the world so that it sits on top.
		if (PurchaseFlow.loadPromptInitial)
			PurchaseFlow.paint(graphics);

		// A reset requested during the frame waits until drawing is done.
		if (resetPending) {
			resetLevel();
		}
	}


	private void initTables() {
		// Twenty shorts later passed to loadActions by both start paths.
		// restoreSlots reads each five as slot, type * 1000 + index, enhance level, count and
		// shortcut row (-1 none): the three pieces worn and 20 potions in bag slot 0.
		actionTable = new short[] { 0, 1000, 10, 1, -1, 1, 2000, 0, 1, -1, 2, 3000, 0,
				1, -1, 3, 0, 0, 20, -1 };
		// Fifteen counters, all starting at zero.
		actionCounters = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Must run before the loop, because skillLevels copies the row lengths of Item.unitIds
		// that this sets up.
		Item.initShopIds();
		GameSession.slotMarks = new byte[Item.unitIds.length][];
		for (int i = 0; i < Item.unitIds.length; i++) {
			GameSession.slotMarks[i] = new byte[Item.unitIds[i].length];
			for (int j = 0; j < Item.unitIds[i].length; j++) {
				// Every skill level starts at -1.
				GameSession.slotMarks[i][j] = -1;
			}
		}
		createPlayer();
		player.loadSkills();
	}


	private void setupBattle() {
		releaseTitleResources();
		loadImages();
		enterMap(0);
		selectMidiTrack(1);
	}


	/**
	 * Opens the gate checked by startIfReady and restoreSavedGame.
	 */
	private static void markPhaseReady() {
		pendingSlots[3] = 2;
	}


	/**
	 * Starts a new game: battle setup, action table, then fresh player stats, equipment and
	 * inventory, in that order, before the screen changes to 4.
	 */
	private void startIfReady() {
		if (pendingSlots[3] == 2) {
			setupBattle();
			restoreSlots(actionTable);
			player.initNewGame();
			player.initStats();
			player.showSelector();
			player.recalcStats();
			player.initCraft();
			// The first level was entered before the stats existed, so its vitals are filled here.
			player.restoreVitals();
			changeScreen(4);
			startLoading(true);
			switchMenu(0, 38);
			notifyMenu(lastIds[0]);
		}
	}


	/**
	 * Rebuilds the player from the saved-value fields instead of initialising fresh stats.
	 * buffs[0..5] hold max damage, the three setStats values, base strength and base agility.
	 */
	private void restoreSavedGame() {
		if (pendingSlots[3] == 2) {
			releaseTitleResources();
			bossActive = false;
			bossDone = false;
			loadImages();
			restoreSlots(actionTable);
			player.hp = healthValue;
			player.mp = rageValue;
			player.maxDamage = buffs[0];
			player.level = (byte) buffs[0];
			player.setBaseStats(buffs[1], buffs[2], buffs[3]);
			player.baseHit = buffs[4];
			player.baseArmor = buffs[5];
			player.luck = luckValue;
			player.showSelector();
			// No craft effects here: no level's units exist yet (Unit.units is null until
			// setViewport's reloadWorld loads them, and that load drops effect units anyway).
			player.recalcStats();
			// Difficulty 0 is the only setting that turns autoMode on.
			if (difficulty == 0)
				autoMode = true;
			else
				autoMode = false;
			GameSession.fightMode = false;
			// helpText carries the saved name here and is cleared once copied.
			player.playerName = helpText;
			helpText = null;
			changeScreen(4);
			try {
				// Both ids are cleared before the level script loads. An exception from loadScript
				// is printed, and the viewport setup still runs afterward.
				lastIds[0] = -1;
				lastIds[1] = -1;
				loadScript(0, currentLevel);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			lastKeyCode = 1;
			// The hero stands where it was saved (save record 5's position).
			setViewport(heroY, levelValue, expValue, (short) lastKeyCode, false, false);
		}
	}


	// keys down now that were up on the previous update
	private static void updateInputEdges() {
		// Example: last state 0101 and current 0110 give ~0101 & 0110 = 0010, so only the newly
		// pressed key is set.
		counterC = ~counterB & counterA;
		counterB = counterA;
	}


	private static boolean hasInputPressed() {
		return counterA != 0;
	}


	/**
	 * Despite its name, this returns true when the last updateInputEdges call found at least one
	 * key newly pressed.
	 */
	public static boolean hasInputReleased() {
		return counterC != 0;
	}


	private static byte []getBlockMap() {
		return blockMap;
	}


	private static int getMapWidth() {
		return mapWidth;
	}


	public static int readUnsignedByte(DataInputStream stream) throws IOException {
		return stream.readUnsignedByte();
	}


	/**
	 * Reloads the map only when the stage really changes, and remembers the previous stage in
	 * lastKey.
	 */
	private void setStage(int stage) {
		if (currentLevel != stage) {
			lastKey = currentLevel;
			currentLevel = stage;
			loadMap(0);
		}
	}


	private void paintStage(Graphics g) {
		// Modes 2, 12 and 13 draw layer 0 and then layer 1. Mode 3 draws layer 0 only. Modes 11,
		// 15 and 16 draw layer 1 only, and any other mode draws nothing.
		switch (gameMode) {
		case 2:
		case 12:
		case 13:
			drawWorld(g, 0, 0);
			break;

		case 3:
			drawWorld(g, 0, 0);
			return;

		case 4:
			// In mode 4 with movement allowed and no overlay shown, layer 0 is skipped when
			// Scene.state is 8 or canJump is set, and layer 1 is always drawn. Otherwise layer 1
			// is drawn only when canJump is set.
			if (canMove && !PurchaseFlow.loadPromptInitial) {
				if (ForgeMenu.menuState != 8 && !canJump)
					drawWorld(g, 0, 0);
				drawWorld(g, 1, 1);
				return;
			}
			if (canJump)
				break;
			return;

		case 11:
		case 15:
		case 16:
			break;

		default:
			return;
		}
		drawWorld(g, 1, 1);
	}


	/**
	 * For the two named packs, clears the matching accessoryList slot to -1 and saves through
	 * saveRecordStore. Any exception is printed and then ignored.
	 */
	private static void loadExtraPack(String resourceName) {
		try {
			RecordFile.delete(resourceName);
			if (resourceName.equals("Zhaoyun_1_hytx")) {
				accessoryList[0] = -1;
				saveRecordStore("Loader_hytx");
			} else if (resourceName.equals("Zhaoyun_2_hytx")) {
				accessoryList[1] = -1;
				saveRecordStore("Loader_hytx");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static void queueMessage2(String text, int level) {
			// A script's message is the centred box, the one a key lets go.
			menuAlign = 0;
			// Drops any message whose level is below menuState.
			if (level >= menuState)
			layoutMessageText(text, level, 0);
	}


	/**
	 * Example: maxDamage 4 gives base 10; classType 4 makes it 30; damageBonus 20 scales it to 36;
	 * comboMax 2 stores 72 in lootAmount. Base is never less than 1.
	 */
	private static void resetEnemyStats(Monster monster) {
			int base = monster.level * 5 / 2;
			if (base < 1)
				base = 1;
			if (monster.classType == 4)
				base *= 3;
			int val = (base * (player.goldBonus + 100)) / 100;
			val *= comboMax;
			monster.lootId = -1;
			monster.lootAmount = val;
			monster.frozen = false;
			monster.setAnimation(monster.lootId, true);
		}

	/**
	 * The four key fields are copied before teardown: the level id, two spawn coordinates (-1, -1
	 * means use the hero unit's own position) and the music track chosen at the end.
	 */
	private void reloadWorld() {
			clearCounters();
			loadingScreen = false;
			short mode = keyLeft;
			short dir = keyRight;
			short x = keyUp;
			short y = keyDown;
			stopMidiPlayback();
			GameObject.clearAll();
			damageValue = 0;
			if (actors2 != null) {
				for (int j = 0; j < actors2.length; j++)
					actors2[j].release();

			}
			currentActor = null;
			actors2 = null;
			ActorQueue.deactivateAll();
			clearPendingActors();
			player.target = null;
			player.resetAll();
			player.clearRecent();
			backPanel = null;
			activePanel = null;
			mapData = null;
			blockMap = null;
			player.restoreVitals();
			effects.reset();
			for (int v = 0; v < equipButtons.length; v++) {
				equipButtons[v] = null;
			}

			for (int p = 0; p < effectSlots.length; p++) {
				effectSlots[p] = null;
			}

			TileLayer.releaseAll();
			// Every reference to the old level has been dropped by now, so the gc request and the
			// 100 ms pause happen before any new level data loads.
			System.gc();
			sleepMillis(100);
			player.pendingSave= false;
			loadedLevel = mode;
			// bossFlag keeps the previous fight mode, and clipEnabled decides the new one before
			// the level loads.
			bossFlag = GameSession.fightMode;
			GameSession.fightMode = clipEnabled;
			Unit.loadLevel(mode);
			loadMapEntry(mode);
			loadActorFlags();
			loadMap(mapType);
			bindTriggers();
			refreshUnitMarkers();
			switchTheme(Unit.levelFlags);
			initBuffer();
			computeViewport();
			// The array is reused when it exists. Slot 0 always holds the player and slot 1 is
			// cleared.
			if (actors == null)
				actors = new Combatant[2];
			actors[0] = player;
			actors[1] = null;
			frameTick = 0;
			player.attachUnit(Unit.units[GameSession.selectedUnit]);
			player.mainUnit.hidden = fullscreen;
			if (dir == -1 && x == -1)
				player.updateAt(Unit.units[GameSession.selectedUnit].x, Unit.units[GameSession.selectedUnit].y);
			else
				player.updateAt(dir, x);
			player.modeIndex = 0;
			if (GameSession.fightMode)
				player.recalcStats();
			player.showAux();
			setPendingSprite(player.mainUnit, false, true);
			refreshActors();
			playWorldAction();
			resetTurnFlags();
			createMonsters(monsterCellCount, monsterCells);
			clearCounters();
			startLoading(true);
			stopMidiPlayback();
			selectMidiTrack(y);
		}

	/**
	 * Only odd indexes of the palette row are used as flags; a row of length 5 adds the flags at
	 * indexes 1 and 3. A negative drawMode is clamped to 0 first.
	 */
	private static void loadActorFlags() {
		actorFlags = 0L;
		setFlag(28);
		setFlag(32);
		setFlag(33);
		if (Unit.drawMode < 0)
			Unit.drawMode = 0;
		int i = paletteData[Unit.drawMode].length;
		for (int j = 1; j < i; j += 2)
			setFlag(paletteData[Unit.drawMode][j]);

		setFlag(42);
		// Fight mode adds two extra flags.
		if (GameSession.fightMode) {
			setFlag(30);
			setFlag(7);
		}
		TileLayer.loadMasked(Unit.time | actorFlags);
		Unit.bindAnimations();
	}

	/**
	 * In fight mode, addMonsterCell runs for every blocking, fixed unit whose typeId is not 0. Hidden
	 * blocking units with stats are shown again according to stats[0] and getItemCount. Kind 11 is
	 * also switched to kind 1 when it is shown.
	 */
	private static void refreshActors() {
		for(int i = 0 ;i < Unit.unitTotal;i++) {
			if(GameSession.fightMode && Unit.units[i].blocking && Unit.units[i].fixed && Unit.units[i].typeId != 0)
				addMonsterCell(i);
			if(Unit.units[i].blocking && Unit.units[i].hidden && Unit.units[i].stats != null) {
				if(Unit.units[i].stats[0] == 16) {
					if(player.bagIndexOf(Unit.units[i].stats[6]) < 0 && Unit.units[i].stats[6] != -1)
						Unit.units[i].hidden = false;
				} else if(Unit.units[i].stats[0] == 15) {
					if(player.bagIndexOf(GameSession.offsetId(Unit.units[i].stats[3])) < 0 && Unit.units[i].stats[3] != -1)
						Unit.units[i].hidden = false;
				} else if(Unit.units[i].stats[0] == 11) {
					if(player.bagIndexOf(Unit.units[i].stats[2]) < 0 && Unit.units[i].stats[2] != -1) {
						Unit.units[i].stats[0] = 1;
						Unit.units[i].hidden = false;
					}
				} else if(Unit.units[i].stats[0] == 1017) {
					if(player.bagIndexOf(GameSession.offsetId(Unit.units[i].stats[5])) > -1)
						Unit.units[i].hidden = false;
				}
			}
			// Reapplies each animated unit's current action after the visibility changes.
			if(Unit.units[i].animation != null)
				Unit.units[i].setAction(Unit.units[i].actionId, true);
		}
	}

	/**
	 * Resets per-turn state: the travel distance goes back to the full dragStartX and cameraSpeed
	 * to frameSkip.
	 */
	public static void resetTurnFlags() {
		player.pendingSave = false;
		player.pendingReset = false;
		player.resetFlags();
		player.restoreVitals();
		actionBusy = false;
		dragging = false;
		dragDistance = dragStartX;
		ambientOn = true;
		cameraSpeed = frameSkip;
	}


	private void clearPendingActors() {
		eventList.removeAllElements();
	}

	
	/**
	 * Removes each contact from both sides, the actor's own list and then the hero's or actors2's,
	 * before dropping the entry through removeMenuItem.
	 */
	private void applyPendingActors() {
		for (int i = 0; i < eventList.size(); i++) {
			Combatant actor = (Combatant) eventList.elementAt(i);
			for (int k = 0; k < actor.attackers.size(); k++) {
				Unit o = (Unit) actor.attackers.elementAt(k);
				actor.removeAttackerAt(k--);
				if (o.equals(player.mainUnit))
					player.removeAttacker(actor.getPosition());
				else if (o.effectIndex >= 0 && actors2 != null
						&& o.effectIndex < actors2.length)
					actors2[o.effectIndex].removeAttacker(actor.getPosition());
			}

			removeMenuItem(i--);
		}

	}


	/**
	 * Drops only the links whose boxes no longer overlap. Any entry left with no attackers is
	 * removed from eventList.
	 */
	private void prunePendingActors() {
		for (int i = 0; i < eventList.size(); i++) {
			Combatant actor = (Combatant) eventList.elementAt(i);
			if (actor == null)
				removeMenuItem(i);
			for (int k = 0; k < actor.attackers.size(); k++) {
				Unit o = (Unit) actor.attackers.elementAt(k);
				if (!collides(actor.getPosition(), o)) {
					actor.removeAttackerAt(k--);
					if (o == null)
						continue;
					if (o.equals(player.mainUnit))
						player.removeAttacker(actor.getPosition());
					else if (o.effectIndex >= 0)
						actors2[o.effectIndex].removeAttacker(actor.getPosition());
				}
			}
			if (actor.attackers.size() == 0)
				removeMenuItem(i--);
		}
	}


	// distance the hero can travel in its facing direction before hitting a blocked tile or another unit
	private void computeSnapOffset() {
		// The hero's box is copied here as left, top, right, bottom offsets from its position.
		short[] boxBuf = animFrames1;
		System.arraycopy(player.mainUnit.animation
				.getAnchorA(player.mainUnit.frameImage), 0, boxBuf, 0,
				boxBuf.length);
		short[] partBuf = animFrames2;
		short[] sweepA = hitBoxA;
		short[] sweepB = hitBoxB;
		short[] boxA = animFrames6;
		short[] boxB = animFrames7;
		// Saves the hero's y before the sweep.
		comboCount = player.mainUnit.y;

		// Defense 2 sweeps toward smaller x. The sweep rectangle runs from the box's left edge
		// back by dragStartX (clamped at 0), across the box's full height.
		if (player.defense == 2) {
			int x0 = player.homeX + boxBuf[0];
			int y0 = player.homeY + boxBuf[3];
			int x1 = (player.homeX + boxBuf[0]) - dragStartX;
			int y1 = player.homeY + boxBuf[1];
			if (x1 < 0)
				x1 = 0;
			int cellX0 = x1 / 16;
			int cellY0 = y1 / 16;
			int cellX1 = x0 / 16;
			// A bottom edge that falls exactly on a tile boundary belongs to the row above. y0 =
			// 64 gives row 3, not row 4.
			int cellY1 = (y0 % 16 == 0) ? y0 / 16 - 1
					: y0 / 16;

			int hit = 0;
			// Columns are scanned from the hero's column outward, so the first blocked tile is the
			// nearest one. Example: x0 = 104 and dragStartX = 48 give x1 = 56; a block in column 5
			// moves x1 to 96, so the distance is 8.
			for (int i = cellX1; i >= cellX0; i--) {
				for (int j = cellY1; j >= cellY0; j--) {
					if (blockMap[mapWidth * j + i] == 1) {
						x1 = (i + 1) * 16;
						hit = 1;
						break;
					}
				}

				if (hit == 1)
					break;
			}

			pageIndex = 0;
			for (int u = 0; u < Unit.unitTotal; u++) {
				Unit other = Unit.units[u];
				if (other.hidden || !other.pushable)
					continue;
				if (other.equals(player.mainUnit))
					continue;

				System.arraycopy(other.animation
						.getAnchorA(other.frameImage), 0, partBuf, 0,
						partBuf.length);

				setPoint(sweepA, x1, y1);
				setPoint(sweepB, x0, y0);
				setPoint(boxA, other.x + partBuf[0], other.y + partBuf[1]);
				setPoint(boxB, other.x + partBuf[2], other.y + partBuf[3]);
				if (!samePosition(boxA, boxB)
						&& rectsOverlap(sweepA, sweepB, boxA, boxB)) {
					// A pushable unit in the sweep adds its right edge as a possible stop.
					snapTargets[pageIndex] = (short) (other.x + partBuf[2]);
					pageIndex++;
				}
			}

			// The tile limit is the starting distance, and a unit replaces it only when it is
			// strictly nearer to x0.
			int bestDist = x0 - x1;
			for (int k = 0; k < pageIndex; k++) {
				short cand = snapTargets[k];
				int dist = Math.abs(cand - x0);
				if (dist < bestDist) {
					bestDist = dist;
					x1 = cand;
				}
			}

			dragDistance = x0 - x1;

		} else if (player.defense == 3) {
			int x0 = player.homeX + boxBuf[2];
			int y0 = player.homeY + boxBuf[1];
			int x1 = player.homeX + boxBuf[2] + dragStartX;
			int y1 = player.homeY + boxBuf[3];
			if (x1 > mapWidth * 16)
				x1 = mapWidth * 16;
			int cellX1 = (x1 % 16 == 0) ? x1 / 16 - 1
					: x1 / 16;
			int cellY1 = (y1 % 16 == 0) ? y1 / 16 - 1
					: y1 / 16;
			int cellX0 = (x0 % 16 == 0) ? x0 / 16 - 1
					: x0 / 16;
			int cellY0 = y0 / 16;

			int hit = 0;
			for (int i = cellX0; i <= cellX1; i++) {
				for (int j = cellY0; j <= cellY1; j++) {
					if (blockMap[mapWidth * j + i] == 1) {
						// A blocked tile stops the sweep at the tile's left edge.
						x1 = i * 16;
						hit = 1;
						break;
					}
				}

				if (hit == 1)
					break;
			}

			pageIndex = 0;
			for (int u = 0; u < Unit.unitTotal; u++) {
				Unit other = Unit.units[u];
				if (other.hidden || !other.pushable)
					continue;
				if (other.equals(player.mainUnit))
					continue;

				System.arraycopy(other.animation
						.getAnchorA(other.frameImage), 0, partBuf, 0,
						partBuf.length);

				setPoint(sweepA, x0, y0);
				setPoint(sweepB, x1, y1);
				setPoint(boxA, other.x + partBuf[0], other.y + partBuf[1]);
				setPoint(boxB, other.x + partBuf[2], other.y + partBuf[3]);
				if (!samePosition(boxA, boxB)
						&& rectsOverlap(sweepA, sweepB, boxA, boxB)) {
					// For this direction, units add their left edge as a stop.
					snapTargets[pageIndex] = (short) (other.x + partBuf[0]);
					pageIndex++;
				}
			}

			int bestDist = x1 - x0;
			for (int k = 0; k < pageIndex; k++) {
				short cand = snapTargets[k];
				int dist = Math.abs(cand - x0);
				if (dist < bestDist) {
					bestDist = dist;
					x1 = cand;
				}
			}

			dragDistance = x1 - x0;

		} else if (player.defense == 0) {
			int x0 = player.homeX + boxBuf[2];
			int y0 = player.homeY + boxBuf[1];
			int x1 = player.homeX + boxBuf[0];
			int y1 = (player.homeY + boxBuf[1]) - dragStartX;
			if (y1 < 0)
				y1 = 0;
			int cellX0 = x1 / 16;
			int cellY0 = y1 / 16;
			int cellX1 = (x0 % 16 == 0) ? x0 / 16 - 1
					: x0 / 16;
			int cellY1 = y0 / 16;

			int hit = 0;
			for (int j = cellY1; j >= cellY0; j--) {
				for (int i = cellX1; i >= cellX0; i--) {
					if (blockMap[mapWidth * j + i] == 1) {
						// A blocked row stops the sweep at its bottom edge, which is (row + 1) *
						// 16.
						y1 = (j + 1) * 16;
						hit = 1;
						break;
					}
				}

				if (hit == 1)
					break;
			}

			pageIndex = 0;
			for (int u = 0; u < Unit.unitTotal; u++) {
				Unit other = Unit.units[u];
				if (other.hidden || !other.pushable)
					continue;
				if (other.equals(player.mainUnit))
					continue;

				System.arraycopy(other.animation
						.getAnchorA(other.frameImage), 0, partBuf, 0,
						partBuf.length);

				setPoint(sweepA, x1, y1);
				setPoint(sweepB, x0, y0);
				setPoint(boxA, other.x + partBuf[0], other.y + partBuf[1]);
				setPoint(boxB, other.x + partBuf[2], other.y + partBuf[3]);
				if (!samePosition(boxA, boxB)
						&& rectsOverlap(sweepA, sweepB, boxA, boxB)) {
					// A unit above the hero adds its bottom edge as a possible stop.
					snapTargets[pageIndex] = (short) (other.y + partBuf[3]);
					pageIndex++;
				}
			}

			int bestDist = y0 - y1;
			for (int k = 0; k < pageIndex; k++) {
				short cand = snapTargets[k];
				int dist = Math.abs(cand - y0);
				if (dist < bestDist) {
					bestDist = dist;
					y1 = cand;
				}
			}

			dragDistance = y0 - y1;

		} else if (player.defense == 1) {
			int x0 = player.homeX + boxBuf[0];
			int y0 = player.homeY + boxBuf[3];
			int x1 = player.homeX + boxBuf[2];
			int y1 = player.homeY + boxBuf[3] + dragStartX;
			if (y1 > mapHeight * 16)
				y1 = mapHeight * 16;
			int cellX1 = (x1 % 16 == 0) ? x1 / 16 - 1
					: x1 / 16;
			int cellY1 = (y1 % 16 == 0) ? y1 / 16 - 1
					: y1 / 16;
			int cellX0 = x0 / 16;
			int cellY0 = (y0 % 16 == 0) ? y0 / 16 - 1
					: y0 / 16;

			int hit = 0;
			for (int j = cellY0; j <= cellY1; j++) {
				for (int i = cellX0; i <= cellX1; i++) {
					if (blockMap[mapWidth * j + i] == 1) {
						y1 = j * 16;
						hit = 1;
						break;
					}
				}

				if (hit == 1)
					break;
			}

			pageIndex = 0;
			for (int u = 0; u < Unit.unitTotal; u++) {
				Unit other = Unit.units[u];
				if (other.hidden || !other.pushable)
					continue;
				if (other.equals(player.mainUnit))
					continue;

				System.arraycopy(other.animation
						.getAnchorA(other.frameImage), 0, partBuf, 0,
						partBuf.length);

				setPoint(sweepA, x0, y0);
				setPoint(sweepB, x1, y1);
				setPoint(boxA, other.x + partBuf[0], other.y + partBuf[1]);
				setPoint(boxB, other.x + partBuf[2], other.y + partBuf[3]);
				if (!samePosition(boxA, boxB)
						&& rectsOverlap(sweepA, sweepB, boxA, boxB)) {
					// A unit below the hero adds its top edge, and the nearest stop to y0 wins.
					snapTargets[pageIndex] = (short) (other.y + partBuf[1]);
					pageIndex++;
				}
			}

			int bestDist = y1 - y0;
			for (int k = 0; k < pageIndex; k++) {
				short cand = snapTargets[k];
				int dist = Math.abs(cand - y0);
				if (dist < bestDist) {
					bestDist = dist;
					y1 = cand;
				}
			}

			// Any other defense value leaves dragDistance unchanged.
			dragDistance = y1 - y0;
		}
	}
    public static int eventQueueSize;
    public static String infoText;
    private static Graphics layerBuffer;
    public static int progressStage;
    public static int progressScene;
    public static int progressArea;
    public static boolean progressFlag;
    public static boolean pendingRedraw = false;
    public static int[] selectedSlots = new int[2];
    public static int progress = 0;
    public static int frameCount;
    public static String[] battlefieldNames;
    public static int battlefieldCount;
    public static int battleRecord;
    public static boolean battleMenuOpen;
    public static boolean singleBattlefield;
    public static int selectedMenu;
    public static boolean menuEnabled;
    /**
     * Events queued before entering a map; enterMap flushes the first eventQueueSize entries and
     * then resetEventQueue replaces the array.
     */
    public static short[] eventQueue;
    public static int eventQueueCapacity;
    public static boolean showEvent;
    public static int turnCount;
    public static boolean eventsPaused;
    private static int animHold;
    public static boolean stageCleared;
    public static boolean eventLocked;
    private static boolean dialogPending;
    public static int selectedIndex;
    public int frameIndex;
    public int tickIndex;
    public long sceneStartTime;
    public Image[] faceImages;
    public Image background;
    public Image[] Lv10;
    public Image[] cardImages = new Image[2];
    public boolean gridVisible = false;


    /**
     * Writes an int header and then five shorts per filled member slot. Returns null if writing
     * throws.
     */
    private static byte[] serializeMembers() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int memberCount = player.compactItems();
            int count = player.itemSlots.length - memberCount;
            for (int i = 0; i < 3; i++) {
                if (player.itemSlots[i] == null) {
                    count--;
                }
            }
            // The header holds count times five, one for each short of a member record.
            out.writeInt(count * 5);
            for (int i = 0; i < player.itemSlots.length; i++) {
                if (player.itemSlots[i] != null) {
                    out.writeShort(i);
                    // Type and variant are packed as type*1000+variant, for example type 3 with
                    // variant 12 gives 3012; the pair stays separable only while variant is below
                    // 1000.
                    out.writeShort(player.itemSlots[i].typeId * 1000 + player.itemSlots[i].level);
                    out.writeShort(player.itemSlots[i].timer);
                    out.writeShort(player.itemSlots[i].health);
                    out.writeShort(player.itemSlots[i].targetId);
                }
            }
            data = bytes.toByteArray();
        } catch (Exception e) {}
        return data;
    }


    /**
     * Writes one short per flag with no length prefix, so whoever reads this must know
     * player.flags.length; the bytes written so far are returned even if a write fails.
     */
    private static byte[] serializePlayerFlags() {
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < player.skillLevels.length; i++) {
                out.writeShort(player.skillLevels[i]);
            }
        } catch (IOException e) {}
        return bytes.toByteArray();
    }


    /**
     * Writes objectCount as an int, then one short per object id; returns null on failure.
     */
    private static byte[] serializeObjectList() {
        byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(player.bagCount);
            for (int i = 0; i < player.bagCount; i++) {
                out.writeShort(player.bagItems[i]);
            }
            data = bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }


    /**
     * Each quest is written as id, kind, name, description, state and done, then a counted list of
     * four-int goals, then money, experience and a counted list of three-int reward items; returns
     * null on failure.
     */
    private static byte[] serializeQuests() {
        byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(player.questCount);
            for (int i = 0; i < player.questCount; i++) {
                out.writeInt(player.quests[i].index);
                out.writeInt(player.quests[i].kind);
                out.writeUTF(player.quests[i].name);
                out.writeUTF(player.quests[i].text);
                out.writeInt(player.quests[i].cursor);
                out.writeBoolean(player.quests[i].locked);
                int goalCount = player.quests[i].level;
                out.writeInt(goalCount);
                for (int j = 0; j < goalCount; j++) {
                    out.writeInt(player.quests[i].extraKeys[j]);
                    out.writeInt(player.quests[i].keys[j]);
                    out.writeInt(player.quests[i].values[j]);
                    out.writeInt(player.quests[i].extraValues[j]);
                }
                out.writeInt(player.quests[i].phase);
                out.writeInt(player.quests[i].progress);
                int rewardCount = player.quests[i].pointCount;
                out.writeInt(rewardCount);
                for (int k = 0; k < rewardCount; k++) {
                    out.writeInt(player.quests[i].points[k][0]);
                    out.writeInt(player.quests[i].points[k][1]);
                    out.writeInt(player.quests[i].points[k][2]);
                }
            }
            data = bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }


    /**
     * Writes story position, player stats and position, counters, every Item value as a short,
     * and finally the player name; returns null on failure.
     */
    private static byte[] serializeProgress() {
        byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(progressStage);
            out.writeInt(progressScene);
            out.writeInt(progressArea);
            out.writeBoolean(progressFlag);
            // The same order readSaveData reads back and restoreSavedGame applies: position,
            // the hero's level, the three base stats, strength, agility, health, the level script,
            // rage, luck, the experience, the gold and the level to return to.
            out.writeInt(levelValue);
            out.writeInt(expValue);
            out.writeInt(player.level);
            out.writeInt(player.baseVitality);
            out.writeInt(player.baseStrength);
            out.writeInt(player.basePower);
            out.writeInt(player.baseHit);
            out.writeInt(player.baseArmor);
            out.writeInt(player.hp);
            out.writeInt(currentLevel);
            out.writeInt(player.mp);
            out.writeInt(player.luck);
            out.writeInt(player.totalExp);
            out.writeInt(player.gold);
            out.writeInt(heroY);
            for (int i = 0; i < dialogFlags.length; i++) {
                out.writeShort(dialogFlags[i]);
            }
            // A null name is written as an empty UTF string, so the record always ends with a
            // string field.
            if (player.playerName != null) {
                out.writeUTF(player.playerName);
            } else {
                out.writeUTF("");
            }
            data = bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }


    private static byte[] serializeExchangeTable() {
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Two shorts per exchange row with no count written, so the reader must know the table
            // length.
            for (int i = 0; i < GameSession.defaultTileData.length; i++) {
                out.writeShort(GameSession.defaultTileData[i][0]);
                out.writeShort(GameSession.defaultTileData[i][1]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }


    private static byte[] serializeMapMemory() {
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // One byte per map memory cell, row by row; only the low eight bits of each value are
            // kept.
            for (int i = 0; i < GameSession.defaultOffsets.length; i++) {
                for (int j = 0; j < GameSession.defaultOffsets[i].length; j++) {
                    out.writeByte(GameSession.defaultOffsets[i][j]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }


    private static byte[] serializeKeyBindings() {
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Always exactly twelve ints, so keyBindings must hold at least twelve entries.
            for (int i = 0; i < 12; i++) {
                out.writeInt(keyCodes[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }


    private static byte[] serializeStatistics() {
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < accessoryList.length; i++) {
                out.writeInt(accessoryList[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }


    private static byte[] serializeOptions() {
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A fixed int 6 comes first, then seven option ints; grid and animation are stored as
            // 0 or 1 whatever non-zero value they hold.
            out.writeInt(6);
            out.writeInt(dodgeCount);
            out.writeInt(bonusCount);
            out.writeInt(comboMax);
            out.writeInt(cursorIndex);
            out.writeInt(PurchaseFlow.purchaseCount);
            out.writeInt(flagA == 0 ? 0 : 1);
            out.writeInt(flagB == 0 ? 0 : 1);
            out.writeBoolean(PurchaseFlow.reservedFlag);
            // The flag count goes in a single byte, so more than 255 flags would not be counted
            // correctly.
            out.writeByte(PurchaseFlow.reportStatus.length);
            for (int i = 0; i < PurchaseFlow.reportStatus.length; i++) {
                out.writeByte(PurchaseFlow.reportStatus[i]);
            }
        } catch (IOException e) {}
        return bytes.toByteArray();
    }


    /**
     * Reloads the current state before unpausing, then clears the menu selection and the counters.
     */
    private static void resumeEvents() {
        reloadCurrent();
        eventsPaused = false;
        selectedMenu = -1;
        clearCounters();
    }


    /**
     * Runs once per frame to act on pending requests; autoSave is one-shot and skips every later
     * request in the same call.
     */
    private void updatePending() {
        if (gameMode == 22) {
            changeScreen(previousMode);
        }
        if (loadingScreen) {
            reloadWorld();
        }
        if (autoSave) {
            autoSave = false;
            stopMidiPlayback();
            lastKeyCode = -1;
            // Playback is stopped and lastKeyCode cleared before resetGame, and loading starts
            // last.
            resetGame();
            startLoading(true);
        } else {
            if (gameMode == 7) {
                startLoading(true);
                changeScreen(4);
            }
            // gridVisible is set by startGame, so the first call after it changes to screen 8,
            // opens menu 0 and clears the flag; markPhaseReady runs only when no such switch was
            // pending.
            if (gridVisible) {
                changeScreen(8);
                gridVisible = false;
                startLoading(true);
                switchMenu(0, 0);
            } else {
                markPhaseReady();
            }
            if (pendingRedraw) {
                enterMap(0);
            }
        }
    }


    /**
     * Acts only when a menu is open with menuAlign 0 and input was released.
     */
    private static void updateAnimationProgress() {
        if (menuOpen && menuAlign == 0 && hasInputReleased()) {
            // Raises animTotal to at least animStep + 10; for example animStep 5 and animTotal 12
            // gives 15, and only when it is already high enough does animHold become 30.
            if (animTotal < animStep + 10) {
                animTotal = animStep + 10;
            } else {
                animHold = 30;
            }
            // A message of level 2 or 3 is let go and the script that waits on it goes on.
            if (menuState == 2 || menuState == 3) {
                menuState = 0;
                // The items a script's reward announced (H18) arrive as it is let go.
                player.flushRewards();
                reloadCurrent();
            }
            clearCounters();
        }
    }


    /**
     * Key code 131072 is checked first, so it wins when both codes are held; either one switches
     * to screen 0.
     */
    private static void toggleKeyMode() {
        if (isKeyPressed(131072)) {
            bgmEnabled = true;
            keyMode = 2;
            changeScreen(0);
        } else if (isKeyPressed(262144)) {
            bgmEnabled = false;
            keyMode = 0;
            changeScreen(0);
        }
    }


    private static void clearPendingQueue() {
        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = 0;
        }
        actionPending = false;
    }


    private static void loadScrollData() {
        try {
            // The file starts with a short row count and a block of two bytes per row that is
            // skipped, followed by each row as a variable-length count and that many
            // variable-length values.
            DataInputStream dis = new DataInputStream(MIDPHelper.b("/fo.hy".getClass(), "/fo.hy"));
            short length = dis.readShort();
            dataTable = new short[length][];
            dis.skip(length * 2);
            for (int i = 0; i < length; i++) {
                short strCount = readVarUShort(dis);
                dataTable[i] = new short[strCount];
                System.out.println("i:" + i + "  strCount:" + strCount);
                for (int j = 0; j < strCount; j++) {
                    dataTable[i][j] = readVarUShort(dis);
                    System.out.println("data:" + dataTable[i][j]);
                }
            }
            dis.close();
        } catch (Exception e) {
        }
    }


    /**
     * Builds the buffer only when none exists, so the tile sizes must be set before the first
     * call; clearSceneBuffer forces a rebuild.
     */
    private static void initBuffer() {
        if (offscreenImage == null) {
            // Screen size plus a two-tile margin, rounded to whole tiles
            bufferWidth = (tileWidth << 1) + 320 - 1 & ~(tileWidth - 1);
            bufferHeight = (tileHeight << 1) + 240 - 1 & ~(tileHeight - 1);
            // The rounded sizes are passed to T, and the graphics for drawing come from the
            // result.
            offscreenImage = Image.createImage(bufferWidth, bufferHeight);
            layerBuffer = offscreenImage.getGraphics();
            bufferReady = true;
        }
    }


    private static void clearSceneBuffer() {
        // Dropping both references lets the next initBuffer call build a new buffer.
        layerBuffer = null;
        offscreenImage = null;
        bufferReady = false;
    }


    private static void computeViewport() {
        boundMinX = 0;
        boundMinY = 0;
        // Scroll limits are map size minus screen minus one; for example maxW 40 with tileShift 4
        // gives 640 - 321 = 319.
        boundMaxX = (mapWidth << tileShift) - 320 - 1;
        boundMaxY = (mapHeight << tileShift) - 240 - 1;
        if (mapWidth << 4 <= 320) {
            // Map narrower than the screen: center it
            pendingState = mapWidth << 4;
            // A map 12 tiles wide is 192 pixels, so the offset is -(128 >> 1) = -64; start, limit
            // and scroll are all pinned to it, which keeps the map centred.
            int offset = (320 - pendingState >> 1) * -1;
            boundMaxX = offset;
            boundMinX = offset;
            cameraX = offset;
            centeredX = 1;
        } else {
            pendingState = 320;
            centeredX = 0;
        }
        if (mapHeight << 4 <= 240) {
            scrollY = mapHeight << 4;
            int offset = (240 - scrollY >> 1) * -1;
            boundMaxY = offset;
            boundMinY = offset;
            cameraY = offset;
            centeredY = 1;
        } else {
            scrollY = 240;
            centeredY = 0;
        }
        // 清除画布
        fillScreen(layerBuffer, 0);
    }


    private static void updateCamera() {
        // When viewTo is 0 the camera targets cursorDialog minus half the 320 by 240 screen, which
        // puts it in the centre.
        if (cameraMode == 0) {
            cameraTargetX = cursorSprite.x - 160;
            cameraTargetY = cursorSprite.y - 120;
            cameraSpeed = frameSkip;
        }
        // A backup request jumps straight to the target once and asks for the whole buffer to be
        // refilled.
        if (cameraReset) {
            cameraReset = false;
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            bufferReady = true;
        } else {
            if (dirtyFlag) {}
            // Otherwise selectLimitedValue receives the target together with a window of
            // moveOffsetX around the current scroll on each axis.
            cameraX = selectLimitedValue(cameraTargetX, cameraX - cameraSpeed, cameraX + cameraSpeed);
            cameraY = selectLimitedValue(cameraTargetY, cameraY - cameraSpeed, cameraY + cameraSpeed);
        }
        // Clamping runs on both paths, after the new position has been chosen.
        clampCamera();
    }


    private static void resetOptions() {
        // keyBindings must be at least as long as defaultKeys, or the copy throws.
        System.arraycopy(defaultOptions, 0, keyCodes, 0, defaultOptions.length);
    }


    private void startGame() {
        selectedIndex = -1;
        Lv10 = new Image[2];
        for (int i = 0; i < 2; i++) {
            // Loads inset0.png and inset1.png into Lv10.
            Lv10[i] = openSpriteSheet("/inset" + i + ".png");
        }
        try {
            // Both slots become -1 and progress 0 before save slot 0 is loaded; a failed load is
            // only printed, and setup continues with those values.
            selectedSlots[0] = -1;
            selectedSlots[1] = -1;
            progress = 0;
            loadScript(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pendingSlots[0] = 0;
        pendingSlots[1] = 0;
        pendingSlots[2] = 0;
        pendingSlots[3] = 0;
        selectedMenu = 1;
        // Makes the next updatePending call switch to screen 8 and open menu 0.
        gridVisible = true;
        reloadCurrent();
        startLoading(false);
    }


    private void loadImages() {
        // Scroll and video data load before any images, and the world object is created only after
        // Item data is loaded.
        loadScrollData();
        loadAnimData();
        iconImages[0] = openSpriteSheet("/num_small.png");
        iconImages[1] = openSpriteSheet("/num_large.png");
        iconImages[2] = openSpriteSheet("/num_mid.png");
        iconImages[3] = openSpriteSheet("/num_big.png");
        iconImages[4] = openSpriteSheet("/num_level.png");
        bannerImage = openSpriteSheet("/zhan.png");
        background = openSpriteSheet("/bg.png");
        cardImages[0] = openSpriteSheet("/c1.png");
        cardImages[1] = openSpriteSheet("/c2.png");
        statusIcon = openSpriteSheet("/status_icon.png");
        for (int i = 0; i < cellImages.length; i++) {
            cellImages[i] = openSpriteSheet("/itemicon_" + i + ".png");
        }
        faceImages = new Image[8];
        for (int i = 0; i < 8; i++) {
            faceImages[i] = openSpriteSheet("/h/" + i + ".png");
        }
        Item.load("/ed.hy");
        createWorld();
        loadMagImages();
    }

    /**
     * The shared attack-effect unit of the play screens (sprite layer 28), dropped again with the
     * other play resources in clearLoadedResources. The title creates it with its other layer
     * units, since a new game's first level (and its layer 28) loads before loadImages runs.
     */
    private static void createWorld() {
        if (hudImageE == null)
            hudImageE = new Unit();
    }


    private static void createPlayer() {
        player = new GameSession();
    }


    private static void resetEventQueue() {
        eventQueue = null;
        // Starts a new queue with room for five events and none queued.
        eventQueue = new short[5];
        eventQueueCapacity = 5;
        eventQueueSize = 0;
    }
  /**
   * Tiles per row in spriteSheetA; menuOffset plays the same role for activePanel in drawTiles.
   */
  private static int sheetColumns;
  /**
   * Filled lazily on the first computeCrc32 call, guarded by crcTableReady.
   */
  private long[] crcTable = new long[256];

 
  
	 /**
	  * A monster gets stance AI only when updateActor returns false. Hidden cells are skipped
	  * unless the stance is 9. A dying monster waits for its cell animation to finish, then drops
	  * and is picked up. A monster that takes no damage or is not free only re-chooses a stance at
	  * the end of its animation. Otherwise stun, then burst, then the stance switch is tried, each
	  * ending the turn if it acts.
	  */
	 private void updateEnemies() {
		    Monster monster;
		    if (this.actors2 != null) {
		      for (int i = 0; i < this.actors2.length; i++) {
		        monster = this.actors2[i];
		        monster.updateEffects(this.frameTime);
		        updateMonsterState(monster);
		        if (!updateActor(monster)) {
		          if (monster.cell.hidden && monster.initStance != 9) {
		            continue;
		          }
		          if (monster.dying2) {
		            if (!monster.cell.finished) {
		              continue;
		            } else {
		              monster.dying2 = false;
		              monster.cell.locked = true;
		              // The cell is locked before moveTo so the drop animation starts from a fixed
		              // cell; tryPickUp then checks it against the player.
		              monster.applyItem(monster.cell, monster.dropId, false);
		              tryPickUp(monster);
		            }
		          }
		          if (monster.noDamage || !monster.free) {
		            if (monster.cell.finished) {
		              monster.chooseStance(monster.actionPoints);
		              continue;
		            }
		          } else {
		            if (monster.stunTimer > 0) {
		              monster.decayStun();
		              continue;
		            }
		            if (monster.tryBurst()) {
		              continue;
		            } else {
		              // Stances: 1 chases the player, 2 looks for a target among actors, 3 walks
		              // back for scriptDelay units, 4 idles, and 15 and 16 hand off to updateChase
		              // and autoAttack.
		              switch (monster.initStance) {
		                case 1:
		                  if (monster.tryAttack(this, player, 2, true)) {
		                    monster.approach(this, player, false);
		                    break;
		                  } else {
		                    // The walk-back budget is the Manhattan distance from cell to target.
		                    // For example, a cell at (5,2) and a target at (1,4) give 4 + 2 = 6,
		                    // which stance 3 then spends in getScale steps.
		                    monster.scriptDelay = Math.abs(monster.cell.x - monster.targetX) + Math.abs(monster.cell.y - monster.targetY);
		                    monster.resetState();
		                    monster.initStance = 3;
		                    monster.wasHit = false;
		                    break;
		                  }
		                case 2:
		                  if (monster.pickTarget(this, actors, 2, false)) {
		                    monster.initStance = 1;
		                    monster.resetState();
		                  } else if (monster.elementType == 0) {
		                    monster.approach(this, monster.target, true);
		                  } else {
		                    monster.updateBehavior(this);
		                  }
		                  break;
		                case 3:
		                  // When the budget is used up the monster goes home and returns to stance
		                  // 2; being hit on the way sends it straight back to the chase stance 1.
		                  if (monster.scriptDelay <= 0) {
		                    monster.initStance = 2;
		                    monster.idleFlag = true;
		                    monster.resetToHome();
		                    monster.resetState();
		                  } else {
		                    monster.moveToward(this);
		                    monster.scriptDelay -= monster.getScale();
		                    if (monster.wasHit) {
		                      monster.initStance = 1;
		                    }
		                  }
		                  break;
		                case 4:
		                  monster.onIdle();
		                  break;
		                case 15:
		                  updateChase(monster); break;
		                case 16:
		                	autoAttack(monster); break;
		              }
		              // Runs after any stance branch, but not when stun decay or a burst ended the
		              // turn earlier.
		              monster.updateStun();
		            }
		          }
		        }
		      }
		    }
		  }


  
  
	 /**
	  * Tests the player's frame box against each queued enemy and acts on the first overlap only,
	  * returning or breaking right after. The player box runs from the unit position plus anchor
	  * pair (0,1) to the position plus pair (2,3). The enemy box spans armor-8..armor+8 by
	  * luck-16..luck.
	  */
	 private void tryMoveTarget() {
		    short[] anchor = animFrames1;
		    int i = 0;
		    while (i < bufferOffset) {
		      Monster enemy = actors2[enemyOrder[i]];
		      System.arraycopy(player.mainUnit.animation.getAnchorA(player.mainUnit.frameImage), 0, anchor, 0, anchor.length);
		      short[] box1 = hitBoxA;
		      short[] box2 = hitBoxB;
		      short[] armorBox = animFrames6;
		      short[] weaponBox = animFrames7;
		      setPoint(box1, player.mainUnit.x + anchor[0], player.mainUnit.y + anchor[1]);
		      setPoint(box2, player.mainUnit.x + anchor[2], player.mainUnit.y + anchor[3]);
		      setPoint(armorBox, enemy.armor - 8, enemy.luck - 16);
		      setPoint(weaponBox, enemy.armor + 8, enemy.luck);
		      if (rectsOverlap(box1, box2, armorBox, weaponBox)) {
		        // A negative lootId takes a direct useItem path with no tryUse check.
		        if (enemy.lootId < 0) {
		          player.addGold(enemy.lootAmount);
		          dequeueAt(i);
		          showGainMessage(enemy.lootId, enemy.lootId, enemy.lootAmount, false);
		          break;
		        }
		        // A non-negative lootId packs two values: for example, 4003 splits into 4 and 3. A
		        // frozen entry is consumed without a gain message, and frozen is then cleared.
		        if (player.tryGiveItem(enemy.lootId / 1000, enemy.lootId % 1000, enemy.lootAmount, enemy.frozen)) {
		          dequeueAt(i);
		          if (!enemy.frozen) {
		            showGainMessage(enemy.lootId / 1000, enemy.lootId % 1000, enemy.lootAmount, false);
		          }
		          enemy.frozen = false;
		        } else {
		          queueMessage(texts[11], 1);
		        }
		        return;
		      }
		      i++;
		    }
		  }


  /**
   * The number of images loaded, /mag_0.png and so on, follows the length of buttonImages.
   */
  private void loadMagImages() {
    for (int i = 0; i < buttonImages.length; i++) {
      buttonImages[i] = openSpriteSheet(new StringBuffer().append("/mag_").append(i).append(".png").toString());
    }
  }


  /**
   * Input is taken in priority order: skill key, then cast key, then directions, hint, the 1024
   * key, pause, and finally idle. The first condition assigns currentStage as a side effect, so
   * currentStage holds the chosen skill index only when that branch is taken.
   */
  private void handleInput() {
    if (!canInteract() || !GameSession.defaultFlag || (currentStage = pickSkillKey()) <= -1) {
      if (!player.allowB || (!isAnyKeyActive(keyCodes[4]) && !isAnyKeyActive(65536)) || player.waiting || !GameSession.defaultFlag) {
        // With the Nokia arrow codes, keyMask gives right 8192, left 4096, up 16384 and down
        // 32768, which map to directions 3, 2, 0 and 1 with action ids 27, 18, 0 and 9.
        if ((hasFlag(keyCodes[3]) || hasFlag(8192)) && !player.waiting) {
          tryMoveTarget();
          // Moving needs the player already facing that way with the matching action id. Otherwise
          // the key only turns the player by setting the direction and playing that action on the
          // selected unit.
          if (player.actionPoints == 3 && player.mainUnit.actionId == 27) {
            if (player.allowA) {
              turnActor(player, computeMoveDelta(player.mainUnit, 3, true));
            } else {
              queueMessage("无法移动！", 1);
            }
          } else {
            player.setFacing(3);
            actionBusy = false;
            player.applyItem(Unit.units[GameSession.selectedUnit], 27, true);
          }
        } else if ((hasFlag(keyCodes[2]) || hasFlag(4096)) && !player.waiting) {
          tryMoveTarget();
          if (player.actionPoints == 2 && player.mainUnit.actionId == 18) {
            if (player.allowA) {
              turnActor(player, computeMoveDelta(player.mainUnit, 2, true));
            } else {
              queueMessage("无法移动！", 1);
            }
          } else {
            player.setFacing(2);
            actionBusy = false;
            player.applyItem(Unit.units[GameSession.selectedUnit], 18, true);
          }
        } else if ((hasFlag(keyCodes[0]) || hasFlag(16384)) && !player.waiting) {
          tryMoveTarget();
          if (player.actionPoints == 0 && player.mainUnit.actionId == 0) {
            if (player.allowA) {
              turnActor(player, computeMoveDelta(player.mainUnit, 0, true));
            } else {
              queueMessage("无法移动！", 1);
            }
          } else {
            player.setFacing(0);
            actionBusy = false;
            player.applyItem(Unit.units[GameSession.selectedUnit], 0, true);
          }
        } else if ((hasFlag(keyCodes[1]) || hasFlag(32768)) && !player.waiting) {
          tryMoveTarget();
          if (player.actionPoints == 1 && player.mainUnit.actionId == 9) {
            if (player.allowA) {
              turnActor(player, computeMoveDelta(player.mainUnit, 1, true));
            } else {
              queueMessage("无法移动！", 1);
            }
          } else {
            player.setFacing(1);
            actionBusy = false;
            player.applyItem(Unit.units[GameSession.selectedUnit], 9, true);
          }
        } else if (isKeyPressed(keyCodes[9]) && !player.waiting) {
          if (player.statusText != null) {
            showMessage(new StringBuffer().append("提示：").append(player.statusText).toString());
          }
        } else if (isKeyPressed(1024) && !player.waiting) {
          // the 1024 key does nothing here
        } else if (isKeyPressed(keyCodes[10])) {
          toggleSubMenu();
        } else {
          player.mainUnit.locked = true;
          playWorldAction();
        }
      } else if (!actionBusy) {
        // actionBusy stops a second cast from starting while one is still running.
        startCast();
      }
    } else {
      player.dirty = false;
      applyActionCommand(currentStage);
      player.startTurn();
    }
  }


  private static void paintEnemies() {
    Monster monster;
    if (actors2 != null) {
      for (int i = 0; i < actors2.length; i++) {
        monster = actors2[i];
        monster.drawPopups(graphics, cameraX, cameraY);
      }
      player.drawPopups(graphics, cameraX, cameraY);
    }
  }


  private static boolean canInteract() {
    // Interaction is blocked during a drag, after bossDone (set by showMessage), or while the
    // player is in direction -4, in action state -5, or in noDamage.
    return (!dragging && !bossDone) &&
      (player.actionState != -4 && player.actionPoints != -5 && !player.noDamage);
  }


  private boolean anyEnemyMoved() {
    // Every slot is resolved even after a hit is found, because the result is only OR-ed together.
    boolean _moved = false;
    for (int i = 0; i < player.buffCount; i++) {
      Monster enemy = actors2[player.buffAt(i)];
      Unit target = enemy.getOwner();
      if (resolveHeroVsMonster(enemy, target)) {
        _moved = true;
      }
    }
    return _moved;
  }


  private boolean updateNodes() {
    int i;
    Body node;
    Monster enemy;
    boolean _moved = false;
    // Node hits are skipped once the player's timer has expired; every child of effects must be a
    // Body whose layer is a Monster.
    if (!player.isInvulnerable(this.frameTime) && effects != null) {
      for (i = 0; i < effects.children.size(); i++) {
        node = (Body) effects.children.elementAt(i);
        enemy = (Monster) node.layer;
        if (resolveHeroHitsNpc(enemy, node)) {
          _moved = true;
        }
      }
    }
    return _moved;
  }


  private boolean updateMovingUnits() {
    boolean _moved = false;
    for (int i = 0; i < player.recentCount; i++) {
      Monster enemy = actors2[player.recentAt(i)];
      Unit target = enemy.getOwner();
      // A finished owner releases the monster and removes slot i. Stepping i back lets the slot
      // that shifts into i be read next; a removal at index 0 ends the scan for this call.
      if (target.finished) {
        if (!enemy.dying) {
          enemy.chooseStance(enemy.actionPoints);
          enemy.cell.locked = true;
        }
        enemy.canMove = true;
        enemy.setActive(true);
        player.removeRecent(i);
        if (i <= 0) {
          break;
        }
        i--;
      }
      if (resolveHeroVsMonster(enemy, target)) {
        _moved = true;
        continue;
      }
    }

    return _moved;
  }


  private static void returnToMenu() {
    // Resets the player to action state 1 and clears actionBusy before the world action plays, so
    // handleInput can accept commands again.
    player.actionPoints = 1;
    actionBusy = false;
    playWorldAction();
  }


  private void finishMove() {
    // Runs every frame, but the cleanup below happens only once the busy action's animation has
    // finished.
    player.advanceTurn();
    if (actionBusy) {
      if (dragging) {
        applyMoveDelta();
      }
      if (player.mainUnit.finished) {
        player.clearTarget();
        currentStage = -1;
        player.lastEffectKind = -1;
        if (player.actionState == -4) {
          player.actionState = 0;
        }
        player.setFacing(player.defense);
        actionBusy = false;
        playWorldAction();
        player.mainUnit.locked = true;
        if (dragging) {
          applyDragResult(player);
        }
        dragging = false;
        // Drag state is restored to its starting values, and camera speed goes back to frameSkip.
        dragDistance = dragStartX;
        ambientOn = true;
        cameraSpeed = frameSkip;
        setPendingSprite(player.mainUnit, true, false);
      }
    }
  }


  private void applyMoveDelta() {
    // Clamped to at least 1 because it is a divisor below.
    int step = player.mainUnit.animation.getTileStride(player.mainUnit.actionId, player.mainUnit.frameIndex);
    if (step < 1) {
      step = 1;
    }
    switch (player.mainUnit.frameIndex) {
      case 1:
        // The command packs direction (defense) above bit 12 and a distance share below it. For
        // example, dragDistance 300, step 2 and defense 3 on frame 1 give 300*64/200 = 96, so the
        // command is 12288|96. Frames 2 and 3 give 24, frame 4 gives 6, and other frames send
        // nothing.
        turnActor(player, (player.defense << 12) | (dragDistance * 64) / (step * 100));
        break;
      case 2:
      case 3:
        turnActor(player, (player.defense << 12) | (dragDistance * 16) / (step * 100));
        break;
      case 4:
        turnActor(player, (player.defense << 12) | (dragDistance * 4) / (step * 100));
        break;
    }
    // The camera moves at most dragDistance / row width per call: vertically for directions 0 and
    // 1, horizontally for 2 and 3. Each move is followed by clampCamera.
    int move = dragDistance / player.mainUnit.animation.getRowWidth(player.mainUnit.actionId);
    switch (player.defense) {
      case 0:
        cameraY = selectLimitedValue(cameraTargetY, cameraY - move, cameraY + move);
        clampCamera();
        if (player.mainUnit.y - 32 - cameraY <= 64) {
        }
        break;
      case 1:
        cameraY = selectLimitedValue(cameraTargetY, cameraY - move, cameraY + move);
        clampCamera();
        break;
      case 2:
        cameraX = selectLimitedValue(cameraTargetX, cameraX - move, cameraX + move);
        clampCamera();
        if (player.mainUnit.x - monsterCellCount <= 64) {
        }
        break;
      case 3:
        cameraX = selectLimitedValue(cameraTargetX, cameraX - move, cameraX + move);
        clampCamera();
        if ((monsterCellCount + 320 - player.mainUnit.x) <= 64) {
        }
        break;
    }
  }


  private long computeCrc32(byte[] data, int length) {
    int i;
    int j;
    long crc;
    // Builds the reflected CRC-32 table once; after that, crcTableReady skips the build.
    if (crcTableReady == 0) {
      for (i = 0; i < 256; i++) {
        crc = i;
        for (j = 0; j < 8; j++) {
          if ((crc & 1) != 0) {
            crc = crc >> 1 ^ 0xEDB88320L;
          } else {
            crc >>= 1;
          }
        }
        crcTable[i] = crc;
      }
      crcTableReady = 1;
    }
    // Only the first length bytes are hashed, so length must not exceed data.length. The register
    // starts at all ones and is inverted at the end, as CRC-32 requires.
    crc = 0xFFFFFFFFL;
    for (i = 0; i < length; i++) {
      crc = crc >> 8 ^ crcTable[(int) ((crc ^ (long) data[i]) & 0xFF)];
    }
    return crc ^ 0xFFFFFFFFL;
  }


  /**
   * @description 读取可变长度的短整型数据。
   * @param dataStream 输入的数据流。
   * @return 读取的短整型数据。
   * @throws IOException 如果读取过程中发生IO异常。
   */
  public static short readVarShort(DataInputStream dataStream) throws IOException {
      // 读取流中的第一个无符号字节  
      int firstByte = dataStream.readUnsignedByte();
      // 最高位为 0 时为单字节形式  
      if ((firstByte & 0x80) == 0) {
          // 根据第二个比特判断符号  
          if ((firstByte & 0x40) == 0) {
              // 如果为正数  
              return (short) (firstByte & 0x3F);
          }
          // 如果为负数  
          return (short) ((firstByte & 0x3F) + 0xFFC0);
      }
      // 最高位为 1 时与下一个字节组成双字节形式  
      return (short) (((firstByte & 0x7F) << 8) + ((firstByte & 0x40) << 9) + readUnsignedByte(dataStream));
  }

  
  /**
   * When busy, the camera is scrolled and the tiles, objects and actors are redrawn; otherwise the
   * frame logic runs and the HUD and target info are drawn.
   */
  private void paintFrame(Graphics g) {
    if (!busy) {
      updateFrame();
      drawHud(g);
      drawTargetInfo(g);
      if (dialogOpen2) {
      } else if (player.mainUnit.y > cameraY + 50) {
      }
    } else {
      updateCamera();
      redrawTiles(cameraX, cameraY);
      GameObject.renderAll(graphics, cameraX, cameraY);
      processActors();
    }
  }


  private static void initEnemy(Monster enemy) {
    // The packed lootId is 4000 plus randomInt(0, 5), so tryMoveTarget splits it into 4 and
    // the random part.
    enemy.lootId = (short) (randomInt(0, 5) + 4000);
    enemy.lootAmount = 1;
    enemy.frozen = false;
    enemy.setAnimation(enemy.lootId, true);
  }


  // Reads one packed image from dataStream; the missing header bytes are filled in by writeHeader.
  public static Image readImage() {
    // Layout: a 4-byte big-endian size, a short width and height, and a bpp byte, then size-5
    // payload bytes. These are placed at offset 41 of a size+48 buffer. For size 1000 they fill
    // indices 41..1035, leaving the last 12 bytes and the first 41 for writeHeader. Any exception
    // or error yields null, so callers must check the result.
    Image _image = null;

    byte[] sizeBytes = new byte[4];
    int width;
    int height;
    try {
      dataStream.readFully(sizeBytes);
      int size = readBigEndianInt(sizeBytes, 0);
      width = dataStream.readShort();
      height = dataStream.readShort();
      int bpp = dataStream.readByte() & 0xFF;
      byte[] buff = new byte[size + 48];
      dataStream.readFully(buff, 41, size + 48 - 41 - 12);
      writePngHeader(buff, size + 48, (short) width, (short) height, bpp);
      _image = Image.createImage(buff, 0, buff.length);
    } catch (Exception _ex) {
    } catch (Throwable _ex) {
    }
    return _image;
  }


  private static int keyMask(int keyCode) {
    // Each key gets its own bit so held keys can be OR-ed into one mask. Arrows and soft keys use
    // bits 12 to 18, digits 0 to 9 take bits 0 to 9 (shared with a lowercase letter code), # gets
    // 1024 and * gets 2048; unknown codes give 0.
    switch (keyCode) {
      case -1:
        return 16384;
      case -2:
        return 32768;
      case -3:
        return 4096;
      case -4:
        return 8192;
      case -5:
        return 65536;
      case -6:
        return 131072;
      case -7:
        return 262144;
      case 48:
      case 109:
        return 1;
      case 49:
      case 114:
        return 2;
      case 50:
      case 116:
        return 4;
      case 51:
      case 121:
        return 8;
      case 52:
      case 102:
        return 16;
      case 53:
      case 103:
        return 32;
      case 54:
      case 104:
        return 64;
      case 55:
      case 118:
        return 128;
      case 56:
      case 98:
        return 256;
      case 57:
      case 110:
        return 512;
      case 35:
      case 106:
        return 1024;
      case 42:
      case 117:
        return 2048;
    }
    return 0;
  }


  /**
   * @description 读取一个变长的无符号短整型数据。
   * @param dataStream 输入的数据流。
   * @return 从数据流中读取的短整型数据。
   * @throws IOException 如果数据流操作发生错误。
   */
  public static short readVarUShort(DataInputStream dataStream) throws IOException {
    // A single byte covers 0..127, and the two-byte form gives 15 bits: bytes 0x81, 0x02 give (1
    // << 8) + 2 = 258.
    int _uByte = dataStream.readUnsignedByte();
    if ((_uByte & 0x80) == 0) {
      return (short) (_uByte & 0x7F);
    } else {
      return (short) (((_uByte & 0x7F) << 8) + readUnsignedByte(dataStream));
    }
  }


  private static void paintIfPending(Graphics g) {
    // The flag is cleared before redrawing, so the full repaint happens once per set.
    if (bossSpawned) {
      bossSpawned = false;
      redrawTiles(cameraX, cameraY);
      GameObject.renderAll(g, cameraX, cameraY);
    }
  }


  private static void showMessage(String message) {
    // Besides showing the popup, sets bossDone, which makes canInteract fail so input is blocked
    // while the message is up.
    messageTimer = -300;
    UiKit.showNotice(null, message, -1);
    frozen = true;
    bossDone = true;
    if (player.isDead) {
      returnToMenu();
    }
  }


  private static void startEnemy(Monster enemy) {
    enemy.lootId = enemy.mana;
    enemy.lootAmount = 1;
    // Unlike initEnemy, the lootId comes from mana and frozen is set, so picking this one up shows
    // no gain message.
    enemy.frozen = true;
    enemy.setAnimation(enemy.lootId, true);
  }


  /**
   * Scans the tile line through the target from both ends of boxTile toward it, one side per clip
   * flag. The first tile of type 0 or 1 on a side clears that flag and records a bound in
   * lifeCount, with lifeMax choosing whether the larger or smaller value is kept. Returns true if
   * either side stopped.
   */
  private boolean scanPath(int targetX, int targetY, int axis) {
    boolean _scanning = false;
    if (axis == 1) {
    	int row;
      for (row = boxTile[0]; clipFlags[0] && row < targetX; row++) {
        int value = tileAt(row, targetY);
        if (value == 1 || value == 0) {
          clipFlags[0] = false;
          if (this.lifeMax == 0) {
            if (this.lifeCount < targetY) {
              this.lifeCount = targetY;
            }
          } else if (this.lifeCount > targetY) {
            this.lifeCount = targetY;
          }
          _scanning = true;
          break;
        }
      }
      row = boxTile[2];
      while (clipFlags[1]) {
        if (row > targetX) {
          int value = tileAt(row, targetY);
          if (value == 1 || value == 0) {
            clipFlags[1] = false;
            if (this.lifeMax == 0) {
              if (this.lifeCount < targetY) {
                this.lifeCount = targetY;
              }
            } else if (this.lifeCount > targetY) {
              this.lifeCount = targetY;
            }
            return true;
          }
          row--;
          continue;
        }
        break;
      }
    } else {
      for (int col = boxTile[1]; clipFlags[0] && col < targetY; col++) {
        int value = tileAt(targetX, col);
        if ((value == 1) || (value == 0)) {
          clipFlags[0] = false;
          if (this.lifeMax == 2) {
            if (this.lifeCount < targetX) {
              this.lifeCount = targetX;
            }
          } else if (this.lifeCount > targetX) {
            this.lifeCount = targetX;
          }
          _scanning = true;
          break;
        }
      }
      for (int col = boxTile[3]; clipFlags[1] && col > targetY; col--) {
        int value = tileAt(targetX, col);
        if ((value == 1) || (value == 0)) {
          clipFlags[1] = false;
          if (this.lifeMax == 2) {
            if (this.lifeCount < targetX) {
              this.lifeCount = targetX;
            }
          } else if (this.lifeCount > targetX) {
            this.lifeCount = targetX;
          }
          return true;
        }
      }
    }
    return _scanning;
  }


  /**
   * Binary search for floor(log2 n); gives 0 for n <= 1. For n = 1000: 1000 >= 256 adds 8, it
   * fails at 4096 and 1024, then 1000 >= 512 adds 1, giving 9.
   */
  private static int highestBit(int n) {
    int bit = 0;
    int v;
    if (n >= 65536) {
      bit += 16;
      v = 16777216;
    } else {
      v = 256;
    }
    if (n >= v) {
      bit += 8;
      v = v << 4;
    } else {
      v = v >> 4;
    }
    if (n >= v) {
      bit += 4;
      v = v << 2;
    } else {
      v = v >> 2;
    }
    if (n >= v) {
      bit += 2;
      v = v << 1;
    } else {
      v = v >> 1;
    }
    if (n >= v) {
      bit++;
    }
    return bit;
  }


  private static void drawTiles(int x1, int y1, int x2, int y2) {
    if (x2 < 0) {
      x2 = 0;
    }
    // A negative start widens the end by the same amount before the start is clamped to 0, so the
    // number of columns drawn stays the same.
    if (x1 < 0) {
      x2 -= x1;
    }
    if (y2 < 0) {
      y2 = 0;
    }
    int yEnd = y1 < 0 ? y2 - y1 : y2;
    if (x1 < 0) {
      x1 = 0;
    }
    if (y1 < 0) {
      y1 = 0;
    }
    // Each map cell holds two bytes, one per tile sheet; 255 draws nothing.
    int i = (mapWidth * y1 + x1) * 2;
    // Byte skip from the end of one drawn row to the start of the next: the row holds mapWidth
    // cells and the loop consumes x2-x1+1 of them.
    int j = (mapWidth - 1 - x2 + x1) * 2;
    int w = bufferWidth;
    int h = bufferHeight;
    // The layer buffer wraps like a ring. For example, with 16-pixel tiles (shift 4), tile column
    // 12 in a 160-pixel buffer lands at 192 % 160 = 32.
    int yp = (y1 << tileShift) % h;
    int xp = (x1 << tileShift) % w;
    int yp2 = yp;
    for (int _y = y1; _y <= yEnd; _y++) {
      int xp2 = xp;
      for (int _x = x1; _x <= x2; _x++) {
        if (i < mapData.length) {
          int v1, v2;
          if (i + 1 >= mapData.length) {
            i++;
            continue;
          }
          v1 = mapData[i++] & 255;
          v2 = mapData[i++] & 255;

          // The top two bits are flags passed to combineFlags and the low six bits index the
          // sheet, so 0x45 sets bit 6 and selects tile 5. With four columns, tile 5 sits at column
          // 1, row 1.
          if (v1 != 255) {
            int flags1 = TileLayer.combineFlags((v1 & 128) != 0, (v1 & 64) != 0);
            int s1 = v1 & 63;
            int t1x = (s1 % sheetColumns) << tileShift;
            int t1y = (s1 / sheetColumns) << tileShift;
            TileLayer.drawSprite(layerBuffer, spriteSheetA, t1x,t1y, tileWidth, tileHeight, flags1,
                xp2, yp2);
          }
          if (v2 != 255) {
            int flags2 = TileLayer.combineFlags((v2 & 128) != 0, (v2 & 64) != 0);
            int s2 = v2 & 63;
            int t2x = (s2 % menuOffset) << tileShift;
            int t2y = (s2 / menuOffset) << tileShift;
            TileLayer.drawSprite(layerBuffer, activePanel, t2x,t2y, tileWidth, tileHeight,flags2,
                xp2, yp2);
          }
          xp2 += tileWidth;
          if (xp2 >= w) {
            xp2 -= w;
          }
        }
      }

      i += j;
      yp2 += tileHeight;
      if (yp2 >= h) {
        yp2 -= h;
      }
    }

  }
	/**
	 * Starts at 5; initGame recomputes it as modeNone + 5.
	 */
	/**
	 * Menu indices 5 to 7 lie beyond this count, so the cursor wrap in handleMenuInput2 only
	 * reaches them if the count is raised.
	 */
	public static int maxLevel = 5;
	public static int MENU_HELP = 2;
	public static int MENU_ABOUT = 3;
	public static int MENU_FIRST_URL = 6;
	/**
	 * Cycles so that the low-HP outline in drawHud shows on only some frames.
	 */
	private byte hudPhase = 0;
	public static byte[] choiceIds;
	/**
	 * Fill colours for drawSelector, indexed by dmIndex.
	 */
	public static int[] keyTimers = new int[5];
	public static boolean subMenuActive;
	public static String[] dialogLines;
	private int bannerX;
	public static short[] savedSkillLevels = new short[9];
	private static int offsetQ;
	public static int pendingCode;
	public long elapsedTime;
	public boolean bannerShown;
	public int bannerOffset;
	public SmsPurchaseScreen effectPlayer;


/**
 * Does nothing unless hasMenuAt reports an entry at actionCounter.
 */
public static void reloadCurrent()
  {
    if (hasMenuAt(actionCounter))
      selectMenuItem(actionCounter);
  }


 
  /**
   * Draws only when drawPhase is -1. The banner, gem counter and boss bar go down first, then the
   * hero bar, stat bars and frame cards.
   */
  private void drawHud(Graphics g)
  {
    if(drawPhase == -1)
    {
		drawBanner(g);
		drawCounter(g);
		drawFmProgress(g);
      player.drawEffectIcons(g, 107, 30);
      // HP is scaled to an 80 px bar and MP to a 40 px bar. For example, hp 50 of max 200 gives 20
      // px. Both maxima must be nonzero.
      int hpBar = (player.hp * 80) / player.getMaxHp();
      int mpBar = (player.mp * 40) / player.getMaxMp();
      // This resets only once hudPhase exceeds 8, so after the increment it runs 1 to 9, and the
      // outline shows on phases 1 to 3.
      if(hudPhase >= 4 && hudPhase > 8)
        hudPhase = 0;
      hudPhase++;
      hud.drawArrowPair(g, 0, 0, 26, false, false);
      UiKit.drawCounter(g, player.level, 36, 30, 0, 7);
      int color = 0xf65033;
      // The clip is narrowed to the filled part of the HP bar. The blink branch widens it first so
      // the outline can be drawn.
      TileLayer.setClipRect(g, 39, 16, hpBar, 3);
      // Blink a red frame around the HP bar while it is low
      if(hudPhase < 4 && (hpBar * 100) / 80 < GameSession.autoSupplyThreshold + 5)
      {
        // The 82x5 clip covers the 81x4 outline that sits one pixel outside the bar.
        TileLayer.setClipRect(g, 38, 15, 82, 5);
        g.setColor(0xff0000);
        g.drawRect(38, 15, 81, 4);
        color = 0xff8b3e;
      }
      g.setColor(color);
      g.fillRect(39, 16, hpBar, 3);
      TileLayer.setClipRect(g, 39, 22, mpBar, 3);
      g.setColor(0x41aeff);
      g.fillRect(39, 22, mpBar, 3);
      TileLayer.resetClip(g);
      TileLayer.drawImageAt(g, cardImages[0], 0, 0, 239, 36);
      TileLayer.drawImageAt(g, cardImages[1], 0, 320, 239, 40);
      // viewportEnd is cameraY + 210. For example, cameraY 100 draws the strips and status bar
      // only while the hero's y is at most 310.
      int viewportEnd = cameraY + 240 - 30;
      if(player.mainUnit.y <= viewportEnd)
      {
        TileLayer.drawImageAt(g, background, 0, 63, 240, 36);
        TileLayer.drawImageAt(g, background, 8192, 257, 240, 40);
        drawStatusBar(g, 160, 240, 0);
      }
    }
  }


  /**
   * Shows a second stat box for currentActor, but only when it is set and is not the main target,
   * which drawFmProgress handles. labelWidth shifts the arrow left by 5, 10 or 15 px for one, two,
   * or three or more digits of damage. The bar is hp * 38 / dodgeRate; for example, hp 20 and
   * dodgeRate 40 give 19 of 38 px. dodgeRate serves as the full value here, so it must be nonzero.
   */
  private void drawTargetInfo(Graphics g)
  {
    if(currentActor != null && !currentActor.equals(player.monster))
    {
      int targetDamage = currentActor.level;
      int targetHp = currentActor.hp;
      int targetDodge = currentActor.dodgeRate;
      TileLayer.resetClip(g);
      int labelWidth = (targetDamage < 10 ? 5 : targetDamage < 100 ? 10 : 15);
      hud.drawArrowPair(g, 268 - labelWidth, 29, 17, false, false);
      UiKit.drawCounter(g, targetDamage, 277, 29, 0, 1);
      drawFrame(g, 278, 30, 40, 5, (targetHp * 38) / targetDodge);
    }
  }


  /**
   * Main-target bar, 168 px at full. It is skipped when there is no target or the target is dying.
   */
  private void drawFmProgress(Graphics g)
  {
    if(player.monster == null || player.monster.dying)
      return;
    int targetHp = player.monster.hp;
    int dodgeRate = player.monster.dodgeRate;
    TileLayer.resetClip(g);
    drawFrame(g, 75, 198, 170, 5, (targetHp * 168) / dodgeRate);
  }


  /**
   * True if any bit of flag is set in counterA, so a combined mask matches on any single bit.
   */
  public static boolean hasFlag(int flag)
  {
    return(counterA & flag) != 0;
  }


  /**
   * Resets the cursor so the new screen's menu starts at its first item.
   */
  public static void changeScreen(int screenId)
  {
    previousMode = gameMode;
    gameMode = screenId;
    menuCursor = 0;
  }


  /**
   * Clears the freeze and boss flags and resets the HUD and player state. It stamps startTime with
   * the current frameTime, then equips the unit at frameTick using the order byte from codeTable
   * row 9.
   */
  public static void startNewGame()
  {
    frozen = false;
    bossDone = false;
    UiKit.reset();
    player.modeIndex = 0;
    resetTurnFlags();
    player.restoreVitals();
    player.resetFlags();
    player.clearTarget();
    player.lastTick = frameTime;
    byte equipOrder = GameSession.actionTable[9][0];
    player.applyItem(Unit.units[frameTick], equipOrder, true);
  }


  /**
   * killCount restarts at 0 and killCount2 is twice the frames, so startFlash(3) gives 6.
   */
  public static void startFlash(int frames)
  {
    killCount = 0;
    killCount2 = frames * 2;
  }


  /**
   * Hidden until at least one gem is held.
   */
  private void drawCounter(Graphics g)
  {
    if(GameSession.gemCount >= 1)
    {
      TileLayer.resetClip(g);
      g.drawImage(bannerImage, 318, 45, 24);
      UiKit.drawCounter(g, GameSession.gemCount, 293, 50, 4, 1);
    }
  }


  /**
   * Replaces dataStream without closing the previous stream. The resource is opened through
   * MIDPHelper.b with String's class as the lookup class, and an IOException goes to the caller.
   */
  public static void openDataStream(String path) throws IOException
  {
    dataStream = new DataInputStream(MIDPHelper.b(path.getClass(), path));
  }


  /**
   * Sets lootId to 0xfa0 plus randomInt(6, 8) and uses that same value as the animation id,
   * with lootAmount fixed at 1.
   */
  private static void resetUnit(Monster monster)
  {
    monster.lootId = (short)((randomInt(6, 8)) + 0xfa0);
    monster.lootAmount = 1;
    monster.frozen = false;
    monster.setAnimation(monster.lootId, true);
  }


  /**
   * Same as resetUnit but with a small random lootId/animation id and a random lootAmount from
   * randomInt(1, 3).
   */
  private static void initUnit(Monster monster)
  {
    monster.lootId = (short)(0 + randomInt(0, 1));
    monster.lootAmount = (byte)randomInt(1, 3);
    monster.frozen = false;
    monster.setAnimation(monster.lootId, true);
  }


  /**
   * Every 200000 units of frameTime, picks a new tip and starts it at x 320. The text then moves
   * left 1 px per draw and hides once x falls below -(text width + 10). A 90 px tip, for example,
   * ends at -100, about 420 frames later.
   */
  private void drawBanner(Graphics g)
  {
    if(frameTime - elapsedTime > 200000L)
    {
      bannerShown = true;
      elapsedTime = frameTime;
      label = randomShopTip();
      bannerX = 320;
      bannerOffset = -(GfxUtil.textWidth(label) + 10);
    }
    
    if(bannerShown && label != null)
    {
      bannerX--; // 滚动速度
      if(bannerX < bannerOffset) bannerShown = false;

      int bannerHeight = GfxUtil.fontHeight + 8;
      // The strip sits 34 px above the bottom of the 240 px screen.
      int bannerY = 240 - bannerHeight - 34;
      TileLayer.setClipRect(g, 0, bannerY, 320, bannerHeight);
      // The fill colour carries an opaque alpha byte because GfxUtil.fillRect takes ARGB, as the
      // fade transition's alpha use shows.
      GfxUtil.fillRect(g, 1, bannerY + 1, 318, bannerHeight - 2, 0xFF193E58);
      g.setColor(0xB0B0AD);   
      g.fillRect(1, bannerY + 1, 318, 1);
      g.fillRect(1, bannerY + bannerHeight - 2, 318, 1);
      g.setColor(0x000000);
      g.drawRect(0, bannerY, 319, bannerHeight - 1);
      GfxUtil.drawAlignedText(g, label, 0xFFFFFF, 0xFFFFFF, bannerX + 0, bannerY, 0, bannerHeight, 0, 0x6);
    }
  }


  /**
   * Ignored while menuState is 2 or 3. menuAlign 3 makes drawMenu place the box at the top right.
   */
  private static void showNotice(String text)
  {
    if(menuState == 3 || menuState == 2)
      return;
    layoutMessageText(text, 1, 0);
    menuHighlight = 0;
    menuAlign = 3;
  }


  /**
   * Same as showNotice, but menuAlign 1 centres the box at the top.
   */
  private static void showPopup(String text)
  {
    if(menuState == 3 || menuState == 2)
      return;
    layoutMessageText(text, 1, 0);
    menuHighlight = 0;
    menuAlign = 1;
  }


  /**
   * Once 2000 units have passed since lastTickTime, it clears dialogOpen2 but still draws this
   * last frame.
   */
  private static void drawNotice(Graphics g)
  {
    if(!dialogOpen2)
      return;
    if(frameTime - lastTickTime > 2000L)
      dialogOpen2 = false;
    int noticeHeight = GfxUtil.fontHeight + 8;
    TileLayer.setClipRect(g, 0, 40, 320, noticeHeight);
    GfxUtil.fillRect(g, 1, 41, 318, noticeHeight - 2, 0xFF193E58);
    g.setColor(0xB0B0AD);
    g.fillRect(1, 41, 318, 1);
    g.fillRect(1, noticeHeight + 40 - 2, 318, 1);
    g.setColor(0x000000);
    g.drawRect(0, 40, 319, noticeHeight - 1);
    GfxUtil.drawAlignedText(g, statusText2, 0xFFFFFF, 0xFFFFFF, 0, 40, 320, noticeHeight, 0, 3);
  }


  /**
   * Refreshes the hero before scanning the shared unit list. Hidden units are removed from the
   * list rather than hit-tested; the rest are tested with no combatant. The hero and the owner's
   * unit follow with their own combatants.
   */
  private void drawWorld(Graphics g)
  { 
    player.applyAll();
    for(int index = 0; index < GameSession.pendingUnits().size(); index++)
    {
      Unit unit = (Unit)GameSession.pendingUnits().elementAt(index);
      if(unit.hidden)
        GameSession.pendingUnits().removeElementAt(index--);
      else
        handleSpriteHit(unit, (Combatant)null);
    }

    handleSpriteHit(player.mainUnit, player);
    if(player.owner != null)
      handleSpriteHit(player.owner.getOwner(), player.owner);
    // auxStageA's bullet touches the player only while its timer is below its lifetime.
    if(auxStageA != null && auxStageA.body != null && auxStageA.body.getTimer() < auxStageA.body.getLifetime())
      resolveActorTouch(auxStageA.body, player, 0);
    if(auxStageB != null && auxStageB.body != null && frameCount % 1 == 0)
      resolveActorTouch(auxStageB.body, player, 0);
  }


  
  private static void drawOverlay(Graphics g)
  {
    TileLayer.resetClip(g);
    hud.renderMode(g);
  }







  /**
   * Runs only while busy. charIndex picks the style and colorMask the fill; direction 0 clears the
   * screen as fadeTimer grows, and direction 1 covers it.
   */
  private void drawTransition(Graphics g)
  {
    if(!busy)
      return;
    TileLayer.resetClip(g);
    // Styles 0 and 7 go on to the shrinking square grid below; the others skip it
    transition:
    {
      switch(charIndex)
      {
        case 0:
          break;

        case 1:
          int bandHeight;
          if(direction == 0)
            bandHeight = ((lookupValue - fadeTimer) * 240) / (lookupValue << 1) + 1;
          else
            bandHeight = (fadeTimer * 240) / (lookupValue << 1) + 1;
          GfxUtil.fillRect(g, 0, 0, 320, bandHeight, colorMask);
          GfxUtil.fillRect(g, 0, 240 - bandHeight, 320, bandHeight, colorMask);
          break transition;

        case 2:
          int bandWidth;
          if(direction == 0)
            bandWidth = ((lookupValue - fadeTimer) * 320) / (lookupValue << 1);
          else
            bandWidth = (fadeTimer * 320) / (lookupValue << 1);
          GfxUtil.fillRect(g, 0, 0, bandWidth, 240, colorMask);
          GfxUtil.fillRect(g, 320 - bandWidth, 0, bandWidth, 240, colorMask);
          break transition;

        case 3:
          for(int row = 0; row <= 10; row++)
          {
            // Eleven 24 px rows, each lagging the previous by one tick. The divisor lookupValue -
            // 10 needs lookupValue above 10.
            int offset = ((fadeTimer - row) * 24) / (lookupValue - 10);
            if(direction == 0)
              GfxUtil.fillRect(g, 0, row * 24 + offset, 320, 24 - offset, colorMask);
            else
              GfxUtil.fillRect(g, 0, row * 24, 320, offset, colorMask);
          }
          break transition;

        case 4:
          for(int col = 0; col <= 10; col++)
          {
            // Eleven 32 px columns, timed like the row style.
            int offset = ((fadeTimer - col) * 32) / (lookupValue - 10);
            if(direction == 0)
              GfxUtil.fillRect(g, col * 32 + offset, 0, 32 - offset, 240, colorMask);
            else
              GfxUtil.fillRect(g, col * 32, 0, offset, 240, colorMask);
          }
          break transition;

        case 5:
          int alpha;
          // For example, lookupValue 20 and fadeTimer 10 give alpha 127 for direction 1. The value
          // is clamped to 0..255 before it is packed over colorMask's RGB.
          if(direction == 0)
            alpha = ((lookupValue - fadeTimer) * 255) / lookupValue;
          else
            alpha = (fadeTimer * 255) / lookupValue;
          if(alpha < 0)
            alpha = 0;
          else if(alpha > 255)
            alpha = 255;
          GfxUtil.fillRect(g, 0, 0, 320, 240, (alpha << 24) | (colorMask & 0xffffff));
          break transition;

        case 6:
          int ellipseW;
          int ellipseH;
          if(direction == 0)
          {
            // The ellipse peaks at 480x360, which covers the corners of the 320x240 screen:
            // (160/240)^2 + (120/180)^2 is about 0.89.
            ellipseW = ((lookupValue - fadeTimer) * 960) / (lookupValue << 1);
            ellipseH = ((lookupValue - fadeTimer) * 720) / (lookupValue << 1);
          } else
          {
            ellipseW = (fadeTimer * 960) / (lookupValue << 1);
            ellipseH = (fadeTimer * 720) / (lookupValue << 1);
          }
          g.setColor(colorMask);
          // Shift binds looser than minus, so this centres the ellipse as (320 - w) / 2.
          g.fillArc(320 - ellipseW >> 1, 240 - ellipseH >> 1, ellipseW, ellipseH, 0, 360);
          break transition;

        case 7:
          // Column width is 320 / lookupValue rounded up; lookupValue 30 gives 11.
          int stripeW = 320 / lookupValue;
          if (320 % lookupValue != 0) {
            stripeW++;
          }
          for (int i = lookupValue - 1; i >= 0; i--) {
            for (int j = 0; j <= 240 / stripeW + 1; j++) {
              int circleD;
              int cell;
              if (direction == 0) {
                circleD = (-fadeTimer * 2);
                int remaining = stripeW - circleD - (lookupValue - i << 1);
                cell = stripeW - (remaining < 0 ? 0 : remaining);
              } else {
                // With direction 1, a cell is 2 * fadeTimer - 2 * i, floored at 0, so left columns
                // start growing first.
                circleD = (fadeTimer * 2);
                int grown = circleD - (i << 1);
                cell = grown < 0 ? 0 : grown;
              }
              // Each cell is centred in its stripe
              g.fillRect(i * stripeW + (stripeW >> 1) - (cell >> 1), j * stripeW + (stripeW >> 1) - (cell >> 1), cell, cell);
            }
          }
          break;

        default:
          // Unknown styles draw nothing and jump the timer to its end, so the next increment
          // finishes the transition.
          fadeTimer = lookupValue;
          break transition;
      }
      int squareSize;
      // A 14x11 grid of 24 px cells whose centred squares scale with the timer. For example,
      // lookupValue 20, fadeTimer 5 and direction 1 give 6 px squares offset 9 px into each cell.
      if(direction == 0)
        squareSize = ((lookupValue - fadeTimer) * 24) / lookupValue;
      else
        squareSize = (fadeTimer * 24) / lookupValue;
      for(int row = 10; row >= 0; row--)
      {
        for(int col = 13; col >= 0; col--)
          GfxUtil.fillRect(g, (24 - squareSize) / 2 + col * 24, (24 - squareSize) / 2 + row * 24, squareSize, squareSize, colorMask);
      }
    }
    // While covering, the mode overlay is drawn once fadeTimer passes 8, or 4 when lookupValue is
    // at most 8.
    if(direction == 1 && fadeTimer > (lookupValue > 8 ? 8 : 4))
      drawOverlay(g);
    drawLoading(g);
    // Ends only when fadeTimer strictly exceeds lookupValue, so the fully covered frame is drawn
    // once. Covering hands off to updatePending, and clearing hands off to resetState.
    if(fadeTimer > lookupValue)
    {
      if(direction == 1)
        updatePending();
      else
        resetState();
    } else
    {
      fadeTimer += offsetStep;
    }
    // The 20 ms sleep paces each transition frame.
    sleepMillis(20);
  }




 


  /**
   * dmIndex must stay below defaultSpeed, which is the length of heroParts set in initGame, and
   * below keyTimers' 5 entries.
   */
  private void drawSelector(Graphics g)
  {
    if(dmIndex < defaultSpeed)
    {
      fillScreen(g, keyTimers[dmIndex]);
      if(heroParts[dmIndex] != null)
        TileLayer.drawImageAt(g, heroParts[dmIndex], 0, 160, 120, 3);
    }
  }


  /**
   * When clipped is set, blanks the whole screen and prints the loading text near the bottom edge.
   */
  private static void drawLoading(Graphics g)
  {
    if(!clipped)
      return;
    TileLayer.resetClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 320, 240);
    GfxUtil.drawAlignedText(g, "\u8F7D\u5165\u4E2D", 0xe98006, 0, 160, 230, 0, 0, 0, 0x21);
  }


  /**
   * focusUnit is drawn centred only after body has finished. loaderReady is set on each of those
   * frames.
   */
  private void drawPreview(Graphics g)
  {
    drawTitleScreen(g, 0);
    if(body.finished)
    {
      focusUnit.setAction(2, false);
      focusUnit.hidden = false;
      focusUnit.draw(g, 160, 120, false, false, focusUnit.frameImage, 0);
      focusUnit.advanceFrame();
      loaderReady = true;
    }
  }


  /**
   * Draws three messages in the same full-screen box, with only the alignment flags differing.
   */
  private static void drawTitle(Graphics g)
  {
    fillScreen(g, 0);
    GfxUtil.drawAlignedText(g, texts[6], 0xffffff, 0, 0, 0, 320, 240, 0x1ef, 0x3);
    GfxUtil.drawAlignedText(g, texts[4], 0xffffff, 0, 0, 0, 320, 240, 0x1ef, 0x24);
    GfxUtil.drawAlignedText(g, texts[5], 0xffffff, 0, 0, 0, 320, 240, 0x1ef, 0x28);
  }


  /**
   * Reads exactly 9 shorts into animFrames, which must already hold at least 9 entries. A read
   * error is swallowed, leaving the array partly updated.
   */
  private static void loadStats(byte[] data)
  {
    try
    {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(byteStream);
      for(int index = 0; index < 9; index++)
        savedSkillLevels[index] = dataIn.readShort();

      dataIn.close();
      byteStream.close();
    }
    catch(IOException exception) { }
  }


  /**
   * The format is an int count followed by that many shorts. itemCount takes the count even when
   * it is zero or negative; itemCursor and itemIds change only for a positive count, so otherwise
   * the old array stays.
   */
  private static void loadLevelShorts(byte[] data)
  {
    try
    {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(byteStream);
      int count = dataIn.readInt();
      player.bagCount = count;
      if(count > 0)
      {
        player.bagCapacity = count;
        player.bagItems = new short[count];
        for(int index = 0; index < count; index++)
          player.bagItems[index] = dataIn.readShort();

      }
      dataIn.close();
      byteStream.close();
    }
    catch(IOException exception)
    {
      exception.printStackTrace();
    }
  }


  /**
   * The format is an int count followed by that many shorts. On a count of zero or less the
   * previous hitBoxes array is kept, and errors are swallowed.
   */
  private static void loadSpriteTable(byte[] data)
  {
    try
    {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(byteStream);
      int count = dataIn.readInt();
      if(count > 0)
      {
        actionTable = new short[count];
        for(int index = 0; index < count; index++)
          actionTable[index] = dataIn.readShort();

      }
      dataIn.close();
      byteStream.close();
    }
    catch(IOException exception) { }
  }


  /**
   * Reads an int trail count, then per trail: index, limit, two UTF strings, cursor, locked, a
   * point count stored in startX, and four ints per point. Then come phase, startY, a segment
   * count stored in rowCount, and three ints per segment. The read order must match the data
   * exactly; a failure midway leaves later trails null and prints the error.
   */
  private static void loadLevelData(byte[] data)
  {
    try
    {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(byteStream);
      int count = dataIn.readInt();
      player.questCount = count;
      if(count > 0)
      {
        player.questCount = count;
        player.quests = new Trail[count];
        for(int trailIndex = 0; trailIndex < count; trailIndex++)
        {
          player.quests[trailIndex] = new Trail();
          player.quests[trailIndex].index = dataIn.readInt();
          player.quests[trailIndex].kind = dataIn.readInt();
          player.quests[trailIndex].name = dataIn.readUTF();
          player.quests[trailIndex].text = dataIn.readUTF();
          player.quests[trailIndex].cursor = dataIn.readInt();
          player.quests[trailIndex].locked = dataIn.readBoolean();
          int pointCount = dataIn.readInt();
          player.quests[trailIndex].level = pointCount;
          if(pointCount > 0)
          {
            player.quests[trailIndex].extraKeys = new int[pointCount];
            player.quests[trailIndex].keys = new int[pointCount];
            player.quests[trailIndex].values = new int[pointCount];
            player.quests[trailIndex].extraValues = new int[pointCount];
            for(int pointIndex = 0; pointIndex < pointCount; pointIndex++)
            {
              player.quests[trailIndex].extraKeys[pointIndex] = dataIn.readInt();
              player.quests[trailIndex].keys[pointIndex] = dataIn.readInt();
              player.quests[trailIndex].values[pointIndex] = dataIn.readInt();
              player.quests[trailIndex].extraValues[pointIndex] = dataIn.readInt();
            }

          }
          player.quests[trailIndex].phase = dataIn.readInt();
          player.quests[trailIndex].progress = dataIn.readInt();
          int segmentCount = dataIn.readInt();
          player.quests[trailIndex].pointCount = segmentCount;
          if(segmentCount > 0)
            player.quests[trailIndex].points = new int[segmentCount][3];
          // With a zero or negative count the loop is skipped and rows stays unset.
          for(int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++)
          {
            player.quests[trailIndex].points[segmentIndex][0] = dataIn.readInt();
            player.quests[trailIndex].points[segmentIndex][1] = dataIn.readInt();
            player.quests[trailIndex].points[segmentIndex][2] = dataIn.readInt();
          }

        }

      }
      dataIn.close();
      byteStream.close();
    }
    catch(IOException exception)
    {
      exception.printStackTrace();
    }
  }


  /**
   * Box width is the text width frameBase plus 20, at least 75 px, and each line takes 24 px plus
   * 10 px of padding; three lines give 82. Align 1 is top centre, 2 sits above y 206 (y 124 for
   * three lines), 3 is top right, and anything else is a centred box that widens.
   */
  private static void drawMenu(Graphics g)
  {
    int minWidth = 75;
    int neededWidth = frameBase + 20;
    int menuHeight = messageQueue.size() * 24 + 10;
    int menuX;
    int menuY;
    if(menuAlign == 1)
    {
      if(neededWidth >= 75) minWidth = neededWidth;
      menuX = (320 - minWidth) >> 1;
      menuY = 5;
      animTotal = minWidth;
    } else if(menuAlign == 2)
    {
      if(neededWidth >= 75) minWidth = neededWidth;
      menuX = (320 - minWidth) >> 1;
      menuY = 206 - menuHeight;
      animTotal = minWidth;
    } else if(menuAlign == 3)
    {
      if(neededWidth >= 75) minWidth = neededWidth;
      menuX = (320 - minWidth) - 2;
      menuY = 2;
      animTotal = minWidth;
    } else
    {
      // Centred box that widens step by step
      animTotal += 8;
      // For example, with frameBase 100 the width steps 8, 16, ..., 104, then snaps to 120.
      if(animTotal > frameBase) animTotal = neededWidth;
      menuX = (320 - animTotal) >> 1;
      menuY = (240 - menuHeight) >> 1;
      minWidth = neededWidth;
    }
    int titleColor = 0;
    if(menuHighlight == 1) titleColor = 0xf81919;
    else if(menuHighlight == 2) titleColor = 0x9a2dff;
    hud.drawStyledFrame(g, 2, menuX, menuY, animTotal, menuHeight, -1);
    TileLayer.setClipRect(g, menuX, menuY, animTotal, menuHeight);
    g.setColor(titleColor);
    g.setFont(Game.font);
    for(int row = 0; row < messageQueue.size(); row++)
    {
    	g.drawString((String) messageQueue.elementAt(row), (minWidth >> 1) + menuX, menuY + 5 + row * 24 + ((24 - GfxUtil.fontHeight) >> 1), 17);
    }
    // A pending choice parks animStep at the close threshold. Because choicePending is cleared at
    // the end of every call, the box closes on the first frame after the choice stops being
    // re-flagged.
    if(choicePending)
    {
      animStep = 30;
    }
    // The timeout counts only after the box reaches full width, and closing is blocked while
    // menuState is 2 or 3.
    if(animTotal == minWidth) animStep++;if(animStep > 30 && !choicePending && menuState != 2 && menuState != 3)
 
    {

    	animStep = 0;
    	menuOpen = false;
    	bossSpawned = true;
    	menuState = 0;
    	messageQueue.removeAllElements();

    }

    choicePending = false;
  }


  /**
   * loadConfig must run first because the purchase screen takes its channelCode. dialogLines must
   * hold at least defaultSpeed image names.
   */
  private void initGame()
  {
	  PurchaseFlow.loadConfig();
		effectPlayer = new SmsPurchaseScreen(
				Midlet.instance, 
				this, 
				"18", 
				PurchaseFlow.channelId,
				"01",
				"zhenfreerms",
				320,
				240,
				false,
				false
		);
    heroParts = new Image[defaultSpeed];
    for(int index = 0; index < defaultSpeed; index++)
      heroParts[index] = openSpriteSheet(dialogLines[index]);

    // modeNone 1 or 2 adds that many leading link slots, each with a nextPendingState choice id.
    // With modeNone 2, for example, the links are 1 and 2, Continue through Ranking are 3 to 7,
    // and maxLevel is 7. Link ids not reassigned by a branch keep their previous values.
    maxLevel = (modeNone + 5);
    if(modeNone == 1)
    {
      modeIdle = 0;
      MENU_CONTINUE = modeIdle + 2;
      MENU_HELP = MENU_CONTINUE + 1;
      MENU_ABOUT = MENU_HELP + 1;
      MENU_OPTIONS = MENU_ABOUT + 1;
      MENU_RANKING = MENU_OPTIONS + 1;
      MENU_FIRST_URL = modeIdle + 1;
      choiceIds = new byte[] {
        0, 
        nextPendingState(), 
        1, 
        2, 
        3, 
        4
      };
    } else if(modeNone == 2)
    {
      modeIdle = 0;
      MENU_CONTINUE = modeIdle + 3;
      MENU_HELP = MENU_CONTINUE + 1;
      MENU_ABOUT = MENU_HELP + 1;
      MENU_OPTIONS = MENU_ABOUT + 1;
      MENU_RANKING = MENU_OPTIONS + 1;
      MENU_FIRST_URL = modeIdle + 1;
      MENU_SECOND_URL = modeIdle + 2;
      choiceIds = new byte[] {
        0, 
        nextPendingState(), 
        nextPendingState(), 
        1, 
        2, 
        3, 
        4
      };
    } else
    {
    	modeIdle = 0;
    	MENU_CONTINUE = modeIdle + 1;
    	MENU_HELP = MENU_CONTINUE + 1;
    	MENU_ABOUT = MENU_HELP + 1;
    	MENU_OPTIONS = MENU_ABOUT + 1;
    	MENU_RANKING = MENU_OPTIONS + 1;
    	choiceIds = new byte[] {
    			0,
    			1,
    			2,
    			3,
    			4,
    	};
    }
  }


  /**
   * Sets debugMode, and only for screen 4 creates or reuses the ForgeMenu and binds its resources.
   */
  private void enterScreen()
  {
    subMenuActive = true;
    switch(gameMode)
    {

    case 4:
      if(activeScreen == null)
        activeScreen = new ForgeMenu();
      activeScreen.bindResources();
      break;
    }
  }


  /**
   * Like enterScreen's screen 4 case, but it does not check gameMode.
   */
  private void initPanel()
  {
    if(activeScreen == null)
      activeScreen = new ForgeMenu();
    activeScreen.bindResources();
  }


  private void openPanelA()
  {
    // activeScreen.tab below needs an existing ForgeMenu, which enterScreen creates only when
    // gameMode is 4.
    enterScreen();
    canAttack = true;
    activeScreen.tab = 0;
  }


  private void openPanelB()
  {
    // Same precondition as openPanelA; this variant also sets canMove and bossSpawned.
    enterScreen();
    canMove = true;
    bossSpawned = true;
    activeScreen.tab = 0;
  }
	public static String noticeText;
	private static byte[][] dataTables;
	public static int initialState = 0;
	public static boolean dialogShown = false;
	public static boolean optionEnabled = false;
	public static String firstLinkUrl = "";
	public static String secondLinkUrl = "";
	public static int loadingSteps = 1;
	public static int loadingTicks = 0;
	private static boolean running = true;
	public static boolean paused = false;
	public static boolean loadRequested = false;
	public static int pendingMap = -1;
	public static String titleText;
	private static int listOffset;
	public static int effectState;
	public static Actor[] partyActors;
	public static boolean refreshPending;
	public static boolean syncPending;
	private static boolean heroRestored;
	public static boolean levelUpBlocked;
	public static int viewX;
	public static boolean inputLocked;
	public static boolean worldFrozen;
	public static boolean loaderReady;
	public static int splashIndex;
	public static int loadingFrame;
	public static boolean purchasePending;
	public byte mode;
	public String message;
	private int clipX;
	private int clipY;
	public Image statusIconSheet;
	public Image[] splashImages;
	/**
	 * When set, the next paint records the current clip origin into clipX and clipY once, then
	 * clears the flag.
	 */
	private boolean captureClip = false;
	private boolean layoutPending = false;
	public int transitionLength = 20;
	public Image[] iconStrips = new Image[6];
	public Image[] mapImages = new Image[3];
	public Image[] backgroundImages = new Image[9];
	/**
	 * 320 - 13 * 2 = 294, so the box is centred horizontally on the 320-pixel screen.
	 */
	private int boxWidth = 320 - boxX * 2;
	private int boxHeight = 186;


	/**
	 * Uses one stored revive if any remain: it records the purchase, saves, swaps the hero's item
	 * for the entry at itemTable[9][0] and refreshes the hero. With none left it switches to
	 * screen 7 and starts the purchase flow.
	 */
	private static void tryRevive() {
		if (bonusCount > 0) {
			bonusCount--;
			saveRecordStore("SMS_HYTX_ZHAOYUN");
			saveRecordStore(saveSlotName);
			// Removes the equipped item first so that equipItem below does not stack on top of it.
			if (GameSession.active) {
				player.consumeItems(0, 11, 1);
			}
			byte item = GameSession.actionTable[9][0];
			player.applyItem(Unit.units[frameTick], item, true);
			heroRestored = true;
			player.facing = -4;
			queueMessage("\u6210\u529f\u590d\u6d3b", 2);
			effectState = -2;
			player.finishTurn();
			player.restoreVitals();
		} else {
			changeScreen(7);
			PurchaseFlow.startRevive();
		}
	}


	/**
	 * The arrow is drawn twice, the second time mirrored, at 110 and 210, which is symmetric about
	 * the screen centre of 160.
	 */
	private void drawBattleScreen(Graphics g) {
		drawTitleScreen(g, 1);
		imageCacheB.setAction(7, false);
		imageCacheB.draw(g, 110, 209, false, false, imageCacheB.frameImage, 0);
		imageCacheB.draw(g, 210, 209, true, false, imageCacheB.frameImage, 0);
		int frame = imageCacheB.animation.getTileValue(3, 0);
		imageCacheB.draw(g, 160, 201, false, false, frame, 0);
		TileLayer.resetClip(g);
		// Label 7 is drawn unsized from x 123; other labels are centred at 132, with spacing 1 for
		// ids 5 and above and 2 below.
		if (choiceIds[menuCursor] == 7) {
			hud.drawLabeledBitmap(hud.frames[7], g, 14, 123, 201, 1, 0);
		} else {
			int spacing = choiceIds[menuCursor] >= 5 ? 1 : 2;
			hud.drawTilesAlt(hud.frames[choiceIds[menuCursor]], g, 14, 132, 201, spacing, 0);
		}
	}


	/**
	 * Fields are read in exactly the order the save writer must have used, and an empty label
	 * becomes null. If the data is
	 * short, the IOException stops parsing and fields not yet reached keep their old values.
	 */
	private static void readSaveData(byte[] data) {

		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			progressStage = dis.readInt();
			progressScene = dis.readInt();
			progressArea = dis.readInt();
			progressFlag = dis.readBoolean();
			levelValue = dis.readInt();
			expValue = dis.readInt();
			buffs[0] = dis.readInt();
			buffs[1] = dis.readInt();
			buffs[2] = dis.readInt();
			buffs[3] = dis.readInt();
			buffs[4] = dis.readInt();
			buffs[5] = dis.readInt();
			healthValue = dis.readInt();
			currentLevel = dis.readInt();
			rageValue = dis.readInt();
			luckValue = dis.readInt();
			player.totalExp = dis.readInt();
			player.gold = dis.readInt();
			heroY = dis.readInt();
			for (int i = 0; i < dialogFlags.length; i++) {
				dialogFlags[i] = dis.readShort();
			}

			helpText = dis.readUTF();
			if (helpText.equals("")) helpText = null;
			dis.close();
			bais.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}



	private void drawHighlightFrame(Graphics g) {
		TileLayer.resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		if (selectedIndex > -1) {

			g.drawImage(Lv10[selectedIndex], 160, 50, 17);
		}

	}




	/**
	 * Each row of defaultTileData takes two shorts, so the data must hold 4 bytes per row.
	 */
	private static void readTileTable(byte[] data) {

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < GameSession.defaultTileData.length; i++) {
				GameSession.defaultTileData[i][0] = dis.readShort();
				GameSession.defaultTileData[i][1] = dis.readShort();
			}
			dis.close();

			bais.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Goes on to the menu screen and loads the loader record only after input has been released
	 * and loaderReady is set. Both conditions are checked on every paint of screen 5.
	 */
	private static void checkLoaderReady() {
		if (hasInputReleased() && loaderReady) {
			changeScreen(3);
			clearPendingQueue();
			loadRecord("Loader_hytx");

		}
	}



	/**
	 * layoutPending is set when help is chosen, so the text is laid out once inside the box with a
	 * 5-pixel inset (284 by 176), not on every frame.
	 */
	private void drawMessageBox(Graphics g) {
		if (layoutPending) {
			layoutPending = false;
			UiKit.showMessageBox(null, helpBoxText, boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10, 0xFFFFFF, true);
		}
		hud.updateAndDraw(g);

	}


	/**
	 * Fills the possibly jagged defaultOffsets row by row, one byte per cell, so the data length
	 * must equal the total cell count.
	 */
	private static void readItemTable(byte[] data) {

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < GameSession.defaultOffsets.length; i++) {
				for (int k = 0; k < GameSession.defaultOffsets[i].length; k++) {
					GameSession.defaultOffsets[i][k] = dis.readByte();
				}
			}
			dis.close();

			bais.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Up and down masks move the cursor with wraparound; for example, up at index 0 goes to
	 * menuItemCount - 1, which is 4. Either confirm mask acts on the current index.
	 */
	private void handleMenuInput2() {

		if (inputLocked) {
			return;

		}
		if (isKeyPressed(4112)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = maxLevel - 1;
			}
		} else if (isKeyPressed(8256)) {
			menuCursor++;
			if (menuCursor > maxLevel - 1) {
				menuCursor = 0;
			}
		} else if (isKeyPressed(16388)
				|| isKeyPressed(33024)) {
			// left and right do nothing in this menu
		} else if (isKeyPressed(131072) || isKeyPressed(65568)) {
			if (menuCursor == modeIdle) {

				listOffset = 0;
				changeScreen(12);
				clearPendingQueue();
			} else if (menuCursor == MENU_RANKING) {
				listOffset = 0;
				changeScreen(12);
				clearPendingQueue();

			} else if (menuCursor == MENU_CONTINUE) {
				changeScreen(11);
				clearPendingQueue();
				// The volume steps only while frameDelay is 0; the slot screen leaves it at its slot.
				frameDelay = 0;

				// The options screen starts with no item selected.
				menuCursor = -1;

				listOffset = 0;
			} else if (menuCursor == MENU_HELP) {
				changeScreen(15);
				layoutPending = true;
				menuCursor = 0;

			} else if (menuCursor == MENU_ABOUT) {
				changeScreen(16);
				layoutPending = true;
				menuCursor = 0;

			}
			else if (menuCursor == MENU_FIRST_URL || menuCursor == MENU_SECOND_URL) {
				// If openUrl throws, the exception is caught and exitGame is skipped, so the game
				// keeps running.
				try {
					if (menuCursor == MENU_FIRST_URL) {
						Midlet.instance.platformRequest(firstLinkUrl);
						exitGame();

					} else if (menuCursor == MENU_SECOND_URL) {
						Midlet.instance.platformRequest(secondLinkUrl);
						exitGame();

					}

				} catch (Exception e) {
					e.printStackTrace();

				}

			} else if (menuCursor == MENU_OPTIONS) {
				exitGame();

			}
		}
	}



	private void drawMessageOverlay(Graphics g) {
		if (layoutPending) {
			layoutPending = false;
			UiKit.showMessageBox(null, infoBoxText, boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10, 0xFFFFFF, true);
		}
		hud.updateAndDraw(g);

	}


	/**
	 * statValues must already hold at least 12 elements, and the data must hold 48 bytes.
	 */
	private static void readStatValues(byte[] data) {

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < 12; i++) {
				keyCodes[i] = dis.readInt();
			}

			dis.close();
			bais.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Clears loadRequested before loading; any exception from loadLevel is printed and swallowed,
	 * so the caller cannot tell that the load failed.
	 */
	public final void enterMap(int map) {
		loadRequested = false;
		try {
			loadScript(map, currentLevel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Loads b/b<index>.png on first use and caches it; index must stay below the array size of 9.
	 */
	public final void drawBackground(Graphics g, int index, int x, int y) {
		if (backgroundImages[index] == null) {
			backgroundImages[index] = openSpriteSheet("/b/b" + index + ".png");
		}

		TileLayer.resetClip(g);

		TileLayer.drawImageAt(g, backgroundImages[index], 0, x, y, 33);

	}


	/**
	 * The clip shows a 14-by-14 window, and shifting the strip left by index * 16 puts cell index
	 * there; for example, index 3 draws the strip at x - 48.
	 */
	public final void drawIconStrip(Graphics g, int index, int x, int y, int strip) {

		g.setClip(x + 1, y + 1, 14, 14);
		g.drawImage(cellImages[strip], x - index * 16, y, 20);
	}


	public final void drawIcon(Graphics g, int index, int x, int y, int transform, int anchor) {
		// The speakers' portraits, /h/<index>.png.
		// Indices of 8 or more and slots not yet loaded are skipped, so nothing is drawn.
		if (index < 8 && faceImages[index] != null) {
			TileLayer.drawImageAt(g, faceImages[index], transform, x, y, anchor);
		}
	}


	/**
	 * Choice 1 (paid) grants the offer and 0 (cancelled or failed) goes back where it was opened;
	 * 2 (one SMS of several sent) leaves the purchase screen on for the next. purchasePending is
	 * cleared, which lets hideNotify pause again.
	 */
	public final void onPurchaseResult(int choice) {
		if (choice == 1) {
			System.out.println("updatasms");
			PurchaseFlow.applyReward();
		} else if (choice == 0) {
			PurchaseFlow.resumeOrClose();
		}
		purchasePending = false;
	}


	public final void resetSubMenu() {
		enterScreen();
		activeScreen.dismissDialog();
	}


	public final void drawStatusIcon(Graphics g, int index, int x, int y, int anchor) {
		if (statusIconSheet == null) {
			statusIconSheet = openSpriteSheet("/status_icon.png");
		}
		// the sheet holds 9x9 icons, five per row
		TileLayer.drawSprite(g, statusIconSheet, index % 5 * 9, index / 5 * 9, 9, 9, anchor, x, y);
	}


	@Override
	public final void paint(Graphics g) {

		// Drawn onto the Graphics kept from the last unpaused paint, not g; any input in run
		// clears paused.
		if (paused) {

			graphics.setClip(0, 0, 800, 800);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
			graphics.setColor(0xFFFFFF);
			graphics.setFont(font);
			graphics.drawString("\u6e38\u620f\u6682\u505c!", 160, 115, 33);
			graphics.drawString("\u6309\u4efb\u610f\u952e\u8fdb\u5165\u6e38\u620f", 160, 125, 17);
		} else {
			if (captureClip) {
				captureClip = false;
				clipX = g.getClipX();
				clipY = g.getClipY();

			}
			graphics = g;

			// Input edges are updated before the screen code runs, so each screen's handler sees
			// this frame's presses.
			updateInputEdges();
			applyCameraShake(graphics);
			switch (gameMode) {
			case 18: {

				drawSelector(graphics);
				break;
			}
			case 23: {

				drawTitle(graphics);
				toggleKeyMode();
				break;
			}
			case 7: {
				relayoutScreen();
				break;

			}

			case 5: {
				drawPreview(graphics);

				checkLoaderReady();
				clearCounters();
				break;
			}
			case 0: {

				// Runs only once: after loading it switches to screen 5, so the next paint shows
				// the preview.
				loadTitleResources();
				initTables();
				loadStageData();
				loadRecord("KeyValue_hytx");
				changeScreen(5);
				selectMidiTrack(0);
				break;
			}
			case 9: {
				// The first transitionLength frames only redraw the view; on the last of them
				// reloadCurrent runs, and later frames run the scene.
				if (anchorIndex < transitionLength) {
					refreshViewport();
					drawHud(g);

					drawLetterbox(graphics, true);
					if (anchorIndex >= transitionLength - 1) {
						reloadCurrent();
					}
				} else {
					updateTimers();
					updateSequence(true);
					drawLetterbox(graphics, true);
					hud.updateAndDraw(graphics);
					drawPrompt(graphics);

				}
				break;
			}
			case 11: {
				drawScreenByState(g, buttonLabels[2]);

				handleMusicMenuInput();
				clearCounters();
				break;
			}
			case 13: {
				drawScreenByState(g, buttonLabels[2]);
				handleSaveSlotInput();
				clearCounters();
				break;
			}
			case 12: {
				drawScreenByState(g, buttonLabels[1]);

				handleOptionsKeys();
				clearCounters();
				break;
			}


			case 3: {
				if (PurchaseFlow.loadPromptInitial) {
					PurchaseFlow.paint(graphics);
					// Returning here skips the overlay, notice and transition drawing below for
					// this frame.
					return;
				}
				drawBattleScreen(graphics);
				handleMenuInput2();
				clearCounters();
				break;
			}

			case 24: {
				drawLoading(graphics, loadingFrame++);
				clearCounters();
				break;
			}
			case 15: {
				drawScreenByState(g, buttonLabels[3]);

				handleTitleKeys();
				clearCounters();
				break;
			}
			case 16: {
				drawScreenByState(g, buttonLabels[4]);
				handleStartInput();
				clearCounters();
				break;
			}

			case 4: {

				// While a transition is running, nothing updates and the trailing layers are not
				// drawn.
				if (anchorIndex > 0) {
					refreshViewport();
					drawLetterbox(graphics, false);
					return;
				}
				updateTimers();
				if (PurchaseFlow.loadPromptInitial) {
					PurchaseFlow.paint(graphics);
				} else
					if (subMenuActive) {
						activeScreen.update();
						updateCamera();
						paintIfPending(graphics);
						activeScreen.render(graphics);
					} else {
						if (canTalk) {
							drawChoiceMenu(graphics);
						} else {
							hud.update();
							paintFrame(graphics);

							if (!worldFrozen) {
								handleFireInput();
							}
							if (!inputLocked) {
								hud.renderMode(graphics);
							}
							// The screen check keeps the level-up from firing if an earlier step
							// in this frame has changed the screen.
							if (!levelUpBlocked && player.hasLevelUps() && gameMode == 4) {
								if (GameSession.active) {
									player.consumeItems(0, 11, 1);
								}

								byte item = GameSession.actionTable[9][0];
								player.applyItem(Unit.units[frameTick], item, true);


								player.advanceStage();
								heroRestored = true;
								player.facing = -4;
								queueMessage("\u5347\u7ea7", 2);

								effectState = -2;
								player.addAdvance();
								player.clearLevelUps();
								player.finishTurn();
								player.restoreVitals();
								// Returning skips the refresh step and the shared layers for this
								// frame; they run on the next paint.
								return;

							}

							if (refreshPending) {
								refreshPending = false;
								syncPending = false;
								player.refreshSkills();

							}
						}
					}
				break;
			} case 1: {
				drawScreenByState(g, buttonLabels[1]);
				updateDeleteConfirm();
				break;
			}
			case 2: {
				drawScreenByState(g, buttonLabels[1]);
				handleConfirmKeys();
				restoreSavedGame();
				clearCounters();
				break;
			}
			case 8: {

				updateTimers();
				drawHighlightFrame(graphics);

				updateSequence(false);
				hud.updateAndDraw(graphics);
				drawPrompt(graphics);
				startIfReady();
				break;
			}
			default:
				break;
			}

			// These layers are drawn after every screen, so they always sit on top of the screen's
			// own drawing.
			if (menuOpen) {
				drawMenu(graphics);
				updateAnimationProgress();

			}
			paintStage(graphics);


			drawNotice(graphics);

			drawTransition(graphics);

		}



	}


	public final void drawMapImage(Graphics g, int i, int dX, int dY) {
		// Loaded on first use and cached; i must be below 3.
		if (mapImages[i] == null) {
			mapImages[i] = openSpriteSheet(("/mp" + i + ".png"));
		}
		TileLayer.drawImageAt(g, mapImages[i], 0, dX, dY, 20);
	}


	@Override
	public final void hideNotify() {
		// Music keeps playing and the game is not paused while a purchase is pending.
		if (!purchasePending) {
			stopMidiPlayback();
			paused = true;
		}

	}


	@Override
	public final void showNotify() {
		selectMidiTrack(lastKeyCode);


	}


	public final void toggleSubMenu() {
		if (!subMenuActive) {
			enterScreen();
			canJump = true;
			activeScreen.loadEquipmentData();
		} else {
			subMenuActive = false;
			canJump = false;
		}
	}


	public final void applyPendingMap() {
		// -1 means no map change is queued; the queue is cleared before entering so that a repeat
		// call does nothing.
		if (pendingMap != -1) {
			currentLevel = pendingMap;
			pendingMap = -1;
			enterMap(0);
		}
	}


	public final void resetTransition() {
		selectMenuItem(actionCounter);
		anchorIndex = 0;
	}


	@Override
	public final void keyPressed(int key) {

		// counterA keeps one bit per held key, cleared again in keyReleased. The interval is counted in
		// frames; for example, presses at frames 100 and 112 store 12.
		int transID = keyMask(key);
		counterA |= transID;

		int code = highestBit(transID);
		keyHoldTimes[code] = saveTimestamp - keyTimeStamps[code];
		keyTimeStamps[code] = saveTimestamp;

	}


	@Override
	public final void keyReleased(int key) {

		counterA = ~keyMask(key) & counterA;


	}


	@Override
	public final void run() {

		// While paused, the loop only yields until a press or release shows up, then clears the
		// counters so that key does not act in the game.
		while (running)
		{
			if (paused) {
				Thread.yield();
				if (!hasInputReleased() && !hasInputPressed()) {
					continue;
				}
				paused = false;
				clearCounters();

				continue;

			}



			// The scheduler gets 10 units of time per frame, but only while no menu is shown at
			// currentMenu.
			if (battleView != null && !hasMenuAt(actionCounter)) {

				battleView.runFor(10);

			}
			frameTime = System.currentTimeMillis();
			// Each frame is padded out to 33 ms by busy-yielding, about 30 frames per second.
			long _lnew = frameTime + 33L;

			repaint();
			serviceRepaints();

			startMidiPlayback();

			while (System.currentTimeMillis() < _lnew)
			{
				Thread.yield();

			}
			saveTimestamp += 1L;

			frameCount++;


			if (PurchaseFlow.loadPromptInitial) battleScene.drawDialog();


			// On the title screen an extra logic and input tick runs with a getDmValue delay;
			// after loadingSteps such frames (1 by default) the screen switches to 23.
			if (gameMode == 18) {

				long _ldelay = System.currentTimeMillis() + getDelayMillis();
				repaint();
				serviceRepaints();

				while (System.currentTimeMillis() < _ldelay)
				{
					Thread.yield();
				}
				loadingTicks++;
				if (loadingTicks >= loadingSteps) {
					changeScreen(23);
				}
			}


		}



		// Reached only once running is false; the shared instance is shut down and cleared.
		Midlet.instance.destroyApp(true);

		Midlet.instance = null;
	}

	/**
	 * Store index of the shop list that ForgeMenu and the discount card reload (a row of
	 * Item.skillTable).
	 */
	public static int shopIndex;
	/**
	 * Set when unit 0 of the loaded level carries stats[0] 1000; firstUnitValue then holds its
	 * stats[1].
	 */
	public static boolean firstUnitMarked;
	public static int firstUnitValue;
	/**
	 * Raised when the player talks to the merchant; resetScreen opens the shop once that dialog
	 * closes.
	 */
	public static boolean shopMode;
	/**
	 * Lives and weapon icon last reported by the player session.
	 */
	public static int lives;
	public static int weaponIcon;
	/**
	 * Values the script interpreter sets: the stage setting, the anchor lock, a forced redraw, a
	 * pending value and the target and active indices.
	 */
	public static int stageSetting;
	public static boolean anchorLocked;
	public static int anchorMode;
	public static boolean forceRedraw;
	public static int pendingValue;
	public static int targetIndex = -1;
	public static int activeIndex = -1;
	/**
	 * Purchase state kept for PurchaseFlow: codes and trial mode from config.hy, the SMS state and
	 * the resume flags set when its dialogs close.
	 */
	public static String primaryCode = "";
	public static String secondaryCode = "";
	public static boolean trialMode;
	public static int smsState;
	public static boolean touchEnabled;
	public static boolean needRedraw;
	public static boolean menuResumed;
	/**
	 * Story and dialogue flags saved with each slot (record 5, after the fifteen ints).
	 */
	public static short[] dialogFlags = new short[16];

	/**
	 * Page texts laid out by drawMessageOverlay (screen 15, help: the keys) and drawMessageBox
	 * (screen 16, about).
	 */
	private static final String infoBoxText = "\u65b9\u5411\u952e\u62162\u30014\u30016\u30018\u952e\u79fb\u52a8\u3002\n5\u952e\u653b\u51fb\u654c\u4eba\uff0c\u6309\u4f4f\u53ef\u4ee5\u8fde\u7eed\u653b\u51fb\u3002\n1\u30013\u30017\u30019\u952e\u53ef\u8bbe\u7f6e\u6210\u6280\u80fd\u548c\u9053\u5177\u7684\u5feb\u6377\u952e\u3002\n0\u952e\u67e5\u770b\u5c0f\u5730\u56fe\uff0c*\u952e\u4efb\u52a1\u63d0\u793a\u3002\n\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u6253\u5f00\u7cfb\u7edf\u83dc\u5355\u3002\n\u4e3b\u83dc\u5355\uff1a\u5de6\u53f3\u952e\u9009\u62e9\uff0c5\u952e\u6216\u5de6\u8f6f\u952e\u786e\u5b9a\u3002\n\u5f00\u59cb\u6e38\u620f\uff1a\u4e0a\u4e0b\u952e\u9009\u62e9\u5b58\u6863\uff0c5\u952e\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u3002\n\u6709\u5b58\u6863\u65f6\u53ef\u4ee5\u8fdb\u5165\u6e38\u620f\u6216\u5220\u9664\u5b58\u6863\u3002\n\u6e38\u620f\u8bbe\u7f6e\uff1a\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u4e50\u97f3\u91cf\uff0c\u97f3\u91cf\u4e3a\u96f6\u65f6\u97f3\u4e50\u5173\u95ed\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u3002\n\u5e2e\u52a9\u548c\u5173\u4e8e\uff1a\u4e0a\u4e0b\u952e\u6eda\u52a8\u6587\u5b57\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u3002\n\u9000\u51fa\u6e38\u620f\uff1a\u7ed3\u675f\u6e38\u620f\u3002";
	private static final String helpBoxText = "\u4e00\u6b3e\u52a8\u4f5c\u89d2\u8272\u626e\u6f14\u6e38\u620f\u3002\n\n\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u3002";

	/**
	 * Stops the main loop; run then shuts the MIDlet down.
	 */
	public static void exitGame() {
		running = false;
	}

	/**
	 * Advances every effect actor in the actor queue by one frame.
	 */
	private static void processActors() {
		for (int i = 0; i < ActorQueue.actors.length; i++) {
			if (ActorQueue.actors[i] != null) {
				ActorQueue.actors[i].advance();
			}
		}
	}

	/**
	 * Called when a clearing transition has ended: the screen is no longer busy, and a script
	 * stopped while the level loaded (a level entry, the new game's first event) goes on.
	 */
	private static void resetState() {
		busy = false;
		resumeEvents();
	}

	/**
	 * Takes the frame clock for the timed effects of a scripted or playing screen.
	 */
	private static void updateTimers() {
		frameTime = System.currentTimeMillis();
	}

	/**
	 * Shows the soft-key mark while a script message waits for a key.
	 */
	private void drawPrompt(Graphics g) {
		if (frozen) {
			hud.drawSoftKey(g, 304, 224);
		}
	}

	/**
	 * Draws one soft-key mark at the bottom of the screen: side 0 the left (select) key, side 1 the
	 * right (back) key, mirrored when flip is set.
	 */
	private void drawWorld(Graphics g, int side, int flip) {
		TileLayer.resetClip(g);
		frameActor.setAction(13, false);
		frameActor.draw(g, side == 0 ? 16 : 304, 224, flip != 0, false, frameActor.getFrameValue(0), 0);
	}

	/**
	 * The sprite layer that the effect launcher and thrown effects take their shapes from.
	 */
	public static TileLayer getEffectLayer() {
		return TileLayer.layers[30];
	}

	/**
	 * Once a dragged action has finished, the session's position is moved to where its unit ended.
	 */
	private void applyDragResult(GameSession session) {
		session.updateAt(session.getPosition().x, session.getPosition().y);
	}

	/**
	 * The defender strikes back: the original attacker takes a hit from target and shows it.
	 */
	public final void counterAttack(Combatant attacker, Combatant target) {
		attacker.attack(this, target);
		attacker.pushPopup(attacker.getPosition().x, attacker.getPosition().y - 30);
	}

	/**
	 * True, and the keys are cleared, when either soft key was pressed this frame.
	 */
	public static boolean consumeSoftKey() {
		if (isKeyPressed(131072) || isKeyPressed(262144)) {
			clearCounters();
			return true;
		}
		return false;
	}

	/**
	 * config.hy could not be read: without SMS details the game runs in trial mode.
	 */
	public static void onConfigError() {
		trialMode = true;
	}

	/**
	 * Asks for the world to be redrawn in full on the next frame.
	 */
	public static void refreshView() {
		bossSpawned = true;
	}

	/**
	 * The shared attack effect has finished; a script waiting on it (menuFocus 0) may go on.
	 */
	public static void onAttackEffectDone() {
		if (menuFocus == 0) {
			finished = true;
		}
	}

	public static void setLives(int count) {
		lives = count;
	}

	public static void setWeaponIcon(int icon) {
		weaponIcon = icon;
	}

	public static void setCameraLocked(boolean locked) {
		cameraLocked = locked;
	}

	public static void setAnchorMode(int mode) {
		anchorMode = mode;
	}

	/**
	 * A script thread has run to its end: nothing waits on it any more.
	 */
	public final void onScriptFinished() {
		menuFocus = -1;
		finished = false;
	}

	/**
	 * A dialog has closed: a merchant's dialog opens the shop.
	 */
	public final void resetScreen() {
		dialogOpen = false;
		if (shopMode) {
			shopMode = false;
			enterScreen();
			activeScreen.openShop();
		}
	}
}
