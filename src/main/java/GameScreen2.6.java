import javax.microedition.lcdui.Graphics;

/**
 * Option-menu input and unit and building placement for GameScreen. Each search keeps its working
 * values in fields, so every entry point resets the fields it uses before reading them.
 */
public final class GameScreen2 {
    GameScreen game;

    byte mode = 102;

    byte[] cellData;
    byte[] layoutRows;
    short[] columnX;
    boolean firstFrame = true;
    boolean clearBackground = false;
    String message = "";
    byte channelMask = 0;

    Graphics backGraphics;
    String[] labels = new String[98];
    byte phase = 0;

    short[] cellXs;
    short[] cellYs;
    short cursor = 0;
    byte lastKey;
    byte screenId;

    final byte[] attributeTable = new byte[]{0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
    final byte[] codeTable = new byte[]{93, 0, 92, 2, 93, 93, 94, 1, 1, 92, 92, 3, 3, 90, 91, 91};

    short gridPixelWidth;

    // current option row and its bounds
    byte actionType;
    /**
     * Left and right input keep actionType between minLevel and maxLevel inclusive.
     */
    byte maxLevel;
    byte minLevel;

    byte[] cellKinds;
    String caption;
    boolean centered;

    short detailIndex;
    byte[] cellArmor;
    byte[] cellAmmo;
    byte[] cellMarks;
    byte[] moveRows;
    byte[] moveCols;
    byte[] flags;
    byte[] counts;
    byte[] bonuses;

    short boundsWidth;
    byte actionTarget;
    byte foundIndex = -1;

    // unit placement search state
    int keyTimer = 0;
    /**
     * keyTimer and keyHold hold the candidate column and row while findPlacement searches.
     */
    int keyHold = 0;
    byte searchSize;
    byte offsetX;
    byte offsetY;
    boolean foundFree;
    byte cellCol;
    byte cellRow;
    byte side;
    byte unitType;
    byte originX;
    byte originY;
    byte ownerId;

    // building placement state
    byte placedIndex = 0;
    byte buildStep;
    byte slotOffset;
    byte cellValue;
    int blockX;
    int blockY;
    int countC = 0;
    int countD = 0;
    int cellX = 0;
    int cellY = 0;
    byte kind;
    byte kind2;
    int tileX;
    int tileY;
    byte flagA;
    byte flagB;

    final void drawStatus(byte option) {
        centered = true;

        if (option == -1) {
            if (game.gameState == 2) {
                caption = labels[17];
            } else if (game.currentState == 2) {
                caption = labels[32];
            } else if (game.currentState == 1) {
                caption = labels[32];
            } else if (game.currentState == 4) {
                caption = labels[32];
            } else {
                caption = labels[39];
            }
        } else if (option == 6) {
            if (screenId == 6) {
                caption = labels[29];
            } else {
                caption = labels[32];
            }
        }


        showText(backGraphics, caption, boundsWidth - cellData[7], layoutRows[6], 1, true);

        if (option == -1) {
            if (game.gameState == 2) {
                caption = labels[16];
            } else if (game.currentState == 2) {
                caption = labels[16];
            } else if (game.currentState == 1) {
                caption = labels[16];
            } else {
                caption = labels[38];
            }
        } else if (option == 6) {
            caption = labels[16];
        }

        showText(backGraphics, caption, cellData[6], layoutRows[6], 1, true);
    }

    final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        text = wrapText(null, text, 0, text.length());
        // The text is wrapped over its full length and drawn one pixel above y.
        drawShadowedText(graphics, text, x, y - 1, anchor);
    }

    final void updateSelection() {
        actionTarget = 0;

        try {
            Thread.yield();

            // idleTicks still increases through finally, so only the tick where it equals 1 is
            // skipped.
            if (game.idleTicks == 1) return;

            game.facing = 10;
            game.phaseLength = 10;


            // Only one direction is handled per call, in the order left, right, up, down.
            if (game.leftHeld != false) {
                if (actionType > minLevel) actionType--;
            } else if (game.rightHeld != false) {
                if (actionType < maxLevel) actionType++;
            } else if (game.upHeld != false) {
                increaseLevel();
            } else if (game.downHeld != false) decreaseLevel();

            // An empty or negative slot under the selection drops back to state 0 before any
            // confirm is handled.
            if (game.slotStatus[game.selectedIndex] <= 0) {
                game.currentState = 0;
                game.selectedIndex = 0;
            }

            processInput();

        } catch (Exception ex) {
            // ignored
        } finally {
            game.idleTicks++;
        }
    }

