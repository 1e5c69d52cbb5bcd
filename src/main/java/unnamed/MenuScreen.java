/*
 * Runs the game's front end as a state machine over plain int state numbers: staged loading, a
 * sound prompt, two splash screens, an animated intro, the main menu, options, language lists, a
 * level map with a walking cursor, a product shop, result screens and confirm dialogs. tick
 * applies the queued state and runs its entry setup, keeps music in step with musicTrack and
 * advances timers. handleInput maps keys and soft-key commands per state, and render draws the
 * current state. Menus are short arrays in one shared layout, built and drawn by static helpers.
 * The panel helpers store the last panel's geometry in static fields, which later drawing code in
 * the same frame reads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Menu screen driven by a state number. setState only queues the new state and sets the soft keys.
 * The switch into it, with its per-state setup, runs on the next tick, so state-entry
 * code must live in tick and not in setState.
 */
final class MenuScreen extends Widget
{
	/**
	 * Time accumulated from tick deltas in splash states 6 and 7; reset on entering each and
	 * compared against 3000.
	 */
	private int splashTime;
	/**
	 * Current state number; it changes only in tick, when nextState is applied.
	 */
	private int state;
	/**
	 * State queued by fadeToState, or 0 when none is pending; handleInput applies it once the
	 * owner is idle and its frame is ready.
	 */
	private int stateAfterFade;
	/**
	 * Passed to owner.startGame when state 2 is entered; the level map sets it to 2 before
	 * starting a game.
	 */
	private int startGameArg;
	/**
	 * Current menu in the createMenuArray layout. On the level map, slot 3 doubles as the current
	 * node and slot 4 + node holds that level's name id.
	 */
	private short[] menuData;
	/**
	 * Accepted product keys. Each MG_PRODUCTS entry must equal one of them after trimming, and its
	 * index selects the fixed text, sprite and category ids.
	 */
	private static final String productNames[] = {"TETRIS", "TSIMS2", "HPOOTP"};
	/**
	 * Parallel arrays indexed by a product's position in the filtered MG_PRODUCTS list, not by its
	 * productNames index.
	 */
	private short[] productSprites, productTexts, productCategories;
	private String buyUris[], categoryUris[];
	/**
	 * 0 when MG_Impl gives no shop mode, 1 for static, 2 for wap, 3 for wapstatic. Mode 1 hides
	 * the buy button, and mode 2 hides the category button when that product has no category URI.
	 */
	private byte implMode;
	/**
	 * Static, and replaced as new arrays sized to the product list each time loading reaches its
	 * last stage with products.
	 */
	private static boolean hasCategoryUri[], hasBuyUri[];
	/**
	 * selectedIndex is the shown product, and selectedButton is 0 for the category button or 1 for
	 * the buy button. lastIndex is the product refreshProduct last handled, and -1 forces the next
	 * refresh.
	 */
	private int selectedIndex, selectedButton, lastIndex;
	private boolean hasCategoryButton;
	private boolean hasBuyButton;
	/**
	 * Created at the last loading stage; tick updates both on every active tick, so they must
	 * exist before the screen becomes active.
	 */
	private AnimatedIcon leftArrow, rightArrow;
	/**
	 * hasSavedProgress comes from owner.hasSaveData in onEnter and makes the result flow pass
	 * through state 21.
	 */
	private boolean hasProducts, hasSavedProgress;
	/**
	 * Built once on first entry to state 4 or 11, with one label per language.
	 */
	private TextLabel languageNames[];
	/**
	 * Maps a map node to its frame in sprite 423. The frame is used both to find the node's anchor
	 * point and to pick the slot that bobs; for example, node 0 uses frame 9.
	 */
	private static final byte nodeFrames[] = {9, 8, 6, 7, 5, 3, 4, 0, 1, 2};
	/**
	 * For each node, the target node for the four direction masks that state 14 checks, in the
	 * order 0x2004, 0x10040, 0x4100, 0x8010. -1 means no move; a target above the unlocked level
	 * is refused. For example, from node 3 the second and third masks go to node 2 and the fourth
	 * to node 4.
	 */
	private static int nodeMoves[][] =
	{
		{ 1, 1, -1, -1},
		{ 2, 2, 0, 0},
		{ 3, -1, 1, -1},
		{-1, 2, 2, 4},
		{ 3, 3, -1, 5},
		{ 6, 4, 4, -1},
		{-1, -1, 5, 7},
		{-1, 6, 8, -1},
		{ 7, -1, 9, 7},
		{ 8, 8, -1, -1}
	};
	/**
	 * Each pair lists the nodes joined by link i, and i is also the frame of sprite 424 whose
	 * points trace that link. Every real pair is stored lowest node first, which startWalk relies
	 * on for pathReversed. The 999 pairs can never pass the unlocked test, since unlocked is a
	 * byte.
	 */
	private static int mapPaths[][] =
	{
		{0, 1}, {1, 2}, {2, 3}, {999, 999},
		{6, 7}, {7, 8}, {8, 9}, {999, 999},
		{4, 5}, {999, 999},
		{3, 4}, {5, 6}
	};
	/**
	 * Node where the current walk started; -1 means no walk, and the map then draws the cursor at
	 * rest.
	 */
	private int originNode;
	/**
	 * pathProgress runs from 0 up to pathLength as delta accumulates; bounceTime drives the sine
	 * bob of the current node's slot.
	 */
	private int pathProgress, bounceTime;
	/**
	 * Static walk description set by startWalk and read by drawWalkingCursor; pathIndex is the
	 * mapPaths row being walked.
	 */
	private static int pathPointCount;
	private static boolean pathReversed;
	private static int pathIndex = -1, pathLength = -1;
	/**
	 * Set when a result screen moves to the map, and consumed once by buildLevelMenu to animate
	 * the walk from the previous node.
	 */
	private static boolean walkFromPrevious;
	/**
	 * loadDelay counts down between loading stages; nextResource is the next entry of
	 * ResourceManager.resourceTable to check.
	 */
	private int loadDelay, nextResource;
	/**
	 * Pending state from setState, or -1 when none is queued.
	 */
	private int nextState;
	/**
	 * Background colour in effect before the intro, restored when state 18 is left.
	 */
	private int savedBackground;
	/**
	 * The static layout fields below are rewritten by every drawTitledPanel call, so they always
	 * describe the most recently drawn panel.
	 */
	private static int menuY;
	public static int menuX;
	private static int menuHeight;
	public static int menuWidth;
	private static int contentCenterX;
	public static int contentY;
	public static int contentHeight;
	/**
	 * Top-left corner of the main menu panel, used by drawMenuItems when it is not centred.
	 */
	private static int sideMenuX, sideMenuY;
	/**
	 * Kind passed to the last openDialog call (1 to 5); it chooses how a yes or no answer is
	 * handled and which item is reselected afterwards.
	 */
	private int dialogKind;
	/**
	 * Static because the static drawDialog and showDialog read it.
	 */
	private static int dialogTitleId;
	/**
	 * dialogConfirmed is set once an answer key arrives; dialogChoice is 1 for yes and 0 for no.
	 */
	private boolean dialogConfirmed;
	private byte dialogChoice;
	/**
	 * musicTrack is the track the current state wants, with -1 for none; playingTrack is the track
	 * set on the last tick, so a change can stop the old one.
	 */
	private int musicTrack;
	private int playingTrack;
	/**
	 * Intro clock in tick units; all timings in introSegments and introBlinks are compared against
	 * it.
	 */
	private short introTime;
	/**
	 * introSprites holds four shorts per sprite, introSegments holds one row of four-short
	 * segments per sprite in the same order, and introBlinks holds seven-short blink events.
	 */
	private short[] introSprites;
	private short[][] introSegments;
	private short[] introBlinks;
	/**
	 * Pixel width of text 18, measured on intro entry for the tagline reveal and hide clips.
	 */
	private short taglineWidth;
	/**
	 * Final menu position the intro slides toward, and the position restored whenever the intro
	 * ends or is skipped.
	 */
	private short menuHomeX;
	private short menuHomeY;
	/**
	 * Reused buffer for SpriteBank.getPoint results.
	 */
	private int[] menuPoint;

	public MenuScreen(ResourceManager resmgr, int startState)
	{
		super(resmgr, startState);
		splashTime = 0;
		state = 0;
		stateAfterFade = 0;
		startGameArg = 0;
		productSprites = null;
		productTexts = null;
		productCategories = null;
		buyUris = null;
		categoryUris = null;
		implMode = 0;
		selectedIndex = 0;
		lastIndex = -1;
		hasCategoryButton = false;
		hasBuyButton = false;
		leftArrow = null;
		rightArrow = null;
		hasProducts = false;
		hasSavedProgress = false;
		// originNode -1 means no walk, and nextState -1 means no state queued; code elsewhere
		// tests both sentinels.
		originNode = -1;
		pathProgress = 0;
		bounceTime = 0;
		nextState = -1;
		dialogKind = 0;
		dialogConfirmed = false;
		musicTrack = -1;
		playingTrack = -1;
		menuPoint = new int[2];
	}

	/**
	 * Starts the loading sequence that tick runs while the screen is inactive, and decides from
	 * save data whether progress is kept or reset.
	 */
	public final void onEnter()
	{
		// Restarts the staged loading in tick from its first stage.
		loadProgress = 0;
		setState(1);
		boolean hasSave = owner.hasSaveData();
		if(hasSave)
		{
			hasSavedProgress = true;
		} else
		{
			// Without save data, progress is reset so the menu shows no continue item and the map
			// starts at node 0.
			owner.resetProgress();
			hasSavedProgress = false;
		}
		owner.setBackgroundColor(263172);
		owner.requestRepaint();
	}

	/**
	 * Main menu order is title 19, then continue 20 when a level is unlocked, then 21, 23, 24, 22,
	 * then shop 25 when products exist, then 13. activateSelected maps these ids to states and
	 * dialogs. Example: saved progress and no products gives 6 items.
	 */
	private void buildMenuItems()
	{
		int count = 5;
		boolean hasSave = super.owner.getUnlockedLevel() > 0;
		if(hasSave)
			count++;
		if(hasProducts)
			count++;
		// The array holds exactly count + 4 shorts, so every addItem below must match a counted
		// item.
		short[] data = createMenuArray(count);
		initMenu(data, 19);
		if(hasSave)
			addItem(data, 20);
		addItem(data, 21);
		addItem(data, 23);
		addItem(data, 24);
		addItem(data, 22);
		if(hasProducts)
			addItem(data, 25);
		addItem(data, 13);
		menuData = data;
	}

	/**
	 * Builds the labels lazily, so later entries to the language states reuse them.
	 */
	private void loadLanguageNames()
	{
		if(languageNames == null)
		{
			int count = super.owner.languageCount;
			TextLabel arr[] = new TextLabel[count];
			for(int i = 0; i < count; i++)
				arr[i] = TextUtil.createLabel(i, 0, null);
			languageNames = arr;
		}
	}

	/**
	 * Fills the map menu with one name per reachable level, min(unlocked + 1, levelCount). Name
	 * ids step by 2 from 75; for example, unlocked 2 and 10 levels give 3 items: 75, 77 and 79.
	 */
	private void buildLevelMenu()
	{
		int maxLevels = GameplayScreen.levelCount();
		int unlocked = super.owner.getUnlockedLevel() + 1;
		int count = unlocked <= maxLevels ? unlocked : maxLevels;
		short[] data = createMenuArray(count);
		initMenu(data, 12);
		for(int i = 0; i < count; i++)
			switch(i)
			{
			case 0:
				addItem(data, 75);
				break;

			case 1:
				addItem(data, 77);
				break;

			case 2:
				addItem(data, 79);
				break;

			case 3:
				addItem(data, 81);
				break;

			case 4:
				addItem(data, 83);
				break;

			case 5:
				addItem(data, 85);
				break;

			case 6:
				addItem(data, 87);
				break;

			case 7:
				addItem(data, 89);
				break;

			case 8:
				addItem(data, 91);
				break;

			case 9:
				addItem(data, 93);
				break;
			}

		menuData = data;
		// Selection slot 3 is set to the current level, which render and handleInput treat as the
		// node the cursor sits on.
		data[3] = (short)super.owner.getLevel();
		// A finished level sets walkFromPrevious so the cursor animates from the previous node to the
		// current one.
		if(walkFromPrevious)
			startWalk(super.owner.getLevel(), super.owner.getLevel() - 1);
		walkFromPrevious = false;
	}

