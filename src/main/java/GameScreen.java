import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
  implements Runnable
{
  boolean alphaFlag = false;
  GameScreen2 game;
  boolean bravoFlag = false;
  boolean charlieFlag;
  boolean deltaFlag;
  boolean echoFlag = false;
  boolean foxtrotFlag = false;
  boolean golfFlag = false;
  boolean hotelFlag = false;
  boolean indiaFlag = false;
  boolean julietFlag = false;
  boolean kiloFlag = false;
  boolean limaFlag = false;
  boolean mikeFlag = false;
  boolean novemberFlag = false;
  boolean oscarFlag = false;
  boolean papaFlag = false;
  boolean quebecFlag = false;
  boolean romeoFlag = false;
  boolean sierraFlag = false;
  boolean tangoFlag;
  /**
   * side picks the other side through 1 - side in two-entry tables, so it must be 0 or 1 whenever
   * targets are scanned.
   */
  byte side = 2;
  boolean uniformFlag = false;
  byte[][] unitMap;
  Random random = new Random(1L);
  boolean victorFlag;
  boolean whiskeyFlag;
  byte xrayValue;
  byte yankeeValue;
  byte zuluValue;
  byte alphaValue = 0;
  byte bravoValue;
  byte unitIndex;
  byte unitType;
  byte[] unitX;
  byte[] unitY;
  byte[] unitDir;
  byte[] unitAlert;
  /**
   * Sized 102 so that ids up to 101 can index it. Map cells 1 to 100 hold unit ids.
   */
  byte[] unitHealth = new byte[102];
  byte[] unitCellX = new byte[102];
  byte[] unitCellY = new byte[102];
  byte[] unitMoveState = new byte[102];
  byte[] unitReload;
  byte[] pathLength;
  byte[][] pathX;
  byte[][] pathY;
  byte[] pathStep;
  // first unit slot of each side
  final byte[] unitSlotBase = { 0, 50 };
  byte[][][] cellUnits;
  // first building slot of each side
  final byte[] buildingSlotBase = { 0, 50 };
  byte[][][] cellBuildings;
  // how many of the eight directions a unit type may be off its target and still fire
  final byte[] turnTolerance = { 1, 0, 3, 0, 0, 0, 1, 0, 3, 0, 0, 0, 3, 3 };
  final byte[] attackRange;
  final short[] sightRangeSq;
  final byte[] canPursue;
  byte[] buildingX;
  byte[] buildingY;
  byte[] buildingHealth;
  byte[] unitOrder;
  byte[] unitPhase;
  byte[] unitMoving;
  byte[] attackState;
  byte[] attackDir;
  byte[] attackTarget;
  byte[] orderTarget;
  byte[] destX;
  byte[] destY;
  byte[] waypointX;
  byte[] waypointY;
  byte[] searchMode;
  byte repathCount;
  byte pendingMove;
  boolean repathNeeded;
  int targetDistSq;
  int deltaX;
  int deltaY;
  // entries are direction * 10 + distance, indexed by [9 + dy][9 + dx]
  byte[][] dirTable;
  byte checkId;
  byte checkX;
  byte checkY;
  byte checkResult;
  byte checkDx;
  byte checkDy;
  byte tableEntry;
  byte turnDiff;
  byte checkHealth;
  int turnOneWay;
  int turnOtherWay;
  boolean inFireArc;
  boolean needFacing;
  boolean checkBuilding;
  byte startX;
  byte startY;
  byte goalX;
  byte goalY;
  byte stepX;
  byte stepY;
  byte axisStepX;
  byte axisStepY;
  byte traceX;
  byte traceY;
  int minorDelta;
  int majorDelta;
  int stepIndex;
  int variant;
  int pointCount;
  int jumpX;
  int jumpY;
  int pathDx;
  int pathDy;
  int absDx;
  int absDy;
  byte prevLength;
  byte prevWaypointX;
  byte prevWaypointY;
  byte[][] candidateX;
  byte[][] candidateY;
  byte[] candidateLength;
  byte[] candidateBlocked;
  byte fewestBlocked;
  byte chosenPath;
  boolean pathBlocked;
  byte pathPattern;
  byte variantCount;
  final byte[][] pathPatterns;
  byte noPath;
  byte detourCount;
  boolean detourDone;
  byte swapLength;
  byte[] swapBuffer;
  int scanCellY;
  int scanCellX;
  int scanSlot;
  int scanMinX;
  int scanMaxX;
  int scanMinY;
  int scanMaxY;
  int bestDistSq;
  int distSq;
  byte foundTarget;
  byte scanId;
  boolean requireFacing;
  int cellValue;

  /**
   * Consumes a pending move once. A unit part-way along a path re-plans from where it stands, and
   * one that has taken no step goes back to phase 1.
   */
  final void handlePendingMove() {
    if (this.pendingMove == 1) {
      this.pendingMove = 0;
      if (this.pathStep[this.unitIndex] > 0) {
        findPath();
        // When findPath leaves noPath at 1, the unit stops and goes back to phase 1.
        if (this.noPath == 1) {
          this.unitPhase[this.unitIndex] = 1;
          this.unitMoving[this.unitIndex] = 0;
          return;
        }
      } else {
        this.unitPhase[this.unitIndex] = 1;
      }
    }
  }

  /**
   * For a move order, the path is re-planned from step 0. A non-empty path gives phase 2. An empty
   * path gives phase 3, or phase 1 with the unit stopped when noPath is 1.
   */
  final void planMove() {
    if (this.unitOrder[this.unitIndex] == 1) {
      this.pathStep[this.unitIndex] = 0;
      findPath();
      if (this.pathLength[this.unitIndex] > 0) {
        this.unitPhase[this.unitIndex] = 2;
        return;
      }
      this.unitPhase[this.unitIndex] = 3;
      if (this.noPath == 1) {
        this.unitPhase[this.unitIndex] = 1;
        this.unitMoving[this.unitIndex] = 0;
      }
    }
  }

  /**
   * Runs only for idle units. A unit target gives order 3 and posts an event. A building target
   * gives order 5, with the building id made positive again.
   */
  final void idleScan() {
    if (this.unitOrder[this.unitIndex] == 0) {
      this.requireFacing = false;
      findNearestTarget();
      if (this.foundTarget > 0) {
        this.orderTarget[this.unitIndex] = this.foundTarget;
        this.unitOrder[this.unitIndex] = 3;
        this.game.postEvent(this.unitX[this.unitIndex], this.unitY[this.unitIndex], (byte) 6, this.side, this.orderTarget[this.unitIndex]);
        return;
      }
      if (this.foundTarget < 0) {
        this.orderTarget[this.unitIndex] = (byte) -this.foundTarget;
        this.unitOrder[this.unitIndex] = 5;
        return;
      }
      if (this.foundTarget == 0) {
        return;
      }
      this.unitOrder[this.unitIndex] = 0;
      this.unitPhase[this.unitIndex] = 1;
      this.unitMoving[this.unitIndex] = 0;
    }
  }

  final void approachTarget() {
    if (this.unitOrder[this.unitIndex] == 2) {
      this.needFacing = false;
      this.checkBuilding = false;
      this.checkId = this.orderTarget[this.unitIndex];
      checkTarget();
      if (this.checkResult != -1) {
        this.unitPhase[this.unitIndex] = 3;
        return;
      }
      this.pathStep[this.unitIndex] = 0;
      this.destX[this.unitIndex] = this.unitX[this.orderTarget[this.unitIndex]];
      this.destY[this.unitIndex] = this.unitY[this.orderTarget[this.unitIndex]];
      findPath();
      if (this.pathLength[this.unitIndex] > 0) {
        this.unitPhase[this.unitIndex] = 2;
        return;
      }
      this.unitPhase[this.unitIndex] = 3;
      if (this.noPath == 1) {
        this.unitPhase[this.unitIndex] = 1;
        this.unitMoving[this.unitIndex] = 0;
      }
    }
  }

  final void pursueTarget() {
    if ((this.unitOrder[this.unitIndex] == 3) || (this.unitOrder[this.unitIndex] == 6)) {
      if (this.unitAlert[this.unitIndex] > 0) {
        this.game.postEvent(this.unitX[this.unitIndex], this.unitY[this.unitIndex], (byte) 6, this.side, this.orderTarget[this.unitIndex]);
      }
      this.needFacing = false;
      this.checkBuilding = false;
      this.checkId = this.orderTarget[this.unitIndex];
      checkTarget();
      if (this.checkResult != -1) {
        this.unitPhase[this.unitIndex] = 3;
      } else {
        this.requireFacing = false;
        this.searchMode[this.unitIndex] = 2;
        findNearestTarget();
        choosePursuit();
      }
      // Order 6 is turned into 3 only after choosePursuit has run. That way the wider pursuit
      // range in chaseOrGiveUp applies for this one pass.
      if (this.unitOrder[this.unitIndex] == 6) {
        this.unitOrder[this.unitIndex] = 3;
      }
    }
  }

  final void choosePursuit() {
    if (this.foundTarget != 0) {
      this.orderTarget[this.unitIndex] = this.foundTarget;
      this.unitPhase[this.unitIndex] = 3;
      return;
    }
    if (this.canPursue[this.unitType] != 0) {
      if ((this.orderTarget[this.unitIndex] > 0) && (this.unitHealth[this.orderTarget[this.unitIndex]] > 0)) {
        this.targetDistSq = (this.unitX[this.unitIndex] - this.unitX[this.orderTarget[this.unitIndex]]) * (this.unitX[this.unitIndex] - this.unitX[this.orderTarget[this.unitIndex]]) + (this.unitY[this.unitIndex] - this.unitY[this.orderTarget[this.unitIndex]]) * (this.unitY[this.unitIndex] - this.unitY[this.orderTarget[this.unitIndex]]);
      } else {
        // A dead target, or an id of 0 or below, gets 10000. That fails the 256 range and any
        // sight range below 10000, so the chase is given up.
        this.targetDistSq = 10000;
      }
      chaseOrGiveUp();
    }
  }

  final void chaseOrGiveUp() {
    // deltaX holds the pursuit range here
    if (this.unitOrder[this.unitIndex] == 6) {
      // 256 is 16 squared, so a chase under order 6 reaches 16 cells.
      this.deltaX = 256;
    } else {
      this.deltaX = this.sightRangeSq[this.unitType];
    }
    if (this.deltaX >= this.targetDistSq) {
      this.pathStep[this.unitIndex] = 0;
      this.destX[this.unitIndex] = this.unitX[this.orderTarget[this.unitIndex]];
      this.destY[this.unitIndex] = this.unitY[this.orderTarget[this.unitIndex]];
      findPath();
      if (this.pathLength[this.unitIndex] > 0) {
        this.unitPhase[this.unitIndex] = 2;
        return;
      }
      this.unitPhase[this.unitIndex] = 3;
      if (this.noPath == 1) {
        this.unitPhase[this.unitIndex] = 1;
        this.unitMoving[this.unitIndex] = 0;
        return;
      }
    } else {
      // Giving up clears the target to -1, drops the unit to idle and asks for a re-plan.
      // repathCount counts these requests.
      this.orderTarget[this.unitIndex] = -1;
      this.unitOrder[this.unitIndex] = 0;
      this.unitPhase[this.unitIndex] = 1;
      this.repathNeeded = true;
      this.repathCount++;
    }
  }

  final void approachBuilding() {
    if ((this.unitOrder[this.unitIndex] == 4) || (this.unitOrder[this.unitIndex] == 5)) {
      this.needFacing = false;
      this.checkBuilding = true;
      this.checkId = this.orderTarget[this.unitIndex];
      checkTarget();
      if (this.checkResult != -1) {
        this.unitPhase[this.unitIndex] = 3;
        return;
      }
      chaseBuildingOrGiveUp();
    }
  }

  final void chaseBuildingOrGiveUp() {
    if (this.unitOrder[this.unitIndex] == 4) {
      this.pathStep[this.unitIndex] = 0;
      this.destX[this.unitIndex] = this.buildingX[this.orderTarget[this.unitIndex]];
      this.destY[this.unitIndex] = this.buildingY[this.orderTarget[this.unitIndex]];
      findPath();
      if (this.pathLength[this.unitIndex] > 0) {
        this.unitPhase[this.unitIndex] = 2;
        return;
      }
      this.unitPhase[this.unitIndex] = 3;
      if (this.noPath == 1) {
        this.unitPhase[this.unitIndex] = 1;
        this.unitMoving[this.unitIndex] = 0;
        return;
      }
    } else {
      this.orderTarget[this.unitIndex] = -1;
      this.unitOrder[this.unitIndex] = 0;
      this.unitPhase[this.unitIndex] = 1;
      this.repathNeeded = true;
      this.repathCount++;
    }
  }

  final void checkTargetInRange() {
    if ((this.unitOrder[this.unitIndex] == 2) || (this.unitOrder[this.unitIndex] == 3) || (this.unitOrder[this.unitIndex] == 4)) {
      this.needFacing = false;
      if (this.unitOrder[this.unitIndex] == 4) {
        this.checkBuilding = true;
      } else {
        this.checkBuilding = false;
      }
      this.checkId = this.orderTarget[this.unitIndex];
      checkTarget();
      if (this.checkResult != -1) {
        this.unitPhase[this.unitIndex] = 3;
      }
    }
  }

  final void updateMovement() {
    if (this.unitPhase[this.unitIndex] != 3) {
      scanWhileMoving();
      if (this.pathStep[this.unitIndex] < this.pathLength[this.unitIndex]) {
        this.unitMoving[this.unitIndex] = 1;
        if ((this.unitOrder[this.unitIndex] == 2) || (this.unitOrder[this.unitIndex] == 3) || (this.unitOrder[this.unitIndex] == 4)) {
          this.deltaX = this.destX[this.unitIndex] - this.unitX[this.unitIndex];
          this.deltaY = this.destY[this.unitIndex] - this.unitY[this.unitIndex];
          // Stops early once strictly inside attackRange - 1. Example: with attackRange 5, the
          // unit stops when the squared distance is under 16.
          if (this.deltaX * this.deltaX + this.deltaY * this.deltaY < (this.attackRange[this.unitType] - 1) * (this.attackRange[this.unitType] - 1)) {
            this.unitPhase[this.unitIndex] = 3;
            return;
          }
        }
      } else {
        this.deltaX = this.destX[this.unitIndex] - this.unitX[this.unitIndex];
        this.deltaY = this.destY[this.unitIndex] - this.unitY[this.unitIndex];
        // Only a destination more than 6 cells away on either axis gets a new path.
        if ((this.deltaX < -6) || (this.deltaX > 6) || (this.deltaY < -6) || (this.deltaY > 6)) {
          findPath();
        }
        this.unitPhase[this.unitIndex] = 3;
        this.pathStep[this.unitIndex] = 0;
        this.pathLength[this.unitIndex] = 0;
        this.unitMoving[this.unitIndex] = 0;
      }
    }
  }

  final void scanWhileMoving() {
    if (((this.unitOrder[this.unitIndex] == 1) || (this.unitOrder[this.unitIndex] == 2) || (this.unitOrder[this.unitIndex] == 3) || (this.unitOrder[this.unitIndex] == 4)) && (this.unitReload[this.unitIndex] == 0)) {
      this.requireFacing = true;
      // Types 0, 2, 6 and 8 may also pick buildings while moving, while the other types pick only
      // units. This scan runs only when reload is 0. It sets attackState and attackTarget without
      // changing the order, so the unit keeps moving.
      if ((this.unitType != 0) && (this.unitType != 6) && (this.unitType != 2) && (this.unitType != 8)) {
        this.searchMode[this.unitIndex] = 2;
      } else {
        this.searchMode[this.unitIndex] = 0;
      }
      findNearestTarget();
      if (this.foundTarget != 0) {
        this.attackState[this.unitIndex] = 2;
        this.attackTarget[this.unitIndex] = this.foundTarget;
      }
    }
  }

  final void checkArrival() {
    if (this.unitOrder[this.unitIndex] == 1) {
      // The waypoint is the reachable end of the last path. Reaching it completes a move order;
      // otherwise the unit re-plans.
      if ((this.waypointX[this.unitIndex] == this.unitX[this.unitIndex]) && (this.waypointY[this.unitIndex] == this.unitY[this.unitIndex])) {
        this.unitOrder[this.unitIndex] = 0;
        this.unitPhase[this.unitIndex] = 1;
        return;
      }
      this.unitPhase[this.unitIndex] = 1;
      this.repathNeeded = true;
      this.repathCount++;
    }
  }

  final void tryAttackUnit() {
    if ((this.unitOrder[this.unitIndex] == 2) || (this.unitOrder[this.unitIndex] == 3)) {
      this.needFacing = true;
      this.checkBuilding = false;
      this.checkId = this.orderTarget[this.unitIndex];
      checkTarget();
      if (this.checkResult != -1) {
        this.attackTarget[this.unitIndex] = this.orderTarget[this.unitIndex];
        // The aim direction is kept even while reloading. attackState is set only when reload is
        // 0.
        this.attackDir[this.unitIndex] = this.checkResult;
        if (this.unitReload[this.unitIndex] == 0) {
          this.attackState[this.unitIndex] = 2;
          return;
        }
      } else {
        // A lost direct attack target turns into pursuit, so the next pass may chase it or give
        // up.
        if (this.unitOrder[this.unitIndex] == 2) {
          this.unitOrder[this.unitIndex] = 3;
        }
        this.attackState[this.unitIndex] = 0;
        this.unitPhase[this.unitIndex] = 1;
        this.repathNeeded = true;
        this.repathCount++;
      }
    }
  }

  final void scanNearBuilding() {
    if (this.unitOrder[this.unitIndex] == 5) {
      this.requireFacing = false;
      this.searchMode[this.unitIndex] = 2;
      findNearestTarget();
      if (this.foundTarget > 0) {
        this.orderTarget[this.unitIndex] = this.foundTarget;
        this.unitOrder[this.unitIndex] = 3;
        this.unitPhase[this.unitIndex] = 1;
        this.repathNeeded = true;
        this.repathCount++;
      }
    }
  }

  final void tryAttackBuilding() {
    if (((this.unitOrder[this.unitIndex] == 4) || (this.unitOrder[this.unitIndex] == 5)) && (this.unitPhase[this.unitIndex] == 3)) {
      this.needFacing = true;
      this.checkBuilding = true;
      this.checkId = this.orderTarget[this.unitIndex];
      checkTarget();
      if (this.checkResult != -1) {
        // buildings are attacked through negative ids
        this.attackTarget[this.unitIndex] = (byte) (-1 * this.orderTarget[this.unitIndex]);
        this.attackDir[this.unitIndex] = this.checkResult;
        if (this.unitReload[this.unitIndex] == 0) {
          this.attackState[this.unitIndex] = 2;
          return;
        }
      } else {
        this.unitOrder[this.unitIndex] = 0;
        this.attackState[this.unitIndex] = 0;
        this.unitPhase[this.unitIndex] = 1;
        this.repathNeeded = true;
        this.repathCount++;
      }
    }
  }

  /**
   * Leaves checkResult at -1 unless checkId names a live unit or building in range. Ids of 0 or
   * below never qualify. An id outside the arrays throws, and the exception is swallowed, which
   * also leaves -1.
   */
  final void checkTarget() {
    try {
      this.checkResult = -1;
      if (this.checkBuilding) {
        this.checkHealth = this.buildingHealth[this.checkId];
      } else {
        this.checkHealth = this.unitHealth[this.checkId];
      }
    } catch (Exception ignored) {}
    try {
      if ((this.checkId > 0) && (this.checkHealth > 0)) {
        if (this.checkBuilding) {
          this.checkX = this.buildingX[this.checkId];
          this.checkY = this.buildingY[this.checkId];
        } else {
          this.checkX = this.unitX[this.checkId];
          this.checkY = this.unitY[this.checkId];
        }
        this.checkDx = (byte) (this.checkX - this.unitX[this.unitIndex]);
        this.checkDy = (byte) (this.checkY - this.unitY[this.unitIndex]);
        checkRangeAndFacing();
      }
      return;
    } catch (Exception ignored) {
      return;
    }
  }

  /**
   * Sets checkResult only when the target is within attackRange. The box test comes first so the
   * dirTable indexes stay within 9 ± attackRange. With needFacing the result is the direction 0 to
   * 7, and inFireArc tells whether the unit already faces close enough. Without needFacing the
   * result is 1.
   */
  final void checkRangeAndFacing() {
    if ((-1 * this.attackRange[this.unitType] <= this.checkDx) && (this.checkDx <= this.attackRange[this.unitType]) && (-1 * this.attackRange[this.unitType] <= this.checkDy) && (this.checkDy <= this.attackRange[this.unitType])) {
      this.tableEntry = this.dirTable[9 + this.checkDy][9 + this.checkDx];
      // Entries of 90 or more never count as in range. Example: entry 34 is direction 3 at
      // distance 4, which is in range for attackRange 4 or more.
      if ((this.tableEntry < 90) && (this.tableEntry % 10 <= this.attackRange[this.unitType])) {
        if (this.needFacing) {
          this.checkResult = (byte) (this.tableEntry / 10);
          this.inFireArc = false;
          // shortest turn between the facing and the target direction, out of eight
          this.turnOneWay = (byte) (this.unitDir[this.unitIndex] - this.checkResult);
          if (this.turnOneWay < 0) {
            this.turnOneWay = 0 - this.turnOneWay;
          }
          // Example: facing 7 with target direction 1 gives 6 one way and 2 the other, so turnDiff
          // is 2.
          this.turnOtherWay = 8 - this.turnOneWay;
          if (this.turnOneWay < this.turnOtherWay) {
            this.turnDiff = (byte) this.turnOneWay;
          } else {
            this.turnDiff = (byte) this.turnOtherWay;
          }
          if (this.turnDiff <= this.turnTolerance[this.unitType]) {
            this.inFireArc = true;
            return;
          }
          this.inFireArc = false;
          return;
        }
        this.checkResult = 1;
      }
    }
  }

  /**
   * foundTarget ends as a positive unit id, a negated building id, or 0 for none. 10000 is above
   * any squared distance that can pass the range box. Only the other side, 1 - side, is scanned,
   * so side must be 0 or 1; any other value throws and the catch leaves no target.
   */
  final void findNearestTarget() {
    try {
      this.bestDistSq = 10000;
      this.foundTarget = 0;
      this.scanMinX = this.unitCellX[this.unitIndex];
      this.scanMaxX = this.unitCellX[this.unitIndex];
      this.scanMinY = this.unitCellY[this.unitIndex];
      this.scanMaxY = this.unitCellY[this.unitIndex];
      // widen the scan to neighbouring 20x20 cells the attack range reaches into
      if (this.unitX[this.unitIndex] - this.attackRange[this.unitType] < 20 * this.unitCellX[this.unitIndex]) {
        if (this.scanMinX > 0) {
          this.scanMinX--;
        }
      } else if ((this.unitX[this.unitIndex] + this.attackRange[this.unitType] >= 20 * (this.unitCellX[this.unitIndex] + 1)) && (this.scanMaxX < 5)) {
        this.scanMaxX++;
      }
      if (this.unitY[this.unitIndex] - this.attackRange[this.unitType] < 20 * this.unitCellY[this.unitIndex]) {
        if (this.scanMinY > 0) {
          this.scanMinY--;
        }
      } else if ((this.unitY[this.unitIndex] + this.attackRange[this.unitType] >= 20 * (this.unitCellY[this.unitIndex] + 1)) && (this.scanMaxY < 5)) {
        this.scanMaxY++;
      }
      scanUnits();
      scanBuildings();
      return;
    } catch (Exception ignored) {
      return;
    }
  }

  final void scanUnits() {
    this.scanCellY = this.scanMinY;
    while (this.scanCellY <= this.scanMaxY) {
      this.scanCellX = this.scanMinX;
      while (this.scanCellX <= this.scanMaxX) {
        this.scanSlot = this.unitSlotBase[1 - this.side];
        // A cell's list for one side starts at that side's base slot. It ends at the first 0 or
        // after 50 entries.
        while (((this.scanId = this.cellUnits[this.scanCellY][this.scanCellX][this.scanSlot]) != 0) && (this.scanSlot < this.unitSlotBase[1 - this.side] + 50)) {
          this.checkId = this.scanId;
          this.needFacing = true;
          this.checkBuilding = false;
          checkTarget();
          // With requireFacing set, only targets already in the fire arc count; otherwise any
          // target in range counts.
          if ((this.checkResult != -1) && (!this.requireFacing || this.requireFacing && this.inFireArc)) {
            this.distSq = this.checkDx * this.checkDx + this.checkDy * this.checkDy;
            if (this.bestDistSq > this.distSq) {
              this.bestDistSq = this.distSq;
              this.foundTarget = this.scanId;
            }
          }
          this.scanSlot++;
        }
        this.scanCellX++;
      }
      this.scanCellY++;
    }
  }

  final void scanBuildings() {
    // Units take priority: buildings are scanned only when no unit was found and searchMode is 0.
    if ((this.foundTarget == 0) && (this.searchMode[this.unitIndex] == 0)) {
      this.scanCellY = this.scanMinY;
      while (this.scanCellY <= this.scanMaxY) {
        this.scanCellX = this.scanMinX;
        while (this.scanCellX <= this.scanMaxX) {
          this.scanSlot = this.buildingSlotBase[1 - this.side];
          while (((this.scanId = this.cellBuildings[this.scanCellY][this.scanCellX][this.scanSlot]) != 0) && (this.scanSlot < this.unitSlotBase[1 - this.side] + 50)) {
            this.checkId = this.scanId;
            this.needFacing = true;
            this.checkBuilding = true;
            checkTarget();
            if ((this.checkResult != -1) && (!this.requireFacing || this.requireFacing && this.inFireArc)) {
              this.distSq = this.checkDx * this.checkDx + this.checkDy * this.checkDy;
              if (this.bestDistSq > this.distSq) {
                this.bestDistSq = this.distSq;
                // buildings are reported as negative ids
                this.foundTarget = (byte) -this.scanId;
              }
            }
            this.scanSlot++;
          }
          this.scanCellX++;
        }
        this.scanCellY++;
      }
    }
  }

  /**
   * Swaps array references instead of copying. The unit takes the chosen candidate's arrays and
   * length, and its old arrays become that candidate's buffer for the next search. The old length
   * left in candidateLength is cleared at the start of the next findPath.
   */
  final void exchangePath() {
    this.swapBuffer = this.pathX[this.unitIndex];
    this.pathX[this.unitIndex] = this.candidateX[this.chosenPath];
    this.candidateX[this.chosenPath] = this.swapBuffer;
    this.swapBuffer = this.pathY[this.unitIndex];
    this.pathY[this.unitIndex] = this.candidateY[this.chosenPath];
    this.candidateY[this.chosenPath] = this.swapBuffer;
    this.swapLength = this.pathLength[this.unitIndex];
    this.pathLength[this.unitIndex] = this.candidateLength[this.chosenPath];
    this.candidateLength[this.chosenPath] = this.swapLength;
  }

  /**
   * Returns 0 when a path may pass through map cell [y][x], otherwise the value that blocks it.
   * Values 1 to 100 are unit ids, 101 never blocks, and any other nonzero value blocks as it is.
   * The arguments come in the order y, then x.
   */
  final int blockerAt(int y, int x) {
    this.cellValue = this.unitMap[y][x];
    if ((this.cellValue > 0) && (this.cellValue <= 100)) {
      // units in move state 1 or 2 only block when right next to the start
      if ((this.unitMoveState[this.cellValue] != 1) && (this.unitMoveState[this.cellValue] != 2) || (this.startX - x <= 1) && (this.startX - x >= -1) && (this.startY - y <= 1) && (this.startY - y >= -1)) {
        return this.cellValue;
      }
      return 0;
    }
    if (this.cellValue == 101) {
      return 0;
    }
    return this.cellValue;
  }

  /**
   * Builds a straight-line path from the unit to destX/destY. Up to three variants are traced,
   * each into its own candidate buffer. The first variant with no blocked points wins; if none is
   * clear, the one with the fewest blocked points is used. noPath and the unit's path length and
   * step are cleared before tracing.
   */
  final void findPath() {
    this.noPath = 0;
    this.detourCount = 0;
    this.detourDone = false;
    this.startX = this.unitX[this.unitIndex];
    this.startY = this.unitY[this.unitIndex];
    this.goalX = this.destX[this.unitIndex];
    this.goalY = this.destY[this.unitIndex];
    this.waypointX[this.unitIndex] = this.destX[this.unitIndex];
    this.waypointY[this.unitIndex] = this.destY[this.unitIndex];
    this.candidateLength[0] = 0;
    this.candidateLength[1] = 0;
    this.candidateLength[2] = 0;
    this.candidateBlocked[0] = 0;
    this.candidateBlocked[1] = 0;
    this.candidateBlocked[2] = 0;
    this.pathDx = this.goalX - this.startX;
    this.pathDy = this.goalY - this.startY;
    this.pathLength[this.unitIndex] = 0;
    this.pathStep[this.unitIndex] = 0;
    this.absDx = this.pathDx;
    this.absDy = this.pathDy;
    if (this.absDx < 0) {
      this.absDx = -1 * this.pathDx;
    }
    if (this.absDy < 0) {
      this.absDy = -1 * this.pathDy;
    }
    if (this.pathDx > 0) {
      this.stepX = 1;
    } else if (this.pathDx < 0) {
      this.stepX = -1;
    } else if (this.pathDx == 0) {
      this.stepX = 0;
    }
    if (this.pathDy > 0) {
      this.stepY = 1;
    } else if (this.pathDy < 0) {
      this.stepY = -1;
    } else if (this.pathDy == 0) {
      this.stepY = 0;
    }
    if (this.absDx > this.absDy) {
      this.minorDelta = this.absDy;
      this.majorDelta = this.absDx;
      this.axisStepX = this.stepX;
      this.axisStepY = 0;
    } else {
      this.minorDelta = this.absDx;
      this.majorDelta = this.absDy;
      this.axisStepX = 0;
      this.axisStepY = this.stepY;
    }
    // Picks row 0 to 2 of pathPatterns, which decides the tracer for each variant. Because random
    // has a fixed seed, the same calls give the same rows on every run.
    this.pathPattern = (byte) ((this.random.nextInt() & 0xf) % 3);
    this.variantCount = 3;
    this.chosenPath = -1;
    tracePaths();
    if (this.chosenPath == -1) {
      // no clear path: take the one with the fewest blocked points
      this.pathBlocked = true;
      // 100 is above the 50-point cap, so every candidate's count is lower and some variant is
      // always picked.
      this.fewestBlocked = 100;
      this.variant = 0;
      while (this.variant < this.variantCount) {
        if (this.candidateBlocked[this.variant] < this.fewestBlocked) {
          this.chosenPath = (byte) this.variant;
          this.fewestBlocked = this.candidateBlocked[this.variant];
        }
        this.variant++;
      }
    } else {
      this.pathBlocked = false;
    }
    // The untrimmed end is remembered so the trim below can be undone.
    this.prevLength = this.candidateLength[this.chosenPath];
    if (this.prevLength > 0) {
      this.prevWaypointX = this.candidateX[this.chosenPath][this.candidateLength[this.chosenPath] - 1];
      this.prevWaypointY = this.candidateY[this.chosenPath][this.candidateLength[this.chosenPath] - 1];
    } else {
      this.prevWaypointX = this.unitX[this.unitIndex];
      this.prevWaypointY = this.unitY[this.unitIndex];
    }
    // drop blocked points from the end of the path
    while ((this.candidateLength[this.chosenPath] > 0) && (blockerAt(this.candidateY[this.chosenPath][this.candidateLength[this.chosenPath] - 1], this.candidateX[this.chosenPath][this.candidateLength[this.chosenPath] - 1]) != 0)) {
      this.candidateLength[this.chosenPath]--;
    }
    if (this.candidateLength[this.chosenPath] > 0) {
      this.waypointX[this.unitIndex] = this.candidateX[this.chosenPath][this.candidateLength[this.chosenPath] - 1];
      this.waypointY[this.unitIndex] = this.candidateY[this.chosenPath][this.candidateLength[this.chosenPath] - 1];
    } else {
      this.waypointX[this.unitIndex] = this.unitX[this.unitIndex];
      this.waypointY[this.unitIndex] = this.unitY[this.unitIndex];
    }
    // If trimming pulled the end back further than the attack range, the untrimmed path is kept.
    // Example: with attack range 4, an end that moves back 3 across and 4 down gives 25 > 16, so
    // the length and waypoint are restored.
    if (this.prevLength != this.candidateLength[this.chosenPath]) {
      this.jumpX = this.waypointX[this.unitIndex] - this.prevWaypointX;
      this.jumpY = this.waypointY[this.unitIndex] - this.prevWaypointY;
      if (this.jumpX * this.jumpX + this.jumpY * this.jumpY > this.attackRange[this.unitType] * this.attackRange[this.unitType]) {
        this.candidateLength[this.chosenPath] = this.prevLength;
        this.waypointX[this.unitIndex] = this.prevWaypointX;
        this.waypointY[this.unitIndex] = this.prevWaypointY;
      }
    }
    if (this.pathBlocked) {
      resolveBlockedPath();
    }
    // destX/destY are set back to the goal read at entry, so callers see the requested destination
    // rather than the waypoint.
    this.destX[this.unitIndex] = this.goalX;
    this.destY[this.unitIndex] = this.goalY;
    exchangePath();
  }

  /**
   * Stops at the first variant with no blocked points. An exception while tracing ends the search
   * with chosenPath possibly still -1, which the fewest-blocked fallback then handles.
   */
  final void tracePaths() {
    try {
      this.variant = 0;
      while (this.variant < this.variantCount) {
        tracePathType0();
        tracePathType1();
        tracePathType2();
        if (this.candidateBlocked[this.variant] == 0) {
          this.chosenPath = (byte) this.variant;
          return;
        }
        this.variant++;
      }
      return;
    } catch (Exception ignored) {
      return;
    }
  }

  /**
   * Runs only when the pattern assigns this tracer to the current variant. The points exclude the
   * start, so a path has max(|dx|, |dy|) points, capped at 50. Example: from (0,0) to (5,2) it
   * makes 3 straight steps to (3,0), then 2 diagonal steps to (5,2), giving 5 points.
   */
  final void tracePathType0() {
    if (this.pathPatterns[this.pathPattern][this.variant] == 0) {
      this.pointCount = 0;
      this.traceX = this.startX;
      this.traceY = this.startY;
      this.candidateBlocked[this.variant] = 0;
      // straight steps along the major axis first, then diagonal steps
      this.stepIndex = 0;
      while ((this.stepIndex < this.majorDelta - this.minorDelta) && (this.pointCount < 50)) {
        this.traceX += this.axisStepX;
        this.traceY += this.axisStepY;
        this.candidateX[this.variant][this.pointCount] = this.traceX;
        this.candidateY[this.variant][this.pointCount] = this.traceY;
        if (blockerAt(this.candidateY[this.variant][this.pointCount], this.candidateX[this.variant][this.pointCount]) != 0) {
          // Blocked points are counted but still kept in the path.
          this.candidateBlocked[this.variant]++;
        }
        this.pointCount++;
        this.stepIndex++;
      }
      this.stepIndex = 0;
      while ((this.stepIndex < this.minorDelta) && (this.pointCount < 50)) {
        this.traceX += this.stepX;
        this.traceY += this.stepY;
        this.candidateX[this.variant][this.pointCount] = this.traceX;
        this.candidateY[this.variant][this.pointCount] = this.traceY;
        if (blockerAt(this.candidateY[this.variant][this.pointCount], this.candidateX[this.variant][this.pointCount]) != 0) {
          this.candidateBlocked[this.variant]++;
        }
        this.pointCount++;
        this.stepIndex++;
      }
      this.candidateLength[this.variant] = (byte) this.pointCount;
    }
  }
}
