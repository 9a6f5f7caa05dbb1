package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.planet51.Mid;

// The platform game's canvas: menus, level loading, the 50 ms game loop and its drawing. The game
// draws into 240x298: HUD band on top, 8 rows of 32 px tiles, soft-key labels at the bottom.
public final class GameWorld extends Canvas {
	// Menus as lists of text line numbers. [0] is the main menu; Mid.filterMenuItems drops 14
	// (more games) when GMG is off, so 14 must be in it.
	public static short[][] menuItems = {{11, 26, 22, 31, 30, 14, 17}};
	// the score table, best first
	public static int[] highScores = new int[5];
	public static boolean initialized;
	public static boolean running;
	public static boolean redraw;
	public static long frameStartTime;
	public static long frameStartMs;
	public static long frameTime;
	public static KeyInputBuffer keyBuffer;
	public static TextRenderer textRenderer;
	public static TextRenderer font;
	public static String[] texts;

	// levels: all of them are in levels.dat
	public static int levelCount;
	public static int level;
	public static int[] levelTargets;
	public static int[] levelTerrains;
	public static int[] levelThemes;
	public static int currentTerrain;
	public static byte[] cellData;
	public static int rowStride;
	public static int levelWidth;
	public static int levelHeight = 256;
	public static byte[] tileFlagTable = new byte[128];
	public static byte[] cellFlagTable = new byte[128];
	public static int cellIndex;
	public static SpriteSheet tileSprite;

	// camera and screen layout
	public static int cameraX;
	public static int screenOffsetX = 0;
	public static int screenOffsetY = 20;
	public static int groundLine = 20;
	public static int fallLimit = 256;
	public static int screenWidth = 240;
	public static int scrollColumn;
	public static int savedOffsetY;
	public static Image tileImage;
	public static boolean tilesValid;

	public static long gameTime;
	public static long clockTime;
	public static long springTime;
	// 0 menu, 2 playing, 5 exit animation, 6 level done, 7 game over, 8 quit
	public static int gameState;
	public static int pendingCommand;
	public static boolean pauseRequested;

	// inputs: PlayerRef reads the held flags (forwardHeld is a second right), LevelObjects the pressed ones
	public static boolean rightHeld;
	public static boolean forwardHeld;
	public static boolean backHeld;
	public static boolean jumpHeld;
	public static boolean downHeld;
	public static boolean actionPressed;
	public static boolean firePressed;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean jumpPressed;
	public static boolean downPressed;
	public static boolean keepMomentum = false;
	public static boolean debugDraw = false;
	public static int[] debugBox;

	public static boolean needsRedraw;
	public static boolean itemCollected;
	public static int coinsCollected;
	public static int itemsCollected;
	public static int bonusCollected;
	public static int enemiesKilled;
	public static int totalScore;
	public static int pickupAnimFrame;
	public static int pickupAnimTimer;
	public static int pickupAnimX;
	public static int pickupAnimY;
	public static boolean pickupAnimVisible;

	// menu and text screen layout
	public static int baseOffset = 48;
	public static int panelTop = 90;
	public static int panelBottom = 200;
	public static int bannerX;
	public static int bannerY;
	public static int bannerWidth;
	public static int bannerHeight;
	public static String menuTitle = "";
	public static String[] menuLabels = new String[0];
	public static int menuIndex;
	public static int menuChosen;

	public ReaderView currentView;
	// pointer: pointerPhase 0 pressed, 1 dragged, 2 released; pointerX is x, currentPos and lastPos are y
	public boolean scrollActive;
	public int currentPos = -1;
	public int lastPos = -1;
	public int pointerPhase;
	public int pointerX;

	public GameWorld() {
		setFullScreenMode(true);
	}

