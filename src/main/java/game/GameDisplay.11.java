package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

public final class GameDisplay extends Canvas {
    private static int[] workBuffer = new int[165];
    public static int[] inputCodes;
    public static int menuSelection;
    public Screen currentScreen = null;
    private static String[] textLines;
    private static int currentTrack;
    private static int[] colorData;
    private static int[] trackWidths;
    private static int[] trackHeights;
    private static int layerCount;
    public static byte gameState;
    private static byte previousState;
    private static boolean crashed;
    public static byte phase;
    private static byte nextPhase;
    private int[] fadeSteps = new int[2];
    private int[] fadeAlpha = new int[2];
    private static int[][] colorTable;
    private static int[] pixelBuffer;
    private static Image backgroundImage;
    private static int centerX;
    private static int centerY;
    private static int splashHeight;
    private static Image logoImage;
    private static long startTime;
    private static int menuCursor;
    private static int fadeColor;
    private static int scrollOffset;
    private static int splashWidth;
    private static String[] messageTexts;
    private static Image backgroundImage2;
    private static Image[] iconImages;
    private int animStep;
    private boolean needsRedraw;
    private long nextCheckTime;
    private int titleAction;
    public static KeyInput keyHandler;
    public static PointerInput gameInput;
    private static Sprite overlaySprite;
    public static Sprite hudSprite;
    private static int overlayIndex;
    private static Image backgroundImage3;
    private static int levelProgress;
    private static boolean raceStarted;
    private static int speakerId;
    private static String currentMessage;
    public static byte messageState;
    private static byte alignment;
    private static byte messagePhase;
    private static int messageTimer;
    private static Animation effectSprites;
    private static Animation gameOverAnimation;
    private static Animation loadingAnimation;
    private long startTime2 = 0L;
    public static int[] cameraPos;
    private static short[][] tileMap;
    private static int loadingProgress;
    private static int loadingSteps;
    private static boolean busy;
    private static long storyStartTime;
    public static final int[] modeFlags;
    private static int[] timeLimits;
    private static int[] requiredItems;
    private static int[] spawnPoints;
    public static int currentLevel;
    private static int totalScore;
    private int score = 0;
    private int timeLeft = 0;
    private int countdown = 0;
    private static int bonusPoints;
    private static int itemsLeft;
    private static int nearItem;
    private static int lastItem;
    private static int[] items;
    private static int lastPickup;
    private static int[] levelTracks;
    private static int lastBonus;
    private static int bonusCount;
    private static int[] bonuses;
    private static int enemyCount;
    private static int[] enemies;
    private static int[] targetPos;
    private static int targetTimer;
    private static int targetIndex;
    private static int startHeading;
    private static int currentHeading;
    private static int turnCount;
    private static int[] targetStarts;
    private static int pickupPending;
    private static int comboMultiplier;
    private boolean drawn = false;
    private static boolean loadingRace;
    private int layoutMode;
    private int repeatKey = -1;
    private long lastScrollTime;
    private int facingDir;
    private static long elapsedTime;
    public static long frameTime;
    private static long lastFrameTime;
    private int courseIndex;
    private int courseStep = 0;
    private int prevSpeaker = 0;
    private int speaker = 0;
    private int speakerChanges = 0;
    private int bannerX = 0;
    private static int spawnOffsetY;
    private static int spawnType;
    private static int startDirection;
    private static int spawnOffsetX;
    private static int spawnIndex;
    public static int lastInputCode;
    private static int inputRepeat;
    private int keyProgress = 0;
    private int keyIndex = -1;
    private boolean[] flags = {false, false, false, false};
    private char[][] keySequences = {{'1', '3', '1', '3', '1'}, {'2', '2', '2', '2', '2'}, {'7', '7', '9', '9'},
            {'3', '1', '7', '9'}};
    public static boolean running;
    public static boolean frameRendered;
    public static long loopStartTime;
    public static int accum;

