package game;

import java.util.Random;

/** Random numbers for the racing game: traffic kinds and spawns, the menu's scrolling layers. */
public final class AssetCache {
	private static final Random random = new Random();

	/** A random int from min to max, both included. */
	public static int randomRange(int min, int max) {
		// Needs max >= min: randomRange(3, 5) returns 3, 4 or 5.
		return min + random.nextInt(max - min + 1);
	}
}
