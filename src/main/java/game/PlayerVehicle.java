package game;

import javax.microedition.lcdui.Graphics;

import z.playw.planet51racer.Mid;

/**
 * The player car. Positions in position and lastPosition are 16.16 fixed point (pixels shifted left
 * 16). Most fields are static, so they are shared no matter which reference is used.
 */
public final class PlayerVehicle {

    private static PlayerVehicle instance = null;
    public static byte frame;
    public static int[] position;
    private int[] lastPosition;
    public int[] bounding_box;
    private static int itemFrame;
    private static int itemFrameOther;
    private static long startTime;
    private static int maxSpeed;
    public static int angle;
    private int lastHeading;
    public static int speed;
    private int state;
    private int bounceSum;
    private int bounceDirection;
    public static byte angleStep = 15;
    private static byte[] spriteFrames = new byte[]{
        0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 5, 5, 4, 4, 3,
        3, 2, 2, 1, 1, 0};
    public int heading;
    private static int bouncing;
    public static int slideFactor;
    private static int bouncing2;
    private boolean drifting;
    private static int hangTime;
    private static int spinAngle;
    private static int gear;
    private static int bounce;
    private static int bestGear;
    private static int tagGearBounce;
    private static int luckyChance;
    public static int totalPlanets = 0;
    public static int[] luckyBounceTimers = new int[20];
    private static int trailLength = 3;
    private static int[][] trailPositions = new int[3][4];
    private static int trailIndex = 0;
    public static int distance = 0;
    public static int totalTime = 0;
    private static boolean carDrawn;
    private static int coinCount;
    private static int boost = 1000;
    private static int boostSpeed = 0;
    private static int[] itemSlots = new int[15];

    private PlayerVehicle() {
        PlayerVehicle.position = new int[2];
        this.lastPosition = new int[2];
        // Twelve boxes of four ints (min x, min y, max x, max y), one per 16-int block of
        // Mid.spriteData holding eight (x, y) points; the 100 and -100 seeds assume all points lie
        // in that range.
        this.bounding_box = new int[48];
        for (int i = 0; i < 12; ++i) {
            this.bounding_box[i * 4 + 1] = 100;
            this.bounding_box[i * 4] = 100;
            this.bounding_box[i * 4 + 3] = -100;
            this.bounding_box[i * 4 + 2] = -100;
            for (int j = 0; j < 8; ++j) {
                if (this.bounding_box[i * 4] > Mid.spriteData[i * 16 + j * 2]) {
                    this.bounding_box[i * 4] = Mid.spriteData[i * 16 + j * 2];
                }
                if (this.bounding_box[i * 4 + 2] < Mid.spriteData[i * 16 + j * 2]) {
                    this.bounding_box[i * 4 + 2] = Mid.spriteData[i * 16 + j * 2];
                }
                if (this.bounding_box[i * 4 + 1] > Mid.spriteData[i * 16 + j * 2 + 1]) {
                    this.bounding_box[i * 4 + 1] = Mid.spriteData[i * 16 + j * 2 + 1];
                }
                if (this.bounding_box[i * 4 + 3] < Mid.spriteData[i * 16 + j * 2 + 1]) {
                    this.bounding_box[i * 4 + 3] = Mid.spriteData[i * 16 + j * 2 + 1];
                }
            }
        }
    }

    /**
     * Resets per-race state; the boost level carries over when GameDisplay.phase is 7.
     */
    public final void start(final int x, final int y, final int startAngle, final int startSpeed) {
        getInstance();
        this.lastPosition[0] = (PlayerVehicle.position[0] = x << 16);
        this.lastPosition[1] = (PlayerVehicle.position[1] = y << 16);
        PlayerVehicle.itemFrame = -1;
        PlayerVehicle.angle = startAngle;
        this.lastHeading = startAngle;
        PlayerVehicle.speed = startSpeed;
        this.bounceSum = 0;
        this.state = 0;
        PlayerVehicle.slideFactor = 0;
        PlayerVehicle.bouncing2 = 0;
        this.drifting = false;
        PlayerVehicle.hangTime = 0;
        if (GameDisplay.phase != 7) {
            PlayerVehicle.boost = 1000;
        }
        PlayerVehicle.boostSpeed = 0;
        PlayerVehicle.coinCount = 0;
        PlayerVehicle.itemSlots = new int[15];
        PlayerVehicle.carDrawn = false;
        setTuning(0, 24);
        setTuning(1, 1);
        setTuning(2, 1);
        setTuning(3, 1);
        // maxSpeed becomes 384 * 32 / 32 = 384.
        setTuning(4, 32);
        PlayerVehicle.totalPlanets = 0;
        for (int k = 0; k < 20; ++k) {
            PlayerVehicle.luckyBounceTimers[k] = 0;
        }
        PlayerVehicle.distance = 0;
        PlayerVehicle.totalTime = 0;
    }

