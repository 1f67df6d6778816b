/*
 * Orders an expansion of the own city 0 from its castle menu and follows it through. Ordering
 * takes gold and makes a cancel item appear. The city stays active through three end-turn
 * summaries and then rises from level 1 to 2. A second expansion is then ordered and cancelled,
 * which returns part of its cost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpandTest {
	@Test
	public void expandingCostsGoldAndRaisesTheLevelAfterItsTurnsAndCancellingRefunds() {
		Game game = Game.start();
		CityMapScreen map = game.newGameOnMap();
		// This is set on the game's thread so that no random alarm breaks into the menu and
		// summary sequence the test presses through.
		game.run(() -> map.alarmChance = 0);
		UnitData city = UnitData.units[0];

		game.press(Game.FIRE);
		CastleMenu castle = game.await(CastleMenu.class);
		game.choose(castle, CastleMenu.ACTION_EXPAND);
		game.await(ExpandPanel.class);
		game.press(Game.FIRE);
		game.await(CastleMenu.class);
		assertEquals(1800 - 600, map.goldPanel.stock);
		assertTrue(city.active);
		boolean offersCancel = false;
		for (MenuList.MenuItem item = castle.first; item != null; item = item.next) {
			offersCancel |= item.value == CastleMenu.ACTION_EXPAND_CANCEL;
		}
		assertTrue("the menu now offers to cancel", offersCancel);
		game.press(Game.SOFT_RIGHT);
		game.await(CityMapScreen.class);

		HelpScreen summary = null;
		for (int turn = 1; turn <= 3; turn++) {
			assertEquals(1, city.level);
			summary = game.endTurn();
			game.pressUntil(Game.SOFT_RIGHT, () -> game.top() == map);
		}
		assertEquals(2, city.level);
		assertFalse(city.active);
		assertTrue(Game.text(summary.textBox).contains("1座扩张完成"));

		int stock = map.goldPanel.stock;
		game.press(Game.FIRE);
		game.choose(game.await(CastleMenu.class), CastleMenu.ACTION_EXPAND);
		game.await(ExpandPanel.class);
		game.press(Game.FIRE);
		castle = game.await(CastleMenu.class);
		assertEquals(stock - 850, map.goldPanel.stock);
		game.choose(castle, CastleMenu.ACTION_EXPAND_CANCEL);
		game.await(ExpandPanel.class);
		game.press(Game.FIRE);
		game.await(CastleMenu.class);
		assertFalse(city.active);
		// From level 2 the test expects 850 to be taken and 300 of it given back, so a stock S
		// ends at S - 550.
		assertEquals("a level 2 city refunds 300", stock - 850 + 300, map.goldPanel.stock);
	}
}
