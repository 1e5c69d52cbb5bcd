package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player, enemies and objects in real levels loaded by GameplayScreen (map 52 is level 0).
 */
public class EntityTest {
	private static ResourceManager rm;
	/**
	 * 208 px in 16.16 fixed point plus half a pixel (0x8000).
	 */
	private static final int GROUND = 208 << 16 | 0x8000;

	@BeforeClass
	public static void boot() throws Exception {
		rm = Emulator.start();
		Emulator.run(rm, 2000);
		// no hint texts or hint cutscenes stopping the walks
		rm.setHintsOn(false);
	}

	/** Starts level l and plays until the player is in control (cutscenes skipped). */
	private static GameplayScreen play(int l) {
		GameplayScreen g = Emulator.startLevel(rm, l);
		resume(g);
		Emulator.run(rm, 400);
		return g;
	}

	private static void resume(GameplayScreen g) {
		// State 3 is play. Each press takes 80 ms, up to 10 s in all.
		for (int t = 0; t < 10000 && Emulator.getInt(g, "state") != 3; t += 80) {
			Emulator.press(rm, Emulator.SOFT_RIGHT);
		}
	}

	private static void hold(int key, int ms) {
		rm.keyPressed(key);
		Emulator.run(rm, ms);
		rm.keyReleased(key);
		Emulator.run(rm, 40);
	}

	/** An enemy of the kind spawned by the screen on the ground, dx px ahead of the player, facing it. */
	private static Actor enemy(GameplayScreen g, int kind, int dx) {
		Actor p = g.getPlayer();
		// + binds before <<, so this is (player px + dx) << 16.
		return (Actor) g.createEntity(kind, (p.getX() >> 16) + dx << 16, 208 << 16, 1, dx > 0 ? 1 : 2, -1);
	}

	/** Attacks the enemy from just in front of it until it is gone. */
	private static void beat(GameplayScreen g, Actor e) {
		// Up to 40 blows, each taking 320 ms.
		for (int t = 0; t < 40 && e.isActive(); t++) {
			// Reset before every blow, so the player is 18 px left of the enemy wherever the last
			// blow left either.
			g.getPlayer().setX(e.getX() - (18 << 16));
			Emulator.press(rm, Emulator.FIRE);
			Emulator.run(rm, 240);
		}
		assertFalse("beaten", e.isActive());
	}

	private static GameObject find(GameplayScreen g, int kind) {
		GameObject[] all = g.getObjects();
		for (int i = 0; i < all.length; i++) {
			if (all[i].isActive() && all[i].getType() == kind) {
				return all[i];
			}
		}
		return null;
	}

	/** Walks the player into the object from 20 px to its left. */
	private static void collect(GameplayScreen g, Entity o) {
		assertNotNull("nothing to collect", o);
		g.getPlayer().setX(o.getX() - (20 << 16));
		hold(Emulator.RIGHT, 600);
		assertFalse("collected", o.isActive());
	}

	private static String count(GameplayScreen g) {
		return Emulator.get(g, "collectedLabel").toString();
	}

	@Test
	public void playerWalksJumpsLandsAndStopsAtAWall() {
		GameplayScreen g = play(0);
		Actor p = g.getPlayer();
		int x0 = p.getX();
		hold(Emulator.RIGHT, 1000);
		// More than 40 px in 1 s of walking.
		assertTrue("walked " + (p.getX() - x0 >> 16), p.getX() - x0 > 40 << 16);
		assertEquals(GROUND, p.getY());
		assertTrue(p.isVisible());
		rm.keyPressed(Emulator.UP);
		Emulator.run(rm, 240);
		// y grows downward: after 240 ms of up, the player is more than 20 px above ground.
		assertTrue(p.isAirborne() && p.getY() < GROUND - (20 << 16));
		rm.keyReleased(Emulator.UP);
		Emulator.run(rm, 1000);
		assertFalse(p.isAirborne());
		assertEquals(GROUND, p.getY());
		hold(Emulator.LEFT, 3000);
		// the map's left column is a wall: the box stops on the first free pixel
		assertEquals(8, (p.getX() >> 16) + p.getBoxX());
	}

