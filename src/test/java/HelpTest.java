/*
 * Opens the help menu from the title and checks three things. A topic screen turns pages with LEFT
 * and RIGHT and shows arrows for the pages around it. The right soft key returns to the very same
 * menu object. Fire reads through a topic and then goes back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpMenuOpensTopicsWhosePagesTurnScrollAndGoBack() {
		Game game = Game.start();
		game.press(Game.FIRE, Game.DOWN, Game.FIRE);
		HelpScreen menu = game.await(HelpScreen.class);
		assertEquals("the heading and five topics", 6, menu.textBox.lineCount);

		// A digit key opens its topic directly, as a new HelpScreen and not the menu object
		// reused.
		game.press(Game.digit(3));
		HelpScreen units = game.await(HelpScreen.class);
		assertNotSame(menu, units);
		assertEquals(0, Game.get(units, "pageIndex"));
		assertEquals("more pages follow", 4 | 1, units.cursor.arrows);
		game.press(Game.RIGHT, Game.RIGHT);
		assertEquals(2, Game.get(units, "pageIndex"));
		assertEquals("pages before and after", 4 | 2 | 1, units.cursor.arrows);
		game.press(Game.LEFT);
		assertEquals(1, Game.get(units, "pageIndex"));
		game.press(Game.SOFT_RIGHT);
		assertSame(menu, game.await(HelpScreen.class));

		// The controls topic: fire reads on through its seven pages, then goes back to the menu.
		game.press(Game.digit(1));
		HelpScreen controls = game.await(HelpScreen.class);
		for (int page = 1; page < 7; page++) {
			int next = page;
			game.pressUntil(Game.FIRE, () -> (Integer) Game.get(controls, "pageIndex") == next);
		}
		game.pressUntil(Game.FIRE, () -> game.top() == menu);
		game.press(Game.SOFT_RIGHT);
		game.await(StoryScreen.class);
	}
}
