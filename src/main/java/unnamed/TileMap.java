package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
This class contains and manages data related to the tile map
within the levels of the game.
*/
public final class TileMap
{
	/**
	Tile map width in cells.
	*/
	public int mapWidth;
	
	/**
	Tile map height in cells.
	*/
	public int mapHeight;
	
	/**
	 * One byte per cell, row-major (index = y * mapWidth + x); the low 3 bits pick the tileset
	 * column and the rest the row, read unsigned in draw.
	 */
	private byte[] cellIds;
	
	/**
	 * One flag byte per cell, same layout as cellIds; stays null when nothing has loaded, so the
	 * flag lookups and the ray and sweep tests need a loaded map.
	 */
	private byte[] flags = null;
	
	/**
	 * Objects, six shorts each; the first (the kind) is mapped through KeyTables.objectKinds on load.
	 * Stays null when the resource holds no entries.
	 */
	public short[] objects;
	
	/**
	 * Items, four shorts each; the first (the animation) is mapped through KeyTables.spriteIds
	 * on load.
	 */
	public short[] items;
	
	/**
	 * Triggers, seven shorts each; slot 4 is the used flag (set to 0 on load) and slot 5 (the text)
	 * is mapped through KeyTables.textIds.
	 */
	public short[] triggers = null;
	
	/**
	 * One array per shape holding nVerts pairs of shorts.
	 */
	public short[][] shapes = null;
	
	/**
	 * Segments, ten shorts each: slots 0-1 are the near corner and 2-3 the far corner, both in pixels
	 * (cells times 8), with the far corner pushed past its last cell. Example: cells 2..4 become
	 * 16..40.
	 */
	public short[] segments;
	
	public TileGroup[] cutscenes;
	
	
	public TileMap()
	{
		objects = null;
		tileImage = null;
		loaded = false;
		
		// init camera
		viewOrigin = 0;
		viewWidth = 0;
		viewHeight = 0;
		scrollX = 0;
		scrollY = 0;
	}
	
	/**
	This method retrieves the appropriate tile map from the resource
	store, and processes the raw data from visual and collision components
	into a more computational usable structure.
	@param level the resource index of the tile map data to load
	@param tileset a pre-loaded image object containing all of the pixel data
		for representing tiles on-screen.
	*/
	public TileMap(int level, Image tileset)
	{
		objects = null;
		tileImage = null;
		loaded = false;
		
		// init camera
		viewOrigin = 0;
		viewWidth = 0;
		viewHeight = 0;
		scrollX = 0;
		scrollY = 0;
		
		// load and configure tilemap from the resource data
		load(level);
		
		// save reference for the tileset image that will be used
		if (tileset != null)
		{
			tileImage = tileset;
		}
	}
	
	/**
	This method returns the index in {@link #cellIds} representing the
	given grid location in the tile map.
	
	@param x the column number (first column is 0)
	@param y the row number (first row is 0)
	@return if the given coordinates are out of bounds, this method
		returns -1. Otherwise it calculates the appropriate cell's
		index by multiplying the row number by the map width, and then
		adding the column number.
	*/
	public final int cellIndex(int x, int y)
	{
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
		{
			// coordinates are out of tile map's bounds
			return -1;
		}
		else
		{
			return y * mapWidth + x;
		}
	}
	
	/**
	This method returns the number of segments defined for the map
	level.
	@return the number of segments defined for the map
		level.
	*/
	public final int countSegments()
	{
		if (segments != null)
		{
			// Ten shorts per segment, so 30 entries give 3 segments.
			return segments.length / 10;
		}
		
		// no segments defined on this map
		return 0;
	}
	
	/**
	This method retrieves the flag value assigned to the given grid location
	on this tile map
	@param x the column to retrieve the flag value for
	@param y the row to retrieve the flag value for
	@return the flag value corresponding to the given grid location, or 1 if
		the given area is out of bounds.
	*/
	public final int flagsAt(int x, int y)
	{
		// Out-of-bounds cells read as 1, so map edges count as flag bit 1 (the bit hitsWall
		// tests).
		return flagAt(cellIndex(x, y), 1, 1);
	}
	
