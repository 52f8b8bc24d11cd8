import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Units are kept as parallel arrays that share unitIndex, and the map as row-major grids read as
 * [y][x].
 */
public final class GameScreen extends GameCanvas implements Runnable {
    boolean running = false;
    String homeUrl = "http://games.example";
    ArtOfWar midlet;
    GameData gameData;
    GameScreen2 game;

    boolean paused = false;
    boolean sessionRunning;

    boolean levelRunning;
    int frameCount = 0;
    int frameIndex = 0;
    int keyState = 0;
    int incomePhase = 0;
    boolean unlockAllLevels = false;

    int gameAction;

    boolean upHeld = false;
    boolean downHeld = false;
    boolean leftHeld = false;
    boolean rightHeld = false;
    boolean firePressed = false;

    boolean zeroKeyPressed = false;

    byte groupKey;

    boolean leftSoftPressed = false;
    boolean rightSoftPressed = false;
    boolean attackMode = false;
    boolean groupKeyHeld = false;
    int groupKeyTicks;
    byte idleTicks = 0;
    boolean cursorActive = false;
    boolean fireHeld = false;
    boolean areaSelecting = false;
    int holdFrames;
    int areaAnchorX = 0;
    int areaAnchorY = 0;
    byte fireHoldTicks;

    boolean fireTapped = false;
    byte musicVolume;
    int fadeLevel = 127;
    MidiPlayer midiPlayer;
    int sleepMillis;
    long renderTime;
    long frameDelta;
    byte currentLevel = 0;
    byte highestLevel = 0;
    byte scrollSpeed = 2;
    /**
     * This is computed once at construction as 2 * 50 = 100. Changing scrollSpeed later does not
     * update it.
     */
    int frameBudget = scrollSpeed * 50;
    boolean loaded;
    byte chosenDifficulty;
    byte gameState;
    short playLeft;
    short playTop;
    short playWidth;
    short playHeight;
    short mapAreaX;
    short mapAreaY;
    short mapAreaWidth;
    short mapAreaHeight;
    byte level = 2;
    short[] playerStats = {0, 0, 0, 0, 0, 0};
    short[] enemyStats = {0, 0, 0, 0, 0, 0};
    int[][] statCounts = new int[2][6];
    boolean freeBuild = false;
    short originX;
    short originY;
    short drawnOriginX;
    short drawnOriginY;
    Image[] bitmaps = new Image[2];
    Graphics[] buffers = new Graphics[2];
    byte tileBufferIndex = 0;
    byte prevTileBufferIndex = 1;
    byte tileX;
    byte tileY;
    short mapWidth = 120;
    short mapHeight = 120;
    byte gridWidth;
    byte gridHeight;
    byte gridSize = 3;
    byte stepDelay = 3;
    short offsetX;
    short offsetY;
    byte[][] mapTiles;
    byte[][] costGrid;
    byte[][] cells;
    Image[] sprites;
    /**
     * The fixed seed gives the same random sequence on every run.
     */
    Random random = new Random(1L);

    boolean canDrag;
    boolean canFire;
    byte currentState = 0;
    byte previousState;
    byte selectedUnit;
    byte activeGroup;
    byte dirIndex;
    byte selectedIndex;
    short markerX;
    short markerY;
    int viewLeft;
    int viewTop;
    int viewRight;
    int viewBottom;
    int viewWidth;
    int viewHeight;
    byte cursorMarker;
    byte overlayMarker;
    byte markerCycle = 0;

