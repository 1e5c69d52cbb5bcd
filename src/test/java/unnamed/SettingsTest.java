/*
 * Checks what the game keeps between launches and how new game, reset progress and the shop pages
 * behave, all through the emulated menus. menu reads the current screen's menuData, in which
 * menuData[0] is the item count and item ids start at index 4; hasItem searches those ids.
 * Emulator.restart(false) relaunches with the stored data kept, so each test can compare state
 * before and after a relaunch.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Settings and progress in the record store, reset, new game and
 * continue, results, and the "more games" page built from the jad.
 */
public class SettingsTest {
	private static short[] menu(ResourceManager rm) {
		return (short[]) Emulator.get(Emulator.get(rm, "current"), "menuData");
	}

	/**
	 * Only the first menu[0] entries from index 4 on are searched, so ids past the count are
	 * ignored, and a count of 0 returns false.
	 */
	private static boolean hasItem(short[] menu, int item) {
		for (int i = 0; i < menu[0]; i++) {
			if (menu[4 + i] == item) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aLaterLaunchKeepsSettingsAndProgressAndOffersContinue() throws Exception {
		ResourceManager rm = Emulator.mainMenu();
		// A fresh start has no progress, so Continue (20) is absent; items 45, 46 and 47 toggle
		// the settings that after the relaunch read as sound, vibration and hints off.
		assertFalse(hasItem(menu(rm), 20));
		Emulator.choose(rm, 23);
		Emulator.runToState(rm, 10, 200);
		Emulator.choose(rm, 45);
		Emulator.choose(rm, 46);
		Emulator.choose(rm, 47);
		assertFalse(hasItem(menu(rm), 48));
		// Setting the unlocked level to 3 is the progress that makes the relaunched main menu
		// offer Continue.
		rm.setUnlockedLevel(3);

		rm = Emulator.restart(false);
		Emulator.run(rm, 2000);
		assertEquals("loading goes straight to the main menu", 9, Emulator.state(rm));
		assertTrue("Continue", hasItem(menu(rm), 20));
		assertFalse(rm.getSoundPlayer().isEnabled());
		assertFalse(rm.isVibrationOn());
		assertFalse(rm.isHintsOn());
		assertEquals(3, rm.getUnlockedLevel());
	}

	@Test
	public void newGameAsksWhenThereIsProgressAndResetsItThenContinueOpensTheMap() throws Exception {
		// From the map, the right soft key returns to the main menu; new game (21) with progress
		// asks in state 5, and yes clears the unlocked level and save data and opens the map.
		ResourceManager rm = Emulator.levelMap(2);
		Emulator.press(rm, Emulator.SOFT_RIGHT);
		Emulator.runToState(rm, 9, 200);
		Emulator.choose(rm, 21);
		Emulator.runToState(rm, 5, 200);
		Emulator.press(rm, Emulator.SOFT_LEFT);
		Emulator.runToState(rm, 14, 1000);
		assertEquals(0, rm.getUnlockedLevel());
		assertFalse(rm.hasSaveData());
	}

	@Test
	public void resetProgressInTheOptionsAsksFirstAndKeepsDemoModeOnOffer() throws Exception {
		// Reset (52) asks in state 5: no returns to options with level 4 kept, yes clears the
		// level and save data, yet after markGameCompleted a relaunch still offers the extra
		// option.
		ResourceManager rm = Emulator.mainMenu();
		rm.setUnlockedLevel(4);
		rm.markGameCompleted();
		Emulator.choose(rm, 23);
		Emulator.runToState(rm, 10, 200);
		Emulator.choose(rm, 52);
		Emulator.runToState(rm, 5, 200);
		Emulator.press(rm, Emulator.SOFT_RIGHT);
		Emulator.runToState(rm, 10, 200);
		assertEquals("no keeps it", 4, rm.getUnlockedLevel());
		Emulator.choose(rm, 52);
		Emulator.press(rm, Emulator.SOFT_LEFT);
		Emulator.runToState(rm, 10, 200);
		assertEquals(0, rm.getUnlockedLevel());
		assertFalse(rm.hasSaveData());
		assertTrue(Emulator.restart(false).hasExtraOption());
	}

	@Test
	public void aFinishedLevelKeepsItsBestCountAndMakesTheResults() throws Exception {
		ResourceManager rm = Emulator.start();
		assertNull(rm.getBestCount(1));
		rm.setLevel(1);
		// resetLevelState marks the run as aborted until submitResult records a completion.
		rm.resetLevelState();
		assertTrue(rm.wasAborted());
		// With target 40 and bonus score 55, a count of 3 of 5 scores 300, the bonus is capped at
		// 40 hits times 10 = 400, and the total is 300 + 400 = 700.
		rm.setBonusTarget((short) 40);
		rm.setBonusScore((short) 55);
		rm.submitResult(new GameplayScreen(rm, -1), 3, 5);
		assertEquals("3/5", rm.getBestCount(1).toString());
		assertEquals("300", rm.getScoreValue().toString());
		assertEquals("bonus: 10 a hit, at most the target", "400", rm.getBonusValue().toString());
		assertEquals("700", rm.getTotalValue().toString());
		assertEquals(53, rm.getResultMapId());
		assertTrue(rm.isLevelCompleted() && !rm.wasAborted());
		rm.submitResult(new GameplayScreen(rm, -1), 2, 5);
		assertEquals("a worse run keeps the best", "3/5", rm.getBestCount(1).toString());
		// setLevel clamps: 12 is past the last level, so the level reads 9.
		rm.setLevel(12);
		assertEquals("past the last level the level stays on the last", 9, rm.getLevel());

		// The relaunch reads the best count back from the store.
		rm = Emulator.restart(false);
		assertTrue(rm.hasSaveData());
		assertEquals("3/5", rm.getBestCount(1).toString());
		assertFalse("no purchase path: never the full version", rm.isFullVersion());
	}

	@Test
	public void theShopListsTheJadProductsAndOpensTheirLinks() throws Exception {
		// The shop (25) opens in state 15 with both buttons; RIGHT selects index 1, whose FIRE
		// without a category link shows message state 17, while index 0 asks in state 5 and yes
		// leads to state 16 with text laid out.
		ResourceManager rm = Emulator.mainMenu();
		assertTrue(hasItem(menu(rm), 25));
		Emulator.choose(rm, 25);
		Emulator.runToState(rm, 15, 200);
		Object shop = Emulator.get(rm, "current");
		assertTrue((Boolean) Emulator.get(shop, "hasCategoryButton") && (Boolean) Emulator.get(shop, "hasBuyButton"));
		Emulator.press(rm, Emulator.RIGHT);
		Emulator.run(rm, 80);
		assertEquals(1, Emulator.getInt(shop, "selectedIndex"));
		Emulator.press(rm, Emulator.FIRE);
		Emulator.runToState(rm, 17, 200); // without a category link: the message page
		Emulator.press(rm, Emulator.SOFT_RIGHT);
		Emulator.runToState(rm, 15, 200);
		Emulator.press(rm, Emulator.LEFT);
		Emulator.press(rm, Emulator.FIRE);
		Emulator.runToState(rm, 5, 200);
		Emulator.press(rm, Emulator.SOFT_LEFT);
		Emulator.runToState(rm, 16, 1000);
		assertTrue("the message page follows the link", rm.getTextLineCount() > 0);
		Emulator.press(rm, Emulator.SOFT_RIGHT);
		Emulator.runToState(rm, 15, 200);
	}
}
