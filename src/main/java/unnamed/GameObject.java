package unnamed;

/**
 * Placeholder: collectibles, pickups, effects and items; issue 6 gives it its behaviour.
 */
final class GameObject extends Entity {
	private final AnimatedIcon animation;

	public GameObject(SpriteBank bank) {
		super(bank);
		animation = new AnimatedIcon(bank);
	}

	public AnimatedIcon getAnimation() { return animation; }
	public void setMode(int mode) { }
	public void setState(int state) { }
}
