package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player (types -1, -2, -5) and the enemies: walkers, shooters and the boss.
 */
final class Actor extends Entity {
	/**
	 * GameplayScreen reads 4 (airborne: a grab lets go), 8 (dying) and 9 (dead); it holds a player
	 * hanging on a grabbable (3) at the grabbable's height.
	 */
	static final int STAND = 0, WALK = 1, CROUCH = 2, HANG = 3, AIR = 4, FLINCH = 5, HURT = 6, REACT = 7, DYING = 8,
			DEAD = 9;
	/** Speeds in 16.16 px per ms: walk 64 px/s, jump about 40 px high. */
	private static final int WALK_SPEED = 4194, JUMP = 14357;
	/**
	 * Timers in ms, counted down each update and tested with <= 0: attackTime above 0 shows a blow
	 * or shot, cooldown above 0 blocks the next attack, and boost and teleport above 0 mean those
	 * effects.
	 */
	private int walk, attackTime, cooldown, boost, teleport, homeX, hitDir, phase;
	private boolean crouchKey, onGround, hitWall, engaged;
	private GameObject candidate, released;
	private final int[] dst = new int[2];
	/**
	 * Animation offset from firstAnim, indexed by state: flinch, hurt and dying share 5, dead is
	 * 6, hang 7, reaction 8. The attack offset 4 is chosen in pose.
	 */
	private static final int[] POSES = {0, 1, 3, 7, 2, 5, 5, 8, 5, 6};

	public Actor(SpriteBank bank) {
		super(bank);
	}

	public void setType(int kind) {
		super.setType(kind);
		// The patrol range, param px either side, is measured from the x this entry has at this
		// call.
		homeX = x;
		walk = attackTime = cooldown = boost = teleport = 0;
		// The first expiry of the boss's timer gives (2 + 1) % 3 = 0, the walk phase, which also
		// summons. pose and blocksShots test phase == 1 for every kind, so other kinds must never
		// hold phase 1.
		phase = 2;
		engaged = onGround = false;
		candidate = released = null;
	}

	/** 0 faces the player. */
	public void setOrientation(int orientation) {
		// Orientation 0 faces left (1) when the player is left of this actor, otherwise right (2).
		facing = (byte) (orientation == 1 || orientation == 0 && screen.getPlayer().x < x ? 1 : 2);
	}

	private boolean isShooter() {
		return kind == 61 || kind == 70;
	}

	public int getBoxHeight() {
		return state == CROUCH ? 14 : super.getBoxHeight();
	}

	public int getHeightOffset() {
		return getBoxHeight() << 16;
	}

	public int getState() {
		return state;
	}

	public void setHealth(int health) {
		this.health = health;
	}

	public void setFacing(byte facing) {
		this.facing = facing;
	}

	public void setInvulnerableTime(int ms) {
		invulnerable = ms;
	}

	public boolean isHurt() {
		return state == HURT;
	}

	public boolean isDying() {
		return state == DYING || state == DEAD;
	}

	public boolean isHarmless() {
		return state == HURT || isDying();
	}

	public boolean isAirborne() {
		return state == AIR;
	}

	public boolean isCrouching() {
		return state == CROUCH;
	}

	public boolean isBoosted() {
		return boost > 0;
	}

	public boolean isTeleporting() {
		return teleport > 0;
	}

	public boolean isVisible() {
		// Blinks while teleporting in 60 ms halves: teleport 400 / 60 = 6 shows, 359 / 60 = 5
		// hides.
		return super.isVisible() && (teleport <= 0 || (teleport / 60 & 1) == 0);
	}

	public boolean accepts(int hitFlags) {
		return super.accepts(hitFlags) && boost <= 0 && teleport <= 0 && !blocksShots();
	}

	/** The boss shields itself while it charges. */
	public boolean blocksShots() {
		return active && phase == 1 && !isHarmless();
	}

	public boolean intersects(Entity other) {
		return overlaps(other, 0);
	}

	public boolean touches(Entity other) {
		return overlaps(other, 2);
	}

	public boolean overlapsRect(int rx, int ry, int w, int h) {
		int left = (x >> 16) + getBoxX();
		int top = (y >> 16) - getBoxHeight();
		return left <= rx + w && rx <= left + getBoxWidth() && top <= ry + h && ry <= top + getBoxHeight();
	}

