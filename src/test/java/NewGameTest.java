/*
 * Follows new game from the title. Without a save it plays four opening scenes, then nine story
 * dialogs that each have text, then the tutorial question. With a save it first asks whether to
 * overwrite, and fire there goes straight into the opening.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGamePlaysTheOpeningThenNineStoryPagesThenAsksForTheTutorial() {
		Game game = Game.start();
		StoryScreen title = (StoryScreen) game.top();
		game.press(Game.FIRE, Game.FIRE);
		assertEquals("the opening scenes", 4, Game.get(title, "state"));
		Set<Object> scenes = new HashSet<>();
		// The scenes are gathered in a set, so a scene that stays up over several presses counts
		// once.
		while ((Integer) Game.get(title, "state") == 4) {
			scenes.add(Game.get(title, "sceneIndex"));
			game.press(Game.FIRE);
		}
		assertEquals("scenes 1 to 4", 4, scenes.size());

		for (int page = 1; page <= 9; page++) {
			PortraitDialog dialog = game.await(PortraitDialog.class);
			assertEquals(page, Game.get(title, "storyIndex"));
			assertTrue(dialog.detailPanel.lineCount > 0);
			game.pressUntil(Game.FIRE, () -> game.top() != dialog);
		}
		ChoiceMenu question = game.await(ChoiceMenu.class);
		assertEquals("要进入教学模式吗?", Game.text(question.textBox));
	}

	@Test
	public void withASaveNewGameFirstAsksToOverwriteIt() {
		Game game = Game.start();
		// The record is written before the restart so that the new MIDlet finds a save; its
		// content is a single zero byte.
		ResourceLoader.instance.saveRecord("savefile", new byte[] { 0 });
		game = game.restart();
		StoryScreen title = (StoryScreen) game.top();
		game.press(Game.FIRE, Game.DOWN, Game.FIRE);
		ChoiceMenu question = game.await(ChoiceMenu.class);
		assertEquals("将删除游戏存档.要实行吗?", Game.text(question.textBox));
		assertEquals(3, Game.get(title, "state"));
		game.press(Game.FIRE);
		assertEquals("the opening scenes", 4, Game.get(title, "state"));
	}
}
