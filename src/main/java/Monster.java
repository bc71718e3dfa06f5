/*
 * Drives one enemy actor bound to a Unit cell, keeping its position, home and target points,
 * animation cursors, hit and stun counters on top of the Combatant state. For movement, moveToward
 * and approach turn a target into deltas and call act, which picks an axis, probes
 * Game.computeMoveDelta and, when the probe is short of agility, detours in another random
 * direction for a few locked steps. For combat, canEngage tests a facing-dependent reach box, then
 * starts the attack action, stun, proxy spawn and kill recording, while pickTarget and tryAttack
 * decide whether engagement applies at all. updateBehavior runs random or script-table wandering
 * through pickScriptStep, and render draws the health bar, status icon and overlay frame whose
 * cursor advanceFrame steps.
 */
import com.solravia.midp.lcdui.Graphics;

public class Monster extends Combatant {
	public static int globalCounter = 0;
	public int height;
	public int width;

	/**
	 * Set from an attack animation's length by setStun, counted down by decayStun, and reloaded
	 * from state by updateStun on turns without an attack.
	 */
	public short stunTimer;
	/**
	 * Reach of the attack box in canEngage, set together with rangeFar by applyStatusTick; in mode
	 * 1 the two swap while facing sideways.
	 */
	public short rangeNear;
	public short rangeFar;
	/**
	 * Spawn point written by setHome; restart snaps back here, while resetToHome uses
	 * targetX/targetY instead.
	 */
	private short homeX;
	private short homeY;
	/**
	 * Used by checkEngage: sightNear is the engage distance, and drifting farther than sightFar
	 * from the target point clears wasHit.
	 */
	public short sightNear;
	public short sightFar;
	public short dropId;
	public short phase;
	public short knockback;
	/**
	 * Row of script that pickScriptStep draws the next step from; each drawn step names the row to
	 * use after it.
	 */
	public short scriptIndex;
	/**
	 * Point moveToward walks to; setHome and pickScriptStep write it, and checkEngage measures the
	 * sightFar drift from it.
	 */
	public short targetX;
	public short targetY;
	/**
	 * Copied into the cell's hit box by applyHitBox, which also derives height from top and
	 * bottom.
	 */
	public short boxLeft;
	public short boxTop;
	public short boxRight;
	public short boxBottom;
	/**
	 * animState is the row of animation, frameCursor the column, frameTicks the calls spent on
	 * that column, and frameIndex the tile value drawFrame shows.
	 */
	public short animState;
	public short frameIndex;
	public short frameTicks;
	public short frameCursor;
	/**
	 * Added to posX/posY in drawFrame; setAnimState jitters X and lifts Y by half the height for
	 * side 1.
	 */
	public short drawOffsetX;
	public short drawOffsetY;
	/**
	 * Value stunTimer falls back to whenever updateStun runs on a turn with no attack.
	 */
	public short state;
	/**
	 * In updateBehavior, 0 means keep stepping in the facing direction while scriptDelay lasts and
	 * 1 means stand still.
	 */
	public int stance;
	public short eventId;
	public short moveSpeed;
	public short levelCode;
	public short faction;
	public short team;
	public short armor;
	public short luck;
	public short lootId;
	public short mana;
	public int attackRange;
	/**
	 * lives drops by one per second in tickLife; at 5 or less renderOrSkip starts blinking the
	 * sprite.
	 */
	public int spawnTimer;
	public int lootAmount;
	public int lives;
	/**
	 * Blink period and countdown for renderOrSkip; the period shrinks by one each cycle down to 2.
	 */
	public int waitBase;
	public int waitCounter;
	// chase-step walker
	private int pendingDirection;
	/**
	 * Axis act uses in place of its type argument after a blocked probe (1 becomes 2 and 2 becomes
	 * 1); -1 lets the argument through. It starts at 0, so the first unlocked act call falls to
	 * the last branch and only sets it to -1.
	 */
	private int nextAction;
	/**
	 * Steps still owed to pendingDirection; rollLock sets it and each stepInDirection takes one.
	 */
	private int actionLock;

	/**
	 * Unit the monster owns and moves; attachCell points it back here, and applyItem can swap it
	 * for another Unit.
	 */
	public Unit cell;
	/**
	 * Unit whose animation and facing flags drawFrame uses for the overlay; chosen by
	 * setAnimState.
	 */
	public Unit overlayCell;
	public long lastTickTime;
	public TileLayer animation;
	/**
	 * Each row holds triples of direction, distance and next row index, read by pickScriptStep.
	 */
	public short[][] script;
	/**
	 * Left shift applied to an attack row's width to get the stun length in canEngage.
	 */
	public byte shiftAmount;
	/**
	 * 1 switches canEngage's reach box and chooseMode's axis rule, and 2 makes attacks spawn a
	 * proxy that getOwner then returns; getHealth reports it.
	 */
	public byte mode;
	public long lastTick;
	public boolean animDone;
	public boolean animLooped;
	/**
	 * Reference time for isTimerExpired; startTimer sets it and tryBurst overwrites it with the
	 * frame time of each burst.
	 */
	private long lastSpecialTime;

	/**
	 * Forces animation row 2 in setAnimation whatever is requested.
	 */
	public boolean frozen;
	/**
	 * Attacker saved when a type 9 cell attacks, so render can later aim the delayed effect at it.
	 */
	public Combatant owner;
	/**
	 * Pooled Unit from Unit.extraUnits, a copy of cell taken when a mode 2 monster attacks.
	 */
	public Unit proxy;
	/**
	 * Drawing and logic position; every setter mirrors it into cell.x/cell.y, and
	 * getAttack/getSpeed return it.
	 */
	public short posX;
	public short posY;
	/**
	 * Drives canEngage: below zero, in-range hits alternate with pauses; outside range, 3 plays a
	 * pause and 4 or more forces an attack.
	 */
	public int hitCounter;
	/**
	 * Ticks or distance left in the current updateBehavior action; pickScriptStep loads it from
	 * the script.
	 */
	public int scriptDelay;
	public short defaultState;
	public boolean dying2 = false;
	public boolean timerActive = false;
	/**
	 * Compared with the elapsed time in isTimerExpired; setInterval writes it in units of 300.
	 */
	public long idleDuration = 10000L;
	public long pollInterval = 1500L;
	public boolean invulnerable = false;
	/**
	 * 4 makes chooseStance do nothing and changes the health bar colour.
	 */
	public short initStance = 2;
	/**
	 * 4 blocks canMoveNow, changes the health bar colour and enables the status icon in render.
	 */
	public short classType = -1;
	public boolean actedThisTurn = false;
	/**
	 * While set, checkEngage engages at any distance; it is cleared once the cell drifts beyond
	 * sightFar from its target point.
	 */
	public boolean wasHit = false;
	public byte behaviorMode = -1;