	public void handleInput(int keys) {
		// Left (left, 4) beats right (right, 6) when both are held.
		walk = (keys & 0x8010) != 0 ? -1 : (keys & 0x10040) != 0 ? 1 : 0;
		crouchKey = (keys & 0x4100) != 0;
		if (state == HANG) {
			// up jumps off, down lets go
			if ((keys & 0x6104) != 0) {
				// The object just let go of cannot be grabbed again until the box stops touching
				// it (see canGrab).
				released = candidate;
				vy = (keys & 0x2004) != 0 ? -JUMP : 0;
				state = AIR;
				// The keys stay dropped until pressed again, so a held key does not jump or let go
				// again.
				ResourceManager.consumeKey(0x6104);
			}
			return;
		}
		// Flinching, hurt, reacting, dying, dead or teleporting players take no attack or jump,
		// but walk and crouchKey above are still kept.
		if (state > AIR || teleport > 0) {
			return;
		}
		if ((keys & 0x1020) != 0 && cooldown <= 0) {
			ResourceManager.consumeKey(0x1020);
			attack();
		}
		if ((keys & 0x2004) != 0 && onGround && state != CROUCH) {
			ResourceManager.consumeKey(0x2004);
			vy = -JUMP;
		}
	}

	/** Letting go of jump early cuts the jump short. */
	public void handleKeyRelease(int keys) {
		if ((keys & 0x2004) != 0 && vy < 0 && state == AIR) {
			// Example: -JUMP becomes -7178, about half the height left.
			vy >>= 1;
		}
	}

	private void attack() {
		// The melee box and effect live while attackTime is between 200 and 40, that is from 40 ms
		// to 200 ms after the press.
		cooldown = kind == -5 ? 250 : 320;
		attackTime = 240;
		if (kind == -2) {
			shoot(-18, 13107, 600);
		}
	}

	/** Fires a shot of the kind from the chest, speed in 16.16 px per ms. */
	private void shoot(int shotKind, int speed, int life) {
		// The shot starts 6 px ahead and half the box height plus 2 px above the feet, 13 px for a
		// 22 px box. A negative slot means no object was free and nothing is fired.
		int s = screen.spawnObject(shotKind, x + (facing == 1 ? -6 : 6) * 65536, y - ((getBoxHeight() >> 1) + 2 << 16));
		if (s >= 0) {
			// Boosted shots deal 2.
			screen.getObjects()[s].launch(facing, speed, life, boost > 0 ? 2 : 1);
		}
	}

	public boolean canGrab(GameObject obj) {
		// candidate is kept even when the grab is refused, since dropDown and letting go use it.
		candidate = obj;
		// A 2 px margin: the player must move clear of the released object before it counts as
		// grabbable again.
		if (released != null && !touches(released)) {
			released = null;
		}
		return obj != released && state <= AIR && state != HANG;
	}

	/** A grabbable taken away is let go and forgotten: its pooled object comes back as another one. */
	void forget(GameObject obj) {
		if (candidate == obj) {
			candidate = null;
		}
		if (released == obj) {
			released = null;
		}
	}

	/** Catches the object from the side and hangs on it. */
	public void grab(GameObject obj) {
		state = HANG;
		vx = vy = 0;
		// Half the box width in 16.16: width << 15 is (width / 2) << 16, 5 px for a width of 10.
		int half = getBoxWidth() << 15;
		// Facing right, the player's right edge meets the object's left edge; facing left, its
		// left edge meets the object's right edge.
		x = facing == 2 ? obj.x + (obj.getBoxX() << 16) - half : obj.x + (obj.getBoxX() + obj.getBoxWidth() << 16) + half;
	}

	/** Climbs down onto the object from above and hangs on it. */
	public void dropDown() {
		state = HANG;
		vx = vy = 0;
		if (candidate != null) {
			x = candidate.x;
		}
	}

	public void flinch() {
		if (isHarmless()) {
			return;
		}
		if (state == HANG) {
			released = candidate;
		}
		state = FLINCH;
		timer = 250;
		attackTime = 0;
		// hitDir is the one the last onHit set; shooters are not pushed.
		vx = isShooter() ? 0 : hitDir * 1500;
		if (onGround) {
			vy = -JUMP / 3;
		}
	}

	/** A reaction the player shows without moving (21: the failed challenge). */
	public void playReaction(int id) {
		if (!isHarmless()) {
			state = REACT;
			timer = 1500;
			vx = walk = 0;
		}
	}

	public void respawn(int x, int y, int health, byte facing) {
		this.x = x;
		this.y = y;
		this.health = health;
		this.facing = facing;
		state = STAND;
		teleport = 400;
		attackTime = invulnerable = 0;
		candidate = released = null;
		active = true;
	}

	public void resetPhysics() {
		vx = vy = walk = 0;
		if (!isHarmless()) {
			state = STAND;
		}
	}

