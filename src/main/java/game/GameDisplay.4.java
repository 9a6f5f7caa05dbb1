package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

public final class GameDisplay extends Canvas {
   private static int[] valueTable = new int[165];
   public static int globalState;
   private static String[] backgroundFiles;
   private static int tickCount;
   private static int[] colorTable;
   public static byte raceState;
   private static byte menuId;
   private static boolean enabled;
   public static byte gameState;
   private static byte stateBeforePause;
   private static int fadeColor;
   private static int[][] glowPixels;
   private static int[] pixelBuffer;
   private static int bufferHeight;
   private static long effectStartTime;
   private static int effectCount;
   private static int cursorX;
   private static int cursorY;
   private static int cursorTimer;
   private static int bufferWidth;
   private static String[] texts;
   private static final String[] staticTexts;
   private int counter;
   public static KeyInputBuffer2 keys;
   private static TextRenderer hudFont;
   public static TextRenderer bigFont;
   public static TextRenderer smallFont;
   private static Image splashImage;
   private static Image tileBuffer;
   private static Graphics tileBufferGraphics;
   private static SpriteSheet decorTiles;
   private static SpriteSheet obstacleSprites;
   public static SpriteSheet playerCarSprites;
   private static SpriteSheet countdownSprites;
   public static SpriteSheet crashSprites;
   private static SpriteSheet rivalCarSprites;
   private static SpriteSheet rivalJeepSprites;
   private static Image hudImage;
   private static Image lifeImage;
   private static SpriteSheet helpIcons;
   private static SpriteSheet mapChangeSprites;
   private static SpriteSheet[] backgroundSprites;
   private static SpriteSheet characterSprites;
   private static int animFrame;
   private static SpriteSheet gearSprites;
   private static SpriteSheet menuSprites;
   private static int loadingProgress;
   private static int loadingSteps;
   private static boolean loading;
   private static byte menuFlags;
   public static short[][] menuItems;
   private short[] currentItems;
   private byte[] menuHistory = new byte[100];
   private int historyTop = -1;
   private int[] menuBounds = new int[4];
   private static long raceStateTime;
   public static int levelIndex;
   private static int carriedScore;
   private int highlightIndex = 0;
   private int lastScore = 0;
   private int stateTimerStart = 0;
   private int stateTimer = 0;
   private static int[] levelResources;
   private boolean resourcesLoaded = false;
   private boolean menuLoaded = false;
   private static boolean inGame;
   private int arrowSpace = 8;
   private int arrowMargin = 2;
   /**
    * 8 - (2 << 1) = 4, so a 4-pixel arrow sits in the 8-pixel gap with a 2-pixel margin on each
    * side.
    */
   private int arrowSize = arrowSpace - (arrowMargin << 1);
   private int arrowTextHeight = 12;
   private int listType;
   private int listX;
   private int listY;
   private int listWidth;
   private int listHeight;
   private int[] itemHeights;
   private int contentHeight;
   private int itemSpacing;
   private short[] itemLabels;
   private int touchedItem = -1;
   private boolean showSelection;
   private int selectedIndex;
   private int firstVisible;
   private int lastVisible;
   private int scrollOffset = -1;
   public static long frameTime;
   private int courseValue;
   private int courseProgress = 0;

