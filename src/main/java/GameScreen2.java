public final class GameScreen2 {
    GameScreen game;
    byte phase;
    byte lastKey2;
    byte cursor2;
    final byte[] slotTypes = {1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3};
    final byte[] levelOffsets = {0, 1, 0, 0, 126, 2, 125};
    final byte[] levelFlags = {0, 1, 0, 0, 0, 0, 0};
    final byte[] levelCounts = {2, 1, 1, 1, 1, 0, 0};
    final byte[] levelLimits = {2, 1, 1, 127, 127, 127, 127};
    final byte[] levelSteps = {2, 10, 1, 10, 10, 1, 11};
    byte waveIndex;
    byte waveCount;
    byte waveTimer;
    byte waveState;
    byte[] queueTypes;
    byte[] queueCounts;
    byte[] queueDelays;
    byte[] queueOwners;
    byte[] queueFlags;
    byte[] rallyX;
    byte[] rallyY;
    byte[] rallyOwners;
    byte[] rallyTimers;
    byte[] rallyFlags;
    byte[] actionMap = {10, 11, 12, 0, 0, 0, 13, 14, 0, 0, 0, 0, 0, 0, 0, 0};
    byte difficulty = 0;
    final byte[] difficultyDelays = {18, 14, 10};
    byte[] buildTryCounts = {0, 0, 0};
    byte[] buildUseCounts = {0, 0, 0};
    byte[] squadTemplates = {-1, -1, -1};
    byte[] retryCounters = {0, 0, 0};
    byte[] homeCellX = {-1, -1, -1};
    byte[] homeCellY = {-1, -1, -1};
    byte[] builtCounts = {0, 0, 0};
    byte[] buildUseLimits = {-1, -1, -1};
    byte[] scriptIndices = {0, 0, 0};
    byte[] scriptSteps = {0, 0, 0};
    /**
     * A timer at 2147000000 never passes a frameCount check while frameCount stays below it. The
     * value leaves room under Integer.MAX_VALUE for adding a delay.
     */
    int[] nextScriptFrames = {2147000000, 2147000000, 2147000000};
    int[] squadIntervals = {2147000000, 2147000000, 2147000000};
    int[] nextSquadFrames = {2147000000, 2147000000, 2147000000};
    boolean[] squadRequested = {false, false, false};
    byte[] squadStates;
    byte[] squadOwners;
    byte[] squadSizes;
    byte[] targetCellX;
    byte[] targetCellY;
    byte[] approachCellX;
    byte[] approachCellY;
    int[] arrivalFrames;
    int[] rescanFrames;
    byte[] memberX;
    byte[] memberY;
    byte[] memberTargets;
    byte[] memberTargetSerials;
    byte[] memberCounts;
    byte[] memberOrdered;
    byte scriptBase;
    byte scriptRange;
    final byte[][] scripts = new byte[9][];
    byte[][] scanOrderX = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
    byte[][] scanOrderY = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
    final byte[][] neighborDx = {{0, 1, 1, 1, 0, -1, -1, -1}, {0, -1, -1, -1, 0, 1, 1, 1}};
    final byte[][] neighborDy = {{-1, -1, 0, 1, 1, 1, 0, -1}, {-1, -1, 0, 1, 1, 1, 0, 1}};
    final byte[][] neighborBits = {{1, 2, 4, 8, 16, 32, 64, -128}, {1, -128, 64, 32, 16, 8, 4, 2}};
    final byte[][] passMaps = new byte[6][];
    int slot;
    int loopIndex;
    int innerIndex;
    int stepOffset;
    int stepCount;
    int count;
    int base;
    int value;
    int serial;
    int randomIndex;
    byte stepUnitType;
    byte stepCommand;
    byte stepDelay;
    byte row;
    int distance;
    int bestDistance;
    int originX;
    int originY;
    int candidateX;
    int candidateY;
    int fallbackDistance;
    int fallbackX;
    int fallbackY;
    boolean[] retargeted = {false, false, false};
    int deltaX;
    int deltaY;
    byte[] waypointX = {0, 0, 0};
    byte[] waypointY = {0, 0, 0};
    byte refreshIndex;
    int refreshSlot;
    boolean refreshed;
    byte orderIndex;
    int orderSlot;
    boolean ordersPending;
    byte searchOwner;
    byte searchTag;
    byte resultCode;
    byte searchType;
    int searchIndex;
    boolean matchAnyTag;
    byte cellX;
    byte cellY;
    byte primaryHits;
    byte secondaryHits;
    byte jitterPercent;
    int jitterValue;
    byte holdState;
    byte holdTimer;

    final void checkBuildLimit() {
        if (stepCommand == GameScreen.actionCodes[1]) {
            // With the initial limit of -1, every request is refused until a limit is set.
            if (buildUseCounts[slot] < buildUseLimits[slot]) {
                count = buildTryCounts[slot];
            } else {
                resultCode = 1;
            }
            // The use count rises even when a request is refused. As a byte it wraps to -128 after
            // 127.
            buildUseCounts[slot]++;
        }
    }

    final void tryPlaceUnit() {
        loopIndex = 0;
        while (loopIndex < count) {
            int x;
            int y;
            if (stepCommand == GameScreen.actionCodes[1]) {
                // only spots inside the player's home cell are tried
                if (game.spotX[loopIndex] / 20 != homeCellX[slot]
                        || game.spotY[loopIndex] / 20 != homeCellY[slot]) {
                    loopIndex++;
                    continue;
                }
                x = game.spotX[loopIndex];
                y = game.spotY[loopIndex];
            } else {
                // The mask keeps the value in 0..127 so the modulo is never negative. count must
                // be positive here.
                randomIndex = (game.random.nextInt() & 0x7f) % count;
                if (stepCommand == GameScreen.actionCodes[5] || stepCommand == GameScreen.actionCodes[6]) {
                    // Commands actionCodes[5] and [6] read the offset tables from index 35 on.
                    randomIndex += 35;
                }
                x = base + spawnOffsetsX[randomIndex];
                y = value + spawnOffsetsY[randomIndex];
            }
            byte placed = placeUnit((byte) 1, stepCommand, x, y);
            // Result 1 places the building and tags it with this owner's running build number.
            // Results 2 and 3 stop the attempt; any other result tries the next spot.
            if (game.placeResult == 1) {
                retryCounters[slot] = 0;
                game.buildingOwner[placed] = (byte) slot;
                game.buildingTag[placed] = builtCounts[slot];
                builtCounts[slot]++;
                return;
            }
            if (game.placeResult == 3) {
                return;
            }
            if (game.placeResult == 2) {
                return;
            }
            loopIndex++;
        }
    }

    final void runScriptStep() {
        // each script entry is a triple: unit type, command, delay
        stepCount = scripts[scriptIndices[slot]].length / 3;
        // scriptSteps counts triples, so step 2 starts at byte 6.
        stepOffset = scriptSteps[slot] * 3;
        stepUnitType = scripts[scriptIndices[slot]][stepOffset];
        stepCommand = scripts[scriptIndices[slot]][stepOffset + 1];
        stepDelay = scripts[scriptIndices[slot]][stepOffset + 2];
        assignFactoryOrder();
        jitterPercent = 20;
        // The base delay is the step delay times the difficulty factor, e.g. 5 × 18 = 90 frames at
        // difficulty 0, before applyJitter adjusts jitterValue.
        jitterValue = stepDelay * difficultyDelays[difficulty];
        applyJitter();
        nextScriptFrames[slot] = game.frameCount + jitterValue;
        scriptSteps[slot]++;
        if (scriptSteps[slot] >= stepCount) {
            scriptSteps[slot] = 0;
            // A value of 0..15 modulo scriptRange picks the next script from scriptBase upward.
            // scriptRange must be at least 1, and with a range above 16 the upper scripts are
            // never picked.
            scriptIndices[slot] = (byte) (scriptBase + (game.random.nextInt() & 0xf) % scriptRange);
        }
    }

    /**
     * Hands the current step to the first living building in state 1 with the matching factory
     * type, owned by this slot and without an order. If there is none, the step is dropped while
     * the script still advances.
     */
    final void assignFactoryOrder() {
        if (stepUnitType != GameScreen.unitTypeCodes[0] && stepUnitType != GameScreen.unitTypeCodes[1]) {
            count = GameScreen.actionCodes[4];
        } else {
            count = GameScreen.actionCodes[3];
        }
        loopIndex = 51;
        while (loopIndex < 101) {
            if (game.buildingType[loopIndex] == count && game.buildingHealth[loopIndex] != 0
                    && game.buildingState[loopIndex] == 1 && game.buildingOwner[loopIndex] == slot
                    && game.buildingOrder[loopIndex] == 0) {
                game.buildingOrder[loopIndex] = stepCommand;
                game.buildingOrderType[loopIndex] = stepUnitType;
                return;
            }
            loopIndex++;
        }
    }

    final void launchSquads() {
        slot = 0;
        while (slot < 3) {
            // A one-shot request launches even without a template. The new squad takes the first
            // free entry of ten; if all are busy, the timer is still reset.
            if ((squadTemplates[slot] != -1 || squadRequested[slot]) && nextSquadFrames[slot] < game.frameCount) {
                loopIndex = 0;
                while (loopIndex < 10) {
                    if (squadStates[loopIndex] == 0) {
                        squadStates[loopIndex] = 1;
                        squadOwners[loopIndex] = (byte) slot;
                        break;
                    }
                    loopIndex++;
                }
                if (squadRequested[slot]) {
                    squadRequested[slot] = false;
                    // A requested launch does not repeat; the timer goes back to the idle value.
                    nextSquadFrames[slot] = 2147000000;
                } else {
                    jitterPercent = 20;
                    jitterValue = squadIntervals[slot] * difficultyDelays[difficulty];
                    applyJitter();
                    nextSquadFrames[slot] = game.frameCount + jitterValue;
                }
            }
            slot++;
        }
    }

    final void formSquad() {
        row = 0;
        count = 0;
        base = slot * 3;
        loopIndex = 0;
        while (loopIndex < 3) {
            memberX[loopIndex] = -1;
            memberY[loopIndex] = -1;
            memberTargets[loopIndex] = 0;
            memberTargetSerials[loopIndex] = 0;
            loopIndex++;
        }
        squadSizes[slot] = 0;
        collectSquadMembers();
        if (squadSizes[slot] > 0) {
            squadStates[slot] = 2;
            return;
        }
        squadStates[slot] = 0;
    }

    /**
     * Takes living units from indices 51..100 that belong to the squad owner, have no squad and no
     * order, and are not of types unitTypeCodes[5] or [6]. Every three units move on to the next
     * member slot, and after nine the slots wrap back to the first.
     */
    final void collectSquadMembers() {
        loopIndex = 51;
        while (loopIndex <= 100) {
            if (game.unitHealth[loopIndex] > 0 && game.unitOwner[loopIndex] == squadOwners[slot]
                    && game.unitSquadSlot[loopIndex] == -1) {
                if (game.unitOrder[loopIndex] == 0
                        && game.unitType[loopIndex] != GameScreen.unitTypeCodes[5]
                        && game.unitType[loopIndex] != GameScreen.unitTypeCodes[6]) {
                    squadSizes[slot]++;
                    value = base + row;
                    game.unitSquadSlot[loopIndex] = (byte) value;
                    // A member slot keeps the position of the last unit put in it.
                    memberX[value] = game.unitX[loopIndex];
                    memberY[value] = game.unitY[loopIndex];
                    // up to three units share one member slot
                    count++;
                    if (count >= 3) {
                        count = 0;
                        row++;
                        if (row >= 3) {
                            row = 0;
                        }
                    }
                }
            }
            loopIndex++;
        }
    }

    final void chooseSquadTarget() {
        originX = -1;
        originY = -1;
        loopIndex = 0;
        while (loopIndex < 3) {
            // The origin is the first member slot with a position, converted to 20-unit cells.
            if (memberX[slot * 3 + loopIndex] == -1) {
                loopIndex++;
                continue;
            }
            originX = memberX[slot * 3 + loopIndex] / 20;
            originY = memberY[slot * 3 + loopIndex] / 20;
            break;
        }
        if (originX != -1 && originY != -1) {
            // Each draw is 0 or 1 and picks a forward or reverse scan row. count also selects the
            // neighbour table row in findApproachCell, so neither may change before that call.
            count = (game.random.nextInt() & 0xf) % 2;
            base = (game.random.nextInt() & 0xf) % 2;
            findTargetCell();
            findApproachCell();
            sendSquadToApproach();
            squadStates[slot] = 3;
            return;
        }
        squadStates[slot] = 0;
    }

    final void findTargetCell() {
        bestDistance = 1000000;
        fallbackDistance = 1000000;
        targetCellX[slot] = -1;
        targetCellY[slot] = -1;
        fallbackX = -1;
        fallbackY = -1;
        loopIndex = 0;
        while (loopIndex < 6) {
            innerIndex = 0;
            while (innerIndex < 6) {
                cellX = scanOrderX[count][loopIndex];
                cellY = scanOrderY[base][innerIndex];
                evaluateCell();
                innerIndex++;
            }
            loopIndex++;
        }
        // This groups as "no primary target" or "a 1 in 3 draw with a fallback present". Of the
        // values 0..15, the six values 0, 3, 6, 9, 12 and 15 hit. When neither kind is found, both
        // target coordinates end at -1.
        if (targetCellX[slot] == -1 || (game.random.nextInt() & 0xf) % 3 == 0 && fallbackX != -1) {
            targetCellX[slot] = (byte) fallbackX;
            targetCellY[slot] = (byte) fallbackY;
        }
    }

    final void evaluateCell() {
        // Cells outside the map are skipped, so the 6 by 6 scan also works on smaller maps.
        if (cellX < game.mapWidth && cellY < game.mapHeight) {
            scanCell();
            if (secondaryHits > 0 && distance < fallbackDistance) {
                fallbackDistance = distance;
                fallbackX = cellX;
                fallbackY = cellY;
            }
            if (primaryHits > 0) {
                distance = (cellX - originX) * (cellX - originX) + (cellY - originY) * (cellY - originY);
                // Strict less-than keeps the first cell found at a given distance, so the random
                // scan direction decides ties.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    targetCellX[slot] = cellX;
                    targetCellY[slot] = cellY;
                }
            }
        }
    }

    final void findApproachCell() {
        bestDistance = 1000000;
        // A target in the squad's own cell needs no approach cell.
        if (targetCellX[slot] == originX && targetCellY[slot] == originY) {
            approachCellX[slot] = (byte) originX;
            approachCellY[slot] = (byte) originY;
        } else {
            approachCellX[slot] = -1;
            approachCellY[slot] = -1;
            loopIndex = 0;
            while (loopIndex < 8) {
                candidateX = targetCellX[slot] + neighborDx[count][loopIndex];
                candidateY = targetCellY[slot] + neighborDy[count][loopIndex];
                evaluateApproachCell();
                loopIndex++;
            }
        }
        loopIndex = 0;
        while (loopIndex < 3) {
            // Each waypoint sits 6 to 13 units into its 20-unit cell, at a random spot away from
            // the cell edges.
            waypointX[loopIndex] = (byte) (approachCellX[slot] * 20 + 6 + ((game.random.nextInt() & 0xf) >> 1));
            waypointY[loopIndex] = (byte) (approachCellY[slot] * 20 + 6 + ((game.random.nextInt() & 0xf) >> 1));
            loopIndex++;
        }
    }

    final void evaluateApproachCell() {
        if (candidateX >= 0 && candidateX < game.mapWidth && candidateY >= 0 && candidateY < game.mapHeight
                && (passMaps[game.terrainSet][candidateY * game.mapWidth + candidateX]
                        & neighborBits[count][loopIndex]) != 0) {
            distance = (candidateX - originX) * (candidateX - originX)
                    + (candidateY - originY) * (candidateY - originY);
            if (distance < bestDistance) {
                bestDistance = distance;
                approachCellX[slot] = (byte) candidateX;
                approachCellY[slot] = (byte) candidateY;
            }
        }
    }

    final void sendSquadToApproach() {
        value = 0;
        loopIndex = 51;
        while (loopIndex <= 100) {
            count = slot * 3;
            if (game.unitHealth[loopIndex] > 0 && game.unitSquadSlot[loopIndex] >= count
                    && game.unitSquadSlot[loopIndex] < count + 3) {
                game.unitDestX[loopIndex] = waypointX[game.unitSquadSlot[loopIndex] - count];
                game.unitDestY[loopIndex] = waypointY[game.unitSquadSlot[loopIndex] - count];
                game.unitOrder[loopIndex] = 1;
                game.unitOrderChanged[loopIndex] = 1;
                // the slowest member decides the arrival time
                base = game.typeSpeed[game.unitType[loopIndex]];
                if (value < base) {
                    value = base;
                }
            }
            loopIndex++;
        }
        estimateArrival();
    }

    final void estimateArrival() {
        candidateX = (originX - approachCellX[slot]) * 17;
        candidateY = (originY - approachCellY[slot]) * 17;
        if (candidateX == 0 && candidateY == 0) {
            // This sets arrival one frame in the past, so the arrival check in updateSquadAttack
            // passes on its next call.
            arrivalFrames[slot] = game.frameCount - 1;
            return;
        }
        if (candidateX < 0) {
            candidateX = -candidateX;
        }
        if (candidateY < 0) {
            candidateY = -candidateY;
        }
        if (candidateX > candidateY) {
            count = candidateX;
        } else {
            count = candidateY;
        }
        // approximate distance without a square root
        base = (candidateX * candidateX + candidateY * candidateY) / count + (candidateX + candidateY) >> 1;
        // value holds the largest typeSpeed among the members, so a higher speed value stretches
        // the estimate. The +1 keeps a zero speed from making arrival immediate.
        arrivalFrames[slot] = game.frameCount + base * (value + 1);
    }

    final void updateSquadAttack() {
        if (arrivalFrames[slot] < game.frameCount) {
            count = slot * 3;
            // About every 200 frames, after jitter, all three member targets are cleared so
            // updateMemberTargets picks fresh ones.
            if (rescanFrames[slot] < game.frameCount) {
                jitterPercent = 40;
                jitterValue = 200;
                applyJitter();
                rescanFrames[slot] = game.frameCount + jitterValue;
                memberTargets[count] = 0;
                memberTargets[count + 1] = 0;
                memberTargets[count + 2] = 0;
            }
            cellX = targetCellX[slot];
            cellY = targetCellY[slot];
            scanCell();
            if (primaryHits > 0 || secondaryHits > 0) {
                updateMemberTargets();
                return;
            }
            // An empty target cell returns the squad to state 2, the state formSquad sets after
            // collecting members.
            squadStates[slot] = 2;
        }
    }

    final void updateMemberTargets() {
        loopIndex = 0;
        while (loopIndex < 3) {
            retargeted[loopIndex] = false;
            bestDistance = 1000000;
            // positive targets are units, negative ones are buildings
            if (memberTargets[count + loopIndex] > 0) {
                base = memberTargets[count + loopIndex];
                value = game.unitHealth[base];
                serial = game.unitSerial[base];
            } else {
                base = -memberTargets[count + loopIndex];
                value = game.buildingHealth[base];
                serial = game.buildingSerial[base];
            }
            // This reads as (a counted member with a dead target) or no target or a serial
            // mismatch. A changed serial means the index now holds a different object, so the old
            // target is dropped.
            if (memberCounts[count + loopIndex] > 0 && value <= 0 || base == 0
                    || serial != memberTargetSerials[count + loopIndex]) {
                retargeted[loopIndex] = true;
                memberTargets[loopIndex] = 0;
                memberTargetSerials[loopIndex] = 0;
                findNearestBuilding();
                findNearestUnit();
            }
            loopIndex++;
        }
        if (ordersPending) {
            issueMemberOrders();
        }
    }

    final void findNearestBuilding() {
        innerIndex = 0;
        while (innerIndex < 50) {
            base = game.cellBuildings[cellY][cellX][innerIndex];
            if (base == 0) {
                break;
            }
            if (game.buildingHealth[base] > 0) {
                candidateX = game.buildingX[base];
                candidateY = game.buildingY[base];
                deltaX = candidateX - memberX[count + loopIndex];
                deltaY = candidateY - memberY[count + loopIndex];
                distance = deltaX * deltaX + deltaY * deltaY;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    memberTargets[count + loopIndex] = (byte) -base;
                    memberTargetSerials[count + loopIndex] = game.buildingSerial[base];
                    memberOrdered[count + loopIndex] = 1;
                    ordersPending = true;
                }
            }
            innerIndex++;
        }
    }

    final void findNearestUnit() {
        // units must be clearly closer than a building to be preferred
        bestDistance += 140;
        // With the added 140, a unit wins when its squared distance is below the nearest
        // building's plus 140. A unit up to 140 squared units farther still replaces the building.
        innerIndex = 0;
        while (innerIndex < 50) {
            base = game.cellUnits[cellY][cellX][innerIndex];
            if (base == 0) {
                break;
            }
            if (game.unitHealth[base] > 0) {
                candidateX = game.unitX[base];
                candidateY = game.unitY[base];
                deltaX = candidateX - memberX[count + loopIndex];
                deltaY = candidateY - memberY[count + loopIndex];
                distance = deltaX * deltaX + deltaY * deltaY;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    memberTargets[count + loopIndex] = (byte) base;
                    memberTargetSerials[count + loopIndex] = game.unitSerial[base];
                    memberOrdered[count + loopIndex] = 1;
                    ordersPending = true;
                }
            }
            innerIndex++;
        }
    }

    final void alertUnitsNear(int x, int y, byte range, byte player, byte target) {
        try {
            int end = game.unitRangeStart[player] + 50 + 1;
            for (int unit = game.unitRangeStart[player] + 1; unit < end; unit++) {
                if (game.unitHealth[unit] > 0) {
                    // Only units with order 0 or 5 are alerted; all others keep their orders.
                    if (game.unitOrder[unit] != 0) {
                        if (game.unitOrder[unit] != 5) {
                            continue;
                        }
                    }
                    // The bounds are strict on both sides: with range 10, offsets -9..9 on each
                    // axis count.
                    if (game.unitX[unit] - x > -range && game.unitX[unit] - x < range
                            && game.unitY[unit] - y > -range && game.unitY[unit] - y < range) {
                        game.unitOrder[unit] = 6;
                        game.unitOrderChanged[unit] = 1;
                        game.unitTarget[unit] = target;
                    }
                }
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Rebuilds member counts, positions and squad sizes from scratch for all ten squads.
     * unitSquadSlot / 3 gives the squad, e.g. slot 7 belongs to squad 2.
     */
    final void refreshMembers() {
        try {
            refreshed = true;
            refreshIndex = 0;
            while (refreshIndex < 10) {
                squadSizes[refreshIndex] = 0;
                refreshSlot = refreshIndex * 3;
                memberCounts[refreshSlot] = 0;
                memberCounts[refreshSlot + 1] = 0;
                memberCounts[refreshSlot + 2] = 0;
                memberX[refreshSlot] = -1;
                memberX[refreshSlot + 1] = -1;
                memberX[refreshSlot + 2] = -1;
                memberY[refreshSlot] = -1;
                memberY[refreshSlot + 1] = -1;
                memberY[refreshSlot + 2] = -1;
                memberOrdered[refreshSlot] = 0;
                memberOrdered[refreshSlot + 1] = 0;
                memberOrdered[refreshSlot + 2] = 0;
                refreshIndex++;
            }
            refreshIndex = 51;
            while (refreshIndex <= 100) {
                refreshSlot = game.unitSquadSlot[refreshIndex];
                if (game.unitHealth[refreshIndex] > 0 && refreshSlot > -1) {
                    memberCounts[refreshSlot]++;
                    squadSizes[refreshSlot / 3]++;
                    memberX[refreshSlot] = game.unitX[refreshIndex];
                    memberY[refreshSlot] = game.unitY[refreshIndex];
                }
                refreshIndex++;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    final void issueMemberOrders() {
        try {
            orderIndex = 51;
            while (orderIndex <= 100) {
                orderSlot = game.unitSquadSlot[orderIndex];
                if (game.unitHealth[orderIndex] > 0 && orderSlot > -1 && memberOrdered[orderSlot] == 1) {
                    // Positive targets give order 2 with the unit index, and negative ones give
                    // order 4 with the building index. A zero target leaves the unit's order as it
                    // is.
                    if (memberTargets[orderSlot] > 0) {
                        game.unitTarget[orderIndex] = memberTargets[orderSlot];
                        game.unitOrder[orderIndex] = 2;
                        game.unitOrderChanged[orderIndex] = 1;
                    } else if (memberTargets[orderSlot] < 0) {
                        game.unitTarget[orderIndex] = (byte) -memberTargets[orderSlot];
                        game.unitOrder[orderIndex] = 4;
                        game.unitOrderChanged[orderIndex] = 1;
                    }
                }
                orderIndex++;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    final void findFactory() {
        try {
            resultCode = -1;
            searchIndex = 51;
            while (searchIndex <= 100) {
                // With matchAnyTag, the first living building of this owner and type in state 1 is
                // returned whatever its tag. resultCode stays -1 when nothing matches.
                if (matchAnyTag) {
                    if (game.buildingState[searchIndex] == 1 && game.buildingOwner[searchIndex] == searchOwner
                            && game.buildingHealth[searchIndex] != 0 && searchType == game.buildingType[searchIndex]) {
                        resultCode = (byte) searchIndex;
                        return;
                    }
                } else if (game.buildingState[searchIndex] == 1 && game.buildingOwner[searchIndex] == searchOwner
                        && game.buildingHealth[searchIndex] != 0 && searchType == game.buildingType[searchIndex]) {
                    if (game.buildingTag[searchIndex] == searchTag) {
                        resultCode = (byte) searchIndex;
                        return;
                    }
                    // an untagged building of this owner takes the requested tag
                    if (game.buildingTag[searchIndex] == searchOwner * -1 - 1) {
                        game.buildingTag[searchIndex] = searchTag;
                        resultCode = (byte) searchIndex;
                        return;
                    }
                }
                searchIndex++;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }
}
