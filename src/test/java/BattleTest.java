/*
 * Drives a whole campaign battle by key presses. It checks queuing, cancelling and the four
 * refusal messages, then has light cavalry take a slot that pays gold. Next, an infantry unit
 * meets an enemy unit in the same lane. After a win, city 1 changes owner. A second battle, begun
 * with the player's castle at 1 hit point, is lost, and the target city stays with the enemy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
	private Game game;
	private BattleState board;
	private TutorialScene scene;

	private String pressForMessage(int key) {
		// Clears the message first so an old one can't pass the check; the result is null if the
		// key shows none.
		game.run(() -> scene.hud.message = null);
		game.press(key);
		return scene.hud.message;
	}

	@Test
	public void unitsAreQueuedWalkFightCaptureSlotsAndTheBattleIsWonOrLost() {
		game = Game.start();
		CityMapScreen map = game.newGameOnMap();
		game.run(() -> {
			map.alarmChance = 0;
			UnitData.units[0].flags = UnitData.FLAG_EIGHT;
		});
		scene = game.attackCity1();
		board = scene.board;
		game.run(() -> board.scheduler.finished = false);
		assertEquals("troop mode", BattleState.PHASE_BATTLE, board.phase);
		BattleState.Side me = board.mySide;

		int gold = me.gold;
		game.press(Game.digit(1));
		// Digit 1 queues unit 1 on lane 2, where the cursor starts.
		assertEquals("queued on the cursor's lane", 1, me.queued[2]);
		assertEquals(gold - GameDataLoader.getUnit(1).cost, me.gold);
		assertEquals("生产中", pressForMessage(Game.digit(2)));
		// Digit 9 cancels the queued unit and gives its cost back.
		game.press(Game.digit(9));
		assertEquals("refunded", 0, me.queued[2]);
		assertEquals(gold, me.gold);
		// Without FLAG_EIGHT, unit 3 is refused for lack of a building; the flag is set back right
		// after.
		game.run(() -> UnitData.units[0].flags = 0);
		assertEquals("需要建筑物", pressForMessage(Game.digit(3)));
		game.run(() -> UnitData.units[0].flags = UnitData.FLAG_EIGHT);
		game.run(() -> me.gold = 10);
		assertEquals("黄金不足", pressForMessage(Game.digit(1)));
		game.run(() -> {
			me.gold = gold;
			// One below calcDelay(false) is enough to trigger the population refusal.
			me.population = UnitData.units[0].calcDelay(false) - 1;
		});
		assertEquals("人口超标", pressForMessage(Game.digit(1)));
		game.run(() -> me.population = 0);

		// The light cavalry captures the first slot it reaches; the slot then pays its owner.
		int lane = 0;
		while (board.slotStates[lane] == null) {
			lane++;
		}
		int slotLane = lane;
		// UP until the cursor is at or above the slot's lane, then DOWN, lands it on that lane
		// from either side.
		game.pressUntil(Game.UP, () -> board.cursor <= slotLane);
		game.pressUntil(Game.DOWN, () -> board.cursor == slotLane);
		game.press(Game.digit(3));
		game.await(() -> board.slotStates[slotLane][0].state == 0, "the slot to be captured");
		int paid = me.gold;
		game.await(() -> me.gold > paid, "the slot to pay");
		assertTrue(board.extraIncome > 0);

		// An infantry unit walks up the lane and fights the enemy unit coming down it.
		game.press(Game.digit(1));
		// Side 1 queues unit 8 on the same lane so the two units meet.
		game.run(() -> board.queueUnit(8, 1, slotLane));
		game.await(() -> {
			// Walks the lane's unit list from its head through prevInLane.
			for (Unit unit = board.unitHeads[slotLane]; unit != null; unit = unit.prevInLane) {
				if (unit.hp < unit.type.maxHp) {
					return true;
				}
			}
			return false;
		}, "a unit to be hurt");

		game.win(scene);
		assertEquals("won", 2, board.turnState);
		game.press(Game.FIRE);
		game.loadingDone();
		game.await(HelpScreen.class);
		// map.mode is 2 after a win and 3 after a loss.
		assertEquals(2, map.mode);
		assertEquals(0, UnitData.units[1].owner);

		// Losing: the own camp at one hit point falls to an enemy unit.
		game.pressUntil(Game.SOFT_RIGHT, () -> game.top() == map);
		game.pressUntil(Game.LEFT, () -> map.selectedIndex == 0);
		game.press(Game.FIRE);
		game.choose(game.await(CastleMenu.class), CastleMenu.ACTION_ATTACK);
		game.await(CityMapScreen.class);
		int target = map.selectedIndex;
		game.press(Game.FIRE);
		game.await(ChoiceMenu.class);
		game.press(Game.FIRE);
		scene = game.battle();
		BattleState lost = scene.board;
		game.run(() -> {
			lost.scheduler.finished = false;
			// The player's castle at 1 hit point falls to the first enemy unit that reaches it.
			lost.mySide.castle.hp = 1;
			lost.queueUnit(8, 1, 2);
		});
		game.await(ProgressPanel.class);
		assertEquals("lost", 3, lost.turnState);
		game.press(Game.FIRE);
		game.loadingDone();
		game.await(HelpScreen.class);
		assertEquals(3, map.mode);
		assertTrue("not captured", UnitData.units[target].owner != 0);
	}
}
