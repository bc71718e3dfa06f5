/*
 * Runs an in-game shop in which each offer is paid for by text message and then granted to the
 * player. Two static values drive everything. loadIndex picks the offer: 0 to 18 are offers, and
 * 19 to 22 are warning texts. loadPartState picks the dialog screen, and the text builders, the
 * button painter and the input handler all read it. Entry methods such as startMain, beginStage,
 * startReward and openPurchaseFor set the index and either open the shop list or pass a
 * markup-free prompt to Game's effectPlayer through submitPurchase. Each drawDialog call shows the
 * current state's banner once, sends the message on the third call after a send starts, and then
 * handles keys; when an offer's send count reaches its quota the reward is applied and a close
 * path returns to the game.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.solravia.midp.lcdui.Display;
import com.solravia.midp.lcdui.Graphics;

/**
 * Every member except drawDialog, updateInput and resetSendState is static, so the whole flow
 * shares one copy of its state.
 */
public final class PurchaseFlow {

	/**
	 * Seven labels shown by drawDialog in state 1, in the same order as offers 0 to 6 of
	 * applyReward.
	 */
	public static final String[] loadPromptFlags = { "1万银两", "还魂丹x5", "赵云套装", "双倍经验", "双倍金钱", "连升3级",
			"超级强化石大礼包" };
	/**
	 * Current dialog screen: 1 is the list, 2, 3 and 9 ask yes or no, 4 is sending or its result,
	 * 5 is a warning and 8 is done; drawButtons also has labels for 6 and 7.
	 */
	private static int loadPartState;
	/**
	 * Soft-key labels that drawButtons picks by index.
	 */
	public static final String[] loadPromptFrames = { "详情", "发送", "返回", "取消", "是", "否", "重试", "下载", "退出", "确定" };
	/**
	 * Successful messages each offer 0 to 18 needs before its reward is granted. Offers 9, 16 and
	 * 18 need two, and the rest need one. For offer 9 the first send leads back to a confirmation,
	 * and the second send grants the reward.
	 */
	public static final byte[] MAX_LOAD_COUNTS = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2, 1, 2 };
	/**
	 * Successful sends so far for each offer. recordPurchase raises the count and caps it at the
	 * quota, and advanceOrApply resets it to 0 when it grants the reward.
	 */
	public static byte[] reportStatus = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static int loadIndex = 0;
	public static boolean loadPromptInitial = false;
	public static boolean loadStatus = false;
	/**
	 * Scratch text that buildPromptText, buildResultText and buildProgressText each overwrite, so
	 * a value holds only until the next builder call.
	 */
	private static String loadIndexInitial;
	/**
	 * Once showGamePrefix is true during a buildPromptText call, every later prompt keeps this
	 * heading, because nothing here clears it again.
	 */
	public static String gamePrefix = "";
	public static boolean loadFinished = false;
	/**
	 * Read from the config; when true, loadConfig sets up two logo entries instead of one.
	 */
	private static boolean loadBase = false;
	/**
	 * Read from the config and stored as Game.keyTimers[0] when loadBase is true.
	 */
	private static int logoColor = 16777215;
	/**
	 * First string of the config. A value of "97" makes loadConfig choose smsState 2 whatever the
	 * two codes hold.
	 */
	public static String channelId = "";
	/**
	 * Set by selectItem for the current offer and passed to effectPlayer.configure together with
	 * midletCode.
	 */
	private static String itemCode = "";
	private static String midletCode = "";
	/**
	 * Screen to return to after a send. setState never records state 4 here, so advanceOrApply
	 * goes back to the confirmation that started the send.
	 */
	private static int loadOriginal;
	public static boolean loadStage = false;
	public static boolean showGamePrefix = false;
	/**
	 * Passed as the last argument of every submitPurchase call.
	 */
	public static String loadLevel = "1380027";
	public static boolean loadTag11 = false;
	/**
	 * Set by checkRequirements when the chosen offer cannot be bought; while it is true,
	 * beginStage does not submit.
	 */
	public static boolean isWarning = false;
	/**
	 * Stored by startReward; finishReward passes it to Game.switchMenu.
	 */
	public static int repaintLoadPrompt;
	/**
	 * Stored by startReward; finishDrop passes it to Game.switchMenu.
	 */
	public static int repaintPause;
	/**
	 * Weapon id as group * 1000 + index, set by buildItemText and read by applyItem.
	 */
	public static int itemId;
	public static int socketItem;
	/**
	 * Message body. loadConfig assigns it and loadPrompt only when the config's flag is true.
	 */
	public static String smsText;
	public static String loadPrompt;
	/**
	 * Map unit whose weapon is on offer; openPurchaseFor sets it and applyItem consumes it.
	 */
	public static Unit pendingUnit;

	// 赵云套装
	private static void grantStartingItems() {
		// Two items are given, so checkRequirements blocks offer 2 when compactItems() returns
		// less than 2.
		Game.player.tryGiveItemSimple(2, 9, 1);
		Game.player.tryGiveItemSimple(3, 9, 1);
	}

	// 双倍经验
	private static void setExpBonus() {
		// While this stays above 1, checkRequirements answers offer 3 with the already-enabled
		// warning (index 21).
		Game.cursorIndex = 2;
	}

	// 双倍金钱
	private static void setMoneyBonus() {
		// While this stays above 1, checkRequirements answers offer 4 with the already-enabled
		// warning (index 21).
		Game.comboMax = 2;
	}

	// 三折卡
	private static void openStore() {
		// The flag is set before the shop items are reloaded, so the reload runs with it. The cast
		// requires the active screen to be a ForgeMenu.
		Game.flagA = 1;
		((ForgeMenu) Game.getInstance().activeScreen).loadShopItems(Game.shopIndex);
	}

	private static void sendSmsReport() {
		// Saves the record store under a fixed name; it runs after each successful send and each
		// granted reward.
		Game.saveRecordStore("SMS_HYTX_ZHAOYUN");
	}

	// 进入发送状态
	private void resetSendState() {
		// Enters state 4 with sendStatus -1 and zero ticks, so drawDialog shows the sending text
		// and sends on its third call. setState also records the confirmation state in
		// loadOriginal.
		setState(4);
		sendStatus = -1;
		canDrawDialog = true;
		loadSmsTicks = 0;
		Game.refreshView();
	}

	private static void recordPurchase() {
		// Counted only in trial mode.
		if (Game.trialMode) {
			purchaseCount++;
		}
		reportStatus[loadIndex]++;
		// The count is capped at the quota. For offer 9, with a quota of 2, repeated sends give 1,
		// 2, 2.
		if (reportStatus[loadIndex] >= MAX_LOAD_COUNTS[loadIndex]) {
			reportStatus[loadIndex] = MAX_LOAD_COUNTS[loadIndex];
		}
	}

	// 去掉文本样式
	private static String stripMarkup(String text) {
		// Removes markup codes. A backtick followed by c drops it and the next six characters (a
		// colour). A backtick followed by s drops it and one more character. A backtick followed
		// by anything else, such as d, drops both. Example: "`c9de32e`sH操作成功`d" becomes "操作成功".
		// The input must not end with a backtick, because charAt would then run past the end.
		int len = text.length();

		StringBuffer buffer = new StringBuffer();

		for (int pos = 0; pos < len; pos++) {
			char ch = text.charAt(pos);

			if (ch == '`') {
				pos++;
				ch = text.charAt(pos);

				if (ch == 'c') {
					// pos is on the c, so adding 6 lands on the last hex digit and the loop's
					// pos++ steps past it.
					pos += 6;
				} else if (ch == 's') {
					pos++;
				}

			} else {
				buffer.append(ch);
			}

		}

		return buffer.toString();
	}

	// 计费成功
	public static void applyReward() {
		// Grants the current offer's reward without checking the send quota, then saves and closes
		// through handleAfterAction. The switch matches the one in advanceOrApply.
		switch (loadIndex) {
		case 0:
			grantCoins(); // 获得1万银两
			break;
		case 1:
			addBonus(); // 增加还魂增加五次
			break;
		case 2:
			grantStartingItems();
			break;
		case 3:
			setExpBonus();// 双倍经验
			break;
		case 4:
			setMoneyBonus();// 双倍金钱
			break;
		case 5:
			addProgress();// 连升3级
			break;
		case 6:
			grantGems(); // 获得强化石*3
			break;
		case 7:
			refreshStatus(); // 重列属性
			break;
		case 8:
			Game.bonusCount += 3;// 获得道具还魂丹
			break;
		case 9:// 关卡激活
			Game.dodgeCount = 0;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			// Uses itemId and pendingUnit, which buildPromptText and openPurchaseFor set when the
			// offer opened.
			applyItem();
			break;
		case 17:
			enableFeature(); // 强大宝石任你镶嵌
			break;
		case 18:
			openStore(); // 三折卡
			break;
		default:
			break;

		}

		// Saving comes before the close path, which may change screens.
		sendSmsReport();

		handleAfterAction();
	}

	public static void startMain() {
		// Opens the shop list at offer 0. canDrawDialog makes the next drawDialog show it.
		canDrawDialog = true;
		loadPromptInitial = true;
		loadIndex = 0;
		setState(1);
		Game.instance.repaint();
	}

	public static void beginStage(int stage) {
		canDrawDialog = true;
		loadIndex = stage;
		// This may replace loadIndex with a warning index from 19 to 22 and switch to state 5.
		// isWarning is then true and nothing is submitted.
		checkRequirements();
		System.out.println("iswarning = " + isWarning);

		if (!isWarning) {
			submitPurchase(loadIndex, loadStage, loadLevel);
		}

	}

	private static void submitPurchase(int stage, boolean flag, String testNum) {
		// Builds the prompt before selectItem. For weapons, buildPromptText also sets the itemId
		// that applyItem reads later, and the markup is stripped so that effectPlayer gets plain
		// text.
		Game.purchasePending = true;
		System.out.println("testNum = " + testNum);
		String promptText = stripMarkup(buildPromptText());

		selectItem(stage);
		// Switches the display to effectPlayer and configures it with the offer label, the prompt,
		// the message count from getSmsSegments and the item code.
		Display.getInstance(Midlet.instance).showDisplayable(
				Game.getInstance().effectPlayer);
		Game.getInstance().effectPlayer.configure(loadTag11, stage, midletCode,
				promptText, getSmsSegments(), 0xff00, 0, '\n', itemCode, "27", flag,
				testNum);
	}

	public static void openPurchaseFor(Unit unit, int type) {

		// Weapon types 0 to 6 map to offers 10 to 16, so type 3 gives 13. Any other type keeps the
		// previous loadIndex.
		if (type == 0)
			loadIndex = 10;
		else if (type == 1)
			loadIndex = 11;
		else if (type == 2)
			loadIndex = 12;
		else if (type == 3)
			loadIndex = 13;
		else if (type == 4)
			loadIndex = 14;
		else if (type == 5)
			loadIndex = 15;
		else if (type == 6)
			loadIndex = 16;

		pendingUnit = unit;
		canDrawDialog = true;
		loadPromptInitial = true;
		// With loadStatus set, declining or finishing closes the overlay instead of returning to
		// the list.
		loadStatus = true;

		submitPurchase(loadIndex, loadStage, loadLevel);

		Game.instance.repaint();
	}

	public static void paint(Graphics g) {
		// Draws a full 320 by 240 frame, then the HUD, then the soft-key labels for the current
		// state.
		TileLayer.resetClip(g);

		Game.hud.drawStyledFrame(g, 2, 0, 0, 320, 240, 4553113);

		Game.hud.updateAndDraw(g);
		drawButtons(g);

	}

	private static void drawText(Graphics g, String text, int anchor) {

		// Every label goes into the same box, 5,5 to 315,235, and only the anchor changes.
		GfxUtil.drawAlignedText(g, text, -1, -16777216, 5, 5, 310, 230, 0, anchor);
	}

	/**
	 * Same as closeOverlay, except that the ForgeMenu is marked for redraw and dismissDialog is
	 * called instead of closeDialog.
	 */
	private static void closeWithRefresh() {
		loadStatus = false;
		canDrawDialog = false;
		loadPromptInitial = false;
		Game.menuResumed = true;
		((ForgeMenu) Game.getInstance().activeScreen).needsRedraw = true;
		((ForgeMenu) Game.getInstance().activeScreen).dismissDialog();
		Game.setSelection(Game.frameSkip);
	}

	private static void closeOverlay() {
		loadStatus = false;
		canDrawDialog = false;
		loadPromptInitial = false;
		Game.menuResumed = true;
		((ForgeMenu) Game.getInstance().activeScreen).closeDialog();
		Game.setSelection(Game.frameSkip);
	}

	/**
	 * Used after the revive offer (8) succeeds: the UI is reset, the game goes to screen 4 and is
	 * paused.
	 */
	private static void closeAndReturnHome() {
		canDrawDialog = false;
		loadPromptInitial = false;
		UiKit.reset();
		Game.changeScreen(4);
		Game.paused = true;
		Game.setSelection(Game.frameSkip);
	}

	/**
	 * Used when the revive offer is declined; sets Game.resetPending instead of changing screens.
	 */
	private static void closeAndRestore() {
		canDrawDialog = false;
		loadPromptInitial = false;
		Game.resetPending = true;
		Game.refreshView();
		Game.setSelection(Game.frameSkip);
	}

	/**
	 * Used when offer 9 is declined; leaves through switchMenu with the value stored as
	 * repaintPause.
	 */
	private static void finishDrop() {
		loadPromptInitial = false;
		Game.switchMenu(0, repaintPause);
		Game.setSelection(Game.frameSkip);
		UiKit.reset();
		Game.refreshView();
	}

	/**
	 * Used after offer 9 is granted; it clears dodgeCount and leaves through switchMenu with
	 * repaintLoadPrompt.
	 */
	private static void finishReward() {
		Game.dodgeCount = 0;
		loadPromptInitial = false;
		Game.switchMenu(0, repaintLoadPrompt);
		Game.setSelection(Game.frameSkip);
		UiKit.reset();
	}

	public static void resumeOrClose() {
		// The index is checked first, so offers 8 and 9 close their own way even when loadStatus
		// is set. Offers opened with loadStatus set, and weapon offers, close the overlay.
		// Anything else, such as offers opened from startMain, goes back to the list.
		if (loadIndex == 9) {
			finishDrop();
		} else if (loadIndex == 8) {
			closeAndRestore();
		} else if (loadStatus == true) {
			closeOverlay();
		} else if (isWeaponStage(loadIndex)) {
			closeOverlay();
		} else {
			canDrawDialog = true;
			setState(1);
		}
	}

	private static void addProgress() {
		// The level is capped at 99, so level 97 becomes 100 and is then clamped to 99.
		Game.player.level += 3;
		if (Game.player.level >= 99) {
			Game.player.level = 99;
		}
		Game.player.refreshLevelExp();
		Game.player.recalcStats();
		// totalExp is set to exactly the requirement of the new level.
		Game.player.totalExp = Game.player.expRequired(Game.player.level);

	}

	private static void refreshStatus() {
		Game.player.initStats();
	}

	private static void applyItem() {
		// Splits itemId into group and index, so 1020 gives 1 and 20. Level 8 matches the "(+8)"
		// shown in the prompt.
		Game.player
				.tryAddItem(itemId / 0x3e8, itemId % 0x3e8, 1, 8, socketItem);
		// The bought unit is hidden and marked by stats[0] = -1. Its shop slot in stats[2], if not
		// -1, is cleared.
		pendingUnit.hidden = true;

		pendingUnit.stats[0] = -1;
		short shopSlot = pendingUnit.stats[2];
		if (shopSlot != -1) {
			Item.shopIds[shopSlot] = -1;
		}
	}

	public static void loadConfig() {
		try {
			// Fields are read in a fixed order, and the resource must match it.
			DataInputStream stream = new DataInputStream(MIDPHelper.b(
					Midlet.instance.getClass(), "config.hy"));
			channelId = stream.readUTF();
			// This string is read only to move past it.
			stream.readUTF();
			Game.secondaryCode = stream.readUTF();
			Game.primaryCode = stream.readUTF();
			logoColor = stream.readInt();
			loadBase = stream.readBoolean();
			smsSegments = stream.readByte();
			// True means paid mode, with a destination and body; false means trial mode.
			if (stream.readBoolean()) {
				Game.trialMode = false;
				loadPrompt = stream.readUTF();
				smsText = stream.readUTF();
				stream.readUTF();
			} else {
				Game.trialMode = true;
			}

			stream.close();
			System.gc();
		} catch (Exception e) {
			// On any failure the config error handler runs, and fields read before the failure
			// keep their values.
			Game.onConfigError();
		}

		// Picks smsState: 2 for channel "97" or when both codes are non-empty, 1 when only one is
		// non-empty. If only the secondary code is set, it is copied into primaryCode.
		if (channelId.equals("97")) {
			Game.smsState = 2;
			Game.touchEnabled = true;
			Game.needRedraw = true;

		} else if (!Game.primaryCode.equals("") && !Game.secondaryCode.equals("")) {
			Game.smsState = 2;
			Game.touchEnabled = true;
		} else if (!Game.primaryCode.equals("")) {
			Game.smsState = 1;
			Game.touchEnabled = true;
		} else if (!Game.secondaryCode.equals("")) {
			Game.smsState = 1;
			Game.primaryCode = Game.secondaryCode;
		}

		if (loadBase) {
			Game.defaultSpeed = 2;
			Game.dmIndex = 0;
			Game.delayValues[0] = 2;
			Game.delayValues[1] = 2;
			Game.keyTimers[0] = logoColor;
			Game.keyTimers[1] = 0xffffff;
			// The array is sized by defaultSpeed (2 or 1), so each entry filled below has a slot.
			Game.dialogLines = new String[Game.defaultSpeed];
			Game.dialogLines[0] = "/logo/sp.png";
			Game.dialogLines[1] = "/logo/hytx.png";
		} else {
			Game.defaultSpeed = 1;
			Game.dmIndex = 0;
			Game.delayValues[0] = 2;
			Game.keyTimers[0] = 0xffffff;
			Game.dialogLines = new String[Game.defaultSpeed];
			Game.dialogLines[0] = "/logo/hytx.png";
		}
	}

	/**
	 * Opens the revive offer (8), which closes through closeAndRestore when declined and
	 * closeAndReturnHome when granted.
	 */
	public static void startRevive() {
		canDrawDialog = true;
		loadPromptInitial = true;
		loadIndex = 8;
		submitPurchase(loadIndex, loadStage, loadLevel);
		Game.instance.repaint();
	}

	private static void drawButtons(Graphics g) {
		// Labels for the current state; states 0, 6 and 7 aside, most show a confirm label and a
		// back label at anchors 36 and 40.
		switch (loadPartState) {
		case 1:
			drawText(g, loadPromptFrames[0], 36);
			drawText(g, loadPromptFrames[2], 40);
			break;
		case 2:
			drawText(g, loadPromptFrames[4], 36);
			drawText(g, loadPromptFrames[5], 40);
			break;
		case 3:
			drawText(g, loadPromptFrames[4], 36);
			drawText(g, loadPromptFrames[5], 40);
			break;
		case 4:
			// While sending (-1), no label is shown. A failure offers retry and cancel, and a
			// success offers only back.
			if (sendStatus == -3) {
				drawText(g, loadPromptFrames[6], 36);
				drawText(g, loadPromptFrames[3], 40);
			} else if (sendStatus == -2) {
				drawText(g, loadPromptFrames[2], 40);
			}
			break;
		case 5:
			drawText(g, loadPromptFrames[2], 40);
			break;
		case 6:
			drawText(g, loadPromptFrames[7], 36);
			drawText(g, loadPromptFrames[2], 40);
			break;
		case 7:
			drawText(g, loadPromptFrames[7], 36);
			drawText(g, loadPromptFrames[8], 40);
			break;
		case 8:
			drawText(g, loadPromptFrames[2], 40);
			break;
		case 9:
			drawText(g, loadPromptFrames[4], 36);
			drawText(g, loadPromptFrames[5], 40);
			break;
		case 0:
		default:
			break;
		}
	}

	private static void enableFeature() {
		Game.flagB = 1;
	}

	// 短信条数
	private static int getSmsSegments() {
		// Overwrites smsSegments on every submitPurchase, so the count read from the config is
		// replaced: 4 for offers 9 and 16, and 2 for all others.
		switch (loadIndex) {
		case 9:
		case 16:
			smsSegments = 4;
			break;

		default:
			smsSegments = 2;
			break;
		}
		return smsSegments;
	}

	private static String buildPromptText() {
		// Builds the markup prompt for loadIndex. Warning indexes 19 to 22 get red text without
		// the green header.
		loadIndexInitial = "";

		switch (loadIndex) {
		case 0: // 获得1万银两
			loadIndexInitial = getPrefix() + "`c9de32e"
					+ "`sH立即获得1万两\n`sH(开启双倍金钱1万变2万)" + getSuffix() + "`d";

			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;
		case 1: // 增加还魂增加五次
			loadIndexInitial = getPrefix() + "`c9de32e"
					+ "`sH增加5次原地满血复活机会" + getSuffix() + "`d";
			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;
		case 2: // 赵云套装
			loadIndexInitial = getPrefix() + "`c9de32e"
					+ "`sH赵云套装,\n`sH独一无二的极品装备" + getSuffix() + "`d";

			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;
		case 3: // 双倍经验
			loadIndexInitial = getPrefix() + "`c9de32e"
					+ "`sH事半功倍,快速升级\n`sH游戏中开启双倍经验" + getSuffix() + "`d";
			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;
		case 4:
			// 双倍金钱
			loadIndexInitial = getPrefix() + "`c9de32e"
					+ "`sH获得双倍金钱\n`sH(购买金钱也会变成双倍哟!)"
					+ getSuffix() + "`d";

			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;
		case 5: // 连升3级
			loadIndexInitial = getPrefix() + "`c9de32e"
					+ "`sH苍龙觉醒,连升3级\n`sH潜能爆发,再现常胜将军之勇" + getSuffix()
					+ "`d";

			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;

		case 6: // 超级强化石
			loadIndexInitial = getPrefix() + "`c9de32e"
					+ "`sH获得3颗超级强化石\n`sH100%强化成功率装备的福音!" + getSuffix()
					+ "`d";
			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;
		case 7: // 已有属性重新转换
			loadIndexInitial = getPrefix() + "`c9de32e"
					+ "`sH重新配置属性技能点,体验别样游戏乐趣!" + getSuffix() + "`d";
			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;
		case 8: // 原地复活
			loadIndexInitial = getPrefix() + "`c9de32e"
					+ "`sH立即原地复活,赠送3枚还魂丹" + getSuffix() + "`d";
			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;
		case 9:// 开启所有关卡
			loadIndexInitial = getPrefix()
					+ "`c9de32e"
					+ "`sH望着貂蝉的双眸,\n`sH接受貂婵的告白么?\n`sH(开启所有关卡)\n`d"
					+ getSuffix() + "`d";

			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;
		case 10:// 武器
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			// buildItemText also sets itemId and socketItem as a side effect.
			loadIndexInitial = getPrefix() + buildItemText(loadIndex)
					+ getSuffix();
			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;

		case 17:// 开启强大宝石
			loadIndexInitial = getPrefix() + "`c9de32e"
					+ "`sH开启功能后,强大宝石任你镶嵌！" + getSuffix() + "`d";
			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;
		case 18:// 三折卡
			loadIndexInitial = getPrefix() + "`c9de32e"
					+ "`sH商店内所有物品一律三折\n`sH三折卡实惠多多!" + getSuffix()
					+ "`d";
			loadIndexInitial = loadIndexInitial + getTrailer(loadIndex);
			break;

		case 19:// 背包空间不足
			loadIndexInitial = "`cff0000" + "`sH背包空间不足" + "`d";

			loadIndexInitial = loadIndexInitial + "\n";

			loadIndexInitial = loadIndexInitial
					+ "\n`sH请空出2个以上足够的空间!" + "`d";

			loadIndexInitial = loadIndexInitial + "\n";
			break;
		case 20:// 背包空间不足
			loadIndexInitial = "`cff0000" + "`sH背包空间不足" + "`d";

			loadIndexInitial = loadIndexInitial + "\n";

			loadIndexInitial = loadIndexInitial
					+ "\n`sH请空出3个以上足够的空间!" + "`d";

			loadIndexInitial = loadIndexInitial + "\n";
			break;
		case 21:// 已开启
			loadIndexInitial = "`cff0000"
					+ "`sH已开启"
					+ "`d";

			loadIndexInitial = loadIndexInitial + "\n";
			break;
		case 22:// 等级已达上限
			loadIndexInitial = "`cff0000"
					+ "`sH您等级已达到上限"
					+ "`d";

			loadIndexInitial = loadIndexInitial + "\n";
			break;
		default:
			break;

		}

		System.out.println("flag========" + showGamePrefix);
		// The heading is added only when showGamePrefix is true, but it then stays in gamePrefix.
		if (showGamePrefix) {
			gamePrefix = "真三国之无双战记游戏动漫电子书游戏攻略提醒您：\n";
		}
		System.out.println("gameStr + text=====" + gamePrefix
				+ loadIndexInitial);
		return gamePrefix + loadIndexInitial;
	}

	private static synchronized boolean sendSms(String message) {
		// Synchronized so that only one send runs at a time.
		String smsAddressAll = "sms://" + loadPrompt;

		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open(smsAddressAll);
			TextMessage textMessage = (TextMessage) connection
					.newMessage("text");
			textMessage.setAddress(smsAddressAll);
			textMessage.setPayloadText(message);

			connection.send(textMessage);
			// Set only after send returns. Any exception leaves loadSms at the 0 that trySendSms
			// set, so the result is false.
			loadSms = 1;
		} catch (Exception e) {
			// 发送失败,结果保持未发送
		} finally {
			// The connection is closed in every case, and errors while closing are ignored.
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e2) {
				}
			}
		}
		return loadSms == 1;
	}

	private static String buildResultText() {
		loadIndexInitial = "";
		// Maps sendStatus -3 to failure, -2 to success with a save reminder, and -1 to the sending
		// text; any other value gives an empty string.
		switch (sendStatus) {
		case -3:
			loadIndexInitial = loadIndexInitial + "`c9de32e" + "`sH操作失败"
					+ "`d";

			loadIndexInitial = loadIndexInitial + "\n";
			break;
		case -2:
			loadIndexInitial = loadIndexInitial + "`c9de32e" + "`sH操作成功"
					+ "`d";

			loadIndexInitial = loadIndexInitial + "\n";
			loadIndexInitial = loadIndexInitial + "\n`cff0000" + "`sH请注意存档!"
					+ "`d";

			loadIndexInitial = loadIndexInitial + "\n";
			break;
		case -1:
			loadIndexInitial = loadIndexInitial + "`c9de32e" + "`sH发送中..."
					+ "`d";

			loadIndexInitial = loadIndexInitial + "\n";
			loadIndexInitial = loadIndexInitial + "\n`sH请稍候!" + "`d";

			loadIndexInitial = loadIndexInitial + "\n";
			break;

		default:
			break;

		}
		return loadIndexInitial;
	}

	public static void startReward(int rewardArg, int dropArg) {
		// Stores both values for the close paths of offer 9, then submits that offer.
		repaintLoadPrompt = rewardArg;
		repaintPause = dropArg;
		canDrawDialog = true;
		loadPromptInitial = true;
		loadIndex = 9;
		submitPurchase(loadIndex, loadStage, loadLevel);
		Game.instance.repaint();

	}

	private static String buildProgressText() {
		// With offer 9 after one send, the count is 1 and the quota 2, so the banner reads 第2/2条.
		byte maxCount = MAX_LOAD_COUNTS[loadIndex];
		int nextIndex = reportStatus[loadIndex] + 1;

		loadIndexInitial = "";
		loadIndexInitial = "`c9de32e" + "`sH操作成功"
				+ "`d";

		loadIndexInitial = loadIndexInitial + "\n\n" + "`cff0000"
				+ "`sH继续发送第" + nextIndex + "/" + maxCount + "条?";
		return loadIndexInitial;
	}

	private static String getPrefix() {
		return "";
	}

	private static String getSuffix() {
		return "";
	}

	/**
	 * Offer 6, opened with loadStatus set, so a completed purchase closes through
	 * closeWithRefresh.
	 */
	public static void startUpgrade() {
		canDrawDialog = true;
		loadPromptInitial = true;
		loadStatus = true;
		loadIndex = 6;
		submitPurchase(loadIndex, loadStage, loadLevel);
		Game.instance.repaint();
	}

	/**
	 * Offer 17 with loadStatus set.
	 */
	public static void startGemOffer() {
		canDrawDialog = true;
		loadPromptInitial = true;
		loadStatus = true;
		loadIndex = 17;
		submitPurchase(loadIndex, loadStage, loadLevel);
		Game.instance.repaint();
	}

	/**
	 * Offer 0 with loadStatus set, so completing it closes the overlay.
	 */
	public static void startPowerUp() {
		canDrawDialog = true;
		loadPromptInitial = true;
		loadStatus = true;
		loadIndex = 0;
		submitPurchase(loadIndex, loadStage, loadLevel);
		Game.instance.repaint();
	}

	private static void setState(int state) {

		// State 4 is never stored as the previous state, so after a send loadOriginal still holds
		// the confirmation screen.
		if (loadPartState != 4) {
			loadOriginal = loadPartState;
		}
		loadPartState = state;
		Game.refreshView();

	}

	/**
	 * Offer 18 with loadStatus set.
	 */
	public static void startDiscount() {
		canDrawDialog = true;
		loadPromptInitial = true;
		loadStatus = true;
		loadIndex = 18;
		submitPurchase(loadIndex, loadStage, loadLevel);
		Game.instance.repaint();
	}

	private static boolean isWeaponStage(int stage) {
		return stage == 10 || stage == 11 || stage == 12 || stage == 13 || stage == 14
				|| stage == 15 || stage == 16;

	}

	private static String buildItemText(int stage) {
		String text = "";
		// Defaults are 1017 and -1, so an index outside 10 to 16 still describes weapon 1017.
		int group = 1;
		int index = 17;
		itemId = 1017;
		socketItem = -1;

		if (stage == 10) {
			itemId = 1017;
			// 1017 / 1000 is 1 and 1017 % 1000 is 17.
			group = itemId / 0x3e8;
			index = itemId % 0x3e8;

			text = "`cffb128" + "`sH" + Item.getName(group, index) + "(+8)"
					+ "`d";

		} else if (stage == 11) {
			itemId = 1018;
			group = itemId / 0x3e8;
			index = itemId % 0x3e8;

			text = "`cffb128" + "`sH" + Item.getName(group, index) + "(+8)"
					+ "`d";

		} else if (stage == 12) {
			itemId = 1019;
			group = itemId / 0x3e8;
			index = itemId % 0x3e8;

			text = "`cffb128" + "`sH" + Item.getName(group, index) + "(+8)"
					+ "`d";

		} else if (stage == 13) {
			itemId = 1020;
			group = itemId / 0x3e8;
			index = itemId % 0x3e8;

			text = "`cffb128" + "`sH" + Item.getName(group, index) + "(+8)"
					+ "`d";

			// Only offer 13 gets this extra line.
			text = text + "`cffb128" + "\n`sH<拥有翻江倒海的水之力>";

		} else if (stage == 14) {
			itemId = 1021;
			group = itemId / 0x3e8;
			index = itemId % 0x3e8;

			text = "`cffb128" + "`sH" + Item.getName(group, index) + "(+8)"
					+ "`d";

		} else if (stage == 15) {
			itemId = 1022;
			group = itemId / 0x3e8;
			index = itemId % 0x3e8;

			text = "`cffb128" + "`sH" + Item.getName(group, index) + "(+8)"
					+ "`d";

		} else if (stage == 16) {
			itemId = 1023;
			group = itemId / 0x3e8;
			index = itemId % 0x3e8;
			text = "`cffb128" + "`sH" + Item.getName(group, index) + "(+8)"
					+ "`d";

		}

		// Lists each effect as its base value plus the bonus at enhancement level 8.
		int effectCount = Item.getEffectCount(group, index);
		int effect = 0;
		int baseValue = 0;
		int bonus = 0;
		while (effect < effectCount) {
			baseValue = Item.getEffectValueAt(group, index, effect);
			bonus = Item.computeBonus(Item.getEffectIdAt(group, index,
					effect), group, Item.getPhase(group, index), 8);
			text = text + "`cff00c6" + "\n`sH" + ForgeMenu.getEffectName(Item.getEffectIdAt(group, index, effect))
					+ ":" + (baseValue + bonus) + "`d";

			++effect;
		}

		// socketItem was set to -1 above, so this line ends in 空.
		text = text + "\n`sH凹槽:";
		if (socketItem == -1) {

			text = text + "空`d";
		} else {

			text = text + "(" + Item.getNameById(socketItem) + ")";

			int socket = socketItem;
			int socketGroup = socket / 0x3e8;
			int socketIndex = socket % 0x3e8;

			text = text + Item.getDescription(socketGroup, socketIndex)
					+ "`d";
		}
		return text;
	}

	// 不买按钮
	public static void closeShop() {
		closeOverlay();
	}

	private static void trySendSms(String message) {

		// The result is reset to 0 before sending. On success the count is recorded first, so
		// finishSmsIfDone sees this send.
		canDrawDialog = true;
		loadSms = 0;
		if (sendSms(message)) {
			recordPurchase();
			sendStatus = -2;
			finishSmsIfDone();
			sendSmsReport();
		} else {
			sendStatus = -3;
		}
	}

	private static String getTrailer(int stage) {

		return "";
	}

	private static void selectItem(int stage) {

		switch (stage) {
		case 0: // 获得1万银两
			itemCode = "05";
			midletCode = "获得1万两";
			break;
		case 1: // 还魂丹+5
			itemCode = "06";
			midletCode = "还魂丹 5";
			break;
		case 2: // 赵云套装
			itemCode = "07";
			midletCode = "赵云套装";
			break;
		case 3: // 双倍经验
			itemCode = "08";
			midletCode = "双倍经验";
			break;
		case 4:// 双倍金钱
			itemCode = "09";
			midletCode = "双倍金钱";
			break;
		case 5: // 连升3级
			itemCode = "10";
			midletCode = "连升3级";
			break;
		case 6:
			itemCode = "11";
			midletCode = "超级强化石";
			break;
		case 7:
			itemCode = "22";
			midletCode = "重新配置属性技能点";
			break;
		case 8:
			itemCode = "14";
			midletCode = "原地复活";
			break;
		case 9:
			itemCode = "02";
			midletCode = "关卡激活";
			break;
		case 10:
			itemCode = "15";
			midletCode = "地狱极乐枪";
			break;
		case 11:
			itemCode = "16";
			midletCode = "真空雷韧枪";
			break;
		case 12:
			itemCode = "17";
			midletCode = "朱雀天升枪";
			break;
		case 13:
			itemCode = "18";
			midletCode = "玄武咆哮枪";
			break;
		case 14:
			itemCode = "19";
			midletCode = "白虎獠牙枪";
			break;
		case 15:
			itemCode = "20";
			midletCode = "青龙狂战枪";
			break;
		case 16:
			itemCode = "21";
			midletCode = "终极霸王枪";
			break;
		case 17:// 强大宝石任你镶嵌
			itemCode = "12";
			midletCode = "强大宝石任你镶嵌";
			break;
		case 18:// 三折卡
			itemCode = "13";
			midletCode = "三折卡";
			break;

		default:
			break;

		}

	}

	private static void finishSmsIfDone() {
		// For offer 9, dodgeCount is cleared once the quota is reached, and the store is saved
		// after each send.
		if (loadIndex == 9) {
			if (reportStatus[loadIndex] >= MAX_LOAD_COUNTS[loadIndex]) {
				Game.dodgeCount = 0;
			}
			sendSmsReport();
		}
	}

	// 按钮监听
	private void updateInput() {
		// Reads keys for the current state; states 6 and 7 ignore input.
		switch (loadPartState) {
		case 7:
		case 6:
			break;

		case 2:
			// The first key starts sending and the second returns to the shop list.
			if (Game.isKeyPressed(131072)) {
				resetSendState();
			} else if (Game.isKeyPressed(262144)) {
				canDrawDialog = true;
				setState(1);
			}
			break;

		case 3:
		case 9:
			// Declining in states 3 and 9 follows the same order of checks as resumeOrClose.
			if (Game.isKeyPressed(131072)) {
				resetSendState();
			} else if (Game.isKeyPressed(262144)) {
				if (loadIndex == 9) {
					finishDrop();
				} else if (loadIndex == 8) {
					closeAndRestore(); // 复活
				} else if (loadStatus == true) {
					closeOverlay();
				} else if (isWeaponStage(loadIndex)) {
					closeOverlay();
				} else {
					canDrawDialog = true;
					setState(1);
				}
			}
			break;

		case 4:
			// After a failure, the same keys retry or decline. After a success the flow moves on
			// at once without a key, because sendStatus is neither -3 nor -1.
			if (sendStatus == -3) {
				if (Game.isKeyPressed(131072)) {
					resetSendState();
				} else if (Game.isKeyPressed(262144)) {
					if (loadIndex == 9) {
						finishDrop();
					} else if (loadIndex == 8) {
						closeAndRestore(); // 复活
					} else if (loadStatus == true) {
						closeOverlay();
					} else if (isWeaponStage(loadIndex)) {
						closeOverlay();
					} else {
						canDrawDialog = true;
						setState(1);
					}
				}
			} else if (sendStatus != -1) {
				advanceOrApply();
			}
			break;

		case 5:
			// Leaving a warning returns to the list with offer 0 selected.
			if (Game.consumeSoftKey()) {
				canDrawDialog = true;
				loadIndex = 0;
				setState(1);
			}
			break;
		case 8:
			// The done screen waits for a soft key before closing.
			if (Game.consumeSoftKey()) {
				handleAfterAction();
			}
			break;
		}
	}

	/**
	 * Only offers 2 to 6 have preconditions; every other offer clears isWarning.
	 */
	private static void checkRequirements() {
		switch (loadIndex) {

		case 2:// 赵云套装
			if (Game.player.compactItems() < 2) {
				isWarning = true;
				loadIndex = 19;
				setState(5);
			} else {
				isWarning = false;
			}
			break;

		case 3:// 双倍经验
			System.out.println("Game.SMS_PLUS_EXP ="
					+ Game.cursorIndex);

			if (Game.cursorIndex > 1) {
				isWarning = true;
				loadIndex = 21;
				setState(5);
			} else {
				isWarning = false;
			}
			break;
		case 4:
			System.out.println("Game.sms_plus_money"
					+ Game.comboMax);
			if (Game.comboMax > 1) {
				isWarning = true;
				loadIndex = 21;
				setState(5);
			} else {
				isWarning = false;
			}
			break;

		case 5:
			if (Game.player.level >= 99) {
				isWarning = true;
				loadIndex = 22;
				setState(5);
			} else {
				isWarning = false;
			}

			break;
		case 6:// 超级强化石
			if (Game.player.compactItems() < 3) {
				isWarning = true;
				loadIndex = 20;
				setState(5);
			} else {
				isWarning = false;
			}
			break;

		default:
			isWarning = false;// 不会弹出提示面板
			break;
		}

	}

	// 点击是
	private static void advanceOrApply() {

		// Below the quota, the flow returns to the confirmation that started the send, which then
		// shows the next message number. At the quota, the count resets to 0 so the offer can be
		// bought again, state 8 is entered and the reward is granted.
		if (reportStatus[loadIndex] < MAX_LOAD_COUNTS[loadIndex]) {
			canDrawDialog = true;
			setState(loadOriginal);

		} else { // 立即激活
			reportStatus[loadIndex] = 0;
			canDrawDialog = true;
			setState(8);
			switch (loadIndex) {

			case 0: // 获得1万银两
				grantCoins();
				break;
			case 1: // 增加还魂增加五次
				addBonus();
				break;
			case 2: // 赵云套装
				grantStartingItems();
				break;
			case 3: // 双倍经验
				setExpBonus();
				break;
			case 4:
				setMoneyBonus();
				break;
			case 5: // 连升3级
				addProgress();
				break;

			case 6: // 超级强化石
				grantGems();
				break;
			case 7: // 已有属性重新转换
				refreshStatus();
				break;
			case 8: // 原地复活
				Game.bonusCount += 3;
				break;
			case 9:
				Game.dodgeCount = 0; // 关卡激活
				break;
			case 10:// 武器
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				applyItem();
				break;
			case 17:
				enableFeature(); // 强大宝石任你镶嵌
				break;
			case 18:
				openStore(); // 三折卡
				break;
			default:
				break;

			}
		}
		sendSmsReport();

	}

	private static void handleAfterAction() {

		// Chooses how to leave after a reward. Offer 6 with loadStatus, and weapons, use
		// closeWithRefresh. Offers 0 with loadStatus, 17 and 18 close the overlay. Offer 9 uses
		// finishReward and offer 8 uses closeAndReturnHome. Any other offer returns to the list.
		if (loadIndex == 6 && loadStatus) {
			closeWithRefresh();

		} else if (loadIndex == 0 && loadStatus) {
			closeOverlay();

		} else if (loadIndex == 9) {
			finishReward();

		} else if (loadIndex == 8) {
			closeAndReturnHome();

		} else if (loadIndex == 17) {// 开启强大宝石
			closeOverlay();
		} else if (loadIndex == 18) {// 三折卡
			closeOverlay();
		} else if (loadIndex != 10 && loadIndex != 11 && loadIndex != 12
				&& loadIndex != 13 && loadIndex != 14 && loadIndex != 15
				&& loadIndex != 16) {
			canDrawDialog = true;
			setState(1);
		} else {
			closeWithRefresh();
		}

	}

	// 获得强化石
	private static void grantGems() {
		// 装备检测
		if (Game.player.compactItems() >= 3) {
			// 给予3个强化石
			Game.player.tryGiveItemSimple(4, 9, 1);
			// Three single gives follow the free-space check, which uses the same threshold of 3
			// as checkRequirements for offer 6. If the check fails, nothing is given.
			Game.player.tryGiveItemSimple(4, 9, 1);
			Game.player.tryGiveItemSimple(4, 9, 1);

		}
	}

	// 增加还魂增加五次
	private static void addBonus() {
		Game.bonusCount += 5;
	}

	// 获得1万银两
	private static void grantCoins() {
		Game.player.addGold(10000);
	}

	// 计费对话框
	public final void drawDialog() {
		// Each state draws its banner only when canDrawDialog is set, and the flag is cleared
		// right away, so a banner is built once per state change rather than on every call.
		if (loadPartState == 1) {
			if (canDrawDialog) {
				canDrawDialog = false;
				UiKit.showList("<道具商店>", loadPromptFlags,
						loadIndex, 0);
			}
		} else if (loadPartState == 2 || loadPartState == 5) {
			if (canDrawDialog) {
				canDrawDialog = false;
				// States 2 and 5 share the prompt builder; in state 5 loadIndex holds a warning
				// index, so the warning text appears.
				UiKit.showBanner(buildPromptText(), 300, 202, 16777215, true);
			}
		} else if (loadPartState == 3) {

			if (canDrawDialog) {
				canDrawDialog = false;
				UiKit.showBanner(buildPromptText(), 300, 202, 16777215, true);
			}
		} else if (loadPartState == 4 || loadPartState == 8) {
			if (canDrawDialog) {
				canDrawDialog = false;
				UiKit.showBanner(buildResultText(), 300, 202, 16777215, true);
			}
		} else if (loadPartState == 9) {
			if (canDrawDialog) {
				canDrawDialog = false;

				UiKit.showBanner(buildProgressText(), 300, 202, 16777215, true);
			}
		}

		// 发送中:等待两帧后再发短信
		if (sendStatus == -1) {
			// Ticks 0 and 1 are skipped, so the message goes out on the third call. trySendSms
			// then changes sendStatus, which stops further sends.
			if (loadSmsTicks > 1) {
				trySendSms(smsText);
			}
			loadSmsTicks++;
		}

		// Input is read after drawing, so a state change made here is drawn on the next call.
		updateInput();

	}

	/**
	 * -1 is sending, -2 success, -3 failure; the default 0 shows no result.
	 */
	public static int sendStatus;
	/**
	 * One-shot flag. Setting it makes the next drawDialog rebuild the banner for the current
	 * state.
	 */
	public static boolean canDrawDialog = true;
	/**
	 * 1 after a successful send; trySendSms resets it to 0 before each try.
	 */
	public static int loadSms = 0;
	public static int smsSegments;
	public static int loadSmsTicks = 0;
	public static int purchaseCount = 0;
	public static boolean reservedFlag;
}
