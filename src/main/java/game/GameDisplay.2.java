package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

public final class GameDisplay extends Canvas
{
	/**
	 * Draws one frame. Order matters: a black screen until running, then the loading bar while
	 * busy, then any currentScreen, and only then the gameState screens. Exceptions are caught at
	 * the end, so a failing frame is logged and skipped instead of leaving paint.
	 */
	public final void paint(Graphics g)
	{
		// The screen is a fixed 240x298 area; every full-screen fill below uses these numbers.
		if(!running) //not init'd
		{
			g.setColor(0);
			g.fillRect(0, 0, 240, 298);
			return;
		}
		try
		{
			if(busy)
			{
				// loading progress bar
				g.setColor(0);
				g.fillRect(0, 0, 240, 298);
				g.setColor(0xff00);
				g.fillRect(4, 292, 232, 4);
				g.setColor(0);
				g.fillRect(5, 293, 230, 2);
				g.setColor(0xff00);
				// Multiplying before dividing keeps integer precision: 50 of 200 gives 57 pixels
				// of the 230-pixel track. A checkpointY of zero throws ArithmeticException, which
				// the catch below swallows for that frame.
				g.fillRect(5, 293, (animFrames * 230) / checkpointY, 2);
				if(gameOverFlag)
				{
					startTime2 += updateFrameTime() + 25L;
					ambientSound.drawGlyph(g, 0, startTime2, 120, 149, true);
				}
				return;
			}
			if(currentScreen != null)
			{
				currentScreen.paint(g);
				return;
			}
			switch(gameState) {

				case 0: // '\0'
					drawn = false;
					g.setColor(0);
					g.fillRect(0, 0, 240, 298);
					// dimFrames picks the splash step; values 0 and 6 leave only the black fill.
					switch(dimFrames) {

						default:
							break;

						case 1: // '\001'
						case 5: // '\005'
							// Anchor 20 is TOP|LEFT, so centerX and centerY are the top-left
							// corner of the image, not its centre.
							g.drawImage(backgroundImage, centerX, centerY, 20);
							g.drawRGB(pixelBuffer, 0, bufferWidth, centerX, centerY, bufferWidth, bufferHeight, true);
							break;

						case 2: // '\002'
							g.drawImage(backgroundImage, centerX, centerY, 20);
							break;

						case 3: // '\003'
							g.drawImage(backgroundImage, centerX, centerY, 20);
							drawPulse(g, 0, frameTime, 0);
							// The first 70x70 overlay shows for 150 time units after startTime.
							// The second pulse starts 150 units later, and its overlay lasts a
							// further 100. Subtracting 35 centres the overlay on the HUD point.
							if(frameTime - startTime < 150L)
								g.drawRGB(colorTable[0], 0, 70, centerX + hudX - 35, centerY + hudY - 35, 70, 70, true);
							if(frameTime - startTime > 150L)
							{
								drawPulse(g, 1, frameTime - 150L, -10);
								if(frameTime - 150L - startTime < 100L)
									g.drawRGB(colorTable[1], 0, 70, centerX + hudX - 35, centerY + hudY - 35, 70, 70, true);
							}
							break;

						case 4: // '\004'
							g.drawImage(backgroundImage, centerX, centerY, 20);
							break;

						case 7: // '\007'
							g.setColor(0xffffff);
							g.fillRect(0, 0, 240, 298);
							// Anchor 3 is HCENTER|VCENTER, and 120,149 is the middle of the
							// 240x298 screen.
							g.drawImage(logoImage, 120, 149, 3);
							break;
					}
					drawn = true;
					break;

				case 1: // '\001'
					// States 9 and 10 get the plain background with the band image tiled down the
					// whole screen; all others get the alternate background.
					if(pendingState == 9 || pendingState == 10)
					{
						drawBackground(g, false);
						for(int i = 0; i < 298; i += bandImage.getHeight())
							g.drawImage(bandImage, 0, i, 20);

					}
					if(pendingState != 9 && pendingState != 10)
						drawBackground(g, true);
					g.setClip(0, 0, 240, 298);
					bigFont.setStyle(0);
					// States 3 and 100 to 102 use fixed titles. Any other pendingState must be a
					// valid index into labels2.
					if(pendingState == 3)
						bigFont.drawText(g, Mid.languageLabels[Mid.countryIndex], 0, 0, 240, 18, 3);
					else
					if(pendingState == 100)
						bigFont.drawText(g, labels2[27], 0, 0, 240, 18, 3);
					else
					if(pendingState == 101)
						bigFont.drawText(g, labels2[28], 0, 0, 240, 18, 3);
					else
					if(pendingState == 102)
						bigFont.drawText(g, labels2[29], 0, 0, 240, 18, 3);
					else
						bigFont.drawText(g, labels2[pendingState], 0, 0, 240, 18, 3);
					drawItems(g);
					drawHint(g, hudAlpha);
					break;

				case 2: // '\002'
					// The play field is 240 pixels high and starts at y=64. Every world object
					// below adds 64 to its screen y for this reason.
					g.setClip(0, 64, 240, 240);
					// scrolling background made of four copies of one image
					g.drawImage(backImage, -(cameraY << 4) - (byte)((cameraPos[0] >> 16) % 16), -(bonusScore << 4) - (byte)((cameraPos[1] >> 16) % 16) + 64, 20);
					g.drawImage(backImage, (16 - cameraY << 4) - (byte)((cameraPos[0] >> 16) % 16), -(bonusScore << 4) - (byte)((cameraPos[1] >> 16) % 16) + 64, 20);
					g.drawImage(backImage, -(cameraY << 4) - (byte)((cameraPos[0] >> 16) % 16), (16 - bonusScore << 4) - (byte)((cameraPos[1] >> 16) % 16) + 64, 20);
					g.drawImage(backImage, (16 - cameraY << 4) - (byte)((cameraPos[0] >> 16) % 16), (16 - bonusScore << 4) - (byte)((cameraPos[1] >> 16) % 16) + 64, 20);
					// activeSlot is a row-major index into the level grid.
					int tileX = activeSlot % levelWidths[levelIndex];
					int tileY = activeSlot / levelWidths[levelIndex];
					byte transform = 0;
					int targetCheckpoint;
					// Once checkpointIndex reaches carWeights[bestLap], the highlight stays on the
					// last entry, count minus one.
					if((targetCheckpoint = checkpointIndex) == carWeights[bestLap])
						targetCheckpoint = carWeights[bestLap] - 1;
					int direction = 0;
					int sequence = 0;
					int spanWidth = mapChangeSound.getSequenceWidth(sequence);
					int spanHeight = mapChangeSound.getSequenceHeight(sequence);
					if(modeFlags[bestScore] != 2)
					{
						for(int anim = 0; anim < animCount; anim++)
						{
							// animTable holds four ints per entry: x, y, an unused third value and
							// a type. Types 0 and 2 lay four glyphs in a row; types 1 and 3 lay
							// them in a column. Types 2 and 3 add a transform.
							switch(animTable[(anim << 2) + 3])
							{
							case 0: // '\0'
								direction = 0;
								transform = 0;
								sequence = 0;
								spanWidth <<= 2;
								break;

							case 1: // '\001'
								direction = 6;
								transform = 0;
								sequence = 1;
								spanHeight <<= 2;
								break;

							case 2: // '\002'
								direction = 0;
								transform = 1;
								sequence = 2;
								spanWidth <<= 2;
								break;

							case 3: // '\003'
								direction = 6;
								transform = 2;
								sequence = 1;
								spanHeight <<= 2;
								break;
							}
							if(isOnScreen(cameraPos[0] >> 16, cameraPos[1] >> 16, 240, 298, animTable[anim << 2], animTable[(anim << 2) + 1], spanWidth, spanHeight))
								if(direction == 0)
								{
									// Glyphs are 32 pixels apart along the run, starting 16 in,
									// and 32 in on the other axis.
									mapChangeSound.drawClippedGlyph(g, sequence, frameTime, (animTable[anim << 2] - (cameraPos[0] >> 16)) + 16, (64 + animTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 32, transform, true);
									mapChangeSound.drawClippedGlyph(g, sequence, frameTime, (animTable[anim << 2] - (cameraPos[0] >> 16)) + 48, (64 + animTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 32, transform, true);
									mapChangeSound.drawClippedGlyph(g, sequence, frameTime, (animTable[anim << 2] - (cameraPos[0] >> 16)) + 80, (64 + animTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 32, transform, true);
									mapChangeSound.drawClippedGlyph(g, sequence, frameTime, (animTable[anim << 2] - (cameraPos[0] >> 16)) + 112, (64 + animTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 32, transform, true);
								} else
								{
									mapChangeSound.drawClippedGlyph(g, sequence, frameTime, (animTable[anim << 2] - (cameraPos[0] >> 16)) + 32, (64 + animTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 16, transform, true);
									mapChangeSound.drawClippedGlyph(g, sequence, frameTime, (animTable[anim << 2] - (cameraPos[0] >> 16)) + 32, (64 + animTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 48, transform, true);
									mapChangeSound.drawClippedGlyph(g, sequence, frameTime, (animTable[anim << 2] - (cameraPos[0] >> 16)) + 32, (64 + animTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 80, transform, true);
									mapChangeSound.drawClippedGlyph(g, sequence, frameTime, (animTable[anim << 2] - (cameraPos[0] >> 16)) + 32, (64 + animTable[(anim << 2) + 1] - (cameraPos[1] >> 16)) + 112, transform, true);
								}
						}

					}
					// objects of the tiles around the active one
					for(int cellX = tileX - 1; cellX <= tileX + 1; cellX++)
					{
						for(int cellY = tileY - 1; cellY <= tileY + 1; cellY++)
						{
							// Neighbours outside the map are skipped, so a corner tile scans only
							// 4 cells, not 9.
							if(cellX < 0 || cellX >= levelWidths[levelIndex] || cellY < 0 || cellY >= levelHeights[levelIndex])
								continue;
							short tile = tileIndex[cellY * levelWidths[levelIndex] + cellX];
							// Each object is 7 bytes. Bytes 0-1 are x and bytes 2-3 are y, as high
							// byte and unsigned low byte. Byte 4 holds the type in its low nibble
							// and a group compared with bestScore in its high nibble. Byte 5 is an
							// index or frame, and byte 6 holds flags.
							int objectCount = tileData[tile].length / 7;
							for(int obj = 0; obj < objectCount; obj++)
							{
								if((tileData[tile][obj * 7 + 4] & 0xf) == 2)
									g.setColor(0xffff00);
								if((tileData[tile][obj * 7 + 4] & 0xf) == 6 && (tileData[tile][obj * 7 + 4] >> 4 & 0xf) == bestScore && tileData[tile][obj * 7 + 5] == targetCheckpoint && modeFlags[bestScore] == 3)
								{
									// (b + 256) % 256 reads the signed low byte as 0..255. With
									// cell 2, high 1 and low -100, x is 1024 + 256 + 156 = 1436,
									// and the next line snaps it to 1408. The shift to 16.16 and
									// back lets the camera offset be taken at full precision.
									int screenX = cellX * 512 + (tileData[tile][obj * 7] << 8) + (tileData[tile][obj * 7 + 1] + 256) % 256;
									screenX = screenX / 64 * 64;
									screenX <<= 16;
									screenX -= cameraPos[0];
									screenX >>= 16;
									int screenY = cellY * 512 + (tileData[tile][obj * 7 + 2] << 8) + (tileData[tile][obj * 7 + 3] + 256) % 256;
									screenY = screenY / 64 * 64;
									screenY <<= 16;
									screenY -= cameraPos[1];
									screenY >>= 16;
									if(screenX >= -64 && screenX <= 304)
									{
										screenY += 64;
										// Minus binds tighter than the shift, so this centres a
										// ring of height pulseHeight in a 50-pixel box. With
										// pulseHeight 20 the top is at 15; with lives 25 the left
										// is at (65 - 25) >> 1 = 20.
										crashes = 50 - pulseHeight >> 1;
										animDivisor = 65 - lives >> 1;
										g.setColor(0);
										// Three rings, each inset 5 pixels across and 4 down from
										// the last.
										g.drawArc(screenX + animDivisor, screenY + crashes, lives, pulseHeight, 0, 360);
										g.setColor(0xffaa00);
										g.drawArc(screenX + animDivisor + 5, screenY + crashes + 4, lives - 10, pulseHeight - 8, 0, 360);
										g.setColor(0xffffff);
										g.drawArc(screenX + animDivisor + 10, screenY + crashes + 8, lives - 20, pulseHeight - 16, 0, 360);
										if(bestScore == 6 && lastRow == -1 && checkpointIndex != carSpeeds[bestLap])
										{
											effectSprites.drawGlyph(g, 4, frameTime, screenX + 32, screenY + 24, true);
											upPressed = false;
										} else
										if(bestScore == 6 && checkpointIndex != carSpeeds[bestLap])
										{
											if(screenX >= -32 && screenX <= 272 && screenY >= -32 && screenY <= 272)
											{
												// A -1 return is treated as the end of the one-shot
												// animation. frameIndex then resets, and the hint
												// returns to looping.
												if(effectSprites.drawClippedGlyph(g, 5, frameIndex, screenX + 32, screenY + 24, 0, false) == -1)
												{
													lastRow = -1;
													frameIndex = 0;
													upPressed = true;
												} else
												{
													// One-shot animations advance 80 time units per
													// paint, the same step frameTime / 80 uses below.
													frameIndex += 80;
													lastRow = -2;
												}
											} else
											{
												lastRow = -1;
											}
										}
										// growing rings, restarted once they reach full size
										if(lives < gauge)
										{
											lives += frameTick;
											pulseHeight += frameTick - 1;
										} else
										{
											lives = 0;
											pulseHeight = 0;
										}
									}
								}
								// Type 4 objects show for every group at or above bestScore, not
								// just the current one.
								if((tileData[tile][obj * 7 + 4] & 0xf) == 4 && (tileData[tile][obj * 7 + 4] >> 4 & 0xf) >= bestScore)
								{
									int objX = cellX * 512 + (tileData[tile][obj * 7] << 8) + (tileData[tile][obj * 7 + 1] + 256) % 256;
									PlayerVehicle.getInstance();
									objX <<= 16;
									objX -= cameraPos[0];
									objX >>= 16;
									int objY = cellY * 512 + (tileData[tile][obj * 7 + 2] << 8) + (tileData[tile][obj * 7 + 3] + 256) % 256;
									PlayerVehicle.getInstance();
									objY <<= 16;
									objY -= cameraPos[1];
									objY >>= 16;
									int frame = tileData[tile][obj * 7 + 5] & 0x7f;
									int drawX = objX - (engineSound.getFrameWidth(frame) >> 1);
									int drawY = objY - (engineSound.getFrameHeight(frame) >> 1);
									// Only frames 0 to 5 are drawn; other indices in byte 5 are
									// ignored.
									if(objX >= -64 && objX <= 304 && tileData[tile][obj * 7 + 5] < 6 && tileData[tile][obj * 7 + 5] >= 0)
										engineSound.drawFrame(g, tileData[tile][obj * 7 + 5], drawX, drawY + 64, 0);
								}
								// Gates with bit 0 of byte 6 set, in mode 4.
								if((tileData[tile][obj * 7 + 4] & 0xf) == 5 && (tileData[tile][obj * 7 + 4] >> 4 & 0xf) == bestScore && modeFlags[bestScore] == 4 && (tileData[tile][obj * 7 + 6] & 1) == 1)
								{
									int gateX = cellX * 512 + (tileData[tile][obj * 7] << 8) + (tileData[tile][obj * 7 + 1] + 256) % 256;
									gateX = gateX / 64 * 64;
									gateX <<= 16;
									gateX -= cameraPos[0];
									gateX >>= 16;
									int gateY = cellY * 512 + (tileData[tile][obj * 7 + 2] << 8) + (tileData[tile][obj * 7 + 3] + 256) % 256;
									gateY = gateY / 64 * 64;
									gateY <<= 16;
									gateY -= cameraPos[1];
									gateY >>= 16;
									if((tileData[tile][obj * 7 + 6] & 0x10) != 0 && modeFlags[bestScore] == 2)
									{
										if(gateX >= -64 && gateX <= 304)
										{
											gateY += 64;
											for(int step = 0; step < 4; step++)
											{
												modeIconSprites.drawFrameAligned(g, 9, gateX, gateY, 5, 20);
												modeIconSprites.drawFrameAligned(g, 9, gateX + 64, gateY, 5, 24);
												gateY += 16;
											}

										}
									} else
									if(gateY >= -64 && gateY <= 304)
									{
										gateY += 64;
										for(int step = 0; step < 4; step++)
										{
											modeIconSprites.drawFrameAligned(g, 9, gateX, gateY, 0, 20);
											modeIconSprites.drawFrameAligned(g, 9, gateX, gateY + 64, 0, 36);
											gateX += 16;
										}

									}
								}
								if((tileData[tile][obj * 7 + 4] & 0xf) == 5 && (tileData[tile][obj * 7 + 4] >> 4 & 0xf) == bestScore && tileData[tile][obj * 7 + 5] == targetCheckpoint && modeFlags[bestScore] == 2)
								{
									int gateX = cellX * 512 + (tileData[tile][obj * 7] << 8) + (tileData[tile][obj * 7 + 1] + 256) % 256;
									gateX = gateX / 64 * 64;
									gateX <<= 16;
									gateX -= cameraPos[0];
									gateX >>= 16;
									int gateY = cellY * 512 + (tileData[tile][obj * 7 + 2] << 8) + (tileData[tile][obj * 7 + 3] + 256) % 256;
									gateY = gateY / 64 * 64;
									gateY <<= 16;
									gateY -= cameraPos[1];
									gateY >>= 16;
									// Bit 4 of byte 6 lays the gate out vertically, in four
									// 16-pixel steps down; otherwise it runs across.
									if((tileData[tile][obj * 7 + 6] & 0x10) != 0)
									{
										if(gateX >= -64 && gateX <= 304)
										{
											gateY += 64;
											for(int step = 0; step < 4; step++)
											{
												if((tileData[tile][obj * 7 + 6] & 1) != 1)
												{
													// One of the four segments is lit, cycling every 80
													// time units. At frameTime 250, segment 3 uses frame
													// 7 and the rest use frame 8.
													int frameOffset = step != frameTime / 80L % 4L ? 1 : 0;
													modeIconSprites.drawFrameAligned(g, 7 + frameOffset, gateX + 32, gateY, 5, 17);
												} else
												{
													modeIconSprites.drawFrameAligned(g, 9, gateX, gateY, 5, 20);
													modeIconSprites.drawFrameAligned(g, 9, gateX + 64, gateY, 5, 24);
												}
												gateY += 16;
											}

										}
									} else
									if(gateY >= -64 && gateY <= 304)
									{
										gateY += 64;
										for(int step = 0; step < 4; step++)
										{
											if((tileData[tile][obj * 7 + 6] & 1) != 1)
											{
												int frameOffset = step != frameTime / 80L % 4L ? 1 : 0;
												modeIconSprites.drawFrameAligned(g, 7 + frameOffset, gateX, gateY + 32, 0, 6);
											} else
											{
												modeIconSprites.drawFrameAligned(g, 9, gateX, gateY, 0, 20);
												modeIconSprites.drawFrameAligned(g, 9, gateX, gateY + 64, 0, 36);
											}
											gateX += 16;
										}

									}
								}
							}

						}

					}

					for(int slot = 0; slot < 15; slot++)
					{
						// bulletData holds 15 slots of x and y in 16.16 plus a kind, where -1
						// means empty.
						if(bulletData[slot * 3 + 2] == -1)
							continue;
						// The subtraction happens before the shift, so the 16.16 difference
						// becomes pixels.
						int bulletX = bulletData[slot * 3] - cameraPos[0] >> 16;
						int bulletY = bulletData[slot * 3 + 1] - cameraPos[1] >> 16;
						// The cull box keeps a 32-pixel margin around the 240x240 field.
						if(bulletX < -32 || bulletX > 272 || bulletY < -32 || bulletY > 272)
							continue;
						bulletY += 64;
						if(bulletData[slot * 3 + 2] <= 2)
						{
							// Kind -2 draws no glyph but can still carry the boost effect.
							if(bulletData[slot * 3 + 2] != -2)
								modeIconSprites.drawClippedGlyph(g, bulletData[slot * 3 + 2], frameTime, bulletX, bulletY, 0, true);
							// boostTimer and boostLeft are single values, not per slot. When the
							// one-shot ends, the slot is freed and boostLeft returns to -1.
							if(boostLeft >= 0)
								if(modeIconSprites.drawClippedGlyph(g, boostLeft + 3, boostTimer, bulletX, bulletY, 0, false) == -1)
								{
									bulletData[slot * 3] = 0;
									bulletData[slot * 3 + 1] = 0;
									bulletData[slot * 3 + 2] = -1;
									boostTimer = 0;
									boostLeft = -1;
								} else
								{
									boostTimer += 80;
								}
							PlayerVehicle.getInstance();
							PlayerVehicle.getInstance();
						}
					}

					if(modeFlags[bestScore] != 2)
					{
						for(int slot = 0; slot < 15; slot++)
							if(attackData[slot * 3 + 2] != -1)
							{
								int attackX = attackData[slot * 3] - cameraPos[0] >> 16;
								int attackY = attackData[slot * 3 + 1] - cameraPos[1] >> 16;
								if(attackX >= -16 && attackX <= 256 && attackY >= -16 && attackY <= 256)
								{
									// packed value: kind, variant and one of eight directions
									int kind = attackData[slot * 3 + 2] >> 8 & 3;
									// The value 0x0D06 gives kind 1, variant 3 and direction 6.
									int variant = attackData[slot * 3 + 2] >> 10 & 7;
									int dir = attackData[slot * 3 + 2] & 7;
									int flip = 0;
									int frame = dir;
									// Directions 4 to 7 reuse frames 4 to 1 mirrored; direction 6
									// draws frame 2 with transform 2.
									if(dir >= 4)
									{
										flip = 2;
										frame = 8 - dir;
									}
									if(kind == 0)
										spriteFrames[kind].setFrame(variant);
									spriteFrames[kind].drawClippedGlyph(g, frame, frameTime, attackX, attackY + 64, flip, true);
									PlayerVehicle.getInstance();
									PlayerVehicle.getInstance();
								}
							}
					}

					if(modeFlags[bestScore] != 3 && modeFlags[bestScore] != 2 && modeFlags[bestScore] != 4)
					{
						for(int slot = 0; slot < 50; slot++)
						{
							// enemyData holds 50 slots, where -1 is empty and -2 is dying. A dying
							// enemy plays its explosion once and then frees the slot, and it frees
							// it at once if off-screen. frameIndex is shared with the other
							// one-shots.
							if(enemyData[slot * 3 + 2] == -1 || enemyData[slot * 3 + 2] == -2)
							{
								if(enemyData[slot * 3 + 2] != -2)
									continue;
								int enemyX = enemyData[slot * 3] - cameraPos[0] >> 16;
								int enemyY = enemyData[slot * 3 + 1] - cameraPos[1] >> 16;
								if(enemyX >= -32 && enemyX <= 272 && enemyY >= -32 && enemyY <= 272)
								{
									enemyY += 64;
									// Groups 1, 7, 9 and 11 use the alternate sprite pair, glyphs
									// 0 and 2 instead of 1 and 3.
									if(bestScore == 1 || bestScore == 7 || bestScore == 9 || bestScore == 11)
									{
										if(effectSprites.drawClippedGlyph(g, 2, frameIndex, enemyX, enemyY, 0, false) != -1)
										{
											frameIndex += 80;
											continue;
										}
									} else
									if(effectSprites.drawClippedGlyph(g, 3, frameIndex, enemyX, enemyY, 0, false) != -1)
									{
										frameIndex += 80;
										continue;
									}
								}
								enemyData[slot * 3] = 0;
								enemyData[slot * 3 + 1] = 0;
								enemyData[slot * 3 + 2] = -1;
								flashTime = -1;
								frameIndex = 0;
								continue;
							}
							int enemyX = enemyData[slot * 3] - cameraPos[0] >> 16;
							int enemyY = enemyData[slot * 3 + 1] - cameraPos[1] >> 16;
							if(enemyX >= -32 && enemyX <= 272 && enemyY >= -32 && enemyY <= 272)
							{
								enemyY += 64;
								if(bestScore == 1 || bestScore == 7 || bestScore == 9 || bestScore == 11)
									effectSprites.drawClippedGlyph(g, 0, frameTime, enemyX, enemyY, 0, true);
								else
									effectSprites.drawClippedGlyph(g, 1, frameTime, enemyX, enemyY, 0, true);
							}
						}

					}
					if(modeFlags[bestScore] == 4)
						if(hitFlag)
						{
							carFrame = 4;
							fieldHeight--;
							if(fieldHeight <= 0)
							{
								fieldHeight = 16;
								hitFlag = false;
							}
						} else
						{
							carFrame = 8;
						}
					// the other car is drawn behind the player when it is higher up the screen
					if(modeFlags[bestScore] == 2 || modeFlags[bestScore] == 4)
					{
						PlayerVehicle.getInstance();
						if(playerPos[1] < PlayerVehicle.position[1])
						{
							int playerX = playerPos[0] - cameraPos[0] >> 16;
							int playerY = playerPos[1] - cameraPos[1] >> 16;
							int playerFrame = heading / PlayerVehicle.angleStep >> 1;
							int playerTransform = 0;
							// Headings over 180 are drawn mirrored, with frame 12 minus the index
							// and transform 2.
							if(heading > 180)
							{
								playerFrame = 12 - (heading / PlayerVehicle.angleStep >> 1);
								playerTransform = 2;
							}
							if(playerX >= -32 && playerX <= 272 && playerY >= -32 && playerY <= 272 && (fieldHeight <= 0 || fieldHeight % 2 == 0 || difficulty == 1))
								if(bestScore == 10)
								{
									particles.setFrame(0);
									particles.drawClippedGlyph(g, playerFrame, frameTime, playerX, playerY + 64, playerTransform, true);
								} else
								{
									alarmSound.setFrame(0);
									alarmSound.drawClippedGlyph(g, playerFrame, frameTime, playerX, playerY + 64, playerTransform, true);
								}
						}
					}
					// This reduces to phase 2 and paused; every other case uses render.
					if(phase == 2 && (phase != 2 || paused))
						PlayerVehicle.getInstance().renderCar(g);
					else
						PlayerVehicle.getInstance().render(g);

					if(modeFlags[bestScore] == 2 || modeFlags[bestScore] == 4)
					{
						PlayerVehicle.getInstance();
						if(playerPos[1] >= PlayerVehicle.position[1])
						{
							int playerX = playerPos[0] - cameraPos[0] >> 16;
							int playerY = playerPos[1] - cameraPos[1] >> 16;
							int playerFrame = heading / PlayerVehicle.angleStep >> 1;
							int playerTransform = 0;
							if(heading > 180)
							{
								playerFrame = 12 - (heading / PlayerVehicle.angleStep >> 1);
								playerTransform = 2;
							}
							if(playerX >= -32 && playerX <= 272 && playerY >= -32 && playerY <= 272 && (fieldHeight <= 0 || fieldHeight % 2 == 0 || difficulty == 1))
								if(bestScore == 10)
								{
									particles.setFrame(0);
									particles.drawClippedGlyph(g, playerFrame, frameTime, playerX, playerY + 64, playerTransform, true);
								} else
								{
									alarmSound.setFrame(0);
									alarmSound.drawClippedGlyph(g, playerFrame, frameTime, playerX, playerY + 64, playerTransform, true);
								}
						}
					}
					if(effects != null)
					{
						for(int index = 0; index < effects.size(); index++)
						{
							Anchor anchor = (Anchor)effects.elementAt(index);
							if(anchor == null)
								continue;
							short anchorFlags = anchor.flags;
							if((anchorFlags & 0x1ff) > 0)
							{
								byte anchorTransform = effectFrames[anchorFlags >> 9 & 0x1ff];
								int sprite;
								if((sprite = anchor.flags & 0x1ff) > 200)
									bigSpriteRenderer.drawFrame(g, sprite - 200 - 1, anchor.offsetY - (cameraPos[0] >> 16), anchor.offsetX + 64 - (cameraPos[1] >> 16), anchorTransform);
								else
								if(sprite > 0)
									decorTiles.drawFrame(g, sprite - 1, anchor.offsetY - (cameraPos[0] >> 16), anchor.offsetX + 64 - (cameraPos[1] >> 16), anchorTransform);
							}
						}

					}
					PlayerVehicle.renderEffect(g);
					g.setColor(0xff00);
					g.setClip(0, 0, 240, 298);
					// The HUD is drawn after the clip is reset, so it covers the band above the
					// field.
					g.drawImage(hudBackground, 0, 0, 20);

					PlayerVehicle.getInstance();
					// A boost of 500 gives 21 pixels and 1000 the full 42. The clip crops hudBar
					// to that width.
					int barWidth = (42 * PlayerVehicle.getBoost()) / 1000;
					g.setClip(Mid.trackPointsA[2], Mid.trackPointsA[3], barWidth, 20);
					g.drawImage(hudBar, Mid.trackPointsA[2], Mid.trackPointsA[3], 20);
					g.setClip(0, 0, 240, 298);
					String text;
					if(modeFlags[bestScore] == 0)
					{
						PlayerVehicle.getInstance();
						text = formatNumber(PlayerVehicle.getCoins(), 2);
						background2.drawString(g, text, Mid.trackPointsA[6], Mid.trackPointsA[7], 20);
					}
					if(bestScore == 6)
					{
						text = formatNumber(camX, 2);
						background2.drawString(g, String.valueOf(text), Mid.trackPointsA[6], Mid.trackPointsA[7], 20);
					}
					text = formatNumber(blinkTimer, 7);
					background2.drawString(g, text, Mid.trackPointsA[14], Mid.trackPointsA[15], 20);
					if(modeFlags[bestScore] != 2 || bestScore == 6)
					{
						if(phase == 0)
							text = formatNumber(carStats[bestScore], 4);
						else
						if(phase == 2 || phase == 3)
							text = formatNumber(0, 4);
						else
						if(modeFlags[bestScore] != 2)
							text = formatNumber(finishCount, 4);
						if(modeFlags[bestScore] != 2)
							background2.drawString(g, text, Mid.trackPointsA[10], Mid.trackPointsA[11], 20);
					}
					if(bestScore == 7 || bestScore == 11 || bestScore == 9)
						effectSprites.drawClippedGlyph(g, 6, 0L, Mid.trackPointsA[28], Mid.trackPointsA[29], 0, false);
					else
					if(bestScore == 2)
						effectSprites.drawClippedGlyph(g, 6, 110L, Mid.trackPointsA[28], Mid.trackPointsA[29], 0, false);
					else
					if(bestScore == 6)
						effectSprites.drawClippedGlyph(g, 6, 1000L, Mid.trackPointsA[28], Mid.trackPointsA[29], 0, false);
					// minimap markers, blinking between two sizes
					int blink = (int)(frameTime / 640L);
					g.setColor(0xffff);
					g.fillRect(Mid.segmentXB[0] - 1 * (1 + blink % 2), Mid.segmentXB[1] - 1 * (1 + blink % 2), 1 * (2 + 2 * (blink % 2)), 1 * (2 + 2 * (blink % 2)));
					if(modeFlags[bestScore] == 2 || modeFlags[bestScore] == 3 || modeFlags[bestScore] == 4)
					{
						if(modeFlags[bestScore] == 2 || modeFlags[bestScore] == 4)
						{
							g.setColor(0xff0044ff);
							PlayerVehicle.getInstance();
							PlayerVehicle.getInstance();
							// Minimap distances are world pixels divided by 16, so a car 160
							// pixels away is drawn 10 pixels off.
							drawDot(g, (playerPos[0] - PlayerVehicle.position[0] >> 16) / 16, (playerPos[1] - PlayerVehicle.position[1] >> 16) / 16, 23, 1 * (2 + 2 * (blink % 2)));
						}
						if(bestScore == 10)
						{
							g.setColor(0xffffff);
							PlayerVehicle.getInstance();
							PlayerVehicle.getInstance();
							if(checkpointPos[checkpointIndex << 1] >> 16 != 0 && checkpointPos[(checkpointIndex << 1) + 1] >> 16 != 0)
								drawDot(g, (checkpointPos[carWeights[bestLap] - 1 << 1] - PlayerVehicle.position[0] >> 16) / 16, (checkpointPos[(carWeights[bestLap] - 1 << 1) + 1] - PlayerVehicle.position[1] >> 16) / 16, 23, 1 * (2 + 2 * (blink % 2)));
						}
						if(bestScore == 5 || bestScore == 6)
						{
							g.setColor(0xff00);
							for(int anim = 0; anim < animCount; anim++)
							{
								PlayerVehicle.getInstance();
								PlayerVehicle.getInstance();
								drawDot(g, (animTable[anim << 2] - (PlayerVehicle.position[0] >> 16)) / 16, (animTable[(anim << 2) + 1] - (PlayerVehicle.position[1] >> 16)) / 16, 23, 1 * (2 + 2 * (blink % 2)));
							}

						}
						// setColor ignores the high byte, so this is pure red. The final
						// checkpoint is shown white instead.
						g.setColor(0xffff0000);
						if(checkpointIndex == carWeights[bestLap] - 1)
							g.setColor(0xffffff);
						if(checkpointIndex < carWeights[bestLap] && modeFlags[bestScore] != 4)
						{
							PlayerVehicle.getInstance();
							PlayerVehicle.getInstance();
							// A checkpoint at zero coordinates is treated as unset and gets no
							// dot.
							if(checkpointPos[checkpointIndex << 1] >> 16 != 0 && checkpointPos[(checkpointIndex << 1) + 1] >> 16 != 0)
								drawDot(g, (checkpointPos[checkpointIndex << 1] - PlayerVehicle.position[0] >> 16) / 16, (checkpointPos[(checkpointIndex << 1) + 1] - PlayerVehicle.position[1] >> 16) / 16, 23, 1 * (2 + 2 * (blink % 2)));
						}
					} else
					{
						g.setColor(0xffcc00);
						for(int slot = 0; enemyData != null && slot < 50; slot++)
						{
							if(enemyData[slot * 3 + 2] == -1)
								continue;
							PlayerVehicle.getInstance();
							PlayerVehicle.getInstance();
							drawDot(g, (enemyData[slot * 3] - PlayerVehicle.position[0] >> 16) / 16, (enemyData[slot * 3 + 1] - PlayerVehicle.position[1] >> 16) / 16, 23, 1 * (2 + 2 * (blink % 2)));
						}

					}
					int avatarX = 0;
					int avatarTransform = 0;
					if(alignment == 1)
						avatarTransform = 2;
					// The avatar slides 128 pixels out as carIndex goes from 5 to 10. On the left,
					// carIndex 10 gives -128; on the right, it gives 368.
					if(keyRepeat == 1)
						if(alignment == 0)
							avatarX = Math.min(0, 128 - (128 * carIndex) / 5);
						else
							avatarX = Math.max(240, 240 + (128 * (carIndex - 5)) / 5);
					else
					if(keyRepeat == 2 && alignment == 1)
						avatarX = 240;
					if(keyRepeat != 0)
						avatarSound.drawClippedGlyph(g, bonusTimer, frameTime, avatarX, 298, avatarTransform, true);
					if(keyRepeat == 2 && currentMessage != null)
					{
						g.drawImage(bandImage, 0, 298 - bandImage.getHeight(), 20);
						String skipSuffix = "";
						String nextSuffix = "";
						int textX = 2;
						int textY = 289;
						smallFont.drawString(g, (new StringBuffer()).append(labels2[55]).append(skipSuffix).toString(), textX, textY, 6);
						// The next label only appears while the course has steps left.
						if(courseIndex != -1 && courseStep < Courses.courseData[courseIndex].length)
						{
							textX = 238;
							smallFont.drawString(g, (new StringBuffer()).append(labels2[56]).append(nextSuffix).toString(), textX, textY, 10);
						}
						// message box: filled rectangle with a sprite frame around it
						g.setColor(0xff9966);
						// The box geometry comes from per-difficulty tables: x, y, width and
						// height.
						int boxX = Mid.segmentYB[difficulty];
						int boxY = Mid.segmentXC[difficulty];
						g.fillRect(boxX, boxY, Mid.segmentYC[difficulty], Mid.segmentXD[difficulty]);
						avatarSound.drawFrameAligned(g, 36, boxX, boxY, 0, 40);
						avatarSound.drawFrameAligned(g, 37, boxX + Mid.segmentYC[difficulty], boxY, 0, 36);
						avatarSound.drawFrameAligned(g, 38, boxX, boxY + Mid.segmentXD[difficulty], 0, 24);
						avatarSound.drawFrameAligned(g, 39, boxX + Mid.segmentYC[difficulty], boxY + Mid.segmentXD[difficulty], 0, 20);
						int edgeWidth = avatarSound.getFrameWidth(41);
						// Edge pieces are tiled only while a whole piece fits. The end pieces
						// drawn after the loop close any gap.
						for(int offset = 0; offset + edgeWidth < Mid.segmentYC[difficulty]; offset += edgeWidth)
						{
							avatarSound.drawFrameAligned(g, 40, boxX + offset, boxY, 0, 36);
							avatarSound.drawFrameAligned(g, 41, boxX + offset, boxY + Mid.segmentXD[difficulty], 0, 20);
						}

						avatarSound.drawFrameAligned(g, 40, boxX + Mid.segmentYC[difficulty], boxY, 0, 40);
						avatarSound.drawFrameAligned(g, 41, boxX + Mid.segmentYC[difficulty], boxY + Mid.segmentXD[difficulty], 0, 24);
						int edgeHeight = avatarSound.getFrameHeight(42);
						for(int offset = 0; offset + edgeHeight < Mid.segmentXD[difficulty]; offset += edgeHeight)
						{
							avatarSound.drawFrameAligned(g, 42, boxX, boxY + offset, 0, 24);
							avatarSound.drawFrameAligned(g, 43, boxX + Mid.segmentYC[difficulty], boxY + offset, 0, 20);
						}

						avatarSound.drawFrameAligned(g, 42, boxX, boxY + Mid.segmentXD[difficulty], 0, 40);
						avatarSound.drawFrameAligned(g, 43, boxX + Mid.segmentYC[difficulty], boxY + Mid.segmentXD[difficulty], 0, 36);
						if(alignment == 0)
							avatarSound.drawFrameAligned(g, 44 + difficulty, Mid.segmentYD[difficulty << 1], Mid.segmentYD[(difficulty << 1) + 1], 0, 20);
						else
							avatarSound.drawFrameAligned(g, 44 + difficulty, 240 - Mid.segmentYD[difficulty << 1], Mid.segmentYD[(difficulty << 1) + 1], 2, 24);
						int textLeft = Mid.segmentYB[difficulty];
						smallFont.setStyle(0);
						// Text is wrapped to the box width before it is drawn.
						short lines[][] = smallFont.wrapText(currentMessage.toCharArray(), Mid.segmentYC[difficulty]);
						smallFont.drawWrapped(g, currentMessage.toCharArray(), textLeft, boxY, Mid.segmentYC[difficulty], Mid.segmentXD[difficulty], 3, lines);
					}
					if(phase == 1 && keyRepeat != 2)
						drawScrollArrow(g, 227, 291, 6, false, -1);
					switch(phase) {

					default:
						break;

					case 0: // '\0'
						// The countdown glyph shows only while countdown is below 69, advancing 80
						// units per paint.
						if(countdown < 69)
						{
							sectorIndex += 80;
							countdownSprite.drawClippedGlyph(g, 0, sectorIndex, 120, 149, 0, false);
						}
						drawWipe(g, true, 70, 2);
						break;

					case 2: // '\002'
						if(courseIndex != -1)
							break;
						drawWipe(g, false, 10, 2);
						break;

					case 1: // '\001'
						break;

					case 3: // '\003'
						if(courseIndex != -1)
							break;
						drawWipe(g, false, 10, 2);
						break;

					case 4: // '\004'
						// The clip is reset because the field above left it at the play area.
						g.setClip(0, 0, 240, 298);
						g.setColor(0);
						g.fillRect(0, 0, 240, bandImage.getHeight());
						g.fillRect(0, 298 - bandImage.getHeight(), 240, bandImage.getHeight());
						for(int y = 0; y < 298; y += bandImage.getHeight())
							g.drawImage(bandImage, 0, y, 20);

						bigFont.setStyle(0);
						bigFont.drawText(g, labels2[pendingState], 0, 0, 240, 18, 3);
						g.setColor(0xff777777);
						g.drawLine(0, bandImage.getHeight(), 240, bandImage.getHeight());
						g.drawLine(0, 298 - bandImage.getHeight(), 240, 298 - bandImage.getHeight());
						drawItems(g);
						break;

					case 6: // '\006'
						drawWipe(g, false, 10, 2);
						break;

					case 7: // '\007'
						drawWipe(g, true, 10, 2);
						break;
					}
					break;

				case 5: // '\005'
					drawTitle(g);
					break;

				case 6: // '\006'
					drawStage(g, menuCursor);
					break;

				case 4: // '\004'
					drawStageResult(g);
					break;

				case 3: // '\003'
					drawGameOver(g);
					break;
			}
		}
		catch(Exception e)
		{
			System.out.println("Error painting");
			e.printStackTrace();
		}
	}

	private static int colorPalette[] = new int[165];
	public static int frameCounter;
	public ReaderScreen currentScreen = null;
	private static int levelIndex;
	private static int levelWidths[];
	private static int levelHeights[];
	private static int pulseHeight;
	private static int lives;
	private static int crashes;
	private static int animDivisor;
	private static int gauge;
	private static int frameTick;
	public static byte gameState;
	private static byte pendingState;
	private static boolean paused;
	public static byte phase;
	private static byte inputMode;
	private static int colorTable[][];
	private static int pixelBuffer[];
	private static Image backgroundImage;
	private static int centerX;
	private static int centerY;
	private static int bufferHeight;
	private static Image logoImage;
	private static long startTime;
	private static int dimFrames;
	private static int hudX;
	private static int hudY;
	private static int bufferWidth;
	private static String labels2[];
	private static Image backgroundImage2;
	private static final String endImages[];
	private static Image iconImages[];
	private int menuCursor;
	private static TextRenderer background2;
	public static TextRenderer bigFont;
	public static TextRenderer smallFont;
	public static Image bandImage;
	private static Image backImage;
	private static Graphics offscreenGraphics;
	private static int bonusScore;
	private static int cameraY;
	private static Vector effects;
	private static byte effectFrames[];
	private static SpriteSheet decorTiles;
	private static SpriteSheet bigSpriteRenderer;
	private static SpriteSheet engineSound;
	private static SpriteSheet countdownSprite;
	private static SpriteSheet alarmSound;
	private static SpriteSheet particles;
	private static Image hudBackground;
	private static Image hudBar;
	private static SpriteSheet modeIconSprites;
	private static SpriteSheet mapChangeSound;
	private static SpriteSheet spriteFrames[];
	private static SpriteSheet avatarSound;
	private static int bonusTimer;
	private static String currentMessage;
	public static byte difficulty;
	private static byte alignment;
	private static byte keyRepeat;
	private static int carIndex;
	private static SpriteSheet effectSprites;
	private static SpriteSheet ambientSound;
	private long startTime2 = 0L;
	public static int cameraPos[];
	private static short tileIndex[];
	private static short objectData[][];
	private static byte tileData[][];
	private static int animFrames;
	private static int checkpointY;
	private static boolean busy;
	private static byte hudAlpha;
	private static int bestLap;
	private static int checkpointIndex;
	private static int checkpointPos[];
	public static final int modeFlags[];
	private static int carWeights[];
	private static int carSpeeds[];
	private static int carStats[];
	private static int animTable[];
	public static int bestScore;
	private int blinkTimer = 0;
	private int finishCount = 0;
	private int countdown = 0;
	private static int frameIndex;
	private static int lastRow;
	private static int camX;
	private static int flashTime;
	private static int enemyData[];
	private static int activeSlot;
	private static int boostLeft;
	private static int boostTimer;
	private static int bulletData[];
	private static int attackData[];
	private static int playerPos[];
	private static int heading;
	private static int carFrame;
	private static boolean hitFlag;
	private static int fieldHeight;
	private static int animCount;
	private boolean drawn = false;
	private static boolean gameOverFlag;
	public static long frameTime;
	private int courseIndex;
	private int courseStep = 0;
	private int sectorIndex = 0;
	private boolean upPressed = false;
	private boolean flags[] = {false, false, false, false};
	public static boolean running;
}
