/*
 * Base class for every fighter in a battle: it holds combat stats, two timed status-effect slots
 * and a ring of three damage popups. attack() rolls hit and crit, writes damage into damageValues
 * at slotIndex, runs the defender's own effects and then the attacker's effects through
 * applyEffect, and finally calls takeDamage. takeDamage passes the amount to changeMp, clamps hp
 * and calls onDeath at zero. updateEffects is called with the current time to tick timers, deal
 * periodic damage and free expired slots, while drawEffects and drawPopups render icons and
 * numbers. pushPopup shows the value at the current slotIndex and then advances it, so a value
 * must be written before its popup is pushed.
 */
import com.solravia.midp.lcdui.Graphics;
import java.util.Vector;

public abstract class Combatant {
   /**
    * Each row is {draws to hold this row, pixels to lift the popup}; drawPopups walks the rows in
    * order and pushPopup starts at row 0, so the seven rows lift a number from 1 to 25 pixels
    * before it disappears.
    */
   public static byte[][] ANIM_FRAMES = new byte[][]{{1, 1}, {1, 5}, {1, 9}, {2, 13}, {1, 18}, {2, 22}, {2, 25}};
   /**
    * Shared scratch buffer used only to count a number's characters in drawPopups; it is emptied
    * right after each use.
    */
   private static StringBuffer numberBuffer = new StringBuffer();
   public byte defense;
   public byte agility;
   public byte level;
   public byte elementType;
   public byte actionPoints;
   public short attackPower;
   public short magicPower;
   public int maxDamage;
   public int hp;
   public int animX;
   public int mp;
   public int exp;
   public int minLevel;
   public int cooldown;
   /**
    * Pool that absorbs incoming damage in applyStatusTick case 9 before any damage gets through.
    */
   public int poisonStacks;
   /**
    * Current index (0 to 2) into the three popup arrays; damage is written here and pushPopup
    * moves it on, wrapping from 2 back to 0.
    */
   public int slotIndex;
   public int spriteId;
   public int dodgeRate;
   public int scoreValue;
   /**
    * Set on the attacker by attack(): 1 for a normal hit, 3 for a critical one.
    */
   private short hitType;
   /**
    * Chance out of 100 that an incoming attack lands, clamped to 0..100 by computeHitChance.
    */
   private short hitChance;
   public Combatant target;
   public byte facing = 0;
   public boolean dying = false;
   public boolean isBlocked = false;

   /**
    * Per effect slot: [remaining ticks, time of the last tick in ms].
    */
   public long[][] effectTimers;

   /**
    * Per effect slot: [type (0 means free), damage per tick, icon id, bob offset, bob limit, bob
    * direction].
    */
   public short[][] effects;
   private short[] effectIcons;
   /**
    * Amount shown per popup slot: 0 and -1 draw fixed images, other negatives draw in a separate
    * style, positives draw as numbers.
    */
   public int[] damageValues;
   public int[] popupActive;

   /**
    * A 1 marks the slot's hit as critical; it switches the popup style and stops applyEffect from
    * rolling another crit on the same hit.
    */
   public int[] critFlags;
   private int[] popupX;
   private int[] popupY;
   public int[] popupFrame;
   public int[] popupDelay;
   public Vector attackers;

   /**
    * The first dimension of effectTimers and effects must stay equal, because clearEffects and
    * updateEffects loop over effectTimers.length and index both arrays.
    */
   public Combatant() {
      this.effectTimers = new long[2][2];
      this.effects = new short[2][6];
      this.effectIcons = new short[2];
      this.damageValues = new int[3];
      this.popupActive = new int[3];
      this.critFlags = new int[3];
      this.popupFrame = new int[3];
      this.popupDelay = new int[3];
      this.popupX = new int[3];
      this.popupY = new int[3];
      this.attackers = new Vector();
   }

