package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

/**
 * Canvas for the menu screens. Layout uses fixed coordinates: width 240, a content area ending at
 * y 298, and softkey labels centred on y 289. Most state is static and shared by every instance.
 */
public final class GameDisplay extends Canvas {
	private static int[] values = new int[165];
	public static int softkeyHeight;
	private static byte menuState;
	private static boolean visible;
	private int[] ringDiameters = new int[2];
	private int[] echoDiameters = new int[2];
	private static int centerX;
	private static int centerY;
	private static long ringStartTime;
	private static int counter;
	private static int limit;
	private static int ringColor;
	private static int offsetX;
	private static int offsetY;
	private static String[] texts;
	public static TextRenderer menuFont;
	public static TextRenderer softkeyFont;
	private static Image backgroundImage;
	private static Image logoImage;
	private static Image groundImage;
	private static int groundHeight;
	private static Image layerImage1;
	private static Image layerImage2;
	private static Image layerImage3;
	public static Image bandImage;
	private short[] itemIds;
	private static int layer1X;
	private static int layer2X;
	private static int layer3X;
	private int listMargin = 8;
	private int extraMargin = 12;
	private int listType;
	private int listX;
	private int listY;
	private int listWidth;
	private int listHeight;
	private int[] itemHeights;
	private int contentHeight;
	private int itemSpacing;
	private short[] extraItems;
	private int scrollMode;
	private int lastDirection = -1;
	private long lastScrollTime;
	private boolean scrollable;
	private boolean listActive;
	private int selectedIndex;
	private int firstVisible;
	private int lastVisible;
	/**
	 * Y of item 0 on screen; it lies above listY when scrolled. -1 tells initList to compute it.
	 */
	private int scrollOffset = -1;
	public static long frameTime;
	private static boolean keepSelection;
	private boolean[] pressedKeys = {false, false, false, false};

	// Draws the expanding rings around the center point, fading with elapsed time.
	private void drawRings(Graphics g, int ring, long time, int fade) {
		// Darkening grows by 320 per 400 ms, so 200 ms after ringStartTime, with fade 0, every
		// channel drops by 170.
		int shade = (int) (320L * (time - GameDisplay.ringStartTime) / 400L) + 10 + fade;
		g.setColor(adjustColor(GameDisplay.ringColor, -shade));
		for (int pass = 0; pass < 1; pass++) {
			// The box is diameter + 2 and starts radius + 1 left and above, keeping the arc
			// centred on the centre plus offset. A diameter of 40 gives a 42-pixel box starting 21
			// to the left.
			g.drawArc(GameDisplay.centerX + GameDisplay.offsetX - (this.ringDiameters[ring] >> 1) - 1, GameDisplay.centerY + GameDisplay.offsetY - (this.ringDiameters[ring] >> 1) - 1, this.ringDiameters[ring] + 2, this.ringDiameters[ring] + 2, 0, 360);
		}
		if (this.echoDiameters[ring] > 0) {
			// Before 150 ms the time term is negative. At 50 ms with fade 0 the shade is -125, so
			// the echo is lightened by 125 per channel, clamped at 255.
			int echoShade = (int) (350L * (time - GameDisplay.ringStartTime - 150L) / 200L) + 50 + fade;
			g.setColor(adjustColor(GameDisplay.ringColor, -echoShade));
			for (int pass = 0; pass < 1; pass++) {
				g.drawArc(GameDisplay.centerX + GameDisplay.offsetX - (this.echoDiameters[ring] >> 1) - 1, GameDisplay.centerY + GameDisplay.offsetY - (this.echoDiameters[ring] >> 1) - 1, this.echoDiameters[ring] + 2, this.echoDiameters[ring] + 2, 0, 360);
			}
		}
	}

