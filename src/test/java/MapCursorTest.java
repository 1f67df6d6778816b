/*
 * Opens the map without the tutorial and walks the cursor with the arrow keys. Each step is
 * checked against the city's neighbour table and against the bottom panel's height, 42 for an own
 * city and 21 for any other. The map is then painted into an off-screen image, and one pixel
 * beside city 9 is compared with the badge image.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapCursorTest {
	@Test
	public void withoutTheTutorialTheMapOpensAndTheArrowsMoveToTheNeighbourInThatDirection() {
		Game game = Game.start();
		CityMapScreen map = game.newGameOnMap();
		assertEquals(0, map.selectedIndex);
		assertEquals("the own city's panel", 42, map.bottomBarHeight);

		// cursorNeighbours holds the neighbours for LEFT, RIGHT, UP and DOWN, -1 where there is none.
		int[] keys = { Game.RIGHT, Game.UP, Game.LEFT, Game.DOWN, Game.LEFT };
		int[] directions = { 1, 2, 0, 3, 0 };
		for (int i = 0; i < keys.length; i++) {
			int neighbour = UnitData.units[map.selectedIndex].cursorNeighbours[directions[i]];
			int expected = neighbour == -1 ? map.selectedIndex : neighbour;
			game.press(keys[i]);
			assertEquals(expected, map.selectedIndex);
			assertEquals("the panel follows the city", UnitData.units[expected].owner == 0 ? 42 : 21, map.bottomBarHeight);
		}
		assertEquals(0, map.selectedIndex);

		// City 9, a large special city at 160, 80, has its badge at its right edge; the large city
		// after it covers the rest.
		int[] pixels = new int[2];
		game.run(() -> {
			Image shot = Image.createImage(map.width, map.height);
			GameCanvas.graphics = shot.getGraphics();
			map.scrollX = 50;
			map.scrollY = 0;
			map.paint();
			GameCanvas.graphics = null;
			// The sample is taken one pixel past half the large city image's width right of x 160,
			// moved left by the scroll of 50; it is compared with column 32 of the badge strip.
			shot.getRGB(pixels, 0, 1, 160 + map.largeCityImage.getWidth() / 2 + 1 - 50, 80 + 2, 1, 1);
			map.levelBadges.getRGB(pixels, 1, 1, 2 * 16, 2, 1, 1);
		});
		assertEquals("city 9's badge", pixels[1], pixels[0]);
	}
}
