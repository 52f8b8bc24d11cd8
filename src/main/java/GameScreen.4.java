import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	final byte bufferY[] = new byte[bufferSize];

	final byte backBuffer[] = new byte[bufferSize];

	boolean running = false;
	GameLogic game;
	ArtOfWar midlet;

	boolean dirty = false;

	byte previousState;

	boolean finished;

	int frameCount = 0;
	int keyState = 0;

	int frameCount2 = 0;

	boolean needsRedraw;

	boolean upHeld = false, downHeld = false, leftHeld = false, rightHeld = false;
	boolean keyFire = false;
	boolean flash = false;
	boolean attackPending = false;
	boolean actionPending = false;
	boolean attacking = false;

	int cameraX = 0;
	int cameraY = 0;

	byte musicVolume;
	int sleepMillis;
	int frameBudget = speedFactor * 50;
	byte gameState;

	short lastStep;
	short unitAtk;
	short unitDef;
	short unitMov;
	short baseX;
	short baseX2;
	short baseY;
	short enemyMov;

	short originX;
	short originY;
	short maxX;
	short maxY;

	Image[] bitmaps = new Image[2];
	Graphics[] buffers = new Graphics[2];
	byte bufferIndex = 0;
	byte altIndex = 1;

	short mapWidth = 120;
	short mapHeight = 120;
	byte gridWidth;
	byte gridHeight;
	byte gridSize = 3;
	byte stepDelay = 3;
	short offsetX;
	short offsetY;

	byte[][] mapTiles;
	Image[] sprites;
	/**
	 * The fixed seed makes every run produce the same sequence.
	 */
	Random random = new Random(1L);
	boolean canDrag;
	boolean canFire;

	byte currentState = 0;
	byte selectedUnit;
	byte activeGroup;
	byte selectedIndex;

	short bestScore;
	short cursorY2;
	int attackDamage;
	int centerX;
	int areaW;
	int areaH;

	byte[] unitTypes;
	byte[] linkedIds;
	short[] spriteXs;
	short[] spriteYs;
	byte[] flagBuffer;
	byte[] unitStates;
	byte[] unitTargets;
	byte[] unitTimers;
	byte[] unitOwners;
	byte[] unitDirections;

	final byte[] startValues = { 0, 50 };
	final byte[] startLimits = { 0, 50 };
	// x step for each of the eight directions
	final byte[] directionDx = { 0, 1, 1, 1, 0, -1, -1, -1 };
	final byte[] moveKind;
	byte[][] groups;
	final byte[] attackTable;

	byte[] imageIndex;
	byte[] widths;
	byte[] heights;
	byte[] tileOffsetsX;
	byte[] tileOffsetsY;
	short[] frameIds;
	byte[] frameSets;
	byte[] unitKinds;
	byte[] unitLevels;
	byte[][][] cellSlots;

	byte frameToggle;
	byte terrainStyle;

	long frameStartTime;
	long endTime;
	long logicStart;
	long logicEnd;
	long baseTime;
	long currentTime;

	boolean drawing;
	Graphics screenGraphics;

	final void startGame2() {
		// If settings fail to load, the volume defaults to 2.
		if (!game.loadSettings(false))
			musicVolume = 2;
		game.initResources();
		midlet.display.setCurrent(this);
		gameState = 1;
		game.cursorIndex = 83;
		// Confirming turns music on at volume 2 or more. Declining mutes it.
		if (game.waitForInput((byte) 0, (byte) 0)) {
			if (musicVolume == 0)
				musicVolume = 2;
			startMusic();
		} else
			musicVolume = 0;
	}

	byte cursorX = 0;
	boolean loaded = false;
	boolean ready;

	final void updateState() {
		Thread.yield();
		if (currentState == 0 || currentState == 4 || currentState == 3)
			tick();
		else if (currentState == 1 || currentState == 2)
			game.update2();
		game.clearInput();
		// Fire cancels the selection, frees the 20 slots of group 4 and returns before flash or
		// attackPending are handled.
		if (keyFire) {
			keyFire = false;
			flash = false;
			currentState = 0;
			selectedUnit = (byte) 0;
			selectedIndex = (byte) 0;
			activeGroup = (byte) 0;
			game.message = game.labels[29];
			game.firstFrame = true;
			for (loopIndex = (byte) 0; loopIndex < 20; loopIndex++)
				if (groups[4][loopIndex] != 0) {
					linkedIds[groups[4][loopIndex]] = 0;
					groups[4][loopIndex] = 0;
				}

			attacking = false;
			actionPending = false;
			areaX = 0;
			areaY = 0;
			areaW = 0;
			areaH = 0;
			return;
		}
		if (flash) {
			flash = false;
			game.startGame();
			return;
		}
		if (attackPending) {
			attackPending = false;
			game.runGameLoop((byte) 5, (byte) 5);
		}
	}

	short[] playerStats = { 0, 0, 0, 0, 0, 0 };

	short[] enemyStats = { 0, 0, 0, 0, 0, 0 };

	int[][] statCounts = new int[2][6];

	final void tickFrame() {
		// Every 15th frame both sides gain twice their rate values. Stats 0 and 1 are capped at
		// 9999, but the statCounts totals are not.
		frameCount2 = frameCount % 15;
		if (frameCount2 == 0) {
			game.update();
			playerStats[0] += playerStats[2] * 2;
			playerStats[1] += playerStats[3] * 2;
			statCounts[0][4] += playerStats[2] * 2;
			statCounts[0][5] += playerStats[3] * 2;

			enemyStats[0] += enemyStats[2] * 2;
			enemyStats[1] += enemyStats[3] * 2;
			statCounts[1][4] += enemyStats[2] * 2;
			statCounts[1][5] += enemyStats[3] * 2;
			if (playerStats[0] > 9999)
				playerStats[0] = 9999;
			if (playerStats[1] > 9999)
				playerStats[1] = 9999;
			if (enemyStats[0] > 9999)
				enemyStats[0] = 9999;
			if (enemyStats[1] > 9999)
				enemyStats[1] = 9999;
			keyState = (frameCount + 10);
			game.headerDirty = true;

		}

		// Every 50th frame each of the 101 units with a level above 0 and below its attackTable
		// cap gains one level.
		if (frameCount % 50 == 0)
			for (loopIndex = (byte) 0; loopIndex < 101; loopIndex++)
				if (unitLevels[loopIndex] > 0
						&& unitLevels[loopIndex] < attackTable[unitKinds[loopIndex]])
					unitLevels[loopIndex]++;

		// Keep the budget at 1 ms or more.
		if (this.frameBudget < 1)
			this.frameBudget = 1;
		this.currentTime = nowMillis();
		this.frameDelta = this.currentTime - this.baseTime;

	}

	long renderTime;

	long frameDelta;

	final void waitFrame() {
		// While channelMask is not -1 it counts frames. After 21 frames it resets and label 29 is
		// shown again.
		if (game.channelMask != -1)
			if (++game.channelMask > 20) {
				game.channelMask = -1;
				game.message = game.labels[29];
				game.firstFrame = true;
			}
		this.frameToggle++;
		this.logicStart = nowMillis();

		renderFrame();

		// drawCurrentScreen sets drawing while it paints, so this busy-waits until that paint has
		// finished before the render time is measured.
		while (this.drawing)
			Thread.yield();

		this.logicEnd = nowMillis();
		this.renderTime = this.logicEnd - this.logicStart;

		this.endTime = nowMillis();

		// Sleep for what is left of the frame budget. With a budget of 100 ms and 35 ms already
		// spent since frameStartTime, this sleeps 65 ms. A negative rest (an overrun) or one above
		// 200 ms becomes 0, so a slow frame is never followed by a long stall.
		this.sleepMillis = (int) (this.endTime - this.frameStartTime);

		this.sleepMillis = this.frameBudget - this.sleepMillis;

		if (this.sleepMillis < 0 || this.sleepMillis > 200)
			this.sleepMillis = 0;

		sleepMs(this.sleepMillis);

	}

	byte loopIndex;

	final void handleTransition() {

		if (game.isMenuExpanded) {
			finished = false;
			game.runGameLoop((byte) 8, (byte) -1);

			// cursorX counts completed levels. Levels 1 to 5 load and save, and any later value
			// leads to the final screen.
			cursorX++;
			if (cursorX <= 5) {
				game.loadLevel(cursorX);
				game.runGameLoop((byte) 9, (byte) -1);
				finished = true;
				// saving is set only for the duration of the save call.
				game.saving = true;
				game.save(true);
				game.saving = false;
				return;
			} else {
				game.menuSelection2 = 18;
				game.runGameLoop((byte) 2, (byte) -2);
				game.runGameLoop((byte) 9, (byte) -1);
				return;
			}
		} else {
			if (game.disablePathScreen) {
				finished = false;
				game.runGameLoop((byte) 8, (byte) -1);
				game.cursorIndex = 81;
				gameState = 1;
				if (game.waitForInput((byte) 0, (byte) 0)) {
					game.loadLevel(cursorX);
					finished = true;
				}
				gameState = 0;
				return;
			}
			return;
		}

	}

	/**
	 * Nothing is painted or flushed while dirty is set.
	 */
	final void renderFrame() {
		if (!this.dirty) {
			this.drawCurrentScreen();
			this.flushGraphics();
		}
	}

	final void drawCurrentScreen() {
		drawing = true;
		if (gameState == 0)
			this.drawScene(this.screenGraphics);
		else if (gameState == 1)
			game.drawPanel(screenGraphics);
		else if (gameState == 2)
			game.drawGrid(this.screenGraphics);
		else if (gameState == 4) {
			try {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 208, 208);
				Image imageid = Image.createImage("/splash2.png");
				screenGraphics.drawImage(imageid,
						(208 - imageid.getWidth()) / 2, (208 - imageid
								.getHeight()) / 2, 20);
			} catch (Exception blAA) {
			}
			gameState = 5;

		} else if (gameState == 5) {
			// loading progress bar
			this.screenGraphics.setColor(5197619);
			this.screenGraphics.fillRect(2, game.boundsHeight - 5,
					game.clipOffset, 3);
		}
		drawing = false;

	}

	int visibleCount, drawX, drawY, cellCol, cellRow, slotIndex, posX,
			posY;

	byte currentKind;
	byte unitType;

	int cellStartCol;
	int cellStartRow;
	int bestCombo;
	int cellEndRow;
	int cornerX;
	int cornerY;

	int workX;
	int workY;
	int workValue;
	int rectX;
	int rectY;
	int barWidth, barHeight;
	int extentX;
	int extentY;
	int areaX;
	int areaY;

	byte mode = 0;

	/**
	 * All scratch fields are reset at the start of every frame. If an exception is thrown, the
	 * rest of the frame (header, body, HUD) is skipped.
	 */
	final void drawScene(Graphics graphics) {
		visibleCount = 0;

		currentKind = (byte) 0;
		unitType = (byte) 0;
		drawX = 0;
		drawY = 0;
		cellCol = 0;
		cellRow = 0;
		slotIndex = 0;
		posX = 0;
		posY = 0;

		cellStartCol = 0;
		cellStartRow = 0;
		bestCombo = 0;
		cellEndRow = 0;
		cornerX = 0;
		cornerY = 0;
		cellValue = 0;
		cellFlag = 0;
		flagM = false;
		auxId = 0;
		auxType = 0;
		auxTimer = 0;
		workX = 0;
		workY = 0;
		workValue = 0;
		rectX = 0;
		rectY = 0;
		barWidth = 0;
		barHeight = 0;
		extentX = 0;
		extentY = 0;
		cellValue2 = 0;
		effectTimer = 0;
		repeatCount = (short) 0;
		blinking = false;
		animState = (byte) 0;
		animStep = 0;
		bufferedY = (byte) 0;
		bufferedFlag = (byte) 0;
		bit0Val = 0;
		bit1Val = 0;
		bit2Val = 0;
		effectCount = 0;
		effectCode = (byte) 0;

		drawSelection(graphics);
		drawLayers(graphics);
		try {
			drawUnitLayer(graphics);
			drawEffectLayer(graphics);
			if (game.headerDirty)
				game.drawHeader();

			graphics.drawImage(game.bufferImage, lastStep, unitAtk,
					Graphics.LEFT | Graphics.TOP);
			if (game.firstFrame || previousState != currentState)
				game.drawBody((byte) -1);

			graphics.drawImage(game.backImage, baseX, baseX2 + enemyMov,
					Graphics.LEFT | Graphics.TOP);
			drawHud(graphics);
			return;
		} catch (Exception blAK) {
			return;
		}

	}

	final void drawSelection(Graphics graphics) {
		try {

			drawBackground(graphics);

			// Yields 0, 1 or 2. It draws from random on every frame, and with the fixed seed the
			// whole sequence repeats from run to run.
			game.lastCommand = (byte) ((random.nextInt() & 15) % 3);

			if (attacking) {
				// The selection spans the drag start (bestScore, cursorY2) and the cursor
				// (cameraX, cameraY). Its top-left takes the smaller of the two per axis.
				if (cameraX - originX <= bestScore)
					rectX = cameraX - originX;
				else
					rectX = bestScore;
				areaX = rectX + originX - 1;
				if (cameraY - originY <= cursorY2)
					rectY = cameraY - originY;
				else
					rectY = cursorY2;
				areaY = rectY + originY - 1;
				rectX = baseX + rectX * 22;
				rectY = baseX2 + rectY * 11;
				// Size in cells is |difference| + 1, then 22x11 pixels per cell. From column 3 to
				// column 6 that is 4 cells, or 88 px.
				barWidth = originX + bestScore - cameraX;
				barHeight = originY + cursorY2 - cameraY;
				if (barWidth < 0)
					barWidth *= -1;
				areaW = barWidth + 1;

				if (barHeight < 0)
					barHeight *= -1;
				areaH = barHeight + 1;
				barWidth = (barWidth + 1) * 22;
				barHeight = (barHeight + 1) * 11;

				// Same shift as drawBackground applies to the tile buffer, so the rectangle lines
				// up with the tiles.
				if (bestScore > attackDamage)
					rectX = rectX - offsetX;
				if (cursorY2 > centerX)
					rectY = rectY - offsetY;
				graphics.setColor(38144);
				graphics.fillRect(rectX, rectY, barWidth, barHeight);

			}

			return;
		} catch (Exception blAK) {
			return;
		}
	}

	final void drawBackground(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(lastStep, unitAtk, unitDef, unitMov);

		// With neither canFire nor canDrag, the play area is a flat fill and no tiles are drawn.
		if (!canFire && !canDrag) {
			try {
				if (terrainStyle == 0)
					graphics.setColor(3105810);
				else
					graphics.setColor(7169583);
				graphics.fillRect(baseX, baseX2, baseY, enemyMov);

				return;
			} catch (Exception blAH) {
				return;
			}
		}

		try {
			drawScrollTiles(graphics);
			drawTiles(graphics);

		} catch (Exception h) {
		}

		drawX = 0;
		drawY = 0;

		if (bestScore > attackDamage)
			drawX = drawX - offsetX;
		if (cursorY2 > centerX)
			drawY = drawY - offsetY;
		graphics.drawImage(bitmaps[bufferIndex], baseX + drawX, baseX2 + drawY,
				Graphics.LEFT | Graphics.TOP);
	}

	final void drawScrollTiles(Graphics graphics) {
		// no previous origin: redraw the whole view
		if (maxX == -1) {
			cellStartCol = 0;
			bestCombo = gridWidth;
			cellStartRow = 0;
			cellEndRow = gridHeight;
			return;
		}
		// The origin has not moved, so cellEndRow = -1 keeps drawTiles' row loop from running and
		// the current buffer is reused.
		if (originX == maxX && originY == maxY) {
			cellRow = 0;
			cellEndRow = -1;
		} else {

			// Swap buffers so the old image can be copied, shifted, into the other one.
			if (bufferIndex == 0) {
				bufferIndex = 1;
				altIndex = 0;
			} else {
				bufferIndex = 0;
				altIndex = 1;
			}

			// Origin change in cells. The previous image is drawn offset by minus this delta times
			// 22x11 pixels.
			rectX = originX - maxX;
			rectY = originY - maxY;
			cellStartCol = rectX * 22;
			cellStartRow = rectY * 11;
			posX = 0;
			posY = 0;
			cellStartCol *= -1;
			cellStartRow *= -1;
			if (rectX < 0) {
				posX += 22;
				rectX = 0;
			}
			if (rectY < 0) {
				posY += 11;
				rectY = 0;
			}

			// shift the previous buffer and redraw only the uncovered strip
			if (originY - maxY == 0) {

				buffers[bufferIndex].drawImage(bitmaps[altIndex], cellStartCol,
						cellStartRow, 0);
				cellStartCol = rectX * (gridWidth - 1);
				bestCombo = cellStartCol;
				cellStartRow = 0;
				cellEndRow = gridHeight + 2;
				return;
			} else if (originX - maxX == 0) {
				buffers[bufferIndex].drawImage(bitmaps[altIndex], cellStartCol,
						cellStartRow, 0);
				cellStartCol = 0;
				bestCombo = gridWidth + 2;
				cellStartRow = rectY * (gridHeight - 1);
				cellEndRow = cellStartRow;
				return;
			}
		}
	}

	byte cellValue;

	byte cellFlag;

	boolean flagM;

	byte auxId;

	byte auxType;

	byte auxTimer;

	byte cellValue2;

	byte effectTimer;

	short repeatCount;

	boolean blinking;

	byte animState;

	int animStep;

	byte bufferedY;

	byte bufferedFlag;

	int bit0Val, bit1Val, bit2Val;

	int effectCount;

	byte effectCode;

	final void drawTiles(Graphics graphics) {

		cellRow = cellStartRow;
		// Both bounds are inclusive. Cells past mapWidth/mapHeight are left unpainted.
		while (cellRow <= cellEndRow) {
			cellCol = cellStartCol;
			while (cellCol <= bestCombo) {
				if (cellCol + originX < mapWidth
						&& cellRow + originY < mapHeight) {
					drawX = cellCol * 22;
					drawY = cellRow * 11;
					// ground tile variant picked from the map position
					rectX = (cellCol + originX) % 2;
					rectY = (cellRow + originY) % 3;
					repeatCount = (short) (rectX + rectY + rectY + 164);
					posX = drawX;
					posY = drawY;
					barWidth = widths[repeatCount];
					barHeight = heights[repeatCount];
					drawImageRegion(
							buffers[bufferIndex],
							sprites[imageIndex[repeatCount] - terrainStyle],
							frameIds[repeatCount], frameSets[repeatCount],
							barWidth, barHeight, 0, posX,
							posY, Graphics.LEFT | Graphics.TOP);

					// The map byte is masked to 0..255. 0 means no overlay tile, and overlays are
					// drawn only while canDrag is set.
					repeatCount = (short) (mapTiles[cellRow + originY][cellCol
							+ originX] & 255);
					if (repeatCount != 0 && canDrag) {
						posX = drawX - tileOffsetsX[repeatCount];
						posY = drawY - tileOffsetsY[repeatCount];
						barWidth = widths[repeatCount];
						barHeight = heights[repeatCount];
						drawImageRegion(buffers[bufferIndex],
								sprites[imageIndex[repeatCount]],
								frameIds[repeatCount], frameSets[repeatCount],
								barWidth, barHeight, 0,
								posX, posY, Graphics.LEFT | Graphics.TOP);
					}

				}
				cellCol++;
			}
			cellRow++;
		}
		// Record the origin that was drawn, so the next pass can compute the scroll delta.
		maxX = originX;
		maxY = originY;

	}

	final void drawLayers(Graphics graphics) {

		// Rows and columns run stepDelay/gridSize cells past the grid edges, and columns go right
		// to left. Unit slots are read only inside the grid.
		for (cellRow = -stepDelay; cellRow < gridHeight + stepDelay; cellRow++) {
			drawOverlayFrame(graphics);

			for (cellCol = gridWidth + gridSize; cellCol >= -gridSize; cellCol--) {

				drawTile(graphics);

				try {
					if (cellRow >= 0 && cellRow < gridHeight && cellCol >= 0
							&& cellCol < gridWidth) {
						for (visibleCount = 0, slotIndex = 0; slotIndex < 5; slotIndex++) {
							cellValue = cellSlots[cellRow][cellCol][slotIndex];
							if (cellValue > 0) {

								unitType = unitTypes[cellValue];

								auxType = moveKind[unitType];
								auxTimer = flagBuffer[cellValue];
								// Each slot is cleared once read, so a unit is drawn once per
								// frame. cellSlots must be refilled before the next draw.
								cellSlots[cellRow][cellCol][slotIndex] = 0;
								// Sprite positions are kept in tenths of a pixel.
								posX = spriteXs[cellValue] / 10;
								posY = spriteYs[cellValue] / 10;
								if (auxType == 4) {
									drawBeams(graphics);
								} else if (auxType == 6 || auxType == 7) {
									drawProjectiles(graphics);
								}
							} else if (cellValue < 0)
								drawUnit2(graphics);

						}

					}
				} catch (Exception j) {

				}
			}

		}

	}

	final void drawOverlayFrame(Graphics graphics) {
		try {
			// bufferY is zeroed before every sortVisible call, once per row.
			for (slotIndex = 0; slotIndex < bufferY.length; slotIndex++)
				bufferY[slotIndex] = 0;
			sortVisible();

			drawSprites(graphics);
			return;
		} catch (Exception blAA) {
			return;
		}

	}

}
