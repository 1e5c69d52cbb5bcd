package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level maps through the real GameplayScreen: every level starts and reaches play, level 0 is
 * played to its results page by the keys, and the level-53 timeline passes or fails on attempts.
 */
public class LevelTest {
	private static ResourceManager rm;

	@BeforeClass
	public static void boot() throws Exception {
		rm = Emulator.start();
		Emulator.run(rm, 2000);
	}

	static GameplayScreen play(int l) {
		return Emulator.startLevel(rm, l);
	}

	static int state(GameplayScreen g) {
		return Emulator.getInt(g, "state");
	}

	/** Pages through cutscenes and closes hint banners until play runs. */
	static void toPlay(GameplayScreen g) {
		// The counter moves 160 per 80 ms press, so this gives up after about 5 s of game time.
		for (int t = 0; t < 10000 && state(g) != 3; t += 160) {
			Emulator.press(rm, Emulator.FIRE);
		}
	}

	/** Starts level l and advances it through its exit rules to segment 2, in play. */
	static GameplayScreen toSegmentTwo(int l) {
		GameplayScreen g = play(l);
		// Two advances take segment 0 to segment 2.
		for (int k = 0; k < 2; k++) {
			toPlay(g);
			g.advanceSegment();
		}
		toPlay(g);
		return g;
	}

	@Test
	public void everyLevelStartsAndPlays() {
		for (int l = 0; l < GameplayScreen.levelCount(); l++) {
			GameplayScreen g = play(l);
			toPlay(g);
			assertEquals("level " + l, 3, state(g));
			TileMap map = g.getCurrentMap();
			Actor p = g.getPlayer();
			Emulator.run(rm, 1000);
			// the spawn stands on ground: one second later the player is still in segment 0, on its feet
			assertEquals("level " + l, 0, g.getSegmentIndex());
			assertFalse("level " + l, p.isAirborne());
			// Level 1 may have a single segment; every other level has at least two.
			assertTrue("level " + l, map.countSegments() >= (l == 1 ? 1 : 2));
			// hint triggers stand on ground, a cell clear of any pit on either side
			for (int k = 0; k < map.triggers.length; k += 7) {
				boolean hint = map.triggers[k + 5] != 0 || map.triggers[k + 6] != -1;
				// One 8 px cell past each end, checked at the trigger's y; flag bits 12 are
				// ground.
				for (int x = map.triggers[k] - 8; hint && x <= map.triggers[k + 2] + 8; x += 8) {
					assertTrue("level " + l + " trigger " + k / 7, (map.flagsAt(x >> 3, map.triggers[k + 3] >> 3) & 12) != 0);
				}
			}
		}
	}

	/** A level resource that fails to load holds the loading on its step; a later step loads it. */
	@Test
	public void aFailedLoadIsRetriedOnTheNextStep() throws Exception {
		int[] table = ResourceManager.resourceTable;
		// resourceTable holds (id, mask) pairs. This finds the first resource level 0 loads.
		int mask = GameplayScreen.levelTable[0][8] | GameplayScreen.levelTable[0][9], k = 0;
		while ((table[k + 1] & mask) == 0) {
			k += 2;
		}
		int id = table[k];
		table[k] = 999; // no such resource
		rm.setLevel(0);
		rm.startGame(0);
		GameplayScreen g = (GameplayScreen) Emulator.get(rm, "current");
		// Run on another thread, so a hung load shows as a join timeout and does not block the
		// test.
		Thread loading = new Thread(() -> Emulator.run(rm, 2000));
		loading.start();
		loading.join(10000);
		boolean hung = loading.isAlive();
		// Restored before the second join, so a held load can finish.
		table[k] = id;
		loading.join();
		assertFalse("a failed load waits for the next step", hung);
		// The failed step holds progress below 95.
		assertTrue(Emulator.getInt(g, "loadProgress") < 95);
		Emulator.run(rm, 2000);
		assertEquals(100, Emulator.getInt(g, "loadProgress"));
	}

