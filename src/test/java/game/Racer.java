package game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Plays the racing game in the headless emulator: reads GameDisplay's state, finds the touch
 * areas that the screens set, and waits for the game loop. Key codes are those of
 * Mid.keyToAction.
 */
final class Racer {

	/**
	 * -6 to -1 key codes, read by Mid.keyToAction.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2;

	/** Set once a frame fails: GameDisplay.paint logs "Error painting" and skips the frame. */
	static volatile boolean paintFailed;

	/** Writes a JAD holding the given application properties (name: value lines). */
	static String jad(String properties) throws Exception {
		File file = File.createTempFile("racer", ".jad");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		// Properties follow the fixed lines and must bring their own line ends.
		out.write(("MIDlet-Name: Racing game\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\n"
				+ "MIDlet-1: Racing game,,z.playw.planet51racer.Mid\n" + properties).getBytes("UTF-8"));
		out.close();
		return file.getPath();
	}

	/** Starts the racing game and watches its frames for paint failures. */
	static void start(String properties) throws Exception {
		final PrintStream out = System.out;
		// Flushes on each line. Only println(String) is watched for the failure line.
		System.setOut(new PrintStream(out, true) {
			public void println(String line) {
				if ("Error painting".equals(line)) paintFailed = true;
				super.println(line);
			}
		});
		Emulator.start("z.playw.planet51racer.Mid", jad(properties));
	}

	private static GameDisplay canvas;

	/** The game's canvas, also while another screen hides it. */
	static GameDisplay canvas() {
		// Kept from the last time the canvas was current, so it is still found while a Form hides
		// it.
		if (Emulator.current() instanceof GameDisplay) canvas = (GameDisplay) Emulator.current();
		return canvas;
	}

	static Object get(String name) throws Exception {
		Field field = GameDisplay.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas());
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field field = GameDisplay.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(canvas(), value);
	}

	/** Calls a private method of GameDisplay, or a static one of another class. */
	static Object call(Class owner, String name, Class[] types, Object[] args) throws Exception {
		Method method = owner.getDeclaredMethod(name, types);
		method.setAccessible(true);
		// A static method gets a null receiver.
		return method.invoke(owner == GameDisplay.class ? canvas() : null, args);
	}

	/**
	 * The score of the first n stages all won, from the game's own tables: a stage with a gate
	 * table gives its resultValues entry, a collect stage 100 an item.
	 */
	static int stagePoints(int n) throws Exception {
		int[] table = (int[]) get("indexMap"), points = (int[]) get("resultValues"), items = (int[]) get("requiredItems");
		int score = 0;
		// A negative index marks a collect stage. Five items, for example, give 500.
		for (int stage = 0; stage < n; stage++) score += table[stage] >= 0 ? points[table[stage]] : items[stage] * 100;
		return score;
	}

	static String[] texts() throws Exception {
		return (String[]) get("texts");
	}

	static short[] items() throws Exception {
		return (short[]) get("itemIds");
	}

	/** The open text screen, or null. */
	static ReaderScreen reader() {
		return canvas().currentScreen;
	}

	static String readerText() throws Exception {
		Field field = ReaderScreen.class.getDeclaredField("content");
		field.setAccessible(true);
		return new String((char[]) field.get(reader()));
	}

	/** Waits until the game loop shows the given game state with no text screen open. */
	static boolean waitState(final int gameState) throws Exception {
		return Emulator.waitUntil(5000, new Emulator.Condition() {
			public boolean holds() {
				// running too, so a game that has ended does not pass.
				return GameDisplay.gameState == gameState && reader() == null && GameDisplay.running;
			}
		});
	}

	/** Starts the game and plays a first start to the title menu: splash, English, cover. */
	static boolean startToTitleMenu(String properties) throws Exception {
		start(properties);
		if (!Emulator.waitUntil(10000, new Emulator.Condition() {
			public boolean holds() {
				return GameDisplay.running && GameDisplay.splashLoaded;
			}
		})) return false;
		Emulator.press(FIRE); // splash
		if (!waitMenu(3)) return false;
		Emulator.press(FIRE); // English
		if (!waitState(5)) return false;
		Emulator.press(FIRE); // cover
		return waitMenu(0);
	}

	/** Waits until the menu screen shows the given menu. */
	static boolean waitMenu(final int menu) throws Exception {
		return Emulator.waitUntil(5000, new Emulator.Condition() {
			public boolean holds() throws Exception {
				// Either the title menu state or phase 4.
				return (GameDisplay.gameState == 1 || GameDisplay.phase == 4) && reader() == null
						&& getInt("menuId") == menu;
			}
		});
	}

	static boolean waitReader() throws Exception {
		return Emulator.waitUntil(5000, new Emulator.Condition() {
			public boolean holds() {
				return reader() != null;
			}
		});
	}

	/**
	 * Taps the middle of the first touch area with the given command (and, unless -1, first
	 * argument) among those the current screen set up.
	 */
	static void tap(int command, int arg1) throws Exception {
		int[] areas = (int[]) get("touchAreas");
		// Eleven ints per area: x, y, width and height at 0 to 3, the command at 4, the first
		// argument at 6.
		for (int i = 0; i < areas.length; i += 11) {
			if (areas[i + 4] == command && (arg1 == -1 || areas[i + 6] == arg1)) {
				Emulator.tap(areas[i] + areas[i + 2] / 2, areas[i + 1] + areas[i + 3] / 2);
				return;
			}
		}
		throw new AssertionError("no touch area for command " + command);
	}

	/** Moves the menu selection to the entry with the given text id and presses fire. */
	static void choose(int itemId) throws Exception {
		short[] ids = items();
		int index = 0;
		while (ids[index] != itemId) index++;
		// At most one press per entry, so a selection that never arrives stops.
		for (int i = 0; i < ids.length && getInt("selectedIndex") != index; i++) Emulator.press(DOWN);
		Emulator.press(FIRE);
	}
}