	public boolean active = true;
	public boolean noDamage = false;
	public boolean canMove = true;
	public boolean drawing = false;
	public boolean paused = false;
	/**
	 * When false, canEngage reports the turn as used without acting; tickEffect 104 and 105 clear
	 * it and updateState restores it.
	 */
	public boolean free = true;
	/**
	 * onDamaged and onEffectEnd only shift the monster while this is set.
	 */
	public boolean controllable = true;
	/**
	 * When set, updateBehavior picks a fresh action on its next call.
	 */
	public boolean idleFlag = true;

	/**
	 * advanceFrame wraps to the first frame when set and holds the last frame otherwise.
	 */
	public boolean loops = true;
	public boolean pendingEvent = false;

	/**
	 * A null template leaves cell null, and nearly every method reads cell, so attachCell or
	 * applyItem must run before use. actionPoints holds the facing here: 0 is -y, 1 is +y, 2 is -x
	 * and 3 is +x.
	 */
	public Monster(Unit monsterTemplate) {
		if (monsterTemplate != null) {
			attachCell(monsterTemplate);
		}
		this.actionPoints = 0;
	}

	/**
	 * Re-probes the locked direction each call, so the step size follows what computeMoveDelta
	 * allows now.
	 */
	private void continueStep(Game game, int lastFacing) {
		int stat = game.computeMoveDelta(this.cell, lastFacing, true);
		stepInDirection(game, lastFacing, stat);
	}

	/**
	 * Faces the direction, sets its walking action, hands the packed step to Game.turnActor and
	 * uses up one locked step.
	 */
	private void stepInDirection(Game game, int lastFacing, int s) {
		setDirection(lastFacing);
		int dir = findEffectSlot(lastFacing);
		applyItem(this.cell, dir, false);
		Game.turnActor(this, s);
		this.actionLock -= 1;
	}

	/**
	 * Does nothing while a live proxy exists, so a mode 2 monster has at most one proxy in use at
	 * a time.
	 */
	private void spawnProxy(int a, int b, int c) {
		if ((this.proxy == null) || (this.proxy.free)) {
			allocCell();
			this.proxy.setAction(a, true);
			this.proxy.x = b;
			this.proxy.y = c;
		}
	}

	/**
	 * Skips itself, dying combatants and those whose position Unit is free.
	 */
	private boolean isIgnored(Combatant c) {
		return (c.equals(this)) || (c.dying) || (c.getPosition().free);
	}

	/**
	 * Draws 0..2 and moves values at or above exclude up by one, so exclude is never returned:
	 * with exclude 1, a draw of 1 gives 2 and a draw of 2 gives 3.
	 */
	private static int randomSlot(int exclude) {
		int r = Game.randomInt(0, 2);
		if (r >= exclude) {
			r++;
		}
		return r;
	}

	/**
	 * Input 0 starts walking a random direction and 1 stands facing one; the returned count
	 * becomes scriptDelay. Other inputs return 0 and leave stance unchanged.
	 */
	private int chooseBehavior(int lastFacing) {
		int res = 0;
		switch (lastFacing) {
			case 0:
				res = startAttack(Game.randomInt(0, 3));
				this.stance = 0;
				break;
			case 1:
				res = chooseStance(Game.randomInt(0, 3));
				this.stance = 1;
				break;
		}

		return res;
	}

	/**
	 * Faces dir and sets that direction's walking action, returning a random step count from 2..6;
	 * a dir outside 0..3 only changes the facing.
	 */
	private int startAttack(int dir) {
		int str = Game.randomInt(2, 6);
		setDirection(dir);
		switch (dir) {
			case 0:
				int r = findEffectSlot(0);
				applyItem(this.cell, r, false);
				break;
			case 1:
				r = findEffectSlot(1);
				applyItem(this.cell, r, false);
				break;
			case 2:
				r = findEffectSlot(2);
				applyItem(this.cell, r, false);
				break;
			case 3:
				r = findEffectSlot(3);
				applyItem(this.cell, r, false);
		}

		return str;
	}

	/**
	 * A detour (manual) locks the direction for 3..5 steps, a direct step for 1..2.
	 */
	private void rollLock(int lastFacing, boolean manual) {
		if (manual)
			this.actionLock = Game.randomInt(3, 5);
		else {
			this.actionLock = Game.randomInt(1, 2);
		}
		this.pendingDirection = lastFacing;
	}

	public static int getBaseRoll() {
		return 0;
	}

	/**
	 * Draws from the player's level minus 2 up to the level, with a floor of 1: at level 2 the
	 * range is 0..2 and a 0 becomes 1.
	 */
	public static int rollCount() {
		int r = Game.randomInt(Game.player.level - 2, Game.player.level);
		return r >= 1 ? r : 1;
	}

	/**
	 * Unit.leaderLevel serves as the pool's capacity. The scan stops at the first null or free
	 * slot; if every slot is busy, the pool grows by 5, so with 5 busy slots index 5 lands in a
	 * new 10-slot array.
	 */
	private void allocCell() {
		int index = 0;
		if (Unit.extraUnits != null) {
			for (int i = 0; (i < Unit.leaderLevel) &&
					(Unit.extraUnits[i] != null) &&
					(!Unit.extraUnits[i].free); i++) {
				index++;
			}
			if (index == Unit.leaderLevel) {
				Unit[] newcells = Unit.extraUnits;
				Unit.extraUnits = new Unit[Unit.leaderLevel + 5];
				System.arraycopy(newcells, 0, Unit.extraUnits, 0, Unit.leaderLevel);
				Unit.leaderLevel = ((short) (Unit.leaderLevel + 5));
				Unit.extraUnits[index] = new Unit();
			} else if (Unit.extraUnits[index] == null) {
				Unit.extraUnits[index] = new Unit();
			}
		} else {
			Unit.extraUnits = new Unit[5];
			Unit.leaderLevel = 5;
			Unit.extraUnits[index] = new Unit();
		}
		// The proxy starts as a copy of cell, marked busy and with no queued effect.
		Unit.extraUnits[index].copyFrom(this.cell);
		Unit.extraUnits[index].effectIndex = -1;
		Unit.extraUnits[index].free = false;
		this.proxy = Unit.extraUnits[index];
	}