    final void increaseLevel() {
        if (game.currentState == 2) {
            if (game.optionIndex[game.selectedIndex] < game.lastIndex) {
                game.optionIndex[game.selectedIndex]++;
            }
        } else if (game.currentState == 1) {
            if (actionType == 1) {
                // rankLevel stays within 0..9.
                if (game.rankLevel < 9) {
                    game.rankLevel++;
                }
            } else if (actionType == 0 || actionType == 4) {
                // && binds tighter than ||: class 2 is bounded by lastPairIndex and class 3 by
                // lastTripleIndex. Other classes never go up.
                if (game.optionIndex[game.selectedIndex] < game.lastPairIndex && game.unitClass[game.selectedIndex] == 2 ||
                        game.optionIndex[game.selectedIndex] < game.lastTripleIndex && game.unitClass[game.selectedIndex] == 3) {
                    game.optionIndex[game.selectedIndex]++;
                }
            }
        }
    }

    final void decreaseLevel() {
        if (game.currentState == 2) {
            if (game.optionIndex[game.selectedIndex] > 0) {
                game.optionIndex[game.selectedIndex]--;
            }
        } else if (game.currentState == 1) {
            if (actionType == 1) {
                if (game.rankLevel > 0) {
                    game.rankLevel--;
                }
            } else if (actionType == 0 || actionType == 4) {
                if (game.optionIndex[game.selectedIndex] > 0) {
                    game.optionIndex[game.selectedIndex]--;
                }
            }
        }
    }

    final void handleMoveAction() {

        if (actionType <= 1) {
            if (game.bonusTable[game.optionTargets[game.optionIndex[game.selectedIndex]]] == 0) {
                game.currentState = 4;
                game.selectedIndex = game.optionTargets[game.optionIndex[game.selectedIndex]];
            } else if (game.playerStats[4] + game.bonusHp < 50) {
                game.currentState = 4;
                game.selectedIndex = game.optionTargets[game.optionIndex[game.selectedIndex]];
            } else {
                message = labels[70];
                // Both flags force a redraw so the message appears.
                firstFrame = true;
                clearBackground = true;
            }
        } else if (actionType == 2) {
            game.currentState = 0;
            game.selectedIndex = 0;
            if (game.activeGroup != (byte) 0x00) {
                game.currentState = 3;
            }
        } else if (actionType == 3) {
            // Targets outside 1..7 leave detailIndex unchanged.
            actionTarget = game.optionTargets[game.optionIndex[game.selectedIndex]];
            if (actionTarget == 1) {
                detailIndex = 21;
            } else if (actionTarget == 2) {
                detailIndex = 24;
            } else if (actionTarget == 3) {
                detailIndex = 25;
            } else if (actionTarget == 5) {
                detailIndex = 22;
            } else if (actionTarget == 6) {
                detailIndex = 23;
            } else if (actionTarget == 7) {
                detailIndex = 27;
            }
            else if (actionTarget == 4) {
                detailIndex = 26;
            }

            runGameLoop((byte) 2, (byte) -2);
        }
    }

    final void handleBuildAction() {

        if (game.unitClass[game.selectedIndex] == 2) {
            game.chosenOption[game.selectedIndex] = game.pairOptions[game.optionIndex[game.selectedIndex]];
        } else if (game.unitClass[game.selectedIndex] == 3) {
            game.chosenOption[game.selectedIndex] = game.pathY[game.optionIndex[game.selectedIndex]];
        }

        if (actionType <= 2) {
            if (game.bars[game.selectedIndex] > 1) {
                // This changes game.rankLevel itself, so the increment carries over to later
                // selections.
                game.rankLevel++;
            }
            game.barMode[game.selectedIndex] = game.rankLevel;
            game.currentState = 0;
            game.selectedIndex = 0;
            if (game.activeGroup != (byte) 0x00 || game.selectedUnit != (byte) 0x00) {
                game.currentState = 3;
            }
        } else if (actionType == 3) {
            game.currentState = 0;
            // barMode must be written before selectedIndex is reset, or slot 0 would be written
            // instead.
            game.barMode[game.selectedIndex] = 0;
            game.selectedIndex = 0;
            if (game.activeGroup != (byte) 0x00 || game.selectedUnit != (byte) 0x00) {
                game.currentState = 3;
            }
        } else if (actionType == 4) {
            actionTarget = game.chosenOption[game.selectedIndex];
            if (actionTarget == 0) {
                detailIndex = 28;
            } else if (actionTarget == 1) {
                detailIndex = 29;
            } else if (actionTarget == 2) {
                detailIndex = 30;
            } else if (actionTarget == 3) {
                detailIndex = 31;
            } else if (actionTarget == 4) {
                detailIndex = 32;
            }

            runGameLoop((byte) 2, (byte) -2);
        }
    }

