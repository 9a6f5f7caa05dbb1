/*
 * Runs a level's objects from two packed byte arrays. Each four-byte entry in indexBytes gives an
 * object's cell, its type and a 13-bit offset into objectData, where that object's own fields
 * live. On each call, updateObjects re-sorts the entries by column and narrows a window to those
 * within 12 columns of the player. It then steps each windowed object by type against PlayerRef
 * and GameWorld, followed by the ten detached slots, the player's single shot and the effect list.
 * Three render passes draw the same window in layers, and two type 36 state changes happen only
 * while drawing.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class LevelObjects {

   /**
    * Ten detached slots for objects taken out of the index when killed or dropped. A negative x
    * marks a free slot, so all ten start free.
    */
   public static int[] slotFixedX = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public static int[] slotFixedY = new int[10];
   /**
    * Vertical speed in 24.8 units per tick, added to slotFixedY by updateSlot; negative values
    * move the slot up.
    */
   public static int[] slotVelocity = new int[10];
   /**
    * The object type copied in by spawnSlot. It picks the sprite in renderSlot and decides whether
    * updateSlot animates the slot in place or lets it fall.
    */
   public static int[] slotType = new int[10];
   // four bytes per object: column, row with the high offset bits, type, low offset bits
   public static byte[] indexBytes;
   /**
    * Inclusive bounds of the window of column-sorted entries near the player. Every per-tick
    * object loop walks only this range.
    */
   public static int firstVisible = 0;
   public static int lastVisible = 0;
   /**
    * Number of entries in use. The sort and the window growth never step past count - 1.
    */
   public static int count;
   /**
    * An entry's offset is built from five high bits and one low byte, so an object's fields can
    * start anywhere from 0 to 8191.
    */
   public static byte[] objectData;
   public static SpriteSheet enemySprite;
   public static SpriteSheet creatureSprite;
   /**
    * One timer for every spring. It runs from 0 to 2000 ms after a press, so springs pressed close
    * together share it.
    */
   public static int springTimer = 0;
   /**
    * Milliseconds into each slot's animation, advanced 50 per tick by updateSlot while the
    * animation has not ended.
    */
   public static int[] slotTimer = new int[10];
   public static boolean[] slotAnimEnded = new boolean[10];
   /**
    * gameTime of the latest spike shot. Type 17 drawing times its shot frame from it and resets it
    * to 0 when that animation reports its end.
    */
   public static long lastShotTime = 0L;
   /**
    * Animation clock for the grab and release phases of type 36, advanced 50 per tick. All such
    * creatures share this one value.
    */
   public static long grabberAnimTime = 0L;
   /**
    * Animation clock of a deployed type 35. It is reset to 0 when the object deploys and advanced
    * 50 per tick after that.
    */
   public static long hangTimer = 0L;
   /**
    * Size of the pushable box, read from powerup frame 10 by initObjectSizes.
    */
   public static int pushBoxHeight;
   public static int pushBoxWidth;
   /**
    * Cell size in pixels, set to 32 by initObjectSizes. Several formulas add 32 and subtract
    * cellSize, so those terms cancel at this value.
    */
   public static int cellSize;
   public static int projectileHeight;
   public static int projectileWidth;
   /**
    * Exit size from powerup frame 23. The height is 10 pixels taller than the frame.
    */
   public static int exitWidth;
   public static int exitHeight;
   public static SpriteSheet platformSprite;
   public static SpriteSheet effectSprite;
   public static SpriteSheet powerupSprite;
   public static SpriteSheet arrowSprite;
   /**
    * Set by findLandingPlatform: hitY is the platform's top in pixels and hitX is the player's
    * offset from its left edge.
    */
   public static int hitY;
   public static int hitX;
   /**
    * gameTime when the level clock started; updateTimer measures elapsed time from it.
    */
   public static long startTime;
   /**
    * Base level time in milliseconds, before bonusTime is added.
    */
   public static int timeLimit = 93000;
   /**
    * Limit, in remainingMs over 1024, below which updateTimer ends the run. At -3 the clock may
    * run about three seconds past zero.
    */
   public static int failThreshold = -3;
   public static boolean dirtyFlag = false;
   public static int remainingMs = 0;
   public static int remainingSec = 0;
   public static int remainingMin;
   /**
    * Extra milliseconds from type 32 pickups, 15000 each, added into the remaining time.
    */
   public static int bonusTime;
   public static boolean flagB = false;
   public static int initialLives = 3;
   public static boolean paused = false;
   public static boolean debugMode = false;
   /**
    * Set by resolvePlayerCollision when the player stomps a calm type 19. That type's update reads
    * it in the same call chain and then clears it.
    */
   public static boolean bounceRequested = false;
   /**
    * dataOffset of the type 19 being updated. It is set just before that object's collision check
    * so resolvePlayerCollision can read its countdown byte.
    */
   public static int bouncerDataOffset;
   /**
    * Shot x in 24.8 fixed point. Any negative value means there is no shot, so both -1 and a shot
    * that has moved left past 0 count as gone.
    */
   public static int projectileX = -1;
   public static int projectileY;
   // cleared with projectileX by PlayerRef.resetFlags
   public static boolean projectileActive;
   /**
    * Column and row of the shot on the previous tick. updateProjectile compares them so that a
    * tile stops the shot only when it enters a new column.
    */
   public static int prevShotRow;
   public static int prevShotColumn;
   public static int stuckCount;
   /**
    * Shot speed in 24.8 units per tick at frameDelta 1024; its sign sets the direction.
    */
   public static int projectileVelocity;
   /**
    * Tile flag under the shot on the last tick it was inside rows 1 to 7.
    */
   public static int lastTile;
   /**
    * Milliseconds the current shot has existed. updateObjects resets it to 0 on every tick with no
    * shot.
    */
   public static int projectileAge = 0;
   /**
    * Each kill within 3000 ms of the previous one raises this count, which picks the 5, 10, 25 or
    * 50 point award.
    */
   public static int comboCount;
   /**
    * Pixel offset for the scroll-based drawing used by pickup types 4 and 5.
    */
   public static int scrollOffset;
   /**
    * The rope released last. tryGrab refuses it unless the player is in state 1, and forgets it
    * once the player is in a state other than 0 or 1.
    */
   public static int lastGrabbed;
   public static int gripDistance;
   /**
    * dataOffset of the rope the player holds, or -1. Only one rope can be held at a time.
    */
   public static int grabbedRope;
   /**
    * Copy of the held rope's swing phase, refreshed on each tick by updateGrab.
    */
   public static int grabState;
   /**
    * One flag shared by all objects. It is set when the player comes near a type 35, and it
    * releases any type 2, 15 or 19 whose wait byte is set.
    */
   public static boolean deployed;
   /**
    * Used by type 17 to choose between its two spike heights.
    */
   public static Random random;
   // four ints per effect: x, y, remaining time, kind
   public static int[] effects;
   /**
    * Scratch position reused by types 1, 2 and 36 so they allocate no array per tick. Its contents
    * are only meaningful during one update.
    */
   public static int[] tmpPos;
   /**
    * gameTime of the latest kill, used for the combo window.
    */
   public static long lastHitTime;
   /**
    * True only while renderFrontObjects draws an entry, so an object's drawing can tell which pass
    * it is in.
    */
   public static boolean frontPass;
   // 16.16 fixed-point sine for 0..90 degrees
   public static final int[] sinTable;
   // 16.16 fixed-point cosine for 0..90 degrees
   public static final int[] cosTable;


   /**
    * Rebuilds an object's absolute 24.8 position from the 16-bit in-cell offsets in bytes 0–3 plus
    * its cell origin. Here y is measured from the top of the row (row × 32), not its bottom.
    * Example: column 3 with bytes 0x05 0x80 gives 1408 + (96 << 8) = 25984, which is 101.5 pixels.
    */
   private static int[] readObjectPosition(int dataOffset, int column, int row) {
      int[] position = new int[2];
      position[0] = (objectData[dataOffset + 0] & 255) << 8 | objectData[dataOffset + 1] & 255;
      position[0] += 32 * column << 8;
      position[1] = (objectData[dataOffset + 2] & 255) << 8 | objectData[dataOffset + 3] & 255;
      position[1] += 32 * row << 8;
      return position;
   }

   /**
    * Loads each sprite sheet only when its field is still null and keeps it for later levels. Each
    * call then sets palettes from the level and theme and recomputes object sizes, which needs
    * powerupSprite to be loaded first.
    */
   public static void loadLevelSprites(int level) {
      if(enemySprite == null) {
         enemySprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("en1.aej"), -1, false);
      }

      if(effectSprite == null) {
         effectSprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("fx.aej"), 10000, false);
      }

      // Levels 10 and up use palette 2, levels 4 to 9 palette 1 and lower levels palette 0. Level
      // 7, for example, gets palette 1.
      if(level >= 10) {
         effectSprite.setPalette(2);
      } else if(level >= 4) {
         effectSprite.setPalette(1);
      } else {
         effectSprite.setPalette(0);
      }

      if(powerupSprite == null) {
         powerupSprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("powerups.aej"), 0, false);
      }

      if(arrowSprite == null) {
         arrowSprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("arrowstuto.aej"), 0, false);
      }

      // Theme 0 gets platform palette 1 and every other theme palette 0; the sheet is the same
      // either way.
      switch(GameWorld.getThemeForLevel(level)) {
      case 0:
         if(platformSprite == null) {
            platformSprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("platform.aej"), 64, false);
         }

         platformSprite.setPalette(1);
         break;
      default:
         if(platformSprite == null) {
            platformSprite = new SpriteSheet(ResourceLoader.getInstance().getBytes("platform.aej"), 64, false);
         }

         platformSprite.setPalette(0);
      }

      initObjectSizes();
   }

   /**
    * Collision sizes are read from powerup frames: frame 10 for the box, frame 20 for the shot and
    * frame 23 for the exit.
    */
   private static void initObjectSizes() {
      pushBoxHeight = powerupSprite.getFrameHeight(10);
      pushBoxWidth = powerupSprite.getFrameWidth(10);
      cellSize = 32;
      projectileWidth = powerupSprite.getFrameWidth(20);
      projectileHeight = powerupSprite.getFrameHeight(20);
      exitWidth = powerupSprite.getFrameWidth(23);
      exitHeight = powerupSprite.getFrameHeight(23) + 10;
   }

   /**
    * Keeps indexBytes ordered by column around the player and moves firstVisible and lastVisible
    * onto the entries within 12 columns on either side. With the player in column 20, the window
    * covers entries with columns 8 to 32. Only entries inside the window are moved by the sort, so
    * entries outside it are taken as already in order.
    */
   public static void updateVisibleRange() {
      // With no entries, lastVisible becomes -1, so loops from firstVisible (0) to lastVisible run
      // zero times.
      if(indexBytes.length == 0) {
         lastVisible = -1;
         return;
      }

      // keep the visible entries sorted by column
      for(int index = firstVisible; index <= lastVisible; ++index) {
         // Insertion steps: each windowed entry sinks left past entries with a larger column.
         // Removed entries carry column 255, so they drift toward the end.
         for(int current = index; current > 0 && unsignedByte(indexBytes[current * 4]) < unsignedByte(indexBytes[(current - 1) * 4]); --current) {
            swapEntries(current, current - 1);
         }
      }

      // The mirror pass, walked from the right, pushes each windowed entry right past smaller
      // columns, so objects that moved either way reach their place.
      for(int index = lastVisible; index >= firstVisible; --index) {
         for(int current = index; current < count - 1 && unsignedByte(indexBytes[current * 4]) > unsignedByte(indexBytes[(current + 1) * 4]); ++current) {
            swapEntries(current, current + 1);
         }
      }

      // grow or shrink the range to the columns around the player
      while(true) {
         // The left edge moves one entry per loop. It grows while both the first entry and the one
         // before it are in range, and shrinks while both are out of range. It stops when the edge
         // entry is in range and its neighbour is not, or at either end of the list.
         boolean prevOutside = firstVisible <= 0 || unsignedByte(indexBytes[(firstVisible - 1) * 4 + 0]) < PlayerRef.tileColumn - 12;
         boolean firstInside = unsignedByte(indexBytes[firstVisible * 4 + 0]) >= PlayerRef.tileColumn - 12;
         if(firstInside && !prevOutside) {
            --firstVisible;
         } else if(!firstInside && prevOutside && firstVisible < count - 1) {
            ++firstVisible;
         } else {
            // Only after the left edge settles does the right edge get the same treatment against
            // column + 12. The method returns once the right edge cannot move.
            while(true) {
               boolean nextOutside = lastVisible + 1 >= count || unsignedByte(indexBytes[(lastVisible + 1) * 4 + 0]) > PlayerRef.tileColumn + 12;
               boolean lastInside = unsignedByte(indexBytes[lastVisible * 4 + 0]) <= PlayerRef.tileColumn + 12;
               if(lastInside && !nextOutside) {
                  ++lastVisible;
               } else if(!lastInside && nextOutside && lastVisible > 0) {
                  --lastVisible;
               } else {
                  return;
               }
            }
         }
      }
   }

   private static int unsignedByte(byte value) {
      return value & 255;
   }

   /**
    * Swaps two four-byte entries. objectData stays where it is, because each entry carries its own
    * offset into it.
    */
   public static void swapEntries(int first, int second) {
      byte column = indexBytes[first * 4 + 0];
      byte packed = indexBytes[first * 4 + 1];
      byte type = indexBytes[first * 4 + 2];
      byte offset = indexBytes[first * 4 + 3];
      indexBytes[first * 4 + 0] = indexBytes[second * 4 + 0];
      indexBytes[first * 4 + 1] = indexBytes[second * 4 + 1];
      indexBytes[first * 4 + 2] = indexBytes[second * 4 + 2];
      indexBytes[first * 4 + 3] = indexBytes[second * 4 + 3];
      indexBytes[second * 4 + 0] = column;
      indexBytes[second * 4 + 1] = packed;
      indexBytes[second * 4 + 2] = type;
      indexBytes[second * 4 + 3] = offset;
   }

   /**
    * Looks through the window for a platform of type 0, 10, 11 or 21 under the player and returns
    * its dataOffset, or -1. Width comes from byte 9 in cells, or is fixed at two cells for type
    * 21. A type 21 in row 0 is skipped, since that is where a fallen one is parked.
    */
   public static int findLandingPlatform() {
      for(int index = firstVisible; index <= lastVisible; ++index) {
         int type;
         if((type = indexBytes[index * 4 + 2] & 255) == 0 || type == 10 || type == 11 || type == 21) {
            int column = indexBytes[index * 4 + 0] & 255;
            int packed = indexBytes[index * 4 + 1] & 255;
            // The low five bits of the second byte are the high bits of the data offset, and the
            // top three bits are the row, so rows run from 0 to 7.
            int offsetHigh = packed << 27 >>> 27;
            int row = packed >>> 5;
            int dataOffset = indexBytes[index * 4 + 3] & 255 | offsetHigh << 8;
            int x = ((objectData[dataOffset + 0] & 255) << 8 | objectData[dataOffset + 1] & 255) + (32 * column << 8);
            int y = ((objectData[dataOffset + 2] & 255) << 8 | objectData[dataOffset + 3] & 255) + (32 * row << 8);
            int left = x >> 8;
            int top = y >> 8;
            int size;
            if(type == 21) {
               if(row == 0) {
                  continue;
               }

               size = 2;
            } else {
               size = objectData[dataOffset + 9] & 255;
            }

            // halfWidth is size × 16, so 2 × halfWidth is the full width in pixels; a three-cell
            // platform spans 96 pixels from its left edge.
            int halfWidth = size * 16;
            // Adding 32 here and subtracting cellSize below cancel while cellSize is 32, so the
            // test is against the platform's own top. The player's y must lie from 5 pixels above
            // it to 18 × frameDelta / 1024 pixels below it, which is 18 pixels at frameDelta 1024.
            top += 32;
            if(PlayerRef.posX <= left + 2 * halfWidth && PlayerRef.posX >= left && PlayerRef.posY >= top - cellSize - 5 && PlayerRef.posY <= top - cellSize + (18 * PlayerRef.frameDelta >> 10)) {
               hitY = top - cellSize;
               hitX = PlayerRef.posX - left;
               return dataOffset;
            }
         }
      }

      return -1;
   }

   /**
    * The window is recomputed first so every object step uses this tick's range. State 6 freezes
    * all objects, slots, the shot and the effects for the tick.
    */
   public static void updateObjects() {
      updateVisibleRange();
      if(PlayerRef.state == 6) {
         return;
      }

      for(int index = firstVisible; index <= lastVisible; ++index) {
         updateObject(index);
      }

      for(int slot = 0; slot < slotFixedX.length; ++slot) {
         if(slotFixedX[slot] >= 0) {
            updateSlot(slot);
         }
      }

      // projectileAge only counts while a shot exists.
      if(projectileX >= 0) {
         updateProjectile();
      } else {
         projectileAge = 0;
      }

      updateEffects();
   }

   /**
    * Back layer. Type 5, and type 4 outside character 1 (lem), are left to renderNearObjects so they can
    * be drawn in a later pass.
    */
   public static void renderObjects(Graphics g) {
      for(int index = firstVisible; index <= lastVisible; ++index) {
         boolean drawnLater = false;
         switch(indexBytes[index * 4 + 2] & 255) {
         case 4:
            if(PlayerRef.character != 1) {
               drawnLater = true;
            }
            break;
         case 5:
            drawnLater = true;
         }

         if(!drawnLater) {
            drawObject(g, index);
         }
      }

      // Slots and the shot come after the windowed objects, so they are drawn over them in this
      // layer.
      for(int slot = 0; slot < slotFixedX.length; ++slot) {
         if(slotFixedX[slot] >= 0) {
            renderSlot(g, slot);
         }
      }

      if(projectileX >= 0) {
         drawProjectile(g);
      }

   }

   /**
    * Draws only types 33 and 36, which renderObjects also draws. frontPass is set around each call
    * so the exit leaves out its frame 13 here.
    */
   public static void renderFrontObjects(Graphics g) {
      for(int index = firstVisible; index <= lastVisible; ++index) {
         boolean inFront;
         switch(indexBytes[index * 4 + 2] & 255) {
         case 33:
            inFront = true;
            break;
         case 36:
            inFront = true;
            break;
         default:
            continue;
         }

         // The flag is cleared right after the draw, so no other draw sees it set.
         frontPass = inFront;
         drawObject(g, index);
         frontPass = false;
      }

   }

   /**
    * Draws the types that renderObjects holds back, with an extra horizontal cull. The cell must
    * start between 32 pixels left of the camera and one pixel past the right edge of the screen.
    */
   public static void renderNearObjects(Graphics g) {
      for(int index = firstVisible; index <= lastVisible; ++index) {
         boolean drawnHere = false;
         switch(indexBytes[index * 4 + 2] & 255) {
         case 4:
            if(PlayerRef.character != 1) {
               drawnHere = true;
            }
            break;
         case 5:
            drawnHere = true;
         }

         int column;
         if(drawnHere && (column = indexBytes[index * 4 + 0] & 255) * 32 <= GameWorld.cameraX + GameWorld.screenWidth + 1 && column * 32 >= GameWorld.cameraX - 32) {
            drawObject(g, index);
         }
      }

   }

   /**
    * The animated slot types 1 and 2 draw on every tick until their timer passes 1420 ms, and type
    * 17 until its timer passes 1000 ms. After that, and always for falling types, a slot draws
    * only when gameTime % 150 is above 50, which makes it blink. At gameTime 1230 the remainder is
    * 30 and the slot is hidden; at 1290 it is 90 and the slot is drawn.
    */
   private static void renderSlot(Graphics g, int slot) {
      if((slotType[slot] == 17 || slotType[slot] == 2 || slotType[slot] == 1) && (slotType[slot] != 17 || slotTimer[slot] <= 1000) && slotTimer[slot] <= 1420 || GameWorld.gameTime % 150L > 50L) {
         SpriteSheet sprite;
         int frame;
         switch(slotType[slot]) {
         case 1:
         case 2:
            // In a slot, slotFixedX holds the x position and slotFixedY holds the y position, both in 24.8
            // fixed point. drawAnimation returning -1 marks the end of a non-looping animation,
            // and updateSlot frees the slot on the next tick.
            slotAnimEnded[slot] = enemySprite.drawAnimation(g, 18, slotTimer[slot], (slotFixedX[slot] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (slotFixedY[slot] >> 8) + GameWorld.screenOffsetY, 0, false) == -1;
            return;
         case 13:
            sprite = enemySprite;
            frame = 9;
            break;
         case 14:
         case 29:
            sprite = enemySprite;
            frame = 15;
            break;
         case 15:
            sprite = creatureSprite;
            frame = 0;
            break;
         case 16:
            sprite = creatureSprite;
            frame = 2;
            break;
         case 17:
            slotAnimEnded[slot] = enemySprite.drawAnimation(g, 19, slotTimer[slot], (slotFixedX[slot] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (slotFixedY[slot] >> 8) + GameWorld.screenOffsetY, 0, false) == -1;
            return;
         case 19:
            sprite = enemySprite;
            frame = 0;
            break;
         default:
            return;
         }

         // Falling slots loop their object's own frame on gameTime. Types with no case here are
         // not drawn.
         sprite.drawAnimation(g, frame, GameWorld.gameTime, (slotFixedX[slot] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (slotFixedY[slot] >> 8) + GameWorld.screenOffsetY, 0, true);
      }
   }

   /**
    * Animated types stay in place and advance their timer until renderSlot reports the end. All
    * other types fall under PlayerRef.gravity and free their slot once they are below the level
    * height.
    */
   private static void updateSlot(int slot) {
      switch(slotType[slot]) {
      case 1:
      case 2:
      case 17:
         // Zeroing the velocity first makes the following add change nothing, so these slots do
         // not move.
         slotVelocity[slot] = 0;
         slotFixedY[slot] += slotVelocity[slot];
         if(slotAnimEnded[slot]) {
            slotFixedX[slot] = -1;
         } else {
            slotTimer[slot] = slotTimer[slot] + 50;
         }
         return;
      default:
         slotVelocity[slot] += PlayerRef.gravity;
         slotFixedY[slot] += slotVelocity[slot];
         if(slotFixedY[slot] >> 8 > GameWorld.levelHeight) {
            slotFixedX[slot] = -1;
         }
      }
   }

   /**
    * Detaches an object: its entry's column becomes 255, which updateObject skips, and the object
    * is copied into the first free slot. When all ten slots are taken, the entry is still removed
    * but nothing takes its place. Animated types start their timer at 0; other types get an upward
    * speed of half PlayerRef.jumpSpeed and then fall.
    */
   private static void spawnSlot(int x, int y, int type, int index) {
      indexBytes[index * 4 + 0] = -1;
      switch(type) {
      case 1:
      case 2:
      case 17:
         for(int slot = 0; slot < slotFixedX.length; ++slot) {
            if(slotFixedX[slot] < 0) {
               slotFixedX[slot] = x;
               slotFixedY[slot] = y;
               slotVelocity[slot] = 0;
               slotType[slot] = type;
               slotTimer[slot] = 0;
               slotAnimEnded[slot] = false;
               return;
            }
         }

         return;
      default:
         for(int slot = 0; slot < slotFixedX.length; ++slot) {
            if(slotFixedX[slot] < 0) {
               slotFixedX[slot] = x;
               slotFixedY[slot] = y;
               slotVelocity[slot] = -(PlayerRef.jumpSpeed >> 1);
               slotType[slot] = type;
               return;
            }
         }

      }
   }

   /**
    * Inverse of readObjectPosition: splits a 24.8 position into a cell column and row plus 16-bit
    * in-cell offsets, and packs the row above the five offset bits. Example: y = 20000 gives 20000
    * / 32 >>> 8 = 2, so the row is 2 and 20000 - 16384 = 3616 is stored. Only three row bits
    * exist, so y must stay below 65536 (256 pixels) to read back intact.
    */
   private static void writeObjectPosition(int index, int dataOffset, int[] position, int offsetHigh) {
      indexBytes[index * 4 + 0] = (byte)((position[0] >> 8) / 32);
      indexBytes[index * 4 + 1] = (byte)(position[1] / 32 >>> 8 << 5 | offsetHigh);
      position[0] -= (indexBytes[index * 4 + 0] & 255) * 32 << 8;
      position[1] -= (position[1] / 32 >>> 8) * 32 << 8;
      objectData[dataOffset + 0] = (byte)((position[0] & 0xff00) >> 8);
      objectData[dataOffset + 1] = (byte)(position[0] & 255);
      objectData[dataOffset + 2] = (byte)((position[1] & 0xff00) >> 8);
      objectData[dataOffset + 3] = (byte)(position[1] & 255);
   }

   /**
    * Steps one entry according to its type. Most enemy cases rebuild the position, move toward a
    * target, test the player with resolvePlayerCollision, and write the position back only when
    * that test returns false.
    */
   private static void updateObject(int index) {
      // For a second byte of 163 (binary 10100011), the row is 5 and the offset's high bits are 3.
      // A low byte of 16 then gives dataOffset 3 × 256 + 16 = 784.
      int column = indexBytes[index * 4 + 0] & 255;
      int packed = indexBytes[index * 4 + 1] & 255;
      int offsetHigh = packed << 27 >>> 27;
      int row = packed >>> 5;
      int type = indexBytes[index * 4 + 2] & 255;
      int dataOffset = indexBytes[index * 4 + 3] & 255 | offsetHigh << 8;
      // Column 255 marks an entry removed by a pickup or by spawnSlot.
      if(column == 255) {
         return;
      }

      switch(type) {
      // Platform shuttling between two cells given in bytes 4–5 and 6–7. Byte 8 chooses which cell
      // it heads for, and byte 10 is its speed in hundreds. Speed byte 3 gives a step of 300
      // units, about 1.17 pixels per tick at frameDelta 1024.
      case 0: {
         int targetX;
         int targetY;
         if(objectData[dataOffset + 8] == 0) {
            targetX = (objectData[dataOffset + 6] & 255) * 32 << 8;
            targetY = (objectData[dataOffset + 7] & 255) * 32 << 8;
         } else {
            targetX = (objectData[dataOffset + 4] & 255) * 32 << 8;
            targetY = (objectData[dataOffset + 5] & 255) * 32 << 8;
         }

         int[] position = readObjectPosition(dataOffset, column, row);
         // computeStep works on values shifted up by 8, so the step is shifted back down before it
         // is scaled by frameDelta.
         int[] step = computeStep(position[0] << 8, position[1] << 8, targetX << 8, targetY << 8, (objectData[dataOffset + 10] & 255) * 100 << 8);
         step[0] >>= 8;
         step[1] >>= 8;
         position[0] += step[0] * PlayerRef.frameDelta >> 10;
         position[1] += step[1] * PlayerRef.frameDelta >> 10;
         // Once both axes are within one step's length of the target, byte 8 flips and the
         // platform heads back.
         if(Math.abs(targetX - position[0]) <= (objectData[dataOffset + 10] & 255) * 100 && Math.abs(targetY - position[1]) <= (objectData[dataOffset + 10] & 255) * 100) {
            objectData[dataOffset + 8] = (byte)((objectData[dataOffset + 8] + 1) % 2);
         }

         // A rider (moveMode 2 on this platform) is carried along. Its y is set to the platform's
         // y, since the cellSize terms cancel, and its x to the platform's x plus
         // PlayerRef.ridingOffset.
         if(PlayerRef.moveMode == 2 && dataOffset == PlayerRef.ridingObject) {
            PlayerRef.fixedY = position[1] - (cellSize << 8) + (cellSize << 8);
            PlayerRef.fixedX = position[0] + PlayerRef.ridingOffset;
            PlayerRef.posX = PlayerRef.fixedX >> 8;
         }

         writeObjectPosition(index, dataOffset, position, offsetHigh);
         return;
      }
      // Standing enemy with a 45 × 47 box whose bottom is the bottom of its cell. It never moves,
      // so the collision result changes nothing afterward.
      case 1:
         tmpPos[0] = column * 32 << 8;
         tmpPos[1] = (row + 1) * 32 << 8;
         if(resolvePlayerCollision(tmpPos, type, index, 45, 47)) {
            return;
         }
         return;
      case 2:
         // Patrolling enemy between the columns in bytes 2 and 3. Byte 4 selects the current end
         // and byte 8 is the speed in hundreds. A nonzero byte 9 keeps it still until deployed is
         // set.
         if(objectData[dataOffset + 9] == 0 || deployed) {
            int target;
            if(objectData[dataOffset + 4] == 0) {
               target = (objectData[dataOffset + 2] & 255) * 32 << 8;
            } else {
               target = (objectData[dataOffset + 3] & 255) * 32 << 8;
            }

            int x = ((objectData[dataOffset + 0] & 255) << 8 | objectData[dataOffset + 1] & 255) + (32 * column << 8);
            // The speed's sign follows the side the target is on, so the overshoot test below
            // flips byte 4 on the tick the enemy reaches or passes the end.
            int speed = target - x >= 0 ? (objectData[dataOffset + 8] & 255) * 100 : -((objectData[dataOffset + 8] & 255) * 100);
            int newX = x + (speed * PlayerRef.frameDelta >> 10);
            if(speed > 0 && target - newX <= 0 || speed < 0 && target - newX >= 0) {
               objectData[dataOffset + 4] = (byte)((objectData[dataOffset + 4] + 1) % 2);
            }

            tmpPos[0] = newX;
            tmpPos[1] = (row + 1) * 32 << 8;
            // A true result means the enemy was removed or the player was hurt. In that case the
            // entry keeps its old x for this tick.
            if(resolvePlayerCollision(tmpPos, type, index, 45, 47)) {
               return;
            }

            // Only x is stored back; a patroller's row never changes.
            indexBytes[index * 4 + 0] = (byte)((newX >> 8) / 32);
            int localX = newX - ((indexBytes[index * 4 + 0] & 255) * 32 << 8);
            objectData[dataOffset + 0] = (byte)((localX & 0xff00) >> 8);
            objectData[dataOffset + 1] = (byte)(localX & 255);
         }
         return;
      // Coin. Overlapping its 32 × 32 cell removes it, counts it in GameWorld and PlayerRef,
      // spawns effect 1 16 pixels (4096 in 24.8) into the cell, and redraws rows row - 1 to row +
      // 1. The player's count stops at 99.
      case 3:
         if(rectsOverlap(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.posY, PlayerRef.width, PlayerRef.height, column * 32, (row + 1) * 32, 32, 32)) {
            indexBytes[index * 4 + 0] = -1;
            GameWorld.coinsCollected++;
            PlayerRef.coins++;
            GameWorld.itemCollected = true;
            spawnEffect(1, (column * 32 << 8) + 4096, (row + 1) * 32 << 8);
            GameWorld.invalidateTiles(column, row - 1, row + 1);
            if(PlayerRef.coins > 99) {
               PlayerRef.coins = 99;
               return;
            }
         }
         return;
      case 4:
         // Pickup. Character 0 gains 5 shots and character 1 gets canFire set; for any character,
         // ammo is then capped at 15.
         if(rectsOverlap(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.posY, PlayerRef.width, PlayerRef.height, column * 32, (row + 1) * 32, 32, 32)) {
            indexBytes[index * 4 + 0] = -1;
            if(PlayerRef.character == 0) {
               PlayerRef.ammo += 5;
            } else if(PlayerRef.character == 1) {
               PlayerRef.canFire = true;
            }

            if(PlayerRef.ammo > 15) {
               PlayerRef.ammo = 15;
            }

            GameWorld.itemCollected = true;
            spawnEffect(1, (column * 32 << 8) + 4096, (row + 1) * 32 << 8);
            GameWorld.invalidateTiles(column, row - 1, row + 1);
            return;
         }
         return;
      case 5:
         // Collectable whose box has the size of powerup frame 9. It counts toward
         // GameWorld.itemsCollected, which updateTimer compares with the level target for
         // character 2, and it awards 5 points.
         if(rectsOverlap(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.posY, PlayerRef.width, PlayerRef.height, column * 32, (row + 1) * 32, powerupSprite.getFrameWidth(9), powerupSprite.getFrameHeight(9))) {
            GameWorld.itemsCollected++;
            indexBytes[index * 4 + 0] = -1;
            awardPoints(5, (column * 32 << 8) + 4096, (row + 1) * 32 << 8);
            spawnEffect(1, (column * 32 << 8) + 4096, (row + 1) * 32 << 8);
            GameWorld.invalidateTiles(column, row - 1, row + 1);
            return;
         }
         return;
      case 6:
         // Bonus worth 100 points whose box covers only the lower 16 pixels of its cell.
         if(rectsOverlap(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.posY, PlayerRef.width, PlayerRef.height, column * 32, (row + 1) * 32 - 16, 32, 16)) {
            GameWorld.bonusCollected++;
            indexBytes[index * 4 + 0] = -1;
            awardPoints(100, (column * 32 << 8) + 4096, (row + 1) * 32 << 8);
            spawnEffect(1, (column * 32 << 8) + 4096, (row + 1) * 32 << 8);
            GameWorld.invalidateTiles(column, row - 1, row + 1);
            return;
         }

         // Once byte 0 is 1, byte 1 counts ticks. After 50 ticks the bonus is removed unclaimed
         // and byte 0 becomes 2.
         if(objectData[dataOffset + 0] == 1) {
            int ticks;
            if((ticks = objectData[dataOffset + 1] & 255) < 50) {
               ++ticks;
               objectData[dataOffset + 1] = (byte)ticks;
            } else {
               indexBytes[index * 4 + 0] = -1;
               objectData[dataOffset + 0] = 2;
            }
            return;
         }
         return;
      case 7: {
         // pushable box
         int bottom = row * 32 + 32;
         int boxX = ((objectData[dataOffset + 0] & 255) << 8 | objectData[dataOffset + 1] & 255) + (32 * column << 8);
         int boxLeft = boxX >> 8;
         // The player is near the box when within half a box plus half a player width of its
         // centre horizontally, and within one box height vertically.
         if(Math.abs(PlayerRef.posX - (boxLeft + (pushBoxWidth >> 1))) <= (pushBoxWidth >> 1) + PlayerRef.halfWidth && Math.abs(PlayerRef.posY - bottom) <= pushBoxHeight) {
            // Feet at least half a box above the box's bottom mean the player is above it. A
            // player in state 1 within reach of its right edge lands on top: moveMode 3, state 2,
            // resting one pixel into the top. attachedObject marks the box as stood on.
            if(Math.abs(PlayerRef.posY - bottom) >= pushBoxHeight >> 1) {
               if(Math.abs(PlayerRef.posX - (boxLeft + pushBoxWidth)) <= (pushBoxWidth >> 1) + PlayerRef.halfWidth && PlayerRef.state == 1) {
                  PlayerRef.fixedY = bottom - pushBoxHeight + 1 << 8;
                  PlayerRef.moveMode = 3;
                  PlayerRef.state = 2;
                  PlayerRef.velY = 0;
               }

               PlayerRef.attachedObject = dataOffset;
            } else {
               // Otherwise the player is beside the box. Facing away from it just walks (moveMode
               // 1, state 4). Facing it pushes: the first push tick sets state 7 and pins the
               // player's x, and the box is then placed flush against the player.
               int pushedX = boxX;
               if(PlayerRef.posX - (boxLeft + (pushBoxWidth >> 1) + PlayerRef.halfWidth) <= 0) {
                  if(PlayerRef.facingLeft) {
                     PlayerRef.moveMode = 1;
                     PlayerRef.state = 4;
                  } else {
                     if(GameWorld.rightPressed && GameWorld.gameTime % 1000L < 50L) {
                        spawnEffect(2, PlayerRef.posX << 8, PlayerRef.posY << 8);
                     }

                     if(PlayerRef.state != 7) {
                        PlayerRef.state = 7;
                        PlayerRef.fixedX = PlayerRef.prevPixelX << 8;
                     }

                     // Pushing from the left puts the box's left edge half a player width to the
                     // right of the player's x.
                     pushedX = PlayerRef.fixedX + (PlayerRef.halfWidth << 8);
                     if(PlayerRef.moveMode != 4) {
                        PlayerRef.moveCounter = 0;
                        PlayerRef.velX = 0;
                     }
                  }
               } else if(!PlayerRef.facingLeft) {
                  PlayerRef.moveMode = 1;
                  PlayerRef.state = 4;
               } else {
                  if(PlayerRef.state != 7) {
                     PlayerRef.state = 7;
                     PlayerRef.fixedX = PlayerRef.posX << 8;
                  }

                  // Pushing from the right puts the box's left edge pushBoxWidth - 1 pixels plus
                  // half a player width left of the player's x.
                  pushedX = PlayerRef.fixedX - (pushBoxWidth - 1 << 8) - (PlayerRef.halfWidth << 8);
                  if(GameWorld.leftPressed && GameWorld.gameTime % 1000L < 50L) {
                     spawnEffect(2, PlayerRef.posX << 8, PlayerRef.posY << 8);
                  }

                  if(PlayerRef.moveMode != 4) {
                     PlayerRef.moveCounter = 0;
                     PlayerRef.velX = 0;
                  }
               }

               // If the pushed x would leave the box's track, the box stays where it is and the
               // player is held against its near side instead.
               if(!isOffPlatform(dataOffset, pushedX)) {
                  boxX = pushedX;
               } else {
                  PlayerRef.fixedX = PlayerRef.facingLeft ? boxX + (pushBoxWidth << 8) + (PlayerRef.halfWidth << 8) : boxX - (PlayerRef.halfWidth << 8);
               }

               PlayerRef.attachedObject = -1;
               PlayerRef.moveMode = 4;
            }
         } else {
            // Out of reach, the box forgets any rider and PlayerRef.moveCounter is reset.
            PlayerRef.attachedObject = -1;
            if(PlayerRef.moveMode == 4) {
               PlayerRef.moveMode = 4;
            }

            PlayerRef.moveCounter = 0;
         }

         // Only the box's x is written back, split into a column and an in-cell offset.
         indexBytes[index * 4 + 0] = (byte)((boxX >> 8) / 32);
         int localX = boxX - ((indexBytes[index * 4 + 0] & 255) * 32 << 8);
         objectData[dataOffset + 0] = (byte)((localX & 0xff00) >> 8);
         objectData[dataOffset + 1] = (byte)(localX & 255);
         return;
      }
      case 8:
         // Shield pickup. It starts GameWorld's pickup animation and gives a shield with 1500 ms
         // of protection, unless the player is already invincible. Only rows row and row + 1 are
         // redrawn.
         if(rectsOverlap(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.posY, PlayerRef.width, PlayerRef.height, column * 32, (row + 1) * 32, 32, 32)) {
            GameWorld.pickupAnimFrame = 0;
            GameWorld.pickupAnimTimer = 0;
            GameWorld.pickupAnimX = -10;
            GameWorld.pickupAnimY = -20;
            GameWorld.pickupAnimVisible = true;
            indexBytes[index * 4 + 0] = -1;
            if(!PlayerRef.invincible) {
               PlayerRef.shielded = true;
               PlayerRef.protectionTimer = 1500;
            }

            spawnEffect(1, (column * 32 << 8) + 4096, (row + 1) * 32 << 8);
            GameWorld.invalidateTiles(column, row, row + 1);
            return;
         }
         return;
      case 9:
         // swinging rope
         if(grabbedRope == -1) {
            tryGrab(dataOffset);
         }

         updatePhysics(dataOffset);
         if(grabbedRope == dataOffset) {
            updateGrab(dataOffset);
            return;
         }
         return;
      case 10: {
         // platform that speeds up on its way
         int speed = objectData[dataOffset + 10] & 255;
         int targetX;
         int targetY;
         if(objectData[dataOffset + 8] == 0) {
            targetX = (objectData[dataOffset + 6] & 255) * 32 << 8;
            targetY = (objectData[dataOffset + 7] & 255) * 32 << 8;
         } else {
            targetX = (objectData[dataOffset + 4] & 255) * 32 << 8;
            targetY = (objectData[dataOffset + 5] & 255) * 32 << 8;
         }

         int[] position = readObjectPosition(dataOffset, column, row);
         int newSpeed;
         // Byte 10 grows by byte 11 each tick, up to 254, and drops to 0 at each end, so every leg
         // starts slowly. Byte 10 at 4 with byte 11 at 2 gives 6, a speed of 6 × 5120 + 10000 =
         // 40720, and a step of 159 units, about 0.62 pixels per tick.
         if((newSpeed = speed + (objectData[dataOffset + 11] & 255)) > 254) {
            newSpeed = 254;
         }

         objectData[dataOffset + 10] = (byte)newSpeed;
         int[] step = computeStep(position[0] << 8, position[1] << 8, targetX << 8, targetY << 8, newSpeed * 5120 + 10000);
         step[0] >>= 8;
         step[1] >>= 8;
         position[0] += step[0] * PlayerRef.frameDelta >> 10;
         position[1] += step[1] * PlayerRef.frameDelta >> 10;
         // The arrival tolerance is that same speed shifted down by 8, which is 159 in the example
         // above.
         if(Math.abs(targetX - position[0]) <= newSpeed * 5120 + 10000 >> 8 && Math.abs(targetY - position[1]) <= newSpeed * 5120 + 10000 >> 8) {
            objectData[dataOffset + 8] = (byte)((objectData[dataOffset + 8] + 1) % 2);
            objectData[dataOffset + 10] = 0;
         }

         if(PlayerRef.moveMode == 2 && dataOffset == PlayerRef.ridingObject) {
            PlayerRef.fixedY = position[1] - (cellSize << 8) + (cellSize << 8);
            PlayerRef.fixedX = position[0] + PlayerRef.ridingOffset;
            PlayerRef.posX = PlayerRef.fixedX >> 8;
         }

         writeObjectPosition(index, dataOffset, position, offsetHigh);
         return;
      }
      case 11: {
         // platform moving on a circle
         int[] position = new int[2];
         // Byte 7 holds half the angle, 0 to 179, advanced by byte 8 per tick and reset to 0 at
         // 180. The angle used is twice that, so one lap is 360 degrees around the cell in bytes
         // 4–5 at a 30 pixel radius. Byte 7 at 45 gives 90 degrees: 30 pixels right of the centre,
         // at its height.
         int angle;
         if((angle = (objectData[dataOffset + 7] & 255) + ((objectData[dataOffset + 8] & 255) * PlayerRef.frameDelta >> 10)) >= 180) {
            angle = 0;
         }

         objectData[dataOffset + 7] = (byte)angle;
         position[0] = ((objectData[dataOffset + 4] & 255) * 32 << 8) + (sinFixed(angle * 2) >> 8) * 30;
         position[1] = ((objectData[dataOffset + 5] & 255) * 32 << 8) + (cosFixed(angle * 2) >> 8) * 30;
         if(PlayerRef.moveMode == 2 && dataOffset == PlayerRef.ridingObject) {
            readObjectPosition(dataOffset, column, row);
            PlayerRef.fixedY = position[1] - (cellSize << 8) + (cellSize << 8);
            PlayerRef.fixedX = position[0] + PlayerRef.ridingOffset;
            PlayerRef.posX = PlayerRef.fixedX >> 8;
         }

         writeObjectPosition(index, dataOffset, position, offsetHigh);
         return;
      }
      case 12: {
         // wind zone
         byte pushX = objectData[dataOffset + 0];
         byte pushY = objectData[dataOffset + 1];
         // Bytes 0 and 1 are signed pushes applied on every tick the zone is in the window, with
         // no overlap test. x speed is pushed while its size is under 1000; y speed is reduced
         // while moveMode is 0 and its size exceeds 300.
         if(Math.abs(PlayerRef.velX) < 1000) {
            PlayerRef.velX += pushX;
         }

         if(PlayerRef.moveMode == 0 && Math.abs(PlayerRef.velY) > 300) {
            PlayerRef.velY -= pushY;
         }

         // Every 800 ms an effect starts just past the screen edge the wind blows from. A
         // rightward push uses kind 8, which updateEffects moves right.
         if(GameWorld.gameTime % 800L < 50L) {
            spawnEffect(pushX > 0 ? 8 : 20, (pushX > 0 ? PlayerRef.posX - (GameWorld.screenWidth + 10 >> 1) : PlayerRef.posX + (GameWorld.screenWidth + 10 >> 1)) << 8, row * 32 << 8);
            return;
         }
         return;
      }
      // Turret that fires upward. Byte 0 is the shot's x offset, byte 1 its height above the cell
      // bottom (0 when idle), byte 4 a tick counter, byte 5 the delay between shots and byte 6 the
      // shot's rise per tick.
      case 13: {
         int[] position = new int[2];
         position[0] = column * 32 << 8;
         position[1] = (row + 1) * 32 << 8;
         int shotX = objectData[dataOffset + 0] & 255;
         int shotHeight = objectData[dataOffset + 1] & 255;
         int counter = objectData[dataOffset + 4] & 255;
         int delay = objectData[dataOffset + 5] & 255;
         int shotSpeed = objectData[dataOffset + 6] & 255;
         if(shotHeight > 0) {
            // The shot ends once its height exceeds the cell bottom minus GameWorld.screenOffsetY.
            if((shotHeight += shotSpeed * PlayerRef.frameDelta >> 10) > (position[1] >> 8) - GameWorld.screenOffsetY) {
               shotHeight = 0;
            }
         } else if(counter > delay) {
            counter = 0;
            shotHeight = 1;
            shotX = 10;
            objectData[dataOffset + 0] = 10;
         } else {
            ++counter;
         }

         // The turret's own 29 × 34 body is tested first. If that removes it or hurts the player,
         // the shot state is not saved this tick.
         if(resolvePlayerCollision(position, type, index, 29, 34)) {
            return;
         }

         objectData[dataOffset + 1] = (byte)shotHeight;
         objectData[dataOffset + 4] = (byte)counter;
         // The shot's box is 14 × 26: 14 pixels right of the offset, with its bottom 52 pixels
         // above the shot height. Without shield or protection a hit costs damage(1); a shield is
         // used up instead and bounces the player with one and a half times its y speed.
         if(shotHeight != 0 && rectsOverlap(PlayerRef.posX, PlayerRef.posY, PlayerRef.width, PlayerRef.height, shotX + column * 32 + 14, (row + 1) * 32 - (shotHeight + 52), 14, 26)) {
            if(!PlayerRef.shielded && PlayerRef.protectionTimer <= 0) {
               PlayerRef.damage(1);
               return;
            }

            if(PlayerRef.shielded) {
               PlayerRef.protectionTimer = 1500;
               PlayerRef.shielded = false;
               PlayerRef.bounce();
               PlayerRef.velY += PlayerRef.velY >> 1;
               return;
            }
         }
         return;
      }
      case 14: {
         // flying enemy chasing the player
         int speed = (objectData[dataOffset + 9] & 255) * 100 << 8;
         int targetX;
         int targetY;
         if(objectData[dataOffset + 8] == 0) {
            targetX = (objectData[dataOffset + 6] & 255) * 32 << 8;
            targetY = (objectData[dataOffset + 7] & 255) * 32 << 8;
         } else {
            targetX = (objectData[dataOffset + 4] & 255) * 32 << 8;
            targetY = (objectData[dataOffset + 5] & 255) * 32 << 8;
         }

         int[] position = readObjectPosition(dataOffset, column, row);
         int[] step = computeStep(position[0] << 8, position[1] << 8, targetX << 8, targetY << 8, speed);
         step[0] >>= 8;
         step[1] >>= 8;
         position[0] += step[0] * PlayerRef.frameDelta >> 10;
         position[1] += step[1] * PlayerRef.frameDelta >> 10;
         // Adds a bob from the cosine of gameTime % 360, at most 512 units (2 pixels) per tick at
         // frameDelta 1024.
         position[1] += (cosFixed((int)(GameWorld.gameTime % 360L)) >> 7) * PlayerRef.frameDelta >> 10;
         if(position[1] < 0) {
            position[1] = 0;
         }

         if(position[0] < 0) {
            position[0] = 0;
         }

         // 65280 is 255 pixels, the lowest y that writeObjectPosition can pack. Hitting it
         // retargets the enemy at the player's column, in the player's row minus the player's
         // height in cells.
         if(position[1] > 65280) {
            position[1] = 65280;
            objectData[dataOffset + 6] = (byte)PlayerRef.tileColumn;
            objectData[dataOffset + 7] = (byte)(PlayerRef.tileRow - PlayerRef.height / 32);
         }

         // The enemy also retargets the player when it is more than 120 pixels away on either
         // axis, or when both step components fall under half its speed, as happens once
         // computeStep clamps near the target.
         if(Math.abs((position[0] >> 8) - PlayerRef.posX) > 120 || Math.abs((position[1] >> 8) - PlayerRef.posY) > 120 || Math.abs(step[0]) < speed >> 9 && Math.abs(step[1]) < speed >> 9) {
            objectData[dataOffset + 8] = 0;
            objectData[dataOffset + 6] = (byte)PlayerRef.tileColumn;
            objectData[dataOffset + 7] = (byte)(PlayerRef.tileRow - PlayerRef.height / 32);
         }

         if(resolvePlayerCollision(position, type, index, 43, 32)) {
            return;
         }

         writeObjectPosition(index, dataOffset, position, offsetHigh);
         return;
      }
      case 15: {
         // Patroller between the cells in bytes 4–5 and 6–7, with its speed in byte 9. A nonzero
         // byte 10 holds it until deployed is set, and its box is 65 × 52.
         int speed = (objectData[dataOffset + 9] & 255) * 100 << 8;
         if(objectData[dataOffset + 10] != 0 && !deployed) {
            return;
         }

         int targetX;
         int targetY;
         if(objectData[dataOffset + 8] == 0) {
            targetX = (objectData[dataOffset + 6] & 255) * 32 << 8;
            targetY = (objectData[dataOffset + 7] & 255) * 32 << 8;
         } else {
            targetX = (objectData[dataOffset + 4] & 255) * 32 << 8;
            targetY = (objectData[dataOffset + 5] & 255) * 32 << 8;
         }

         int[] position = readObjectPosition(dataOffset, column, row);
         int[] step = computeStep(position[0] << 8, position[1] << 8, targetX << 8, targetY << 8, speed);
         step[0] >>= 8;
         step[1] >>= 8;
         position[0] += step[0] * PlayerRef.frameDelta >> 10;
         position[1] += step[1] * PlayerRef.frameDelta >> 10;
         if(Math.abs(position[0] - targetX) <= speed >> 8 && Math.abs(position[1] - targetY) <= speed >> 8) {
            objectData[dataOffset + 8] = (byte)((objectData[dataOffset + 8] + 1) % 2);
         }

         if(resolvePlayerCollision(position, type, index, 65, 52)) {
            return;
         }

         writeObjectPosition(index, dataOffset, position, offsetHigh);
         return;
      }
      case 16: {
         // jumping enemy
         int velocity = objectData[dataOffset + 4] << 5;
         int[] position = readObjectPosition(dataOffset, column, row);
         int groundY = (objectData[dataOffset + 9] & 255) * 32 << 8;
         // On the ground, byte 5 counts ticks up to byte 7, then the enemy jumps with speed -(byte
         // 6 × 16), at most 4000 upward. Byte 6 at 200 gives -3200, stored as -100.
         if(position[1] == groundY) {
            int counter;
            if((counter = objectData[dataOffset + 5] & 255) >= (objectData[dataOffset + 7] & 255)) {
               if((velocity = -((objectData[dataOffset + 6] & 255) << 4)) < -4000) {
                  velocity = -4000;
               }

               counter = 0;
               position[1] += velocity * PlayerRef.frameDelta >> 10;
            } else {
               ++counter;
            }

            objectData[dataOffset + 5] = (byte)counter;
         } else {
            // In the air, gravity less 150 is added each tick, and the enemy lands exactly on
            // groundY.
            velocity += PlayerRef.gravity - 150;
            position[1] += velocity * PlayerRef.frameDelta >> 10;
            if(position[1] >= groundY) {
               position[1] = groundY;
            }
         }

         if(velocity > 4000) {
            velocity = 4000;
         }

         objectData[dataOffset + 4] = (byte)(velocity >> 5);
         if(resolvePlayerCollision(position, type, index, 50, 59)) {
            return;
         }

         writeObjectPosition(index, dataOffset, position, offsetHigh);
         return;
      }
      case 17: {
         // enemy shooting a spike
         int[] position = new int[2];
         position[0] = column * 32 << 8;
         position[1] = (row + 1) * 32 << 8;
         // Byte 0 is how far the spike has flown, byte 1 its height above the cell bottom and byte
         // 2 its range. Byte 3 is the direction, 0–2 to the left and 3–5 to the right; bytes 4 and
         // 5 are the counter and delay, and byte 6 is the spike speed.
         int spikeLength = objectData[dataOffset + 0] & 255;
         int spikeHeight = objectData[dataOffset + 1] & 255;
         int maxLength = (objectData[dataOffset + 2] & 255) * PlayerRef.frameDelta >> 10;
         int direction = objectData[dataOffset + 3] & 255;
         int counter = objectData[dataOffset + 4] & 255;
         int delay = objectData[dataOffset + 5] & 255;
         int spikeSpeed = objectData[dataOffset + 6] & 255;
         if(spikeLength > 0) {
            if((spikeLength += spikeSpeed * PlayerRef.frameDelta >> 10) >= maxLength) {
               spikeLength = 0;
            }
         } else if(counter > delay) {
            lastShotTime = GameWorld.gameTime;
            counter = 0;
            spikeLength = 10;
            // Directions 4 and 5 start the spike 45 pixels plus one shot width out.
            if(direction > 3) {
               spikeLength = 45 + projectileWidth;
            }

            switch(direction) {
            case 0:
            case 3:
               spikeHeight = 43;
               break;
            case 1:
            case 4:
               spikeHeight = 29;
               break;
            case 2:
            case 5:
               // Directions 2 and 5 pick one of the two heights at random, since nextInt is
               // positive about half the time.
               spikeHeight = random.nextInt() > 0 ? 29 : 43;
               break;
            default:
               break;
            }

            objectData[dataOffset + 1] = (byte)spikeHeight;
         } else {
            ++counter;
         }

         if(resolvePlayerCollision(position, type, index, 45, 47)) {
            return;
         }

         objectData[dataOffset + 0] = (byte)spikeLength;
         objectData[dataOffset + 4] = (byte)counter;
         // The spike's x is 22 pixels into the cell, plus or minus its distance; spikeX > 0 leaves
         // out spikes left of the level's start.
         int spikeX = (direction < 3 ? -spikeLength : spikeLength) + column * 32 + 22;
         int spikeY = (position[1] >> 8) - spikeHeight;
         // The spike is first tested against a 50 pixel wide box from the player's x. If
         // PlayerRef.tryFireAt with the enemy's x then returns true, the spike is cleared and
         // nothing else happens.
         if(spikeX > 0 && rectsOverlap(PlayerRef.posX, PlayerRef.posY, 50, PlayerRef.height, spikeX, spikeY, projectileWidth, projectileHeight) && PlayerRef.tryFireAt(position[0] >> 8)) {
            objectData[dataOffset + 0] = 0;
            return;
         }

         // Otherwise a hit costs damage(1) unless the player is shielded or protected. A shield is
         // used up with the same bounce as type 13.
         if(spikeX > 0 && rectsOverlap(PlayerRef.posX, PlayerRef.posY, PlayerRef.width, PlayerRef.height, spikeX, spikeY, projectileWidth, projectileHeight)) {
            if(!PlayerRef.shielded && PlayerRef.protectionTimer <= 0) {
               PlayerRef.damage(1);
               return;
            }

            if(PlayerRef.shielded) {
               PlayerRef.protectionTimer = 1500;
               PlayerRef.shielded = false;
               PlayerRef.bounce();
               PlayerRef.velY += PlayerRef.velY >> 1;
               return;
            }
         }
         return;
      }
      case 19: {
         // Enemy whose speed is in byte 9; a nonzero byte 11 holds it until deployed is set. Byte
         // 10 is a countdown: while it is nonzero the enemy runs 128000 faster and turns toward
         // the player's side of its track.
         int speed = (objectData[dataOffset + 9] & 255) * 100 << 8;
         if(objectData[dataOffset + 11] != 0 && !deployed) {
            return;
         }

         if(objectData[dataOffset + 10] != 0) {
            speed += 128000;
         }

         int[] position = readObjectPosition(dataOffset, column, row);
         // The turn needs the player's middle within half its height plus 24 pixels of a point 8
         // pixels below the enemy's stored y. The player counts as left when its right edge is
         // left of the enemy's x plus 21.
         if(objectData[dataOffset + 10] != 0 && Math.abs(PlayerRef.posY - PlayerRef.halfHeight - ((position[1] >> 8) - 24 + 32)) < PlayerRef.halfHeight + 24) {
            if(PlayerRef.posX + PlayerRef.halfWidth < (position[0] >> 8) + 21) {
               // Byte 8 is set so the target becomes whichever end column, byte 4 or byte 6, lies
               // on the player's side.
               if((objectData[dataOffset + 6] & 255) <= (objectData[dataOffset + 4] & 255)) {
                  objectData[dataOffset + 8] = 0;
               } else {
                  objectData[dataOffset + 8] = 1;
               }
            } else if((objectData[dataOffset + 6] & 255) > (objectData[dataOffset + 4] & 255)) {
               objectData[dataOffset + 8] = 0;
            } else {
               objectData[dataOffset + 8] = 1;
            }
         }

         int targetX;
         int targetY;
         if(objectData[dataOffset + 8] == 0) {
            targetX = (objectData[dataOffset + 6] & 255) * 32 << 8;
            targetY = (objectData[dataOffset + 7] & 255) * 32 << 8;
            if(objectData[dataOffset + 6] > objectData[dataOffset + 4]) {
               // 11008 is 43 pixels in 24.8. When the target is the right end, the enemy's 43
               // pixel body stops ending at that column rather than starting there.
               targetX -= 11008;
            }
         } else {
            targetX = (objectData[dataOffset + 4] & 255) * 32 << 8;
            targetY = (objectData[dataOffset + 5] & 255) * 32 << 8;
            if(objectData[dataOffset + 4] > objectData[dataOffset + 6]) {
               targetX -= 11008;
            }
         }

         int[] step = computeStep(position[0] << 8, position[1] << 8, targetX << 8, targetY << 8, speed);
         step[0] >>= 8;
         step[1] >>= 8;
         position[0] += step[0] * PlayerRef.frameDelta >> 10;
         position[1] += step[1] * PlayerRef.frameDelta >> 10;
         // Reaching an end flips byte 8 and clears the countdown.
         if(Math.abs(position[0] - targetX) <= speed >> 8 && Math.abs(position[1] - targetY) <= speed >> 8) {
            objectData[dataOffset + 8] = (byte)((objectData[dataOffset + 8] + 1) % 2);
            if(objectData[dataOffset + 10] != 0) {
               objectData[dataOffset + 10] = 0;
            }
         }

         // The collision box sits 32 pixels (8192) lower than the stored y, and the shift is
         // undone before the position is written back.
         position[1] += 8192;
         bouncerDataOffset = dataOffset;
         if(resolvePlayerCollision(position, type, index, 43, 48)) {
            bounceRequested = false;
            return;
         }

         // A stomp on a calm enemy sets the countdown to -6, stored as 250, which the following
         // line lowers to 249. It drops by one each tick, and the wrap from 0 to 255 is caught as
         // over 250 and set to 0. A stomp therefore keeps byte 10 nonzero for 249 ticks unless the
         // enemy reaches an end first.
         if(bounceRequested) {
            objectData[dataOffset + 10] = -6;
         }

         bounceRequested = false;
         objectData[dataOffset + 10] = (byte)((objectData[dataOffset + 10] & 255) - 1);
         if((objectData[dataOffset + 10] & 255) > 250) {
            objectData[dataOffset + 10] = 0;
         }

         position[1] -= 8192;
         writeObjectPosition(index, dataOffset, position, offsetHigh);
         return;
      }
      case 21: {
         // platform that falls after being stood on
         int fallDelay = (objectData[dataOffset + 7] & 255) * 2;
         int[] position = readObjectPosition(dataOffset, column, row);
         // Byte 6 counts ticks from the first tick the player rides the platform and keeps
         // counting after the player leaves, up to byte 7 × 2. Byte 7 at 10 gives 20 ticks.
         if((PlayerRef.ridingObject == dataOffset && PlayerRef.moveMode == 2 || (objectData[dataOffset + 6] & 255) > 0) && (objectData[dataOffset + 6] & 255) < fallDelay) {
            objectData[dataOffset + 6] = (byte)((objectData[dataOffset + 6] & 255) + 1);
         }

         // After that the platform falls 1900 units (about 7.4 pixels) per tick at frameDelta
         // 1024, until 10 pixels above the level bottom, where y is set to 0. Row 0 is skipped by
         // findLandingPlatform and drawObject, so the platform is gone. Byte 8 counts ticks from
         // the start of the fall.
         if((objectData[dataOffset + 6] & 255) >= fallDelay) {
            if(position[1] < GameWorld.levelHeight - 10 << 8 && position[1] != 0) {
               position[1] = position[1] + (1900 * PlayerRef.frameDelta >> 10);
            } else {
               position[1] = 0;
            }

            objectData[dataOffset + 8] = (byte)((objectData[dataOffset + 8] & 255) + 1);
         }

         // After 100 such ticks the counters clear and the platform returns to the row in byte 5.
         if((objectData[dataOffset + 8] & 255) >= 100) {
            objectData[dataOffset + 6] = 0;
            objectData[dataOffset + 8] = 0;
            position[1] = (objectData[dataOffset + 5] & 255) * 32 << 8;
         }

         if(position[1] > GameWorld.levelHeight << 8) {
            position[1] = GameWorld.levelHeight << 8;
         }

         writeObjectPosition(index, dataOffset, position, offsetHigh);
         return;
      }
      case 23: {
         int[] position = readObjectPosition(dataOffset, column, row);
         // A spring is pressed when GameWorld.springTime is 0 and the player overlaps a box one
         // frame-9 width wide, starting that width to the right of the cell's left edge. The press
         // records the spawn x, the screen offset and the clock time.
         if(GameWorld.springTime == 0L && rectsOverlap(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.posY, PlayerRef.width, PlayerRef.height, column * 32 + powerupSprite.getFrameWidth(9), (row + 1) * 32, powerupSprite.getFrameWidth(9), 32)) {
            // The one-unit nudge moves y off the rest row, which starts the countdown below.
            position[1]++;
            PlayerRef.spawnX = column * 32 << 8;
            GameWorld.savedOffsetY = GameWorld.screenOffsetY;
            if(GameWorld.springTime == 0L) {
               GameWorld.springTime = GameWorld.clockTime;
            }
         }

         // The shared springTimer moves 50 ms per tick, and 2000 ms after the spring is pressed
         // the spring snaps back to its row.
         if(position[1] != row * 32 << 8 && springTimer < 2000) {
            springTimer += 50;
            if(springTimer >= 2000) {
               position[1] = row * 32 << 8;
               springTimer = 0;
            }

            writeObjectPosition(index, dataOffset, position, offsetHigh);
            return;
         }
         return;
      }
      case 24:
         return;
      case 25:
         // Invincibility. An active shield is given up (effectPending is set), and protection runs
         // for 10000 ms.
         if(rectsOverlap(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.posY, PlayerRef.width, PlayerRef.height, column * 32, (row + 1) * 32, 32, 32)) {
            indexBytes[index * 4 + 0] = -1;
            PlayerRef.invincible = true;
            if(PlayerRef.shielded) {
               PlayerRef.effectPending = true;
               PlayerRef.shielded = false;
            }

            PlayerRef.protectionTimer = 10000;
            spawnEffect(1, (column * 32 << 8) + 4096, (row + 1) * 32 << 8);
            GameWorld.invalidateTiles(column, row, row + 1);
            return;
         }
         return;
      case 29: {
         // enemy charging at the player
         int speed = (objectData[dataOffset + 9] & 255) * 100 << 8;
         int targetX;
         int targetY;
         if(objectData[dataOffset + 8] == 0) {
            targetX = (objectData[dataOffset + 6] & 255) * 32 << 8;
            targetY = (objectData[dataOffset + 7] & 255) * 32 << 8;
         } else {
            targetX = (objectData[dataOffset + 4] & 255) * 32 << 8;
            targetY = (objectData[dataOffset + 5] & 255) * 32 << 8;
         }

         int[] position = readObjectPosition(dataOffset, column, row);
         int[] step = computeStep(position[0] << 8, position[1] << 8, targetX << 8, targetY << 8, speed);
         step[0] >>= 8;
         step[1] >>= 8;
         position[0] += step[0] * PlayerRef.frameDelta >> 10;
         position[1] += step[1] * PlayerRef.frameDelta >> 10;
         position[1] += (cosFixed((int)(GameWorld.gameTime % 360L)) >> 7) * PlayerRef.frameDelta >> 10;
         if(position[1] < 0) {
            position[1] = 0;
         }

         if(position[0] < 0) {
            position[0] = 0;
         }

         if(position[1] > 65280) {
            position[1] = 65280;
            objectData[dataOffset + 6] = (byte)PlayerRef.tileColumn;
            objectData[dataOffset + 7] = (byte)(PlayerRef.tileRow - PlayerRef.height / 32);
         }

         // Byte 12 is the attack counter, byte 11 the attack length and byte 10 how far the attack
         // reaches on each side. When the counter equals byte 11, the enlarged box (shifted left
         // by the reach, larger by 2 × reach on each axis) is tested. Whatever that test gives,
         // the enemy then detaches and any shot is cleared.
         if(objectData[dataOffset + 12] > 0) {
            int[] attackArea = new int[2];
            attackArea[0] = position[0] - (objectData[dataOffset + 10] << 8);
            attackArea[1] = position[1];
            if(objectData[dataOffset + 12] == objectData[dataOffset + 11]) {
               if(resolvePlayerCollision(attackArea, type, index, 43 + objectData[dataOffset + 10] * 2, 32 + objectData[dataOffset + 10] * 2)) {
                  spawnEffectAtCenter(type, 5, position[0], position[1]);
                  spawnSlot(position[0], position[1], type, index);
                  projectileX = -1;
                  return;
               }

               spawnEffectAtCenter(type, 5, position[0], position[1]);
               spawnSlot(position[0], position[1], type, index);
               projectileX = -1;
               return;
            }

            objectData[dataOffset + 12] = (byte)((objectData[dataOffset + 12] & 255) + 1);
         } else if(Math.abs(position[0] - targetX) <= speed >> 8 && Math.abs(position[1] - targetY) <= speed >> 8) {
            if(rectsOverlap((position[0] >> 8) - objectData[dataOffset + 10], (position[1] >> 8) + objectData[dataOffset + 10], 43 + objectData[dataOffset + 10] * 2, 32 + objectData[dataOffset + 10] * 2, PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.posY, PlayerRef.width, PlayerRef.height)) {
               objectData[dataOffset + 12] = (byte)((objectData[dataOffset + 12] & 255) + 1);
            } else {
               objectData[dataOffset + 12] = 0;
               objectData[dataOffset + 8] = (byte)((objectData[dataOffset + 8] + 1) % 2);
               objectData[dataOffset + 6] = (byte)PlayerRef.tileColumn;
               objectData[dataOffset + 7] = (byte)(PlayerRef.tileRow - PlayerRef.height / 32);
            }
         }

         if(resolvePlayerCollision(position, type, index, 43, 32)) {
            return;
         }

         writeObjectPosition(index, dataOffset, position, offsetHigh);
         return;
      }
      case 30:
         return;
      case 31:
         return;
      case 32:
         // Time pickup: 15000 ms more on the clock and 10 points.
         if(rectsOverlap(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.posY, PlayerRef.width, PlayerRef.height, column * 32, (row + 1) * 32, 32, 32)) {
            indexBytes[index * 4 + 0] = -1;
            bonusTime += 15000;
            awardPoints(10, (column * 32 << 8) + 4096, (row + 1) * 32 << 8);
            spawnEffect(1, (column * 32 << 8) + 4096, (row + 1) * 32 << 8);
            GameWorld.invalidateTiles(column, row - 1, row + 1);
            return;
         }
         return;
      case 33: {
         // level exit
         int bottom = row * 32 + 32;
         int exitX = ((objectData[dataOffset + 0] & 255) << 8 | objectData[dataOffset + 1] & 255) + (32 * column << 8);
         int exitLeft = exitX >> 8;
         // Exit trigger: when the player is within half the exit's width and high enough to stand
         // on it in state 1 (or state 16 for character 1, lem), the level ends.
         if(Math.abs(PlayerRef.posX - exitLeft) <= exitWidth >> 1 && Math.abs(PlayerRef.posY - bottom) <= exitHeight) {
            if(Math.abs(PlayerRef.posY - bottom) >= exitHeight >> 1) {
               if(PlayerRef.posX - (exitLeft + exitWidth) <= exitWidth + PlayerRef.halfWidth && (PlayerRef.state == 1 || PlayerRef.character == 1 && PlayerRef.state == 16)) {
                  PlayerRef.fixedY = bottom - exitHeight + 1 << 8;
                  PlayerRef.moveMode = 6;
                  PlayerRef.state = 2;
                  PlayerRef.velY = 0;
                  PlayerRef.finishLevel();
               }

               PlayerRef.attachedObject = dataOffset;
            }
         } else {
            PlayerRef.attachedObject = -1;
            if(PlayerRef.moveMode == 4) {
               PlayerRef.moveMode = 4;
            }

            PlayerRef.moveCounter = 0;
         }

         // The exit's x is written back the same way as the box's, though nothing here changes it.
         indexBytes[index * 4 + 0] = (byte)((exitX >> 8) / 32);
         int localX = exitX - ((indexBytes[index * 4 + 0] & 255) * 32 << 8);
         objectData[dataOffset + 0] = (byte)((localX & 0xff00) >> 8);
         objectData[dataOffset + 1] = (byte)(localX & 255);
         return;
      }
      case 34:
         return;
      case 35: {
         // Hanging object: byte 4 marks it as triggered and byte 7 counts ticks after that.
         // Because deployed is shared, any untriggered type 35 in the window clears it each tick.
         int[] position = readObjectPosition(dataOffset, column, row);
         position[1] = (row + 1) * 32 << 8;
         int active = objectData[dataOffset + 4] & 255;
         int progress;
         if((progress = objectData[dataOffset + 7] & 255) > 90) {
            spawnSlot(position[0], position[1], type, index);
            return;
         }

         if(active == 0) {
            deployed = false;
         }

         if(!deployed) {
            // The player triggers it by overlapping the 128 pixels that start 120 pixels left of
            // its x.
            if(rangeOverlaps(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.width, (position[0] >> 8) - 120, 128)) {
               deployed = true;
               objectData[dataOffset + 4] = 1;
               hangTimer = 0L;
               return;
            }
         } else {
            hangTimer += 50L;
            // For 50 ticks it only hangs. It then moves right 1000 units (about 3.9 pixels) per
            // tick, and 3000 (about 11.7 pixels) after tick 70, not scaled by frameDelta. Past
            // tick 90 it becomes a falling slot.
            if(progress < 50) {
               ++progress;
            } else {
               ++progress;
               int speed = 1000;
               if(progress > 70) {
                  speed = 3000;
               }

               position[0] += speed;
            }

            indexBytes[index * 4 + 0] = (byte)((position[0] >> 8) / 32);
            position[0] -= (indexBytes[index * 4 + 0] & 255) * 32 << 8;
            objectData[dataOffset + 0] = (byte)((position[0] & 0xff00) >> 8);
            objectData[dataOffset + 1] = (byte)(position[0] & 255);
            objectData[dataOffset + 7] = (byte)progress;
         }
         return;
      }
      case 36: {
         // creature that grabs the player and carries him away
         int target;
         // Byte 4 selects the end column (byte 2 or 3), byte 6 is the speed and byte 5 the state:
         // 0 waits, 1 walks, 2 grabs, 3 holds, 4 lets go, 5 leaves. The changes from 2 to 3 and
         // from 4 to 5 happen in drawObject when those animations end, so a creature that is not
         // drawn stays in 2 or 4.
         if(objectData[dataOffset + 4] == 0) {
            target = (objectData[dataOffset + 2] & 255) * 32 << 8;
         } else {
            target = (objectData[dataOffset + 3] & 255) * 32 << 8;
         }

         int x = ((objectData[dataOffset + 0] & 255) << 8 | objectData[dataOffset + 1] & 255) + (32 * column << 8);
         int speed = target - x >= 0 ? (objectData[dataOffset + 6] & 255) * 100 : -((objectData[dataOffset + 6] & 255) * 100);
         tmpPos[0] = x;
         tmpPos[1] = (row + 1) * 32 << 8;
         switch(objectData[dataOffset + 5]) {
         case 0:
            // The speed's sign comes from target - x, so this end test holds only when x equals
            // the target exactly. A player within 96 pixels on either side then wakes the creature
            // and it turns around.
            if(objectData[dataOffset + 5] == 0 && (speed > 0 && target - x <= 0 || speed < 0 && target - x >= 0) && rangeOverlaps(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.width, (x >> 8) - 96, 192)) {
               objectData[dataOffset + 5] = 1;
               objectData[dataOffset + 4] = (byte)((objectData[dataOffset + 4] + 1) % 2);
            }
            break;
         case 1:
            x += speed * PlayerRef.frameDelta >> 10;
            if(speed > 0 && target - x <= 0 || speed < 0 && target - x >= 0) {
               objectData[dataOffset + 4] = (byte)((objectData[dataOffset + 4] + 1) % 2);
            }

            // The grab box is 24 × 40 at the x from before this tick's move. A grab sets the
            // player to state 2 at the bottom of the creature's cell, sets delayTimer to 20 and
            // moves the creature onto the player's x.
            if(objectData[dataOffset + 5] == 1 && rectsOverlap(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.posY, PlayerRef.width, PlayerRef.height, tmpPos[0] >> 8, tmpPos[1] >> 8, 24, 40)) {
               PlayerRef.state = 2;
               PlayerRef.velY = 0;
               PlayerRef.fixedY = tmpPos[1];
               PlayerRef.posY = tmpPos[1] >> 8;
               objectData[dataOffset + 5] = 2;
               PlayerRef.delayTimer = 20;
               x = PlayerRef.posX << 8;
               grabberAnimTime = 0L;
            }
            break;
         case 2:
            grabberAnimTime += 50L;
            break;
         case 3:
            // The hold lasts until PlayerRef.delayTimer runs out.
            if(PlayerRef.delayTimer <= 0) {
               objectData[dataOffset + 5] = 4;
               x += speed * PlayerRef.frameDelta >> 10;
               grabberAnimTime = 0L;
            }
            break;
         case 4:
            grabberAnimTime += 50L;
            break;
         case 5:
            x += speed * PlayerRef.frameDelta >> 10;
            if(speed > 0 && target - x <= 0 || speed < 0 && target - x >= 0) {
               // At the far end the creature detaches as a slot at y 0.
               spawnSlot(x, 0, type, index);
               return;
            }

            break;
         default:
            break;
         }

         indexBytes[index * 4 + 0] = (byte)((x >> 8) / 32);
         int localX = x - ((indexBytes[index * 4 + 0] & 255) * 32 << 8);
         objectData[dataOffset + 0] = (byte)((localX & 0xff00) >> 8);
         objectData[dataOffset + 1] = (byte)(localX & 255);
         return;
      }
      default:
         return;
      }
   }

   /**
    * Settles contact between the player and an enemy box whose left x and bottom y are in
    * position. It returns true when the enemy was removed or the player hurt, so the caller stops.
    * Result codes: 1 hurt, 2 shot, 3 stomped, 4 bounced off, 5 hit absorbed, 6 killed by touch
    * while invincible.
    */
   private static boolean resolvePlayerCollision(int[] position, int type, int index, int width, int height) {
      int result = 0;
      // No contact counts while the player is in state 6 or 17, or for an enemy at y 65280.
      if(rectsOverlap(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.posY, PlayerRef.width, PlayerRef.height, position[0] >> 8, position[1] >> 8, width, height) && PlayerRef.state != 6 && position[1] != 65280 && PlayerRef.state != 17) {
         // landing on top of the object
         if(PlayerRef.state == 1 && rectsOverlap(PlayerRef.posX - PlayerRef.halfWidth, PlayerRef.posY, PlayerRef.width, 15, position[0] >> 8, (position[1] >> 8) - (height - 15), width, 15)) {
            // A stomp needs state 1 and the player's bottom 15 pixels overlapping the enemy's top
            // 15 pixels.
            switch(type) {
            case 19:
               // bouncerDataOffset is set by the type 19 update just before this call, so this check
               // always reads the same object.
               if(objectData[bouncerDataOffset + 10] != 0) {
                  // Stomping an enraged type 19 hurts an unprotected player. A shield is spent
                  // instead and gives a bounce.
                  if(!PlayerRef.shielded && PlayerRef.protectionTimer <= 0) {
                     result = 1;
                     break;
                  }

                  if(PlayerRef.shielded) {
                     PlayerRef.protectionTimer = 1500;
                     PlayerRef.shielded = false;
                     result = 4;
                  }
                  break;
               }

               // On a calm type 19 the stomp bounces the player and, through bounceRequested,
               // starts the enemy's countdown.
               bounceRequested = true;
               result = 4;
               break;
            default:
               // Only character 0 (chuck) kills on stomp. The others treat a stomp as damage.
               result = PlayerRef.character == 0 ? 3 : 1;
               break;
            }
         } else {
            result = 1;
         }

         // While invincible, any contact becomes a touch kill.
         if(PlayerRef.invincible) {
            result = 6;
         }
      }

      // A shot touching the box kills the enemy and replaces any contact result. Types 19 and 20
      // are the exception: they only destroy the shot.
      if(projectileX >= 0 && rectsOverlap(projectileX >> 8, projectileY >> 8, projectileWidth, projectileHeight, position[0] >> 8, position[1] >> 8, width, height)) {
         if(type != 19 && type != 20) {
            result = 2;
         } else {
            spawnEffect(1, projectileX, projectileY);
            projectileX = -1;
         }
      }

      // A hurt becomes an absorbed hit while the player has a shield or protection. A shield is
      // spent and restarts 1500 ms of protection.
      if(result == 1 && (PlayerRef.shielded || PlayerRef.protectionTimer > 0)) {
         if(PlayerRef.shielded) {
            PlayerRef.protectionTimer = 1500;
            PlayerRef.shielded = false;
         }

         result = 5;
      }

      if(result == 2 || result == 3 || result == 6) {
         PlayerRef.killedEnemy = true;
         // Kills within 3000 ms of each other raise comboCount, and a longer gap resets it to 0.
         // Kills at 0, 1000, 2500 and 4000 ms, the first after a long pause, score 5, 10, 25 and
         // 50.
         comboCount = GameWorld.gameTime - lastHitTime < 3000L ? comboCount + 1 : 0;
         lastHitTime = GameWorld.gameTime;
         int points = comboCount > 2 ? 50 : comboCount > 1 ? 25 : comboCount > 0 ? 10 : 5;
         GameWorld.enemiesKilled++;
         awardPoints(points, position[0], position[1] - 8192);
      }

      switch(result) {
      case 1:
         PlayerRef.damage(0);
         return true;
      case 2:
         spawnEffectAtCenter(type, 5, position[0], position[1]);
         spawnSlot(position[0], position[1], type, index);
         projectileX = -1;
         return true;
      case 3:
         spawnSlot(position[0], position[1], type, index);
         // A stomp lifts the player to one pixel above its last y before the bounce.
         PlayerRef.posY = PlayerRef.prevPixelY - 1;
         PlayerRef.fixedY = PlayerRef.posY << 8;
         PlayerRef.bounce();
         return true;
      case 4:
         PlayerRef.bounce();
         PlayerRef.velY += PlayerRef.velY >> 4;
         // A bounce off a calm enemy adds 1/16 to the bounce speed and places the player one pixel
         // above the box top. It returns false, so the enemy stays and its update goes on.
         PlayerRef.fixedY = (position[1] >> 8) - height - 1 << 8;
         break;
      case 6:
         spawnSlot(position[0], position[1], type, index);
         return true;
      default:
         break;
      }

      return false;
   }

   /**
    * Centres an effect on an enemy box. The sizes match the boxes each type passes to
    * resolvePlayerCollision, and y is the box bottom, so for type 15 the effect lands 32 pixels
    * right of and 26 pixels above the position.
    */
   private static void spawnEffectAtCenter(int type, int effect, int x, int y) {
      int width = 0;
      int height = 0;
      switch(type) {
      case 1:
      case 2:
         width = 45;
         height = 47;
         break;
      case 13:
         width = 29;
         height = 34;
         break;
      case 14:
      case 29:
         width = 43;
         height = 32;
         break;
      case 15:
         width = 65;
         height = 52;
         break;
      case 16:
         width = 50;
         height = 59;
         break;
      case 17:
         width = 45;
         height = 47;
         break;
      case 19:
         width = 43;
         height = 48;
         break;
      default:
         break;
      }

      spawnEffect(effect, x + (width / 2 << 8), y - (height / 2 << 8));
   }

   /**
    * Rectangles are given by left x and bottom y and extend upward by their height. Edges that
    * only touch count as overlapping.
    */
   private static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      return x1 + width1 >= x2 && x2 + width2 >= x1 && y1 >= y2 - height2 && y2 >= y1 - height1;
   }

   /**
    * The same inclusive overlap test on one axis.
    */
   private static boolean rangeOverlaps(int start1, int length1, int start2, int length2) {
      return start1 + length1 >= start2 && start2 + length2 >= start1;
   }

   /**
    * The box's track runs between the columns in bytes 2 and 3, in either order. x is off when the
    * box's right edge would pass the end of the higher column's cell, or its left edge lies in a
    * column below the lower one. With columns 4 and 10 and a 40 pixel box, the limits are 312 and
    * 128 pixels.
    */
   private static boolean isOffPlatform(int dataOffset, int x) {
      boolean off = false;
      if((objectData[dataOffset + 2] & 255) > (objectData[dataOffset + 3] & 255)) {
         if(x >> 8 > (objectData[dataOffset + 2] & 255) * 32 - pushBoxWidth + 32) {
            off = true;
         } else if(x / 32 >> 8 < (objectData[dataOffset + 3] & 255)) {
            off = true;
         }
      } else if(x >> 8 > (objectData[dataOffset + 3] & 255) * 32 - pushBoxWidth + 32) {
         off = true;
      } else if(x / 32 >> 8 < (objectData[dataOffset + 2] & 255)) {
         off = true;
      }

      return off;
   }

   /**
    * Draws one entry at screen x = world x - cameraX + screenOffsetX and screen y = world y +
    * screenOffsetY. Most sprites are anchored at the bottom of their cell, (row + 1) × 32.
    */
   private static void drawObject(Graphics g, int index) {
      int column = indexBytes[index * 4 + 0] & 255;
      int packed = indexBytes[index * 4 + 1] & 255;
      int offsetHigh = packed << 27 >>> 27;
      int row = packed >>> 5;
      int type = indexBytes[index * 4 + 2] & 255;
      int dataOffset = indexBytes[index * 4 + 3] & 255 | offsetHigh << 8;
      switch(type) {
      case 0:
      case 10:
      // Platforms draw at their moving position, anchored at the top of their row.
      case 11: {
         int localX = (objectData[dataOffset + 0] & 255) << 8 | objectData[dataOffset + 1] & 255;
         int localY = (objectData[dataOffset + 2] & 255) << 8 | objectData[dataOffset + 3] & 255;
         platformSprite.drawFrame(g, 0, (localX + (column * 32 << 8) >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (localY + (row * 32 << 8) >> 8) + GameWorld.screenOffsetY, 0);
         return;
      }
      case 1:
         enemySprite.drawAnimation(g, 7, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, true);
         return;
      case 2: {
         int shift = 0;
         int x = ((objectData[dataOffset + 0] & 255) << 8 | objectData[dataOffset + 1] & 255) + (column * 32 << 8);
         int bottom = (row + 1) * 32;
         int target;
         if(objectData[dataOffset + 4] == 0) {
            target = (objectData[dataOffset + 2] & 255) * 32 << 8;
         } else {
            target = (objectData[dataOffset + 3] & 255) * 32 << 8;
         }

         // Heading right flips the sprite (transform 2) and moves it 45 pixels right, since shift
         // is subtracted.
         int flip;
         if(target > x) {
            flip = 1;
            shift = -45;
         } else {
            flip = 0;
         }

         enemySprite.drawAnimation(g, 8, GameWorld.gameTime, (x >> 8) - GameWorld.cameraX - shift + GameWorld.screenOffsetX, bottom + GameWorld.screenOffsetY, flip << 1, true);
         return;
      }
      case 3:
         // Coins have one look for character 0 and another for character 1; other characters see
         // nothing.
         if(PlayerRef.character == 0) {
            powerupSprite.drawAnimation(g, 4, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, true);
            return;
         }

         if(PlayerRef.character == 1) {
            powerupSprite.drawAnimation(g, 5, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, true);
            return;
         }

         return;
      case 4:
         if(PlayerRef.character == 1) {
            powerupSprite.drawAnimation(g, 16, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, true);
            return;
         }

         // This draw and type 5 use scroll coordinates: the column relative to
         // GameWorld.scrollColumn times 32 plus scrollOffset, with y at the row top and no screen
         // offset.
         powerupSprite.drawFrame(g, 18, (column - GameWorld.scrollColumn) * 32 + scrollOffset, row * 32, 0);
         return;
      case 5:
         if(PlayerRef.character == 2) {
            powerupSprite.drawFrame(g, 35, (column - GameWorld.scrollColumn) * 32 + scrollOffset, row * 32, 0);
            return;
         }

         powerupSprite.drawFrame(g, 9, (column - GameWorld.scrollColumn) * 32 + scrollOffset, row * 32, 0);
         return;
      case 6:
         powerupSprite.drawAnimation(g, 7, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, true);
         return;
      case 7: {
         int x = ((objectData[dataOffset + 0] & 255) << 8 | objectData[dataOffset + 1] & 255) + (column * 32 << 8);
         // The box's bottom sits on the bottom of its cell.
         powerupSprite.drawFrame(g, 10, (x >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 - powerupSprite.getFrameHeight(10) + GameWorld.screenOffsetY, 0);
         return;
      }
      case 8:
         if(PlayerRef.character == 1) {
            powerupSprite.drawAnimation(g, 15, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, true);
            return;
         }

         powerupSprite.drawAnimation(g, 3, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, true);
         return;
      case 13: {
         int shotX = objectData[dataOffset + 0] & 255;
         int shotHeight = objectData[dataOffset + 1] & 255;
         long frameTime = 0L;
         int counter = objectData[dataOffset + 4] & 255;
         int delay;
         // In the last five ticks before a shot, the wind-up frame time is (5 - ticks left) × 100
         // ms; with delay 40 and counter 38 it is 300 ms.
         if((delay = objectData[dataOffset + 5] & 255) - counter < 5) {
            frameTime = (5 - (delay - counter)) * 100;
         } else if(delay <= counter) {
            frameTime = 0L;
         }

         if(shotHeight != 0) {
            enemySprite.drawAnimation(g, 10, GameWorld.gameTime, column * 32 + shotX - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 - shotHeight + GameWorld.screenOffsetY, 0, true);
         }

         enemySprite.drawAnimation(g, 9, frameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, false);
         return;
      }
      case 14: {
         int[] position = readObjectPosition(dataOffset, column, row);
         int shift = 0;
         int flip;
         // The enemy is drawn unflipped while its target column, plus half the player and 43
         // pixels, lies left of it. Otherwise it is flipped and shifted 43 pixels.
         if((objectData[dataOffset + 6] & 255) * 32 + PlayerRef.halfWidth + 43 < position[0] >> 8) {
            flip = 0;
         } else {
            flip = 1;
            shift = 43;
         }

         enemySprite.drawAnimation(g, 15, GameWorld.gameTime, (position[0] >> 8) - GameWorld.cameraX + shift + GameWorld.screenOffsetX, (position[1] >> 8) + GameWorld.screenOffsetY, flip << 1, true);
         return;
      }
      case 15: {
         int[] position = readObjectPosition(dataOffset, column, row);
         int shift = 0;
         int targetIndex;
         if(objectData[dataOffset + 8] == 0) {
            targetIndex = 6;
         } else {
            targetIndex = 4;
         }

         int flip;
         // The sprite is flipped and shifted 65 pixels when the end it heads for is at or right of
         // its x.
         if(((objectData[dataOffset + targetIndex] & 255) * 32 << 8) < position[0]) {
            flip = 0;
         } else {
            shift = 65;
            flip = 1;
         }

         creatureSprite.drawAnimation(g, 0, GameWorld.gameTime, (position[0] >> 8) - GameWorld.cameraX + shift + GameWorld.screenOffsetX, (position[1] >> 8) + GameWorld.screenOffsetY, flip << 1, true);
         return;
      }
      case 16: {
         int[] position = readObjectPosition(dataOffset, column, row);
         byte velocity = objectData[dataOffset + 4];
         long frameTime = GameWorld.gameTime;
         int counter = objectData[dataOffset + 5] & 255;
         boolean loop = false;
         int frame;
         // While counting on the ground, frame 2 loops. In the air it shows frame 2 while falling
         // and frame 3 while rising.
         if(counter > 0) {
            frame = 2;
            loop = true;
            frameTime = GameWorld.gameTime;
         } else {
            frame = velocity > 0 ? 2 : 3;
         }

         g.setColor(13421772);
         creatureSprite.drawAnimation(g, frame, frameTime, (position[0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (position[1] >> 8) + GameWorld.screenOffsetY, 0, loop);
         return;
      }
      case 17: {
         int spikeLength = objectData[dataOffset + 0] & 255;
         int spikeHeight = objectData[dataOffset + 1] & 255;
         int direction = objectData[dataOffset + 3] & 255;
         int counter = objectData[dataOffset + 4] & 255;
         int delay = objectData[dataOffset + 5] & 255;
         int frame = 5;
         long frameTime;
         // With a height set, frame 17 shows while the spike is at 0 or at least 45 out, and frame
         // 5 plays while the spike is in between; with no height set, frame 3 loops. The last five
         // ticks before a shot override this with wind-up frame 5, timed as for type 13, and frame
         // 17 otherwise starts 1000 ms after lastShotTime.
         if(spikeHeight != 0) {
            if(spikeLength <= 0 || spikeLength >= 45) {
               frame = 17;
               frameTime = 0L;
            } else {
               frameTime = GameWorld.gameTime;
            }
         } else {
            frame = 3;
            frameTime = GameWorld.gameTime;
         }

         if(delay - counter < 5) {
            frame = 5;
            frameTime = (5 - (delay - counter)) * 100;
         } else if(frame == 17) {
            frameTime = -1000L + (GameWorld.gameTime - lastShotTime);
         }

         // Directions 0–2 draw the spike to the left and the enemy unflipped. Directions 3–5 draw
         // the spike to the right and flip the enemy with transform 2.
         if(direction < 3) {
            if(spikeLength != 0) {
               powerupSprite.drawAnimation(g, 11, GameWorld.gameTime, column * 32 - spikeLength - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 - spikeHeight + GameWorld.screenOffsetY + (projectileHeight << 1), 0, true);
            }

            // lastShotTime is reset when the non-looping animation returns -1; only directions 0–2
            // do this.
            if(enemySprite.drawAnimation(g, frame, frameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, false) == -1) {
               lastShotTime = 0L;
               return;
            }
         } else {
            if(spikeLength != 0) {
               powerupSprite.drawAnimation(g, 11, GameWorld.gameTime, column * 32 + spikeLength - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 - spikeHeight + GameWorld.screenOffsetY + projectileHeight / 2, 0, true);
            }

            enemySprite.drawAnimation(g, frame, frameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 2, false);
         }

         return;
      }
      case 19: {
         int[] position = readObjectPosition(dataOffset, column, row);
         int shift = 0;
         int frame = objectData[dataOffset + 10] == 0 ? 0 : 2;
         int targetIndex;
         if(objectData[dataOffset + 8] == 0) {
            targetIndex = 6;
         } else {
            targetIndex = 4;
         }

         int flip;
         if(((objectData[dataOffset + targetIndex] & 255) * 32 << 8) < position[0]) {
            flip = 0;
         } else {
            shift = 43;
            flip = 1;
         }

         position[1] += 8192;
         enemySprite.drawAnimation(g, frame, GameWorld.gameTime, (position[0] >> 8) - GameWorld.cameraX + shift + GameWorld.screenOffsetX, (position[1] >> 8) + GameWorld.screenOffsetY, flip << 1, true);
         return;
      }
      case 21: {
         int[] position = readObjectPosition(dataOffset, column, row);
         int fallDelay = (objectData[dataOffset + 7] & 255) * 2;
         // Ticks left before the fall, masked to 0–255. In the last four ticks frame 3 plays, its
         // time stepping 25 ms per tick and continuing through the fall through byte 8.
         int remaining = fallDelay - objectData[dataOffset + 6] & 255;
         int frame = 1;
         long frameTime = GameWorld.gameTime;
         if((objectData[dataOffset + 6] & 255) > 0) {
            frame = 2;
         }

         if(remaining < 4) {
            frame = 3;
            frameTime = (4 - remaining + objectData[dataOffset + 8]) * 25;
         }

         // Row 0 holds a fallen platform, which is not drawn.
         if(row == 0) {
            return;
         }

         platformSprite.drawAnimation(g, frame, frameTime, (position[0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (position[1] >> 8) + GameWorld.screenOffsetY, 0, true);
         return;
      }
      case 23: {
         int[] position = readObjectPosition(dataOffset, column, row);
         // The spring is drawn at its rest row and animated by the shared springTimer. The two
         // bursts show for 550 ms after a press, the second starting 150 ms in.
         long frameTime = springTimer;
         position[1] = row * 32 << 8;
         powerupSprite.drawAnimation(g, 1, frameTime, (position[0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (position[1] >> 8) + 32 + GameWorld.screenOffsetY, 0, false);
         if(GameWorld.springTime != 0L && GameWorld.clockTime - GameWorld.springTime < 550L) {
            GameWorld.drawBurst(g, 0, GameWorld.clockTime, 0, GameWorld.springTime, (position[0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (position[1] >> 8) - 32 + GameWorld.screenOffsetY);
            if(GameWorld.clockTime - GameWorld.springTime > 150L) {
               GameWorld.drawBurst(g, 1, GameWorld.clockTime - 150L, -10, GameWorld.springTime, (position[0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (position[1] >> 8) - 32 + GameWorld.screenOffsetY);
            }
         }

         return;
      }
      case 24:
         return;
      case 29: {
         int[] position = readObjectPosition(dataOffset, column, row);
         int shift = 0;
         int flip;
         if((objectData[dataOffset + 6] & 255) * 32 + PlayerRef.halfWidth + 43 < position[0] >> 8) {
            flip = 0;
         } else {
            flip = 1;
            shift = 43;
         }

         // Attack frame 16 shows from five ticks before the attack count is complete.
         if(objectData[dataOffset + 12] >= objectData[dataOffset + 11] - 5) {
            enemySprite.drawAnimation(g, 16, GameWorld.gameTime, (position[0] >> 8) - GameWorld.cameraX + shift + GameWorld.screenOffsetX, (position[1] >> 8) + GameWorld.screenOffsetY, flip << 1, true);
            return;
         }

         enemySprite.drawAnimation(g, 15, GameWorld.gameTime, (position[0] >> 8) - GameWorld.cameraX + shift + GameWorld.screenOffsetX, (position[1] >> 8) + GameWorld.screenOffsetY, flip << 1, true);
         return;
      }
      case 30:
         return;
      case 31:
         return;
      case 32:
         powerupSprite.drawAnimation(g, 8, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, true);
         return;
      case 33:
         // The exit shows frame 14 while gameState is 5 and PlayerRef.animTime is under 4000, and
         // frame 12 otherwise. Frame 13 is drawn over it only outside the front pass.
         if(GameWorld.gameState == 5 && PlayerRef.animTime < 4000) {
            powerupSprite.drawAnimation(g, 14, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, true);
         } else {
            powerupSprite.drawAnimation(g, 12, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, true);
         }

         if(!frontPass) {
            powerupSprite.drawAnimation(g, 13, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, true);
            return;
         }

         return;
      case 34: {
         // Byte 0 chooses the arrow frame through frameForType.
         int frame = frameForType(objectData[dataOffset + 0]);
         arrowSprite.drawAnimation(g, frame, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (row + 1) * 32 + GameWorld.screenOffsetY, 0, true);
         return;
      }
      case 35: {
         int[] position = readObjectPosition(dataOffset, column, row);
         int frame = 6;
         boolean loop = true;
         long frameTime = GameWorld.gameTime;
         // While deployed, frame 8 plays once, timed by hangTimer. A platform frame is always
         // drawn 32 pixels to the object's left.
         if(deployed) {
            frame = 8;
            loop = false;
            frameTime = hangTimer;
         }

         creatureSprite.drawAnimation(g, frame, frameTime, (position[0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (position[1] >> 8) + GameWorld.screenOffsetY, 0, loop);
         platformSprite.drawFrame(g, 0, (position[0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX - 32, (position[1] >> 8) + GameWorld.screenOffsetY, 0);
         return;
      }
      case 36: {
         int shift = 0;
         int x = ((objectData[dataOffset + 0] & 255) << 8 | objectData[dataOffset + 1] & 255) + (column * 32 << 8);
         int bottom = (row + 1) * 32;
         int target;
         if(objectData[dataOffset + 4] == 0) {
            target = (objectData[dataOffset + 2] & 255) * 32 << 8;
         } else {
            target = (objectData[dataOffset + 3] & 255) * 32 << 8;
         }

         int flip;
         if(target > x) {
            flip = 1;
            shift = -24;
         } else {
            flip = 0;
         }

         // Drawing follows byte 5. State 0 uses frame 1; states 1 and 5 use frame 2; state 2 plays
         // frame 3 once; state 3 uses frame 4 with an arrow one row up on each side; state 4 plays
         // frame 5 once. Any other value draws nothing.
         if(objectData[dataOffset + 5] != 1) {
            if(objectData[dataOffset + 5] == 0) {
               creatureSprite.drawAnimation(g, 1, GameWorld.gameTime, (x >> 8) - GameWorld.cameraX - shift + GameWorld.screenOffsetX, bottom + GameWorld.screenOffsetY, flip << 1, true);
               return;
            }

            if(objectData[dataOffset + 5] == 2) {
               // When the grab animation ends, the state moves to 3, the hold.
               if(creatureSprite.drawAnimation(g, 3, grabberAnimTime, (x >> 8) - GameWorld.cameraX - shift + GameWorld.screenOffsetX, bottom + GameWorld.screenOffsetY, flip << 1, false) == -1) {
                  objectData[dataOffset + 5] = 3;
                  return;
               }

               return;
            }

            if(objectData[dataOffset + 5] == 3) {
               // During the hold the sprite is flipped whenever the player faces left.
               if(PlayerRef.facingLeft) {
                  flip = 1;
               }

               creatureSprite.drawAnimation(g, 4, GameWorld.gameTime, (x >> 8) - GameWorld.cameraX - shift + GameWorld.screenOffsetX, bottom + GameWorld.screenOffsetY, flip << 1, true);
               int leftArrow = frameForType(4);
               int rightArrow = frameForType(6);
               arrowSprite.drawAnimation(g, leftArrow, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX - 32, (row - 1) * 32 + GameWorld.screenOffsetY, 0, true);
               arrowSprite.drawAnimation(g, rightArrow, GameWorld.gameTime, column * 32 - GameWorld.cameraX + GameWorld.screenOffsetX + 32, (row - 1) * 32 + GameWorld.screenOffsetY, 0, true);
               return;
            }

            if(objectData[dataOffset + 5] == 4) {
               // When the release animation ends, the state moves to 5 and the creature leaves.
               if(creatureSprite.drawAnimation(g, 5, grabberAnimTime, (x >> 8) - GameWorld.cameraX - shift + GameWorld.screenOffsetX, bottom + GameWorld.screenOffsetY, flip << 1, false) == -1) {
                  objectData[dataOffset + 5] = 5;
                  return;
               }

               return;
            }

            if(objectData[dataOffset + 5] != 5) {
               return;
            }
         }

         creatureSprite.drawAnimation(g, 2, GameWorld.gameTime, (x >> 8) - GameWorld.cameraX - shift + GameWorld.screenOffsetX, bottom + GameWorld.screenOffsetY, flip << 1, true);
         return;
      }
      default:
         return;
      }
   }

   /**
    * Maps arrow kinds 2, 3, 4, 5, 6, 8 and 9 to arrowSprite frames, and any other kind to frame 0.
    * Type 36 uses kinds 4 and 6 for its two arrows.
    */
   private static int frameForType(int type) {
      int frame;
      switch(type) {
      case 2:
         frame = 7;
         break;
      case 3:
         frame = 11;
         break;
      case 4:
         frame = 14;
         break;
      case 5:
         frame = 6;
         break;
      case 6:
         frame = 8;
         break;
      case 8:
         frame = 9;
         break;
      case 9:
         frame = 10;
         break;
      default:
         frame = 0;
         break;
      }

      return frame;
   }

   /**
    * Moves the shot horizontally only. It is removed past the level edge or on hitting a solid
    * tile in rows 1–7. prevShotColumn stores the column and prevShotRow stores the row of the previous frame;
    * together with lastTile they stop the shot from stopping on the tile it started in.
    */
   private static void updateProjectile() {
      projectileAge += 50;
      projectileX += projectileVelocity * PlayerRef.frameDelta >> 10;
      // A shot below the level or past its right edge ends here. A shot going left past 0 ends by
      // turning negative.
      if(projectileY >> 8 > GameWorld.levelHeight || projectileX >> 8 > GameWorld.levelWidth) {
         projectileX = -1;
      }

      // Rows are counted as (y / 32) - 1, the same row + 1 bottom convention the objects use. Only
      // rows 1 to 7 are tested against tiles.
      int row = (projectileY >> 8) / 32 - 1;
      int column = (projectileX >> 8) / 32;
      if(row < 8 && row > 0) {
         byte tile = PlayerRef.tileFlagAt(column, row);
         // A positive tile flag stops the shot only when the shot has entered a new column and the
         // flag differs from the last one seen. It does not stop on a tick where the row changed
         // while stuckCount is positive.
         if(tile > 0 && !(row != prevShotRow && stuckCount > 0) && column != prevShotColumn && tile != lastTile) {
            spawnEffect(1, projectileX, projectileY);
            projectileX = -1;
         }

         lastTile = tile;
      }

      prevShotColumn = column;
      prevShotRow = row;
   }

   /**
    * The shot is flipped by the player's current facing, not by the shot's own direction.
    * Character 0 uses frame 10, character 1 frame 11, and other characters draw nothing.
    */
   private static void drawProjectile(Graphics g) {
      int flip = 0;
      if(PlayerRef.facingLeft) {
         flip = 1;
      }

      if(PlayerRef.character == 0) {
         powerupSprite.drawAnimation(g, 10, GameWorld.gameTime, (projectileX >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (projectileY >> 8) + GameWorld.screenOffsetY, flip << 1, true);
      } else {
         if(PlayerRef.character != 1) {
            return;
         }

         powerupSprite.drawAnimation(g, 11, GameWorld.gameTime, (projectileX >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (projectileY >> 8) + GameWorld.screenOffsetY, flip << 1, true);
      }

   }

   // rope state: speed, swing phase, anchor column, anchor row, angle (16.16), bottom row
   private static int[] readObjectState(int dataOffset) {
      // The speed and the angle each span four big-endian bytes (0–3 and 7–10). In 16.16 degrees,
      // 5 degrees is 327680.
      int[] state = new int[6];
      state[0] = (objectData[dataOffset + 0] & 255) << 24 | (objectData[dataOffset + 1] & 255) << 16 | (objectData[dataOffset + 2] & 255) << 8 | objectData[dataOffset + 3] & 255;
      state[1] = objectData[dataOffset + 4] & 255;
      state[2] = objectData[dataOffset + 5] & 255;
      state[3] = objectData[dataOffset + 6] & 255;
      state[4] = (objectData[dataOffset + 7] & 255) << 24 | (objectData[dataOffset + 8] & 255) << 16 | (objectData[dataOffset + 9] & 255) << 8 | objectData[dataOffset + 10] & 255;
      state[5] = objectData[dataOffset + 11] & 255;
      return state;
   }

   private static void writeObjectState(int[] state, int dataOffset) {
      // Masking and then shifting keeps one byte of each word, and the byte cast drops the rest.
      objectData[dataOffset + 0] = (byte)((state[0] & -16777216) >> 24);
      objectData[dataOffset + 1] = (byte)((state[0] & 16711680) >> 16);
      objectData[dataOffset + 2] = (byte)((state[0] & 0xff00) >> 8);
      objectData[dataOffset + 3] = (byte)(state[0] & 255);
      objectData[dataOffset + 4] = (byte)state[1];
      objectData[dataOffset + 5] = (byte)state[2];
      objectData[dataOffset + 6] = (byte)state[3];
      objectData[dataOffset + 7] = (byte)((state[4] & -16777216) >> 24);
      objectData[dataOffset + 8] = (byte)((state[4] & 16711680) >> 16);
      objectData[dataOffset + 9] = (byte)((state[4] & 0xff00) >> 8);
      objectData[dataOffset + 10] = (byte)(state[4] & 255);
      objectData[dataOffset + 11] = (byte)state[5];
   }

   /**
    * Only a player in state 0 or 1 can catch a rope. In other states this rope is cleared from
    * lastGrabbed, so it can be caught again later.
    */
   private static void tryGrab(int dataOffset) {
      if(PlayerRef.state != 1 && PlayerRef.state != 0) {
         if(lastGrabbed == dataOffset) {
            lastGrabbed = -1;
         }

         return;
      }

      int[] rope = readObjectState(dataOffset);
      // The rope's x at the player's height is posY × tan(angle), computed as sine over cosine. At
      // exactly 90 degrees, where the cosine is 0, it uses posX × sine instead. Phases 1 and 2 lie
      // on the negative side, so the offset is negated.
      int offset = rope[4] >> 16 == 90 ? PlayerRef.posX * sinFixed(rope[4] >> 16) >> 16 : PlayerRef.posY * sinFixed(rope[4] >> 16) / cosFixed(rope[4] >> 16);
      if(rope[1] == 1 || rope[1] == 2) {
         offset = -offset;
      }

      int ropeX = offset + rope[2] * 32;
      // A catch needs the player's top above the bottom row, the player's feet below the anchor
      // row, and the player's x within 32 pixels of the rope.
      if(PlayerRef.posY - PlayerRef.height < rope[5] * 32 && PlayerRef.posY > rope[3] * 32 && Math.abs(PlayerRef.posX - ropeX) < 32 && (lastGrabbed != dataOffset || PlayerRef.state == 1)) {
         // gripDistance is the grip's distance along the rope, in 16.16 fixed point. A grip below
         // the rope's bottom row cancels the grab.
         gripDistance = ((PlayerRef.fixedY << 8) - (rope[3] << 16) * 32) / cosFixed(rope[4] >> 16) << 16;
         if(gripDistance >> 16 > (rope[5] - rope[3]) * 32) {
            return;
         }

         startGrab(dataOffset);
      }
   }

   /**
    * Subtracts the player's x speed from the rope speed and gives a resting rope a phase from the
    * player's facing: 1 when facing left, 3 otherwise. It then records the grip and puts the
    * player in moveMode 5, state 8. Example grip: anchor row 2 (64 pixels), player y 128, angle 0
    * gives (128 - 64) × 65536 / 65536 = 64 pixels, stored as 64 << 16.
    */
   private static void startGrab(int dataOffset) {
      int[] rope = readObjectState(dataOffset);
      rope[0] -= PlayerRef.velX;
      if(rope[1] == 0) {
         if(PlayerRef.facingLeft) {
            rope[1] = 1;
         } else {
            rope[1] = 3;
         }
      }

      grabbedRope = dataOffset;
      gripDistance = ((PlayerRef.fixedY << 8) - (rope[3] << 16) * 32) / cosFixed(rope[4] >> 16) << 16;
      PlayerRef.moveMode = 5;
      PlayerRef.state = 8;
      writeObjectState(rope, dataOffset);
   }

   /**
    * The player lets go when anything changes its state away from 8; the rope then becomes
    * lastGrabbed.
    */
   private static void updateGrab(int dataOffset) {
      int[] rope = readObjectState(dataOffset);
      if(PlayerRef.state != 8) {
         lastGrabbed = grabbedRope;
         grabbedRope = -1;
         return;
      }

      grabState = rope[1];
      // The player is placed along the rope at gripDistance from the anchor.
      int offsetX = sinFixed(rope[4] >> 16) * (gripDistance >> 16);
      int offsetY = cosFixed(rope[4] >> 16) * (gripDistance >> 16);
      if(rope[1] == 1 || rope[1] == 2) {
         offsetX = -offsetX;
      }

      int x = offsetX + (rope[2] << 16) * 32;
      int y = offsetY + (rope[3] << 16) * 32;
      PlayerRef.fixedX = x >> 8;
      PlayerRef.fixedY = y >> 8;
      // Left adds 3000 to the speed in phases 1 and 4 and right adds 3000 in phases 2 and 3, up to
      // 750000. The opposite key takes 3000 off, down to 0. A rope in phase 0 ignores both.
      if(GameWorld.leftPressed) {
         if(rope[1] != 1 && rope[1] != 4) {
            if(rope[1] != 0) {
               rope[0] -= 3000;
               if(rope[0] < 0) {
                  rope[0] = 0;
               }
            }
         } else {
            rope[0] += 3000;
            // Left pushes get another 24000 while the speed is at most 80000 and the angle is
            // under 35 degrees (2293760). Right pushes get no such boost.
            if(rope[0] <= 80000 && rope[4] < 2293760) {
               rope[0] += 24000;
            }

            if(rope[0] > 750000) {
               rope[0] = 750000;
            }
         }
      } else if(GameWorld.rightPressed) {
         if(rope[1] == 1 || rope[1] == 4) {
            rope[0] -= 3000;
            if(rope[0] < 0) {
               rope[0] = 0;
            }
         } else if(rope[1] != 0) {
            rope[0] += 3000;
            if(rope[0] > 750000) {
               rope[0] = 750000;
            }
         }
      }

      // Jumping bounces the player off and releases the rope. Holding down slides the player one
      // pixel per tick at frameDelta 1024, and past the bottom row drops the player in state 1
      // with a y speed of 256.
      if(GameWorld.jumpPressed) {
         PlayerRef.bounce();
         lastGrabbed = grabbedRope;
         grabbedRope = -1;
      } else {
         boolean climbing;
         if(GameWorld.downPressed) {
            gripDistance += 65536 * PlayerRef.frameDelta >> 10;
            if(gripDistance >> 16 > (rope[5] - rope[3]) * 32) {
               lastGrabbed = grabbedRope;
               grabbedRope = -1;
               PlayerRef.state = 1;
               PlayerRef.moveMode = 0;
               PlayerRef.velY = 256;
            }

            climbing = true;
         } else {
            climbing = false;
         }

         PlayerRef.climbing = climbing;
      }

      writeObjectState(rope, dataOffset);
   }

   /**
    * Swing cycle: phases 1 and 3 swing outward, with the angle growing by the speed while the
    * speed loses 18000 plus damping. At speed 0 they turn into phases 2 and 4, which swing back
    * and gain speed until the angle crosses 0. The rope then passes to the other side, 2 to 3 and
    * 4 to 1. Damping each tick is speed / 64 + 100.
    */
   private static void updatePhysics(int dataOffset) {
      int[] rope = readObjectState(dataOffset);
      switch(rope[1]) {
      case 0:
         // A resting rope starts only when held and pushed: speed 60000 at 5 degrees, in the
         // direction of the push.
         if(grabbedRope == dataOffset) {
            if(GameWorld.rightPressed) {
               rope[1] = 3;
               rope[0] = 60000;
               rope[4] = 327680;
               break;
            }

            if(GameWorld.leftPressed) {
               rope[1] = 1;
               rope[0] = 60000;
               rope[4] = 327680;
            }
         }
         break;
      case 1:
         rope[4] += rope[0];
         rope[0] -= 18000;
         rope[0] -= (rope[0] >> 6) + 100;
         if(rope[0] <= 0) {
            rope[0] = 0;
            rope[1] = 2;
            if(rope[4] < 0) {
               rope[4] = -rope[4];
            }
         }
         break;
      case 2:
         rope[4] -= rope[0];
         rope[0] += 18000;
         rope[0] -= (rope[0] >> 6) + 100;
         if(rope[0] <= 0) {
            rope[0] = 0;
         }

         if(rope[4] <= 0) {
            rope[4] = -rope[4];
            rope[1] = 3;
         }
         break;
      case 3:
         // Example: in phase 3 at 5 degrees with speed 60000, the angle grows to 387680 and the
         // speed drops to 42000, then by 656 + 100 to 41244.
         rope[4] += rope[0];
         rope[0] -= 18000;
         rope[0] -= (rope[0] >> 6) + 100;
         if(rope[0] <= 0) {
            rope[0] = 0;
            rope[1] = 4;
            if(rope[4] < 0) {
               rope[4] = -rope[4];
            }
         }
         break;
      case 4:
         rope[4] -= rope[0];
         rope[0] += 18000;
         rope[0] -= (rope[0] >> 6) + 100;
         if(rope[0] <= 0) {
            rope[0] = 0;
         }

         if(rope[4] <= 0) {
            rope[4] = -rope[4];
            rope[1] = 1;
         }
         break;
      default:
         break;
      }

      // A rope slower than 5000 within 5 degrees of hanging straight comes to rest.
      if(rope[1] != 0 && rope[0] < 5000 && Math.abs(rope[4]) < 327680) {
         rope[0] = 0;
         rope[4] = 0;
         rope[1] = 0;
      }

      // With neither key held, the speed loses another 1/64 plus 400. An outward swing slower than
      // 90000 stops at once and turns back on the next tick.
      if(!GameWorld.leftPressed && !GameWorld.rightPressed && rope[0] > 0) {
         rope[0] -= rope[0] >> 6;
         rope[0] -= 400;
         if(rope[0] < 90000 && (rope[1] == 3 || rope[1] == 1)) {
            rope[0] = 0;
         }
      }

      // Past 70 degrees (4587520) the speed loses an eighth each tick.
      if(rope[4] > 4587520) {
         rope[0] -= rope[0] >> 3;
      }

      writeObjectState(rope, dataOffset);
   }

   /**
    * Used records come first, and the first -1 ends the list. Each record loses 50 ms per tick.
    * When one runs out, the last record is moved into its place and gets its motion at this index,
    * but it only starts aging on the next tick.
    */
   private static void updateEffects() {
      for(int effect = 0; effect < effects.length; effect += 4) {
         if(effects[effect + 0] == -1) {
            return;
         }

         effects[effect + 2] -= 50;
         if(effects[effect + 2] <= 0) {
            removeEffect(effect);
         }

         switch(effects[effect + 3]) {
         case 8:
            // Kind 8 drifts right 600 units per tick and wobbles in y by a sine of time and its
            // record index.
            effects[effect + 0] += 600;
            effects[effect + 1] += (sinFixed(Math.abs((int)GameWorld.gameTime / 10 + effect * 20) % 360) - 8192) >> 6;
            break;
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
            // Kinds 10–14, the floating point numbers, rise 600 units per tick and wobble in x.
            effects[effect + 1] -= 600;
            effects[effect + 0] += (sinFixed(Math.abs((int)Math.abs(GameWorld.gameTime) / 5) % 360) - 8192) >> 7;
            break;
         default:
            break;
         }
      }

   }

   public static void drawEffects(Graphics g) {
      // Stops at the end marker or at a record whose time has gone negative. Kinds 10–14 print
      // their points as text, with the position as the text's top centre (anchor 17 is HCENTER |
      // TOP). The other kinds play effect frame 1, flipped for kinds 0, 1 and 6, using the
      // remaining time as the animation clock.
      for(int effect = 0; effect < effects.length && effects[effect + 0] != -1; effect += 4) {
         if(effects[effect + 2] < 0) {
            return;
         }

         SpriteSheet sprite;
         int frame;
         int flip;
         switch(effects[effect + 3]) {
         case 0:
         case 1:
         case 6:
            sprite = effectSprite;
            frame = defaultFrame();
            flip = 1;
            break;
         case 10:
            GameWorld.font.drawString(g, "5", (effects[effect + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effects[effect + 1] >> 8) + GameWorld.screenOffsetY, 17);
            continue;
         case 11:
            GameWorld.font.drawString(g, "10", (effects[effect + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effects[effect + 1] >> 8) + GameWorld.screenOffsetY, 17);
            continue;
         case 12:
            GameWorld.font.drawString(g, "25", (effects[effect + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effects[effect + 1] >> 8) + GameWorld.screenOffsetY, 17);
            continue;
         case 13:
            GameWorld.font.drawString(g, "50", (effects[effect + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effects[effect + 1] >> 8) + GameWorld.screenOffsetY, 17);
            continue;
         case 14:
            GameWorld.font.drawString(g, "200", (effects[effect + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effects[effect + 1] >> 8) + GameWorld.screenOffsetY, 17);
            continue;
         default:
            sprite = effectSprite;
            frame = defaultFrame();
            flip = 0;
            break;
         }

         sprite.drawAnimation(g, frame, effects[effect + 2], (effects[effect + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effects[effect + 1] >> 8) + GameWorld.screenOffsetY, flip << 1, true);
      }

   }

   private static int defaultFrame() {
      return 1;
   }

   /**
    * Finds the last used record and moves it into the freed one. If the list is full, last is the
    * final place.
    */
   private static void removeEffect(int effect) {
      // Example: with records at 0, 4 and 8 in use, removing 0 moves record 8 there and clears 8.
      // If the removed record is itself the last one, it is copied onto itself and then cleared.
      int last = effects.length - 4;

      for(int current = 0; current < effects.length; current += 4) {
         if(effects[current] == -1) {
            last = current - 4;
            break;
         }
      }

      // move the last effect into the freed place
      effects[effect + 0] = effects[last + 0];
      effects[effect + 1] = effects[last + 1];
      effects[effect + 2] = effects[last + 2];
      effects[effect + 3] = effects[last + 3];
      effects[last + 3] = -1;
      effects[last + 2] = -1;
      effects[last + 1] = -1;
      effects[last + 0] = -1;
   }

   /**
    * Takes the first free record of the 20; when none is free, record 0 is overwritten. The
    * lifetime is ten times the duration of an effect animation. Kinds 0–2 use their own animation,
    * kinds 3 and 4 use animations 4 and 3, and all others, the point numbers included, use
    * animation 1.
    */
   public static void spawnEffect(int kind, int x, int y) {
      int free = 0;

      for(int current = 0; current < effects.length; current += 4) {
         if(effects[current] == -1) {
            free = current;
            break;
         }
      }

      switch(kind) {
      case 0:
         effects[free + 2] = effectSprite.getAnimationDuration(0) * 10;
         break;
      case 1:
         effects[free + 2] = effectSprite.getAnimationDuration(1) * 10;
         break;
      case 2:
         effects[free + 2] = effectSprite.getAnimationDuration(2) * 10;
         break;
      case 3:
         effects[free + 2] = effectSprite.getAnimationDuration(4) * 10;
         break;
      case 4:
         effects[free + 2] = effectSprite.getAnimationDuration(3) * 10;
         break;
      default:
         effects[free + 2] = effectSprite.getAnimationDuration(1) * 10;
      }

      effects[free + 0] = x;
      effects[free + 1] = y;
      effects[free + 3] = kind;
   }

   /**
    * Only 5, 10, 25, 50 and 200 get a floating number, but any amount is added to both the
    * player's and the world's score.
    */
   private static void awardPoints(int points, int x, int y) {
      switch(points) {
      case 5:
         spawnEffect(10, x, y);
         break;
      case 10:
         spawnEffect(11, x, y);
         break;
      case 25:
         spawnEffect(12, x, y);
         break;
      case 50:
         spawnEffect(13, x, y);
         break;
      case 200:
         spawnEffect(14, x, y);
         break;
      default:
         break;
      }

      PlayerRef.score += points;
      GameWorld.totalScore += points;
   }

   /**
    * Remaining time is the limit minus elapsed time plus bonus, in milliseconds, and seconds are
    * taken as ms / 1024. With 93000 ms left that is 90 seconds, shown as 1 minute 30. Character 2
    * finishes as soon as its items reach the level target.
    */
   public static void updateTimer() {
      remainingMs = timeLimit - (int)(GameWorld.gameTime - startTime) + bonusTime;
      if(remainingMs >= 0) {
         remainingSec = remainingMs >> 10;
         remainingMin = 0;
         if(remainingSec > 59) {
            remainingMin = remainingSec / 60;
            remainingSec -= 60 * remainingMin;
         }

         if(PlayerRef.character == 2 && GameWorld.itemsCollected == GameWorld.levelTargets[GameWorld.level]) {
            PlayerRef.delayTimer = 0;
            PlayerRef.finishLevel();
         }
      } else if(remainingMs >> 10 < failThreshold) {
         if(PlayerRef.character == 2) {
            PlayerRef.delayTimer = 0;
            PlayerRef.finishLevel();
         } else {
            PlayerRef.damage(3);
         }
      } else {
         PlayerRef.delayTimer = 40;
      }

   }

   /**
    * Returns a step of length about speed toward the target, clamped on each axis so it never
    * passes it. From (0, 0) to (3000, 4000) at speed 1000, the normalised vector is (614, 819) and
    * the step is (599, 799).
    */
   private static int[] computeStep(int fromX, int fromY, int toX, int toY, int speed) {
      int[] step = new int[2];
      step[0] = toX - fromX;
      step[1] = toY - fromY;
      normalizeVector(step);
      step[0] *= speed;
      step[1] *= speed;
      if(step[0] != 0) {
         step[0] >>= 10;
      }

      if(step[1] != 0) {
         step[1] >>= 10;
      }

      // never step past the target
      if(Math.abs(toX - fromX) <= Math.abs(toX - (fromX + step[0]))) {
         step[0] = toX - fromX;
      }

      if(Math.abs(toY - fromY) <= Math.abs(toY - (fromY + step[1]))) {
         step[1] = toY - fromY;
      }

      return step;
   }

   /**
    * Halves the vector until its squared length is at most 6500000, so the shift by 10 and the
    * square root stay in range, then scales it to length 1024. (3000, 4000) halves once to (1500,
    * 2000), whose length is 2500. A zero vector stays zero. It returns the length after halving.
    */
   private static int normalizeVector(int[] vector) {
      long lengthSquared;
      while((lengthSquared = (long)vector[0] * vector[0] + (long)vector[1] * vector[1]) > 6500000L) {
         vector[0] >>= 1;
         vector[1] >>= 1;
      }

      long length = integerSqrt(lengthSquared);
      if(length == 0L) {
         vector[0] = 0;
         vector[1] = 0;
      } else {
         vector[0] = (vector[0] << 10) / (int)length;
         vector[1] = (vector[1] << 10) / (int)length;
      }

      return (int)length;
   }

   /**
    * Digit-by-digit square root: each bit of a 16-bit root is tried from the top. (2 × root + bit)
    * << shift equals (root + bit)² - root², so subtracting it keeps value as the remainder. An
    * input of 6250000 gives 2500.
    */
   private static long integerSqrt(long value) {
      long root = 0L;
      long bit = 32768L;
      long shift = 15L;

      do {
         long trial = (root << 1) + bit << shift--;
         if(value >= trial) {
            root += bit;
            value -= trial;
         }
      } while((bit >>= 1) > 0L);

      return (long)((int)root);
   }

   /**
    * Folds an angle from 0 to 360 degrees into 0–90 and sets the sign by quadrant. Angles outside
    * 0–360 index outside the table, and the caught exception makes the result 0.
    */
   private static int sinFixed(int angle) {
      int value = 0;

      try {
         int sign;
         int index;
         if(angle > 270) {
            sign = -1;
            index = 360 - angle;
         } else if(angle > 180) {
            index = angle - 180;
            sign = -1;
         } else if(angle > 90) {
            index = 180 - angle;
            sign = 1;
         } else {
            sign = 1;
            index = angle;
         }

         value = sinTable[index];
         if(sign < 0) {
            value = -value;
         }
      } catch (Exception e) {
      }

      return value;
   }

   /**
    * Folds the angle the same way for cosine, negating the result in the second and third
    * quadrants. This method has no catch, so an angle outside 0–360 throws.
    */
   private static int cosFixed(int angle) {
      int sign;
      int index;
      if(angle > 270) {
         sign = 1;
         index = 360 - angle;
      } else if(angle > 180) {
         index = -(180 - angle);
         sign = -1;
      } else if(angle > 90) {
         index = 180 - angle;
         sign = -1;
      } else {
         sign = 1;
         index = angle;
      }

      int value = cosTable[index];
      if(sign < 0) {
         value = -value;
      }

      return value;
   }

   static {
      lastShotTime = 0L;
      grabberAnimTime = 0L;
      hangTimer = 0L;
      timeLimit = 93000;
      failThreshold = -3;
      dirtyFlag = false;
      remainingMin = 0;
      bonusTime = 0;
      flagB = false;
      initialLives = 3;
      paused = false;
      debugMode = false;
      bounceRequested = false;
      projectileX = -1;
      deployed = false;
      random = new Random();
      projectileAge = 0;
      // 80 ints make 20 effect records, all set to -1, so the list starts empty.
      effects = new int[80];

      for(int i = 0; i < effects.length; ++i) {
         effects[i] = -1;
      }

      tmpPos = new int[2];
      frontPass = false;
      // -1 means no rope is held and none was released.
      lastGrabbed = -1;
      grabbedRope = -1;
      grabState = 0;
      sinTable = new int[]{0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536};
      cosTable = new int[]{65536, 65526, 65496, 65446, 65376, 65287, 65177, 65048, 64898, 64729, 64540, 64332, 64104, 63856, 63589, 63303, 62997, 62672, 62328, 61966, 61584, 61183, 60764, 60326, 59870, 59396, 58903, 58393, 57865, 57319, 56756, 56175, 55578, 54963, 54332, 53684, 53020, 52339, 51643, 50931, 50203, 49461, 48703, 47930, 47143, 46341, 45525, 44695, 43852, 42995, 42126, 41243, 40348, 39441, 38521, 37590, 36647, 35693, 34729, 33754, 32768, 31772, 30767, 29753, 28729, 27697, 26656, 25607, 24550, 23486, 22415, 21336, 20252, 19161, 18064, 16962, 15855, 14742, 13626, 12505, 11380, 10252, 9121, 7987, 6850, 5712, 4572, 3430, 2287, 1144, 0};
   }
}
