package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A level entity: position in 16.16 map pixels with the origin at its feet (bottom centre), a kind
 * from the table below, and the tile collision its subclasses move with.
 */
abstract class Entity {
	/**
	 * Per kind ten ints: kind, flags, box width, box height, health, hit-box flags it takes, team,
	 * drop kind, drop count, first animation. Flags: 1 takes hit boxes, 2 drawn in the back layer,
	 * 4 touched by the player, 16 a shot (gone on impact), 32 / 64 draw order at spawn, 256 boss,
	 * 1024 grabbable, 32768 flinches when hit by the player's team. Hit-box flags: 1 hurts the
	 * player's team, 2 hurts enemies, 8 a melee blow resolved after the others.
	 */
	private static final int[] TABLE = {
		-1, 1, 10, 22, 8, 1, -2, 0, 0, 120,
		-2, 1, 10, 22, 8, 1, -2, 0, 0, 129,
		-5, 1, 10, 22, 9, 1, -2, 0, 0, 138,
		36, 32769, 14, 16, 2, 2, 2, -7, 1, 210,
		61, 32769, 12, 20, 2, 2, 2, -8, 1, 212,
		48, 32769, 14, 16, 2, 2, 2, -7, 1, 215,
		70, 32769, 12, 20, 2, 2, 2, -8, 1, 217,
		81, 32769, 14, 16, 2, 2, 2, -7, 1, 220,
		20, 257, 28, 36, 10, 2, 2, -26, 1, 222,
		0, 2, 0, 0, 0, 0, 0, 0, 0, -1,
		2, 4, 10, 10, 0, 0, 0, -6, 1, 149,
		33, 36, 10, 10, 0, 0, 0, 0, 0, 150,
		3, 36, 10, 10, 0, 0, 0, 0, 0, 151,
		5, 36, 10, 10, 0, 0, 0, 0, 0, 152,
		87, 3, 16, 16, 15, 2, 0, -25, 15, 72,
		89, 1024, 8, 40, 0, 0, 0, 0, 0, 228,
		90, 1024, 16, 24, 0, 0, 0, 0, 0, 229,
		-6, 0, 0, 0, 0, 0, 0, 0, 0, 147,
		-29, 0, 0, 0, 0, 0, 0, 0, 0, 148,
		-7, 64, 14, 8, 0, 0, 0, 3, 1, 155,
		-8, 64, 12, 8, 0, 0, 0, 33, 1, 156,
		-26, 64, 32, 12, 0, 0, 0, 3, 1, 225,
		-25, 32, 4, 4, 0, 0, 0, 0, 0, 157,
		-18, 16, 6, 4, 1, 0, -2, 0, 0, 153,
		-10, 16, 6, 6, 1, 0, 2, 0, 0, 154,
	};
	/** Gravity in 16.16 px per ms per ms (600 px/s/s) and the fastest fall (300 px/s). */
	static final int GRAVITY = 39, MAX_FALL = 19660;

	protected final SpriteBank bank;
	protected final AnimatedIcon anim;
	protected GameplayScreen screen;
	/**
	 * Positions and speeds in 16.16: speeds are px per ms, so a move adds v * dt.
	 */
	protected int x, y, vx, vy;
	protected int kind;
	private int row;
	protected int health, state, timer, invulnerable;
	/**
	 * 1 faces left, 2 right.
	 */
	protected byte facing = 2;
	protected boolean active;
	/**
	 * segmentMask holds one bit per segment index.
	 */
	private int slot, segmentMask;
	protected int sourceIndex, param;
	private final int[] box = new int[4];

	protected Entity(SpriteBank bank) {
		this.bank = bank;
		anim = new AnimatedIcon(bank);
	}

	public final void attach(GameplayScreen screen) {
		this.screen = screen;
	}

	private static int find(int kind) {
		for (int i = 0; i < TABLE.length; i += 10) {
			if (TABLE[i] == kind) {
				return i;
			}
		}
		return -1;
	}

	private static int column(int kind, int c) {
		int i = find(kind);
		// An unknown kind reads 0 in every column.
		return i < 0 ? 0 : TABLE[i + c];
	}

	public static byte getDropType(int kind) {
		return (byte) column(kind, 7);
	}

	public static byte getDropCount(int kind) {
		return (byte) column(kind, 8);
	}

	/** The players and the enemies: the kinds that take hit boxes and have a team. */
	public static boolean isActorType(int kind) {
		return (column(kind, 1) & 1) != 0 && column(kind, 6) != 0;
	}

