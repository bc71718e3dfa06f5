/**
 * A fighting enemy with two roles chosen by the constructor type. Type 1020 is the main enemy: it
 * charges and fires spread shots, bursts and single shots. Type 1021 is a helper whose cell is
 * registered in the static slots table and later shown as a moving shot. onIdle dispatches on
 * state: states 1 and 2 run advanceAttack, 3 plays a recovery loop, 4 runs a single-shot sequence,
 * and 10 lets a helper move its active slot. The main enemy's fireBurst and fireSingle claim
 * helper slots through assignShooter, configureShot places each cell, and applyEffect and
 * allocCell move it and count its lifetime down until it hides.
 */
public final class Enemy extends Monster {
    private static final int BODY_ENEMY2 = 1021;
    private static final int BODY_NORMAL = 1020;
    private static final int STATE_ENEMY2 = 10;
    public static final byte[][] directionCodes = {new byte[]{0}, new byte[]{1}, new byte[]{2}, new byte[]{3}, new byte[]{4}, new byte[]{5}, new byte[]{6}, new byte[]{7}};
    public static final byte[][] moveCodes = {new byte[]{0}, new byte[]{4}, new byte[]{2}, new byte[]{3}, new byte[]{1}, new byte[]{5}};
    private static Combatant target;
    /**
     * One row per registered helper, five rows at most. Column 0 is the actor index in
     * Game.actors2, 1 the remaining steps, 2 the current movement mode, 3 and 4 mode data (a
     * position, or an angle and speed), 5 the mode to switch to after mode 5, and 6 the action
     * code to switch to.
     */
    private static int[][] slots;
    private static int slotCount = 0;
    public int animState;
    private int previousState;
    private int spreadCount;
    private boolean pendingBurst;
    private boolean pendingShot;
    private int attackCount;
    private short[][] spawnPoints;
    private int shotIndex;
    private byte[] order;
    private short[][] shotPoints;
    private byte[][] offsets;
    /**
     * Set on a helper when assignShooter claims its row; -1 means the helper has no shot in
     * motion.
     */
    private int activeSlot;
    private int state;

    public Enemy(Unit cell, int type) {
        super(cell);
        this.spreadCount = 0;
        this.pendingBurst = false;
        this.pendingShot = false;
        this.attackCount = 0;
        // pickTarget moves the enemy to one of these five points, chosen at random.
        this.spawnPoints = new short[][]{new short[]{164, 62}, new short[]{77, 95}, new short[]{239, 95}, new short[]{31, 158}, new short[]{287, 158}};
        this.shotIndex = 0;
        // Indices into offsets; shufflePattern reorders them in place, so the order carries over
        // from one burst to the next.
        this.order = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        this.shotPoints = new short[5][2];
        // A 3 by 3 grid of unit offsets; index 4 is the centre (0, 0).
        this.offsets = new byte[][]{new byte[]{-1, -1}, new byte[]{0, -1}, new byte[]{1, -1}, new byte[]{-1, 0}, new byte[]{0, 0}, new byte[]{1, 0}, new byte[]{-1, 1}, new byte[]{0, 1}, new byte[]{1, 1}};
        this.activeSlot = -1;
        setTarget(Game.player);
        this.initStance = 4;
        // The main type registers itself as the player's monster and starts in state 1 with a
        // spread of two.
        if (type == BODY_NORMAL) {
            Game.player.monster = this;
            this.classType = 4;
            this.actionPoints = 2;
            this.spreadCount = 2;
            this.state = 1;
        } else if (type == BODY_ENEMY2) {
            this.cell.controllable = false;
            Game.player.recordBuff(this);
            registerSlot(cell.effectIndex);
            this.state = STATE_ENEMY2;
            this.dodgeRate = 100;
            this.hp = 100;
            // The cooldown is the computed health scaled by 150/100 in integer math, so 200
            // becomes 300.
            this.cooldown = UnitSetup.computeHealth(Monster.rollCount()) * 150 / 100;
            this.magicPower = 100;
        }
    }