    final void processInput() {

        // A confirm (dragging or flash) takes priority over a pending cancel, and both flags are
        // cleared together.
        if (game.dragging != false || game.flash != false) {

            game.dragging = false;
            game.flash = false;

            if (game.currentState == 2) {
                handleMoveAction();
            } else if (game.currentState == 1) {
                handleBuildAction();
            }
        } else if (game.attackPending != false) {
            game.attackPending = false;

            if (game.currentState == 2) {
                game.currentState = 0;
                game.selectedIndex = 0;
                if (game.activeGroup != (byte) 0x00) {
                    game.currentState = 3;
                }
            } else if (game.currentState == 1) {
                game.currentState = 0;
                game.selectedIndex = 0;
                if (game.activeGroup != (byte) 0x00 || game.selectedUnit != (byte) 0x00) {
                    game.currentState = 3;
                }
            }
        }
    }

    // Searches a growing square around (originX, originY) for a free cell and places a new unit there
    final byte findPlacement(byte dir, byte rotation, byte bx, byte by, byte level, byte depth) {
        // zero all
        foundIndex = -1;
        keyTimer = 0;
        keyHold = 0;
        searchSize = 0;
        offsetX = 0;
        offsetY = 0;
        foundFree = false;
        cellCol = 0;
        cellRow = 0;

        // The arguments are copied to fields because prepareSearch and placeUnit read them from
        // there.
        side = dir;
        unitType = rotation;
        originX = bx;
        originY = by;
        ownerId = level;

        try {
            if (prepareSearch()) {
                // This loop has no exit condition. It ends only when placeUnit returns false
                // (placed or off the map) or when something throws. Each larger square rechecks
                // the cells of the smaller ones, and occupied cells just return true.
                for (searchSize = 1; ; searchSize++) {
                    for (offsetY = 0; offsetY < searchSize; offsetY++) {
                        for (offsetX = 0; offsetX < searchSize; offsetX++) {
                            if (side == 0) {
                                keyTimer = originX + offsetX;
                                keyHold = originY + offsetY;
                            } else if (side == 1) {
                                keyTimer = originX - offsetX;
                                keyHold = originY - offsetY;
                            }

                            // Offsets that fall off the map are mirrored to the other side of the
                            // origin. If both directions are off the map, placeUnit ends the
                            // search with -1.
                            if (keyTimer < 0) keyTimer = originX + offsetX;
                            if (keyHold < 0) keyHold = originY + offsetY;
                            if (keyTimer >= game.mapWidth) keyTimer = originX - offsetX;
                            if (keyHold >= game.mapHeight) keyHold = originY - offsetY;

                            if (!placeUnit()) return 0;
                        }
                    }
                }
            }

            return 0;

        } catch (Exception ignored) {
            foundIndex = -1;
            return foundIndex;
        } finally {

            // A return in finally overrides the try and catch returns, so this method always
            // returns foundIndex: the slot used, or -1.
            if (foundIndex > 0) {
                game.statCounts[side][0]++;
            }
            return foundIndex;
        }
    }

    // Pays the unit cost and finds a free unit slot for the current side
    final boolean prepareSearch() {
        if (side == 0) {
            foundIndex = 1;
        } else if (side == 1) {
            if (game.enemyStats[4] >= 50) {
                foundIndex = -1;
                return false;
            }
            // When done is set, the enemy neither needs nor pays the unit cost.
            if (!game.done) {
                if (game.enemyStats[0] < game.unitPrimaryCost[unitType]) {
                    foundIndex = -1;
                    return false;
                }
                if (game.enemyStats[1] < game.unitSecondaryCost[unitType]) {
                    foundIndex = -1;
                    return false;
                }
                game.enemyStats[0] -= game.unitPrimaryCost[unitType];
                game.enemyStats[1] -= game.unitSecondaryCost[unitType];
            }
            foundIndex = 51;
        }
        foundFree = false;
        // Scans 51 slots from the side's base: 1..51 for side 0, 51..101 for side 1. searchSize is
        // reused here as the counter, and findPlacement resets it to 1 afterwards.
        for (searchSize = foundIndex; searchSize <= foundIndex + 50; searchSize++) {
            if (game.activeFlag[searchSize] == 0) {
                foundFree = true;
                foundIndex = searchSize;
                break;
            }
        }
        if (!foundFree) {
            foundIndex = -1;
            return false;
        }
        return true;
    }