	public void stopMovement() {
		vx = walk = 0;
		crouchKey = false;
	}

	void heal(int amount) {
		health = Math.min(health + amount, getMaxHealth());
		screen.flashHealthGauge();
	}

	void boost(int ms) {
		boost = ms;
	}

	public void onHit(int damage, Entity source) {
		if (isHarmless()) {
			return;
		}
		if (source.hasFlag(16)) {
			source.deactivate();
		}
		// Equal x counts as from the right and pushes left.
		hitDir = source.x < x ? 1 : -1;
		health -= damage;
		if (kind < 0) {
			screen.flashHealthGauge();
		}
		// Health clamps at 0; HURT lasts 300 ms, then DYING 500 ms, then die.
		if (health <= 0) {
			health = 0;
			state = HURT;
			timer = 300;
			attackTime = 0;
			vx = hitDir * 2097;
			vy = -JUMP >> 1;
		} else {
			// Survivors blink and take no hits: 1500 ms for players, 300 ms for enemies.
			invulnerable = kind < 0 ? 1500 : 300;
		}
	}

	public void update(int dt) {
		invulnerable -= dt;
		cooldown -= dt;
		attackTime -= dt;
		boost -= dt;
		teleport -= dt;
		timer -= dt;
		switch (state) {
		case HANG:
			// Hanging ends when the screen reports no grab; the object is then remembered as
			// released.
			if (!screen.isGrabbing()) {
				released = candidate;
				state = AIR;
			}
			break;
		case HURT:
		case DYING:
			move(dt);
			// Loses an eighth of vx per update, not per ms.
			vx -= vx >> 3;
			// The state is tested so HURT goes to DYING first and only DYING ends in die.
			if (timer <= 0 && state == HURT) {
				state = DYING;
				timer = 500;
			} else if (timer <= 0) {
				die();
			}
			break;
		case DEAD:
			vx = 0;
			move(dt);
			break;
		case FLINCH:
		case REACT:
			move(dt);
			if (timer <= 0) {
				state = STAND;
			}
			break;
		default:
			if (kind < 0) {
				control(dt);
			} else if (hasFlag(256)) {
				boss(dt);
			} else {
				patrol(dt);
			}
			if (state < FLINCH) {
				// A state set this tick by onHit or flinch (FLINCH and above) is kept.
				state = !onGround ? AIR : kind < 0 && crouchKey ? CROUCH : vx != 0 ? WALK : STAND;
			}
		}
		// An enemy whose box top has fallen below the segment is removed.
		if (kind > 0 && screen.isBelowSegment(y - getHeightOffset())) {
			deactivate();
		}
		pose();
		anim.update(dt);
	}

	private void control(int dt) {
		// Kind -5 walks 5242, and boost multiplies by 3/2: 6291 for the default speed.
		int speed = kind == -5 ? WALK_SPEED * 5 / 4 : WALK_SPEED;
		if (boost > 0) {
			speed = speed * 3 / 2;
		}
		if (walk != 0) {
			facing = (byte) (walk < 0 ? 1 : 2);
		}
		if (onGround && crouchKey) {
			state = CROUCH;
		}
		// On the ground, crouching or attacking stops the player; teleporting stops it everywhere.
		vx = onGround && (crouchKey || attackTime > 0) || teleport > 0 ? 0 : walk * speed;
		move(dt);
		keepInSegment();
		// Hit flags 10 (2 | 8): hurts enemies as a melee blow, damage 2 when boosted.
		if (kind != -2 && attackTime > 40 && attackTime < 200) {
			int reach = reach();
			screen.addHitBox(boxAt(facing == 1 ? -3 - reach : 3, -getBoxHeight() + 2, reach, 12), 10, boost > 0 ? 2 : 1,
					this);
		}
	}

	/** How far the player's blow reaches in front, in px. */
	private int reach() {
		return kind == -5 ? 26 : 20;
	}

	/**
	 * Keeps the player's box across inside the current segment, so it stays in the view; a
	 * segment left by walking on (exit kind -1) lets it on into the next one, and one left by a
	 * trigger (exit kind 0) into that trigger.
	 */
	private void keepInSegment() {
		TileMap map = screen.getCurrentMap();
		short[] b = map.segments, edges = b;
		int i = screen.getSegmentIndex() * 10, min = b[i], max = b[i + 2], half = getBoxWidth() >> 1, j = -1;
		// Segments are 10 shorts each (0 left edge, 2 right edge, 6 exit kind, 7 trigger index),
		// triggers 7 shorts each. The last segment has no next one to widen into.
		if (b[i + 6] == -1 && i + 10 < b.length) {
			j = i + 10;
		} else if (b[i + 6] == 0) {
			edges = map.triggers;
			j = b[i + 7] * 7;
		}
		if (j >= 0) {
			min = Math.min(min, edges[j]);
			max = Math.max(max, edges[j + 2]);
		}
		// Clamps the feet centre: edges 0 and 160 with a 10 px box keep x within 5 to 155 px.
		x = Math.max(min + half << 16, Math.min(x, max - half << 16));
	}

