/*
 * Checks that the splash plays through and that the title menu has six items with the second
 * selected when there is no save, and seven with the first selected once a save exists. A second
 * test opens the support page, returns to its item, and uses the next item to end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
	@Test
	public void splashThenTitleThenMainMenuWithSixItemsOrSevenWithASave() {
		Game game = Game.start();
		assertTrue("the splash ran its 24 frames", GameCanvas.splashFrame >= 24);
		StoryScreen title = (StoryScreen) game.top();
		game.press(Game.RIGHT);
		assertEquals(3, Game.get(title, "state"));
		assertEquals(6, title.count);
		assertEquals(1, title.selected.value);

		ResourceLoader.instance.saveRecord("savefile", new byte[] { 0 });
		game = game.restart();
		title = (StoryScreen) game.top();
		game.press(Game.FIRE);
		assertEquals(7, title.count);
		assertEquals(0, title.selected.value);
	}

	@Test
	public void supportItemShowsItsTextAndExitItemEndsTheMidlet() {
		Game game = Game.start();
		game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		HelpScreen support = game.await(HelpScreen.class);
		assertTrue(support.textBox.lineCount > 0);
		game.press(Game.SOFT_RIGHT);
		StoryScreen title = game.await(StoryScreen.class);
		assertEquals(5, title.selected.value);

		// DOWN from the support item, value 5, reaches exit.
		game.press(Game.DOWN, Game.FIRE);
		game.await(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, "the MIDlet to end");
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof WarOfMoon);
	}
}
