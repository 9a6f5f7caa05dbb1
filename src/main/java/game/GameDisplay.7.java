package game;

import javax.microedition.lcdui.Canvas;

import z.playw.planet51racer.Mid;

public final class GameDisplay extends Canvas {
  private static int[] colorPalette = new int[15 * 11];
  public static int frameCounter;
  public ReaderScreen currentScreen = null;
  private static String[] cup0;
  private static int mainPlayerSpeed;
  private static int[] mapWidths;
  private static int[] mapHeights;
  private static int[] levelWidths;
  private static int[] levelHeights;
  private static boolean paused;
  public static byte phase;
  private static String[] cup;
  private int decipodia;
  public static KeyInputBuffer keyHandler;
  private static TextRenderer background2;
  private static SpriteSheet[] sprites;
  public static int[] cameraPos;
  private static short[] tileIndex;
  private static byte[][] tileData;
  private static int bestLap;
  private static int[] checkpointPos;
  public static final int[] modeFlags;
  public static int bestScore;
  private static int[] enemyData;
  private static int[] attackData;
  private static int[] playerPos;
  private static int chaseSpeed;
  private static int chaseDir;
  private static int heading;
  private static int endAngle;
  private static int angleDelta;
  private static int carFrame;
  private static boolean hitFlag;
  private static int[] fadeTable;
  private static int[] signTable;
  private static int crashState;
  private static int cameraIndex;
  private static int carY;
  private static int carDir;
    private int distSquared=0;
    public static int shiftAmount;
    private void updateRace() {
		int replacingIndex = -1;
		PlayerVehicle.getInstance();
		// Only modes 1, 4 and 2 do anything; other values fall through.
		if (modeFlags[bestScore] == 1) {
			if (chaseDir != -1) {
				// Subtraction binds tighter than >>, so the 16.16 difference is turned into
				// pixels.
				int dx = enemyData[chaseDir * 3] - cameraPos[0] >> 16;
				int dy = enemyData[chaseDir * 3 + 1] - cameraPos[1] >> 16;
				// Acts only when the chased enemy lies within this window around the camera.
				if (dx >= -32 && dx <= 272 && dy >= -32 && dy <= 330) {
					playerPos[0] = enemyData[chaseDir * 3] >> 16;
					playerPos[1] = enemyData[chaseDir * 3 + 1] >> 16;
					replacingIndex = chaseDir;
					chaseDir = -1;
				}
			}
			if (chaseDir == -1) {
				// Starts from the squared diagonal of the level size, so only enemies nearer than
				// that can be chosen. If none is, chaseDir stays -1.
				int minDist = levelHeights[mainPlayerSpeed] * levelHeights[mainPlayerSpeed] + levelWidths[mainPlayerSpeed]
						* levelWidths[mainPlayerSpeed];
				for (int i = 0; i < 50; i++) {
					// A -1 in the third int marks an empty slot. The enemy just taken over is
					// skipped.
					if (enemyData[i * 3 + 2] == -1 || i == replacingIndex)
						continue;
					int dx = abs((enemyData[i * 3] >> 16) - playerPos[0]);
					int dy = abs((enemyData[i * 3 + 1] >> 16) - playerPos[1]);
					if (dx * dx + dy * dy < minDist) {
						minDist = dx * dx + dy * dy;
						chaseDir = i;
						// e.g. dx 130, dy 70 gives (2 + 1) times the sign entry.
						chaseSpeed = (dx / 64 + dy / 64) * signTable[bestScore];
					}
				}
			} else {
				return;
			}
		} else if (modeFlags[bestScore] == 4) {
			if (phase == 1) {
				int newx = heading;
                GameDisplay display=this;
				int scratchX = playerPos[0] >> 16;
				int scratchY = playerPos[1] >> 16;
				// Heading in degrees to one of 12 sectors, e.g. 95 gives 3.
				int newY = newx / 30;
				boolean bChangeDir = false;
				for (int i = 0; i < 15; i++) {
					if (attackData[i * 3 + 2] == -1) {
						continue;
					}
					int type = attackData[i * 3 + 2] >> 8 & 0x3;
					int tDir, t1Dir;
					// Low 3 bits give one of 8 traffic directions. 5..7 reuse the frame sizes of
					// 3..1, e.g. 6 uses 2. Bits 8..9 pick the sprite sheet.
					tDir = t1Dir = attackData[i * 3 + 2] & 0x7;
					if (tDir > 4) {
						t1Dir = 8 - tDir;
					}
					int trfX = attackData[i * 3] >> 16;
					int trfY = attackData[i * 3 + 1] >> 16;
					// Wide box, half the frame size plus 120 each side, used only to steer away
					// early.
					int mx = trfX + (sprites[type].getFrameWidth(t1Dir) >> 1) + 120;
					int mx1 = trfX - (sprites[type].getFrameWidth(t1Dir) >> 1) - 120;
					int my = trfY + (sprites[type].getFrameHeight(t1Dir) >> 1) + 120;
					int my1 = trfY - (sprites[type].getFrameHeight(t1Dir) >> 1) - 120;
					for (int j = 0; j < 8; j++) {
						// spriteData holds 8 (x, y) offset pairs per sector, 16 ints each, so it
						// needs at least 12 * 16 = 192 entries.
						int rin = (newY << 4) + (j << 1);
						int rx = scratchX + Mid.spriteData[rin];
						int ry = scratchY + Mid.spriteData[rin + 1];
						if (rx >= mx1 && rx <= mx && ry >= my1 && ry <= my && crashState == 0) {
							System.out.println(new StringBuffer(
									"Rival direction = ").append(newY).toString());
							System.out.println(new StringBuffer(
									"Traffic direction = ").append(tDir).toString());
							// Each branch nudges the sector one step away from the traffic car,
							// wrapping 0 and 11.
							if (tDir == 0 && (newY == 0 || newY == 11 || newY == 1) && ry > trfY
									&& abs(trfX - rx) < 50 && ry - trfY < 100) {
								if (newY == 0)
									newY = 11;
								else
									newY--;

								bChangeDir = true;
							}
							else if (tDir == 0 && (newY == 6 || newY == 7 || newY == 5) && ry < trfY
									&& abs(trfX - rx) < 50 && trfY - ry < 100) {
								newY++;
								bChangeDir = true;
							}
							else if (tDir == 0 && (newY == 9 || newY == 3)
									&& abs(trfX - rx) < 100 && abs(trfY - ry) < 50) {
								if (newY == 9 && rx > trfX) {
									newY++;
								}
								else if (newY == 3 && rx < trfX) {
									newY--;
								}
								bChangeDir = true;
							}
							else if (tDir == 1 && (newY == 11 || newY == 0 || newY == 1 || newY == 2)
									&& ry > trfY && abs(trfX - rx) < 50 && ry - trfY < 100) {
								if (newY == 0)
									newY = 11;
								else
									newY--;

								bChangeDir = true;
							}
							else if (tDir == 1 && (newY == 6 || newY == 7) && ry < trfY
									&& abs(trfX - rx) < 50 && trfY - ry < 100) {
								newY++;
								bChangeDir = true;
							}
							else if (tDir == 1 && (newY == 9 || newY == 3)
									&& abs(trfX - rx) < 100 && abs(trfY - ry) < 50) {
								if (newY == 9 && rx > trfX) {
									newY++;
								}
								else if (newY == 3 && rx < trfX) {
									newY--;
								}
								bChangeDir = true;
							}
							else if (tDir == 1 && newY == 4 && ry < trfY && rx < trfX && abs(trfX - rx) < 50
									&& trfY - ry < 100) {
								newY++;
								bChangeDir = true;
							}
							else if (tDir == 2 && (newY == 2 || newY == 3 || newY == 4 || newY == 5)
									&& rx < trfX && trfX - rx < 100 && abs(ry - trfY) < 50) {
								newY--;
								bChangeDir = true;
							}
							else if (tDir == 2 && (newY == 10 || newY == 9 || newY == 8 || newY == 7)
									&& rx > trfX && rx - trfX < 100 && abs(trfY - ry) < 50) {
								newY++;
								bChangeDir = true;
							}
							else if (tDir == 2 && (newY == 0 || newY == 6) && abs(rx - trfX) < 50
									&& abs(trfY - ry) < 100) {
								if (newY == 0 && ry > trfY)
									newY = 11;
								else if (newY == 6 && ry < trfY)
									newY++;

								bChangeDir = true;
							}
							else if (tDir == 3 && (newY == 10 || newY == 11 || newY == 0 || newY == 1)
									&& ry > trfY && abs(trfX - rx) < 50 && ry - trfY < 100) {
								if (newY == 11)
									newY = 0;
								else
									newY++;

								bChangeDir = true;
							}
							else if (tDir == 3 && (newY == 6 || newY == 7 || newY == 8) && ry > trfY
									&& rx > trfX && abs(trfX - rx) < 50 && trfY - ry < 100) {
								newY--;
								bChangeDir = true;
							}
							else if (tDir == 3 && (newY == 9 || newY == 3)
									&& abs(trfX - rx) < 100 && abs(trfY - ry) < 50) {
								if (newY == 9 && rx > trfX) {
									newY++;
								}
								else if (newY == 3 && rx < trfX) {
									newY--;
								}
								bChangeDir = true;
							}
							else if (tDir == 3 && newY == 5 && ry < trfY && rx < trfX && abs(trfX - rx) < 50
									&& trfY - ry < 100) {
								newY--;
								bChangeDir = true;
							}
							else if (tDir == 4 && (newY == 0 || newY == 11 || newY == 10) && ry > trfY
									&& abs(trfX - rx) < 50 && ry - trfY < 100) {
								if (newY == 11)
									newY = 0;
								else
									newY++;

								bChangeDir = true;
							}
							else if (tDir == 4
									&& (newY == 6 || newY == 7 || newY == 8 || newY == 5)
									&& ry < trfY && abs(trfX - rx) < 50 && trfY - ry < 100) {
								newY--;
								bChangeDir = true;
							}
							else if (tDir == 4 && (newY == 9 || newY == 3)
									&& abs(trfX - rx) < 100 && abs(trfY - ry) < 50) {
								if (newY == 9 && rx > trfX) {
									newY++;
								}
								else if (newY == 3 && rx < trfX) {
									newY--;
								}
								bChangeDir = true;
							}
							else if (tDir == 5 && (newY == 10 || newY == 11 || newY == 0 || newY == 1)
									&& ry > trfY && abs(trfX - rx) < 50 && ry - trfY < 100) {
								if (newY == 11)
									newY = 0;
								else
									newY++;

								bChangeDir = true;
							}
							else if (tDir == 5 && (newY == 6 || newY == 7 || newY == 8) && ry < trfY
									&& rx < trfX && abs(trfX - rx) < 50 && trfY - ry < 100) {
								newY--;
								bChangeDir = true;
							}
							else if (tDir == 5 && (newY == 9 || newY == 3)
									&& abs(trfX - rx) < 100 && abs(trfY - ry) < 50) {
								if (newY == 3 && rx < trfX) {
									newY--;
								}
								else if (newY == 9 && rx > trfX) {
									newY++;
								}
								bChangeDir = true;
							}
							else if (tDir == 5 && newY == 5 && ry > trfY && rx < trfX && abs(trfX - rx) < 50
									&& trfY - ry < 100) {
								newY--;
								bChangeDir = true;
							}
							else if (tDir == 6 && (newY == 1 || newY == 2 || newY == 3 || newY == 4)
									&& rx < trfX && trfX - rx < 100 && abs(ry - trfY) < 50) {
								newY++;
								bChangeDir = true;
							}
							else if (tDir == 6 && (newY == 11 || newY == 10 || newY == 9 || newY == 8)
									&& rx > trfX && rx - trfX < 100 && abs(trfY - ry) < 50) {
								newY--;
								bChangeDir = true;
							}
							else if (tDir == 6 && (newY == 0 || newY == 6) && abs(rx - trfX) < 50
									&& abs(trfY - ry) < 100) {
								if (newY == 0 && ry > trfY)
									newY = 1;
								else if (newY == 6 && ry < trfY)
									newY = 5;

								bChangeDir = true;
							}
							else if (tDir == 7 && (newY == 11 || newY == 0 || newY == 1 || newY == 2)
									&& ry > trfY && rx > trfX && abs(trfX - rx) < 50
									&& ry - trfY < 100) {
								if (newY == 0)
									newY = 11;
								else
									newY--;

								bChangeDir = true;
							}
							else if (tDir == 7 && (newY == 6 || newY == 7 || newY == 8) && ry < trfY
									&& rx > trfX && abs(trfX - rx) < 50 && trfY - ry < 100) {
								newY--;
								bChangeDir = true;
							}
							else if (tDir == 7 && (newY == 9 || newY == 3)
									&& abs(trfX - rx) < 100 && abs(trfY - ry) < 50) {
								if (newY == 9 && rx < trfX) {
									newY++;
								}
								else if (newY == 3 && rx > trfX) {
									newY--;
								}
								bChangeDir = true;
							}
							else if (tDir == 7 && newY == 5 && ry < trfY && rx > trfX && abs(trfX - rx) < 50
									&& trfY - ry < 100) {
								newY--;
								bChangeDir = true;
							}
						}
						// Tight box, margin 2, for actual contact. hitFlag is only set here, never
						// cleared.
						mx = trfX + (sprites[type].getFrameWidth(t1Dir) >> 1) + 2;
						mx1 = trfX - (sprites[type].getFrameWidth(t1Dir) >> 1) - 2;
						my = trfY + (sprites[type].getFrameHeight(t1Dir) >> 1) + 2;
						my1 = trfY - (sprites[type].getFrameHeight(t1Dir) >> 1) - 2;
						int hitIn = (newY << 4) + (j << 1);
						int hitX = scratchX + Mid.spriteData[hitIn];
						int hitY = scratchY + Mid.spriteData[hitIn + 1];
						if (hitX >= mx1 && hitX <= mx && hitY >= my1 && hitY <= my && crashState == 0 && !hitFlag) {
							hitFlag = true;
						}
					}
				}
				// Uses the sector of the unadjusted heading, not newY. A 0 from the switch means
				// the rival faces away from the next checkpoint, so the route is reversed below.
				scratchX = newx / 30;
				scratchY = carY;
				switch (scratchY) {
					case 0:
						scratchY = scratchX > 3 && scratchX < 9 ? 0 : 1;
						break;
					case 1:
						scratchY = scratchX > 5 && scratchX < 10 ? 0 : 1;
						break;
					case 2:
						scratchY = scratchX <= 6 && scratchX >= 0 ? 1 : 0;
						break;
					case 3:
						scratchY = scratchX <= 8 && scratchX >= 1 ? 1 : 0;
						break;
					case 4:
						scratchY = scratchX <= 9 && scratchX >= 3 ? 1 : 0;
						break;
					case 5:
						scratchY = scratchX <= 11 && scratchX >= 4 ? 1 : 0;
						break;
					case 6:
						scratchY = scratchX > 0 && scratchX < 6 ? 0 : 1;
						break;
					case 7:
						scratchY = scratchX > 2 && scratchX < 7 ? 0 : 1;
						break;
					default:
						scratchY = 1;
				}
				if (scratchY == 0) {
					// carY holds 8 directions, so adding or subtracting 4 gives the opposite one.
					if (carY >= 4)
						carY -= 4;
					else
						carY += 4;
					carDir = -carDir;
					if ((cameraIndex += carDir) < 0) {
						cameraIndex = 0;
						carY = 0;
					} else if (cameraIndex > 12) {
						cameraIndex = 12;
						carY = 2;
					}
				}
				System.out.println(new StringBuffer(
						"currentCheckPoint = ").append(cameraIndex).toString());
				System.out.println(new StringBuffer("inc = ").append(carDir).toString());
				boolean bFollowing = false;
				PlayerVehicle.getInstance();
				int diffx = PlayerVehicle.position[0] - playerPos[0] >> 16;
				PlayerVehicle.getInstance();
				int diffy = PlayerVehicle.position[1] - playerPos[1] >> 16;
				display.distSquared = diffx * diffx + diffy * diffy;
				// Follows the player within about 167 px, since 167 * 167 is about 28000.
				if (display.distSquared < 28000) {
					System.out.println("siguiendo = TRUE");
					bFollowing = true;
					int fromX = playerPos[0] >> 16;
					int fromY = playerPos[1] >> 16;
					PlayerVehicle.getInstance();
					int toX = PlayerVehicle.position[0] >> 16;
					PlayerVehicle.getInstance();
					int toY = PlayerVehicle.position[1] >> 16;
					// A blocked line of sight cancels following even inside the radius.
					if (display.isLineBlocked(fromX, fromY, toX, toY))
						bFollowing = false;
				}
				int cpDiffX = checkpointPos[cameraIndex << 1] - playerPos[0] >> 16;
				int cpDiffY = checkpointPos[(cameraIndex << 1) + 1] - playerPos[1] >> 16;
				display.distSquared = cpDiffX * cpDiffX + cpDiffY * cpDiffY;
				// Within about 77 px of the checkpoint (77 * 77 is about 6000) the tile's action
				// sets the next direction and the index advances.
				if (display.distSquared < 6000) {
					int action = getTileAction();
					// A jump of exactly 2 moves only one step toward the new direction, e.g. carY
					// 2, action 4 gives 3; carY 6, action 4 gives 5. Any other difference is taken
					// as is.
					if (carY != action && Math.abs(carY - action) == 2) {
						int carY_old = carY;
						int action_aux = action;
						if (carY_old <= action_aux && (carY_old != 0 || action_aux != 6))
							carY = carY_old + 1;
						else
							carY = action_aux + 1;
					}
					else
						carY = action;

					// cameraIndex is the checkpoint index, kept in 0..12, so checkpointPos needs
					// at least 13 (x, y) pairs. Hitting either end resets the direction to 0 or 2.
					if ((cameraIndex += carDir) < 0) {
						cameraIndex = 0;
						carY = 0;
					} else if (cameraIndex > 12) {
						cameraIndex = 12;
						carY = 2;
					}
				}
				System.out
						.println(new StringBuffer("nextCheckpointDirection = ").append(carY)
								.toString());
				System.out.println(new StringBuffer("X rival: ").append(
						Integer.toString(playerPos[0] >> 16)).append(
						"Y rival: ").append(Integer.toString(playerPos[1] >> 16)).toString());
				System.out.println(new StringBuffer("X Checkpoint: ").append(
						Integer.toString(checkpointPos[cameraIndex << 1] >> 16)).append(
						"Y Checkpoint: ").append(
						Integer.toString(checkpointPos[(cameraIndex << 1) + 1] >> 16)).toString());
				int checkx = checkpointPos[cameraIndex << 1] - playerPos[0] >> 16;
				int checky = checkpointPos[(cameraIndex << 1) + 1] - playerPos[1] >> 16;
				// When not following, aim at the checkpoint; otherwise keep the vector to the
				// player.
				if (!bFollowing && cameraIndex << 1 < checkpointPos.length) {
					diffx = checkx;
					diffy = checky;
				}
				// Avoids division by zero in the slope below.
				if (diffx == 0)
					diffx++;
				// slope scaled by 100000; thresholds are tan(15), tan(45) and tan(75) degrees
				int scale = 0x186a0;
				// Slope of the target vector scaled by 100000, e.g. diffx 100, diffy -50 gives
				// -50000, which lies between -100000 and -26794 and selects sector 2. |diffy| must
				// stay under about 21474 or the product overflows int.
				int treta = diffy * scale / diffx;
				// Sector 0 points up (negative y), 3 right, 6 down, 9 left, each 30 degrees wide.
				// A slope exactly on a threshold matches no branch and leaves newY unchanged.
				// Avoidance steering, when it fired, wins over aiming.
				if (!bChangeDir) {
					if (diffx > 0) {
						if (diffy < 0) {
							if (treta > -26794)
								newY = 3;
							else if (treta < -373205)
								newY = 0;
							else if (treta > -373205 && treta < -100000)
								newY = 1;
							else if (treta < -26794 && treta > -100000) {
								newY = 2;
							}
						}
						else if (treta < 26794)
							newY = 3;
						else if (treta > 373205)
							newY = 6;
						else if (treta < 373205 && treta > 100000)
							newY = 5;
						else if (treta > 26794 && treta < 100000) {
							newY = 4;
						}
					} else if (diffy < 0) {
						if (treta < 26794)
							newY = 9;
						else if (treta > 373205)
							newY = 0;
						else if (treta < 373205 && treta > 100000)
							newY = 11;
						else if (treta > 26794 && treta < 100000) {
							newY = 10;
						}
					} else if (treta > -26794)
						newY = 9;
					else if (treta < -373205)
						newY = 6;
					else if (treta > -373205 && treta < -100000)
						newY = 7;
					else if (treta < -26794 && treta > -100000) {
						newY = 8;
					}
				}
				scratchY = newY;
				// distSquared here still holds the checkpoint distance set above, not the player
				// distance. In that band the rival keeps its current heading instead of snapping
				// to the target sector.
				if (distSquared < 28000 && distSquared > 14000) {
					playerPos[0] += carFrame * sin(heading) << 16 >> shiftAmount;
					playerPos[1] += carFrame * -sin(heading + 90) << 16 >> shiftAmount;
				} else {
					playerPos[0] += carFrame * sin(scratchY * 30) << 16 >> shiftAmount;
					playerPos[1] += carFrame * -sin(scratchY * 30 + 90) << 16 >> shiftAmount;
				}
				// Speed rises by 32 per call up to fadeTable[bestLap] in phase 1 and falls by 16
				// down to 0 in phases 2 and 3.
				if (phase == 1)
					carFrame = Math.min(fadeTable[bestLap], carFrame + 32);
				else if (phase == 3 || phase == 2)
					carFrame = Math.max(0, carFrame - 16);
				endAngle = scratchY * 30;
				// Adding 360 keeps the value non-negative before %, valid while angleStep is at
				// most 360.
				heading = (heading + 360 + angleDelta * PlayerVehicle.angleStep) % 360;
				// Turning stops only when heading equals endAngle exactly. Otherwise the shorter
				// way round the 12 sectors is taken, e.g. heading 330 to end 30 gives 2 steps up
				// vs 10 down, so +1.
				if (heading == endAngle)
					angleDelta = 0;
				else if ((endAngle / 30 + 12 - heading / 30) % 12 < (heading / 30 + 12 - endAngle / 30) % 12)
					angleDelta = 1;
				else
					angleDelta = -1;
			} else {
				return;
			}
		} else if (modeFlags[bestScore] == 2) {
			// Shifted by 11 instead of 16, so each step is 32 times shorter than in mode 4.
			playerPos[1] += carFrame * -sin(heading + 90) << 11 >> shiftAmount;
			playerPos[0] += carFrame * sin(heading) << 11 >> shiftAmount;
			if (phase == 1)
				carFrame = Math.min(fadeTable[bestLap], carFrame + 32);
			else if (phase == 3 || phase == 2)
				carFrame = Math.max(0, carFrame - 16);
			heading = (heading + 360 + angleDelta * PlayerVehicle.angleStep) % 360;
			if (heading == endAngle)
				angleDelta = 0;
			int i = playerPos[0] >> 16;
			int j = playerPos[1] >> 16;
			// Tiles are 512 px and wrap at the map size. cell is the 64 px square within the tile,
			// 0..63.
			short tileNumber = tileIndex[j / 512 % mapHeights[mainPlayerSpeed]
					* mapWidths[mainPlayerSpeed] + i / 512 % mapWidths[mainPlayerSpeed]];
			int cell = (j / 64 % 8 << 3) + i / 64 % 8;
			int count = tileData[tileNumber].length / 7;
			boolean bFlag = false;
			for (int entry = 0; entry < count; entry++)
				if ((tileData[tileNumber][entry * 7 + 4] & 0xf) == 2 && !bFlag) {
					// Entries are 7 bytes. (b + 256) % 256 reads the low byte unsigned, e.g. 1 and
					// -56 give 456.
					int entryX = (tileData[tileNumber][entry * 7] << 8)
							+ (tileData[tileNumber][entry * 7 + 1] + 256) % 256;
					int entryY = (tileData[tileNumber][entry * 7 + 2] << 8)
							+ (tileData[tileNumber][entry * 7 + 3] + 256) % 256;
					int entryCell = (entryY / 64 % 8 << 3) + entryX / 64 % 8;
					if (cell == entryCell) {
						// Each unit is 45 degrees, e.g. 3 gives 135.
						int targetAngle = tileData[tileNumber][entry * 7 + 6] * 90 / 2;
						endAngle = targetAngle;
						int currentAngle = heading;
						// Heading past 180 toward 0 turns up to 360, and heading 0 toward 270
						// turns down from 360, so angleDelta takes the short way.
						if (targetAngle == 0 && currentAngle > 180)
							targetAngle = 360;
						else if (currentAngle == 0 && targetAngle == 270)
							currentAngle = 360;
						if (currentAngle != targetAngle)
							angleDelta = (targetAngle - currentAngle) / abs(targetAngle - currentAngle);
						// Only the first matching turn entry in the tile is used.
						bFlag = true;
					}
				} else if ((tileData[tileNumber][entry * 7 + 4] & 0xf) == 5
						&& (tileData[tileNumber][entry * 7 + 4] >> 4 & 0xf) == bestScore
						&& (tileData[tileNumber][entry * 7 + 6] & 1) == 1 && phase == 1) {
					int triggerX = (tileData[tileNumber][entry * 7] << 8)
							+ (tileData[tileNumber][entry * 7 + 1] + 256) % 256;
					int triggerY = (tileData[tileNumber][entry * 7 + 2] << 8)
							+ (tileData[tileNumber][entry * 7 + 3] + 256) % 256;
					int triggerCell = (triggerY / 64 % 8 << 3) + triggerX / 64 % 8;
					if (cell == triggerCell) {
						// Fires only for a marker whose high nibble equals bestScore, whose last
						// byte is odd, and only in phase 1.
						paused = false;
						setCourse(StageData.courses[bestScore]);
						pauseRace();
					}
				}

		}
	}
}
