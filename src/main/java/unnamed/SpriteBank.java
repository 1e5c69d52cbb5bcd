package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprites of the loaded resources. /res/<id> (written by tools/sprites.py, layout at its top):
 * u1 n, n x int palette; u2 sprites, each u2 id, u1 frames, each u1 points, u2 x, y, w, h (region
 * of /res/<id>.png), s2 anchor x, y, u2 ms, then s2 x, y per point.
 */
final class SpriteBank {
	/** Per sprite id, per frame: x, y, w, h, anchor x, anchor y, ms, then the points' x, y pairs. */
	public int[][][] frames = new int[512][][];
	private final Image[] images = new Image[512];
	private final Hashtable spriteIds = new Hashtable();
	private final Hashtable palettes = new Hashtable();
	private final Hashtable animations = new Hashtable();
	private int[] palette = new int[0];

	/**
	 * Registers the sprites of a resource; false when it cannot be read (the caller retries).
	 */
	public boolean load(ResourceStore resources, int id) {
		Integer key = new Integer(id);
		// A resource already registered is not read again; load then only makes its palette
		// current.
		if (spriteIds.get(key) == null) {
			InputStream stream = resources.openStream(id);
			Image image = resources.loadImage(id);
			if (stream == null || image == null) {
				return false;
			}
			try {
				DataInputStream in = new DataInputStream(stream);
				int[] colours = new int[in.readUnsignedByte()];
				for (int i = 0; i < colours.length; i++) {
					colours[i] = in.readInt();
				}
				int[] ids = new int[in.readUnsignedShort()];
				for (int i = 0; i < ids.length; i++) {
					int sprite = ids[i] = in.readUnsignedShort();
					int[][] list = new int[in.readUnsignedByte()][];
					for (int f = 0; f < list.length; f++) {
						// Seven fixed fields plus an x, y pair per point, e.g. 3 points give 13
						// ints.
						int[] frame = list[f] = new int[7 + 2 * in.readUnsignedByte()];
						for (int k = 0; k < frame.length; k++) {
							// Fields 0-3 and 6 (region and ms) are unsigned; the anchor and the
							// points are signed.
							frame[k] = k < 4 || k == 6 ? in.readUnsignedShort() : in.readShort();
						}
					}
					// Sprite ids are shared by all resources: a later resource with the same id
					// replaces this entry, and unloading either one clears it.
					frames[sprite] = list;
					images[sprite] = image;
				}
				in.close();
				// An empty palette is not stored, so activate keeps the current palette for this
				// resource.
				if (colours.length > 0) {
					palettes.put(key, colours);
				}
				// Registered only after a full read, so a failed read is tried again on the next
				// load.
				spriteIds.put(key, ids);
			}
			catch (Exception e) {
				return false;
			}
		}
		activate(id);
		return true;
	}

	public void unload(int id) {
		// The resource's palette stays stored, and the current palette does not change.
		int[] ids = (int[]) spriteIds.remove(new Integer(id));
		for (int i = 0; ids != null && i < ids.length; i++) {
			frames[ids[i]] = null;
			images[ids[i]] = null;
		}
	}

	/**
	 * Makes the resource's palette current, if it has one.
	 */
	public void activate(int resource) {
		int[] colours = (int[]) palettes.get(new Integer(resource));
		if (colours != null) {
			palette = colours;
		}
	}

	public void setColor(Graphics g, int index) {
		// An index outside the current palette draws black.
		g.setColor(index < palette.length ? palette[index] : 0);
	}

	/**
	 * The frames of a sprite, or null for an unknown id (also a negative one, "none").
	 */
	private int[][] sprite(int id) {
		return id < 0 || id >= frames.length ? null : frames[id];
	}

	public void drawFrame(Graphics g, int id, int frame, int x, int y) {
		if (sprite(id) != null) {
			// Only the sprite id is checked; frame must be below the sprite's frame count.
			int[] f = frames[id][frame];
			// The anchor is subtracted, so (x, y) is where the frame's anchor point lands.
			g.drawRegion(images[id], f[0], f[1], f[2], f[3], 0, x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
		}
	}

	public int getWidth(int id, int frame) {
		return sprite(id) == null ? 0 : frames[id][frame][2];
	}

	public int getHeight(int id, int frame) {
		return sprite(id) == null ? 0 : frames[id][frame][3];
	}

	public int getPointCount(int id, int frame) {
		// Parsed as (length - 7) >> 1: 13 ints give 3 points.
		return sprite(id) == null ? 0 : frames[id][frame].length - 7 >> 1;
	}

	public void getPoint(int[] out, int id, int frame, int k) {
		out[0] = frames[id][frame][7 + 2 * k];
		out[1] = frames[id][frame][8 + 2 * k];
	}

	/**
	 * Frame time of a frame: how long AnimatedIcon shows it.
	 */
	int getTime(int id, int frame) {
		return frames[id][frame][6];
	}

	public void update(int dt) {
		for (Enumeration e = animations.elements(); e.hasMoreElements();) {
			((AnimatedIcon) e.nextElement()).update(dt);
		}
	}

	/**
	 * A bank-wide animation, as AnimatedIcon.start: the second flag is loop.
	 */
	public void startAnimation(int id, boolean restart, boolean loop) {
		Integer key = new Integer(id);
		AnimatedIcon icon = (AnimatedIcon) animations.get(key);
		if (icon == null) {
			// One icon per id, kept and restarted on later calls.
			animations.put(key, icon = new AnimatedIcon(this));
		}
		icon.start(id, restart, loop);
	}

	public void drawAnimation(Graphics g, int id, int x, int y) {
		AnimatedIcon icon = (AnimatedIcon) animations.get(new Integer(id));
		if (icon != null) {
			icon.draw(g, x, y);
		}
	}
}