	public void mainLoop() {
		keyBuffer = new KeyInputBuffer(" 0^.,?!1^abc2^def3^ghi4^jkl5^mno6^pqrs7^tuv8^wxyz9");
		textRenderer = TextRenderer.load(ResourceLoader.getInstance().getBytes("text.ajofont"));
		font = TextRenderer.load(ResourceLoader.getInstance().getBytes("numbers.ajofont"));
		tileSprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("tiles.aej"), -1, false);
		tileImage = Image.createImage(288, 256);
		readLevels(-1);
		loadScores();
		running = true;
		if (Mid.languageIndex < 0 || Mid.languageIndex >= Mid.languageCodes.length) {
			// first start: the language menu, with the first language's soft-key labels
			Mid.languageIndex = 0;
			loadTexts();
			initialized = true;
			chooseLanguage();
		}
		loadTexts();
		initialized = true;
		while (running) {
			String[] labels = new String[menuItems[0].length];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = texts[menuItems[0][i]];
			}
			int item = runMenu(texts[0], labels);
			if (item < 0) {
				break;
			}
			switch (menuItems[0][item]) {
			case 11:
				playGame();
				break;
			case 26:
				showScores();
				break;
			case 22:
				chooseLanguage();
				loadTexts();
				break;
			case 31:
				showText(0, 1, texts[33], texts[31], 4);
				break;
			case 30:
				showText(0, 1, texts[32] + "\nV. " + Mid.version, texts[30], 4);
				break;
			case 14:
				if (showText(1, 1, GameDisplay.replaceString(texts[21], "$MGINFOURL", Mid.mgInfoUrl), texts[14], 18) == 1) {
					try {
						Mid.instance.platformRequest(Mid.pgUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 17:
				if (showText(1, 1, texts[20], texts[17], 18) == 1) {
					running = false;
				}
				break;
			}
		}
		saveScores();
	}

	public static void shutdown() {
		running = false;
		saveScores();
	}

	// ms since the last call; PlayerRef.respawn restarts the clock through frameStartMs
	public static long getFrameDelta() {
		long now = System.currentTimeMillis();
		if (frameStartMs > frameStartTime) {
			frameStartTime = frameStartMs;
		}
		long delta = now - frameStartTime;
		frameStartTime = now;
		return delta;
	}

	// one pass of the 50 ms loop, as ReaderView.runLoop does it
	private void step() {
		redraw = false;
		frameTime += getFrameDelta();
		while (frameTime > 50 && running) {
			redraw = true;
			tick();
			frameTime -= 50;
		}
		if (redraw) {
			repaint();
			serviceRepaints();
		}
		try {
			Thread.sleep(5);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	private void startLoop() {
		keyBuffer.reset();
		frameStartTime = System.currentTimeMillis();
		frameTime = 0;
	}

	private static void tick() {
		clockTime += 50;
		readKeys();
		if (gameState == 2) {
			gameTime += 50;
			if (PlayerRef.delayTimer > 0) {
				PlayerRef.delayTimer--;
			}
			PlayerRef.update();
			cellIndex = PlayerRef.cellId;
			if (PlayerRef.lives <= 0) {
				gameState = 7;
				return;
			}
			LevelObjects.updateObjects();
			LevelObjects.updateTimer();
			if (pendingCommand == 5) {
				pendingCommand = 0;
				gameState = 5;
			}
			updateCamera();
		} else if (gameState == 5) {
			// exit animation: the player sinks into the exit, then the level is done
			gameTime += 50;
			PlayerRef.advanceAnim();
			if (PlayerRef.posY < PlayerRef.targetY) {
				PlayerRef.fixedY += 256;
				PlayerRef.posY = PlayerRef.fixedY >> 8;
			}
			if (PlayerRef.animTime > 4000) {
				gameState = 6;
			}
		}
		if (springTime != 0L && clockTime - springTime >= 550L) {
			springTime = 0L;
			screenOffsetY = savedOffsetY;
		}
		if (pickupAnimVisible) {
			pickupAnimTimer += 50;
			pickupAnimY--;
			if (pickupAnimTimer > 1000) {
				pickupAnimVisible = false;
			}
		}
		actionPressed = false;
		jumpPressed = false;
		firePressed = false;
	}

	// keys are queued by keyPressed/keyReleased with Mid.mapKeyCode's codes
	private static void readKeys() {
		while (keyBuffer.hasKeys) {
			char key = keyBuffer.nextKey();
			boolean down = keyBuffer.lastAction == 0;
			if (gameState == 0) {
				if (down) {
					menuKey(key);
				}
				continue;
			}
			switch (key) {
			case '\u0004':
			case '6':
				rightHeld = down;
				break;
			case '\u0003':
			case '4':
				backHeld = down;
				break;
			case '\u0005':
			case '2':
				jumpHeld = down;
				if (down) {
					actionPressed = true;
					jumpPressed = true;
				}
				break;
			case '\u0006':
			case '8':
				downHeld = down;
				break;
			case '\u0002':
			case '5':
				if (down) {
					firePressed = true;
				}
				break;
			case '\0':
			case '\u0001':
				if (down) {
					pauseRequested = true;
				}
				break;
			}
		}
		keyBuffer.lastAction = -100;
		leftPressed = backHeld;
		rightPressed = rightHeld || forwardHeld;
		downPressed = downHeld;
	}

	private static void menuKey(char key) {
		switch (key) {
		case '\u0005':
		case '2':
			menuIndex = (menuIndex + menuLabels.length - 1) % menuLabels.length;
			break;
		case '\u0006':
		case '8':
			menuIndex = (menuIndex + 1) % menuLabels.length;
			break;
		case '\0':
		case '\u0002':
		case '5':
			menuChosen = menuIndex;
			break;
		}
	}

	private static void clearKeys() {
		rightHeld = forwardHeld = backHeld = jumpHeld = downHeld = false;
		actionPressed = firePressed = jumpPressed = false;
		leftPressed = rightPressed = downPressed = false;
	}

	protected void keyPressed(int keyCode) {
		queueKey((byte) 0, keyCode);
	}

	protected void keyReleased(int keyCode) {
		queueKey((byte) 1, keyCode);
	}

	private static void queueKey(byte action, int keyCode) {
		char key = keyCode >= '0' && keyCode <= '9' ? (char) keyCode : Mid.mapKeyCode(keyCode);
		if (key != '\b' && keyBuffer != null) {
			keyBuffer.enqueue(action, key);
		}
	}

	protected void pointerPressed(int x, int y) {
		scrollActive = true;
		pointerPhase = 0;
		pointerX = x;
		currentPos = y;
		lastPos = y;
		if (currentView != null) {
			return;
		}
		if (gameState == 0) {
			if (y > 267) {
				menuChosen = menuIndex;
			} else if (y >= 70 && (y - 70) / 30 < menuLabels.length) {
				menuIndex = (y - 70) / 30;
				menuChosen = menuIndex;
			}
		} else if (y > 267) {
			pauseRequested = true;
		} else {
			touch(x, y, true);
		}
	}

	protected void pointerDragged(int x, int y) {
		pointerPhase = 1;
		currentPos = y;
		if (currentView == null && gameState != 0 && y <= 267) {
			touch(x, y, false);
		}
	}

	protected void pointerReleased(int x, int y) {
		pointerPhase = 2;
		pointerX = x;
		currentPos = y;
		if (currentView == null && gameState != 0) {
			clearKeys();
		}
	}

	// touch in the game: left third walks left, right third right, the top band jumps, the middle
	// fires and its bottom ducks
	private static void touch(int x, int y, boolean press) {
		backHeld = x < 80;
		rightHeld = x >= 160;
		jumpHeld = y < 100;
		downHeld = x >= 80 && x < 160 && y >= 190;
		if (press && jumpHeld) {
			actionPressed = true;
			jumpPressed = true;
		}
		if (press && x >= 80 && x < 160 && y >= 100 && y < 190) {
			firePressed = true;
		}
	}

	public void endScroll() {
		scrollActive = false;
		pointerPhase = 0;
		currentPos = -1;
		lastPos = -1;
	}

	public void showNotify() {
		clearKeys();
		repaint();
	}

	// a hidden canvas pauses the game; the loop opens the pause question
	public void hideNotify() {
		clearKeys();
		if (gameState == 2 || gameState == 5) {
			pauseRequested = true;
		}
	}

	private int runMenu(String title, String[] labels) {
		menuTitle = title;
		menuLabels = labels;
		menuIndex = 0;
		menuChosen = -1;
		gameState = 0;
		startLoop();
		while (menuChosen < 0 && running) {
			step();
		}
		return menuChosen;
	}

	private void chooseLanguage() {
		int choice = runMenu(Mid.languageKeys[0], Mid.languageNames);
		if (choice >= 0) {
			Mid.languageIndex = choice;
			Mid.saveSettings();
		}
	}

	private int showText(int mode, int layout, String text, String title, int flags) {
		endScroll();
		int result = ReaderView.showScreen(mode, layout, text.toCharArray(), title.toCharArray(), textRenderer, this, flags);
		startLoop();
		return result;
	}

	private void showScores() {
		endScroll();
		ReaderView.showScreen(4, 4, new char[0], texts[3].toCharArray(), textRenderer, this, 1);
		startLoop();
	}

	private void playGame() {
		totalScore = 0;
		PlayerRef.lives = LevelObjects.initialLives;
		PlayerRef.ammo = 0;
		level = 0;
		gameState = 2;
		while (running) {
			loadLevel(level);
			showText(0, 3, PlayerRef.character == 2 ? GameDisplay.replaceString(texts[9], "%", "" + levelTargets[level]) : texts[10], texts[4] + " " + (level + 1), 1);
			gameState = 2;
			while (running && gameState < 6) {
				step();
				if (pauseRequested) {
					clearKeys();
					if (showText(1, 3, texts[2], texts[1], 18) == 2) {
						gameState = 8;
					}
					pauseRequested = false;
				}
			}
			if (gameState != 6) {
				break;
			}
			showText(0, 3, texts[6] + " " + totalScore, texts[5], 1);
			if (level + 1 >= levelCount) {
				break;
			}
			level++;
		}
		if (gameState == 8 || !running) {
			gameState = 0;
			return;
		}
		showText(0, 3, gameState == 6 ? texts[23] : texts[8], texts[7], 1);
		gameState = 0;
		PlayerRef.highlightedScore = totalScore;
		for (int i = 0; i < highScores.length; i++) {
			if (totalScore > highScores[i]) {
				System.arraycopy(highScores, i, highScores, i + 1, highScores.length - i - 1);
				highScores[i] = totalScore;
				saveScores();
				break;
			}
		}
		showScores();
	}

	/**
	 * levels.dat: count; 128 tile flags; 128 cell flags; per level: terrain, theme, target, u16
	 * columns, 8 rows of cells, u16 index length, index bytes, u16 data length, object data.
	 * Reads the header, and the cells and objects of level n (n -1 reads only the header).
	 */
	private static void readLevels(int n) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().getBytes("levels.dat")));
			levelCount = in.readUnsignedByte();
			in.readFully(tileFlagTable);
			in.readFully(cellFlagTable);
			levelTerrains = new int[levelCount];
			levelThemes = new int[levelCount];
			levelTargets = new int[levelCount];
			for (int i = 0; i < levelCount; i++) {
				levelTerrains[i] = in.readUnsignedByte();
				levelThemes[i] = in.readUnsignedByte();
				levelTargets[i] = in.readUnsignedByte();
				byte[] cells = new byte[in.readUnsignedShort() * 8];
				in.readFully(cells);
				byte[] index = new byte[in.readUnsignedShort()];
				in.readFully(index);
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				if (i == n) {
					cellData = cells;
					rowStride = cells.length / 8;
					LevelObjects.indexBytes = index;
					LevelObjects.objectData = data;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadLevel(int n) {
		readLevels(n);
		level = n;
		currentTerrain = levelTerrains[n];
		levelWidth = rowStride * 32;
		levelHeight = 256;
		LevelObjects.count = LevelObjects.indexBytes.length / 4;
		LevelObjects.firstVisible = 0;
		LevelObjects.lastVisible = 0;
		LevelObjects.loadLevelSprites(n);
		if (LevelObjects.creatureSprite == null) {
			LevelObjects.creatureSprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("en2.aej"), -1, false);
		}
		tileSprite.setPalette(getThemeForLevel(n));
		PlayerRef.loadSprites();
		coinsCollected = 0;
		PlayerRef.coins = 0;
		PlayerRef.score = 0;
		itemsCollected = 0;
		bonusCollected = 0;
		enemiesKilled = 0;
		PlayerRef.spawnX = 5120;
		PlayerRef.resetFlags();
		resetPlayer();
		reset();
		restart();
		LevelObjects.updateVisibleRange();
	}

	public static int getThemeForLevel(int n) {
		return levelThemes[n];
	}

	public static int getCellFlags(int tile) {
		return cellFlagTable[tile];
	}

	// camera and scroll state for a (re)start
	public static void reset() {
		springTime = 0L;
		screenOffsetY = 20;
		pendingCommand = 0;
		pickupAnimVisible = false;
		updateCamera();
		tilesValid = false;
	}

	// the player at the spawn point
	public static void resetPlayer() {
		PlayerRef.fixedX = PlayerRef.spawnX;
		PlayerRef.fixedY = 5120;
		PlayerRef.posX = PlayerRef.fixedX >> 8;
		PlayerRef.posY = PlayerRef.fixedY >> 8;
		PlayerRef.tileColumn = PlayerRef.posX / 32;
		PlayerRef.tileRow = 0;
		PlayerRef.velX = 0;
		PlayerRef.velY = 0;
		PlayerRef.state = 2;
		PlayerRef.moveMode = 1;
		PlayerRef.ridingObject = -1;
		PlayerRef.attachedObject = -1;
		PlayerRef.facingLeft = false;
		PlayerRef.climbing = false;
		PlayerRef.moveCounter = 0;
		PlayerRef.protectionTimer = 0;
		PlayerRef.shielded = false;
		PlayerRef.effectPending = false;
		PlayerRef.tileFlag = 0;
		PlayerRef.prevTileFlag = 0;
		PlayerRef.animTime = 0;
	}

	// objects and timer for a (re)start: LevelObjects has no reset of its own
	public static void restart() {
		for (int i = 0; i < LevelObjects.slotFixedX.length; i++) {
			LevelObjects.slotFixedX[i] = -1;
		}
		for (int i = 0; i < LevelObjects.effects.length; i++) {
			LevelObjects.effects[i] = -1;
		}
		LevelObjects.projectileX = -1;
		LevelObjects.deployed = false;
		LevelObjects.grabbedRope = -1;
		LevelObjects.lastGrabbed = -1;
		LevelObjects.grabState = 0;
		LevelObjects.startTime = gameTime;
		LevelObjects.bonusTime = 0;
	}

	private static void updateCamera() {
		cameraX = PlayerRef.posX - 100;
		if (cameraX > levelWidth - screenWidth) {
			cameraX = levelWidth - screenWidth;
		}
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraX >> 5 != scrollColumn) {
			scrollColumn = cameraX >> 5;
			tilesValid = false;
		}
	}

	// a picked-up item changes the cached tile columns
	public static void invalidateTiles(int col, int rowFrom, int rowTo) {
		if (col >= scrollColumn - 1 && col <= scrollColumn + 9) {
			tilesValid = false;
		}
	}

	// the tile cache: 9 columns from scrollColumn with the items that sit in tiles
	private static void buildTiles() {
		Graphics g = tileImage.getGraphics();
		g.setColor(levelThemes[level] == 0 ? 0x6090D0 : 0x302050);
		g.fillRect(0, 0, 288, 256);
		for (int col = 0; col < 9 && scrollColumn + col < rowStride; col++) {
			for (int row = 0; row < 8; row++) {
				int tile = cellData[scrollColumn + col + row * rowStride] & 0x7F;
				if (tile != 0) {
					tileSprite.drawFrame(g, tile, col * 32, row * 32, 0);
				}
			}
		}
		LevelObjects.scrollOffset = 0;
		LevelObjects.renderNearObjects(g);
		tilesValid = true;
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		if (!initialized) {
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		if (currentView != null) {
			currentView.paint(g);
			return;
		}
		if (gameState == 0) {
			drawPanel(g, false);
			textRenderer.setStyle(1);
			textRenderer.drawString(g, menuTitle, 120, 4, Graphics.HCENTER | Graphics.TOP);
			for (int i = 0; i < menuLabels.length; i++) {
				textRenderer.setStyle(i == menuIndex ? 2 : 0);
				textRenderer.drawString(g, menuLabels[i], 120, 85 + i * 30, Graphics.HCENTER | Graphics.VCENTER);
			}
			textRenderer.setStyle(0);
			drawOverlay(g, 1);
			return;
		}
		drawGame(g);
	}

	private static void drawGame(Graphics g) {
		if (!tilesValid) {
			buildTiles();
		}
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 298);
		g.setClip(screenOffsetX, screenOffsetY, screenWidth, levelHeight);
		g.drawImage(tileImage, screenOffsetX - (cameraX & 31), screenOffsetY, Graphics.TOP | Graphics.LEFT);
		LevelObjects.renderObjects(g);
		drawRopes(g);
		PlayerRef.draw(g);
		LevelObjects.renderFrontObjects(g);
		LevelObjects.drawEffects(g);
		if (pickupAnimVisible) {
			LevelObjects.powerupSprite.drawFrame(g, pickupAnimFrame, PlayerRef.posX - cameraX + screenOffsetX + pickupAnimX, PlayerRef.posY + groundLine - PlayerRef.height + pickupAnimY, 0);
		}
		g.setClip(0, 0, 240, 298);
		// HUD: lives, ammo (chuck), items (collect levels) or coins, time, score
		String count = PlayerRef.character == 0 ? texts[25] + " " + PlayerRef.ammo : PlayerRef.character == 2 ? texts[28] + " " + itemsCollected + "/" + levelTargets[level] : texts[27] + " " + PlayerRef.coins;
		font.drawString(g, texts[24] + " " + PlayerRef.lives, 2, 2, Graphics.LEFT | Graphics.TOP);
		font.drawString(g, count, 60, 2, Graphics.LEFT | Graphics.TOP);
		font.drawString(g, LevelObjects.remainingMin + (LevelObjects.remainingSec < 10 ? ":0" : ":") + LevelObjects.remainingSec, 160, 2, Graphics.HCENTER | Graphics.TOP);
		font.drawString(g, "" + totalScore, 238, 2, Graphics.RIGHT | Graphics.TOP);
		needsRedraw = false;
		itemCollected = false;
		drawOverlay(g, 32);
	}

	// ropes (type 9) have no sprite: a line from the anchor cell along the swing angle
	private static void drawRopes(Graphics g) {
		byte[] data = LevelObjects.objectData;
		for (int i = LevelObjects.firstVisible; i <= LevelObjects.lastVisible; i++) {
			if ((LevelObjects.indexBytes[i * 4 + 2] & 255) == 9) {
				int d = LevelObjects.indexBytes[i * 4 + 3] & 255 | (LevelObjects.indexBytes[i * 4 + 1] & 31) << 8;
				int angle = Math.min(Math.abs(((data[d + 7] & 255) << 24 | (data[d + 8] & 255) << 16 | (data[d + 9] & 255) << 8 | data[d + 10] & 255) >> 16), 90);
				int length = ((data[d + 11] & 255) - (data[d + 6] & 255)) * 32;
				int dx = LevelObjects.sinTable[angle] * length >> 16;
				int x = (data[d + 5] & 255) * 32 - cameraX + screenOffsetX;
				int y = (data[d + 6] & 255) * 32 + screenOffsetY;
				g.setColor(0xC0A060);
				g.drawLine(x, y, data[d + 4] == 1 || data[d + 4] == 2 ? x - dx : x + dx, y + (LevelObjects.cosTable[angle] * length >> 16));
			}
		}
	}

	// layout 3: the game with a text panel over it
	public static void drawPanel(Graphics g) {
		drawGame(g);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 24);
		g.fillRect(0, 276, 240, 22);
		g.fillRect(0, panelTop, 240, panelBottom - panelTop);
		g.setColor(0xFFFFFF);
		g.drawRect(0, panelTop, 239, panelBottom - panelTop - 1);
	}

