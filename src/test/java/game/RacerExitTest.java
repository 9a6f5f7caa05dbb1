package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.planet51racer.Mid;

/**
 * The rules that the racing game's menus rest on, checked on the running game at its title menu,
 * and then its exit, which ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacerExitTest {

	@BeforeClass
	public static void toTitleMenu() throws Exception {
		assertTrue(Racer.startToTitleMenu(""));
	}

	private static boolean insert(int score) throws Exception {
		Racer.set("totalScore", new Integer(score));
		// insertRecord takes the score from totalScore.
		return ((Boolean) Racer.call(GameDisplay.class, "insertRecord", new Class[0], new Object[0])).booleanValue();
	}

	/** A new score goes after the equal ones, the last entry drops out, a low score stays out. */
	@Test
	public void a_insertRecordKeepsTheTableInOrder() throws Exception {
		Mid.scores = new int[] { 500, 300, 100, 50, 10 };
		// Goes after the 300 already there, at index 2.
		assertTrue(insert(300));
		assertEquals(2, Racer.getInt("recordIndex"));
		assertArrayEquals(new int[] { 500, 300, 300, 100, 50 }, Mid.scores);
		assertTrue(insert(900));
		assertEquals(0, Racer.getInt("recordIndex"));
		assertArrayEquals(new int[] { 900, 500, 300, 300, 100 }, Mid.scores);
		// 100 equals the last entry. Going after it puts it past the end, so it stays out.
		assertFalse(insert(100));
		assertArrayEquals(new int[] { 900, 500, 300, 300, 100 }, Mid.scores);
	}

	private static int hit(int x, int y, boolean byKey, int direction) throws Exception {
		// -1 first, so a miss reads back as -1.
		GameDisplay.inputCodes[4] = -1;
		Racer.canvas().selectSlot(x, y, byKey, (byte) direction);
		return GameDisplay.inputCodes[4];
	}

	/**
	 * A tap takes the first area under it, edges [x, x + width) and [y, y + height), never a
	 * scroll area; a drag (byKey) takes the scroll area of its direction.
	 */
	@Test
	public void b_selectSlotFindsTheAreaUnderTheTap() throws Exception {
		// The canvas lock is held while the areas are replaced and probed.
		synchronized (Racer.canvas()) {
			GameDisplay.clearTouchAreas();
			// The last argument, 0 or 1, is a scroll direction. A tap never takes these areas.
			GameDisplay.addTouchArea(0, 0, 240, 298, 34, 1, -1, -1, -1, -1, 0);
			GameDisplay.addTouchArea(0, 0, 240, 298, 35, 1, -1, -1, -1, -1, 1);
			GameDisplay.addTouchArea(10, 20, 30, 40, 8, 1, 2, 5, 0, -1, -1);
			GameDisplay.addTouchArea(30, 50, 30, 40, 21, 1, -1, -1, -1, -1, -1);
			assertEquals(8, hit(10, 20, false, 2));
			assertEquals(2, GameDisplay.inputCodes[6]);
			// Both areas contain (39, 59): [10, 40) x [20, 60) and [30, 60) x [50, 90).
			assertEquals(8, hit(39, 59, false, 2)); // both overlap here: the first wins
			assertEquals(21, hit(40, 59, false, 2));
			assertEquals(-1, hit(9, 20, false, 2));
			assertEquals(-1, hit(10, 19, false, 2));
			assertEquals(-1, hit(200, 200, false, 2));
			assertEquals(34, hit(200, 200, true, 0));
			assertEquals(35, hit(200, 200, true, 1));
			GameDisplay.inputCodes[4] = -1;
			// Puts back the menu's own areas for the exit test.
			Racer.call(GameDisplay.class, "setListTouchAreas", new Class[0], new Object[0]);
		}
	}

	/** Mid's "ud" record keeps the score table, the stage reached and the language. */
	@Test
	public void c_settingsRecordRoundTrip() throws Exception {
		Mid.scores = new int[] { 9, 8, 7, 6, 5 };
		Mid.savedLevel = 4;
		Mid.languageIndex = 2;
		Mid.saveSettings();
		Mid.scores = new int[5];
		Mid.savedLevel = 0;
		Mid.languageIndex = 0;
		Racer.call(Mid.class, "loadSettings", new Class[0], new Object[0]);
		assertArrayEquals(new int[] { 9, 8, 7, 6, 5 }, Mid.scores);
		assertEquals(4, Mid.savedLevel);
		assertEquals(2, Mid.languageIndex);
		// Saved in English again, so later runs read English texts.
		Mid.languageIndex = 0;
		Mid.saveSettings();
	}

	@Test
	public void d_exitAsksFirstByTouchAndKeys() throws Exception {
		Racer.tap(30, -1); // the Exit entry
		assertTrue(Racer.waitReader());
		assertEquals(Racer.texts()[59], Racer.readerText());
		Racer.tap(1, -1); // no
		assertTrue(Racer.waitMenu(0));
		Emulator.press(Racer.RIGHT_SOFT);
		assertTrue(Racer.waitReader());
		assertEquals(Racer.texts()[59], Racer.readerText());
		Racer.canvas().keyPressed(Racer.FIRE); // yes: the game ends before the key is let go
		assertTrue(Emulator.waitUntil(5000, new Emulator.Condition() {
			public boolean holds() {
				return Mid.midlet == null;
			}
		}));
		assertFalse(GameDisplay.running);
	}
}
