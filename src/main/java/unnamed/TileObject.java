package unnamed;

/**
 * One scene of a cutscene (TileGroup). Rows as TileMap loads them: parts ten ints (animation id,
 * active flag, from x, y, to x, y, start, duration, fade, play state), fades six (level, start,
 * ramp up, hold, ramp down, mode), sounds three (sound id, time, state: -1 until played), path
 * four a point: the camera path (x, y, time, mode). The camera reaches each point at its time (ms
 * into the scene) in a straight line from the point before, starting at the scene's start point;
 * mode 1 makes (x, y) an offset from the camera target. After the last point the camera stays.
 */
final class TileObject {
	public int textId;
	public int iconId;
	public int duration;
	public boolean showSprites;
	public boolean showPlayer;
	public int[] parts;
	public int partCount;
	public int[] fades;
	public int fadeCount;
	public int[] sounds;
	public int soundCount;
	public int[] path;
	public int pathCount;
	/** Set by TileGroup when the scene starts: the path's start and the camera target. */
	int startX, startY, targetX, targetY;

	public void allocParts(int n) {
		parts = new int[n * 10];
	}

	public void allocFades(int n) {
		fades = new int[n * 6];
	}

	public void allocSounds(int n) {
		// A negative count gives an empty array instead of a NegativeArraySizeException.
		sounds = new int[Math.max(n, 0) * 3];
	}

	public void allocPath(int n) {
		path = new int[n * 4];
	}

	public boolean isPartActive(int i) {
		return parts[i * 10 + 1] != 0;
	}

	public int getCameraX(int t) {
		return pathAt(t, 0);
	}

	/**
	 * The bars cover bottomInset px more at the bottom than at the top, so the middle of what is
	 * left open lies bottomInset / 2 above the camera centre: the camera goes that much lower to
	 * keep the path point in that middle.
	 */
	public int getCameraY(int t, int bottomInset) {
		// With bottomInset 20 the camera sits 10 px below the path point.
		return pathAt(t, 1) + (bottomInset >> 1);
	}

	/**
	 * The path's x (axis 0) or y (axis 1) at t ms into the scene.
	 */
	int pathAt(int t, int axis) {
		int from = axis == 0 ? startX : startY;
		int fromTime = 0;
		// pathCount << 2 is pathCount * 4, the ints in the path.
		for (int e = 0; e < pathCount << 2; e += 4) {
			int to = path[e + axis];
			if (path[e + 3] != 0) {
				to += axis == 0 ? targetX : targetY;
			}
			int toTime = path[e + 2];
			if (t < toTime) {
				// From 0 at 0 ms to 80 at 1000 ms, t 500 gives 40. For t >= 0 this is reached only
				// with t >= fromTime, so a point sharing the time before it never divides by zero;
				// the camera jumps to it.
				return from + (to - from) * (t - fromTime) / (toTime - fromTime);
			}
			from = to;
			fromTime = toTime;
		}
		// After the last point, or with no points, the camera holds where it is: the start point
		// if the path is empty.
		return from;
	}
}