    public static PlayerVehicle getInstance() {
        if (PlayerVehicle.instance == null) {
            PlayerVehicle.instance = new PlayerVehicle();
        }
        return PlayerVehicle.instance;
    }

    /**
     * State 5 is a spin that setState cannot leave; only update ends it, returning to state 1 when
     * hangTime runs out.
     */
    public final void setState(final int state) {
        if (this.state != 5) {
            this.state = state;
            if (state == 5) {
                // Freezes the travel direction in 0-359 while angle keeps rotating for the spin.
                PlayerVehicle.spinAngle = (PlayerVehicle.angle + 360) % 360;
                // A spin started by a drift already has hangTime of at least 20, so it gets 60 (30
                // updates at 2 each); otherwise 40 (20 updates).
                if (PlayerVehicle.hangTime >= 20) {
                    PlayerVehicle.hangTime = 60;
                } else {
                    PlayerVehicle.hangTime = 40;
                }
                PlayerVehicle.slideFactor = 0;
                // The spin turns 30 degrees times heading per update, so heading must not be 0.
                if (this.heading == 0) {
                    this.heading = 1;
                }
            }
        }
    }

    private static void clampSpeed(final int n) {
        PlayerVehicle.speed = Math.max(-PlayerVehicle.maxSpeed, Math.min(n, PlayerVehicle.maxSpeed));
    }

    public final void setSpeedBounds(final int n, final int n2) {
        // Steering input is ignored while spinning.
        if (this.state != 5) {
            this.heading = n2;
            PlayerVehicle.bouncing = n;
        }
    }

