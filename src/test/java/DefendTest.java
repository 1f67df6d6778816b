/*
 * Forces an announced enemy attack at the end of a turn and passes through its dialogs until
 * loading. The test then starts a fresh Game from the save and checks that the defence is still
 * pending and only the defend item is enabled. Surrendering loses the battle, and city 0 passes to
 * the owner of the enemy city.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefendTest {
	@Test
	public void anAnnouncedAttackLeavesOnlyDefenceAndLosingItGivesTheCityAway() {
		Game first = Game.start();
		CityMapScreen announced = first.newGameOnMap();
		// alarmChance 100 makes the end of turn announce an attack on city 0.
		first.run(() -> announced.alarmChance = 100);
		first.endTurn();
		assertEquals("the enemy attacks", 1, announced.isDefending);
		assertEquals(0, announced.attackerIndex);
		assertTrue(UnitData.units[announced.targetIndex].owner != 0);
		int enemy = announced.targetIndex;
		first.press(Game.SOFT_RIGHT);
		HelpScreen announcement = first.await(HelpScreen.class);
		assertTrue(Game.text(announcement.textBox).length() > 0);
		// The announcement and its dialogs lead straight to the battle; the save holds the attack.
		first.pressUntil(Game.SOFT_RIGHT, () -> first.top() instanceof LoadingScreen);

		// A fresh Game continues from the save, showing that the pending attack survives it.
		Game game = first.restart();
		game.press(Game.FIRE, Game.FIRE);
		CityMapScreen map = game.mapAfterLoading();
		assertEquals(1, map.isDefending);
		assertEquals(enemy, map.targetIndex);
		game.press(Game.FIRE);
		CastleMenu castle = game.await(CastleMenu.class);
		// Defend alone has bit 0 of slot clear; every other castle item has it set.
		for (MenuList.MenuItem item = castle.first; item != null; item = item.next) {
			assertEquals(item.label, item.value == CastleMenu.ACTION_DEFEND ? 0 : 1, item.slot & 1);
		}
		game.choose(castle, CastleMenu.ACTION_DEFEND);
		ChoiceMenu confirm = game.await(ChoiceMenu.class);
		assertEquals("守城吗?", Game.text(confirm.textBox));
		game.press(Game.FIRE);

		TutorialScene battle = game.battle();
		assertEquals("a defence", BattleState.MODE_DEFEND, battle.board.mode);
		game.press(Game.SOFT_RIGHT);
		// Surrendering ends the defence as lost.
		game.choose(game.await(GameMenu.class), GameMenu.ITEM_SURRENDER);
		game.await(ProgressPanel.class);
		assertEquals("lost", 3, battle.board.turnState);
		game.press(Game.FIRE);
		game.loadingDone();
		game.await(HelpScreen.class);
		assertEquals("the city now belongs to the enemy", UnitData.units[enemy].owner, UnitData.units[0].owner);
		assertTrue(UnitData.units[0].owner != 0);
	}
}
