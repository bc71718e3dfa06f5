/*
 * Runs a full-screen canvas that draws the in-game HUD, world units, screen transitions, menus and
 * notices, and loads binary tables into the shared player session. Almost all state is static and
 * shared across screens: gameMode and mapWidth hold the current and previous screen, frameTime
 * drives timed effects, and player (a GameSession) supplies the stats the HUD reads. Each frame,
 * drawHud reads player stats, drawWorld resolves unit hits, and drawMenu and drawNotice lay boxes
 * over the result. Transitions advance fadeTimer by offsetQ each frame until it passes
 * lookupValue. initGame must run before menus are used, since it renumbers the MENU_* ids
 * according to modeNone.
 */
import com.solravia.midp.lcdui.Font;
import com.solravia.midp.lcdui.Graphics;
import com.solravia.midp.lcdui.Image;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

public final class Game extends FullCanvas implements Runnable
{

	/**
	 * Starts at 5; initGame recomputes it as modeNone + 5.
	 */
	public static int maxLevel = 5;
	public static int modeIdle;
	/**
	 * These defaults apply until initGame renumbers them; with modeNone 1 or 2, extra slots are
	 * inserted ahead of Continue.
	 */
	public static int MENU_CONTINUE = 1;
	public static int MENU_HELP = 2;
	public static int MENU_ABOUT = 3;
	public static int MENU_OPTIONS = 4;
	public static int MENU_RANKING = 5;
	public static int MENU_FIRST_URL = 6;
	public static int MENU_SECOND_URL = 7;
	public static int modeNone;
	private static int fadeTimer;
	private static int direction;
	public static int defaultSpeed = 1;
	/**
	 * Cycles so that the low-HP outline in drawHud shows on only some frames.
	 */
	private byte hudPhase = 0;
	public static int frameTick;
	public static int frameCounter;
	public static int actionCounter;
	public static byte[] choiceIds;
	public static int dmIndex;
	/**
	 * Fill colours for drawSelector, indexed by dmIndex.
	 */
	public static int[] keyTimers = new int[5];
	public static Unit body;
	public static boolean debugMode;
	/**
	 * Current screen id; changeScreen copies the old value into mapWidth before replacing it.
	 */
	public static int gameMode = 18;
	public static int killCount;
	public static int killCount2;
	public static String[] dialogLines;
	public static int mapWidth;
	public static long frameTime;
	public static String statusText;
	public static String statusText2;
	public static ColorUtil hud;
	private int bannerX;
	public static int cameraY;
	public static Turret auxStageA;
	public static Spinner auxStageB;
	public static GameSession player;
	public static final Font font;
	public static final String[] messages;
	public static Unit focusUnit;
	public static int menuCursor;
	public static int menuFocus;
	public static short[] animFrames;
	private static int counterA;
	public static boolean canAttack;
	public static boolean canMove;
	public static int drawPhase;
	public static boolean bossSpawned;
	public static int armorLevel;
	private static int charIndex;
	private static int lookupValue;
	private static int offsetQ;
	private static int colorMask;
	public static boolean busy;
	public static int frameBudget;
	public static boolean clipped;
	private static int animStep;
	private static int animTotal;
	public static boolean menuOpen;
	public static boolean frozen;
	public static boolean bossDone;
	public static Vector messageQueue;
	private static int frameBase;
	private static int menuAlign;
	private static int menuHighlight;
	private static boolean choicePending;
	public static boolean dirtyFlag2;
	private static int menuState;
	public static int pendingCode;
	public static long lastTickTime;
	public static boolean dialogOpen2;
	public static short[] hitBoxes;
	public static DataInputStream dataStream;
	public long elapsedTime;
	public String label;
	public Image[] heroParts;
	public Image bannerImage;
	public Image background;
	public boolean bannerShown;
	public int bannerOffset;
	private Combatant currentActor;
	public SmsPurchaseScreen effectPlayer;
	public Image[] cardImages = new Image[2];
	public ForgeMenu activeScreen;

/**
 * Does nothing unless hasMenuAt reports an entry at actionCounter.
 */
public static void reloadCurrent()
  {
    if (hasMenuAt(actionCounter))
      selectMenuItem(actionCounter);
  }

 
  /**
   * Draws only when drawPhase is -1. The banner, gem counter and boss bar go down first, then the
   * hero bar, stat bars and frame cards.
   */
  private void drawHud(Graphics g)
  {
    if(drawPhase == -1)
    {
		drawBanner(g);
		drawCounter(g);
		drawFmProgress(g);
      player.drawHeroBar(g, 107, 30);
      // HP is scaled to an 80 px bar and MP to a 40 px bar. For example, hp 50 of max 200 gives 20
      // px. Both maxima must be nonzero.
      int hpBar = (player.hp * 80) / player.getMaxHp();
      int mpBar = (player.spriteId * 40) / player.getMaxMp();
      // This resets only once hudPhase exceeds 8, so after the increment it runs 1 to 9, and the
      // outline shows on phases 1 to 3.
      if(hudPhase >= 4 && hudPhase > 8)
        hudPhase = 0;
      hudPhase++;
      hud.drawArrowPair(g, 0, 0, 26, false, false);
      ColorUtil.drawCounter(g, player.maxDamage, 36, 30, 0, 7);
      int color = 0xf65033;
      // The clip is narrowed to the filled part of the HP bar. The blink branch widens it first so
      // the outline can be drawn.
      TileLayer.setClipRect(g, 39, 16, hpBar, 3);
      // Blink a red frame around the HP bar while it is low
      if(hudPhase < 4 && (hpBar * 100) / 80 < GameSession.warnLevel + 5)
      {
        // The 82x5 clip covers the 81x4 outline that sits one pixel outside the bar.
        TileLayer.setClipRect(g, 38, 15, 82, 5);
        g.setColor(0xff0000);
        g.drawRect(38, 15, 81, 4);
        color = 0xff8b3e;
      }
      g.setColor(color);
      g.fillRect(39, 16, hpBar, 3);
      TileLayer.setClipRect(g, 39, 22, mpBar, 3);
      g.setColor(0x41aeff);
      g.fillRect(39, 22, mpBar, 3);
      TileLayer.resetClip(g);
      TileLayer.drawImageAt(g, cardImages[0], 0, 0, 239, 36);
      TileLayer.drawImageAt(g, cardImages[1], 0, 320, 239, 40);
      // viewportEnd is cameraY + 210. For example, cameraY 100 draws the strips and status bar
      // only while the hero's y is at most 310.
      int viewportEnd = cameraY + 240 - 30;
      if(player.heroUnit.y <= viewportEnd)
      {
        TileLayer.drawImageAt(g, background, 0, 63, 240, 36);
        TileLayer.drawImageAt(g, background, 8192, 257, 240, 40);
        drawStatusBar(g, 160, 240, 0);
      }
    }
  }