	/**
	This method retrieves the flag value assigned to the given grid location
	on this tile map
	@param x the column to retrieve the flag value for
	@param y the row to retrieve the flag value for
	@param ifAbove if the given area is above the tile map's bounds, and
		if {@code ifAbove != 0}, then the value of {@code ifAbove} is
		returned instead of {@link #flagsAt(int, int)}
	@param ifBelow if the given area is below the tile map's bounds,
		then return this value regardless of the value of {@code ifAbove}
	@return the flag value corresponding to the given grid location, or
		ifAbove or ifBelow if the location is out of bounds.
	*/
	public final int flagsAt(int x, int y, int ifAbove, int ifBelow)
	{
		if (y < 0)
		{
			// A zero ifAbove means "no override": the cell in row 0 of the same column is used
			// instead.
			if (ifAbove != 0)
			{
				return ifAbove;
			}
			
			return flagsAt(x, 0);
		}
		else if (y >= mapHeight)
		{
			return ifBelow;
		}
		else
		{
			// Here y is in range, so ifAbove can only come back when x is out of range and
			// cellIndex gives -1; ifBelow is returned only when the index runs past flags.
			return flagAt(cellIndex(x, y), ifAbove, ifBelow);
		}
	}
	
	/**
	This method retrieves the flag value assigned to the given index
	in the tile map's {@link #flags} field.
	@param idx the index from {@link #cellIndex(int, int)} or a simple
		calculation.
	@param ifAbove if the given index is below zero,
		then return this value.
	@param ifBelow if the given index is past the end of the flags,
		then return this value.
	@return the flag value corresponding to the given index, or
		ifAbove or ifBelow if the index is out of bounds.
	*/
	public final int flagAt(int idx, int ifAbove, int ifBelow)
	{
		if (idx < 0)
		{
			return ifAbove;
		}
		
		if (idx < flags.length)
		{
			// Bytes are signed, so a flag byte of 0x80 or more comes back negative.
			return flags[idx];
		}
		
		return ifBelow;
	}
	
	/**
	Sets the flag value of a cell; indices outside the map are ignored.
	@param idx the cell index
	@param flag the new flag value
	*/
	public final void setFlag(int idx, int flag)
	{
		// Checked against the map size, not flags.length, so indices past the map are dropped
		// without writing.
		if (idx < 0 || idx >= mapWidth * mapHeight)
		{
			return;
		}
		
		flags[idx] = (byte)flag;
	}
	
	/**
	@return the number of six-value entries in {@link #objects}
	*/
	public final int countObjects()
	{
		if (objects != null)
		{
			return objects.length / 6;
		}
		
		return 0;
	}
	
	/**
	@param index the trigger index
	@return T/F if this trigger is marked used
	*/
	public final boolean isTriggerUsed(int index)
	{
		// Throws when triggers is null (no entries loaded) or index is past the last entry.
		if (triggers[index * 7 + 4] == 1)
		{
			return true;
		}
		
		return false;
	}
	
	/** the on-screen origin of the view area */
	public int viewOrigin;
	
	public int viewWidth, viewHeight;
	
	public int scrollX, scrollY;
	
	/**
	This field contains the image data needed to render the tile graphics.
	This is set within the class constructor.
	*/
	private Image tileImage = null;
	
	private boolean loaded = false;
	
	/**
	This method renders the current tile map, positioned by
	the current scroll offsets, on the screen.
	@param g the current 2D graphics context
	*/
	public final void draw(Graphics g)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		// scrollX and scrollY are 16.16 fixed point; the shift gives whole pixels.
		int startX = scrollX >> 16;
		int startY = scrollY >> 16;
		
		int x = clipX < 0 ? 0 : clipX;
		// viewOrigin is used as the top of the view here, and as its left and top in the clamps
		// below.
		int y = clipY < viewOrigin ? viewOrigin : clipY;
		int w = clipW;
		if (x + w > viewOrigin + viewWidth)
		{
			// clip width so drawing is clamped to the view area
			w -= (x + w) - (viewOrigin + viewWidth);
		}
		int h = clipH;
		if (y + h > viewOrigin + viewHeight)
		{
			// clip height so drawing is clamped to the view area
			h -= (y + h) - (viewOrigin + viewHeight);
		}
		// dst coords
		int drawX = x;
		int drawY = y;
		// counters
		int edgeW = 0;
		int numFullColumns = 0;
		int finalColumnWidth = 0;
		int edgeH = 0;
		int numFullRows = 0;
		int finalRowHeight = 0;
		
		int subtileX, subtileY;
		
		// Pixel offset inside the first 8x8 tile. Example: startX 21 gives subtileX 5, edgeW 3,
		// and cell column 2.
		subtileX = startX & 7;
		subtileY = startY & 7;
		