   /**
    * Applies one of the attacker's effects to this fighter. amount is the damage of the current
    * hit and effectLevel is the attacker's value for that effect. Most cases rewrite damageValues
    * at slotIndex, which attack() then hands to takeDamage; cases 10 and 13 deal their damage
    * here. The single roll drawn at the top is shared by every chance-based case.
    */
   private void applyEffect(Game game, Combatant attacker, int effectType, int amount, int effectLevel) {
      int roll = Game.randomInt(0, 100);
      switch(effectType) {
      case 1:
         // Extra crit roll, made only if the hit is not already critical: chance is the attacker's
         // hit chance plus the skill value, and on success amount is scaled by getResistance as a
         // percent, e.g. 150 turns 40 into 60.
         if(this.critFlags[this.slotIndex] == 0 && Game.randomInt(0, 100) < attacker.getHitChance() + Skill.valueAt(effectType, effectLevel)) {
            amount = attacker.getResistance() * amount / 100;
            this.critFlags[this.slotIndex] = 1;
         }

         this.damageValues[this.slotIndex] = amount;
         break;
      case 2:
         this.damageValues[this.slotIndex] = Skill.valueAt(effectType, effectLevel) * amount / 100;
         break;
      case 3:
         if(this.critFlags[this.slotIndex] == 0 && Game.randomInt(0, 100) < attacker.getHitChance() + Skill.valueAt(effectType, effectLevel)) {
            amount = attacker.getResistance() * amount / 100;
            this.critFlags[this.slotIndex] = 1;
         }

         this.damageValues[this.slotIndex] = amount;
         break;
      case 4:
         if(amount > 0 && effectLevel > 0) {
            // effectLevel is reused as tick damage: 30 percent of the hit, at least 1, e.g. a hit
            // of 10 gives 3 per tick.
            effectLevel = amount * 30 / 100;
            this.addEffect(103, effectLevel >= 1?effectLevel:1, 5, 5);
         }
         break;
      case 5:
         if(this.critFlags[this.slotIndex] == 0 && Game.randomInt(0, 100) < attacker.getHitChance() + Skill.valueAt(effectType, effectLevel)) {
            amount = attacker.getResistance() * amount / 100;
            this.critFlags[this.slotIndex] = 1;
         }

         if(this.critFlags[this.slotIndex] == 1) {
            if(attacker instanceof GameSession) {
               Game.startFlash(2);
            }
         }

         this.damageValues[this.slotIndex] = amount;
         break;
      case 6:
         // Healing happens only when addEffect succeeds, which fails if an effect of type 102 is
         // already present.
         if(effectLevel > 0 && roll < Skill.valueAt(effectType, effectLevel)
          && this.addEffect(102, 0, 4, 5)) {
            this.heal(this.agility >> 1);
         }
         break;
      case 7:
         this.damageValues[this.slotIndex] = Skill.valueAt(effectType, effectLevel) * amount / 100;
         break;
      case 8:
         this.damageValues[this.slotIndex] = Skill.valueAt(effectType, effectLevel) * amount / 100;
         break;
      case 25:
         // Adds to the value already in the slot instead of replacing it.
         this.damageValues[this.slotIndex] += amount;
         break;
      case 10:
         // calcAttack uses 80 to 99 percent of the attacker's power minus this fighter's defense;
         // the skill percentage of that is dealt at once.
         this.damageValues[this.slotIndex] = this.calcAttack(attacker) * Skill.valueAt(effectType, effectLevel) / 100;
         this.takeDamage(this.damageValues[this.slotIndex]);
         break;
      case 12:
         if(this.critFlags[this.slotIndex] == 0 && Game.randomInt(0, 100) < attacker.getHitChance() + Skill.valueAt(effectType, effectLevel)) {
            amount = attacker.getResistance() * amount / 100;
            if(attacker instanceof GameSession) {
               Game.startFlash(2);
            }

            this.critFlags[this.slotIndex] = 1;
         }

         this.damageValues[this.slotIndex] += Skill.valueAt(effectType, effectLevel) * amount / 100;
         break;
      case 13:
         // Example: power 50 with a roll of 90 gives 45, and a skill value of 120 gives 54; a
         // bonus of 10 from the player's skillLevels[14] then adds 5, for 59, with integer
         // division at each step.
         amount = attacker.getAttackPower() * Game.randomInt(80, 100) / 100 * Skill.valueAt(effectType, effectLevel) / 100;
         amount += Skill.valueAt(effectType, Game.player.skillLevels[14]) * amount / 100;
         this.damageValues[this.slotIndex] = amount;
         this.takeDamage(this.damageValues[this.slotIndex]);
         break;
      case 14:
         this.damageValues[this.slotIndex] = Skill.valueAt(effectType, effectLevel) * amount / 100;
         break;
      case 26:
         // Duration is twice the level plus 4 ticks, e.g. level 3 lasts 10 ticks.
         this.addEffect(26, 0, 0, (effectLevel << 1) + 4);
         break;
      case 102:
         if(roll < effectLevel * 5 + 65 && this.addEffect(102, 0, 4, 5)) {
            this.heal(this.agility >> 1);
         }
         break;
      case 103:
         if(amount > 0) {
            // Tick damage is (6 per level + 18) percent of the hit, e.g. level 2 and a hit of 50
            // gives 30 * 50 / 100 = 15.
            effectLevel = (effectLevel * 6 + 18) * amount / 100;
            this.addEffect(103, effectLevel >= 1?effectLevel:1, 5, 5);
         }
         break;
      case 104:
         if(roll < effectLevel * 5 + 25) {
            this.addEffect(104, 0, 6, 3);
         }
         break;
      case 105:
         boolean triggered;
         // Monsters get a chance of 5 per level plus 15; any other fighter gets a chance equal to
         // the level alone.
         if(this instanceof Monster) {
            if(roll < effectLevel * 5 + 15) {
               triggered = true;
            } else {
               triggered = false;
            }
         } else if(roll < effectLevel) {
            triggered = true;
         } else {
            triggered = false;
         }

         if(triggered) {
            this.addEffect(105, 0, 7, 2);
         }
         break;
      case 114:
         this.addEffect(105, 0, 7, 3);
         break;
      case 106:
         // Fighters that isRanged reports as ranged return here and never counter.
         if(this instanceof Monster && isRanged((Monster)this)) {
            return;
         }

         if(roll < effectLevel * 5 + 45) {
            game.counterAttack(attacker, this);
         }
         break;
      case 113:
         if(this instanceof Monster && isRanged((Monster)this)) {
            return;
         }

         game.counterAttack(attacker, this);
         break;
      case 107:
         if(roll < effectLevel * 5 + 20) {
            this.addEffect(107, 0, 9, 3);
         }
         break;
      case 108:
         // Bonus comes from this fighter's own defense: (10 per level + 20) percent of it, e.g.
         // level 1 and defense 50 adds 15.
         amount = (effectLevel * 10 + 20) * this.getDefensePower() / 100;
         this.damageValues[this.slotIndex] += amount;
         break;
      case 109:
         // Against a GameSession attacker the chance is a flat 40 and the level itself is the tick
         // damage; otherwise tick damage is 10 percent of the hit.
         if(attacker instanceof GameSession) {
            if(roll < 40) {
               this.addEffect(109, effectLevel >= 1?effectLevel:1, 11, 5);
            }
         } else if(roll < effectLevel * 5 + 35) {
            effectLevel = amount * 10 / 100;
            this.addEffect(109, effectLevel >= 1?effectLevel:1, 11, 5);
         }
         break;
      case 110:
         // The attacker gets attackPower times amount over 100, at least 2; passing it negated to
         // takeDamage hands changeMp a positive delta and stores the negative value that the popup
         // shows at half sprite height.
         amount = attacker.attackPower * amount / 100;
         if(amount < 2) {
            amount = 2;
         }

         attacker.takeDamage(-amount);
         attacker.pushPopup(-2, -(attacker.getSpriteHeight() >> 1));
         break;
      default:
         break;
      }

   }

