package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Placeholder: a level entity; issue 6 gives it its behaviour.
 */
abstract class Entity {
	protected final SpriteBank bank;
	protected GameplayScreen screen;

	protected Entity(SpriteBank bank) {
		this.bank = bank;
	}

	public final void attach(GameplayScreen screen) {
		this.screen = screen;
	}

	public int getX() { return 0; }
	public int getY() { return 0; }
	public void setX(int x) { }
	public void setY(int y) { }
	public int getType() { return 0; }
	public void setType(int kind) { }
	public boolean hasFlag(int flag) { return false; }
	public int getBoxX() { return 0; }
	public int getBoxY() { return 0; }
	public int getBoxWidth() { return 0; }
	public int getBoxHeight() { return 0; }
	public static byte getDropType(int kind) { return 0; }
	public static byte getDropCount(int kind) { return 0; }
	public static boolean isActorType(int kind) { return false; }
	public int getSlot() { return 0; }
	public void setSlot(int slot) { }
	public int getSegmentMask() { return 0; }
	public void setSegmentMask(int mask) { }
	public void setOrientation(int orientation) { }
	public void setSourceIndex(int index) { }
	public void setParam(int param) { }
	public void update(int dt) { }
	public void draw(Graphics g) { }
	public void drawBack(Graphics g) { }
	public void onHit(int damage, Entity source) { }
	public int getTeam() { return 0; }
	public boolean accepts(int hitFlags) { return false; }
	public boolean blocksShots() { return false; }
	public void deactivate() { }
	public boolean isActive() { return false; }
	public boolean isVisible() { return false; }
	public boolean isDying() { return false; }
	public boolean isHurt() { return false; }
	public int getHealth() { return 0; }
	public byte getFacing() { return 0; }
}
