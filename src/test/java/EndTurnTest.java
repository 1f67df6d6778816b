/*
 * Settles a turn for a city with a finished battle institute and a pending granary node. The test
 * checks that the stock gains rangeBonus less half the institute's cost, that the summary shows
 * each figure and that the save record is written. A second settlement, begun above the gold
 * limit, first shows a warning and then cuts the stock to the limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTurnTest {
	@Test
	public void settlementAddsIncomeTakesUpkeepShowsBothAndSaves() {
		Game game = Game.start();
		CityMapScreen map = game.newGameOnMap();
		UnitData city = UnitData.units[0];
		game.run(() -> {
			map.alarmChance = 0;
			// setFlag makes the institute count for upkeep; the FLAG_SIXTEEN node is the pending
			// work the summary reports.
			city.setFlag(UnitData.FLAG_EIGHT);
			city.addNode(UnitData.FLAG_SIXTEEN, 0);
		});
		int stock = map.goldPanel.stock;
		HelpScreen summary = game.endTurn();
		int income = city.rangeBonus();
		int upkeep = UnitData.COST_BATTLE / 2;
		assertEquals("income 70 less the institute's upkeep 35", stock + income - upkeep, map.goldPanel.stock);
		String text = Game.text(summary.textBox);
		assertTrue(text, text.contains("1座建设完成"));
		assertTrue(text, text.contains("+" + income + "  黄金"));
		assertTrue(text, text.contains("-" + upkeep + " 黄金"));
		assertTrue(text, text.contains("+" + (income - upkeep) + " 黄金"));
		// The settlement stores the game under the record name "savefile".
		assertNotNull("saved", ResourceLoader.instance.loadRecord("savefile"));
		game.pressUntil(Game.SOFT_RIGHT, () -> game.top() == map);

		// Gold above the limit is lost at the settlement, after a warning.
		game.run(() -> map.goldPanel.stock = map.goldPanel.goldLimit + 500);
		game.press(Game.FIRE);
		game.choose(game.await(CastleMenu.class), CastleMenu.ACTION_END_TURN);
		ChoiceMenu warning = game.await(ChoiceMenu.class);
		assertTrue(Game.text(warning.textBox).startsWith("超过限定数量的黄金自动流失."));
		game.press(Game.FIRE);
		game.await(HelpScreen.class);
		assertEquals(map.goldPanel.goldLimit, map.goldPanel.stock);
	}
}