	/**
	 * Returns the productNames index of key, searching from the end, or -1 when absent; key must
	 * be non-null because equals is called on it.
	 */
	private static byte indexOfProduct(String key)
	{
		for(byte i = (byte)(productNames.length - 1); i >= 0; i--)
			if(key.equals(productNames[i]))
				return i;

		return -1;
	}

	/**
	 * Draws a 12 px tall raised button: fill, outer border, inner border, then a highlight along
	 * the top and left inner edges.
	 */
	private void drawButton(Graphics g, int x, int y, int width)
	{
		SpriteBank bank;
		(bank = super.owner.getSpriteBank()).setColor(g, 7);
		g.fillRect(x, y, width, 12);
		bank.setColor(g, 12);
		g.drawRect(x, y, width - 1, 11);
		bank.setColor(g, 0);
		g.drawRect(x + 1, y + 1, width - 3, 9);
		bank.setColor(g, 8);
		g.drawLine(x + 2, y + 2, x + width - 3, y + 2);
		g.drawLine(x + 2, y + 2, x + 2, (y + 12) - 3);
	}

	/**
	 * Runs only when the shop selection changes. The category button is left out in wap mode when
	 * there is no category URI. The buy button needs a buy URI and never shows in static mode. The
	 * buy button (1) is selected when there is no category button.
	 */
	private void refreshProduct()
	{
		if(lastIndex != selectedIndex)
		{
			// Message text is wrapped to the screen width minus 12 px.
			int width = super.owner.getWidth() - 12;
			super.owner.setMessage(productTexts[selectedIndex], width);
			lastIndex = selectedIndex;
			hasCategoryButton = true;
			if(implMode == 2 && !hasCategoryUri[selectedIndex])
				hasCategoryButton = false;
			hasBuyButton = false;
			if(implMode != 1 && hasBuyUri[selectedIndex])
				hasBuyButton = true;
			selectedButton = 0;
			if(!hasCategoryButton)
				selectedButton = 1;
			int leftCommand = 0;
			if(hasCategoryButton || hasBuyButton)
				leftCommand = 5;
			// Right soft key is command 3; the left key gets command 5 only if at least one button
			// is shown.
			super.owner.setSoftKeys(3, leftCommand);
		}
	}

	public final void start()
	{
	}

	/**
	 * Stops sounds through the owner when the screen stops; start does nothing.
	 */
	public final void stop()
	{
		super.owner.stopSounds(2);
	}

	private void drawBackground(Graphics g)
	{
		super.owner.getSpriteBank().setColor(g, 0);
		g.fillRect(0, 0, super.owner.getWidth(), super.owner.getHeight());
	}

