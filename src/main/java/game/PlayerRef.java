/*
 * Holds the player's whole state in static fields, shared with GameWorld and LevelObjects, and
 * advances it once per tick through update(). update() first turns the fixed-point position into
 * pixel and tile coordinates. It then switches the movement mode (air, ground, platform, attached)
 * and feeds keys into the state machine, or auto-walks chuck. Last it applies velocity, friction
 * and gravity and adds 50 to the animation clock. draw() maps the current state to an animation
 * index and draws the current sheet at a camera-relative position. loadSprites() must run before
 * draw(), since it picks the sheet and the character's size and jump values from the current
 * terrain.
 */
package game;

import javax.microedition.lcdui.Graphics;

// The player character. Chuck, lem and rover share one state machine and
// differ only in sprite, size and jump/run values.
public final class PlayerRef {
    /**
     * When true, updateMovement skips both the wall bounce and the "blocked cell above" landing
     * refusal; every tick in moveMode 1 or 4 clears it.
     */
    public static boolean passThrough = false;
    /**
     * Sheet of the active character, assigned only by selectCharacter; draw dereferences it, so it
     * must be set first.
     */
    public static SpriteSheet sprite;
    public static SpriteSheet lemSprite;
    public static SpriteSheet chuckSprite;
    public static SpriteSheet roverSprite;
    public static SpriteSheet effectSprite;
    // 0 = chuck, 1 = lem, 2 = rover
    public static byte character = 0;
    // world position, fixed point (pixel << 8)
    public static int fixedX;
    /**
     * fixedY is the feet line, since effects spawn half a height above it and y grows downward
     * (jumps use negative velY).
     */
    public static int fixedY;
    /**
     * Multiplier with 10 fractional bits applied wherever a velocity moves a position, including
     * ridingOffset.
     */
    public static int frameDelta = 1489;
    /**
     * Only honoured for chuck; while set, update skips handleInput entirely.
     */
    public static boolean autoWalk = false;
    /**
     * Pixel copies of fixedX and fixedY, refreshed at the start of each non-delayed update, so
     * they lag the fixed values moved later in the same tick.
     */
    public static int posX;
    public static int posY;
    /**
     * 32-pixel cells; rows 0 to 7 exist in cellData, and lookups clamp or reject other rows.
     */
    public static int tileColumn;
    public static int tileRow;
    public static int cellId;
    /**
     * Pixels below the top of the current cell, 0 to 31 for non-negative posY.
     */
    public static int tileOffsetY;
    public static int prevPixelX;
    public static int prevPixelY;
    public static int prevTileCol;
    /**
     * Terrain flag of the feet cell. 0 or less means no ground, 3 is treated as a wall, and flags
     * above 3 other than 5 halve acceleration and use a fixed friction step.
     */
    public static byte tileFlag = 0;
    public static byte prevTileFlag = 0;
    /**
     * Flag at head height, read only while rising (moveMode 0, state 0); applyPhysics ends the
     * rise when it exceeds 2.
     */
    public static byte headFlag = 0;
    /**
     * 0 airborne, 1 and 4 on the ground, 2 riding a platform, 3 attached to an object, and 6
     * switches to airborne on the next movement step.
     */
    public static int moveMode = 1;
    /**
     * Compared each tick so modeTicks restarts at 0 on a mode change.
     */
    public static int prevMoveMode = moveMode;
    /**
     * State machine index. Examples from the code are 0 rising, 1 falling, 2 standing, 4 running,
     * 6 hurt on the ground, 8 aiming, 9 ducking, 17 knocked back or dying and 18 finishing the
     * level.
     */
    public static int state = 0;
    /**
     * draw compares the two to detect a turn; prevFacingLeft is updated only at the end of draw.
     */
    public static boolean facingLeft = false;
    public static boolean prevFacingLeft = false;
    /**
     * Fixed-point units per tick before frameDelta scaling; positive velY moves down.
     */
    public static int velX = 0;
    public static int velY = 0;
    /**
     * Added to velY each tick while falling or rising; a value of 0 switches handleInput to free
     * vertical movement.
     */
    public static int gravity = 400;
    /**
     * 400 / 8 = 50, used only in state 16.
     */
    public static int lowGravity = gravity / 8;
    /**
     * Shift amounts: each tick a velocity loses one eighth of itself (v >> 3).
     */
    public static int dampY = 3;
    public static int dampX = 3;
    /**
     * Ground acceleration in state 4 up to maxSpeed, halved on flags above 3 other than 5; also
     * the vertical step when gravity is 0.
     */
    public static int accel = 200;
    public static int slideSpeed = 200;
    public static int maxSpeed = 1300;
    /**
     * jumpSpeed, bigJumpSpeed, minJumpVelX and maxRunSpeed are overwritten by selectCharacter from
     * the base, lem or rover sets below.
     */
    public static int jumpSpeed = 3700;
    public static int bigJumpSpeed = 7400;
    /**
     * Any jump raises a smaller horizontal speed to this value in the facing direction.
     */
    public static int minJumpVelX = 600;
    /**
     * maxRunSpeed and runAccel steer the player in the air states 0, 1 and 16; running on the
     * ground uses maxSpeed and accel instead.
     */
    public static int maxRunSpeed = 1500;
    public static int runAccel = 200;
    /**
     * Subtracted from velY every tick the jump key stays held while rising, so a longer hold gives
     * a higher jump.
     */
    public static int jumpHoldBoost = 200;
    public static int baseJumpSpeed = 3700;
    /**
     * 3700 * 2 = 7400.
     */
    public static int baseBigJumpSpeed = baseJumpSpeed * 2;
    public static int baseMinJumpVelX = 600;
    public static int baseMaxRunSpeed = 1500;
    // rover and lem values in percent of chuck's
    public static int roverPercent = 65;
    public static int lemPercent = 90;
    /**
     * Computed once at class init with integer truncation: 3700 * 90 / 100 = 3330, big jump 6660,
     * minimum kick 540, run cap 1350.
     */
    public static int lemJumpSpeed = baseJumpSpeed * lemPercent / 100;
    public static int lemBigJumpSpeed = baseBigJumpSpeed * lemPercent / 100;
    public static int lemMinJumpVelX = baseMinJumpVelX * lemPercent / 100;
    public static int lemMaxRunSpeed = baseMaxRunSpeed * lemPercent / 100;
    public static int slideDelay = 500;
    public static int moveCounter = 0;
    /**
     * Rover values: 3700 * 65 / 100 = 2405, big jump 4810, minimum kick 390, run cap 975.
     */
    public static int roverJumpSpeed = baseJumpSpeed * roverPercent / 100;
    public static int roverBigJumpSpeed = baseBigJumpSpeed * roverPercent / 100;
    public static int roverMinJumpVelX = baseMinJumpVelX * roverPercent / 100;
    public static int roverMaxRunSpeed = baseMaxRunSpeed * roverPercent / 100;
    /**
     * Index passed to drawAnimation; prevAnim detects a change so the clock restarts at the first
     * frame.
     */
    public static int anim;
    public static int prevAnim;
    /**
     * Advanced by 50 per update; it is the time argument of drawAnimation and also times the hurt
     * wait in state 6.
     */
    public static int animTime;
    /**
     * Aim position between 0 and aimRange, moved in steps while in state 8 and turned into an aim
     * frame by draw.
     */
    public static int aimPos = 0;
    /**
     * In state 8, draws animation 8 instead of an aim frame.
     */
    public static boolean climbing = false;
    public static int aimRange = 400;
    /**
     * Platform index returned by findLandingPlatform, or -1; ridingOffset is the landing x in
     * fixed point, advanced by the scaled velX in states 2 and 4.
     */
    public static int ridingObject = -1;
    public static int ridingOffset;
    /**
     * moveMode 3 ends as soon as this is negative.
     */
    public static int attachedObject = -1;
    public static int linkOffset;
    public static int comboCount = 0;
    /**
     * respawn decrements this on every call.
     */
    public static int lives = 3;
    public static int score;
    // coins of this level (at most 99)
    public static int coins;
    // set when the player kills an enemy
    public static boolean killedEnemy;
    // score that the high-score table highlights
    public static int highlightedScore;
    /**
     * Chuck can fire only while this is positive; fireProjectile decrements it for him.
     */
    public static int ammo;
    /**
     * Fixed point, 5120 >> 8 = 20 pixels; respawn also puts fixedY at 5120.
     */
    public static int spawnX = 5120;
    public static int markerX;
    public static int markerY;
    public static long levelStartTime;
    /**
     * countPickups reads three entries per group, so groups 0 to 20 fit (group 20 reads 60 to 62).
     */
    public static byte[] pickupFlags = new byte[64];
    /**
     * Grows by 50 each tick fire does not happen and resets to 0 on a shot; chuck needs more than
     * 1000.
     */
    public static long fireTimer = 0L;
    /**
     * halfWidth is 16, taken from the initial width; it drives the left-edge stop and the
     * screen-edge check.
     */
    public static int width = 32;
    public static int halfWidth = width >> 1;
    /**
     * Feet-to-top height in pixels; ducking sets 39 and release restores the character's height.
     */
    public static int height = 62;
    public static int halfHeight = 31;
    /**
     * When protectionTimer reaches 0, update clears invincible and turns a pending effect into
     * shielded.
     */
    public static boolean shielded;
    public static boolean invincible;
    public static boolean effectPending;
    /**
     * Makes bounce and doJump use bigJumpSpeed; damage and resetFlags clear it.
     */
    public static boolean bigJump = false;
    /**
     * Counts down by 50 per update.
     */
    public static int protectionTimer = 0;
    /**
     * Lem may fire only while this is true; damage and resetFlags clear it.
     */
    public static boolean canFire = false;
    /**
     * While positive, update skips the tile refresh and the physics step.
     */
    public static int delayTimer = 0;
    /**
     * Set by finishLevel to one row below the current one plus 10 pixels.
     */
    public static int targetY;
    /**
     * Terrain ids that select lem; isLemTerrain scans them in order.
     */
    public static byte[] lemTerrains = {1, 3, 5, 8, 11, 12, 14, 17};
    /**
     * Loop flag for drawAnimation. Non-looping states clear it, and animResult keeps the value
     * drawAnimation returned last.
     */
    public static boolean animLoop;
    public static int animResult;
    /**
     * Counts ticks spent in the current moveMode.
     */
    public static int modeTicks;
    /**
     * Set by fatal damage; it keeps state 17 from landing, so the player falls until respawn.
     */
    public static boolean dying;

