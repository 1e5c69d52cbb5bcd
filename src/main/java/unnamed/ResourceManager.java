package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas: runs the loop (each tick the current screen's tick, then handleInput
 * with the keys, then a repaint), and serves every screen its sprites, texts, sounds, settings,
 * progress and the phone's services.
 */
public final class ResourceManager extends Canvas implements Runnable {
	/**
	 * Pairs of sprite resource id and flags: the menus load those with flag 2, a level those whose
	 * flags meet its levelTable columns 8 and 9 (32 in demo mode).
	 */
	public static final int[] resourceTable = {17, 2, 18, 8192, 19, 4, 20, 8, 21, 32, 22, 16, 23, 64, 24, 128,
		25, 256, 26, 512, 27, 1024, 28, 2048, 29, 4096, 30, 16384, 31, 32768};
	/**
	 * The table holds pairs, so this is its length halved.
	 */
	public static final int resourceCount = resourceTable.length >> 1;

	/** Text id of each soft-key command: none, menu, next, back, continue, select, exit, yes, no, skip. */
	private static final int[] softKeyTexts = {-1, 3, 4, 2, 5, 1, 6, 8, 9, 10};
	private static final int HELP_TEXT = 42;
	private static final int ABOUT_TEXT = 43;
	private static final int SOFT_KEY_BIT = 0x80000;
	private static final int TICK_MS = 40;
	private static final int FADE_MS = 300;
	private static final int FADE_NONE = 0, FADE_OUT = 1, FADE_DARK = 2, FADE_IN = 3;
	private static final int LIVES = 3;

	public static Font defaultFont = TextUtil.fonts[0];
	private static ResourceManager instance;
	/**
	 * keys are held bits, freshKeys those pressed since the last tick, lateReleases those released
	 * before a tick saw them.
	 */
	private static int keys, freshKeys, lateReleases, pendingCommand;

	private final GameMidlet midlet;
	private final Object lock = new Object();
	private final ResourceStore resources = new ResourceStore();
	private final SpriteBank spriteBank = new SpriteBank();
	private final SoundPlayer soundPlayer;
	private final Random random = new Random();
	private Thread thread;
	private boolean hidden;
	private Widget current;
	private int backgroundColor;
	private int leftSoftKey, rightSoftKey;
	private int fadeState, fadeTime, readyTicks;
	private boolean fadePainted;

	public int languageCount;
	public int pendingLanguage = -1;
	private int language;
	private final Vector lines = new Vector();
	private int scrollOffset, scrollDirection, scrollMax;

	public boolean firstLaunch = true;
	private boolean vibrationOn = true, hintsOn = true, demoMode;
	private boolean hasProgress, gameCompleted;
	private int unlockedLevel, level;
	private final byte[] bestCounts = new byte[GameplayScreen.levelCount()];
	private final byte[] totalCounts = new byte[GameplayScreen.levelCount()];

	private int lives, moves, resultMapId, bonusTarget, bonusScore;
	private boolean levelCompleted, aborted;
	private TextLabel scoreValue, timeValue, movesValue, bonusValue, totalValue;

	ResourceManager(GameMidlet midlet) {
		// Set first, since getInstance is what startApp and pauseApp test.
		instance = this;
		this.midlet = midlet;
		setFullScreenMode(true);
		// The sound player must exist before loadSettings, which restores its setting; setLanguage
		// comes after, once the saved language is read.
		soundPlayer = new SoundPlayer(this, resources);
		languageCount = TextUtil.loadLanguages(resources);
		resetProgress();
		loadSettings();
		TextUtil.setLanguage(language);
	}

	public static ResourceManager getInstance() {
		return instance;
	}

	/**
	 * Lets other threads run between loading steps.
	 */
	public static void yieldBetweenSteps() {
		Thread.yield();
	}

	// ---------------------------------------------------------------- the loop and the screens

	final void showFirstScreen() {
		// The language list (4) on a first launch with more than one language, otherwise the main
		// menu (-1).
		setScreen(new MenuScreen(this, firstLaunch && languageCount > 1 ? 4 : -1));
	}

	private void setScreen(Widget screen) {
		current = screen;
		screen.enter();
	}

	public final void startGame(int hint) {
		setScreen(new GameplayScreen(this, -1));
	}

	/**
	 * Leaves a level for the menus: arg 19 is the results page, -1 the main menu.
	 */
	public final void openMenu(int kind, int arg) {
		setScreen(new MenuScreen(this, arg));
	}