	/** Level 0 by the keys: right, jump at gaps and steps, attack what stands ahead. */
	@Test
	public void levelZeroIsPlayedToTheResults() {
		GameplayScreen g = play(0);
		// Up to 120 s of game time. The level number turns 1 once level 0 ends.
		for (int t = 0, jump = 0; t < 120000 && rm.getLevel() == 0; t += 40) {
			int s = state(g);
			// States 4 and 5 are paged with fire while right is let go.
			if (s == 4 || s == 5) {
				rm.keyReleased(Emulator.RIGHT);
				Emulator.press(rm, Emulator.FIRE);
				continue;
			}
			Actor p = g.getPlayer();
			TileMap m = g.getCurrentMap();
			int x = p.getX() >> 16, y = p.getY() >> 16;
			boolean foe = false;
			Actor[] e = g.getActors();
			for (int k = 0; k < e.length; k++) {
				int dx = (e[k].getX() >> 16) - x;
				// A foe is from 8 px behind to 30 px ahead and within 24 px up or down.
				foe |= e[k] != p && e[k].isActive() && !e[k].isHarmless() && dx > -8 && dx < 30
						&& Math.abs((e[k].getY() >> 16) - y) < 24;
			}
			rm.keyPressed(Emulator.RIGHT);
			if (foe) {
				rm.keyPressed(Emulator.FIRE);
			} else if (jump == 0 && !p.isAirborne() && ((m.flagsAt(x + 14 >> 3, y >> 3) & 12) == 0
					|| (m.flagsAt(x + 10 >> 3, y - 9 >> 3) & 8) != 0)) {
				rm.keyPressed(Emulator.UP);
				jump = 10;
			}
			Emulator.run(rm, 40);
			rm.keyReleased(Emulator.FIRE);
			if (jump > 0 && --jump == 0) {
				rm.keyReleased(Emulator.UP);
			}
		}
		Emulator.run(rm, 3000);
		assertEquals(1, rm.getLevel());
		assertTrue(rm.getUnlockedLevel() >= 1);
		Object results = Emulator.get(rm, "current");
		assertTrue(results instanceof MenuScreen);
		// State 19 is the results page.
		assertEquals(19, Emulator.getInt(results, "state"));
	}

	/** Level 1 (map 53): the keys hit an armed target; the timeline passes at 50 attempts. */
	@Test
	public void challengePassesOnFiftyAttempts() {
		GameplayScreen g = play(1);
		toPlay(g);
		rm.keyPressed(Emulator.LEFT);
		// Walks left to x 56 or less, at most 3 s.
		for (int t = 0; t < 3000 && g.getPlayer().getX() >> 16 > 56; t += 40) {
			Emulator.run(rm, 40);
		}
		rm.keyReleased(Emulator.LEFT);
		for (int k = 0; k < 4; k++) {
			Emulator.press(rm, Emulator.FIRE);
			Emulator.run(rm, 640);
		}
		assertTrue(g.attempts > 0);
		// Set only after a real hit has counted.
		g.attempts = 50;
		// 64 s covers the 60 s challenge, which starts 1 s into the segment.
		Emulator.run(rm, 64000);
		Object results = Emulator.get(rm, "current");
		assertTrue(results instanceof MenuScreen);
		assertEquals(19, Emulator.getInt(results, "state"));
		assertEquals(2, rm.getLevel());
	}

	@Test
	public void challengeFailsUnderFiftyAttempts() {
		GameplayScreen g = play(1);
		toPlay(g);
		Emulator.run(rm, 64000);
		assertSame(g, Emulator.get(rm, "current"));
		// State 13 is a failed level, still on the level screen.
		assertEquals(13, state(g));
		assertEquals(1, rm.getLevel());
	}

	/** Level 7 (map 59): a jump from the floor of the last hall lands on the platform and takes its gem. */
	@Test
	public void platformGemInTheLastHallIsReached() {
		GameplayScreen g = toSegmentTwo(7);
		Actor p = g.getPlayer();
		p.setX(176 << 16);
		Emulator.run(rm, 200);
		String before = Emulator.get(g, "collectedLabel").toString();
		rm.keyPressed(Emulator.UP);
		Emulator.run(rm, 200);
		rm.keyPressed(Emulator.RIGHT);
		Emulator.run(rm, 400);
		rm.keyReleased(Emulator.UP);
		rm.keyReleased(Emulator.RIGHT);
		Emulator.run(rm, 400);
		// The platform's top is at y 144.
		assertEquals(144, p.getY() >> 16);
		// Holds only while the count is one digit, as the first char.
		assertEquals(before.charAt(0) + 1, Emulator.get(g, "collectedLabel").toString().charAt(0));
	}

	/** Restarting from the boss hall (map 61) leaves no enemy of segment 0 taken for the boss. */
	@Test
	public void restartForgetsTheBoss() {
		GameplayScreen g = toSegmentTwo(9);
		assertEquals(2, g.getSegmentIndex());
		assertTrue(((Actor) Emulator.get(g, "boss")).hasFlag(256));
		// These keys restart the level from segment 0.
		Emulator.press(rm, Emulator.SOFT_LEFT);
		Emulator.press(rm, Emulator.DOWN);
		Emulator.press(rm, Emulator.FIRE);
		Emulator.press(rm, Emulator.FIRE);
		toPlay(g);
		assertEquals(0, g.getSegmentIndex());
		assertNull(Emulator.get(g, "boss"));
	}
}