    static {
        // Animations loop until a state clears this flag.
        animLoop = true;
        animResult = 0;
        dying = false;
    }

    /**
     * Preloads all three sheet files, builds each SpriteSheet and evicts that file's bytes from
     * the loader right after. selectCharacter then picks one for GameWorld.currentTerrain, so the
     * terrain must be set before this call.
     */
    public static void loadSprites() {
        String[] names = {"chuck.aej", "lem.aej", "rover.aej"};
        ResourceLoader.getInstance().preload(names);

        chuckSprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("chuck.aej"), -1, false);
        ResourceLoader.getInstance().evict("chuck.aej");
        lemSprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("lem.aej"), -1, false);
        ResourceLoader.getInstance().evict("lem.aej");
        roverSprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("rover.aej"), -1, false);
        ResourceLoader.getInstance().evict("rover.aej");

        selectCharacter();
    }

    /**
     * Returns true on the first match; an empty table would give false.
     */
    public static boolean isLemTerrain() {
        for (int i = 0; i < lemTerrains.length; i++) {
            if (GameWorld.currentTerrain == lemTerrains[i])
                return true;
        }
        return false;
    }

    /**
     * Terrain ids 2, 6, 9 and 13 select the rover.
     */
    public static boolean isRoverTerrain() {
        return GameWorld.currentTerrain == 2 || GameWorld.currentTerrain == 6
                || GameWorld.currentTerrain == 9 || GameWorld.currentTerrain == 13;
    }

    /**
     * Lem is tested first, then the rover; any other terrain id, for example 0, 4 or 7, falls back
     * to chuck. Only width and height change here, not halfWidth or halfHeight.
     */
    private static void selectCharacter() {
        if (isLemTerrain()) {
            // lem
            character = 1;
            sprite = lemSprite;
            height = 51;
            width = 21;
            jumpSpeed = lemJumpSpeed;
            bigJumpSpeed = lemBigJumpSpeed;
            minJumpVelX = lemMinJumpVelX;
            maxRunSpeed = lemMaxRunSpeed;
        } else if (isRoverTerrain()) {
            // rover
            character = 2;
            sprite = roverSprite;
            height = 25;
            width = 31;
            jumpSpeed = roverJumpSpeed;
            bigJumpSpeed = roverBigJumpSpeed;
            minJumpVelX = roverMinJumpVelX;
            maxRunSpeed = roverMaxRunSpeed;
        } else {
            // chuck (default)
            character = 0;
            sprite = chuckSprite;
            height = 62;
            width = 32;
            jumpSpeed = baseJumpSpeed;
            bigJumpSpeed = baseBigJumpSpeed;
            minJumpVelX = baseMinJumpVelX;
            maxRunSpeed = baseMaxRunSpeed;
        }
    }

    /**
     * States with no case here, such as 3, 13 or 17, keep the previous animation and clock.
     */
    public static void draw(Graphics graphics) {
        switch (state) {
            case 0:
                anim = 1;
                break;
            case 1:
                anim = 10;
                animTime = 0;
                break;
            case 2:
                // A projectile aged 1 to 350 shows animation 5 at a fixed clock of 400. Otherwise
                // animation 3 plays until its duration times 20 less 50, then animation 4 holds.
                if (LevelObjects.projectileAge != 0 && LevelObjects.projectileAge <= 350) {
                    anim = 5;
                    animTime = 400;
                } else if (anim == 4) {
                    anim = 4;
                } else if (anim == 3 && animTime >= sprite.getAnimationDuration(3) * 20 - 50) {
                    // run animation finished -> idle
                    anim = 4;
                    animTime = 0;
                } else {
                    anim = 3;
                }
                break;
            case 4:
            case 11:
                // Running loops animation 5, but a turn starts animation 2, which keeps playing
                // until its clock reaches 150.
                if (Math.abs(velX) > 1000) {
                    if (anim != 2 || animTime >= 3 * 50) {
                        animLoop = true;
                        anim = 5;
                    }
                } else {
                    if (anim != 2 || animTime >= 3 * 50) {
                        animLoop = true;
                        anim = 5;
                    }
                }
                if (prevFacingLeft != facingLeft) {
                    anim = 2; // turning around
                }
                break;
            case 6:
                anim = 6;
                animLoop = false;
                break;
            case 7:
                anim = 9;
                break;
            // Aim frames, with the default aimRange of 400: under 100 gives 240 (or 120 when
            // grabState is 1), under 200 gives 240, under 300 gives 360 and the rest 480. Facing
            // left mirrors this, so 480 becomes 120.
            case 8: {
                if (climbing) {
                    anim = 8;
                    break;
                }
                // pick the aim frame from the aim position
                if (Math.abs(aimPos) < aimRange / 4)
                    animTime = (LevelObjects.grabState != 1 ? 240 : 120);
                else if (Math.abs(aimPos) < aimRange / 2)
                    animTime = 240;
                else if (Math.abs(aimPos) < aimRange - aimRange / 4)
                    animTime = 360;
                else
                    animTime = 480;
                if (facingLeft) animTime = 600 - animTime;
                anim = 7;
                // Setting prevAnim here keeps the change check below from zeroing the chosen frame
                // time.
                prevAnim = 7;
                break;
            }
            case 9:
                anim = 15;
                animLoop = false;
                break;
            case 10:
                animLoop = false;
                anim = 12;
                break;
            case 12:
                animLoop = false;
                anim = 14;
                break;
            case 14:
                anim = 17;
                break;
            case 15:
                anim = 18;
                animLoop = false;
                break;
            case 16:
                anim = 20;
                break;
            case 18:
                anim = 13;
                animLoop = false;
                break;
            default:
                break;
        }

        // A new animation restarts its clock at 0, so every switch plays from its first frame.
        if (anim != prevAnim) {
            prevAnim = anim;
            animTime = 0;
        }
        // Stored after the switch, so a turn is seen only in the draw right after facingLeft
        // changes.
        prevFacingLeft = facingLeft;

        // Transform 2 mirrors the sprite for left-facing.
        if (facingLeft)
            animResult = sprite.drawAnimation(graphics, anim, animTime, (posX - GameWorld.cameraX) + GameWorld.screenOffsetX, posY + GameWorld.groundLine, 2, animLoop);
        else
            animResult = sprite.drawAnimation(graphics, anim, animTime, (posX - GameWorld.cameraX) + GameWorld.screenOffsetX, posY + GameWorld.groundLine, 0, animLoop);
        // The sprite is drawn at posX - cameraX + screenOffsetX and posY + groundLine.
        if (GameWorld.debugDraw)
            GameWorld.drawDebugOverlay(graphics);
    }

    /**
     * The order matters: the tile refresh reads the position that the last physics step produced,
     * updateMovement and input act on those tile flags, physics then moves the fixed position, and
     * the clock advances last.
     */
    public static void update() {
        // no tile or physics update while the hurt cooldown runs
        if (delayTimer <= 0) {
            updateTilePosition();
        }

        // updateMovement runs even during the delay, using the tile values from the last refresh.
        updateMovement();

        if (character == 0 && autoWalk) {
            // chuck walks on his own until he reaches this x position
            if (fixedX >= 120 * 256) {
                GameWorld.rightHeld = false;
                state = 2;
                autoWalk = false;
            }
        } else {
            handleInput();
        }

        if (delayTimer <= 0) {
            applyPhysics();
        }

        advanceAnim();

        // When the timer runs out, a pending effect becomes shielded exactly once.
        if (protectionTimer > 0) {
            // Same 50 step as the animation clock.
            protectionTimer -= 50;
        } else {
            invincible = false;
            if (effectPending) {
                shielded = true;
                effectPending = false;
            }
        }

        if (GameWorld.debugDraw) {
            GameWorld.setDebugBox(-halfWidth - 5, halfWidth + 1, 6, -height + 18);
        }
    }

    public static void advanceAnim() {
        animTime += 50;
    }

    /**
     * Runs the mode switch only when neither paused nor in debug mode; otherwise moveMode is
     * forced to 0.
     */
    private static void updateMovement() {
        if (!LevelObjects.paused && !LevelObjects.debugMode) {
            if (moveMode != prevMoveMode) {
                modeTicks = 0;
                prevMoveMode = moveMode;
            } else {
                modeTicks++;
            }

            switch (moveMode) {
                case 0: { // airborne
                    // Only falling (1), lem's airborne fire (16) and a non-fatal knockback (17)
                    // can land; a rising jump passes through cells.
                    if (state != 1 && state != 16 && (state != 17 || dying)) {
                        break;
                    }
                    // A solid feet cell is accepted depending on the previous flag: always from an
                    // empty cell (0 or less), from flag 1 or less unless the cell's GameWorld
                    // flags are 2, and from up to 3 when they are 2.
                    if (tileFlag > 0 && (prevTileFlag <= 1 && GameWorld.getCellFlags(GameWorld.cellIndex) != 2
                            || prevTileFlag <= 3 && GameWorld.getCellFlags(GameWorld.cellIndex) == 2 || prevTileFlag <= 0)) {
                        // flag of the cell above the one we landed in
                        int aboveFlag = 0;
                        // Row 0 has no cell above, so aboveFlag stays 0 there. The length check keeps the
                        // index inside cellData.
                        if (tileRow - 1 >= 0 && tileColumn + (tileRow - 1) * GameWorld.rowStride < GameWorld.cellData.length) {
                            aboveFlag = GameWorld.tileFlagTable[GameWorld.cellData[tileColumn + (tileRow - 1) * GameWorld.rowStride] & 0x7F];
                            // After a previous flag of 1 the test is inverted. A filled cell above
                            // allows the landing (aboveFlag 0) and an empty one blocks it (aboveFlag 3).
                            if (prevTileFlag == 1 && aboveFlag > 0)
                                aboveFlag = 0;
                            else if (prevTileFlag == 1)
                                aboveFlag = 3;
                        }
                        // A blocked cell above refuses the landing, so the player keeps falling
                        // through.
                        if (aboveFlag >= 3 && !passThrough) {
                            break;
                        }
                        // Under the bottom row while falling, every character except the rover
                        // takes a fatal hit. The rover is pushed up 8192 fixed units (32 pixels)
                        // to row 7 and LevelObjects.bonusTime grows by 115000.
                        if (tileRow >= 8 && tileOffsetY > 0 && velY > 0) {
                            // landed below the bottom row
                            if (character != 2) {
                                damage(2);
                                break;
                            }
                            tileRow = 7;
                            velY = 0;
                            fixedY -= 8192;
                            LevelObjects.bonusTime += 115000;
                        }
                        LevelObjects.lastHitTime = 0L;
                        moveMode = 1;
                        // A bounce from damage leaves state 17 with dying false. Touching ground
                        // here turns it into state 6.
                        if (state == 17) {
                            velY = 0;
                            state = 6;
                            animTime = 0;
                        } else {
                            state = 2;
                        }
                        velY = 0;
                        // Snap to the cell top: posY 205 has offset 13, so fixedY drops by 13 << 8
                        // = 3328 and posY becomes 192, row 6.
                        fixedY -= tileOffsetY << 8;
                        posY = fixedY >> 8;
                        tileRow = posY / 32;
                        tileOffsetY = 0;
                        break;
                    }

                    // landing on top of a platform
                    int platform;
                    // ridingOffset keeps hitX in fixed point. moveMode 2 then re-finds the target every
                    // tick.
                    if ((platform = LevelObjects.findLandingPlatform()) >= 0) {
                        ridingObject = platform;
                        ridingOffset = LevelObjects.hitX << 8;
                        moveMode = 2;
                        if (state == 17) {
                            velY = 0;
                            state = 6;
                            animTime = 0;
                        } else {
                            state = 2;
                        }
                        fixedY = LevelObjects.hitY << 8;
                        posY = fixedY >> 8;
                        velY = 0;
                        LevelObjects.lastHitTime = 0L;
                    }
                    break;
                }
                case 1:
                case 4:
                    // Dropping past groundLine + fallLimit counts as a fatal fall.
                    if ((!LevelObjects.paused || LevelObjects.debugMode)
                            && posY >= GameWorld.groundLine + GameWorld.fallLimit) {
                        // fell off the bottom
                        damage(2);
                    }
                    passThrough = false;

                    // No ground under the feet starts a fall.
                    if (tileFlag <= 0) {
                        moveMode = 0;
                        state = 1;
                    }
                    // Only downward speed is cancelled; upward speed from a jump started this tick
                    // is kept.
                    if (velY > 0)
                        velY = 0;
                    break;

                case 2: { // riding on a platform
                    int platform;
                    // Once no platform is found under the feet, the player stands in ground mode.
                    if ((platform = LevelObjects.findLandingPlatform()) < 0) {
                        moveMode = 1;
                        state = 2;
                        break;
                    }
                    ridingObject = platform;
                    break;
                }

                case 3:
                    if (attachedObject < 0) {
                        moveMode = 0;
                        state = 1;
                    }
                    break;

                // A one-tick hand-off into the air.
                case 6:
                    moveMode = 0;
                    state = 1;
                    break;

                default:
                    break;
            }

            // ran into a wall tile: put back at the edge and bounce
            if (tileColumn != prevTileCol && tileFlag == 3 && prevTileFlag != 3 && state != 2 && !passThrough) {
                // Moving right from column 4 into 5 puts the player at pixel 4 * 32 + 31 = 159;
                // moving left from 5 into 4 puts it at 161. Clearing tileFlag makes the rest of
                // the tick and the next prevTileFlag treat the cell as empty.
                fixedX = (tileColumn > prevTileCol ? (prevTileCol + 1) * 32 - 1 : prevTileCol * 32 + 1) << 8;
                posX = fixedX >> 8;
                tileColumn = posX / 32;
                velX = -velX;
                tileFlag = 0;
            }
            return;
        }
        moveMode = 0;
    }

    /**
     * Returns the terrain flag of a cell, or 0 if the row is outside 0..7.
     */
    public static byte tileFlagAt(int col, int row) {
        // The column is not range-checked, so col + row * rowStride must stay inside cellData.
        if (row >= 0 && row < 8) {
            int tileId = GameWorld.cellData[col + row * GameWorld.rowStride] & 0x7f;
            return GameWorld.tileFlagTable[tileId];
        }
        return 0;
    }

    /**
     * Refreshes the pixel and tile coordinates from the fixed position and reads the feet and head
     * flags. The previous pixel, column and flag are saved first for the wall and landing tests.
     */
    private static void updateTilePosition() {
        prevPixelX = posX;
        prevPixelY = posY;

        posX = fixedX >> 8;
        posY = fixedY >> 8;

        prevTileCol = tileColumn;
        tileColumn = posX / 32;
        // Integer division truncates toward zero, so posY -1 to -31 still gives tileRow 0.
        // tileRow only goes negative from -32 pixels up.
        tileRow = posY / 32;
        // For example, posY 205 gives row 6 and offset 13.
        tileOffsetY = posY % 32;

        if (tileRow < 0) {
            cellId = 0;
        } else {
            // clamp to the bottom row
            int row = tileRow >= 8 ? 7 : tileRow;
            // Rows 8 and below read row 7; a negative row uses cell id 0.
            cellId = GameWorld.cellData[tileColumn + row * GameWorld.rowStride] & 0x7f;
        }

        // prevTileFlag must be saved before the new lookup; the landing and wall tests compare the
        // two.
        prevTileFlag = tileFlag;
        tileFlag = GameWorld.tileFlagTable[cellId];

        // Head lookup while rising: posY 200 with height 62 reads row (200 - 62) / 32 = 4.
        if (moveMode == 0 && state == 0) {
            headFlag = tileFlagAt(tileColumn, (posY - height) / 32);
            // A feet flag of 3, 4 or above 5 forces headFlag to 3, which ends the rise in
            // applyPhysics.
            if (tileFlag < 3 || tileFlag == 5) {
                return;
            }
            headFlag = 3;
        } else {
            headFlag = 0;
        }
    }

    /**
     * Player gets hit. 0/1 bounce the player, 2/3 kill.
     */
    public static void damage(int damageType) {
        // Ignored while already in hurt state 6, so repeated hits in that state do nothing.
        if (state == 6)
            return;

        canFire = false;
        bigJump = false;
        // Clearing delayTimer lets update resume the tile and physics steps at once.
        delayTimer = 0;

        if (damageType == 1) {
            // height << 7 is half the height in fixed point: 62 << 7 = 7936, or 31 pixels. Effects
            // therefore appear mid-body above fixedY.
            LevelObjects.spawnEffect(3, fixedX, fixedY - (height << 7));
        } else if (damageType == 2) {
            LevelObjects.spawnEffect(5, fixedX, fixedY - (height << 7));
        } else if (damageType == 3) {
            LevelObjects.spawnEffect(0, fixedX, fixedY - (height << 7));
        }

        // Type 0 spawns no effect but bounces like 1; any type other than 0 to 3 only clears the
        // flags above.
        switch (damageType) {
            case 0:
            case 1:
                // In the air the hit knocks the player up at jumpSpeed and any velX below 800,
                // including a leftward one, becomes 800.
                if (moveMode == 0) {
                    velY = -jumpSpeed;
                    if (velX < 800)
                        velX = 800;
                    state = 17;
                    return;
                }
                // On the ground the player enters state 6, and applyPhysics respawns once the
                // clock passes 3000.
                animTime = 0;
                state = 6;
                return;

            case 2:
            case 3:
                // Fatal types mark dying, which stops landing; applyPhysics respawns once tileRow
                // exceeds 11 or, in a ground mode, once the clock passes 3000.
                state = 17;
                dying = true;
                break;

            default:
                break;
        }
    }

    /**
     * Costs one life with no check for zero and puts the player standing at the spawn point:
     * fixedX = spawnX and fixedY = 5120 (20 pixels).
     */
    public static void respawn() {
        resetFlags();
        dying = false;
        lives--;
        GameWorld.needsRedraw = true;
        velY = 0;
        velX = 0;
        tileColumn = 0;
        tileRow = 0;
        moveMode = 1;
        state = 2;
        fixedX = spawnX;
        fixedY = 5120;
        posX = fixedX >> 8;
        GameWorld.reset();
        GameWorld.resetPlayer();
        // Position and motion are assigned again after resetPlayer, so these are the values in
        // place for the second reset and restart.
        velY = 0;
        velX = 0;
        tileRow = 0;
        moveMode = 1;
        state = 2;
        fixedX = spawnX;
        posX = fixedX >> 8;
        fixedY = 5120;
        GameWorld.reset();
        GameWorld.restart();
        // Restarts frame timing from the current time after the world restart.
        GameWorld.frameStartMs = System.currentTimeMillis();
    }

    /**
     * Applies gravity, acceleration and friction and moves the player.
     */
    private static void applyPhysics() {
        // States share the movement code after the switch; only velocity changes differ per state.
        switch (state) {
            case 0:
                // Once velY stops being negative the rise is over and state 1 takes over.
                if (velY >= 0) {
                    state = 1;
                } else if (headFlag > 2) {
                    // hit the ceiling
                    state = 1;
                    velY = 0;
                }
                // fall through to gravity
            case 1:
                if (!LevelObjects.paused && !LevelObjects.debugMode) {
                    // tileRow 8 or more with offset above 13 means posY of at least 270 while
                    // falling, which is fatal.
                    if (tileRow >= 8 && tileOffsetY > 13 && velY > 0) {
                        damage(2);
                    }
                }
                // States 0 and 1 both reach this line, since state 0 falls through.
                velY += gravity;
                break;

            case 2:
                // On non-icy flags standing halves velX each tick: 1000, 500, 250.
                if (tileFlag <= 3 || tileFlag == 5) {
                    velX -= velX >> 1;
                }
                if (moveMode == 2) {
                    // The moved distance is cut to whole pixels: velX 1300 gives 1890 >> 8 = 7, so
                    // ridingOffset grows by 7 << 8 = 1792.
                    ridingOffset += velX * frameDelta >> 10 >> 8 << 8;
                }
                break;

            case 4:
                if (facingLeft) {
                    // Ground speed is capped by maxSpeed, the same for every character.
                    if (velX > -maxSpeed) {
                        if (tileFlag > 3 && tileFlag != 5)
                            velX += -(accel >> 1);
                        else
                            velX += -accel;
                    }
                } else {
                    if (velX < maxSpeed) {
                        if (tileFlag > 3 && tileFlag != 5)
                            velX += accel >> 1;
                        else
                            velX += accel;
                    }
                }
                if (moveMode == 2) {
                    ridingOffset += velX * frameDelta >> 10 >> 8 << 8;
                }
                break;

            case 6:
            case 17:
                // Knocked back or dying in the air, the player falls until tileRow exceeds 11.
                if (moveMode == 0) {
                    velY += gravity;
                    // tileRow above 11 means posY 384 or more.
                    if (tileRow > 11) {
                        respawn();
                    }
                } else {
                    // 3000 is 60 updates of 50.
                    if (animTime > 3000) {
                        respawn();
                    }
                }
                break;

            case 7:
                // The slide starts once moveCounter reaches 500, which takes 16 ticks of 32 (512).
                moveCounter += 32;
                if (moveCounter < slideDelay) {
                    velX = 0;
                } else {
                    if (facingLeft)
                        velX = -slideSpeed;
                    else
                        velX = slideSpeed;
                }
                break;

            case 10:
                // When the last sprite.drawAnimation returns -1, the non-looping throw animation has ended,
                // and only then is the projectile fired.
                if (animResult == -1) {
                    state = 14;
                    animResult = 0;
                    fireProjectile();
                    animTime = 0;
                }
                break;

            case 12:
                // State 12 is the jump windup: when its non-looping animation ends, the jump
                // starts and looping is restored.
                if (animResult == -1) {
                    animLoop = true;
                    doJump();
                }
                break;

            case 13:
                if (animResult == -1) {
                    animLoop = true;
                    doJump();
                }
                break;

            case 14:
                // After the throw animation, the player stands again.
                if (animResult == -1) {
                    state = 2;
                    animTime = 0;
                    animResult = 0;
                }
                break;

            case 16:
                // Lem's airborne fire state is fatal from row 7 at offset above 13 (posY 238 and
                // more), one row higher than state 1.
                if (tileRow >= 7 && tileOffsetY > 13 && velY > 0) {
                    damage(2);
                }
                // lowGravity lets lem hang while firing in the air.
                velY += lowGravity;
                break;

            default:
                break;
        }

        // left edge of the level
        if (facingLeft && posX - halfWidth <= 0) {
            velX = 0;
        }

        // Velocity is scaled by frameDelta/1024, about 1.45, before it moves fixedX. velX 1300 moves
        // 1300 * 1489 >> 10 = 1890 fixed units, about 7.4 pixels.
        fixedX += velX * frameDelta >> 10;

        // The column at the new x is blocked when its row above has a flag over 1 and the feet row
        // a flag over 0. At row 0 the row above is -1, for which tileFlagAt returns 0, so no block
        // happens there.
        if (tileFlagAt((fixedX >> 8) / 32, tileRow - 1) > 1 && tileFlagAt((fixedX >> 8) / 32, tileRow) > 0) {
            // blocked: undo the horizontal move
            fixedX -= velX * frameDelta >> 10;
        }

        // Fixed friction here: 20 * 1489 >> 10 = 29 is taken toward zero each tick, and speeds
        // under 8 stop.
        if (tileFlag > 3 && tileFlag != 5) {
            if (Math.abs(velX) < 8) {
                velX = 0;
            } else if (velX > 0) {
                velX = velX - (20 * frameDelta >> 10);
            } else {
                velX = velX + (20 * frameDelta >> 10);
            }
        } else {
            // Proportional friction: velX 1300 loses 1300 >> 3 = 162 and becomes 1138.
            velX = velX - (velX >> dampX);
        }

        // The extra 2 toward zero makes small speeds decay, since positive values under 8 lose
        // nothing to the shift above.
        if (velX > 0) {
            velX -= 2;
        } else if (velX < 0) {
            velX += 2;
        }

        fixedY += velY * frameDelta >> 10;
        // With gravity 400 a fall settles at velY 2800: 2800 + 400 = 3200, less 3200 >> 3 = 400,
        // is 2800 again.
        velY -= velY >> dampY;
        // x stays between 0 and levelWidth - 10 pixels.
        if (fixedX < 0) {
            fixedX = 0;
        }
        if (fixedX >> 8 > GameWorld.levelWidth - 10) {
            fixedX = (GameWorld.levelWidth - 10) << 8;
        }
    }

    /**
     * Every character except the rover first enters windup state 12, whose animation must finish
     * before doJump runs; the rover jumps at once.
     */
    public static void jumpAction() {
        if (character != 2) {
            state = 12;
            return;
        }
        doJump();
    }

    public static void bounce() {
        state = 0;
        moveMode = 0;
        // With bigJump, chuck leaves at 7400 instead of 3700.
        velY = -(bigJump ? bigJumpSpeed : jumpSpeed);
        // ensure a minimum horizontal kick
        if (Math.abs(velX) < minJumpVelX) {
            velX = facingLeft ? -minJumpVelX : minJumpVelX;
        }
    }

    /**
     * Chuck standing still facing left leaves with velY -3700 and velX -600.
     */
    private static void doJump() {
        state = 0;
        moveMode = 0;
        velY = -(bigJump ? bigJumpSpeed : jumpSpeed);
        if (Math.abs(velX) < minJumpVelX) {
            velX = facingLeft ? -minJumpVelX : minJumpVelX;
        }
    }

    /**
     * Reads the keys and drives the state machine.
     */
    private static void handleInput() {
        // Maps held keys to velocity and state changes for the current state, then decides whether
        // a shot starts.
        switch (state) {
            case 0:
            case 1:
            case 16: {
                if (GameWorld.rightHeld || GameWorld.forwardHeld) {
                    // Turning in the air halves the speed before acceleration, so 1200 becomes 600
                    // and then 800.
                    if (facingLeft) {
                        facingLeft = false;
                        velX /= 2; // halve speed when turning
                    }
                    // The cap is checked before adding, so speed can end up to runAccel above
                    // maxRunSpeed.
                    if (velX < maxRunSpeed) {
                        velX += runAccel;
                    }
                    // While paused or in debug mode the player cannot leave the right edge of the
                    // screen.
                    if ((LevelObjects.paused || LevelObjects.debugMode)
                            && posX + halfWidth >= GameWorld.cameraX + GameWorld.screenWidth) {
                        velX = 0;
                    }
                } else if (GameWorld.backHeld) {
                    if (!facingLeft) {
                        facingLeft = true;
                        velX /= 2;
                    }
                    if (velX > -maxRunSpeed) {
                        velX -= runAccel;
                    }
                }

                // With no gravity, jump and down move the player vertically like the ground run,
                // and the break skips the jump boost below.
                if (gravity == 0) {
                    // no gravity: up/down move freely
                    if (GameWorld.jumpHeld) {
                        if (velY > -maxSpeed) {
                            if (tileFlag > 3 && tileFlag != 5) {
                                velY += -(accel >> 1);
                            } else {
                                velY += -accel;
                            }
                        }
                        break;
                    }
                    if (GameWorld.downHeld) {
                        if (velY < maxSpeed) {
                            if (tileFlag > 3 && tileFlag != 5) {
                                velY += accel >> 1;
                            } else {
                                velY += accel;
                            }
                        }
                        if ((LevelObjects.paused || LevelObjects.debugMode)
                                && posY + halfHeight >= GameWorld.groundLine + GameWorld.fallLimit) {
                            velY = 0;
                        }
                    }
                    break;
                }
                if (GameWorld.jumpHeld) {
                    if (!GameWorld.rightHeld && !GameWorld.backHeld) {
                        // Jump held with no direction either keeps adding runAccel in the facing
                        // direction or stops horizontal motion, depending on keepMomentum.
                        velX = GameWorld.keepMomentum ? (facingLeft ? velX - runAccel : velX + runAccel) : 0;
                    }
                    if (state == 0) {
                        velY -= jumpHoldBoost;
                    }
                }
                break;
            }

            // Standing states: a direction starts running and action starts a jump. The break
            // after action means down is ignored in that tick.
            case 2:
            case 15:
                if (GameWorld.rightHeld || GameWorld.forwardHeld) {
                    if (facingLeft)
                        facingLeft = false;
                    state = 4;
                } else if (GameWorld.backHeld) {
                    if (!facingLeft)
                        facingLeft = true;
                    state = 4;
                }
                if (GameWorld.actionPressed) {
                    jumpAction();
                    break;
                }
                if (GameWorld.downHeld) {
                    state = 9; // duck
                }
                break;

            // Releasing both directions returns to standing; action jumps from here. The moveMode
            // 0 set before jumpAction stays while a non-rover waits in state 12.
            case 4:
            case 7:
                if (GameWorld.rightHeld || GameWorld.forwardHeld) {
                    if (facingLeft)
                        facingLeft = false;
                } else if (GameWorld.backHeld) {
                    if (!facingLeft)
                        facingLeft = true;
                } else {
                    state = 2; // released: back to standing
                }
                if (GameWorld.actionPressed) {
                    state = 0;
                    moveMode = 0;
                    jumpAction();
                }
                break;

            // Right and back move aimPos by 50 within 0 to aimRange. With no key it drifts toward
            // a rest point: facing left it falls by 12 above 150 and rises by 6 below, facing
            // right the same around 250.
            case 8: { // aiming
                if (GameWorld.rightHeld) {
                    if (aimPos < aimRange)
                        aimPos += 50;
                } else if (GameWorld.backHeld) {
                    if (aimPos > 0)
                        aimPos -= 50;
                } else {
                    // drift back towards the middle
                    if (facingLeft && aimPos > (aimRange >> 1) - 50)
                        aimPos -= 12;
                    else if (!facingLeft && aimPos > (aimRange >> 1) + 50)
                        aimPos -= 12;
                    else
                        aimPos += 6;
                }
                break;
            }

            case 9: { // ducking
                // Ducking height is 39 (halfHeight 19). Release restores the standing height:
                // 62 for chuck, 51 for lem, 25 for the rover.
                height = 39;
                if (!GameWorld.downHeld) {
                    state = 2;
                    height = character == 1 ? 51 : character == 2 ? 25 : 62;
                }
                halfHeight = height >> 1;
                break;
            }

            default:
                break;
        }

        // lem fires when ready, chuck needs ammo and a cooldown
        if (!GameWorld.firePressed
                || (character != 1 || !canFire)
                        && (character != 0 || ammo <= 0 || fireTimer <= 1000L)) {
            // A shot needs fire pressed plus either lem with canFire, or chuck with ammo and
            // fireTimer over 1000, more than 20 ticks since his last shot. The rover never fires.
            fireTimer += 50L;
            return;
        }
        // Aiming fires at once, then moves the projectile down by the player's height plus 5 fixed
        // units.
        if (state == 8) {
            fireProjectile();
            LevelObjects.projectileY += height << 8;
            LevelObjects.projectileY += 5;
            return;
        }
        // On the ground chuck starts throw state 10, where applyPhysics fires when the animation
        // ends; lem enters state 15 and fires through tryFireAt.
        if (state == 2 || state == 4) {
            if (character == 0) {
                state = 10;
                animTime = 0;
                animResult = 0;
                return;
            }
            if (character == 1) {
                state = 15;
                animTime = 0;
                animResult = 0;
                return;
            }
        } else if (character == 1 && (state == 0 || state == 1)) {
            // Lem firing in the air enters state 16 with its lower gravity.
            state = 16;
            animTime = 0;
            animResult = 0;
            return;
        }
    }

    /** Spawns a projectile from the player position. */
    private static void fireProjectile() {
        // Only chuck spends ammo; lem and the rover fire without it.
        if (character == 0) {
            ammo--; // chuck uses up ammo
        }
        fireTimer = 0L;
        GameWorld.needsRedraw = true;
        // Starts one player width ahead in the facing direction, 18 pixels above the feet (36 for
        // lem), at 8 pixels (2048 fixed units) per step.
        LevelObjects.projectileX = !facingLeft ? fixedX + (width << 8) : fixedX - (width << 8);
        LevelObjects.projectileY = fixedY - (character == 1 ? 36 << 8 : 18 << 8);
        LevelObjects.lastTile = tileFlag;
        LevelObjects.projectileVelocity = facingLeft ? -8 * 256 : 8 * 256;
    }

    /** Counts the set flags of one group of three pickups. */
    public static int countPickups(int group) {
        int count = 0;

        // Group g reads indexes 3g to 3g + 2 and counts the non-zero ones, so the result is 0 to
        // 3.
        for (int k = 0; k < 3; ++k) {
            if (pickupFlags[group * 3 + k] != 0) {
                ++count;
            }
        }

        return count;
    }

    public static void finishLevel() {
        // For tileRow 5 this gives 6 * 32 + 10 = 202.
        targetY = (tileRow + 1) * 32 + 10;
        GameWorld.pendingCommand = 5;
        GameWorld.debugDraw = false;
        // State 18 plays non-looping animation 13 and is left unchanged by input and physics.
        state = 18;
        animTime = 0;
    }

    /**
     * Clears the per-life flags and the active projectile; respawn runs this first.
     */
    public static void resetFlags() {
        bigJump = false;
        canFire = false;
        invincible = false;
        GameWorld.debugDraw = false;
        LevelObjects.projectileX = -1;
        LevelObjects.projectileActive = false;
        delayTimer = 0;
        dying = false;
        autoWalk = false;
    }

    /**
     * Lem fires at targetX if facing it while in state 15.
     */
    public static boolean tryFireAt(int targetX) {
        // The target must lie on the side the player faces; an equal x never fires.
        if (character == 1 && (posX < targetX && !facingLeft || posX > targetX && facingLeft)
                && state == 15) {
            fireProjectile();
            return true;
        }
        return false;
    }
}
