import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Map canvas. Cells are 22 by 11 pixels, so map drawing adds 22 * column and 11 * row to
 * mapOriginX/mapOriginY. All map drawing subtracts shiftX or shiftY once the cursor passes
 * scrollLimitX or scrollLimitY, so new drawing code must do the same to stay aligned.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    boolean running = false;
    GameManager gameManager;
    boolean paused = false;
    boolean menuOpen = false;
    boolean gameOver = false;
    boolean victory = false;
    boolean needsRepaint = false;
    byte menuIndex;
    boolean scrolling = false;
    boolean keyHeld;
    short unitOriginX;
    short mapOriginX;
    short mapOriginY;
    short mapWidth;
    short mapHeight;
    short[] stock = {0, 0, 0, 0, 0, 0};
    boolean selecting = false;
    short scrollX;
    short scrollY;
    short mapColumns = 120;
    short shiftX;
    short shiftY;
    byte[][] terrainMap;
    byte[][] objectMap;
    Image[] images;
    /**
     * Fixed seed 1, so the spark jitter repeats the same sequence on every run.
     */
    Random random = new Random(1L);
    boolean turnEnded;
    boolean aiTurn;
    byte actionMode = 0;
    byte selectedType;
    short cursorX;
    short cursorY;
    int scrollLimitX;
    int scrollLimitY;
    byte primaryMarker;
    byte secondaryMarker;
    /**
     * Marker tables are indexed by marker id 0 to 8 and must stay the same length; id 10 means no
     * marker and never indexes them.
     */
    final byte[] markerWidths = {22, 20, 18, 22, 20, 18, 17, 5, 5};
    final byte[] markerHeights = {11, 9, 7, 11, 9, 7, 9, 7, 5};
    final byte[] markerSrcX = {0, 0, 42, 22, 22, 60, 44, 61, 66};
    final byte[] markerSrcY = {0, 11, 13, 0, 11, 13, 0, 0, 0};
    final byte[] markerOffsetX = {0, 1, 2, 0, 1, 2, 2, 10, 22};
    final byte[] markerOffsetY = {0, 1, 2, 0, 1, 2, 1, 4, 11};
    byte[] arrowSrcX;
    byte[] arrowSrcY;
    final byte[] arrowWidths = {3, 3, 5, 5};
    final byte[] arrowHeights = {5, 5, 3, 3};
    final byte[] arrowOffsetX = {24, -6, 8, 8};
    final byte[] arrowOffsetY = {3, 3, 13, -5};
    final byte[] arrowStepX = {-2, 2, 0, 0};
    final byte[] arrowStepY = {0, 0, -1, 1};
    byte arrowFrame = initialArrowFrame;
    byte arrowBounce;
    int targetX;
    int targetY;
    boolean showTargetArrows;
    byte targetActor;
    byte[] actorSprites;
    byte[] actorCols;
    byte[] actorRows;
    byte[] actorOffsetX;
    byte[] actorOffsetY;
    byte[] actorFrames;
    byte[] projectileDirX;
    byte[] projectileDirY;
    short[] projectileX;
    short[] projectileY;
    byte[] projectileFrames;
    byte[] actorStates;
    final byte[] spriteKinds;
    final byte[] spriteImages;
    final byte[] primaryCosts;
    final byte[] secondaryCosts;
    boolean placementValid;
    byte buildRadius;
    byte[] buildingWidths;
    byte[] buildingHeights;
    byte[] buildingAnchorX;
    byte[] buildingAnchorY;
    short[] buildingSrcX;
    byte[] footprintWidths;
    byte[] footprintHeights;
    byte[] footprintOffsetX;
    byte[] footprintOffsetY;
    byte[] objectStates;
    byte[] objectTypes;
    byte[] objectCols;
    byte[] objectRows;
    byte[] objectHealth;
    byte[] objectOwners;
    final byte[][] tileVariation;
    byte[][][] layerMap;
    final byte[][] frameSrcX;
    final byte[][] frameWidths;
    final byte[][] frameHeights;
    final byte[][] frameAnchorX;
    final byte[][] frameAnchorY;
    final byte[][] trailSrcX;
    final byte[][] trailWidths;
    final byte[][] trailHeights;
    final byte[][] trailOffsetX;
    final byte[][] trailOffsetY;
    int explosionStep;
    byte frame;
    byte sprite;
    int drawX;
    int drawY;
    int cellX;
    int cellY;
    int scanIndex;
    int originX;
    int originY;
    int boxWidth;
    int boxHeight;
    byte currentObject;
    boolean inRange;
    byte spriteKind;
    byte spriteFrame;
    int outerStep;
    int innerStep;
    int lineY;
    int pointX;
    int pointY;
    int panelWidth;
    int panelHeight;
    int deltaX;
    int deltaY;
    byte cellObject;
    byte objectType;
    byte trailKind;
    int trailIndex;

    // Draws the damage effect over every cell of a destroyed object's footprint.
    final void drawFootprintEffect(Graphics graphics) {
        if (objectHealth[-cellObject] < 0) {
            outerStep = 0;
            while (outerStep < footprintHeights[objectType]) {
                innerStep = 0;
                while (innerStep < footprintWidths[objectType]) {
                    pointX = objectCols[currentObject] + innerStep - scrollX - footprintOffsetX[objectType];
                    pointY = objectRows[currentObject] + outerStep - scrollY - footprintOffsetY[objectType];
                    if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight) {
                        sprite = 5;
                        spriteKind = spriteKinds[sprite];
                        // The frame advances as health falls further below zero, and each cell is
                        // offset by its tileVariation so cells start at different times. For
                        // example, health -5 with variation 1 gives 5 - 1 - 2 = 2.
                        spriteFrame = (byte) (-objectHealth[currentObject] - tileVariation[innerStep][outerStep] - 2);
                        // Below -7 the frames restart. For example, health -10 with variation 0
                        // gives 8, and 8 - 7 = 1.
                        if (objectHealth[currentObject] < -7) {
                            spriteFrame -= 7;
                        }
                        // Only frames 0 to 4 exist; cells whose frame falls outside that range
                        // draw nothing.
                        if (spriteFrame >= 0 && spriteFrame < 5) {
                            drawSprite(graphics, sprite, cellX, cellY - 0, pointX, pointY, spriteKind, spriteFrame);
                        }
                    }
                    innerStep++;
                }
                outerStep++;
            }
        }
    }

    // Draws a short randomly jittered line segment along the current direction.
    final void drawSparkLine(Graphics graphics) {
        frame = projectileFrames[currentObject];
        // Masking before % keeps the value non-negative, since nextInt() can be negative and
        // Java's % keeps the sign. The result is a step count of 1 to 3.
        outerStep = (random.nextInt() & 0xf) % 3 + 1;
        // Horizontal jitter is 0 to 10 pixels, which is half a cell width.
        innerStep = mapOriginX + cellX * 22 + (random.nextInt() & 0xff) % 11 + actorOffsetX[currentObject];
        // Vertical jitter is 0 to 5 pixels, about half a cell height.
        lineY = mapOriginY + cellY * 11 + (random.nextInt() & 0xff) % 6 + actorOffsetY[currentObject];
        if (sprite == 12 || sprite == 13) {
            if (spriteFrame == 0 || spriteFrame == 2) {
                graphics.setColor(gameManager.paletteBright[gameManager._current_code]);
                graphics.drawRect(mapOriginX + cellX * 22 + frameAnchorX[sprite + 1][frame], mapOriginY + cellY * 11 + frameAnchorY[sprite + 1][frame], 1, 1);
            }
            innerStep += frameAnchorX[sprite + 1][frame];
            lineY += frameAnchorY[sprite + 1][frame];
        }
        if (cursorX > scrollLimitX) {
            innerStep -= shiftX;
        }
        if (cursorY > scrollLimitY) {
            lineY -= shiftY;
        }
        // The segment runs from outerStep to outerStep + 1 steps along (originX, originY). For
        // example, with originX 2, originY 1 and outerStep 2, it goes from (+4, +2) to (+6, +3).
        drawX = innerStep + originX * outerStep;
        drawY = lineY + originY * outerStep;
        deltaX = innerStep + originX * (outerStep + 1);
        deltaY = lineY + originY * (outerStep + 1);
        // Keeps the palette index at most _turnCount by wrapping to 0.
        if (gameManager._current_code > gameManager._turnCount) {
            gameManager._current_code = 0;
        }
        graphics.setColor(gameManager.paletteBright[gameManager._current_code]);
        graphics.drawLine(drawX, drawY, deltaX, deltaY);
    }

    final void drawProjectile(Graphics graphics) {
        frame = projectileFrames[currentObject];
        drawX = mapOriginX + cellX * 22 + projectileX[currentObject];
        drawY = mapOriginY + cellY * 11 + projectileY[currentObject];
        // Moving in the negative direction starts from the far edge of the cell.
        if (projectileDirX[currentObject] == -1) {
            drawX += 22;
        }
        if (projectileDirY[currentObject] == -1) {
            drawY += 11;
        }
        if (cursorX > scrollLimitX) {
            drawX -= shiftX;
        }
        if (cursorY > scrollLimitY) {
            drawY -= shiftY;
        }
        if (spriteKind == 6) {
            drawImageRegion(graphics, images[53], frameSrcX[spriteKind][frame], 0, frameWidths[spriteKind][frame], frameHeights[spriteKind][frame], 0, drawX, drawY, 20);
            // For any spriteKind other than 6 or 7, trailKind keeps its previous value.
            trailKind = 0;
        } else if (spriteKind == 7) {
            drawImageRegion(graphics, images[54], frameSrcX[spriteKind][frame], 0, frameWidths[spriteKind][frame], frameHeights[spriteKind][frame], 0, drawX, drawY, 20);
            trailKind = 1;
        }
        if (images[55] != null) {
            drawX += trailOffsetX[trailKind][frame];
            drawY += trailOffsetY[trailKind][frame];
            // Trail pieces step back against the flight direction.
            trailIndex = 0;
            while (trailIndex < 4) {
                // Each step back grows, using integer division. With originX 12 the steps are 2,
                // 4, 6 and 8, which puts the pieces at -2, -6, -12 and -20.
                drawX -= (trailIndex + 1) * originX / 6;
                drawY -= (trailIndex + 1) * originY / 6;
                drawImageRegion(graphics, images[55], trailSrcX[trailKind][trailIndex], 0, trailWidths[trailKind][trailIndex], trailHeights[trailKind][trailIndex], 0, drawX, drawY, 20);
                trailIndex++;
            }
        }
    }

    final void drawExplosion(Graphics graphics) {
        // Here currentObject is negative; the actor index is its negation.
        sprite = actorSprites[-currentObject];
        spriteKind = spriteKinds[sprite];
        spriteFrame = actorStates[-currentObject];
        // Actor 101 takes its frame from the tileVariation of its own cell.
        if (-currentObject == 101) {
            spriteFrame = tileVariation[actorRows[-currentObject]][actorCols[-currentObject]];
        }
        // The layer entry is cleared on every call, so it is drawn once unless it is set again.
        layerMap[cellY][cellX][scanIndex] = 0;
        // Only actor indices 1 to 100 carry pixel offsets; everything else draws at offset 0.
        if (cellObject >= 1 && cellObject <= 100) {
            drawX = actorOffsetX[cellObject];
            drawY = actorOffsetY[cellObject];
        } else {
            drawX = 0;
            drawY = 0;
        }
        if ((spriteKind == 1 || spriteKind == 2 || spriteKind == 3) && spriteFrame >= 0) {
            // Each call drifts the sprite 3 pixels left and 2 pixels up; at step 4 that is -12,
            // -8. A negative state draws nothing.
            drawSprite(graphics, sprite, drawX - explosionStep * 3, drawY - explosionStep * 2, cellX, cellY, spriteKind, spriteFrame);
        }
        explosionStep++;
    }

    // Draws one frame of a sprite centred on the given map cell.
    final void drawSprite(Graphics graphics, byte spriteIndex, int offsetX, int offsetY, int column, int row, byte kind, byte spriteFrameIndex) {
        // Any exception, such as an out-of-range frame index or a missing image, skips this one
        // sprite instead of aborting the frame.
        try {
            // The +11 and +6 put the anchor near the cell centre. For example, column 3 with frame
            // anchor 5 and offset 0 gives mapOriginX + 66 + 11 - 5 = mapOriginX + 72.
            int px = mapOriginX + column * 22 + 11 - frameAnchorX[kind][spriteFrameIndex] + offsetX;
            int py = mapOriginY + row * 11 + 6 - frameAnchorY[kind][spriteFrameIndex] + offsetY;
            if (cursorX > scrollLimitX) {
                px -= shiftX;
            }
            if (cursorY > scrollLimitY) {
                py -= shiftY;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
            drawImageRegion(graphics, images[spriteImages[spriteIndex]], frameSrcX[kind][spriteFrameIndex], 0, frameWidths[kind][spriteFrameIndex], frameHeights[kind][spriteFrameIndex], 0, px, py, 20);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    // Preview of the building about to be placed, with its frame and cost panel.
    final void drawPlacementPreview(Graphics graphics) {
        if (actionMode == 4) {
            objectType = selectedType;
            drawX = mapOriginX + 22 * cursorX - buildingAnchorX[objectType];
            drawY = mapOriginY + 11 * cursorY - buildingAnchorY[objectType];
            if (cursorX > scrollLimitX) {
                drawX -= shiftX;
            }
            if (cursorY > scrollLimitY) {
                drawY -= shiftY;
            }
            drawImageRegion(graphics, images[objectType], buildingSrcX[objectType], 0, buildingWidths[objectType] + 0, buildingHeights[objectType] + 0, 0, drawX, drawY, 20);
            // Types 7 and 17 carry an extra icon above the building.
            if (objectType == 7 || objectType == 17) {
                drawImageRegion(graphics, images[objectType], iconSrcX[4][1], 0, iconWidths[4][1], iconHeights[4][1], 0, drawX + iconOffsetX[4][1], drawY - iconOffsetY[4][1], 20);
            }
            // Starts valid; checkPlacementRange may clear it and, for type 5, may set it again.
            // Being out of range always clears it.
            placementValid = true;
            checkPlacementRange(graphics);
            if (!inRange) {
                placementValid = false;
            }
            if (placementValid) {
                // Colours are 0xRRGGBB values: 65280 is green and 16711680 is red.
                graphics.setColor(65280);
            } else {
                graphics.setColor(16711680);
            }
            originY = drawY;
            boxHeight = buildingHeights[objectType];
            if (objectType == 7 || objectType == 17) {
                // Extends the outline upward so it encloses the icon.
                originY -= iconHeights[4][0] - 3;
                boxHeight += iconHeights[4][0] - 3;
                drawX--;
            }
            graphics.drawRect(drawX, originY, buildingWidths[objectType], boxHeight);
            graphics.drawRect(drawX + 1, originY + 1, buildingWidths[objectType] - 2, boxHeight - 2);
            // The panel is two digits wide when both costs are at most 99, otherwise three digits
            // less 3. With a font width of 6 that is 13 or 15 pixels.
            if (primaryCosts[objectType] <= 99 && secondaryCosts[objectType] <= 99) {
                panelWidth = gameManager._font_width * 2 + 1;
            } else {
                panelWidth = gameManager._font_width * 3 - 3;
            }
            panelHeight = gameManager._font_height * 2 + 2;
            drawX += buildingWidths[objectType] + 2;
            // Aligns the bottom of the panel with the bottom of the building.
            drawY += buildingHeights[objectType] - panelHeight;
            graphics.setColor(0);
            graphics.fillRect(drawX, drawY, panelWidth, panelHeight);
            // The border turns red when either cost exceeds stock[0] or stock[1].
            if (primaryCosts[objectType] <= stock[0] && secondaryCosts[objectType] <= stock[1]) {
                graphics.setColor(16508509);
            } else {
                graphics.setColor(16711680);
            }
            graphics.drawRect(drawX - 1, drawY - 1, panelWidth + 1, panelHeight + 1);
            gameManager.showText(graphics, Integer.toString(primaryCosts[objectType]), drawX + 1, drawY + 1, 1, false);
            gameManager.showText(graphics, Integer.toString(secondaryCosts[objectType]), drawX + 1, drawY + gameManager._font_height + 2, 1, false);
        }
    }

    // Checks the cursor cell and draws the range circle of each eligible object.
    final void checkPlacementRange(Graphics graphics) {
        // Type 5 is valid only on terrain 19 and ignores canBuildAt.
        if (objectType == 5) {
            if (terrainMap[cursorY + scrollY][cursorX + scrollX] == 19) {
                placementValid = true;
            } else if (terrainMap[cursorY + scrollY][cursorX + scrollX] != 19) {
                placementValid = false;
            }
        } else if (!canBuildAt(objectType, (short) (cursorX + scrollX), (short) (cursorY + scrollY), false)) {
            placementValid = false;
        }
        inRange = false;
        scanIndex = 1;
        // Object slots 1 to 50 are scanned. Type 1 objects with owner > -1 are the range sources.
        while (scanIndex <= 50) {
            if (objectTypes[scanIndex] == 1 && objectOwners[scanIndex] > -1) {
                deltaX = (short) (objectCols[scanIndex] - (cursorX + scrollX) - 1);
                deltaY = (short) (objectRows[scanIndex] - (cursorY + scrollY) - 1);
                graphics.setColor(65280);
                // Squared distances avoid a square root. For example, dx 3 and dy 4 give 25, which
                // is within radius 6 (36).
                if (deltaX * deltaX + deltaY * deltaY > buildRadius * buildRadius) {
                    graphics.setColor(16711680);
                } else {
                    inRange = true;
                }
                pointX = mapOriginX + 22 * (objectCols[scanIndex] - scrollX);
                pointY = mapOriginY + 11 * (objectRows[scanIndex] - scrollY);
                if (cursorX > scrollLimitX) {
                    pointX -= shiftX;
                }
                if (cursorY > scrollLimitY) {
                    pointY -= shiftY;
                }
                // The ellipse uses semi-axes of 22 and 11 pixels per radius unit, so it matches
                // the cell-based distance test on screen.
                panelWidth = 22 * buildRadius;
                panelHeight = 11 * buildRadius;
                try {
                    graphics.drawArc(pointX - panelWidth - 11, pointY - panelHeight, panelWidth * 2, panelHeight * 2, 0, 360);
                } catch (Exception ignored) {}
            }
            scanIndex++;
        }
    }

    final void drawCursor(Graphics graphics) {
        try {
            drawCursorMarkers(graphics);
            drawTargetArrows(graphics);
            cellObject = objectMap[scrollY + cursorY][scrollX + cursorX];
            // A negative objectMap entry from -1 to -50 refers to an object slot; -101 marks the
            // special tile.
            if (cellObject < 0 && -cellObject >= 1 && -cellObject <= 50) {
                drawObjectHighlight(graphics);
            } else if (cellObject == -101) {
                drawSpecialTileHover(graphics);
            } else if (gameManager.screenText2.equals(gameManager.screenText)) {
                gameManager.screenText = gameManager.msgLines[33];
                gameManager.screenText2 = gameManager.msgLines[29];
                gameManager.screenTitleChanged = true;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    final void drawCursorMarkers(Graphics graphics) {
        originX = mapOriginX + 22 * cursorX;
        originY = mapOriginY + 11 * cursorY;
        if (cursorX > scrollLimitX) {
            originX -= shiftX;
        }
        if (cursorY > scrollLimitY) {
            originY -= shiftY;
        }
        // 10 means no marker.
        if (primaryMarker != 10) {
            boxWidth = markerWidths[primaryMarker];
            boxHeight = markerHeights[primaryMarker];
            drawImageRegion(graphics, images[61], markerSrcX[primaryMarker], markerSrcY[primaryMarker], boxWidth, boxHeight, 0, originX + markerOffsetX[primaryMarker], originY + markerOffsetY[primaryMarker], 20);
        }
        if (secondaryMarker != 10) {
            boxWidth = markerWidths[secondaryMarker];
            boxHeight = markerHeights[secondaryMarker];
            drawImageRegion(graphics, images[61], markerSrcX[secondaryMarker], markerSrcY[secondaryMarker], boxWidth, boxHeight, 0, originX + markerOffsetX[secondaryMarker], originY + markerOffsetY[secondaryMarker], 20);
        }
    }

    final void drawTargetArrows(Graphics graphics) {
        if (showTargetArrows) {
            originX = mapOriginX + 22 * (targetX - scrollX);
            originY = mapOriginY + 11 * (targetY - scrollY);
            // A positive targetActor overrides the target cell with the actor's cell plus its
            // pixel offset.
            if (targetActor > 0) {
                sprite = actorSprites[targetActor];
                frame = actorFrames[targetActor];
                originX = mapOriginX + 22 * (actorCols[targetActor] - scrollX);
                originY = mapOriginY + 11 * (actorRows[targetActor] - scrollY);
                originX += actorOffsetX[targetActor];
                originY += actorOffsetY[targetActor];
            }
            if (cursorX > scrollLimitX) {
                originX -= shiftX;
            }
            if (cursorY > scrollLimitY) {
                originY -= shiftY;
            }
            scanIndex = 0;
            while (scanIndex < arrowOffsetY.length) {
                // arrowFrame shifts the source row. arrowBounce moves each arrow by its step,
                // toward the target for the left and right arrows.
                drawImageRegion(graphics, images[64], arrowSrcX[scanIndex], arrowSrcY[scanIndex] - arrowFrame, arrowWidths[scanIndex], arrowHeights[scanIndex], 0,
                        originX + arrowOffsetX[scanIndex] + arrowStepX[scanIndex] * arrowBounce, originY + arrowOffsetY[scanIndex] + arrowStepY[scanIndex] * arrowBounce, 20);
                scanIndex++;
            }
        }
    }

    final void drawObjectHighlight(Graphics graphics) {
        // Negates in place, so after this call cellObject holds the positive slot index.
        cellObject = (byte) -cellObject;
        objectType = objectTypes[cellObject];
        if (objectStates[cellObject] == 0 && objectHealth[cellObject] > 0) {
            originX = unitOriginX + 22 * (objectCols[cellObject] - scrollX) - buildingAnchorX[objectType];
            originY = mapOriginY + 11 * (objectRows[cellObject] - scrollY) - buildingAnchorY[objectType];
            boxWidth = buildingWidths[objectType];
            boxHeight = buildingHeights[objectType];
            if (objectType == 7 || objectType == 17) {
                // Same icon allowance as the placement preview, but with 5 instead of 3.
                originY -= iconHeights[4][0] - 5;
                boxHeight += iconHeights[4][0] - 5;
            }
            if (cursorX > scrollLimitX) {
                originX -= shiftX;
            }
            if (cursorY > scrollLimitY) {
                originY -= shiftY;
            }
            graphics.setColor(16508509);
            graphics.drawRect(originX - 2, originY - 2, boxWidth + 4, boxHeight + 4);
            graphics.drawRect(originX - 1, originY - 1, boxWidth + 2, boxHeight + 2);
        }
        byte inputMode = gameManager.inputMode;
        // Text changes only in inputMode -1. Message index is the object type plus 60.
        if (inputMode == -1 && cellObject != selectedType && !gameManager.screenText2.equals(gameManager.screenText)) {
            gameManager.screenText = gameManager.msgLines[objectTypes[cellObject] + 60];
            gameManager.screenText2 = gameManager.screenText;
            gameManager.screenTitleChanged = true;
        }
    }

    // Hover text for the special tile: depends on terrain types 19 and 20 in the surrounding cells.
    final void drawSpecialTileHover(Graphics graphics) {
        // The block checked needs two rows above and one column to the right of the cursor.
        // Outside those bounds no text changes.
        if (scrollY + cursorY - 2 >= 0 && scrollX + cursorX + 1 < mapColumns) {
            // The 2 by 3 block (rows y-2 to y, columns x to x+1) must contain neither terrain 19
            // nor 20 for the default text.
            if (terrainMap[scrollY + cursorY][scrollX + cursorX] != 19 && terrainMap[scrollY + cursorY - 1][scrollX + cursorX] != 19
                    && terrainMap[scrollY + cursorY - 2][scrollX + cursorX] != 19 && terrainMap[scrollY + cursorY - 1][scrollX + cursorX + 1] != 19
                    && terrainMap[scrollY + cursorY - 2][scrollX + cursorX + 1] != 19 && terrainMap[scrollY + cursorY][scrollX + cursorX + 1] != 19
                    && terrainMap[scrollY + cursorY][scrollX + cursorX] != 20 && terrainMap[scrollY + cursorY - 1][scrollX + cursorX] != 20
                    && terrainMap[scrollY + cursorY - 2][scrollX + cursorX] != 20 && terrainMap[scrollY + cursorY - 1][scrollX + cursorX + 1] != 20
                    && terrainMap[scrollY + cursorY - 2][scrollX + cursorX + 1] != 20 && terrainMap[scrollY + cursorY][scrollX + cursorX + 1] != 20) {
                if (gameManager.screenText2.equals(gameManager.screenText)) {
                    gameManager.screenText = gameManager.msgLines[33];
                    gameManager.screenText2 = gameManager.msgLines[29];
                    gameManager.screenTitleChanged = true;
                }
            } else {
                byte inputMode = gameManager.inputMode;
                if (inputMode == -1 && !gameManager.screenText2.equals(gameManager.screenText)) {
                    gameManager.screenText = gameManager.msgLines[60];
                    gameManager.screenText2 = gameManager.screenText;
                    gameManager.screenTitleChanged = true;
                    return;
                }
            }
        }
    }
}