	/** Walkers patrol and turn at walls, ledges and the end of their range; shooters fire at the player. */
	private void patrol(int dt) {
		Actor player = screen.getPlayer();
		// A summoned walker (param < 0) takes its full health as damage once no boss is active.
		if (param < 0 && screen.findActiveBoss(0) == null) {
			onHit(health, this);
			return;
		}
		if (isShooter()) {
			int dx = player.x - x >> 16;
			vx = 0;
			facing = (byte) (dx < 0 ? 1 : 2);
			if (timer <= 0 && dx < 96 && dx > -96 && !player.isHarmless() && Math.abs(player.y - y >> 16) < 32
					&& screen.getCurrentMap().hasClearLine(x, y - (10 << 16), player.x, player.y - (10 << 16), 1)) {
				shoot(-10, 5898, 1500);
				timer = 2200;
				attackTime = 300;
			}
		} else {
			// A probe 2 px beyond the front edge of the box.
			int front = (x >> 16) + (facing == 1 ? getBoxX() - 2 : -getBoxX() + 2);
			int range = param << 16;
			// Turns at a ledge (no ground or platform cell, flags 12, at the probe), at a wall, or
			// past the range; param 0 has no range.
			if (onGround && !screen.getCurrentMap().hitsFlagRow(front, (y >> 16) - 8, 0, 8, 12) || hitWall
					|| param > 0 && (facing == 1 ? x < homeX - range : x > homeX + range)) {
				// 3 - facing swaps 1 and 2.
				facing = (byte) (3 - facing);
			}
			vx = facing == 1 ? -2097 : 2097;
		}
		move(dt);
		touchDamage(1);
	}

	private void touchDamage(int damage) {
		screen.addHitBox(boxAt(getBoxX(), -getBoxHeight(), getBoxWidth(), getBoxHeight()), 1, damage, this);
	}

	/**
	 * The boss locks the level and draws the camera while it lives; it walks at the player (and
	 * calls a walker when fewer than two of its own are left), charges behind its shield, then
	 * shoots three times.
	 */
	private void boss(int dt) {
		Actor player = screen.getPlayer();
		if (!engaged) {
			engaged = true;
			screen.setSegmentLocked(true);
			screen.setFollowTarget(this, 1);
		}
		if (timer <= 0) {
			// Phases: 0 walks for 2000 ms, 1 charges for 800 ms, 2 stands and shoots for 900 ms.
			phase = (phase + 1) % 3;
			timer = phase == 0 ? 2000 : phase == 1 ? 800 : 900;
			if (phase == 0) {
				summon();
			}
		}
		if (phase != 1) {
			facing = (byte) (player.x < x ? 1 : 2);
		}
		// Walk 2621 (40 px/s), charge 7864 (120 px/s).
		vx = phase == 2 ? 0 : (facing == 1 ? -1 : 1) * (phase == 1 ? 7864 : 2621);
		// Shoots once in each 300 ms window while dt is below 300: at 900, 600 and 300 left.
		if (phase == 2 && timer % 300 < dt) {
			shoot(-10, 6553, 1500);
		}
		move(dt);
		// A charge ends at the first wall.
		if (hitWall && phase == 1) {
			timer = 0;
		}
		touchDamage(phase == 1 ? 2 : 1);
	}

	private void summon() {
		Actor[] all = screen.getActors();
		int own = 0;
		for (int i = 0; i < all.length; i++) {
			if (all[i].active && all[i].param < 0) {
				own++;
			}
		}
		if (own < 2) {
			// The walker starts at the boss's position cut to whole px, in the current segment,
			// facing as the boss does.
			Entity minion = screen.createEntity(36, x & 0xFFFF0000, y & 0xFFFF0000, 1 << screen.getSegmentIndex(), facing, -1);
			if (minion != null) {
				// Marks it as the boss's, so patrol ends it when no boss is active.
				minion.setParam(-1);
			}
		}
	}