  /**
   * Shows a second stat box for currentActor, but only when it is set and is not the main target,
   * which drawFmProgress handles. labelWidth shifts the arrow left by 5, 10 or 15 px for one, two,
   * or three or more digits of damage. The bar is hp * 38 / dodgeRate; for example, hp 20 and
   * dodgeRate 40 give 19 of 38 px. dodgeRate serves as the full value here, so it must be nonzero.
   */
  private void drawTargetInfo(Graphics g)
  {
    if(currentActor != null && !currentActor.equals(player.mainTarget))
    {
      int targetDamage = currentActor.maxDamage;
      int targetHp = currentActor.hp;
      int targetDodge = currentActor.dodgeRate;
      TileLayer.resetClip(g);
      int labelWidth = (targetDamage < 10 ? 5 : targetDamage < 100 ? 10 : 15);
      hud.drawArrowPair(g, 268 - labelWidth, 29, 17, false, false);
      ColorUtil.drawCounter(g, targetDamage, 277, 29, 0, 1);
      drawFrame(g, 278, 30, 40, 5, (targetHp * 38) / targetDodge);
    }
  }

  /**
   * Main-target bar, 168 px at full. It is skipped when there is no target or the target is dying.
   */
  private void drawFmProgress(Graphics g)
  {
    if(player.mainTarget == null || player.mainTarget.dying)
      return;
    int targetHp = player.mainTarget.hp;
    int dodgeRate = player.mainTarget.dodgeRate;
    TileLayer.resetClip(g);
    drawFrame(g, 75, 198, 170, 5, (targetHp * 168) / dodgeRate);
  }

  /**
   * True if any bit of flag is set in counterA, so a combined mask matches on any single bit.
   */
  public static boolean hasFlag(int flag)
  {
    return(counterA & flag) != 0;
  }

  /**
   * Resets the cursor so the new screen's menu starts at its first item.
   */
  public static void changeScreen(int screenId)
  {
    mapWidth = gameMode;
    gameMode = screenId;
    menuCursor = 0;
  }

