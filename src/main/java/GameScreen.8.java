import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   GameScreen2 game;
   int frameCount = 0;
   boolean needsRedraw = false;
   int gameAction;
   boolean upHeld = false;
   boolean downHeld = false;
   boolean leftHeld = false;
   boolean rightHeld = false;
   boolean dragging = false;
   boolean keyFire = false;
   byte numberKey;
   boolean attackPending = false;
   boolean actionLocked = false;
   int holdCounter;
   byte idleTicks = 0;
   boolean cursorActive = false;
   boolean actionPending = false;
   boolean attacking = false;
   int holdFrames;
   int cameraX = 0;
   int cameraY = 0;
   byte dirCode;
   boolean ready = false;
   short lastStep;
   byte level = 2;
   short[] playerStats = {0, 0, 0, 0, 0, 0};
   short originX;
   short originY;
   short mapWidth = 120;
   short mapHeight = 120;
   byte gridWidth;
   byte gridHeight;
   /**
    * Indexed [row][column] in map coordinates. 0 is empty, 1..50 side 0 units, 51..100 side 1
    * units, -1..-100 building indices, and -101 is handled separately.
    */
   byte[][] cells;
   byte currentState = 0;
   byte selectedUnit;
   byte activeGroup;
   byte dirIndex;
   byte selectedIndex;
   short bestScore;
   short cursorY2;
   int centerX;
   int centerY;
   int areaX;
   int areaY;
   int areaW;
   int areaH;
   byte facing;
   byte phaseLength;
   byte mode = 0;
   byte baseLevel;
   /**
    * Field initialisers run in order, so this takes baseLevel's default 0.
    */
   byte baseFrame = this.baseLevel;
   byte effectStep;
   int loopCounter;
   int loopIndex;
   boolean hasEffect;
   byte effectIndex;
   byte unitIndex;
   byte actionResult;
   byte[] unitTypes;
   byte[] unitX;
   byte[] unitY;
   byte[] actionFrames;
   byte[] linkedIds;
   /**
    * Indexed by unit id 1..100. The loop never uses entries 0 and 101.
    */
   byte[] activeFlag = new byte[102];
   byte[] tileFlags = new byte[102];
   byte[] levelBuffer;
   int[] lastUpdate = new int[102];
   /**
    * Direction 0 is +y, 2 is +x, 4 is -y and 6 is -x. Odd directions are diagonals.
    */
   final byte[] dirDx = {0, 1, 1, 1, 0, -1, -1, -1};
   final byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};
   final byte[] bonusTable2 = {-6, 0, 7};
   final byte[] dyTable = {2, -2, 2};
   byte[] pairA = {0, 1};
   byte[] pathY = {2, 3, 5};
   /**
    * Per-type tables indexed by unitTypes, 14 entries each. Types 6..11 repeat types 0..5.
    */
   final byte[] cycleMax = {3, 15, 3, 1, 15, 17, 3, 15, 3, 1, 15, 17, 3, 3};
   final byte[] cooldowns = {1, 20, 1, 1, 20, 20, 1, 20, 1, 1, 20, 20, 1, 1};
   final byte[] cycleLen = {4, 5, 4, 5, 5, 5, 4, 5, 4, 5, 5, 5, 4, 4};
   final byte[] frameD = {3, 3, -1, 1, 1, 1, 3, 3, -1, 1, 1, 1, 3, 3};
   final byte[] attackRange = {1, 0, 3, 0, 0, 0, 1, 0, 3, 0, 0, 0, 3, 3};
   final byte[] lifeSteps;
   final byte[] attackValues;
   final byte[] damageRange;
   final byte[] seqI;
   final byte[] seqL;
   final byte[] costB;
   final byte[] moveKind;
   final byte[] burstTable;
   final byte[] aggroTable;
   /**
    * Each group holds 20 unit ids, with 0 for an empty slot. Group 0 is scratch for reassignment
    * and group 4 is the area selection.
    */
   byte[][] groups;
   final byte[] bonusTable;
   boolean confirmReady;
   byte[] buildingSide;
   byte[] buildingKind;
   byte[] buildingX;
   byte[] buildingY;
   byte[] buildingHp;
   byte[] barMode;
   byte queueIndex;
   byte bonusHp;
   byte moveResult;
   byte[] orderType;
   byte[] arrived;
   byte[] targetId;
   byte[] targetX;
   byte[] targetY;
   boolean busy2;
   boolean deferred;
   int scanX;
   int scanY;
   byte tileValue;
   int counter;
   int selectedCount;
   int groupIndex;
   byte unitDir;
   byte unitLevel;
   byte unitPhase;
   byte cellValue3;
   boolean canAct;
   boolean handled;
   byte unitAction;
   int deltaX;
   int deltaY;
   int distance;
   int bestDistance;
   int targetCol;
   int targetRow;
   byte unitTarget;
   byte clockBase;

   /**
    * Key codes 48..57 are the digits 0..9. Game actions are the Canvas constants UP 1, LEFT 2,
    * RIGHT 5, DOWN 6 and FIRE 8.
    */
   protected final void keyReleased(int keyCode) {
      try {
         this.idleTicks = 0;
         switch(keyCode) {
         case 42:
         case 35:
         default:
            break;
         case 48:
            this.keyFire = false;
            break;
         case 49:
            this.actionLocked = false;
            break;
         case 51:
            this.actionLocked = false;
            break;
         case 55:
            this.actionLocked = false;
            break;
         case 57:
            this.actionLocked = false;
         }

         try {
            // getGameAction throws IllegalArgumentException for an unknown key code. The catch
            // then leaves gameAction at the previous key's value, and the checks below use that
            // value.
            this.gameAction = this.getGameAction(keyCode);
         } catch (Exception ignored) {
         }

         if (this.gameAction == 8) {
            this.actionPending = false;
            // A FIRE release counts as a tap only while dirCode is below 5. tick() raises dirCode
            // by one per tick up to 6, and sets it to 5 after handling a tap.
            if (this.dirCode < 5) {
               this.ready = true;
            }
         }

         // While busy2 is set, a direction release is only recorded as deferred and the held flags
         // stay set.
         if (this.busy2) {
            this.deferred = true;
         } else if (this.cursorActive) {
            if (this.gameAction == 1) {
               this.upHeld = false;
            } else if (this.gameAction == 6) {
               this.downHeld = false;
            } else if (this.gameAction == 2) {
               this.leftHeld = false;
            } else if (this.gameAction == 5) {
               this.rightHeld = false;
            }

         }
      } catch (Exception ex) {
      }
   }

   /**
    * updateLongPress runs before collectNearbyEnemies, and it clears actionPending when it starts
    * a selection. That selection is therefore closed in the same tick only if holdCounter is
    * already 5.
    */
   final void tick() {
      this.scanX = 0;
      this.scanY = 0;
      this.tileValue = 0;
      this.counter = 0;
      this.selectedCount = 0;
      this.groupIndex = 0;

      try {
         this.updateLongPress();
         this.collectNearbyEnemies();
         // The string comparisons are constant and never match, so cursor movement is skipped only
         // on a tick where idleTicks is exactly 1. idleTicks is a byte, so it wraps from 127 to
         // -128 and reaches 1 again after 256 ticks.
         if (this.idleTicks != 1 || "n208_208".equals("n208") || "n208_208".equals("n208_jit")) {
            this.moveCursor();
         }

         ++this.idleTicks;
         if (this.dirCode <= 5) {
            ++this.dirCode;
         }

         if (this.ready) {
            this.ready = false;
            this.dirCode = 5;
            this.game.actionType = 0;
            this.game.minLevel = 0;
            if (this.currentState == 0 || this.currentState == 3) {
               this.tileValue = this.cells[this.cursorY2 + this.originY][this.bestScore + this.originX];
               this.selectTarget();
            }
         }

         if (this.dragging) {
            this.dragging = false;
            this.game.actionType = 0;
            this.game.minLevel = 0;
            this.interactWithTile();
         }

         this.switchActiveGroup();
         this.selectGroup();
         this.updateTimers();
         this.updateTileGraphics();
         this.updateHighlight();
      } catch (Exception ex) {
      }

   }

   final void updateLongPress() {
      if (this.actionPending && this.currentState != 4) {
         // The count also grows on a building cell, so after a long hold there the area selection
         // starts as soon as the cursor leaves it.
         ++this.holdFrames;
         this.tileValue = this.cells[this.cursorY2 + this.originY][this.bestScore + this.originX];
         if (1 <= -this.tileValue && 50 >= -this.tileValue) {
            return;
         }

         // held long enough: start an area selection at the cursor
         if (this.holdFrames > 5) {
            this.attacking = true;
            this.actionPending = false;
            this.holdFrames = 0;
            this.activeGroup = 4;
            this.selectedUnit = 0;
            this.selectedIndex = 0;
            this.cameraX = this.bestScore + this.originX;
            this.cameraY = this.cursorY2 + this.originY;

            // Group 4 is emptied and its units are unlinked here, because collectNearbyEnemies
            // writes only the slots it fills.
            for(this.groupIndex = 0; this.groupIndex < 20; ++this.groupIndex) {
               if (this.groups[4][this.groupIndex] != 0) {
                  this.linkedIds[this.groups[4][this.groupIndex]] = 0;
               }

               this.groups[4][this.groupIndex] = 0;
            }
         }
      } else {
         this.holdFrames = 0;
      }

   }

   final void collectNearbyEnemies() {
      if (this.attacking && this.actionPending || this.attacking && this.holdCounter >= 5) {
         this.attacking = false;
         this.actionPending = false;
         this.dragging = false;
         this.counter = 0;

         // Scans rows areaY+1..areaY+areaH and columns areaX+1..areaX+areaW inclusive. With areaW
         // = 3 that is three columns starting one right of areaX.
         for(this.scanY = this.areaY + 1; this.scanY <= this.areaY + this.areaH; ++this.scanY) {
            for(this.scanX = this.areaX + 1; this.scanX <= this.areaX + this.areaW; ++this.scanX) {
               this.tileValue = this.cells[this.scanY][this.scanX];
               if (this.tileValue >= 1 && this.tileValue <= 50) {
                  // At most 20 ids are stored but counter keeps counting. For example, 25 units in
                  // the area store 20 ids, and the message shows 20.
                  if (this.counter < 20) {
                     this.groups[4][this.counter] = this.tileValue;
                     this.linkedIds[this.tileValue] = 4;
                  }

                  ++this.counter;
               }
            }
         }

         if (this.groups[4][0] == 0) {
            this.currentState = 0;
         } else {
            this.activeGroup = 4;
            this.currentState = 3;
            this.selectedCount = this.counter;
            if (this.selectedCount > 20) {
               this.selectedCount = 20;
            }

            // StringBuffer.delete clamps an end past the length, so this empties any buffer of up
            // to 300 chars.
            this.game.textBuffer.delete(0, 300);
            this.game.message = this.game.textBuffer.append(this.game.labels[73]).append(this.selectedCount).toString();
            this.game.firstFrame = true;
            this.game.channelMask = 0;
         }

         this.areaX = 0;
         this.areaY = 0;
         this.areaW = 0;
         this.areaH = 0;
      }

   }

   /**
    * The cursor moves inside the view until it reaches the centre column or row, then the origin
    * scrolls. At a map edge the origin stops and the cursor moves on to the view edge. originX
    * stays within 0..mapWidth-gridWidth.
    */
   final void moveCursor() {
      if (this.leftHeld) {
         // In state 4 no step starts from view column or row below 2, map column mapWidth-1 or
         // above, or map row mapHeight-2 or above. With 120 that stops rightward moves at column
         // 119 and downward ones at row 118.
         if (this.currentState == 4 && this.bestScore < 2) {
            return;
         }

         if (this.bestScore > this.centerX) {
            --this.bestScore;
         } else if (this.originX > 0) {
            --this.originX;
         } else if (this.bestScore > 0) {
            --this.bestScore;
         }

      } else if (this.rightHeld) {
         if (this.currentState == 4 && this.bestScore + this.originX >= this.mapWidth - 1 - 0) {
            return;
         }

         if (this.bestScore < this.centerX) {
            ++this.bestScore;
         } else if (this.originX >= this.mapWidth - this.gridWidth && this.bestScore < this.gridWidth - 1) {
            ++this.bestScore;
         } else if (this.originX < this.mapWidth - this.gridWidth) {
            ++this.originX;
         }

      } else if (this.upHeld) {
         if (this.currentState == 4 && this.cursorY2 < 2) {
            return;
         }

         if (this.cursorY2 > this.centerY) {
            --this.cursorY2;
         } else if (this.originY > 0) {
            --this.originY;
         } else if (this.cursorY2 > 0) {
            --this.cursorY2;
         }

      } else if (this.downHeld) {
         if (this.currentState == 4 && this.cursorY2 + this.originY >= this.mapHeight - 1 - 1) {
            return;
         }

         if (this.cursorY2 < this.centerY) {
            ++this.cursorY2;
         } else if (this.originY >= this.mapHeight - this.gridHeight && this.cursorY2 < this.gridHeight - 1) {
            ++this.cursorY2;
         } else if (this.originY < this.mapHeight - this.gridHeight) {
            ++this.originY;
         }

      }
   }

   /**
    * tileValue is the cell under the cursor: 0 is ground, 1..50 are side 0 units and 51..100 side
    * 1 units. Orders mark arrived = 1, with orderType 1 for a point and 2 for a unit target.
    */
   final void selectTarget() {
      if (this.tileValue == 0 && this.currentState == 3) {
         this.hasEffect = true;
         if (this.activeGroup != 0) {
            for(this.groupIndex = 0; this.groupIndex < 20; ++this.groupIndex) {
               this.tileValue = this.groups[this.activeGroup][this.groupIndex];
               if (this.tileValue == 0) {
                  // Group slots are filled from the front, so the first empty slot ends the list.
                  return;
               }

               // Map coordinates are stored as bytes. On a 120 wide map the largest, 119, still
               // fits below 127.
               this.targetX[this.tileValue] = (byte)(this.bestScore + this.originX);
               this.targetY[this.tileValue] = (byte)(this.cursorY2 + this.originY);
               this.arrived[this.tileValue] = 1;
               this.orderType[this.tileValue] = 1;
            }
         } else {
            this.tileValue = this.selectedUnit;
            this.targetX[this.tileValue] = (byte)(this.bestScore + this.originX);
            this.targetY[this.tileValue] = (byte)(this.cursorY2 + this.originY);
            this.arrived[this.tileValue] = 1;
            this.orderType[this.tileValue] = 1;
         }

      } else if (this.tileValue >= 1 && this.tileValue <= 50) {
         this.currentState = 3;
         this.selectedUnit = this.tileValue;
         this.activeGroup = 0;
         // This compares by reference, so it swaps only when message holds that exact label
         // object.
         if (this.game.message == this.game.labels[29]) {
            this.game.message = this.game.labels[35];
            this.game.firstFrame = true;
            this.game.channelMask = 0;
         }

      } else if (this.tileValue >= 51 && this.tileValue <= 100 && this.activeFlag[this.tileValue] > -10) {
         if (this.currentState == 3) {
            this.hasEffect = true;
         }

         // The selected unit gets the order even when a group is active.
         this.targetId[this.selectedUnit] = this.tileValue;
         this.arrived[this.selectedUnit] = 1;
         this.orderType[this.selectedUnit] = 2;
         if (this.activeGroup != 0) {
            for(this.groupIndex = 0; this.groupIndex < 20; ++this.groupIndex) {
               this.targetId[this.groups[this.activeGroup][this.groupIndex]] = this.tileValue;
               this.arrived[this.groups[this.activeGroup][this.groupIndex]] = 1;
               this.orderType[this.groups[this.activeGroup][this.groupIndex]] = 2;
            }
         }

      }
   }

   final void interactWithTile() {
      if (this.currentState != 0 && this.currentState != 3) {
         // moveResult is read right after tryMove. The value 1 ends placement and returns to state
         // 3 if a group is active. Any other value shows a message and keeps state 4.
         if (this.currentState == 4 && this.confirmReady) {
            this.game.tryMove((byte)0, this.selectedIndex, this.bestScore + this.originX, this.cursorY2 + this.originY);
            if (this.moveResult == 1) {
               this.selectedIndex = 0;
               this.currentState = 0;
               if (this.activeGroup != 0) {
                  this.currentState = 3;
               }
            } else {
               if (this.moveResult == 2) {
                  this.game.message = this.game.labels[69];
               } else {
                  this.game.message = this.game.labels[70];
               }

               this.game.firstFrame = true;
               this.game.channelMask = 0;
               this.game.clearBackground = true;
            }
         }

      } else {
         this.tileValue = this.cells[this.cursorY2 + this.originY][this.bestScore + this.originX];
         // A negative cell holds a building index as -tileValue. A side 1 building with hp left
         // becomes an attack target (orderType 4). Side 0 kind 1 opens state 2, and kinds 2 and 3
         // open state 1. A barMode below 0 blocks both.
         if (this.tileValue < 0) {
            if (this.buildingSide[-this.tileValue] == 1 && this.currentState == 3 && this.buildingHp[-this.tileValue] > 0) {
               this.hasEffect = true;
               this.targetId[this.selectedUnit] = (byte)(-this.tileValue);
               this.arrived[this.selectedUnit] = 1;
               this.orderType[this.selectedUnit] = 4;
               if (this.activeGroup != 0) {
                  for(this.groupIndex = 0; this.groupIndex < 20; ++this.groupIndex) {
                     this.targetId[this.groups[this.activeGroup][this.groupIndex]] = (byte)(-this.tileValue);
                     this.arrived[this.groups[this.activeGroup][this.groupIndex]] = 1;
                     this.orderType[this.groups[this.activeGroup][this.groupIndex]] = 4;
                  }
               }
            } else if (this.buildingKind[-this.tileValue] == 1 && this.buildingSide[-this.tileValue] == 0 && this.barMode[-this.tileValue] >= 0) {
               this.selectedIndex = (byte)(-this.tileValue);
               this.currentState = 2;
               this.game.maxLevel = 3;
               // The cursor snaps to the building's stored position, measured from the current
               // origin.
               this.bestScore = (byte)(this.buildingX[this.selectedIndex] - this.originX);
               this.cursorY2 = (byte)(this.buildingY[this.selectedIndex] - this.originY);
            } else if ((this.buildingKind[-this.tileValue] == 2 || this.buildingKind[-this.tileValue] == 3) && this.buildingSide[-this.tileValue] == 0 && this.barMode[-this.tileValue] >= 0) {
               this.selectedIndex = (byte)(-this.tileValue);
               this.currentState = 1;
               this.game.maxLevel = 4;
               // A positive barMode gives queueIndex barMode-1, so 3 gives 2. A barMode of 0 stays
               // 0.
               if (this.barMode[this.selectedIndex] > 0) {
                  this.queueIndex = (byte)(this.barMode[this.selectedIndex] - 1);
               } else {
                  this.queueIndex = this.barMode[this.selectedIndex];
               }

               if (this.barMode[this.selectedIndex] != 0) {
                  this.game.actionType = 1;
                  this.game.minLevel = 1;
               }
            }
         }

      }
   }

   /**
    * A number key held 5 or more ticks in state 3 stores the active selection as group numberKey.
    * A numberKey of 0 only redraws.
    */
   final void switchActiveGroup() {
      if (this.holdCounter >= 5 && this.currentState == 3) {
         this.actionLocked = false;
         this.holdCounter = 0;
         if (this.numberKey != 0) {
            this.dirIndex = this.numberKey;

            for(this.counter = 0; this.counter < 20; ++this.counter) {
               // Each slot is copied into scratch group 0 before the destination is cleared,
               // because dirIndex may equal activeGroup and clearing first would wipe the source.
               this.groups[0][this.counter] = this.groups[this.activeGroup][this.counter];
               // Old members of the destination are unlinked before the new ones are linked, so a
               // unit in both groups ends up linked to dirIndex.
               this.linkedIds[this.groups[this.dirIndex][this.counter]] = 0;
               this.groups[this.dirIndex][this.counter] = 0;
            }

            for(this.counter = 0; this.counter < 20; ++this.counter) {
               this.tileValue = this.groups[0][this.counter];
               if (this.tileValue != 0) {
                  this.game.removeLinkedEntry(this.tileValue, 1, -1);
                  this.groups[this.dirIndex][this.counter] = this.tileValue;
                  this.linkedIds[this.tileValue] = this.dirIndex;
               }
            }

            this.currentState = 3;
            this.activeGroup = this.dirIndex;
         }

         this.game.firstFrame = true;
      }

   }

   /**
    * A press released after 1 to 4 ticks recalls group numberKey if its first slot is filled. Area
    * group 4 is emptied first so that its units lose the link to 4.
    */
   final void selectGroup() {
      if (this.holdCounter > 0 && this.holdCounter < 5 && !this.actionLocked) {
         this.actionLocked = false;
         this.holdCounter = 0;
         if (this.groups[this.numberKey][0] != 0) {
            this.activeGroup = this.numberKey;
            this.currentState = 3;

            for(this.counter = 0; this.counter < 20; ++this.counter) {
               if (this.groups[4][this.counter] != 0) {
                  this.linkedIds[this.groups[4][this.counter]] = 0;
                  this.groups[4][this.counter] = 0;
               }
            }

            this.selectedCount = 0;

            for(this.counter = 0; this.counter < 20; ++this.counter) {
               if (this.groups[this.activeGroup][this.counter] != 0) {
                  this.linkedIds[this.groups[this.activeGroup][this.counter]] = this.activeGroup;
                  ++this.selectedCount;
               }
            }

            this.game.textBuffer.delete(0, 300);
            this.game.message = this.game.textBuffer.append(this.game.labels[73]).append(this.selectedCount).toString();
            this.game.firstFrame = true;
            this.game.channelMask = 0;
         }

         this.game.firstFrame = true;
      }

   }

   final void updateTimers() {
      if (this.actionLocked) {
         ++this.holdCounter;
         // A key still locked after 10 ticks is released here, so holdCounter peaks at 11.
         if (this.holdCounter > 10) {
            this.actionLocked = false;
            this.holdCounter = 0;
         }
      }

      if (this.currentState == 4 && this.attackPending) {
         this.attackPending = false;
         this.keyFire = true;
         this.selectedIndex = 0;
         if (this.activeGroup != 0) {
            this.currentState = 3;
         }
      }

      // Placement also ends once playerStats[4] plus bonusHp reaches 50 while a nonzero item with
      // a nonzero bonusTable entry is chosen.
      if (this.currentState == 4 && this.playerStats[4] + this.bonusHp >= 50 && this.bonusTable[this.selectedIndex] != 0 && this.selectedIndex != 0) {
         this.currentState = 0;
         this.selectedIndex = 0;
      }

   }

   /**
    * mode cycles 0, 1, 2. Cells that are empty, 1..50 or -1..-50 give facing 0..2. Side 1 cells
    * give 3..5, or 6 in state 3. The highlighted cell and state 4 give 10. Any other value leaves
    * facing unchanged.
    */
   final void updateTileGraphics() {
      this.tileValue = this.cells[this.cursorY2 + this.originY][this.bestScore + this.originX];
      ++this.mode;
      if (this.mode > 2) {
         this.mode = 0;
      }

      if (this.hasEffect && this.loopCounter == this.bestScore + this.originX && this.loopIndex == this.cursorY2 + this.originY) {
         this.facing = 10;
         this.phaseLength = 10;
      } else {
         if (this.tileValue != 0 && (this.tileValue < 1 || this.tileValue > 50) && (-this.tileValue < 1 || -this.tileValue > 50)) {
            if (this.tileValue >= 51 && this.tileValue <= 100 || -this.tileValue >= 51 && -this.tileValue <= 100) {
               if (this.currentState == 3) {
                  this.facing = 6;
               } else {
                  this.facing = (byte)(3 + this.mode);
               }
            } else if (this.tileValue == -101) {
               this.facing = 0;
            }
         } else {
            this.facing = (byte)(0 + this.mode);
         }

         this.phaseLength = 10;
         // phaseLength is 8 while an area selection runs, and 7 in state 3 over a cell that is not
         // a 1..50 unit.
         if (this.attacking) {
            this.phaseLength = 8;
         } else {
            this.phaseLength = 10;
         }

         if (this.currentState == 3 && this.phaseLength == 10 && this.facing != 6 && this.tileValue != -101) {
            if (this.tileValue >= 1 && this.tileValue <= 50 || -this.tileValue >= 1 && -this.tileValue <= 50) {
               this.facing = 0;
               this.phaseLength = 10;
            } else {
               this.phaseLength = 7;
            }
         }
      }

      if (this.currentState == 4) {
         this.facing = 10;
      }

   }

   /**
    * The highlight lasts six ticks. Step 0 anchors it to the cursor cell. After step 5 it resets,
    * and loopCounter -1 matches no column. It reads tileValue as updateTileGraphics left it.
    */
   final void updateHighlight() {
      if (this.hasEffect) {
         if (this.effectStep == 0) {
            this.loopCounter = this.bestScore + this.originX;
            this.loopIndex = this.cursorY2 + this.originY;
            if (-this.tileValue >= 51 && -this.tileValue <= 100) {
               this.baseFrame = this.baseLevel;
               this.effectIndex = 0;
            } else if (this.tileValue >= 51 && this.tileValue <= 100) {
               this.baseFrame = this.baseLevel;
               this.effectIndex = this.tileValue;
            } else {
               this.baseFrame = 0;
               this.effectIndex = 0;
            }
         }

         ++this.effectStep;
         if (this.effectStep > 5) {
            this.effectStep = 0;
            this.hasEffect = false;
            this.loopCounter = -1;
         }
      }

   }

   /**
    * Walks ids 1..100 upward, which loadUnitState relies on to switch level at 1 and 51. An
    * exception skips the remaining ids for this pass. attackIfReady and updateAction run for every
    * id, active or not.
    */
   final void updateUnits() {
      this.unitDir = 0;
      this.unitLevel = 0;
      this.unitPhase = 0;
      this.cellValue3 = 0;
      this.canAct = false;
      this.handled = false;
      this.unitAction = 0;
      this.deltaX = 0;
      this.deltaY = 0;
      this.distance = 0;
      this.bestDistance = 0;
      this.targetCol = 0;
      this.targetRow = 0;
      this.unitTarget = 0;
      this.clockBase = 0;

      try {
         this.unitIndex = 1;

         while(true) {
            if (this.unitIndex > 100) {
               return;
            }

            this.loadUnitState();
            if (this.activeFlag[this.unitIndex] > 0) {
               this.computeUnitFlags();
               this.updateUnit();
               if (this.tileFlags[this.unitIndex] == 2 && !this.handled) {
                  this.moveUnit();
               }

               // keep the direction within 0..7
               if (this.unitDir < 0) {
                  // Any negative value becomes 7 and any value above 7 becomes 0, so only one-step
                  // overruns keep their meaning.
                  this.unitDir = 7;
               } else if (this.unitDir > 7) {
                  this.unitDir = 0;
               }

               this.actionFrames[this.unitIndex] = this.unitDir;
            } else if (this.activeFlag[this.unitIndex] == -1) {
               this.expireUnit();
            }

            this.attackIfReady();
            this.updateAction();
            ++this.unitIndex;
         }
      } catch (Exception ex) {
      }
   }

   final void loadUnitState() {
      this.handled = false;
      // units 1..50 belong to side 0, units 51..100 to side 1
      if (this.unitIndex == 1) {
         this.level = 0;
      } else if (this.unitIndex == 51) {
         this.level = 1;
      }

      this.deltaX = 0;
      this.deltaY = 0;
      this.actionResult = this.unitTypes[this.unitIndex];
      this.unitDir = this.actionFrames[this.unitIndex];
      this.unitLevel = this.levelBuffer[this.unitIndex];
      this.clockBase = this.seqL[this.actionResult];
   }

   /**
    * A unit may act when tileFlags is 1, or when it is 0 and frameCount has reached its
    * lastUpdate. Types with aggroTable 1 rewrite their id into their cell and skip the building
    * check. Others standing on a building cell with negative barMode cannot act.
    */
   final void computeUnitFlags() {
      this.canAct = false;
      if (this.tileFlags[this.unitIndex] == 1 || this.tileFlags[this.unitIndex] == 0 && this.lastUpdate[this.unitIndex] <= this.frameCount) {
         this.canAct = true;
      }

      if (this.aggroTable[this.actionResult] == 1) {
         this.cells[this.unitY[this.unitIndex]][this.unitX[this.unitIndex]] = this.unitIndex;
         return;
      }

      if (this.cells[this.unitY[this.unitIndex]][this.unitX[this.unitIndex]] < 0 && this.barMode[-this.cells[this.unitY[this.unitIndex]][this.unitX[this.unitIndex]]] < 0) {
         this.canAct = false;
      }

   }

}
