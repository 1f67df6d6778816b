/*
 * Opens the duel from the title menu: first locked, showing help, then with the Profile flag set.
 * The test switches to side 1, wins a local battle between the two chosen maps and checks the
 * recorded win and rating. It then resets the records and goes back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DuelTest {
	@Test
	public void theUnlockedDuelPlaysABattleAgainstTheComputerAndKeepsTheRecords() {
		Game game = Game.start();
		// These keys reach the duel entry of the title menu.
		game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
		HelpScreen locked = game.await(HelpScreen.class);
		assertTrue("locked until five cities are owned", Game.text(locked.textBox).length() > 0);
		game.press(Game.SOFT_RIGHT);
		game.await(StoryScreen.class);

		// Profile.INSTANCE is shared, so the unlock stays set for the rest of the run.
		Profile.INSTANCE.duelUnlocked = true;
		game.press(Game.FIRE);
		DuelMapScene duel = game.await(DuelMapScene.class);
		assertEquals("side 0 offers to switch to side 1", 1, duel.first.value);
		game.press(Game.FIRE);
		assertEquals(1, Game.get(duel, "side"));
		assertEquals(0, duel.first.value);

		// Item 2 starts a local battle played from the chosen side.
		game.choose(duel, 2);
		TutorialScene scene = game.battle();
		BattleState board = scene.board;
		assertTrue(board.isLocal);
		assertEquals(1, board.localSide);
		assertEquals(Game.get(duel, "firstMapId"), board.sides[0].side);
		assertEquals(Game.get(duel, "secondMapId"), board.sides[1].side);
		game.win(scene);
		assertEquals(1, Profile.INSTANCE.rightWins);
		assertTrue("the rating rises", Profile.INSTANCE.rating > 1000);
		game.press(Game.FIRE);
		game.await(DuelMapScene.class);
		assertTrue((Boolean) Game.get(duel, "loaded"));

		// Item 4, once confirmed, resets the wins and the rating.
		game.choose(duel, 4);
		game.await(ChoiceMenu.class);
		game.press(Game.FIRE);
		game.await(DuelMapScene.class);
		assertEquals(0, Profile.INSTANCE.rightWins);
		assertEquals(Profile.BASE_RATING, Profile.INSTANCE.rating);
		game.choose(duel, 5);
		game.await(StoryScreen.class);
	}
}
