/*
 * Builds a granary and lets it finish, then queues a battle institute. On the demolish lot screen,
 * the test removes the institute and then the granary, and checks that each refunds its full cost.
 * Picking an empty lot shows a message and returns to the same screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DemolishTest {
	@Test
	public void demolishingTheBuildingUnderTheCursorRefundsItsCost() {
		Game game = Game.start();
		CityMapScreen map = game.newGameOnMap();
		game.run(() -> map.alarmChance = 0);
		UnitData city = UnitData.units[0];
		game.press(Game.FIRE);
		game.choose(game.await(CastleMenu.class), CastleMenu.ACTION_BUILD);
		game.choose(game.await(BuildMenu.class), 4);
		game.await(ChoiceMenu.class);
		game.press(Game.FIRE);
		game.await(BuildMenu.class);
		// Leaves both menus and ends the turn so the granary finishes.
		game.press(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
		game.endTurn();
		game.pressUntil(Game.SOFT_RIGHT, () -> game.top() == map);
		assertEquals(UnitData.FLAG_SIXTEEN, city.flags);

		game.press(Game.FIRE);
		CastleMenu castle = game.await(CastleMenu.class);
		game.choose(castle, CastleMenu.ACTION_BUILD);
		game.choose(game.await(BuildMenu.class), 3);
		game.await(ChoiceMenu.class);
		game.press(Game.FIRE);
		game.await(BuildMenu.class);
		game.press(Game.SOFT_RIGHT);
		game.await(CastleMenu.class);
		int stock = map.goldPanel.stock;

		// Lot 1 holds the battle institute, still being built: demolishing it refunds its cost.
		game.choose(castle, CastleMenu.ACTION_DEMOLISH);
		TileInfoScreen lots = game.await(TileInfoScreen.class);
		// RIGHT moves to lot 1 and FIRE asks to demolish it.
		game.press(Game.RIGHT, Game.FIRE);
		game.await(ChoiceMenu.class);
		game.press(Game.FIRE);
		game.await(TileInfoScreen.class);
		assertEquals(stock + UnitData.COST_BATTLE, map.goldPanel.stock);
		assertEquals(0, city.size);

		// LEFT returns to lot 0, the finished granary, whose demolition also refunds its full
		// cost.
		game.press(Game.LEFT, Game.FIRE);
		game.await(ChoiceMenu.class);
		game.press(Game.FIRE);
		game.await(TileInfoScreen.class);
		assertEquals(stock + UnitData.COST_BATTLE + UnitData.COST_GRANARY, map.goldPanel.stock);
		assertEquals(0, city.flags);

		game.press(Game.FIRE);
		assertEquals("an empty lot", "没有建筑物", game.await(MessagePanel.class).message);
		game.press(Game.FIRE);
		game.await(TileInfoScreen.class);
		// After the message, the same lot screen is back on top.
		assertEquals(lots, game.top());
	}
}
