/*
 * Game is a full-screen canvas that keeps most of the game's shared state in static fields and
 * runs the per-frame logic. Each frame, updateFrame advances the enemy budget and the camera. In
 * mode 4 it also handles input, drawing, the round-end checks, actor processing and the player
 * lock, in a fixed order. Input is mapped to shortcut slots; pickSkillKey returns an action id,
 * and applyActionCommand turns that id into animations and placed effect actors. The two hit
 * checks copy anchor boxes into the same static scratch arrays and test them against every actor,
 * treating actor 0 as the player. Save data goes to named record stores, with one byte-array
 * record per section.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

public final class Game extends FullCanvas implements Runnable {

    /**
     * Used as the index into Unit.units for the unit whose animations the player's actions play.
     */
    public static int              frameTick;
    /**
     * appendPoint also uses this as the count of entries written to itemCounts.
     */
    public static int              cameraX;
    public static long             frameTime;
    public static String           statusText;
    /**
     * Drawing target passed to drawWorld, drawFade and GameObject.renderAll in updateFrame.
     */
    public static com.a.a.e.o      graphics;
    public static int              cameraX2;
    public static int              cameraY;
    /**
     * Bit mask filled by setFlag, one bit per index.
     */
    private static long            actorFlags;
    /**
     * The hit checks treat slot 0 as the player and cast every other non-null slot to Monster.
     */
    public static Entity[]         actors;
    public static Monster[]        actors2;
    /**
     * Filled by loadAnimData as [entry][frame][values], each value read with readVarUShort.
     */
    public static short[][][]      animData;
    public static GameSession      player;
    public static int              levelValue;
    public static int              expValue;
    private static int             direction;
    private static int             fadeTimer;
    public static com.a.a.l.f      recordFile;
    public static int              defaultSetting = 5;
    /**
     * updateFrame runs the play logic only when this equals 4.
     */
    public static int              gameMode = 18;
    public static final String[]   textTable;
    public static String           messageText;
    /**
     * Each row holds x, y, move duration, player facing and a value passed to setViewport;
     * enterLevel uses row 0 in auto mode and row level+1 otherwise.
     */
    public static int[][]          levelPositions;
    /**
     * Each row holds a display name, then map type, column count and hero x as decimal strings
     * that loadMapEntry parses.
     */
    public static final String[][] locationData;
    public static byte             mapType;
    public static int              mapCols;
    public static int              heroX;
    public static int              heroY;
    public static boolean          cameraLocked;
    public static int              frameSkip;
    public static boolean          canSave;
    public static boolean          autoMode;
    /**
     * pickSkillKey reads entries 5 to 8 as the four shortcut keys.
     */
    public static int[]            keyCodes;
    public static boolean          bossDefeated;
    /**
     * Growable buffer used by appendPoint; bufferSize holds its capacity.
     */
    public static short[]          itemCounts;
    public static int              bufferSize;
    /**
     * Fixed-capacity queue of up to 20 actor ids; bufferOffset holds how many are in use.
     */
    public static short[]          enemyOrder;
    public static int              bufferOffset;
    /**
     * Set whenever an action starts, and checked by most action paths so a new action cannot start
     * over a running one.
     */
    private static boolean         actionBusy;
    /**
     * While set, resolveHeroHitsNpc reports no hits and updateBusyState keeps the player locked.
     */
    public static boolean          dragging;
    /**
     * Each row holds tile file ids at its odd indices; switchTheme releases and loads only those
     * entries.
     */
    public static final byte[][]   paletteData;
    public static int              dragStartX;
    public static int[]            accessoryList;
    private static final byte[]    charMap;
    private static boolean         charReady;
    private static int             charIndex;
    private static int             lookupValue;
    public static boolean          busy;
    /**
     * Counts up each unfrozen frame and stops at 6; from then on updateEnemies runs every frame.
     */
    public static int              frameBudget;
    public static boolean          frozen;
    public static boolean          bossDone;
    /**
     * The six arrays below are scratch storage shared by both hit checks, so each call overwrites
     * the boxes the previous call left.
     */
    public static short[]          animFrames1;
    public static short[]          animFrames2;
    public static short[]          hitBoxA;
    public static short[]          hitBoxB;
    public static short[]          animFrames6;
    public static short[]          animFrames7;
    public String                  label;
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
                System.arraycopy(target.anims.getAnchorB(target.frameImage), 0, atkFrame, 0,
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
                                System.arraycopy(defender.anims.getAnchorA(defender.frameImage), 0, defFrame, 0,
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
                                    player.changeState(1, 1, true);
                                    if (player.actionState == -4) {
                                        continue;
                                    }
                                    player.stunned = true;
                                } else {
                                    // The stun length is the animation row width for the category
                                    // returned by getExpGain.
                                    int pauseDur = defender.anims.getRowWidth(animCategory);
                                    ((Monster) actors[i]).setStun(pauseDur);
                                    ((Monster) actors[i]).interrupt();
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
                                player.changeState(1, 1, true);
                                // When the player is defending, the hit still counts for the
                                // return value, but the stun and applyItem are skipped.
                                if (player.checkDefend()) {
                                    player.updateDefend();
                                    hit = true;
                                    continue;
                                }
                                player.updateDefend();
                                player.stunned = true;
                            } else {
                                int pauseDur = defender.anims.getRowWidth(animCategory);
                                ((Monster) actors[i]).setStun(pauseDur);
                                ((Monster) actors[i]).interrupt();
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
    private static com.a.a.e.p[] loadPrefabs(String path, int[] ids, int total) throws IOException {
        // Each loaded image goes to the slot matching its id's position in ids; slots whose id is
        // never reached below total stay null.
        com.a.a.e.p[] result = new com.a.a.e.p[ids.length];
        openResource2(path);
        for (int i = 0; i < total; i++) {
            // Entries that are not requested are skipped block by block, so the stream stays
            // aligned with the next entry.
            int idx = indexOfValue(i, ids);
            if (idx != -1) {
                result[idx] = readImage();
            } else {
                skipDataBlock();
            }
        }
        closeDataStream();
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
    private static void appendPoint(int v) {
        // When the count reaches capacity, the buffer grows to count + 5 and the existing entries
        // are copied over; for example, at capacity 10 with count 10 the new array has 15 slots,
        // the value goes to index 10, and the count becomes 11.
        if (cameraX >= bufferSize) {
            short[] old = new short[cameraX + 5];
            System.arraycopy(itemCounts, 0, old, 0, cameraX);
            itemCounts = new short[cameraX + 5];
            itemCounts = old;
            bufferSize = cameraX + 5;
        }
        itemCounts[cameraX] = (short) v;
        cameraX++;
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
            player.beginFrame(frameTime);
            // While a victory is pending, input is ignored until the player's unit finishes its
            // animation; then the success flow runs and the rest of the frame is skipped.
            if (player.victoryPending) {
                if (player.unit.finished) {
                    player.victoryPending = false;
                    runSuccessFlow();
                    return;
                }
            } else {
                handleInput();
            }
            // The world is drawn before the player update, and the tiles, fade and objects are
            // drawn after it.
            drawWorld(graphics);
            player.update();
            player.tick(System.currentTimeMillis());
            redrawTiles(cameraX2, cameraY);
            drawFade(graphics);
            GameObject.renderAll(graphics, cameraX2, cameraY);
            // Round-end checks such as death and stun recovery are paused while frozen or during a
            // pending victory.
            if (!frozen && !player.victoryPending) {
                tickRoundEnd();
            }
            processActors();
            paintEnemies();
            finishMove();
            prunePendingActors();
            // The lock is computed after actor processing and the move finish, so it reflects the
            // flags set earlier in this frame.
            updateBusyState();
            player.endFrame(frameTime);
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
        player.playAction(Unit.units[frameTick], nextCast, true);
        actionBusy = true;
        // State -4 marks the player as mid-action; the hit checks and updateBusyState both test
        // for it.
        player.actionState = -4;
        player.beginCast();
        // A dash drags 16 and a lunge drags 32, and computeSnapOffset is called after the drag
        // distance is set.
        if (player.canDash()) {
            dragging = true;
            dragStartX = 16;
            computeSnapOffset();
        } else if (player.canLunge()) {
            dragging = true;
            dragStartX = 32;
            computeSnapOffset();
            // Above skill level 9 a lunge also resets the player's motion.
            if (GameSession.skillLevel > 9) {
                player.resetMotion();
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
                dequeueAt(k);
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
        if (isKeyHeld(keyCodes[5])) {
            slot = 0;
        } else if (isKeyHeld(keyCodes[6])) {
            slot = 1;
        } else if (isKeyHeld(keyCodes[7])) {
            slot = 2;
        } else if (isKeyHeld(keyCodes[8])) {
            slot = 3;
        }
        if (slot == -1) {
            return -1;
        }
        // The shortcut row is page * 4 + slot, with column 0 holding the type and column 1 the
        // index; for example, page 1 slot 2 reads row 6.
        int slotType = GameSession.shortcuts[0 + player.skillPage * 4 + slot][0];
        int slotIndex = GameSession.shortcuts[slot + player.skillPage * 4][1];
        switch (slotType) {
        case 0:
            break;
        // Type 1 is a skill. A ready skill costs rage, is marked not ready, and returns its index
        // + 1 as the action id; a skill that is not ready instead starts a cast if no action is
        // running.
        case 1:
            if (!player.skillsEnabled) {
                queueMessage("\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd\uff01", 1);
                return -1;
            }
            if (player.skills[slotIndex].ready) {
                int fnCost = player.skillCost(slotIndex);
                if (player.rage >= fnCost) {
                    player.rage -= fnCost;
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
            if (!player.itemsEnabled) {
                queueMessage("\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\uff01", 1);
                return -1;
            }
            if (ItemTimer.timerArmed) {
                if (player.useItem(slotIndex)) {
                    ItemTimer.timerArmed = false;
                    if (player.lastItem == 41) {
                        return 26;
                    }
                    if (player.lastItem == 39) {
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
                player.playAction(Unit.units[frameTick], getCast, true);
                actionBusy = true;
                player.actionState = -4;
                // Action 7 drags 64, four times the dash distance in startCast.
                dragStartX = 64;
                dragging = true;
                computeSnapOffset();
                player.resetMotion();
                player.setLastAction(action);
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
                player.playAction(Unit.units[frameTick], thrown, true);
                actionBusy = true;
                player.actionState = -4;
                player.setLastAction(action);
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
                ActorQueue.actors[4].placeAt(player.posX, player.posY + 1, angle);
                ActorQueue.actors[4].setShape(Unit.units[GameSession.effectUnit].anims, 9, false, false);
                ActorQueue.actors[4].reset();
                clearActorFlags2();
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
                player.playAction(Unit.units[frameTick], getCast, true);
                actionBusy = true;
                player.actionState = -4;
                player.setLastAction(action);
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
                player.playAction(Unit.units[frameTick], thrown, true);
                actionBusy = true;
                player.actionState = -4;
                boolean ready = false;
                int x = player.posX;
                int y = player.posY;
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
                    player.applyEffect(27, 16, true);
                    ActorQueue.actors[0].placeAt(x, y, angle);
                    ActorQueue.actors[0].setShape(Unit.units[GameSession.effectUnit].anims, frame, flipV, flipH);
                    ActorQueue.actors[0].reset();
                    clearActorFlags2();
                }
            }
            return;
        // Actions 16, 17 and 25 come from item use; they change state without checking actionBusy
        // and do not set it.
        case 16:
            player.changeState(0, 12, true);
            return;
        case 17:
            player.changeState(0, 12, true);
            // Action 17 also puts actor 1 into the same animation state, when that slot is filled.
            if (actors[1] != null) {
                ((Monster) actors[1]).setAnimState(0, 12, true);
            }
            return;
        case 25:
            player.applyEffect(25, 3, false);
            player.changeState(0, 12, true);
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
                player.playAction(Unit.units[frameTick], getCast, true);
                actionBusy = true;
                player.actionState = -4;
            }
            return;
        // Actions 9, 10 and 12 differ only in their effects and all play the animation at
        // actionTable[9][0].
        case 9:
            if (!actionBusy) {
                player.applyEffect(27, 16, true);
                player.applyEffect(9, 5, false);
                getCast = GameSession.actionTable[9][0];
                player.playAction(Unit.units[frameTick], getCast, true);
                actionBusy = true;
                player.actionState = -4;
            }
            return;
        case 10:
            if (!actionBusy) {
                player.applyEffect(10, 0, false);
                getCast = GameSession.actionTable[9][0];
                player.playAction(Unit.units[frameTick], getCast, true);
                actionBusy = true;
                player.actionState = -4;
            }
            return;
        case 12:
            if (!actionBusy) {
                player.applyEffect(27, 16, true);
                player.applyEffect(12, 9, false);
                getCast = GameSession.actionTable[9][0];
                player.playAction(Unit.units[frameTick], getCast, true);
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
                player.playAction(Unit.units[frameTick], cast, true);
                actionBusy = true;
                player.actionState = -4;
                // Unlike action 2, this places effect actor 4 two pixels above the player's
                // position, and it does not call clearActorFlags2.
                ActorQueue.actors[4].placeAt(player.posX, player.posY - 2, angle);
                ActorQueue.actors[4].setShape(Unit.units[GameSession.effectUnit].anims, 9, false, false);
                ActorQueue.actors[4].reset();
                player.applyEffect(12, 16, true);
            }
            return;
        default:
            return;
        }
    }
    
    /**
     * Loads an image, returning null on failure.
     */
    public static com.a.a.e.p openSpriteSheet(String name) {
        com.a.a.e.p img = null;
        try {
            // Any exception while loading leaves the result null, so callers must handle a null
            // image.
            img = com.a.a.e.p.aY(name);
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
                || player.facing == -5 || player.inDialog) {
            player.locked = true;
            return;
        }
        player.locked = false;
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
            recordFile = com.a.a.l.f.d(name, true);
            num = recordFile.ky();
        } catch (Exception e) {
            try {
                recordFile.kx();
            } catch (Exception e2) {
            }
            return enonline;
        } catch (Throwable e) {
            try {
                recordFile.kx();
            } catch (Exception e2) {
            }
            throw e;
        }
        // A value below 1 from ky gives false; otherwise the result is true.
        if (num < 1) {
            try {
                recordFile.kx();
            } catch (Exception e) {
            }
        } else {
            try {
                recordFile.kx();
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
            if (isHeroKind(a)) {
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
            recordFile = com.a.a.l.f.d(name, true);
            int num = recordFile.ky();
            // An empty store gets its data added as a new record with g; otherwise record 1 is
            // overwritten with b.
            if (num < 1) {
                isEmpty = true;
            }
            if (name.equals("KeyValue_hytx")) {
                byte[] data = saveOptions();
                if (isEmpty) {
                    recordFile.g(data, 0, data.length);
                } else {
                    recordFile.b(1, data, 0, data.length);
                }
            } else if (name.equals("Loader_hytx")) {
                byte[] data = saveCounters();
                if (isEmpty) {
                    recordFile.g(data, 0, data.length);
                } else {
                    recordFile.b(1, data, 0, data.length);
                }
            } else if (name.equals("SMS_HYTX_ZHAOYUN")) {
                byte[] data = saveLevelHeader();
                if (isEmpty) {
                    recordFile.g(data, 0, data.length);
                } else {
                    recordFile.b(1, data, 0, data.length);
                }
            } else {
                // The general case writes seven sections to records 1 to 7. Record i is
                // overwritten when i is at most the existing count and appended otherwise, so a
                // new store receives them in order.
                for (int i = 1; i < 8; i++) {
                    byte[] cs = null;
                    switch (i) {
                    case 1:
                        cs = saveUnits();
                        break;
                    case 2:
                    	cs = saveFlags();
                        break;
                    case 3:
                        cs = saveLevelList();
                        break;
                    case 4:
                    	cs = saveEntities();
                        break;
                    case 5:
                        // The player's position is copied into these fields, narrowed to short,
                        // before saveGameState is called.
                        levelValue = (short) player.unit.x;
                        expValue = (short) player.unit.y;
                        System.out.println("bbbbbbbb");
                        cs = saveGameState();
                        break;
                    case 6:
                    	cs = saveTileData();
                        break;
                    case 7:
                        cs = saveMapData();
                        break;
                    default:
                        break;
                    }
                    if (cs != null) {
                        if (i <= num) {
                            recordFile.b(i, cs, 0, cs.length);
                        } else {
                            recordFile.g(cs, 0, cs.length);
                        }
                    }
                }
            }
            // The store is closed before the recursive save below reopens a different store into
            // recordFile.
            recordFile.kx();
            // After a save to either numbered slot store, the player's score is copied into
            // accessoryList[0] or [1] and the counters store is saved again.
            if (name.equals("Zhaoyun_1_hytx")) {
                accessoryList[0] = player.score;
                saveRecordStore("Loader_hytx");
            } else if (name.equals("Zhaoyun_2_hytx")) {
                accessoryList[1] = player.score;
                saveRecordStore("Loader_hytx");
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so the method always returns true.
            e.printStackTrace();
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
            int idx = GameSession.actionTable[4][player.directionIndex()];
            // Because of short-circuiting, anyEnemyMoved runs only when no unit moved, and
            // updateNodes runs only when neither moved.
            if (!updateMovingUnits() && !anyEnemyMoved()) {
                updateNodes();
            }
            // The stun clears once the unit finishes that recovery animation.
            if (player.unit.actionId == idx && player.unit.finished) {
                player.stunned = false;
            }
            // Only a health of exactly 0 triggers onDeath.
            if (player.health == 0) {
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
        setTransition(cameraX2, cameraY, frameSkip, false);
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
    
    /**
     * Stores the pending value and picks the next lookup value.
     */
    private static final void setPendingOp(int value) {
        direction = value;
        busy = true;
        fadeTimer = 0;
        // When charReady is set, a new index is drawn with randomBetween(0, 4).
        if (charReady) {
            charIndex = randomBetween(0, 4);
        }
        // An index of -1 leaves lookupValue unchanged.
        if (charIndex != -1) {
            lookupValue = charMap[charIndex];
        }
    }
    
}
