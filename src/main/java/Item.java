/*
 * Loads five tables of item records from a binary resource into static parallel arrays, then
 * answers lookups either by (table, index) or by a combined id where id / 1000 is the table and id
 * % 1000 the row, so 4007 reads table 4, row 7. load must run before any accessor, and it fills
 * the tables only while names is still null. create copies one row into an Item instance, whose
 * timer, health and speed are then changed through small mutators. The other static arrays and
 * helpers hold fixed lookup data and scaling formulas.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Item
{
	public byte category;
	public byte targetId = -1;
	/**
	 * Parallel to effectIds: entry n is the amount for effect id n, and both come from the row's
	 * effect pairs in create.
	 */
	private short[] effectValues;
	public short speed = -1;
	private short[] effectIds;
	/**
	 * Per row: [0] group, [1] code or -1 when the record has none, [2] phase, [3] and [4] the high
	 * and low halves of the packed int, [5] effect count, then one (id, value) pair per effect
	 * from index 6.
	 */
	public static short[][][] stats;
	/**
	 * Per row: [0] bonus count, then one (value, extra) pair per bonus from index 1.
	 */
	public static short[][][] bonuses;
	public String name;
	public short timer;
	public int capacity;
	public short group;
	public int value;
	public short phase;
	public static byte[][] costs;
	public short typeId;
	public short price;
	public String description;
	public short health;
	public short level;
	public static String[][] names;
	public static String[][] descriptions;
	/**
	 * Time of the most recent updateTimer call made while armed; elapsed is measured from it.
	 */
	private static long lastTime;
	public static boolean timerArmed = true;
	public static long elapsed;
	public static String[] hints = {
	"金属类材料，合成物品时所需要的物品。",
	"可以镶嵌到有凹槽的装备上。",
	"强化装备时所需的材料。"
	};
	public static long timeout = 300L; 
	/**
	 * unitIds, indexes, slotStates and dropNames each have 14 entries in their first row, so
	 * position i describes the same entry in all four; the second rows are empty.
	 */
	public static final short[][] unitIds = {
		{1002,1003,1004,1005,1006,1008,1009,1010,1011,1012,1013,1014,1015,1016},
		{},
		};
	
	public static short[] indexes = {30,31,32,33,34,35,36,37,38,39,40,41,42,43};
	
	
	/**
	 * clearSlots writes -1 back into every cell here.
	 */
	public static byte[][] slotStates = {
		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
		{},
		};
	
	public static String[] dropNames = {"剧情获得","剧情获得","剧情获得","剧情获得","剧情获得","最终关拾取","北伐曹操掉落","夏侯惇掉落","貂婵掉落","张辽掉落","华容曹操掉落","夏侯渊掉落","孟获掉落","北伐吕布掉落"};
	
	public static short maxTier = 3;
	
	public static boolean isTowerType(int countryId)
	{
		// The same type values 1, 2, 3, 5 and 6 that computeAmount scales; any other value gives
		// false.
		return countryId == 1 || countryId == 6 || countryId == 2 || countryId == 3 || countryId == 5;
	}
	
	public static boolean isBonusSlot(int table,int index)
	{
		// Only table 0 qualifies, and there only from row 2 upward.
		return table == 0 && index > 1;
	}
	
	// While disarmed, re-arms once more than timeout has passed since the last armed call
	public static void updateTimer(long now)
	{
		if (!timerArmed)
		{
			elapsed = now - lastTime;
			// The test is strict: with timeout 300 and lastTime 1000, a call at 1300 stays
			// disarmed and a call at 1301 re-arms.
			if (elapsed > timeout)
			{
				timerArmed = true;
			}
		}
		else
		{
			lastTime = now;
		}
	}
	
	public static final byte[][] codeTable = {
		{79,14}
	};
	
	
	/**
	 * No bounds check: n must be 0 to 2.
	 */
	public static String getHint(int n)
	{
		return hints[n];
	}
	
	public static final short getBonusCount(int table,int index)
	{
		return bonuses[table][index][0];
	}
	
	public static final int getBonusValue(int table,int index,int n)
	{
		// Pair n starts at 1 + 2n, so bonus 1 reads its value at index 3 and getBonusExtra reads
		// its extra at index 4.
		return bonuses[table][index][1 + (n << 1)];
	}
	
	public static final short getBonusExtra(int table,int index,int n)
	{
		return bonuses[table][index][1 + (n << 1) + 1];
	}
	
	public static byte getCategory(int table,int index)
	{
		// Returns 0 for table 0 row 2, 1 for table 4 rows 0 to 5, 2 for table 4 rows 6 and up, and
		// -1 in every other case.
		int ret = -1;
		if (table == 0) {
			if (index == 2) {
				ret = 0;
			}
		}else if(table == 4)
		{
			if(index > -1 && index < 6)
				ret = 1;
			else if(index >= 6)
				ret = 2;
		}
		return (byte)ret;
	}
	
	
	
	
	public static short[] shopIds;

	/**
	 * Item id of the discount card that the shop lists first on channel 0; buying it starts the
	 * discount purchase instead of spending money.
	 */
	public static final short discountCard = 3;
	
	
	public static final short getEffectCount(int table,int index)
	{
		return stats[table][index][5];
	}
	
	
	public static final short getEffectIdAt(int table,int index,int n)
	{
		return stats[table][index][(n << 1) + 6];
	}
	
	public static final short getEffectValueAt(int table,int index,int n)
	{
		return stats[table][index][(n << 1) + 1 + 6];
	}
	
	/**
	 * With 1 in [3] and -1 in [4] the result is 0x0001FFFF, which is 131071.
	 */
	public static final int getPackedValue(int table,int index)
	{
		// The low half is a short, so it is masked to keep its sign from overwriting the high bits.
		return (stats[table][index][3] << 16 | stats[table][index][4] & 0xffff) & 0xffffffff;
	}
	
	public static final short getCost(int table,int index)
	{
		return (short)costs[table][index];
	}
	
	public static void clearSlots()
	{
		for(int i=0;i<slotStates.length;i++)
			for(int j=0;j<slotStates[i].length;j++)
			{
				slotStates[i][j] = -1;
			}
	}
	
	public static final String getName(int table,int index)
	{
		return names[table][index];
	}
	
	public static void initShopIds() {
		// Holds repeats: 4008 and 4007 each appear twice.
		shopIds = new short[]{
				1017, 1018, 1019 , 1020 , 1021, 1022, 1023,
				4009, 4008, 4008,
				4007, 4007,
				4005,
				4000, 
				4001,
				4003,
				1003, 1005, 1006, 1008};
	}
	
	private static int computeAmount(int type,int tier,int amount)
	{
		// Type 1 with tier 2 and amount 4 gives 5 * 3 * 4 = 60; types 2, 3 or 6 give 3 * 3 * 4 =
		// 36; type 5 uses integer division, so tier 0 gives 0 and tier 1 gives 1 * amount; any
		// other type gives 0.
		return type == 1 ? 5 * (tier + 1) * amount : (type == 6 || type == 3 || type == 2) ? 3 * (tier + 1) * amount : type == 5 ? (tier+2)/3 * amount : 0;
	}
	
	public static int computeBonus(int kind,int type,int tier,int amount) {
		// Kinds 1 to 5 are scaled by type and tier; every other kind passes amount through
		// unchanged.
		switch(kind){
		case 1: case 2: case 3: case 4: case 5:
			return computeAmount(type,tier,amount);
		default:
			return amount;
		}
	}
	
	public static Item create(int table,int index)
	{
		// Fails with an index error if load has not filled the row first.
		Item ret = new Item();
		
		
		short group = getGroup(table,index);
		
		short phase = getPhase(table,index);
		
		short cost = getCost(table,index);
		
		short count = getEffectCount(table,index);
		
		short[] ids = new short[count];
		
		short[] values = new short[count];
		
		for(int i=0;i<count;i++)
		{
			ids[i] = getEffectIdAt(table,index,i);
			values[i] = getEffectValueAt(table,index,i);
		}
			
		// The table number is stored as typeId and the row index as level, so an Item keeps its
		// source row.
		ret.init(group,phase,table,index,getName(table,index),getDescription(table,index),getPackedValue(table,index),ids,values,cost);
		
		ret.category = getCategory(table,index);
		
		return ret;
		
	}
	
	public static final short getPhase(int table,int index)
	{
		return stats[table][index][2];
	}
	
	public static final short getGroup(int table,int index)
	{
		return stats[table][index][0];
	}
	
	public static final String getDescription(int table,int index)
	{
		return descriptions[table][index];
	}
	
	private void init(int group,int phase,int typeId,int level,String name,String description,int value,short[] effectIds,short[] effectValues,int price)
	{
		this.group = (short)group;
		this.phase = (short)phase;
		this.typeId = (short)typeId;
		this.level = (short)level;
		this.name = name;
		this.description = description;
		this.value = value;
		this.effectIds = effectIds;
		this.effectValues = effectValues;
		this.price = (short)price;
	}
	
	public static boolean isAdvanced(int type)
	{
		return type == 4;
	}
	
	public static final int getPackedStatById(int id)
	{
		// 4009 unpacks table 4, row 9.
		return getPackedValue(id / 1000, id % 1000);
	}
	

	public final void advanceTimer()
	{
		// timer is a short, so incrementing past 32767 wraps to -32768.
		this.timer++;
	}
	

	public final void setHealth(int amount)
	{
		this.health = (short)amount;
	}
	

	public final void setTimer(int amount)
	{
		this.timer = (short)amount;
	}
	

	public final void decrementTimer()
	{
		this.timer--;
		if (this.timer < 0)
		{
			this.timer = 0;
		}
	}
	

	/**
	 * effectIds is set only by create and cleared by reset, so this and the other effect getters
	 * need an Item built by create and not reset since.
	 */
	public final int getEffectTotal()
	{
		return this.effectIds.length;
	}
	

	public final int getEffectAmount(int n)
	{
		return this.effectValues[n];
	}
	

	/**
	 * Numeric fields such as group, value and timer keep their values; only the strings, the
	 * effect arrays and targetId are cleared.
	 */
	public final void reset()
	{
		this.name = null;
		this.description = null;
		this.effectIds = null;
		this.effectValues = null;
		this.targetId = -1;
	}
	

	public final int getEffectKey(int n)
	{
		return this.effectIds[n];
	}
	

	public final void addHealth(int amount)
	{
		// The compound assignment narrows to short, so totals outside the short range wrap.
		this.health += amount;
	}
	

	public final void setSpeed(int amount)
	{
		this.speed = (short)amount;
	}
	
	public static final short getPhaseById(int id)
	{
		return stats[id / 1000][id % 1000][2];
	}
	
	public static final String getNameById(int id)
	{
		return names[id / 1000][id % 1000];
	}
	
	public static final short getEffectId(int id,int n)
	{
		return stats[id / 1000][id % 1000][(n << 1) + 6];
	}
	
	public static final int getEffectValue(int id,int n)
	{
		return stats[id / 1000][id % 1000][(n << 1) + 1 + 6];
	}
	
	public static final short getEffectCountById(int id)
	{
		return stats[id / 1000][id % 1000][5];
	}

	/**
	 * An enhance stone's success rate in tenths (100 always succeeds): the code column of its row.
	 */
	public static final short enhanceRate(int id)
	{
		return stats[id / 1000][id % 1000][1];
	}

	public static String getCodeFor(int type)
	{
		return type == 1 ? "`c325de0" : type == 2 ? "`c1850ad" : type == 3 ? "`c063172" : type == 4 ? "`cdf08ff" : type == 5 ? "`cb200cc" : type == 6 ? "`c8b009f" : type == 7 ? "`cea4209" : type == 8 ? "`ce12f00" : type == 9 ? "`cc5120e" : type == 10 ? "`ca6001e" : "`c000000";
	}
	
	/**
	 * Seven rows share the first twelve entries; in row r the last six are 2000+r to 2002+r and
	 * 3000+r to 3002+r.
	 */
	public static short[][] skillTable = new short[][]
	{
		{0,1,2,4000,4001,4002,4003,4004,4005,4006,4007,4008,2000,2001,2002,3000,3001,3002},
		{0,1,2,4000,4001,4002,4003,4004,4005,4006,4007,4008,2001,2002,2003,3001,3002,3003},
		{0,1,2,4000,4001,4002,4003,4004,4005,4006,4007,4008,2002,2003,2004,3002,3003,3004},
		{0,1,2,4000,4001,4002,4003,4004,4005,4006,4007,4008,2003,2004,2005,3003,3004,3005},
		{0,1,2,4000,4001,4002,4003,4004,4005,4006,4007,4008,2004,2005,2006,3004,3005,3006},
		{0,1,2,4000,4001,4002,4003,4004,4005,4006,4007,4008,2005,2006,2007,3005,3006,3007},
		{0,1,2,4000,4001,4002,4003,4004,4005,4006,4007,4008,2006,2007,2008,3006,3007,3008},
	};
	
	public static void load(String path)
	{
		// The tables are allocated before any read, so after a failed read names is already set
		// and a later call does not load again.
		if (names == null)
		{
			names = new String[5][];
			descriptions = new String[5][];
			costs = new byte[5][];
			stats = new short[5][][];
			bonuses = new short[5][][];
			try (DataInputStream in = new DataInputStream(Game.openResource(path)))
			{
				for (int table = 0; table < 5; table++)
				{
					// Each table starts with a short row count, followed by that many records read
					// in order.
					short count = in.readShort();
					names[table] = new String[count];
					descriptions[table] = new String[count];
					costs[table] = new byte[count];
					stats[table] = new short[count][];
					bonuses[table] = new short[count][];
					for (int index = 0; index < count; index++)
					{
						names[table][index] = in.readUTF();
						
						boolean hasDescription = in.readBoolean();
						// When the flag is false the description stays null.
						if (hasDescription)
							descriptions[table][index] = in.readUTF();
						
						short group = in.readShort();
						
						short phase = in.readShort();
						
						// Stored as a short in the stream but kept as a byte, so only values from
						// -128 to 127 survive unchanged.
						costs[table][index] = (byte)in.readShort();
						
						int packed = in.readInt();
						
						boolean hasCode = in.readBoolean();
						short code = -1;
						if (hasCode)
							code = in.readShort();
						
						// Counts are single signed bytes, so a row holds at most 127 bonus pairs
						// and 127 effect pairs.
						short bonusCount = (short)in.readByte();
						
						bonuses[table][index] = new short[1 + (bonusCount << 1)];
						bonuses[table][index][0] = bonusCount;
						for (int j = 0; j < bonusCount; j++)
						{
							bonuses[table][index][1 + (j << 1)] = in.readShort();
							bonuses[table][index][1 + (j << 1) + 1] = in.readShort();
						}
						short effectCount = (short)in.readByte();
						stats[table][index] = new short[6 + (effectCount << 1)];
						stats[table][index][0] = group;
						stats[table][index][1] = code;
						stats[table][index][2] = phase;
						// The int is split into two shorts so it fits the short row;
						// getPackedValue joins them again.
						stats[table][index][3] = (short)((packed & 0xffff0000) >> 16);
						stats[table][index][4] = (short)(packed & 0xffff);
						stats[table][index][5] = effectCount;
						for (int j = 0; j < effectCount; j++)
						{
							// Effect ids are stored as bytes in the stream and widened to short.
							stats[table][index][6 + (j << 1)] = (short)in.readByte();
							stats[table][index][6 + (j << 1) + 1] = in.readShort();
						}
					}
				}
			}
			catch (IOException e)
			{
				// A read error is printed and swallowed, so rows past the failure stay null and
				// later lookups on them fail.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Linear search on column 0 of codeTable, returning column 1 of the first match, or -1 when no
	 * row matches.
	 */
	public static byte lookupCode(int key)
	{
		for (int n=0;n<codeTable.length;n++)
		{
			if (key == codeTable[n][0])
				return codeTable[n][1];
		}
		return -1;
	}
}
