public class WaveState {
	private BattleState owner;
	public int waveNo;
	public int count;
	public int delay;
	public int remaining;
	public int elapsed;
	public int interval;

	public WaveState(BattleState p_owner) {
		owner = p_owner;
	}

	/**
	 * Speedup halves the build time and uses it as the delay too, e.g. 1300 becomes 650; elapsed
	 * is reset only then.
	 */
	public boolean start(int p_waveNo, boolean p_speedup, int p_entryIdx) {
		waveNo = p_waveNo;
		interval = (waveNo == 0) ? 400 : 3190;
		count = UnitData.units[p_entryIdx].buildTime();
		delay = UnitData.units[p_entryIdx].castleHp;
		if (p_speedup) {
			count /= 2;
			delay = count;
			elapsed = 0;
		}
		remaining = delay;
		return true;
	}
}
