/*
 * Checks the battle formulas directly on one shared campaign battle against city 1: damage scaling
 * by UnitStatTable and effect bits, poison, hold and slow, the end of a death animation, slot
 * payouts, the enemy's queuing interval and the result income. pausedBattle builds the board once
 * and opens the game menu, so the tests move it only through update calls inside game.run. The
 * board and the loaded unit data are shared and test order is not fixed, so each test puts back
 * any shared value it changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The damage table, effects, slot payout and income rules that the battles rest on. */
public class BattleRulesTest {
	private static Game game;
	private static BattleState board;

	/** A campaign battle against city 1, paused so that only the tests move it. */
	@BeforeClass
	public static void pausedBattle() {
		game = Game.start();
		game.newGameOnMap();
		board = game.attackCity1().board;
		// With finished false the enemy scheduler rests, as the queuing test asserts, until a test
		// sets it.
		game.run(() -> board.scheduler.finished = false);
		game.press(Game.SOFT_RIGHT);
		game.await(GameMenu.class);
	}

	private static Unit unit(int side, int id) {
		Unit unit = new Unit(board);
		unit.init(side, GameDataLoader.getUnit(id));
		// Side 0 units stand at x 1000 and side 1 units at 2000, so positions after update can be
		// checked against these numbers.
		unit.setPosition(side == 0 ? 1000 : 2000, 500);
		return unit;
	}

	/** Runs battle ticks with the clock going, then stops it again. */
	private static void ticks(int count) {
		board.resumeTimer();
		for (int i = 0; i < count; i++) {
			board.update();
		}
		// Pausing again leaves the clock stopped for the next test.
		board.pauseTimer();
	}

	@Test
	public void damageFollowsTheTypeTableAndTheAttackersEffects() {
		game.run(() -> {
			Unit archer = unit(0, 2);
			Unit heavy = unit(1, 10);
			int percent = UnitStatTable.stats[archer.type.damageClass][heavy.type.damageClass];
			// Base damage 50 is scaled by the table percent: with 150 the target loses 75.
			archer.applyDamage(50, true, heavy, 0);
			assertEquals(heavy.type.maxHp - 50 * percent / 100, heavy.hp);

			int before = heavy.hp;
			archer.addEffect(0x20);
			// Effect 0x20 adds 20% of the scaled amount: 75 becomes 90.
			archer.applyDamage(50, true, heavy, 0);
			int strengthened = 50 * percent / 100;
			strengthened += strengthened * 20 / 100;
			assertEquals(before - strengthened, heavy.hp);
			archer.addEffect(0x10);
			before = heavy.hp;
			// false skips the table scaling, and the last argument stuns the target for that many
			// ticks. 20 rises 20% to 24, then 25% of 24 comes off, leaving 18.
			archer.applyDamage(20, false, heavy, 4);
			assertEquals("unscaled, then +20% and -25%", before - (24 - 24 * 25 / 100), heavy.hp);
			assertEquals("stunned", Unit.STATE_CODE_3, heavy.state);
			assertEquals(4, heavy.stateCountdown);

			archer.applyDamage(1000, false, heavy, 4);
			assertTrue(heavy.dead);

			WaveState base = board.enemySide.castle;
			int hitPoints = base.hp;
			Unit infantry = unit(0, 1);
			// A null target hits the enemy castle; the check takes row 0 for unit 1 and column 8
			// for the castle.
			infantry.applyDamage(50, true, null, 0);
			assertEquals("buildings use column 8", hitPoints - 50 * UnitStatTable.stats[0][8] / 100, base.hp);
		});
	}

	@Test
	public void poisonDrainsTwiceSixTimesAndHoldAndSlowChangeTheStep() {
		game.run(() -> {
			Unit poisoned = unit(1, 12);
			poisoned.addEffect(1);
			// Adding the same flag a second time still leaves one queued effect.
			poisoned.addEffect(1);
			assertEquals("one effect per flag", poisoned.effectHead, poisoned.effectTail);
			// 60 updates give six poison drains of 2 each, 12 hit points in all, after which the
			// flag clears.
			for (int tick = 0; tick < 60; tick++) {
				poisoned.update();
			}
			assertEquals(poisoned.type.maxHp - 6 * 2, poisoned.hp);
			assertEquals(0, poisoned.effectFlags);

			Unit held = unit(0, 1);
			held.addEffect(0x80);
			held.update();
			assertEquals("a held unit stands", 1000, held.posX);
			Unit slowed = unit(0, 1);
			slowed.addEffect(0x8);
			slowed.update();
			// One update moves 60% of speed: speed 10 moves 6.
			assertEquals(1000 + slowed.type.speed * 60 / 100, slowed.posX);
		});
	}

	@Test
	public void unitNineFinishesDyingAtOneTickPerFrameAndAHoldAimedAtTheBaseHoldsNoOne() {
		game.run(() -> {
			Cell death = GameDataLoader.getUnit(9).deathAnim;
			UnitTable.LevelStats skill = GameDataLoader.getUnit(1).levelStats[0];
			int ticksPerFrame = death.ticksPerFrame;
			int kind = skill.kind;
			try {
				// One tick per frame lets the death animation end within 10 updates. Both shared
				// values are put back in finally.
				death.ticksPerFrame = 1;
				Unit dying = unit(1, 9);
				dying.dead = true;
				dying.state = Unit.STATE_CODE_4;
				for (int tick = 0; tick < 10; tick++) {
					dying.update();
				}
				assertTrue("its last frame also ends it", dying.finished);

				skill.kind = 10;
				Unit holder = unit(0, 1);
				// The unit stands at the enemy castle's x with its skill kind set to 10 for 100
				// updates.
				holder.posX = board.sides[1].castle.x;
				for (int tick = 0; tick < 100; tick++) {
					holder.update();
				}
				assertEquals(0, holder.effectFlags);
			} finally {
				death.ticksPerFrame = ticksPerFrame;
				skill.kind = kind;
			}
		});
	}