    /**
     * Runs on each idle tick in states 1 and 2. A pending burst, armed at the end of state 4,
     * plays animation 4 and fires the five-helper burst. With more than three attacks counted, it
     * switches to animation 1, which advanceAttack turns into state 4. Otherwise it tries to start
     * a charge.
     */
    private void updateAttack() {
        if (this.pendingBurst) {
            this.pendingBurst = false;
            this.canMove = false;
            setAnimation(4, 0);
            setActive(false);
            Game.player.inBattle = true;
            Game.player.recordKill(this);
            fireBurst();
        } else if (this.attackCount > 3) {
            setAnimation(1, 0);
        } else {
            beginCharge();
        }
        // The volley fires on one frame of animation 3, and that frame depends on the cell's
        // sprite. Clearing pendingShot makes it fire once per charge.
        if (this.pendingShot && this.animState == 3 && ((this.cell.spriteId == 14 && this.cell.frameIndex == 8) || (this.cell.spriteId == 15 && this.cell.frameIndex == 5))) {
            this.pendingShot = false;
            Game.player.inBattle = true;
            Game.player.recordKill(this);
            Launcher launcher = Game.effects;
            // actionPoints is passed as the fallback direction index that Launcher.quadrantIndex
            // returns for out-of-range angles.
            launcher.spawn(this, getCellX(), getCellY(), Game.angleTo(this.cell, target.getPosition()), 5, this.actionPoints, this.cell.animation);
            // Fan out extra shots symmetrically around the aimed direction.
            for (int i2 = 1; i2 < this.spreadCount; i2++) {
                // With spreadCount 2, i2 runs once with a 45-degree offset, giving 3 shots at a,
                // a+45 and a-45. With spreadCount 3, the offsets are 30 and 60, giving 5 shots.
                launcher.spawn(this, getCellX(), getCellY(), (90 / this.spreadCount) * i2 + Game.angleTo(this.cell, target.getPosition()), 5, this.actionPoints, this.cell.animation);
                launcher.spawn(this, getCellX(), getCellY(), Game.angleTo(this.cell, target.getPosition()) - ((90 / this.spreadCount) * i2), 5, this.actionPoints, this.cell.animation);
            }
            Game.player.inBattle = true;
            Game.player.recordKill(this);
        }
    }

    /**
     * Acts only while free. An inactive enemy waits until its owner reports finished, becomes
     * active, and stops here if animation 4 is playing. Otherwise it plays animation 3, arms
     * pendingShot for updateAttack and counts the attack.
     */
    private void beginCharge() {
        if (this.free) {
            if (!this.active) {
                if (!getOwner().finished) {
                    return;
                }
                setActive(true);
                if (this.animState == 4) {
                    return;
                }
            }
            if (this.attackCount < 0 && this.attackCount % 2 == 0) {
                setAnimation(0, 0);
                return;
            }
            this.canMove = false;
            setAnimation(3, 0);
            setActive(false);
            this.pendingShot = true;
            this.attackCount++;
        }
    }

    private void restoreState() {
        this.state = this.previousState;
    }

    /**
     * subid must be 0, since each directionCodes row holds one entry.
     */
    private void setAnimation(int id, int subid) {
        this.animState = id;
        this.cell.setAction(directionCodes[id][subid], false);
    }

    @Override
    public final void setDirection(int cmd) {
        if (cmd == 3) {
            this.cell.facingLeft = true;
        } else if (cmd == 2) {
            this.cell.facingLeft = false;
        }
    }

