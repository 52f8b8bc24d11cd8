import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    boolean running = false;
    GameScreen2 game;
    boolean newView = false;
    int frameCount = 0;
    int frameIndex = 0;
    int keyState = 0;
    int frameCount2 = 0;
    boolean needsRedraw = false;
    boolean upHeld = false;
    /**
     * Index 0 and 1 are paid when training, 2 and 3 count two building kinds, 4 counts living
     * units and 5 counts finished buildings.
     */
    short[] playerStats = {0, 0, 0, 0, 0, 0};
    short[] enemyStats = {0, 0, 0, 0, 0, 0};
    int[][] statCounts = new int[2][6];
    boolean isInitialized = false;
    short originX;
    short originY;
    short mapWidth = 120;
    short mapHeight = 120;
    byte cells[][];                              // map grid, indexed [row][col]
    Random random = new Random(1L);
    byte currentState = 0;
    byte selectedIndex;
    byte unitIndex;
    byte actionResult;
    byte[] unitTypes;
    byte[] unitX;                                // col
    byte[] unitY;                                // row
    byte[] colIndex;                             // next col
    byte[] cellStates;                           // next row
    byte[] cellOwners;
    byte[] cellCosts;
    byte[] pathIndex;
    byte[] animLengths;
    /**
     * One slot per id. Ids up to 50 are team 0 and higher ids are team 1.
     */
    byte[] activeFlag = new byte[102];
    byte[] age = new byte[102];
    byte[] cellX = new byte[102];
    byte[] cellY = new byte[102];
    byte[] tileFlags = new byte[102];
    byte[] inUse;
    byte[] costBuffer;
    byte[] colsA;
    short[] spriteXs;
    short[] spriteYs;
    byte[] colsB;
    byte[] atkBuffer;
    byte[] flagBuffer;
    byte[] levelBuffer;
    byte[] targetX;                              // target col
    byte[] targetY;                              // target row
    byte[] actionParams;
    byte[] pathLength;
    byte[][] cityMap;
    byte[][] pathY2;
    byte[] objectFlags;
    int[] lastUpdate = new int[102];
    /**
     * Indexed [block row][block column][slot]. Slots 0-49 hold ids up to 50 and slots from 50 hold
     * the others; each half is packed from its start and ends at the first 0.
     */
    byte dirMoves[][][];
    /**
     * Directions 0-7 as (column, row) steps: 0 is row+1, 2 is column+1, 4 is row-1, 6 is column-1,
     * and odd values are the diagonals between them.
     */
    final byte[] dirDx = {0, 1, 1, 1, 0, -1, -1, -1};
    final byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Indexed by actionResult. Entries 0-5 repeat at 6-11.
     */
    final byte[] cycleMax = {3, 15, 3, 1, 15, 17, 3, 15, 3, 1, 15, 17, 3, 3};
    final byte[] turnMode = {3, 3, -1, 1, 1, 1, 3, 3, -1, 1, 1, 1, 3, 3};
    final byte[] lifeSteps;
    final byte[] seqI;
    final byte[] divisorTable;
    final byte[] defenseValues;
    final byte[] seqL;
    final byte[] trainTime;
    final byte[] costA;
    final byte[] costB;
    final byte[] moveKind;
    final byte[] burstTable;
    final byte[] occupiesCell;
    final byte[] iconTable;
    final byte[] levelIndexes;
    /**
     * Team 1 kinds are the team 0 kinds plus 10.
     */
    static final byte[] kindsA = {1, 5, 6, 2, 3, 4, 7};
    static final byte[] kindsB = {11, 15, 16, 12, 13, 14, 17};
    byte[] playerKindSlots;
    byte[] enemyKindSlots;
    final byte[] attackTable;
    final byte[] buildTime;
    byte[] buildingWidth;
    byte[] buildingHeight;
    byte[] anchorX;
    byte[] anchorY;
    byte[] buildingKind;
    byte[] buildingX;
    byte[] buildingY;
    byte[] buildingState;
    byte[] trainType;
    byte[] barMode;
    byte[] bars;
    /**
     * Counts player units paid for but not yet placed. Together with playerStats[4] they are held
     * under the cap of 50.
     */
    byte bonusHp;
    byte[] arrived;
    byte[] moveRequested;
    byte[] orderState;
    byte[] orderDirection;
    byte[] orderTarget;
    byte blocked;
    short[][] distanceGrid;
    byte direction;
    byte targetDirection;
    byte team;
    byte cellValue3;
    boolean updateEnabled;
    boolean stopped;
    byte targetId;
    int pathX;
    int pathY;
    int currentX;
    int currentY;
    int offsetX;
    int offsetY;
    byte targetKind;
    byte clockBase;
    byte bannerAlpha;
    byte bannerSpeed;
    byte bannerTimer;
    int deltaX;
    int deltaY;
    int divisor;
    int cellRatio;
    int stepX;
    int stepY;
    int offsetPixelX;
    int offsetPixelY;
    int projectileX;
    int projectileY;
    int cellX2;
    int cellY2;
    byte aimX;
    byte aimY;
    byte cellValue4;
    int impactValue;
    boolean impactFlag;
    int impactX;
    int impactY;
    int impactWidth;
    int impactHeight;
    byte projectileId;

    final void updateUnit()
    {
        if (updateEnabled)
        {
            updateStatus();
            if (orderState[unitIndex] == 2)
            {
                spawnUnit();
            }
            
            if (tileFlags[unitIndex] == 1)
            {
                checkArrival();
                if (!stopped)
                {
                    faceTarget();
                    turnTowardTarget();
                    unitX[unitIndex] = (byte) currentX;
                    unitY[unitIndex] = (byte) currentY;
                }
            }

            // turn step by step toward the ordered direction
            if (tileFlags[unitIndex] == 0 && !stopped && inUse[unitIndex] == 1
                    && direction != targetDirection && turnMode[actionResult] != -1) {
                // turnMode 3 snaps in one call; other modes turn one step per call.
                if (turnMode[actionResult] == 3) {
                    direction = targetDirection;
                    return;
                }
                if (direction < targetDirection && direction + 4 >= targetDirection) {
                    direction++;
                    return;
                }
                if (direction < targetDirection && direction + 4 <= targetDirection) {
                    direction--;
                    return;
                }
                if (direction > targetDirection && direction - 4 <= targetDirection) {
                    direction--;
                    return;
                }
                if (direction > targetDirection && direction - 4 >= targetDirection) {
                    direction++;
                    return;
                }
            }
        }
    }

    final void updateStatus() {
        lastUpdate[unitIndex] = frameCount + clockBase;
        runTurn();
        if (occupiesCell[actionResult] == 1) {
            if (moveRequested[unitIndex] == 1) {
                // Only units with occupiesCell set switch here between waiting for a path (1) and
                // idle (0).
                tileFlags[unitIndex] = 1;
                return;
            }
            if (moveRequested[unitIndex] == 0 && tileFlags[unitIndex] == 1) {
                tileFlags[unitIndex] = 0;
                return;
            }
        }
    }

    final void spawnUnit() {
        inUse[unitIndex] = 1;
        costBuffer[unitIndex] = unitX[unitIndex];
        colsA[unitIndex] = unitY[unitIndex];
        levelBuffer[unitIndex] = orderDirection[unitIndex];
        targetDirection = levelBuffer[unitIndex];
        targetId = orderTarget[unitIndex];
        // costBuffer and colsA are the attack's start cell, read by isStepDue. Actions 4 and 10
        // start one row above the unit.
        if (actionResult == 4 || actionResult == 10) {
            colsA[unitIndex]--;
        }
        // positive ids are units, negative ids are buildings
        if (targetId > 0) {
            targetX[unitIndex] = unitX[targetId];
            targetY[unitIndex] = unitY[targetId];
            return;
        }
        if (targetId < 0) {
            targetId *= -1;
            targetKind = buildingKind[targetId];
            // (random & 0xf) gives 0-15. offsetX is (r % width) - anchorX, so width 3 and anchorX
            // 1 give -1, 0 or 1; it stays 0 when offsetY is 0.
            offsetY = (random.nextInt() & 0xf) % (buildingHeight[targetKind] - anchorY[targetKind]);
            offsetX = 0;
            if (offsetY != 0) {
                offsetX = (random.nextInt() & 0xf) % buildingWidth[targetKind] - anchorX[targetKind];
            }
            // Only actions 3 and 9 aim at a random cell of the building; the others aim at its
            // anchor cell.
            if (actionResult == 3 || actionResult == 9) {
                targetX[unitIndex] = (byte) (buildingX[targetId] + offsetX);
                targetY[unitIndex] = (byte) (buildingY[targetId] + offsetY);
                return;
            }
            targetX[unitIndex] = buildingX[targetId];
            targetY[unitIndex] = buildingY[targetId];
        }
    }

    final void checkArrival() {
        pathX = cityMap[unitIndex][objectFlags[unitIndex]];
        pathY = pathY2[unitIndex][objectFlags[unitIndex]];
        currentX = unitX[unitIndex];
        currentY = unitY[unitIndex];
        // The unit stops when the next path cell is not adjacent, when the path index reaches 50,
        // or when it already stands on that cell. Each condition that holds calls runTurn
        // separately.
        if (pathX - currentX > 1 || currentX - pathX > 1
                || pathY - currentY > 1 || currentY - pathY > 1) {
            arrived[unitIndex] = 1;
            runTurn();
            stopped = true;
        }
        if (objectFlags[unitIndex] >= 50) {
            arrived[unitIndex] = 1;
            runTurn();
            stopped = true;
        }
        if (pathX == currentX && pathY == currentY) {
            arrived[unitIndex] = 1;
            runTurn();
            stopped = true;
        }
    }

    /**
     * Only turnMode 3 snaps straight to the step direction. When the next cell is the current one,
     * direction is left unchanged.
     */
    final void faceTarget() {
        if (turnMode[actionResult] == 3) {
            if (pathX > currentX) {
                if (pathY > currentY) {
                    direction = 1;
                    return;
                } else if (pathY < currentY) {
                    direction = 3;
                    return;
                } else {
                    direction = 2;
                    return;
                }
            } else if (pathX < currentX) {
                if (pathY > currentY) {
                    direction = 7;
                    return;
                } else if (pathY < currentY) {
                    direction = 5;
                    return;
                } else {
                    direction = 6;
                    return;
                }
            } else if (pathY > currentY) {
                direction = 0;
                return;
            } else if (pathY < currentY) {
                direction = 4;
                return;
            }
        }
    }

    /**
     * Turns one eighth per call toward the next path cell. When faceTarget has already snapped,
     * this falls through to the walking branch on the same call.
     */
    final void turnTowardTarget() {
        if (pathX > currentX && pathY == currentY && direction != 2) {
            if (direction <= 6 && direction >= 2) {
                direction--;
                return;
            } else {
                direction++;
                return;
            }
        } else if (pathX < currentX && pathY == currentY && direction != 6) {
            if (direction > 2 && direction < 6) {
                direction++;
                return;
            } else {
                direction--;
                return;
            }
        } else if (pathY < currentY && pathX == currentX && direction != 4) {
            if (direction < 4) {
                direction++;
                return;
            } else {
                direction--;
                return;
            }
        } else if (pathY > currentY && pathX == currentX && direction != 0) {
            if (direction > 4) {
                direction++;
                return;
            } else {
                direction--;
                return;
            }
        } else if (pathY > currentY && pathX > currentX && direction != 1) {
            if (direction <= 5 && direction >= 1) {
                direction--;
                return;
            } else {
                direction++;
                return;
            }
        } else if (pathY > currentY && pathX < currentX && direction != 7) {
            if (direction > 3 && direction < 7) {
                direction++;
                return;
            } else {
                direction--;
                return;
            }
        } else if (pathY < currentY && pathX > currentX && direction != 3) {
            if (direction <= 7 && direction >= 3) {
                direction--;
                return;
            } else {
                direction++;
                return;
            }
        } else if (pathY < currentY && pathX < currentX && direction != 5) {
            if (direction > 1 && direction < 5) {
                direction++;
                return;
            } else {
                direction--;
                return;
            }
        } else {
            // facing the next path cell: start walking
            tileFlags[unitIndex] = 2;
            // Odd directions are diagonals and use animation row clockBase+2; straight moves use
            // clockBase.
            if (direction % 2 != 0) {
                pathIndex[unitIndex] = (byte) (clockBase + 2);
                return;
            }
            pathIndex[unitIndex] = clockBase;
            return;
        }
    }

    /**
     * Advances one walking step by animation frame. Frame 1 reserves the next cell, the middle
     * frame moves the unit into it, and the last frame finishes the step. With a row of 8 offsets,
     * the cell is reserved on frame 1, switched on frame 5 and the step finished on frame 8.
     */
    final void moveUnit() {
        int newX = unitX[unitIndex];
        int newY = unitY[unitIndex];
        if (animLengths[unitIndex] == 1) {
            if (direction == 2) {
                newX++;
            } else if (direction == 6) {
                newX--;
            } else if (direction == 4) {
                newY--;
            } else if (direction == 0) {
                newY++;
            } else if (direction == 1) {
                newX++;
                newY++;
            } else if (direction == 7) {
                newX--;
                newY++;
            } else if (direction == 3) {
                newX++;
                newY--;
            } else if (direction == 5) {
                newX--;
                newY--;
            }
            // Any nonzero value blocks, including another unit's reservation. On a block the step
            // is abandoned and the unit goes back to waiting or idle.
            if (cells[newY][newX] != 0) {
                lastUpdate[unitIndex] = frameCount + clockBase;
                blocked = 1;
                runTurn();
                if (moveRequested[unitIndex] == 1) {
                    tileFlags[unitIndex] = 1;
                } else if (moveRequested[unitIndex] == 0) {
                    tileFlags[unitIndex] = 0;
                }
                stopped = true;
            } else {
                if (occupiesCell[actionResult] == 1) {
                    // 101 reserves the cell so no other unit steps into it before this one
                    // arrives.
                    cells[newY][newX] = (byte) 101;
                }
                colIndex[unitIndex] = (byte) newX;
                cellStates[unitIndex] = (byte) newY;
            }
        } else if (animLengths[unitIndex] == (spreadOffsets[pathIndex[unitIndex]].length >> 1) + 1) {
            // Halfway through, the old cell is freed and the unit's id replaces the reservation in
            // the new cell.
            if (occupiesCell[actionResult] == 1) {
                cells[unitY[unitIndex]][unitX[unitIndex]] = 0;
            }
            unitX[unitIndex] = colIndex[unitIndex];
            unitY[unitIndex] = cellStates[unitIndex];
            if (occupiesCell[actionResult] == 1) {
                cells[unitY[unitIndex]][unitX[unitIndex]] = unitIndex;
            }
        } else if (animLengths[unitIndex] == spreadOffsets[pathIndex[unitIndex]].length) {
            // Step done. The counter restarts, the path index advances, and the unit either picks
            // its next step (1) or goes idle (0) once the path is used up.
            animLengths[unitIndex] = 0;
            objectFlags[unitIndex]++;
            if (objectFlags[unitIndex] >= pathLength[unitIndex]) {
                tileFlags[unitIndex] = 0;
            } else {
                tileFlags[unitIndex] = 1;
            }
            // units are bucketed in blocks of 20x20 cells
            byte newCellX = (byte) ((unitX[unitIndex]) / 20);
            byte newCellY = (byte) ((unitY[unitIndex]) / 20);
            // For example, column 45, row 7 falls in block (2, 0). The block lists are updated
            // only when the block changes.
            if (newCellX != cellX[unitIndex] || newCellY != cellY[unitIndex]) {
                byte prevCellX = cellX[unitIndex];
                byte prevCellY = cellY[unitIndex];
                removeFromGrid(unitIndex, prevCellX, prevCellY);
                byte cellXNow = (byte) ((unitX[unitIndex]) / 20);
                byte cellYNow = (byte) ((unitY[unitIndex]) / 20);
                addToGrid(unitIndex, cellXNow, cellYNow);
                cellX[unitIndex] = cellXNow;
                cellY[unitIndex] = cellYNow;
            }
        }
        if (!stopped) {
            // Pixel offset from the cell along the facing direction. dirDx and dirDy give the sign
            // on each axis.
            cellOwners[unitIndex]  = (byte) (spreadOffsets[pathIndex[unitIndex]][animLengths[unitIndex]] * dirDx[direction]);
            cellCosts[unitIndex] = (byte) (spreadTable[pathIndex[unitIndex]][animLengths[unitIndex]] * dirDy[direction]);
            animLengths[unitIndex]++;
        }
    }

    final void expireUnit() {
        // The dying unit keeps its cell marked for 25 calls before it is deactivated.
        age[unitIndex]++;
        if (occupiesCell[actionResult] == 1) {
            cells[unitY[unitIndex]][unitX[unitIndex]] = unitIndex;
        }
        if (age[unitIndex] >= 25) {
            activeFlag[unitIndex] = 0;
            cellValue3 = cells[unitY[unitIndex]][unitX[unitIndex]];
            // A cell is cleared only if it still holds this unit or a reservation, so a cell
            // another unit has taken is left alone.
            if (cellValue3 == unitIndex || cellValue3 == 101) {
                cells[unitY[unitIndex]][unitX[unitIndex]] = 0;
            }
            cellValue3 = cells[cellStates[unitIndex]][colIndex[unitIndex]];
            if (cellValue3 == unitIndex || cellValue3 == 101) {
                cells[cellStates[unitIndex]][colIndex[unitIndex]] = 0;
            }
            // A loss is counted in the other side's row of statCounts.
            if (unitIndex <= 50) {
                playerStats[4]--;
                statCounts[1][1]++;
                return;
            }
            enemyStats[4]--;
            statCounts[0][1]++;
        }
    }

    /**
     * Fires when facing the target, or once flagBuffer has reached turnMode, so an attack already
     * under way goes on while turning.
     */
    final void attackIfReady() {
        if (activeFlag[unitIndex] != 0 && inUse[unitIndex] == 1
                && (direction == targetDirection || turnMode[actionResult] <= flagBuffer[unitIndex])) {
            updateProjectile(unitIndex);
        }
    }

    /**
     * Any out-of-range access is caught and the call just returns.
     */
    final void removeFromGrid(byte id, byte cellX, byte cellY)
    {
        int i = 0;
        try {
            for (byte index = 0; index < 50; index++) {
                byte slot;
                if (id <= 50) {
                    slot = index;
                } else {
                    slot = (byte) (index + 50);
                }
                // When found, later entries shift down one slot over it, ending at the first 0.
                if (dirMoves[cellY][cellX][slot] == id ) {
                    // shift the following entries down over the removed one
                    do {
                        if (index < 49) {
                            dirMoves[cellY][cellX][slot] = dirMoves[cellY][cellX][slot + 1];
                        } else
                            dirMoves[cellY][cellX][slot] = 0;
                        slot++;
                    } while (dirMoves[cellY][cellX][slot] != 0);

                    return;
                }
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    final void addToGrid(byte id, byte cellX, byte cellY) {
        int i = 0;
        int i1 = 0;

        try
        {
            byte index;
            if (id <= 50) {
                index = 0;
            } else {
                index = 50;
            }

            // The loop ends at the first empty slot. If none is found, the exception ends the call
            // with the id not added.
            for (;;index++)
            {
                if (dirMoves[cellY][cellX][index] == 0)
                {
                    dirMoves[cellY][cellX][index] = id;
                    return;
                }
            }
        }
        catch (Exception ex)
        {
            return;
        }
    }

    final void updateAction() {
        // A positive buildingState is active and a negative one counts down to removal. A positive
        // barMode is the number of units queued; a negative one means the building is still under
        // construction.
        if (buildingState[unitIndex] != 0) {
            if (unitIndex <= 50) {
                team = 0;
            } else {
                team = 1;
            }
            if (buildingState[unitIndex] > 0) {
                if (barMode[unitIndex] > 0) {
                    trainUnit();
                    return;
                }
                if (barMode[unitIndex] < 0) {
                    if (frameIndex == 0) {
                        // Construction advances only on frames where frameIndex is 0.
                        bars[unitIndex]++;
                    }
                    finishUnit();
                    return;
                }
            } else if (buildingState[unitIndex] < 0) {
                buildingState[unitIndex]--;
                // Starting from -1, removal happens once the counter reaches -25.
                if (-buildingState[unitIndex] >= 25) {
                    game.removeUnit(unitIndex);
                }
            }
        }
    }

    final void trainUnit() {
        // Training pauses while the player has this building selected in state 1.
        if (currentState == 1 && unitIndex == selectedIndex) {
            return;
        } else if (bars[unitIndex] == 1 && team == 0) {
            // bars at 1 is the payment stage for team 0, which team 1 skips. If the cap or funds
            // block it, bars stays at 1 and it retries on the next call; isInitialized skips
            // payment.
            if (playerStats[4] + bonusHp < 50) {
                if (isInitialized) {
                    bars[unitIndex]++;
                    return;
                }
                if (playerStats[0] >= costA[trainType[unitIndex]]) {
                    if (playerStats[1] >= costB[trainType[unitIndex]]) {
                        playerStats[0] -= costA[trainType[unitIndex]];
                        playerStats[1] -= costB[trainType[unitIndex]];
                        bars[unitIndex]++;
                        bonusHp++;
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (bars[unitIndex] >= trainTime[trainType[unitIndex]]) {
            // -1 means no room. The full bar is kept and placement is retried on each call.
            if (game.findPlacement(team, trainType[unitIndex], buildingX[unitIndex], buildingY[unitIndex], (byte) 1, unitIndex) != -1) {
                bars[unitIndex] = 0;
                barMode[unitIndex]--;
                if (team == 0) {
                    // The reserved slot is released now that the unit is placed.
                    bonusHp--;
                    return;
                }
                return;
            }
            return;
        } else {
            bars[unitIndex]++;
            return;
        }
    }

    final void finishUnit() {
        // Completion adds to the building counts. Kinds 5 and 6 (15 and 16 for team 1) also raise
        // stats 2 and 3.
        if (bars[unitIndex] >= buildTime[buildingKind[unitIndex]]) {
            barMode[unitIndex] = 0;
            bars[unitIndex] = 0;
            if (team == 0) {
                this.playerStats[5]++;
                statCounts[team][2]++;
                if (buildingKind[unitIndex] == 5) {
                    this.playerStats[2]++;
                } else if (buildingKind[unitIndex] == 6) {
                    this.playerStats[3]++;
                }
                GameScreen2 game = this.game;
                String[] labels = this.game.labels;
                byte kind = buildingKind[unitIndex];
                // Labels from index 52 on hold one message per building kind.
                game.message = labels[kind + 52];
                this.game.firstFrame = true;
                this.game.channelMask = 0;
            } else if (team == 1) {
                enemyStats[5]++;
                statCounts[team][2]++;
                if (buildingKind[unitIndex] == 15) {
                    enemyStats[2]++;
                    return;
                } else if (buildingKind[unitIndex] == 16) {
                    enemyStats[3]++;
                    return;
                } else {
                    return;
                }
            }
        }
    }

    final void updateProjectile(byte unit)
    {
        // These fields are shared scratch for whichever unit is being processed. Clearing them
        // keeps values from the previous unit out of this one.
        bannerAlpha=0;
        bannerSpeed=0;
        bannerTimer=0;
        deltaX=0;
        deltaY=0;
        divisor=0;
        cellRatio=0;
        stepX=0;
        stepY=0;
        offsetPixelX=0;
        offsetPixelY=0;
        projectileX=0;
        projectileY=0;
        cellX2=0;
        cellY2=0;
        aimX=0;
        aimY=0;
        cellValue4=0;
        impactValue=0;
        impactFlag =false;
        impactX=0;
        impactY=0;
        impactWidth=0;
        impactHeight=0;
        projectileId=0;

        projectileId = unit;

        try
        {
            bannerAlpha = flagBuffer[projectileId];
            bannerSpeed = actionParams[projectileId];
            bannerTimer = unitTypes[projectileId];
            aimX = targetX[projectileId];
            aimY = targetY[projectileId];

            if(!isStepDue()) {
                return;
            }
            bannerAlpha++;
            markStep();
            // Past lifeSteps for this type the attack ends. The unit is freed, and bannerSpeed -3
            // marks it as reset.
            if(bannerAlpha>lifeSteps[bannerTimer])
            {
                inUse[projectileId]=0;
                bannerAlpha=0;
                bannerSpeed= -3;
            }
        }
        catch(Exception ex)
        {
            inUse[projectileId] = 0;
            bannerAlpha = 0;
            bannerSpeed = -3;
            return;
        }
        finally
        {
            // This runs on every exit, including the early return and the catch, so the unit's
            // step counter and state are always written back.
            flagBuffer[projectileId] = bannerAlpha;
            actionParams[projectileId] = bannerSpeed;
        }
    }

    final boolean isStepDue()
    {
        // Runs only for the first cycleMax+1 steps. Kinds with moveKind 6 or 7 run only once
        // bannerSpeed is -3.
        if(bannerAlpha <= cycleMax[bannerTimer]
                && (moveKind[bannerTimer] != 6 && moveKind[bannerTimer] != 7 || bannerSpeed == -3))
        {
            projectileX = costBuffer[projectileId];
            projectileY = colsA[projectileId];
            // Only the first step sets up the trajectory. If that fails, false is returned and
            // bannerAlpha is not advanced.
            if((bannerAlpha == 0) && !initProjectile())
            {
                return false;
            }
            advanceProjectile();
            updateTarget();
            addOccupant();
            attack();
        }
        return true;
    }

    final boolean initProjectile()
    {
        deltaX = aimX - projectileX;
        deltaY = aimY - projectileY;
        colsB[projectileId] = 1;
        atkBuffer[projectileId] = 1;
        // The signs are kept in colsB and atkBuffer as +1 or -1, and the deltas are made absolute
        // for the table lookup.
        if(deltaX < 0)
        {
            deltaX *= -1;
            colsB[projectileId] = -1;
        }
        if(deltaY < 0)
        {
            deltaY *= -1;
            atkBuffer[projectileId] = -1;
        }
        divisor = divisorTable[bannerTimer];
        // The deltas are already absolute, so only the upper bounds need checking.
        if(deltaX < distanceGrid[0].length && deltaY < distanceGrid.length)
        {
            // A zero divisor throws here, and updateProjectile's catch then ends the attack. A
            // zero ratio leaves the step at zero, so the projectile stays on its start cell.
            cellRatio = (distanceGrid[deltaY][deltaX] & 0xff) / divisor;
            if(cellRatio != 0)
            {
                // Per-step movement in tenths of an offset unit. With distanceGrid[0][deltaX] at
                // 44 and cellRatio 4, stepX is 110.
                stepX = (distanceGrid[0][deltaX] & 0xff) * 10 / cellRatio;
                stepY = (distanceGrid[deltaY][0] & 0xff) * 10 / cellRatio;
                spriteXs[projectileId] = (short)(stepX * colsB[projectileId]);
                spriteYs[projectileId] = (short)(stepY * atkBuffer[projectileId]);
            }
            else
            {
                spriteXs[projectileId] = 0;
                spriteYs[projectileId] = 0;
            }
            return true;
        }
        else
        {
            // target out of range of the distance table
            inUse[projectileId] = 0;
            bannerAlpha = 0;
            bannerSpeed = -3;
            return false;
        }
    }

    final void advanceProjectile()
    {
        cellX2 = projectileX - originX;
        cellY2 = projectileY - originY;
        // Position is rebuilt from the start cell on every step rather than accumulated, because
        // isStepDue reloads projectileX and projectileY from costBuffer and colsA before each
        // call. Offsets are in tenths times bannerAlpha, plus half a cell in the travel direction
        // so the division below rounds to the nearest cell. With spriteXs 110 and bannerAlpha 2:
        // 110*2/10 + 11 = 33, and 33/22 moves one column.
        offsetPixelX = spriteXs[projectileId] * bannerAlpha / 10 + 11 * colsB[projectileId];
        offsetPixelY = spriteYs[projectileId] * bannerAlpha / 10 + 6 * atkBuffer[projectileId];
        // A column spans 22 offset units and a row spans 11.
        projectileX+= offsetPixelX/22;
        projectileY+= offsetPixelY/11;
        // 126 marks off-map, kept apart from 0 for empty, 101 for a reserved cell and unit ids.
        if(projectileX >= 0 && projectileY >= 0 && projectileX < mapWidth && projectileY < mapHeight)
            cellValue4 = cells[projectileY][projectileX];
        else
            cellValue4 = 126;
    }

}
