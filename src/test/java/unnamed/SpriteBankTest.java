/*
 * Tests the sprite bank loaded at boot: frame sizes and drawing at an anchor, the map's path
 * points against its node points, unloading and palette switching, and AnimatedIcon's frame
 * timing. boot starts the emulator once for the class and runs 3000 ms so the menus have loaded
 * before any test. The manager and bank are shared by every test, so loading or unloading a
 * resource in one test changes what later tests see; several tests reload 17 before use.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteBankTest {
	private static ResourceManager rm;
	private static SpriteBank bank;

	@BeforeClass
	public static void boot() throws Exception {
		rm = Emulator.start();
		bank = rm.getSpriteBank();
		Emulator.run(rm, 3000);
	}

	/**
	 * Reads one ARGB pixel through getRGB and masks off alpha, so opaque white compares as
	 * 0xFFFFFF.
	 */
	private static int pixel(Image img, int x, int y) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xFFFFFF;
	}

	@Test
	public void menusLoadTheirSpritesAndAFrameDrawsAtItsAnchor() {
		assertEquals("the menus loaded resource 17", 10, bank.frames[423].length);
		assertTrue(bank.load(rm.getResources(), 16));
		Image img = Image.createImage(176, 220);
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 176, 220);
		bank.drawFrame(g, 57, 0, 88, 110);
		int[] f = bank.frames[57][0];
		// Frame entries 4 and 5 are the anchor offsets, so drawing at 88,110 puts the top-left at
		// 88 - f[4], 110 - f[5]; both inner corners must be painted and the pixels just left,
		// right and below must stay white, so the frame covers exactly w by h.
		int left = 88 - f[4], top = 110 - f[5], w = bank.getWidth(57, 0), h = bank.getHeight(57, 0);
		assertTrue(pixel(img, left, top) != 0xFFFFFF);
		assertTrue(pixel(img, left + w - 1, top + h - 1) != 0xFFFFFF);
		assertEquals(0xFFFFFF, pixel(img, left - 1, top));
		assertEquals(0xFFFFFF, pixel(img, left + w, top + h - 1));
		assertEquals(0xFFFFFF, pixel(img, left, top + h));
	}

	@Test
	public void mapPathsRunFromNodeToNode() {
		Object menu = Emulator.get(rm, "current");
		int[][] links = (int[][]) Emulator.get(menu, "mapPaths");
		byte[] slots = (byte[]) Emulator.get(menu, "nodeFrames");
		assertEquals(links.length, bank.frames[424].length);
		int[] p = new int[2], node = new int[2];
		// Path i is frame i of set 424; a link of 999 means no path and no points, otherwise the
		// first and last points must equal point 0 of the set 423 frame that nodeFrames gives for
		// each linked node.
		for (int i = 0; i < links.length; i++) {
			int n = bank.getPointCount(424, i);
			if (links[i][0] == 999) {
				assertEquals(0, n);
				continue;
			}
			assertTrue(n >= 2);
			for (int end = 0; end < 2; end++) {
				bank.getPoint(p, 424, i, end == 0 ? 0 : n - 1);
				bank.getPoint(node, 423, slots[links[i][end]], 0);
				assertArrayEquals("path " + i, node, p);
			}
		}
	}

	@Test
	public void unloadForgetsAResourceAndALoadMakesItsPaletteCurrent() {
		assertTrue(bank.load(rm.getResources(), 15));
		// After unloading, set 56 is null, getWidth answers 0, and drawFrame must return without
		// throwing.
		bank.unload(15);
		assertNull(bank.frames[56]);
		assertEquals(0, bank.getWidth(56, 0));
		bank.drawFrame(Image.createImage(4, 4).getGraphics(), 56, 0, 0, 0);
		assertFalse("missing resource", bank.load(rm.getResources(), 999));

		// setColor(g, 0) applies entry 0 of the current palette; loading 42 changes it, and
		// loading 17 again, already loaded, restores the menu palette.
		Graphics g = Image.createImage(4, 4).getGraphics();
		bank.setColor(g, 0);
		int menu = g.getColor();
		assertTrue(bank.load(rm.getResources(), 42));
		bank.setColor(g, 0);
		assertTrue("level palette", g.getColor() != menu);
		assertTrue(bank.load(rm.getResources(), 17));
		bank.setColor(g, 0);
		assertEquals("an already loaded resource's palette comes back", menu, g.getColor());
	}

	@Test
	public void animationsStepByFrameTimeThenLoopOrStop() {
		assertTrue(bank.load(rm.getResources(), 17));
		AnimatedIcon icon = new AnimatedIcon(bank);
		// Frame entry 6 is the duration: t0 - 1 stays on frame 0, one more reaches frame 1, and a
		// long step ends this one-shot animation on its last frame with playing false.
		icon.start(388, true, false);
		int t0 = bank.frames[388][0][6], t1 = bank.frames[388][1][6], last = bank.frames[388].length - 1;
		icon.update(t0 - 1);
		assertEquals(0, icon.frame);
		icon.update(1);
		assertEquals(1, icon.frame);
		icon.update(t1 + 10000);
		assertEquals(last, icon.frame);
		assertFalse("a one-shot animation stops on its last frame", icon.playing);

		icon.start(387, true, true);
		// The cycle is the sum of all durations, so one full cycle of a looping animation wraps
		// back to frame 0 and keeps playing.
		int cycle = 0;
		for (int f = 0; f < bank.frames[387].length; f++) {
			cycle += bank.frames[387][f][6];
		}
		icon.update(cycle);
		assertEquals(0, icon.frame);
		assertTrue(icon.playing);
		// Starting again with false as the second argument does not reset the animation, so one
		// frame-0 duration advances it to frame 1.
		icon.start(387, false, true);
		icon.update(bank.frames[387][0][6]);
		assertEquals("restart false keeps it going", 1, icon.frame);
	}
}
