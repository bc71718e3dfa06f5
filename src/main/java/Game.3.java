/*
 * Runs the canvas-side game logic: hit tests between attack sprites and monsters, choice menus and
 * HUD drawing, the letterbox effect, scripted sequence steps, and monster spawning, death and
 * respawn. The hit tests handleSpriteHit, resolveActorTouch and checkOverlap all write their
 * rectangles into the same static short arrays, so none of them keeps rectangle data across calls
 * and they must not run interleaved. Boxes are built by adding a unit's x and y to [left, top,
 * right, bottom] offsets, taken either from an animation anchor or from the unit's fixed hit
 * fields, and then passed to rectsOverlap. The hit routines record the last monster hit by a
 * targeted attack in currentActor, and updateActor clears it when that monster dies.
 */
import com.solravia.midp.lcdui.Font;
import com.solravia.midp.lcdui.Graphics;
import com.solravia.midp.lcdui.Image;
import com.nokia.mid.ui.FullCanvas;

public final class Game extends FullCanvas implements Runnable
{

  public static int frameTick;
  private static boolean cameraReset;
  public static Unit body;
  public static long frameTime;
  public static String statusText;
  public static ColorUtil hud;

  public static Graphics graphics;
  public static Image commandImage;
  public static int cameraX2;
  public static int cameraY;
  private static int boundMinX;
  private static int boundMaxX;
  private static int boundMinY;
  private static int boundMaxY;
  private static int cameraMode;
  public static int scoreBonus;
  public static Combatant[] actors;
  /**
   * Monsters that the hit tests iterate over; while it is null, handleSpriteHit and
   * resolveActorTouch return without testing anything.
   */
  public static Monster[] actors2;
  public static Launcher effects;
  public static short[][][] animData;
  private static Unit cursorSprite;
  private static boolean dirtyFlag;
  private static int cameraTargetX;
  private static int cameraTargetY;
  public static GameSession player;
  public static Unit hudImageE;
  public static short keyDown;
  private static int comboCount;
  private static int menuState;
  public static int modeIdle = 0;
  public static int MENU_CONTINUE = 1;
  public static int MENU_RANKING = 5;
  public static int modeNone = 0;
  public static boolean dialogOpen = false;
  public static int defaultSpeed = 1;
  public static int dmIndex = 0;
  private static long saveTimestamp = 0L;
  /**
   * Chooses which pair of panels drawScreenByState paints over the backdrop.
   */
  public static int gameMode = 18;
  public static int killCount = 0;
  public static int killCount2 = 0;
  public static int collected = 4;
  public static int collectGoal = 4;
  public static final Font font;
  public static final int LAYER_COUNT;
  public static String currentKey;
  public static int menuCursor;
  public static int menuFocus;
  public static boolean finished;
  public static Unit[] sprites;
  public static int spriteCount;
  public static boolean canTalk;
  public static boolean canDefend;
  public static boolean ambientOn;
  public static boolean dragging;
  public static int dragDistance;
  public static int armorLevel;
  private static int menuAlign;
  private static int menuHighlight;
  /**
   * Scratch rectangles shared by the hit tests and overwritten on every call; animFrames6 and
   * animFrames7 always hold the monster-side box.
   */
  public static short[] animFrames1;
  public static short[] animFrames2;
  public static short[] animFrames3;
  public static short[] hitBoxA;
  public static short[] hitBoxB;
  public static short[] animFrames6;
  public static short[] animFrames7;
  public static short[] animFrames8;
  public static short[] animFrames9;
  /**
   * Current height of each letterbox bar in pixels, moved one step per drawLetterbox call between
   * 0 and maxBarHeight.
   */
  public int anchorIndex;
  /**
   * Cursor row of the choice menu drawn by drawChoiceMenu.
   */
  public int defensePower;
  /**
   * Number of leading heroData entries that buildMenu filled; later slots are unused.
   */
  public byte menuCount;
  public String label;
  public byte[] heroData;
  private Combatant currentActor;
  public Image backdrop;
  private int currentStage;
  public int maxBarHeight = 20;
  /**
   * Four signed pixel offsets for the left, top, right and bottom edges of the player's attack box
   * while dragging.
   */
  private byte[] offsetBuf = new byte[4];

