package game;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.planet51racer.Mid;

public final class GameDisplay extends Canvas {
    private static int[] valueTable = new int[165];
    public static int tickCount;
    public ReaderScreen currentScreen = null;
    private static int levelIndex;
    private static int[] levelWidths;
    private static int[] levelHeights;
    private static int[] mapHeights;
    public static byte gameState;
    private static byte pendingState;
    private static boolean paused;
    private static byte inputMode;
    private int[] fadeAlpha = new int[2];
    private static int[] pixelBuffer;
    private static int centerY;
    private static Image logoImage;
    private static int ringColor;
    private static int hudY;
    private static String[] labels2;
    private int menuCursor;
    public static TextRenderer bigFont;
    public static TextRenderer smallFont;
    private static int buttonY;
    private static int touchX;
    private static boolean fullRedraw;
    private static String currentMessage;
    public static byte difficulty;
    private static byte keyRepeat;
    private static int carIndex;
    private static short[] tileIndex;
    private static byte[][] tileData;
    private static int scrollX;
    private static int scrollY;
    private int selectedItem = -1;
    private static int checkpointIndex;
    private static int lapCount;
    public static final int[] modeFlags;
    private static int[] animParams;
    public static int bestScore;
    private static int lastLevel;
    private int raceTicks = 0;
    private int blinkTimer = 0;
    private int countdown = 0;
    private int initialCountdown = 0;
    private int gearIndex = 0;
    private static int frameIndex;
    private static int camX;
    private static int bestLap;
    private static int hoverIndex;
    private static int itemIndexB;
    private static int[] enemyData;
    private static int activeSlot;
    private static int[] gearRatios;
    private static int checkpointY;
    private static int[] bulletData;
    private static int animFrames;
    private static int[] attackData;
    private static int[] playerPos;
    private static int heading;
    private static int endAngle;
    private static int angleDelta;
    private static int crashState;
    private static int comboMultiplier;
    private int facingDir;
    private static long elapsedTime;
    public static long frameTime;
    private static int startPhase;
    private static int startLights;
    private static int startStep;
    private int resultTimer = 0;
    private int bonusTimer = 0;
    private int finishTimer = 0;
    private static boolean demoMode;
    public static boolean running;

    private void handleCommand(int command) {
        // While pendingState is 3, every command is ignored and the screen is entered with
        // facingDir instead.
        if (pendingState == 3) {
            enterScreen(facingDir);
            return;
        }
        switch (command) {
            case 11:
                loadSavedGame();
                return;
            case 12:
                goToState((byte) 2, (byte) 5);
                return;
            case 13:
                goToState((byte) 7, (byte) 5);
                return;
            case 14:
                // demoMode stays true only while openInfoUrl runs.
                demoMode = true;
                openInfoUrl();
                demoMode = false;
                return;
            case 15:
                goToState((byte) 6, (byte) 5);
                return;
            case 16:
                showVersion();
                return;
            case 17:
                // An answer of 1 from the dialog ends the run loop; any other answer returns to
                // state 0.
                if (ReaderScreen.run(1, 1, labels2[59].toCharArray(), labels2[17].toCharArray(), smallFont, this, 96) == 1) {
                    running = false;
                    return;
                }
                goToState((byte) 0, (byte) 17);
                return;
            case 18:
                startNewGame();
                return;
            case 19:
                goBack();
                return;
            case 22:
                goToState((byte) 3, (byte) 5);
                return;
            case 23:
                goToState((byte) 5, (byte) 5);
                return;
            case 24:
                nextScreen();
                return;
            case 25:
                previousScreen();
                return;
            case 26:
            case 27:
                showLevelSelect();
                return;
            case 30:
                showAbout();
                return;
            case 31:
                showHelp();
                return;
            case 32:
                goToState((byte) 9, (byte) 4);
                return;
            case 33:
                goToState((byte) 10, (byte) 4);
                return;
            case 46:
                applyTransition();
                return;
            case 48:
                // gearRatios maps the progress value bestScore to a level. The map is cleared and
                // reloaded only when that level differs from the one already loaded.
                if (levelIndex != gearRatios[bestScore]) {
                    clearMapData();
                    loadLevel(gearRatios[bestScore]);
                }
                startLevel();
                return;
            case 49:
                resetProgress();
                return;
            default:
                return;
        }
    }

    /**
     * A negative selectedItem means nothing is selected, so the cover screen (screen 5) is shown.
     * Otherwise the saved state is restored.
     */
    private void enterScreen(int screen) {
        loadLanguage(screen, true);
        if (selectedItem < 0) {
            unloadBackgrounds();
            loadCover();
            setScreen((byte) 5);
            return;
        }
        restoreState();
    }