	// menus and text screens: a plain background, with the score table's banner
	public static void drawPanel(Graphics g, boolean banner) {
		g.setColor(0x102040);
		g.fillRect(0, 0, 240, 298);
		g.setColor(0x304070);
		g.fillRect(0, 0, 240, 24);
		g.fillRect(0, 276, 240, 22);
		if (banner) {
			g.fillRect(bannerX, bannerY, bannerWidth, bannerHeight);
		}
	}

	// soft-key labels: left 1 OK, 2 yes; right 4 back, 8 clear, 16 no, 32 pause
	public static void drawOverlay(Graphics g, int flags) {
		String left = (flags & 1) != 0 ? texts[12] : (flags & 2) != 0 ? texts[13] : null;
		String right = (flags & 4) != 0 ? texts[15] : (flags & 8) != 0 ? texts[16] : (flags & 16) != 0 ? texts[18] : (flags & 32) != 0 ? texts[19] : null;
		if (left != null) {
			textRenderer.drawString(g, left, 4, 296, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (right != null) {
			textRenderer.drawString(g, right, 236, 296, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	// a ring that grows from start; fade shifts its radius
	public static void drawBurst(Graphics g, int ring, long now, int fade, long start, int x, int y) {
		int radius = (int) (now - start) / 8 + fade;
		if (radius > 0) {
			g.setColor(ring == 0 ? 0xFFFFFF : 0xFFE040);
			g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
		}
	}

	public static void setDebugBox(int left, int right, int bottomY, int topY) {
		debugBox = new int[] {left, right, bottomY, topY};
	}

	public static void drawDebugOverlay(Graphics g) {
		if (debugBox != null) {
			g.setColor(0xFF0000);
			g.drawRect(PlayerRef.posX - cameraX + screenOffsetX + debugBox[0], PlayerRef.posY + groundLine + debugBox[3], debugBox[1] - debugBox[0], debugBox[2] - debugBox[3]);
		}
	}

	// lines of text_<language>.dat, read as the racing game reads its lang<code>.dat
	private static void loadTexts() {
		texts = GameDisplay.loadText("text_" + Mid.languageCodes[Mid.languageIndex] + ".dat");
	}

	private static void loadScores() {
		try {
			DataInputStream in = Mid.openRecordStream("pf_scores");
			for (int i = 0; i < highScores.length; i++) {
				highScores[i] = in.readInt();
			}
		} catch (Exception e) {
			highScores = new int[5];
		}
	}

	private static void saveScores() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < highScores.length; i++) {
				out.writeInt(highScores[i]);
			}
			Mid.writeRecordStream("pf_scores", bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
