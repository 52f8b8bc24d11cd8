import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Map canvas. Cells are 22 by 11 pixels, so map drawing adds 22 * column and 11 * row to
 * mapAreaX/mapAreaY. All map drawing subtracts offsetX or offsetY once the cursor passes
 * viewLeft or viewTop, so new drawing code must do the same to stay aligned.
 *
 * Slots 0 to 2 of the path arrays take turns as the active path and the two detour scratch slots.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    boolean running = false;
    // Home URL
    String homeUrl = "http://portal.example";
    /**
     * Owning MIDlet; its display shows this canvas, and quit ends the application through its
     * notifyDestroyed.
     */
    ArtOfWar midlet;
    // Exists from construction on: startGame has GameConfig and GameSetup fill it.
    GameData gameData = new GameData();
    /**
     * Helper created in startGame before the thread starts; it holds texts, messages and panel
     * drawing, loads and saves, and removes units and buildings for the code here.
     */
    GameScreen2 game;
    /**
     * Set by pauseGame and cleared by resumeGame; while it is set, the inner loop of run spins on
     * Thread.yield and renderFrame paints nothing.
     */
    boolean paused = false;
    /**
     * Keeps the outer loop of run alive across levels; in this class only quit clears it.
     */
    boolean sessionRunning;
    /**
     * Keeps the per-frame inner loop of run alive; handleTransition clears it when a level ends
     * and sets it again when the next or retried level loads.
     */
    boolean levelRunning;
    /**
     * Counts frames of the inner loop; tickFrame adds income every 15 frames and building repair
     * every 50 from it, and idle units wait until it reaches their lastUpdate value.
     */
    int frameCount = 0;
    /**
     * A building under construction gains build progress only on frames where this is 0, that is
     * once every ten frames.
     */
    int frameIndex = 0;  // frame counter modulo 10
    int keyState = 0;
    /**
     * frameCount modulo 15; income is added when it is 0.
     */
    int incomePhase = 0;
    boolean unlockAllLevels = false;
    /**
     * Last game action decoded from a key code; keyPressed and keyReleased both write it, so a
     * release overwrites the value of the press.
     */
    int gameAction;
    /**
     * Direction flags set by keyPressed and read by moveCursor on each tick; keyReleased clears
     * them only while busy2 is false and cursorActive is true.
     */
    boolean upHeld = false;
    boolean downHeld = false;
    boolean leftHeld = false;
    boolean rightHeld = false;
    /**
     * One-shot flag: keyPressed sets it on FIRE and tick consumes it by calling interactWithTile.
     */
    boolean firePressed = false;
    /**
     * One-shot flag from the 0 key; updateState consumes it to drop the selection, and
     * updateTimers sets it to leave placement mode.
     */
    boolean zeroKeyPressed = false;
    /**
     * Number of the last group key pressed (1, 3, 7 or 9); it indexes groups directly, so rows 1,
     * 3, 7 and 9 hold the stored groups.
     */
    byte groupKey;
    /**
     * Set by the left soft key or the star key and consumed by updateState, which opens the map
     * overview.
     */
    boolean leftSoftPressed = false;
    /**
     * Set by the right soft key or the pound key; updateState redraws through runGameLoop(5, 5),
     * and updateTimers uses it first to leave placement mode.
     */
    boolean rightSoftPressed = false;
    boolean attackMode = false;
    /**
     * True while a group key is down; updateTimers counts groupKeyTicks while it is set, and its
     * release decides between recall in selectGroup and store in switchActiveGroup.
     */
    boolean groupKeyHeld = false;
    /**
     * Ticks a group key has been held: 1 to 4 at release recalls the group, 5 or more while still
     * held stores the selection, and updateTimers resets it above 10.
     */
    int groupKeyTicks;
    /**
     * Reset by every key event and raised by tick. tick skips moveCursor when it is 1, so after a
     * press the cursor moves once, pauses one tick and then moves every tick while the key stays
     * held.
     */
    byte idleTicks = 0;
    boolean cursorActive = false;
    /**
     * True from a FIRE press until its release; updateLongPress counts holdFrames while it is set,
     * and finishAreaSelection treats it being set again as closing a running area selection.
     */
    boolean fireHeld = false;
    /**
     * True while an area selection is being dragged; drawSelection draws its box and
     * updateCursorMarkers shows overlay marker 8.
     */
    boolean areaSelecting = false;
    /**
     * Ticks fire has been held; above 5 over a cell that is not an own building it starts an area
     * selection.
     */
    int holdFrames;
    /**
     * Map cell where the area selection started; together with the cursor it spans the selection
     * box.
     */
    int areaAnchorX = 0;
    int areaAnchorY = 0;
    /**
     * Ticks since the last FIRE press, stopping at 6; keyReleased counts a release while it is
     * below 5 as a tap.
     */
    byte fireHoldTicks;
    /**
     * Set by keyReleased for a short FIRE press; tick consumes it by calling selectTarget.
     */
    boolean fireTapped = false;
    /**
     * Music volume given to the player; 0 means off. startGame2 sets 2 when nothing was loaded or
     * when music is accepted with volume 0.
     */
    byte musicVolume;
    /**
     * Level passed to MidiPlayer.setLevel each time music starts.
     */
    int fadeLevel = 127;
    MidiPlayer midiPlayer;  // object responsible for playing music
    /**
     * Milliseconds waitFrame sleeps to fill the frame budget.
     */
    int sleepMillis;
    long renderTime;
    long frameDelta;
    /**
     * Byte loop counter shared by updateState and tickFrame.
     */
    byte loopByte;
    /**
     * Number of the level being played; handleTransition raises it after a win and loads that
     * level while it is 5 or less.
     */
    byte currentLevel = 0;
    byte highestLevel = 0;
    byte scrollSpeed = 2;
    /**
     * Target frame length in milliseconds for waitFrame. It is computed once at construction from
     * scrollSpeed 2, giving 100, so a later change to scrollSpeed does not alter it.
     */
    int frameBudget = scrollSpeed * 50;
    boolean loaded = false;
    byte chosenDifficulty;
    /**
     * Picks what drawCurrentScreen paints: 0 the map scene, 1 the panel of game, 2 the map
     * overview, 4 the splash image (after which it becomes 5), and 5 the loading bar.
     */
    byte gameState;
    /**
     * Screen rectangle of the play area; drawBackground clears it and the header image is drawn at
     * its top-left.
     */
    short playLeft;
    short playTop;
    short playWidth;
    short playHeight;
    /**
     * Screen rectangle of the map view; sprites whose box misses it are culled, and the back image
     * is drawn just below it.
     */
    short mapAreaX;
    short mapAreaY;
    short mapAreaWidth;
    short mapAreaHeight;
    /**
     * Side of the unit being updated, 0 for ids 1..50 and 1 for 51..100; loadUnitState switches it
     * at ids 1 and 51, and target scans look at side 1 - side.
     */
    byte side = 2;
    /**
     * Side 0 economy: entries 0 and 1 are the two resources, capped at 9999 and spent on training
     * and building; 2 and 3 are their income rates, each worth 2 per 15 frames; 4 is checked
     * against the cap of 50 units; 5 counts finished buildings. enemyStats has the same layout for
     * side 1.
     */
    short[] playerStats = { 0, 0, 0, 0, 0, 0 };
    short[] enemyStats = { 0, 0, 0, 0, 0, 0 };
    /**
     * Per-side statistics: column 1 rises when the other side loses a unit, column 2 when a
     * building is finished, and columns 4 and 5 add up the income received.
     */
    int[][] statCounts = new int[2][6];
    /**
     * When set, trainUnit reserves a unit slot without charging resources.
     */
    boolean freeBuild = false;
    /**
     * 可见区域左上角在地图上的列
     */
    short originX;
    /**
     * 可见区域左上角在地图上的行
     */
    short originY;
    /**
     * Origin the tile buffer was last drawn for; -1 in drawnOriginX makes drawScrollTiles choose a
     * full repaint.
     */
    short drawnOriginX;
    short drawnOriginY;
    /**
     * Two off-screen tile images and their graphics; tileBufferIndex names the one shown, and
     * scrolling copies the other one into it shifted by whole cells.
     */
    Image[] bitmaps = new Image[2];
    Graphics[] buffers = new Graphics[2];
    byte tileBufferIndex = 0;
    byte prevTileBufferIndex = 1;
    // map width and height in 20-tile blocks, set by loadLevel
    byte mapBlocksX;
    byte mapBlocksY;
    /**
     * Map size in cells; cursor movement, tile drawing and path probing stop at these bounds.
     */
    short mapWidth = 120;
    short mapHeight = 120;
    /**
     * 可见区域宽度（格数）
     */
    byte gridWidth;
    /**
     * 可见区域高度（格数）
     */
    byte gridHeight;
    /**
     * Extra columns drawLayers visits on each side of the view, so buildings whose anchor lies
     * just off-screen still draw the part that reaches in.
     */
    byte gridSize = 3;
    /**
     * Extra rows drawLayers visits above and below the view, for the same reason as gridSize.
     */
    byte stepDelay = 3;
    /**
     * Pixel shift subtracted from all map drawing once markerX passes viewLeft (offsetY once
     * markerY passes viewTop).
     */
    short offsetX;
    short offsetY;
    /**
     * Per-cell overlay tile ids; drawTiles draws the low 8 bits over the ground tile when canDrag
     * is set.
     */
    byte[][] mapTiles;
    /**
     * Per-cell object ids: on a building cell a positive value picks the frame drawTile draws, and
     * placement and hover checks look for the values 19, 20, 35 and 36.
     */
    byte[][] costGrid;
    /**
     * Indexed [row][column] in map coordinates. 0 is empty, 1..50 side 0 units, 51..100 side 1
     * units, -1..-100 building indices, and -101 is handled separately.
     *
     * 每格所占单位编号（负数为建筑）
     */
    // Indexed [y][x]; path cells ahead of an obstacle are marked with values <= -102
    byte[][] cells;
    /**
     * Sprite sheets indexed through imageIndex, iconIds and iconTable and by fixed numbers from 53
     * to 64; drawImageRegion skips a null entry.
     */
    Image[] sprites;
    /**
     * Random number generator. Its fixed seed 1 makes every run, the spark jitter among it, repeat
     * the same sequence.
     */
    Random random = new Random(1L);
    /**
     * When both this and canFire are false, drawBackground fills the map with one colour and draws
     * no tiles; canDrag also gates the mapTiles overlay.
     */
    boolean canDrag;
    boolean canFire;
    /**
     * Input mode: 0 nothing selected, 1 training panel, 2 building panel, 3 units selected, 4
     * placing a building. updateState routes each frame by it.
     */
    byte currentState = 0;
    byte state;
    /**
     * Compared with currentState in drawScene; when they differ, the body is redrawn.
     */
    byte previousState = state;
    /**
     * Unit id selected on its own; orders go to it when activeGroup is 0.
     */
    byte selectedUnit;
    /**
     * Row of groups that is selected: 0 for a single unit, 4 for an area selection, or the row of
     * a number key.
     */
    byte activeGroup;
    /**
     * Destination group row while switchActiveGroup stores a selection.
     */
    byte dirIndex;
    /**
     * Building slot whose panel is open in states 1 and 2, or the building kind being placed in
     * state 4.
     */
    byte selectedIndex;
    /**
     * Cursor cell relative to originX and originY, so the map cell under it is (originX + markerX,
     * originY + markerY).
     */
    short markerX;
    short markerY;
    /**
     * viewLeft and viewTop are the cursor column and row at which moveCursor starts scrolling
     * instead of moving the cursor. viewRight, viewBottom, viewWidth and viewHeight hold the area
     * selection box in map cells, stored one cell before its left and top edges.
     */
    int viewLeft;
    int viewTop;
    int viewRight;
    int viewBottom;
    int viewWidth;
    int viewHeight;
    /**
     * Index into the marker tables for the cursor image and for a second overlay image; 10 draws
     * nothing.
     */
    byte cursorMarker;
    byte overlayMarker;
    /**
     * Cycles 0, 1, 2 each tick so the cursor marker steps through three frames.
     */
    byte markerCycle = 0;
    /**
     * Nine marker frames in sprite 61: width, height, source x and y, and draw offset inside the
     * cell. Frames 0 to 2 and 3 to 5 are the two three-step cursor sequences; 6 to 8 are single
     * images.
     */
    final byte[] markerWidths = {
    22, 20, 18, 22,
    20, 18, 17, 5,
    5};
    final byte[] markerHeights = {
    11, 9, 7, 11,
    9, 7, 9, 7,
    5};
    final byte[] markerSrcX = {
    0, 0, 42, 22,
    22, 60, 44, 61,
    66};
    final byte[] markerSrcY = {
    0, 11, 13, 0,
    11, 13, 0, 0,
    0};
    final byte[] markerOffsetX = {
    0, 1, 2, 0,
    1, 2, 2, 10,
    22};
    final byte[] markerOffsetY = {0, 1, 2, 0, 1, 2, 1, 4, 11};
    /**
     * Source row shift for the target arrows; updateHighlight copies it into baseFrame for unit
     * and building targets and uses 0 for ground.
     */
    byte baseLevel;
    /**
     * Source positions of the four target arrows in sprite 64, matching arrowWidths and
     * arrowHeights.
     */
    byte[] arrowSrcX;
    byte[] arrowSrcY;
    final byte[] arrowWidths = {3, 3, 5, 5};
    final byte[] arrowHeights = {5, 5, 3, 3};
    /**
     * Placement of the four arrows around the target cell; the Scale entries multiply arrowStep,
     * so the first two arrows close in horizontally and the last two vertically.
     */
    final byte[] effectDx = {24, -6, 8, 8};
    final byte[] effectDy = {3, 3, 13, -5};
    final byte[] effectDxScale = {-2, 2, 0, 0};
    final byte[] effectDyScale = {0, 0, -1, 1};
    byte baseFrame = baseLevel;
    /**
     * 0 to 5 while the arrows show; updateHighlight advances it each tick.
     */
    byte arrowStep;
    /**
     * Map cell the arrows mark, or -1 after they finish.
     */
    int arrowTargetX;
    int arrowTargetY;
    /**
     * Set when an order is given; updateHighlight clears it after six ticks.
     */
    boolean arrowsShown;
    /**
     * Target unit whose cell and step offset the arrows follow, or 0 to stay on arrowTargetX and
     * arrowTargetY.
     */
    byte arrowTargetUnit;
    static final byte[] rowOrder = {
            0, 1, 2, 3, 5, 4, 12
    };
    static final byte[] colOrder = {
            6, 7, 8, 9, 11, 10, 13
    };
    /**
     * Id 1..100 handled by updateUnits; it indexes both the unit arrays and the building arrays in
     * one pass.
     */
    byte unitIndex;
    /**
     * Unit type of the current unit, loaded per unit and again in runTurn; it indexes the per-type
     * tables.
     */
    byte actionResult;
    /**
     * Dying age at which the left burst starts in drawSingleUnit.
     */
    byte maxSteps = 2;
    /**
     * Dying age at which the right burst starts; below it the unit's last frame is still drawn.
     */
    byte endState = 3;
    byte cellKind;
    /**
     * 单位类型
     */
    // Serial of each unit, set when it is placed.
    byte[] unitSerial;
    /**
     * Per-unit type index into the per-type tables; types 0, 1, 6 and 7 are drawn as three-part
     * units.
     */
    byte[] unitTypes;
    byte[] maxHp;
    byte[] unitX;
    byte[] unitY;
    /**
     * Cell a step moves into; moveUnit fills it when the step starts and copies it into unitX and
     * unitY halfway through.
     */
    byte[] nextX;  // next col
    byte[] nextY;  // next row
    /**
     * Pixel offset within the current step, taken from spreadOffsets and spreadTable times the
     * step direction.
     */
    byte[] unitOffsetX;
    byte[] unitOffsetY;
    /**
     * Facing direction 0..7 of each unit; it also picks the frame column of its sprite.
     */
    byte[] actionFrames;
    /**
     * Row of spreadOffsets and spreadTable used for the current step; longer rows make slower
     * steps.
     */
    byte[] pathIndex;
    /**
     * Frame counter within the current step; moveUnit acts when it is 1, at the middle of the row
     * and at its end.
     */
    byte[] animLengths;
    /**
     * Position in frameSeq for three-part units; drawUnit advances it while the unit is stepping.
     */
    byte[] frameIdx;
    /**
     * Group row a unit belongs to, or 0.
     */
    byte[] linkedIds;
    /**
     * Id of the last enemy that hit the unit; runTurn turns it into an attack order and clears it.
     */
    byte[] attackTimer;
    /**
     * 生命值数组: per-unit hp, above 0 alive and -1 dying. One slot per unit id 1..100, the ids that map
     * cells hold; ids up to 50 are team 0 and higher ids team 1. Sized 102 so that ids up to 101
     * can index it; the loop never uses entries 0 and 101.
     */
    byte[] unitHealth = new byte[102];
    /**
     * Frames since the unit started dying (health -1); expireUnit removes it at 25.
     */
    byte[] age = new byte[102];
    /**
     * Three 5-bit groups per unit, one for each part of a three-part unit.
     *
     * 三个 5 位部件状态打包：<br>
     * bits 0-4, bits 5-9, bits 10-14
     */
    short[] packedPalette = new short[102];
    /**
     * 20 by 20 block a unit is listed in within blockUnits; moveUnit updates it after each step.
     */
    byte[] cellX = new byte[102];
    byte[] cellY = new byte[102];
    /**
     * Step state: 0 idle, 1 waiting to start the next path step, 2 in the middle of a step.
     */
    byte[] tileFlags = new byte[102];
    /**
     * 1 while the unit has an attack in flight; spawnUnit sets it and updateProjectile clears it.
     */
    byte[] inUse;
    /**
     * Map cell an attack starts from (x in costBuffer, y in colsA).
     */
    byte[] costBuffer;
    byte[] colsA;
    /**
     * Per-step travel of an attack in tenths, signed by direction.
     */
    short[] spriteXs;
    short[] spriteYs;
    /**
     * Sign of an attack's travel: 1 or -1 along x (colsB) and along y (atkBuffer).
     */
    byte[] colsB;
    byte[] atkBuffer;
    /**
     * Pixel position of a projectile inside its current cell.
     */
    short[] frameX;
    short[] frameY;
    /**
     * Step count of the unit's current attack; 0 means it has not started.
     */
    byte[] flagBuffer;
    /**
     * Direction of the unit's current attack; it picks effect frames and the spark offset.
     */
    byte[] levelBuffer;
    /**
     * Target cell of the current attack (x in resultBuffer, y in objectIds).
     */
    byte[] resultBuffer;
    byte[] objectIds;
    /**
     * Hit effect phase: -3 before impact, -1 when the hit lands, then the effect frame counting
     * up, and -2 once it has finished.
     */
    byte[] actionParams;
    /**
     * Per-unit path: pathLength points in unitPathX and unitPathY, with pathStep the next one to
     * walk to. exchangePath swaps these arrays with the candidate buffers.
     */
    byte[] pathLength;
    byte[][] unitPathX;
    byte[][] unitPathY;
    byte[] pathStep;
    byte[] unitAiOwner;
    byte[] unitSquadSlot;
    /**
     * Frame number from which an idle unit may take its next turn.
     */
    int[] lastUpdate = new int[102];
    byte bufferSize = 20;
    /**
     * A zero-terminated list of unit ids for one row, sorted by unitOffsetY. rowUnitCols holds the
     * matching column of each entry.
     */
    final byte[] rowUnitIds = new byte[bufferSize];
    /**
     * Column of each rowUnitIds entry.
     */
    final byte[] rowUnitCols = new byte[bufferSize];
    // first unit slot of each side
    final byte[] unitSlotBase = { 0, 50 };
    /**
     * Units per 20 by 20 block, indexed [blockY][blockX][slot]: slots 0..49 for side 0 and 50..99
     * for side 1, each side's list ending at its first 0.
     */
    byte[][][] blockUnits;
    // first building slot of each side
    final byte[] buildingSlotBase = { 0, 50 };
    /**
     * Buildings per 20 by 20 block, laid out like blockUnits.
     */
    byte[][][] blockBuildings;
    /**
     * Cell step for directions 0..7: 0 is down (+y), 2 right, 4 up, 6 left, and odd values are the
     * diagonals between them.
     */
    final byte[] dirDx = { 0, 1, 1, 1, 0, -1, -1, -1 };
    final byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Horizontal pixel offsets within a step, one row per pathIndex; the row length is the step's
     * frame count. Values turn negative after the midpoint because moveUnit moves the unit into
     * the next cell there. For row 6 moving right the offsets are 0, 3, 6, 9, then -10, -7, -4
     * from the new cell.
     */
    final byte[][] spreadOffsets = { {0}, {0, 10}, {0, 7, -7}, {0, 6, 11, -6}, {0, 5, 9, -9, -4}, {0, 3, 7, 11, -7, -4}, {0, 3, 6, 9, -10, -7, -4}, {0, 3, 5, 8, 11, -8, -5, -2}, {0, 3, 5, 7, 10, -10, -8, -5, -2}, {0, 2, 4, 6, 8, 10, -9, -7, -5, -3}, {} };
    /**
     * Vertical counterpart of spreadOffsets, with values about half as large for the 11-pixel row
     * height.
     */
    final byte[][] spreadTable = { {0}, {0, 5}, {0, 4, -4}, {0, 3, 6, -4}, {0, 3, 5, -4, -2}, {0, 2, 4, 6, -4, -2}, {0, 2, 3, 5, -5, -3, -1}, {0, 2, 3, 4, 6, -4, -3, -1}, {0, 1, 2, 4, 5, -6, -4, -3, -2}, {0, 1, 2, 3, 4, 5, -4, -3, -2, -1}, {} };
    /**
     * X and y offsets of the three parts of a three-part unit.
     */
    // offsets used when an item icon is drawn three times
    final byte[] partOffsetX = {-6, 0, 7};
    /**
     * Partner of partOffsetX; each index is one of the three parts.
     */
    final byte[] partOffsetY = {2, -2, 2};
    /**
     * Sprite row of each of the three parts per animation position, so the parts do not change
     * frame in step.
     */
    final byte[][] frameSeq = {{0, 1, 0, 2}, {1, 0, 2, 0}, {0, 2, 0, 1}};
    /**
     * Unit types the training panel offers: drawHud picks from this list when the footprint height
     * is 2 and from kind3TrainTypes when it is 3.
     */
    byte[] kind2TrainTypes = {0, 1};
    byte[] kind3TrainTypes = {2, 3, 5};
    /**
     * These are fixed at construction as 1 and 2. Reassigning kind2TrainTypes or kind3TrainTypes
     * leaves them stale.
     */
    byte lastPairIndex = (byte) (kind2TrainTypes.length - 1);
    byte lastTripleIndex = (byte) (kind3TrainTypes.length - 1);
    /**
     * Sprite sheet index for each unit type's frames.
     */
    final byte[][] iconIds = {{100}, {101}, {102}, {103}, {7}, {105}, {106}, {107}, {108}, {109}, {17}, {111}, {4}, {14}};
    /**
     * Per unit type and direction: source x, width and height of the frame in its sheet, and the
     * anchor subtracted from the cell position. Row 12 is all zero.
     */
    final short[][] unitFrameSrcX = { {0, 4, 9, 15, 21, 25, 30, 36, 0}, {0, 4, 10, 17, 23, 28, 34, 40, 0}, {0, 14, 33, 52, 71, 85, 104, 123, 0}, {0, 17, 43, 63, 89, 107, 132, 153, 0}, {0, 15, 33, 48, 66, 81, 99, 114, 114}, {0, 17, 40, 60, 83, 99, 123, 143, 0}, {0, 4, 9, 15, 21, 25, 30, 36, 0}, {0, 4, 10, 17, 23, 28, 34, 40, 0}, {0, 15, 36, 55, 76, 91, 112, 131, 0}, {0, 16, 39, 62, 86, 103, 127, 150, 0}, {0, 14, 30, 41, 57, 71, 87, 98, 114}, {0, 18, 42, 62, 86, 103, 127, 146, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0} };
    final byte[][] unitFrameWidths = { {4, 5, 6, 6, 4, 5, 6, 5, 0}, {4, 6, 7, 6, 5, 6, 6, 6, 0}, {14, 19, 20, 18, 14, 19, 19, 19, 0}, {17, 26, 20, 26, 18, 25, 21, 25, 0}, {15, 18, 15, 18, 15, 18, 15, 19, 18}, {17, 23, 20, 23, 16, 24, 20, 23, 0}, {4, 5, 6, 6, 4, 5, 6, 5, 0}, {4, 6, 7, 6, 5, 6, 6, 6, 0}, {15, 21, 19, 21, 15, 21, 19, 21, 0}, {16, 23, 23, 24, 17, 24, 23, 23, 0}, {14, 16, 11, 16, 14, 16, 11, 16, 18}, {18, 24, 20, 24, 17, 24, 19, 24, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0} };
    final byte[][] unitFrameHeights = { {8, 8, 8, 8, 8, 8, 8, 8}, {9, 9, 9, 9, 9, 9, 9, 9}, {14, 14, 14, 14, 14, 14, 14, 14}, {18, 18, 18, 18, 18, 18, 18, 18}, {16, 16, 16, 16, 16, 16, 16, 16}, {19, 19, 19, 19, 19, 19, 19, 19}, {8, 8, 8, 8, 8, 8, 8, 8}, {9, 9, 9, 9, 9, 9, 9, 9}, {16, 16, 16, 16, 16, 16, 16, 16}, {17, 17, 17, 17, 17, 17, 17, 17}, {16, 16, 16, 16, 16, 16, 16, 16}, {22, 22, 22, 22, 22, 22, 22, 22}, {0, 0, 0, 0, 0, 0, 0, 0} };
    final byte[][] unitAnchorX = { {-7, -6, -6, -7, -8, -8, -7, -9}, {-8, -7, -7, -8, -8, -8, -7, -6}, {-4, -1, -1, -2, -4, -2, -2, -2}, {-2, 2, -1, 2, -2, 1, 0, 2}, {-2, -1, -3, -1, -2, 0, -2, 0}, {-2, 0, 0, 1, -3, 1, -1, -1}, {-8, -6, -6, -7, -8, -8, -7, -9}, {-8, -7, -7, -8, -8, -8, -7, -6}, {-3, -1, -1, -1, -3, -1, -1, 0}, {-2, 0, -1, 0, -4, 1, 2, 1}, {-4, -3, -5, -3, -4, -3, -5, -2}, {-2, 1, 0, 1, -3, 1, -1, 1}, {0, 0, 0, 0, 0, 0, 0, 0} };
    final byte[][] unitAnchorY = { {2, 2, 2, 2, 2, 2, 2, 2}, {2, 3, 2, 2, 2, 2, 2, 2}, {3, 3, 3, 3, 3, 3, 3, 3}, {5, 5, 5, 5, 6, 5, 5, 5}, {12, 12, 12, 12, 12, 12, 12, 12}, {7, 7, 6, 7, 7, 7, 6, 9}, {2, 2, 2, 2, 2, 2, 2, 2}, {2, 2, 2, 2, 2, 2, 2, 2}, {3, 4, 4, 4, 3, 4, 4, 4}, {5, 5, 5, 5, 5, 5, 5, 5}, {16, 16, 16, 16, 16, 16, 16, 16}, {9, 9, 9, 9, 9, 9, 9, 9}, {0, 0, 0, 0, 0, 0, 0, 0} };
    /**
     * Per-type tables indexed by unitTypes, 14 entries each. Types 6..11 repeat types 0..5.
     *
     * Indexed by actionResult. Entries 0-5 repeat at 6-11.
     */
    final byte[] cycleMax = {3, 15, 3, 1, 15, 17, 3, 15, 3, 1, 15, 17, 3, 3};
    /**
     * 冷却时间
     */
    final byte[] cooldowns = {1, 20, 1, 1, 20, 20, 1, 20, 1, 1, 20, 20, 1, 1};
    /**
     * 每个单位默认帧数
     */
    final byte[] cycleLen = {4, 5, 4, 5, 5, 5, 4, 5, 4, 5, 5, 5, 4, 4};
    /**
     * Turning mode per type: 3 snaps to the new direction, -1 does not turn while idle, and other
     * values turn one step per turn. attackIfReady also fires once flagBuffer has reached this
     * value.
     */
    final byte[] frameD = {3, 3, -1, 1, 1, 1, 3, 3, -1, 1, 1, 1, 3, 3};
    // how many of the eight directions a unit type may be off its target and still fire
    final byte[] turnTolerance = {1, 0, 3, 0, 0, 0, 1, 0, 3, 0, 0, 0, 3, 3};
    /**
     * Steps after which updateProjectile frees a unit's attack slot.
     */
    final byte[] lifeSteps = new byte[]{5, 20, 4, 17, 25, 25, 5, 20, 4, 17, 25, 25, 5, 5};
    /**
     * 攻击力基础值
     */
    final byte[] attackValues = new byte[]{3, 12, 4, 20, 50, 35, 3, 12, 4, 20, 50, 35, 5, 5};
    /**
     * 伤害浮动值
     */
    final byte[] damageRange = new byte[]{3, 5, 5, 10, 10, 15, 2, 5, 5, 10, 10, 15, 3, 3};
    /**
     * Attack range in cells per type, checked against distTable distances and used for approach
     * and path trimming.
     */
    final byte[] attackRange = new byte[]{5, 6, 6, 7, 8, 8, 5, 6, 6, 7, 8, 8, 8, 8};
    /**
     * Divisor that turns a distanceGrid distance into the number of steps a projectile takes; a
     * larger value gives fewer steps.
     */
    final byte[] divisorTable = new byte[]{8, 11, 10, 1, 13, 13, 8, 11, 10, 1, 13, 13, 8, 8};
    /**
     * 单位最大生命值
     */
    final byte[] defenseValues = new byte[]{40, 40, 60, 80, 1, 50, 40, 40, 70, 80, 1, 50, 1, 1};
    /**
     * Frames between turns (clockBase) per type, and the spreadOffsets row used for straight
     * steps.
     */
    final byte[] rankTable = new byte[]{6, 7, 3, 5, 5, 6, 6, 7, 4, 5, 1, 6, 3, 3};
    /**
     * Training time per unit type, in trainUnit progress steps.
     */
    final byte[] trainTime = new byte[]{20, 40, 50, 60, 70, 80, 20, 40, 50, 60, 70, 80, 80, 80};
    /**
     * Two resource costs per unit type, checked against playerStats[0] and playerStats[1].
     */
    final byte[] costA = new byte[]{4, 4, 10, 25, 0, 20, 4, 6, 10, 20, 0, 20, 0, 0};
    final byte[] costB = new byte[]{2, 8, 15, 10, 0, 25, 2, 4, 5, 10, 0, 20, 0, 0};
    /**
     * Attack kind per type: 4 draws a spark line, 6 and 7 fly as projectile sprites, and 5 draws
     * nothing in flight.
     */
    final byte[] moveKind = new byte[]{4, 6, 4, 5, 7, 7, 4, 6, 4, 5, 7, 7, 4, 4};
    /**
     * Row of the effect anchor tables used for the hit effect of each type.
     */
    final byte[] burstTable = new byte[]{3, 1, 3, 2, 2, 2, 3, 1, 3, 2, 2, 2, 3, 3};
    /**
     * Squared chase distance per type; chaseOrGiveUp drops a target farther away than this.
     */
    final short[] sightRangeSq = new short[]{64, 81, 81, 121, 64, 144, 64, 81, 81, 121, 64, 144, 64, 64};
    /**
     * 1 for types that occupy their cell in cells and get a health bar; 0 for types that do not,
     * which may stand on a building cell.
     */
    final byte[] aggroTable = new byte[]{1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0};
    /**
     * Sprite sheet of the hit burst per type.
     */
    final byte[] iconTable = new byte[]{52, 50, 52, 51, 51, 51, 52, 50, 52, 51, 51, 51, 52, 52};
    /**
     * Ten rows of 20 unit ids: row 0 is scratch for switchActiveGroup, row 4 the area selection,
     * and rows 1, 3, 7 and 9 the number-key groups.
     */
    byte[][] groups = new byte[10][20];
    final byte[] groupKeys = new byte[]{1,3,7,9};
    static final byte[] kindsA = {1, 5, 6, 2, 3, 4, 7};
    static final byte[] kindsB = {11, 15, 16, 12, 13, 14, 17};
    /**
     * Building kinds offered in the build panel; drawHud indexes it by anchorX[activeGroup].
     */
    byte[] buildableKinds = new byte[]{1, 5, 6, 2, 3, 4, 7};
    byte[] orderTableHigh = new byte[]{11, 15, 16, 12, 13, 14, 17};
    /**
     * buildableKinds has 7 entries, so this is 6. It is computed once and does not follow later
     * changes to the array.
     */
    byte lastIndex = (byte)(buildableKinds.length - 1);
    byte[] siteX = new byte[100];
    byte[] siteY = new byte[100];
    /**
     * Per building kind 0..17: maximum health, build time, two costs and the unit type that
     * occupies it. Kinds 11..17 mirror kinds 1..7 for side 1.
     */
    final byte[] buildingMaxHealth = new byte[]{0, 100, 40, 60, 100, 40, 40, 80, 0, 0, 0, 100, 40, 60, 100, 40, 40, 80};
    final byte[] buildTime =   new byte[]{0, 50, 20, 30, 40, 20, 20, 30, 0, 0, 0, 50, 20, 30, 40, 20, 20, 30};
    final byte[] buildCostA = new byte[]{0, 100, 50, 60, 60, 10, 40, 30, 0, 0, 0, 50, 50, 30, 30, 10, 30, 30};
    final byte[] buildCostB = new byte[]{0, 60, 10, 50, 10, 40, 10, 50, 0, 0, 0, 50, 10, 30, 10, 30, 10, 30};
    /**
     * Nonzero for kinds with an occupant unit; damageBuilding removes that unit when the building
     * falls, and updateTimers ends placement of such kinds at the 50 unit cap.
     */
    final byte[] occupantTypes = new byte[]{0, 0, 0, 0, 12, 0, 0, 4, 0, 0, 0, 0, 0, 0, 13, 0, 0, 10};
    /**
     * True while the building being placed has a valid spot; drawPlacementPreview sets it and
     * interactWithTile places only then.
     */
    boolean confirmReady;
    /**
     * Radius in cells around an own kind 1 building within which new buildings may be placed.
     */
    byte maxUnits = 20;
    /**
     * Per object id tables: sheet index, frame size, draw offset, source position, health bar
     * lift, footprint size and anchor cell.
     */
    byte[] imageIndex;
    byte[] widths;
    byte[] heights;
    byte[] drawOffsetX;
    byte[] drawOffsetY;
    short[] frameSrcX;
    byte[] frameSrcY;
    byte[] hpBarOffsetY;
    byte[] footprintWidths;
    byte[] footprintHeights;
    byte[] anchorX;
    byte[] anchorY;
    /**
     * 建筑形状表
     */
    byte[][][] cubeTable;
    // Filled by GameConfig and read nowhere; they stand where the other version keeps two unread
    // tables.
    byte[] playerPosX;
    byte[] playerPosY;
    /**
     * Number shown after @ in the training panel.
     */
    byte credits = 5;
    // buildings take a fifth of the damage (GameScreen.3's stepLimit = 5)
    byte damageDivisor = 5;
    byte nextSerial;
    /**
     * Per building slot 1..100: serial, owner side, kind, cell, health, queued training type and
     * more.
     */
    byte[] buildingSerial;
    byte[] buildingSide;
    byte[] buildingKind;
    byte[] buildingX;
    byte[] buildingY;
    byte[] buildingHealth;
    byte[] trainType;
    /**
     * Building queue state: above 0 the number of units queued, below 0 still under construction,
     * 0 idle.
     */
    byte[] barMode;
    /**
     * Progress of training or construction, compared with trainTime or buildTime.
     */
    byte[] buildProgress;
    /**
     * Unit id standing on the building, for kinds with an occupant type.
     */
    byte[] buildingOccupant;
    byte[] buildingOwner;
    byte[] buildingTag;
    byte[] buildingBlockX;
    byte[] buildingBlockY;
    byte[] buildingOption;
    // terrain style of the level (sideTable), set by resetForLevel
    byte terrainStyle;
    boolean exitRequested;
    /**
     * Queue position set when a training panel opens, taken from barMode.
     */
    byte queueIndex;
    /**
     * Side 0 units paid for but not yet placed; it counts toward the cap of 50 together with
     * playerStats[4].
     */
    byte pendingUnits;
    /**
     * Per footprint cell delay of the collapse effect, indexed [x][y] in drawFootprintEffect, so
     * footprints up to 5 by 5 fit.
     */
    final byte[][] damageTable = new byte[][]{{0, 1, 4, 3, 0}, {1, 6, 2, 5, 1}, {3, 0, 5, 0, 4}, {1, 2, 6, 0, 2}, {6, 7, 0, 5, 3}};
    byte buildResult;
    /**
     * Per visible cell, five slots of ids to draw this frame: positive for an attack in flight,
     * negative for a hit effect. The update fills them and drawLayers clears each entry once
     * drawn.
     */
    byte[][][] cellSlots;
    /**
     * Effect frames per anchor kind: source x in the sheet, clip size and anchor offset, indexed
     * [kind][frame].
     */
    final byte[][] frameIndexTable = new byte[][]{new byte[0], {0, 17, 31, 41, 50}, {0, 27, 52, 71, 93}, {0, 14, 24, 39, 0}, {0, 27, 52, 71, 93}, {0, 27, 52, 71, 93}, {0, 1, 4, 8, 11, 12, 15, 19}, {0, 2, 7, 13, 18, 20, 25, 31}, {0, 7, 13, 17, 23, 29, 36, 40}, {0, 10, 13, 17, 23, 33, 36, 40}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]};
    final byte[][] clipWidths = new byte[][]{new byte[0], {17, 14, 10, 9, 10}, {27, 25, 19, 22, 20}, {14, 10, 15, 14, 0}, {27, 25, 19, 22, 20}, {27, 25, 19, 22, 20}, {1, 3, 4, 3, 1, 3, 4, 3}, {2, 5, 6, 5, 2, 5, 6, 5}, {7, 6, 4, 6, 6, 7, 4, 6}, {2, 3, 4, 3, 2, 3, 4, 3}, new byte[0], new byte[0], new byte[0], new byte[0]};
    final byte[][] clipHeights = new byte[][]{new byte[0], {14, 14, 14, 14, 14}, {25, 25, 25, 25, 25}, {8, 8, 8, 8, 0}, {25, 25, 25, 25, 25}, {25, 25, 25, 25, 25}, {3, 3, 3, 3, 3, 3, 3, 3, 3}, {5, 5, 5, 5, 5, 5, 5, 5, 5}, {5, 5, 5, 5, 5, 5, 5, 5}, {3, 2, 2, 2, 3, 2, 2, 2}, new byte[0], new byte[0], new byte[0], new byte[0]};
    final byte[][] anchorTableX = new byte[][]{new byte[0], {8, 7, 5, 4, 5}, {13, 12, 10, 10, 9}, {3, 9, 5, 2, 0}, {13, 12, 10, 10, 9}, {13, 12, 10, 10, 9}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {5, 20, 20, 20, 6, 0, -5, 1}, {7, 21, 23, 22, 7, -2, -4, 1}, {1, 4, 5, 5, 2, -1, -1, -1}, {6, 5, 4, 6, 6, 12, 13, 12}, {7, 9, 7, 10, 8, 12, 11, 12}, {-5, 6, 9, 7, 0, -9, -13, -12}, {-2, 5, 10, 8, 0, -10, -14, -12}};
    final byte[][] anchorTableY = new byte[][]{new byte[0], {10, 12, 14, 16, 18}, {14, 16, 18, 20, 22}, {2, 2, 2, 2, 0}, {0, 2, 4, 6, 8}, {0, 2, 4, 6, 8}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {11, 8, 1, -2, -2, -2, 2, 9}, {13, 8, 4, 0, -7, -3, 4, 11}, {4, 4, 2, 0, -2, 0, 2, 4}, {2, 3, 4, 5, 7, 6, 4, 3}, {3, 4, 4, 6, 6, 5, 3, 4}, {13, 11, 6, 2, -2, 1, 7, 10}, {12, 11, 4, 0, -5, -4, 5, 9}};
    /**
     * Spark offset in pixels per attack direction.
     */
    final byte[] effectOffX = new byte[]{0, 2, 2, 2, 0, -2, -2, -2};
    final byte[] effectOffY = new byte[]{2, 2, 0, -2, -2, -2, 0, 2};
    /**
     * Frames of a falling part: two rows for the two fall directions, six frames each.
     */
    final byte[][] fallSrcX = new byte[][]{{0, 5, 11, 18, 26, 34}, {0, 5, 11, 18, 26, 34}};
    final byte[][] fallSrcY = new byte[][]{{24, 24, 24, 24, 24, 24}, {32, 32, 32, 32, 32, 32}};
    final byte[][] fallWidth = new byte[][]{{5, 6, 7, 8, 8, 7}, {5, 6, 7, 8, 8, 7}};
    final byte[][] fallHeight = new byte[][]{{8, 7, 6, 5, 5, 5}, {8, 7, 6, 5, 5, 5}};
    /**
     * Trail pieces behind projectiles, four per trail kind.
     */
    final byte[][] trailSrcX = new byte[][]{{0, 5, 11, 39}, {5, 11, 18, 27}, new byte[0]};
    final byte[][] trailWidths = new byte[][]{{5, 6, 7, 9}, {6, 7, 9, 12}, new byte[0]};
    final byte[][] trailHeights= new byte[][]{{10, 10, 10, 10}, {10, 10, 10, 10}, new byte[0]};
    /**
     * Start offset of the trail per trail kind and direction.
     */
    final byte[][] trailOffsetX = new byte[][]{{0, -2, -1, -2, -2, 1, 2, 3}, {0, -3, -4, -3, 0, 6, 4, 6}};
    final byte[][] trailOffsetY = new byte[][]{{-6, -4, -3, 0, 0, -4, -4, -6}, {-7, -7, -3, 0, 0, 0, -2, -7}};
    /**
     * Frame column of the unit being drawn; waitFrame also raises it once per frame.
     */
    byte curFrame;
    /**
     * Order per unit: 0 none, 1 move, 2 attack a unit on command, 3 attack a unit found or that
     * hit it, 4 attack a building on command, 5 attack a building found, 6 like 3 but with a chase
     * range of 256 for one turn.
     */
    byte[] unitOrder = new byte[102];
    /**
     * Phase of the order: 1 plan, 2 move along the path, 3 act at the destination.
     */
    byte[] unitPhase = new byte[102];
    /**
     * 1 while the unit still has path steps to walk.
     */
    byte[] unitMoving = new byte[102];
    /**
     * 2 when runTurn wants an attack started this turn; updateUnit then calls spawnUnit.
     */
    byte[] attackState = new byte[102];
    byte[] unitOwner;
    /**
     * Direction and target of the attack to start; a negative target is a building slot.
     */
    byte[] attackDir = new byte[102];
    byte[] attackTarget = new byte[102];
    /**
     * Target of the order: a unit id, or a building slot for orders 4 and 5, or -1 after giving
     * up.
     */
    byte[] orderTarget = new byte[102];
    /**
     * Cell the order aims at; findPath restores it after tracing.
     */
    byte[] destX = new byte[102];
    byte[] destY = new byte[102];
    /**
     * Last reachable point of the planned path; checkOrderArrival compares it with the unit's
     * cell.
     */
    byte[] waypointX = new byte[102];
    byte[] waypointY = new byte[102];
    /**
     * 0, 1 or 2 per unit, cycled by runTurn; 0 lets target scans include buildings, and handlers
     * that want units only force 2.
     */
    byte[] searchMode = new byte[102];
    /**
     * Shared scratch: runTurn keeps the unit's own cells entry here while that cell is cleared,
     * and drawing keeps the unit type here.
     */
    byte savedCell = 0;
    /**
     * Extra passes of runTurn in this turn; runTurn stops repeating at 5.
     */
    byte repathCount;
    /**
     * Set by moveUnit when a step is blocked, so handlePendingMove replans on the next pass.
     */
    byte pendingMove;
    /**
     * Set by a handler to make runTurn run the phase handlers again.
     */
    boolean repathNeeded;
    /**
     * Squared distance to the order target in choosePursuit.
     */
    int targetDistSq;
    /**
     * Scratch for distances; countB holds the chase range in chaseOrGiveUp.
     */
    int countB;
    int countC;
    /**
     * A 19 by 19 grid whose centre cell [9][9] is 0, while the corner cells hold 90.
     */
    // entries are direction * 10 + distance, indexed by [9 + dy][9 + dx]
    byte[][] distTable = new byte[][]{{90, 90, 90, 90, 90, 90, 59, 49, 49, 49, 49, 49, 39, 90, 90, 90, 90, 90, 90},
            {90, 90, 90, 90, 90, 59, 59, 48, 48, 48, 48, 48, 39, 39, 90, 90, 90, 90, 90},
            {90, 90, 90, 90, 59, 59, 58, 47, 47, 47, 47, 47, 38, 39, 39, 90, 90, 90, 90},
            {90, 90, 90, 59, 59, 58, 57, 47, 46, 46, 46, 47, 37, 38, 39, 39, 90, 90, 90},
            {90, 90, 59, 59, 58, 57, 57, 56, 45, 45, 45, 36, 37, 37, 38, 39, 39, 90, 90},
            {90, 69, 59, 58, 57, 57, 56, 55, 44, 44, 44, 35, 36, 37, 37, 38, 39, 29, 90},
            {69, 69, 68, 67, 57, 56, 55, 54, 53, 43, 33, 34, 35, 36, 37, 27, 28, 29, 29},
            {69, 68, 67, 67, 66, 55, 54, 53, 52, 42, 32, 33, 34, 35, 26, 27, 27, 28, 29},
            {69, 68, 67, 66, 65, 64, 63, 52, 51, 41, 31, 32, 23, 24, 25, 26, 27, 28, 29},
            {69, 68, 67, 66, 65, 64, 63, 62, 61,  0, 21, 22, 23, 24, 25, 26, 27, 28, 29},
            {69, 68, 67, 66, 65, 64, 63, 72, 71,  1, 11, 12, 23, 24, 25, 26, 27, 28, 29},
            {69, 68, 67, 67, 66, 75, 74, 73, 72,  2, 12, 13, 14, 15, 26, 27, 27, 28, 29},
            {69, 69, 68, 67, 77, 76, 75, 74, 73,  3, 13, 14, 15, 16, 17, 27, 28, 29, 29},
            {90, 69, 79, 78, 77, 77, 76, 75,  4,  4,  4, 15, 16, 17, 17, 18, 19, 29, 90},
            {90, 90, 79, 79, 78, 77, 77, 76,  5,  5,  5, 16, 17, 17, 18, 19, 19, 90, 90},
            {90, 90, 90, 79, 79, 78, 77,  7,  6,  6,  6,  7, 17, 18, 19, 19, 90, 90, 90},
            {90, 90, 90, 90, 79, 79, 78,  7,  7,  7,  7,  7, 18, 19, 19, 90, 90, 90, 90},
            {90, 90, 90, 90, 90, 79, 79,  8,  8,  8,  8,  8, 19, 19, 90, 90, 90, 90, 90},
            {90, 90, 90, 90, 90, 90, 79,  9,  9,  9,  9,  9, 19, 90, 90, 90, 90, 90, 90}};
    /**
     * Approximate pixel distance indexed [dy][dx] in cells: row 0 holds 22 per column and column 0
     * holds 11 per row, matching the cell size, and inner entries combine both, such as 25 at
     * [1][1].
     */
    short[][] distanceGrid = new short[][]{{0, 22, 44, 66, 88, 110, 132, 154, 176, 198},
            {11, 25, 45, 67, 89, 111, 132, 154, 176, 198},
            {22, 31, 49, 70, 91, 112, 134, 156, 177, 199},
            {33, 40, 55, 74, 94, 115, 136, 157, 179, 201},
            {44, 49, 62, 79, 98, 118, 139, 160, 181, 203},
            {55, 59, 70, 86, 104, 123, 143, 164, 184, 205},
            {66, 70, 79, 93, 110, 128, 148, 168, 188, 209},
            {77, 80, 89, 101, 117, 134, 153, 172, 192, 212},
            {88, 91, 98, 110, 124, 141, 159, 177, 197, 217},
            {99, 101, 108, 119, 132, 148, 165, 183, 202, 221}};
    /**
     * Scratch for checkTarget: candidate id, its cell, the offset to it, the distTable entry and
     * the turn needed.
     */
    byte candidate;
    byte candX;
    byte candY;
    byte checkResult;
    byte checkDx;
    byte checkDy;
    byte cellCost;
    byte turnDiff;
    byte candAlive;
    /**
     * Scratch for the facing difference in checkRangeAndFacing.
     */
    int blockX;
    int blockY;
    /**
     * Set by checkRangeAndFacing when the unit already faces the target within turnTolerance.
     */
    boolean inFireArc;
    /**
     * Inputs to checkTarget: whether a facing direction is wanted, and whether candidate is a
     * building slot.
     */
    boolean needFacing;
    boolean checkBuilding;
    /**
     * Path tracing state: start and goal cells, the per-axis signs, the step along the major axis
     * only, and the current trace point.
     */
    byte pathStartX;
    byte pathStartY;
    byte goalX;
    byte goalY;
    byte stepX;
    byte stepY;
    byte axisStepX;
    byte axisStepY;
    byte traceX;
    byte traceY;
    /**
     * Smaller and larger of the absolute axis distances to the goal.
     */
    int minorDelta;
    int majorDelta;
    int stepIndex;
    /**
     * Variant slot being traced.
     */
    int pathSlot;
    /**
     * Points written to the current candidate.
     */
    int pointCount;
    /**
     * Scratch shared by the tracers and path merging: a loop end and a fixed-point rise, or a
     * point difference.
     */
    int lineEnd;
    int lineRise;
    /**
     * Signed and absolute distances from start to goal.
     */
    int pathDx;
    int pathDy;
    int absDx;
    int absDy;
    /**
     * Length and last point of the chosen candidate before blocked points are trimmed from its
     * end.
     */
    byte prevLength;
    byte prevWaypointX;
    byte prevWaypointY;
    /**
     * Three path buffers of up to 50 points: the active path and two spare slots for detours and
     * merging.
     */
    byte[][] candidateX = new byte[3][50];
    byte[][] candidateY = new byte[3][50];
    /**
     * Points in each buffer and how many of them are blocked.
     */
    byte[] candidateLength = new byte[3];
    byte[] candidateBlocked = new byte[3];
    /**
     * The two slots other than activePath; findPath also keeps the fewest-blocked count in
     * sparePathA.
     */
    byte sparePathA;
    byte sparePathB;
    /**
     * Slot of the detour being traced or chosen.
     */
    byte detourPath;
    /**
     * Slot holding the path being built, or -1 while no clear variant has been found.
     */
    byte activePath;
    /**
     * Slot the path is merged into.
     */
    byte mergedPath;
    /**
     * True when no traced variant was free, so buildPath has to route around obstacles.
     */
    boolean pathBlocked;
    // 0 = rejoined the path, 1 = too long, 2 = looped back, 3 = left the map
    byte[] detourResult = new byte[3];
    /**
     * Lowest path mark each detour reached; -102 minus the mark gives how many points past the
     * obstacle it rejoins.
     */
    byte[] detourMark = new byte[3];
    /**
     * Row of pathModes chosen at random for this search.
     */
    byte pathPattern;
    /**
     * Number of variants tracePaths tries.
     */
    byte variantCount;
    /**
     * Each row is the previous row rotated left by one.
     *
     * Row pathPattern, column slot picks the tracer that fills a slot: 1 for tracePolyline, 2 for
     * traceLine.
     */
    final byte[][] pathModes = new byte[][]{{0, 1, 2}, {1, 2, 0}, {2, 0, 1}};
    /**
     * 1 when the search could not reach the goal; the unit then stops in phase 1.
     */
    byte searchState = 0;
    /**
     * Path index where buildPath starts walking.
     */
    byte pathStartIndex = 0;
    /**
     * Detours spliced in this search.
     */
    byte detourCount;
    /**
     * Points written to the merged slot.
     */
    byte mergedLength;
    /**
     * When set, avoidObstacles stops after one detour.
     */
    boolean detourDone;
    /**
     * Index of the path point being checked; after a splice it moves to the end of the detour.
     */
    int pathCursor;
    /**
     * Index used by the mark, clear and merge loops.
     */
    int scanIndex;
    int lookIndex;
    /**
     * Wall follower state: the free cell and the blocked cell beside it, the next pair probed, and
     * the starting pair used to notice a full loop.
     */
    int freeX;
    int freeY;
    int wallX;
    int wallY;
    int wallProbeX;
    int wallProbeY;
    int freeProbeX;
    int freeProbeY;
    /**
     * 0 or 1: which way followWall turns.
     */
    byte wallSide;
    int loopFreeX;
    int loopFreeY;
    int loopWallX;
    int loopWallY;
    /**
     * Most negative path mark reached so far; it starts at -102.
     */
    int bestMark;
    /**
     * Free cell just before the obstacle, where both detours start.
     */
    int obstacleFromX;
    int obstacleFromY;
    /**
     * First blocked path cell.
     */
    int obstacleX;
    int obstacleY;
    /**
     * Mark value of the obstacle cell, -102.
     */
    int obstacleMark;
    /**
     * Set by detectObstacle when the path enters a blocked cell.
     */
    boolean obstacleHit;
    /**
     * Last path index before the obstacle, and the index where the path resumes after the detour.
     */
    byte splitIndex;
    byte rejoinIndex;
    /**
     * Index after the last marked path cell.
     */
    byte markEnd;
    byte beforeObstacle;
    /**
     * Terrain style per level: levels 0-2 draw style 0 and levels 3-5 style 1.
     */
    byte[] sideTable = new byte[]{0,0,0,1,1,1};
    /**
     * Scratch for exchangePath's swap.
     */
    byte swapLength;
    byte[] swapBuffer;
    /**
     * Block scan state for findNearestTarget: the block being scanned, the slot in it and the
     * block range.
     */
    int scanCellY;
    int scanCellX;
    int scanSlot;
    int scanMinX;
    int scanMaxX;
    int scanMinY;
    int scanMaxY;
    /**
     * Best squared distance found so far, starting at 10000.
     */
    int bestDistSq;
    int distSq;
    /**
     * Nearest target found: a unit id, a negative building slot, or 0.
     */
    byte foundTarget;
    byte scanId;
    /**
     * When set, scans accept only targets inside the fire arc.
     */
    boolean requireFacing;
    /**
     * Cells value read by blockerAt.
     */
    int blockerValue;
    /**
     * Thread running run; startGame creates and starts it.
     */
    Thread gameThread;
    /**
     * Set once startGame2 has finished; pauseGame and resumeGame do nothing before that.
     */
    boolean initialized = false;
    /**
     * Time the frame began; waitFrame sizes the sleep from it.
     */
    long frameStartTime;
    long endTime;
    long logicStart;
    long logicEnd;
    /**
     * Time taken after updateState; tickFrame measures frameDelta from it.
     */
    long baseTime;
    long currentTime;
    /**
     * Times run compares to notice a gap of over a second between frames.
     */
    long frameEndTime;
    long lastFrameTime;
    /**
     * When set, the outer loop of run skips one runGameLoop(0, 0) call.
     */
    boolean skipRedraw = false;
    /**
     * True for the first frame of a level, which skips the gap check.
     */
    boolean firstFrame = false;
    /**
     * True while drawCurrentScreen paints; waitFrame yields until it is false.
     */
    boolean drawing;
    /**
     * Graphics of the canvas's off-screen buffer; flushGraphics shows what is drawn here.
     */
    Graphics screenGraphics = this.getGraphics();
    byte screenMode = 0;
    byte screenStep = 0;
    /**
     * Screen position of the cell being drawn, after the scroll shift.
     */
    int cellScreenX = 0;
    int cellScreenY = 0;
    /**
     * Scratch slot index for row sorting and drawing.
     */
    int slot = 0;
    /**
     * Top-left of the sprite being drawn; its size is kept in spriteWidth and spriteHeight.
     */
    int spriteX = 0;
    int spriteY = 0;
    int cellStartCol2 = 0;
    int cellStartRow2 = 0;
    int bestCombo2 = 0;
    int cellEndRow2 = 0;
    /**
     * Id taken from a cell, a row list or a cell slot for drawing.
     */
    byte cellValue = 0;
    byte cellFlag = 0;
    boolean flagL;
    byte auxId = 0;
    byte auxType = 0;
    byte auxTimer = 0;
    /**
     * Scratch: a bar fill length while drawing, an id while sorting.
     */
    int fillLength;
    /**
     * Part 0..2 of a three-part unit being drawn, or an id while sorting.
     */
    int partIndex;
    int spriteWidth;
    int spriteHeight;
    int drawX;
    int drawY;
    /**
     * Cells value of the cell being drawn; drawExplosion reads the value drawTile left for the
     * same cell.
     */
    byte cellObject = 0;
    /**
     * Object id from costGrid of the building cell being drawn.
     */
    byte effectTimer = 0;
    /**
     * Object id of a ground or overlay tile in drawTiles.
     */
    short frameTick = 0;
    /**
     * Set while sorting when an entry was inserted ahead of another.
     */
    boolean blinking;
    byte animState = 0;
    /**
     * Column and row of the view being drawn; many draw helpers read them.
     */
    int cellCol;
    /**
     * Scratch for one part's bits in drawPart: counter or intact bit, then direction.
     */
    byte bufferedY;
    byte bufferedFlag;
    int cellRow;
    int slotIndex;
    int posX;
    int posY;
    byte currentKind;
    byte drawType;
    boolean busy = false;
    boolean busy2 = false;
    /**
     * Set by keyPressed on its first call; while it stays set, later presses return at once.
     */
    boolean keyDown;
    /**
     * Set by keyReleased instead of clearing the direction flags while busy2 is set.
     */
    boolean deferred = false;
    /**
     * Range of columns (cellStartCol to bestCombo) and rows (cellStartRow to cellEndRow) drawTiles
     * repaints; input handlers reuse these as scratch.
     */
    int cellStartCol;
    int cellStartRow;
    /**
     * Cells value under the cursor or in a loop, read by the input handlers.
     */
    byte tileValue = 0;
    int bestCombo;
    int cellEndRow;
    /**
     * Loop index over group slots.
     */
    int groupIndex;
    /**
     * Direction of the unit being updated; updateUnits wraps it into 0..7 and stores it.
     */
    byte direction = 0;
    /**
     * Direction the unit's attack wants to face.
     */
    byte targetDirection;
    /**
     * Side of the building being updated in updateAction.
     */
    byte team;
    byte cellOccupant;
    /**
     * Whether the current unit may take a turn; drawPlacementPreview reuses it for being in range
     * of an own kind 1 building.
     */
    boolean canAct;
    /**
     * Set when the unit's step is stopped this frame.
     */
    boolean stopped;
    /**
     * Target of the attack being launched; negative for a building.
     */
    byte targetId;
    /**
     * Next path point of the unit, compared with its cell.
     */
    int deltaX = 0;
    int deltaY = 0;
    /**
     * Unit cell before moving.
     */
    int currentX;
    int currentY;
    /**
     * Random column offset within a building footprint for spread attacks.
     */
    int targetCol;
    /**
     * Random row offset within a building footprint for spread attacks.
     */
    int workX;
    byte targetKind;
    /**
     * Frames between turns for the current type, from rankTable.
     */
    byte clockBase;
    /**
     * Scratch copies of the attack being advanced: step count, effect phase and unit type.
     */
    byte bannerAlpha = 0;
    byte bannerSpeed = 0;
    byte bannerTimer = 0;
    /**
     * Scratch for loops and geometry in drawing and projectile code.
     */
    int outerStep = 0;
    int innerStep = 0;
    int rectX = 0;
    int cellRatio = 0;
    int barWidth = 0;
    int barHeight = 0;
    int panelHeight = 0;
    int offsetPixelY = 0;
    int animStep;
    int bit0Val;
    int bit1Val;
    int bit2Val;
    int effectCount;
    /**
     * Target cell of the attack being advanced (x in aimX, y in objectType).
     */
    byte aimX;
    byte objectType;
    /**
     * Cells value at the projectile's cell, 126 when off the map; while drawing, the trail kind.
     */
    byte trailKind;
    int trailIndex;
    /**
     * Set when a projectile met an enemy matching its target cell or reached the target cell.
     */
    boolean targetLocked = false;
    /**
     * The three 5-bit parts of a target's packed state while repackStats changes them.
     */
    int partLow;
    int partMid;
    int partHigh;
    int damagedPart;
    /**
     * Id of the attack being advanced; in drawPart, the type whose sheet the falling part uses.
     */
    byte projectileId;






        public GameScreen(ArtOfWar midlet) {
            // Passing false keeps key events flowing to keyPressed and keyReleased, which carry
            // all input here.
            super(false);
            byte[] unusedFlags = new byte[]{1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 1};
            this.midlet = midlet;
            this.setFullScreenMode(true);
            // A host may size the off-screen buffer anew for the full screen; draw on the new one.
            this.screenGraphics = this.getGraphics();
        }






            /**
             * The order matters. The frame is drawn before the canvas is shown, game must exist
             * before the thread starts because run uses it, and sessionRunning must be true first
             * or the outer loop in run exits at once.
             */
            public final void startGame() {
                // State 4 makes drawCurrentScreen paint the splash image once and then switch to
                // the loading bar state 5.
                this.gameState = 4;

                // Paints the splash into the off-screen buffer before the canvas is made current.
                this.renderFrame();

                // Both comparisons are between unequal string literals, so the canvas is made
                // current here.
                if (!"n208_208".equals("n208") && !"n208_208".equals("n208_jit")) {
                    this.midlet.display.setCurrent(this);
                    System.gc();
                }

                this.game = new GameScreen2(this);

                // Both objects are built only for their effects on this screen; neither is kept.
                new GameConfig(this);
                new GameSetup(this);
                this.sessionRunning = true;
                // The thread runs run, which finishes loading in startGame2.
                this.gameThread = new Thread(this);
                this.gameThread.start();
            }





        public final void quit(boolean save) {    // signals the end of the game session
            try {
                // Any exception from here on is caught and skips the remaining steps.
                this.stopMusic();
                if (save) {
                    this.game.save(false);
                }

                // Clearing sessionRunning and levelRunning ends both loops in run.
                this.sessionRunning = false;
                this.levelRunning = false;

                this.midlet.notifyDestroyed();
            } catch (Exception ignored) {
                ;
            }
        }



        public final void hideNotify() {   // pauses the game when the canvas is hidden
            this.pauseGame();
        }



        public final void showNotify() {   // resumes the game when the canvas is shown again
            this.resumeGame();
        }



        /**
         * Does nothing until run has finished startGame2. Setting paused holds the frame loop until
         * resumeGame.
         */
        public final void pauseGame() {
            // Calls from hideNotify before run sets initialized change nothing.
            if (this.initialized) {
                this.paused = true;
                this.game.isRunning = true;
                this.attackMode = true;
                // Music stays stopped after resumeGame.
                this.stopMusic();
            }
        }



        public final void resumeGame() {
            // Clearing paused lets run leave its spin loop and redraw once.
            if (this.initialized) {
                this.paused = false;
            }

        }



        final void startMusic() {
            this.stopMusic();                        // stops the old music if there is any
            this.midiPlayer = new MidiPlayer("entry.mid", "audio/midi");  // creates a new player to play entry.mid
            // Level and volume are applied to each new player, since stopMusic discards the old
            // one.
            this.midiPlayer.setLevel(this.fadeLevel);
            this.midiPlayer.setVolume(this.musicVolume);
        }



        final void stopMusic() {
            if (this.midiPlayer != null) {         // if there is no music playing, don't try to stop it
                this.midiPlayer.stop();
                this.midiPlayer.close();
                this.midiPlayer = null;
            }
        }



        final long nowMillis() {  // returns the current system time in milliseconds
            return System.currentTimeMillis();
        }



        public final void run() {

            // Any exception ends the thread, leaving the last frame on screen.
            try {
                // Loading and the music prompt run on this thread; only afterwards do pause and
                // resume act.
                this.startGame2();
                this.initialized = true;

                // Between levels the outer loop calls runGameLoop(0, 0) each time the inner loop
                // ends, unless skipRedraw asks to skip one call.
                while (this.sessionRunning) {
                    if (!this.skipRedraw) {
                        this.game.runGameLoop((byte) 0, (byte) 0);
                    } else {
                        this.skipRedraw = false;
                    }

                    if (this.levelRunning) {
                        this.rightSoftPressed = false;
                        this.rightSoftPressed = false;
                    }

                    // firstFrame makes the gap check below ignore this first frame, whose
                    // lastFrameTime is from before the level.
                    this.firstFrame = true;

                    while (this.levelRunning) {
                        if (this.paused) {
                            // While paused, this thread spins on yield until resumeGame clears
                            // paused, and then redraws once.
                            while (this.paused) {
                                Thread.yield();
                            }

                            this.game.runGameLoop((byte) 5, (byte) 5);
                        }

                        // Start of the frame, used by waitFrame to size the sleep.
                        this.frameStartTime = this.nowMillis();

                        // Input first, then units, then income, then drawing and pacing, then
                        // level end, so each frame shows the state just updated.
                        this.updateState();

                        // Taken after input, so frameDelta in tickFrame covers the unit update and
                        // income.
                        this.baseTime = this.nowMillis();

                        this.updateUnits();

                        this.tickFrame();
                        // frameCount is raised after tickFrame, so the income and repair checks
                        // use the count before this frame.
                        ++this.frameCount;
                        this.frameIndex = this.frameCount % 10;  // wraps from 9 back to 0
                        this.waitFrame();
                        // May load the next level or a retry inside this call, or clear
                        // levelRunning to end the inner loop.
                        this.handleTransition();
                        if (!"n208_208".equals("n208_jit")) {
                            // The literals differ, so a 10 ms sleep follows every frame in
                            // addition to waitFrame's sleep.
                            this.sleepMs(10);
                        }

                        if ("n208_208".equals("n208_m1") && !this.paused && this.musicVolume > 0 ) {
                            if(this.midiPlayer.startTime > 0) {
                                if (this.frameStartTime - this.midiPlayer.startTime > 4000)
                                    this.midiPlayer.replay();
                            }
                        }

                        this.frameEndTime = this.nowMillis();
                        // a gap of over a second between frames means the app was suspended: pause, resume and redraw
                        if (this.frameEndTime > this.lastFrameTime + 1000L && !this.firstFrame) {
                            this.pauseGame();
                            this.resumeGame();
                            // Palette entry 0 is switched for this redraw and set back afterwards.
                            this.game.colorPalette[0] = 16711680;
                            this.game.runGameLoop((byte) 5, (byte) 5);
                            this.game.colorPalette[0] = 7830905;
                        } else {
                            this.firstFrame = false;
                        }

                        this.lastFrameTime = this.frameEndTime;
                    }
                }

            } catch (Exception ignored) {
                ;
            }
        }



	final void startGame2() {
		// A failed load sets musicVolume to 2 so the music prompt can turn music on.
		if (!game.load(false))
			musicVolume = 2;
		game.initResources();
		midlet.display.setCurrent(this);
		// gameState 1 lets drawPanel show prompt 83 while waitForInput blocks for the answer.
		gameState = 1;
		game.promptIndex = 83;
		// A yes answer starts music, at volume 2 if it was 0; a no answer mutes it.
		if (game.waitForInput((byte) 0, (byte) 0)) {
			if (musicVolume == 0)
				musicVolume = 2;
			startMusic();
		} else
			musicVolume = 0;
	}



	final void updateState() {
		// Yielding once per frame lets the key event thread set input flags before they are read.
		Thread.yield();
		if (currentState == 0 || currentState == 4 || currentState == 3)
			tick();
		else if (currentState == 1 || currentState == 2)
			game.updateSelection();
		game.clearInput();
		// Fire cancels the selection, frees the 20 slots of group 4 and returns before
		// leftSoftPressed or rightSoftPressed are handled.
		if (zeroKeyPressed) {
			zeroKeyPressed = false;
			leftSoftPressed = false;
			currentState = 0;
			selectedUnit = 0;
			selectedIndex = 0;
			activeGroup = 0;
			game.message = game.texts[29];
			game.firstFrame = true;
			for (loopByte = 0; loopByte < 20; loopByte++)
				if (groups[4][loopByte] != 0) {
					linkedIds[groups[4][loopByte]] = 0;
					groups[4][loopByte] = 0;
				}

			areaSelecting = false;
			fireHeld = false;
			viewRight = 0;
			viewBottom = 0;
			viewWidth = 0;
			viewHeight = 0;
			return;
		}
		if (leftSoftPressed) {
			leftSoftPressed = false;
			game.openMapOverview();
			return;
		}
		if (rightSoftPressed) {
			rightSoftPressed = false;
			game.runGameLoop((byte) 5, (byte) 5);
		}
	}



	final void tickFrame() {
		incomePhase = frameCount % 15;
		if (incomePhase == 0) {
			game.update();
			playerStats[0] += playerStats[2] * 2;
			playerStats[1] += playerStats[3] * 2;
			statCounts[0][4] += playerStats[2] * 2;
			statCounts[0][5] += playerStats[3] * 2;

			enemyStats[0] += enemyStats[2] * 2;
			enemyStats[1] += enemyStats[3] * 2;
			statCounts[1][4] += enemyStats[2] * 2;
			statCounts[1][5] += enemyStats[3] * 2;
			if (playerStats[0] > 9999)
				playerStats[0] = 9999;
			if (playerStats[1] > 9999)
				playerStats[1] = 9999;
			if (enemyStats[0] > 9999)
				enemyStats[0] = 9999;
			if (enemyStats[1] > 9999)
				enemyStats[1] = 9999;
			keyState = (frameCount + 10);
			game.headerDirty = true;

		}

		// Every 50th frame each of the 101 units with a level above 0 and below its
		// buildingMaxHealth cap gains one level.
		if (frameCount % 50 == 0)
			for (loopByte = 0; loopByte < 101; loopByte++)
				if (buildingHealth[loopByte] > 0
						&& buildingHealth[loopByte] < buildingMaxHealth[buildingKind[loopByte]])
					buildingHealth[loopByte]++;

		if (this.frameBudget < 1)
			this.frameBudget = 1;
		this.currentTime = nowMillis();
		this.frameDelta = this.currentTime - this.baseTime;

	}



	final void waitFrame() {
		// While messageTimer is not -1 it counts frames. After 21 frames it resets and label 29 is
		// shown again.
		if (game.messageTimer != -1)
			if (++game.messageTimer > 20) {
				game.messageTimer = -1;
				game.message = game.texts[29];
				game.firstFrame = true;
			}
		this.curFrame++;
		this.logicStart = nowMillis();

		renderFrame();

		while (this.drawing)
			Thread.yield();

		this.logicEnd = nowMillis();
		this.renderTime = this.logicEnd - this.logicStart;

		this.endTime = nowMillis();

		this.sleepMillis = (int) (this.endTime - this.frameStartTime);

		this.sleepMillis = this.frameBudget - this.sleepMillis;

		if (this.sleepMillis < 0 || this.sleepMillis > 200)
			this.sleepMillis = 0;

		sleepMs(this.sleepMillis);

	}



	final void handleTransition() {

		if (game.levelWon) {
			levelRunning = false;
			game.runGameLoop((byte) 8, (byte) -1);

			// currentLevel counts completed levels. Levels 1 to 5 load and save, and any later
			// value leads to the final screen.
			currentLevel++;
			if (currentLevel <= 5) {
				game.loadLevel(currentLevel);
				game.runGameLoop((byte) 9, (byte) -1);
				levelRunning = true;
				game.savingLevelStart = true;
				game.save(true);
				game.savingLevelStart = false;
				return;
			} else {
				game.textEntry = 18;
				game.runGameLoop((byte) 2, (byte) -2);
				game.runGameLoop((byte) 9, (byte) -1);
				return;
			}
		} else {
			if (game.levelLost) {
				levelRunning = false;
				game.runGameLoop((byte) 8, (byte) -1);
				game.promptIndex = 81;
				gameState = 1;
				if (game.waitForInput((byte) 0, (byte) 0)) {
					game.loadLevel(currentLevel);
					levelRunning = true;
				}
				gameState = 0;
				return;
			}
			return;
		}

	}



	/**
	 * Nothing is painted or flushed while paused is set.
	 */
	final void renderFrame() {
		if (!this.paused) {
			this.drawCurrentScreen();
			this.flushGraphics();
		}
	}



	final void drawCurrentScreen() {
		drawing = true;
		if (gameState == 0)
			this.drawScene(this.screenGraphics);
		else if (gameState == 1)
			game.drawPanel(screenGraphics);
		else if (gameState == 2)
			game.drawMapOverview(this.screenGraphics);
		else if (gameState == 4) {
			try {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 208, 208);
				Image imageid = Image.createImage("/splash2.png");
				screenGraphics.drawImage(imageid,
						(208 - imageid.getWidth()) / 2, (208 - imageid
								.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			} catch (Exception e) {
			}
			gameState = 5;

		} else if (gameState == 5) {
			// loading progress bar
			this.screenGraphics.setColor(5197619);
			this.screenGraphics.fillRect(2, game.panelHeight - 5,
					game.loadProgress, 3);
		}
		drawing = false;

	}



	final void drawScene(Graphics graphics) {
		fillLength = 0;

		currentKind = 0;
		drawType = 0;
		drawX = 0;
		drawY = 0;
		cellCol = 0;
		cellRow = 0;
		slotIndex = 0;
		posX = 0;
		posY = 0;

		cellStartCol = 0;
		cellStartRow = 0;
		bestCombo = 0;
		cellEndRow = 0;
		groupIndex = 0;
		targetCol = 0;
		cellValue = 0;
		cellFlag = 0;
		flagL = false;
		auxId = 0;
		auxType = 0;
		auxTimer = 0;
		workX = 0;
		outerStep = 0;
		innerStep = 0;
		rectX = 0;
		cellRatio = 0;
		barWidth = 0;
		barHeight = 0;
		panelHeight = 0;
		offsetPixelY = 0;
		cellObject = 0;
		effectTimer = 0;
		frameTick = 0;
		blinking = false;
		animState = 0;
		animStep = 0;
		bufferedY = 0;
		bufferedFlag = 0;
		bit0Val = 0;
		bit1Val = 0;
		bit2Val = 0;
		effectCount = 0;
		projectileId = 0;

		drawSelection(graphics);
		drawLayers(graphics);
		try {
			drawPlacementPreview(graphics);
			drawCursor(graphics);
			if (game.headerDirty)
				game.drawHeader();

			graphics.drawImage(game.bufferImage, playLeft, playTop,
					Graphics.LEFT | Graphics.TOP);
			if (game.firstFrame || previousState != currentState)
				game.drawBody((byte) -1);

			graphics.drawImage(game.backImage, mapAreaX, mapAreaY + mapAreaHeight,
					Graphics.LEFT | Graphics.TOP);
			drawHud(graphics);
			return;
		} catch (Exception e) {
			return;
		}

	}



	final void drawSelection(Graphics graphics) {
		try {

			drawBackground(graphics);

			game.lastCommand = (byte) ((random.nextInt() & 15) % 3);

			if (areaSelecting) {
				// The selection spans the drag start (markerX, markerY) and the cursor
				// (areaAnchorX, areaAnchorY). Its top-left takes the smaller of the two per axis.
				if (areaAnchorX - originX <= markerX)
					rectX = areaAnchorX - originX;
				else
					rectX = markerX;
				viewRight = rectX + originX - 1;
				if (areaAnchorY - originY <= markerY)
					cellRatio = areaAnchorY - originY;
				else
					cellRatio = markerY;
				viewBottom = cellRatio + originY - 1;
				rectX = mapAreaX + rectX * 22;
				cellRatio = mapAreaY + cellRatio * 11;
				barWidth = originX + markerX - areaAnchorX;
				barHeight = originY + markerY - areaAnchorY;
				if (barWidth < 0)
					barWidth *= -1;
				viewWidth = barWidth + 1;

				if (barHeight < 0)
					barHeight *= -1;
				viewHeight = barHeight + 1;
				barWidth = (barWidth + 1) * 22;
				barHeight = (barHeight + 1) * 11;

				if (markerX > viewLeft)
					rectX = rectX - offsetX;
				if (markerY > viewTop)
					cellRatio = cellRatio - offsetY;
				graphics.setColor(38144);
				graphics.fillRect(rectX, cellRatio, barWidth, barHeight);

			}

			return;
		} catch (Exception e) {
			return;
		}
	}



	final void drawBackground(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(playLeft, playTop, playWidth, playHeight);

		if (!canFire && !canDrag) {
			try {
				if (terrainStyle == 0)
					graphics.setColor(3105810);
				else
					graphics.setColor(7169583);
				graphics.fillRect(mapAreaX, mapAreaY, mapAreaWidth, mapAreaHeight);

				return;
			} catch (Exception e) {
				return;
			}
		}

		try {
			drawScrollTiles(graphics);
			drawTiles(graphics);

		} catch (Exception e) {
		}

		drawX = 0;
		drawY = 0;

		if (markerX > viewLeft)
			drawX = drawX - offsetX;
		if (markerY > viewTop)
			drawY = drawY - offsetY;
		graphics.drawImage(bitmaps[tileBufferIndex], mapAreaX + drawX, mapAreaY + drawY,
				Graphics.LEFT | Graphics.TOP);
	}



	final void drawScrollTiles(Graphics graphics) {
		// no previous origin: redraw the whole view
		if (drawnOriginX == -1) {
			cellStartCol = 0;
			bestCombo = gridWidth;
			cellStartRow = 0;
			cellEndRow = gridHeight;
			return;
		}
		if (originX == drawnOriginX && originY == drawnOriginY) {
			cellRow = 0;
			cellEndRow = -1;
		} else {

			if (tileBufferIndex == 0) {
				tileBufferIndex = 1;
				prevTileBufferIndex = 0;
			} else {
				tileBufferIndex = 0;
				prevTileBufferIndex = 1;
			}

			rectX = originX - drawnOriginX;
			cellRatio = originY - drawnOriginY;
			cellStartCol = rectX * 22;
			cellStartRow = cellRatio * 11;
			posX = 0;
			posY = 0;
			cellStartCol *= -1;
			cellStartRow *= -1;
			if (rectX < 0) {
				posX += 22;
				rectX = 0;
			}
			if (cellRatio < 0) {
				posY += 11;
				cellRatio = 0;
			}

			// shift the previous buffer and redraw only the uncovered strip
			if (originY - drawnOriginY == 0) {

				buffers[tileBufferIndex].drawImage(bitmaps[prevTileBufferIndex], cellStartCol,
						cellStartRow, 0);
				cellStartCol = rectX * (gridWidth - 1);
				bestCombo = cellStartCol;
				cellStartRow = 0;
				cellEndRow = gridHeight + 2;
				return;
			} else if (originX - drawnOriginX == 0) {
				buffers[tileBufferIndex].drawImage(bitmaps[prevTileBufferIndex], cellStartCol,
						cellStartRow, 0);
				cellStartCol = 0;
				bestCombo = gridWidth + 2;
				cellStartRow = cellRatio * (gridHeight - 1);
				cellEndRow = cellStartRow;
				return;
			}
		}
	}



	final void drawTiles(Graphics graphics) {

		cellRow = cellStartRow;
		while (cellRow <= cellEndRow) {
			cellCol = cellStartCol;
			while (cellCol <= bestCombo) {
				if (cellCol + originX < mapWidth
						&& cellRow + originY < mapHeight) {
					drawX = cellCol * 22;
					drawY = cellRow * 11;
					// ground tile variant picked from the map position
					rectX = (cellCol + originX) % 2;
					cellRatio = (cellRow + originY) % 3;
					frameTick = (short) (rectX + cellRatio + cellRatio + 164);
					posX = drawX;
					posY = drawY;
					barWidth = widths[frameTick];
					barHeight = heights[frameTick];
					drawImageRegion(
							buffers[tileBufferIndex],
							sprites[imageIndex[frameTick] - terrainStyle],
							frameSrcX[frameTick], frameSrcY[frameTick],
							barWidth, barHeight, 0, posX,
							posY, Graphics.LEFT | Graphics.TOP);

					frameTick = (short) (mapTiles[cellRow + originY][cellCol
							+ originX] & 255);
					if (frameTick != 0 && canDrag) {
						posX = drawX - drawOffsetX[frameTick];
						posY = drawY - drawOffsetY[frameTick];
						barWidth = widths[frameTick];
						barHeight = heights[frameTick];
						drawImageRegion(buffers[tileBufferIndex],
								sprites[imageIndex[frameTick]],
								frameSrcX[frameTick], frameSrcY[frameTick],
								barWidth, barHeight, 0,
								posX, posY, Graphics.LEFT | Graphics.TOP);
					}

				}
				cellCol++;
			}
			cellRow++;
		}
		drawnOriginX = originX;
		drawnOriginY = originY;

	}



	final void drawLayers(Graphics graphics) {

		for (cellRow = -stepDelay; cellRow < gridHeight + stepDelay; cellRow++) {
			drawRowUnits(graphics);

			for (cellCol = gridWidth + gridSize; cellCol >= -gridSize; cellCol--) {

				drawTile(graphics);

				try {
					if (cellRow >= 0 && cellRow < gridHeight && cellCol >= 0
							&& cellCol < gridWidth) {
						for (fillLength = 0, slotIndex = 0; slotIndex < 5; slotIndex++) {
							cellValue = cellSlots[cellRow][cellCol][slotIndex];
							if (cellValue > 0) {

								drawType = unitTypes[cellValue];

								auxType = moveKind[drawType];
								auxTimer = flagBuffer[cellValue];
								cellSlots[cellRow][cellCol][slotIndex] = 0;
								posX = spriteXs[cellValue] / 10;
								posY = spriteYs[cellValue] / 10;
								if (auxType == 4) {
									drawSparkLine(graphics);
								} else if (auxType == 6 || auxType == 7) {
									drawProjectile(graphics);
								}
							} else if (cellValue < 0)
								drawExplosion(graphics);

						}

					}
				} catch (Exception e) {

				}
			}

		}

	}



	final void drawRowUnits(Graphics graphics) {
		try {
			// rowUnitIds is zeroed before every sortRowUnits call, once per row.
			for (slotIndex = 0; slotIndex < rowUnitIds.length; slotIndex++)
				rowUnitIds[slotIndex] = 0;
			sortRowUnits();

			drawSprites(graphics);
			return;
		} catch (Exception e) {
			return;
		}

	}



  // Collects the objects of the current row, ordered by their vertical offset.
  final void sortRowUnits() {
    if (cellRow + originY >= 0 && cellRow + originY < mapHeight) {
      for (cellCol = gridWidth - 1; cellCol >= 0; cellCol--) {
        cellObject = cells[cellRow + originY][cellCol + originX];
        if ( ( -cellObject) >= 1 && -cellObject <= 100 && buildingHealth[-cellObject] > 0 &&
            (unitTypes[buildingOccupant[-cellObject]] == 4 || unitTypes[buildingOccupant[-cellObject]] == 10)) {
          cellObject = buildingOccupant[ -cellObject];
        }
        if (cellObject >= 1 && cellObject <= 100) {
          // Insertion into the zero-terminated list: an entry goes before the first one with a
          // larger unitOffsetY value, and equal values keep scan order. Shifting right drops the
          // last slot, so the list must already end in a zero.
          for (blinking = false, slot = 0;
               rowUnitIds[slot] != 0; slot++) {
            if (unitOffsetY[fillLength = cellObject] < unitOffsetY[partIndex = rowUnitIds[slot]]) {
              for (spriteX = rowUnitIds.length - 1; spriteX > slot;
                   spriteX--) {
                rowUnitIds[spriteX] = rowUnitIds[spriteX - 1];
                rowUnitCols[spriteX] = rowUnitCols[spriteX - 1];
              }

              rowUnitIds[slot] = (byte) fillLength;
              rowUnitCols[slot] = (byte) cellCol;
              blinking = true;
              break;

            }
          }

          if (!blinking) {
            rowUnitIds[slot] = cellObject;
            rowUnitCols[slot] = (byte) cellCol;
          }
        }
      }

    }
  }



  final void drawSprites(Graphics graphics) {
    for (slot = 0;
         rowUnitIds[slot] != 0; drawSprite(graphics),
         slot++) {
      cellValue = rowUnitIds[slot];
      rowUnitIds[slot] = 0;
      if (rowUnitIds[slot] < 51) {
        cellFlag = 0;
      }
      cellCol = rowUnitCols[slot];
      // Cells are 22 by 11 pixels. For example, column 3 and row 2 land at mapAreaX+66 and
      // mapAreaY+22.
      cellScreenX = mapAreaX + cellCol * 22;
      cellScreenY = mapAreaY + cellRow * 11;
      if (markerX > viewLeft) {
        cellScreenX -= offsetX;
      }

      if (markerY > viewTop) {
        cellScreenY -= offsetY;
      }

      savedCell = unitTypes[cellValue];
      curFrame = actionFrames[cellValue];
      spriteX = cellScreenX - unitAnchorX[savedCell][curFrame] +
          unitOffsetX[cellValue];
      spriteY = cellScreenY - unitAnchorY[savedCell][curFrame] +
          unitOffsetY[cellValue];
      spriteWidth = unitFrameWidths[savedCell][curFrame];
      spriteHeight = unitFrameHeights[savedCell][curFrame];
    }

  }



  final void drawSprite(Graphics graphics) {
    // Skip anything whose box misses the view, which spans mapAreaX..mapAreaX+mapAreaWidth and
    // mapAreaY..mapAreaY+mapAreaHeight.
    if (spriteX < mapAreaX + mapAreaWidth
        && spriteX + spriteWidth > mapAreaX
        && spriteY < mapAreaY + mapAreaHeight
        && spriteY + spriteHeight > mapAreaY) {
      if (unitHealth[cellValue] > 0
          && (currentState == 3 && cellValue == selectedUnit
              || activeGroup == linkedIds[cellValue] &&
              activeGroup != 0
              || viewRight < unitX[cellValue] &&
              viewRight + viewWidth >= unitX[cellValue] &&
              viewBottom < unitY[cellValue] &&
              viewBottom + viewHeight >= unitY[cellValue]
              && cellValue <= 50 && unitTypes[cellValue] != 12 &&
              unitTypes[cellValue] != 4)) {
        if (savedCell == 0 || savedCell == 1 || savedCell == 6 || savedCell == 7) {
          drawImageRegion(
              graphics,
              sprites[61],
              markerSrcX[0],
              markerSrcY[0] + (markerHeights[0] >> 1),
              markerWidths[0],
              (markerHeights[0] >> 1) + 1,
              0,
              cellScreenX + markerOffsetX[0] + unitOffsetX[cellValue],
              spriteY + spriteHeight - (markerHeights[0] >> 1) - 1 +
              4, Graphics.LEFT | Graphics.TOP);
        }
        else {
          drawImageRegion(
              graphics,
              sprites[61],
              markerSrcX[0],
              markerSrcY[0] + (markerHeights[0] >> 1),
              markerWidths[0],
              (markerHeights[0] >> 1) + 1,
              0,
              cellScreenX + markerOffsetX[0] + unitOffsetX[cellValue],
              spriteY + spriteHeight - (markerHeights[0] >> 1) - 1, Graphics.LEFT | Graphics.TOP);
        }
      }

      drawUnit(graphics);
      if (unitHealth[cellValue] > 0
          && aggroTable[savedCell] == 1 && cellValue >= 1 &&
          cellValue <= 50
          && (cellValue == selectedUnit && currentState == 3 ||
              unitX[cellValue] == originX + markerX &&
              unitY[cellValue] == originY + markerY
              || linkedIds[cellValue] == activeGroup &&
              activeGroup != 0)) {
        fillLength = (unitHealth[cellValue] * ( (spriteWidth = 16) - 3)) /
            maxHp[cellValue];
        graphics.setColor(0);
        graphics.fillRect(cellScreenX + unitOffsetX[cellValue] + 3,
                          spriteY - 4, spriteWidth, 3);
        if (fillLength < spriteWidth / 3) {
          graphics.setColor(16711680);
        }
        else if (fillLength < spriteWidth / 2) {
          graphics.setColor(16767237);
        }
        else {
          graphics.setColor(65280);
        }

        graphics.drawLine(cellScreenX + unitOffsetX[cellValue] + 1 + 3,
                          spriteY - 4 + 1,
                          cellScreenX + unitOffsetX[cellValue] + 1 + 3 +
                          fillLength, spriteY - 4 + 1);
      }
    }
  }



  final void drawUnit(Graphics graphics) {
    if (savedCell == 0 || savedCell == 1 || savedCell == 6 || savedCell == 7) {
      if (frameSeq[0].length > 1 && animLengths[cellValue] > 1) {
        frameIdx[cellValue] = (byte) (frameIdx[cellValue] + 1);
        if (frameIdx[cellValue] >= frameSeq[0].length) {
          frameIdx[cellValue] = 0;
        }
      }

      trailIndex = (random.nextInt() & 15) % 3;
      for (partIndex = 0; partIndex < 3; partIndex++) {
        bufferedY = (byte) (packedPalette[cellValue] >> 5 * partIndex & 1);
        drawPart(graphics);
      }

    }
    else {
      drawSingleUnit(graphics);
    }
  }



  // Each of the three parts keeps 5 bits in packedPalette:
  // bit 0 intact, bits 1-3 frame counter, bit 4 direction.
  final void drawPart(Graphics graphics) {
    if (unitHealth[cellValue] > 0 &&
        bufferedY == 1) {
      drawImageRegion(
          graphics,
          sprites[iconIds[savedCell][0]],
          unitFrameSrcX[savedCell][curFrame],
          frameSeq[partIndex][frameIdx[cellValue]] *
          unitFrameHeights[savedCell][curFrame],
          spriteWidth,
          spriteHeight,
          0,
          spriteX + partOffsetX[partIndex],
          spriteY + partOffsetY[partIndex], Graphics.LEFT | Graphics.TOP);
      if ( (savedCell == 0 || savedCell == 6) && trailIndex == partIndex &&
          flagBuffer[cellValue] > 0
          && flagBuffer[cellValue] <= cycleMax[savedCell]) {
        game.lastCommand++;
        if (game.lastCommand > game.commandRepeat) {
          game.lastCommand = 0;
        }

        graphics.setColor(game.paletteBright[game.lastCommand]);
        graphics.fillRect(spriteX + partOffsetX[partIndex] + anchorTableX[10][curFrame],
                          spriteY + partOffsetY[partIndex] + anchorTableY[10][curFrame], 2,
                          2);
      }

    }
    else {
      bufferedY = (byte) (packedPalette[cellValue] >> 5 * partIndex >> 1 & 7);
      bufferedFlag = (byte) (packedPalette[cellValue] >> 5 * partIndex >> 4 & 1);
      if (bufferedY > 0) {
        projectileId = savedCell;
        if (projectileId == 1 || projectileId == 7) {
          projectileId--;
        }

        bufferedY = (byte) (bufferedY - 1);
        drawImageRegion(graphics, sprites[iconIds[projectileId][0]],
                        fallSrcX[ bufferedFlag][ bufferedY],
                        fallSrcY[ bufferedFlag][ bufferedY],
                        fallWidth[ bufferedFlag][ bufferedY],
                        fallHeight[ bufferedFlag][ bufferedY], 0,
                        spriteX + partOffsetX[partIndex] -
                        unitOffsetX[cellValue] -
                        (bufferedFlag * 2 - 1) *
                        bufferedY,
                        spriteY + partOffsetY[partIndex] -
                        unitOffsetY[cellValue], Graphics.LEFT | Graphics.TOP);
        bufferedY += 2;
        bit0Val = packedPalette[cellValue] >> 0 & 31;
        bit1Val = packedPalette[cellValue] >> 5 & 31;
        bit2Val = packedPalette[cellValue] >> 10 & 31;
        if (bufferedY > 5) {
          bufferedY = 0;
        }
        else {
          bufferedY <<= 1;
          bufferedFlag <<= 4;
          bufferedY += bufferedFlag;
        }

        if (partIndex == 0) {
          bit0Val = bufferedY;
        }
        else if (partIndex == 1) {
          bit1Val = bufferedY;
        }
        else if (partIndex == 2) {
          bit2Val = bufferedY;
        }

        packedPalette[cellValue] = (short) (
            (bit0Val << 0) + (bit1Val << 5) +
            (bit2Val << 10));
      }

    }
  }



  final void drawSingleUnit(Graphics graphics) {
    if (unitHealth[cellValue] > 0) {
      drawImageRegion(graphics, sprites[iconIds[savedCell][0]],
                      unitFrameSrcX[savedCell][curFrame], 0, spriteWidth, spriteHeight, 0,
                      spriteX, spriteY, Graphics.LEFT | Graphics.TOP);
      // Types 3 and 9 add an overlay and return. Types 2 and 8 add a 2x2 spark that moves with
      // levelBuffer.
      if (flagBuffer[cellValue] == 1) {
        if (savedCell == 3) {
          drawImageRegion(graphics, sprites[56], frameIndexTable[8][curFrame], 0,
                          clipWidths[8][curFrame], clipHeights[8][curFrame], 0,
                          spriteX + anchorTableX[8][curFrame],
                          spriteY + anchorTableY[8][curFrame], Graphics.LEFT | Graphics.TOP);
          return;
        }
        if (savedCell == 9) {
          drawImageRegion(graphics, sprites[56], frameIndexTable[9][curFrame], 0,
                          clipWidths[9][curFrame], clipHeights[9][curFrame], 0,
                          spriteX + anchorTableX[9][curFrame],
                          spriteY + anchorTableY[9][curFrame], Graphics.LEFT | Graphics.TOP);
          return;
        }
        if (savedCell == 2 || savedCell == 8) {
          game.lastCommand++;
          if (game.lastCommand > game.commandRepeat) {
            game.lastCommand = 0;
          }
          graphics.setColor(game.paletteBright[game.lastCommand]);
          graphics.fillRect(spriteX + anchorTableX[11 + cellFlag][curFrame] +
                            effectOffX[levelBuffer[cellValue]],
                            spriteY + anchorTableY[11 + cellFlag][curFrame] +
                            effectOffY[levelBuffer[cellValue]], 2, 2);
        }
      }
    }
    else if (unitHealth[cellValue] == -1) {
      auxTimer = age[cellValue];
      if (auxTimer < endState) {
        drawImageRegion(graphics, sprites[iconIds[savedCell][0]],
                        unitFrameSrcX[savedCell][curFrame], 0, spriteWidth, spriteHeight, 0,
                        spriteX, spriteY, Graphics.LEFT | Graphics.TOP);
      }

      // savedCell is replaced so both bursts use the burst entry of type 5.
      savedCell = 5;
      auxType = burstTable[savedCell];
      // Two bursts, 5 px left and 5 px right, start at age maxSteps and endState and each last
      // cycleLen[5] frames. With 2, 3 and 5 they cover ages 2-6 and 3-7.
      if (auxTimer - maxSteps >= 0 &&
          auxTimer - maxSteps < cycleLen[savedCell]) {
        auxTimer -= maxSteps;
        drawSprite(graphics, savedCell, -5, 5, cellCol, cellRow,
                      auxType, auxTimer);
        auxTimer = age[cellValue];
      }

      if (auxTimer - endState >= 0 &&
          auxTimer - endState < cycleLen[savedCell]) {
        auxTimer -= endState;
        drawSprite(graphics, savedCell, 5, 5, cellCol, cellRow,
                      auxType, auxTimer);
      }

    }
  }



  final void drawTile(Graphics graphics) {
    try {
      cellScreenX = mapAreaX + cellCol * 22;
      cellScreenY = mapAreaY + cellRow * 11;
      if (markerX > viewLeft) {
        cellScreenX -= offsetX;
      }

      if (markerY > viewTop) {
        cellScreenY -= offsetY;
      }

      if (cellRow + originY >= 0 && cellRow + originY < mapHeight
          && cellCol + originX >= 0 && cellCol + originX < mapWidth) {
        effectTimer = costGrid[cellRow + originY][cellCol + originX];
        cellObject = cells[cellRow + originY][cellCol + originX];
        if (effectTimer > 0 && sprites[imageIndex[effectTimer]] != null && cellObject < 0) {
          cellValue = (byte) ( -cellObject);
          spriteX = cellScreenX - drawOffsetX[effectTimer];
          spriteY = cellScreenY - drawOffsetY[effectTimer];
          spriteWidth = widths[effectTimer];
          spriteHeight = heights[effectTimer];
          if (spriteX < mapAreaX + mapAreaWidth && spriteX + spriteWidth > mapAreaX &&
              spriteY < mapAreaY + mapAreaHeight &&
              spriteY + spriteHeight > mapAreaY) {
            drawMonsterLayers(graphics);
            drawHealthBar(graphics);
          }

          drawFootprintEffect(graphics);
        }

      }

    }
    catch (Exception exception) {}
  }



  final void drawMonsterLayers(Graphics graphics) {
    if (buildingHealth[ -cellObject] < 0) {
      if (buildingSide[ -cellObject] != 5 &&
          buildingSide[ -cellObject] != 15) {
        if (footprintWidths[effectTimer] >= 2) {
          auxId = 35;
          drawImageRegion(
              graphics,
              sprites[imageIndex[auxId]],
              frameSrcX[auxId],
              frameSrcY[auxId],
              widths[auxId],
              heights[auxId],
              0,
              cellScreenX - drawOffsetX[auxId],
              cellScreenY - drawOffsetY[auxId], Graphics.LEFT | Graphics.TOP);
        }

        if (footprintHeights[effectTimer] >= 3) {
          auxId = 36;
          drawImageRegion(
              graphics,
              sprites[ imageIndex[auxId]],
              frameSrcX[auxId],
              frameSrcY[auxId],
              widths[auxId],
              heights[auxId],
              0,
              cellScreenX - drawOffsetX[auxId],
              cellScreenY - drawOffsetY[auxId] +
              11 * (footprintHeights[effectTimer] - anchorY[effectTimer] - 2), Graphics.LEFT | Graphics.TOP);
        }
      }
      else {
        auxId = 19;
        drawImageRegion(graphics, sprites[imageIndex[auxId]],
                        frameSrcX[auxId], frameSrcY[auxId], widths[auxId],
                        heights[auxId], 0, cellScreenX - drawOffsetX[auxId],
                        cellScreenY - drawOffsetY[auxId], Graphics.LEFT | Graphics.TOP);
        auxId = 20;
        drawImageRegion(graphics, sprites[imageIndex[auxId]],
                        frameSrcX[auxId], frameSrcY[auxId], widths[auxId],
                        heights[auxId], 0,
                        cellScreenX - drawOffsetX[auxId] - footprintWidths[auxId] * 22,
                        cellScreenY - drawOffsetY[auxId], Graphics.LEFT | Graphics.TOP);
      }

      // a collapsing object sinks into the ground
      spriteY -= buildingHealth[ -cellObject] * 3;
      spriteHeight += buildingHealth[ -cellObject] * 3;
      if (spriteHeight < 6) {
        spriteHeight = 0;
        if (spriteHeight < 6 && buildingHealth[ -cellObject] < -7) {
          buildingHealth[ -cellObject] = -25;
        }

      }

    }
  }



  final void drawHealthBar(Graphics graphics) {
    drawImageRegion(graphics, sprites[imageIndex[effectTimer]], frameSrcX[effectTimer],
                    frameSrcY[effectTimer], spriteWidth, spriteHeight, 0, spriteX, spriteY, Graphics.LEFT | Graphics.TOP);
    if (effectTimer < 19) {
      if (spriteWidth > 22) {
        spriteX += (spriteWidth - 40) / 2;
        spriteWidth = 40;
      }
      spriteY -= hpBarOffsetY[effectTimer];
      if (buildingHealth[ -cellObject] > 0 &&
          barMode[ -cellObject] >= 0) {
        fillLength = (buildingHealth[ -cellObject] * spriteWidth) / buildingMaxHealth[effectTimer];
        graphics.setColor(0);
        graphics.fillRect(spriteX - 1, spriteY, spriteWidth + 3, 3);
        if (fillLength < spriteWidth / 3) {
          graphics.setColor(16711680);
        }
        else if (fillLength < spriteWidth / 2) {
          graphics.setColor(16767237);
        }
        else {
          graphics.setColor(65280);
        }

        graphics.drawLine(spriteX, spriteY + 1, spriteX + fillLength, spriteY + 1);
      }

      if (buildingHealth[ -cellObject] > 0) {
        if (barMode[ -cellObject] > 0 && -cellObject <= 50) {
          fillLength = (buildProgress[ -cellObject] * spriteWidth) /
              trainTime[trainType[ -cellObject]];
          graphics.setColor(0);
          graphics.fillRect(spriteX - 1, spriteY + 2, spriteWidth + 3, 3);
          graphics.setColor(16508509);
          graphics.drawLine(spriteX, spriteY + 3, spriteX + fillLength,
                            spriteY + 3);
        }
        else if (barMode[ -cellObject] < 0) {
          fillLength = (buildProgress[ -cellObject] * spriteWidth) / buildTime[effectTimer];
          graphics.setColor(0);
          graphics.fillRect(spriteX - 1, spriteY, spriteWidth + 3, 3);
          graphics.setColor(4604454);
          graphics.drawLine(spriteX, spriteY + 1, spriteX + fillLength,
                            spriteY + 1);
        }

      }

    }
  }



    // Draws the damage effect over every cell of a destroyed object's footprint.
    final void drawFootprintEffect(Graphics graphics) {
        if (buildingHealth[-cellObject] < 0) {
            outerStep = 0;
            while (outerStep < footprintHeights[objectType]) {
                innerStep = 0;
                while (innerStep < footprintWidths[objectType]) {
                    cellRatio = buildingX[cellValue] + innerStep - originX - anchorX[objectType];
                    barWidth = buildingY[cellValue] + outerStep - originY - anchorY[objectType];
                    if (cellCol >= 0 && cellCol < mapAreaWidth && cellRow >= 0 && cellRow < mapAreaHeight) {
                        drawType = 5;
                        auxType = burstTable[drawType];
                        // The frame advances as health falls further below zero, and each cell is
                        // offset by its damageTable so cells start at different times. For
                        // example, health -5 with variation 1 gives 5 - 1 - 2 = 2.
                        auxTimer = (byte) (-buildingHealth[cellValue] - damageTable[innerStep][outerStep] - 2);
                        if (buildingHealth[cellValue] < -7) {
                            auxTimer -= 7;
                        }
                        if (auxTimer >= 0 && auxTimer < 5) {
                            drawSprite(graphics, drawType, cellCol, cellRow, cellRatio, barWidth, auxType, auxTimer);
                        }
                    }
                    innerStep++;
                }
                outerStep++;
            }
        }
    }



    // Draws a short randomly jittered line segment along the current direction.
    final void drawSparkLine(Graphics graphics) {
        candidate = levelBuffer[cellValue];
        outerStep = (random.nextInt() & 0xf) % 3 + 1;
        innerStep = mapAreaX + cellCol * 22 + (random.nextInt() & 0xff) % 11 + unitOffsetX[cellValue];
        rectX = mapAreaY + cellRow * 11 + (random.nextInt() & 0xff) % 6 + unitOffsetY[cellValue];
        if (drawType == 12 || drawType == 13) {
            if (auxTimer == 0 || auxTimer == 2) {
                graphics.setColor(game.paletteBright[game.lastCommand]);
                graphics.drawRect(mapAreaX + cellCol * 22 + anchorTableX[drawType + 1][candidate], mapAreaY + cellRow * 11 + anchorTableY[drawType + 1][candidate], 1, 1);
            }
            innerStep += anchorTableX[drawType + 1][candidate];
            rectX += anchorTableY[drawType + 1][candidate];
        }
        if (markerX > viewLeft) {
            innerStep -= offsetX;
        }
        if (markerY > viewTop) {
            rectX -= offsetY;
        }
        // The segment runs from outerStep to outerStep + 1 steps along (posX, posY). For
        // example, with posX 2, posY 1 and outerStep 2, it goes from (+4, +2) to (+6, +3).
        drawX = innerStep + posX * outerStep;
        drawY = rectX + posY * outerStep;
        offsetPixelY = innerStep + posX * (outerStep + 1);
        animStep = rectX + posY * (outerStep + 1);
        if (game.lastCommand > game.commandRepeat) {
            game.lastCommand = 0;
        }
        graphics.setColor(game.paletteBright[game.lastCommand]);
        graphics.drawLine(drawX, drawY, offsetPixelY, animStep);
    }



    final void drawProjectile(Graphics graphics) {
        candidate = levelBuffer[cellValue];
        drawX = mapAreaX + cellCol * 22 + frameX[cellValue];
        drawY = mapAreaY + cellRow * 11 + frameY[cellValue];
        if (colsB[cellValue] == -1) {
            drawX += 22;
        }
        if (atkBuffer[cellValue] == -1) {
            drawY += 11;
        }
        if (markerX > viewLeft) {
            drawX -= offsetX;
        }
        if (markerY > viewTop) {
            drawY -= offsetY;
        }
        if (auxType == 6) {
            drawImageRegion(graphics, sprites[53], frameIndexTable[auxType][candidate], 0, clipWidths[auxType][candidate], clipHeights[auxType][candidate], 0, drawX, drawY, Graphics.LEFT | Graphics.TOP);
            // For any auxType other than 6 or 7, trailKind keeps its previous value.
            trailKind = 0;
        } else if (auxType == 7) {
            drawImageRegion(graphics, sprites[54], frameIndexTable[auxType][candidate], 0, clipWidths[auxType][candidate], clipHeights[auxType][candidate], 0, drawX, drawY, Graphics.LEFT | Graphics.TOP);
            trailKind = 1;
        }
        if (sprites[55] != null) {
            drawX += trailOffsetX[trailKind][candidate];
            drawY += trailOffsetY[trailKind][candidate];
            // Trail pieces step back against the flight direction.
            trailIndex = 0;
            while (trailIndex < 4) {
                // Each step back grows, using integer division. With posX 12 the steps are 2,
                // 4, 6 and 8, which puts the pieces at -2, -6, -12 and -20.
                drawX -= (trailIndex + 1) * posX / 6;
                drawY -= (trailIndex + 1) * posY / 6;
                drawImageRegion(graphics, sprites[55], trailSrcX[trailKind][trailIndex], 0, trailWidths[trailKind][trailIndex], trailHeights[trailKind][trailIndex], 0, drawX, drawY, Graphics.LEFT | Graphics.TOP);
                trailIndex++;
            }
        }
    }



    final void drawExplosion(Graphics graphics) {
        // Here cellValue is negative; the actor index is its negation.
        drawType = unitTypes[-cellValue];
        auxType = burstTable[drawType];
        auxTimer = actionParams[-cellValue];
        // Actor 101 takes its frame from the damageTable of its own cell.
        if (-cellValue == 101) {
            auxTimer = damageTable[unitY[-cellValue]][unitX[-cellValue]];
        }
        cellSlots[cellRow][cellCol][slotIndex] = 0;
        if (cellObject >= 1 && cellObject <= 100) {
            drawX = unitOffsetX[cellObject];
            drawY = unitOffsetY[cellObject];
        } else {
            drawX = 0;
            drawY = 0;
        }
        if ((auxType == 1 || auxType == 2 || auxType == 3) && auxTimer >= 0) {
            drawSprite(graphics, drawType, drawX - targetDistSq * 3, drawY - targetDistSq * 2, cellCol, cellRow, auxType, auxTimer);
        }
        targetDistSq++;
    }



    // Draws one frame of a sprite centred on the given map cell.
    final void drawSprite(Graphics graphics, byte spriteIndex, int extraX, int extraY, int column, int row, byte kind, byte spriteFrameIndex) {
        try {
            // The +11 and +6 put the anchor near the cell centre. For example, column 3 with frame
            // anchor 5 and offset 0 gives mapAreaX + 66 + 11 - 5 = mapAreaX + 72.
            int px = mapAreaX + column * 22 + 11 - anchorTableX[kind][spriteFrameIndex] + extraX;
            int py = mapAreaY + row * 11 + 6 - anchorTableY[kind][spriteFrameIndex] + extraY;
            if (markerX > viewLeft) {
                px -= offsetX;
            }
            if (markerY > viewTop) {
                py -= offsetY;
            }
            drawImageRegion(graphics, sprites[iconTable[spriteIndex]], frameIndexTable[kind][spriteFrameIndex], 0, clipWidths[kind][spriteFrameIndex], clipHeights[kind][spriteFrameIndex], 0, px, py, Graphics.LEFT | Graphics.TOP);
            return;
        } catch (Exception ignored) {
            return;
        }
    }



    // Preview of the building about to be placed, with its frame and cost panel.
    final void drawPlacementPreview(Graphics graphics) {
        if (currentState == 4) {
            objectType = selectedIndex;
            drawX = mapAreaX + 22 * markerX - drawOffsetX[objectType];
            drawY = mapAreaY + 11 * markerY - drawOffsetY[objectType];
            if (markerX > viewLeft) {
                drawX -= offsetX;
            }
            if (markerY > viewTop) {
                drawY -= offsetY;
            }
            drawImageRegion(graphics, sprites[objectType], frameSrcX[objectType], 0, widths[objectType], heights[objectType], 0, drawX, drawY, Graphics.LEFT | Graphics.TOP);
            if (objectType == 7 || objectType == 17) {
                drawImageRegion(graphics, sprites[objectType], unitFrameSrcX[4][1], 0, unitFrameWidths[4][1], unitFrameHeights[4][1], 0, drawX + unitAnchorX[4][1], drawY - unitAnchorY[4][1], Graphics.LEFT | Graphics.TOP);
            }
            confirmReady = true;
            checkPlacementRange(graphics);
            if (!canAct) {
                confirmReady = false;
            }
            if (confirmReady) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(16711680);
            }
            posY = drawY;
            cellStartRow = heights[objectType];
            if (objectType == 7 || objectType == 17) {
                posY -= unitFrameHeights[4][0] - 3;
                cellStartRow += unitFrameHeights[4][0] - 3;
                drawX--;
            }
            graphics.drawRect(drawX, posY, widths[objectType], cellStartRow);
            graphics.drawRect(drawX + 1, posY + 1, widths[objectType] - 2, cellStartRow - 2);
            if (buildCostA[objectType] <= 99 && buildCostB[objectType] <= 99) {
                barHeight = game.bitmapFontWidth * 2 + 1;
            } else {
                barHeight = game.bitmapFontWidth * 3 - 3;
            }
            panelHeight = game.bitmapFontHeight * 2 + 2;
            drawX += widths[objectType] + 2;
            drawY += heights[objectType] - panelHeight;
            graphics.setColor(0);
            graphics.fillRect(drawX, drawY, barHeight, panelHeight);
            if (buildCostA[objectType] <= playerStats[0] && buildCostB[objectType] <= playerStats[1]) {
                graphics.setColor(16508509);
            } else {
                graphics.setColor(16711680);
            }
            graphics.drawRect(drawX - 1, drawY - 1, barHeight + 1, panelHeight + 1);
            game.showText(graphics, Integer.toString(buildCostA[objectType]), drawX + 1, drawY + 1, 1, false);
            game.showText(graphics, Integer.toString(buildCostB[objectType]), drawX + 1, drawY + game.bitmapFontHeight + 2, 1, false);
        }
    }



    // Checks the cursor cell and draws the range circle of each eligible object.
    final void checkPlacementRange(Graphics graphics) {
        // Type 5 is valid only on terrain 19 and ignores fitShape.
        if (objectType == 5) {
            if (costGrid[markerY + originY][markerX + originX] == 19) {
                confirmReady = true;
            } else if (costGrid[markerY + originY][markerX + originX] != 19) {
                confirmReady = false;
            }
        } else if (!fitShape(objectType, (short) (markerX + originX), (short) (markerY + originY), false)) {
            confirmReady = false;
        }
        canAct = false;
        slotIndex = 1;
        while (slotIndex <= 50) {
            if (buildingKind[slotIndex] == 1 && trainType[slotIndex] > -1) {
                offsetPixelY = (short) (buildingX[slotIndex] - (markerX + originX) - 1);
                animStep = (short) (buildingY[slotIndex] - (markerY + originY) - 1);
                graphics.setColor(65280);
                if (offsetPixelY * offsetPixelY + animStep * animStep > maxUnits * maxUnits) {
                    graphics.setColor(16711680);
                } else {
                    canAct = true;
                }
                cellRatio = mapAreaX + 22 * (buildingX[slotIndex] - originX);
                barWidth = mapAreaY + 11 * (buildingY[slotIndex] - originY);
                if (markerX > viewLeft) {
                    cellRatio -= offsetX;
                }
                if (markerY > viewTop) {
                    barWidth -= offsetY;
                }
                barHeight = 22 * maxUnits;
                panelHeight = 11 * maxUnits;
                try {
                    graphics.drawArc(cellRatio - barHeight - 11, barWidth - panelHeight, barHeight * 2, panelHeight * 2, 0, 360);
                } catch (Exception ignored) {}
            }
            slotIndex++;
        }
    }



    final void drawCursor(Graphics graphics) {
        try {
            drawCursorMarkers(graphics);
            drawTargetArrows(graphics);
            cellObject = cells[originY + markerY][originX + markerX];
            // A negative cells entry from -1 to -50 refers to an object slot; -101 marks the
            // special tile.
            if (cellObject < 0 && -cellObject >= 1 && -cellObject <= 50) {
                drawObjectHighlight(graphics);
            } else if (cellObject == -101) {
                drawSpecialTileHover(graphics);
            } else if (game.message.equals(game.hoverText)) {
                game.hoverText = game.texts[33];
                game.message = game.texts[29];
                game.firstFrame = true;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }



    final void drawCursorMarkers(Graphics graphics) {
        posX = mapAreaX + 22 * markerX;
        posY = mapAreaY + 11 * markerY;
        if (markerX > viewLeft) {
            posX -= offsetX;
        }
        if (markerY > viewTop) {
            posY -= offsetY;
        }
        // 10 means no marker.
        if (cursorMarker != 10) {
            cellStartCol = markerWidths[cursorMarker];
            cellStartRow = markerHeights[cursorMarker];
            drawImageRegion(graphics, sprites[61], markerSrcX[cursorMarker], markerSrcY[cursorMarker], cellStartCol, cellStartRow, 0, posX + markerOffsetX[cursorMarker], posY + markerOffsetY[cursorMarker], Graphics.LEFT | Graphics.TOP);
        }
        if (overlayMarker != 10) {
            cellStartCol = markerWidths[overlayMarker];
            cellStartRow = markerHeights[overlayMarker];
            drawImageRegion(graphics, sprites[61], markerSrcX[overlayMarker], markerSrcY[overlayMarker], cellStartCol, cellStartRow, 0, posX + markerOffsetX[overlayMarker], posY + markerOffsetY[overlayMarker], Graphics.LEFT | Graphics.TOP);
        }
    }



    final void drawTargetArrows(Graphics graphics) {
        if (arrowsShown) {
            posX = mapAreaX + 22 * (arrowTargetX - originX);
            posY = mapAreaY + 11 * (arrowTargetY - originY);
            // A positive arrowTargetUnit overrides the target cell with the actor's cell plus its
            // pixel offset.
            if (arrowTargetUnit > 0) {
                drawType = unitTypes[arrowTargetUnit];
                candidate = actionFrames[arrowTargetUnit];
                posX = mapAreaX + 22 * (unitX[arrowTargetUnit] - originX);
                posY = mapAreaY + 11 * (unitY[arrowTargetUnit] - originY);
                posX += unitOffsetX[arrowTargetUnit];
                posY += unitOffsetY[arrowTargetUnit];
            }
            if (markerX > viewLeft) {
                posX -= offsetX;
            }
            if (markerY > viewTop) {
                posY -= offsetY;
            }
            slotIndex = 0;
            while (slotIndex < effectDy.length) {
                // baseFrame shifts the source row. arrowStep moves each arrow by its step,
                // toward the target for the left and right arrows.
                drawImageRegion(graphics, sprites[64], arrowSrcX[slotIndex], arrowSrcY[slotIndex] - baseFrame, arrowWidths[slotIndex], arrowHeights[slotIndex], 0,
                        posX + effectDx[slotIndex] + effectDxScale[slotIndex] * arrowStep, posY + effectDy[slotIndex] + effectDyScale[slotIndex] * arrowStep, Graphics.LEFT | Graphics.TOP);
                slotIndex++;
            }
        }
    }



    final void drawObjectHighlight(Graphics graphics) {
        cellObject = (byte) -cellObject;
        objectType = buildingKind[cellObject];
        if (buildingSide[cellObject] == 0 && buildingHealth[cellObject] > 0) {
            posX = playLeft + 22 * (buildingX[cellObject] - originX) - drawOffsetX[objectType];
            posY = mapAreaY + 11 * (buildingY[cellObject] - originY) - drawOffsetY[objectType];
            cellStartCol = widths[objectType];
            cellStartRow = heights[objectType];
            if (objectType == 7 || objectType == 17) {
                posY -= unitFrameHeights[4][0] - 5;
                cellStartRow += unitFrameHeights[4][0] - 5;
            }
            if (markerX > viewLeft) {
                posX -= offsetX;
            }
            if (markerY > viewTop) {
                posY -= offsetY;
            }
            graphics.setColor(16508509);
            graphics.drawRect(posX - 2, posY - 2, cellStartCol + 4, cellStartRow + 4);
            graphics.drawRect(posX - 1, posY - 1, cellStartCol + 2, cellStartRow + 2);
        }
        byte inputMode = game.messageTimer;
        if (inputMode == -1 && cellObject != selectedIndex && !game.message.equals(game.hoverText)) {
            game.hoverText = game.texts[buildingKind[cellObject] + 60];
            game.message = game.hoverText;
            game.firstFrame = true;
        }
    }



    // Hover text for the special tile: depends on terrain types 19 and 20 in the surrounding cells.
    final void drawSpecialTileHover(Graphics graphics) {
        if (originY + markerY - 2 >= 0 && originX + markerX + 1 < mapWidth) {
            if (costGrid[originY + markerY][originX + markerX] != 19 && costGrid[originY + markerY - 1][originX + markerX] != 19
                    && costGrid[originY + markerY - 2][originX + markerX] != 19 && costGrid[originY + markerY - 1][originX + markerX + 1] != 19
                    && costGrid[originY + markerY - 2][originX + markerX + 1] != 19 && costGrid[originY + markerY][originX + markerX + 1] != 19
                    && costGrid[originY + markerY][originX + markerX] != 20 && costGrid[originY + markerY - 1][originX + markerX] != 20
                    && costGrid[originY + markerY - 2][originX + markerX] != 20 && costGrid[originY + markerY - 1][originX + markerX + 1] != 20
                    && costGrid[originY + markerY - 2][originX + markerX + 1] != 20 && costGrid[originY + markerY][originX + markerX + 1] != 20) {
                if (game.message.equals(game.hoverText)) {
                    game.hoverText = game.texts[33];
                    game.message = game.texts[29];
                    game.firstFrame = true;
                }
            } else {
                byte inputMode = game.messageTimer;
                if (inputMode == -1 && !game.message.equals(game.hoverText)) {
                    game.hoverText = game.texts[60];
                    game.message = game.hoverText;
                    game.firstFrame = true;
                    return;
                }
            }
        }
    }



    /**
     * Draws the item panel for currentState 1 or the unit panel for currentState 2. Any other mode draws
     * nothing.
     */
    final void drawHud(Graphics graphics) {
        byte item = 0;
        try {
            if (this.currentState == 2 || this.currentState == 1) {
                // the popup goes above or below the selection, depending on its screen half
                int panelY;
                // A selection below viewTop puts the panel at the top of the view, otherwise at the
                // bottom, so it does not cover the selected slot.
                if (markerY > viewTop) {
                    panelY = playTop + this.gameData.popupTopY;
                } else {
                    panelY = playTop + playHeight - this.gameData.popupHeight;
                }
                int panelX = this.playLeft + playWidth - this.gameData.popupWidth;
                if (this.currentState == 1) {
                    if (footprintHeights[activeGroup] == 2) {
                        item = kind2TrainTypes[anchorX[activeGroup]];
                    } else if (footprintHeights[activeGroup] == 3) {
                        item = kind3TrainTypes[anchorX[activeGroup]];
                    }
                    for (int part = 0; part <= 3; part++) {
                        graphics.setColor(this.game.colors[part]);
                        graphics.fillRect(panelX + this.game.popupRectX[part], panelY + this.game.popupRectY[part],
                                this.game.popupRectWidth[part], this.game.popupRectHeight[part]);
                    }
                    graphics.setColor(6249263);
                    graphics.fillRect(panelX + this.game.popupRectX[19], panelY + this.game.popupRectY[19],
                            this.game.popupRectWidth[19], this.game.popupRectHeight[19]);
                    graphics.setColor(5197619);
                    graphics.fillRect(panelX + this.game.popupRectX[9], panelY + this.game.popupRectY[9],
                            this.game.popupRectWidth[9] + 1, this.game.popupRectHeight[9] + 1);
                    for (int part = 4; part <= 6; part++) {
                        graphics.setColor(this.game.colors[part]);
                        graphics.drawRect(panelX + this.game.popupRectX[part], panelY + this.game.popupRectY[part],
                                this.game.popupRectWidth[part], this.game.popupRectHeight[part]);
                    }
                    if (this.game.scale <= 1) {
                        int part = 9 + this.game.scale;
                        graphics.setColor(this.game.colors[part]);
                        graphics.drawRect(panelX + this.game.popupRectX[part], panelY + this.game.popupRectY[part],
                                this.game.popupRectWidth[part], this.game.popupRectHeight[part]);
                    }
                    // For these line parts, popupRectWidth and popupRectHeight hold the end point
                    // relative to the panel, not a size, so both ends get the panel origin added.
                    for (int line = 7; line <= 8; line++) {
                        graphics.setColor(this.game.colors[line]);
                        graphics.drawLine(panelX + this.game.popupRectX[line], panelY + this.game.popupRectY[line],
                                panelX + this.game.popupRectWidth[line], panelY + this.game.popupRectHeight[line]);
                    }
                    for (int slot = 0; slot < this.gameData.trainIconX.length - 2; slot++) {
                        if (this.gameData.trainIconX[slot] != 0) {
                            drawImageRegion(graphics, sprites[63], this.game.iconSrcX[slot], this.game.iconSrcY[slot],
                                    this.game.iconWidth[slot], this.game.iconHeight[slot], 0,
                                    panelX + this.gameData.trainIconX[slot], panelY + this.gameData.trainIconY[slot], Graphics.LEFT | Graphics.TOP);
                            if (this.game.actionMap[slot] != 0) {
                                this.game.textBuffer.delete(0, 300);
                                this.game.textBuffer.append(this.game.texts[34]);
                                if (this.game.actionMap[slot] == 11) {
                                    this.game.textBuffer.append(attackValues[item] / 10);
                                } else if (this.game.actionMap[slot] == 10) {
                                    this.game.textBuffer.append(attackRange[item] / 10);
                                } else if (this.game.actionMap[slot] == 12) {
                                    this.game.textBuffer.append(divisorTable[item]);
                                } else if (this.game.actionMap[slot] == 13) {
                                    this.game.textBuffer.append(costA[item]);
                                } else if (this.game.actionMap[slot] == 14) {
                                    this.game.textBuffer.append(costB[item]);
                                }
                                this.game.showText(graphics, this.game.textBuffer.toString(),
                                        panelX + this.gameData.statLabelX[slot], panelY + this.gameData.statLabelY[slot], 1, false);
                            }
                        }
                    }
                    this.game.showText(graphics, this.game.texts[item + 46],
                            panelX + this.gameData.trainIconX[16], panelY + this.gameData.trainIconY[16], 1, true);
                    graphics.setColor(65280);
                    byte frameW = unitFrameWidths[item][7];
                    byte frameH = unitFrameHeights[item][7];
                    // The frame is centered in a square whose side is popupRectHeight[6], e.g. side
                    // 30 and width 20 give padX 5. A frame larger than the square gives a negative
                    // pad.
                    int padX = (this.game.popupRectHeight[6] - frameW) / 2;
                    int padY = (this.game.popupRectHeight[6] - frameH) / 2;
                    int drawX = panelX + this.game.popupRectX[9] + padX + 4;
                    int drawY = panelY + this.game.popupRectY[9] + padY;
                    int baseX = drawX;
                    int baseY = drawY;
                    int copies;
                    // Items 0 and 1 are drawn three times at the partOffsetX/partOffsetY offsets,
                    // e.g. the first copy at (-6, +2). copies must not exceed those arrays' length
                    // of 3.
                    if (item != 0 && item != 1) {
                        copies = 1;
                    } else {
                        copies = 3;
                    }
                    for (int copy = 0; copy < copies; copy++) {
                        if (item == 0 || item == 1) {
                            drawX = baseX + partOffsetX[copy];
                            drawY = baseY + partOffsetY[copy];
                        }
                        drawImageRegion(graphics, sprites[iconIds[item][0]], unitFrameSrcX[item][7], 0,
                                unitFrameWidths[item][7], unitFrameHeights[item][7], 0, drawX, drawY, Graphics.LEFT | Graphics.TOP);
                    }
                    for (int arrow = 0; arrow < 2; arrow++) {
                        int position;
                        if (this.game.scale == 0) {
                            position = arrow;
                        } else {
                            if (this.game.scale != 1) {
                                break;
                            }
                            position = arrow + 2;
                        }
                        drawImageRegion(graphics, sprites[63], this.game.iconSrcX[arrow + 4],
                                this.game.iconSrcY[arrow + 4], this.game.iconWidth[arrow + 4],
                                this.game.iconHeight[arrow + 4], 0, panelX + this.gameData.trainArrowX[position],
                                panelY + this.gameData.trainArrowY[position], Graphics.LEFT | Graphics.TOP);
                    }
                    this.game.textBuffer.delete(0, 300);
                    String creditText = this.game.textBuffer.append("@").append(credits).toString();
                    this.game.showText(graphics, creditText, panelX + this.gameData.trainIconX[17],
                            panelY + this.gameData.trainIconY[17], 1, false);
                    for (int button = 0; button <= 7; button++) {
                        if (button < 5 || button == this.game.scale + 3) {
                            drawImageRegion(graphics, sprites[63], this.gameData.popupButtonSrcX[button],
                                    this.gameData.popupButtonSrcY[button], this.gameData.popupButtonWidth[button],
                                    this.gameData.popupButtonHeight[button], 0, panelX + this.gameData.popupButtonX[button],
                                    panelY + this.gameData.popupButtonY[button], Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    return;
                }
                if (this.currentState == 2) {
                    byte unit = buildableKinds[anchorX[activeGroup]];
                    for (int part = 1; part <= 3; part++) {
                        graphics.setColor(this.game.colors[part]);
                        graphics.fillRect(panelX + this.game.popupRectX[part], panelY + this.game.popupRectY[part],
                                this.game.popupRectWidth[part], this.game.popupRectHeight[part]);
                    }
                    graphics.setColor(6249263);
                    graphics.fillRect(panelX + this.game.popupRectX[18], panelY + this.game.popupRectY[18],
                            this.game.popupRectWidth[18], this.game.popupRectHeight[18]);
                    for (int part = 4; part <= 5; part++) {
                        graphics.setColor(this.game.colors[part]);
                        graphics.drawRect(panelX + this.game.popupRectX[part], panelY + this.game.popupRectY[part],
                                this.game.popupRectWidth[part], this.game.popupRectHeight[part]);
                    }
                    for (int line = 7; line <= 8; line++) {
                        graphics.setColor(this.game.colors[line]);
                        graphics.drawLine(panelX + this.game.popupRectX[line], panelY + this.game.popupRectY[line],
                                panelX + this.game.popupRectWidth[line], panelY + this.game.popupRectHeight[line]);
                    }
                    for (int slot = 0; slot < this.gameData.buildIconX.length - 2; slot++) {
                        if (this.gameData.buildIconX[slot] != 0) {
                            drawImageRegion(graphics, sprites[63], this.game.iconSrcX[slot], this.game.iconSrcY[slot],
                                    this.game.iconWidth[slot], this.game.iconHeight[slot], 0,
                                    panelX + this.gameData.buildIconX[slot], panelY + this.gameData.buildIconY[slot], Graphics.LEFT | Graphics.TOP);
                            if (this.game.actionMap[slot] != 13 && this.game.actionMap[slot] != 14) {
                                continue;
                            }
                            this.game.textBuffer.delete(0, 300);
                            if (this.game.actionMap[slot] == 13) {
                                this.game.textBuffer.append(this.game.texts[34]).append(buildCostA[unit]);
                            } else if (this.game.actionMap[slot] == 14) {
                                this.game.textBuffer.append(this.game.texts[34]).append(buildCostB[unit]);
                            }
                            this.game.showText(graphics, this.game.textBuffer.toString(),
                                    panelX + this.gameData.statLabelX[slot], panelY + this.gameData.statLabelY[slot], 1, false);
                        }
                    }
                    byte cropX = hpBarOffsetY[unit];
                    byte cropY = footprintWidths[unit];
                    int areaW = this.game.popupRectWidth[5] - 4;
                    int areaH = this.game.popupRectHeight[5] - 3;
                    int marginX = 0;
                    int marginY = 0;
                    // center frames smaller than the preview area instead of cropping them
                    if (imageIndex[unit] - cropX < areaW) {
                        cropX = 0;
                        if (imageIndex[unit] < areaW) {
                            marginX = (areaW - imageIndex[unit]) / 2;
                            areaW = imageIndex[unit];
                        }
                    }
                    if (widths[unit] - cropY < areaH) {
                        cropY = 0;
                        if (widths[unit] < areaH) {
                            marginY = (areaH - widths[unit]) / 2;
                            areaH = widths[unit];
                        }
                    }
                    int offsetX = marginX + this.game.popupRectX[11];
                    int offsetY = marginY + this.game.popupRectY[11];
                    if (unit == 7) {
                        drawImageRegion(graphics, sprites[unit], frameSrcX[unit], frameSrcY[unit], imageIndex[unit],
                                widths[unit], 0, panelX + offsetX + 1, panelY + offsetY + 1 + 5, Graphics.LEFT | Graphics.TOP);
                        drawImageRegion(graphics, sprites[unit], unitFrameSrcX[4][1], 0, unitFrameWidths[4][1],
                                unitFrameHeights[4][1], 0, panelX + offsetX + 1 + unitAnchorX[4][1],
                                panelY + offsetY + 1 + 5 - unitAnchorY[4][1], Graphics.LEFT | Graphics.TOP);
                    } else {
                        drawImageRegion(graphics, sprites[unit], cropX, cropY, areaW, areaH, 0, panelX + offsetX + 1,
                                panelY + offsetY + 1, Graphics.LEFT | Graphics.TOP);
                    }
                    if (this.game.scale == 0) {
                        graphics.setColor(this.game.colors[11]);
                        graphics.drawRect(panelX + this.game.popupRectX[11], panelY + this.game.popupRectY[11],
                                this.game.popupRectWidth[11], this.game.popupRectHeight[11]);
                    }
                    for (int arrow = 0; arrow < 2; arrow++) {
                        if (this.game.scale == 0) {
                            drawImageRegion(graphics, sprites[63], this.game.iconSrcX[arrow + 4],
                                    this.game.iconSrcY[arrow + 4], this.game.iconWidth[arrow + 4],
                                    this.game.iconHeight[arrow + 4], 0, panelX + this.gameData.buildArrowX[arrow],
                                    panelY + this.gameData.buildArrowY[arrow], Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    for (int button = 0; button <= 7; button++) {
                        if (button < 5 || button == this.game.scale + 4) {
                            drawImageRegion(graphics, sprites[63], this.gameData.popupButtonSrcX[button],
                                    this.gameData.popupButtonSrcY[button], this.gameData.popupButtonWidth[button],
                                    this.gameData.popupButtonHeight[button], 0, panelX + this.gameData.popupButtonX[button],
                                    panelY + this.gameData.popupButtonY[button], Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    this.game.showText(graphics, this.game.texts[60 + unit],
                            panelX + this.gameData.buildIconX[16], panelY + this.gameData.buildIconY[16], 1, true);
                    return;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }



    protected final void keyPressed(int keyCode) {
        try {
            // Only this method sets keyDown and busy2. While either is still set, every further
            // press is ignored before any flag is touched.
            if (keyDown) {
                return;
            }
            keyDown = true;
            if (busy2) {
                return;
            }
            busy2 = true;
            idleTicks = 0;
            // soft keys
            if (keyCode == -6 || keyCode == 6) {
                leftSoftPressed = true;
                return;
            }
            if (keyCode == -7 || keyCode == 7) {
                rightSoftPressed = true;
                return;
            }
            if (keyCode == KEY_STAR) {
                leftSoftPressed = true;
                return;
            }
            if (keyCode == KEY_POUND) {
                rightSoftPressed = true;
                return;
            }
            if (keyCode != KEY_STAR && keyCode != KEY_POUND) {
                // Number keys set their flag or groupKey and continue to the game-action check. One
                // press can therefore set both a group key and a direction flag.
                if (keyCode == KEY_NUM0) {
                    zeroKeyPressed = true;
                } else if (keyCode == KEY_NUM1) {
                    groupKey = 1;
                    groupKeyHeld = true;
                } else if (keyCode == KEY_NUM3) {
                    groupKey = 3;
                    groupKeyHeld = true;
                } else if (keyCode == KEY_NUM7) {
                    groupKey = 7;
                    groupKeyHeld = true;
                } else if (keyCode == KEY_NUM9) {
                    groupKey = 9;
                    groupKeyHeld = true;
                }
            }
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {}
            if (gameAction == FIRE) {
                firePressed = true;
                fireHeld = true;
                // While fire is locked, a new press leaves fireHoldTicks running instead of
                // restarting it.
                if (!areaSelecting) {
                    fireHoldTicks = 0;
                }
            } else if (gameAction == UP) {
                upHeld = true;
            } else if (gameAction == DOWN) {
                downHeld = true;
            } else if (gameAction == LEFT) {
                leftHeld = true;
            } else if (gameAction == RIGHT) {
                this.rightHeld = true;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }



   protected final void keyReleased(int keyCode) {
      try {
         this.idleTicks = 0;
         switch(keyCode) {
         case KEY_STAR:
         case KEY_POUND:
         default:
            break;
         case KEY_NUM0:
            this.zeroKeyPressed = false;
            break;
         case KEY_NUM1:
            this.groupKeyHeld = false;
            break;
         case KEY_NUM3:
            this.groupKeyHeld = false;
            break;
         case KEY_NUM7:
            this.groupKeyHeld = false;
            break;
         case KEY_NUM9:
            this.groupKeyHeld = false;
         }

         try {
            this.gameAction = this.getGameAction(keyCode);
         } catch (Exception ignored) {
         }

         if (this.gameAction == FIRE) {
            this.fireHeld = false;
            // A FIRE release counts as a tap only while fireHoldTicks is below 5. tick() raises
            // fireHoldTicks by one per tick up to 6, and sets it to 5 after handling a tap.
            if (this.fireHoldTicks < 5) {
               this.fireTapped = true;
            }
         }

         if (this.busy2) {
            this.deferred = true;
         } else if (this.cursorActive) {
            if (this.gameAction == UP) {
               this.upHeld = false;
            } else if (this.gameAction == DOWN) {
               this.downHeld = false;
            } else if (this.gameAction == LEFT) {
               this.leftHeld = false;
            } else if (this.gameAction == RIGHT) {
               this.rightHeld = false;
            }

         }
      } catch (Exception ex) {
      }
   }



   /**
    * updateLongPress runs before finishAreaSelection, and it clears fireHeld when it starts
    * a selection. That selection is therefore closed in the same tick only if groupKeyTicks is
    * already 5.
    */
   final void tick() {
      this.cellStartCol = 0;
      this.cellStartRow = 0;
      this.tileValue = 0;
      this.bestCombo = 0;
      this.cellEndRow = 0;
      this.groupIndex = 0;

      try {
         this.updateLongPress();
         this.finishAreaSelection();
         if (this.idleTicks != 1 || "n208_208".equals("n208") || "n208_208".equals("n208_jit")) {
            this.moveCursor();
         }

         ++this.idleTicks;
         if (this.fireHoldTicks <= 5) {
            ++this.fireHoldTicks;
         }

         if (this.fireTapped) {
            this.fireTapped = false;
            this.fireHoldTicks = 5;
            this.game.scale = 0;
            this.game.cursorRow = 0;
            if (this.currentState == 0 || this.currentState == 3) {
               this.tileValue = this.cells[this.markerY + this.originY][this.markerX + this.originX];
               this.selectTarget();
            }
         }

         if (this.firePressed) {
            this.firePressed = false;
            this.game.scale = 0;
            this.game.cursorRow = 0;
            this.interactWithTile();
         }

         this.switchActiveGroup();
         this.selectGroup();
         this.updateTimers();
         this.updateCursorMarkers();
         this.updateHighlight();
      } catch (Exception ex) {
      }

   }



   final void updateLongPress() {
      if (this.fireHeld && this.currentState != 4) {
         ++this.holdFrames;
         this.tileValue = this.cells[this.markerY + this.originY][this.markerX + this.originX];
         if (1 <= -this.tileValue && 50 >= -this.tileValue) {
            return;
         }

         // held long enough: start an area selection at the cursor
         if (this.holdFrames > 5) {
            this.areaSelecting = true;
            this.fireHeld = false;
            this.holdFrames = 0;
            this.activeGroup = 4;
            this.selectedUnit = 0;
            this.selectedIndex = 0;
            this.areaAnchorX = this.markerX + this.originX;
            this.areaAnchorY = this.markerY + this.originY;

            // Group 4 is emptied and its units are unlinked here, because finishAreaSelection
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



   final void finishAreaSelection() {
      if (this.areaSelecting && this.fireHeld || this.areaSelecting && this.groupKeyTicks >= 5) {
         this.areaSelecting = false;
         this.fireHeld = false;
         this.firePressed = false;
         this.bestCombo = 0;

         // Scans rows viewBottom+1..areaY+viewHeight and columns viewRight+1..areaX+viewWidth inclusive. With viewWidth
         // = 3 that is three columns starting one right of viewRight.
         for(this.cellStartRow = this.viewBottom + 1; this.cellStartRow <= this.viewBottom + this.viewHeight; ++this.cellStartRow) {
            for(this.cellStartCol = this.viewRight + 1; this.cellStartCol <= this.viewRight + this.viewWidth; ++this.cellStartCol) {
               this.tileValue = this.cells[this.cellStartRow][this.cellStartCol];
               if (this.tileValue >= 1 && this.tileValue <= 50) {
                  if (this.bestCombo < 20) {
                     this.groups[4][this.bestCombo] = this.tileValue;
                     this.linkedIds[this.tileValue] = 4;
                  }

                  ++this.bestCombo;
               }
            }
         }

         if (this.groups[4][0] == 0) {
            this.currentState = 0;
         } else {
            this.activeGroup = 4;
            this.currentState = 3;
            this.cellEndRow = this.bestCombo;
            if (this.cellEndRow > 20) {
               this.cellEndRow = 20;
            }

            this.game.textBuffer.delete(0, 300);
            this.game.message = this.game.textBuffer.append(this.game.texts[73]).append(this.cellEndRow).toString();
            this.game.firstFrame = true;
            this.game.messageTimer = 0;
         }

         this.viewRight = 0;
         this.viewBottom = 0;
         this.viewWidth = 0;
         this.viewHeight = 0;
      }

   }



   final void moveCursor() {
      if (this.leftHeld) {
         if (this.currentState == 4 && this.markerX < 2) {
            return;
         }

         if (this.markerX > this.viewLeft) {
            --this.markerX;
         } else if (this.originX > 0) {
            --this.originX;
         } else if (this.markerX > 0) {
            --this.markerX;
         }

      } else if (this.rightHeld) {
         if (this.currentState == 4 && this.markerX + this.originX >= this.mapWidth - 1) {
            return;
         }

         if (this.markerX < this.viewLeft) {
            ++this.markerX;
         } else if (this.originX >= this.mapWidth - this.gridWidth && this.markerX < this.gridWidth - 1) {
            ++this.markerX;
         } else if (this.originX < this.mapWidth - this.gridWidth) {
            ++this.originX;
         }

      } else if (this.upHeld) {
         if (this.currentState == 4 && this.markerY < 2) {
            return;
         }

         if (this.markerY > this.viewTop) {
            --this.markerY;
         } else if (this.originY > 0) {
            --this.originY;
         } else if (this.markerY > 0) {
            --this.markerY;
         }

      } else if (this.downHeld) {
         if (this.currentState == 4 && this.markerY + this.originY >= this.mapHeight - 1 - 1) {
            return;
         }

         if (this.markerY < this.viewTop) {
            ++this.markerY;
         } else if (this.originY >= this.mapHeight - this.gridHeight && this.markerY < this.gridHeight - 1) {
            ++this.markerY;
         } else if (this.originY < this.mapHeight - this.gridHeight) {
            ++this.originY;
         }

      }
   }



   /**
    * tileValue is the cell under the cursor: 0 is ground, 1..50 are side 0 units and 51..100 side
    * 1 units. Orders mark arrived = 1, with unitOrder 1 for a point and 2 for a unit target.
    */
   final void selectTarget() {
      if (this.tileValue == 0 && this.currentState == 3) {
         this.arrowsShown = true;
         if (this.activeGroup != 0) {
            for(this.groupIndex = 0; this.groupIndex < 20; ++this.groupIndex) {
               this.tileValue = this.groups[this.activeGroup][this.groupIndex];
               if (this.tileValue == 0) {
                  return;
               }

               this.destX[this.tileValue] = (byte)(this.markerX + this.originX);
               this.destY[this.tileValue] = (byte)(this.markerY + this.originY);
               this.unitPhase[this.tileValue] = 1;
               this.unitOrder[this.tileValue] = 1;
            }
         } else {
            this.tileValue = this.selectedUnit;
            this.destX[this.tileValue] = (byte)(this.markerX + this.originX);
            this.destY[this.tileValue] = (byte)(this.markerY + this.originY);
            this.unitPhase[this.tileValue] = 1;
            this.unitOrder[this.tileValue] = 1;
         }

      } else if (this.tileValue >= 1 && this.tileValue <= 50) {
         this.currentState = 3;
         this.selectedUnit = this.tileValue;
         this.activeGroup = 0;
         if (this.game.message == this.game.texts[29]) {
            this.game.message = this.game.texts[35];
            this.game.firstFrame = true;
            this.game.messageTimer = 0;
         }

      } else if (this.tileValue >= 51 && this.tileValue <= 100 && this.unitHealth[this.tileValue] > -10) {
         if (this.currentState == 3) {
            this.arrowsShown = true;
         }

         this.orderTarget[this.selectedUnit] = this.tileValue;
         this.unitPhase[this.selectedUnit] = 1;
         this.unitOrder[this.selectedUnit] = 2;
         if (this.activeGroup != 0) {
            for(this.groupIndex = 0; this.groupIndex < 20; ++this.groupIndex) {
               this.orderTarget[this.groups[this.activeGroup][this.groupIndex]] = this.tileValue;
               this.unitPhase[this.groups[this.activeGroup][this.groupIndex]] = 1;
               this.unitOrder[this.groups[this.activeGroup][this.groupIndex]] = 2;
            }
         }

      }
   }



   final void interactWithTile() {
      if (this.currentState != 0 && this.currentState != 3) {
         // buildResult is read right after placeObject. The value 1 ends placement and returns to
         // state 3 if a group is active. Any other value shows a message and keeps state 4.
         if (this.currentState == 4 && this.confirmReady) {
            this.game.placeObject((byte)0, this.selectedIndex, this.markerX + this.originX, this.markerY + this.originY);
            if (this.buildResult == 1) {
               this.selectedIndex = 0;
               this.currentState = 0;
               if (this.activeGroup != 0) {
                  this.currentState = 3;
               }
            } else {
               if (this.buildResult == 2) {
                  this.game.message = this.game.texts[69];
               } else {
                  this.game.message = this.game.texts[70];
               }

               this.game.firstFrame = true;
               this.game.messageTimer = 0;
               this.game.clearBackground = true;
            }
         }

      } else {
         this.tileValue = this.cells[this.markerY + this.originY][this.markerX + this.originX];
         // A negative cell holds a building index as -tileValue. A side 1 building with hp left
         // becomes an attack target (unitOrder 4). Side 0 kind 1 opens state 2, and kinds 2 and 3
         // open state 1. A barMode below 0 blocks both.
         if (this.tileValue < 0) {
            if (this.buildingSide[-this.tileValue] == 1 && this.currentState == 3 && this.buildingHealth[-this.tileValue] > 0) {
               this.arrowsShown = true;
               this.orderTarget[this.selectedUnit] = (byte)(-this.tileValue);
               this.unitPhase[this.selectedUnit] = 1;
               this.unitOrder[this.selectedUnit] = 4;
               if (this.activeGroup != 0) {
                  for(this.groupIndex = 0; this.groupIndex < 20; ++this.groupIndex) {
                     this.orderTarget[this.groups[this.activeGroup][this.groupIndex]] = (byte)(-this.tileValue);
                     this.unitPhase[this.groups[this.activeGroup][this.groupIndex]] = 1;
                     this.unitOrder[this.groups[this.activeGroup][this.groupIndex]] = 4;
                  }
               }
            } else if (this.buildingKind[-this.tileValue] == 1 && this.buildingSide[-this.tileValue] == 0 && this.barMode[-this.tileValue] >= 0) {
               this.selectedIndex = (byte)(-this.tileValue);
               this.currentState = 2;
               this.game.cursorCol = 3;
               this.markerX = (byte)(this.buildingX[this.selectedIndex] - this.originX);
               this.markerY = (byte)(this.buildingY[this.selectedIndex] - this.originY);
            } else if ((this.buildingKind[-this.tileValue] == 2 || this.buildingKind[-this.tileValue] == 3) && this.buildingSide[-this.tileValue] == 0 && this.barMode[-this.tileValue] >= 0) {
               this.selectedIndex = (byte)(-this.tileValue);
               this.currentState = 1;
               this.game.cursorCol = 4;
               if (this.barMode[this.selectedIndex] > 0) {
                  this.queueIndex = (byte)(this.barMode[this.selectedIndex] - 1);
               } else {
                  this.queueIndex = this.barMode[this.selectedIndex];
               }

               if (this.barMode[this.selectedIndex] != 0) {
                  this.game.scale = 1;
                  this.game.cursorRow = 1;
               }
            }
         }

      }
   }



   /**
    * A number key held 5 or more ticks in state 3 stores the active selection as group groupKey.
    * A groupKey of 0 only redraws.
    */
   final void switchActiveGroup() {
      if (this.groupKeyTicks >= 5 && this.currentState == 3) {
         this.groupKeyHeld = false;
         this.groupKeyTicks = 0;
         if (this.groupKey != 0) {
            this.dirIndex = this.groupKey;

            for(this.bestCombo = 0; this.bestCombo < 20; ++this.bestCombo) {
               // Each slot is copied into scratch group 0 before the destination is cleared,
               // because dirIndex may equal activeGroup and clearing first would wipe the source.
               // With a single unit selected (activeGroup 0), that unit is the whole selection.
               this.groups[0][this.bestCombo] = this.activeGroup != 0 ? this.groups[this.activeGroup][this.bestCombo] : this.bestCombo == 0 ? this.selectedUnit : 0;
               this.linkedIds[this.groups[this.dirIndex][this.bestCombo]] = 0;
               this.groups[this.dirIndex][this.bestCombo] = 0;
            }

            for(this.bestCombo = 0; this.bestCombo < 20; ++this.bestCombo) {
               this.tileValue = this.groups[0][this.bestCombo];
               if (this.tileValue != 0) {
                  this.game.removeLinkedEntry(this.tileValue, 1, -1);
                  this.groups[this.dirIndex][this.bestCombo] = this.tileValue;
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
    * A press released after 1 to 4 ticks recalls group groupKey if its first slot is filled. Area
    * group 4 is emptied first so that its units lose the link to 4.
    */
   final void selectGroup() {
      if (this.groupKeyTicks > 0 && this.groupKeyTicks < 5 && !this.groupKeyHeld) {
         this.groupKeyHeld = false;
         this.groupKeyTicks = 0;
         if (this.groups[this.groupKey][0] != 0) {
            this.activeGroup = this.groupKey;
            this.currentState = 3;

            for(this.bestCombo = 0; this.bestCombo < 20; ++this.bestCombo) {
               if (this.groups[4][this.bestCombo] != 0) {
                  this.linkedIds[this.groups[4][this.bestCombo]] = 0;
                  this.groups[4][this.bestCombo] = 0;
               }
            }

            this.cellEndRow = 0;

            for(this.bestCombo = 0; this.bestCombo < 20; ++this.bestCombo) {
               if (this.groups[this.activeGroup][this.bestCombo] != 0) {
                  this.linkedIds[this.groups[this.activeGroup][this.bestCombo]] = this.activeGroup;
                  ++this.cellEndRow;
               }
            }

            this.game.textBuffer.delete(0, 300);
            this.game.message = this.game.textBuffer.append(this.game.texts[73]).append(this.cellEndRow).toString();
            this.game.firstFrame = true;
            this.game.messageTimer = 0;
         }

         this.game.firstFrame = true;
      }

   }



   final void updateTimers() {
      if (this.groupKeyHeld) {
         ++this.groupKeyTicks;
         // A key still locked after 10 ticks is released here, so groupKeyTicks peaks at 11.
         if (this.groupKeyTicks > 10) {
            this.groupKeyHeld = false;
            this.groupKeyTicks = 0;
         }
      }

      if (this.currentState == 4 && this.rightSoftPressed) {
         this.rightSoftPressed = false;
         this.zeroKeyPressed = true;
         this.selectedIndex = 0;
         if (this.activeGroup != 0) {
            this.currentState = 3;
         }
      }

      // Placement also ends once playerStats[4] plus pendingUnits reaches 50 while a nonzero item
      // with a nonzero occupantTypes entry is chosen.
      if (this.currentState == 4 && this.playerStats[4] + this.pendingUnits >= 50 && this.occupantTypes[this.selectedIndex] != 0 && this.selectedIndex != 0) {
         this.currentState = 0;
         this.selectedIndex = 0;
      }

   }



   /**
    * markerCycle cycles 0, 1, 2. Cells that are empty, 1..50 or -1..-50 give cursorMarker 0..2.
    * Side 1 cells give 3..5, or 6 in state 3. The highlighted cell and state 4 give 10. Any other
    * value leaves cursorMarker unchanged.
    */
   final void updateCursorMarkers() {
      this.tileValue = this.cells[this.markerY + this.originY][this.markerX + this.originX];
      ++this.markerCycle;
      if (this.markerCycle > 2) {
         this.markerCycle = 0;
      }

      if (this.arrowsShown && this.arrowTargetX == this.markerX + this.originX && this.arrowTargetY == this.markerY + this.originY) {
         this.cursorMarker = 10;
         this.overlayMarker = 10;
      } else {
         if (this.tileValue != 0 && (this.tileValue < 1 || this.tileValue > 50) && (-this.tileValue < 1 || -this.tileValue > 50)) {
            if (this.tileValue >= 51 && this.tileValue <= 100 || -this.tileValue >= 51 && -this.tileValue <= 100) {
               if (this.currentState == 3) {
                  this.cursorMarker = 6;
               } else {
                  this.cursorMarker = (byte)(3 + this.markerCycle);
               }
            } else if (this.tileValue == -101) {
               this.cursorMarker = 0;
            }
         } else {
            this.cursorMarker = (byte)(0 + this.markerCycle);
         }

         this.overlayMarker = 10;
         // overlayMarker is 8 while an area selection runs, and 7 in state 3 over a cell that is
         // not a 1..50 unit.
         if (this.areaSelecting) {
            this.overlayMarker = 8;
         } else {
            this.overlayMarker = 10;
         }

         if (this.currentState == 3 && this.overlayMarker == 10 && this.cursorMarker != 6 && this.tileValue != -101) {
            if (this.tileValue >= 1 && this.tileValue <= 50 || -this.tileValue >= 1 && -this.tileValue <= 50) {
               this.cursorMarker = 0;
               this.overlayMarker = 10;
            } else {
               this.overlayMarker = 7;
            }
         }
      }

      if (this.currentState == 4) {
         this.cursorMarker = 10;
      }

   }



   /**
    * The highlight lasts six ticks. Step 0 anchors it to the cursor cell. After step 5 it resets,
    * and arrowTargetX -1 matches no column. It reads tileValue as updateCursorMarkers left it.
    */
   final void updateHighlight() {
      if (this.arrowsShown) {
         if (this.arrowStep == 0) {
            this.arrowTargetX = this.markerX + this.originX;
            this.arrowTargetY = this.markerY + this.originY;
            if (-this.tileValue >= 51 && -this.tileValue <= 100) {
               this.baseFrame = this.baseLevel;
               this.arrowTargetUnit = 0;
            } else if (this.tileValue >= 51 && this.tileValue <= 100) {
               this.baseFrame = this.baseLevel;
               this.arrowTargetUnit = this.tileValue;
            } else {
               this.baseFrame = 0;
               this.arrowTargetUnit = 0;
            }
         }

         ++this.arrowStep;
         if (this.arrowStep > 5) {
            this.arrowStep = 0;
            this.arrowsShown = false;
            this.arrowTargetX = -1;
         }
      }

   }



   final void updateUnits() {
      this.direction = 0;
      this.targetDirection = 0;
      this.team = 0;
      this.cellOccupant = 0;
      this.canAct = false;
      this.stopped = false;
      this.targetId = 0;
      this.deltaX = 0;
      this.deltaY = 0;
      this.currentX = 0;
      this.currentY = 0;
      this.targetCol = 0;
      this.workX = 0;
      this.targetKind = 0;
      this.clockBase = 0;

      try {
         this.unitIndex = 1;

         while(true) {
            if (this.unitIndex > 100) {
               return;
            }

            this.loadUnitState();
            if (this.unitHealth[this.unitIndex] > 0) {
               this.computeUnitFlags();
               this.updateUnit();
               if (this.tileFlags[this.unitIndex] == 2 && !this.stopped) {
                  this.moveUnit();
               }

               // keep the direction within 0..7
               if (this.direction < 0) {
                  this.direction = 7;
               } else if (this.direction > 7) {
                  this.direction = 0;
               }

               this.actionFrames[this.unitIndex] = this.direction;
            } else if (this.unitHealth[this.unitIndex] == -1) {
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
      this.stopped = false;
      // units 1..50 belong to side 0, units 51..100 to side 1
      if (this.unitIndex == 1) {
         this.side = 0;
      } else if (this.unitIndex == 51) {
         this.side = 1;
      }

      this.deltaX = 0;
      this.deltaY = 0;
      this.actionResult = this.unitTypes[this.unitIndex];
      this.direction = this.actionFrames[this.unitIndex];
      this.targetDirection = this.levelBuffer[this.unitIndex];
      this.clockBase = this.rankTable[this.actionResult];
   }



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



    final void updateUnit()
    {
        if (canAct)
        {
            updateStatus();
            if (attackState[unitIndex] == 2)
            {
                spawnUnit();
            }
            
            if (tileFlags[unitIndex] == 1)
            {
                checkArrival();
                if (!stopped)
                {
                    faceTarget();
                    turnTowardTarget();
                    unitX[unitIndex] = (byte) currentX;
                    unitY[unitIndex] = (byte) currentY;
                }
            }

            // turn step by step toward the ordered direction
            if (tileFlags[unitIndex] == 0 && !stopped && inUse[unitIndex] == 1
                    && direction != targetDirection && frameD[actionResult] != -1) {
                // frameD 3 snaps in one call; other modes turn one step per call.
                if (frameD[actionResult] == 3) {
                    direction = targetDirection;
                    return;
                }
                if (direction < targetDirection && direction + 4 >= targetDirection) {
                    direction++;
                    return;
                }
                if (direction < targetDirection && direction + 4 <= targetDirection) {
                    direction--;
                    return;
                }
                if (direction > targetDirection && direction - 4 <= targetDirection) {
                    direction--;
                    return;
                }
                if (direction > targetDirection && direction - 4 >= targetDirection) {
                    direction++;
                    return;
                }
            }
        }
    }



    final void updateStatus() {
        lastUpdate[unitIndex] = frameCount + clockBase;
        runTurn();
        if (aggroTable[actionResult] == 1) {
            if (unitMoving[unitIndex] == 1) {
                // Only units with aggroTable set switch here between waiting for a path (1) and
                // idle (0).
                tileFlags[unitIndex] = 1;
                return;
            }
            if (unitMoving[unitIndex] == 0 && tileFlags[unitIndex] == 1) {
                tileFlags[unitIndex] = 0;
                return;
            }
        }
    }



    final void spawnUnit() {
        inUse[unitIndex] = 1;
        costBuffer[unitIndex] = unitX[unitIndex];
        colsA[unitIndex] = unitY[unitIndex];
        levelBuffer[unitIndex] = attackDir[unitIndex];
        targetDirection = levelBuffer[unitIndex];
        targetId = attackTarget[unitIndex];
        if (actionResult == 4 || actionResult == 10) {
            colsA[unitIndex]--;
        }
        // positive ids are units, negative ids are buildings
        if (targetId > 0) {
            resultBuffer[unitIndex] = unitX[targetId];
            objectIds[unitIndex] = unitY[targetId];
            return;
        }
        if (targetId < 0) {
            targetId *= -1;
            targetKind = buildingKind[targetId];
            // (random & 0xf) gives 0-15. targetCol is (r % width) - anchorX, so width 3 and anchorX
            // 1 give -1, 0 or 1; it stays 0 when workX is 0.
            workX = (random.nextInt() & 0xf) % (footprintHeights[targetKind] - anchorY[targetKind]);
            targetCol = 0;
            if (workX != 0) {
                targetCol = (random.nextInt() & 0xf) % footprintWidths[targetKind] - anchorX[targetKind];
            }
            if (actionResult == 3 || actionResult == 9) {
                resultBuffer[unitIndex] = (byte) (buildingX[targetId] + targetCol);
                objectIds[unitIndex] = (byte) (buildingY[targetId] + workX);
                return;
            }
            resultBuffer[unitIndex] = buildingX[targetId];
            objectIds[unitIndex] = buildingY[targetId];
        }
    }



    final void checkArrival() {
        deltaX = unitPathX[unitIndex][pathStep[unitIndex]];
        deltaY = unitPathY[unitIndex][pathStep[unitIndex]];
        currentX = unitX[unitIndex];
        currentY = unitY[unitIndex];
        if (deltaX - currentX > 1 || currentX - deltaX > 1
                || deltaY - currentY > 1 || currentY - deltaY > 1) {
            unitPhase[unitIndex] = 1;
            runTurn();
            stopped = true;
        }
        if (pathStep[unitIndex] >= 50) {
            unitPhase[unitIndex] = 1;
            runTurn();
            stopped = true;
        }
        if (deltaX == currentX && deltaY == currentY) {
            unitPhase[unitIndex] = 1;
            runTurn();
            stopped = true;
        }
    }



    /**
     * Only frameD 3 snaps straight to the step direction. When the next cell is the current one,
     * direction is left unchanged.
     */
    final void faceTarget() {
        if (frameD[actionResult] == 3) {
            if (deltaX > currentX) {
                if (deltaY > currentY) {
                    direction = 1;
                    return;
                } else if (deltaY < currentY) {
                    direction = 3;
                    return;
                } else {
                    direction = 2;
                    return;
                }
            } else if (deltaX < currentX) {
                if (deltaY > currentY) {
                    direction = 7;
                    return;
                } else if (deltaY < currentY) {
                    direction = 5;
                    return;
                } else {
                    direction = 6;
                    return;
                }
            } else if (deltaY > currentY) {
                direction = 0;
                return;
            } else if (deltaY < currentY) {
                direction = 4;
                return;
            }
        }
    }



    final void turnTowardTarget() {
        if (deltaX > currentX && deltaY == currentY && direction != 2) {
            if (direction <= 6 && direction >= 2) {
                direction--;
                return;
            } else {
                direction++;
                return;
            }
        } else if (deltaX < currentX && deltaY == currentY && direction != 6) {
            if (direction > 2 && direction < 6) {
                direction++;
                return;
            } else {
                direction--;
                return;
            }
        } else if (deltaY < currentY && deltaX == currentX && direction != 4) {
            if (direction < 4) {
                direction++;
                return;
            } else {
                direction--;
                return;
            }
        } else if (deltaY > currentY && deltaX == currentX && direction != 0) {
            if (direction > 4) {
                direction++;
                return;
            } else {
                direction--;
                return;
            }
        } else if (deltaY > currentY && deltaX > currentX && direction != 1) {
            if (direction <= 5 && direction >= 1) {
                direction--;
                return;
            } else {
                direction++;
                return;
            }
        } else if (deltaY > currentY && deltaX < currentX && direction != 7) {
            if (direction > 3 && direction < 7) {
                direction++;
                return;
            } else {
                direction--;
                return;
            }
        } else if (deltaY < currentY && deltaX > currentX && direction != 3) {
            if (direction <= 7 && direction >= 3) {
                direction--;
                return;
            } else {
                direction++;
                return;
            }
        } else if (deltaY < currentY && deltaX < currentX && direction != 5) {
            if (direction > 1 && direction < 5) {
                direction++;
                return;
            } else {
                direction--;
                return;
            }
        } else {
            // facing the next path cell: start walking
            tileFlags[unitIndex] = 2;
            if (direction % 2 != 0) {
                pathIndex[unitIndex] = (byte) (clockBase + 2);
                return;
            }
            pathIndex[unitIndex] = clockBase;
            return;
        }
    }



    final void moveUnit() {
        int newX = unitX[unitIndex];
        int newY = unitY[unitIndex];
        if (animLengths[unitIndex] == 1) {
            if (direction == 2) {
                newX++;
            } else if (direction == 6) {
                newX--;
            } else if (direction == 4) {
                newY--;
            } else if (direction == 0) {
                newY++;
            } else if (direction == 1) {
                newX++;
                newY++;
            } else if (direction == 7) {
                newX--;
                newY++;
            } else if (direction == 3) {
                newX++;
                newY--;
            } else if (direction == 5) {
                newX--;
                newY--;
            }
            if (cells[newY][newX] != 0) {
                lastUpdate[unitIndex] = frameCount + clockBase;
                pendingMove = 1;
                runTurn();
                if (unitMoving[unitIndex] == 1) {
                    tileFlags[unitIndex] = 1;
                } else if (unitMoving[unitIndex] == 0) {
                    tileFlags[unitIndex] = 0;
                }
                stopped = true;
            } else {
                if (aggroTable[actionResult] == 1) {
                    cells[newY][newX] = 101;
                }
                nextX[unitIndex] = (byte) newX;
                nextY[unitIndex] = (byte) newY;
            }
        } else if (animLengths[unitIndex] == (spreadOffsets[pathIndex[unitIndex]].length >> 1) + 1) {
            if (aggroTable[actionResult] == 1) {
                cells[unitY[unitIndex]][unitX[unitIndex]] = 0;
            }
            unitX[unitIndex] = nextX[unitIndex];
            unitY[unitIndex] = nextY[unitIndex];
            if (aggroTable[actionResult] == 1) {
                cells[unitY[unitIndex]][unitX[unitIndex]] = unitIndex;
            }
        } else if (animLengths[unitIndex] == spreadOffsets[pathIndex[unitIndex]].length) {
            animLengths[unitIndex] = 0;
            pathStep[unitIndex]++;
            if (pathStep[unitIndex] >= pathLength[unitIndex]) {
                tileFlags[unitIndex] = 0;
            } else {
                tileFlags[unitIndex] = 1;
            }
            // units are bucketed in blocks of 20x20 cells
            byte newCellX = (byte) ((unitX[unitIndex]) / 20);
            byte newCellY = (byte) ((unitY[unitIndex]) / 20);
            if (newCellX != cellX[unitIndex] || newCellY != cellY[unitIndex]) {
                byte prevCellX = cellX[unitIndex];
                byte prevCellY = cellY[unitIndex];
                removeFromGrid(unitIndex, prevCellX, prevCellY);
                byte cellXNow = (byte) ((unitX[unitIndex]) / 20);
                byte cellYNow = (byte) ((unitY[unitIndex]) / 20);
                addToGrid(unitIndex, cellXNow, cellYNow);
                cellX[unitIndex] = cellXNow;
                cellY[unitIndex] = cellYNow;
            }
        }
        if (!stopped) {
            unitOffsetX[unitIndex]  = (byte) (spreadOffsets[pathIndex[unitIndex]][animLengths[unitIndex]] * dirDx[direction]);
            unitOffsetY[unitIndex] = (byte) (spreadTable[pathIndex[unitIndex]][animLengths[unitIndex]] * dirDy[direction]);
            animLengths[unitIndex]++;
        }
    }



    final void expireUnit() {
        age[unitIndex]++;
        if (aggroTable[actionResult] == 1) {
            cells[unitY[unitIndex]][unitX[unitIndex]] = unitIndex;
        }
        if (age[unitIndex] >= 25) {
            unitHealth[unitIndex] = 0;
            cellOccupant = cells[unitY[unitIndex]][unitX[unitIndex]];
            if (cellOccupant == unitIndex || cellOccupant == 101) {
                cells[unitY[unitIndex]][unitX[unitIndex]] = 0;
            }
            cellOccupant = cells[nextY[unitIndex]][nextX[unitIndex]];
            if (cellOccupant == unitIndex || cellOccupant == 101) {
                cells[nextY[unitIndex]][nextX[unitIndex]] = 0;
            }
            if (unitIndex <= 50) {
                playerStats[4]--;
                statCounts[1][1]++;
                return;
            }
            enemyStats[4]--;
            statCounts[0][1]++;
        }
    }



    /**
     * Fires when facing the target, or once flagBuffer has reached frameD, so an attack already
     * under way goes on while turning.
     */
    final void attackIfReady() {
        if (unitHealth[unitIndex] != 0 && inUse[unitIndex] == 1
                && (direction == targetDirection || frameD[actionResult] <= flagBuffer[unitIndex])) {
            updateProjectile(unitIndex);
        }
    }



    final void removeFromGrid(byte id, byte cellX, byte cellY)
    {
        int i = 0;
        try {
            for (byte index = 0; index < 50; index++) {
                byte slot;
                if (id <= 50) {
                    slot = index;
                } else {
                    slot = (byte) (index + 50);
                }
                if (blockUnits[cellY][cellX][slot] == id ) {
                    // shift the following entries down over the removed one
                    do {
                        if (index < 49) {
                            blockUnits[cellY][cellX][slot] = blockUnits[cellY][cellX][slot + 1];
                        } else
                            blockUnits[cellY][cellX][slot] = 0;
                        slot++;
                    } while (blockUnits[cellY][cellX][slot] != 0);

                    return;
                }
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
    }



    final void addToGrid(byte id, byte cellX, byte cellY) {
        try
        {
            byte index;
            if (id <= 50) {
                index = 0;
            } else {
                index = 50;
            }

            for (;;index++)
            {
                if (blockUnits[cellY][cellX][index] == 0)
                {
                    blockUnits[cellY][cellX][index] = id;
                    return;
                }
            }
        }
        catch (Exception ex)
        {
            return;
        }
    }



    final void updateAction() {
        // A positive buildingHealth is active and a negative one counts down to removal. A positive
        // barMode is the number of units queued; a negative one means the building is still under
        // construction.
        if (buildingHealth[unitIndex] != 0) {
            if (unitIndex <= 50) {
                team = 0;
            } else {
                team = 1;
            }
            if (buildingHealth[unitIndex] > 0) {
                if (barMode[unitIndex] > 0) {
                    trainUnit();
                    return;
                }
                if (barMode[unitIndex] < 0) {
                    if (frameIndex == 0) {
                        buildProgress[unitIndex]++;
                    }
                    finishUnit();
                    return;
                }
            } else if (buildingHealth[unitIndex] < 0) {
                buildingHealth[unitIndex]--;
                if (-buildingHealth[unitIndex] >= 25) {
                    game.removeBuilding(unitIndex);
                }
            }
        }
    }



    final void trainUnit() {
        if (currentState == 1 && unitIndex == selectedIndex) {
            return;
        } else if (buildProgress[unitIndex] == 1 && team == 0) {
            // buildProgress at 1 is the payment stage for team 0, which team 1 skips. If the cap or
            // funds block it, buildProgress stays at 1 and it retries on the next call; freeBuild
            // skips payment, but the slot is still reserved.
            if (playerStats[4] + pendingUnits < 50) {
                if (freeBuild) {
                    buildProgress[unitIndex]++;
                    pendingUnits++;
                    return;
                }
                if (playerStats[0] >= costA[trainType[unitIndex]]) {
                    if (playerStats[1] >= costB[trainType[unitIndex]]) {
                        playerStats[0] -= costA[trainType[unitIndex]];
                        playerStats[1] -= costB[trainType[unitIndex]];
                        buildProgress[unitIndex]++;
                        pendingUnits++;
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (buildProgress[unitIndex] >= trainTime[trainType[unitIndex]]) {
            if (game.findPlacement(team, trainType[unitIndex], buildingX[unitIndex], buildingY[unitIndex], (byte) 1, unitIndex) != -1) {
                buildProgress[unitIndex] = 0;
                barMode[unitIndex]--;
                if (team == 0) {
                    pendingUnits--;
                    return;
                }
                return;
            }
            return;
        } else {
            buildProgress[unitIndex]++;
            return;
        }
    }



    final void finishUnit() {
        if (buildProgress[unitIndex] >= buildTime[buildingKind[unitIndex]]) {
            barMode[unitIndex] = 0;
            buildProgress[unitIndex] = 0;
            if (team == 0) {
                this.playerStats[5]++;
                statCounts[team][2]++;
                if (buildingKind[unitIndex] == 5) {
                    this.playerStats[2]++;
                } else if (buildingKind[unitIndex] == 6) {
                    this.playerStats[3]++;
                }
                GameScreen2 game = this.game;
                String[] labels = this.game.texts;
                byte kind = buildingKind[unitIndex];
                game.message = labels[kind + 52];
                this.game.firstFrame = true;
                this.game.messageTimer = 0;
            } else if (team == 1) {
                enemyStats[5]++;
                statCounts[team][2]++;
                if (buildingKind[unitIndex] == 15) {
                    enemyStats[2]++;
                    return;
                } else if (buildingKind[unitIndex] == 16) {
                    enemyStats[3]++;
                    return;
                } else {
                    return;
                }
            }
        }
    }



    final void updateProjectile(byte unit)
    {
        bannerAlpha=0;
        bannerSpeed=0;
        bannerTimer=0;
        outerStep=0;
        innerStep=0;
        rectX=0;
        cellRatio=0;
        barWidth=0;
        barHeight=0;
        panelHeight=0;
        offsetPixelY=0;
        animStep=0;
        bit0Val=0;
        bit1Val=0;
        bit2Val=0;
        aimX=0;
        objectType=0;
        trailKind=0;
        trailIndex=0;
        targetLocked =false;
        partLow=0;
        partMid=0;
        partHigh=0;
        damagedPart=0;
        projectileId=0;

        projectileId = unit;

        try
        {
            bannerAlpha = flagBuffer[projectileId];
            bannerSpeed = actionParams[projectileId];
            bannerTimer = unitTypes[projectileId];
            aimX = resultBuffer[projectileId];
            objectType = objectIds[projectileId];

            if(!isStepDue()) {
                return;
            }
            bannerAlpha++;
            markStep();
            if(bannerAlpha>lifeSteps[bannerTimer])
            {
                inUse[projectileId]=0;
                bannerAlpha=0;
                bannerSpeed= -3;
            }
        }
        catch(Exception ex)
        {
            inUse[projectileId] = 0;
            bannerAlpha = 0;
            bannerSpeed = -3;
            return;
        }
        finally
        {
            flagBuffer[projectileId] = bannerAlpha;
            actionParams[projectileId] = bannerSpeed;
        }
    }



    final boolean isStepDue()
    {
        if(bannerAlpha <= cycleMax[bannerTimer]
                && (moveKind[bannerTimer] != 6 && moveKind[bannerTimer] != 7 || bannerSpeed == -3))
        {
            animStep = costBuffer[projectileId];
            bit0Val = colsA[projectileId];
            if((bannerAlpha == 0) && !initProjectile())
            {
                return false;
            }
            advanceProjectile();
            updateTarget();
            addOccupant();
            attack();
        }
        return true;
    }



    final boolean initProjectile()
    {
        outerStep = aimX - animStep;
        innerStep = objectType - bit0Val;
        colsB[projectileId] = 1;
        atkBuffer[projectileId] = 1;
        if(outerStep < 0)
        {
            outerStep *= -1;
            colsB[projectileId] = -1;
        }
        if(innerStep < 0)
        {
            innerStep *= -1;
            atkBuffer[projectileId] = -1;
        }
        rectX = divisorTable[bannerTimer];
        if(outerStep < distanceGrid[0].length && innerStep < distanceGrid.length)
        {
            cellRatio = (distanceGrid[innerStep][outerStep] & 0xff) / rectX;
            if(cellRatio != 0)
            {
                // Per-step movement in tenths of an offset unit. With distanceGrid[0][outerStep] at
                // 44 and cellRatio 4, barWidth is 110.
                barWidth = (distanceGrid[0][outerStep] & 0xff) * 10 / cellRatio;
                barHeight = (distanceGrid[innerStep][0] & 0xff) * 10 / cellRatio;
                spriteXs[projectileId] = (short)(barWidth * colsB[projectileId]);
                spriteYs[projectileId] = (short)(barHeight * atkBuffer[projectileId]);
            }
            else
            {
                spriteXs[projectileId] = 0;
                spriteYs[projectileId] = 0;
            }
            return true;
        }
        else
        {
            // target out of range of the distance table
            inUse[projectileId] = 0;
            bannerAlpha = 0;
            bannerSpeed = -3;
            return false;
        }
    }



    final void advanceProjectile()
    {
        bit1Val = animStep - originX;
        bit2Val = bit0Val - originY;
        // Position is rebuilt from the start cell on every step rather than accumulated, because
        // isStepDue reloads animStep and bit0Val from costBuffer and colsA before each
        // call. Offsets are in tenths times bannerAlpha, plus half a cell in the travel direction
        // so the division below rounds to the nearest cell. With spriteXs 110 and bannerAlpha 2:
        // 110*2/10 + 11 = 33, and 33/22 moves one column.
        panelHeight = spriteXs[projectileId] * bannerAlpha / 10 + 11 * colsB[projectileId];
        offsetPixelY = spriteYs[projectileId] * bannerAlpha / 10 + 6 * atkBuffer[projectileId];
        animStep+= panelHeight/22;
        bit0Val+= offsetPixelY/11;
        if(animStep >= 0 && bit0Val >= 0 && animStep < mapWidth && bit0Val < mapHeight)
            trailKind = cells[bit0Val][animStep];
        else
            trailKind = 126;
    }



	/**
	 * 更新攻击目标位置
	 */
	final void updateTarget() {
		if (moveKind[bannerTimer] == 6 || moveKind[bannerTimer] == 7) {
			if (trailKind != 126) {
				if (projectileId >= 1 && projectileId <= 50 && (trailKind >= 51 && trailKind <= 100 || -trailKind >= 51 && -trailKind <= 100) && cells[objectType][aimX] == cells[bit0Val][animStep]) {
					targetLocked = true;
				} else if (projectileId >= 51 && projectileId <= 100 && (trailKind >= 1 && trailKind <= 50 || -trailKind >= 1 && -trailKind <= 50) && cells[objectType][aimX] == cells[bit0Val][animStep]) {
					targetLocked = true;
				}
				if (aimX == animStep && objectType == bit0Val) {
					targetLocked = true;
				}
				if (targetLocked) {
					resultBuffer[projectileId] = (byte) animStep;
					objectIds[projectileId] = (byte) bit0Val;
				}
			}
			bit1Val = animStep - originX;
			bit2Val = bit0Val - originY;
			frameX[projectileId] = (short) (panelHeight % 22);
			frameY[projectileId] = (short) (offsetPixelY % 11);
		} else {
			animStep = aimX;
			bit0Val = objectType;
		}
	}



	/**
	 * 将小人物加入地图数据
	 */
	final void addOccupant() {
		if (bit2Val >= 0 && bit1Val >= 0 && bit2Val < gridHeight && bit1Val < gridWidth) {
			if (trailKind == 126 || (moveKind[bannerTimer] == 6 || moveKind[bannerTimer] == 7) && targetLocked) {
				return;
			}
			for (trailIndex = 0; trailIndex < 5; trailIndex++) {
				if (cellSlots[bit2Val][bit1Val][trailIndex] == 0) {
					cellSlots[bit2Val][bit1Val][trailIndex] = projectileId;
					return;
				}
			}
		}
	}



	/**
	 * 攻击
	 */
	final void attack() {
		if (bannerSpeed == -3 && (bannerAlpha == cooldowns[bannerTimer] || targetLocked)) {
			bannerSpeed = -1;
			trailKind = cells[bit0Val][animStep];
			if (trailKind > 0) {
				if (unitHealth[trailKind] > 0) {
					if ((projectileId > 50 || trailKind > 50) && (projectileId < 51 || trailKind < 51)) {
						attackTimer[(trailKind)] = projectileId;
					}
					unitHealth[trailKind] -= attackValues[bannerTimer]
							+ (random.nextInt() & 0xff) % damageRange[bannerTimer];
					if (unitHealth[trailKind] <= 0) {
						game.removeUnit(trailKind);
					}
				}
				if ((unitTypes[trailKind] == 0 || unitTypes[trailKind] == 1 || unitTypes[trailKind] == 6 || unitTypes[trailKind] == 7)
						&& packedPalette[trailKind] > 0) {
					repackStats();
				}
			} else if (trailKind < 0 && buildingHealth[-trailKind] > 0) {
				damageBuilding();
			}
		}
	}



	/**
	 * Unpacks the three 5-bit parts of the target's packed state, randomly
	 * replaces some of them depending on the remaining health, and packs
	 * them again.
	 */
	final void repackStats() {
		partLow = packedPalette[trailKind] & 0x1f;
		partMid = packedPalette[trailKind] >> 5 & 0x1f;
		partHigh = packedPalette[trailKind] >> 10 & 0x1f;
		damagedPart = ((random.nextInt() & 0xf) % 2 << 4) + 2;
		if (unitHealth[trailKind] < 1) {
			if ((packedPalette[trailKind] >> 5 & 1) != 0) {
				partMid = damagedPart;
			}
		} else if (unitHealth[trailKind] < defenseValues[unitTypes[trailKind]] / 3) {
			if ((packedPalette[trailKind] >> 10 & 1) != 0) {
				damagedPart = ((random.nextInt() & 0xf) % 2 << 4) + 2;
				partHigh = damagedPart;
			}
			if ((packedPalette[trailKind] & 1) != 0) {
				damagedPart = ((random.nextInt() & 0xf) % 2 << 4) + 2;
				partLow = damagedPart;
			}
		} else if (unitHealth[trailKind] < defenseValues[unitTypes[trailKind]] / 3 * 2) {
			if ((packedPalette[trailKind] & 1) != 0) {
				damagedPart = ((random.nextInt() & 0xf) % 2 << 4) + 2;
				partLow = damagedPart;
			}
		}
		packedPalette[trailKind] = (short) (partLow + (partMid << 5) + (partHigh << 10));
		return;
	}



	/**
	 * Applies damage to the building at the target cell, spawning an effect
	 * from time to time and removing the building's unit when it is destroyed.
	 */
	final void damageBuilding() {
		if (effectTimer > 30) {
			game.alertUnitsNear(animStep, bit0Val, (byte)8, buildingSide[-trailKind],
					projectileId);
			effectTimer = 0;
		}
		if (barMode[-trailKind] < 0) {
			buildProgress[-trailKind] -=
					(attackValues[bannerTimer] + (random.nextInt() & 0xff) % damageRange[bannerTimer])
							/ damageDivisor;
			if (buildProgress[-trailKind] <= 0) {
				buildingHealth[-trailKind] = -1;
			}
		} else {
			buildingHealth[-trailKind] -=
					(attackValues[bannerTimer] + (random.nextInt() & 0xff) % damageRange[bannerTimer])
							/ damageDivisor;
		}
		if (buildingHealth[-trailKind] <= 0) {
			buildingHealth[-trailKind] = -1;
			if (occupantTypes[buildingKind[-trailKind]] != 0) {
				game.removeUnit(buildingOccupant[-trailKind]);
			}
		}
	}



	/**
	 * 推进攻击动画，并在目标格中标记攻击效果
	 */
	final void markStep() {
		if (bannerSpeed >= -1) {
			bit1Val = resultBuffer[projectileId] - originX;
			bit2Val = objectIds[projectileId] - originY;
			bannerSpeed = (byte) (bannerSpeed + 1);
			if (bit1Val >= 0 && bit2Val >= 0 && bit1Val < gridWidth && bit2Val < gridHeight) {
				for (trailIndex = 0; trailIndex < 5; trailIndex++) {
					if (cellSlots[bit2Val][bit1Val][trailIndex] == 0) {
						cellSlots[bit2Val][bit1Val][trailIndex] = (byte) -projectileId;
						break;
					}
				}
			}
			if (bannerSpeed >= cycleLen[bannerTimer]) {
				bannerSpeed = -2;
			}
		}
	}



	/**
	 * 检查建筑形状能否放在指定位置；doForce 时清除占位的 35/36 地块
	 */
	final boolean fitShape(final byte id, final short centerCellX,
			final short centerCellY, final boolean doForce) {
		try {
			boolean result = true;
			int offsetX = 0;
			int offsetY = 0;
			for (byte y = 0; y < footprintHeights[id]; ++y) {
				for (byte x = 0; x < footprintWidths[id]; ++x) {
					final short tempX = (short) (centerCellX - anchorX[id] + x);
					final short tempY = (short) (centerCellY - anchorY[id] + y);
					if (cubeTable[id][y][x] == 1) {
						if (tempX < 0 || tempY < 0 || tempX >= mapWidth
								|| tempY >= mapHeight) {
							result = false;
						} else if (cells[tempY][tempX] != 0) {
							offsetX = 0;
							offsetY = 0;
							boolean flag = false;
							if (costGrid[tempY - 1][tempX] == 35
									|| costGrid[tempY - 1][tempX] == 36) {
								offsetY = -1;
								flag = true;
							} else if (costGrid[tempY - 1][tempX + 1] == 35
									|| costGrid[tempY - 1][tempX + 1] == 36) {
								offsetY = -1;
								offsetX = 1;
								flag = true;
							} else if (costGrid[tempY][tempX + 1] == 35
									|| costGrid[tempY][tempX + 1] == 36) {
								offsetX = 1;
								flag = true;
							} else if (costGrid[tempY][tempX] == 35
									|| costGrid[tempY][tempX] == 36) {
								flag = true;
							}
							if (flag) {
								if (doForce) {
									costGrid[tempY + offsetY][tempX + offsetX] = 0;
									cells[tempY + offsetY][tempX + offsetX] = 0;
									cells[tempY + offsetY][tempX + offsetX - 1] = 0;
									cells[tempY + 1 + offsetY][tempX + offsetX] = 0;
									cells[tempY + 1 + offsetY][tempX + offsetX - 1] = 0;
								}
							} else {
								result = false;
							}
						}
					}
				}
			}
			return result;
		} catch (final Exception e) {
			return false;
		}
	}



	final void drawImageRegion(final Graphics g, final Image image,
			final int x_src, final int y_src, final int width, final int height,
			final int transform, final int x_dest, final int y_dest,
			final int anchor) {
		try {
			if (image == null) {
				return;
			}
			g.drawRegion(image, x_src, y_src, width, height, transform, x_dest, y_dest,
					anchor);
		} catch (final Exception e) {
		}
	}



	final void sleepMs(int delay) {
		try {
			if (delay < 0) {
				delay = 0;
			}
			Thread.sleep(delay);
		} catch (final InterruptedException e) {
		}
	}



  final void handlePendingMove() {
    if (this.pendingMove == 1) {
      this.pendingMove = 0;
      if (this.pathStep[this.unitIndex] > 0) {
        findPath();
        // When findPath leaves searchState at 1, the unit stops and goes back to phase 1.
        if (this.searchState == 1) {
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
   * path gives phase 3, or phase 1 with the unit stopped when searchState is 1.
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
      if (this.searchState == 1) {
        this.unitPhase[this.unitIndex] = 1;
        this.unitMoving[this.unitIndex] = 0;
      }
    }
  }



  final void idleScan() {
    if (this.unitOrder[this.unitIndex] == 0) {
      this.requireFacing = false;
      findNearestTarget();
      if (this.foundTarget > 0) {
        this.orderTarget[this.unitIndex] = this.foundTarget;
        this.unitOrder[this.unitIndex] = 3;
        this.game.alertUnitsNear(this.unitX[this.unitIndex], this.unitY[this.unitIndex], (byte) 6, this.side, this.orderTarget[this.unitIndex]);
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
      this.candidate = this.orderTarget[this.unitIndex];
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
      if (this.searchState == 1) {
        this.unitPhase[this.unitIndex] = 1;
        this.unitMoving[this.unitIndex] = 0;
      }
    }
  }



  final void pursueTarget() {
    if ((this.unitOrder[this.unitIndex] == 3) || (this.unitOrder[this.unitIndex] == 6)) {
      if (this.attackTimer[this.unitIndex] > 0) {
        this.game.alertUnitsNear(this.unitX[this.unitIndex], this.unitY[this.unitIndex], (byte) 6, this.side, this.orderTarget[this.unitIndex]);
      }
      this.needFacing = false;
      this.checkBuilding = false;
      this.candidate = this.orderTarget[this.unitIndex];
      checkTarget();
      if (this.checkResult != -1) {
        this.unitPhase[this.unitIndex] = 3;
      } else {
        this.requireFacing = false;
        this.searchMode[this.unitIndex] = 2;
        findNearestTarget();
        choosePursuit();
      }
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
    if (this.aggroTable[this.actionResult] != 0) {
      if ((this.orderTarget[this.unitIndex] > 0) && (this.unitHealth[this.orderTarget[this.unitIndex]] > 0)) {
        this.targetDistSq = (this.unitX[this.unitIndex] - this.unitX[this.orderTarget[this.unitIndex]]) * (this.unitX[this.unitIndex] - this.unitX[this.orderTarget[this.unitIndex]]) + (this.unitY[this.unitIndex] - this.unitY[this.orderTarget[this.unitIndex]]) * (this.unitY[this.unitIndex] - this.unitY[this.orderTarget[this.unitIndex]]);
      } else {
        this.targetDistSq = 10000;
      }
      chaseOrGiveUp();
    }
  }



  final void chaseOrGiveUp() {
    // countB holds the pursuit range here
    if (this.unitOrder[this.unitIndex] == 6) {
      this.countB = 256;
    } else {
      this.countB = this.sightRangeSq[this.actionResult];
    }
    if (this.countB >= this.targetDistSq) {
      this.pathStep[this.unitIndex] = 0;
      this.destX[this.unitIndex] = this.unitX[this.orderTarget[this.unitIndex]];
      this.destY[this.unitIndex] = this.unitY[this.orderTarget[this.unitIndex]];
      findPath();
      if (this.pathLength[this.unitIndex] > 0) {
        this.unitPhase[this.unitIndex] = 2;
        return;
      }
      this.unitPhase[this.unitIndex] = 3;
      if (this.searchState == 1) {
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



  final void approachBuilding() {
    if ((this.unitOrder[this.unitIndex] == 4) || (this.unitOrder[this.unitIndex] == 5)) {
      this.needFacing = false;
      this.checkBuilding = true;
      this.candidate = this.orderTarget[this.unitIndex];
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
      if (this.searchState == 1) {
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
      this.candidate = this.orderTarget[this.unitIndex];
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
          this.countB = this.destX[this.unitIndex] - this.unitX[this.unitIndex];
          this.countC = this.destY[this.unitIndex] - this.unitY[this.unitIndex];
          if (this.countB * this.countB + this.countC * this.countC < (this.attackRange[this.actionResult] - 1) * (this.attackRange[this.actionResult] - 1)) {
            this.unitPhase[this.unitIndex] = 3;
            return;
          }
        }
      } else {
        this.countB = this.destX[this.unitIndex] - this.unitX[this.unitIndex];
        this.countC = this.destY[this.unitIndex] - this.unitY[this.unitIndex];
        if ((this.countB < -6) || (this.countB > 6) || (this.countC < -6) || (this.countC > 6)) {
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
    if (((this.unitOrder[this.unitIndex] == 1) || (this.unitOrder[this.unitIndex] == 2) || (this.unitOrder[this.unitIndex] == 3) || (this.unitOrder[this.unitIndex] == 4)) && (this.inUse[this.unitIndex] == 0)) {
      this.requireFacing = true;
      if ((this.actionResult != 0) && (this.actionResult != 6) && (this.actionResult != 2) && (this.actionResult != 8)) {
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



  final void checkOrderArrival() {
    if (this.unitOrder[this.unitIndex] == 1) {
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
      this.candidate = this.orderTarget[this.unitIndex];
      checkTarget();
      if (this.checkResult != -1) {
        this.attackTarget[this.unitIndex] = this.orderTarget[this.unitIndex];
        this.attackDir[this.unitIndex] = this.checkResult;
        if (this.inUse[this.unitIndex] == 0) {
          this.attackState[this.unitIndex] = 2;
          return;
        }
      } else {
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
      this.candidate = this.orderTarget[this.unitIndex];
      checkTarget();
      if (this.checkResult != -1) {
        // buildings are attacked through negative ids
        this.attackTarget[this.unitIndex] = (byte) (-1 * this.orderTarget[this.unitIndex]);
        this.attackDir[this.unitIndex] = this.checkResult;
        if (this.inUse[this.unitIndex] == 0) {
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
   * Leaves checkResult at -1 unless candidate names a live unit or building in range. Ids of 0 or
   * below never qualify. An id outside the arrays throws, and the exception is swallowed, which
   * also leaves -1.
   */
  final void checkTarget() {
    try {
      this.checkResult = -1;
      if (this.checkBuilding) {
        this.candAlive = this.buildingHealth[this.candidate];
      } else {
        this.candAlive = this.unitHealth[this.candidate];
      }
    } catch (Exception ignored) {}
    try {
      if ((this.candidate > 0) && (this.candAlive > 0)) {
        if (this.checkBuilding) {
          this.candX = this.buildingX[this.candidate];
          this.candY = this.buildingY[this.candidate];
        } else {
          this.candX = this.unitX[this.candidate];
          this.candY = this.unitY[this.candidate];
        }
        this.checkDx = (byte) (this.candX - this.unitX[this.unitIndex]);
        this.checkDy = (byte) (this.candY - this.unitY[this.unitIndex]);
        checkRangeAndFacing();
      }
      return;
    } catch (Exception ignored) {
      return;
    }
  }



  /**
   * Sets checkResult only when the target is within attackRange. The box test comes first so the
   * distTable indexes stay within 9 ± attackRange. With needFacing the result is the direction 0 to
   * 7, and inFireArc tells whether the unit already faces close enough. Without needFacing the
   * result is 1.
   */
  final void checkRangeAndFacing() {
    if ((-1 * this.attackRange[this.actionResult] <= this.checkDx) && (this.checkDx <= this.attackRange[this.actionResult]) && (-1 * this.attackRange[this.actionResult] <= this.checkDy) && (this.checkDy <= this.attackRange[this.actionResult])) {
      this.cellCost = this.distTable[9 + this.checkDy][9 + this.checkDx];
      if ((this.cellCost < 90) && (this.cellCost % 10 <= this.attackRange[this.actionResult])) {
        if (this.needFacing) {
          this.checkResult = (byte) (this.cellCost / 10);
          this.inFireArc = false;
          // shortest turn between the facing and the target direction, out of eight
          this.blockX = (byte) (this.actionFrames[this.unitIndex] - this.checkResult);
          if (this.blockX < 0) {
            this.blockX = 0 - this.blockX;
          }
          this.blockY = 8 - this.blockX;
          if (this.blockX < this.blockY) {
            this.turnDiff = (byte) this.blockX;
          } else {
            this.turnDiff = (byte) this.blockY;
          }
          if (this.turnDiff <= this.turnTolerance[this.actionResult]) {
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



  final void findNearestTarget() {
    try {
      this.bestDistSq = 10000;
      this.foundTarget = 0;
      this.scanMinX = this.cellX[this.unitIndex];
      this.scanMaxX = this.cellX[this.unitIndex];
      this.scanMinY = this.cellY[this.unitIndex];
      this.scanMaxY = this.cellY[this.unitIndex];
      // widen the scan to neighbouring 20x20 cells the attack range reaches into
      if (this.unitX[this.unitIndex] - this.attackRange[this.actionResult] < 20 * this.cellX[this.unitIndex]) {
        if (this.scanMinX > 0) {
          this.scanMinX--;
        }
      } else if ((this.unitX[this.unitIndex] + this.attackRange[this.actionResult] >= 20 * (this.cellX[this.unitIndex] + 1)) && (this.scanMaxX < 5)) {
        this.scanMaxX++;
      }
      if (this.unitY[this.unitIndex] - this.attackRange[this.actionResult] < 20 * this.cellY[this.unitIndex]) {
        if (this.scanMinY > 0) {
          this.scanMinY--;
        }
      } else if ((this.unitY[this.unitIndex] + this.attackRange[this.actionResult] >= 20 * (this.cellY[this.unitIndex] + 1)) && (this.scanMaxY < 5)) {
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
        while (((this.scanId = this.blockUnits[this.scanCellY][this.scanCellX][this.scanSlot]) != 0) && (this.scanSlot < this.unitSlotBase[1 - this.side] + 50)) {
          this.candidate = this.scanId;
          this.needFacing = true;
          this.checkBuilding = false;
          checkTarget();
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
    if ((this.foundTarget == 0) && (this.searchMode[this.unitIndex] == 0)) {
      this.scanCellY = this.scanMinY;
      while (this.scanCellY <= this.scanMaxY) {
        this.scanCellX = this.scanMinX;
        while (this.scanCellX <= this.scanMaxX) {
          this.scanSlot = this.buildingSlotBase[1 - this.side];
          while (((this.scanId = this.blockBuildings[this.scanCellY][this.scanCellX][this.scanSlot]) != 0) && (this.scanSlot < this.unitSlotBase[1 - this.side] + 50)) {
            this.candidate = this.scanId;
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



  final void exchangePath() {
    this.swapBuffer = this.unitPathX[this.unitIndex];
    this.unitPathX[this.unitIndex] = this.candidateX[this.activePath];
    this.candidateX[this.activePath] = this.swapBuffer;
    this.swapBuffer = this.unitPathY[this.unitIndex];
    this.unitPathY[this.unitIndex] = this.candidateY[this.activePath];
    this.candidateY[this.activePath] = this.swapBuffer;
    this.swapLength = this.pathLength[this.unitIndex];
    this.pathLength[this.unitIndex] = this.candidateLength[this.activePath];
    this.candidateLength[this.activePath] = this.swapLength;
  }



  final int blockerAt(int y, int x) {
    this.blockerValue = this.cells[y][x];
    if ((this.blockerValue > 0) && (this.blockerValue <= 100)) {
      // units in move state 1 or 2 only block when right next to the start
      if ((this.tileFlags[this.blockerValue] != 1) && (this.tileFlags[this.blockerValue] != 2) || (this.pathStartX - x <= 1) && (this.pathStartX - x >= -1) && (this.pathStartY - y <= 1) && (this.pathStartY - y >= -1)) {
        return this.blockerValue;
      }
      return 0;
    }
    if (this.blockerValue == 101) {
      return 0;
    }
    return this.blockerValue;
  }



  /**
   * Builds a straight-line path from the unit to destX/destY. Up to three variants are traced,
   * each into its own candidate buffer. The first variant with no blocked points wins; if none is
   * clear, the one with the fewest blocked points is used. searchState and the unit's path length and
   * step are cleared before tracing.
   */
  final void findPath() {
    this.searchState = 0;
    this.detourCount = 0;
    this.detourDone = false;
    this.pathStartX = this.unitX[this.unitIndex];
    this.pathStartY = this.unitY[this.unitIndex];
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
    this.pathDx = this.goalX - this.pathStartX;
    this.pathDy = this.goalY - this.pathStartY;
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
    // Picks row 0 to 2 of pathModes, which decides the tracer for each variant. Because random
    // has a fixed seed, the same calls give the same rows on every run.
    this.pathPattern = (byte) ((this.random.nextInt() & 0xf) % 3);
    this.variantCount = 3;
    this.activePath = -1;
    tracePaths();
    if (this.activePath == -1) {
      // no clear path: take the one with the fewest blocked points
      this.pathBlocked = true;
      this.sparePathA = 100;
      this.pathSlot = 0;
      while (this.pathSlot < this.variantCount) {
        if (this.candidateBlocked[this.pathSlot] < this.sparePathA) {
          this.activePath = (byte) this.pathSlot;
          this.sparePathA = this.candidateBlocked[this.pathSlot];
        }
        this.pathSlot++;
      }
    } else {
      this.pathBlocked = false;
    }
    this.prevLength = this.candidateLength[this.activePath];
    if (this.prevLength > 0) {
      this.prevWaypointX = this.candidateX[this.activePath][this.candidateLength[this.activePath] - 1];
      this.prevWaypointY = this.candidateY[this.activePath][this.candidateLength[this.activePath] - 1];
    } else {
      this.prevWaypointX = this.unitX[this.unitIndex];
      this.prevWaypointY = this.unitY[this.unitIndex];
    }
    // drop blocked points from the end of the path
    while ((this.candidateLength[this.activePath] > 0) && (blockerAt(this.candidateY[this.activePath][this.candidateLength[this.activePath] - 1], this.candidateX[this.activePath][this.candidateLength[this.activePath] - 1]) != 0)) {
      this.candidateLength[this.activePath]--;
    }
    if (this.candidateLength[this.activePath] > 0) {
      this.waypointX[this.unitIndex] = this.candidateX[this.activePath][this.candidateLength[this.activePath] - 1];
      this.waypointY[this.unitIndex] = this.candidateY[this.activePath][this.candidateLength[this.activePath] - 1];
    } else {
      this.waypointX[this.unitIndex] = this.unitX[this.unitIndex];
      this.waypointY[this.unitIndex] = this.unitY[this.unitIndex];
    }
    if (this.prevLength != this.candidateLength[this.activePath]) {
      this.lineEnd = this.waypointX[this.unitIndex] - this.prevWaypointX;
      this.lineRise = this.waypointY[this.unitIndex] - this.prevWaypointY;
      if (this.lineEnd * this.lineEnd + this.lineRise * this.lineRise > this.attackRange[this.actionResult] * this.attackRange[this.actionResult]) {
        this.candidateLength[this.activePath] = this.prevLength;
        this.waypointX[this.unitIndex] = this.prevWaypointX;
        this.waypointY[this.unitIndex] = this.prevWaypointY;
      }
    }
    if (this.pathBlocked) {
      buildPath();
    }
    this.destX[this.unitIndex] = this.goalX;
    this.destY[this.unitIndex] = this.goalY;
    exchangePath();
  }



  /**
   * Stops at the first variant with no blocked points. An exception while tracing ends the search
   * with activePath possibly still -1, which the fewest-blocked fallback then handles.
   */
  final void tracePaths() {
    try {
      this.pathSlot = 0;
      while (this.pathSlot < this.variantCount) {
        tracePathType0();
        tracePolyline();
        traceLine();
        if (this.candidateBlocked[this.pathSlot] == 0) {
          this.activePath = (byte) this.pathSlot;
          return;
        }
        this.pathSlot++;
      }
      return;
    } catch (Exception ignored) {
      return;
    }
  }



  final void tracePathType0() {
    if (this.pathModes[this.pathPattern][this.pathSlot] == 0) {
      this.pointCount = 0;
      this.traceX = this.pathStartX;
      this.traceY = this.pathStartY;
      this.candidateBlocked[this.pathSlot] = 0;
      // straight steps along the major axis first, then diagonal steps
      this.stepIndex = 0;
      while ((this.stepIndex < this.majorDelta - this.minorDelta) && (this.pointCount < 50)) {
        this.traceX += this.axisStepX;
        this.traceY += this.axisStepY;
        this.candidateX[this.pathSlot][this.pointCount] = this.traceX;
        this.candidateY[this.pathSlot][this.pointCount] = this.traceY;
        if (blockerAt(this.candidateY[this.pathSlot][this.pointCount], this.candidateX[this.pathSlot][this.pointCount]) != 0) {
          this.candidateBlocked[this.pathSlot]++;
        }
        this.pointCount++;
        this.stepIndex++;
      }
      this.stepIndex = 0;
      while ((this.stepIndex < this.minorDelta) && (this.pointCount < 50)) {
        this.traceX += this.stepX;
        this.traceY += this.stepY;
        this.candidateX[this.pathSlot][this.pointCount] = this.traceX;
        this.candidateY[this.pathSlot][this.pointCount] = this.traceY;
        if (blockerAt(this.candidateY[this.pathSlot][this.pointCount], this.candidateX[this.pathSlot][this.pointCount]) != 0) {
          this.candidateBlocked[this.pathSlot]++;
        }
        this.pointCount++;
        this.stepIndex++;
      }
      this.candidateLength[this.pathSlot] = (byte) this.pointCount;
    }
  }



    // Traces a two-leg path: first leg with one step, the rest with the second step
    final void tracePolyline() {
        if (pathModes[pathPattern][pathSlot] == 1) {
            pointCount = 0;
            traceX = pathStartX;
            traceY = pathStartY;
            candidateBlocked[pathSlot] = 0;
            stepIndex = 0;
            // The start cell is not stored and both legs share the 50-point cap. For example,
            // minorDelta 3 and majorDelta 5 give 3 steps of (stepX, stepY), then 2 of
            // (axisStepX, axisStepY).
            while (stepIndex < minorDelta && pointCount < 50) {
                traceX += stepX;
                traceY += stepY;
                candidateX[pathSlot][pointCount] = traceX;
                candidateY[pathSlot][pointCount] = traceY;
                if (blockerAt(candidateY[pathSlot][pointCount], candidateX[pathSlot][pointCount]) != 0) {
                    // candidateBlocked counts blocked cells, so it can exceed 1.
                    candidateBlocked[pathSlot]++;
                }
                pointCount++;
                stepIndex++;
            }
            stepIndex = 0;
            // If majorDelta is not above minorDelta, the second leg adds nothing.
            while (stepIndex < majorDelta - minorDelta && pointCount < 50) {
                traceX += axisStepX;
                traceY += axisStepY;
                candidateX[pathSlot][pointCount] = traceX;
                candidateY[pathSlot][pointCount] = traceY;
                if (blockerAt(candidateY[pathSlot][pointCount], candidateX[pathSlot][pointCount]) != 0) {
                    candidateBlocked[pathSlot]++;
                }
                pointCount++;
                stepIndex++;
            }
            candidateLength[pathSlot] = (byte) pointCount;
        }
    }



    // Traces a straight line from start to end along the longer axis
    final void traceLine() {
        if (pathModes[pathPattern][pathSlot] == 2) {
            pointCount = 0;
            candidateBlocked[pathSlot] = 0;
            if (absDx > absDy) {
                traceLineAlongX();
            } else if (absDx < absDy) {
                traceLineAlongY();
            } else if (absDx == absDy) {
                traceLineDiagonal();
            }
            candidateLength[pathSlot] = (byte) pointCount;
        }
    }



    final void traceLineAlongX() {
        // lineEnd is one step past the end so the end cell is included. If stepX does not move
        // toward goalX, only the 50-point cap ends the loop.
        lineEnd = goalX + stepX;
        lineRise = (goalY - pathStartY) * 100;
        pathDx = goalX - pathStartX;
        pathDy = 100 * pathStartY;
        stepIndex = pathStartX + stepX;
        while (stepIndex != lineEnd && pointCount < 50) {
            candidateX[pathSlot][pointCount] = (byte) stepIndex;
            candidateY[pathSlot][pointCount] = (byte) (((stepIndex - pathStartX) * lineRise / pathDx + pathDy) / 100);
            if (blockerAt(candidateY[pathSlot][pointCount], candidateX[pathSlot][pointCount]) != 0) {
                candidateBlocked[pathSlot]++;
            }
            pointCount++;
            stepIndex += stepX;
        }
    }



    final void traceLineAlongY() {
        lineEnd = goalY + stepY;
        lineRise = (goalX - pathStartX) * 100;
        pathDx = goalY - pathStartY;
        pathDy = 100 * pathStartX;
        stepIndex = pathStartY + stepY;
        while (stepIndex != lineEnd && pointCount < 50) {
            candidateX[pathSlot][pointCount] = (byte) (((stepIndex - pathStartY) * lineRise / pathDx + pathDy) / 100);
            candidateY[pathSlot][pointCount] = (byte) stepIndex;
            if (blockerAt(candidateY[pathSlot][pointCount], candidateX[pathSlot][pointCount]) != 0) {
                candidateBlocked[pathSlot]++;
            }
            pointCount++;
            stepIndex += stepY;
        }
    }



    final void traceLineDiagonal() {
        // Starting at 1 leaves out the start cell and ends on the end cell after absDx points.
        stepIndex = 1;
        while (stepIndex <= absDx && pointCount < 50) {
            candidateX[pathSlot][pointCount] = (byte) (pathStartX + stepX * stepIndex);
            candidateY[pathSlot][pointCount] = (byte) (pathStartY + stepY * stepIndex);
            if (blockerAt(candidateY[pathSlot][pointCount], candidateX[pathSlot][pointCount]) != 0) {
                candidateBlocked[pathSlot]++;
            }
            pointCount++;
            stepIndex++;
        }
    }



    // Routes the active path around obstacles, then drops redundant points into another slot
    final void buildPath() {
        detourCount = 0;
        pathCursor = pathStartIndex;
        searchState = 0;
        checkPathEnd();
        avoidObstacles();
        try {
            mergedPath = detourPath;
            mergedLength = 0;
            if (candidateLength[activePath] > 1) {
                candidateX[mergedPath][mergedLength] = candidateX[activePath][0];
                candidateY[mergedPath][mergedLength] = candidateY[activePath][0];
                mergedLength++;
                if (candidateLength[activePath] > 2) {
                    pathCursor = 0;
                    scanIndex = 1;
                    lookIndex = 2;
                    while (lookIndex < candidateLength[activePath]) {
                        lineEnd = candidateX[activePath][pathCursor] - candidateX[activePath][lookIndex];
                        lineRise = candidateY[activePath][pathCursor] - candidateY[activePath][lookIndex];
                        if (candidateX[activePath][lookIndex] == candidateX[activePath][scanIndex] && candidateY[activePath][lookIndex] == candidateY[activePath][scanIndex]) {
                            lookIndex++;
                            scanIndex = lookIndex - 1;
                            continue;
                        }
                        if (lineEnd >= -1 && lineEnd <= 1 && lineRise >= -1 && lineRise <= 1) {
                            lookIndex++;
                            scanIndex = lookIndex - 1;
                            continue;
                        }
                        candidateX[mergedPath][mergedLength] = candidateX[activePath][scanIndex];
                        candidateY[mergedPath][mergedLength] = candidateY[activePath][scanIndex];
                        lookIndex++;
                        scanIndex = lookIndex - 1;
                        pathCursor = lookIndex - 2;
                        mergedLength++;
                    }
                }
                if (candidateX[activePath][candidateLength[activePath] - 1] != candidateX[mergedPath][mergedLength - 1] || candidateY[activePath][candidateLength[activePath] - 1] != candidateY[mergedPath][mergedLength - 1]) {
                    candidateX[mergedPath][mergedLength] = candidateX[activePath][candidateLength[activePath] - 1];
                    candidateY[mergedPath][mergedLength] = candidateY[activePath][candidateLength[activePath] - 1];
                    mergedLength++;
                }
                candidateLength[mergedPath] = mergedLength;
                activePath = mergedPath;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }



    // A blocked destination cuts the path and resets the unit's destination to its position
    final void checkPathEnd() {
        if (pathCursor == candidateLength[activePath] - 1 && blockerAt(candidateY[activePath][candidateLength[activePath] - 1], candidateX[activePath][candidateLength[activePath] - 1]) != 0) {
            searchState = 1;
            destX[unitIndex] = unitX[unitIndex];
            destY[unitIndex] = unitY[unitIndex];
            candidateLength[activePath] = (byte) pathCursor;
        }
    }



    final void avoidObstacles() {
        while (pathCursor < candidateLength[activePath] && searchState == 0) {
            obstacleHit = false;
            // With detourDone set, one detour per call is the limit.
            if (detourDone && detourCount > 0) {
                return;
            }
            // The two slots other than the active one hold the detours
            if (activePath == 0) {
                sparePathA = 1;
                sparePathB = 2;
            } else if (activePath == 1) {
                sparePathA = 0;
                sparePathB = 2;
            } else if (activePath == 2) {
                sparePathA = 0;
                sparePathB = 1;
            }
            candidateLength[sparePathA] = 0;
            candidateLength[sparePathB] = 0;
            detectObstacle();
            if (obstacleHit && !detourObstacle()) {
                return;
            }
            pathCursor++;
        }
    }



    // Notices where the path enters a blocked tile and remembers the free cell before it
    final void detectObstacle() {
        try {
            lineEnd = blockerAt(candidateY[activePath][pathCursor], candidateX[activePath][pathCursor]);
            if (pathCursor > 0) {
                if (lineEnd != 0 && blockerAt(candidateY[activePath][pathCursor - 1], candidateX[activePath][pathCursor - 1]) == 0) {
                    obstacleMark = -102;
                    obstacleFromX = candidateX[activePath][pathCursor - 1];
                    obstacleFromY = candidateY[activePath][pathCursor - 1];
                    obstacleHit = true;
                }
            } else if (lineEnd != 0) {
                obstacleMark = -102;
                obstacleFromX = pathStartX;
                obstacleFromY = pathStartY;
                obstacleHit = true;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }



    final boolean detourObstacle() {
        detourCount++;
        markPathAhead();
        traceDetourLeft();
        traceDetourRight();
        clearPathMarks();
        try {
            if (!chooseDetour()) {
                return false;
            }
            spliceDetour();
        } catch (Exception ex) {}
        return true;
    }



    // Marks up to 25 free path cells ahead so a wall-follower can tell where it rejoins
    final void markPathAhead() {
        obstacleX = candidateX[activePath][pathCursor];
        obstacleY = candidateY[activePath][pathCursor];
        beforeObstacle = (byte) (pathCursor - 1);
        markEnd = (byte) (pathCursor + 25);
        if (markEnd > candidateLength[activePath]) {
            markEnd = candidateLength[activePath];
        }
        scanIndex = pathCursor;
        while (scanIndex < markEnd) {
            if (blockerAt(candidateY[activePath][scanIndex], candidateX[activePath][scanIndex]) == 0) {
                cells[candidateY[activePath][scanIndex]][candidateX[activePath][scanIndex]] = (byte) (-102 - (scanIndex - pathCursor));
            }
            scanIndex++;
        }
    }



    final void traceDetourLeft() {
        bestMark = obstacleMark;
        freeX = obstacleFromX;
        freeY = obstacleFromY;
        wallX = obstacleX;
        wallY = obstacleY;
        try {
            wallSide = 0;
            detourPath = sparePathA;
            followWall();
            detourMark[detourPath] = (byte) bestMark;
            return;
        } catch (Exception ex) {
            return;
        }
    }



    final void traceDetourRight() {
        bestMark = obstacleMark;
        freeX = obstacleFromX;
        freeY = obstacleFromY;
        wallX = obstacleX;
        wallY = obstacleY;
        try {
            wallSide = 1;
            detourPath = sparePathB;
            followWall();
            detourMark[detourPath] = (byte) bestMark;
            return;
        } catch (Exception ex) {
            return;
        }
    }



    final void clearPathMarks() {
        try {
            scanIndex = pathCursor;
            while (scanIndex < markEnd) {
                if (cells[candidateY[activePath][scanIndex]][candidateX[activePath][scanIndex]] <= -102) {
                    cells[candidateY[activePath][scanIndex]][candidateX[activePath][scanIndex]] = 0;
                }
                scanIndex++;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }



    // Picks the better detour; false when neither rejoined the path
    final boolean chooseDetour() {
        if (detourResult[sparePathA] == 0 && detourResult[sparePathB] == 0) {
            if (candidateLength[sparePathA] < candidateLength[sparePathB]) {
                detourPath = sparePathA;
            } else if (candidateLength[sparePathB] <= candidateLength[sparePathA]) {
                detourPath = sparePathB;
            }
        } else if (detourResult[sparePathA] == 0 && detourResult[sparePathB] != 0) {
            detourPath = sparePathA;
        } else if (detourResult[sparePathB] == 0 && detourResult[sparePathA] != 0) {
            detourPath = sparePathB;
        } else if (detourResult[sparePathA] != 0 && detourResult[sparePathB] != 0) {
            if (detourResult[sparePathA] == 1) {
                detourPath = sparePathA;
            }
            if (detourResult[sparePathB] == 1) {
                detourPath = sparePathB;
            }
            if ((detourResult[sparePathA] == 2 || detourResult[sparePathA] == 3) && (detourResult[sparePathB] == 2 || detourResult[sparePathB] == 3)) {
                candidateLength[activePath] = (byte) (beforeObstacle + 1);
                searchState = 1;
                return false;
            }
        }
        return true;
    }



    // Joins path head, chosen detour and path tail into the remaining spare slot
    final void spliceDetour() {
        splitIndex = beforeObstacle;
        rejoinIndex = (byte) (splitIndex + 1 + -1 * (detourMark[detourPath] - -102));
        if (detourPath == sparePathA) {
            mergedPath = sparePathB;
        } else {
            mergedPath = sparePathA;
        }
        mergedLength = 0;
        scanIndex = 0;
        while (scanIndex <= splitIndex && mergedLength < 50) {
            candidateX[mergedPath][mergedLength] = candidateX[activePath][scanIndex];
            candidateY[mergedPath][mergedLength] = candidateY[activePath][scanIndex];
            mergedLength++;
            scanIndex++;
        }
        scanIndex = 0;
        while (scanIndex < candidateLength[detourPath] && mergedLength < 50) {
            candidateX[mergedPath][mergedLength] = candidateX[detourPath][scanIndex];
            candidateY[mergedPath][mergedLength] = candidateY[detourPath][scanIndex];
            mergedLength++;
            scanIndex++;
        }
        pathCursor = mergedLength - 1;
        scanIndex = rejoinIndex;
        while (scanIndex < candidateLength[activePath] && mergedLength < 50) {
            candidateX[mergedPath][mergedLength] = candidateX[activePath][scanIndex];
            candidateY[mergedPath][mergedLength] = candidateY[activePath][scanIndex];
            mergedLength++;
            scanIndex++;
        }
        candidateLength[mergedPath] = mergedLength;
        activePath = mergedPath;
    }



    // Walks along the obstacle's edge on one side until it meets a marked path cell
    final void followWall() {
        candidateLength[detourPath] = 0;
        if (blockerAt(wallY, freeX) != 0) {
            wallX = freeX;
        } else {
            freeY = wallY;
            if (freeX != unitX[unitIndex] || freeY != unitY[unitIndex]) {
                candidateX[detourPath][candidateLength[detourPath]] = (byte) freeX;
                candidateY[detourPath][candidateLength[detourPath]] = (byte) freeY;
                candidateLength[detourPath]++;
            }
        }
        loopFreeX = freeX;
        loopFreeY = freeY;
        loopWallX = wallX;
        loopWallY = wallY;
        do {
            if (wallSide == 1) {
                freeProbeX = freeX - (wallY - freeY);
                freeProbeY = freeY - (freeX - wallX);
                wallProbeX = wallX - (wallY - freeY);
                wallProbeY = wallY - (freeX - wallX);
            } else {
                freeProbeX = freeX + wallY - freeY;
                freeProbeY = freeY + freeX - wallX;
                wallProbeX = wallX + wallY - freeY;
                wallProbeY = wallY + freeX - wallX;
            }
            if (wallProbeX < 0 || wallProbeX >= mapWidth || freeProbeX < 0 || freeProbeX >= mapWidth || wallProbeY < 0 || wallProbeY >= mapHeight || freeProbeY < 0 || freeProbeY >= mapHeight) {
                detourResult[detourPath] = 3;
                return;
            }
            if (cells[freeProbeY][freeProbeX] < bestMark) {
                freeX = freeProbeX;
                freeY = freeProbeY;
                bestMark = (short) cells[freeProbeY][freeProbeX];
                detourResult[detourPath] = 0;
                return;
            }
            if (blockerAt(wallProbeY, wallProbeX) != 0 && cells[wallProbeY][wallProbeX] > -102) {
                wallX = wallProbeX;
                wallY = wallProbeY;
                if (blockerAt(freeProbeY, freeProbeX) != 0 && cells[freeProbeY][freeProbeX] > -102) {
                    wallX = freeProbeX;
                    wallY = freeProbeY;
                } else {
                    freeX = freeProbeX;
                    freeY = freeProbeY;
                    if (cells[freeProbeY][freeProbeX] < bestMark) {
                        bestMark = (short) cells[freeProbeY][freeProbeX];
                        detourResult[detourPath] = 0;
                        return;
                    }
                    candidateX[detourPath][candidateLength[detourPath]] = (byte) freeX;
                    candidateY[detourPath][candidateLength[detourPath]] = (byte) freeY;
                    candidateLength[detourPath]++;
                    if (candidateLength[detourPath] >= 50) {
                        detourResult[detourPath] = 1;
                        return;
                    }
                }
            } else {
                freeX = wallProbeX;
                freeY = wallProbeY;
                if (cells[wallProbeY][wallProbeX] < bestMark) {
                    bestMark = (short) cells[wallProbeY][wallProbeX];
                    detourResult[detourPath] = 0;
                    return;
                }
                candidateX[detourPath][candidateLength[detourPath]] = (byte) freeX;
                candidateY[detourPath][candidateLength[detourPath]] = (byte) freeY;
                candidateLength[detourPath]++;
                if (candidateLength[detourPath] >= 50) {
                    detourResult[detourPath] = 1;
                    return;
                }
            }
        } while (freeX != loopFreeX || freeY != loopFreeY || wallX != loopWallX || wallY != loopWallY);
        detourResult[detourPath] = 2;
    }

  /**
   * One turn of the unit's order logic. The handlers for its phase run again while repathNeeded is
   * set, with the unit's own cell cleared meanwhile and restored afterwards. repathCount caps the
   * passes at 5.
   */
  final void runTurn() {
    try {
      this.actionResult = this.unitTypes[this.unitIndex];
      this.repathCount = 0;
      this.savedCell = this.cells[this.unitY[this.unitIndex]][this.unitX[this.unitIndex]];
      this.cells[this.unitY[this.unitIndex]][this.unitX[this.unitIndex]] = 0;
      this.searchState = 0;
      this.unitMoving[this.unitIndex] = 0;
      this.attackState[this.unitIndex] = 0;
      do {
        this.repathNeeded = false;
        handlePendingMove();
        this.attackState[this.unitIndex] = 0;
        this.attackDir[this.unitIndex] = this.actionFrames[this.unitIndex];
        // A unit that was hit turns on its attacker, unless it is moving or attacking on order.
        if ((this.attackTimer[this.unitIndex] > 0) && (this.unitOrder[this.unitIndex] != 1) && (this.unitOrder[this.unitIndex] != 2) && (this.unitOrder[this.unitIndex] != 4)) {
          this.unitOrder[this.unitIndex] = 3;
          this.orderTarget[this.unitIndex] = this.attackTimer[this.unitIndex];
        }
        // Separate ifs: a handler that changes the phase lets a later block run in the same pass.
        if (this.unitPhase[this.unitIndex] == 1) {
          planMove();
          idleScan();
          approachTarget();
          pursueTarget();
          approachBuilding();
        }
        if (this.unitPhase[this.unitIndex] == 2) {
          checkTargetInRange();
          updateMovement();
        }
        if (this.unitPhase[this.unitIndex] == 3) {
          this.unitMoving[this.unitIndex] = 0;
          checkOrderArrival();
          tryAttackUnit();
          scanNearBuilding();
          tryAttackBuilding();
        }
        this.attackTimer[this.unitIndex] = 0;
        if (this.repathCount == 5) {
          this.repathNeeded = false;
        }
      } while (this.repathNeeded);
      this.pendingMove = 0;
      this.cells[this.unitY[this.unitIndex]][this.unitX[this.unitIndex]] = this.savedCell;
      // searchMode cycles 0, 1, 2, so buildings are scanned by idle units every third turn.
      this.searchMode[this.unitIndex]++;
      if (this.searchMode[this.unitIndex] == 3) {
        this.searchMode[this.unitIndex] = 0;
      }
    } catch (Exception ignored) {
    }
  }

}