	/**
	 * Sets home, target, position and cell coordinates to the same point.
	 */
	@Override
	public final void updateAt(int x, int y) {
		setHome(x, y);
		this.cell.x = x;
		this.cell.y = y;
	}

	public final void setHome(int x, int y) {
		this.posX = (this.homeX = this.targetX = (short)x);
		this.posY = (this.homeY = this.targetY = (short)y);
	}

	public final void resetState() {
		this.state = this.defaultState;
	}

	@Override
	public final int getTargetX() {
		return this.targetX;
	}

	@Override
	public final int getTargetY() {
		return this.targetY;
	}

	public final int getCellX() {
		return this.cell.x;
	}

	/**
	 * Mid-body point: with cell.y 100 and height 20 it returns 90; effects spawn from here.
	 */
	public final int getCellY() {
		return this.cell.y - (this.height >> 1);
	}

	public final int getShadowIndex() {
		return this.cell.stats[1];
	}

	/**
	 * Returns -1 for null or ignored targets, which pickTarget skips. With mode 2 it measures from
	 * one body height ahead of the facing: facing 3 at (50,40) with height 16 measures from
	 * (66,40).
	 */
	public final int distanceTo(Game game, Combatant c, int lastFacing) {
		int d;
		if ((c == null) || (isIgnored(c))) {
			d = -1;
		}
		else if (lastFacing == 2) {
			int x = this.cell.x;
			int y = this.cell.y;
			switch (this.actionPoints) {
				case 0:
					y -= this.height;
					break;
				case 1:
					y += this.height;
					break;
				case 2:
					x -= this.height;
					break;
				case 3:
					x += this.height;
			}

			d = Game.distance(x - c.getPosition().x, y - c.getPosition().y);
		} else {
			d = Game.distance(this.cell.x - c.getPosition().x,
					this.cell.y - c.getPosition().y);
		}

		return d;
	}

	/**
	 * Returns 1 for the horizontal axis and 2 for the vertical. Outside close-range mode 1, the
	 * larger delta wins and a tie is a coin flip. In mode 1 within rangeFar, the vertical axis is
	 * picked when x > y with y above agility, or when x is below agility: with agility 8, x 3 and
	 * y 20 give 2.
	 */
	public final int chooseMode(boolean a, int x, int y) {
		int type = 1;
		if ((this.mode != 1) || (a) || (this.rangeFar <= x) || (this.rangeFar <= y)) {
			if ((x <= y) && ((x < y) || (Game.randomInt(0, 1) >= 1)))
				type = 2;
		}
		else if ((x > y) && (y > this.agility) || (x < this.agility))
			type = 2;
		return type;
	}

	public void release() {
		// Runs first because it reads cell, which is cleared just after.
		clearDying();
		this.cell = null;
		this.effectTimers = null;
		this.effects = null;
		this.overlayCell = null;
		this.animation = null;
		this.proxy = null;
	}

	public void setDirection(int n) {
		this.actionPoints = ((byte)n);
	}

	/**
	 * n packs a group in n/1000 and a variant in n%1000; 4007 gives group 4, variant 7 and row 1.
	 * Frozen forces row 2, and an unknown group-0 variant returns after the layer and offsets are
	 * already reset.
	 */
	public final void setAnimation(int n, boolean force) {
		this.animation = TileLayer.layers[7];
		this.drawOffsetX = (this.drawOffsetY = 0);
		int up = n / 1000;
		int e = n % 1000;
		// Java gives -1/1000 == 0 and -1%1000 == -1, so without this -1 would take the early
		// return instead of row 3.
		if (n == -1)
			up = -1;
		int a;
		if (this.frozen) {
			a = 2;
		} else if (up == 0) {
			if (e == 0)
				a = 4;
			else if (e == 1)
				a = 5;
			else
				return;
		} else if (up == 1) {
			a = 6;
		} else if (up == 2) {
			a = 7;
		} else if (up == 3) {
			a = 8;
		} else if (up == 4) {
			if (e < 6)
				a = 0;
			else
				a = 1;
		}
		else
			a = 3;

		this.animDone = false;
		// Playback restarts only on a row change or force, so asking for the current row again
		// keeps its position.
		if ((force) || (this.animState != a)) {
			this.animState = ((short)a);
			this.frameCursor = 0;
			this.frameIndex = ((short)this.animation.getTileValue(this.animState, 0));
			this.frameTicks = 0;
			this.animLooped = false;
		}
	}

	/**
	 * The argument is treated as a timestamp: isTimerExpired measures from it.
	 */
	public final void startTimer(long delay) {
		this.timerActive = true;
		this.lastSpecialTime = delay;
	}

	public final void drawFrame(Graphics g, int camX, int camY) {
		this.animation.drawLayerFrame(true, -1, g,
				this.posX + this.drawOffsetX - camX + 0,
				this.posY + this.drawOffsetY - camY + 0,
				this.overlayCell.facingLeft, this.overlayCell.facingUp,
				this.frameIndex, 0, true);
	}

	public final void attachCell(Unit monsterTemplate) {
		this.cell = (monsterTemplate);
		this.cell.owner = this;
		this.cell.group = 2;
	}

	public final void moveToward(Game game) {
		int dx = this.targetX - this.cell.x;
		int dy = this.targetY - this.cell.y;
		// Same axis rule as chooseMode's default branch: the larger delta wins, and a tie is a
		// coin flip.
		int type = Math.abs(dx) <= Math.abs(dy) && (Math.abs(dx) < Math.abs(dy) || Game.randomInt(0, 1) >= 1) ? 2 : 1;
		act(game, type, dx, dy);
	}