    public final void update() {
        // Count down the timers of the active item slots
        for (int i = 0; i < 5; ++i) {
            // Third int of each slot: bit 16 is the active flag and the low 8 bits are a
            // countdown, e.g. 65736 (active, 200) becomes 65735; a countdown of 1 drops the flag
            // instead.
            if ((PlayerVehicle.itemSlots[i * 3 + 2] & 65536) == 65536) {
                final int n;
                if ((n = (PlayerVehicle.itemSlots[i * 3 + 2] & 255) - 1) == 0) {
                    PlayerVehicle.itemSlots[i * 3 + 2] &= -65537;
                } else {
                    PlayerVehicle.itemSlots[i * 3 + 2] = ((PlayerVehicle.itemSlots[i * 3 + 2] & -256) | n);
                }
            }
        }
        // onCollision restores this pre-turn angle.
        this.lastHeading = PlayerVehicle.angle;
        if (this.state != 5) {
            if (this.state == 1 || this.state == 3 || this.state == 2) {
                if (this.heading == 0) {
                    // Adding 360 before % keeps the angle in 0-359 for any step above -360.
                    PlayerVehicle.angle = (PlayerVehicle.angle + 360 + PlayerVehicle.bouncing2) % 360;
                } else {
                    PlayerVehicle.angle = (PlayerVehicle.angle + 360 + PlayerVehicle.bouncing * this.heading) % 360;
                }
            } else if (this.state == 4) {
                // Reversing (state 4) turns the opposite way for the same heading.
                PlayerVehicle.angle = (PlayerVehicle.angle + 360 - PlayerVehicle.bouncing * this.heading) % 360;
            }
            // Snap towards the nearest right angle when not steering
            if (PlayerVehicle.bouncing2 == 0 && this.heading == 0) {
                if (PlayerVehicle.angle != 90 && PlayerVehicle.angle > 90 - PlayerVehicle.angleStep && PlayerVehicle.angle < 90 + PlayerVehicle.angleStep) {
                    // abs(d) / d is the sign of the distance, so each update moves at most 5
                    // degrees: 83 becomes 88, then 90.
                    PlayerVehicle.angle += Math.min(5, GameDisplay.abs(90 - PlayerVehicle.angle)) * GameDisplay.abs(90 - PlayerVehicle.angle) / (90 - PlayerVehicle.angle);
                } else if (PlayerVehicle.angle != 180 && PlayerVehicle.angle > 180 - PlayerVehicle.angleStep && PlayerVehicle.angle < 180 + PlayerVehicle.angleStep) {
                    PlayerVehicle.angle += Math.min(5, GameDisplay.abs(180 - PlayerVehicle.angle)) * GameDisplay.abs(180 - PlayerVehicle.angle) / (180 - PlayerVehicle.angle);
                } else if (PlayerVehicle.angle != 270 && PlayerVehicle.angle > 270 - PlayerVehicle.angleStep && PlayerVehicle.angle < 270 + PlayerVehicle.angleStep) {
                    PlayerVehicle.angle += Math.min(5, GameDisplay.abs(270 - PlayerVehicle.angle)) * GameDisplay.abs(270 - PlayerVehicle.angle) / (270 - PlayerVehicle.angle);
                } else if (PlayerVehicle.angle != 0 && PlayerVehicle.angle > 360 - PlayerVehicle.angleStep) {
                    PlayerVehicle.angle += Math.min(5, GameDisplay.abs(360 - PlayerVehicle.angle)) * GameDisplay.abs(360 - PlayerVehicle.angle) / (360 - PlayerVehicle.angle);
                    if (PlayerVehicle.angle == 360) {
                        PlayerVehicle.angle = 0;
                    }
                } else if (PlayerVehicle.angle != 0 && PlayerVehicle.angle < 0 + PlayerVehicle.angleStep) {
                    PlayerVehicle.angle += Math.min(5, GameDisplay.abs(0 - PlayerVehicle.angle)) * GameDisplay.abs(0 - PlayerVehicle.angle) / (0 - PlayerVehicle.angle);
                }
            }
        } else {
            // The spin rotates 30 degrees per update, while motion uses spinAngle.
            PlayerVehicle.angle = (PlayerVehicle.angle + 360 + 30 * this.heading) % 360;
        }
        this.lastPosition[0] = PlayerVehicle.position[0];
        this.lastPosition[1] = PlayerVehicle.position[1];
        int angle = PlayerVehicle.angle;
        if (this.state == 5) {
            angle = PlayerVehicle.spinAngle;
        }
        // x uses sin and y uses -cos, so angle 0 moves toward negative y and 90 toward positive x.
        PlayerVehicle.position[0] = (int)(PlayerVehicle.position[0] + (PlayerVehicle.speed * GameDisplay.sin(angle) << 11 >> GameDisplay.shiftAmount));
        PlayerVehicle.position[1] = (int)(PlayerVehicle.position[1] + (PlayerVehicle.speed * -GameDisplay.cos(angle) << 11 >> GameDisplay.shiftAmount));
        // Sideways push set by onCollision: four updates at half maxSpeed, perpendicular to
        // travel.
        if (this.bounceSum > 0) {
            --this.bounceSum;
            PlayerVehicle.position[0] = (int)(PlayerVehicle.position[0] + ((PlayerVehicle.maxSpeed >> 1) * GameDisplay.sin(angle + 90 * this.bounceDirection) << 11 >> GameDisplay.shiftAmount));
            PlayerVehicle.position[1] = (int)(PlayerVehicle.position[1] + ((PlayerVehicle.maxSpeed >> 1) * -GameDisplay.cos(angle + 90 * this.bounceDirection) << 11 >> GameDisplay.shiftAmount));
        }
        int n6 = 0;
        // With heading -1 or negative bouncing2, a forward-moving car slides toward angle + 90.
        // Otherwise, heading 1 or positive bouncing2 slides it toward angle + 270. Reversing swaps
        // the side, and heading 0 with bouncing2 0 gives no slide.
        if (this.heading != -1 && PlayerVehicle.bouncing2 >= 0) {
            if (this.heading == 1 || PlayerVehicle.bouncing2 > 0) {
                if (PlayerVehicle.speed > 0) {
                    n6 = (angle + 270) % 360;
                } else if (PlayerVehicle.speed < 0) {
                    n6 = (angle + 90) % 360;
                }
                // The extra >> 6 scales the slide by slideFactor / 64, so at the cap of 64 the car
                // slides as far as it moves forward.
                PlayerVehicle.position[1] = (int)(PlayerVehicle.position[1] + (PlayerVehicle.speed * PlayerVehicle.slideFactor * -GameDisplay.cos(n6) << 11 >> GameDisplay.shiftAmount + 6));
                PlayerVehicle.position[0] = (int)(PlayerVehicle.position[0] + (PlayerVehicle.speed * PlayerVehicle.slideFactor * GameDisplay.sin(n6) << 11 >> GameDisplay.shiftAmount + 6));
            }
        } else {
            if (PlayerVehicle.speed > 0) {
                n6 = (angle + 90) % 360;
            } else if (PlayerVehicle.speed < 0) {
                n6 = (angle + 270) % 360;
            }
            PlayerVehicle.position[1] = (int)(PlayerVehicle.position[1] + (PlayerVehicle.speed * PlayerVehicle.slideFactor * -GameDisplay.cos(n6) << 11 >> GameDisplay.shiftAmount + 6));
            PlayerVehicle.position[0] = (int)(PlayerVehicle.position[0] + (PlayerVehicle.speed * PlayerVehicle.slideFactor * GameDisplay.sin(n6) << 11 >> GameDisplay.shiftAmount + 6));
        }
        // Per state: 0 stops; 1 adds gear up to maxSpeed; 2 brakes by twice gear down to 0; 3
        // holds 192 with a forced turn rate of 30; 4 reverses down to -96; 5 halves speed each
        // update (384, 192, 96).
        switch (this.state) {
            case 0: {
                PlayerVehicle.speed = 0;
                break;
            }
            case 1: {
                PlayerVehicle.speed = Math.min(PlayerVehicle.maxSpeed, PlayerVehicle.speed + PlayerVehicle.gear);
                break;
            }
            case 2: {
                PlayerVehicle.speed = Math.max(0, PlayerVehicle.speed - (PlayerVehicle.gear << 1));
                break;
            }
            case 3: {
                PlayerVehicle.speed = 192;
                if (this.heading == 0) {
                    this.heading = 1;
                }
                this.setSpeedBounds(30, this.heading);
                break;
            }
            case 4: {
                PlayerVehicle.speed = Math.max(-96, PlayerVehicle.speed - (PlayerVehicle.gear << 1));
                break;
            }
            case 5: {
                PlayerVehicle.speed >>= 1;
                break;
            }
            default: {
                break;
            }
        }
        if (this.state != 5) {
            // A drift needs full speed (or state 3) plus a hard turn: bouncing2 beyond ±22 or
            // slideFactor above 32.
            this.drifting = ((PlayerVehicle.speed == PlayerVehicle.maxSpeed || this.state == 3) && (PlayerVehicle.bouncing2 > 22 || PlayerVehicle.bouncing2 < -22 || PlayerVehicle.slideFactor > 32));
            if (this.drifting) {
                // Rises by tagGearBounce (1 by default), so 20 consecutive drifting updates start
                // a spin; any non-drifting update resets it to 0.
                PlayerVehicle.hangTime += PlayerVehicle.tagGearBounce;
                if (PlayerVehicle.hangTime >= 20) {
                    this.setState(5);
                } else {
                    this.updateDrift();
                }
            } else {
                PlayerVehicle.hangTime = 0;
                this.updateDrift();
            }
        } else {
            PlayerVehicle.hangTime -= 2;
            this.drifting = false;
            this.updateDrift();
            if (PlayerVehicle.hangTime <= 0) {
                this.state = 1;
                // Leaving the spin also clears steering.
                this.setSpeedBounds(0, 0);
            }
        }
        // Boost timer set by triggerCrash; isCrashing is true while it is nonzero.
        if (PlayerVehicle.boostSpeed > 0) {
            --PlayerVehicle.boostSpeed;
        }
    }