   private void drawList(Graphics graphics) {
      int y = this.scrollOffset;
      // Finds the y of the first visible row by adding up the heights and spacing of every row
      // above it, starting from scrollOffset.
      for (int i = 0; i < this.firstVisible; i++) {
         y += itemHeights[i] + itemSpacing;
      }

      for (int index = this.firstVisible; index <= lastVisible; index++) {
         // The clip is reset for every row because the type 3 and 4 branches narrow or widen it.
         graphics.setClip(listX, listY, listWidth, listHeight);
         boolean selected = showSelection && index == selectedIndex;
         switch (listType) {
            case 0: {
               String label;
               if (menuId == 3) {
                  label = Mid.menuTexts[currentItems[index]];
               } else {
                  label = texts[currentItems[index]];
               }

               if (selected) {
                  bigFont.setStyle(1);
               } else {
                  bigFont.setStyle(0);
               }

               bigFont.drawString(graphics, label, 120, y, 17);
               break;
            }
            case 2: {
               if (listType == 2) {
                  int style = 0;
                  // the highlighted entry blinks
                  if (index == highlightIndex && (frameTime / 80L >> 1) % 2L == 0L) {
                     style = 1;
                  }

                  bigFont.setStyle(style);
                  bigFont.drawString(graphics,
                        new StringBuffer().append(index + 1).append(". ").append(Mid.entryNames[index]).toString(), 120,
                        y, 17);
               }
               break;
            }
            case 3:
            case 4: {
               smallFont.setStyle(0);
               int textBase = 35;
               if (listType == 4) {
                  textBase = 39;
               }

               int width;
               if (listType == 3) {
                  width = 240;
               } else if (index == 0) {
                  // The first entry gets a 129-pixel strip and the others 100. x then centres the
                  // strip on x = 60.
                  width = Math.min(129, 160);
               } else {
                  width = Math.min(100, 125);
               }

               int x = 60 - (width >> 1);
               if (listType == 3) {
                  graphics.setClip(0, listY, 240, listHeight);
                  if (index != 3) {
                     helpIcons.drawFrame(graphics, index, 30, y, 0, 17);
                  } else {
                     // The fourth help row shows the animated map-change sprite instead of a
                     // static icon. It is shifted down by half a frame to line up with the icons.
                     mapChangeSprites.drawAnimation(graphics, 1, frameTime, 30, y + (mapChangeSprites.getFrameHeight(1) >> 1), 0, true);
                  }

                  smallFont.drawText(graphics, texts[textBase + index], 60, y, 180, itemHeights[index], 20);
                  break;
               }

               // Clamps the sprite clip to the list area so characters never draw above or below
               // the visible window.
               int top = Math.max(listY, y);
               graphics.setClip(x, top, width, Math.min(y + itemHeights[index], listY + listHeight) - top);
               if (y + width >= listY) {
                  characterSprites.playAnimation(graphics, Mid.animationIds[index], frameTime, x + Mid.animationOffsets[index], y + itemHeights[index], true);
                  if (index == 2) {
                     // The extra animations start 200 ms and 500 ms later, so they don't move in
                     // step with the first one.
                     characterSprites.playAnimation(graphics, Mid.animationIds[4], frameTime + 200L, x + Mid.animationOffsets[4], y + itemHeights[index], true);
                     characterSprites.playAnimation(graphics, Mid.animationIds[5], frameTime + 500L, x + Mid.animationOffsets[5], y + itemHeights[index] + 20, true);
                  }
               }

               graphics.setClip(listX, listY, listWidth, listHeight);
               smallFont.drawText(graphics, texts[textBase + index], 120, y, 120, itemHeights[index], 20);
               break;
            }
            default:
               break;
         }

         y += itemHeights[index] + itemSpacing;
      }

      // Resets the clip to the whole screen so the arrows can draw outside the list area.
      graphics.setClip(0, 0, 240, 298);
      // Rows scrolled above the top of the list show an up arrow and, when labels exist, the label
      // of the row just above.
      if (this.scrollOffset < listY) {
         drawArrow(graphics, listX + (listWidth >> 1), listY - arrowSpace + arrowMargin, arrowSize, true, -1);
         if (itemLabels != null && this.firstVisible > 0) {
            bigFont.drawString(graphics, texts[itemLabels[this.firstVisible - 1]], listX + (listWidth >> 1), listY - arrowSpace - (arrowTextHeight >> 1), 3);
         }
      }

      // Content reaching past the bottom of the list shows a down arrow.
      if (contentHeight + this.scrollOffset - listY > listHeight) {
         drawArrow(graphics, listX + (listWidth >> 1), listY + listHeight + arrowMargin, arrowSize, false, -1);
         if (itemLabels != null && lastVisible < itemLabels.length - 1) {
            bigFont.drawString(graphics, texts[itemLabels[lastVisible + 1]], listX + (listWidth >> 1), listY + listHeight + arrowSpace + (arrowTextHeight >> 1), 3);
         }
      }

      graphics.setColor(-16777216);
   }

