import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapCursorTest {
	@Test
	public void withoutTheTutorialTheMapOpensAndTheArrowsMoveToTheNeighbourInThatDirection() {
		Game game = Game.start();
		CityMapScreen map = game.newGameOnMap();
		assertEquals(0, map.selectedIndex);
		assertEquals("the own city's panel", 42, map.bottomBarHeight);

		// debuffs holds the neighbours for LEFT, RIGHT, UP and DOWN, -1 where there is none.
		int[] keys = { Game.RIGHT, Game.UP, Game.LEFT, Game.DOWN, Game.LEFT };
		int[] directions = { 1, 2, 0, 3, 0 };
		for (int i = 0; i < keys.length; i++) {
			int neighbour = UnitData.units[map.selectedIndex].debuffs[directions[i]];
			int expected = neighbour == -1 ? map.selectedIndex : neighbour;
			game.press(keys[i]);
			assertEquals(expected, map.selectedIndex);
			assertEquals("the panel follows the city", UnitData.units[expected].cost == 0 ? 42 : 21, map.bottomBarHeight);
		}
		assertEquals(0, map.selectedIndex);
	}
}
