package game;

import javax.microedition.lcdui.Canvas;

public final class GameDisplay extends Canvas
{
    private static int[] colorPalette = new int[165];
    private static int levelIndex;
    private static int[] levelWidths;
    private static int[] levelHeights;
    public static byte phase;
    private static int buttonY;
    private static short[] tileIndex;
    private static byte[][] tileData;
    private static int bestLap;
    private static int checkpointIndex;
    private static int[] checkpointPos;
    public static final int[] modeFlags;
    private int[] indexMap = new int[] { 0, 1, -1, 2, 3, 4, 5, -1, 6, -1, 7, -1 };
    private static int[] carWeights;
    public static int bestScore;
    
    // Scans every tile of the level for 7-byte entries matching the current mode and stores their positions in 16.16 fixed point.
    private void buildSpritePositions() {
        // bestScore must be an index into indexMap (0 to 11). The mapped value then selects the
        // entry count from carWeights.
        bestLap = indexMap[bestScore];
        // Phase 7 keeps the current checkpoint index. Every other phase restarts it at 0.
        if (phase != 7) {
            checkpointIndex = 0;
        }
        // The old array is dropped before the collector runs, so the old and new arrays never have
        // to fit in the heap together.
        checkpointPos = null;
        System.gc();
        // Each slot holds two ints, x then y. Byte 5 of an entry picks the slot, so it must be
        // below carWeights[bestLap].
        checkpointPos = new int[carWeights[bestLap] << 1];
        for (int tx = 0; tx < levelWidths[levelIndex]; ++tx) {
            for (int ty = 0; ty < levelHeights[levelIndex]; ++ty) {
                final short tile = GameDisplay.tileIndex[ty * levelWidths[levelIndex] + tx];
                final int count = GameDisplay.tileData[tile].length / 7;
                for (int k = 0; k < count; ++k) {
                    // In byte 4 of an entry, the low nibble is the entry type and the high nibble
                    // must equal bestScore. Modes 2 and 4 take type 5. Tiles are scanned column by
                    // column, and a later entry with the same slot overwrites an earlier one.
                    if ((GameDisplay.modeFlags[bestScore] == 2 || GameDisplay.modeFlags[bestScore] == 4) && (GameDisplay.tileData[tile][k * 7 + 4] & 0xF) == 0x5 && (GameDisplay.tileData[tile][k * 7 + 4] >> 4 & 0xF) == GameDisplay.bestScore) {
                        // Here + binds tighter than <<, so the whole sum is shifted into 16.16.
                        // Adding 256 and taking % 256 reads byte 1 as 0..255. Example: tx 2, byte0
                        // 1, byte1 -128 gives 1024 + 256 + 128 = 1408, stored as 1408 << 16.
                        checkpointPos[GameDisplay.tileData[tile][k * 7 + 5] << 1] = (tx << 9) + (GameDisplay.tileData[tile][k * 7] << 8) + (GameDisplay.tileData[tile][k * 7 + 1] + 256) % 256 << 16;
                        checkpointPos[(GameDisplay.tileData[tile][k * 7 + 5] << 1) + 1] = (ty << 9) + (GameDisplay.tileData[tile][k * 7 + 2] << 8) + (GameDisplay.tileData[tile][k * 7 + 3] + 256) % 256 << 16;
                    }
                    else if (GameDisplay.modeFlags[bestScore] == 3 && (GameDisplay.tileData[tile][k * 7 + 4] & 0xF) == 0x6 && (GameDisplay.tileData[tile][k * 7 + 4] >> 4 & 0xF) == GameDisplay.bestScore) {
                        checkpointPos[GameDisplay.tileData[tile][k * 7 + 5] << 1] = (tx << 9) + (GameDisplay.tileData[tile][k * 7] << 8) + (GameDisplay.tileData[tile][k * 7 + 1] + 256) % 256 << 16;
                        checkpointPos[(GameDisplay.tileData[tile][k * 7 + 5] << 1) + 1] = (ty << 9) + (GameDisplay.tileData[tile][k * 7 + 2] << 8) + (GameDisplay.tileData[tile][k * 7 + 3] + 256) % 256 << 16;
                    }
                }
            }
        }
    }
    
