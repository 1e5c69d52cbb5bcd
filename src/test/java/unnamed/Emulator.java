package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a display (one per test JVM) and drives its loop
 * tick by tick.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static Image screen;

	private Emulator() {
	}

	/**
	 * Starts the MIDlet and leaves its loop running.
	 */
	static ResourceManager launch() throws Exception {
		// A second launch in the same JVM is refused; start turns it into a restart.
		if (ResourceManager.getInstance() != null) {
			throw new AssertionError("one launch per test JVM; use restart");
		}
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
				System.getProperty("game.jad", "target/unnamed.jad"), "unnamed.GameMidlet"});
		// Waits up to 20 s, polling every 20 ms, for the loop thread to exist.
		long until = System.currentTimeMillis() + 20000;
		while (ResourceManager.getInstance() == null || !running(ResourceManager.getInstance())) {
			if (System.currentTimeMillis() > until) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(20);
		}
		return ResourceManager.getInstance();
	}

	/**
	 * Whether the canvas's loop thread runs.
	 */
	static boolean running(ResourceManager rm) {
		return get(rm, "thread") != null;
	}

	/**
	 * Starts the MIDlet and stops its loop thread, so the test drives the ticks.
	 */
	static ResourceManager start() throws Exception {
		if (ResourceManager.getInstance() != null) {
			return restart(true);
		}
		ResourceManager rm = launch();
		// With the loop stopped, ticks come only from run.
		rm.stopLoop();
		Thread.sleep(100);
		return rm;
	}

	/**
	 * A new start of the game in the same phone: a new canvas on the same MIDlet; with wipe the
	 * record store is emptied first, as on a new phone.
	 */
	static ResourceManager restart(boolean wipe) throws Exception {
		ResourceManager old = ResourceManager.getInstance();
		// The old canvas's loop is stopped, so nothing ticks it beside the new one.
		old.stopLoop();
		if (wipe) {
			String[] stores = RecordStore.listRecordStores();
			// listRecordStores gives null when there are none.
			for (int i = 0; stores != null && i < stores.length; i++) {
				RecordStore.deleteRecordStore(stores[i]);
			}
		}
		GameMidlet midlet = (GameMidlet) get(old, "midlet");
		ResourceManager rm = new ResourceManager(midlet);
		Display.getDisplay(midlet).setCurrent(rm);
		rm.showFirstScreen();
		return rm;
	}

	/**
	 * A later launch of a wiped phone (first launch done, English, sound on), run to the main menu.
	 */
	static ResourceManager mainMenu() throws Exception {
		ResourceManager rm = start();
		rm.firstLaunch = false;
		rm.saveSettings();
		rm = restart(false);
		// State 9 is the main menu.
		runToState(rm, 9, 5000);
		return rm;
	}

	/**
	 * Starts level l from the current screen, runs its loading and presses a key on its intro
	 * page.
	 */
	static GameplayScreen startLevel(ResourceManager rm, int l) {
		rm.setLevel(l);
		rm.startGame(0);
		GameplayScreen g = (GameplayScreen) get(rm, "current");
		// Up to 20 s of ticks until loading reaches 100.
		for (int t = 0; t < 20000 && getInt(g, "loadProgress") < 100; t += 40) {
			run(rm, 40);
		}
		run(rm, 400);
		press(rm, FIRE);
		return g;
	}

	/**
	 * A later launch with levels up to unlocked open, run through Continue to the level map.
	 */
	static ResourceManager levelMap(int unlocked) throws Exception {
		mainMenu().setUnlockedLevel(unlocked);
		ResourceManager rm = restart(false);
		runToState(rm, 9, 3000);
		// Item 20 is Continue. State 14 is the level map.
		choose(rm, 20);
		runToState(rm, 14, 200);
		return rm;
	}

	static int state(ResourceManager rm) {
		return getInt(get(rm, "current"), "state");
	}

	static void runToState(ResourceManager rm, int wanted, int maxMs) {
		for (int t = 0; t < maxMs && state(rm) != wanted; t += 40) {
			run(rm, 40);
		}
		if (state(rm) != wanted) {
			throw new AssertionError("state " + state(rm) + ", not " + wanted);
		}
	}

	/**
	 * Puts the current menu's cursor on an item and presses fire.
	 */
	static void choose(ResourceManager rm, int item) {
		MenuScreen.selectItem((short[]) get(get(rm, "current"), "menuData"), (short) item);
		press(rm, FIRE);
	}

	/**
	 * Runs the loop for ms milliseconds of game time, painting every tick.
	 */
	static void run(ResourceManager rm, int ms) {
		// Rounds ms up to whole 40 ms ticks: 50 ms runs two ticks, 80 ms; 0 runs none.
		for (int t = 0; t < ms; t += 40) {
			rm.tick(40);
			paint(rm);
		}
	}

	static Image paint(ResourceManager rm) {
		// One image, sized from the first canvas, is painted over on every call.
		if (screen == null) {
			screen = Image.createImage(rm.getWidth(), rm.getHeight());
		}
		rm.paint(screen.getGraphics());
		return screen;
	}

	/**
	 * Presses a key for one tick and releases it.
	 */
	static void press(ResourceManager rm, int keyCode) {
		rm.keyPressed(keyCode);
		// One tick held and one released, so a press takes 80 ms of game time.
		run(rm, 40);
		rm.keyReleased(keyCode);
		run(rm, 40);
	}

	static Object get(Object target, String name) {
		try {
			Class c = target.getClass();
			while (true) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(target);
				}
				catch (NoSuchFieldException e) {
					// getDeclaredField sees only the class's own fields, so inherited ones are
					// looked up on the superclasses.
					c = c.getSuperclass();
					if (c == null) {
						throw e;
					}
				}
			}
		}
		catch (Exception e) {
			// Reflection failures become AssertionError, so the test fails at the call.
			throw new AssertionError(e);
		}
	}

	static int getInt(Object target, String name) {
		// Through Number, byte, short, int and long fields all read as int.
		return ((Number) get(target, name)).intValue();
	}
}