    /**
     * Selector 0 is gear, 1 bounce, 2 bestGear, 3 tagGearBounce and 4 luckyChance; other selectors
     * do nothing.
     */
    public static void setTuning(final int n, final int n2) {
        switch (n) {
            case 0: {
                PlayerVehicle.gear = n2;
                return;
            }
            case 1: {
                PlayerVehicle.bounce = n2;
                return;
            }
            case 2: {
                PlayerVehicle.bestGear = n2;
                return;
            }
            case 3: {
                PlayerVehicle.tagGearBounce = n2;
                return;
            }
            case 4: {
                PlayerVehicle.luckyChance = n2;
                // Integer scaling: 32 gives 384, 16 gives 192 and 40 gives 480.
                PlayerVehicle.maxSpeed = 384 * luckyChance / 32;
                break;
            }
            default: {
                break;
            }
        }
    }

    // Collision handler
    public final void onCollision() {
        // Restore the position from before the last step
        PlayerVehicle.position[0] = this.lastPosition[0];
        PlayerVehicle.position[1] = this.lastPosition[1];
        PlayerVehicle.bouncing2 = 0;
        PlayerVehicle.slideFactor = 0;

        // Compares 30-degree sectors rounded by +15: 10 is sector 0 and 20 is sector 1. A sector
        // change while steering keeps the turn and pushes the car by the old sector's
        // Mid.carOffsets pair, in pixels.
        if ((this.lastHeading + 15) % 360 / 30 != (PlayerVehicle.angle + 15) % 360 / 30 && this.heading != 0) {
            final int n2 = (this.lastHeading + 15) % 360 / 30;

            // The push goes one way when heading and speed share a sign, and the other way
            // otherwise.
            if ((this.heading == 1 && PlayerVehicle.speed > 0) || (this.heading == -1 && PlayerVehicle.speed < 0)) {
                PlayerVehicle.position[0] += Mid.carOffsets[n2 * 2] << 16;
                PlayerVehicle.position[1] += Mid.carOffsets[n2 * 2 + 1] << 16;
            } else {
                PlayerVehicle.position[0] -= Mid.carOffsets[n2 * 2] << 16;
                PlayerVehicle.position[1] -= Mid.carOffsets[n2 * 2 + 1] << 16;
            }
            if (this.state != 3) {
                PlayerVehicle.itemFrame = -1;
            }
        } else {
            // Otherwise the turn is undone and the car rebounds, unless itemFrame is one of the
            // listed values for that direction.
            PlayerVehicle.bouncing = 0;
            PlayerVehicle.angle = this.lastHeading;
            this.heading = 0;

            if (PlayerVehicle.speed < 0) {
                if (PlayerVehicle.itemFrame != 0 && PlayerVehicle.itemFrame != 2 && PlayerVehicle.itemFrame != 1) {
                    clampSpeed(-PlayerVehicle.speed);
                }
            } else if (PlayerVehicle.itemFrame != 3 && PlayerVehicle.itemFrame != 5 && PlayerVehicle.itemFrame != 4) {
                // speed >> 7 > 0 means speed of at least 128, which rebounds at half (300 gives
                // -150); slower hits rebound at full (100 gives -100).
                if (PlayerVehicle.speed >> 7 > 0) {
                    clampSpeed(-PlayerVehicle.speed >> 1);
                } else {
                    clampSpeed(-PlayerVehicle.speed);
                }
            }
        }

        // The side of the four-update push depends on the sign of the already rebounded speed.
        if (PlayerVehicle.itemFrame == 3 || PlayerVehicle.itemFrame == 6 || PlayerVehicle.itemFrame == 0) {
            this.bounceSum = 4;
            this.bounceDirection = ((PlayerVehicle.speed > 0) ? -1 : 1);
        }

        if (PlayerVehicle.itemFrame == 4 || PlayerVehicle.itemFrame == 7 || PlayerVehicle.itemFrame == 1) {
            this.bounceSum = 4;
            this.bounceDirection = ((PlayerVehicle.speed > 0) ? 1 : -1);
        }
    }

