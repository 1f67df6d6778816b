/**
 * Holds one unit type's base numbers, its per-level combat stats and its animation cells, plus a
 * static lookup from unit id to display name. The constructor sizes levelStats and skillAnims from
 * the same level count, so level index i is valid in both or in neither. LevelStats is an inner,
 * non-static class, so each instance belongs to the UnitTable whose constructor creates it.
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
	 * Id n gives UNIT_NAME_(n-1) for 1 to 12, but 13 gives UNIT_NAME_13 and 14 gives UNIT_NAME_12.
	 * Id 0 and any id outside 1 to 14 give an empty string.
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
	/**单位占用人口 */
	public int population;
	/**单位生产时间 */
	public int buildTicks;
	/**单位伤害表类别 */
	public int damageClass;
	/**单位半径 */
	public int radius;
	/**单位最大血量 */
	public int maxHp;
	/**单位移动速度 */
	public int speed;
	/**单位是否占领据点 */
	public boolean capturesSlots;
	/**状态标记高度 */
	public int markerHeight;
	/**生产所需的标志位 */
	public int requiredBits;
	/**每个技能的属性 */
	public LevelStats[] levelStats;
	/**站立与移动动画 */
	public Cell moveAnim;
	/**死亡动画 */
	public Cell deathAnim;
	/**技能动画 */
	public Cell[] skillAnims;

	
	/**属性表*/
	public class LevelStats {
		public int kind;
		/**射程 */
		public int reach;
		/**攻击 */
		public int attack;
		/**命中后的冷却 */
		public int cooldown;
		/**没有目标时的等待 */
		public int retryTicks;
		/**投射物编号 */
		public int missionId;
		/**费用 */
		public int cost;
		public int soundId;
	}

	
	/**
	 * With levels zero or negative, levelStats and skillAnims stay null, while moveAnim and
	 * deathAnim are always created. Each array slot gets its own instance.
	 */
	public UnitTable(int levels) {
		if (levels > 0) {
			this.levelStats = new LevelStats[levels];
			for (int i = 0; i < levels; i++) {
				this.levelStats[i] = new LevelStats();
			}
		}
		this.moveAnim = new Cell();
		this.deathAnim = new Cell();
		if (levels > 0) {
			this.skillAnims = new Cell[levels];
			for (int i = 0; i < levels; ++i) {
				this.skillAnims[i] = new Cell();
			}
			return;
		}
	}
}