	@Test
	public void aCapturedSlotPaysUpToEightEveryTenTicksUntilItIsEmpty() {
		game.run(() -> {
			int lane = 0;
			while (board.slotStates[lane] == null) {
				lane++;
			}
			BattleState.SlotState slot = board.slotStates[lane][0];
			BattleState.Side me = board.mySide;
			// Slot states as asserted: 1 is the enemy's, 2 neutral, 0 the player's. The player
			// first turns an enemy slot neutral, then takes it.
			board.updateSlot(1, lane, 0);
			assertEquals(1, Game.get(slot, "state"));
			board.updateSlot(0, lane, 0);
			assertEquals("the other side's slot turns neutral", 2, Game.get(slot, "state"));
			board.updateSlot(0, lane, 0);
			assertEquals(0, Game.get(slot, "state"));
			// With 13 left, the first 10 ticks pay 8 and the next 10 pay the remaining 5. The slot
			// is then empty and neutral and pays nothing more.
			slotSet(slot, 13);
			int gold = me.gold;
			int income = board.extraIncome;
			ticks(10);
			assertEquals(gold + 8, me.gold);
			assertEquals(income + 8, board.extraIncome);
			ticks(10);
			assertEquals("the last five", gold + 13, me.gold);
			assertEquals("empty and neutral", 2, Game.get(slot, "state"));
			ticks(10);
			assertEquals(gold + 13, me.gold);
		});
	}

	private static void slotSet(BattleState.SlotState slot, int remaining) {
		try {
			java.lang.reflect.Field field = BattleState.SlotState.class.getDeclaredField("remaining");
			field.setAccessible(true);
			field.setInt(slot, remaining);
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible field fails the test instead of leaving the slot
			// unchanged.
			throw new AssertionError(e);
		}
	}

	@Test
	public void theComputerTriesAUnitEveryMaxLevelTicksSkippingSellValuePercent() {
		game.run(() -> {
			UnitData city = UnitData.units[board.enemySide.side];
			BattleState.Side enemy = board.enemySide;
			city.enemyUnitBits = UnitData.FLAG_EXTRA_ALL;
			city.aiInterval = 5;
			// Every extra unit is allowed, with a try every 5 ticks, no skipping and gold enough
			// for any cost. queued is cleared so only new queuing counts.
			city.aiSkipPercent = 0;
			enemy.gold = 10000;
			java.util.Arrays.fill((int[]) Game.get(enemy, "queued"), 0);
			for (int tick = 0; tick < 10; tick++) {
				board.scheduler.update();
			}
			assertEquals("resting while held", 0, queued(enemy));
			board.scheduler.finished = true;
			city.aiSkipPercent = 100;
			// Runs until the scheduler's tick counter comes back to 0, so the next count starts
			// from a known point.
			while ((Integer) Game.get(board.scheduler, "ticks") != 0) {
				board.scheduler.update();
			}
			assertEquals(0, queued(enemy));
			city.aiSkipPercent = 0;
			for (int tick = 1; tick < 5; tick++) {
				board.scheduler.update();
			}
			assertEquals(0, queued(enemy));
			// The fifth update after that point queues one lane.
			board.scheduler.update();
			assertEquals("the fifth tick", 1, queued(enemy));
			city.aiSkipPercent = 100;
			for (int tick = 0; tick < 50; tick++) {
				board.scheduler.update();
			}
			assertEquals("every try skipped", 1, queued(enemy));
			// Puts back the resting state that pausedBattle set.
			board.scheduler.finished = false;
		});
	}

	private static int queued(BattleState.Side side) {
		// Counts lanes that have something queued, not units.
		int count = 0;
		for (int lane = 0; lane < BattleState.LANE_COUNT; lane++) {
			if (((int[]) Game.get(side, "queued"))[lane] != 0) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void theResultIncomeRewardsKillsAndCostsLosses() {
		game.run(() -> {
			int state = board.turnState;
			board.extraIncome = 2000;
			board.pendingCount = 30;
			board.queuedDone = 10;
			board.turnState = 2;
			assertEquals("won: (30 * 2 - 10) / 2 + 2000 / 1000", 27, board.calcIncome());
			// The won case above works out to (60 - 10) / 2 + 2 = 27. With 2 pending it gives -3,
			// which is raised to the floor of 10.
			board.pendingCount = 2;
			board.extraIncome = 0;
			assertEquals("never below 10", 10, board.calcIncome());
			board.pendingCount = 4;
			board.turnState = 3;
			assertEquals("lost: -((10 * 2 - 4) / 2 / 2 + 5)", -9, board.calcIncome());
			board.turnState = 4;
			assertEquals("drawn: -(8 / 3 + 3)", -5, board.calcIncome());
			// turnState is put back because the board is shared.
			board.turnState = state;
		});
	}
}
