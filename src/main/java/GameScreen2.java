import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Helper for GameScreen that loads startup resources and runs the option menus; currentState and
 * previousState index the per-menu tables below by row.
 */
public final class GameScreen2 {
    GameScreen game;
    /**
     * unitSlotCount is the entry count for the per-unit loops in save and load and for the unit
     * rebuild after load. buildingSlotCount bounds only the object rebuild loop. Changing
     * unitSlotCount changes the aow2 layout.
     */
    byte unitSlotCount = 102;
// flags
  byte buildingSlotCount = 102;
    boolean savingLevelStart;
    // layout positions of the header, status line and frames
    byte[] hudX;
    byte[] hudY;
    short[] statusFrameX;
    byte[] statusFrameY;
    byte[] statusFrameWidths;
    byte[] statusFrameHeights;
    boolean headerDirty = true;
    boolean firstFrame = true;
    boolean clearBackground;
    // Message currently displayed
    String  message    = "";
	String hoverText = " ";
    byte messageTimer = 0;
    Image bufferImage;
    Graphics bgBufferGraphics;
    Image backImage;
    Graphics frameBufferGraphics;
	Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
                            Font.STYLE_BOLD, Font.SIZE_SMALL);
    final StringBuffer textBuffer = new StringBuffer(300);  // text buffer
  String currentString;
    // Game message strings
    String[] texts = new String[98];
	byte promptIndex;//text index of the current prompt
    String msgText = "88.50 руб";
	//text indexes of the rows of each mode
	final byte[][] rowLabels = new byte[][]{
		{20, 1, 4, 6},
		{2, 0, 21},
		{21, 22},
		{14, 16, 17},
		{23, 24, 25, 26, 27, 28},
		{7, 8, 9, 10, 4, 12, 13},
		{0, 21},
		{30, 31}
	};
    byte difficultyRow = 1;
    final byte[][] itemKinds = {{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0}, {5, 3, 0, 2}, {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0}, {0, 0}, {0, 0}};
    final boolean[][] itemToggles = new boolean[10][7];
    final int[][] itemValues = new int[10][7];
    final byte[][] itemMaxValues = {{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0}, {4, 2, 0, 0}, {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0}, {0, 0}};
    short rowHeight;
    byte menuWidth;
    byte popupHeight;
	short[] imageIds;
    short[] partX;
    short[] partY;
	short[] partWidths;
	short[] partHeights;
	short[] partSrcX;
	short[] partSrcY;
	byte[] partCounts;
	byte[] partSpacing;
	short buttonWidth;
	short smallButtonWidth;
	int tileWidth;
	int listOffset;
	byte margin;
    byte textInset;
	byte mode;
    byte menuCursor;
	short itemNum;
    // cross-shaped cursor on the map
    int crossLeft;
    int crossTop;
    int crossWidth;
    int crossHeight;
	final int[] colorPalette = {7830905, 12830400, 10198933, 4606268, 2566181, 9144401, 14933918, 13092251, 5854509, 3485720,
			5791324, 3685434};
	//outline of a button drawn without an image; x values above 50 are shifted by 50
	final byte[] lineX1 = {0, 0, 2, 2, 2, 93, 94, 94, 1, 1, 92, 92, 3, 3, 4, 91};
	final byte[] lineY1 = {0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
	final byte[] lineX2 = {93, 0, 92, 2, 93, 93, 94, 1, 1, 92, 92, 3, 3, 90, 91, 91};
	final byte[] lineY2 = {0, 20, 2, 19, 19, 19, 20, 20, 1, 1, 18, 18, 3, 3, 17, 3};
	final byte[] lineColors = {1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3};
    final byte[] dirX = {0, 1, 0, 0, 126, 2, 125};
    final byte[] dirTable = {0, 1, 0, 0, 0, 0, 0};
    final byte[] levelCounts = {2, 1, 1, 1, 1, 0, 0};
    final byte[] levelLimits = {2, 1, 1, 127, 127, 127, 127};
    final byte[] levelSteps = {2, 10, 1, 10, 10, 1, 11};
    // map overview
    short mapLeft;
    short mapTop;
    short cellCol;
    short cellRow;
    short mapPixelWidth;
    short mapPixelHeight;
    byte scale;
    byte cursorCol;
    byte cursorRow;
    byte lastCursorCol;
    byte lastCursorRow;
    boolean mapDirty;
    int areaColor;
    int cursorColor;
    byte rowOffset;
    byte columnOffset;
    byte waveCount;
	byte stepIndex;
	byte stepLimit;
    byte[] queueTypes;
    byte[] queueCounts;
    byte[] queueDelays;
    byte[] queueOwners;
    byte[] queueFlags;
    byte[] rallyX;
    byte[]  charH;
    short[] backSrcW;
	final int[] paletteBright = {16767237, 16776197, 16645261, 16748544, 15246336, 14483336};
  byte lastCommand;
	byte commandRepeat = 5;
	short[] popupRectX;
	short[] popupRectY;
	short[] popupRectWidth;
	short[] popupRectHeight;
	final int[] colors = {0, 0, 0, 0, 755585, 755585, 755585, 755585, 755585, 16508509, 16508509, 16508509};
    // icon source rectangles
    byte[] iconWidth;
    byte[] iconHeight;
	byte[] iconSrcX;
	byte[] iconSrcY;
    short[] backSrcH;
    byte[] cellKinds;
    int fileIndex;
    int fileImageIndex = 0;
    int namedImageIndex = 0;
// glyph offsets of the bitmap font, one row per glyph page
  short[][] glyphOffsets;
	byte bitmapFontWidth;
// lineGap of letters
  byte bitmapFontHeight;
  byte charHeight;
// text of the current row
  String caption;
  byte[] textBytes;
	int textX;
  // right edge a scrolling row starts from, -1 for the right edge of the screen
  int textRight;
	int textY;
  int textOffset;
  int textLength = 0;
  // 0 = row off, 1 = static, 2 = scrolling
  int textMode = 1;
  // 1 and 2 = drawn, 3 = finished scrolling
  int textState = 0;
	byte fontStyle;
  boolean textCentered;
  boolean textLoop;
  // take the characters from textBytes instead of caption
  boolean textFromBytes = false;
// drawing state of the rows
  int glyphWidth;
  int penX;
  int textRow;
  int charIndex;
  int firstRow;
  int endRow;
  int styleOffsetY;
  byte currentRow = 0;
  final byte[][] rowCodes = new byte[1][70];
  final byte[][] rowPages = new byte[1][70];
  final int[] rowLengths = new int[1];
  final int[] rowWidths = new int[1];
  final int[] rowY = new int[1];
  final int[] rowX = new int[1];
  final int[] rowRight = new int[1];
  final int[] rowScroll = new int[1];
  final int[] rowMode = new int[1];
  final int[] rowState = new int[1];
  final byte[] rowStyle = new byte[1];
  final boolean[] rowCentered = new boolean[1];
  final boolean[] rowLoop = new boolean[1];
// text resource and its layout
  byte[] textData;
  short entryStart;
  short entryLength;
  short textDataSize;
  short headerSize;
  short[] lineStarts;
  short countLines;
  short bodyLeft;
	short bodyTop;
  short bodyWidth;
	short bodyHeight;
    short textEntry;
  short pageCount;
  byte linesForPage;
    byte lineGap;
  boolean bitmapFont = false;
  boolean centerLines;
	boolean showLeftArrow = false;
	boolean showRightArrow = false;
  // page to show, -1 to show from scrollLine on
  int shownPage;
  int lineIndex;
  int charPos;
  int firstLine;
  int lineX;
    byte objectiveIndex;
// map
  byte[] mapVertices;
  byte[][] mapPolygons;
  byte[] polygonSizes = {36, 54, 8, 6, 16, 14, 12, 12, 12, 31, 4, 3, 6, 7, 3};
  byte[] mapLabels = new byte[18];
  byte regionCount = 5;
    byte[] actionMap = {10, 11, 12, 0, 0, 0, 13, 14, 0, 0, 0, 0, 0, 0, 0, 0};
    byte difficulty = 0;
    final byte[] mainDelayFactors = {14, 12, 10};
    final byte[] difficultyDelays = {18, 14, 10};
    byte levelRow = 0;
    byte mainStep = 0;
    int mainDue = 2147000000;
    /**
     * These three-entry byte arrays are written raw to aow2, one byte per entry, so their length
     * is part of the record layout.
     */
    byte[] markerTotals = {0, 0, 0};
    byte[] limitedBuildCounts = {0,0,0};
    byte roundRobinSlot = 0;
    byte endCheckTick = 0;
    byte[] buildScriptIds = {-1, -1, -1};
    byte[] firstBuildPending = {0, 0, 0};
    byte[] homeCellX = {-1, -1, -1};
    byte[] homeCellY = {-1, -1, -1};
    byte[] buildSteps = {0, 0, 0};
    /**
     * These int arrays start at 2147000000 and are carried through save and load as full ints.
     * They are indexed together with buildDue, so they must keep its length.
     */
    int[] buildDue = {2147000000, 2147000000, 2147000000};
    byte[] homeMarkerCounts = {-1, -1, -1};
    byte[] trainScriptIds = {0, 0, 0};
    byte[] trainSteps = {0, 0, 0};
    int[] trainDue = {2147000000, 2147000000, 2147000000};
    int[] launchIntervals = {2147000000, 2147000000, 2147000000};
    int[] launchDue = {2147000000, 2147000000, 2147000000};
    boolean[] squadRequested = {false, false, false};
    byte[] squadStates;
    byte[] squadOwners;
    byte[] squadSizes;
    byte[] targetCellX;
    byte[] targetCellY;
    byte[] approachCellX;
    byte[] approachCellY;
    /**
     * squadArrivalTimes and squadRetargetTimes are saved as int pairs indexed by squadArrivalTimes,
     * so squadRetargetTimes must be at least as long.
     */
    int[] squadArrivalTimes;
    int[] squadRetargetTimes;
    byte[] memberX;
    byte[] memberY;
    byte[] memberTargets;
    byte[] memberTargetSerials;
    byte[] memberCounts;
    byte[] memberOrdered;
	byte[] spawnOffsetsX = {10, 13, 5, 9, 14, 7, 11, 5, 17, 18, 18, 15, 3, 2, 2, 16, 3, 11, 4, 6, 19, 11, 9, 13, 5, 2,
			6, 6, 7, 15, 2, 4, 15, 7, 9, -1, -1, -2, -1, 4, 5, 13, 15, 21, 20, 20, 21, 16, 14, 6, 4, 4, 3, 9, 9, 12, 13,
			15, 7, 6};
	byte[] spawnOffsetsY = {10, 6, 10, 4, 12, 15, 15, 5, 8, 3, 13, 2, 16, 8, 3, 17, 4, 16, 17, 1, 10, 8, 12, 16, 17, 12,
			3, 7, 8, 5, 14, 17, 7, 3, 17, 3, 5, 13, 14, 20, 21, 21, 20, 13, 15, 4, 6, -1, -1, -2, -1, 8, 13, 8, 13, 8,
			12, 6, 3, 17};
    byte homeListIndex = 0;
    byte[] homeListStarts = {0, 1, 3, 4, 5, 6, 7};
    byte[][] homeCellLists = { {1}, {2, 0, 14, 1, 8, 7}, {2, 14, 8, 0, 1, 7}, {1}, {15, 11, 5, 17, 10}, {27, 20, 19, 14, 8}, {5, 0, 13, 6, 7, 4} };
	byte[][] spawnPoints = {{36, 0, 37, 25, 22, 0}, {9, 50, 38, 9, 56, 28},
			{24, 69, 58, 7, 41, 75, 58, 59, 32, 34, 18, 40, 9, 42, 18, 15, 40, 13, 34, 10, 8, 17, 8, 31, 3, 65},
			{65, 42, 99, 44, 100, 6}, {62, 73}, {47, 25, 88, 20, 69, 105}};
    byte[][] anchorPoints = { {9, 23}, {9, 52}, {5, 65}, {10, 7}, {10, 24}, {63, 111} };
    byte[][] levelBuildKinds = { {1, 5, 6, 2, 4}, {1, 5, 6, 2, 3, 4}, {1, 5, 6, 2, 3, 4, 7} };
    byte[][] pathExtras = { new byte[0], {2, 3}, {2, 3, 5} };
    boolean victoryCheckOn = false;
    boolean defeatCheckOn = false;
    byte victoryRule;
    byte defeatRule;
    boolean levelLost = false;
    boolean levelWon = false;
    byte[][] startFunds = new byte[18][4];    // per layout: two player and two enemy starting values, in tens
    final byte[][] startSpawns = new byte[18][];
    final byte[][] mainScripts = new byte[18][];
    final byte[][] buildScripts = new byte[2][];
    byte trainScriptBase;
    byte trainScriptRange;
    final byte[][] trainScripts = new byte[9][];
    byte[][] scanOrderX = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
    byte[][] scanOrderY = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
    final byte[][] neighborDx = {{0, 1, 1, 1, 0, -1, -1, -1}, {0, -1, -1, -1, 0, 1, 1, 1}};
    final byte[][] neighborDy = {{-1, -1, 0, 1, 1, 1, 0, -1}, {-1, -1, 0, 1, 1, 1, 0, -1}};
    final byte[][] neighborBits = {{1, 2, 4, 8, 16, 32, 64, -128}, {1, -128, 64, 32, 16, 8, 4, 2}};
    final byte[][] cellLinks = new byte[6][];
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
    byte stepCode;
    byte stepArg;
    byte stepDelay;
    byte row;
    byte updateParity;
    byte mainLoopStep = -1;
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
    final byte[][] spawnPatterns = {
        {0,2,1,2}, {0,1,1,2,2,1}, {1,4}, {3,2,4,2}, {3,3,4,1}, {2,3,3,1,4,1}, {1,1,2,1,3,2}, {0,1,3,1,4,2},{0,3,3,2}
        };
    byte spawnStrength;
    byte spawnType;
    byte spawnOwner;
    byte requestedSpawnPoint;
    byte spawnSide;
    byte patternPair;
    byte attackCounter;
    byte patternIndex;
    byte patternLength;
    byte spawnCount;
    byte spawnPoint;
    boolean isEnemy = false;
    byte refreshIndex;
    int refreshSlot;
    boolean refreshed;
    byte orderIndex;
    int orderSlot;
    boolean ordersPending;
    byte searchOwner;
    byte searchTag;
    byte foundBuilding;
    byte searchType;
    int searchIndex;
    boolean matchAnyTag;
    boolean useFirstBuildScript = true;
    byte planSlot;
    byte planIndex;
    byte bestCellLoad;
    byte bestCellX;
    byte bestCellY;
    int spawnCode;
    int decodedGroup;
    int decodedStrength;
    boolean spawnCodeValid;
    byte cellX;
    byte cellY;
    byte cellBuildingCount;
    byte cellUnitCount;
    byte cellObjectCount;
    byte cellScanIndex;
    byte encodedCell;
    byte decodedCellX;
    byte decodedCellY;
    byte jitterPercent;
    int jitterValue;
    int jitterSpread;
    byte tallySide;
    byte kind1Count;
    byte kind2Count;
    byte kind3Count;
    byte kind4Count;
    byte kind0Count;
    byte kind6Count;
    byte kind5Count;
    byte combatUnitCount;
    byte tallyIndex;
    byte tallyStart;
    byte tallyEnd;
    byte[] tallyKinds;
	short panelX;
	short panelY;
	short panelWidth;
	short panelHeight;
    int loadProgress;
    byte currentState;
    byte previousState;
	byte selectedAction = 0;
    byte savedCursor = 0;
    int frameLeft;
    int frameTop;
    int frameWidth;
    int frameOffset;
    int frameMargin;
    boolean isRunning;
	byte panelRow = 0;
	byte partIndex = 0;
    short itemsCenterX;
    short firstItemY;
    short boxWidth;
    short boxHeight;
	short padding;
	int drawX = 0;
	int drawY = 0;
	byte partImage;
	int segmentX = 0;
	int segmentY = 0;
	int lineEndX = 0;
	int extraOffset = 0;
	int span = 0;
	int segment = 0;
	int arrowX;
	int arrowY;
	int column2X;
	int column3X;
	short lineHeight;
	byte visibleLines;
	byte portraitId = 0;
	byte portraitFrame = 7;
	byte portraitCopies = 0;
	byte copyIndex;
	int portraitX;
	int portraitY;
	int portraitBaseX;
	int portraitBaseY;
    // frame timing
    long frameDelay;
    long frameStart;
    long frameEnd;
    int rectX;
    int rectY;
    int rectW;
    int rectH;
    byte boxIndex;
    byte actionTarget;
    byte foundIndex = -1;
    // unit placement search state
    int candidateCol = 0;
    /**
     * candidateCol and candidateRow hold the candidate column and row while findPlacement searches.
     */
    int candidateRow = 0;
    byte searchSize;
    byte offsetX;
    byte offsetY;
    boolean foundFree;
    byte blockCol;
    byte blockRow;
    byte side;
    byte unitType;
    byte searchOriginX;
    byte searchOriginY;
    byte startDirection;
    // building placement state
    byte placedIndex = 0;
    byte newOccupant;
    byte slotOffset;
    byte occupantId;
    int blockX;
    int blockY;
    int scanRow = 0;
    int scanIndex = 0;
    int markCol = 0;
    int markRow = 0;
    byte placeSide;
    byte placeKind;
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
    int decodedCol;
    int decodedRow;
    byte placedSlot = 0;
    byte tileCode;
    byte tileVariant;
// character classification
  char currentChar;
  byte charCode;
  byte charPage;
// line breaking
  int lineWidth;
  int rangeEnd;
  int breakPos;
  int scanPos;
  int lineBegin;
  int scanChar;
  int scanCharWidth;
  boolean forcedBreak;
  int textColor = 0;
  int shadowColor = 6710886;
    int scrollLine;
	// character codes of accented letters, grouped by accent kind
	short[][] accentCodes = {{193, 225, 201, 233, 205, 237, 211, 243, 218, 250, 262, 263, 323, 324, 346, 347, 377, 378,
			0, 0, 0, 0, 0, 0}, {192, 224, 200, 232, 204, 236, 210, 242, 217, 249, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0}, {196, 228, 203, 235, 207, 239, 214, 246, 220, 252, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{258, 259, 276, 277, 300, 301, 334, 335, 364, 365, 268, 269, 327, 328, 352, 353, 381, 382, 344, 345, 374,
			375, 356, 357}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
  char[] vowels = {'A', 'a', 'E', 'e', 'I', 'i', 'O', 'o', 'U', 'u'};


	/**
	 * The steps run in this order every call. Any exception skips the remaining steps for this
	 * call only; state changed before the throw is kept.
	 */
	final void update() {
		try {
			checkEndConditions();
			runMainScript();
			updateSlots();
			launchSquads();
			updateObjects();
			return;
		} catch (Exception exception) {
			return;
		}
	}

	// timed events are only advanced on every fifth tick
	final void checkEndConditions() {
		// The counter cycles 0..4, and events and effects advance only when it is 0, which is once
		// every five calls.
		if (endCheckTick == 0) {
			if (victoryCheckOn) {
				checkVictory();
			}
			if (defeatCheckOn) {
				checkDefeat();
			}
		}
		endCheckTick++;
		if (endCheckTick >= 5) {
			endCheckTick = 0;
		}
	}

	// script entries are triples: command, argument, delay
	final void runMainScript() {
		// The comparison is strict, so a command fires only after its time has passed, not on the
		// same tick.
		if (mainDue < game.frameCount) {
			// Entries are whole triples; a trailing partial triple is never read. mainStep
			// is a byte, so a script holds at most 127 commands.
			stepCount = mainScripts[levelRow].length / 3;
			if (mainStep < stepCount) {
				stepOffset = mainStep * 3;
				stepCode = mainScripts[levelRow][stepOffset];
				stepArg = mainScripts[levelRow][stepOffset + 1];
				stepDelay = mainScripts[levelRow][stepOffset + 2];
				// Every handler tests its own codes, so a command matches at most one branch.
				// Unknown codes do nothing, but their delay still applies.
				handleToggleCommands();
				handleTrainCommands();
				handleLaunchCommands();
				handleControlCommands();
				jitterPercent = 20;
				// The delay grows with the factor for the difficulty, so difficulty must be 0..2.
				// For example, a delay of 5 at difficulty 0 gives 5 * 14 = 70 before applyVariance
				// scales it with jitterPercent 20.
				jitterValue = stepDelay * mainDelayFactors[difficulty];
				applyVariance();
				mainDue = game.frameCount + jitterValue;
				mainStep++;
				// Once command 10 has set mainLoopStep, reaching the end restarts at that position,
				// which re-runs command 10 and sets the same mainLoopStep again. Without it the
				// script stops for good, because mainStep stays at stepCount.
				if (mainStep >= stepCount && mainLoopStep != -1) {
					mainStep = mainLoopStep;
				}
			}
		}
	}

	final void handleToggleCommands() {
		if (stepCode == 1) {
			useFirstBuildScript = true;
			planOpening();
		}
		if (stepCode == 2) {
			useFirstBuildScript = false;
			planOpening();
		}
	}

	final void handleTrainCommands() {
		if (stepCode == 3) {
			// stepArg is used directly as a slot index here and must be 0..2.
			trainDue[stepArg] = 0;
			trainSteps[stepArg] = 0;
			trainScriptBase = 0;
			trainScriptRange = 3;
			// Masking to 0..15 and taking the value modulo 3 gives 0..2. Values 0..15 give 0 six
			// times and 1 or 2 five times each, so the base type comes up slightly more often.
			trainScriptIds[stepArg] = (byte) (trainScriptBase + (game.random.nextInt() & 0xf) % trainScriptRange);
		}
		if (stepCode == 4) {
			trainDue[stepArg] = 0;
			trainSteps[stepArg] = 0;
			trainScriptBase = 3;
			trainScriptRange = 3;
			trainScriptIds[stepArg] = (byte) (trainScriptBase + (game.random.nextInt() & 0xf) % trainScriptRange);
		}
		if (stepCode == 5) {
			trainDue[stepArg] = 0;
			trainSteps[stepArg] = 0;
			trainScriptBase = 6;
			trainScriptRange = 3;
			trainScriptIds[stepArg] = (byte) (trainScriptBase + (game.random.nextInt() & 0xf) % trainScriptRange);
		}
		if (stepCode == 6) {
			// Command 6 picks a type but leaves the action time at the far-future value, so the
			// slot action does not run until another command resets it.
			trainDue[stepArg] = 2147000000;
			trainSteps[stepArg] = 0;
			trainScriptBase = 6;
			trainScriptRange = 3;
			trainScriptIds[stepArg] = (byte) (trainScriptBase + (game.random.nextInt() & 0xf) % trainScriptRange);
		}
	}

	final void handleLaunchCommands() {
		if (stepCode == 7) {
			launchDue[stepArg] = 0;
			launchIntervals[stepArg] = 60;
		}
		if (stepCode == 8) {
			launchDue[stepArg] = 0;
			launchIntervals[stepArg] = 110;
		}
		if (stepCode == 9) {
			launchDue[stepArg] = 2147000000;
			launchIntervals[stepArg] = 60;
		}
		if (stepCode == 11) {
			// Command 11 ignores its argument and forces firing on slots in turn: 0, 1, 2, then
			// back to 0.
			launchDue[roundRobinSlot] = 0;
			squadRequested[roundRobinSlot] = true;
			roundRobinSlot++;
			if (roundRobinSlot >= 3) {
				roundRobinSlot = 0;
			}
		}
	}

	final void handleControlCommands() {
		if (stepCode == 10) {
			// The loop point is this command's own position, because mainStep has not been
			// incremented yet.
			mainLoopStep = mainStep;
		}
		if (stepCode == 20) {
			showScriptMessage((byte) 20, stepArg);
		}
		if (stepCode == 21) {
			showScriptMessage((byte) 21, stepArg);
		}
		if (stepCode == 12) {
			defeatRule = stepArg;
			defeatCheckOn = true;
		}
		if (stepCode == 13) {
			victoryRule = stepArg;
			victoryCheckOn = true;
		}
		// Codes of 32 and above are looked up as spawn positions. Nothing is spawned when the
		// lookup fails, and roundRobinSlot is not advanced here.
		if (stepCode >= 32) {
			spawnCode = stepCode;
			decodeSpawnCode();
			if (spawnCodeValid) {
				spawnStrength = (byte) decodedStrength;
				spawnType = (byte) decodedGroup;
				spawnOwner = roundRobinSlot;
				spawnSide = 1;
				requestedSpawnPoint = stepArg;
				spawnUnitGroup();
			}
		}
	}

	final void updateSlots() {
		slot = 0;
		while (slot < 3) {
			// A script id of -1 marks an empty slot; it gets neither script nor action updates.
			if (buildScriptIds[slot] != -1) {
				if (buildDue[slot] < game.frameCount) {
					// runBuildScript and runTrainScript read slot as the current slot, so it
					// must still hold this slot's index when they are called.
					runBuildScript();
				}
				if (trainDue[slot] < game.frameCount) {
					runTrainScript();
				}
			}
			slot++;
		}
	}

	// each call handles every second object, alternating between even and odd ones
	final void updateObjects() {
		// The parity flips before the early return below, so the even/odd alternation advances
		// even on calls that update nothing. With 10 objects, each one is updated every second
		// call.
		refreshed = false;
		ordersPending = false;
		if (updateParity == 0) {
			updateParity = 1;
		} else {
			updateParity = 0;
		}
		if (game.playerStats[5] <= 0) {
			if (game.playerStats[4] <= 0) {
				return;
			}
		}
		slot = updateParity;
		while (slot < 10) {
			if (squadStates[slot] > 0) {
				// The preparation runs at most once per call, and only when at least one object is
				// active.
				if (!refreshed) {
					refreshMembers();
				}
				if (squadStates[slot] == 1) {
					formSquad();
				}
				// A health of 0 clears the state after the state-1 update but before the state 2
				// and 3 checks, so a killed object skips them in this call. Each check reads the
				// state afresh, so a change made by an earlier update is handled in the same pass.
				if (squadSizes[slot] == 0) {
					squadStates[slot] = 0;
				}
				if (squadStates[slot] == 2) {
					chooseSquadTarget();
				}
				if (squadStates[slot] == 3) {
					updateSquadAttack();
				}
			}
			slot += 2;
		}
	}

	final void runBuildScript() {
		searchOwner = (byte) slot;
		searchType = GameScreen.kindsB[0];
		matchAnyTag = true;
		findSlotBuilding();
		// If the first search finds nothing and the slot mode is not 1, the script is parked with
		// the far-future time and no command is read.
		if (foundBuilding == -1 && firstBuildPending[slot] != 1) {
			buildDue[slot] = 2147000000;
			return;
		}
		stepCount = buildScripts[buildScriptIds[slot]].length / 3;
		do {
			stepOffset = buildSteps[slot] * 3;
			stepCode = buildScripts[buildScriptIds[slot]][stepOffset];
			stepArg = buildScripts[buildScriptIds[slot]][stepOffset + 1];
			stepDelay = buildScripts[buildScriptIds[slot]][stepOffset + 2];
			// Two action ids use the shorter range of 25; every other action uses 35.
			if (stepArg != GameScreen.kindsB[5] && stepArg != GameScreen.kindsB[6]) {
				count = 35;
			} else {
				count = 25;
			}
			// Grid cells are 20 pixels: column 3 gives 60. A column of -1 gives -20.
			base = 20 * homeCellX[slot];
			value = 20 * homeCellY[slot];
			searchOwner = (byte) slot;
			searchTag = buildSteps[slot];
			searchType = stepArg;
			matchAnyTag = false;
			findSlotBuilding();
			checkBuildLimit();
			// On a failed search the step is not advanced, so the same command is tried again on
			// the next run, and the do-while loop ends.
			if (foundBuilding == -1) {
				tryPlaceBuilding();
			} else {
				buildSteps[slot]++;
			}
			jitterPercent = 20;
			jitterValue = stepDelay * difficultyDelays[difficulty];
			applyVariance();
			buildDue[slot] = game.frameCount + jitterValue;
			// Running past the last command resets the step to 0 and marks the script as not
			// running. The step of 0 also ends the do-while loop.
			if (buildSteps[slot] >= stepCount) {
				buildSteps[slot] = 0;
				limitedBuildCounts[slot] = 0;
			}
		} while (foundBuilding != -1 && buildSteps[slot] != 0);
	}

    final void checkBuildLimit() {
        if (stepArg == GameScreen.kindsB[1]) {
            // With the initial limit of -1, every request is refused until a limit is set.
            if (limitedBuildCounts[slot] < homeMarkerCounts[slot]) {
                count = markerTotals[slot];
            } else {
                foundBuilding = 1;
            }
            // The use count rises even when a request is refused. As a byte it wraps to -128 after
            // 127.
            limitedBuildCounts[slot]++;
        }
    }

    final void tryPlaceBuilding() {
        loopIndex = 0;
        while (loopIndex < count) {
            int x;
            int y;
            if (stepArg == GameScreen.kindsB[1]) {
                // only spots inside the player's home cell are tried
                if (game.siteX[loopIndex] / 20 != homeCellX[slot]
                        || game.siteY[loopIndex] / 20 != homeCellY[slot]) {
                    loopIndex++;
                    continue;
                }
                x = game.siteX[loopIndex];
                y = game.siteY[loopIndex];
            } else {
                // The mask keeps the value in 0..127 so the modulo is never negative. count must
                // be positive here.
                randomIndex = (game.random.nextInt() & 0x7f) % count;
                if (stepArg == GameScreen.kindsB[5] || stepArg == GameScreen.kindsB[6]) {
                    // Commands kindsB[5] and [6] read the offset tables from index 35 on.
                    randomIndex += 35;
                }
                x = base + spawnOffsetsX[randomIndex];
                y = value + spawnOffsetsY[randomIndex];
            }
            byte placed = placeObject((byte) 1, stepArg, x, y);
            // Result 1 places the building and tags it with this owner's running build number.
            // Results 2 and 3 stop the attempt; any other result tries the next spot.
            if (game.buildResult == 1) {
                firstBuildPending[slot] = 0;
                game.buildingOwner[placed] = (byte) slot;
                game.buildingTag[placed] = buildSteps[slot];
                buildSteps[slot]++;
                return;
            }
            if (game.buildResult == 3) {
                return;
            }
            if (game.buildResult == 2) {
                return;
            }
            loopIndex++;
        }
    }

    final void runTrainScript() {
        // each script entry is a triple: unit type, command, delay
        stepCount = trainScripts[trainScriptIds[slot]].length / 3;
        // trainSteps counts triples, so step 2 starts at byte 6.
        stepOffset = trainSteps[slot] * 3;
        stepCode = trainScripts[trainScriptIds[slot]][stepOffset];
        stepArg = trainScripts[trainScriptIds[slot]][stepOffset + 1];
        stepDelay = trainScripts[trainScriptIds[slot]][stepOffset + 2];
        assignFactoryOrder();
        jitterPercent = 20;
        // The base delay is the step delay times the difficulty factor, e.g. 5 × 18 = 90 frames at
        // difficulty 0, before applyVariance adjusts jitterValue.
        jitterValue = stepDelay * difficultyDelays[difficulty];
        applyVariance();
        trainDue[slot] = game.frameCount + jitterValue;
        trainSteps[slot]++;
        if (trainSteps[slot] >= stepCount) {
            trainSteps[slot] = 0;
            // A value of 0..15 modulo trainScriptRange picks the next script from trainScriptBase
            // upward. trainScriptRange must be at least 1, and with a range above 16 the upper
            // trainScripts are never picked.
            trainScriptIds[slot] = (byte) (trainScriptBase + (game.random.nextInt() & 0xf) % trainScriptRange);
        }
    }

    /**
     * Hands the current step to the first living building in state 1 with the matching factory
     * type, owned by this slot and without an order. If there is none, the step is dropped while
     * the script still advances.
     */
    final void assignFactoryOrder() {
        if (stepCode != GameScreen.colOrder[0] && stepCode != GameScreen.colOrder[1]) {
            count = GameScreen.kindsB[4];
        } else {
            count = GameScreen.kindsB[3];
        }
        loopIndex = 51;
        while (loopIndex < 101) {
            if (game.buildingKind[loopIndex] == count && game.buildingHealth[loopIndex] != 0
                    && game.buildingSide[loopIndex] == 1 && game.buildingOwner[loopIndex] == slot
                    && game.barMode[loopIndex] == 0) {
                game.barMode[loopIndex] = stepArg;
                game.trainType[loopIndex] = stepCode;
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
            if ((buildScriptIds[slot] != -1 || squadRequested[slot]) && launchDue[slot] < game.frameCount) {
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
                    launchDue[slot] = 2147000000;
                } else {
                    jitterPercent = 20;
                    jitterValue = launchIntervals[slot] * difficultyDelays[difficulty];
                    applyVariance();
                    launchDue[slot] = game.frameCount + jitterValue;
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
            memberX[base + loopIndex] = -1;
            memberY[base + loopIndex] = -1;
            memberTargets[base + loopIndex] = 0;
            memberTargetSerials[base + loopIndex] = 0;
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
     * order, and are not of types colOrder[5] or [6]. Every three units move on to the next
     * member slot, and after nine the slots wrap back to the first.
     */
    final void collectSquadMembers() {
        loopIndex = 51;
        while (loopIndex <= 100) {
            if (game.unitHealth[loopIndex] > 0 && game.unitAiOwner[loopIndex] == squadOwners[slot]
                    && game.unitSquadSlot[loopIndex] == -1) {
                if (game.unitOrder[loopIndex] == 0
                        && game.unitTypes[loopIndex] != GameScreen.colOrder[5]
                        && game.unitTypes[loopIndex] != GameScreen.colOrder[6]) {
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
        if (cellX < game.mapBlocksX && cellY < game.mapBlocksY) {
            countCellObjects();
            distance = (cellX - originX) * (cellX - originX) + (cellY - originY) * (cellY - originY);
            if (cellUnitCount > 0 && distance < fallbackDistance) {
                fallbackDistance = distance;
                fallbackX = cellX;
                fallbackY = cellY;
            }
            if (cellBuildingCount > 0) {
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
        if (candidateX >= 0 && candidateX < game.mapBlocksX && candidateY >= 0 && candidateY < game.mapBlocksY
                && (cellLinks[game.currentLevel][candidateY * game.mapBlocksX + candidateX]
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
                game.destX[loopIndex] = waypointX[game.unitSquadSlot[loopIndex] - count];
                game.destY[loopIndex] = waypointY[game.unitSquadSlot[loopIndex] - count];
                game.unitOrder[loopIndex] = 1;
                game.unitPhase[loopIndex] = 1;
                // the slowest member decides the arrival time
                base = game.rankTable[game.unitTypes[loopIndex]];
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
            squadArrivalTimes[slot] = game.frameCount - 1;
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
        squadArrivalTimes[slot] = game.frameCount + base * (value + 1);
    }

    final void updateSquadAttack() {
        if (squadArrivalTimes[slot] < game.frameCount) {
            count = slot * 3;
            // About every 200 frames, after jitter, all three member targets are cleared so
            // updateMemberTargets picks fresh ones.
            if (squadRetargetTimes[slot] < game.frameCount) {
                jitterPercent = 40;
                jitterValue = 200;
                applyVariance();
                squadRetargetTimes[slot] = game.frameCount + jitterValue;
                memberTargets[count] = 0;
                memberTargets[count + 1] = 0;
                memberTargets[count + 2] = 0;
            }
            cellX = targetCellX[slot];
            cellY = targetCellY[slot];
            countCellObjects();
            if (cellBuildingCount > 0 || cellUnitCount > 0) {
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
                memberTargets[count + loopIndex] = 0;
                memberTargetSerials[count + loopIndex] = 0;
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
            base = game.blockBuildings[cellY][cellX][innerIndex];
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
            base = game.blockUnits[cellY][cellX][innerIndex];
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
            int end = game.unitSlotBase[player] + 50 + 1;
            for (int unit = game.unitSlotBase[player] + 1; unit < end; unit++) {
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
                        game.unitPhase[unit] = 1;
                        game.orderTarget[unit] = target;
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
                        game.orderTarget[orderIndex] = memberTargets[orderSlot];
                        game.unitOrder[orderIndex] = 2;
                        game.unitPhase[orderIndex] = 1;
                    } else if (memberTargets[orderSlot] < 0) {
                        game.orderTarget[orderIndex] = (byte) -memberTargets[orderSlot];
                        game.unitOrder[orderIndex] = 4;
                        game.unitPhase[orderIndex] = 1;
                    }
                }
                orderIndex++;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    final void findSlotBuilding() {
        try {
            foundBuilding = -1;
            searchIndex = 51;
            while (searchIndex <= 100) {
                // With matchAnyTag, the first living building of this owner and type in state 1 is
                // returned whatever its tag. foundBuilding stays -1 when nothing matches.
                if (matchAnyTag) {
                    if (game.buildingSide[searchIndex] == 1 && game.buildingOwner[searchIndex] == searchOwner
                            && game.buildingHealth[searchIndex] != 0 && searchType == game.buildingKind[searchIndex]) {
                        foundBuilding = (byte) searchIndex;
                        return;
                    }
                } else if (game.buildingSide[searchIndex] == 1 && game.buildingOwner[searchIndex] == searchOwner
                        && game.buildingHealth[searchIndex] != 0 && searchType == game.buildingKind[searchIndex]) {
                    if (game.buildingTag[searchIndex] == searchTag) {
                        foundBuilding = (byte) searchIndex;
                        return;
                    }
                    // an untagged building of this owner takes the requested tag
                    if (game.buildingTag[searchIndex] == searchOwner * -1 - 1) {
                        game.buildingTag[searchIndex] = searchTag;
                        foundBuilding = (byte) searchIndex;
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

  final void planOpening()
  {
    try {
      for (this.planSlot = 0; this.planSlot < 3; this.planSlot = (byte)(this.planSlot + 1))
      {
        // Only the first empty slot is filled. The method returns after one slot, so each call
        // adds at most one.
        if (this.buildScriptIds[this.planSlot] != -1)
          continue;
        // pick the formation cell with the fewest route entries
        this.bestCellLoad = 120;
        // The scan starts at the slot number, so later slots skip the first cells. The >= test
        // keeps the earliest cell on ties.
        for (this.planIndex = this.planSlot; this.planIndex < this.homeCellLists[this.homeListIndex].length; this.planIndex = (byte)(this.planIndex + 1)) {
          this.encodedCell = this.homeCellLists[this.homeListIndex][this.planIndex];

          decodeCell();

          this.cellX = this.decodedCellX; this.cellY = this.decodedCellY;

          countCellObjects();

          if (this.cellObjectCount >= this.bestCellLoad) {
            continue;
          }
          this.bestCellLoad = this.cellObjectCount;
          this.bestCellX = this.decodedCellX; this.bestCellY = this.decodedCellY;
          // No cell can cost less than zero, so the search stops early.
          if (this.cellObjectCount == 0)
            break;
        }
        // Modulo 1 is always zero, so forward slots get type 0 and the others get type 1.
        if (this.useFirstBuildScript) this.buildScriptIds[this.planSlot] = (byte)((byte)((this.game.random.nextInt() & 0xF) % ((byte)1)) + (byte)0);
        else
          this.buildScriptIds[this.planSlot] = (byte)((byte)1 + (byte)((this.game.random.nextInt() & 0xF) % ((byte)1)));

        this.homeCellX[this.planSlot] = this.bestCellX; this.homeCellY[this.planSlot] = this.bestCellY;
        this.buildSteps[this.planSlot] = 0;
        this.buildDue[this.planSlot] = 0;
        this.homeMarkerCounts[this.planSlot] = 0;
        this.markerTotals[this.planSlot] = 0;

        this.firstBuildPending[this.planSlot] = 1;

        // siteX is zero-terminated, and its values divided by 20 are compared with the chosen cell.
        // homeMarkerCounts ends up counting the entries on that cell, and markerTotals ends up
        // holding the total entry count.
        for (this.planIndex = 0; this.game.siteX[this.planIndex] != 0; this.planIndex = (byte)(this.planIndex + 1)) {
          this.bestCellX = (byte)(this.game.siteX[this.planIndex] / 20);
          this.bestCellY = (byte)(this.game.siteY[this.planIndex] / 20);
          if ((this.bestCellX == this.homeCellX[this.planSlot]) && (this.bestCellY == this.homeCellY[this.planSlot])) this.homeMarkerCounts[this.planSlot] = (byte)(this.homeMarkerCounts[this.planSlot] + 1);
        }
        this.markerTotals[this.planSlot] = this.planIndex;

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
      // Frame sizes are multiples of 4 because spawnStartUnits reads four-byte records.
      byte[] frameSizes = { 0, 12, 52, 12, 0, 12, 0, 12, 52, 12, 0, 12, 0, 12, 52, 12, 0, 12 };
      byte[] routeBSizes = { 57, 48, 9, 90, 63, 81, 57, 45, 9, 84, 63, 75, 63, 30, 9, 93, 63, 72 };
      byte[] commandSizes = { 4, 9, 9, 18, 20, 36 };
      byte[] routeCSizes = { 45, 27 };
      byte[] effectSizes = { 9, 6, 6, 9, 6, 6, 15, 12, 15 };
      for (int i = 0; i < frameSizes.length; i++) {
        this.startSpawns[i] = new byte[frameSizes[i]];
      }
      for (int i = 0; i < routeBSizes.length; i++) {
        this.mainScripts[i] = new byte[routeBSizes[i]];
      }
      for (int i = 0; i < commandSizes.length; i++) {
        this.cellLinks[i] = new byte[commandSizes[i]];
      }
      for (int i = 0; i < routeCSizes.length; i++) {
        this.buildScripts[i] = new byte[routeCSizes[i]];
      }
      for (int i = 0; i < effectSizes.length; i++)
        this.trainScripts[i] = new byte[effectSizes[i]];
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

      for (int i = 0; i < this.startSpawns.length; i++) {
        for (int j = 0; j < this.startSpawns[i].length; j++) {
          this.startSpawns[i][j] = stream.readByte();
        }
      }
      for (int i = 0; i < this.mainScripts.length; i++) {
        for (int j = 0; j < this.mainScripts[i].length; j++) {
          this.mainScripts[i][j] = stream.readByte();
        }
      }
      for (int i = 0; i < this.cellLinks.length; i++) {
        for (int j = 0; j < this.cellLinks[i].length; j++) {
          this.cellLinks[i][j] = stream.readByte();
        }
      }
      for (int i = 0; i < this.buildScripts.length; i++) {
        for (int j = 0; j < this.buildScripts[i].length; j++) {
          this.buildScripts[i][j] = stream.readByte();
        }
      }
      for (int i = 0; i < this.trainScripts.length; i++) {
        for (int j = 0; j < this.trainScripts[i].length; j++) {
          this.trainScripts[i][j] = stream.readByte();
        }
      }
      // The 18 rows of four start values come last in the file.
      for (int i = 0; i < this.startFunds.length; i++) {
        for (int j = 0; j < this.startFunds[i].length; j++) {
          this.startFunds[i][j] = stream.readByte();
        }
      }
      stream.close();
      System.gc();
    }
    catch (Exception e)
    {
    }

    // resetForLevel clears and indexes these arrays, so this method must run first.
    this.squadStates = new byte[10];
    this.squadOwners = new byte[10];
    this.squadSizes = new byte[10];
    this.targetCellX = new byte[10];
    this.targetCellY = new byte[10];
    this.approachCellX = new byte[10];
    this.approachCellY = new byte[10];
    this.squadArrivalTimes = new int[10];
    this.squadRetargetTimes = new int[10];
    this.memberX = new byte[30];
    this.memberY = new byte[30];
    this.memberTargets = new byte[30];
    this.memberTargetSerials = new byte[30];
    this.memberCounts = new byte[30];
    this.memberOrdered = new byte[30];
  }

  final void loadStrings() {
    try {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/strings.dat"));
      for (int stringIndex = 0; stringIndex < 98; stringIndex++) {
        // The length is a signed byte, so a record holds at most 127 characters, one byte per
        // character.
        byte length = stream.readByte();
        // The buffer is emptied so that each label starts fresh.
        this.textBuffer.delete(0, 300);
        for (int j = 0; j < length; j++) {
          char ch = (char)(stream.readByte() & 0xFF);
          this.textBuffer.append(ch);
        }
        this.texts[stringIndex] = this.textBuffer.toString();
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
      this.mainDue = 0;
      // Tables with 18 rows are indexed as difficulty times 6 plus level. For example, level 2 at
      // difficulty 1 uses row 8.
      this.levelRow = (byte)(this.game.currentLevel + this.difficulty * (byte)6);
      this.mainStep = 0;
      this.roundRobinSlot = 0;
      this.endCheckTick = 0;
      this.victoryCheckOn = false; this.defeatCheckOn = false;
      this.levelLost = false; this.levelWon = false;

      for (this.loopIndex = 0; this.loopIndex < 3; this.loopIndex++) {
        this.buildScriptIds[this.loopIndex] = -1;
        this.homeCellX[this.loopIndex] = -1; this.homeCellY[this.loopIndex] = -1;
        this.buildSteps[this.loopIndex] = 0;
        this.buildDue[this.loopIndex] = 2147000000;
        this.homeMarkerCounts[this.loopIndex] = -1;
        this.markerTotals[this.loopIndex] = 0;
        this.limitedBuildCounts[this.loopIndex] = 0;
        this.trainScriptIds[this.loopIndex] = 0; this.trainSteps[this.loopIndex] = 0;
        this.trainDue[this.loopIndex] = 2147000000; this.launchIntervals[this.loopIndex] = 2147000000;
        this.launchDue[this.loopIndex] = 2147000000;
      }
      for (this.loopIndex = 0; this.loopIndex < 10; this.loopIndex++) {
        this.squadStates[this.loopIndex] = 0;
        this.squadOwners[this.loopIndex] = 0;
        this.squadSizes[this.loopIndex] = 0;
        this.targetCellX[this.loopIndex] = 0; this.targetCellY[this.loopIndex] = 0; this.approachCellX[this.loopIndex] = 0; this.approachCellY[this.loopIndex] = 0;
        this.squadArrivalTimes[this.loopIndex] = 0; this.squadRetargetTimes[this.loopIndex] = 0;
      }

      for (this.loopIndex = 0; this.loopIndex < 30; this.loopIndex++) {
        this.memberX[this.loopIndex] = -1; this.memberY[this.loopIndex] = -1;
        this.memberTargets[this.loopIndex] = 0; this.memberTargetSerials[this.loopIndex] = 0; this.memberCounts[this.loopIndex] = 0; this.memberOrdered[this.loopIndex] = 0;
      }

      this.game.terrainStyle = this.game.sideTable[this.game.currentLevel];
      // homeListStarts rises strictly, so the span is at least 1. Level 1 gives 3-1 = 2, so the
      // formation is 1 or 2. currentLevel must stay at most 5 because index currentLevel+1 is read.
      this.innerIndex = this.homeListStarts[(this.game.currentLevel + 1)] - this.homeListStarts[this.game.currentLevel];
      // nextInt() & 0xF yields 0..15, so the modulo only picks within the level's span.
      this.homeListIndex = (byte)(this.homeListStarts[this.game.currentLevel] + (byte)((this.game.random.nextInt() & 0xF) % this.innerIndex));
      this.trainScriptBase = 0; this.trainScriptRange = 0;
      this.mainLoopStep = -1; 
    
      // The view is centered on the level anchor and clamped below at zero.
      this.game.originX = (short)(this.anchorPoints[this.game.currentLevel][0] - this.game.gridWidth / 2);
      this.game.originY = (short)(this.anchorPoints[this.game.currentLevel][1] - this.game.gridHeight / 2);
      if (this.game.originX < 0) this.game.originX = 0;
      if (this.game.originY < 0) this.game.originY = 0;

      // The start values are stored in tens, so a stored 12 becomes 120.
      this.game.playerStats[0] = (short)(this.startFunds[this.levelRow][0] * 10);
      this.game.playerStats[1] = (short)(this.startFunds[this.levelRow][1] * 10);
      this.game.enemyStats[0] = (short)(this.startFunds[this.levelRow][2] * 10);
      this.game.enemyStats[1] = (short)(this.startFunds[this.levelRow][3] * 10);

      // Levels 0 and 1 have their own chains, and every later level shares the last one.
      if (this.game.currentLevel == 0) { this.game.buildableKinds = this.levelBuildKinds[0]; this.game.kind3TrainTypes = this.pathExtras[0]; }
      else if (this.game.currentLevel == 1) { this.game.buildableKinds = this.levelBuildKinds[1]; this.game.kind3TrainTypes = this.pathExtras[1]; }
      else { this.game.buildableKinds = this.levelBuildKinds[2]; this.game.kind3TrainTypes = this.pathExtras[2]; }
      // Both indices point at the last element of the chosen arrays.
      this.game.lastIndex = (byte)(this.game.buildableKinds.length - 1);
      this.game.lastTripleIndex = (byte)(this.game.kind3TrainTypes.length - 1);
    }
    catch (Exception e)
    {
    }
  }

  final void spawnStartUnits()
  {
    try {
      // Each row is a run of four-byte records: command, source slot (-1 for random), mode and
      // bonus. Rows of length 0 produce no attacks.
      for (this.loopIndex = 0; this.loopIndex < this.startSpawns[this.levelRow].length / 4; this.loopIndex = (byte)(this.loopIndex + 1)) {
        this.spawnCode = this.startSpawns[this.levelRow][(this.loopIndex * 4)];
        decodeSpawnCode();
        if (this.spawnCodeValid) {
          this.spawnStrength = (byte)this.decodedStrength; this.spawnType = (byte)this.decodedGroup;
          this.requestedSpawnPoint = this.startSpawns[this.levelRow][(this.loopIndex * 4 + 1)];
          this.spawnSide = this.startSpawns[this.levelRow][(this.loopIndex * 4 + 2)];
          this.spawnOwner = this.startSpawns[this.levelRow][(this.loopIndex * 4 + 3)];
          spawnUnitGroup();
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  final void decodeSpawnCode() {
    // Bits 5-6 choose the pattern group, and zero there means no attack. For example, 0x41 gives
    // group 3 and strength 2. The low two bits always set decodedStrength, even when the record is
    // invalid.
    this.spawnCodeValid = false;
    if ((this.spawnCode & 0x60) == 32) { this.decodedGroup = 0; this.spawnCodeValid = true; }
    if ((this.spawnCode & 0x60) == 64) { this.decodedGroup = 3; this.spawnCodeValid = true; }
    if ((this.spawnCode & 0x60) == 96) { this.decodedGroup = 6; this.spawnCodeValid = true; }
    if ((this.spawnCode & 0x3) == 0) this.decodedStrength = 1;
    if ((this.spawnCode & 0x3) == 1) this.decodedStrength = 2;
    if ((this.spawnCode & 0x3) == 2) this.decodedStrength = 3;
    if ((this.spawnCode & 0x3) == 3) this.decodedStrength = 4;
  }

  final void spawnUnitGroup() {
    // spawnType holds 0, 3 or 6 from decodeSpawnCode, and adding 0..2 selects one of the three
    // patterns in that group, so spawnPatterns needs nine rows.
    this.patternIndex = (byte)(this.spawnType + (byte)((this.game.random.nextInt() & 0xF) % 3));
    this.patternLength = (byte)(this.spawnPatterns[this.patternIndex].length / 2);
    // A damage of zero or less places nothing, and a placement of -1 ends the whole attack rather
    // than only this pair.
    if (this.requestedSpawnPoint == -1) this.spawnPoint = (byte)((this.game.random.nextInt() & 0xF) % (this.spawnPoints[this.game.currentLevel].length / 2));
    else {
      this.spawnPoint = this.requestedSpawnPoint;
    }
    for (this.patternPair = 0; this.patternPair < this.patternLength; this.patternPair = (byte)(this.patternPair + 1)) {
      // Patterns are pairs of order index and multiplier. For example, multiplier 2 at strength 3
      // gives 6, and in mode 0 at difficulty 1 that becomes 6*4/8 = 3.
      this.spawnCount = (byte)(this.spawnPatterns[this.patternIndex][(this.patternPair * 2 + 1)] * this.spawnStrength);
      if ((this.spawnStrength == 4) && (this.spawnSide == 1)) this.spawnCount = (byte)(this.spawnCount / 4 / 2);
      // Mode 0 scales by 4/(6+2*difficulty): two thirds at difficulty 0 and two fifths at
      // difficulty 2.
      if (this.spawnSide == 0) this.spawnCount = (byte)(this.spawnCount * 4 / (6 + this.difficulty * 2));
      if (this.spawnSide == 0) this.spawnType = GameScreen.rowOrder[this.spawnPatterns[this.patternIndex][(this.patternPair * 2)]];
      else this.spawnType = GameScreen.colOrder[this.spawnPatterns[this.patternIndex][(this.patternPair * 2)]];

      this.attackCounter = 0;
      while (this.attackCounter < this.spawnCount)
      {

        // The freeBuild flag is raised only for the duration of this call.
        this.game.freeBuild = true; byte placement = findPlacement(this.spawnSide, this.spawnType, this.spawnPoints[this.game.currentLevel][(this.spawnPoint * 2)], this.spawnPoints[this.game.currentLevel][(this.spawnPoint * 2 + 1)], (byte)7, (byte)0);
        this.game.freeBuild = false;
        if (placement == -1) return;
        this.game.unitAiOwner[placement] = this.spawnOwner;

        this.attackCounter = (byte)(this.attackCounter + 1);
      }
    }
  }

  // counts the non-empty entries of both route tables at (cellX, cellY)
  final void countCellObjects() {
    try {
      this.cellUnitCount = 0;
      this.cellBuildingCount = 0;
      // Each scan stops at the first zero or after 50 entries, so cellObjectCount stays within
      // 0..100.
      for (this.cellScanIndex = 0; (this.cellScanIndex < 50) && (this.game.blockUnits[this.cellY][this.cellX][this.cellScanIndex] != 0); this.cellScanIndex = (byte)(this.cellScanIndex + 1)) {
        this.cellUnitCount = (byte)(this.cellUnitCount + 1);
      }
      for (this.cellScanIndex = 0; (this.cellScanIndex < 50) && (this.game.blockBuildings[this.cellY][this.cellX][this.cellScanIndex] != 0); this.cellScanIndex = (byte)(this.cellScanIndex + 1)) {
        this.cellBuildingCount = (byte)(this.cellBuildingCount + 1);
      }
      this.cellObjectCount = (byte)(this.cellBuildingCount + this.cellUnitCount);
    }
    catch (Exception e)
    {
    }
  }

  // splits a packed cell index into column and row on a six-wide grid
  final void decodeCell() {
    // For example, 13 gives column 1 and row 2.
    this.decodedCellX = (byte)(this.encodedCell % 6);
    this.decodedCellY = (byte)(this.encodedCell / 6);
  }

  // randomizes jitterValue by up to jitterPercent percent either way
  final void applyVariance() {
    // For example, 200 at 10% gives 20, so the result lies in 180..219. Because at most 4095 is
    // drawn, a spread over 4096 is cut short. A spread of zero leaves the value unchanged.
    this.jitterSpread = this.jitterValue * this.jitterPercent / 100;
    if (this.jitterSpread > 0) this.jitterValue = this.jitterValue + (this.game.random.nextInt() & 0xFFF) % (this.jitterSpread << 1) - this.jitterSpread;
  }

  final void showScriptMessage(byte code, byte textIndex) {
    // The objectiveIndex is recorded before the enemy check, so enemy moves still update it.
    if ((textIndex == 1) || (textIndex == 2) || (textIndex == 4) || (textIndex == 6) || (textIndex == 9) || (textIndex == 11) || (textIndex == 13) || (textIndex == 15) || (textIndex == 17)) this.objectiveIndex = textIndex;
    
    if (this.isEnemy) return;
    // Codes 20 and 21 both pass textIndex on as textEntry and run step 6. Any other code does
    // nothing further.
    if (code == 20)
    { this.textEntry = (short)textIndex; runGameLoop((byte)6, (byte)-1); } else if (code == 21)
    { this.textEntry = (short)textIndex; runGameLoop((byte)6, (byte)-1); }
  }

  final void checkVictory() {
    this.levelWon = false;
    // Setting tallySide to 1 makes the tally cover units 51..100 with the second kind and order
    // tables.
    this.tallySide = 1;
    tallyUnitTypes();
    // Rules outside 0..3 never win the level.
    if (this.victoryRule == 0) { if ((this.combatUnitCount == 0) && (this.kind0Count == 0) && (this.kind2Count == 0) && (this.kind1Count == 0) && (this.kind3Count == 0) && (this.kind4Count == 0) && (this.kind5Count == 0) && (this.kind6Count == 0)) this.levelWon = true; }
    else if (this.victoryRule == 1) { if (this.kind0Count == 0) this.levelWon = true; }
    else if (this.victoryRule == 2) { if (this.combatUnitCount == 0) this.levelWon = true; }
    else if (this.victoryRule == 3) { if ((this.kind1Count == 0) && (this.kind2Count == 0)) this.levelWon = true; }

    if (!(this.levelWon)) return;
    // Levels above 4 issue no command.
    if (this.game.currentLevel == 0) showScriptMessage((byte)20, (byte)5); else if (this.game.currentLevel == 1) showScriptMessage((byte)20, (byte)8); else if (this.game.currentLevel == 2) showScriptMessage((byte)20, (byte)10); else if (this.game.currentLevel == 3) showScriptMessage((byte)20, (byte)14); else if (this.game.currentLevel == 4) showScriptMessage((byte)20, (byte)16);
  }

  final void checkDefeat()
  {
    this.levelLost = false;
    // Setting tallySide to 0 makes the tally cover units 1..50.
    this.tallySide = 0;
    tallyUnitTypes();
    if (this.defeatRule == 0) { if ((this.combatUnitCount == 0) && (this.kind0Count == 0) && (this.kind2Count == 0) && (this.kind1Count == 0)) this.levelLost = true; }
    else if (this.defeatRule == 1) { if (this.kind0Count == 0) this.levelLost = true; }
    else if (this.defeatRule == 2) { if (this.combatUnitCount == 0) this.levelLost = true; }
    else if (this.defeatRule == 3) if ((this.kind1Count == 0) && (this.kind2Count == 0)) this.levelLost = true;
  }

  final void tallyUnitTypes()
  {
    this.kind1Count = 0; this.kind2Count = 0; this.kind3Count = 0; this.kind4Count = 0; this.kind0Count = 0; this.kind6Count = 0; this.kind5Count = 0; this.combatUnitCount = 0;
    if (this.tallySide == 0) { this.tallyStart = 1; this.tallyEnd = 50; this.tallyKinds = GameScreen.kindsA; }
    else { this.tallyStart = 51; this.tallyEnd = 100; this.tallyKinds = GameScreen.kindsB; }

    // tallyIndex tops out at 100, which still fits in a byte, and index 0 is never counted. Only
    // entries whose buildingHealth is non-zero are counted, and the kind tables need at least seven
    // entries.
    for (this.tallyIndex = this.tallyStart; this.tallyIndex <= this.tallyEnd; this.tallyIndex = (byte)(this.tallyIndex + 1)) {
      if (this.game.buildingHealth[this.tallyIndex] == 0) continue;
      if (this.game.buildingKind[this.tallyIndex] == this.tallyKinds[1]) this.kind1Count = (byte)(this.kind1Count + 1);
      else if (this.game.buildingKind[this.tallyIndex] == this.tallyKinds[2]) this.kind2Count = (byte)(this.kind2Count + 1);
      else if (this.game.buildingKind[this.tallyIndex] == this.tallyKinds[3]) this.kind3Count = (byte)(this.kind3Count + 1);
      else if (this.game.buildingKind[this.tallyIndex] == this.tallyKinds[4]) this.kind4Count = (byte)(this.kind4Count + 1);
      else if (this.game.buildingKind[this.tallyIndex] == this.tallyKinds[0]) this.kind0Count = (byte)(this.kind0Count + 1);
      else if (this.game.buildingKind[this.tallyIndex] == this.tallyKinds[5]) this.kind5Count = (byte)(this.kind5Count + 1); 
      else if (this.game.buildingKind[this.tallyIndex] == this.tallyKinds[6]) this.kind6Count = (byte)(this.kind6Count + 1);
    }

    if (this.tallySide == 0) { this.tallyStart = 1; this.tallyEnd = 50; this.tallyKinds = GameScreen.rowOrder; }
    else { this.tallyStart = 51; this.tallyEnd = 100; this.tallyKinds = GameScreen.colOrder; }
    for (this.tallyIndex = this.tallyStart; this.tallyIndex <= this.tallyEnd; this.tallyIndex = (byte)(this.tallyIndex + 1)) {
      // Every active unit counts as blocked unless its type matches order entry 5 or 6.
      if ((this.game.unitHealth[this.tallyIndex] == 0) || (this.game.unitTypes[this.tallyIndex] == this.tallyKinds[6]) || (this.game.unitTypes[this.tallyIndex] == this.tallyKinds[5])) continue;
      this.combatUnitCount = (byte)(this.combatUnitCount + 1);
    }
  }

  public GameScreen2(GameScreen game)
  {
    this.game = game;
  }

    /**
     * Loads tables, layout, sprites and per-entry arrays in a fixed order. Each stage swallows its
     * own exceptions, so a failed stage leaves its fields at their defaults and the later stages
     * still run.
     */
    public final void initResources() {
        try {
            loadTables();
            loadStrings();
            if ("n208_208" .equals("n208") || "n208_208" .equals("n208_jit"))
                game.midlet.display.setCurrent(game);
            System.gc();
            game.getWidth( );
            game.getHeight( );
            // The play area is fixed at 208 by 208 pixels with its origin at (0,0).
            game.playWidth = 208;
            game.playHeight = 208;
            game.playLeft = 0;
            game.playTop = 0;
            this.panelX = game.playLeft;
            this.panelY = game.playTop;
            this.panelWidth = game.playWidth;
            this.panelHeight = game.playHeight;
            game.mapAreaX = this.panelX;
            hudX = game.gameData.hudX;
            hudY = game.gameData.hudY;
            // The map area starts below a top strip hudY[0] high, and its height excludes
            // that strip and a bottom strip hudY[4] high; the same two heights size
            // bufferImage and backImage below.
            game.mapAreaY = (short) (this.panelY + hudY[0]);
            game.mapAreaWidth = this.panelWidth;
            game.mapAreaHeight = (short) (this.panelHeight - hudY[0] - hudY[4]);
            // grid size in 22x11 tiles, rounded up
            game.gridWidth = (byte) (game.mapAreaWidth / 22 + 1);
            game.gridHeight = (byte) (game.mapAreaHeight / 11 + 1);
            // Half the grid in each direction, e.g. 10 scale >> 1 = 5.
            game.markerX = (short) (game.gridWidth >> 1);
            game.markerY = (short) (game.gridHeight >> 1);
            game.viewLeft = game.markerX;
            game.viewTop = game.markerY;
            // Spare pixels past the visible width, e.g. 208 / 22 = 9, plus 1 gives 10 tiles = 220
            // pixels, so offsetX = 12.
            game.offsetX = (short) (game.gridWidth * 22 - game.mapAreaWidth);
            game.offsetY = (short) (game.gridHeight * 11 - game.mapAreaHeight);
            game.cellSlots = new byte[game.gridHeight][game.gridWidth][5];
            this.rowLabels[3] = new byte[3];
            this.rowLabels[3][0] = 14;
            this.rowLabels[3][1] = 16;
            this.rowLabels[3][2] = 17;
            if (game.unlockAllLevels) {
                game.highestLevel = 5;
            }
        } catch (Exception e) {
        }
        // Allocated outside the try, so these buffers exist even when table loading threw.
        textData = new byte[10300];
        lineStarts = new short[300];


        game.imageIndex = game.gameData.imageIndex;
        game.widths = game.gameData.widths;
        game.heights = game.gameData.heights;
        game.drawOffsetX = game.gameData.drawOffsetX;
        game.drawOffsetY = game.gameData.drawOffsetY;
        game.frameSrcX = game.gameData.frameSrcX;
        game.frameSrcY = game.gameData.frameSrcY;
        game.footprintWidths = game.gameData.footprintWidths;
        game.footprintHeights = game.gameData.footprintHeights;
        game.anchorX = game.gameData.anchorX;
        game.anchorY = game.gameData.anchorY;
        game.hpBarOffsetY = game.gameData.hpBarOffsetY;


        // The lengths must match the record counts in /array_obj.dat: 170 per object table and 37
        // per anchor table, read back to back in exactly this order.
        game.imageIndex = new byte[170];
        game.widths = new byte[170];
        game.heights = new byte[170];
        game.drawOffsetX = new byte[170];
        game.drawOffsetY = new byte[170];
        game.frameSrcX = new short[170];
        game.frameSrcY = new byte[170];
        game.footprintWidths = new byte[37];
        game.footprintHeights = new byte[37];
        game.anchorX = new byte[37];
        game.anchorY = new byte[37];
        game.hpBarOffsetY = new byte[37];
        try {
            // A short or unreadable file stops the reads where it fails; entries not yet read stay
            // 0.
            DataInputStream dataInputStream = new DataInputStream(getClass( ).getResourceAsStream("/array_obj.dat"));
            for (int i = 0; i < game.imageIndex.length; i++)
                game.imageIndex[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.widths.length; i++)
                game.widths[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.heights.length; i++)
                game.heights[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.drawOffsetX.length; i++)
                game.drawOffsetX[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.drawOffsetY.length; i++)
                game.drawOffsetY[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.frameSrcX.length; i++)
                game.frameSrcX[i] = (short) (dataInputStream.readByte( ) & 0xff);
            for (int i = 0; i < game.frameSrcY.length; i++)
                game.frameSrcY[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.footprintWidths.length; i++)
                game.footprintWidths[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.footprintHeights.length; i++)
                game.footprintHeights[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.anchorX.length; i++)
                game.anchorX[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.anchorY.length; i++)
                game.anchorY[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.hpBarOffsetY.length; i++)
                game.hpBarOffsetY[i] = dataInputStream.readByte( );
            dataInputStream.close( );
        } catch (Exception e) {
        }
        System.gc();

        game.cubeTable = game.gameData.cubeTable;
        try {

            game.sprites = new Image[127];
            int value = 0;

            loadProgress = 0;
            fileIndex = 0;
            // There is one file per fileImages row. The k-th image in file N goes to sprite slot
            // fileImages[N][k]. A file that fails to open only skips that file's sprites.
            while (fileIndex < game.gameData.fileImages.length) {

                try {
                    DataInputStream data = new DataInputStream(this.getClass( ).getResourceAsStream("/file" + fileIndex + ".dat"));
                    fileImageIndex = 0;
                    // each entry: two-byte length followed by image bytes; a 255 lead byte ends the file
                    for (fileImageIndex = 0; fileImageIndex <= game.gameData.fileImages[fileIndex].length; fileImageIndex++) {

                        // A lead byte of 255 marks the end of the file, so no entry may have 255
                        // as its high length byte.
                        int size = data.readByte( ) & 0xff;
                        if (size != 255) {
                            byte[] bytes;

                            // The length is big-endian over two bytes, e.g. 0x01, 0x2C gives 300
                            // bytes.
                            bytes = new byte[size = (short) (size << 8 | (data.readByte( ) & 0xff))];
                            data.readFully(bytes, 0, size);
                            try {
                                // An image that fails to decode leaves its slot null; the null
                                // checks on sprites 66, 26 and 51 below depend on that.
                                game.sprites[game.gameData.fileImages[fileIndex][fileImageIndex]] = Image.createImage(bytes, 0, size);
                            } catch (Exception ignored) {
                            }


                            System.gc();
                            loadProgress += 2;
                            game.renderFrame( );
                        } else break;
                    }
                    data.close( );
                    System.gc( );
                } catch (Exception e) {
                }
                ++fileIndex;
            }
            String[] imageNames = new String[]{"icons", "font",
                    "buttons", "menu_main_1",
                    "menu_main_2", "copyright"
            };
            // These are the sprite slots for the names in imageNames, in the same order; both
            // arrays must keep the same length.
            byte[] imageSlots = new byte[]{63, 64, 88, 80, 81, 85};
            String imageDir = "/graphics/";
            namedImageIndex = 0;
            while (namedImageIndex < imageNames.length) {
                try {
                    game.sprites[imageSlots[namedImageIndex]] = Image.createImage(imageDir + imageNames[namedImageIndex] + ".png");

                } catch (Exception e) {
                }

                System.gc( );
                namedImageIndex++;
            }
        } catch (Exception e) {
        }
        try {
            System.gc( );
            prepareResources( );
            lineGap = 0;
            System.gc( );
            loadCampaignMap( );
            System.gc( );
            // Dragging and firing are enabled only when their sprites loaded.
            if (game.sprites[66] != null) game.canDrag = true;
            if (game.sprites[26] != null) game.canFire = true;
            // Without sprite 51, every burstTable value of 2 is lowered to 1.
            if (game.sprites[51] == null) {
                for (int i = 0; i < game.burstTable.length; i++) {

                    if (game.burstTable[i] == 2)
                    {
                        game.burstTable[i] = 1;
                    }
                }
            }


            // Every per-entry array here holds unitSlotCount (102) slots, and the building* group
            // holds buildingSlotCount (102). Index ranges elsewhere must stay below these.
            game.unitSerial = new byte[unitSlotCount];
            game.unitTypes = new byte[unitSlotCount];
            game.maxHp = new byte[unitSlotCount];
            game.unitX = new byte[unitSlotCount];
            game.unitY = new byte[unitSlotCount];
            game.nextX = new byte[unitSlotCount];
            game.nextY = new byte[unitSlotCount];
            game.unitOffsetX = new byte[unitSlotCount];
            game.unitOffsetY = new byte[unitSlotCount];
            game.actionFrames = new byte[unitSlotCount];
            game.pathIndex = new byte[unitSlotCount];
            game.animLengths = new byte[unitSlotCount];
            game.frameIdx = new byte[unitSlotCount];
            game.linkedIds = new byte[unitSlotCount];
            game.attackTimer = new byte[unitSlotCount];
            game.inUse = new byte[unitSlotCount];
            game.costBuffer = new byte[unitSlotCount];
            game.colsA = new byte[unitSlotCount];
            game.spriteXs = new short[unitSlotCount];
            game.spriteYs = new short[unitSlotCount];
            game.colsB = new byte[unitSlotCount];
            game.atkBuffer = new byte[unitSlotCount];
            game.frameX = new short[unitSlotCount];
            game.frameY = new short[unitSlotCount];
            game.flagBuffer = new byte[unitSlotCount];
            game.levelBuffer = new byte[unitSlotCount];
            game.resultBuffer = new byte[unitSlotCount];
            game.objectIds = new byte[unitSlotCount];
            game.actionParams = new byte[unitSlotCount];
            game.pathLength = new byte[unitSlotCount];
            game.unitPathX = new byte[unitSlotCount][50];
            game.unitPathY = new byte[unitSlotCount][50];
            game.pathStep = new byte[unitSlotCount];
            game.unitAiOwner = new byte[unitSlotCount];
            game.unitSquadSlot = new byte[unitSlotCount];
            game.buildingSerial = new byte[buildingSlotCount];
            game.buildingSide = new byte[buildingSlotCount];
            game.buildingKind = new byte[buildingSlotCount];
            game.buildingX = new byte[buildingSlotCount];
            game.buildingY = new byte[buildingSlotCount];
            game.buildingHealth = new byte[buildingSlotCount];
            game.trainType = new byte[buildingSlotCount];
            game.barMode = new byte[buildingSlotCount];
            game.buildProgress = new byte[buildingSlotCount];
            game.buildingOccupant = new byte[buildingSlotCount];
            game.buildingOwner = new byte[buildingSlotCount];
            game.buildingTag = new byte[buildingSlotCount];
            game.buildingBlockX = new byte[buildingSlotCount];
            game.buildingBlockY = new byte[buildingSlotCount];
            game.buildingOption = new byte[buildingSlotCount];
            game.blockUnits = new byte[6][6][unitSlotCount];
            game.blockBuildings = new byte[6][6][unitSlotCount];
            bufferImage = Image.createImage(panelWidth, hudY[0]);
            bgBufferGraphics = bufferImage.getGraphics( );
            backImage = Image.createImage(panelWidth, hudY[4]);
            frameBufferGraphics = backImage.getGraphics( );
            System.gc( );
            if (game.canFire || game.canDrag) {
                // The two map bitmaps cover the whole tile grid, gridWidth * 22 by gridHeight * 11
                // (e.g. 220 wide for 10 scale). They and mapTiles are created only when fire or
                // drag is enabled.
                game.bitmaps[0] = Image.createImage(game.gridWidth * 22, game.gridHeight * 11);
                game.bitmaps[1] = Image.createImage(game.gridWidth * 22, game.gridHeight * 11);
                game.buffers[0] = game.bitmaps[0].getGraphics( );
                game.buffers[1] = game.bitmaps[1].getGraphics( );
                game.bitmaps[0].getHeight( );
                game.bitmaps[0].getWidth( );
                game.mapTiles = new byte[game.mapHeight][game.mapWidth];
            }

            System.gc( );
            game.costGrid = new byte[game.mapHeight][game.mapWidth];
            game.cells = new byte[game.mapHeight][game.mapWidth];

            game.renderFrame( );
            try {
                // getAppProperty returns null when the attribute is absent, and the fallback below
                // covers that.
                game.homeUrl = game.midlet.getAppProperty("Wap-Link");
            } catch (Exception e) {
            }
            if (game.homeUrl == null) {
                game.homeUrl = "http://portal.example";
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Takes the layout tables that GameConfig put in the game's GameData and reads the text pages.
     */
    final void prepareResources() {
        glyphOffsets = game.gameData.glyphOffsets;
        iconSrcX = game.gameData.iconSrcX;
        iconSrcY = game.gameData.iconSrcY;
        iconWidth = game.gameData.iconWidth;
        iconHeight = game.gameData.iconHeight;
        popupRectX = game.gameData.popupRectX;
        popupRectY = game.gameData.popupRectY;
        popupRectWidth = game.gameData.popupRectWidth;
        popupRectHeight = game.gameData.popupRectHeight;
        statusFrameX = game.gameData.statusFrameX;
        statusFrameY = game.gameData.statusFrameY;
        statusFrameWidths = game.gameData.statusFrameWidths;
        statusFrameHeights = game.gameData.statusFrameHeights;
        imageIds = game.gameData.imageIds;
        partX = game.gameData.partX;
        partY = game.gameData.partY;
        partWidths = game.gameData.partWidths;
        partHeights = game.gameData.partHeights;
        partSrcX = game.gameData.partSrcX;
        partSrcY = game.gameData.partSrcY;
        partCounts = game.gameData.partCounts;
        partSpacing = game.gameData.partSpacing;
        rowHeight = game.gameData.rowHeight;
        // The in-game menu's width (90), the message box's height (62), the bitmap font's line
        // height (7, the rows of sprite 64) and glyph width (5), the body margin (8, also the
        // header's stat box height) and the text inset (18).
        menuWidth = (byte) game.gameData.menuWidth;
        popupHeight = (byte) game.gameData.popupHeight;
        bitmapFontHeight = game.gameData.bitmapFontHeight;
        bitmapFontWidth = game.gameData.bitmapFontWidth;
        margin = (byte) game.gameData.bodyMargin;
        textInset = (byte) game.gameData.textInset;
        loadText();
    }

    /**
     * Polls the key flags until select, back or an action leaves the menu. previousState -1 marks
     * a top-level menu and -2 a first entry. Any exception ends the loop without the exit cleanup.
     */
    final void runGameLoop(byte state, byte parentState) {
        currentState = state;
        previousState = parentState;
        isRunning = true;
        try {
            resetState( );
            enterState( );
            while (true) {
                // This is a busy poll; yielding lets the threads that set the key flags run.
                Thread.yield( );
                handled:
                {
                    if (game.upHeld) {
                        moveUp( );
                    } else if (game.downHeld) {
                        moveDown( );
                    } else if (game.leftHeld) {
                        // Value changes are refused in the text states (2, 6, 8, 9). The continue
                        // then skips both the redraw and clearInput.
                        if (!decrementValue( )) continue;
                    } else {
                        if (!game.rightHeld) {
                            leave:
                            {
                                if (game.rightSoftPressed) {
                                    game.rightSoftPressed = false;
                                    // Back is ignored on screen 6.
                                    if (mode == 6) continue;
                                    if (mode == 0) {
                                        promptIndex = 77;
                                        if (waitForInput(currentState, menuCursor)) {
                                            game.quit(true);
                                            break leave;
                                        }
                                    }
                                    // go back to the parent menu
                                    currentState = previousState;
                                    menuCursor = savedCursor;
                                    game.attackMode = true;
                                    // Back returns to the parent menu. With no parent (-1), or
                                    // when the parent is state 5, it leaves the loop instead.
                                    if (previousState != -1 && currentState != 5) break handled;
                                } else {
                                    if (!game.firePressed && !game.leftSoftPressed) {
                                        // When neither select nor back is pending, a stored action
                                        // 30 jumps to menu 1 and a stored action 31 returns to the
                                        // parent.
                                        if (selectedAction == 30) {
                                            currentState = 1;
                                            menuCursor = 0;
                                            break handled;
                                        }
                                        if (selectedAction == 31) {
                                            currentState = previousState;
                                            menuCursor = 0;
                                        }
                                        break handled;
                                    }
                                    game.firePressed = false;
                                    game.attackMode = true;
                                    // Select does nothing in states 6 and 8 unless leftSoftPressed
                                    // is set.
                                    if ((currentState == 6 || currentState == 8) && !game.leftSoftPressed) continue;
                                    game.leftSoftPressed = false;
                                    if (previousState != -1) {
                                        if (currentState == 9) {
                                            game.levelRunning = true;
                                        } else {
                                            if (currentState == 2) {
                                                currentState = previousState;
                                                menuCursor = savedCursor;
                                                continue;
                                            }
                                            // The selected row becomes an action code through the
                                            // route table, e.g. state 0, cursor 1 gives action 1.
                                            // currentState must be 0 to 7 here.
                                            selectedAction = rowLabels[currentState][menuCursor];
                                            // A false result from either call falls through to the
                                            // exit block below. processState runs only when
                                            // handleAction returned true.
                                            if (handleAction( ) && processState( )) break handled;
                                        }
                                    }
                                }
                            }
                            // leave the menu loop; after quit (sessionRunning cleared) the music
                            // stays off
                            if (game.sessionRunning && game.midiPlayer == null && game.musicVolume > 0) game.startMusic( );
                            game.cursorActive = true;
                            game.rightSoftPressed = false;
                            game.leftSoftPressed = false;
                            game.firePressed = false;
                            game.keyDown = false;
                            game.busy2 = false;
                            game.screenMode = 5;
                            firstFrame = true;
                            game.firstFrame = true;
                            bitmapFont = true;
                            updateMetrics( );
                            game.gameState = 0;
                            mode = -1;
                            System.gc( );
                            return;
                        }
                        if (!incrementValue( )) continue;
                    }
                }
                // Every key handler sets attackMode, so this block is the redraw step. It also
                // writes the settings row back to game, starting with the volume from
                // itemValues[3][0] on screen 3.
                if (game.attackMode) {
                    game.attackMode = false;
                    if (mode == 3) {
                        if (game.midiPlayer == null) {
                            game.startMusic( );
                        }
                        if (game.musicVolume != (byte) itemValues[3][0]) {
                            game.musicVolume = (byte) itemValues[3][0];
                            game.midiPlayer.setVolume(game.musicVolume);
                        }
                    }
                    if (!isRunning && game.midiPlayer == null && game.musicVolume > 0) game.startMusic( );
                    isRunning = false;
                    // This mirrors the copies made in enterState so the settings survive leaving
                    // and re-entering.
                    game.chosenDifficulty = (byte) itemValues[3][difficultyRow];
                    game.unlockAllLevels = itemToggles[3][3];
                    mode = currentState;
                    game.renderFrame( );
                }
                clearInput( );
            }
        } catch (Exception e) {
            return;
        }
    }

    final void resetState() {
        selectedAction = 0;
        savedCursor = 0;
        frameLeft = 0;
        frameTop = 0;
        frameWidth = 0;
        frameOffset = 0;
        frameMargin = 0;

        game.leftHeld = false;
        game.rightHeld = false;
        game.upHeld = false;
        game.downHeld = false;
        game.firePressed = false;
        game.leftSoftPressed = false;
        game.rightSoftPressed = false;
        game.gameState = 1;
        game.cursorActive = false;
        game.attackMode = true;
        game.attackMode = true;
        menuCursor = 0;
        bitmapFont = false;
        // The content area is inset by textInset on each side, e.g. width 208 with textInset = 4
        // gives bodyWidth = 200. partHeights needs at least two entries here.
        bodyLeft = (short) (this.panelX + textInset);
        bodyTop = (short) (this.panelY + this.partHeights[1] + this.margin / 2);
        bodyWidth = (short) (this.panelWidth - textInset * 2);
        bodyHeight = (short) (this.panelHeight - this.partHeights[1] - this.margin * 2);
        lineGap = 0;
        updateMetrics();
    }

    final void enterState() {
        // -2 means first entry. The pages are computed once, and the menu then counts as top
        // level.
        if (previousState == -2) {
            scrollLine = 0;
            layoutText();
            previousState = -1;
        }
        if (currentState == 6) {
            bitmapFont = true;
            updateMetrics();
            frameMargin = 3;
            // State 6 shows a box of height popupHeight at the bottom of the map area with a
            // 3-pixel margin, e.g. width 208 gives frameWidth 202 and bodyWidth 196; its text
            // starts 5 pixels inside the box.
            frameWidth = (short) (this.panelWidth - frameMargin * 2);
            frameOffset = popupHeight;
            frameLeft = game.mapAreaX + frameMargin;
            frameTop = game.mapAreaY + game.mapAreaHeight - frameOffset;
            bodyWidth = (short) (frameWidth - frameMargin * 2);
            bodyHeight = (short) (frameOffset - frameMargin * 2);
            bodyLeft = (short) (frameLeft + 5);
            bodyTop = (short) (frameTop + 5);
            scrollLine = 0;
            lineGap = 4;
            layoutText();
        }
        // Seeds the settings row from game so the user edits the current values.
        itemValues[3][0] = game.musicVolume;
        itemValues[3][difficultyRow] = game.chosenDifficulty;
        itemToggles[3][3] = game.unlockAllLevels;
    }

    final void moveUp() {
        game.upHeld = false;
        game.attackMode = true;
        if (currentState != 2 && currentState != 6) {
            // Wraps to the last entry, except on screen 8. When levelRunning is set on screen 3,
            // the entry at difficultyRow is then stepped over.
            if (menuCursor > 0) menuCursor--;
            else if (mode != 8) menuCursor = (byte) (itemNum - 1);
            // skip the disabled entry
            if (game.levelRunning && mode == 3 && menuCursor == difficultyRow) menuCursor--;
        } else if (showRightArrow) {
            scrollLine--;
            return;
        }
    }

    final void moveDown() {
        game.downHeld = false;
        game.attackMode = true;
        if (currentState != 2 && currentState != 6) {
            if (menuCursor < itemNum - 1) menuCursor++;
            else if (mode != 8) menuCursor = 0;
            // skip the disabled entry
            if (game.levelRunning && mode == 3 && menuCursor == difficultyRow) menuCursor++;
        } else if (showLeftArrow) {
            scrollLine++;
            return;
        }
    }

    /**
     * Item kind 2 toggles its flag. Kinds above 2 cycle through 0..itemMaxValues, e.g. state 3,
     * item 0 runs 0..4 and wraps from 0 to 4. Returns false only in the text states, and the
     * caller then skips the redraw.
     */
    final boolean decrementValue ( ) {
        game.leftHeld = false;
        game.attackMode = true;
        if (currentState != 2 && currentState != 6 && currentState != 8 && currentState != 9) {
            if (itemKinds[currentState][menuCursor] == 2) {
                itemToggles[currentState][menuCursor] = !itemToggles[currentState][menuCursor];
            } else if (itemKinds[currentState][menuCursor] > 2) {
                if (itemValues[currentState][menuCursor] > 0) itemValues[currentState][menuCursor]--;
                else itemValues[currentState][menuCursor] = itemMaxValues[currentState][menuCursor];
            }
            return true;
        }
        return false;
    }

    /**
     * This is the mirror of decrementValue, wrapping from the top value back to 0.
     */
    final boolean incrementValue ( ) {
        game.rightHeld = false;
        game.attackMode = true;
        if (currentState != 2 && currentState != 6 && currentState != 8 && currentState != 9) {
            if (itemKinds[currentState][menuCursor] == 2) {
                itemToggles[currentState][menuCursor] = !itemToggles[currentState][menuCursor];
            } else if (itemKinds[currentState][menuCursor] > 2) {
                if (itemValues[currentState][menuCursor] < itemMaxValues[currentState][menuCursor])
                    itemValues[currentState][menuCursor]++;
                else itemValues[currentState][menuCursor] = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Each action that opens a submenu saves previousState and savedCursor so back can restore
     * them. Returning false makes the caller leave the menu loop.
     */
    final boolean handleAction ( ) {
        if (selectedAction == 20) {
            try {
                // listRecordStores returns null when no store exists. With fewer than three stores
                // the action becomes 23 and the menu stays put.
                if (RecordStore.listRecordStores( ) != null && RecordStore.listRecordStores( ).length >= 3) {
                    previousState = currentState;
                    currentState = 1;
                    savedCursor = menuCursor;
                    menuCursor = 0;
                } else {
                    selectedAction = 23;
                }
            } catch (Exception e) {
            }
        } else if (selectedAction == 3) {
            previousState = currentState;
            currentState = 2;
            savedCursor = menuCursor;
            menuCursor = 0;
            // textEntry picks which text the viewer shows (1 here, 33 for action 1). itemNum
            // must be read after layoutText sets pageCount.
            textEntry = 1;
            scrollLine = 0;
            layoutText();
            itemNum = pageCount;
        } else if (selectedAction == 1) {
            previousState = currentState;
            currentState = 2;
            savedCursor = menuCursor;
            menuCursor = 0;
            textEntry = 33;
            scrollLine = 0;
            layoutText();
            itemNum = pageCount;
        } else if (selectedAction == 4) {
            previousState = currentState;
            currentState = 3;
            savedCursor = menuCursor;
            // The settings menu opens with the cursor on the entry after difficultyRow.
            menuCursor = (byte) (difficultyRow + 1);
        } else if (selectedAction == 6) {
            promptIndex = 77;
            if (waitForInput(currentState, menuCursor)) {
                game.quit(true);
                return false;
            }

        } else if (selectedAction == 0) {
            // Menu 4 opens only when game.highestLevel is positive; otherwise the action becomes
            // 23.
            if (game.highestLevel > 0) {
                previousState = currentState;
                currentState = 4;
                savedCursor = menuCursor;
                menuCursor = 0;
            } else {
                selectedAction = 23;
            }
        } else if (selectedAction == 2) {
            // A successful load sets levelRunning and leaves the menu.
            if (load(true)) {
                game.levelRunning = true;
                return false;
            }

        } else if (selectedAction == 21) {
            // Actions 21 and 22 always leave the menu loop.
            return false;
        } else if (selectedAction == 22) {
            return false;
        }
        return true;
    }

// Draws and updates the menu panels: rows, row buttons, portraits, footer arrows and the stats dialog.

	/**
	 * Returns false only for action 7 and for an accepted prompt, where action 9 also needs load
	 * to succeed. A declined prompt and every other action return true.
	 */
	final boolean processState(){
		// Actions 23 to 28 load levels 0 to 5. Only action 23 opens mode 2 with the paging reset,
		// and the others go to mode 9.
		if(selectedAction==23){
			loadLevel((byte)0);
			previousState=9;
			currentState=2;
			textEntry=0;
			scrollLine=0;
			layoutText();
		}
		else if(selectedAction==24){
			loadLevel((byte)1);
			previousState=9;
			currentState=9;
		}
		else if(selectedAction==25){
			loadLevel((byte)2);
			previousState=9;
			currentState=9;
		}
		else if(selectedAction==26){
			loadLevel((byte)3);
			previousState=9;
			currentState=9;
		}
		else if(selectedAction==27){
			loadLevel((byte)4);
			previousState=9;
			currentState=9;
		}
		else if(selectedAction==28){
			loadLevel((byte)5);
			previousState=9;
			currentState=9;
		}
		else{
			if(selectedAction==7){
				return false;
			}
			if(selectedAction==12){
				promptIndex=81;
				if(waitForInput(currentState,menuCursor)){
					loadLevel(game.currentLevel);
					return false;
				}
			}
			else if(selectedAction==8){
				promptIndex=78;
				if(waitForInput(currentState,menuCursor)){
					save(true);
					return false;
				}
			}
			else if(selectedAction==9){
				promptIndex=79;
				if(waitForInput(currentState,menuCursor)&&load(true)){
					return false;
				}
			}
			else if(selectedAction==10){
				// Opens mode 2 at the saved page with previousState -1, and keeps the menuCursor so
				// action 17 can restore it.
				previousState=-1;
				currentState=2;
				savedCursor=menuCursor;
				menuCursor=0;
				// bitmapFont is cleared before updateMetrics runs, just as drawStatsFrame sets it
				// before the same call.
				bitmapFont=false;
				updateMetrics();
				textEntry=(short)objectiveIndex;
				scrollLine=0;
				layoutText();
				itemNum=pageCount;
			}
			else if(selectedAction==13){
				promptIndex=80;
				if(waitForInput(currentState,menuCursor)){
					game.levelRunning=false;
					return false;
				}
			}
			else if(selectedAction==14){
				game.downHeld=true;
			}
			else if(selectedAction==16){
				game.downHeld=true;
			}
			else if(selectedAction==18){
				game.downHeld=true;
			}
			else if(selectedAction==17){//back to the previous menu
				// Restores the mode and menuCursor that were kept when the current mode was
				// entered.
				currentState=previousState;
				menuCursor=savedCursor;
				save(false);
			}
		}
		return true;

	}//end of processState

	//yes/no prompt: the four toggle keys switch the choice, the confirm keys accept it, cancel declines
	final boolean waitForInput(byte rowType,byte command){
		boolean input=false;
		int v=0;//0=yes,1=no
		// Setting leftHeld first sends the opening pass through the toggle branch, so the prompt
		// is first drawn with v at 1, the no choice. A confirm key then declines unless a
		// direction key was pressed an odd number of times.
		game.leftHeld=true;
		while(true){
			Thread.yield();
			if(!game.leftHeld&&!game.downHeld&&!game.upHeld&&!game.rightHeld){
				if(game.firePressed||game.leftSoftPressed){
					game.firePressed=false;
					game.leftSoftPressed=false;
					if(v==0){
						input=true;
					}
					// The menuCursor is reset to 0 on every exit, since the prompt used it to mark
					// the choice.
					menuCursor=0;
					System.gc();
					return input;
				}
				// Cancel always declines, whatever choice is shown.
				if(game.rightSoftPressed){
					game.rightSoftPressed=false;
					input=false;
					menuCursor=0;
					System.gc();
					return input;
				}
			}
			else{
				game.leftHeld=false;
				game.downHeld=false;
				game.upHeld=false;
				game.rightHeld=false;
				if(v==0){
					v=1;
				}
				else{
					v=0;
				}
				// Mode 7 draws the two-button prompt, and the menuCursor marks the highlighted
				// button.
				mode=7;
				menuCursor=(byte)v;
				game.renderFrame();
			}
			clearInput();
		}//end of while
	}//end of waitForInput

	//sub-menu handling------------------------------------------------------------------------------
	final short drawPanel(Graphics graphics){

		// Every scratch field is reset on each call so nothing carries over from the previous
		// frame. portraitFrame starts at 7.
		panelRow=0;
		partIndex=0;
		itemsCenterX=0;
		firstItemY=0;
		boxWidth=0;
		boxHeight=0;
		padding=0;
		drawX=0;
		drawY=0;
		partImage=0;
		segmentX=0;
		segmentY=0;
		lineEndX=0;
		extraOffset=0;
		span=0;
		segment=0;
		arrowX=0;
		arrowY=0;
		column2X=0;
		column3X=0;
		lineHeight=0;
		visibleLines=0;
		portraitId=0;
		portraitFrame=7;
		portraitCopies=0;
		copyIndex=0;
		portraitX=0;
		portraitY=0;
		portraitBaseX=0;
		portraitBaseY=0;
		// Any exception silently ends the drawing for this frame, and itemNum is still returned.
		try{
			// Mode 8 in this branch draws nothing and only raises the confirm and exit flags.
			if(game.levelRunning&&mode!=2){

				if(mode==3||mode==5||mode==7){

					drawMenuBox(graphics);
					drawItems(graphics);
				}
				else if(mode==6){

					drawDialog(graphics);

				}
				else if(mode==9){

					graphics.setFont(font);
					drawCampaignMap(graphics);
				}
				else if(mode==8){
					game.leftSoftPressed=true;
					game.exitRequested=true;

				}
			}
			else{
				drawDefault(graphics);
			}
		}catch(Exception e){
		}

		return itemNum;

	}


	final void drawDefault(Graphics graphics){
		if(mode==4){
			// The byte cast wraps, so a lastItemIndex of 127 gives -128 rows, not 128.
			itemNum=(short)(byte)(game.lastIndex+1);
		}
		else if(rowLabels.length>mode){
			itemNum=(short)(byte)rowLabels[mode].length;
		}

		graphics.setColor(colorPalette[0]);

		graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
		drawOverlay(graphics);

		graphics.setColor(0);

		itemsCenterX=(short)(panelX+(panelWidth>>1));
		// The shift halves the whole sum, panelY included, because + binds before >>. With panelY
		// 10, panelHeight 100 and four rows of 20 this gives (10+100-80)>>1 = 15.
		firstItemY=(short)(panelY+(panelHeight-itemNum*rowHeight)>>1);
		drawItemImages(graphics);

		if(mode==5||mode==3||mode==0||mode==4||mode==1){
			drawTextRows(graphics);
		}
		else if(mode==7){
			drawPromptButtons(graphics);
		}
		else if(mode==2){
			drawPortrait(graphics);
			drawFooter(graphics);
		}
		else if(mode==8){
			drawStatsFrame(graphics);
			drawStatsRows(graphics);

			// Widens the clip back to the panel so the arrows and title are drawn outside the grid
			// lines.
			graphics.setClip(panelX, panelY, panelWidth, panelHeight);
			drawArrows(graphics);
			drawTitle(graphics);
		}
		else if(mode==9){
			graphics.setFont(font);
			drawCampaignMap(graphics);
		}
	}//end of drawDefault

	final void drawOverlay(Graphics graphics){
	}

	//draws the background images of parts 0 to 2 of the panel
	final void drawItemImages(Graphics graphics){
		partIndex=0;
		while(partIndex<=2){
			//part 2 is left out on modes 2, 8 and 9; part 1 on modes 4, 8 and 9 and in game states 1 and 2
			if((mode!=2&&mode!=8&&mode!=9||partIndex!=2)&&game.sprites[85]!=null
					&&!(partIndex==1&&(mode==4||mode==8||mode==9||game.currentState==1||game.currentState==2))){
				// On panels up to 128 px high these parts are not drawn, and only the body area is
				// set.
				if(panelHeight<=128&&(mode==2&&partIndex==1||mode==0&&partIndex==2)){
					bodyTop=(short)(panelY+margin/2);
					bodyHeight=(short)(panelHeight-margin*2);
				}
				else{
					panelRow=0;
					while(panelRow<partCounts[partIndex]){
						drawX=panelX+partX[partIndex];
						drawY=panelY+partY[partIndex]+partSpacing[partIndex]*panelRow;
						if(game.sprites[imageIds[partIndex]+80]!=null){
							if(partIndex==2){
								if(mode!=4){
									// Part 2 is pinned 5 px above the panel bottom, not to its row
									// position, and is skipped in mode 4.
									graphics.drawImage(game.sprites[imageIds[partIndex]+80],drawX-partSrcX[partIndex],panelY+panelHeight-5,Graphics.LEFT|Graphics.BOTTOM);
								}
							}
							else{
								graphics.drawImage(game.sprites[imageIds[partIndex]+80],drawX-partSrcX[partIndex],drawY-partSrcY[partIndex],Graphics.TOP|Graphics.LEFT);
							}
						}
						panelRow++;
					}
				}
			}
			partIndex++;
		}
	}


	final void drawTextRows(Graphics graphics){
		int row=0;
		panelRow=0;
		while(panelRow<rowLabels[mode].length){
			if(!prepareRow()){
				return;
			}
			segmentX=0;
			span=0;
			drawRowButton(graphics);
			buildRowText(row);
			graphics.setFont(font);
			textX=drawX-partSrcX[partIndex]+(buttonWidth>>1);
			textY=drawY-partSrcY[partIndex]+(partHeights[partIndex]>>1)-(graphics.getFont().getHeight()>>1);
			drawText(graphics, textBuffer.toString(), textX, textY, Graphics.TOP|Graphics.HCENTER);
			row++;
			panelRow++;
		}
	}//end of drawTextRows

	//sets the position and image of the current row; false once past the last item
	final boolean prepareRow(){
		partIndex=3;
		drawX=panelX+(panelWidth-buttonWidth)/2;
		drawY=panelY+partY[partIndex]+partSpacing[partIndex]*panelRow;
		if(mode==4){
			// In mode 4 the rows stop after lastItemIndex and move up by listOffset.
			if(panelRow>game.lastIndex){
				return false;
			}
			drawY-=listOffset;
		}
		partImage=partIndex;
		// Only image id 8 (88-80) gets the highlight, and it takes the next part's image and
		// geometry, so part 4 must hold the highlighted button.
		if(imageIds[partIndex]+80==88&&panelRow==menuCursor){
			partImage++;//highlighted button
		}
		return true;
	}

	//draws a row button from tiled segments of its image
	final void drawRowButton(Graphics graphics){
		segment=0;
		// Runs partCounts+1 times. Segment 0 draws the whole image, and each later segment leaves
		// out the first tileWidth source pixels. With partWidths 40 and tileWidth 10, segments 1
		// and 2 land at drawX+30 and drawX+50, each 30 px wide.
		while(segment<=partCounts[partIndex]){
			if(segment>=1){
				segmentX=(segment-1)*tileWidth;
				span=tileWidth;
			}
			game.drawImageRegion(graphics,game.sprites[imageIds[partImage]+80],partSrcX[partImage]+span,partSrcY[partImage],partWidths[partImage]-span,partHeights[partImage],0,
					drawX+(partWidths[partImage]-tileWidth)*segment-segmentX,drawY,Graphics.TOP|Graphics.LEFT);
			segment++;
		}
	}

	//puts the label of row i, with its on/off state or value, into the text buffer
	final void buildRowText(int i){
		// StringBuffer.delete clamps its end to the length, so this empties the buffer whatever it
		// holds.
		textBuffer.delete(0, 300);
		if(itemKinds[mode][i]==2){
			textBuffer.append(texts[rowLabels[mode][i]]);
			if(itemToggles[mode][i]){
				textBuffer.append(texts[34]).append(texts[36]);
				return;
			}
			textBuffer.append(texts[34]).append(texts[37]);
			return;
		}
		if(itemKinds[mode][i]>2){
			// On the selected stat row of mode 3, the value picks a text from index 74 on instead
			// of being printed as a number.
			if(mode==3&&i==difficultyRow){
				textBuffer.append(texts[itemValues[mode][i]+74]);
				return;
			}
			textBuffer.append(texts[rowLabels[mode][i]]).append(texts[34]).append(itemValues[mode][i]);
			return;
		}
		textBuffer.append(texts[rowLabels[mode][i]]);
	}

	//two buttons side by side with the prompt text between them
	final void drawPromptButtons(Graphics graphics){

		panelRow=0;
		while(panelRow<rowLabels[mode].length){

			//icon
			partIndex=3;
			drawPromptButton(graphics);
			//text
			graphics.setFont(font);
			textX=drawX-partSrcX[partIndex]+(smallButtonWidth>>1)+3;
			textY=drawY-partSrcY[partIndex]+(partHeights[partIndex]>>1)-(graphics.getFont().getHeight()>>1);
			graphics.setFont(font);
			drawText(graphics, texts[rowLabels[mode][panelRow]], textX, textY, Graphics.TOP|Graphics.HCENTER);

			//middle text
			if(panelRow==0){
				drawX=panelX+panelWidth/2;
				drawY=panelY+partY[partIndex]+partSpacing[partIndex]*1;
				textX=drawX;
				textY=drawY-partSrcY[partIndex]+(partHeights[partIndex]>>1)-(graphics.getFont().getHeight()>>1);
				graphics.setFont(font);
				drawText(graphics, texts[promptIndex], textX, textY, Graphics.TOP|Graphics.HCENTER);
			}

			panelRow++;
		}
	}//end drawPromptButtons

	final void drawPromptButton(Graphics graphics){

		//left or right button
		if(panelRow==0){
			// The two buttons sit 12 px either side of the panel center, one spacing step below
			// the prompt text.
			drawX=panelX+panelWidth/2-smallButtonWidth-12;
		}
		else{
			drawX=panelX+panelWidth/2+12;
		}
		drawY=panelY+partY[partIndex]+partSpacing[partIndex]*2;
		partImage=partIndex;

		if(imageIds[partIndex]+80==88&&panelRow==menuCursor){
			partImage++;
		}

		segmentX=0;
		span=0;

		if(game.sprites[imageIds[partImage]+80]!=null){
			segment=0;
			while(segment<=1){
				if(segment>=1){
					segmentX=(segment-1)*tileWidth;
					span=tileWidth;
				}
				game.drawImageRegion(graphics,game.sprites[imageIds[partImage]+80],partSrcX[partImage]+span,partSrcY[partImage],partWidths[partImage]-span,partHeights[partImage],0,
						drawX+(partWidths[partImage]-tileWidth)*segment-segmentX,drawY,Graphics.TOP|Graphics.LEFT);
				segment++;
			}
		}
		else{
			//no image: fill the button and draw its outline
			segmentX=drawX+(partWidths[partImage]-tileWidth)*segment-segmentX;
			segmentY=drawY;
			if(partImage==3){
				graphics.setColor(colorPalette[0]);
			}
			else{
				graphics.setColor(colorPalette[5]);
			}
			// Fills the button body from the outline origin, 43 by 20 px with these tables, which
			// is the same 93-50 width as the top line.
			graphics.fillRect(segmentX+lineX1[1],segmentY+lineY1[1],lineX1[0]+lineX2[0]-50,lineY1[1]+lineY2[1]);
			for(int i=0;i<lineX1.length;i++){
				if(partImage==3){
					graphics.setColor(colorPalette[lineColors[i]]);
				}
				else{
					// The highlighted button uses the colorPalette five places on, matching its
					// colorPalette[5] fill.
					graphics.setColor(colorPalette[lineColors[i]+5]);
				}
				lineEndX=lineX2[i];
				if(lineEndX>50){
					lineEndX-=50;
				}
				// An x1 of exactly 50 is shifted, while an x2 must be above 50 to be shifted.
				if(lineX1[i]<50){
					graphics.drawLine(segmentX+lineX1[i],segmentY+lineY1[i],segmentX+lineEndX,segmentY+lineY2[i]);
				}
				else{
					graphics.drawLine(segmentX+lineX1[i]-50,segmentY+lineY1[i],segmentX+lineEndX,segmentY+lineY2[i]);
				}
			}
		}
	}

	//STATS
	final void drawPortrait(Graphics graphics){
		if(game.currentState==1){
			// A unit of type 2 is drawn as three copies offset by partOffsetX and partOffsetY, and
			// any other unit as one.
			if(game.buildingKind[game.selectedIndex]==2){
				portraitId=game.kind2TrainTypes[game.buildingOption[game.selectedIndex]];
				portraitCopies=3;
			}
			else{
				portraitId=game.kind3TrainTypes[game.buildingOption[game.selectedIndex]];
				portraitCopies=1;
			}
			bodyTop=(short)(panelY+panelHeight/10);
			portraitX=panelX+(panelWidth-game.unitFrameWidths[portraitId][portraitFrame])/2;
			portraitY=bodyTop;
			portraitBaseX=portraitX;
			portraitBaseY=portraitY;
			copyIndex=0;
			while(copyIndex<portraitCopies){
				if(portraitCopies==3){
					portraitX=portraitBaseX+game.partOffsetX[copyIndex];
					portraitY=portraitBaseY+game.partOffsetY[copyIndex];
				}
				game.drawImageRegion(graphics,game.sprites[game.iconIds[portraitId][0]],game.unitFrameSrcX[portraitId][portraitFrame],0,game.unitFrameWidths[portraitId][portraitFrame],game.unitFrameHeights[portraitId][portraitFrame],0,portraitX,portraitY,Graphics.TOP|Graphics.LEFT);
				copyIndex++;
			}
			// The body starts a tenth of the panel below the portrait and is shorter by three
			// tenths plus the portrait height. A panel 200 high with a 40 px portrait gives
			// bodyTop panelY+80 and bodyHeight 100.
			bodyTop+=game.unitFrameHeights[portraitId][portraitFrame]+panelHeight/10;
			bodyHeight=(short)(panelHeight-game.unitFrameHeights[portraitId][portraitFrame]-panelHeight/10-panelHeight/10-panelHeight/10);
			return;
		}
		if(game.currentState==2){

			portraitId=game.buildableKinds[game.buildingOption[game.selectedIndex]];
			bodyTop=(short)(panelY+panelHeight/10);
			portraitX=panelX+(panelWidth-game.widths[portraitId])/2;
			portraitY=bodyTop;
			// Portrait 7 is drawn one height lower, under a second frame, so the body moves down
			// by two heights.
			if(portraitId==7){
				game.drawImageRegion(graphics,game.sprites[portraitId],game.frameSrcX[portraitId],game.frameSrcY[portraitId],game.widths[portraitId],game.heights[portraitId],0,portraitX,portraitY+game.heights[portraitId],Graphics.TOP|Graphics.LEFT);
				game.drawImageRegion(graphics,game.sprites[portraitId],game.unitFrameSrcX[4][1],0,game.unitFrameWidths[4][1],game.unitFrameHeights[4][1],0,portraitX+game.unitAnchorX[4][1],
						portraitY-game.unitAnchorY[4][1]+game.heights[portraitId],Graphics.TOP|Graphics.LEFT);
				bodyTop+=game.heights[portraitId]+panelHeight/10+game.heights[portraitId];
				bodyHeight=(short)(panelHeight-game.heights[portraitId]-panelHeight/10-panelHeight/10-panelHeight/10-game.heights[portraitId]);
				return;
			}
			game.drawImageRegion(graphics,game.sprites[portraitId],0,0,game.widths[portraitId],game.heights[portraitId],0,portraitX,portraitY,Graphics.TOP|Graphics.LEFT);
			bodyTop+=game.heights[portraitId]+panelHeight/10;
			bodyHeight=(short)(panelHeight-game.heights[portraitId]-panelHeight/10-panelHeight/10-panelHeight/10);
		}

	}

	final void drawFooter(Graphics graphics){
		shownPage=-1;
		centerLines=true;
		drawTextPage(graphics);
		bodyTop=(short)(panelY+partHeights[1]+margin/2);
		bodyHeight=(short)(panelHeight-partHeights[1]-margin*2);
		arrowY=panelY+panelHeight-game.arrowHeights[3]-6;
		if(showLeftArrow){
			// The arrows sit 5 px either side of itemsCenterX, measured to their left edges. Icon
			// 21 is drawn for the left arrow and icon 20 for the right.
			arrowX=itemsCenterX-5;
			game.drawImageRegion(graphics,game.sprites[63],iconSrcX[21],iconSrcY[21],iconWidth[21],iconHeight[21],0,arrowX,arrowY,Graphics.TOP|Graphics.LEFT);
		}
		if(showRightArrow){
			arrowX=itemsCenterX+5;
			game.drawImageRegion(graphics,game.sprites[63],iconSrcX[20],iconSrcY[20],iconWidth[20],iconHeight[20],0,arrowX,arrowY,Graphics.TOP|Graphics.LEFT);
		}
		graphics.setColor(0);

		graphics.setFont(font);
		drawText(graphics, texts[16], panelX+11, panelY+panelHeight-graphics.getFont().getHeight()+1, Graphics.TOP|Graphics.LEFT);
	}


	//Confirmation dialog status

	final void drawStatsFrame(Graphics graphics){
		graphics.setColor(0);
		graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
		bitmapFont=true;
		updateMetrics();

		padding=15;
		lineHeight=(short)(charHeight+2);
		drawX=panelX+padding-1;
		drawY=panelY+lineHeight*2;
		boxWidth=(short)(panelWidth-padding*2-0);
		// Nine lines, which are the three groups of one heading and two value lines that
		// drawStatsRows draws.
		boxHeight=(short)(lineHeight*9);

		//x of the second and third value columns
		column2X=drawX+(panelWidth-padding*2)/2+3;
		// With panelWidth 176 the inner width is 146, so column 2 starts 76 px past drawX and
		// column 3 starts 39 px after column 2.
		column3X=column2X+(panelWidth-padding*2)/4+3;

		visibleLines=1;
		// Counts the lines that fit once four are reserved, which is panelHeight/lineHeight - 3
		// but never below 1. A panel 120 high with 12-pixel lines gives 7.
		while((panelHeight-(lineHeight*visibleLines+lineHeight*4))>=0){
			visibleLines++;
		}

		// Room left after the nine grid lines and five more. A panel 120 high with 12-pixel lines
		// gives 120-(108+60) = -48, so itemNum is 4 scroll steps. A span of exactly 0 gives
		// itemNum 0.
		span=panelHeight-(boxHeight+lineHeight*5);

		if(span>0){
			itemNum=1;
			showRightArrow=false;
			showLeftArrow=false;
		}
		else{
			itemNum=(short)((-span)/lineHeight);
		}

		// The menuCursor scrolls the grid up by whole lines.
		drawY-=menuCursor*lineHeight;

		fontStyle=0;
		graphics.setColor(755585);
		if(levelWon){
			caption=texts[71];
		}
		else{
			caption=texts[72];
		}
		showText(graphics, caption, column2X, panelY+5, fontStyle, true);

		// Clips the grid to the visible lines below the two heading lines.
		graphics.setClip(panelX, panelY+lineHeight*2, panelWidth, lineHeight*visibleLines+1);
	}

	final void drawStatsRows(Graphics graphics){
		panelRow=0;
		while(panelRow<3){//one heading and two value lines per group
			graphics.drawRect(drawX, drawY, boxWidth, lineHeight);
			showText(graphics, texts[panelRow+88], column2X, drawY+2, fontStyle, true);

			drawY+=lineHeight;
			graphics.drawRect(drawX, drawY, boxWidth, lineHeight);
			showText(graphics, texts[panelRow*2+91], drawX+2, drawY+2, fontStyle, false);
			showText(graphics, ""+game.statCounts[0][panelRow*2], column2X+2, drawY+2, fontStyle, false);
			showText(graphics, ""+game.statCounts[1][panelRow*2], column3X+2, drawY+2, fontStyle, false);
			graphics.drawLine(column2X, drawY, column2X, drawY+lineHeight*2);
			graphics.drawLine(column3X, drawY, column3X, drawY+lineHeight*2);

			drawY+=lineHeight;
			graphics.drawRect(drawX, drawY, boxWidth, lineHeight);

			showText(graphics, texts[panelRow*2+1+91], drawX+2, drawY+2, fontStyle, false);

			showText(graphics, ""+game.statCounts[0][panelRow*2+1], column2X+2, drawY+2, fontStyle, false);
			showText(graphics, ""+game.statCounts[1][panelRow*2+1], column3X+2, drawY+2, fontStyle, false);
			drawY+=lineHeight;
			panelRow++;
		}
	}//end of drawStatsRows

    /**
     * Both arrows sit 5 pixels either side of the panel centre itemsCenterX, so drawMenuBox must
     * run first to set itemsCenterX and panelY-based positions.
     */
    final void drawArrows(Graphics g) {
        arrowY = panelY + panelHeight - game.arrowHeights[3] - 6;
        if (showLeftArrow) {
            arrowX = itemsCenterX - 5;
            game.drawImageRegion(g, game.sprites[63], iconSrcX[21], iconSrcY[21], iconWidth[21], iconHeight[21], 0, arrowX, arrowY, Graphics.TOP|Graphics.LEFT);
        }
        if (showRightArrow) {
            arrowX = itemsCenterX + 5;
            game.drawImageRegion(g, game.sprites[63], iconSrcX[20], iconSrcY[20], iconWidth[20], iconHeight[20], 0, arrowX, arrowY, Graphics.TOP|Graphics.LEFT);
        }
    }

    final void drawTitle(Graphics g) {
        g.setColor(0);
        g.setFont(font);
        textX = panelX + 11;
        textY = panelY + panelHeight - g.getFont().getHeight() - -1;
        showText(g, texts[16], textX, textY, fontStyle, false);
    }

    /**
     * Lays out the menu panel at the bottom right and sets itemNum, itemsCenterX and firstItemY,
     * which drawItems and drawArrows read afterwards.
     */
    final void drawMenuBox(Graphics g) {
        bitmapFont = true;
        updateMetrics();
        // Screen 4 shows currentLevel + 1 entries instead of its whole item list.
        if (mode == 4) {
            itemNum = (byte) (game.currentLevel + 1);
        } else {
            itemNum = (byte) rowLabels[mode].length;
        }
        boxHeight = (short) (7 * rowHeight);
        boxWidth = (short) menuWidth;
        itemsCenterX = (short) (panelX + panelWidth - (menuWidth >> 1));
        firstItemY = (short) (panelY + panelHeight - hudY[4] - boxHeight);
        // The background box is a third of a cell taller than the seven rows.
        boxHeight += rowHeight / 3;
        drawX = panelX + panelWidth - menuWidth;
        drawY = panelY + panelHeight - hudY[4] - boxHeight;
        g.setColor(0);
        g.fillRect(drawX, drawY, boxWidth, boxHeight);
        g.setColor(755585);
        // drawRect covers width + 1 pixels, so width - 1 matches the filled box; the height is not
        // reduced, so the outline reaches one pixel below the fill.
        g.drawRect(drawX, drawY, boxWidth - 1, boxHeight);
        // Centres fewer than seven rows vertically: with rowHeight 12 and 3 entries the list moves
        // down (7 - 3) * 12 >> 1 = 24 pixels. More than seven entries would give an upward shift.
        firstItemY += (short) ((7 - itemNum) * rowHeight >> 1);
    }

    final void drawItems(Graphics g) {
        partIndex = 0;
        while (partIndex < itemNum) {
            // Each row is drawn from textBuffer as it stands after buildRowText.
            buildRowText(partIndex);
            textX = itemsCenterX;
            textY = firstItemY + (rowHeight * partIndex);
            // Screen 7 puts its entries side by side on the second row: entry 0 at itemsCenterX -
            // 10, entry 1 at itemsCenterX + 10.
            if (mode == 7) {
                textX = (itemsCenterX + ((2 * partIndex - 1) * 10));
                textY = firstItemY + rowHeight;
            }
            if (partIndex != menuCursor) {
                fontStyle = 0;
            }
            else {
                    // selected entry shakes slightly
                    fontStyle = 1;
                    // (n & 15) % 3 is 0, 1 or 2, so each axis moves -1, 0 or +1 pixel per frame.
                    textX = textX - 1 + (game.random.nextInt() & 15) % 3;
                    textY = textY - 1 + (game.random.nextInt() & 15) % 3;
            }
            showText(g, textBuffer.toString(), textX, textY, fontStyle, true);
            if (mode == 7 && partIndex == 0) {
                // A promptIndex of -1 selects the three-line purchase prompt stacked upward from
                // firstItemY; any other value indexes texts.
                if (promptIndex != -1) {
                    showText(g, texts[promptIndex], itemsCenterX, firstItemY, 0, true);
                }
                else {
                    showText(g, "Получить полную версию?", itemsCenterX, firstItemY - charHeight * 2 - 2, 0, true);
                    showText(g, "Стоимость-" + msgText, itemsCenterX, firstItemY - charHeight - 2, 0, true);
                    showText(g, "Отправить СМС?", itemsCenterX, firstItemY, 0, true);
                }

            }
            partIndex++;
        }
        drawBody((byte) 6);
        // Anchor 20 is TOP|LEFT (16 + 4); the frame buffer is redrawn over the panel on every
        // call.
        g.drawImage(backImage, game.mapAreaX, game.mapAreaY + game.mapAreaHeight, Graphics.TOP|Graphics.LEFT);
    }

    final void drawDialog(Graphics g) {
        fontStyle = 0;
        padding = 3;
        boxWidth = (short) (panelWidth - (padding << 1));
        boxHeight = (short) popupHeight;
        drawX = game.mapAreaX + padding;
        drawY = game.mapAreaY + game.mapAreaHeight - boxHeight + 1;
        g.setColor(0);
        g.fillRect(drawX, drawY, boxWidth, boxHeight);
        g.setColor(755585);
        g.drawRect(drawX, drawY, boxWidth - 1, boxHeight);
        // shownPage and centerLines are set before drawTextPage so the page text is laid out with
        // them.
        shownPage = -1;
        centerLines = true;
        drawTextPage(g);
        arrowY = drawY + boxHeight - game.arrowHeights[3] - 2;
        if (showLeftArrow) {
            arrowX = drawX + boxWidth - 25;
            game.drawImageRegion(g, game.sprites[64], game.arrowSrcX[3], game.arrowSrcY[3], game.arrowWidths[3], game.arrowHeights[3], 0, arrowX, arrowY, Graphics.TOP|Graphics.LEFT);
        }
        if (showRightArrow) {
            arrowX = drawX + boxWidth - 15;
            game.drawImageRegion(g, game.sprites[64], game.arrowSrcX[2], game.arrowSrcY[2], game.arrowWidths[2], game.arrowHeights[2], 0, arrowX, arrowY, Graphics.TOP|Graphics.LEFT);
        }
        if (!"n208_208".equals("n128")) {
            // Right-aligns sprites 5 to 7 inside the dialog with a 5-pixel margin, raised by the
            // height of sprite 5 so they sit on its top edge.
            drawX = drawX + boxWidth - partWidths[5] - partWidths[6] - partWidths[7] - 5;
            drawY -= partHeights[5];
            // partIndex is a shared field; it ends at 8 here and drawItems resets it to 0.
            for (partIndex = 5; partIndex <= 7; partIndex++) {
                game.drawImageRegion(g, game.sprites[imageIds[partIndex] + 80], partSrcX[partIndex], partSrcY[partIndex], partWidths[partIndex], partHeights[partIndex], 0, drawX + partX[partIndex], drawY + partY[partIndex], Graphics.TOP|Graphics.LEFT);
            }
        }
        drawBody((byte) 6);
        g.drawImage(backImage, game.mapAreaX, game.mapAreaY + game.mapAreaHeight, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Opens the map overview, blocks in runMapOverview until a cell is chosen or the overview is
     * left, then clears input so keys held on the map don't carry over to the game.
     */
    final void openMapOverview() {
        frameDelay = 0L;
        frameStart = 0L;
        frameEnd = 0L;
        try {
            game.gameState = 2;
            mapDirty = true;
            // double the cell size when the map fits
            if (game.mapWidth << 1 <= panelWidth && game.mapHeight << 1 <= panelHeight - bufferImage.getHeight()) {
                scale = 2;
            }
            else {
                scale = 1;
            }
            mapLeft = (short) (game.mapAreaX + 1);
            // The bottom of the map sits hudY[4] above the bottom of the clip area.
            mapTop = (short) (panelY + panelHeight - hudY[4] - game.mapHeight * scale);
            mapPixelWidth = (short) (game.mapWidth * scale);
            mapPixelHeight = (short) (game.mapHeight * scale);
            // The cursor starts on the same map cell as the game's view: origin plus offset within
            // the view.
            cursorCol = (byte) (game.originX + game.markerX);
            cursorRow = (byte) (game.originY + game.markerY);
            lastCursorCol = cursorCol;
            lastCursorRow = cursorRow;
            game.attackMode = true;
            runMapOverview();
            // release the input state
            game.drawnOriginX = -1;
            game.rightSoftPressed = false;
            game.leftSoftPressed = false;
            game.firePressed = false;
            game.leftHeld = false;
            game.rightHeld = false;
            game.upHeld = false;
            game.downHeld = false;
            game.fireHeld = false;
            game.fireTapped = false;
            game.fireHoldTicks = 5;
            firstFrame = true;
            game.gameState = 0;
            System.gc();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Only the choose branch (firePressed or leftSoftPressed) and the rightSoftPressed branch leave
     * the loop; both set game.firstFrame, so the frame loop skips its gap check once.
     */
    final void runMapOverview() {
        boolean display = false;
        while (true) {
            frameStart = game.nowMillis();
            // The else-if chain moves one direction per frame, up first; the cursor stays within
            // 0..mapWidth-1 and 0..mapHeight-1.
            if (game.upHeld) {
                if (cursorRow > 0) {
                    cursorRow--;
                }
            }
            else if (game.downHeld) {
                if (cursorRow < game.mapHeight - 1) {
                    cursorRow++;
                }
            }
            else if (game.leftHeld) {
                if (cursorCol > 0) {
                    cursorCol--;
                }
            }
            else if (game.rightHeld) {
                if (cursorCol < game.mapWidth - 1) {
                    cursorCol++;
                }
            }
            else if (game.firePressed || game.leftSoftPressed) {
                // center the view on the chosen cell
                game.firePressed = false;
                game.leftSoftPressed = false;
                game.markerX = (short) (byte) game.viewLeft;
                game.markerY = (short) (byte) game.viewTop;
                // Keeps originX + mainDue equal to cursorCol after clamping. Example: mapWidth
                // 40, gridWidth 10, spawnCount 5, cursorCol 38: originX 33 clamps to 30 and
                // mainDue becomes 10 + 38 - 40 = 8. The byte casts limit coordinates to
                // -128..127.
                game.originX = (short) (byte) (cursorCol - game.viewLeft);
                game.originY = (short) (byte) (cursorRow - game.viewTop);
                if (game.originX < 0) {
                    game.originX = 0;
                    game.markerX = (short) cursorCol;
                }
                if (game.originY < 0) {
                    game.originY = 0;
                    game.markerY = (short) cursorRow;
                }
                if (game.originX > game.mapWidth - game.gridWidth) {
                    game.originX = (short) (game.mapWidth - game.gridWidth);
                    game.markerX = (short) (game.gridWidth + cursorCol - game.mapWidth);
                }
                if (game.originY > game.mapHeight - game.gridHeight) {
                    game.originY = (short) (game.mapHeight - game.gridHeight);
                    game.markerY = (short) (game.gridHeight + cursorRow - game.mapHeight);
                }
                game.firstFrame = true;
                return;
            }
            else if (game.rightSoftPressed) {
                game.rightSoftPressed = false;
                game.firstFrame = true;
                return;
            }
            // Held direction flags are cleared only when a deferred release is pending, so a held
            // key keeps moving the cursor one cell per frame.
            clearInput();
            // While busy the loop spins; music is restarted once afterwards.
            while (game.busy) {
                Thread.yield();
                display = true;
            }

            if (display) {
                game.startMusic();
                display = false;
            }
            frameEnd = game.nowMillis();
            frameDelay = frameEnd - frameStart;
            try {
                // limit frame rate
                frameDelay = (short) (15L - frameDelay);
                if ((frameDelay < 0L) || (frameDelay > 15L)) {
                        frameDelay = 1L;
                }
                Thread.sleep(frameDelay);
            }
            catch (InterruptedException ex) {}
            // update everything onscreen
            game.renderFrame();
        }
    }

    final void clearInput() {
            game.keyDown = false;
            game.busy2 = false;
            if (game.deferred) {
                    game.deferred = false;
                    game.fireHoldTicks = 5;
                    game.zeroKeyPressed = false;
                    game.groupKeyHeld = false;
                    game.upHeld = false;
                    game.downHeld = false;
                    game.leftHeld = false;
                    game.rightHeld = false;
            }
    }

    /**
     * The full map is redrawn only when mapDirty; otherwise only the cells under the previous
     * cross are repainted before the new cross is drawn.
     */
    final void drawMapOverview(Graphics g) {

        if (mapDirty) {
            g.setColor(755585);
            g.drawRect(mapLeft - 1, mapTop - 1, mapPixelWidth + 1, mapPixelHeight + 1);
            for (int baseY = 0; baseY < mapPixelHeight; baseY += scale) {
                for (int baseX = 0; baseX < mapPixelWidth; baseX += scale) {
                    cellCol = (short) (baseX / scale);
                    cellRow = (short) (baseY / scale);
                    chooseCellColor();
                    g.setColor(areaColor);
                    // drawRect with scale - 1 covers exactly scale by scale pixels: one pixel at
                    // scale 1, a 2x2 square at scale 2.
                    g.drawRect(mapLeft + baseX, mapTop + baseY,
                        scale - 1,
                        scale - 1);
                }
            }
            drawBody((byte) 6);
            g.drawImage(backImage, game.mapAreaX, game.mapAreaY + game.mapAreaHeight, Graphics.TOP|Graphics.LEFT);
            mapDirty = false;
        }
        // repaint the cells under the previous cursor
        for (int baseI = 0; baseI < 5; baseI++) {
            cellCol = (short) lastCursorCol;
            cellRow = (short) (lastCursorRow - 2 + baseI);
            // The bounds check must come before chooseCellColor, which indexes cells directly.
            if (cellCol >= 0 && cellCol < game.mapWidth && cellRow >= 0 && cellRow < game.mapHeight) {
                chooseCellColor();
                g.setColor(areaColor);
                // x << scale - 1 parses as x << (scale - 1), which equals x * scale only because
                // scale is 1 or 2.
                g.drawRect(mapLeft + (lastCursorCol << scale - 1),
                                                            mapTop + ((lastCursorRow - 2 + baseI) << scale - 1),
                                                         scale - 1,
                                                         scale - 1);
            }
            cellCol = (short) (lastCursorCol - 2 + baseI);
            cellRow = (short) lastCursorRow;
            if (cellCol >= 0 && cellCol < game.mapWidth && cellRow >= 0 && cellRow < game.mapHeight) {
                chooseCellColor();
                g.setColor(areaColor);
                g.drawRect(mapLeft + ((lastCursorCol - 2 + baseI) << scale - 1),
                                                            mapTop + (lastCursorRow << scale - 1),
                                                         scale - 1,
                                                         scale - 1);
            }
        }
        drawCursor(g);
    }

    /**
     * Toggles the colour on every call; the first call, from 0, picks 64767.
     */
    final void drawCursor(Graphics g) {
        // blink between two colors
        if (cursorColor == 64767) cursorColor = 15204122;
        else cursorColor = 64767;
        // Clips the 5-cell cross to the map. With cursorCol 1, crossLeft -1 becomes 0 and the
        // width 4; with mapWidth 20 and cursorCol 18, crossLeft 16 gives width 4.
        crossLeft = cursorCol - 2;
        crossTop = cursorRow - 2;
        crossWidth = 5;
        crossHeight = 5;
        if (crossLeft < 0) {
            crossLeft = 0;
            crossWidth = 5 - (2 - cursorCol);
        }
        if (crossTop < 0) {
            crossTop = 0;
            crossHeight = 5 - (2 - cursorRow);
        }
        if (crossLeft + 5 >= game.mapWidth) {
            crossWidth = game.mapWidth - crossLeft;
        }
        if (crossTop + 5 >= game.mapHeight) {
            crossHeight = game.mapHeight - crossTop;
        }
        g.setColor(cursorColor);
        g.drawRect(mapLeft + (crossLeft << scale - 1), mapTop + (cursorRow << scale - 1), crossWidth * scale - 1, scale - 1);
        g.drawRect(mapLeft + (cursorCol << scale - 1), mapTop + (crossTop << scale - 1), scale - 1, crossHeight * scale - 1);
        // Recorded so the next drawMapOverview repaints the cells under this cross.
        lastCursorCol = cursorCol;
        lastCursorRow = cursorRow;
    }

    /**
     * Maps cells[cellRow][cellCol] to areaColor; callers must keep cellRow and cellCol inside the
     * map.
     */
    final void chooseCellColor() {
        byte colorTemp = game.cells[cellRow][cellCol];
        // The neighbour test runs only for non-border cells so the ±1 lookups stay in range. A
        // negative cell other than -101 between two empty cells, horizontally or vertically, draws
        // black unless its costGrid entry is nonzero, in which case it gets its range colour.
        if (cellCol > 0 && cellCol < game.mapWidth - 1 && cellRow > 0 && cellRow < game.mapHeight - 1) {
            if (colorTemp != -101 && colorTemp < 0) {
                if (game.cells[cellRow][cellCol - 1] == 0 && game.cells[cellRow][cellCol + 1] == 0) {
                    areaColor = 0;
                    if (game.costGrid[cellRow][cellCol] == 0) {
                        return;
                    }
                }
                if (game.cells[cellRow - 1][cellCol] == 0 && game.cells[cellRow + 1][cellCol] == 0) {
                    areaColor = 0;
                    if (game.costGrid[cellRow][cellCol] == 0) {
                        return;
                    }
                }
            }
        }
        if (colorTemp == 0) {
            areaColor = 0;
            return;
        }
        // 1..50 is green, or white when its linkedIds entry equals a nonzero activeGroup; 51..100,
        // the negative ranges and -101 have fixed colours.
        if (colorTemp >= 1 && colorTemp <= 50) {
            areaColor = 65280;
            if (game.linkedIds[colorTemp] == game.activeGroup && game.activeGroup != 0) {
                areaColor = 16777215;
                return;
            }
        }
        else {
            if (colorTemp >= 51 && colorTemp <= 100) {
                areaColor = 16711680;
                return;
            }
            if (-colorTemp >= 1 && -colorTemp <= 50) {
                areaColor = 38144;
                return;
            }
            if (-colorTemp >= 51 && -colorTemp <= 100) {
                areaColor = 9764864;
                return;
            }
            if (colorTemp == -101) {
                areaColor = 9079434;
            }
        }
    }

    final void drawHeader() {
        bgBufferGraphics.setColor(0);
        bgBufferGraphics.fillRect(0, 0, game.mapAreaWidth, hudY[0]);
        bgBufferGraphics.setColor(755585);
        bgBufferGraphics.drawLine(0, hudY[0] - 1, panelX + game.mapAreaWidth, hudY[0] - 1);

        for (int iconIndex = 6; iconIndex <= 7; iconIndex++) {
            // iconIndex - 5 is 1 then 2, so icon 6 sits hudX[2] and icon 7 hudX[2] / 2 to the
            // right of mapAreaWidth.
            game.drawImageRegion(bgBufferGraphics, game.sprites[63], iconSrcX[iconIndex], iconSrcY[iconIndex], iconWidth[iconIndex], iconHeight[iconIndex], 0, game.mapAreaWidth + hudX[2] / (iconIndex - 5), 2, Graphics.TOP|Graphics.LEFT);
        }
        // Stats 4 and 5 at 50 or more get a highlight box behind their icon.
        if (game.playerStats[4] >= 50) {
            bgBufferGraphics.setColor(6687232);
            bgBufferGraphics.fillRect(4, hudY[2] - 1, 26, margin);
        }
        game.drawImageRegion(bgBufferGraphics, game.sprites[63], iconSrcX[18], iconSrcY[18], iconWidth[18], iconHeight[18], 0, 5, 2, Graphics.TOP|Graphics.LEFT);

        if (game.playerStats[5] >= 50) {
            bgBufferGraphics.setColor(6687232);
            bgBufferGraphics.fillRect(hudX[1] + 5 - 1, hudY[2] - 1, 26, margin);
        }
        game.drawImageRegion(bgBufferGraphics, game.sprites[63], iconSrcX[19], iconSrcY[19], iconWidth[19], iconHeight[19], 0, hudX[1] + 5, 2, Graphics.TOP|Graphics.LEFT);

        showText(bgBufferGraphics, Integer.toString(game.playerStats[4]), 13, hudY[2], 1, false);
        showText(bgBufferGraphics, Integer.toString(game.playerStats[5]), hudX[1] + 17, hudY[2], 1, false);
        showText(bgBufferGraphics, Integer.toString(game.playerStats[0]), panelWidth + hudX[2] + 10, hudY[2], 1, false);
        showText(bgBufferGraphics, Integer.toString(game.playerStats[1]), panelWidth + (hudX[2] >> 1) + 8, hudY[2], 1, false);
        headerDirty = false;
    }

    /**
     * Rebuilds the frame buffer and passes frame on to drawStatus; ends by clearing firstFrame
     * and clearBackground and copying currentState into previousState.
     */
    final void drawBody(byte frame) {
        rectX = 0;
        rectY = 0;
        rectW = 0;
        rectH = 0;
        boxIndex = 0;
        drawFrames();
        // The band is filled once per setting of clearBackground, since the flag is cleared at
        // the end.
        if (clearBackground) {
            frameBufferGraphics.setColor(6687232);
            frameBufferGraphics.fillRect(0, 1, panelWidth, statusFrameY[1] - 1);
        }
        // one box per level
        rectX = (panelWidth >> 1) - 27;
        boxIndex = 0;
        while (boxIndex < game.groupKeys.length) {
            // Active level is highlighted, a group whose first entry is nonzero gets the second
            // colour, otherwise black.
            if (game.groupKeys[boxIndex] == game.activeGroup)
                frameBufferGraphics.setColor(8716288);
            else if (game.groups[game.groupKeys[boxIndex]][0] != 0)
                frameBufferGraphics.setColor(24158);
            else frameBufferGraphics.setColor(0);
            frameBufferGraphics.fillRect(rectX, hudY[10], hudX[11] + 1, hudY[11] + 1);
            frameBufferGraphics.setColor(755585);
            frameBufferGraphics.drawRect(rectX, hudY[10], hudX[11], hudY[11]);
            showText(frameBufferGraphics, Integer.toString(game.groupKeys[boxIndex]), rectX + 4, hudY[6], 1, true);
            rectX += hudX[10];
            boxIndex++;
        }
        // != compares references, so the label is skipped only when it is the same String object
        // as texts[29].
        if (message != texts[29]) {
                showText(frameBufferGraphics, message, hudX[5], hudY[5], 1, false);
        }
        drawStatus(frame);
        game.previousState = game.currentState;
        firstFrame = false;
        clearBackground = false;
    }

    final void drawFrames() {
        frameBufferGraphics.setColor(0);
        frameBufferGraphics.fillRect(0, 0, game.mapAreaWidth, hudY[4]);
        for (boxIndex = 0; boxIndex <= 2; boxIndex++) {
            rectX = statusFrameX[boxIndex];
            rectY = statusFrameY[boxIndex];
            rectW = statusFrameWidths[boxIndex];
            rectH = statusFrameHeights[boxIndex];
            // Frame 2 is left out entirely on screen 6.
            if (boxIndex == 2 && mode == 6) continue;
            // The frame at index hudX[8] gets only an outline, stretched to panelWidth + 1; the one
            // at hudX[9] is right-aligned to mapAreaWidth.
            if (boxIndex == hudX[8]) {
                rectW = panelWidth + 1;
            }
            else {
                if (boxIndex == hudX[9]) {
                    rectX = game.mapAreaWidth - rectW;
                }
                frameBufferGraphics.setColor(0x3D3D);
                frameBufferGraphics.fillRect(rectX, rectY, rectW, rectH);
            }
            frameBufferGraphics.setColor(755585);
            frameBufferGraphics.drawRect(rectX, rectY, rectW, rectH);
        }
    }

/**
 * Option-menu input and unit and building placement for GameScreen. Each search keeps its working
 * values in fields, so every entry point resets the fields it uses before reading them.
 */

    final void drawStatus(byte option) {
        textCentered = true;

        if (option == -1) {
            if (game.gameState == 2) {
                caption = texts[17];
            } else if (game.currentState == 2) {
                caption = texts[32];
            } else if (game.currentState == 1) {
                caption = texts[32];
            } else if (game.currentState == 4) {
                caption = texts[32];
            } else {
                caption = texts[39];
            }
        } else if (option == 6) {
            if (mode == 6) {
                caption = texts[29];
            } else {
                caption = texts[32];
            }
        }


        showText(frameBufferGraphics, caption, panelWidth - hudX[7], hudY[6], 1, true);

        if (option == -1) {
            if (game.gameState == 2) {
                caption = texts[16];
            } else if (game.currentState == 2) {
                caption = texts[16];
            } else if (game.currentState == 1) {
                caption = texts[16];
            } else {
                caption = texts[38];
            }
        } else if (option == 6) {
            caption = texts[16];
        }

        showText(frameBufferGraphics, caption, hudX[6], hudY[6], 1, true);
    }

    final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        text = decodeText(null, text, 0, text.length());
        // The text is wrapped over its full length and drawn one pixel above y.
        drawShadowText(graphics, text, x, y - 1, anchor);
    }

    final void updateSelection() {
        actionTarget = 0;

        try {
            Thread.yield();

            // idleTicks still increases through finally, so only the tick where it equals 1 is
            // skipped.
            if (game.idleTicks == 1) return;

            game.cursorMarker = 10;
            game.overlayMarker = 10;


            // Only one direction is handled per call, in the order left, right, up, down.
            if (game.leftHeld != false) {
                if (scale > cursorRow) scale--;
            } else if (game.rightHeld != false) {
                if (scale < cursorCol) scale++;
            } else if (game.upHeld != false) {
                increaseLevel();
            } else if (game.downHeld != false) decreaseLevel();

            // An empty or negative slot under the selection drops back to state 0 before any
            // confirm is handled.
            if (game.buildingHealth[game.selectedIndex] <= 0) {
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
            if (game.buildingOption[game.selectedIndex] < game.lastIndex) {
                game.buildingOption[game.selectedIndex]++;
            }
        } else if (game.currentState == 1) {
            if (scale == 1) {
                // rankLevel stays within 0..9.
                if (game.credits < 9) {
                    game.credits++;
                }
            } else if (scale == 0 || scale == 4) {
                // && binds tighter than ||: class 2 is bounded by lastPairIndex and class 3 by
                // lastTripleIndex. Other classes never go up.
                if (game.buildingOption[game.selectedIndex] < game.lastPairIndex && game.buildingKind[game.selectedIndex] == 2 ||
                        game.buildingOption[game.selectedIndex] < game.lastTripleIndex && game.buildingKind[game.selectedIndex] == 3) {
                    game.buildingOption[game.selectedIndex]++;
                }
            }
        }
    }

    final void decreaseLevel() {
        if (game.currentState == 2) {
            if (game.buildingOption[game.selectedIndex] > 0) {
                game.buildingOption[game.selectedIndex]--;
            }
        } else if (game.currentState == 1) {
            if (scale == 1) {
                if (game.credits > 0) {
                    game.credits--;
                }
            } else if (scale == 0 || scale == 4) {
                if (game.buildingOption[game.selectedIndex] > 0) {
                    game.buildingOption[game.selectedIndex]--;
                }
            }
        }
    }

    final void handleMoveAction() {

        if (scale <= 1) {
            if (game.occupantTypes[game.buildableKinds[game.buildingOption[game.selectedIndex]]] == 0) {
                game.currentState = 4;
                game.selectedIndex = game.buildableKinds[game.buildingOption[game.selectedIndex]];
            } else if (game.playerStats[4] + game.pendingUnits < 50) {
                game.currentState = 4;
                game.selectedIndex = game.buildableKinds[game.buildingOption[game.selectedIndex]];
            } else {
                message = texts[70];
                // Both memberTargets force a redraw so the message appears.
                firstFrame = true;
                clearBackground = true;
            }
        } else if (scale == 2) {
            game.currentState = 0;
            game.selectedIndex = 0;
            if (game.activeGroup != (byte) 0x00) {
                game.currentState = 3;
            }
        } else if (scale == 3) {
            // Targets outside 1..7 leave textEntry unchanged.
            actionTarget = game.buildableKinds[game.buildingOption[game.selectedIndex]];
            if (actionTarget == 1) {
                textEntry = 21;
            } else if (actionTarget == 2) {
                textEntry = 24;
            } else if (actionTarget == 3) {
                textEntry = 25;
            } else if (actionTarget == 5) {
                textEntry = 22;
            } else if (actionTarget == 6) {
                textEntry = 23;
            } else if (actionTarget == 7) {
                textEntry = 27;
            }
            else if (actionTarget == 4) {
                textEntry = 26;
            }

            runGameLoop((byte) 2, (byte) -2);
        }
    }

    final void handleBuildAction() {

        if (game.buildingKind[game.selectedIndex] == 2) {
            game.trainType[game.selectedIndex] = game.kind2TrainTypes[game.buildingOption[game.selectedIndex]];
        } else if (game.buildingKind[game.selectedIndex] == 3) {
            game.trainType[game.selectedIndex] = game.kind3TrainTypes[game.buildingOption[game.selectedIndex]];
        }

        if (scale <= 2) {
            if (game.buildProgress[game.selectedIndex] > 1) {
                // This changes game.credits itself, so the increment carries over to later
                // selections.
                game.credits++;
            }
            game.barMode[game.selectedIndex] = game.credits;
            game.currentState = 0;
            game.selectedIndex = 0;
            if (game.activeGroup != (byte) 0x00 || game.selectedUnit != (byte) 0x00) {
                game.currentState = 3;
            }
        } else if (scale == 3) {
            game.currentState = 0;
            // barMode must be written before selectedIndex is reset, or slot 0 would be written
            // instead.
            game.barMode[game.selectedIndex] = 0;
            game.selectedIndex = 0;
            if (game.activeGroup != (byte) 0x00 || game.selectedUnit != (byte) 0x00) {
                game.currentState = 3;
            }
        } else if (scale == 4) {
            actionTarget = game.trainType[game.selectedIndex];
            if (actionTarget == 0) {
                textEntry = 28;
            } else if (actionTarget == 1) {
                textEntry = 29;
            } else if (actionTarget == 2) {
                textEntry = 30;
            } else if (actionTarget == 3) {
                textEntry = 31;
            } else if (actionTarget == 4) {
                textEntry = 32;
            }

            runGameLoop((byte) 2, (byte) -2);
        }
    }

    final void processInput() {

        // A confirm (firePressed or leftSoftPressed) takes priority over a pending cancel, and both
        // memberTargets are cleared together.
        if (game.firePressed != false || game.leftSoftPressed != false) {

            game.firePressed = false;
            game.leftSoftPressed = false;

            if (game.currentState == 2) {
                handleMoveAction();
            } else if (game.currentState == 1) {
                handleBuildAction();
            }
        } else if (game.rightSoftPressed != false) {
            game.rightSoftPressed = false;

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

    // Searches a growing square around (searchOriginX, searchOriginY) for a free cell and places a
    // new unit there
    final byte findPlacement(byte newSide, byte newUnitType, byte originCol, byte originRow, byte facing, byte buildingSlot) {
        // zero all
        foundIndex = -1;
        candidateCol = 0;
        candidateRow = 0;
        searchSize = 0;
        offsetX = 0;
        offsetY = 0;
        foundFree = false;
        blockCol = 0;
        blockRow = 0;

        // The arguments are copied to fields because prepareSearch and placeUnit read them from
        // there.
        side = newSide;
        unitType = newUnitType;
        searchOriginX = originCol;
        searchOriginY = originRow;
        startDirection = facing;

        try {
            if (prepareSearch()) {
                // This loop has no exit condition. It ends only when placeUnit returns false
                // (placed or off the map) or when something throws. Each larger square rechecks
                // the cells of the smaller ones, and occupied cells just return true.
                for (searchSize = 1; ; searchSize++) {
                    for (offsetY = 0; offsetY < searchSize; offsetY++) {
                        for (offsetX = 0; offsetX < searchSize; offsetX++) {
                            if (side == 0) {
                                candidateCol = searchOriginX + offsetX;
                                candidateRow = searchOriginY + offsetY;
                            } else if (side == 1) {
                                candidateCol = searchOriginX - offsetX;
                                candidateRow = searchOriginY - offsetY;
                            }

                            // Offsets that fall off the map are mirrored to the other side of the
                            // origin. If both directions are off the map, placeUnit ends the
                            // search with -1.
                            if (candidateCol < 0) candidateCol = searchOriginX + offsetX;
                            if (candidateRow < 0) candidateRow = searchOriginY + offsetY;
                            if (candidateCol >= game.mapWidth) candidateCol = searchOriginX - offsetX;
                            if (candidateRow >= game.mapHeight) candidateRow = searchOriginY - offsetY;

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
            // When freeBuild is set, the enemy neither needs nor pays the unit cost.
            if (!game.freeBuild) {
                if (game.enemyStats[0] < game.costA[unitType]) {
                    foundIndex = -1;
                    return false;
                }
                if (game.enemyStats[1] < game.costB[unitType]) {
                    foundIndex = -1;
                    return false;
                }
                game.enemyStats[0] -= game.costA[unitType];
                game.enemyStats[1] -= game.costB[unitType];
            }
            foundIndex = 51;
        }
        foundFree = false;
        // Scans 51 slots from the side's base: 1..51 for side 0, 51..101 for side 1. searchSize is
        // reused here as the counter, and findPlacement resets it to 1 afterwards.
        for (searchSize = foundIndex; searchSize <= foundIndex + 50; searchSize++) {
            if (game.unitHealth[searchSize] == 0) {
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
        if (candidateCol >= 0 && candidateCol < game.mapWidth && candidateRow >= 0 && candidateRow < game.mapHeight) {
            if (game.cells[candidateRow][candidateCol] == 0) {
                game.unitSerial[foundIndex] = game.nextSerial++;
                game.unitTypes[foundIndex] = unitType;
                game.unitX[foundIndex] = (byte) candidateCol;
                game.unitY[foundIndex] = (byte) candidateRow;
                game.actionFrames[foundIndex] = startDirection;
                game.cells[candidateRow][candidateCol] = foundIndex;
                // prepareSearch only takes slots whose unitHealth is 0, so this value marks the
                // slot as taken.
                game.unitHealth[foundIndex] = game.defenseValues[unitType];
                game.maxHp[foundIndex] = game.unitHealth[foundIndex];
                game.age[foundIndex] = 0;
                game.unitPhase[foundIndex] = 1;
                game.unitOrder[foundIndex] = 0;
                game.actionParams[foundIndex] = -3;
                // The random low byte 0..255 is reduced modulo the spread. For example, base 10
                // and spread 8 give 10..17. A spread of 0 throws, and findPlacement turns that
                // into -1.
                game.lastUpdate[foundIndex] = game.frameCount + (game.random.nextInt() & 0xff) % game.rankTable[unitType];
                game.packedPalette[foundIndex] = 1057;
                game.unitOffsetX[foundIndex] = 0;
                game.unitOffsetY[foundIndex] = 0;
                game.animLengths[foundIndex] = 0;
                game.inUse[foundIndex] = 0;
                game.attackTimer[foundIndex] = 0;
                game.unitMoving[foundIndex] = 1;
                game.linkedIds[foundIndex] = 0;
                game.tileFlags[foundIndex] = 0;
                game.flagBuffer[foundIndex] = 0;
                game.unitAiOwner[foundIndex] = 0;
                game.unitSquadSlot[foundIndex] = -1;
                game.pathLength[foundIndex] = 0;
                // Grid buckets are 20 tiles wide. For example, tile 45 falls in bucket 2.
                blockCol = (byte) (game.unitX[foundIndex] / 20);
                blockRow = (byte) (game.unitY[foundIndex] / 20);
                game.addToGrid(foundIndex, blockCol, blockRow);
                game.cellX[foundIndex] = blockCol;
                game.cellY[foundIndex] = blockRow;
                if (side == 0) {
                    game.playerStats[4]++;
                    if (game.aggroTable[game.unitTypes[foundIndex]] != 0) {
                        message = texts[game.unitTypes[foundIndex] + 40];
                        firstFrame = true;
                        messageTimer = 0;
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
                game.unitHealth[unitId] = -1;
                game.age[unitId] = 0;
                removeLinkedEntry(unitId, 1, -1);
                game.removeFromGrid(unitId, game.cellX[unitId], game.cellY[unitId]);
                removed = true;
            }
        } catch (Exception ignored) {
        } catch (Throwable ignored) {
        }
        // Stays false if any step throws, even after unitHealth has already been changed.
        return removed;
    }

    final byte placeObject(byte owner, byte objectKind, int targetX, int targetY) {
        // Every build field is cleared first because checkTile and payCost read and write these
        // shared fields.
        placedIndex = 0;
        newOccupant = 0;
        slotOffset = 0;
        occupantId = 0;
        blockX = 0;
        blockY = 0;
        scanRow = 0;
        scanIndex = 0;
        markCol = 0;
        markRow = 0;
        placeSide = owner;
        placeKind = objectKind;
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

            // placedIndex now holds the slot that checkTile chose. For placeKind 19 and above no
            // checks run and it stays 0.
            game.buildingOccupant[placedIndex] = 0;

            if (!placeOccupantOrSite()) return placedIndex;

            game.costGrid[tileY][tileX] = objectKind;
            markTemplateCells();
            addBuilding();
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
        if (placeKind < 19) {
            // An occupied cell is still allowed for kinds 5 and 15 on costGrid 19, and for any
            // kind on costGrid 35 or 36.
            if (game.cells[tileY][tileX] != 0
                    && !(placeKind == 5 && game.costGrid[tileY][tileX] == 19)
                    && !(placeKind == 15 && game.costGrid[tileY][tileX] == 19)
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
            while (game.buildingHealth[placedIndex + slotOffset] != 0) {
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
            if (placeKind != 5 && placeKind != 15 || game.costGrid[tileY][tileX] != 19) {
                if (!game.fitShape(placeKind, (short) tileX, (short) tileY, false)) {
                    game.buildResult = 4;
                    placedIndex = -1;
                    return false;
                }
                game.fitShape(placeKind, (short) tileX, (short) tileY, true);
            } else return true;
        }
        return true;
    }

    final boolean payCost() {
        if (placeSide == 0) {
            if (game.playerStats[5] >= 50) {
                game.buildResult = 3;
                placedIndex = -1;
                return false;
            }
            // When freeBuild is set, the funds check is skipped but the cost is still subtracted,
            // so the stats can go below zero.
            if ((game.playerStats[0] < game.buildCostA[placeKind] || game.playerStats[1] < game.buildCostB[placeKind]) && !game.freeBuild) {
                game.buildResult = 2;
                placedIndex = -1;
                return false;
            }
            game.playerStats[0] -= game.buildCostA[placeKind];
            game.playerStats[1] -= game.buildCostB[placeKind];
            // Side 0 slots start at 1 and side 1 slots at 51. Any other kind leaves placedIndex at
            // 0.
            placedIndex = 1;
        } else if (placeSide == 1) {
            if (game.enemyStats[5] >= 50) {
                game.buildResult = 3;
                placedIndex = -1;
                return false;
            }
            if ((game.enemyStats[0] < game.buildCostA[placeKind] || game.enemyStats[1] < game.buildCostB[placeKind]) && !game.freeBuild) {
                game.buildResult = 2;
                placedIndex = -1;
                return false;
            }
            game.enemyStats[0] -= game.buildCostA[placeKind];
            game.enemyStats[1] -= game.buildCostB[placeKind];
            placedIndex = 51;
        }
        return true;
    }

    // Places the object of the selected unit type, or a marker for type 19.
    final boolean placeOccupantOrSite() {
        if (placeKind < 19) {
            if (game.occupantTypes[placeKind] != 0) {
                game.buildingOwner[placedIndex] = 0;
                // On failure the whole placement is abandoned: gameMode becomes 3 and placedIndex -1
                // so later steps can tell.
                newOccupant = findPlacement(placeSide, game.occupantTypes[placeKind], (byte) tileX, (byte) tileY, (byte) 1, placedIndex);
                if (newOccupant == -1) {
                    game.buildResult = 3;
                    placedIndex = -1;
                    return false;
                }
                game.buildingOccupant[placedIndex] = newOccupant;
                game.unitSquadSlot[newOccupant] = -2;
                game.unitAiOwner[newOccupant] = -1;
            }
        } else if (placeKind == 19) {
            slotOffset = 0;
            // A zero siteX entry marks a free marker entry, so the first zero entry is taken.
            while (game.siteX[slotOffset] != 0) {
                slotOffset++;
            }
            game.siteX[slotOffset] = (byte) tileX;
            game.siteY[slotOffset] = (byte) tileY;
        }
        return true;
    }

    // Stamps the shape of the placed unit type into game.cells.
    final void markTemplateCells() {
        scanRow = 0;
        while (scanRow < game.footprintHeights[placeKind]) {
            scanIndex = 0;
            while (scanIndex < game.footprintWidths[placeKind]) {
                markCol = tileX - game.anchorX[placeKind] + scanIndex;
                markRow = tileY - game.anchorY[placeKind] + scanRow;
                // Cells off the map are skipped. The anchor offset is subtracted from the tile
                // position to get the footprint's top-left corner.
                if (markCol >= 0 && markRow >= 0 && markCol < game.mapWidth && markRow < game.mapHeight && game.cubeTable[placeKind][scanRow][scanIndex] == 1) {
                    if (placeKind < 19) {
                        // Unit footprints store the negated slot. Type 19 and above store -101, so
                        // positive values are occupants to remove first.
                        game.cells[markRow][markCol] = (byte) -placedIndex;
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
    final void addBuilding() {
        if (placeKind < 19) {
            // Post-increment gives each new unit the next creation number.
            game.buildingSerial[placedIndex] = game.nextSerial++;
            game.buildingX[placedIndex] = (byte) tileX;
            game.buildingY[placedIndex] = (byte) tileY;
            game.buildingKind[placedIndex] = placeKind;
            game.buildingSide[placedIndex] = placeSide;
            game.buildingHealth[placedIndex] = game.buildingMaxHealth[placeKind];
            game.barMode[placedIndex] = -1;
            game.buildProgress[placedIndex] = 1;
            game.buildingOption[placedIndex] = 0;
            // Player units use list slots from 0, enemy units from 50
            if (placeSide == 0) {
                scanIndex = 0;
            } else {
                scanIndex = 50;
            }
            // Units are listed per 20x20 tile block, e.g. tile (45,12) is block (2,0).
            blockX = tileX / 20;
            blockY = tileY / 20;
            // Takes the first zero entry of the owner's half of the block list. Zero means free.
            while (true) {
                if (game.blockBuildings[blockY][blockX][scanIndex] == 0) {
                    game.blockBuildings[blockY][blockX][scanIndex] = placedIndex;
                    game.buildingBlockX[placedIndex] = (byte) blockX;
                    game.buildingBlockY[placedIndex] = (byte) blockY;
                    return;
                }
                scanIndex++;
            }
        }
    }

    final void removeBuilding(byte slot) {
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
            removedType = game.buildingKind[removedSlot];
            game.costGrid[game.buildingY[removedSlot]][game.buildingX[removedSlot]] = 0;
            removeRow = 0;
            while (removeRow < game.footprintHeights[removedType]) {
                removeCol = 0;
                while (removeCol < game.footprintWidths[removedType]) {
                    if (game.cubeTable[removedType][removeRow][removeCol] == 1) {
                        game.cells[game.buildingY[removedSlot] - game.anchorY[removedType] + removeRow]
                                [game.buildingX[removedSlot] - game.anchorX[removedType] + removeCol] = 0;
                    }
                    removeCol++;
                }
                removeRow++;
            }
            removeBlockX = game.buildingBlockX[removedSlot];
            removeBlockY = game.buildingBlockY[removedSlot];
            // Order matters. uncountBuilding sets listPos to 0 or 50 before removeFromBlockList
            // searches from it. It also reads unitType, which restoreAdjacentCells then clears.
            uncountBuilding();
            removeFromBlockList();
            restoreAdjacentCells();
        } catch (Exception ex) { }
    }

    // Updates the statistics when a unit is removed.
    final void uncountBuilding() {
        // Only units with barMode >= 0 were counted, so only they are uncounted. Otherwise listPos
        // keeps the 0 set in removeBuilding.
        if (game.barMode[removedSlot] >= 0) {
            // Same split as in removeBuilding: slots up to 50 are player slots. Types 5/6 and 15/16
            // mirror the counts added in updateUnitCounts.
            if (removedSlot <= 50) {
                game.playerStats[5]--;
                if (game.buildingKind[removedSlot] == 5) {
                    game.playerStats[2]--;
                } else if (game.buildingKind[removedSlot] == 6) {
                    game.playerStats[3]--;
                }
                listPos = 0;
                // Reuses the shared buffer. Deleting 300 characters clears it, since it was
                // created with that capacity.
                textBuffer.delete(0, 300);
                message = textBuffer
                    .append(texts[60 + game.buildingKind[removedSlot]])
                    .append(texts[33])
                    .append(texts[68])
                    .toString();
                firstFrame = true;
                messageTimer = 0;
                game.statCounts[1][3]++;
                return;
            }
            game.enemyStats[5]--;
            if (game.buildingKind[removedSlot] == 15) {
                game.enemyStats[2]--;
            } else if (game.buildingKind[removedSlot] == 16) {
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
            if (game.blockBuildings[removeBlockY][removeBlockX][listPos] == removedSlot) {
                do {
                    game.blockBuildings[removeBlockY][removeBlockX][listPos] = game.blockBuildings[removeBlockY][removeBlockX][listPos + 1];
                    listPos++;
                    if (listPos > 102) {
                        return;
                    }
                } while (game.blockBuildings[removeBlockY][removeBlockX][listPos] != 0);
                return;
            }
            listPos++;
        }
    }

    // Clears the unit's slot and places the tiles that remain behind it.
    final void restoreAdjacentCells() {
        game.buildingOccupant[removedSlot] = 0;
        game.buildingHealth[removedSlot] = 0;
        game.buildingKind[removedSlot] = 0;
        game.barMode[removedSlot] = -1;
        // Types 5 and 15 leave types 19 and 20 behind. Type 20 goes typeWidth[20] columns to the
        // left. Other types leave 35 at the unit tile if at least 2 wide, and 36 two rows above
        // the footprint bottom if at least 3 high. E.g. unitY 10, anchorY 1, height 4 gives row 10
        // - 1 + 2 = 11.
        if (removedType != 5 && removedType != 15) {
            if (game.footprintWidths[removedType] >= 2) {
                placeObject(removedOwner, (byte) 35, game.buildingX[removedSlot], game.buildingY[removedSlot]);
            }
            if (game.footprintHeights[removedType] >= 3) {
                placeObject(removedOwner, (byte) 36,
                        game.buildingX[removedSlot],
                        game.buildingY[removedSlot] - game.anchorY[removedType] + (game.footprintHeights[removedType] - 2));
            }
            return;
        }
        placeObject(removedOwner, (byte) 19, game.buildingX[removedSlot], game.buildingY[removedSlot]);
        placeObject(removedOwner, (byte) 20,
                game.buildingX[removedSlot] - game.footprintWidths[20],
                game.buildingY[removedSlot]);
    }

    // Removes the entry from the first team group that holds it, skipping skipTeam.
    final boolean removeLinkedEntry(int slot, int extraTeams, int skipTeam) {
        boolean found = false;
        try {
            // Positions past groupKeys.length all visit team 4, extraTeams times. The first
            // group holding the slot is compacted, its last entry is zeroed, and the search stops.
            for (int teamPos = 0; teamPos < game.groupKeys.length + extraTeams; teamPos++) {
                byte team;
                if (teamPos < game.groupKeys.length) {
                    team = game.groupKeys[teamPos];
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
        decodedCol = 0;
        decodedRow = 0;
        placedSlot = 0;
        tileCode = 0;
        tileVariant = 0;
        try {
            game.currentLevel = level;
            // resetLevelState must zero the grids before the files are read, because the files list
            // only non-zero cells.
            resetLevelState();
            clearTileArrays();
            clearUnitArrays();
            loadGroundData();
            loadMap();
            // Block counts come from the map file's size, read last, e.g. a 60x40 map gives 3x2
            // blocks.
            game.mapBlocksX = (byte)(game.mapWidth / 20);
            game.mapBlocksY = (byte)(game.mapHeight / 20);
            game.freeBuild = true;
            scanMapTiles();
            // difficulty and objectiveIndex are only reset for a new game. A loaded game keeps its
            // values.
            if (!game.loaded) {
                difficulty = game.chosenDifficulty;
                objectiveIndex = 0;
            }
            resetForLevel();
            if (!game.loaded) {
                spawnStartUnits();
            }
            game.freeBuild = false;
            // Scrolls up until the cursor plus half the visible grid lies inside the map.
            while (game.originY + game.markerY + game.gridHeight / 2 >= game.mapHeight) {
                game.originY--;
            }
            System.gc();
        } catch (Exception ex) { }
    }

    // Resets the view, selection and map grids for a new level.
    final void resetLevelState() {
        // highestLevel only ever rises.
        if (game.highestLevel < game.currentLevel) {
            game.highestLevel = game.currentLevel;
        }
        game.originX = 0;
        game.originY = 0;
        game.drawnOriginX = -1;
        game.drawnOriginY = 0;
        game.frameCount = 0;
        game.keyState = 0;
        game.selectedUnit = 0;
        game.selectedIndex = 0;
        game.pendingUnits = 0;
        game.activeGroup = 0;
        headerDirty = true;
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
        game.rightSoftPressed = false;
        game.leftSoftPressed = false;
        game.fireHeld = false;
        game.fireHoldTicks = 5;
    }

    // Clears the per-object arrays.
    final void clearTileArrays() {
        slotIndex = 0;
        while (slotIndex < 102) {
            game.unitHealth[slotIndex] = 0;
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
            game.resultBuffer[slotIndex] = 0;
            game.objectIds[slotIndex] = 0;
            game.actionParams[slotIndex] = 0;
            game.pathLength[slotIndex] = 0;
            game.pathStep[slotIndex] = 0;
            game.unitAiOwner[slotIndex] = 0;
            game.unitSquadSlot[slotIndex] = 0;
            game.lastUpdate[slotIndex] = 0;
            rowIndex = 0;
            while (rowIndex < 6) {
                colIndex = 0;
                while (colIndex < 6) {
                    game.blockUnits[rowIndex][colIndex][slotIndex] = 0;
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
            game.buildingHealth[slotIndex] = 0;
            game.buildingKind[slotIndex] = 0;
            game.buildingSerial[slotIndex] = 0;
            game.buildingX[slotIndex] = 0;
            game.buildingY[slotIndex] = 0;
            game.buildingKind[slotIndex] = 0;
            game.buildingSide[slotIndex] = 0;
            game.barMode[slotIndex] = -1;
            game.buildProgress[slotIndex] = 1;
            game.buildingOption[slotIndex] = 0;
            game.buildingOccupant[slotIndex] = 0;
            rowIndex = 0;
            while (rowIndex < 6) {
                colIndex = 0;
                while (colIndex < 6) {
                    game.blockUnits[rowIndex][colIndex][slotIndex] = 0;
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
        game.areaSelecting = false;
        game.fireHeld = false;
        slotIndex = 0;
        while (slotIndex < game.playerStats.length) {
            game.playerStats[slotIndex] = 0;
            game.enemyStats[slotIndex] = 0;
            slotIndex++;
        }
        slotIndex = 0;
        while (slotIndex < game.siteX.length) {
            game.siteX[slotIndex] = 0;
            game.siteY[slotIndex] = 0;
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
                                placedSlot = placeObject(tileOwner, tileType, decodedCol, decodedRow);
                            }
                        } else {
                            game.costGrid[rowIndex][colIndex] = 0;
                        }
                    } else {
                        placedSlot = placeObject(tileOwner, tileType, decodedCol, decodedRow);
                        // placeObject returns -1 when nothing could be placed, otherwise the new
                        // slot. barMode 0 marks the unit as counted.
                        if (placedSlot == -1) {
                            placedSlot = 0;
                        } else {
                            game.buildingOwner[placedSlot] = tileVariant;
                            // Stores the variant as a negative mark: variant 0 → -1, 1 → -2, 2 →
                            // -3.
                            game.buildingTag[placedSlot] = (byte)(tileVariant * -1 - 1);
                            game.barMode[placedSlot] = 0;
                            updateUnitCounts();
                            placedSlot = 0;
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
        decodedCol = colIndex;
        decodedRow = rowIndex;
    }

    // Counts a unit created from the map in the statistics when game.gameMode is 1.
    final void updateUnitCounts() {
        // Units are only counted when gameMode is 1. Types 5/6 for the player and 15/16 for the
        // enemy also have their own counters.
        if (tileType < 19) {
            if (game.buildResult == 1) {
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
                    this.game.unlockAllLevels = input.readBoolean();
                    byte previousCursorY = this.game.highestLevel;
                    this.game.highestLevel = input.readByte();
                    // highestLevel never goes down on load: the larger of the current and stored
                    // values is kept.
                    if (this.game.highestLevel < previousCursorY) {
                        this.game.highestLevel = previousCursorY;
                    }
                    this.difficulty = input.readByte();
                    this.game.chosenDifficulty = input.readByte();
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
                        this.game.currentLevel = input.readByte();
                        this.savingLevelStart = input.readBoolean();
                        input.close();
                        // When savingLevelStart is false the level is rebuilt first and the saved
                        // state is then laid over it. game.loaded is true only while that loadLevel
                        // call runs.
                        if (this.savingLevelStart == false) {                           // 레벨을 다시 읽은 뒤 저장된 세부 상태를 읽음
                            this.game.loaded = true;
                            this.loadLevel(this.game.currentLevel);
                            this.game.loaded = false;
                            // The record is read again from its first byte, so currentLevel and
                            // savingLevelStart are read a second time only to step past them.
                            // savingLevelStart is then forced to false whatever was stored.
                            input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                            this.game.currentLevel = input.readByte();
                            this.savingLevelStart = input.readBoolean();
                            this.savingLevelStart = false;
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
                            this.game.markerX = input.readShort();

                            this.game.markerY = input.readShort();

                            // read(byte[]) takes up to the array's length in bytes, so each
                            // array's length fixes its part of the record. Changing a length in
                            // GameScreen shifts everything after it, and older saves no longer
                            // line up.
                            input.read(this.game.unitSerial);
                            input.read(this.game.unitTypes);
                            input.read(this.game.maxHp);

                            input.read(this.game.unitX);
                            input.read(this.game.unitY);
                            input.read(this.game.nextX);
                            input.read(this.game.nextY);
                            input.read(this.game.unitOffsetX);
                            input.read(this.game.unitOffsetY);
                            input.read(this.game.actionFrames);
                            input.read(this.game.pathIndex);
                            input.read(this.game.animLengths);
                            input.read(this.game.frameIdx);

                            input.read(this.game.linkedIds);
                            input.read(this.game.attackTimer);
                            input.read(this.game.unitHealth);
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

                            input.read(this.game.resultBuffer);
                            input.read(this.game.objectIds);
                            input.read(this.game.actionParams);
                            input.read(this.game.pathStep);
                            input.read(this.game.unitAiOwner);
                            input.read(this.game.unitSquadSlot);

                            input.read(this.game.rowUnitIds);

                            input.read(this.game.rowUnitCols);
                            input.read(this.game.unitOrder);
                            input.read(this.game.unitPhase);
                            input.read(this.game.unitMoving);
                            input.read(this.game.attackState);
                            input.read(this.game.attackDir);
                            input.read(this.game.attackTarget);
                            input.read(this.game.orderTarget);
                            input.read(this.game.destX);

                            input.read(this.game.destY);
                            input.read(this.game.waypointX);
                            input.read(this.game.waypointY);
                            input.read(this.game.searchMode);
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
                                for(index = 0; index < unitSlotCount; ++index) {
                                    this.game.packedPalette[index] = input.readShort();
                                    this.game.spriteXs[index] = input.readShort();
                                    this.game.spriteYs[index] = input.readShort();
                                    this.game.lastUpdate[index] = input.readInt();
                                }
                                input.read(this.game.buildingSerial);
                                input.read(this.game.buildingSide);
                                input.read(this.game.buildingKind);
                                input.read(this.game.buildingX);
                                input.read(this.game.buildingY);
                                input.read(this.game.buildingHealth);
                                input.read(this.game.trainType);
                                input.read(this.game.barMode);
                                input.read(this.game.buildProgress);
                                input.read(this.game.buildingOccupant);
                                input.read(this.game.buildingOwner);
                                input.read(this.game.buildingTag);
                                input.read(this.game.buildingBlockX);
                                input.read(this.game.buildingBlockY);
                                input.read(this.game.buildingOption);
                                this.levelRow = input.readByte();
                                this.mainStep = input.readByte();
                                this.mainDue = input.readInt();
                                input.read(this.markerTotals);

                                input.read(this.buildScriptIds);
                                input.read(this.firstBuildPending);
                                input.read(this.homeCellX);
                                input.read(this.homeCellY);
                                input.read(this.buildSteps);
                                input.read(this.homeMarkerCounts);
                                input.read(this.trainScriptIds);
                                input.read(this.trainSteps);
                                input.read(this.squadStates);
                                input.read(this.squadOwners);
                                input.read(this.squadSizes);
                                input.read(this.targetCellX);
                                input.read(this.targetCellY);
                                input.read(this.approachCellX);
                                input.read(this.approachCellY);
                                input.read(this.memberX);
                                input.read(this.memberY);
                                input.read(this.memberTargets);
                                input.read(this.memberTargetSerials);
                                input.read(this.memberCounts);
                                input.read(this.memberOrdered);
                                this.game.pendingUnits = input.readByte();
                                this.homeListIndex = input.readByte();
                                this.trainScriptBase = input.readByte();
                                this.trainScriptRange = input.readByte();
                                input.read(this.limitedBuildCounts);
                                this.mainLoopStep = input.readByte();

                                for(index = 0; index < this.squadArrivalTimes.length; ++index) {
                                    this.squadArrivalTimes[index] = input.readInt();
                                    this.squadRetargetTimes[index] = input.readInt();
                                }
                                for(index = 0; index < this.buildDue.length; ++index) {
                                    this.buildDue[index] = input.readInt();
                                    this.trainDue[index] = input.readInt();
                                    this.launchIntervals[index] = input.readInt();
                                    this.launchDue[index] = input.readInt();
                                }
                                // groups is read row by row as raw bytes, so the number of rows
                                // and each row's length are part of the layout.
                                for(index = 0; index < this.game.groups.length; ++index) {
                                    input.read(this.game.groups[index]);
                                }
                                this.roundRobinSlot = input.readByte();
                                this.endCheckTick = input.readByte();
                                this.victoryCheckOn = input.readBoolean();
                                this.defeatCheckOn = input.readBoolean();

                                this.victoryRule = input.readByte();
                                this.defeatRule = input.readByte();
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
                                    // a nonzero unitHealth are placed. Of those, only units whose
                                    // type has a nonzero aggroTable entry also claim
                                    // cells[unitY][unitX].
                                    while(index < unitSlotCount) {
                                        if (this.game.unitHealth[index]!=0) {
                                            if (this.game.aggroTable[this.game.unitTypes[index]] != 0) {
                                                this.game.cells[this.game.unitY[index]][this.game.unitX[index]] = (byte)index;
                                            }
                                            this.game.addToGrid((byte)index, this.game.cellX[index], this.game.cellY[index]);
                                        }
                                        ++index;
                                    }

                                    for(index = 0; index < buildingSlotCount; ++index) {
                                        // An object is placed when its buildingHealth entry is
                                        // nonzero. Type 19 is the exception: it is skipped when
                                        // cells is already nonzero at its anchor cell.
                                        if (this.game.buildingHealth[index]!=0 && (this.game.buildingKind[index] != 19
                                            || this.game.cells[this.game.buildingY[index]][this.game.buildingX[index]] == 0)) {
                                            this.game.costGrid[this.game.buildingY[index]][this.game.buildingX[index]] = this.game.buildingKind[index];

                                            // Indices above 50 search their blockBuildings list
                                            // from slot 50, the rest from slot 0, so index 50
                                            // itself starts at 0. The scan stops at the first zero
                                            // slot and has no upper bound, so a zero must exist at
                                            // or after the start.
                                            byte start = 0;
                                            if (index > 50) {
                                                start = 50;
                                            }

                                            // 비어 있는 칸을 찾아 인덱스 넣어줌
                                            int slot;
                                            for(slot = start; this.game.blockBuildings[this.game.buildingBlockY[index]][this.game.buildingBlockX[index]][slot] != 0; ++slot) {
                                            }
                                            this.game.blockBuildings[this.game.buildingBlockY[index]][this.game.buildingBlockX[index]][slot] = (byte)index;
                                            byte type = this.game.buildingKind[index];
                                            byte col = this.game.buildingX[index];
                                            byte row = this.game.buildingY[index];
                                            byte id = (byte)index;

                                            // The footprint covers footprintHeights rows by
                                            // footprintWidths columns, shifted up and left by the
                                            // anchor. For example, anchorX 1 and anchorY 1 at col
                                            // 5, row 7 put the dy 0, dx 0 cell at row 6, col 4.
                                            // Only cubeTable cells equal to 1 are claimed.
                                            for(int dy = 0; dy < this.game.footprintHeights[type]; ++dy) {
                                              for(int dx = 0; dx < this.game.footprintWidths[type]; ++dx) {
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
                            // When savingLevelStart is true only the level is loaded. aow2 is never
                            // opened, and the method still returns true.
                            this.loadLevel(this.game.currentLevel);
                            this.savingLevelStart = false;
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
                output.writeBoolean(this.game.unlockAllLevels);
                output.writeByte(this.game.highestLevel);
                output.writeByte(this.difficulty);
                output.writeByte(this.game.chosenDifficulty);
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
                    output.writeByte(this.game.currentLevel);
                    // savingLevelStart is written as it stands, and load reads the rest of this
                    // record only when it was false.
                    output.writeBoolean(this.savingLevelStart);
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
                            output.writeShort(this.game.markerX);
                            output.writeShort(this.game.markerY);

                            //실제 저장
                            output.write(this.game.unitSerial);
                            output.write(this.game.unitTypes);
                            output.write(this.game.maxHp);

                            output.write(this.game.unitX);
                            output.write(this.game.unitY);
                            output.write(this.game.nextX);
                            output.write(this.game.nextY);
                            output.write(this.game.unitOffsetX);
                            output.write(this.game.unitOffsetY);
                            output.write(this.game.actionFrames);
                            output.write(this.game.pathIndex);
                            output.write(this.game.animLengths);

                            output.write(this.game.frameIdx);
                            output.write(this.game.linkedIds);
                            output.write(this.game.attackTimer);

                            output.write(this.game.unitHealth);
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

                            output.write(this.game.resultBuffer);
                            output.write(this.game.objectIds);
                            output.write(this.game.actionParams);
                            output.write(this.game.pathStep);

                            output.write(this.game.unitAiOwner);
                            output.write(this.game.unitSquadSlot);
                            output.write(this.game.rowUnitIds);

                            output.write(this.game.rowUnitCols);
                            output.write(this.game.unitOrder);
                            output.write(this.game.unitPhase);
                            output.write(this.game.unitMoving);
                            output.write(this.game.attackState);

                            output.write(this.game.attackDir);
                            output.write(this.game.attackTarget);
                            output.write(this.game.orderTarget);
                            output.write(this.game.destX);
                            output.write(this.game.destY);
                            output.write(this.game.waypointX);
                            output.write(this.game.waypointY);
                            output.write(this.game.searchMode);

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
                            for(i = 0; i < unitSlotCount; ++i) {
                                output.writeShort(this.game.packedPalette[i]);
                                output.writeShort(this.game.spriteXs[i]);
                                output.writeShort(this.game.spriteYs[i]);
                                output.writeInt(this.game.lastUpdate[i]);
                            }
                            output.write(this.game.buildingSerial);
                            output.write(this.game.buildingSide);
                            output.write(this.game.buildingKind);
                            output.write(this.game.buildingX);
                            output.write(this.game.buildingY);
                            output.write(this.game.buildingHealth);
                            output.write(this.game.trainType);
                            output.write(this.game.barMode);
                            output.write(this.game.buildProgress);

                            output.write(this.game.buildingOccupant);
                            output.write(this.game.buildingOwner);
                            output.write(this.game.buildingTag);
                            output.write(this.game.buildingBlockX);
                            output.write(this.game.buildingBlockY);

                            output.write(this.game.buildingOption);
                            output.writeByte(this.levelRow);
                            output.writeByte(this.mainStep);
                            output.writeInt(this.mainDue);
                            output.write(this.markerTotals);

                            output.write(this.buildScriptIds);
                            output.write(this.firstBuildPending);
                            output.write(this.homeCellX);
                            output.write(this.homeCellY);
                            output.write(this.buildSteps);

                            output.write(this.homeMarkerCounts);
                            output.write(this.trainScriptIds);
                            output.write(this.trainSteps);
                            output.write(this.squadStates);
                            output.write(this.squadOwners);

                            output.write(this.squadSizes);
                            output.write(this.targetCellX);
                            output.write(this.targetCellY);
                            output.write(this.approachCellX);
                            output.write(this.approachCellY);

                            output.write(this.memberX);
                            output.write(this.memberY);
                            output.write(this.memberTargets);
                            output.write(this.memberTargetSerials);
                            output.write(this.memberCounts);

                            output.write(this.memberOrdered);

                            output.writeByte(this.game.pendingUnits);

                            output.writeByte(this.homeListIndex);

                            output.writeByte(this.trainScriptBase);
                            output.writeByte(this.trainScriptRange);
                            output.write(this.limitedBuildCounts);
                            output.writeByte(this.mainLoopStep);
                            i = 0;

                            // squadArrivalTimes and squadRetargetTimes go out as int pairs indexed
                            // by squadArrivalTimes, so squadRetargetTimes must be at least as long.
                            while(i < this.squadArrivalTimes.length) {
                                output.writeInt(this.squadArrivalTimes[i]);
                                output.writeInt(this.squadRetargetTimes[i]);
                                ++i;
                            }
                            i = 0;
                            // Four ints per index, 16 bytes each, indexed by buildDue.
                            // trainDue, launchIntervals and launchDue must be at least as
                            // long as buildDue.
                            while(i < this.buildDue.length) {
                                output.writeInt(this.buildDue[i]);
                                output.writeInt(this.trainDue[i]);
                                output.writeInt(this.launchIntervals[i]);
                                output.writeInt(this.launchDue[i]);
                                ++i;
                            }
                            i = 0;
                            while(i < this.game.groups.length) {
                               output.write(this.game.groups[i]);
                                ++i;
                            }
                            output.writeByte(this.roundRobinSlot);
                            output.writeByte(this.endCheckTick);
                            output.writeBoolean(this.victoryCheckOn);
                            output.writeBoolean(this.defeatCheckOn);

                            output.writeByte(this.victoryRule);
                            output.writeByte(this.defeatRule);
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

        // When unlockAllLevels is set, highestLevel becomes 5 after every save call, whether or not
        // the save succeeded.
        if (this.game.unlockAllLevels) {
            this.game.highestLevel = 5;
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

	final void layoutRow()
	{
		try
		{
			rowY[currentRow] = textY;
			rowX[currentRow] = textX;
			rowRight[currentRow] = textRight;

			if (rowRight[currentRow] == -1)
			{
				rowRight[currentRow] = panelX + panelWidth;
			}

			rowMode[currentRow] = textMode;
			rowState[currentRow] = textState;
			rowLengths[currentRow] = textLength;
			rowWidths[currentRow] = 0;
			rowScroll[currentRow] = 0;
			rowStyle[currentRow] = fontStyle;
			rowLoop[currentRow] = textLoop;
			rowCentered[currentRow] = textCentered;

			if (textFromBytes)
			{
				// The length is clamped to the characters panelX after textOffset.
				if (textOffset + textLength >= textBytes.length)
				{
					rowLengths[currentRow] = textBytes.length - textOffset;
				}
			}
			else if (textOffset + textLength >= caption.length())
			{
				rowLengths[currentRow] = caption.length() - textOffset;
			}

			// The row buffers hold 70 characters.
			for (int i = 0; i < rowLengths[currentRow]; i++)
			{
				if (textFromBytes)
				{
					currentChar = (char)(textBytes[textOffset + i] & 0xff);
				}
				else
				{
					currentChar = caption.charAt(textOffset + i);
				}

				classifyChar();
				rowPages[currentRow][i] = charPage;
				rowCodes[currentRow][i] = charCode;

				// Accent codes add no width to the row.
				if (charCode < 100)
				{
					// The glyph width is the gap between consecutive glyphOffsets offsets plus 1 px
					// spacing. For example, offsets 10 and 16 give 7.
					rowWidths[currentRow] += glyphOffsets[rowPages[currentRow][i]][rowCodes[currentRow][i] + 1] - glyphOffsets[rowPages[currentRow][i]][rowCodes[currentRow][i]] + 1;
				}
			}

			if (rowCentered[currentRow])
			{
				// This shifts the row panelX by half its width, less 1. For example, a width of 40
				// moves x panelX by 19.
				rowX[currentRow] -= (rowWidths[currentRow] >> 1) - 1;
			}

			// a scrolling row starts at its right edge
			if (rowMode[currentRow] == 2)
			{
				// The offset is chosen so the first glyph starts at the row's right edge.
				rowScroll[currentRow] = rowRight[currentRow] - rowX[currentRow];
			}
		}
		catch (Exception ex)
		{
		}
	}

	final void drawRow(Graphics g)
	{
		int charOffs = 0;
		try
		{
			// 100 draws all rows
			if (currentRow == 100)
			{
				firstRow = 0;
				endRow = 1;
			}
			else
			{
				firstRow = currentRow;
				endRow = currentRow + 1;
			}

			for (textRow = firstRow; textRow < endRow; textRow++)
			{
				if (rowMode[textRow] == 0)
				{
					continue;
				}
				penX = 0;
				// Each style has its own band of the font image, two character heights tall: one
				// glyph page per height.
				styleOffsetY = rowStyle[textRow] * charHeight * 2;

				if (rowState[textRow] != 1 && rowState[textRow] != 2)
				{
					continue;
				}

				// State 1 moves a scrolling row 3 px panelX on every call. State 2 draws it without
				// moving it.
				if (rowMode[textRow] == 2 && rowState[textRow] != 2)
				{
					rowScroll[textRow] -= 3;
					// Once the row is fully past its x, it either restarts from the right edge or
					// ends in state 3, which is no longer drawn.
					if (rowScroll[textRow] + rowWidths[textRow] <= 0)
					{
						if (rowLoop[textRow])
						{
							rowScroll[textRow] = rowRight[textRow] - rowX[textRow];
						}
						else
						{
							rowState[textRow] = 3;
						}
					}
				}

				for (charIndex = 0; charIndex < rowLengths[textRow]; charIndex++)
				{
					if (rowCodes[textRow][charIndex] < 100)
					{
						glyphWidth = (short)(glyphOffsets[rowPages[textRow][charIndex]][rowCodes[textRow][charIndex] + 1] - glyphOffsets[rowPages[textRow][charIndex]][rowCodes[textRow][charIndex]]);

						game.drawImageRegion(g, game.sprites[64], glyphOffsets[rowPages[textRow][charIndex]][rowCodes[textRow][charIndex]], charHeight * rowPages[textRow][charIndex] + styleOffsetY, glyphWidth, charHeight, 0, rowScroll[textRow] + rowX[textRow] + penX, rowY[textRow], Graphics.TOP|Graphics.LEFT);

						penX += glyphWidth + 1;
						// This remembers the last base glyph's width. Accents are centred on it
						// because penX has already moved past it.
						charOffs = glyphWidth;
					}
					else
					{
						// accent drawn over the previous glyph
						int j = rowCodes[textRow][charIndex] - 100;
						// An accent code must follow a base glyph, because it is placed relative
						// to the previous character.
						byte previousCode = rowCodes[textRow][charIndex - 1];
						int accentX;

						if (j < 0 && j > 4 && j != 8 && j != 9)
						{
							accentX = charOffs / 2;
						}
						else
						{
							// This centres the accent on the previous glyph. For example, an 8 px
							// glyph with a 4 px accent gives 4 - 2 - 1 = 1.
							accentX = charOffs / 2 - GameConfig.accentWidth[j] / 2 - 1;
						}

						if (j == 5)
						{
							accentX = -2;
						}

						if (j == 7)
						{
							if (previousCode == 0)
							{
								accentX = charOffs - 2;
							}

							if (previousCode == 4)
							{
								accentX = charOffs / 2 - 2;
							}
						}

						game.drawImageRegion(g, game.sprites[64], GameConfig.accentSrcX[j], GameConfig.accentSrcY[j] + styleOffsetY, GameConfig.accentWidth[j], GameConfig.accentHeight[j], 0, rowScroll[textRow] + rowX[textRow] + penX - charOffs + accentX, rowY[textRow] + GameConfig.accentOffsetY[j], Graphics.TOP|Graphics.LEFT);
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

  final void showText(Graphics graphics, String text, int x, int y, int style, boolean centered)
  {
	currentRow = 0;
	// layoutRow turns the -1 set below into the screen's right edge.
	textRight = panelX + panelWidth;
	textMode = 1;
	textState = 1;
	caption = text;
	this.textX = x;
	this.textY = y;
	fontStyle = (byte)style;
	textCentered = centered;
	// When drawing from bytes, the caller has already set textOffset and textLength.
	if (!textFromBytes)
	{
		textOffset = 0;
		textLength = caption.length();
	}

	currentRow = 0;
	textRight = -1;
	textMode = 1;

	layoutRow();
	drawRow(graphics);
	// This switches the row off so that drawing all rows later skips it.
	rowMode[0] = 0;
  }

  // sorts currentChar into a glyph page (charPage) and glyph index (charCode)
  final void classifyChar()
  {
    if (currentChar >= '\u0410' && currentChar <= '\u042f')
    {
      charPage = 0;
      charCode = 0;
      return;
    }
    if (currentChar >= '\u0430' && currentChar <= '\u044f')
    {
      charPage = 0;
      charCode = 0;
      return;
    }
    if (currentChar >= '0' && currentChar <= '9')
    {
      charPage = 1;
      charCode = (byte)(currentChar - 48);
      return;
    }
    if (currentChar >= 'A' && currentChar <= 'Z')
    {
      // Upper and lower case share codes 0 to 25 on page 0.
      charPage = 0;
      charCode = (byte)(currentChar - 65);
      return;
    }
    if (currentChar >= 'a' && currentChar <= 'z')
    {
      charPage = 0;
      charCode = (byte)(currentChar - 97);
      return;
    }
    if (currentChar >= '\u00c0' && currentChar <= '\u00df')
    {
      charPage = 0;
      charCode = 0;
      return;
    }
    if (currentChar >= '\u00e0' && currentChar <= '\u00ff')
    {
      charPage = 0;
      charCode = 0;
      return;
    }
    if (currentChar >= '\u00ae' && currentChar <= '\u00b7')
    {
      charPage = 0;
      // This range maps to codes 100 to 109, for example 0xAE - 74 = 100. Codes of 100 and above
      // are accents, which take no width and draw over the previous glyph.
      charCode = (byte)(currentChar - 74);
      return;
    }

    // Any character not matched below falls back to the glyph on page 1, code 10.
    charPage = 1;
    charCode = 10;
    if (currentChar == ' ')
    {
      charCode = 10;
      return;
    }
    if (currentChar == '.')
    {
      charCode = 11;
      return;
    }
    if (currentChar == ',')
    {
      charCode = 12;
      return;
    }
    if (currentChar == ':')
    {
      charCode = 13;
      return;
    }
    if (currentChar == ';')
    {
      charCode = 14;
      return;
    }
    if (currentChar == '!')
    {
      charCode = 15;
      return;
    }
    if (currentChar == '?')
    {
      charCode = 16;
      return;
    }
    if (currentChar == '%')
    {
      charCode = 17;
      return;
    }
    if (currentChar == '-' || currentChar == '\u0096' || currentChar == '\u0097' || currentChar == '\u00ad')
    {
      charCode = 18;
      return;
    }
    if (currentChar == '+')
    {
      charCode = 19;
      return;
    }
    if (currentChar == '/')
    {
      charCode = 20;
      return;
    }
    if (currentChar == '[')
    {
      charCode = 21;
      return;
    }
    if (currentChar == ']')
    {
      charCode = 22;
      return;
    }
    if (currentChar == '(')
    {
      charCode = 23;
      return;
    }
    if (currentChar == ')')
    {
      charCode = 24;
      return;
    }
    if (currentChar == '\'' || currentChar == '`' || currentChar == '\u0091' || currentChar == '\u0092')
    {
      charCode = 25;
      return;
    }
    if (currentChar == '"')
    {
      charCode = 26;
      return;
    }
    if (currentChar == '\u00b8')
    {
      charPage = 0;
      charCode = 26;
      return;
    }
    if (currentChar == '*')
    {
      charCode = 32;
      return;
    }
    if (currentChar == '#')
    {
      charCode = 33;
      return;
    }
    if (currentChar == '@')
    {
      charCode = 34;
    }
  }

  // splits text entry textEntry of text.dat into lines and counts its pages
  final void layoutText()
  {
    try
    {
      // The header is 3 bytes followed by 4 bytes per entry, and byte 2 holds the entry count. For
      // example, 10 entries give a header of 3 + 40 = 43 bytes.
      headerSize = (short)(3 + ((textData[2] & 0xff) << 2));
      // Each entry stores a big-endian 16-bit offset and then a 16-bit length. The offset counts
      // from the end of the header. The two byte halves never overlap, so ^ works like |. For
      // example, bytes 0x01 0x2C give 300.
      entryStart = (short)(headerSize + ((textData[3 + (textEntry << 2)] & 0xff) << 8 ^ textData[3 + (textEntry << 2) + 1] & 0xff));
      entryLength = (short)((textData[3 + (textEntry << 2) + 2] & 0xff) << 8 ^ textData[3 + (textEntry << 2) + 3] & 0xff);
      countLines = 0;
      breakLines(0, bodyWidth, entryStart, entryLength);
      // This is an end sentinel, so every line's length is the next start minus its own start.
      // Readers stop at countLines - 1.
      lineStarts[countLines] = (short)(entryStart + entryLength);
      countLines++;
      // For example, bodyHeight 100, charHeight 12 and lineGap 4 give 6 lines per page.
      linesForPage = (byte)(bodyHeight / (charHeight + lineGap));
      // This is ceiling division over the lines, without the sentinel. For example, 13 over 6
      // gives 2, and the remainder makes it 3.
      pageCount = (short)(byte)((countLines - 1) / linesForPage);
      if ((countLines - 1) % linesForPage > 0)
      {
        pageCount++;
      }
      showRightArrow = false;
      showLeftArrow = pageCount > 1;
    }
    catch (Exception ex)
    {
    }
  }

  // stores the start of every line of textData[start .. start + length) in lineStarts
  private void breakLines(int kind, int maxWidth, int start, int length)
  {
    countLines = 0;
    lineWidth = 0;
    this.scanPos = start;
    breakPos = this.scanPos;
    lineBegin = this.scanPos;
    rangeEnd = start + length;
    forcedBreak = false;
    while (this.scanPos < rangeEnd)
    {
      scanChar = textData[this.scanPos] & 0xff;
      scanCharWidth = measureChar((char)scanChar);
      // Spaces and line ends add their width only after the break test below, so a trailing space
      // never pushes a line over maxWidth.
      if (scanChar != 32 && scanChar != 13 && scanChar != 10)
      {
        lineWidth += scanCharWidth;
      }
      // A line may break after a space, line end, '!', ',', '-', ':', ';' or '?', or at the last
      // byte of the range, but only while the line still fits.
      if (lineWidth <= maxWidth && (scanChar == 32 || scanChar == 10 || scanChar == 13 || scanChar == 33 || scanChar == 44 || scanChar == 45
          || scanChar == 58 || scanChar == 59 || scanChar == 63 || this.scanPos == rangeEnd - 1))
      {
        breakPos = this.scanPos + 1;
        forcedBreak = false;
        if (scanChar == 10 || scanChar == 13)
        {
          forcedBreak = true;
        }
      }
      // On overflow the line closes at the last break point, and scanning rewinds there so the
      // cut-off characters start the next line.
      if (lineWidth > maxWidth || this.scanPos == rangeEnd - 1 || forcedBreak)
      {
        if (breakPos - lineBegin > 0)
        {
          lineStarts[countLines] = (short)lineBegin;
          countLines++;
        }
        else if (this.scanPos - lineBegin > 0 && lineBegin == breakPos)
        {
          // a word wider than the line is cut
          breakPos = this.scanPos;
          lineStarts[countLines] = (short)lineBegin;
          countLines++;
        }
      }
      this.scanPos++;
      if (lineWidth > maxWidth || forcedBreak)
      {
        lineWidth = 0;
        this.scanPos = breakPos;
        lineBegin = this.scanPos;
        forcedBreak = false;
        // Clearing scanChar keeps the check below from charging the rewound character's width to
        // the new line.
        scanChar = 0;
        scanCharWidth = 0;
      }
      if (scanChar == 32 || scanChar == 13 || scanChar == 10)
      {
        lineWidth += scanCharWidth;
      }
    }
  }

  final void drawTextPage(Graphics g)
  {
    try
    {
      textFromBytes = true;
      textBytes = textData;
      g.setFont(smallFont);

      // With shownPage set, a whole page is shown. Otherwise the view starts at line scrollLine and
      // the scroll flags follow it.
      if (shownPage != -1)
      {
        firstLine = shownPage * linesForPage;
      }
      else
      {
        linesForPage = (byte)(bodyHeight / (charHeight + lineGap));
        firstLine = scrollLine;
        if (scrollLine != 0) showRightArrow = true;
        else showRightArrow = false;
        if (scrollLine + linesForPage < countLines - 1) showLeftArrow = true;
        else showLeftArrow = false;
      }
      // The last entry of lineStarts is the end sentinel, not a line.
      for (lineIndex = 0; lineIndex < linesForPage && lineIndex + firstLine < countLines - 1; lineIndex++)
      {
        textY = bodyTop + lineIndex * (charHeight + lineGap);
        textOffset = lineStarts[firstLine + lineIndex];
        textLength = lineStarts[firstLine + lineIndex + 1] - textOffset;
        if (centerLines)
        {
          textX = bodyLeft + (bodyWidth >> 1);
          textCentered = true;
        }
        else
        {
          textX = bodyLeft;
          textCentered = false;
        }
        textState = 1;
        if (bitmapFont)
        {
          // textFromBytes is set, so the characters come from textData and caption is not used.
          showText(g, caption, textX, textY, fontStyle, textCentered);
        }
        else
        {
          currentString = decodeText(textData, null, textOffset, textLength);
          g.setFont(smallFont);
          if (centerLines)
            lineX = bodyLeft + (bodyWidth >> 1) - (smallFont.stringWidth(currentString) >> 1);
          else
            lineX = textX;
          drawShadowText(g, currentString, lineX, textY, Graphics.TOP|Graphics.LEFT);
        }
      }
    }
    catch (Exception exception)
    {
    }
    // This runs even after an exception, so later showText calls read caption again.
    textFromBytes = false;
  }

  // turns text data into a string, joining a letter with the accent code after it
  final String decodeText(byte[] data, String str,
                     int start, int length)
  {
    this.textBuffer.delete(0, this.textBuffer.length());

    for (charPos = start; charPos < start + length; charPos++)
    {
      char c = '\0';

      if (str == null)
      {
        c = (char)(data[charPos] & 0xff);
      }
      else
      {
        c = str.charAt(charPos);
      }

      if (charPos < start + length - 1)
      {
        char nextChar = '\0';

        if (str == null)
        {
          nextChar = (char)(data[charPos + 1] & 0xff);
        }
        else
        {
          nextChar = str.charAt(charPos + 1);
        }

        // Codes 0xAE to 0xB2 combine with the letter before them through a table indexed by accent
        // and vowel. The code byte is consumed.
        if (nextChar >= 0xae && nextChar <= 0xb2)
        {
          int vowelIndex;

          for (vowelIndex = 0; vowelIndex < vowels.length
              && c != vowels[vowelIndex]; vowelIndex++)
          {
            ;
          }

          c = (char)accentCodes[nextChar - 0xae][vowelIndex];

          charPos++;
        }
        else if (nextChar >= 0xb3 && nextChar <= 0xb7)
        {
          if (nextChar == 0xb3)
          {
            if (c == 'L')
            {
              c = '\u0141';
            }

            if (c == 'l')
            {
              c = '\u0142';
            }
          }
          else if (nextChar == 0xb5)
          {
            if (c == 'A')
            {
              c = '\u0104';
            }

            if (c == 'a')
            {
              c = '\u0105';
            }

            if (c == 'E')
            {
              c = '\u0118';
            }

            if (c == 'e')
            {
              c = '\u0119';
            }
          }
          else if (nextChar == 0xb6)
          {
            if (c == 'Z')
            {
              c = '\u017b';
            }

            if (c == 'z')
            {
              c = '\u017c';
            }
          }

          charPos++;
        }
        else
        {
          c = mapChar(c);
        }
      }
      else
      {
        c = mapChar(c);
      }

      // drawString draws a single line, so line ends become spaces.
      if (c == '\n' || c == '\r')
      {
        c = ' ';
      }

      this.textBuffer.append(c);
    }

    return this.textBuffer.toString();
  }

  // draws str with a shadow
  final void drawShadowText(Graphics g, String str, int x, int y, int align)
  {
    // The shadow goes to the right, below and diagonally, and the text colour is drawn last so it
    // lands on top.
    g.setColor(shadowColor);
    g.drawString(str, x + 1, y + 1, align);
    g.drawString(str, x + 1, y, align);
    g.drawString(str, x, y + 1, align);
    g.setColor(textColor);
    g.drawString(str, x, y, align);
  }

  final void loadText()
  {
    try
    {
      textDataSize = 0;
      try
      {
        InputStream inputstream;
        if ((inputstream = getClass().getResourceAsStream("/text.dat")) != null)
        {
          int nextByte;
          // Bytes beyond textData.length are dropped. A missing resource leaves textDataSize at
          // 0. textData must be allocated first.
          while ((nextByte = inputstream.read()) != -1 && textDataSize < textData.length)
          {
            textData[textDataSize] = (byte) nextByte;
            textDataSize++;
          }
          inputstream.close();
        }
      }
      catch (IOException ioexception)
      {
      }
    }
    catch (Exception exception)
    {
    }
  }

  final void updateMetrics()
  {
    if (bitmapFont)
    {
      charHeight = bitmapFontHeight;
      return;
    }
    charHeight = (byte)smallFont.getHeight();
    smallFont.charWidth('g');
  }

  final int measureChar(char c)
  {
    if (bitmapFont)
    {
      this.currentChar = c;
      classifyChar();
      if (charCode < 100)
        return glyphOffsets[charPage][charCode + 1] - glyphOffsets[charPage][charCode] + 1;
      return 0;
    }
    return smallFont.charWidth(c);
  }

  final char mapChar(char c)
  {
    if (c == 0xb8)
    {
      // Byte 0xB8 becomes U+00DF. In the bitmap font, classifyChar maps it to page 0, code 26.
      return '\u00df';
    }
    else return c;
  }

  final void loadCampaignMap()
  {
    try
    {
      mapVertices = new byte[316];
      mapPolygons = new byte[15][];
      System.gc();

      for (int i = 0; i < 15; i++)
      {
        mapPolygons[i] = new byte[polygonSizes[i]];
      }

      // map.dat holds one skipped byte, 316 vertex bytes, 224 polygon index bytes (the sum of
      // polygonSizes) and 18 label bytes: 559 bytes in all.
      DataInputStream ras = new DataInputStream(getClass()
                         .getResourceAsStream("/map.dat"));
      ras.readByte();
      for (int i = 0; i < 316; i++)
      {
        mapVertices[i] = (byte)(ras.readByte() & 0xff);
      }

      for (int i = 0; i < 15; i++)
      {
        for (int j = 0; j < polygonSizes[i]; j++)
        {
          mapPolygons[i][j] = (byte)(ras.readByte() & 0xff);
        }
      }

      for (int i = 0; i < 18; i++)
      {
        mapLabels[i] = (byte)(ras.readByte() & 0xff);
      }
      ras.close();
      System.gc();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public final void drawCampaignMap(Graphics gr)
  {
    byte level = game.currentLevel;
    // A currentLevel up to 5 lights the first 5 polygons. A higher value lights the first 9.
    if (level <= 5)
    {
      regionCount = 5;
    }
    else
    {
      regionCount = 9;
    }

    short panelX = this.panelX;

    gr.setColor(1556);
    gr.fillRect(this.panelX, panelY, this.panelWidth, panelHeight);

    int mapH;
    int mapX;
    // The map is 126, 166 or 220 px wide depending on the screen width, and is centred
    // horizontally.
    if (this.panelWidth < 176)
    {
      mapH = 70;
      mapX = this.panelX + (this.panelWidth - 126 >> 1);
    }
    else if (this.panelWidth > 230)
    {
      mapH = 118;
      mapX = this.panelX + (this.panelWidth - 220 >> 1);
    }
    else
    {
      mapH = 89;
      mapX = this.panelX + (this.panelWidth - 166 >> 1);
    }

    int mY = panelY + panelHeight / 3 - (mapH >> 1);
    short panelWidth = this.panelWidth;

    gr.setClip(panelX, mY, panelWidth, mapH);
    gr.setColor(2596);
    gr.fillRect(panelX, mY, panelWidth, mapH);
    gr.setColor(3895);

    int columns = panelWidth / 30;
    int rows = mapH / 30;

    // This draws 15 px stripes every 30 px across the map band.
    for (int i = 0; i <= columns; i++)
      gr.drawRect(panelX + 15 + i * 30, mY - 1, 15, mapH + 2);

    for (int i = 0; i <= rows; i++)
      gr.drawRect(panelX - 1, mY + 15 + i * 30, panelWidth + 2, 15);

    for (int i = 0; i < mapPolygons.length; i++)
    {
      if (i < regionCount)
      {
        gr.setColor(2729983);
      }
      else
      {
        gr.setColor(11564086);
      }

      // each polygon is a strip of vertex indices
      for (int j = 0; j < mapPolygons[i].length - 2; j++)
      {
        // Vertex index n reads x from byte 2n and y from byte 2n+1, both unsigned. A polygon of k
        // indices gives k - 2 triangles.
        gr.fillTriangle(mapX + (mapVertices[(mapPolygons[i][j] & 0xff) << 1] & 0xff),
            mY + (mapVertices[((mapPolygons[i][j] & 0xff) << 1) + 1] & 0xff),
            mapX + (mapVertices[(mapPolygons[i][j + 1] & 0xff) << 1] & 0xff),
            mY + (mapVertices[((mapPolygons[i][j + 1] & 0xff) << 1) + 1] & 0xff),
            mapX + (mapVertices[(mapPolygons[i][j + 2] & 0xff) << 1] & 0xff),
            mY + (mapVertices[((mapPolygons[i][j + 2] & 0xff) << 1) + 1] & 0xff));
      }
    }

    gr.setColor(0);

    if (regionCount == 5)
    {
      gr.drawString(texts[86], mapX + (mapLabels[12] & 0xff), mY + (mapLabels[13] & 0xff), Graphics.TOP|Graphics.HCENTER);
    }
    else
    {
      gr.drawString(texts[86], mapX + (mapLabels[16] & 0xff), mY + (mapLabels[17] & 0xff), Graphics.TOP|Graphics.HCENTER);
    }

    gr.drawString(texts[87], mapX + (mapLabels[14] & 0xff) - 2, mY + (mapLabels[15] & 0xff), Graphics.TOP|Graphics.HCENTER);

    if (regionCount == 5)
    {
      gr.setColor(16711680);
      // The marker uses the label pair of currentLevel. For example, currentLevel 5 uses bytes 10
      // and 11.
      gr.fillRect(mapX + (mapLabels[game.currentLevel << 1] & 0xff) - 2, mY + (mapLabels[(game.currentLevel << 1) + 1] & 0xff) - 2, 4, 4);
      gr.setColor(13434880);
      gr.drawRect(mapX + (mapLabels[game.currentLevel << 1] & 0xff) - 2, mY + (mapLabels[(game.currentLevel << 1) + 1] & 0xff) - 2, 4, 4);
    }

    gr.setClip(this.panelX, panelY, this.panelWidth, panelHeight);
    gr.setColor(7325695);
    gr.drawLine(panelX, mY, panelX + panelWidth, mY);
    gr.drawLine(panelX, mY + mapH, panelX + panelWidth, mY + mapH);

    // This leaves bitmapFont on, so later measureChar calls use the bitmap glyph widths.
    bitmapFont = true;
    updateMetrics();

    if (regionCount == 9)
    {
      caption = texts[84];
    }
    else
    {
      caption = texts[game.currentLevel + 23];
    }

    showText(gr, caption, this.panelX + this.panelWidth / 2, mY + mapH + panelHeight / 8, 0, true);
  }
}