	// Adds delta to each RGB channel, clamped to 0..255; alpha is kept.
	private static int adjustColor(int color, int delta) {
		// The same delta goes to all three bytes, so byte order does not change the result.
		// 0x808080 with delta -100 gives 0x1C1C1C, and with -170 gives 0.
		final int red = (color & 255) + delta;
		final int green = ((color & 65280) >> 8) + delta;
		final int blue = ((color & 16711680) >> 16) + delta;
		// The shift sign-extends when the top bit is set; masking with 255 on repacking drops the
		// extension.
		int alpha = (color & -16777216) >> 24;
		int result = red > 255 ? 255 : red;
		final int redClamped = result < 0 ? 0 : result;
		final int greenCapped = green < 255 ? green : 255;
		final int greenClamped = greenCapped < 0 ? 0 : greenCapped;
		final int blueCapped = (blue < 255) ? blue : 255;
		final int blueClamped = (blueCapped < 0) ? 0 : blueCapped;
		result = ((alpha & 255) << 24 | (0xFF & blueClamped) << 16 | (0xFF & greenClamped) << 8 | (0xFF & redClamped));
		return result;
	}

	public static void drawBackground(Graphics g, boolean showLogo) {
		g.drawImage(GameDisplay.backgroundImage, 0, 0, 20);
		// The clip stays set on return, so later drawing on g stays within y 0..297 until the
		// caller changes it.
		g.setClip(0, 0, 240, 298);

		// Scrolling layers restart at random once they have left the screen.
		if (GameDisplay.layer1X <= -480) {
			if (Utils.randomInt(0, 50) == 1)
				GameDisplay.layer1X = 480;
		} else GameDisplay.layer1X -= 7;
		if (GameDisplay.layer3X <= -480) {
			if (Utils.randomInt(0, 50) == 5)
				GameDisplay.layer3X = 480;
		} else GameDisplay.layer3X -= 7;
		if (GameDisplay.layer2X >= 480) {
			if (Utils.randomInt(0, 50) == 7)
				GameDisplay.layer2X = -596;
		} else GameDisplay.layer2X += 7;
		g.drawImage(GameDisplay.layerImage1, GameDisplay.layer1X, 232, 20);
		g.drawImage(GameDisplay.layerImage2, GameDisplay.layer2X, 235, 20);
		g.drawImage(GameDisplay.layerImage3, GameDisplay.layer3X, 241, 20);
		// Anchor 20 is TOP|LEFT, placing the ground's bottom edge at y 298. The layers are drawn
		// first, so they sit behind the ground, with the logo and bands on top.
		g.drawImage(GameDisplay.groundImage, 0, 298 - GameDisplay.groundHeight, 20);
		if (showLogo) {
			g.drawImage(GameDisplay.logoImage, 6, 30, 20);
		}
		g.drawImage(GameDisplay.bandImage, 0, 0, 20);
		// Anchor 36 is BOTTOM|LEFT, so the same band ends at y 298. The two lines mark the inner
		// edges of both bands.
		g.drawImage(GameDisplay.bandImage, 0, 298, 36);
		g.drawLine(0, GameDisplay.bandImage.getHeight(), 240, GameDisplay.bandImage.getHeight());
		g.drawLine(0, 298 - GameDisplay.bandImage.getHeight(), 240, 298 - GameDisplay.bandImage.getHeight());
	}

	// Draws the softkey labels selected by the bits of flags.
	public static void drawSoftkeys(Graphics g, int flags) {
		TextRenderer font;
		(font = GameDisplay.softkeyFont).setStyle(0);
		final String leftSuffix = "";
		final String rightSuffix = "";
		// Bit 0x1 hides the left label, which otherwise shows only with 0x20. One right label at
		// most is drawn, chosen in the order 0x2, 0x4, 0x8, 0x10, 0x40. Anchors 6 and 10 are LEFT
		// and RIGHT with VCENTER, and texts must hold at least 54 entries.
		if ((flags & 0x1) != 0x1) {
			if ((flags & 0x20) == 0x20) {
				font.drawString(g, new StringBuffer().append(GameDisplay.texts[24]).append(leftSuffix).toString(), 2, 289, 6);
			}
		}
		if ((flags & 0x2) == 0x2) {
			font.drawString(g, new StringBuffer().append(GameDisplay.texts[51]).append(rightSuffix).toString(), 238, 289, 10);
		} else if ((flags & 0x4) == 0x4) {
			font.drawString(g, new StringBuffer().append(GameDisplay.texts[52]).append(rightSuffix).toString(), 238, 289, 10);
		} else if ((flags & 0x8) == 0x8) {
			font.drawString(g, new StringBuffer().append(GameDisplay.texts[53]).append(rightSuffix).toString(), 238, 289, 10);
		} else if ((flags & 0x10) == 0x10) {
			font.drawString(g, new StringBuffer().append(GameDisplay.texts[17]).append(rightSuffix).toString(), 238, 289, 10);
		} else if ((flags & 0x40) == 0x40) {
			font.drawString(g, new StringBuffer().append(GameDisplay.texts[25]).append(rightSuffix).toString(), 238, 289, 10);
		}
	}

