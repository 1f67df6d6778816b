/*
 * Starts a new game with the tutorial and plays its lessons in order: the hero lesson at stage 0,
 * then fire, then switching modes with 0, then a unit with 1, then DOWN. The computer is held
 * until the last lesson ends. The test then wins the battle and checks that the map has left
 * tutorial mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class TutorialTest {
	private Game game;
	private TutorialScene scene;

	/** Closes the lesson's texts and help pages as they come and presses the key in the battle. */
	private void play(int key, BooleanSupplier done) {
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
			// Any screen other than the battle is closed with the right soft key, so lesson
			// dialogs and help pages never use up the key the lesson needs.
			game.press(game.top() == scene ? key : Game.SOFT_RIGHT);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void theLessonsAdvanceAsThePlayerDoesThemThenTheComputerPlaysAndTheBattleEndsOnTheMap() {
		game = Game.start();
		game.press(Game.FIRE, Game.FIRE, Game.POUND);
		game.await(PortraitDialog.class);
		game.press(Game.POUND);
		game.await(ChoiceMenu.class);
		game.press(Game.FIRE);
		game.loadingDone();
		game.await(HelpScreen.class);
		game.press(Game.SOFT_RIGHT);
		// The first lesson dialog sits over the battle, which is its child.
		scene = (TutorialScene) game.await(PortraitDialog.class).child;
		BattleState board = scene.board;
		assertEquals("the hero lesson", 0, scene.stage);
		assertEquals(BattleState.PHASE_PREP, board.phase);

		play(Game.SOFT_RIGHT, () -> game.top() == scene);
		game.press(Game.digit(0));
		assertEquals("switching modes is not this lesson", 0, scene.stage);
		assertEquals(BattleState.PHASE_PREP, board.phase);
		play(Game.FIRE, () -> scene.stage == 1);
		assertFalse("the computer waits", board.scheduler.finished);
		play(Game.digit(0), () -> scene.stage == 2);
		assertEquals(BattleState.PHASE_BATTLE, board.phase);
		play(Game.digit(1), () -> scene.stage >= 3);
		assertFalse(board.scheduler.finished);
		play(Game.DOWN, () -> scene.stage == TutorialScene.STAGE_NONE);
		assertTrue("the lessons are over and the computer plays", board.scheduler.finished);
		game.await(() -> board.enemySide.unitCount > 0, "the computer's first unit");

		CityMapScreen map = (CityMapScreen) scene.child;
		game.win(scene);
		game.press(Game.FIRE);
		game.loadingDone();
		game.await(HelpScreen.class);
		assertEquals(2, map.mode);
		assertFalse("the tutorial is over", map.isTutorial);
		assertEquals("fv", map.nextTextKey);
	}
}