	public final void exitApp() {
		midlet.quit();
	}

	final void startLoop() {
		// A start while the loop runs does nothing.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	final void stopLoop() {
		// run ends once thread no longer names it; tick and paint take the lock, so a pass still
		// finishing cannot interleave with a new loop.
		thread = null;
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (thread == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			// a long stall (a hidden canvas, a slow phone) counts as one short tick
			tick((int) Math.min(now - last, 100));
			last = now;
			repaint();
			serviceRepaints();
			long spent = System.currentTimeMillis() - now;
			try {
				// Sleeps the rest of the 40 ms tick, at least 5 ms: 30 ms spent gives 10, 38 gives
				// 5.
				Thread.sleep(Math.max(5, TICK_MS - spent));
			}
			catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One tick of dt ms: the fade, then the screen's tick, then handleInput with the keys and the
	 * soft-key command. A key pressed and released between two ticks is still seen once.
	 */
	final void tick(int dt) {
		synchronized (lock) {
			advanceFade(dt);
			// Read and cleared under the lock, so a soft key is handed on once.
			int command = pendingCommand;
			pendingCommand = 0;
			// While hidden the fade still runs and releases are still applied.
			if (!hidden) {
				current.tick(dt);
				current.handleInput(keys, command);
			}
			// Releases that came before this tick are applied after handleInput, so the screen saw
			// the key for one tick.
			int released = lateReleases;
			keys &= ~released;
			freshKeys = 0;
			lateReleases = 0;
			if (released != 0) {
				releaseToLevel(released);
			}
		}
	}

	protected final void paint(Graphics g) {
		synchronized (lock) {
			TextUtil.graphics = g;
			// Reset because a screen may leave its own clip.
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (current != null) {
				current.render(g);
			}
			g.setClip(0, 0, getWidth(), getHeight());
			int alpha = fadeAlpha();
			if (alpha > 0) {
				fillAlpha(g, 0, 0, getWidth(), getHeight(), alpha << 24);
			}
			// isFrameReady waits for a dark frame to be painted.
			if (fadeState == FADE_DARK) {
				fadePainted = true;
			}
		}
	}

	protected final void hideNotify() {
		synchronized (lock) {
			hidden = true;
			if (current != null) {
				current.stop();
			}
		}
	}

	protected final void showNotify() {
		synchronized (lock) {
			hidden = false;
			if (current != null) {
				current.start();
			}
		}
	}

	/**
	 * The canvas was hidden: every sound stops (kind: 2 from the menus, -4 from a level).
	 */
	public final void stopSounds(int kind) {
		soundPlayer.stopAll();
	}

	public final void requestRepaint() {
		repaint();
	}

	public final int getBackgroundColor() {
		return backgroundColor;
	}

	public final void setBackgroundColor(int rgb) {
		backgroundColor = rgb;
	}

	public final int getCenterX() {
		return getWidth() >> 1;
	}

	public final int getCenterY() {
		return getHeight() >> 1;
	}

	/**
	 * A random number from a to b, both included.
	 */
	public final int random(int a, int b) {
		// b must not be below a: random(-4000, 4000) draws from 8001 values.
		return a + random.nextInt(b - a + 1);
	}

	public final SpriteBank getSpriteBank() {
		return spriteBank;
	}

	public final ResourceStore getResources() {
		return resources;
	}

	public final SoundPlayer getSoundPlayer() {
		return soundPlayer;
	}

	// ---------------------------------------------------------------- keys and soft keys

	/**
	 * The bit a key sets in keys: up 0x4, left 0x10, fire 0x20, right 0x40, down 0x100, the digits
	 * 5, 2, 8, 4, 6 from 0x1000 up, the other digits, '*' and '#' free bits, the soft keys 0x80000.
	 */
	static int keyBit(int keyCode) {
		switch (keyCode) {
		case -1:
			return 0x4;
		case -2:
			return 0x100;
		case -3:
			return 0x10;
		case -4:
			return 0x40;
		case -5:
			return 0x20;
		case -6:
		case -7:
			return SOFT_KEY_BIT;
		case '1':
			return 0x1;
		case '3':
			return 0x2;
		case '7':
			return 0x8;
		case '9':
			return 0x80;
		case '0':
			return 0x200;
		case '*':
			return 0x400;
		case '#':
			return 0x800;
		case '5':
			return 0x1000;
		case '2':
			return 0x2000;
		case '8':
			return 0x4000;
		case '4':
			return 0x8000;
		case '6':
			return 0x10000;
		default:
			return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		synchronized (lock) {
			if (keyCode == -6 || keyCode == -7) {
				pendingCommand = keyCode == -6 ? leftSoftKey : rightSoftKey;
			}
			int bit = keyBit(keyCode);
			keys |= bit;
			freshKeys |= bit;
			// Moves count every key pressed in an active level, soft keys included.
			if (current instanceof GameplayScreen && current.isActive()) {
				moves++;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		synchronized (lock) {
			int bit = keyBit(keyCode);
			// Released before any tick saw it: kept held until the next tick ends.
			if ((freshKeys & bit) != 0) {
				lateReleases |= bit;
				return;
			}
			keys &= ~bit;
			releaseToLevel(bit);
		}
	}

	private void releaseToLevel(int bits) {
		if (current instanceof GameplayScreen) {
			((GameplayScreen) current).releaseKeys(bits);
		}
	}

	/**
	 * Drops the given bits until their keys are pressed again.
	 */
	public static void consumeKey(int mask) {
		// keyPressed sets the bits again.
		keys &= ~mask;
	}

	public static void clearPressedKeys() {
		keys = 0;
	}

	/**
	 * Drops a soft-key command that the loop has not handed on yet.
	 */
	public static void clearKeyQueue() {
		pendingCommand = 0;
	}

	/**
	 * The right-hand soft key's command first, then the left-hand one's.
	 */
	public final void setSoftKeys(int right, int left) {
		rightSoftKey = right;
		leftSoftKey = left;
	}

	public final int getLeftSoftKey() {
		return leftSoftKey;
	}

	public final int getRightSoftKey() {
		return rightSoftKey;
	}

	public static int getSoftKeyLabel(int command) {
		if (command <= 0 || command >= softKeyTexts.length) {
			return -1;
		}
		return softKeyTexts[command];
	}

	// ---------------------------------------------------------------- the fade

	public final void startFade() {
		fadeState = FADE_OUT;
		fadeTime = 0;
		fadePainted = false;
		readyTicks = 0;
	}

	public final boolean isFading() {
		return fadeState == FADE_OUT || fadeState == FADE_DARK;
	}

	public final boolean isBusy() {
		return fadeState == FADE_OUT;
	}

	public final boolean isFrameReady() {
		return fadeState == FADE_DARK && fadePainted;
	}

	public final void endFade() {
		if (isFading()) {
			fadeState = FADE_IN;
			fadeTime = 0;
		}
	}

	/**
	 * A dark, painted fade that nobody ended is lifted one tick after the screen could see it,
	 * so a screen that switches on isFrameReady has had its turn.
	 */
	private void advanceFade(int dt) {
		fadeTime += dt;
		// Out for 300 ms, then dark until painted and one tick more, then in for 300 ms.
		if (fadeState == FADE_OUT && fadeTime >= FADE_MS) {
			fadeState = FADE_DARK;
		}
		else if (fadeState == FADE_DARK && fadePainted && readyTicks++ > 0) {
			endFade();
		}
		else if (fadeState == FADE_IN && fadeTime >= FADE_MS) {
			fadeState = FADE_NONE;
		}
	}

	private int fadeAlpha() {
		switch (fadeState) {
		case FADE_OUT:
			// Example: 150 ms in gives 127.
			return Math.min(255, fadeTime * 255 / FADE_MS);
		case FADE_DARK:
			return 255;
		case FADE_IN:
			return Math.max(0, 255 - fadeTime * 255 / FADE_MS);
		default:
			return 0;
		}
	}

	/**
	 * Blends one ARGB colour over a rectangle, one translucent row image at a time (drawImage
	 * blends on every phone, drawRGB into the screen does not on all of them).
	 */
	private static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// A new row and image of w pixels each call.
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int j = 0; j < h; j++) {
			g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawDimOverlay(Graphics g) {
		fillAlpha(g, 0, 0, getWidth(), getHeight(), 0x80000000);
	}

	/**
	 * Darkens the area by the grey rgb: white leaves it, black blacks it out.
	 */
	public final void fillTint(Graphics g, int w, int h, int rgb) {
		// Only the low byte is read: 0xFF gives alpha 0, 0x00 gives 255.
		fillAlpha(g, 0, 0, w, h, (255 - (rgb & 0xFF)) << 24);
	}

	public final void drawLoading(Graphics g, int percent) {
		// A bar three quarters of the width, 24 px from the bottom; the fill stays inside the
		// frame and stops at 100.
		int w = getWidth() * 3 >> 2;
		int x = (getWidth() - w) >> 1;
		int y = getHeight() - 24;
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w, 7);
		g.setColor(0x808080);
		g.fillRect(x + 2, y + 2, (w - 3) * Math.min(percent, 100) / 100, 4);
	}

	// ---------------------------------------------------------------- texts

	public static void setLanguage(int i) {
		TextUtil.setLanguage(i);
	}

	/**
	 * The language chosen on the list: used from now on and kept in the settings.
	 */
	public final void selectLanguage(byte i) {
		language = i;
		pendingLanguage = i;
		setLanguage(i);
		saveSettings();
	}

	public final int getLanguage() {
		return language;
	}

	public static void drawText(int id, int x, int y, int anchor) {
		TextUtil.drawString(TextUtil.getString(id), defaultFont, x, y, anchor);
	}

	public static int textWidth(int id) {
		return defaultFont.stringWidth(TextUtil.getString(id));
	}

	public static void drawLabel(TextLabel label, int x, int y, int anchor) {
		TextUtil.draw(label, x, y, anchor);
	}

	/**
	 * Minutes and seconds, e.g. 61000 gives "1:01".
	 */
	public static TextLabel formatTime(long ms) {
		long seconds = ms / 1000;
		long s = seconds % 60;
		return TextLabel.fromString((seconds / 60) + (s < 10 ? ":0" : ":") + s, 0);
	}

	/**
	 * Lays text id out in lines no wider than width.
	 */
	public final void setMessage(int id, int width) {
		lines.removeAllElements();
		appendMessageText(id, width);
	}

	public final void appendMessageText(int id, int width) {
		appendMessage(TextUtil.getString(id), width);
	}

	/**
	 * Adds s in new lines no wider than width; "||" ends a paragraph with an empty line.
	 */
	public final void appendMessage(String s, int width) {
		int paragraph = 0;
		while (true) {
			// Example: "a||b" gives the lines "a", "" and "b".
			int end = s.indexOf("||", paragraph);
			wrap(s.substring(paragraph, end < 0 ? s.length() : end), width);
			if (end < 0) {
				return;
			}
			lines.addElement("");
			paragraph = end + 2;
		}
	}

	private void wrap(String text, int width) {
		StringBuffer line = new StringBuffer();
		int start = 0;
		while (start < text.length()) {
			int space = text.indexOf(' ', start);
			String word = text.substring(start, space < 0 ? text.length() : space);
			start = space < 0 ? text.length() : space + 1;
			// Repeated spaces give empty words, which are skipped.
			if (word.length() == 0) {
				continue;
			}
			// A word wider than width is not split; it gets a line of its own.
			if (line.length() > 0 && defaultFont.stringWidth(line.toString() + ' ' + word) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
	}

	public final int getTextLineCount() {
		return lines.size();
	}

	public final int getTextX() {
		return getWidth() >> 1;
	}

	public final void drawMessage(int x, int y, int anchor) {
		drawTextLines(x, y, anchor, 0, lines.size());
	}

	/**
	 * Draws count laid-out lines from first as one block anchored at (x, y).
	 */
	public final void drawTextLines(int x, int y, int anchor, int first, int count) {
		int lineHeight = TextUtil.getLineHeight();
		// The last line adds no leading below it.
		int height = count * lineHeight - TextUtil.getLeading();
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		// Stops at the last laid-out line even when count asks for more.
		for (int i = first; i < first + count && i < lines.size(); i++) {
			TextUtil.drawString((String) lines.elementAt(i), defaultFont, x, y, horizontal | Graphics.TOP);
			y += lineHeight;
		}
	}

	public final void openHelp() {
		openScrollText(HELP_TEXT);
	}

	public final void openAbout() {
		openScrollText(ABOUT_TEXT);
	}

	private void openScrollText(int id) {
		setMessage(id, getWidth() - 20);
		scrollOffset = 0;
		scrollDirection = 0;
	}

	/**
	 * The help or about page: a titled panel with the laid-out text scrolled by scrollOffset.
	 */
	public final void drawScrollText(Graphics g, int titleId) {
		MenuScreen.drawTitledPanel(g, titleId, 10, 5, 10, 5, true);
		int top = MenuScreen.contentY + 3;
		int height = MenuScreen.contentHeight - 6;
		// scrollMax is set each draw; before the first draw it is 0 and the page does not scroll.
		scrollMax = Math.max(0, lines.size() * TextUtil.getLineHeight() - height);
		g.setClip(MenuScreen.menuX, top, MenuScreen.menuWidth, height);
		drawTextLines(MenuScreen.menuX + (MenuScreen.menuWidth >> 1), top - scrollOffset, Graphics.TOP | Graphics.HCENTER,
				0, lines.size());
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Up (0x2004) or down (0x4100) held scrolls the page; updateScrollText moves it.
	 */
	public final void scrollText(int keys) {
		scrollDirection = (keys & 0x2004) != 0 ? -1 : (keys & 0x4100) != 0 ? 1 : 0;
	}

	public final void updateScrollText(int dt) {
		// One px per 10 ms: 4 px in a 40 ms tick.
		scrollOffset = Math.max(0, Math.min(scrollMax, scrollOffset + scrollDirection * dt / 10));
	}

	/**
	 * The language list's soft-key labels, read in the language under the cursor.
	 */
	public final void drawLanguageSoftKeys(Graphics g, int rightTextId, int leftTextId) {
		int y = getHeight() - (spriteBank.getHeight(61, 0) >> 1) - spriteBank.getHeight(62, 0);
		int lang = TextUtil.getSelection();
		if (leftTextId != -1) {
			TextUtil.draw(TextUtil.createLabel(lang, leftTextId, null), 9, y, Graphics.LEFT | Graphics.VCENTER);
		}
		if (rightTextId != -1) {
			TextUtil.draw(TextUtil.createLabel(lang, rightTextId, null), getWidth() - 9, y,
					Graphics.RIGHT | Graphics.VCENTER);
		}
	}

	// ---------------------------------------------------------------- settings and progress

	private static byte[] readRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getRecord(1);
			}
			finally {
				rs.closeRecordStore();
			}
		}
		catch (Exception e) {
			// A missing store or any error gives null, and the defaults stay.
			return null;
		}
	}

	private static void writeRecord(String name, ByteArrayOutputStream bytes) {
		byte[] data = bytes.toByteArray();
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				// The first write makes record 1.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				}
				else {
					rs.setRecord(1, data, 0, data.length);
				}
			}
			finally {
				rs.closeRecordStore();
			}
		}
		catch (Exception e) {
		}
	}

	private void loadSettings() {
		try {
			byte[] data = readRecord("settings");
			if (data != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				// Same fields in the same order as saveSettings.
				firstLaunch = in.readBoolean();
				language = in.readByte();
				soundPlayer.restoreEnabled(in.readBoolean());
				vibrationOn = in.readBoolean();
				hintsOn = in.readBoolean();
				demoMode = in.readBoolean();
				gameCompleted = in.readBoolean();
				// Only after the first launch counts the saved language as chosen.
				if (!firstLaunch) {
					pendingLanguage = language;
				}
			}
			data = readRecord("progress");
			if (data != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				unlockedLevel = in.readByte();
				level = in.readByte();
				// Needs levelCount bytes for each array; a shorter record throws here, leaving
				// unlockedLevel and level read but hasProgress false.
				in.readFully(bestCounts);
				in.readFully(totalCounts);
				hasProgress = true;
			}
		}
		catch (IOException e) {
		}
	}

	final void saveSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBoolean(firstLaunch);
			out.writeByte(language);
			out.writeBoolean(soundPlayer.isEnabled());
			out.writeBoolean(vibrationOn);
			out.writeBoolean(hintsOn);
			out.writeBoolean(demoMode);
			out.writeBoolean(gameCompleted);
		}
		catch (IOException e) {
		}
		writeRecord("settings", bytes);
	}