	/**
	 * A locked walk always finishes first. A probe result packs the amount in its low 12 bits and
	 * the direction above, as updateBehavior builds by hand; an amount below agility counts as
	 * blocked. With agility 6, a probe of 0x3004 has amount 4, so the monster detours for 3..5
	 * steps and queues the other axis.
	 */
	public final void act(Game game, int type, int dx, int dy) {
		if (this.actionLock > 0) {
			continueStep(game, this.pendingDirection);
		} else {
			if (this.nextAction != -1) {
				type = this.nextAction;
			}
			if (type == 1) {
				if (dx > 0) {
					int stat = game.computeMoveDelta(this.cell, 3, true);
					if ((stat & 0xFFF) < this.agility) {
						this.nextAction = 2;
						rollLock(randomSlot(3), true);
						stat = game.computeMoveDelta(this.cell, this.pendingDirection, true);
					} else {
						this.nextAction = -1;
						rollLock(3, false);
					}
					stepInDirection(game, this.pendingDirection, stat);
				} else {
					int stat = game.computeMoveDelta(this.cell, 2, true);
					if ((stat & 0xFFF) < this.agility) {
						this.nextAction = 2;
						rollLock(randomSlot(2), true);
						stat = game.computeMoveDelta(this.cell, this.pendingDirection, true);
					} else {
						this.nextAction = -1;
						rollLock(2, false);
					}
					stepInDirection(game, this.pendingDirection, stat);
				}
			} else if (type == 2) {
				int stat;
				if (dy > 0) {
					stat = game.computeMoveDelta(this.cell, 1, true);
					if ((stat & 0xFFF) < this.agility) {
						this.nextAction = 1;
						rollLock(randomSlot(1), true);
						stat = game.computeMoveDelta(this.cell, this.pendingDirection, true);
					} else {
						this.nextAction = -1;
						rollLock(1, false);
					}
					stepInDirection(game, this.pendingDirection, stat);
				} else {
					stat = game.computeMoveDelta(this.cell, 0, true);
					if ((stat & 0xFFF) < this.agility) {
						this.nextAction = 1;
						rollLock(randomSlot(0), true);
						stat = game.computeMoveDelta(this.cell, this.pendingDirection, true);
					} else {
						this.nextAction = -1;
						rollLock(0, false);
					}
					stepInDirection(game, this.pendingDirection, stat);
				}
			} else if (type == 3) {
				int stat = dx > 0 ? game.computeMoveDelta(this.cell, 3, true) : game.computeMoveDelta(this.cell, 2, true);
				Game.turnActor(this, stat);
				int a;
				int e;
				if (dy > 0) {
					a = game.computeMoveDelta(this.cell, 1, true);
					e = 1;
				} else {
					a = game.computeMoveDelta(this.cell, 0, true);
					e = 0;
				}
				setDirection(e);

				int r = findEffectSlot(e);
				applyItem(this.cell, r, false);
				Game.turnActor(this, a);
			}
			else {
				this.nextAction = -1;
			}
		}
	}

	/**
	 * A final approach aims at the combatant's target point, otherwise at its current position. A
	 * non-final approach may use up the turn in canEngage.
	 */
	public final void approach(Game game, Combatant c, boolean finalApproach) {
		int x;
		int y;
		if (finalApproach) {
			x = c.getTargetX();
			y = c.getTargetY();
		} else {
			x = c.getPosition().x;
			y = c.getPosition().y;
		}
		int dx = x - this.cell.x;
		int dy = y - this.cell.y;
		int type = chooseMode(finalApproach, Math.abs(dx), Math.abs(dy));
		if ((!finalApproach) && (canEngage(game, c, dx, dy))) {
			return;
		}
		if (finalApproach) {
			int d = Game.distance(dx, dy);
			// Within 5, or farther than 64 before the first render has set drawing, the monster
			// snaps onto the point and stands instead of walking.
			if ((d < 5) || ((d > 64) && (!this.drawing))) {
				setPosX(x);
				setPosY(y);

				int r = effectDuration(this.actionPoints);
				applyItem(this.cell, r, false);

				return;
			}
		}

		act(game, type, dx, dy);
	}

