package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

// Loads the tile, decor, map and animation data for a level, releases resources,
// loads language text, saves progress and resets input on show and hide.
public final class GameDisplay extends Canvas {
	// Touch areas, 11 ints each: x, y, width, height, command, enabled flag, then the command arguments
	private static int[] touchAreas = new int[165];
	public static int[] inputCodes;
	public static int buttonHeight;
	public ReaderScreen currentScreen = null;
	private static String[] trafficFiles;
	// Map bounds and tile grid dimensions per level.
	/* map sizes and camera limits, indexed by levelIndex */
	private static int levelIndex;
	private static int[] levelWidths;
	private static int[] levelHeights;
	private static int[] mapWidths;
	private static int[] mapHeights;
	private static int[] maxCameraX;
	private static int[] maxCameraY;
	private static int[] groundTypeCounts;
	private static int pulseHeight;
	private static int pulseWidth;
	private static int pulseInsetY;
	private static int pulseInsetX;
	private static int pulseMaxWidth;
	private static int pulseGrowth;
	private static int levelState;
	/* runtime phase flags */
	public static byte gameState;
	private static byte menuId;
	private static boolean wrecked;
	// sub-state of gameState
	public static byte phase;
	private static byte phaseBeforePause;
	private int[] ringDiameters = new int[2];
	private int[] echoDiameters = new int[2];
	private static int fadeColor;
	private static int[][] glowPixels;
	private static int[] pixelBuffer;
	private static Image splashImage;
	private static int splashX;
	private static int splashY;
	private static int bufferHeight;
	private static Image logoImage;
	private static long startTime;
	private static int splashStep;
	private static int limit;
	private static int ringColor;
	private static int ringCenterX;
	private static int ringCenterY;
	private static int bufferWidth;
	private static String[] texts;
	private static Image coverImage;
	private static final String storyFiles[];
	private static SpriteSheet storySprites;
	private static Image[] storyImages;
	private int animStep;
	private boolean pageTurnRequested;
	private long nextCheckTime;
	private int titleSequence;
	/* input */
	public static KeyInputBuffer keyHandler;
	public static EventQueue gameInput;
	private static TextRenderer hudFont;
	public static TextRenderer menuFont;
	public static TextRenderer smallFont;
	private static Image menuBackground;
	private static Image menuLogo;
	private static Image groundImage;
	private static int groundHeight;
	private static Image layerImage1;
	private static Image layerImage2;
	private static Image layerImage3;
	public static Image bandImage;
	private static Image gameOverImage;
	private static Image backImage;
	private static Graphics offscreenGraphics;
	private static int bufferRow;
	private static int bufferColumn;
	private static boolean fullRedraw;
	private static Image tilesImage;
	/* gameplay containers */
	private static Vector overlayAnchors;
	private static byte tileTransforms[];
	private static SpriteSheet decorTiles;
	private static SpriteSheet bigSpriteRenderer;
	private static SpriteSheet obstacleSprites;
	public static SpriteSheet carSprite;
	private static SpriteSheet countdownSprite;
	public static SpriteSheet crashSprites;
	private static SpriteSheet rivalCarSprites;
	private static SpriteSheet rivalJeepSprites;
	private static Image hudBackground;
	private static Image lifeBarImage;
	private static SpriteSheet modeIconSprites;
	private static SpriteSheet mapChangeSprites;
	private static SpriteSheet[] trafficSprites;
	private static SpriteSheet characterSprites;
	private static int speakerId;
	private static String currentMessage;
	public static byte messageActive;
	private static byte alignment;
	private static byte messagePhase;
	private static int messageTimer;
	private static SpriteSheet effectSprites;
	private static SpriteSheet gameOverSprites;
	private static SpriteSheet loadingSprites;
	private long loadingAnimTime = 0L;
	public static int[] cameraPos;
	private static int[] targetCameraPos;
	private static int[] previousCameraPos;
	private static short[] tileIndex;
	private static short[][] objectData;
	private static short[][] attributeGrid;
	private static byte[] groundTypes;
	private static byte[][] tileData;
	private static short[][] collisionMap;
	private static short[][] scenery;
	private static short[] decorIndices;
	private static byte[] decorData;
	private static int loadingProgress;
	private static int loadingSteps;
	private static boolean busy;
	private static byte menuFlags;
	public static short[][] menuItems;
	private short[] itemIds;
	private byte[] menuHistory = new byte[100];
	private int historyTop = -1;
	private int[] menuBounds = new int[4];
	private static long coverStartTime;
	private static int gateTableIndex;
	private static int checkpointIndex;
	private static int[] checkpointPos;
	public static final int[] stageModes;
	private int[] indexMap = new int[] { 0, 1, -1, 2, 3, 4, 5, -1, 6, -1, 7, -1 };
	private static int[] checkpointCounts;
	private static int markerCounts[];
	private static int[] resultValues;
	private static int timeLimits[];
	private static int[] requiredItems;
	private static int[] spawnPoints;
	private static int[] portalTable;
	private static int[] stageStarts;
	public static int currentStage;
	private static int totalScore;
	private int recordIndex = 0;
	private int raceScore = 0;
	private int timeLeft = 0;
	private int countdown = 0;
	private int stateTimer = 0;
	private int gearIndex = 0;
	private static int frameIndex;
	private static int hintState;
	private static int markersPassed;
	private static int itemsLeft;
	private static int nearItem;
	private static int lastItem;
	private static int previousHintState;
	private static int carSpeed;
	private static int[] itemData;
	private static int activeSlot;
	private static int[] stageMaps;
	private static int lastBonus;
	private static int bonusAnimTime;
	private static int activeCount;
	/**
	 * Holds 15 entries of three ints each: x and y in 16.16, then a value word that is -1 when the
	 * entry is free.
	 */
	private static int[] bonusData;
	private static int enemyCount;
	/**
	 * Uses the same three-int layout as bonusData, with the value word packed as described where
	 * enemies spawn.
	 */
	private static int[] attackData;
	private static int[] rivalPos;
	private static int targetTimer;
	private static int chasedItem;
	private static int heading;
	private static int endAngle;
	private static int angleDelta;
	private static int rivalSpeed;
	private static boolean hitFlag;
	private static int rivalBlinkTimer;
	private static int[] rivalTopSpeeds;
	private static int[] chaseTimeFactors;
	private static int[] targetStarts;
	private static int pickupPending;
	private static int comboMultiplier;
	private boolean resourcesLoaded = false;
	private boolean gameOverLoaded = false;
	private static boolean inGame;
	private static int portalCount;
	private boolean drawn = false;
	private static boolean loadingRace;
	private static int layer1X;
	private static int layer2X;
	private static int layer3X;
	private int arrowSpace = 8;
	private int arrowMargin = 2;
	/**
	 * 8 - (2 << 1) = 4, so a 4-pixel arrow sits in the 8-pixel gap with a 2-pixel margin on each
	 * side.
	 */
	private int arrowSize = arrowSpace - (arrowMargin << 1);
	private int extraMargin = 12;
	private int listType;
	private int listX;
	private int listY;
	private int listWidth;
	private int listHeight;
	private int[] itemHeights;
	private int contentHeight;
	private int itemSpacing;
	private short[] itemLabels;
	private int scrollMode;
	private int lastDirection = -1;
	private long lastScrollTime;
	private boolean scrollable;
	private boolean listActive;
	private int selectedIndex;
	private int firstVisible;
	private int lastVisible;
	/**
	 * Y of item 0 on screen; it lies above listY when scrolled. -1 tells initList to compute it.
	 */
	private int scrollOffset = -1;
	private static long elapsedTime;
	public static long frameTime;
	private static long lastFrameTime;
	private static int rivalCheckpoint;
	private static int rivalDirection;
	private static int carDir;
	private int distSquared=0;
	private int courseIndex;
	private int courseStep = 0;
	private int loopCount = 0;
	private int prevSpeaker = 0;
	private int speaker = 0;
	private int speakerChanges = 0;
	private int countdownAnimTime = 0;
	private int bannerX = 0;
	private boolean hintFinished = false;
	private static int hitOffsetY;
	private static int spawnType;
	private static int aimAngle;
	private static int hitOffsetX;
	private static int portalIndex;
	public static int lastPointerY;
	private static int inputRepeat;
	private int keyProgress = 0;
	private int keyIndex = -1;
	private static boolean keepSelection;
	private boolean[] cheats = {false, false, false, false};
	private char[][] keySequences = {{'1', '3', '1', '3', '1'}, {'2', '2', '2', '2', '2'}, {'7', '7', '9', '9'},
            {'3', '1', '7', '9'}};
	public static boolean running;
	public static boolean frameRendered;
	private static long totalWallTime;
	public static long loopStartTime;
	public static int accum;
	public static int shiftAmount;
	/* pixel bounds of the sprite currently being checked */
	private static int boundLeft;
	private static int boundTop;
	private static int boundRight;
	private static int boundBottom;
	private static long[] sineTable;
	// Mid clears it before the splash canvas is shown; set once the splash images are loaded.
	public static boolean splashLoaded;
	// 1 when the device reports pointer drags (ReaderScreen then scrolls with them).
	public static int pointerMode;

