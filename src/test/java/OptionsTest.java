import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void optionsChangeSoundSpeedAndVolumeAndANewStartReadsThemBack() throws Exception {
		Game game = Game.start();
		game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		game.await(GameMenu.class);
		game.press(Game.FIRE);
		assertFalse(WarOfMoon.soundEnabled);
		game.press(Game.DOWN, Game.FIRE);
		assertEquals("speed 2 cycles to 0", 0, WarOfMoon.musicVolume);
		assertEquals(0, GameCanvas.gameSpeed);
		game.press(Game.DOWN, Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE);
		assertEquals("volume 3, up twice, down once", 4, WarOfMoon.difficulty);
		game.press(Game.SOFT_RIGHT);
		game.await(StoryScreen.class);

		DataInputStream config = ResourceLoader.instance.loadRecord("config");
		assertFalse(config.readBoolean());
		config.readBoolean();
		assertEquals(0, config.readInt());
		assertEquals(4, config.readInt());

		// A new start is a new VM: the settings begin at their defaults and loadConfig reads the record.
		WarOfMoon.soundEnabled = true;
		WarOfMoon.musicVolume = 2;
		WarOfMoon.difficulty = 3;
		GameCanvas.gameSpeed = 2;
		game = game.restart();
		assertFalse(WarOfMoon.soundEnabled);
		assertEquals(0, WarOfMoon.musicVolume);
		assertEquals(0, GameCanvas.gameSpeed);
		assertEquals(4, WarOfMoon.difficulty);
	}
}