    /**
     * While steering and not spinning, bouncing2 grows by bestGear up to ±45 and slideFactor grows
     * by bounce up to 64. Otherwise slideFactor drops by 2, and bouncing2 returns toward 0 by 5
     * (12, 7, 2, 0).
     */
    private void updateDrift() {
        final int n = 45;
        final int n2 = 64;
        if (this.state != 5 && this.heading != 0) {
            PlayerVehicle.bouncing2 = Math.min(n, Math.max(-n, PlayerVehicle.bouncing2 + this.heading * PlayerVehicle.bestGear));
            PlayerVehicle.slideFactor = Math.min(n2, PlayerVehicle.slideFactor + PlayerVehicle.bounce);
        } else {
            if (PlayerVehicle.slideFactor > 0) {
                PlayerVehicle.slideFactor = Math.max(0, PlayerVehicle.slideFactor - 2);
            }
            if (PlayerVehicle.bouncing2 > 0) {
                PlayerVehicle.bouncing2 = Math.max(0, PlayerVehicle.bouncing2 - 5);
                return;
            }
            if (PlayerVehicle.bouncing2 < 0) {
                PlayerVehicle.bouncing2 = Math.min(0, PlayerVehicle.bouncing2 + 5);
                return;
            }
        }
    }

    public final void drawCar(final Graphics graphics) {
        final int angle = (PlayerVehicle.angle + 360 + PlayerVehicle.bouncing2) % 360;
        // 24 entries of 15 degrees; the table rises 0-6 and falls back, so both halves share
        // frames 0-6.
        PlayerVehicle.frame = PlayerVehicle.spriteFrames[angle / PlayerVehicle.angleStep];
        int c = 0;
        // Angles 195-345 pass 2 instead of 0 to drawSequence.
        if (angle >= 195 && angle <= 345) {
            c = 2;
        }
        final int n = PlayerVehicle.position[0] - GameDisplay.cameraPos[0] >> 16;
        // The same +64 vertical offset is used in draw and drawEffects; change them together.
        final int n2 = (PlayerVehicle.position[1] - GameDisplay.cameraPos[1] >> 16) + 64;

        PlayerVehicle.trailPositions[PlayerVehicle.trailIndex][0] = PlayerVehicle.position[0];
        PlayerVehicle.trailPositions[PlayerVehicle.trailIndex][1] = PlayerVehicle.position[1];
        PlayerVehicle.trailPositions[PlayerVehicle.trailIndex][2] = PlayerVehicle.frame;
        PlayerVehicle.trailPositions[PlayerVehicle.trailIndex][3] = c;
        PlayerVehicle.trailIndex = (PlayerVehicle.trailIndex + 1) % PlayerVehicle.trailLength;

        // The car blinks while the timer runs
        if (PlayerVehicle.boostSpeed <= 0 || PlayerVehicle.boostSpeed % 2 == 0 || GameDisplay.difficulty == 1) {
            // Trail of earlier positions while item slot 0 is active
            if (hasItem(0) && !hasItem(1)) {
                // After the increment, trailIndex points at the oldest entry, so the two oldest
                // are drawn with frames 2 and 1; the car uses frame 0.
                for (int n3 = 0; n3 < PlayerVehicle.trailLength - 1; ++n3) {
                    final int index = (PlayerVehicle.trailIndex + n3) % PlayerVehicle.trailLength;
                    final int n4 = PlayerVehicle.trailPositions[index][0] - GameDisplay.cameraPos[0] >> 16;
                    final int n5 = (PlayerVehicle.trailPositions[index][1] - GameDisplay.cameraPos[1] >> 16) + 64;
                    GameDisplay.carSprite.setPalette(2 - n3);
                    // Same condition as in draw: these bestScore values select sequences offset by
                    // 7.
                    if (GameDisplay.bestScore >= 7 && GameDisplay.bestScore != 10 && GameDisplay.bestScore != 8) {
                        GameDisplay.carSprite.drawAnimation(graphics, 7 + PlayerVehicle.trailPositions[index][2], GameDisplay.frameTime, n4, n5, PlayerVehicle.trailPositions[index][3], true);
                    } else {
                        GameDisplay.carSprite.drawAnimation(graphics, PlayerVehicle.trailPositions[index][2], GameDisplay.frameTime, n4, n5, PlayerVehicle.trailPositions[index][3], true);
                    }
                }
            }
            GameDisplay.carSprite.setPalette(0);
            if (GameDisplay.bestScore >= 7 && GameDisplay.bestScore != 10 && GameDisplay.bestScore != 8) {
                GameDisplay.carSprite.drawAnimation(graphics, PlayerVehicle.frame + 7, GameDisplay.frameTime, n, n2, c, true);
                return;
            }
            GameDisplay.carSprite.drawAnimation(graphics, PlayerVehicle.frame, GameDisplay.frameTime, n, n2, c, true);
        }
    }

