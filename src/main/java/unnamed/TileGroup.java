package unnamed;

/**
 * A cutscene: its scenes play one after another. time runs while a scene plays and stops at the
 * scene's end (isWaiting) until nextScene; the scene's own clock is time - startTime. Past the
 * last scene the cutscene is finished and the last scene stays current.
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
	/** One per part of the current scene, playing the part's animation. */
	public AnimatedIcon[] icons;
	public int bottomInset;
	public int cameraTargetX, cameraTargetY;
	/** Where the next scene's camera path starts. */
	private int startX, startY;

	public void setCameraStart(int x, int y) {
		startX = x;
		startY = y;
	}

	/**
	 * Leaves the current scene (none at index -1), its camera where it is now, for the next one.
	 */
	public void nextScene() {
		if (sceneIndex >= 0) {
			TileObject s = scenes[sceneIndex];
			// Read before sceneIndex moves, while the clock and path are still the old scene's;
			// the next scene starts from this point.
			startX = s.pathAt(time - startTime, 0);
			startY = s.pathAt(time - startTime, 1);
		}
		// Past the last scene sceneIndex stays put, so getCurrentScene still returns the last
		// scene.
		if (sceneIndex + 1 >= count) {
			running = false;
			return;
		}
		TileObject s = scenes[++sceneIndex];
		// The new scene's clock starts at 0.
		startTime = time;
		s.startX = startX;
		s.startY = startY;
		s.targetX = cameraTargetX;
		s.targetY = cameraTargetY;
		icons = new AnimatedIcon[s.partCount];
		for (int i = 0; i < s.partCount; i++) {
			icons[i] = new AnimatedIcon(spriteBank);
			// Index i * 10 is the first int of part i's ten-int row, its animation id.
			icons[i].start(s.parts[i * 10], true, true);
		}
	}

	/**
	 * Runs the parts' animations and plays each sound once its time has come, once per showing.
	 */
	public void update(int step) {
		TileObject s = scenes[sceneIndex];
		for (int i = 0; i < s.partCount; i++) {
			icons[i].update(step);
		}
		for (int k = 0; k < s.soundCount * 3; k += 3) {
			// State 0 marks the row played, so it sounds once until the state is set back to -1.
			if (s.sounds[k + 2] == -1 && time - startTime >= s.sounds[k + 1]) {
				s.sounds[k + 2] = 0;
				sound.play(s.sounds[k]);
			}
		}
	}

	public boolean isWaiting() {
		// Always false once finished.
		return running && time - startTime >= scenes[sceneIndex].duration;
	}

	public boolean isFinished() {
		return !running;
	}

	public TileObject getCurrentScene() {
		return scenes[sceneIndex];
	}

	/**
	 * The current scene's text id (0 for none), or -1 once finished.
	 */
	public int getTextId() {
		return running ? scenes[sceneIndex].textId : -1;
	}

	public int getIconId() {
		return running ? scenes[sceneIndex].iconId : -1;
	}
}
