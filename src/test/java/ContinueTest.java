/*
 * Ends a turn, which saves the game, then returns to the title and continues. The test checks that
 * the stock, the selection, the owned cities and city 2's building node all come back from the
 * save.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void continueRestoresTheSavedMap() {
		Game game = Game.start();
		CityMapScreen map = game.newGameOnMap();
		game.run(() -> {
			map.alarmChance = 0;
			UnitData.units[2].owner = 0;
			// City 2 becomes the player's with one FLAG_EIGHT node, which the save must keep as
			// its mask and size.
			UnitData.units[2].addNode(UnitData.FLAG_EIGHT, 0);
		});
		game.press(Game.UP);
		assertEquals(2, map.selectedIndex);
		game.endTurn();
		game.pressUntil(Game.SOFT_RIGHT, () -> game.top() == map);
		int stock = map.goldPanel.stock;
		game.press(Game.SOFT_RIGHT);
		game.choose(game.await(GameMenu.class), GameMenu.ITEM_TITLE);
		StoryScreen title = game.await(StoryScreen.class);
		assertEquals("the title menu with a save", 7, title.count);

		// FIRE on the title menu loads the save and returns to the map.
		game.press(Game.FIRE);
		CityMapScreen restored = game.mapAfterLoading();
		assertEquals(stock, restored.goldPanel.stock);
		assertEquals(2, restored.selectedIndex);
		assertEquals(2, restored.countOwnedCities());
		assertEquals(0, UnitData.units[2].owner);
		assertEquals(UnitData.FLAG_EIGHT, UnitData.units[2].mask);
		assertEquals(1, UnitData.units[2].size);
	}
}
