import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {

    GameScreen game;

    short[] columnX;
    byte[] byteBuffer;

    boolean needsRedraw = true;
    // Set whenever a new message is shown
    boolean messageChanged = true;
    // Message currently displayed
    String  message    = "";
    byte messageTick;
    Graphics bufferGraphics;
    // Reused buffer for building messages
    final StringBuffer quickStrBuf = new StringBuffer(300);

    // Game message strings
    String[] texts = new String[98];
    byte backState;

    final byte[] codeTable = {93,0, 92,2, 93,93, 94,1, 1,92, 92,3, 3,90, 91,91};

    byte[]  charH;
    short[] backSrcW;
    short[] backSrcH;
    byte[]  unitList;
    byte direction;
    byte[]  targetList;
    byte difficulty = 0;
    byte[]  rangeList;
    byte[]  powerList;
    byte[]  movRanges;
    byte[]  useFlag   = {0,1,3,4,5,6,7};
    byte[]  exchangeItems = {0,0,0};
    byte[]  exchangeSaved  = {0,0,0};
    byte vald;
    byte valx;
    byte valy;
    byte maxj;
    byte maxi;
    byte evalCount;

    // Slot of the unit being placed
    byte unitSlot = 0;
    byte placedObject;
    byte markerIndex;
    byte occupantId;
    int blockX;
    int blockY;
    int scanRow = 0;
    int scanIndex = 0;
    int markCol = 0;
    int markRow = 0;
    // Owner (0 = player, 1 = enemy) and type of the unit being placed
    byte ownerSide;
    byte placeType;
    // Tile position of the unit being placed
    int tileX;
    int tileY;

    // State of the unit being removed
    byte removedOwner;
    byte removedType;
    int removeRow;
    int removeCol;
    int listPos = 0;
    int removeBlockX = 0;
    int removeBlockY = 0;
    byte removedSlot;

    // Loop indices used by the level loading routines
    int slotIndex;
    int colIndex;
    int rowIndex;

    // Run data read from the level files
    byte runCount;
    byte runColumn;
    short runValue;
    int runIndex;
    int readRow;

    // Decoded map tile
    byte tileOwner;
    byte tileType;
    int cellColumn;
    int cellRow;
    byte occupant = 0;
    byte tileCode;
    byte tileVariant;

    // Places the object of the selected unit type, or a marker for type 19.
    final boolean tryPlaceUnit() {
        if (placeType < 19) {
            if (game.bonusTable[placeType] != 0) {
                game.unitVariant[unitSlot] = 0;
                // On failure the whole placement is abandoned: gameMode becomes 3 and unitSlot -1
                // so later steps can tell.
                placedObject = findPlacement(ownerSide, game.bonusTable[placeType], (byte) tileX, (byte) tileY, (byte) 1, unitSlot);
                if (placedObject == -1) {
                    game.gameMode = 3;
                    unitSlot = -1;
                    return false;
                }
                game.unitObject[unitSlot] = placedObject;
                game.objectOffsets[placedObject] = -2;
                game.hillFlags[placedObject] = -1;
            }
        } else if (placeType == 19) {
            markerIndex = 0;
            // A zero markerX marks a free marker entry, so the first zero entry is taken.
            while (game.markerX[markerIndex] != 0) {
                markerIndex++;
            }
            game.markerX[markerIndex] = (byte) tileX;
            game.markerY[markerIndex] = (byte) tileY;
        }
        return true;
    }

    // Stamps the shape of the placed unit type into game.cells.
    final void markTemplateCells() {
        scanRow = 0;
        while (scanRow < game.typeHeight[placeType]) {
            scanIndex = 0;
            while (scanIndex < game.typeWidth[placeType]) {
                markCol = tileX - game.anchorX[placeType] + scanIndex;
                markRow = tileY - game.anchorY[placeType] + scanRow;
                // Only the upper edges are checked. The anchor offset is subtracted from the tile
                // position to get the footprint's top-left corner.
                if (markCol < game.mapWidth && markRow < game.mapHeight && game.cubeTable[placeType][scanRow][scanIndex] == 1) {
                    if (placeType < 19) {
                        // Unit footprints store the negated slot. Type 19 and above store -101, so
                        // positive values are occupants to remove first.
                        game.cells[markRow][markCol] = (byte) -unitSlot;
                        // Non-zero codes in the footprint that differ from the anchor cell's code
                        // are cleared. Equal codes and zero stay.
                        if (game.costGrid[markRow][markCol] != game.costGrid[tileY][tileX]
                                && game.costGrid[markRow][markCol] > 0) {
                            game.costGrid[markRow][markCol] = 0;
                        }
                    } else {
                        // Remove any unit already occupying the cell
                        occupantId = game.cells[markRow][markCol];
                        if (occupantId > 0) {
                            removeUnit(occupantId);
                        }
                        game.cells[markRow][markCol] = -101;
                    }
                }
                scanIndex++;
            }
            scanRow++;
        }
    }

    // Registers the placed unit in the unit arrays and in the list of its 20x20 block.
    final void addUnit() {
        if (placeType < 19) {
            // Post-increment gives each new unit the next creation number.
            game.unitOrder[unitSlot] = game.nextUnitOrder++;
            game.unitX[unitSlot] = (byte) tileX;
            game.unitY[unitSlot] = (byte) tileY;
            game.unitType[unitSlot] = placeType;
            game.unitOwner[unitSlot] = ownerSide;
            game.unitAttack[unitSlot] = game.attackTable[placeType];
            game.barMode[unitSlot] = -1;
            game.bars[unitSlot] = 1;
            game.unitStep[unitSlot] = 0;
            // Player units use list slots from 0, enemy units from 50
            if (ownerSide == 0) {
                scanIndex = 0;
            } else {
                scanIndex = 50;
            }
            // Units are listed per 20x20 tile block, e.g. tile (45,12) is block (2,0).
            blockX = tileX / 20;
            blockY = tileY / 20;
            // Takes the first zero entry of the owner's half of the block list. Zero means free.
            while (true) {
                if (game.dirTables[blockY][blockX][scanIndex] == 0) {
                    game.dirTables[blockY][blockX][scanIndex] = unitSlot;
                    game.unitBlockX[unitSlot] = (byte) blockX;
                    game.unitBlockY[unitSlot] = (byte) blockY;
                    return;
                }
                scanIndex++;
            }
        }
    }

    final void removeUnit2(byte slot) {
        removedOwner = 0;
        removedType = 0;
        removeRow = 0;
        removeCol = 0;
        listPos = 0;
        removeBlockX = 0;
        removeBlockY = 0;
        this.removedSlot = slot;
        // Any exception ends the removal at that point and is discarded, so earlier steps stay
        // applied.
        try {
            // Slots up to 50 belong to the player
            if (removedSlot <= 50) {
                removedOwner = 0;
            } else {
                removedOwner = 1;
            }
            // The type is captured here because restoreAdjacentCells zeroes unitType[removedSlot]
            // before it reads the type again.
            removedType = game.unitType[removedSlot];
            game.costGrid[game.unitY[removedSlot]][game.unitX[removedSlot]] = 0;
            removeRow = 0;
            while (removeRow < game.typeHeight[removedType]) {
                removeCol = 0;
                while (removeCol < game.typeWidth[removedType]) {
                    if (game.cubeTable[removedType][removeRow][removeCol] == 1) {
                        game.cells[game.unitY[removedSlot] - game.anchorY[removedType] + removeRow]
                                [game.unitX[removedSlot] - game.anchorX[removedType] + removeCol] = 0;
                    }
                    removeCol++;
                }
                removeRow++;
            }
            removeBlockX = game.unitBlockX[removedSlot];
            removeBlockY = game.unitBlockY[removedSlot];
            // Order matters. removeUnitCounts sets listPos to 0 or 50 before removeFromBlockList
            // searches from it. It also reads unitType, which restoreAdjacentCells then clears.
            removeUnitCounts();
            removeFromBlockList();
            restoreAdjacentCells();
        } catch (Exception ex) { }
    }

    // Updates the statistics when a unit is removed.
    final void removeUnitCounts() {
        // Only units with barMode >= 0 were counted, so only they are uncounted. Otherwise listPos
        // keeps the 0 set in removeUnit2.
        if (game.barMode[removedSlot] >= 0) {
            // Same split as in removeUnit2: slots up to 50 are player slots. Types 5/6 and 15/16
            // mirror the counts added in updateUnitCounts.
            if (removedSlot <= 50) {
                game.playerStats[5]--;
                if (game.unitType[removedSlot] == 5) {
                    game.playerStats[2]--;
                } else if (game.unitType[removedSlot] == 6) {
                    game.playerStats[3]--;
                }
                listPos = 0;
                // Reuses the shared buffer. Deleting 300 characters clears it, since it was
                // created with that capacity.
                quickStrBuf.delete(0, 300);
                message = quickStrBuf
                    .append(texts[60 + game.unitType[removedSlot]])
                    .append(texts[33])
                    .append(texts[68])
                    .toString();
                messageChanged = true;
                messageTick = 0;
                game.statCounts[1][3]++;
                return;
            }
            game.enemyStats[5]--;
            if (game.unitType[removedSlot] == 15) {
                game.enemyStats[2]--;
            } else if (game.unitType[removedSlot] == 16) {
                game.enemyStats[3]--;
            }
            listPos = 50;
            game.statCounts[0][3]++;
        }
    }

    // Removes the unit from its block list, shifting the following entries left.
    final void removeFromBlockList() {
        // A block list is terminated by zero. Later entries shift left over the removed one until
        // a zero has been copied, e.g. [4,7,9,0] without 7 becomes [4,9,0]. The search runs upward
        // from listPos without a bound of its own.
        while (true) {
            if (game.dirTables[removeBlockY][removeBlockX][listPos] == removedSlot) {
                do {
                    game.dirTables[removeBlockY][removeBlockX][listPos] = game.dirTables[removeBlockY][removeBlockX][listPos + 1];
                    listPos++;
                    if (listPos > 102) {
                        return;
                    }
                } while (game.dirTables[removeBlockY][removeBlockX][listPos] != 0);
                return;
            }
            listPos++;
        }
    }

    // Clears the unit's slot and places the tiles that remain behind it.
    final void restoreAdjacentCells() {
        game.unitObject[removedSlot] = 0;
        game.unitAttack[removedSlot] = 0;
        game.unitType[removedSlot] = 0;
        game.barMode[removedSlot] = -1;
        // Types 5 and 15 leave types 19 and 20 behind. Type 20 goes typeWidth[20] columns to the
        // left. Other types leave 35 at the unit tile if at least 2 wide, and 36 two rows above
        // the footprint bottom if at least 3 high. E.g. unitY 10, anchorY 1, height 4 gives row 10
        // - 1 + 2 = 11.
        if (removedType != 5 && removedType != 15) {
            if (game.typeWidth[removedType] >= 2) {
                tryMove(removedOwner, (byte) 35, game.unitX[removedSlot], game.unitY[removedSlot]);
            }
            if (game.typeHeight[removedType] >= 3) {
                tryMove(removedOwner, (byte) 36,
                        game.unitX[removedSlot],
                        game.unitY[removedSlot] - game.anchorY[removedType] + (game.typeHeight[removedType] - 2));
            }
            return;
        }
        tryMove(removedOwner, (byte) 19, game.unitX[removedSlot], game.unitY[removedSlot]);
        tryMove(removedOwner, (byte) 20,
                game.unitX[removedSlot] - game.typeWidth[20],
                game.unitY[removedSlot]);
    }

    // Removes the entry from the first team group that holds it, skipping skipTeam.
    final boolean removeLinkedEntry(int slot, int extraTeams, int skipTeam) {
        boolean found = false;
        try {
            // Positions past levelIndexes.length all visit team 4, extraTeams times. The first
            // group holding the slot is compacted, its last entry is zeroed, and the search stops.
            for (int teamPos = 0; teamPos < game.levelIndexes.length + extraTeams; teamPos++) {
                byte team;
                if (teamPos < game.levelIndexes.length) {
                    team = game.levelIndexes[teamPos];
                } else {
                    team = 4;
                }
                if (team != skipTeam) {
                    int member = 0;
                    while (member < 20) {
                        if (game.groups[team][member] == slot) {
                            found = true;
                            while (member < 20) {
                                if (member < 19) {
                                    game.groups[team][member] = game.groups[team][member + 1];
                                } else {
                                    game.groups[team][member] = 0;
                                }
                                member++;
                            }
                            // Emptying the active group clears the selection, and state 3 falls
                            // back to 0.
                            if (game.groups[team][0] == 0 && game.activeGroup == game.linkedIds[slot]) {
                                if (game.currentState == 3) {
                                    game.currentState = 0;
                                }
                                game.activeGroup = 0;
                            }
                            game.linkedIds[slot] = 0;
                            return found;
                        }
                        member++;
                    }
                }
            }
        }
        catch (Exception ex) { }
        return found;
    }

    // Loads the given level: resets state, reads the level files and places the units.
    final void loadLevel(byte level) {
        slotIndex = 0;
        colIndex = 0;
        rowIndex = 0;
        runCount = 0;
        runColumn = 0;
        runValue = 0;
        runIndex = 0;
        readRow = 0;
        tileOwner = 0;
        tileType = 0;
        cellColumn = 0;
        cellRow = 0;
        occupant = 0;
        tileCode = 0;
        tileVariant = 0;
        try {
            game.currentLevel = level;
            // resetState2 must zero the grids before the files are read, because the files list
            // only non-zero cells.
            resetState2();
            clearTileArrays();
            clearUnitArrays();
            loadGroundData();
            loadMap();
            // Block counts come from the map file's size, read last, e.g. a 60x40 map gives 3x2
            // blocks.
            game.mapBlocksX = (byte)(game.mapWidth / 20);
            game.mapBlocksY = (byte)(game.mapHeight / 20);
            game.done = true;
            scanMapTiles();
            // difficulty and direction are only reset for a new game. A loaded game keeps its
            // values.
            if (!game.loaded) {
                difficulty = game.selectedRow;
                direction = 0;
            }
            resetForLevel();
            if (!game.loaded) {
                applyUnitAttacks();
            }
            game.done = false;
            // Scrolls up until the cursor plus half the visible grid lies inside the map.
            while (game.originY + game.cursorY2 + game.gridHeight / 2 >= game.mapHeight) {
                game.originY--;
            }
            System.gc();
        } catch (Exception ex) { }
    }

    // Resets the view, selection and map grids for a new level.
    final void resetState2() {
        // highestLevel only ever rises.
        if (game.highestLevel < game.currentLevel) {
            game.highestLevel = game.currentLevel;
        }
        game.originX = 0;
        game.originY = 0;
        game.dragging = -1;
        game.maxY = 0;
        game.frameCount = 0;
        game.keyState = 0;
        game.selectedUnit = 0;
        game.selectedIndex = 0;
        game.bonusHp = 0;
        game.activeGroup = 0;
        needsRedraw = true;
        message = texts[35];
        game.currentState = 0;
        game.previousState = 0;
        rowIndex = 0;
        while (rowIndex < game.cells.length) {
            colIndex = 0;
            while (colIndex < game.cells[0].length) {
                game.cells[rowIndex][colIndex] = 0;
                game.costGrid[rowIndex][colIndex] = 0;
                // mapTiles is only cleared when it can be reloaded or used, the same condition as
                // in loadGroundData.
                if (game.canFire || game.canDrag) {
                    game.mapTiles[rowIndex][colIndex] = 0;
                }
                colIndex++;
            }
            rowIndex++;
        }
        game.attackPending = false;
        game.flash = false;
        game.highlight = false;
        game.path = 5;
    }

    // Clears the per-object arrays.
    final void clearTileArrays() {
        slotIndex = 0;
        while (slotIndex < 102) {
            game.activeFlag[slotIndex] = 0;
            game.pathLength[slotIndex] = 0;
            game.attackTimer[slotIndex] = 0;
            game.age[slotIndex] = 0;
            game.packedPalette[slotIndex] = 0;
            game.cellX[slotIndex] = 0;
            game.cellY[slotIndex] = 0;
            game.tileFlags[slotIndex] = 0;
            game.inUse[slotIndex] = 0;
            game.costBuffer[slotIndex] = 0;
            game.colsA[slotIndex] = 0;
            game.spriteXs[slotIndex] = 0;
            game.spriteYs[slotIndex] = 0;
            game.colsB[slotIndex] = 0;
            game.atkBuffer[slotIndex] = 0;
            game.frameX[slotIndex] = 0;
            game.frameY[slotIndex] = 0;
            game.flagBuffer[slotIndex] = 0;
            game.levelBuffer[slotIndex] = 0;
            game.objectRefs[slotIndex] = 0;
            game.objectIds[slotIndex] = 0;
            game.actionParams[slotIndex] = 0;
            game.pathLength[slotIndex] = 0;
            game.objectFlags[slotIndex] = 0;
            game.hillFlags[slotIndex] = 0;
            game.objectOffsets[slotIndex] = 0;
            game.lastUpdate[slotIndex] = 0;
            rowIndex = 0;
            while (rowIndex < 6) {
                colIndex = 0;
                while (colIndex < 6) {
                    game.dirMoves[rowIndex][colIndex][slotIndex] = 0;
                    colIndex++;
                }
                rowIndex++;
            }
            slotIndex++;
        }
    }

    // Clears the unit arrays, statistics, groups and markers.
    final void clearUnitArrays() {
        slotIndex = 0;
        // Unit arrays hold 101 slots, object arrays 102. barMode -1 marks a unit as not counted.
        while (slotIndex < 101) {
            game.unitAttack[slotIndex] = 0;
            game.unitType[slotIndex] = 0;
            game.unitOrder[slotIndex] = 0;
            game.unitX[slotIndex] = 0;
            game.unitY[slotIndex] = 0;
            game.unitType[slotIndex] = 0;
            game.unitOwner[slotIndex] = 0;
            game.barMode[slotIndex] = -1;
            game.bars[slotIndex] = 1;
            game.unitStep[slotIndex] = 0;
            game.unitObject[slotIndex] = 0;
            rowIndex = 0;
            while (rowIndex < 6) {
                colIndex = 0;
                while (colIndex < 6) {
                    game.dirMoves[rowIndex][colIndex][slotIndex] = 0;
                    colIndex++;
                }
                rowIndex++;
            }
            slotIndex++;
        }
        rowIndex = 0;
        while (rowIndex < game.statCounts.length) {
            colIndex = 0;
            while (colIndex < game.statCounts[rowIndex].length) {
                game.statCounts[rowIndex][colIndex] = 0;
                colIndex++;
            }
            rowIndex++;
        }
        slotIndex = 0;
        while (slotIndex < 10) {
            colIndex = 0;
            while (colIndex < 20) {
                game.groups[slotIndex][colIndex] = 0;
                colIndex++;
            }
            slotIndex++;
        }
        game.attacking = false;
        game.actionPending = false;
        slotIndex = 0;
        while (slotIndex < game.playerStats.length) {
            game.playerStats[slotIndex] = 0;
            game.enemyStats[slotIndex] = 0;
            slotIndex++;
        }
        slotIndex = 0;
        while (slotIndex < game.markerX.length) {
            game.markerX[slotIndex] = 0;
            game.markerY[slotIndex] = 0;
            slotIndex++;
        }
    }

    // Reads the ground file of the level into game.mapTiles.
    // Format: width and height as shorts, then per row a count and (column, value) byte pairs.
    final void loadGroundData() throws Exception {
        System.gc();
        // The ground file is only read when canFire is set. mapWidth and mapHeight are then
        // overwritten by loadMap.
        if (game.canFire) {
            DataInputStream stream = new DataInputStream(
                getClass().getResourceAsStream("ground" + game.currentLevel + ".dat"));
            game.mapWidth  = stream.readShort();
            game.mapHeight = stream.readShort();
            readRow = 0;
            while (readRow < game.mapHeight) {
                // Each row record starts with a run count, then (column, value) byte pairs.
                // Columns not listed keep their zero.
                runCount = (byte)(stream.readByte() & 0xff);
                runIndex = 0;
                while (runIndex < runCount) {
                    runColumn = (byte)(stream.readByte() & 0xff);
                    runValue = (short)(stream.readByte() & 0xff);
                    if (game.canFire || game.canDrag) {
                        game.mapTiles[readRow][runColumn] = (byte) runValue;
                    }
                    runIndex++;
                }
                readRow++;
            }
            stream.close();
        }
    }

    // Reads the map file of the level into game.costGrid, in the same format as the ground file.
    final void loadMap() throws Exception {
        DataInputStream stream = new DataInputStream(
            getClass().getResourceAsStream("map" + game.currentLevel + ".dat"));
        game.mapWidth  = stream.readShort();
        game.mapHeight = stream.readShort();
        readRow = 0;
        while (readRow < game.mapHeight) {
            runCount = (byte)(stream.readByte() & 0xff);
            runIndex = 0;
            while (runIndex < runCount) {
                runColumn = (byte)(stream.readByte() & 0xff);
                runValue = (short)(stream.readByte() & 0xff);
                game.costGrid[readRow][runColumn] = (byte) runValue;
                runIndex++;
            }
            readRow++;
        }
        stream.close();
    }

    // Creates the objects and units described by the non-zero cells of game.costGrid.
    final void scanMapTiles() {
        rowIndex = 0;
        while (rowIndex < game.mapHeight) {
            colIndex = 0;
            while (colIndex < game.mapWidth) {
                if (game.costGrid[rowIndex][colIndex] != 0) {
                    tileCode = game.costGrid[rowIndex][colIndex];
                    decodeTile();
                    // A loaded game restores only types 19 and above from the map, and type 19
                    // only where the cell is still empty. Unit codes are erased from costGrid.
                    if (game.loaded) {
                        if (tileType >= 19) {
                            if (tileType != 19 || game.cells[rowIndex][colIndex] == 0) {
                                occupant = tryMove(tileOwner, tileType, cellColumn, cellRow);
                            }
                        } else {
                            game.costGrid[rowIndex][colIndex] = 0;
                        }
                    } else {
                        occupant = tryMove(tileOwner, tileType, cellColumn, cellRow);
                        // tryMove returns -1 when nothing could be placed, otherwise the new slot.
                        // barMode 0 marks the unit as counted.
                        if (occupant == -1) {
                            occupant = 0;
                        } else {
                            game.unitVariant[occupant] = tileVariant;
                            // Stores the variant as a negative mark: variant 0 → -1, 1 → -2, 2 →
                            // -3.
                            game.unitVariantMark[occupant] = (byte)(tileVariant * -1 - 1);
                            game.barMode[occupant] = 0;
                            updateUnitCounts();
                            occupant = 0;
                        }
                    }
                }
                colIndex++;
            }
            rowIndex++;
        }
    }

    // Splits a map code into variant (codes 200-206 and 207 and above), type and owner.
    final void decodeTile() {
        // Codes are read unsigned because a byte holds 200 as -56. Codes 200-206 become types
        // 11-17 with variant 1 (200 → 11, 206 → 17). Codes 207 and above become types 11 onward
        // with variant 2 (207 → 11). So both variant ranges map onto the enemy type range.
        if ((tileCode & 0xff) >= 200) {
            if ((tileCode & 0xff) < 207) {
                tileVariant = 1;
                tileCode = (byte)((tileCode & 0xff) - 189);
            } else {
                tileVariant = 2;
                tileCode = (byte)((tileCode & 0xff) - 196);
            }
        } else {
            tileVariant = 0;
        }
        // Types below 11 belong to the player
        if (tileCode < 11) {
            tileOwner = 0;
        } else {
            tileOwner = 1;
        }
        tileType = tileCode;
        cellColumn = colIndex;
        cellRow = rowIndex;
    }

    // Counts a unit created from the map in the statistics when game.gameMode is 1.
    final void updateUnitCounts() {
        // Units are only counted when gameMode is 1. Types 5/6 for the player and 15/16 for the
        // enemy also have their own counters.
        if (tileType < 19) {
            if (game.gameMode == 1) {
                if (tileOwner == 0) {
                    game.playerStats[5]++;
                    if (tileType == 5) {
                        game.playerStats[2]++;
                        return;
                    }
                    if (tileType == 6) {
                        game.playerStats[3]++;
                        return;
                    }
                } else if (tileOwner == 1) {
                    game.enemyStats[5]++;
                    if (tileType == 15) {
                        game.enemyStats[2]++;
                        return;
                    }
                    if (tileType == 16) {
                        game.enemyStats[3]++;
                    }
                }
            }
        }
    }
}
