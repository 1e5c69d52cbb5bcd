package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Placeholder: one running animation of a sprite; issue 3 gives it its behaviour.
 */
final class AnimatedIcon {
	private final SpriteBank bank;
	public boolean playing;
	public int animationId = -1;
	public int frame;

	public AnimatedIcon(SpriteBank bank) {
		this.bank = bank;
	}

	public void start(int id, boolean loop, boolean restart) { animationId = id; playing = true; }
	public void update(int dt) { }
	public void draw(Graphics g, int x, int y) { bank.drawFrame(g, animationId, frame, x, y); }
}