	/**
	 * Draws the current state. Until loading finishes, it draws only the loading screen with the
	 * loadProgress bar. Many states share the background, header, panel and footer helpers, whose
	 * static layout results feed the drawing that follows them.
	 */
	public final void render(Graphics gfx)
	{
		if(!isActive())
		{
			owner.getSpriteBank().setColor(gfx, 0);
			gfx.fillRect(0, 0, owner.getWidth(), owner.getHeight());
			// When pendingLanguage is set, text 7 is also drawn at the screen centre during
			// loading.
			if(super.owner.pendingLanguage != -1)
				ResourceManager.drawText(7, owner.getCenterX(), owner.getCenterY(), Graphics.HCENTER);
			owner.drawLoading(gfx, loadProgress);
			return;
		}
		switch(state)
		{
		// Dialog kind 1 is the sound question asked before the splash screens, and it is drawn
		// without the header.
		case 5:
			drawBackground(gfx);
			if(dialogKind != 1)
				drawHeader(gfx);
			drawDialog(gfx);
			drawFooter(gfx);
			break;

		// Splash states: state 6 shows frame 57 and state 7 shows frame 56. tick unloads sprite
		// resource 16 on leaving state 6 and resource 15 on leaving state 7.
		case 6:
		{
			SpriteBank bank = super.owner.getSpriteBank();
			bank.setColor(gfx, 6);
			gfx.fillRect(0, 0, super.owner.getWidth(), super.owner.getHeight());
			bank.drawFrame(gfx, 57, 0, super.owner.getCenterX(), super.owner.getCenterY());
			break;
		}

		case 7:
		{
			SpriteBank bank = super.owner.getSpriteBank();
			bank.setColor(gfx, 6);
			gfx.fillRect(0, 0, super.owner.getWidth(), super.owner.getHeight());
			bank.drawFrame(gfx, 56, 0, super.owner.getCenterX(), super.owner.getCenterY());
			break;
		}

		// Intro: each sprite is drawn at its stored position before its segment starts, at the
		// target after it ends, and interpolated in between. Overlays come next: tagline, soft
		// keys, sliding menu and blinking sprites, in that draw order.
		case 18:
		{
			SpriteBank bank = super.owner.getSpriteBank();
			short width = (short)super.owner.getWidth();
			short height = (short)super.owner.getHeight();
			bank.drawFrame(gfx, 58, 0, 0, 0);
			int n = 0;
			for(int i = 0; i < introSprites.length; i += 4)
			{
				short spriteId = introSprites[i];
				int segment = introSprites[i + 3];
				// n is the introSegments row for this sprite and advances in step with i / 4.
				// segment << 2 selects the segment's four shorts: start, duration, target x and
				// target y.
				short segStart = introSegments[n][segment << 2];
				short segLength = introSegments[n][(segment << 2) + 1];
				if(segStart < introTime)
				{
					short targetX = introSegments[n][(segment << 2) + 2];
					short targetY = introSegments[n][(segment << 2) + 3];
					if(segStart + segLength <= introTime)
					{
						bank.drawFrame(gfx, spriteId, 0, targetX, targetY);
					} else
					{
						// slide from the stored position towards the segment target
						int elapsed = introTime - segStart;
						// Fraction is 16.16 fixed point. For example, a segment starting at 400
						// with length 500 at introTime 650 gives 0.5, so the sprite is drawn
						// halfway between its stored position and the target.
						int fraction = FixedMath.divide(elapsed, segLength);
						short fromX = introSprites[i + 1];
						short fromY = introSprites[i + 2];
						bank.drawFrame(gfx, spriteId, 0, (fromX << 16) + FixedMath.multiply((targetX - fromX) << 16, fraction) >> 16, (fromY << 16) + FixedMath.multiply((targetY - fromY) << 16, fraction) >> 16);
					}
				} else
				{
					// The current segment has not started yet, so the sprite stays at the position
					// advanceIntro last stored.
					bank.drawFrame(gfx, spriteId, 0, introSprites[i + 1], introSprites[i + 2]);
				}
				n++;
			}

			// Tagline visible between 2400 and 7200. For the first 400 units its clip width grows
			// from 0; for example, 2600 shows half. After 6800 the clip's left edge moves right
			// over 400 units, hiding it from the left.
			if(introTime > 2400 && introTime < 7200)
			{
				short taglineTime = (short)(introTime - 2400);
				// Tagline is centred horizontally and vertically centred in the footer band.
				int taglineX = (width >> 1) - (taglineWidth >> 1);
				int barH = bank.getHeight(62, 0);
				int bandH = bank.getHeight(61, 0);
				int taglineY = super.owner.getHeight() - (bandH >> 1) - barH;
				int clipX = gfx.getClipX();
				int clipY = gfx.getClipY();
				int clipW = gfx.getClipWidth();
				int clipH = gfx.getClipHeight();
				if(taglineTime < 400)
				{
					int progress = FixedMath.divide(taglineTime, 400);
					int progressW = FixedMath.multiply(taglineWidth << 16, progress) >> 16;
					gfx.setClip(taglineX, clipY, progressW, clipH);
				} else
				if(introTime > 6800)
				{
					// For example, introTime 7000 gives fadeProg 0.5, so the left half of the
					// tagline is clipped away.
					int fadeProg = FixedMath.divide(introTime - 6800, 400);
					int keep = FixedMath.multiply(taglineWidth << 16, fadeProg) >> 16;
					gfx.setClip(taglineX + keep, clipY, taglineWidth - keep, clipH);
				}
				ResourceManager.drawText(18, taglineX, taglineY, Graphics.LEFT | Graphics.VCENTER);
				gfx.setClip(clipX, clipY, clipW, clipH);
			}
			// Soft key labels are revealed left to right between 6500 and 7500 by a clip whose
			// width grows to the full screen width.
			if(introTime > 6500)
			{
				int clipX = gfx.getClipX();
				int clipY = gfx.getClipY();
				int clipW = gfx.getClipWidth();
				int clipH = gfx.getClipHeight();
				if(introTime < 7500)
				{
					// For example, introTime 7000 on a 176 px screen gives a 88 px wide clip.
					int w = FixedMath.multiply(width << 16, FixedMath.divide(introTime - 6500, 1000)) >> 16;
					gfx.setClip(0, 0, w, height);
				}
				drawSoftKeys(gfx);
				gfx.setClip(clipX, clipY, clipW, clipH);
			}
			// From 6400 the menu slides in from width + 10 to menuHomeX over 700 units, then stays
			// there.
			if(introTime > 6400)
			{
				int baseX = menuHomeX;
				int startXOffset = baseX - (width + 10);
				if(introTime - 6400 < 700)
				{
					int slideProgress = FixedMath.divide(introTime - 6400, 700);
					// The menu slides in from just off the right edge to menuHomeX over 700 units.
					baseX = (width + 10) + (FixedMath.multiply(startXOffset << 16, slideProgress) >> 16);
				}
				// Stored in the static side-menu fields that drawMenuItems reads.
				sideMenuX = baseX;
				sideMenuY = menuHomeY;
				// Selection bar progress is introTime - 7200, so the bar reaches full size at
				// 7700, where drawSelectionBar clamps it to 500.
				drawMenuItems(gfx, menuData, introTime - 7200, false, false);
			}
			// A blink is drawn only strictly between its start and end, during the first onTime
			// units of each period. For example, the first event shows for 200 of every 1000
			// units.
			for(int i = 0; i < introBlinks.length; i += 7)
			{
				short start = introBlinks[i + 1];
				short end = introBlinks[i + 2];
				if(introTime <= start || introTime >= end)
					continue;
				short evtSprite = introBlinks[i];
				short interval = introBlinks[i + 3];
				short onTime = introBlinks[i + 4];
				short evtX = introBlinks[i + 5];
				short evtY = introBlinks[i + 6];
				short tick = (short)((introTime - start) % interval);
				if(tick < onTime)
					bank.drawFrame(gfx, evtSprite, 0, evtX, evtY);
			}

			break;
		}

		// Main menu with the selection bar at full size.
		case 9:
			drawBackground(gfx);
			drawHeader(gfx);
			drawMenuItems(gfx, menuData, 500, false, false);
			drawFooter(gfx);
			break;

		// Level map: slot frames of sprite 423 are drawn centred, then node markers, link dots,
		// the cursor, the top info panel and the footer.
		case 14:
		{
			drawBackground(gfx);
			SpriteBank bank = super.owner.getSpriteBank();
			int w = super.owner.getWidth();
			int h = super.owner.getHeight();
			int cx = w >> 1;
			int cy = h >> 1;
			gfx.setColor(0);
			gfx.fillRect(0, 0, super.owner.getWidth(), super.owner.getHeight());
			// Node index is clamped to the last nodeFrames entry, so a level number at or above 10
			// still maps to node 9.
			short rawSlot = menuData[3];
			short maxSlot = (short)nodeFrames.length;
			int node;
			if(rawSlot >= maxSlot)
				node = maxSlot - 1;
			else
				node = rawSlot;
			int slotCount = bank.frames[423].length;
			for(int i = 0; i < slotCount; i++)
			{
				int py = cy;
				// The current node's slot bobs vertically by up to 2 px: 131072 is 2.0 in 16.16
				// fixed point, scaled by the sine of bounceTime.
				if(i == nodeFrames[node])
					py += FixedMath.multiply(131072, FixedMath.sin(bounceTime << 9)) >> 16;
				bank.drawFrame(gfx, 423, i, cx, py);
			}

			int cursorSprite;
			// Demo mode forces -5, which falls to the default sprite 422; player types -2 and -1
			// choose sprites 421 and 420.
			switch(super.owner.isDemoMode() ? -5 : GameplayScreen.getPlayerType(node))
			{
			case -2: 
				cursorSprite = 421;
				break;

			case -1: 
				cursorSprite = 420;
				break;

			default:
				cursorSprite = 422;
				break;
			}
			byte nodeFrame = nodeFrames[node];
			int point[] = new int[2];
			bank.getPoint(point, 423, nodeFrame, 0);
			int cursorX = cx + point[0];
			int cursorY = cy + point[1];
			byte unlocked = super.owner.getUnlockedLevel();
			// Markers are drawn only for nodes up to the unlocked level; the blocked node uses
			// sprite 419.
			for(int i = 0; i < nodeFrames.length; i++)
				if(unlocked >= i)
				{
					bank.getPoint(point, 423, nodeFrames[i], 0);
					bank.drawFrame(gfx, isBlockedNode(i) ? 419 : 418, 0, cx + point[0], cy + point[1]);
				}

			// A link is drawn only when both of its nodes are unlocked.
			for(int i = 0; i < mapPaths.length; i++)
				if(unlocked >= mapPaths[i][0] && unlocked >= mapPaths[i][1])
					drawLinkDots(gfx, i);

			// During a walk the cursor is drawn along the path; otherwise it is drawn at rest on
			// the current node's anchor point.
			if(originNode >= 0 && originNode != node && pathProgress < pathLength)
			{
				drawWalkingCursor(gfx, cursorSprite);
			} else
			{
				bank.drawFrame(gfx, cursorSprite, 0, cursorX, cursorY);
			}
			// Info panel 12 px narrower than the screen: the level number row sits at y 8 and the
			// level name row at y 21.
			int panelW = w - 12;
			int panelX = cx - (panelW >> 1);
			bank.setColor(gfx, 9);
			gfx.fillRect(panelX, 8, panelW, 12);
			bank.setColor(gfx, 14);
			gfx.drawRect(panelX, 8, panelW - 1, 11);
			bank.setColor(gfx, 27);
			gfx.fillRect(panelX, 21, panelW, 14);
			bank.setColor(gfx, 28);
			gfx.drawLine(panelX, 21, (panelX + panelW) - 1, 21);
			bank.setColor(gfx, 14);
			gfx.drawRect(panelX, 19, panelW - 1, 15);
			short nameId = menuData[4 + node];
			int numberX = panelX + 5;
			int numberY = 14;
			// Text 74 is formatted with the 1-based level number; for example, node 0 shows 1.
			TextLabel numberLabel = TextUtil.getText(74, ResourceManager.defaultFont).format(String.valueOf(node + 1));
			ResourceManager.drawLabel(numberLabel, numberX, numberY, Graphics.LEFT | Graphics.VCENTER);
			ResourceManager.drawText(nameId, panelX + (panelW >> 1), 27, Graphics.HCENTER | Graphics.VCENTER);
			TextLabel bestCount;
			// The best-count row with its star frame appears only when the owner returns a label
			// for this node.
			if((bestCount = super.owner.getBestCount(node)) != null)
			{
				int starW = bank.getWidth(51, 0);
				int starX = panelX + (starW >> 1);
				int countX = starX + 15;
				int countY = 39;
				bank.drawFrame(gfx, 51, 0, starX, countY);
				TextUtil.draw(bestCount, countX, countY, Graphics.TOP | Graphics.LEFT);
			}
			drawFooter(gfx);
			break;
		}

		case 10:
			drawBackground(gfx);
			drawHeader(gfx);
			drawToggleMenu(gfx, menuData, false);
			drawFooter(gfx);
			break;

		// Shop: product picture, the wrapped message, then the category and buy buttons stacked
		// under the text, with arrows when more than one product exists.
		case 15:
		{
			drawBackground(gfx);
			drawHeader(gfx);
			int centerX = super.owner.getWidth() >> 1;
			SpriteBank bank = super.owner.getSpriteBank();
			drawTitledPanel(gfx, 25, 10, 5, 10, 5, true);
			short picture = productSprites[selectedIndex];
			int pictureY = contentY + 2;
			int pictureH = bank.getHeight(picture, 0);
			bank.drawFrame(gfx, picture, 0, centerX, pictureY);
			int textTop = contentY + 2 + pictureH + 1;
			int lineCount = super.owner.getTextLineCount();
			// The text block is at least 3 lines of 4 px each, so a 2-line message still takes 12
			// px and the buttons stay in place.
			if(lineCount < 3)
				lineCount = 3;
			int textHeight = lineCount << 2;
			int halfTextHeight = textHeight >> 1;
			super.owner.drawMessage(centerX, textTop + halfTextHeight, Graphics.HCENTER | Graphics.VCENTER);
			int buttonWidth = menuWidth - 30;
			int buttonHeight = 12;
			int categoryButtonY = textTop + textHeight + 2;
			int buyButtonY = categoryButtonY + buttonHeight + 2;
			int buttonX = centerX - (buttonWidth >> 1);
			// The selected button is drawn raised and the other as a flat fill, so selectedButton
			// alone decides which one looks active.
			if(hasCategoryButton)
				if(selectedButton == 0)
					drawButton(gfx, buttonX, categoryButtonY, buttonWidth);
				else
				{
					bank.setColor(gfx, 7);
					gfx.fillRect(buttonX, categoryButtonY, buttonWidth, 12);
				}
			if(hasBuyButton)
				if(selectedButton == 0)
				{
					bank.setColor(gfx, 7);
					gfx.fillRect(buttonX, buyButtonY, buttonWidth, 12);
				} else
				{
					drawButton(gfx, buttonX, buyButtonY, buttonWidth);
				}
			// The category row is text 17, a 5 px gap and the product's category text, centred as
			// one unit on the category button.
			short categoryText = productCategories[selectedIndex];
			short moreText = 17;
			int moreTextW = ResourceManager.textWidth(moreText);
			int categoryTextW = ResourceManager.textWidth(categoryText);
			int categoryRowW = moreTextW + 5 + categoryTextW;
			int categoryRowX = centerX - (categoryRowW >> 1);
			int categoryRowY = categoryButtonY + 6;
			if(hasCategoryButton)
			{
				ResourceManager.drawText(moreText, categoryRowX, categoryRowY, Graphics.LEFT | Graphics.VCENTER);
				ResourceManager.drawText(categoryText, categoryRowX + 5 + moreTextW, categoryRowY, Graphics.LEFT | Graphics.VCENTER);
			}
			if(hasBuyButton)
			{
				int buyText = 0x9f;
				int buyRowX = centerX;
				int buyRowY = buyButtonY + 6;
				ResourceManager.drawText(buyText, buyRowX, buyRowY, Graphics.HCENTER | Graphics.VCENTER);
			}
			// Arrows sit at the panel's content bottom; a playing AnimatedIcon replaces the still
			// frame until its animation ends.
			int contentBottom = contentY + contentHeight + 1;
			int arrowW;
			if(productSprites.length > 1)
			{
				arrowW = bank.getWidth(389, 0);
				int leftArrowX = menuX + arrowW;
				int rightArrowX = (menuX + menuWidth) - arrowW;
				if(leftArrow.playing)
					leftArrow.draw(gfx, leftArrowX, contentBottom);
				else
					bank.drawFrame(gfx, 389, 0, leftArrowX, contentBottom);
				if(rightArrow.playing)
					rightArrow.draw(gfx, rightArrowX, contentBottom);
				else
					bank.drawFrame(gfx, 391, 0, rightArrowX, contentBottom);
			}
			drawFooter(gfx);
			break;
		}

		// URL and message states show only the message prepared on state entry, centred in the
		// panel.
		case 16:
		case 17:
		{
			drawBackground(gfx);
			drawHeader(gfx);
			drawTitledPanel(gfx, 25, 10, 5, 10, 5, false);
			int messageY = contentY + (contentHeight >> 1);
			super.owner.drawMessage(contentCenterX, messageY, Graphics.HCENTER | Graphics.VCENTER);
			drawFooter(gfx);
			break;
		}

		case 20:
			drawBackground(gfx);
			drawHeader(gfx);
			drawDialog(gfx);
			drawFooter(gfx);
			break;

		case 21:
			drawBackground(gfx);
			drawHeader(gfx);
			drawDialog(gfx);
			drawFooter(gfx);
			break;

		// Language list, shared by first launch (state 4) and options (state 11). Its width is the
		// widest name plus 30, at least 80, and each row is 9 px tall.
		case 11:
		case 4:
		{
			drawBackground(gfx);
			drawHeader(gfx);
			int maxWidth = 0;
			int length = languageNames.length;
			for(int i = length - 1; i >= 0; i--)
			{
				int itemW = TextUtil.width(languageNames[i]);
				if(itemW > maxWidth)
					maxWidth = itemW;
			}

			maxWidth += 30;
			int listWidth = maxWidth >= 80 ? maxWidth : 80;
			int listHeight = 10 + length * 9;
			drawCentered(gfx, 49, listHeight, listWidth, false);
			int rowX = menuX + 5;
			int rowW = menuWidth - 10;
			int textY = contentY + 5;
			int textX = contentCenterX;
			// Selection comes from TextUtil, which handleInput updates, not from menuData.
			int sel = TextUtil.getSelection();
			for(int i = 0; i < length; i++)
			{
				if(sel == i)
					drawSelectionBar(gfx, rowX, textY, rowW, 500);
				ResourceManager.drawLabel(languageNames[i], textX, textY + 4, Graphics.HCENTER | Graphics.VCENTER);
				textY += 9;
			}

			// Only state 11 gets right soft key text 2; state 4 passes -1, matching the 0 right
			// command setState gives it.
			int rightTextId = -1;
			if(state == 11)
				rightTextId = 2;
			owner.drawLanguageSoftKeys(gfx, rightTextId, 1);
			break;
		}

		// Result screen: score, time and moves rows, plus bonus and total rows when the result map
		// id is 53.
		case 19:
		{
			drawBackground(gfx);
			drawHeader(gfx);
			boolean showBonus = owner.getResultMapId() == 53;
			int lineH = TextUtil.getLineHeight() + 5;
			// With the bonus rows, the bottom inset shrinks by two row heights so the panel grows
			// to fit them.
			drawTitledPanel(gfx, 67, 40, 5, 30 - (showBonus ? lineH << 1 : 0), 5, true);
			int labelX = menuX + 5;
			int valueX = menuX + menuWidth - 5;
			int rowY = contentY + 5;
			ResourceManager.drawText(68, labelX, rowY, Graphics.TOP | Graphics.LEFT);
			TextUtil.draw(owner.getScoreValue(), valueX, rowY, Graphics.TOP | Graphics.RIGHT);
			rowY += lineH;
			ResourceManager.drawText(70, labelX, rowY, Graphics.TOP | Graphics.LEFT);
			TextUtil.draw(owner.getTimeValue(), valueX, rowY, Graphics.TOP | Graphics.RIGHT);
			rowY += lineH;
			ResourceManager.drawText(71, labelX, rowY, Graphics.TOP | Graphics.LEFT);
			TextUtil.draw(owner.getMovesValue(), valueX, rowY, Graphics.TOP | Graphics.RIGHT);
			if(showBonus)
			{
				rowY += lineH;
				ResourceManager.drawText(72, labelX, rowY, Graphics.TOP | Graphics.LEFT);
				TextUtil.draw(owner.getBonusValue(), valueX, rowY, Graphics.TOP | Graphics.RIGHT);
				rowY += lineH;
				ResourceManager.drawText(73, labelX, rowY, Graphics.TOP | Graphics.LEFT);
				TextUtil.draw(owner.getTotalValue(), valueX, rowY, Graphics.TOP | Graphics.RIGHT);
			}
			drawFooter(gfx);
			break;
		}

		// Help and about scroll the text prepared by owner.openHelp or owner.openAbout on entry.
		case 13:
			drawBackground(gfx);
			drawHeader(gfx);
			owner.drawScrollText(gfx, 22);
			drawFooter(gfx);
			break;

		case 12:
			drawBackground(gfx);
			drawHeader(gfx);
			owner.drawScrollText(gfx, 24);
			drawFooter(gfx);
			break;

		default:
			break;
		}
	}