    // Returns false once the search is over: either the unit was placed or the cell is off the map
    final boolean placeUnit() {
        if (keyTimer >= 0 && keyTimer < game.mapWidth && keyHold >= 0 && keyHold < game.mapHeight) {
            if (game.cells[keyHold][keyTimer] == 0) {
                game.unitSerials[foundIndex] = game.nextSerial++;
                game.unitTypes[foundIndex] = unitType;
                game.tileXs[foundIndex] = (byte) keyTimer;
                game.tileYs[foundIndex] = (byte) keyHold;
                game.unitOwners[foundIndex] = ownerId;
                game.cells[keyHold][keyTimer] = foundIndex;
                // prepareSearch only takes slots whose activeFlag is 0, so this value marks the
                // slot as taken.
                game.activeFlag[foundIndex] = game.typeStartValues[unitType];
                game.unitStartValues[foundIndex] = game.activeFlag[foundIndex];
                game.age[foundIndex] = 0;
                game.unitEnabled[foundIndex] = 1;
                game.unitCooldown[foundIndex] = 0;
                game.unitOrders[foundIndex] = -3;
                // The random low byte 0..255 is reduced modulo the spread. For example, base 10
                // and spread 8 give 10..17. A spread of 0 throws, and findPlacement turns that
                // into -1.
                game.unitTimers[foundIndex] = (byte) (game.timerBase + (game.random.nextInt() & 0xff) % game.timerSpread[unitType]);
                game.unitFrames[foundIndex] = 1057;
                game.unitMoveX[foundIndex] = 0;
                game.unitMoveY[foundIndex] = 0;
                game.unitProgress[foundIndex] = 0;
                game.unitAttacking[foundIndex] = 0;
                game.unitDefending[foundIndex] = 0;
                game.unitVisible[foundIndex] = 1;
                game.unitSelected[foundIndex] = 0;
                game.unitWaiting[foundIndex] = 0;
                game.unitCarrying[foundIndex] = 0;
                game.unitTargets[foundIndex] = 0;
                game.unitTargetIds[foundIndex] = -1;
                game.unitPaths[foundIndex] = 0;
                // Grid buckets are 20 tiles wide. For example, tile 45 falls in bucket 2.
                cellCol = (byte) (game.tileXs[foundIndex] / 20);
                cellRow = (byte) (game.tileYs[foundIndex] / 20);
                game.addToGrid(foundIndex, cellCol, cellRow);
                game.cellX[foundIndex] = cellCol;
                game.cellY[foundIndex] = cellRow;
                if (side == 0) {
                    game.playerStats[4]++;
                    if (game.typeAnnounced[game.unitTypes[foundIndex]] != 0) {
                        message = labels[game.unitTypes[foundIndex] + 40];
                        firstFrame = true;
                        channelMask = 0;
                    }
                } else if (side == 1) {
                    game.enemyStats[4]++;
                }
                return false;
            }
            // The cell is occupied, so the search goes on.
            return true;
        }
        foundIndex = -1;
        return false;
    }

    final boolean removeUnit(byte unitId) {
        boolean removed = false;
        try {
            if (unitId != 0) {
                // The selection is dropped only when this unit is the one selected in state 3.
                if (game.selectedUnit == unitId && game.currentState == 3) {
                    game.selectedUnit = 0;
                    game.activeGroup = 0;
                    game.currentState = 0;
                }
                // The slot is set to -1, not 0, so prepareSearch does not pick it up again.
                game.activeFlag[unitId] = -1;
                game.age[unitId] = 0;
                removeLinkedEntry(unitId, 1, -1);
                game.removeFromGrid(unitId, game.cellX[unitId], game.cellY[unitId]);
                removed = true;
            }
        } catch (Exception ignored) {
        } catch (Throwable ignored) {
        }
        // Stays false if any step throws, even after activeFlag has already been changed.
        return removed;
    }