  /**
   * Clears the freeze and boss flags and resets the HUD and player state. It stamps startTime with
   * the current frameTime, then equips the unit at frameTick using the order byte from codeTable
   * row 9.
   */
  public static void startNewGame()
  {
    frozen = false;
    bossDone = false;
    ColorUtil.reset();
    player.stateMode = 0;
    resetTurnFlags();
    player.resetStats();
    player.resetFlags();
    player.clearTarget();
    player.startTime = frameTime;
    byte equipOrder = GameSession.codeTable[9][0];
    player.applyItem(Unit.units[frameTick], equipOrder, true);
  }

  /**
   * killCount restarts at 0 and killCount2 is twice the frames, so startFlash(3) gives 6.
   */
  public static void startFlash(int frames)
  {
    killCount = 0;
    killCount2 = frames * 2;
  }

  /**
   * Hidden until at least one gem is held.
   */
  private void drawCounter(Graphics g)
  {
    if(GameSession.gemCount >= 1)
    {
      TileLayer.resetClip(g);
      g.drawImage(bannerImage, 318, 45, 24);
      ColorUtil.drawCounter(g, GameSession.gemCount, 293, 50, 4, 1);
    }
  }

  /**
   * Replaces dataStream without closing the previous stream. The resource is opened through
   * MIDPHelper.b with String's class as the lookup class, and an IOException goes to the caller.
   */
  public static void openDataStream(String path) throws IOException
  {
    dataStream = new DataInputStream(MIDPHelper.b(path.getClass(), path));
  }

  /**
   * Sets shield to 0xfa0 plus randomBetween(6, 8) and uses that same value as the animation id,
   * with cooldown2 fixed at 1.
   */
  private static void resetUnit(Monster monster)
  {
    monster.shield = (short)((randomBetween(6, 8)) + 0xfa0);
    monster.cooldown2 = 1;
    monster.frozen = false;
    monster.setAnimation(monster.shield, true);
  }

  /**
   * Same as resetUnit but with a small random shield/animation id and a random cooldown2 from
   * randomBetween(1, 3).
   */
  private static void initUnit(Monster monster)
  {
    monster.shield = (short)(0 + randomBetween(0, 1));
    monster.cooldown2 = (byte)randomBetween(1, 3);
    monster.frozen = false;
    monster.setAnimation(monster.shield, true);
  }

  /**
   * Every 200000 units of frameTime, picks a new tip and starts it at x 320. The text then moves
   * left 1 px per draw and hides once x falls below -(text width + 10). A 90 px tip, for example,
   * ends at -100, about 420 frames later.
   */
  private void drawBanner(Graphics g)
  {
    if(frameTime - elapsedTime > 200000L)
    {
      bannerShown = true;
      elapsedTime = frameTime;
      label = randomShopTip();
      bannerX = 320;
      bannerOffset = -(GfxUtil.textWidth(label) + 10);
    }
    
    if(bannerShown && label != null)
    {
      bannerX--; // 滚动速度
      if(bannerX < bannerOffset) bannerShown = false;

      int bannerHeight = GfxUtil.fontHeight + 8;
      // The strip sits 34 px above the bottom of the 240 px screen.
      int bannerY = 240 - bannerHeight - 34;
      TileLayer.setClipRect(g, 0, bannerY, 320, bannerHeight);
      // The fill colour carries an opaque alpha byte because GfxUtil.fillRect takes ARGB, as the
      // fade transition's alpha use shows.
      GfxUtil.fillRect(g, 1, bannerY + 1, 318, bannerHeight - 2, 0xFF193E58);
      g.setColor(0xB0B0AD);   
      g.fillRect(1, bannerY + 1, 318, 1);
      g.fillRect(1, bannerY + bannerHeight - 2, 318, 1);
      g.setColor(0x000000);
      g.drawRect(0, bannerY, 319, bannerHeight - 1);
      GfxUtil.drawAlignedText(g, label, 0xFFFFFF, 0xFFFFFF, bannerX + 0, bannerY, 0, bannerHeight, 0, 0x6);
    }
  }

  /**
   * Ignored while menuState is 2 or 3. menuAlign 3 makes drawMenu place the box at the top right.
   */
  private static void showNotice(String text)
  {
    if(menuState == 3 || menuState == 2)
      return;
    layoutMessageText(text, 1, 0);
    menuHighlight = 0;
    menuAlign = 3;
  }