    public static void drawEffects(final Graphics graphics) {
        // Does nothing once draw has set carDrawn.
        if (!PlayerVehicle.carDrawn) {
            final int n = (PlayerVehicle.angle + 360 + PlayerVehicle.bouncing2) % 360;
            final int n2 = PlayerVehicle.position[0] - GameDisplay.cameraPos[0] >> 16;
            final int n3 = (PlayerVehicle.position[1] - GameDisplay.cameraPos[1] >> 16) + 64;
            if (PlayerVehicle.itemFrame != -1) {
                // (angle / 15 + 1) % 24 >> 1 is a rounded 30-degree sector 0-11. Times 16 selects
                // its Mid.spriteData block, and itemFrame * 2 selects a point. E.g. angle 100 with
                // itemFrame 2 gives 7 >> 1 = 3, so 48 + 4 = 52.
                final int n4 = ((n / PlayerVehicle.angleStep + 1) % 24 >> 1 << 4) + (PlayerVehicle.itemFrame << 1);
                if (PlayerVehicle.itemFrameOther == 1 && !GameDisplay.bgmSound.isExpired(0, (int) (GameDisplay.frameTime - PlayerVehicle.startTime))) {
                    GameDisplay.bgmSound.drawAnimation(graphics, 0, GameDisplay.frameTime - PlayerVehicle.startTime, n2 + Mid.spriteData[n4], n3 + Mid.spriteData[n4 + 1], 0, false);
                }
                if (!GameDisplay.bgmSound.isExpired(PlayerVehicle.itemFrameOther, (int) (GameDisplay.frameTime - PlayerVehicle.startTime))) {
                    GameDisplay.bgmSound.drawAnimation(graphics, PlayerVehicle.itemFrameOther, GameDisplay.frameTime - PlayerVehicle.startTime, n2, n3, 0, false);
                    return;
                }
                // The effect ends once its animation has finished.
                PlayerVehicle.itemFrame = -1;
            }
        }
    }

