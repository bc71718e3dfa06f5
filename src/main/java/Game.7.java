/*
 * Runs the game's full-screen canvas and keeps nearly all play state in static fields: tile maps,
 * camera, key state, the player session, actor arrays and scratch buffers. Level setup goes
 * through initTables, then startIfReady or restoreSavedGame once markPhaseReady has set
 * pendingSlots[3] to 2. reloadWorld tears the current level down and rebuilds it from the
 * keyLeft..keyDown values. Each frame, relayoutScreen moves the camera, draws, and runs any
 * deferred reset. eventList tracks actors in contact with units: tryPickUp adds links,
 * prunePendingActors drops stale ones and applyPendingActors removes them all, while
 * computeSnapOffset works out how far the hero may travel.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Game extends FullCanvas implements Runnable{
	public static int frameTick;
	public static int cameraX;
	public static Game instance;
	public static String statusText;
	public static com.a.a.e.o g;
	public static String helpText;
	public static int cameraX2;
	public static int cameraY;
	private static byte[] mapData;
	/**
	 * One byte per 16-pixel tile, stored row by row as mapWidth2 * row + column; computeSnapOffset
	 * treats the value 1 as a tile that stops movement.
	 */
	private static byte[] blockMap;
	/**
	 * Map width in tiles: the row stride into blockMap, and (times 16) the pixel limit for sweeps
	 * in increasing x.
	 */
	private static int mapWidth2;
	/**
	 * Map height in tiles; times 16 it is the pixel limit for sweeps in increasing y.
	 */
	private static int mapHeight;
	private static com.a.a.e.p backPanel;
	public static com.a.a.e.p activePanel;
	/**
	 * Bit set rebuilt from zero by loadActorFlags, then ORed with Unit.time and passed to
	 * TileLayer.loadMasked.
	 */
	private static long actorFlags;
	public static Combatant[] actors;
	public static Monster[] actors2;
	public static Launcher effects;
	private static int cameraSpeed;
	public static GameSession player;
	public static short[] actionCounters;
	public static int loadedLevel;
	public static boolean bossFlag;
	public static int healthValue;
	public static int rageValue;
	public static int luckValue;
	public static short keyLeft;
	public static short keyRight;
	public static short keyUp;
	public static short keyDown;
	public static boolean clipEnabled;
	private static int comboCount;
	public static short[] actionTable;
	private static int menuState;
	public static int pageIndex;
	/**
	 * Candidate stopping coordinates gathered by computeSnapOffset; pageIndex holds how many
	 * entries are valid.
	 */
	public static short[] snapTargets;
	public static int speedLevel = 5;
	public static boolean dialogOpen = false;
	public static boolean menuActive = false;
	public static boolean attackPending = false;
	public static boolean itemPending = false;
	public static boolean battleFlag = false;
	public static boolean bossPending = false;
	public static int[] lastIds = new int[2];
	public static int currentLevel = 0;
	public static int lastKey = -1;
	/**
	 * Chooses which drawWorld layers paintStage draws.
	 */
	public static int gameMode = 18;
	public static final com.a.a.e.l font;
	public static int sceneIndex;
	public static boolean resetPending;
	private static int keyState;
	private static int lastKeyState;
	private static int pressedKeys;
	public static int lastKeyCode;
	public static int difficulty;
	public static int heroY;
	public static int frameSkip;
	public static boolean canMove;
	public static boolean canJump;
	public static boolean autoMode;
	public static short[] spriteList;
	public static int damageValue;
	public static boolean ambientOn;
	private static boolean actionBusy;
	public static boolean dragging;
	public static boolean loadingScreen;
	public static boolean fullscreen;
	public static final byte[][] paletteData;
	public static int dragStartX;
	/**
	 * Travel distance worked out by computeSnapOffset; resetTurnFlags puts it back to the full
	 * dragStartX.
	 */
	public static int dragDistance;
	public static int comboMax;
	public static int offsetX;
	public static int[] buffs;
	public static int[] accessoryList;
	public static boolean bossActive;
	public static boolean bossDone;
	/**
	 * Slot 3 acts as a gate: startIfReady and restoreSavedGame do nothing unless it holds 2, which
	 * markPhaseReady sets.
	 */
	private static int[] pendingSlots;
	/**
	 * This field and the other animFrames/hitBox arrays serve as scratch buffers for
	 * computeSnapOffset, which fills them in place and allocates nothing.
	 */
	public static short[] animFrames1;
	public static short[] animFrames2;
	public static short[] hitBoxA;
	public static short[] hitBoxB;
	public static short[] animFrames6;
	public static short[] animFrames7;
	public int menuIndex;
	public int menuOffset;
	public String impactText;
	private Combatant currentActor;
	public com.a.a.e.p[] effectSlots = new com.a.a.e.p[3];
	public com.a.a.e.p[] equipButtons = new com.a.a.e.p[9];
	/**
	 * Combatants that currently have contact links; tryPickUp never adds the same combatant twice.
	 */
	public Vector eventList = new Vector<>();

	/**
	 * Acts only on monsters whose elementType is 1; every other monster is left unchanged.
	 */
	private void tryAttack(Monster monster) {
		if (monster.elementType == 1) {
			short itemId = monster.cell.stats[3];
			player.setItemFlag(itemId, 1);
			if (monster.spawnTimer > 0)
				player.setCooldown(monster.spawnTimer);
			// When cell stat 0 is 6 and attackPower2 is set, the spawn roll is skipped while
			// getItemCount for the matching skill reports below zero.
			if (monster.attackPower2 > -1 && monster.cell.stats[0] == 6)
				if (player.getItemCount(GameSession.getSkillId(monster.attackPower2)) < 0)
					return;
			short spawnId = monster.cell.stats[1];
			// The threshold grows by 10 for each point of luck; with knockback 30 and luck 2, a
			// roll of 50 or less spawns the actor at the monster's cell.
			if (randomBetween(0, 100) <= monster.knockback + player.luck * 10) {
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
			if (boxesOverlap(actor.getPosition(), player.heroUnit)) {
				actor.addAttacker(player.heroUnit);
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
							&& boxesOverlap(actor.getPosition(), o)) {
						actor.addAttacker(o);

						// The reverse link goes to the player when the unit is the hero, or else
						// to the actors2 entry its effectIndex points at.
						if (o.equals(player.heroUnit)) {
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
		ColorUtil.reset();
		player.mode = 0;

		resetTurnFlags();
		resetPending = false;
		player.resetStats();
		player.clearBuffs();
		player.refreshStats();
		setViewport(heroY, -1, -1, (short) lastKeyCode, false, false);
	}

	private void relayoutScreen() {
		// The camera moves first, so tiles and objects are drawn at the same offset in this frame.
		updateCamera();
		redrawTiles(cameraX2, cameraY);
		GameObject.renderAll(g, cameraX2, cameraY);

		// The purchase overlay is painted after the world so that it sits on top.
		if (PurchaseFlow.overlayVisible)
			PurchaseFlow.paint(g);

		// A reset requested during the frame waits until drawing is done.
		if (resetPending) {
			resetLevel();
		}
	}

	private void initTables() {
		// Twenty shorts later passed to loadActions by both start paths.
		actionTable = new short[] { 0, 1000, 10, -1, 1, 1, 2000, 0, -1, 1, 2, 3000, 0,
				-1, 1, 3, 0, 0, -1, 20 };
		// Fifteen counters, all starting at zero.
		actionCounters = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Must run before the loop, because skillLevels copies the row lengths of Unit3.unitIds
		// that this sets up.
		Unit3.initShopIds();
		GameSession.skillLevels = new byte[Unit3.unitIds.length][];
		for (int i = 0; i < Unit3.unitIds.length; i++) {
			GameSession.skillLevels[i] = new byte[Unit3.unitIds[i].length];
			for (int j = 0; j < Unit3.unitIds[i].length; j++) {
				// Every skill level starts at -1.
				GameSession.skillLevels[i][j] = -1;
			}
		}
		createBattle();
		player.resetSkills();
	}

	private void setupBattle() {
		releaseTitleResources();
		loadImages();
		enterBattle();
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
			loadActions(actionTable);
			player.initStats();
			player.initEquipment();
			player.refreshStats();
			player.initInventory();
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
			loadActions(actionTable);
			player.hp = healthValue;
			player.rage = rageValue;
			player.maxDamage = buffs[0];
			player.setStats(buffs[1], buffs[2], buffs[3]);
			player.baseStr = buffs[4];
			player.baseAgi = buffs[5];
			player.baseLuck = luckValue;
			player.initEquipment();
			player.initInventory();
			player.updateEquipment();
			// Difficulty 0 is the only setting that turns autoMode on.
			if (difficulty == 0)
				autoMode = true;
			else
				autoMode = false;
			GameSession.fightMode = false;
			// helpText carries the saved name here and is cleared once copied.
			player.name = helpText;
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
			setViewport(heroY, -1, -1, (short) lastKeyCode, false, false);
		}
	}

	// keys down now that were up on the previous update
	private static void updateInputEdges() {
		// Example: last state 0101 and current 0110 give ~0101 & 0110 = 0010, so only the newly
		// pressed key is set.
		pressedKeys = ~lastKeyState & keyState;
		lastKeyState = keyState;
	}

	private static boolean hasInputPressed() {
		return keyState != 0;
	}

	/**
	 * Despite its name, this returns true when the last updateInputEdges call found at least one
	 * key newly pressed.
	 */
	public static boolean hasInputReleased() {
		return pressedKeys != 0;
	}

	private static byte []getBlockMap() {
		return blockMap;
	}

	private static int getMapWidth() {
		return mapWidth2;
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

	private void paintStage(com.a.a.e.o g) {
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
			if (canMove && !PurchaseFlow.overlayVisible) {
				if (Scene.state != 8 && !canJump)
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
			com.a.a.l.f.bx(resourceName);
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
			// Drops any message whose level is below menuState.
			if (level >= menuState)
			queueMessage(text, level, 0);
	}

	/**
	 * Example: maxDamage 4 gives base 10; classType 4 makes it 30; damageBonus 20 scales it to 36;
	 * comboMax 2 stores 72 in cooldown2. Base is never less than 1.
	 */
	private static void resetEnemyStats(Monster monster) {
			int base = monster.maxDamage * 5 / 2;
			if (base < 1)
				base = 1;
			if (monster.classType == 4)
				base *= 3;
			int val = (base * (player.damageBonus + 100)) / 100;
			val *= comboMax;
			monster.shield = -1;
			monster.cooldown2 = val;
			monster.frozen = false;
			monster.setAnimation(monster.shield, true);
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
			player.clearState();
			player.resetCombat();
			backPanel = null;
			activePanel = null;
			mapData = null;
			blockMap = null;
			player.resetStats();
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
			triggerTileEvents();
			updateActorTriggers();
			applyLevelFlags(Unit.levelFlags);
			initBuffer();
			computeViewport();
			// The array is reused when it exists. Slot 0 always holds the player and slot 1 is
			// cleared.
			if (actors == null)
				actors = new Combatant[2];
			actors[0] = player;
			actors[1] = null;
			frameTick = 0;
			player.setUnit(Unit.units[GameSession.heroIndex]);
			player.heroUnit.hidden = fullscreen;
			if (dir == -1 && x == -1)
				player.moveTo(Unit.units[GameSession.heroIndex].x, Unit.units[GameSession.heroIndex].y);
			else
				player.moveTo(dir, x);
			player.mode = 0;
			if (GameSession.fightMode)
				player.applyPassive();
			player.resetPosition();
			addActorPending(player.heroUnit, false, true);
			refreshActors();
			playWorldAction();
			resetTurnFlags();
			loadSprites(cameraX, spriteList);
			resetPendingKeys();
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
	 * In fight mode, appendPoint runs for every blocking, fixed unit whose typeId is not 0. Hidden
	 * blocking units with stats are shown again according to stats[0] and getItemCount. Kind 11 is
	 * also switched to kind 1 when it is shown.
	 */
	private static void refreshActors() {
		for(int i = 0 ;i < Unit.unitTotal;i++) {
			if(GameSession.fightMode && Unit.units[i].blocking && Unit.units[i].fixed && Unit.units[i].typeId != 0)
				appendPoint(i);
			if(Unit.units[i].blocking && Unit.units[i].hidden && Unit.units[i].stats != null) {
				if(Unit.units[i].stats[0] == 16) {
					if(player.getItemCount(Unit.units[i].stats[6]) < 0 && Unit.units[i].stats[6] != -1)
						Unit.units[i].hidden = false;
				} else if(Unit.units[i].stats[0] == 15) {
					if(player.getItemCount(GameSession.getSkillId(Unit.units[i].stats[3])) < 0 && Unit.units[i].stats[3] != -1)
						Unit.units[i].hidden = false;
				} else if(Unit.units[i].stats[0] == 11) {
					if(player.getItemCount(Unit.units[i].stats[2]) < 0 && Unit.units[i].stats[2] != -1) {
						Unit.units[i].stats[0] = 1;
						Unit.units[i].hidden = false;
					}
				} else if(Unit.units[i].stats[0] == 1017) {
					if(player.getItemCount(GameSession.getSkillId(Unit.units[i].stats[5])) > -1)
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
	private static void resetTurnFlags() {
		player.pendingSave = false;
		player.pendingReset = false;
		player.resetFlags();
		player.resetStats();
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
				actor.removeAttackerAt(k);
				if (o.equals(player.heroUnit))
					player.removeAttacker(actor.getPosition());
				else if (o.effectIndex >= 0 && actors2 != null
						&& o.effectIndex < actors2.length)
					actors2[o.effectIndex].removeAttacker(actor.getPosition());
			}

			removeMenuItem(i);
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
				if (!boxesOverlap(actor.getPosition(), o)) {
					actor.removeAttackerAt(k);
					if (o == null)
						continue;
					if (o.equals(player.heroUnit))
						player.removeAttacker(actor.getPosition());
					else if (o.effectIndex >= 0)
						actors2[o.effectIndex].removeAttacker(actor.getPosition());
				}
			}
			if (actor.attackers.size() == 0)
				removeMenuItem(i);
		}
	}

	// distance the hero can travel in its facing direction before hitting a blocked tile or another unit
	private void computeSnapOffset() {
		// The hero's box is copied here as left, top, right, bottom offsets from its position.
		short[] boxBuf = animFrames1;
		System.arraycopy(player.heroUnit.animation
				.getAnchorA(player.heroUnit.frameImage), 0, boxBuf, 0,
				boxBuf.length);
		short[] partBuf = animFrames2;
		short[] sweepA = hitBoxA;
		short[] sweepB = hitBoxB;
		short[] boxA = animFrames6;
		short[] boxB = animFrames7;
		// Saves the hero's y before the sweep.
		comboCount = player.heroUnit.y;

		// Defense 2 sweeps toward smaller x. The sweep rectangle runs from the box's left edge
		// back by dragStartX (clamped at 0), across the box's full height.
		if (player.defense == 2) {
			int x0 = player.posX + boxBuf[0];
			int y0 = player.posY + boxBuf[3];
			int x1 = (player.posX + boxBuf[0]) - dragStartX;
			int y1 = player.posY + boxBuf[1];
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
					if (blockMap[mapWidth2 * j + i] == 1) {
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
				if (other.equals(player.heroUnit))
					continue;

				System.arraycopy(other.animation
						.getAnchorA(other.frameImage), 0, partBuf, 0,
						partBuf.length);

				setPoint(sweepA, x1, y1);
				setPoint(sweepB, x0, y0);
				setPoint(boxA, other.x + partBuf[0], other.y + partBuf[1]);
				setPoint(boxB, other.x + partBuf[2], other.y + partBuf[3]);
				if (!boxA.equals(boxB)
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
			int x0 = player.posX + boxBuf[2];
			int y0 = player.posY + boxBuf[1];
			int x1 = player.posX + boxBuf[2] + dragStartX;
			int y1 = player.posY + boxBuf[3];
			if (x1 > mapWidth2 * 16)
				x1 = mapWidth2 * 16;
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
					if (blockMap[mapWidth2 * j + i] == 1) {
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
				if (other.equals(player.heroUnit))
					continue;

				System.arraycopy(other.animation
						.getAnchorA(other.frameImage), 0, partBuf, 0,
						partBuf.length);

				setPoint(sweepA, x0, y0);
				setPoint(sweepB, x1, y1);
				setPoint(boxA, other.x + partBuf[0], other.y + partBuf[1]);
				setPoint(boxB, other.x + partBuf[2], other.y + partBuf[3]);
				if (!boxA.equals(boxB)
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
			int x0 = player.posX + boxBuf[2];
			int y0 = player.posY + boxBuf[1];
			int x1 = player.posX + boxBuf[0];
			int y1 = (player.posY + boxBuf[1]) - dragStartX;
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
					if (blockMap[mapWidth2 * j + i] == 1) {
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
				if (other.equals(player.heroUnit))
					continue;

				System.arraycopy(other.animation
						.getAnchorA(other.frameImage), 0, partBuf, 0,
						partBuf.length);

				setPoint(sweepA, x1, y1);
				setPoint(sweepB, x0, y0);
				setPoint(boxA, other.x + partBuf[0], other.y + partBuf[1]);
				setPoint(boxB, other.x + partBuf[2], other.y + partBuf[3]);
				if (!boxA.equals(boxB)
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
			int x0 = player.posX + boxBuf[0];
			int y0 = player.posY + boxBuf[3];
			int x1 = player.posX + boxBuf[2];
			int y1 = player.posY + boxBuf[3] + dragStartX;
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
					if (blockMap[mapWidth2 * j + i] == 1) {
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
				if (other.equals(player.heroUnit))
					continue;

				System.arraycopy(other.animation
						.getAnchorA(other.frameImage), 0, partBuf, 0,
						partBuf.length);

				setPoint(sweepA, x0, y0);
				setPoint(sweepB, x1, y1);
				setPoint(boxA, other.x + partBuf[0], other.y + partBuf[1]);
				setPoint(boxB, other.x + partBuf[2], other.y + partBuf[3]);
				if (!boxA.equals(boxB)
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
}