  /**
   * Same as showNotice, but menuAlign 1 centres the box at the top.
   */
  private static void showPopup(String text)
  {
    if(menuState == 3 || menuState == 2)
      return;
    layoutMessageText(text, 1, 0);
    menuHighlight = 0;
    menuAlign = 1;
  }

  /**
   * Once 2000 units have passed since lastTickTime, it clears dialogOpen2 but still draws this
   * last frame.
   */
  private static void drawNotice(Graphics g)
  {
    if(!dialogOpen2)
      return;
    if(frameTime - lastTickTime > 2000L)
      dialogOpen2 = false;
    int noticeHeight = GfxUtil.fontHeight + 8;
    TileLayer.setClipRect(g, 0, 40, 320, noticeHeight);
    GfxUtil.fillRect(g, 1, 41, 318, noticeHeight - 2, 0xFF193E58);
    g.setColor(0xB0B0AD);
    g.fillRect(1, 41, 318, 1);
    g.fillRect(1, noticeHeight + 40 - 2, 318, 1);
    g.setColor(0x000000);
    g.drawRect(0, 40, 319, noticeHeight - 1);
    GfxUtil.drawAlignedText(g, statusText2, 0xFFFFFF, 0xFFFFFF, 0, 40, 320, noticeHeight, 0, 3);
  }

  /**
   * Refreshes the hero before scanning the shared unit list. Hidden units are removed from the
   * list rather than hit-tested; the rest are tested with no combatant. The hero and the owner's
   * unit follow with their own combatants.
   */
  private void drawWorld(Graphics g)
  { 
    player.refreshHero();
    for(int index = 0; index < GameSession.getUnitList().size(); index++)
    {
      Unit unit = (Unit)GameSession.getUnitList().elementAt(index);
      if(unit.hidden)
        GameSession.getUnitList().removeElementAt(index);
      else
        handleSpriteHit(unit, (Combatant)null);
    }

    handleSpriteHit(player.heroUnit, player);
    if(player.owner != null)
      handleSpriteHit(player.owner.getOwner(), player.owner);
    // auxStageA's bullet touches the player only while its timer is below its lifetime.
    if(auxStageA != null && auxStageA.bullet != null && auxStageA.bullet.getTimer() < auxStageA.bullet.getLifetime())
      resolveActorTouch(auxStageA.bullet, player, 0);
    if(auxStageB != null && auxStageB.bullet != null && frameCounter % 1 == 0)
      resolveActorTouch(auxStageB.bullet, player, 0);
  }

  
  private static void drawOverlay(Graphics g)
  {
    TileLayer.resetClip(g);
    hud.renderMode(g);
  }