	static {
		// Title pages: three banners and the overlay drawn at 114,39 (storyImages[3]).
		storyFiles = new String[] { "story0.png", "story1.png", "story2.png", "story3.png" };
		// Stage 0..11: 0 collect items, 1 chase, 2 rival on turn markers through gates, 3 reverse
		// through markers, 4 rival race through 13 gates. indexMap gives stages 2, 7, 9 and 11 no
		// gate table, so they are modes 0 and 1. Mode 1 has no end in the race code (no time out,
		// no finish, and its items are only loaded in mode 0), so no stage uses it; stages 2, 7, 9
		// and 11 show the item counter icon (paint), so they collect.
		stageModes = new int[] { 3, 2, 0, 3, 2, 2, 3, 0, 2, 0, 4, 0 };
		// Stage -> map. Every stage is raced on map 0; each has its own start record there.
		stageMaps = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Per stage: time in 640 ms ticks (for mode 1 the time to hold out), items to collect
		// (mode 0), chase time per 64 px of distance (mode 1) and the rival's start chunk (mode 4).
		timeLimits = new int[] { 100, 150, 70, 100, 150, 150, 100, 60, 150, 55, 60, 50 };
		requiredItems = new int[] { 0, 0, 5, 0, 0, 0, 0, 5, 0, 5, 0, 5 };
		chaseTimeFactors = new int[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
		targetStarts = new int[24];
		// Per gate table (indexMap: stages 0, 1, 3, 4, 5, 6, 8, 10): markers or gates to pass
		// (stage 3 parks in three spots, mode 4 needs 13), the points for passing them all, and the
		// rival's top speed: 1/32 px a tick in mode 2, whole px a tick in mode 4. With 100 points an
		// item (5 in each of stages 2, 7, 9 and 11), a game with every stage won scores 16,500.
		checkpointCounts = new int[] { 3, 5, 3, 4, 5, 4, 4, 13 };
		markerCounts = new int[] { 3, 5, 3, 4, 5, 4, 4, 13 };
		resultValues = new int[] { 1000, 1000, 1500, 1500, 2000, 2000, 2500, 3000 };
		// The rival of mode 2 at 288 runs 9 px a tick, as fast as the player's car on road.
		rivalTopSpeeds = new int[] { 256, 272, 256, 288, 288, 256, 304, 11 };
		// Per map: 512 px chunks across and down, the size in pixels, the camera limits (16.16;
		// the view is 240x240) and the length of the tile ground-type table (tiles_<t>.bin).
		levelWidths = new int[] { 2 };
		levelHeights = new int[] { 2 };
		mapWidths = new int[] { 1024 };
		mapHeights = new int[] { 1024 };
		maxCameraX = new int[] { (1024 - 240) << 16 };
		maxCameraY = new int[] { (1024 - 240) << 16 };
		groundTypeCounts = new int[] { 16 };
		// Transform index in a map cell (bits 9..15): quarter turns, +4 mirrored -> Sprite transform.
		tileTransforms = new byte[] { 0, 5, 3, 6, 2, 7, 1, 4 };
		// Traffic sheets; a kind is picked at random among them.
		trafficFiles = new String[] { "traffic_0.aej", "traffic_1.aej" };
		// Start records: x, y, heading for 16 stage slots; portals: x, y, parameters, direction
		// for up to 127 map records. spawnPoints is the portal table that a map change searches.
		stageStarts = new int[48];
		portalTable = new int[127 * 4];
		spawnPoints = portalTable;
		// Menus: 0 main, 1 continue or new game, 2 options, 5 tips, 6 help, 7 scores, 8 pause (3 is the
		// language list from Mid, 9, 10 and 100 are built by loadMenuItems, 4 is never opened).
		menuItems = new short[][] { { 11, 13, 12, 15, 14, 17 }, { 19, 18 }, { 22, 47, 23 }, null, null,
				{ 24, 25 }, { 31, 32, 33, 30, 16 }, { 26 }, { 46, 48, 47, 49 } };
		// Splash: the rings and glows are centred on ringCenterX, ringCenterY of the 160x80 zed.png.
		ringColor = 0xFFFFFF;
		fadeColor = 0x0060C0;
		ringCenterX = 80;
		ringCenterY = 40;
		// Rings around the next marker grow by pulseGrowth up to pulseMaxWidth pixels.
		pulseMaxWidth = 65;
		pulseGrowth = 5;
		// The soft-key bar, as high as the race's pause corner (y > 271).
		buttonHeight = 27;
		inputCodes = new int[11];
		glowPixels = new int[2][];
		cameraPos = new int[2];
		targetCameraPos = new int[2];
		previousCameraPos = new int[2];
		// sin(0..90 degrees) << shiftAmount.
		shiftAmount = 16;
		sineTable = new long[91];
		for (int i = 0; i <= 90; i++) {
			sineTable[i] = (long) (Math.sin(Math.toRadians(i)) * (1 << shiftAmount) + 0.5);
		}
	}

	/**
	 * A full-screen canvas; the game draws into 240x298. Sets up the input, the touch areas, the
	 * fonts, the band and the sheets that the menus and the race share.
	 */
	public GameDisplay() {
		setFullScreenMode(true);
		pointerMode = hasPointerMotionEvents() ? 1 : 0;
		keyHandler = new KeyInputBuffer(" 0^.,?!1^abc2^def3^ghi4^jkl5^mno6^pqrs7^tuv8^wxyz9");
		gameInput = new EventQueue();
		clearTouchAreas();
		menuFont = TextRenderer.load(ResourceLoader.getInstance().getBytes("menu.ajofont"));
		smallFont = TextRenderer.load(ResourceLoader.getInstance().getBytes("small.ajofont"));
		bandImage = ResourceLoader.getInstance().getImage("band.png");
		modeIconSprites = new SpriteSheet(ResourceLoader.getInstance().getBytes("icons.aej"), -1, false);
		characterSprites = new SpriteSheet(ResourceLoader.getInstance().getBytes("characters.aej"), -1, false);
	}

	// Mid.destroyApp: ends the game loop, stops the music, frees the resources.
	public final void dispose() {
		running = false;
	}

	public final void stop() {
		stopMusic();
	}

	public final void release() {
		releaseResources();
		unloadBackgrounds();
	}

	// One loading step done: counts it and redraws the loading bar at once.
	private void flushFrame() {
		loadingProgress++;
		repaint();
		serviceRepaints();
	}

	// The menu screens' images (drawBackground).
	private static void loadBackgrounds() {
		menuBackground = ResourceLoader.getInstance().getImage("menu_bg.png");
		menuLogo = ResourceLoader.getInstance().getImage("logo.png");
		groundImage = ResourceLoader.getInstance().getImage("ground.png");
		groundHeight = groundImage.getHeight();
		layerImage1 = ResourceLoader.getInstance().getImage("layer1.png");
		layerImage2 = ResourceLoader.getInstance().getImage("layer2.png");
		layerImage3 = ResourceLoader.getInstance().getImage("layer3.png");
	}

	private static void unloadBackgrounds() {
		menuBackground = null;
		menuLogo = null;
		groundImage = null;
		layerImage1 = null;
		layerImage2 = null;
		layerImage3 = null;
		System.gc();
	}

	// The cover (gameState 5, drawSplash).
	private static void loadCover() {
		coverImage = ResourceLoader.getInstance().getImage("cover.png");
	}

	// Title pages (gameState 6, drawTitlePage): 0 before stage 0, 1 the ending, 2 the story before
	// stage 7. A page turns after 9 s or on a key; the first tick of gameState 6 opens page 0.
	private void showScreen(int page) {
		titleSequence = page;
		storyImages = new Image[storyFiles.length];
		for (int i = 0; i < storyImages.length; i++) {
			storyImages[i] = ResourceLoader.getInstance().getImage(storyFiles[i]);
		}
		storySprites = new SpriteSheet(ResourceLoader.getInstance().getBytes("story.aej"), -1, false);
		animStep = -1;
		loopCount = 0;
		nextCheckTime = 0L;
		setScreen((byte) 6);
	}

	private static void clearTitle() {
		storyImages = null;
		storySprites = null;
		System.gc();
	}

	private static void stopMusic() {
		SoundPlayer.getInstance().stop();
	}

	// Leaves the menus for the race: no back history, no touch areas, no menu images.
	private void closeMenu() {
		historyTop = -1;
		clearTouchAreas();
		unloadBackgrounds();
	}

	// Touch areas of the race, result and game-over screens: the left ('\0') and right ('\u0001')
	// soft keys under their labels.
	private static void setSoftKeyTouchAreas() {
		clearTouchAreas();
		addTouchArea(0, 298 - buttonHeight, 120, buttonHeight, 0, 1, -1, -1, -1, -1, -1);
		addTouchArea(120, 298 - buttonHeight, 120, buttonHeight, 1, 1, -1, -1, -1, -1, -1);
	}

	// Touch areas of the title pages: the right soft key skips them, a touch elsewhere turns the
	// page like the left soft key.
	private static void setTitleTouchAreas() {
		clearTouchAreas();
		addTouchArea(120, 298 - buttonHeight, 120, buttonHeight, 1, 1, -1, -1, -1, -1, -1);
		addTouchArea(0, 0, 240, 298, 0, 1, -1, -1, -1, -1, -1);
	}

	// The cover takes any touch as the fire key (pointerReleased), so it keeps no touch areas.
	private static void setCoverTouchAreas() {
		clearTouchAreas();
	}


	private void loadLevel(int index) {
		levelIndex = index;
		byte[] buf = new byte[7];
		ByteArrayInputStream tmpIS;
		try {
			int mapIndex = index;
			// Levels 2 and 3 reuse the level 0 tile, decor and tile-table files, but mapIndex
			// keeps their own number so their map files are still read.
			if (index == 2 || index == 3)
				index = 0;

			tilesImage = ResourceLoader.getInstance().getImage("tiles_" + Integer.toString(index) + ".png");

			bigSpriteRenderer = new SpriteSheet(ResourceLoader.getInstance()
					.getBytes("decor_tiles_" + Integer.toString(index) + ".aej"), 20000, false);

			DataInputStream dataIS;
			tmpIS = new ByteArrayInputStream(ResourceLoader.getInstance()
					.getBytes("tiles_" + Integer.toString(index) + ".bin"));

			// The table size comes from groundTypeCounts for the real level, even when the bytes come from
			// the level 0 file.
			groundTypes = new byte[groundTypeCounts[levelIndex]];
			tmpIS.read(groundTypes);
			tmpIS.close();
			flushFrame();

			tmpIS = new ByteArrayInputStream(ResourceLoader.getInstance()
					.getBytes("decor_" + Integer.toString(index) + ".bin"));

			decorData = new byte[258];
			tmpIS.read(decorData);
			tmpIS.close();
			flushFrame();

			index = mapIndex;
			tmpIS = new ByteArrayInputStream(ResourceLoader.getInstance()
					.getBytes("map" + Integer.toString(index) + "_0.mdf"));

			dataIS = new DataInputStream(tmpIS);

			attributeGrid = new short[dataIS.readShort()][16];

			for (int i = 0; i < attributeGrid.length; i++)
				for (int j = 0; j < attributeGrid[i].length; j++)
					attributeGrid[i][j] = dataIS.readShort();

			collisionMap = new short[dataIS.readShort()][16];

			for (int i = 0; i < collisionMap.length; i++)
				for (int j = 0; j < collisionMap[i].length; j++)
					collisionMap[i][j] = dataIS.readShort();

			dataIS.close();
			tmpIS.close();
			flushFrame();

			tmpIS = new ByteArrayInputStream(ResourceLoader.getInstance()
					.getBytes("map" + Integer.toString(index) + "_1.mdf"));

			dataIS = new DataInputStream(tmpIS);

			objectData = new short[dataIS.readShort()][64];
			tileData = new byte[objectData.length][];

			for (int i = 0; i < objectData.length; i++) {
				for (int j = 0; j < objectData[i].length; j++)
					objectData[i][j] = dataIS.readShort();

				int k = dataIS.readByte();
				// Each object carries k records of 7 bytes. When k is 0 the array is empty and
				// nothing is read.
				tileData[i] = new byte[k * 7];

				if (k > 0)
					dataIS.read(tileData[i]);
			}

			scenery = new short[dataIS.readShort()][64];

			for (int i = 0; i < scenery.length; i++) {
				for (int j = 0; j < scenery[i].length; j++)
					scenery[i][j] = dataIS.readShort();
			}

			dataIS.close();
			tmpIS.close();
			flushFrame();

			tmpIS = new ByteArrayInputStream(ResourceLoader.getInstance()
					.getBytes("map" + Integer.toString(index) + "_2.mdf"));

			dataIS = new DataInputStream(tmpIS);

			// The grid size is taken from levelWidths and levelHeights, so the two header bytes
			// are skipped.
			dataIS.skip(2);

			tileIndex = new short[levelWidths[levelIndex] * levelHeights[levelIndex]];

			for (int i = 0; i < tileIndex.length; i++)
				tileIndex[i] = dataIS.readShort();

			int recordCount = dataIS.readByte();
			portalCount = 0;

			for (int i = 0; i < recordCount; i++) {
				dataIS.read(buf);

				// a record with a zero low nibble in byte 4 holds parameters for the
				// slot given by its high nibble; any other record is a portal entry
				byte b = buf[4];
				if ((b & 0xF) == 0) {
					// The high nibble picks one of 16 slots, each holding three parameters in
					// stageStarts.
					int k = b & 0xF0;
					k = (k >> 4) & 0xF;
					// (x + 256) % 256 turns a signed byte into 0..255, so buf[0]=1, buf[1]=-1
					// gives 256 + 255 = 511.
					stageStarts[k * 3] = (buf[0] << 8) + (buf[1] + 256) % 256;
					stageStarts[k * 3 + 1] = (buf[2] << 8) + (buf[3] + 256) % 256;
					stageStarts[k * 3 + 2] = buf[5];
					// Keeps only bits 5 to 7 of byte 5, giving a value from 0 to 7, even when the
					// byte is negative.
					stageStarts[k * 3 + 2] = (stageStarts[k * 3 + 2] >> 5) & 7;
				} else {
					// Dividing by 64 and shifting left by 6 rounds the coordinate down to a
					// multiple of 64, so 511 becomes 7 and then 448.
					portalTable[portalCount << 2] = (((buf[0] << 8) + (buf[1] + 256)
							% 256) / 64);
					portalTable[portalCount << 2] <<= 6;

					portalTable[(portalCount << 2) + 1] = (((buf[2] << 8) + (buf[3] + 256)
							% 256) / 64);
					portalTable[(portalCount << 2) + 1] <<= 6;

					portalTable[(portalCount << 2) + 2] = (buf[5]) << 8 | (buf[6] & 0xFF);

					// Byte 5 is stored whole in slot 2, and its high nibble alone goes in slot 3.
					portalTable[(portalCount << 2) + 3] = buf[5];
					portalTable[(portalCount << 2) + 3] = (portalTable[(portalCount << 2) + 3] >> 4) & 0xF;

					portalCount++;
				}
			}

			dataIS.skip(2);
			decorIndices = new short[levelWidths[levelIndex] * levelHeights[levelIndex]];

			for (int i = 0; i < decorIndices.length; i++)
				decorIndices[i] = dataIS.readShort();

			dataIS.close();
			tmpIS.close();
			flushFrame();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	public final void releaseResources() {
		clearMapData();

		backImage = null;
		offscreenGraphics = null;
		tilesImage = null;
		bigSpriteRenderer = null;

		decorTiles = null;
		carSprite = null;
		effectSprites = null;
		countdownSprite = null;
		crashSprites = null;
		rivalCarSprites = null;
		rivalJeepSprites = null;
		hudBackground = null;
		lifeBarImage = null;
		hudFont = null;

		// The entries are cleared first so that any other reference to this array no longer holds
		// the sprites.
		if (trafficSprites != null) {
			for (int i = 0; i < trafficSprites.length; i++)
				trafficSprites[i] = null;
		}

		trafficSprites = null;
		bonusData = null;
		itemData = null;
		attackData = null;
		System.gc();
		// Cleared so that the sprites are loaded again on the next use.
		resourcesLoaded = false;
	}

	private static void clearMapData() {
		groundTypes = null;
		attributeGrid = null;
		decorData = null;
		collisionMap = null;
		objectData = null;
		tileData = null;
		scenery = null;
		tileIndex = null;
		decorIndices = null;
		System.gc();
	}

	/**
	 * The chosen language is saved to settings before its text is loaded.
	 */
	private static void loadLanguage(int languageIndex, boolean flag) {
		Mid.languageIndex = languageIndex;
		Mid.saveSettings();
		texts = loadText("lang" + Mid.languageCodes[Mid.languageIndex] + ".dat");
	}

	static String[] loadText(String fileName) {
		String lines[] = null;

		try {
			byte[] data = ResourceLoader.getInstance().getBytes(fileName);
			Vector lineList = new Vector();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int n = bais.read();

			// The split happens on the byte '\n', which never occurs inside a multibyte UTF-8
			// sequence, so each line decodes whole. A last line with no newline is not kept.
			while (n != -1) {
				baos.write(n);

				if (n == '\n') {
					lineList.addElement(new String(baos.toByteArray(), "UTF-8"));
					baos.reset();
				}

				n = bais.read();
			}

			lines = new String[lineList.size()];

			for (int j = 0; j < lineList.size(); j++) {
				lines[j] = (String) lineList.elementAt(j);

				if (lines[j].endsWith("\r\n"))
					lines[j] = lines[j].substring(0, lines[j].length() - 2);

				// A '^' in the text becomes a line break.
				lines[j] = replaceString(lines[j], "^", "\n");
			}

		} catch (Exception exception) {
			// On any failure the caller gets null rather than a partial list.
			return null;
		}

		return lines;
	}

	private static void saveState() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(currentStage);
			// The record is 8 bytes: the current stage and then the total score, each a 4-byte int.
			dos.writeInt(totalScore);

			Mid.writeRecord("sg", baos);
			dos.close();
			baos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void resetInputAndPause() {
		// Input is cleared whenever the canvas is shown or hidden, so keys held at that moment do
		// not stay pressed.
		keyHandler.reset();
		gameInput.reset();
		lastDirection = -1;

		if (currentScreen != null) {
			currentScreen.scrollDirection = -1;
		}

		// This only applies while in game state 2, outside phases 2 to 4, and when no animation is
		// loading.
		if (!busy && gameState == 2 && phase != 4
				&& phase != 2 && phase != 3) {
			openMenu((byte) 8, (byte) 1);
			changeState((byte) 4, frameTime);
		}
	}

	public final void showNotify() {
		resetInputAndPause();
	}

	public final void hideNotify() {
		resetInputAndPause();
	}

	/**
	 * Draws one frame. Order matters: a black screen until running, then the loading bar while
	 * busy, then any currentScreen, and only then the gameState screens. Exceptions are caught at
	 * the end, so a failing frame is logged and skipped instead of leaving paint.
	 */
	public final void paint(Graphics g)
	{
		// The screen is a fixed 240x298 area; every full-screen fill below uses these numbers.
		if(!running) //not init'd
		{
			g.setColor(0);
			g.fillRect(0, 0, 240, 298);
			return;
		}
		try
		{
			if(busy)
			{
				// loading progress bar
				g.setColor(0);
				g.fillRect(0, 0, 240, 298);
				g.setColor(0xff00);
				g.fillRect(4, 292, 232, 4);
				g.setColor(0);
				g.fillRect(5, 293, 230, 2);
				g.setColor(0xff00);
				// Multiplying before dividing keeps integer precision: 50 of 200 gives 57 pixels
				// of the 230-pixel track. A loadingSteps of zero throws ArithmeticException, which
				// the catch below swallows for that frame.
				g.fillRect(5, 293, (loadingProgress * 230) / loadingSteps, 2);
				if(loadingRace)
				{
					loadingAnimTime += updateFrameTime() + 25L;
					loadingSprites.drawAnimation(g, 0, loadingAnimTime, 120, 149, true);
				}
				return;
			}
			if(currentScreen != null)
			{
				currentScreen.paint(g);
				return;
			}
			switch(gameState) {

				case 0: // '\0'
					drawn = false;
					g.setColor(0);
					g.fillRect(0, 0, 240, 298);
					// splashStep picks the splash step; values 0 and 6 leave only the black fill.
					switch(splashStep) {

						default:
							break;

						case 1: // '\001'
						case 5: // '\005'
							// Anchor 20 is TOP|LEFT, so splashX and splashY are the top-left
							// corner of the image, not its centre.
							g.drawImage(splashImage, splashX, splashY, 20);
							g.drawRGB(pixelBuffer, 0, bufferWidth, splashX, splashY, bufferWidth, bufferHeight, true);
							break;

						case 2: // '\002'
							g.drawImage(splashImage, splashX, splashY, 20);
							break;

						case 3: // '\003'
							g.drawImage(splashImage, splashX, splashY, 20);
							drawPulse(g, 0, frameTime, 0);
							// The first 70x70 overlay shows for 150 time units after startTime.
							// The second pulse starts 150 units later, and its overlay lasts a
							// further 100. Subtracting 35 centres the overlay on the HUD point.
							if(frameTime - startTime < 150L)
								g.drawRGB(glowPixels[0], 0, 70, splashX + ringCenterX - 35, splashY + ringCenterY - 35, 70, 70, true);
							if(frameTime - startTime > 150L)
							{
								drawPulse(g, 1, frameTime - 150L, -10);
								if(frameTime - 150L - startTime < 100L)
									g.drawRGB(glowPixels[1], 0, 70, splashX + ringCenterX - 35, splashY + ringCenterY - 35, 70, 70, true);
							}
							break;

						case 4: // '\004'
							g.drawImage(splashImage, splashX, splashY, 20);
							break;

						case 7: // '\007'
							g.setColor(0xffffff);
							g.fillRect(0, 0, 240, 298);
							// Anchor 3 is HCENTER|VCENTER, and 120,149 is the middle of the
							// 240x298 screen.
							g.drawImage(logoImage, 120, 149, 3);
							break;
					}
					drawn = true;
					break;

				case 1: // '\001'
					// States 9 and 10 get the plain background with the band image tiled down the
					// whole screen; all others get the alternate background.
					if(menuId == 9 || menuId == 10)
					{
						drawBackground(g, false);
						for(int i = 0; i < 298; i += bandImage.getHeight())
							g.drawImage(bandImage, 0, i, 20);

					}
					if(menuId != 9 && menuId != 10)
						drawBackground(g, true);
					g.setClip(0, 0, 240, 298);
					menuFont.setStyle(0);
					// States 3 and 100 to 102 use fixed titles. Any other menuId must be a
					// valid index into texts.
					if(menuId == 3)
						menuFont.drawText(g, Mid.languageLabels[Mid.languageIndex], 0, 0, 240, 18, 3);
					else
					if(menuId == 100)
						menuFont.drawText(g, texts[27], 0, 0, 240, 18, 3);
					else
					if(menuId == 101)
						menuFont.drawText(g, texts[28], 0, 0, 240, 18, 3);
					else
					if(menuId == 102)
						menuFont.drawText(g, texts[29], 0, 0, 240, 18, 3);
					else
						menuFont.drawText(g, texts[menuId], 0, 0, 240, 18, 3);
					drawItems(g);
					drawOverlay(g, menuFlags);
					break;

				case 2: // '\002'
					// The play field is 240 pixels high and starts at y=64. Every world object
					// below adds 64 to its screen y for this reason.
					g.setClip(0, 64, 240, 240);
					// scrolling background made of four copies of one image
					g.drawImage(backImage, -(bufferColumn << 4) - ((cameraPos[0] >> 16) % 16), -(bufferRow << 4) - ((cameraPos[1] >> 16) % 16) + 64, 20);
					g.drawImage(backImage, (16 - bufferColumn << 4) - ((cameraPos[0] >> 16) % 16), -(bufferRow << 4) - ((cameraPos[1] >> 16) % 16) + 64, 20);
					g.drawImage(backImage, -(bufferColumn << 4) - ((cameraPos[0] >> 16) % 16), (16 - bufferRow << 4) - ((cameraPos[1] >> 16) % 16) + 64, 20);
					g.drawImage(backImage, (16 - bufferColumn << 4) - ((cameraPos[0] >> 16) % 16), (16 - bufferRow << 4) - ((cameraPos[1] >> 16) % 16) + 64, 20);
					// activeSlot is a row-major index into the level grid.
					int tileX = activeSlot % levelWidths[levelIndex];
					int tileY = activeSlot / levelWidths[levelIndex];
					byte transform = 0;
					int targetCheckpoint;
					// Once checkpointIndex reaches checkpointCounts[gateTableIndex], the highlight stays on the
					// last entry, count minus one.
					if((targetCheckpoint = checkpointIndex) == checkpointCounts[gateTableIndex])
						targetCheckpoint = checkpointCounts[gateTableIndex] - 1;
					int direction = 0;
					int sequence = 0;
					int spanWidth = mapChangeSprites.getSequenceWidth(sequence);
					int spanHeight = mapChangeSprites.getSequenceHeight(sequence);
					if(stageModes[currentStage] != 2)
					{
						for(int anim = 0; anim < portalCount; anim++)
						{
							spanWidth = mapChangeSprites.getSequenceWidth(0);
							spanHeight = mapChangeSprites.getSequenceHeight(0);
							// portalTable holds four ints per entry: x, y, an unused third value and
							// a type. Types 0 and 2 lay four animations in a row; types 1 and 3 lay
							// them in a column. Types 2 and 3 add a transform.
							switch(portalTable[(anim << 2) + 3])
							{
							case 0: // '\0'
								direction = 0;
								transform = 0;
								sequence = 0;
								spanWidth <<= 2;
								break;

							case 1: // '\001'
								direction = 6;
								transform = 0;
								sequence = 1;
								spanHeight <<= 2;
								break;

							case 2: // '\002'
								direction = 0;
								transform = 1;
								sequence = 2;
								spanWidth <<= 2;
								break;

							case 3: // '\003'
								direction = 6;
								transform = 2;
								sequence = 1;
								spanHeight <<= 2;
								break;
							}
							if(isOnScreen(cameraPos[0] >> 16, cameraPos[1] >> 16, 240, 298, portalTable[anim << 2], portalTable[(anim << 2) + 1], spanWidth, spanHeight))
								if(direction == 0)
								{
									// Animations are 32 pixels apart along the run, starting 16 in,
									// and 32 in on the other axis.
									mapChangeSprites.drawAnimation(g, sequence, frameTime, (portalTable[anim << 2] - (cameraPos[0] >> 16)) + 16, (64 + portalTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 32, transform, true);
									mapChangeSprites.drawAnimation(g, sequence, frameTime, (portalTable[anim << 2] - (cameraPos[0] >> 16)) + 48, (64 + portalTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 32, transform, true);
									mapChangeSprites.drawAnimation(g, sequence, frameTime, (portalTable[anim << 2] - (cameraPos[0] >> 16)) + 80, (64 + portalTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 32, transform, true);
									mapChangeSprites.drawAnimation(g, sequence, frameTime, (portalTable[anim << 2] - (cameraPos[0] >> 16)) + 112, (64 + portalTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 32, transform, true);
								} else
								{
									mapChangeSprites.drawAnimation(g, sequence, frameTime, (portalTable[anim << 2] - (cameraPos[0] >> 16)) + 32, (64 + portalTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 16, transform, true);
									mapChangeSprites.drawAnimation(g, sequence, frameTime, (portalTable[anim << 2] - (cameraPos[0] >> 16)) + 32, (64 + portalTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 48, transform, true);
									mapChangeSprites.drawAnimation(g, sequence, frameTime, (portalTable[anim << 2] - (cameraPos[0] >> 16)) + 32, (64 + portalTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 80, transform, true);
									mapChangeSprites.drawAnimation(g, sequence, frameTime, (portalTable[anim << 2] - (cameraPos[0] >> 16)) + 32, (64 + portalTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 112, transform, true);
								}
						}

					}
					// objects of the tiles around the active one
					for(int cellX = tileX - 1; cellX <= tileX + 1; cellX++)
					{
						for(int cellY = tileY - 1; cellY <= tileY + 1; cellY++)
						{
							// Neighbours outside the map are skipped, so a corner tile scans only
							// 4 cells, not 9.
							if(cellX < 0 || cellX >= levelWidths[levelIndex] || cellY < 0 || cellY >= levelHeights[levelIndex])
								continue;
							short tile = tileIndex[cellY * levelWidths[levelIndex] + cellX];
							// Each object is 7 bytes. Bytes 0-1 are x and bytes 2-3 are y, as high
							// byte and unsigned low byte. Byte 4 holds the type in its low nibble
							// and a group compared with currentStage in its high nibble. Byte 5 is an
							// index or frame, and byte 6 holds flags.
							int objectCount = tileData[tile].length / 7;
							for(int obj = 0; obj < objectCount; obj++)
							{
								if((tileData[tile][obj * 7 + 4] & 0xf) == 2)
									g.setColor(0xffff00);
								if((tileData[tile][obj * 7 + 4] & 0xf) == 6 && (tileData[tile][obj * 7 + 4] >> 4 & 0xf) == currentStage && tileData[tile][obj * 7 + 5] == targetCheckpoint && stageModes[currentStage] == 3)
								{
									// (b + 256) % 256 reads the signed low byte as 0..255. With
									// cell 2, high 1 and low -100, x is 1024 + 256 + 156 = 1436,
									// and the next line snaps it to 1408. The shift to 16.16 and
									// back lets the camera offset be taken at full precision.
									int screenX = cellX * 512 + (tileData[tile][obj * 7] << 8) + (tileData[tile][obj * 7 + 1] + 256) % 256;
									screenX = screenX / 64 * 64;
									screenX <<= 16;
									screenX -= cameraPos[0];
									screenX >>= 16;
									int screenY = cellY * 512 + (tileData[tile][obj * 7 + 2] << 8) + (tileData[tile][obj * 7 + 3] + 256) % 256;
									screenY = screenY / 64 * 64;
									screenY <<= 16;
									screenY -= cameraPos[1];
									screenY >>= 16;
									if(screenX >= -64 && screenX <= 304)
									{
										screenY += 64;
										// Minus binds tighter than the shift, so this centres a
										// ring of height pulseHeight in a 50-pixel box. With
										// pulseHeight 20 the top is at 15; with pulseWidth 25 the left
										// is at (65 - 25) >> 1 = 20.
										pulseInsetY = 50 - pulseHeight >> 1;
										pulseInsetX = 65 - pulseWidth >> 1;
										g.setColor(0);
										// Three rings, each inset 5 pixels across and 4 down from
										// the last.
										g.drawArc(screenX + pulseInsetX, screenY + pulseInsetY, pulseWidth, pulseHeight, 0, 360);
										g.setColor(0xffaa00);
										g.drawArc(screenX + pulseInsetX + 5, screenY + pulseInsetY + 4, pulseWidth - 10, pulseHeight - 8, 0, 360);
										g.setColor(0xffffff);
										g.drawArc(screenX + pulseInsetX + 10, screenY + pulseInsetY + 8, pulseWidth - 20, pulseHeight - 16, 0, 360);
										if(currentStage == 6 && hintState == -1 && checkpointIndex != markerCounts[gateTableIndex])
										{
											effectSprites.drawAnimation(g, 4, frameTime, screenX + 32, screenY + 24, true);
											hintFinished = false;
										} else
										if(currentStage == 6 && checkpointIndex != markerCounts[gateTableIndex])
										{
											if(screenX >= -32 && screenX <= 272 && screenY >= -32 && screenY <= 272)
											{
												// A -1 return is treated as the end of the one-shot
												// animation. frameIndex then resets, and the hint
												// returns to looping.
												if(effectSprites.drawAnimation(g, 5, frameIndex, screenX + 32, screenY + 24, 0, false) == -1)
												{
													hintState = -1;
													frameIndex = 0;
													hintFinished = true;
												} else
												{
													// One-shot animations advance 80 time units per
													// paint, the same step frameTime / 80 uses below.
													frameIndex += 80;
													hintState = -2;
												}
											} else
											{
												hintState = -1;
											}
										}
										// growing rings, restarted once they reach full size
										if(pulseWidth < pulseMaxWidth)
										{
											pulseWidth += pulseGrowth;
											pulseHeight += pulseGrowth - 1;
										} else
										{
											pulseWidth = 0;
											pulseHeight = 0;
										}
									}
								}
								// Type 4 objects show for every group at or above currentStage, not
								// just the current one.
								if((tileData[tile][obj * 7 + 4] & 0xf) == 4 && (tileData[tile][obj * 7 + 4] >> 4 & 0xf) >= currentStage)
								{
									int objX = cellX * 512 + (tileData[tile][obj * 7] << 8) + (tileData[tile][obj * 7 + 1] + 256) % 256;
									PlayerVehicle.getInstance();
									objX <<= 16;
									objX -= cameraPos[0];
									objX >>= 16;
									int objY = cellY * 512 + (tileData[tile][obj * 7 + 2] << 8) + (tileData[tile][obj * 7 + 3] + 256) % 256;
									PlayerVehicle.getInstance();
									objY <<= 16;
									objY -= cameraPos[1];
									objY >>= 16;
									int frame = tileData[tile][obj * 7 + 5] & 0x7f;
									int drawX = objX - (obstacleSprites.getFrameWidth(frame) >> 1);
									int drawY = objY - (obstacleSprites.getFrameHeight(frame) >> 1);
									// Only frames 0 to 5 are drawn; other indices in byte 5 are
									// ignored.
									if(objX >= -64 && objX <= 304 && tileData[tile][obj * 7 + 5] < 6 && tileData[tile][obj * 7 + 5] >= 0)
										obstacleSprites.drawFrame(g, tileData[tile][obj * 7 + 5], drawX, drawY + 64, 0);
								}
								// Gates with bit 0 of byte 6 set, in mode 4.
								if((tileData[tile][obj * 7 + 4] & 0xf) == 5 && (tileData[tile][obj * 7 + 4] >> 4 & 0xf) == currentStage && stageModes[currentStage] == 4 && (tileData[tile][obj * 7 + 6] & 1) == 1)
								{
									int gateX = cellX * 512 + (tileData[tile][obj * 7] << 8) + (tileData[tile][obj * 7 + 1] + 256) % 256;
									gateX = gateX / 64 * 64;
									gateX <<= 16;
									gateX -= cameraPos[0];
									gateX >>= 16;
									int gateY = cellY * 512 + (tileData[tile][obj * 7 + 2] << 8) + (tileData[tile][obj * 7 + 3] + 256) % 256;
									gateY = gateY / 64 * 64;
									gateY <<= 16;
									gateY -= cameraPos[1];
									gateY >>= 16;
									if((tileData[tile][obj * 7 + 6] & 0x10) != 0)
									{
										if(gateX >= -64 && gateX <= 304)
										{
											gateY += 64;
											for(int step = 0; step < 4; step++)
											{
												modeIconSprites.drawFrameAligned(g, 9, gateX, gateY, 5, 20);
												modeIconSprites.drawFrameAligned(g, 9, gateX + 64, gateY, 5, 24);
												gateY += 16;
											}

										}
									} else
									if(gateY >= -64 && gateY <= 304)
									{
										gateY += 64;
										for(int step = 0; step < 4; step++)
										{
											modeIconSprites.drawFrameAligned(g, 9, gateX, gateY, 0, 20);
											modeIconSprites.drawFrameAligned(g, 9, gateX, gateY + 64, 0, 36);
											gateX += 16;
										}

									}
								}
								if((tileData[tile][obj * 7 + 4] & 0xf) == 5 && (tileData[tile][obj * 7 + 4] >> 4 & 0xf) == currentStage && tileData[tile][obj * 7 + 5] == targetCheckpoint && stageModes[currentStage] == 2)
								{
									int gateX = cellX * 512 + (tileData[tile][obj * 7] << 8) + (tileData[tile][obj * 7 + 1] + 256) % 256;
									gateX = gateX / 64 * 64;
									gateX <<= 16;
									gateX -= cameraPos[0];
									gateX >>= 16;
									int gateY = cellY * 512 + (tileData[tile][obj * 7 + 2] << 8) + (tileData[tile][obj * 7 + 3] + 256) % 256;
									gateY = gateY / 64 * 64;
									gateY <<= 16;
									gateY -= cameraPos[1];
									gateY >>= 16;
									// Bit 4 of byte 6 lays the gate out vertically, in four
									// 16-pixel steps down; otherwise it runs across.
									if((tileData[tile][obj * 7 + 6] & 0x10) != 0)
									{
										if(gateX >= -64 && gateX <= 304)
										{
											gateY += 64;
											for(int step = 0; step < 4; step++)
											{
												if((tileData[tile][obj * 7 + 6] & 1) != 1)
												{
													// One of the four segments is lit, cycling every 80
													// time units. At frameTime 250, segment 3 uses frame
													// 7 and the rest use frame 8.
													int frameOffset = step != frameTime / 80L % 4L ? 1 : 0;
													modeIconSprites.drawFrameAligned(g, 7 + frameOffset, gateX + 32, gateY, 5, 17);
												} else
												{
													modeIconSprites.drawFrameAligned(g, 9, gateX, gateY, 5, 20);
													modeIconSprites.drawFrameAligned(g, 9, gateX + 64, gateY, 5, 24);
												}
												gateY += 16;
											}

										}
									} else
									if(gateY >= -64 && gateY <= 304)
									{
										gateY += 64;
										for(int step = 0; step < 4; step++)
										{
											if((tileData[tile][obj * 7 + 6] & 1) != 1)
											{
												int frameOffset = step != frameTime / 80L % 4L ? 1 : 0;
												modeIconSprites.drawFrameAligned(g, 7 + frameOffset, gateX, gateY + 32, 0, 6);
											} else
											{
												modeIconSprites.drawFrameAligned(g, 9, gateX, gateY, 0, 20);
												modeIconSprites.drawFrameAligned(g, 9, gateX, gateY + 64, 0, 36);
											}
											gateX += 16;
										}

									}
								}
							}

						}

					}

					for(int slot = 0; slot < 15; slot++)
					{
						// bonusData holds 15 slots of x and y in 16.16 plus a kind, where -1
						// means empty.
						if(bonusData[slot * 3 + 2] == -1)
							continue;
						// The subtraction happens before the shift, so the 16.16 difference
						// becomes pixels.
						int bulletX = bonusData[slot * 3] - cameraPos[0] >> 16;
						int bulletY = bonusData[slot * 3 + 1] - cameraPos[1] >> 16;
						// The cull box keeps a 32-pixel margin around the 240x240 field.
						if(bulletX < -32 || bulletX > 272 || bulletY < -32 || bulletY > 272)
							continue;
						bulletY += 64;
						if(bonusData[slot * 3 + 2] <= 2)
						{
							// Kind -2 draws no animation but can still carry the boost effect.
							if(bonusData[slot * 3 + 2] != -2)
								modeIconSprites.drawAnimation(g, bonusData[slot * 3 + 2], frameTime, bulletX, bulletY, 0, true);
							// bonusAnimTime and lastBonus are single values, not per slot. When the
							// one-shot ends, the slot is freed and lastBonus returns to -1.
							if(lastBonus >= 0)
								if(modeIconSprites.drawAnimation(g, lastBonus + 3, bonusAnimTime, bulletX, bulletY, 0, false) == -1)
								{
									bonusData[slot * 3] = 0;
									bonusData[slot * 3 + 1] = 0;
									bonusData[slot * 3 + 2] = -1;
									bonusAnimTime = 0;
									lastBonus = -1;
								} else
								{
									bonusAnimTime += 80;
								}
							PlayerVehicle.getInstance();
							PlayerVehicle.getInstance();
						}
					}

					if(stageModes[currentStage] != 2)
					{
						for(int slot = 0; slot < 15; slot++)
							if(attackData[slot * 3 + 2] != -1)
							{
								int attackX = attackData[slot * 3] - cameraPos[0] >> 16;
								int attackY = attackData[slot * 3 + 1] - cameraPos[1] >> 16;
								if(attackX >= -16 && attackX <= 256 && attackY >= -16 && attackY <= 256)
								{
									// packed value: kind, variant and one of eight directions
									int kind = attackData[slot * 3 + 2] >> 8 & 3;
									// The value 0x0D06 gives kind 1, variant 3 and direction 6.
									int variant = attackData[slot * 3 + 2] >> 10 & 7;
									int dir = attackData[slot * 3 + 2] & 7;
									int flip = 0;
									int frame = dir;
									// Directions 4 to 7 reuse frames 4 to 1 mirrored; direction 6
									// draws frame 2 with transform 2.
									if(dir >= 4)
									{
										flip = 2;
										frame = 8 - dir;
									}
									if(kind == 0)
										trafficSprites[kind].setPalette(variant);
									trafficSprites[kind].drawAnimation(g, frame, frameTime, attackX, attackY + 64, flip, true);
									PlayerVehicle.getInstance();
									PlayerVehicle.getInstance();
								}
							}
					}

					if(stageModes[currentStage] != 3 && stageModes[currentStage] != 2 && stageModes[currentStage] != 4)
					{
						for(int slot = 0; slot < 50; slot++)
						{
							// itemData holds 50 slots, where -1 is empty and -2 is just taken. A taken
							// item plays its pick-up animation once and then frees the slot, and it frees
							// it at once if off-screen. frameIndex is shared with the other
							// one-shots.
							if(itemData[slot * 3 + 2] == -1 || itemData[slot * 3 + 2] == -2)
							{
								if(itemData[slot * 3 + 2] != -2)
									continue;
								int enemyX = itemData[slot * 3] - cameraPos[0] >> 16;
								int enemyY = itemData[slot * 3 + 1] - cameraPos[1] >> 16;
								if(enemyX >= -32 && enemyX <= 272 && enemyY >= -32 && enemyY <= 272)
								{
									enemyY += 64;
									// Groups 1, 7, 9 and 11 use the alternate sprite pair, animations
									// 0 and 2 instead of 1 and 3.
									if(currentStage == 1 || currentStage == 7 || currentStage == 9 || currentStage == 11)
									{
										if(effectSprites.drawAnimation(g, 2, frameIndex, enemyX, enemyY, 0, false) != -1)
										{
											frameIndex += 80;
											continue;
										}
									} else
									if(effectSprites.drawAnimation(g, 3, frameIndex, enemyX, enemyY, 0, false) != -1)
									{
										frameIndex += 80;
										continue;
									}
								}
								itemData[slot * 3] = 0;
								itemData[slot * 3 + 1] = 0;
								itemData[slot * 3 + 2] = -1;
								nearItem = -1;
								frameIndex = 0;
								continue;
							}
							int enemyX = itemData[slot * 3] - cameraPos[0] >> 16;
							int enemyY = itemData[slot * 3 + 1] - cameraPos[1] >> 16;
							if(enemyX >= -32 && enemyX <= 272 && enemyY >= -32 && enemyY <= 272)
							{
								enemyY += 64;
								if(currentStage == 1 || currentStage == 7 || currentStage == 9 || currentStage == 11)
									effectSprites.drawAnimation(g, 0, frameTime, enemyX, enemyY, 0, true);
								else
									effectSprites.drawAnimation(g, 1, frameTime, enemyX, enemyY, 0, true);
							}
						}

					}
					if(stageModes[currentStage] == 4)
						if(hitFlag)
						{
							rivalSpeed = 4;
							rivalBlinkTimer--;
							if(rivalBlinkTimer <= 0)
							{
								rivalBlinkTimer = 16;
								hitFlag = false;
							}
						} else
						{
							rivalSpeed = 8;
						}
					// the other car is drawn behind the player when it is higher up the screen
					if(stageModes[currentStage] == 2 || stageModes[currentStage] == 4)
					{
						PlayerVehicle.getInstance();
						if(rivalPos[1] < PlayerVehicle.position[1])
						{
							int playerX = rivalPos[0] - cameraPos[0] >> 16;
							int playerY = rivalPos[1] - cameraPos[1] >> 16;
							int playerFrame = heading / PlayerVehicle.angleStep >> 1;
							int playerTransform = 0;
							// Headings over 180 are drawn mirrored, with frame 12 minus the index
							// and transform 2.
							if(heading > 180)
							{
								playerFrame = 12 - (heading / PlayerVehicle.angleStep >> 1);
								playerTransform = 2;
							}
							if(playerX >= -32 && playerX <= 272 && playerY >= -32 && playerY <= 272 && (rivalBlinkTimer <= 0 || rivalBlinkTimer % 2 == 0 || messageActive == 1))
								if(currentStage == 10)
								{
									rivalJeepSprites.setPalette(0);
									rivalJeepSprites.drawAnimation(g, playerFrame, frameTime, playerX, playerY + 64, playerTransform, true);
								} else
								{
									rivalCarSprites.setPalette(0);
									rivalCarSprites.drawAnimation(g, playerFrame, frameTime, playerX, playerY + 64, playerTransform, true);
								}
						}
					}
					// This reduces to phase 2 and wrecked; every other case uses render.
					if(phase == 2 && (phase != 2 || wrecked))
						PlayerVehicle.getInstance().drawCar(g);
					else
						PlayerVehicle.getInstance().draw(g);

					if(stageModes[currentStage] == 2 || stageModes[currentStage] == 4)
					{
						PlayerVehicle.getInstance();
						if(rivalPos[1] >= PlayerVehicle.position[1])
						{
							int playerX = rivalPos[0] - cameraPos[0] >> 16;
							int playerY = rivalPos[1] - cameraPos[1] >> 16;
							int playerFrame = heading / PlayerVehicle.angleStep >> 1;
							int playerTransform = 0;
							if(heading > 180)
							{
								playerFrame = 12 - (heading / PlayerVehicle.angleStep >> 1);
								playerTransform = 2;
							}
							if(playerX >= -32 && playerX <= 272 && playerY >= -32 && playerY <= 272 && (rivalBlinkTimer <= 0 || rivalBlinkTimer % 2 == 0 || messageActive == 1))
								if(currentStage == 10)
								{
									rivalJeepSprites.setPalette(0);
									rivalJeepSprites.drawAnimation(g, playerFrame, frameTime, playerX, playerY + 64, playerTransform, true);
								} else
								{
									rivalCarSprites.setPalette(0);
									rivalCarSprites.drawAnimation(g, playerFrame, frameTime, playerX, playerY + 64, playerTransform, true);
								}
						}
					}
					if(overlayAnchors != null)
					{
						for(int index = 0; index < overlayAnchors.size(); index++)
						{
							Anchor anchor = (Anchor)overlayAnchors.elementAt(index);
							if(anchor == null)
								continue;
							short anchorFlags = anchor.flags;
							if((anchorFlags & 0x1ff) > 0)
							{
								byte anchorTransform = tileTransforms[anchorFlags >> 9 & 0x1ff];
								int sprite;
								if((sprite = anchor.flags & 0x1ff) > 200)
									bigSpriteRenderer.drawFrame(g, sprite - 200 - 1, anchor.posX - (cameraPos[0] >> 16), anchor.posY + 64 - (cameraPos[1] >> 16), anchorTransform);
								else
								if(sprite > 0)
									decorTiles.drawFrame(g, sprite - 1, anchor.posX - (cameraPos[0] >> 16), anchor.posY + 64 - (cameraPos[1] >> 16), anchorTransform);
							}
						}

					}
					PlayerVehicle.drawEffects(g);
					g.setColor(0xff00);
					g.setClip(0, 0, 240, 298);
					// The HUD is drawn after the clip is reset, so it covers the band above the
					// field.
					g.drawImage(hudBackground, 0, 0, 20);

					PlayerVehicle.getInstance();
					// A life of 500 gives 21 pixels and 1000 the full 42. The clip crops lifeBarImage
					// to that width.
					int barWidth = (42 * PlayerVehicle.getLife()) / 1000;
					g.setClip(Mid.hudPositions[2], Mid.hudPositions[3], barWidth, 20);
					g.drawImage(lifeBarImage, Mid.hudPositions[2], Mid.hudPositions[3], 20);
					g.setClip(0, 0, 240, 298);
					String text;
					if(stageModes[currentStage] == 0)
					{
						PlayerVehicle.getInstance();
						text = formatNumber(PlayerVehicle.getCoinCount(), 2);
						hudFont.drawString(g, text, Mid.hudPositions[6], Mid.hudPositions[7], 20);
					}
					if(currentStage == 6)
					{
						text = formatNumber(markersPassed, 2);
						hudFont.drawString(g, text, Mid.hudPositions[6], Mid.hudPositions[7], 20);
					}
					text = formatNumber(raceScore, 7);
					hudFont.drawString(g, text, Mid.hudPositions[14], Mid.hudPositions[15], 20);
					if(stageModes[currentStage] != 2 || currentStage == 6)
					{
						if(phase == 0)
							text = formatNumber(timeLimits[currentStage], 4);
						else
						if(phase == 2 || phase == 3)
							text = formatNumber(0, 4);
						else
						if(stageModes[currentStage] != 2)
							text = formatNumber(timeLeft, 4);
						if(stageModes[currentStage] != 2)
							hudFont.drawString(g, text, Mid.hudPositions[10], Mid.hudPositions[11], 20);
					}
					if(currentStage == 7 || currentStage == 11 || currentStage == 9)
						effectSprites.drawAnimation(g, 6, 0L, Mid.hudPositions[28], Mid.hudPositions[29], 0, false);
					else
					if(currentStage == 2)
						effectSprites.drawAnimation(g, 6, 110L, Mid.hudPositions[28], Mid.hudPositions[29], 0, false);
					else
					if(currentStage == 6)
						effectSprites.drawAnimation(g, 6, 1000L, Mid.hudPositions[28], Mid.hudPositions[29], 0, false);
					// minimap markers, blinking between two sizes
					int blink = (int)(frameTime / 640L);
					g.setColor(0xffff);
					g.fillRect(Mid.minimapCenter[0] - (1 + blink % 2), Mid.minimapCenter[1] - (1 + blink % 2), 2 + 2 * (blink % 2), 2 + 2 * (blink % 2));
					if(stageModes[currentStage] == 2 || stageModes[currentStage] == 3 || stageModes[currentStage] == 4)
					{
						if(stageModes[currentStage] == 2 || stageModes[currentStage] == 4)
						{
							g.setColor(0xff0044ff);
							PlayerVehicle.getInstance();
							PlayerVehicle.getInstance();
							// Minimap distances are world pixels divided by 16, so a car 160
							// pixels away is drawn 10 pixels off.
							drawDot(g, (rivalPos[0] - PlayerVehicle.position[0] >> 16) / 16, (rivalPos[1] - PlayerVehicle.position[1] >> 16) / 16, 23, 2 + 2 * (blink % 2));
						}
						if(currentStage == 10)
						{
							g.setColor(0xffffff);
							PlayerVehicle.getInstance();
							PlayerVehicle.getInstance();
							if(checkpointPos[checkpointCounts[gateTableIndex] - 1 << 1] >> 16 != 0 && checkpointPos[(checkpointCounts[gateTableIndex] - 1 << 1) + 1] >> 16 != 0)
								drawDot(g, (checkpointPos[checkpointCounts[gateTableIndex] - 1 << 1] - PlayerVehicle.position[0] >> 16) / 16, (checkpointPos[(checkpointCounts[gateTableIndex] - 1 << 1) + 1] - PlayerVehicle.position[1] >> 16) / 16, 23, 2 + 2 * (blink % 2));
						}
						if(currentStage == 5 || currentStage == 6)
						{
							g.setColor(0xff00);
							for(int anim = 0; anim < portalCount; anim++)
							{
								PlayerVehicle.getInstance();
								PlayerVehicle.getInstance();
								drawDot(g, (portalTable[anim << 2] - (PlayerVehicle.position[0] >> 16)) / 16, (portalTable[(anim << 2) + 1] - (PlayerVehicle.position[1] >> 16)) / 16, 23, 2 + 2 * (blink % 2));
							}

						}
						// setColor ignores the high byte, so this is pure red. The final
						// checkpoint is shown white instead.
						g.setColor(0xffff0000);
						if(checkpointIndex == checkpointCounts[gateTableIndex] - 1)
							g.setColor(0xffffff);
						if(checkpointIndex < checkpointCounts[gateTableIndex] && stageModes[currentStage] != 4)
						{
							PlayerVehicle.getInstance();
							PlayerVehicle.getInstance();
							// A checkpoint at zero coordinates is treated as unset and gets no
							// dot.
							if(checkpointPos[checkpointIndex << 1] >> 16 != 0 && checkpointPos[(checkpointIndex << 1) + 1] >> 16 != 0)
								drawDot(g, (checkpointPos[checkpointIndex << 1] - PlayerVehicle.position[0] >> 16) / 16, (checkpointPos[(checkpointIndex << 1) + 1] - PlayerVehicle.position[1] >> 16) / 16, 23, 2 + 2 * (blink % 2));
						}
					} else
					{
						g.setColor(0xffcc00);
						for(int slot = 0; itemData != null && slot < 50; slot++)
						{
							if(itemData[slot * 3 + 2] == -1)
								continue;
							PlayerVehicle.getInstance();
							PlayerVehicle.getInstance();
							drawDot(g, (itemData[slot * 3] - PlayerVehicle.position[0] >> 16) / 16, (itemData[slot * 3 + 1] - PlayerVehicle.position[1] >> 16) / 16, 23, 2 + 2 * (blink % 2));
						}

					}
					int avatarX = 0;
					int avatarTransform = 0;
					if(alignment == 1)
						avatarTransform = 2;
					// The avatar slides 128 pixels out as messageTimer goes from 5 to 10. On the left,
					// messageTimer 10 gives -128; on the right, it gives 368.
					if(messagePhase == 1)
						if(alignment == 0)
							avatarX = Math.min(0, 128 - (128 * messageTimer) / 5);
						else
							avatarX = Math.max(240, 240 + (128 * (messageTimer - 5)) / 5);
					else
					if(messagePhase == 2 && alignment == 1)
						avatarX = 240;
					if(messagePhase != 0)
						characterSprites.drawAnimation(g, speakerId, frameTime, avatarX, 298, avatarTransform, true);
					if(messagePhase == 2 && currentMessage != null)
					{
						g.drawImage(bandImage, 0, 298 - bandImage.getHeight(), 20);
						int textX = 2;
						int textY = 289;
						smallFont.drawString(g, texts[55], textX, textY, 6);
						// The next label only appears while the course has steps left.
						if(courseIndex != -1 && courseStep < LevelScripts.scripts[courseIndex].length)
						{
							textX = 238;
							smallFont.drawString(g, texts[56], textX, textY, 10);
						}
						// message box: filled rectangle with a sprite frame around it
						g.setColor(0xff9966);
						// The box geometry comes from tables indexed by messageActive: x, y, width and
						// height.
						int boxX = Mid.messageBoxX[messageActive];
						int boxY = Mid.messageBoxY[messageActive];
						g.fillRect(boxX, boxY, Mid.messageBoxWidth[messageActive], Mid.messageBoxHeight[messageActive]);
						characterSprites.drawFrameAligned(g, 36, boxX, boxY, 0, 40);
						characterSprites.drawFrameAligned(g, 37, boxX + Mid.messageBoxWidth[messageActive], boxY, 0, 36);
						characterSprites.drawFrameAligned(g, 38, boxX, boxY + Mid.messageBoxHeight[messageActive], 0, 24);
						characterSprites.drawFrameAligned(g, 39, boxX + Mid.messageBoxWidth[messageActive], boxY + Mid.messageBoxHeight[messageActive], 0, 20);
						int edgeWidth = characterSprites.getFrameWidth(41);
						// Edge pieces are tiled only while a whole piece fits. The end pieces
						// drawn after the loop close any gap.
						for(int offset = 0; offset + edgeWidth < Mid.messageBoxWidth[messageActive]; offset += edgeWidth)
						{
							characterSprites.drawFrameAligned(g, 40, boxX + offset, boxY, 0, 36);
							characterSprites.drawFrameAligned(g, 41, boxX + offset, boxY + Mid.messageBoxHeight[messageActive], 0, 20);
						}

						characterSprites.drawFrameAligned(g, 40, boxX + Mid.messageBoxWidth[messageActive], boxY, 0, 40);
						characterSprites.drawFrameAligned(g, 41, boxX + Mid.messageBoxWidth[messageActive], boxY + Mid.messageBoxHeight[messageActive], 0, 24);
						int edgeHeight = characterSprites.getFrameHeight(42);
						for(int offset = 0; offset + edgeHeight < Mid.messageBoxHeight[messageActive]; offset += edgeHeight)
						{
							characterSprites.drawFrameAligned(g, 42, boxX, boxY + offset, 0, 24);
							characterSprites.drawFrameAligned(g, 43, boxX + Mid.messageBoxWidth[messageActive], boxY + offset, 0, 20);
						}

						characterSprites.drawFrameAligned(g, 42, boxX, boxY + Mid.messageBoxHeight[messageActive], 0, 40);
						characterSprites.drawFrameAligned(g, 43, boxX + Mid.messageBoxWidth[messageActive], boxY + Mid.messageBoxHeight[messageActive], 0, 36);
						if(alignment == 0)
							characterSprites.drawFrameAligned(g, 44 + messageActive, Mid.messageFramePositions[messageActive << 1], Mid.messageFramePositions[(messageActive << 1) + 1], 0, 20);
						else
							characterSprites.drawFrameAligned(g, 44 + messageActive, 240 - Mid.messageFramePositions[messageActive << 1], Mid.messageFramePositions[(messageActive << 1) + 1], 2, 24);
						smallFont.setStyle(0);
						// Text is wrapped to the box width before it is drawn.
						short lines[][] = smallFont.wrapText(currentMessage.toCharArray(), Mid.messageBoxWidth[messageActive]);
						smallFont.drawWrapped(g, currentMessage.toCharArray(), boxX, boxY, Mid.messageBoxWidth[messageActive], Mid.messageBoxHeight[messageActive], 3, lines);
					}
					if(phase == 1 && messagePhase != 2)
						drawArrow(g, 227, 291, 6, false, -1);
					switch(phase) {

					default:
						break;

					case 0: // '\0'
						// The countdown animation shows only while countdown is below 69, advancing 80
						// units per paint.
						if(countdown < 69)
						{
							countdownAnimTime += 80;
							countdownSprite.drawAnimation(g, 0, countdownAnimTime, 120, 149, 0, false);
						}
						drawWipe(g, true, 70, 2);
						break;

					case 2: // '\002'
						if(courseIndex != -1)
							break;
						drawWipe(g, false, 10, 2);
						break;

					case 1: // '\001'
						break;

					case 3: // '\003'
						if(courseIndex != -1)
							break;
						drawWipe(g, false, 10, 2);
						break;

					case 4: // '\004'
						// The clip is reset because the field above left it at the play area.
						g.setClip(0, 0, 240, 298);
						g.setColor(0);
						g.fillRect(0, 0, 240, bandImage.getHeight());
						g.fillRect(0, 298 - bandImage.getHeight(), 240, bandImage.getHeight());
						for(int y = 0; y < 298; y += bandImage.getHeight())
							g.drawImage(bandImage, 0, y, 20);

						menuFont.setStyle(0);
						menuFont.drawText(g, texts[menuId], 0, 0, 240, 18, 3);
						g.setColor(0xff777777);
						g.drawLine(0, bandImage.getHeight(), 240, bandImage.getHeight());
						g.drawLine(0, 298 - bandImage.getHeight(), 240, 298 - bandImage.getHeight());
						drawItems(g);
						break;

					case 6: // '\006'
						drawWipe(g, false, 10, 2);
						break;

					case 7: // '\007'
						drawWipe(g, true, 10, 2);
						break;
					}
					break;

				case 5: // '\005'
					drawSplash(g);
					break;

				case 6: // '\006'
					drawTitlePage(g, titleSequence);
					break;

				case 4: // '\004'
					drawStageResult(g);
					break;

				case 3: // '\003'
					drawGameOver(g);
					break;
			}
		}
		catch(Exception e)
		{
			System.out.println("Error painting");
			e.printStackTrace();
		}
	}
	/**
	 * Canvas for the menu screens. Layout uses fixed coordinates: width 240, a content area ending at
	 * y 298, and softkey labels centred on y 289. Most state is static and shared by every instance.
	 */

	// Draws the expanding rings around the center point, fading with elapsed time.
	private void drawPulse(Graphics g, int ring, long time, int fade) {
		// Darkening grows by 320 per 400 ms, so 200 ms after startTime, with fade 0, every
		// channel drops by 170.
		int shade = (int) (320L * (time - GameDisplay.startTime) / 400L) + 10 + fade;
		g.setColor(adjustColor(GameDisplay.ringColor, -shade));
		for (int pass = 0; pass < 1; pass++) {
			// The box is diameter + 2 and starts radius + 1 left and above, keeping the arc
			// centred on the centre plus offset. A diameter of 40 gives a 42-pixel box starting 21
			// to the left.
			g.drawArc(GameDisplay.splashX + GameDisplay.ringCenterX - (this.ringDiameters[ring] >> 1) - 1, GameDisplay.splashY + GameDisplay.ringCenterY - (this.ringDiameters[ring] >> 1) - 1, this.ringDiameters[ring] + 2, this.ringDiameters[ring] + 2, 0, 360);
		}
		if (this.echoDiameters[ring] > 0) {
			// Before 150 ms the time term is negative. At 50 ms with fade 0 the shade is -125, so
			// the echo is lightened by 125 per channel, clamped at 255.
			int echoShade = (int) (350L * (time - GameDisplay.startTime - 150L) / 200L) + 50 + fade;
			g.setColor(adjustColor(GameDisplay.ringColor, -echoShade));
			for (int pass = 0; pass < 1; pass++) {
				g.drawArc(GameDisplay.splashX + GameDisplay.ringCenterX - (this.echoDiameters[ring] >> 1) - 1, GameDisplay.splashY + GameDisplay.ringCenterY - (this.echoDiameters[ring] >> 1) - 1, this.echoDiameters[ring] + 2, this.echoDiameters[ring] + 2, 0, 360);
			}
		}
	}

	// Adds delta to each RGB channel, clamped to 0..255; alpha is kept.
	private static int adjustColor(int color, int delta) {
		// The same delta goes to all three bytes, so byte order does not change the result.
		// 0x808080 with delta -100 gives 0x1C1C1C, and with -170 gives 0.
		final int red = (color & 255) + delta;
		final int green = ((color & 65280) >> 8) + delta;
		final int blue = ((color & 16711680) >> 16) + delta;
		// The shift sign-extends when the top bit is set; masking with 255 on repacking drops the
		// extension.
		int alpha = (color & -16777216) >> 24;
		int result = red > 255 ? 255 : red;
		final int redClamped = result < 0 ? 0 : result;
		final int greenCapped = green < 255 ? green : 255;
		final int greenClamped = greenCapped < 0 ? 0 : greenCapped;
		final int blueCapped = (blue < 255) ? blue : 255;
		final int blueClamped = (blueCapped < 0) ? 0 : blueCapped;
		result = ((alpha & 255) << 24 | (0xFF & blueClamped) << 16 | (0xFF & greenClamped) << 8 | (0xFF & redClamped));
		return result;
	}

	public static void drawBackground(Graphics g, boolean showLogo) {
		g.drawImage(GameDisplay.menuBackground, 0, 0, 20);
		// The clip stays set on return, so later drawing on g stays within y 0..297 until the
		// caller changes it.
		g.setClip(0, 0, 240, 298);

		// Scrolling layers restart at random once they have left the screen.
		if (GameDisplay.layer1X <= -480) {
			if (AssetCache.randomRange(0, 50) == 1)
				GameDisplay.layer1X = 480;
		} else GameDisplay.layer1X -= 7;
		if (GameDisplay.layer3X <= -480) {
			if (AssetCache.randomRange(0, 50) == 5)
				GameDisplay.layer3X = 480;
		} else GameDisplay.layer3X -= 7;
		if (GameDisplay.layer2X >= 480) {
			if (AssetCache.randomRange(0, 50) == 7)
				GameDisplay.layer2X = -596;
		} else GameDisplay.layer2X += 7;
		g.drawImage(GameDisplay.layerImage1, GameDisplay.layer1X, 232, 20);
		g.drawImage(GameDisplay.layerImage2, GameDisplay.layer2X, 235, 20);
		g.drawImage(GameDisplay.layerImage3, GameDisplay.layer3X, 241, 20);
		// Anchor 20 is TOP|LEFT, placing the ground's bottom edge at y 298. The layers are drawn
		// first, so they sit behind the ground, with the logo and bands on top.
		g.drawImage(GameDisplay.groundImage, 0, 298 - GameDisplay.groundHeight, 20);
		if (showLogo) {
			g.drawImage(GameDisplay.menuLogo, 6, 30, 20);
		}
		g.drawImage(GameDisplay.bandImage, 0, 0, 20);
		// Anchor 36 is BOTTOM|LEFT, so the same band ends at y 298. The two lines mark the inner
		// edges of both bands.
		g.drawImage(GameDisplay.bandImage, 0, 298, 36);
		g.drawLine(0, GameDisplay.bandImage.getHeight(), 240, GameDisplay.bandImage.getHeight());
		g.drawLine(0, 298 - GameDisplay.bandImage.getHeight(), 240, 298 - GameDisplay.bandImage.getHeight());
	}

	// Draws the softkey labels selected by the bits of flags.
	public static void drawOverlay(Graphics g, int flags) {
		TextRenderer font;
		(font = GameDisplay.smallFont).setStyle(0);
		// Bit 0x1 hides the left label, which otherwise shows only with 0x20. One right label at
		// most is drawn, chosen in the order 0x2, 0x4, 0x8, 0x10, 0x40. Anchors 6 and 10 are LEFT
		// and RIGHT with VCENTER, and texts must hold at least 54 entries.
		if ((flags & 0x1) != 0x1) {
			if ((flags & 0x20) == 0x20) {
				font.drawString(g, GameDisplay.texts[24], 2, 289, 6);
			}
		}
		if ((flags & 0x2) == 0x2) {
			font.drawString(g, GameDisplay.texts[51], 238, 289, 10);
		} else if ((flags & 0x4) == 0x4) {
			font.drawString(g, GameDisplay.texts[52], 238, 289, 10);
		} else if ((flags & 0x8) == 0x8) {
			font.drawString(g, GameDisplay.texts[53], 238, 289, 10);
		} else if ((flags & 0x10) == 0x10) {
			font.drawString(g, GameDisplay.texts[17], 238, 289, 10);
		} else if ((flags & 0x40) == 0x40) {
			font.drawString(g, GameDisplay.texts[25], 238, 289, 10);
		}
	}

	private void initList(int type, int[] bounds, int count, int height, int spacing, boolean fitRows, int mode, short[] labelIds) {
		// keepSelection keeps the current selectedIndex across a rebuild; otherwise the selection
		// resets to 0. An offset of -1 lets the full initList place the list.
		if (GameDisplay.keepSelection) {
			this.initList(type, bounds, count, height, spacing, fitRows, mode, this.selectedIndex, -1, null);
		} else {
			this.initList(type, bounds, count, height, spacing, fitRows, mode, 0, -1, null);
		}
	}

	private void initList(int type, int[] bounds, int count, int height, int spacing, boolean fitRows, int mode, int selected, int offset, short[] labelIds) {
		final int[] heights = new int[count];
		for (int i = 0; i < heights.length; ++i) {
			heights[i] = height;
		}
		this.initList(type, bounds, heights, spacing, fitRows, mode, selected, offset, labelIds);
	}

	private void initList(int type, int[] bounds, int[] heights, int spacing, boolean fitRows, int mode, short[] labelIds) {
		this.initList(type, bounds, heights, spacing, false, 1, 0, -1, null);
	}

	private void initList(int type, int[] bounds, int[] heights, int spacing, boolean fitRows, int mode, int selected, int offset, short[] labelIds) {
		this.listType = type;
		this.listX = bounds[0];
		// The margin takes 8 from the top and bottom, and labels take 12 more from each side.
		// A bounds height of 200 leaves 184, or 160 with labels.
		this.listY = bounds[1] + this.arrowSpace;
		this.listWidth = bounds[2];
		this.listHeight = bounds[3] - (this.arrowSpace << 1);
		this.itemLabels = labelIds;
		if (this.itemLabels != null) {
			this.listY += this.extraMargin;
			this.listHeight -= this.extraMargin << 1;
		}
		this.itemHeights = heights;
		this.itemSpacing = spacing;
		this.scrollMode = mode;
		this.listActive = true;
		if (this.scrollMode == 1) {
			this.listActive = true;
		}
		this.selectedIndex = selected;
		this.firstVisible = 0;
		this.scrollOffset = offset;
		this.scrollable = true;
		// heightUpTo never adds spacing after the last item, so this is all heights plus (n - 1)
		// spacings. Five rows of 30 with spacing 4 give 166.
		this.contentHeight = this.heightUpTo(heights.length - 1, true);
		int uniform = 1;
		// heights must hold at least one entry; a count of 0 throws here.
		int firstHeight = heights[0];
		for (int j = 1; j < heights.length && uniform != 0; ++j) {
			if (firstHeight != heights[j]) {
				uniform = 0;
			}
		}
		if (this.contentHeight <= this.listHeight) {
			// Everything fits: center the items and disable scrolling.
			this.scrollOffset = this.listY + (this.listHeight - this.contentHeight >> 1);
			this.scrollable = false;
		} else {
			if (fitRows && uniform != 0) {
				// Shrink the list to a whole number of rows and center it.
				final int rows = this.listHeight / (heights[0] + spacing);
				final int rowsHeight = rows * (heights[0] + spacing);
				final int fitHeight = (rowsHeight + heights[0] <= this.listHeight) ? (rowsHeight + heights[0]) : (rowsHeight - spacing);
				this.listY += this.listHeight - fitHeight >> 1;
				this.listHeight = fitHeight;
			}
			// firstVisible is 0 here, so heightUpTo(-1, true) is 0 and item 0 starts at listY.
			if (this.scrollOffset == -1) {
				this.scrollOffset = this.listY - this.heightUpTo(this.firstVisible - 1, true);
			}
		}
		this.updateVisibleRange();
		this.setListTouchAreas();
	}

	private void updateVisibleRange() {
		// firstVisible is the first item whose bottom passes listY, and lastVisible the last item
		// whose top lies above the list bottom. firstVisible stays -1 if every item ends above
		// listY.
		this.firstVisible = -1;
		this.lastVisible = this.itemHeights.length - 1;
		int y = this.scrollOffset;
		for (int i = 0; i < this.itemHeights.length; ++i) {
			if (this.firstVisible == -1 && y + this.itemHeights[i] > this.listY) {
				this.firstVisible = i;
			}
			if (y >= this.listY + this.listHeight) {
				this.lastVisible = i - 1;
				return;
			}
			y += this.itemHeights[i] + this.itemSpacing;
		}
	}

	// Total height of the items 0..index, with spacing between them (and after the last if trailingSpacing).
	private int heightUpTo(final int index, final boolean trailingSpacing) {
		int total = 0;
		for (int i = 0; i <= index && i < this.itemHeights.length; ++i) {
			total += this.itemHeights[i];
			if (i < this.itemHeights.length - 1 && (i < index || trailingSpacing)) {
				total += this.itemSpacing;
			}
		}
		return total;
	}

	private void setListTouchAreas() {
		clearTouchAreas();
		addTouchArea(180, 298 - GameDisplay.buttonHeight, 120, GameDisplay.buttonHeight, 1, 1, -1, -1, -1, -1, -1);
		addTouchArea(0, this.listY, this.listWidth, this.listHeight, 34, 1, -1, -1, -1, -1, 0);
		addTouchArea(0, this.listY, this.listWidth, this.listHeight, 35, 1, -1, -1, -1, -1, 1);
		for (int i = 0; i < this.itemIds.length; ++i) {
			// In menu 3 the labels come from Mid.languageNames and the item id itself is
			// passed on. In other states, ids without a case add no item.
			if (GameDisplay.menuId == 3) {
				// The box is the text width plus 10, centred on x 120, so text 80 wide gives x 75
				// and width 90. Row y multiplies the index by this row's own height, which matches
				// heightUpTo only when all rows are equal.
				addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(Mid.languageNames[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
						10 + GameDisplay.menuFont.charsWidth(Mid.languageNames[this.itemIds[i]].toCharArray()), this.itemHeights[i], 31, 1, -1, -1, -1, this.itemIds[i], -1);
			} else {
				switch (this.itemIds[i]) {
					case 11: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 21, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 12: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 2, 5, 0, -1, -1);
						break;
					}
					case 13: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 7, 5, 0, -1, -1);
						break;
					}
					case 14: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 27, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 15: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 6, 5, 0, -1, -1);
						break;
					}
					case 16: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 15, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 17: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 30, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 18: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 22, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 19: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 23, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 22: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 3, 5, 0, -1, -1);
						break;
					}
					case 23: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 5, 5, 0, -1, -1);
						break;
					}
					case 26: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 20, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 28: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 18, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 29: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 19, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 30: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 13, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 31: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 14, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 32: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 9, 5, 0, -1, -1);
						break;
					}
					case 33: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 10, 5, 0, -1, -1);
						break;
					}
					case 46: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 24, 1, -1, -1, -1, -1, -1);
						break;
					}
					// Here 240 minus the width is halved instead, so the text is centred and the
					// box's extra 10 pixels hang to the right. Text 80 wide gives x 80 and width
					// 90.
					case 47: {
						addTouchArea(240 - GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 11, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 48: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 26, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 49: {
						addTouchArea(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 25, 1, -1, -1, -1, -1, -1);
						break;
					}
					default:
						break;
				}
			}
		}
	}

	// Moves the selection (mode 0) or the view (mode 1); direction 0 is down, 1 is up.
	private void onScroll(int direction) {
		// Time and direction are recorded before any early return, so they change even when
		// nothing moves.
		this.lastScrollTime = GameDisplay.frameTime;
		this.lastDirection = direction;
		if (this.scrollMode == 0) {
			if (this.lastDirection == 0) {
				this.selectedIndex = (this.selectedIndex + 1) % this.itemHeights.length;
				if (!this.scrollable) {
					return;
				}
				// The view stays put while the selection is above the second-to-last visible row,
				// or while the last visible row already ends inside the list. Otherwise, including
				// the wrap to 0, lastVisible becomes the row after the selection, clamped to the
				// last index, leaving one row of look-ahead below it.
				if (this.selectedIndex != 0 && (this.contentHeight <= this.listHeight || this.selectedIndex < this.lastVisible)) {
					if (this.selectedIndex < this.lastVisible - 1 || this.scrollOffset + this.heightUpTo(this.lastVisible, false) <= this.listY + this.listHeight) {
						return;
					}
				} else {
					this.lastVisible = this.selectedIndex + 1;
					if (this.lastVisible > this.itemHeights.length - 1) {
						this.lastVisible = this.itemHeights.length - 1;
					}
				}
				// This aligns the bottom of lastVisible with the list bottom, then pulls the view
				// down so the selected row's top is not above listY. Item 0 is never left below
				// listY, so a wrap to 0 returns the view to the top.
				this.scrollOffset = this.listY + this.listHeight - this.heightUpTo(this.lastVisible, false);
				int offset = this.heightUpTo(this.selectedIndex - 1, true);
				if (this.scrollOffset + offset < this.listY) {
					this.scrollOffset = this.listY - offset;
				}
				if (this.scrollOffset > this.listY) {
					this.scrollOffset = this.listY;
				}
			} else if (this.lastDirection == 1) {
				// Adding the length first keeps the remainder non-negative, so up wraps from 0 to
				// the last item.
				this.selectedIndex = (this.selectedIndex + this.itemHeights.length - 1) % this.itemHeights.length;
				if (!this.scrollable) {
					return;
				}
				// After the wrap to the last row, this walks back from the list bottom until the
				// rows fill the height. The clamp below then sets the selected row's bottom on the
				// list bottom.
				if (this.selectedIndex == this.itemHeights.length - 1) {
					int y = this.listY + this.listHeight;
					this.firstVisible = this.selectedIndex;
					while (y > this.listY && this.firstVisible >= 0) {
						y -= this.itemHeights[this.firstVisible] + this.itemSpacing;
						this.firstVisible--;
					}
				} else if (this.contentHeight > this.listHeight && this.selectedIndex <= this.firstVisible) {
					this.firstVisible = this.selectedIndex - 1;
					if (this.firstVisible < 0) {
						this.firstVisible = 0;
					}
				} else if (this.selectedIndex != this.firstVisible + 1 || this.scrollOffset + this.heightUpTo(this.firstVisible - 1, false) >= this.listY) {
					return;
				}
				this.scrollOffset = this.listY - this.heightUpTo(this.firstVisible - 1, true);
				int offset = this.heightUpTo(this.selectedIndex, false);
				if (this.scrollOffset + offset > this.listY + this.listHeight) {
					this.scrollOffset = this.listY + this.listHeight - offset;
				}
				if (this.scrollOffset + this.contentHeight < this.listY + this.listHeight) {
					this.scrollOffset = this.listY;
				}
			}
		} else if (this.scrollMode == 1) {
			// List type 2 never scrolls in view mode.
			if (this.listType == 2) {
				return;
			}
			if (!this.scrollable) {
				return;
			}
			if (this.lastDirection == 0) {
				// View mode moves 16 pixels per step. Down stops when the content bottom meets the
				// list bottom: with listY 40, listHeight 160 and contentHeight 300, offsets go
				// down to -100.
				this.scrollOffset -= 16;
				if (this.scrollOffset + this.contentHeight < this.listY + this.listHeight) {
					this.scrollOffset = this.listY + this.listHeight - this.contentHeight;
				}
			} else if (this.lastDirection == 1) {
				this.scrollOffset += 16;
				if (this.scrollOffset > this.listY) {
					this.scrollOffset = this.listY;
				}
			}
		}
		this.updateVisibleRange();
	}

   private void drawItems(Graphics graphics) {
      int y = this.scrollOffset;
      // Finds the y of the first visible row by adding up the heights and spacing of every row
      // above it, starting from scrollOffset.
      for (int i = 0; i < this.firstVisible; i++) {
         y += itemHeights[i] + itemSpacing;
      }

      for (int index = this.firstVisible; index <= lastVisible; index++) {
         // The clip is reset for every row because the type 3 and 4 branches narrow or widen it.
         graphics.setClip(listX, listY, listWidth, listHeight);
         boolean selected = listActive && index == selectedIndex;
         switch (listType) {
            case 0: {
               String label;
               if (menuId == 3) {
                  label = Mid.languageNames[itemIds[index]];
               } else {
                  label = texts[itemIds[index]];
               }

               if (selected) {
                  menuFont.setStyle(1);
               } else {
                  menuFont.setStyle(0);
               }

               menuFont.drawString(graphics, label, 120, y, 17);
               break;
            }
            case 2: {
               if (listType == 2) {
                  int style = 0;
                  // the highlighted entry blinks
                  if (index == recordIndex && (frameTime / 80L >> 1) % 2L == 0L) {
                     style = 1;
                  }

                  menuFont.setStyle(style);
                  menuFont.drawString(graphics,
                        new StringBuffer().append(index + 1).append(". ").append(Mid.scores[index]).toString(), 120,
                        y, 17);
               }
               break;
            }
            case 3:
            case 4: {
               smallFont.setStyle(0);
               int textBase = 35;
               if (listType == 4) {
                  textBase = 39;
               }

               int width;
               if (listType == 3) {
                  width = 240;
               } else if (index == 0) {
                  // The first entry gets a 129-pixel strip and the others 100. x then centres the
                  // strip on x = 60.
                  width = Math.min(129, 160);
               } else {
                  width = Math.min(100, 125);
               }

               int x = 60 - (width >> 1);
               if (listType == 3) {
                  graphics.setClip(0, listY, 240, listHeight);
                  if (index != 3) {
                     modeIconSprites.drawFrameAligned(graphics, index, 30, y, 0, 17);
                  } else {
                     // The fourth help row shows the animated map-change sprite instead of a
                     // static icon. It is shifted down by half a frame to line up with the icons.
                     mapChangeSprites.drawAnimation(graphics, 1, frameTime, 30, y + (mapChangeSprites.getFrameHeight(1) >> 1), 0, true);
                  }

                  smallFont.drawText(graphics, texts[textBase + index], 60, y, 180, itemHeights[index], 20);
                  break;
               }

               // Clamps the sprite clip to the list area so characters never draw above or below
               // the visible window.
               int top = Math.max(listY, y);
               graphics.setClip(x, top, width, Math.min(y + itemHeights[index], listY + listHeight) - top);
               if (y + width >= listY) {
                  characterSprites.drawAnimation(graphics, Mid.characterAnimations[index], frameTime, x + Mid.characterShifts[index], y + itemHeights[index], true);
                  if (index == 2) {
                     // The extra animations start 200 ms and 500 ms later, so they don't move in
                     // step with the first one.
                     characterSprites.drawAnimation(graphics, Mid.characterAnimations[4], frameTime + 200L, x + Mid.characterShifts[4], y + itemHeights[index], true);
                     characterSprites.drawAnimation(graphics, Mid.characterAnimations[5], frameTime + 500L, x + Mid.characterShifts[5], y + itemHeights[index] + 20, true);
                  }
               }

               graphics.setClip(listX, listY, listWidth, listHeight);
               smallFont.drawText(graphics, texts[textBase + index], 120, y, 120, itemHeights[index], 20);
               break;
            }
            default:
               break;
         }

         y += itemHeights[index] + itemSpacing;
      }

      // Resets the clip to the whole screen so the arrows can draw outside the list area.
      graphics.setClip(0, 0, 240, 298);
      // Rows scrolled above the top of the list show an up arrow and, when labels exist, the label
      // of the row just above.
      if (this.scrollOffset < listY) {
         drawArrow(graphics, listX + (listWidth >> 1), listY - arrowSpace + arrowMargin, arrowSize, true, -1);
         if (itemLabels != null && this.firstVisible > 0) {
            menuFont.drawString(graphics, texts[itemLabels[this.firstVisible - 1]], listX + (listWidth >> 1), listY - arrowSpace - (extraMargin >> 1), 3);
         }
      }

      // Content reaching past the bottom of the list shows a down arrow.
      if (contentHeight + this.scrollOffset - listY > listHeight) {
         drawArrow(graphics, listX + (listWidth >> 1), listY + listHeight + arrowMargin, arrowSize, false, -1);
         if (itemLabels != null && lastVisible < itemLabels.length - 1) {
            menuFont.drawString(graphics, texts[itemLabels[lastVisible + 1]], listX + (listWidth >> 1), listY + listHeight + arrowSpace + (extraMargin >> 1), 3);
         }
      }

      graphics.setColor(-16777216);
   }

   // Draws a filled triangle pointing up or down, made of horizontal lines
   private static void drawArrow(Graphics graphics, int centerX, int top, int size, boolean up, int color) {
      graphics.setColor(-1);
      int halfWidth = 0;
      if (!up) {
         // Pointing up, row r spans 2r + 1 pixels, for example widths 1, 3, 5, 7 for size 4.
         // Pointing down, the widths run 7, 5, 3, 1.
         halfWidth = size - 1;
      }

      for (int row = 0; row < size; row++) {
         graphics.drawLine(centerX - (halfWidth - row), top + row, centerX + (halfWidth - row), top + row);
      }
   }

   private static void resetStateTimer(int index) {
      startTime = frameTime;
      splashStep++;
   }

   // Fills a 70x70 ARGB buffer with a growing radial glow
   private static void fillGlow(int index, long time) {
      // Alpha is simply the elapsed milliseconds, capped at 255. Radius grows by 35 pixels per 150
      // ms, so the glow reaches the buffer edge (35 of 70) at 150 ms. For example, at 100 ms alpha
      // is 100 and radius is 23.
      int alpha = (int) (150L * (time - startTime) / 150L);
      int radius = (int) (35L * (time - startTime) / 150L);
      if (alpha > 255) {
         alpha = 255;
      }

      int color = adjustColor(fadeColor, alpha);
      int base = 200 - alpha;
      for (int row = 0; row < 70; row++) {
         for (int col = 0; col < 70; col++) {
            int distance = (col - 35) * (col - 35) + (row - 35) * (row - 35);
            if (distance < radius * radius) {
               // Fades from (255 + base) / 2 at the centre toward base / 2 at the rim. At 100 ms
               // base is 100, so the centre gets 177. Pixels outside the radius are left
               // untouched, and at 0 ms no pixel is written.
               int pixelAlpha = (255 - distance * 255 / (radius * radius) + base) / 2;
               if (pixelAlpha > 255) {
                  pixelAlpha = 255;
               }

               // glowPixels[index] must hold at least 70 * 70 = 4900 entries.
               glowPixels[index][row * 70 + col] = pixelAlpha << 24 | color & 0xffffff;
            }
         }
      }
   }

   private static void fillPixelBuffer(int color) {
      for (int i = 0; i < bufferWidth; i++) {
         pixelBuffer[i] = color;
      }

      // Fills only the first row pixel by pixel, then copies it into each later row. pixelBuffer
      // must hold at least bufferWidth * bufferHeight values.
      for (int row = 1; row < bufferHeight; row++) {
         System.arraycopy(pixelBuffer, 0, pixelBuffer, row * bufferWidth, bufferWidth);
      }
   }

   private static void setScreen(byte state) {
      // Keys are cleared so a press from the previous state doesn't act in the new one.
      keyHandler.reset();
      gameState = state;
      if (state == 5) {
         coverStartTime = frameTime;
      }
   }

   private void changeState(byte state, long time) {
      // The state is saved only when entering state 4 from another state. Repeated calls therefore
      // keep the state to return to instead of replacing it with 4.
      if (state == 4 && phase != 4) {
         keyHandler.reset();
         phaseBeforePause = phase;
      }

      // Steering is zeroed on every state change.
      PlayerVehicle.getInstance().setSteering(0, 0);
      if (state == 1) {
         PlayerVehicle.getInstance().setState(1);
      }

      phase = state;
   }

   private void openMenu(byte menu, byte flags) {
      keyHandler.reset();
      lastDirection = -1;
      // Opening menu 0 discards all back history.
      if (menu == 0) {
         historyTop = -1;
      }

      // Only flag 4 records the current menu. Reopening the same menu is never recorded.
      if (menu != menuId && (flags & 4) == 4) {
         // each history record: menu id, flags, selected index (4 bytes), scroll offset (4 bytes)
         if (historyTop < 9) {
            historyTop++;
            int pos = historyTop * 10;
            menuHistory[pos] = menuId;
            pos++;
            menuHistory[pos] = menuFlags;
            pos++;
            writeInt(menuHistory, pos, selectedIndex);
            pos += 4;
            writeInt(menuHistory, pos, scrollOffset);
         }
      }

      menuId = menu;
      menuFlags = flags;
      loadMenuItems();
      if (menu == 100) {
         initList(2, menuBounds, itemIds.length, menuFont.lineHeight, menuFont.lineHeight, false, 1, null);
         return;
      }

      if (menu == 9) {
         // The fourth row animates the map-change sprite, which the menus need before a race
         // has loaded it.
         if (mapChangeSprites == null) {
            mapChangeSprites = new SpriteSheet(ResourceLoader.getInstance().getBytes("map_change.aej"), -1, false);
         }
         int[] heights = new int[itemIds.length];
         for (short i = 0; i < heights.length; i++) {
            // The row height comes from the same texts (from index 35) and the same wrap width
            // (180) that drawItems(Graphics) uses for list type 3. If either changes in only one place, the
            // rows and their text drift apart.
            heights[i] = smallFont.wrapText(texts[i + 35].toCharArray(), 180).length * (smallFont.lineGap + smallFont.lineHeight);
            // Short entries still get at least 28 pixels.
            if (heights[i] < 28) {
               heights[i] = 28;
            }
         }

         initList(3, menuBounds, heights, menuFont.lineHeight, false, 1, null);
         return;
      }

      if (menu == 10) {
         int[] heights = new int[itemIds.length];
         for (short i = 0; i < heights.length; i++) {
            // Matches drawItems(Graphics) type 4, which uses texts from index 39 and a wrap width of 120.
            heights[i] = smallFont.wrapText(texts[i + 39].toCharArray(), 120).length * (smallFont.lineGap + smallFont.lineHeight);
            if (heights[i] < 100) {
               heights[i] = 100;
            }
         }

         initList(4, menuBounds, heights, menuFont.lineHeight, false, 1, null);
         return;
      }

      initList(0, menuBounds, itemIds.length, menuFont.lineHeight, 8, true, 0, null);
   }

   private void restoreState() {
      // Needs at least one stored record (historyTop >= 0); with an empty history pos would be
      // -10.
      int pos = historyTop * 10;
      menuId = menuHistory[pos];
      pos++;
      menuFlags = menuHistory[pos];
      pos++;
      selectedIndex = readInt(menuHistory, pos);
      pos += 4;
      scrollOffset = readInt(menuHistory, pos);
      historyTop--;
      loadMenuItems();
      if (menuId == 100) {
         initList(2, menuBounds, itemIds.length, menuFont.lineHeight, menuFont.lineHeight, false, 1, null);
         return;
      }

      initList(0, menuBounds, itemIds.length, menuFont.lineHeight, 8, true, 0, selectedIndex, scrollOffset, null);
   }

   private void loadMenuItems() {
      switch (menuId) {
         case 3:
            itemIds = Mid.indices;
            break;
         case 9:
            itemIds = new short[4];
            for (short i = 0; i < itemIds.length; i++) {
               itemIds[i] = i;
            }
            break;
         case 10:
            itemIds = new short[4];
            for (short i = 0; i < itemIds.length; i++) {
               itemIds[i] = i;
            }
            break;
         case 100:
         case 101:
         case 102:
            itemIds = new short[5];
            for (short i = 0; i < 5; i++) {
               itemIds[i] = i;
            }
            break;
         default:
            // menuId must be a valid index into menuItems.
            itemIds = menuItems[menuId];
            break;
      }

      switch (menuId) {
         case 0:
            menuBounds[0] = 0;
            menuBounds[1] = -74;
            menuBounds[2] = 240;
            menuBounds[3] = 354;
            return;
         case 8:
            menuBounds[0] = 0;
            menuBounds[1] = -44;
            menuBounds[2] = 240;
            menuBounds[3] = 354;
            return;
         case 9:
            menuBounds[0] = 0;
            menuBounds[1] = 15;
            menuBounds[2] = 240;
            menuBounds[3] = 262;
            return;
         case 10:
            menuBounds[0] = 0;
            menuBounds[1] = 20;
            menuBounds[2] = 240;
            menuBounds[3] = 262;
            return;
         default:
            menuBounds[0] = 0;
            menuBounds[1] = -74;
            menuBounds[2] = 240;
            menuBounds[3] = 354;
            return;
      }
   }

   private static void writeInt(byte[] data, int offset, int value) {
      // Big-endian, most significant byte first, for example 300 is stored as 0, 0, 1, 44. readInt
      // must use the same order.
      data[offset] = (byte) (value >> 24);
      data[offset + 1] = (byte) (value >> 16 & 0xff);
      data[offset + 2] = (byte) (value >> 8 & 0xff);
      data[offset + 3] = (byte) value;
   }

   private static int readInt(byte[] data, int offset) {
      // Each byte is masked with 0xff because Java bytes are signed. Without the mask, a byte such
      // as 0xFF would sign-extend and wipe the higher bits. This lets negative values such as
      // scrollOffset's initial -1 round-trip: -1 is written as FF FF FF FF and read back as -1.
      return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
            | data[offset + 3] & 0xff;
   }

   private void loadResources() {
      closeMenu();
      gameOverSprites = null;
      gameOverLoaded = false;
      // The game-over sprites are released, and System.gc runs, before the level
      // resources load.
      System.gc();
      gameOverImage = null;
      System.gc();
      inGame = true;
      // Level resources load once. Later calls skip this block and only reset the race.
      if (!resourcesLoaded) {
         busy = true;
         loadingSteps = 18;
         loadingProgress = 0;
         flushFrame();
         loadLevel(stageMaps[currentStage]);
         flushFrame();
         backImage = Image.createImage(256, 256);
         offscreenGraphics = backImage.getGraphics();
         flushFrame();
         decorTiles = new SpriteSheet(ResourceLoader.getInstance().getBytes("decor_tiles.aej"), 20000, false);
         flushFrame();
         obstacleSprites = new SpriteSheet(ResourceLoader.getInstance().getBytes("obstacles.aej"), 2500, false);
         flushFrame();
         carSprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("cabrio.aej"), 20000, false);
         flushFrame();
         rivalCarSprites = new SpriteSheet(ResourceLoader.getInstance().getBytes("car_rival.aej"), 20000, false);
         flushFrame();
         rivalJeepSprites = new SpriteSheet(ResourceLoader.getInstance().getBytes("jeep_rival.aej"), 20000, false);
         flushFrame();
         effectSprites = new SpriteSheet(ResourceLoader.getInstance().getBytes("gear.aej"), -1, false);
         flushFrame();
         countdownSprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("countdown.aej"), -1, false);
         flushFrame();
         crashSprites = new SpriteSheet(ResourceLoader.getInstance().getBytes("crash.aej"), -1, false);
         flushFrame();
         hudBackground = ResourceLoader.getInstance().getImage("hud.png");
         lifeBarImage = ResourceLoader.getInstance().getImage("life_image.png");
         flushFrame();
         hudFont = TextRenderer.load(ResourceLoader.getInstance().getBytes("hud_numbers.ajofont"));
         hudFont.charSpacing = 1;
         flushFrame();
         trafficSprites = new SpriteSheet[trafficFiles.length];
         for (int i = 0; i < trafficSprites.length; i++) {
            trafficSprites[i] = new SpriteSheet(ResourceLoader.getInstance().getBytes(trafficFiles[i]), 8000, false);
            flushFrame();
         }

         mapChangeSprites = new SpriteSheet(ResourceLoader.getInstance().getBytes("map_change.aej"), -1, false);
         flushFrame();
         resourcesLoaded = true;
         busy = false;
      }

      // Only the first level starts from zero. Later levels keep the carried score.
      if (currentStage == 0) {
         totalScore = 0;
      }

      startLevel();
   }

   private void winRace() {
      totalScore = raceScore;
      setCourse(LevelScripts.wonScripts[currentStage]);
      stateTimer = 50;
      changeState((byte) 3, frameTime);
   }

   private void loseRace() {
      changeState((byte) 2, frameTime);
      // Cleared after the state change, so frameTime counts from the start of the countdown.
      frameTime = 0L;
      countdown = 50;
      stateTimer = countdown;
   }

   private void setCourse(int courseValue) {
      this.courseIndex = courseValue;
      courseStep = 0;
   }

    /**
     * Keeps the pooled objects in the blocks around the player, then, while phase is non-zero,
     * moves enemies and runs updateRace.
     */
    private void updateObjects() {
        int maxX = mapWidths[levelIndex] - 1;
        // Positions are 16.16 fixed point. The clamp keeps the lookup inside the map even when the
        // player is past its edge.
        int playerX = Math.max(0, Math.min(maxX, PlayerVehicle.position[0] >> 16));
        int maxY = mapHeights[levelIndex] - 1;
        int playerY = Math.max(0, Math.min(maxY, PlayerVehicle.position[1] >> 16));
        // The slot is the block row times the level width plus the block column, for 512 pixel
        // blocks, wrapped by the level's block counts. Example: a player at (1300, 700) with 4
        // blocks across is in row 1, column 2, slot 6.
        int slot = playerY / 512 % levelHeights[levelIndex] * levelWidths[levelIndex]
                + playerX / 512 % levelWidths[levelIndex];
        // Despawning and spawning happen only when the player crosses into another block.
        if (slot != activeSlot) {
            activeSlot = slot;
            // Drop objects that are no longer in a block next to the player's block.
            for (int n = 0; n < 15 && attackData != null; n++) {
                if (attackData[n * 3 + 2] != -1) {
                    int objX = attackData[n * 3] >> 16;
                    int objY = attackData[n * 3 + 1] >> 16;
                    int objSlot = objY / 512 % levelHeights[levelIndex] * levelWidths[levelIndex]
                            + objX / 512 % levelWidths[levelIndex];
                    // Only objects at most one column and one row of blocks away from the player
                    // are kept. A freed entry gets -1 in its third word.
                    if (abs(objSlot % levelWidths[levelIndex] - slot % levelWidths[levelIndex]) > 1
                            || abs(objSlot / levelWidths[levelIndex] - slot / levelWidths[levelIndex]) > 1) {
                        attackData[n * 3 + 2] = -1;
                        enemyCount = Math.max(0, enemyCount - 1);
                    }
                }
            }
            for (int n = 0; n < 15 && bonusData != null; n++) {
                if (bonusData[n * 3 + 2] != -1) {
                    int objX = bonusData[n * 3] >> 16;
                    int objY = bonusData[n * 3 + 1] >> 16;
                    int objSlot = objY / 512 % levelHeights[levelIndex] * levelWidths[levelIndex]
                            + objX / 512 % levelWidths[levelIndex];
                    if (abs(objSlot % levelWidths[levelIndex] - slot % levelWidths[levelIndex]) > 1
                            || abs(objSlot / levelWidths[levelIndex] - slot / levelWidths[levelIndex]) > 1) {
                        bonusData[n * 3 + 2] = -1;
                        activeCount = Math.max(0, activeCount - 1);
                    }
                }
            }
            // Spawn objects from the eight blocks around the player's block.
            int blockX = activeSlot % levelWidths[levelIndex];
            int blockY = activeSlot / levelWidths[levelIndex];
            for (int bx = blockX - 1; bx <= blockX + 1; bx++) {
                for (int by = blockY - 1; by <= blockY + 1; by++) {
                    if (bx >= 0 && bx < levelWidths[levelIndex] && by >= 0 && by < levelHeights[levelIndex]
                            && (bx != blockX || by != blockY)) {
                        short tile = tileIndex[by * levelWidths[levelIndex] + bx];
                        int entries = tileData[tile].length / 7;
                        for (int k = 0; k < entries; k++) {
                            if (bonusData != null && (tileData[tile][k * 7 + 4] & 0xf) == 3) {
                                // Adding 256 and taking mod 256 reads the low byte as unsigned.
                                // The whole sum is shifted into 16.16, because + binds tighter
                                // than <<.
                                int spawnX = (bx << 9) + (tileData[tile][k * 7] << 8)
                                        + (tileData[tile][k * 7 + 1] + 256) % 256 << 16;
                                int spawnY = (by << 9) + (tileData[tile][k * 7 + 2] << 8)
                                        + (tileData[tile][k * 7 + 3] + 256) % 256 << 16;
                                int dx = spawnX - PlayerVehicle.position[0] >> 16;
                                int dy = spawnY - PlayerVehicle.position[1] >> 16;
                                // 262144 is 512 squared, so nothing spawns within 512 pixels of
                                // the player, and nothing spawns once 15 are active.
                                boolean free = activeCount < 15 && dx * dx + dy * dy >= 262144;
                                // Any entry, live or freed, that already holds exactly this
                                // position stops the spawn.
                                for (int m = 0; m < 15 && free; m++) {
                                    free = !(spawnX == bonusData[m * 3] && spawnY == bonusData[m * 3 + 1]);
                                }
                                for (int m = 0; free && m < 15; m++) {
                                    if (bonusData[m * 3 + 2] == -1) {
                                        bonusData[m * 3] = spawnX;
                                        bonusData[m * 3 + 1] = spawnY;
                                        bonusData[m * 3 + 2] = tileData[tile][k * 7 + 6];
                                        activeCount = Math.min(15, activeCount + 1);
                                        // Setting m to 15 ends the search after the first free
                                        // entry is filled.
                                        m = 15;
                                    }
                                }
                            } else if (attackData != null && (tileData[tile][k * 7 + 4] & 0xf) == 1) {
                                boolean free = enemyCount < 15;
                                // Doubled, so stored values 0 to 3 give the straight directions 0,
                                // 2, 4 and 6.
                                int direction = tileData[tile][k * 7 + 6] << 1;
                                AssetCache.randomRange(0, trafficSprites.length - 1);
                                int kind;
                                // Stage 11 never yields kind 0, and stages 0 to 7 and 10 give only
                                // kinds 0 and 1.
                                if (currentStage >= 0 && currentStage <= 7 || currentStage == 10) {
                                    if (AssetCache.randomRange(0, 6) == 1) {
                                        kind = 1;
                                    } else {
                                        kind = 0;
                                    }
                                } else if (currentStage == 11) {
                                    kind = AssetCache.randomRange(1, trafficSprites.length - 1);
                                } else {
                                    kind = AssetCache.randomRange(0, trafficSprites.length - 1);
                                }
                                int cellX = ((bx << 9) + (tileData[tile][k * 7] << 8)
                                        + (tileData[tile][k * 7 + 1] + 256) % 256) / 16;
                                // Vertical movers (0 or 4) go on an odd 16 pixel column.
                                // Horizontal ones (2 or 6) go on an even 16 pixel row, then are
                                // lowered by Mid.trafficOffsetsY[kind] pixels.
                                if (direction % 4 == 0 && cellX % 2 == 0) {
                                    cellX++;
                                }
                                int spawnX = cellX << 4 << 16;
                                int cellY = ((by << 9) + (tileData[tile][k * 7 + 2] << 8)
                                        + (tileData[tile][k * 7 + 3] + 256) % 256) / 16;
                                if (direction % 4 == 2 && cellY % 4 % 2 != 0) {
                                    cellY--;
                                }
                                int spawnY = cellY << 4 << 16;
                                if (direction % 4 == 2) {
                                    spawnY += Mid.trafficOffsetsY[kind] << 16;
                                }
                                // 4194304 is 64 << 16, so a live enemy within 64 pixels on both
                                // axes blocks the spawn.
                                for (int m = 0; m < 15 && free; m++) {
                                    if (attackData[m * 3 + 2] != -1) {
                                        free = !(abs(spawnX - attackData[m * 3]) < 4194304
                                                && abs(spawnY - attackData[m * 3 + 1]) < 4194304);
                                    }
                                }
                                for (int m = 0; free && m < 15; m++) {
                                    // Byte 5 is a chance out of 100. It is rolled again for each
                                    // free entry scanned, so a spawn gets up to 15 tries.
                                    if (attackData[m * 3 + 2] == -1
                                            && AssetCache.randomRange(0, 100) <= tileData[tile][k * 7 + 5]) {
                                        attackData[m * 3] = spawnX;
                                        attackData[m * 3 + 1] = spawnY;
                                        // Entry word layout: bits 0-2 direction, 3-5 remaining
                                        // turn steps, 6 turn sign, 8-9 kind, 10-12 a random 0 to
                                        // 4, 16-23 last junction index (0xff for none), top byte
                                        // all ones. With direction in 0 to 7, bits 13-15 stay
                                        // clear, so a live word never equals the -1 free marker.
                                        attackData[m * 3 + 2] = direction | 0xffff0000 | kind << 8
                                                | AssetCache.randomRange(0, 4) << 10;
                                        enemyCount = Math.min(15, enemyCount + 1);
                                        m = 15;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (phase != 0) {
            int[] previous = new int[2];
            for (int n = 0; n < 15 && attackData != null; n++) {
                if (attackData[n * 3 + 2] != -1) {
                    previous[0] = attackData[n * 3];
                    previous[1] = attackData[n * 3 + 1];
                    int direction;
                    // Stage 11 enemies chase the player instead of following their stored
                    // direction.
                    if (currentStage == 11) {
                        // Steer towards the player in one of eight directions.
                        int objX = attackData[n * 3];
                        int dx = objX - PlayerVehicle.position[0] >> 16;
                        int objY = attackData[n * 3 + 1];
                        int dy = objY - PlayerVehicle.position[1] >> 16;
                        if (dx == 0) {
                            // Avoids dividing by zero. A player straight above or below then
                            // counts as one pixel to the side, giving direction 0 or 4.
                            dx++;
                        }
                        // 41421 and 241421 are tan 22.5° and tan 67.5° times 100000, which split
                        // the plane into eight 45° sectors. dx and dy are object minus player, so
                        // the chosen direction points back at the player. The long product keeps
                        // dy * 100000 from overflowing.
                        int slope = (int) ((long) dy * 100000 / dx);
                        if (dx > 0) {
                            if (dy > 0) {
                                if (slope < 41421) {
                                    direction = 6;
                                } else if (slope > 241421) {
                                    direction = 0;
                                } else {
                                    direction = 7;
                                }
                            } else if (slope < -241421) {
                                direction = 4;
                            } else if (slope > -41421) {
                                direction = 6;
                            } else {
                                direction = 5;
                            }
                        } else if (dy > 0) {
                            if (slope < -241421) {
                                direction = 0;
                            } else if (slope > -41421) {
                                direction = 2;
                            } else {
                                direction = 1;
                            }
                        } else if (slope < 41421) {
                            direction = 2;
                        } else if (slope > 241421) {
                            direction = 4;
                        } else {
                            direction = 3;
                        }
                    } else {
                        direction = attackData[n * 3 + 2] & 7;
                    }
                    // Records the block before the move; it is compared after the move to reset
                    // the junction index.
                    int oldSlot = (attackData[n * 3 + 1] >> 16) / 512 % levelHeights[levelIndex] * levelWidths[levelIndex]
                            + (attackData[n * 3] >> 16) / 512 % levelWidths[levelIndex];
                    // Straight moves also pull the other axis towards the middle of its 64 pixel lane.
                    switch (direction) {
                        // Directions: 0 is up (y falls), 2 right, 4 down, 6 left, and odd values
                        // are the diagonals between them. Straight steps are 7 pixels (458752 is 7
                        // << 16).
                        case 0:
                            {
                                attackData[n * 3 + 1] -= 458752;
                                int offset;
                                // offset is the position within its 64 pixel lane. It approaches
                                // the centre at 32 by 2 pixels per tick, or by 1 when only 1 away,
                                // so it never overshoots. Example: x = 200 gives offset 8, so x
                                // gains 2 pixels.
                                if ((offset = (attackData[n * 3] >> 16) - ((attackData[n * 3] >> 16) / 64 << 6)) < 32) {
                                    if (32 - offset == 1) {
                                        attackData[n * 3] += 65536;
                                        break;
                                    }
                                    attackData[n * 3] += 131072;
                                    break;
                                }
                                if (offset > 32) {
                                    if (offset - 32 == 1) {
                                        attackData[n * 3] -= 65536;
                                        break;
                                    }
                                    attackData[n * 3] -= 131072;
                                }
                                break;
                            }
                        case 1:
                            // Both axes move by 7 * sin(135) shifted into 16.16 and then down
                            // by shift. The long keeps the << 16 from overflowing first.
                            attackData[n * 3] = (int) (attackData[n * 3] + (7L * sin(45 + 90) << 16 >> shiftAmount));
                            attackData[n * 3 + 1] = (int) (attackData[n * 3 + 1] - (7L * sin(45 + 90) << 16 >> shiftAmount));
                            break;
                        case 2:
                            {
                                attackData[n * 3] += 458752;
                                int offset;
                                if ((offset = (attackData[n * 3 + 1] >> 16) - ((attackData[n * 3 + 1] >> 16) / 64 << 6)) < 32) {
                                    if (32 - offset == 1) {
                                        attackData[n * 3 + 1] += 65536;
                                        break;
                                    }
                                    attackData[n * 3 + 1] += 131072;
                                    break;
                                }
                                if (offset > 32) {
                                    if (offset - 32 == 1) {
                                        attackData[n * 3 + 1] -= 65536;
                                        break;
                                    }
                                    attackData[n * 3 + 1] -= 131072;
                                }
                                break;
                            }
                        case 3:
                            attackData[n * 3] = (int) (attackData[n * 3] + (7L * sin(45 + 90) << 16 >> shiftAmount));
                            attackData[n * 3 + 1] = (int) (attackData[n * 3 + 1] + (7L * sin(45 + 90) << 16 >> shiftAmount));
                            break;
                        case 4:
                            {
                                attackData[n * 3 + 1] += 458752;
                                int offset;
                                if ((offset = (attackData[n * 3] >> 16) - ((attackData[n * 3] >> 16) / 64 << 6)) < 32) {
                                    if (32 - offset == 1) {
                                        attackData[n * 3] += 65536;
                                        break;
                                    }
                                    attackData[n * 3] += 131072;
                                    break;
                                }
                                if (offset > 32) {
                                    if (offset - 32 == 1) {
                                        attackData[n * 3] -= 65536;
                                        break;
                                    }
                                    attackData[n * 3] -= 131072;
                                }
                                break;
                            }
                        case 5:
                            attackData[n * 3] = (int) (attackData[n * 3] - (7L * sin(45 + 90) << 16 >> shiftAmount));
                            attackData[n * 3 + 1] = (int) (attackData[n * 3 + 1] + (7L * sin(45 + 90) << 16 >> shiftAmount));
                            break;
                        case 6:
                            {
                                attackData[n * 3] -= 458752;
                                int offset;
                                if ((offset = (attackData[n * 3 + 1] >> 16) - ((attackData[n * 3 + 1] >> 16) / 64 << 6)) < 32) {
                                    if (32 - offset == 1) {
                                        attackData[n * 3 + 1] += 65536;
                                        break;
                                    }
                                    attackData[n * 3 + 1] += 131072;
                                    break;
                                }
                                if (offset > 32) {
                                    if (offset - 32 == 1) {
                                        attackData[n * 3 + 1] -= 65536;
                                        break;
                                    }
                                    attackData[n * 3 + 1] -= 131072;
                                }
                                break;
                            }
                        case 7:
                            attackData[n * 3] = (int) (attackData[n * 3] - (7L * sin(45 + 90) << 16 >> shiftAmount));
                            attackData[n * 3 + 1] = (int) (attackData[n * 3 + 1] - (7L * sin(45 + 90) << 16 >> shiftAmount));
                            break;
                        default:
                            break;
                    }
                    // The bounds are inclusive. An enemy leaving the map is freed instead of
                    // moved.
                    if (attackData[n * 3] >= 0 && attackData[n * 3] <= mapWidths[levelIndex] << 16
                            && attackData[n * 3 + 1] >= 0 && attackData[n * 3 + 1] <= mapHeights[levelIndex] << 16) {
                        boolean blocked = false;
                        int kind = attackData[n * 3 + 2] >> 8 & 3;
                        int rawFrame;
                        // Only frames 0 to 4 are looked up; directions 5, 6 and 7 reuse the sizes
                        // of 3, 2 and 1.
                        int frame = rawFrame = attackData[n * 3 + 2] & 7;
                        if (rawFrame > 4) {
                            frame = 8 - rawFrame;
                        }
                        int centerX = attackData[n * 3] >> 16;
                        int centerY = attackData[n * 3 + 1] >> 16;
                        int[] corners = new int[8];
                        for (int c = 0; c < 8; c += 2) {
                            // Each corner sits 2 pixels in from the frame edge. The x,y pairs are
                            // 0 right-bottom, 1 left-bottom, 2 right-top, 3 left-top.
                            corners[c] = centerX + (1 - ((c >> 1) % 2 << 1)) * ((trafficSprites[kind].getFrameWidth(frame) >> 1) - 2);
                            corners[c + 1] = centerY + (1 - (c >> 2 << 1)) * ((trafficSprites[kind].getFrameHeight(frame) >> 1) - 2);
                        }
                        int left = corners[2];
                        int right = corners[0];
                        int top = corners[7];
                        int bottom = corners[1];
                        // Turns 24 heading steps into 12 box indices, rounding to the nearest
                        // pair: steps 23 and 0 give 0, steps 1 and 2 give 1. bounding_box holds min
                        // x, min y, max x and max y offsets for each index.
                        int boxIndex = (PlayerVehicle.getInstance().displayAngle() / PlayerVehicle.angleStep + 1) % 24 >> 1;
                        int playerPosX = PlayerVehicle.position[0] >> 16;
                        int playerPosY = PlayerVehicle.position[1] >> 16;
                        // Stage 11 enemies may overlap the player.
                        if (currentStage != 11) {
                            // A corner inside the player's box blocks the move.
                            for (int c = 0; c < 4 && !blocked; c++) {
                                boolean hit = false;
                                if (corners[c << 1] >= playerPosX + PlayerVehicle.getInstance().bounding_box[boxIndex << 2]
                                        && corners[c << 1] <= playerPosX + PlayerVehicle.getInstance().bounding_box[(boxIndex << 2) + 2]
                                        && corners[(c << 1) + 1] >= playerPosY + PlayerVehicle.getInstance().bounding_box[(boxIndex << 2) + 1]
                                        && corners[(c << 1) + 1] <= playerPosY + PlayerVehicle.getInstance().bounding_box[(boxIndex << 2) + 3]) {
                                    // While pickupPending is non-zero the player always blocks.
                                    // Otherwise the player blocks only when not invulnerable and
                                    // cheats[1] is clear.
                                    if (pickupPending != 0) {
                                        hit = true;
                                    } else {
                                        if (!PlayerVehicle.isCrashing() && !cheats[1]) {
                                            hit = true;
                                        }
                                    }
                                }
                                blocked = hit;
                            }
                        }
                        int[] otherCorners = new int[8];
                        for (int other = 0; !blocked && other < 15; other++) {
                            if (n != other && attackData[other * 3 + 2] != -1) {
                                int otherKind = attackData[other * 3 + 2] >> 8 & 3;
                                int otherRawFrame;
                                int otherFrame = otherRawFrame = attackData[other * 3 + 2] & 7;
                                if (otherRawFrame > 4) {
                                    otherFrame = 8 - otherRawFrame;
                                }
                                int otherX = attackData[other * 3] >> 16;
                                int otherY = attackData[other * 3 + 1] >> 16;
                                int otherRight = otherX + (trafficSprites[otherKind].getFrameWidth(otherFrame) >> 1) - 2;
                                int otherLeft = otherX - (trafficSprites[otherKind].getFrameWidth(otherFrame) >> 1) + 2;
                                int otherBottom = otherY + (trafficSprites[otherKind].getFrameHeight(otherFrame) >> 1) - 2;
                                int otherTop = otherY - (trafficSprites[otherKind].getFrameHeight(otherFrame) >> 1) + 2;
                                otherCorners[4] = otherLeft;
                                otherCorners[0] = otherLeft;
                                otherCorners[6] = otherRight;
                                otherCorners[2] = otherRight;
                                otherCorners[3] = otherTop;
                                otherCorners[1] = otherTop;
                                otherCorners[7] = otherBottom;
                                otherCorners[5] = otherBottom;
                                for (int c = 0; c < 4 && !blocked; c++) {
                                    blocked = corners[c << 1] >= otherLeft && corners[c << 1] <= otherRight
                                            && corners[(c << 1) + 1] >= otherTop && corners[(c << 1) + 1] <= otherBottom;
                                }
                                // The reverse check is needed because a small box lying wholly
                                // inside a larger one has none of the larger box's corners inside
                                // it.
                                for (int c = 0; c < 4 && !blocked; c++) {
                                    blocked = otherCorners[c << 1] >= left && otherCorners[c << 1] <= right
                                            && otherCorners[(c << 1) + 1] >= top && otherCorners[(c << 1) + 1] <= bottom;
                                }
                            }
                        }
                        // A blocked enemy returns to its position from before this tick, and below
                        // it neither turns nor looks for a junction.
                        if (blocked) {
                            attackData[n * 3] = previous[0];
                            attackData[n * 3 + 1] = previous[1];
                        }
                        int newSlot = (attackData[n * 3 + 1] >> 16) / 512 % levelHeights[levelIndex] * levelWidths[levelIndex]
                                + (attackData[n * 3] >> 16) / 512 % levelWidths[levelIndex];
                        int waypoint = attackData[n * 3 + 2] >> 16 & 0xff;
                        if (newSlot != oldSlot) {
                            // Junction indices belong to a tile, so the remembered one is
                            // forgotten on entering another block.
                            waypoint = -1;
                        }
                        int turnSign = attackData[n * 3 + 2] >> 6 & 1;
                        int turnSteps = attackData[n * 3 + 2] >> 3 & 7;
                        if (!blocked) {
                            if (turnSteps > 0) {
                                turnSteps--;
                                // Turns one 45° step per tick: sign 0 counts up, sign 1 counts
                                // down. Adding 8 keeps the result non-negative.
                                direction = (direction + 8 + (1 - (turnSign << 1))) % 8;
                            } else {
                                int posX = attackData[n * 3] >> 16;
                                int posY = attackData[n * 3 + 1] >> 16;
                                short tile = tileIndex[posY / 512 % levelHeights[levelIndex] * levelWidths[levelIndex]
                                        + posX / 512 % levelWidths[levelIndex]];
                                // cell picks the 64 pixel square within the block (8 by 8), and
                                // subCell picks the 16 pixel square within that (4 by 4).
                                int cell = (posY / 64 % 8 << 3) + posX / 64 % 8;
                                int subCell = (posY / 16 % 4 << 2) + posX / 16 % 4;
                                boolean found = false;
                                int entries = tileData[tile].length / 7;
                                // At a junction near the cell's centre pick a new allowed direction.
                                for (int k = 0; k < entries && !found; k++) {
                                    // Skipping waypoint keeps the junction just used from being
                                    // picked again while the enemy is still on it.
                                    if (k != waypoint && (tileData[tile][k * 7 + 4] & 0xf) == 2) {
                                        int wayX = (tileData[tile][k * 7] << 8) + (tileData[tile][k * 7 + 1] + 256) % 256;
                                        int wayY = (tileData[tile][k * 7 + 2] << 8) + (tileData[tile][k * 7 + 3] + 256) % 256;
                                        if (cell == (wayY / 64 % 8 << 3) + wayX / 64 % 8
                                                && (subCell == 5 || subCell == 6 || subCell == 9 || subCell == 10)) {
                                            found = true;
                                            waypoint = k;
                                            // For junction entries, byte 5 is a mask of allowed
                                            // directions, with bit n for direction n.
                                            byte allowed = tileData[tile][k * 7 + 5];
                                            int target;
                                            // Redraws until it hits a bit set in allowed, so a
                                            // junction mask with none of bits 0 to 7 set would
                                            // loop forever.
                                            do {
                                                target = AssetCache.randomRange(0, 7);
                                            } while ((allowed >> target & 1) == 0);
                                            int low = Math.min(target, direction);
                                            int high = Math.max(target, direction);
                                            // Turns the short way round the eight directions.
                                            // Example: from 1 to 6, low is 1 and high is 6, and
                                            // min(5, 3) gives 3 steps. That is not high - low, so
                                            // the sign becomes 1 and the direction runs 1, 0, 7,
                                            // 6.
                                            turnSteps = Math.min(high - low, low + 8 - high);
                                            if (high == target) {
                                                turnSign = turnSteps == high - low ? 0 : 1;
                                            } else {
                                                turnSign = turnSteps == high - low ? 1 : 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Repacks only the direction, turn fields and junction index; bits 8-15
                        // and the top byte are kept. A waypoint of -1 is stored as 0xff.
                        attackData[n * 3 + 2] = attackData[n * 3 + 2] & ~0xff00ff | waypoint << 16 & 0xff0000
                                | turnSign << 6 & 0x40 | turnSteps << 3 & 0x38 | direction & 7;
                    } else {
                        attackData[n * 3 + 2] = -1;
                        enemyCount = Math.max(0, enemyCount - 1);
                    }
                }
            }
        }
        if (phase != 0) {
            updateRace();
        }
    }

    
    // Scans every tile of the level for 7-byte entries matching the current mode and stores their positions in 16.16 fixed point.
    private void buildCheckpointPositions() {
        // currentStage must be an index into indexMap (0 to 11). The mapped value then selects the
        // entry count from checkpointCounts.
        gateTableIndex = indexMap[currentStage];
        // Phase 7 keeps the current checkpoint index. Every other phase restarts it at 0.
        if (phase != 7) {
            checkpointIndex = 0;
        }
        // The old array is dropped before the collector runs, so the old and new arrays never have
        // to fit in the heap together.
        checkpointPos = null;
        System.gc();
        // Each slot holds two ints, x then y. Byte 5 of an entry picks the slot, so it must be
        // below checkpointCounts[gateTableIndex].
        checkpointPos = new int[checkpointCounts[gateTableIndex] << 1];
        for (int tx = 0; tx < levelWidths[levelIndex]; ++tx) {
            for (int ty = 0; ty < levelHeights[levelIndex]; ++ty) {
                final short tile = GameDisplay.tileIndex[ty * levelWidths[levelIndex] + tx];
                final int count = GameDisplay.tileData[tile].length / 7;
                for (int k = 0; k < count; ++k) {
                    // In byte 4 of an entry, the low nibble is the entry type and the high nibble
                    // must equal currentStage. Modes 2 and 4 take type 5. Tiles are scanned column by
                    // column, and a later entry with the same slot overwrites an earlier one.
                    if ((GameDisplay.stageModes[currentStage] == 2 || GameDisplay.stageModes[currentStage] == 4) && (GameDisplay.tileData[tile][k * 7 + 4] & 0xF) == 0x5 && (GameDisplay.tileData[tile][k * 7 + 4] >> 4 & 0xF) == GameDisplay.currentStage) {
                        // Here + binds tighter than <<, so the whole sum is shifted into 16.16.
                        // Adding 256 and taking % 256 reads byte 1 as 0..255. Example: tx 2, byte0
                        // 1, byte1 -128 gives 1024 + 256 + 128 = 1408, stored as 1408 << 16.
                        checkpointPos[GameDisplay.tileData[tile][k * 7 + 5] << 1] = (tx << 9) + (GameDisplay.tileData[tile][k * 7] << 8) + (GameDisplay.tileData[tile][k * 7 + 1] + 256) % 256 << 16;
                        checkpointPos[(GameDisplay.tileData[tile][k * 7 + 5] << 1) + 1] = (ty << 9) + (GameDisplay.tileData[tile][k * 7 + 2] << 8) + (GameDisplay.tileData[tile][k * 7 + 3] + 256) % 256 << 16;
                    }
                    else if (GameDisplay.stageModes[currentStage] == 3 && (GameDisplay.tileData[tile][k * 7 + 4] & 0xF) == 0x6 && (GameDisplay.tileData[tile][k * 7 + 4] >> 4 & 0xF) == GameDisplay.currentStage) {
                        checkpointPos[GameDisplay.tileData[tile][k * 7 + 5] << 1] = (tx << 9) + (GameDisplay.tileData[tile][k * 7] << 8) + (GameDisplay.tileData[tile][k * 7 + 1] + 256) % 256 << 16;
                        checkpointPos[(GameDisplay.tileData[tile][k * 7 + 5] << 1) + 1] = (ty << 9) + (GameDisplay.tileData[tile][k * 7 + 2] << 8) + (GameDisplay.tileData[tile][k * 7 + 3] + 256) % 256 << 16;
                    }
                }
            }
        }
    }

    
    // Steps along the line in 16-pixel increments and reports whether a tile of type 2 lies on it.
    private boolean isLineBlocked(final int x1, final int y1, final int x2, final int y2) {
        int dx = x2 - x1;
        final int dy = y2 - y1;
        // A vertical line is treated as dx 1 to avoid dividing by zero.
        if (dx == 0) {
            ++dx;
        }
        // This is integer division, so any |dy| < |dx| gives 0. Those lines step along x. Steeper
        // lines step along y.
        final int slope = dy / dx;
        if (dx > 0) {
            if (dy > 0) {
                if (slope < 1) {
                    // The slope is kept as a whole number scaled by 10000, and offset is the y
                    // intercept. Example: from (0,0) to (100,50), the scaled slope is 5000, so at
                    // x 32 the line is at y 16.
                    final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                    // The start point is tested on its own because the loop begins at a later
                    // 16-pixel line.
                    if (getTileId(x1, y1, 3) == 2) {
                        return true;
                    }
                    for (int p = (x1 / 16 << 4) + 32; p <= x2; p += 16) {
                        final int q = (p * (dy * 10000 / dx) + offset * 10000) / 10000;
                        // The line is probed 2 pixels to each side of the step, so the tiles on
                        // both sides of the grid boundary are sampled.
                        if (getTileId(p - 2, q, 3) == 2) {
                            return true;
                        }
                        if (getTileId(p + 2, q, 3) == 2) {
                            return true;
                        }
                    }
                }
                else {
                    final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                    if (getTileId(x1, y1, 3) == 2) {
                        return true;
                    }
                    for (int p = (y1 / 16 << 4) + 32; p <= y2; p += 16) {
                        // For steep lines, x is solved from y: x = (y - offset) * dx / dy.
                        final int q = (p - offset) * dx / dy;
                        if (getTileId(q, p - 2, 3) == 2) {
                            return true;
                        }
                        if (getTileId(q, p + 2, 3) == 2) {
                            return true;
                        }
                    }
                }
            }
            else if (slope > -1) {
                final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                if (getTileId(x1, y1, 3) == 2) {
                    return true;
                }
                for (int p = (x1 / 16 << 4) + 32; p <= x2; p += 16) {
                    final int q = (p * (dy * 10000 / dx) + offset * 10000) / 10000;
                    if (getTileId(p - 2, q, 3) == 2) {
                        return true;
                    }
                    if (getTileId(p + 2, q, 3) == 2) {
                        return true;
                    }
                }
            }
            else {
                final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                if (getTileId(x1, y1, 3) == 2) {
                    return true;
                }
                for (int p = (y1 / 16 << 4) - 16; p >= y2; p -= 16) {
                    final int q = (p - offset) * dx / dy;
                    if (getTileId(q, p - 2, 3) == 2) {
                        return true;
                    }
                    if (getTileId(q, p + 2, 3) == 2) {
                        return true;
                    }
                }
            }
        }
        else if (dy > 0) {
            if (slope > -1) {
                final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                if (getTileId(x1, y1, 3) == 2) {
                    return true;
                }
                for (int p = (x1 / 16 << 4) - 16; p >= x2; p -= 16) {
                    final int q = (p * (dy * 10000 / dx) + offset * 10000) / 10000;
                    if (getTileId(p - 2, q, 3) == 2) {
                        return true;
                    }
                    if (getTileId(p + 2, q, 3) == 2) {
                        return true;
                    }
                }
            }
            else {
                final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                if (getTileId(x1, y1, 3) == 2) {
                    return true;
                }
                for (int p = (y1 / 16 << 4) + 32; p <= y2; p += 16) {
                    final int q = (p - offset) * dx / dy;
                    if (getTileId(q, p - 2, 3) == 2) {
                        return true;
                    }
                    if (getTileId(q, p + 2, 3) == 2) {
                        return true;
                    }
                }
            }
        }
        else if (slope < 1) {
            final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
            if (getTileId(x1, y1, 3) == 2) {
                return true;
            }
            for (int p = (x1 / 16 << 4) - 16; p >= x2; p -= 16) {
                final int q = (p * (dy * 10000 / dx) + offset * 10000) / 10000;
                if (getTileId(p - 2, q, 3) == 2) {
                    return true;
                }
                if (getTileId(p + 2, q, 3) == 2) {
                    return true;
                }
            }
        }
        else {
            final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
            if (getTileId(x1, y1, 3) == 2) {
                return true;
            }
            for (int p = (y1 / 16 << 4) - 16; p >= y2; p -= 16) {
                final int q = (p - offset) * dx / dy;
                if (getTileId(q, p - 2, 3) == 2) {
                    return true;
                }
                if (getTileId(q, p + 2, 3) == 2) {
                    return true;
                }
            }
        }
        // No probe hit a tile of type 2.
        return false;
    }

    private void updateRace() {
		int replacingIndex = -1;
		// Only modes 1, 4 and 2 do anything; other values fall through.
		if (stageModes[currentStage] == 1) {
			if (chasedItem != -1) {
				// Subtraction binds tighter than >>, so the 16.16 difference is turned into
				// pixels.
				int dx = itemData[chasedItem * 3] - cameraPos[0] >> 16;
				int dy = itemData[chasedItem * 3 + 1] - cameraPos[1] >> 16;
				// Acts only when the chased enemy lies within this window around the camera.
				if (dx >= -32 && dx <= 272 && dy >= -32 && dy <= 330) {
					rivalPos[0] = itemData[chasedItem * 3] >> 16;
					rivalPos[1] = itemData[chasedItem * 3 + 1] >> 16;
					replacingIndex = chasedItem;
					chasedItem = -1;
				}
			}
			if (chasedItem == -1) {
				// Starts from the squared diagonal of the level size, so only items nearer than
				// that can be chosen. If none is, chasedItem stays -1.
				int minDist = mapHeights[levelIndex] * mapHeights[levelIndex] + mapWidths[levelIndex]
						* mapWidths[levelIndex];
				for (int i = 0; i < 50; i++) {
					// A -1 in the third int marks an empty slot. The enemy just taken over is
					// skipped.
					if (itemData[i * 3 + 2] == -1 || i == replacingIndex)
						continue;
					int dx = abs((itemData[i * 3] >> 16) - rivalPos[0]);
					int dy = abs((itemData[i * 3 + 1] >> 16) - rivalPos[1]);
					if (dx * dx + dy * dy < minDist) {
						minDist = dx * dx + dy * dy;
						chasedItem = i;
						// e.g. dx 130, dy 70 gives (2 + 1) times the sign entry.
						targetTimer = (dx / 64 + dy / 64) * chaseTimeFactors[currentStage];
					}
				}
			} else {
				return;
			}
		} else if (stageModes[currentStage] == 4) {
			if (phase == 1) {
				int scratchX = rivalPos[0] >> 16;
				int scratchY = rivalPos[1] >> 16;
				// Heading in degrees to one of 12 sectors, e.g. 95 gives 3.
				int targetSector = heading / 30;
				boolean bChangeDir = false;
				for (int i = 0; i < 15; i++) {
					if (attackData[i * 3 + 2] == -1) {
						continue;
					}
					int type = attackData[i * 3 + 2] >> 8 & 0x3;
					int tDir, frameDir;
					// Low 3 bits give one of 8 traffic directions. 5..7 reuse the frame sizes of
					// 3..1, e.g. 6 uses 2. Bits 8..9 pick the sprite sheet.
					tDir = frameDir = attackData[i * 3 + 2] & 0x7;
					if (tDir > 4) {
						frameDir = 8 - tDir;
					}
					int trfX = attackData[i * 3] >> 16;
					int trfY = attackData[i * 3 + 1] >> 16;
					// Wide box, half the frame size plus 120 each side, used only to steer away
					// early.
					int boxRight = trfX + (trafficSprites[type].getFrameWidth(frameDir) >> 1) + 120;
					int boxLeft = trfX - (trafficSprites[type].getFrameWidth(frameDir) >> 1) - 120;
					int boxBottom = trfY + (trafficSprites[type].getFrameHeight(frameDir) >> 1) + 120;
					int boxTop = trfY - (trafficSprites[type].getFrameHeight(frameDir) >> 1) - 120;
					for (int j = 0; j < 8; j++) {
						// probeOffsets holds 8 (x, y) offset pairs per sector, 16 ints each, so it
						// needs at least 12 * 16 = 192 entries.
						int rin = (targetSector << 4) + (j << 1);
						int rx = scratchX + Mid.probeOffsets[rin];
						int ry = scratchY + Mid.probeOffsets[rin + 1];
						if (rx >= boxLeft && rx <= boxRight && ry >= boxTop && ry <= boxBottom && pickupPending == 0) {
							System.out.println(new StringBuffer(
									"Rival direction = ").append(targetSector).toString());
							System.out.println(new StringBuffer(
									"Traffic direction = ").append(tDir).toString());
							// Each branch nudges the sector one step away from the traffic car,
							// wrapping 0 and 11.
							if (tDir == 0 && (targetSector == 0 || targetSector == 11 || targetSector == 1) && ry > trfY
									&& abs(trfX - rx) < 50 && ry - trfY < 100) {
								if (targetSector == 0)
									targetSector = 11;
								else
									targetSector--;

								bChangeDir = true;
							}
							else if (tDir == 0 && (targetSector == 6 || targetSector == 7 || targetSector == 5) && ry < trfY
									&& abs(trfX - rx) < 50 && trfY - ry < 100) {
								targetSector++;
								bChangeDir = true;
							}
							else if (tDir == 0 && (targetSector == 9 || targetSector == 3)
									&& abs(trfX - rx) < 100 && abs(trfY - ry) < 50) {
								if (targetSector == 9 && rx > trfX) {
									targetSector++;
								}
								else if (targetSector == 3 && rx < trfX) {
									targetSector--;
								}
								bChangeDir = true;
							}
							else if (tDir == 1 && (targetSector == 11 || targetSector == 0 || targetSector == 1 || targetSector == 2)
									&& ry > trfY && abs(trfX - rx) < 50 && ry - trfY < 100) {
								if (targetSector == 0)
									targetSector = 11;
								else
									targetSector--;

								bChangeDir = true;
							}
							else if (tDir == 1 && (targetSector == 6 || targetSector == 7) && ry < trfY
									&& abs(trfX - rx) < 50 && trfY - ry < 100) {
								targetSector++;
								bChangeDir = true;
							}
							else if (tDir == 1 && (targetSector == 9 || targetSector == 3)
									&& abs(trfX - rx) < 100 && abs(trfY - ry) < 50) {
								if (targetSector == 9 && rx > trfX) {
									targetSector++;
								}
								else if (targetSector == 3 && rx < trfX) {
									targetSector--;
								}
								bChangeDir = true;
							}
							else if (tDir == 1 && targetSector == 4 && ry < trfY && rx < trfX && abs(trfX - rx) < 50
									&& trfY - ry < 100) {
								targetSector++;
								bChangeDir = true;
							}
							else if (tDir == 2 && (targetSector == 2 || targetSector == 3 || targetSector == 4 || targetSector == 5)
									&& rx < trfX && trfX - rx < 100 && abs(ry - trfY) < 50) {
								targetSector--;
								bChangeDir = true;
							}
							else if (tDir == 2 && (targetSector == 10 || targetSector == 9 || targetSector == 8 || targetSector == 7)
									&& rx > trfX && rx - trfX < 100 && abs(trfY - ry) < 50) {
								targetSector++;
								bChangeDir = true;
							}
							else if (tDir == 2 && (targetSector == 0 || targetSector == 6) && abs(rx - trfX) < 50
									&& abs(trfY - ry) < 100) {
								if (targetSector == 0 && ry > trfY)
									targetSector = 11;
								else if (targetSector == 6 && ry < trfY)
									targetSector++;

								bChangeDir = true;
							}
							else if (tDir == 3 && (targetSector == 10 || targetSector == 11 || targetSector == 0 || targetSector == 1)
									&& ry > trfY && abs(trfX - rx) < 50 && ry - trfY < 100) {
								if (targetSector == 11)
									targetSector = 0;
								else
									targetSector++;

								bChangeDir = true;
							}
							else if (tDir == 3 && (targetSector == 6 || targetSector == 7 || targetSector == 8) && ry > trfY
									&& rx > trfX && abs(trfX - rx) < 50 && trfY - ry < 100) {
								targetSector--;
								bChangeDir = true;
							}
							else if (tDir == 3 && (targetSector == 9 || targetSector == 3)
									&& abs(trfX - rx) < 100 && abs(trfY - ry) < 50) {
								if (targetSector == 9 && rx > trfX) {
									targetSector++;
								}
								else if (targetSector == 3 && rx < trfX) {
									targetSector--;
								}
								bChangeDir = true;
							}
							else if (tDir == 3 && targetSector == 5 && ry < trfY && rx < trfX && abs(trfX - rx) < 50
									&& trfY - ry < 100) {
								targetSector--;
								bChangeDir = true;
							}
							else if (tDir == 4 && (targetSector == 0 || targetSector == 11 || targetSector == 10) && ry > trfY
									&& abs(trfX - rx) < 50 && ry - trfY < 100) {
								if (targetSector == 11)
									targetSector = 0;
								else
									targetSector++;

								bChangeDir = true;
							}
							else if (tDir == 4
									&& (targetSector == 6 || targetSector == 7 || targetSector == 8 || targetSector == 5)
									&& ry < trfY && abs(trfX - rx) < 50 && trfY - ry < 100) {
								targetSector--;
								bChangeDir = true;
							}
							else if (tDir == 4 && (targetSector == 9 || targetSector == 3)
									&& abs(trfX - rx) < 100 && abs(trfY - ry) < 50) {
								if (targetSector == 9 && rx > trfX) {
									targetSector++;
								}
								else if (targetSector == 3 && rx < trfX) {
									targetSector--;
								}
								bChangeDir = true;
							}
							else if (tDir == 5 && (targetSector == 10 || targetSector == 11 || targetSector == 0 || targetSector == 1)
									&& ry > trfY && abs(trfX - rx) < 50 && ry - trfY < 100) {
								if (targetSector == 11)
									targetSector = 0;
								else
									targetSector++;

								bChangeDir = true;
							}
							else if (tDir == 5 && (targetSector == 6 || targetSector == 7 || targetSector == 8) && ry < trfY
									&& rx < trfX && abs(trfX - rx) < 50 && trfY - ry < 100) {
								targetSector--;
								bChangeDir = true;
							}
							else if (tDir == 5 && (targetSector == 9 || targetSector == 3)
									&& abs(trfX - rx) < 100 && abs(trfY - ry) < 50) {
								if (targetSector == 3 && rx < trfX) {
									targetSector--;
								}
								else if (targetSector == 9 && rx > trfX) {
									targetSector++;
								}
								bChangeDir = true;
							}
							else if (tDir == 5 && targetSector == 5 && ry > trfY && rx < trfX && abs(trfX - rx) < 50
									&& trfY - ry < 100) {
								targetSector--;
								bChangeDir = true;
							}
							else if (tDir == 6 && (targetSector == 1 || targetSector == 2 || targetSector == 3 || targetSector == 4)
									&& rx < trfX && trfX - rx < 100 && abs(ry - trfY) < 50) {
								targetSector++;
								bChangeDir = true;
							}
							else if (tDir == 6 && (targetSector == 11 || targetSector == 10 || targetSector == 9 || targetSector == 8)
									&& rx > trfX && rx - trfX < 100 && abs(trfY - ry) < 50) {
								targetSector--;
								bChangeDir = true;
							}
							else if (tDir == 6 && (targetSector == 0 || targetSector == 6) && abs(rx - trfX) < 50
									&& abs(trfY - ry) < 100) {
								if (targetSector == 0 && ry > trfY)
									targetSector = 1;
								else if (targetSector == 6 && ry < trfY)
									targetSector = 5;

								bChangeDir = true;
							}
							else if (tDir == 7 && (targetSector == 11 || targetSector == 0 || targetSector == 1 || targetSector == 2)
									&& ry > trfY && rx > trfX && abs(trfX - rx) < 50
									&& ry - trfY < 100) {
								if (targetSector == 0)
									targetSector = 11;
								else
									targetSector--;

								bChangeDir = true;
							}
							else if (tDir == 7 && (targetSector == 6 || targetSector == 7 || targetSector == 8) && ry < trfY
									&& rx > trfX && abs(trfX - rx) < 50 && trfY - ry < 100) {
								targetSector--;
								bChangeDir = true;
							}
							else if (tDir == 7 && (targetSector == 9 || targetSector == 3)
									&& abs(trfX - rx) < 100 && abs(trfY - ry) < 50) {
								if (targetSector == 9 && rx < trfX) {
									targetSector++;
								}
								else if (targetSector == 3 && rx > trfX) {
									targetSector--;
								}
								bChangeDir = true;
							}
							else if (tDir == 7 && targetSector == 5 && ry < trfY && rx > trfX && abs(trfX - rx) < 50
									&& trfY - ry < 100) {
								targetSector--;
								bChangeDir = true;
							}
						}
						// Tight box, margin 2, for actual contact. hitFlag is only set here, never
						// cleared.
						boxRight = trfX + (trafficSprites[type].getFrameWidth(frameDir) >> 1) + 2;
						boxLeft = trfX - (trafficSprites[type].getFrameWidth(frameDir) >> 1) - 2;
						boxBottom = trfY + (trafficSprites[type].getFrameHeight(frameDir) >> 1) + 2;
						boxTop = trfY - (trafficSprites[type].getFrameHeight(frameDir) >> 1) - 2;
						int hitIn = (targetSector << 4) + (j << 1);
						int hitX = scratchX + Mid.probeOffsets[hitIn];
						int hitY = scratchY + Mid.probeOffsets[hitIn + 1];
						if (hitX >= boxLeft && hitX <= boxRight && hitY >= boxTop && hitY <= boxBottom && pickupPending == 0 && !hitFlag) {
							hitFlag = true;
						}
					}
				}
				// Uses the sector of the unadjusted heading, not targetSector. A 0 from the switch means
				// the rival faces away from the next checkpoint, so the route is reversed below.
				scratchX = heading / 30;
				scratchY = rivalDirection;
				switch (scratchY) {
					case 0:
						scratchY = scratchX > 3 && scratchX < 9 ? 0 : 1;
						break;
					case 1:
						scratchY = scratchX > 5 && scratchX < 10 ? 0 : 1;
						break;
					case 2:
						scratchY = scratchX <= 6 && scratchX >= 0 ? 1 : 0;
						break;
					case 3:
						scratchY = scratchX <= 8 && scratchX >= 1 ? 1 : 0;
						break;
					case 4:
						scratchY = scratchX <= 9 && scratchX >= 3 ? 1 : 0;
						break;
					case 5:
						scratchY = scratchX <= 11 && scratchX >= 4 ? 1 : 0;
						break;
					case 6:
						scratchY = scratchX > 0 && scratchX < 6 ? 0 : 1;
						break;
					case 7:
						scratchY = scratchX > 2 && scratchX < 7 ? 0 : 1;
						break;
					default:
						scratchY = 1;
				}
				if (scratchY == 0) {
					// rivalDirection holds 8 directions, so adding or subtracting 4 gives the opposite one.
					if (rivalDirection >= 4)
						rivalDirection -= 4;
					else
						rivalDirection += 4;
					carDir = -carDir;
					if ((rivalCheckpoint += carDir) < 0) {
						rivalCheckpoint = 0;
						rivalDirection = 0;
					} else if (rivalCheckpoint > 12) {
						rivalCheckpoint = 12;
						rivalDirection = 2;
					}
				}
				System.out.println(new StringBuffer(
						"currentCheckPoint = ").append(rivalCheckpoint).toString());
				System.out.println(new StringBuffer("inc = ").append(carDir).toString());
				boolean bFollowing = false;
				int diffx = PlayerVehicle.position[0] - rivalPos[0] >> 16;
				int diffy = PlayerVehicle.position[1] - rivalPos[1] >> 16;
				distSquared = diffx * diffx + diffy * diffy;
				// Follows the player within about 167 px, since 167 * 167 is about 28000.
				if (distSquared < 28000) {
					System.out.println("siguiendo = TRUE");
					bFollowing = true;
					int fromX = rivalPos[0] >> 16;
					int fromY = rivalPos[1] >> 16;
					int toX = PlayerVehicle.position[0] >> 16;
					int toY = PlayerVehicle.position[1] >> 16;
					// A blocked line of sight cancels following even inside the radius.
					if (isLineBlocked(fromX, fromY, toX, toY))
						bFollowing = false;
				}
				int cpDiffX = checkpointPos[rivalCheckpoint << 1] - rivalPos[0] >> 16;
				int cpDiffY = checkpointPos[(rivalCheckpoint << 1) + 1] - rivalPos[1] >> 16;
				distSquared = cpDiffX * cpDiffX + cpDiffY * cpDiffY;
				// Within about 77 px of the checkpoint (77 * 77 is about 6000) the tile's action
				// sets the next direction and the index advances.
				if (distSquared < 6000) {
					int action = getTileAction();
					// A jump of exactly 2 moves only one step toward the new direction, e.g. rivalDirection
					// 2, action 4 gives 3; rivalDirection 6, action 4 gives 5. Any other difference is taken
					// as is.
					if (rivalDirection != action && Math.abs(rivalDirection - action) == 2) {
						if (rivalDirection <= action && (rivalDirection != 0 || action != 6))
							rivalDirection = rivalDirection + 1;
						else
							rivalDirection = action + 1;
					}
					else
						rivalDirection = action;

					// rivalCheckpoint is the checkpoint index, kept in 0..12, so checkpointPos needs
					// at least 13 (x, y) pairs. Hitting either end resets the direction to 0 or 2.
					if ((rivalCheckpoint += carDir) < 0) {
						rivalCheckpoint = 0;
						rivalDirection = 0;
					} else if (rivalCheckpoint > 12) {
						rivalCheckpoint = 12;
						rivalDirection = 2;
					}
				}
				System.out
						.println(new StringBuffer("nextCheckpointDirection = ").append(rivalDirection)
								.toString());
				System.out.println(new StringBuffer("X rival: ").append(
						Integer.toString(rivalPos[0] >> 16)).append(
						"Y rival: ").append(Integer.toString(rivalPos[1] >> 16)).toString());
				System.out.println(new StringBuffer("X Checkpoint: ").append(
						Integer.toString(checkpointPos[rivalCheckpoint << 1] >> 16)).append(
						"Y Checkpoint: ").append(
						Integer.toString(checkpointPos[(rivalCheckpoint << 1) + 1] >> 16)).toString());
				int checkx = checkpointPos[rivalCheckpoint << 1] - rivalPos[0] >> 16;
				int checky = checkpointPos[(rivalCheckpoint << 1) + 1] - rivalPos[1] >> 16;
				// When not following, aim at the checkpoint; otherwise keep the vector to the
				// player.
				if (!bFollowing && rivalCheckpoint << 1 < checkpointPos.length) {
					diffx = checkx;
					diffy = checky;
				}
				// Avoids division by zero in the slope below.
				if (diffx == 0)
					diffx++;
				// slope scaled by 100000; thresholds are tan(15), tan(45) and tan(75) degrees
				int scale = 0x186a0;
				// Slope of the target vector scaled by 100000, e.g. diffx 100, diffy -50 gives
				// -50000, which lies between -100000 and -26794 and selects sector 2. |diffy| must
				// stay under about 21474 or the product overflows int.
				int scaledSlope = diffy * scale / diffx;
				// Sector 0 points up (negative y), 3 right, 6 down, 9 left, each 30 degrees wide.
				// A slope exactly on a threshold matches no branch and leaves targetSector unchanged.
				// Avoidance steering, when it fired, wins over aiming.
				if (!bChangeDir) {
					if (diffx > 0) {
						if (diffy < 0) {
							if (scaledSlope > -26794)
								targetSector = 3;
							else if (scaledSlope < -373205)
								targetSector = 0;
							else if (scaledSlope > -373205 && scaledSlope < -100000)
								targetSector = 1;
							else if (scaledSlope < -26794 && scaledSlope > -100000) {
								targetSector = 2;
							}
						}
						else if (scaledSlope < 26794)
							targetSector = 3;
						else if (scaledSlope > 373205)
							targetSector = 6;
						else if (scaledSlope < 373205 && scaledSlope > 100000)
							targetSector = 5;
						else if (scaledSlope > 26794 && scaledSlope < 100000) {
							targetSector = 4;
						}
					} else if (diffy < 0) {
						if (scaledSlope < 26794)
							targetSector = 9;
						else if (scaledSlope > 373205)
							targetSector = 0;
						else if (scaledSlope < 373205 && scaledSlope > 100000)
							targetSector = 11;
						else if (scaledSlope > 26794 && scaledSlope < 100000) {
							targetSector = 10;
						}
					} else if (scaledSlope > -26794)
						targetSector = 9;
					else if (scaledSlope < -373205)
						targetSector = 6;
					else if (scaledSlope > -373205 && scaledSlope < -100000)
						targetSector = 7;
					else if (scaledSlope < -26794 && scaledSlope > -100000) {
						targetSector = 8;
					}
				}
				scratchY = targetSector;
				// distSquared here still holds the checkpoint distance set above, not the player
				// distance. In that band the rival keeps its current heading instead of snapping
				// to the target sector.
				if (distSquared < 28000 && distSquared > 14000) {
					rivalPos[0] += rivalSpeed * sin(heading) << 16 >> shiftAmount;
					rivalPos[1] += rivalSpeed * -sin(heading + 90) << 16 >> shiftAmount;
				} else {
					rivalPos[0] += rivalSpeed * sin(scratchY * 30) << 16 >> shiftAmount;
					rivalPos[1] += rivalSpeed * -sin(scratchY * 30 + 90) << 16 >> shiftAmount;
				}
				// Speed rises by 32 per call up to rivalTopSpeeds[gateTableIndex] in phase 1 and falls by 16
				// down to 0 in phases 2 and 3.
				if (phase == 1)
					rivalSpeed = Math.min(rivalTopSpeeds[gateTableIndex], rivalSpeed + 32);
				else if (phase == 3 || phase == 2)
					rivalSpeed = Math.max(0, rivalSpeed - 16);
				endAngle = scratchY * 30;
				// Adding 360 keeps the value non-negative before %, valid while angleStep is at
				// most 360.
				heading = (heading + 360 + angleDelta * PlayerVehicle.angleStep) % 360;
				// Turning stops only when heading equals endAngle exactly. Otherwise the shorter
				// way round the 12 sectors is taken, e.g. heading 330 to end 30 gives 2 steps up
				// vs 10 down, so +1.
				if (heading == endAngle)
					angleDelta = 0;
				else if ((endAngle / 30 + 12 - heading / 30) % 12 < (heading / 30 + 12 - endAngle / 30) % 12)
					angleDelta = 1;
				else
					angleDelta = -1;
			} else {
				return;
			}
		} else if (stageModes[currentStage] == 2) {
			// Shifted by 11 instead of 16, so each step is 32 times shorter than in mode 4.
			rivalPos[1] += rivalSpeed * -sin(heading + 90) << 11 >> shiftAmount;
			rivalPos[0] += rivalSpeed * sin(heading) << 11 >> shiftAmount;
			if (phase == 1)
				rivalSpeed = Math.min(rivalTopSpeeds[gateTableIndex], rivalSpeed + 32);
			else if (phase == 3 || phase == 2)
				rivalSpeed = Math.max(0, rivalSpeed - 16);
			heading = (heading + 360 + angleDelta * PlayerVehicle.angleStep) % 360;
			if (heading == endAngle)
				angleDelta = 0;
			int rivalX = rivalPos[0] >> 16;
			int rivalY = rivalPos[1] >> 16;
			// Tiles are 512 px and wrap at the map size. cell is the 64 px square within the tile,
			// 0..63.
			short tileNumber = tileIndex[rivalY / 512 % levelHeights[levelIndex]
					* levelWidths[levelIndex] + rivalX / 512 % levelWidths[levelIndex]];
			int cell = (rivalY / 64 % 8 << 3) + rivalX / 64 % 8;
			int count = tileData[tileNumber].length / 7;
			boolean turnApplied = false;
			for (int entry = 0; entry < count; entry++)
				if ((tileData[tileNumber][entry * 7 + 4] & 0xf) == 2 && !turnApplied) {
					// Entries are 7 bytes. (b + 256) % 256 reads the low byte unsigned, e.g. 1 and
					// -56 give 456.
					int entryX = (tileData[tileNumber][entry * 7] << 8)
							+ (tileData[tileNumber][entry * 7 + 1] + 256) % 256;
					int entryY = (tileData[tileNumber][entry * 7 + 2] << 8)
							+ (tileData[tileNumber][entry * 7 + 3] + 256) % 256;
					int entryCell = (entryY / 64 % 8 << 3) + entryX / 64 % 8;
					if (cell == entryCell) {
						// Each unit is 45 degrees, e.g. 3 gives 135.
						int targetAngle = tileData[tileNumber][entry * 7 + 6] * 90 / 2;
						endAngle = targetAngle;
						int currentAngle = heading;
						// Heading past 180 toward 0 turns up to 360, and heading 0 toward 270
						// turns down from 360, so angleDelta takes the short way.
						if (targetAngle == 0 && currentAngle > 180)
							targetAngle = 360;
						else if (currentAngle == 0 && targetAngle == 270)
							currentAngle = 360;
						if (currentAngle != targetAngle)
							angleDelta = (targetAngle - currentAngle) / abs(targetAngle - currentAngle);
						// Only the first matching turn entry in the tile is used.
						turnApplied = true;
					}
				} else if ((tileData[tileNumber][entry * 7 + 4] & 0xf) == 5
						&& (tileData[tileNumber][entry * 7 + 4] >> 4 & 0xf) == currentStage
						&& (tileData[tileNumber][entry * 7 + 6] & 1) == 1 && phase == 1) {
					int triggerX = (tileData[tileNumber][entry * 7] << 8)
							+ (tileData[tileNumber][entry * 7 + 1] + 256) % 256;
					int triggerY = (tileData[tileNumber][entry * 7 + 2] << 8)
							+ (tileData[tileNumber][entry * 7 + 3] + 256) % 256;
					int triggerCell = (triggerY / 64 % 8 << 3) + triggerX / 64 % 8;
					if (cell == triggerCell) {
						// Fires only for a marker whose high nibble equals currentStage, whose last
						// byte is odd, and only in phase 1.
						wrecked = false;
						setCourse(LevelScripts.lostScripts[currentStage]);
						loseRace();
					}
				}

		}
	}
	/**
	 * Game canvas whose static fields hold the level, tile and race state. Screen space is 240x298,
	 * and world positions in rivalPos, checkpointPos and attackData are 16.16 fixed point, so they
	 * are shifted right by 16 before use.
	 */

	

    
    /**
     * Draws the title pages of the given sequence (0, 1 or 2). The current banner icon is
     * revealed further each call because bannerX grows by 24 per frame.
     */
    private void drawTitlePage(Graphics g, int sequence) {
        g.setClip(0, 0, 240, 298);
        g.setColor(0xFF000000);
        g.fillRect(0, 0, 240, 298);

        if (storyImages != null && storyImages[animStep] != null) {

        if (animStep > 0) // previous
        {
        g.drawImage(storyImages[animStep - 1], bannerX, 10,
        Graphics.TOP | Graphics.LEFT);
        }

        // Subtraction binds tighter than the shift, so this is (240 - width) / 2, the centred left
        // edge. A clip width of bannerX uncovers the icon from the left.
        g.setClip(240 - storyImages[animStep].getWidth() >> 1, 0, bannerX, 298);
        g.drawImage(storyImages[animStep], 240 - storyImages[animStep].getWidth() >> 1, 10,
        Graphics.TOP | Graphics.LEFT);
        bannerX += 24;
        }

        // reveal effect
        if (sequence == 2) {
            if (animStep == 2) {
                // State 2 scrolls the animation downward by one pixel per frame, starting at y = 20.
                storySprites.drawAnimation(g, 0, frameTime, 180, loopCount + 10 + 10, true);

                // mask with black
                g.fillRect(0, 0, 240, 10);
                g.fillRect(0, 10 + storyImages[animStep].getHeight(), 240, 298);

                g.drawImage(storyImages[3], 114, 39, Graphics.TOP | Graphics.LEFT);

                loopCount++;
            }
        } else if (sequence == 1) // reveal effect
        {
            if (animStep == 0) {

                // State 1 scrolls the animation upward by two pixels per frame, starting at y = 74.
                storySprites.drawAnimation(g, 0, frameTime, 180, 74 - loopCount, true);

                // mask with black
                g.fillRect(0, 0, 240, 10);
                g.fillRect(0, 10 + storyImages[animStep].getHeight(), 240, 298);

                g.drawImage(storyImages[3], 114, 39, Graphics.TOP | Graphics.LEFT);

                loopCount += 2;
            }
        }
        g.setClip(0, 0, 240, 298);

        String time = "";

        String score = "";
        
        smallFont.setStyle(0);
        
        // In MIDP, anchor 6 is LEFT|VCENTER and anchor 10 is RIGHT|VCENTER, so the two labels sit
        // in the bottom corners.
        smallFont.drawString(g, texts[55] + time, 2, 289, 6);
        if (animStep < 2) 
        smallFont.drawString(g, texts[56] + score, 238, 289, 10);
        
        
        
        int itemID = 0;
        switch (sequence) {
        	case 0:
        		itemID = 70;
        		break;
        	case 1:
        		itemID = 76;
        	break;
        	case 2:
        			itemID = 73;
        	break;
        }
        // Picks the text for each state and step. For example, state 2 with animStep 1 reads
        // texts[74].
        int idx = itemID + animStep;

        short[][] lines = smallFont.wrapText(texts[idx].toCharArray(), 240);
        
        smallFont.setStyle(0);
        smallFont.drawWrapped(g, texts[idx].toCharArray(), 0, 149, 240, 149, 3, lines);

    }

    
    /**
     * Left-pads with zeros to targetSize digits, so (7, 3) gives "007". A wider number keeps all
     * its digits because the first quotient is not cut: (1234, 2) gives "1234". A targetSize of 1
     * or less returns the number unchanged.
     */
    private static String formatNumber(int number, int targetSize) {
        String digits = "";
        int exp = 1;
        for (int i = 1; i < targetSize; i++)
            exp *= 10;
        while (exp > 1) {
            digits += number / exp;
            number %= exp;
            exp /= 10;
        }
        digits += number;
        return digits;
    }

    /**
     * Draws a minimap dot at offset (x, y) from the map centre. Dots farther than 23 px are pulled
     * back onto the 23 px circle in the same direction.
     */
    private static void drawDot(Graphics g, int x, int y, int unusedRadius, int dotSize) {
        
        int radius = 23;
        
        // For example, (30, 40) gives d = 2500 > 529, root = 50, and the dot is drawn at (13, 18)
        // relative to the centre.
        int d = x * x + y * y;
        if (d > radius * radius) {

            // integer square root, one bit at a time
            long n = d;
            long root = 0L;
            long bit = 0x8000;
            long shift = 15;
            do {
                // Each pass tests whether (2*root + bit) * bit still fits into the remainder.
                // Starting at bit 2^15 covers any d below 2^32.
                long step = (root << 1) + bit << (int) shift;
                shift--;
                if (n >= step) {
                    root += bit;
                    n -= step;
                }
            } while ((bit >>= 1) > 0);

            int distance = (int) root;

            // distance is never zero here, because d > 529 forces the root to at least 23.
            x = x * radius / distance;
            y = y * radius / distance;
        }
        x += Mid.minimapCenter[0];
        y += Mid.minimapCenter[1];
        // dotSize / 2 truncates, so an odd size such as 5 is offset by 2 and leans one pixel right and
        // down.
        g.fillRect(x - dotSize / 2, y - dotSize / 2, dotSize, dotSize);
    }

    /**
     * Rectangle overlap test against a 240x298 view. A rectangle that only touches an edge still
     * counts as visible.
     */
    private static boolean isOnScreen(int viewX, int viewY, int viewWidth, int viewHeight, int x, int y, int w, int h) {
        if (y + h < viewY || y > viewY + 298 || x + w < viewX || x > viewX + 240) {
            return false;
        }
        return true;
    }

    
    /**
     * The tile is chosen from the checkpoint at rivalCheckpoint, but the distance is measured from the
     * player. Returns 1 when no type-2 object is within range.
     */
    private static int getTileAction() {
        int playerX = rivalPos[0] >> 16;
        int playerY = rivalPos[1] >> 16;
        // Tiles are 512 px square, and tile indices wrap at the level's width and height.
        int checkpointX = checkpointPos[rivalCheckpoint << 1] >> 16;
        int checkpointY = checkpointPos[(rivalCheckpoint << 1) + 1] >> 16;

        int tileSize = 512;
        int tx = checkpointX / tileSize % levelWidths[levelIndex];
        int ty = checkpointY / tileSize % levelHeights[levelIndex];

        int idx = tileIndex[ty * levelWidths[levelIndex] + tx];
        // Each tile object is a 7-byte record. Bytes 0-1 are a big-endian x within the tile, bytes
        // 2-3 are y, the low nibble of byte 4 is the type, and bytes 5 and 6 are parameters.
        int n = tileData[idx].length / 7;

        for (int i = 0; i < n; i++) {
            if ((tileData[idx][i * 7 + 4] & 0x0f) != 2)
                continue;
            // The high byte keeps its sign and the low byte is made unsigned. For example, 0x01,
            // 0x80 gives 384. Adding tx << 9 turns the tile-local value into a world coordinate.
            int x = (tileData[idx][i * 7] << 8) + (tileData[idx][i * 7 + 1] + 256) % 256 + (tx << 9);
            int y = (tileData[idx][i * 7 + 2] << 8) + (tileData[idx][i * 7 + 3] + 256) % 256 + (ty << 9);

            int dist = (playerX - x) * (playerX - x) + (playerY - y) * (playerY - y);
            // 48000 is a squared distance, about 219 px.
            if (dist < 48000) {
                // The low nibble of byte 6 applies for a positive carDir, and the high nibble
                // otherwise.
                if (carDir > 0)
                    return tileData[idx][i * 7 + 6] & 0x0f;
                return (tileData[idx][i * 7 + 6] >> 4) & 0x0f;
            }
        }
        return 1;
    }

    
    /**
     * Runs this frame's collision and checkpoint tests for the player car. Returns 5 once a hit is
     * registered and 0 otherwise. frame selects 8 probe offsets (dx, dy) stored as 16 entries in
     * Mid.probeOffsets.
     */
    private int processHits(int frame) {
        int hitResult = 0;
        int carX = PlayerVehicle.getInstance().position[0] >> 16;
        int carY = PlayerVehicle.getInstance().position[1] >> 16;

        int tileSize = 512;
        int tx = carX / tileSize % levelWidths[levelIndex];
        int ty = carY / tileSize % levelHeights[levelIndex];
        
        int cellSize = 64;
        // Index of the car's 64 px cell inside its tile, as row * 8 + column. For example, (700,
        // 300) gives column 2 and row 4, so gx = 34.
        int gx = (carY / cellSize % 8 << 3) + carX / cellSize % 8;
        int idx = tileIndex[ty * levelWidths[levelIndex] + tx];
        
        int n = tileData[idx].length / 7;
        boolean mapGateHit = false;

        // portalTable holds 4 ints per entry: x, y, flags and direction. Directions 0 and 2 are
        // 128x16 strips, and 1 and 3 are 16x128 strips. Only the first strip hit is taken.
        if (stageModes[currentStage] != 2) {
            for (int i = 0; i < portalCount && !mapGateHit; i++) {
                hitOffsetY = carY - portalTable[(i << 2) + 1];
                spawnType = portalTable[(i << 2) + 2] & 0x0f;
                aimAngle = portalTable[(i << 2) + 3];

                hitOffsetX = 0;
                switch (aimAngle) {
                    case 0:
                        if (carY > portalTable[(i << 2) + 1] && carY < portalTable[(i << 2) + 1] + 16 + 1 && carX > portalTable[(i << 2)] && carX < portalTable[(i << 2)] + 128) {
                            hitOffsetX = carX - portalTable[(i << 2)];
                            hitOffsetY -= 60;
                            portalIndex = i;
                            countdown = timeLeft;
                            mapGateHit = true;
                            changeState((byte) 5, frameTime);
                        }
                        break;
                    case 1:
                        if (carX > portalTable[(i << 2)] && carX < portalTable[(i << 2)] + 16 + 1 && carY > portalTable[(i << 2) + 1] && carY < portalTable[(i << 2) + 1] + 128) {
                            hitOffsetX += 60;
                            hitOffsetY = carY - portalTable[(i << 2) + 1];
                            portalIndex = i;
                            countdown = timeLeft;
                            mapGateHit = true;
                            changeState((byte) 5, frameTime);
                        }
                        break;
                    
                    case 2:
                        if (carY > portalTable[(i << 2) + 1] && carY < portalTable[(i << 2) + 1] + 16 + 1 && carX > portalTable[(i << 2)] && carX < portalTable[(i << 2)] + 128) {
                            hitOffsetX = carX - portalTable[(i << 2)];
                            hitOffsetY += 60;
                            portalIndex = i;
                            countdown = timeLeft;
                            mapGateHit = true;
                            changeState((byte) 5, frameTime);
                        }
                        break;
                    case 3:
                        if (carX > portalTable[(i << 2)] && carX < portalTable[(i << 2)] + 16 + 1 && carY > portalTable[(i << 2) + 1] && carY < portalTable[(i << 2) + 1] + 128) {
                            hitOffsetX -= 60;
                            hitOffsetY = carY - portalTable[(i << 2) + 1];
                            portalIndex = i;
                            countdown = timeLeft;
                            mapGateHit = true;
                            changeState((byte) 5, frameTime);
                        }
                        break;
                }

            }
        }

        // Object tests below compare only the 64 px cell within the tile, so tile-local x and y
        // are enough for them. Type 4 adds the tile origin because it is tested against world
        // positions.
        for (int i = 0; i < n; i++) {
        	
            // low nibble of byte 4: object type, high nibble: mode
            if ((tileData[idx][i * 7 + 4] & 0x0f) == 5
            	&& (tileData[idx][i * 7 + 4] >> 4 & 0x0f) == currentStage
            	&& tileData[idx][i * 7 + 5] == checkpointIndex
            	&& stageModes[currentStage] == 2
            	&& phase == 1) {
                int x = (tileData[idx][i * 7] << 8) + (tileData[idx][i * 7 + 1] + 256) % 256;
                int y = (tileData[idx][i * 7 + 2] << 8) + (tileData[idx][i * 7 + 3] + 256) % 256;
                int gy = (y / cellSize % 8 << 3) + x / cellSize % 8;

                boolean inner = false;

                {
                    if ((tileData[idx][i * 7 + 6] & 0x10) != 0) {
                        for (int k = 0; k < 8 && !inner; k++) {
                            int x2 = carX + Mid.probeOffsets[(frame << 4) + (k << 1)];
                            // The value is the 16 px quarter of the 64 px cell. Quarters 1 and 2
                            // satisfy the test, so a probe must lie 16 to 47 px into the cell. Bit
                            // 0x10 of byte 6 tests x, otherwise y.
                            int cx = x2 / 16 % 4;
                            inner = gx == gy && cx / 2 != cx % 2;
                        }
                    } else {
                        for (int k = 0; k < 8 && !inner; k++) {
                            int y2 = carY + Mid.probeOffsets[(frame << 4) + (k << 1) + 1];
                            int cy = y2 / 16 % 4;
                            inner = gx == gy && cy / 2 != cy % 2;
                        }
                    }
                }
                if (inner) {
                    checkpointIndex++;
                    // Reaching checkpointCounts[gateTableIndex] gates ends the run. It adds that table's points
                    // and ends the stage via winRace.
                    if (checkpointIndex == checkpointCounts[gateTableIndex]) {
                        PlayerVehicle.getInstance().startEffect(3, 0);
                        raceScore += resultValues[gateTableIndex];
                        System.out.println("current score = "+raceScore);
                        winRace();
                    } else
                    PlayerVehicle.getInstance().startEffect(2, 0);
                }
            }
            
            if ((tileData[idx][i * 7 + 4] & 0x0f) == 5 
            && (tileData[idx][i * 7 + 4] >> 4 & 0x0f) == currentStage
            && stageModes[currentStage] == 4
            && phase == 1) {

            // In mode 4 only a gate flagged with bit 0 of byte 6 counts, and gate order is not
            // checked.
            if ((tileData[idx][i * 7 + 6] & 0x01) == 1)
            {
	            int x = (tileData[idx][i * 7] << 8) + (tileData[idx][i * 7 + 1] + 256) % 256;
	            int y = (tileData[idx][i * 7 + 2] << 8) + (tileData[idx][i * 7 + 3] + 256) % 256;
	            int gy = (y / cellSize % 8 << 3) + x / cellSize % 8;
	
	            boolean inner = false;
	            {
	                for (int k = 0; k < 8 && !inner; k++) {
	                    if ((tileData[idx][i * 7 + 6] & 0x10) != 0) {
	                        int x2 = carX + Mid.probeOffsets[(frame << 4) + (k << 1)];
	                        int cx = x2 / 16 % 4;
	                        inner = gx == gy && cx / 2 != cx % 2;
	                    } else {
	                        int y2 = carY + Mid.probeOffsets[(frame << 4) + (k << 1) + 1];
	                        int cy = y2 / 16 % 4;
	                        inner = gx == gy && cy / 2 != cy % 2;
	                    }
	                }
	            }
	            if (inner) {
	                PlayerVehicle.getInstance().startEffect(3, 0);
	                raceScore += resultValues[gateTableIndex];
	                System.out.println("current score = "+raceScore);
	                winRace();
	            }
            }

            }
            
            else if ((tileData[idx][i * 7 + 4] & 0x0f) == 4
            		&& (tileData[idx][i * 7 + 4] >> 4 & 0x0f) >= currentStage
            		&& phase == 1) {
                int x = (tx << 9) + (tileData[idx][i * 7] << 8) + (tileData[idx][i * 7 + 1] + 256) % 256;
                int y = (ty << 9) + (tileData[idx][i * 7 + 2] << 8) + (tileData[idx][i * 7 + 3] + 256) % 256;
                
                // The frame size of obstacleSprites gives a box centred on the object.
                int f = tileData[idx][i * 7 + 5] & 0x7f;
                int boxRight = x + (obstacleSprites.getFrameWidth(f) >> 1);
                int boxLeft = x - (obstacleSprites.getFrameWidth(f) >> 1);
                int boxBottom = y + (obstacleSprites.getFrameHeight(f) >> 1);
                int boxTop = y - (obstacleSprites.getFrameHeight(f) >> 1);

                for (int k = 0; k < 8; k++) {
                    if( hitResult == 5 ) break; // already hit
                    int probeIndex = (frame << 4) + (k << 1);
                    int cx = carX + Mid.probeOffsets[probeIndex];
                    int cy = carY + Mid.probeOffsets[probeIndex + 1];
                    if (cx >= boxLeft && cx <= boxRight && cy >= boxTop && cy <= boxBottom) {
                        byte speedType = tileData[idx][i * 7 + 5];

                        // Byte 5 equal to 1 marks an obstacle that slows the car and costs 50
                        // life. Any other value counts as a hit returning 5 and costs 100.
                        if (speedType != 1)
                        {
                        	hitResult = 5;
                            PlayerVehicle.getInstance().startEffect(1, 2);
                            PlayerVehicle.getInstance().addLife(-100);
                            PlayerVehicle.getInstance().triggerCrash();
                        } else
                        {
                            PlayerVehicle.getInstance().setTuning(0, 8);
                            PlayerVehicle.getInstance().addLife(-50);
                            PlayerVehicle.getInstance().triggerCrash();
                        }
                    }
                }
            }
            else if ((tileData[idx][i * 7 + 4] & 0x0f) == 6
            		&& (tileData[idx][i * 7 + 4] >> 4 & 0x0f) == currentStage
            		&& tileData[idx][i * 7 + 5] == checkpointIndex
            		&& stageModes[currentStage] == 3 
            		&& phase == 1) {
                int x = (tileData[idx][i * 7] << 8) + (tileData[idx][i * 7 + 1] + 256) % 256;
                int y = (tileData[idx][i * 7 + 2] << 8) + (tileData[idx][i * 7 + 3] + 256) % 256;
                int gy = (y / cellSize % 8 << 3) + x / cellSize % 8;

                boolean inner = false;

                for (int k = 0; k < 8 && !inner; k++) {
                    int pi = (frame << 4) + (k << 1);
                    int cx = carX + Mid.probeOffsets[pi];
                    int cy = carY + Mid.probeOffsets[pi + 1];

                    int quarterX = cx / 16 % 4;
                    boolean onLine = gx == gy && quarterX / 2 != quarterX % 2;
                    if (!onLine) {
                        int quarterY = cy / 16 % 4;
                        onLine = gx == gy && quarterY / 2 != quarterY % 2;
                    }
                    // only counts while the speed is negative
                    if ((carSpeed = PlayerVehicle.getInstance().getSpeed()) < 0 && onLine) {
                        carSpeed = 0;
                        if (currentStage == 3) {
	                        if (checkpointIndex == 0) setCourse(14);
	                        else if (checkpointIndex == 1) setCourse( 15);
	                        else if (checkpointIndex == 2) setCourse( 16);
                        }
                        else
                        if (currentStage == 6 && hintState == -1 && !hintFinished){
                            hintState = -2;
                        }
                        else if (currentStage == 0 && checkpointIndex == 0) setCourse(7);
                        inner = true;
                    } else {
                        inner = false;
                    }
                }

                // On level 6, any change of hintState since the last check also counts as passing.
                if (currentStage == 6) {

                    if (previousHintState != hintState) {
                        inner = true;
                        previousHintState = -1;
                    }
                    previousHintState = hintState;
                }

                if (inner) {
                    // On level 6 the gate advances only while hintState is -1, and markersPassed counts along
                    // with it.
                    if (currentStage == 6) {
                        if (hintState == -1)
                        {
                            if (checkpointIndex == 0) setCourse(26);
                            else if (checkpointIndex == 1 || checkpointIndex == 2 || checkpointIndex == 3) setCourse(27);

                            checkpointIndex++;
                            markersPassed++;
                            // Completion for type-6 markers uses markerCounts rather than checkpointCounts.
                            if (checkpointIndex == markerCounts[gateTableIndex]) {
                                PlayerVehicle.getInstance().startEffect(3, 0);
                                raceScore += resultValues[gateTableIndex];
                                System.out.println("current score = "+raceScore);
                                winRace();
                            }
                        }
                    } else {
                        checkpointIndex++;
                        if (checkpointIndex == markerCounts[gateTableIndex]) {
                            PlayerVehicle.getInstance().startEffect(3, 0);
                            raceScore += resultValues[gateTableIndex];
                            System.out.println("current score = "+raceScore);
                            winRace();
                        } else if (currentStage == 6)
                        {
                            if (hintState == -1) PlayerVehicle.getInstance().startEffect(2, 0);
                        } else
                            PlayerVehicle.getInstance().startEffect(2, 0);
                    }
                }
            }

        }

        // Once an object hit has returned 5, the remaining tests are skipped. They are also
        // skipped while the car is already crashing.
        if (hitResult != 5) {
            if (!PlayerVehicle.getInstance().isCrashing()) {
                if (stageModes[currentStage] != 2) {
                        for (int i = 0; i < 15; i++) {
                            // attackData holds 15 slots of 3 ints: x, y and state, where -1 marks
                            // an empty slot. State bits 8-9 pick the sprite sheet and bits 0-2
                            // pick the frame.
                            if ((attackData[i * 3 + 2] != -1)) {
                                int type = (attackData[i * 3 + 2] >> 8) & 0x03;
                                int aframe = attackData[i * 3 + 2] & 0x07;
                                // Frames 5 to 7 reuse the sizes of frames 3 to 1.
                                if (aframe > 4) aframe = 8 - aframe;
                                int ax = attackData[i * 3] >> 16;
                                int ay = attackData[i * 3 + 1] >> 16;
                                // The box is shrunk by 2 px on each side.
                                int ax2 = ax + (trafficSprites[type].getFrameWidth(aframe) >> 1) - 2;
                                int ax1 = ax - (trafficSprites[type].getFrameWidth(aframe) >> 1) + 2;
                                int ay2 = ay + (trafficSprites[type].getFrameHeight(aframe) >> 1) - 2;
                                int ay1 = ay - (trafficSprites[type].getFrameHeight(aframe) >> 1) + 2;
                                for (int j = 0; j < 8 && hitResult != 5; j++) 
                                {
                                    int pi = (frame << 4) + (j << 1);
                                    int px = carX + Mid.probeOffsets[pi];
                                    int py = carY + Mid.probeOffsets[pi + 1];
                                    if (px >= ax1 && px <= ax2 && py >= ay1 && py <= ay2 && pickupPending == 0) {
                                        hitResult = 5;
                                        PlayerVehicle.getInstance().startEffect(1, j);
                                    }

                                }
                            }
                        }
                }
                if (stageModes[currentStage] == 2 || stageModes[currentStage] == 4) {
                    // heading maps to one of 24 steps, then rounds to one of 12 box orientations.
                    // For example, 23 maps to 0, and 1 or 2 map to 1. Each orientation has 4
                    // entries: x1, y1, x2, y2.
                    int boxIndex = heading / PlayerVehicle.angleStep;
                    boxIndex = (boxIndex + 1) % 24 >> 1;
                    int x = rivalPos[0] >> 16;
                    int y = rivalPos[1] >> 16;
                    int cx1 = x + PlayerVehicle.getInstance().bounding_box[(boxIndex << 2)],
                    cx2 = x + PlayerVehicle.getInstance().bounding_box[(boxIndex << 2) + 2],
                    cy1 = y + PlayerVehicle.getInstance().bounding_box[(boxIndex << 2) + 1],
                    cy2 = y + PlayerVehicle.getInstance().bounding_box[(boxIndex << 2) + 3];

                    for (int j = 0; j < 8 && hitResult != 5; j++) {
                        int pi = (frame << 4) + (j << 1);
                        int px = carX + Mid.probeOffsets[pi];
                        int py = carY + Mid.probeOffsets[pi + 1];
                        if (px >= cx1 && px <= cx2 && py >= cy1 && py <= cy2) {
                        	hitResult = 5;
                            PlayerVehicle.getInstance().startEffect(1, j);
                            if (!hitFlag) hitFlag = true;

                        }
                    }
                }
            }
        }
        return hitResult;
    }

    private static void updateCamera(boolean snap) {
        int speedPercent = PlayerVehicle.getSpeed() * 100 / 384;
        // Look ahead in the driving direction, scaled by speed
        int leadX = (int) (speedPercent * 60 * sin(PlayerVehicle.getInstance().getHeading()) >> shiftAmount) / 100;
        int leadY = (int) (speedPercent * 60 * -sin(PlayerVehicle.getInstance().getHeading() + 90) >> shiftAmount) / 100;
        previousCameraPos[0] = cameraPos[0];
        previousCameraPos[1] = cameraPos[1];
        targetCameraPos[0] = Math.min(maxCameraX[levelIndex], Math.max(0, PlayerVehicle.position[0] - (120 - leadX << 16)));
        targetCameraPos[1] = Math.min(maxCameraY[levelIndex], Math.max(0, PlayerVehicle.position[1] - (120 - leadY << 16)));
        if (snap) {
            cameraPos[0] = targetCameraPos[0];
            cameraPos[1] = targetCameraPos[1];
            return;
        }
        // Move at most 16 pixels per frame towards the target
        if (targetCameraPos[0] != cameraPos[0]) {
            cameraPos[0] = cameraPos[0] + Math.max(-1048576, Math.min(1048576, targetCameraPos[0] - cameraPos[0]));
        }
        if (targetCameraPos[1] != cameraPos[1]) {
            cameraPos[1] = cameraPos[1] + Math.max(-1048576, Math.min(1048576, targetCameraPos[1] - cameraPos[1]));
        }
    }

    // Looks up the map in 512-pixel chunks, 64-pixel blocks and 16-pixel cells; ids keep the tile in the low 9 bits
    private static short getTileId(int x, int y, int layer) {
        int px = Math.max(0, x);
        int py = Math.max(0, y);
        int chunk = py / 512 % levelHeights[levelIndex] * levelWidths[levelIndex] + px / 512 % levelWidths[levelIndex];
        int block = (py / 64 % 8 << 3) + px / 64 % 8;
        int cell = (py / 16 % 4 << 2) + px / 16 % 4;
        if (layer == 0) {
            return attributeGrid[objectData[tileIndex[chunk] & 0x1ff][block] & 0x1ff][cell];
        }
        if (layer == 1) {
            short tile = 0;
            int blockRef;
            int cellRef;
            if ((decorIndices[chunk] & 0x1ff) != 0 && (blockRef = (decorIndices[chunk] & 0x1ff) - 1) >= 0
                    && (scenery[blockRef][block] & 0x1ff) != 0
                    && (cellRef = (scenery[blockRef][block] & 0x1ff) - 1) >= 0) {
                tile = collisionMap[cellRef][cell];
            }
            return tile;
        }
        if (layer == 2) {
            int tile = attributeGrid[objectData[tileIndex[chunk] & 0x1ff][block] & 0x1ff][cell] & 0x1ff;
            return groundTypes[tile];
        }
        if (layer == 3) {
            short tile = 0;
            int blockRef;
            int cellRef;
            if ((decorIndices[chunk] & 0x1ff) != 0 && (blockRef = (decorIndices[chunk] & 0x1ff) - 1) >= 0
                    && (scenery[blockRef][block] & 0x1ff) != 0
                    && (cellRef = (scenery[blockRef][block] & 0x1ff) - 1) >= 0) {
                tile = (short) (collisionMap[cellRef][cell] & 0x1ff);
            }
            return decorData[tile];
        }
        return -1;
    }

    private void drawMap() {
        int viewX = cameraPos[0] >> 16;
        int viewY = cameraPos[1] >> 16;
        short alignedX = (short) (viewX / 16 << 4);
        short alignedY = (short) (viewY / 16 << 4);
        if (fullRedraw) {
            bufferColumn = 0;
            bufferRow = 0;
            drawTileRegion(-1, alignedX, alignedY, 16, 16);
        } else {
            // Only redraw the tile columns and rows that scrolled into view
            byte movedCols = (byte) (viewX / 16 - (previousCameraPos[0] >> 16) / 16);
            byte movedRows;
            int rowShift = (movedRows = (byte) (viewY / 16 - (previousCameraPos[1] >> 16) / 16)) << 4;
            if (movedCols < 0) {
                drawTileRegion(0, viewX, viewY - rowShift, -movedCols, 16);
            } else if (movedCols > 0) {
                drawTileRegion(1, viewX + 240, viewY - rowShift, movedCols, 16);
            }
            if (movedRows < 0) {
                drawTileRegion(2, viewX, viewY, 16, -movedRows);
            } else if (movedRows > 0) {
                drawTileRegion(3, viewX, viewY + 240, 16, movedRows);
            }
        }
        fullRedraw = false;
    }

    private void drawTileRegion(int side, int startX, int startY, int cols, int rows) {
        short tile = 0;
        short decor = 0;
        if (fullRedraw) {
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 241, 299);
        }
        for (int row = 0; row < rows; row++) {
            int mapY;
            int screenRow;
            if (side == 2) {
                mapY = Math.max(0, startY - (row << 4));
                screenRow = (bufferRow + 15 - row) % 16;
            } else {
                mapY = (startY + (row << 4)) % mapHeights[levelIndex];
                screenRow = (bufferRow + row) % 16;
            }
            for (int col = 0; col < cols; col++) {
                int mapX;
                int screenCol;
                if (side == 0) {
                    mapX = Math.max(0, startX - (col << 4));
                    screenCol = (bufferColumn + 15 - col) % 16;
                } else {
                    mapX = (startX + (col << 4)) % mapWidths[levelIndex];
                    screenCol = (bufferColumn + col) % 16;
                }
                if (attributeGrid != null) {
                    tile = getTileId(mapX, mapY, 0);
                    decor = getTileId(mapX, mapY, 1);
                }
                byte transform = tileTransforms[tile >> 9 & 0x1ff];
                int tileRow = (tile & 0x1ff) / 16;
                int tileCol = (tile & 0x1ff) % 16;
                offscreenGraphics.drawRegion(tilesImage, tileCol << 4, tileRow << 4, 16, 16, transform, screenCol << 4, screenRow << 4, 20);
                if ((decor & 0x1ff) > 0) {
                    byte decorTransform = tileTransforms[decor >> 9 & 0x1ff];
                    int decorId;
                    if ((decorId = decor & 0x1ff) > 0) {
                        // Ids above 200 come from the large sprite sheet
                        if (decorId > 200) {
                            bigSpriteRenderer.drawFrame(offscreenGraphics, decorId - 200 - 1, screenCol << 4, screenRow << 4, decorTransform);
                        } else {
                            decorTiles.drawFrame(offscreenGraphics, decorId - 1, screenCol << 4, screenRow << 4, decorTransform);
                        }
                    }
                }
            }
        }
        if (side == 0) {
            bufferColumn = (bufferColumn + 15 + 1 - cols) % 16;
        } else {
            bufferColumn = (bufferColumn + cols) % 16;
        }
        if (side == 2) {
            bufferRow = (bufferRow + 15 + 1 - rows) % 16;
            return;
        }
        bufferRow = (bufferRow + rows) % 16;
    }

    // Draws 13 vertical black bars that open or close with the transition tick
    private void drawWipe(Graphics graphics, boolean closing, int startTick, int unusedArg) {
        graphics.setColor(-16777216);
        for (int bar = 0; bar < 13; bar++) {
            if (closing) {
                int inset = Math.max(0, Math.min(10, 20 * Math.max(0, 24 - bar - countdown + startTick) / 12));
                graphics.fillRect(bar * 20 + inset, 0, 10 - inset << 1, 298);
            } else {
                int inset = 10 - Math.max(0, Math.min(10, 20 * Math.max(0, 24 - bar - countdown + startTick) / 12));
                graphics.fillRect(bar * 20 + inset, 0, 10 - inset << 1, 298);
            }
        }
    }

    private static void drawStageResult(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 298);
        characterSprites.drawAnimation(graphics, 8, frameTime, 0, 268, 0, true);
        int iconFrame = 0;
        String countPrefix = "    X ";
        if (currentStage == 2) {
            iconFrame = 2;
        }
        smallFont.setStyle(1);
        smallFont.drawString(graphics, texts[67], 120, 44, 17);
        if (stageModes[currentStage] == 0) {
            smallFont.setStyle(0);
            effectSprites.drawFrame(graphics, iconFrame, Mid.resultIconPos[0], Mid.resultIconPos[1], 0);
            smallFont.drawString(graphics,
                    new StringBuffer().append(countPrefix).append(requiredItems[currentStage]).append(" = ").append(requiredItems[currentStage] * 100).toString(),
                    120, 119, 17);
        } else if (stageModes[currentStage] == 3) {
            smallFont.setStyle(1);
            smallFont.drawString(graphics, texts[153], 120, 89, 17);
            smallFont.setStyle(0);
            smallFont.drawString(graphics, String.valueOf(resultValues[gateTableIndex]), 120, 119, 17);
        } else {
            smallFont.setStyle(1);
            smallFont.drawString(graphics, texts[68], 120, 89, 17);
            smallFont.setStyle(0);
            smallFont.drawString(graphics, String.valueOf(resultValues[gateTableIndex]), 120, 119, 17);
        }
        smallFont.setStyle(1);
        smallFont.drawString(graphics, texts[69], 120, 149, 17);
        smallFont.setStyle(0);
        smallFont.drawString(graphics, String.valueOf(totalScore), 120, 178, 17);
        smallFont.setStyle(0);
        smallFont.drawString(graphics, texts[19], 2, 289, 6);
        if (currentStage < 11) {
            smallFont.drawString(graphics, texts[54], 238, 289, 10);
        }
    }

    private void drawGameOver(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 240, 298);
        // The image is loaded on first use
        if (!gameOverLoaded) {
            gameOverImage = ResourceLoader.getInstance().getImage("gameover.png");
            gameOverLoaded = true;
        }
        graphics.drawImage(gameOverImage, 120, 149, 3);
        gameOverSprites.drawAnimation(graphics, 0, frameTime, 120, 49, false);
        smallFont.drawString(graphics, texts[19], 2, 289, 6);
        smallFont.drawString(graphics, texts[54], 238, 289, 10);
    }

    private static void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 298);
        graphics.drawImage(coverImage, 120, 149, 3);
        graphics.drawImage(bandImage, 0, 227, 6);
        // Blinking prompt
        if (frameTime / 320L % 2L == 0L) {
            menuFont.setStyle(0);
            menuFont.drawString(graphics, texts[61], 120, 223, 3);
        }
    }

    public final void keyPressed(int keyCode) {
        keyHandler.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyHandler.keyReleased(keyCode);
    }

    public final void pointerDragged(int x, int y) {
        gameInput.enqueueDrag(x, y);
    }

    public final void pointerPressed(int x, int y) {
        gameInput.enqueuePress(x, y);
    }

    public final void pointerReleased(int x, int y) {
        if (gameState == 2 && currentScreen == null && phase != 4 && messageActive != 1) {
            // Soft-key area in the bottom-right corner
            if (x > 213 && x < 240 && y > 271 && y < 298) {
                keyHandler.enqueue((byte) 0, '\u0001');
                return;
            }
        } else {
            if (gameState == 5) {
                keyHandler.enqueue((byte) 0, '\u0002');
                return;
            }
            gameInput.enqueueRelease(x, y);
        }
    }

    public final void selectSlot(int x, int y, boolean byKey, byte direction) {
        int found = -1;
        for (int i = 0; i < touchAreas.length && found == -1; i += 11) {
            if (byKey && direction == 0) {
                found = touchAreas[i + 4] == 34 ? i : -1;
            } else if (byKey && direction == 1) {
                found = touchAreas[i + 4] == 35 ? i : -1;
            } else {
                found = x >= touchAreas[i] && x < touchAreas[i] + touchAreas[i + 2] && y >= touchAreas[i + 1] && y < touchAreas[i + 1] + touchAreas[i + 3]
                        && touchAreas[i + 4] != -1 && touchAreas[i + 4] != 34 && touchAreas[i + 4] != 35 ? i : -1;
            }
        }
        if (found != -1 && touchAreas[found + 5] == 1) {
            for (int k = 0; k < inputCodes.length; k++) {
                inputCodes[k] = touchAreas[found + k];
            }
        }
    }

    public static boolean addTouchArea(int x, int y, int width, int height, int command, int enabled, int arg1, int arg2, int arg3, int arg4, int arg5) {
        boolean added = false;
        for (int i = 0; i < touchAreas.length && !added; i += 11) {
            if (touchAreas[i + 4] == -1) {
                added = true;
                touchAreas[i] = x;
                touchAreas[i + 1] = y;
                touchAreas[i + 2] = width;
                touchAreas[i + 3] = height;
                touchAreas[i + 4] = command;
                touchAreas[i + 5] = enabled;
                touchAreas[i + 6] = arg1;
                touchAreas[i + 7] = arg2;
                touchAreas[i + 8] = arg3;
                touchAreas[i + 9] = arg4;
                touchAreas[i + 10] = arg5;
            }
        }
        return added;
    }

    public static void clearTouchAreas() {
        for (int i = 0; i < touchAreas.length; i++) {
            touchAreas[i] = -1;
        }
    }

    public final void handleCommand(int command, int targetMenu, int targetFlags, int languageIndex, int scrollDirection) {
        switch (command) {
            case 0:
                keyHandler.enqueue((byte) 0, '\0');
                return;
            case 1:
                keyHandler.enqueue((byte) 0, '\u0001');
                return;
            case 2:
                keyHandler.enqueue((byte) 0, '\u0002');
                return;
            case 3:
                keyHandler.enqueue((byte) 0, '\u0003');
                return;
            case 4:
                keyHandler.enqueue((byte) 0, '\u0004');
                return;
            case 5:
                keyHandler.enqueue((byte) 0, '\u0005');
                return;
            case 6:
                keyHandler.enqueue((byte) 0, '\u0006');
                return;
            case 7:
                keyHandler.enqueue((byte) 0, '\t');
                return;
            case 8:
                openMenu((byte) targetMenu, (byte) targetFlags);
                return;
            case 9:
                enableTips();
                return;
            case 10:
                disableTips();
                return;
            case 11:
                Mid.unusedFlag = !Mid.unusedFlag;
                return;
            case 13:
                showAbout();
                setListTouchAreas();
                return;
            case 14:
                showHelp();
                setListTouchAreas();
                return;
            case 15:
                showVersion();
                setListTouchAreas();
                return;
            case 16:
                openMenu((byte) 9, (byte) 4);
                setListTouchAreas();
                return;
            case 17:
                openMenu((byte) 10, (byte) 4);
                setListTouchAreas();
                break;
            case 20:
                showHighScores();
                setListTouchAreas();
                return;
            case 21:
                loadSavedGame();
                return;
            case 22:
                startNewGame();
                clearTouchAreas();
                // Declined: the menu takes its touch areas back from the dialog.
                if (gameState == 1) {
                    setListTouchAreas();
                }
                return;
            case 23:
                continueGame();
                clearTouchAreas();
                return;
            case 24:
                resumeFromPause();
                setListTouchAreas();
                return;
            case 25:
                quitRace();
                setListTouchAreas();
                return;
            case 26:
                if (levelIndex != stageMaps[currentStage]) {
                    clearMapData();
                    loadLevel(stageMaps[currentStage]);
                }
                startLevel();
                clearTouchAreas();
                return;
            case 27:
                openInfoUrl();
                setListTouchAreas();
                return;
            case 30:
                dispatchAction(17);
                setListTouchAreas();
                return;
            case 31:
                selectLanguage(languageIndex);
                setListTouchAreas();
                return;
            case 34:
                if (currentScreen != null) {
                    currentScreen.scrollUp();
                    return;
                }
                if (scrollable) {
                    onScroll(scrollDirection);
                    onScroll(scrollDirection);
                    onScroll(-1);
                    return;
                }
                break;
            case 35:
                if (currentScreen != null) {
                    currentScreen.scrollDown();
                    return;
                }
                if (scrollable) {
                    onScroll(scrollDirection);
                    onScroll(scrollDirection);
                    onScroll(-1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void flushPendingSlot() {
        if (inputCodes[4] != -1) {
            int command = inputCodes[4];
            inputCodes[4] = -1;
            handleCommand(command, inputCodes[6], inputCodes[7], inputCodes[9], inputCodes[10]);
        }
    }

    private void handleKeyAction(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                dispatchAction(itemIds[selectedIndex]);
                // A text page or dialog opened from a menu leaves its own touch areas behind.
                if (gameState == 1 || phase == 4) {
                    setListTouchAreas();
                }
                break;
            case '\u0001':
                switch (gameState) {
                    case 1:
                        if (historyTop >= 0) {
                            restoreState();
                            return;
                        }
                        if (menuId == 0) {
                            dispatchAction(17);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                onScroll(1);
                if (menuId != 10) {
                    lastDirection = -1;
                    return;
                }
                break;
            case '\u0006':
            case '8':
                onScroll(0);
                if (menuId != 10) {
                    lastDirection = -1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void setTipFlags(byte value) {
        for (int i = 0; i < Mid.tipTable.length / 2; i++) {
            Mid.tipTable[i << 1] = value;
        }
    }

    private void dispatchAction(int command) {
        // While menuId is 3, every command is ignored and the screen is entered with
        // selectedIndex instead.
        if (menuId == 3) {
            selectLanguage(selectedIndex);
            return;
        }
        switch (command) {
            case 11:
                loadSavedGame();
                return;
            case 12:
                openMenu((byte) 2, (byte) 5);
                return;
            case 13:
                openMenu((byte) 7, (byte) 5);
                return;
            case 14:
                // keepSelection stays true only while openInfoUrl runs.
                keepSelection = true;
                openInfoUrl();
                keepSelection = false;
                return;
            case 15:
                openMenu((byte) 6, (byte) 5);
                return;
            case 16:
                showVersion();
                return;
            case 17:
                // An answer of 1 from the dialog ends the run loop; any other answer returns to
                // state 0.
                if (ReaderScreen.run(1, 1, texts[59].toCharArray(), texts[17].toCharArray(), smallFont, this, 96) == 1) {
                    running = false;
                    return;
                }
                openMenu((byte) 0, (byte) 17);
                return;
            case 18:
                startNewGame();
                return;
            case 19:
                continueGame();
                return;
            case 22:
                openMenu((byte) 3, (byte) 5);
                return;
            case 23:
                openMenu((byte) 5, (byte) 5);
                return;
            case 24:
                enableTips();
                return;
            case 25:
                disableTips();
                return;
            case 26:
            case 27:
                showHighScores();
                return;
            case 30:
                showAbout();
                return;
            case 31:
                showHelp();
                return;
            case 32:
                openMenu((byte) 9, (byte) 4);
                return;
            case 33:
                openMenu((byte) 10, (byte) 4);
                return;
            case 46:
                resumeFromPause();
                return;
            case 48:
                // stageMaps maps currentStage to a map. The map is cleared and
                // reloaded only when that map differs from the one already loaded.
                if (levelIndex != stageMaps[currentStage]) {
                    clearMapData();
                    loadLevel(stageMaps[currentStage]);
                }
                startLevel();
                return;
            case 49:
                quitRace();
                return;
            default:
                return;
        }
    }

    /**
     * Loads the chosen language. With an empty back history the cover screen (screen 5) is shown;
     * otherwise the saved menu state is restored.
     */
    private void selectLanguage(int languageIndex) {
        loadLanguage(languageIndex, true);
        if (historyTop < 0) {
            unloadBackgrounds();
            loadCover();
            setScreen((byte) 5);
            return;
        }
        restoreState();
    }

    private void startLevel() {
        speakerChanges = 0;
        speaker = 0;
        rivalCheckpoint = 0;
        rivalDirection = 2;
        carDir = 1;
        prevSpeaker = 0;
        setCourse(-1);
        setScreen((byte) 2);
        PlayerVehicle.clearTrail();
        changeState((byte) 0, frameTime);
        markersPassed = 0;
        fullRedraw = true;
        // stageStarts holds three values per stage. The third is multiplied by 90, so it
        // counts quarter turns.
        PlayerVehicle.getInstance().start(stageStarts[currentStage * 3], stageStarts[currentStage * 3 + 1], stageStarts[currentStage * 3 + 2] * 90, 0);
        updateCamera(true);
        drawMap();
        pickupPending = 0;
        raceScore = totalScore;
        if (stageModes[currentStage] == 0) {
            enemyCount = 0;
            // The slot arrays are allocated once and reused on later starts. Each triple is reset
            // to (0, 0, -1).
            if (attackData == null) {
                attackData = new int[45];
            }
            for (int i = 0; i < 15; i++) {
                attackData[i * 3] = 0;
                attackData[i * 3 + 1] = 0;
                attackData[i * 3 + 2] = -1;
            }
            gearIndex = 0;
            itemsLeft = 0;
            nearItem = -1;
            lastItem = -1;
            comboMultiplier = 1;
            if (itemData == null) {
                itemData = new int[150];
            }
            for (int itemSlot = 0; itemSlot < 50; itemSlot++) {
                itemData[itemSlot * 3] = 0;
                itemData[itemSlot * 3 + 1] = 0;
                itemData[itemSlot * 3 + 2] = -1;
            }
            // Tiles are stored with a stride of the level width, so the index is col * width +
            // row. Both loops stop once 50 entries are filled, which is the capacity of itemData.
            for (int row = 0; row < levelWidths[levelIndex] && itemsLeft < 50; row++) {
                for (int col = 0; col < levelHeights[levelIndex] && itemsLeft < 50; col++) {
                    short tile = tileIndex[col * levelWidths[levelIndex] + row];
                    // Each record in a tile is 7 bytes. Trailing bytes short of a full record are
                    // ignored.
                    int count = tileData[tile].length / 7;
                    for (int slot = 0; slot < count && itemsLeft < 50; slot++) {
                        // A record is used only when the low nibble of byte 4 is zero and its high
                        // nibble equals currentStage. The & 15 removes the sign bits that >> 4
                        // carries over from a negative byte.
                        if ((tileData[tile][slot * 7 + 4] & 15) == 0 && ((tileData[tile][slot * 7 + 4] >> 4) & 15) == currentStage) {
                            // whole sum is shifted into 16.16 fixed point
                            itemData[itemsLeft * 3] = ((row << 9) + (tileData[tile][slot * 7] << 8) + (tileData[tile][slot * 7 + 1] + 256) % 256) << 16;
                            // Adding 256 and taking % 256 turns the signed fine byte into 0..255.
                            // Example: col 2, byte2 = 1, byte3 = -1 gives (1024 + 256 + 255) <<
                            // 16.
                            itemData[(itemsLeft * 3) + 1] = ((col << 9) + (tileData[tile][slot * 7 + 2] << 8) + (tileData[tile][slot * 7 + 3] + 256) % 256) << 16;
                            // The stored kind is 1..4, so it is never -1, which is the value of an
                            // unfilled slot.
                            itemData[(itemsLeft * 3) + 2] = ((tileData[tile][slot * 7 + 5] >> 6) & 3) + 1;
                            itemsLeft++;
                        }
                    }
                }
            }
        } else if (stageModes[currentStage] == 2) {
            if (rivalPos == null) {
                rivalPos = new int[2];
            }
            rivalPos[0] = PlayerVehicle.getInstance().position[0];
            rivalPos[1] = PlayerVehicle.getInstance().position[1];
            heading = PlayerVehicle.getInstance().getHeading();
            endAngle = heading;
            angleDelta = 0;
            // (heading / 90) % 2 picks x for 0 and 180, and y for 90 and 270. 2097152 is 32 << 16,
            // so 32 units in 16.16.
            rivalPos[(heading / 90) % 2] = rivalPos[(heading / 90) % 2] + 2097152;
            buildCheckpointPositions();
        } else if (stageModes[currentStage] == 4) {
            enemyCount = 0;
            if (attackData == null) {
                attackData = new int[45];
            }
            for (int attackSlot = 0; attackSlot < 15; attackSlot++) {
                attackData[attackSlot * 3] = 0;
                attackData[attackSlot * 3 + 1] = 0;
                attackData[attackSlot * 3 + 2] = -1;
            }
            if (rivalPos == null) {
                rivalPos = new int[2];
            }
            rivalPos[0] = PlayerVehicle.getInstance().position[0];
            rivalPos[1] = PlayerVehicle.getInstance().position[1];
            heading = PlayerVehicle.getInstance().getHeading();
            endAngle = heading;
            angleDelta = 0;
            // This moves along the other axis: 8388608 is 128 << 16, subtracted.
            rivalPos[1 - ((heading / 90) % 2)] = rivalPos[1 - ((heading / 90) % 2)] - 8388608;
            buildCheckpointPositions();
        } else if (stageModes[currentStage] == 3) {
            enemyCount = 0;
            if (attackData == null) {
                attackData = new int[45];
            }
            for (int i4 = 0; i4 < 15; i4++) {
                attackData[i4 * 3] = 0;
                attackData[i4 * 3 + 1] = 0;
                attackData[i4 * 3 + 2] = -1;
            }
            buildCheckpointPositions();
        }
        activeCount = 0;
        if (bonusData == null) {
            bonusData = new int[45];
        }
        for (int bonusSlot = 0; bonusSlot < 15; bonusSlot++) {
            bonusData[bonusSlot * 3] = 0;
            bonusData[bonusSlot * 3 + 1] = 0;
            bonusData[bonusSlot * 3 + 2] = -1;
        }
        activeSlot = -1;
        updateObjects();
        // stateTimer keeps the starting value of 100 after countdown starts to fall.
        countdown = 100;
        stateTimer = countdown;
        // The clock is checked from the first tick of the countdown (modes 0, 3, 4 time out at 0),
        // so it is set here and again when the race starts.
        timeLeft = timeLimits[currentStage];
        messagePhase = 0;
        messageActive = 0;
        currentMessage = null;
        elapsedTime = 0L;
    }

    private void openInfoUrl() {
        if (Mid.sendEnabled) {
            try {
                // After the platform request succeeds, the app stops. Any exception falls back to
                // state 0.
                if (ReaderScreen.run(1, 1, texts[57].toCharArray(), texts[14].toCharArray(), smallFont, this, 96) == 1) {
                    Mid.midlet.platformRequest(Mid.gameUrl);
                    running = false;
                    return;
                }
                openMenu((byte) 0, (byte) 17);
            } catch (Exception e) {
                openMenu((byte) 0, (byte) 17);
            }
        } else {
            ReaderScreen.run(0, 1, replaceString(texts[58], "$MGINFOURL", Mid.mgInfoUrl).toCharArray(), texts[14].toCharArray(), smallFont, this, 4);
            openMenu((byte) 0, (byte) 17);
        }
    }

    private void quitRace() {
        // Progress is reset only when the dialog returns 1. The state is saved before resources
        // are released and reloaded.
        if (ReaderScreen.run(1, 0, texts[152].toCharArray(), texts[49].toCharArray(), smallFont, this, 96) == 1) {
            saveState();
            releaseResources();
            loadBackgrounds();
            gameState = 1;
            openMenu((byte) 0, (byte) 17);
        }
    }

    private void resumeFromPause() {
        changeState(phaseBeforePause, frameTime);
    }

    private void continueGame() {
        setTipFlags((byte) -1);
        loadResources();
    }

    private void startNewGame() {
        // The score and stage are cleared only after confirmation, and they are saved before the
        // tip flags change.
        if (ReaderScreen.run(1, 1, texts[20].toCharArray(), texts[18].toCharArray(), smallFont, this, 96) == 1) {
            currentStage = 0;
            totalScore = 0;
            showScreen(0);
            saveState();
            setTipFlags((byte) 1);
        }
    }

    private void loadSavedGame() {
        // Any exception while reading resets both values to 0 and rewrites the save. A currentStage
        // of 0 then takes the new-game path.
        DataInputStream inputStream = Mid.openRecord("sg");
        try {
            currentStage = inputStream.readInt();
            totalScore = inputStream.readInt();
            raceScore = 0;
        } catch (Exception e) {
            currentStage = 0;
            totalScore = 0;
            raceScore = 0;
            saveState();
        }
        if (currentStage == 0) {
            totalScore = 0;
            saveState();
            setTipFlags((byte) 1);
            showScreen(0);
            return;
        }
        openMenu((byte) 1, (byte) 5);
    }

    private void showHighScores() {
        recordIndex = 0;
        openMenu((byte) 100, (byte) 4);
    }

    private void showVersion() {
        ReaderScreen.run(0, 1, (texts[44] + "V." + Mid.appVersion + texts[45]).toCharArray(), texts[16].toCharArray(), smallFont, this, 4);
    }

    private void showHelp() {
        ReaderScreen.run(0, 1, texts[43].toCharArray(), texts[31].toCharArray(), smallFont, this, 4);
    }

    private void showAbout() {
        ReaderScreen.run(0, 1, texts[34].toCharArray(), texts[30].toCharArray(), smallFont, this, 4);
    }

    private void disableTips() {
        setTipFlags((byte) -1);
        restoreState();
    }

    private void enableTips() {
        setTipFlags((byte) 1);
        restoreState();
    }

    /**
     * Mid.scores is kept in descending order. The new value goes before the first entry strictly
     * lower than it, so earlier equal entries stay ahead. Example: {50, 30, 10} with 30 becomes
     * {50, 30, 30}. recordIndex is reused as the insert index. The method returns false when no
     * entry is lower, including when the table is empty.
     */
    private boolean insertRecord() {
        this.recordIndex = 0;
        while (this.recordIndex < Mid.scores.length && totalScore <= Mid.scores[this.recordIndex]) {
            this.recordIndex++;
        }
        if (this.recordIndex < Mid.scores.length) {
            // Entries shift down one place from the end, so the last entry is dropped.
            for (int i = Mid.scores.length - 2; i >= this.recordIndex; i--) {
                Mid.scores[i + 1] = Mid.scores[i];
            }
            Mid.scores[this.recordIndex] = totalScore;
            Mid.saveSettings();
        }
        if (this.recordIndex < Mid.scores.length) {
            return true;
        }
        return false;
    }

    public final void runLoop() {
        keyHandler.reset();
        loopStartTime = System.currentTimeMillis();
        accum = 0;
        loadingSprites = new SpriteSheet(ResourceLoader.getInstance().getBytes("load.aej"), -1, true);
        loadingAnimTime = System.currentTimeMillis();
        gameInput.reset();
        running = true;
        while (running) {
            frameRendered = false;
            accum = (int) (accum + updateFrameTime());
            // game logic runs in fixed 80 ms steps
            while (accum >= 80 && running) {
                frameRendered = true;
                lastFrameTime = frameTime;
                frameTime += 80L;
                elapsedTime += 80L;
                if (gameInput != null) {
                    while (gameInput.hasEvents) {
                        gameInput.poll();
                        switch (gameInput.eventType) {
                            case 0:
                                selectSlot(gameInput.eventX, gameInput.eventY, false, (byte) 2);
                                switch (inputCodes[4]) {
                                    case 8:
                                        switch (inputCodes[6]) {
                                            case 2: this.selectedIndex = 1; break;
                                            case 3: this.selectedIndex = 1; break;
                                            case 4: this.selectedIndex = 0; break;
                                            case 6: this.selectedIndex = 4; break;
                                            case 9: this.selectedIndex = 2; break;
                                            case 10: this.selectedIndex = 3; break;
                                            default: break;
                                        }
                                        break;
                                    case 9: this.selectedIndex = 0; break;
                                    case 10: this.selectedIndex = 1; break;
                                    case 11: this.selectedIndex = 1; break;
                                    case 13: this.selectedIndex = 0; break;
                                    case 14: this.selectedIndex = 1; break;
                                    case 15: this.selectedIndex = 5; break;
                                    case 16: this.selectedIndex = 2; break;
                                    case 17: this.selectedIndex = 3; break;
                                    case 18: this.selectedIndex = 0; break;
                                    case 19: this.selectedIndex = 1; break;
                                    case 20: this.selectedIndex = 2; break;
                                    case 21: this.selectedIndex = 0; break;
                                    case 22: this.selectedIndex = 1; break;
                                    case 23: this.selectedIndex = 0; break;
                                    case 24: this.selectedIndex = 0; break;
                                    case 25: this.selectedIndex = 2; break;
                                    case 26: this.selectedIndex = 1; break;
                                    case 27: this.selectedIndex = 3; break;
                                    case 31:
                                        switch (inputCodes[9]) {
                                            case 0: this.selectedIndex = 0; break;
                                            case 1: this.selectedIndex = 1; break;
                                            case 2: this.selectedIndex = 2; break;
                                            case 3: this.selectedIndex = 3; break;
                                            case 4: this.selectedIndex = 4; break;
                                            default: break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                inputCodes[4] = -1;
                                lastPointerY = gameInput.eventY;
                                gameInput.eventX = -1;
                                gameInput.eventY = -1;
                                break;

                            case 1:
                                if (inputRepeat < 8) {
                                    selectSlot(gameInput.eventX, gameInput.eventY, false, (byte) 2);
                                    flushPendingSlot();
                                }
                                gameInput.eventType = -1;
                                lastPointerY = gameInput.eventY;
                                gameInput.eventX = -1;
                                gameInput.eventY = -1;
                                inputRepeat = 0;
                                break;

                            case 2:
                                if (gameState == 1 || phase == 4) {
                                    selectSlot(gameInput.eventX, gameInput.eventY, false, (byte) 2);
                                    switch (inputCodes[4]) {
                                        case 8:
                                            switch (inputCodes[6]) {
                                                case 2: this.selectedIndex = 1; break;
                                                case 3: this.selectedIndex = 1; break;
                                                case 4: this.selectedIndex = 0; break;
                                                case 6: this.selectedIndex = 4; break;
                                                case 9: this.selectedIndex = 2; break;
                                                case 10: this.selectedIndex = 3; break;
                                                default: break;
                                            }
                                            break;
                                        case 9: this.selectedIndex = 0; break;
                                        case 10: this.selectedIndex = 1; break;
                                        case 11: this.selectedIndex = 1; break;
                                        case 13: this.selectedIndex = 0; break;
                                        case 14: this.selectedIndex = 1; break;
                                        case 15: this.selectedIndex = 5; break;
                                        case 16: this.selectedIndex = 2; break;
                                        case 17: this.selectedIndex = 3; break;
                                        case 18: this.selectedIndex = 0; break;
                                        case 19: this.selectedIndex = 1; break;
                                        case 20: this.selectedIndex = 2; break;
                                        case 21: this.selectedIndex = 0; break;
                                        case 22: this.selectedIndex = 1; break;
                                        case 23: this.selectedIndex = 0; break;
                                        case 24: this.selectedIndex = 0; break;
                                        case 25: this.selectedIndex = 2; break;
                                        case 26: this.selectedIndex = 1; break;
                                        case 27: this.selectedIndex = 3; break;
                                        case 31:
                                            switch (inputCodes[9]) {
                                                case 0: this.selectedIndex = 0; break;
                                                case 1: this.selectedIndex = 1; break;
                                                case 2: this.selectedIndex = 2; break;
                                                case 3: this.selectedIndex = 3; break;
                                                case 4: this.selectedIndex = 4; break;
                                                default: break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    inputCodes[4] = -1;
                                    if (gameInput.eventY > lastPointerY) {
                                        selectSlot(gameInput.eventX, gameInput.eventY, true, (byte) 1);
                                    } else if (gameInput.eventY < lastPointerY) {
                                        selectSlot(gameInput.eventX, gameInput.eventY, true, (byte) 0);
                                    }
                                    flushPendingSlot();
                                    gameInput.eventType = -1;
                                }
                                lastPointerY = gameInput.eventY;
                                gameInput.eventX = -1;
                                gameInput.eventY = -1;
                                inputRepeat++;
                                break;

                            default:
                                break;
                        }
                    }
                }
                if (keyHandler != null) {
                    while (keyHandler.hasKeys) {
                        char key = keyHandler.nextKey();
                        switch (keyHandler.lastAction) {
                            case 0:
                                // track the secret key sequences
                                for (int i = 0; i < keySequences.length && keyIndex == -1; i++) {
                                    if (!cheats[i] && key == keySequences[i][0]) {
                                        keyIndex = i;
                                        keyProgress = 0;
                                    }
                                }
                                if (keyIndex != -1 && key == keySequences[keyIndex][keyProgress]) {
                                    keyProgress++;
                                    if (keyProgress == keySequences[keyIndex].length) {
                                        cheats[keyIndex] = true;
                                        keyIndex = -1;
                                    }
                                } else {
                                    keyIndex = -1;
                                }
                                stateKeys: {
                                    switch (gameState) {
                                        case 0:
                                            splashStep = 8;
                                            break stateKeys;
                                        case 1:
                                            lastDirection = -1;
                                            handleKeyAction(key);
                                            break stateKeys;
                                        case 2:
                                            if (phase != 1 && phase != 4 && key != '\u0001' && key != '5'
                                                    && key != '\u0002' && key != '\0') {
                                                break stateKeys;
                                            }
                                            if (phase == 4) {
                                                handleKeyAction(key);
                                                break stateKeys;
                                            }
                                            switch (key) {
                                                case '\0':
                                                    if (messagePhase == 2) {
                                                        messagePhase = 0;
                                                        messageActive = 0;
                                                    }
                                                    break;
                                                case '\u0001':
                                                    if (messagePhase == 2) {
                                                        if (courseIndex != -1 && courseStep < LevelScripts.scripts[courseIndex].length) {
                                                            messagePhase = 0;
                                                            messageActive = 0;
                                                            setCourse(-1);
                                                        }
                                                        break;
                                                    }
                                                    if (phase == 1) {
                                                        changeState((byte) 4, frameTime);
                                                        openMenu((byte) 8, (byte) 1);
                                                        elapsedTime = 0L;
                                                    }
                                                    break;
                                                case '\u0002':
                                                case '\u0006':
                                                case '5':
                                                    if (messagePhase == 2) {
                                                        messagePhase = 0;
                                                        messageActive = 0;
                                                        break;
                                                    }
                                                    if (phase == 1 && messagePhase == 0) {
                                                        if (pickupPending == 0) {
                                                            PlayerVehicle.getInstance().setState(4);
                                                        } else if (pickupPending == 1) {
                                                            pickupPending = 0;
                                                            PlayerVehicle.getInstance().setState(1);
                                                        }
                                                    }
                                                    break;
                                                case '\u0003':
                                                case '4':
                                                    if (phase == 1 && pickupPending == 0) {
                                                        PlayerVehicle.getInstance().setSteering(10, -1);
                                                    }
                                                    break;
                                                case '\u0004':
                                                case '6':
                                                    if (phase == 1 && pickupPending == 0) {
                                                        PlayerVehicle.getInstance().setSteering(10, 1);
                                                    }
                                                    break;
                                                case '\u0005':
                                                case '0':
                                                    if (phase == 1 && pickupPending == 0) {
                                                        PlayerVehicle.getInstance().setState(3);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break stateKeys;
                                        case 3:
                                            switch (key) {
                                                case '\0':
                                                case '\u0002':
                                                case '5':
                                                    if (levelIndex != stageMaps[currentStage]) {
                                                        clearMapData();
                                                        loadLevel(stageMaps[currentStage]);
                                                    }
                                                    startLevel();
                                                    break;
                                                case '\u0001':
                                                    if (currentStage < 12) {
                                                        stopMusic();
                                                    }
                                                    setScreen((byte) 1);
                                                    releaseResources();
                                                    loadBackgrounds();
                                                    openMenu((byte) 0, (byte) 17);
                                                    if (insertRecord()) {
                                                        openMenu((byte) 100, (byte) 4);
                                                    }
                                                    currentStage = 0;
                                                    totalScore = 0;
                                                    stopMusic();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break stateKeys;
                                        case 4:
                                            switch (key) {
                                                case '\0':
                                                case '\u0002':
                                                case '5':
                                                    if (++currentStage < 12) {
                                                        stopMusic();
                                                        if (Mid.savedLevel < currentStage) {
                                                            Mid.savedLevel++;
                                                            Mid.saveSettings();
                                                        }
                                                        releaseResources();
                                                        if (currentStage == 7) {
                                                            showScreen(2);
                                                            break;
                                                        }
                                                        loadResources();
                                                        break;
                                                    }
                                                    releaseResources();
                                                    setScreen((byte) 1);
                                                    showScreen(1);
                                                    openMenu((byte) 0, (byte) 17);
                                                    break;
                                                case '\u0001':
                                                    if (currentStage < 11) {
                                                        currentStage++;
                                                        // Play continues from the next stage.
                                                        saveState();
                                                        stopMusic();
                                                        setScreen((byte) 1);
                                                        releaseResources();
                                                        loadBackgrounds();
                                                        openMenu((byte) 0, (byte) 17);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break stateKeys;
                                        case 5:
                                            switch (key) {
                                                case '\0':
                                                case '\u0002':
                                                case '5':
                                                    setScreen((byte) 1);
                                                    coverImage = null;
                                                    System.gc();
                                                    loadBackgrounds();
                                                    openMenu((byte) 0, (byte) 17);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 6:
                                            break;
                                        default:
                                            break stateKeys;
                                    }
                                    // story and title screens: skip ahead
                                    if (key == '\u0002' || key == '5' || key == '\0' || key == '\u0001' && animStep < 2) {
                                        if (key == '\u0001') {
                                            animStep = 3;
                                            bannerX = 240;
                                        }
                                        this.pageTurnRequested = true;
                                    }
                                }
                                keyHandler.lastAction = -100;
                                break;

                            case 1:
                                keyUp: switch (gameState) {
                                    case 1:
                                        this.lastDirection = -1;
                                        break;
                                    case 2:
                                        if (phase == 1 && pickupPending == 0) {
                                            switch (key) {
                                                case '\0':
                                                case '\u0002':
                                                case '\u0006':
                                                case '5':
                                                    break;
                                                case '\u0003':
                                                case '\u0004':
                                                case '4':
                                                case '6':
                                                    PlayerVehicle.getInstance().setSteering(0, 0);
                                                    break keyUp;
                                                case '\u0005':
                                                case '0':
                                                    PlayerVehicle.getInstance().setSteering(0, 0);
                                                    break;
                                                default:
                                                    break keyUp;
                                            }
                                            PlayerVehicle.getInstance().setState(1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                keyHandler.lastAction = -100;
                                break;

                            default:
                                break;
                        }
                    }
                }
                update: switch (gameState) {
                    case 0:
                        switch (splashStep) {
                            case 0:
                                loadingRace = false;
                                busy = true;
                                loadingSteps = 2;
                                loadingProgress = 0;
                                flushFrame();
                                bufferHeight = (splashImage = ResourceLoader.getInstance().getImage("zed.png")).getHeight();
                                bufferWidth = splashImage.getWidth();
                                splashX = 120 - (bufferWidth >> 1);
                                splashY = 149 - (bufferHeight >> 1);
                                logoImage = ResourceLoader.getInstance().getImage("illion.png");
                                splashLoaded = true;
                                flushFrame();
                                busy = false;
                                pixelBuffer = new int[bufferHeight * bufferWidth];
                                fillPixelBuffer(ringColor);
                                glowPixels[0] = new int[4900];
                                glowPixels[1] = new int[4900];
                                ringDiameters[0] = 4;
                                ringDiameters[1] = 4;
                                resetStateTimer(1);
                                break;

                            case 1:
                                if (this.drawn && frameTime - startTime < 1000L) {
                                    int opaque;
                                    if ((opaque = (int) (255L * (frameTime - startTime) / 1000L)) > 255) {
                                        opaque = 255;
                                    }
                                    fillPixelBuffer(((255 - opaque) << 24) | (ringColor & 0xffffff));
                                } else if (this.drawn && frameTime - startTime > 1000L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 2:
                                if (this.drawn && frameTime - startTime > 100L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 3:
                                if (this.drawn && frameTime - startTime < 550L) {
                                    if (this.drawn && frameTime - startTime < 400L) {
                                        ringDiameters[0] = 4 + (int) (230L * (frameTime - startTime) / 400L);
                                        if (frameTime - startTime > 150L) {
                                            echoDiameters[0] = 4 + (int) (240L * (frameTime - startTime - 150L) / 250L);
                                        } else {
                                            fillGlow(0, frameTime);
                                        }
                                    }
                                    if (this.drawn && frameTime - startTime > 150L) {
                                        ringDiameters[1] = 4 + (int) (230L * (frameTime - startTime - 150L) / 400L);
                                        if (frameTime - 150L - startTime > 150L) {
                                            echoDiameters[1] = 4 + (int) (240L * (frameTime - startTime - 150L - 150L) / 250L);
                                        } else {
                                            fillGlow(1, frameTime - 150L);
                                        }
                                    }
                                } else if (this.drawn && frameTime - startTime > 400L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 4:
                                if (this.drawn && frameTime - startTime > 1000L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 5:
                                if (this.drawn && frameTime - startTime < 100L) {
                                    int opaque;
                                    if ((opaque = (int) (255L * (frameTime - startTime) / 100L)) > 255) {
                                        opaque = 255;
                                    }
                                    fillPixelBuffer((opaque << 24) | (ringColor & 0xffffff));
                                } else if (this.drawn && frameTime - startTime > 100L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 6:
                                if (this.drawn && frameTime - startTime > 1000L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 7:
                                if (this.drawn && frameTime - startTime > 3000L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 8:
                                coverImage = null;
                                splashImage = null;
                                logoImage = null;
                                System.gc();
                                if (Mid.languageIndex != -1) {
                                    loadLanguage(Mid.languageIndex, true);
                                    loadCover();
                                    setScreen((byte) 5);
                                    break;
                                }
                                Mid.languageIndex = 0;
                                loadLanguage(0, true);
                                loadBackgrounds();
                                openMenu((byte) 3, (byte) 1);
                                gameState = 1;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 1:
                        if (frameTime < 60000L) {
                            if (this.lastDirection != -1) {
                                if (scrollMode == 0 && frameTime - lastScrollTime > 400L) {
                                    onScroll(lastDirection);
                                } else if (scrollMode == 1) {
                                    onScroll(lastDirection);
                                }
                                updateVisibleRange();
                                setListTouchAreas();
                            }
                        }
                        break;

                    case 2:
                        if (attributeGrid != null) {
                            // next line of the current dialogue script
                            if (courseIndex != -1 && messagePhase == 0) {
                                if (courseStep == LevelScripts.scripts[courseIndex].length) {
                                    setCourse(-1);
                                } else {
                                    prevSpeaker = speaker;
                                    speaker = LevelScripts.scripts[courseIndex][courseStep][0];
                                    if (speaker != prevSpeaker) {
                                        speakerChanges++;
                                    }
                                    String text = texts[LevelScripts.scripts[courseIndex][courseStep][1]];
                                    speakerId = speaker;
                                    currentMessage = text;
                                    messageActive = 1;
                                    messagePhase = 1;
                                    messageTimer = 10;
                                    alignment = (byte) (speakerChanges % 2);
                                    courseStep++;
                                }
                            }

                            if (messagePhase != 0 && phase != 4 && --messageTimer == 0) {
                                if (messagePhase == 1) {
                                    messagePhase = 2;
                                    messageTimer = 100;
                                } else if (messagePhase == 2) {
                                    messagePhase = 0;
                                    messageActive = 0;
                                }
                            }

                            switch (phase) {
                                case 0:
                                    if (messageActive == 0) {
                                        countdown--;
                                    }
                                    if (countdown == 16) {
                                        timeLeft = timeLimits[currentStage];
                                        changeState((byte) 1, frameTime);
                                        PlayerVehicle.getInstance().setState(1);
                                    }
                                    if (countdown == 75 && messageActive == 0) {
                                        setCourse(LevelScripts.introScripts[currentStage]);
                                        break update;
                                    }
                                    break;

                                case 1:
                                    break;

                                case 2:
                                    if (PlayerVehicle.getInstance().steering != 0) {
                                        PlayerVehicle.getInstance().setSteering(0, 0);
                                    }
                                    if (!wrecked) {
                                        PlayerVehicle.getInstance().setState(2);
                                    } else {
                                        PlayerVehicle.getInstance().setState(0);
                                    }
                                    PlayerVehicle.getInstance().update();
                                    if (stageModes[currentStage] == 2 || stageModes[currentStage] == 4) {
                                        updateRace();
                                    }
                                    updateCamera(false);
                                    drawMap();
                                    if (countdown > 0 && courseIndex == -1) {
                                        countdown--;
                                    }
                                    if (countdown == 0) {
                                        gameOverSprites = new SpriteSheet(ResourceLoader.getInstance().getBytes("game_over.aej"), -1, true);
                                        elapsedTime = 0L;
                                        setScreen((byte) 3);
                                        setSoftKeyTouchAreas();
                                        frameTime = 0L;
                                    }
                                    break update;

                                case 3:
                                    if (PlayerVehicle.getInstance().getState() != 2) {
                                        PlayerVehicle.getInstance().setState(2);
                                        PlayerVehicle.getInstance().setSteering(0, 0);
                                    }
                                    PlayerVehicle.getInstance().update();
                                    if (stageModes[currentStage] == 2 || stageModes[currentStage] == 4) {
                                        updateRace();
                                    }
                                    updateCamera(false);
                                    drawMap();
                                    if (countdown > 0 && courseIndex == -1) {
                                        countdown--;
                                    }
                                    if (countdown == 0) {
                                        elapsedTime = 0L;
                                        setScreen((byte) 4);
                                        setSoftKeyTouchAreas();
                                    }
                                    break update;

                                case 4:
                                    // hold the game clock while this phase lasts
                                    frameTime = lastFrameTime;
                                    break update;

                                case 5: {
                                    PlayerVehicle.speed = 384;
                                    PlayerVehicle.angle = aimAngle * 90;
                                    int viewX = cameraPos[0] >> 16;
                                    int viewY = cameraPos[1] >> 16;
                                    int playerX = PlayerVehicle.getInstance().position[0] >> 16;
                                    if (!isOnScreen(viewX, viewY, 240, 298, playerX, PlayerVehicle.getInstance().position[1] >> 16,
                                            effectSprites.getSequenceWidth(0), effectSprites.getSequenceHeight(0))) {
                                        changeState((byte) 6, frameTime);
                                    }
                                    PlayerVehicle.getInstance().update();
                                    countdown = 30;
                                    break update;
                                }

                                case 6:
                                    PlayerVehicle.slideFactor = 0;
                                    countdown--;
                                    if (countdown == 0) {
                                        loadingRace = true;
                                        busy = true;
                                        loadingSteps = 10;
                                        loadingProgress = 0;
                                        flushFrame();
                                        loadingProgress++;
                                        flushFrame();
                                        loadingProgress++;
                                        flushFrame();
                                        clearMapData();
                                        loadingProgress++;
                                        flushFrame();
                                        loadLevel(spawnPoints[(portalIndex << 2) + 2] >> 8 & 0xf);
                                        loadingProgress++;
                                        flushFrame();
                                        loadingProgress++;
                                        flushFrame();
                                        loadingProgress++;
                                        flushFrame();
                                        int placed = 0;
                                        for (int i = 0; i < spawnPoints.length / 4 && placed == 0; i++) {
                                            if (spawnType == (spawnPoints[(i << 2) + 2] >> 4 & 0xf)) {
                                                int spawnX = spawnPoints[i << 2] + hitOffsetX;
                                                int spawnY = spawnPoints[(i << 2) + 1] + hitOffsetY;
                                                changeState((byte) 7, frameTime);
                                                fullRedraw = true;
                                                PlayerVehicle.getInstance().start(spawnX, spawnY, PlayerVehicle.angle, PlayerVehicle.speed);
                                                updateCamera(true);
                                                drawMap();
                                                pickupPending = 0;
                                                raceScore = totalScore;
                                                if (stageModes[currentStage] != 1 && stageModes[currentStage] != 0) {
                                                    if (stageModes[currentStage] == 2) {
                                                        enemyCount = 0;
                                                        if (attackData == null) {
                                                            attackData = new int[45];
                                                        }
                                                        for (int slot = 0; slot < 15; slot++) {
                                                            attackData[slot * 3] = 0;
                                                            attackData[slot * 3 + 1] = 0;
                                                            attackData[slot * 3 + 2] = -1;
                                                        }
                                                        if (rivalPos == null) {
                                                            rivalPos = new int[2];
                                                        }
                                                        rivalPos[0] = PlayerVehicle.getInstance().position[0];
                                                        rivalPos[1] = PlayerVehicle.getInstance().position[1];
                                                        heading = endAngle = PlayerVehicle.getInstance().getHeading();
                                                        angleDelta = 0;
                                                        rivalPos[heading / 90 % 2] += 2097152;
                                                        buildCheckpointPositions();
                                                    }
                                                } else {
                                                    if (rivalPos == null) {
                                                        rivalPos = new int[2];
                                                    }
                                                    targetTimer = 0;
                                                    chasedItem = -1;
                                                    rivalPos[0] = (targetStarts[currentStage << 1] << 9) + 256;
                                                    rivalPos[1] = (targetStarts[(currentStage << 1) + 1] << 9) + 256;
                                                }
                                                if (stageModes[currentStage] == 4) {
                                                    enemyCount = 0;
                                                    if (attackData == null) {
                                                        attackData = new int[45];
                                                    }
                                                    for (int slot = 0; slot < 15; slot++) {
                                                        attackData[slot * 3] = 0;
                                                        attackData[slot * 3 + 1] = 0;
                                                        attackData[slot * 3 + 2] = -1;
                                                    }
                                                    if (rivalPos == null) {
                                                        rivalPos = new int[2];
                                                    }
                                                    rivalPos[0] = PlayerVehicle.getInstance().position[0];
                                                    rivalPos[1] = PlayerVehicle.getInstance().position[1];
                                                    heading = endAngle = PlayerVehicle.getInstance().getHeading();
                                                    angleDelta = 0;
                                                    rivalPos[heading / 90 % 2] += 2097152;
                                                    buildCheckpointPositions();
                                                } else if (stageModes[currentStage] == 3) {
                                                    enemyCount = 0;
                                                    if (attackData == null) {
                                                        attackData = new int[45];
                                                    }
                                                    for (int slot = 0; slot < 15; slot++) {
                                                        attackData[slot * 3] = 0;
                                                        attackData[slot * 3 + 1] = 0;
                                                        attackData[slot * 3 + 2] = -1;
                                                    }
                                                    buildCheckpointPositions();
                                                }
                                                activeCount = 0;
                                                if (bonusData == null) {
                                                    bonusData = new int[45];
                                                }
                                                for (int slot = 0; slot < 15; slot++) {
                                                    bonusData[slot * 3] = 0;
                                                    bonusData[slot * 3 + 1] = 0;
                                                    bonusData[slot * 3 + 2] = -1;
                                                }
                                                activeSlot = -1;
                                                updateObjects();
                                                messagePhase = 0;
                                                messageActive = 0;
                                                currentMessage = null;
                                                setScreen((byte) 2);
                                                elapsedTime = 0L;
                                                placed = 1;
                                            }
                                        }
                                        loadingProgress++;
                                        flushFrame();
                                        loadingProgress++;
                                        flushFrame();
                                        loadingProgress++;
                                        flushFrame();
                                        busy = false;
                                        countdown = 30;
                                    }
                                    break update;

                                case 7:
                                    countdown--;
                                    if (countdown == 0) {
                                        changeState((byte) 1, frameTime);
                                        PlayerVehicle.getInstance().setState(1);
                                    }
                                    break update;

                                default:
                                    break update;
                            }

                            if (cheats[2]) {
                                cheats[2] = false;
                                setTitleTouchAreas();
                                winRace();
                                clearTouchAreas();
                            }
                            setSoftKeyTouchAreas();
                            if (messageActive == 0) {
                                // race clock ticks every 640 ms
                                if (lastFrameTime / 640L != frameTime / 640L) {
                                    if (!cheats[0] || stageModes[currentStage] == 1) {
                                        timeLeft--;
                                    }
                                    targetTimer--;
                                }
                                if ((stageModes[currentStage] == 0 || stageModes[currentStage] == 3 || stageModes[currentStage] == 4)
                                        && timeLeft <= 0) {
                                    wrecked = false;
                                    setCourse(LevelScripts.timeoutScripts[currentStage]);
                                    loseRace();
                                }
                                updateObjects();
                                PlayerVehicle.getInstance().update();

                                int direction = (PlayerVehicle.getInstance().displayAngle() / PlayerVehicle.angleStep + 1) % 24 >> 1;
                                int[] checkDirection = {0, 2, 1};
                                if (PlayerVehicle.getInstance().getSpeed() < 0) {
                                    checkDirection[0] = 3;
                                    checkDirection[1] = 5;
                                    checkDirection[2] = 4;
                                }
                                int[] probeGrounds = new int[3];
                                int playerX = PlayerVehicle.getInstance().position[0] >> 16;
                                int playerY = PlayerVehicle.getInstance().position[1] >> 16;
                                int worstGround = 0;
                                int worstDirection = 0;
                                // sample the ground in front of and beside the car
                                for (int i = 0; i < probeGrounds.length; i++) {
                                    int index = (direction << 4) + (checkDirection[i] << 1);
                                    int checkX = playerX + Mid.probeOffsets[index];
                                    int checkY = playerY + Mid.probeOffsets[index + 1];
                                    if (checkX >= 0 && checkY >= 0 && checkX <= mapWidths[levelIndex]
                                            && checkY <= mapHeights[levelIndex]) {
                                        if (attributeGrid != null) {
                                            probeGrounds[i] = getTileId(playerX + Mid.probeOffsets[index],
                                                    playerY + Mid.probeOffsets[index + 1], 2);
                                        }
                                        if (probeGrounds[i] < 5 && attributeGrid != null) {
                                            switch (getTileId(playerX + Mid.probeOffsets[index],
                                                    playerY + Mid.probeOffsets[index + 1], 3)) {
                                                case 2:
                                                    probeGrounds[i] = 5;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else {
                                        probeGrounds[i] = 5;
                                    }
                                    if (probeGrounds[i] == 6) {
                                        probeGrounds[i] = 5;
                                    }
                                    if (probeGrounds[i] > worstGround) {
                                        worstGround = probeGrounds[i];
                                        worstDirection = checkDirection[i];
                                    }
                                }
                                int ground;
                                if (probeGrounds[1] == 5) {
                                    ground = 5;
                                    PlayerVehicle.getInstance().startEffect(1, checkDirection[1]);
                                } else if (worstGround == 5) {
                                    ground = 5;
                                    PlayerVehicle.getInstance().startEffect(1, worstDirection);
                                } else {
                                    ground = probeGrounds[1];
                                }
                                int hitGround;
                                if ((hitGround = processHits(direction)) > ground) {
                                    ground = hitGround;
                                }
                                int enginePercent = 75;
                                if (PlayerVehicle.getInstance().hasItem(0)) {
                                    enginePercent = 100;
                                }
                                if (PlayerVehicle.getInstance().hasItem(1)) {
                                    enginePercent = 50;
                                }
                                int reduceAccel = 1;
                                if (PlayerVehicle.getInstance().hasItem(3)) {
                                    reduceAccel = 2;
                                }
                                switch (ground) {
                                    case 0:
                                        PlayerVehicle.getInstance().setTuning(0, 16);
                                        PlayerVehicle.getInstance().setTuning(1, 1 / reduceAccel);
                                        PlayerVehicle.getInstance().setTuning(2, 1 / reduceAccel);
                                        PlayerVehicle.getInstance().setTuning(3, 1);
                                        PlayerVehicle.getInstance().setTuning(4, enginePercent * 32 / 100);
                                        break;
                                    case 1:
                                        PlayerVehicle.getInstance().setTuning(1, 2 / reduceAccel);
                                        PlayerVehicle.getInstance().setTuning(2, 3 / reduceAccel);
                                        PlayerVehicle.getInstance().setTuning(3, 1);
                                        break;
                                    case 2:
                                        PlayerVehicle.getInstance().setTuning(1, 3 / reduceAccel);
                                        PlayerVehicle.getInstance().setTuning(2, 3 / reduceAccel);
                                        PlayerVehicle.getInstance().setTuning(3, 1);
                                        break;
                                    case 3:
                                        PlayerVehicle.getInstance().setTuning(1, 2 / reduceAccel);
                                        PlayerVehicle.getInstance().setTuning(2, 2 / reduceAccel);
                                        PlayerVehicle.getInstance().setTuning(3, 1);
                                        break;
                                    case 4:
                                        PlayerVehicle.getInstance().setTuning(0, 16);
                                        PlayerVehicle.getInstance().setTuning(1, 1 / reduceAccel);
                                        PlayerVehicle.getInstance().setTuning(2, 1 / reduceAccel);
                                        PlayerVehicle.getInstance().setTuning(3, 1);
                                        break;
                                    case 5:
                                    case 6:
                                        PlayerVehicle.getInstance().onCollision();
                                        if (!cheats[1] && pickupPending == 0) {
                                            if (PlayerVehicle.getInstance().isEffectActive()) {
                                                PlayerVehicle.getInstance().addLife(-100);
                                                PlayerVehicle.getInstance().triggerCrash();
                                            }
                                        }
                                        break;
                                    case 7:
                                        PlayerVehicle.getInstance().setTuning(0, 4);
                                        PlayerVehicle.getInstance().setTuning(2, 2 / reduceAccel);
                                        PlayerVehicle.getInstance().setTuning(3, 1);
                                        PlayerVehicle.getInstance().setTuning(4, enginePercent * 4 / 100);
                                        break;
                                    default:
                                        break;
                                }
                                if (ground >= 4 && ground <= 6) {
                                    // stuck too long: move back to a recorded position
                                    if (++PlayerVehicle.stuckCount >= 10) {
                                        PlayerVehicle.position[0] = PlayerVehicle.positionHistory[PlayerVehicle.historyRestoreIndex];
                                        PlayerVehicle.position[1] = PlayerVehicle.positionHistory[PlayerVehicle.historyRestoreIndex + 1];
                                        PlayerVehicle.stuckCount = 0;
                                        PlayerVehicle.historyRestoreIndex = 0;
                                    }
                                } else {
                                    if (PlayerVehicle.stuckCount > 0) {
                                        PlayerVehicle.stuckCount = 0;
                                    }
                                    PlayerVehicle.positionHistory[PlayerVehicle.historyWriteIndex] = PlayerVehicle.getInstance().position[0];
                                    PlayerVehicle.positionHistory[PlayerVehicle.historyWriteIndex + 1] = PlayerVehicle.getInstance().position[1];
                                    if (PlayerVehicle.historyWriteIndex < 18) {
                                        PlayerVehicle.historyWriteIndex += 2;
                                        if (PlayerVehicle.historyRestoreIndex == 18) {
                                            PlayerVehicle.historyRestoreIndex = 0;
                                        }
                                    } else {
                                        PlayerVehicle.historyWriteIndex = 0;
                                        PlayerVehicle.historyRestoreIndex = 2;
                                    }
                                }
                                if (PlayerVehicle.getInstance().getLife() <= 0) {
                                    wrecked = true;
                                    setCourse(LevelScripts.crashScripts[currentStage]);
                                    loseRace();
                                }
                                if (stageModes[currentStage] != 2 && stageModes[currentStage] != 3 && stageModes[currentStage] != 4) {
                                    if (pickupPending == 1) {
                                        lastItem = nearItem;
                                        pickupPending = 0;
                                        raceScore += 100 * itemData[nearItem * 3 + 2] * comboMultiplier;
                                        boolean belowTarget = PlayerVehicle.getInstance().getCoinCount() < requiredItems[currentStage];
                                        PlayerVehicle.getInstance().addCoins(itemData[nearItem * 3 + 2]);
                                        itemData[nearItem * 3 + 2] = -2;
                                        nearItem = -2;
                                        itemsLeft = Math.max(0, itemsLeft - 1);
                                        if (PlayerVehicle.getInstance().getCoinCount() >= requiredItems[currentStage] && belowTarget
                                                && stageModes[currentStage] == 0) {
                                            winRace();
                                        }
                                    } else if (nearItem != -2) {
                                        nearItem = -1;
                                        int carX = PlayerVehicle.getInstance().position[0] >> 16;
                                        int carY = PlayerVehicle.getInstance().position[1] >> 16;
                                        if (phase == 1 && PlayerVehicle.getInstance().getState() != 5) {
                                            if (PlayerVehicle.getInstance().getCoinCount() < 20 && itemData != null) {
                                                for (int i = 0; i < 50 && nearItem == -1; i++) {
                                                    if (itemData[i * 3 + 2] != -1 && itemData[i * 3 + 2] != -2) {
                                                        int dx = carX - (itemData[i * 3] >> 16);
                                                        int dy = carY - (itemData[i * 3 + 1] >> 16);
                                                        if (abs(dx) <= 48 && dy <= 32 && dy >= -48) {
                                                            nearItem = i;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (nearItem != -1 && nearItem != -2 && nearItem != lastItem) {
                                            pickupPending = 1;
                                        }
                                    }
                                }
                                int bonus = -1;
                                int posX = PlayerVehicle.getInstance().position[0] >> 16;
                                int posY = PlayerVehicle.getInstance().position[1] >> 16;
                                if (phase == 1 && PlayerVehicle.getInstance().getState() != 5) {
                                    for (int i = 0; i < 15 && bonus == -1; i++) {
                                        if (bonusData[i * 3 + 2] != -1 && bonusData[i * 3 + 2] != -2) {
                                            int dx = posX - (bonusData[i * 3] >> 16);
                                            int dy = posY - (bonusData[i * 3 + 1] >> 16);
                                            if (abs(dx) <= 24 && dy <= 16 && dy >= -48) {
                                                bonus = i;
                                            }
                                        }
                                    }
                                }
                                if (bonus != -1) {
                                    PlayerVehicle.getInstance().setItemSlot(bonusData[bonus * 3 + 2],
                                            (PlayerVehicle.getInstance().position[0] - cameraPos[0]) >> 16,
                                            (PlayerVehicle.getInstance().position[1] - cameraPos[1]) >> 16);
                                    lastBonus = bonusData[bonus * 3 + 2];
                                    bonusData[bonus * 3 + 2] = -2;
                                    activeCount = Math.max(0, activeCount - 1);
                                }
                                updateCamera(false);
                                drawMap();
                            }
                        }
                        break;

                    case 5:
                        setCoverTouchAreas();
                        if (frameTime - coverStartTime > 4000L) {
                            setScreen((byte) 1);
                            coverImage = null;
                            System.gc();
                            gameOverImage = null;
                            System.gc();
                            loadBackgrounds();
                            openMenu((byte) 0, (byte) 17);
                        }
                        break;

                    case 6: {
                        setTitleTouchAreas();
                        boolean finished;
                        if (elapsedTime >= nextCheckTime || this.pageTurnRequested) {
                            this.pageTurnRequested = false;
                            nextCheckTime = elapsedTime + 9000L;
                            if (storyImages != null) {
                                this.bannerX = 240 - storyImages[0].getWidth() >> 1;
                            } else {
                                this.bannerX = 0;
                            }
                            animStep++;
                            finished = animStep >= 3;
                        } else {
                            finished = false;
                        }
                        if (finished) {
                            switch (titleSequence) {
                                case 0:
                                    clearTitle();
                                    loadResources();
                                    break;
                                case 1:
                                    clearTitle();
                                    setScreen((byte) 1);
                                    loadBackgrounds();
                                    openMenu((byte) 0, (byte) 17);
                                    if (insertRecord()) {
                                        openMenu((byte) 100, (byte) 4);
                                    }
                                    currentStage = 0;
                                    totalScore = 0;
                                    stopMusic();
                                    break;
                                case 2:
                                    clearTitle();
                                    loadResources();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                accum -= 80;
            }

            if (frameRendered) {
                if (gameState == 2 && attributeGrid != null) {
                    rebuildMarkers();
                }
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        gameInput.reset();
        keyHandler.reset();
    }

    /*  VISIBLE MARKERS  */

    private void markVisibleTiles(int x1, int y1, int x2, int y2) {

        short decorType = 0;
        short decorTile = 0;

        /* view bounds widened by one 16-px tile on each side, clamped to the map */
        int left = (Math.max(0, x1 / 16 - 1)) << 4;
        int right = (Math.min(mapWidths[levelIndex] / 16 - 1, x2 / 16 + 1)) << 4;
        int top = (Math.max(0, y1 / 16 - 1)) << 4;
        int bottom = (Math.min(mapHeights[levelIndex] / 16 - 1, y2 / 16 + 1)) << 4;

        for (int tileY = top; tileY <= bottom; tileY += 16) {
            for (int tileX = left; tileX <= right; tileX += 16) {

                if (attributeGrid != null) {
                    decorType = getTileId(tileX, tileY, 3);
                }

                if (decorType == 1) {

                    if (attributeGrid != null) {
                        decorTile = getTileId(tileX, tileY, 1);
                    }

                    if (decorTile > 0) {
                        /* collect one anchor per unique tile position */
                        if (overlayAnchors != null) {
                            boolean dup = false;
                            // Linear scan, so each new tile costs one pass over all anchors
                            // collected so far.
                            for (int k = 0; k < overlayAnchors.size() && !dup; k++) {
                                Anchor anchor = (Anchor) overlayAnchors.elementAt(k);
                                if (anchor != null) {
                                    dup = (tileY == anchor.posX && tileX == anchor.posY);
                                }
                            }
                            if (!dup) {
                                // The anchor takes the row (y) before the column (x).
                                overlayAnchors.addElement(new Anchor(this, tileY, tileX, decorTile));
                            }
                        }
                    }
                }
            }
        }
    }

    private void rebuildMarkers() {

        // Markers are rebuilt from scratch each call, so last call's anchors are dropped.
        overlayAnchors = null;
        overlayAnchors = new Vector<Anchor>();

        /* bounds of the player's car sprite */
        boundLeft = (PlayerVehicle.position[0] >> 16) - (carSprite.getFrameWidth(PlayerVehicle.frame) >> 1);
        boundTop = (PlayerVehicle.position[1] >> 16) - (carSprite.getFrameHeight(PlayerVehicle.frame) >> 1) - 10;
        boundRight = boundLeft + carSprite.getFrameWidth(PlayerVehicle.frame);
        boundBottom = boundTop + carSprite.getFrameHeight(PlayerVehicle.frame) + 10;

        markVisibleTiles(boundLeft, boundTop, boundRight, boundBottom);

        if (rivalPos != null) {
            int screenX = (rivalPos[0] - cameraPos[0]) >> 16;
            int screenY = (rivalPos[1] - cameraPos[1]) >> 16;
            // Division binds before the shift, so this is (heading / angleStep) halved; headings
            // past 180 count back down from frame 12.
            int frameIndex = heading / PlayerVehicle.angleStep >> 1;
            if (heading > 180) {
                frameIndex = 12 - (heading / PlayerVehicle.angleStep >> 1);
            }

            // Only cars within 32 px of the 240 px view add markers; attackers below use a 16 px
            // margin.
            if (screenX >= -32 && screenX <= 272 && screenY >= -32 && screenY <= 272) {
                boundLeft = (rivalPos[0] >> 16) - (carSprite.getFrameWidth(frameIndex) >> 1);
                boundTop = (rivalPos[1] >> 16) - (carSprite.getFrameHeight(frameIndex) >> 1) - 10;
                boundRight = boundLeft + carSprite.getFrameWidth(frameIndex);
                boundBottom = boundTop + carSprite.getFrameHeight(frameIndex) + 10;

                markVisibleTiles(boundLeft, boundTop, boundRight, boundBottom);
            }
        }

        /* attackData entries: [x, y, code] (code -1 = empty slot) */
        if (attackData != null) {

            // Fifteen fixed slots of three ints each, so attackData must hold at least 45 values.
            for(int j = 0; j < 15; ++j) {

                if (attackData[j * 3 + 2] != -1) {
                    int screenX = (attackData[j * 3] - cameraPos[0]) >> 16;
                    int screenY = (attackData[j * 3 + 1] - cameraPos[1]) >> 16;
                    if (screenX >= -16 && screenX <= 256 && screenY >= -16 && screenY <= 256) {

                        // Bits 8–9 pick one of four sprite sheets and bits 0–2 the direction;
                        // directions 5–7 mirror onto frames 3–1, e.g. code 0x205 gives sheet 2,
                        // frame 3.
                        int sheet = (attackData[j * 3 + 2] >> 8) & 3;
                        int dirBits = attackData[j * 3 + 2] & 7;
                        int frame = dirBits;
                        if (dirBits >= 4) {
                            frame = 8 - dirBits;
                        }

                        boundLeft = (attackData[j * 3] >> 16) - (trafficSprites[sheet].getFrameWidth(frame) >> 1);
                        boundTop = (attackData[j * 3 + 1] >> 16) - (trafficSprites[sheet].getFrameHeight(frame) >> 1);
                        boundRight = boundLeft + trafficSprites[sheet].getFrameWidth(frame);
                        boundBottom = boundTop + trafficSprites[sheet].getFrameHeight(frame);

                        markVisibleTiles(boundLeft, boundTop, boundRight, boundBottom);
                    }
                }
            }

        }
    }

    /**
     * The first call sees lastFrameTime 0, so the gap is huge and can trigger a reset in state
     * 2/1.
     */
    public final long updateFrameTime() {

        long now = System.currentTimeMillis();

        long frameMs = now - loopStartTime;
        loopStartTime = now;

        // The total grows by the unclamped gap, while callers get at most 80 ms per step.
        totalWallTime += frameMs;

        /* a frame gap of more than two seconds in this state pauses the race */
        if (frameMs > 2000 && gameState == 2 && phase == 1) {
            resetInputAndPause();
        }

        return (frameMs < 80) ? frameMs : 80;
    }

    public static int abs(int a) {

        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return a > 0 ? a : -a;
    }

    public static long cos(int angle){

        return sin(angle + 90);
    }

    /**
     * Angles are whole degrees folded into 0–90 so sineTable needs entries 0..90 only. Input must
     * be at least -360, or the modulo leaves a negative index; e.g. 200 folds to 20 with sign -1.
     */
    public static long sin(int angle){

        int sign = 1;

        angle = (angle + 360) % 360;

        if (angle > 90 && angle <= 180) {
            sign = 1;
            angle = 180 - angle;

        } else if (angle > 180 && angle <= 270) {
            sign = -1;
            angle -= 180;

        } else if (angle > 270 && angle <= 360) {
            angle = 360 - angle;
            sign = -1;
        }

        return sign * sineTable[angle];
    }

    /*  STRING HELPERS  */

    static String replaceString(String s, String target, String replacement) {
        if (s.length() == 0) {
            return s;
        }

        int targetSize = target.length();

        if (targetSize == 0) {
            return s;
        }

        StringBuffer result;

        int index;

        for (result = new StringBuffer(), index = s.indexOf(target); index != -1;
             index = (s = s.substring(index + targetSize)).indexOf(target)) {

            if (index != 0) {
                // Appends the text before the match; "a.b.c" with "." to "-" gives "a-b-c".
                result.append(s.substring(0, index) + replacement);
            } else {
                result.append(replacement);
            }
        }

        result.append(s);

        return result.toString();
    }

    /* splits on '^'; empty pieces become null */
    public static String[] split(String s, char separator) {
        Vector<String> vec = new Vector<String>();

        int lidx = 0, ridx;

        for (ridx = s.indexOf('^'); ridx >= 0; ridx = s.indexOf('^', lidx)) {
            String tmp;

            if ((tmp = s.substring(lidx, ridx)).equals("")) {
                tmp = null;
            }

            vec.addElement(tmp);

            lidx = ridx + 1;
        }

        // The tail is always added, so "a^^b^" yields {"a", null, "b", null} and "" yields {null}.
        String tmp;
        if ((tmp = s.substring(lidx, s.length())).equals("")) {
            tmp = null;
        }
        vec.addElement(tmp);

        String[] strs = new String[vec.size()];

        for (int i = 0; i < strs.length; ++i) {
            strs[i] = vec.elementAt(i);
        }

        return strs;
    }
}