   // Draws a filled triangle pointing up or down, made of horizontal lines
   private static void drawArrow(Graphics graphics, int centerX, int top, int size, boolean up, int color) {
      graphics.setColor(-1);
      int halfWidth = 0;
      if (!up) {
         // Pointing up, row r spans 2r + 1 pixels, for example widths 1, 3, 5, 7 for size 4.
         // Pointing down, the widths run 7, 5, 3, 1.
         halfWidth = size - 1;
      }

      for (int row = 0; row < size; row++) {
         graphics.drawLine(centerX - (halfWidth - row), top + row, centerX + (halfWidth - row), top + row);
      }
   }

   private static void startEffect(int index) {
      effectStartTime = frameTime;
      effectCount++;
   }

   // Fills a 70x70 ARGB buffer with a growing radial glow
   private static void updateGlow(int index, long time) {
      // Alpha is simply the elapsed milliseconds, capped at 255. Radius grows by 35 pixels per 150
      // ms, so the glow reaches the buffer edge (35 of 70) at 150 ms. For example, at 100 ms alpha
      // is 100 and radius is 23.
      int alpha = (int) (150L * (time - effectStartTime) / 150L);
      int radius = (int) (35L * (time - effectStartTime) / 150L);
      if (alpha > 255) {
         alpha = 255;
      }

      int color = blendColor(fadeColor, alpha);
      int base = 200 - alpha;
      for (int row = 0; row < 70; row++) {
         for (int col = 0; col < 70; col++) {
            int distance = (col - 35) * (col - 35) + (row - 35) * (row - 35);
            if (distance < radius * radius) {
               // Fades from (255 + base) / 2 at the centre toward base / 2 at the rim. At 100 ms
               // base is 100, so the centre gets 177. Pixels outside the radius are left
               // untouched, and at 0 ms no pixel is written.
               int pixelAlpha = (255 - distance * 255 / (radius * radius) + base) / 2;
               if (pixelAlpha > 255) {
                  pixelAlpha = 255;
               }

               // glowPixels[index] must hold at least 70 * 70 = 4900 entries.
               glowPixels[index][row * 70 + col] = pixelAlpha << 24 | color & 0xffffff;
            }
         }
      }
   }

   private static void fillBuffer(int color) {
      for (int i = 0; i < bufferWidth; i++) {
         pixelBuffer[i] = color;
      }

      // Fills only the first row pixel by pixel, then copies it into each later row. pixelBuffer
      // must hold at least bufferWidth * bufferHeight values.
      for (int row = 1; row < bufferHeight; row++) {
         System.arraycopy(pixelBuffer, 0, pixelBuffer, row * bufferWidth, bufferWidth);
      }
   }

   private static void setRaceState(byte state) {
      // Keys are cleared so a press from the previous state doesn't act in the new one.
      keys.clear();
      raceState = state;
      if (state == 5) {
         raceStateTime = frameTime;
      }
   }

   private void setGameState(byte state, long time) {
      // The state is saved only when entering state 4 from another state. Repeated calls therefore
      // keep the state to return to instead of replacing it with 4.
      if (state == 4 && gameState != 4) {
         keys.clear();
         stateBeforePause = gameState;
      }

      // Steering is zeroed on every state change.
      Person.getInstance().setSteering(0, 0);
      if (state == 1) {
         Person.getInstance().setState(1);
      }

      gameState = state;
   }