	private void initList(int type, int[] bounds, int count, int height, int spacing, boolean fitRows, int mode, short[] extra) {
		// keepSelection keeps the current selectedIndex across a rebuild; otherwise the selection
		// resets to 0. An offset of -1 lets the full initList place the list.
		if (GameDisplay.keepSelection) {
			this.initList(type, bounds, count, height, spacing, fitRows, mode, this.selectedIndex, -1, null);
		} else {
			this.initList(type, bounds, count, height, spacing, fitRows, mode, 0, -1, null);
		}
	}

	private void initList(int type, int[] bounds, int count, int height, int spacing, boolean fitRows, int mode, int selected, int offset, short[] extra) {
		final int[] heights = new int[count];
		for (int i = 0; i < heights.length; ++i) {
			heights[i] = height;
		}
		this.initList(type, bounds, heights, spacing, fitRows, mode, selected, offset, extra);
	}

	private void initList(int type, int[] bounds, int[] heights, int spacing, boolean fitRows, int mode, short[] extra) {
		this.initList(type, bounds, heights, spacing, false, 1, 0, -1, null);
	}

	private void initList(int type, int[] bounds, int[] heights, int spacing, boolean fitRows, int mode, int selected, int offset, short[] extra) {
		this.listType = type;
		this.listX = bounds[0];
		// The margin takes 8 from the top and bottom, and extra items take 12 more from each side.
		// A bounds height of 200 leaves 184, or 160 with extra items.
		this.listY = bounds[1] + this.listMargin;
		this.listWidth = bounds[2];
		this.listHeight = bounds[3] - (this.listMargin << 1);
		this.extraItems = extra;
		if (this.extraItems != null) {
			this.listY += this.extraMargin;
			this.listHeight -= this.extraMargin << 1;
		}
		this.itemHeights = heights;
		this.itemSpacing = spacing;
		this.scrollMode = mode;
		this.listActive = true;
		if (this.scrollMode == 1) {
			this.listActive = true;
		}
		this.selectedIndex = selected;
		this.firstVisible = 0;
		this.scrollOffset = offset;
		this.scrollable = true;
		// heightUpTo never adds spacing after the last item, so this is all heights plus (n - 1)
		// spacings. Five rows of 30 with spacing 4 give 166.
		this.contentHeight = this.heightUpTo(heights.length - 1, true);
		int uniform = 1;
		// heights must hold at least one entry; a count of 0 throws here.
		int firstHeight = heights[0];
		for (int j = 1; j < heights.length && uniform != 0; ++j) {
			if (firstHeight != heights[j]) {
				uniform = 0;
			}
		}
		if (this.contentHeight <= this.listHeight) {
			// Everything fits: center the items and disable scrolling.
			this.scrollOffset = this.listY + (this.listHeight - this.contentHeight >> 1);
			this.scrollable = false;
		} else {
			if (fitRows && uniform != 0) {
				// Shrink the list to a whole number of rows and center it.
				final int rows = this.listHeight / (heights[0] + spacing);
				final int rowsHeight = rows * (heights[0] + spacing);
				final int fitHeight = (rowsHeight + heights[0] <= this.listHeight) ? (rowsHeight + heights[0]) : (rowsHeight - spacing);
				this.listY += this.listHeight - fitHeight >> 1;
				this.listHeight = fitHeight;
			}
			// firstVisible is 0 here, so heightUpTo(-1, true) is 0 and item 0 starts at listY.
			if (this.scrollOffset == -1) {
				this.scrollOffset = this.listY - this.heightUpTo(this.firstVisible - 1, true);
			}
		}
		this.updateVisibleRange();
		this.buildItems();
	}

