/*
 * Holds the player's session: stats, equipment and bag items, quests, combat effects and the
 * effect sprites that follow the hero. Instance fields describe the hero, while static fields hold
 * state shared across sessions: the effect-unit cursor, the timer table, the bag-slot bindings in
 * slotStatus and the queued sprite pairs. recalcStats clears every bonus, replays equipment
 * effects through applyAttribute and then rebuilds the base values, so it must run after any
 * equipment change. Combat flows from recordEffect and applyTurnTriggers into eventFlags, which
 * applyAll turns into the effects list read through getEffectType and getEffectValue. Quests are
 * built by upsertQuest or createQuest, filled by updateCurrentQuest and the setQuest methods, and
 * stored by commitQuest.
 */
import java.util.Vector;

import com.solravia.midp.lcdui.Graphics;

public final class GameSession extends Combatant {
    /**
     * Row of stageTable that currentName, stageLevel and startDialog read, so it must stay within
     * the table's row count.
     */
    public static int currentIndex;
    /**
     * SpritePair entries for kind-10 effects: created lazily by queueTask, walked and pruned by
     * applyTimers, reset by resetTasks and set to null by resetAll.
     */
    public static Vector pendingActions;
    /**
     * Index in Unit.units of the unit that spawnEffect places directly when onMain is true. Fresh
     * effect units are cloned from it, and showAux and setTransitionTarget copy its animation.
     */
    public static int mainIndex;
    /**
     * spawnEffect puts currentSlot back to this index after placing a unit, and releaseUnits hides
     * every unit from this index up to unitCapacity.
     */
    public static int endIndex;
    /**
     * markUnitSlot zeroes the entry at the same row and column where the id is found in
     * Item.unitIds, so this table needs at least that table's shape.
     */
    public static byte[][] slotMarks;
    /**
     * Gates both the auto-supply notice in autoSupply and attribute kind 31, which is refused when
     * this is false.
     */
    public static boolean supplyEnabled;
    /**
     * Set by recalcStats to true only while a weapon is equipped; drawMount draws nothing when it
     * is false.
     */
    public static boolean active;
    /**
     * Length of Unit.units as tracked here; growUnitArray adds 5 whenever the scan cursor reaches
     * the last index.
     */
    public static int unitCapacity;
    /**
     * Index of the unit whose animation auxUnit borrows when setTransitionTarget is given target
     * 1.
     */
    public static int altIndex;
    /**
     * Scan cursor for spawnEffect. configureEffect always works on Unit.units at this index, so it
     * must point at the unit being set up.
     */
    public static int currentSlot;
    /**
     * Units with a -2 timer that wait to be hidden; filled by addPending and cleared by
     * clearDeferred.
     */
    public static Vector deferredUnits;
    public static int spawnCounter = 0;
    /**
     * Unit that turnTo passes to applyItem, making it the hero's main unit.
     */
    public static int selectedUnit = 0;
    public static int extraUnitCount;
    public static boolean disassembleUnlocked = true;
    /**
     * Each row holds a name, a notice text and, in some rows, a level kept as a string.
     * startDialog shows column 1 and stageLevel parses column 2, so a row of two entries yields
     * -1. The row whose name matches the literal checked in startDialog also turns on shop mode.
     */
    public static final String[][] stageTable = {{"\u8d75\u4e91", "", "0"},
            {"\u5218\u5907", "\u4ee5\u5fb7\u670d\u4eba\uff0c\u4ee5\u5fb7\u670d\u4eba\u554a\u3002", "5"},
            {"\u5173\u7fbd", "\u662f\u8be5\u627e\u4e2a\u5973\u670b\u53cb\u4e86\u3002", "6"},
            {"\u5f20\u98de", "\u600e\u4e48\uff0c\u4f60\u4e5f\u60f3\u548c\u6211\u559d\u9152\u5417\uff1f", "7"},
            {"\u5415\u5e03", "", "1"}, {"\u8c82\u8749", "", "2"}, {"\u590f\u4faf\u6566", ""}, {"\u5f20\u8fbd", ""},
            {"\u5f90\u6643", ""}, {"\u66f9\u64cd", "", "3"}, {"\u590f\u4faf\u6e0a", ""}, {"\u5b5f\u83b7", ""},
            {"\u5546\u4eba", "\u7ae5\u53df\u65e0\u6b3a\uff0c\u4ef7\u683c\u516c\u9053\u3002", "4"},
            {"\u5173\u53611",
            "\u864e\u7262\u5173\uff1a`cef491d\u5415\u5e03`d\u628a\u5b88\uff0c\u63a8\u8350\u7b49\u7ea7\uff1a`cef491d5\u7ea7`d\u3002"},
            {"\u5173\u53612",
            "\u535a\u671b\u5761\uff1a`cef491d\u590f\u4faf\u6566`d\u628a\u5b88\uff0c\u63a8\u8350\u7b49\u7ea7\uff1a`cef491d14\u7ea7`d\uff0c\u63a8\u8350\u6b66\u5668\uff1a`cef491d\u5730\u72f1\u6781\u4e50\u67aa`d\u3002"},
            {"\u5173\u53613",
            "\u6c5f\u9675\uff1a`cef491d\u8c82\u8749`d\u628a\u5b88\uff0c\u63a8\u8350\u7b49\u7ea7\uff1a`cef491d23\u7ea7`d\uff0c\u63a8\u8350\u6b66\u5668\uff1a`cef491d\u771f\u7a7a\u96f7\u97e7\u67aa`d\u3002"},
            {"\u5173\u53614",
            "\u957f\u5742\u5761\uff1a`cef491d\u5f20\u8fbd\u3001\u5f90\u6643`d\u628a\u5b88\uff0c\u63a8\u8350\u7b49\u7ea7\uff1a`cef491d31\u7ea7`d\uff0c\u63a8\u8350\u6b66\u5668\uff1a`cef491d\u6731\u96c0\u5929\u5347\u67aa`d\u3002"},
            {"\u5173\u53615",
            "\u534e\u5bb9\u9053\uff1a`cef491d\u66f9\u64cd`d\u628a\u5b88\uff0c\u63a8\u8350\u7b49\u7ea7\uff1a`cef491d37\u7ea7`d\uff0c\u63a8\u8350\u6b66\u5668\uff1a`cef491d\u7384\u6b66\u5486\u54ee\u67aa`d\u3002"},
            {"\u5173\u53616",
            "\u5b9a\u519b\u5c71\uff1a`cef491d\u590f\u4faf\u6e0a`d\u628a\u5b88\uff0c\u63a8\u8350\u7b49\u7ea7\uff1a`cef491d43\u7ea7`d\uff0c\u63a8\u8350\u6b66\u5668\uff1a`cef491d\u767d\u864e\u7360\u7259\u67aa`d\u3002"},
            {"\u5173\u53617",
            "\u5357\u86ee\uff1a`cef491d\u5b5f\u83b7`d\u628a\u5b88\uff0c\u63a8\u8350\u7b49\u7ea7\uff1a`cef491d48\u7ea7`d\uff0c\u63a8\u8350\u6b66\u5668\uff1a`cef491d\u9752\u9f99\u72c2\u6218\u67aa`d\u3002"},
            {"\u5173\u53618",
            "\u767d\u95e8\u697c\uff1a`cef491d\u5415\u5e03`d\u628a\u5b88\uff0c\u63a8\u8350\u7b49\u7ea7\uff1a`cef491d60\u7ea7`d\u3002"},
            {"\u5e72\u5c06", ""}, {"\u5f92\u5f1f", ""}, {"\u526f\u5c06", ""}, {"\u7cdc\u592b\u4eba", ""},
            {"\u6269\u5c55", ""}};
    public static int lastChoice = -1;
    public static short[][] initialSlotTable = {{0, -1, 0, 9}};
    /**
     * progressQuest indexes this array with a goal key when a goal is flagged to notify, so every
     * such key must be a valid index here.
     */
    public static String[] questNames = {""};
    /**
     * Size of the bag. itemSlots holds 3 equipment slots ahead of it, so totalSlots is 48 + 3 =
     * 51.
     */
    public static int bagSize = 48;
    public static int totalSlots = GameSession.bagSize + 3;
    public static boolean defaultFlag = true;
    /**
     * One row per binding, as {state, value}. State 2 binds a bag index, state 1 binds a skill
     * index, and state 0 with -1 is free. An Item's targetId names the row that points back at it,
     * and syncSlots keeps the bag index current.
     */
    public static int[][] slotStatus = new int[8][2];
    /**
     * Percent of max HP below which update calls autoSupply; hp 390 of 1000 gives 39, which
     * triggers it.
     */
    public static int autoSupplyThreshold = 40;
    /**
     * Each entry is an int[3] of {type, level, count}; flushRewards hands them to
     * tryGiveItemSimple and empties the vector.
     */
    public static Vector pendingRewards = new Vector<>();
    /**
     * Row [n] holds {kind id, unit index}. A kind of 0 marks a free row and -1 means no unit.
     * startTimer writes to the row whose index equals the kind, so the kind id doubles as the row
     * number.
     */
    public static int[][] timerSlots = new int[15][2];
    /**
     * Row [n] holds {start time, duration} in the Game.frameTime clock; a timer expires once the
     * time since start exceeds the duration.
     */
    public static long[][] timerStamps = new long[15][2];
    /**
     * Hit combo counter: onHit raises it and adds it as MP on every tenth hit, and
     * checkComboTimeout clears it after 3000 ms without a hit.
     */
    public static int tickCount = 0;
    public static long lastActivity = 0L;
    public static boolean advancedMode = false;
    /**
     * Copied from the equipped weapon's timer field in recalcStats. Above 4 and above 7 it selects
     * other animation rows in nextFrameIndex, a different action in drawMount and a longer
     * phaseLimit.
     */
    public static byte tier = 0;
    /**
     * Rows 0-3 hold per-facing attack sequences for tier 4 and below, rows 15-18 for tiers 5-7,
     * and rows 11-14 with five entries for tiers above 7. That matches phaseLimit, which lets
     * turnPhase reach 3 or 4. Row 4 feeds getExpGain by facing and row 8 holds the death action.
     */
    public static final byte[][] actionTable = new byte[][]{{2, 3, 5, 7}, {11, 12, 14, 16}, {20, 21, 23, 25},
            {29, 30, 32, 34}, {8, 17, 26, 35}, {37, 37, 37, 37}, {6, 15, 24, 33}, {37, 37, 37, 37}, {36}, {37},
            {38}, {47, 3, 5, 6, 7}, {48, 12, 14, 15, 16}, {49, 21, 23, 24, 25}, {50, 30, 32, 33, 34},
            {2, 3, 6, 7}, {11, 12, 15, 16}, {20, 21, 24, 25}, {29, 30, 33, 34}};

