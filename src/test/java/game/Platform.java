package game;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * Plays the platform game in the headless emulator: starts it with an empty record store, reads
 * GameWorld's state, finds objects by type in LevelObjects' tables and cells by their flags, and
 * puts the player somewhere through PlayerRef's own fields. Key codes are those of
 * Mid.mapKeyCode.
 */
final class Platform {

	static final int RIGHT_SOFT = -7, FIRE = -5, RIGHT = -4, UP = -1, DOWN = -2;

	/** Starts the platform game as on a first start: its record stores go to a new directory. */
	static void start() throws Exception {
		// The temp file is only a way to get a fresh, unique name. It is deleted and made again as
		// a directory.
		File home = File.createTempFile("platform", "");
		home.delete();
		home.mkdirs();
		// With user.home pointing at the new directory, the record stores start empty, as on a
		// first start.
		System.setProperty("user.home", home.getPath());
		final File tree = home;
		// The shutdown hook removes the whole directory when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				delete(tree);
			}
		});
		File jad = new File(home, "platform.jad");
		FileOutputStream out = new FileOutputStream(jad);
		out.write(("MIDlet-Name: Platform game\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\n"
				+ "MIDlet-1: Platform game,,game.playw.planet51.Mid\n").getBytes("UTF-8"));
		out.close();
		Emulator.start("game.playw.planet51.Mid", jad.getPath());
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		// Deletion goes depth first, so each directory is empty by the time it is deleted.
		// listFiles is null for plain files.
		for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
		file.delete();
	}

	static GameWorld canvas() {
		return game.playw.planet51.Mid.canvas;
	}

	static ReaderView view() {
		return canvas().currentView;
	}

	static String viewText() {
		return new String(view().text);
	}

	static String viewTitle() {
		return new String(view().title);
	}

	/** Waits until a text screen (or panel) with the given title is open. */
	static boolean waitView(final String title) throws Exception {
		return Emulator.waitUntil(5000, new Emulator.Condition() {
			public boolean holds() {
				return view() != null && title.equals(viewTitle());
			}
		});
	}

	/** Waits until the menu with the given title shows, no text screen over it. */
	static boolean waitMenu(final String title) throws Exception {
		return Emulator.waitUntil(5000, new Emulator.Condition() {
			public boolean holds() {
				return GameWorld.gameState == 0 && view() == null && title.equals(GameWorld.menuTitle)
						&& GameWorld.menuChosen < 0;
			}
		});
	}

	/** Waits until the level runs: no panel over it and the game loop in state 2. */
	static boolean waitPlay() throws Exception {
		return Emulator.waitUntil(5000, new Emulator.Condition() {
			public boolean holds() {
				return GameWorld.gameState == 2 && view() == null;
			}
		});
	}

	/** Moves the menu selection to the entry with the given text line and presses fire. */
	static void choose(int line) throws Exception {
		int index = indexOf(line);
		// At most 10 presses, so a menu that never reaches the index still ends with the fire
		// press.
		for (int i = 0; i < 10 && GameWorld.menuIndex != index; i++) Emulator.press(DOWN);
		Emulator.press(FIRE);
	}

	/** Taps the entry with the given text line of the main menu. */
	static void tapEntry(int line) throws Exception {
		// Entries are tapped 30 pixels apart from y 85: index 2 is tapped at y 145.
		Emulator.tap(120, 85 + indexOf(line) * 30);
	}

	private static int indexOf(int line) {
		short[] items = GameWorld.menuItems[0];
		for (int i = 0; i < items.length; i++) {
			if (items[i] == line) return i;
		}
		throw new AssertionError("no menu entry " + line);
	}

	/** Drags over the text from y0 to y1, as a finger would. */
	static void drag(int y0, int y1) throws Exception {
		GameWorld canvas = Platform.canvas();
		canvas.pointerPressed(120, y0);
		Thread.sleep(30);
		canvas.pointerDragged(120, y1);
		Thread.sleep(60);
		canvas.pointerReleased(120, y1);
		Thread.sleep(30);
	}

	/** Calls a private static method of a game class. */
	static Object call(Class owner, String name, Class[] types, Object[] args) throws Exception {
		Method method = owner.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	static void loadLevel(int n) throws Exception {
		call(GameWorld.class, "loadLevel", new Class[] { int.class }, new Object[] { new Integer(n) });
	}

	/** Runs the game's own tick n times (only while no game loop ticks: a text screen is open). */
	static void tick(int n) throws Exception {
		for (int i = 0; i < n; i++) call(GameWorld.class, "tick", new Class[0], new Object[0]);
	}

	static int type(int entry) {
		// An index entry has 4 bytes. Byte 0 is the column, byte 1 holds the row in its top 3 bits
		// and the high 5 bits of the data offset, byte 2 is the type and byte 3 is the low offset
		// byte. Example: 05 A1 02 10 is column 5, row 5, type 2, offset 0x110 = 272.
		return LevelObjects.indexBytes[entry * 4 + 2] & 255;
	}

	static int column(int entry) {
		return LevelObjects.indexBytes[entry * 4] & 255;
	}

	static int row(int entry) {
		return (LevelObjects.indexBytes[entry * 4 + 1] & 255) >>> 5;
	}

	static int dataOffset(int entry) {
		return LevelObjects.indexBytes[entry * 4 + 3] & 255 | (LevelObjects.indexBytes[entry * 4 + 1] & 31) << 8;
	}

	/** The object's x in pixels: its column and the offset in its cell (data bytes 0, 1). */
	static int objectX(int entry) {
		int d = dataOffset(entry);
		// Data bytes 0 and 1 are read as one 16-bit value and shifted by 8, so only byte 0 counts.
		// Column 3 with bytes 10 80 gives 96 + 16 = 112.
		return column(entry) * 32 + (((LevelObjects.objectData[d] & 255) << 8 | LevelObjects.objectData[d + 1] & 255) >> 8);
	}

	/** The first entry of the loaded level with the given type (from the given column on), or -1. */
	static int find(int type, int fromColumn) {
		for (int i = 0; i < LevelObjects.count; i++) {
			// Entries with column 255 are removed objects and are skipped.
			if (type(i) == type && column(i) != 255 && column(i) >= fromColumn) return i;
		}
		return -1;
	}

	/** The collision flag of a cell of the loaded level. */
	static int flag(int col, int row) {
		// A cell's low 7 bits index the 128-entry flag table; its top bit is ignored.
		return GameWorld.tileFlagTable[GameWorld.cellData[col + row * GameWorld.rowStride] & 0x7F];
	}

	/** Columns from the given one to the nearest object that the player can stand on or hold. */
	private static int distanceToObjects(int col) {
		int distance = 100;
		for (int i = 0; i < LevelObjects.count; i++) {
			int t = type(i);
			if (t == 0 || t == 9 || t == 10 || t == 11 || t == 21 || t == 7 || t == 33) {
				distance = Math.min(distance, Math.abs(column(i) - col));
			}
		}
		return distance;
	}

	/** The column of the loaded level with no tile at all that is farthest from a platform or rope. */
	static int findGap() {
		int best = -1;
		// Three columns at each edge are never chosen.
		for (int col = 3; col < GameWorld.rowStride - 3; col++) {
			boolean empty = true;
			for (int row = 0; row < 8; row++) {
				if (flag(col, row) != 0) empty = false;
			}
			// A gap must be at least 2 columns from every such object, and a farther gap wins.
			if (empty && distanceToObjects(col) >= 2 && (best < 0 || distanceToObjects(col) > distanceToObjects(best))) best = col;
		}
		if (best < 0) throw new AssertionError("no gap in level " + GameWorld.level);
		return best;
	}

	/**
	 * A column of the loaded level, from the given one on, with ground (flag 1) in row 7, air above
	 * it, and the same on both sides.
	 */
	static int findGround(int fromColumn) {
		// The range keeps col - 1 and col + 1 inside the level.
		for (int col = Math.max(fromColumn, 1); col < GameWorld.rowStride - 1; col++) {
			boolean ok = true;
			for (int c = col - 1; c <= col + 1; c++) {
				if (flag(c, 7) != 1) ok = false;
				for (int row = 0; row < 7; row++) {
					if (flag(c, row) != 0) ok = false;
				}
			}
			if (ok) return col;
		}
		throw new AssertionError("no open ground in level " + GameWorld.level);
	}

	/** Puts the player's feet at pixel (x, y), standing (state 2) or falling (state 1). */
	static void place(int x, int y, boolean falling) {
		PlayerRef.velX = 0;
		PlayerRef.velY = 0;
		// The fixed-point fields carry 8 fraction bits: x 100 becomes 25600.
		PlayerRef.fixedX = x << 8;
		PlayerRef.fixedY = y << 8;
		PlayerRef.posX = x;
		PlayerRef.posY = y;
		// Cells are 32 pixels, so x 100 lies in column 3.
		PlayerRef.tileColumn = x / 32;
		PlayerRef.tileRow = y / 32;
		PlayerRef.moveMode = falling ? 0 : 1;
		PlayerRef.state = falling ? 1 : 2;
	}
}
