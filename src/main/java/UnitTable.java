/**
 * Unit names and constants, plus per-instance stat tables sized by level count.
 */
public class UnitTable {
	public static final int UNIT_ID_0 = 0;
	public static final int UNIT_ID_1 = 1;
	public static final int UNIT_ID_2 = 2;
	public static final int UNIT_ID_3 = 3;
	public static final int UNIT_ID_4 = 4;
	public static final int UNIT_ID_5 = 5;
	public static final int UNIT_ID_6 = 6;
	public static final int UNIT_ID_7 = 7;
	public static final int UNIT_ID_8 = 8;
	public static final int UNIT_ID_9 = 9;
	public static final int UNIT_ID_10 = 10;
	public static final int UNIT_ID_11 = 11;
	public static final int UNIT_ID_12 = 12;
	public static final int UNIT_ID_13 = 13;
	public static final int UNIT_ID_14 = 14;
	public static final int UNIT_ID_MAX = 14;
	public static final int UNIT_LEVEL_2 = 2;
	public static final int UNIT_COST_25 = 25;
	public static final int UNIT_COST_MAX = 25;
	public static final int UNIT_LIMIT_20 = 20;

	public static final String UNIT_NAME_0 = "步兵";
	public static final String UNIT_NAME_1 = "弓箭手";
	public static final String UNIT_NAME_2 = "轻骑兵";
	public static final String UNIT_NAME_3 = "象兵";
	public static final String UNIT_NAME_4 = "魔法师";
	public static final String UNIT_NAME_5 = "牧师";
	public static final String UNIT_NAME_6 = "圣骑士";
	public static final String UNIT_NAME_7 = "卒乌";
	public static final String UNIT_NAME_8 = "思莫哥";
	public static final String UNIT_NAME_9 = "加鲁特";
	public static final String UNIT_NAME_10 = "德伊康得拉";
	public static final String UNIT_NAME_11 = "石头人";
	public static final String UNIT_NAME_12 = "提亚麦托";
	public static final String UNIT_NAME_13 = "火龙";

	public static final int UNIT_TYPE_1 = 1;
	public static final int UNIT_TYPE_2 = 2;
	public static final int UNIT_TYPE_3 = 3;
	public static final int UNIT_TYPE_4 = 4;
	public static final int UNIT_TYPE_5 = 5;
	public static final int UNIT_TYPE_6 = 6;
	public static final int UNIT_TYPE_7 = 7;
	public static final int UNIT_TYPE_8 = 8;
	public static final int UNIT_TYPE_9 = 9;
	public static final int UNIT_TYPE_10 = 10;
	public static final int UNIT_TYPE_11 = 11;
	public static final int STAT_INDEX_0 = 0;
	public static final int STAT_INDEX_1 = 1;
	public static final int STAT_INDEX_2 = 2;
	public static final int STAT_INDEX_3 = 3;
	public static final int STAT_INDEX_4 = 4;
	public static final int STAT_INDEX_5 = 5;
	public static final int STAT_INDEX_6 = 6;
	public static final int STAT_INDEX_7 = 7;
	public static final int STAT_INDEX_8 = 8;
	public static final int STAT_INDEX_9 = 9;
			
	/**
	 * Ids are 1-based and map to the name one lower, except that 13 and 14 return UNIT_NAME_13 and
	 * UNIT_NAME_12 in that order. Id 0 and any id outside 1 to 14 return an empty string.
	 */
	public static String unitName(int unitId) {
		switch (unitId) {
		case 1:
			return UNIT_NAME_0;
		case 2:
			return UNIT_NAME_1;
		case 3:
			return UNIT_NAME_2;
		case 4:
			return UNIT_NAME_3;
		case 5:
			return UNIT_NAME_4;
		case 6:
			return UNIT_NAME_5;
		case 7:
			return UNIT_NAME_6;
		case 8:
			return UNIT_NAME_7;
		case 9:
			return UNIT_NAME_8;
		case 10:
			return UNIT_NAME_9;
		case 11:
			return UNIT_NAME_10;
		case 12:
			return UNIT_NAME_11;
		case 13:
			return UNIT_NAME_13;
		case 14:
			return UNIT_NAME_12;
		default:
			return "";
		}
	}
	
	/**单位ID */
	public int unitId;
	/**单位花费 */
	public int cost;
	/**单位最大血量 */
	public int maxHp;
	/**单位血量*/
	public int hp;
	/**单位位置 */
	public int posX;
	/**单位位置 */
	public int posY;
	/**单位所在行数 */
	public int row;
	/**单位所在列数 */
	public int col;
	/**单位是否存活 */
	public boolean alive;
	/**单位回合数 */
	public int turn;
	/**单位所在等级 */
	public int level;
	/**每个等级的属性 */
	public LevelStats[] levelStats;
	/**默认状态 */
	public Cell noneStats;
	/**默认属性 */
	public Cell defaultStats;
	/**单位属性 */
	public Cell[] unitStats;

	
	/**属性表*/
	public class LevelStats {
		public int level;
		/**血量 */
		public int hp;
		/**攻击 */
		public int attack;
		/**防御 */
		public int defense;
		/**速度 */
		public int speed;
		/**范围 */
		public int range;
		/**费用 */
		public int cost;
		public int upkeep;
	}

	
	/**
	 * With levels zero or negative, levelStats and unitStats stay null, while noneStats and
	 * defaultStats are always created. Each array slot gets its own instance.
	 */
	public UnitTable(int levels) {
		if (levels > 0) {
			this.levelStats = new LevelStats[levels];
			for (int i = 0; i < levels; i++) {
				this.levelStats[i] = new LevelStats();
			}
		}
		this.noneStats = new Cell();
		this.defaultStats = new Cell();
		if (levels > 0) {
			this.unitStats = new Cell[levels];
			for (int i = 0; i < levels; ++i) {
				this.unitStats[i] = new Cell();
			}
			return;
		}
	}
}
