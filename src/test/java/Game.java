/*
 * Runs WarOfMoon under headless MicroEmulator for the tests and plays it by key codes. press sends
 * each key to the display and waits until the canvas has both queued and read it, and await polls
 * a condition for up to two minutes. The screen helpers chain these calls, each starting from the
 * screen the previous one leaves; attackCity1 and endTurn, for example, start on the map that
 * newGameOnMap returns. run changes game state on the game's own thread, and get reads private
 * fields by reflection.
 */
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts WarOfMoon the way the README's headless command does, lets MicroEmulator create and run
 * it, and plays it with the device's key codes.
 */
public class Game {
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int SOFT_RIGHT = -7;
	/**
	 * STAR and POUND are the character codes of '*' and '#', as digit gives the codes of '0' to
	 * '9', so digit(1) is 49.
	 */
	public static final int STAR = 42;
	public static final int POUND = 35;
	public final WarOfMoon midlet;

	private Game(WarOfMoon midlet) {
		this.midlet = midlet;
	}

	/**
	 * Starts the MIDlet and waits for the title screen's start prompt. On a phone each start is a
	 * new VM, so the splash counter starts at 0.
	 */
	public static Game start() {
		GameCanvas.splashFrame = 0;
		// The in-memory record store keeps saves across restart within one JVM, and the system
		// class loader lets the tests read and reset the same statics the MIDlet uses.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "WarOfMoon" });
		return atTitle();
	}

	/**
	 * Ends the MIDlet as its exit item does and has MicroEmulator start a new one with the same
	 * record store.
	 */
	public Game restart() {
		run(() -> {
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		});
		// This is reset here as well because the new MIDlet runs in the same JVM and would
		// otherwise see the previous splash count.
		GameCanvas.splashFrame = 0;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return atTitle();
	}

	/**
	 * From the title: a new game, the opening and the story skipped with '#', no tutorial, then
	 * the map once it has loaded.
	 */
	public CityMapScreen newGameOnMap() {
		// This sequence assumes there is no save; with one, the title menu gains an item, and the
		// tests reach new game with a DOWN between the two fires.
		press(FIRE, FIRE, POUND);
		await(PortraitDialog.class);
		press(POUND);
		await(ChoiceMenu.class);
		press(SOFT_RIGHT);
		return mapAfterLoading();
	}

	/** Moves a menu's selection to the item with that value and chooses it with fire. */
	public void choose(MenuList menu, int value) {
		// Only RIGHT is pressed, at most 40 times, so the item must be reachable that way from the
		// current selection, or pressUntil fails.
		pressUntil(RIGHT, () -> menu.selected.value == value);
		press(FIRE);
	}

	/** From the map's own city 0: attacks its right-hand neighbour, city 1, and returns the battle. */
	public TutorialScene attackCity1() {
		press(FIRE);
		choose(await(CastleMenu.class), CastleMenu.ACTION_ATTACK);
		await(CityMapScreen.class);
		press(RIGHT, FIRE);
		await(ChoiceMenu.class);
		press(FIRE);
		return battle();
	}

	/** Ends the turn from the castle menu of the own city under the cursor; returns the summary. */
	public HelpScreen endTurn() {
		press(FIRE);
		choose(await(CastleMenu.class), CastleMenu.ACTION_END_TURN);
		return await(HelpScreen.class);
	}

	/**
	 * Waits for a battle's loading to finish, closes its opening help page and returns the battle
	 * once its clock runs.
	 */
	public TutorialScene battle() {
		loadingDone();
		await(HelpScreen.class);
		press(SOFT_RIGHT);
		TutorialScene scene = await(TutorialScene.class);
		await(() -> scene.board.turnState == 1, "the battle to begin");
		return scene;
	}

	/**
	 * Wins a running battle the short way: the computer is held as the tutorial holds it, the
	 * enemy base is left one hit point, and an infantry unit is produced on the cursor's lane and
	 * walks up to it. Returns at the result panel.
	 */
	public ProgressPanel win(TutorialScene scene) {
		run(() -> {
			scene.board.scheduler.finished = false;
			scene.board.enemySide.castle.hp = 1;
		});
		press(digit(1));
		return await(ProgressPanel.class);
	}

	/** Waits for the loading screen to finish, then leaves it with a key. */
	public void loadingDone() {
		LoadingScreen loading = await(LoadingScreen.class);
		await(() -> (Boolean) get(loading, "finished"), "loading to finish");
		press(FIRE);
	}

	/** Waits for the map's loading screen to finish and returns the map. */
	public CityMapScreen mapAfterLoading() {
		loadingDone();
		return await(CityMapScreen.class);
	}

	private static Game atTitle() {
		Game game = new Game((WarOfMoon) MIDletBridge.getCurrentMIDlet());
		game.await(() -> game.top() instanceof StoryScreen && (Integer) get(game.top(), "state") == 2, "the title screen");
		return game;
	}

	/** The device key code of a digit key. */
	public static int digit(int n) {
		return '0' + n;
	}

	public Widget top() {
		// This is null until the MIDlet has a canvas, which await(Class) treats as not there yet
		// because isInstance(null) is false.
		return midlet.canvas == null ? null : midlet.canvas.screen;
	}

	/** Presses each key, waiting until the game has taken it and drawn two more frames. */
	public void press(int... keys) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		for (int key : keys) {
			// The index is read before the key is sent, so the two waits below refer to this key
			// and not to one queued earlier.
			int written = (Integer) get(midlet.canvas, "keyWriteIndex") + 1;
			display.keyPressed(key);
			await(() -> (Integer) get(midlet.canvas, "keyWriteIndex") >= written, "key " + key + " to be queued");
			// Being queued only means the canvas stored the key; waiting for the read index makes
			// sure the game loop has taken it before the next key or assertion.
			await(() -> (Integer) get(midlet.canvas, "keyReadIndex") >= written, "key " + key + " to be read");
			sleep(3 * midlet.canvas.frameSleep + 50);
		}
	}

	/** Presses a key until the condition holds, at most 40 times. */
	public void pressUntil(int key, BooleanSupplier condition) {
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
			press(key);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("key " + key + " never led on; top screen " + top());
		}
	}

	public <T> T await(Class<T> type) {
		await(() -> type.isInstance(top()), type.getName());
		return type.cast(top());
	}

	public void await(BooleanSupplier condition, String what) {
		// The deadline runs two minutes from the first check, the condition is polled every 20 ms,
		// and the failure names the screen on top.
		long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; top screen " + top());
			}
			sleep(20);
		}
	}

	/** Runs code on the game's own thread, between two frames; what it throws is thrown here. */
	public void run(Runnable code) {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] thrown = new Throwable[1];
		// Going through callSerially keeps changes out of the middle of a frame's update and
		// paint.
		midlet.display.callSerially(() -> {
			try {
				code.run();
			} catch (Throwable t) {
				thrown[0] = t;
			} finally {
				done.countDown();
			}
		});
		try {
			done.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Errors, JUnit's AssertionError among them, are rethrown unchanged so their message
		// reaches the report; anything else is wrapped.
		if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		} else if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The lines of a text box, joined. */
	public static String text(TextBox box) {
		StringBuilder text = new StringBuilder();
		for (Object line : (java.util.Vector<?>) get(box, "lines")) {
			text.append(line);
		}
		return text.toString();
	}

	/** Reads a field, private or not, declared on the object's class or a superclass. */
	public static Object get(Object object, String name) {
		// The first class up the chain that declares the name wins, so a subclass field hides a
		// superclass field of the same name.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
