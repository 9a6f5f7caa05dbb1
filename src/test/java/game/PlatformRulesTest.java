package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules that the platform game's jobs rest on, checked in one headless MIDlet. The game is
 * held at its help screen, whose loop does not tick the level: the tests load levels and run the
 * game's own tick themselves, so each step is exact.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformRulesTest {

	@BeforeClass
	public static void startGame() throws Exception {
		// The game is left on its help screen, whose loop does not tick the level, so every test
		// ticks by hand.
		Platform.start();
		assertTrue(Platform.waitMenu("LANGUAGE"));
		// English is the entry selected first.
		Emulator.press(Platform.FIRE); // English
		assertTrue(Platform.waitMenu("MENU"));
		Platform.choose(31);
		assertTrue(Platform.waitView("HELP"));
	}

	/**
	 * Puts the player's feet at pixel (x, y), standing or falling, with the objects around that
	 * place in LevelObjects' visible range as if he had walked there.
	 */
	private static void place(int x, int y, boolean falling) {
		Platform.place(x, y, falling);
		// place alone does not change which objects are active; this recomputes them for the new
		// position.
		LevelObjects.updateVisibleRange();
	}

	private static int scrollOffset() {
		return Platform.view().scrollOffset;
	}

	/** Black pixels (the page arrows) in the rows from y0 to y1 around the middle. */
	private static int arrowPixels(int y0, int y1) throws Exception {
		int[] frame = Emulator.frame();
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = 110; x < 130; x++) {
				// The check reads only the middle columns 110..129, and the mask drops alpha so
				// that black counts as 0.
				if ((frame[y * 240 + x] & 0xFFFFFF) == 0) n++;
			}
		}
		return n;
	}

	/** A long text pages by keys and by drags, and stops at its first and last line. */
	@Test
	public void a_textScreenScrollStopsAtBothEnds() throws Exception {
		ReaderView view = Platform.view();
		assertTrue(view.paginated);
		// The last offset is the number of lines beyond one page times the line pitch. 20 lines, 8
		// per page, height 14 and gap 2 give 12 * 16 = 192.
		int last = (view.lines.length - view.linesPerPage) * (view.textRenderer.lineHeight + view.textRenderer.lineGap);
		assertTrue(last > 0);
		// UP at the top keeps the offset at 0.
		Emulator.press(Platform.UP);
		assertEquals(0, scrollOffset());
		// only the arrow down shows at the top
		assertEquals(0, arrowPixels(view.textTop, view.textTop + view.arrowHeight));
		assertTrue(arrowPixels(view.textBottom - view.arrowHeight, view.textBottom) > 0);
		Emulator.press(Platform.DOWN);
		assertTrue(scrollOffset() > 0 && scrollOffset() < last);
		// A drag from 260 to 0 pushes the text up. The extra drag after the loop checks that the
		// offset stays at last.
		for (int i = 0; i < 20 && scrollOffset() < last; i++) Platform.drag(260, 0); // up, past the end
		Platform.drag(260, 0);
		assertEquals(last, scrollOffset());
		Emulator.press(Platform.DOWN);
		assertEquals(last, scrollOffset());
		assertTrue(arrowPixels(view.textTop, view.textTop + view.arrowHeight) > 0);
		assertEquals(0, arrowPixels(view.textBottom - view.arrowHeight, view.textBottom));
		for (int i = 0; i < 20 && scrollOffset() > 0; i++) Platform.drag(0, 260); // down, past the start
		Platform.drag(0, 260);
		assertEquals(0, scrollOffset());
		// Neither keys nor drags closed or replaced the screen.
		assertSame(view, Platform.view());
	}

	/** GameWorld reads each level of levels.dat as tools/mkplatform.py lays it out. */
	@Test
	public void b_levelLoaderReadsEveryLevel() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().getBytes("levels.dat")));
		// Header: the level count, 128 tile flags, then 128 bytes that this test skips.
		int levels = in.readUnsignedByte();
		byte[] flags = new byte[128];
		in.readFully(flags);
		in.skipBytes(128);
		Platform.loadLevel(0);
		assertEquals(levels, GameWorld.levelCount);
		assertArrayEquals(flags, GameWorld.tileFlagTable);
		boolean[] characters = new boolean[3];
		for (int n = 0; n < levels; n++) {
			int terrain = in.readUnsignedByte();
			int theme = in.readUnsignedByte();
			int target = in.readUnsignedByte();
			// Per level: terrain, theme and target bytes, a 16-bit column count, 8 cells per
			// column, then the index and the object data, each after a 16-bit length.
			int columns = in.readUnsignedShort();
			byte[] cells = new byte[columns * 8];
			in.readFully(cells);
			byte[] index = new byte[in.readUnsignedShort()];
			in.readFully(index);
			byte[] data = new byte[in.readUnsignedShort()];
			in.readFully(data);
			Platform.loadLevel(n);
			assertEquals(n, GameWorld.level);
			assertEquals(terrain, GameWorld.currentTerrain);
			assertEquals(theme, GameWorld.getThemeForLevel(n));
			assertEquals(target, GameWorld.levelTargets[n]);
			assertEquals(columns, GameWorld.rowStride);
			// Columns are 32 pixels wide.
			assertEquals(columns * 32, GameWorld.levelWidth);
			assertArrayEquals(cells, GameWorld.cellData);
			assertArrayEquals(index, LevelObjects.indexBytes);
			assertArrayEquals(data, LevelObjects.objectData);
			// Index entries are 4 bytes each.
			assertEquals(index.length / 4, LevelObjects.count);
			// the terrain picks the character, and the player starts standing at pixel 20
			int character = PlayerRef.isLemTerrain() ? 1 : PlayerRef.isRoverTerrain() ? 2 : 0;
			assertEquals(character, PlayerRef.character);
			assertEquals(new int[] { 62, 51, 25 }[character], PlayerRef.height);
			characters[character] = true;
			// LevelObjects draws no coin (type 3) for rover, so no rover level holds one
			if (character == 2) assertEquals(-1, Platform.find(3, 0));
			assertEquals(20, PlayerRef.fixedX >> 8);
			assertEquals(2, PlayerRef.state);
			// a level a player can end: an exit, or items to collect
			assertTrue(Platform.find(33, 0) >= 0 || target > 0 && Platform.find(5, 0) >= 0);
		}
		// -1 means the file was used up exactly.
		assertEquals(-1, in.read()); // nothing left over
		// Each of the three characters has at least one level.
		assertArrayEquals(new boolean[] { true, true, true }, characters);
	}

	/** A falling player lands with the feet on the ground's top; walking into a wall stops. */
	@Test
	public void c_playerLandsOnGroundAndStopsAtWalls() throws Exception {
		Platform.loadLevel(0);
		// The tests set state 2 for their ticks by hand and put 0 back at the end.
		GameWorld.gameState = 2;
		int col = Platform.findGround(3);
		place(col * 32 + 16, 100, true);
		// At most 60 ticks, so a player who never lands fails the test instead of hanging it.
		for (int i = 0; i < 60 && PlayerRef.state != 2; i++) Platform.tick(1);
		assertEquals(2, PlayerRef.state);
		assertEquals(1, PlayerRef.moveMode);
		// The ground is in row 7, whose top is 7 * 32 = 224.
		assertEquals(224, PlayerRef.posY);
		assertEquals(0, PlayerRef.velY);
		Platform.tick(10); // and stays there
		assertEquals(224, PlayerRef.posY);
		// a wall cell in row 6 with ground before it, in some level
		int wall = -1;
		for (int n = 0; n < GameWorld.levelCount && wall < 0; n++) {
			Platform.loadLevel(n);
			for (int c = 3; c < GameWorld.rowStride && wall < 0; c++) {
				// A wall is flag 3 in row 6, with an empty cell before it that has ground under
				// it, ground two columns back and air above in row 5.
				if (Platform.flag(c, 6) == 3 && Platform.flag(c - 1, 6) == 0 && Platform.flag(c - 1, 7) == 1
						&& Platform.flag(c - 2, 7) == 1 && Platform.flag(c - 1, 5) == 0) wall = c;
			}
		}
		assertTrue(wall > 0);
		place((wall - 2) * 32 + 16, 224, false);
		GameWorld.rightHeld = true;
		int furthest = 0;
		for (int i = 0; i < 40; i++) {
			Platform.tick(1);
			furthest = Math.max(furthest, PlayerRef.posX);
		}
		GameWorld.rightHeld = false;
		// The player must reach at least 8 pixels into the column before the wall and never enter
		// the wall's column.
		assertTrue("reached " + furthest, furthest >= (wall - 1) * 32 + 8);
		assertTrue("passed the wall: " + furthest, furthest < wall * 32);
		GameWorld.gameState = 0;
	}

	/**
	 * Loads the first level of chuck with a walker that always moves (data byte 9 is 0) on ground,
	 * and returns its entry.
	 */
	private static int walker() throws Exception {
		for (int n = 0; n < GameWorld.levelCount; n++) {
			Platform.loadLevel(n);
			for (int i = 0; PlayerRef.character == 0 && i < LevelObjects.count; i++) {
				// Levels of other characters are skipped by the loop condition. row < 7 keeps row
				// + 1 inside the level, and that cell must be ground.
				if (Platform.type(i) == 2 && LevelObjects.objectData[Platform.dataOffset(i) + 9] == 0 && Platform.row(i) < 7
						&& Platform.flag(Platform.column(i), Platform.row(i) + 1) == 1) return i;
			}
		}
		throw new AssertionError("no walker in a level of chuck");
	}

	/**
	 * Chuck landing on a walker kills it (points, a bounce); touching it from the side hurts,
	 * unless a shield takes the hit.
	 */
	@Test
	public void d_stompKillsSideHitHurtsShieldProtects() throws Exception {
		int walker = walker();
		GameWorld.gameState = 2;
		int bottom = (Platform.row(walker) + 1) * 32;
		int score = GameWorld.totalScore, kills = GameWorld.enemiesKilled;
		// The player is 40 pixels above the walker's feet and 22 to the right of its x, falling,
		// so he comes down on top of it.
		place(Platform.objectX(walker) + 22, bottom - 40, true);
		Platform.tick(1);
		// Column 255 marks the walker as removed.
		assertEquals(255, Platform.column(walker));
		assertEquals(kills + 1, GameWorld.enemiesKilled);
		assertEquals(score + 5, GameWorld.totalScore);
		assertEquals(0, PlayerRef.state); // bounced up
		assertTrue(PlayerRef.velY < 0);

		// walker() reloads the level, so the walker is back. The score check after it expects
		// loadLevel to keep totalScore.
		walker = walker();
		// The player stands on the same ground 10 pixels to the walker's left, so he touches it
		// from the side.
		place(Platform.objectX(walker) - 10, bottom, false);
		Platform.tick(1);
		assertEquals(6, PlayerRef.state); // hurt
		assertTrue(Platform.column(walker) != 255);
		assertEquals(score + 5, GameWorld.totalScore);

		walker = walker();
		PlayerRef.shielded = true;
		place(Platform.objectX(walker) - 10, bottom, false);
		Platform.tick(1);
		assertTrue(PlayerRef.state != 6);
		assertFalse(PlayerRef.shielded);
		assertTrue(PlayerRef.protectionTimer > 0);
		GameWorld.gameState = 0;
	}

	/**
	 * Chuck throws only with ammo: a throw costs one, and the shot kills the walker it reaches.
	 * The throw leaves the hand when its animation ends, so the player is drawn each tick as the
	 * game's paint does.
	 */
	@Test
	public void e_shotWithAmmoKillsAWalker() throws Exception {
		// An offscreen Graphics lets PlayerRef.draw run, because the throw leaves the hand only
		// when the drawn animation ends.
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 298).getGraphics();
		for (int ammo = 0; ammo < 2; ammo++) {
			int walker = walker();
			GameWorld.gameState = 2;
			int score = GameWorld.totalScore;
			PlayerRef.ammo = ammo;
			PlayerRef.fireTimer = 2000;
			// The player stands 120 pixels left of the walker on its ground, so the shot has to
			// travel to it.
			place(Platform.objectX(walker) - 120, (Platform.row(walker) + 1) * 32, false);
			GameWorld.firePressed = true;
			for (int i = 0; i < 60 && Platform.column(walker) != 255; i++) {
				Platform.tick(1);
				PlayerRef.draw(g);
			}
			if (ammo == 0) {
				assertTrue(Platform.column(walker) != 255);
				assertEquals(0, PlayerRef.ammo);
			} else {
				assertEquals(255, Platform.column(walker));
				assertEquals(0, PlayerRef.ammo);
				assertEquals(score + 5, GameWorld.totalScore);
				// projectileX -1 means no shot is in flight after the hit.
				assertEquals(-1, LevelObjects.projectileX);
			}
		}
		GameWorld.gameState = 0;
	}

	/** The entry of the loaded level whose object data starts at the given offset. */
	private static int entryOf(int dataOffset) {
		for (int i = 0; i < LevelObjects.count; i++) {
			if (Platform.dataOffset(i) == dataOffset) return i;
		}
		throw new AssertionError("no entry at " + dataOffset);
	}

	/** Loads the first level with an object of the given type and returns that object's data offset. */
	private static int firstOfType(int type) throws Exception {
		for (int n = 0; n < GameWorld.levelCount; n++) {
			Platform.loadLevel(n);
			int entry = Platform.find(type, 0);
			if (entry >= 0) return Platform.dataOffset(entry);
		}
		throw new AssertionError("no object of type " + type);
	}

	/** A player falling onto a moving platform lands on it and is carried along. */
	@Test
	public void f_movingPlatformCarriesThePlayer() throws Exception {
		int platform = firstOfType(0);
		GameWorld.gameState = 2;
		int entry = entryOf(platform);
		// The platform's top is its row's top plus data byte 2, read the same way as x.
		int top = Platform.row(entry) * 32 + (((LevelObjects.objectData[platform + 2] & 255) << 8 | LevelObjects.objectData[platform + 3] & 255) >> 8);
		place(Platform.objectX(entry) + 30, top - 4, true);
		Platform.tick(1);
		assertEquals(2, PlayerRef.moveMode);
		assertEquals(platform, PlayerRef.ridingObject);
		assertEquals(top, PlayerRef.posY);
		// After 20 ticks the player must still be within 1 pixel of this offset from the platform.
		int offset = PlayerRef.posX - Platform.objectX(entryOf(platform));
		int start = Platform.objectX(entryOf(platform));
		Platform.tick(20);
		assertTrue(Platform.objectX(entryOf(platform)) != start); // it moved
		assertEquals(2, PlayerRef.moveMode);
		assertTrue(Math.abs(PlayerRef.posX - Platform.objectX(entryOf(platform)) - offset) <= 1);
		assertEquals(top, PlayerRef.posY);
		GameWorld.gameState = 0;
	}

	/** A falling player catches a rope and hangs on it; jump lets go upward. */
	@Test
	public void g_ropeHoldsThePlayerUntilJump() throws Exception {
		int rope = firstOfType(9);
		GameWorld.gameState = 2;
		// Data bytes 5 and 6 give the rope's anchor in cells.
		int anchorX = (LevelObjects.objectData[rope + 5] & 255) * 32;
		int anchorY = (LevelObjects.objectData[rope + 6] & 255) * 32;
		// The player starts 4 pixels right of the anchor and his height plus 40 below it, falling,
		// so he meets the rope.
		place(anchorX + 4, anchorY + PlayerRef.height + 40, true);
		Platform.tick(1);
		assertEquals(8, PlayerRef.state);
		assertEquals(rope, LevelObjects.grabbedRope);
		Platform.tick(10);
		assertEquals(8, PlayerRef.state); // still hanging, at the rope's end of the grip
		int dx = PlayerRef.posX - anchorX, dy = PlayerRef.posY - anchorY;
		// He hangs below the anchor by more than his height, and at most 32 pixels to either side.
		assertTrue(dy > PlayerRef.height && dx * dx <= 32 * 32);
		GameWorld.jumpPressed = true;
		Platform.tick(1);
		assertEquals(-1, LevelObjects.grabbedRope);
		assertEquals(0, PlayerRef.state);
		assertTrue(PlayerRef.velY < 0);
		GameWorld.gameState = 0;
	}

	/**
	 * Each pickup the player touches is taken once and adds to its own counter: coins, ammo (at
	 * most 15) or lem's weapon, items, bonus points, extra time.
	 */
	@Test
	public void h_pickupsAddToTheirCounters() throws Exception {
		int[] types = { 3, 4, 5, 6, 32 };
		boolean[] seen = new boolean[types.length];
		for (int n = 0; n < GameWorld.levelCount; n++) {
			for (int t = 0; t < types.length; t++) {
				// The level is reloaded for each type, so pickups taken earlier are back.
				Platform.loadLevel(n);
				GameWorld.gameState = 2;
				int entry = Platform.find(types[t], 0);
				if (entry < 0) continue;
				seen[t] = true;
				int[] before = removed();
				int coins = PlayerRef.coins, items = GameWorld.itemsCollected, bonus = GameWorld.bonusCollected;
				int time = LevelObjects.bonusTime, score = GameWorld.totalScore;
				// Ammo 13 shows the cap: one ammo pickup leaves 15. canFire false shows that lem's
				// weapon pickup sets it.
				PlayerRef.ammo = 13;
				PlayerRef.canFire = false;
				place(Platform.column(entry) * 32 + 16, (Platform.row(entry) + 1) * 32, false);
				Platform.tick(1);
				int[] after = removed();
				assertEquals(255, Platform.column(entry));
				// The tick may take more than one object near the player, so each counter is
				// checked against how many of its type were removed.
				int[] taken = new int[40];
				for (int k = 0; k < 40; k++) taken[k] = after[k] - before[k];
				assertEquals(coins + taken[3], PlayerRef.coins);
				assertEquals(items + taken[5], GameWorld.itemsCollected);
				assertEquals(bonus + taken[6], GameWorld.bonusCollected);
				assertEquals(time + 15000 * taken[32], LevelObjects.bonusTime);
				// Points: 5 per item, 100 per bonus and 10 per time pickup, which also adds 15000
				// to bonusTime.
				assertEquals(score + 5 * taken[5] + 100 * taken[6] + 10 * taken[32], GameWorld.totalScore);
				if (PlayerRef.character == 0) {
					assertEquals(taken[4] > 0 ? 15 : 13, PlayerRef.ammo);
				} else if (PlayerRef.character == 1) {
					assertEquals(taken[4] > 0, PlayerRef.canFire);
				}
				// taken once: it is gone from the table
				Platform.tick(1);
				assertArrayEquals(after, removed());
			}
		}
		assertArrayEquals(new boolean[] { true, true, true, true, true }, seen);
		GameWorld.gameState = 0;
	}

	/** Removed entries of the loaded level by type. */
	private static int[] removed() {
		int[] removed = new int[40];
		for (int i = 0; i < LevelObjects.count; i++) {
			// type < 40 keeps the index inside the array.
			if (Platform.column(i) == 255 && Platform.type(i) < 40) removed[Platform.type(i)]++;
		}
		return removed;
	}

	/** A collect level ends when its last item is taken. */
	@Test
	public void i_collectLevelEndsWithItsLastItem() throws Exception {
		int level = -1;
		for (int n = 0; n < GameWorld.levelCount && level < 0; n++) {
			if (GameWorld.levelTargets[n] > 0) level = n;
		}
		assertTrue(level >= 0);
		Platform.loadLevel(level);
		GameWorld.gameState = 2;
		assertEquals(2, PlayerRef.character);
		int item = Platform.find(5, 0);
		// With the count two short, the level must keep running.
		GameWorld.itemsCollected = GameWorld.levelTargets[level] - 2;
		Platform.tick(2);
		assertEquals(2, GameWorld.gameState);
		// One short, taking the item completes the target.
		GameWorld.itemsCollected = GameWorld.levelTargets[level] - 1;
		place(Platform.column(item) * 32 + 16, (Platform.row(item) + 1) * 32, false);
		Platform.tick(2);
		assertEquals(5, GameWorld.gameState); // the exit animation
		GameWorld.gameState = 0;
	}

	/** A checkpoint moves the spawn point: a lost life starts there, with one life less. */
	@Test
	public void j_checkpointIsWhereTheNextLifeStarts() throws Exception {
		int entry = -1;
		for (int n = 0; n < GameWorld.levelCount && entry < 0; n++) {
			Platform.loadLevel(n);
			entry = Platform.find(23, 0);
		}
		assertTrue(entry >= 0);
		GameWorld.gameState = 2;
		PlayerRef.lives = 3;
		int col = Platform.column(entry);
		place(col * 32 + 40, (Platform.row(entry) + 1) * 32, false);
		Platform.tick(1);
		// spawnX is fixed point; its pixel part is the checkpoint column's left edge.
		assertEquals(col * 32, PlayerRef.spawnX >> 8);
		int gap = Platform.findGap();
		// A column with no tiles has nothing to land on, so the fall costs a life within 100
		// ticks.
		place(gap * 32 + 16, 150, true);
		for (int i = 0; i < 100 && PlayerRef.lives == 3; i++) Platform.tick(1);
		assertEquals(2, PlayerRef.lives);
		assertEquals(col * 32, PlayerRef.posX);
		GameWorld.gameState = 0;
	}

	/** The camera keeps the player 100 pixels from its left edge, within the level. */
	@Test
	public void k_cameraStaysWithinTheLevel() throws Exception {
		Platform.loadLevel(0);
		int[] xs = { 30, 600, GameWorld.levelWidth - 20 };
		// The camera is x - 100, clamped to 0..levelWidth - 240: 30 gives 0, 600 gives 500.
		// scrollColumn is camera / 32.
		int[] cameras = { 0, 500, GameWorld.levelWidth - 240 };
		for (int i = 0; i < xs.length; i++) {
			PlayerRef.posX = xs[i];
			Platform.call(GameWorld.class, "updateCamera", new Class[0], new Object[0]);
			assertEquals(cameras[i], GameWorld.cameraX);
			assertEquals(cameras[i] >> 5, GameWorld.scrollColumn);
		}
	}

	/** A pressed spring goes one step down and snaps back to its row two seconds later. */
	@Test
	public void l_springSnapsBackAfterTwoSeconds() throws Exception {
		int spring = firstOfType(23);
		GameWorld.gameState = 2;
		// Both timers are cleared so the press starts from rest.
		GameWorld.springTime = 0;
		LevelObjects.springTimer = 0;
		int entry = entryOf(spring);
		place(Platform.column(entry) * 32 + 40, (Platform.row(entry) + 1) * 32, false);
		Platform.tick(1);
		// Data byte 3 goes from 0 to 1 on the press.
		assertEquals(1, LevelObjects.objectData[spring + 3]);
		Platform.tick(40);
		assertEquals(0, LevelObjects.objectData[spring + 3]);
		assertEquals(0, LevelObjects.springTimer);
		GameWorld.gameState = 0;
	}

	/** A carrier that the player comes near hangs a while, then drifts out of its column. */
	@Test
	public void m_carrierDriftsAwayToTheRight() throws Exception {
		int carrier = firstOfType(35);
		GameWorld.gameState = 2;
		int start = Platform.objectX(entryOf(carrier));
		place(start - 60, 224, false);
		Platform.tick(1);
		// Data byte 4 becomes 1 once the player is near.
		assertEquals(1, LevelObjects.objectData[carrier + 4]);
		Platform.tick(80);
		// More than 64 pixels is more than two columns to the right of the start.
		assertTrue(Platform.objectX(entryOf(carrier)) > start + 64);
		GameWorld.gameState = 0;
	}

	/** Lem ducks while down is held and stands up again at his own height. */
	@Test
	public void n_duckingEndsAtTheCharactersOwnHeight() throws Exception {
		Platform.loadLevel(1);
		assertEquals(1, PlayerRef.character);
		GameWorld.gameState = 2;
		place(Platform.findGround(3) * 32 + 16, 224, false);
		GameWorld.downHeld = true;
		Platform.tick(2);
		// Ducking lowers lem from 51 to 39; 51 is his height in the table that
		// b_levelLoaderReadsEveryLevel checks.
		assertEquals(39, PlayerRef.height);
		GameWorld.downHeld = false;
		Platform.tick(2);
		assertEquals(51, PlayerRef.height);
		GameWorld.gameState = 0;
	}
}
