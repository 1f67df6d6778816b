/*
 * Builds through the castle menu with every action's help still unseen. The test checks the help
 * pages, the gold charged, and the refusals for a duplicate building, too little gold and no free
 * lot. It then ends turns to see the granary appear after one turn and the battle institute after
 * two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildTest {
	@Test
	public void buildingCostsGoldAppearsAfterItsTurnsAndRefusalsShowTheirMessage() {
		Game game = Game.start();
		CityMapScreen map = game.newGameOnMap();
		// As after the tutorial: no action has been used yet, so each shows its help first.
		game.run(() -> {
			// helpShown 0 makes the first use of each action show its help before the menu.
			map.goldPanel.helpShown = 0;
			map.alarmChance = 0;
		});
		UnitData city = UnitData.units[0];

		game.press(Game.FIRE);
		game.choose(game.await(CastleMenu.class), CastleMenu.ACTION_BUILD);
		HelpScreen actionHelp = game.await(HelpScreen.class);
		assertTrue(Game.text(actionHelp.textBox).length() > 0);
		// SOFT_RIGHT goes from the action help to the building pages, then on to the build menu.
		game.press(Game.SOFT_RIGHT);
		HelpScreen buildingPages = game.await(HelpScreen.class);
		game.press(Game.SOFT_RIGHT);
		BuildMenu build = game.await(BuildMenu.class);
		assertTrue(buildingPages != actionHelp);

		// Item 3 is the battle institute (FLAG_EIGHT); confirming the ChoiceMenu charges
		// COST_BATTLE.
		game.choose(build, 3);
		game.await(ChoiceMenu.class);
		game.press(Game.FIRE);
		game.await(BuildMenu.class);
		assertEquals(1800 - UnitData.COST_BATTLE, map.goldPanel.stock);
		assertTrue(city.hasFlag(UnitData.FLAG_EIGHT));

		game.choose(build, 3);
		assertEquals("已经存在", game.await(MessagePanel.class).message);
		game.press(Game.FIRE);
		game.run(() -> map.goldPanel.stock = 10);
		// Item 4 is the granary; with 10 gold it is refused.
		game.choose(build, 4);
		assertEquals("黄金不足", game.await(MessagePanel.class).message);
		game.press(Game.FIRE);
		game.run(() -> map.goldPanel.stock = 1000);
		game.choose(build, 4);
		game.await(ChoiceMenu.class);
		game.press(Game.FIRE);
		game.await(BuildMenu.class);
		assertEquals(1000 - UnitData.COST_GRANARY, map.goldPanel.stock);
		game.choose(build, 4);
		assertEquals("a level 1 city has two lots", "土地不足", game.await(MessagePanel.class).message);
		game.press(Game.FIRE);

		game.press(Game.SOFT_RIGHT);
		game.press(Game.SOFT_RIGHT);
		game.await(CityMapScreen.class);
		// Back on the map, neither building has finished yet.
		assertEquals(0, city.flags);
		game.endTurn();
		game.pressUntil(Game.SOFT_RIGHT, () -> game.top() == map);
		assertEquals("the granary takes one turn", UnitData.FLAG_SIXTEEN, city.flags);
		game.endTurn();
		game.pressUntil(Game.SOFT_RIGHT, () -> game.top() == map);
		assertEquals("the battle institute two", UnitData.FLAG_SIXTEEN | UnitData.FLAG_EIGHT, city.flags);
	}
}
