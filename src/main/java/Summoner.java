/**
 * Drives a leader unit (id 1017) that fights the hero, and its helper units (id 1018) that it
 * reveals during attacks. The 1017 unit becomes the player's monster. Each 1018 unit records its
 * slot in the static skillTable that both kinds share. The leader's onIdle times melee swings,
 * ranged shots and volleys off its animation frames. A volley calls castSkill, which reveals
 * helpers, places them by movement type and gives each a cycle count. Each helper's own onIdle
 * then moves it by that type and hides it when its cycles run out.
 */
public final class Summoner extends Monster {

    // Per summoned unit: [0] unit slot, [1] remaining cycles, [2] movement type, [3] and [4] movement parameters
    private static int[][] skillTable;
    public static final byte[][] directions = new byte[][]{new byte[]{(byte) 0}, new byte[]{(byte) 1}, new byte[]{(byte) 2}, new byte[]{(byte) 3}, new byte[]{(byte) 4}, new byte[]{(byte) 5}, new byte[]{(byte) 6}, new byte[]{(byte) 7}};
    private static Combatant hero;
    private int state;
    private int prevState;
    private int idleTimer = 0;
    private int attackCooldown = 0;
    private byte[] order = new byte[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4};
    public int direction;
    private short[][] slotCoords = new short[3][2];
    private int slotIndex = 0;
    /**
     * Five fixed screen points. shuffleSlots copies three of them into slotCoords for each volley.
     */
    private static short[][] slotPositions = new short[][]{new short[]{(short) 153, (short) 105}, new short[]{(short) 153, (short) 170}, new short[]{(short) 153, (short) 237}, new short[]{(short) 259, (short) 237}, new short[]{(short) 259, (short) 105}};
    private static int castCooldown = 0;
    private static int skillCount = 0;
    private boolean pendingAttack = false;
    private int activeIndex = -1;

    public Summoner(Unit unit, int id) {
        super(unit);
        setHero(Game.player);
        this.initStance = 4;
        if (id == 1017) {
            Game.player.monster = this;
            this.classType = 4;
            this.actionPoints = 2;
            // idleTimer is the wait after a ranged shot. State 1 drops it to 0 once hp falls below
            // half.
            this.idleTimer = 10;
            setState(1);
        } else if (id == 1018) {
            this.cell.fixed = false;
            Game.player.recordBuff(this);
            registerUnit(unit.effectIndex);
            setState(10);
            this.defaultState = 0;
            this.dodgeRate = 100;
            this.hp = 100;
            this.cooldown = (UnitSetup.computeHealth(rollCount()) * 150) / 100;
            this.magicPower = 100;
        }
    }

    private void setDirection(int dir, int facing) {
        this.direction = dir;
        byte index = directions[dir][facing];
        this.cell.setAction(index, false);
    }