    final byte tryMove(byte type, byte abKind, int targetX, int targetY) {
        // Every build field is cleared first because checkTile and payCost read and write these
        // shared fields.
        placedIndex = 0;
        buildStep = 0;
        slotOffset = 0;
        cellValue = 0;
        blockX = 0;
        blockY = 0;
        countC = 0;
        countD = 0;
        cellX = 0;
        cellY = 0;
        kind = type;
        kind2 = abKind;
        tileX = targetX;
        tileY = targetY;

        try {
            // buildResult codes: 1 means still fine, 2 means funds fell short, 3 means the 50 cap
            // was hit or no slot was free, 4 means the tile is off the map or blocked, 5 means an
            // exception.
            game.buildResult = 1;

            if (tileX < 0 || tileY < 0 || tileX >= game.mapWidth || tileY >= game.mapHeight) {
                game.buildResult = 4;
                placedIndex = -1;
                return placedIndex;
            }

            if (!checkTile()) return placedIndex;
            if (game.buildResult != 1) return placedIndex;

            // placedIndex now holds the slot that checkTile chose. For kind2 19 and above no
            // checks run and it stays 0.
            game.slotBuildState[placedIndex] = 0;

            if (!tryPlaceUnit()) return placedIndex;

            game.costGrid[tileY][tileX] = abKind;
            markTemplateCells();
            addUnit();
        } catch (Exception ignored) {
            game.buildResult = 5;
            placedIndex = -1;
        } catch (Throwable ignored) {
        }
        return placedIndex;
    }

    final boolean checkTile() {
        // Kinds 19 and above skip the occupancy check, the cost, the slot search and the shape
        // check.
        if (kind2 < 19) {
            // An occupied cell is still allowed for kinds 5 and 15 on costGrid 19, and for any
            // kind on costGrid 35 or 36.
            if (game.cells[tileY][tileX] != 0
                    && !(kind2 == 5 && game.costGrid[tileY][tileX] == 19)
                    && !(kind2 == 15 && game.costGrid[tileY][tileX] == 19)
                    && game.costGrid[tileY][tileX] != 35
                    && game.costGrid[tileY][tileX] != 36) {
                game.buildResult = 4;
                placedIndex = -1;
                return false;
            }
            // The cost is deducted before the slot search and the shape check below.
            if (!payCost()) return false;
            slotOffset = 0;
            // Starting from the side's base (1 or 51), at most 50 slots are tried.
            while (game.slotStatus[placedIndex + slotOffset] != 0) {
                slotOffset++;
                if (slotOffset >= 50) {
                    game.buildResult = 3;
                    placedIndex = -1;
                    return false;
                }
            }
            placedIndex += slotOffset;
            // Kinds 5 and 15 on costGrid 19 skip the shape check. The call with false gates the
            // call with true.
            if (kind2 != 5 && kind2 != 15 || game.costGrid[tileY][tileX] != 19) {
                if (!game.fitShape(kind2, (short) tileX, (short) tileY, false)) {
                    game.buildResult = 4;
                    placedIndex = -1;
                    return false;
                }
                game.fitShape(kind2, (short) tileX, (short) tileY, true);
            } else return true;
        }
        return true;
    }

    final boolean payCost() {
        if (kind == 0) {
            if (game.playerStats[5] >= 50) {
                game.buildResult = 3;
                placedIndex = -1;
                return false;
            }
            // When done is set, the funds check is skipped but the cost is still subtracted, so
            // the stats can go below zero.
            if ((game.playerStats[0] < game.hitPoints[kind2] || game.playerStats[1] < game.armorLabels[kind2]) && !game.done) {
                game.buildResult = 2;
                placedIndex = -1;
                return false;
            }
            game.playerStats[0] -= game.hitPoints[kind2];
            game.playerStats[1] -= game.armorLabels[kind2];
            // Side 0 slots start at 1 and side 1 slots at 51. Any other kind leaves placedIndex at
            // 0.
            placedIndex = 1;
        } else if (kind == 1) {
            if (game.enemyStats[5] >= 50) {
                game.buildResult = 3;
                placedIndex = -1;
                return false;
            }
            if ((game.enemyStats[0] < game.hitPoints[kind2] || game.enemyStats[1] < game.armorLabels[kind2]) && !game.done) {
                game.buildResult = 2;
                placedIndex = -1;
                return false;
            }
            game.enemyStats[0] -= game.hitPoints[kind2];
            game.enemyStats[1] -= game.armorLabels[kind2];
            placedIndex = 51;
        }
        return true;
    }
}
