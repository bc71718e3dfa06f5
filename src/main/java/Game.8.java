/*
 * Runs the map side of a tile-based game on a full-screen canvas: loading resources, entering a
 * map, scrolling the camera, firing map events and packing game state into byte arrays. All state
 * is held in static fields shared between the methods, so the order of calls matters. enterMap
 * loads objects, tiles and the scene buffer before it builds the viewport, binds triggers and
 * places the player. After that, checkEvents and updateCamera run against that state on each
 * frame. The serialize methods each write one part of the state with DataOutputStream and hand
 * back the raw bytes.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * Keeps nearly all game state in static fields, so the helpers read and write the same values
 * whichever instance calls them.
 */
public final class Game extends FullCanvas implements Runnable {
    public static int currentActor;
    public static int stageFlag;
    /**
     * Width in pixels of the area the map covers, set by computeViewport; it is 320 or less.
     */
    private static int viewWidth;
    private static boolean backupRequest;
    public static int eventQueueSize;
    public static short[][] trapData;
    public static int mapWidth;
    public static long frameTime;
    public static String infoText;
    /**
     * Scene buffer built once by initBuffer and dropped by clearSceneBuffer; sceneGraphics is
     * taken from it.
     */
    private static com.a.a.e.p scene;
    private static com.a.a.e.o sceneGraphics;
    /**
     * Buffer width in pixels computed by initBuffer, despite the name.
     */
    private static int widthShift;
    private static int heightShift;
    public static boolean needFillBuffer;
    private static int viewHeight;
    /**
     * Set to 1 by computeViewport when the map is narrower than the screen and was centred
     * horizontally, otherwise 0.
     */
    private static int offsetDown;
    /**
     * Same as offsetDown, but set when the map is shorter than the screen and was centred
     * vertically.
     */
    private static int offsetUp;
    public static int scrollX;
    public static int scrollY;
    /**
     * startX/startY and limitX/limitY are the scroll bounds computed by computeViewport; for a map
     * smaller than the screen each start and limit pair holds one equal negative offset.
     */
    private static int startX;
    private static int limitX;
    private static int startY;
    private static int limitY;
    private static int viewTo;
    private static int maxW;
    private static int maxH;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileShift;
    public static Sprite[] Players;
    public static Enemy[] Enemys;
    private static MapObject cursorDialog;
    /**
     * Target scroll position for the camera, despite the names; updateCamera sets moveId and
     * moveTo from cursorDialog when viewTo is 0, and moveOffsetX is the per-frame window it
     * allows.
     */
    private static int moveId;
    private static int moveTo;
    private static int moveOffsetX;
    public static Player player;
    public static MapObject world;
    public static int storyIndex;
    public static int storyStage;
    public static int storyStep;
    public static boolean storyFlag;
    private static int HeroMoving;
    public static boolean pendingRedraw = false;
    public static int[] selectedSlots = new int[2];
    public static int progress = 0;
    /**
     * Starting mode; updatePending treats modes 22 and 7 as special cases.
     */
    public static int gameMode = 18;
    public static final com.a.a.e.l displayManager;
    public static int frameCount;
    public static boolean autoSave;
    public static byte keyMode;
    public static boolean bgmEnabled;
    public static int lastKeyCode;
    public static String[] battlefieldNames;
    public static int battlefieldCount;
    public static int battleRecord;
    public static int scrollSpeed;
    public static boolean battleMenuOpen;
    public static boolean singleBattlefield;
    public static final int[] defaultKeys;
    public static int[] keyBindings;
    public static int selectedMenu;
    public static boolean menuEnabled;
    /**
     * Events queued before entering a map; enterMap flushes the first eventQueueSize entries and
     * then resetEventQueue replaces the array.
     */
    public static short[] eventQueue;
    public static int eventQueueCapacity;
    public static boolean smoothCamera;
    public static boolean showEvent;
    public static boolean loadingScreen;
    public static int optionSound;
    public static int optionMusic;
    public static int optionTextSpeed;
    public static int optionBattleSpeed;
    public static int optionGrid;
    public static int optionAnimation;
    public static int turnCount;
    public static int[] statistics;
    public static boolean eventsPaused;
    private static int animHold;
    private static int animTotal;
    public static boolean menuOpen;
    public static boolean stageCleared;
    public static boolean eventLocked;
    private static int animStep;
    private static int menuAlign;
    private static boolean dialogPending;
    public static boolean actionPending;
    private static int[] movePending;
    private static int[] cursorPositions;
    public static int selectedIndex;
    public int frameIndex;
    public int tickIndex;
    public long sceneStartTime;
    public String label;
    public com.a.a.e.p bannerImage;
    public com.a.a.e.p[] faceImages;
    public com.a.a.e.p statusIcon;
    public com.a.a.e.p background;
    public com.a.a.e.p[] Lv10;
    public com.a.a.e.p[] cellImages = new com.a.a.e.p[6];
    public com.a.a.e.p[] iconImages = new com.a.a.e.p[5];
    public com.a.a.e.p[] cardImages = new com.a.a.e.p[2];
    /**
     * Cleared by checkEvents on any frame where a battle, activate or inspect object was touched,
     * and set again only after a frame with none of them, so those objects fire once per approach.
     */
    private boolean eventReady = true;
    public boolean gridVisible = false;