    public Monster monster;
    public Trail currentQuest;
    /**
     * Previous divisor used by blendAverage, so the next blend weighs the old average by it.
     */
    public int weight;
    /**
     * Anchor position of the hero. updateAt, onDamaged and onEffectEnd change it and copy it to
     * mainUnit, and effect sprites are placed relative to it.
     */
    public int homeX;
    public int homeY;
    public int bonusA;
    /**
     * Cumulative experience. levelUpCount compares it against expRequired, and levelStartExp and
     * levelEndExp bound the current level.
     */
    public int totalExp;
    public int hpBonus;
    public int levelStartExp;
    public int levelEndExp;
    public Unit mainUnit;
    public Unit secondaryUnit;
    public boolean inputLocked;
    public boolean inBattle;
    public boolean waiting;
    /**
     * isInvulnerable measures the invulnerability window from this time.
     */
    public long lastTick;
    /**
     * update runs its regen and auto-supply step only when more than 1000 ms have passed since
     * this time.
     */
    private long lastUpdateMs;
    public int mpBonus;
    public int defBonus;
    public int attackBonus;
    public int levelBonus;
    public int skillBonus;
    public int critBonus;
    public int armorBonus;
    public int regenAmount;
    public int powerBonus;
    public int speedBonus;
    public int baseVitality;
    public int baseStrength;
    public int basePower;
    public int baseMaxHp;
    public int baseMaxMp;
    public int baseAttack;
    public int baseDefense;
    /**
     * Both values are mirrored into mainUnit.iconType and Game.setLives whenever they change
     * through heal, endEffectChain or the init methods.
     */
    public byte lives;
    public byte maxLives;
    /**
     * Last direction set by setFacing. currentFacing falls back to it when facing is outside 0-3,
     * and anchorOffset uses it for kind 27.
     */
    public byte lastFacing;
    public int specialCount;
    /**
     * clearSlots fills these with -1 to mark them empty.
     */
    public int[] quickSlots = new int[3];
    public int actionState;
    public int pendingState;
    public int skillPoints;
    public int extraSlots;
    public int musicId;
    public int bestValue;
    public String playerName;
    public boolean hitFeedbackPending;
    public int hitCount;
    public int baseHit;
    public int baseArmor;
    /**
     * Remaining once-per-second heal ticks; update subtracts one and heals regenAmount each time,
     * and startRegen merges new regen into what is left.
     */
    public int regenTicks;
    public Combatant owner;
    /**
     * Sprite drawn by drawMount on top of the hero; showSelector creates it lazily.
     */
    public Unit displayUnit;
    /**
     * Overlay sprite for transitions such as auto supply. drawAux positions it and hides it
     * through releaseAux once its action has finished.
     */
    private Unit auxUnit;
    public int rageValue;
    public int lastEffectKind;
    public int craftKind;
    public int modeIndex;
    /**
     * Chooses the anchor used by drawAux: 0 puts the overlay one pixel below homeY, and any other
     * value raises it by half the sprite height.
     */
    private int menuTarget;
    /**
     * Running average built by blendAverage from the owner's max HP, with weight as the old
     * weight.
     */
    public int avgValue;
    public String statusText;
    public boolean isBoss = false;
    public boolean isElite = false;
    /**
     * Levels gained by grantExp that are not yet handled; addAdvance reads it and clearLevelUps
     * resets it.
     */
    private int pendingLevelUps = 0;
    public boolean isDead = false;
    /**
     * Grows by 10 through GfxUtil.resizeIntArray when full; recentCount entries are valid.
     */
    private int[] recentIds = new int[10];
    private int recentCapacity = 10;
    public int recentCount = 0;
    /**
     * Length of the invulnerability window in ms measured from lastTick.
     */
    private long invulnTime = 5000L;
    /**
     * Same growth scheme as recentIds but in steps of 5.
     */
    private int[] buffIds = new int[5];
    private int buffCapacity = 5;
    public int buffCount = 0;
    public byte moveIndex = 0;
    /**
     * Slots 0-2 hold equipment and slots 3 to totalSlots-1 hold the bag. Bag methods add 3 to the
     * index they receive, while itemAt, equipAt and clearItemAt take the absolute index.
     */
    public Item[] itemSlots = new Item[GameSession.totalSlots];
    /**
     * Absolute slot that setNextItem writes; the give methods set it to the first free slot after
     * compactItems.
     */
    public int insertIndex = 0;
    public int scrollOffset = 0;
    /**
     * Skill levels by index, read by getSkillLevel and applyAll. loadSkills replaces the array
     * with Game.savedSkillLevels itself, so both share it.
     */
    public short[] skillLevels = new short[9];
    public Skill[] skills = new Skill[9];
    public int gold = 200000;
    public int growthA = 1;
    public int growthB = 1;
    public int bonusMp = 0;
    public int goldBonus = 0;
    public int expBonus = 0;
    public boolean skillsLocked = false;
    public int counterA = 0;
    public int counterB = 0;
    public int extraX = 0;
    public int extraY = 0;
    /**
     * Active quests; questCount entries are valid and the array grows by 5 in addQuest.
     */
    public Trail[] quests = new Trail[5];
    /**
     * Ids of quests handed in by useBagItem, grown by 5 in addBagItem and searched by bagIndexOf.
     */
    public short[] bagItems = new short[5];
    public int questCapacity = 5;
    public int questCount = 0;
    public int bagCapacity = 5;
    public int bagCount = 0;
    /**
     * Quest row picked by questCountFor. useBagItem and commitQuest in edit mode act on this row.
     */
    public int questIndex = -1;
    /**
     * Set by upsertQuest when it finds an existing quest, so commitQuest updates that quest
     * instead of adding currentQuest.
     */
    public boolean editingQuest = false;
    /**
     * Up to 17 {kind, value} entries rebuilt by applyAll. addEffect resets the count to 0 when it
     * reaches 17, so later entries overwrite from the front.
     */
    private int[][] effects = new int[17][2];
    private int effectCount = 0;
    /**
     * One flag per effect kind, set by recordEffect and read by applyAll; indices 0-14 are used.
     * clearEventFlags resets them.
     */
    private boolean[] eventFlags = new boolean[17];
    /**
     * Turned off by tickEffect for kinds 104, 105 and 107 and turned back on by updateState.
     */
    public boolean allowA = true;
    public boolean allowB = true;
    public boolean allowC = true;
    public boolean allowD = true;
    /**
     * Shared return buffer for dirOffset and anchorOffset; each call overwrites it, so a caller
     * must read both entries before the next call.
     */
    private short[] dirBuf = new short[2];
    /**
     * Attack sequence position stepped by nextFrameIndex. resetTurn sets it to -1, and the last
     * step equals phaseLimit.
     */
    private int turnPhase = 0;
    private int phaseTick = 0;
    private boolean phaseActive = false;
    private boolean turnDone = false;

    public GameSession() {
    }

    /**
     * Facing comes from the unit's action id modulo 4, so action 11 gives facing 3.
     */
    public GameSession(Unit unit) {
        setMainUnit(unit);
        actionState = 0;
        facing = (byte) (unit.actionId % 4);
    }

    /**
     * Builds the 9 Skill objects from the parallel Skill tables at the same index.
     */
    private void initSkills() {
        for (int i = 0; i < 9; i++) {
            Skill skill = new Skill();
            skill.level = Skill.skillIndexMap[i];
            skill.type = Skill.skillChances[i];
            skill.cooldown = Skill.skillDurations[i];
            setSkillAt(skill, i);
        }
    }

    /**
     * Bag slot i corresponds to bag index i - 3. Each bound item marks its row as state 2 with
     * that bag index; rows without a bound item keep their old contents.
     */
    private void syncSlots() {
        int i = 3;
        int slot = 0;
        while (i < totalSlots) {
            if (itemSlots[i] != null && itemSlots[i].targetId != -1) {
                slotStatus[itemSlots[i].targetId][0] = 2;
                slotStatus[itemSlots[i].targetId][1] = slot;
            }
            i++;
            slot++;
        }
    }

    private void autoSupply() {
        // Tries a type 0 level 0 item first and falls back to level 1; the notice and the aux
        // transition play only when one was consumed and supplyEnabled is set.
        boolean used = useItemOf(0, 0);
        if ((!used ? useItemOf(0, 1) : used) && supplyEnabled) {
            Game.queueMessage("\u81ea\u52a8\u8865\u7ed9", 2);
            setTransitionTarget(0, 12, true);
        }
    }

    /**
     * Each pair's timers are reset before resetAll drops the vector, so no pair keeps running from
     * old state.
     */
    private static void resetTasks() {
        if (pendingActions != null) {
            for (int i = 0; i < pendingActions.size(); i++) {
                ((SpritePair) pendingActions.elementAt(i)).resetTimers();
            }
        }
    }

    /**
     * Sets up the unit at currentSlot for a skill kind. Kinds 9, 12 and 25 are auras: the row's
     * previous unit is hidden, the new one loops and lasts 35 s or 30 s, and its timer starts.
     * Kind 13 only starts a timer of (level + 5) s, so level 3 gives 8000 ms.
     */
    private void configureEffect(int kind, int action, SpritePair pair) {
        switch (kind) {
            case 9:
                if (action == 5) {
                    if (timerSlots[9][1] > 0) {
                        Unit.units[timerSlots[9][1]].hidden = true;
                    }
                    timerSlots[9][1] = currentSlot;
                    Unit.units[currentSlot].looping = true;
                    Unit.units[currentSlot].frameAlpha = 0;
                    Unit.units[currentSlot].lastTick = Game.frameTime;
                    Unit.units[currentSlot].timer = 35000L;
                    startTimer(9, 35000L);
                    // Kind 9 also stores the skill's value for level getSkillLevel(8) in
                    // pendingState.
                    pendingState = Skill.valueAt(kind, getSkillLevel(kind - 1));
                }
                break;
            case 10: {
                // Action 0 places the unit dragDistance steps along the facing from home and
                // stores craftKind as its only frame time. applyTimers later turns that into the
                // follow-up action through actionCode.
                if (action == 0) {
                    Unit unit = Unit.units[currentSlot];
                    unit.frameAlpha = 0;
                    int distance = Game.dragDistance;
                    short[] offset = dirOffset(facing);
                    int dx = offset[0] * distance;
                    int dy = distance * offset[1];
                    // dx and dy were read before this call overwrites the shared dirBuf.
                    dirOffset(craftKind);
                    unit.looping = false;
                    unit.x = homeX + dx;
                    unit.y = dy + homeY;
                    unit.lastTick = Game.frameTime;
                    unit.timer = 2000L;
                    unit.frameTimes = new int[1];
                    unit.frameTimes[0] = craftKind;
                    startTimer(10, 2000L);
                    queueTask(unit);
                    break;
                }
                // Any other action makes the unit a looping follower linked to the pair; its -2
                // timer puts it in the deferred list that clearDeferred hides.
                Unit unit = Unit.units[currentSlot];
                unit.frameAlpha = 0;
                unit.looping = true;
                unit.timer = -2L;
                pair.linkPartner(unit);
                addPending(unit);
                break;
            }
            case 12:
                if (action == 9) {
                    if (timerSlots[12][1] > 0) {
                        Unit.units[timerSlots[12][1]].hidden = true;
                    }
                    timerSlots[12][1] = currentSlot;
                    Unit.units[currentSlot].looping = true;
                    Unit.units[currentSlot].frameAlpha = 0;
                    Unit.units[currentSlot].lastTick = Game.frameTime;
                    Unit.units[currentSlot].timer = 35000L;
                    startTimer(12, 35000L);
                }
                break;
            case 13:
                startTimer(13, (long) ((getSkillLevel(kind - 1) + 5) * 1000));
                break;
            case 25:
                if (action == 3) {
                    if (timerSlots[25][1] > 0) {
                        Unit.units[timerSlots[25][1]].hidden = true;
                    }
                    timerSlots[25][1] = currentSlot;
                    Unit.units[currentSlot].looping = true;
                    Unit.units[currentSlot].frameAlpha = 3;
                    Unit.units[currentSlot].lastTick = Game.frameTime;
                    Unit.units[currentSlot].timer = 30000L;
                    startTimer(25, 30000L);
                }
                break;
            default:
                break;
        }
    }