  /**
   * Tests an attack sprite's frame box against every monster, or resets the target when the target
   * is a Monster and the sprite's animation has finished; a sprite that hits anything is flagged
   * so later calls skip it.
   */
  private void handleSpriteHit(Unit sprite, Combatant target)
  {
    if(actors2 == null || sprite == null) return;

    boolean attackedThisFrame = false;
    short[] rectA = Game.animFrames3;
    short[] rectB = Game.animFrames1;
    short[] spriteTemp = Game.animFrames8;
    short[] spriteTemp2 = Game.animFrames9;
    short[] monsterBox1 = Game.animFrames6;
    short[] monsterBox2 = Game.animFrames7;
    // Copies the sprite's anchor B offsets for its current frame as left, top, right, bottom.
    System.arraycopy(sprite.animation.getAnchorB(sprite.frameImage), 0, rectA, 0, rectA.length);

    if(target != null && target instanceof Monster && sprite.finished)
    {

      Monster m = (Monster) target;
      if(!m.dying)
      {
        m.chooseStance(m.actionPoints);
        m.cell.locked = true;
      }

      m.canMove = true;

      m.setActive(true);

    }
    else
    {

      // Both corners equal means the frame has no attack area, so nothing can be hit.
      if(rectA[0] == rectA[2] && rectA[1] == rectA[3]) return;  
      // By Java precedence this reads (!dragging && !bufferReady) || target == null || target is
      // not the player, so the shifted box is used only for the player while dragging or while the
      // session buffer is ready.
      if(!dragging && !GameSession.bufferReady || target == null || !player.equals(target))
      {
        setPoint(spriteTemp, sprite.x + rectA[0], sprite.y + rectA[1]);
        setPoint(spriteTemp2, sprite.x + rectA[2], sprite.y + rectA[3]);
      }
      else
      {
        byte[] shiftArr = offsetBuf;
        if(dragging)
        {

          // The shift is 64 percent of the drag distance, so a dragDistance of 50 gives 32 pixels;
          // the byte cast wraps results above 127.
          byte shift = (byte)((dragDistance * 64) / 100);
          // Defense 0 to 3 picks which single edge grows: 0 pushes the bottom down, 1 the top up,
          // 2 the right edge out and 3 the left edge out.
          switch(player.defense)
          {
          case 0: 
            shiftArr[0] = 0; shiftArr[1] = 0; shiftArr[2] = 0; shiftArr[3] = shift; break;
          case 1: 
            shiftArr[0] = 0; shiftArr[1] = (byte)(-shift); shiftArr[2] = 0; shiftArr[3] = 0; break;
          case 2: 
            shiftArr[0] = 0; shiftArr[1] = 0; shiftArr[2] = shift; shiftArr[3] = 0; break;
          case 3: 
            shiftArr[0] = (byte)(-shift); shiftArr[1] = 0; shiftArr[2] = 0; shiftArr[3] = 0; break;
          default:
            break;
          }

        }
        setPoint(spriteTemp, sprite.x + rectA[0] + shiftArr[0], sprite.y + rectA[1] + shiftArr[1]);
        setPoint(spriteTemp2, sprite.x + rectA[2] + shiftArr[2], sprite.y + rectA[3] + shiftArr[3]);
      }
      for(int i = 0; i < actors2.length; ++i)
      {
        Monster m = actors2[i];
        Unit s = m.cell;
        // Skips untargetable, dying, hidden or unfixed monsters; a sprite flagged hitDone by an
        // earlier call skips every monster.
        if(m.targetable == 0 || sprite.hitDone || m.dying || s.hidden || !s.fixed)
          continue;

        // A target with health 2 is tested against the monster's animated anchor A box; any other
        // target uses the monster's fixed hit rectangle.
        if(target != null && target.getHealth() == 2)
        {

          System.arraycopy(s.animation.getAnchorA(s.frameImage), 0, rectB, 0, rectB.length);
          setPoint(monsterBox1, s.x + rectB[0], s.y + rectB[1]);
          setPoint(monsterBox2, s.x + rectB[2], s.y + rectB[3]);
        }
        else
        {

          setPoint(monsterBox1, s.x + s.hitLeft, s.y + s.hitTop);
          setPoint(monsterBox2, s.x + s.hitRight, s.y + s.hitBottom);
        }
        if(player.heroUnit.equals(sprite) && player.defense == 0 && (dragging ? comboCount >= monsterBox2[1] : sprite.y >= monsterBox2[1])) 
        {

        }
        else
        {

          if(!rectsOverlap(spriteTemp, spriteTemp2, monsterBox1, monsterBox2)) continue;
          // An invulnerable monster spends that flag to absorb the hit: it plays action 26 and is
          // stunned for that action's frame count, with no reward or pursuit.
          if(m.invulnerable)
          {
            m.invulnerable = false;
            m.applyItem(s, 26, false);
            m.setStun(s.animation.getRowWidth(26));
            m.finished = true;
          }
          else
          {
            // The stun lasts 4 frames unless the monster can move and its stance is neither 4 nor
            // 9; then it plays its recover action and is stunned for that row's width.
            int stunFrames = 4;
            if(m.initStance != 4 && m.initStance != 9 && m.canMoveNow())
            {

              int recoverAction = m.getExpGain();
              s.setAction(recoverAction, true);
              stunFrames = s.animation.getRowWidth(recoverAction);
            }
            m.setStun(stunFrames);
            m.incHitCounter();
            m.finished = true;

            if(target != null && target instanceof Monster)
              m.setAnimState(1, 1, true);
            else
              m.setAnimState(1, Monster.pickStance(), true);

            if(target != null) currentActor = m;
        
            // With expValue 41, a player hit on a monster at full health whose stance isn't 4
            // spends the value by setting it to -1, fires action 26 at the player's level and
            // stops the loop, so that attack reaches no other monster.
            if(player.expValue == 41 && target != null && player.equals(target))
            {

              attackedThisFrame = true; 
              if(m.hp == m.getMaxHp() && m.initStance != 4)
              {
                player.expValue = -1;
          
                m.triggerAction(this, player, 26, 0, player.levelValue);
                break;
              }

            }
            else if(target == null)
            {
              // With no target, stage 7 fires action 114 at skill 6's level; other stages fire
              // action 10 at skill 9's level and show a popup above the monster.
              if(currentStage == 7)
              {

                m.triggerAction(this, player, 114, 0, player.getSkillLevel(6));
              }
              else
              {

                m.triggerAction(this, player, 10, 0, player.getSkillLevel(9));

                m.pushPopup(s.x + 0, s.y + 0 - m.height);
              }
            }
            else
            {

              // Any other target sets the player's pay flag and sends the monster after that
              // target.
              player.payFlag = true;

              m.pursue(this, target);

              m.pushPopup(s.x + 0, s.y + 0 - m.height);
            }
            attackedThisFrame = true;
          }
        }
      }
      if(attackedThisFrame) sprite.hitDone = true;
    }
  }

