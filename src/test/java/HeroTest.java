/*
 * Enters hero mode in the first battle and moves the hero between lanes, letting each move finish
 * before the next key. It then checks that 9 drops a charge, and that a released charge lands on
 * an enemy unit and costs it at least 20 hit points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroTest {
	@Test
	public void theHeroMovesBetweenLanesChargesAndCastsAtTheEnemyUnitsWhereItLands() {
		Game game = Game.start();
		game.newGameOnMap();
		TutorialScene scene = game.attackCity1();
		BattleState board = scene.board;
		Spell hero = board.mySide.army;
		// The computer is held so that no enemy unit of its own turns up during the test.
		game.run(() -> board.scheduler.finished = false);
		game.press(Game.digit(0));
		assertEquals("hero mode", BattleState.PHASE_PREP, board.phase);
		assertEquals("the middle lane", 10, hero.place);
		game.press(Game.UP);
		game.await(() -> hero.state == Spell.STATE_READY, "the hero to arrive");
		assertEquals("one lane up", 5, hero.place);
		game.press(Game.DOWN);
		game.await(() -> hero.state == Spell.STATE_READY, "the hero to arrive");
		game.press(Game.DOWN);
		game.await(() -> hero.state == Spell.STATE_READY, "the hero to arrive");
		assertEquals("two lanes down", 15, hero.place);
		game.press(Game.UP);
		game.await(() -> hero.state == Spell.STATE_READY, "the hero to arrive");

		game.press(Game.FIRE);
		assertEquals(Spell.STATE_CHARGING, hero.state);
		game.await(() -> hero.charge >= 20, "the charge to grow");
		game.press(Game.digit(9));
		assertEquals("a dropped charge", Spell.STATE_READY, hero.state);
		game.press(Game.FIRE);
		game.press(Game.FIRE);
		assertEquals(Spell.STATE_CASTING, hero.state);
		assertEquals("the hero's lane", 2, hero.lane);

		// An enemy unit held where the shot comes down loses hit points.
		Unit[] enemy = new Unit[1];
		game.run(() -> {
			board.queueUnit(8, 1, 2);
			enemy[0] = board.unitTails[2];
			// Lane 2 matches the hero's lane, and the x position grows by 24 per charge point;
			// with a charge of 20 it is 850 + 480 = 1330.
			enemy[0].setPosition(450 + 400 + hero.charge * 24, 500);
			enemy[0].addEffect(0x80);
		});
		game.await(() -> hero.landed, "the shot to land");
		assertTrue(enemy[0].hp <= enemy[0].type.maxHp - 20);
		game.await(() -> hero.state == Spell.STATE_READY && !hero.landed, "the hero to be ready again");
	}
}