    /**
     * These six tables each hold nine entries and are indexed in parallel.
     */
    final byte[] markerWidths = {22, 20, 18, 22, 20, 18, 17, 5, 5};
    final byte[] markerHeights = {11, 9, 7, 11, 9, 7, 9, 7, 5};
    final byte[] markerSrcX = {0, 0, 42, 22, 22, 60, 44, 61, 66};
    final byte[] markerSrcY = {0, 11, 13, 0, 11, 13, 0, 0, 0};
    final byte[] markerOffsetX = {0, 1, 2, 0, 1, 2, 2, 10, 22};
    final byte[] markerOffsetY = {0, 1, 2, 0, 1, 2, 1, 4, 11};
    byte baseLevel;
    byte[] arrowSrcX;
    byte[] arrowSrcY;
    /**
     * These six tables each hold four entries and are indexed in parallel.
     */
    final byte[] arrowWidths = {3, 3, 5, 5};
    final byte[] arrowHeights = {5, 5, 3, 3};
    final byte[] effectDx = {24, -6, 8, 8};
    final byte[] effectDy = {3, 3, 13, -5};
    final byte[] effectDxScale = {-2, 2, 0, 0};
    final byte[] effectDyScale = {0, 0, -1, 1};
    /**
     * Field initializers run in declaration order, and baseLevel has no initializer. So this is
     * always 0, and later changes to baseLevel do not reach it.
     */
    byte baseFrame = baseLevel;
    byte arrowStep;
    int arrowTargetX;
    int arrowTargetY;
    boolean arrowsShown;
    byte arrowTargetUnit;
    static final byte[] rowOrder = {
            0, 1, 2, 3, 5, 4, 12
    };
    /**
     * The first six entries are rowOrder plus 6. The last entry, 13, does not follow that rule.
     */
    static final byte[] colOrder = {
            6, 7, 8, 9, 11, 10, 13
    };
    byte unitIndex;
    byte actionResult;
    byte maxSteps = 2;
    byte endState = 3;
    byte cellKind;
    byte[] pathX;
    byte[] unitTypes;
    byte[] maxHp;
    byte[] unitX;
    byte[] unitY;
    byte[] nextX;
    byte[] nextY;
    byte[] unitOffsetX;
    byte[] unitOffsetY;
    byte[] actionFrames;
    byte[] pathIndex;
    byte[] animLengths;
    byte[] frameIdx;
    byte[] linkedIds;
    byte[] attackTimer;
    byte[] unitHealth = new byte[102];
    byte[] age = new byte[102];
    short[] packedPalette = new short[102];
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
    short[] frameX;
    short[] frameY;
    byte[] flagBuffer;
    byte[] levelBuffer;
    byte[] resultBuffer;
    byte[] objectIds;
    byte[] actionParams;
    byte[] pathLength;
    byte[][] unitPathX;
    byte[][] unitPathY;
    byte[] pathStep;
    byte[] unitAiOwner;
    byte[] unitSquadSlot;
    int[] lastUpdate = new int[102];