    public final void gameLoop() {
        keyHandler.reset();
        loopStartTime = System.currentTimeMillis();
        accum = 0;
        loadingAnimation = new Animation(Resources.getInstance().loadData("load.aej"), -1, true);
        startTime2 = System.currentTimeMillis();
        gameInput.reset();
        running = true;
        while (running) {
            frameRendered = false;
            accum = (int) (accum + updateFrameTime());
            // game logic runs in fixed 80 ms steps
            while (accum >= 80 && running) {
                frameRendered = true;
                lastFrameTime = frameTime;
                frameTime += 80L;
                elapsedTime += 80L;
                if (gameInput != null) {
                    while (gameInput.hasEvents) {
                        gameInput.poll();
                        switch (gameInput.eventType) {
                            case 0:
                                selectSlot(gameInput.eventX, gameInput.eventY, false, (byte) 2);
                                switch (inputCodes[4]) {
                                    case 8:
                                        switch (inputCodes[6]) {
                                            case 2: this.facingDir = 1; break;
                                            case 3: this.facingDir = 1; break;
                                            case 4: this.facingDir = 0; break;
                                            case 6: this.facingDir = 4; break;
                                            case 9: this.facingDir = 2; break;
                                            case 10: this.facingDir = 3; break;
                                            default: break;
                                        }
                                        break;
                                    case 9: this.facingDir = 0; break;
                                    case 10: this.facingDir = 1; break;
                                    case 11: this.facingDir = 1; break;
                                    case 13: this.facingDir = 0; break;
                                    case 14: this.facingDir = 1; break;
                                    case 15: this.facingDir = 5; break;
                                    case 16: this.facingDir = 2; break;
                                    case 17: this.facingDir = 3; break;
                                    case 18: this.facingDir = 0; break;
                                    case 19: this.facingDir = 1; break;
                                    case 20: this.facingDir = 2; break;
                                    case 21: this.facingDir = 0; break;
                                    case 22: this.facingDir = 1; break;
                                    case 23: this.facingDir = 0; break;
                                    case 24: this.facingDir = 0; break;
                                    case 25: this.facingDir = 2; break;
                                    case 26: this.facingDir = 1; break;
                                    case 27: this.facingDir = 3; break;
                                    case 31:
                                        switch (inputCodes[9]) {
                                            case 0: this.facingDir = 0; break;
                                            case 1: this.facingDir = 1; break;
                                            case 2: this.facingDir = 2; break;
                                            case 3: this.facingDir = 3; break;
                                            case 4: this.facingDir = 4; break;
                                            default: break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                inputCodes[4] = -1;
                                lastInputCode = gameInput.eventY;
                                gameInput.eventX = -1;
                                gameInput.eventY = -1;
                                break;

                            case 1:
                                if (inputRepeat < 8) {
                                    selectSlot(gameInput.eventX, gameInput.eventY, false, (byte) 2);
                                    flushPendingSlot();
                                }
                                gameInput.eventType = -1;
                                lastInputCode = gameInput.eventY;
                                gameInput.eventX = -1;
                                gameInput.eventY = -1;
                                inputRepeat = 0;
                                break;

                            case 2:
                                if (gameState == 1 || phase == 4) {
                                    selectSlot(gameInput.eventX, gameInput.eventY, false, (byte) 2);
                                    switch (inputCodes[4]) {
                                        case 8:
                                            switch (inputCodes[6]) {
                                                case 2: this.facingDir = 1; break;
                                                case 3: this.facingDir = 1; break;
                                                case 4: this.facingDir = 0; break;
                                                case 6: this.facingDir = 4; break;
                                                case 9: this.facingDir = 2; break;
                                                case 10: this.facingDir = 3; break;
                                                default: break;
                                            }
                                            break;
                                        case 9: this.facingDir = 0; break;
                                        case 10: this.facingDir = 1; break;
                                        case 11: this.facingDir = 1; break;
                                        case 13: this.facingDir = 0; break;
                                        case 14: this.facingDir = 1; break;
                                        case 15: this.facingDir = 5; break;
                                        case 16: this.facingDir = 2; break;
                                        case 17: this.facingDir = 3; break;
                                        case 18: this.facingDir = 0; break;
                                        case 19: this.facingDir = 1; break;
                                        case 20: this.facingDir = 2; break;
                                        case 21: this.facingDir = 0; break;
                                        case 22: this.facingDir = 1; break;
                                        case 23: this.facingDir = 0; break;
                                        case 24: this.facingDir = 0; break;
                                        case 25: this.facingDir = 2; break;
                                        case 26: this.facingDir = 1; break;
                                        case 27: this.facingDir = 3; break;
                                        case 31:
                                            switch (inputCodes[9]) {
                                                case 0: this.facingDir = 0; break;
                                                case 1: this.facingDir = 1; break;
                                                case 2: this.facingDir = 2; break;
                                                case 3: this.facingDir = 3; break;
                                                case 4: this.facingDir = 4; break;
                                                default: break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    inputCodes[4] = -1;
                                    if (gameInput.eventY > lastInputCode) {
                                        selectSlot(gameInput.eventX, gameInput.eventY, true, (byte) 1);
                                    } else if (gameInput.eventY < lastInputCode) {
                                        selectSlot(gameInput.eventX, gameInput.eventY, true, (byte) 0);
                                    }
                                    flushPendingSlot();
                                    gameInput.eventType = -1;
                                }
                                lastInputCode = gameInput.eventY;
                                gameInput.eventX = -1;
                                gameInput.eventY = -1;
                                inputRepeat++;
                                break;

                            default:
                                break;
                        }
                    }
                }
                if (keyHandler != null) {
                    while (keyHandler.hasKeys) {
                        char key = keyHandler.readKey();
                        switch (keyHandler.lastAction) {
                            case 0:
                                // track the secret key sequences
                                for (int i = 0; i < keySequences.length && keyIndex == -1; i++) {
                                    if (!flags[i] && key == keySequences[i][0]) {
                                        keyIndex = i;
                                        keyProgress = 0;
                                    }
                                }
                                if (keyIndex != -1 && key == keySequences[keyIndex][keyProgress]) {
                                    keyProgress++;
                                    if (keyProgress == keySequences[keyIndex].length) {
                                        flags[keyIndex] = true;
                                        keyIndex = -1;
                                    }
                                } else {
                                    keyIndex = -1;
                                }
                                stateKeys: {
                                    switch (gameState) {
                                        case 0:
                                            menuCursor = 8;
                                            break stateKeys;
                                        case 1:
                                            repeatKey = -1;
                                            handleKeyAction(key);
                                            break stateKeys;
                                        case 2:
                                            if (phase != 1 && phase != 4 && key != '\u0001' && key != '5'
                                                    && key != '\u0002' && key != '\0') {
                                                break stateKeys;
                                            }
                                            if (phase == 4) {
                                                handleKeyAction(key);
                                                break stateKeys;
                                            }
                                            switch (key) {
                                                case '\0':
                                                    if (messagePhase == 2) {
                                                        messagePhase = 0;
                                                        messageState = 0;
                                                    }
                                                    break;
                                                case '\u0001':
                                                    if (messagePhase == 2) {
                                                        if (courseIndex != -1 && courseStep < LevelScripts.scripts[courseIndex].length) {
                                                            messagePhase = 0;
                                                            messageState = 0;
                                                            setCourse(-1);
                                                        }
                                                        break;
                                                    }
                                                    if (phase == 1) {
                                                        changeState((byte) 4, frameTime);
                                                        goToState((byte) 8, (byte) 1);
                                                        elapsedTime = 0L;
                                                    }
                                                    break;
                                                case '\u0002':
                                                case '\u0006':
                                                case '5':
                                                    if (messagePhase == 2) {
                                                        messagePhase = 0;
                                                        messageState = 0;
                                                        break;
                                                    }
                                                    if (phase == 1 && messagePhase == 0) {
                                                        if (pickupPending == 0) {
                                                            Player.getInstance().setMode(4);
                                                        } else if (pickupPending == 1) {
                                                            pickupPending = 0;
                                                            Player.getInstance().setMode(1);
                                                        }
                                                    }
                                                    break;
                                                case '\u0003':
                                                case '4':
                                                    if (phase == 1 && pickupPending == 0) {
                                                        Player.getInstance().setSteering(10, -1);
                                                    }
                                                    break;
                                                case '\u0004':
                                                case '6':
                                                    if (phase == 1 && pickupPending == 0) {
                                                        Player.getInstance().setSteering(10, 1);
                                                    }
                                                    break;
                                                case '\u0005':
                                                case '0':
                                                    if (phase == 1 && pickupPending == 0) {
                                                        Player.getInstance().setMode(3);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break stateKeys;
                                        case 3:
                                            switch (key) {
                                                case '\0':
                                                case '\u0002':
                                                case '5':
                                                    if (currentTrack != levelTracks[currentLevel]) {
                                                        unloadTrack();
                                                        loadLevel(levelTracks[currentLevel]);
                                                    }
                                                    startLevel();
                                                    break;
                                                case '\u0001':
                                                    if (currentLevel < 12) {
                                                        stopMusic();
                                                    }
                                                    setScreen((byte) 1);
                                                    releaseResources();
                                                    loadBackgrounds();
                                                    goToState((byte) 0, (byte) 17);
                                                    if (insertRecord()) {
                                                        goToState((byte) 100, (byte) 4);
                                                    }
                                                    currentLevel = 0;
                                                    totalScore = 0;
                                                    stopMusic();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break stateKeys;
                                        case 4:
                                            switch (key) {
                                                case '\0':
                                                case '\u0002':
                                                case '5':
                                                    if (++currentLevel < 12) {
                                                        stopMusic();
                                                        if (Mid.unlockedLevel < currentLevel) {
                                                            Mid.unlockedLevel++;
                                                            Mid.saveProgress();
                                                        }
                                                        releaseResources();
                                                        if (currentLevel == 7) {
                                                            showScreen(2);
                                                            break;
                                                        }
                                                        loadResources();
                                                        break;
                                                    }
                                                    releaseResources();
                                                    setScreen((byte) 1);
                                                    showScreen(1);
                                                    goToState((byte) 0, (byte) 17);
                                                    break;
                                                case '\u0001':
                                                    if (currentLevel < 11) {
                                                        currentLevel++;
                                                        stopMusic();
                                                        setScreen((byte) 1);
                                                        releaseResources();
                                                        loadBackgrounds();
                                                        goToState((byte) 0, (byte) 17);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break stateKeys;
                                        case 5:
                                            switch (key) {
                                                case '\0':
                                                case '\u0002':
                                                case '5':
                                                    setScreen((byte) 1);
                                                    backgroundImage2 = null;
                                                    System.gc();
                                                    loadBackgrounds();
                                                    goToState((byte) 0, (byte) 17);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 6:
                                            break;
                                        default:
                                            break stateKeys;
                                    }
                                    // story and title screens: skip ahead
                                    if (key == '\u0002' || key == '5' || key == '\0' || key == '\u0001' && animStep < 2) {
                                        if (key == '\u0001') {
                                            animStep = 3;
                                            bannerX = 240;
                                        }
                                        this.needsRedraw = true;
                                    }
                                }
                                keyHandler.lastAction = -100;
                                break;

                            case 1:
                                keyUp: switch (gameState) {
                                    case 1:
                                        this.repeatKey = -1;
                                        break;
                                    case 2:
                                        if (phase == 1 && pickupPending == 0) {
                                            switch (key) {
                                                case '\0':
                                                case '\u0002':
                                                case '\u0006':
                                                case '5':
                                                    break;
                                                case '\u0003':
                                                case '\u0004':
                                                case '4':
                                                case '6':
                                                    Player.getInstance().setSteering(0, 0);
                                                    break keyUp;
                                                case '\u0005':
                                                case '0':
                                                    Player.getInstance().setSteering(0, 0);
                                                    break;
                                                default:
                                                    break keyUp;
                                            }
                                            Player.getInstance().setMode(1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                keyHandler.lastAction = -100;
                                break;

                            default:
                                break;
                        }
                    }
                }
                update: switch (gameState) {
                    case 0:
                        switch (menuCursor) {
                            case 0:
                                loadingRace = false;
                                busy = true;
                                loadingSteps = 2;
                                loadingProgress = 0;
                                flushFrame();
                                Resources.getInstance();
                                splashHeight = (backgroundImage = Resources.loadImage("zed.png")).getHeight();
                                centerX = 120 - (splashWidth >> 1);
                                centerY = 149 - (splashHeight >> 1);
                                Resources.getInstance();
                                logoImage = Resources.loadImage("illion.png");
                                flushFrame();
                                busy = false;
                                pixelBuffer = new int[splashHeight * splashWidth];
                                fillLineBuffer(fadeColor);
                                colorTable[0] = new int[4900];
                                colorTable[1] = new int[4900];
                                fadeSteps[0] = 4;
                                fadeSteps[1] = 4;
                                resetStateTimer(1);
                                break;

                            case 1:
                                if (this.drawn && frameTime - startTime < 1000L) {
                                    int opaque;
                                    if ((opaque = (int) (255L * (frameTime - startTime) / 1000L)) > 255) {
                                        opaque = 255;
                                    }
                                    fillLineBuffer(((255 - opaque) << 24) | (fadeColor & 0xffffff));
                                } else if (this.drawn && frameTime - startTime > 1000L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 2:
                                if (this.drawn && frameTime - startTime > 100L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 3:
                                if (this.drawn && frameTime - startTime < 550L) {
                                    if (this.drawn && frameTime - startTime < 400L) {
                                        fadeSteps[0] = 4 + (int) (230L * (frameTime - startTime) / 400L);
                                        if (frameTime - startTime > 150L) {
                                            fadeAlpha[0] = 4 + (int) (240L * (frameTime - startTime - 150L) / 250L);
                                        } else {
                                            setSoundBytes(0, frameTime);
                                        }
                                    }
                                    if (this.drawn && frameTime - startTime > 150L) {
                                        fadeSteps[1] = 4 + (int) (230L * (frameTime - startTime - 150L) / 400L);
                                        if (frameTime - 150L - startTime > 150L) {
                                            fadeAlpha[1] = 4 + (int) (240L * (frameTime - startTime - 150L - 150L) / 250L);
                                        } else {
                                            setSoundBytes(1, frameTime - 150L);
                                        }
                                    }
                                } else if (this.drawn && frameTime - startTime > 400L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 4:
                                if (this.drawn && frameTime - startTime > 1000L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 5:
                                if (this.drawn && frameTime - startTime < 100L) {
                                    int opaque;
                                    if ((opaque = (int) (255L * (frameTime - startTime) / 100L)) > 255) {
                                        opaque = 255;
                                    }
                                    fillLineBuffer((opaque << 24) | (fadeColor & 0xffffff));
                                } else if (this.drawn && frameTime - startTime > 100L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 6:
                                if (this.drawn && frameTime - startTime > 1000L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 7:
                                if (this.drawn && frameTime - startTime > 3000L) {
                                    resetStateTimer(1);
                                }
                                break;

                            case 8:
                                backgroundImage2 = null;
                                backgroundImage = null;
                                logoImage = null;
                                System.gc();
                                if (Mid.language != -1) {
                                    loadLanguage(Mid.language, true);
                                    loadCover();
                                    setScreen((byte) 5);
                                    break;
                                }
                                Mid.language = 0;
                                loadLanguage(0, true);
                                loadBackgrounds();
                                goToState((byte) 3, (byte) 1);
                                gameState = 1;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 1:
                        if (frameTime < 60000L) {
                            if (this.repeatKey != -1) {
                                if (layoutMode == 0 && frameTime - lastScrollTime > 400L) {
                                    onScroll(repeatKey);
                                } else if (layoutMode == 1) {
                                    onScroll(repeatKey);
                                }
                                updateVisibleRange();
                                drawItems();
                            }
                        }
                        break;

                    case 2:
                        if (tileMap != null) {
                            // next line of the current dialogue script
                            if (courseIndex != -1 && messagePhase == 0) {
                                if (courseStep == LevelScripts.scripts[courseIndex].length) {
                                    setCourse(-1);
                                } else {
                                    prevSpeaker = speaker;
                                    speaker = LevelScripts.scripts[courseIndex][courseStep][0];
                                    if (speaker != prevSpeaker) {
                                        speakerChanges++;
                                    }
                                    String text = messageTexts[LevelScripts.scripts[courseIndex][courseStep][1]];
                                    speakerId = speaker;
                                    currentMessage = text;
                                    messageState = 1;
                                    messagePhase = 1;
                                    messageTimer = 10;
                                    alignment = (byte) (speakerChanges % 2);
                                    courseStep++;
                                }
                            }

                            if (messagePhase != 0 && phase != 4 && --messageTimer == 0) {
                                if (messagePhase == 1) {
                                    messagePhase = 2;
                                    messageTimer = 100;
                                } else if (messagePhase == 2) {
                                    messagePhase = 0;
                                    messageState = 0;
                                }
                            }

                            switch (phase) {
                                case 0:
                                    if (messageState == 0) {
                                        countdown--;
                                    }
                                    if (countdown == 16) {
                                        timeLeft = timeLimits[currentLevel];
                                        changeState((byte) 1, frameTime);
                                        Player.getInstance().setMode(1);
                                    }
                                    if (countdown == 75 && messageState == 0) {
                                        setCourse(LevelScripts.introScripts[currentLevel]);
                                        break update;
                                    }
                                    break;

                                case 1:
                                    break;

                                case 2:
                                    if (Player.getInstance().steering != 0) {
                                        Player.getInstance().setSteering(0, 0);
                                    }
                                    if (!crashed) {
                                        Player.getInstance().setMode(2);
                                    } else {
                                        Player.getInstance().setMode(0);
                                    }
                                    Player.getInstance().update();
                                    if (modeFlags[currentLevel] == 2 || modeFlags[currentLevel] == 4) {
                                        updateRace();
                                    }
                                    updateCamera(false);
                                    drawMap();
                                    if (countdown > 0 && courseIndex == -1) {
                                        countdown--;
                                    }
                                    if (countdown == 0) {
                                        gameOverAnimation = new Animation(Resources.getInstance().loadData("game_over.aej"), -1, true);
                                        elapsedTime = 0L;
                                        setScreen((byte) 3);
                                        drawState();
                                        frameTime = 0L;
                                    }
                                    break update;

                                case 3:
                                    if (Player.getInstance().getMode() != 2) {
                                        Player.getInstance().setMode(2);
                                        Player.getInstance().setSteering(0, 0);
                                    }
                                    Player.getInstance().update();
                                    if (modeFlags[currentLevel] == 2 || modeFlags[currentLevel] == 4) {
                                        updateRace();
                                    }
                                    updateCamera(false);
                                    drawMap();
                                    if (countdown > 0 && courseIndex == -1) {
                                        countdown--;
                                    }
                                    if (countdown == 0) {
                                        elapsedTime = 0L;
                                        setScreen((byte) 4);
                                        drawState();
                                    }
                                    break update;

                                case 4:
                                    // hold the game clock while this phase lasts
                                    frameTime = lastFrameTime;
                                    break update;

                                case 5: {
                                    Player.initialSpeed = 384;
                                    Player.initialHeading = startDirection * 90;
                                    int viewX = cameraPos[0] >> 16;
                                    int viewY = cameraPos[1] >> 16;
                                    int playerX = Player.getInstance().position[0] >> 16;
                                    if (!isOnScreen(viewX, viewY, 240, 298, playerX, Player.getInstance().position[1] >> 16,
                                            effectSprites.getSequenceWidth(0), effectSprites.getSequenceHeight(0))) {
                                        changeState((byte) 6, frameTime);
                                    }
                                    Player.getInstance().update();
                                    countdown = 30;
                                    break update;
                                }

                                case 6:
                                    Player.accelState = 0;
                                    countdown--;
                                    if (countdown == 0) {
                                        loadingRace = true;
                                        busy = true;
                                        loadingSteps = 10;
                                        loadingProgress = 0;
                                        flushFrame();
                                        loadingProgress++;
                                        flushFrame();
                                        loadingProgress++;
                                        flushFrame();
                                        unloadTrack();
                                        loadingProgress++;
                                        flushFrame();
                                        loadLevel(spawnPoints[(spawnIndex << 2) + 2] >> 8 & 0xf);
                                        loadingProgress++;
                                        flushFrame();
                                        loadingProgress++;
                                        flushFrame();
                                        loadingProgress++;
                                        flushFrame();
                                        int placed = 0;
                                        for (int i = 0; i < spawnPoints.length / 4 && placed == 0; i++) {
                                            if (spawnType == (spawnPoints[(i << 2) + 2] >> 4 & 0xf)) {
                                                int spawnX = spawnPoints[i << 2] + spawnOffsetX;
                                                int spawnY = spawnPoints[(i << 2) + 1] + spawnOffsetY;
                                                changeState((byte) 7, frameTime);
                                                raceStarted = true;
                                                Player.getInstance().place(spawnX, spawnY, Player.initialHeading, Player.initialSpeed);
                                                updateCamera(true);
                                                drawMap();
                                                pickupPending = 0;
                                                score = totalScore;
                                                if (modeFlags[currentLevel] != 1 && modeFlags[currentLevel] != 0) {
                                                    if (modeFlags[currentLevel] == 2) {
                                                        enemyCount = 0;
                                                        if (enemies == null) {
                                                            enemies = new int[45];
                                                        }
                                                        for (int slot = 0; slot < 15; slot++) {
                                                            enemies[slot * 3] = 0;
                                                            enemies[slot * 3 + 1] = 0;
                                                            enemies[slot * 3 + 2] = -1;
                                                        }
                                                        if (targetPos == null) {
                                                            targetPos = new int[2];
                                                        }
                                                        targetPos[0] = Player.getInstance().position[0];
                                                        targetPos[1] = Player.getInstance().position[1];
                                                        startHeading = currentHeading = Player.getInstance().getHeading();
                                                        turnCount = 0;
                                                        targetPos[startHeading / 90 % 2] += 2097152;
                                                        spawnEnemies();
                                                    }
                                                } else {
                                                    if (targetPos == null) {
                                                        targetPos = new int[2];
                                                    }
                                                    targetTimer = 0;
                                                    targetIndex = -1;
                                                    targetPos[0] = (targetStarts[currentLevel << 1] << 9) + 256;
                                                    targetPos[1] = (targetStarts[(currentLevel << 1) + 1] << 9) + 256;
                                                }
                                                if (modeFlags[currentLevel] == 4) {
                                                    enemyCount = 0;
                                                    if (enemies == null) {
                                                        enemies = new int[45];
                                                    }
                                                    for (int slot = 0; slot < 15; slot++) {
                                                        enemies[slot * 3] = 0;
                                                        enemies[slot * 3 + 1] = 0;
                                                        enemies[slot * 3 + 2] = -1;
                                                    }
                                                    if (targetPos == null) {
                                                        targetPos = new int[2];
                                                    }
                                                    targetPos[0] = Player.getInstance().position[0];
                                                    targetPos[1] = Player.getInstance().position[1];
                                                    startHeading = currentHeading = Player.getInstance().getHeading();
                                                    turnCount = 0;
                                                    targetPos[startHeading / 90 % 2] += 2097152;
                                                    spawnEnemies();
                                                } else if (modeFlags[currentLevel] == 3) {
                                                    enemyCount = 0;
                                                    if (enemies == null) {
                                                        enemies = new int[45];
                                                    }
                                                    for (int slot = 0; slot < 15; slot++) {
                                                        enemies[slot * 3] = 0;
                                                        enemies[slot * 3 + 1] = 0;
                                                        enemies[slot * 3 + 2] = -1;
                                                    }
                                                    spawnEnemies();
                                                }
                                                bonusCount = 0;
                                                if (bonuses == null) {
                                                    bonuses = new int[45];
                                                }
                                                for (int slot = 0; slot < 15; slot++) {
                                                    bonuses[slot * 3] = 0;
                                                    bonuses[slot * 3 + 1] = 0;
                                                    bonuses[slot * 3 + 2] = -1;
                                                }
                                                lastPickup = -1;
                                                updateObjects();
                                                messagePhase = 0;
                                                messageState = 0;
                                                currentMessage = null;
                                                setScreen((byte) 2);
                                                elapsedTime = 0L;
                                                placed = 1;
                                            }
                                        }
                                        loadingProgress++;
                                        flushFrame();
                                        loadingProgress++;
                                        flushFrame();
                                        loadingProgress++;
                                        flushFrame();
                                        busy = false;
                                        countdown = 30;
                                    }
                                    break update;

                                case 7:
                                    countdown--;
                                    if (countdown == 0) {
                                        changeState((byte) 1, frameTime);
                                        Player.getInstance().setMode(1);
                                    }
                                    break update;

                                default:
                                    break update;
                            }

                            if (flags[2]) {
                                flags[2] = false;
                                drawRightPanel();
                                beginRace();
                                clearSlots();
                            }
                            drawState();
                            if (messageState == 0) {
                                // race clock ticks every 640 ms
                                if (lastFrameTime / 640L != frameTime / 640L) {
                                    if (!flags[0] || modeFlags[currentLevel] == 1) {
                                        timeLeft--;
                                    }
                                    targetTimer--;
                                }
                                if ((modeFlags[currentLevel] == 0 || modeFlags[currentLevel] == 3 || modeFlags[currentLevel] == 4)
                                        && timeLeft <= 0) {
                                    crashed = false;
                                    setCourse(LevelScripts.timeoutScripts[currentLevel]);
                                    pauseRace();
                                }
                                updateObjects();
                                Player.getInstance().update();

                                int direction = (Player.getInstance().getRotation() / Player.rotationStep + 1) % 24 >> 1;
                                int[] checkDirection = {0, 2, 1};
                                if (Player.getInstance().getSpeed() < 0) {
                                    checkDirection[0] = 3;
                                    checkDirection[1] = 5;
                                    checkDirection[2] = 4;
                                }
                                int[] checkPoint = new int[3];
                                int playerX = Player.getInstance().position[0] >> 16;
                                int playerY = Player.getInstance().position[1] >> 16;
                                int worstGround = 0;
                                int worstDirection = 0;
                                // sample the ground in front of and beside the car
                                for (int i = 0; i < checkPoint.length; i++) {
                                    int index = (direction << 4) + (checkDirection[i] << 1);
                                    int checkX = playerX + Mid.probeOffsets[index];
                                    int checkY = playerY + Mid.probeOffsets[index + 1];
                                    if (checkX >= 0 && checkY >= 0 && checkX <= trackWidths[currentTrack]
                                            && checkY <= trackHeights[currentTrack]) {
                                        if (tileMap != null) {
                                            checkPoint[i] = getTileId(playerX + Mid.probeOffsets[index],
                                                    playerY + Mid.probeOffsets[index + 1], 2);
                                        }
                                        if (checkPoint[i] < 5 && tileMap != null) {
                                            switch (getTileId(playerX + Mid.probeOffsets[index],
                                                    playerY + Mid.probeOffsets[index + 1], 3)) {
                                                case 2:
                                                    checkPoint[i] = 5;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else {
                                        checkPoint[i] = 5;
                                    }
                                    if (checkPoint[i] == 6) {
                                        checkPoint[i] = 5;
                                    }
                                    if (checkPoint[i] > worstGround) {
                                        worstGround = checkPoint[i];
                                        worstDirection = checkDirection[i];
                                    }
                                }
                                int ground;
                                if (checkPoint[1] == 5) {
                                    ground = 5;
                                    Player.getInstance().setBlocked(1, checkDirection[1]);
                                } else if (worstGround == 5) {
                                    ground = 5;
                                    Player.getInstance().setBlocked(1, worstDirection);
                                } else {
                                    ground = checkPoint[1];
                                }
                                int hitGround;
                                if ((hitGround = processHits(direction)) > ground) {
                                    ground = hitGround;
                                }
                                int enginePercent = 75;
                                if (Player.getInstance().hasPowerUp(0)) {
                                    enginePercent = 100;
                                }
                                if (Player.getInstance().hasPowerUp(1)) {
                                    enginePercent = 50;
                                }
                                int reduceAccel = 1;
                                if (Player.getInstance().hasPowerUp(3)) {
                                    reduceAccel = 2;
                                }
                                switch (ground) {
                                    case 0:
                                        Player.getInstance().setPhysics(0, 16);
                                        Player.getInstance().setPhysics(1, 1 / reduceAccel);
                                        Player.getInstance().setPhysics(2, 1 / reduceAccel);
                                        Player.getInstance().setPhysics(3, 1);
                                        Player.getInstance().setPhysics(4, enginePercent * 32 / 100);
                                        break;
                                    case 1:
                                        Player.getInstance().setPhysics(1, 2 / reduceAccel);
                                        Player.getInstance().setPhysics(2, 3 / reduceAccel);
                                        Player.getInstance().setPhysics(3, 1);
                                        break;
                                    case 2:
                                        Player.getInstance().setPhysics(1, 3 / reduceAccel);
                                        Player.getInstance().setPhysics(2, 3 / reduceAccel);
                                        Player.getInstance().setPhysics(3, 1);
                                        break;
                                    case 3:
                                        Player.getInstance().setPhysics(1, 2 / reduceAccel);
                                        Player.getInstance().setPhysics(2, 2 / reduceAccel);
                                        Player.getInstance().setPhysics(3, 1);
                                        break;
                                    case 4:
                                        Player.getInstance().setPhysics(0, 16);
                                        Player.getInstance().setPhysics(1, 1 / reduceAccel);
                                        Player.getInstance().setPhysics(2, 1 / reduceAccel);
                                        Player.getInstance().setPhysics(3, 1);
                                        break;
                                    case 5:
                                    case 6:
                                        Player.getInstance().stop();
                                        if (!flags[1] && pickupPending == 0) {
                                            if (Player.getInstance().isMoving()) {
                                                Player.getInstance().setImpact(-100);
                                                Player.getInstance().applyImpact();
                                            }
                                        }
                                        break;
                                    case 7:
                                        Player.getInstance().setPhysics(0, 4);
                                        Player.getInstance().setPhysics(2, 2 / reduceAccel);
                                        Player.getInstance().setPhysics(3, 1);
                                        Player.getInstance().setPhysics(4, enginePercent * 4 / 100);
                                        break;
                                    default:
                                        break;
                                }
                                if (ground >= 4 && ground <= 6) {
                                    // stuck too long: move back to a recorded position
                                    if (++Player.stuckTicks >= 10) {
                                        Player.position[0] = Player.positionHistory[Player.historyRead];
                                        Player.position[1] = Player.positionHistory[Player.historyRead + 1];
                                        Player.stuckTicks = 0;
                                        Player.historyRead = 0;
                                    }
                                } else {
                                    if (Player.stuckTicks > 0) {
                                        Player.stuckTicks = 0;
                                    }
                                    Player.positionHistory[Player.historyWrite] = Player.getInstance().position[0];
                                    Player.positionHistory[Player.historyWrite + 1] = Player.getInstance().position[1];
                                    if (Player.historyWrite < 18) {
                                        Player.historyWrite += 2;
                                        if (Player.historyRead == 18) {
                                            Player.historyRead = 0;
                                        }
                                    } else {
                                        Player.historyWrite = 0;
                                        Player.historyRead = 2;
                                    }
                                }
                                if (Player.getInstance().getHealth() <= 0) {
                                    crashed = true;
                                    setCourse(LevelScripts.crashScripts[currentLevel]);
                                    pauseRace();
                                }
                                if (modeFlags[currentLevel] != 2 && modeFlags[currentLevel] != 3 && modeFlags[currentLevel] != 4) {
                                    if (pickupPending == 1) {
                                        lastItem = nearItem;
                                        pickupPending = 0;
                                        score += 100 * items[nearItem * 3 + 2] * comboMultiplier;
                                        boolean belowTarget = Player.getInstance().getCollected() < requiredItems[currentLevel];
                                        Player.getInstance().collect(items[nearItem * 3 + 2]);
                                        items[nearItem * 3 + 2] = -2;
                                        nearItem = -2;
                                        itemsLeft = Math.max(0, itemsLeft - 1);
                                        if (Player.getInstance().getCollected() >= requiredItems[currentLevel] && belowTarget
                                                && modeFlags[currentLevel] == 0) {
                                            beginRace();
                                        }
                                    } else if (nearItem != -2) {
                                        nearItem = -1;
                                        int carX = Player.getInstance().position[0] >> 16;
                                        int carY = Player.getInstance().position[1] >> 16;
                                        if (phase == 1 && Player.getInstance().getMode() != 5) {
                                            if (Player.getInstance().getCollected() < 20 && items != null) {
                                                for (int i = 0; i < 50 && nearItem == -1; i++) {
                                                    if (items[i * 3 + 2] != -1 && items[i * 3 + 2] != -2) {
                                                        int dx = carX - (items[i * 3] >> 16);
                                                        int dy = carY - (items[i * 3 + 1] >> 16);
                                                        if (abs(dx) <= 48 && dy <= 32 && dy >= -48) {
                                                            nearItem = i;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (nearItem != -1 && nearItem != -2 && nearItem != lastItem) {
                                            pickupPending = 1;
                                        }
                                    }
                                }
                                int bonus = -1;
                                int posX = Player.getInstance().position[0] >> 16;
                                int posY = Player.getInstance().position[1] >> 16;
                                if (phase == 1 && Player.getInstance().getMode() != 5) {
                                    for (int i = 0; i < 15 && bonus == -1; i++) {
                                        if (bonuses[i * 3 + 2] != -1 && bonuses[i * 3 + 2] != -2) {
                                            int dx = posX - (bonuses[i * 3] >> 16);
                                            int dy = posY - (bonuses[i * 3 + 1] >> 16);
                                            if (abs(dx) <= 24 && dy <= 16 && dy >= -48) {
                                                bonus = i;
                                            }
                                        }
                                    }
                                }
                                if (bonus != -1) {
                                    Player.getInstance().pickUp(bonuses[bonus * 3 + 2],
                                            (Player.getInstance().position[0] - cameraPos[0]) >> 16,
                                            (Player.getInstance().position[1] - cameraPos[1]) >> 16);
                                    lastBonus = bonuses[bonus * 3 + 2];
                                    bonuses[bonus * 3 + 2] = -2;
                                    bonusCount = Math.max(0, bonusCount - 1);
                                }
                                updateCamera(false);
                                drawMap();
                            }
                        }
                        break;

                    case 5:
                        updateStory();
                        if (frameTime - storyStartTime > 4000L) {
                            setScreen((byte) 1);
                            backgroundImage2 = null;
                            System.gc();
                            backgroundImage3 = null;
                            Cutscene.release();
                            loadBackgrounds();
                            goToState((byte) 0, (byte) 17);
                        }
                        break;

                    case 6: {
                        drawRightPanel();
                        boolean finished;
                        if (elapsedTime >= nextCheckTime || this.needsRedraw) {
                            this.needsRedraw = false;
                            nextCheckTime = elapsedTime + 9000L;
                            if (iconImages != null) {
                                this.bannerX = 240 - iconImages[0].getWidth() >> 1;
                            } else {
                                this.bannerX = 0;
                            }
                            animStep++;
                            finished = animStep >= 3;
                        } else {
                            finished = false;
                        }
                        if (finished) {
                            switch (titleAction) {
                                case 0:
                                    clearTitle();
                                    loadResources();
                                    break;
                                case 1:
                                    clearTitle();
                                    setScreen((byte) 1);
                                    loadBackgrounds();
                                    goToState((byte) 0, (byte) 17);
                                    if (insertRecord()) {
                                        goToState((byte) 100, (byte) 4);
                                    }
                                    currentLevel = 0;
                                    totalScore = 0;
                                    stopMusic();
                                    break;
                                case 2:
                                    clearTitle();
                                    loadResources();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                accum -= 80;
            }

            if (frameRendered) {
                if (gameState == 2 && tileMap != null) {
                    rebuildMarkers();
                }
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        gameInput.reset();
        keyHandler.reset();
    }
}