  /**
   * Stores the sprite and flags for the camera and sets cameraMode back to 0.
   */
  public static void setPendingSprite(Unit sprite, boolean dirty, boolean reset)
  {
    Game.cameraMode = 0;

    cursorSprite = sprite;
    Game.dirtyFlag = dirty;
    cameraReset = reset;
  }

  private void drawChoiceMenu(Graphics g)
  {
    // The bit masks are key groups: the confirm group applies the highlighted entry and closes the
    // menu, and the cancel group closes it without applying anything.
    if(isKeyHeld(131072) || isKeyHeld(65568))
    {
      applyLevelTile(defensePower);
      defensePower = 0;
      canTalk = false;
    }
    else if(isKeyHeld(262144))
    {
      defensePower = 0;
      canTalk = false;
    }
    else if(isKeyHeld(33024))
    {
      ++defensePower;
      // Moving down wraps from the last row back to row 0; moving up stops at row 0 and does not
      // wrap.
      if(defensePower > menuCount - 1) defensePower = 0;
    }
    else if(isKeyHeld(16388))
    {
      --defensePower;
      if(defensePower < 0) defensePower = 0;

    }
    int boxWidth = LAYER_COUNT * 8 + 20;
    int boxHeight = menuCount * 24 + 10;
    // Shift binds looser than minus, so this is (320 - boxWidth) >> 1, which centres the box on
    // the 320 by 240 screen; three entries give a height of 82 and boxY = (240 - 82) >> 1 = 79.
    int boxX = 320 - boxWidth >> 1;
    int boxY = 240 - boxHeight >> 1;

    hud.drawStyledFrame(g, 1, boxX, boxY, boxWidth, boxHeight, -1);
    for(int i = 0; i < this.menuCount; ++i)
    {
      // The highlighted row is drawn in red and the other rows in black.
      int textColor = i == defensePower ? 16711680 : 0;
      g.setClip(boxX, boxY, boxWidth, boxHeight);
      GfxUtil.drawAlignedText(g, new StringBuffer().append("<\u4efb\u52a1>").append(this.heroData[i]).toString(), textColor, 0xff0000, boxX, boxY + 8 + GfxUtil.lineHeight * i, boxWidth, GfxUtil.lineHeight, 0, 3);
    }

  }