	private void updateVisibleRange() {
		// firstVisible is the first item whose bottom passes listY, and lastVisible the last item
		// whose top lies above the list bottom. firstVisible stays -1 if every item ends above
		// listY.
		this.firstVisible = -1;
		this.lastVisible = this.itemHeights.length - 1;
		int y = this.scrollOffset;
		for (int i = 0; i < this.itemHeights.length; ++i) {
			if (this.firstVisible == -1 && y + this.itemHeights[i] > this.listY) {
				this.firstVisible = i;
			}
			if (y >= this.listY + this.listHeight) {
				this.lastVisible = i - 1;
				return;
			}
			y += this.itemHeights[i] + this.itemSpacing;
		}
	}

	// Total height of the items 0..index, with spacing between them (and after the last if trailingSpacing).
	private int heightUpTo(final int index, final boolean trailingSpacing) {
		int total = 0;
		for (int i = 0; i <= index && i < this.itemHeights.length; ++i) {
			total += this.itemHeights[i];
			if (i < this.itemHeights.length - 1 && (i < index || trailingSpacing)) {
				total += this.itemSpacing;
			}
		}
		return total;
	}

	private void buildItems() {
		clearItems();
		addItem(180, 298 - GameDisplay.softkeyHeight, 120, GameDisplay.softkeyHeight, 1, 1, -1, -1, -1, -1, -1);
		addItem(0, this.listY, this.listWidth, this.listHeight, 34, 1, -1, -1, -1, -1, 0);
		addItem(0, this.listY, this.listWidth, this.listHeight, 35, 1, -1, -1, -1, -1, 1);
		for (int i = 0; i < this.itemIds.length; ++i) {
			// In menuState 3 the labels come from Mid.languageNames and the item id itself is
			// passed on. In other states, ids without a case add no item.
			if (GameDisplay.menuState == 3) {
				// The box is the text width plus 10, centred on x 120, so text 80 wide gives x 75
				// and width 90. Row y multiplies the index by this row's own height, which matches
				// heightUpTo only when all rows are equal.
				addItem(120 - (10 + GameDisplay.menuFont.charsWidth(Mid.languageNames[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
						10 + GameDisplay.menuFont.charsWidth(Mid.languageNames[this.itemIds[i]].toCharArray()), this.itemHeights[i], 31, 1, -1, -1, -1, this.itemIds[i], -1);
			} else {
				switch (this.itemIds[i]) {
					case 11: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 21, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 12: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 2, 5, 0, -1, -1);
						break;
					}
					case 13: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 7, 5, 0, -1, -1);
						break;
					}
					case 14: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 27, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 15: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 6, 5, 0, -1, -1);
						break;
					}
					case 16: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 15, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 17: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 30, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 18: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 22, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 19: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 23, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 22: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 3, 5, 0, -1, -1);
						break;
					}
					case 23: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 5, 5, 0, -1, -1);
						break;
					}
					case 26: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 20, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 28: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 18, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 29: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 19, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 30: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 13, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 31: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 14, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 32: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 9, 5, 0, -1, -1);
						break;
					}
					case 33: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 8, 1, 10, 5, 0, -1, -1);
						break;
					}
					case 46: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 24, 1, -1, -1, -1, -1, -1);
						break;
					}
					// Here 240 minus the width is halved instead, so the text is centred and the
					// box's extra 10 pixels hang to the right. Text 80 wide gives x 80 and width
					// 90.
					case 47: {
						addItem(240 - GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 11, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 48: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 26, 1, -1, -1, -1, -1, -1);
						break;
					}
					case 49: {
						addItem(120 - (10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()) >> 1), this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing,
								10 + GameDisplay.menuFont.charsWidth(GameDisplay.texts[this.itemIds[i]].toCharArray()), this.itemHeights[i], 25, 1, -1, -1, -1, -1, -1);
						break;
					}
					default:
						break;
				}
			}
		}
	}

	// Moves the selection (mode 0) or the view (mode 1); direction 0 is down, 1 is up.
	private void scroll(int direction) {
		// Time and direction are recorded before any early return, so they change even when
		// nothing moves.
		this.lastScrollTime = GameDisplay.frameTime;
		this.lastDirection = direction;
		if (this.scrollMode == 0) {
			if (this.lastDirection == 0) {
				this.selectedIndex = (this.selectedIndex + 1) % this.itemHeights.length;
				if (!this.scrollable) {
					return;
				}
				// The view stays put while the selection is above the second-to-last visible row,
				// or while the last visible row already ends inside the list. Otherwise, including
				// the wrap to 0, lastVisible becomes the row after the selection, clamped to the
				// last index, leaving one row of look-ahead below it.
				if (this.selectedIndex != 0 && (this.contentHeight <= this.listHeight || this.selectedIndex < this.lastVisible)) {
					if (this.selectedIndex < this.lastVisible - 1 || this.scrollOffset + this.heightUpTo(this.lastVisible, false) <= this.listY + this.listHeight) {
						return;
					}
				} else {
					this.lastVisible = this.selectedIndex + 1;
					if (this.lastVisible > this.itemHeights.length - 1) {
						this.lastVisible = this.itemHeights.length - 1;
					}
				}
				// This aligns the bottom of lastVisible with the list bottom, then pulls the view
				// down so the selected row's top is not above listY. Item 0 is never left below
				// listY, so a wrap to 0 returns the view to the top.
				this.scrollOffset = this.listY + this.listHeight - this.heightUpTo(this.lastVisible, false);
				int offset = this.heightUpTo(this.selectedIndex - 1, true);
				if (this.scrollOffset + offset < this.listY) {
					this.scrollOffset = this.listY - offset;
				}
				if (this.scrollOffset > this.listY) {
					this.scrollOffset = this.listY;
				}
			} else if (this.lastDirection == 1) {
				// Adding the length first keeps the remainder non-negative, so up wraps from 0 to
				// the last item.
				this.selectedIndex = (this.selectedIndex + this.itemHeights.length - 1) % this.itemHeights.length;
				if (!this.scrollable) {
					return;
				}
				// After the wrap to the last row, this walks back from the list bottom until the
				// rows fill the height. The clamp below then sets the selected row's bottom on the
				// list bottom.
				if (this.selectedIndex == this.itemHeights.length - 1) {
					int y = this.listY + this.listHeight;
					this.firstVisible = this.selectedIndex;
					while (y > this.listY && this.firstVisible >= 0) {
						y -= this.itemHeights[this.firstVisible] + this.itemSpacing;
						this.firstVisible--;
					}
				} else if (this.contentHeight > this.listHeight && this.selectedIndex <= this.firstVisible) {
					this.firstVisible = this.selectedIndex - 1;
					if (this.firstVisible < 0) {
						this.firstVisible = 0;
					}
				} else if (this.selectedIndex != this.firstVisible + 1 || this.scrollOffset + this.heightUpTo(this.firstVisible - 1, false) >= this.listY) {
					return;
				}
				this.scrollOffset = this.listY - this.heightUpTo(this.firstVisible - 1, true);
				int offset = this.heightUpTo(this.selectedIndex, false);
				if (this.scrollOffset + offset > this.listY + this.listHeight) {
					this.scrollOffset = this.listY + this.listHeight - offset;
				}
				if (this.scrollOffset + this.contentHeight < this.listY + this.listHeight) {
					this.scrollOffset = this.listY;
				}
			}
		} else if (this.scrollMode == 1) {
			// List type 2 never scrolls in view mode.
			if (this.listType == 2) {
				return;
			}
			if (!this.scrollable) {
				return;
			}
			if (this.lastDirection == 0) {
				// View mode moves 16 pixels per step. Down stops when the content bottom meets the
				// list bottom: with listY 40, listHeight 160 and contentHeight 300, offsets go
				// down to -100.
				this.scrollOffset -= 16;
				if (this.scrollOffset + this.contentHeight < this.listY + this.listHeight) {
					this.scrollOffset = this.listY + this.listHeight - this.contentHeight;
				}
			} else if (this.lastDirection == 1) {
				this.scrollOffset += 16;
				if (this.scrollOffset > this.listY) {
					this.scrollOffset = this.listY;
				}
			}
		}
		this.updateVisibleRange();
	}
}