    // Steps along the line in 16-pixel increments and reports whether a tile of type 2 lies on it.
    private boolean isLineBlocked(final int x1, final int y1, final int x2, final int y2) {
        int dx = x2 - x1;
        final int dy = y2 - y1;
        // A vertical line is treated as dx 1 to avoid dividing by zero.
        if (dx == 0) {
            ++dx;
        }
        // This is integer division, so any |dy| < |dx| gives 0. Those lines step along x. Steeper
        // lines step along y.
        final int slope = dy / dx;
        if (dx > 0) {
            if (dy > 0) {
                if (slope < 1) {
                    // The slope is kept as a whole number scaled by 10000, and offset is the y
                    // intercept. Example: from (0,0) to (100,50), the scaled slope is 5000, so at
                    // x 32 the line is at y 16.
                    final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                    short t1;
                    // The start point is tested on its own because the loop begins at a later
                    // 16-pixel line.
                    if ((t1 = getTileId(x1, y1, 3)) == 2) {
                        return true;
                    }
                    for (int p = (x1 / 16 << 4) + 32; p <= x2; p += 16) {
                        final int q = (p * (dy * 10000 / dx) + offset * 10000) / 10000;
                        short t2;
                        // The line is probed 2 pixels to each side of the step, so the tiles on
                        // both sides of the grid boundary are sampled.
                        if ((t2 = getTileId(p - 2, q, 3)) == 2) {
                            return true;
                        }
                        short t3;
                        if ((t3 = getTileId(p + 2, q, 3)) == 2) {
                            return true;
                        }
                    }
                }
                else {
                    final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                    short t1;
                    if ((t1 = getTileId(x1, y1, 3)) == 2) {
                        return true;
                    }
                    for (int p = (y1 / 16 << 4) + 32; p <= y2; p += 16) {
                        // For steep lines, x is solved from y: x = (y - offset) * dx / dy.
                        final int q = (p - offset) * dx / dy;
                        short t2;
                        if ((t2 = getTileId(q, p - 2, 3)) == 2) {
                            return true;
                        }
                        short t3;
                        if ((t3 = getTileId(q, p + 2, 3)) == 2) {
                            return true;
                        }
                    }
                }
            }
            else if (slope > -1) {
                final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                short t1;
                if ((t1 = getTileId(x1, y1, 3)) == 2) {
                    return true;
                }
                for (int p = (x1 / 16 << 4) + 32; p <= x2; p += 16) {
                    final int q = (p * (dy * 10000 / dx) + offset * 10000) / 10000;
                    short t2;
                    if ((t2 = getTileId(p - 2, q, 3)) == 2) {
                        return true;
                    }
                    short t3;
                    if ((t3 = getTileId(p + 2, q, 3)) == 2) {
                        return true;
                    }
                }
            }
            else {
                final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                short t1;
                if ((t1 = getTileId(x1, y1, 3)) == 2) {
                    return true;
                }
                for (int p = (y1 / 16 << 4) - 32; p >= y2; p -= 16) {
                    final int q = (p - offset) * dx / dy;
                    short t2;
                    if ((t2 = getTileId(q, p - 2, 3)) == 2) {
                        return true;
                    }
                    short t3;
                    if ((t3 = getTileId(q, p + 2, 3)) == 2) {
                        return true;
                    }
                }
            }
        }
        else if (dy > 0) {
            if (slope > -1) {
                final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                short t1;
                if ((t1 = getTileId(x1, y1, 3)) == 2) {
                    return true;
                }
                for (int p = (x1 / 16 << 4) - 16; p >= x2; p -= 16) {
                    final int q = (p * (dy * 10000 / dx) + offset * 10000) / 10000;
                    short t2;
                    if ((t2 = getTileId(p - 2, q, 3)) == 2) {
                        return true;
                    }
                    short t3;
                    if ((t3 = getTileId(p + 2, q, 3)) == 2) {
                        return true;
                    }
                }
            }
            else {
                final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                short t1;
                if ((t1 = getTileId(x1, y1, 3)) == 2) {
                    return true;
                }
                for (int p = (y1 / 16 << 4) + 32; p <= y2; p += 16) {
                    final int q = (p - offset) * dx / dy;
                    short t2;
                    if ((t2 = getTileId(q, p - 2, 3)) == 2) {
                        return true;
                    }
                    short t3;
                    if ((t3 = getTileId(q, p + 2, 3)) == 2) {
                        return true;
                    }
                }
            }
        }
        else if (slope < 1) {
            final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
            short t1;
            if ((t1 = getTileId(x1, y1, 3)) == 2) {
                return true;
            }
            for (int p = (x1 / 16 << 4) - 16; p >= x2; p -= 16) {
                final int q = (p * (dy * 10000 / dx) + offset * 10000) / 10000;
                short t2;
                if ((t2 = getTileId(p - 2, q, 3)) == 2) {
                    return true;
                }
                short t3;
                if ((t3 = getTileId(p + 2, q, 3)) == 2) {
                    return true;
                }
            }
        }
        else {
            final int offset = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
            short t1;
            if ((t1 = getTileId(x1, y1, 3)) == 2) {
                return true;
            }
            for (int p = (y1 / 16 << 4) - 16; p >= y2; p -= 16) {
                final int q = (p - offset) * dx / dy;
                short t2;
                if ((t2 = getTileId(q, p - 2, 3)) == 2) {
                    return true;
                }
                short t3;
                if ((t3 = getTileId(q, p + 2, 3)) == 2) {
                    return true;
                }
            }
        }
        // No probe hit a tile of type 2.
        return false;
    }
}