    byte bufferSize = 20;
    /**
     * Both arrays get 20 entries at construction. Assigning a new bufferSize afterwards does not
     * resize them.
     */
    final byte[] rowUnitIds = new byte[bufferSize];
    final byte[] rowUnitCols = new byte[bufferSize];
    final byte[] healthSteps = {0, 50};
    byte[][][] blockUnits;
    final byte[] endBounds = {0, 50};
    byte[][][] blockBuildings;
    /**
     * Direction i and direction (i + 4) % 8 are opposite. For example, index 1 is (1, 1) and index
     * 5 is (-1, -1).
     */
    final byte[] dirDx = {0, 1, 1, 1, 0, -1, -1, -1};
    final byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Row n holds n + 1 offsets, each starting with 0, for n up to 9. Row 10 is empty, so reading
     * its first entry throws.
     */
    final byte[][] spreadOffsets = {
            {0},
            {0, 10},
            {0, 7, -7},
            {0, 6, 11, -6},
            {0, 5, 9, -9, -4},
            {0, 3, 7, 11, -7, -4},
            {0, 3, 6, 9, -10, -7, -4},
            {0, 3, 5, 8, 11, -8, -5, -2},
            {0, 3, 5, 7, 10, -10, -8, -5, -2},
            {0, 2, 4, 6, 8, 10, -9, -7, -5, -3},
            {}
    };
    /**
     * This has the same shape as spreadOffsets: row n has n + 1 entries, and the last row is
     * empty.
     */
    final byte[][] spreadTable = {
            {0},
            {0, 5},
            {0, 4, -4},
            {0, 3, 6, -4},
            {0, 3, 5, -4, -2},
            {0, 2, 4, 6, -4, -2},
            {0, 2, 3, 5, -5, -3, -1},
            {0, 2, 3, 4, 6, -4, -3, -1},
            {0, 1, 2, 4, 5, -6, -4, -3, -2},
            {0, 1, 2, 3, 4, 5, -4, -3, -2, -1},
            {}
    };
    final byte[] partOffsetX = {-6, 0, 7};
    final byte[] partOffsetY = {2, -2, 2};
    final byte[][] frameSeq = {
            {0, 1, 0, 2},
            {1, 0, 2, 0},
            {0, 2, 0, 1}
    };
    byte[] kind2TrainTypes = {0, 1};
    byte[] kind3TrainTypes = {2, 3, 5};
    /**
     * These are fixed at construction as 1 and 2. Reassigning kind2TrainTypes or kind3TrainTypes
     * leaves them stale.
     */
    byte lastPairIndex = (byte) (kind2TrainTypes.length - 1);
    byte lastTripleIndex = (byte) (kind3TrainTypes.length - 1);
    final byte[][] iconIds = {{100}, {101}, {102}, {103}, {7}, {105}, {106}, {107}, {108}, {109}, {17}, {111}, {4}, {14}};
    /**
     * There are 13 rows of 9 entries, and the last row is all zero. unitFrameWidths below uses the
     * same 13-by-9 layout.
     */
    final short[][] unitFrameSrcX = {
            {0, 4, 9, 15, 21, 25, 30, 36, 0},
            {0, 4, 10, 17, 23, 28, 34, 40, 0},
            {0, 14, 33, 52, 71, 85, 104, 123, 0},
            {0, 17, 43, 63, 89, 107, 132, 153, 0},
            {0, 15, 33, 48, 66, 81, 99, 114, 114},
            {0, 17, 40, 60, 83, 99, 123, 143, 0},
            {0, 4, 9, 15, 21, 25, 30, 36, 0},
            {0, 4, 10, 17, 23, 28, 34, 40, 0},
            {0, 15, 36, 55, 76, 91, 112, 131, 0},
            {0, 16, 39, 62, 86, 103, 127, 150, 0},
            {0, 14, 30, 41, 57, 71, 87, 98, 114},
            {0, 18, 42, 62, 86, 103, 127, 146, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0}
    };
    final byte[][] unitFrameWidths = {
            {4, 5, 6, 6, 4, 5, 6, 5, 0},
            {4, 6, 7, 6, 5, 6, 6, 6, 0},
            {14, 19, 20, 18, 14, 19, 19, 19, 0},
            {17, 26, 20, 26, 18, 25, 21, 25, 0},
            {15, 18, 15, 18, 15, 18, 15, 19, 18},
            {17, 23, 20, 23, 16, 24, 20, 23, 0},
            {4, 5, 6, 6, 4, 5, 6, 5, 0},
            {4, 6, 7, 6, 5, 6, 6, 6, 0},
            {15, 21, 19, 21, 15, 21, 19, 21, 0},
            {16, 23, 23, 24, 17, 24, 23, 23, 0},
            {14, 16, 11, 16, 14, 16, 11, 16, 18},
            {18, 24, 20, 24, 17, 24, 19, 24, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0}
    };
    /**
     * These four tables have 13 rows of 8 entries each, with an all-zero last row, matching the
     * row count of unitFrameSrcX.
     */
    final byte[][] unitFrameHeights = {
            {8, 8, 8, 8, 8, 8, 8, 8},
            {9, 9, 9, 9, 9, 9, 9, 9},
            {14, 14, 14, 14, 14, 14, 14, 14},
            {18, 18, 18, 18, 18, 18, 18, 18},
            {16, 16, 16, 16, 16, 16, 16, 16},
            {19, 19, 19, 19, 19, 19, 19, 19},
            {8, 8, 8, 8, 8, 8, 8, 8},
            {9, 9, 9, 9, 9, 9, 9, 9},
            {16, 16, 16, 16, 16, 16, 16, 16},
            {17, 17, 17, 17, 17, 17, 17, 17},
            {16, 16, 16, 16, 16, 16, 16, 16},
            {22, 22, 22, 22, 22, 22, 22, 22},
            {0, 0, 0, 0, 0, 0, 0, 0}
    };
    final byte[][] unitAnchorX = {
            {-7, -6, -6, -7, -8, -8, -7, -9},
            {-8, -7, -7, -8, -8, -8, -7, -6},
            {-4, -1, -1, -2, -4, -2, -2, -2},
            {-2, 2, -1, 2, -2, 1, 0, 2},
            {-2, -1, -3, -1, -2, 0, -2, 0},
            {-2, 0, 0, 1, -3, 1, -1, -1},
            {-8, -6, -6, -7, -8, -8, -7, -9},
            {-8, -7, -7, -8, -8, -8, -7, -6},
            {-3, -1, -1, -1, -3, -1, -1, 0},
            {-2, 0, -1, 0, -4, 1, 2, 1},
            {-4, -3, -5, -3, -4, -3, -5, -2},
            {-2, 1, 0, 1, -3, 1, -1, 1},
            {0, 0, 0, 0, 0, 0, 0, 0}
    };
    final byte[][] unitAnchorY = {
            {2, 2, 2, 2, 2, 2, 2, 2},
            {2, 3, 2, 2, 2, 2, 2, 2},
            {3, 3, 3, 3, 3, 3, 3, 3},
            {5, 5, 5, 5, 6, 5, 5, 5},
            {12, 12, 12, 12, 12, 12, 12, 12},
            {7, 7, 6, 7, 7, 7, 6, 9},
            {2, 2, 2, 2, 2, 2, 2, 2},
            {2, 2, 2, 2, 2, 2, 2, 2},
            {3, 4, 4, 4, 3, 4, 4, 4},
            {5, 5, 5, 5, 5, 5, 5, 5},
            {16, 16, 16, 16, 16, 16, 16, 16},
            {9, 9, 9, 9, 9, 9, 9, 9},
            {0, 0, 0, 0, 0, 0, 0, 0}
    };
    /**
     * These five tables hold 14 entries each, the same count as iconIds. Entries 6 to 11 repeat
     * entries 0 to 5.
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
    final byte[] divisorTable;
    final byte[] defenseValues;
    final byte[] seqL;
    final byte[] seqM;
    final byte[] costA;
    final byte[] costB;
    final byte[] moveKind;
    final byte[] burstTable;
    final short[] shortSeq;
    final byte[] aggroTable;
    final byte[] iconTable;
    byte[][] groups;
    final byte[] groupKeys;
    static final byte[] kindsA = {1, 5, 6, 2, 3, 4, 7};
    /**
     * Each entry is the matching kindsA entry plus 10.
     */
    static final byte[] kindsB = {11, 15, 16, 12, 13, 14, 17};
    byte[] buildableKinds;
    byte[] bufferAF;
    byte lastIndex;
    byte[] siteX;
    byte[] siteY;
    final byte[] buildingMaxHealth;
    final byte[] buildTime;
    final byte[] buildCostA;
    final byte[] buildCostB;
    final byte[] occupantTypes;
    boolean confirmReady;
    byte maxUnits;
    byte[] imageIndex;
    byte[] widths;
    byte[] heights;
    byte[] drawOffsetX;
    byte[] drawOffsetY;
    short[] frameSrcX;
    byte[] frameSrcY;
    byte[] hpBarOffsetY;
    byte[] bufferAU;
    byte[] bufferAV;
    byte[] anchorX;
    byte[] anchorY;
    byte[][][] cubeTable;
    byte[] bufferAY;
    byte[] bufferAZ;
    byte codeA;
    byte codeB;
    byte[] bufferBA;
    byte[] bufferBB;
    byte[] bufferBC;
    byte[] bufferBD;
    byte[] bufferBE;
    byte[] bufferBF;
    byte[] bufferBG;
    byte[] barMode;
    byte[] buildProgress;
    byte[] buildingOccupant;
    byte[] bufferBK;
    byte[] bufferBL;
    byte[] bufferBM;
    byte[] bufferBN;
    byte[] bufferBO;
    byte codeC;
    byte pendingUnits;
    final byte[][] damageTable;
    byte codeE;
    byte[][][] cellSlots;
    final byte[][] frameIndexTable;
    final byte[][] clipWidths;
    final byte[][] clipHeights;
    final byte[][] anchorTableX;
    final byte[][] anchorTableY;
    final byte[] bufferBP2;
    final byte[] bufferBQ2;
    final byte[][] fallSrcX;
    final byte[][] fallSrcY;
    final byte[][] fallWidth;
    final byte[][] fallHeight;
    final byte[][] bodyWidth3;
    final byte[][] doorRows;
    final byte[][] doorSizes;
    final byte[][] partDx;
    final byte[][] partDy;
    byte codeF;
    byte[] unitStates;
    byte[] orderKinds;
    byte[] stepCounters;
    byte[] turnFlags;
    byte[] currentFrames;
    byte[] bufferBW2;
    byte[] stateTimers;
    byte[] bufferBY2;
    byte[] bufferBZ2;
    byte[] bufferBA2;
    byte[] bufferBB2;
    byte[] updatePhases;
    byte savedCell;
    byte passCount;
    byte stepResult;
    boolean repeatStep;
    int countA;
    int countB;
    int countC;
    byte[][] distTable;
    short[][] distanceGrid;
    byte candidate;
    byte candX;
    byte candY;
    byte codeM;
    byte codeN;
    byte codeO;
    byte cellCost;
    byte codeQ;
    byte candAlive;
    int blockX;
    int blockY;
    boolean flagA;
    boolean flagB;
    boolean flagC;
    byte codeAH2;
    byte codeAI2;
    byte codeAJ2;
    byte codeAK2;
    byte codeAL2;
    byte codeAM2;
    byte codeAN2;
    byte codeAO2;
    byte codeAP2;
    byte codeAQ2;
    int countF2;
    int countG2;
    int countH2;
    int countI2;
    int countJ2;
    int countK2;
    int countL2;
    int countM2;
    int countN2;
    int countO2;
    int countP2;
    int countQ2;
    int countR2;
    byte codeAR2;
    byte codeAS2;
    byte codeG;
    byte[][] doorCols3;
    byte[][] doorRows2;
    byte[] bufferBD3;
    byte[] bufferBE3;
    byte codeAU2;
    byte codeAV2;
    byte codeAW2;
    byte codeAX2;
    byte codeAY2;
    byte codeAZ2;
    boolean flagD;
    byte[] bufferBF3;
    byte[] bufferBG3;
    byte codeBA2;
    byte codeBB2;
    final byte[][] doorSizes2;
    byte searchState;
    byte codeBD2;
    byte codeBE2;
    byte codeBF2;
    boolean flagE;
    int countT;
    int countU;
    int countV;
    int countW;
    int countX;
    int countY;
    int countZ;
    int countAA;
    int countAB;
    int countAC;
    int countAD;
    byte codeBG2;
    int countAG;
    int countAH;
    int countAI;
    int countAJ;
    int countAK;
    int countAL;
    int countAM;
    int countAN2;
    int countAO;
    int countAP2;
    boolean flagH;
    byte codeBH2;
    byte codeBI2;
    byte codeBJ2;
    byte codeBK2;
    byte codeBL2;
    byte[] bufferBH3;
    byte codeBM2;
    byte[] bufferBI3;
    int countAR2;
    int countAS2;
    int countAT2;
    int countAU2;
    int countAV2;
    int countAW2;
    int countAX2;
    int countAY2;
    int countAZ2;
    byte codeBN2;
    byte codeBO2;
    boolean flagI;
    int blockerValue;
    Thread gameThread;
    boolean flagI2;
    long frameStartTime;
    long endTime;
    long logicStart;
    long logicEnd;
    long baseTime;
    long currentTime;
    long frameEndTime;
    long lastFrameTime;
    byte codeBA;
    boolean flagJ2;
    boolean flagK2;
    boolean drawing;
    Graphics screenGraphics;
    int countAX3;
    byte codeBB;
    byte codeBC;
    int cellScreenX;
    int cellScreenY;
    int cellCol2;
    int cellRow2;
    int countBC2;
    int countBD3;
    int countBE3;
    int cellStartCol2;
    int cellStartRow2;
    int bestCombo2;
    int cellEndRow2;
    int cornerX2;
    int cornerY2;
    byte cellValue;
    byte cellFlag;
    boolean flagL;
    byte auxId;
    byte auxType;
    byte auxTimer;
    int countCG2;
    int countCH2;
    int spriteWidth;
    int spriteHeight;
    int countCK2;
    int countCL2;
    int countCM2;
    int drawX;
    int drawY;
    byte cellValue2;
    byte codeBJ;
    short frameTick;
    boolean blinking;
    byte animState;
    int cellCol;
    byte bufferedY;
    byte bufferedFlag;
    int cellRow;
    int countBC;
    int countBD;
    int countBE;
    byte codeBO3;
    boolean busy;
    boolean busy2;
    boolean deferred;
    int cellStartCol;
    int cellStartRow;
    byte codeBP;
    int bestCombo;
    int cellEndRow;
    int cornerX;
    byte codeBQ;
    byte codeBR;
    byte cellValue5;
    byte cellOccupant;
    boolean flagR;
    boolean flagS;
    byte codeBU;
    int cellX3;
    int cellY3;
    int cellValue6;
    int countBF3;
    int cornerY;
    int countBL;
    byte clockBase;
    byte bannerAlpha;
    byte bannerSpeed;
    byte bannerTimer;
    byte lastPitch;
    int countBM;
    int countBN;
    int countBO;
    int countBP;
    int barWidth;
    int barHeight;
    int countBS;
    int countBT;
    int animStep;
    int bit0Val;
    int bit1Val;
    int bit2Val;
    byte codeBZ2;
    byte codeCA2;
    byte cellValue7;
    int countCW2;
    boolean flagT;
    int countCX2;
    int countCY2;
    int countCZ2;
    int countDA2;
    byte codeCC2;