	// dots along an unlocked path between two map nodes
	private void drawLinkDots(Graphics gfx, int link)
	{
		// Points are offsets from the screen centre; the first and last points sit on the nodes,
		// so only the points between them get dots.
		SpriteBank bank = super.owner.getSpriteBank();
		int cx = super.owner.getWidth() >> 1;
		int cy = super.owner.getHeight() >> 1;
		int count = bank.getPointCount(424, link);
		int pos[] = new int[2];
		// A link with two points or fewer draws no dots.
		for(int i = 1; i < count - 1; i++)
		{
			bank.getPoint(pos, 424, link, i);
			bank.drawFrame(gfx, 419, 0, pos[0] + cx, pos[1] + cy);
		}
	}

	// cursor moving along the current path
	private void drawWalkingCursor(Graphics gfx, int sprite)
	{
		SpriteBank bank = super.owner.getSpriteBank();
		int cx = super.owner.getWidth() >> 1;
		int cy = super.owner.getHeight() >> 1;
		int from[] = new int[2];
		int to[] = new int[2];
		// pathProgress counts 100 units per path segment. For example, 250 means segment 2,
		// halfway to the next point. When pathReversed, point indices count down from pathPointCount - 1.
		int step = pathProgress % 100;
		int fromPoint;
		int toPoint;
		if(!pathReversed)
		{
			fromPoint = pathProgress / 100;
			toPoint = fromPoint + 1;
		} else
		{
			// Reversed example: 4 points and progress 150 give fromPoint 2 and toPoint 1. The
			// caller draws this only while pathProgress < pathLength, so toPoint stays within the
			// point range.
			fromPoint = pathPointCount - pathProgress / 100 - 1;
			toPoint = fromPoint - 1;
		}
		int progress = FixedMath.divide(step, 100);
		bank.getPoint(from, 424, pathIndex, fromPoint);
		int fromX = from[0];
		int fromY = from[1];
		bank.getPoint(to, 424, pathIndex, toPoint);
		// Position is from - progress * (from - to) in 16.16, plus the screen centre offset.
		bank.drawFrame(gfx, sprite, 0, fromX - FixedMath.multiply(progress, fromX - to[0]) + cx, fromY - FixedMath.multiply(progress, fromY - to[1]) + cy);
	}

	/**
	 * True only for node 7, and only in demo mode; the map neither enters nor rests on it.
	 */
	private boolean isBlockedNode(int node)
	{
		if(node == 7 && super.owner.isDemoMode())
			return true;
		return false;
	}

	/**
	 * Starts cursor travel from node origin to node destination along the mapPaths entry that joins
	 * them. A negative origin is ignored. pathReversed is set when the link is stored as (destination,
	 * origin), so its points are walked from the end. pathLength is (point count - 1) * 100, e.g. 4
	 * points gives 300 time units.
	 */
	private void startWalk(int destination, int origin)
	{
		// The early return leaves any current walk untouched.
		if(origin < 0)
			return;
		SpriteBank bank = super.owner.getSpriteBank();
		originNode = origin;
		// The destination becomes the current node at once, so the name panel and the cursor
		// sprite already refer to it while the walk animates.
		menuData[3] = (short)destination;
		pathProgress = 0;
		pathIndex = -1;
		// Pairs in mapPaths list the lower node first, so a walk to a lower node runs the link's
		// points backwards.
		pathReversed = destination < originNode;
		for(int i = 0; i < mapPaths.length; i++)
			if((mapPaths[i][0] == destination && mapPaths[i][1] == originNode) || (mapPaths[i][1] == destination && mapPaths[i][0] == originNode))
			{
				pathIndex = i;
				break;
			}

		// Example: 4 points gives pathLength 300; pathPointCount is kept for drawWalkingCursor.
		pathLength = ((pathPointCount = bank.getPointCount(424, pathIndex)) - 1) * 100;
		bounceTime = 0;
	}

