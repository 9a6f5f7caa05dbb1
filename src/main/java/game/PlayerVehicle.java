/*
 * Simulates and draws the player's car. Once per tick, update counts down item timers and turns
 * the heading from steering, drift or spin. It then moves the position along the heading, adds any
 * bounce and sideways slide, applies the current state's speed rule, and advances the drift and
 * spin counters. onCollision undoes that step's movement and chooses between a sideways push and a
 * rebound. draw, drawCar and drawEffects render the same fields relative to GameDisplay.cameraPos.
 * start must run first, as it sets position, timers and tuning, including maxSpeed.
 */
package game;

import javax.microedition.lcdui.Graphics;

import z.playw.planet51racer.Mid;

/**
 * The player car. Positions in position and lastPosition are 16.16 fixed point (pixels shifted left
 * 16). Most fields are static, so they are shared no matter which reference is used.
 */
public final class PlayerVehicle {

    private static PlayerVehicle instance = null;
    /**
     * Sprite frame 0-6 picked by drawCar and draw from spriteFrames.
     */
    public static byte frame;
    public static int[] position;
    private int[] lastPosition;
    public int[] bounding_box;
    /**
     * -1 when no effect runs; otherwise it selects a point in drawEffects and changes how
     * onCollision reacts.
     */
    private static int effectProbe;
    private static int effectAnimation;
    private static long startTime;
    private static int maxSpeed;
    public static int angle;
    private int lastAngle;
    public static int speed;
    private int state;
    private int bounceSteps;
    private int bounceDirection;
    /**
     * Degrees per sprite sector. 360 / 15 = 24 matches the length of spriteFrames, and the same
     * value sets the snap window in update.
     */
    public static byte angleStep = 15;
    /**
     * Indexed by heading / 15. Frames rise from 0 to 6 up to 180 degrees and fall back, so both
     * halves share frames and differ only in the draw transform.
     */
    private static byte[] spriteFrames = new byte[]{
        0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 5, 5, 4, 4, 3,
        3, 2, 2, 1, 1, 0};
    public int steering;
    private static int turnRate;
    public static int slideFactor;
    private static int driftAngle;
    private boolean drifting;
    /**
     * Counts drifting updates up toward a spin, then counts the spin down in steps of 2.
     */
    private static int spinTimer;
    private static int spinAngle;
    private static int acceleration;
    private static int slideRate;
    private static int driftRate;
    private static int spinTimerStep;
    private static int enginePower;
    public static int stuckCount = 0;
    public static int[] positionHistory = new int[20];
    private static int trailLength = 3;
    /**
     * Three records of (x, y, frame, transform) that drawCar writes as a ring at trailIndex.
     */
    private static int[][] trailPositions = new int[3][4];
    private static int trailIndex = 0;
    public static int historyRestoreIndex = 0;
    public static int historyWriteIndex = 0;
    private static boolean carDrawn;
    private static int coinCount;
    private static int life = 1000;
    private static int hitTimer = 0;
    /**
     * Five slots of three ints each: x, y and a flag word. Bit 16 (65536) of the flag word marks
     * the slot active, and its low 8 bits count down updates.
     */
    private static int[] itemSlots = new int[15];

    /**
     * Reached only through getInstance, which creates one instance and reuses it.
     */
    private PlayerVehicle() {
        PlayerVehicle.position = new int[2];
        this.lastPosition = new int[2];
        // Twelve boxes of four ints (min x, min y, max x, max y), one per 16-int block of
        // Mid.probeOffsets holding eight (x, y) points; the 100 and -100 seeds assume all points lie
        // in that range.
        this.bounding_box = new int[48];
        for (int i = 0; i < 12; ++i) {
            this.bounding_box[i * 4 + 1] = 100;
            this.bounding_box[i * 4] = 100;
            this.bounding_box[i * 4 + 3] = -100;
            this.bounding_box[i * 4 + 2] = -100;
            // Even entries of a block are x and odd ones are y; for example, block 2 spans
            // Mid.probeOffsets[32..47].
            for (int j = 0; j < 8; ++j) {
                if (this.bounding_box[i * 4] > Mid.probeOffsets[i * 16 + j * 2]) {
                    this.bounding_box[i * 4] = Mid.probeOffsets[i * 16 + j * 2];
                }
                if (this.bounding_box[i * 4 + 2] < Mid.probeOffsets[i * 16 + j * 2]) {
                    this.bounding_box[i * 4 + 2] = Mid.probeOffsets[i * 16 + j * 2];
                }
                if (this.bounding_box[i * 4 + 1] > Mid.probeOffsets[i * 16 + j * 2 + 1]) {
                    this.bounding_box[i * 4 + 1] = Mid.probeOffsets[i * 16 + j * 2 + 1];
                }
                if (this.bounding_box[i * 4 + 3] < Mid.probeOffsets[i * 16 + j * 2 + 1]) {
                    this.bounding_box[i * 4 + 3] = Mid.probeOffsets[i * 16 + j * 2 + 1];
                }
            }
        }
    }

