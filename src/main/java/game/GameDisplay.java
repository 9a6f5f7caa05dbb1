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
	private static int[] scratchValues = new int[165];
	public ReaderScreen currentScreen = null;
	private static int selectedLevel;
	private static int[] levelWidths;
	private static int[] levelHeights;
	private static int[] laneYs;
	public static byte gameState;
	private static boolean enabled;
	public static byte phase;
	private static int[] counters;
	private static int counterIndex;
	private static int counterLimit;
	private static String[] langAr;
	public static KeyInputBuffer inputBuf;
	public static PointerInputBuffer pointerBuf;
	private static TextRenderer fontBig;
	private static Image bgTriLayer;
	private static Graphics g;
	private static Image bgListLogo;
	private static SpriteSheet iconSpriteDecor;
	private static SpriteSheet bigSpriteRenderer;
	public static SpriteSheet carSprite;
	private static SpriteSheet sprPbr;
	public static SpriteSheet sprBonus;
	private static SpriteSheet iconSprite;
	private static SpriteSheet effectSprite;
	private static Image sprBar;
	private static Image flame2;
	private static SpriteSheet[] laneSprites;
	private static SpriteSheet hudBackgiconSprite;
	private static short[] tileIndex;
	private static short[][] objectData;
	private static short[][] attributeGrid;
	private static byte[] obstacleLanes;
	private static byte[][] tileData;
	private static short[][] collisionMap;
	private static short[][] scenery;
	private static short[] decorIndices;
	private static byte[] decorData;
	private static boolean animLoading;
	private static int[] animTable;
	private static int[] animParams;
	public static int bestScore;
	private static int lastLevel;
	private static int[] playerOffsetX;
	private static int[] rockets;
	private static int[] alienStatus;
	private boolean spritesLoaded = false;
	private static int animCount;
	private int pendingAction = -1;
	public static long frameTime;

	private void loadLevel(int index) {
		selectedLevel = index;
		byte[] buf = new byte[7];
		ByteArrayInputStream tmpIS;
		try {
			int mapIndex = index;
			// Levels 2 and 3 reuse the level 0 tile, decor and tile-table files, but mapIndex
			// keeps their own number so their map files are still read.
			if (index == 2 || index == 3)
				index = 0;

			int tmpIndex = selectedLevel;
			if (tmpIndex == 2 || tmpIndex == 3)
				tmpIndex = 0;

			ResourceLoader2.getInstance();
			bgListLogo = ResourceLoader2.loadImage("tiles_" + Integer.toString(tmpIndex) + ".png");

			bigSpriteRenderer = new SpriteSheet(ResourceLoader2.getInstance()
					.loadBytes("decor_tiles_" + Integer.toString(tmpIndex) + ".aej"), 20000, false);

			DataInputStream dataIS;
			tmpIS = new ByteArrayInputStream(ResourceLoader2.getInstance()
					.loadBytes("tiles_" + Integer.toString(index) + ".bin"));

			// The lane count comes from laneYs for the real level, even when the bytes come from
			// the level 0 file.
			obstacleLanes = new byte[laneYs[selectedLevel]];
			tmpIS.read(obstacleLanes);
			tmpIS.close();
			LoadProgress.step();

			tmpIS = new ByteArrayInputStream(ResourceLoader2.getInstance()
					.loadBytes("decor_" + Integer.toString(index) + ".bin"));

			decorData = new byte[258];
			tmpIS.read(decorData);
			tmpIS.close();
			LoadProgress.step();

			index = mapIndex;
			tmpIS = new ByteArrayInputStream(ResourceLoader2.getInstance()
					.loadBytes("map" + Integer.toString(index) + "_0.mdf"));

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
			LoadProgress.step();

			tmpIS = new ByteArrayInputStream(ResourceLoader2.getInstance()
					.loadBytes("map" + Integer.toString(index) + "_1.mdf"));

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
			LoadProgress.step();

			tmpIS = new ByteArrayInputStream(ResourceLoader2.getInstance()
					.loadBytes("map" + Integer.toString(index) + "_2.mdf"));

			dataIS = new DataInputStream(tmpIS);

			// The grid size is taken from levelWidths and levelHeights, so the two header bytes
			// are skipped.
			dataIS.skip(2);

			tileIndex = new short[levelWidths[selectedLevel] * levelHeights[selectedLevel]];

			for (int i = 0; i < tileIndex.length; i++)
				tileIndex[i] = dataIS.readShort();

			int z = dataIS.readByte();
			animCount = 0;

			for (int i = 0; i < z; i++) {
				dataIS.read(buf);

				// a record with a zero low nibble in byte 4 holds parameters for the
				// slot given by its high nibble; any other record is an animation entry
				byte b = buf[4];
				if ((b & 0xF) == 0) {
					// The high nibble picks one of 16 slots, each holding three parameters in
					// animParams.
					int k = b & 0xF0;
					k = (k >> 4) & 0xF;
					// (x + 256) % 256 turns a signed byte into 0..255, so buf[0]=1, buf[1]=-1
					// gives 256 + 255 = 511.
					animParams[k * 3] = (buf[0] << 8) + (buf[1] + 256) % 256;
					animParams[k * 3 + 1] = (buf[2] << 8) + (buf[3] + 256) % 256;
					animParams[k * 3 + 2] = buf[5];
					// Keeps only bits 5 to 7 of byte 5, giving a value from 0 to 7, even when the
					// byte is negative.
					int m = (animParams[k * 3 + 2] >> 5);
					animParams[k * 3 + 2] = m & 7;
				} else {
					// Dividing by 64 and shifting left by 6 rounds the coordinate down to a
					// multiple of 64, so 511 becomes 7 and then 448.
					animTable[animCount << 2] = (((buf[0] << 8) + (buf[1] + 256)
							% 256) / 64);
					animTable[animCount << 2] <<= 6;

					animTable[(animCount << 2) + 1] = (((buf[2] << 8) + (buf[3] + 256)
							% 256) / 64);
					animTable[(animCount << 2) + 1] <<= 6;

					animTable[(animCount << 2) + 2] = (buf[5]) << 8 | buf[6];

					// Byte 5 is stored whole in slot 2, and its high nibble alone goes in slot 3.
					animTable[(animCount << 2) + 3] = buf[5];
					animTable[(animCount << 2) + 3] = (animTable[(animCount << 2) + 3] >> 4) & 0xF;

					animCount++;
				}
			}

			dataIS.skip(2);
			decorIndices = new short[levelWidths[selectedLevel] * levelHeights[selectedLevel]];

			for (int i = 0; i < decorIndices.length; i++)
				decorIndices[i] = dataIS.readShort();

			dataIS.close();
			tmpIS.close();
			LoadProgress.step();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	public final void releaseResources() {
		clearMapData();

		bgTriLayer = null;
		g = null;
		bgListLogo = null;
		bigSpriteRenderer = null;

		iconSpriteDecor = null;
		carSprite = null;
		hudBackgiconSprite = null;
		sprPbr = null;
		sprBonus = null;
		iconSprite = null;
		effectSprite = null;
		sprBar = null;
		flame2 = null;
		fontBig = null;

		// The entries are cleared first so that any other reference to this array no longer holds
		// the sprites.
		if (laneSprites != null) {
			for (int i = 0; i < laneSprites.length; i++)
				laneSprites[i] = null;
		}

		laneSprites = null;
		rockets = null;
		playerOffsetX = null;
		alienStatus = null;
		System.gc();
		// Cleared so that the sprites are loaded again on the next use.
		spritesLoaded = false;
	}

	private static void clearMapData() {
		obstacleLanes = null;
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
	private static void loadLanguage(int i, boolean flag) {
		Mid.countryIndex = i;
		Mid.saveSettings();
		langAr = loadText("lang" + Mid.languageCodes[Mid.countryIndex] + ".dat");
	}

	private static String[] loadText(String fileName) {
		String asts[] = null;

		try {
			byte[] arrb = ResourceLoader2.getInstance().loadBytes(fileName);
			Vector tmpVect = new Vector();
			ByteArrayInputStream bais = new ByteArrayInputStream(arrb);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int n = bais.read();

			// The split happens on the byte '\n', which never occurs inside a multibyte UTF-8
			// sequence, so each line decodes whole. A last line with no newline is not kept.
			while (n != -1) {
				baos.write(n);

				if (n == '\n') {
					tmpVect.addElement(new String(baos.toByteArray(), "UTF-8"));
					baos.reset();
				}

				n = bais.read();
			}

			asts = new String[tmpVect.size()];

			for (int j = 0; j < tmpVect.size(); j++) {
				asts[j] = (String) tmpVect.elementAt(j);

				if (asts[j].endsWith("\r\n"))
					asts[j] = asts[j].substring(0, asts[j].length() - 2);

				// A '^' in the text becomes a line break.
				asts[j] = replaceString(asts[j], "^", "\n");
			}

		} catch (Exception exception) {
			// On any failure the caller gets null rather than a partial list.
			return null;
		}

		return asts;
	}

	private static void saveState() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(bestScore);
			// The record is 8 bytes: the best score and then the last level, each a 4-byte int.
			dos.writeInt(lastLevel);

			Mid.writeRecord("sg", baos);
			dos.close();
			baos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void resetGame() {
		// Input is cleared whenever the canvas is shown or hidden, so keys held at that moment do
		// not stay pressed.
		inputBuf.reset();
		pointerBuf.reset();
		pendingAction = -1;

		if (currentScreen != null) {
			currentScreen.selectedIndex = -1;
		}

		// This only applies while in game state 2, outside phases 2 to 4, and when no animation is
		// loading.
		if (!animLoading && gameState == 2 && phase != 4
				&& phase != 2 && phase != 3) {
			goToState((byte) 8, (byte) 1);
			changeState((byte) 4, frameTime);
		}
	}

	public final void showNotify() {
		resetGame();
	}

	public final void hideNotify() {
		resetGame();
	}
}