	/**
	 * Returning true means the turn was used. Facing vertically, the hit box is |dy| < far and
	 * |dx| < near - 5; facing sideways it is |dx| < near and |dy| < far - 5, with near and far
	 * swapped in mode 1.
	 */
	public final boolean canEngage(Game game, Combatant attacker, int dx, int dy) {
		if (this.free) {
			if ((!this.active) &&
					(!getOwner().finished)) {
				return true;
			}
			if (!this.active) {
				this.canMove = true;
				setActive(true);
			}

			int nf = this.rangeNear;
			int ff = this.rangeFar;
			if ((this.mode != 0) &&
					(this.mode == 1) &&
					(this.actionPoints != 0) && (this.actionPoints != 1)) {
				nf = this.rangeFar;
				ff = this.rangeNear;
			}
			if ((this.actionPoints == 0) ||
					(this.actionPoints == 1)) {
				if ((ff > Math.abs(dy)) && (nf - 5 > Math.abs(dx))) {
					// Once hitCounter is negative, in-range turns alternate: 0 attacks to -1, -1
					// attacks to -2, -2 pauses to -3, -3 attacks, and so on.
					if ((this.hitCounter < 0) && (this.hitCounter % 2 == 0)) {
						int e = effectDuration(this.actionPoints);
						applyItem(this.cell, e, false);
						decHitCounter();
					} else {
						int type = Game.directionOf(dx, dy);
						if (type > -1) {
							setDirection(type);
						}

						if (this.elementType == 0) {
							this.canMove = false;
						}

						int e = attackAnim(this.actionPoints);
						applyItem(this.cell, e, false);
						// Stun lasts the attack row's width shifted by shiftAmount: width 6 and
						// shift 1 give 12.
						int amt = this.cell.animation.getRowWidth(e) << this.shiftAmount;
						this.actedThisTurn = true;
						setStun(amt);
						if (this.mode == 2)
							spawnProxy(18, attacker.getAttack(), attacker.getSpeed() + 4);
						decHitCounter();
						setActive(false);
						// Attacks from a monster whose elementType differs from the player's put
						// the player into battle and record the monster.
						if (this.elementType != Game.player.elementType) {
							Game.player.inBattle = true;
							Game.player.recordKill(this);
						}
						// For type 9 the effect is deferred: render spawns it at the attacker once
						// the cell's frame passes 1.
						if (this.cell.typeId == 9) {
							this.pendingEvent = true;
							this.owner = attacker;
						}
					}
					return true;
				}
			} else if (((this.actionPoints == 2) || (this.actionPoints == 3)) &&
					(nf > Math.abs(dx))) {
				ff -= 5;
				if (ff > Math.abs(dy)) {
					if ((this.hitCounter < 0) && (this.hitCounter % 2 == 0)) {
						int e = effectDuration(this.actionPoints);
						applyItem(this.cell, e, false);
						decHitCounter();
					} else {
						int type = Game.directionOf(dx, dy);
						if (type > -1) {
							setDirection(type);
						}

						if (this.elementType == 0) {
							this.canMove = false;
						}

						int e = attackAnim(this.actionPoints);
						applyItem(this.cell, e, false);
						int amt = this.cell.animation.getRowWidth(e) << this.shiftAmount;
						this.actedThisTurn = true;
						setStun(amt);
						if (this.mode == 2) {
							spawnProxy(18, attacker.getAttack(), attacker.getSpeed() + 4);
						}
						decHitCounter();

						setActive(false);
						if (this.elementType != Game.player.elementType) {
							Game.player.inBattle = true;
							Game.player.recordKill(this);
						}
						if (this.cell.typeId == 9) {
							this.pendingEvent = true;
							this.owner = attacker;
						}
					}
					return true;
				}

			}

			// Out of range, a counter of 3 plays one standing turn and moves to 4, and the next
			// call forces an attack.
			if (this.hitCounter == 3) {
				int e = effectDuration(this.actionPoints);
				applyItem(this.cell, e, false);
				incHitCounter();
				return true;
			}
			if (this.hitCounter >= 4) {
				resetHitCounter();
				this.canMove = false;
				int amt;
				// Type 12 uses action 18 for the forced attack instead of its directional row.
				if (this.cell.typeId == 12) {
					amt = 18;
				} else {
					amt = attackAnim(this.actionPoints);
				}
				applyItem(this.cell, amt, false);

				amt = this.cell.animation.getRowWidth(amt) << this.shiftAmount;
				this.actedThisTurn = true;
				setStun(amt);
				if (this.mode == 2) {
					spawnProxy(18, attacker.getAttack(), attacker.getSpeed() + 4);
				}
				setActive(false);

				if (this.elementType != Game.player.elementType) {
					Game.player.inBattle = true;
					Game.player.recordKill(this);
				}
				if (this.cell.typeId == 9) {
					this.pendingEvent = true;
					this.owner = attacker;
				} else if (this.cell.typeId == 11) {
					int type = Game.angleTo(this.cell, attacker.getPosition());
					Game.effects.spawn(this, getCellX(), getCellY(), type, 5, this.actionPoints, this.cell.animation);
				}

				return true;
			}
			if (this.hitCounter > 3) {
				incHitCounter();
				return true;
			}
		} else {
			return true;
		}

		// Returning false lets approach walk toward the target.
		return false;
	}

	/**
	 * type is a distance here: mode 2 compares it with attackRange, other modes with sightNear,
	 * and a set wasHit engages at any distance.
	 */
	public final boolean checkEngage(Game game, Combatant c, int type, int mode, boolean finalApproach) {
		boolean res = false;
		if (mode == 2) {
			if (type <= this.attackRange) {
				res = true;
			} else if (this.wasHit) {
				res = true;
			}
		} else {
			if (Game.distance(this.cell.x - this.targetX, this.cell.y - this.targetY) > this.sightFar)
				this.wasHit = false;
			if (type <= this.sightNear) {
				res = true;
			} else if (this.wasHit) {
				res = true;
			}
		}
		return res;
	}

	public final boolean tryAttack(Game game, Combatant c, int mode, boolean finalApproach) {
		int type = distanceTo(game, c, mode);
		return checkEngage(game, c, type, mode, finalApproach);
	}

	/**
	 * Finds the nearest target distanceTo does not reject; on a tie the earlier index stays
	 * because of the strict <. An empty or fully ignored array yields false.
	 */
	public final boolean pickTarget(Game game, Combatant[] targets, int mode, boolean finalApproach) {
		boolean res = false;

		int bestIdx = -1;
		int bestDistance = -1;

		for (int i = 0; i < targets.length; i++) {
			int d = distanceTo(game, targets[i], mode);
			if ((d != -1) && ((bestDistance == -1) || (d < bestDistance))) {
				bestIdx = i;
				bestDistance = d;
			}
		}

		if (bestIdx != -1) {
			res = checkEngage(game, targets[bestIdx], bestDistance, mode, finalApproach);
		}

		return res;
	}

	public final void setSpeedBoost(int amt) {
		this.moveSpeed = ((short)amt);
	}

	/**
	 * Moves the monster sideways by amt only while controllable; onEffectEnd does the same
	 * vertically.
	 */
	@Override
	public final void onDamaged(int amt) {
		if (this.controllable) {
			this.posX += amt;
			this.cell.x = this.posX;
		}
	}

	@Override
	public final void tickEffect(int typeId) {
		if (typeId == 26) {
			this.noDamage = true;
			if (typeId == 26)
				this.isBlocked = true;
		}
		else if (typeId == 104)
			this.free = false;
		else if (typeId == 105) {
			this.free = false;
			this.controllable = false;
		} else if (typeId == 107) {
			this.controllable = false;
		}
	}

	@Override
	public final void onEffectEnd(int x) {
		if (this.controllable) {
			this.posY += x;
			this.cell.y = this.posY;
		}
	}

	@Override
	public final int getHealth() {
		return this.mode;
	}

	public final void setSightNear(int amt) {
		this.sightNear = ((short)amt);
	}

	public final void setSightFar(int amt) {
		this.sightFar = ((short)amt);
	}

	public final void setMode(int amt) {
		this.mode = ((byte)amt);
	}

	public final void resetToHome() {
		this.cell.x = (this.posX = this.targetX);
		this.cell.y = (this.posY = this.targetY);
	}