    public final void draw(final Graphics graphics) {
        // drawEffects then plays animation 0 unless startEffect runs in between.
        PlayerVehicle.itemFrameOther = 0;
        // drawCar runs only on the first draw after start, the only place carDrawn is cleared.
        if (!PlayerVehicle.carDrawn) {
            drawCar(graphics);
            PlayerVehicle.carDrawn = true;
        }
        final int n = (PlayerVehicle.angle + 360 + PlayerVehicle.bouncing2) % 360;
        PlayerVehicle.frame = PlayerVehicle.spriteFrames[n / PlayerVehicle.angleStep];
        int n2 = 0;
        if (n > 180) {
            n2 = 2;
        }
        final int n3 = PlayerVehicle.position[0] - GameDisplay.cameraPos[0] >> 16;
        final int n4 = (PlayerVehicle.position[1] - GameDisplay.cameraPos[1] >> 16) + 64;
        int a = 86;
        if (GameDisplay.bestScore >= 7 && GameDisplay.bestScore != 10 && GameDisplay.bestScore != 8) {
            a += 7;
        }
        GameDisplay.carSprite.drawFrame(graphics, a + PlayerVehicle.frame, n3, n4, n2);
        GameDisplay.carSprite.drawFrame(graphics, 84, n3, n4, n2);
        GameDisplay.carSprite.drawAnimation(graphics, 29 + PlayerVehicle.frame, GameDisplay.frameTime, n3, n4, n2, true);
    }