	/**
	 * The end of an enemy: its remains, which give the drops (a shooter's param is one more than
	 * the map index of the collectible it carries), and for the boss the level opens.
	 */
	private void die() {
		if (kind < 0) {
			state = DEAD;
			return;
		}
		// Drop kind and count come from the kind's row; a shooter's drop takes param - 1 as its
		// map index.
		for (int i = getDropCount(kind); i > 0; i--) {
			int s = screen.spawnObject(getDropType(kind), x, y);
			if (s >= 0) {
				screen.getObjects()[s].setSourceIndex(isShooter() ? param - 1 : sourceIndex);
			}
		}
		// The boss's end unlocks the segment, frees the camera if still on it, and removes all -10
		// shots.
		if (hasFlag(256)) {
			screen.setSegmentLocked(false);
			if (screen.getFollowTarget() == this) {
				screen.setFollowTarget(null, 0);
			}
			GameObject[] objects = screen.getObjects();
			for (int i = 0; i < objects.length; i++) {
				if (objects[i].kind == -10) {
					objects[i].deactivate();
				}
			}
		}
		deactivate();
	}

	/**
	 * Sideways a pixel at a time against walls (and, on the ground, ground cells taller than one
	 * step), then platforms by sweep; up against walls and platforms; down onto ground tops. A
	 * one-cell step of ground is walked up.
	 */
	private void move(int dt) {
		TileMap map = screen.getCurrentMap();
		int w = getBoxWidth(), h = getBoxHeight(), bx = getBoxX();
		hitWall = false;
		if (vx != 0) {
			// Moves one whole px at a time towards the target nx.
			int nx = x + vx * dt, step = vx > 0 ? 1 : -1, p = x >> 16, top = (y >> 16) - h;
			while (p != nx >> 16) {
				int left = p + step + bx;
				// The ground test leaves out the lowest 8 px of the box, so a one-cell step does
				// not block and is climbed after landing.
				if (map.hitsWall(left, top, w, h - 1, 1) || map.hitsFlagRow(left, top, w, h - 9, 8)) {
					hitWall = true;
					// Stops in the middle of the last free px: p << 16 | 0x8000 is p + 0.5.
					nx = p << 16 | 0x8000;
					break;
				}
				p += step;
			}
			// Platforms are tested by a sweep from the old x to one px beyond the new one.
			if (map.sweep(dst, nx + (step << 16), y, x, y, bx, -h, w, h - 1, 4)) {
				hitWall = true;
				nx = dst[0] | 0x8000;
			}
			x = nx;
		}
		// Example: one 40 ms tick adds 1560, capped at MAX_FALL.
		vy = Math.min(vy + GRAVITY * dt, MAX_FALL);
		if (vy < 0) {
			onGround = false;
			int end = y + vy * dt;
			// Rises a px at a time; a wall or platform cell (5) over the head ends the rise and
			// skips the ground test.
			while (y >> 16 > end >> 16) {
				if (map.hitsFlagRow((x >> 16) + bx, (y >> 16) - h - 1, w, 0, 5)) {
					vy = 0;
					return;
				}
				y -= 65536;
			}
			y = end;
		} else if (onGround = fall(vy * dt)) {
			vy = 0;
			// Ground inside the box after landing is a one-cell step: the actor goes up 8 px.
			if (map.hitsFlagRow((x >> 16) + bx, (y >> 16) - h, w, h - 1, 8)) {
				y -= 8 << 16;
			}
		}
	}

	/** Player animations from the first: stand, walk, air, crouch, attack, hurt, dead, hang, reaction. */
	private void pose() {
		int base = firstAnim();
		boolean hurt = state == FLINCH || isHarmless();
		if (kind > 0) {
			// Enemy offsets: 0 normal, 1 shooting or charging, and the last (2 for shooters and
			// the boss, 1 for walkers) when hurt.
			int last = isShooter() || hasFlag(256) ? 2 : 1;
			play(base + (hurt ? last : attackTime > 0 && isShooter() || phase == 1 ? 1 : 0), true);
			return;
		}
		int p = attackTime > 0 && state <= AIR ? 4 : POSES[state];
		// The attack (4) and dead (6) poses play once; the others loop.
		play(base + p, p != 4 && p != 6);
	}

	public void draw(Graphics g) {
		super.draw(g);
		// Drawn in the same 200 to 40 ms window as the melee box, centred half the reach ahead.
		if (kind < 0 && kind != -2 && attackTime > 40 && attackTime < 200) {
			int reach = reach();
			bank.drawFrame(g, 158, 0, screenX() + (facing == 1 ? -3 - reach / 2 : 3 + reach / 2),
					screenY() - getBoxHeight() + 8);
		}
	}
}
