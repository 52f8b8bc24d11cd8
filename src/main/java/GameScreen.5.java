import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
    extends GameCanvas
    implements Runnable {
  boolean needsRedraw = false;
  Game game;
  boolean leftHeld = false;
  boolean rightHeld = false;
  boolean dragging = false;
  boolean keyFire = false;
  boolean flash = false;
  boolean attackPending = false;
  boolean attackMode = false;
  boolean actionLocked = false;
  boolean pendingUpdate = false;
  boolean pendingInput = false;

  short baseX;
  short baseX2;
  short baseY;
  short enemyMov;
  short originX;
  short originY;
  short mapWidth = 120;
  short mapHeight = 120;
  byte gridWidth;
  short offsetX;
  short offsetY;

  byte[][] costGrid;
  byte[][] cells;
  Image[] sprites;
  /**
   * A fixed seed makes spark placement repeat the same way on every run.
   */
  Random random = new Random(1L);

  byte currentState = 0;
  byte selectedUnit;
  byte activeGroup;
  short bestScore;
  short cursorY2;
  int attackDamage;
  int centerX;
  int areaX;
  int areaY;
  int areaW;
  int areaH;

  final byte[] baseWidths = {
    22, 20, 18, 22,
    20, 18, 17, 5,
    5};

  final byte[] atkTable = {
    11, 9, 7, 11,
    9, 7, 9, 7,
    5};

  final byte[] baseSrcX = {
    0, 0, 42, 22,
    22, 60, 44, 61,
    66};

  final byte[] baseOffX = {
    0, 11, 13, 0,
    11, 13, 0, 0,
    0};

  final byte[] baseOffY = {
    0, 1, 2, 0,
    1, 2, 2, 10,
    22};

  byte maxSteps = 2;
  byte endState = 3;

  byte[] unitTypes;
  byte[] maxHp;
  byte[] unitX;
  byte[] unitY;
  byte[] cellOwners;
  byte[] cellCosts;
  byte[] actionFrames;
  byte[] animLengths;
  byte[] frameIdx;
  byte[] unitGroups;
  /**
   * Per-unit hp: above 0 means alive and -1 means dying. Indices run up to 101.
   */
  byte[] activeFlag = new byte[102];
  byte[] age = new byte[102];
  /**
   * Three 5-bit groups per unit, one for each part of a three-part unit.
   */
  short[] packedPalette = new short[102];
  byte[] flagBuffer;
  byte[] effectStep;

  /**
   * A zero-terminated list of unit ids for one row, sorted by cellCosts. backBuffer holds the
   * matching column of each entry.
   */
  final byte[] bufferY = new byte[bufferSize];
  final byte[] backBuffer = new byte[bufferSize];
  final byte[] unitIdBounds = {0, 50};
  /**
   * X and y offsets of the three parts of a three-part unit.
   */
  final byte[] cycleLen = {-6, 0, 7};
  final byte[] cycleMax = {2, -2, 2};
  final byte[][] frameSeq = {{0, 1, 0, 2}, {1, 0, 2, 0}, {0, 2, 0, 1}};
  final byte[][] iconIds = {{100}, {101}, {102}, {103}, {7}, {105}, {106}, {107}, {108}, {109}, {17}, {111}, {4}, {14}};
  final byte[] flashLimits = {3, 15, 3, 1, 15, 17, 3, 15, 3, 1, 15, 17, 3, 3};
  final byte[] burstFrames = {4, 5, 4, 5, 5, 5, 4, 5, 4, 5, 5, 5, 4, 4};

  // Collects the objects of the current row, ordered by their vertical offset.
  final void sortVisible() {
    if (cellRow + originY >= 0 && cellRow + originY < mapHeight) {
      for (cellCol = gridWidth - 1; cellCol >= 0; cellCol--) {
        cellValue2 = cells[cellRow + originY][cellCol + originX];
        // A negative cell refers to an object. When that object is still standing and holds an
        // occupant of type 4 or 10, the occupant is sorted as a unit instead.
        if ( ( -cellValue2) >= 1 && -cellValue2 <= 100 && objectHp[-cellValue2] > 0 &&
            (unitTypes[occupants[-cellValue2]] == 4 || unitTypes[occupants[-cellValue2]] == 10)) {
          cellValue2 = occupants[ -cellValue2];
        }
        if (cellValue2 >= 1 && cellValue2 <= 100) {
          // Insertion into the zero-terminated list: an entry goes before the first one with a
          // larger cellCosts value, and equal values keep scan order. Shifting right drops the
          // last slot, so the list must already end in a zero.
          for (blinking = false, slot = 0;
               bufferY[slot] != 0; slot++) {
            if (cellCosts[fillLength = cellValue2] < cellCosts[partIndex = (int) bufferY[slot]]) {
              for (spriteX = bufferY.length - 1; spriteX > slot;
                   spriteX--) {
                bufferY[spriteX] = bufferY[spriteX - 1];
                backBuffer[spriteX] = backBuffer[spriteX - 1];
              }

              bufferY[slot] = (byte) fillLength;
              backBuffer[slot] = (byte) cellCol;
              blinking = true;
              break;

            }
          }

          if (!blinking) {
            bufferY[slot] = (byte) cellValue2;
            backBuffer[slot] = (byte) cellCol;
          }
        }
      }

    }
  }

  final void drawSprites(Graphics graphics) {
    for (slot = 0;
         bufferY[slot] != 0; drawSprite(graphics),
         slot++) {
      cellValue = bufferY[slot];
      // Each slot is cleared as it is drawn, so the list is empty again before the next row is
      // sorted.
      bufferY[slot] = 0;
      if (bufferY[slot] < 51) {
        cellFlag = 0;
      }
      cellCol = (int) backBuffer[slot];
      // Cells are 22 by 11 pixels. For example, column 3 and row 2 land at baseX+66 and baseX2+22.
      drawX = baseX + cellCol * 22;
      drawY = baseX2 + cellRow * 11;
      if (bestScore > attackDamage) {
        drawX -= (int) offsetX;
      }

      if (cursorY2 > centerX) {
        drawY -= (int) offsetY;
      }

      curType = unitTypes[cellValue];
      curFrame = actionFrames[cellValue];
      spriteX = drawX - (int) linkedIds[curType][curFrame] +
          (int) cellOwners[cellValue];
      spriteY = drawY - (int) frameCounts[curType][curFrame] +
          (int) cellCosts[cellValue];
      barWidth = (int) frameSpeeds[curType][curFrame];
      barHeight = (int) frameDurations[curType][curFrame];
    }

  }

  final void drawSprite(Graphics graphics) {
    // Skip anything whose box misses the view, which spans baseX..baseX+baseY and
    // baseX2..baseX2+enemyMov.
    if (spriteX < baseX + baseY
        && spriteX + barWidth > baseX
        && spriteY < baseX2 + enemyMov
        && spriteY + barHeight > baseX2) {
      if (activeFlag[cellValue] > 0
          && (currentState == 3 && cellValue == selectedUnit
              || activeGroup == (int) unitGroups[cellValue] &&
              activeGroup != 0
              || areaX < (int) unitX[cellValue] &&
              areaX + areaW >= (int) unitX[cellValue] &&
              areaY < (int) unitY[cellValue] &&
              areaY + areaH >= (int) unitY[cellValue]
              && cellValue <= 50 && unitTypes[cellValue] != 12 &&
              unitTypes[cellValue] != 4)) {
        // The selection mark is drawn before the unit so it sits beneath it. Three-part types get
        // it 4 pixels lower.
        if (curType == 0 || curType == 1 || curType == 6 || curType == 7) {
          drawImageRegion(
              graphics,
              sprites[61],
              (int) baseSrcX[0],
              (int) baseOffX[0] + ( (int) atkTable[0] >> 1),
              (int) baseWidths[0],
              ( (int) atkTable[0] >> 1) + 1,
              0,
              drawX + (int) baseOffY[0] + (int) cellOwners[cellValue],
              spriteY + barHeight - ( (int) atkTable[0] >> 1) - 1 +
              4, 20);
        }
        else {
          drawImageRegion(
              graphics,
              sprites[61],
              (int) baseSrcX[0],
              (int) baseOffX[0] + ( (int) atkTable[0] >> 1),
              (int) baseWidths[0],
              ( (int) atkTable[0] >> 1) + 1,
              0,
              drawX + (int) baseOffY[0] + (int) cellOwners[cellValue],
              spriteY + barHeight - ( (int) atkTable[0] >> 1) - 1, 20);
        }
      }

      // The health bar comes after the unit so it is drawn on top.
      drawUnit(graphics);
      if (activeFlag[cellValue] > 0
          && aggroTable[curType] == 1 && cellValue >= 1 &&
          cellValue <= 50
          && (cellValue == selectedUnit && currentState == 3 ||
              unitX[cellValue] == originX + bestScore &&
              unitY[cellValue] == originY + cursorY2
              || unitGroups[cellValue] == activeGroup &&
              activeGroup != 0)) {
        // The background is 16 wide and the fill scales to 13. For example, hp 5 of 10 gives 6,
        // which is yellow, because red is below 5 and yellow is below 8.
        fillLength = ( (int) activeFlag[cellValue] * ( (barWidth = 16) - 3)) /
            (int) maxHp[cellValue];
        graphics.setColor(0);
        graphics.fillRect( (int) (drawX + (int) cellOwners[cellValue] + 3),
                          (int) (spriteY - 4), barWidth, 3);
        if (fillLength < barWidth / 3) {
          graphics.setColor(16711680);
        }
        else if (fillLength < barWidth / 2) {
          graphics.setColor(16767237);
        }
        else {
          graphics.setColor(65280);
        }

        graphics.drawLine(drawX + (int) cellOwners[cellValue] + 1 + 3,
                          spriteY - 4 + 1,
                          drawX + (int) cellOwners[cellValue] + 1 + 3 +
                          fillLength, spriteY - 4 + 1);
      }
    }
  }

  final void drawUnit(Graphics graphics) {
    // Types 0, 1, 6 and 7 are drawn as three separate parts. Every other type is a single sprite.
    if (curType == 0 || curType == 1 || curType == 6 || curType == 7) {
      // The frame index advances on every draw and wraps after the 4 entries of frameSeq.
      if (frameSeq[0].length > 1 && animLengths[cellValue] > 1) {
        frameIdx[cellValue] = (byte) (frameIdx[cellValue] + 1);
        if ( (int)frameIdx[cellValue] >= frameSeq[0].length) {
          frameIdx[cellValue] = 0;
        }
      }

      // This picks which part shows the spark. Values 0-15 mod 3 make part 0 a little more likely.
      sparkPart = (random.nextInt() & 15) % 3;
      for (partIndex = 0; partIndex < 3; partIndex++) {
        // Bit 0 of each part's group marks it as intact.
        bufferedY = (byte) ( (int) packedPalette[cellValue] >> 5 * partIndex & 1);
        drawPart(graphics);
      }

    }
    else {
      drawEffects(graphics);
    }
  }

  // Each of the three parts keeps 5 bits in packedPalette:
  // bit 0 intact, bits 1-3 frame counter, bit 4 direction.
  final void drawPart(Graphics graphics) {
    if ( (int)activeFlag[cellValue] > 0 &&
        bufferedY == 1) {
      drawImageRegion(
          graphics,
          sprites[iconIds[curType][0]],
          frameOffsets[curType][curFrame],
          frameSeq[partIndex][frameIdx[cellValue]] *
          (int) frameDurations[curType][curFrame],
          barWidth,
          barHeight,
          0,
          spriteX + cycleLen[partIndex],
          spriteY + cycleMax[partIndex], 20);
      if ( (curType == 0 || curType == 6) && sparkPart == partIndex &&
          flagBuffer[cellValue] > 0
          && flagBuffer[cellValue] <= flashLimits[curType]) {
        // The spark colour steps through paletteBright and wraps after commandRepeat.
        game.lastCommand++;
        if (game.lastCommand > game.commandRepeat) {
          game.lastCommand = 0;
        }

        graphics.setColor(game.paletteBright[game.lastCommand]);
        graphics.fillRect(spriteX + cycleLen[partIndex] + anchorTableX[10][curFrame],
                          spriteY + cycleMax[partIndex] + anchorTableY[10][curFrame], 2,
                          2);
      }

    }
    else {
      // A part that is no longer intact is falling: bits 1-3 count frames of its fall and bit 4
      // chooses the side it falls to.
      bufferedY = (byte) ( (int) packedPalette[cellValue] >> 5 * partIndex >> 1 & 7);
      bufferedFlag = (byte) ( (int) packedPalette[cellValue] >> 5 * partIndex >> 4 & 1);
      // A counter of 0 means the part is gone and nothing is drawn.
      if ( (int)bufferedY > 0) {
        baseType = curType;
        if (baseType == 1 || baseType == 7) {
          baseType--;
        }

        bufferedY = (byte) ( (int)bufferedY - 1);
        // Body pieces are indexed counter-1, so the body tables need five entries per direction.
        // Direction 0 moves the piece left by its index and direction 1 moves it right.
        drawImageRegion(graphics, sprites[iconIds[baseType][0]],
                        bodySrcX[ (int)bufferedFlag][ (int)bufferedY],
                        bodyWidth[ (int)bufferedFlag][ (int)bufferedY],
                        bodyHeight[ (int)bufferedFlag][ (int)bufferedY],
                        bodyOffs[ (int)bufferedFlag][ (int)bufferedY], 0,
                        spriteX + cycleLen[partIndex] -
                        (int) cellOwners[cellValue] -
                        ( (int) bufferedFlag * 2 - 1) *
                        (int) bufferedY,
                        spriteY + cycleMax[partIndex] -
                        (int) cellCosts[cellValue], 20);
        // Counter-1+2 gives the next counter. For example, counter 2 with direction 1 was packed
        // as 2<<1 | 16 = 20, and it becomes 3<<1 | 16 = 22.
        bufferedY += 2;
        // All three groups are read before one is replaced, so the other two parts keep their
        // state. Fifteen bits always fit in the short.
        bit0Val = (int) packedPalette[cellValue] >> 0 & 31;
        bit1Val = (int) packedPalette[cellValue] >> 5 & 31;
        bit2Val = (int) packedPalette[cellValue] >> 10 & 31;
        // After counter 5 the whole group is cleared, so the part stops being drawn.
        if ( (int)bufferedY > 5) {
          bufferedY = 0;
        }
        else {
          bufferedY <<= 1;
          bufferedFlag <<= 4;
          bufferedY += (int) bufferedFlag;
        }

        if (partIndex == 0) {
          bit0Val = (int) bufferedY;
        }
        else if (partIndex == 1) {
          bit1Val = (int) bufferedY;
        }
        else if (partIndex == 2) {
          bit2Val = (int) bufferedY;
        }

        packedPalette[cellValue] = (short) (
            ( (int) (bit0Val << 0) + (int) (bit1Val << 5) +
             (int) (bit2Val << 10)));
      }

    }
  }

  final void drawEffects(Graphics graphics) {
    if ( (int)activeFlag[cellValue] > 0) {
      drawImageRegion(graphics, sprites[iconIds[curType][0]],
                      frameOffsets[curType][curFrame], 0, barWidth, barHeight, 0,
                      spriteX, spriteY, 20);
      // Types 3 and 9 add an overlay and return. Types 2 and 8 add a 2x2 spark that moves with
      // effectStep.
      if ( (int)flagBuffer[cellValue] == 1) {
        if (curType == 3) {
          drawImageRegion(graphics, sprites[56], (int) frameIndexTable[8][curFrame], 0,
                          (int) clipWidths[8][curFrame], (int) clipHeights[8][curFrame], 0,
                          spriteX + (int) anchorTableX[8][curFrame],
                          spriteY + (int) anchorTableY[8][curFrame], 20);
          return;
        }
        if (curType == 9) {
          drawImageRegion(graphics, sprites[56], (int) frameIndexTable[9][curFrame], 0,
                          (int) clipWidths[9][curFrame], (int) clipHeights[9][curFrame], 0,
                          spriteX + (int) anchorTableX[9][curFrame],
                          spriteY + (int) anchorTableY[9][curFrame], 20);
          return;
        }
        if (curType == 2 || curType == 8) {
          game.lastCommand++;
          if (game.lastCommand > game.commandRepeat) {
            game.lastCommand = 0;
          }
          graphics.setColor(game.paletteBright[game.lastCommand]);
          graphics.fillRect(spriteX + (int) anchorTableX[11 + (int) cellFlag][curFrame] +
                            (int) effectOffX[effectStep[cellValue]],
                            spriteY + (int) anchorTableY[11 + (int) cellFlag][curFrame] +
                            (int) effectOffY[effectStep[cellValue]], 2, 2);
        }
      }
    }
    else if ( (int)activeFlag[cellValue] == -1) {
      auxTimer = age[cellValue];
      // The body disappears once age reaches endState.
      if ( (int)auxTimer < (int) endState) {
        drawImageRegion(graphics, sprites[iconIds[curType][0]],
                        frameOffsets[curType][curFrame], 0, barWidth, barHeight, 0,
                        spriteX, spriteY, 20);
      }

      // curType is replaced so both bursts use the burst entry of type 5.
      curType = 5;
      auxType = burstTable[curType];
      // Two bursts, 5 px left and 5 px right, start at age maxSteps and endState and each last
      // burstFrames[5] frames. With 2, 3 and 5 they cover ages 2-6 and 3-7.
      if (auxTimer - (int) maxSteps >= 0 &&
          auxTimer - (int) maxSteps < (int) burstFrames[curType]) {
        auxTimer -= (int) maxSteps;
        drawAnimation(graphics, curType, -5, 5, cellCol, cellRow,
                      auxType, auxTimer);
        // The second burst measures age from scratch, so the value is restored here.
        auxTimer = age[cellValue];
      }

      if (auxTimer - (int) endState >= 0 &&
          auxTimer - (int) endState < (int) burstFrames[curType]) {
        auxTimer -= (int) endState;
        drawAnimation(graphics, curType, 5, 5, cellCol, cellRow,
                      auxType, auxTimer);
      }

    }
  }

  final void drawTile(Graphics graphics) {
    // Any out-of-range table index skips this tile without drawing anything.
    try {
      drawX = baseX + cellCol * 22;
      drawY = baseX2 + cellRow * 11;
      if (bestScore > attackDamage) {
        drawX -= (int) offsetX;
      }

      if (cursorY2 > centerX) {
        drawY -= (int) offsetY;
      }

      if (cellRow + originY >= 0 && cellRow + originY < mapHeight
          && cellCol + originX >= 0 && cellCol + originX < mapWidth) {
        tileType = costGrid[cellRow + originY][cellCol + originX];
        cellValue2 = cells[cellRow + originY][cellCol + originX];
        // A negative cell holds the id of the object anchored on it.
        if (tileType > 0 && sprites[imageIndex[tileType]] != null && cellValue2 < 0) {
          cellValue = (byte) ( -cellValue2);
          spriteX = drawX - (int) spriteOffX[tileType];
          spriteY = drawY - (int) spriteOffY[tileType];
          barWidth = (int) widths[tileType];
          barHeight = (int) heights[tileType];
          if (spriteX < baseX + baseY && spriteX + barWidth > baseX &&
              spriteY < baseX2 + enemyMov &&
              spriteY + barHeight > baseX2) {
            drawMonsterLayers(graphics);
            drawHealthBar(graphics);
          }

          // Markers are drawn even when the object itself is outside the view.
          drawMarkers(graphics);
        }

      }

    }
    catch (Exception exception) {}
  }

  final void drawMonsterLayers(Graphics graphics) {
    // Negative hp means the object is collapsing.
    if ( (int)objectHp[ -cellValue2] < 0) {
      if ( (int)objectStates[ -cellValue2] != 5 &&
          objectStates[ -cellValue2] != 15) {
        if ( (int)spanWidths[tileType] >= 2) {
          auxId = 35;
          drawImageRegion(
              graphics,
              sprites[imageIndex[auxId]],
              (int) frameIds[auxId],
              (int) frameRows[auxId],
              (int) widths[auxId],
              (int) heights[auxId],
              0,
              drawX - (int) spriteOffX[auxId],
              drawY - (int) spriteOffY[auxId], 20);
        }

        if ( (int)spanHeights[tileType] >= 3) {
          auxId = 36;
          drawImageRegion(
              graphics,
              sprites[ (int)imageIndex[auxId]],
              (int) frameIds[auxId],
              (int) frameRows[auxId],
              (int) widths[auxId],
              (int) heights[auxId],
              0,
              drawX - (int) spriteOffX[auxId],
              drawY - (int) spriteOffY[auxId] +
              11 * ( (int)spanHeights[tileType] - (int) anchorY[tileType] - 2), 20);
        }
      }
      else {
        auxId = 19;
        drawImageRegion(graphics, sprites[imageIndex[auxId]],
                        (int) frameIds[auxId], (int) frameRows[auxId], (int) widths[auxId],
                        (int) heights[auxId], 0, drawX - (int) spriteOffX[auxId],
                        drawY - (int) spriteOffY[auxId], 20);
        auxId = 20;
        drawImageRegion(graphics, sprites[imageIndex[auxId]],
                        (int) frameIds[auxId], (int) frameRows[auxId], (int) widths[auxId],
                        (int) heights[auxId], 0,
                        drawX - (int) spriteOffX[auxId] - (int) spanWidths[auxId] * 22,
                        drawY - (int) spriteOffY[auxId], 20);
      }

      // a collapsing object sinks into the ground
      spriteY -= (int)objectHp[ -cellValue2] * 3;
      barHeight += (int)objectHp[ -cellValue2] * 3;
      if (barHeight < 6) {
        barHeight = 0;
        // Once the sprite has sunk out of sight and hp is below -7, hp jumps to -25.
        if (barHeight < 6 && objectHp[ -cellValue2] < -7) {
          objectHp[ -cellValue2] = -25;
        }

      }

    }
  }

  final void drawHealthBar(Graphics graphics) {
    drawImageRegion(graphics, sprites[imageIndex[tileType]], (int) frameIds[tileType],
                    (int) frameRows[tileType], barWidth, barHeight, 0, spriteX, spriteY, 20);
    if (tileType < 19) {
      // Wide sprites get a fixed 40-pixel bar centred on them. For example, width 66 moves the bar
      // 13 px right.
      if (barWidth > 22) {
        spriteX += (barWidth - 40) / 2;
        barWidth = 40;
      }
      spriteY -= (int)barOffsets[tileType];
      // The hp bar only shows when barMode is not negative, because a negative barMode puts the
      // build bar on the same row.
      if ( (int)objectHp[ -cellValue2] > 0 &&
          (int) barMode[ -cellValue2] >= 0) {
        fillLength = ( (int)objectHp[ -cellValue2] * barWidth) / (int) attackTable[tileType];
        graphics.setColor(0);
        graphics.fillRect(spriteX - 1, spriteY, barWidth + 3, 3);
        if (fillLength < barWidth / 3) {
          graphics.setColor(16711680);
        }
        else if (fillLength < barWidth / 2) {
          graphics.setColor(16767237);
        }
        else {
          graphics.setColor(65280);
        }

        graphics.drawLine(spriteX, spriteY + 1, spriteX + fillLength, spriteY + 1);
      }

      if ( (int)objectHp[ -cellValue2] > 0) {
        // The progress bar sits in the row below the hp bar, and only ids up to 50 have one.
        if ( (int)barMode[ -cellValue2] > 0 && -cellValue2 <= 50) {
          fillLength = ( (int) (bars[ -cellValue2]) * barWidth) /
              (int) progressMax[progressTypes[ -cellValue2]];
          graphics.setColor(0);
          graphics.fillRect(spriteX - 1, spriteY + 2, barWidth + 3, 3);
          graphics.setColor(16508509);
          graphics.drawLine(spriteX, spriteY + 3, spriteX + fillLength,
                            spriteY + 3);
        }
        else if ( (int)barMode[ -cellValue2] < 0) {
          fillLength = ( (int)bars[ -cellValue2] * barWidth) / (int) buildTime[tileType];
          graphics.setColor(0);
          graphics.fillRect(spriteX - 1, spriteY, barWidth + 3, 3);
          graphics.setColor(4604454);
          graphics.drawLine(spriteX, spriteY + 1, spriteX + fillLength,
                            spriteY + 1);
        }

      }

    }
  }

  final byte[] progressMax;
  final byte[] burstTable;
  final byte[] aggroTable;
  final byte[] attackTable;
  final byte[] buildTime;

  byte[] imageIndex;
  byte[] widths;
  byte[] heights;
  byte[] spriteOffX;
  byte[] spriteOffY;
  short[] frameIds;
  byte[] frameRows;
  byte[] barOffsets;
  byte[] spanWidths;
  byte[] spanHeights;
  byte[] anchorY;
  byte[] objectStates;
  byte[] objectHp;
  byte[] progressTypes;
  byte[] barMode;
  byte[] bars;
  byte[] occupants;

  final byte[][] frameIndexTable;
  final byte[][] clipWidths;
  final byte[][] clipHeights;
  final byte[][] anchorTableX;
  final byte[][] anchorTableY;
  final byte[] effectOffX;
  final byte[] effectOffY;
  final byte[][] bodySrcX;
  final byte[][] bodyWidth;
  final byte[][] bodyHeight;
  final byte[][] bodyOffs;

  byte curFrame;
  byte curType;
  int drawX;
  int drawY;
  int cellCol;
  int cellRow;
  int slot;
  int spriteX;
  int spriteY;
  byte cellValue;
  byte cellFlag;
  byte auxId;
  byte auxType;
  byte auxTimer;
  int fillLength;
  int partIndex;
  int barWidth;
  int barHeight;
  byte cellValue2;
  byte tileType;
  boolean blinking;
  byte bufferedY;
  byte bufferedFlag;
  int bit0Val;
  int bit1Val;
  int bit2Val;
  int sparkPart;
  byte baseType;
}
