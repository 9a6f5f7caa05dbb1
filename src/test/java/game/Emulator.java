package game;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts a MIDlet in MicroEmulator's headless mode on a 240x298 screen, with the MIDlet's classes
 * from the test class path, and plays it through its Canvas as a player would: keys, taps, and
 * the frame it paints. MicroEmulator keeps one MIDlet per JVM, so each test class that starts one
 * runs in a JVM of its own (see the surefire settings in pom.xml).
 */
final class Emulator {

	interface Condition {
		boolean holds() throws Exception;
	}

	static void start(String midletClass) {
		// --usesystemclassloader makes MicroEmulator load the MIDlet from the test class path
		// instead of a JAR.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "298",
				midletClass });
	}

	/** Starts the MIDlet with the application properties of the given JAD file. */
	static void start(String midletClass, String jad) {
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "298",
				"--propertiesjad", jad, midletClass });
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		MIDlet midlet = midlet();
		// This is null until MicroEmulator has created the MIDlet.
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	/** Waits up to the given time for the condition; false if it never held. */
	static boolean waitUntil(long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			try {
				// A NullPointerException counts as "not yet", so a condition may read state that
				// the game has not built yet. Any other exception ends the wait.
				if (condition.holds()) return true;
			} catch (NullPointerException notYet) {
			}
			// The condition is checked once more after the deadline passes, so a zero wait still
			// tests it once.
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
	}

	private static void call(String name, Class[] types, Object[] args) throws Exception {
		// These Canvas methods are protected, which is why they are looked up on Canvas and made
		// accessible. invoke still dispatches to the game's override.
		Method method = Canvas.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(current(), args);
	}

	/** Presses and releases a key, with a pause so that the game loop sees it held. */
	static void press(int keyCode) throws Exception {
		Class[] types = { int.class };
		call("keyPressed", types, new Object[] { new Integer(keyCode) });
		// The 120 ms pauses give the game loop time to see the key down and then up.
		Thread.sleep(120);
		call("keyReleased", types, new Object[] { new Integer(keyCode) });
		Thread.sleep(120);
	}

	static void tap(int x, int y) throws Exception {
		Class[] types = { int.class, int.class };
		Object[] args = { new Integer(x), new Integer(y) };
		call("pointerPressed", types, args);
		Thread.sleep(120);
		call("pointerReleased", types, args);
		Thread.sleep(120);
	}

	/** Paints the current Canvas into an image and returns its ARGB pixels. */
	static int[] frame() throws Exception {
		Image image = Image.createImage(240, 298);
		Method paint = Canvas.class.getDeclaredMethod("paint", new Class[] { Graphics.class });
		paint.setAccessible(true);
		Displayable canvas = current();
		// Painting holds the canvas's monitor, so it cannot run at the same time as game code that
		// synchronizes on the same canvas.
		synchronized (canvas) {
			paint.invoke(canvas, new Object[] { image.getGraphics() });
		}
		int[] pixels = new int[240 * 298];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 298);
		return pixels;
	}
}
