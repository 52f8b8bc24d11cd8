import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
	GameCanvas canvas;
	byte currentState = 102;
	byte previousState = 102;
	boolean paused;
	byte[] mapData;
	byte[] mapFlags;
	short[] tileValues;
	byte[] levelData;
	byte[] levelObjects;
	byte[] levelParams;
	boolean soundEnabled = true;
	boolean vibrationEnabled = true;
	boolean gameOver;
	String inputText = "";
	String separator = " ";
	byte textLine;
	Image bufferImage;
	Graphics bufferGraphics;
	Image backImage;
	Graphics backGraphics;
	Font boldFont = Font.getFont(64, 1, 0);
	Font smallBoldFont = Font.getFont(64, 1, 8);
	final StringBuffer textBuffer = new StringBuffer(300);
	String messageText;
	String[] texts = new String[98];
	byte textIndex;
	String priceText = "88.50 \u0440\u0443\u0431";
	byte[][] menuItems = {{20, 1, 4, 6}, {2, 0, 21}, {21, 22}, {14, 16, 17}, {23, 24, 25, 26, 27, 28},
			{7, 8, 9, 10, 4, 12, 13}, {0, 21}, {30, 31}};
	byte menuLevel = 1;
	final byte[][] menuSelections = {{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0}, {5, 3, 0, 2}, {0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0}, {0, 0}, {0, 0}};
	final boolean[][] cellFlags = new boolean[10][7];
	final int[][] cellValues = new int[10][7];
	final byte[][] menuDefaults = {{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0}, {4, 2, 0, 0}, {0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0}, {0, 0}};
	short scrollOffset;
	byte menuIndex;
	byte menuItemIndex;
	short[] spriteX;
	short[] spriteY;
	short[] spriteWidth;
	short[] spriteHeight;
	short[] spriteSpeedX;
	short[] spriteSpeedY;
	short[] spriteTimers;
	byte[] spriteTypes;
	byte[] spriteFrames;
	short viewX;
	short viewY;
	int frameCounter;
	int lastFrameTime;
	byte playerState;
	byte playerFrame;
	byte playerDirection;
	byte playerAction;
	short playerEnergy;
	int score;
	int highScore;
	int bonusScore;
	int levelTime;
	final int[] paletteColors = {7830905, 12830400, 10198933, 4606268, 2566181, 9144401, 14933918, 13092251, 5854509,
			3485720, 5791324, 3685434};
	final byte[] tileTopLeft = {0, 0, 2, 2, 2, 93, 94, 94, 1, 1, 92, 92, 3, 3, 4, 91};
	final byte[] tileTopRight = {0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
	final byte[] tileBottomLeft = {93, 0, 92, 2, 93, 93, 94, 1, 1, 92, 92, 3, 3, 90, 91, 91};
	final byte[] tileBottomRight = {0, 20, 2, 19, 19, 19, 20, 20, 1, 1, 18, 18, 3, 3, 17, 3};
	final byte[] tileGroups = {1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3};
	final byte[] moveCodes = {0, 1, 0, 0, 126, 2, 125};
	final byte[] moveFlags = {0, 1, 0, 0, 0, 0, 0};
	final byte[] moveCosts = {2, 1, 1, 1, 1, 0, 0};
	final byte[] moveLimits = {2, 1, 1, 127, 127, 127, 127};
	final byte[] moveDurations = {2, 10, 1, 10, 10, 1, 11};
	short cameraX;
	short cameraY;
	short cameraTargetX;
	short cameraTargetY;
	short cameraMinX;
	short cameraMaxX;
	byte bonusType;
	byte bonusFrame;
	byte bonusTimer;
	byte bonusCount;
	byte bonusSlot;
	boolean bonusVisible;
	int bonusX;
	int bonusY;
	byte effectType;
	byte effectFrame;
	byte effectStep;
	byte effectDelay;
	byte effectCount;
	short effectTime;
	byte[] shotTypes;
	byte[] shotFrames;
	byte[] shotDirections;
	byte[] shotOwners;
	short[] shotX;
	byte[] shotSpeeds;
	byte[] shotStates;
	byte[] shotDamage;
	short[] shotY;
	byte[] explosionFrames;
	short[] explosionX;
	byte[] explosionTypes;
	short[] explosionY;
	byte[] explosionDelays;
	final int[] fireColors = {16767237, 16776197, 16645261, 16748544, 15246336, 14483336};
	byte fireFrame;
	byte fireRate = 5;
	short[] particleX;
	short[] particleY;
	short[] particleSpeedX;
	short[] particleSpeedY;
	final int[] particleColors = {0, 0, 0, 0, 755585, 755585, 755585, 755585, 755585, 16508509, 16508509, 16508509};
	byte[] particleLife;
	byte[] particleTypes;
	byte[] particleSizes;
	byte[] particleFrames;
	short[] particleTimers;
	byte[] particleStates;
	int particleCount;
	int particleIndex = 0;
	int particleSeed = 0;
	short[][] pathPoints;
	byte pathLength;
	byte pathIndex;
	byte pathStep;
	String statusText;
	byte[] statusFlags;
	int statusX;
	int statusY;
	int statusWidth;
	int statusHeight;
	int waveNumber = 0;
	int levelNumber = 1;
	int killCount = 0;
	byte levelResult;
	boolean levelStarted;
	boolean levelFinished;
	boolean levelFailed = false;
	int pointerX;
	int pointerY;
	int pointerStartX;
	int pointerStartY;
	int dragX;
	int dragY;
	int dragTime;
	byte pointerState = 0;
	final byte[][] routeX = new byte[1][70];
	final byte[][] routeY = new byte[1][70];
	final int[] routeLengths = new int[1];
	final int[] routeIndices = new int[1];
	final int[] routeStartX = new int[1];
	final int[] routeStartY = new int[1];
	final int[] routeEndX = new int[1];
	final int[] routeEndY = new int[1];
	final int[] routeCosts = new int[1];
	final int[] routeTimers = new int[1];
	final byte[] routeStates = new byte[1];
	final boolean[] routeFound = new boolean[1];
	final boolean[] routeBlocked = new boolean[1];
	byte[] tileFlags;
	short mapWidth;
	short mapHeight;
	short mapPixelWidth;
	short mapPixelHeight;
	short[] mapTiles;
	short scrollX;
	short scrollY;
	short scrollMinX;
	short scrollMinY;
	short scrollMaxX;
	short scrollMaxY;
	short scrollSpeed;
	byte cursorX;
	byte cursorY;
	boolean cursorVisible = false;
	boolean cursorMoved;
	boolean cursorLocked = false;
	boolean selectionActive = false;
	int selectionX;
	int selectionY;
	int selectionWidth;
	int selectionHeight;
	int selectionTime;
	byte selectionIndex;
	byte[] unitCosts;
	byte[][] unitStats;
	byte[] itemPrices = {36, 54, 8, 6, 16, 14, 12, 12, 12, 31, 4, 3, 6, 7, 3};
	byte[] itemCounts = new byte[18];
	byte itemLimit = 5;
	byte[] itemIcons = {10, 11, 12, 0, 0, 0, 13, 14, 0, 0, 0, 0, 0, 0, 0, 0};
	byte difficulty = 0;
	final byte[] scriptDelayFactors = {14, 12, 10};
	final byte[] slotDelayFactors = {18, 14, 10};
	byte scriptIndex = 0;
	byte scriptPosition = 0;
	/**
	 * 2147000000 is a far-future time: a check of the form "time < canvas.currentTime" stays false
	 * until the clock passes it, so this value disables the entry without an extra flag.
	 */
	int nextScriptTime = 2147000000;
	byte[] slotStates = {0, 0, 0};
	byte[] slotScriptRunning = {0, 0, 0};
	byte nextSlot = 0;
	byte eventTickCounter = 0;
	byte[] slotScriptIds = {-1, -1, -1};
	byte[] slotModes = {0, 0, 0};
	byte[] slotColumns = {-1, -1, -1};
	byte[] slotRows = {-1, -1, -1};
	byte[] slotScriptSteps = {0, 0, 0};
	int[] slotScriptTimes = {2147000000, 2147000000, 2147000000};
	byte[] slotTargets = {-1, -1, -1};
	byte[] slotActionTypes = {0, 0, 0};
	byte[] slotActionSteps = {0, 0, 0};
	int[] slotActionTimes = {2147000000, 2147000000, 2147000000};
	int[] slotFireIntervals = {2147000000, 2147000000, 2147000000};
	int[] slotFireTimes = {2147000000, 2147000000, 2147000000};
	boolean[] slotFireForced = {false, false, false};
	byte[] objectStates;
	byte[] objectKinds;
	byte[] objectHealth;
	byte[] objectColumns;
	byte[] objectRows;
	byte[] objectDirections;
	byte[] objectFrames;
	int[] objectX;
	int[] objectY;
	byte[] objectSpeeds;
	byte[] objectTargets;
	byte[] objectDelays;
	byte[] objectSteps;
	byte[] objectOwners;
	byte[] objectFlags;
	byte[] waypointColumns = {10, 13, 5, 9, 14, 7, 11, 5, 17, 18, 18, 15, 3, 2, 2, 16, 3, 11, 4, 6, 19, 11, 9, 13, 5, 2,
			6, 6, 7, 15, 2, 4, 15, 7, 9, -1, -1, -2, -1, 4, 5, 13, 15, 21, 20, 20, 21, 16, 14, 6, 4, 4, 3, 9, 9, 12, 13,
			15, 7, 6};
	byte[] waypointRows = {10, 6, 10, 4, 12, 15, 15, 5, 8, 3, 13, 2, 16, 8, 3, 17, 4, 16, 17, 1, 10, 8, 12, 16, 17, 12,
			3, 7, 8, 5, 14, 17, 7, 3, 17, 3, 5, 13, 14, 20, 21, 21, 20, 13, 15, 4, 6, -1, -1, -2, -1, 8, 13, 8, 13, 8,
			12, 6, 3, 17};
	byte waypointIndex = 0;
	byte[] stageOrder = {0, 1, 3, 4, 5, 6, 7};
	byte[][] stageUnits = {{1}, {2, 0, 14, 1, 8, 7}, {2, 14, 8, 0, 1, 7}, {1}, {15, 11, 5, 17, 10},
			{27, 20, 19, 14, 8}, {5, 0, 13, 6, 7, 4}};
	byte[][] stageLayouts = {{36, 0, 37, 25, 22, 0}, {9, 50, 38, 9, 56, 28},
			{24, 69, 58, 7, 41, 75, 58, 59, 32, 34, 18, 40, 9, 42, 18, 15, 40, 13, 34, 10, 8, 17, 8, 31, 3, 65},
			{65, 42, 99, 44, 100, 6}, {62, 73}, {47, 25, 88, 20, 69, 105}};
	byte[][] stageSizes = {{9, 23}, {9, 52}, {5, 65}, {10, 7}, {10, 24}, {63, 111}};
	byte[][] stageTools = {{1, 5, 6, 2, 4}, {1, 5, 6, 2, 3, 4}, {1, 5, 6, 2, 3, 4, 7}};
	byte[][] stageExtras = {new byte[0], {2, 3}, {2, 3, 5}};
	boolean eventRunning = false;
	boolean effectRunning = false;
	byte eventParam;
	byte effectParam;
	boolean eventFinished = false;
	boolean effectFinished = false;
	byte[][] scriptHeaders = new byte[18][4];
	final byte[][] scriptTargets = new byte[18][];
	final byte[][] scripts = new byte[18][];
	final byte[][] slotScripts = new byte[2][];
	byte actionTypeBase;
	byte actionTypeRange;
	final byte[][] patternData = new byte[9][];
	byte[][] columnOrder = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
	byte[][] rowOrder = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
	final byte[][] neighbourDx = {{0, 1, 1, 1, 0, -1, -1, -1}, {0, -1, -1, -1, 0, 1, 1, 1}};
	final byte[][] neighbourDy = {{-1, -1, 0, 1, 1, 1, 0, -1}, {-1, -1, 0, 1, 1, 1, 0, 1}};
	final byte[][] neighbourBits = {{1, 2, 4, 8, 16, 32, 64, -128}, {1, -128, 64, 32, 16, 8, 4, 2}};
	final byte[][] neighbourMasks = new byte[6][];
	int loopIndex;
	int loopLimit;
	int loopStep;
	int commandOffset;
	int commandCount;
	int actionRange;
	int targetX;
	int targetY;
	int targetDistance;
	int targetAngle;
	byte commandCode;
	byte commandArg;
	byte commandDelay;
	byte commandFlag;
	byte updateParity;
	byte loopStart = -1;
	int deltaX;
	int deltaY;
	int distance;
	int minDistance;
	int bestIndex;
	int bestDistance;
	int stepX;
	int stepY;
	int stepCount;
	boolean[] laneBlocked = {false, false, false};
	int laneX;
	int laneY;
	byte[] laneCounts = {0, 0, 0};
	byte[] laneLimits = {0, 0, 0};
	final byte[][] lanePatterns = {{0, 2, 1, 2}, {0, 1, 1, 2, 2, 1}, {1, 4}, {3, 2, 4, 2}, {3, 3, 4, 1},
			{2, 3, 3, 1, 4, 1}, {1, 1, 2, 1, 3, 2}, {0, 1, 3, 1, 4, 2}, {0, 3, 3, 2}};
	byte spawnColumn;
	byte spawnRow;
	byte spawnSlot;
	byte spawnArg;
	byte spawnKind;
	byte spawnDirection;
	byte spawnSpeed;
	byte spawnHealth;
	byte spawnDelay;
	byte spawnFrame;
	byte spawnOwner;
	boolean spawnPending = false;
	byte hitIndex;
	int hitDistance;
	boolean objectUpdatePrepared;
	byte hitType;
	int hitDamage;
	boolean objectHit;
	byte searchSlot;
	byte searchStep;
	byte searchResult;
	byte searchAction;
	int searchDistance;
	boolean searchInitial;
	boolean scriptToggle = true;
	byte checkColumn;
	byte checkRow;
	byte checkDirection;
	byte checkStep;
	byte checkResult;
	int lookupCode;
	int foundRow;
	int foundColumn;
	boolean lookupFound;
	byte drawColumn;
	byte drawRow;
	byte drawFrame;
	byte drawType;
	byte drawFlags;
	byte drawDirection;
	byte drawLayer;
	byte drawOffset;
	byte drawStep;
	byte delayScale;
	int delayTime;
	int delayRemainder;
	byte menuCursor;
	byte menuTop;
	byte menuCount;
	byte menuVisible;
	byte dialogType;
	byte dialogPage;
	byte dialogLines;
	byte dialogChoice;
	byte keyCode;
	byte keyRepeat;
	byte keyDelay;
	byte keyState;
	byte[] keyBuffer;
	short clipX;
	short clipY;
	short clipWidth;
	short clipHeight;
	int animationTime;
	byte animationFrame;
	byte animationType;
	byte animationStep = 0;
	byte animationLoop = 0;
	int timerStart;
	int timerEnd;
	int timerValue;
	int timerLimit;
	int timerStep;
	boolean timerRunning;
	byte blinkCounter = 0;
	byte blinkState = 0;
	short barX;
	short barY;
	short barWidth;
	short barHeight;
	short barValue;
	int shakeX = 0;
	int shakeY = 0;
	byte shakeTime;
	int moneyDisplay = 0;
	int money = 0;
	int moneyTarget = 0;
	int moneySpent = 0;
	int moneyEarned = 0;
	int moneyBonus = 0;
	int infoX;
	int infoY;
	int infoWidth;
	int infoHeight;
	short infoValue;
	byte infoType;
	byte infoPage = 0;
	byte infoPageCount = 7;
	byte infoLine = 0;
	byte infoLineCount;
	int loadStep;
	int loadTotal;
	int loadProgress;
	int loadTime;
	long startTime;
	long pauseTime;
	long elapsedTime;
	int fpsCounter;
	int fpsValue;
	int frameDelay;
	int frameStart;
	byte soundId;
	byte soundLoops;
	byte currentSound = -1;
	int soundTime = 0;
	int soundLength = 0;
	byte musicId;
	byte musicVolume;
	byte musicState;
	boolean musicPlaying;
	byte tutorialStep;
	byte tutorialPage;
	byte tutorialArrow;
	byte tutorialX;
	byte tutorialY;
	byte tutorialDelay;
	byte tutorialState;
	byte hintIndex = 0;
	byte hintType;
	byte hintX;
	byte hintY;
	int hintTime;
	int hintDuration;
	int recordScore = 0;
	int recordLevel = 0;
	int recordTime = 0;
	int recordKills = 0;
	byte achievementIndex;
	byte achievementCount;
	int achievementFlags;
	int achievementTime;
	byte rankIndex;
	byte rankLevel;
	int rankPoints;
	int rankTarget;
	int totalScore = 0;
	int totalKills = 0;
	int totalTime = 0;
	byte statIndex;
	int statValue;
	int statMax;
	int statBar;
	byte confirmType;
	byte confirmChoice;
	short confirmTimer;
	int popupX;
	int popupY;
	byte popupType;
	byte popupFrame;
	int popupWidth;
	int popupHeight;
	byte inputPosition = 0;
	byte inputLength;
	byte inputMode;
	char inputChar;
	byte inputKey;
	byte inputRepeat;
	int textX;
	int textY;
	int textWidth;
	int textHeight;
	int textLineHeight;
	int textScroll;
	int textScrollMax;
	boolean textWrapped;
	int textColor = 0;
	int shadowColor = 6710886;
	int textAlign;
	// character codes of accented letters, grouped by accent kind
	short[][] accentCodes = {{193, 225, 201, 233, 205, 237, 211, 243, 218, 250, 262, 263, 323, 324, 346, 347, 377, 378,
			0, 0, 0, 0, 0, 0}, {192, 224, 200, 232, 204, 236, 210, 242, 217, 249, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0}, {196, 228, 203, 235, 207, 239, 214, 246, 220, 252, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{258, 259, 276, 277, 300, 301, 334, 335, 364, 365, 268, 269, 327, 328, 352, 353, 381, 382, 344, 345, 374,
			375, 356, 357}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
	char[] accentBaseChars = {'A', 'a', 'E', 'e', 'I', 'i', 'O', 'o', 'U', 'u'};

	/**
	 * The steps run in this order every call. Any exception skips the remaining steps for this
	 * call only; state changed before the throw is kept.
	 */
	final void update() {
		try {
			updateTimedEvents();
			runMainScript();
			updateSlots();
			updateFiring();
			updateObjects();
			return;
		} catch (Exception exception) {
			return;
		}
	}

	// timed events are only advanced on every fifth tick
	final void updateTimedEvents() {
		// The counter cycles 0..4, and events and effects advance only when it is 0, which is once
		// every five calls.
		if (eventTickCounter == 0) {
			if (eventRunning) {
				updateEvent();
			}
			if (effectRunning) {
				updateEffect();
			}
		}
		eventTickCounter++;
		if (eventTickCounter >= 5) {
			eventTickCounter = 0;
		}
	}

	// script entries are triples: command, argument, delay
	final void runMainScript() {
		// The comparison is strict, so a command fires only after its time has passed, not on the
		// same tick.
		if (nextScriptTime < canvas.currentTime) {
			// Entries are whole triples; a trailing partial triple is never read. scriptPosition
			// is a byte, so a script holds at most 127 commands.
			commandCount = scripts[scriptIndex].length / 3;
			if (scriptPosition < commandCount) {
				commandOffset = scriptPosition * 3;
				commandCode = scripts[scriptIndex][commandOffset];
				commandArg = scripts[scriptIndex][commandOffset + 1];
				commandDelay = scripts[scriptIndex][commandOffset + 2];
				// Every handler tests its own codes, so a command matches at most one branch.
				// Unknown codes do nothing, but their delay still applies.
				handleToggleCommands();
				handleSlotActionCommands();
				handleSlotFireCommands();
				handleControlCommands();
				delayScale = 20;
				// The delay grows with the factor for the difficulty, so difficulty must be 0..2.
				// For example, a delay of 5 at difficulty 0 gives 5 * 14 = 70 before adjustDelay
				// scales it with delayScale 20.
				delayTime = commandDelay * scriptDelayFactors[difficulty];
				adjustDelay();
				nextScriptTime = canvas.currentTime + delayTime;
				scriptPosition++;
				// Once command 10 has set loopStart, reaching the end restarts at that position,
				// which re-runs command 10 and sets the same loopStart again. Without it the
				// script stops for good, because scriptPosition stays at commandCount.
				if (scriptPosition >= commandCount && loopStart != -1) {
					scriptPosition = loopStart;
				}
			}
		}
	}

	final void handleToggleCommands() {
		if (commandCode == 1) {
			scriptToggle = true;
			applyScriptToggle();
		}
		if (commandCode == 2) {
			scriptToggle = false;
			applyScriptToggle();
		}
	}

	final void handleSlotActionCommands() {
		if (commandCode == 3) {
			// commandArg is used directly as a slot index here and must be 0..2.
			slotActionTimes[commandArg] = 0;
			slotActionSteps[commandArg] = 0;
			actionTypeBase = 0;
			actionTypeRange = 3;
			// Masking to 0..15 and taking the value modulo 3 gives 0..2. Values 0..15 give 0 six
			// times and 1 or 2 five times each, so the base type comes up slightly more often.
			slotActionTypes[commandArg] = (byte) (actionTypeBase + (canvas.random.nextInt() & 0xf) % actionTypeRange);
		}
		if (commandCode == 4) {
			slotActionTimes[commandArg] = 0;
			slotActionSteps[commandArg] = 0;
			actionTypeBase = 3;
			actionTypeRange = 3;
			slotActionTypes[commandArg] = (byte) (actionTypeBase + (canvas.random.nextInt() & 0xf) % actionTypeRange);
		}
		if (commandCode == 5) {
			slotActionTimes[commandArg] = 0;
			slotActionSteps[commandArg] = 0;
			actionTypeBase = 6;
			actionTypeRange = 3;
			slotActionTypes[commandArg] = (byte) (actionTypeBase + (canvas.random.nextInt() & 0xf) % actionTypeRange);
		}
		if (commandCode == 6) {
			// Command 6 picks a type but leaves the action time at the far-future value, so the
			// slot action does not run until another command resets it.
			slotActionTimes[commandArg] = 2147000000;
			slotActionSteps[commandArg] = 0;
			actionTypeBase = 6;
			actionTypeRange = 3;
			slotActionTypes[commandArg] = (byte) (actionTypeBase + (canvas.random.nextInt() & 0xf) % actionTypeRange);
		}
	}

	final void handleSlotFireCommands() {
		if (commandCode == 7) {
			slotFireTimes[commandArg] = 0;
			slotFireIntervals[commandArg] = 60;
		}
		if (commandCode == 8) {
			slotFireTimes[commandArg] = 0;
			slotFireIntervals[commandArg] = 110;
		}
		if (commandCode == 9) {
			slotFireTimes[commandArg] = 2147000000;
			slotFireIntervals[commandArg] = 60;
		}
		if (commandCode == 11) {
			// Command 11 ignores its argument and forces firing on slots in turn: 0, 1, 2, then
			// back to 0.
			slotFireTimes[nextSlot] = 0;
			slotFireForced[nextSlot] = true;
			nextSlot++;
			if (nextSlot >= 3) {
				nextSlot = 0;
			}
		}
	}

	final void handleControlCommands() {
		if (commandCode == 10) {
			// The loop point is this command's own position, because scriptPosition has not been
			// incremented yet.
			loopStart = scriptPosition;
		}
		if (commandCode == 20) {
			startAction((byte) 20, commandArg);
		}
		if (commandCode == 21) {
			startAction((byte) 21, commandArg);
		}
		if (commandCode == 12) {
			effectParam = commandArg;
			effectRunning = true;
		}
		if (commandCode == 13) {
			eventParam = commandArg;
			eventRunning = true;
		}
		// Codes of 32 and above are looked up as spawn positions. Nothing is spawned when the
		// lookup fails, and nextSlot is not advanced here.
		if (commandCode >= 32) {
			lookupCode = commandCode;
			lookupSpawn();
			if (lookupFound) {
				spawnColumn = (byte) foundColumn;
				spawnRow = (byte) foundRow;
				spawnSlot = nextSlot;
				spawnKind = 1;
				spawnArg = commandArg;
				spawnObject();
			}
		}
	}

	final void updateSlots() {
		loopIndex = 0;
		while (loopIndex < 3) {
			// A script id of -1 marks an empty slot; it gets neither script nor action updates.
			if (slotScriptIds[loopIndex] != -1) {
				if (slotScriptTimes[loopIndex] < canvas.currentTime) {
					// runSlotScript and runSlotAction read loopIndex as the current slot, so it
					// must still hold this slot's index when they are called.
					runSlotScript();
				}
				if (slotActionTimes[loopIndex] < canvas.currentTime) {
					runSlotAction();
				}
			}
			loopIndex++;
		}
	}

	// each call handles every second object, alternating between even and odd ones
	final void updateObjects() {
		// The parity flips before the early return below, so the even/odd alternation advances
		// even on calls that update nothing. With 10 objects, each one is updated every second
		// call.
		objectUpdatePrepared = false;
		objectHit = false;
		if (updateParity == 0) {
			updateParity = 1;
		} else {
			updateParity = 0;
		}
		if (canvas.resources[5] <= 0) {
			if (canvas.resources[4] <= 0) {
				return;
			}
		}
		loopIndex = updateParity;
		while (loopIndex < 10) {
			if (objectStates[loopIndex] > 0) {
				// The preparation runs at most once per call, and only when at least one object is
				// active.
				if (!objectUpdatePrepared) {
					prepareObjectUpdate();
				}
				if (objectStates[loopIndex] == 1) {
					updateStateOneObject();
				}
				// A health of 0 clears the state after the state-1 update but before the state 2
				// and 3 checks, so a killed object skips them in this call. Each check reads the
				// state afresh, so a change made by an earlier update is handled in the same pass.
				if (objectHealth[loopIndex] == 0) {
					objectStates[loopIndex] = 0;
				}
				if (objectStates[loopIndex] == 2) {
					updateStateTwoObject();
				}
				if (objectStates[loopIndex] == 3) {
					updateStateThreeObject();
				}
			}
			loopIndex += 2;
		}
	}

	final void runSlotScript() {
		searchSlot = (byte) loopIndex;
		searchAction = GameCanvas.actionIds[0];
		searchInitial = true;
		search();
		// If the first search finds nothing and the slot mode is not 1, the script is parked with
		// the far-future time and no command is read.
		if (searchResult == -1 && slotModes[loopIndex] != 1) {
			slotScriptTimes[loopIndex] = 2147000000;
			return;
		}
		commandCount = slotScripts[slotScriptIds[loopIndex]].length / 3;
		do {
			commandOffset = slotScriptSteps[loopIndex] * 3;
			commandCode = slotScripts[slotScriptIds[loopIndex]][commandOffset];
			commandArg = slotScripts[slotScriptIds[loopIndex]][commandOffset + 1];
			commandDelay = slotScripts[slotScriptIds[loopIndex]][commandOffset + 2];
			// Two action ids use the shorter range of 25; every other action uses 35.
			if (commandArg != GameCanvas.actionIds[5] && commandArg != GameCanvas.actionIds[6]) {
				actionRange = 35;
			} else {
				actionRange = 25;
			}
			// Grid cells are 20 pixels: column 3 gives 60. A column of -1 gives -20.
			targetX = 20 * slotColumns[loopIndex];
			targetY = 20 * slotRows[loopIndex];
			searchSlot = (byte) loopIndex;
			searchStep = slotScriptSteps[loopIndex];
			searchAction = commandArg;
			searchInitial = false;
			search();
			applySlotCommand();
			// On a failed search the step is not advanced, so the same command is tried again on
			// the next run, and the do-while loop ends.
			if (searchResult == -1) {
				handleSlotCommandFailure();
			} else {
				slotScriptSteps[loopIndex]++;
			}
			delayScale = 20;
			delayTime = commandDelay * slotDelayFactors[difficulty];
			adjustDelay();
			slotScriptTimes[loopIndex] = canvas.currentTime + delayTime;
			// Running past the last command resets the step to 0 and marks the script as not
			// running. The step of 0 also ends the do-while loop.
			if (slotScriptSteps[loopIndex] >= commandCount) {
				slotScriptSteps[loopIndex] = 0;
				slotScriptRunning[loopIndex] = 0;
			}
		} while (searchResult != -1 && slotScriptSteps[loopIndex] != 0);
	}
}
