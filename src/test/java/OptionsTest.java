/*
 * Changes sound, speed and volume in the options menu and reads back the config record this saves.
 * After a restart it checks that the settings were loaded from that record. The record store must
 * be closed after both the save and the load. The record holds two booleans and two ints, with
 * sound first, speed third and volume fourth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.RecordStoreImpl;

public class OptionsTest {
	@Test
	public void optionsChangeSoundSpeedAndVolumeAndANewStartReadsThemBack() throws Exception {
		Game game = Game.start();
		game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		game.await(GameMenu.class);
		game.press(Game.FIRE);
		assertFalse(WarOfMoon.soundEnabled);
		game.press(Game.DOWN, Game.FIRE);
		// Speed starts at 2 and one press wraps it to 0, and the canvas's copy follows it.
		assertEquals("speed 2 cycles to 0", 0, WarOfMoon.gameSpeed);
		assertEquals(0, GameCanvas.gameSpeed);
		game.press(Game.DOWN, Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE);
		assertEquals("volume 3, up twice, down once", 4, WarOfMoon.volume);
		game.press(Game.SOFT_RIGHT);
		game.await(StoryScreen.class);
		assertFalse("the save closes the record store", open("config"));

		DataInputStream config = ResourceLoader.instance.loadRecord("config");
		assertFalse(config.readBoolean());
		config.readBoolean();
		assertEquals(0, config.readInt());
		assertEquals(4, config.readInt());

		// A new start is a new VM: the settings begin at their defaults and loadConfig reads the record.
		WarOfMoon.soundEnabled = true;
		WarOfMoon.gameSpeed = 2;
		WarOfMoon.volume = 3;
		GameCanvas.gameSpeed = 2;
		MidiPlayer.INSTANCE = new MidiPlayer();
		game = game.restart();
		assertFalse(WarOfMoon.soundEnabled);
		assertEquals(0, WarOfMoon.gameSpeed);
		assertEquals(0, GameCanvas.gameSpeed);
		assertEquals(4, WarOfMoon.volume);
		assertFalse("the load closes it too", open("config"));

		// With the sound off no sound has been loaded, and the volume is still kept.
		game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		game.await(GameMenu.class);
		game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		config = ResourceLoader.instance.loadRecord("config");
		config.readBoolean();
		config.readBoolean();
		config.readInt();
		// DOWN twice from sound reaches the third item, volume up, and one fire there raised 4 to
		// 5 with the sound off.
		assertEquals(5, config.readInt());
	}

	/** Whether the game left a record store open; the headless start keeps them in memory. */
	private static boolean open(String name) {
		Object manager = MIDletBridge.getMicroEmulator().getRecordStoreManager();
		return ((RecordStoreImpl) ((Hashtable<?, ?>) Game.get(manager, "recordStores")).get(name)).isOpen();
	}
}
