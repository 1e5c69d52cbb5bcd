package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The first launch and the main menu (exit) through the real MIDlet and loop, and the
 * loop's rules: key bits and consumeKey, soft keys as commands, a queued state waiting for the fade.
 */
public class LoopTest {
	private static int state(ResourceManager rm) {
		return Emulator.state(rm);
	}

	private static void runUntilState(ResourceManager rm, int wanted, int maxMs) {
		Emulator.runToState(rm, wanted, maxMs);
	}

	/** Waits up to 10 s of real time for the loop thread to bring the condition about. */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Gives up silently after 10 s, so each caller must assert the condition itself
		// afterwards. It polls every 10 ms.
		for (long until = System.currentTimeMillis() + 10000; !condition.getAsBoolean()
				&& System.currentTimeMillis() < until;) {
			Thread.sleep(10);
		}
	}

	/**
	 * Holds the key for 100 ms and waits 100 ms after the release, so the running loop thread has
	 * time to see both before the next tap.
	 */
	private static void tap(ResourceManager rm, int keyCode) throws InterruptedException {
		rm.keyPressed(keyCode);
		Thread.sleep(100);
		rm.keyReleased(keyCode);
		Thread.sleep(100);
	}

	@Test
	public void firstLaunchReachesTheMainMenuAndExitAsksFirst() throws Exception {
		// With no instance yet the MIDlet is launched. Otherwise restart(true) starts over as a
		// first launch, which is why the language list (state 4) comes up.
		final ResourceManager rm = ResourceManager.getInstance() == null ? Emulator.launch() : Emulator.restart(true);
		rm.startLoop();
		waitFor(() -> state(rm) == 4);
		assertEquals("the loop thread loads and opens the language list", 4, state(rm));
		// From here the test thread drives the ticks through Emulator, so the real loop is stopped
		// first and given 100 ms to end.
		rm.stopLoop();
		Thread.sleep(100);

		Emulator.press(rm, Emulator.DOWN);
		assertEquals(1, TextUtil.getSelection());
		Emulator.press(rm, Emulator.FIRE);
		runUntilState(rm, 5, 500);
		assertEquals("Möchtest du Ton?", TextUtil.getString(29));
		Emulator.press(rm, Emulator.SOFT_RIGHT);
		assertFalse("no turns sound off", rm.getSoundPlayer().isEnabled());
		runUntilState(rm, 6, 500);
		runUntilState(rm, 7, 3500);
		runUntilState(rm, 18, 4000);
		Emulator.press(rm, '7');
		// A key during the intro pushes introTime to at least 6400.
		assertTrue("any key skips the intro", Emulator.getInt(Emulator.get(rm, "current"), "introTime") >= 6400);
		runUntilState(rm, 9, 5000);

		// main menu, on the real loop again: the right soft key is exit, which asks; yes fades out,
		// then the program ends
		rm.startLoop();
		tap(rm, Emulator.SOFT_RIGHT);
		waitFor(() -> state(rm) == 5);
		assertEquals(5, state(rm));
		tap(rm, Emulator.SOFT_LEFT);
		// This waits for either outcome. The assertion can then tell a fade (busy but still
		// running) from an exit that ends the program at once.
		waitFor(() -> rm.isBusy() || !Emulator.running(rm));
		assertTrue("the exit waits for the fade", rm.isBusy() && Emulator.running(rm));
		waitFor(() -> !Emulator.running(rm));
		assertFalse("yes leaves the program", Emulator.running(rm));
	}

	@Test
	public void aMenuResourceThatFailsToLoadIsRetriedOnTheNextTick() throws Exception {
		Emulator.start();
		ResourceManager.resourceTable[0] = 999; // no such resource, in place of the menus' 17
		ResourceManager rm = Emulator.restart(true);
		Thread loading = new Thread(() -> Emulator.run(rm, 2000));
		loading.start();
		loading.join(10000);
		boolean hung = loading.isAlive();
		ResourceManager.resourceTable[0] = 17;
		loading.join();
		assertFalse("a failed load waits for the next tick", hung);
		assertTrue(Emulator.getInt(Emulator.get(rm, "current"), "loadProgress") < 95);
		runUntilState(rm, 4, 2000);
	}

	@Test
	public void aHeldKeyActsOnceUntilPressedAgainAndSoftKeysAreCommands() throws Exception {
		ResourceManager rm = Emulator.start();
		assertTrue(rm.firstLaunch);
		Emulator.run(rm, 2000);
		rm.keyPressed(Emulator.FIRE); // English
		Emulator.run(rm, 400);
		rm.keyReleased(Emulator.FIRE);
		Emulator.press(rm, Emulator.SOFT_LEFT); // yes to sound
		assertTrue(rm.getSoundPlayer().isEnabled());
		Object menu = Emulator.get(rm, "current");
		runUntilState(rm, 18, 8000);
		Emulator.press(rm, Emulator.FIRE);
		runUntilState(rm, 9, 5000);
		short[] items = (short[]) Emulator.get(menu, "menuData");

		rm.keyPressed(Emulator.DOWN);
		Emulator.run(rm, 400);
		assertEquals("a held key moves the cursor once", 1, items[3]);
		rm.keyReleased(Emulator.DOWN);
		Emulator.press(rm, Emulator.DOWN);
		assertEquals("pressed again, it moves again", 2, items[3]);
		Emulator.press(rm, Emulator.UP);

		// the left soft key is select: item 1 of a new game's menu is Options (23)
		assertEquals(23, MenuScreen.getSelectedItem(items));
		Emulator.press(rm, Emulator.SOFT_LEFT);
		Emulator.run(rm, 80);
		assertEquals(10, state(rm));
	}
}
