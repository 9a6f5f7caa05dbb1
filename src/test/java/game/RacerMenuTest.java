package game;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.planet51racer.Mid;

/**
 * The racing game's menu jobs, played in one headless MIDlet (a first start: no saved settings)
 * by keys and by touch, in order: each test leaves the game where the next one begins. The JAD
 * turns the "More games" entry on (sflags) and names no pg_server, so it shows the info text.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacerMenuTest {

	/**
	 * One MIDlet serves the whole class, and the test methods run in name order, so each test
	 * relies on the state the one before it left.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		Racer.start("sflags: 010\nmginfourl: WWW.INFO.EXAMPLE\n");
	}

	@Before
	public void watchFrames() {
		// Reset before each test so that a failed paint is charged to the test that caused it.
		Racer.paintFailed = false;
	}

	@Test
	public void a_firstStartShowsSplashThenLanguageChoiceThenTitleMenu() throws Exception {
		assertTrue(Emulator.waitUntil(10000, new Emulator.Condition() {
			public boolean holds() {
				return GameDisplay.running && GameDisplay.splashLoaded;
			}
		}));
		assertEquals(0, GameDisplay.gameState);
		// -1 means no language is chosen yet, as on a first start.
		assertEquals(-1, Mid.languageIndex);
		Emulator.press(Racer.FIRE); // skips the splash
		assertTrue(Racer.waitMenu(3));
		assertArrayEquals(Mid.indices, Racer.items());
		Racer.tap(31, -1); // the first language: English
		assertTrue(Racer.waitState(5));
		assertEquals(0, Mid.languageIndex);
		Emulator.press(Racer.FIRE); // leaves the cover
		assertTrue(Racer.waitMenu(0));
		assertArrayEquals(new short[] { 11, 26, 12, 15, 14, 17 }, Racer.items());
		String[] texts = Racer.texts();
		assertEquals("Play", texts[11]);
		assertEquals("Exit", texts[17]);
		int[] areas = (int[]) Racer.get("touchAreas");
		// Each touch area takes 11 ints and the entries start at the fourth area, so the first
		// entry's field 4 sits at 3 * 11 + 4 = 37.
		for (int i = 0; i < 6; i++) {
			// one touch area an entry, after the soft key and the two scroll areas
			assertTrue(areas[(3 + i) * 11 + 4] != -1);
		}
		// the selected entry is drawn in the menu font's yellow, the others in white
		int[] frame = Emulator.frame();
		int yellow = 0, white = 0;
		for (int i = 0; i < frame.length; i++) {
			// The frame's pixels carry alpha in the top byte, so only the low 24 bits are
			// compared.
			if ((frame[i] & 0xFFFFFF) == 0xFFCC00) yellow++;
			if ((frame[i] & 0xFFFFFF) == 0xFFFFFF) white++;
		}
		assertTrue(yellow > 20 && white > 100);
		assertFalse(Racer.paintFailed);
	}

	@Test
	public void b_helpPagesOpenByKeysAndTouch() throws Exception {
		Racer.choose(15);
		assertTrue(Racer.waitMenu(6));
		Racer.choose(31); // how to play
		assertTrue(Racer.waitReader());
		assertEquals(Racer.texts()[43], Racer.readerText());
		Emulator.press(Racer.RIGHT_SOFT);
		assertTrue(Racer.waitMenu(6));
		Racer.tap(8, 9); // items
		assertTrue(Racer.waitMenu(9));
		Thread.sleep(300);
		Emulator.press(Racer.RIGHT_SOFT);
		assertTrue(Racer.waitMenu(6));
		Racer.tap(8, 10); // characters
		assertTrue(Racer.waitMenu(10));
		Thread.sleep(300);
		Racer.tap(1, -1);
		assertTrue(Racer.waitMenu(6));
		Racer.tap(13, -1); // about
		assertTrue(Racer.waitReader());
		assertEquals(Racer.texts()[34], Racer.readerText());
		Racer.tap(1, -1);
		assertTrue(Racer.waitMenu(6));
		Racer.choose(16); // version
		assertTrue(Racer.waitReader());
		assertTrue(Racer.readerText().indexOf("V.1.0.0") != -1);
		Emulator.press(Racer.RIGHT_SOFT);
		assertTrue(Racer.waitMenu(6));
		Emulator.press(Racer.RIGHT_SOFT);
		assertTrue(Racer.waitMenu(0));
		assertFalse(Racer.paintFailed); // every page drew whole frames
	}

	@Test
	public void c_moreInfoWithoutServerShowsTheInfoUrl() throws Exception {
		Racer.choose(14);
		assertTrue(Racer.waitReader());
		assertTrue(Racer.readerText().endsWith("\nWWW.INFO.EXAMPLE"));
		Emulator.press(Racer.RIGHT_SOFT);
		assertTrue(Racer.waitMenu(0));
		Racer.tap(27, -1);
		assertTrue(Racer.waitReader());
		Racer.tap(1, -1);
		assertTrue(Racer.waitMenu(0));
		// Without a pg_server the entry only shows text, so the MIDlet keeps running.
		assertTrue(Emulator.midlet() != null);
	}

	@Test
	public void d_languageChangesByTouchAndKeysAndIsSaved() throws Exception {
		Racer.tap(8, 2); // options
		assertTrue(Racer.waitMenu(2));
		Racer.tap(8, 3); // language
		assertTrue(Racer.waitMenu(3));
		Emulator.press(Racer.DOWN);
		Emulator.press(Racer.FIRE); // the second language: French
		assertTrue(Racer.waitMenu(2));
		assertEquals(1, Mid.languageIndex);
		assertEquals("Jouer", Racer.texts()[11]);
		// A wrong value is set first so that the reload can only bring back 1 from the saved
		// settings.
		Mid.languageIndex = 4;
		Racer.call(Mid.class, "loadSettings", new Class[0], new Object[0]);
		assertEquals(1, Mid.languageIndex);
		Racer.choose(22);
		assertTrue(Racer.waitMenu(3));
		Racer.tap(31, -1); // English
		assertTrue(Racer.waitMenu(2));
		assertEquals(0, Mid.languageIndex);
		assertEquals("Play", Racer.texts()[11]);
		Emulator.press(Racer.RIGHT_SOFT);
		assertTrue(Racer.waitMenu(0));
	}

	@Test
	public void e_scoreTableOpensByTouchAndKeys() throws Exception {
		Racer.tap(20, -1);
		assertTrue(Racer.waitMenu(100));
		assertEquals(5, Racer.items().length);
		Emulator.press(Racer.RIGHT_SOFT);
		assertTrue(Racer.waitMenu(0));
		Racer.choose(26);
		assertTrue(Racer.waitMenu(100));
		Thread.sleep(200);
		assertFalse(Racer.paintFailed);
		Racer.tap(1, -1);
		assertTrue(Racer.waitMenu(0));
	}

	/** Play with a saved stage offers Continue and New game; New game asks first. */
	@Test
	public void f_newGameAfterConfirmationStartsStageZero() throws Exception {
		saveGame(3, 4500);
		Racer.tap(21, -1); // play
		assertTrue(Racer.waitMenu(1));
		Racer.tap(22, -1); // new game
		assertTrue(Racer.waitReader());
		assertEquals(Racer.texts()[20], Racer.readerText());
		Racer.tap(1, -1); // no
		assertTrue(Racer.waitMenu(1));
		// Answering no leaves the saved stage untouched.
		assertEquals(3, Racer.getInt("currentStage"));
		Racer.choose(18);
		assertTrue(Racer.waitReader());
		Emulator.press(Racer.FIRE); // yes
		assertTrue(Racer.waitState(6)); // the title pages before stage 0
		assertEquals(0, Racer.getInt("currentStage"));
		// A confirmed new game saves stage 0 with no score before the race begins.
		assertSavedGame(0, 0);
		Emulator.press(Racer.RIGHT_SOFT); // skips the pages
		assertTrue(Emulator.waitUntil(10000, new Emulator.Condition() {
			public boolean holds() throws Exception {
				// The race is ready only when the stage is shown and no longer busy.
				return GameDisplay.gameState == 2 && !((Boolean) Racer.get("busy")).booleanValue();
			}
		}));
		assertEquals(0, Racer.getInt("currentStage"));
	}

	@Test
	public void g_hiddenCanvasPausesTheRaceAndResumes() throws Exception {
		Display display = Display.getDisplay(Emulator.midlet());
		Displayable canvas = Racer.canvas();
		display.setCurrent(new Form("Call"));
		// Hiding the canvas pauses the race and opens the pause menu.
		assertTrue(Racer.waitMenu(8));
		assertEquals(4, GameDisplay.phase);
		assertArrayEquals(new short[] { 46, 48, 47, 49 }, Racer.items());
		display.setCurrent(canvas);
		// Showing the canvas again does not resume on its own; the race stays paused until Resume
		// is chosen.
		Thread.sleep(300);
		assertEquals(4, GameDisplay.phase);
		Racer.choose(46); // resume
		assertTrue(Emulator.waitUntil(2000, new Emulator.Condition() {
			public boolean holds() {
				return GameDisplay.phase != 4;
			}
		}));
		display.setCurrent(new Form("Call"));
		assertTrue(Racer.waitMenu(8));
		display.setCurrent(canvas);
		Thread.sleep(300);
		Racer.tap(24, -1); // resume
		assertTrue(Emulator.waitUntil(2000, new Emulator.Condition() {
			public boolean holds() {
				return GameDisplay.phase != 4;
			}
		}));
		assertEquals(2, GameDisplay.gameState);
	}

	/**
	 * A lost race ends in game over; its menu key puts the score into the table: that of a game
	 * lost in its last stage.
	 */
	@Test
	public void h_gameOverPutsTheScoreIntoTheTable() throws Exception {
		int score = Racer.stagePoints(11);
		Racer.set("totalScore", new Integer(score));
		assertTrue(endRace("loseRace", 3)); // as when the time runs out
		Emulator.press(Racer.RIGHT_SOFT);
		assertTrue(Racer.waitMenu(100));
		// This table holds only while stage 11's points fall between 15000 and 20000, so that the
		// score lands in fourth place.
		assertArrayEquals(new int[] { 50000, 30000, 20000, score, 15000 }, Mid.scores);
		assertEquals(3, Racer.getInt("recordIndex")); // the new entry blinks
		// Clearing the table before the reload shows that the scores come from storage.
		Mid.scores = new int[5];
		Racer.call(Mid.class, "loadSettings", new Class[0], new Object[0]);
		assertArrayEquals(new int[] { 50000, 30000, 20000, score, 15000 }, Mid.scores);
		Emulator.press(Racer.RIGHT_SOFT);
		assertTrue(Racer.waitMenu(0));
	}

	@Test
	public void i_continueStartsTheSavedStageAndQuitSavesIt() throws Exception {
		saveGame(3, 4500);
		Racer.choose(11); // play
		assertTrue(Racer.waitMenu(1));
		Racer.choose(19); // continue
		assertTrue(Emulator.waitUntil(10000, new Emulator.Condition() {
			public boolean holds() throws Exception {
				return GameDisplay.gameState == 2 && !((Boolean) Racer.get("busy")).booleanValue();
			}
		}));
		assertEquals(3, Racer.getInt("currentStage"));
		assertEquals(4500, Racer.getInt("totalScore"));
		Display display = Display.getDisplay(Emulator.midlet());
		Displayable canvas = Racer.canvas();
		display.setCurrent(new Form("Call"));
		assertTrue(Racer.waitMenu(8));
		display.setCurrent(canvas);
		Thread.sleep(200);
		// Eight zero bytes read back as stage 0 with score 0, so the check at the end can pass
		// only if quitting saved the game again.
		java.io.ByteArrayOutputStream empty = new java.io.ByteArrayOutputStream();
		new java.io.DataOutputStream(empty).writeLong(0L);
		Mid.writeRecord("sg", empty);
		Racer.tap(25, -1); // quit race
		assertTrue(Racer.waitReader());
		assertEquals(Racer.texts()[152], Racer.readerText());
		Racer.tap(0, -1); // yes
		assertTrue(Racer.waitMenu(0));
		assertEquals(1, GameDisplay.gameState);
		assertSavedGame(3, 4500);
	}

	/** A won stage's result screen offers the menu; Play then continues from the next stage. */
	@Test
	public void j_wonStageThenMenuKeepsTheNextStageForContinue() throws Exception {
		// This depends on the stage that the previous test saved by quitting.
		Racer.choose(11); // play: the stage saved by the quit
		assertTrue(Racer.waitMenu(1));
		Racer.tap(23, -1); // continue
		assertTrue(Emulator.waitUntil(10000, new Emulator.Condition() {
			public boolean holds() throws Exception {
				return GameDisplay.gameState == 2 && !((Boolean) Racer.get("busy")).booleanValue();
			}
		}));
		Racer.set("raceScore", new Integer(5100));
		assertTrue(endRace("winRace", 4)); // as when the stage's task is done
		Emulator.press(Racer.RIGHT_SOFT); // menu
		assertTrue(Racer.waitMenu(0));
		assertSavedGame(4, 5100);
	}

	/**
	 * Ends the race through the given method of GameDisplay and waits for the screen that
	 * follows, skipping the closing dialogue and the wait before it.
	 */
	private static boolean endRace(String method, final int gameState) throws Exception {
		Racer.call(GameDisplay.class, method, new Class[0], new Object[0]);
		return Emulator.waitUntil(10000, new Emulator.Condition() {
			public boolean holds() throws Exception {
				if (GameDisplay.gameState == gameState) return true;
				// This runs on every poll until the state is reached, because the dialogue and the
				// countdown can appear after the race has ended.
				Racer.call(GameDisplay.class, "setCourse", new Class[] { int.class }, new Object[] { new Integer(-1) });
				if (Racer.getInt("countdown") > 1) Racer.set("countdown", new Integer(1));
				return false;
			}
		});
	}

	/** Writes the "sg" record through the game's own saveState. */
	private static void saveGame(int stage, int score) throws Exception {
		// saveState writes the current fields, so these must be set before it is called.
		Racer.set("currentStage", new Integer(stage));
		Racer.set("totalScore", new Integer(score));
		Racer.call(GameDisplay.class, "saveState", new Class[0], new Object[0]);
	}

	private static void assertSavedGame(int stage, int score) throws Exception {
		DataInputStream record = Mid.openRecord("sg");
		// The record holds the stage as an int, followed by the score as an int.
		assertEquals(stage, record.readInt());
		assertEquals(score, record.readInt());
	}
}
