package game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sheets in the run-mode layout of tools/mkplatform.py (with format 1 for two-byte values), read
 * and drawn by SpriteSheet. Drawing needs MicroEmulator's device, so the platform game is started
 * first.
 */
public class SpriteSheetTest {

	/**
	 * Opaque red in the ARGB form that getRGB returns.
	 */
	static final int RED = 0xFFFF0000;

	@BeforeClass
	public static void startDevice() throws Exception {
		Platform.start();
		// The language menu shows that the device is up before any drawing starts.
		assertTrue(Platform.waitMenu("LANGUAGE"));
	}

	private static void value(DataOutputStream out, boolean wide, int v) throws Exception {
		if (wide) out.writeShort(v);
		else out.writeByte(v);
	}

	/**
	 * A sheet of frames {width, height, colour index} (0 black, 1 red), one sequence of entries
	 * {frame, x, y} and one animation of that sequence.
	 */
	static byte[] sheet(boolean wide, int[][] frames, int[][] sequence) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeByte(wide ? 1 : 0);
		out.writeShort(frames.length);
		for (int i = 0; i < frames.length; i++) {
			value(out, wide, frames[i][0]);
			value(out, wide, frames[i][1]);
		}
		out.writeByte(1); // one palette of two colours, runs of up to 32
		out.writeByte(2);
		out.writeByte(5);
		out.writeShort(0xF000);
		out.writeShort(0xFF00);
		ByteArrayOutputStream runs = new ByteArrayOutputStream();
		int[] starts = new int[frames.length];
		for (int i = 0; i < frames.length; i++) {
			starts[i] = runs.size();
			for (int left = frames[i][0] * frames[i][1]; left > 0; left -= 32) {
				// A run byte holds the length minus one in its top 5 bits and the colour index in
				// its low 3; for example, 32 red pixels give 31 << 3 | 1 = 249.
				runs.write(Math.min(32, left) - 1 << 3 | frames[i][2]);
			}
		}
		out.writeInt(runs.size());
		for (int i = 0; i < starts.length; i++) out.writeInt(starts[i]);
		out.write(runs.toByteArray());
		out.writeShort(1);
		out.writeShort(sequence.length);
		for (int i = 0; i < sequence.length; i++) {
			for (int k = 0; k < 3; k++) value(out, wide, sequence[i][k]);
		}
		out.writeShort(1);
		out.writeShort(1);
		out.write(new byte[] { 0, 10, 0 });
		return bytes.toByteArray();
	}

	/** Draws the sheet's sequence at (10, 10) on a black image and returns the image's pixels. */
	private static int[] draw(SpriteSheet sheet) {
		Image image = Image.createImage(240, 240);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 240);
		sheet.drawSequence(g, 0, 10, 10, 0);
		int[] pixels = new int[240 * 240];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 240);
		return pixels;
	}

	/** Two-byte sizes and offsets keep their low byte when it is 0x80 or more. */
	@Test
	public void wideValuesReadWhole() throws Exception {
		SpriteSheet sheet = new SpriteSheet(sheet(true, new int[][] { { 128, 2, 1 } },
				new int[][] { { 0, 0, -3 }, { 0, 200, 0 } }), -1, false);
		assertEquals(128, sheet.getFrameWidth(0));
		assertEquals(328, sheet.getSequenceWidth(0));
		assertEquals(5, sheet.getSequenceHeight(0));
	}

	/** A one-byte sequence entry names frames 128 to 255 too. */
	@Test
	public void sequenceDrawsFramesPast127() throws Exception {
		int[][] frames = new int[129][];
		// All frames are black except frame 128, so red appears only if the right frame is drawn.
		for (int i = 0; i < frames.length; i++) frames[i] = new int[] { 1, 1, i == 128 ? 1 : 0 };
		int[] pixels = draw(new SpriteSheet(sheet(false, frames, new int[][] { { 128, 0, 0 } }), -1, false));
		assertEquals(RED, pixels[10 * 240 + 10]);
	}

	/** A shared sheet whose frame is larger than the shared pool still decodes and draws it. */
	@Test
	public void sharedSheetDrawsAFrameLargerThanThePool() throws Exception {
		int[] pixels = draw(new SpriteSheet(sheet(false, new int[][] { { 130, 130, 1 } }, new int[][] { { 0, 0, 0 } }), -1, true));
		// The 130-pixel frame drawn at (10, 10) reaches up to pixel 139 in both directions.
		assertEquals(RED, pixels[10 * 240 + 10]);
		assertEquals(RED, pixels[139 * 240 + 139]);
	}
}
