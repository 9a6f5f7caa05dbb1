package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

public final class GameDisplay extends Canvas {
    private static int[] colorPalette = new int[165];
    public static int globalState;

    public ReaderScreen currentScreen = null;

    private static String[] labels;

    // Map bounds and tile grid dimensions per level.
    private static int levelIndex;
    private static int[] levelWidths;
    private static int[] levelHeights;
    private static int[] mapWidths;
    private static int[] mapHeights;
    private static int levelState;

    public static byte phase;

    private static Image backgroundImage;
    private static String[] labels2;
    private int instanceState;
    public static KeyInputBuffer keyHandler;
    private static SpriteSheet[] spriteFrames;

    private static short[] tileIndex;
    private static byte[][] tileData;
    public static int score;
    private static int activeSlot;
    private static int activeCount;
    /**
     * Holds 15 entries of three ints each: x and y in 16.16, then a value word that is -1 when the
     * entry is free.
     */
    private static int[] bulletData;
    private static int enemyCount;
    /**
     * Uses the same three-int layout as bulletData, with the value word packed as described where
     * enemies spawn.
     */
    private static int[] attackData;
    private static int crashState;
    private boolean[] flags = {false, false, false, false};
    public static int shift;

    /**
     * Keeps the pooled objects in the blocks around the player, then, while phase is non-zero,
     * moves enemies and runs updateRace.
     */
    private void updateObjects() {
        int maxX = mapWidths[levelIndex] - 1;
        PlayerVehicle.getInstance();
        // Positions are 16.16 fixed point. The clamp keeps the lookup inside the map even when the
        // player is past its edge.
        int playerX = Math.max(0, Math.min(maxX, PlayerVehicle.position[0] >> 16));
        int maxY = mapHeights[levelIndex] - 1;
        PlayerVehicle.getInstance();
        int playerY = Math.max(0, Math.min(maxY, PlayerVehicle.position[1] >> 16));
        // The slot is the block row times the level width plus the block column, for 512 pixel
        // blocks, wrapped by the level's block counts. Example: a player at (1300, 700) with 4
        // blocks across is in row 1, column 2, slot 6.
        int slot = playerY / 512 % levelHeights[levelIndex] * levelWidths[levelIndex]
                + playerX / 512 % levelWidths[levelIndex];
        // Despawning and spawning happen only when the player crosses into another block.
        if (slot != activeSlot) {
            activeSlot = slot;
            // Drop objects that are no longer in a block next to the player's block.
            for (int n = 0; n < 15 && attackData != null; n++) {
                if (attackData[n * 3 + 2] != -1) {
                    int objX = attackData[n * 3] >> 16;
                    int objY = attackData[n * 3 + 1] >> 16;
                    int objSlot = objY / 512 % levelHeights[levelIndex] * levelWidths[levelIndex]
                            + objX / 512 % levelWidths[levelIndex];
                    // Only objects at most one column and one row of blocks away from the player
                    // are kept. A freed entry gets -1 in its third word.
                    if (abs(objSlot % levelWidths[levelIndex] - slot % levelWidths[levelIndex]) > 1
                            || abs(objSlot / levelWidths[levelIndex] - slot / levelWidths[levelIndex]) > 1) {
                        attackData[n * 3 + 2] = -1;
                        enemyCount = Math.max(0, enemyCount - 1);
                    }
                }
            }
            for (int n = 0; n < 15 && bulletData != null; n++) {
                if (bulletData[n * 3 + 2] != -1) {
                    int objX = bulletData[n * 3] >> 16;
                    int objY = bulletData[n * 3 + 1] >> 16;
                    int objSlot = objY / 512 % levelHeights[levelIndex] * levelWidths[levelIndex]
                            + objX / 512 % levelWidths[levelIndex];
                    if (abs(objSlot % levelWidths[levelIndex] - slot % levelWidths[levelIndex]) > 1
                            || abs(objSlot / levelWidths[levelIndex] - slot / levelWidths[levelIndex]) > 1) {
                        bulletData[n * 3 + 2] = -1;
                        activeCount = Math.max(0, activeCount - 1);
                    }
                }
            }
            // Spawn objects from the eight blocks around the player's block.
            int blockX = activeSlot % levelWidths[levelIndex];
            int blockY = activeSlot / levelWidths[levelIndex];
            for (int bx = blockX - 1; bx <= blockX + 1; bx++) {
                for (int by = blockY - 1; by <= blockY + 1; by++) {
                    if (bx >= 0 && bx < levelWidths[levelIndex] && by >= 0 && by < levelHeights[levelIndex]
                            && (bx != blockX || by != blockY)) {
                        short tile = tileIndex[by * levelWidths[levelIndex] + bx];
                        int entries = tileData[tile].length / 7;
                        for (int k = 0; k < entries; k++) {
                            if ((tileData[tile][k * 7 + 4] & 0xf) == 3) {
                                // Adding 256 and taking mod 256 reads the low byte as unsigned.
                                // The whole sum is shifted into 16.16, because + binds tighter
                                // than <<.
                                int spawnX = (bx << 9) + (tileData[tile][k * 7] << 8)
                                        + (tileData[tile][k * 7 + 1] + 256) % 256 << 16;
                                int spawnY = (by << 9) + (tileData[tile][k * 7 + 2] << 8)
                                        + (tileData[tile][k * 7 + 3] + 256) % 256 << 16;
                                PlayerVehicle.getInstance();
                                int dx = spawnX - PlayerVehicle.position[0] >> 16;
                                PlayerVehicle.getInstance();
                                int dy = spawnY - PlayerVehicle.position[1] >> 16;
                                // 262144 is 512 squared, so nothing spawns within 512 pixels of
                                // the player, and nothing spawns once 15 are active.
                                boolean free = activeCount < 15 && dx * dx + dy * dy >= 262144;
                                // Any entry, live or freed, that already holds exactly this
                                // position stops the spawn.
                                for (int m = 0; m < 15 && free; m++) {
                                    free = !(spawnX == bulletData[m * 3] && spawnY == bulletData[m * 3 + 1]);
                                }
                                for (int m = 0; free && m < 15; m++) {
                                    if (bulletData[m * 3 + 2] == -1) {
                                        bulletData[m * 3] = spawnX;
                                        bulletData[m * 3 + 1] = spawnY;
                                        bulletData[m * 3 + 2] = tileData[tile][k * 7 + 6];
                                        activeCount = Math.min(15, activeCount + 1);
                                        // Setting m to 15 ends the search after the first free
                                        // entry is filled.
                                        m = 15;
                                    }
                                }
                            } else if (attackData != null && (tileData[tile][k * 7 + 4] & 0xf) == 1) {
                                boolean free = enemyCount < 15;
                                // Doubled, so stored values 0 to 3 give the straight directions 0,
                                // 2, 4 and 6.
                                int direction = tileData[tile][k * 7 + 6] << 1;
                                AssetCache.randomRange(0, spriteFrames.length - 1);
                                int kind;
                                // Score 11 never yields kind 0, and scores 0 to 7 and 10 give only
                                // kinds 0 and 1.
                                if (score >= 0 && score <= 7 || score == 10) {
                                    if (AssetCache.randomRange(0, 6) == 1) {
                                        kind = 1;
                                    } else {
                                        kind = 0;
                                    }
                                } else if (score == 11) {
                                    kind = AssetCache.randomRange(1, spriteFrames.length - 1);
                                } else {
                                    kind = AssetCache.randomRange(0, spriteFrames.length - 1);
                                }
                                int cellX = ((bx << 9) + (tileData[tile][k * 7] << 8)
                                        + (tileData[tile][k * 7 + 1] + 256) % 256) / 16;
                                // Vertical movers (0 or 4) go on an odd 16 pixel column.
                                // Horizontal ones (2 or 6) go on an even 16 pixel row, then are
                                // lowered by lapCounts[kind] pixels.
                                if (direction % 4 == 0 && cellX % 2 == 0) {
                                    cellX++;
                                }
                                int spawnX = cellX << 4 << 16;
                                int cellY = ((by << 9) + (tileData[tile][k * 7 + 2] << 8)
                                        + (tileData[tile][k * 7 + 3] + 256) % 256) / 16;
                                if (direction % 4 == 2 && cellY % 4 % 2 != 0) {
                                    cellY--;
                                }
                                int spawnY = cellY << 4 << 16;
                                if (direction % 4 == 2) {
                                    spawnY += Mid.lapCounts[kind] << 16;
                                }
                                // 4194304 is 64 << 16, so a live enemy within 64 pixels on both
                                // axes blocks the spawn.
                                for (int m = 0; m < 15 && free; m++) {
                                    if (attackData[m * 3 + 2] != -1) {
                                        free = !(abs(spawnX - attackData[m * 3]) < 4194304
                                                && abs(spawnY - attackData[m * 3 + 1]) < 4194304);
                                    }
                                }
                                for (int m = 0; free && m < 15; m++) {
                                    // Byte 5 is a chance out of 100. It is rolled again for each
                                    // free entry scanned, so a spawn gets up to 15 tries.
                                    if (attackData[m * 3 + 2] == -1
                                            && AssetCache.randomRange(0, 100) <= tileData[tile][k * 7 + 5]) {
                                        attackData[m * 3] = spawnX;
                                        attackData[m * 3 + 1] = spawnY;
                                        // Entry word layout: bits 0-2 direction, 3-5 remaining
                                        // turn steps, 6 turn sign, 8-9 kind, 10-12 a random 0 to
                                        // 4, 16-23 last junction index (0xff for none), top byte
                                        // all ones. With direction in 0 to 7, bits 13-15 stay
                                        // clear, so a live word never equals the -1 free marker.
                                        attackData[m * 3 + 2] = direction | 0xffff0000 | kind << 8
                                                | AssetCache.randomRange(0, 4) << 10;
                                        enemyCount = Math.min(15, enemyCount + 1);
                                        m = 15;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (phase != 0) {
            int[] previous = new int[2];
            for (int n = 0; n < 15 && attackData != null; n++) {
                if (attackData[n * 3 + 2] != -1) {
                    previous[0] = attackData[n * 3];
                    previous[1] = attackData[n * 3 + 1];
                    int direction;
                    // Score 11 enemies chase the player instead of following their stored
                    // direction.
                    if (score == 11) {
                        // Steer towards the player in one of eight directions.
                        int objX = attackData[n * 3];
                        PlayerVehicle.getInstance();
                        int dx = objX - PlayerVehicle.position[0] >> 16;
                        int objY = attackData[n * 3 + 1];
                        PlayerVehicle.getInstance();
                        int dy = objY - PlayerVehicle.position[1] >> 16;
                        if (dx == 0) {
                            // Avoids dividing by zero. A player straight above or below then
                            // counts as one pixel to the side, giving direction 0 or 4.
                            dx++;
                        }
                        // 41421 and 241421 are tan 22.5° and tan 67.5° times 100000, which split
                        // the plane into eight 45° sectors. dx and dy are object minus player, so
                        // the chosen direction points back at the player. The long product keeps
                        // dy * 100000 from overflowing.
                        int slope = (int) ((long) dy * 100000 / dx);
                        if (dx > 0) {
                            if (dy > 0) {
                                if (slope < 41421) {
                                    direction = 6;
                                } else if (slope > 241421) {
                                    direction = 0;
                                } else {
                                    direction = 7;
                                }
                            } else if (slope < -241421) {
                                direction = 4;
                            } else if (slope > -41421) {
                                direction = 6;
                            } else {
                                direction = 5;
                            }
                        } else if (dy > 0) {
                            if (slope < -241421) {
                                direction = 0;
                            } else if (slope > -41421) {
                                direction = 2;
                            } else {
                                direction = 1;
                            }
                        } else if (slope < 41421) {
                            direction = 2;
                        } else if (slope > 241421) {
                            direction = 4;
                        } else {
                            direction = 3;
                        }
                    } else {
                        direction = attackData[n * 3 + 2] & 7;
                    }
                    // Records the block before the move; it is compared after the move to reset
                    // the junction index.
                    int oldSlot = (attackData[n * 3 + 1] >> 16) / 512 % levelHeights[levelIndex] * levelWidths[levelIndex]
                            + (attackData[n * 3] >> 16) / 512 % levelWidths[levelIndex];
                    // Straight moves also pull the other axis towards the middle of its 64 pixel lane.
                    switch (direction) {
                        // Directions: 0 is up (y falls), 2 right, 4 down, 6 left, and odd values
                        // are the diagonals between them. Straight steps are 7 pixels (458752 is 7
                        // << 16).
                        case 0:
                            {
                                attackData[n * 3 + 1] -= 458752;
                                int offset;
                                // offset is the position within its 64 pixel lane. It approaches
                                // the centre at 32 by 2 pixels per tick, or by 1 when only 1 away,
                                // so it never overshoots. Example: x = 200 gives offset 8, so x
                                // gains 2 pixels.
                                if ((offset = (attackData[n * 3] >> 16) - ((attackData[n * 3] >> 16) / 64 << 6)) < 32) {
                                    if (32 - offset == 1) {
                                        attackData[n * 3] += 65536;
                                        break;
                                    }
                                    attackData[n * 3] += 131072;
                                    break;
                                }
                                if (offset > 32) {
                                    if (offset - 32 == 1) {
                                        attackData[n * 3] -= 65536;
                                        break;
                                    }
                                    attackData[n * 3] -= 131072;
                                }
                                break;
                            }
                        case 1:
                            // Both axes move by 7 * mathSin(135) shifted into 16.16 and then down
                            // by shift. The long keeps the << 16 from overflowing first.
                            attackData[n * 3] = (int) (attackData[n * 3] + (7L * mathSin(45 + 90) << 16 >> shift));
                            attackData[n * 3 + 1] = (int) (attackData[n * 3 + 1] - (7L * mathSin(45 + 90) << 16 >> shift));
                            break;
                        case 2:
                            {
                                attackData[n * 3] += 458752;
                                int offset;
                                if ((offset = (attackData[n * 3 + 1] >> 16) - ((attackData[n * 3 + 1] >> 16) / 64 << 6)) < 32) {
                                    if (32 - offset == 1) {
                                        attackData[n * 3 + 1] += 65536;
                                        break;
                                    }
                                    attackData[n * 3 + 1] += 131072;
                                    break;
                                }
                                if (offset > 32) {
                                    if (offset - 32 == 1) {
                                        attackData[n * 3 + 1] -= 65536;
                                        break;
                                    }
                                    attackData[n * 3 + 1] -= 131072;
                                }
                                break;
                            }
                        case 3:
                            attackData[n * 3] = (int) (attackData[n * 3] + (7L * mathSin(45 + 90) << 16 >> shift));
                            attackData[n * 3 + 1] = (int) (attackData[n * 3 + 1] + (7L * mathSin(45 + 90) << 16 >> shift));
                            break;
                        case 4:
                            {
                                attackData[n * 3 + 1] += 458752;
                                int offset;
                                if ((offset = (attackData[n * 3] >> 16) - ((attackData[n * 3] >> 16) / 64 << 6)) < 32) {
                                    if (32 - offset == 1) {
                                        attackData[n * 3] += 65536;
                                        break;
                                    }
                                    attackData[n * 3] += 131072;
                                    break;
                                }
                                if (offset > 32) {
                                    if (offset - 32 == 1) {
                                        attackData[n * 3] -= 65536;
                                        break;
                                    }
                                    attackData[n * 3] -= 131072;
                                }
                                break;
                            }
                        case 5:
                            attackData[n * 3] = (int) (attackData[n * 3] - (7L * mathSin(45 + 90) << 16 >> shift));
                            attackData[n * 3 + 1] = (int) (attackData[n * 3 + 1] + (7L * mathSin(45 + 90) << 16 >> shift));
                            break;
                        case 6:
                            {
                                attackData[n * 3] -= 458752;
                                int offset;
                                if ((offset = (attackData[n * 3 + 1] >> 16) - ((attackData[n * 3 + 1] >> 16) / 64 << 6)) < 32) {
                                    if (32 - offset == 1) {
                                        attackData[n * 3 + 1] += 65536;
                                        break;
                                    }
                                    attackData[n * 3 + 1] += 131072;
                                    break;
                                }
                                if (offset > 32) {
                                    if (offset - 32 == 1) {
                                        attackData[n * 3 + 1] -= 65536;
                                        break;
                                    }
                                    attackData[n * 3 + 1] -= 131072;
                                }
                                break;
                            }
                        case 7:
                            attackData[n * 3] = (int) (attackData[n * 3] - (7L * mathSin(45 + 90) << 16 >> shift));
                            attackData[n * 3 + 1] = (int) (attackData[n * 3 + 1] - (7L * mathSin(45 + 90) << 16 >> shift));
                            break;
                        default:
                            break;
                    }
                    // The bounds are inclusive. An enemy leaving the map is freed instead of
                    // moved.
                    if (attackData[n * 3] >= 0 && attackData[n * 3] <= mapWidths[levelIndex] << 16
                            && attackData[n * 3 + 1] >= 0 && attackData[n * 3 + 1] <= mapHeights[levelIndex] << 16) {
                        boolean blocked = false;
                        int kind = attackData[n * 3 + 2] >> 8 & 3;
                        int rawFrame;
                        // Only frames 0 to 4 are looked up; directions 5, 6 and 7 reuse the sizes
                        // of 3, 2 and 1.
                        int frame = rawFrame = attackData[n * 3 + 2] & 7;
                        if (rawFrame > 4) {
                            frame = 8 - rawFrame;
                        }
                        int centerX = attackData[n * 3] >> 16;
                        int centerY = attackData[n * 3 + 1] >> 16;
                        int[] corners = new int[8];
                        for (int c = 0; c < 8; c += 2) {
                            // Each corner sits 2 pixels in from the frame edge. The x,y pairs are
                            // 0 right-bottom, 1 left-bottom, 2 right-top, 3 left-top.
                            corners[c] = centerX + (1 - ((c >> 1) % 2 << 1)) * ((spriteFrames[kind].getFrameWidth(frame) >> 1) - 2);
                            corners[c + 1] = centerY + (1 - (c >> 2 << 1)) * ((spriteFrames[kind].getFrameHeight(frame) >> 1) - 2);
                        }
                        int left = corners[2];
                        int right = corners[0];
                        int top = corners[7];
                        int bottom = corners[1];
                        // Turns 24 heading steps into 12 box indices, rounding to the nearest
                        // pair: steps 23 and 0 give 0, steps 1 and 2 give 1. boundingBox holds min
                        // x, min y, max x and max y offsets for each index.
                        int heading = (PlayerVehicle.getInstance().getDisplayHeading() / PlayerVehicle.angleStep + 1) % 24 >> 1;
                        PlayerVehicle.getInstance();
                        int playerPosX = PlayerVehicle.position[0] >> 16;
                        PlayerVehicle.getInstance();
                        int playerPosY = PlayerVehicle.position[1] >> 16;
                        // Score 11 enemies may overlap the player.
                        if (score != 11) {
                            // A corner inside the player's box blocks the move.
                            for (int c = 0; c < 4 && !blocked; c++) {
                                boolean hit = false;
                                if (corners[c << 1] >= playerPosX + PlayerVehicle.getInstance().boundingBox[heading << 2]
                                        && corners[c << 1] <= playerPosX + PlayerVehicle.getInstance().boundingBox[(heading << 2) + 2]
                                        && corners[(c << 1) + 1] >= playerPosY + PlayerVehicle.getInstance().boundingBox[(heading << 2) + 1]
                                        && corners[(c << 1) + 1] <= playerPosY + PlayerVehicle.getInstance().boundingBox[(heading << 2) + 3]) {
                                    // While crashState is non-zero the player always blocks.
                                    // Otherwise the player blocks only when not invulnerable and
                                    // flags[1] is clear.
                                    if (crashState != 0) {
                                        hit = true;
                                    } else {
                                        PlayerVehicle.getInstance();
                                        if (!PlayerVehicle.isInvulnerable() && !flags[1]) {
                                            hit = true;
                                        }
                                    }
                                }
                                blocked = hit;
                            }
                        }
                        int[] otherCorners = new int[8];
                        for (int other = 0; !blocked && other < 15; other++) {
                            if (n != other && attackData[other * 3 + 2] != -1) {
                                int otherKind = attackData[other * 3 + 2] >> 8 & 3;
                                int otherRawFrame;
                                int otherFrame = otherRawFrame = attackData[other * 3 + 2] & 7;
                                if (otherRawFrame > 4) {
                                    otherFrame = 8 - otherRawFrame;
                                }
                                int otherX = attackData[other * 3] >> 16;
                                int otherY = attackData[other * 3 + 1] >> 16;
                                int otherRight = otherX + (spriteFrames[otherKind].getFrameWidth(otherFrame) >> 1) - 2;
                                int otherLeft = otherX - (spriteFrames[otherKind].getFrameWidth(otherFrame) >> 1) + 2;
                                int otherBottom = otherY + (spriteFrames[otherKind].getFrameHeight(otherFrame) >> 1) - 2;
                                int otherTop = otherY - (spriteFrames[otherKind].getFrameHeight(otherFrame) >> 1) + 2;
                                otherCorners[4] = otherLeft;
                                otherCorners[0] = otherLeft;
                                otherCorners[6] = otherRight;
                                otherCorners[2] = otherRight;
                                otherCorners[3] = otherTop;
                                otherCorners[1] = otherTop;
                                otherCorners[7] = otherBottom;
                                otherCorners[5] = otherBottom;
                                for (int c = 0; c < 4 && !blocked; c++) {
                                    blocked = corners[c << 1] >= otherLeft && corners[c << 1] <= otherRight
                                            && corners[(c << 1) + 1] >= otherTop && corners[(c << 1) + 1] <= otherBottom;
                                }
                                // The reverse check is needed because a small box lying wholly
                                // inside a larger one has none of the larger box's corners inside
                                // it.
                                for (int c = 0; c < 4 && !blocked; c++) {
                                    blocked = otherCorners[c << 1] >= left && otherCorners[c << 1] <= right
                                            && otherCorners[(c << 1) + 1] >= top && otherCorners[(c << 1) + 1] <= bottom;
                                }
                            }
                        }
                        // A blocked enemy returns to its position from before this tick, and below
                        // it neither turns nor looks for a junction.
                        if (blocked) {
                            attackData[n * 3] = previous[0];
                            attackData[n * 3 + 1] = previous[1];
                        }
                        int newSlot = (attackData[n * 3 + 1] >> 16) / 512 % levelHeights[levelIndex] * levelWidths[levelIndex]
                                + (attackData[n * 3] >> 16) / 512 % levelWidths[levelIndex];
                        int waypoint = attackData[n * 3 + 2] >> 16 & 0xff;
                        if (newSlot != oldSlot) {
                            // Junction indices belong to a tile, so the remembered one is
                            // forgotten on entering another block.
                            waypoint = -1;
                        }
                        int turnSign = attackData[n * 3 + 2] >> 6 & 1;
                        int turnSteps = attackData[n * 3 + 2] >> 3 & 7;
                        if (!blocked) {
                            if (turnSteps > 0) {
                                turnSteps--;
                                // Turns one 45° step per tick: sign 0 counts up, sign 1 counts
                                // down. Adding 8 keeps the result non-negative.
                                direction = (direction + 8 + (1 - (turnSign << 1))) % 8;
                            } else {
                                int posX = attackData[n * 3] >> 16;
                                int posY = attackData[n * 3 + 1] >> 16;
                                short tile = tileIndex[posY / 512 % levelHeights[levelIndex] * levelWidths[levelIndex]
                                        + posX / 512 % levelWidths[levelIndex]];
                                // cell picks the 64 pixel square within the block (8 by 8), and
                                // subCell picks the 16 pixel square within that (4 by 4).
                                int cell = (posY / 64 % 8 << 3) + posX / 64 % 8;
                                int subCell = (posY / 16 % 4 << 2) + posX / 16 % 4;
                                boolean found = false;
                                int entries = tileData[tile].length / 7;
                                // At a junction near the cell's centre pick a new allowed direction.
                                for (int k = 0; k < entries && !found; k++) {
                                    // Skipping waypoint keeps the junction just used from being
                                    // picked again while the enemy is still on it.
                                    if (k != waypoint && (tileData[tile][k * 7 + 4] & 0xf) == 2) {
                                        int wayX = (tileData[tile][k * 7] << 8) + (tileData[tile][k * 7 + 1] + 256) % 256;
                                        int wayY = (tileData[tile][k * 7 + 2] << 8) + (tileData[tile][k * 7 + 3] + 256) % 256;
                                        if (cell == (wayY / 64 % 8 << 3) + wayX / 64 % 8
                                                && (subCell == 5 || subCell == 6 || subCell == 9 || subCell == 10)) {
                                            found = true;
                                            waypoint = k;
                                            // For junction entries, byte 5 is a mask of allowed
                                            // directions, with bit n for direction n.
                                            byte allowed = tileData[tile][k * 7 + 5];
                                            int target;
                                            // Redraws until it hits a bit set in allowed, so a
                                            // junction mask with none of bits 0 to 7 set would
                                            // loop forever.
                                            do {
                                                target = AssetCache.randomRange(0, 7);
                                            } while ((allowed >> target & 1) == 0);
                                            int low = Math.min(target, direction);
                                            int high = Math.max(target, direction);
                                            // Turns the short way round the eight directions.
                                            // Example: from 1 to 6, low is 1 and high is 6, and
                                            // min(5, 3) gives 3 steps. That is not high - low, so
                                            // the sign becomes 1 and the direction runs 1, 0, 7,
                                            // 6.
                                            turnSteps = Math.min(high - low, low + 8 - high);
                                            if (high == target) {
                                                turnSign = turnSteps == high - low ? 0 : 1;
                                            } else {
                                                turnSign = turnSteps == high - low ? 1 : 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Repacks only the direction, turn fields and junction index; bits 8-15
                        // and the top byte are kept. A waypoint of -1 is stored as 0xff.
                        attackData[n * 3 + 2] = attackData[n * 3 + 2] & ~0xff00ff | waypoint << 16 & 0xff0000
                                | turnSign << 6 & 0x40 | turnSteps << 3 & 0x38 | direction & 7;
                    } else {
                        attackData[n * 3 + 2] = -1;
                        enemyCount = Math.max(0, enemyCount - 1);
                    }
                }
            }
        }
        if (phase != 0) {
            updateRace();
        }
    }
}
