package unnamed;

/**
 * Placeholder: a cutscene, a run of scenes; issue 7 gives it its behaviour.
 */
final class TileGroup {
	public int id;
	public int count;
	public TileObject[] scenes;
	public int sceneIndex;
	public int time;
	public int startTime;
	public boolean running;
	public int speed = 1;
	public SpriteBank spriteBank;
	public SoundPlayer sound;
	public AnimatedIcon[] icons;
	public int bottomInset;
	public int cameraTargetX, cameraTargetY;

	public void setCameraStart(int x, int y) { }
	public void nextScene() { }
	public void update(int step) { }
	public boolean isWaiting() { return false; }
	public boolean isFinished() { return true; }
	public TileObject getCurrentScene() { return scenes[0]; }
	public int getTextId() { return -1; }
	public int getIconId() { return -1; }
}