	private void saveProgress() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(unlockedLevel);
			out.writeByte(level);
			out.write(bestCounts);
			out.write(totalCounts);
		}
		catch (IOException e) {
		}
		writeRecord("progress", bytes);
		hasProgress = true;
	}

	public final boolean hasSaveData() {
		return hasProgress;
	}

	public final void clearSaveData() {
		try {
			RecordStore.deleteRecordStore("progress");
		}
		catch (Exception e) {
		}
		hasProgress = false;
	}

	/**
	 * Progress back to a new game, in memory only: the store keeps what it has. Having completed
	 * the game once is a setting: demo mode stays on offer.
	 */
	public final void resetProgress() {
		unlockedLevel = 0;
		level = 0;
		for (int i = 0; i < bestCounts.length; i++) {
			// -1 marks a level not finished yet, for which getBestCount gives null.
			bestCounts[i] = -1;
			totalCounts[i] = 0;
		}
	}

	public final byte getUnlockedLevel() {
		return (byte) unlockedLevel;
	}

	public final void setUnlockedLevel(int unlocked) {
		unlockedLevel = unlocked;
		saveProgress();
	}

	public final int getLevel() {
		return level;
	}

	/**
	 * The level to play next; past the last level it stays on the last.
	 */
	public final void setLevel(int l) {
		// Example: with 10 levels, setLevel(10) keeps 9.
		level = Math.min(l, GameplayScreen.levelCount() - 1);
		saveProgress();
	}

	/**
	 * The best collectible count of a finished level as "n/m", or null before it was finished.
	 */
	public final TextLabel getBestCount(int l) {
		// l must be a valid level index.
		if (bestCounts[l] < 0) {
			return null;
		}
		return TextLabel.fromString(bestCounts[l] + "/" + totalCounts[l], 0);
	}

	public final boolean hasExtraOption() {
		return gameCompleted;
	}

	public final void markGameCompleted() {
		gameCompleted = true;
		saveSettings();
	}

	public final boolean isVibrationOn() {
		return vibrationOn;
	}

	public final void setVibrationOn(boolean on) {
		vibrationOn = on;
		saveSettings();
	}

	public final void vibrate(int ms) {
		if (vibrationOn) {
			Display.getDisplay(midlet).vibrate(ms);
		}
	}

	public final boolean isHintsOn() {
		return hintsOn;
	}

	public final void setHintsOn(boolean on) {
		hintsOn = on;
		saveSettings();
	}

	public final boolean isDemoMode() {
		return demoMode;
	}

	public final void setDemoMode(boolean on) {
		demoMode = on;
		saveSettings();
	}

	// ---------------------------------------------------------------- lives and results

	public final int getLives() {
		return lives;
	}

	public final void loseLife() {
		if (lives > 0) {
			lives--;
		}
	}

	/**
	 * A level (re)starts: full lives, no moves yet, and no result until it is finished.
	 */
	public final void resetLevelState() {
		lives = LIVES;
		moves = 0;
		bonusTarget = 0;
		bonusScore = 0;
		levelCompleted = false;
		// Stays aborted until submitResult.
		aborted = true;
	}

	/**
	 * A finished level: its best collectible count is kept, and the results page's labels are
	 * made: score (100 a collectible), time, moves (keys pressed), bonus (10 a hit, at most the
	 * target) and total.
	 */
	public final void submitResult(GameplayScreen screen, int collected, int total) {
		int l = getLevel();
		// The best only goes up; it is kept in a byte.
		if (collected > bestCounts[l]) {
			bestCounts[l] = (byte) collected;
		}
		totalCounts[l] = (byte) total;
		resultMapId = GameplayScreen.levelTable[l][5];
		levelCompleted = true;
		aborted = false;
		int score = collected * 100;
		// Example: 7 hits with a target of 5 give 50.
		int bonus = Math.min(bonusScore, bonusTarget) * 10;
		scoreValue = TextLabel.fromString(String.valueOf(score), 0);
		timeValue = formatTime(screen.getElapsedTime());
		movesValue = TextLabel.fromString(String.valueOf(moves), 0);
		bonusValue = TextLabel.fromString(String.valueOf(bonus), 0);
		totalValue = TextLabel.fromString(String.valueOf(score + bonus), 0);
		saveProgress();
	}

	public final void setBonusTarget(short n) {
		bonusTarget = n;
	}

	public final void setBonusScore(short n) {
		bonusScore = n;
	}

	public final int getResultMapId() {
		return resultMapId;
	}

	public final boolean isLevelCompleted() {
		return levelCompleted;
	}

	public final boolean wasAborted() {
		return aborted;
	}

	public final TextLabel getScoreValue() {
		return scoreValue;
	}

	public final TextLabel getTimeValue() {
		return timeValue;
	}

	public final TextLabel getMovesValue() {
		return movesValue;
	}

	public final TextLabel getBonusValue() {
		return bonusValue;
	}

	public final TextLabel getTotalValue() {
		return totalValue;
	}

	// ---------------------------------------------------------------- the phone's services

	public final String getProperty(String name) {
		return midlet.getAppProperty(name);
	}

	public final void openUrl(String uri) {
		try {
			midlet.platformRequest(uri);
		}
		catch (Exception e) {
		}
	}

	/**
	 * The purchase check. This build has no way to buy, so it is never the full version.
	 */
	public final boolean isFullVersion() {
		return false;
	}
}