	/**
	 * Makes this pool entry a fresh, active entity of the kind. Drops and effects live in the
	 * current segment; items (kind 0) keep the mask the screen gave them before.
	 */
	public void setType(int kind) {
		this.kind = kind;
		// Unknown kinds use the row of kind 0, so the accessors never read at -1.
		row = find(kind) < 0 ? find(0) : find(kind);
		health = TABLE[row + 4];
		state = timer = invulnerable = vx = vy = param = 0;
		active = true;
		if (kind != 0) {
			// Kind 0 keeps the mask the screen gave it and starts no animation.
			segmentMask = 1 << screen.getSegmentIndex();
			play(TABLE[row + 9], true);
		}
	}

	public int getType() {
		return kind;
	}

	public boolean hasFlag(int flag) {
		return (TABLE[row + 1] & flag) != 0;
	}

	public int getBoxX() {
		// The box is centred on x: a width of 10 gives -5.
		return -(TABLE[row + 2] >> 1);
	}

	public int getBoxY() {
		return -getBoxHeight();
	}

	public int getBoxWidth() {
		return TABLE[row + 2];
	}

	public int getBoxHeight() {
		return TABLE[row + 3];
	}

	public int getMaxHealth() {
		return TABLE[row + 4];
	}

	protected final int firstAnim() {
		return TABLE[row + 9];
	}

	public int getTeam() {
		return TABLE[row + 6];
	}

	/** Takes a hit box when its flags meet the kind's and the entity is open to hits now. */
	public boolean accepts(int hitFlags) {
		return active && (hitFlags & TABLE[row + 5]) != 0 && invulnerable <= 0 && !isHurt() && !isDying();
	}

	public boolean blocksShots() {
		return false;
	}

	protected final void play(int id, boolean loop) {
		// A finished one-shot of the same id stays on its last frame; only a new id, or a stopped
		// animation asked to loop, starts again.
		if (anim.animationId != id || !anim.playing && loop) {
			anim.start(id, true, loop);
		}
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getSlot() {
		return slot;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public int getSegmentMask() {
		return segmentMask;
	}

	public void setSegmentMask(int mask) {
		segmentMask = mask;
	}

	/** The map's orientation: 1 faces left, anything else right. */
	public void setOrientation(int orientation) {
		facing = (byte) (orientation == 1 ? 1 : 2);
	}

	public void setSourceIndex(int index) {
		sourceIndex = index;
	}

	public void setParam(int param) {
		this.param = param;
	}

	public abstract void update(int dt);

	public abstract void onHit(int damage, Entity source);

	public void draw(Graphics g) {
		anim.draw(g, screenX(), screenY());
	}

	public void drawBack(Graphics g) {
	}

	protected final int screenX() {
		return screen.getCameraScreenX() + GameplayScreen.fixedToPixel(x);
	}

	protected final int screenY() {
		return screen.getCameraScreenY() + GameplayScreen.fixedToPixelY(y);
	}

	public void deactivate() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isVisible() {
		return invulnerable <= 0 || (invulnerable / 80 & 1) == 0;
	}

	public boolean isDying() {
		return false;
	}

	public boolean isHurt() {
		return false;
	}

	public int getHealth() {
		return health;
	}

	public byte getFacing() {
		return facing;
	}

	/** The hit box in map pixels, as addHitBox and the overlap tests take it. */
	protected final int[] boxAt(int dx, int dy, int w, int h) {
		// The same array is returned each call, so use it before the next boxAt.
		box[0] = (x >> 16) + dx;
		box[1] = (y >> 16) + dy;
		box[2] = w;
		box[3] = h;
		return box;
	}

	/** Box overlap with a margin, edges included as in GameplayScreen's hit test. */
	protected final boolean overlaps(Entity o, int margin) {
		int left = (x >> 16) + getBoxX() - margin;
		int top = (y >> 16) + getBoxY() - margin;
		int oLeft = (o.x >> 16) + o.getBoxX();
		int oTop = (o.y >> 16) + o.getBoxY();
		// Edges count as touching, and the margin widens this box on every side.
		return left <= oLeft + o.getBoxWidth() && oLeft <= left + getBoxWidth() + 2 * margin
				&& top <= oTop + o.getBoxHeight() && oTop <= top + getBoxHeight() + 2 * margin;
	}

	/**
	 * Falls by dy (16.16) a pixel at a time; the feet stop on the top of a ground (8) or platform
	 * (4) cell. Returns true when standing.
	 */
	protected final boolean fall(int dy) {
		TileMap map = screen.getCurrentMap();
		int end = y + dy;
		while (true) {
			int feet = y >> 16;
			// Ground is tested only when the feet are on a cell top (a multiple of 8 px).
			if ((feet & 7) == 0 && map.hitsFlagRow((x >> 16) + getBoxX(), feet - getBoxHeight(), getBoxWidth(),
					getBoxHeight(), 12)) {
				// Stands in the middle of that px.
				y = feet << 16 | 0x8000;
				return true;
			}
			if ((end >> 16) <= feet) {
				y = end;
				return false;
			}
			// On to the middle of the next px down.
			y = feet + 1 << 16 | 0x8000;
		}
	}
}