   /**
    * The level gap sets the chance to land, e.g. attacker level 30 against skill level 12 gives
    * 18.
    */
   private void computeHitChance(Combatant attacker) {
      this.hitChance = (short)(attacker.getLevel() - this.getSkillLevel());
      if(this.hitChance < 0) {
         this.hitChance = 0;
      } else if(this.hitChance > 100) {
         this.hitChance = 100;
      }

   }

   /**
    * A monster counts as ranged if its classType is 4 or its initStance is 15 or 16.
    */
   public static boolean isRanged(Monster monster) {
      return monster.classType == 4 || monster.initStance == 16 || monster.initStance == 15;
   }

   /**
    * The attacker's effect list is applied to this fighter, but only for hits of zero or more.
    */
   private void applyEffects(Game game, Combatant attacker, int damage) {
      if(damage >= 0) {
         for(int index = 0; index < attacker.getEffectCount(); ++index) {
            this.applyEffect(game, attacker, attacker.getEffectType(index), damage, attacker.getEffectValue(index));
         }
      }

   }

   /**
    * This fighter's own effects react to an incoming hit; they run only for damage above zero and
    * before the attacker's effects.
    */
   private void applySelfEffects(Game game, Combatant attacker, int damage) {
      if(damage > 0) {
         for(int index = 0; index < this.getEffectCount(); ++index) {
            this.applyStatusTick(this.getEffectType(index), this.getEffectValue(index));
         }
      }

   }

