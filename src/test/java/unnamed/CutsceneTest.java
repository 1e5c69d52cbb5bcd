package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Map 52 (level 0) as the test reads it: segment 0's entry cutscene 0 is a text scene with a sound
 * at 0 ms, then a scene back to the camera target; the last segment has an exit cutscene.
 */
public class CutsceneTest {
	private static ResourceManager rm;

	@BeforeClass
	public static void boot() throws Exception {
		rm = Emulator.start();
		Emulator.run(rm, 2000);
	}

	/** Starts level 0 and presses a key on its intro page, which plays the entry cutscene. */
	private static GameplayScreen startLevel() {
		GameplayScreen gs = Emulator.startLevel(rm, 0);
		// State 4 is the cutscene playing; 3 is play.
		assertEquals(4, state(gs));
		return gs;
	}

	private static int state(GameplayScreen gs) {
		return Emulator.getInt(gs, "state");
	}

	private static TileGroup cutscene(GameplayScreen gs) {
		return (TileGroup) Emulator.get(gs, "cutscene");
	}

	private static void play(GameplayScreen gs, int id) throws Exception {
		Method m = GameplayScreen.class.getDeclaredMethod("playCutscene", new Class[] {int.class});
		m.setAccessible(true);
		m.invoke(gs, new Object[] {new Integer(id)});
	}

	@Test
	public void cutscenesPlayInALevel() throws Exception {
		GameplayScreen gs = startLevel();
		TileGroup anim = cutscene(gs);
		int maxStep = 0;
		// camX and camY are 16.16 fixed point; >> 16 gives whole pixels.
		int lastX = Emulator.getInt(gs, "camX") >> 16, lastY = Emulator.getInt(gs, "camY") >> 16;
		// At most 150 ticks of 40 ms, 6 s.
		for (int i = 0; i < 150 && state(gs) == 4; i++) {
			if (i == 100) {
				// the text scene has waited two seconds past its end for the key
				assertEquals(0, anim.sceneIndex);
				assertTrue(anim.isWaiting());
				assertEquals(2, rm.getLeftSoftKey());
				Emulator.press(rm, Emulator.FIRE);
				assertEquals(1, anim.sceneIndex);
			}
			Emulator.run(rm, 40);
			int x = Emulator.getInt(gs, "camX") >> 16, y = Emulator.getInt(gs, "camY") >> 16;
			maxStep = Math.max(maxStep, Math.max(Math.abs(x - lastX), Math.abs(y - lastY)));
			lastX = x;
			lastY = y;
		}
		assertEquals(3, state(gs));
		assertTrue(anim.isFinished());
		// the camera glides into the cutscene and back to play without a jump
		for (int i = 0; i < 10; i++) {
			Emulator.run(rm, 40);
			int y = Emulator.getInt(gs, "camY") >> 16;
			maxStep = Math.max(maxStep, Math.abs(y - lastY));
			lastY = y;
		}
		// At most 10 px per 40 ms tick on either axis.
		assertTrue("camera step " + maxStep, maxStep <= 10);

		// a second showing: the sound plays again, and skip ends it at once
		TileObject first = anim.scenes[0];
		play(gs, 0);
		// A new showing sets the row's state back to -1.
		assertEquals(-1, first.sounds[2]);
		Emulator.run(rm, 80);
		// The sound is at 0 ms, so two ticks are enough to play it.
		assertTrue(first.sounds[2] != -1);
		assertEquals(9, rm.getRightSoftKey());
		Emulator.press(rm, Emulator.SOFT_RIGHT);
		assertEquals(3, state(gs));
		assertFalse("its picture is gone from later banners", ((AnimatedIcon) Emulator.get(gs, "cutsceneCard")).playing);

		// the last segment's exit cutscene cannot be skipped and ends the level
		TileMap map = (TileMap) Emulator.get(gs, "currentMap");
		Field f = GameplayScreen.class.getDeclaredField("segmentIndex");
		f.setAccessible(true);
		// On the last segment, advanceSegment plays the exit cutscene.
		f.setInt(gs, map.countSegments() - 1);
		gs.advanceSegment();
		assertEquals(4, state(gs));
		assertEquals(0, rm.getRightSoftKey());
		boolean ended = false;
		// At most 8 s. Fire is pressed only while a scene waits, so each scene still runs its full
		// time.
		for (int i = 0; i < 200 && !ended; i++) {
			if (cutscene(gs).isWaiting()) {
				Emulator.press(rm, Emulator.FIRE);
			}
			Emulator.run(rm, 40);
			// State 8: the level has ended.
			ended = state(gs) == 8;
		}
		assertTrue(ended);
	}

