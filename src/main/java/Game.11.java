/*
 * Runs the game as a full-screen canvas: a background thread ticks logic and input at a fixed
 * frame time, and the paint callback c draws whichever screen the static screen code selects and
 * handles that screen's input. Almost all state is static and shared between the thread and
 * painting, including the key bit set, the screen code, the menu cursor and the progress fields.
 * Screens change through changeScreen, and a later paint then dispatches on the new code. Save
 * data and tables arrive as byte arrays and are parsed in fixed field order into these statics and
 * into Hero's tables.
 */
import com.game.shim.ui.Font;
import com.solravia.midp.lcdui.Graphics;
import com.solravia.midp.lcdui.Image;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Game extends FullCanvas implements Runnable {

	public static int heroIndex;
	public static int frameCount;
	public static int currentMenu;
	public static byte[] menuLabelIds;
	public static Actor menuSprite;
	public static long frameStartTime;
	public static String infoText;
	public static String noticeText;
	public static Ui ui;
	public static Scheduler scheduler;
	public static Graphics graphics;
	public static String savedLabel;
	private static byte[][] dataTables;
	public static Hero hero;
	public static Actor arrowSprite;
	public static int progressStage;
	public static int progressScene;
	public static int progressArea;
	public static boolean progressFlag;
	public static int progressX;
	public static int progressY;
	public static int progressCounter;
	/**
	 * Menu indices 5 to 7 lie beyond this count, so the cursor wrap in handleMenuInput2 only
	 * reaches them if the count is raised.
	 */
	public static int menuItemCount = 5;
	public static int menuNewGame = 0;
	public static int menuOptions = 1;
	public static int menuHelp = 2;
	public static int menuAbout = 3;
	public static int menuExit = 4;
	public static int menuContinue = 5;
	public static int menuFirstLink = 6;
	public static int menuSecondLink = 7;
	public static int initialState = 0;
	public static boolean dialogShown = false;
	public static boolean optionEnabled = false;
	public static String firstLinkUrl = "";
	public static String secondLinkUrl = "";
	public static int loadingSteps = 1;
	public static int loadingTicks = 0;

	private static boolean running = true;
	private static boolean paused = false;
	/**
	 * Frame counter advanced once per loop in run; key press times and intervals are measured in
	 * these frames, not in milliseconds.
	 */
	private static long saveTimestamp = 0L;
	public static boolean subMenuActive = false;
	public static boolean loadRequested = false;
	public static int currentMap = 0;
	public static int pendingMap = -1;
	/**
	 * Starts at 18, so the first frames draw the title and run the extra delayed tick in run until
	 * loadingTicks reaches loadingSteps.
	 */
	public static int screen = 18;
	public static final Font font;
	private static final String[] screenTitles;
	public static String titleText;
	public static int menuIndex;
	private static int listOffset;
	public static int effectState;
	public static Actor[] partyActors;
	public static boolean refreshPending;
	/**
	 * Indexed by the bit position that highestBit returns for a key's mask.
	 */
	private static long[] keyPressTimes;
	private static long[] keyPressIntervals;
	private static int keyState;
	public static int midiTrack;
	public static int savedTotal;
	public static int savedBest;
	public static boolean subMenuOpen;
	public static boolean overlayActive;
	public static int[] statValues;
	public static boolean syncPending;
	private static boolean heroRestored;
	public static boolean levelUpBlocked;
	public static int reviveCount;
	public static int viewX;
	public static int[] progressSlots;
	public static int progressExtra;
	public static boolean inputLocked;
	public static boolean overlayVisible;
	public static boolean worldFrozen;
	public static boolean loaderReady;
	public static int splashIndex;
	public static int loadingFrame;
	public static boolean purchasePending;

	public int transitionStep;
	public int tickCount;
	public byte mode;
	public String message;
	private int clipX;
	private int clipY;
	public Image[] iconImages;
	public Image statusIconSheet;
	public Image[] splashImages;
	public PurchaseFlow battleScene = null;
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
	private int boxX = 13;
	private int boxY = 38;
	/**
	 * 320 - 13 * 2 = 294, so the box is centred horizontally on the 320-pixel screen.
	 */
	private int boxWidth = 320 - boxX * 2;
	private int boxHeight = 186;
	public SubMenu subMenu;

	/**
	 * Uses one stored revive if any remain: it records the purchase, saves, swaps the hero's item
	 * for the entry at itemTable[9][0] and refreshes the hero. With none left it switches to
	 * screen 7 and starts the purchase flow.
	 */
	private static void tryRevive() {
		if (reviveCount > 0) {
			reviveCount--;
			recordPurchase("SMS_HYTX_ZHAOYUN");
			saveProgress();
			// Removes the equipped item first so that equipItem below does not stack on top of it.
			if (Hero.itemEquipped) {
				hero.removeItem(0, 11, true);
			}
			byte item = Hero.itemTable[9][0];
			hero.equipItem(Actor.all[heroIndex], item, true);
			heroRestored = true;
			hero.facing = -4;
			queueMessage("\u6210\u529f\u590d\u6d3b", 2);
			effectState = -2;
			hero.cancelAction();
			hero.refreshStatus();
		} else {
			changeScreen(7);
			PurchaseFlow.start();
		}
	}

	/**
	 * The arrow is drawn twice, the second time mirrored, at 110 and 210, which is symmetric about
	 * the screen centre of 160.
	 */
	private void drawBattleScreen(Graphics g) {
		drawBackdrop(g, 1);
		arrowSprite.setAnimation(7, false);
		arrowSprite.draw(g, 110, 209, false, false, arrowSprite.frame, 0);
		arrowSprite.draw(g, 210, 209, true, false, arrowSprite.frame, 0);
		int frame = menuSprite.animation.frameOf(3, 0);
		menuSprite.draw(g, 160, 201, false, false, frame, 0);
		Painter.resetClip(g);
		// Label 7 is drawn unsized from x 123; other labels are centred at 132, with spacing 1 for
		// ids 5 and above and 2 below.
		if (menuLabelIds[menuIndex] == 7) {
			ui.drawLabel(ui.labels[7], g, 14, 123, 201, 1, 0);
		} else {
			int spacing = menuLabelIds[menuIndex] >= 5 ? 1 : 2;
			ui.drawCenteredLabel(ui.labels[menuLabelIds[menuIndex]], g, 14, 132, 201, spacing, 0);
		}
	}

	/**
	 * Fields are read in exactly the order the save writer must have used. One int is read and
	 * discarded to keep later fields aligned, and an empty label becomes null. If the data is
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
			progressX = dis.readInt();
			progressY = dis.readInt();
			progressSlots[0] = dis.readInt();
			progressSlots[1] = dis.readInt();
			progressSlots[2] = dis.readInt();
			progressSlots[3] = dis.readInt();
			progressSlots[4] = dis.readInt();
			progressSlots[5] = dis.readInt();
			progressCounter = dis.readInt();
			currentMap = dis.readInt();
			savedTotal = dis.readInt();
			savedBest = dis.readInt();
			hero.points = dis.readInt();
			dis.readInt();
			progressExtra = dis.readInt();
			for (int i = 0; i < DialogManager.flags.length; i++) {
				DialogManager.flags[i] = dis.readShort();
			}

			savedLabel = dis.readUTF();
			if (savedLabel.equals("")) savedLabel = null;
			dis.close();
			bais.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	private void drawHighlightFrame(Graphics g) {
		Painter.resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		if (splashIndex > -1) {

			g.drawImage(splashImages[splashIndex], 160, 50, 17);
		}

	}



	/**
	 * Each row of defaultTileData takes two shorts, so the data must hold 4 bytes per row.
	 */
	private static void readTileTable(byte[] data) {

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < Hero.defaultTileData.length; i++) {
				Hero.defaultTileData[i][0] = dis.readShort();
				Hero.defaultTileData[i][1] = dis.readShort();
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
			Ui.layoutText(null, helpBoxText, boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10, 0xFFFFFF, true);
		}
		ui.paint(g);

	}

	/**
	 * Fills the possibly jagged defaultOffsets row by row, one byte per cell, so the data length
	 * must equal the total cell count.
	 */
	private static void readItemTable(byte[] data) {

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < Hero.defaultOffsets.length; i++) {
				for (int k = 0; k < Hero.defaultOffsets[i].length; k++) {
					Hero.defaultOffsets[i][k] = dis.readByte();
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
		if (isKeyHeld(4112)) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = menuItemCount - 1;
			}
		} else if (isKeyHeld(8256)) {
			menuIndex++;
			if (menuIndex > menuItemCount - 1) {
				menuIndex = 0;
			}
		} else if (isKeyHeld(16388)
				|| isKeyHeld(33024)) {
			// left and right do nothing in this menu
		} else if (isKeyHeld(131072) || isKeyHeld(65568)) {
			if (menuIndex == menuNewGame) {

				listOffset = 0;
				changeScreen(12);
				clearPendingQueue();
			} else if (menuIndex == menuContinue) {
				listOffset = 0;
				changeScreen(12);
				clearPendingQueue();

			} else if (menuIndex == menuOptions) {
				changeScreen(11);
				clearPendingQueue();

				// The options screen starts with no item selected.
				menuIndex = -1;

				listOffset = 0;
			} else if (menuIndex == menuHelp) {
				changeScreen(15);
				layoutPending = true;
				menuIndex = 0;

			} else if (menuIndex == menuAbout) {
				changeScreen(16);
				layoutPending = true;
				menuIndex = 0;

			}
			else if (menuIndex == menuFirstLink || menuIndex == menuSecondLink) {
				// If openUrl throws, the exception is caught and exitGame is skipped, so the game
				// keeps running.
				try {
					if (menuIndex == menuFirstLink) {
						Midlet.instance.openUrl(firstLinkUrl);
						exitGame();

					} else if (menuIndex == menuSecondLink) {
						Midlet.instance.openUrl(secondLinkUrl);
						exitGame();

					}

				} catch (Exception e) {
					e.printStackTrace();

				}

			} else if (menuIndex == menuExit) {
				exitGame();

			}
		}
	}


	private void drawMessageOverlay(Graphics g) {
		if (layoutPending) {
			layoutPending = false;
			Ui.layoutText(null, infoBoxText, boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10, 0xFFFFFF, true);
		}
		ui.paint(g);

	}

	/**
	 * statValues must already hold at least 12 elements, and the data must hold 48 bytes.
	 */
	private static void readStatValues(byte[] data) {

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < 12; i++) {
				statValues[i] = dis.readInt();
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
			loadLevel(map, currentMap);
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

		Painter.resetClip(g);

		Painter.drawImage(g, backgroundImages[index], 0, x, y, 33);

	}

	/**
	 * The clip shows a 14-by-14 window, and shifting the strip left by index * 16 puts cell index
	 * there; for example, index 3 draws the strip at x - 48.
	 */
	public final void drawIconStrip(Graphics g, int index, int x, int y, int strip) {

		g.setClip(x + 1, y + 1, 14, 14);
		g.drawImage(iconStrips[strip], x - index * 16, y, 20);
	}

	public final void drawIcon(Graphics g, int index, int x, int y, int transform, int anchor) {
		// Indices of 8 or more and slots not yet loaded are skipped, so nothing is drawn.
		if (index < 8 && iconImages[index] != null) {
			Painter.drawImage(g, iconImages[index], transform, x, y, anchor);
		}
	}

	/**
	 * The target's state is set to 8 before damage is computed and its action ended before damage
	 * is applied, so applyDamage sees the target in that state.
	 */
	public final void resolveHit(Unit attacker, Unit target) {
		target.setState(8);
		int damage = computeDamage(target.getDefence(), attacker.getPower());
		target.endAction();
		applyDamage(target, damage);
	}

	/**
	 * Choice 1 confirms the update and any other value ignores it; either way purchasePending is
	 * cleared, which lets eT pause again.
	 */
	public final void onUpdateChoice(int choice) {
		if (choice == 1) {
			System.out.println("updatasms");
			PurchaseFlow.confirmUpdate();
		} else {
			PurchaseFlow.ignoreUpdate();
		}
		purchasePending = false;
	}

	public final void resetSubMenu() {
		pauseWorld();
		subMenu.reset();
	}

	public final void drawStatusIcon(Graphics g, int index, int x, int y, int anchor) {
		if (statusIconSheet == null) {
			statusIconSheet = openSpriteSheet("/status_icon.png");
		}
		// the sheet holds 9x9 icons, five per row
		Painter.drawRegion(g, statusIconSheet, index % 5 * 9, index / 5 * 9, 9, 9, anchor, x, y);
	}

	@Override
	public final void c(Graphics g) {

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
			beginFrame(graphics);
			switch (screen) {
			case 18: {

				drawTitle(graphics);
				break;
			}
			case 23: {

				drawSelector(graphics);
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
				initSession();
				loadRecord("KeyValue_hytx");
				changeScreen(5);
				selectMidiTrack(0);
				break;
			}
			case 9: {
				// The first transitionLength frames only redraw the view; on the last of them
				// reloadCurrent runs, and later frames run the scene.
				if (transitionStep < transitionLength) {
					refreshViewport();
					drawHud(g);

					drawLetterbox(graphics, true);
					if (transitionStep >= transitionLength - 1) {
						reloadCurrent();
					}
				} else {
					updateTimers();
					stepScene(true);
					drawLetterbox(graphics, true);
					ui.paint(graphics);
					drawPrompt(graphics);

				}
				break;
			}
			case 11: {
				drawScreenByState(g, screenTitles[2]);

				handleMenuInput();
				clearCounters();
				break;
			}
			case 13: {
				drawScreenByState(g, screenTitles[2]);
				handleSaveSlotInput();
				clearCounters();
				break;
			}
			case 12: {
				drawScreenByState(g, screenTitles[1]);

				navigateOptionMenu();
				clearCounters();
				break;
			}


			case 3: {
				if (PurchaseFlow.visible) {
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
				drawScreenByState(g, screenTitles[3]);

				navigateTitleMenu();
				clearCounters();
				break;
			}
			case 16: {
				drawScreenByState(g, screenTitles[4]);
				handleStartInput();
				clearCounters();
				break;
			}

			case 4: {

				// While a transition is running, nothing updates and the trailing layers are not
				// drawn.
				if (transitionStep > 0) {
					refreshViewport();
					drawLetterbox(graphics, false);
					return;
				}
				updateTimers();
				if (PurchaseFlow.visible) {
					PurchaseFlow.paint(graphics);
				} else
					if (subMenuActive) {
						subMenu.update();
						updateCamera();
						paintIfPending(graphics);
						subMenu.render(graphics);
					} else {
						if (overlayActive) {
							drawChoiceMenu(graphics);
						} else {
							ui.update();
							paintFrame(graphics);

							if (!worldFrozen) {
								handleFireInput();
							}
							if (!inputLocked) {
								ui.renderMode(graphics);
							}
							// The screen check keeps the level-up from firing if an earlier step
							// in this frame has changed the screen.
							if (!levelUpBlocked && hero.hasPendingSkill() && screen == 4) {
								if (Hero.itemEquipped) {
									hero.removeItem(0, 11, true);
								}

								byte item = Hero.itemTable[9][0];
								hero.equipItem(Actor.all[heroIndex], item, true);


								hero.levelUp();
								heroRestored = true;
								hero.facing = -4;
								queueMessage("\u5347\u7ea7", 2);

								effectState = -2;
								hero.applyReward();
								hero.drawDialog();
								hero.cancelAction();
								hero.refreshStatus();
								// Returning skips the refresh step and the shared layers for this
								// frame; they run on the next paint.
								return;

							}

							if (refreshPending) {
								refreshPending = false;
								syncPending = false;
								hero.enableFeature();

							}
						}
					}
				break;
			} case 1: {
				drawScreenByState(g, screenTitles[1]);
				handleSaveKeys();
				break;
			}
			case 2: {
				drawScreenByState(g, screenTitles[1]);
				navigateConfirmMenu();
				restoreSavedGame();
				clearCounters();
				break;
			}
			case 8: {

				updateTimers();
				drawHighlightFrame(graphics);

				stepScene(false);
				ui.paint(graphics);
				drawPrompt(graphics);
				startIfReady();
				break;
			}
			default:
				break;
			}

			// These layers are drawn after every screen, so they always sit on top of the screen's
			// own drawing.
			if (overlayVisible) {
				drawMenu(graphics);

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
		Painter.drawImage(g, mapImages[i], 0, dX, dY, 20);
	}

	@Override
	public final void eT() {
		// Music keeps playing and the game is not paused while a purchase is pending.
		if (!purchasePending) {
			stopMidiPlayback();
			paused = true;
		}

	}

	@Override
	public final void eU() {
		selectMidiTrack(midiTrack);


	}

	public final int baseStat(Actor actor, int stat) {
		return calcStat(actor, stat, false);
	}

	public final void toggleSubMenu() {
		if (!subMenuActive) {
			pauseWorld();
			subMenuOpen = true;
			subMenu.open();
		} else {
			subMenuActive = false;
			subMenuOpen = false;
		}
	}

	public final void applyPendingMap() {
		// -1 means no map change is queued; the queue is cleared before entering so that a repeat
		// call does nothing.
		if (pendingMap != -1) {
			currentMap = pendingMap;
			pendingMap = -1;
			enterMap(0);
		}
	}

	public final void resetTransition() {
		showMenu(currentMenu);
		transitionStep = 0;
	}

	@Override
	public final void keyPressed(int key) {

		// keyState keeps one bit per held key, cleared again in o. The interval is counted in
		// frames; for example, presses at frames 100 and 112 store 12.
		int transID = keyMask(key);
		keyState |= transID;

		int code = highestBit(transID);
		keyPressIntervals[code] = saveTimestamp - keyPressTimes[code];
		keyPressTimes[code] = saveTimestamp;

	}

	@Override
	public final void o(int key) {

		keyState = ~keyMask(key) & keyState;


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
			if (scheduler != null && !hasMenuAt(currentMenu)) {

				scheduler.runFor(10);

			}
			frameStartTime = System.currentTimeMillis();
			// Each frame is padded out to 33 ms by busy-yielding, about 30 frames per second.
			long _lnew = frameStartTime + 33L;

			tickLogic();
			tickInput();

			startMidiPlayback();

			while (System.currentTimeMillis() < _lnew)
			{
				Thread.yield();

			}
			saveTimestamp += 1L;

			frameCount++;


			if (PurchaseFlow.visible) battleScene.drawDialog();


			// On the title screen an extra logic and input tick runs with a getDmValue delay;
			// after loadingSteps such frames (1 by default) the screen switches to 23.
			if (screen == 18) {

				long _ldelay = System.currentTimeMillis() + getDmValue();
				tickLogic();
				tickInput();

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
		Midlet.instance.shutdown(true);

		Midlet.instance = null;
	}
}
