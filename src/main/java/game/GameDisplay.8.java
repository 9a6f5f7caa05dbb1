package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

/**
 * Game canvas whose static fields hold the level, tile and race state. Screen space is 240x298,
 * and world positions in playerPos, checkpointPos and attackData are 16.16 fixed point, so they
 * are shifted right by 16 before use.
 */
public final class GameDisplay extends Canvas {
	private static int[] valueTable = new int[165];
	public ReaderScreen currentScreen = null;
	
	private static String[] labels;
	
	private static int levelIndex;
	private static int[] levelWidths;
	private static int[] levelHeights;

	public static byte phase;
	
	private static Image backgroundImage;
	private static int bufferWidth;
	private static String[] labels2;
	private static SpriteSheet background;
	private static Image[] iconImages;
	private int animStep;
	public static TextRenderer smallFont;

	private static SpriteSheet engineSound;
	private static SpriteSheet[] spriteFrames;

	private static short[] tileIndex;
	private static byte[][] tileData;
	
	private static int bestLap;
	private static int checkpointIndex;
	
	private static int[] checkpointPos;
	
	public static final int[] modeFlags;

	private static int[] bestTimes2;

	private static int[] carWeights;

	private static int[] carSpeeds;
	
	private static int[] animTable;
	public static int bestScore;
	
	
	private int finishCount = 0;
	private int blinkTimer = 0;
	private int countdown = 0;
	private static int lastRow;
	private static int camX;
	private static int previousRow;
	private static int shakeAmount;
	private static int[] attackData;
	private static int[] playerPos;
	private static int heading;
	private static boolean hitFlag;
	private static int crashState;
	private static int animCount;
	public static long frameTime;
	
	private static int cameraIndex;
	private static int carDir;
	private int loopCount = 0;
	private int bannerX = 0;
	private boolean upPressed = false;

	private static int hitOffsetY;
	private static int hitFlags;
	private static int aimAngle;
	private static int hitOffsetX;
	private static int dustCount;
	

    
    /**
     * Draws the intro or result page for the given state (0, 1 or 2). The current banner icon is
     * revealed further each call because bannerX grows by 24 per frame.
     */
    private void drawStage(Graphics g, int state) {
        g.setClip(0, 0, 240, 298);
        g.setColor(0xFF000000);
        g.fillRect(0, 0, 240, 298);

        if (iconImages != null && iconImages[animStep] != null) {

        if (animStep > 0) // previous
        {
        g.drawImage(iconImages[animStep - 1], bannerX, 10,
        Graphics.TOP | Graphics.LEFT);
        }

        // Subtraction binds tighter than the shift, so this is (240 - width) / 2, the centred left
        // edge. A clip width of bannerX uncovers the icon from the left.
        g.setClip(240 - iconImages[animStep].getWidth() >> 1, 0, bannerX, 298);
        g.drawImage(iconImages[animStep], 240 - iconImages[animStep].getWidth() >> 1, 10,
        Graphics.TOP | Graphics.LEFT);
        bannerX += 24;
        }

        // reveal effect
        if (state == 2) {
            if (animStep == 2) {
                // State 2 scrolls the glyph downward by one pixel per frame, starting at y = 20.
                background.drawGlyph(g, 0, frameTime, 180, loopCount + 10 + 10, true);

                // mask with black
                g.fillRect(0, 0, 240, 10);
                g.fillRect(0, 10 + iconImages[animStep].getHeight(), 240, 298);

                g.drawImage(iconImages[3], 114, 39, Graphics.TOP | Graphics.LEFT);

                loopCount++;
            }
        } else if (state == 1) // reveal effect
        {
            if (animStep == 0) {

                // State 1 scrolls the glyph upward by two pixels per frame, starting at y = 74.
                background.drawGlyph(g, 0, frameTime, 180, 74 - loopCount, true);

                // mask with black
                g.fillRect(0, 0, 240, 10);
                g.fillRect(0, 10 + iconImages[animStep].getHeight(), 240, 298);

                g.drawImage(iconImages[3], 114, 39, Graphics.TOP | Graphics.LEFT);

                loopCount += 2;
            }
        }
        g.setClip(0, 0, 240, 298);

        String time = "";

        String score = "";
        
        smallFont.setStyle(0);
        
        // In MIDP, anchor 6 is LEFT|VCENTER and anchor 10 is RIGHT|VCENTER, so the two labels sit
        // in the bottom corners.
        smallFont.drawString(g, labels2[55] + time, 2, 289, 6);
        if (animStep < 2) 
        smallFont.drawString(g, labels2[56] + score, 238, 289, 10);
        
        
        
        int itemID = 0;
        switch (state) {
        	case 0:
        		itemID = 70;
        		break;
        	case 1:
        		itemID = 76;
        	break;
        	case 2:
        			itemID = 73;
        	break;
        }
        // Picks the text for each state and step. For example, state 2 with animStep 1 reads
        // labels2[74].
        int idx = itemID + animStep;

        short[][] lines = smallFont.wrapText(labels2[idx].toCharArray(), 240);
        
        smallFont.setStyle(0);
        smallFont.drawWrapped(g, labels2[idx].toCharArray(), 0, 149, 240, 149, 3, lines);

    }
    
