package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

public final class GameDisplay
extends Canvas {
    // Touch areas, 11 ints each: x, y, width, height, command, enabled flag, then the command arguments
    private static int[] touchAreas = new int[165];
    public static int[] inputCodes;
    public ReaderScreen currentScreen = null;
    private static int levelIndex;
    private static int[] level_w;
    private static int[] level_h;
    private static int[] mapWidths;
    private static int[] mapHeights;
    private static int[] laneLeftEdges;
    private static int[] laneRightEdges;
    public static byte gameState;
    private static byte pendingState;
    private static boolean paused;
    public static byte phase;
    private static int[] valueTable;
    private static Image bufferImage;
    private static int storedX;
    private static int storedY;
    private static String[] texts;
    private static Image backgroundImage;
    public static KeyInputBuffer keyHandler;
    public static EventQueue gameInput;
    public static TextRenderer bigFont;
    public static TextRenderer smallFont;
    public static Image backgroundImage2;
    private static Image gameOverImage;
    private static Graphics offscreenGraphics;
    private static int bonusScore;
    private static int cameraY;
    private static boolean fullRedraw;
    private static Image extraImage;
    private static byte[] effectFrames;
    private static SpriteSheet decorTiles;
    private static SpriteSheet bigSpriteRenderer;
    private static SpriteSheet effectSprites;
    private static int storedCount;
    public static byte subState;
    private static int storedIndex;
    private static SpriteSheet iconSprites;
    private static SpriteSheet gameOverRenderer;
    public static int[] cameraPos;
    private static int[] targetCameraPos;
    private static int[] previousCameraPos;
    private static short[] tileIndex;
    private static short[][] objectData;
    private static short[][] attributeGrid;
    private static byte[] obstacleLanes;
    private static short[][] collisionMap;
    private static short[][] scenery;
    private static short[] decorIndices;
    private static byte[] decorData;
    private static int storedOffset;
    private static int storedLimit;
    private short[] blockBuffer;
    private int selectedItem = -1;
    private static int resultIndex;
    private static int storedState;
    public static final int[] modeFlags;
    private static int[] resultValues;
    private static int[] collectedCounts;
    public static int bestScore2;
    private static int totalScore;
    private int stateTimer = 0;
    private int stateDelay = 0;
    private int stateStep = 0;
    private int transitionTick = 0;
    private int stateLimit = 0;
    private static int storedLevel;
    private static int[] gearRatios;
    private boolean gameOverLoaded = false;
    private int hoverIndex2 = -1;
    private boolean inputEnabled;
    private int facingDir;
    public static long frameTime;
    public static int shiftAmount;

    private static void updateCamera(boolean snap) {
        PlayerVehicle.getInstance();
        int speedPercent = PlayerVehicle.getSpeed() * 100 / 384;
        // Look ahead in the driving direction, scaled by speed
        int leadX = (int) (speedPercent * 60 * sin(PlayerVehicle.getInstance().getHeading()) >> shiftAmount) / 100;
        int leadY = (int) (speedPercent * 60 * -sin(PlayerVehicle.getInstance().getHeading() + 90) >> shiftAmount) / 100;
        previousCameraPos[0] = cameraPos[0];
        previousCameraPos[1] = cameraPos[1];
        PlayerVehicle.getInstance();
        targetCameraPos[0] = Math.min(laneLeftEdges[levelIndex], Math.max(0, PlayerVehicle.position[0] - (120 - leadX << 16)));
        PlayerVehicle.getInstance();
        targetCameraPos[1] = Math.min(laneRightEdges[levelIndex], Math.max(0, PlayerVehicle.position[1] - (120 - leadY << 16)));
        if (snap) {
            cameraPos[0] = targetCameraPos[0];
            cameraPos[1] = targetCameraPos[1];
            return;
        }
        // Move at most 16 pixels per frame towards the target
        if (targetCameraPos[0] != cameraPos[0]) {
            cameraPos[0] = cameraPos[0] + Math.max(-1048576, Math.min(1048576, targetCameraPos[0] - cameraPos[0]));
        }
        if (targetCameraPos[1] != cameraPos[1]) {
            cameraPos[1] = cameraPos[1] + Math.max(-1048576, Math.min(1048576, targetCameraPos[1] - cameraPos[1]));
        }
    }

    // Looks up the map in 512-pixel chunks, 64-pixel blocks and 16-pixel cells; ids keep the tile in the low 9 bits
    private static short getTileId(int x, int y, int layer) {
        int px = Math.max(0, x);
        int py = Math.max(0, y);
        int chunk = py / 512 % level_h[levelIndex] * level_w[levelIndex] + px / 512 % level_w[levelIndex];
        int block = (py / 64 % 8 << 3) + px / 64 % 8;
        int cell = (py / 16 % 4 << 2) + px / 16 % 4;
        if (layer == 0) {
            return attributeGrid[objectData[tileIndex[chunk] & 0x1ff][block] & 0x1ff][cell];
        }
        if (layer == 1) {
            short tile = 0;
            int blockRef;
            int cellRef;
            if ((decorIndices[chunk] & 0x1ff) != 0 && (blockRef = (decorIndices[chunk] & 0x1ff) - 1) >= 0
                    && (scenery[blockRef][block] & 0x1ff) != 0
                    && (cellRef = (scenery[blockRef][block] & 0x1ff) - 1) >= 0) {
                tile = collisionMap[cellRef][cell];
            }
            return tile;
        }
        if (layer == 2) {
            int tile = attributeGrid[objectData[tileIndex[chunk] & 0x1ff][block] & 0x1ff][cell] & 0x1ff;
            return (short) obstacleLanes[tile];
        }
        if (layer == 3) {
            short tile = 0;
            int blockRef;
            int cellRef;
            if ((decorIndices[chunk] & 0x1ff) != 0 && (blockRef = (decorIndices[chunk] & 0x1ff) - 1) >= 0
                    && (scenery[blockRef][block] & 0x1ff) != 0
                    && (cellRef = (scenery[blockRef][block] & 0x1ff) - 1) >= 0) {
                tile = (short) (collisionMap[cellRef][cell] & 0x1ff);
            }
            return (short) decorData[tile];
        }
        return -1;
    }

    private void drawMap() {
        int viewX = cameraPos[0] >> 16;
        int viewY = cameraPos[1] >> 16;
        short alignedX = (short) (viewX / 16 << 4);
        short alignedY = (short) (viewY / 16 << 4);
        if (fullRedraw) {
            cameraY = 0;
            bonusScore = 0;
            drawTileRegion(-1, alignedX, alignedY, 16, 16);
        } else {
            // Only redraw the tile columns and rows that scrolled into view
            byte movedCols = (byte) (viewX / 16 - (previousCameraPos[0] >> 16) / 16);
            byte movedRows;
            int rowShift = (movedRows = (byte) (viewY / 16 - (previousCameraPos[1] >> 16) / 16)) << 4;
            if (movedCols < 0) {
                drawTileRegion(0, viewX, viewY - rowShift, -movedCols, 16);
            } else if (movedCols > 0) {
                drawTileRegion(1, viewX + 240, viewY - rowShift, movedCols, 16);
            }
            if (movedRows < 0) {
                drawTileRegion(2, viewX, viewY, 16, -movedRows);
            } else if (movedRows > 0) {
                drawTileRegion(3, viewX, viewY + 240, 16, movedRows);
            }
        }
        fullRedraw = false;
    }

    private void drawTileRegion(int side, int startX, int startY, int cols, int rows) {
        short tile = 0;
        short decor = 0;
        if (fullRedraw) {
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 241, 299);
        }
        for (int row = 0; row < rows; row++) {
            int mapY;
            int screenRow;
            if (side == 2) {
                mapY = Math.max(0, startY - (row << 4));
                screenRow = (bonusScore + 15 - row) % 16;
            } else {
                mapY = (startY + (row << 4)) % mapHeights[levelIndex];
                screenRow = (bonusScore + row) % 16;
            }
            for (int col = 0; col < cols; col++) {
                int mapX;
                int screenCol;
                if (side == 0) {
                    mapX = Math.max(0, startX - (col << 4));
                    screenCol = (cameraY + 15 - col) % 16;
                } else {
                    mapX = (startX + (col << 4)) % mapWidths[levelIndex];
                    screenCol = (cameraY + col) % 16;
                }
                if (attributeGrid != null) {
                    tile = getTileId(mapX, mapY, 0);
                    decor = getTileId(mapX, mapY, 1);
                }
                byte transform = effectFrames[tile >> 9 & 0x1ff];
                int tileRow = (tile & 0x1ff) / 16;
                int tileCol = (tile & 0x1ff) % 16;
                offscreenGraphics.drawRegion(extraImage, tileCol << 4, tileRow << 4, 16, 16, transform, screenCol << 4, screenRow << 4, 20);
                if ((decor & 0x1ff) > 0) {
                    byte decorTransform = effectFrames[decor >> 9 & 0x1ff];
                    int decorId;
                    if ((decorId = decor & 0x1ff) > 0) {
                        // Ids above 200 come from the large sprite sheet
                        if (decorId > 200) {
                            bigSpriteRenderer.drawFrame(offscreenGraphics, decorId - 200 - 1, screenCol << 4, screenRow << 4, decorTransform);
                        } else {
                            decorTiles.drawFrame(offscreenGraphics, decorId - 1, screenCol << 4, screenRow << 4, decorTransform);
                        }
                    }
                }
            }
        }
        if (side == 0) {
            cameraY = (cameraY + 15 + 1 - cols) % 16;
        } else {
            cameraY = (cameraY + cols) % 16;
        }
        if (side == 2) {
            bonusScore = (bonusScore + 15 + 1 - rows) % 16;
            return;
        }
        bonusScore = (bonusScore + rows) % 16;
    }

    // Draws 13 vertical black bars that open or close with the transition tick
    private void drawShutter(Graphics graphics, boolean closing, int startTick, int unusedArg) {
        graphics.setColor(-16777216);
        for (int bar = 0; bar < 13; bar++) {
            if (closing) {
                int inset = Math.max(0, Math.min(10, 20 * Math.max(0, 24 - bar - transitionTick + startTick) / 12));
                graphics.fillRect(bar * 20 + inset, 0, 10 - inset << 1, 298);
            } else {
                int inset = 10 - Math.max(0, Math.min(10, 20 * Math.max(0, 24 - bar - transitionTick + startTick) / 12));
                graphics.fillRect(bar * 20 + inset, 0, 10 - inset << 1, 298);
            }
        }
    }

    private static void drawStageResult(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 298);
        effectSprites.drawAnimationAt(graphics, 8, frameTime, 0, 268, 0, true);
        int iconFrame = 0;
        String countPrefix = "    X ";
        if (bestScore2 == 2) {
            iconFrame = 2;
        }
        smallFont.setStyle(1);
        smallFont.drawString(graphics, texts[67], 120, 44, 17);
        if (modeFlags[bestScore2] == 0) {
            smallFont.setStyle(0);
            iconSprites.drawFrame(graphics, iconFrame, Mid.iconPos[0], Mid.iconPos[1], 0);
            smallFont.drawString(graphics,
                    new StringBuffer().append(countPrefix).append(collectedCounts[bestScore2]).append(" = ").append(collectedCounts[bestScore2] * 100).toString(),
                    120, 119, 17);
        } else if (modeFlags[bestScore2] == 3) {
            smallFont.setStyle(1);
            smallFont.drawString(graphics, texts[153], 120, 89, 17);
            smallFont.setStyle(0);
            smallFont.drawString(graphics, String.valueOf(resultValues[resultIndex]), 120, 119, 17);
        } else {
            smallFont.setStyle(1);
            smallFont.drawString(graphics, texts[68], 120, 89, 17);
            smallFont.setStyle(0);
            smallFont.drawString(graphics, String.valueOf(resultValues[resultIndex]), 120, 119, 17);
        }
        smallFont.setStyle(1);
        smallFont.drawString(graphics, texts[69], 120, 149, 17);
        smallFont.setStyle(0);
        smallFont.drawString(graphics, String.valueOf(totalScore), 120, 178, 17);
        smallFont.setStyle(0);
        smallFont.drawString(graphics, texts[19], 2, 289, 6);
        if (bestScore2 < 11) {
            smallFont.drawString(graphics, texts[54], 238, 289, 10);
        }
    }

    private void drawGameOver(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 240, 298);
        // The image is loaded on first use
        if (!gameOverLoaded) {
            ResourceLoader.getInstance();
            gameOverImage = ResourceLoader.loadImage("gameover.png");
            gameOverLoaded = true;
        }
        graphics.drawImage(gameOverImage, 120, 149, 3);
        gameOverRenderer.drawAnimation(graphics, 0, frameTime, 120, 49, false);
        smallFont.drawString(graphics, texts[19], 2, 289, 6);
        smallFont.drawString(graphics, texts[54], 238, 289, 10);
    }

    private static void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 298);
        graphics.drawImage(backgroundImage, 120, 149, 3);
        graphics.drawImage(backgroundImage2, 0, 227, 6);
        // Blinking prompt
        if (frameTime / 320L % 2L == 0L) {
            bigFont.setStyle(0);
            bigFont.drawString(graphics, texts[61], 120, 223, 3);
        }
    }

    public final void keyPressed(int keyCode) {
        keyHandler.onKeyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyHandler.onKeyReleased(keyCode);
    }

    public final void pointerDragged(int x, int y) {
        gameInput.onPointerDragged(x, y);
    }

    public final void pointerPressed(int x, int y) {
        gameInput.onPointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        if (gameState == 2 && currentScreen == null && phase != 4 && subState != 1) {
            // Soft-key area in the bottom-right corner
            if (x > 213 && x < 240 && y > 271 && y < 298) {
                keyHandler.queueKey((byte) 0, '\u0001');
                return;
            }
        } else {
            if (gameState == 5) {
                keyHandler.queueKey((byte) 0, '\u0002');
                return;
            }
            gameInput.onPointerReleased(x, y);
        }
    }

    public final void selectTouchArea(int x, int y, boolean byKey, byte direction) {
        int found = -1;
        for (int i = 0; i < touchAreas.length && found == -1; i += 11) {
            if (byKey && direction == 0) {
                found = touchAreas[i + 4] == 34 ? i : -1;
            } else if (byKey && direction == 1) {
                found = touchAreas[i + 4] == 35 ? i : -1;
            } else {
                found = x >= touchAreas[i] && x < touchAreas[i] + touchAreas[i + 2] && y >= touchAreas[i + 1] && y < touchAreas[i + 1] + touchAreas[i + 3]
                        && touchAreas[i + 4] != -1 && touchAreas[i + 4] != 34 && touchAreas[i + 4] != 35 ? i : -1;
            }
        }
        if (found != -1 && touchAreas[found + 5] == 1) {
            for (int k = 0; k < inputCodes.length; k++) {
                inputCodes[k] = touchAreas[found + k];
            }
        }
    }

    public static boolean addTouchArea(int x, int y, int width, int height, int command, int enabled, int arg1, int arg2, int arg3, int arg4, int arg5) {
        boolean added = false;
        for (int i = 0; i < touchAreas.length && !added; i += 11) {
            if (touchAreas[i + 4] == -1) {
                added = true;
                touchAreas[i] = x;
                touchAreas[i + 1] = y;
                touchAreas[i + 2] = width;
                touchAreas[i + 3] = height;
                touchAreas[i + 4] = command;
                touchAreas[i + 5] = 1;
                touchAreas[i + 6] = arg1;
                touchAreas[i + 7] = arg2;
                touchAreas[i + 8] = arg3;
                touchAreas[i + 9] = arg4;
                touchAreas[i + 10] = arg5;
            }
        }
        return added;
    }

    public static void clearTouchAreas() {
        for (int i = 0; i < touchAreas.length; i++) {
            touchAreas[i] = -1;
        }
    }

    public final void handleCommand(int command, int arg1, int arg2, int arg3, int arg4) {
        switch (command) {
            case 0:
                keyHandler.queueKey((byte) 0, '\0');
                return;
            case 1:
                keyHandler.queueKey((byte) 0, '\u0001');
                return;
            case 2:
                keyHandler.queueKey((byte) 0, '\u0002');
                return;
            case 3:
                keyHandler.queueKey((byte) 0, '\u0003');
                return;
            case 4:
                keyHandler.queueKey((byte) 0, '\u0004');
                return;
            case 5:
                keyHandler.queueKey((byte) 0, '\u0005');
                return;
            case 6:
                keyHandler.queueKey((byte) 0, '\u0006');
                return;
            case 7:
                keyHandler.queueKey((byte) 0, '\t');
                return;
            case 8:
                goToState((byte) arg1, (byte) arg2);
                return;
            case 9:
                nextScreen();
                return;
            case 10:
                previousScreen();
                return;
            case 11:
                Mid.unusedFlag = !Mid.unusedFlag;
                return;
            case 13:
                showAbout();
                drawItems();
                return;
            case 14:
                showHelp();
                drawItems();
                return;
            case 15:
                showVersion();
                drawItems();
                return;
            case 16:
                goToState((byte) 9, (byte) 4);
                drawItems();
                return;
            case 17:
                goToState((byte) 10, (byte) 4);
                drawItems();
                break;
            case 20:
                showLevelSelect();
                drawItems();
                return;
            case 21:
                loadSavedGame();
                return;
            case 22:
                startNewGame();
                clearTouchAreas();
                return;
            case 23:
                goBack();
                clearTouchAreas();
                return;
            case 24:
                applyTransition();
                drawItems();
                return;
            case 25:
                resetProgress();
                drawItems();
                return;
            case 26:
                if (levelIndex != gearRatios[bestScore2]) {
                    clearMapData();
                    loadLevel(gearRatios[bestScore2]);
                }
                startLevel();
                clearTouchAreas();
                return;
            case 27:
                openInfoUrl();
                drawItems();
                return;
            case 30:
                resetProgress();
                drawItems();
                return;
            case 31:
                enterScreen(arg3);
                drawItems();
                return;
            case 34:
                if (currentScreen != null) {
                    currentScreen.scrollUp();
                    return;
                }
                if (inputEnabled) {
                    onScroll(arg4);
                    onScroll(arg4);
                    onScroll(-1);
                    return;
                }
                break;
            case 35:
                if (currentScreen != null) {
                    currentScreen.scrollDown();
                    return;
                }
                if (inputEnabled) {
                    onScroll(arg4);
                    onScroll(arg4);
                    onScroll(-1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void flushPendingSlot() {
        if (inputCodes[4] != -1) {
            int command = inputCodes[4];
            inputCodes[4] = -1;
            handleCommand(command, inputCodes[6], inputCodes[7], inputCodes[9], inputCodes[10]);
        }
    }

    private void handleKeyAction(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                dispatchAction(blockBuffer[facingDir]);
                break;
            case '\u0001':
                switch (gameState) {
                    case 1:
                        if (selectedItem >= 0) {
                            restoreState();
                            return;
                        }
                        if (pendingState == 0) {
                            dispatchAction(17);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                onScroll(1);
                if (pendingState != 10) {
                    hoverIndex2 = -1;
                    return;
                }
                break;
            case '\u0006':
            case '8':
                onScroll(0);
                if (pendingState != 10) {
                    hoverIndex2 = -1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void setSoundBytes(byte value) {
        for (int i = 0; i < Mid.keyTable.length / 2; i++) {
            Mid.keyTable[i << 1] = value;
        }
    }
}