	@Test
	public void attackBeatsAnEnemyWhoseDropIsCollected() {
		GameplayScreen g = play(0);
		Actor p = g.getPlayer();
		// Lowered so the pickup's extra point of health shows.
		p.setHealth(2);
		beat(g, enemy(g, 36, 22));
		Emulator.run(rm, 1000);
		int health = p.getHealth();
		// Kind 3 is the enemy's drop.
		collect(g, find(g, 3));
		assertEquals(health + 1, p.getHealth());
	}

	@Test
	public void twoPressesBeatAShooterInFront() {
		GameplayScreen g = play(0);
		Actor s = enemy(g, 61, 22);
		// its first shot lands, then two blows while the player is safe from the next
		Emulator.run(rm, 400);
		// The shot costs exactly one point of health.
		assertEquals(g.getPlayer().getMaxHealth() - 1, g.getPlayer().getHealth());
		for (int k = 0; k < 2; k++) {
			Emulator.press(rm, Emulator.FIRE);
			Emulator.run(rm, 240);
		}
		Emulator.run(rm, 1000);
		assertFalse(s.isActive());
	}

	/** The walk-on exit leads into segment 1; walking back, the player's box stops at its edge, in view. */
	@Test
	public void playerStaysInsideTheCurrentSegment() {
		GameplayScreen g = play(0);
		Actor p = g.getPlayer();
		// 224 px, 16 px short of segment 1's left edge at 240.
		p.setX(224 << 16);
		hold(Emulator.RIGHT, 800);
		assertEquals(1, g.getSegmentIndex());
		hold(Emulator.LEFT, 1500);
		assertEquals(240, (p.getX() >> 16) + p.getBoxX());
	}

	@Test
	public void enemyTouchCostsHealthOnceWhileInvulnerable() {
		GameplayScreen g = play(0);
		Actor p = g.getPlayer();
		Actor e = enemy(g, 36, 30);
		Emulator.run(rm, 800);
		assertTrue(e.isVisible());
		assertEquals(p.getMaxHealth() - 1, p.getHealth());
		Emulator.run(rm, 400);
		// Another 400 ms of touching costs nothing more.
		assertEquals(p.getMaxHealth() - 1, p.getHealth());
	}

	@Test
	public void collectibleRaisesTheCount() {
		GameplayScreen g = play(0);
		String before = count(g);
		assertTrue(before, before.startsWith("0/"));
		collect(g, find(g, 2));
		// Only the leading 0 is replaced with 1, leaving the "/total" part.
		assertEquals("1" + before.substring(1), count(g));
	}

	@Test
	public void fallingOutCostsHealthAndRespawnsOnSafeGround() {
		GameplayScreen g = play(0);
		Actor p = g.getPlayer();
		TileMap map = g.getCurrentMap();
		// a pit from x 104 to 128 down through the map's bottom
		for (int c = 13; c < 16; c++) {
			for (int r = 26; r < map.mapHeight; r++) {
				map.setFlag(map.cellIndex(c, r), 0);
			}
		}
		p.setX(60 << 16);
		rm.keyPressed(Emulator.RIGHT);
		// From 60 px, 2 s of walking reaches the pit at 104.
		Emulator.run(rm, 2000);
		assertEquals(p.getMaxHealth() - 1, p.getHealth());
		rm.keyReleased(Emulator.RIGHT);
		assertEquals(3, Emulator.getInt(g, "state"));
		assertEquals(GROUND, p.getY());
		assertTrue(p.getX() < 104 << 16);
	}

	/** A shooter carries the collectible whose map index is its param - 1; its drop counts once. */
	@Test
	public void shooterDropCountsAsTheCollectibleItCarries() {
		GameplayScreen g = play(0);
		short[] objects = g.getCurrentMap().objects;
		int k = 0;
		// Object rows are six shorts, type first. Type 2 is the collectible.
		while (objects[k * 6] != 2) {
			k++;
		}
		// The second round's drop must not raise the count past 1.
		for (int round = 0; round < 2; round++) {
			Actor s = enemy(g, 61, 22);
			s.setParam(k + 1);
			beat(g, s);
			Emulator.run(rm, 1000);
			// Back to play if the beat or its drop stopped it.
			resume(g);
			collect(g, find(g, 33));
			assertTrue(count(g), count(g).startsWith("1/"));
		}
	}