		if (subtileX > 0)
		{
			edgeW = (8 - subtileX);
		}
		if (subtileY > 0)
		{
			edgeH = (8 - subtileY);
		}
		
		// When the view is narrower than the first partial tile, only that partial column is drawn
		// and no full columns follow.
		if (edgeW > w)
		{
			edgeW = w;
		}
		else
		{
			w = w - edgeW;
			numFullColumns = w >> 3;
			// Leftover pixels past the full tiles. Example: w 29 gives 3 full columns and a
			// 5-pixel last column.
			finalColumnWidth = w & (8 - 1);
		}
		
		if (edgeH > h)
		{
			edgeH = h;
		}
		else
		{
			h = h - edgeH;
			numFullRows = h >> 3;
			finalRowHeight = h & (8 - 1);
		}
		
		// calculate original index into cellIds
		int idx = 0;
		int row = (startY >> 3) * mapWidth + (startX >> 3);
		idx = row;
		
		// tile image source coords
		int srcX = 0;
		int srcY = 0;
		
		// Every read checks against this, so a scroll past the map's end stops drawing instead of
		// reading out of range.
		int readMax = cellIds.length - 1;
		
		byte[] ids = this.cellIds;
		int cellInfo;
		Image img = this.tileImage;
		
		// A labelled do/while(false), so any out-of-range read can leave all the row loops at once
		// and still reach the clip restore.
		draw:
		do
		{
		if (edgeH > 0)
		{
			// draw partial top row
			if (edgeW > 0)
			{
				// draw partial left edge
				if (idx >= 0)
				{
					if (idx > readMax)
					{
						break draw;
					}
					
					// read cell ID as unsigned value
					cellInfo = ids[idx++] & 255;
					// extract partial tile image from cell ID
					srcX = (cellInfo & 7) << 3;
					// Partial left tiles start inside the tile at the scroll offset; full and
					// right-edge tiles start at their left edge.
					srcX += subtileX;
					// mask-off lower 3 bits to find tile ROW in image
					srcY = (cellInfo >> 3) << 3;
					srcY += subtileY;
					// draw remaining left-most piece of tile at top row
					g.drawRegion(img,
						srcX, srcY,
						edgeW, edgeH,
						Sprite.TRANS_NONE,
						drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
				drawX += edgeW;
			}
			for (int c = 0; c < numFullColumns; ++c)
			{
				if (idx >= 0)
				{
					if (idx > readMax)
					{
						break draw;
					}
					
					// read cell ID as unsigned value
					cellInfo = ids[idx++] & 255;
					// extract partial tile image from cell ID
					srcX = (cellInfo & 7) << 3;
					srcY = (cellInfo >> 3) << 3;
					srcY += subtileY;
					// draw an edge-to-edge tile
					g.drawRegion(img,
						srcX, srcY,
						8, edgeH,
						Sprite.TRANS_NONE,
						drawX, drawY,
						Graphics.TOP | Graphics.LEFT);
				}
				drawX += 8;
			}
			if (finalColumnWidth > 0)
			{
				// draw the rest of the columns
				if (idx >= 0)
				{
					if (idx > readMax)
					{
						break draw;
					}
					
					// read cell ID as unsigned value
					cellInfo = ids[idx] & 255;
					// extract partial tile image from cell ID
					srcX = (cellInfo & 7) << 3;
					srcY = (cellInfo >> 3) << 3;
					srcY += subtileY;
					// draw partial right-most piece of tile at top row
					g.drawRegion(img,
						srcX, srcY,
						finalColumnWidth, edgeH,
						Sprite.TRANS_NONE,
						drawX, drawY,
						Graphics.TOP | Graphics.LEFT);
				}
			}
			drawY += edgeH;
			// Each row starts again from the left-most visible cell one map row down, no matter
			// how many cells were drawn.
			idx = (row += mapWidth);
		}
		
		for (int r = 0; r < numFullRows; ++r)
		{
			drawX = x;
			if (edgeW > 0)
			{
				// draw partial left edge
				if (idx >= 0)
				{
					if (idx > readMax)
					{
						break draw;
					}
					
					// extract partial tile image from cell ID
					cellInfo = ids[idx++] & 255;
					srcX = (cellInfo & 7) << 3;
					srcX += subtileX;
					srcY = (cellInfo >> 3) << 3;
					// draw remaining left-most piece of tile
					g.drawRegion(img,
						srcX, srcY,
						edgeW, 8,
						Sprite.TRANS_NONE,
						drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
				drawX += edgeW;
			}
			for (int c = 0; c < numFullColumns; ++c)
			{
				if (idx >= 0)
				{
					if (idx > readMax)
					{
						break draw;
					}
					
					// extract tile image from cell ID
					cellInfo = ids[idx++] & 255;
					srcX = (cellInfo & 7) << 3;
					srcY = (cellInfo >> 3) << 3;
					// draw a full tile
					g.drawRegion(img,
						srcX, srcY,
						8, 8,
						Sprite.TRANS_NONE,
						drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
				drawX += 8;
			}
			if (finalColumnWidth > 0)
			{
				// draw the rest of the columns
				if (idx >= 0)
				{
					if (idx > readMax)
					{
						break draw;
					}
					
					// extract partial tile image from cell ID
					cellInfo = ids[idx] & 255;
					srcX = (cellInfo & 7) << 3;
					srcY = (cellInfo >> 3) << 3;
					// draw partial right-most piece of tile
					g.drawRegion(img,
						srcX, srcY,
						finalColumnWidth, 8,
						Sprite.TRANS_NONE,
						drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
			}
			drawY += 8;
			idx = (row += mapWidth);
		}
		
		if (finalRowHeight > 0)
		{
			drawX = x;
			if (edgeW > 0)
			{
				// draw partial left edge
				if (idx >= 0)
				{
					if (idx > readMax)
					{
						break draw;
					}
					
					// extract partial tile image from cell ID
					cellInfo = ids[idx++] & 255;
					srcX = (cellInfo & 7) << 3;
					srcX += subtileX;
					srcY = (cellInfo >> 3) << 3;
					// draw remaining left-most piece of tile
					g.drawRegion(img,
						srcX, srcY,
						edgeW, finalRowHeight,
						Sprite.TRANS_NONE,
						drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
				drawX += edgeW;
			}
			for (int c = 0; c < numFullColumns; ++c)
			{
				if (idx >= 0)
				{
					if (idx > readMax)
					{
						break draw;
					}
					
					// extract partial tile image from cell ID
					cellInfo = ids[idx++] & 255;
					srcX = (cellInfo & 7) << 3;
					srcY = (cellInfo >> 3) << 3;
					// draw the top part of a full-width tile
					g.drawRegion(img,
						srcX, srcY,
						8, finalRowHeight,
						Sprite.TRANS_NONE,
						drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
				drawX += 8;
			}
			if (finalColumnWidth > 0 && idx >= 0 && idx <= readMax)
			{
				// draw the rest of the columns
				// extract partial tile image from cell ID
				cellInfo = ids[idx] & 255;
				srcX = (cellInfo & 7) << 3;
				srcY = (cellInfo >> 3) << 3;
				// draw partial right-most piece of tile
				g.drawRegion(img,
					srcX, srcY,
					finalColumnWidth, finalRowHeight,
					Sprite.TRANS_NONE,
					drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
		}
		} while (false);
		
		// revert clip before returning
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	private final boolean load(int level)
	{
		// Called between load steps; what it does is defined in ResourceManager.
		ResourceManager.yieldBetweenSteps();
		
		// Loading happens once per instance; a second call returns false without reading.
		if (loaded)
		{
			// load has already happened
			return false;
		}
		
		// get a reference to be able to request data
		// from the resource store
		ResourceManager res = ResourceManager.getInstance();
		
		// request data streams
		InputStream in = null;
		DataInputStream data = null;
		
		// load tile map information
		in = res.getResources().openStream(level);
		ResourceManager.yieldBetweenSteps();
		// The read order below must match the resource layout byte for byte, since no field
		// carries its own length or tag.
		data = new DataInputStream(in);
		
		try
		{
			// ignore header
			data.readUnsignedByte();
			// get map dims
			short mapW = data.readShort();
			short mapH = data.readShort();
			
			data.readUnsignedByte();
			data.readUnsignedByte();
			
			this.mapWidth = mapW;
			this.mapHeight = mapH;
			
			// load map cell IDs
			ResourceManager.yieldBetweenSteps();
			// Sized from the header; a map of 0 width or height gives empty arrays.
			byte[] tileData = new byte[mapW * mapH];
			for (int i = 0; i < mapW * mapH; ++i)
			{
				// extract single byte from data stream
				// this value selects a tile in the tileset image
				tileData[i] = data.readByte();
			}
			this.cellIds = tileData;
			data.readUnsignedByte();
			
			// read tile map flags
			data.readUnsignedByte();
			ResourceManager.yieldBetweenSteps();
			byte[] flagData = new byte[mapW * mapH];
			for (int i = 0; i < mapW * mapH; ++i)
			{
				// read flag bytes onto corresponding cells
				flagData[i] = data.readByte();
			}
			this.flags = flagData;
			
			// read the objects
			int nObjects;
			if ((nObjects = data.readUnsignedByte()) > 0)
			{
				short[] objectData = new short[nObjects * 6];
				for (int i = 0; i < objectData.length; ++i)
				{
					if (i % 6 == 0)
					{
						// object kind - map through the key table
						// Throws when the stored ID is past the end of the key table.
						objectData[i] = KeyTables.objectKinds[data.readShort()];
					}
					else if (i % 6 == 1)
					{
						objectData[i] = data.readShort();
					}
					else
					{
						objectData[i] = data.readShort();
					}
				}
				this.objects = objectData;
			}
			
			// read the items
			int nItems = 0;
			// readByte is signed, so a count of 128 or more reads as negative and that section is
			// skipped, which leaves the rest of the stream misaligned.
			if ((nItems = data.readByte()) > 0)
			{
				short[] itemData = new short[nItems * 4];
				for (int i = 0; i < itemData.length; ++i)
				{
					if (i % 4 == 0)
					{
						// ID mapped through the key table
						itemData[i] = KeyTables.spriteIds[data.readShort()];
					}
					else
					{
						itemData[i] = data.readShort();
					}
				}
				this.items = itemData;
			}
			
			// load the segments
			int entries = 0;
			if ((entries = data.readUnsignedByte()) > 0)
			{
				ResourceManager.yieldBetweenSteps();
				short[] segmentData = new short[entries * 10];
				for (int i = 0; i < segmentData.length; ++i)
				{
					if (i % 10 < 2)
					{
						// convert MAP cell coordinates into WORLD coordinates
						segmentData[i] = (short)((data.readShort()) << 3);
					}
					else if (i % 10 < 4)
					{
						// far edge: include the whole last cell
						segmentData[i] = (short)((data.readShort() + 1) << 3);
					}
					else if (i % 10 == 4)
					{
						segmentData[i] = data.readShort();
					}
					else if (i % 10 == 5)
					{
						segmentData[i] = data.readShort();
					}
					else if (i % 10 == 6)
					{
						segmentData[i] = data.readShort();
					}
					else if (i % 10 == 7)
					{
						segmentData[i] = data.readShort();
					}
					else if (i % 10 == 8)
					{
						segmentData[i] = data.readShort();
					}
					else
					{
						segmentData[i] = data.readShort();
					}
					
				}
				this.segments = segmentData;
			}
			
			// read the triggers
			int nTriggers = 0;
			// Signed count, same as the item count above.
			if ((nTriggers = data.readByte()) > 0)
			{
				this.triggers = new short[nTriggers * 7];
				for (int i = 0; i < this.triggers.length; ++i)
				{
					if (i % 7 == 4)
					{
						// used flag, cleared on load
						this.triggers[i] = 0;
					}
					else if (i % 7 == 5)
					{
						this.triggers[i] = data.readShort();
						this.triggers[i] = KeyTables.textIds[this.triggers[i]];
					}
					else
					{
						this.triggers[i] = data.readShort();
					}
				}
			}
			
			byte nShapes = 0;
			if ((nShapes = data.readByte()) > 0)
			{
				ResourceManager.yieldBetweenSteps();
				
				this.shapes = new short[nShapes][];
				for (int i = 0; i < nShapes; ++i)
				{
					int nVerts = data.readUnsignedByte();
					
					ResourceManager.yieldBetweenSteps();
					
					short[] verts = new short[nVerts << 1];
					for (int v = 0; v < (nVerts << 1); ++v)
					{
						verts[v] = data.readShort();
					}
					
					shapes[i] = verts;
				}
			}
			
			// load the cutscenes
			
			int nCutscenes = 0;
			if ((nCutscenes = data.readUnsignedByte()) > 0)
			{
				this.cutscenes = new TileGroup[nCutscenes];
				for (int i = 0; i < nCutscenes; ++i)
				{
					{
						cutscenes[i] = new TileGroup();
						cutscenes[i].id = i;
						
						TileGroup group = cutscenes[i];
						// read # of scenes in this cutscene
						int nScenes = data.readUnsignedByte();
						group.count = 0;
						group.scenes = new TileObject[nScenes];
						for (int j = 0; j < nScenes; ++j)
						{
							TileObject scene = new TileObject();
							// The text, icon, part and sound IDs are all mapped through key tables,
							// so raw IDs must be valid indices into those tables.
							scene.textId = KeyTables.textIds[data.readShort()];
							scene.iconId = KeyTables.spriteIds[data.readShort()];
							scene.duration = data.readShort();
							// read sprites visible flag
							byte spritesVisible = data.readByte();
							scene.showSprites = (spritesVisible > 0);
							// read player visible flag
							byte playerVisible = data.readByte();
							scene.showPlayer = (playerVisible > 0);
							
							// add the camera path to the scene
							int nPathPoints = data.readUnsignedByte();
							// The path, part, fade and sound arrays are sized here, and writes
							// past their capacity are dropped below. The values are still read so
							// the stream stays aligned.
							scene.allocPath(nPathPoints);
							for (int k = 0; k < nPathPoints; ++k)
							{
								short x = data.readShort();
								short y = data.readShort();
								short time = data.readShort();
								short mode = data.readShort();
								// four values per path point; extra entries are dropped
								if (scene.pathCount < scene.path.length / 4)
								{
									scene.path[scene.pathCount << 2] = x;
									scene.path[(scene.pathCount << 2) + 1] = y;
									scene.path[(scene.pathCount << 2) + 2] = time;
									scene.path[(scene.pathCount << 2) + 3] = mode;
									scene.pathCount++;
								}
							}
							
							// add the parts to the scene
							int count = data.readUnsignedByte();
							scene.allocParts(count);
							for (int k = 0; k < count; ++k)
							{
								short anim = data.readShort();
								short fromX = data.readShort();
								short fromY = data.readShort();
								short toX = data.readShort();
								short toY = data.readShort();
								short start = data.readShort();
								short duration = data.readShort();
								short fade = data.readShort();
								int active = data.readBoolean() ? 1 : 0;
								anim = KeyTables.spriteIds[anim];
								// ten values per part; extra entries are dropped
								if (scene.partCount < scene.parts.length / 10)
								{
									scene.parts[scene.partCount * 10] = anim;
									scene.parts[scene.partCount * 10 + 1] = active;
									scene.parts[scene.partCount * 10 + 2] = fromX;
									scene.parts[scene.partCount * 10 + 3] = fromY;
									scene.parts[scene.partCount * 10 + 4] = toX;
									scene.parts[scene.partCount * 10 + 5] = toY;
									scene.parts[scene.partCount * 10 + 6] = start;
									scene.parts[scene.partCount * 10 + 7] = duration;
									scene.parts[scene.partCount * 10 + 8] = fade;
									// Slot 9 always starts at -1.
									scene.parts[scene.partCount * 10 + 9] = -1;
									scene.partCount++;
								}
							}
							
							// add the fades to the scene
							count = data.readUnsignedByte();
							scene.allocFades(count);
							for (int k = 0; k < count; ++k)
							{
								int fadeLevel = data.readUnsignedByte();
								
								short start = data.readShort();
								short rampUp = data.readShort();
								short hold = data.readShort();
								short rampDown = data.readShort();
								int mode = data.readInt();
								
								// six values per fade; extra entries are dropped
								if (scene.fadeCount < scene.fades.length / 6)
								{
									scene.fades[scene.fadeCount * 6] = fadeLevel;
									scene.fades[scene.fadeCount * 6 + 1] = start;
									scene.fades[scene.fadeCount * 6 + 2] = rampUp;
									scene.fades[scene.fadeCount * 6 + 3] = hold;
									scene.fades[scene.fadeCount * 6 + 4] = rampDown;
									scene.fades[scene.fadeCount * 6 + 5] = mode;
									scene.fadeCount++;
								}
							}
							
							// add the sounds to the scene
							byte nSounds = data.readByte();
							// nSounds is a signed byte; a negative value gives no loop passes.
							scene.allocSounds(nSounds);
							for (int k = 0; k < nSounds; ++k)
							{
								short id = data.readShort();
								short time = data.readShort();
								id = KeyTables.soundIds[id];
								// three values per sound; extra entries are dropped
								if (scene.soundCount < scene.sounds.length / 3)
								{
									scene.sounds[scene.soundCount * 3] = id;
									scene.sounds[scene.soundCount * 3 + 1] = time;
									scene.sounds[scene.soundCount * 3 + 2] = -1;
									scene.soundCount++;
								}
							}
							
							// add the finished scene to the cutscene
							if (group.count < group.scenes.length)
							{
								group.scenes[group.count] = scene;
								group.count++;
							}
						}
						
					}
				}
			}
			
			// close input stream
			in.close();
		}
		catch (IOException e)
		{
		}
		
		ResourceManager.yieldBetweenSteps();
		
		loaded = true;
		return true;
	}
	
	public final boolean isInSegment(int i, int px, int py)
	{
		if (i >= countSegments())
		{
			return false;
		}
		
		// simple AABB test
		short top = segments[i * 10 + 1];
		short left = segments[i * 10];
		short bottom = segments[i * 10 + 3];
		short right = segments[i * 10 + 2];
		if (px >= left && px < right &&
			py >= top && py < bottom)
		{
			// collision point is inside bounds
			return true;
		}
		
		return false;
	}
	
	/**
	@param x0
	@param y0
	@param x1
	@param y1
	@param mask
	@return T/F if the line segment does not reach the map's edge or
		a tile with one of the given flags set in the tile's cell.
	*/
	public final boolean hasClearLine(int x0, int y0, int x1, int y1, int mask)
	{
		if (raycast(x0, y0, x1, y1, mask) == -2)
		{
			return true;
		}
		return false;
	}
	
	/** Returns the first cell index stepped on from (x1, y1) toward
		(x0, y0) that is out of bounds (-1) or has any of the flags
		in mask set; returns -2 if there is none
	*/
	public final int raycast(int x0, int y0, int x1, int y1, int mask)
	{
		// Inputs are 16.16 fixed point; shifting by 18 gives 4-pixel units, and the later >> 1
		// turns those into 8-pixel cells.
		x0 = x0 >> 18;
		y0 = y0 >> 18;
		x1 = x1 >> 18;
		y1 = y1 >> 18;
		
		int targetIdx = -1;
		{
			int err;
			int sy;
			int sx;
			
			int dy;
			if ((dy = y0 - y1) < 0)
			{
				dy = -dy;
				sy = -1;
			}
			else
			{
				sy = 1;
			}
			
			int dx;
			if ((dx = x0 - x1) < 0)
			{
				dx = -dx;
				sx = -1;
			}
			else
			{
				sx = 1;
			}
			
			// Bresenham line walk along the major axis, from (x1, y1) toward (x0, y0). The start
			// cell itself is never tested.
			if ((dx << 1) > (dy << 1))
			{
				err = (dy << 1) - (dx << 1 >> 1);
				while (x1 != x0)
				{
					if (err >= 0)
					{
						y1 += sy;
						err -= (dx << 1);
					}
					x1 += sx;
					err += (dy << 1);
					
					targetIdx = cellIndex(x1 >> 1, y1 >> 1);
					// Out-of-map cells count as blocked, so a ray that leaves the map stops.
					if (targetIdx == -1 || (flags[targetIdx] & mask) != 0)
					{
						// found a tile with one of the correct flags
						// set; return the tile index
						return targetIdx;
					}
				}
			}
			else
			{
				err = (dx << 1) - (dy << 1 >> 1);
				while (y1 != y0)
				{
					if (err >= 0)
					{
						x1 += sx;
						err -= (dy << 1);
					}
					y1 += sy;
					err += (dx << 1);
					
					targetIdx = cellIndex(x1 >> 1, y1 >> 1);
					if (targetIdx == -1 || (flags[targetIdx] & mask) != 0)
					{
						// found a tile with one of the correct flags
						// set; return the tile index
						return targetIdx;
					}
				}
			}
		}
		
		return -2;
	}
	
	private boolean touchesSolid(int x, int y, int width, int height, int mask)
	{
		int right = x + width;
		int bottom = y + height;
		
		// Samples each edge of the box every 4 pixels, on pixel coordinates: top edge first, then
		// right, bottom and left. Cells outside the map read as flag 1.
		for (int i = x; i < right; i += 4)
		{
			if ((flagsAt(i >> 3, y >> 3) & mask) != 0)
			{
				return true;
			}
		}
		for (int i = y; i < bottom; i += 4)
		{
			if ((flagsAt(right >> 3, i >> 3) & mask) != 0)
			{
				return true;
			}
		}
		for (int i = right; i > x; i -= 4)
		{
			if ((flagsAt(i >> 3, bottom >> 3) & mask) != 0)
			{
				return true;
			}
		}
		for (int i = bottom; i > y; i -= 4)
		{
			if ((flagsAt(x >> 3, i >> 3) & mask) != 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/** @return T/F if the left or right side of the AABB defined by
		(x, y, width, height) crosses a tile with flag bit 1 set
	*/
	public final boolean hitsWall(int x, int y, int width, int height, int mask)
	{
		int right = x + width;
		int bottom = y + height;
		
		// The row is clamped to 0 so a box poking above the map tests row 0 and does not treat the
		// top edge as a wall. The mask argument is not used; only bit 1 is tested.
		for (int i = y; i < bottom; i += 4)
		{
			int row = i >> 3;
			if (row < 0) row = 0;
			if (((flagsAt(right >> 3, row)
				| flagsAt(x >> 3, row)) & 1) != 0)
			{
				return true;
			}
		}
		{
			// The sampling loop stops before bottom, so the bottom row is tested separately.
			int row = bottom >> 3;
			if (((flagsAt(right >> 3, row)
				| flagsAt(x >> 3, row)) & 1) != 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/** @return T/F if the bottom edge of the AABB defined by
		(x, y, width, height) touches a tile with any of the mask flags set
	*/
	public final boolean hitsFlagRow(int x, int y, int width, int height, int mask)
	{
		int right = x + width;
		int bottom = y + height;
		
		// Samples every 2 pixels from right toward x, then x itself. flagsAt with 0,0 makes
		// out-of-range rows use row 0 above the map and 0 below it.
		for (int i = right; i > x; i -= 2)
		{
			if ((flagsAt(i >> 3, bottom >> 3, 0, 0) & mask) != 0)
			{
				return true;
			}
		}
		{
			int i = x;
			if ((flagsAt(i >> 3, bottom >> 3, 0, 0) & mask) != 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Steps the box from (x1, y1) toward (x0, y0) one pixel at a time, in 16.16 coordinates. dst
	 * holds the last free position in 16.16. Returns true when a cell with flag 4 blocks the path;
	 * mask is not used.
	 */
	public final boolean sweep(int[] dst, int x0, int y0, int x1, int y1,
							int offX, int offY, int sizeX, int sizeY, int mask)
	{
		x0 = (x0 >> 16);
		y0 = (y0 >> 16);
		x1 = (x1 >> 16);
		y1 = (y1 >> 16);
		
		{
			int err;
			int sy;
			int sx;
			
			int dy;
			if ((dy = y0 - y1) < 0)
			{
				dy = -dy;
				sy = -1;
			}
			else
			{
				sy = 1;
			}
			
			int dx;
			if ((dx = x0 - x1) < 0)
			{
				dx = -dx;
				sx = -1;
			}
			else
			{
				sx = 1;
			}
			
			// get initial progress point
			dst[0] = (x1 << 16);
			dst[1] = (y1 << 16);
			if (touchesSolid(x1 + offX, y1 + offY, sizeX, sizeY, 4))
			{
				// movement should stop at the origin point
				// set T/F and return
				return true;
			}
			
			if ((dx << 1) > (dy << 1))
			{
				err = (dy << 1) - (dx << 1 >> 1);
				// Start and end in the same pixel column: dst stays at the start point.
				if (x1 == x0) return false;
				if (err >= 0)
				{
					y1 += sy;
					err -= (dx << 1);
				}
				x1 += sx;
				err += (dy << 1);
				// The target pixel itself is never tested, so an unblocked sweep returns false
				// with dst one step short of (x0, y0).
				while (x1 != x0)
				{
					if (touchesSolid(x1 + offX, y1 + offY, sizeX, sizeY, 4))
					{
						// movement should stop at dst
						// set T/F and return
						return true;
					}
					
					// progress point is stored in 16.16 fixed point
					dst[0] = (x1 << 16);
					dst[1] = (y1 << 16);
					
					if (err >= 0)
					{
						y1 += sy;
						err -= (dx << 1);
					}
					x1 += sx;
					err += (dy << 1);
				}
			}
			else
			{
				err = (dx << 1) - (dy << 1 >> 1);
				if (y1 == y0) return false;
				if (err >= 0)
				{
					x1 += sx;
					err -= (dy << 1);
				}
				y1 += sy;
				err += (dx << 1);
				while (y1 != y0)
				{
					if (touchesSolid(x1 + offX, y1 + offY, sizeX, sizeY, 4))
					{
						// movement should stop at dst
						// set T/F and return
						return true;
					}
					
					dst[0] = (x1 << 16);
					dst[1] = (y1 << 16);
					
					if (err >= 0)
					{
						x1 += sx;
						err -= (dy << 1);
					}
					y1 += sy;
					err += (dx << 1);
				}
			}
		}
		
		return false;
	}
}//TileMap