   private void applyStatusTick(int effectType, int effectLevel) {
      int roll = Game.randomInt(0, 100);
      switch(effectType) {
      case 9:
         // Damage is drained from the pool first and -1 is shown when the pool took it all; e.g.
         // pool 10 and damage 15 leaves -5, so 5 gets through, the pool is emptied and timer 9 is
         // cleared.
         this.poisonStacks -= this.damageValues[this.slotIndex];
         this.damageValues[this.slotIndex] = -1;
         if(this.poisonStacks < 0) {
            this.damageValues[this.slotIndex] = -this.poisonStacks;
            this.poisonStacks = 0;
            GameSession.clearTimer(9);
         }
         break;
      case 112:
         if(this instanceof GameSession) {
            // A GameSession cuts damage by effectLevel percent, e.g. 40 with level 25 becomes 30;
            // other fighters have a chance of 4 per level plus 16 to take no damage.
            this.damageValues[this.slotIndex] = this.damageValues[this.slotIndex] * (100 - effectLevel) / 100;
            if(this.damageValues[this.slotIndex] < 0) {
               this.damageValues[this.slotIndex] = 0;
            }
         } else if(roll < effectLevel * 4 + 16) {
            this.damageValues[this.slotIndex] = 0;
         }
      }

   }

   public abstract int getEffectType(int index);

   public abstract int getEffectValue(int index);

   /**
    * Can be zero or negative when defense is higher than the scaled attack.
    */
   private int calcAttack(Combatant attacker) {
      return attacker.getAttackPower() * Game.randomInt(80, 100) / 100 - this.getDefensePower();
   }

   public abstract int getAttackPower();

   public abstract int getDefensePower();

   public abstract int getSkillLevel();

   public abstract int getHitChance();

   private static int effectDuration(int effectType) {
      // Types 109 and 103 tick every 2000 ms and every other type ticks every 1000 ms.
      return effectType != 109 && effectType != 103?1000:2000;
   }

