import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2
{
    GameScreen game;

    byte value163 = (byte)102;

    byte[] byteBuffer;
    Graphics backGraphics;

    final StringBuffer textBuffer = new StringBuffer(300);  // text buffer
    String[] labels = new String[98];

    byte phase;

    short[] frequencyD;

    byte lastKey2;
    byte[] pieceTypes;
    byte[] bufferG;

    final byte[] holderByte = new byte[1];

    byte[] bufferI;
    short cursorIndex2;

    byte direction;
    byte[] bufferJ;

    byte[] bufferA5 = {36, 54, 8, 6, 16, 14, 12, 12, 12, 31, 4, 3, 6, 7, 3};

    byte[] keyBuffer = new byte[18];

    byte[] keyMap = {10, 11, 12, 0, 0, 0, 13, 14, 0, 0, 0, 0, 0, 0, 0, 0};

    byte difficulty = (byte)0;

    final byte[] octaveScale = {14, 12, 10};

    final byte[] healthTable = {18, 14, 10};

    byte lastRow = 0;

    byte lastCol = 0;

    int bestScore = 2147000000;

    byte[] delayA = {0,0,0};

    byte[] attackCounts = {0,0,0};

    byte instrumentIndex = (byte)0;

    byte loopCounter = (byte)0;

    byte[] slotTypes = {-1, -1, -1};
    byte[] channelFlags = {0, 0, 0};
    byte[] channelX = {-1, -1, -1};
    byte[] channelY = {-1, -1, -1};
    byte[] channelStep = {0, 0, 0};
    int[] channelDue = {2147000000, 2147000000, 2147000000};
    byte[] channelLane = {-1, -1, -1};
    byte[] bufX = {0, 0, 0};
    byte[] bufY = {0, 0, 0};
    int[] candidateScores = {2147000000, 2147000000, 2147000000};
    int[] altScores = {2147000000, 2147000000, 2147000000};
    int[] channelTimerC = {2147000000, 2147000000, 2147000000};

    byte[] activeFlags;
    byte[] cellOwners;
    byte[] cellStates;
    byte[] cellLevels;
    byte[] cellArmor;
    byte[] cellAmmo;
    byte[] cellFlags2;
    int[] cellScores;
    int[] cellDistances;
    byte[] moveRows;
    byte[] moveCols;
    byte[] flags;
    byte[] counts;
    byte[] bonuses;
    byte[] moveLimits;

    byte formationIndex = (byte)0;
    byte[] allowedTypes = {0, 1, 3, 4, 5, 6, 7};

    byte[][] commandTable = { {1}, {2, 0, 14, 1, 8, 7}, {2, 14, 8, 0, 1, 7}, {1}, {15, 11, 5, 17, 10}, {27, 20, 19, 14, 8}, {5, 0, 13, 6, 7, 4} };
    byte[][] anchorPoints = { {9, 23}, {9, 52}, {5, 65}, {10, 7}, {10, 24}, {63, 111} };
    byte[][] chainTable = { {1, 5, 6, 2, 4}, {1, 5, 6, 2, 3, 4}, {1, 5, 6, 2, 3, 4, 7} };

    byte[][] pathExtras = { new byte[0], {2, 3}, {2, 3, 5} };

    boolean hasMoved = false;

    boolean hasAttacked = false;

    byte lastPathIndex;
    byte lastLayoutIndex;
    boolean formationReady = false;
    boolean isVisible = false;
    byte[][] cellRoutes = new byte[18][4];    // per layout: two player and two enemy starting values, in tens
    final byte[][] frameData = new byte[18][];
    final byte[][] routeB = new byte[18][];
    final byte[][] routeC = new byte[2][];

    byte bonusSlot;

    byte bonusCounter;
    final byte[][] effectData = new byte[9][];
    final byte[][] commandData = new byte[6][];

    int loopIndex;
    int formationSpan;
    byte lastEvent = (byte)-1;

    final byte[][] attackPatterns = {
        {0,2,1,2}, {0,1,1,2,2,1}, {1,4}, {3,2,4,2}, {3,3,4,1}, {2,3,3,1,4,1}, {1,1,2,1,3,2}, {0,1,3,1,4,2},{0,3,3,2}
        };
    byte attackStrength;
    byte attackTarget;
    byte attackBonus;

    byte attackSource;
    byte attackMode;
    byte attackIndex;
    byte attackCounter;
    byte patternIndex;
    byte patternLength;
    byte attackDamage;
    byte attackSlot;

    boolean isEnemy = false;
    boolean isForward = true;

    byte pendingFlagI;
    byte innerIndex;
    byte bestCost;
    byte bestRow;
    byte bestCol;

    int commandId;
    int argA;
    int argB;
    boolean argsValid;

    byte evalX;
    byte evalY;
    byte tableCount;
    byte moveCount;
    byte mapX;
    byte scanIndex;
    byte encodedCell;
    byte animFrame;

    byte animTick;

    byte variancePercent;

    int chanTimeA;
    int chanTimeB;
    byte paramA;
    byte paramB;
    byte paramC;
    byte paramD;
    byte paramE;
    byte paramF;
    byte paramG;
    byte paramH;
    byte blockedCount;
    byte paramJ;
    byte paramK;
    byte paramL;
    byte[] paramBuffer;

    byte kind2;

  final void planOpening()
  {
    try {
      for (this.pendingFlagI = 0; this.pendingFlagI < 3; this.pendingFlagI = (byte)(this.pendingFlagI + 1))
      {
        // Only the first empty slot is filled. The method returns after one slot, so each call
        // adds at most one.
        if (this.slotTypes[this.pendingFlagI] != -1)
          continue;
        // pick the formation cell with the fewest route entries
        this.bestCost = 120;
        // The scan starts at the slot number, so later slots skip the first cells. The >= test
        // keeps the earliest cell on ties.
        for (this.innerIndex = this.pendingFlagI; this.innerIndex < this.commandTable[this.formationIndex].length; this.innerIndex = (byte)(this.innerIndex + 1)) {
          this.encodedCell = this.commandTable[this.formationIndex][this.innerIndex];

          decodeCell();

          this.evalX = this.animFrame; this.evalY = this.animTick;

          countRouteCells();

          if (this.mapX >= this.bestCost) {
            continue;
          }
          this.bestCost = this.mapX;
          this.bestRow = this.animFrame; this.bestCol = this.animTick;
          // No cell can cost less than zero, so the search stops early.
          if (this.mapX == 0)
            break;
        }
        // Modulo 1 is always zero, so forward slots get type 0 and the others get type 1.
        if ((this.isForward)) this.slotTypes[this.pendingFlagI] = (byte)((byte)((this.game.random.nextInt() & 0xF) % ((byte)1)) + (byte)0);
        else
          this.slotTypes[this.pendingFlagI] = (byte)((byte)1 + (byte)((this.game.random.nextInt() & 0xF) % ((byte)1)));

        this.channelX[this.pendingFlagI] = this.bestRow; this.channelY[this.pendingFlagI] = this.bestCol;
        this.channelStep[this.pendingFlagI] = (byte)0;
        this.channelDue[this.pendingFlagI] = (int)0;
        this.channelLane[this.pendingFlagI] = (byte)0;
        this.delayA[this.pendingFlagI] = (byte)0;

        this.channelFlags[this.pendingFlagI] = (byte)1;

        // bufferAG is zero-terminated, and its values divided by 20 are compared with the chosen
        // cell. channelLane ends up counting the entries on that cell, and delayA ends up holding
        // the total entry count.
        for (this.innerIndex = 0; this.game.bufferAG[this.innerIndex] != 0; this.innerIndex = (byte)(this.innerIndex + 1)) {
          this.bestRow = (byte)(this.game.bufferAG[this.innerIndex] / 20);
          this.bestCol = (byte)(this.game.bufferAH[this.innerIndex] / 20);
          if ((this.bestRow == this.channelX[this.pendingFlagI]) && (this.bestCol == this.channelY[this.pendingFlagI])) this.channelLane[this.pendingFlagI] = (byte)(this.channelLane[this.pendingFlagI] + 1);
        }
        this.delayA[this.pendingFlagI] = this.innerIndex;

        return;
      }
    }
    catch (Exception e) {
    }
  }

  final void loadTables()
  {
    try
    {
      // Frame sizes are multiples of 4 because applyUnitAttacks reads four-byte records.
      byte[] frameSizes = { 0, 12, 52, 12, 0, 12, 0, 12, 52, 12, 0, 12, 0, 12, 52, 12, 0, 12 };
      byte[] routeBSizes = { 57, 48, 9, 90, 63, 81, 57, 45, 9, 84, 63, 75, 63, 30, 9, 93, 63, 72 };
      byte[] commandSizes = { 4, 9, 9, 18, 20, 36 };
      byte[] routeCSizes = { 45, 27 };
      byte[] effectSizes = { 9, 6, 6, 9, 6, 6, 15, 12, 15 };
      for (int i = 0; i < frameSizes.length; i++) {
        this.frameData[i] = new byte[frameSizes[i]];
      }
      for (int i = 0; i < routeBSizes.length; i++) {
        this.routeB[i] = new byte[routeBSizes[i]];
      }
      for (int i = 0; i < commandSizes.length; i++) {
        this.commandData[i] = new byte[commandSizes[i]];
      }
      for (int i = 0; i < routeCSizes.length; i++) {
        this.routeC[i] = new byte[routeCSizes[i]];
      }
      for (int i = 0; i < effectSizes.length; i++)
        this.effectData[i] = new byte[effectSizes[i]];
    }
    catch (Exception e)
    {
    }
    System.gc();
    try
    {
      // The reads must follow this exact order and these sizes, because the file is one flat byte
      // stream. If a read fails, the remaining arrays stay zero.
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/array_gai.dat"));

      for (int i = 0; i < this.frameData.length; i++) {
        for (int j2 = 0; j2 < this.frameData[i].length; j2++) {
          this.frameData[i][j2] = stream.readByte();
        }
      }
      for (int i = 0; i < this.routeB.length; i++) {
        for (int j2 = 0; j2 < this.routeB[i].length; j2++) {
          this.routeB[i][j2] = stream.readByte();
        }
      }
      for (int i = 0; i < this.commandData.length; i++) {
        for (int j2 = 0; j2 < this.commandData[i].length; j2++) {
          this.commandData[i][j2] = stream.readByte();
        }
      }
      for (int i = 0; i < this.routeC.length; i++) {
        for (int j2 = 0; j2 < this.routeC[i].length; j2++) {
          this.routeC[i][j2] = stream.readByte();
        }
      }
      for (int i = 0; i < this.effectData.length; i++) {
        for (int j2 = 0; j2 < this.effectData[i].length; j2++) {
          this.effectData[i][j2] = stream.readByte();
        }
      }
      // The 18 rows of four start values come last in the file.
      for (int i = 0; i < this.cellRoutes.length; i++) {
        for (int j2 = 0; j2 < this.cellRoutes[i].length; j2++) {
          this.cellRoutes[i][j2] = stream.readByte();
        }
      }
      stream.close();
      System.gc();
    }
    catch (Exception e)
    {
    }

    // resetForLevel clears and indexes these arrays, so this method must run first.
    this.activeFlags = new byte[10];
    this.cellOwners = new byte[10];
    this.cellStates = new byte[10];
    this.cellLevels = new byte[10];
    this.cellArmor = new byte[10];
    this.cellAmmo = new byte[10];
    this.cellFlags2 = new byte[10];
    this.cellScores = new int[10];
    this.cellDistances = new int[10];
    this.moveRows = new byte[30];
    this.moveCols = new byte[30];
    this.flags = new byte[30];
    this.counts = new byte[30];
    this.bonuses = new byte[30];
    this.moveLimits = new byte[30];
  }

  final void loadStrings() {
    try {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/strings.dat"));
      for (int i1 = 0; i1 < 98; i1++) {
        // The length is a signed byte, so a record holds at most 127 characters, one byte per
        // character.
        byte length = stream.readByte();
        // The buffer is emptied so that each label starts fresh.
        this.textBuffer.delete(0, 300);
        for (int j1 = 0; j1 < length; j1++) {
          char ch = (char)(stream.readByte() & 0xFF);
          this.textBuffer.append(ch);
        }
        this.labels[i1] = this.textBuffer.toString();
      }
      stream.close();
      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  final void resetForLevel()
  {
    try
    {
      this.bestScore = 0;
      // Tables with 18 rows are indexed as difficulty times 6 plus level. For example, level 2 at
      // difficulty 1 uses row 8.
      this.lastRow = (byte)(this.game.cursorX + this.difficulty * (byte)6);
      this.lastCol = (byte)0;
      this.instrumentIndex = (byte)0;
      this.loopCounter = (byte)0;
      this.hasMoved = false; this.hasAttacked = false;
      this.formationReady = false; this.isVisible = false;

      for (this.loopIndex = 0; this.loopIndex < 3; this.loopIndex++) {
        this.slotTypes[this.loopIndex] = (byte)-1;
        this.channelX[this.loopIndex] = (byte)-1; this.channelY[this.loopIndex] = (byte)-1;
        this.channelStep[this.loopIndex] = (byte)0;
        this.channelDue[this.loopIndex] = (int)2147000000;
        this.channelLane[this.loopIndex] = (byte)-1;
        this.delayA[this.loopIndex] = (byte)0;
        this.attackCounts[this.loopIndex] = 0;
        this.bufX[this.loopIndex] = (byte)0; this.bufY[this.loopIndex] = (byte)0;
        this.candidateScores[this.loopIndex] = 2147000000; this.altScores[this.loopIndex] = 2147000000;
        this.channelTimerC[this.loopIndex] = 2147000000;
      }
      for (this.loopIndex = 0; this.loopIndex < 10; this.loopIndex++) {
        this.activeFlags[this.loopIndex] = (byte)0;
        this.cellOwners[this.loopIndex] = (byte)0;
        this.cellStates[this.loopIndex] = (byte)0;
        this.cellLevels[this.loopIndex] = (byte)0; this.cellArmor[this.loopIndex] = (byte)0; this.cellAmmo[this.loopIndex] = (byte)0; this.cellFlags2[this.loopIndex] = (byte)0;
        this.cellScores[this.loopIndex] = 0; this.cellDistances[this.loopIndex] = 0;
      }

      for (this.loopIndex = 0; this.loopIndex < 30; this.loopIndex++) {
        this.moveRows[this.loopIndex] = (byte)-1; this.moveCols[this.loopIndex] = (byte)-1;
        this.flags[this.loopIndex] = (byte)0; this.counts[this.loopIndex] = (byte)0; this.bonuses[this.loopIndex] = (byte)0; this.moveLimits[this.loopIndex] = (byte)0;
      }

      this.game.codeAX = this.game.bufferBI2[this.game.cursorX];
      // allowedTypes rises strictly, so the span is at least 1. Level 1 gives 3-1 = 2, so the
      // formation is 1 or 2. cursorX must stay at most 5 because index cursorX+1 is read.
      this.formationSpan = this.allowedTypes[(this.game.cursorX + 1)] - this.allowedTypes[this.game.cursorX];
      // nextInt() & 0xF yields 0..15, so the modulo only picks within the level's span.
      this.formationIndex = (byte)(this.allowedTypes[this.game.cursorX] + (byte)((this.game.random.nextInt() & 0xF) % this.formationSpan));
      this.bonusSlot = (byte)0; this.bonusCounter = (byte)0;
      this.lastEvent = (byte)-1; 
    
      // The view is centered on the level anchor and clamped below at zero.
      this.game.originX = (short)(this.anchorPoints[this.game.cursorX][0] - this.game.gridWidth / 2);
      this.game.originY = (short)(this.anchorPoints[this.game.cursorX][1] - this.game.gridHeight / 2);
      if ((this.game.originX < 0)) this.game.originX = (short)0;
      if ((this.game.originY < 0)) this.game.originY = (short)0;

      // The start values are stored in tens, so a stored 12 becomes 120.
      this.game.playerStats[0] = (short)(this.cellRoutes[this.lastRow][0] * 10);
      this.game.playerStats[1] = (short)(this.cellRoutes[this.lastRow][1] * 10);
      this.game.enemyStats[0] = (short)(this.cellRoutes[this.lastRow][2] * 10);
      this.game.enemyStats[1] = (short)(this.cellRoutes[this.lastRow][3] * 10);

      // Levels 0 and 1 have their own chains, and every later level shares the last one.
      if ((this.game.cursorX == 0)) { this.game.bufferAE = this.chainTable[0]; this.game.pathY = this.pathExtras[0]; }
      else if ((this.game.cursorX == 1)) { this.game.bufferAE = this.chainTable[1]; this.game.pathY = this.pathExtras[1]; }
      else { this.game.bufferAE = this.chainTable[2]; this.game.pathY = this.pathExtras[2]; }
      // Both indices point at the last element of the chosen arrays.
      this.game.lastIndex = (byte)((byte)(this.game.bufferAE.length - 1));
      this.game.lastTripleIndex = (byte)((byte)(this.game.pathY.length - 1));
    }
    catch (Exception e)
    {
    }
  }

  final void applyUnitAttacks()
  {
    try {
      // Each row is a run of four-byte records: command, source slot (-1 for random), mode and
      // bonus. Rows of length 0 produce no attacks.
      for (this.loopIndex = 0; this.loopIndex < this.frameData[this.lastRow].length / 4; this.loopIndex = (byte)(this.loopIndex + 1)) {
        this.commandId = this.frameData[this.lastRow][(this.loopIndex * 4)];
        decodeFlags();
        if ((this.argsValid)) {
          this.attackStrength = (byte)this.argB; this.attackTarget = (byte)this.argA;
          this.attackSource = this.frameData[this.lastRow][(this.loopIndex * 4 + 1)];
          this.attackMode = this.frameData[this.lastRow][(this.loopIndex * 4 + 2)];
          this.attackBonus = this.frameData[this.lastRow][(this.loopIndex * 4 + 3)];
          performAttack();
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  final void decodeFlags() {
    // Bits 5-6 choose the pattern group, and zero there means no attack. For example, 0x41 gives
    // group 3 and strength 2. The low two bits always set argB, even when the record is invalid.
    this.argsValid = false;
    if ((this.commandId & 0x60) == 32) { this.argA = 0; this.argsValid = true; }
    if ((this.commandId & 0x60) == 64) { this.argA = 3; this.argsValid = true; }
    if ((this.commandId & 0x60) == 96) { this.argA = 6; this.argsValid = true; }
    if ((this.commandId & 0x3) == 0) this.argB = 1;
    if ((this.commandId & 0x3) == 1) this.argB = 2;
    if ((this.commandId & 0x3) == 2) this.argB = 3;
    if ((this.commandId & 0x3) == 3) this.argB = 4;
  }

  final void performAttack() {
    // attackTarget holds 0, 3 or 6 from decodeFlags, and adding 0..2 selects one of the three
    // patterns in that group, so attackPatterns needs nine rows.
    this.patternIndex = (byte)(this.attackTarget + (byte)((this.game.random.nextInt() & 0xF) % 3));
    this.patternLength = (byte)(this.attackPatterns[this.patternIndex].length / 2);
    // A damage of zero or less places nothing, and a placement of -1 ends the whole attack rather
    // than only this pair.
    if ((this.attackSource == -1)) this.attackSlot = (byte)((this.game.random.nextInt() & 0xF) % (this.messageTable[this.game.cursorX].length / 2));
    else {
      this.attackSlot = this.attackSource;
    }
    for (this.attackIndex = 0; this.attackIndex < this.patternLength; this.attackIndex = (byte)(this.attackIndex + 1)) {
      // Patterns are pairs of order index and multiplier. For example, multiplier 2 at strength 3
      // gives 6, and in mode 0 at difficulty 1 that becomes 6*4/8 = 3.
      this.attackDamage = (byte)(this.attackPatterns[this.patternIndex][(this.attackIndex * 2 + 1)] * this.attackStrength);
      if ((this.attackStrength == 4) && (this.attackMode == 1)) this.attackDamage = (byte)(this.attackDamage / 4 / 2);
      // Mode 0 scales by 4/(6+2*difficulty): two thirds at difficulty 0 and two fifths at
      // difficulty 2.
      if ((this.attackMode == 0)) this.attackDamage = (byte)(this.attackDamage * 4 / (6 + this.difficulty * 2));
      if ((this.attackMode == 0)) this.attackTarget = GameScreen.rowOrder[this.attackPatterns[this.patternIndex][(this.attackIndex * 2)]];
      else this.attackTarget = GameScreen.colOrder[this.attackPatterns[this.patternIndex][(this.attackIndex * 2)]];

      this.attackCounter = (byte)0;
      while (this.attackCounter < this.attackDamage)
      {

        // The done flag is raised only for the duration of this call.
        this.game.done = true; byte placement = findPlacement(this.attackMode, this.attackTarget, this.messageTable[this.game.cursorX][(this.attackSlot * 2)], this.messageTable[this.game.cursorX][(this.attackSlot * 2 + 1)], (byte)7, (byte)0);
        this.game.done = false;
        if ((placement == -1)) return;
        this.game.hillFlags[placement] = this.attackBonus;

        this.attackCounter = (byte)(this.attackCounter + 1);
      }
    }
  }

  // counts the non-empty entries of both route tables at (evalX, evalY)
  final void countRouteCells() {
    try {
      this.moveCount = (byte)0;
      this.tableCount = (byte)0;
      // Each scan stops at the first zero or after 50 entries, so mapX stays within 0..100.
      for (this.scanIndex = 0; (this.scanIndex < 50) && (this.game.dirMoves[this.evalY][this.evalX][this.scanIndex] != 0); this.scanIndex = (byte)(this.scanIndex + 1)) {
        this.moveCount = (byte)(this.moveCount + 1);
      }
      for (this.scanIndex = 0; (this.scanIndex < 50) && (this.game.dirTables[this.evalY][this.evalX][this.scanIndex] != 0); this.scanIndex = (byte)(this.scanIndex + 1)) {
        this.tableCount = (byte)(this.tableCount + 1);
      }
      this.mapX = (byte)(this.tableCount + this.moveCount);
    }
    catch (Exception e)
    {
    }
  }

  // splits a packed cell index into column and row on a six-wide grid
  final void decodeCell() {
    // For example, 13 gives column 1 and row 2.
    this.animFrame = (byte)(this.encodedCell % 6);
    this.animTick = (byte)(this.encodedCell / 6);
  }

  // randomizes chanTimeA by up to variancePercent percent either way
  final void applyVariance() {
    // For example, 200 at 10% gives 20, so the result lies in 180..219. Because at most 4095 is
    // drawn, a spread over 4096 is cut short. A spread of zero leaves the value unchanged.
    this.chanTimeB = this.chanTimeA * this.variancePercent / 100;
    if (this.chanTimeB > 0) this.chanTimeA = this.chanTimeA + (this.game.random.nextInt() & 0xFFF) % (this.chanTimeB << 1) - this.chanTimeB;
  }

  final void setCommand(byte b, byte fun) {
    // The direction is recorded before the enemy check, so enemy moves still update it.
    if ((fun == 1) || (fun == 2) || (fun == 4) || (fun == 6) || (fun == 9) || (fun == 9) || (fun == 9) || (fun == 11) || (fun == 13) || (fun == 15) || (fun == 17)) this.direction = (byte)fun;
    
    if ((this.isEnemy)) return;
    // Codes 20 and 21 both pass fun on as cursorIndex2 and run step 6. Any other code does nothing
    // further.
    if ((b == 20))
    { this.cursorIndex2 = (short)fun; runGameLoop((byte)6, (byte)-1); } else if ((b == 21))
    { this.cursorIndex2 = (short)fun; runGameLoop((byte)6, (byte)-1); }
  }

  final void checkSpecialFormation() {
    this.isVisible = false;
    // Setting paramA to 1 makes the tally cover units 51..100 with the second kind and order
    // tables.
    this.paramA = (byte)1;
    tallyUnitTypes();
    // Path indices outside 0..3 never become visible.
    if ((this.lastPathIndex == 0)) { if ((this.blockedCount == 0) && (this.paramF == 0) && (this.paramC == 0) && (this.paramB == 0) && (this.paramD == 0) && (this.paramE == 0) && (this.paramH == 0) && (this.paramG == 0)) this.isVisible = true; }
    else if ((this.lastPathIndex == 1)) { if ((this.paramF == 0)) this.isVisible = true; }
    else if ((this.lastPathIndex == 2)) { if ((this.blockedCount == 0)) this.isVisible = true; }
    else if ((this.lastPathIndex == 3)) { if ((this.paramB == 0) && (this.paramC == 0)) this.isVisible = true; }

    if (!(this.isVisible)) return;
    // Levels above 4 issue no command.
    if ((this.game.cursorX == 0)) setCommand((byte)20, (byte)5); else if ((this.game.cursorX == 1)) setCommand((byte)20, (byte)8); else if ((this.game.cursorX == 2)) setCommand((byte)20, (byte)10); else if ((this.game.cursorX == 3)) setCommand((byte)20, (byte)14); else if ((this.game.cursorX == 4)) setCommand((byte)20, (byte)16);
  }

  final void checkNormalFormation()
  {
    this.formationReady = false;
    // Setting paramA to 0 makes the tally cover units 1..50.
    this.paramA = (byte)0;
    tallyUnitTypes();
    if ((this.lastLayoutIndex == 0)) { if ((this.blockedCount == 0) && (this.paramF == 0) && (this.paramC == 0) && (this.paramB == 0)) this.formationReady = true; }
    else if ((this.lastLayoutIndex == 1)) { if ((this.paramF == 0)) this.formationReady = true; }
    else if ((this.lastLayoutIndex == 2)) { if ((this.blockedCount == 0)) this.formationReady = true; }
    else if ((this.lastLayoutIndex == 3)) if ((this.paramB == 0) && (this.paramC == 0)) this.formationReady = true;
  }

  final void tallyUnitTypes()
  {
    this.paramB = (byte)0; this.paramC = (byte)0; this.paramD = (byte)0; this.paramE = (byte)0; this.paramF = (byte)0; this.paramG = (byte)0; this.paramH = (byte)0; this.blockedCount = (byte)0;
    if (this.paramA == 0) { this.paramK = (byte)1; this.paramL = (byte)50; this.paramBuffer = GameScreen.kindsA; }
    else { this.paramK = (byte)51; this.paramL = (byte)100; this.paramBuffer = GameScreen.kindsB; }

    // paramJ tops out at 100, which still fits in a byte, and index 0 is never counted. Only
    // entries whose bufferBF is non-zero are counted, and the kind tables need at least seven
    // entries.
    for (this.paramJ = this.paramK; this.paramJ <= this.paramL; this.paramJ = (byte)(this.paramJ + 1)) {
      if (this.game.bufferBF[this.paramJ] == 0) continue;
      if (this.game.bufferBC[this.paramJ] == this.paramBuffer[1]) this.paramB = (byte)(this.paramB + 1);
      else if (this.game.bufferBC[this.paramJ] == this.paramBuffer[2]) this.paramC = (byte)(this.paramC + 1);
      else if (this.game.bufferBC[this.paramJ] == this.paramBuffer[3]) this.paramD = (byte)(this.paramD + 1);
      else if (this.game.bufferBC[this.paramJ] == this.paramBuffer[4]) this.paramE = (byte)(this.paramE + 1);
      else if (this.game.bufferBC[this.paramJ] == this.paramBuffer[0]) this.paramF = (byte)(this.paramF + 1);
      else if (this.game.bufferBC[this.paramJ] == this.paramBuffer[5]) this.paramH = (byte)(this.paramH + 1); 
      else if (this.game.bufferBC[this.paramJ] == this.paramBuffer[6]) this.paramG = (byte)(this.paramG + 1);
    }

    if (this.paramA == 0) { this.paramK = (byte)1; this.paramL = (byte)50; this.paramBuffer = GameScreen.rowOrder; }
    else { this.paramK = (byte)51; this.paramL = (byte)100; this.paramBuffer = GameScreen.colOrder; }
    for (this.paramJ = this.paramK; this.paramJ <= this.paramL; this.paramJ = (byte)(this.paramJ + 1)) {
      // Every active unit counts as blocked unless its type matches order entry 5 or 6.
      if ((this.game.activeFlag[this.paramJ] == 0) || (this.game.unitTypes[this.paramJ] == this.paramBuffer[6]) || (this.game.unitTypes[this.paramJ] == this.paramBuffer[5])) continue;
      this.blockedCount = (byte)(this.blockedCount + 1);
    }
  }

  public GameScreen2(GameScreen game)
  {
    this.game = game;
  }
}