   private void openMenu(byte menu, byte flags) {
      keys.clear();
      touchedItem = -1;
      // Opening menu 0 discards all back history.
      if (menu == 0) {
         historyTop = -1;
      }

      // Only flag 4 records the current menu. Reopening the same menu is never recorded.
      if (menu != menuId && (flags & 4) == 4) {
         // each history record: menu id, flags, selected index (4 bytes), scroll offset (4 bytes)
         if (historyTop < 9) {
            historyTop++;
            int pos = historyTop * 10;
            menuHistory[pos] = menuId;
            pos++;
            menuHistory[pos] = menuFlags;
            pos++;
            writeInt(menuHistory, pos, selectedIndex);
            pos += 4;
            writeInt(menuHistory, pos, scrollOffset);
         }
      }

      menuId = menu;
      menuFlags = flags;
      loadMenuItems();
      if (menu == 100) {
         setupList(2, menuBounds, currentItems.length, bigFont.lineHeight, bigFont.lineHeight, false, 1, null);
         return;
      }

      if (menu == 9) {
         int[] heights = new int[currentItems.length];
         for (short i = 0; i < heights.length; i++) {
            // The row height comes from the same texts (from index 35) and the same wrap width
            // (180) that drawList uses for list type 3. If either changes in only one place, the
            // rows and their text drift apart.
            heights[i] = smallFont.wrapLines(texts[i + 35].toCharArray(), 180).length * (smallFont.spacing + smallFont.lineHeight);
            // Short entries still get at least 28 pixels.
            if (heights[i] < 28) {
               heights[i] = 28;
            }
         }

         setupListWithHeights(3, menuBounds, heights, bigFont.lineHeight, false, 1, null);
         return;
      }

      if (menu == 10) {
         int[] heights = new int[currentItems.length];
         for (short i = 0; i < heights.length; i++) {
            // Matches drawList type 4, which uses texts from index 39 and a wrap width of 120.
            heights[i] = smallFont.wrapLines(texts[i + 39].toCharArray(), 120).length * (smallFont.spacing + smallFont.lineHeight);
            if (heights[i] < 100) {
               heights[i] = 100;
            }
         }

         setupListWithHeights(4, menuBounds, heights, bigFont.lineHeight, false, 1, null);
         return;
      }

      setupList(0, menuBounds, currentItems.length, bigFont.lineHeight, 8, true, 0, null);
   }

   private void previousMenu() {
      // Needs at least one stored record (historyTop >= 0); with an empty history pos would be
      // -10.
      int pos = historyTop * 10;
      menuId = menuHistory[pos];
      pos++;
      menuFlags = menuHistory[pos];
      pos++;
      selectedIndex = readInt(menuHistory, pos);
      pos += 4;
      scrollOffset = readInt(menuHistory, pos);
      historyTop--;
      loadMenuItems();
      if (menuId == 100) {
         setupList(2, menuBounds, currentItems.length, bigFont.lineHeight, bigFont.lineHeight, false, 1, null);
         return;
      }

      restoreList(0, menuBounds, currentItems.length, bigFont.lineHeight, 8, true, 0, selectedIndex, scrollOffset, null);
   }

   private void loadMenuItems() {
      switch (menuId) {
         case 3:
            currentItems = Mid.menuItemIds;
            break;
         case 9:
            currentItems = new short[4];
            for (short i = 0; i < currentItems.length; i++) {
               currentItems[i] = i;
            }
            break;
         case 10:
            currentItems = new short[4];
            for (short i = 0; i < currentItems.length; i++) {
               currentItems[i] = i;
            }
            break;
         case 100:
         case 101:
         case 102:
            currentItems = new short[5];
            for (short i = 0; i < 5; i++) {
               currentItems[i] = i;
            }
            break;
         default:
            // menuId must be a valid index into menuItems.
            currentItems = menuItems[menuId];
            break;
      }

      switch (menuId) {
         case 0:
            menuBounds[0] = 0;
            menuBounds[1] = -74;
            menuBounds[2] = 240;
            menuBounds[3] = 354;
            return;
         case 8:
            menuBounds[0] = 0;
            menuBounds[1] = -44;
            menuBounds[2] = 240;
            menuBounds[3] = 354;
            return;
         case 9:
            menuBounds[0] = 0;
            menuBounds[1] = 15;
            menuBounds[2] = 240;
            menuBounds[3] = 262;
            return;
         case 10:
            menuBounds[0] = 0;
            menuBounds[1] = 20;
            menuBounds[2] = 240;
            menuBounds[3] = 262;
            return;
         default:
            menuBounds[0] = 0;
            menuBounds[1] = -74;
            menuBounds[2] = 240;
            menuBounds[3] = 354;
            return;
      }
   }

   private static void writeInt(byte[] data, int offset, int value) {
      // Big-endian, most significant byte first, for example 300 is stored as 0, 0, 1, 44. readInt
      // must use the same order.
      data[offset] = (byte) (value >> 24);
      data[offset + 1] = (byte) (value >> 16 & 0xff);
      data[offset + 2] = (byte) (value >> 8 & 0xff);
      data[offset + 3] = (byte) value;
   }