    /**
     * Places a helper cell by the mode in column 2. Mode 1 takes x from target.getAttack and y
     * from target.getSpeed and stores both in columns 3 and 4. Mode 2 starts at this enemy and
     * stores an aim angle and a random speed of 4 to 6. Mode 3 starts at this enemy, and mode 4
     * starts 4 further along y. Mode 5 takes the next shot point and cycles through all five.
     */
    private void configureShot(Unit fs, int i2) {
        switch (slots[i2][2]) {
            case 1:
                int[] iArr = slots[i2];
                int attack = target.getAttack();
                fs.x = attack;
                iArr[3] = attack;
                int[] iArr2 = slots[i2];
                int speed = target.getSpeed();
                fs.y = speed;
                iArr2[4] = speed;
                return;
            case 2:
                fs.x = this.posX;
                fs.y = this.posY;
                slots[i2][3] = Game.angleTo(fs, target.getPosition());
                slots[i2][4] = Game.randomInt(4, 6);
                return;
            case 3:
                fs.x = this.posX;
                fs.y = this.posY;
                return;
            case 4:
                fs.x = this.posX;
                fs.y = this.posY + 4;
                return;
            case 5:
                fs.x = this.shotPoints[this.shotIndex][0];
                fs.y = this.shotPoints[this.shotIndex][1];
                this.shotIndex++;
                if (this.shotIndex > this.shotPoints.length - 1) {
                    this.shotIndex = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void setTarget(Combatant enemy) {
        target = enemy;
    }

    /**
     * The table has five rows, so at most five helpers may register before release resets
     * slotCount.
     */
    private static void registerSlot(int i2) {
        if (slots == null) {
            slots = new int[5][7];
        }
        slots[slotCount][0] = i2;
        slotCount++;
    }

    /**
     * Only one earlier state is kept, so restoreState can undo just the most recent change.
     */
    private void changeState(int id) {
        this.previousState = this.state;
        this.state = id;
    }

    private static Enemy getSlot(int i2) {
        return (Enemy) Game.actors2[i2];
    }

    /**
     * On frame 4 of animation 4 or frame 5 of animation 3, it restarts game steps and starts a
     * flash. When an animation ends: after 4 the enemy enters recovery state 3 with attackCount 3;
     * after 1 it moves onto the target's position and enters state 4; any other animation returns
     * to animation 0.
     */
    private void advanceAttack() {
        updateAttack();
        if ((this.animState == 4 && this.cell.frameIndex == 4) || (this.animState == 3 && this.cell.frameIndex == 5)) {
            Game.restartSteps(3);
            Game.startFlash(1);
        }
        if (this.cell.finished) {
            // Clearing finished keeps the same completion from being handled again on the next
            // tick.
            this.cell.finished = false;
            if (this.animState == 4) {
                changeState(3);
                this.attackCount = 3;
            } else if (this.animState == 1) {
                updateAt(target.getPosition().x, target.getPosition().y);
                setAnimation(2, 0);
                changeState(4);
            } else {
                setAnimation(0, 0);
            }
        }
    }

    /**
     * The pattern selects a moveCodes action and a facing value for assignShooter. Patterns 3 and
     * 4 share a facing, and a pattern outside 1 to 5 spawns nothing.
     */
    private void spawnShot(int pattern, int framestep, int lifetime, boolean hidden) {
        byte code = moveCodes[pattern][0];
        if (pattern == 1) {
            assignShooter(code, framestep, lifetime, 109, hidden);
        } else if (pattern == 2) {
            assignShooter(code, framestep, lifetime, 102, hidden);
        } else if (pattern == 3) {
            assignShooter(code, framestep, lifetime, 114, hidden);
        } else if (pattern == 4) {
            assignShooter(code, framestep, lifetime, 114, hidden);
        } else if (pattern == 5) {
            assignShooter(code, framestep, lifetime, 113, hidden);
        }
    }

    /**
     * Claims one helper row and writes its lifetime, its mode, the follow-up mode and the action
     * code, then places the cell through configureShot. When effect is set, the mode is 5, so the
     * helper first sits at a shot point. At least one helper must be registered.
     */
    private void assignShooter(int anim, int framestep, int lifetime, int fx, boolean effect) {
        int lowest = -1;
        int chosen = 0;
        int index = 0;
        // Prefer the first hidden slot; otherwise take the one with the fewest remaining steps.
        while (true) {
            if (index >= slotCount) {
                index = -1;
                break;
            }
            Unit slot = getSlot(slots[index][0]).cell;
            // The lowest remaining-step count is tracked over every row scanned. If no hidden row
            // is found, index becomes -1 and chosen keeps that lowest row; with counts 3, 1, 5 and
            // none hidden, row 1 is reused.
            if (lowest == -1 || lowest > slots[index][1]) {
                lowest = slots[index][1];
                chosen = index;
            }
            if (slot.hidden) {
                break;
            }
            index++;
        }
        if (index != -1) {
            chosen = index;
        }
        Enemy shooter = getSlot(slots[chosen][0]);
        shooter.activeSlot = chosen;
        shooter.cell.hidden = false;
        if (effect) {
            // An effect shot starts with the first moveCodes action, and its own action is applied
            // later by applyEffect's mode 5.
            shooter.cell.setAction(moveCodes[0][0], true);
        } else {
            shooter.cell.setAction(anim, true);
        }
        shooter.setFacing(fx);
        slots[chosen][1] = lifetime;
        if (effect) {
            slots[chosen][2] = 5;
        } else {
            slots[chosen][2] = framestep;
        }
        slots[chosen][5] = framestep;
        slots[chosen][6] = anim;
        configureShot(shooter.cell, chosen);
        Game.player.inBattle = true;
    }

    /**
     * Per-tick movement by mode. Mode 1 snaps back to the target values each time the animation
     * finishes. Mode 2 travels along the stored angle at the stored speed. Mode 3 steers toward
     * the target at speed 4. Mode 5 switches to the stored mode and action once fewer than 4 steps
     * remain.
     */
    private void applyEffect(Unit fs, int i2) {
        switch (slots[i2][2]) {
            case 1:
                if (fs.finished) {
                    fs.x = target.getAttack();
                    fs.y = target.getSpeed() + 1;
                    return;
                }
                return;
            case 2:
                // The trig products are divided by 100 after scaling by speed. The y component is
                // subtracted, so a positive cosTimes100 value moves the cell toward smaller y.
                int vx = (slots[i2][4] * GfxUtil.sinTimes100(slots[i2][3])) / 100;
                int vy = (slots[i2][4] * GfxUtil.cosTimes100(slots[i2][3])) / 100;
                fs.x = vx + fs.x;
                fs.y -= vy;
                return;
            case 3:
                int heading = Game.angleTo(fs, target.getPosition());
                int vx2 = (GfxUtil.sinTimes100(heading) * 4) / 100;
                int vy2 = (GfxUtil.cosTimes100(heading) * 4) / 100;
                fs.x = vx2 + fs.x;
                fs.y -= vy2;
                return;
            case 5:
                if (slots[this.activeSlot][1] < 4) {
                    slots[i2][2] = slots[i2][5];
                    fs.setAction(slots[i2][6], true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * While the helper's cell is shown, applyEffect moves it, and each finished animation cycle
     * uses one step from column 1. When none remain, the cell hides and the row is free again; a
     * burst lifetime of 6 hides after six cycles.
     */
    private void allocCell() {
        if (this.activeSlot >= 0) {
            Unit slot = getSlot(slots[this.activeSlot][0]).cell;
            if (!slot.hidden) {
                applyEffect(slot, this.activeSlot);
                if (slot.finished) {
                    slot.finished = false;
                    slots[this.activeSlot][1] = slots[this.activeSlot][1] - 1;
                    if (slots[this.activeSlot][1] < 1) {
                        slot.hidden = true;
                        this.activeSlot = -1;
                    }
                }
            }
        }
    }

    private void chooseStance() {
        // Faces the target according to the sign of posX minus target.getAttack.
        if (this.posX - target.getAttack() < 0) {
            setDirection(3);
        } else {
            setDirection(2);
        }
    }

    // Picks five grid cells around the target (the centre cell first) as shot positions.
    private void shufflePattern() {
        boolean first = true;
        int length = this.order.length;
        int max = length;
        for (int i2 = 0; i2 < 5; i2++) {
            // Each pick moves the chosen entry to the end and shrinks the range, so after five
            // picks they occupy indices 4 to 8, with the first pick at 4. A first draw other than
            // 4 is replaced by 4, the centre offset.
            byte rand = (byte) Game.randomInt(0, max - 1);
            if (first && rand != 4) {
                first = false;
                rand = 4;
            }
            byte temp = this.order[rand];
            System.arraycopy(this.order, rand + 1, this.order, rand, (length - 1) - rand);
            this.order[length - 1] = temp;
            max--;
        }
        int maxX = target.getPosition().x;
        int maxY = target.getPosition().y;
        for (int i3 = 0; i3 < 5; i3++) {
            // Offsets are scaled by 48 around the target position, so offset (1, -1) gives (x+48,
            // y-48), and shotPoints[0] uses the first pick.
            this.shotPoints[i3][0] = (short) ((this.offsets[this.order[i3 + 4]][0] * 48) + maxX);
            this.shotPoints[i3][1] = (short) ((this.offsets[this.order[i3 + 4]][1] * 48) + maxY);
        }
    }

    private void fireSingle() {
        // Uses pattern 4 and mode 4 with a lifetime of 1, so the helper appears just past this
        // enemy along y, does not move, and hides after one cycle.
        spawnShot(4, 4, 1, false);
    }

    /**
     * All five helpers get the same random pattern, with lifetime 6 and effect set. Each starts at
     * its own shot point and switches to the chosen movement once fewer than 4 steps remain.
     */
    private void fireBurst() {
        shufflePattern();
        int choice = Game.randomInt(1, 5);
        spawnShot(choice, 6, 6, true);
        spawnShot(choice, 6, 6, true);
        spawnShot(choice, 6, 6, true);
        spawnShot(choice, 6, 6, true);
        spawnShot(choice, 6, 6, true);
    }

    private void pickTarget() {
        // Relocates to a random spawn point, then turns to face the target.
        int i2 = Game.randomInt(0, this.spawnPoints.length - 1);
        updateAt(this.spawnPoints[i2][0], this.spawnPoints[i2][1]);
        chooseStance();
    }

    @Override
    public final void release() {
        slots = (int[][]) null;
        slotCount = 0;
    }

    @Override
    public final void onIdle() {
        switch (this.state) {
            case 1:
                // Below half of max hp (the shift right by 1 halves it), state 1 moves to state 2
                // and widens the volley to five shots.
                if (this.hp < (getMaxHp() >> 1)) {
                    changeState(2);
                    this.spreadCount = 3;
                }
                advanceAttack();
                return;
            case 2:
                advanceAttack();
                return;
            case 3:
                // Recovery: attackCount drops by one each time animation 5 finishes, so starting
                // from 3 it takes five cycles to go negative. At that point the hit counter resets
                // and the state from before recovery returns.
                if (this.attackCount < 0) {
                    resetHitCounter();
                    restoreState();
                }
                setAnimation(5, 0);
                if (this.cell.finished) {
                    this.attackCount--;
                    this.cell.finished = false;
                    return;
                }
                return;
            case 4:
                // State 4 is entered with animation 2 playing. When that finishes, attackCount
                // becomes -1, and here animation 3 starts with a single shot armed. When 3 ends,
                // animation 1 plays and fires again. When 1 ends, the enemy relocates, restores
                // its earlier state and arms the burst.
                if (this.attackCount == -1) {
                    setAnimation(3, 0);
                    this.pendingShot = true;
                    this.attackCount = 0;
                }
                if (this.pendingShot && this.animState == 3 && this.cell.frameIndex == 4) {
                    this.pendingShot = false;
                    fireSingle();
                }
                if (!this.cell.finished) {
                    return;
                }
                if (this.animState == 3) {
                    this.cell.finished = false;
                    setAnimation(1, 0);
                    fireSingle();
                    return;
                } else if (this.animState != 1) {
                    this.cell.finished = false;
                    setAnimation(0, 0);
                    this.attackCount = -1;
                    return;
                } else {
                    this.cell.finished = false;
                    pickTarget();
                    setAnimation(2, 0);
                    restoreState();
                    this.pendingBurst = true;
                    return;
                }
            case STATE_ENEMY2:
                allocCell();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onTick() {
        for (int i2 = 0; i2 < slotCount; i2++) {
            getSlot(slots[i2][0]).cell.hidden = true;
        }
    }

    @Override
    public final void onHit() {
        setAnimation(6, 0);
    }
}
