/*
 * Drives a tile-based action game on a full-screen Nokia canvas: it turns key state into movement,
 * turning and skill commands for the player, steps every monster through a numbered stance state
 * machine, resolves hits and pickups between the hero and monsters, and paints the tile map into a
 * wrapping layer buffer. Nearly all state is static and shared, so flags such as dragging, busy,
 * bossDone and actionBusy decide which branch each method takes on a given frame. It also decodes
 * packed assets from dataStream (variable-length shorts and images whose header is rebuilt before
 * decoding) and computes a CRC-32 over byte buffers.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;

public final class Game extends FullCanvas implements Runnable {
  public static long frameTime;
  public static int[] keyCodes;
  public static String statusText, statusText2;
  public static Unit body;
  public static int cameraX, cameraY;
  private static int bufferWidth, bufferHeight;
  /**
   * Two bytes per map cell, row-major with mapWidth2 cells per row; byte one indexes spriteSheetA
   * and byte two indexes activePanel.
   */
  private static byte[] mapData;
  private static int mapWidth2;
  private static int tileWidth, tileHeight;
  /**
   * Tile coordinates become pixel offsets by shifting left by this amount, both in the sheets and
   * in the layer buffer.
   */
  private static int tileShift;
  /**
   * Tiles per row in spriteSheetA; menuOffset plays the same role for activePanel in drawTiles.
   */
  private static int sheetColumns;
  public static com.a.a.e.p activePanel;
  private static com.a.a.e.o layerBuffer;
  public static int menuCursor;
  public static com.a.a.e.o graphics;
  public static Monster[] actors2;
  public static Combatant[] actors;
  public static Launcher effects;
  public static final com.a.a.e.l font;
  public static GameSession player;
  public static int modeIdle = 0;
  public com.a.a.e.p[] buttonImages = new com.a.a.e.p[2];
  /**
   * scanPath starts its four scans from indices 0 to 3: 0 and 2 for rows, 1 and 3 for columns.
   */
  public int[] boxTile = new int[4];
  /**
   * scanPath clears a flag once its side reaches a tile of type 0 or 1; a cleared flag stops that
   * side on later calls.
   */
  public boolean[] clipFlags = new boolean[2];
  private static int cameraTargetY;
  private static int cameraSpeed;
  private static int cameraTargetX;
  private static int menuOffset;
  public static boolean dialogOpen2;
  private int currentStage;
  public static int messageTimer;
  public static int MENU_RANKING = 5;
  public static final String[] messages;
  public static boolean ambientOn;
  public static int bufferOffset, dragDistance, dragStartX;
  private static boolean actionBusy;
  public static boolean dragging, busy, frozen, bossDone;
  /**
   * Filled lazily on the first computeCrc32 call, guarded by crcTableReady.
   */
  private long[] crcTable = new long[256];
  private static int crcTableReady;
  public static DataInputStream dataStream;

  public static int frameSkip;
  private static com.a.a.e.p spriteSheetA;
  public static boolean bossSpawned;
  /**
   * Indices into actors2; only the first bufferOffset entries are checked by tryMoveTarget, and
   * dequeueAt removes one.
   */
  public static short[] enemyOrder;

  public int anchorIndex;
  public int lifeCount;
  public int lifeMax;
  /**
   * Reusable scratch boxes for tryMoveTarget. arraycopy copies this array's full length, so the
   * anchor array returned for the frame must be at least as long.
   */
  public static short[] animFrames1;
  public static short[] hitBoxA;
  public static short[] hitBoxB;
  public static short[] animFrames6;
  public static short[] animFrames7;
 
  
	 /**
	  * A monster gets stance AI only when updateActor returns false. Hidden cells are skipped
	  * unless the stance is 9. A dying monster waits for its cell animation to finish, then drops
	  * and is picked up. A monster that takes no damage or is not free only re-chooses a stance at
	  * the end of its animation. Otherwise stun, then burst, then the stance switch is tried, each
	  * ending the turn if it acts.
	  */
	 private void updateEnemies() {
		    Monster monster;
		    if (this.actors2 != null) {
		      for (int i = 0; i < this.actors2.length; i++) {
		        monster = this.actors2[i];
		        monster.updateEffects(this.frameTime);
		        updateMonsterState(monster);
		        if (!updateActor(monster)) {
		          if (monster.cell.hidden && monster.initStance != 9) {
		            continue;
		          }
		          if (monster.dying2) {
		            if (!monster.cell.finished) {
		              continue;
		            } else {
		              monster.dying2 = false;
		              monster.cell.locked = true;
		              // The cell is locked before moveTo so the drop animation starts from a fixed
		              // cell; tryPickUp then checks it against the player.
		              monster.moveTo(monster.cell, monster.dropId, false);
		              tryPickUp(monster);
		            }
		          }
		          if (monster.noDamage || !monster.free) {
		            if (monster.cell.finished) {
		              monster.chooseStance(monster.actionPoints);
		              continue;
		            }
		          } else {
		            if (monster.stunTimer > 0) {
		              monster.decayStun();
		              continue;
		            }
		            if (monster.tryBurst()) {
		              continue;
		            } else {
		              // Stances: 1 chases the player, 2 looks for a target among actors, 3 walks
		              // back for scriptDelay units, 4 idles, and 15 and 16 hand off to updateChase
		              // and autoAttack.
		              switch (monster.initStance) {
		                case 1:
		                  if (monster.canEngage(this, player, 2, true)) {
		                    monster.approach(this, player, false);
		                    break;
		                  } else {
		                    // The walk-back budget is the Manhattan distance from cell to target.
		                    // For example, a cell at (5,2) and a target at (1,4) give 4 + 2 = 6,
		                    // which stance 3 then spends in getScale steps.
		                    monster.scriptDelay = Math.abs(monster.cell.x - monster.targetX) + Math.abs(monster.cell.y - monster.targetY);
		                    monster.resetState();
		                    monster.initStance = 3;
		                    monster.wasHit = false;
		                    break;
		                  }
		                case 2:
		                  if (monster.pickTarget(this, actors, 2, false)) {
		                    monster.initStance = 1;
		                    monster.resetState();
		                  } else if (monster.elementType == 0) {
		                    monster.approach(this, monster.target, true);
		                  } else {
		                    monster.updateBehavior(this);
		                  }
		                  break;
		                case 3:
		                  // When the budget is used up the monster goes home and returns to stance
		                  // 2; being hit on the way sends it straight back to the chase stance 1.
		                  if (monster.scriptDelay <= 0) {
		                    monster.initStance = 2;
		                    monster.idleFlag = true;
		                    monster.resetToHome();
		                    monster.resetState();
		                  } else {
		                    monster.moveToward(this);
		                    monster.scriptDelay -= monster.getScale();
		                    if (monster.wasHit) {
		                      monster.initStance = 1;
		                    }
		                  }
		                  break;
		                case 4:
		                  monster.onIdle();
		                  break;
		                case 15:
		                  updateChase(monster); break;
		                case 16:
		                	autoAttack(monster); break;
		              }
		              // Runs after any stance branch, but not when stun decay or a burst ended the
		              // turn earlier.
		              monster.updateStun();
		            }
		          }
		        }
		      }
		    }
		  }

  
  
	 /**
	  * Tests the player's frame box against each queued enemy and acts on the first overlap only,
	  * returning or breaking right after. The player box runs from the unit position plus anchor
	  * pair (0,1) to the position plus pair (2,3). The enemy box spans armor-8..armor+8 by
	  * luck-16..luck.
	  */
	 private void tryMoveTarget() {
		    short[] anchor = animFrames1;
		    int i = 0;
		    while (i < bufferOffset) {
		      Monster enemy = actors2[enemyOrder[i]];
		      System.arraycopy(player.unit.animation.getAnchorA(player.unit.frameImage), 0, anchor, 0, anchor.length);
		      short[] box1 = hitBoxA;
		      short[] box2 = hitBoxB;
		      short[] armorBox = animFrames6;
		      short[] weaponBox = animFrames7;
		      setPoint(box1, player.unit.x + anchor[0], player.unit.y + anchor[1]);
		      setPoint(box2, player.unit.x + anchor[2], player.unit.y + anchor[3]);
		      setPoint(armorBox, enemy.armor - 8, enemy.luck - 16);
		      setPoint(weaponBox, enemy.armor + 8, enemy.luck);
		      if (rectsOverlap(box1, box2, armorBox, weaponBox)) {
		        // A negative shield takes a direct useItem path with no tryUse check.
		        if (enemy.shield < 0) {
		          player.useItem(enemy.cooldown2);
		          dequeueAt(i);
		          showGainMessage(enemy.shield, enemy.shield, enemy.cooldown2, false);
		          break;
		        }
		        // A non-negative shield packs two values: for example, 4003 splits into 4 and 3. A
		        // frozen entry is consumed without a gain message, and frozen is then cleared.
		        if (player.tryUse(enemy.shield / 1000, enemy.shield % 1000, enemy.cooldown2, enemy.frozen)) {
		          dequeueAt(i);
		          if (!enemy.frozen) {
		            showGainMessage(enemy.shield / 1000, enemy.shield % 1000, enemy.cooldown2, false);
		          }
		          enemy.frozen = false;
		        } else {
		          queueMessage(messages[11], 1);
		        }
		        return;
		      }
		      i++;
		    }
		  }

  /**
   * The number of images loaded, /mag_0.png and so on, follows the length of buttonImages.
   */
  private void loadMagImages() {
    for (int i = 0; i < buttonImages.length; i++) {
      buttonImages[i] = openSpriteSheet(new StringBuffer().append("/mag_").append(i).append(".png").toString());
    }
  }

  /**
   * Input is taken in priority order: skill key, then cast key, then directions, hint, the 1024
   * key, pause, and finally idle. The first condition assigns currentStage as a side effect, so
   * currentStage holds the chosen skill index only when that branch is taken.
   */
  private void handleInput() {
    if (!canInteract() || !GameSession.ready || (currentStage = pickSkillKey()) <= -1) {
      if (!player.controllable || (!isAnyKeyActive(keyCodes[4]) && !isAnyKeyActive(65536)) || player.locked || !GameSession.ready) {
        // With the Nokia arrow codes, keyMask gives right 8192, left 4096, up 16384 and down
        // 32768, which map to directions 3, 2, 0 and 1 with action ids 27, 18, 0 and 9.
        if ((hasFlag(keyCodes[3]) || hasFlag(8192)) && !player.locked) {
          tryMoveTarget();
          // Moving needs the player already facing that way with the matching action id. Otherwise
          // the key only turns the player by setting the direction and playing that action on the
          // selected unit.
          if (player.actionPoints == 3 && player.unit.actionId == 27) {
            if (player.canMove) {
              applyActionCommand(player, computeMoveDelta(player.unit, 3, true));
            } else {
              queueMessage("无法移动！", 1);
            }
          } else {
            player.setMoveDir(3);
            actionBusy = false;
            player.moveTo(Unit.units[GameSession.selectedIndex], 27, true);
          }
        } else if ((hasFlag(keyCodes[2]) || hasFlag(4096)) && !player.locked) {
          tryMoveTarget();
          if (player.actionPoints == 2 && player.unit.actionId == 18) {
            if (player.canMove) {
              applyActionCommand(player, computeMoveDelta(player.unit, 2, true));
            } else {
              queueMessage("无法移动！", 1);
            }
          } else {
            player.setMoveDir(2);
            actionBusy = false;
            player.moveTo(Unit.units[GameSession.selectedIndex], 18, true);
          }
        } else if ((hasFlag(keyCodes[0]) || hasFlag(16384)) && !player.locked) {
          tryMoveTarget();
          if (player.actionPoints == 0 && player.unit.actionId == 0) {
            if (player.canMove) {
              applyActionCommand(player, computeMoveDelta(player.unit, 0, true));
            } else {
              queueMessage("无法移动！", 1);
            }
          } else {
            player.setMoveDir(0);
            actionBusy = false;
            player.moveTo(Unit.units[GameSession.selectedIndex], 0, true);
          }
        } else if ((hasFlag(keyCodes[1]) || hasFlag(32768)) && !player.locked) {
          tryMoveTarget();
          if (player.actionPoints == 1 && player.unit.actionId == 9) {
            if (player.canMove) {
              applyActionCommand(player, computeMoveDelta(player.unit, 1, true));
            } else {
              queueMessage("无法移动！", 1);
            }
          } else {
            player.setMoveDir(1);
            actionBusy = false;
            player.moveTo(Unit.units[GameSession.selectedIndex], 9, true);
          }
        } else if (isKeyHeld(keyCodes[9]) && !player.locked) {
          if (player.hintText != null) {
            showMessage(new StringBuffer().append("提示：").append(player.hintText).toString());
          }
        } else if (isKeyHeld(1024) && !player.locked) {
          // the 1024 key does nothing here
        } else if (isKeyHeld(keyCodes[10])) {
          pauseOrResume();
        } else {
          player.unit.locked = true;
          playWorldAction();
        }
      } else if (!actionBusy) {
        // actionBusy stops a second cast from starting while one is still running.
        startCast();
      }
    } else {
      player.dirty = false;
      useSkill(currentStage);
      player.beginAction();
    }
  }

  private static void paintEnemies() {
    Monster monster;
    if (actors2 != null) {
      for (int i = 0; i < actors2.length; i++) {
        monster = actors2[i];
        monster.drawPopups(graphics, cameraX, cameraY);
      }
      player.drawPopups(graphics, cameraX, cameraY);
    }
  }

  private static boolean canInteract() {
    // Interaction is blocked during a drag, after bossDone (set by showMessage), or while the
    // player is in direction -4, in action state -5, or in noDamage.
    return (!dragging && !bossDone) &&
      (player.direction != -4 && player.actionPoints != -5 && !player.noDamage);
  }

  private boolean anyEnemyMoved() {
    // Every slot is resolved even after a hit is found, because the result is only OR-ed together.
    boolean _moved = false;
    for (int i = 0; i < player.slotCount; i++) {
      Monster enemy = actors2[player.getSlot(i)];
      Unit target = enemy.getOwner();
      if (resolveHeroHits(enemy, target)) {
        _moved = true;
      }
    }
    return _moved;
  }

  private boolean updateNodes() {
    int i;
    Body node;
    Monster enemy;
    boolean _moved = false;
    // Node hits are skipped once the player's timer has expired; every child of effects must be a
    // Body whose layer is a Monster.
    if (!player.isTimerExpired(this.frameTime) && effects != null) {
      for (i = 0; i < effects.children.size(); i++) {
        node = (Body) effects.children.elementAt(i);
        enemy = (Monster) node.layer;
        if (resolveHeroHitsNpc(enemy, node)) {
          _moved = true;
        }
      }
    }
    return _moved;
  }

  private boolean updateMovingUnits() {
    boolean _moved = false;
    for (int i = 0; i < player.unitCount; i++) {
      Monster enemy = actors2[player.getSlotAt(i)];
      Unit target = enemy.getOwner();
      // A finished owner releases the monster and removes slot i. Stepping i back lets the slot
      // that shifts into i be read next; a removal at index 0 ends the scan for this call.
      if (target.finished) {
        if (!enemy.dying) {
          enemy.chooseStance(enemy.actionPoints);
          enemy.cell.locked = true;
        }
        enemy.released = true;
        enemy.setActive(true);
        player.removeAt(i);
        if (i <= 0) {
          break;
        }
        i--;
      }
      if (resolveHeroHits(enemy, target)) {
        _moved = true;
        continue;
      }
    }

    return _moved;
  }

  private static void returnToMenu() {
    // Resets the player to action state 1 and clears actionBusy before the world action plays, so
    // handleInput can accept commands again.
    player.actionPoints = 1;
    actionBusy = false;
    playWorldAction();
  }

  private void finishMove() {
    // Runs every frame, but the cleanup below happens only once the busy action's animation has
    // finished.
    player.tick();
    if (actionBusy) {
      if (dragging) {
        applyMoveDelta();
      }
      if (player.unit.finished) {
        player.clearTarget();
        currentStage = -1;
        player.expValue = -1;
        if (player.direction == -4) {
          player.resetDirection();
        }
        player.setMoveDir(player.defense);
        actionBusy = false;
        playWorldAction();
        player.unit.locked = true;
        if (dragging) {
          applyDragResult(player);
        }
        dragging = false;
        // Drag state is restored to its starting values, and camera speed goes back to frameSkip.
        dragDistance = dragStartX;
        ambientOn = true;
        cameraSpeed = frameSkip;
        setPendingSprite(player.unit, true, false);
      }
    }
  }

  private void applyMoveDelta() {
    // Clamped to at least 1 because it is a divisor below.
    int step = player.unit.animation.getTileStride(player.unit.actionId, player.unit.frameIndex);
    if (step < 1) {
      step = 1;
    }
    switch (player.unit.frameIndex) {
      case 1:
        // The command packs direction (defense) above bit 12 and a distance share below it. For
        // example, dragDistance 300, step 2 and defense 3 on frame 1 give 300*64/200 = 96, so the
        // command is 12288|96. Frames 2 and 3 give 24, frame 4 gives 6, and other frames send
        // nothing.
        applyActionCommand(player, (player.defense << 12) | (dragDistance * 64) / (step * 100));
        break;
      case 2:
      case 3:
        applyActionCommand(player, (player.defense << 12) | (dragDistance * 16) / (step * 100));
        break;
      case 4:
        applyActionCommand(player, (player.defense << 12) | (dragDistance * 4) / (step * 100));
        break;
    }
    // The camera moves at most dragDistance / row width per call: vertically for directions 0 and
    // 1, horizontally for 2 and 3. Each move is followed by clampCamera.
    int move = dragDistance / player.unit.animation.getRowWidth(player.unit.actionId);
    switch (player.defense) {
      case 0:
        cameraY = selectLimitedValue(cameraTargetY, cameraY - move, cameraY + move);
        clampCamera();
        if (player.unit.y - 32 - cameraY <= 64) {
        }
        break;
      case 1:
        cameraY = selectLimitedValue(cameraTargetY, cameraY - move, cameraY + move);
        clampCamera();
        break;
      case 2:
        cameraX = selectLimitedValue(cameraTargetX, cameraX - move, cameraX + move);
        clampCamera();
        if (player.unit.x - cameraX <= 64) {
        }
        break;
      case 3:
        cameraX = selectLimitedValue(cameraTargetX, cameraX - move, cameraX + move);
        clampCamera();
        if ((cameraX + 320 - player.unit.x) <= 64) {
        }
        break;
    }
  }

  private long computeCrc32(byte[] data, int length) {
    int i;
    int j;
    long crc;
    // Builds the reflected CRC-32 table once; after that, crcTableReady skips the build.
    if (crcTableReady == 0) {
      for (i = 0; i < 256; i++) {
        crc = i;
        for (j = 0; j < 8; j++) {
          if ((crc & 1) != 0) {
            crc = crc >> 1 ^ 0xEDB88320L;
          } else {
            crc >>= 1;
          }
        }
        crcTable[i] = crc;
      }
      crcTableReady = 1;
    }
    // Only the first length bytes are hashed, so length must not exceed data.length. The register
    // starts at all ones and is inverted at the end, as CRC-32 requires.
    crc = 0xFFFFFFFFL;
    for (i = 0; i < length; i++) {
      crc = crc >> 8 ^ crcTable[(int) ((crc ^ (long) data[i]) & 0xFF)];
    }
    return crc ^ 0xFFFFFFFFL;
  }

  /**
   * @description 读取可变长度的短整型数据。
   * @param dataStream 输入的数据流。
   * @return 读取的短整型数据。
   * @throws IOException 如果读取过程中发生IO异常。
   */
  public static short readVarShort(DataInputStream dataStream) throws IOException {
      // 读取流中的第一个无符号字节  
      int firstByte = dataStream.readUnsignedByte();
      // 最高位为 0 时为单字节形式  
      if ((firstByte & 0x80) == 0) {
          // 根据第二个比特判断符号  
          if ((firstByte & 0x40) == 0) {
              // 如果为正数  
              return (short) (firstByte & 0x3F);
          }
          // 如果为负数  
          return (short) ((firstByte & 0x3F) + 0xFFC0);
      }
      // 最高位为 1 时与下一个字节组成双字节形式  
      return (short) (((firstByte & 0x7F) << 8) + ((firstByte & 0x40) << 9) + readUnsignedByte(dataStream));
  }
  
  /**
   * When busy, the camera is scrolled and the tiles, objects and actors are redrawn; otherwise the
   * frame logic runs and the HUD and target info are drawn.
   */
  private void paintFrame(com.a.a.e.o g) {
    if (!busy) {
      updateFrame();
      drawHud(g);
      drawTargetInfo(g);
      if (dialogOpen2) {
      } else if (player.unit.y > cameraY + 50) {
      }
    } else {
      updateCamera();
      redrawTiles(cameraX, cameraY);
      GameObject.renderAll(graphics, cameraX, cameraY);
      processActors();
    }
  }

  private static void initEnemy(Monster enemy) {
    // The packed shield is 4000 plus randomBetween(0, 5), so tryMoveTarget splits it into 4 and
    // the random part.
    enemy.shield = (short) (randomBetween(0, 5) + 4000);
    enemy.cooldown2 = 1;
    enemy.frozen = false;
    enemy.setAnimation(enemy.shield, true);
  }

  // Reads one packed image from dataStream; the missing header bytes are filled in by writeHeader.
  public static com.a.a.e.p readImage() {
    // Layout: a 4-byte big-endian size, a short width and height, and a bpp byte, then size-5
    // payload bytes. These are placed at offset 41 of a size+48 buffer. For size 1000 they fill
    // indices 41..1035, leaving the last 12 bytes and the first 41 for writeHeader. Any exception
    // or error yields null, so callers must check the result.
    com.a.a.e.p _image = null;

    byte[] sizeBytes = new byte[4];
    int width;
    int height;
    try {
      dataStream.read(sizeBytes);
      int size = readBigEndianInt(sizeBytes, 0);
      width = dataStream.readShort();
      height = dataStream.readShort();
      int bpp = dataStream.readByte() & 0xFF;
      byte[] buff = new byte[size + 48];
      dataStream.read(buff, 41, size + 48 - 41 - 12);
      writeHeader(buff, size + 48, (short) width, (short) height, bpp);
      _image = com.a.a.e.p.e(buff, 0, buff.length);
    } catch (Exception _ex) {
    } catch (Throwable _ex) {
    }
    return _image;
  }

  private static int keyMask(int keyCode) {
    // Each key gets its own bit so held keys can be OR-ed into one mask. Arrows and soft keys use
    // bits 12 to 18, digits 0 to 9 take bits 0 to 9 (shared with a lowercase letter code), # gets
    // 1024 and * gets 2048; unknown codes give 0.
    switch (keyCode) {
      case -1:
        return 16384;
      case -2:
        return 32768;
      case -3:
        return 4096;
      case -4:
        return 8192;
      case -5:
        return 65536;
      case -6:
        return 131072;
      case -7:
        return 262144;
      case 48:
      case 109:
        return 1;
      case 49:
      case 114:
        return 2;
      case 50:
      case 116:
        return 4;
      case 51:
      case 121:
        return 8;
      case 52:
      case 102:
        return 16;
      case 53:
      case 103:
        return 32;
      case 54:
      case 104:
        return 64;
      case 55:
      case 118:
        return 128;
      case 56:
      case 98:
        return 256;
      case 57:
      case 110:
        return 512;
      case 35:
      case 106:
        return 1024;
      case 42:
      case 117:
        return 2048;
    }
    return 0;
  }

  /**
   * @description 读取一个变长的无符号短整型数据。
   * @param dataStream 输入的数据流。
   * @return 从数据流中读取的短整型数据。
   * @throws IOException 如果数据流操作发生错误。
   */
  public static short readVarUShort(DataInputStream dataStream) throws IOException {
    // A single byte covers 0..127, and the two-byte form gives 15 bits: bytes 0x81, 0x02 give (1
    // << 8) + 2 = 258.
    int _uByte = dataStream.readUnsignedByte();
    if ((_uByte & 0x80) == 0) {
      return (short) (_uByte & 0x7F);
    } else {
      return (short) (((_uByte & 0x7F) << 8) + readUnsignedByte(dataStream));
    }
  }

  private static void paintIfPending(com.a.a.e.o g) {
    // The flag is cleared before redrawing, so the full repaint happens once per set.
    if (bossSpawned) {
      bossSpawned = false;
      redrawTiles(cameraX, cameraY);
      GameObject.renderAll(g, cameraX, cameraY);
    }
  }

  private static void showMessage(String message) {
    // Besides showing the popup, sets bossDone, which makes canInteract fail so input is blocked
    // while the message is up.
    messageTimer = -300;
    Popup.show(null, message, -1);
    frozen = true;
    bossDone = true;
    if (GameSession.gameOver) {
      returnToMenu();
    }
  }

  private static void startEnemy(Monster enemy) {
    enemy.shield = enemy.mana;
    enemy.cooldown2 = 1;
    // Unlike initEnemy, the shield comes from mana and frozen is set, so picking this one up shows
    // no gain message.
    enemy.frozen = true;
    enemy.setAnimation(enemy.shield, true);
  }

  /**
   * Scans the tile line through the target from both ends of boxTile toward it, one side per clip
   * flag. The first tile of type 0 or 1 on a side clears that flag and records a bound in
   * lifeCount, with lifeMax choosing whether the larger or smaller value is kept. Returns true if
   * either side stopped.
   */
  private boolean scanPath(int targetX, int targetY, int axis) {
    boolean _scanning = false;
    if (axis == 1) {
    	int row;
      for (row = boxTile[0]; clipFlags[0] && row < targetX; row++) {
        int value = tileTypeAt(row, targetY);
        if (value == 1 || value == 0) {
          clipFlags[0] = false;
          if (this.lifeMax == 0) {
            if (this.lifeCount < targetY) {
              this.lifeCount = targetY;
            }
          } else if (this.lifeCount > targetY) {
            this.lifeCount = targetY;
          }
          _scanning = true;
          break;
        }
      }
      row = boxTile[2];
      while (clipFlags[1]) {
        if (row > targetX) {
          int value = tileTypeAt(row, targetY);
          if (value == 1 || value == 0) {
            clipFlags[1] = false;
            if (this.lifeMax == 0) {
              if (this.lifeCount < targetY) {
                this.lifeCount = targetY;
              }
            } else if (this.lifeCount > targetY) {
              this.lifeCount = targetY;
            }
            return true;
          }
          row--;
          continue;
        }
        break;
      }
    } else {
      for (int col = boxTile[1]; clipFlags[0] && col < targetY; col++) {
        int value = tileTypeAt(targetX, col);
        if ((value == 1) || (value == 0)) {
          clipFlags[0] = false;
          if (this.lifeMax == 2) {
            if (this.lifeCount < targetY) {
              this.lifeCount = targetX;
            }
          } else if (this.lifeCount > targetY) {
            this.lifeCount = targetX;
          }
          _scanning = true;
          break;
        }
      }
      for (int col = boxTile[3]; clipFlags[1] && col > targetY; col--) {
        int value = tileTypeAt(targetX, col);
        if ((value == 1) || (value == 0)) {
          clipFlags[1] = false;
          if (this.lifeMax == 2) {
            if (this.lifeCount < targetY) {
              this.lifeCount = targetX;
            }
          } else if (this.lifeCount > targetY) {
            this.lifeCount = targetX;
          }
          return true;
        }
      }
    }
    return _scanning;
  }

  /**
   * Binary search for floor(log2 n); gives 0 for n <= 1. For n = 1000: 1000 >= 256 adds 8, it
   * fails at 4096 and 1024, then 1000 >= 512 adds 1, giving 9.
   */
  private static int highestBit(int n) {
    int bit = 0;
    int v;
    if (n >= 65536) {
      bit += 16;
      v = 16777216;
    } else {
      v = 256;
    }
    if (n >= v) {
      bit += 8;
      v = v << 4;
    } else {
      v = v >> 4;
    }
    if (n >= v) {
      bit += 4;
      v = v << 2;
    } else {
      v = v >> 2;
    }
    if (n >= v) {
      bit += 2;
      v = v << 1;
    } else {
      v = v >> 1;
    }
    if (n >= v) {
      bit++;
    }
    return bit;
  }

  private static void drawTiles(int x1, int y1, int x2, int y2) {
    if (x2 < 0) {
      x2 = 0;
    }
    // A negative start widens the end by the same amount before the start is clamped to 0, so the
    // number of columns drawn stays the same.
    if (x1 < 0) {
      x2 -= x1;
    }
    if (y2 < 0) {
      y2 = 0;
    }
    int yEnd = y1 < 0 ? y2 - y1 : y2;
    if (x1 < 0) {
      x1 = 0;
    }
    if (y1 < 0) {
      y1 = 0;
    }
    // Each map cell holds two bytes, one per tile sheet; 255 draws nothing.
    int i = (mapWidth2 * y1 + x1) * 2;
    // Byte skip from the end of one drawn row to the start of the next: the row holds mapWidth2
    // cells and the loop consumes x2-x1+1 of them.
    int j = (mapWidth2 - 1 - x2 + x1) * 2;
    int w = bufferWidth;
    int h = bufferHeight;
    // The layer buffer wraps like a ring. For example, with 16-pixel tiles (shift 4), tile column
    // 12 in a 160-pixel buffer lands at 192 % 160 = 32.
    int yp = (y1 << tileShift) % h;
    int xp = (x1 << tileShift) % w;
    int yp2 = yp;
    for (int _y = y1; _y <= yEnd; _y++) {
      int xp2 = xp;
      for (int _x = x1; _x <= x2; _x++) {
        if (i < mapData.length) {
          int v1, v2;
          if (i + 1 >= mapData.length) {
            i++;
            continue;
          }
          v1 = mapData[i++] & 255;
          v2 = mapData[i++] & 255;

          // The top two bits are flags passed to combineFlags and the low six bits index the
          // sheet, so 0x45 sets bit 6 and selects tile 5. With four columns, tile 5 sits at column
          // 1, row 1.
          if (v1 != 255) {
            int flags1 = TileLayer.combineFlags((v1 & 128) != 0, (v1 & 64) != 0);
            int s1 = v1 & 63;
            int t1x = (s1 % sheetColumns) << tileShift;
            int t1y = (s1 / sheetColumns) << tileShift;
            TileLayer.drawSprite(layerBuffer, spriteSheetA, t1x,t1y, tileWidth, tileHeight, flags1,
                xp2, yp2);
          }
          if (v2 != 255) {
            int flags2 = TileLayer.combineFlags((v2 & 128) != 0, (v2 & 64) != 0);
            int s2 = v2 & 63;
            int t2x = (s2 % menuOffset) << tileShift;
            int t2y = (s2 / menuOffset) << tileShift;
            TileLayer.drawSprite(layerBuffer, activePanel, t2x,t2y, tileWidth, tileHeight,flags2,
                xp2, yp2);
          }
          xp2 += tileWidth;
          if (xp2 >= w) {
            xp2 -= w;
          }
        }
      }

      i += j;
      yp2 += tileHeight;
      if (yp2 >= h) {
        yp2 -= h;
      }
    }

  }

}
