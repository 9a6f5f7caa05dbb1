package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a MIDP system font in one of a few colours (styles).
 *
 * A *.ajofont file carries only what the system font does not know (bytes, tools/mkpacks.py
 * "font" writes them):
 *   0       face         Font.FACE_SYSTEM 0, FACE_MONOSPACE 32, FACE_PROPORTIONAL 64
 *   1       fontStyle    Font.STYLE_PLAIN 0, or the bits STYLE_BOLD 1, STYLE_ITALIC 2, STYLE_UNDERLINED 4
 *   2       size         Font.SIZE_SMALL 8, SIZE_MEDIUM 0, SIZE_LARGE 16
 *   3       lineGap      signed, pixels between two lines
 *   4       charSpacing  signed, pixels added after each character
 *   5       n            number of styles
 *   6..     n x 3 bytes  colour of style 0..n-1, 0xRRGGBB
 * Example, small bold, gap 2, white and yellow: 00 01 08 02 00 02 FF FF FF FF CC 00.
 * setStyle(i) then needs i < n.
 *
 * Wrapped text is a short[][] with one {start, end} pair per line: chars start..end-1 of the
 * text, without the space or '\n' where it broke.
 * Anchors and alignments are Graphics constants: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
 * BOTTOM 32.
 */
public final class TextRenderer {
	public int lineHeight;
	public int lineGap;
	public int charSpacing;
	private Font font;
	private int[] colors;
	private int style;

	public static TextRenderer load(byte[] data) {
		TextRenderer renderer = new TextRenderer();
		// The masks read the face, style and size bytes as unsigned, so a value such as 64 or a
		// combination of style bits reaches Font.getFont unchanged.
		renderer.font = Font.getFont(data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF);
		renderer.lineHeight = renderer.font.getHeight();
		// lineGap and charSpacing are read without a mask, so they are signed: a byte of 0xFE
		// gives -2.
		renderer.lineGap = data[3];
		renderer.charSpacing = data[4];
		renderer.colors = new int[data[5] & 0xFF];
		for (int i = 0; i < renderer.colors.length; i++) {
			// Each style takes three bytes, red first: FF CC 00 gives 0xFFCC00.
			renderer.colors[i] = (data[6 + i * 3] & 0xFF) << 16 | (data[7 + i * 3] & 0xFF) << 8 | (data[8 + i * 3] & 0xFF);
		}
		return renderer;
	}

	/** Picks the colour of the next draws. */
	public void setStyle(int style) {
		this.style = style;
	}

	public int charsWidth(char[] text) {
		return width(text, 0, text.length);
	}

	private int width(char[] text, int offset, int length) {
		int width = 0;
		for (int i = offset; i < offset + length; i++) {
			// Every character adds charSpacing, including the last one. With widths 5 and 6 and
			// spacing 1, "ab" measures 13.
			width += font.charWidth(text[i]) + charSpacing;
		}
		return width;
	}

	/**
	 * Breaks the text at '\n' and, where a line gets wider than width, at its last space (or
	 * inside a word that has no space before it).
	 */
	public short[][] wrapText(char[] text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length) {
			int end = start;
			int lineWidth = 0;
			int space = -1;
			while (end < text.length && text[end] != '\n') {
				if (text[end] == ' ') {
					space = end;
				}
				// The end > start test lets a line take at least one character even when that
				// character is wider than the box, so start always moves on. The candidate's own
				// charSpacing is not counted here.
				if (end > start && lineWidth + font.charWidth(text[end]) > width) {
					break;
				}
				lineWidth += font.charWidth(text[end]) + charSpacing;
				end++;
			}
			int next = end;
			if (end < text.length && text[end] == '\n') {
				next = end + 1;
			} else if (end < text.length && space > start) {
				end = space;
				next = space + 1;
			}
			// Offsets are stored as short, so they hold only up to 32767. Empty text gives no
			// lines, and a '\n' at the very end adds no empty line after it.
			lines.addElement(new short[] {(short) start, (short) end});
			start = next;
		}
		short[][] result = new short[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws lines first..first+count-1 (those that exist) from y down, each placed in x..x+width
	 * by the horizontal bits of align.
	 */
	public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int align, int first, int count) {
		// The caller's colour is put back at the end; the font set here is not.
		int color = g.getColor();
		g.setFont(font);
		g.setColor(colors[style]);
		for (int i = first; i < first + count && i < lines.length; i++) {
			int length = lines[i][1] - lines[i][0];
			int charX = x;
			if ((align & Graphics.HCENTER) != 0) {
				charX += (width - width(text, lines[i][0], length)) >> 1;
			} else if ((align & Graphics.RIGHT) != 0) {
				charX += width - width(text, lines[i][0], length);
			}
			for (int j = lines[i][0]; j < lines[i][1]; j++) {
				g.drawChar(text[j], charX, y, Graphics.TOP | Graphics.LEFT);
				charX += font.charWidth(text[j]) + charSpacing;
			}
			y += lineHeight + lineGap;
		}
		g.setColor(color);
	}

	/** Draws wrapped lines as one block, placed in the box by anchor. */
	public void drawWrapped(Graphics g, char[] text, int x, int y, int width, int height, int anchor, short[][] lines) {
		// Every line but the last adds lineGap. Three lines of height 20 with gap 2 give 3 * 22 -
		// 2 = 64. With no lines the block is -lineGap high.
		int blockHeight = lines.length * (lineHeight + lineGap) - lineGap;
		if ((anchor & Graphics.VCENTER) != 0) {
			y += (height - blockHeight) >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += height - blockHeight;
		}
		drawLines(g, text, lines, x, y, width, anchor, 0, lines.length);
	}

	/** Wraps the text to the box width and draws it in the box by anchor. */
	public void drawText(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
		drawWrapped(g, text, x, y, width, height, anchor, wrapText(text, width));
	}

	public void drawText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
		drawText(g, text.toCharArray(), x, y, width, height, anchor);
	}

	/** Draws one line with its anchor point at x, y, as Graphics.drawString does. */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		char[] chars = text.toCharArray();
		if ((anchor & Graphics.VCENTER) != 0) {
			// VCENTER raises the line by half its height, so y is the middle of the text.
			y -= lineHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineHeight;
		}
		// With a width of 0, HCENTER centres the line on x and RIGHT ends it at x, the way
		// Graphics.drawString treats the anchor.
		drawLines(g, chars, new short[][] {{0, (short) chars.length}}, x, y, 0, anchor, 0, 1);
	}
}