    /**
     * Resets per-race state; the life level carries over when GameDisplay.phase is 7.
     */
    public final void start(final int x, final int y, final int startAngle, final int startSpeed) {
        // Pixel coordinates become 16.16, so x 10 is stored as 10 << 16 = 655360. lastPosition
        // gets the same value, so a collision on the first update restores the start point.
        this.lastPosition[0] = (PlayerVehicle.position[0] = x << 16);
        this.lastPosition[1] = (PlayerVehicle.position[1] = y << 16);
        PlayerVehicle.effectProbe = -1;
        PlayerVehicle.angle = startAngle;
        this.lastAngle = startAngle;
        PlayerVehicle.speed = startSpeed;
        this.bounceSteps = 0;
        this.state = 0;
        PlayerVehicle.slideFactor = 0;
        PlayerVehicle.driftAngle = 0;
        this.drifting = false;
        PlayerVehicle.spinTimer = 0;
        if (GameDisplay.phase != 7) {
            PlayerVehicle.life = 1000;
        }
        PlayerVehicle.hitTimer = 0;
        PlayerVehicle.coinCount = 0;
        PlayerVehicle.itemSlots = new int[15];
        // Lets the next draw call drawCar once more and lets drawEffects run again.
        PlayerVehicle.carDrawn = false;
        // Default tuning: acceleration 24, slide and drift rates 1, spin step 1, and power 32,
        // which makes maxSpeed 384 * 32 / 32 = 384.
        setTuning(0, 24);
        setTuning(1, 1);
        setTuning(2, 1);
        setTuning(3, 1);
        setTuning(4, 32);
        PlayerVehicle.stuckCount = 0;
        for (int k = 0; k < 20; ++k) {
            PlayerVehicle.positionHistory[k] = 0;
        }
        PlayerVehicle.historyRestoreIndex = 0;
        PlayerVehicle.historyWriteIndex = 0;
    }

    public static PlayerVehicle getInstance() {
        if (PlayerVehicle.instance == null) {
            PlayerVehicle.instance = new PlayerVehicle();
        }
        return PlayerVehicle.instance;
    }

    /**
     * State 5 is a spin that setState cannot leave; only update ends it, returning to state 1 when
     * spinTimer runs out.
     */
    public final void setState(final int state) {
        if (this.state != 5) {
            this.state = state;
            if (state == 5) {
                // Movement during the spin follows spinAngle, the starting heading folded into
                // 0-359, while angle keeps rotating for display.
                PlayerVehicle.spinAngle = (PlayerVehicle.angle + 360) % 360;
                // A spin started by a drift already has spinTimer of at least 20, so it gets 60 (30
                // updates at 2 each); otherwise 40 (20 updates).
                if (PlayerVehicle.spinTimer >= 20) {
                    PlayerVehicle.spinTimer = 60;
                } else {
                    PlayerVehicle.spinTimer = 40;
                }
                PlayerVehicle.slideFactor = 0;
                // The spin turns 30 degrees times steering per update, so steering must not be 0.
                if (this.steering == 0) {
                    this.steering = 1;
                }
            }
        }
    }

    /**
     * Limits speed to ±maxSpeed; with maxSpeed 384, -500 becomes -384 and 200 stays 200.
     */
    private static void clampSpeed(final int value) {
        PlayerVehicle.speed = Math.max(-PlayerVehicle.maxSpeed, Math.min(value, PlayerVehicle.maxSpeed));
    }

    /**
     * Ignored during a spin, so the direction set when the spin began is kept until update ends
     * it.
     */
    public final void setSteering(final int rate, final int direction) {
        if (this.state != 5) {
            this.steering = direction;
            PlayerVehicle.turnRate = rate;
        }
    }

