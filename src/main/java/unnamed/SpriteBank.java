package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Placeholder: the sprite bank; issue 3 gives it its behaviour.
 */
final class SpriteBank {
	public int[][][] frames = new int[512][][];

	public boolean load(ResourceStore resources, int id) { return true; }
	public void unload(int id) { }
	public void activate(int resource) { }
	public void setColor(Graphics g, int index) { g.setColor(0); }
	public void drawFrame(Graphics g, int id, int frame, int x, int y) { }
	public int getWidth(int id, int frame) { return 8; }
	public int getHeight(int id, int frame) { return 8; }
	public void getPoint(int[] out, int id, int frame, int k) { out[0] = 0; out[1] = 0; }
	public int getPointCount(int id, int frame) { return 0; }
	public void update(int dt) { }
	public void startAnimation(int id, boolean loop, boolean restart) { }
	public void drawAnimation(Graphics g, int id, int x, int y) { }
}
