/*
 * Spawns enemy units on a timer. Each update counts a tick, and once the count reaches the enemy
 * city's aiInterval it resets, rolls against aiSkipPercent, and then asks BattleState.tryAddUnit
 * for a random unit of the enemy side on a random lane.
 */
import java.util.Random;

/**
 * Plays the enemy side of a battle. Its pace comes from the enemy city's UnitData: every
 * aiInterval ticks it tries to add one of its side's units on a random lane, skipping aiSkipPercent
 * percent of the tries. It rests while finished is false, which the tutorial uses to hold it
 * during its lessons.
 */
public class AiController {
	private BattleState battle;
	private Random random;
	private int ticks;
	public boolean finished;

	public AiController(BattleState p_battle) {
		battle = p_battle;
		random = new Random();
		finished = true;
	}

	/**
	 * Side 0 has unit ids 1 to 7 and side 1 ids 8 to 14.
	 */
	public void update() {
		if (!finished) {
			return;
		}
		UnitData city = UnitData.units[battle.enemySide.side];
		ticks++;
		if (ticks < city.aiInterval) {
			return;
		}
		ticks = 0;
		if (WarOfMoon.nextPositiveInt(random) % 100 < city.aiSkipPercent) {
			return;
		}
		int firstId = battle.enemySide.index == 0 ? 1 : 8;
		// With side index 1 and an id roll of 3, this requests unit 11, and the last roll picks
		// the lane.
		battle.tryAddUnit(firstId + WarOfMoon.nextPositiveInt(random) % 7, battle.enemySide.index,
				WarOfMoon.nextPositiveInt(random) % 5);
	}
}