   private int findEffectSlot(int effectType) {
      for(int slot = 0; slot < 2; ++slot) {
         if(this.effects[slot][0] == effectType) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Returns false only when the type is already present; type 109 instead adds its tick damage to
    * the existing slot and returns true. When both slots are full, slot 0 is replaced, and
    * endEffectChain runs first if slot 0 held type 102. A new slot starts its bob at offset 0 with
    * limit 4, and its timer at duration ticks from now.
    */
   private boolean addEffect(int effectType, int tickDamage, int iconId, int duration) {
      boolean added = true;
      int existing = this.findEffectSlot(effectType);
      if(effectType == 109 && existing > -1) {
         this.effects[existing][1] += tickDamage;
      } else {
         store: {
            if(existing == -1) {
               boolean foundFree = false;

               int slot;
               for(slot = 0; slot < 2; ++slot) {
                  if(this.effects[slot][0] == 0) {
                     foundFree = true;
                     break;
                  }
               }

               // both slots taken: the first slot is overwritten
               if(!foundFree) {
                  slot = 0;
                  if(this.effects[0][0] == 102) {
                     this.endEffectChain();
                  }
               }

               this.effects[slot][0] = (short)effectType;
               this.effects[slot][1] = (short)tickDamage;
               this.effects[slot][2] = (short)iconId;
               this.effects[slot][3] = 0;
               this.effects[slot][4] = 4;
               this.effects[slot][5] = 0;
               this.effectTimers[slot][0] = (long)duration;
               this.effectTimers[slot][1] = System.currentTimeMillis();
               break store;
            }

            added = false;
         }
      }

      return added;
   }

   public abstract void updateAt(int x, int y);

   /**
    * Empties both slots without calling endEffectChain, which updateEffects does when a type 102
    * slot expires.
    */
   public final void clearEffects() {
      for(int slot = 0; slot < this.effectTimers.length; ++slot) {
         this.effectTimers[slot][0] = 0L;
         this.effectTimers[slot][1] = 0L;
         this.effects[slot][0] = 0;
         this.effects[slot][1] = 0;
         this.effects[slot][2] = 0;
         this.effects[slot][3] = 0;
         this.effects[slot][4] = 0;
         this.effects[slot][5] = 0;
      }

   }

   /**
    * Shows the value already stored at slotIndex, jittered by a few pixels, then advances the
    * ring; a fourth popup reuses slot 0.
    */
   public final void pushPopup(int x, int y) {
      this.popupActive[this.slotIndex] = 1;
      this.popupFrame[this.slotIndex] = 0;
      this.popupDelay[this.slotIndex] = ANIM_FRAMES[0][0];
      this.popupX[this.slotIndex] = Game.randomInt(-2, 3) + x;
      this.popupY[this.slotIndex] = Game.randomInt(-2, 0) + y;
      ++this.slotIndex;
      if(this.slotIndex > 2) {
         this.slotIndex = 0;
      }

   }

   /**
    * A miss stores 0 in the slot but calls neither takeDamage nor any effect. On a hit, damage is
    * computed, raised to a minimum if it is not positive, adjusted by both fighters' effects, and
    * then dealt.
    */
   public final void attack(Game game, Combatant attacker) {
      this.computeHitChance(attacker);
      int roll = Game.randomInt(0, 100);
      if(roll > this.hitChance) {
         this.damageValues[this.slotIndex] = 0;
      } else {
         // Since roll is already at most hitChance, a roll below the attacker's getHitChance makes
         // the hit critical.
         if(roll >= attacker.getHitChance()) {
            attacker.hitType = 1;
            this.critFlags[this.slotIndex] = 0;
         } else {
            attacker.hitType = 3;
            this.critFlags[this.slotIndex] = 1;
         }

         switch(attacker.hitType) {
         case 1:
            this.damageValues[this.slotIndex] = (attacker.getAttackPower() - this.getDefensePower()) * Game.randomInt(80, 100) / 100;
            break;
         case 3:
            int baseDamage = (attacker.getAttackPower() - this.getDefensePower()) * Game.randomInt(80, 100) / 100;
            this.damageValues[this.slotIndex] = baseDamage * attacker.getResistance() / 100;
         }

         if(this.damageValues[this.slotIndex] <= 0) {
            // Floor for hits that armor would cancel: a random value from 1 up to the attacker's
            // level / 5 + 1, e.g. level 23 gives randomInt(1, 5).
            this.damageValues[this.slotIndex] = Game.randomInt(1, attacker.level / 5 + 1);
         }

         // This fighter's effects run first, so reductions such as case 112 act on the base damage
         // before the attacker's effects rewrite or add to it.
         this.applySelfEffects(game, attacker, this.damageValues[this.slotIndex]);
         this.applyEffects(game, attacker, this.damageValues[this.slotIndex]);
         if(this.critFlags[this.slotIndex] == 1
                 && this instanceof Monster) {
            ((Monster)this).setAnimState(1, 2, true);
         }

         this.takeDamage(this.damageValues[this.slotIndex]);
      }

   }

   public abstract void onDamaged(int amount);

   public abstract void tickEffect(int effectType);

   public abstract void onEffectEnd(int effectType);

   public void setFacing(int direction) {
      this.facing = (byte)direction;
   }

   public abstract int getHealth();

   /**
    * Stores the amount at slotIndex even when no popup follows. While hp is zero or more, it
    * reports the hit to the player, passes the negated amount to changeMp and clamps hp to
    * getMaxHp. A fighter at zero or less is clamped to 0 and onDeath runs.
    */
   public final void takeDamage(int amount) {
      this.damageValues[this.slotIndex] = amount;
      if(this.hp >= 0) {
         if(this.elementType == 1) {
            // For elementType 1 the player's feedback flag is consumed once, with the crit flag of
            // the current slot deciding the kind of feedback.
            if(Game.player.hitFeedbackPending) {
               Game.player.hitFeedbackPending = false;
               if(this.critFlags[this.slotIndex] == 1) {
                  Game.player.onHit(true);
               } else {
                  Game.player.onHit(false);
               }
            }
         } else {
            Game.player.addHitCount(1);
         }

         this.changeMp(-this.damageValues[this.slotIndex]);
         if(this.hp > this.getMaxHp()) {
            this.hp = this.getMaxHp();
         }
      }

      if(this.hp <= 0) {
         this.hp = 0;
         this.onDeath();
         // Dying at the position stored in the player's secondaryUnit sets the global bossDefeated
         // flag.
         if(this.getPosition().equals(Game.player.secondaryUnit)) {
            Game.bossDefeated = true;
         }
      }

   }

   public final void removeAttackerAt(int index) {
      this.attackers.removeElementAt(index);
   }

   public abstract void changeMp(int delta);

   /**
    * Occupied slots are gathered into effectIcons and drawn in a row centred on the fighter, 9
    * pixels apart and 9 pixels above the sprite, e.g. two icons sit at x - 9 and x. Each icon
    * bobs: its offset climbs until it passes the limit and then falls below 0, and half the offset
    * lifts the icon.
    */
   public final void drawEffects(Graphics g, int offsetX, int offsetY) {
      int x = offsetX + this.getPosition().x;
      int y = offsetY + this.getPosition().y;
      int count = 0;
      short[] icons = this.effectIcons;
      int flags = 0;

      int index;
      for(index = 0; index < 2; ++index) {
         if(this.effects[index][0] != 0) {
            icons[count++] = this.effects[index][2];
         }
      }

      for(index = 0; index < count; ++index) {
         int iconY = y - this.getSpriteHeight() - 9 - this.effects[index][3] / 2;
         if(this.effects[index][5] == 0) {
            ++this.effects[index][3];
            if(this.effects[index][3] > this.effects[index][4]) {
               this.effects[index][5] = 1;
            }
         } else {
            --this.effects[index][3];
            if(this.effects[index][3] < 0) {
               this.effects[index][5] = 0;
            }
         }

         // Type 105 icons get flag 8192 when half the offset is 1 and 16384 when it is 2; every
         // other icon is drawn with flag 0.
         if(this.effects[index][0] == 105) {
            if(this.effects[index][3] / 2 == 1) {
               flags = 8192;
            } else if(this.effects[index][3] / 2 == 2) {
               flags = 16384;
            } else {
               flags = 0;
            }

            Game.getInstance().drawStatusIcon(g, icons[index], x - count * 9 / 2 + index * 9, iconY, flags);
         } else {
            Game.getInstance().drawStatusIcon(g, icons[index], x - count * 9 / 2 + index * 9, iconY, 0);
         }
      }

   }

   public abstract int getEffectCount();

   /**
    * Public entry for applying one effect outside attack(), e.g. from skills.
    */
   public final void applyEffectWithRoll(Game game, Combatant attacker, int effectType, int amount, int effectLevel) {
      this.applyEffect(game, attacker, effectType, amount, effectLevel);
   }

   public abstract void onDeath();

   public abstract int getTargetX();

   public abstract void updateState();

   public abstract void applyItem(Unit unit, int value, boolean flag);

   /**
    * Draws each active popup lifted by its current row's rise. The character count of the value
    * centres the number, with 6, 12 or 10 pixels per character for the negative, critical and
    * normal styles.
    */
   public final void drawPopups(Graphics g, int offsetX, int offsetY) {
      for(int index = 0; index < 3; ++index) {
         if(this.popupActive[index] == 1) {
            byte rise = ANIM_FRAMES[this.popupFrame[index]][1];
            numberBuffer.append(this.damageValues[index]);
            int digits = numberBuffer.length() - 1;
            numberBuffer.setLength(0);
            if(this.damageValues[index] == 0) {
               TileLayer.setClipRect(g, this.popupX[index] - offsetX - (Game.getInstance().buttonImages[0].getWidth() >> 1), this.popupY[index] - offsetY - rise, Game.getInstance().buttonImages[0].getWidth(), Game.getInstance().buttonImages[0].getHeight());
               TileLayer.drawImageAt(g, Game.getInstance().buttonImages[0], 0, this.popupX[index] - offsetX, this.popupY[index] - offsetY - rise, 17);
            } else if(this.damageValues[index] < 0) {
               if(this.damageValues[index] == -1) {
                  TileLayer.setClipRect(g, this.popupX[index] - offsetX - (Game.getInstance().buttonImages[1].getWidth() >> 1), this.popupY[index] - offsetY - rise, Game.getInstance().buttonImages[1].getWidth(), Game.getInstance().buttonImages[1].getHeight());
                  TileLayer.drawImageAt(g, Game.getInstance().buttonImages[1], 0, this.popupX[index] - offsetX, this.popupY[index] - offsetY - rise, 17);
               } else {
                  // For a negative value the count includes the minus sign, so one is added back
                  // before centring.
                  ++digits;
                  UiKit.drawCounter(g, -this.damageValues[index], this.getPosition().x + (this.popupX[index] - offsetX) - (digits * 6 >> 1), this.getPosition().y + (this.popupY[index] - offsetY) - rise, 2, 8);
               }
            } else if(this.critFlags[index] == 1) {
               UiKit.drawCounter(g, this.damageValues[index], this.popupX[index] - offsetX - (digits * 12 >> 1), this.popupY[index] - offsetY - rise, 4, 0);
            } else {
               UiKit.drawCounter(g, this.damageValues[index], this.popupX[index] - offsetX - (digits * 10 >> 1), this.popupY[index] - offsetY - rise, 1, 0);
            }

            // When the hold counter reaches 0 the popup moves to the next row; past the last row
            // it is marked -1 and its crit flag is cleared, so the slot reads as normal when it is
            // next used.
            if(this.popupDelay[index] == 0) {
               ++this.popupFrame[index];
               if(this.popupFrame[index] >= ANIM_FRAMES.length) {
                  this.popupActive[index] = -1;
                  this.critFlags[index] = 0;
                  continue;
               }

               this.popupDelay[index] = ANIM_FRAMES[this.popupFrame[index]][0];
            }

            --this.popupDelay[index];
         }
      }

   }

   /**
    * Matches by equals, so two distinct Unit objects that compare equal count as the same
    * attacker.
    */
   public final boolean hasAttacker(Unit unit) {
      boolean found = false;

      for(int index = 0; index < this.attackers.size(); ++index) {
         if(unit.equals((Unit)this.attackers.elementAt(index))) {
            found = true;
            break;
         }
      }

      return found;
   }

   public abstract void heal(int amount);

   public abstract int getTargetY();

   /**
    * Keeps attackers free of duplicates.
    */
   public final void addAttacker(Unit unit) {
      if(!this.hasAttacker(unit)) {
         this.attackers.addElement(unit);
      }

   }

   public abstract int getAttack();

   public abstract int getSpeed();

   public abstract int getSpriteHeight();

   public abstract int getMpMax();

   public abstract int getExpGain();

   public abstract int getResistance();

   /**
    * Removes only the first equal entry; addAttacker ensures there is at most one.
    */
   public final void removeAttacker(Unit unit) {
      for(int index = 0; index < this.attackers.size(); ++index) {
         if(((Unit)this.attackers.elementAt(index)).equals(unit)) {
            this.attackers.removeElementAt(index);
            break;
         }
      }

   }

   public abstract void addExp(int amount);

   public abstract Unit getOwner();

   public abstract void endEffectChain();

   public abstract Unit getPosition();

   public abstract int getMaxHp();

   public abstract int getLevel();

   /**
    * updateState runs first on every call. An active slot calls tickEffect each time, but loses
    * one tick and deals its per-tick damage (with a popup above the sprite) only once the effect's
    * interval has passed since the last tick. A slot with no ticks left is emptied, which also
    * resets free slots each call.
    */
   public final void updateEffects(long now) {
      this.updateState();

      for(int slot = 0; slot < this.effectTimers.length; ++slot) {
         if(this.effectTimers[slot][0] > 0L) {
            this.tickEffect(this.effects[slot][0]);
            if(now - this.effectTimers[slot][1] > (long)effectDuration(this.effects[slot][0])) {
               --this.effectTimers[slot][0];
               this.effectTimers[slot][1] = now;
               if(this.effects[slot][1] > 0) {
                  this.takeDamage(this.effects[slot][1]);
                  this.pushPopup(this.getPosition().x + 0, this.getPosition().y + 0 - this.getSpriteHeight());
               }
            }
         } else {
            // Expiry of a type 102 effect must call endEffectChain, the same as when addEffect
            // overwrites one.
            if(this.effects[slot][0] == 102) {
               this.endEffectChain();
            }

            this.effects[slot][0] = 0;
            this.effects[slot][1] = 0;
            this.effects[slot][2] = 0;
            this.effects[slot][3] = 0;
            this.effects[slot][4] = 0;
            this.effects[slot][5] = 0;
         }
      }

   }
}