    /**
     * With onMain false, the unit table is scanned from currentSlot for a hidden unit. Missing
     * entries are created as hidden clones of the main effect unit, and the table grows on demand.
     * With onMain true, the unit at mainIndex is reused and placed at home, shifted for kind 27.
     */
    private void spawnEffect(int kind, int action, boolean onMain, SpritePair pair) {
        // Look for a free effect unit, growing the unit table when needed
        while (!onMain) {
            growUnitArray();
            if (Unit.units[currentSlot] == null) {
                Unit.units[currentSlot] = new Unit();
                Unit.units[currentSlot].copyFrom(Unit.units[mainIndex]);
                Unit.units[currentSlot].hidden = true;
            }
            if (!Unit.units[currentSlot].hidden) {
                currentSlot++;
                continue;
            }
            configureEffect(kind, action, pair);
            Unit.units[currentSlot].hidden = false;
            Unit.units[currentSlot].setAction(action, true);
            // currentSlot returns to endIndex, so the next search starts from the first effect
            // unit again.
            currentSlot = endIndex;
            return;
        }
        // Kind 7 multiplies the offset by 0, so the unit sits at home; its -2 timer also queues it
        // for clearDeferred.
        if (kind == 7) {
            short[] offset = dirOffset(lastFacing);
            Unit.units[mainIndex].x = homeX + offset[0] * 0;
            Unit unit = Unit.units[mainIndex];
            int baseY = homeY;
            unit.y = offset[1] * 0 + baseY;
            Unit.units[mainIndex].hidden = false;
            Unit.units[mainIndex].setAction(action, true);
            Unit.units[mainIndex].timer = -2L;
            Unit.units[mainIndex].frameAlpha = 3;
            addPending(Unit.units[mainIndex]);
        } else {
            // Kind 13 has no sprite of its own in configureEffect beyond its timer, so it is
            // started here with a null pair.
            if (kind == 13) {
                configureEffect(kind, action, null);
            }
            Unit.units[mainIndex].x = homeX;
            Unit.units[mainIndex].y = homeY;
            Unit.units[mainIndex].hidden = false;
            Unit.units[mainIndex].setAction(action, true);
            Unit.units[mainIndex].timer = -2L;
            Unit.units[mainIndex].frameAlpha = 0;
            // Kind 27 uses the anchorOffset for lastFacing, such as (5, -35) for facing 0, and a
            // frameAlpha of 1.
            if (kind == 27) {
                short[] anchor = anchorOffset(lastFacing);
                Unit.units[mainIndex].frameAlpha = 1;
                Unit.units[mainIndex].x = homeX + anchor[0];
                Unit unit = Unit.units[mainIndex];
                int baseY = homeY;
                unit.y = anchor[1] + baseY;
            }
        }
    }

    public static void setUnitSpeed(int speed, Item item) {
        item.setSpeed(speed);
    }

    /**
     * The display unit always takes its animation from tile layer 42 before the action is set.
     */
    private void setMainAction(int action, boolean loop) {
        displayUnit.animation = TileLayer.layers[42];
        displayUnit.setAction(action, loop);
    }

    private void setSkillAt(Skill skill, int index) {
        skills[index] = skill;
    }

    /**
     * Draws only while a weapon is equipped and tier is above 4, using action 1 for tiers 5-9 and
     * action 0 above 9. Nothing is drawn unless transformParams[0] is other than -1, 0 and 4.
     */
    private void drawMount(Graphics g) {
        boolean flag = true;
        if (active && displayUnit != null && tier > 4) {
            if (tier > 9) {
                displayUnit.setAction(0, false);
            } else {
                displayUnit.setAction(1, false);
            }
            short[] mount = TileLayer.transformParams;
            if (mount[0] != -1 && mount[0] != 0 && mount[0] != 4) {
                displayUnit.x = mount[1];
                displayUnit.y = mount[2];
                // The low nibble of the flags sets facingLeft and the high nibble sets facingUp,
                // so 0x11 sets both and 0x01 sets only facingLeft.
                displayUnit.facingLeft = (mount[3] & 0xf) > 0;
                displayUnit.facingUp = (mount[3] & 0xf0) < 16 ? false : flag;
                displayUnit.hidden = false;
                displayUnit.timer = -1L;
                displayUnit.draw(g, 0, 0);
                displayUnit.advanceFrame();
                // The transform is reset only after a mount draw, so it stays pending until a
                // frame draws the mount.
                TileLayer.resetTransform();
            }
        }
    }

    /**
     * The quest's progress field is paid as experience and its phase field as gold, both scaled by
     * grantExp and addGold. Each reward row {type, level, count} is then given through
     * tryGiveItemSimple.
     */
    private void showQuestRewards(Trail quest) {
        StringBuffer buffer = new StringBuffer();
        grantExp(quest.progress);
        addGold(quest.phase);
        if (quest.progress > 0) {
            buffer.append("\u7ecf\u9a8c +").append(quest.progress).append("|");
        }
        if (quest.phase > 0) {
            buffer.append("\u91d1\u94b1 +").append(quest.phase).append("|");
        }
        for (int i = 0; i < quest.pointCount; i++) {
            tryGiveItemSimple(quest.points[i][0], quest.points[i][1], quest.points[i][2]);
            buffer.append(Item.getName(quest.points[i][0], quest.points[i][1])).append(" x")
                    .append(quest.points[i][2]).append("|");
        }
    }

    private void setNextItem(Item item) {
        itemSlots[insertIndex] = item;
    }

    /**
     * A target without its own slotId takes over the source's binding, and the slotStatus row is
     * repointed to the target's bag index.
     */
    private static void mergeSlot(Item source, Item target, int index) {
        if (target.targetId == -1) {
            target.targetId = source.targetId;
            source.targetId = -1;
            // The row is repointed only when the source was bound, since a -1 id has no row.
            if (target.targetId != -1) {
                slotStatus[target.targetId][1] = index;
            }
        }
    }

    /**
     * Indices are bag indices, shifted by 3 into itemSlots.
     */
    private void swapItems(int first, int second) {
        Item item = itemSlots[second + 3];
        itemSlots[second + 3] = itemSlots[first + 3];
        itemSlots[first + 3] = item;
    }

    /**
     * Only a timer that owns a unit is cleared: the unit stops looping and hides, the end time is
     * stamped and the row is freed.
     */
    public static void clearTimer(int id) {
        if (timerSlots[id][1] >= 0) {
            Unit.units[timerSlots[id][1]].looping = false;
            Unit.units[timerSlots[id][1]].timer = -1L;
            Unit.units[timerSlots[id][1]].hidden = true;
            timerStamps[id][0] = Game.frameTime;
            timerStamps[id][1] = 0L;
            timerSlots[id][1] = -1;
            timerSlots[id][0] = 0;
        }
    }

    /**
     * Consumes one use from the first bag stack matching type and level; the result is
     * consumeItem's, so a refused attribute also returns false.
     */
    public boolean useItemOf(int type, int level) {
        boolean used;
        for (int i = 3; i < totalSlots; i++) {
            Item item = itemSlots[i];
            if (item != null && type == item.typeId && level == item.level) {
                i -= 3;
                used = consumeItem(i);
                return used;
            }
        }
        used = false;
        return used;
    }

    private boolean applyAttribute(int kind, int value) {
        // lastEffectKind is cleared first and set only by kinds 26, 27, 28, 39 and 41, so after a
        // call it names the last of those kinds applied.
        lastEffectKind = 0;
        switch (kind) {
            case 1:
                addAttackBonus(value);
                return true;
            case 2:
                addDefBonus(value);
                return true;
            case 3:
                addPowerBonus(value);
                return true;
            case 4:
                addBonusA(value);
                return true;
            case 5:
                addSpeedBonus(value);
                return true;
            case 6:
                addHpBonus(value);
                return true;
            case 7:
                addMpBonus(value);
                return true;
            case 8:
                addCritBonus(value);
                return true;
            case 9:
                addArmorBonus(value);
                return true;
            case 10:
                addSpecialCount(value);
                return true;
            case 11:
                addSkillBonus(value);
                return true;
            case 12:
                addLevelBonus(value);
                return true;
            case 13:
                addGoldBonus(value);
                return true;
            // Kinds 14 and 24 heal a flat amount by passing negative damage and show a popup half
            // a sprite height above the anchor.
            case 14:
            case 24:
                takeDamage(-value);
                pushPopup(-2, -(getSpriteHeight() >> 1));
                return true;
            case 15:
                skillsLocked = true;
                return true;
            case 16:
                addExpBonus(value);
                return true;
            case 18:
                addAttackPercent(value);
                return true;
            case 19:
                addDefPercent(value);
                return true;
            case 20:
                counterB += value;
                return true;
            case 21:
                counterA += value;
                return true;
            case 22:
                extraY += value;
                return true;
            case 23:
                extraX += value;
                return true;
            case 25:
                addMp(value);
                return true;
            // Kind 26 heals a percent of max HP: value 20 with 1050 max heals 20 * 1050 / 100 =
            // 210.
            case 26:
                lastEffectKind = 26;
                takeDamage(-value * getMaxHp() / 100);
                pushPopup(-2, -(getSpriteHeight() >> 1));
                return true;
            case 27:
                lastEffectKind = 27;
                addMp(getMaxMp() * value / 100);
                return true;
            case 28:
                lastEffectKind = 28;
                startRegen(5, value);
                return true;
            case 30:
                addBonusMp(value);
                return true;
            // Kind 31 is the only case that returns false, which makes consumeItem keep the item.
            case 31:
                if (supplyEnabled) {
                    Game.setViewport(Game.heroY, -1, -1, -1, false, false);
                    return true;
                }
                Game.queueMessage("\u63d0\u793a:\u65e0\u9700\u4f7f\u7528\uff01", 2);
                return false;
            case 39:
                lastEffectKind = 39;
                blendAverage(8, value);
                return true;
            case 41:
                lastEffectKind = 41;
                this.rageValue = value;
                return true;
            // Unknown kinds are accepted and change nothing, so consumeItem still uses up the
            // item.
            default:
                return true;
        }
    }

    /**
     * Merges leftover regen with a new percent heal spread over the given ticks. With nothing
     * left, 1000 max HP and 30% gives 300 / 5 = 60 HP per tick for 5 ticks.
     */
    private void startRegen(int ticks, int percent) {
        regenAmount = (regenAmount * this.regenTicks + getMaxHp() * percent / 100) / ticks;
        this.regenTicks = ticks;
    }

    /**
     * Does nothing without an owner. The old average weighted by the last divisor is added to
     * percent of the owner's max HP and divided by the new divisor.
     */
    private void blendAverage(int divisor, int percent) {
        if (owner != null) {
            avgValue = (avgValue * weight + owner.getMaxHp() * percent / 100) / divisor;
            weight = divisor;
        }
    }

    private void addEffect(int kind, int value) {
        // Kind 25 fires by the skill's chance, every other kind always fires
        if (kind == 25 ? Skill.valueAt(kind, value) >= Game.randomInt(0, 100)
                : kind != 114 || 100 >= Game.randomInt(0, 100)) {
            // Entries are stored in call order, so getEffectType and getEffectValue read them by
            // the same index.
            effects[effectCount][0] = kind;
            effects[effectCount][1] = value;
            effectCount++;
            if (effectCount >= 17) {
                resetEffectCount();
            }
        }
    }

    private void addArmorBonus(int value) {
        armorBonus += value;
    }

    /**
     * Unit step for a direction: 0 gives (0,-1), 1 gives (0,1), 2 gives (-1,0), 3 gives (1,0) and
     * any other value gives (0,0). The result is the shared dirBuf.
     */
    private short[] dirOffset(int direction) {
        switch (direction) {
            case 0:
                dirBuf[0] = 0;
                dirBuf[1] = -1;
                break;
            case 1:
                dirBuf[0] = 0;
                dirBuf[1] = 1;
                break;
            case 2:
                dirBuf[0] = -1;
                dirBuf[1] = 0;
                break;
            case 3:
                dirBuf[0] = 1;
                dirBuf[1] = 0;
                break;
            default:
                dirBuf[0] = 0;
                dirBuf[1] = 0;
                break;
        }
        return dirBuf;
    }

    private void clearDeferred() {
        for (int i = 0; i < pendingUnits().size(); i++) {
            ((Unit) pendingUnits().elementAt(i)).hidden = true;
            pendingUnits().removeElementAt(i);
            // Stepping back keeps i on the element that slid into the removed position.
            i--;
        }
    }

    private void releaseAux() {
        if (auxUnit != null) {
            auxUnit.finished = false;
            auxUnit.hidden = true;
        }
    }

    public static int scaledRoll(int type, int level) {
        // The discount card (flagA) cuts values to 30 percent with truncation, e.g. 205 becomes 61.
        return Game.flagA == 1 ? Item.getPackedValue(type, level) * 30 / 100 : Item.getPackedValue(type, level);
    }

