/**
 * Configures a Monster from the typeId of its cell: setupUnit sets shared sight, interval,
 * knockback and range values, maps typeId to a unit type with lookupSlot and stores it in width,
 * then lets applyUnitType overwrite stats for that type. Order matters: applyUnitType runs after
 * the shared values so its own settings win, and setScale and resetState come last, once every
 * stat is in place. Types 3 and 4 also register the monster as Game.player.monster.
 */
public final class UnitSetup
{
    public static int computeHealth(int lvl)
    {
        // A linear rule, so level 4 gives 130; applyUnitType stores the result in cooldown,
        // sometimes scaled by a percentage.
        return (lvl * 25) + 30;
    }
    
    private static int computeCooldown(int lvl)
    {
        // Level 1 gives 0 and level 5 gives 80; the result goes to mp.
        return ((lvl - 1) * 20);
    }
    
    public static void setupUnit(Monster e,int level,int mode)
    {
        Monster myActor=e;
        myActor.behaviorMode=(byte)mode;
        // lookupSlot gives 0 for any unmapped typeId, and applyUnitType has no case 0, so such a
        // monster keeps only the shared values set here.
        int id=lookupSlot(myActor.cell.typeId);myActor.width=id;
        myActor.setSightNear(112);
        myActor.setSightFar(112);
        myActor.setInterval(300);
        myActor.setKnockback(30);
        myActor.attackRange=96;
        applyUnitType(myActor, level, id);
    	myActor.setScale(4);
    	myActor.resetState();
    }
    
    public static void applyUnitType(Monster myActor,int level,int unitType)
    {
        // Taken from stats[1] of the cell before the switch; some cases use it to choose mana or a
        // health override.
        int _indexes=myActor.cell.stats[1];
        myActor.faction=10;
        myActor.team=150;
        
        switch (unitType)
        {
            case 1:
                if(myActor.classType == 4)
                {
                      // level is cast to byte, so values above 127 wrap; the health formulas then
                      // read the byte field while spawnTimer reads the int parameter.
                      myActor.level=(byte)level;
                      // The base health is (level - 1) * 250 + 1250; with classType 4 it is
                      // tripled, so level 3 gives 1750 * 3 = 5250. The same value is written to
                      // dodgeRate.
                      myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 250 + 1250)*3);
                      myActor.spawnTimer=( + (myActor.level*3));
                      myActor.cooldown=(computeHealth(level));
                      myActor.mp=(computeCooldown(level));
                      myActor.setInterval(-1);
                      myActor.setKnockback(100);
                }else
                {
                      myActor.level=(byte)level;
                      myActor.hp=(myActor.dodgeRate = (myActor.level - 1) * 250 + 1250);
                      myActor.spawnTimer=( + (2*level));
                      myActor.cooldown=(computeHealth(level));
                      myActor.mp=(computeCooldown(level));
                }
                