    // Binds every trigger object to the matching rows of the trigger table.
    private static void bindTriggers() {
        // With no trigger table nothing is bound; every table row whose column 3 equals the
        // object's eventData[1] is bound, so duplicate rows bind the same object more than once.
        if (Player.triggerTable != null) {
            for (int i = 0; i < MapObject.count; i++) {
                MapObject object = MapObject.objects[MapObject.order[i]];
                if (isTriggerObject(object)) {
                    for (int j = 0; j < Player.triggerTable.length; j++) {
                        if (Player.triggerTable[j][3] == object.eventData[1]) {
                            bindTrigger(object, j, 0);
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
        if (!eventsPaused && !EventSystem.busy) {
            int handled = 0;
            for (int i = 0; i < MapObject.count; i++) {
                MapObject object = MapObject.objects[MapObject.order[i]];
                if (object.active) {
                    // Kind 0 fires on touch once the item in eventData[3] is held, or at once when
                    // eventData[3] is -1.
                    if (object.eventData[0] == 0) {
                        if (isTouching(player.body, object, 0)
                                && (object.eventData[3] == -1 || player.findItem(object.eventData[3]) >= 0)) {
                            // The object is marked -1 before the item check, so it never fires
                            // again even when the player already holds the item and no menu opens.
                            object.eventData[0] = -1;
                            if (player.findItem(Player.itemFor(object.eventData[1])) < 0) {
                                Player.targetEvent = object.eventData[1];
                                player.state = player.idleState();
                                pauseActors();
                                showEvent = false;
                                switchMenu(0, Player.targetEvent);
                                // Breaking ends the scan with handled still 0, so eventReady comes
                                // out true for this frame.
                                break;
                            }
                        }
                    } else if (object.eventData[0] == 2) {
                        // Kind 2 needs the action binding or key code 65536 held while touching,
                        // and it is not spent, so it can open its menu again on a later press.
                        if ((isKeyHeld(keyBindings[4]) || isKeyHeld(65536)) && isTouching(player.body, object, 0)
                                && player.findItem(Player.itemFor(object.eventData[1])) < 0) {
                            Player.targetEvent = object.eventData[1];
                            player.state = player.idleState();
                            pauseActors();
                            showEvent = false;
                            switchMenu(0, Player.targetEvent);
                            break;
                        }
                    } else if (object.eventData[0] == 1) {
                        // Kind 1 touches in mode 1; without the action key, or while locked, busy
                        // or missing the stage flag, it only shows the object's dialog, and only
                        // when no menu is open and events are not locked.
                        if (isTouching(player.body, object, 1)) {
                            if (!isKeyHeld(keyBindings[4]) && !isKeyHeld(65536) || eventLocked || player.busy
                                    || !hasFlag(stageFlag)) {
                                if (!eventLocked && !menuOpen) {
                                    dialogPending = true;
                                    Player.dialogId = object.eventData[1];
                                    showDialog(Player.currentDialog());
                                }
                            } else {
                                Player.dialogId = object.eventData[1];
                                // With the action key and all conditions met, a scripted object
                                // runs its script and becomes the player's target; an object
                                // without a script cancels the player's current action.
                                if (object.script == null) {
                                    player.cancelAction();
                                } else {
                                    runScript(object.script);
                                    player.target = object;
                                    player.state = player.idleState();
                                }
                            }
                        }
                    } else {
                        // Kind 3 opens the battlefield menu, but only when eventReady allows it.
                        if (object.eventData[0] == 3 && !object.disabled) {
                            if (!isTouching(player.body, object, 0)) {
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
                                clearInput();
                                Menu.show("`sH\u8bf7\u9009\u62e9\u6218\u573a", options, 156, 18, false);
                                handled = 1;
                                continue;
                            }
                        } else {
                            if (object.eventData[0] != 40 || object.disabled) {
                                // Kind 4 needs the action key and touch, and passes only when
                                // useItem(eventData[1], 1) returns 1; it is then spent, plays
                                // action 0 and stops blocking.
                                if (object.eventData[0] == 4) {
                                    if (!isKeyHeld(keyBindings[4]) && !isKeyHeld(65536)
                                            || !isTouching(player.body, object, 0) || object.eventData[0] != 4
                                            || player.useItem(object.eventData[1], 1) != 1) {
                                        continue;
                                    }
                                    object.eventData[0] = -1;
                                    object.setAction(0, true);
                                    object.blocking = false;
                                    continue;
                                }
                                // Kind 6 warps: it scrolls to the current position, turns the
                                // player to eventData[4] and warps with eventData[1], [2], [3] and
                                // [5] plus the object's warpDirection.
                                if (object.eventData[0] == 6 && !object.disabled) {
                                    if (isTouching(player.body, object, 0)) {
                                        scrollTo(scrollX, scrollY, scrollSpeed, false);
                                        player.setDirection(object.eventData[4]);
                                        warp(object.eventData[1], object.eventData[2], object.eventData[3],
                                                object.eventData[5], object.warpDirection, false);
                                    }
                                    continue;
                                }
                                // Kind 17 uses eventData[2] as a switch latch: 0 flips a type 25
                                // object between actions 0 and 1 and sets the latch to 1, and -1
                                // only moves it from action 0 to 1.
                                if (object.eventData[0] == 17 && !object.disabled) {
                                    if (isTouching(player.body, object, 0)) {
                                        if (object.eventData[2] == 0) {
                                            if (object.type == 25 && object.action == 0) {
                                                object.setAction(1, true);
                                            } else if (object.type == 25 && object.action == 1) {
                                                object.setAction(0, true);
                                            }
                                            // The latch stops the switch from flipping on every
                                            // frame the player stands on it.
                                            object.eventData[2] = 1;
                                            continue;
                                        }
                                        if (object.eventData[2] == -1 && object.type == 25 && object.action == 0) {
                                            object.setAction(1, true);
                                        }
                                        continue;
                                    }
                                    // Stepping off resets a latch of 1 to 0, so the next touch
                                    // flips the switch again, while -1 stays one-way.
                                    if (object.eventData[2] == 1) {
                                        object.eventData[2] = 0;
                                    }
                                }
                                continue;
                            }
                            // From here eventData[0] is 40 on an enabled object: type 43 is
                            // activated and type 7 is inspected, both with eventData[2].
                            if (!isTouching(player.body, object, 0)) {
                                continue;
                            }
                            if (eventReady && object.type == 43) {
                                activateObject(object, object.eventData[2]);
                                handled = 1;
                                continue;
                            }
                            if (eventReady && object.type == 7) {
                                inspectObject(object, object.eventData[2]);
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
     * Writes an int header and then five shorts per filled member slot. Returns null if writing
     * throws.
     */
    private static byte[] serializeMembers() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int memberCount = player.memberCount();
            int count = Player.memberCapacity - memberCount;
            for (int i = 0; i < 3; i++) {
                if (player.members[i] == null) {
                    count--;
                }
            }
            // The header holds count times five, one for each short of a member record.
            out.writeInt(count * 5);
            for (int i = 0; i < Player.memberCapacity; i++) {
                if (player.members[i] != null) {
                    out.writeShort(i);
                    // Type and variant are packed as type*1000+variant, for example type 3 with
                    // variant 12 gives 3012; the pair stays separable only while variant is below
                    // 1000.
                    out.writeShort(player.members[i].type * 1000 + player.members[i].variant);
                    out.writeShort(player.members[i].level);
                    out.writeShort(player.members[i].exp);
                    out.writeShort(player.members[i].hp);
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
            for (int i = 0; i < player.flags.length; i++) {
                out.writeShort(player.flags[i]);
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
            out.writeInt(player.objectCount);
            for (int i = 0; i < player.objectCount; i++) {
                out.writeShort(player.objectIds[i]);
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
                out.writeInt(player.quests[i].id);
                out.writeInt(player.quests[i].kind);
                out.writeUTF(player.quests[i].name);
                out.writeUTF(player.quests[i].description);
                out.writeInt(player.quests[i].state);
                out.writeBoolean(player.quests[i].done);
                int goalCount = player.quests[i].goalCount;
                out.writeInt(goalCount);
                for (int j = 0; j < goalCount; j++) {
                    out.writeInt(player.quests[i].goalTypes[j]);
                    out.writeInt(player.quests[i].goalIds[j]);
                    out.writeInt(player.quests[i].goalTargets[j]);
                    out.writeInt(player.quests[i].goalProgress[j]);
                }
                out.writeInt(player.quests[i].rewardMoney);
                out.writeInt(player.quests[i].rewardExp);
                int rewardCount = player.quests[i].rewardItemCount;
                out.writeInt(rewardCount);
                for (int k = 0; k < rewardCount; k++) {
                    out.writeInt(player.quests[i].rewardItems[k][0]);
                    out.writeInt(player.quests[i].rewardItems[k][1]);
                    out.writeInt(player.quests[i].rewardItems[k][2]);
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
     * Writes story position, player stats and position, counters, every Unit3 value as a short,
     * and finally the player name; returns null on failure.
     */
    private static byte[] serializeProgress() {
        byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(storyIndex);
            out.writeInt(storyStage);
            out.writeInt(storyStep);
            out.writeBoolean(storyFlag);
            out.writeInt(player.money);
            out.writeInt(player.score);
            out.writeInt(player.experience);
            out.writeInt(player.posX);
            out.writeInt(player.posY);
            out.writeInt(player.mapId);
            out.writeInt(player.direction);
            out.writeInt(player.speed);
            out.writeInt(player.steps);
            out.writeInt(progress);
            out.writeInt(battlefieldCount);
            out.writeInt(battleRecord);
            out.writeInt(player.battles);
            out.writeInt(lastKeyCode);
            out.writeInt(turnCount);
            for (int i = 0; i < Unit3.values.length; i++) {
                out.writeShort(Unit3.values[i]);
            }
            // A null name is written as an empty UTF string, so the record always ends with a
            // string field.
            if (player.name != null) {
                out.writeUTF(player.name);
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
            for (int i = 0; i < Player.exchangeTable.length; i++) {
                out.writeShort(Player.exchangeTable[i][0]);
                out.writeShort(Player.exchangeTable[i][1]);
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
            for (int i = 0; i < Player.mapMemory.length; i++) {
                for (int j = 0; j < Player.mapMemory[i].length; j++) {
                    out.writeByte(Player.mapMemory[i][j]);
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
                out.writeInt(keyBindings[i]);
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
            for (int i = 0; i < statistics.length; i++) {
                out.writeInt(statistics[i]);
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
            out.writeInt(optionSound);
            out.writeInt(optionMusic);
            out.writeInt(optionTextSpeed);
            out.writeInt(optionBattleSpeed);
            out.writeInt(Options.level);
            out.writeInt(optionGrid == 0 ? 0 : 1);
            out.writeInt(optionAnimation == 0 ? 0 : 1);
            out.writeBoolean(Options.enabled);
            // The flag count goes in a single byte, so more than 255 flags would not be counted
            // correctly.
            out.writeByte(Options.flags.length);
            for (int i = 0; i < Options.flags.length; i++) {
                out.writeByte(Options.flags[i]);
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
            changeScreen(mapWidth);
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
                enterScene(0);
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
            // HeroMoving states 2 and 3 are reset and the current state is reloaded.
            if (HeroMoving == 2 || HeroMoving == 3) {
                HeroMoving = 0;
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
        if (isKeyHeld(131072)) {
            bgmEnabled = true;
            keyMode = 2;
            changeScreen(0);
        } else if (isKeyHeld(262144)) {
            bgmEnabled = false;
            keyMode = 0;
            changeScreen(0);
        }
    }

    private static void clearPendingQueue() {
        for (int i = 0; i < movePending.length; i++) {
            movePending[i] = 0;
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
            trapData = new short[length][];
            dis.skip(length * 2);
            for (int i = 0; i < length; i++) {
                short strCount = readVarUShort(dis);
                trapData[i] = new short[strCount];
                System.out.println("i:" + i + "  strCount:" + strCount);
                for (int j = 0; j < strCount; j++) {
                    trapData[i][j] = readVarUShort(dis);
                    System.out.println("data:" + trapData[i][j]);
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
        if (scene == null) {
            // Screen size plus a two-tile margin, rounded to whole tiles
            widthShift = (tileWidth << 1) + 320 - 1 & ~(tileWidth - 1);
            heightShift = (tileHeight << 1) + 240 - 1 & ~(tileHeight - 1);
            // The rounded sizes are passed to T, and the graphics for drawing come from the
            // result.
            scene = com.a.a.e.p.T(widthShift, heightShift);
            sceneGraphics = scene.ij();
            needFillBuffer = true;
        }
    }

    private static void clearSceneBuffer() {
        // Dropping both references lets the next initBuffer call build a new buffer.
        sceneGraphics = null;
        scene = null;
        needFillBuffer = false;
    }

    private static void computeViewport() {
        startX = 0;
        startY = 0;
        // Scroll limits are map size minus screen minus one; for example maxW 40 with tileShift 4
        // gives 640 - 321 = 319.
        limitX = (maxW << tileShift) - 320 - 1;
        limitY = (maxH << tileShift) - 240 - 1;
        if (maxW << 4 <= 320) {
            // Map narrower than the screen: center it
            viewWidth = maxW << 4;
            // A map 12 tiles wide is 192 pixels, so the offset is -(128 >> 1) = -64; start, limit
            // and scroll are all pinned to it, which keeps the map centred.
            int offset = (320 - viewWidth >> 1) * -1;
            limitX = offset;
            startX = offset;
            scrollX = offset;
            offsetDown = 1;
        } else {
            viewWidth = 320;
            offsetDown = 0;
        }
        if (maxH << 4 <= 240) {
            viewHeight = maxH << 4;
            int offset = (240 - viewHeight >> 1) * -1;
            limitY = offset;
            startY = offset;
            scrollY = offset;
            offsetUp = 1;
        } else {
            viewHeight = 240;
            offsetUp = 0;
        }
        // 清除画布
        fillScreen(sceneGraphics, 0);
    }

    private static void updateCamera() {
        // When viewTo is 0 the camera targets cursorDialog minus half the 320 by 240 screen, which
        // puts it in the centre.
        if (viewTo == 0) {
            moveId = cursorDialog.x - 160;
            moveTo = cursorDialog.y - 120;
            moveOffsetX = scrollSpeed;
        }
        // A backup request jumps straight to the target once and asks for the whole buffer to be
        // refilled.
        if (backupRequest) {
            backupRequest = false;
            scrollX = moveId;
            scrollY = moveTo;
            needFillBuffer = true;
        } else {
            if (smoothCamera) {}
            // Otherwise selectLimitedValue receives the target together with a window of
            // moveOffsetX around the current scroll on each axis.
            scrollX = selectLimitedValue(moveId, scrollX - moveOffsetX, scrollX + moveOffsetX);
            scrollY = selectLimitedValue(moveTo, scrollY - moveOffsetX, scrollY + moveOffsetX);
        }
        // Clamping runs on both paths, after the new position has been chosen.
        clampCamera();
    }

    private static void resetKeyBindings() {
        // keyBindings must be at least as long as defaultKeys, or the copy throws.
        System.arraycopy(defaultKeys, 0, keyBindings, 0, defaultKeys.length);
    }

    private void startGame() {
        selectedIndex = -1;
        Lv10 = new com.a.a.e.p[2];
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
            loadSaveData(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursorPositions[0] = 0;
        cursorPositions[1] = 0;
        cursorPositions[2] = 0;
        cursorPositions[3] = 0;
        selectedMenu = 1;
        // Makes the next updatePending call switch to screen 8 and open menu 0.
        gridVisible = true;
        refreshMenu();
        startLoading(false);
    }

    private void loadImages() {
        // Scroll and video data load before any images, and the world object is created only after
        // Unit3 data is loaded.
        loadScrollData();
        loadVideoData();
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
        faceImages = new com.a.a.e.p[8];
        for (int i = 0; i < 8; i++) {
            faceImages[i] = openSpriteSheet("/h/" + i + ".png");
        }
        Unit3.load("/ed.hy");
        createWorld();
        loadMagImages();
    }

    private static void createWorld() {
        world = new MapObject();
    }

    private static void setup() {
        setupResources();
    }

    private static void createPlayer() {
        player = new Player();
    }

    private void enterMap() {
        // Records the entry time, then resets the stage flags before loading map 49.
        sceneStartTime = frameTime;
        singleBattlefield = true;
        menuEnabled = true;
        selectedMenu = -1;
        stageCleared = false;
        eventLocked = false;
        MapObject.loadAll(49);
        loadMap(49);
        // The tileset id is read from MapObject after loadAll, so the objects must load first.
        loadTileset(MapObject.tilesetId);
        initBuffer();
        computeViewport();
        // Triggers are bound and objects reset only after the viewport and layers exist.
        initLayers();
        bindTriggers();
        resetObjects();
        // A new player is built on the start object the first time; later entries reattach the
        // existing one.
        if (player == null) {
            player = new Player(MapObject.objects[Player.startObject]);
        } else {
            player.attach(MapObject.objects[Player.startObject]);
        }
        player.body.disabled = false;
        player.setPosition(MapObject.objects[Player.startObject].x, MapObject.objects[Player.startObject].y);
        // Saved state is restored only when requested, and the request flag is cleared below.
        if (Player.restoreState) {
            player.restore();
        }
        player.refresh();
        // Only slot 0 of the two-slot array is filled, and it holds the player.
        Players = new Sprite[2];
        Players[0] = player;
        currentActor = 0;
        battlefieldCount = 0;
        Player.initialized = true;
        Player.restoreState = false;
        focusObject(MapObject.objects[0], false, true);
        initEnemies();
        // Queued events are flushed before the queue is replaced; reversing the two calls would
        // drop them.
        flushEvents(eventQueueSize, eventQueue);
        resetEventQueue();
    }

    private static void resetEventQueue() {
        eventQueue = null;
        // Starts a new queue with room for five events and none queued.
        eventQueue = new short[5];
        eventQueueCapacity = 5;
        eventQueueSize = 0;
    }

    private static void resetEnemyMarks() {
        // Does nothing when no enemies exist.
        if (Enemys != null) {
            for (int i = 0; i < Enemys.length; i++) {
                Enemys[i].marked = false;
            }
        }
    }

    public static ObjectInfo currentObjectInfo() {
        // Uses leaderIndex directly as an index into MapObject.objects, so it must point at a
        // loaded object.
        return MapObject.objects[Player.leaderIndex].info;
    }
}