  private static void fillScreen(Graphics g, int color)
  {
    TileLayer.resetClip(g);
    g.setColor(color);
    g.fillRect(0, 0, 320, 240);
  }

  /**
   * The sheet loads on first use only; id selects a 19-pixel cell along the strip (id 2 reads from
   * x 38), and side 0 puts the icon at the bottom-left, any other side at the bottom-right.
   */
  private static void drawCommandIcon(Graphics g, int id, int side)
  {
    if(commandImage == null) commandImage = openSpriteSheet("/command.png");
    int x = side == 0 ? 1 : 300;
    int y = 220;
    int cellW = 19;
    int cellH = 19;
    TileLayer.drawSprite(g, commandImage, id * cellW, 0, cellW, cellH, 0, x, y);
  }

  /**
   * Draws a filled body inset by 2 pixels, a white inner border and a black outer border, then
   * clips the text to the inner width so long labels cannot spill out.
   */
  private static void drawButton(Graphics g, int x, int y, int w, int h, boolean selected, String text)
  {
    TileLayer.resetClip(g);
    if(selected) g.setColor(0x193e58);
    else g.setColor(0x457999);
    g.fillRect(x + 2, y + 2, w - 4, h - 4);
    g.setColor(0xffffff);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
    g.setColor(0);
    g.drawRect(x, y, w - 1, h - 1);
    TileLayer.setClipRect(g, x + 2, y, w - 4, h);
    GfxUtil.drawAlignedText(g, text, selected ? 0xffffff : 0x193e58, 0xffffff, x + 5, y + 5, w - 10, h - 10, 0, 3);

  }

  public static void drawActorOverlay(Graphics g, Unit s, int x1, int pos)
  {
    if(s.frameData != null)
    {
      int level = 0;
      int idx = 0;

      // highest entry level, ignoring entries of level 3
      while(idx < s.frameData.length)
      {
        if(level < s.frameData[idx][1] && s.frameData[idx][1] != 3) level = s.frameData[idx][1];
        ++idx;
      }
      // Level 2 draws an alert mark and level 1 a notice mark; levels {1, 3, 2} give 2 and so an
      // alert, and an all-zero list draws nothing.
      if(level == 2)
      {
        hud.drawAlertMark(g, x1, pos);
      }
      else if(level == 1)
      {
        hud.drawNoticeMark(g, x1, pos, 1);
      }

    }
  }