  /**
   * Runs only while busy. charIndex picks the style and colorMask the fill; direction 0 clears the
   * screen as fadeTimer grows, and direction 1 covers it.
   */
  private void drawTransition(Graphics g)
  {
    if(!busy)
      return;
    TileLayer.resetClip(g);
    // Styles 0 and 7 go on to the shrinking square grid below; the others skip it
    transition:
    {
      switch(charIndex)
      {
        case 0:
          break;

        case 1:
          int bandHeight;
          if(direction == 0)
            bandHeight = ((lookupValue - fadeTimer) * 240) / (lookupValue << 1) + 1;
          else
            bandHeight = (fadeTimer * 240) / (lookupValue << 1) + 1;
          GfxUtil.fillRect(g, 0, 0, 320, bandHeight, colorMask);
          GfxUtil.fillRect(g, 0, 240 - bandHeight, 320, bandHeight, colorMask);
          break transition;

        case 2:
          int bandWidth;
          if(direction == 0)
            bandWidth = ((lookupValue - fadeTimer) * 320) / (lookupValue << 1);
          else
            bandWidth = (fadeTimer * 320) / (lookupValue << 1);
          GfxUtil.fillRect(g, 0, 0, bandWidth, 240, colorMask);
          GfxUtil.fillRect(g, 320 - bandWidth, 0, bandWidth, 240, colorMask);
          break transition;

        case 3:
          for(int row = 0; row <= 10; row++)
          {
            // Eleven 24 px rows, each lagging the previous by one tick. The divisor lookupValue -
            // 10 needs lookupValue above 10.
            int offset = ((fadeTimer - row) * 24) / (lookupValue - 10);
            if(direction == 0)
              GfxUtil.fillRect(g, 0, row * 24 + offset, 320, 24 - offset, colorMask);
            else
              GfxUtil.fillRect(g, 0, row * 24, 320, offset, colorMask);
          }
          break transition;

        case 4:
          for(int col = 0; col <= 10; col++)
          {
            // Eleven 32 px columns, timed like the row style.
            int offset = ((fadeTimer - col) * 32) / (lookupValue - 10);
            if(direction == 0)
              GfxUtil.fillRect(g, col * 32 + offset, 0, 32 - offset, 240, colorMask);
            else
              GfxUtil.fillRect(g, col * 32, 0, offset, 240, colorMask);
          }
          break transition;

        case 5:
          int alpha;
          // For example, lookupValue 20 and fadeTimer 10 give alpha 127 for direction 1. The value
          // is clamped to 0..255 before it is packed over colorMask's RGB.
          if(direction == 0)
            alpha = ((lookupValue - fadeTimer) * 255) / lookupValue;
          else
            alpha = (fadeTimer * 255) / lookupValue;
          if(alpha < 0)
            alpha = 0;
          else if(alpha > 255)
            alpha = 255;
          GfxUtil.fillRect(g, 0, 0, 320, 240, (alpha << 24) | (colorMask & 0xffffff));
          break transition;

        case 6:
          int ellipseW;
          int ellipseH;
          if(direction == 0)
          {
            // The ellipse peaks at 480x360, which covers the corners of the 320x240 screen:
            // (160/240)^2 + (120/180)^2 is about 0.89.
            ellipseW = ((lookupValue - fadeTimer) * 960) / (lookupValue << 1);
            ellipseH = ((lookupValue - fadeTimer) * 720) / (lookupValue << 1);
          } else
          {
            ellipseW = (fadeTimer * 960) / (lookupValue << 1);
            ellipseH = (fadeTimer * 720) / (lookupValue << 1);
          }
          g.setColor(colorMask);
          // Shift binds looser than minus, so this centres the ellipse as (320 - w) / 2.
          g.fillArc(320 - ellipseW >> 1, 240 - ellipseH >> 1, ellipseW, ellipseH, 0, 360);
          break transition;

        case 7:
          // Column width is 320 / lookupValue rounded up; lookupValue 30 gives 11.
          int stripeW = 320 / lookupValue;
          if (320 % lookupValue != 0) {
            stripeW++;
          }
          for (int i = lookupValue - 1; i >= 0; i--) {
            for (int j = 0; j <= 240 / stripeW + 1; j++) {
              int circleD;
              int cell;
              if (direction == 0) {
                circleD = (-fadeTimer * 2);
                int remaining = stripeW - circleD - (lookupValue - i << 1);
                cell = stripeW - (remaining < 0 ? 0 : remaining);
              } else {
                // With direction 1, a cell is 2 * fadeTimer - 2 * i, floored at 0, so left columns
                // start growing first.
                circleD = (fadeTimer * 2);
                int grown = circleD - (i << 1);
                cell = grown < 0 ? 0 : grown;
              }
              // Each cell is centred in its stripe
              g.fillRect(i * stripeW + (stripeW >> 1) - (cell >> 1), j * stripeW + (stripeW >> 1) - (cell >> 1), cell, cell);
            }
          }
          break;

        default:
          // Unknown styles draw nothing and jump the timer to its end, so the next increment
          // finishes the transition.
          fadeTimer = lookupValue;
          break transition;
      }
      int squareSize;
      // A 14x11 grid of 24 px cells whose centred squares scale with the timer. For example,
      // lookupValue 20, fadeTimer 5 and direction 1 give 6 px squares offset 9 px into each cell.
      if(direction == 0)
        squareSize = ((lookupValue - fadeTimer) * 24) / lookupValue;
      else
        squareSize = (fadeTimer * 24) / lookupValue;
      for(int row = 10; row >= 0; row--)
      {
        for(int col = 13; col >= 0; col--)
          GfxUtil.fillRect(g, (24 - squareSize) / 2 + col * 24, (24 - squareSize) / 2 + row * 24, squareSize, squareSize, colorMask);
      }
    }
    // While covering, the mode overlay is drawn once fadeTimer passes 8, or 4 when lookupValue is
    // at most 8.
    if(direction == 1 && fadeTimer > (lookupValue > 8 ? 8 : 4))
      drawOverlay(g);
    drawLoading(g);
    // Ends only when fadeTimer strictly exceeds lookupValue, so the fully covered frame is drawn
    // once. Covering hands off to updatePending, and clearing hands off to resetState.
    if(fadeTimer > lookupValue)
    {
      if(direction == 1)
        updatePending();
      else
        resetState();
    } else
    {
      fadeTimer += offsetQ;
    }
    // The 20 ms sleep paces each transition frame.
    sleepMillis(20);
  }



 