	/**
	 * Unlike resetToHome, this returns to homeX/homeY and also stops the timer, stun and hit
	 * counter.
	 */
	public final void restart() {
		this.timerActive = false;
		this.stunTimer = 0;
		resetHitCounter();
		this.cell.x = (this.posX = this.homeX);
		this.cell.y = (this.posY = this.homeY);
	}

	public final void markAnimDone() {
		this.animDone = true;
	}

	/**
	 * One call is one tick. A column shows for its stride in ticks: with stride 2 each frame lasts
	 * two calls, and running past the last column sets animLooped.
	 */
	public final void advanceFrame() {
		this.frameTicks += 1;
		if (this.frameTicks >= this.animation.getTileStride(this.animState, this.frameCursor)) {
			this.frameCursor += 1;
			if (this.frameCursor >= this.animation.getTileCount(this.animState)) {
				this.animLooped = true;
				if (this.loops) {
					this.frameCursor = 0;
				} else {
					this.frameCursor -= 1;
				}
			}
			this.frameIndex = ((short)this.animation.getTileValue(this.animState, this.frameCursor));
			this.frameTicks = 0;
		}
	}

	public final void clearProxy() {
		this.proxy = null;
	}

	/**
	 * Only alwaysShown cells age: lives drops once per more than 1000 of Game.frameTime, and at 0
	 * or below the cell's queued item is removed on each such tick.
	 */
	public final void tickLife() {
		if (this.cell.alwaysShown) {
			long t = Game.frameTime;
			if (t - this.lastTick > 1000L) {
				this.lastTick = t;
				this.lives -= 1;
				if (this.lives <= 0)
					Game.removeQueuedItem(this.cell.effectIndex);
			}
		}
	}

	/**
	 * The attack turn skips the reset once, so the stun set by canEngage survives until the next
	 * call.
	 */
	public final void updateStun() {
		if (this.actedThisTurn) {
			this.actedThisTurn = false;
		}
		else
			this.stunTimer = this.state;
	}

	public final void decayStun() {
		if (this.stunTimer > 0) {
			this.stunTimer -= 1;
		} else
			this.stunTimer = 0;
	}

	/**
	 * Call after setBox: height comes from the box, so top -24 and bottom 0 give 24, and getCellY
	 * and distanceTo depend on it.
	 */
	public final void applyHitBox() {
		this.cell.hitLeft = this.boxLeft;
		this.cell.hitTop = this.boxTop;
		this.cell.hitRight = this.boxRight;
		this.cell.hitBottom = this.boxBottom;
		this.height = (this.boxBottom - this.boxTop);
	}

	public final void setKnockback(int amt) {
		this.knockback = ((short)amt);
	}

	/**
	 * Adds to hp and caps it at getMaxHp; no lower bound is applied.
	 */
	@Override
	public final void changeMp(int amt) {
		this.hp += amt;

		int e = getMaxHp();
		if (this.hp >= e)
			this.hp = e;
	}

	/**
	 * With 5 the idle time is 1500.
	 */
	public final void setInterval(int amt) {
		this.idleDuration = (amt * 300);
	}

	/**
	 * agility is the base step size and iconType the current one: getScale reads iconType, heal
	 * lowers it, endEffectChain restores it and addExp overwrites it.
	 */
	public final void setScale(int amt) {
		this.agility = ((byte)amt);

		this.cell.iconType = ((byte)amt);
	}

	public final void setPosX(int x) {
		this.posX = ((short)x);
		this.cell.x = this.posX;
	}

	public final void setStun(int amt) {
		this.stunTimer = ((short)amt);
	}

	public final void setPosY(int y) {
		this.posY = ((short)y);
		this.cell.y = this.posY;
	}

	public final void setEventId(int id) {
		this.eventId = ((short)id);
	}

	public void onTick() {
	}

	/**
	 * Mode 1 wanders at random, stepping in the facing direction each tick until scriptDelay runs
	 * out. Modes 2, 5, 6, 7 and 9 follow the script, walking at most getScale per tick: scale 4
	 * and distance 10 give steps of 4, 4 and 2. Any other mode does nothing.
	 */
	public final void updateBehavior(Game game) {
		int type;
		switch (this.behaviorMode) {
			case 1:
				if (this.idleFlag) {
					type = Game.randomInt(0, 1);
					this.scriptDelay = chooseBehavior(type);
					this.idleFlag = false;
				}
				else if (this.scriptDelay > 0) {
					switch (this.stance) {
						case 0:
							int s = game.computeMoveDelta(this.cell, this.actionPoints, true);
							Game.turnActor(this, s);
					}

					this.scriptDelay -= 1;
				} else {
					this.idleFlag = true;
				}
				break;
			case 2:
			case 5:
			case 6:
			case 7:
			case 9:
				if (this.script != null) {
					if (this.idleFlag) {
						type = Game.randomInt(0, 1);
						switch (type) {
							case 0:
								// The direction comes from the script step; startAttack's random
								// count is dropped because pickScriptStep already loaded
								// scriptDelay.
								startAttack(pickScriptStep());
								this.stance = 0;
								this.idleFlag = false;
								break;
							case 1:
								this.stance = 1;
								this.scriptDelay = chooseStance(Game.randomInt(0, 3));
								this.idleFlag = false;
						}

					}
					else if (this.scriptDelay > 0) {
						switch (this.stance) {
							case 0:
								int u = getScale();
								if (u > this.scriptDelay) {
									u = this.scriptDelay;
								}
								this.scriptDelay -= u;

								int s = u | this.actionPoints << 12;
								Game.turnActor(this, s);
								break;
							case 1:
								this.idleFlag = true;
								this.scriptDelay = 0;
						}
					} else {
						this.idleFlag = true;
					}
				}
		}
	}

	/**
	 * Activating only drops the proxy reference; the pooled Unit's free flag is left as it is.
	 */
	public final void setActive(boolean flag) {
		this.active = flag;
		if (flag)
			clearProxy();
	}

	@Override
	public final void onDeath() {
		if (this.isBlocked)
			setKnockback(-100);
	}

	public final int getScale() {
		return this.cell.iconType;
	}

	public final boolean canMoveNow() {
		return this.classType != 4 ? this.canMove : false;
	}

