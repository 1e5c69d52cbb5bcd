package unnamed;

/**
 * Placeholder: the player types and the enemies; issue 6 gives it its behaviour.
 */
final class Actor extends Entity {
	public Actor(SpriteBank bank) {
		super(bank);
	}

	public void handleInput(int keys) { }
	public void handleKeyRelease(int keys) { }
	public boolean canGrab(GameObject obj) { return false; }
	public void grab(GameObject obj) { }
	public void dropDown() { }
	public void flinch() { }
	public int getHeightOffset() { return 0; }
	public int getMaxHealth() { return 0; }
	public int getState() { return 0; }
	public boolean intersects(Entity other) { return false; }
	public boolean isAirborne() { return false; }
	public boolean isBoosted() { return false; }
	public boolean isCrouching() { return false; }
	public boolean isHarmless() { return false; }
	public boolean isTeleporting() { return false; }
	public boolean overlapsRect(int x, int y, int w, int h) { return false; }
	public void playReaction(int id) { }
	public void resetPhysics() { }
	public void respawn(int x, int y, int health, byte facing) { }
	public void setFacing(byte facing) { }
	public void setHealth(int health) { }
	public void setInvulnerableTime(int ms) { }
	public void stopMovement() { }
	public boolean touches(Entity other) { return false; }
}
