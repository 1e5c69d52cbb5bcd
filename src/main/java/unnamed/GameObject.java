package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Collectibles, pickups, shots, effects, remains, map items, the level-53 targets and the level-55
 * grabbables.
 */
final class GameObject extends Entity {
	private int mode, hits;

	public GameObject(SpriteBank bank) {
		super(bank);
	}

	public AnimatedIcon getAnimation() {
		return anim;
	}

	public void setType(int kind) {
		super.setType(kind);
		mode = hits = 0;
		// Life in ms: -25 700, -6 and -29 250, others 450 (remains give their drops when it ends).
		timer = kind == -25 ? 700 : kind == -6 || kind == -29 ? 250 : 450;
		if (kind == -25) {
			// Kind -25 flies off: vx from -4000 to 4000 and upward from 4000 to 10000.
			vx = screen.owner.random(-4000, 4000);
			vy = -screen.owner.random(4000, 10000);
		}
	}

	/** Starts a shot: straight ahead for life ms, hurting the other team by damage. */
	void launch(byte facing, int speed, int life, int damage) {
		this.facing = facing;
		vx = facing == 1 ? -speed : speed;
		timer = life;
		health = damage;
	}

	/** Targets (87): 9 while the challenge runs, 0 otherwise. */
	public void setMode(int mode) {
		this.mode = mode;
		timer = 0;
	}

	/** Grabbables (89, 90): 4 once grabbed, carrying the player down. */
	public void setState(int state) {
		this.state = state;
	}

	private boolean isDucked() {
		// Ducked for 600 ms after each hit (onHit sets the timer).
		return mode == 9 && timer > 0;
	}

	public boolean accepts(int hitFlags) {
		// Every object kind takes a hit box only in mode 9.
		return super.accepts(hitFlags) && mode == 9 && !isDucked();
	}

	/** A ducked target stops shots. */
	public boolean blocksShots() {
		return active && kind == 87 && isDucked();
	}

	public void deactivate() {
		super.deactivate();
		// A grabbable removed frees the screen's grab and the player's references to it.
		if (hasFlag(1024)) {
			screen.releaseGrab(this);
			screen.getPlayer().forget(this);
		}
	}

	public void update(int dt) {
		anim.update(dt);
		timer -= dt;
		switch (kind) {
		case -6:
		case -29:
			if (timer <= 0) {
				deactivate();
			}
			break;
		case -25:
			x += vx * dt;
			vy += GRAVITY * dt;
			y += vy * dt;
			if (timer <= 0) {
				deactivate();
			}
			break;
		case -7:
		case -8:
		case -26:
			if (timer <= 0) {
				drop();
			}
			break;
		case -18:
		case -10:
			fly(dt);
			break;
		case 33:
		case 3:
		case 5:
			vy = Math.min(vy + GRAVITY * dt, MAX_FALL);
			if (fall(vy * dt)) {
				vy = 0;
			}
			break;
		case 87:
			play(isDucked() ? 226 : 72, true);
			break;
		case 89:
		case 90:
			// Fall speed is param, or 40 for 89 and 16 for 90, times 65: 40 gives 2600, about 40
			// px/s.
			if (state == 4 && fall((param > 0 ? param : kind == 89 ? 40 : 16) * 65 * dt)) {
				state = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Remains give their drops: the boss's at the points of its remains' frame. A shooter's remains
	 * drop the collectible it carried, which counts with that collectible's map index.
	 */
	private void drop() {
		if (kind == -26) {
			screen.spawnDropsAt(this, firstAnim(), 0);
		} else if (kind == -7 || sourceIndex >= 0) {
			screen.spawnDrops(this);
			GameObject[] all = screen.getObjects();
			for (int i = 0; i < all.length; i++) {
				// Collectibles spawnDrops just made (sourceIndex -1) take the map index of the
				// remains.
				if (all[i].active && all[i].kind == 33 && all[i].sourceIndex == -1) {
					all[i].sourceIndex = sourceIndex;
				}
			}
		}
		deactivate();
	}

	/** Shots stop at walls and shields and hurt what they meet through the screen's hit boxes. */
	private void fly(int dt) {
		Entity[][] pools = {screen.getActors(), screen.getObjects()};
		for (int p = 0; p < 2; p++) {
			for (int i = 0; i < pools[p].length; i++) {
				if (pools[p][i].blocksShots() && overlaps(pools[p][i], 0)) {
					deactivate();
					return;
				}
			}
		}
		int nx = x + vx * dt;
		if (timer <= 0 || screen.getCurrentMap().hitsWall((nx >> 16) + getBoxX(), (y >> 16) - getBoxHeight(),
				getBoxWidth(), getBoxHeight(), 1)) {
			deactivate();
			return;
		}
		x = nx;
		// Shots of a negative team use flag 2 and hurt enemies; others use 1 and hurt the player.
		// The damage is the health launch set.
		screen.addHitBox(boxAt(getBoxX(), -getBoxHeight(), getBoxWidth(), getBoxHeight()), getTeam() < 0 ? 2 : 1,
				health, this);
	}

	public void onHit(int damage, Entity source) {
		if (source.hasFlag(16)) {
			source.deactivate();
		}
		switch (kind) {
		case 87:
			screen.countAttempt();
			timer = 600;
			// Kind 87 goes after max health (15) hits.
			if (++hits >= getMaxHealth()) {
				screen.spawnDrops(this);
				deactivate();
			}
			break;
		case 2:
		case 33:
			if (sourceIndex >= 0) {
				screen.recordCollected(sourceIndex);
			}
			screen.spawnDrops(this);
			deactivate();
			break;
		case 3:
			((Actor) source).heal(1);
			deactivate();
			break;
		case 5:
			((Actor) source).boost(6000);
			deactivate();
			break;
		default:
			break;
		}
	}

	public void draw(Graphics g) {
		if (kind != 0) {
			super.draw(g);
		}
	}

	/** Map items draw behind everything; a target's post stands behind it. */
	public void drawBack(Graphics g) {
		if (kind == 0) {
			super.draw(g);
		} else {
			bank.drawFrame(g, 227, 0, screenX(), screenY());
		}
	}
}
