/*
 * Hosts a full-screen game canvas whose static fields hold the shared game state that the helpers
 * read and write: the player session, actor arrays, menu and dialog flags, and timing values.
 * loadRecord opens a record store by name and routes each stored record to a matching loader.
 * Combat helpers check unit sides, visibility and hit rectangles, drive monster attacks and state
 * changes, and measure distance with a cheap integer approximation. Drawing helpers paint framed
 * bars, a full-screen gray fill and a centered wait box, and several methods move between screens
 * through changeScreen.
 */
import com.solravia.midp.lcdui.Graphics;
import com.solravia.midp.lcdui.TextFont;
import com.solravia.midp.storage.RecordFile;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Game extends FullCanvas implements Runnable {
    public static int actionCounter;
    public static int mapWidth;
    /**
     * Current time stamp. showGainMessage copies it into lastTickTime, and autoAttack passes it to
     * the monster timer check.
     */
    public static long frameTime;
    public static String statusText;
    public static String statusText2;
    public static ColorUtil hud;
    /**
     * May be null. switchMenu returns early in that case, after it has already updated the stage
     * and menuFocus.
     */
    public static ScriptVm battleView;
    private static int mapHeight;
    /**
     * autoAttack scans these for the first non-null, visible target.
     */
    public static Combatant[] actors;
    /**
     * Indexed by a unit's effectIndex in canAttack and updateMonsterState. Any non-negative
     * effectIndex must therefore lie within this array.
     */
    public static Monster[] actors2;
    public static EffectManager effects;
    public static GameSession player;
    public static long lastTickTime;
    public static boolean dialogOpen2;
    public static RecordFile recordFile;
    public static int menuIndex = 0;
    public static int menuStep = 1;
    public static int menuOffset = 0;
    /**
     * getDelayMillis reads delayValues[delayIndex] as seconds only while delayIndex is below
     * delayCount. Otherwise it falls back to 2000 ms. Entries are bytes, so the most a single
     * entry can give is 127 seconds.
     */
    public static int delayCount = 1;
    public static int delayIndex = 0;
    public static byte[] delayValues = new byte[5];
    /**
     * Slot 0 holds the id that switchMenu copies into actionCounter and starts battleView with.
     */
    public static int[] lastIds = new int[2];
    public static int gameMode = 18;
    /**
     * collected starts equal to collectGoal, so drawFade paints nothing until collected is set
     * below collectGoal.
     */
    public static int collected = 4;
    public static int collectGoal = 4;
    /**
     * These are blank finals, so each one is assigned exactly once when the class initializes.
     */
    public static final TextFont font;
    public static final int charWidth;
    public static final String[] messages;
    public static String tipText;
    public static int menuCursor;
    private static int saveSlot;
    public static int menuFocus;
    public static boolean inCutscene;
    public static boolean inDialog;
    public static boolean inMenu;
    public static boolean actionPending;
    public static int tipMode;
    public static boolean busy;
    public static int frameBudget;
    private static int pngSignature1;
    private static int pngSignature2;
    private static int ihdrType;
    /**
     * collides copies each unit's anchor data into these two arrays. Their lengths set how many
     * values are copied, so the source arrays must be at least that long.
     */
    public static short[] animFrames1;
    public static short[] animFrames2;
    /**
     * collides writes one corner point (two shorts) into each of these four arrays. They are
     * shared by every call, so overlapping calls would overwrite each other's corners.
     */
    public static short[] hitBoxA;
    public static short[] hitBoxB;
    public static short[] animFrames6;
    public static short[] animFrames7;
    public String label;
    private boolean confirmed;
    /**
     * Filled with Combatant objects by addSprite and scanned by containsSprite.
     */
    public Vector eventList = new Vector();
    public ForgeMenu gameRef;

    /**
     * Sets busy first. A fresh start (resume false) may show a random tip, switches to screen 22
     * and passes 1 to setPendingOp. A resume calls ColorUtil.reset, clears frameBudget and passes
     * 0 instead.
     */
    public static void startLoading(boolean resume) {
        int zero = 0;
        busy = true;
        if (!resume) {
            // A tip box is shown only when tipMode is exactly -1.
            if (tipMode == -1) {
                tipText = randomTip();
                ColorUtil.showMessageBox("\u771f\u4e09\u56fd\u4e4b\u65e0\u53cc\u6218\u8bb0", tipText, 5, 24, 310, 240, 11534202, false);
            }
            changeScreen(22);
        } else {
            ColorUtil.reset();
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
        // Passes the first and last valid index to randomBetween, so the upper bound grows
        // automatically when a tip is added.
        return strings[randomBetween(0, strings.length - 1)];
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
        return strings[randomBetween(0, strings.length - 1)];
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
            statusText2 = new StringBuffer().append("\u83b7\u5f97 ").append(Unit3.getName(itemType, itemId)).append("\u5175\u5668\u8c31 x").append(count).append("\u4e2a").toString();
        } else {
            statusText2 = new StringBuffer().append("\u83b7\u5f97 ").append(Unit3.getName(itemType, itemId)).append(" x").append(count).append("\u4e2a").toString();
        }
    }

    // PNG 文件头：签名、IHDR、PLTE 长度与类型，以及末尾的 IEND
    private static void writePngHeader(byte[] data, int length, int width, int height, int paletteSize) {
        // Writes big-endian ints at fixed offsets: 0 and 4 hold the signature, 8 holds chunk
        // length 13, 12 the chunk type, and 16 and 20 the width and height. The byte at 24 is the
        // bit depth, 8. data must hold at least 41 bytes plus the trailing 12.
        putInt(data, 0, pngSignature1);
        putInt(data, 4, pngSignature2);
        putInt(data, 8, 13);
        putInt(data, 12, ihdrType);
        putInt(data, 16, width);
        putInt(data, 20, height);
        data[24] = 8;
        putInt(data, 25, 50331648);
        byte[] ihdr = ihdrBytes(width, height);
        // The CRC is computed from a separate buffer returned by ihdrBytes, not from data itself.
        putInt(data, 29, (int) getInstance().computeCrc(ihdr, ihdr.length));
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
            session.selectedSlot = slot;
            short itemCode = data[i + 1];
            short level = data[i + 2];
            short amount = data[i + 3];
            // The item code packs two values. For example, 2015 becomes selectItem(2, 15).
            player.selectItem(itemCode / 1000, itemCode % 1000);
            player.slots[slot].setLevel(level);
            player.slots[slot].setAmount(amount);
            // Only the low 8 bits of the flag survive the byte cast.
            player.slots[slot].setFlag((byte) data[i + 4]);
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
     * Always returns true, even when an exception was caught and printed. Callers cannot tell a
     * failed load from a successful one.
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
                    loadExtraPack(saveSlot == 0 ? "Zhaoyun_1_hytx" : "Zhaoyun_2_hytx");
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
                    if(approxDistance(dx, dy) < 150) {
                        player.attackPending = true;
                        combatant.getPosition().setAction(((Monster)combatant).attackAnim(combatant.actionPoints), false);
                        // The effect lands within 15 pixels horizontally of the target, and its
                        // angle is jittered by up to 15 in either direction.
                        effects.spawn(combatant, target.x + randomBetween(-15, 15), target.y, randomBetween(-15, 15) + vectorAngle(dx, dy), 0, 0, combatant.getPosition().animation);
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
            if (attacker.equals(player.activeUnit)) {
                return !player.blocksUnit(target);
            }
            // A unit with a negative effectIndex can attack any visible target other than itself.
            // Short-circuit evaluation keeps the negative index from reaching actors2.
            return attacker.effectIndex < 0
                    || !Game.actors2[attacker.effectIndex].blocksUnit(target);
        }
        return false;
    }

    private static boolean hasSpecialStatus(Unit unit) {
        // Only the first status flag is checked, and only values 1 and 11 count.
        return unit.statusFlags[0] == 1 || unit.statusFlags[0] == 11;
    }

    /**
     * Approximates the Euclidean length as max + 3/8 × min using shifts. For dx=30 and dy=40 it
     * gives 70-15-7+3 = 51, against a true value of 50.
     */
    public static int approxDistance(int dx, int dy) {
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
        if (player.activeUnit.equals(unit))
            player.setTurnAction(offset);
        else
            unit.setAction(0 + offset, true);
    }

    /**
     * The stage and menuFocus are updated before the null check, so they change even without a
     * battleView.
     */
    public static void switchMenu(int pauseId, int stageId) {
        GameSession.currentStage = stageId;
        menuFocus = -2;
        if (battleView == null) return;
        // Notifies using the old actionCounter before it may be replaced below.
        notifyMenu(actionCounter);
        // Only pauseId 0 restarts battleView with lastIds[0] and fires the stage-name event.
        if (pauseId == 0) {
            actionCounter = lastIds[0];
            battleView.startThread(lastIds[0]);
            battleView.fireEvent(lastIds[0], GameSession.getStageName(stageId));
        }
    }

    private static void resetMonsterStance(Monster monster) {
        // Stance 4 ends the stance before unlocking. Every other stance unlocks first and then
        // reapplies the default action.
        if (monster.initStance == 4) {
            monster.endStance();
            monster.cell.locked = false;
        } else {
            monster.cell.locked = false;
            monster.applyItem(monster.cell, monster.getDefaultAction(), false);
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
                var5 = player.findSlot(monster.attackPower2);
                if(var5 >= 0 && !player.isSlotEmpty(var5)) {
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
            var5 = player.findIndexByValue(monster.moveSpeed);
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
        // Mode 9 promotes the monster only when the cost of attackPower2 is missing. When the cost
        // is found, the monster is kept hidden.
        case 9:
            if(!monster.dying && !monster.cell.hidden) {
                var5 = player.findIndexByValue(GameSession.getCostOf(monster.attackPower2));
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
     * gameRef must be set before this runs. The pickup happens before the purchase flow opens for
     * the same unit and index.
     */
    private void performAction(Unit unit, int index) {
        enterScreen();
        actionPending = true;
        gameRef.pickUpItem(unit, index, true);
        PurchaseFlow.openPurchaseFor(unit, index);
    }

    private static void drawLoading(Graphics g, int step) {
        int boxWidth = charWidth * 5 + 20;
        // Subtraction binds tighter than the shift, so the box is centered in a 320-pixel width.
        // With a charWidth of 12 the box is 80 wide and starts at 120.
        int left = 320 - boxWidth >> 1;
        hud.drawStyledFrame(g, 1, left, 103, boxWidth, 34, -1);
        TileLayer.resetClip(g);
        GfxUtil.drawAlignedText(g, "\u8bf7\u7a0d\u5019...", 7287808, 16777121, left + 5, 108, boxWidth - 10, 24, 0, 3);
        // Steps above 1 reset the loadout, show a popup and pass mapWidth to changeScreen as the
        // screen id.
        if(step > 1) {
            player.resetLoadout();
            showPopup("\u6210\u529f\u88c5\u5907");
            changeScreen(mapWidth);
        }

    }

}