    /**
     * Grows the array by 5 when full, copying the existing quests first.
     */
    private void addQuest(Trail quest) {
        if (questCount >= questCapacity) {
            Trail[] grown = new Trail[questCount + 5];
            System.arraycopy(quests, 0, grown, 0, questCount);
            quests = new Trail[questCount + 5];
            quests = grown;
            questCapacity = questCount + 5;
        }
        quests[questCount] = quest;
        questCount++;
    }

    public static boolean isTower(Item item) {
        return Item.isTowerType(item.typeId);
    }

    /**
     * Only rows with a third column give a level, so the row {name, text, "5"} yields 5 and a
     * two-entry row yields -1.
     */
    public static int stageLevel() {
        return stageTable[currentIndex].length > 2 && stageTable[currentIndex][2] != null
                ? Integer.parseInt(stageTable[currentIndex][2]) : -1;
    }

    /**
     * Integer division, so a value of 23 gives level 4.
     */
    public static int valueLevel(Item item) {
        return item.value / 5;
    }

    public static String currentName() {
        return stageTable[currentIndex][0];
    }

    /**
     * Writes only the kind and the stamps; the unit index in the row is set by configureEffect.
     */
    private static void startTimer(int id, long duration) {
        timerSlots[id][0] = id;
        timerStamps[id][0] = Game.frameTime;
        timerStamps[id][1] = duration;
    }