	/**
	 * Handles one key mask and soft-key command per call. Masks are also passed to
	 * ResourceManager.consumeKey in decimal: 4128 = 0x1020, 8196 = 0x2004, 16640 = 0x4100, 32784 =
	 * 0x8010, 65600 = 0x10040.
	 */
	public final void handleInput(int key, int cmd)
	{
		if(!isActive())
			return;
		// A pending fade target takes priority and uses up this input event, so no state handler
		// sees it.
		if(!owner.isBusy() && owner.isFrameReady() && stateAfterFade != 0)
		{
			setState(stateAfterFade);
			owner.requestRepaint();
			stateAfterFade = 0;
			return;
		}
		// Input is ignored entirely while the owner is busy.
		if(owner.isBusy())
			return;
		switch(state)
		{
		// Language lists wrap at both ends; for example, moving back from row 0 selects
		// languageCount - 1.
		case 4:
		case 11:
			if(cmd == 3)
			{
				// Back restores the owner's stored language; in state 4 goBack has no case, so
				// nothing else happens.
				ResourceManager.clearPressedKeys();
				ResourceManager.setLanguage(owner.getLanguage());
				goBack();
			} else
			if(cmd == 5 || (key & 0x1020) != 0)
			{
				// Confirm stores the choice in the owner; confirmSelection then applies it in
				// state 11 or opens the sound dialog in state 4.
				ResourceManager.consumeKey(4128);
				owner.selectLanguage((byte)TextUtil.getSelection());
				confirmSelection();
			} else
			if((key & 0x2004) != 0)
			{
				ResourceManager.consumeKey(8196);
				int sel;
				if((sel = TextUtil.getSelection() - 1) < 0)
					sel = owner.languageCount - 1;
				TextUtil.setSelection(sel);
			} else
			if((key & 0x4100) != 0)
			{
				ResourceManager.consumeKey(16640);
				int sel;
				if((sel = TextUtil.getSelection() + 1) >= owner.languageCount)
					sel = 0;
				TextUtil.setSelection(sel);
			}
			break;

		case 5:
			// Command 7 or the fire mask answers yes (1), and command 8 answers no (0).
			if(cmd == 7 || (key & 0x1020) != 0)
			{
				dialogChoice = 1;
				dialogConfirmed = true;
			} else
			if(cmd == 8)
			{
				dialogChoice = 0;
				dialogConfirmed = true;
			}
			// dialogConfirmed stays true until openDialog clears it, so a later input while still
			// in state 5 runs the same answer again.
			if(dialogConfirmed)
				switch(dialogKind)
				{
				// Kind 1 is the first-launch sound question: the answer sets sound on or off, then
				// the splash screens start.
				case 1:
					if(dialogChoice == 1)
						owner.getSoundPlayer().setEnabled(true);
					else
					if(dialogChoice == 0)
						owner.getSoundPlayer().setEnabled(false);
					setState(6);
					break;

				// Kind 2: yes clears save data and progress; either answer returns to options.
				case 2:
					if(dialogChoice == 1)
					{
						owner.clearSaveData();
						owner.resetProgress();
					}
					setState(10);
					break;

				// Kind 3: yes fades to state 3, whose entry calls owner.exitApp; no returns to the
				// main menu.
				case 3:
					if(dialogChoice == 1)
						fadeToState(3);
					else
					if(dialogChoice == 0)
						setState(9);
					break;

				// Kind 4: yes fades to state 16, which opens the chosen URI on entry; no returns
				// to the shop.
				case 4:
					if(dialogChoice == 1)
						fadeToState(16);
					else
					if(dialogChoice == 0)
						setState(15);
					break;

				// Kind 5 asks before a new game overwrites progress: yes clears everything and
				// fades to the map.
				case 5:
					if(dialogChoice == 1)
					{
						owner.clearSaveData();
						owner.resetProgress();
						fadeToState(14);
					} else
					if(dialogChoice == 0)
					{
						setState(9);
					}
					break;
				}
			break;

		case 9:
			handleCommand(key, cmd);
			break;

		// On the map, back returns to the menu and stores the current node as the level, even
		// mid-walk.
		case 14:
		{
			if(cmd == 3)
			{
				ResourceManager.clearPressedKeys();
				setState(9);
				originNode = -1;
				owner.setLevel(menuData[3]);
			}
			// Moves and confirm are accepted only after the current walk has finished.
			if(pathProgress >= pathLength)
			{
				byte unlocked = owner.getUnlockedLevel();
				short node = menuData[3];
				// Confirming starts the game at this node, except on the node for which
				// isBlockedNode is true, which cannot be entered.
				if((cmd == 5 || (key & 0x1020) != 0) && !isBlockedNode(node))
				{
					owner.setLevel(menuData[3]);
					startGameArg = 2;
					setState(2);
				}
				// Each direction needs an existing target that is not above the unlocked level;
				// the key is consumed only when the move starts.
				if((key & 0x2004) != 0 && nodeMoves[node][0] >= 0 && nodeMoves[node][0] <= unlocked)
				{
					ResourceManager.consumeKey(8196);
					startWalk(nodeMoves[node][0], node);
				}
				if((key & 0x10040) != 0 && nodeMoves[node][1] >= 0 && nodeMoves[node][1] <= unlocked)
				{
					ResourceManager.consumeKey(65600);
					startWalk(nodeMoves[node][1], node);
				}
				if((key & 0x4100) != 0 && nodeMoves[node][2] >= 0 && nodeMoves[node][2] <= unlocked)
				{
					ResourceManager.consumeKey(16640);
					startWalk(nodeMoves[node][2], node);
				}
				if((key & 0x8010) != 0 && nodeMoves[node][3] >= 0 && nodeMoves[node][3] <= unlocked)
				{
					ResourceManager.consumeKey(32784);
					startWalk(nodeMoves[node][3], node);
				}
			}
			break;
		}

		// Shop: left and right masks cycle products with wrap-around and play the matching arrow
		// animation, and the 0x2004 and 0x4100 masks pick a visible button.
		case 15:
		{
			if(cmd == 6 || cmd == 3)
			{
				ResourceManager.clearPressedKeys();
				setState(9);
				return;
			}
			if(cmd == 5 || (key & 0x1020) != 0)
			{
				ResourceManager.consumeKey(4128);
				// In static mode, or without a category URI, the category button goes straight to
				// state 17 instead of the confirm dialog.
				if(selectedButton == 0)
				{
					if(implMode != 1 && hasCategoryUri[selectedIndex])
					{
						openDialog(4);
					} else
					{
						setState(17);
					}
				} else
				if(selectedButton == 1 && hasBuyUri[selectedIndex])
					openDialog(4);
			} else
			if((key & 0x8010) != 0)
			{
				ResourceManager.consumeKey(32784);
				// Example with 3 products: index 0 moves to 2. refreshProduct picks up the change
				// on the next tick.
				selectedIndex--;
				if(selectedIndex < 0)
					selectedIndex = productTexts.length - 1;
				leftArrow.start(390, true, false);
			} else
			if((key & 0x10040) != 0)
			{
				ResourceManager.consumeKey(65600);
				selectedIndex++;
				if(selectedIndex == productTexts.length)
					selectedIndex = 0;
				rightArrow.start(392, true, false);
			} else
			if((key & 0x2004) != 0)
			{
				ResourceManager.consumeKey(8196);
				if(hasCategoryButton)
					selectedButton = 0;
			} else
			if((key & 0x4100) != 0)
			{
				ResourceManager.consumeKey(16640);
				if(hasBuyButton)
					selectedButton = 1;
			}
			break;
		}

		case 10:
			handleCommand(key, cmd);
			break;

		// Help and about: back returns to the menu, and every other key goes to the owner's scroll
		// handling.
		case 12:
		case 13:
			if(cmd == 3)
				setState(9);
			else
				super.owner.scrollText(key);
			break;

		// Results chain: completing the last level shows state 20 first, saved progress adds state
		// 21, then the map with a walk from the previous node, or the menu when the game was
		// aborted.
		case 19:
		{
			if(cmd == 4 || (key & 0x1020) != 0)
			{
				ResourceManager.clearPressedKeys();
				ResourceManager.clearKeyQueue();
				if(owner.isLevelCompleted() && owner.getUnlockedLevel() == GameplayScreen.levelCount())
				{
					owner.markGameCompleted();
					setState(20);
				} else
				if(hasSavedProgress)
					setState(21);
				else
				if(owner.wasAborted())
					setState(9);
				else
				{
					setState(14);
					walkFromPrevious = true;
				}
			}
			break;
		}

		case 20:
		{
			if(cmd == 4 || (key & 0x1020) != 0)
			{
				ResourceManager.clearPressedKeys();
				ResourceManager.clearKeyQueue();
				if(hasSavedProgress)
					setState(21);
				else
					setState(9);
			}
			break;
		}

		case 21:
		{
			if(cmd == 4 || (key & 0x1020) != 0)
			{
				ResourceManager.clearPressedKeys();
				ResourceManager.clearKeyQueue();
				if(owner.wasAborted())
					setState(9);
				else
				{
					setState(14);
					walkFromPrevious = true;
				}
			}
			break;
		}

		// Back from the URL or message screen returns to the shop with the selection unchanged.
		case 16:
		case 17:
			if(cmd == 6 || cmd == 3)
			{
				ResourceManager.clearPressedKeys();
				setState(15);
			}
			break;

		case 18:
		{
			if(introTime < 6400)
			{
				// any key skips the intro animation
				if(key != 0 || cmd != 0)
				{
					ResourceManager.clearPressedKeys();
					ResourceManager.consumeKey(key);
					sideMenuX = menuHomeX;
					sideMenuY = menuHomeY;
					// A skip jumps to 6400, where the menu starts sliding in; input after that is
					// handled as main-menu input.
					introTime = 6400;
				}
			} else
			{
				handleCommand(key, cmd);
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Shared input for states 9, 10 and 18: back runs goBack, fire activates the selected item,
	 * and the 0x2004 and 0x4100 masks move the selection with wrap-around.
	 */
	private void handleCommand(int key, int cmd)
	{
		// Back is not followed by a return, so a command carrying the fire mask in the same event
		// would also activate.
		if(cmd == 6 || cmd == 3)
		{
			ResourceManager.clearPressedKeys();
			goBack();
		}
		if(cmd == 5 || (key & 0x1020) != 0)
		{
			ResourceManager.clearPressedKeys();
			ResourceManager.consumeKey(4128);
			if(state == 4 || state == 11)
				confirmSelection();
			else
				activateSelected();
		} else
		if((key & 0x2004) != 0)
		{
			ResourceManager.consumeKey(8196);
			selectPrevious(menuData);
		} else
		if((key & 0x4100) != 0)
		{
			ResourceManager.consumeKey(16640);
			selectNext(menuData);
		}
	}

	/**
	 * Back from the main menu or the intro asks to exit, from the language list returns to
	 * options, and from options returns to the main menu; other states do nothing.
	 */
	private void goBack()
	{
		switch(state)
		{
		case 9:
			openDialog(3);
			break;

		case 11:
			setState(10);
			break;

		case 18:
			openDialog(3);
			break;

		case 10:
			setState(9);
			break;
		}
	}

	/**
	 * In state 11 the language is applied and options reopen; from any other state the sound
	 * dialog opens, which is the first-launch path from state 4.
	 */
	private void confirmSelection()
	{
		if(state == 11)
		{
			ResourceManager.setLanguage(TextUtil.getSelection());
			setState(10);
		} else
		{
			openDialog(1);
		}
	}

	/**
	 * Looks up the selected item id and acts on it: in menu states it opens a state or dialog, and
	 * in options it flips a setting or opens a sub-screen.
	 */
	private void activateSelected()
	{
		short selectedItem = menuData[4 + menuData[3]];
		switch(state)
		{
		case 9:
		case 18:
			switch(selectedItem)
			{
			case 13:
				openDialog(3);
				break;

			case 23:
				setState(10);
				break;

			case 24:
				setState(12);
				break;

			case 22:
				setState(13);
				break;

			case 20:
				setState(14);
				break;

			case 21:
				// New game with existing progress asks dialog 5 first; without progress it goes
				// straight to the map.
				if(super.owner.getUnlockedLevel() > 0)
					openDialog(5);
				else
					setState(14);
				break;

			case 25:
				setState(15);
				break;
			}
			break;

		case 10:
			switch(selectedItem)
			{
			case 45:
				boolean sound = super.owner.getSoundPlayer().isEnabled();
				super.owner.getSoundPlayer().setEnabled(!sound);
				break;

			case 46:
				boolean vibration = super.owner.isVibrationOn();
				super.owner.setVibrationOn(!vibration);
				// After toggling, owner.vibrate(400) is called whatever the new setting is.
				super.owner.vibrate(400);
				break;

			case 47:
				boolean hints = super.owner.isHintsOn();
				super.owner.setHintsOn(!hints);
				break;

			case 48:
				boolean demo = super.owner.isDemoMode();
				super.owner.setDemoMode(!demo);
				break;

			case 49:
				setState(11);
				break;

			case 52:
				openDialog(2);
				break;
			}
			break;
		}
	}

	/**
	 * While inactive, runs one loading stage whenever loadDelay has run out. Once active, it
	 * applies a queued state with its entry setup, updates music and animations, then advances the
	 * current state's timers.
	 */
	public final void tick(int delta)
	{
		if(!isActive())
		{
			// Loading runs in stages while inactive, one step per 64 time units of loadDelay. loadProgress
			// is a progress value from 0 to 100 that is also shown by drawLoading.
			if(loadDelay <= 0 && loadProgress < 100)
			{
				// The first stage only moves to 5, so the loading bar shows some progress before
				// any resource is read.
				if(loadProgress < 5)
				{
					loadProgress = 5;
				} else
				if(loadProgress < 10)
				{
					// Resources 16 and 15 load only on first launch; a false return keeps the
					// stage, so the load is retried 64 units later.
					if(owner.firstLaunch)
					{
						if(owner.getSpriteBank().load(owner.getResources(), 16))
							loadProgress = 10;
					} else
					{
						loadProgress = 10;
					}
				} else
				if(loadProgress < 15)
				{
					if(owner.firstLaunch)
					{
						if(owner.getSpriteBank().load(owner.getResources(), 15))
							loadProgress = 15;
					} else
					{
						loadProgress = 15;
					}
				} else
				if(loadProgress < 95)
				{
					// Loads at most one flagged resource per tick. A failed load leaves nextResource
					// unchanged, so the same entry is retried on the next tick. Progress maps to
					// 15..95, e.g. 10 of 40 entries done gives 15 + 80*10/40 = 35.
					int steps = 0;
					while(steps < 1 && nextResource < ResourceManager.resourceCount)
					{
						int entry = nextResource << 1;
						int resourceId = ResourceManager.resourceTable[entry];
						int flags = ResourceManager.resourceTable[entry + 1];
						boolean retry = false;
						if((flags & 2) != 0)
						{
							if(owner.getSpriteBank().load(owner.getResources(), resourceId))
								steps++;
							else
								retry = true;
						}
						if(!retry)
							nextResource++;
						else
							break;
						loadProgress = 15 + 80 * (steps + nextResource) / ResourceManager.resourceCount;
					}
				} else
				{
					// startState -1 means the default start: first launch opens the sound dialog,
					// otherwise the main menu fades in; any other value fades to that state.
					if(super.startState == -1)
					{
						// openDialog(1) also clears firstLaunch, so the sound question comes up
						// only once.
						if(owner.firstLaunch)
							openDialog(1);
						else
							fadeToState(9);
					} else
					{
						fadeToState(super.startState);
					}
					String impl;
					// Product setup is read only when MG_Impl is static, wap or wapstatic (any
					// letter case); any other value skips the whole block. Only names found in
					// productNames are kept, so an empty result leaves hasProducts false and keeps the
					// shop item out of the main menu.
					readProducts:
					if((impl = super.owner.getProperty("MG_Impl")) != null && !impl.equals("off"))
					{
						if(impl.toLowerCase().equals("static"))
							implMode = 1;
						else
						if(impl.toLowerCase().equals("wap"))
							implMode = 2;
						else
						if(impl.toLowerCase().equals("wapstatic"))
							implMode = 3;
						else
							break readProducts;
						String list = super.owner.getProperty("MG_PRODUCTS");
						String productIds[];
						if(list != null && !list.equals(""))
						{
							// comma separated list, unknown titles are skipped
							Vector productList = new Vector();
							while(true)
							{
								String entry;
								if(list.indexOf(',') != -1)
								{
									entry = list.substring(0, list.indexOf(','));
									list = list.substring(list.indexOf(',') + 1);
								} else
								{
									entry = list;
									list = null;
								}
								String name = entry.trim();
								for(int i = productNames.length - 1; i != -1; i--)
									if(productNames[i].equals(name))
									{
										productList.addElement(name);
										break;
									}

								if(list == null)
								{
									productIds = new String[productList.size()];
									for(int i = 0; i < productIds.length; i++)
										productIds[i] = (String)productList.elementAt(i);

									break;
								}
							}
						} else
						{
							productIds = null;
						}
						if(productIds != null && productIds.length > 0)
						{
							int itemCount = productIds.length;
							hasProducts = true;
							productTexts = new short[itemCount];
							productSprites = new short[itemCount];
							productCategories = new short[itemCount];
							buyUris = new String[itemCount];
							categoryUris = new String[itemCount];
							hasCategoryUri = new boolean[itemCount];
							hasBuyUri = new boolean[itemCount];
							for(int i = 0; i < productIds.length; i++)
							{
								byte productIndex = indexOfProduct(productIds[i]);
								// Each title index maps to fixed text and sprite ids, and -1 is
								// used for any other index. indexOfProduct cannot return -1 here
								// because unknown names were already filtered out.
								productTexts[i] = (short)(productIndex != 0 ? productIndex != 1 ? productIndex != 2 ? -1 : 155 : 154 : 153);
								productSprites[i] = (short)(productIndex != 0 ? productIndex != 1 ? productIndex != 2 ? -1 : 92 : 94 : 93);
								productCategories[i] = (short)(productIndex != 0 ? productIndex != 1 ? productIndex != 2 ? -1 : 158 : 157 : 156);
								buyUris[i] = super.owner.getProperty(new StringBuffer().append("MG_BUYURI_").append(productIds[i]).toString());
								categoryUris[i] = super.owner.getProperty(new StringBuffer().append("MG_CATURI_").append(productIds[i]).toString());
								// The two flags record which URI properties exist, and
								// refreshProduct and the shop's key handling read them. They are
								// static arrays sized to the product list.
								hasBuyUri[i] = buyUris[i] != null;
								hasCategoryUri[i] = categoryUris[i] != null;
							}
						}
					}
					// Arrows are created before active is set, because tick updates them on every
					// active tick.
					leftArrow = new AnimatedIcon(super.owner.getSpriteBank());
					rightArrow = new AnimatedIcon(super.owner.getSpriteBank());
					loadProgress = 100;
					active = true;
					owner.requestRepaint();
				}
				// After the last stage, loadDelay is set to the largest int so the loading branch
				// never runs again.
				if(loadProgress < 100)
					loadDelay = 64;
				else
					loadDelay = Integer.MAX_VALUE;
				return;
			}
			loadDelay -= delta;
			return;
		}
		// Applies a state queued by setState; the exit work for the old state runs before the
		// entry work for the new one.
		if(nextState != -1 && state != nextState)
		{
			int previous = state;
			state = nextState;
			nextState = -1;
			// Key queue and pressed keys are cleared so input from the old state does not reach
			// the new one.
			ResourceManager.clearKeyQueue();
			ResourceManager.clearPressedKeys();
			// Leaving the intro restores the background colour and puts the menu at its home
			// position, even when the intro is skipped.
			if(previous == 18)
			{
				sideMenuX = menuHomeX;
				sideMenuY = menuHomeY;
				super.owner.setBackgroundColor(savedBackground);
			} else
			if(previous == 6)
			{
				// Splash sprites are unloaded as soon as their splash state ends.
				owner.getSpriteBank().unload(16);
			} else
			if(previous == 7)
			{
				owner.getSpriteBank().unload(15);
			}
			switch(state)
			{
			case 1:
				owner.setSoftKeys(0, 0);
				musicTrack = -1;
				break;

			case 2:
				owner.startGame(startGameArg);
				break;

			case 3:
				owner.exitApp();
				break;

			case 4:
				loadLanguageNames();
				break;

			case 6:
				splashTime = 0;
				musicTrack = 0;
				break;

			case 7:
				splashTime = 0;
				break;

			// Main menu soft keys: right 6 and left 5.
			case 9:
				owner.setSoftKeys(6, 5);
				// Coming from the intro, the menu array and its position are already set. From
				// anywhere else the menu is rebuilt, and the item for the previous state is
				// reselected; for example, leaving options selects item 23.
				if(previous != 18)
				{
					// without the intro the menu is put where the intro leaves it
					owner.getSpriteBank().getPoint(menuPoint, 64, 0, 0);
					sideMenuX = owner.getWidth() - 80 >> 1;
					sideMenuY = menuPoint[1];
					buildMenuItems();
					selectItem(menuData, itemForState(previous));
				}
				musicTrack = 0;
				break;

			case 10:
			{
				// Room for 6 items plus the 4 header slots. Items 45 to 48 show on or off values;
				// 49 and 52 are plain rows.
				short options[] = new short[10];
				initMenu(options, 23);
				addToggleItem(options, 45, true);
				addToggleItem(options, 46, true);
				addToggleItem(options, 47, true);
				// Item 48 is added only when the owner reports the extra option.
				if(super.owner.hasExtraOption())
					addToggleItem(options, 48, true);
				addToggleItem(options, 49, false);
				addToggleItem(options, 52, false);
				menuData = options;
				selectItem(menuData, itemForState(previous));
				break;
			}

			case 11:
				loadLanguageNames();
				break;

			case 12:
				owner.openHelp();
				break;

			case 13:
				owner.openAbout();
				break;

			// Rebuilding the map resets the walk clocks, but buildLevelMenu may already have
			// started a walk from the previous node.
			case 14:
				buildLevelMenu();
				pathProgress = 0;
				bounceTime = 0;
				musicTrack = 1;
				break;

			// lastIndex -1 makes refreshProduct rebuild the message and buttons for the current
			// product.
			case 15:
				lastIndex = -1;
				refreshProduct();
				break;

			case 16:
			{
				String uri;
				// Button 0 opens the category URI and button 1 opens the buy URI.
				if(selectedButton == 0)
					uri = categoryUris[selectedIndex];
				else
					uri = buyUris[selectedIndex];
				// The URI comes from MG_CATURI_ or MG_BUYURI_ for the selected product.
				super.owner.openUrl(uri);
				owner.setMessage(161, super.owner.getWidth() - 24);
				break;
			}

			case 17:
				owner.setMessage(161, super.owner.getWidth() - 24);
				break;

			// Builds the intro timeline from the screen and sprite sizes. Sprites start off-screen
			// and move to their targets, and the menu's final position comes from point 0 of
			// sprite 64.
			case 18:
			{
				savedBackground = super.owner.getBackgroundColor();
				super.owner.setBackgroundColor(131586);
				SpriteBank bank = super.owner.getSpriteBank();
				short screenW = (short)super.owner.getWidth();
				short screenH = (short)super.owner.getHeight();
				short cornerW = (short)bank.getWidth(66, 0);
				short cornerH = (short)bank.getHeight(66, 0);
				short sideW = (short)bank.getWidth(65, 0);
				short logoW = (short)bank.getWidth(60, 0);
				short logoH = (short)bank.getHeight(60, 0);
				short logoX = (short)((screenW >> 1) - (logoW >> 1) + 15);
				short logoY = (short)((screenH >> 1) - (logoH >> 1) - 5);
				short barH = (short)bank.getHeight(62, 0);
				// Footer geometry: groundY is the upper bar, midY the band below it and bottomY
				// the lower bar, matching the stack drawFooter tiles.
				short groundY = (short)(screenH - barH - (short)bank.getHeight(61, 0) - barH);
				short bottomY = (short)(screenH - barH);
				short midY = (short)(groundY + barH);
				short stripW = (short)bank.getWidth(63, 0);
				// per sprite: id, x, y, current segment
				introSprites = new short[] {
					65, (short)-sideW, 0, 0,
					54, 0, screenH, 0,
					55, (short)(screenW - cornerW), 0, 0,
					66, (short)(screenW - cornerW), (short)-cornerH, 0,
					67, screenW, 0, 0,
					66, (short)(screenW - cornerW), (short)-cornerH, 0,
					60, (short)-logoW, (short)-(logoH >> 1), 0,
					64, screenW, 0, 0,
					61, screenW, midY, 0,
					63, (short)-stripW, midY, 0,
					63, (short)-stripW, midY, 0,
					62, (short)-screenW, groundY, 0,
					62, (short)-screenW, bottomY, 0
				};
				// per sprite: segments of start time, duration, target x, target y
				introSegments = new short[][] {
					{900, 300, 0, 0, 6400, 500, (short)-sideW, 0},
					{400, 500, 0, 0},
					{900, 500, screenW, cornerH},
					{400, 500, (short)(screenW - cornerW), 0, 6400, 700, 0, 0},
					{400, 500, (short)(screenW - cornerW), 0, 6400, 700, 0, 0},
					{6400, 700, (short)(screenW - cornerW), 0},
					{900, 500, logoX, logoY, 6700, 200, (short)-logoW, (short)-(logoH >> 1)},
					{900, 500, 0, 0},
					{1400, 500, 0, midY},
					{2000, 1300, screenW, midY},
					{6400, 1300, screenW, midY},
					{1400, 500, 0, groundY},
					{1400, 500, 0, bottomY}
				};
				// per event: sprite, start, end, period, visible time, x, y
				introBlinks = new short[] {61, 3300, 6400, 1000, 200, 0, midY, 59, 1400, 7000, 4800, 100, 0, 0};
				// The intro clock restarts at 0 on every entry to state 18.
				introTime = 0;
				taglineWidth = (short)ResourceManager.textWidth(18);
				bank.getPoint(menuPoint, 64, 0, 0);
				menuHomeY = (short)menuPoint[1];
				// Centres an 80 px wide menu, the minimum panel width drawMenuItems uses.
				menuHomeX = (short)(screenW - 80 >> 1);
				buildMenuItems();
				break;
			}

			case 19:
				musicTrack = 1;
				break;

			// End-of-game message 37; builds that are not the full version append text 112 after a
			// separator string.
			case 20:
			{
				musicTrack = 1;
				int width = getDialogTextWidth();
				dialogTitleId = 38;
				owner.setMessage(37, width);
				if(!owner.isFullVersion())
				{
					owner.appendMessage("||", width);
					owner.appendMessageText(112, width);
				}
				break;
			}

			case 21:
			{
				int width = getDialogTextWidth();
				dialogTitleId = 51;
				owner.setMessage(50, width);
				break;
			}

			default:
				break;
			}
		}
		// With sound disabled any playing track is stopped, and playingTrack is then not updated.
		SoundPlayer player = super.owner.getSoundPlayer();
		if(!player.isEnabled())
		{
			stopCurrentSound();
		} else
		{
			// Music follows musicTrack, with -1 meaning silence. Changing the track first stops
			// the track that was playing before. Nothing is started while in state 2.
			if(playingTrack != musicTrack)
				stopCurrentSound();
			// Loads and plays the wanted track when it is not already playing, so a stopped track
			// restarts on the next tick.
			if(musicTrack != -1 && !player.isPlaying(musicTrack) && state != 2)
			{
				player.load(musicTrack, 99);
				player.play(musicTrack);
			}
			playingTrack = musicTrack;
		}
		// Sprite and arrow animations advance in every active state, before the state-specific
		// work below.
		owner.getSpriteBank().update(delta);
		leftArrow.update(delta);
		rightArrow.update(delta);
		switch(state)
		{
		// Each splash shows for just over 3000 units: state 6 leads to 7, and 7 fades to the
		// intro.
		case 6:
			splashTime += delta;
			if(splashTime > 3000)
			{
				setState(7);
				return;
			}
			break;

		case 7:
			splashTime += delta;
			if(splashTime > 3000)
			{
				fadeToState(18);
				return;
			}
			break;

		// States 9, 12, 13, 14 and 18 return early; only state 15 reaches refreshProduct after the
		// switch.
		case 9:
			return;

		case 12:
		case 13:
			super.owner.updateScrollText(delta);
			return;

		case 14:
			// Moves the cursor along the path in time units. When it rests on the node for which
			// isBlockedNode is true, it keeps going past that node in the same direction, so the
			// cursor never stays there.
			if(pathProgress < pathLength)
			{
				pathProgress += delta;
			} else
			{
				short current = menuData[3];
				if(isBlockedNode(current))
					startWalk(current + (originNode < current ? 1 : -1), current);
			}
			// bounceTime keeps running whether or not a walk is in progress.
			bounceTime += delta;
			return;

		// Runs every shop tick, but does work only after the selected product changes.
		case 15:
			refreshProduct();
			break;

		case 18:
			advanceIntro(delta);
			return;

		default:
			break;
		}
	}

	/**
	 * Does nothing if already in newState. Otherwise stores it in nextState, and tick
	 * applies it on its next call. Two calls before that tick keep only the second state, but the
	 * soft keys of both calls are set in order.
	 */
	private void setState(int newState)
	{
		// Re-requesting the current state does nothing, including its soft key setup.
		if(state == newState)
			return;
		nextState = newState;
		short leftCommand = 0;
		short rightCommand = 0;
		// Left and right soft key commands per target state; any state not listed, such as 2, 3, 6
		// or 7, clears both to 0.
		switch(nextState)
		{
		case 14:
			leftCommand = 5;
			rightCommand = 3;
			break;

		case 16:
		case 17:
			leftCommand = 0;
			rightCommand = 3;
			break;

		case 12:
		case 13:
			leftCommand = 0;
			rightCommand = 3;
			break;

		case 10:
			leftCommand = 5;
			rightCommand = 3;
			break;

		case 9:
			leftCommand = 5;
			rightCommand = 6;
			break;

		case 11:
			leftCommand = 5;
			rightCommand = 3;
			break;

		case 4:
			leftCommand = 5;
			rightCommand = 0;
			break;

		case 5:
			leftCommand = 7;
			rightCommand = 8;
			break;

		case 15:
			leftCommand = (short)((hasCategoryButton || hasBuyButton) ? 5 : 0);
			rightCommand = 3;
			break;

		case 18:
			leftCommand = 5;
			rightCommand = 6;
			break;

		case 19:
			leftCommand = 4;
			rightCommand = 0;
			break;

		case 20:
			leftCommand = 4;
			rightCommand = 0;
			break;

		case 21:
			leftCommand = 4;
			rightCommand = 0;
			break;

		default:
			break;
		}
		// The right command is passed first, as refreshProduct also does.
		super.owner.setSoftKeys(rightCommand, leftCommand);
	}

	/**
	 * Chooses the menu item to reselect when returning from a state; for example, leaving dialog
	 * kind 3 reselects item 13. 0 means no preference, and selectItem then falls back to the first
	 * row.
	 */
	private short itemForState(int state)
	{
		switch(state)
		{
		case 10:
			return 23;

		case 11:
			return 49;

		case 5:
			switch(dialogKind)
			{
			case 5:
				return 21;

			case 2:
				return 52;

			case 3:
				return 13;

			case 4:
			default:
				return 0;
			}

		// Returning from the map reselects continue (20) if it is present, otherwise new game
		// (21).
		case 14:
			return (short)(super.owner.getUnlockedLevel() > 0 ? 20 : 21);

		case 12:
			return 24;

		case 13:
			return 22;

		case 15:
			return 25;
		}
		return 0;
	}

	/**
	 * Defers the state until the owner is idle and its fade has finished; handleInput then applies it
	 * through setState. This differs from setState, which takes effect on the next tick with no
	 * fade.
	 */
	private void fadeToState(int state)
	{
		stateAfterFade = state;
		// An owner fade already running is not restarted.
		if(!super.owner.isFading())
			super.owner.startFade();
	}

	/**
	 * Draws the top decoration from frames at fixed origins, with corner frame 66 drawn both at
	 * the left and against the right edge.
	 */
	private static void drawHeader(Graphics gfx)
	{
		ResourceManager screen = ResourceManager.getInstance();
		SpriteBank bank = screen.getSpriteBank();
		int screenW = screen.getWidth();
		short cornerW = (short)bank.getWidth(66, 0);
		bank.drawFrame(gfx, 58, 0, 0, 0);
		bank.drawFrame(gfx, 54, 0, 0, 0);
		bank.drawFrame(gfx, 54, 0, 0, 0);
		bank.drawFrame(gfx, 66, 0, 0, 0);
		bank.drawFrame(gfx, 67, 0, 0, 0);
		bank.drawFrame(gfx, 66, 0, (short)(screenW - cornerW), 0);
		bank.drawFrame(gfx, 64, 0, 0, 0);
	}

	/**
	 * Draws a bordered panel from tiled edge sprites, corner sprites and two inner rectangles.
	 * Each edge is tiled from its midpoint outward in both directions so the pattern is symmetric,
	 * inside a clip widened to include the border sprites.
	 */
	public static void drawPanel(Graphics gfx, int x, int y, int width, int height)
	{
		ResourceManager rmgr = ResourceManager.getInstance();
		SpriteBank bank = rmgr.getSpriteBank();
		int topW = bank.getWidth(415, 0);
		int topH = bank.getHeight(415, 0);
		int bottomW = bank.getWidth(408, 0);
		int bottomH = bank.getHeight(408, 0);
		int leftW = bank.getWidth(412, 0);
		int leftH = bank.getHeight(412, 0);
		int rightW = bank.getWidth(413, 0);
		int rightH = bank.getHeight(412, 0);
		// Width and height grow by 8 before layout, giving a margin around the requested size.
		height += 8;
		width += 8;
		int halfW = width >> 1;
		int halfH = height >> 1;
		int clipX = gfx.getClipX();
		int clipY = gfx.getClipY();
		int clipW = gfx.getClipWidth();
		int clipH = gfx.getClipHeight();
		gfx.setClip(4 - leftW, 4 - topH, width + leftW + rightW, height + topH + bottomH);
		for(int i = 0; i < halfH; i += leftH)
			bank.drawFrame(gfx, 412, 0, 4, halfH + 4 - leftH - i);

		for(int i = 0; i < halfH; i += leftH)
			bank.drawFrame(gfx, 412, 0, 4, halfH + 4 + i);

		for(int i = 0; i < halfH; i += rightH)
			bank.drawFrame(gfx, 413, 0, width + 4, halfH + 4 - rightH - i);

		for(int i = 0; i < halfH; i += rightH)
			bank.drawFrame(gfx, 413, 0, width + 4, halfH + 4 + i);

		for(int i = 0; i < halfW; i += topW)
			bank.drawFrame(gfx, 415, 0, halfW + 4 - topW - i, 4);

		for(int i = 0; i < halfW; i += topW)
			bank.drawFrame(gfx, 415, 0, halfW + 4 + i, 4);

		for(int i = 0; i < halfW; i += bottomW)
			bank.drawFrame(gfx, 408, 0, halfW + 4 - bottomW - i, height + 4);

		for(int i = 0; i < halfW; i += bottomW)
			bank.drawFrame(gfx, 408, 0, halfW + 4 + i, height + 4);

		// Corners are drawn after the edges so they cover the edge tiles' ends.
		bank.drawFrame(gfx, 416, 0, 4, 4);
		bank.drawFrame(gfx, 417, 0, width + 4, 4);
		bank.drawFrame(gfx, 409, 0, 4, height + 4);
		bank.drawFrame(gfx, 410, 0, width + 4, height + 4);
		bank.setColor(gfx, 12);
		gfx.drawRect(5, 5, width - 3, height - 3);
		gfx.drawRect(6, 6, width - 5, height - 5);
		gfx.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Lays out a panel from insets and stores its geometry in the static fields for the caller to
	 * use. Example: a 176x208 screen with top 10 and insets 5 gives a 166x177 panel; with a label,
	 * contentY is 22 and contentHeight 156.
	 */
	public static void drawTitledPanel(Graphics gfx, int label, int top, int rightInset, int bottomInset, int leftInset, boolean filled)
	{
		ResourceManager screen = ResourceManager.getInstance();
		SpriteBank bank = screen.getSpriteBank();
		menuY = top;
		menuX = leftInset;
		// 16 px at the bottom of the screen are always left out of the panel.
		menuHeight = screen.getHeight() - 16 - top - bottomInset;
		menuWidth = screen.getWidth() - rightInset - leftInset;
		contentCenterX = (menuWidth >> 1) + menuX;
		if(filled)
		{
			bank.setColor(gfx, 28);
			gfx.fillRect(menuX, menuY, menuWidth, menuHeight);
		}
		// With a label, the panel has an 11 px title bar, a 1 px line, the content area and a 10
		// px bottom strip, so the content height is menuHeight - 21.
		if(label != 0)
		{
			bank.setColor(gfx, 9);
			gfx.fillRect(menuX, menuY, menuWidth, 11);
			bank.setColor(gfx, 13);
			gfx.fillRect(menuX, menuY + 11 + 1, menuWidth, (menuHeight - 11) - 10);
			bank.setColor(gfx, 7);
			gfx.fillRect(menuX, (menuY + menuHeight) - 10 + 1, menuWidth, 9);
			bank.setColor(gfx, 8);
			gfx.fillRect(menuX, (menuY + menuHeight) - 10 + 1, menuWidth, 1);
			ResourceManager.drawText(label, contentCenterX, menuY + 5, Graphics.HCENTER | Graphics.VCENTER);
			bank.setColor(gfx, 14);
			gfx.drawLine(menuX, menuY + 11, (menuX + menuWidth) - 1, menuY + 11);
			bank.setColor(gfx, 14);
			gfx.drawRect(menuX - 1, menuY - 1, menuWidth + 1, menuHeight + 1);
			contentY = menuY + 11 + 1;
			contentHeight = (menuHeight - 11) - 10;
		} else
		{
			contentY = menuY;
			contentHeight = menuHeight;
		}
	}

	/**
	 * Centres a panel whose content area is height by width. The box is 21 px taller for the title
	 * bar and bottom strip. Example: usable height 192 and content 100 give boxH 121 and top (192
	 * - 121) >> 1 = 35.
	 */
	private static void drawCentered(Graphics gfx, int label, int height, int width, boolean frame)
	{
		ResourceManager rmgr;
		int h = (rmgr = ResourceManager.getInstance()).getHeight() - 16;
		int boxH = height + 11 + 10;
		int y = h - boxH >> 1;
		int bottom = h - boxH >> 1;
		// The same inset is used on both sides; for example, screen 176 and width 100 give 38, so
		// menuWidth ends up 100.
		int x = rmgr.getWidth() - width >> 1;
		drawTitledPanel(gfx, label, y, x, bottom, x, false);
	}

	/**
	 * Turns a top-left corner and content size into the insets drawTitledPanel needs, so that
	 * menuWidth equals width and menuHeight equals height + 21.
	 */
	private static void drawSidePanel(Graphics gfx, int label, int left, int top, int height, int width, boolean frame)
	{
		ResourceManager rmgr = ResourceManager.getInstance();
		int bottom = rmgr.getHeight() - 16 - top - (height + 11 + 10);
		drawTitledPanel(gfx, label, top, rmgr.getWidth() - (left + width), bottom, left, false);
	}

	// layout: [0] item count, [1] title, [2] toggle flags, [3] selection, then the items
	public static short[] createMenuArray(int itemCount)
	{
		return new short[itemCount + 4];
	}

	/**
	 * Clears count, toggle bits and selection and sets the title; the array must already have room
	 * for its items plus 4.
	 */
	public static void initMenu(short menu[], int label)
	{
		menu[1] = (short)label;
		menu[0] = 0;
		menu[3] = 0;
		menu[2] = 0;
	}

	/**
	 * Appends at index 4 + count with no bounds check, so the array must have been sized for every
	 * item added.
	 */
	public static void addItem(short menu[], int item)
	{
		short count = menu[0];
		menu[4 + count] = (short)item;
		menu[0]++;
		// addItem clears the toggle bit for the slot.
		menu[2] &= ~(1 << count);
	}

	/**
	 * Like addItem, but records in bit count of slot 2 whether the row shows an on or off value.
	 */
	public static void addToggleItem(short menu[], int item, boolean toggle)
	{
		short count = menu[0];
		menu[4 + count] = (short)item;
		if(toggle)
			menu[2] |= 1 << count;
		else
			menu[2] &= ~(1 << count);
		menu[0]++;
	}

	/**
	 * Selection must be within 0 and count - 1, or the read lands outside the item slots.
	 */
	public static short getSelectedItem(short menu[])
	{
		return menu[4 + menu[3]];
	}

	public static void resetSelection(short menu[])
	{
		menu[3] = 0;
	}

	/**
	 * Selects the row holding item; with duplicates the last one wins, and a missing item selects
	 * row 0.
	 */
	public static void selectItem(short menu[], short item)
	{
		int count = menu[0];
		for(int i = count - 1; i >= 0; i--)
			if(menu[4 + i] == item)
			{
				menu[3] = (short)i;
				return;
			}

		menu[3] = 0;
	}

	public static void selectNext(short menu[])
	{
		// Wraps to row 0 after the last row; a menu with 0 items makes the modulo throw
		// ArithmeticException.
		menu[3] = (short)((menu[3] + 1) % menu[0]);
	}

	public static void selectPrevious(short menu[])
	{
		// Adds count before subtracting so the modulo never sees a negative value; for example,
		// with 6 rows, row 0 moves to 5.
		menu[3] = (short)((menu[3] + menu[0] - 1) % menu[0]);
	}

	/**
	 * True when bit index of slot 2 is set by addToggleItem.
	 */
	private static boolean isToggleItem(short menu[], int index)
	{
		if((menu[2] & 1 << index) != 0)
			return true;
		return false;
	}

	/**
	 * Draws the highlight behind a menu row. progressValue at or above 500 gives the full 8 px
	 * bar; smaller values give a shorter bar, kept vertically centred on the row.
	 */
	private static void drawSelectionBar(Graphics gfx, int x, int y, int width, int progressValue)
	{
		ResourceManager rmgr = ResourceManager.getInstance();
		SpriteBank bank = rmgr.getSpriteBank();
		int value = progressValue > 500 ? 500 : progressValue;
		int offsetY = 0;
		int h = 8;
		if(value != 500)
		{
			int progress = FixedMath.multiply(524288, FixedMath.divide(value, 500));
			// 524288 is 8.0 in 16.16. Example: 250 gives a 4 px bar offset by (8 - 4) >> 1 = 2.
			offsetY = 8 - (progress >> 16) >> 1;
			h = progress >> 16;
		}
		bank.setColor(gfx, 9);
		gfx.fillRect(x, y + offsetY, width - 1, h);
		bank.setColor(gfx, 14);
		gfx.drawRect(x, y + offsetY, width - 1, h);
	}

	/**
	 * Public entry point that draws a menu centred with a full selection bar.
	 */
	public static void drawMenu(Graphics gfx, short menu[])
	{
		drawMenuItems(gfx, menu, 500, true, false);
	}

	/**
	 * Panel width is the widest item text plus 30, at least 80, and height is 10 + 9 px per row.
	 * It is placed centred or at sideMenuX and sideMenuY, and rows are read from the static layout
	 * the panel call just wrote.
	 */
	private static void drawMenuItems(Graphics gfx, short menu[], int progressValue, boolean centered, boolean controlOnly)
	{
		short count = menu[0];
		int maxW = 0;
		for(int i = menu[0] - 1; i >= 0; i--)
		{
			int w;
			if((w = ResourceManager.textWidth(menu[i + 4])) > maxW)
				maxW = w;
		}

		maxW += 30;
		int panelW = maxW >= 80 ? maxW : 80;
		int panelH = 10 + count * 9;
		if(centered)
			drawCentered(gfx, menu[1], panelH, panelW, false);
		else
			drawSidePanel(gfx, menu[1], sideMenuX, sideMenuY, panelH, panelW, false);
		// Rows start 5 px inside the content area and are 9 px apart; text is vertically centred
		// at row top + 4.
		int rowX = menuX + 5;
		int rowW = menuWidth - 10;
		int rowY = contentY + 5;
		int textX = contentCenterX;
		int selected = menu[3];
		for(int i = 0; i < count; i++)
		{
			if(selected == i)
				drawSelectionBar(gfx, rowX, rowY, rowW, progressValue);
			ResourceManager.drawText(menu[i + 4], textX, rowY + 4, Graphics.HCENTER | Graphics.VCENTER);
			rowY += 9;
		}

	}

	/**
	 * Draws a menu whose toggle rows show a name followed by on or off text, with the pair centred
	 * on the screen. Plain rows are drawn centred.
	 */
	public static void drawToggleMenu(Graphics gfx, short menu[], boolean centered)
	{
		ResourceManager rmgr = ResourceManager.getInstance();
		short count = menu[0];
		int maxTextW = 0;
		for(int i = menu[0] - 1; i >= 0; i--)
		{
			int w = ResourceManager.textWidth(menu[i + 4]);
			// Toggle rows reserve the width of the longer of texts 54 and 55, so the panel does
			// not resize when a value flips.
			if(isToggleItem(menu, i))
				w += Math.max(ResourceManager.textWidth(54), ResourceManager.textWidth(55));
			if(w > maxTextW)
				maxTextW = w;
		}

		int margin = 30;
		int w = maxTextW + margin;
		int panelW = w >= 80 ? w : 80;
		int panelH = 10 + count * 9;
		// Position is centred on the full screen height and width, then passed to drawSidePanel as
		// a corner.
		int panelX = rmgr.getWidth() - panelW >> 1;
		int panelY = rmgr.getHeight() - panelH >> 1;
		drawSidePanel(gfx, menu[1], panelX, panelY, panelH, panelW, false);
		int rowX = menuX + 5;
		int rowW = menuWidth - 10;
		int rowY = contentY + 5;
		int selected = menu[3];
		for(int i = 0; i < count; i++)
		{
			if(selected == i)
				drawSelectionBar(gfx, rowX, rowY, rowW, 500);
			int rowText = menu[i + 4];
			boolean toggle = isToggleItem(menu, i);
			int centerX = rmgr.getCenterX();
			// Plain rows are centred; toggle rows show the item name, an 8 px gap, then the value
			// text for the setting the item id names.
			if(!toggle)
			{
				ResourceManager.drawText(rowText, centerX, rowY + 4, Graphics.HCENTER | Graphics.VCENTER);
			} else
			{
				int valueText;
				switch(rowText)
				{
				case 45:
					valueText = rmgr.getSoundPlayer().isEnabled() ? 54 : 55;
					break;

				case 46:
					valueText = rmgr.isVibrationOn() ? 54 : 55;
					break;

				case 47:
					valueText = rmgr.isHintsOn() ? 54 : 55;
					break;

				case 48:
					valueText = rmgr.isDemoMode() ? 54 : 55;
					break;

				default:
					valueText = -1;
					break;
				}
				int textW = ResourceManager.textWidth(rowText) + 8;
				int valueW = ResourceManager.textWidth(valueText);
				int contentW = textW + valueW;
				int textX = centerX - (contentW >> 1);
				int valueX = textX + textW;
				ResourceManager.drawText(rowText, textX, rowY + 4, Graphics.LEFT | Graphics.VCENTER);
				ResourceManager.drawText(valueText, valueX, rowY + 4, Graphics.LEFT | Graphics.VCENTER);
			}
			rowY += 9;
		}

	}

	/**
	 * Prepares a dialog's title and wrapped message, then queues state 5. An unknown kind returns
	 * before changing any state.
	 */
	private void openDialog(int kind)
	{
		ResourceManager rmgr = ResourceManager.getInstance();
		int width = getDialogTextWidth();
		switch(kind)
		{
		case 5:
			dialogTitleId = 26;
			rmgr.setMessage(27, width);
			break;

		case 1:
			// Kinds 1 and 2 clear firstLaunch, so a later loading pass skips the first-launch
			// steps.
			rmgr.firstLaunch = false;
			dialogTitleId = 28;
			rmgr.setMessage(29, width);
			break;

		case 2:
			rmgr.firstLaunch = false;
			dialogTitleId = 52;
			rmgr.setMessage(53, width);
			break;

		case 3:
			dialogTitleId = 30;
			rmgr.setMessage(32, width);
			break;

		case 4:
			dialogTitleId = 30;
			rmgr.setMessage(160, width);
			break;

		default:
			return;
		}
		// dialogKind is set before the state change so render and handleInput in state 5 see the
		// matching kind.
		dialogKind = kind;
		setState(5);
		// Cleared so the new dialog waits for a fresh answer.
		dialogConfirmed = false;
	}

	/**
	 * Dialog panels are screen width - 36 and text is 24 px narrower, leaving 12 px each side; for
	 * example, a 176 px screen gives 116.
	 */
	public static int getDialogTextWidth()
	{
		return (ResourceManager.getInstance().getWidth() - 36) - 24;
	}

	/**
	 * Sizes the centred dialog from the message's line count: 16 px plus one line height per line,
	 * then centres the message in the content area.
	 */
	private static void drawDialog(Graphics gfx)
	{
		ResourceManager rmgr = ResourceManager.getInstance();
		int width = ResourceManager.getInstance().getWidth() - 36;
		int panelH = 16 + TextUtil.getLineHeight() * rmgr.getTextLineCount();
		drawCentered(gfx, dialogTitleId, panelH, width, false);
		int messageY = contentY + (contentHeight >> 1);
		rmgr.drawMessage(contentCenterX, messageY, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Lets other code draw a dialog with its own title over the current message.
	 */
	public static void showDialog(Graphics gfx, int label)
	{
		dialogTitleId = label;
		drawDialog(gfx);
	}

	/**
	 * Stops and releases only playingTrack, and only while it is playing.
	 */
	private void stopCurrentSound()
	{
		SoundPlayer player = super.owner.getSoundPlayer();
		if(playingTrack != -1 && player.isPlaying(playingTrack))
		{
			player.stop(playingTrack);
			player.release(playingTrack);
		}
	}

	/**
	 * Advances the intro clock and updates each sprite's current segment. Past 11100 it asks for
	 * the main menu, but only when the owner is idle; otherwise it keeps returning on later ticks
	 * until it can.
	 */
	private void advanceIntro(int elapsed)
	{
		introTime += elapsed;
		if(introTime > 11100)
		{
			if(!super.owner.isBusy())
				setState(9);
			return;
		}
		int n = 0;
		for(int i = 0; i < introSprites.length; i += 4)
		{
			short segment = 0;
			// Finds the segment that contains introTime for this sprite. When the segment changes,
			// the old segment's target becomes the new start position, so motion is continuous.
			for(int k = 0; k < introSegments[n].length; k += 4)
			{
				short start = introSegments[n][k];
				short end = (short)(start + introSegments[n][k + 1]);
				// Both bounds are strict, so at a segment's exact start or end, or between
				// segments, no segment matches and the stored segment is kept.
				if(start < introTime && end > introTime)
				{
					short lastSegment = introSprites[i + 3];
					// entering a new segment: start from where the previous one ended
					if(lastSegment != segment)
					{
						introSprites[i + 1] = introSegments[n][(lastSegment << 2) + 2];
						introSprites[i + 2] = introSegments[n][(lastSegment << 2) + 3];
					}
					introSprites[i + 3] = segment;
					break;
				}
				segment++;
			}

			n++;
		}

	}

	/**
	 * Tiles the footer across the screen in steps of frame 62's width: a bar, the band of frame
	 * 61, then a bar at the bottom edge, followed by the soft key labels.
	 */
	private void drawFooter(Graphics g)
	{
		SpriteBank bank = super.owner.getSpriteBank();
		int w = super.owner.getWidth();
		int h = super.owner.getHeight();
		int tw = bank.getWidth(62, 0);
		int th = bank.getHeight(62, 0);
		int dh = bank.getHeight(61, 0);
		for(int i = 0; i < w; i += tw)
		{
			bank.drawFrame(g, 61, 0, i, h - th - dh);
			bank.drawFrame(g, 62, 0, i, (h - th - dh) - th);
			bank.drawFrame(g, 62, 0, i, h - th);
		}

		drawSoftKeys(g);
	}

	private void drawSoftKeys(Graphics g)
	{
		SpriteBank bank = owner.getSpriteBank();
		int th = bank.getHeight(62, 0);
		int dh = bank.getHeight(61, 0);
		int w = owner.getWidth();
		int h = owner.getHeight();
		// Labels are vertically centred in the footer band, 9 px in from each edge.
		int y = (h - (dh >> 1)) - th;
		int leftTextId = ResourceManager.getSoftKeyLabel(owner.getLeftSoftKey());
		int rightTextId = ResourceManager.getSoftKeyLabel(owner.getRightSoftKey());
		// A label id of -1 means that key shows no text.
		if(leftTextId != -1)
			ResourceManager.drawText(leftTextId, 9, y, Graphics.LEFT | Graphics.VCENTER);
		if(rightTextId != -1)
			ResourceManager.drawText(rightTextId, w - 9, y, Graphics.RIGHT | Graphics.VCENTER);
	}
}