    /**
     * Left-pads with zeros to targetSize digits, so (7, 3) gives "007". A wider number keeps all
     * its digits because the first quotient is not cut: (1234, 2) gives "1234". A targetSize of 1
     * or less returns the number unchanged.
     */
    private static String formatNumber(int number, int targetSize) {
        String nom = "";
        int exp = 1;
        for (int i = 1; i < targetSize; i++)
            exp *= 10;
        while (exp > 1) {
            nom += number / exp;
            number %= exp;
            exp /= 10;
        }
        nom += number;
        return nom;
    }

    /**
     * Draws a minimap dot at offset (x, y) from the map centre. Dots farther than 23 px are pulled
     * back onto the 23 px circle in the same direction.
     */
    private static void drawDot(Graphics g, int x, int y, int z, int s) {
        
        int minimapWidth = 23;
        
        int posX = x;
        int posY = y;

        // For example, (30, 40) gives d = 2500 > 529, root = 50, and the dot is drawn at (13, 18)
        // relative to the centre.
        int d = x * x + y * y;
        if (d > minimapWidth * minimapWidth) {

            // integer square root, one bit at a time
            long n = d;
            long root = 0L;
            long bit = 0x8000;
            long shift = 15;
            do {
                // Each pass tests whether (2*root + bit) * bit still fits into the remainder.
                // Starting at bit 2^15 covers any d below 2^32.
                long step = (root << 1) + bit << (int) shift;
                shift--;
                if (n >= step) {
                    root += bit;
                    n -= step;
                }
            } while ((bit >>= 1) > 0);

            int Sz = (int) root;

            // Sz is never zero here, because d > 529 forces the root to at least 23.
            x = posX * minimapWidth / Sz;
            y = posY * minimapWidth / Sz;
        }
        x += Mid.segmentXB[0];
        y += Mid.segmentXB[1];
        // s / 2 truncates, so an odd size such as 5 is offset by 2 and leans one pixel right and
        // down.
        g.fillRect(x - s / 2, y - s / 2, s, s);
    }

    /**
     * Rectangle overlap test against a 240x298 view. A rectangle that only touches an edge still
     * counts as visible.
     */
    private static boolean isOnScreen(int viewX, int viewY, int actorL, int actorT, int x, int y, int w, int h) {
        if (y + h < viewY || y > viewY + 298 || x + w < viewX || x > viewX + 240) {
            return false;
        }
        return true;
    }
    
    /**
     * The tile is chosen from the checkpoint at cameraIndex, but the distance is measured from the
     * player. Returns 1 when no type-2 object is within range.
     */
    private static int getTileAction() {
        int playerX = playerPos[0] >> 16;
        int playerY = playerPos[1] >> 16;
        // Tiles are 512 px square, and tile indices wrap at the level's width and height.
        int sx = checkpointPos[cameraIndex << 1] >> 16;
        int sy = checkpointPos[(cameraIndex << 1) + 1] >> 16;

        int g = 512;
        int tx = sx / g % levelWidths[levelIndex];
        int ty = sy / g % levelHeights[levelIndex];

        int idx = tileIndex[ty * levelWidths[levelIndex] + tx];
        // Each tile object is a 7-byte record. Bytes 0-1 are a big-endian x within the tile, bytes
        // 2-3 are y, the low nibble of byte 4 is the type, and bytes 5 and 6 are parameters.
        int n = tileData[idx].length / 7;

        for (int i = 0; i < n; i++) {
            if ((tileData[idx][i * 7 + 4] & 0x0f) != 2)
                continue;
            // The high byte keeps its sign and the low byte is made unsigned. For example, 0x01,
            // 0x80 gives 384. Adding tx << 9 turns the tile-local value into a world coordinate.
            int x = (tileData[idx][i * 7] << 8) + (tileData[idx][i * 7 + 1] + 256) % 256 + (tx << 9);
            int y = (tileData[idx][i * 7 + 2] << 8) + (tileData[idx][i * 7 + 3] + 256) % 256 + (ty << 9);

            int dist = (playerX - x) * (playerX - x) + (playerY - y) * (playerY - y);
            // 48000 is a squared distance, about 219 px.
            if (dist < 48000) {
                // The low nibble of byte 6 applies for a positive carDir, and the high nibble
                // otherwise.
                if (carDir > 0)
                    return tileData[idx][i * 7 + 6] & 0x0f;
                return (tileData[idx][i * 7 + 6] >> 4) & 0x0f;
            }
        }
        return 1;
    }
    
