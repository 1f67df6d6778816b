public class WaveState {
	private BattleState owner;
	public int sideIndex;
	public int maxHp;
	public int hp;
	public int shownHp;
	public int flashTicks;
	public int x;

	public WaveState(BattleState p_owner) {
		owner = p_owner;
	}

	/**
	 * Speedup halves the build time and uses it as the hp too, e.g. 1300 becomes 650; flashTicks
	 * is reset only then.
	 */
	public boolean start(int p_waveNo, boolean p_speedup, int p_entryIdx) {
		sideIndex = p_waveNo;
		x = (sideIndex == 0) ? 400 : 3190;
		maxHp = UnitData.units[p_entryIdx].buildTime();
		hp = UnitData.units[p_entryIdx].castleHp;
		if (p_speedup) {
			maxHp /= 2;
			hp = maxHp;
			flashTicks = 0;
		}
		shownHp = hp;
		return true;
	}
}
