package game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.planet51racer.Mid;

/**
 * The racing game's stages, played in one headless MIDlet in order: each test leaves the game
 * where the next one begins. The car is driven with held keys (left/right steer, fire backs up)
 * by a small pilot that aims at way points on map 0's road ring (see tools/mkracer.py).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

	@BeforeClass
	public static void startGame() throws Exception {
		// No extra JAD properties.
		Racer.start("");
	}

	/**
	 * Key code held down now, or 0 for none.
	 */
	private static int held;

	private static void key(String name, int code) throws Exception {
		// keyPressed and keyReleased are protected in Canvas, so they are called through
		// reflection.
		Method method = Canvas.class.getDeclaredMethod(name, new Class[] { int.class });
		method.setAccessible(true);
		method.invoke(Racer.canvas(), new Object[] { new Integer(code) });
	}

	/** Holds one key (0: none), releasing the one held before. */
	private static void hold(int code) throws Exception {
		// Holding the same key again sends nothing, so no second press event reaches the game.
		if (held == code) return;
		if (held != 0) key("keyReleased", held);
		if (code != 0) key("keyPressed", code);
		held = code;
	}

	private static int x() {
		// Positions are 16.16 fixed point. For example, 144 << 16 = 9437184 is pixel 144.
		return PlayerVehicle.position[0] >> 16;
	}

	private static int y() {
		return PlayerVehicle.position[1] >> 16;
	}

	/** Skips a dialogue line that waits for a key; the held key is pressed again after it. */
	private static void skipTalk() throws Exception {
		if (Racer.getInt("messagePhase") == 2) {
			key("keyPressed", Racer.LEFT_SOFT);
			key("keyReleased", Racer.LEFT_SOFT);
			// Pressed again so the car goes on steering or backing after the line is skipped.
			if (held != 0) key("keyPressed", held);
		}
	}

	/** Waits through the countdown and the stage's opening lines until the race runs. */
	private static void waitRace() throws Exception {
		assertTrue(Emulator.waitUntil(30000, new Emulator.Condition() {
			public boolean holds() throws Exception {
				skipTalk();
				// gameState 2 with phase 1 is the race running.
				return GameDisplay.gameState == 2 && GameDisplay.phase == 1;
			}
		}));
	}

	/**
	 * Drives through the way points "x,y;..." ("r,x,y": backing up straight to it) while the race
	 * runs; returns once the last is reached or the race has ended.
	 */
	private static void drive(String plan) throws Exception {
		String[] points = plan.split(";");
		// A 60 s cap so a car that never reaches a point cannot hang the test.
		long end = System.currentTimeMillis() + 60000;
		for (int i = 0; i < points.length && System.currentTimeMillis() < end;) {
			if (GameDisplay.gameState != 2 || GameDisplay.phase > 1) break;
			skipTalk();
			String[] p = points[i].split(",");
			boolean back = p[0].equals("r");
			int tx = Integer.parseInt(p[back ? 1 : 0]), ty = Integer.parseInt(p[back ? 2 : 1]);
			int dx = tx - x(), dy = ty - y();
			// Reached within 8 px when backing (64 = 8 * 8), or within 40 px when driving forward
			// (1600 = 40 * 40).
			if (dx * dx + dy * dy < (back ? 64 : 1600)) {
				hold(0);
				i++;
				continue;
			}
			if (back) {
				hold(Racer.FIRE);
			} else {
				// The bearing is 0 upward (negative y) and grows clockwise, like angle. The result
				// lies in [-180, 180). For a bearing of 10 at angle 350: (-340 + 540) % 360 - 180
				// = 20.
				double diff = ((Math.toDegrees(Math.atan2(dx, -dy)) - PlayerVehicle.angle) % 360 + 540) % 360 - 180;
				// Within 7 degrees of the target no key is held, so the car does not weave. Beyond
				// that, a target clockwise of the heading holds -4 and one anticlockwise holds -3.
				hold(diff > 7 ? -4 : diff < -7 ? -3 : 0);
			}
			Thread.sleep(30);
		}
		// Every exit from the loop leaves no key held.
		hold(0);
	}

	private static boolean waitState(final int gameState, long millis) throws Exception {
		return Emulator.waitUntil(millis, new Emulator.Condition() {
			public boolean holds() throws Exception {
				skipTalk();
				return GameDisplay.gameState == gameState;
			}
		});
	}

	/** Starts a stage as the end of the title pages does (gameState 6 runs loadResources). */
	private static void jumpTo(int stage) throws Exception {
		GameDisplay.currentStage = stage;
		Racer.set("titleSequence", new Integer(0));
		Racer.set("animStep", new Integer(3));
		Racer.set("pageTurnRequested", Boolean.TRUE);
		// Set after the stage and title fields, so the loop sees them all when it enters state 6.
		GameDisplay.gameState = 6;
		assertTrue(waitState(2, 10000));
	}

	@Test
	public void a_playLeadsToStage0WhoseMarkerCountsOnlyBackingUp() throws Exception {
		assertTrue(Emulator.waitUntil(10000, new Emulator.Condition() {
			public boolean holds() {
				return GameDisplay.gameState == 1;
			}
		}));
		Emulator.press(Racer.FIRE); // English
		assertTrue(Racer.waitState(5));
		Emulator.press(Racer.FIRE); // leaves the cover
		assertTrue(Racer.waitMenu(0));
		Emulator.press(Racer.FIRE); // Play: the title pages of a new game
		assertTrue(Racer.waitState(6));
		// At most ten presses. Pressing stops as soon as the pages give way.
		for (int i = 0; i < 10 && GameDisplay.gameState == 6; i++) Emulator.press(Racer.FIRE);
		assertTrue(waitState(2, 10000));
		assertEquals(0, GameDisplay.currentStage);
		// map0_2.mdf's start records (7 bytes: x, y, group << 4 | type 0, quarter turns << 5)
		int[] starts = (int[]) Racer.get("stageStarts");
		for (int stage = 0; stage < 12; stage++) {
			// Three ints per stage: x, y and the quarter turns.
			assertEquals(144, starts[stage * 3]);
			assertEquals(640, starts[stage * 3 + 1]);
			assertEquals(0, starts[stage * 3 + 2]);
		}
		// stage 0's three markers (type 6 records of map0_1.mdf, chunk-local, b5 = the order)
		int[] markers = (int[]) Racer.get("checkpointPos");
		// Marker positions are 16.16, as x, y pairs in order.
		assertArrayEquals(new int[] { 96 << 16, 352 << 16, 352 << 16, 96 << 16, 672 << 16, 96 << 16 }, markers);
		assertEquals(144, x());
		waitRace();
		// up the outer lane through the first bay: driving forward it does not count
		drive("96,560;96,420;96,290");
		assertEquals(0, Racer.getInt("checkpointIndex"));
		// The same marker counts when it is reached backing up.
		drive("r,96,352");
		assertEquals(1, Racer.getInt("checkpointIndex"));
	}

	@Test
	public void b_stageWonShowsTheResultThenFireStartsTheNextStage() throws Exception {
		// Each remaining marker, 352,96 and 672,96, is reached with an "r" point.
		drive("96,260;96,210;150,130;300,100;420,96;r,352,96;450,96;600,96;740,96;r,672,96");
		assertTrue(waitState(4, 15000)); // the result screen
		assertEquals(0, GameDisplay.currentStage);
		assertTrue(Racer.getInt("totalScore") > 0);
		Emulator.press(Racer.FIRE);
		assertTrue(waitState(2, 10000));
		assertEquals(1, GameDisplay.currentStage);
		assertEquals(0, GameDisplay.phase); // the countdown
	}

	@Test
	public void c_gatesCountOnlyInTheirOrder() throws Exception {
		waitRace();
		// gate 1 (the top of the inner lane) before gate 0 does not count, then gate 0 does
		PlayerVehicle.position[0] = 512 << 16;
		PlayerVehicle.position[1] = 232 << 16;
		PlayerVehicle.angle = 90;
		// Long enough for several frames to run over the out-of-order gate.
		Thread.sleep(400);
		assertEquals(0, Racer.getInt("checkpointIndex"));
		PlayerVehicle.position[0] = 224 << 16;
		PlayerVehicle.position[1] = 360 << 16;
		PlayerVehicle.angle = 0;
		assertTrue(Emulator.waitUntil(2000, new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Racer.getInt("checkpointIndex") == 1;
			}
		}));
	}

	@Test
	public void d_collectStageLostOnTimeShowsGameOverThenFireRetries() throws Exception {
		jumpTo(2);
		waitRace();
		// One unit left ends the stage on time within moments.
		Racer.set("timeLeft", new Integer(1));
		assertTrue(waitState(3, 10000)); // game over
		assertEquals(2, GameDisplay.currentStage);
		Emulator.press(Racer.FIRE);
		assertTrue(waitState(2, 5000));
		assertEquals(0, GameDisplay.phase);
		// A retry starts the stage's clock again from 70.
		assertEquals(70, Racer.getInt("timeLeft"));
	}

	@Test
	public void e_itemsArePickedUpByDrivingOverThem() throws Exception {
		waitRace();
		assertEquals(0, PlayerVehicle.getCoinCount());
		drive("160,420;160,300");
		assertEquals(1, PlayerVehicle.getCoinCount());
		// The single item adds 100 on top of the score carried in.
		assertEquals(Racer.getInt("totalScore") + 100, Racer.getInt("raceScore"));
	}

	@Test
	public void f_aRockOnTheRoadCostsTheCarAHundredOfItsLife() throws Exception {
		final int life = PlayerVehicle.getLife();
		// heading left along the bottom, 52 px short of the rock at (288, 928) (24 x 24)
		PlayerVehicle.position[0] = 340 << 16;
		PlayerVehicle.position[1] = 928 << 16;
		PlayerVehicle.angle = 270;
		assertTrue(Emulator.waitUntil(3000, new Emulator.Condition() {
			public boolean holds() {
				return PlayerVehicle.getLife() < life;
			}
		}));
		assertEquals(life - 100, PlayerVehicle.getLife());
		assertTrue(PlayerVehicle.isCrashing());
		// The car stopped short of the rock's x.
		assertTrue(x() > 288);
	}

	private static int tile(int x, int y) throws Exception {
		Class[] types = { int.class, int.class, int.class };
		return ((Short) Racer.call(GameDisplay.class, "getTileId", types, new Object[] { new Integer(x), new Integer(y), new Integer(3) })).intValue();
	}

	/**
	 * The line of sight (which ends the rival's chase) is blocked by a rock (decor class 2) in the
	 * 16 px row just above its start, also on a steep line up and to the right.
	 */
	@Test
	public void f_lineOfSightStopsAtARockInTheNextRow() throws Exception {
		int rockX = -1, rockY = -1;
		// Starting at y 32 keeps the line's end, rockY - 8, on the map. A cell qualifies when its
		// middle is a rock and the row below is not.
		for (int y = 32; y < 1024 && rockX < 0; y += 16) {
			for (int x = 0; x < 1008 && rockX < 0; x += 16) {
				if (tile(x + 8, y + 8) == 2 && tile(x + 4, y + 24) != 2) {
					rockX = x;
					rockY = y;
				}
			}
		}
		assertTrue(rockX >= 0);
		Class[] types = { int.class, int.class, int.class, int.class };
		// From inside the clear row below to 8 px above the rock cell: 8 px right for 32 px up.
		Object[] line = { new Integer(rockX + 4), new Integer(rockY + 24), new Integer(rockX + 12), new Integer(rockY - 8) };
		assertEquals(Boolean.TRUE, Racer.call(GameDisplay.class, "isLineBlocked", types, line));
	}

	/**
	 * A game won to its end enters the score table: stage 11, begun with the score of the eleven
	 * stages before it, is won by taking its items, and its end pages lead to the table.
	 */
	@Test
	public void g_aGameWonThroughEntersTheScoreTable() throws Exception {
		int score = Racer.stagePoints(11);
		Racer.set("totalScore", new Integer(score));
		jumpTo(11);
		waitRace();
		int[] items = (int[]) Racer.get("itemData");
		for (int i = 0; i < 50 && GameDisplay.phase == 1; i++) {
			// Three ints per item: x, y (16.16) and a count. Spent slots are skipped.
			if (items[i * 3 + 2] <= 0) continue;
			final int coins = PlayerVehicle.getCoinCount();
			PlayerVehicle.position[0] = items[i * 3];
			PlayerVehicle.position[1] = items[i * 3 + 1];
			assertTrue(Emulator.waitUntil(2000, new Emulator.Condition() {
				public boolean holds() {
					return PlayerVehicle.getCoinCount() > coins;
				}
			}));
		}
		assertTrue(waitState(4, 15000)); // the result screen
		// Stages 0 to 11 all won.
		assertEquals(Racer.stagePoints(12), Racer.getInt("totalScore"));
		Emulator.press(Racer.FIRE);
		assertTrue(waitState(6, 5000)); // the end pages
		for (int i = 0; i < 10 && GameDisplay.gameState == 6; i++) Emulator.press(Racer.FIRE);
		assertTrue(Racer.waitMenu(100));
		assertEquals(Racer.stagePoints(12), Mid.scores[Racer.getInt("recordIndex")]);
	}

	/** The car's hit box, at each of its twelve headings, holds all eight of its probe points. */
	@Test
	public void h_theCarsBoxHoldsItsProbePoints() throws Exception {
		int[] box = PlayerVehicle.getInstance().bounding_box;
		// 96 pairs = 12 headings * 8 probes. The box has four ints per heading: left, top, right,
		// bottom, inclusive.
		for (int i = 0; i < 96; i++) {
			int x = Mid.probeOffsets[i * 2], y = Mid.probeOffsets[i * 2 + 1], h = i / 8 * 4;
			assertTrue("heading " + i / 8, box[h] <= x && x <= box[h + 2] && box[h + 1] <= y && y <= box[h + 3]);
		}
	}
}