  /**
   * dmIndex must stay below defaultSpeed, which is the length of heroParts set in initGame, and
   * below keyTimers' 5 entries.
   */
  private void drawSelector(Graphics g)
  {
    if(dmIndex < defaultSpeed)
    {
      fillScreen(g, keyTimers[dmIndex]);
      if(heroParts[dmIndex] != null)
        TileLayer.drawImageAt(g, heroParts[dmIndex], 0, 160, 120, 3);
    }
  }

  /**
   * When clipped is set, blanks the whole screen and prints the loading text near the bottom edge.
   */
  private static void drawLoading(Graphics g)
  {
    if(!clipped)
      return;
    TileLayer.resetClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 320, 240);
    GfxUtil.drawAlignedText(g, "\u8F7D\u5165\u4E2D", 0xe98006, 0, 160, 230, 0, 0, 0, 0x21);
  }

  /**
   * focusUnit is drawn centred only after body has finished. dirtyFlag2 is set on each of those
   * frames.
   */
  private void drawPreview(Graphics g)
  {
    drawTitleScreen(g, 0);
    if(body.finished)
    {
      focusUnit.setAction(2, false);
      focusUnit.forceVisible = true;
      focusUnit.draw(g, 160, 120, false, false, focusUnit.frameImage, 0);
      focusUnit.advanceFrame();
      dirtyFlag2 = true;
    }
  }

  /**
   * Draws three messages in the same full-screen box, with only the alignment flags differing.
   */
  private static void drawTitle(Graphics g)
  {
    fillScreen(g, 0);
    GfxUtil.drawAlignedText(g, messages[6], 0xffffff, 0, 0, 0, 320, 240, 0x1ef, 0x3);
    GfxUtil.drawAlignedText(g, messages[4], 0xffffff, 0, 0, 0, 320, 240, 0x1ef, 0x24);
    GfxUtil.drawAlignedText(g, messages[5], 0xffffff, 0, 0, 0, 320, 240, 0x1ef, 0x28);
  }

  /**
   * Reads exactly 9 shorts into animFrames, which must already hold at least 9 entries. A read
   * error is swallowed, leaving the array partly updated.
   */
  private static void loadStats(byte[] data)
  {
    try
    {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(byteStream);
      for(int index = 0; index < 9; index++)
        animFrames[index] = dataIn.readShort();

      dataIn.close();
      byteStream.close();
    }
    catch(IOException exception) { }
  }

  /**
   * The format is an int count followed by that many shorts. itemCount takes the count even when
   * it is zero or negative; itemCursor and itemIds change only for a positive count, so otherwise
   * the old array stays.
   */
  private static void loadLevelShorts(byte[] data)
  {
    try
    {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(byteStream);
      int count = dataIn.readInt();
      player.itemCount = count;
      if(count > 0)
      {
        player.itemCursor = count;
        player.itemIds = new short[count];
        for(int index = 0; index < count; index++)
          player.itemIds[index] = dataIn.readShort();

      }
      dataIn.close();
      byteStream.close();
    }
    catch(IOException exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * The format is an int count followed by that many shorts. On a count of zero or less the
   * previous hitBoxes array is kept, and errors are swallowed.
   */
  private static void loadSpriteTable(byte[] data)
  {
    try
    {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(byteStream);
      int count = dataIn.readInt();
      if(count > 0)
      {
        hitBoxes = new short[count];
        for(int index = 0; index < count; index++)
          hitBoxes[index] = dataIn.readShort();

      }
      dataIn.close();
      byteStream.close();
    }
    catch(IOException exception) { }
  }

  /**
   * Reads an int trail count, then per trail: index, limit, two UTF strings, cursor, locked, a
   * point count stored in startX, and four ints per point. Then come phase, startY, a segment
   * count stored in rowCount, and three ints per segment. The read order must match the data
   * exactly; a failure midway leaves later trails null and prints the error.
   */
  private static void loadLevelData(byte[] data)
  {
    try
    {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(byteStream);
      int count = dataIn.readInt();
      player.trailTotal = count;
      if(count > 0)
      {
        player.trailCount = count;
        player.trails = new Trail[count];
        for(int trailIndex = 0; trailIndex < count; trailIndex++)
        {
          player.trails[trailIndex] = new Trail();
          player.trails[trailIndex].index = dataIn.readInt();
          player.trails[trailIndex].limit = dataIn.readInt();
          player.trails[trailIndex].label = dataIn.readUTF();
          player.trails[trailIndex].tag = dataIn.readUTF();
          player.trails[trailIndex].cursor = dataIn.readInt();
          player.trails[trailIndex].locked = dataIn.readBoolean();
          int pointCount = dataIn.readInt();
          player.trails[trailIndex].startX = pointCount;
          if(pointCount > 0)
          {
            player.trails[trailIndex].xs = new int[pointCount];
            player.trails[trailIndex].ys = new int[pointCount];
            player.trails[trailIndex].xBuffer = new int[pointCount];
            player.trails[trailIndex].yBuffer = new int[pointCount];
            for(int pointIndex = 0; pointIndex < pointCount; pointIndex++)
            {
              player.trails[trailIndex].xs[pointIndex] = dataIn.readInt();
              player.trails[trailIndex].ys[pointIndex] = dataIn.readInt();
              player.trails[trailIndex].xBuffer[pointIndex] = dataIn.readInt();
              player.trails[trailIndex].yBuffer[pointIndex] = dataIn.readInt();
            }

          }
          player.trails[trailIndex].phase = dataIn.readInt();
          player.trails[trailIndex].startY = dataIn.readInt();
          int segmentCount = dataIn.readInt();
          player.trails[trailIndex].rowCount = segmentCount;
          if(segmentCount > 0)
            player.trails[trailIndex].rows = new int[segmentCount][3];
          // With a zero or negative count the loop is skipped and rows stays unset.
          for(int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++)
          {
            player.trails[trailIndex].rows[segmentIndex][0] = dataIn.readInt();
            player.trails[trailIndex].rows[segmentIndex][1] = dataIn.readInt();
            player.trails[trailIndex].rows[segmentIndex][2] = dataIn.readInt();
          }

        }

      }
      dataIn.close();
      byteStream.close();
    }
    catch(IOException exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Box width is the text width frameBase plus 20, at least 75 px, and each line takes 24 px plus
   * 10 px of padding; three lines give 82. Align 1 is top centre, 2 sits above y 206 (y 124 for
   * three lines), 3 is top right, and anything else is a centred box that widens.
   */
  private static void drawMenu(Graphics g)
  {
    int minWidth = 75;
    int neededWidth = frameBase + 20;
    int menuHeight = messageQueue.size() * 24 + 10;
    int menuX;
    int menuY;
    if(menuAlign == 1)
    {
      if(neededWidth >= 75) minWidth = neededWidth;
      menuX = (320 - minWidth) >> 1;
      menuY = 5;
      animTotal = minWidth;
    } else if(menuAlign == 2)
    {
      if(neededWidth >= 75) minWidth = neededWidth;
      menuX = (320 - minWidth) >> 1;
      menuY = 206 - menuHeight;
      animTotal = minWidth;
    } else if(menuAlign == 3)
    {
      if(neededWidth >= 75) minWidth = neededWidth;
      menuX = (320 - minWidth) - 2;
      menuY = 2;
      animTotal = minWidth;
    } else
    {
      // Centred box that widens step by step
      animTotal += 8;
      // For example, with frameBase 100 the width steps 8, 16, ..., 104, then snaps to 120.
      if(animTotal > frameBase) animTotal = neededWidth;
      menuX = (320 - animTotal) >> 1;
      menuY = (240 - menuHeight) >> 1;
      minWidth = neededWidth;
    }
    int titleColor = 0;
    if(menuHighlight == 1) titleColor = 0xf81919;
    else if(menuHighlight == 2) titleColor = 0x9a2dff;
    hud.drawStyledFrame(g, 2, menuX, menuY, animTotal, menuHeight, -1);
    TileLayer.setClipRect(g, menuX, menuY, animTotal, menuHeight);
    g.setColor(titleColor);
    g.setFont(Game.font);
    for(int row = 0; row < messageQueue.size(); row++)
    {
    	g.drawString((String) messageQueue.elementAt(row), (minWidth >> 1) + menuX, menuY + 5 + row * 24 + ((24 - GfxUtil.fontHeight) >> 1), 17);
    }
    // A pending choice parks animStep at the close threshold. Because choicePending is cleared at
    // the end of every call, the box closes on the first frame after the choice stops being
    // re-flagged.
    if(choicePending)
    {
      animStep = 30;
    }
    // The timeout counts only after the box reaches full width, and closing is blocked while
    // menuState is 2 or 3.
    if(animTotal == minWidth) animStep++;if(animStep > 30 && !choicePending && menuState != 2 && menuState != 3)
 
    {

    	animStep = 0;
    	menuOpen = false;
    	bossSpawned = true;
    	menuState = 0;
    	messageQueue.removeAllElements();

    }

    choicePending = false;
  }

  /**
   * loadConfig must run first because the purchase screen takes its channelCode. dialogLines must
   * hold at least defaultSpeed image names.
   */
  private void initGame()
  {
	  PurchaseFlow.loadConfig();
		effectPlayer = new SmsPurchaseScreen(
				Midlet.instance, 
				this, 
				"18", 
				PurchaseFlow.channelCode,
				"01",
				"zhenfreerms",
				320,
				240,
				false,
				false
		);
    heroParts = new Image[defaultSpeed];
    for(int index = 0; index < defaultSpeed; index++)
      heroParts[index] = openSpriteSheet(dialogLines[index]);

    // modeNone 1 or 2 adds that many leading link slots, each with a nextPendingState choice id.
    // With modeNone 2, for example, the links are 1 and 2, Continue through Ranking are 3 to 7,
    // and maxLevel is 7. Link ids not reassigned by a branch keep their previous values.
    maxLevel = (modeNone + 5);
    if(modeNone == 1)
    {
      modeIdle = 0;
      MENU_CONTINUE = modeIdle + 2;
      MENU_HELP = MENU_CONTINUE + 1;
      MENU_ABOUT = MENU_HELP + 1;
      MENU_OPTIONS = MENU_ABOUT + 1;
      MENU_RANKING = MENU_OPTIONS + 1;
      MENU_FIRST_URL = modeIdle + 1;
      choiceIds = new byte[] {
        0, 
        nextPendingState(), 
        1, 
        2, 
        3, 
        4
      };
    } else if(modeNone == 2)
    {
      modeIdle = 0;
      MENU_CONTINUE = modeIdle + 3;
      MENU_HELP = MENU_CONTINUE + 1;
      MENU_ABOUT = MENU_HELP + 1;
      MENU_OPTIONS = MENU_ABOUT + 1;
      MENU_RANKING = MENU_OPTIONS + 1;
      MENU_FIRST_URL = modeIdle + 1;
      MENU_SECOND_URL = modeIdle + 2;
      choiceIds = new byte[] {
        0, 
        nextPendingState(), 
        nextPendingState(), 
        1, 
        2, 
        3, 
        4
      };
    } else
    {
    	modeIdle = 0;
    	MENU_CONTINUE = modeIdle + 1;
    	MENU_HELP = MENU_CONTINUE + 1;
    	MENU_ABOUT = MENU_HELP + 1;
    	MENU_OPTIONS = MENU_ABOUT + 1;
    	MENU_RANKING = MENU_OPTIONS + 1;
    	choiceIds = new byte[] {
    			0,
    			1,
    			2,
    			3,
    			4,
    	};
    }
  }

  /**
   * Sets debugMode, and only for screen 4 creates or reuses the ForgeMenu and binds its resources.
   */
  private void enterScreen()
  {
    debugMode = true;
    switch(gameMode)
    {

    case 4:
      if(activeScreen == null)
        activeScreen = new ForgeMenu();
      activeScreen.bindResources();
      break;
    }
  }

  /**
   * Like enterScreen's screen 4 case, but it does not check gameMode.
   */
  private void initPanel()
  {
    if(activeScreen == null)
      activeScreen = new ForgeMenu();
    activeScreen.bindResources();
  }

  private void openPanelA()
  {
    // activeScreen.tab below needs an existing ForgeMenu, which enterScreen creates only when
    // gameMode is 4.
    enterScreen();
    canAttack = true;
    activeScreen.tab = 0;
  }

  private void openPanelB()
  {
    // Same precondition as openPanelA; this variant also sets canMove and bossSpawned.
    enterScreen();
    canMove = true;
    bossSpawned = true;
    activeScreen.tab = 0;
  }
}
