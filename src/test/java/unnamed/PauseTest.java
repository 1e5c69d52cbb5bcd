/*
 * Drives a level's pause menu through the emulated loop. The left soft key opens the menu, and the
 * test then walks through the options, help, restart and quit items, checking the gameplay state
 * after each key. Hiding and showing the game partway through checks that the pause menu comes
 * back open.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The pause menu of a level (resume, restart, options, help, quit) and hiding the game.
 */
public class PauseTest {
	/**
	 * Selects by item id rather than by cursor moves, so the test does not depend on item order;
	 * menu names a short[] field of the gameplay screen that Emulator.get fetches.
	 */
	private static void choose(ResourceManager rm, GameplayScreen g, String menu, int item) {
		MenuScreen.selectItem((short[]) Emulator.get(g, menu), (short) item);
		Emulator.press(rm, Emulator.FIRE);
	}

	@Test
	public void thePauseMenuOffersItsItemsAndQuitAsksFirst() throws Exception {
		ResourceManager rm = Emulator.mainMenu();
		GameplayScreen g = Emulator.startLevel(rm, 0);
		Emulator.press(rm, Emulator.SOFT_RIGHT); // skip the entry cutscene
		Emulator.run(rm, 600);
		assertEquals(3, Emulator.getInt(g, "state"));
		assertEquals("menu", 1, rm.getLeftSoftKey());

		Emulator.press(rm, Emulator.SOFT_LEFT);
		assertTrue((Boolean) Emulator.get(g, "pauseMenuOpen"));
		// The player's x is sampled before 500 ms of ticks, so an unchanged x shows that an open
		// pause menu stops the level's updates.
		int x = g.getPlayer().getX();
		Emulator.run(rm, 500);
		assertEquals("the level stands still", x, g.getPlayer().getX());

		// Item 23 opens options (state 12); item 45 must invert the sound flag whichever way it
		// started, and item 47 turns hints off.
		choose(rm, g, "pauseMenuItems", 23);
		assertEquals(12, Emulator.getInt(g, "state"));
		boolean sound = rm.getSoundPlayer().isEnabled();
		choose(rm, g, "optionMenuItems", 45);
		assertEquals(!sound, rm.getSoundPlayer().isEnabled());
		choose(rm, g, "optionMenuItems", 47);
		assertFalse(rm.isHintsOn());
		// The right soft key leaves options; item 24 then opens state 11, which the right soft key
		// closes back to play state 3.
		Emulator.press(rm, Emulator.SOFT_RIGHT);
		choose(rm, g, "pauseMenuItems", 24);
		assertEquals(11, Emulator.getInt(g, "state"));
		Emulator.press(rm, Emulator.SOFT_RIGHT);
		assertEquals(3, Emulator.getInt(g, "state"));

		// Restart (41) and quit (44) both ask first in state 13; the right soft key answers no and
		// returns to state 3, the left answers yes.
		choose(rm, g, "pauseMenuItems", 41);
		assertEquals("restart asks", 13, Emulator.getInt(g, "state"));
		Emulator.press(rm, Emulator.SOFT_RIGHT);
		assertEquals(3, Emulator.getInt(g, "state"));
		choose(rm, g, "pauseMenuItems", 40);
		assertFalse("resume", (Boolean) Emulator.get(g, "pauseMenuOpen"));

		// Hiding the game while the level runs must leave the pause menu open on showNotify.
		rm.hideNotify();
		Emulator.run(rm, 200);
		rm.showNotify();
		assertTrue("back from hiding, the pause menu is open", (Boolean) Emulator.get(g, "pauseMenuOpen"));

		choose(rm, g, "pauseMenuItems", 44);
		assertEquals("quit asks", 13, Emulator.getInt(g, "state"));
		Emulator.press(rm, Emulator.SOFT_LEFT);
		Emulator.runToState(rm, 9, 3000);
		assertTrue("the main menu", Emulator.get(rm, "current") instanceof MenuScreen);
	}
}
