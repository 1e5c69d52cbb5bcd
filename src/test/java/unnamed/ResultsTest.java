/*
 * Drives the level map, the end-of-game result pages and demo mode through the real screens, and
 * checks the fixed-point sine and cosine the map rests on. finish calls the private requestState
 * through reflection, then ticks the loop until state 19, the results page. The tests read private
 * fields by name to check the cursor node, the laid-out lines and the map origin.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The level map, the results (the completion page, the saved page, the map walking on) and demo
 * mode, through the real screens.
 */
public class ResultsTest {
	/** Ends the level as its last segment's exit does: GameplayScreen state 8. */
	private static void finish(ResourceManager rm, GameplayScreen g) throws Exception {
		// requestState is private, so it is looked up and made accessible before the call;
		// runToState then ticks for up to 3000 ms until state 19 appears.
		Method request = GameplayScreen.class.getDeclaredMethod("requestState", int.class);
		request.setAccessible(true);
		request.invoke(g, 8);
		Emulator.runToState(rm, 19, 3000);
	}

	@Test
	public void theMapCursorWalksToUnlockedNeighboursAndSelectStartsTheLevel() throws Exception {
		// menuData[3] holds the map cursor's node, and the 1000 and 1500 ms runs let the cursor
		// finish walking before each check; with level 1 unlocked, the first UP reaches node 1 and
		// the second stays there.
		ResourceManager rm = Emulator.levelMap(1);
		short[] nodes = (short[]) Emulator.get(Emulator.get(rm, "current"), "menuData");
		Emulator.run(rm, 1000);
		Emulator.press(rm, Emulator.UP);
		Emulator.run(rm, 1500);
		assertEquals(1, nodes[3]);
		Emulator.press(rm, Emulator.UP);
		Emulator.run(rm, 1500);
		assertEquals("a locked level is not entered", 1, nodes[3]);
		Emulator.press(rm, Emulator.FIRE);
		Emulator.run(rm, 200);
		assertTrue("select starts the level", Emulator.get(rm, "current") instanceof GameplayScreen);
		assertEquals(1, rm.getLevel());
	}

	/** The map's node bob rests on sin: it starts at 0 and turns with the angle's sign; cos starts at 1. */
	@Test
	public void sineAndCosineGiveTheirValuesAtQuarterTurns() {
		// Angles and results are 16.16 fixed point: 65536 is 1.0 and 102944 is pi/2 rounded, so a
		// tolerance of 64 allows an error of 1/1024.
		int quarter = 102944; // pi/2
		assertEquals(0, FixedMath.sin(0));
		assertEquals(65536, FixedMath.sin(quarter), 64);
		assertEquals(-65536, FixedMath.sin(-quarter), 64);
		assertEquals(65536, FixedMath.cos(0), 64);
		assertEquals(-65536, FixedMath.cos(2 * quarter), 64);
	}

	@Test
	public void theLastLevelLeadsToTheCompletionPageThenTheSavedPageAndTheMap() throws Exception {
		ResourceManager rm = Emulator.mainMenu();
		// Finishing level 9 with 9 unlocked raises the unlocked level to 10, one past the last,
		// and only the following page turns on the extra option.
		rm.setUnlockedLevel(9);
		finish(rm, Emulator.startLevel(rm, 9));
		assertNotNull("the results page has its labels", rm.getTimeValue());
		assertEquals(10, rm.getUnlockedLevel());
		assertFalse(rm.hasExtraOption());

		Emulator.press(rm, Emulator.FIRE);
		Emulator.runToState(rm, 20, 200);
		assertTrue("the game is completed: demo mode is offered", rm.hasExtraOption());
		java.util.Vector lines = (java.util.Vector) Emulator.get(rm, "lines");
		StringBuffer last = new StringBuffer();
		// Lines after the last empty string form the final paragraph; joined with spaces they must
		// rebuild text 112, and the whole page, line count times line height minus one leading,
		// must fit MenuScreen.contentHeight.
		for (int i = lines.lastIndexOf("") + 1; i < lines.size(); i++) {
			last.append(last.length() > 0 ? " " : "").append(lines.elementAt(i));
		}
		assertEquals("not the full version: text 112 ends the page", TextUtil.getString(112), last.toString());
		assertTrue("the text fits its box", lines.size() * TextUtil.getLineHeight() - TextUtil.getLeading() <= MenuScreen.contentHeight);
		Emulator.press(rm, Emulator.FIRE);
		Emulator.runToState(rm, 21, 200);
		Emulator.press(rm, Emulator.FIRE);
		Emulator.runToState(rm, 14, 200);
		// After the saved page (21), the map (14) opens with its origin node 8 for level 9.
		assertEquals("the cursor walks to the level", 8, Emulator.getInt(Emulator.get(rm, "current"), "originNode"));
	}

	@Test
	public void demoModeStartsAsTypeMinus5WithoutCutscenesAndTheCursorPassesNode7() throws Exception {
		ResourceManager rm = Emulator.mainMenu();
		rm.setDemoMode(true);
		rm.setUnlockedLevel(9);
		GameplayScreen g = Emulator.startLevel(rm, 0);
		// Demo mode gives the player type -5 and skips the entry cutscene, so play state 3 is
		// reached at once.
		assertEquals(-5, g.getPlayer().getType());
		assertEquals("no entry cutscene", 3, Emulator.getInt(g, "state"));

		// Quitting goes through the pause menu, item 44, then yes on the left soft key, back to
		// main menu state 9.
		Emulator.press(rm, Emulator.SOFT_LEFT);
		MenuScreen.selectItem((short[]) Emulator.get(g, "pauseMenuItems"), (short) 44);
		Emulator.press(rm, Emulator.FIRE);
		Emulator.press(rm, Emulator.SOFT_LEFT);
		Emulator.runToState(rm, 9, 3000);
		// With level 6 set, item 20 opens the map; a single LEFT press must walk the cursor past
		// node 7 to node 8 within 2000 ms.
		rm.setLevel(6);
		Emulator.choose(rm, 20);
		Emulator.runToState(rm, 14, 200);
		Emulator.run(rm, 1000);
		Emulator.press(rm, Emulator.LEFT);
		Emulator.run(rm, 2000);
		assertEquals("node 7 is passed", 8, ((short[]) Emulator.get(Emulator.get(rm, "current"), "menuData"))[3]);
	}
}
