/*
 * Pauses a battle with the right soft key and checks that the tick count and elapsed time stand
 * still until continue. It then leaves through the title item. In a second game it surrenders,
 * which ends the battle as a defeat and returns to the map in mode 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
	@Test
	public void theRightSoftKeyPausesTheBattleToContinueSurrenderOrLeave() {
		Game game = Game.start();
		game.newGameOnMap();
		TutorialScene scene = game.attackCity1();
		BattleState board = scene.board;
		game.press(Game.SOFT_RIGHT);
		GameMenu menu = game.await(GameMenu.class);
		assertTrue(board.timerPaused);
		int ticks = board.tickCount;
		long elapsed = board.elapsedMs;
		// Half a second with no tick and no elapsed time shows that the clock is stopped, not
		// merely slow.
		Game.sleep(500);
		assertEquals("the clock stands", ticks, board.tickCount);
		assertEquals(elapsed, board.elapsedMs);
		game.choose(menu, GameMenu.ITEM_CONTINUE);
		game.await(() -> board.tickCount > ticks, "the battle to go on");
		assertFalse(board.timerPaused);

		game.press(Game.SOFT_RIGHT);
		game.choose(game.await(GameMenu.class), GameMenu.ITEM_TITLE);
		StoryScreen title = game.await(StoryScreen.class);
		assertEquals("the title menu", 3, Game.get(title, "state"));

		CityMapScreen again = game.newGameOnMap();
		BattleState surrendered = game.attackCity1().board;
		game.press(Game.SOFT_RIGHT);
		game.choose(game.await(GameMenu.class), GameMenu.ITEM_SURRENDER);
		game.await(ProgressPanel.class);
		assertEquals("a surrender is a defeat", 3, surrendered.turnState);
		game.press(Game.FIRE);
		game.loadingDone();
		game.await(HelpScreen.class);
		assertEquals(3, again.mode);
	}
}