    // Updates the current unit: the handlers for its order kind run again while repeatStep is set,
    // with the unit's own cell cleared meanwhile and restored afterwards.
    final void updateUnit() {
        try {
            actionResult = unitTypes[unitIndex];
            passCount = 0;
            savedCell = cells[unitY[unitIndex]][unitX[unitIndex]];
            // Every handler in the loop sees this unit's own cell as 0 until it is restored after
            // the loop.
            cells[unitY[unitIndex]][unitX[unitIndex]] = 0;
            searchState = 0;
            stepCounters[unitIndex] = 0;
            turnFlags[unitIndex] = 0;
            do {
                repeatStep = false;
                beginUnitTurn();
                // This clears anything beginUnitTurn just wrote to turnFlags for this unit.
                turnFlags[unitIndex] = 0;
                currentFrames[unitIndex] = actionFrames[unitIndex];
                // A positive attack timer forces state 3 and copies the timer into stateTimers,
                // unless the unit is in state 1, 2 or 4.
                if (attackTimer[unitIndex] > 0 && unitStates[unitIndex] != 1 && unitStates[unitIndex] != 2 && unitStates[unitIndex] != 4) {
                    unitStates[unitIndex] = 3;
                    stateTimers[unitIndex] = attackTimer[unitIndex];
                }
                // These are separate ifs, not else-ifs. If a handler changes orderKinds during a
                // pass, a later block below can run in the same pass.
                if (orderKinds[unitIndex] == 1) {
                    planMove();
                    checkMoveBlocked();
                    stepMove();
                    updateMoveTarget();
                    finishMove();
                }
                if (orderKinds[unitIndex] == 2) {
                    aimAttack();
                    performAttack();
                }
                if (orderKinds[unitIndex] == 3) {
                    stepCounters[unitIndex] = 0;
                    planTask();
                    checkTask();
                    stepTask();
                    finishTask();
                }
                // The timer is cleared on every pass, so it can force state 3 at most once per
                // call.
                attackTimer[unitIndex] = 0;
                // The loop ends when a pass leaves repeatStep unset, or when passCount equals
                // exactly 5. This method resets passCount but never increments it, so the cap
                // applies only if the handlers count passes.
                if (passCount == 5)
                    repeatStep = false;
            } while (repeatStep);
            stepResult = 0;
            cells[unitY[unitIndex]][unitX[unitIndex]] = savedCell;
            // The phase cycles 0, 1, 2, 0 as long as it starts within 0..2.
            updatePhases[unitIndex]++;
            if (updatePhases[unitIndex] == 3)
                updatePhases[unitIndex] = 0;
        } catch (Exception ignored) {
        }
    }
}
