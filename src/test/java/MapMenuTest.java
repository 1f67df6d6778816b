/*
 * Opens the map's game menu twice with the right soft key: continue must return to the very same
 * map object, and the title item must land on the title screen in its menu state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MapMenuTest {
	@Test
	public void continueReturnsToTheMapAndBackToTitleToTheTitleMenu() {
		Game game = Game.start();
		CityMapScreen map = game.newGameOnMap();
		game.press(Game.SOFT_RIGHT);
		game.choose(game.await(GameMenu.class), GameMenu.ITEM_CONTINUE);
		assertSame(map, game.await(CityMapScreen.class));

		game.press(Game.SOFT_RIGHT);
		game.choose(game.await(GameMenu.class), GameMenu.ITEM_TITLE);
		StoryScreen title = game.await(StoryScreen.class);
		assertEquals("the title menu", 3, Game.get(title, "state"));
	}
}