    /**
     * Direction of travel: during a spin, the frozen spinAngle.
     */
    public final int getHeading() {
        if (this.state != 5) {
            return PlayerVehicle.angle;
        }
        return PlayerVehicle.spinAngle;
    }

    /**
     * Drawn direction including the drift offset; during a spin, the rotating angle.
     */
    public final int displayAngle() {
        if (this.state != 5) {
            return (PlayerVehicle.angle + 360 + PlayerVehicle.bouncing2) % 360;
        }
        return PlayerVehicle.angle;
    }

    public static int getSpeed() {
        return PlayerVehicle.speed;
    }

    public final int getState() {
        return this.state;
    }

    public static int getCoinCount() {
        return PlayerVehicle.coinCount;
    }

    public static void addCoins(final int coins) {
        // Kept within 0-20.
        PlayerVehicle.coinCount = Math.min(20, Math.max(0, PlayerVehicle.coinCount + coins));
    }

    public static int getBoost() {
        return PlayerVehicle.boost;
    }

    public static void addBoost(final int boost) {
        // Decreases are ignored while the boost timer runs, and the level stays within 0-1000.
        if (PlayerVehicle.boostSpeed != 0 && boost < 0) {
            return;
        }
        PlayerVehicle.boost = Math.min(1000, Math.max(0, PlayerVehicle.boost + boost));
    }

    public static void triggerCrash() {
        // A running timer is not restarted; mode flag 4 gives 16 updates, otherwise 30.
        if (PlayerVehicle.boostSpeed == 0) {
            PlayerVehicle.boostSpeed = ((GameDisplay.modeFlags[GameDisplay.bestScore] == 4) ? 16 : 30);
        }
    }

    public static boolean isCrashing() {
        return PlayerVehicle.boostSpeed != 0;
    }

    public final void setItemSlot(final int n, final int n2, final int n3) {
        // Slots 0 and 1 exclude each other.
        if (n == 0 && hasItem(1)) {
            clearItemSlot(1);
        } else if (n == 1 && hasItem(0)) {
            clearItemSlot(0);
        }
        PlayerVehicle.itemSlots[n * 3] = n2;
        PlayerVehicle.itemSlots[n * 3 + 1] = n3;
        // Other slots become active with a countdown of 100 updates under mode flag 4, else 200.
        // Slot 2 gets no flag and adds 250 boost instead.
        if (n != 2) {
            if (GameDisplay.modeFlags[GameDisplay.bestScore] == 4) {
                final int[] slots = PlayerVehicle.itemSlots;
                final int n4 = n * 3 + 2;
                slots[n4] |= 65536;
                PlayerVehicle.itemSlots[n * 3 + 2] |= 100;
            } else {
                final int[] slots2 = PlayerVehicle.itemSlots;
                final int n5 = n * 3 + 2;
                slots2[n5] |= 65536;
                PlayerVehicle.itemSlots[n * 3 + 2] |= 200;
            }
        }
        if (n == 2) {
            addBoost(250);
        }
    }

    public static boolean hasItem(final int n) {
        if (n >= 0 && n <= 5) {
            return (PlayerVehicle.itemSlots[n * 3 + 2] & 65536) != 0x0;
        }
        return false;
    }

    private static void clearItemSlot(final int n) {
        // Clears the flag and countdown; the two data ints stay.
        PlayerVehicle.itemSlots[n * 3 + 2] = 0;
    }

    /**
     * effect becomes itemFrame (-1 means none) and animation the sequence index; startTime is the
     * animation's time base.
     */
    public static void startEffect(final int animation, final int effect) {
        PlayerVehicle.itemFrame = effect;
        PlayerVehicle.itemFrameOther = animation;
        PlayerVehicle.startTime = GameDisplay.frameTime;
    }

    public static boolean isEffectActive() {
        return PlayerVehicle.itemFrame != -1;
    }

    public static void clearTrail() {
        for (int i = 0; i < PlayerVehicle.trailLength; ++i) {
            for (int j = 0; j < 4; ++j) {
                PlayerVehicle.trailPositions[i][j] = 0;
            }
        }
    }
}
