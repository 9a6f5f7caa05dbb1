package game;

import javax.microedition.lcdui.Graphics;

// A full-screen overlay view for reading / selecting text.

public final class ReaderView {
	public GameWorld		  canvas;
	public int mode = 0;
	public int layout = 0;
	public TextRenderer   textRenderer;
	public char[]   text    = new char[0];
	public short[][] lines;
	public char[]   title   = new char[0];
	public int    textMarginX    = 0;
	public int    headerHeight   = 0;
	public int    viewWidth      = 0;
	public int    viewHeight     = 0;
	public int    textTop        = 0;
	public int    textBottom     = 0;
	public int    arrowWidth     = 0;
	public int    arrowHeight    = 0;
	public int    textX          = 0;
	public int    textY          = 0;
	public int    textWidth      = 0;
	public int    textHeight     = 0;
	public int    statusY        = 0;
	public int	   flags;
	public static int scrollDirection = -1;
	private boolean running;
	public int result = 0;
	public boolean paginated = false;
	public int scrollOffset = 0; // pixels scrolled down from top
	public int linesPerPage = 0; // how many lines fit on one screen

	private ReaderView(int mode, int layout, char[] text, char[] title, TextRenderer renderer, GameWorld canvas, int flags) {
		this.mode = mode;
		this.layout = layout;
		this.text = text;
		this.title = title;

		this.flags  = (byte)flags;

		this.textRenderer   = renderer;
		this.canvas      = canvas;

		switch (layout) {
		case 0:
			this.textMarginX   = 0;
			this.headerHeight  = 0;
			this.viewWidth     = 240 - (textMarginX * 2);
			this.viewHeight    = 298 - headerHeight - 20;
			break;

		case 1:
		case 2:
			this.textMarginX   = 0;
			this.headerHeight  = 24;
			break;

		case 3:
			this.textMarginX   = 0;
			this.headerHeight  = GameWorld.panelTop;
			break;
		case 4:
			this.textMarginX   = 0;
			this.headerHeight  = 24;

			if (mode == 4) {
				GameWorld.bannerX      = 114;
				GameWorld.bannerY      = 74;
				GameWorld.bannerWidth  = 114;
				GameWorld.bannerHeight = 224;
			}


			break;
		}

		this.viewWidth     = 240 - (textMarginX * 2);
		this.viewHeight    = 298 - headerHeight - 20;
		if (layout == 3) {
			viewHeight = GameWorld.panelBottom - GameWorld.panelTop;
		}

		this.textTop        = headerHeight + 2;
		this.textBottom     = headerHeight + viewHeight - 2;
		this.arrowHeight    = 5;
		this.arrowWidth     = (arrowHeight * 2);
		this.textX          = textMarginX + 2;
		this.textY          = textTop + arrowHeight + 2;
		this.textWidth      = viewWidth - 4;
		this.textHeight     = viewHeight - 4 - (arrowHeight * 2) - 4;

		lines = renderer.wrapText(text, textWidth);

		int contentHeight = (lines.length * (textRenderer.lineHeight + textRenderer.lineGap)) - textRenderer.lineGap;
		scrollDirection = -1;
		if (contentHeight > textHeight) paginated = true;
		linesPerPage = textHeight / (textRenderer.lineHeight + textRenderer.lineGap);

		switch (layout) {
		case 2:
			textY += (textHeight - contentHeight - 16 - 8) >> 1;
			statusY = textY + contentHeight + 8;
        	break;
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 298);
		if (layout == 0) {
			g.setColor(0x000000);

			if (mode == 5) {
				g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			} else {
				g.fillRect(0, 0, 240, 298);
			}
		} else if (layout == 3) {
			GameWorld.drawPanel(g);
		} else {
			GameWorld.drawPanel(g, layout == 4);
		}
		// draw title
		if (title != null && !title.equals("")) {
			GameWorld.textRenderer.setStyle(1);
			GameWorld.textRenderer.drawText(g, title, 0, 4, 240, 20, Graphics.HCENTER|Graphics.VCENTER);
			GameWorld.textRenderer.setStyle(0);
		}

		g.setClip(textX, textY, textWidth, textHeight);
		if (mode == 1) {
			textRenderer.setStyle(1);
		}

		switch (mode) {
		case 0:
		case 1:
		case 2:
			if (paginated) {
				textRenderer.drawLines(g, text, lines, textX, textY-(scrollOffset % (textRenderer.lineHeight+textRenderer.lineGap)), textWidth, 1, scrollOffset / (textRenderer.lineHeight+textRenderer.lineGap), linesPerPage+1);
			} else {
				textRenderer.drawText(g, text, textX, textY, textWidth, textHeight, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		case 5: {
			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			textRenderer.drawLines(g, text, lines, textX, textY+2-(scrollOffset % (textRenderer.lineHeight+textRenderer.lineGap)), canvas.getWidth(), 1, scrollOffset / (textRenderer.lineHeight+textRenderer.lineGap), linesPerPage+2);
		}
		break;
		case 3:
			textRenderer.drawText(g, text, textX, textY, textWidth, textHeight, Graphics.HCENTER | Graphics.TOP);
			break;

		case 4:
			paintHighScores(g);
			break;
		}

		if (mode == 1) {
			textRenderer.setStyle(0);
		}
		g.setClip(0, 0, 240, 298);
		switch (mode) {
		case 3: {
			g.drawRect(4, statusY, 231, 15);
			textRenderer.drawText(g, GameWorld.keyBuffer.textBuffer.toString(), 4, statusY, 232, 16, Graphics.HCENTER | Graphics.VCENTER);
		}
			break;
		}
		if (paginated) {
			g.setColor(0x000000);
			for (int i = 0; i < arrowHeight; i++) {
				// up arrow
				int arrowTipWidth = arrowWidth-(i*2);
				int arrowTipX = (240-arrowTipWidth)>>1;
				if (scrollOffset > 0) g.drawLine(arrowTipX, textTop + arrowHeight-i-1, arrowTipX + arrowTipWidth-1, textTop + arrowHeight-i-1);
				int savedQ = (lines.length - linesPerPage) * (textRenderer.lineHeight+textRenderer.lineGap);
				if (scrollOffset < savedQ) g.drawLine(arrowTipX, textBottom - arrowHeight + i, arrowTipX + arrowTipWidth-1, textBottom - arrowHeight + i);
			}
		}
		if (mode != 2 && mode != 5) {
			GameWorld.drawOverlay(g, flags);
		}
	}

	private static void paintHighScores(Graphics g) {
		int y = 99;
		GameWorld.textRenderer.setStyle(1);
		for (int i = 0; i < GameWorld.highScores.length; i++) {
			if (PlayerRef.highlightedScore == GameWorld.highScores[i]) {
				GameWorld.textRenderer.setStyle(2);
			}
			GameWorld.textRenderer.drawString(g, (i+1) + ".", 17, y, Graphics.LEFT | Graphics.TOP);
			GameWorld.textRenderer.drawString(g, "" + GameWorld.highScores[i], 223, y, Graphics.RIGHT | Graphics.TOP);
			y += 25;
			if (PlayerRef.highlightedScore == GameWorld.highScores[i]) {
				GameWorld.textRenderer.setStyle(1);
			}
		}
		GameWorld.textRenderer.setStyle(0);
	}

	public static int showScreen(int mode, int layout, char[] text, char[] title, TextRenderer renderer, GameWorld canvas, int flags) {
		canvas.currentView = new ReaderView(mode, layout, text, title, renderer, canvas, flags);
		canvas.currentView.runLoop();
		int result = canvas.currentView.result;
		canvas.currentView = null;
		System.gc();
		return result;
	}

	private void updateStatus() {
		if (paginated) {
			if (scrollDirection == 1) {
				scrollUp();
			}
			else if (scrollDirection == 2) {
				scrollDown();
			}
		}
		switch (mode) {
		case 3:
			if (GameWorld.keyBuffer.textBuffer.length() == 0) {
				flags = 4;
			} else if (GameWorld.keyBuffer.textBuffer.length() < 3) {
				flags = 8;
			} else if (GameWorld.keyBuffer.textBuffer.length() >= 3) {
				flags = 9;
			}
			break;
		}
	}

	// keys 2 and 8 scroll the text, key 5 confirms
	private void handleKeys() {
		if (GameWorld.keyBuffer == null) return;
		while(GameWorld.keyBuffer.hasKeys) {
			scrollDirection = -1;
			char keyCode = GameWorld.keyBuffer.nextKey();
			switch(GameWorld.keyBuffer.lastAction) {
				case 0:
					switch (keyCode) {
						case '\u0001':
							switch(mode) {
								case 0: {
									if ((flags & 4) ==  4) running = false;
								}
								break;
								case 1:
									result = 2;
									running = false;
									break;
								case 3: {
									deleteChar();
								}
								break;
									
							}
							break;
						case '\0':
						case '\u0002':
						case '5':
							switch(mode) {
								case 0:
								case 3:
								case 4:
									if ((flags & 1) ==  1) running = false;
									break;
								case 1:
									result = 1;
									running = false;
									break;	
							}
							break;
						case '\u0005':
						case '2':
							if (paginated) {
								scrollDirection = 1;
								scrollUp();
							}				
							break;
						case '\u0006':
						case '8':
							if (paginated) {
								scrollDirection = 2;
								scrollDown();
							}
							break;
						case '\t':
							if (mode == 3) {
								deleteChar();
							}
							break;
					}
				break;
				case 1:
		        	scrollDirection = -1;
		        	break;
			}
		}
		GameWorld.keyBuffer.lastAction = -100;
	}

	private void clampScroll() {
		if (scrollOffset >= (lines.length - linesPerPage) * (textRenderer.lineHeight+textRenderer.lineGap)) {
			scrollOffset = (lines.length - linesPerPage) * (textRenderer.lineHeight+textRenderer.lineGap);
		}
		if (scrollOffset < 0) scrollOffset = 0;
	}

	private void handlePointer() {
		if (canvas.scrollActive) {
			if (canvas.currentPos > 267) {
				if (canvas.pointerPhase == 2) {
					if (canvas.pointerX < 120) {
						switch (mode) {
							case 0:
							case 3:
								if ((flags & 1) ==  1) running = false;
								break;
							case 1:
							case 2:
							case 4:
							case 5:
								result = 1;
								running = false;
								break;
						}
					}
					else {
						switch(mode) {
							case 0: {
								if ((flags & 4) ==  4) running = false;
							}
							break;
							case 1:
								result = 2;
								running = false;
								break;
							case 3: {
								deleteChar();
							}
							break;
						}
					}
					canvas.endScroll();
				}
			} else if (canvas.lastPos>=0&&canvas.currentPos>=0) {
				scrollOffset += canvas.lastPos-canvas.currentPos;
				canvas.lastPos = canvas.currentPos;
				clampScroll();
			}
		}
	}


	private void deleteChar() {
		if (GameWorld.keyBuffer.textBuffer.length() > 0) {
			GameWorld.keyBuffer.textBuffer.deleteCharAt(GameWorld.keyBuffer.textBuffer.length() - 1);
		} else running = false;
	}

	private void scrollDown() {
		scrollOffset += 2;
		if (scrollOffset >= (lines.length - linesPerPage) * (textRenderer.lineHeight+textRenderer.lineGap)) {
			scrollOffset = (lines.length - linesPerPage) * (textRenderer.lineHeight+textRenderer.lineGap);
		}
	}

	private void scrollUp() {
		scrollOffset -= 2;
		if (scrollOffset < 0) scrollOffset = 0;
	}
	private void runLoop() {
		GameWorld.keyBuffer.reset();
		GameWorld.frameStartTime = System.currentTimeMillis();
		GameWorld.frameTime = 0;
		running = true;
		while (running && GameWorld.running) {
			GameWorld.redraw = false;
			GameWorld.frameTime += GameWorld.getFrameDelta();
			while (GameWorld.frameTime > 50 && running) {
				GameWorld.redraw = true;
				updateStatus();
				GameWorld.frameTime -= 50;
			}
			if (GameWorld.redraw) {
				canvas.repaint();
				canvas.serviceRepaints();
			}
			try {
				Thread.sleep(5);
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			handlePointer();
			handleKeys();
		}
		GameWorld.keyBuffer.reset();
	}

}