                myActor.magicPower=(80);
                myActor.levelCode=(byte) (0);
                myActor.defaultState=((byte) 4);
                myActor.shiftAmount=((byte) 1);
                myActor.applyStatusTick((short) 21, (short) 18);
                myActor.setMode(0);
                myActor.setBox(-11, -36, 10,0);
                break;
            case 2:
            	myActor.level=(byte)level;
                if(myActor.classType == 4)
                {
                     myActor.level=(byte)level;
                     myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 250 + 1250)*3);
                     myActor.spawnTimer=( + (level*3));
                     myActor.cooldown=(computeHealth(level));
                     myActor.mp=(computeCooldown(level));
                     myActor.setInterval(-1);
                     myActor.setKnockback(100);
                }else
                {
                     myActor.level=(byte)level;
                     // Non-class-4 monsters of this type get 80% of the base, so level 3 gives
                     // 1750 * 80 / 100 = 1400.
                     myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 250 + 1250)*80/100);
                     myActor.spawnTimer=( + (level*2));
                     myActor.cooldown=(computeHealth(level));
                     myActor.mp=(computeCooldown(level));
                }
            	myActor.magicPower=(80);
                myActor.levelCode=(byte) (0);
                myActor.defaultState=((byte) 5);
                myActor.shiftAmount=((byte) 2);
                // Half the time on average the facing is set to (13 << 3) | 5 = 109, which packs
                // 13 above the low three bits and 5 in them; otherwise the facing is left as it
                // was.
                if(Game.randomInt(0, 100)<50){
                    myActor.setFacing((((byte) 13) << 3) | ((byte) 5));
                   }
                myActor.applyStatusTick((short) 80, (short) 72);
                myActor.setSightNear(96);
                myActor.setSightFar(112);
                myActor.setMode(0);
                myActor.setBox(-11, -36, 10,0);
                break;
            case 3:
            	// This and the cases after it raise level by 2 before anything reads it, so a
            	// level-1 request yields level 3.
            	level += 2;
            	myActor.level=(byte)level;
            	// At level 3 (from a request of 1): (2 * 120) * 40 + 50 = 9650; cooldown is then
            	// computeHealth(3) * 110 / 100 = 115.
            	myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 120 )*40+50);
            	myActor.spawnTimer=( + (level*3));
                myActor.cooldown=((computeHealth(level)*110)/100);
                myActor.mp=(computeCooldown(level));
            	myActor.setInterval(-1);
                myActor.setKnockback(100);
            	myActor.magicPower=(100);
            	myActor.levelCode=(byte) (0);
                myActor.defaultState=((byte) 2);
                myActor.shiftAmount=((byte) 1);
                myActor.setFacing((((byte) 13) << 3) | ((byte) 3));
                myActor.applyStatusTick((short) 40, (short) 30);
                myActor.setSightNear(480);
                myActor.setSightFar(480);
                myActor.setMode(0);
                myActor.setBox(-21, -49, 25,0);
            	// classType is forced to 4 only after the stats above are set, so it does not
            	// affect this call's health formula.
            	myActor.classType=((byte) 4);
                // Column value 2 selects mana 1010; any other value gives 1014.
                if(_indexes==2)
                	myActor.mana=((short) 1010);
                else
                	myActor.mana=((short) 1014);
                Game.player.monster=myActor;
            	break;
            case 4:
            	level += 2;
            	myActor.level=(byte)level;
            	// The same form as the other raised-level cases with a different multiplier: level
            	// 3 gives 200 * 90 + 50 = 18050; cases 5, 6 and 7 use 40, 80 and 160, giving 8050,
            	// 16050 and 32050.
            	myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 100 )*90+50);
            	myActor.spawnTimer=( + (level*3));
            	myActor.cooldown=((computeHealth(level)*120)/100);
                myActor.mp=(computeCooldown(level));
                myActor.setFacing((((byte) 13) << 3) | ((byte) 0));
            	myActor.setInterval(-1);
            	myActor.setSightNear(480);
                myActor.setSightFar(480);
            	myActor.attackRange=(480);
            	myActor.setKnockback(100);
            	myActor.magicPower=(80);
            	myActor.levelCode=(byte) (0);
                myActor.defaultState=((byte) 2);
                myActor.shiftAmount=((byte) 1);
                myActor.applyStatusTick((short) 21, (short) 18);
                myActor.setMode(0);
                myActor.setBox(-21, -43, 21,1);
            	myActor.classType=((byte) 4);
            	myActor.mana=((short) 1015);
                Game.player.monster=myActor;
            	break;
            case 5:
            	level += 2;
            	myActor.level=(byte)level;
            	myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 100 )*40+50);
            	myActor.spawnTimer=( + (level*3));
            	myActor.cooldown=((computeHealth(level)*150)/100);
                myActor.mp=(computeCooldown(level));
            	myActor.setInterval(-1);
            	myActor.setKnockback(100);
            	myActor.magicPower=(80);
            	myActor.levelCode=(byte) (0);
                myActor.defaultState=((byte) 0);
                myActor.shiftAmount=((byte) 1);
                myActor.applyStatusTick((short) 21, (short) 18);
                myActor.setMode(0);
                myActor.setBox(-20, -53, 21,0);
            	myActor.mana=((short) 1011);
            	break;
            case 6:
            	level += 2;
            	myActor.level=(byte)level;
            	myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 100 )*80+50);
            	myActor.spawnTimer=( + (level*3));
            	myActor.cooldown=((computeHealth(level)*130)/100);
                myActor.mp=(computeCooldown(level));
            	myActor.magicPower=(100);
    		 	myActor.levelCode=(byte) (0);
            	myActor.setInterval(-1);
    		 	myActor.defaultState=((byte) 2);
                myActor.shiftAmount=((byte) 1);
                myActor.setFacing((((byte) 13) << 3) | ((byte) 1));
                myActor.applyStatusTick((short) 48, (short) 40);
                myActor.setMode(0);
                myActor.setBox(-22, -59, 22,3);
                myActor.setSightNear(112);
                myActor.setSightFar(128);
                myActor.attackRange=(96);
                myActor.setKnockback(100);
            	// Column value 6 selects mana 1013; anything else 1009.
            	if(_indexes==6)
            		myActor.mana=((short) 1013);
            	else
            		myActor.mana=((short) 1009);
            	break;
            case 7:
            	level += 2;
            	myActor.level=(byte)level;
            	myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 100 )*160+50);
            	myActor.spawnTimer=( + (level*3));
            	myActor.cooldown=((computeHealth(level)*130)/100);
                myActor.mp=(computeCooldown(level));
            	myActor.setInterval(-1);
            	myActor.setKnockback(100);
            	myActor.magicPower=(100);
    		 	myActor.levelCode=(byte) (0);
    		 	myActor.defaultState=((byte) 0);
                myActor.shiftAmount=((byte) 1);
                myActor.setFacing((((byte) 14) << 3) | ((byte) 1));
                myActor.applyStatusTick((short) 64, (short) 56);
                myActor.setSightNear(80);
                myActor.setSightFar(70);
                myActor.setMode(0);
                myActor.setBox(-22, -63, 30,1);
            	myActor.mana=((short) 1016);
            	break;
            case 10:
                myActor.level=(byte)level;
        		// The classType check comes before the level bump, and only the class-4 branch
        		// adds 2 to level.
        		if (myActor.classType==4)
        		{
        		   level += 2;
        		   myActor.level=(byte)level;
        		   myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 100 )*50+50);
        		   myActor.spawnTimer=( + (level*3));
        		   myActor.cooldown=((computeHealth(level)*110)/100);
                   myActor.mp=(computeCooldown(level));
        		   myActor.setFacing((((byte) 13) << 3) | ((byte) 3));
        		   myActor.setInterval(-1);
        		   myActor.setSightNear(96);
                   myActor.setSightFar(112);
        		   myActor.attackRange=(80);
        		   myActor.setKnockback(100);
        		   // mana is assigned here only when the column is 4; otherwise it keeps whatever
        		   // value it already had.
        		   if(_indexes==4)
        			   myActor.mana=((short) 1012);
        		   // Column value 0 replaces the health just set with five times the base formula:
        		   // at level 3, 1750 * 5 = 8750.
        		   if(_indexes==0)
        			   myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 250 + 1250)*5);
        		}else
        		{
        		   myActor.level=(byte)level;
                   // Outside class 4 this type gets three times the base health and 90% of
                   // computeHealth as cooldown.
                   myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 250 + 1250)*3);
                   myActor.spawnTimer=( + (2*level));
                   myActor.cooldown=((computeHealth(level)*90)/100);
                   myActor.mp=(computeCooldown(level));
        		}
                myActor.magicPower=(100);
    		 	myActor.levelCode=(byte) (0);
    		 	myActor.defaultState=((byte) 4);
                myActor.shiftAmount=((byte) 1);
                myActor.applyStatusTick((short) 26, (short) 56);
                myActor.setSightNear(80);
                myActor.setSightFar(96);
                myActor.setMode(0);
                myActor.setBox(-30, -57, 29,1);
            	break;
            case 12:
                myActor.level=(byte)level;
                myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 250 + 1250)*3);
                myActor.spawnTimer=( + (2*level));
                myActor.cooldown=((computeHealth(level)*120)/100);
                myActor.mp=(computeCooldown(level));
                myActor.magicPower=(100);
                myActor.levelCode=(byte) (0);
     		 	myActor.defaultState=((byte) 1);
                myActor.shiftAmount=((byte) 1);
                myActor.pollInterval= 1500;
                // 24 >> 1 passes 12.
                myActor.setBox(-12, -54, 24>> 1,7);
                myActor.initStance=((byte) 15);
                // This second assignment replaces the 1500 set above, so the value kept is 2500.
                myActor.pollInterval=(2500);
                myActor.setInterval(-1);
                break;
            case 13:
                myActor.level=(byte)level;
                myActor.hp=(myActor.dodgeRate = ((myActor.level - 1) * 250 + 1250)*2);
                myActor.spawnTimer=( + (2*level));
                myActor.cooldown=((computeHealth(level)*130)/100);
                myActor.mp=(computeCooldown(level));
                myActor.magicPower=(100);
                myActor.levelCode=(byte) (0);
                myActor.defaultState=((byte) 1);
                myActor.shiftAmount=((byte) 1);
                myActor.setBox(-12, -54, 24>> 1,7);
                myActor.initStance=((byte) 16);
                // The interval is randomInt(3, 6) thousands, drawn once per setup.
                myActor.pollInterval=( Game.randomInt(3,6))*1000;
                myActor.setInterval(-1);
                break;
            default:
                 // Unmatched types change nothing here, so the monster keeps the values set by
                 // setupUnit.
                 break;
        }
    }
    
    
    public static final int lookupSlot(int _ctypeId) {
		// Maps typeId 8→1, 9→2, 10→10, 11→4, 12→3, 13→7, 14→5, 15→6, 21→12 and 22→13; any other id
		// gives 0.
		return _ctypeId == 9 ? 2 : _ctypeId == 10 ? 10 : _ctypeId == 12 ? 3 : _ctypeId == 14 ? 5 : _ctypeId == 15 ? 6 : _ctypeId == 11 ? 4 : _ctypeId == 8 ? 1 : _ctypeId == 13 ? 7 : _ctypeId == 22 ? 13 : _ctypeId == 21 ? 12 : 0;
	}
}