   private static int readInt(byte[] data, int offset) {
      // Each byte is masked with 0xff because Java bytes are signed. Without the mask, a byte such
      // as 0xFF would sign-extend and wipe the higher bits. This lets negative values such as
      // scrollOffset's initial -1 round-trip: -1 is written as FF FF FF FF and read back as -1.
      return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
            | data[offset + 3] & 0xff;
   }

   private void loadGame() {
      closeMenu();
      menuSprites = null;
      menuLoaded = false;
      // Menu sprites and the splash are released, and Memory.cleanup runs, before the level
      // resources load.
      Memory.cleanup();
      splashImage = null;
      Memory.cleanup();
      inGame = true;
      // Level resources load once. Later calls skip this block and only reset the race.
      if (!resourcesLoaded) {
         loading = true;
         loadingSteps = 18;
         loadingProgress = 0;
         flushFrame();
         loadLevel(levelResources[levelIndex]);
         flushFrame();
         tileBuffer = Image.createImage(256, 256);
         tileBufferGraphics = tileBuffer.getGraphics();
         flushFrame();
         decorTiles = new SpriteSheet(ResourceLoader2.getInstance().loadBytes("decor_tiles.aej"), 20000, false);
         flushFrame();
         obstacleSprites = new SpriteSheet(ResourceLoader2.getInstance().loadBytes("obstacles.aej"), 2500, false);
         flushFrame();
         playerCarSprites = new SpriteSheet(ResourceLoader2.getInstance().loadBytes("cabrio.aej"), 20000, false);
         flushFrame();
         rivalCarSprites = new SpriteSheet(ResourceLoader2.getInstance().loadBytes("car_rival.aej"), 20000, false);
         flushFrame();
         rivalJeepSprites = new SpriteSheet(ResourceLoader2.getInstance().loadBytes("jeep_rival.aej"), 20000, false);
         flushFrame();
         gearSprites = new SpriteSheet(ResourceLoader2.getInstance().loadBytes("gear.aej"), -1, false);
         flushFrame();
         countdownSprites = new SpriteSheet(ResourceLoader2.getInstance().loadBytes("countdown.aej"), -1, false);
         flushFrame();
         crashSprites = new SpriteSheet(ResourceLoader2.getInstance().loadBytes("crash.aej"), -1, false);
         flushFrame();
         ResourceLoader2.getInstance();
         hudImage = ResourceLoader2.loadImage("hud.png");
         ResourceLoader2.getInstance();
         lifeImage = ResourceLoader2.loadImage("life_image.png");
         flushFrame();
         hudFont = TextRenderer.load(ResourceLoader2.getInstance().loadBytes("hud_numbers.ajofont"));
         hudFont.charSpacing = 1;
         flushFrame();
         backgroundSprites = new SpriteSheet[backgroundFiles.length];
         for (int i = 0; i < backgroundSprites.length; i++) {
            backgroundSprites[i] = new SpriteSheet(ResourceLoader2.getInstance().loadBytes(backgroundFiles[i]), 8000, false);
            flushFrame();
         }

         mapChangeSprites = new SpriteSheet(ResourceLoader2.getInstance().loadBytes("map_change.aej"), -1, false);
         flushFrame();
         resourcesLoaded = true;
         loading = false;
      }

      // Only the first level starts from zero. Later levels keep the carried score.
      if (levelIndex == 0) {
         carriedScore = 0;
      }

      prepareRace();
   }

   private void startRace() {
      carriedScore = lastScore;
      setCourse(LevelData.courseValues[levelIndex]);
      stateTimer = 50;
      setGameState((byte) 3, frameTime);
   }

   private void startCountdown() {
      setGameState((byte) 2, frameTime);
      // Cleared after the state change, so frameTime counts from the start of the countdown.
      frameTime = 0L;
      stateTimerStart = 50;
      stateTimer = stateTimerStart;
   }

   private void setCourse(int courseValue) {
      this.courseValue = courseValue;
      courseProgress = 0;
   }
}
