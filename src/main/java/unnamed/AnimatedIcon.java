package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One running animation of a sprite: its frames shown for their own times.
 */
final class AnimatedIcon {
	private final SpriteBank bank;
	public boolean playing;
	/**
	 * -1 until the first start.
	 */
	public int animationId = -1;
	public int frame;
	private boolean loop;
	private int time;

	public AnimatedIcon(SpriteBank bank) {
		this.bank = bank;
	}

	/**
	 * The callers pass (id, true, false) for a one-shot press animation and (id, true, true) for
	 * an idle loop, so the second flag is loop. restart false keeps a running animation of the
	 * same id where it is.
	 */
	public void start(int id, boolean restart, boolean loop) {
		this.loop = loop;
		// A new id, a stopped animation or restart begins at frame 0; otherwise the frame and time
		// are kept.
		if (restart || !playing || animationId != id) {
			animationId = id;
			frame = 0;
			time = 0;
		}
		playing = true;
	}

	/**
	 * Advances by each frame's time; at the end it loops or stays on the last frame and stops.
	 */
	public void update(int dt) {
		// a width of 0: the sprite is not loaded (or the id is -1)
		if (!playing || bank.getWidth(animationId, 0) == 0) {
			return;
		}
		int count = bank.frames[animationId].length;
		time += dt;
		// A dt longer than a frame skips several frames; what is left carries into the next frame.
		while (playing && time >= bank.getTime(animationId, frame)) {
			time -= bank.getTime(animationId, frame);
			if (frame + 1 < count) {
				frame++;
			} else if (loop) {
				frame = 0;
			} else {
				// A one-shot stays on its last frame, which draw keeps showing.
				playing = false;
			}
		}
	}

	public void draw(Graphics g, int x, int y) {
		bank.drawFrame(g, animationId, frame, x, y);
	}
}