  /**
   * Clears to black and centres the backdrop, then draws a mode-specific pair; modes not listed
   * show only the backdrop.
   */
  private void drawScreenByState(Graphics g, String text)
  {
    TileLayer.resetClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 320, 240);
    TileLayer.drawImageAt(g, this.backdrop, 0, 160, 120, 3);
    if(gameMode == 11)
    {
      this.drawMessageBox(g, text);
      this.drawMusicMenu(g);
    }
    else if(gameMode == 15)
    {
      this.drawMessageBox(g, text);
      this.drawMessageOverlay(g);
    }
    else if(gameMode == 16)
    {
      this.drawMessageBox(g, text);
      this.drawInfoPanel(g);
    }
    else if(gameMode == 12)
    {
      this.drawBattleScreen(g);
      this.drawSaveSlots(g);
    }
    else if(gameMode == 1)
    {
      this.drawTitleScreen(g, 1);
      this.drawConfirmDialog(g);
    }
    else if(gameMode == 2)
    {
      this.drawTitleScreen(g, 1);
      this.drawStartMenu(g);
    }

  }

  /**
   * Draws both bars at the current height, then moves the height one pixel toward its goal, so the
   * drawn size trails the stored size by one frame; opening from 0 takes maxBarHeight calls.
   */
  private void drawLetterbox(Graphics g, boolean state)
  {
    g.setClip(0, 0, 320, 240);
    g.setColor(0);
    g.fillRect(0, 0, 320, this.anchorIndex);
    g.fillRect(0, 240 - this.anchorIndex, 320, this.anchorIndex);
    if(state)
    {
      if(this.anchorIndex < this.maxBarHeight)
      {
        ++this.anchorIndex;
        return;
      }
    }
    else if(this.anchorIndex > 0)
    {
      --this.anchorIndex;
    }
  }

  public static void queueMessage(String s, int highlight)
  {
    // Messages are dropped while menuState is 2 or 3.
    if(menuState != 3 && menuState != 2)
    {

      layoutMessageText(s, 1, 0);

      menuHighlight = highlight;

      menuAlign = 2;
    }
  }

  /**
   * Mode 0 tests the attacker's frame anchor B box and marks each monster it hits as bodyHit, so
   * that monster is skipped by later mode-0 calls until the flag is cleared; mode 1 uses a fixed
   * area against the monsters' anchor A boxes and ignores bodyHit.
   */
  private void resolveActorTouch(Body attacker, Combatant target, int mode)
  {
    if(actors2 == null || attacker.isDead()) return;  
    short[] playerData = Game.animFrames3;
    short[] playerData2 = Game.animFrames1;
    short[] playerRect = Game.animFrames8;
    short[] playerRect2 = Game.animFrames9;
    short[] monsterBox1 = Game.animFrames6;
    short[] monsterBox2 = Game.animFrames7;
    if(mode == 0)
    {  
      if(attacker.animation == null) return;
      System.arraycopy(attacker.animation.getAnchorB(attacker.getAnimFrame()), 0, playerData, 0, playerData.length);
    }
    else
    {
      // A fixed 160 by 90 area centred on the attacker; an attacker at (100, 50) covers (20, 5) to
      // (180, 95).
      playerData[0] = -80; playerData[1] = -45; playerData[2] = 80; playerData[3] = 45;
    }

    if(playerData[0] == playerData[2] && playerData[1] == playerData[3]) return;
    setPoint(playerRect, attacker.getX() + playerData[0], attacker.getY() + playerData[1]);
    setPoint(playerRect2, attacker.getX() + playerData[2], attacker.getY() + playerData[3]);
    for(int i = 0; i < actors2.length; ++i)
    {
      Monster monster = actors2[i];
      Unit s = monster.cell;
      if(monster.targetable == 0 || (monster.bodyHit && mode == 0) || monster.dying || s.hidden || !s.fixed)
        continue;

      if(mode == 1)
      {
        System.arraycopy(s.animation.getAnchorA(s.frameImage), 0, playerData2, 0, playerData2.length);
        setPoint(monsterBox1, s.x + playerData2[0], s.y + playerData2[1]);
        setPoint(monsterBox2, s.x + playerData2[2], s.y + playerData2[3]);
      }
      else
      {
        setPoint(monsterBox1, s.x + s.hitLeft, s.y + s.hitTop);
        setPoint(monsterBox2, s.x + s.hitRight, s.y + s.hitBottom);
      }
      if(!rectsOverlap(playerRect, playerRect2, monsterBox1, monsterBox2)) continue;

      ///// player vs monster
      if(monster.invulnerable)
      {
        monster.invulnerable = false;
        monster.applyItem(s, 26, false);
        monster.setStun(s.animation.getRowWidth(26));
        monster.finished = true;
      }
      else
      {

        int stunFrames = 4;
        if((monster.initStance != 4 && monster.initStance != 9) && monster.canMoveNow())
        {
          int recoverAction = monster.getExpGain();
          s.setAction(recoverAction, true);
          stunFrames = s.animation.getRowWidth(recoverAction);
        }
        monster.setStun(stunFrames);
        monster.incHitCounter();
        monster.finished = true;

        if(mode == 0) monster.bodyHit = true;

        if(target != null && target instanceof Monster) monster.setAnimState(1, 1, true);
        else monster.setAnimState(1, Monster.pickStance(), true);

        if(target != null) currentActor = monster;

        if(mode == 1)
        {

          // Area hits fire action 13 at the level of skill 12 and show a popup above the monster.
          monster.triggerAction(this, player, 13, 0, player.getSkillLevel(12));

          monster.pushPopup(s.x + 0, s.y + 0 - monster.height);
        }
        else
        {

          monster.pursue(this, target);

          monster.pushPopup(s.x + 0, s.y + 0 - monster.height);
        }
      }

    }
  }

  private static void setAnimFrames(Monster monster, int actIndex)
  {
    // A negative index keeps the monster's current script.
    if(actIndex >= 0) monster.script = animData[actIndex];

  }

  private void spawnActor(Monster player, int mode, int dir, int groupId)
  {
    // The roll is between 0 and 1000; for class 4 with a positive mode, 0 to 599 resets stats, 600
    // to 699 resets the unit, values up to 950 - armorLevel*4 start the enemy and the rest init
    // it. With armorLevel 10 the cut is 910, and from armorLevel 63 the cut falls below 700, so
    // startEnemy is never picked.
    int pickResult = randomRange(0, 1000);
    if(player.classType == 4 && mode > 0)
    {
      if(pickResult < 600) resetEnemyStats(player);
      else if(pickResult < 700) resetUnit(player);
      else if(pickResult < 950 - player.armorLevel * 4) startEnemy(player);
      else initEnemy(player);
    }
    else
    {
      if(player.classType == 4) resetEnemyStats(player);
      else if(pickResult < 700) resetEnemyStats(player);
      else initUnit(player);
    }

    // Each branch only sets up the monster; the shared fields below are always applied afterwards,
    // and the wait timer starts from the current frame time.
    player.direction = (short) dir;
    player.groupId = (short) groupId;
    player.lives = 20;
    player.lastTick = Game.frameTime;
    player.waitBase = 17;  
    player.waitCounter = 17;  
    player.cell.visible = true;

    enqueueItem(player.cell.effectIndex);
  }

  private void updateChase(Combatant target)
  {
    // Restarts a finished animation with the action chosen for the monster's current action
    // points.
    if(target.getPosition().finished)
    {
      target.getPosition().finished = false;
      target.getPosition().setAction(((Monster)target).actionFor(target.actionPoints), false);
    }
    short scriptId = ((Monster)target).attackIndex;
    // Aiming runs only when the monster has no attack unit or that unit's script index isn't 1.
    if(scriptId <= -1 || Unit.units[scriptId].scriptIndex != 1)
    {
      // only the first visible actor is considered
      for(int i = 0; i < actors.length; ++i)
      {
        if(actors[i] != null && !actors[i].getPosition().hidden)
        {
          if(((Monster)target).canAttackAt(frameTime))
          {
            Unit other = actors[i].getPosition();
            int dx = other.x - target.getPosition().x;
            int dy = other.y - target.getPosition().y;
            if(approxDistance(dx, dy) < 100)
            {
              player.overlayOpen = true;
              // The shot starts 40 pixels above the monster, so 40 is added to dy to aim from that
              // raised point.
              effects.spawn(target, target.getPosition().x, target.getPosition().y - 40, vectorAngle(dx, dy + 40), 6, 0, getActiveDialog());
              return;
            }
          }
          return;
        }
      }
    }
  }

  /**
   * The upper 4 bits of the low 16 give the direction and the low 12 bits the distance; 0x2010
   * gives case 2 and shiftY(-16), and direction values 4 to 15 do nothing.
   */
  public static void turnActor(Combatant actor, int command)
  {
    int amount = command & 4095;
    switch((command & '\uf000') >> 12)
    {
      case 0:
        actor.shiftX(-amount);
        break;
      case 1:
        actor.shiftX(amount);
        break;
      case 2:
        actor.shiftY(-amount);
        break;
      case 3:
        actor.shiftY(amount);
        break;
      default:
        break;
    }

  }

  /**
   * Only when skipInput is true does the step also move the camera, redraw the tiles and render
   * the objects; menuFocus then picks which completion condition is polled, and once finished is
   * set the focus returns to -1 and reloadCurrent runs.
   */
  private void updateSequence(boolean skipInput)
  {
    if(skipInput)
    {
      this.updateCamera();
      this.redrawTiles(cameraX2, cameraY);
      if(player != null)
        player.refresh();

      GameObject.renderAll(graphics, cameraX2, cameraY);
    }

    switch(menuFocus)
    {
      // A one-shot step that resets the sprites and then goes idle.
      case -2:
        if(skipInput)
          resetAndUpdateSprites();

        menuFocus = -1;    
        break;
      case 0:
        hudImageE.advanceFrame();
        if(hudImageE.finished) finished = true;
        break;
      case 1:
        // Done once the camera equals the target bounded by the stored limits.
        int cx1 = selectLimitedValue(cameraTargetX, boundMinX, boundMaxX);
        int cy1 = selectLimitedValue(cameraTargetY, boundMinY, boundMaxY);
        if(cameraX2 == cx1 && cameraY == cy1) finished = true;
        break;
      case 2:
        // Each listed sprite moves toward the point stored in frameTimes[0] and [1]; on arrival it
        // is removed, and the hero, an owned unit or any other unit gets its own follow-up.
        for(int i = 0; i < spriteCount; ++i)
        {
          Unit unit = sprites[i];
          if(unit.frameTimes[0] == unit.x && unit.frameTimes[1] == unit.y)
          {
            removeActorAt(i);
            if(unit.equals(player.heroUnit))
            {
              player.moveTo(unit.x, unit.y);
              ambientOn = false;
              playWorldAction();
            }
            else if(unit.owner != null)
            {
              unit.owner.updateAt(unit.x, unit.y);
              unit.setAction(unit.owner.phase + 4, true);
            }
            else
            {
              refreshIfFocused(unit);
            }
          }
          // The new coordinate is bounded to frameTimes[2] either side of the current one, which
          // sets the largest step per frame on each axis.
          unit.x = selectLimitedValue(unit.frameTimes[0], unit.x - unit.frameTimes[2], unit.x + unit.frameTimes[2]);
          unit.y = selectLimitedValue(unit.frameTimes[1], unit.y - unit.frameTimes[2], unit.y + unit.frameTimes[2]);
        }
        if(spriteCount <= 0) finished = true;
        break;
      case 4:
        // Waits until the unit at index scoreBonus finishes or is hidden.
        Unit watched = Unit.units[scoreBonus];
        if(watched.finished || watched.hidden) finished = true;
        break;
      case 5:
        // Finished once killCount reaches killCount2.
        if(killCount >= killCount2) finished = true;
        break;
      case 6:
        if(collected >= Game.collectGoal) finished = true;
        break;
      case -1:
      default:
        break;
    }

    if(finished)
    {
      menuFocus = -1;
      reloadCurrent();
    }

  }

  /**
   * Writes four bytes starting at offset, most significant first, so 0x01020304 becomes 01 02 03
   * 04; the buffer needs room up to offset + 3.
   */
  private static void writeIntBigEndian(byte[] buf, int offset, int value)
  {
    buf[offset] = (byte)(value >>> 24 & 255);
    buf[offset + 1] = (byte)(value >>> 16 & 255);
    buf[offset + 2] = (byte)(value >>> 8 & 255);
    buf[offset + 3] = (byte)(value >>> 0 & 255);

  }

  /**
   * Keeps the ids of entries whose second byte isn't 3; more than one opens the choice menu at row
   * 0, exactly one is applied at once, and none resets the player's skills.
   */
  private void buildMenu(byte[][] entries)
  {
    this.heroData = new byte[entries.length];
    this.menuCount = 0;

    for(int i = 0; i < entries.length; ++i)
    {
      if(entries[i][1] != 3) this.heroData[this.menuCount++] = entries[i][0];

    }

    if(this.menuCount > 1)
    {
      this.defensePower = 0;
      canTalk = true;

    }
    else if(this.menuCount == 1)
    {
      this.applyLevelTile(0);

    }
    else
    {
      player.resetSkills();
    }
  }

  /**
   * Tests the first unit's anchor A box against the second unit's fixed hit rectangle when side is
   * 0, or against its frame anchor B box for any other side.
   */
  private boolean checkOverlap(Unit health, Unit unit, int side)  
  {
    boolean overlaps = false;
    short[] anchor = Game.animFrames2;
    short[] boxStart = Game.hitBoxA;
    short[] boxEnd = Game.hitBoxB;
    short[] otherStart = Game.animFrames6;
    short[] otherEnd = Game.animFrames7;
    System.arraycopy(health.animation.getAnchorA(health.frameImage), 0, anchor, 0, anchor.length);
    setPoint(boxStart, health.x + anchor[0], health.y + anchor[1]);
    setPoint(boxEnd, health.x + anchor[2], health.y + anchor[3]);
    if(boxStart.equals(boxEnd)) return false;
    if(side == 0)
    {
      setPoint(otherStart, unit.x + unit.hitLeft, unit.y + unit.hitTop);
      setPoint(otherEnd, unit.x + unit.hitRight, unit.y + unit.hitBottom);

    }
    else
    {
      // animFrames1 is used as a second buffer so the first unit's offsets in animFrames2 stay
      // intact.
      anchor = Game.animFrames1;
      System.arraycopy(unit.animation.getAnchorB(unit.frameImage), 0, anchor, 0, anchor.length);
      setPoint(otherStart, unit.x + anchor[0], unit.y + anchor[1]);
      setPoint(otherEnd, unit.x + anchor[2], unit.y + anchor[3]);
    }

    if(this.rectsOverlap(boxStart, boxEnd, otherStart, otherEnd)) overlaps = true;

    return overlaps;
  }

  /**
   * Returns true while the monster is dead or stays gone, and false while it is alive or on the
   * frame it respawns.
   */
  private boolean updateActor(Monster player)
  {
    boolean result = false;
    player.tickLife();
    if(player.hp <= 0 || player.dying)
    {
      if(player.hp <= 0)
      {
        // Health is refilled right away and dying is set, so later calls take the dying branch
        // instead of dying again.
        player.hp = player.getMaxHp();
        player.dying = true;
        player.finished = false;
        player.onDeath();
        this.restoreMonster(player);
        if(player.equals(currentActor)) currentActor = null;

      }
      else
      {
        if(player.cell.finished)
        {
          player.cell.hidden = true;
          player.cell.finished = false;
          // An untargetable monster stays hidden and runs no death triggers.
          if(player.targetable == 0) return true;

          short scriptType = player.cell.stats[0];
          this.handleTriggerEvent(player);
          // canDefend blocks the follow-up attack once and is then cleared.
          if(!canDefend) this.tryAttack(player);

          canDefend = false;

          // These script types, or a negative idle duration, leave the monster hidden for good
          // because the respawn timer is never started.
          if(scriptType == 3 || scriptType == 4 || scriptType == 5 || scriptType == 9 || scriptType == 200 || player.idleDuration < 0L) return true;
          player.startTimer(frameTime);
        }

        // Monsters with stance 4 or 9 never respawn through this timer.
        if(player.timerActive && player.isTimerExpired(frameTime) && player.initStance != 4 && player.initStance != 9)
        {

          player.clearDying();
          player.cell.hidden = false;

          player.restart();
          player.dying = false;

          player.dialogOpen2 = true;
          player.applyItem(player.cell, 17, false);  

          // A class-4 monster is given a newly picked class and reconfigured when it respawns.
          if(player.classType == 4)
          {

            player.classType =  -1;
            UnitSetup.configureByType(player, Monster.pickClassType(), player.width);
          }
          return result;
        }
      }
      result = true;
    }
    return result;
  }

}
