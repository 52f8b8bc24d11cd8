import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 {
    GameScreen game;

    /**
     * defaultColor is the entry count for the per-unit loops in save and load and for the unit
     * rebuild after load. mode bounds only the object rebuild loop. Changing defaultColor changes
     * the aow2 layout.
     */
    byte defaultColor = 102;
    byte mode = 102;
    boolean ready;
    byte[][] channelRoutes = {{20, 1, 4, 6}, {2, 0, 21}, {21, 22}, {14, 16, 17}, {23, 24, 25, 26, 27, 28}, {7, 8, 9, 10, 4, 12, 13}, {0, 21}, {30, 31}};
    byte phase;
    byte[] envelopeA;
    byte lastKey2;
    byte difficulty = 0;
    byte lastRow = 0;
    byte lastCol = 0;
    int bestScore = 2147000000;
    /**
     * These three-entry byte arrays are written raw to aow2, one byte per entry, so their length
     * is part of the record layout.
     */
    byte[] delayA = {0, 0, 0};
    byte[] attackCounts= {0, 0, 0};
    byte instrumentIndex = 0;
    byte loopCounter = 0;
    byte[] targetIds= {-1, -1, -1};
    byte[] channelFlags = {0, 0, 0};
    byte[] channelX= {-1, -1, -1};
    byte[] channelY= {-1, -1, -1};
    byte[] channelStep= {0, 0, 0};
    /**
     * These int arrays start at 2147000000 and are carried through save and load as full ints.
     * They are indexed together with channelDue, so they must keep its length.
     */
    int[] channelDue = {2147000000, 2147000000, 2147000000};
    byte[] channelLane= {-1, -1, -1};
    byte[] bufX= {0, 0, 0};
    byte[] bufY= {0, 0, 0};
    int[] candidateScores= {2147000000, 2147000000, 2147000000};
    int[] altScores= {2147000000, 2147000000, 2147000000};
    int[] channelTimerC= {2147000000, 2147000000, 2147000000};
    /**
     * Arrays left null here must be allocated before save or load. Writing or reading a null array
     * throws inside the try, and the call then returns false.
     */
    byte[] activeFlags;
    byte[] cellOwners;
    byte[] cellStates;
    byte[] cellLevels;
    byte[] cellArmor;
    byte[] cellAmmo;
    byte[] cellFlags2;
    /**
     * cellScores and cellDistances are saved as int pairs indexed by cellScores, so cellDistances
     * must be at least as long.
     */
    int[] cellScores;
    int[] cellDistances;
    byte[] moveRows;
    byte[] moveCols;
    byte[] flags;
    byte[] counts;
    byte[] bonuses;
    byte[] moveLimits;
    byte formationIndex= 0;
    boolean hasMoved= false;
    boolean hasAttacked= false;
    byte lastPathIndex;
    byte lastLayoutIndex;
    byte bonusSlot;
    byte bonusCounter;
    byte lastEvent= -1;

    /**
     * Restores settings from aow0 and, when bMainSave is true, progress from aow1 and aow2. Each
     * store must be read in exactly the order save writes it. Any Throwable is caught, and result
     * keeps whatever value it held at that point.
     */
    final boolean load(boolean bMainSave) {
        System.gc();
        boolean result = false;

        loading: {
            try {
                // The existence check comes first because openRecordStore with true would
                // otherwise create an empty store, and getRecord(1) on that would throw.
                if (this.recordExists(String.valueOf(String.valueOf((new StringBuffer("aow")).append(0)))) == false) {      //"0"레코드 생성됬는지 체크
                    result = false;
                } else {
                    RecordStore store;
                    DataInputStream input;
                    try {
                        store = RecordStore.openRecordStore(String.valueOf(String.valueOf((new StringBuffer("aow")).append(0))), true); // aow0 레코드 오픈
                    } catch (Exception ex) {
                        break loading;
                    }

                    input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))); // 1번 레코드
                    byte volume = input.readByte();
                    // The stored volume is applied only on a settings-only load. A main load still
                    // reads the byte to keep the stream position, but keeps the current volume.
                    if (bMainSave == false) {
                        this.game.musicVolume = volume;
                    }
                    this.game.needsRedraw = input.readBoolean();
                    byte previousCursorY = this.game.cursorY;
                    this.game.cursorY = input.readByte();
                    // cursorY never goes down on load: the larger of the current and stored values
                    // is kept.
                    if (this.game.cursorY < previousCursorY) {
                        this.game.cursorY = (byte)previousCursorY;
                    }
                    this.difficulty = input.readByte();
                    this.game.selectedRow = input.readByte();
                    store.closeRecordStore();
                    input.close();
                    // attackMode is set as soon as aow0 has been read, whatever bMainSave is and
                    // whatever happens with aow1 and aow2.
                    this.game.attackMode = true;
                    if (bMainSave == false) {
                        result = true;
                    } else if (this.recordExists(String.valueOf(String.valueOf((new StringBuffer("aow")).append(1)))) == false) {  // aow1 없을경우
                        result = false;
                    } else {
                        try {
                            store = RecordStore.openRecordStore(String.valueOf(String.valueOf((new StringBuffer("aow")).append(1))), true); // aow1 오픈
                        } catch (Exception ex) {
                            break loading;
                        }

                        input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                        this.game.cursorX = input.readByte();
                        this.ready = input.readBoolean();
                        input.close();
                        // When ready is false the level is rebuilt first and the saved state is
                        // then laid over it. game.loaded is true only while that loadLevel call
                        // runs.
                        if (this.ready == false) {                           // 레벨을 다시 읽은 뒤 저장된 세부 상태를 읽음
                            this.game.loaded = true;
                            this.loadLevel(this.game.cursorX);
                            this.game.loaded = false;
                            // The record is read again from its first byte, so cursorX and ready
                            // are read a second time only to step past them. ready is then forced
                            // to false whatever was stored.
                            input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                            this.game.cursorX = input.readByte();
                            this.ready = input.readBoolean();
                            this.ready = false;
                            this.game.activeGroup = input.readByte();
                            this.game.currentState = input.readByte();
                            this.game.frameCount = input.readInt();
                            this.game.keyState = input.readInt();

                            int index;
                            // playerStats and enemyStats are read in pairs indexed by playerStats,
                            // so enemyStats needs at least as many entries.
                            for(index = 0; index < this.game.playerStats.length; ++index) {
                                this.game.playerStats[index] = input.readShort();
                                this.game.enemyStats[index] = input.readShort();
                            }

                            // statCounts rows 0 and 1 are read as int pairs indexed by row 0, so
                            // row 1 must be at least as long.
                            for(index = 0; index < this.game.statCounts[0].length; ++index) {
                                this.game.statCounts[0][index] = input.readInt();
                                this.game.statCounts[1][index] = input.readInt();
                            }

                            this.game.originX = input.readShort();
                            this.game.originY = input.readShort();
                            this.game.bestScore = input.readShort();

                            this.game.cursorY2 = input.readShort();

                            // read(byte[]) takes up to the array's length in bytes, so each
                            // array's length fixes its part of the record. Changing a length in
                            // GameScreen shifts everything after it, and older saves no longer
                            // line up.
                            input.read(this.game.pathX);
                            input.read(this.game.unitTypes);
                            input.read(this.game.maxHp);

                            input.read(this.game.unitX);
                            input.read(this.game.unitY);
                            input.read(this.game.colIndex);
                            input.read(this.game.cellStates);
                            input.read(this.game.cellOwners);
                            input.read(this.game.cellCosts);
                            input.read(this.game.actionFrames);
                            input.read(this.game.pathIndex);
                            input.read(this.game.animLengths);
                            input.read(this.game.frameIdx);

                            input.read(this.game.linkedIds);
                            input.read(this.game.attackTimer);
                            input.read(this.game.activeFlag);
                            input.read(this.game.age);
                            input.read(this.game.cellX);
                            input.read(this.game.cellY);
                            input.read(this.game.colsB);
                            input.read(this.game.tileFlags);

                            input.read(this.game.inUse);
                            input.read(this.game.costBuffer);
                            input.read(this.game.colsA);
                            input.read(this.game.flagBuffer);
                            input.read(this.game.levelBuffer);

                            input.read(this.game.targetIds);
                            input.read(this.game.objectIds);
                            input.read(this.game.actionParams);
                            input.read(this.game.objectFlags);
                            input.read(this.game.hillFlags);
                            input.read(this.game.objectOffsets);

                            input.read(this.game.bufferY);

                            input.read(this.game.backBuffer);
                            input.read(this.game.bufferBR);
                            input.read(this.game.arrived);
                            input.read(this.game.bufferBT);
                            input.read(this.game.bufferBU);
                            input.read(this.game.bufferBV);
                            input.read(this.game.bufferBW);
                            input.read(this.game.bufferBX);
                            input.read(this.game.bufferBY);

                            input.read(this.game.bufferBZ);
                            input.read(this.game.bestX);
                            input.read(this.game.bestY);
                            input.read(this.game.bufferCC);
                            store.closeRecordStore();
                            input.close();
                            // aow2 holds the per-unit table, the object data and the fields of
                            // this class. It is read only after aow1 has restored its part.
                            if (this.recordExists(String.valueOf(String.valueOf((new StringBuffer("aow")).append(2)))) == false) {
                                result = false;
                            } else {
                                try {
                                    store = RecordStore.openRecordStore(String.valueOf(String.valueOf((new StringBuffer("aow")).append(2))), true); // aow2 오픈
                                } catch (Exception ex) {
                                    break loading;
                                }

                                input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))); // 1번 레코드

                                // This is 102 entries of three shorts and an int, 10 bytes each,
                                // so the block is 1020 bytes. It must match the loop in save in
                                // count and order.
                                for(index = 0; index < defaultColor; ++index) {
                                    this.game.packedPalette[index] = input.readShort();
                                    this.game.spriteXs[index] = input.readShort();
                                    this.game.spriteYs[index] = input.readShort();
                                    this.game.lastUpdate[index] = input.readInt();
                                }
                                input.read(this.game.bufferBA);
                                input.read(this.game.bufferBB);
                                input.read(this.game.bufferBC);
                                input.read(this.game.bufferBD);
                                input.read(this.game.bufferBE);
                                input.read(this.game.bufferBF);
                                input.read(this.game.bufferBG);
                                input.read(this.game.barMode);
                                input.read(this.game.bars);
                                input.read(this.game.bufferBJ);
                                input.read(this.game.bufferBK);
                                input.read(this.game.bufferBL);
                                input.read(this.game.bufferBM);
                                input.read(this.game.bufferBN);
                                input.read(this.game.bufferBO);
                                this.lastRow = input.readByte();
                                this.lastCol = input.readByte();
                                this.bestScore = input.readInt();
                                input.read(this.delayA);

                                input.read(this.targetIds);
                                input.read(this.channelFlags);
                                input.read(this.channelX);
                                input.read(this.channelY);
                                input.read(this.channelStep);
                                input.read(this.channelLane);
                                input.read(this.bufX);
                                input.read(this.bufY);
                                input.read(this.activeFlags);
                                input.read(this.cellOwners);
                                input.read(this.cellStates);
                                input.read(this.cellLevels);
                                input.read(this.cellArmor);
                                input.read(this.cellAmmo);
                                input.read(this.cellFlags2);
                                input.read(this.moveRows);
                                input.read(this.moveCols);
                                input.read(this.flags);
                                input.read(this.counts);
                                input.read(this.bonuses);
                                input.read(this.moveLimits);
                                this.game.bonusHp = input.readByte();
                                this.formationIndex = input.readByte();
                                this.bonusSlot = input.readByte();
                                this.bonusCounter = input.readByte();
                                input.read(this.attackCounts);
                                this.lastEvent = input.readByte();

                                for(index = 0; index < this.cellScores.length; ++index) {
                                    this.cellScores[index] = input.readInt();
                                    this.cellDistances[index] = input.readInt();
                                }
                                for(index = 0; index < this.channelDue.length; ++index) {
                                    this.channelDue[index] = input.readInt();
                                    this.candidateScores[index] = input.readInt();
                                    this.altScores[index] = input.readInt();
                                    this.channelTimerC[index] = input.readInt();
                                }
                                // groups is read row by row as raw bytes, so the number of rows
                                // and each row's length are part of the layout.
                                for(index = 0; index < this.game.groups.length; ++index) {
                                    input.read(this.game.groups[index]);
                                }
                                this.instrumentIndex = input.readByte();
                                this.loopCounter = input.readByte();
                                this.hasMoved = input.readBoolean();
                                this.hasAttacked = input.readBoolean();

                                this.lastPathIndex = input.readByte();
                                this.lastLayoutIndex = input.readByte();
                                result = true;
                                // Save writes the byte 123 last to mark a complete record, and any
                                // other value here makes load return false.
                                if (input.readByte() != 123)    //error check
                                {
                                    result = false;
                                    store.closeRecordStore();
                                    input.close();
                                } else {

                                    store.closeRecordStore();
                                    input.close();

                                    index = 0;
                                    // cells is not among the saved arrays, so its links are
                                    // rebuilt here from the restored unit arrays. Only units with
                                    // a nonzero activeFlag are placed. Of those, only units whose
                                    // type has a nonzero aggroTable entry also claim
                                    // cells[unitY][unitX].
                                    while(index < defaultColor) {
                                        if (this.game.activeFlag[index]!=0) {
                                            if (this.game.aggroTable[this.game.unitTypes[index]] != 0) {
                                                this.game.cells[this.game.unitY[index]][this.game.unitX[index]] = (byte)index;
                                            }
                                            this.game.addToGrid((byte)index, this.game.cellX[index], this.game.cellY[index]);
                                        }
                                        ++index;
                                    }

                                    for(index = 0; index < mode; ++index) {
                                        // An object is placed when its bufferBF entry is nonzero.
                                        // Type 19 is the exception: it is skipped when cells is
                                        // already nonzero at its anchor cell.
                                        if (this.game.bufferBF[index]!=0 && (this.game.bufferBC[index] != 19
                                            || this.game.cells[this.game.bufferBE[index]][this.game.bufferBD[index]] == 0)) {
                                            this.game.costGrid[this.game.bufferBE[index]][this.game.bufferBD[index]] = this.game.bufferBC[index];

                                            // Indices above 50 search their dirTables list from
                                            // slot 50, the rest from slot 0, so index 50 itself
                                            // starts at 0. The scan stops at the first zero slot
                                            // and has no upper bound, so a zero must exist at or
                                            // after the start.
                                            byte start = 0;
                                            if (index > 50) {
                                                start = 50;
                                            }

                                            // 비어 있는 칸을 찾아 인덱스 넣어줌
                                            int slot;
                                            for(slot = start; this.game.dirTables[this.game.bufferBN[index]][this.game.bufferBM[index]][slot] != 0; ++slot) {
                                            }
                                            this.game.dirTables[this.game.bufferBN[index]][this.game.bufferBM[index]][slot] = (byte)index;
                                            byte type = this.game.bufferBC[index];
                                            byte col = this.game.bufferBD[index];
                                            byte row = this.game.bufferBE[index];
                                            byte id = (byte)index;

                                            // The footprint covers bufferAV rows by bufferAU
                                            // columns, shifted up and left by the anchor. For
                                            // example, anchorX 1 and anchorY 1 at col 5, row 7 put
                                            // the dy 0, dx 0 cell at row 6, col 4. Only cubeTable
                                            // cells equal to 1 are claimed.
                                            for(int dy = 0; dy < this.game.bufferAV[type]; ++dy) {
                                              for(int dx = 0; dx < this.game.bufferAU[type]; ++dx) {
                                                    if (this.game.cubeTable[type][dy][dx] == 1 ) {
                                                        // A cost of 20 under the footprint is cleared to 0.
                                                        // cells gets the negated object id, while the units
                                                        // placed above use their non-negative index.
                                                        if (this.game.costGrid[row - this.game.anchorY[type] + dy][col - this.game.anchorX[type] + dx] == 20) {
                                                            this.game.costGrid[row - this.game.anchorY[type] + dy][col - this.game.anchorX[type] + dx] = 0;
                                                        }
                                                        this.game.cells[row - this.game.anchorY[type] + dy][col - this.game.anchorX[type] + dx] = (byte)(-id);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    result = true;
                                }
                            }
                        } else {
                            // When ready is true only the level is loaded. aow2 is never opened,
                            // and the method still returns true.
                            this.loadLevel(this.game.cursorX);
                            this.ready = false;
                            store.closeRecordStore();
                            result = true;
                        }
                    }
                }
            } catch (Throwable ex) {
            }
        }
        Object releasedStore = null;
        Object releasedInput = null;
        System.gc();
        return result;
    }

    // aow0 에는 설정값, bMainSave 이면 aow1·aow2 에 진행 상태까지 저장
    final boolean save(boolean bMainSave) {
        // Each store is deleted and created again before writing. result is reset to false once
        // the main part starts, so a failure in aow1 or aow2 returns false even though aow0 has
        // already been rewritten.
        System.gc();
        boolean result = false;

        saving: {
            try {
                DataOutputStream output;
                RecordStore store;

                if (this.recordExists(String.valueOf(String.valueOf((new StringBuffer("aow")).append(0)))) != false) {
                    // The store is deleted first so the new one holds only the record added below,
                    // and in a fresh store that record gets ID 1. load reads exactly that ID.
                    RecordStore.deleteRecordStore(String.valueOf(String.valueOf((new StringBuffer("aow")).append(0))));
                }

                try {
                    store = RecordStore.openRecordStore(String.valueOf(String.valueOf((new StringBuffer("aow")).append(0))), true);
                } catch (Exception ex) {
                    break saving;
                }

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                output = new DataOutputStream(buffer);
                output.writeByte(this.game.musicVolume);
                output.writeBoolean(this.game.needsRedraw);
                output.writeByte(this.game.cursorY);
                output.writeByte(this.difficulty);
                output.writeByte(this.game.selectedRow);
                store.addRecord(buffer.toByteArray(), 0, buffer.size());
                store.closeRecordStore();
                buffer.close();
                output.close();
                result = true;
                // A settings-only save stops after aow0 and leaves aow1 and aow2 as they were.
                if (bMainSave == false) {
                    result = true;
                } else {
                    result = false;
                    if (this.recordExists(String.valueOf(String.valueOf((new StringBuffer("aow")).append(1)))) != false) {
                        RecordStore.deleteRecordStore(String.valueOf(String.valueOf((new StringBuffer("aow")).append(1))));
                    }

                    try {
                        store = RecordStore.openRecordStore(String.valueOf(String.valueOf((new StringBuffer("aow")).append(1))), true);
                    } catch (Exception ex) {
                        break saving;
                    }

                    buffer = new ByteArrayOutputStream();

                    output = new DataOutputStream(buffer);
                    output.writeByte(this.game.cursorX);
                    // ready is written as it stands, and load reads the rest of this record only
                    // when it was false.
                    output.writeBoolean(this.ready);
                    output.writeByte(this.game.activeGroup);
                    output.writeByte(this.game.currentState);
                    output.writeInt(this.game.frameCount);
                    output.writeInt(this.game.keyState);

                    int index = 0;
                    // The stat pairs at the bottom of this loop are written first. The block
                    // inside runs once index reaches playerStats.length and ends with break, which
                    // gives the same order that load reads.
                    while(true) {
                        if (index >= this.game.playerStats.length) {
                            int i = 0;
                            while(i < this.game.statCounts[0].length) {
                                output.writeInt(this.game.statCounts[0][i]);
                                output.writeInt(this.game.statCounts[1][i]);
                                ++i;
                            }

                            output.writeShort(this.game.originX);
                            output.writeShort(this.game.originY);
                            output.writeShort(this.game.bestScore);
                            output.writeShort(this.game.cursorY2);

                            //실제 저장
                            output.write(this.game.pathX);
                            output.write(this.game.unitTypes);
                            output.write(this.game.maxHp);

                            output.write(this.game.unitX);
                            output.write(this.game.unitY);
                            output.write(this.game.colIndex);
                            output.write(this.game.cellStates);
                            output.write(this.game.cellOwners);
                            output.write(this.game.cellCosts);
                            output.write(this.game.actionFrames);
                            output.write(this.game.pathIndex);
                            output.write(this.game.animLengths);

                            output.write(this.game.frameIdx);
                            output.write(this.game.linkedIds);
                            output.write(this.game.attackTimer);

                            output.write(this.game.activeFlag);
                            output.write(this.game.age);
                            output.write(this.game.cellX);
                            output.write(this.game.cellY);
                            output.write(this.game.colsB);

                            output.write(this.game.tileFlags);

                            output.write(this.game.inUse);
                            output.write(this.game.costBuffer);
                            output.write(this.game.colsA);
                            output.write(this.game.flagBuffer);
                            output.write(this.game.levelBuffer);

                            output.write(this.game.targetIds);
                            output.write(this.game.objectIds);
                            output.write(this.game.actionParams);
                            output.write(this.game.objectFlags);

                            output.write(this.game.hillFlags);
                            output.write(this.game.objectOffsets);
                            output.write(this.game.bufferY);

                            output.write(this.game.backBuffer);
                            output.write(this.game.bufferBR);
                            output.write(this.game.arrived);
                            output.write(this.game.bufferBT);
                            output.write(this.game.bufferBU);

                            output.write(this.game.bufferBV);
                            output.write(this.game.bufferBW);
                            output.write(this.game.bufferBX);
                            output.write(this.game.bufferBY);
                            output.write(this.game.bufferBZ);
                            output.write(this.game.bestX);
                            output.write(this.game.bestY);
                            output.write(this.game.bufferCC);

                            store.addRecord(buffer.toByteArray(), 0, buffer.size());
                            store.closeRecordStore();
                            buffer.close();
                            output.close();

                            if (this.recordExists(String.valueOf(String.valueOf((new StringBuffer("aow")).append(2)))) != false) {
                                RecordStore.deleteRecordStore(String.valueOf(String.valueOf((new StringBuffer("aow")).append(2))));
                            }

                            try {
                                store = RecordStore.openRecordStore(String.valueOf(String.valueOf((new StringBuffer("aow")).append(2))), true);
                            } catch (Exception ex) {
                                break saving;
                            }

                            buffer = new ByteArrayOutputStream();
                            output = new DataOutputStream(buffer);

                            // Same count and field order as the matching loop in load: three
                            // shorts and an int per entry.
                            for(i = 0; i < defaultColor; ++i) {
                                output.writeShort(this.game.packedPalette[i]);
                                output.writeShort(this.game.spriteXs[i]);
                                output.writeShort(this.game.spriteYs[i]);
                                output.writeInt(this.game.lastUpdate[i]);
                            }
                            output.write(this.game.bufferBA);
                            output.write(this.game.bufferBB);
                            output.write(this.game.bufferBC);
                            output.write(this.game.bufferBD);
                            output.write(this.game.bufferBE);
                            output.write(this.game.bufferBF);
                            output.write(this.game.bufferBG);
                            output.write(this.game.barMode);
                            output.write(this.game.bars);

                            output.write(this.game.bufferBJ);
                            output.write(this.game.bufferBK);
                            output.write(this.game.bufferBL);
                            output.write(this.game.bufferBM);
                            output.write(this.game.bufferBN);

                            output.write(this.game.bufferBO);
                            output.writeByte(this.lastRow);
                            output.writeByte(this.lastCol);
                            output.writeInt(this.bestScore);
                            output.write(this.delayA);

                            output.write(this.targetIds);
                            output.write(this.channelFlags);
                            output.write(this.channelX);
                            output.write(this.channelY);
                            output.write(this.channelStep);

                            output.write(this.channelLane);
                            output.write(this.bufX);
                            output.write(this.bufY);
                            output.write(this.activeFlags);
                            output.write(this.cellOwners);

                            output.write(this.cellStates);
                            output.write(this.cellLevels);
                            output.write(this.cellArmor);
                            output.write(this.cellAmmo);
                            output.write(this.cellFlags2);

                            output.write(this.moveRows);
                            output.write(this.moveCols);
                            output.write(this.flags);
                            output.write(this.counts);
                            output.write(this.bonuses);

                            output.write(this.moveLimits);

                            output.writeByte(this.game.bonusHp);

                            output.writeByte(this.formationIndex);

                            output.writeByte(this.bonusSlot);
                            output.writeByte(this.bonusCounter);
                            output.write(this.attackCounts);
                            output.writeByte(this.lastEvent);
                            i = 0;

                            // cellScores and cellDistances go out as int pairs indexed by
                            // cellScores, so cellDistances must be at least as long.
                            while(i < this.cellScores.length) {
                                output.writeInt(this.cellScores[i]);
                                output.writeInt(this.cellDistances[i]);
                                ++i;
                            }
                            i = 0;
                            // Four ints per index, 16 bytes each, indexed by channelDue.
                            // candidateScores, altScores and channelTimerC must be at least as
                            // long as channelDue.
                            while(i < this.channelDue.length) {
                                output.writeInt(this.channelDue[i]);
                                output.writeInt(this.candidateScores[i]);
                                output.writeInt(this.altScores[i]);
                                output.writeInt(this.channelTimerC[i]);
                                ++i;
                            }
                            i = 0;
                            while(i < this.game.groups.length) {
                               output.write(this.game.groups[i]);
                                ++i;
                            }
                            output.writeByte(this.instrumentIndex);
                            output.writeByte(this.loopCounter);
                            output.writeBoolean(this.hasMoved);
                            output.writeBoolean(this.hasAttacked);

                            output.writeByte(this.lastPathIndex);
                            output.writeByte(this.lastLayoutIndex);
                            output.writeByte(123); // 끝 표식
                            store.addRecord(buffer.toByteArray(), 0, buffer.size());
                            store.closeRecordStore();
                            buffer.close();
                            output.close();
                            result = true;
                            break;
                        }
                        output.writeShort(this.game.playerStats[index]);
                        output.writeShort(this.game.enemyStats[index]);
                        ++index;
                    }
                }
            } catch (Throwable ex) {
            }
        }

        // When needsRedraw is set, cursorY becomes 5 after every save call, whether or not the
        // save succeeded.
        if (this.game.needsRedraw) {
            this.game.cursorY = 5;
        }
        System.gc();
        return result;
    }

    final boolean recordExists(String name) { // 존재하면 true 리턴 , 없으면 false 리턴
        // A null list, meaning no stores exist yet, counts as absent, and so does any exception.
        try {
            if (RecordStore.listRecordStores() == null) {
                return false;
            } else {
                for(int i = 0; RecordStore.listRecordStores().length > i; ++i) {
                    if (RecordStore.listRecordStores()[i].equals(name)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

}
