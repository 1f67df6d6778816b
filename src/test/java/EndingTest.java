/*
 * Gives the player every city but city 1, wins the battle for it and checks that all 13 are owned
 * and the ending text key is set. FIRE then leads through the ending scenes, state 5 of the title
 * screen, to the title menu in state 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
	@Test
	public void owningAll13CitiesPlaysTheEndingThenTheTitleMenu() {
		Game game = Game.start();
		CityMapScreen map = game.newGameOnMap();
		game.run(() -> {
			// Cities 2 to 12 become the player's, so city 1 is the only one left to take.
			for (int i = 2; i < 13; i++) {
				UnitData.units[i].owner = 0;
			}
		});
		game.press(Game.FIRE);
		game.choose(game.await(CastleMenu.class), CastleMenu.ACTION_ATTACK);
		game.await(CityMapScreen.class);
		assertEquals("the last enemy city", 1, map.selectedIndex);
		game.press(Game.FIRE);
		game.await(ChoiceMenu.class);
		game.press(Game.FIRE);
		game.win(game.battle());
		game.press(Game.FIRE);
		game.loadingDone();
		PortraitDialog ending = game.await(PortraitDialog.class);
		assertEquals(13, map.countOwnedCities());
		assertEquals("end", map.nextTextKey);

		game.pressUntil(Game.FIRE, () -> game.top() instanceof StoryScreen);
		StoryScreen title = (StoryScreen) game.top();
		assertEquals("the ending scenes", 5, Game.get(title, "state"));
		// FIRE steps through the ending scenes until the state leaves 5.
		game.pressUntil(Game.FIRE, () -> (Integer) Game.get(title, "state") != 5);
		assertEquals("the title menu", 3, Game.get(title, "state"));
		assertEquals(6, title.count);
	}
}
