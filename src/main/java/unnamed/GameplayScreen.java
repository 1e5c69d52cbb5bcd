/*
 * Runs one level of the game: it loads the level in small timed steps behind a description panel,
 * then drives a state machine of play, cutscenes, message letterboxes, fall penalties, menus and
 * dialogs through tick, handleInput and render. Positions are 16.16 fixed point. All entities live
 * in fixed pools of 14 actors (the last is the player) and 32 objects, joined in one entities
 * array whose order is also the draw order. The map is split into segments, each giving camera
 * bounds, a spawn point, an exit condition and optional entry and exit cutscenes; spawning,
 * respawning and camera clamping all follow the current segment. State changes go through
 * requestState, which stores a pending state for the next tick to apply, or through fadeToState,
 * which waits for a screen fade first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameplayScreen extends Widget {
    /**
     * Play-area size in pixels. These are static, so every instance shares them and static helpers
     * such as setMapView can read them. The constructor sets screenHeight to the display height
     * minus the 34-pixel top bar and the 16-pixel bottom bar, and the half values are the sizes
     * shifted right by one.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int halfWidth;
    private static int halfHeight;
    /**
     * Backdrop parallax factors and offsets in 16.16. They are written once in the last loading
     * step, and only when the level has a backdrop map; drawMapLayer combines them with camX and
     * camY.
     */
    private static int ratioX;
    private static int originXOffset;
    private static int ratioY;
    private static int originYOffset;
    /**
     * Once exitPending is set, updatePlay adds each frame's ticks to exitTimer and requests state
     * 8 when the total reaches 1000, so the level-complete step starts after a short delay.
     */
    private int exitTimer;
    private boolean exitPending;
    /**
     * Ticks already spent in slow motion during the current life. tick stops slowing time once
     * this reaches 2000, and resetPlayerState sets it back to 0.
     */
    private int slowMotionTime = 0;
    /**
     * Public counter raised by countAttempt and cleared to 0 whenever spawnSegmentEntities runs.
     * Segment exit kind 2 fires once it reaches the segment's argument. On a challenge level the
     * final count is compared with 50 and passed to setBonusScore.
     */
    public int attempts;
    /**
     * Ticks of play since the current segment's entities were spawned. It drives segment exit kind
     * 4 and the phases of the challenge countdown.
     */
    private int levelTicks;
    private long elapsedTime;
    /**
     * Set to 500 when state 7 is applied. tick counts it down and, when it reaches zero, takes one
     * point of health and returns to play.
     */
    private int fallPenaltyTimer;
    /**
     * fallTriggered stops a fall below the segment from requesting state 7 more than once per
     * life. restartQueued stops a dead player from queuing state 6 twice. resetPlayerState clears
     * both.
     */
    private boolean fallTriggered;
    private boolean restartQueued;
    /**
     * Player position in 16.16 from the last frame in which both foot corners found ground. A fall
     * outside descent levels respawns the player here.
     */
    private int lastSafeX = 0;
    private int lastSafeY = 0;
    /**
     * Object indices of picked-up collectibles, with -1 in unused slots, sized by
     * countCollectibles. savedCollected is the copy taken when a segment is entered.
     * resetPlayerState restores it outside the fall penalty, so pickups made during a failed
     * attempt are lost again.
     */
    private short[] collected;
    private short[] savedCollected;
    /**
     * Makes the kind-33 hint cutscene in spawnObject play at most once per level run; resetLevel
     * clears it.
     */
    private boolean gemHintShown = false;
    /**
     * Current screen state. The states set up by applyPendingState and handled by tick and render
     * are: 1 description panel while loading, 2 hand-off to a menu, 3 play, 4 cutscene, 5 message
     * letterbox, 6 respawn, 7 fall penalty, 8 level complete, 11 help, 12 options and 13 dialog.
     */
    private int state = 0;
    /**
     * Ticks since the last state change. applyPendingState zeroes it, and render uses it to blink
     * the loading prompt and the descent sign.
     */
    private int stateTimer;
    private int fadeState = 0;
    /**
     * Arguments passed to openMenu when state 2 is applied. showMessage sets messageKind to 1 and
     * messageArg to its own argument.
     */
    private int messageKind = 0;
    private int messageArg = -1;
    /**
     * Scratch buffer that SpriteBank.getPoint fills in spawnDropsAt, reused for every point of a
     * frame.
     */
    private int[] framePoint = new int[4];
    /**
     * Per-level settings: [0] title text, [1] description text, [2] picture frame,
     * [3] first resource, [4] tileset image, [5] map, [6] backdrop map (-1 = none),
     * [7] background frame (-1 = plain fill), [8]/[9] resource flags,
     * [10] player type, [11] initial facing.
     */
    public static final int[][] levelTable = {{75, 76, 82, 42, 14, 52, 62, -1, 8336, 4, -1, 2},
            {77, 78, 83, 43, 40, 53, -1, -1, 24576, 4, -1, 2}, {79, 80, 84, 44, 34, 54, -1, 2, 8512, 8, -2, 1},
            {81, 82, 85, 45, 34, 55, -1, -1, 41024, 8, -2, 2}, {83, 84, 86, 46, 66, 56, -1, 1, 8720, 4, -1, 2},
            {85, 86, 87, 47, 66, 57, -1, 1, 8720, 4, -1, 2}, {87, 88, 88, 48, 34, 58, -1, 2, 8512, 8, -2, 1},
            {89, 90, 89, 49, 66, 59, -1, 0, 9248, 8, -2, 1}, {91, 92, 90, 50, 39, 60, 63, 0, 12304, 8, -2, 1},
            {93, 94, 91, 51, 141, 61, 64, 3, 10264, 4, -1, 2}};
    /**
     * The level's main map and optional backdrop map, both built during loading. backdropMap stays
     * null when column 6 of levelTable is -1.
     */
    private TileMap currentMap = null;
    private TileMap backdropMap = null;
    /**
     * The player is also actors[13], so it takes part in every loop over entities. Loops that must
     * leave it alone compare against this reference.
     */
    private Actor player;
    private Entity[] entities;
    private GameObject[] objects;
    /**
     * Pool of 14 actors. Actors are reused by filling inactive slots instead of being created
     * during play.
     */
    private Actor[] actors;
    /**
     * Actor spawned with flag 256; the top bar shows its health as a second gauge. It is cleared
     * once the actor is no longer active, and on every full reset.
     */
    private Actor boss = null;
    private int bossHealth = 0;
    private int bossMaxHealth = 0;
    /**
     * Index of the current map segment. currentMap.segments holds 10 shorts per segment: 0 to 3
     * are the camera bounds minX, minY, maxX, maxY in pixels; 4 and 5 the spawn point; 6 the exit
     * kind; 7 the exit argument; 8 the entry cutscene; 9 the exit cutscene. Columns 8 and 9 use -1
     * for none.
     */
    private int segmentIndex;
    /**
     * While true, updatePlay skips its whole segment scan, so neither automatic advancing nor exit
     * conditions are checked. setSegmentLocked sets it, and entering a segment clears it.
     */
    private boolean segmentLocked;
    /**
     * Ticks since the segment's entities were spawned. clampCamera uses it to blend from the
     * previous segment's bounds over the first 1000 ticks, and updateCamera sets it to 1000 to
     * skip the blend.
     */
    private int segmentTime;
    /**
     * playerDied is set once the player reaches Actor.DEAD. deadTime then counts the ticks before
     * the respawn fade starts.
     */
    private boolean playerDied = false;
    private int deadTime = 0;
    /**
     * Checkpoint used by resetPlayerState, in 16.16. A spawnX or spawnY of -1 means the current
     * segment's spawn point is used instead. spawnHealth and spawnFacing give the health and
     * facing to respawn with.
     */
    private int spawnX;
    private int spawnY;
    private int spawnHealth;
    private byte spawnFacing;
    /**
     * Vertical offset in 16.16 added to the drop position of type 87 objects. It is taken from the
     * first point of sprite 72 when a challenge level finishes loading.
     */
    private static int targetDropOffset = 0;
    /**
     * Static text labels for the HUD. attemptLabel shows attempts and is rebuilt by countAttempt
     * and resetLevel.
     */
    private static TextLabel attemptLabel = null;
    /**
     * Phase flags of the challenge countdown in updatePlay: running between 1000 and 61000 level
     * ticks, over between 61000 and 63000, done once the result has been applied.
     */
    private boolean countdownRunning;
    private boolean countdownOver;
    private boolean challengeDone;
    /**
     * Total time of a descent level, derived from descentDistance in the last loading step.
     * resetPlayerState gives each segment its share in segmentTimeLeft.
     */
    private int levelDuration;
    /**
     * descentDistance is the map height in 16.16, minus descentMargin (160 pixels) and minus one
     * play-area height.
     */
    private int descentDistance;
    private int descentMargin;
    private int segmentTimeLeft;
    /**
     * Frame of the sign shown on descent levels, and the ticks it stays up. Grabbing a type 90
     * object selects frame 52 and a type 89 object selects frame 53, each for 2000 ticks.
     */
    private int signFrame;
    private int signTimer;
    /**
     * Object the player holds on a descent level. While it is set, updatePlay keeps the player's y
     * equal to the object's y.
     */
    private GameObject grabbedObject = null;
    private static TextLabel timerLabel = null;
    private static TextLabel collectedLabel = null;
    /**
     * Chosen in the constructor from the player type. titleFrame is drawn in the centre of the top
     * bar, lifeIconFrame is repeated once per life, and lifeIconWidth is that icon's width.
     */
    private int titleFrame;
    private int lifeIconFrame;
    private int lifeIconWidth;
    /**
     * Scroll of the tiled descent background in 16.16. updatePlay increases it and drawMapLayer
     * wraps it to one tile height.
     */
    private int backgroundScroll;
    /**
     * Descent particles as 15 triples: sprite frame, then x and y in 16.16.
     */
    private int[] particles = new int[45];
    /**
     * Dialog outcomes for state 13. They are set together with dialogTitleId and dialogBodyId by
     * the pause menu and by triggerGameOver.
     */
    private byte noChoice;
    private byte yesChoice;
    private short dialogTitleId;
    private short dialogBodyId;
    /**
     * Ticks left before the next loading step. tick sets it to 64 after each step and to
     * Integer.MAX_VALUE once loading is done.
     */
    private int loadCooldown;
    private int nextResource;
    private Image tilesetImage;
    /**
     * levelLabel is a copy built from the reused levelLabelBuffer, so later edits to the buffer do
     * not change the label on screen.
     */
    private static TextLabel levelLabel = null;
    private static TextLabel levelLabelBuffer = null;
    /**
     * Scroll of the loading panel's description, in pixels. scrollRange is how far the text
     * exceeds its area, and it is 0 when the text fits or in demo mode.
     */
    private int scrollRange = 0;
    private int scrollPos = 0;
    /**
     * Arrow icons for the description scroll. They are recreated on each entry to state 1 and
     * animated by tick while loading.
     */
    private AnimatedIcon scrollUpArrow = null;
    private AnimatedIcon scrollDownArrow = null;
    /**
     * State requested but not yet applied, or -1. tick applies it at the start of the next frame.
     */
    private int pendingState = -1;
    /**
     * hitBoxes and hitBoxSources are allocated in onEnter, and hitBoxCount goes back to 0 after
     * each play update.
     */
    private int[] hitBoxes;
    private Entity[] hitBoxSources;
    private int hitBoxCount;
    /**
     * needsRedraw forces the top bar to repaint. lastHealth, lastBossHealth and lastLives hold the
     * values last drawn, so unchanged parts can be skipped.
     */
    private boolean needsRedraw = true;
    private int lastHealth = 0;
    private int lastBossHealth = 0;
    private int lastLives = 0;
    /**
     * True while the boost animation is on the top bar. This keeps the bar repainting every frame
     * until the boost ends.
     */
    private boolean boostShown = false;
    /**
     * Ticks the health gauge keeps flashing, set to 1000 by flashHealthGauge.
     */
    private int healthFlashTimer;
    /**
     * Last point passed to clampCamera, before clamping. playCutscene starts the cutscene camera
     * from it.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Camera centre in 16.16 world coordinates after clamping. The map is drawn scrolled by this
     * value minus half the play area.
     */
    private int camX;
    private int camY;
    /**
     * Point the camera moves toward, computed by updateTargetPosition.
     */
    private int targetX;
    private int targetY;
    /**
     * Camera speed in 16.16 pixels per tick. The previous frame's values in velocityXPrev and
     * velocityYPrev are used to detect a change of direction.
     */
    private int velocityX;
    private int velocityY;
    private int velocityXPrev;
    private int velocityYPrev;
    private int lookDownTime;
    /**
     * Entity the camera keeps in view along with the player. Bit 1 of followMode applies this to x
     * and bit 2 to y.
     */
    private Entity cameraFollowTarget;
    private int followMode;
    private boolean pauseMenuOpen;
    private short[] pauseMenuItems;
    /**
     * Height of the fully open letterbox bars and of the text panel drawn over them: 40 percent of
     * the play area.
     */
    private int panelHeight;
    /**
     * Cutscene being played, taken from currentMap.cutscenes.
     */
    private TileGroup cutscene;
    private int cutsceneTextId;
    private AnimatedIcon cutsceneCard = null;
    /**
     * First text line shown in the cutscene panel. A confirm adds 3 while more lines remain.
     */
    private int cutsceneTextLine = 0;
    /**
     * Cutscene requested while another one plays, or -1. tick starts it once the letterbox has
     * finished closing.
     */
    private int queuedCutscene = -1;
    /**
     * Letterbox animation: letterboxProgress runs from 0 to letterboxTotal (500 ticks) while the
     * bar size moves from letterboxFrom to letterboxTarget.
     */
    private boolean letterboxActive;
    private int letterboxProgress;
    private int letterboxTotal;
    private int letterboxTarget;
    private int letterboxFrom;
    /**
     * Stops tick from refreshing the soft keys on every frame while a cutscene waits for input.
     */
    private boolean waitKeysShown = false;
    /**
     * Items of the options menu, rebuilt each time state 12 is applied.
     */
    private short[] optionMenuItems;

    /**
     * Levels are told apart by the map id in column 5 of levelTable, not by their index. Map 53
     * enables the countdown, attempt and target logic in updatePlay and drawTopBar.
     */
    public static boolean isChallengeLevel(int level) {
        int levelType = levelTable[level][5];
        if (levelType == 53) {
            return true;
        }
        return false;
    }

    /**
     * Map 55 enables the falling particles, the tiled background, the segment timer and the grab
     * logic.
     */
    private static boolean isDescentLevel(int level) {
        int levelType = levelTable[level][5];
        if (levelType == 55) {
            return true;
        }
        return false;
    }

    /**
     * True only when the level's map id is 60.
     */
    public static boolean isMap60Level(int level) {
        int levelType = levelTable[level][5];
        if (levelType == 60) {
            return true;
        }
        return false;
    }

    /**
     * True only when the level's map id is 59. spawnSegmentEntities then moves the player to each
     * segment's spawn point, facing 1.
     */
    private static boolean isMap59Level(int level) {
        int levelType = levelTable[level][5];
        if (levelType == 59) {
            return true;
        }
        return false;
    }

    public final long getElapsedTime() {
        return elapsedTime;
    }

    public static final int levelCount() {
        return levelTable.length;
    }

    /**
     * Column 10 of levelTable. The table holds -1 and -2, which the constructor and drawTopBar use
     * to choose frames and layout.
     */
    public static final int getPlayerType(int level) {
        return levelTable[level][10];
    }

    /**
     * Reads the table directly, so unlike getPlayerTypeOrDemo it does not return -5 in demo mode.
     */
    public final int getCurrentPlayerType() {
        return levelTable[super.owner.getLevel()][10];
    }

    public final int getSegmentIndex() {
        return segmentIndex;
    }

    public final TileMap getCurrentMap() {
        return currentMap;
    }

    public final Actor getPlayer() {
        return player;
    }

    public final Actor[] getActors() {
        return actors;
    }

    public final GameObject[] getObjects() {
        return objects;
    }

    /**
     * Pre-increments attempts and rebuilds the static label from the new value, so the HUD shows
     * the count including this call.
     */
    public final void countAttempt() {
        attemptLabel = TextLabel.fromString(String.valueOf(++attempts), 0);
    }

    public final boolean isGrabbing() {
        if (grabbedObject != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets the static play-area sizes from the display, then picks the top-bar frame and life icon
     * from the player type: -1, -2, or any other value, which includes the demo value -5.
     * drawTopBar and render read these fields later.
     */
    public GameplayScreen(ResourceManager dataManager, int index) {
        super(dataManager, index);
        SpriteBank gfx = dataManager.getSpriteBank();
        // Example: a 240 by 320 display gives a 240 by 270 play area, halfHeight 135 and
        // panelHeight 108.
        screenHeight = dataManager.getHeight() - 16 - 34;
        screenWidth = dataManager.getWidth();
        halfHeight = screenHeight >> 1;
        halfWidth = screenWidth >> 1;
        panelHeight = screenHeight * 40 / 100;
        int playerType;
        if ((playerType = getPlayerTypeOrDemo()) == -1) {
            titleFrame = 396;
            lifeIconFrame = 48;
        } else if (playerType == -2) {
            titleFrame = 398;
            lifeIconFrame = 49;
        } else {
            titleFrame = 399;
            lifeIconFrame = 50;
        }
        lifeIconWidth = gfx.getWidth(lifeIconFrame, 0);
        cutsceneCard = new AnimatedIcon(gfx);
    }

    /**
     * Each entry restarts loading from progress 0 and allocates room for 16 hit boxes. State 1 is
     * applied at once rather than on the next tick, so the description text and the arrows exist
     * before the first render.
     */
    public final void onEnter() {
        exitPending = false;
        loadProgress = 0;
        hitBoxes = new int[96];
        hitBoxSources = new Entity[16];
        requestState(1);
        applyPendingState();
    }

    /**
     * When play is running with no menu open, the pause menu opens here, so play does not continue
     * until the player resumes it.
     */
    public final void start() {
        if (state == 3 && !pauseMenuOpen) {
            showPauseMenu();
        }
    }

    /**
     * Passes -4 to stopSounds.
     */
    public final void stop() {
        super.owner.stopSounds(-4);
    }

    /**
     * Draws the loading panel until isActive becomes true. After that it draws by state, layering
     * the map, sprites, top bar, overlays and the bottom soft-key bar.
     */
    public final void render(Graphics graphics) {
        if (!isActive()) {
            // loading screen with level title, description and progress bar
            ResourceManager resources;
            SpriteBank gfx = (resources = super.owner).getSpriteBank();
            boolean demo = resources.isDemoMode();
            int[] row;
            int titleId = (row = levelTable[resources.getLevel()])[0];
            int pictureId = row[2];
            int width = resources.getWidth();
            int height = resources.getHeight();
            int pictureW = gfx.getWidth(pictureId, 0);
            int pictureH = gfx.getHeight(pictureId, 0);
            // Layout example for a 240 by 320 display: the progress bar is 180 wide at x 30, the
            // panel is 278 tall starting at y 12, and the bar sits at y 304.
            int barW = width * 3 >> 2;
            int panelX = width - pictureW >> 1;
            int panelH = height - 11 - 9 - 20 - 2;
            int panelRight = panelX + pictureW;
            int pictureBottom = pictureH + 38;
            int barX = width - barW >> 1;
            int barY = height - 9 - 7;
            int textY = pictureBottom + 5;
            int innerH = panelH - (pictureBottom - 12) - 1;
            int promptY = barY - 2;
            int midY;
            // In demo mode the picture is centred vertically around midY in the space under the
            // title strip, and no description is drawn. demoLineY is the line under the picture.
            int demoLineY = (midY = 37 + (innerH >> 1)) + pictureH + 1;
            gfx.setColor(graphics, 0);
            graphics.fillRect(0, 0, width, height);
            gfx.setColor(graphics, 41);
            graphics.fillRect(panelX, 12, pictureW, panelH);
            gfx.setColor(graphics, 14);
            graphics.drawRect(panelX - 1, 11, pictureW + 1, panelH + 1);
            graphics.drawLine(panelX, 22, panelRight, 22);
            graphics.drawLine(panelX, 37, panelRight, 37);
            if (demo) {
                graphics.drawLine(panelX, midY, panelRight, midY);
                graphics.drawLine(panelX, demoLineY, panelRight, demoLineY);
            } else {
                graphics.drawLine(panelX, pictureBottom, panelRight, pictureBottom);
            }
            gfx.setColor(graphics, 38);
            graphics.fillRect(panelX, 12, pictureW, 10);
            ResourceManager.drawLabel(levelLabel, panelX + 5, 17, Graphics.LEFT | Graphics.VCENTER);
            gfx.setColor(graphics, 39);
            graphics.drawLine(panelX, 24, panelRight - 1, 24);
            gfx.setColor(graphics, 40);
            graphics.fillRect(panelX, 25, pictureW, 12);
            ResourceManager.drawText(titleId, width >> 1, 31, Graphics.HCENTER | Graphics.VCENTER);
            gfx.drawFrame(graphics, pictureId, 0, panelX, (demo ? midY : 37) + 1);
            if (!demo) {
                // The clip limits the description to the area under the picture, and subtracting
                // scrollPos moves the text up as the player scrolls.
                graphics.setClip(panelX, pictureBottom + 5, pictureW, innerH - 10);
                resources.drawMessage(panelX + 5, textY - this.scrollPos, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, width, height);
            }
            if (this.scrollRange != 0) {
                // Each arrow shows only while scrolling that way is still possible, or while its
                // pressed animation (395 up, 388 down) is still playing after the last step.
                if (this.scrollPos != 0 || this.scrollUpArrow.animationId == 395) {
                    this.scrollUpArrow.draw(graphics, panelRight + 3, pictureBottom + 1);
                }
                if (this.scrollPos != this.scrollRange || this.scrollDownArrow.animationId == 388) {
                    this.scrollDownArrow.draw(graphics, panelRight + 3, panelH + 12 + 1);
                }
            }
            // After loading, prompt 18 blinks. It shows while the low 10 bits of stateTimer are
            // under 512, so it is on for 512 of every 1024 ticks.
            if (this.loadProgress == 100) {
                if ((this.stateTimer & 0x3FF) < 512) {
                    ResourceManager.drawText(18, width >> 1, promptY, Graphics.BOTTOM | Graphics.HCENTER);
                    return;
                }
            } else {
                ResourceManager.drawText(7, width >> 1, promptY, Graphics.BOTTOM | Graphics.HCENTER);
                // The fill width is the progress share of barW minus 3. With barW 180 and progress
                // 50 it is 88 pixels.
                int fillW = this.loadProgress * (barW - 3) / 100;
                gfx.setColor(graphics, 14);
                graphics.drawRect(barX, barY, barW, 7);
                gfx.setColor(graphics, 41);
                graphics.fillRect(barX + 1, barY + 1, barW - 1, 6);
                gfx.setColor(graphics, 38);
                graphics.fillRect(barX + 2, barY + 2, fillW, 4);
            }
            return;
        }
        ResourceManager resources = super.owner;
        int barTop = super.owner.getHeight() - 16;
        int width = super.owner.getWidth();
        // The 16-pixel strip at the bottom is cleared first in every state, and drawHud paints
        // over it later.
        graphics.setColor(0);
        graphics.fillRect(0, barTop, width, 16);
        switch (state) {
        case 3:
        case 5:
        case 7:
            drawMapLayer(graphics);
            drawSprites(graphics);
            drawTopBar(graphics);
            // On descent levels the sign is drawn just below the top bar. It shows only while
            // signTimer is positive and stateTimer modulo 800 is above 400.
            if (isDescentLevel(resources.getLevel())) {
                SpriteBank gfx;
                int signH = (gfx = super.owner.getSpriteBank()).getHeight(this.signFrame, 0);
                int signX = super.owner.getWidth() >> 1;
                int signY = signH + 34;
                if (this.signTimer > 0 && this.stateTimer % 800 > 400) {
                    gfx.drawFrame(graphics, this.signFrame, 0, signX, signY);
                }
            }
            if (pauseMenuOpen) {
                resources.drawDimOverlay(graphics);
                MenuScreen.drawMenu(graphics, pauseMenuItems);
            }
            // In state 5 both letterbox bars are drawn. In other states, a letterbox that is still
            // animating draws only its bottom bar here.
            if (state == 5) {
                drawLetterbox(graphics);
            } else if (letterboxActive) {
                int barSize = getLetterboxSize();
                graphics.setColor(0);
                graphics.fillRect(0, super.owner.getHeight() - barSize,
                        super.owner.getWidth(), barSize);
            }
            drawHud(graphics);
            if (state == 5) {
                // The message panel appears only once the bars are fully open, and it covers the
                // top panelHeight pixels. A playing card icon sits at the right edge, and the text
                // moves left by half the card's width.
                if (isLetterboxDone()) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, super.owner.getWidth(), this.panelHeight);
                    MenuScreen.drawPanel(graphics, 8, 8, super.owner.getWidth() - 16,
                            this.panelHeight - 16);
                    int panelMidY = this.panelHeight >> 1;
                    int textX = super.owner.getTextX();
                    if (this.cutsceneCard.playing) {
                        SpriteBank gfx = super.owner.getSpriteBank();
                        textX -= gfx.getWidth(this.cutsceneCard.animationId, 0) >> 1;
                        this.cutsceneCard.draw(graphics, super.owner.getWidth() - 10, panelMidY);
                    }
                    super.owner.drawMessage(textX, panelMidY, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            }
            break;
        case 4: {
            // The cutscene view is clipped to the play area between the top bar and the bottom
            // bar.
            graphics.setClip(0, 34, resources.getWidth(), resources.getHeight() - 34 - 16);
            this.drawMapLayer(graphics);
            TileObject current = this.cutscene.getCurrentScene();
            // Each scene decides whether ordinary sprites and the player are drawn. The player is
            // drawn here on its own because drawSprites leaves it out during cutscenes.
            if (current.showSprites) {
                this.drawSprites(graphics);
            }
            if (this.cutscene.getCurrentScene().showPlayer) {
                this.player.draw(graphics);
            }
            TileMap tileMap;
            // offX and offY turn the map's 16.16 scroll into a screen offset, including the map's
            // view origin below the top bar.
            int offX = -((tileMap = this.currentMap).scrollX >> 16);
            int offY = -(tileMap.scrollY >> 16) + tileMap.viewOrigin;
            TileGroup anim = this.cutscene;
            int timeNow = anim.time - anim.startTime;
            TileObject scene = anim.getCurrentScene();
            // Each scene part is a row of 10 values in scene.parts: 2 and 3 the start position, 4
            // and 5 the end position, 6 the start time, 7 the move duration, 8 the fade time, and
            // 9 a value that playCutscene resets to -1.
            for (int idx = 0; idx < scene.partCount; idx++) {
                boolean drawIt = false;
                if (scene.isPartActive(idx)) {
                    int partBase = idx * 10;
                    int startT = scene.parts[partBase + 6];
                    int dur = scene.parts[partBase + 7];
                    int fade = scene.parts[partBase + 8];
                    int rel = timeNow - startT;
                    // A part whose start, duration and fade reach the scene's duration stays drawn
                    // for the rest of the scene. Any other part is drawn only while timeNow minus
                    // startT is below its duration plus fade.
                    if (startT + dur + fade >= scene.duration) {
                        drawIt = true;
                    } else if (rel < dur + fade) {
                        drawIt = true;
                    }
                }
                if (drawIt) {
                    int posX;
                    if (idx >= 0 && idx < scene.partCount) {
                        int partBase = idx * 10;
                        int fromX = scene.parts[partBase + 2];
                        int toX = scene.parts[partBase + 4];
                        int startT;
                        int span = (startT = scene.parts[partBase + 6]) + scene.parts[partBase + 7];
                        // frac is the 16.16 share of the way from startT to startT plus the
                        // duration, and the position is a linear blend. With fromX 10, toX 50 and
                        // frac 32768 (one half), posX is 30.
                        int frac = FixedMath.ratio(startT << 16, span << 16, timeNow << 16);
                        posX = FixedMath.multiply(fromX << 16, 65536 - frac) + FixedMath.multiply(toX << 16, frac) >> 16;
                    } else {
                        posX = -1;
                    }
                    int posY;
                    if (idx >= 0 && idx < scene.partCount) {
                        int partBase = idx * 10;
                        int fromY = scene.parts[partBase + 3];
                        int toY = scene.parts[partBase + 5];
                        int startT;
                        int span = (startT = scene.parts[partBase + 6]) + scene.parts[partBase + 7];
                        int frac = FixedMath.ratio(startT << 16, span << 16, timeNow << 16);
                        posY = FixedMath.multiply(fromY << 16, 65536 - frac) + FixedMath.multiply(toY << 16, frac) >> 16;
                    } else {
                        posY = -1;
                    }
                    SpriteBank animGfx = anim.spriteBank;
                    AnimatedIcon part = anim.icons[idx];
                    int drawY = posY + offY;
                    int drawX = posX + offX;
                    animGfx.drawFrame(graphics, part.animationId, part.frame, drawX, drawY);
                }
            }
            graphics.setClip(0, 0, resources.getWidth(), resources.getHeight() - 16);
            int sceneTime = anim.time - anim.startTime;
            int tintLevel;
            // Fades are rows of 6 values: 0 the full tint, 1 the start time, 2 the ramp-up, 3 the
            // hold, 4 the ramp-down and 5 a mode; any nonzero mode gives no tint. Only the first
            // fade whose window contains sceneTime is used. Example: full 200, start 0 and ramp-up
            // 100 give 100 at time 50, and 200 during the hold.
            findFade: {
                if (scene.fadeCount > 0) {
                    for (int k = 0; k < scene.fadeCount; k++) {
                        int fadeBase = k * 6;
                        int fadeStart = scene.fades[fadeBase + 1];
                        int rampUp = scene.fades[fadeBase + 2];
                        int hold = scene.fades[fadeBase + 3];
                        int rampDown = scene.fades[fadeBase + 4];
                        if (sceneTime >= fadeStart && sceneTime < fadeStart + rampUp + hold + rampDown) {
                            int mode = scene.fades[fadeBase + 5];
                            int full = scene.fades[fadeBase];
                            int result;
                            if (mode != 0) {
                                result = 0;
                            } else if (sceneTime >= fadeStart + rampUp + hold) {
                                result = full - (sceneTime - fadeStart - rampUp - hold) * full / rampDown;
                            } else if (sceneTime >= fadeStart + rampUp) {
                                result = full;
                            } else {
                                result = (sceneTime - fadeStart) * full / rampUp;
                            }
                            tintLevel = result;
                            break findFade;
                        }
                    }
                }
                tintLevel = 0;
            }
            if (tintLevel > 0) {
                // The subtraction binds before the mask, so shade is (255 - tintLevel) & 0xFF,
                // used for all three channels to make a grey. A tint of 100 gives shade 155, which
                // is colour 0x9B9B9B.
                int shade = 255 - tintLevel & 0xFF;
                resources.fillTint(graphics, resources.getWidth(), resources.getHeight(),
                        shade << 16 | shade << 8 | shade);
            }
            if (this.letterboxActive) {
                this.drawLetterbox(graphics);
            }
            // Text is shown only after the bars finish opening, and only for a scene text id other
            // than -1 and 0.
            if (this.state == 4 && this.isLetterboxDone() && this.cutscene.getTextId() != -1
                    && this.cutscene.getTextId() != 0) {
                graphics.setColor(0);
                MenuScreen.drawPanel(graphics, 8, 8, resources.getWidth() - 16, this.panelHeight - 16);
                int gap = (TextUtil.getFontHeight() >> 1) - 1;
                int cardY;
                int cardTextY = (cardY = this.panelHeight >> 1) + gap;
                int textX = resources.getTextX();
                if (this.cutsceneCard.playing) {
                    SpriteBank gfx = resources.getSpriteBank();
                    int cardFrame = this.cutsceneCard.animationId;
                    int halfCardW = gfx.getWidth(cardFrame, 0) >> 1;
                    int cardX;
                    // A card equal to the player's titleFrame sits at the left edge, with the text
                    // shifted right by half the card's width. Any other card sits at the right
                    // edge, with the text shifted left.
                    if (cardFrame == this.titleFrame) {
                        cardX = halfCardW + 8;
                        textX += halfCardW;
                    } else {
                        cardX = resources.getWidth() - 8 - halfCardW;
                        textX -= halfCardW;
                    }
                    this.cutsceneCard.draw(graphics, cardX, cardY);
                }
                int scrollH;
                // At most 3 lines are shown, starting at cutsceneTextLine. handleInput advances by
                // 3, so each press shows the next page.
                if ((scrollH = resources.getTextLineCount() - this.cutsceneTextLine) > 3) {
                    scrollH = 3;
                }
                resources.drawTextLines(textX, cardTextY, Graphics.HCENTER | Graphics.VCENTER, this.cutsceneTextLine, scrollH);
            }
            // The clip is narrowed to the bottom bar for drawHud, then restored to the whole
            // screen.
            graphics.setClip(0, resources.getHeight() - 16, resources.getWidth(), 16);
            this.drawHud(graphics);
            graphics.setClip(0, 0, resources.getWidth(), resources.getHeight());
            break;
        }
        // The help, options and dialog states draw the game dimmed behind their content. The
        // dialog draws a black screen instead when the pause menu is closed, as after
        // triggerGameOver.
        case 11:
            drawMapLayer(graphics);
            drawSprites(graphics);
            resources.drawDimOverlay(graphics);
            drawTopBar(graphics);
            drawHud(graphics);
            resources.drawScrollText(graphics, 24);
            return;
        case 12:
            drawMapLayer(graphics);
            drawSprites(graphics);
            resources.drawDimOverlay(graphics);
            drawTopBar(graphics);
            drawHud(graphics);
            MenuScreen.drawToggleMenu(graphics, optionMenuItems, false);
            return;
        case 13:
            if (pauseMenuOpen) {
                drawMapLayer(graphics);
                drawSprites(graphics);
                resources.drawDimOverlay(graphics);
                drawTopBar(graphics);
                drawHud(graphics);
            } else {
                resources.getSpriteBank().setColor(graphics, 0);
                graphics.fillRect(0, 0, resources.getWidth(), resources.getHeight());
            }
            MenuScreen.showDialog(graphics, dialogTitleId);
            drawHud(graphics);
            return;
        default:
            break;
        }
    }

    /**
     * Input is routed by the pause menu first, then by state, and a busy owner drops all input.
     * Key masks match the consumeKey values: 0x1020 (4128) selects, 0x2004 (8196) moves to the
     * previous item and 0x4100 (16640) to the next.
     */
    public final void handleInput(int keys, int action) {
        ResourceManager res;
        if ((res = super.owner).isBusy()) {
            return;
        }
        if (pauseMenuOpen) {
            // In help, action 3 returns to play, and any other input scrolls the text.
            if (state == 11) {
                if (action == 3) {
                    ResourceManager.clearPressedKeys();
                    requestState(3);
                    return;
                }
                super.owner.scrollText(keys);
                return;
            }
            if (state != 13) {
                if (state == 12) {
                    if (action == 3) {
                        ResourceManager.clearPressedKeys();
                        requestState(3);
                        return;
                    }
                    // Without a select action or select key, only previous and next navigation is
                    // handled, and the method returns without checking the menu item.
                    if (action != 5 && (keys & 0x1020) == 0) {
                        if ((keys & 0x2004) != 0) {
                            ResourceManager.consumeKey(8196);
                            MenuScreen.selectPrevious(optionMenuItems);
                            return;
                        }
                        if ((keys & 0x4100) != 0) {
                            ResourceManager.consumeKey(16640);
                            MenuScreen.selectNext(optionMenuItems);
                        }
                        return;
                    }
                    ResourceManager.clearPressedKeys();
                    ResourceManager.consumeKey(4128);
                    // Items 45, 46 and 47 toggle sound, vibration and hints. Turning sound on or
                    // off plays sound 11 afterwards, and the vibration toggle calls vibrate(400).
                    switch (MenuScreen.getSelectedItem(optionMenuItems)) {
                    case 45: {
                        SoundPlayer sound = super.owner.getSoundPlayer();
                        sound.setEnabled(!sound.isEnabled());
                        sound.play(11);
                        return;
                    }
                    case 46:
                        super.owner.setVibrationOn(!super.owner.isVibrationOn());
                        super.owner.vibrate(400);
                        return;
                    case 47:
                        super.owner.setHintsOn(!super.owner.isHintsOn());
                        break;
                    default:
                        break;
                    }
                    return;
                }
                // In the pause menu, action 3 closes the menu. A selection then maps items to
                // states: 23 options, 24 help, 40 resume, and 41 or 44 a confirmation dialog.
                if (action == 3) {
                    ResourceManager.clearPressedKeys();
                    hidePauseMenu();
                }
                if (action == 5 || (keys & 0x1020) != 0) {
                    ResourceManager.clearPressedKeys();
                    ResourceManager.consumeKey(4128);
                    switch (MenuScreen.getSelectedItem(pauseMenuItems)) {
                    case 23:
                        requestState(12);
                        break;
                    case 24:
                        requestState(11);
                        break;
                    case 40:
                        hidePauseMenu();
                        break;
                    case 41:
                        requestState(13);
                        // The dialog fields are set after requestState(13) but before the next
                        // tick, which is when applyPendingState reads dialogBodyId.
                        noChoice = 2;
                        yesChoice = 1;
                        dialogTitleId = 41;
                        dialogBodyId = 33;
                        break;
                    case 44:
                        requestState(13);
                        noChoice = 2;
                        yesChoice = 0;
                        dialogTitleId = 31;
                        dialogBodyId = 34;
                        break;
                    default:
                        break;
                    }
                }
                if ((keys & 0x2004) != 0) {
                    ResourceManager.consumeKey(8196);
                    MenuScreen.selectPrevious(pauseMenuItems);
                }
                if ((keys & 0x4100) != 0) {
                    ResourceManager.consumeKey(16640);
                    MenuScreen.selectNext(pauseMenuItems);
                }
                return;
            }
        } else {
            switch (state) {
            case 1: {
                int range = scrollRange;
                // In state 1, the previous and next keys scroll the description by one line
                // height, clamped to 0 and scrollRange. They also start the one-shot pressed
                // animation of the matching arrow.
                if ((keys & 0x2004) != 0 && range != 0) {
                    if (scrollPos != 0) {
                        scrollPos -= TextUtil.getLineHeight();
                        if (scrollPos < 0) {
                            scrollPos = 0;
                        }
                        scrollUpArrow.start(395, true, false);
                    }
                } else if ((keys & 0x4100) != 0 && range != 0) {
                    if (scrollPos != range) {
                        scrollPos += TextUtil.getLineHeight();
                        if (scrollPos > range) {
                            scrollPos = range;
                        }
                        scrollDownArrow.start(388, true, false);
                    }
                } else if (loadProgress == 100 && keys != 0 && keys != 524288) {
                    // Once loading reaches 100, any key other than 524288 starts the level. The
                    // screen becomes active and the fade ends. The entry cutscene plays if the
                    // first segment has one, otherwise play starts. Loading sounds stop, and the
                    // level's first resource is activated in the sprite bank.
                    active = true;
                    res.endFade();
                    if (!playEntryCutscene()) {
                        requestState(3);
                    }
                    res.getSoundPlayer().stopAll();
                    int stateRow = levelTable[res.getLevel()][3];
                    res.getSpriteBank().activate(stateRow);
                }
                // Key state is cleared after every state-1 input, so the key that started the
                // level is not also seen as a game key.
                ResourceManager.clearPressedKeys();
                ResourceManager.clearKeyQueue();
                return;
            }
            case 3: {
                // Actions 1 and 3 open the pause menu with its selection reset. Any other input
                // goes to the player as key bits.
                if (action != 3 && action != 1) {
                    // Keys are zeroed after the challenge countdown ends and while the boss is
                    // hurt or dying. The player still gets the call, but with no keys.
                    if (isChallengeLevel(res.getLevel()) && countdownOver) {
                        keys = 0;
                    }
                    if (boss != null && (boss.isHurt() || boss.isDying())) {
                        keys = 0;
                    }
                    player.handleInput(keys);
                    return;
                }
                ResourceManager.clearPressedKeys();
                showPauseMenu();
                MenuScreen.resetSelection(pauseMenuItems);
                return;
            }
            case 4:
                // Action 9 skips the cutscene: endCutscene runs, the camera snaps to its target,
                // and play is applied at once unless the state is 2.
                if (action == 9) {
                    ResourceManager.clearPressedKeys();
                    endCutscene();
                    updateCamera();
                    if (state != 2) {
                        requestState(3);
                        applyPendingState();
                        return;
                    }
                    return;
                }
                // Only action 2 or the select keys continue. While the scene waits, each press
                // pages the text 3 lines at a time, and after the last page it resumes the
                // cutscene at speed 1.
                if (action != 2 && (keys & 0x1020) == 0) {
                    return;
                }
                ResourceManager.clearPressedKeys();
                ResourceManager.consumeKey(4128);
                waitKeysShown = false;
                if (cutscene.isWaiting()) {
                    if (res.getTextLineCount() - cutsceneTextLine > 3) {
                        cutsceneTextLine += 3;
                    } else {
                        cutscene.speed = 1;
                        cutscene.nextScene();
                    }
                    refreshSoftKeys();
                    return;
                }
                return;
            case 5:
                // Action 4 or the select keys close the message letterbox and return to play.
                if (action != 4 && (keys & 0x1020) == 0) {
                    return;
                }
                ResourceManager.clearPressedKeys();
                ResourceManager.consumeKey(4128);
                closeLetterbox();
                requestState(3);
                return;
            case 13:
                break;
            default:
                return;
            }
        }
        // dialog confirmation (state 13)
        // Action 8 picks noChoice. Action 7 or confirm picks yesChoice. Choice 0 opens a message, 1
        // restarts the level, and 2 returns to play.
        if (action == 8 || action == 7 || (keys & 0x1020) != 0) {
            byte choice = action == 8 ? noChoice : yesChoice;
            ResourceManager.clearPressedKeys();
            ResourceManager.consumeKey(4128);
            switch (choice) {
            case 0:
                showMessage(-1);
                return;
            case 1:
                hidePauseMenu();
                resetLevel();
                if (!playEntryCutscene()) {
                    break;
                }
                return;
            case 2:
                break;
            default:
                return;
            }
            requestState(3);
        }
    }

    /**
     * Key releases reach the player only during play.
     */
    public final void releaseKeys(int bits) {
        if (state == 3) {
            player.handleKeyRelease(bits);
        }
    }

    public final void tick(int ticks) {
        ResourceManager res = super.owner;
        // stateTimer counts every tick, including during loading, for the blinking prompt.
        this.stateTimer += ticks;
        if (!isActive()) {
            // level loading, done in small steps
            // Loading advances one step per 64 ticks. Progress moves 0, 5, 10, 15, 20, 25, then 25
            // to 95 with the resources, then 100.
            if (this.loadCooldown <= 0 && this.loadProgress < 100) {
                SpriteBank gfx = res.getSpriteBank();
                int level = res.getLevel();
                ResourceManager.yieldBetweenSteps();
                if (this.loadProgress < 5) {
                    int firstResource;
                    // A level with -1 here skips the step. A failed load leaves progress below 5,
                    // so the load is tried again after the next cooldown.
                    if ((firstResource = levelTable[level][3]) == -1) {
                        this.loadProgress = 5;
                    } else if (gfx.load(res.getResources(), firstResource)) {
                        this.loadProgress = 5;
                    }
                } else if (this.loadProgress < 10) {
                    // The pools are filled from the top index down, and each entity is attached to
                    // this screen.
                    Actor[] actorArr = new Actor[14];
                    for (int k = 13; k >= 0; k--) {
                        Actor actor;
                        (actor = new Actor(gfx)).attach(this);
                        actorArr[k] = actor;
                    }
                    this.actors = actorArr;
                    // The player is the last slot of the actor pool, so loops over actors must
                    // skip it.
                    Actor hero = this.actors[13];
                    this.player = hero;
                    hero.setType(this.getPlayerTypeOrDemo());
                    hero.setFacing((byte) levelTable[super.owner.getLevel()][11]);
                    GameObject[] objectArr = new GameObject[32];
                    for (int k = 31; k >= 0; k--) {
                        GameObject sprite;
                        (sprite = new GameObject(gfx)).attach(this);
                        objectArr[k] = sprite;
                    }
                    this.objects = objectArr;
                    // entities holds the 14 actors followed by the 32 objects. Each entity's
                    // slot index is its position here.
                    Entity[] entityArr = new Entity[46];
                    System.arraycopy(actorArr, 0, entityArr, 0, 14);
                    System.arraycopy(objectArr, 0, entityArr, 14, 32);
                    for (int k = 45; k >= 0; k--) {
                        entityArr[k].setSlot(k);
                    }
                    this.entities = entityArr;
                    this.segmentIndex = 0;
                    this.segmentLocked = false;
                    this.loadProgress = 10;
                } else if (this.loadProgress < 15) {
                    // Tileset for both maps, loaded by the id in column 4.
                    this.tilesetImage = res.getResources().loadImage(levelTable[level][4]);
                    this.loadProgress = 15;
                } else if (this.loadProgress < 20) {
                    TileMap tm;
                    // setMapView gives the map the play-area size and the 34-pixel top offset
                    // before the map is stored.
                    setMapView(tm = new TileMap(levelTable[level][5], this.tilesetImage));
                    this.currentMap = tm;
                    this.loadProgress = 20;
                } else if (this.loadProgress < 25) {
                    int backdropId;
                    if ((backdropId = levelTable[level][6]) == -1) {
                        this.backdropMap = null;
                    } else {
                        TileMap tm;
                        setMapView(tm = new TileMap(backdropId, this.tilesetImage));
                        this.backdropMap = tm;
                    }
                    this.loadProgress = 25;
                } else if (this.loadProgress < 95) {
                    int found = 0;
                    // At most one matching resource loads per step. A failed load leaves
                    // nextResource unchanged, so the same resource is retried on the next step.
                    while (found < 1 && this.nextResource < ResourceManager.resourceCount) {
                        int pair = this.nextResource << 1;
                        int resId = ResourceManager.resourceTable[pair];
                        int resFlags = ResourceManager.resourceTable[pair + 1];
                        // The mask is column 8 combined with column 9, or with 32 in demo mode. A
                        // resource loads when its flags share a bit with the mask; others are
                        // passed over without counting toward found.
                        int flagMask = super.owner.isDemoMode() ? 32 : levelTable[level][9];
                        int tileMask = levelTable[level][8] | flagMask;
                        int retry = 0;
                        if ((resFlags & tileMask) != 0) {
                            if (res.getSpriteBank().load(res.getResources(), resId)) {
                                retry = 0;
                                found++;
                            } else {
                                retry = 1;
                            }
                        }
                        if (retry == 0) {
                            this.nextResource++;
                        } else {
                            break;
                        }
                        // Progress maps the rows handled onto 25 to 95. Example: with 140 rows,
                        // loading row 69 leaves found 1 and nextResource 70, so progress is 25 +
                        // 70 * 71 / 140 = 60.
                        this.loadProgress = 25 + 70 * (found + this.nextResource) / ResourceManager.resourceCount;
                    }
                } else {
                    // Last step: parallax factors, descent particles and timing, collectible
                    // arrays, the start state and the first camera position.
                    TileMap backdrop;
                    if ((backdrop = this.backdropMap) != null) {
                        TileMap cur = this.currentMap;
                        int rw = cur.mapWidth << 3;
                        int rh = cur.mapHeight << 3;
                        // Map widths and heights are tile counts times 8, which gives pixels.
                        ratioX = fixedRatio(screenWidth, backdrop.mapWidth << 3, rw);
                        originXOffset = computeOffset(screenWidth, ratioX);
                        ratioY = fixedRatio(screenHeight, backdrop.mapHeight << 3, rh);
                        originYOffset = computeOffset(screenHeight, ratioY);
                    }
                    boolean challenge = isChallengeLevel(res.getLevel());
                    boolean descent = isDescentLevel(res.getLevel());
                    if (descent) {
                        int width = super.owner.getWidth();
                        int height = super.owner.getHeight();
                        // Each of the 15 particles gets a frame from 31 to 37 and a random
                        // position on the screen.
                        for (int k = 0; k < this.particles.length; k += 3) {
                            int kind;
                            switch (super.owner.random(0, 6)) {
                            case 0:
                                kind = 31;
                                break;
                            case 1:
                                kind = 32;
                                break;
                            case 2:
                                kind = 33;
                                break;
                            case 3:
                                kind = 34;
                                break;
                            case 4:
                                kind = 35;
                                break;
                            case 5:
                                kind = 36;
                                break;
                            default:
                                kind = 37;
                                break;
                            }
                            short px = (short) super.owner.random(0, width);
                            short py = (short) super.owner.random(0, height);
                            this.particles[k] = kind;
                            this.particles[k + 1] = px << 16;
                            this.particles[k + 2] = py << 16;
                        }
                        this.descentMargin = 160 << 16;
                        this.descentDistance = this.currentMap.mapHeight * (8 << 16) - this.descentMargin
                                - (screenHeight << 16);
                        // Example: a map 300 tiles tall with a 270-pixel play area gives 2400 -
                        // 160 - 270 = 1970 pixels. 983040 is 15 << 16, so the distance is divided
                        // by 15, giving 131, and the duration is 131 * 1000 = 131000 ticks.
                        this.levelDuration = FixedMath.divide(this.descentDistance >> 16, 983040) * 1000;
                    }
                    // Both arrays get one slot per collectible object in the map.
                    int spawnCount = this.countCollectibles();
                    this.collected = new short[spawnCount];
                    this.savedCollected = new short[spawnCount];
                    // Animation 400 loops in the sprite bank, and drawTopBar draws it while the
                    // player is boosted.
                    res.getSpriteBank().startAnimation(400, true, true);
                    // startState comes from the base class. A value of -1 starts the level fresh
                    // through resetLevel.
                    if (this.startState != -1) {
                        this.requestState(this.startState);
                    } else {
                        this.resetLevel();
                    }
                    this.updateCamera();
                    if (challenge) {
                        int[] pos = new int[2];
                        // The drop offset is the y of the first point of sprite 72, frame 0.
                        gfx.getPoint(pos, 72, 0, 0);
                        targetDropOffset = pos[1] << 16;
                    }
                    this.loadProgress = 100;
                }
                if (this.loadProgress < 100) {
                    // Steps run 64 ticks apart. The huge value set after completion keeps the step
                    // branch from running again.
                    this.loadCooldown = 64;
                } else {
                    this.loadCooldown = Integer.MAX_VALUE;
                }
            } else {
                this.loadCooldown -= ticks;
            }
            SoundPlayer sound;
            // During loading, sound 1 is reloaded from resource 99 and restarted whenever it is
            // not playing.
            if (!(sound = super.owner.getSoundPlayer()).isPlaying(1)) {
                sound.load(1, 99);
                sound.play(1);
            }
            // After a pressed animation ends, each arrow returns to its looping idle animation,
            // 394 or 387.
            if (this.scrollUpArrow.playing) {
                this.scrollUpArrow.update(ticks);
            } else {
                this.scrollUpArrow.start(394, true, true);
            }
            if (this.scrollDownArrow.playing) {
                this.scrollDownArrow.update(ticks);
                return;
            }
            this.scrollDownArrow.start(387, true, true);
            return;
        }
        // Pending states are applied at the start of a frame, before any update, so a state
        // requested during the previous frame takes effect now.
        if (pendingState != -1) {
            applyPendingState();
        }
        // slow motion while the player or the boss is dying
        if (state == 3 && slowMotionTime < 2000 && (this.player.isHurt() || this.player.isDying()
                || boss != null && (boss.isHurt() || boss.isDying()))) {
            // While the player or the boss is hurt or dying, time runs at one sixteenth speed,
            // with at least 1 tick per frame, until 2000 real ticks have passed in this life.
            // Example: 40 ticks become 2.
            slowMotionTime += ticks;
            ticks = Math.max(ticks >> 4, 1);
        }
        // Sprite bank animations use the ticks after any slow-motion reduction.
        res.getSpriteBank().update(ticks);
        // A state set through fadeToState waits until input is unlocked and a frame is ready. Only
        // then is it applied and the fade ended, so the fade covers the switch.
        if (!res.isBusy() && res.isFrameReady() && fadeState != 0) {
            requestState(fadeState);
            res.endFade();
            fadeState = 0;
            return;
        }
        // When a closing letterbox finishes, it is switched off, and only then does a queued
        // cutscene start.
        if (letterboxActive) {
            if (letterboxActive && !this.isLetterboxDone()) {
                this.letterboxProgress += ticks;
                if (this.letterboxProgress >= this.letterboxTotal) {
                    this.letterboxProgress = this.letterboxTotal;
                    if (this.letterboxTarget == 0) {
                        this.letterboxActive = false;
                        if (this.queuedCutscene != -1) {
                            this.playCutscene(this.queuedCutscene);
                            this.queuedCutscene = -1;
                        }
                    }
                }
            }
        }
        switch (state) {
        case 3:
            updatePlay(ticks);
            return;
        case 4: {
            this.cutsceneCard.update(ticks);
            TileGroup anim = this.cutscene;
            if (!anim.isFinished()) {
                // Scene time advances by ticks times speed, but not while a scene waits for input.
                // A waiting scene that is no longer running is moved on at once.
                int step = ticks * anim.speed;
                if (anim.isWaiting()) {
                    if (!anim.running) {
                        anim.nextScene();
                    }
                } else {
                    anim.time += step;
                }
                anim.update(step);
            }
            // A waiting scene at speed 1 or less with text shows the continue soft key once and
            // waits for handleInput. Any other waiting scene is moved on at speed 1.
            if (anim.isWaiting() && this.state == 4) {
                if (anim.speed <= 1 && this.cutsceneTextId != 0) {
                    if (!this.waitKeysShown) {
                        this.refreshSoftKeys();
                        this.waitKeysShown = true;
                    }
                } else {
                    anim.speed = 1;
                    anim.nextScene();
                }
            }
            // The card icon follows the scene's icon id. It restarts only when the id changes or
            // the icon has stopped playing.
            int cardId = anim.getIconId();
            if (!this.cutsceneCard.playing || this.cutsceneCard.animationId != cardId) {
                if (cardId == -1) {
                    this.cutsceneCard.playing = false;
                } else {
                    this.cutsceneCard.start(cardId, true, true);
                }
            }
            // A new text id rewraps the message to the screen width minus 20 pixels, minus the
            // card width if there is a card. The text then starts again from its first line.
            if (this.cutsceneTextId != anim.getTextId()) {
                this.cutsceneTextId = anim.getTextId();
                if (this.cutsceneTextId != -1) {
                    int scrollLimit = super.owner.getWidth() - 20;
                    if (cardId != -1) {
                        scrollLimit -= super.owner.getSpriteBank().getWidth(cardId, 0);
                    }
                    super.owner.setMessage(this.cutsceneTextId, scrollLimit);
                    this.cutsceneTextLine = 0;
                    this.refreshSoftKeys();
                }
            }
            // The camera keeps clear of letterbox bars that reach past the top and bottom HUD
            // strips.
            anim.bottomInset = this.getBottomInset() - this.getTopInset();
            int rawX = anim.time - anim.startTime;
            // Camera positions come from the current scene, or from the last scene once the
            // cutscene is finished, at the time since the cutscene's start. They are then clamped
            // as in play.
            int tileX = anim.isFinished() ? anim.scenes[anim.scenes.length - 1].getCameraX(rawX)
                    : anim.scenes[anim.sceneIndex].getCameraX(rawX);
            int rawY = anim.time - anim.startTime;
            int tileY = anim.isFinished() ? anim.scenes[anim.scenes.length - 1].getCameraY(rawY, anim.bottomInset)
                    : anim.scenes[anim.sceneIndex].getCameraY(rawY, anim.bottomInset);
            this.segmentTime += ticks;
            this.clampCamera(tileX << 16, tileY << 16);
            // The cutscene ends when it finishes, or when the last scene is waiting, but only
            // while the state is still 4.
            if ((anim.isFinished() || anim.sceneIndex >= anim.scenes.length - 1 && anim.isWaiting())
                    && this.state == 4) {
                this.endCutscene();
            }
            return;
        }
        case 7:
            updatePlay(ticks);
            // After the 500-tick penalty the player loses one health point. If health remains, the
            // player is placed back with 1500 ticks of invulnerability and play resumes. Otherwise
            // onHit(1) is applied with the player as its own source.
            if (fallPenaltyTimer > 0) {
                fallPenaltyTimer -= ticks;
                if (fallPenaltyTimer <= 0) {
                    Actor playerSprite;
                    int health;
                    if ((health = (playerSprite = this.player).getHealth() - 1) > 0) {
                        resetPlayerState(isDescentLevel(res.getLevel()));
                        requestState(3);
                        playerSprite.setInvulnerableTime(1500);
                        playerSprite.setHealth(health);
                        updateCamera();
                        return;
                    }
                    playerSprite.onHit(1, playerSprite);
                    requestState(3);
                    return;
                }
            }
            break;
        case 11:
            res.updateScrollText(ticks);
            break;
        default:
            break;
        }
    }

    /**
     * Returns (backdrop - view) / (map - view) in 16.16. This is how far the backdrop scrolls for each unit
     * of camera travel, so the backdrop spans its width exactly while the map spans its own.
     * Example: a 240 px view, a 480 px backdrop and a 960 px map give 240 / 720, which is about
     * 21845 (one third).
     */
    private static int fixedRatio(int view, int backdrop, int map) {
        return FixedMath.divide(backdrop - view << 16, map - view << 16);
    }

    /**
     * Returns view * (1 - ratio) / 2 in 16.16. Together with the ratio, this makes the backdrop's left
     * edge meet the map's left edge. At camX = halfWidth, the scroll is ratio*h + h*(1 - ratio) -
     * h = 0.
     */
    private static int computeOffset(int view, int ratio) {
        return (view << 15) - (view * ratio >> 1);
    }

    /**
     * Demo mode uses player type -5 whatever the level table says.
     */
    private int getPlayerTypeOrDemo() {
        if (super.owner.isDemoMode()) {
            return -5;
        }
        return levelTable[super.owner.getLevel()][10];
    }

    /**
     * Requesting the current state does nothing. Otherwise the state is only recorded and tick
     * applies it next frame. The exception is refreshSoftKeys, which applies changes into state 7,
     * and from 7 back to 3, at once.
     */
    private void requestState(int newState) {
        if (state == newState) {
            return;
        }
        pendingState = newState;
        refreshSoftKeys();
    }

    /**
     * Applying a state resets stateTimer and clears all queued and pressed keys, so no input
     * carries across a state change. It then runs the setup for the new state.
     */
    private void applyPendingState() {
        ResourceManager res = super.owner;
        state = pendingState;
        stateTimer = 0;
        pendingState = -1;
        ResourceManager.clearKeyQueue();
        ResourceManager.clearPressedKeys();
        switch (state) {
        case 1: {
            pauseMenuOpen = false;
            scrollUpArrow = new AnimatedIcon(res.getSpriteBank());
            scrollUpArrow.start(394, true, true);
            scrollDownArrow = new AnimatedIcon(res.getSpriteBank());
            scrollDownArrow.start(387, true, true);
            SpriteBank gfx = res.getSpriteBank();
            int[] row;
            int descriptionId = (row = levelTable[res.getLevel()])[1];
            int pictureId = row[2];
            // The label is the level word (text 74) followed by the one-based level number, in the
            // same font.
            TextLabel levelWord = TextUtil.getText(74, null);
            TextLabel levelNumber = TextLabel.fromString(String.valueOf(res.getLevel() + 1), levelWord.getFont());
            if (levelLabelBuffer == null) {
                levelLabelBuffer = TextLabel.withCapacity(levelWord.length() + 16, levelWord.getFont());
            }
            levelLabelBuffer.clear();
            levelLabel = (levelLabelBuffer = levelLabelBuffer.append(levelWord).append(levelNumber)).copy();
            res.setMessage(descriptionId, gfx.getWidth(pictureId, 0) - 20);
            // maxY is the height left for the description, and scrollRange is how much taller the
            // text is. Example: a 320-pixel display with a 100-pixel picture gives maxY 141.
            // Fifteen lines of 12 pixels with 2 pixels of leading give 178, so scrollRange is 37.
            int maxY = res.getHeight() - 69 - gfx.getHeight(pictureId, 0) - 10;
            int range;
            if ((range = res.getTextLineCount() * TextUtil.getLineHeight() - TextUtil.getLeading()) > maxY
                    && !res.isDemoMode()) {
                scrollRange = range - maxY;
            } else {
                scrollRange = 0;
            }
            scrollPos = 0;
            return;
        }
        case 2:
            res.openMenu(messageKind, messageArg);
            return;
        case 3:
            needsRedraw = true;
            closeLetterbox();
            return;
        case 4:
        case 5:
            return;
        case 6:
            // A respawn after death fully resets the current segment. Invulnerability for 2500
            // ticks is given only after the first segment.
            resetPlayerState(true);
            if (segmentIndex != 0) {
                player.setInvulnerableTime(2500);
            }
            requestState(3);
            return;
        case 7:
            // The timer is counted down in tick; nothing else is set up for this state.
            fallPenaltyTimer = 500;
            break;
        case 8: {
            // The result is reported with this screen, the collected count and the total. The
            // level index then moves on and is unlocked, and message 19 is shown through state 2.
            res.submitResult(this, updateCollectedLabel(), countCollectibles());
            int level = res.getLevel() + 1;
            res.setLevel(level);
            if (res.getUnlockedLevel() < level) {
                res.setUnlockedLevel(level);
            }
            showMessage(19);
            return;
        }
        case 11:
            res.openHelp();
            return;
        case 12: {
            short[] items;
            // The options menu has title 23 and three toggles, built fresh on each entry.
            MenuScreen.initMenu(items = MenuScreen.createMenuArray(3), 23);
            MenuScreen.addToggleItem(items, 45, true);
            MenuScreen.addToggleItem(items, 46, true);
            MenuScreen.addToggleItem(items, 47, true);
            optionMenuItems = items;
            return;
        }
        case 13:
            // The dialog body is wrapped to the dialog width when state 13 is applied, so
            // dialogBodyId must be set before the next tick.
            res.setMessage(dialogBodyId, MenuScreen.getDialogTextWidth());
            return;
        default:
            break;
        }
    }

    /**
     * fadeState 0 means nothing is pending. Callers pass the state to enter after the fade.
     */
    private void fadeToState(int next) {
        this.fadeState = next;
        if (!super.owner.isFading()) {
            super.owner.startFade();
        }
    }

    /**
     * messageKind is always 1 here. kind is passed as the menu argument once the fade completes.
     */
    private void showMessage(int kind) {
        messageKind = 1;
        messageArg = kind;
        fadeToState(2);
    }

    /**
     * Chooses the two soft-key codes from the state being entered, or from the pause menu. The
     * codes are actions that handleInput reads: 1 pause, 9 skip, 2 continue, 4 close the message,
     * 5 and 3 select and back in menus, and 7 and 8 in dialogs.
     */
    private void refreshSoftKeys() {
        int leftKey = 0;
        int rightKey = 0;
        if (pauseMenuOpen) {
            if (pendingState == 11) {
                rightKey = 3;
                leftKey = 0;
            } else if (pendingState != 13) {
                rightKey = 3;
                leftKey = 5;
            } else {
                rightKey = 8;
                leftKey = 7;
            }
        } else {
            switch (pendingState) {
            case 3:
            case 7:
                rightKey = 0;
                leftKey = 1;
                break;
            case 4: {
                // In a cutscene, skip (9) is offered unless this is the exit cutscene of the last
                // segment. Continue (2) is offered only while the scene waits.
                short exitCutscene = currentMap.segments[segmentIndex * 10 + 9];
                int last = currentMap.countSegments() - 1;
                boolean isLast = cutscene.id == exitCutscene && segmentIndex == last;
                rightKey = isLast ? 0 : 9;
                if (!isLast && cutscene.isWaiting()) {
                    leftKey = 2;
                    break;
                }
                leftKey = 0;
                break;
            }
            case 5:
                rightKey = 0;
                leftKey = 4;
                break;
            case 13:
                rightKey = 8;
                leftKey = 7;
                break;
            default:
                break;
            }
        }
        // While a cutscene runs with nothing pending, the keys are recomputed from that cutscene.
        if (state == 4 && pendingState == -1) {
            short exitCutscene = currentMap.segments[segmentIndex * 10 + 9];
            int last = currentMap.countSegments() - 1;
            rightKey = cutscene.id == exitCutscene && segmentIndex == last ? 0 : 9;
            if (cutscene.isWaiting()) {
                leftKey = 2;
            } else {
                leftKey = 0;
            }
        }
        ResourceManager res = super.owner;
        ResourceManager.clearPressedKeys();
        ResourceManager.clearKeyQueue();
        // Entering state 7, or leaving it for play, is applied at once, so the fall penalty starts
        // and ends within the frame that asked for it.
        if (state != 4 && (pendingState == 7 || state == 7 && pendingState == 3)) {
            res.setSoftKeys(rightKey, leftKey);
            applyPendingState();
            return;
        }
        res.setSoftKeys(rightKey, leftKey);
    }

    /**
     * Full restart of the level: checkpoint and pickups are cleared, the first segment is used,
     * entities are respawned through resetPlayerState(true), and timers and redraw flags are
     * reset.
     */
    private void resetLevel() {
        ResourceManager res;
        (res = super.owner).resetLevelState();
        // With spawnX and spawnY at -1, resetPlayerState fills them from the first segment's spawn
        // point.
        spawnX = -1;
        spawnY = -1;
        spawnHealth = player.getMaxHealth();
        spawnFacing = (byte) levelTable[res.getLevel()][11];
        player.setFacing(spawnFacing);
        for (int k = 0; k < collected.length; k++) {
            collected[k] = -1;
            savedCollected[k] = -1;
        }
        updateCollectedLabel();
        segmentIndex = 0;
        segmentLocked = false;
        resetPlayerState(true);
        elapsedTime = 0L;
        healthFlashTimer = 0;
        this.needsRedraw = true;
        // The challenge HUD starts at 0 attempts, with a timer label formatted from 60000.
        if (isChallengeLevel(res.getLevel())) {
            countdownRunning = false;
            attemptLabel = TextLabel.fromString(String.valueOf(0), 0);
            timerLabel = ResourceManager.formatTime(60000L);
        }
        gemHintShown = false;
    }

    /**
     * Places the player at the segment spawn point. With reset it also restores pickups (except
     * during the fall penalty), removes every other entity, clears the used marks of all triggers
     * and respawns the segment's entities. It then sets the descent segment time, clears the death
     * state, and respawns the player at the safe point, the checkpoint or the segment spawn.
     */
    private void resetPlayerState(boolean reset) {
        boolean descent = isDescentLevel(super.owner.getLevel());
        short[] bounds = this.currentMap.segments;
        int row = this.segmentIndex * 10;
        Actor hero = this.player;
        short sx = bounds[row + 4];
        short sy = bounds[row + 5];
        hero.setX(sx << 16);
        hero.setY(sy << 16);
        slowMotionTime = 0;
        if (reset) {
            // During the fall penalty the pickups are kept, because the player is only moved back
            // rather than restarting the segment.
            if (state != 7) {
                System.arraycopy(savedCollected, 0, collected, 0, collected.length);
                updateCollectedLabel();
            }
            this.cameraFollowTarget = null;
            this.boss = null;
            Entity[] all;
            for (int k = (all = this.entities).length - 1; k >= 0; k--) {
                Entity sprite;
                if ((sprite = all[k]) != this.player && sprite.isActive()) {
                    sprite.deactivate();
                }
            }
            TileMap map;
            if ((map = this.currentMap).triggers != null) {
                // Triggers are rows of 7 shorts. Column 4 is the used mark that updatePlay sets
                // when a trigger fires.
                for (int k = 4; k < map.triggers.length; k += 7) {
                    map.triggers[k] = 0;
                }
            }
            spawnSegmentEntities(reset);
        }
        if (descent) {
            int total = this.currentMap.countSegments();
            int curIdx = this.segmentIndex;
            // Remaining time shrinks with later segments. Example: 3 segments, levelDuration 90000
            // and segmentIndex 1 give 60000.
            segmentTimeLeft = levelDuration * (total - curIdx) / total;
        }
        deadTime = 0;
        playerDied = false;
        healthFlashTimer = 0;
        this.needsRedraw = true;
        if (spawnX == -1 || spawnY == -1) {
            // Adding 32768 (half a pixel) centres the spawn on the stored pixel, matching how
            // createEntity places actors.
            spawnX = (sx << 16) + 32768;
            spawnY = (sy << 16) + 32768;
        }
        // If a flag-256 follow target overlaps the player at the safe point, it is pushed 100
        // pixels (6553600 in 16.16) further away on its own side.
        if (state == 7 && !descent) {
            // respawn at the last safe ground position
            hero.setX(lastSafeX);
            hero.setY(lastSafeY);
            Actor followed;
            if (this.cameraFollowTarget != null && this.cameraFollowTarget.hasFlag(256)
                    && ((followed = (Actor) this.cameraFollowTarget).intersects(hero) && followed.intersects(hero))) {
                int step = 6553600;
                if (followed.getX() < hero.getX()) {
                    step = -step;
                }
                followed.setX(followed.getX() + step);
            }
        } else if (spawnX != -1 && spawnY != -1) {
            hero.respawn(spawnX, spawnY, spawnHealth, spawnFacing);
        } else {
            hero.respawn(hero.getX(), hero.getY(), hero.getMaxHealth(),
                    (byte) levelTable[super.owner.getLevel()][11]);
        }
        // Physics is reset after every placement so no speed carries over, and then the camera
        // snaps to the player.
        hero.resetPhysics();
        fallTriggered = false;
        restartQueued = false;
        updateCamera();
    }

    public final void addHitBox(int[] box, int flags, int damage, Entity source) {
        if (hitBoxCount < 16) {
            // Each hit box takes six ints: left, top, right, bottom, flags, damage. The caller
            // passes x, y, width, height, and these become corners. hitBoxes holds 96 ints,
            // which is 16 boxes. Once 16 are queued, further boxes in the same frame are dropped
            // silently.
            int base = hitBoxCount * 6;
            int[] data;
            (data = this.hitBoxes)[base] = box[0];
            data[base + 1] = box[1];
            data[base + 2] = box[0] + box[2];
            data[base + 3] = box[1] + box[3];
            data[base + 4] = flags;
            data[base + 5] = damage;
            hitBoxSources[hitBoxCount] = source;
            hitBoxCount++;
        }
    }

    /**
     * Per-frame play update, in this order: death timer, boss health, hit boxes, safe ground,
     * entity updates, touch reactions, fall check, camera, triggers, segment exits, challenge and
     * descent logic, then timers and death detection.
     */
    private void updatePlay(int dt) {
        if (pauseMenuOpen) {
            return;
        }
        if (playerDied) {
            deadTime += dt;
            // Below the segment, deadTime grows by 1000 extra per frame, so a player who fell out
            // of view restarts without the usual 1000-tick wait.
            if (isBelowSegment(this.player.getY())) {
                deadTime += 1000;
            }
            // This needs lives left. Losing the last life is handled by triggerGameOver at the end
            // of this method.
            if (deadTime > 1000 && !restartQueued && super.owner.getLives() > 0) {
                restartQueued = true;
                fadeToState(6);
            }
        }
        if (boss != null) {
            int hp = boss.getHealth();
            if (bossHealth != hp) {
                bossHealth = hp;
                needsRedraw = true;
            }
            if (!boss.isActive()) {
                boss = null;
            }
        }
        // hit boxes registered this frame against all sprites
        Entity[] all = this.entities;
        Entity[] refs = this.hitBoxSources;
        int count = all.length;
        int[] data = this.hitBoxes;
        // Boxes without flag 8 are resolved first. A flag-8 box is resolved in the second pass,
        // and only if its source is still active and neither hurt nor dying, so a hit taken in the
        // first pass can cancel it.
        for (int pass = 0; pass < 2; pass++) {
            for (int box = this.hitBoxCount - 1; box >= 0; box--) {
                int base = box * 6;
                Entity mover = refs[box];
                int flags = data[base + 4];
                if (pass == 0 ? (flags & 8) == 0
                        : (flags & 8) != 0 && (mover.isActive() && !mover.isDying() && !mover.isHurt())) {
                    int mx1 = data[base];
                    int my1 = data[base + 1];
                    int mx2 = data[base + 2];
                    int my2 = data[base + 3];
                    int code = data[base + 5];
                    for (int q = count - 1; q >= 0; q--) {
                        Entity other;
                        // Only entities with flag 1 take part. accepts decides whether the box
                        // hits an entity; otherwise an entity that blocks shots stops the box with
                        // a different effect.
                        if ((other = all[q]).hasFlag(1)) {
                            if (other.accepts(flags)) {
                                int ox1 = (other.getX() >> 16) + other.getBoxX();
                                int oy1 = (other.getY() >> 16) + other.getBoxY();
                                int ox2 = ox1 + other.getBoxWidth();
                                int oy2 = oy1 + other.getBoxHeight();
                                // Edges are inclusive, so boxes that only touch still count as
                                // overlapping.
                                if (mx1 <= ox2 && mx2 >= ox1 && my1 <= oy2 && my2 >= oy1) {
                                    int moverKind = mover.getTeam();
                                    other.onHit(code, mover);
                                    int otherKind = other.getType();
                                    // The player always flinches when hit. Other actors flinch
                                    // when the mover's team is -2 and they have flag 32768, or
                                    // when the team is 2 and they have flag 65536.
                                    if (other == this.player || moverKind == -2 && other.hasFlag(32768)
                                            || moverKind == 2 && other.hasFlag(65536)) {
                                        ((Actor) other).flinch();
                                    }
                                    // The hit effect (-6) spawns at the centre of the overlap:
                                    // adding both ends and shifting by 15 halves the sum and
                                    // converts it to 16.16. Example: an overlap from x 10 to 20
                                    // gives 30 << 15, which is 15 pixels.
                                    this.spawnObject(-6, Math.max(mx1, ox1) + Math.min(mx2, ox2) << 15,
                                            Math.max(my1, oy1) + Math.min(my2, oy2) << 15);
                                    // The sound depends on the drop type of the target's type: -26
                                    // plays 9, -25 and -22 play 10, and any other plays 8 except
                                    // in demo mode.
                                    byte hitKind = Entity.getDropType(otherKind);
                                    int sound = -1;
                                    switch (hitKind) {
                                    case -26:
                                        sound = 9;
                                        break;
                                    case -25:
                                    case -22:
                                        sound = 10;
                                        break;
                                    default:
                                        if (!super.owner.isDemoMode()) {
                                            sound = 8;
                                        }
                                        break;
                                    }
                                    if (sound != -1) {
                                        super.owner.getSoundPlayer().play(sound);
                                    }
                                }
                            } else if (other.blocksShots() && other != mover) {
                                int ox1 = (other.getX() >> 16) + other.getBoxX();
                                int oy1 = (other.getY() >> 16) + other.getBoxY();
                                int ox2 = ox1 + other.getBoxWidth();
                                int oy2 = oy1 + other.getBoxHeight();
                                if (mx1 <= ox2 && mx2 >= ox1 && my1 <= oy2 && my2 >= oy1) {
                                    this.spawnObject(-29, Math.max(mx1, ox1) + Math.min(mx2, ox2) << 15,
                                            Math.max(my1, oy1) + Math.min(my2, oy2) << 15);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Boxes last one frame, so a source must add them again during its update.
        this.hitBoxCount = 0;
        // remember the last position where the player stood on solid ground
        Entity hero = this.player;
        int leftX;
        int rightX = (leftX = hero.getX() + (hero.getBoxX() << 16)) + (hero.getBoxWidth() << 16);
        int footY = hero.getY() + (hero.getBoxY() + hero.getBoxHeight() << 16);
        // Each foot corner is probed 10 pixels (655360) downward with two line tests. The position
        // is stored only when both corners pass.
        boolean leftOnGround = this.currentMap.hasClearLine(leftX, footY, leftX, footY + 655360, 5)
                && !this.currentMap.hasClearLine(leftX, footY, leftX, footY + 655360, 8);
        boolean rightOnGround = this.currentMap.hasClearLine(rightX, footY, rightX, footY + 655360, 5)
                && !this.currentMap.hasClearLine(rightX, footY, rightX, footY + 655360, 8);
        if (leftOnGround && rightOnGround) {
            this.lastSafeX = hero.getX();
            this.lastSafeY = hero.getY();
        }
        // All active entities update, player included, after the hits are applied.
        for (int k = 0; k < all.length; k++) {
            Entity sprite;
            if ((sprite = all[k]).isActive()) {
                sprite.update(dt);
            }
        }
        GameObject[] objs = this.objects;
        for (int k = 0; k < objs.length; k++) {
            Entity sprite;
            // Objects with flag 4 react to the player touching them through onHit with code 0.
            if ((sprite = objs[k]).isActive() && sprite.hasFlag(4) && this.player.intersects(sprite)) {
                sprite.onHit(0, this.player);
            }
        }
        // The fall test uses the player's y minus its height offset, and it moves to state 7 once
        // per life.
        if (!this.fallTriggered && this.state != 7 && !this.player.isDying() && !this.player.isHurt()
                && this.isBelowSegment(this.player.getY() - this.player.getHeightOffset())) {
            this.fallTriggered = true;
            this.requestState(7);
        }
        // camera follows the target with acceleration
        int fromX = this.camX;
        int fromY = this.camY;
        if (this.player.isCrouching()) {
            // Crouching builds up lookDownTime. Once it passes 1150 it snaps to 1550. With the
            // min(pan - 400, 750) in updateTargetPosition, the full downward look therefore holds
            // for about 400 ticks after release before it eases back.
            this.lookDownTime = Math.min(this.lookDownTime + dt, 1550);
            if (this.lookDownTime > 1150) {
                this.lookDownTime = 1550;
            }
        } else {
            this.lookDownTime = Math.max(this.lookDownTime - dt, 0);
        }
        this.updateTargetPosition();
        // dirX and dirY are the whole-pixel distances to the target. Speed grows by 65 per tick
        // while moving on in the same direction. Starting or reversing sets speed 1966. Reaching
        // the target while moving sets a small opposite speed.
        int dirX = fixedToPixel(this.targetX - fromX);
        int dirY = fixedToPixel(this.targetY - fromY);
        if (dirX > 0 && this.velocityXPrev > 0) {
            this.velocityX += dt * 65;
        } else if (dirX > 0 && this.velocityXPrev <= 0) {
            this.velocityX = 1966;
        } else if (dirX < 0 && this.velocityXPrev < 0) {
            this.velocityX -= dt * 65;
        } else if (dirX < 0 && this.velocityXPrev >= 0) {
            this.velocityX = -1966;
        } else if (dirX == 0 && this.velocityXPrev > 0) {
            this.velocityX = -1966;
        } else if (dirX == 0 && this.velocityXPrev < 0) {
            this.velocityX = 1966;
        }
        // Horizontal speed is capped at 13107 (0.2 pixels per tick) and vertical speed at 26214
        // (0.4). Example: starting from 1966 and adding 65 per tick reaches the horizontal cap
        // after about 171 ticks.
        if (this.velocityX < -13107) {
            this.velocityX = -13107;
        }
        if (this.velocityX > 13107) {
            this.velocityX = 13107;
        }
        if (dirY > 0 && this.velocityYPrev > 0) {
            this.velocityY += dt * 65;
        } else if (dirY > 0 && this.velocityYPrev <= 0) {
            this.velocityY = 1966;
        } else if (dirY < 0 && this.velocityYPrev < 0) {
            this.velocityY -= dt * 65;
        } else if (dirY < 0 && this.velocityYPrev >= 0) {
            this.velocityY = -1966;
        } else if (dirY == 0 && this.velocityYPrev > 0) {
            this.velocityY = -1966;
        } else if (dirY == 0 && this.velocityYPrev < 0) {
            this.velocityY = 1966;
        }
        if (this.velocityY < -26214) {
            this.velocityY = -26214;
        }
        if (this.velocityY > 26214) {
            this.velocityY = 26214;
        }
        int nextX = fromX + this.velocityX * dt;
        int nextY = fromY + this.velocityY * dt;
        // A step that would pass the target stops on it instead.
        if (this.velocityX > 0 && nextX > this.targetX || this.velocityX < 0 && nextX < this.targetX) {
            nextX = this.targetX;
        }
        if (this.velocityY > 0 && nextY > this.targetY || this.velocityY < 0 && nextY < this.targetY) {
            nextY = this.targetY;
        }
        this.velocityXPrev = this.velocityX;
        this.velocityYPrev = this.velocityY;
        // segmentTime advances here for clampCamera's bound blend.
        this.segmentTime += dt;
        this.clampCamera(nextX, nextY);
        // map triggers touched by the player
        Actor heroSprite;
        // Triggers are checked only while the player is not dying, hurt or teleporting. Each row
        // holds the area corners in columns 0 to 3, the used mark in 4, a text id in 5 and a
        // cutscene id in 6. A touched trigger is marked used, so it fires once until the next full
        // reset.
        if (!(heroSprite = this.player).isDying() && !heroSprite.isHurt() && !heroSprite.isTeleporting()) {
            TileMap tm;
            int triggerCount = (tm = this.currentMap).triggers != null ? tm.triggers.length / 7 : 0;
            for (int k = triggerCount - 1; k >= 0; k--) {
                if (!this.currentMap.isTriggerUsed(k) && this.touchesTrigger(heroSprite, k)) {
                    short[] triggerRows = this.currentMap.triggers;
                    int row = k * 7;
                    short cutsceneId = triggerRows[row + 6];
                    short textId = triggerRows[row + 5];
                    short[] bnds = this.currentMap.segments;
                    int brow = this.segmentIndex * 10;
                    short exitKind = bnds[brow + 6];
                    short exitArg = bnds[brow + 7];
                    this.currentMap.triggers[k * 7 + 4] = 1;
                    if (cutsceneId != -1 && !this.owner.isDemoMode()) {
                        int level = this.owner.getLevel();
                        // In level 0, cutscenes other than 0 play only with hints on.
                        if (!(level == 0 && cutsceneId != 0) || this.owner.isHintsOn()) {
                            this.playCutscene(cutsceneId);
                        }
                    }
                    if (textId != 0 && !this.owner.isDemoMode()) {
                        // The listed text ids show only with hints on. Any other text always opens
                        // the message letterbox.
                        if (!(textId == 99 || textId == 101 || textId == 103 || textId == 105
                                || textId == 106 || textId == 107 || textId == 109 || textId == 111
                                || textId == 112) || this.owner.isHintsOn()) {
                            this.owner.setMessage(textId, this.owner.getWidth() - 40);
                            this.openLetterbox();
                            this.requestState(5);
                        }
                    }
                    // When the segment's exit kind is 0 and its argument is this trigger, the
                    // segment advances at once, except in the last segment.
                    if (exitKind == 0 && k == exitArg && this.segmentIndex != this.currentMap.countSegments() - 1) {
                        this.advanceSegment();
                    }
                }
            }
        }
        scan: {
            if (!segmentLocked) {
                int lastIdx = this.currentMap.countSegments() - 1;
                int tileX = this.player.getX() >> 16;
                int tileY = this.player.getY() >> 16;
                // A segment with exit kind -1 advances as soon as the player's pixel position lies
                // inside the next segment.
                if (this.segmentIndex < lastIdx && this.currentMap.segments[this.segmentIndex * 10 + 6] == -1
                        && this.currentMap.isInSegment(this.segmentIndex + 1, tileX, tileY)) {
                    this.advanceSegment();
                }
                int segment = this.segmentIndex;
                int lastSegment = this.currentMap.countSegments() - 1;
                // While an exit is pending, the exit checks are skipped until 1000 ticks have
                // passed, after which state 8 is requested.
                if (this.exitPending) {
                    if (this.exitTimer < 1000) {
                        this.exitTimer += dt;
                        break scan;
                    }
                    this.requestState(8);
                }
                short[] bnd = this.currentMap.segments;
                int segmentRow = segment * 10;
                short exitKind = bnd[segmentRow + 6];
                boolean fire = false;
                // Exit kinds: 0 fires when the trigger in column 7 is used, 2 when attempts reach
                // column 7, 3 when every active actor other than the player is harmless, and 4
                // when levelTicks reach column 7.
                switch (exitKind) {
                case 0: {
                    short arg = bnd[segmentRow + 7];
                    if (this.currentMap.isTriggerUsed(arg)) {
                        fire = true;
                    }
                    break;
                }
                case 2:
                    if (this.attempts >= bnd[segmentRow + 7]) {
                        fire = true;
                    }
                    break;
                case 3: {
                    boolean allClear = true;
                    for (int k = this.actors.length - 1; k >= 0; k--) {
                        if (this.actors[k] != this.player && !this.actors[k].isHarmless()
                                && this.actors[k].isActive()) {
                            allClear = false;
                            break;
                        }
                    }
                    if (allClear) {
                        fire = true;
                    }
                    break;
                }
                case 4:
                    if (this.levelTicks >= bnd[segmentRow + 7]) {
                        fire = true;
                    }
                    break;
                default:
                    break;
                }
                // A firing exit plays the exit cutscene when there is one and demo mode is off;
                // endCutscene then advances. Otherwise the last segment starts the exit delay and
                // any other segment advances.
                if (fire) {
                    short exitCutscene = bnd[segmentRow + 9];
                    if (!this.owner.isDemoMode() && exitCutscene != -1) {
                        this.playCutscene(exitCutscene);
                    } else if (segment == lastSegment) {
                        this.exitPending = true;
                        this.exitTimer = 0;
                    } else {
                        this.advanceSegment();
                    }
                }
            }
        }
        // Challenge phases by levelTicks: nothing before 1000; then a countdown until 61000, with
        // type 87 objects in mode 9 and a bonus target of their count times their drop count; then
        // 2000 ticks with the targets in mode 0; then the result once. Example: at 31000 ticks the
        // timer shows 30000.
        if (isChallengeLevel(super.owner.getLevel())) {
            if (levelTicks >= 1000) {
                if (this.levelTicks < 61000) {
                    if (!this.countdownRunning) {
                        this.countdownRunning = true;
                        this.challengeDone = false;
                        this.countdownOver = false;
                        int targets = this.countActiveObjects(87);
                        for (int k = 0; k < targets; k++) {
                            this.getActiveObject(87, k).setMode(9);
                        }
                        this.owner.setBonusTarget((short) (targets * Entity.getDropCount(87)));
                    }
                    timerLabel = ResourceManager.formatTime((long) (61000 - this.levelTicks));
                } else if (this.levelTicks < 63000) {
                    if (!this.countdownOver) {
                        this.countdownOver = true;
                        this.countdownRunning = false;
                        int targets = this.countActiveObjects(87);
                        for (int k = 0; k < targets; k++) {
                            this.getActiveObject(87, k).setMode(0);
                        }
                        if (this.attempts < 50) {
                            this.player.playReaction(21);
                        }
                    }
                } else if (!this.challengeDone) {
                    this.challengeDone = true;
                    this.owner.setBonusScore((short) this.attempts);
                    if (this.attempts >= 50) {
                        this.exitTimer = 0;
                        this.exitPending = true;
                    } else {
                        this.triggerGameOver();
                    }
                }
            }
            // The top bar repaints every frame on challenge levels so the timer stays current.
            this.needsRedraw = true;
        }
        if (isDescentLevel(super.owner.getLevel())) {
            SpriteBank gfx = super.owner.getSpriteBank();
            int limitY = this.owner.getHeight() << 16;
            int limitX = this.owner.getWidth() << 16;
            // Once the player is below y 400 pixels (26214400 in 16.16), the background scrolls by
            // 4915 per tick and particles rise by 2098 per tick, wrapping to below the screen.
            // Above that line, particles fall at twice that speed and wrap to above the screen.
            if (this.player.getY() > 26214400) {
                this.backgroundScroll += dt * 4915;
                for (int k = 0; k < this.particles.length; k += 3) {
                    int kind = this.particles[k];
                    int px = this.particles[k + 1];
                    int py = this.particles[k + 2];
                    int ny = py - dt * 2098;
                    int wrapY = gfx.getHeight(kind, 0) << 16;
                    if (ny + wrapY < 0) {
                        ny = this.owner.random(0, limitY) + limitY + wrapY;
                        px = this.owner.random(0, limitX);
                    }
                    this.particles[k + 1] = px;
                    this.particles[k + 2] = ny;
                }
            } else {
                for (int k = 0; k < this.particles.length; k += 3) {
                    int kind = this.particles[k];
                    int px = this.particles[k + 1];
                    int py = this.particles[k + 2];
                    int ny = py + (dt * 2098 << 1);
                    int wrapY = gfx.getHeight(kind, 0) << 16;
                    if (ny > limitY) {
                        ny = -this.owner.random(0, limitY) - wrapY;
                        px = this.owner.random(0, limitX);
                    }
                    this.particles[k + 1] = px;
                    this.particles[k + 2] = ny;
                }
            }
            // segmentTimeLeft counts down and stops at 0.
            this.segmentTimeLeft -= dt;
            if (this.segmentTimeLeft < 0) {
                this.segmentTimeLeft = 0;
            }
            if (this.signTimer >= 0) {
                this.signTimer -= dt;
            }
            Actor playerActor;
            int heroState;
            // Grabbing runs only while the player is neither dead nor dying. The first active
            // flag-1024 object the player touches and can grab is chosen. If the player's x is
            // past its left edge when facing 2, or before its right edge otherwise, the player
            // only drops down, and only when not airborne and above the object's bottom. Otherwise
            // the player grabs it.
            if ((heroState = (playerActor = this.player).getState()) != Actor.DEAD && heroState != Actor.DYING) {
                if (this.grabbedObject == null) {
                    for (int k = 0; k != this.objects.length; k++) {
                        GameObject cand;
                        if ((cand = this.objects[k]).hasFlag(1024) && cand.isActive() && playerActor.touches(cand)
                                && playerActor.canGrab(cand)) {
                            boolean hit;
                            if (playerActor.getFacing() == 2) {
                                hit = playerActor.getX() > cand.getX() + (cand.getBoxX() << 16);
                            } else {
                                hit = playerActor.getX() < cand.getX() + (cand.getBoxX() + cand.getBoxWidth() << 16);
                            }
                            if (hit) {
                                int bottom = cand.getY() + (cand.getBoxY() + cand.getBoxHeight() << 16);
                                if (heroState != Actor.AIR && playerActor.getY() < bottom) {
                                    this.grabbedObject = cand;
                                    playerActor.dropDown();
                                }
                            } else {
                                this.grabbedObject = cand;
                                playerActor.grab(cand);
                            }
                            if (cand.getType() == 90 || cand.getType() == 89) {
                                cand.setState(4);
                            }
                            if (this.signFrame != 52 && cand.getType() == 90) {
                                this.signFrame = 52;
                                this.signTimer = 2000;
                                break;
                            }
                            if (this.signFrame != 53 && cand.getType() == 89) {
                                this.signFrame = 53;
                                this.signTimer = 2000;
                            }
                            break;
                        }
                    }
                } else if (heroState == Actor.AIR) {
                    this.grabbedObject = null;
                } else if (!playerActor.touches(this.grabbedObject)) {
                    this.grabbedObject = null;
                }
                // The hold ends above when the player is airborne or stops touching the object.
                // While the hold lasts, the player's y follows the object.
                if (this.grabbedObject != null) {
                    playerActor.setY(this.grabbedObject.getY());
                }
            }
        }
        // When the flash ends, the top bar repaints once to show the normal gauge.
        if (healthFlashTimer > 0) {
            healthFlashTimer -= dt;
            if (healthFlashTimer <= 0) {
                healthFlashTimer = 0;
                needsRedraw = true;
            }
        }
        levelTicks += dt;
        this.elapsedTime += (long) dt;
        // Each death is counted once: a life is lost, and with none left the game-over dialog
        // starts.
        if (!playerDied && this.player.getState() == Actor.DEAD) {
            playerDied = true;
            super.owner.loseLife();
            if (super.owner.getLives() == 0) {
                triggerGameOver();
            }
        }
    }

    /**
     * Compares against segment slot 3, the bottom edge (maxY). It is true once the given y falls
     * below the current segment.
     */
    public final boolean isBelowSegment(int y) {
        if (y > currentMap.segments[segmentIndex * 10 + 3] << 16) {
            return true;
        }
        return false;
    }

    /**
     * Clears the hold only if sprite is the object being held.
     */
    public final void releaseGrab(Entity sprite) {
        if (grabbedObject == sprite) {
            grabbedObject = null;
        }
    }

    /**
     * Fades to the game-over dialog, whose no action picks choice 0 and whose yes action picks
     * choice 1.
     */
    private void triggerGameOver() {
        fadeToState(13);
        noChoice = 0;
        yesChoice = 1;
        dialogTitleId = 35;
        dialogBodyId = 36;
    }

    public final void setSegmentLocked(boolean locked) {
        this.segmentLocked = locked;
    }

    /**
     * The segment's exit cutscene plays first, and endCutscene advances afterwards. In demo
     * mode the segment advances directly.
     */
    public final void advanceSegment() {
        short exitCutscene = currentMap.segments[segmentIndex * 10 + 9];
        if (!super.owner.isDemoMode() && exitCutscene != -1) {
            playCutscene(exitCutscene);
            return;
        }
        enterNextSegment();
    }

    /**
     * Moves to the next segment. Entities without the new segment's bit are removed, entities new
     * to it are spawned and the entry cutscene starts. The checkpoint and the pickup snapshot are
     * then taken from the current player.
     */
    private void enterNextSegment() {
        segmentLocked = false;
        segmentIndex++;
        Entity[] all;
        for (int k = (all = this.entities).length - 1; k >= 0; k--) {
            Entity sprite;
            // Bit segmentIndex of an entity's segment mask marks whether it belongs to that
            // segment.
            if ((sprite = all[k]) != this.player && sprite.isActive() && (sprite.getSegmentMask() & 1 << this.segmentIndex) == 0) {
                sprite.deactivate();
            }
        }
        spawnSegmentEntities(false);
        playEntryCutscene();
        Entity hero = this.player;
        this.spawnHealth = hero.getHealth();
        this.spawnFacing = hero.getFacing();
        // On descent levels, respawns always use the segment's spawn point.
        if (isDescentLevel(super.owner.getLevel())) {
            this.spawnX = -1;
            this.spawnY = -1;
        } else {
            this.spawnX = hero.getX();
            this.spawnY = hero.getY();
        }
        System.arraycopy(this.collected, 0, this.savedCollected, 0, this.collected.length);
    }

    /**
     * Trigger corners are turned into x, y, width and height for overlapsRect.
     */
    public final boolean touchesTrigger(Actor hero, int index) {
        short[] triggerRows = currentMap.triggers;
        int row = index * 7;
        short sy = triggerRows[row + 1];
        short sx = triggerRows[row];
        int dh = triggerRows[row + 3] - sy;
        if (hero.overlapsRect(sx, sy, triggerRows[row + 2] - sx, dh)) {
            return true;
        }
        return false;
    }

    /**
     * Draws the play area, clipped to it: the background frame from column 7 or a plain fill, then
     * either the descent background and particles or the parallax backdrop, and finally the map.
     * The caller's clip is restored at the end.
     */
    private void drawMapLayer(Graphics graphics) {
        TileMap backdrop = this.backdropMap;
        TileMap tm = this.currentMap;
        int bgFrame = levelTable[super.owner.getLevel()][7];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 34, screenWidth, screenHeight);
        if (bgFrame != -1) {
            super.owner.getSpriteBank().drawFrame(graphics, bgFrame, 0, 0, 34);
        } else {
            super.owner.getSpriteBank().setColor(graphics, 0);
            graphics.fillRect(0, 34, screenWidth, screenHeight);
        }
        if (isDescentLevel(super.owner.getLevel())) {
            SpriteBank gfx = super.owner.getSpriteBank();
            int height = super.owner.getHeight();
            int tileH;
            // Frame 2 is tiled down the screen, and backgroundScroll is wrapped into one tile
            // height so the tiling repeats.
            int wrapH = (tileH = gfx.getHeight(2, 0)) << 16;
            while (this.backgroundScroll > wrapH) {
                this.backgroundScroll -= wrapH;
            }
            for (int y0 = -(this.backgroundScroll >> 16); y0 < height; y0 += tileH) {
                gfx.drawFrame(graphics, 2, 0, 0, y0);
            }
            for (int k = 0; k < this.particles.length; k += 3) {
                gfx.drawFrame(graphics, this.particles[k], 0, this.particles[k + 1] >> 16,
                        this.particles[k + 2] >> 16);
            }
        } else if (backdrop != null) {
            // The backdrop scroll is the ratio times the camera plus the offset, minus half the
            // play area.
            backdrop.scrollX = FixedMath.multiply(ratioX, camX) + originXOffset - (halfWidth << 16);
            backdrop.scrollY = FixedMath.multiply(ratioY, camY) + originYOffset - (halfHeight << 16);
            backdrop.draw(graphics);
        }
        // camX and camY are the centre of the view, so the map scroll is the camera minus half the
        // play area.
        tm.scrollX = camX - (halfWidth << 16);
        tm.scrollY = camY - (halfHeight << 16);
        tm.draw(graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws entities in array order, which is draw order, in two passes: drawBack for flag-2
     * entities, then draw for every visible one. During a cutscene the player and kinds 26, -6 and
     * -18 are hidden unless the scene shows the player. The second pass always leaves the player
     * out then, because render draws it.
     */
    private void drawSprites(Graphics graphics) {
        Entity[] all;
        int length = (all = this.entities).length;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 34, screenWidth, screenHeight);
        for (int k = 0; k != length; k++) {
            Entity sprite;
            int kind = (sprite = all[k]).getType();
            if ((state != 4 || cutscene.getCurrentScene().showPlayer
                    || sprite != player && kind != 26 && kind != -6 && kind != -18) && sprite.isActive()
                    && sprite.isVisible() && sprite.hasFlag(2)) {
                sprite.drawBack(graphics);
            }
        }
        for (int k = 0; k < length; k++) {
            Entity sprite;
            int kind = (sprite = all[k]).getType();
            if ((state != 4 || sprite != player
                    && (kind != 26 && kind != -6 && kind != -18 || cutscene.getCurrentScene().showPlayer))
                    && sprite.isActive() && sprite.isVisible()) {
                sprite.draw(graphics);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Repaints the top bar only when something changed. The pause menu, a health flash or a boost
     * forces a full repaint. Otherwise only the lives, health, boss or challenge parts whose
     * values changed are redrawn.
     */
    private void drawTopBar(Graphics graphics) {
        if (!pauseMenuOpen && healthFlashTimer <= 0 && !boostShown && !player.isBoosted()) {
            // nothing changed since the last paint
            if (!needsRedraw && lastHealth == player.getHealth() && lastBossHealth == bossHealth
                    && lastLives == super.owner.getLives() && !boostShown) {
                return;
            }
        } else {
            needsRedraw = true;
        }
        if (needsRedraw) {
            SpriteBank gfx = super.owner.getSpriteBank();
            int width = super.owner.getWidth();
            gfx.setColor(graphics, 0);
            graphics.fillRect(0, 0, width, 34);
            int wrapW = gfx.getWidth(401, 0);
            for (int k = 0; k < width; k += wrapW) {
                gfx.drawFrame(graphics, 401, 0, k, 1);
            }
            for (int k = 0; k < width; k += wrapW) {
                gfx.drawFrame(graphics, 402, 0, k, 34);
            }
            gfx.drawFrame(graphics, 403, 0, 0, 1);
            gfx.drawFrame(graphics, 404, 0, width, 1);
            gfx.drawFrame(graphics, 403, 0, 0, 1);
            gfx.drawFrame(graphics, 404, 0, width, 1);
            int titleW = gfx.getWidth(this.titleFrame, 0);
            int titleH = gfx.getHeight(this.titleFrame, 0);
            int titleX = width - titleW >> 1;
            gfx.drawFrame(graphics, 404, 0, titleX - 1, 1);
            gfx.drawFrame(graphics, 403, 0, titleX + titleW + 1, 1);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(clipX, 2, clipWidth, 28);
            // The title frame is clipped to rows 2 to 29 so it stays inside the bar.
            gfx.drawFrame(graphics, this.titleFrame, 0, titleX + (titleW >> 1), 0 + (titleH >> 1) + 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            gfx.setColor(graphics, 0);
            graphics.drawRect(titleX - 1, 1, titleW + 1, titleH - 4 + 1);
            // The boost animation is drawn over the title while the player is boosted, except
            // under the pause menu.
            if (this.player.isBoosted()) {
                if (!this.pauseMenuOpen) {
                    this.boostShown = true;
                    gfx.drawAnimation(graphics, 400, titleX + (titleW >> 1), 0 + (titleH >> 1));
                }
            } else {
                this.boostShown = false;
            }
        }
        // Player type -2 mirrors the HUD: lives are laid out from the right, and the health gauge
        // sits on the right and fills from its right end.
        boolean reversed = getPlayerTypeOrDemo() == -2;
        if (needsRedraw || lastLives != super.owner.getLives()) {
            SpriteBank gfx = super.owner.getSpriteBank();
            int dirSign = reversed ? -1 : 1;
            int iconX = reversed ? super.owner.getWidth() - 6 - 1 - this.lifeIconWidth : 7;
            int count = super.owner.getLives();
            for (int k = 0; k < count; k++) {
                gfx.drawFrame(graphics, this.lifeIconFrame, 0, iconX, 6);
                iconX += (this.lifeIconWidth + 1) * dirSign;
            }
            lastLives = super.owner.getLives();
        }
        if (needsRedraw || lastHealth != player.getHealth()) {
            int width = super.owner.getWidth();
            int hudW = this.getHudWidth();
            // The gauge fills the space beside the centre title. Its flash phase is on for 120 of
            // every 200 ticks of healthFlashTimer.
            this.drawGauge(graphics, reversed ? (width + hudW >> 1) + 1 : 6, 19, (width - hudW >> 1) - 6,
                    FixedMath.divide(this.player.getHealth(), this.player.getMaxHealth()), this.healthFlashTimer % 200 > 80, reversed);
            lastHealth = player.getHealth();
        }
        // Challenge levels show the attempts and collected labels with icons 43 and 51. A timer
        // box sits below the bar, and it blinks every 200 ticks once the countdown is over.
        if (isChallengeLevel(super.owner.getLevel())) {
            SpriteBank gfx = super.owner.getSpriteBank();
            int width = super.owner.getWidth();
            int barLeft = (width - this.getHudWidth() >> 1) - 6;
            int labelX;
            int iconX = (labelX = width - 6 - (barLeft >> 1) + 17) - 35;
            gfx.drawFrame(graphics, 43, 0, iconX, 18);
            gfx.drawFrame(graphics, 51, 0, iconX, 7);
            TextUtil.draw(attemptLabel, labelX, 18, Graphics.TOP | Graphics.RIGHT);
            TextUtil.draw(collectedLabel, labelX, 7, Graphics.TOP | Graphics.RIGHT);
            int timerW = gfx.getWidth(this.titleFrame, 0) + 6;
            int timerX;
            int timerCenter = (timerX = width - timerW >> 1) + (timerW >> 1);
            gfx.setColor(graphics, 0);
            graphics.fillRect(timerX, 33, timerW, 13);
            gfx.setColor(graphics, 12);
            graphics.drawRect(timerX + 1, 34, timerW - 3, 10);
            if (!this.countdownOver || this.levelTicks % 400 > 200) {
                TextUtil.draw(timerLabel, timerCenter, 35, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (boss != null) {
            // The boss gauge sits on the side opposite the player's gauge, and the collected slot
            // is drawn higher.
            if (needsRedraw || lastBossHealth != bossHealth) {
                boolean bossReversed = !reversed;
                int width = super.owner.getWidth();
                int hudW = this.getHudWidth();
                this.drawGauge(graphics, bossReversed ? (width + hudW >> 1) + 1 : 6, 19, (width - hudW >> 1) - 6,
                        FixedMath.divide(this.bossHealth, this.bossMaxHealth), false, bossReversed);
                drawHudSlot(graphics, !reversed, true);
                lastBossHealth = bossHealth;
            }
        } else {
            drawHudSlot(graphics, !reversed, false);
        }
        // needsRedraw is cleared only once the frame is ready, so a repaint requested before then
        // is not lost.
        if (needsRedraw && super.owner.isFrameReady()) {
            needsRedraw = false;
        }
    }

    /**
     * Width of the centre title area: the title frame plus both caps and 3 pixels.
     */
    private int getHudWidth() {
        SpriteBank gfx;
        return (gfx = super.owner.getSpriteBank()).getWidth(403, 0) + gfx.getWidth(404, 0)
                + gfx.getWidth(titleFrame, 0) + 3;
    }

    /**
     * Draws a 10-pixel-high gauge at x with width w; value is a 16.16 fraction. The fill is at
     * most w - 6 pixels, at least 1 pixel when positive, and grows from the right when flip is
     * set. Example: w 60 and value 32768 fill 27 pixels.
     */
    private void drawGauge(Graphics graphics, int x, int y, int w, int value, boolean flash, boolean flip) {
        SpriteBank gfx = super.owner.getSpriteBank();
        int inner = w - 6;
        graphics.setColor(0);
        graphics.fillRect(x, 19, w, 10);
        gfx.setColor(graphics, 30);
        graphics.drawLine(x, 19, x + w - 1, 19);
        gfx.setColor(graphics, 32);
        graphics.drawLine(x, 20, x + w - 1, 20);
        gfx.setColor(graphics, 33);
        graphics.drawLine(x, 21, x + w - 1, 21);
        gfx.setColor(graphics, 31);
        graphics.drawLine(x, 20, x, 27);
        graphics.drawLine(x + w - 1, 20, x + w - 1, 27);
        graphics.drawLine(x, 28, x + w - 1, 28);
        int fillAmount = FixedMath.multiply(inner << 16, value);
        int c1 = 34;
        int c2 = 35;
        int c3 = 36;
        int c4 = 37;
        // While flashing, all four fill colours use palette entry 6.
        if (flash) {
            c4 = 6;
            c3 = 6;
            c2 = 6;
            c1 = 6;
        }
        if (fillAmount > 0) {
            int fillW = Math.max(1, fillAmount >> 16);
            int fillX = x + 3 + (flip ? inner - fillW : 0);
            gfx.setColor(graphics, c1);
            graphics.fillRect(fillX, 22, fillW, 1);
            gfx.setColor(graphics, c2);
            graphics.fillRect(fillX, 23, fillW, 1);
            gfx.setColor(graphics, c1);
            graphics.fillRect(fillX, 24, fillW, 1);
            gfx.setColor(graphics, c3);
            graphics.fillRect(fillX, 25, fillW, 1);
            gfx.setColor(graphics, c4);
            graphics.fillRect(fillX, 26, fillW, 1);
        }
    }

    /**
     * Draws the collected counter with icon 51. With left set, the slot centres on the right-hand
     * gauge area, otherwise on the left. small raises it to y 8 instead of 14.
     */
    private void drawHudSlot(Graphics graphics, boolean left, boolean small) {
        SpriteBank gfx = super.owner.getSpriteBank();
        int width = super.owner.getWidth();
        int barLeft = (width - getHudWidth() >> 1) - 6;
        int labelX;
        int iconX = (labelX = (left ? width - 6 - (barLeft >> 1) : 6 + (barLeft >> 1)) + 17) - 35;
        int slotY = small ? 8 : 14;
        gfx.drawFrame(graphics, 51, 0, iconX, slotY);
        TextUtil.draw(collectedLabel, labelX, slotY, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Makes the gauge flash for 1000 ticks, and drawTopBar keeps repainting while it does.
     */
    public final void flashHealthGauge() {
        healthFlashTimer = 1000;
    }

    /**
     * Bit 1 of mode pulls the camera toward the target in x, and bit 2 in y.
     */
    public final void setFollowTarget(Entity target, int mode) {
        this.cameraFollowTarget = target;
        this.followMode = mode;
    }

    public final Entity getFollowTarget() {
        return cameraFollowTarget;
    }

    /**
     * The target sits 32 pixels (2097152) above the player. With a follow target, each enabled
     * axis moves halfway toward it, with the gap limited to three quarters of the view. Otherwise
     * the target leads by 35 percent of the screen width in the facing direction and, while the
     * player looks down, drops by up to 30 percent of the view height. targetY is left unchanged
     * while the player is airborne.
     */
    private void updateTargetPosition() {
        TileMap tm = this.currentMap;
        Actor hero;
        int tx = (hero = this.player).getX();
        int ty = hero.getY() - 2097152;
        if (cameraFollowTarget != null) {
            if ((followMode & 1) != 0) {
                int dx = tx - cameraFollowTarget.getX();
                // Example: a view 240 pixels wide gives a limit of 180 pixels. A target 100 pixels
                // left of the player moves the camera 50 pixels left, to the midpoint.
                int lim = tm.viewWidth * 3 << 14;
                if (dx > lim) {
                    dx = lim;
                } else if (dx < -lim) {
                    dx = -lim;
                }
                tx -= dx >> 1;
            }
            if ((followMode & 2) != 0) {
                int dy = ty - cameraFollowTarget.getY();
                int lim = tm.viewHeight * 3 << 14;
                if (dy > lim) {
                    dy = lim;
                } else if (dy < -lim) {
                    dy = -lim;
                }
                ty -= dy >> 1;
            }
        } else {
            int shift = super.owner.getWidth() * 35 / 100 << 16;
            tx += hero.getFacing() == 1 ? -shift : shift;
            int minPan;
            // With lookDownTime at 1150 the factor is 750, the full 30 percent; at 775 it is half
            // of that.
            if ((minPan = Math.min(lookDownTime - 400, 750)) > 0) {
                ty += this.currentMap.viewHeight * 3 / 10 * minPan / 750 << 16;
            }
        }
        targetX = tx;
        if (!hero.isAirborne()) {
            targetY = ty;
        }
    }

    /**
     * Extra camera room when the letterbox bars are taller than the HUD strips they cover: 16
     * pixels at the bottom and 34 at the top.
     */
    private int getBottomInset() {
        int inset = 0;
        int barSize;
        if (letterboxActive && (barSize = getLetterboxSize()) > 16) {
            inset = barSize - 16;
        }
        return inset;
    }

    private int getTopInset() {
        int inset = 0;
        int barSize;
        if (letterboxActive && (barSize = getLetterboxSize()) > 34) {
            inset = barSize - 34;
        }
        return inset;
    }

    /**
     * Clamps the camera centre so the view stays inside the segment's bounds, extended by the
     * letterbox insets, and stores the result in camX and camY.
     */
    private void clampCamera(int x, int y) {
        anchorX = x;
        anchorY = y;
        short[] bounds = this.currentMap.segments;
        int row = segmentIndex * 10;
        int minX = bounds[row] << 16;
        int maxX = bounds[row + 2] << 16;
        int minY = bounds[row + 1] << 16;
        int maxY = bounds[row + 3] << 16;
        // During the first 1000 ticks of a segment the bounds blend from the previous segment's.
        // At segmentTime 250 the blend is 16384, a quarter of the way to the new bounds.
        if (segmentIndex > 0 && segmentTime < 1000) {
            // blend with the previous segment's bounds
            int prev = (segmentIndex - 1) * 10;
            int pMinX = bounds[prev] << 16;
            int pMaxX = bounds[prev + 2] << 16;
            int pMinY = bounds[prev + 1] << 16;
            int pMaxY = bounds[prev + 3] << 16;
            int blend = FixedMath.divide(segmentTime, 1000);
            int inv = 65536 - blend;
            minX = FixedMath.multiply(pMinX, inv) + FixedMath.multiply(minX, blend);
            maxX = FixedMath.multiply(pMaxX, inv) + FixedMath.multiply(maxX, blend);
            minY = FixedMath.multiply(pMinY, inv) + FixedMath.multiply(minY, blend);
            maxY = FixedMath.multiply(pMaxY, inv) + FixedMath.multiply(maxY, blend);
        }
        int loX = minX + (halfWidth << 16);
        int hiX = maxX - (halfWidth << 16);
        int loY = minY + (halfHeight - getTopInset() << 16);
        int hiY = maxY - (halfHeight - getBottomInset() << 16);
        // The upper bound is checked last, so a segment narrower than the play area leaves the
        // camera at hiX.
        if (x < loX) {
            x = loX;
        }
        if (x > hiX) {
            x = hiX;
        }
        if (y < loY) {
            y = loY;
        }
        if (y > hiY) {
            y = hiY;
        }
        camX = x;
        camY = y;
    }

    /**
     * Snaps the camera to its target at once. segmentTime 1000 skips the bound blend, and the
     * velocities and the look-down time start again from 0.
     */
    private void updateCamera() {
        updateTargetPosition();
        segmentTime = 1000;
        clampCamera(targetX, targetY);
        velocityXPrev = velocityX;
        velocityYPrev = velocityY;
        velocityX = 0;
        velocityY = 0;
        lookDownTime = 0;
    }

    /**
     * Screen position of world pixel 0 under the current camera; adding a world x in pixels gives
     * its screen x. The y version includes the 34-pixel top bar.
     */
    public final int getCameraScreenX() {
        return 0 + (screenWidth >> 1) - (camX >> 16);
    }

    public final int getCameraScreenY() {
        return 34 + (screenHeight >> 1) - (camY >> 16);
    }

    /**
     * Arithmetic shift, so negative values round down: -1 gives -1, not 0.
     */
    public static int fixedToPixel(int value) {
        return value >> 16;
    }

    public static int fixedToPixelY(int value) {
        return value >> 16;
    }

    /**
     * Maps are drawn into the play area below the 34-pixel top bar.
     */
    private static void setMapView(TileMap tile) {
        tile.viewOrigin = 34;
        tile.viewWidth = screenWidth;
        tile.viewHeight = screenHeight;
    }

    /**
     * Returns the first active actor of type 20, or null.
     */
    public final Actor findActiveBoss(int index) {
        for (int k = 0; k < actors.length; k++) {
            if (actors[k].isActive() && actors[k].getType() == 20) {
                return actors[k];
            }
        }
        return null;
    }

    public final int countActiveObjects(int kind) {
        int count = 0;
        for (int k = 0; k < objects.length; k++) {
            if (objects[k].isActive() && objects[k].getType() == kind) {
                count++;
            }
        }
        return count;
    }

    /**
     * which counts only active objects of the given kind, in array order, the same order
     * countActiveObjects scans.
     */
    public final GameObject getActiveObject(int kind, int which) {
        int seen = 0;
        for (int k = 0; k < objects.length; k++) {
            if (objects[k].isActive() && objects[k].getType() == kind) {
                if (seen == which) {
                    return objects[k];
                }
                seen++;
            }
        }
        return null;
    }

    /**
     * Spawns the current segment's entities from the map's object rows (6 shorts: kind, x, y,
     * param, orientation, segment mask) and item rows (4 shorts: animation, x, y, segment mask).
     * It also resets segmentTime, attempts and levelTicks.
     */
    private void spawnSegmentEntities(boolean fullReset) {
        segmentTime = 0;
        int objectCount = this.currentMap.countObjects();
        short[] objectRows = this.currentMap.objects;
        TileMap tm;
        int itemCount = (tm = this.currentMap).items != null ? tm.items.length / 4 : 0;
        short[] itemRows = this.currentMap.items;
        int segment = this.segmentIndex;
        for (int k = 0; k < objectCount; k++) {
            int base = k * 6;
            short flags = objectRows[base + 5];
            boolean prevSet = segment != 0 && (flags & 1 << segment - 1) != 0;
            boolean curSet = (flags & 1 << segment) != 0;
            // Objects spawn when their segment becomes current. If they were already flagged for
            // the previous segment, they are skipped because they already exist. A full reset
            // (fullReset) spawns them regardless.
            if ((fullReset || !prevSet) && curSet) {
                short kind;
                // Kinds 2 and 33 are collectibles. Their object index is stored in collected
                // when taken, so they do not respawn.
                if ((kind = objectRows[base]) == 2 || kind == 33) {
                    // skip collectibles that were already picked up
                    boolean taken = false;
                    for (int q = 0; q < this.collected.length; q++) {
                        if (this.collected[q] == k) {
                            taken = true;
                            break;
                        }
                    }
                    if (taken) {
                        continue;
                    }
                }
                short spawnKind = objectRows[base];
                short sx = objectRows[base + 1];
                short sy = objectRows[base + 2];
                short param = objectRows[base + 3];
                Entity spawned;
                if ((spawned = createEntity(spawnKind, sx << 16, sy << 16, objectRows[base + 5], objectRows[base + 4],
                        k)) != null) {
                    spawned.setParam(param);
                }
            }
        }
        for (int k = 0; k < itemCount; k++) {
            int base = k << 2;
            short flags = itemRows[base + 3];
            // Items spawn whenever their segment bit is set, with no check on the previous
            // segment.
            if ((flags & 1 << segment) != 0) {
                short kind = itemRows[base];
                // Demo mode skips items 4 to 8.
                if (!this.owner.isDemoMode() || kind != 4 && kind != 5 && kind != 6 && kind != 7 && kind != 8) {
                    short sx = itemRows[base + 1];
                    short sy = itemRows[base + 2];
                    int slot;
                    if ((slot = firstFreeSlot(this.objects)) >= 0) {
                        GameObject obj;
                        (obj = this.objects[slot]).setX(sx << 16);
                        obj.setY(sy << 16);
                        obj.setSegmentMask(flags);
                        // Items become type 0 objects shown by their animation and are moved to
                        // the front of draw order.
                        obj.setType(0);
                        obj.setSourceIndex(-1);
                        obj.getAnimation().start(kind, true, true);
                        // Items 97 and 11 also add flag 4 to 4 or 3 map cells of 8 pixels, centred
                        // on the item. Example: kind 11 at x 100 marks cells 11 to 13 on row y >>
                        // 3.
                        if (kind == 97 || kind == 11) {
                            int span = kind == 11 ? 3 : 4;
                            TileMap map = this.currentMap;
                            int startCell = (sx >> 3) - (span >> 1);
                            int row = sy >> 3;
                            for (int c = 0; c < span; c++) {
                                int cell = map.cellIndex(startCell + c, row);
                                map.setFlag(cell, map.flagAt(cell, 1, 1) | 4);
                            }
                        }
                        moveToFront(obj);
                    }
                }
            }
        }
        int level = super.owner.getLevel();
        // On levels with map 61 or 59, the player is moved to each new segment's spawn point and
        // keeps its health.
        if (levelTable[level][5] == 61 || isMap59Level(super.owner.getLevel())) {
            short[] bnd = this.currentMap.segments;
            int brow = this.segmentIndex * 10;
            short bx = bnd[brow + 4];
            short by = bnd[brow + 5];
            int facing = isMap59Level(super.owner.getLevel()) ? 1 : 2;
            player.respawn(bx << 16, by << 16, player.getHealth(), (byte) facing);
        }
        this.attempts = 0;
        levelTicks = 0;
    }

    private int countCollectibles() {
        int count = 0;
        int objectCount = currentMap.countObjects();
        short[] objectRows = currentMap.objects;
        for (int k = 0; k < objectCount; k++) {
            short kind;
            if ((kind = objectRows[k * 6]) == 33 || kind == 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Plays the segment's entry cutscene from column 8, unless demo mode is on or none is set, and
     * snaps the camera first. Returns true when a cutscene started.
     */
    private boolean playEntryCutscene() {
        short cutsceneId = currentMap.segments[segmentIndex * 10 + 8];
        if (!super.owner.isDemoMode() && cutsceneId >= 0) {
            updateCamera();
            playCutscene(cutsceneId);
            return true;
        }
        return false;
    }

    /**
     * Returns the first inactive slot, or -1 when every slot is in use.
     */
    private static int firstFreeSlot(Entity[] pool) {
        for (int k = 0; k < pool.length; k++) {
            if (!pool[k].isActive()) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Slots in entities are draw order: a lower index is drawn first. Effects and ordering swaps
     * keep each entity's stored slot in step with its array position.
     */
    public final int spawnObject(int kind, int x, int y) {
        int slot;
        if ((slot = firstFreeSlot(objects)) < 0) {
            return slot;
        }
        GameObject obj;
        (obj = objects[slot]).setX(x);
        obj.setY(y);
        obj.setType(kind);
        obj.setSourceIndex(-1);
        // Flag-32 objects that sit before the player swap into the first free slot after it.
        // Flag-64 objects go to the front, and all others are moved behind the player.
        if (obj.getType() != -6 && obj.getType() != -29) {
            if (obj.hasFlag(32)) {
                // keep behind the player in draw order
                Entity mover = obj;
                int cur = player.getSlot();
                int pos;
                if ((pos = mover.getSlot()) < cur) {
                    Entity[] pool = this.entities;
                    for (int k = cur + 1; k < pool.length; k++) {
                        Entity free;
                        if (!(free = pool[k]).isActive()) {
                            pool[k] = mover;
                            mover.setSlot(k);
                            free.setSlot(pos);
                            pool[pos] = free;
                            break;
                        }
                    }
                }
            } else if (obj.hasFlag(64)) {
                moveToFront(obj);
            } else {
                moveBehindPlayer(obj);
            }
        } else {
            // hit effects are drawn last
            Entity mover = obj;
            Entity[] pool;
            int last = (pool = this.entities).length - 1;
            int pos;
            // If the last slot is busy, the active run just before the end is shifted down one
            // place, starting from the nearest inactive slot or the mover. This frees the last
            // slot and keeps their order; the mover then swaps into the last slot.
            if ((pos = mover.getSlot()) != last) {
                if (pool[last].isActive()) {
                    int k = last;
                    while (--k >= 0 && pool[k].isActive() && pool[k] != mover) {
                    }
                    Entity moved = pool[k];
                    for (int j = k; j < last; j++) {
                        pool[j] = pool[j + 1];
                        pool[j].setSlot(j);
                    }
                    pool[last] = moved;
                    pool[last].setSlot(last);
                    pos = mover.getSlot();
                }
                Entity displaced = pool[last];
                pool[last] = mover;
                mover.setSlot(last);
                pool[pos] = displaced;
                displaced.setSlot(pos);
            }
        }
        // The first kind-33 collectible to appear in level 0 plays hint cutscene 8, once per level
        // run, only with hints on.
        if (kind == 33 && super.owner.getLevel() == 0 && !gemHintShown && !super.owner.isDemoMode()
                && super.owner.isHintsOn()) {
            playCutscene(8);
            gemHintShown = true;
        }
        return slot;
    }

    /**
     * Actor kinds use the actor pool and are drawn behind the player. All other kinds go through
     * spawnObject. Both are offset by half a pixel so they sit on the centre of the map pixel.
     */
    public final Entity createEntity(int kind, int x, int y, int segmentMask, int orientation, int sourceIndex) {
        Entity result;
        if (Entity.isActorType(kind)) {
            int cy = y + 32768;
            int cx = x + 32768;
            byte type = (byte) kind;
            int slot;
            int ret;
            if ((slot = firstFreeSlot(actors)) < 0) {
                ret = slot;
            } else {
                Actor actor;
                (actor = this.actors[slot]).setX(cx);
                actor.setY(cy);
                actor.setType(type);
                actor.setSourceIndex(-1);
                // An actor with flag 256 becomes the tracked boss, and its starting health is kept
                // as the maximum.
                if (actor.hasFlag(256)) {
                    this.boss = actor;
                    this.bossHealth = actor.getHealth();
                    this.bossMaxHealth = this.bossHealth;
                    this.needsRedraw = true;
                }
                this.moveBehindPlayer(actor);
                ret = slot;
            }
            if (ret < 0) {
                return null;
            }
            result = actors[ret];
        } else {
            int slot;
            if ((slot = spawnObject((byte) kind, x + 32768, y + 32768)) < 0) {
                return null;
            }
            result = objects[slot];
        }
        // Both paths apply the caller's spawn data. spawnSegmentEntities passes the map object row
        // as sourceIndex.
        result.setSegmentMask(segmentMask);
        result.setOrientation(orientation);
        result.setSourceIndex((short) sourceIndex);
        return result;
    }

    public final void spawnDrops(GameObject source) {
        spawnDropsAt(source, -1, -1);
    }

    /**
     * Spawns the drops for source's type at its position, raised by a per-type offset: 10 pixels
     * for -8, -7, 27, 28 and 29, 8 pixels for 2, 16 pixels for 75 and 89 to 91, and
     * targetDropOffset for 87.
     */
    public final void spawnDropsAt(GameObject source, int sprite, int frame) {
        int baseX = source.getX();
        int baseY = source.getY();
        int type;
        byte dropKind = Entity.getDropType(type = source.getType());
        byte dropCount = Entity.getDropCount(type);
        switch (type) {
        case -8:
        case -7:
        case 27:
        case 28:
        case 29:
            baseY -= 655360;
            break;
        case 2:
            baseY -= 524288;
            break;
        case 75:
        case 89:
        case 90:
        case 91:
            baseY -= 1048576;
            break;
        case 87:
            baseY += targetDropOffset;
            break;
        default:
            break;
        }
        // A sprite of -1 means the drops spawn at the source position. Otherwise every point of
        // that sprite's frame in the sprite bank gets its own set of drops.
        if (sprite == -1) {
            spawnRepeated(baseX, baseY, dropCount, dropKind);
            return;
        }
        int[] probe = this.framePoint;
        SpriteBank gfx;
        int count = (gfx = super.owner.getSpriteBank()).getPointCount(sprite, frame);
        for (int k = 0; k != count; k++) {
            gfx.getPoint(probe, sprite, frame, k);
            spawnRepeated(baseX + (probe[0] << 16), baseY + (probe[1] << 16), dropCount, dropKind);
        }
    }

    /**
     * Spawns times objects at one point. When the pool is full, spawnObject returns -1 and that
     * drop is not spawned.
     */
    private void spawnRepeated(int x, int y, int times, int kind) {
        for (int k = 0; k < times; k++) {
            spawnObject(kind, x, y);
        }
    }

    /**
     * Moves entity to a slot before the player, so it is drawn earlier. If it is already before
     * the player, nothing changes. Otherwise it swaps with the nearest free slot below the player.
     */
    private void moveBehindPlayer(Entity entity) {
        int cur = this.player.getSlot();
        int pos;
        if ((pos = entity.getSlot()) <= cur) {
            return;
        }
        Entity[] pool = this.entities;
        for (int k = cur - 1; k >= 0; k--) {
            Entity empty;
            if (!(empty = pool[k]).isActive()) {
                pool[k] = entity;
                entity.setSlot(k);
                empty.setSlot(pos);
                pool[pos] = empty;
                return;
            }
        }
        // no free slot before the player: shift the player forward
        Entity hero = this.player;
        int heroPos = hero.getSlot();
        // The block from the player up to the first free slot after it moves up one place, which
        // frees the player's old slot for the entity. If there is no free slot after the player
        // either, nothing moves.
        int free = -1;
        for (int k = heroPos + 1; k < pool.length; k++) {
            if (!pool[k].isActive()) {
                free = k;
                break;
            }
        }
        if (free != -1) {
            Entity keep = pool[free];
            for (; free > heroPos; free--) {
                pool[free] = pool[free - 1];
                pool[free].setSlot(free);
            }
            pool[heroPos] = keep;
            keep.setSlot(heroPos);
        }
        if (!pool[cur].isActive()) {
            int sp = entity.getSlot();
            Entity displaced = pool[cur];
            pool[cur] = entity;
            entity.setSlot(cur);
            pool[sp] = displaced;
            displaced.setSlot(sp);
        }
    }

    /**
     * Moves entity to slot 0, which is drawn first. If slot 0 is busy, the active run from the
     * start up to the first free slot or the entity shifts up one place, freeing slot 0 and
     * keeping order; the entity then swaps into slot 0.
     */
    public final void moveToFront(Entity entity) {
        int pos;
        if ((pos = entity.getSlot()) == 0) {
            return;
        }
        Entity[] pool;
        if ((pool = this.entities)[0].isActive()) {
            int k = 0;
            do {
                k++;
            } while (k < pool.length && pool[k].isActive() && pool[k] != entity);
            Entity keep = pool[k];
            for (; k > 0; k--) {
                pool[k] = pool[k - 1];
                pool[k].setSlot(k);
            }
            pool[0] = keep;
            pool[0].setSlot(0);
            pos = entity.getSlot();
        }
        Entity first = pool[0];
        pool[0] = entity;
        entity.setSlot(0);
        pool[pos] = first;
        first.setSlot(pos);
    }

    /**
     * Stores value in the first free slot unless it is already recorded, so taking the same object
     * twice counts once.
     */
    public final void recordCollected(int value) {
        int slot;
        short s;
        for (slot = 0; slot < collected.length && (s = collected[slot]) != -1 && s != value; slot++) {
        }
        collected[slot] = (short) value;
        updateCollectedLabel();
    }

    /**
     * Rebuilds the "n/total" label from the filled slots, forces a repaint and returns n.
     */
    private int updateCollectedLabel() {
        int n = 0;
        for (int k = 0; k < collected.length; k++) {
            if (collected[k] != -1) {
                n++;
            }
        }
        collectedLabel = TextLabel.fromString(
                new StringBuffer().append(n).append("/").append(countCollectibles()).toString(), 0);
        needsRedraw = true;
        return n;
    }

    /**
     * The menu is built once and reused, and each opening selects item 40.
     */
    private void showPauseMenu() {
        pauseMenuOpen = true;
        if (pauseMenuItems == null) {
            short[] items;
            MenuScreen.initMenu(items = MenuScreen.createMenuArray(10), 39);
            MenuScreen.addItem(items, 40);
            MenuScreen.addItem(items, 41);
            MenuScreen.addItem(items, 23);
            MenuScreen.addItem(items, 24);
            MenuScreen.addItem(items, 44);
            pauseMenuItems = items;
        }
        MenuScreen.selectItem(pauseMenuItems, (short) 40);
        refreshSoftKeys();
    }

    /**
     * pendingState is set directly because requestState would ignore state 3 when it is already
     * the state. Applying 3 on the next tick repaints the bar and closes the letterbox.
     */
    private void hidePauseMenu() {
        pauseMenuOpen = false;
        pendingState = 3;
        refreshSoftKeys();
        needsRedraw = true;
    }

    /**
     * A cutscene requested during another one is queued. Otherwise the player stops, and the parts
     * and sounds of every scene are reset (part column 9 and sound column 2 set to -1). The camera
     * starts at the last camera point and aims at the player's target, the first scene begins, and
     * state 4 is applied at once as the bars open.
     */
    private void playCutscene(int target) {
        if (state == 4) {
            queuedCutscene = target;
            return;
        }
        player.stopMovement();
        waitKeysShown = false;
        this.cutscene = this.currentMap.cutscenes[target];
        TileGroup anim = this.cutscene;
        anim.spriteBank = super.owner.getSpriteBank();
        this.cutscene.sound = super.owner.getSoundPlayer();
        this.cutscene.setCameraStart(anchorX >> 16, anchorY >> 16);
        updateTargetPosition();
        anim.cameraTargetX = targetX >> 16;
        anim.cameraTargetY = targetY >> 16;
        anim.running = true;
        anim.sceneIndex = -1;
        anim.time = 0;
        for (int k = 0; k < anim.scenes.length; k++) {
            TileObject obj = anim.scenes[k];
            for (int j = 0; j < obj.partCount; j++) {
                obj.parts[j * 10 + 9] = -1;
            }
            for (int j = 0; j < obj.soundCount; j++) {
                obj.sounds[j * 3 + 2] = -1;
            }
        }
        anim.nextScene();
        cutsceneTextId = this.cutscene.getTextId();
        this.cutsceneCard.playing = false;
        cutsceneTextLine = 0;
        int cardId = this.cutscene.getIconId();
        if (cutsceneTextId != -1) {
            int scrollLimit = super.owner.getWidth() - 20;
            if (cardId != -1) {
                this.cutsceneCard.start(cardId, true, true);
                scrollLimit -= super.owner.getSpriteBank().getWidth(cardId, 0);
            }
            super.owner.setMessage(cutsceneTextId, scrollLimit);
        }
        openLetterbox();
        requestState(4);
        applyPendingState();
    }

    /**
     * Closes the bars. After the segment's exit cutscene, the last segment completes the level
     * through state 8 at once, and any other segment moves on to the next. Any other cutscene
     * returns to play.
     */
    private void endCutscene() {
        closeLetterbox();
        cutsceneCard.playing = false;
        short exitCutscene = currentMap.segments[segmentIndex * 10 + 9];
        if (cutscene.id == exitCutscene) {
            int last = currentMap.countSegments() - 1;
            if (segmentIndex == last) {
                requestState(8);
                applyPendingState();
                return;
            }
            enterNextSegment();
            return;
        }
        requestState(3);
        needsRedraw = true;
    }

    private final boolean isLetterboxDone() {
        if (letterboxProgress >= letterboxTotal) {
            return true;
        }
        return false;
    }

    /**
     * Opens the bars to panelHeight over 500 ticks. If they are closing, progress is mirrored so
     * they reverse from their current size: closing at 200 of 500 becomes opening at 300.
     */
    private void openLetterbox() {
        if (!letterboxActive || letterboxTarget != panelHeight) {
            if (letterboxActive && letterboxTarget == 0) {
                letterboxProgress = 500 - letterboxProgress;
            } else {
                letterboxProgress = 0;
            }
            letterboxTotal = 500;
            letterboxFrom = 0;
            letterboxTarget = panelHeight;
            letterboxActive = true;
        }
    }

    /**
     * Mirror of openLetterbox. It does nothing when the bars are idle or already closing.
     */
    private void closeLetterbox() {
        if (!letterboxActive || letterboxTarget == 0) {
            return;
        }
        if (letterboxProgress < 500) {
            letterboxProgress = 500 - letterboxProgress;
        } else {
            letterboxProgress = 0;
        }
        letterboxTotal = 500;
        letterboxFrom = panelHeight;
        letterboxTarget = 0;
        letterboxActive = true;
    }

    private void drawLetterbox(Graphics graphics) {
        int barSize = getLetterboxSize();
        graphics.setColor(0);
        graphics.fillRect(0, 0, super.owner.getWidth(), barSize);
        graphics.fillRect(0, super.owner.getHeight() - barSize,
                super.owner.getWidth(), barSize);
    }

    /**
     * Bar height from progress: opening grows from 0 to the target, and closing shrinks from
     * panelHeight to 0. Example: panelHeight 108 at progress 250 of 500 gives 54 in both
     * directions.
     */
    private int getLetterboxSize() {
        int ratio = FixedMath.divide(letterboxProgress, letterboxTotal);
        int span = letterboxFrom - letterboxTarget;
        int part = ratio * span >> 16;
        int result;
        if (span > 0) {
            result = span - part;
        } else {
            result = -part;
        }
        return result;
    }

    /**
     * Draws the 16-pixel bottom bar from tile 405, plus a label box for each soft key that has a
     * label. Each box is sized to its text plus 12 pixels and framed by frame 407.
     */
    private void drawHud(Graphics graphics) {
        SpriteBank gfx = super.owner.getSpriteBank();
        int width = super.owner.getWidth();
        int height = super.owner.getHeight();
        int tileW = gfx.getWidth(405, 0);
        for (int k = 0; k < width; k += tileW) {
            gfx.drawFrame(graphics, 405, 0, k, height - 16);
        }
        int barH = gfx.getHeight(405, 0);
        int leftLabel = ResourceManager.getSoftKeyLabel(super.owner.getLeftSoftKey());
        int rightLabel = ResourceManager.getSoftKeyLabel(super.owner.getRightSoftKey());
        int capW = gfx.getWidth(407, 0);
        if (leftLabel != -1) {
            int labelW = ResourceManager.textWidth(leftLabel);
            int slotW = labelW + (3 << 2);
            int boxW = slotW + 2;
            int slotX = capW;
            gfx.drawFrame(graphics, 407, 0, 0, height - 16);
            gfx.drawFrame(graphics, 407, 0, capW + boxW, height - 16);
            gfx.setColor(graphics, 0);
            graphics.fillRect(slotX, height - 16 + 5, boxW, barH - 5);
            gfx.setColor(graphics, 45);
            graphics.fillRect(slotX + 1, height - 16 + 5 + 1, slotW, barH - 5 - 1 - 1);
            gfx.setColor(graphics, 46);
            graphics.fillRect(slotX + 1, height - 16 + 5, slotW, 1);
            ResourceManager.drawText(leftLabel, slotX + (slotW >> 1), height - 16 + 5 + 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (rightLabel != -1) {
            int labelW = ResourceManager.textWidth(rightLabel);
            int slotW = labelW + (3 << 2);
            int boxW = slotW + 2;
            int slotX = width - capW - boxW;
            gfx.drawFrame(graphics, 407, 0, width - capW - boxW - capW, height - 16);
            gfx.drawFrame(graphics, 407, 0, width - capW, height - 16);
            gfx.setColor(graphics, 0);
            graphics.fillRect(slotX, height - 16 + 5, boxW, barH - 5);
            gfx.setColor(graphics, 45);
            graphics.fillRect(slotX + 1, height - 16 + 5 + 1, slotW, barH - 5 - 1 - 1);
            gfx.setColor(graphics, 46);
            graphics.fillRect(slotX + 1, height - 16 + 5, slotW, 1);
            ResourceManager.drawText(rightLabel, slotX + (slotW >> 1), height - 16 + 5 + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