    /**
     * Runs this frame's collision and checkpoint tests for the player car. Returns 5 once a hit is
     * registered and 0 otherwise. frame selects 8 probe offsets (dx, dy) stored as 16 entries in
     * Mid.spriteData.
     */
    private int processHits(int frame) {
        int v = 0;
        int carX = PlayerVehicle.getInstance().position[0] >> 16;
        int carY = PlayerVehicle.getInstance().position[1] >> 16;

        int g = 512;
        int tx = carX / g % levelWidths[levelIndex];
        int ty = carY / g % levelHeights[levelIndex];
        
        int g2 = 64;
        // Index of the car's 64 px cell inside its tile, as row * 8 + column. For example, (700,
        // 300) gives column 2 and row 4, so gx = 34.
        int gx = (carY / g2 % 8 << 3) + carX / g2 % 8;
        int idx = tileIndex[ty * levelWidths[levelIndex] + tx];
        
        int[] v2 = { 0, 2, 1 };
        int n = tileData[idx].length / 7;
        boolean attackFlag = false;

        // animTable holds 4 ints per entry: x, y, flags and direction. Directions 0 and 2 are
        // 128x16 strips, and 1 and 3 are 16x128 strips. Only the first strip hit is taken.
        if (modeFlags[bestScore] != 2) {
            for (int i = 0; i < animCount && !attackFlag; i++) {
                hitOffsetY = carY - animTable[(i << 2) + 1];
                hitFlags = animTable[(i << 2) + 2] & 0x0f;
                aimAngle = animTable[(i << 2) + 3];

                hitOffsetX = 0;
                switch (aimAngle) {
                    case 0:
                        if (carY > animTable[(i << 2) + 1] && carY < animTable[(i << 2) + 1] + 16 + 1 && carX > animTable[(i << 2)] && carX < animTable[(i << 2)] + 128) {
                            hitOffsetX = carX - animTable[(i << 2)];
                            hitOffsetY -= 60;
                            dustCount = i;
                            countdown = blinkTimer;
                            attackFlag = true;
                            changeState((byte) 5, frameTime);
                        }
                        break;
                    case 1:
                        if (carX > animTable[(i << 2)] && carX < animTable[(i << 2)] + 16 + 1 && carY > animTable[(i << 2) + 1] && carY < animTable[(i << 2) + 1] + 128) {
                            hitOffsetX += 100;
                            hitOffsetY = carY - animTable[(i << 2) + 1];
                            dustCount = i;
                            countdown = blinkTimer;
                            attackFlag = true;
                            changeState((byte) 5, frameTime);
                        }
                        break;
                    
                    case 2:
                        if (carY > animTable[(i << 2) + 1] && carY < animTable[(i << 2) + 1] + 16 + 1 && carX > animTable[(i << 2)] && carX < animTable[(i << 2)] + 128) {
                            hitOffsetX = carX - animTable[(i << 2)];
                            hitOffsetY += 60;
                            dustCount = i;
                            countdown = blinkTimer;
                            attackFlag = true;
                            changeState((byte) 5, frameTime);
                        }
                        break;
                    case 3:
                        if (carX > animTable[(i << 2)] && carX < animTable[(i << 2)] + 16 + 1 && carY > animTable[(i << 2) + 1] && carY < animTable[(i << 2) + 1] + 128) {
                            hitOffsetX -= 60;
                            hitOffsetY = carY - animTable[(i << 2) + 1];
                            dustCount = i;
                            countdown = blinkTimer;
                            attackFlag = true;
                            changeState((byte) 5, frameTime);
                        }
                        break;
                }

            }
        }

        // Object tests below compare only the 64 px cell within the tile, so tile-local x and y
        // are enough for them. Type 4 adds the tile origin because it is tested against world
        // positions.
        for (int i = 0; i < n; i++) {
        	
            // low nibble of byte 4: object type, high nibble: mode
            if ((tileData[idx][i * 7 + 4] & 0x0f) == 5
            	&& (tileData[idx][i * 7 + 4] >> 4 & 0x0f) == bestScore
            	&& tileData[idx][i * 7 + 5] == checkpointIndex
            	&& modeFlags[bestScore] == 2
            	&& phase == 1) {
                int x = (tileData[idx][i * 7] << 8) + (tileData[idx][i * 7 + 1] + 256) % 256;
                int y = (tileData[idx][i * 7 + 2] << 8) + (tileData[idx][i * 7 + 3] + 256) % 256;
                int gy = (y / g2 % 8 << 3) + x / g2 % 8;

                boolean inner = false;

                {
                    if ((tileData[idx][i * 7 + 6] & 0x10) != 0) {
                        for (int k = 0; k < 8 && !inner; k++) {
                            int x2 = carX + Mid.spriteData[(frame << 4) + (k << 1)];
                            // The value is the 16 px quarter of the 64 px cell. Quarters 1 and 2
                            // satisfy the test, so a probe must lie 16 to 47 px into the cell. Bit
                            // 0x10 of byte 6 tests x, otherwise y.
                            int cx = x2 / 16 % 4;
                            inner = gx == gy && cx / 2 != cx % 2;
                        }
                    } else {
                        for (int k = 0; k < 8 && !inner; k++) {
                            int y2 = carY + Mid.spriteData[(frame << 4) + (k << 1) + 1];
                            int cy = y2 / 16 % 4;
                            inner = gx == gy && cy / 2 != cy % 2;
                        }
                    }
                }
                if (inner) {
                    checkpointIndex++;
                    // Reaching bestTimes2[bestLap] gates ends the run. It adds that lap's points
                    // and restarts via beginRace.
                    if (checkpointIndex == bestTimes2[bestLap]) {
                        PlayerVehicle.getInstance().startEffect(3, 0);
                        finishCount += carSpeeds[bestLap];
                        System.out.println("current score = "+finishCount);
                        beginRace();
                    } else
                    PlayerVehicle.getInstance().startEffect(2, 0);
                }
            }
            
            if ((tileData[idx][i * 7 + 4] & 0x0f) == 5 
            && (tileData[idx][i * 7 + 4] >> 4 & 0x0f) == bestScore
            && modeFlags[bestScore] == 4
            && phase == 1) {

            // In mode 4 only a gate flagged with bit 0 of byte 6 counts, and gate order is not
            // checked.
            if ((tileData[idx][i * 7 + 6] & 0x01) == 1)
            {
	            int x = (tileData[idx][i * 7] << 8) + (tileData[idx][i * 7 + 1] + 256) % 256;
	            int y = (tileData[idx][i * 7 + 2] << 8) + (tileData[idx][i * 7 + 3] + 256) % 256;
	            int gy = (y / g2 % 8 << 3) + x / g2 % 8;
	
	            boolean inner = false;
	            {
	                for (int k = 0; k < 8 && !inner; k++) {
	                    if ((tileData[idx][i * 7 + 6] & 0x10) != 0) {
	                        int x2 = carX + Mid.spriteData[(frame << 4) + (k << 1)];
	                        int cx = x2 / 16 % 4;
	                        inner = gx == gy && cx / 2 != cx % 2;
	                    } else {
	                        int y2 = carY + Mid.spriteData[(frame << 4) + (k << 1) + 1];
	                        int cy = y2 / 16 % 4;
	                        inner = gx == gy && cy / 2 != cy % 2;
	                    }
	                }
	            }
	            if (inner) {
	                PlayerVehicle.getInstance().startEffect(3, 0);
	                finishCount += carSpeeds[bestLap];
	                System.out.println("current score = "+finishCount);
	                beginRace();
	            }
            }

            }
            
            else if ((tileData[idx][i * 7 + 4] & 0x0f) == 4
            		&& (tileData[idx][i * 7 + 4] >> 4 & 0x0f) >= bestScore
            		&& phase == 1) {
                int x = (tx << 9) + (tileData[idx][i * 7] << 8) + (tileData[idx][i * 7 + 1] + 256) % 256;
                int y = (ty << 9) + (tileData[idx][i * 7 + 2] << 8) + (tileData[idx][i * 7 + 3] + 256) % 256;
                
                // The frame size of engineSound gives a box centred on the object.
                int f = tileData[idx][i * 7 + 5] & 0x7f;
                int x2 = x + (engineSound.getFrameWidth(f) >> 1);
                int x1 = x - (engineSound.getFrameWidth(f) >> 1);
                int y2 = y + (engineSound.getFrameHeight(f) >> 1);
                int y1 = y - (engineSound.getFrameHeight(f) >> 1);

                for (int k = 0; k < 8; k++) {
                    if( v == 5 ) break; // already hit
                    int x2i = (frame << 4) + (k << 1);
                    int cx = carX + Mid.spriteData[x2i];
                    int cy = carY + Mid.spriteData[x2i + 1];
                    if (cx >= x1 && cx <= x2 && cy >= y1 && cy <= y2) {
                        byte speedType = tileData[idx][i * 7 + 5];

                        // Byte 5 equal to 1 marks an obstacle that slows the car and costs 50
                        // boost. Any other value counts as a hit returning 5 and costs 100.
                        if (speedType != 1)
                        {
                        	v = 5;
                            PlayerVehicle.getInstance().startEffect(1, v2[1]);
                            PlayerVehicle.getInstance().addBoost(-100);
                            PlayerVehicle.getInstance().triggerCrash();
                        } else
                        {
                            PlayerVehicle.getInstance().setTuning(0, 8);
                            PlayerVehicle.getInstance().addBoost(-50);
                            PlayerVehicle.getInstance().triggerCrash();
                        }
                    }
                }
            }
            else if ((tileData[idx][i * 7 + 4] & 0x0f) == 6
            		&& (tileData[idx][i * 7 + 4] >> 4 & 0x0f) == bestScore
            		&& tileData[idx][i * 7 + 5] == checkpointIndex
            		&& modeFlags[bestScore] == 3 
            		&& phase == 1) {
                int x = (tileData[idx][i * 7] << 8) + (tileData[idx][i * 7 + 1] + 256) % 256;
                int y = (tileData[idx][i * 7 + 2] << 8) + (tileData[idx][i * 7 + 3] + 256) % 256;
                int gy = (y / g2 % 8 << 3) + x / g2 % 8;

                boolean inner = false;

                for (int k = 0; k < 8 && !inner; k++) {
                    int pi = (frame << 4) + (k << 1);
                    int cx = carX + Mid.spriteData[pi];
                    int cy = carY + Mid.spriteData[pi + 1];

                    int cx2 = cx / 16 % 4;
                    boolean onLine = gx == gy && cx2 / 2 != cx2 % 2;
                    if (!onLine) {
                        int cy2 = cy / 16 % 4;
                        onLine = gx == gy && cy2 / 2 != cy2 % 2;
                    }
                    // only counts while the speed is negative
                    if ((shakeAmount = PlayerVehicle.getInstance().getSpeed()) < 0 && onLine) {
                        shakeAmount = 0;
                        if (bestScore == 3) {
	                        if (checkpointIndex == 0) setCourse(14);
	                        else if (checkpointIndex == 1) setCourse( 15);
	                        else if (checkpointIndex == 2) setCourse( 16);
                        }
                        else
                        if (bestScore == 6 && lastRow == -1 && !upPressed){
                            lastRow = -2;
                        }
                        else if (bestScore == 0 && checkpointIndex == 0) setCourse(7);
                        inner = true;
                    } else {
                        inner = false;
                    }
                }

                // On level 6, any change of lastRow since the last check also counts as passing.
                if (bestScore == 6) {

                    if (previousRow != lastRow) {
                        inner = true;
                        previousRow = -1;
                    }
                    previousRow = lastRow;
                }

                if (inner) {
                    // On level 6 the gate advances only while lastRow is -1, and camX counts along
                    // with it.
                    if (bestScore == 6) {
                        if (lastRow == -1)
                        {
                            if (checkpointIndex == 0) setCourse(26);
                            else if (checkpointIndex == 1 || checkpointIndex == 2 || checkpointIndex == 3) setCourse(27);

                            checkpointIndex++;
                            camX++;
                            // Completion for type-6 gates uses carWeights rather than bestTimes2.
                            if (checkpointIndex == carWeights[bestLap]) {
                                PlayerVehicle.getInstance().startEffect(3, 0);
                                finishCount += carSpeeds[bestLap];
                                System.out.println("current score = "+finishCount);
                                beginRace();
                            }
                        }
                    } else {
                        checkpointIndex++;
                        if (checkpointIndex == carWeights[bestLap]) {
                            PlayerVehicle.getInstance().startEffect(3, 0);
                            finishCount += carSpeeds[bestLap];
                            System.out.println("current score = "+finishCount);
                            beginRace();
                        } else if (bestScore == 6)
                        {
                            if (lastRow == -1) PlayerVehicle.getInstance().startEffect(2, 0);
                        } else
                            PlayerVehicle.getInstance().startEffect(2, 0);
                    }
                }
            }

        }

        // Once an object hit has returned 5, the remaining tests are skipped. They are also
        // skipped while the car is already crashing.
        if (v != 5) {
            if (!PlayerVehicle.getInstance().isCrashing()) {
                if (modeFlags[bestScore] != 2) {
                        for (int i = 0; i < 15; i++) {
                            // attackData holds 15 slots of 3 ints: x, y and state, where -1 marks
                            // an empty slot. State bits 8-9 pick the sprite sheet and bits 0-2
                            // pick the frame.
                            if ((attackData[i * 3 + 2] != -1)) {
                                int type = (attackData[i * 3 + 2] >> 8) & 0x03;
                                int aframe = attackData[i * 3 + 2] & 0x07;
                                // Frames 5 to 7 reuse the sizes of frames 3 to 1.
                                if (aframe > 4) aframe = 8 - aframe;
                                int ax = attackData[i * 3] >> 16;
                                int ay = attackData[i * 3 + 1] >> 16;
                                // The box is shrunk by 2 px on each side.
                                int ax2 = ax + (spriteFrames[type].getFrameWidth(aframe) >> 1) - 2;
                                int ax1 = ax - (spriteFrames[type].getFrameWidth(aframe) >> 1) + 2;
                                int ay2 = ay + (spriteFrames[type].getFrameHeight(aframe) >> 1) - 2;
                                int ay1 = ay - (spriteFrames[type].getFrameHeight(aframe) >> 1) + 2;
                                for (int j = 0; j < 8 && v != 5; j++) 
                                {
                                    int pi = (frame << 4) + (j << 1);
                                    int px = carX + Mid.spriteData[pi];
                                    int py = carY + Mid.spriteData[pi + 1];
                                    if (px >= ax1 && px <= ax2 && py >= ay1 && py <= ay2 && crashState == 0) {
                                        v = 5;
                                        PlayerVehicle.getInstance().startEffect(1, j);
                                    }

                                }
                            }
                        }
                }
                if (modeFlags[bestScore] == 2 || modeFlags[bestScore] == 4) {
                    // heading maps to one of 24 steps, then rounds to one of 12 box orientations.
                    // For example, 23 maps to 0, and 1 or 2 map to 1. Each orientation has 4
                    // entries: x1, y1, x2, y2.
                    int h2 = heading / PlayerVehicle.angleStep;
                    h2 = (h2 + 1) % 24 >> 1;
                    int x = playerPos[0] >> 16;
                    int y = playerPos[1] >> 16;
                    int cx1 = x + PlayerVehicle.getInstance().boundingBox[(h2 << 2)],
                    cx2 = x + PlayerVehicle.getInstance().boundingBox[(h2 << 2) + 2],
                    cy1 = y + PlayerVehicle.getInstance().boundingBox[(h2 << 2) + 1],
                    cy2 = y + PlayerVehicle.getInstance().boundingBox[(h2 << 2) + 3];

                    for (int j = 0; j < 8 && v != 5; j++) {
                        int pi = (frame << 4) + (j << 1);
                        int px = carX + Mid.spriteData[pi];
                        int py = carY + Mid.spriteData[pi + 1];
                        if (px >= cx1 && px <= cx2 && py >= cy1 && py <= cy2) {
                        	v = 5;
                            PlayerVehicle.getInstance().startEffect(1, j);
                            if (!hitFlag) hitFlag = true;

                        }
                    }
                }
            }
        }
        return v;
    }
}