	/**
	 * Fires only for facing 111 below 80% of max hp and more than 10000 after the last burst.
	 * getEffectValue returns 1, so takeDamage receives -(10 * max / 100): with max 250 the burst
	 * starts below 200 and passes -25.
	 */
	public final boolean tryBurst() {
		boolean res = true;
		if (this.facing == 111) {
			int ratio = getMaxHp() * 80 / 100;
			if ((this.hp < ratio) && (Game.frameTime - this.lastSpecialTime > 10000L)) {
				this.lastSpecialTime = Game.frameTime;

				int d = -((getEffectValue(0) * 4 + 6) * getMaxHp() / 100);
				takeDamage(d);
				pushPopup(-2, -(this.height >> 1));
				setAnimState(0, 12, true);
				applyItem(this.cell, effectDuration(5), true);
				setStun(this.cell.animation.getRowWidth(5) << 1);
				return res;
			}
		}
		return false;
	}

	/**
	 * Side 1 borrows the alt unit's animation with random -2..2 jitter, raised by half the height;
	 * any other side uses the main unit one pixel down.
	 */
	public final void setAnimState(int side, int action, boolean reset) {
		if (side == 1) {
			this.overlayCell = Unit.units[GameSession.altIndex];
			this.animation = this.overlayCell.animation;
			this.drawOffsetX = ((short)Game.randomInt(-2, 2));
			this.drawOffsetY = ((short)-(this.height >> 1));
		} else {
			this.overlayCell = Unit.units[GameSession.mainIndex];
			this.animation = this.overlayCell.animation;
			this.drawOffsetX = 0;
			this.drawOffsetY = 1;
		}
		this.animDone = false;
		if ((reset) || (this.animState != action)) {
			this.animState = (short)action;
			this.frameCursor = 0;
			this.frameIndex = ((short)this.animation.getTileValue(this.animState, 0));
			this.frameTicks = 0;
			this.animLooped = false;
		}
	}

	/**
	 * Swapping to another Unit frees the old one, claims the new one and moves it to the current
	 * position before the action is set.
	 */
	@Override
	public final void applyItem(Unit c, int a, boolean force) {
		if (this.cell != c) {
			this.cell.free = true;
			c.free = false;
			attachCell(c);
			this.cell.x = this.posX;
			this.cell.y = this.posY;
		}
		this.cell.setAction(a, force);
	}

	public final void applyStatusTick(int amt, int hp) {
		this.rangeNear = ((short)amt);
		this.rangeFar = ((short)hp);
	}

	/**
	 * Drawn only in game mode 4 for controllable cells; the fill is hp * 20 / dodgeRate wide, so
	 * 30 of 60 gives 10 pixels.
	 */
	public final void drawHealthBar(Graphics g, int dx, int dy) {
		if (Game.gameMode == 4) {
			int x = this.cell.x + dx - 11;
			int y = this.cell.y + dy;
			if (this.cell.controllable) {
				TileLayer.setClipRect(g, x, y, 22, 4);
				g.setColor(0);
				g.drawRect(x, y, 21, 3);
				if (!this.dying) {
					if (this.elementType == 0) {
						g.setColor(5492991);
					} else if ((this.initStance != 4) && (this.classType != 4))
						g.setColor(1832275);
					else
						g.setColor(16711680);
					g.fillRect(x + 1, y + 1, this.hp * 20 / this.dodgeRate, 2);

					drawEffects(g, dx, dy);
				}
			}
		}
	}

	/**
	 * Reduces the current step size by mp, down to zero: agility 6 and mp 2 leave 4.
	 */
	@Override
	public final void heal(int mp) {
		if (mp < this.agility)
			this.cell.iconType = ((byte)(this.agility - mp));
		else
			this.cell.iconType = 0;
	}

	/**
	 * Returns how many ticks to stand, from 1..5, after facing the direction with its standing
	 * action; initStance 4 returns 0 and changes nothing.
	 */
	public final int chooseStance(int lastFacing) {
		int res = 0;
		if (this.initStance != 4) {
			res = Game.randomInt(1, 5);
			setDirection(lastFacing);
			switch (lastFacing) {
				case 0:
					int r = effectDuration(0);
					applyItem(this.cell, r, false);
					break;
				case 1:
					r = effectDuration(1);
					applyItem(this.cell, r, false);
					break;
				case 2:
					r = effectDuration(2);
					applyItem(this.cell, r, false);
					break;
				case 3:
					r = effectDuration(3);
					applyItem(this.cell, r, false);
			}

		}

		return res;
	}

	public final int attackAnim(int lastFacing) {
		// Cell types 21 and 22 have one action for all directions; others keep rows per facing,
		// with walking at 0..3, standing at 4..7 and attacks at 8..11.
		return this.cell.typeId != 21 ? this.cell.typeId != 22 ? lastFacing + 8 : 1 : 1;
	}

	public final void setBehavior(int amt) {
		this.behaviorMode = ((byte)amt);
	}

	/**
	 * For alwaysShown cells in game mode 4, the blink path replaces the normal draw. Setting
	 * drawing here ends approach's early far-distance snapping.
	 */
	public final void render(Graphics screen, int camX, int camY) {
		int icon = 8;
		if ((this.cell.alwaysShown) && (Game.gameMode == 4)) {
			renderOrSkip(screen, camX, camY);
		} else {
			this.drawing = true;
			if (!this.dying) {
				int baseX = 0 - camX + 0;
				int baseY = 0 - camY + 0;
				drawHealthBar(screen, baseX, baseY);
				if ((getShadowIndex() >= 0) &&
						(this.classType == 4) &&
						(!this.cell.free))
				{
					// Shadow index minus 1 picks the icon: marker 8 shows icon 5, and -1 keeps the
					// default 8.
					int marker = getShadowIndex() - 1;
					int x = this.cell.x - camX + 0;
					int y = this.cell.y - camY + 0 - this.height - 2;
					if (marker == 8) {
						icon = 5;
					} else if (marker != -1) {
						icon = marker;
					}
					Game.getInstance().drawStatusIcon(screen, icon, x, y, 0);
				}
			}
			if ((this.overlayCell != null) && (!this.animDone )) {
				drawFrame(screen, camX, camY);
			}
			if ((this.cell.typeId == 9) && (this.pendingEvent)) {
				if (this.cell.frameIndex > 1) {
					this.pendingEvent = false;
					Game.effects.spawn(this, getCellX(), getCellY(),
							Game.angleTo(this.cell, this.owner.getPosition()), 5, this.actionPoints,
							Game.getEffectLayer());
				}
			}
		}
	}