    /**
     * A quest is complete when every goal's progress has reached its target; a quest with no
     * targets counts as complete at once.
     */
    private static boolean questComplete(Trail quest) {
        boolean complete = false;
        if (quest.values != null) {
            for (int i = 0; i < quest.values.length; i++) {
                if (quest.extraValues[i] < quest.values[i]) {
                    return complete;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Replays each effect stored for the passive id through applyAttribute.
     */
    private void applyPassives(int passiveId) {
        short count = Item.getEffectCountById(passiveId);
        for (int i = 0; i < count; i++) {
            applyAttribute(Item.getEffectId(passiveId, i), Item.getEffectValue(passiveId, i));
        }
    }

    private void addAttackBonus(int value) {
        attackBonus += value;
    }

    /**
     * The percent is taken of the current attack power, which includes flat bonuses already
     * applied in this pass and the baseAttack from the previous recalcStats. 20% of 60 adds 12.
     */
    private void addAttackPercent(int value) {
        attackBonus += getAttackPower() * value / 100;
    }

    private void addDefBonus(int value) {
        defBonus += value;
    }

    /**
     * Same rule as addAttackPercent but taken from the current defense power.
     */
    private void addDefPercent(int value) {
        defBonus += getDefensePower() * value / 100;
    }

    private void addBonusA(int value) {
        bonusA += value;
    }

    private void addPowerBonus(int value) {
        powerBonus += value;
    }

    private void addCritBonus(int value) {
        critBonus += value;
    }

    private void addSkillBonus(int value) {
        skillBonus += value;
    }

    private void addExpBonus(int value) {
        expBonus += value;
    }

    private void addBonusMp(int value) {
        bonusMp += value;
    }

    /**
     * Draw offset for kind 27 per direction, written into the shared dirBuf; for an unknown
     * direction the buffer keeps its previous contents.
     */
    private short[] anchorOffset(int direction) {
        switch (direction) {
            case 0:
                dirBuf[0] = 5;
                dirBuf[1] = -35;
                break;
            case 1:
                dirBuf[0] = -6;
                dirBuf[1] = -33;
                break;
            case 2:
                dirBuf[0] = -2;
                dirBuf[1] = -39;
                break;
            case 3:
                dirBuf[0] = 2;
                dirBuf[1] = -39;
                break;
            default:
                break;
        }
        return dirBuf;
    }

    /**
     * Frees the item's binding row; the item's own targetId is left unchanged.
     */
    public static void clearSlot(Item item) {
        if (item.targetId != -1) {
            slotStatus[item.targetId][0] = 0;
            slotStatus[item.targetId][1] = -1;
        }
    }

    /**
     * Uses the same flagA cut to 30 percent as scaledRoll, but looks the stat up by id.
     */
    public static int packedStatScaled(int id) {
        return Game.flagA == 1 ? Item.getPackedStatById(id) * 30 / 100 : Item.getPackedStatById(id);
    }

    /**
     * Returns the column of the first match, not its row, or -1 when the id is absent. tryGiveItem
     * builds the id as type * 1000 + level.
     */
    public static int markUnitSlot(int id) {
        for (int i = 0; i < Item.unitIds.length; i++) {
            for (int j = 0; j < Item.unitIds[i].length; j++) {
                if (id == Item.unitIds[i][j]) {
                    slotMarks[i][j] = 0;
                    return j;
                }
            }
        }
        return -1;
    }

    private void addGoldBonus(int value) {
        goldBonus += value;
    }

    private void addSpecialCount(int value) {
        specialCount += value;
    }

    private void addSpeedBonus(int value) {
        speedBonus += value;
    }

    private void addHpBonus(int value) {
        hpBonus += value;
    }

    private void addMpBonus(int value) {
        mpBonus += value;
    }

    private void addLevelBonus(int value) {
        levelBonus += value;
    }

    /**
     * Later quests slide down one place and the freed last entry is set to null, so quest order is
     * kept.
     */
    private void removeQuestAt(int index) {
        if (index < questCount - 1) {
            quests[index] = null;
            System.arraycopy(quests, index + 1, quests, index, questCount - index - 1);
            quests[questCount - 1] = null;
            questCount--;
        } else {
            quests[index] = null;
            questCount--;
        }
    }

    private void queueTask(Unit unit) {
        if (pendingActions == null) {
            pendingActions = new Vector<>();
        }
        // The vector is created on first use, so applyTimers depends on a kind-10 effect having
        // been queued before its timer runs.
        pendingActions.addElement(new SpritePair(this, unit));
    }

    /**
     * True once the overlay has finished its action; draw then hides it.
     */
    private boolean hasAuxAction() {
        return auxUnit == null ? false : auxUnit.finished;
    }

    public void refreshLevelExp() {
        levelStartExp = expRequired(level);
        levelEndExp = expRequired(level + 1);
    }

    private void computeBaseMaxHp() {
        // Vitality 10 with no bonus gives 10 * 100 + 50 = 1050 max HP.
        baseMaxHp = effectiveVitality() * 100 + 50;
    }

    private void computeBaseMaxMp() {
        baseMaxMp = 100;
    }

    private void computeBaseAttack() {
        // Power 5 with no bonus gives a base attack of 50.
        baseAttack = effectivePower() * 10;
    }

    private void computeBaseDefense() {
        baseDefense = 20;
    }

    /**
     * Only upper bounds are enforced, so values below zero are left as they are.
     */
    private void clampStats() {
        if (hp > getMaxHp()) {
            hp = getMaxHp();
        }
        if (mp > getMaxMp()) {
            mp = getMaxMp();
        }
    }

    /**
     * Runs first in recalcStats so equipment effects start from zero each pass instead of
     * stacking.
     */
    private void resetBonuses() {
        hpBonus = 0;
        mpBonus = 0;
        bonusA = 0;
        defBonus = 0;
        powerBonus = 0;
        speedBonus = 0;
        attackBonus = 0;
        levelBonus = 0;
        skillBonus = 0;
        critBonus = 0;
        armorBonus = 0;
        bonusMp = 0;
        goldBonus = 0;
        expBonus = 0;
        specialCount = 0;
        skillsLocked = false;
        counterA = 0;
        counterB = 0;
        extraX = 0;
        extraY = 0;
    }

    private void resetEffectCount() {
        effectCount = 0;
    }

    /**
     * Cumulative experience for a level: level 1 needs 2 * 1 * 6 * 5 / 6 = 10, level 2 needs 3 * 2
     * * 7 * 5 / 6 = 35 and level 99 needs 858000, which fits in an int.
     */
    private static int expForLevel(int level) {
        return (level + 1) * level * (level + 5) * 5 / 6;
    }

    private static int levelIndex(int level) {
        return level + 1;
    }

    /**
     * Quest ids are stored as shorts and the list grows by 5 when full.
     */
    private void addBagItem(int id) {
        if (bagCount >= bagCapacity) {
            short[] grown = new short[bagCount + 5];
            System.arraycopy(bagItems, 0, grown, 0, bagCount);
            bagItems = new short[bagCount + 5];
            bagItems = grown;
            bagCapacity = bagCount + 5;
        }
        bagItems[bagCount] = (short) id;
        bagCount++;
    }

    /**
     * Maps a timed kind to its icon in the strip: 13 gives 0, 12 gives 1, 25 gives 2, 9 gives 3
     * and any other kind gives -1.
     */
    private static int timerIndexFor(int id) {
        int index;
        switch (id) {
            case 9:
                index = 3;
                break;
            case 12:
                index = 1;
                break;
            case 13:
                index = 0;
                break;
            case 25:
                index = 2;
                break;
            default:
                index = -1;
                break;
        }
        return index;
    }

    /**
     * Follow-up action for a stored craft kind, so kind 2 gives action 29 and -1 gives 26.
     */
    private static int actionCode(int id) {
        return id + 26 + 1;
    }

    private static void addPending(Unit unit) {
        if (deferredUnits == null) {
            deferredUnits = new Vector<>();
        }
        deferredUnits.addElement(unit);
    }

    /**
     * Called from applyAll. Aura rows (9, 12, 25) pin their unit to the hero and add an effect at
     * the skill's level each call. Kind 10 advances queued pairs, and kind 13 only waits. A row is
     * freed once its time runs out, and for kind 10 only when no pairs remain.
     */
    public final void applyTimers() {
        for (int i = 0; i < 15; i++) {
            int id = timerSlots[i][0];
            switch (id) {
                case 9:
                case 12:
                case 25:
                    Unit.units[timerSlots[i][1]].x = mainUnit.x;
                    Unit.units[timerSlots[i][1]].y = mainUnit.y;
                    addEffect(id, skillLevels[id - 1]);
                    if (timerStamps[i][1] < Game.frameTime - timerStamps[i][0]) {
                        timerStamps[i][0] = Game.frameTime;
                        timerStamps[i][1] = 0L;
                        timerSlots[i][1] = -1;
                        timerSlots[i][0] = 0;
                    }
                    break;
                case 10:
                    for (int j = 0; j < pendingActions.size(); j++) {
                        SpritePair pair = (SpritePair) pendingActions.elementAt(j);
                        // A partner whose timer reached -1 has ended, so its pair is reset and
                        // dropped, and j steps back to cover the shifted entry.
                        if (pair.partner.timer == -1L) {
                            pair.resetTimers();
                            pendingActions.removeElementAt(j);
                            j--;
                        } else if (!pair.partner.hidden && pair.partner.finished && pair.partner.actionId == 0) {
                            pair.partner.frameAlpha = 0;
                            pair.partner.setAction(1, true);
                            pair.partner.looping = true;
                            spawnEffect(10, actionCode(pair.partner.frameTimes[0]), false, pair);
                        }
                    }
                    if (pendingActions.size() == 0 && timerStamps[i][1] < Game.frameTime - timerStamps[i][0]) {
                        timerStamps[i][0] = Game.frameTime;
                        timerStamps[i][1] = 0L;
                        timerSlots[i][1] = -1;
                        timerSlots[i][0] = 0;
                    }
                    break;
                case 13:
                    if (timerStamps[i][1] < Game.frameTime - timerStamps[i][0]) {
                        timerStamps[i][0] = Game.frameTime;
                        timerStamps[i][1] = 0L;
                        timerSlots[i][1] = -1;
                        timerSlots[i][0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hides effect units from endIndex up to unitCapacity so spawnEffect can reuse them.
     */
    private static void releaseUnits() {
        for (int i = endIndex; i < unitCapacity; i++) {
            Unit unit = Unit.units[i];
            if (unit != null && !unit.hidden) {
                unit.hidden = true;
            }
        }
    }

    private static void growUnitArray() {
        // Grows once the cursor reaches the last index, so spawnEffect always has a next slot to
        // write. unitsByIndex gets a new empty array of the larger size.
        if (currentSlot >= unitCapacity - 1) {
            Unit[] grown = new Unit[unitCapacity + 5];
            System.arraycopy(Unit.units, 0, grown, 0, unitCapacity);
            Unit.units = new Unit[unitCapacity + 5];
            Unit.units = grown;
            Unit.unitsByIndex = new Unit[unitCapacity + 5];
            unitCapacity += 5;
        }
    }

    public static int offsetId(int id) {
        return id + 1000;
    }

    /**
     * Returns false when there is no visible overlay; otherwise draws it at the menuTarget anchor
     * and steps its frame.
     */
    private boolean drawAux(Graphics g, int dx, int dy) {
        if (auxUnit == null || auxUnit.hidden) {
            return false;
        }
        if (menuTarget == 0) {
            auxUnit.x = homeX;
            auxUnit.y = homeY + 1;
        } else {
            auxUnit.x = homeX;
            auxUnit.y = homeY - (getSpriteHeight() >> 1);
        }
        auxUnit.draw(g, dx, dy);
        auxUnit.advanceFrame();
        return true;
    }

    public static String questTitle(int index) {
        // Pads one-digit numbers to two, so index 0 gives "Q01" and index 9 gives "Q10".
        return (index < 9 ? "Q0" + (index + 1) : "Q" + (index + 1));
    }

    public static String eTitle(int index) {
        // Same padding as questTitle, using the letter E.
        return (index < 9 ? "E0" + (index + 1) : "E" + (index + 1));
    }

    public int effectiveStrength() {
        return baseStrength + speedBonus;
    }

    public int effectivePower() {
        return basePower + bonusA;
    }

    private int effectiveVitality() {
        return baseVitality + powerBonus;
    }

    /**
     * Levels are raised only from below 99, one at a time while totalExp reaches the next
     * threshold. From level 1 with 40 exp: 35 is reached, so level 2, then 80 is not, so 1 level
     * is gained.
     */
    private int levelUpCount() {
        int gained = 0;
        if (this.level < 99) {
            int previous = this.level;
            while (totalExp >= expRequired(this.level + 1)) {
                this.level++;
            }
            if (previous < this.level) {
                gained = this.level - previous;
            }
        }
        return gained;
    }

    public static Vector pendingUnits() {
        if (deferredUnits == null) {
            deferredUnits = new Vector<>();
        }
        return deferredUnits;
    }

    /**
     * Last attack phase: 3 for tier 7 and below, 4 above it, matching the row lengths in
     * actionTable.
     */
    private static int phaseLimit() {
        return tier <= 7 ? (tier > 4 ? 3 : 3) : 4;
    }

    /**
     * Only type 0 items stack. The first bag stack of the same level whose count plus the new
     * count stays below 100 absorbs it, so 95 + 4 fits but 95 + 5 does not. Only slots before end
     * are scanned.
     */
    private boolean tryStack(int type, int level, int count, int end) {
        if (type == 0) {
            for (int i = 3; i < end; i++) {
                Item item = itemSlots[i];
                if (item != null && item.typeId == 0 && level == item.level && item.health + count < 100) {
                    item.addHealth(count);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the combo and stamps the time the idle window is measured from.
     */
    private static void resetCombo(long time) {
        tickCount = 0;
        GameSession.lastActivity = time;
    }

    private void checkComboTimeout(long now) {
        if (now - lastActivity > 3000L) {
            resetCombo(now);
        }
    }

    /**
     * Creates the display unit on first use and leaves it hidden with action 0 until drawMount
     * shows it.
     */
    public final void showSelector() {
        if (displayUnit == null) {
            displayUnit = new Unit();
        }
        modeIndex = 0;
        setMainAction(modeIndex, false);
        displayUnit.hidden = true;
    }

    /**
     * Creates the overlay on first use and borrows the main effect unit's animation when one
     * exists.
     */
    public final void showAux() {
        if (auxUnit == null) {
            auxUnit = new Unit();
        }
        if (Unit.units[mainIndex] != null) {
            auxUnit.animation = Unit.units[mainIndex].animation;
        }
        auxUnit.hidden = true;
    }

    public final void finishTurn() {
        turnDone = true;
    }

    @Override
    public final void updateAt(int x, int y) {
        // The anchor and the main unit move together, so effect sprites placed from homeX and
        // homeY follow the hero.
        homeX = x;
        mainUnit.x = x;
        homeY = y;
        mainUnit.y = y;
    }

    public final void setSlot(int from, int to) {
        // Copies a bag entry (bag index) into an absolute slot such as an equipment slot; both
        // slots then refer to the same Item.
        itemSlots[to] = bagItemAt(from);
    }

    public final void swapSlots(int first, int second) {
        // Matching type 0 stacks are merged up to 99 uses. For first 30 and second 80 the room is
        // 19, so second becomes 99 and first keeps 11. Other matching items are left as they are,
        // and different items swap places with their bindings resynced.
        if (bagItemAt(second) != null && bagItemAt(first).level == bagItemAt(second).level
                && bagItemAt(first).typeId == bagItemAt(second).typeId) {
            if (bagItemAt(first).typeId == 0 && bagItemAt(second).health < 99) {
                int room = 99 - bagItemAt(second).health;
                if (bagItemAt(first).health <= room) {
                    // The slot binding is moved over before the source is removed, because
                    // removeItem clears the source's slotStatus row.
                    mergeSlot(bagItemAt(first), bagItemAt(second), second);
                    bagItemAt(second).addHealth(bagItemAt(first).health);
                    removeItem(first);
                } else {
                    bagItemAt(second).addHealth(room);
                    bagItemAt(first).setHealth(bagItemAt(first).health - room);
                }
            }
        } else {
            swapItems(first, second);
            syncSlots();
        }
    }

    /**
     * Stores the limit in the quest's kind field, which questCountFor returns.
     */
    public final void setQuestLimit(int id, int limit) {
        for (int i = 0; i < questCount; i++) {
            if (quests[i].index == id) {
                quests[i].kind = limit;
                break;
            }
        }
    }

    /**
     * Adds at least 1 to the first goal keyed goalId. Returns 1 while within target, 0 when the
     * sum had to be clamped to the target and -1 when no quest has the goal. A quest that becomes
     * complete is locked and announced only once.
     */
    public final int progressQuest(int goalId, int amount) {
        if (amount < 1) {
            amount = 1;
        }
        for (int i = 0; i < questCount; i++) {
            if (quests[i].keys != null) {
                Trail quest = quests[i];
                for (int j = 0; j < quest.keys.length; j++) {
                    if (quest.keys[j] == goalId) {
                        quest.extraValues[j] += amount;
                        int result;
                        // Progress never exceeds its target, so a goal at 5 of 5 that gains 1
                        // stays at 5 and returns 0.
                        if (quest.extraValues[j] > quest.values[j]) {
                            quest.extraValues[j] = quest.values[j];
                            result = 0;
                        } else {
                            result = 1;
                        }
                        if (result == 1 && quest.extraKeys[j] == 1) {
                            Game.queueMessage(new StringBuffer().append("\u83b7\u5f97|").append(questNames[quest.keys[j]]).toString(), 2);
                        }
                        if (!quest.locked && questComplete(quest)) {
                            quest.locked = true;
                            Game.refreshUnitMarkers();
                            Game.queueMessage("\u4efb\u52a1\u5b8c\u6210", 3);
                        }
                        return result;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Uses the pending level count: 2 pending levels add 8 to growthA and 2 to growthB, since
     * levelIndex differences equal the level difference.
     */
    public final void addAdvance() {
        int pending = this.pendingLevelUps;
        growthA += pending * 4;
        int previousLevel = level - pending;
        int gained = levelIndex(level) - levelIndex(previousLevel);
        if (gained > 0) {
            growthB = gained + growthB;
        }
    }

    public final void startDialog() {
        // The value -101 is written before any dialog opens; rows without a text column open no
        // notice.
        Game.messageTimer = -101;
        if (stageTable[currentIndex].length > 1) {
            String text = stageTable[currentIndex][1];
            UiKit.showNotice(currentName(), text, stageLevel());
            Game.dialogOpen = true;
            Game.showDialog = true;
            if (currentName().equals("\u5546\u4eba")) {
                Game.shopMode = true;
            }
        }
    }

    /**
     * The new quest starts locked until updateCurrentQuest supplies its goals, and it is added to
     * the list only by commitQuest.
     */
    public final void createQuest(int id, String title, String text, boolean showStatus) {
        currentQuest = new Trail();
        currentQuest.locked = true;
        currentQuest.index = id;
        currentQuest.name = title;
        currentQuest.text = text;
        if (showStatus) {
            this.statusText = text;
        }
    }

    /**
     * Unlocks the quest with this id and stores the given arrays themselves, so later progress is
     * written into the caller's arrays.
     */
    public final void updateQuest(int id, int[] goalIds, int[] goalNotify, int[] goalTargets, int[] goalProgress) {
        for (int i = 0; i < questCount; i++) {
            if (quests[i].index == id) {
                quests[i].locked = false;
                quests[i].level = goalIds.length;
                quests[i].keys = goalIds;
                quests[i].extraKeys = goalNotify;
                quests[i].values = goalTargets;
                quests[i].extraValues = goalProgress;
                break;
            }
        }
    }

    public final void update(long now) {
        // The regen tick and the auto-supply check run at most once per second, while the combo
        // timeout is checked on every call.
        if (now - this.lastUpdateMs > 1000L) {
            if (regenTicks > 0) {
                regenTicks--;
                takeDamage(-regenAmount);
                pushPopup(-2, -(getSpriteHeight() >> 1));
            }
            this.lastUpdateMs = now;
            // Integer percent: hp 350 of 1050 gives 33, below the default threshold of 40, so a
            // supply item is used.
            if (hp * 100 / getMaxHp() < autoSupplyThreshold) {
                autoSupply();
            }
        }
        checkComboTimeout(now);
    }

    /**
     * Like the one-unit constructor, but actionState is left as it is.
     */
    public final void attachUnit(Unit unit) {
        setMainUnit(unit);
        facing = (byte) (unit.actionId % 4);
    }

    /**
     * Effects are drawn first with the offset negated, then the overlay. While invulnerable the
     * aux transition restarts every frame. Reaching frame 5 of the final attack phase switches
     * Game to screen 3.
     */
    public final void draw(Graphics g, int dx, int dy) {
        drawEffects(g, -dx, -dy);
        drawAux(g, dx, dy);
        if (hasAuxAction()) {
            releaseAux();
        }
        if (isInvulnerable(Game.frameTime)) {
            setTransitionTarget(0, 12, false);
        }
        if (isFinalPhase() && mainUnit.frameIndex == 5) {
            Game.changeScreen(3);
            Game.menuCursor = 1;
        }
        drawMount(g);
    }

    /**
     * Index is a bag index and is shifted by 3.
     */
    public final void setItemAt(Item item, int index) {
        itemSlots[index + 3] = item;
    }

    public final void updateCurrentQuest(int[] goalIds, int[] goalNotify, int[] goalTargets, int[] goalProgress) {
        currentQuest.locked = false;
        currentQuest.level = goalIds.length;
        currentQuest.keys = goalIds;
        currentQuest.extraKeys = goalNotify;
        currentQuest.values = goalTargets;
        currentQuest.extraValues = goalProgress;
    }

    public final void addBagEntry(int id) {
        addBagItem(id);
    }

    /**
     * The anchor shifts by dx and the main unit is moved to match.
     */
    @Override
    public final void onDamaged(int dx) {
        homeX += dx;
        mainUnit.x = homeX;
    }

    /**
     * Kind 104 blocks A and B, kind 105 blocks all four and kind 107 blocks C; updateState lifts
     * every block.
     */
    @Override
    public final void tickEffect(int kind) {
        if (kind == 104) {
            allowA = false;
            allowB = false;
        } else if (kind == 105) {
            allowA = false;
            allowB = false;
            allowC = false;
            allowD = false;
        } else if (kind == 107) {
            allowC = false;
        }
    }

    /**
     * Maps effect kinds to flag slots 0-14 for applyAll; kinds without a slot are ignored.
     */
    public final void recordEffect(int kind) {
        if (kind == 8) {
            eventFlags[0] = true;
        } else if (kind == 2) {
            eventFlags[1] = true;
        } else if (kind == 14) {
            eventFlags[2] = true;
        } else if (kind == 7) {
            eventFlags[3] = true;
        } else if (kind == 113) {
            eventFlags[4] = true;
        } else if (kind == 114) {
            eventFlags[5] = true;
        } else if (kind == 26) {
            eventFlags[6] = true;
        } else if (kind == 1) {
            eventFlags[7] = true;
        } else if (kind == 3) {
            eventFlags[8] = true;
        } else if (kind == 5) {
            eventFlags[9] = true;
        } else if (kind == 4) {
            eventFlags[10] = true;
        } else if (kind == 6) {
            eventFlags[11] = true;
        } else if (kind == 106) {
            eventFlags[12] = true;
        }
        if (kind == 105) {
            eventFlags[13] = true;
        }
        if (kind == 109) {
            eventFlags[14] = true;
        }
    }

    @Override
    public final void onEffectEnd(int dy) {
        homeY += dy;
        mainUnit.y = homeY;
    }

    @Override
    public final int getHealth() {
        // Always reports 0.
        return 0;
    }

    /**
     * Index is a bag index; the binding row is freed before the slot is emptied.
     */
    public final void removeItem(int index) {
        clearSlot(itemSlots[index + 3]);
        itemSlots[index + 3] = null;
    }

    /**
     * Absolute index, unlike removeItem; the binding row is freed the same way.
     */
    public final void clearItemAt(int index) {
        clearSlot(itemSlots[index]);
        itemSlots[index] = null;
    }

    /**
     * Unbinds the bag item of a state-2 row; the row itself keeps its state and value.
     */
    public final void clearSlotStatus(int index) {
        if (slotStatus[index][0] == 2) {
            int slot = slotStatus[index][1];
            if (slot > -1) {
                bagItemAt(slot).targetId = -1;
            }
        }
    }

    /**
     * Sets starting stats at the current level, zeroes every skill level and rebuilds derived
     * values. refreshSkills then drops skill bindings, since every level is now 0.
     */
    public final void initStats() {
        baseVitality = 10;
        baseStrength = 1;
        basePower = 5;
        baseHit = 2;
        baseArmor = 150;
        growthA = level;
        growthB = level;
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = 0;
        }
        recalcStats();
        refreshSkills();
    }

    /**
     * Order matters: bonuses are cleared, then the weapon, armor and accessory each apply their
     * effects and optional passive. Only then are the base values rebuilt from the new bonuses and
     * HP and MP clamped to the new maxima.
     */
    public final void recalcStats() {
        int k = 0;
        resetBonuses();
        Item weapon = equipAt(0);
        if (weapon != null) {
            // The weapon's timer field serves as tier, and above 7 turns on advanced mode.
            tier = (byte) weapon.timer;
            if (tier > 7) {
                advancedMode = true;
            } else {
                advancedMode = false;
            }
            Game.setWeaponIcon(weapon.price);
            for (int i = 0; i < weapon.getEffectTotal(); i++) {
                // Each effect's value is the computed bonus for the item's type, phase and timer
                // plus the effect's own amount.
                int bonus = Item.computeBonus(weapon.getEffectKey(i), weapon.typeId, weapon.phase, weapon.timer);
                applyAttribute(weapon.getEffectKey(i), bonus + weapon.getEffectAmount(i));
            }
            // The speed field holds a passive id; -1 means none.
            if (weapon.speed > -1) {
                applyPassives(weapon.speed);
            }
            active = true;
        } else {
            active = false;
        }
        Item armor = equipAt(1);
        if (armor != null) {
            for (int i = 0; i < armor.getEffectTotal(); i++) {
                int bonus = Item.computeBonus(armor.getEffectKey(i), armor.typeId, armor.phase, armor.timer);
                applyAttribute(armor.getEffectKey(i), bonus + armor.getEffectAmount(i));
            }
            if (armor.speed > -1) {
                applyPassives(armor.speed);
            }
        }
        Item accessory = equipAt(2);
        if (accessory != null) {
            for (; k < accessory.getEffectTotal(); k++) {
                int bonus = Item.computeBonus(accessory.getEffectKey(k), accessory.typeId, accessory.phase, accessory.timer);
                applyAttribute(accessory.getEffectKey(k), bonus + accessory.getEffectAmount(k));
            }
            if (accessory.speed > -1) {
                applyPassives(accessory.speed);
            }
        }
        computeBaseMaxHp();
        computeBaseMaxMp();
        computeBaseAttack();
        computeBaseDefense();
        clampStats();
    }

    public final void loadSkills() {
        // The saved array itself becomes skillLevels, so changes through setLevel also reach
        // Game.savedSkillLevels.
        skillLevels = Game.savedSkillLevels;
        initSkills();
    }

    public final void advanceStage() {
        // Base stats scale with level: level 10 gives vitality 19, strength 10 and power 23. HP
        // and MP are then refilled and the exp bounds refreshed.
        baseVitality = level - 1 + 10;
        baseStrength = level - 1 + 1;
        basePower = (level - 1) * 2 + 5;
        recalcStats();
        restoreVitals();
        refreshLevelExp();
    }

    public final void restoreVitals() {
        hp = getMaxHp();
        mp = getMaxMp();
    }

    public final void useBagItem() {
        if (questIndex >= 0) {
            // The quest can be handed in only when the free slots after compaction cover every
            // reward row; otherwise a notice is queued and nothing changes.
            if (compactItems() >= quests[questIndex].pointCount) {
                showQuestRewards(quests[questIndex]);
                addBagItem(quests[questIndex].index);
                removeQuestAt(questIndex);
            } else {
                Game.queueMessage("\u63d0\u793a:\u80cc\u5305\u5df2\u6ee1\uff01", 1);
            }
        }
    }

    public final void clearLevelUps() {
        pendingLevelUps = 0;
    }

    public final void initNewGame() {
        level = 1;
        gold = 2000;
        // Experience starts at expRequired(1), which is 10, so a new game shows no progress into
        // level 1.
        totalExp = expRequired(level);
        refreshLevelExp();
        growthA = 1;
        growthB = 1;
        baseVitality = 10;
        baseStrength = 1;
        basePower = 5;
        baseHit = 0;
        baseArmor = 150;
        lives = 5;
        maxLives = 5;
        Game.setLives(lives);
    }

    /**
     * turnPhase -1 marks no attack underway; the next nextFrameIndex call while inactive sets it
     * to 0.
     */
    public final void resetTurn() {
        phaseActive = false;
        phaseTick = 0;
        turnPhase = -1;
    }

    public final void startTurn() {
        phaseTick = 0;
        phaseActive = true;
        turnDone = false;
    }

    /**
     * A phase lasts three calls: phaseTick goes 1, 2, 3 and the third ends it.
     */
    public final void advanceTurn() {
        if (phaseActive) {
            phaseTick++;
            if (phaseTick > 2) {
                phaseTick = 0;
                phaseActive = false;
            }
        }
    }

    public final void clearSlots() {
        for (int i = 0; i < 3; i++) {
            quickSlots[i] = -1;
        }
    }

    public final boolean isQuestDone(int index) {
        // A negative index counts as not done; locked is true once progressQuest has completed the
        // quest and while a new quest has no goals.
        return index < 0 ? false : quests[index].locked;
    }

    public final void grantBonusExp(int amount) {
        // Grants 150 percent through integer math, so 11 grants 16 before grantExp's own scaling.
        grantExp(amount * 3 / 2);
    }

    @Override
    public final void changeMp(int amount) {
        // The amount is added to hp and capped at max HP only.
        hp += amount;
        int maxHp = getMaxHp();
        if (hp >= maxHp) {
            hp = maxHp;
        }
    }

    public final void addMp(int amount) {
        // Capped at max MP only, so negative amounts can take mp below zero.
        mp += amount;
        int maxMp = getMaxMp();
        if (mp >= maxMp) {
            mp = maxMp;
        }
    }

    /**
     * Faces the direction and makes the selected unit the main unit, playing action 0, 9, 18 or 27
     * for directions 0 to 3.
     */
    public final void turnTo(int direction) {
        switch (direction) {
            case 0:
                setFacing(0);
                applyItem(Unit.units[selectedUnit], 0, true);
                break;
            case 1:
                setFacing(1);
                applyItem(Unit.units[selectedUnit], 9, true);
                break;
            case 2:
                setFacing(2);
                applyItem(Unit.units[selectedUnit], 18, true);
                break;
            case 3:
                setFacing(3);
                applyItem(Unit.units[selectedUnit], 27, true);
                break;
            default:
                break;
        }
    }

    public final void setQuestGold(int amount) {
        currentQuest.phase = amount;
    }

    public final boolean consumeItem(int index) {
        Item item = bagItemAt(index);
        // An item's health is its stack count; an empty or missing slot is refused.
        if (item == null || item.health <= 0) {
            return false;
        }
        for (int i = 0; i < item.getEffectTotal(); i++) {
            // Effects apply in order and a refusal stops before the count drops, but effects
            // applied before the refusal stay applied.
            if (!applyAttribute(item.getEffectKey(i), item.getEffectAmount(i))) {
                return false;
            }
        }
        item.setHealth(item.health - 1);
        if (item.health < 1) {
            removeItem(index);
        }
        return true;
    }

    /**
     * Same test as questComplete, taken by quest index.
     */
    public final boolean isQuestReady(int index) {
        Trail quest = quests[index];
        if (quest.values != null) {
            for (int i = 0; i < quest.values.length; i++) {
                if (quest.extraValues[i] < quest.values[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    public final void setFacing(int direction) {
        // Changing direction restarts the move step counter.
        moveIndex = 0;
        facing = (byte) direction;
        lastFacing = facing;
        // Game's move keys walk only when this direction is already set (setMoveDir's field).
        actionPoints = facing;
        // Game reads it back as defense: the facing restored after an action, the drag direction.
        defense = facing;
    }

    public final void setQuestExp(int amount) {
        currentQuest.progress = amount;
    }

    /**
     * A new quest gets the source id and joins the list. In edit mode the source id goes to
     * quests[questIndex] instead, so questIndex must point at the quest being edited.
     */
    public final void commitQuest(int sourceId) {
        if (!editingQuest) {
            currentQuest.cursor = sourceId;
            addQuest(currentQuest);
        } else {
            quests[questIndex].cursor = sourceId;
            editingQuest = false;
        }
    }

    /**
     * An existing quest keeps its title or text when the new value is null and is locked until its
     * goals are updated. editingQuest tells commitQuest not to add a copy; an unknown id creates a
     * new quest.
     */
    public final void upsertQuest(int id, String title, String text, boolean showStatus) {
        for (int i = 0; i < questCount; i++) {
            if (quests[i].index == id) {
                if (title != null) {
                    quests[i].name = title;
                }
                if (text != null) {
                    quests[i].text = text;
                    if (showStatus) {
                        this.statusText = text;
                    }
                }
                quests[i].locked = true;
                editingQuest = true;
                return;
            }
        }
        createQuest(id, title, text, showStatus);
    }

    /**
     * The unit is tied back to this session and shows the current lives as its icon.
     */
    public final void setMainUnit(Unit unit) {
        this.mainUnit = unit;
        this.mainUnit.owner = this;
        this.mainUnit.direction = 1;
        this.mainUnit.iconType = lives;
    }

    public final void recordKill(Monster killed) {
        // Kills are not recorded while the invulnerability window is open.
        if (!isInvulnerable(Game.frameTime)) {
            if (recentCount >= recentCapacity) {
                recentIds = GfxUtil.resizeIntArray(recentIds, recentCount, 10);
                recentCapacity = recentCount + 10;
            }
            // Stores the killed monster's effect index, not the monster itself.
            recentIds[recentCount] = killed.cell.effectIndex;
            recentCount++;
        }
    }

    /**
     * Every tenth hit adds MP equal to the combo count, so a critical tenth hit gives 10 + 4 MP.
     */
    public final void onHit(boolean critical) {
        lastActivity = System.currentTimeMillis();
        tickCount++;
        if (tickCount % 10 == 0) {
            addMp(tickCount);
        }
        addMp(critical ? 4 : 2);
    }

    @Override
    public final void onDeath() {
        Game.queueMessage("\u6b7b\u4ea1", 2);
        isDead = true;
        // Plays action 36, the death action in row 8 of actionTable.
        mainUnit.setAction(actionTable[8][0], false);
    }

    /**
     * Uses the x part of the facing step scaled by 10, so facing 2 gives homeY + 10 and facings 0
     * and 1 give homeY.
     */
    @Override
    public final int getTargetY() {
        short[] offset = dirOffset(facing);
        return homeY - offset[0] * 10;
    }

    public final boolean hasLevelUps() {
        return pendingLevelUps > 0;
    }

    public final boolean isTurnFinished() {
        // && binds before ||, so the turn ends either when the last phase has been reached and is
        // no longer active, or whenever finishTurn was called.
        return turnPhase == phaseLimit() && !phaseActive || turnDone;
    }

    /**
     * Sums the counts of every bag stack of that type and level.
     */
    public final int countItems(int type, int level) {
        int total = 0;
        for (int i = 3; i < totalSlots; i++) {
            Item item = itemSlots[i];
            if (item != null && type == item.typeId && level == item.level) {
                total += item.health;
            }
        }
        return total;
    }

    public final void consumeItems(int type, int level, int amount) {
        for (int i = 3; i < totalSlots; i++) {
            Item item = itemSlots[i];
            if (item != null && type == item.typeId && level == item.level) {
                // What this stack lacks is taken from the next stack of the same item.
                int left = amount - item.health;
                item.setHealth(item.health - amount);
                if (item.health < 1) {
                    clearItemAt(i);
                }
                if (left < 1) {
                    return;
                }
                amount = left;
            }
        }
    }

    public final void startSkill(int kind, int action, boolean onMain) {
        spawnEffect(kind, action, onMain, null);
    }

    /**
     * Switching units hides the old one, shows the new one and moves it to the anchor before the
     * action plays.
     */
    @Override
    public final void applyItem(Unit unit, int action, boolean loop) {
        if (mainUnit != unit) {
            mainUnit.hidden = true;
            unit.hidden = false;
            setMainUnit(unit);
            mainUnit.x = homeX;
            mainUnit.y = homeY;
        }
        mainUnit.setAction(action, loop);
    }

    /**
     * Stores the source monster's effect index and grows the array by 5 when full.
     */
    public final void recordBuff(Monster source) {
        if (buffCount >= buffCapacity) {
            buffIds = GfxUtil.resizeIntArray(buffIds, buffCount, 5);
            buffCapacity = buffCount + 5;
        }
        buffIds[buffCount] = source.cell.effectIndex;
        buffCount++;
    }

    /**
     * Packs the bag first. A full bag refuses the item even when it could stack. Otherwise the
     * item stacks or lands in the first free slot, and enhance and speed are set only when
     * positive. A stacked item also returns true.
     */
    public final boolean tryAddItem(int type, int level, int count, int enhance, int speed) {
        int free = compactItems();
        boolean added;
        if (free > 0) {
            insertIndex = totalSlots - free;
            if (!tryStack(type, level, count, insertIndex + 1)) {
                setItem(type, level);
                itemSlots[insertIndex].setHealth(count);
                if (enhance > 0) {
                    itemSlots[insertIndex].setTimer(enhance);
                }
                if (speed > 0) {
                    itemSlots[insertIndex].setSpeed(speed);
                }
            }
            added = true;
        } else {
            added = false;
        }
        return added;
    }

    /**
     * Type 1 items take their price from lookupCode when it returns 0 or more and from the cost
     * table otherwise; other types keep the price Item.create gave them.
     */
    public final void setItem(int type, int level) {
        Item item = Item.create(type, level);
        short cost = Item.getCost(type, level);
        if (type == 1) {
            byte code = Item.lookupCode(level);
            if (code > -1) {
                item.price = code;
            } else {
                item.price = cost;
            }
        }
        setNextItem(item);
    }

    public final void addHitCount(int count) {
        hitCount += count;
    }

    public final void setSpeedLevel(int level) {
        Game.speedLevel = level;
    }

    public final void setLevel(int skill, int level) {
        skillLevels[skill] = (short) level;
    }

    /**
     * Besides the three base stats, resets hit, armor and lives to their starting values; derived
     * stats are not rebuilt here.
     */
    public final void setBaseStats(int vitality, int strength, int power) {
        this.baseVitality = vitality;
        this.baseStrength = strength;
        this.basePower = power;
        baseHit = 2;
        baseArmor = 150;
        lives = 5;
        maxLives = 5;
        Game.setLives(lives);
        refreshLevelExp();
    }

    /**
     * Does nothing before showAux has created the overlay or when the source unit for the target
     * is missing.
     */
    public final void setTransitionTarget(int target, int action, boolean loop) {
        if (auxUnit != null) {
            this.menuTarget = target;
            if (target == 1) {
                if (Unit.units[altIndex] == null) {
                    return;
                }
                auxUnit.animation = Unit.units[altIndex].animation;
            } else {
                if (Unit.units[mainIndex] == null) {
                    return;
                }
                auxUnit.animation = Unit.units[mainIndex].animation;
            }
            auxUnit.hidden = false;
            auxUnit.setAction(action, loop);
        }
    }

    @Override
    public final void heal(int amount) {
        // Lowers lives by amount and updates both the icon and Game. When amount reaches the
        // remaining lives, lives and the icon drop to 0 without calling Game.setLives.
        if (amount < lives) {
            this.mainUnit.iconType = lives -= amount;
            Game.setLives(this.mainUnit.iconType);
        } else {
            lives = 0;
            mainUnit.iconType = 0;
        }
    }

    public final Item itemAt(int index) {
        return itemSlots[index];
    }

    public final Item equipAt(int index) {
        return itemSlots[index];
    }

    /**
     * Bag indices start after the 3 equipment slots, so bag index 0 is slot 3.
     */
    public final Item bagItemAt(int index) {
        return itemSlots[index + 3];
    }

    public final int skillType(int index) {
        // Attribute kind 15 sets skillsLocked, which makes every skill report type 0 until
        // resetBonuses clears it.
        return skillsLocked ? 0 : skills[index].type;
    }

    public final int skillCooldownSeconds(int index) {
        // Whole seconds, so 2500 ms shows as 2.
        return (int) (skills[index].cooldown / 1000L);
    }

    public final int getSkillLevel(int index) {
        return skillLevels[index];
    }

    public final int grantExp(int amount) {
        int gained;
        if (level >= 99) {
            gained = 0;
        } else {
            // Scaled by the exp bonus and Game.cursorIndex: bonus 20, amount 50 and index 2 give
            // 120 * 50 / 100 * 2 = 120. The absolute value is added, so a negative result still
            // raises totalExp.
            gained = (expBonus + 100) * amount / 100 * Game.cursorIndex;
            totalExp += Math.abs(gained);
            pendingLevelUps += levelUpCount();
        }
        return gained;
    }

    public final int buffAt(int index) {
        return buffIds[index];
    }

    public final void addGold(int amount) {
        // Scaled like grantExp but by Game.comboMax, and the absolute value is added.
        int gained = (goldBonus + 100) * amount / 100 * Game.comboMax;
        gold += Math.abs(gained);
    }

    /**
     * Free rows and kind 10 have no icon. Each shown effect takes the next position 10 px to the
     * right, and stamps are read by kind, which equals the row.
     */
    public final void drawEffectIcons(Graphics g, int x, int y) {
        int shown = -1;
        for (int i = 0; i < 15; i++) {
            int id = timerSlots[i][0];
            if (id != 0 && id != 10) {
                shown++;
                // Icons blink during the last two seconds of the effect
                if (timerStamps[id][0] + timerStamps[id][1] - Game.frameTime >= 2000L || Game.frameCount % 2 != 1) {
                    int icon = timerIndexFor(id);
                    Game.getInstance().drawIconStrip(g, icon, x + shown * 10, y, 0);
                }
            }
        }
    }

    public final boolean tryGiveItem(int type, int level, int count, boolean toStorage) {
        boolean given = true;
        // With toStorage, an id found in the Item.unitIds table is marked there and announced
        // instead of going into the bag; any other item goes through the bag path of
        // tryGiveItemSimple.
        if (toStorage && markUnitSlot(type * 1000 + level) > -1) {
            Game.showGainMessage(type, level, count, true);
        } else {
            int free = compactItems();
            if (free > 0) {
                insertIndex = totalSlots - free;
                if (!tryStack(type, level, count, insertIndex + 1)) {
                    setItem(type, level);
                    itemSlots[insertIndex].setHealth(count);
                }
            } else {
                given = false;
            }
        }
        return given;
    }

    /**
     * Falls back to lastFacing whenever facing is outside 0-3.
     */
    public final byte currentFacing() {
        byte result;
        switch (this.facing) {
            case 0:
            case 1:
            case 2:
            case 3:
                result = this.facing;
                break;
            default:
                result = lastFacing;
                break;
        }
        return result;
    }

    public final boolean isPreFinalPhase() {
        // Only tiers above 7 report the phase just before the last.
        return tier > 7 && turnPhase == phaseLimit() - 1;
    }

    public final boolean isFinalPhase() {
        return turnPhase == phaseLimit();
    }

    @Override
    public final int getTargetX() {
        short[] offset = dirOffset(facing);
        return homeX - offset[1] * 20;
    }

    public final int expRequired(int level) {
        return expForLevel(level);
    }

    public final int questIndexOf(int id) {
        for (int i = 0; i < questCount; i++) {
            if (quests[i].index == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Besides returning the stored limit, remembers the quest's row in questIndex for useBagItem
     * and commitQuest.
     */
    public final int questCountFor(int id) {
        for (int i = 0; i < questCount; i++) {
            if (quests[i].index == id) {
                questIndex = i;
                return quests[i].kind;
            }
        }
        return -1;
    }

    public final int bagIndexOf(int id) {
        for (int i = 0; i < bagCount; i++) {
            if (bagItems[i] == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final int getEffectType(int index) {
        return effects[index][0];
    }

    @Override
    public final int getEffectValue(int index) {
        return effects[index][1];
    }

    public final void spendGold(int amount) {
        // The absolute value is subtracted, so the sign of amount does not matter, and gold can go
        // below zero.
        gold -= Math.abs(amount);
    }

    @Override
    public final int getAttack() {
        return homeX;
    }

    @Override
    public final int getSpeed() {
        return homeY;
    }

    @Override
    public final int getSpriteHeight() {
        return 37;
    }

    @Override
    public final int getMpMax() {
        return lastFacing;
    }

    @Override
    public final int getExpGain() {
        // Gives 8, 17, 26 or 35 for facings 0 to 3.
        return actionTable[4][currentFacing()];
    }

    public final int compactItems() {
        // Moves all bag items to the front and returns the number of free slots
        int gap = 0;
        int write = 3;
        int read = 3;
        for (int i = 3; i < totalSlots; i++) {
            if (itemSlots[read] == null) {
                gap = 1;
            } else {
                if (gap != 0) {
                    // The tail from read onward slides down over the gap, the vacated end slots
                    // are nulled, and read moves back to write so scanning resumes at the shifted
                    // item. A bag of A, empty, B becomes A, B, empty.
                    System.arraycopy(itemSlots, read, itemSlots, write, totalSlots - read);
                    int j;
                    int last = j = totalSlots - 1;
                    for (; j > last - (read - write); j--) {
                        itemSlots[j] = null;
                    }
                    gap = 0;
                    read = write;
                }
                write++;
            }
            read++;
        }
        // Bindings are resynced because items may have moved, and the result is the number of
        // empty slots at the end.
        syncSlots();
        return totalSlots - write;
    }

    @Override
    public final int getResistance() {
        // Levels above 100 add their excess; since getLevel is levelBonus + 80, a levelBonus of 30
        // adds 10.
        int base = armorBonus + this.baseArmor;
        return (getLevel() > 100 ? getLevel() - 100 : 0) + base;
    }

    public final void clearRecent() {
        recentCount = 0;
    }

    public final boolean tryGiveItemSimple(int type, int level, int count) {
        int free = compactItems();
        boolean given;
        if (free > 0) {
            insertIndex = totalSlots - free;
            if (!tryStack(type, level, count, insertIndex + 1)) {
                setItem(type, level);
                itemSlots[insertIndex].setHealth(count);
            }
            given = true;
        } else {
            given = false;
        }
        return given;
    }

    public final int recentAt(int index) {
        return recentIds[index];
    }

    public final void clearBuffs() {
        buffCount = 0;
    }

    /**
     * Starts with every row free except row 0, which is bound to bag index 0, so the first bag
     * slot must hold an item.
     */
    public final void resetSlotStatus() {
        slotStatus = null;
        slotStatus = new int[8][2];
        slotStatus[0][0] = 2;
        slotStatus[0][1] = 0;
        bagItemAt(0).targetId = 0;
    }

    @Override
    public final void addExp(int type) {
        mainUnit.iconType = (byte) type;
    }

    /**
     * State-2 rows rebind their bag item's targetId to the row; state-1 rows are freed when their
     * skill has no level yet.
     */
    public final void refreshSkills() {
        for (int i = 0; i < slotStatus.length; i++) {
            if (slotStatus[i][0] == 2) {
                int slot = slotStatus[i][1];
                if (bagItemAt(slot) != null) {
                    bagItemAt(slot).targetId = (byte) i;
                }
            } else if (slotStatus[i][0] == 1) {
                int skill = slotStatus[i][1];
                if (skillLevels[skill] < 1) {
                    slotStatus[i][0] = 0;
                    slotStatus[i][1] = -1;
                }
            }
        }
    }

    /**
     * Swaps the item at an absolute index with the first free slot after compaction, leaving its
     * old slot empty; returns false when the bag is full.
     */
    public final boolean moveItemToEnd(int index) {
        int free = compactItems();
        if (free <= 0) {
            return false;
        }
        insertIndex = totalSlots - free;
        Item item = itemSlots[insertIndex];
        itemSlots[insertIndex] = itemSlots[index];
        itemSlots[index] = item;
        return true;
    }

    /**
     * Rewards are handed out in order and the list is then emptied whether or not each one fit.
     */
    public final void flushRewards() {
        if (pendingRewards.size() > 0) {
            for (int i = 0; i < pendingRewards.size(); i++) {
                int[] reward = (int[]) pendingRewards.elementAt(i);
                tryGiveItemSimple(reward[0], reward[1], reward[2]);
            }
            pendingRewards.removeAllElements();
        }
    }

    public final void removeRecent(int index) {
        // Removal keeps the order of later entries and writes -1 into the freed last place.
        if (index < recentCount - 1) {
            recentIds[index] = -1;
            System.arraycopy(recentIds, index + 1, recentIds, index, recentCount - index - 1);
            recentIds[recentCount - 1] = -1;
            recentCount--;
        } else {
            recentIds[index] = -1;
            recentCount--;
        }
    }

    /**
     * Clears quests and items, drops references and the shared Item name, stat and cost tables,
     * then calls resetAll. mainUnit is already null by then, so endEffectChain skips the lives
     * refill.
     */
    public final void dispose() {
        int j = 0;
        for (int i = 0; i < quests.length; i++) {
            if (quests[i] != null) {
                quests[i].clear();
            }
        }
        quests = null;
        bagItems = null;
        currentQuest = null;
        statusText = null;
        mainUnit = null;
        recentIds = null;
        buffIds = null;
        monster = null;
        secondaryUnit = null;
        skillLevels = null;
        skills = null;
        for (; j < itemSlots.length; j++) {
            if (itemSlots[j] != null) {
                itemSlots[j].reset();
            }
        }
        itemSlots = null;
        Item.names = null;
        Item.stats = null;
        Item.costs = null;
        resetAll();
    }

    @Override
    public final Unit getOwner() {
        return mainUnit;
    }

    @Override
    public final void endEffectChain() {
        // Refills lives to maxLives and shows them on the unit and in Game.
        if (mainUnit != null) {
            mainUnit.iconType = lives = maxLives;
            Game.setLives(lives);
        }
    }

    @Override
    public final Unit getPosition() {
        return mainUnit;
    }

    @Override
    public final int getHitChance() {
        // Strength counts a quarter: hit 2 and strength 10 give 2 + 2 plus the crit bonus.
        return baseHit + effectiveStrength() / 4 + critBonus;
    }

    public final int expIntoLevel() {
        int exp = totalExp - levelStartExp;
        // Floors at 0 when totalExp lies below the current level's start.
        return exp < 0 ? 0 : exp;
    }

    public final int expForNextLevel() {
        return levelEndExp - levelStartExp;
    }

    @Override
    public final int getMaxHp() {
        return baseMaxHp + hpBonus;
    }

    public final int getMaxMp() {
        return baseMaxMp + mpBonus;
    }

    @Override
    public final int getAttackPower() {
        return baseAttack + attackBonus;
    }

    @Override
    public final int getDefensePower() {
        // Each strength point above 1 adds 15 to the base of 20, so strength 1 with no bonus gives
        // 20.
        return (effectiveStrength() - 1) * 15 + baseDefense + defBonus;
    }

    @Override
    public final int getLevel() {
        // Reports 80 plus levelBonus, which getResistance compares against 100.
        return levelBonus + 80;
    }

    @Override
    public final int getSkillLevel() {
        return skillBonus + 10;
    }

    @Override
    public final int getEffectCount() {
        return effectCount;
    }

    /**
     * While a phase is active, each call steps turnPhase and wraps it to 0 past phaseLimit;
     * otherwise the phase is 0. The tier picks the row for the facing, so tier 8 facing 2 at phase
     * 4 gives 25.
     */
    public final int nextFrameIndex() {
        byte frame = 0;
        if (phaseActive) {
            turnPhase++;
            if (turnPhase > phaseLimit()) {
                turnPhase = 0;
            }
        } else {
            turnPhase = 0;
        }
        switch (facing) {
            case 0:
                frame = tier > 7 ? actionTable[11][turnPhase] : tier > 4 ? actionTable[15][turnPhase] : actionTable[0][turnPhase];
                break;
            case 1:
                frame = tier > 7 ? actionTable[12][turnPhase] : tier > 4 ? actionTable[16][turnPhase] : actionTable[1][turnPhase];
                break;
            case 2:
                frame = tier > 7 ? actionTable[13][turnPhase] : tier > 4 ? actionTable[17][turnPhase] : actionTable[2][turnPhase];
                break;
            case 3:
                frame = tier > 7 ? actionTable[14][turnPhase] : tier > 4 ? actionTable[18][turnPhase] : actionTable[3][turnPhase];
                break;
            // Facings outside 0-3 return 0.
            default:
                break;
        }
        return frame;
    }

    @Override
    public final void updateState() {
        allowA = true;
        allowB = true;
        allowC = true;
        allowD = true;
    }

    public final void applyTurnTriggers() {
        // Sets flags by attack phase. Kinds 109 and 105 follow counterB and counterA, and kind 106
        // is set on every call.
        if (turnPhase == 1) {
            recordEffect(1);
        } else if (turnPhase == 2) {
            recordEffect(3);
            recordEffect(4);
            recordEffect(113);
        } else if (turnPhase == 3) {
            recordEffect(5);
            recordEffect(6);
        }
        if (counterB > 0) {
            recordEffect(109);
        }
        if (counterA > 0) {
            recordEffect(105);
        }
        recordEffect(106);
    }

    /**
     * Rebuilds the effects list from the flags. Flagged skills take their value from skillLevels,
     * kind 26 uses rageValue, and kinds 105 and 109 use the counters. Flags are not cleared here,
     * so they persist until clearEventFlags.
     */
    public final void applyAll() {
        resetEffectCount();
        if (specialCount > 0) {
            addEffect(110, 1);
        }
        if (eventFlags[0]) {
            addEffect(8, skillLevels[7]);
        }
        if (eventFlags[1]) {
            addEffect(2, skillLevels[1]);
        }
        if (eventFlags[2]) {
            addEffect(14, skillLevels[13]);
        }
        if (eventFlags[3]) {
            addEffect(7, skillLevels[6]);
        }
        if (eventFlags[4]) {
            addEffect(113, 1);
        }
        if (eventFlags[5]) {
            addEffect(114, 1);
        }
        if (eventFlags[6]) {
            addEffect(26, rageValue);
        }
        if (eventFlags[7]) {
            addEffect(1, skillLevels[0]);
        }
        if (eventFlags[8]) {
            addEffect(3, skillLevels[2]);
        }
        if (eventFlags[9]) {
            addEffect(5, skillLevels[4]);
        }
        if (eventFlags[10]) {
            addEffect(4, skillLevels[3]);
        }
        if (eventFlags[11]) {
            addEffect(6, skillLevels[5]);
        }
        if (eventFlags[12]) {
            addEffect(106, 1);
        }
        if (eventFlags[13]) {
            addEffect(105, counterA);
        }
        if (eventFlags[14]) {
            addEffect(109, counterB);
        }
        if (extraY > 0) {
            addEffect(112, extraY);
        }
        // Timers run last, so aura effects come after the flagged effects in the list.
        applyTimers();
    }

    public final boolean isInvulnerable(long now) {
        // True for 5000 ms after lastTick, measured in the same clock as the given time.
        return now - lastTick <= invulnTime;
    }

    public final void clearEventFlags() {
        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = false;
        }
    }

    public final void addQuestRow(int type, int level, int count) {
        currentQuest.addPoint(type, level, count);
    }

    public final void tickAll(long now) {
        // All 9 skills step their cooldowns before the shared item timer.
        for (int i = 0; i < 9; i++) {
            skills[i].updateCooldown(now);
        }
        Item.updateTimer(now);
    }

    /**
     * Frees every timer row, resets and drops the queued pairs, hides and drops deferred units and
     * the overlay, clears flags and effects, hides effect units, ends the turn and refills lives.
     * Pairs are reset before their vector is dropped so none keeps running.
     */
    public final void resetAll() {
        for (int i = 0; i < 15; i++) {
            timerSlots[i][0] = 0;
            timerSlots[i][1] = -1;
        }
        resetTasks();
        pendingActions = null;
        clearDeferred();
        deferredUnits = null;
        releaseAux();
        clearEventFlags();
        resetEffectCount();
        releaseUnits();
        resetTurn();
        endEffectChain();
    }

    public final void resetFlags() {
        updateState();
    }

    /**
     * Spawns five kind-10 units, storing craft kinds -1 to 3 in turn. Each is placed along the
     * facing and its follow-up action is later chosen by actionCode. Each spawn restarts timer 10
     * at 2000 ms.
     */
    public final void initCraft() {
        craftKind = -1;
        startSkill(10, 0, false);
        craftKind = 0;
        startSkill(10, 0, false);
        craftKind = 1;
        startSkill(10, 0, false);
        craftKind = 2;
        startSkill(10, 0, false);
        craftKind = 3;
        startSkill(10, 0, false);
    }

    /**
     * State that Game keeps on the player session: fight mode of the level, gems held, the save
     * tables of records 6 and 7, and the per-frame flags of input, scenes and hits.
     */
    public static boolean fightMode;
    public static int gemCount;
    public static short[][] defaultTileData = new short[0][2];
    public static byte[][] defaultOffsets = new byte[0][];
    public boolean dirty;
    public boolean noDamage;
    public boolean overlayOpen;
    public boolean payFlag;
    public boolean pendingReset;
    public boolean pendingSave;
    public boolean stunned;
    public int luck;
    public int skillPage;

    /**
     * Drops the combat target once the current action has finished.
     */
    public final void clearTarget() {
        target = null;
    }
}
