import javax.microedition.lcdui.game.GameCanvas;

/**
 * Slots 0 to 2 of the path arrays take turns as the active path and the two detour scratch slots.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    boolean running = false;

    // Home URL
    String homeUrl = "http://portal.example";

    int frameCount = 0;
    boolean screenDirty = false;

    // ===== Tilemap =====
    short mapWidth = 120;
    short mapHeight = 120;
    // Indexed [y][x]; path cells ahead of an obstacle are marked with values <= -102
    byte[][] mapData;

    // ===== Game state =====
    byte gsPhase = 0;
    byte state;
    byte previousState = state;
    byte subState;
    byte menuIndex;
    byte selectedUnit;
    byte unitCount;
    byte cursorSpeed = 2;
    byte difficulty = 3;
    byte turnPhase;

    // ===== Units =====
    byte[] unitX;
    byte[] unitY;
    byte[] unitType;
    byte[] unitHealth;
    byte[] unitOwner;
    byte[] unitState;
    byte[] unitFacing;
    byte[] unitDestX;
    byte[] unitDestY;

    // ===== Path tracing =====
    byte pathStartX;
    byte pathStartY;
    byte pathEndX;
    byte pathEndY;
    byte stepX;
    byte stepY;
    byte secondStepX;
    byte secondStepY;
    byte walkX;
    byte walkY;
    int firstLegSteps;
    int totalSteps;
    int stepIndex;
    int pathSlot;
    int pointCount;
    int lineEnd;
    int lineRise;
    int lineRun;
    int lineBase;
    int spanX;
    int spanY;
    byte[][] pathX;
    byte[][] pathY;
    byte[] pathLength;
    byte[] pathBlocked;

    // ===== Obstacle avoidance =====
    byte sparePathA;
    byte sparePathB;
    byte detourPath;
    byte activePath;
    byte mergedPath;
    // 0 = rejoined the path, 1 = too long, 2 = looped back, 3 = left the map
    byte[] detourResult;
    byte[] detourMark;
    byte pathModeRow;
    /**
     * Row pathModeRow, column slot picks the tracer that fills a slot: 1 for tracePolyline, 2 for
     * traceLine.
     */
    final byte[][] pathModes;
    byte pathDone;
    byte pathStartIndex;
    byte detourCount;
    byte mergedLength;
    boolean singleDetour;
    int pathCursor;
    int scanIndex;
    int lookIndex;
    int freeX;
    int freeY;
    int wallX;
    int wallY;
    int wallProbeX;
    int wallProbeY;
    int freeProbeX;
    int freeProbeY;
    byte wallSide;
    int loopFreeX;
    int loopFreeY;
    int loopWallX;
    int loopWallY;
    int bestMark;
    int obstacleFromX;
    int obstacleFromY;
    int obstacleX;
    int obstacleY;
    int obstacleMark;
    boolean obstacleHit;
    byte splitIndex;
    byte rejoinIndex;
    byte markEnd;
    byte beforeObstacle;

    // Traces a two-leg path: first leg with one step, the rest with the second step
    final void tracePolyline() {
        if (pathModes[pathModeRow][pathSlot] == 1) {
            pointCount = 0;
            walkX = pathStartX;
            walkY = pathStartY;
            pathBlocked[pathSlot] = 0;
            stepIndex = 0;
            // The start cell is not stored and both legs share the 50-point cap. For example,
            // firstLegSteps 3 and totalSteps 5 give 3 steps of (stepX, stepY), then 2 of
            // (secondStepX, secondStepY).
            while (stepIndex < firstLegSteps && pointCount < 50) {
                walkX += stepX;
                walkY += stepY;
                pathX[pathSlot][pointCount] = walkX;
                pathY[pathSlot][pointCount] = walkY;
                if (tileAt(pathY[pathSlot][pointCount], pathX[pathSlot][pointCount]) != 0) {
                    // pathBlocked counts blocked cells, so it can exceed 1.
                    pathBlocked[pathSlot]++;
                }
                pointCount++;
                stepIndex++;
            }
            stepIndex = 0;
            // If totalSteps is not above firstLegSteps, the second leg adds nothing.
            while (stepIndex < totalSteps - firstLegSteps && pointCount < 50) {
                walkX += secondStepX;
                walkY += secondStepY;
                pathX[pathSlot][pointCount] = walkX;
                pathY[pathSlot][pointCount] = walkY;
                if (tileAt(pathY[pathSlot][pointCount], pathX[pathSlot][pointCount]) != 0) {
                    pathBlocked[pathSlot]++;
                }
                pointCount++;
                stepIndex++;
            }
            pathLength[pathSlot] = (byte) pointCount;
        }
    }

    // Traces a straight line from start to end along the longer axis
    final void traceLine() {
        if (pathModes[pathModeRow][pathSlot] == 2) {
            pointCount = 0;
            pathBlocked[pathSlot] = 0;
            if (spanX > spanY) {
                traceLineAlongX();
            } else if (spanX < spanY) {
                traceLineAlongY();
            } else if (spanX == spanY) {
                traceLineDiagonal();
            }
            pathLength[pathSlot] = (byte) pointCount;
        }
    }

    final void traceLineAlongX() {
        // lineEnd is one step past the end so the end cell is included. If stepX does not move
        // toward pathEndX, only the 50-point cap ends the loop.
        lineEnd = pathEndX + stepX;
        // Values are scaled by 100 so the slope keeps two decimals in integer math. From (2,3) to
        // (7,5), rise is 200, run 5 and base 300; at x=5 this gives (3*200/5+300)/100 = 4.
        lineRise = (pathEndY - pathStartY) * 100;
        lineRun = pathEndX - pathStartX;
        lineBase = 100 * pathStartY;
        stepIndex = pathStartX + stepX;
        while (stepIndex != lineEnd && pointCount < 50) {
            pathX[pathSlot][pointCount] = (byte) stepIndex;
            pathY[pathSlot][pointCount] = (byte) (((stepIndex - pathStartX) * lineRise / lineRun + lineBase) / 100);
            if (tileAt(pathY[pathSlot][pointCount], pathX[pathSlot][pointCount]) != 0) {
                pathBlocked[pathSlot]++;
            }
            pointCount++;
            stepIndex += stepX;
        }
    }

    final void traceLineAlongY() {
        // Same scheme as traceLineAlongX with the axes swapped.
        lineEnd = pathEndY + stepY;
        lineRise = (pathEndX - pathStartX) * 100;
        lineRun = pathEndY - pathStartY;
        lineBase = 100 * pathStartX;
        stepIndex = pathStartY + stepY;
        while (stepIndex != lineEnd && pointCount < 50) {
            pathX[pathSlot][pointCount] = (byte) (((stepIndex - pathStartY) * lineRise / lineRun + lineBase) / 100);
            pathY[pathSlot][pointCount] = (byte) stepIndex;
            if (tileAt(pathY[pathSlot][pointCount], pathX[pathSlot][pointCount]) != 0) {
                pathBlocked[pathSlot]++;
            }
            pointCount++;
            stepIndex += stepY;
        }
    }

    final void traceLineDiagonal() {
        // Starting at 1 leaves out the start cell and ends on the end cell after spanX points.
        stepIndex = 1;
        while (stepIndex <= spanX && pointCount < 50) {
            pathX[pathSlot][pointCount] = (byte) (pathStartX + stepX * stepIndex);
            pathY[pathSlot][pointCount] = (byte) (pathStartY + stepY * stepIndex);
            if (tileAt(pathY[pathSlot][pointCount], pathX[pathSlot][pointCount]) != 0) {
                pathBlocked[pathSlot]++;
            }
            pointCount++;
            stepIndex++;
        }
    }

    // Routes the active path around obstacles, then drops redundant points into another slot
    final void buildPath() {
        detourCount = 0;
        pathCursor = pathStartIndex;
        pathDone = 0;
        checkPathEnd();
        avoidObstacles();
        try {
            mergedPath = detourPath;
            mergedLength = 0;
            // Paths of 0 or 1 points are not thinned and activePath stays as it is.
            if (pathLength[activePath] > 1) {
                pathX[mergedPath][mergedLength] = pathX[activePath][0];
                pathY[mergedPath][mergedLength] = pathY[activePath][0];
                mergedLength++;
                if (pathLength[activePath] > 2) {
                    pathCursor = 0;
                    scanIndex = 1;
                    lookIndex = 2;
                    while (lookIndex < pathLength[activePath]) {
                        // lineEnd and lineRise are reused here as the offset from the last kept
                        // point (pathCursor) to the look point.
                        lineEnd = pathX[activePath][pathCursor] - pathX[activePath][lookIndex];
                        lineRise = pathY[activePath][pathCursor] - pathY[activePath][lookIndex];
                        // A repeated point is dropped.
                        if (pathX[activePath][lookIndex] == pathX[activePath][scanIndex] && pathY[activePath][lookIndex] == pathY[activePath][scanIndex]) {
                            lookIndex++;
                            scanIndex = lookIndex - 1;
                            continue;
                        }
                        // If the look point touches the last kept point, diagonals included, the
                        // scan point between them is dropped. For example, with (4,4) kept, (5,4)
                        // is dropped when the next point is (5,5).
                        if (lineEnd >= -1 && lineEnd <= 1 && lineRise >= -1 && lineRise <= 1) {
                            lookIndex++;
                            scanIndex = lookIndex - 1;
                            continue;
                        }
                        // Otherwise the scan point is kept and becomes the new reference point.
                        pathX[mergedPath][mergedLength] = pathX[activePath][scanIndex];
                        pathY[mergedPath][mergedLength] = pathY[activePath][scanIndex];
                        lookIndex++;
                        scanIndex = lookIndex - 1;
                        pathCursor = lookIndex - 2;
                        mergedLength++;
                    }
                }
                // The final point is always kept.
                if (pathX[activePath][pathLength[activePath] - 1] != pathX[mergedPath][mergedLength - 1] || pathY[activePath][pathLength[activePath] - 1] != pathY[mergedPath][mergedLength - 1]) {
                    pathX[mergedPath][mergedLength] = pathX[activePath][pathLength[activePath] - 1];
                    pathY[mergedPath][mergedLength] = pathY[activePath][pathLength[activePath] - 1];
                    mergedLength++;
                }
                pathLength[mergedPath] = mergedLength;
                activePath = mergedPath;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // A blocked destination cuts the path and resets the unit's destination to its position
    final void checkPathEnd() {
        // This only fires when the scan starts on the last point. Cutting the length to pathCursor
        // drops just that cell.
        if (pathCursor == pathLength[activePath] - 1 && tileAt(pathY[activePath][pathLength[activePath] - 1], pathX[activePath][pathLength[activePath] - 1]) != 0) {
            pathDone = 1;
            unitDestX[selectedUnit] = unitX[selectedUnit];
            unitDestY[selectedUnit] = unitY[selectedUnit];
            pathLength[activePath] = (byte) pathCursor;
        }
    }

    final void avoidObstacles() {
        while (pathCursor < pathLength[activePath] && pathDone == 0) {
            obstacleHit = false;
            // With singleDetour set, one detour per call is the limit.
            if (singleDetour && detourCount > 0) {
                return;
            }
            // The two slots other than the active one hold the detours
            if (activePath == 0) {
                sparePathA = 1;
                sparePathB = 2;
            } else if (activePath == 1) {
                sparePathA = 0;
                sparePathB = 2;
            } else if (activePath == 2) {
                sparePathA = 0;
                sparePathB = 1;
            }
            // Detours from an earlier obstacle are discarded before each check.
            pathLength[sparePathA] = 0;
            pathLength[sparePathB] = 0;
            detectObstacle();
            if (obstacleHit && !detourObstacle()) {
                return;
            }
            // After a splice, pathCursor sits on the last detour cell, so this moves on to the
            // rejoin cell.
            pathCursor++;
        }
    }

    // Notices where the path enters a blocked tile and remembers the free cell before it
    final void detectObstacle() {
        try {
            lineEnd = tileAt(pathY[activePath][pathCursor], pathX[activePath][pathCursor]);
            // Only a step from a free cell into a blocked one counts, so further blocked cells in
            // a run do not trigger again.
            if (pathCursor > 0) {
                if (lineEnd != 0 && tileAt(pathY[activePath][pathCursor - 1], pathX[activePath][pathCursor - 1]) == 0) {
                    obstacleMark = -102;
                    obstacleFromX = pathX[activePath][pathCursor - 1];
                    obstacleFromY = pathY[activePath][pathCursor - 1];
                    obstacleHit = true;
                }
            } else if (lineEnd != 0) {
                obstacleMark = -102;
                obstacleFromX = pathStartX;
                obstacleFromY = pathStartY;
                obstacleHit = true;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    final boolean detourObstacle() {
        detourCount++;
        // Both wall-followers need the marks in place. clearPathMarks reuses markEnd, pathCursor
        // and activePath, so none of them may change before it runs.
        markPathAhead();
        traceDetourLeft();
        traceDetourRight();
        clearPathMarks();
        try {
            if (!chooseDetour()) {
                return false;
            }
            spliceDetour();
        } catch (Exception ex) {}
        return true;
    }

    // Marks up to 25 free path cells ahead so a wall-follower can tell where it rejoins
    final void markPathAhead() {
        obstacleX = pathX[activePath][pathCursor];
        obstacleY = pathY[activePath][pathCursor];
        beforeObstacle = (byte) (pathCursor - 1);
        // 25 cells give marks from -102 to -126, which fit in a byte. A larger window would pass
        // -128.
        markEnd = (byte) (pathCursor + 25);
        if (markEnd > pathLength[activePath]) {
            markEnd = pathLength[activePath];
        }
        scanIndex = pathCursor;
        while (scanIndex < markEnd) {
            // The cell at pathCursor is blocked, so it is never marked and the nearest usable mark
            // is -103.
            if (tileAt(pathY[activePath][scanIndex], pathX[activePath][scanIndex]) == 0) {
                mapData[pathY[activePath][scanIndex]][pathX[activePath][scanIndex]] = (byte) (-102 - (scanIndex - pathCursor));
            }
            scanIndex++;
        }
    }

    final void traceDetourLeft() {
        // Both sides start from the same cells and a fresh bestMark.
        bestMark = obstacleMark;
        freeX = obstacleFromX;
        freeY = obstacleFromY;
        wallX = obstacleX;
        wallY = obstacleY;
        try {
            wallSide = 0;
            detourPath = sparePathA;
            followWall();
            // detourMark differs from -102 only when followWall rejoined the path (result 0).
            detourMark[detourPath] = (byte) bestMark;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    final void traceDetourRight() {
        bestMark = obstacleMark;
        freeX = obstacleFromX;
        freeY = obstacleFromY;
        wallX = obstacleX;
        wallY = obstacleY;
        try {
            wallSide = 1;
            detourPath = sparePathB;
            followWall();
            detourMark[detourPath] = (byte) bestMark;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    final void clearPathMarks() {
        try {
            scanIndex = pathCursor;
            while (scanIndex < markEnd) {
                if (mapData[pathY[activePath][scanIndex]][pathX[activePath][scanIndex]] <= -102) {
                    mapData[pathY[activePath][scanIndex]][pathX[activePath][scanIndex]] = 0;
                }
                scanIndex++;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Picks the better detour; false when neither rejoined the path
    final boolean chooseDetour() {
        if (detourResult[sparePathA] == 0 && detourResult[sparePathB] == 0) {
            // On equal lengths the right-hand detour (sparePathB) wins.
            if (pathLength[sparePathA] < pathLength[sparePathB]) {
                detourPath = sparePathA;
            } else if (pathLength[sparePathB] <= pathLength[sparePathA]) {
                detourPath = sparePathB;
            }
        } else if (detourResult[sparePathA] == 0 && detourResult[sparePathB] != 0) {
            detourPath = sparePathA;
        } else if (detourResult[sparePathB] == 0 && detourResult[sparePathA] != 0) {
            detourPath = sparePathB;
        } else if (detourResult[sparePathA] != 0 && detourResult[sparePathB] != 0) {
            // If neither rejoined, a too-long detour is taken, with sparePathB winning when both
            // are too long.
            if (detourResult[sparePathA] == 1) {
                detourPath = sparePathA;
            }
            if (detourResult[sparePathB] == 1) {
                detourPath = sparePathB;
            }
            if ((detourResult[sparePathA] == 2 || detourResult[sparePathA] == 3) && (detourResult[sparePathB] == 2 || detourResult[sparePathB] == 3)) {
                // If both looped or left the map, the path ends on the cell before the obstacle.
                pathLength[activePath] = (byte) (beforeObstacle + 1);
                pathDone = 1;
                return false;
            }
        }
        return true;
    }

    // Joins path head, chosen detour and path tail into the remaining spare slot
    final void spliceDetour() {
        splitIndex = beforeObstacle;
        // A mark of -102-k means path index pathCursor+k. With beforeObstacle 9 and detourMark
        // -105, rejoinIndex is 9+1+3 = 13. A detourMark of -102 resumes at the obstacle cell
        // itself.
        rejoinIndex = (byte) (splitIndex + 1 + -1 * (detourMark[detourPath] - -102));
        if (detourPath == sparePathA) {
            mergedPath = sparePathB;
        } else {
            mergedPath = sparePathA;
        }
        mergedLength = 0;
        scanIndex = 0;
        while (scanIndex <= splitIndex && mergedLength < 50) {
            pathX[mergedPath][mergedLength] = pathX[activePath][scanIndex];
            pathY[mergedPath][mergedLength] = pathY[activePath][scanIndex];
            mergedLength++;
            scanIndex++;
        }
        scanIndex = 0;
        while (scanIndex < pathLength[detourPath] && mergedLength < 50) {
            pathX[mergedPath][mergedLength] = pathX[detourPath][scanIndex];
            pathY[mergedPath][mergedLength] = pathY[detourPath][scanIndex];
            mergedLength++;
            scanIndex++;
        }
        // pathCursor now sits on the last detour cell (or the last head cell if the detour is
        // empty).
        pathCursor = mergedLength - 1;
        // The tail starts at the rejoin cell, which the detour never stored. Points beyond 50 are
        // dropped.
        scanIndex = rejoinIndex;
        while (scanIndex < pathLength[activePath] && mergedLength < 50) {
            pathX[mergedPath][mergedLength] = pathX[activePath][scanIndex];
            pathY[mergedPath][mergedLength] = pathY[activePath][scanIndex];
            mergedLength++;
            scanIndex++;
        }
        pathLength[mergedPath] = mergedLength;
        activePath = mergedPath;
    }

    // Walks along the obstacle's edge on one side until it meets a marked path cell
    final void followWall() {
        pathLength[detourPath] = 0;
        // This makes the free and wall cells orthogonal neighbours, which the rotation below
        // relies on.
        if (tileAt(wallY, freeX) != 0) {
            wallX = freeX;
        } else {
            freeY = wallY;
            // The unit's own cell is not added to the detour.
            if (freeX != unitX[selectedUnit] || freeY != unitY[selectedUnit]) {
                pathX[detourPath][pathLength[detourPath]] = (byte) freeX;
                pathY[detourPath][pathLength[detourPath]] = (byte) freeY;
                pathLength[detourPath]++;
            }
        }
        loopFreeX = freeX;
        loopFreeY = freeY;
        loopWallX = wallX;
        loopWallY = wallY;
        // Both probes shift free and wall one cell sideways, perpendicular to free-to-wall.
        // wallSide picks which way, so the two traces go around opposite sides.
        do {
            if (wallSide == 1) {
                freeProbeX = freeX - (wallY - freeY);
                freeProbeY = freeY - (freeX - wallX);
                wallProbeX = wallX - (wallY - freeY);
                wallProbeY = wallY - (freeX - wallX);
            } else {
                freeProbeX = freeX + wallY - freeY;
                freeProbeY = freeY + freeX - wallX;
                wallProbeX = wallX + wallY - freeY;
                wallProbeY = wallY + freeX - wallX;
            }
            // If a probe leaves the map, the result is 3.
            if (wallProbeX < 0 || wallProbeX >= mapWidth || freeProbeX < 0 || freeProbeX >= mapWidth || wallProbeY < 0 || wallProbeY >= mapHeight || freeProbeY < 0 || freeProbeY >= mapHeight) {
                detourResult[detourPath] = 3;
                return;
            }
            // Marks start at -102, so this holds only for a path cell at least one step past
            // pathCursor. The rejoin cell is not stored.
            if (mapData[freeProbeY][freeProbeX] < bestMark) {
                freeX = freeProbeX;
                freeY = freeProbeY;
                bestMark = (short) mapData[freeProbeY][freeProbeX];
                detourResult[detourPath] = 0;
                return;
            }
            // The wall continues. Marked path cells never count as wall.
            if (tileAt(wallProbeY, wallProbeX) != 0 && mapData[wallProbeY][wallProbeX] > -102) {
                wallX = wallProbeX;
                wallY = wallProbeY;
                // At an inside corner the wall turns and the free cell stays put.
                if (tileAt(freeProbeY, freeProbeX) != 0 && mapData[freeProbeY][freeProbeX] > -102) {
                    wallX = freeProbeX;
                    wallY = freeProbeY;
                } else {
                    freeX = freeProbeX;
                    freeY = freeProbeY;
                    if (mapData[freeProbeY][freeProbeX] < bestMark) {
                        bestMark = (short) mapData[freeProbeY][freeProbeX];
                        detourResult[detourPath] = 0;
                        return;
                    }
                    pathX[detourPath][pathLength[detourPath]] = (byte) freeX;
                    pathY[detourPath][pathLength[detourPath]] = (byte) freeY;
                    pathLength[detourPath]++;
                    // A detour that reaches 50 points counts as too long (result 1).
                    if (pathLength[detourPath] >= 50) {
                        detourResult[detourPath] = 1;
                        return;
                    }
                }
            } else {
                // At an outside corner the free cell steps round it onto the wall probe.
                freeX = wallProbeX;
                freeY = wallProbeY;
                if (mapData[wallProbeY][wallProbeX] < bestMark) {
                    bestMark = (short) mapData[wallProbeY][wallProbeX];
                    detourResult[detourPath] = 0;
                    return;
                }
                pathX[detourPath][pathLength[detourPath]] = (byte) freeX;
                pathY[detourPath][pathLength[detourPath]] = (byte) freeY;
                pathLength[detourPath]++;
                if (pathLength[detourPath] >= 50) {
                    detourResult[detourPath] = 1;
                    return;
                }
            }
        } while (freeX != loopFreeX || freeY != loopFreeY || wallX != loopWallX || wallY != loopWallY);
        detourResult[detourPath] = 2;
    }
}
