package unnamed;

/**
 * Placeholder: one scene of a cutscene; issue 7 gives it its behaviour.
 */
final class TileObject {
	public int type;
	public int tile;
	public int duration;
	public boolean showSprites;
	public boolean showPlayer;
	public int[] parts;
	public int partCount;
	public int[] fades;
	public int fadeCount;
	public int[] sounds;
	public int soundCount;
	public int[] edges;
	public int edgeCount;

	public void allocParts(int n) { parts = new int[n * 10]; }
	public void allocFades(int n) { fades = new int[n * 6]; }
	public void allocSounds(int n) { sounds = new int[Math.max(n, 0) * 3]; }
	public void allocEdges(int n) { edges = new int[n * 4]; }
	public boolean isPartActive(int i) { return false; }
	public int getCameraX(int t) { return 0; }
	public int getCameraY(int t, int bottomInset) { return 0; }
}