    public final void update() {
        // Count down the timers of the active item slots
        for (int i = 0; i < 5; ++i) {
            // An active slot's low byte drops by one per update, and when it would reach 0 only
            // the active bit is cleared. A slot set to 200 therefore stays active for exactly 200
            // updates.
            if ((PlayerVehicle.itemSlots[i * 3 + 2] & 65536) == 65536) {
                final int countdown;
                if ((countdown = (PlayerVehicle.itemSlots[i * 3 + 2] & 255) - 1) == 0) {
                    PlayerVehicle.itemSlots[i * 3 + 2] &= -65537;
                } else {
                    PlayerVehicle.itemSlots[i * 3 + 2] = ((PlayerVehicle.itemSlots[i * 3 + 2] & -256) | countdown);
                }
            }
        }
        // Saved before turning so onCollision can compare sectors or put the heading back.
        this.lastAngle = PlayerVehicle.angle;
        if (this.state != 5) {
            if (this.state == 1 || this.state == 3 || this.state == 2) {
                if (this.steering == 0) {
                    // In states 1-3 without steering, the drift angle left from earlier turning
                    // keeps rotating the heading. With steering, the heading turns by turnRate:
                    // angle 10, turnRate 30 and steering -1 give (370 - 30) % 360 = 340. State 0
                    // does not turn.
                    PlayerVehicle.angle = (PlayerVehicle.angle + 360 + PlayerVehicle.driftAngle) % 360;
                } else {
                    PlayerVehicle.angle = (PlayerVehicle.angle + 360 + PlayerVehicle.turnRate * this.steering) % 360;
                }
            } else if (this.state == 4) {
                // Reversing (state 4) turns the opposite way for the same steering.
                PlayerVehicle.angle = (PlayerVehicle.angle + 360 - PlayerVehicle.turnRate * this.steering) % 360;
            }
            // Snap towards the nearest right angle when not steering
            if (PlayerVehicle.driftAngle == 0 && this.steering == 0) {
                // Applies only within angleStep of a right angle and moves at most 5 degrees per
                // update; min(5, |d|) * |d| / d is that step with the sign of d. For example, 82
                // goes to 87 then 90. 352 goes to 357, then 360, which is folded to 0.
                if (PlayerVehicle.angle != 90 && PlayerVehicle.angle > 90 - PlayerVehicle.angleStep && PlayerVehicle.angle < 90 + PlayerVehicle.angleStep) {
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
            // A spin turns 30 degrees per update, whatever turnRate holds.
            PlayerVehicle.angle = (PlayerVehicle.angle + 360 + 30 * this.steering) % 360;
        }
        // Position before this update's movement, which onCollision restores.
        this.lastPosition[0] = PlayerVehicle.position[0];
        this.lastPosition[1] = PlayerVehicle.position[1];
        int angle = PlayerVehicle.angle;
        if (this.state == 5) {
            angle = PlayerVehicle.spinAngle;
        }
        // Each step adds speed times the sine, or the negated cosine, scaled by << 11 >>
        // GameDisplay.shiftAmount, to the 16.16 position. Because the cosine is negated, a heading
        // with positive cosine moves toward smaller y.
        PlayerVehicle.position[0] = (int)(PlayerVehicle.position[0] + (PlayerVehicle.speed * GameDisplay.sin(angle) << 11 >> GameDisplay.shiftAmount));
        PlayerVehicle.position[1] = (int)(PlayerVehicle.position[1] + (PlayerVehicle.speed * -GameDisplay.cos(angle) << 11 >> GameDisplay.shiftAmount));
        if (this.bounceSteps > 0) {
            --this.bounceSteps;
            // For the four updates after onCollision sets bounceSteps, the car also moves at half
            // maxSpeed (192 when maxSpeed is 384). That push is perpendicular to the heading, on
            // the side given by bounceDirection.
            PlayerVehicle.position[0] = (int)(PlayerVehicle.position[0] + ((PlayerVehicle.maxSpeed >> 1) * GameDisplay.sin(angle + 90 * this.bounceDirection) << 11 >> GameDisplay.shiftAmount));
            PlayerVehicle.position[1] = (int)(PlayerVehicle.position[1] + ((PlayerVehicle.maxSpeed >> 1) * -GameDisplay.cos(angle + 90 * this.bounceDirection) << 11 >> GameDisplay.shiftAmount));
        }
        int slideAngle = 0;
        // With steering -1 or negative driftAngle, a forward-moving car slides toward angle + 90.
        // Otherwise, steering 1 or positive driftAngle slides it toward angle + 270. Reversing swaps
        // the side, and steering 0 with driftAngle 0 gives no slide.
        if (this.steering != -1 && PlayerVehicle.driftAngle >= 0) {
            if (this.steering == 1 || PlayerVehicle.driftAngle > 0) {
                if (PlayerVehicle.speed > 0) {
                    slideAngle = (angle + 270) % 360;
                } else if (PlayerVehicle.speed < 0) {
                    slideAngle = (angle + 90) % 360;
                }
                // The extra shift of 6 divides by 64, so the sideways step is slideFactor/64 of
                // the forward step: at the cap of 64 the car slides as far as it advances. With
                // speed 0 the product is 0 and nothing moves.
                PlayerVehicle.position[1] = (int)(PlayerVehicle.position[1] + (PlayerVehicle.speed * PlayerVehicle.slideFactor * -GameDisplay.cos(slideAngle) << 11 >> GameDisplay.shiftAmount + 6));
                PlayerVehicle.position[0] = (int)(PlayerVehicle.position[0] + (PlayerVehicle.speed * PlayerVehicle.slideFactor * GameDisplay.sin(slideAngle) << 11 >> GameDisplay.shiftAmount + 6));
            }
        } else {
            if (PlayerVehicle.speed > 0) {
                slideAngle = (angle + 90) % 360;
            } else if (PlayerVehicle.speed < 0) {
                slideAngle = (angle + 270) % 360;
            }
            PlayerVehicle.position[1] = (int)(PlayerVehicle.position[1] + (PlayerVehicle.speed * PlayerVehicle.slideFactor * -GameDisplay.cos(slideAngle) << 11 >> GameDisplay.shiftAmount + 6));
            PlayerVehicle.position[0] = (int)(PlayerVehicle.position[0] + (PlayerVehicle.speed * PlayerVehicle.slideFactor * GameDisplay.sin(slideAngle) << 11 >> GameDisplay.shiftAmount + 6));
        }
        // Per state: 0 stops; 1 adds acceleration up to maxSpeed; 2 brakes by twice acceleration down to 0; 3
        // holds 192 with a forced turn rate of 30; 4 reverses down to -96; 5 halves speed each
        // update (384, 192, 96).
        switch (this.state) {
            case 0: {
                PlayerVehicle.speed = 0;
                break;
            }
            case 1: {
                PlayerVehicle.speed = Math.min(PlayerVehicle.maxSpeed, PlayerVehicle.speed + PlayerVehicle.acceleration);
                break;
            }
            case 2: {
                PlayerVehicle.speed = Math.max(0, PlayerVehicle.speed - (PlayerVehicle.acceleration << 1));
                break;
            }
            case 3: {
                // Steering is forced nonzero at rate 30 on every update, so state 3 keeps
                // circling. setSteering accepts it because the state is not 5.
                PlayerVehicle.speed = 192;
                if (this.steering == 0) {
                    this.steering = 1;
                }
                this.setSteering(30, this.steering);
                break;
            }
            case 4: {
                PlayerVehicle.speed = Math.max(-96, PlayerVehicle.speed - (PlayerVehicle.acceleration << 1));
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
            // A drift needs full speed (or state 3) plus a hard turn: driftAngle beyond ±22 or
            // slideFactor above 32.
            this.drifting = ((PlayerVehicle.speed == PlayerVehicle.maxSpeed || this.state == 3) && (PlayerVehicle.driftAngle > 22 || PlayerVehicle.driftAngle < -22 || PlayerVehicle.slideFactor > 32));
            if (this.drifting) {
                // Rises by spinTimerStep (1 by default), so 20 consecutive drifting updates start
                // a spin; any non-drifting update resets it to 0.
                PlayerVehicle.spinTimer += PlayerVehicle.spinTimerStep;
                if (PlayerVehicle.spinTimer >= 20) {
                    // spinTimer is now at least 20, so setState gives the spin 60.
                    this.setState(5);
                } else {
                    this.updateDrift();
                }
            } else {
                PlayerVehicle.spinTimer = 0;
                this.updateDrift();
            }
        } else {
            PlayerVehicle.spinTimer -= 2;
            this.drifting = false;
            // With state 5, updateDrift takes its decay branch, easing slideFactor and driftAngle
            // toward 0 during the spin.
            this.updateDrift();
            if (PlayerVehicle.spinTimer <= 0) {
                // The state is changed directly because setState cannot leave 5. It is changed
                // before setSteering, which would otherwise be ignored; that call then clears
                // steering and turnRate.
                this.state = 1;
                this.setSteering(0, 0);
            }
        }
        // Hit timer set by triggerCrash; isCrashing is true while it is nonzero.
        if (PlayerVehicle.hitTimer > 0) {
            --PlayerVehicle.hitTimer;
        }
    }

    /**
     * Selector 0 is acceleration, 1 slideRate, 2 driftRate, 3 spinTimerStep and 4 enginePower; other selectors
     * do nothing.
     */
    public static void setTuning(final int selector, final int value) {
        switch (selector) {
            case 0: {
                PlayerVehicle.acceleration = value;
                return;
            }
            case 1: {
                PlayerVehicle.slideRate = value;
                return;
            }
            case 2: {
                PlayerVehicle.driftRate = value;
                return;
            }
            case 3: {
                PlayerVehicle.spinTimerStep = value;
                return;
            }
            case 4: {
                PlayerVehicle.enginePower = value;
                // Scales 384 by enginePower / 32, so 16 gives 192 and 40 gives 480. The result
                // caps acceleration in state 1, clampSpeed and the bounce push.
                PlayerVehicle.maxSpeed = 384 * enginePower / 32;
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
        // Drift and slide restart from 0 after any collision.
        PlayerVehicle.driftAngle = 0;
        PlayerVehicle.slideFactor = 0;

        // (a + 15) % 360 / 30 rounds a heading to one of twelve 30-degree sectors: 40 gives 1, 50
        // gives 2 and 345 gives 0. If steering moved the heading into another sector this step,
        // the turn is kept. The car is then pushed by the old sector's Mid.carOffsets pair, in
        // pixels shifted to 16.16.
        if ((this.lastAngle + 15) % 360 / 30 != (PlayerVehicle.angle + 15) % 360 / 30 && this.steering != 0) {
            final int sector = (this.lastAngle + 15) % 360 / 30;

            // The push goes one way when steering and speed share a sign, and the other way
            // otherwise.
            if ((this.steering == 1 && PlayerVehicle.speed > 0) || (this.steering == -1 && PlayerVehicle.speed < 0)) {
                PlayerVehicle.position[0] += Mid.carOffsets[sector * 2] << 16;
                PlayerVehicle.position[1] += Mid.carOffsets[sector * 2 + 1] << 16;
            } else {
                PlayerVehicle.position[0] -= Mid.carOffsets[sector * 2] << 16;
                PlayerVehicle.position[1] -= Mid.carOffsets[sector * 2 + 1] << 16;
            }
            // Outside state 3 this also ends any running effect.
            if (this.state != 3) {
                PlayerVehicle.effectProbe = -1;
            }
        } else {
            // Otherwise the turn is undone and the car rebounds, unless effectProbe is one of the
            // listed values for that direction.
            PlayerVehicle.turnRate = 0;
            PlayerVehicle.angle = this.lastAngle;
            this.steering = 0;

            // When reversing, speed is negated unless effectProbe is 0, 1 or 2. When moving
            // forward, unless effectProbe is 3, 4 or 5, a speed of 128 or more reverses at half
            // (384 becomes -192) and lower speeds reverse fully (100 becomes -100). clampSpeed
            // keeps the result within ±maxSpeed.
            if (PlayerVehicle.speed < 0) {
                if (PlayerVehicle.effectProbe != 0 && PlayerVehicle.effectProbe != 2 && PlayerVehicle.effectProbe != 1) {
                    clampSpeed(-PlayerVehicle.speed);
                }
            } else if (PlayerVehicle.effectProbe != 3 && PlayerVehicle.effectProbe != 5 && PlayerVehicle.effectProbe != 4) {
                if (PlayerVehicle.speed >> 7 > 0) {
                    clampSpeed(-PlayerVehicle.speed >> 1);
                } else {
                    clampSpeed(-PlayerVehicle.speed);
                }
            }
        }

        // Probes 3, 6 and 0 and probes 4, 7 and 1 start four bounce updates on opposite sides. The
        // side also depends on the sign of speed after any reversal above.
        if (PlayerVehicle.effectProbe == 3 || PlayerVehicle.effectProbe == 6 || PlayerVehicle.effectProbe == 0) {
            this.bounceSteps = 4;
            this.bounceDirection = ((PlayerVehicle.speed > 0) ? -1 : 1);
        }

        if (PlayerVehicle.effectProbe == 4 || PlayerVehicle.effectProbe == 7 || PlayerVehicle.effectProbe == 1) {
            this.bounceSteps = 4;
            this.bounceDirection = ((PlayerVehicle.speed > 0) ? 1 : -1);
        }
    }

    /**
     * While steering and not spinning, driftAngle grows by driftRate up to ±45 and slideFactor grows
     * by slideRate up to 64. Otherwise slideFactor drops by 2, and driftAngle returns toward 0 by 5
     * (12, 7, 2, 0).
     */
    private void updateDrift() {
        final int maxDrift = 45;
        final int maxSlide = 64;
        if (this.state != 5 && this.steering != 0) {
            // With driftRate 1 and steering -1, driftAngle drops by 1 per update until it reaches
            // -45.
            PlayerVehicle.driftAngle = Math.min(maxDrift, Math.max(-maxDrift, PlayerVehicle.driftAngle + this.steering * PlayerVehicle.driftRate));
            PlayerVehicle.slideFactor = Math.min(maxSlide, PlayerVehicle.slideFactor + PlayerVehicle.slideRate);
        } else {
            if (PlayerVehicle.slideFactor > 0) {
                PlayerVehicle.slideFactor = Math.max(0, PlayerVehicle.slideFactor - 2);
            }
            if (PlayerVehicle.driftAngle > 0) {
                PlayerVehicle.driftAngle = Math.max(0, PlayerVehicle.driftAngle - 5);
                return;
            }
            if (PlayerVehicle.driftAngle < 0) {
                PlayerVehicle.driftAngle = Math.min(0, PlayerVehicle.driftAngle + 5);
                return;
            }
        }
    }

    public final void drawCar(final Graphics graphics) {
        // The drawn heading includes driftAngle.
        final int angle = (PlayerVehicle.angle + 360 + PlayerVehicle.driftAngle) % 360;
        // angle / 15 picks the sector: 270 gives index 18 and frame 3. 270 also lies in 195-345,
        // so transform 2 is used.
        PlayerVehicle.frame = PlayerVehicle.spriteFrames[angle / PlayerVehicle.angleStep];
        int transform = 0;
        if (angle >= 195 && angle <= 345) {
            transform = 2;
        }
        // The camera-relative 16.16 difference is shifted down to pixels, and y is drawn 64 pixels
        // lower.
        final int screenX = PlayerVehicle.position[0] - GameDisplay.cameraPos[0] >> 16;
        final int screenY = (PlayerVehicle.position[1] - GameDisplay.cameraPos[1] >> 16) + 64;

        // Each call records the car in the trail ring and advances trailIndex, which then points
        // at the oldest of the three records.
        PlayerVehicle.trailPositions[PlayerVehicle.trailIndex][0] = PlayerVehicle.position[0];
        PlayerVehicle.trailPositions[PlayerVehicle.trailIndex][1] = PlayerVehicle.position[1];
        PlayerVehicle.trailPositions[PlayerVehicle.trailIndex][2] = PlayerVehicle.frame;
        PlayerVehicle.trailPositions[PlayerVehicle.trailIndex][3] = transform;
        PlayerVehicle.trailIndex = (PlayerVehicle.trailIndex + 1) % PlayerVehicle.trailLength;

        // The car blinks while the timer runs
        if (PlayerVehicle.hitTimer <= 0 || PlayerVehicle.hitTimer % 2 == 0 || GameDisplay.messageActive == 1) {
            // Trail of earlier positions while item slot 0 is active
            if (hasItem(0) && !hasItem(1)) {
                // Draws the two oldest records, oldest first with palette 2 then palette 1,
                // beneath the car drawn next with palette 0. The newest record is the car itself.
                for (int i = 0; i < PlayerVehicle.trailLength - 1; ++i) {
                    final int index = (PlayerVehicle.trailIndex + i) % PlayerVehicle.trailLength;
                    final int trailX = PlayerVehicle.trailPositions[index][0] - GameDisplay.cameraPos[0] >> 16;
                    final int trailY = (PlayerVehicle.trailPositions[index][1] - GameDisplay.cameraPos[1] >> 16) + 64;
                    GameDisplay.carSprite.setPalette(2 - i);
                    // Same condition as in draw: these currentStage values select sequences offset by
                    // 7.
                    if (GameDisplay.currentStage >= 7 && GameDisplay.currentStage != 10 && GameDisplay.currentStage != 8) {
                        GameDisplay.carSprite.drawAnimation(graphics, 7 + PlayerVehicle.trailPositions[index][2], GameDisplay.frameTime, trailX, trailY, PlayerVehicle.trailPositions[index][3], true);
                    } else {
                        GameDisplay.carSprite.drawAnimation(graphics, PlayerVehicle.trailPositions[index][2], GameDisplay.frameTime, trailX, trailY, PlayerVehicle.trailPositions[index][3], true);
                    }
                }
            }
            GameDisplay.carSprite.setPalette(0);
            if (GameDisplay.currentStage >= 7 && GameDisplay.currentStage != 10 && GameDisplay.currentStage != 8) {
                GameDisplay.carSprite.drawAnimation(graphics, PlayerVehicle.frame + 7, GameDisplay.frameTime, screenX, screenY, transform, true);
                return;
            }
            GameDisplay.carSprite.drawAnimation(graphics, PlayerVehicle.frame, GameDisplay.frameTime, screenX, screenY, transform, true);
        }
    }

    public static void drawEffects(final Graphics graphics) {
        // Runs only until draw has drawn the car once after start, since draw then sets carDrawn.
        if (!PlayerVehicle.carDrawn) {
            final int drawAngle = (PlayerVehicle.angle + 360 + PlayerVehicle.driftAngle) % 360;
            final int screenX = PlayerVehicle.position[0] - GameDisplay.cameraPos[0] >> 16;
            final int screenY = (PlayerVehicle.position[1] - GameDisplay.cameraPos[1] >> 16) + 64;
            if (PlayerVehicle.effectProbe != -1) {
                // (angle / 15 + 1) % 24 >> 1 is a rounded 30-degree sector 0-11. Times 16 selects
                // its Mid.probeOffsets block, and effectProbe * 2 selects a point. E.g. angle 100 with
                // effectProbe 2 gives 7 >> 1 = 3, so 48 + 4 = 52.
                final int point = ((drawAngle / PlayerVehicle.angleStep + 1) % 24 >> 1 << 4) + (PlayerVehicle.effectProbe << 1);
                // Time elapsed since startEffect drives both expiry checks. Animation 1 also plays
                // sequence 0 at the probe point beside the car.
                if (PlayerVehicle.effectAnimation == 1 && !GameDisplay.crashSprites.isExpired(0, (int) (GameDisplay.frameTime - PlayerVehicle.startTime))) {
                    GameDisplay.crashSprites.drawAnimation(graphics, 0, GameDisplay.frameTime - PlayerVehicle.startTime, screenX + Mid.probeOffsets[point], screenY + Mid.probeOffsets[point + 1], 0, false);
                }
                if (!GameDisplay.crashSprites.isExpired(PlayerVehicle.effectAnimation, (int) (GameDisplay.frameTime - PlayerVehicle.startTime))) {
                    GameDisplay.crashSprites.drawAnimation(graphics, PlayerVehicle.effectAnimation, GameDisplay.frameTime - PlayerVehicle.startTime, screenX, screenY, 0, false);
                    return;
                }
                // Once the sequence has expired, effectProbe returns to -1 and isEffectActive
                // turns false.
                PlayerVehicle.effectProbe = -1;
            }
        }
    }

    public final void draw(final Graphics graphics) {
        // Resets effectAnimation to 0 on every call.
        PlayerVehicle.effectAnimation = 0;
        // drawCar, with its trail and blinking, runs only on the first draw after start.
        if (!PlayerVehicle.carDrawn) {
            drawCar(graphics);
            PlayerVehicle.carDrawn = true;
        }
        final int drawAngle = (PlayerVehicle.angle + 360 + PlayerVehicle.driftAngle) % 360;
        PlayerVehicle.frame = PlayerVehicle.spriteFrames[drawAngle / PlayerVehicle.angleStep];
        int transform = 0;
        // Here transform 2 covers every heading above 180, unlike drawCar's 195-345 range.
        if (drawAngle > 180) {
            transform = 2;
        }
        final int screenX = PlayerVehicle.position[0] - GameDisplay.cameraPos[0] >> 16;
        final int screenY = (PlayerVehicle.position[1] - GameDisplay.cameraPos[1] >> 16) + 64;
        int baseFrame = 86;
        // The same stage condition as in drawCar moves the base frame from 86 to 93.
        if (GameDisplay.currentStage >= 7 && GameDisplay.currentStage != 10 && GameDisplay.currentStage != 8) {
            baseFrame += 7;
        }
        // Layers three images at the car position: the base frame plus the sector frame, frame 84,
        // and animation 29 plus the sector frame.
        GameDisplay.carSprite.drawFrame(graphics, baseFrame + PlayerVehicle.frame, screenX, screenY, transform);
        GameDisplay.carSprite.drawFrame(graphics, 84, screenX, screenY, transform);
        GameDisplay.carSprite.drawAnimation(graphics, 29 + PlayerVehicle.frame, GameDisplay.frameTime, screenX, screenY, transform, true);
    }

    /**
     * During a spin, returns spinAngle, the direction of travel, rather than the rotating angle.
     */
    public final int getHeading() {
        if (this.state != 5) {
            return PlayerVehicle.angle;
        }
        return PlayerVehicle.spinAngle;
    }

    /**
     * Outside a spin, adds driftAngle to match what drawCar shows; during a spin, returns the
     * rotating angle alone.
     */
    public final int displayAngle() {
        if (this.state != 5) {
            return (PlayerVehicle.angle + 360 + PlayerVehicle.driftAngle) % 360;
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
        // Kept within 0-20, so 18 plus 5 gives 20.
        PlayerVehicle.coinCount = Math.min(20, Math.max(0, PlayerVehicle.coinCount + coins));
    }

    public static int getLife() {
        return PlayerVehicle.life;
    }

    public static void addLife(final int amount) {
        // Decreases are ignored while the hit timer runs, and the level stays within 0-1000.
        if (PlayerVehicle.hitTimer != 0 && amount < 0) {
            return;
        }
        PlayerVehicle.life = Math.min(1000, Math.max(0, PlayerVehicle.life + amount));
    }

    public static void triggerCrash() {
        if (PlayerVehicle.hitTimer == 0) {
            // Starts only when no hit timer is running, so repeated hits do not extend it. It
            // lasts 16 updates when the stage mode is 4, and 30 otherwise.
            PlayerVehicle.hitTimer = ((GameDisplay.stageModes[GameDisplay.currentStage] == 4) ? 16 : 30);
        }
    }

    public static boolean isCrashing() {
        return PlayerVehicle.hitTimer != 0;
    }

    public final void setItemSlot(final int slot, final int x, final int y) {
        // Slots 0 and 1 exclude each other: setting one clears the other's flag word.
        if (slot == 0 && hasItem(1)) {
            clearItemSlot(1);
        } else if (slot == 1 && hasItem(0)) {
            clearItemSlot(0);
        }
        PlayerVehicle.itemSlots[slot * 3] = x;
        PlayerVehicle.itemSlots[slot * 3 + 1] = y;
        // Other slots become active with a countdown of 100 updates under mode flag 4, else 200.
        // Slot 2 gets no flag and adds 250 life instead.
        if (slot != 2) {
            if (GameDisplay.stageModes[GameDisplay.currentStage] == 4) {
                PlayerVehicle.itemSlots[slot * 3 + 2] |= 65536;
                PlayerVehicle.itemSlots[slot * 3 + 2] |= 100;
            } else {
                PlayerVehicle.itemSlots[slot * 3 + 2] |= 65536;
                PlayerVehicle.itemSlots[slot * 3 + 2] |= 200;
            }
        }
        if (slot == 2) {
            addLife(250);
        }
    }

    public static boolean hasItem(final int slot) {
        // Checks the active bit for 0-5 and returns false for any other slot.
        if (slot >= 0 && slot <= 5) {
            return (PlayerVehicle.itemSlots[slot * 3 + 2] & 65536) != 0x0;
        }
        return false;
    }

    private static void clearItemSlot(final int slot) {
        // Zeroes only the flag word; the slot's x and y stay.
        PlayerVehicle.itemSlots[slot * 3 + 2] = 0;
    }

    /**
     * effect becomes effectProbe (-1 means none) and animation the sequence index; startTime is the
     * animation's time base.
     */
    public static void startEffect(final int animation, final int effect) {
        PlayerVehicle.effectProbe = effect;
        PlayerVehicle.effectAnimation = animation;
        PlayerVehicle.startTime = GameDisplay.frameTime;
    }

    public static boolean isEffectActive() {
        // True from a startEffect call with an effect other than -1, until drawEffects sees the
        // animation expire, onCollision clears it, or start runs.
        return PlayerVehicle.effectProbe != -1;
    }

    public static void clearTrail() {
        // Zeroes all three records; drawCar then overwrites one per call.
        for (int i = 0; i < PlayerVehicle.trailLength; ++i) {
            for (int j = 0; j < 4; ++j) {
                PlayerVehicle.trailPositions[i][j] = 0;
            }
        }
    }
}
