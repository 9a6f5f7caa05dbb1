package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameDisplay extends Canvas {

    private static int[] stateValues = new int[165];

    /* map dimensions in pixels, indexed by levelIndex */
    private static int levelIndex;
    private static int[] mapWidths;
    private static int[] mapHeights;

    /* runtime phase flags */
    public static byte gameState;
    public static byte phase;        // sub-state of gameState

    private static int[][] colorTable;
    private static int yFn2;

    private static String[] labels;

    private static Image[] iconImages;

    /* input */
    public static KeyInputBuffer keyHandler;
    public static EventQueue gameInput;

    /* gameplay containers */
    private static Vector effects;
    public static SpriteSheet carSprite;
    private static SpriteSheet[] spriteFrames;
    public static int[] cameraPos;
    private static short[][] attributeGrid;
    private static int lastRow;
    private static int[] attackData;
    private static int[] playerPos;
    private static int heading;

    private static long yFn1;
    public static long lastFrameTime;

    /* pixel bounds of the sprite currently being checked */
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;

    private static long[] sineTable;

    /*  VISIBLE MARKERS  */

    private void markVisibleTiles(int x1, int y1, int x2, int y2) {

        short t1 = 0;
        short t2 = 0;

        /* view bounds widened by one 16-px tile on each side, clamped to the map */
        int left = (Math.max(0, x1 / 16 - 1)) << 4;
        int right = (Math.min(mapWidths[levelIndex] / 16 - 1, x2 / 16 + 1)) << 4;
        int top = (Math.max(0, y1 / 16 - 1)) << 4;
        int bottom = (Math.min(mapHeights[levelIndex] / 16 - 1, y2 / 16 + 1)) << 4;

        for (int i = top; i < bottom; i += 16) {
            for (int j = left; j < right; j += 16) {

                if (attributeGrid != null) {
                    t1 = getTileId(j, i, 3);
                }

                if (t1 == 1) {

                    if (attributeGrid != null) {
                        t2 = getTileId(j, i, 1);
                    }

                    if (t2 > 0) {
                        /* collect one anchor per unique tile position */
                        if (effects != null) {
                            boolean dup = false;
                            // Linear scan, so each new tile costs one pass over all anchors
                            // collected so far.
                            for (int k = 0; k < effects.size() && !dup; k++) {
                                Anchor anchor = (Anchor) effects.elementAt(k);
                                if (anchor != null) {
                                    dup = (i == anchor.y && j == anchor.x);
                                }
                            }
                            if (!dup) {
                                // The anchor takes the row (y) before the column (x).
                                effects.addElement(new Anchor(this, i, j, t2));
                            }
                        }
                    }
                }
            }
        }
    }

    private void rebuildMarkers() {

        // Markers are rebuilt from scratch each call, so last call's anchors are dropped.
        effects = null;
        effects = new Vector<Anchor>();

        /* bounds of the player's car sprite */
        boundLeft = (PlayerVehicle.position[0] >> 16) - (carSprite.getFrameWidth(PlayerVehicle.frame) >> 1);
        boundTop = (PlayerVehicle.position[1] >> 16) - (carSprite.getFrameHeight(PlayerVehicle.frame) >> 1) - 10;
        boundRight = boundLeft + carSprite.getFrameWidth(PlayerVehicle.frame);
        boundBottom = boundTop + carSprite.getFrameHeight(PlayerVehicle.frame) + 10;

        markVisibleTiles(boundLeft, boundTop, boundRight, boundBottom);

        if (playerPos != null) {
            int screenX = (playerPos[0] - cameraPos[0]) >> 16;
            int screenY = (playerPos[1] - cameraPos[1]) >> 16;
            // Division binds before the shift, so this is (heading / angleStep) halved; headings
            // past 180 count back down from frame 12.
            int frameIndex = heading / PlayerVehicle.angleStep >> 1;
            if (heading > 180) {
                frameIndex = 12 - (heading / PlayerVehicle.angleStep >> 1);
            }

            // Only cars within 32 px of the 240 px view add markers; attackers below use a 16 px
            // margin.
            if (screenX >= -32 && screenX <= 272 && screenY >= -32 && screenY <= 272) {
                boundLeft = (playerPos[0] >> 16) - (carSprite.getFrameWidth(PlayerVehicle.frame) >> 1);
                boundTop = (playerPos[1] >> 16) - (carSprite.getFrameHeight(PlayerVehicle.frame) >> 1) - 10;
                boundRight = boundLeft + carSprite.getFrameWidth(frameIndex);
                boundBottom = boundTop + carSprite.getFrameHeight(frameIndex) + 10;

                markVisibleTiles(boundLeft, boundTop, boundRight, boundBottom);
            }
        }

        /* attackData entries: [x, y, code] (code -1 = empty slot) */
        if (attackData != null) {

            // Fifteen fixed slots of three ints each, so attackData must hold at least 45 values.
            for(int j = 0; j < 15; ++j) {

                if (attackData[j * 3 + 2] != -1) {
                    int screenX = (attackData[j * 3] - cameraPos[0]) >> 16;
                    int screenY = (attackData[j * 3 + 1] - cameraPos[1]) >> 16;
                    if (screenX >= -16 && screenX <= 256 && screenY >= -16 && screenY <= 256) {

                        // Bits 8–9 pick one of four sprite sheets and bits 0–2 the direction;
                        // directions 5–7 mirror onto frames 3–1, e.g. code 0x205 gives sheet 2,
                        // frame 3.
                        int sheet = (attackData[j * 3 + 2] >> 8) & 3;
                        int dirBits = attackData[j * 3 + 2] & 7;
                        int frame = dirBits;
                        if (dirBits >= 4) {
                            frame = 8 - dirBits;
                        }

                        boundLeft = (attackData[j * 3] >> 16) - (spriteFrames[sheet].getFrameWidth(frame) >> 1);
                        boundTop = (attackData[j * 3 + 1] >> 16) - (spriteFrames[sheet].getFrameHeight(frame) >> 1);
                        boundRight = boundLeft + spriteFrames[sheet].getFrameWidth(frame);
                        boundBottom = boundTop + spriteFrames[sheet].getFrameHeight(frame);

                        markVisibleTiles(boundLeft, boundTop, boundRight, boundBottom);
                    }
                }
            }

        }
    }

    /**
     * The first call sees lastFrameTime 0, so the gap is huge and can trigger a reset in state
     * 2/1.
     */
    public final long updateFrameTime() {

        long now = System.currentTimeMillis();

        long frameMs = now - lastFrameTime;
        lastFrameTime = now;

        // The total grows by the unclamped gap, while callers get at most 80 ms per step.
        yFn1 += frameMs;

        /* a frame gap of more than two seconds in this state triggers a reset */
        if (frameMs > 2000 && gameState == 2 && phase == 1) {
            resetGame();
        }

        return (frameMs < 80) ? frameMs : 80;
    }

    public static int abs(int a) {

        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return a > 0 ? a : -a;
    }

    public static long cos(int angle){

        return sin(angle + 90);
    }

    /**
     * Angles are whole degrees folded into 0–90 so sineTable needs entries 0..90 only. Input must
     * be at least -360, or the modulo leaves a negative index; e.g. 200 folds to 20 with sign -1.
     */
    public static long sin(int angle){

        int sign = 1;

        angle = (angle + 360) % 360;

        if (angle > 90 && angle <= 180) {
            sign = 1;
            angle = 180 - angle;

        } else if (angle > 180 && angle <= 270) {
            sign = -1;
            angle -= 180;

        } else if (angle > 270 && angle <= 360) {
            angle = 360 - angle;
            sign = -1;
        }

        return sign * sineTable[angle];
    }

    /*  STRING HELPERS  */

    private static String replaceString(String s, String target, String replacement) {
        if (s.length() == 0) {
            return s;
        }

        int targetSize = target.length();

        if (targetSize == 0) {
            return s;
        }

        StringBuffer result;

        int index;

        for (result = new StringBuffer(), index = s.indexOf(target); index != -1;
             index = (s = s.substring(index + targetSize)).indexOf(target)) {

            if (index != 0) {
                // The end index reduces to index, so this appends the text before the match;
                // "a.b.c" with "." to "-" gives "a-b-c".
                result.append(s.substring(0, (index - targetSize) + target.length()) + replacement);
            } else {
                result.append(replacement);
            }
        }

        result.append(s);

        return result.toString();
    }

    /* splits on '^'; empty pieces become null */
    public static String[] split(String s, char separator) {
        Vector<String> vec = new Vector<String>();

        int lidx = 0, ridx;

        for (ridx = s.indexOf('^'); ridx >= 0; ridx = s.indexOf('^', lidx)) {
            String tmp;

            if ((tmp = s.substring(lidx, ridx)).equals("")) {
                tmp = null;
            }

            vec.addElement(tmp);

            lidx = ridx + 1;
        }

        // The tail is always added, so "a^^b^" yields {"a", null, "b", null} and "" yields {null}.
        String tmp;
        if ((tmp = s.substring(lidx, s.length())).equals("")) {
            tmp = null;
        }
        vec.addElement(tmp);

        String[] strs = new String[vec.size()];

        for (int i = 0; i < strs.length; ++i) {
            strs[i] = (String)vec.elementAt(i);
        }

        return strs;
    }
}