    private void applyEffect(Unit unit, int skillIndex) {
        // Places a newly revealed helper by movement type. Type 1 goes to the hero's getAttack and
        // getSpeed values. Type 2 goes to this unit's position and stores the angle to the hero
        // and a speed from Game.randomInt(4, 6). Type 3 goes to this position, type 4 four pixels
        // below it, and type 5 to the next slot coordinate.
        switch (skillTable[skillIndex][2]) {
            case 1:
                skillTable[skillIndex][3] = unit.x = hero.getAttack();
                skillTable[skillIndex][4] = unit.y = hero.getSpeed();
                return;
            case 2:
                unit.x = this.posX;
                unit.y = this.posY;
                skillTable[skillIndex][3] = Game.angleTo(unit, hero.getPosition());
                skillTable[skillIndex][4] = Game.randomInt(4, 6);
                return;
            case 3:
                unit.x = this.posX;
                unit.y = this.posY;
                return;
            case 4:
                unit.x = this.posX;
                unit.y = this.posY + 4;
                return;
            case 5:
                unit.x = slotCoords[slotIndex][0];
                unit.y = slotCoords[slotIndex][1];
                // slotIndex cycles through 0, 1 and 2, so the three casts of one volley use each
                // shuffled slot once.
                slotIndex++;
                if (slotIndex > slotCoords.length - 1) {
                    slotIndex = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void setHero(Combatant combatant) {
        hero = combatant;
    }

    /**
     * Returns true, meaning nothing else happens this tick, while the unit is not free or is
     * waiting for its owner to finish. Once active it picks a melee swing (pose 1) if the hero
     * lies within rangeNear horizontally and rangeFar vertically and hitCounter is under 4. If
     * hitCounter has reached 4 it picks a volley (pose 3 with pendingAttack). Otherwise it returns
     * false, so aimAndAttack may fire a ranged shot.
     */
    private boolean executeAction(Game ctx, int dx, int dy) {
        boolean acted = true;
        if (this.free) {
            if (!this.active) {
                if (!getOwner().finished) {
                    return acted;
                }
                setActive(true);
                // A unit that becomes active while in the volley pose returns false without
                // choosing a new attack.
                if (this.direction == 3) {
                    return false;
                }
            }
            short near = this.rangeNear;
            if (this.rangeFar > Math.abs(dy) && near > Math.abs(dx) && this.hitCounter < 4) {
                setDirection(2);
                this.canMove = false;
                setDirection(1, 0);
                setActive(false);
                Game.player.inBattle = true;
                Game.player.recordKill(this);
            } else if (this.hitCounter >= 4) {
                resetHitCounter();
                this.canMove = false;
                setDirection(2);
                setDirection(3, 0);
                setActive(false);
                Game.player.inBattle = true;
                Game.player.recordKill(this);
                this.pendingAttack = true;
            } else if (this.hitCounter > 3) {
                incHitCounter();
            } else {
                acted = false;
            }
        }
        return acted;
    }

    private static void registerUnit(int attackType) {
        // The table is created lazily with three rows, one per helper, and release empties it.
        if (skillTable == null) {
            skillTable = new int[][]{new int[5], new int[5], new int[5]};
        }
        skillTable[skillCount][0] = attackType;
        skillCount++;
    }

    private void setState(int stateCode) {
        this.prevState = this.state;
        this.state = stateCode;
    }

    private static Summoner getUnit(int index) {
        return (Summoner) Game.actors2[index];
    }

    private static void applyPassive(Unit cell, int skillIndex) {
        switch (skillTable[skillIndex][2]) {
            case 1:
                if (cell.finished) {
                    cell.x = hero.getAttack();
                    cell.y = hero.getSpeed() + 1;
                    return;
                }
                return;
            case 2:
                // Type 2 moves along the stored angle at the stored speed. With speed 5 and a
                // sinTimes100 of 60, x grows by 3 per tick.
                int sin = (skillTable[skillIndex][4] * GfxUtil.sinTimes100(skillTable[skillIndex][3])) / 100;
                int cos = (skillTable[skillIndex][4] * GfxUtil.cosTimes100(skillTable[skillIndex][3])) / 100;
                cell.x += sin;
                cell.y -= cos;
                return;
            case 3:
                // Type 3 re-aims at the hero every tick and moves 4 units toward it. Types 4 and 5
                // stay where they were placed.
                int angle = Game.angleTo(cell, hero.getPosition());
                cell.x += (GfxUtil.sinTimes100(angle) * 4) / 100;
                cell.y -= (GfxUtil.cosTimes100(angle) * 4) / 100;
                return;
            default:
                return;
        }
    }

    private void castSkill(int action, int skillType, int duration, int attribute) {
        int useIndex = 0;
        int longestID = 0;
        int longestDuration = -1;
        // Prefer the first hidden unit; otherwise reuse the one with the fewest remaining cycles
        while (true) {
            if (useIndex >= skillCount) {
                useIndex = -1;
                break;
            }
            Unit cell = getUnit(skillTable[useIndex][0]).cell;
            if (longestDuration == -1 || longestDuration > skillTable[useIndex][1]) {
                longestDuration = skillTable[useIndex][1];
                longestID = useIndex;
            }
            if (cell.hidden) {
                break;
            }
            useIndex++;
        }
        // When no helper is hidden, the one with the fewest remaining cycles is reused, which cuts
        // its current run short.
        if (useIndex == -1) {
            useIndex = longestID;
        }
        Summoner unit = getUnit(skillTable[useIndex][0]);
        // The row index is stored on the helper itself, so its allocCell knows which row to
        // follow.
        unit.activeIndex = useIndex;
        unit.cell.hidden = false;
        unit.cell.setAction(action, true);
        unit.setFacing(attribute);
        skillTable[useIndex][1] = duration;
        skillTable[useIndex][2] = skillType;
        applyEffect(unit.cell, useIndex);
        Game.player.inBattle = true;
    }

    private void allocCell() {
        // Runs for each helper in state 10. Each finished animation cycle uses up one remaining
        // cycle. When fewer than one is left, the helper is hidden and can be picked again by
        // castSkill.
        if (this.activeIndex >= 0) {
            Unit cell = getUnit(skillTable[this.activeIndex][0]).cell;
            if (!cell.hidden) {
                applyPassive(cell, this.activeIndex);
                if (cell.finished) {
                    cell.finished = false;
                    skillTable[this.activeIndex][1] = skillTable[this.activeIndex][1] - 1;
                    if (skillTable[this.activeIndex][1] < 1) {
                        cell.hidden = true;
                        this.activeIndex = -1;
                    }
                }
            }
        }
    }

    /**
     * Moves three randomly picked entries of order to its end, shrinking the pick range each time.
     * With order {0,1,2,3,4} and pick 1, order becomes {0,2,3,4,1}. The arrangement persists
     * between calls, and entries 1 to 3 choose the slots.
     */
    private void shuffleSlots() {
        byte pick;
        int size = this.order.length;
        int upper = size;
        for (int i = 0; i < 3; i++) {
            pick = (byte) Game.randomInt(0, upper - 1);
            byte saved = this.order[pick];
            System.arraycopy(this.order, pick + 1, this.order, pick, (size - 1) - pick);
            this.order[size - 1] = saved;
            upper--;
        }
        for (int i2 = 0; i2 < 3; i2++) {
            this.slotCoords[i2][0] = slotPositions[this.order[i2 + 1]][0];
            this.slotCoords[i2][1] = slotPositions[this.order[i2 + 1]][1];
        }
    }

    private void volley() {
        shuffleSlots();
        byte action = directions[7][0];
        castSkill(action, 5, 1, 109);
        castSkill(action, 5, 1, 109);
        castSkill(action, 5, 1, 109);
    }

    private void aimAndAttack() {
        int x = hero.getPosition().x;
        int y = hero.getPosition().y;
        int dx = x - this.cell.x;
        // dy is offset by 8 from the hero's y.
        int dy = y - this.cell.y - 8;
        if (!executeAction(Game.getInstance(), dx, dy)) {
            // A ranged shot needs the hero beyond sightFar and attackCooldown below zero. The
            // cooldown drops on every tick without a melee swing or volley, so with idleTimer 10
            // the next shot comes 11 such ticks after the last one ended.
            if (Game.distance(dx, dy) > this.sightFar && this.attackCooldown < 0) {
                setDirection(2, 0);
                setActive(false);
                this.pendingAttack = true;
            }
            this.attackCooldown--;
        }
    }

    private void restoreState() {
        this.state = this.prevState;
    }

    private void updateBehaviour() {
        aimAndAttack();
        // Frame 3 of the volley pose and frame 5 of the melee pose trigger the screen effects.
        // Clearing pendingAttack limits the volley to once per attack.
        if ((this.direction == 3 && this.cell.frameIndex == 3) || (this.direction == 1 && this.cell.frameIndex == 5)) {
            Game.restartSteps(3);
            Game.startFlash(1);
            if (this.direction == 3 && this.pendingAttack) {
                this.pendingAttack = false;
                volley();
            }
        }
        // The ranged projectile leaves at frame 2, aimed at the hero, and is passed actionPoints.
        if (this.direction == 2 && this.pendingAttack && this.cell.frameIndex == 2) {
            this.pendingAttack = false;
            Game.player.inBattle = true;
            Game.player.recordKill(this);
            Game.effects.spawn(this, getCellX(), getCellY(), Game.angleTo(this.cell, hero.getPosition()), 5, this.actionPoints, this.cell.animation);
        }
        // When the animation ends the unit returns to pose 0. After a ranged shot this also starts
        // the cooldown, and after a volley the unit enters the cast pause of state 3 instead.
        if (this.cell.finished) {
            this.cell.finished = false;
            if (this.direction == 2) {
                setDirection(0, 0);
                this.attackCooldown = this.idleTimer;
            } else if (this.direction == 3) {
                setState(3);
                castCooldown = 3;
            } else {
                setDirection(0, 0);
            }
        }
    }

    @Override
    public final void release() {
        // Clearing the shared table lets the next set of helpers register from row 0.
        skillTable = (int[][]) null;
        skillCount = 0;
    }

    @Override
    public final void setDirection(int dir) {
        if (dir == 3) {
            this.cell.facingLeft = true;
        } else if (dir == 2) {
            this.cell.facingLeft = false;
        }
    }

    @Override
    public final void onTick() {
        for (int unitIndex = 0; unitIndex < skillCount; unitIndex++) {
            getUnit(skillTable[unitIndex][0]).cell.hidden = true;
        }
    }

    @Override
    public final void onHit() {
        setDirection(5, 0);
    }

    @Override
    public final void onIdle() {
        switch (this.state) {
            case 1:
                // Below half of max hp the unit moves to state 2 with idleTimer 0, so later ranged
                // shots need only one countdown tick.
                if (this.hp < getMaxHp() >> 1) {
                    setState(2);
                    this.idleTimer = 0;
                }
                updateBehaviour();
                return;
            case 2:
                updateBehaviour();
                return;
            case 3:
                // castCooldown starts at 3, and each finished pose 4 animation lowers it. After
                // four finishes it is below zero, and the next call resets hitCounter and returns
                // to the state saved by setState.
                if (castCooldown < 0) {
                    resetHitCounter();
                    restoreState();
                }
                setDirection(4, 0);
                if (this.cell.finished) {
                    castCooldown--;
                    this.cell.finished = false;
                    return;
                }
                return;
            case 10:
                // State 10 belongs to helpers, which only follow their movement here.
                allocCell();
                return;
            default:
                return;
        }
    }
}
