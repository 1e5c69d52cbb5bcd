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
	private int idleTicks;
	private int state;
	private int deferredState;
	private int hintState;
	private short[] menuData;
	private static final String titles[] = {"TETRIS", "TSIMS2", "HPOOTP"};
	private short[] iconIdsA, iconIdsB, iconIdsC;
	private String buyUris[], catUris[];
	private byte implMode;
	private static boolean hasCategoryUri[], hasBuyUri[];
	private int selectedIndex, selectedAction, lastIndex;
	private boolean canBuy;
	private boolean canCategory;
	private AnimatedIcon leftArrow, rightArrow;
	private boolean hasProducts, canContinue;
	private TextLabel items[];
	/**
	 * Map slot to the frame index of sprite 423 at which that node is drawn.
	 */
	private static final byte slotOrder[] = {9, 8, 6, 7, 5, 3, 4, 0, 1, 2};
	/**
	 * For each map node, the node reached with up, right, down and left, or -1 for none. A move is
	 * allowed only when the node is at or below the unlocked level.
	 */
	private static int nextStates[][] =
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
	 * Pairs of map nodes joined by a drawable path. The index is the frame group of sprite 424.
	 * {999, 999} rows never match a node and are never drawn, but they keep later rows at their
	 * frame indices.
	 */
	private static int stepLinks[][] =
	{
		{0, 1}, {1, 2}, {2, 3}, {999, 999},
		{6, 7}, {7, 8}, {8, 9}, {999, 999},
		{4, 5}, {999, 999},
		{3, 4}, {5, 6}
	};
	private int targetState;
	private int animProgress, animFrame;
	private static int levelCount;
	private static boolean reversed;
	private static int pathIndex = -1, pathLength = -1;
	private static boolean pendingFlag;
	private int cooldown, nextCheck;
	private int queuedState;
	private int savedState;
	private static int menuY;
	public static int menuX;
	private static int menuHeight;
	public static int menuWidth;
	private static int contentX;
	public static int contentY;
	public static int contentHeight;
	private static int scrollX, scrollY;
	private int dialogKind;
	private static int dialogTitleId;
	private boolean dialogConfirmed;
	private byte dialogChoice;
	private int pendingMode;
	private int lastPendingMode;
	private short scrollPos;
	private short[] sprites;
	private short[][] spriteFrames;
	private short[] events;
	private short scrollWidth;
	private short startX;
	private short startY;
	private int[] tmpPos;

	public MenuScreen(ResourceManager resmgr, int index)
	{
		super(resmgr, index);
		idleTicks = 0;
		state = 0;
		deferredState = 0;
		hintState = 0;
		iconIdsA = null;
		iconIdsB = null;
		iconIdsC = null;
		buyUris = null;
		catUris = null;
		implMode = 0;
		selectedIndex = 0;
		lastIndex = -1;
		canBuy = false;
		canCategory = false;
		leftArrow = null;
		rightArrow = null;
		hasProducts = false;
		canContinue = false;
		targetState = -1;
		animProgress = 0;
		animFrame = 0;
		queuedState = -1;
		dialogKind = 0;
		dialogConfirmed = false;
		pendingMode = -1;
		lastPendingMode = -1;
		tmpPos = new int[2];
	}

	public final void onEnter()
	{
		loadProgress = 0;
		setState(1);
		boolean hasSave = owner.hasSaveData();
		if(hasSave)
		{
			canContinue = true;
		} else
		{
			owner.resetProgress();
			canContinue = false;
		}
		owner.setBackgroundColor(263172);
		owner.requestRepaint();
	}

	/**
	 * Main menu. Continue (20) appears only when some level is unlocked, and the shop (25) only
	 * when products exist. The array is sized to match.
	 */
	private void buildMenuItems()
	{
		int count = 5;
		boolean hasSave = super.owner.getUnlockedLevel() > 0;
		if(hasSave)
			count++;
		if(hasProducts)
			count++;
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

	private void loadItems()
	{
		if(items == null)
		{
			int count = super.owner.languageCount;
			TextLabel arr[] = new TextLabel[count];
			for(int i = 0; i < count; i++)
				arr[i] = TextUtil.createLabel(i, 0, null);
			items = arr;
		}
	}

	/**
	 * One item per reachable level, capped at the level count. Only the first 10 get a label.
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
		data[3] = (short)super.owner.getLevel();
		// A finished level sets pendingFlag so the cursor animates from the previous node to the
		// current one.
		if(pendingFlag)
			setTarget(super.owner.getLevel(), super.owner.getLevel() - 1);
		pendingFlag = false;
	}

	private static byte indexOfTitle(String key)
	{
		for(byte i = (byte)(titles.length - 1); i >= 0; i--)
			if(key.equals(titles[i]))
				return i;

		return -1;
	}

	private void drawFrame(Graphics g, int x, int y, int width)
	{
		SpriteBank tm;
		(tm = super.owner.getSpriteBank()).setColor(g, 7);
		g.fillRect(x, y, width, 12);
		tm.setColor(g, 12);
		g.drawRect(x, y, width - 1, 11);
		tm.setColor(g, 0);
		g.drawRect(x + 1, y + 1, width - 3, 9);
		tm.setColor(g, 8);
		g.drawLine(x + 2, y + 2, x + width - 3, y + 2);
		g.drawLine(x + 2, y + 2, x + 2, (y + 12) - 3);
	}

	/**
	 * Runs only when the shop selection changes. Buying is blocked in wap mode when there is no
	 * category URI. The second action needs a buy URI and is never available in static mode. The
	 * default action becomes 1 when buying is blocked.
	 */
	private void refreshSelection()
	{
		if(lastIndex != selectedIndex)
		{
			int divider = super.owner.getWidth() - 12;
			super.owner.setMessage(iconIdsB[selectedIndex], divider);
			lastIndex = selectedIndex;
			canBuy = true;
			if(implMode == 2 && !hasCategoryUri[selectedIndex])
				canBuy = false;
			canCategory = false;
			if(implMode != 1 && hasBuyUri[selectedIndex])
				canCategory = true;
			selectedAction = 0;
			if(!canBuy)
				selectedAction = 1;
			int capacity = 0;
			if(canBuy || canCategory)
				capacity = 5;
			super.owner.setSoftKeys(3, capacity);
		}
	}

	public final void start()
	{
	}

	public final void stop()
	{
		super.owner.stopSounds(2);
	}

	private void drawBackground(Graphics g)
	{
		super.owner.getSpriteBank().setColor(g, 0);
		g.fillRect(0, 0, super.owner.getWidth(), super.owner.getHeight());
	}

	public final void render(Graphics gfx)
	{
		if(!isActive())
		{
			owner.getSpriteBank().setColor(gfx, 0);
			gfx.fillRect(0, 0, owner.getWidth(), owner.getHeight());
			if(super.owner.pendingLanguage != -1)
				ResourceManager.drawText(7, owner.getCenterX(), owner.getCenterY(), 1);
			owner.drawLoading(gfx, loadProgress);
			return;
		}
		switch(state)
		{
		case 5:
			drawBackground(gfx);
			if(dialogKind != 1)
				drawHeader(gfx);
			drawDialog(gfx);
			drawTiles(gfx);
			break;

		case 6:
		{
			SpriteBank map = super.owner.getSpriteBank();
			map.setColor(gfx, 6);
			gfx.fillRect(0, 0, super.owner.getWidth(), super.owner.getHeight());
			map.drawFrame(gfx, 57, 0, super.owner.getCenterX(), super.owner.getCenterY());
			break;
		}

		case 7:
		{
			SpriteBank map = super.owner.getSpriteBank();
			map.setColor(gfx, 6);
			gfx.fillRect(0, 0, super.owner.getWidth(), super.owner.getHeight());
			map.drawFrame(gfx, 56, 0, super.owner.getCenterX(), super.owner.getCenterY());
			break;
		}

		case 18:
		{
			SpriteBank map = super.owner.getSpriteBank();
			short width = (short)super.owner.getWidth();
			short height = (short)super.owner.getHeight();
			map.drawFrame(gfx, 58, 0, 0, 0);
			int i = 0;
			for(int i1 = 0; i1 < sprites.length; i1 += 4)
			{
				short x = sprites[i1];
				int frameType = sprites[i1 + 3];
				short startX = spriteFrames[i][frameType << 2];
				short endX = spriteFrames[i][(frameType << 2) + 1];
				if(startX < scrollPos)
				{
					short srcX = spriteFrames[i][(frameType << 2) + 2];
					short srcY = spriteFrames[i][(frameType << 2) + 3];
					// Once a segment is over, the sprite stays at its target. During a segment it
					// is interpolated in 16.16 fixed point from the stored start, e.g. halfway
					// gives start + (target - start)/2.
					if(startX + endX <= scrollPos)
					{
						map.drawFrame(gfx, x, 0, srcX, srcY);
					} else
					{
						// slide from the stored position towards the segment target
						int scale = scrollPos - startX;
						int fp16 = 0;
						fp16 = FixedMath.divide(scale, endX);
						short startDstY = sprites[i1 + 1];
						short startDstX = sprites[i1 + 2];
						map.drawFrame(gfx, x, 0, (startDstY << 16) + FixedMath.multiply((srcX - startDstY) << 16, fp16) >> 16, (startDstX << 16) + FixedMath.multiply((srcY - startDstX) << 16, fp16) >> 16);
					}
				} else
				{
					map.drawFrame(gfx, x, 0, sprites[i1 + 1], sprites[i1 + 2]);
				}
				i++;
			}

			// The tagline is shown from 2400 to 7200. Its clip widens over the first 400 units and
			// shrinks from the left during the last 400.
			if(scrollPos > 2400 && scrollPos < 7200)
			{
				short relPos2 = (short)(scrollPos - 2400);
				int centerX = (width >> 1) - (scrollWidth >> 1);
				int barH = map.getHeight(62, 0);
				int barW = map.getHeight(61, 0);
				int centerY = super.owner.getHeight() - (barW >> 1) - barH;
				int clipX = gfx.getClipX();
				int clipY = gfx.getClipY();
				int clipW = gfx.getClipWidth();
				int clipH = gfx.getClipHeight();
				if(relPos2 < 400)
				{
					int progress = FixedMath.divide(relPos2, 400);
					int progressW = FixedMath.multiply(scrollWidth << 16, progress) >> 16;
					gfx.setClip(centerX, clipY, progressW, clipH);
				} else
				if(scrollPos > 6800)
				{
					int fadeProg = FixedMath.divide(scrollPos - 6800, 400);
					int keep = FixedMath.multiply(scrollWidth << 16, fadeProg) >> 16;
					gfx.setClip(centerX + keep, clipY, scrollWidth - keep, clipH);
				}
				ResourceManager.drawText(18, centerX, centerY, 6);
				gfx.setClip(clipX, clipY, clipW, clipH);
			}
			if(scrollPos > 6500)
			{
				int clipX = gfx.getClipX();
				int clipY = gfx.getClipY();
				int clipW = gfx.getClipWidth();
				int clipH = gfx.getClipHeight();
				if(scrollPos < 7500)
				{
					int w = FixedMath.multiply(width << 16, FixedMath.divide(scrollPos - 6500, 1000)) >> 16;
					gfx.setClip(0, 0, w, height);
				}
				drawFooter(gfx);
				gfx.setClip(clipX, clipY, clipW, clipH);
			}
			if(scrollPos > 6400)
			{
				int baseX = startX;
				int startXOffset = baseX - (width + 10);
				if(scrollPos - 6400 < 700)
				{
					int slideProgress = FixedMath.divide(scrollPos - 6400, 700);
					// The menu slides in from just off the right edge to startX over 700 units.
					baseX = (width + 10) + (FixedMath.multiply(startXOffset << 16, slideProgress) >> 16);
				}
				scrollX = baseX;
				scrollY = startY;
				drawMenuItems(gfx, menuData, scrollPos - 7200, false, false);
			}
			// An event sprite blinks between its start and end times, shown for onTime out of
			// every interval units.
			for(int i1 = 0; i1 < events.length; i1 += 7)
			{
				short spriteId = events[i1 + 1];
				short baseInterval = events[i1 + 2];
				if(scrollPos <= spriteId || scrollPos >= baseInterval)
					continue;
				short evtSprite = events[i1];
				short interval = events[i1 + 3];
				short onTime = events[i1 + 4];
				short evtX = events[i1 + 5];
				short evtY = events[i1 + 6];
				short tick = (short)((scrollPos - spriteId) % interval);
				if(tick < onTime)
					map.drawFrame(gfx, evtSprite, 0, evtX, evtY);
			}

			break;
		}

		case 9:
			drawBackground(gfx);
			drawHeader(gfx);
			drawMenuItems(gfx, menuData, 500, false, false);
			drawTiles(gfx);
			break;

		case 14:
		{
			drawBackground(gfx);
			SpriteBank map = super.owner.getSpriteBank();
			int w = super.owner.getWidth();
			int h = super.owner.getHeight();
			int cx = w >> 1;
			int cy = h >> 1;
			gfx.setColor(0);
			gfx.fillRect(0, 0, super.owner.getWidth(), super.owner.getHeight());
			// A stored selection past the last node is clamped to 9, so a progress value beyond
			// the map still draws.
			short rawSlot = menuData[3];
			short maxSlot = (short)slotOrder.length;
			int slotClamped;
			if(rawSlot >= maxSlot)
				slotClamped = maxSlot - 1;
			else
				slotClamped = rawSlot;
			int slotCount = map.frames[423].length;
			for(int i = 0; i < slotCount; i++)
			{
				int py = cy;
				if(i == slotOrder[slotClamped])
					py += FixedMath.multiply(131072, FixedMath.sin(animFrame << 9)) >> 16;
				map.drawFrame(gfx, 423, i, cx, py);
			}

			int cursorTile;
			switch(super.owner.isDemoMode() ? -5 : GameplayScreen.getPlayerType(slotClamped))
			{
			case -2: 
				cursorTile = 421;
				break;

			case -1: 
				cursorTile = 420;
				break;

			default:
				cursorTile = 422;
				break;
			}
			byte orderIndex = slotOrder[slotClamped];
			int bASlot[] = new int[2];
			map.getPoint(bASlot, 423, orderIndex, 0);
			int playerSpriteX = cx + bASlot[0];
			int playerSpriteY = cy + bASlot[1];
			byte unlocked = super.owner.getUnlockedLevel();
			for(int i = 0; i < slotOrder.length; i++)
				if(unlocked >= i)
				{
					map.getPoint(bASlot, 423, slotOrder[i], 0);
					map.drawFrame(gfx, isActionKey(i) ? 419 : 418, 0, cx + bASlot[0], cy + bASlot[1]);
				}

			for(int i = 0; i < stepLinks.length; i++)
				if(unlocked >= stepLinks[i][0] && unlocked >= stepLinks[i][1])
					drawLinkDots(gfx, i);

			if(targetState >= 0 && targetState != slotClamped && animProgress < pathLength)
			{
				drawSlidingSprites(gfx, cursorTile);
			} else
			{
				map.drawFrame(gfx, cursorTile, 0, playerSpriteX, playerSpriteY);
			}
			int panelContentW = w - 12;
			int panelContentH = cx - (panelContentW >> 1);
			map.setColor(gfx, 9);
			gfx.fillRect(panelContentH, 8, panelContentW, 12);
			map.setColor(gfx, 14);
			gfx.drawRect(panelContentH, 8, panelContentW - 1, 11);
			map.setColor(gfx, 27);
			gfx.fillRect(panelContentH, 21, panelContentW, 14);
			map.setColor(gfx, 28);
			gfx.drawLine(panelContentH, 21, (panelContentH + panelContentW) - 1, 21);
			map.setColor(gfx, 14);
			gfx.drawRect(panelContentH, 19, panelContentW - 1, 15);
			short nodeLabel = menuData[4 + slotClamped];
			int levelNumX = panelContentH + 5;
			int levelNumY = 14;
			TextLabel nodeLabelTxt = TextUtil.getText(74, ResourceManager.defaultFont).format(String.valueOf(slotClamped + 1));
			ResourceManager.drawLabel(nodeLabelTxt, levelNumX, levelNumY, 6);
			ResourceManager.drawText(nodeLabel, panelContentH + (panelContentW >> 1), 27, 3);
			TextLabel levelName;
			if((levelName = super.owner.getBestCount(slotClamped)) != null)
			{
				int starCellW = map.getWidth(51, 0);
				int starStartX = panelContentH + (starCellW >> 1);
				int levelText2X = starStartX + 15;
				int levelText2Y = 39;
				map.drawFrame(gfx, 51, 0, starStartX, levelText2Y);
				TextUtil.draw(levelName, levelText2X, levelText2Y, 20);
			}
			drawTiles(gfx);
			break;
		}

		case 10:
			drawBackground(gfx);
			drawHeader(gfx);
			drawMenuWithIcons(gfx, menuData, false);
			drawTiles(gfx);
			break;

		case 15:
		{
			drawBackground(gfx);
			drawHeader(gfx);
			int centerX = super.owner.getWidth() >> 1;
			SpriteBank map = super.owner.getSpriteBank();
			drawTitleBar(gfx, 25, 10, 5, 10, 5, true);
			short shopItem = iconIdsA[selectedIndex];
			int mainIcon = contentY + 2;
			int shopItemH = map.getHeight(shopItem, 0);
			map.drawFrame(gfx, shopItem, 0, centerX, mainIcon);
			int secondaryIcons = contentY + 2 + shopItemH + 1;
			int tickFrames = super.owner.getTextLineCount();
			if(tickFrames < 3)
				tickFrames = 3;
			int iconSpin = tickFrames << 2;
			int iconSpinOffset = iconSpin >> 1;
			super.owner.drawMessage(centerX, secondaryIcons + iconSpinOffset, 3);
			int buttonWidth = menuWidth - 30;
			int buttonHeight = 12;
			int buyBtnY = secondaryIcons + iconSpin + 2;
			int catBtnY = buyBtnY + buttonHeight + 2;
			int buttonX = centerX - (buttonWidth >> 1);
			if(canBuy)
				if(selectedAction == 0)
					drawFrame(gfx, buttonX, buyBtnY, buttonWidth);
				else
				{
					map.setColor(gfx, 7);
					gfx.fillRect(buttonX, buyBtnY, buttonWidth, 12);
				}
			if(canCategory)
				if(selectedAction == 0)
				{
					map.setColor(gfx, 7);
					gfx.fillRect(buttonX, catBtnY, buttonWidth, 12);
				} else
				{
					drawFrame(gfx, buttonX, catBtnY, buttonWidth);
				}
			short coinOrStarIcon = iconIdsC[selectedIndex];
			short coinLabel = 17;
			int coinLabelW = ResourceManager.textWidth(coinLabel);
			int coinIconW = ResourceManager.textWidth(coinOrStarIcon);
			int coinRowW = coinLabelW + 5 + coinIconW;
			int coinRowX = centerX - (coinRowW >> 1);
			int coinRowY = buyBtnY + 6;
			if(canBuy)
			{
				ResourceManager.drawText(coinLabel, coinRowX, coinRowY, 6);
				ResourceManager.drawText(coinOrStarIcon, coinRowX + 5 + coinLabelW, coinRowY, 6);
			}
			if(canCategory)
			{
				int starRowW = 0x9f;
				int starRowX = centerX;
				int starRowY = catBtnY + 6;
				ResourceManager.drawText(starRowW, starRowX, starRowY, 3);
			}
			int contentBottom = contentY + contentHeight + 1;
			int ax;
			if(iconIdsA.length > 1)
			{
				ax = map.getWidth(389, 0);
				int leftHandle = menuX + ax;
				int rightHandle = (menuX + menuWidth) - ax;
				if(leftArrow.playing)
					leftArrow.draw(gfx, leftHandle, contentBottom);
				else
					map.drawFrame(gfx, 389, 0, leftHandle, contentBottom);
				if(rightArrow.playing)
					rightArrow.draw(gfx, rightHandle, contentBottom);
				else
					map.drawFrame(gfx, 391, 0, rightHandle, contentBottom);
			}
			drawTiles(gfx);
			break;
		}

		case 16:
		case 17:
		{
			drawBackground(gfx);
			drawHeader(gfx);
			drawTitleBar(gfx, 25, 10, 5, 10, 5, false);
			int configY = contentY + (contentHeight >> 1);
			super.owner.drawMessage(contentX, configY, 3);
			drawTiles(gfx);
			break;
		}

		case 20:
			drawBackground(gfx);
			drawHeader(gfx);
			drawDialog(gfx);
			drawTiles(gfx);
			break;

		case 21:
			drawBackground(gfx);
			drawHeader(gfx);
			drawDialog(gfx);
			drawTiles(gfx);
			break;

		case 11:
		case 4:
		{
			drawBackground(gfx);
			drawHeader(gfx);
			int maxWidth = 0;
			int length = items.length;
			for(int i = length - 1; i >= 0; i--)
			{
				int itemW = TextUtil.width(items[i]);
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
			int textX = contentX;
			int sel = TextUtil.getSelection();
			for(int i = 0; i < length; i++)
			{
				if(sel == i)
					drawProgressBar(gfx, rowX, textY, rowW, 500);
				ResourceManager.drawLabel(items[i], textX, textY + 4, 3);
				textY += 9;
			}

			int cursorId = -1;
			if(state == 11)
				cursorId = 2;
			owner.drawLanguageSoftKeys(gfx, cursorId, 1);
			break;
		}

		case 19:
		{
			drawBackground(gfx);
			drawHeader(gfx);
			boolean sound = owner.getResultMapId() == 53;
			int lineH = TextUtil.getLineHeight() + 5;
			drawTitleBar(gfx, 67, 40, 5, 30 - (sound ? lineH << 1 : 0), 5, true);
			int labelX = menuX + 5;
			int valueX = menuX + menuWidth - 5;
			int settingY = contentY + 5;
			ResourceManager.drawText(68, labelX, settingY, 20);
			TextUtil.draw(owner.getScoreValue(), valueX, settingY, 24);
			settingY += lineH;
			ResourceManager.drawText(70, labelX, settingY, 20);
			TextUtil.draw(owner.getTimeValue(), valueX, settingY, 24);
			settingY += lineH;
			ResourceManager.drawText(71, labelX, settingY, 20);
			TextUtil.draw(owner.getMovesValue(), valueX, settingY, 24);
			if(sound)
			{
				settingY += lineH;
				ResourceManager.drawText(72, labelX, settingY, 20);
				TextUtil.draw(owner.getBonusValue(), valueX, settingY, 24);
				settingY += lineH;
				ResourceManager.drawText(73, labelX, settingY, 20);
				TextUtil.draw(owner.getTotalValue(), valueX, settingY, 24);
			}
			drawTiles(gfx);
			break;
		}

		case 13:
			drawBackground(gfx);
			drawHeader(gfx);
			owner.drawScrollText(gfx, 22);
			drawTiles(gfx);
			break;

		case 12:
			drawBackground(gfx);
			drawHeader(gfx);
			owner.drawScrollText(gfx, 24);
			drawTiles(gfx);
			break;

		default:
			break;
		}
	}

	// dots along an unlocked path between two map nodes
	private void drawLinkDots(Graphics gfx, int link)
	{
		SpriteBank map = super.owner.getSpriteBank();
		int cx = super.owner.getWidth() >> 1;
		int cy = super.owner.getHeight() >> 1;
		int count = map.getPointCount(424, link);
		int pos[] = new int[2];
		for(int i = 1; i < count - 1; i++)
		{
			map.getPoint(pos, 424, link, i);
			map.drawFrame(gfx, 419, 0, pos[0] + cx, pos[1] + cy);
		}
	}

	// cursor moving along the current path
	private void drawSlidingSprites(Graphics gfx, int tile)
	{
		SpriteBank map = super.owner.getSpriteBank();
		int cx = super.owner.getWidth() >> 1;
		int cy = super.owner.getHeight() >> 1;
		int from[] = new int[2];
		int to[] = new int[2];
		// animProgress counts 100 units per path segment. For example, 250 means segment 2,
		// halfway to the next point. When reversed, point indices count down from levelCount - 1.
		int step = animProgress % 100;
		int fromPoint;
		int toPoint;
		if(!reversed)
		{
			fromPoint = animProgress / 100;
			toPoint = fromPoint + 1;
		} else
		{
			fromPoint = levelCount - animProgress / 100 - 1;
			toPoint = fromPoint - 1;
		}
		int progress = FixedMath.divide(step, 100);
		map.getPoint(from, 424, pathIndex, fromPoint);
		int fromX = from[0];
		int fromY = from[1];
		map.getPoint(to, 424, pathIndex, toPoint);
		map.drawFrame(gfx, tile, 0, fromX - FixedMath.multiply(progress, fromX - to[0]) + cx, fromY - FixedMath.multiply(progress, fromY - to[1]) + cy);
	}

	private boolean isActionKey(int index)
	{
		if(index == 7 && super.owner.isDemoMode())
			return true;
		return false;
	}

	/**
	 * Starts cursor travel from node target to node state along the stepLinks entry that joins
	 * them. A negative target is ignored. reversed is set when the link is stored as (target,
	 * state), so its points are walked from the end. pathLength is (point count - 1) * 100, e.g. 4
	 * points gives 300 time units.
	 */
	private void setTarget(int state, int target)
	{
		if(target < 0)
			return;
		SpriteBank tm = super.owner.getSpriteBank();
		targetState = target;
		menuData[3] = (short)state;
		animProgress = 0;
		pathIndex = -1;
		reversed = state < targetState;
		for(int i = 0; i < stepLinks.length; i++)
			if((stepLinks[i][0] == state && stepLinks[i][1] == targetState) || (stepLinks[i][1] == state && stepLinks[i][0] == targetState))
			{
				pathIndex = i;
				break;
			}

		pathLength = ((levelCount = tm.getPointCount(424, pathIndex)) - 1) * 100;
		animFrame = 0;
	}

	public final void handleInput(int key, int cmd)
	{
		if(!isActive())
			return;
		// A deferred state is applied through setState once the owner is idle and the fade has
		// finished. Input is dropped on that call.
		if(!owner.isBusy() && owner.isFrameReady() && deferredState != 0)
		{
			setState(deferredState);
			owner.requestRepaint();
			deferredState = 0;
			return;
		}
		if(owner.isBusy())
			return;
		switch(state)
		{
		case 4:
		case 11:
			if(cmd == 3)
			{
				ResourceManager.clearPressedKeys();
				ResourceManager.setLanguage(owner.getLanguage());
				goBack();
			} else
			if(cmd == 5 || (key & 0x1020) != 0)
			{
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
			if(dialogConfirmed)
				switch(dialogKind)
				{
				case 1:
					if(dialogChoice == 1)
						owner.getSoundPlayer().setEnabled(true);
					else
					if(dialogChoice == 0)
						owner.getSoundPlayer().setEnabled(false);
					setState(6);
					break;

				case 2:
					if(dialogChoice == 1)
					{
						owner.clearSaveData();
						owner.resetProgress();
					}
					setState(10);
					break;

				case 3:
					if(dialogChoice == 1)
						queueState(3);
					else
					if(dialogChoice == 0)
						setState(9);
					break;

				case 4:
					if(dialogChoice == 1)
						queueState(16);
					else
					if(dialogChoice == 0)
						setState(15);
					break;

				case 5:
					if(dialogChoice == 1)
					{
						owner.clearSaveData();
						owner.resetProgress();
						queueState(14);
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

		case 14:
		{
			if(cmd == 3)
			{
				ResourceManager.clearPressedKeys();
				setState(9);
				targetState = -1;
				owner.setLevel(menuData[3]);
			}
			if(animProgress >= pathLength)
			{
				byte maxOption = owner.getUnlockedLevel();
				short id = menuData[3];
				// Confirming starts the game at this node, except on the node for which
				// isActionKey is true, which cannot be entered.
				if((cmd == 5 || (key & 0x1020) != 0) && !isActionKey(id))
				{
					owner.setLevel(menuData[3]);
					hintState = 2;
					setState(2);
				}
				// Direction keys work only once the cursor has arrived. The node being moved to
				// must already be unlocked.
				if((key & 0x2004) != 0 && nextStates[id][0] >= 0 && nextStates[id][0] <= maxOption)
				{
					ResourceManager.consumeKey(8196);
					setTarget(nextStates[id][0], id);
				}
				if((key & 0x10040) != 0 && nextStates[id][1] >= 0 && nextStates[id][1] <= maxOption)
				{
					ResourceManager.consumeKey(65600);
					setTarget(nextStates[id][1], id);
				}
				if((key & 0x4100) != 0 && nextStates[id][2] >= 0 && nextStates[id][2] <= maxOption)
				{
					ResourceManager.consumeKey(16640);
					setTarget(nextStates[id][2], id);
				}
				if((key & 0x8010) != 0 && nextStates[id][3] >= 0 && nextStates[id][3] <= maxOption)
				{
					ResourceManager.consumeKey(32784);
					setTarget(nextStates[id][3], id);
				}
			}
			break;
		}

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
				if(selectedAction == 0)
				{
					// The first action opens the confirm dialog only when a category URI exists;
					// otherwise it goes to the message page (17).
					if(implMode != 1 && hasCategoryUri[selectedIndex])
					{
						openDialog(4);
					} else
					{
						setState(17);
					}
				} else
				if(selectedAction == 1 && hasBuyUri[selectedIndex])
					openDialog(4);
			} else
			if((key & 0x8010) != 0)
			{
				ResourceManager.consumeKey(32784);
				selectedIndex--;
				if(selectedIndex < 0)
					selectedIndex = iconIdsB.length - 1;
				leftArrow.start(390, true, false);
			} else
			if((key & 0x10040) != 0)
			{
				ResourceManager.consumeKey(65600);
				selectedIndex++;
				if(selectedIndex == iconIdsB.length)
					selectedIndex = 0;
				rightArrow.start(392, true, false);
			} else
			if((key & 0x2004) != 0)
			{
				ResourceManager.consumeKey(8196);
				if(canBuy)
					selectedAction = 0;
			} else
			if((key & 0x4100) != 0)
			{
				ResourceManager.consumeKey(16640);
				if(canCategory)
					selectedAction = 1;
			}
			break;
		}

		case 10:
			handleCommand(key, cmd);
			break;

		case 12:
		case 13:
			if(cmd == 3)
				setState(9);
			else
				super.owner.scrollText(key);
			break;

		case 19:
		{
			if(cmd == 4 || (key & 0x1020) != 0)
			{
				ResourceManager.clearPressedKeys();
				ResourceManager.clearKeyQueue();
				// After a level, a finished last level shows the completion page first. Then the
				// continue page or the map follows, unless the run was aborted.
				if(owner.isLevelCompleted() && owner.getUnlockedLevel() == GameplayScreen.levelCount())
				{
					owner.markGameCompleted();
					setState(20);
				} else
				if(canContinue)
					setState(21);
				else
				if(owner.wasAborted())
					setState(9);
				else
				{
					setState(14);
					pendingFlag = true;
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
				if(canContinue)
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
					pendingFlag = true;
				}
			}
			break;
		}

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
			// Before 6400 any key jumps the intro to the point where the menu slides in. After
			// that, keys drive the menu.
			if(scrollPos < 6400)
			{
				// any key skips the intro animation
				if(key != 0 || cmd != 0)
				{
					ResourceManager.clearPressedKeys();
					ResourceManager.consumeKey(key);
					scrollX = startX;
					scrollY = startY;
					scrollPos = 6400;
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

	private void handleCommand(int key, int cmd)
	{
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
				boolean music = super.owner.isVibrationOn();
				super.owner.setVibrationOn(!music);
				super.owner.vibrate(400);
				break;

			case 47:
				boolean vibration = super.owner.isHintsOn();
				super.owner.setHintsOn(!vibration);
				break;

			case 48:
				boolean autosave = super.owner.isDemoMode();
				super.owner.setDemoMode(!autosave);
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

	public final void tick(int delta)
	{
		if(!isActive())
		{
			// Loading runs in stages while inactive, one step per 64 time units of cooldown. loadProgress
			// is a progress value from 0 to 100 that is also shown by drawLoading.
			if(cooldown <= 0 && loadProgress < 100)
			{
				if(loadProgress < 5)
				{
					loadProgress = 5;
				} else
				if(loadProgress < 10)
				{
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
					// Loads at most one flagged resource per tick. A failed load leaves nextCheck
					// unchanged, so the same entry is retried on the next tick. Progress maps to
					// 15..95, e.g. 10 of 40 entries done gives 15 + 80*10/40 = 35.
					int steps = 0;
					while(steps < 1 && nextCheck < ResourceManager.resourceCount)
					{
						int entry = nextCheck << 1;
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
							nextCheck++;
						else
							break;
						loadProgress = 15 + 80 * (steps + nextCheck) / ResourceManager.resourceCount;
					}
				} else
				{
					if(super.startState == -1)
					{
						if(owner.firstLaunch)
							openDialog(1);
						else
							queueState(9);
					} else
					{
						queueState(super.startState);
					}
					String impl;
					// Product setup is read only when MG_Impl is static, wap or wapstatic (any
					// letter case); any other value skips the whole block. Only names found in
					// titles are kept, so an empty result leaves hasProducts false and keeps the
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
								for(int i = titles.length - 1; i != -1; i--)
									if(titles[i].equals(name))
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
							iconIdsB = new short[itemCount];
							iconIdsA = new short[itemCount];
							iconIdsC = new short[itemCount];
							buyUris = new String[itemCount];
							catUris = new String[itemCount];
							hasCategoryUri = new boolean[itemCount];
							hasBuyUri = new boolean[itemCount];
							for(int i = 0; i < productIds.length; i++)
							{
								byte titleIdx = indexOfTitle(productIds[i]);
								// Each title index maps to fixed text and sprite ids, and -1 is
								// used for any other index. indexOfTitle cannot return -1 here
								// because unknown names were already filtered out.
								iconIdsB[i] = (short)(titleIdx != 0 ? titleIdx != 1 ? titleIdx != 2 ? -1 : 155 : 154 : 153);
								iconIdsA[i] = (short)(titleIdx != 0 ? titleIdx != 1 ? titleIdx != 2 ? -1 : 92 : 94 : 93);
								iconIdsC[i] = (short)(titleIdx != 0 ? titleIdx != 1 ? titleIdx != 2 ? -1 : 158 : 157 : 156);
								buyUris[i] = super.owner.getProperty(new StringBuffer().append("MG_BUYURI_").append(productIds[i]).toString());
								catUris[i] = super.owner.getProperty(new StringBuffer().append("MG_CATURI_").append(productIds[i]).toString());
								// The two flags record which URI properties exist, and
								// refreshSelection and the shop's key handling read them. They are
								// static arrays sized to the product list.
								hasBuyUri[i] = buyUris[i] != null;
								hasCategoryUri[i] = catUris[i] != null;
							}
						}
					}
					leftArrow = new AnimatedIcon(super.owner.getSpriteBank());
					rightArrow = new AnimatedIcon(super.owner.getSpriteBank());
					loadProgress = 100;
					active = true;
					owner.requestRepaint();
				}
				// After the last stage, cooldown is set to the largest int so the loading branch
				// never runs again.
				if(loadProgress < 100)
					cooldown = 64;
				else
					cooldown = Integer.MAX_VALUE;
				return;
			}
			cooldown -= delta;
			return;
		}
		// Applies a queued state once. Keys are cleared so the press that caused the switch is not
		// seen again by the new state.
		if(queuedState != -1 && state != queuedState)
		{
			int previous = state;
			state = queuedState;
			queuedState = -1;
			ResourceManager.clearKeyQueue();
			ResourceManager.clearPressedKeys();
			// Cleanup is keyed on the state being left: the intro restores the background colour
			// it saved on entry, and the two splash states unload the tile set each one loaded
			// during startup.
			if(previous == 18)
			{
				scrollX = startX;
				scrollY = startY;
				super.owner.setBackgroundColor(savedState);
			} else
			if(previous == 6)
			{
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
				pendingMode = -1;
				break;

			case 2:
				owner.startGame(hintState);
				break;

			case 3:
				owner.exitApp();
				break;

			case 4:
				loadItems();
				break;

			case 6:
				idleTicks = 0;
				pendingMode = 0;
				break;

			case 7:
				idleTicks = 0;
				break;

			case 9:
				owner.setSoftKeys(6, 5);
				// Coming back from the intro, menuData already holds the main menu built on
				// entering state 18, so it is not rebuilt here.
				if(previous != 18)
				{
					// without the intro the menu is put where the intro leaves it
					owner.getSpriteBank().getPoint(tmpPos, 64, 0, 0);
					scrollX = owner.getWidth() - 80 >> 1;
					scrollY = tmpPos[1];
					buildMenuItems();
					// Puts the cursor back on the item that led to the state just left, e.g.
					// leaving options (10) selects item 23. If the item is missing, selectItem
					// falls back to 0.
					selectItem(menuData, itemForState(previous));
				}
				pendingMode = 0;
				break;

			case 10:
			{
				short options[] = new short[10];
				initMenu(options, 23);
				addItemEnabled(options, 45, true);
				addItemEnabled(options, 46, true);
				addItemEnabled(options, 47, true);
				if(super.owner.hasExtraOption())
					addItemEnabled(options, 48, true);
				addItemEnabled(options, 49, false);
				addItemEnabled(options, 52, false);
				menuData = options;
				selectItem(menuData, itemForState(previous));
				break;
			}

			case 11:
				loadItems();
				break;

			case 12:
				owner.openHelp();
				break;

			case 13:
				owner.openAbout();
				break;

			case 14:
				buildLevelMenu();
				animProgress = 0;
				animFrame = 0;
				pendingMode = 1;
				break;

			case 15:
				lastIndex = -1;
				refreshSelection();
				break;

			case 16:
			{
				String uri;
				// Action 0 opens the category URI and action 1 opens the buy URI. These names are
				// the reverse of canBuy and canCategory.
				if(selectedAction == 0)
					uri = catUris[selectedIndex];
				else
					uri = buyUris[selectedIndex];
				super.owner.openUrl(uri);
				owner.setMessage(161, super.owner.getWidth() - 24);
				break;
			}

			case 17:
				owner.setMessage(161, super.owner.getWidth() - 24);
				break;

			case 18:
			{
				savedState = super.owner.getBackgroundColor();
				super.owner.setBackgroundColor(131586);
				SpriteBank tm = super.owner.getSpriteBank();
				short screenW = (short)super.owner.getWidth();
				short screenH = (short)super.owner.getHeight();
				short cornerW = (short)tm.getWidth(66, 0);
				short cornerH = (short)tm.getHeight(66, 0);
				short sideW = (short)tm.getWidth(65, 0);
				short logoW = (short)tm.getWidth(60, 0);
				short logoH = (short)tm.getHeight(60, 0);
				short logoX = (short)((screenW >> 1) - (logoW >> 1) + 15);
				short logoY = (short)((screenH >> 1) - (logoH >> 1) - 5);
				short barH = (short)tm.getHeight(62, 0);
				short groundY = (short)(screenH - barH - (short)tm.getHeight(61, 0) - barH);
				short bottomY = (short)(screenH - barH);
				short midY = (short)(groundY + barH);
				short stripW = (short)tm.getWidth(63, 0);
				// per sprite: id, x, y, current segment
				sprites = new short[] {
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
				spriteFrames = new short[][] {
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
				events = new short[] {61, 3300, 6400, 1000, 200, 0, midY, 59, 1400, 7000, 4800, 100, 0, 0};
				scrollPos = 0;
				scrollWidth = (short)ResourceManager.textWidth(18);
				tm.getPoint(tmpPos, 64, 0, 0);
				startY = (short)tmpPos[1];
				startX = (short)(screenW - 80 >> 1);
				buildMenuItems();
				break;
			}

			case 19:
				pendingMode = 1;
				break;

			case 20:
			{
				pendingMode = 1;
				int width = getDialogWidth();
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
				int width = getDialogWidth();
				dialogTitleId = 51;
				owner.setMessage(50, width);
				break;
			}

			default:
				break;
			}
		}
		SoundPlayer opt = super.owner.getSoundPlayer();
		if(!opt.isEnabled())
		{
			stopCurrentSound();
		} else
		{
			// Music follows pendingMode, with -1 meaning silence. Changing the mode first stops
			// the track of the previous mode. Nothing is started while in state 2.
			if(lastPendingMode != pendingMode)
				stopCurrentSound();
			if(pendingMode != -1 && !opt.isPlaying(pendingMode) && state != 2)
			{
				opt.load(pendingMode, 99);
				opt.play(pendingMode);
			}
			lastPendingMode = pendingMode;
		}
		owner.getSpriteBank().update(delta);
		leftArrow.update(delta);
		rightArrow.update(delta);
		switch(state)
		{
		case 6:
			idleTicks += delta;
			// Each splash screen lasts a little over 3000 time units. The first moves straight on,
			// and the second fades into the intro.
			if(idleTicks > 3000)
			{
				setState(7);
				return;
			}
			break;

		case 7:
			idleTicks += delta;
			if(idleTicks > 3000)
			{
				queueState(18);
				return;
			}
			break;

		case 9:
			return;

		case 12:
		case 13:
			super.owner.updateScrollText(delta);
			return;

		case 14:
			// Moves the cursor along the path in time units. When it rests on the node for which
			// isActionKey is true, it keeps going past that node in the same direction, so the
			// cursor never stays there.
			if(animProgress < pathLength)
			{
				animProgress += delta;
			} else
			{
				short current = menuData[3];
				if(isActionKey(current))
					setTarget(current + (targetState < current ? 1 : -1), current);
			}
			animFrame += delta;
			return;

		case 15:
			refreshSelection();
			break;

		case 18:
			scrollAnimation(delta);
			return;

		default:
			break;
		}
	}

	/**
	 * Does nothing if already in newState. Otherwise stores it in queuedState, and tick
	 * applies it on its next call. Two calls before that tick keep only the second state, but the
	 * soft keys of both calls are set in order.
	 */
	private void setState(int newState)
	{
		if(state == newState)
			return;
		queuedState = newState;
		short sx = 0;
		short sy = 0;
		switch(queuedState)
		{
		case 14:
			sx = 5;
			sy = 3;
			break;

		case 16:
		case 17:
			sx = 0;
			sy = 3;
			break;

		case 12:
		case 13:
			sx = 0;
			sy = 3;
			break;

		case 10:
			sx = 5;
			sy = 3;
			break;

		case 9:
			sx = 5;
			sy = 6;
			break;

		case 11:
			sx = 5;
			sy = 3;
			break;

		case 4:
			sx = 5;
			sy = 0;
			break;

		case 5:
			sx = 7;
			sy = 8;
			break;

		case 15:
			sx = (short)((canBuy || canCategory) ? 5 : 0);
			sy = 3;
			break;

		case 18:
			sx = 5;
			sy = 6;
			break;

		case 19:
			sx = 4;
			sy = 0;
			break;

		case 20:
			sx = 4;
			sy = 0;
			break;

		case 21:
			sx = 4;
			sy = 0;
			break;

		default:
			break;
		}
		super.owner.setSoftKeys(sy, sx);
	}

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
	private void queueState(int state)
	{
		deferredState = state;
		if(!super.owner.isFading())
			super.owner.startFade();
	}

	private static void drawHeader(Graphics gfx)
	{
		ResourceManager screen = ResourceManager.getInstance();
		SpriteBank tm = screen.getSpriteBank();
		int barW = screen.getWidth();
		short barH = (short)tm.getWidth(66, 0);
		tm.drawFrame(gfx, 58, 0, 0, 0);
		tm.drawFrame(gfx, 54, 0, 0, 0);
		tm.drawFrame(gfx, 54, 0, 0, 0);
		tm.drawFrame(gfx, 66, 0, 0, 0);
		tm.drawFrame(gfx, 67, 0, 0, 0);
		tm.drawFrame(gfx, 66, 0, (short)(barW - barH), 0);
		tm.drawFrame(gfx, 64, 0, 0, 0);
	}

	public static void drawPanel(Graphics gfx, int x, int y, int width, int height)
	{
		ResourceManager rmgr = ResourceManager.getInstance();
		SpriteBank tm = rmgr.getSpriteBank();
		int topW = tm.getWidth(415, 0);
		int topH = tm.getHeight(415, 0);
		int bottomW = tm.getWidth(408, 0);
		int bottomH = tm.getHeight(408, 0);
		int leftW = tm.getWidth(412, 0);
		int leftH = tm.getHeight(412, 0);
		int rightW = tm.getWidth(413, 0);
		int rightH = tm.getHeight(412, 0);
		height += 8;
		width += 8;
		int halfW = width >> 1;
		int halfH = height >> 1;
		int clipX = gfx.getClipX();
		int clipY = gfx.getClipY();
		int clipW = gfx.getClipWidth();
		int clipH = gfx.getClipHeight();
		// The panel is drawn at a fixed origin of (4, 4). The clip keeps the border tiles inside
		// the frame.
		gfx.setClip(4 - leftW, 4 - topH, width + leftW + rightW, height + topH + bottomH);
		for(int i = 0; i < halfH; i += leftH)
			tm.drawFrame(gfx, 412, 0, 4, halfH + 4 - leftH - i);

		for(int i = 0; i < halfH; i += leftH)
			tm.drawFrame(gfx, 412, 0, 4, halfH + 4 + i);

		for(int i = 0; i < halfH; i += rightH)
			tm.drawFrame(gfx, 413, 0, width + 4, halfH + 4 - rightH - i);

		for(int i = 0; i < halfH; i += rightH)
			tm.drawFrame(gfx, 413, 0, width + 4, halfH + 4 + i);

		for(int i = 0; i < halfW; i += topW)
			tm.drawFrame(gfx, 415, 0, halfW + 4 - topW - i, 4);

		for(int i = 0; i < halfW; i += topW)
			tm.drawFrame(gfx, 415, 0, halfW + 4 + i, 4);

		for(int i = 0; i < halfW; i += bottomW)
			tm.drawFrame(gfx, 408, 0, halfW + 4 - bottomW - i, height + 4);

		for(int i = 0; i < halfW; i += bottomW)
			tm.drawFrame(gfx, 408, 0, halfW + 4 + i, height + 4);

		tm.drawFrame(gfx, 416, 0, 4, 4);
		tm.drawFrame(gfx, 417, 0, width + 4, 4);
		tm.drawFrame(gfx, 409, 0, 4, height + 4);
		tm.drawFrame(gfx, 410, 0, width + 4, height + 4);
		tm.setColor(gfx, 12);
		gfx.drawRect(5, 5, width - 3, height - 3);
		gfx.drawRect(6, 6, width - 5, height - 5);
		gfx.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Sets the static layout fields that the drawing code reads afterwards, so it must run before
	 * drawing inside a panel. A label of 0 gives a plain area with no title strip.
	 */
	public static void drawTitleBar(Graphics gfx, int label, int top, int rightInset, int bottomInset, int leftInset, boolean filled)
	{
		ResourceManager screen = ResourceManager.getInstance();
		SpriteBank tm = screen.getSpriteBank();
		menuY = top;
		menuX = leftInset;
		menuHeight = screen.getHeight() - 16 - top - bottomInset;
		menuWidth = screen.getWidth() - rightInset - leftInset;
		contentX = (menuWidth >> 1) + menuX;
		if(filled)
		{
			tm.setColor(gfx, 28);
			gfx.fillRect(menuX, menuY, menuWidth, menuHeight);
		}
		if(label != 0)
		{
			tm.setColor(gfx, 9);
			gfx.fillRect(menuX, menuY, menuWidth, 11);
			tm.setColor(gfx, 13);
			gfx.fillRect(menuX, menuY + 11 + 1, menuWidth, (menuHeight - 11) - 10);
			tm.setColor(gfx, 7);
			gfx.fillRect(menuX, (menuY + menuHeight) - 10 + 1, menuWidth, 9);
			tm.setColor(gfx, 8);
			gfx.fillRect(menuX, (menuY + menuHeight) - 10 + 1, menuWidth, 1);
			ResourceManager.drawText(label, contentX, menuY + 5, 3);
			tm.setColor(gfx, 14);
			gfx.drawLine(menuX, menuY + 11, (menuX + menuWidth) - 1, menuY + 11);
			tm.setColor(gfx, 14);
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
	 * Centres a panel vertically in the screen, leaving out the 16-pixel footer. The 11 and 10 are
	 * the title and bottom strips.
	 */
	private static void drawCentered(Graphics gfx, int label, int height, int width, boolean frame)
	{
		ResourceManager rmgr;
		int h = (rmgr = ResourceManager.getInstance()).getHeight() - 16;
		int boxH = height + 11 + 10;
		int y = 0 + (h - boxH >> 1);
		int bottom = h - boxH >> 1;
		int x = rmgr.getWidth() - width >> 1;
		drawTitleBar(gfx, label, y, x, bottom, x, false);
	}

	private static void drawSidePanel(Graphics gfx, int label, int left, int top, int height, int width, boolean frame)
	{
		ResourceManager rmgr = ResourceManager.getInstance();
		int bottom = rmgr.getHeight() - 16 - top - (height + 11 + 10);
		drawTitleBar(gfx, label, top, rmgr.getWidth() - (left + width), bottom, left, false);
	}

	// layout: [0] item count, [1] title, [2] enabled flags, [3] selection, then the items
	public static short[] createMenuArray(int itemCount)
	{
		return new short[itemCount + 4];
	}

	public static void initMenu(short menu[], int label)
	{
		menu[1] = (short)label;
		menu[0] = 0;
		menu[3] = 0;
		menu[2] = 0;
	}

	public static void addItem(short menu[], int item)
	{
		short count = menu[0];
		menu[4 + count] = (short)item;
		menu[0]++;
		// addItem clears the enabled bit for the slot.
		menu[2] &= ~(1 << count);
	}

	public static void addItemEnabled(short menu[], int item, boolean enabled)
	{
		short count = menu[0];
		menu[4 + count] = (short)item;
		if(enabled)
			menu[2] |= 1 << count;
		else
			menu[2] &= ~(1 << count);
		menu[0]++;
	}

	public static short getSelectedItem(short menu[])
	{
		return menu[4 + menu[3]];
	}

	public static void resetSelection(short menu[])
	{
		menu[3] = 0;
	}

	/**
	 * Scans from the end, so a duplicate item selects its last copy. If the item is not found, the
	 * selection goes to 0.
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
		// Wraps around. An empty menu divides by zero here.
		menu[3] = (short)((menu[3] + 1) % menu[0]);
	}

	public static void selectPrevious(short menu[])
	{
		menu[3] = (short)((menu[3] + menu[0] - 1) % menu[0]);
	}

	private static boolean isItemEnabled(short menu[], int index)
	{
		if((menu[2] & 1 << index) != 0)
			return true;
		return false;
	}

	private static void drawProgressBar(Graphics gfx, int x, int y, int width, int progressValue)
	{
		ResourceManager rmgr = ResourceManager.getInstance();
		int s = 0;
		SpriteBank tm = rmgr.getSpriteBank();
		// Values of 500 or more draw a full 8-pixel bar. Below 500 the height scales, e.g. 250
		// gives 4 pixels centred at offset 2.
		s = progressValue > 500 ? 500 : progressValue;
		int offsetY = 0;
		int h = 8;
		if(s != 500)
		{
			int progress = FixedMath.multiply(524288, FixedMath.divide(s, 500));
			offsetY = 8 - (progress >> 16) >> 1;
			h = progress >> 16;
		}
		tm.setColor(gfx, 9);
		gfx.fillRect(x, y + offsetY, width - 1, h);
		tm.setColor(gfx, 14);
		gfx.drawRect(x, y + offsetY, width - 1, h);
	}

	public static void drawMenu(Graphics gfx, short menu[])
	{
		drawMenuItems(gfx, menu, 500, true, false);
	}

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
			drawSidePanel(gfx, menu[1], scrollX, scrollY, panelH, panelW, false);
		int rowX = menuX + 5;
		int rowW = menuWidth - 10;
		int rowY = contentY + 5;
		int rowH = contentX;
		int progressItem = menu[3];
		for(int i = 0; i < count; i++)
		{
			if(progressItem == i)
				drawProgressBar(gfx, rowX, rowY, rowW, progressValue);
			ResourceManager.drawText(menu[i + 4], rowH, rowY + 4, 3);
			rowY += 9;
		}

	}

	public static void drawMenuWithIcons(Graphics gfx, short menu[], boolean centered)
	{
		ResourceManager rmgr = ResourceManager.getInstance();
		short count = menu[0];
		int maxTextW = 0;
		for(int i = menu[0] - 1; i >= 0; i--)
		{
			int w = ResourceManager.textWidth(menu[i + 4]);
			// Toggle rows reserve room for the wider of the two on/off labels, so the panel does
			// not resize when a toggle flips.
			if(isItemEnabled(menu, i))
				w += Math.max(ResourceManager.textWidth(54), ResourceManager.textWidth(55));
			if(w > maxTextW)
				maxTextW = w;
		}

		int legendW = 30;
		int w = maxTextW + legendW;
		int panelW = w >= 80 ? w : 80;
		int panelH = 10 + count * 9;
		int panelX = rmgr.getWidth() - panelW >> 1;
		int panelY = rmgr.getHeight() - panelH >> 1;
		drawSidePanel(gfx, menu[1], panelX, panelY, panelH, panelW, false);
		int rowX = menuX + 5;
		int rowW = menuWidth - 10;
		int rowY = contentY + 5;
		int progressItem = menu[3];
		for(int i = 0; i < count; i++)
		{
			if(progressItem == i)
				drawProgressBar(gfx, rowX, rowY, rowW, 500);
			int rowText = menu[i + 4];
			boolean rowIsEnabled = isItemEnabled(menu, i);
			int safeTextX = rmgr.getCenterX();
			if(!rowIsEnabled)
			{
				ResourceManager.drawText(rowText, safeTextX, rowY + 4, 3);
			} else
			{
				int iconTile;
				switch(rowText)
				{
				case 45:
					iconTile = rmgr.getSoundPlayer().isEnabled() ? 54 : 55;
					break;

				case 46:
					iconTile = rmgr.isVibrationOn() ? 54 : 55;
					break;

				case 47:
					iconTile = rmgr.isHintsOn() ? 54 : 55;
					break;

				case 48:
					iconTile = rmgr.isDemoMode() ? 54 : 55;
					break;

				default:
					iconTile = -1;
					break;
				}
				int textW = ResourceManager.textWidth(rowText) + 8;
				int iconW = ResourceManager.textWidth(iconTile);
				int totalContentW = textW + iconW;
				int contentStartX = safeTextX - (totalContentW >> 1);
				int contentIconX = contentStartX + textW;
				ResourceManager.drawText(rowText, contentStartX, rowY + 4, 6);
				ResourceManager.drawText(iconTile, contentIconX, rowY + 4, 6);
			}
			rowY += 9;
		}

	}

	/**
	 * Unknown kinds are ignored. Kinds 1 and 2 also clear firstLaunch.
	 */
	private void openDialog(int kind)
	{
		ResourceManager rmgr = ResourceManager.getInstance();
		int rowW = getDialogWidth();
		switch(kind)
		{
		case 5:
			dialogTitleId = 26;
			rmgr.setMessage(27, rowW);
			break;

		case 1:
			rmgr.firstLaunch = false;
			dialogTitleId = 28;
			rmgr.setMessage(29, rowW);
			break;

		case 2:
			rmgr.firstLaunch = false;
			dialogTitleId = 52;
			rmgr.setMessage(53, rowW);
			break;

		case 3:
			dialogTitleId = 30;
			rmgr.setMessage(32, rowW);
			break;

		case 4:
			dialogTitleId = 30;
			rmgr.setMessage(160, rowW);
			break;

		default:
			return;
		}
		dialogKind = kind;
		setState(5);
		dialogConfirmed = false;
	}

	/**
	 * Text width for the dialog message: the dialog width minus 24 pixels of padding.
	 */
	public static int getDialogWidth()
	{
		return (ResourceManager.getInstance().getWidth() - 36) - 24;
	}

	private static void drawDialog(Graphics gfx)
	{
		ResourceManager rmgr = ResourceManager.getInstance();
		int rowW = ResourceManager.getInstance().getWidth() - 36;
		int panelH = 16 + TextUtil.getLineHeight() * rmgr.getTextLineCount();
		drawCentered(gfx, dialogTitleId, panelH, rowW, false);
		int rowY = contentY + (contentHeight >> 1);
		rmgr.drawMessage(contentX, rowY, 3);
	}

	public static void showDialog(Graphics gfx, int label)
	{
		dialogTitleId = label;
		drawDialog(gfx);
	}

	private void stopCurrentSound()
	{
		SoundPlayer opt = super.owner.getSoundPlayer();
		if(lastPendingMode != -1 && opt.isPlaying(lastPendingMode))
		{
			opt.stop(lastPendingMode);
			opt.release(lastPendingMode);
		}
	}

	/**
	 * Past 11100 time units the intro leaves to the main menu, but only when the owner is not
	 * busy. It checks again on each tick until then.
	 */
	private void scrollAnimation(int elapsed)
	{
		scrollPos += elapsed;
		if(scrollPos > 11100)
		{
			if(!super.owner.isBusy())
				setState(9);
			return;
		}
		int seg = 0;
		for(int i = 0; i < sprites.length; i += 4)
		{
			short bestSeg = 0;
			// Finds the segment that contains scrollPos for this sprite. When the segment changes,
			// the old segment's target becomes the new start position, so motion is continuous.
			for(int k = 0; k < spriteFrames[seg].length; k += 4)
			{
				short start = spriteFrames[seg][k];
				short end = (short)(start + spriteFrames[seg][k + 1]);
				if(start < scrollPos && end > scrollPos)
				{
					short oldSeg = sprites[i + 3];
					// entering a new segment: start from where the previous one ended
					if(oldSeg != bestSeg)
					{
						sprites[i + 1] = spriteFrames[seg][(oldSeg << 2) + 2];
						sprites[i + 2] = spriteFrames[seg][(oldSeg << 2) + 3];
					}
					sprites[i + 3] = bestSeg;
					break;
				}
				bestSeg++;
			}

			seg++;
		}

	}

	private void drawTiles(Graphics g)
	{
		SpriteBank map = super.owner.getSpriteBank();
		int w = super.owner.getWidth();
		int h = super.owner.getHeight();
		int tw = map.getWidth(62, 0);
		int th = map.getHeight(62, 0);
		int dh = map.getHeight(61, 0);
		for(int i = 0; i < w; i += tw)
		{
			map.drawFrame(g, 61, 0, i, h - th - dh);
			map.drawFrame(g, 62, 0, i, (h - th - dh) - th);
			map.drawFrame(g, 62, 0, i, h - th);
		}

		drawFooter(g);
	}

	private void drawFooter(Graphics g)
	{
		SpriteBank tm = owner.getSpriteBank();
		int th = tm.getHeight(62, 0);
		int dh = tm.getHeight(61, 0);
		int w = owner.getWidth();
		int h = owner.getHeight();
		int y = (h - (dh >> 1)) - th;
		int leftTextId = ResourceManager.getSoftKeyLabel(owner.getLeftSoftKey());
		int rightTextId = ResourceManager.getSoftKeyLabel(owner.getRightSoftKey());
		if(leftTextId != -1)
			ResourceManager.drawText(leftTextId, 9, y, 6);
		if(rightTextId != -1)
			ResourceManager.drawText(rightTextId, w - 9, y, 10);
	}
}