	@Override
	public final int getAttack() {
		// Returns the X coordinate; canEngage passes it as the proxy's X.
		return this.posX;
	}

	@Override
	public final int getSpeed() {
		return this.posY;
	}

	@Override
	public final int getSpriteHeight() {
		return this.height;
	}

	@Override
	public final int getMpMax() {
		return this.actionPoints;
	}

	@Override
	public final int getEffectType(int index) {
		return this.facing;
	}

	@Override
	public final int getEffectCount() {
		return 1;
	}

	@Override
	public final int getEffectValue(int index) {
		return 1;
	}

	@Override
	public final int getExpGain() {
		return this.cell.typeId != 21 ? this.cell.typeId != 22 ? this.actionPoints + 12 : 2 : 2;
	}

	public final void setPhase(int delay) {
		this.phase = ((short)delay);
	}

	/**
	 * Draws every frame while lives exceed 5, then blinks faster and faster. With waitBase 6, the
	 * count restarts at 5 and the frame shows while the count exceeds 2. The frame advances
	 * whether or not it was drawn.
	 */
	public final void renderOrSkip(Graphics screen, int camX, int camY) {
		if (this.lives > 5) {
			drawFrame(screen, camX, camY);
		} else {
			if (this.waitCounter > 0)
				this.waitCounter -= 1;
			else {
				this.waitBase -= 1;
				if (this.waitBase < 2)
					this.waitBase = 2;
				this.waitCounter = this.waitBase;
			}
			if (this.waitCounter > this.waitBase / 2) {
				drawFrame(screen, camX, camY);
			}
		}
		advanceFrame();
	}

	@Override
	public final int getResistance() {
		return this.team;
	}

	/**
	 * Picks a random triple from the current row, loads its distance into scriptDelay and its next
	 * row into scriptIndex, and sets the target that far along its direction: {3, 40, 2} targets x
	 * + 40 and moves to row 2. An empty row returns 0 and changes nothing, and leftover entries
	 * beyond a multiple of 3 are never picked.
	 */
	public final int pickScriptStep() {
		short type = 0;

		short state = this.scriptIndex;
		int count = this.script[state].length / 3;
		if (count > 0) {
			count -= 1;
			int i = Game.randomInt(0, count) * 3;
			this.scriptDelay = this.script[state][(i + 1)];
			this.scriptIndex = this.script[state][(i + 2)];
			type = this.script[state][i];

			switch (type) {
				case 0:
					this.targetX = ((short)this.cell.x);
					this.targetY = ((short)(this.cell.y - this.scriptDelay));
					break;
				case 1:
					this.targetX = ((short)this.cell.x);
					this.targetY = ((short)(this.cell.y + this.scriptDelay));
					break;
				case 2:
					this.targetX = ((short)(this.cell.x - this.scriptDelay));
					this.targetY = ((short)this.cell.y);
					break;
				case 3:
					this.targetX = ((short)(this.cell.x + this.scriptDelay));
					this.targetY = ((short)this.cell.y);
			}
		}
		return type;
	}

	public final int effectDuration(int index) {
		return this.cell.typeId != 21 ? this.cell.typeId != 22 ? index + 4 : 0 : 0;
	}

	public void onHit() {
	}

	public final int findEffectSlot(int slot) {
		return this.cell.typeId != 21 ? this.cell.typeId != 22 ? slot + 0 : 0 : 0;
	}

	public void onIdle() {
	}

	public final void setBox(int a, int b, int c, int d) {
		this.boxLeft = ((short)a);
		this.boxTop = ((short)b);
		this.boxRight = ((short)c);
		this.boxBottom = ((short)d);
	}

	public final void decHitCounter() {
		this.hitCounter -= 1;
	}

	@Override
	public final void addExp(int amt) {
		this.cell.iconType = ((byte)amt);
	}

	/**
	 * A negative counter jumps to 0 rather than counting up.
	 */
	public final void incHitCounter() {
		if (this.hitCounter < 0)
			this.hitCounter = 0;
		else
			this.hitCounter += 1;
	}

	public final void resetHitCounter() {
		this.hitCounter = 0;
	}

	public final void setDropId(int amt) {
		this.dropId = ((short)amt);
	}

	public final void clearDying() {
		this.cell.alwaysShown = false;
	}

	@Override
	public final Unit getOwner() {
			// A mode 2 monster with a live proxy exposes the proxy; everything else exposes the
			// cell.
			return (this.mode != 2) || (this.proxy == null) || (this.proxy.free) ? this.cell : this.proxy;
	}

	@Override
	public final void endEffectChain() {
		this.cell.iconType = this.agility;
	}

	@Override
	public final Unit getPosition() {
		return this.cell;
	}

	@Override
	public final int getHitChance() {
		return this.faction;
	}

	@Override
	public final int getMaxHp() {
		return this.dodgeRate;
	}

	@Override
	public final int getAttackPower() {
		return this.cooldown;
	}

	@Override
	public final int getDefensePower() {
		return this.mp;
	}

	@Override
	public final int getLevel() {
		return this.magicPower;
	}

	@Override
	public final int getSkillLevel() {
		return this.levelCode;
	}

	public final int getAnimRate() {
		return this.cell.typeId != 21 ? this.cell.typeId != 22 ? 16 : 4 : 4;
	}

	@Override
	public final void updateState() {
		this.noDamage = false;
		this.isBlocked = false;
		this.free = true;
		this.controllable = true;
	}

	public final boolean isTimerExpired(long time) {
		return time - this.lastSpecialTime > this.idleDuration;
	}

	/**
	 * Returns true at most once per pollInterval and restarts the interval when it does.
	 */
	public final boolean checkInterval(long time) {
		if (time - this.lastTickTime > this.pollInterval) {
			this.lastTickTime = time;
			return true;
		}
		return false;
	}

	/**
	 * 0 makes the monster ignore every hit test and skip its death triggers.
	 */
	public int targetable = 1;
}