    private void startLevel() {
        finishTimer = 0;
        bonusTimer = 0;
        startPhase = 0;
        startLights = 2;
        startStep = 1;
        resultTimer = 0;
        setCourse(-1);
        setScreen((byte) 2);
        PlayerVehicle.clearHistory();
        changeState((byte) 0, frameTime);
        camX = 0;
        fullRedraw = true;
        // animParams holds three values per progress step. The third is multiplied by 90, so it
        // counts quarter turns.
        PlayerVehicle.getInstance().start(animParams[bestScore * 3], animParams[bestScore * 3 + 1], animParams[bestScore * 3 + 2] * 90, 0);
        updateCamera(true);
        drawMap();
        crashState = 0;
        blinkTimer = lastLevel;
        if (modeFlags[bestScore] == 0) {
            animFrames = 0;
            // The slot arrays are allocated once and reused on later starts. Each triple is reset
            // to (0, 0, -1).
            if (attackData == null) {
                attackData = new int[45];
            }
            for (int i = 0; i < 15; i++) {
                attackData[i * 3] = 0;
                attackData[i * 3 + 1] = 0;
                attackData[i * 3 + 2] = -1;
            }
            gearIndex = 0;
            bestLap = 0;
            hoverIndex = -1;
            itemIndexB = -1;
            comboMultiplier = 1;
            if (enemyData == null) {
                enemyData = new int[150];
            }
            for (int i2 = 0; i2 < 50; i2++) {
                enemyData[i2 * 3] = 0;
                enemyData[i2 * 3 + 1] = 0;
                enemyData[i2 * 3 + 2] = -1;
            }
            // Tiles are stored with a stride of the level width, so the index is col * width +
            // row. Both loops stop once 50 entries are filled, which is the capacity of enemyData.
            for (int row = 0; row < levelWidths[levelIndex] && bestLap < 50; row++) {
                for (int col = 0; col < levelHeights[levelIndex] && bestLap < 50; col++) {
                    short tile = tileIndex[col * levelWidths[levelIndex] + row];
                    // Each record in a tile is 7 bytes. Trailing bytes short of a full record are
                    // ignored.
                    int count = tileData[tile].length / 7;
                    for (int slot = 0; slot < count && bestLap < 50; slot++) {
                        // A record is used only when the low nibble of byte 4 is zero and its high
                        // nibble equals bestScore. The & 15 removes the sign bits that >> 4
                        // carries over from a negative byte.
                        if ((tileData[tile][slot * 7 + 4] & 15) == 0 && ((tileData[tile][slot * 7 + 4] >> 4) & 15) == bestScore) {
                            // whole sum is shifted into 16.16 fixed point
                            enemyData[bestLap * 3] = ((row << 9) + (tileData[tile][slot * 7] << 8) + (tileData[tile][slot * 7 + 1] + 256) % 256) << 16;
                            // Adding 256 and taking % 256 turns the signed fine byte into 0..255.
                            // Example: col 2, byte2 = 1, byte3 = -1 gives (1024 + 256 + 255) <<
                            // 16.
                            enemyData[(bestLap * 3) + 1] = ((col << 9) + (tileData[tile][slot * 7 + 2] << 8) + (tileData[tile][slot * 7 + 3] + 256) % 256) << 16;
                            // The stored kind is 1..4, so it is never -1, which is the value of an
                            // unfilled slot.
                            enemyData[(bestLap * 3) + 2] = ((tileData[tile][slot * 7 + 5] >> 6) & 3) + 1;
                            bestLap++;
                        }
                    }
                }
            }
        } else if (modeFlags[bestScore] == 2) {
            if (playerPos == null) {
                playerPos = new int[2];
            }
            playerPos[0] = PlayerVehicle.getInstance().position[0];
            playerPos[1] = PlayerVehicle.getInstance().position[1];
            heading = PlayerVehicle.getInstance().getHeading();
            endAngle = heading;
            angleDelta = 0;
            // (heading / 90) % 2 picks x for 0 and 180, and y for 90 and 270. 2097152 is 32 << 16,
            // so 32 units in 16.16.
            playerPos[(heading / 90) % 2] = playerPos[(heading / 90) % 2] + 2097152;
            buildSpritePositions();
        } else if (modeFlags[bestScore] == 4) {
            animFrames = 0;
            if (attackData == null) {
                attackData = new int[45];
            }
            for (int i3 = 0; i3 < 15; i3++) {
                attackData[i3 * 3] = 0;
                attackData[i3 * 3 + 1] = 0;
                attackData[i3 * 3 + 2] = -1;
            }
            if (playerPos == null) {
                playerPos = new int[2];
            }
            playerPos[0] = PlayerVehicle.getInstance().position[0];
            playerPos[1] = PlayerVehicle.getInstance().position[1];
            heading = PlayerVehicle.getInstance().getHeading();
            endAngle = heading;
            angleDelta = 0;
            // This moves along the other axis: 8388608 is 128 << 16, subtracted.
            playerPos[1 - ((heading / 90) % 2)] = playerPos[1 - ((heading / 90) % 2)] - 8388608;
            buildSpritePositions();
        } else if (modeFlags[bestScore] == 3) {
            animFrames = 0;
            if (attackData == null) {
                attackData = new int[45];
            }
            for (int i4 = 0; i4 < 15; i4++) {
                attackData[i4 * 3] = 0;
                attackData[i4 * 3 + 1] = 0;
                attackData[i4 * 3 + 2] = -1;
            }
            buildSpritePositions();
        }
        checkpointY = 0;
        if (bulletData == null) {
            bulletData = new int[45];
        }
        for (int i5 = 0; i5 < 15; i5++) {
            bulletData[i5 * 3] = 0;
            bulletData[i5 * 3 + 1] = 0;
            bulletData[i5 * 3 + 2] = -1;
        }
        activeSlot = -1;
        updateObjects();
        // initialCountdown keeps the starting value of 100 after countdown starts to fall.
        countdown = 100;
        initialCountdown = countdown;
        keyRepeat = 0;
        difficulty = 0;
        currentMessage = null;
        elapsedTime = 0L;
    }