	/** Runs the cutscene until its scene clock reaches t; returns the clock. */
	private static int runTo(TileGroup g, int t) {
		// Stops on the first tick at or past t, so it can overshoot by up to 40 ms. Callers use
		// the returned clock.
		while (g.time - g.startTime < t) {
			Emulator.run(rm, 40);
		}
		return g.time - g.startTime;
	}

	private static int pixel(int x, int y) {
		int[] p = new int[1];
		Emulator.paint(rm).getRGB(p, 0, 1, x, y, 1, 1);
		return p[0];
	}

	/**
	 * Whether flipping row[slot] changes the painted pixel 4 px right and down of map point (x, y).
	 */
	private static boolean shows(int[] row, int slot, TileMap map, int x, int y) {
		// Map to screen: scroll is 16.16 fixed point, and viewOrigin moves the view down the
		// screen.
		x += 4 - (map.scrollX >> 16);
		y += 4 - (map.scrollY >> 16) + map.viewOrigin;
		int on = pixel(x, y);
		// The flip is undone at once, so the row is left as it was.
		row[slot] ^= 1;
		int off = pixel(x, y);
		row[slot] ^= 1;
		return on != off;
	}

	@Test
	public void partsAndFadesFollowTheirTimes() throws Exception {
		GameplayScreen gs = startLevel();
		Emulator.press(rm, Emulator.SOFT_RIGHT);
		TileMap map = (TileMap) Emulator.get(gs, "currentMap");
		int cx = Emulator.getInt(gs, "camX") >> 16, cy = Emulator.getInt(gs, "camY") >> 16;
		TileObject s = new TileObject();
		s.duration = 4000;
		s.partCount = 1;
		// sprite 405 moves 80 px right from 1000 to 2000 ms and stays 500 ms more
		s.parts = new int[] {405, 1, cx - 40, cy, cx + 40, cy, 1000, 1000, 500, -1};
		s.fadeCount = 1;
		// tint up to 200 from 2800 ms over 200, hold 400, down over 200
		s.fades = new int[] {200, 2800, 200, 400, 200, 0};
		TileGroup g = new TileGroup();
		g.count = 1;
		g.scenes = new TileObject[] {s};
		// Replaces cutscene 1 of the map with this one-scene group.
		map.cutscenes[1] = g;
		play(gs, 1);
		runTo(g, 600);
		// Before its start the part shows at its from point.
		assertTrue(shows(s.parts, 1, map, cx - 40, cy));
		// 100 px right of the sprite's start, so only the fade can change this pixel.
		assertFalse(shows(s.fades, 5, map, cx + 60, cy));
		int t = runTo(g, 1500);
		// With t 1520 the sprite is at cx - 40 + 80 * 520 / 1000 = cx + 1.
		assertTrue(shows(s.parts, 1, map, cx - 40 + 80 * (t - 1000) / 1000, cy));
		runTo(g, 2300);
		assertTrue(shows(s.parts, 1, map, cx + 40, cy));
		runTo(g, 2600);
		// Past 2000 + 500 ms the part is gone.
		assertFalse(shows(s.parts, 1, map, cx + 40, cy));
		runTo(g, 3000);
		// The ramp up ends at 3000 and the hold runs to 3400. Past 3600 the fade is gone.
		assertTrue(shows(s.fades, 5, map, cx + 60, cy));
		runTo(g, 3700);
		assertFalse(shows(s.fades, 5, map, cx + 60, cy));
	}
}
