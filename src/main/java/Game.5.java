/*
 * Keeps nearly all game-wide state in static fields (camera, map bytes, actors, music player, key
 * bit sets, message lines) and drives it from one full-screen canvas. Key input arrives as bit
 * masks in counterA and counterC, which the screen handlers test through isKeyHeld before calling
 * changeScreen. Movement runs in order: prepareActorBounds fills the box arrays from the unit's
 * current frame, computeStep is called, and resolveActorMove trims the step against every other
 * unit. Music is two-phase: selectMidiTrack only records the track and sets midiPending, and
 * startMidiPlayback later builds a looping player from that track's bytes.
 */
import com.solravia.midp.lcdui.Font;
import com.solravia.midp.lcdui.Graphics;
import com.solravia.midp.lcdui.Image;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Game extends FullCanvas implements Runnable {

	/**
	 * Index of the battleView entry that applyLevelTile last notified and selected.
	 */
	public static int actionCounter;
	private static boolean cameraReset;
	public static Unit body;
	public static Unit imageCacheB;
	public static short[][] dataTable;
	public static String statusText;
	public static String statusText2;
	public static ColorUtil hud;
	public static ScriptVm battleView;
	public static Image cursorSprite;
	private static int mapStyleB;
	public static int cameraX2;
	public static int cameraY;
	private static int boundMinX;
	private static int boundMaxX;
	private static int boundMinY;
	private static int boundMaxY;
	private static int cameraMode;
	/**
	 * Raw MIDI data per track; lastKeyCode indexes into it when a player is built.
	 */
	private static byte[][] itemTable;
	private static Player midiPlayer;
	private static boolean midiPending;
	private static byte[] mapData;
	private static byte[] blockMap;
	private static int mapWidth2;
	private static int mapHeight;
	private static int tileWidth;
	private static int tileHeight;
	private static int tileShift;
	private static Image spriteSheetA;
	private static int listCursor;
	public static Image activePanel;
	private static int menuOffset;
	private static int mapStyleA;
	private static long loadMask;
	public static Combatant[] actors;
	public static Monster[] actors2;
	public static short[][][] animData;
	private static Unit cachedUnit;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int cameraSpeed;
	public static GameSession player;
	public static Unit focusUnit;
	public static Unit backgroundActor;
	public static Unit frameActor;
	public static Unit hudImageD;
	public static Unit hudImageE;
	private static int messageBoxWidth;
	public static int MENU_OPTIONS = 4;
	public static int MENU_RANKING = 5;
	public static int defaultSpeed = 1;
	public static int[] lastIds = new int[2];
	public static int killCount = 0;
	public static int killCount2 = 0;
	public static int stepCounter = 4;
	public static int stepLimit = 4;
	public static final Font defaultFont;
	public static int menuCursor;
	/**
	 * Used as the item count for title-menu wrapping and also flipped between 0 and 1 by the
	 * options handler.
	 */
	private static int frameDelay;
	public static int frameSkip;
	public static Unit[] sprites;
	public static int spriteCount;
	/**
	 * counterA and counterC are key bit sets; isKeyHeld reads only counterC, isAnyKeyActive reads
	 * both.
	 */
	private static int counterA;
	private static int counterB;
	private static int counterC;
	public static byte keyMode;
	public static boolean bgmEnabled;
	public static int lastKeyCode;
	public static int cameraSpeedDefault;
	private static Random random;
	public static boolean actionPending;
	public static boolean canDefend;
	public static int frameBase;
	public static boolean eventArmed;
	public static int dodgeCount;
	public static int armorLevel;
	private static int messageTimer;
	private static int messageOffset;
	public static boolean messageVisible;
	public static boolean frozen;
	public static Vector messageQueue;
	private static int messageTextWidth;
	private static int messageScroll;
	private static int messageLine;
	/**
	 * Reallocated as five zeroed entries by releaseTitleResources.
	 */
	private static int[] cooldowns;
	private static int[] pendingSlots;
	public static DataInputStream resourceStream;
	public static short[] animFrames1;
	public static short[] animFrames2;
	public static short[] probeBox;
	public static short[] hitBoxA;
	public static short[] hitBoxB;
	public static short[] animFrames6;
	public int paintMode;
	public int paintState;
	public String caption;
	public Image[] heroParts;
	public byte[] heroData;
	private int cameraAnchorX;
	private int cameraAnchorY;
	public Image bannerImage;
	public Image[] frameImages;
	public Image statusIcon;
	public Image[] menuImages;
	public Image alertImage;
	public Image backdrop;
	private boolean confirmed;
	public Image[] cellImages = new Image[6];
	public Image[] iconImages = new Image[5];
	public Image[] buttonImages = new Image[2];
	private int menuHighlight = 0;
	/**
	 * With boxX 13 the panel is 320 - 26 = 294 pixels wide, centred on a 320-wide screen.
	 */
	private int boxX = 13;
	private int boxY = 38;
	private int panelWidth = 320 - boxX * 2;
	private int panelHeight = 186;
	/**
	 * boxPixel holds the collision box corners in pixels, boxTile the same corners as 16-pixel
	 * tile indices, and boxOffset the pixel position inside that tile; prepareActorBounds fills
	 * all three.
	 */
	public int[] boxPixel = new int[4];
	public int[] boxTile = new int[4];
	public int[] boxOffset = new int[4];
	public int[] edgeLine = new int[2];
	public ForgeMenu activeScreen;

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
				actors2[i].flagged = false;
			}
		}
	}

	/**
	 * The action code is 1 + 9 * stageKind, giving 1, 10, 19 or 28 for stage kinds 0 to 3; any
	 * other kind, a busy scene or stateCode -4 leaves the unit untouched.
	 */
	public static void playWorldAction() {
		if (!player.sceneBusy && player.stateCode != -4) {
			if (player.stageKind == 3) {
				player.startAction(Unit.units[GameSession.unitIndex], 28, false);
			} else if (player.stageKind == 2) {
				player.startAction(Unit.units[GameSession.unitIndex], 19, false);
			} else if (player.stageKind == 0) {
				player.startAction(Unit.units[GameSession.unitIndex], 1, false);
			} else if (player.stageKind == 1) {
				player.startAction(Unit.units[GameSession.unitIndex], 10, false);
			}
		}
	}

	public static void refreshUnitMarkers() {
		int i = 0;
		// Each slot pairs a skill id in column 0 with a state code in column 1; the state is
		// cleared to 0 and then rebuilt from the player's ranks.
		for (int n = 0; n < Unit.activeCount; n++) {
			Unit unit = Unit.units[Unit.activeIds[n]];
			if (isTracked(unit) && unit.slots != null) {
				for (int slot = 0; slot < slotCount(unit); slot++) {
					byte id = unit.slots[slot][0];
					short first = GameSession.skillData[id][0];
					short second = GameSession.skillData[id][1];
					unit.slots[slot][1] = 0;
					// && binds tighter than ||, so the branch is taken when the first skill is
					// already ranked or a required second skill is unranked. Example: second 5
					// unranked and first unranked gives state 3.
					if (second != -1 && player.getRank(second) <= -1 || player.getRank(first) >= 0) {
						if (player.getRank(first) > -1) {
							markReady(unit, slot);
						} else {
							unit.slots[slot][1] = 3;
						}
					} else if (player.getLevel(first) < 0) {
						unit.slots[slot][1] = 1;
					}
				}
			}
		}
		// i is still 0 here; the first loop never touches it.
		for (; i < player.markerCount; i++) {
			if (player.markers[i].enabled) {
				showUnitMarker(findUnit(player.markers[i].unitId), player.markers[i].position, 2);
			}
		}
	}

	// Skips a chunk prefixed by its 4-byte big-endian length.
	public static void skipChunk() {
		try {
			byte[] bs = new byte[4];
			resourceStream.read(bs);
			// Example: bytes 00 00 01 00 give a length of 256, so 256 bytes are skipped.
			int length = readBigEndianInt(bs, 0);
			resourceStream.skip(length);
		} catch (Exception e) {
		}
	}

	public static void closeResourceStream() {
		// If close throws, the field keeps its old stream because the null assignment comes after
		// close.
		try {
			resourceStream.close();
			resourceStream = null;
			System.gc();
		} catch (IOException e) {
		}
	}

	public static void markPendingSlot() {
		pendingSlots[3] = 1;
		refreshSlots(false);
	}

	public static void resetKeyState() {
		counterA = 0;
		counterB = 0;
		counterC = 0;
	}

	private static void handleTitleKeys() {
		// The cursor wraps across frameDelay entries: stepping up from 0 lands on frameDelay - 1,
		// and stepping down past the last entry lands on 0.
		if (isKeyHeld(4112)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = frameDelay - 1;
			}
		} else if (isKeyHeld(8256)) {
			menuCursor++;
			if (menuCursor > frameDelay - 1) {
				menuCursor = 0;
			}
		} else if (!isKeyHeld(131072) && isKeyHeld(262144)) {
			ColorUtil.reset();
			changeScreen(3);
			menuCursor = 0;
		}
	}

	private static void handleOptionsKeys() {
		if (isKeyHeld(16388)) {
			cooldowns[3] = 1;
			// Both branches wrap within 0..1, so either key flips the value between 0 and 1.
			frameDelay--;
			if (frameDelay < 0) {
				frameDelay = 1;
			}
		} else if (isKeyHeld(33024)) {
			cooldowns[3] = 1;
			frameDelay++;
			if (frameDelay > 1) {
				frameDelay = 0;
			}
		} else if (!isKeyHeld(131072) && !isKeyHeld(65568)) {
			if (isKeyHeld(262144)) {
				clearPendingQueue();
				changeScreen(3);
				menuCursor = 0;
			}
		} else {
			changeScreen(2);
		}
	}

	private void handleConfirmKeys() {
		if (isKeyHeld(16388)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = 1;
			}
		} else if (isKeyHeld(33024)) {
			menuCursor++;
			if (menuCursor > 1) {
				menuCursor = 0;
			}
		} else if (!isKeyHeld(131072) && !isKeyHeld(65568)) {
			if (isKeyHeld(262144)) {
				menuCursor = 0;
				changeScreen(12);
			}
		} else if (menuCursor == 0) {
			startZhaoyunScene();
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
				midiPlayer.jk();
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
		cameraX2 = selectLimitedValue(cameraX2, boundMinX, boundMaxX);
		cameraY = selectLimitedValue(cameraY, boundMinY, boundMaxY);
	}

	private void loadTitleResources() {
		hud.prepare();
		for (int i = 0; i < defaultSpeed; i++) {
			heroParts[i] = null;
		}
		backdrop = openSpriteSheet("/title_logo.png");
		body = new Unit();
		focusUnit = new Unit();
		backgroundActor = new Unit();
		frameActor = new Unit();
		hudImageD = new Unit();
		// Cleared before the setFlag calls so no flags from an earlier load reach loadMasked.
		loadMask = 0L;
		setFlag(32);
		setFlag(29);
		imageCacheB = new Unit();
		setFlag(44);
		TileLayer.loadMasked(loadMask | 0L);
		clearPendingQueue();
	}

	private static boolean hasMenuAt(int i) {
		// Reports true only while a battle view exists and entry i is not finished.
		return battleView != null && !ScriptVm.isFinished(i);
	}

	private static void selectMenuItem(int i) {
		// Has no null guard, unlike notifyMenu, so battleView must already exist.
		battleView.select(i);
	}

	private static void notifyMenu(int i) {
		if (battleView != null) {
			battleView.notifyEntry(i);
		}
	}

	private void applyLevelTile(int index) {
		// heroData[index] is a skill id: column 0 of its skillData row becomes selectedId and
		// column 2 the stage.
		GameSession.selectedId = GameSession.skillData[heroData[index]][0];
		setStage(GameSession.skillData[heroData[index]][2]);
		// The old entry is notified before actionCounter is overwritten, so the notification
		// reaches the previous selection.
		notifyMenu(actionCounter);
		actionCounter = lastIds[0];
		battleView.select(lastIds[0]);
		battleView.setEntryText(lastIds[0], GameSession.getSkillName(heroData[index]));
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
		stepCounter = 0;
		stepLimit = limit;
	}

	private void resetGame() {
		frozen = false;
		ColorUtil.reset();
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
		player.endSession();
		actors = null;
		player = null;
		releaseBuffer();
		// Memory is reclaimed before loadTitleResources allocates the title images and units
		// again.
		System.gc();
		menuHighlight = 0;
		loadTitleResources();
		selectMidiTrack(0);
		changeScreen(3);
		Unit3.clearSlots();
		clearPendingQueue();
		pendingSlots[0] = 0;
		pendingSlots[1] = 0;
		pendingSlots[2] = 0;
		pendingSlots[3] = 0;
		armorLevel = -1;
		markCheckpoint("Loader_hytx");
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

	private void releaseTitleResources() {
		// Sprite ids are read from the units before those units are set to null below.
		TileLayer.releaseIndex(imageCacheB.spriteId);
		TileLayer.releaseIndex(body.spriteId);
		TileLayer.releaseIndex(focusUnit.spriteId);
		hud.release();
		imageCacheB = null;
		imageCacheB = null;
		body = null;
		focusUnit = null;
		backdrop = null;
		cursorSprite = null;
		cooldowns = null;
		menuImages = null;
		System.gc();
		sleepMillis(100);
		// A fresh zeroed array after the collection, so no cooldown survives the screen change.
		cooldowns = new int[5];
	}

	public static boolean isKeyHeld(int keyMask) {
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
			mapWidth2 = map.readShort();
			mapHeight = map.readShort();
			tileWidth = 16;
			tileHeight = 16;
			tileShift = highestBit(tileWidth);
			// spriteSheetA and activePanel must be set by now; otherwise the exception is
			// swallowed and the map arrays stay unallocated.
			listCursor = spriteSheetA.getWidth() >> tileShift;
			menuOffset = activePanel.getWidth() >> tileShift;
			// Two bytes per cell for the tile data and one for the block map, e.g. a 20 by 15 map
			// reads 600 then 300 bytes.
			mapData = new byte[mapWidth2 * mapHeight * 2];
			blockMap = new byte[mapWidth2 * mapHeight];
			map.readFully(mapData);
			map.readFully(blockMap);
			map.close();
		} catch (Exception e) {
		}
	}

	public static int randomBetween(int min, int max) {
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
			short[] boxA = probeBox;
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
					System.arraycopy(otherUnit.animation.getFrameRecord(otherUnit.frameImage), 0, frameBuf, 0, frameBuf.length);
					setPoint(probeA, otherUnit.x + frameBuf[0], otherUnit.y + frameBuf[1]);
					setPoint(probeB, otherUnit.x + frameBuf[2], otherUnit.y + frameBuf[3]);
					// A unit whose box corners coincide has no area and is skipped.
					if (samePosition(probeA, probeB)) {
						next = best;
					} else if (rectsOverlap(boxA, boxB, probeA, probeB) && (otherUnit.pushable || otherUnit.blocking && isDifferentSide(unit, otherUnit))) {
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
		System.arraycopy(unit.animation.getFrameRecord(unit.frameImage), 0, animFrames1, 0, animFrames1.length);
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
	public static int shortToArgb(short s) {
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

	public static long readStreamLong(DataInputStream stream) throws IOException {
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
		if (player.currentUnit.equals(unit)) {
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
			g.translate(randomBetween(1, 3), randomBetween(4, 8));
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
			int frame = body.animation.getFrameIndex(1, 0);
			body.draw(g, 160, 120, false, false, frame, 0);
		}
	}

	private void drawStatusBar(Graphics g, int x, int y, int index) {
		int maxHp = player.getMaxHp();
		// The divisor is at least 1, so a zero maximum cannot divide by zero. Example: hp 30 of 60
		// gives a fill of 49 pixels.
		int divisor = maxHp < 1 ? 1 : maxHp;
		int fill = player.getHp() * 99 / divisor;
		hud.drawArrowPair(g, x, y, 22, false, false);
		// The clip exposes only the filled part of icon 23; it is reset before the slots are
		// drawn.
		TileLayer.setClipRect(g, x - 50, y - 4, fill, 3);
		hud.drawIconF(g, x, y, 23);
		hud.drawArrowPair(g, x, y, 21, false, false);
		hud.drawArrowPair(g, x, y, 24, false, false);
		TileLayer.resetClip(g);
		for (int i = 0; i < 4; i++) {
			int[] slot = GameSession.slotMap[index * 4 + i];
			int kind = slot[0];
			int id = slot[1];
			// Slots sit 17 pixels apart with a 33-pixel gap after the second, at x-50, x-33, x+17
			// and x+34.
			int sx = i * 17 + (x - 50) + (i > 1 ? 33 : 0);
			int sy = y - 22;
			if (kind == 2) {
				if (player.getUnit(id) != null) {
					drawIconG(g, player.getUnit(id).price, sx, sy, player.getUnit(id).typeId);
					if (!Unit3.timerArmed) {
						ColorUtil hudRef = hud;
						sy += 12;
						hudRef.drawProgressBar(g, sx, sy, Unit3.elapsed, Unit3.timeout);
					} else {
						ColorUtil.drawCounter(g, player.getUnit(id).health, sx, sy, 0, 0);
					}
				} else {
					// A slot whose unit no longer exists is emptied so later frames skip it.
					slot[0] = 0;
				}
			} else if (kind == 1) {
				drawIconG(g, player.slotStates[id].iconId, sx, sy, 5);
				if (!player.slotStates[id].timerArmed) {
					ColorUtil hudRef = hud;
					sy += 12;
					hudRef.drawProgressBar(g, sx, sy, player.slotStates[id].elapsed, player.slotStates[id].timeout);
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

	// Splits the text at '|' into lines and records the widest line.
	public static void layoutMessageText(String text, int width, int maxWidth) {
		messageQueue.removeAllElements();
		messageBoxWidth = width;
		messageTimer = 0;
		messageOffset = 0;
		messageVisible = true;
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
		messageTextWidth = maxWidth;
		messageLine = 0;
		messageScroll = 0;
	}

	private void handleTriggerEvent(Monster monster) {
		if (monster.cell.stats[0] == 6) {
			// Type 6 fires only while the player has no rank in the event's skill; type 9 fires
			// always.
			if (player.getRank(GameSession.toSkillId(monster.attackPower2)) < 0) {
				// The skill value is captured before the player state changes and is handed to
				// switchMenu at the end.
				short s1 = monster.attackPower2;
				player.stageKind = player.nextStateCode();
				playWorldAction();
				player.prepareNext();
				eventArmed = false;
				switchMenu(0, s1);
			}
		} else if (monster.cell.stats[0] == 9) {
			short s1 = monster.attackPower2;
			player.stageKind = player.nextStateCode();
			playWorldAction();
			eventArmed = false;
			switchMenu(0, s1);
		} else if (monster.classType == 4) {
			short s1 = monster.attackPower2;
			int rank = player.getRank(GameSession.toSkillId(s1));
			if (s1 > -1 && rank < 0) {
				// Skill 2 with a negative dodgeCount also resets armorLevel to 0.
				if (s1 == 2 && dodgeCount < 0) {
					armorLevel = 0;
				}
				canDefend = true;
				changeScreen(9);
				resetCounters();
				player.stageKind = player.nextStateCode();
				playWorldAction();
				monster.onTick();
				eventArmed = false;
				// playWorldAction does nothing while sceneBusy is set or stateCode is -4; clearing
				// both lets the second call after grantNext take effect.
				player.stateCode = 0;
				player.sceneBusy = false;
				player.grantNext();
				playWorldAction();
				switchMenu(0, s1);
			}
		}
	}
}