    private void openInfoUrl() {
        if (Mid.sendEnabled) {
            try {
                // After the platform request succeeds, the app stops. Any exception falls back to
                // state 0.
                if (ReaderScreen.run(1, 1, labels2[57].toCharArray(), labels2[14].toCharArray(), smallFont, this, 96) == 1) {
                    ((MIDlet) Mid.midlet).platformRequest(Mid.gameUrl);
                    running = false;
                    return;
                }
                goToState((byte) 0, (byte) 17);
            } catch (Exception e) {
                goToState((byte) 0, (byte) 17);
            }
        } else {
            ReaderScreen.run(0, 1, loadText(labels2[58], "$MGINFOURL", Mid.infoUrl).toCharArray(), labels2[14].toCharArray(), smallFont, this, 4);
            goToState((byte) 0, (byte) 17);
        }
    }

    private void resetProgress() {
        // Progress is reset only when the dialog returns 1. The state is saved before resources
        // are released and reloaded.
        if (ReaderScreen.run(1, 0, labels2[152].toCharArray(), labels2[49].toCharArray(), smallFont, this, 96) == 1) {
            saveState();
            releaseResources();
            loadBackgrounds();
            gameState = 1;
            goToState((byte) 0, (byte) 17);
        }
    }

    private void applyTransition() {
        changeState(inputMode, frameTime);
    }

    private void goBack() {
        setSoundBytes((byte) -1);
        loadResources();
    }

    private void startNewGame() {
        // The score and level are cleared only after confirmation, and they are saved before the
        // sound bytes change.
        if (ReaderScreen.run(1, 1, labels2[20].toCharArray(), labels2[18].toCharArray(), smallFont, this, 96) == 1) {
            bestScore = 0;
            lastLevel = 0;
            showScreen(0);
            saveState();
            setSoundBytes((byte) 1);
        }
    }

    private void loadSavedGame() {
        // Any exception while reading resets both values to 0 and rewrites the save. A bestScore
        // of 0 then takes the new-game path.
        DataInputStream inputStream = Mid.openRecord("sg");
        try {
            bestScore = inputStream.readInt();
            lastLevel = inputStream.readInt();
            blinkTimer = 0;
        } catch (Exception e) {
            bestScore = 0;
            lastLevel = 0;
            blinkTimer = 0;
            saveState();
        }
        if (bestScore == 0) {
            lastLevel = 0;
            saveState();
            setSoundBytes((byte) 1);
            showScreen(0);
            return;
        }
        goToState((byte) 1, (byte) 5);
    }

    private void showLevelSelect() {
        raceTicks = 0;
        goToState((byte) 100, (byte) 4);
    }

    private void showVersion() {
        ReaderScreen.run(0, 1, (String.valueOf(labels2[44]) + "V." + Mid.appVersion + String.valueOf(labels2[45])).toCharArray(), labels2[16].toCharArray(), smallFont, this, 4);
    }

    private void showHelp() {
        ReaderScreen.run(0, 1, labels2[43].toCharArray(), labels2[31].toCharArray(), smallFont, this, 4);
    }

    private void showAbout() {
        ReaderScreen.run(0, 1, labels2[34].toCharArray(), labels2[30].toCharArray(), smallFont, this, 4);
    }

    private void previousScreen() {
        setSoundBytes((byte) -1);
        restoreState();
    }

    private void nextScreen() {
        setSoundBytes((byte) 1);
        restoreState();
    }

    /**
     * Mid.scores is kept in descending order. The new value goes before the first entry strictly
     * lower than it, so earlier equal entries stay ahead. Example: {50, 30, 10} with 30 becomes
     * {50, 30, 30}. raceTicks is reused as the insert index. The method returns false when no
     * entry is lower, including when the table is empty.
     */
    private boolean insertRecord() {
        this.raceTicks = 0;
        while (this.raceTicks < Mid.scores.length && lastLevel <= Mid.scores[this.raceTicks]) {
            this.raceTicks++;
        }
        if (this.raceTicks < Mid.scores.length) {
            // Entries shift down one place from the end, so the last entry is dropped.
            for (int i = Mid.scores.length - 2; i >= this.raceTicks; i--) {
                Mid.scores[i + 1] = Mid.scores[i];
            }
            Mid.scores[this.raceTicks] = lastLevel;
            Mid.saveSettings();
        }
        if (this.raceTicks < Mid.scores.length) {
            return true;
        }
        return false;
    }
}
