package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.playw.planet51.Mid;

/**
 * The platform game's jobs, played in one headless MIDlet (a first start: no saved settings) by
 * keys and by touch, in order: each test leaves the game where the next one begins. In a level
 * the player is put near the object that a job needs (found by type), and plays from there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformTest {

	/**
	 * One game serves the whole class, and each test starts where the one before left off, so no
	 * test can run alone.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		Platform.start();
	}

	@Test
	public void a_firstStartAsksTheLanguageThenShowsTheMainMenu() throws Exception {
		assertTrue(Platform.waitMenu("LANGUAGE"));
		assertArrayEquals(Mid.languageNames, GameWorld.menuLabels);
		// Two steps down and one up lands on index 1. This checks that the selection moves both
		// ways by keys.
		Emulator.press(Platform.DOWN);
		Emulator.press(Platform.DOWN);
		Emulator.press(Platform.UP);
		Emulator.press(Platform.FIRE); // the second language: French
		assertTrue(Platform.waitMenu("MENU"));
		assertEquals(1, Mid.languageIndex);
		assertEquals("JOUER", GameWorld.menuLabels[0].toUpperCase());
		// A value other than the one chosen, so the check after loadSettings passes only if 1 was
		// read back from storage.
		Mid.languageIndex = 4;
		Mid.loadSettings();
		assertEquals(1, Mid.languageIndex); // saved
		Platform.tapEntry(22); // language, by touch
		assertTrue(Platform.waitMenu("LANGUAGE"));
		Emulator.tap(120, 85); // English
		assertTrue(Platform.waitMenu("MENU"));
		assertEquals(0, Mid.languageIndex);
		// no GMG in the JAD: the menu has no "more games"
		assertArrayEquals(new short[] { 11, 26, 22, 31, 30, 17 }, GameWorld.menuItems[0]);
		assertEquals("PLAY", GameWorld.menuLabels[0]);
		assertEquals("EXIT", GameWorld.menuLabels[5]);
		// the selected entry is drawn in the highlight colour (orange), the others in white
		int[] frame = Emulator.frame();
		// The selected entry lies in rows 75 to 95. Rows 100 to 250 hold only unselected entries,
		// so they carry no orange.
		assertTrue(count(frame, 0xFF8020, 75, 95) > 10);
		assertEquals(0, count(frame, 0xFF8020, 100, 250));
		assertTrue(count(frame, 0xFFFFFF, 100, 250) > 100);
	}

	@Test
	public void b_helpAndAboutOpenAndClose() throws Exception {
		Platform.choose(31);
		assertTrue(Platform.waitView("HELP"));
		assertEquals(GameWorld.texts[33], Platform.viewText());
		assertTrue(Platform.view().paginated);
		Emulator.press(Platform.RIGHT_SOFT); // back
		assertTrue(Platform.waitMenu("MENU"));
		Platform.tapEntry(30);
		assertTrue(Platform.waitView("ABOUT"));
		assertEquals(GameWorld.texts[32] + "\nV. 1.0.0", Platform.viewText());
		// a drag over a text that fits its page leaves it at its first line
		Platform.drag(200, 50);
		assertEquals(0, Platform.view().scrollOffset);
		Emulator.tap(200, 285); // back, on the soft-key bar
		assertTrue(Platform.waitMenu("MENU"));
	}

	@Test
	public void c_aLevelPlayedToItsExitLeadsToTheNextLevel() throws Exception {
		Platform.choose(11);
		assertTrue(Platform.waitView("LEVEL 1"));
		assertEquals(GameWorld.texts[10], Platform.viewText());
		Emulator.press(Platform.FIRE);
		assertTrue(Platform.waitPlay());
		assertEquals(0, GameWorld.level);
		assertEquals(3, PlayerRef.lives);
		// on the ground 56 pixels before the exit: run and jump into it
		int exit = Platform.find(33, 0);
		assertTrue(exit >= 0);
		int exitX = Platform.objectX(exit);
		// (row + 1) * 32 is the bottom edge of the exit's 32-pixel tile row: the ground the player
		// stands on.
		Platform.place(exitX - 56, (Platform.row(exit) + 1) * 32, false);
		// Pressed and not released, so the run continues through the jump. It is let go only once
		// the level has ended.
		Platform.canvas().keyPressed(Platform.RIGHT);
		Thread.sleep(150);
		Emulator.press(Platform.UP);
		assertTrue(Emulator.waitUntil(3000, new Emulator.Condition() {
			public boolean holds() {
				return GameWorld.gameState >= 5;
			}
		}));
		// Released here so the held run does not carry into the next level.
		Platform.canvas().keyReleased(Platform.RIGHT);
		assertTrue(Platform.waitView("LEVEL COMPLETE"));
		assertEquals(GameWorld.texts[6] + " " + GameWorld.totalScore, Platform.viewText());
		Emulator.press(Platform.FIRE);
		assertTrue(Platform.waitView("LEVEL 2"));
		assertEquals(1, GameWorld.level);
		Emulator.tap(40, 285); // OK
		assertTrue(Platform.waitPlay());
		assertEquals(3, PlayerRef.lives);
	}

	@Test
	public void d_fallingIntoAGapCostsALifeAndRespawns() throws Exception {
		// a few steps by touch: the right third walks right
		int x = PlayerRef.posX;
		Emulator.tap(220, 150);
		assertTrue(PlayerRef.posX > x);
		int gap = Platform.findGap();
		// spawnX carries 8 fraction bits and posX whole pixels. For example, 16384 >> 8 = 64.
		final int spawn = PlayerRef.spawnX >> 8;
		// The middle of the gap's 32-pixel column.
		Platform.place(gap * 32 + 16, 150, true);
		assertTrue(Emulator.waitUntil(4000, new Emulator.Condition() {
			public boolean holds() {
				return PlayerRef.lives == 2;
			}
		}));
		assertTrue(Emulator.waitUntil(2000, new Emulator.Condition() {
			public boolean holds() {
				// Respawn is only complete once the player stands again at y 224.
				return PlayerRef.state == 2 && PlayerRef.posY == 224;
			}
		}));
		assertEquals(spawn, PlayerRef.posX);
		assertEquals(2, GameWorld.gameState);
	}

	@Test
	public void e_timeRunningOutCostsALifeAndRestartsTheClock() throws Exception {
		// Puts the elapsed time 1 s past the limit plus bonus, so remainingMs turns negative on
		// the next frame.
		LevelObjects.startTime = GameWorld.gameTime - LevelObjects.timeLimit - LevelObjects.bonusTime - 1000;
		Thread.sleep(200);
		assertTrue(LevelObjects.remainingMs < 0);
		assertEquals(2, PlayerRef.lives); // about 3 s left after time runs out
		// Moves past the grace before the life is taken.
		LevelObjects.startTime -= 3000;
		assertTrue(Emulator.waitUntil(6000, new Emulator.Condition() {
			public boolean holds() {
				return PlayerRef.lives == 1;
			}
		}));
		Thread.sleep(200);
		// The clock restarted: nearly the whole limit is left again.
		assertTrue(LevelObjects.remainingMs > LevelObjects.timeLimit - 2000);
		assertEquals(2, GameWorld.gameState);
	}

	@Test
	public void f_hiddenCanvasPausesTheGameAndResumes() throws Exception {
		Display display = Display.getDisplay(Emulator.midlet());
		Displayable canvas = Platform.canvas();
		display.setCurrent(new Form("Call"));
		assertTrue(Platform.waitView("PAUSE"));
		long time = GameWorld.gameTime;
		display.setCurrent(canvas);
		Thread.sleep(300);
		// The clock stays frozen while the pause view is open, even with the canvas shown again.
		assertEquals(time, GameWorld.gameTime);
		assertEquals("PAUSE", Platform.viewTitle());
		Emulator.press(Platform.FIRE); // yes, go on
		assertTrue(Platform.waitPlay());
		Thread.sleep(200);
		assertTrue(GameWorld.gameTime > time);
		// a tap on the soft-key bar pauses too
		Emulator.tap(120, 285);
		assertTrue(Platform.waitView("PAUSE"));
		Emulator.tap(40, 285); // yes
		assertTrue(Platform.waitPlay());
	}

	@Test
	public void g_gameOverPutsTheScoreIntoTheHighlightedTable() throws Exception {
		// Set before the last life goes, so this score is the one entered.
		GameWorld.totalScore = 1234;
		int gap = Platform.findGap();
		Platform.place(gap * 32 + 16, 150, true);
		assertTrue(Platform.waitView("GAME OVER"));
		assertEquals(0, PlayerRef.lives);
		Emulator.press(Platform.FIRE);
		assertTrue(Platform.waitView("HIGH SCORES"));
		assertEquals(4, Platform.view().mode);
		// The table held only zeros, so the score takes the first line.
		assertArrayEquals(new int[] { 1234, 0, 0, 0, 0 }, GameWorld.highScores);
		// the new score's line is drawn in the highlight colour (orange), the others are not
		int[] frame = Emulator.frame();
		assertTrue(count(frame, 0xFF8020, 99, 124) > 10);
		assertEquals(0, count(frame, 0xFF8020, 124, 224));
		// saved
		GameWorld.highScores = new int[5];
		Platform.call(GameWorld.class, "loadScores", new Class[0], new Object[0]);
		assertArrayEquals(new int[] { 1234, 0, 0, 0, 0 }, GameWorld.highScores);
		Emulator.press(Platform.FIRE);
		assertTrue(Platform.waitMenu("MENU"));
	}

	/** Pixels of the given colour in the rows from y0 to y1. */
	private static int count(int[] frame, int rgb, int y0, int y1) {
		int n = 0;
		// Frame rows are 240 pixels wide. y0 is included and y1 is not. The mask drops the alpha
		// byte.
		for (int i = y0 * 240; i < y1 * 240; i++) {
			if ((frame[i] & 0xFFFFFF) == rgb) n++;
		}
		return n;
	}

	@Test
	public void h_exitAsksFirst() throws Exception {
		Platform.choose(17);
		assertTrue(Platform.waitView("EXIT"));
		assertEquals(GameWorld.texts[20], Platform.viewText());
		Emulator.press(Platform.RIGHT_SOFT); // no
		assertTrue(Platform.waitMenu("MENU"));
		Platform.tapEntry(17);
		assertTrue(Platform.waitView("EXIT"));
		Platform.canvas().keyPressed(Platform.FIRE); // yes: the game ends before the key is let go
		assertTrue(Emulator.waitUntil(5000, new Emulator.Condition() {
			public boolean holds() {
				return Mid.instance == null;
			}
		}));
		assertFalse(GameWorld.running);
	}
}