	@Test
	public void bossLocksTheLevelUntilBeaten() {
		GameplayScreen g = play(9);
		Actor b = enemy(g, 20, 80);
		Emulator.run(rm, 200);
		assertSame(b, Emulator.get(g, "boss"));
		assertEquals(Boolean.TRUE, Emulator.get(g, "segmentLocked"));
		assertSame(b, g.getFollowTarget());
		// A hit for its whole health.
		b.onHit(b.getHealth(), g.getPlayer());
		Emulator.run(rm, 5000);
		assertFalse(b.isActive());
		assertEquals(Boolean.FALSE, Emulator.get(g, "segmentLocked"));
		assertNull(g.getFollowTarget());
		// The beaten boss leaves a kind 3 drop.
		assertNotNull(find(g, 3));
	}

	@Test
	public void targetsCountHitsOnlyWhileTheChallengeRuns() {
		GameplayScreen g = play(1);
		g.getPlayer().setX(find(g, 87).getX() - (18 << 16));
		assertTrue(Emulator.getInt(g, "levelTicks") < 700);
		Emulator.press(rm, Emulator.FIRE);
		Emulator.run(rm, 240);
		// Before the challenge starts, a hit is not counted.
		assertEquals(0, g.attempts);
		// the 60 s challenge starts 1 s into the segment
		Emulator.run(rm, 600);
		Emulator.press(rm, Emulator.FIRE);
		Emulator.run(rm, 400);
		assertEquals(1, g.attempts);
		// ducked after a hit: the next blow is blocked
		Emulator.press(rm, Emulator.FIRE);
		assertEquals(1, g.attempts);
	}

	/**
	 * Level 3: the chain carries the player from the top ledge into segment 1; there the balloon
	 * holds the player and sinks until let go.
	 */
	@Test
	public void chainRiddenIntoTheNextSegmentThenTheBalloonIsGrabbed() {
		GameplayScreen g = play(3);
		Actor p = g.getPlayer();
		// the hint on how to let go stops the walk once
		hold(Emulator.RIGHT, 600);
		Emulator.press(rm, Emulator.FIRE);
		Emulator.run(rm, 400);
		hold(Emulator.RIGHT, 1000);
		// State 3: the player is hanging from the chain.
		assertEquals(3, p.getState());
		GameObject chain = find(g, 89);
		Emulator.run(rm, 3000);
		assertEquals(1, g.getSegmentIndex());
		assertEquals(3, p.getState());
		assertEquals(288, chain.getY() >> 16);
		// The hanging player's y follows the chain.
		assertEquals(chain.getY(), p.getY());
		// Down lets go.
		Emulator.press(rm, Emulator.DOWN);
		// the ledge's walker out of the way
		for (int i = 0; i < g.getActors().length; i++) {
			if (g.getActors()[i].getType() == 48) {
				g.getActors()[i].deactivate();
			}
		}
		hold(Emulator.RIGHT, 1200);
		assertEquals(3, p.getState());
		GameObject balloon = find(g, 90);
		int y = balloon.getY();
		Emulator.run(rm, 1000);
		// Sank more than 40 px in 1 s.
		assertTrue(balloon.getY() > y + (40 << 16));
		assertEquals(balloon.getY(), p.getY());
		rm.keyPressed(Emulator.DOWN);
		Emulator.run(rm, 400);
		// State 4: let go and falling, more than 20 px below the balloon after 400 ms.
		assertEquals(4, p.getState());
		assertTrue(p.getY() > balloon.getY() + (20 << 16));
	}

	/** A grabbable taken away from the hanging player comes back from the pool as another one, which holds it. */
	@Test
	public void grabbableBackFromThePoolCanBeGrabbed() {
		GameplayScreen g = play(3);
		Actor p = g.getPlayer();
		GameObject chain = find(g, 89);
		p.setX(chain.getX() - (8 << 16));
		// 8 px left of the chain at its height, where it is grabbed.
		p.setY(chain.getY());
		Emulator.run(rm, 200);
		assertEquals(3, p.getState());
		chain.deactivate();
		// The deactivated chain is handed back from the pool as a kind 90.
		assertSame(chain, g.createEntity(90, p.getX() + (12 << 16), p.getY() + (30 << 16), 3, 0, -1));
		Emulator.run(rm, 600);
		assertEquals(3, p.getState());
	}
}
