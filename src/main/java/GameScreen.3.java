import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    boolean running = false;
    ArtOfWar midlet;
    GameScreen2 game;
    boolean dirty = false;
    boolean dirty2;
    boolean finished;
    int frameCount = 0;
    int frameIndex = 0;                       // frame counter modulo 10
    boolean needsRedraw = false;
    boolean upHeld = false;
    boolean attackPending = false;
    boolean attackMode = false;
    byte musicVolume;
    int fadeLevel = 127;
    MidiPlayer midiPlayer;                    // object responsible for playing music
    byte gameState;
    byte[] flagBuffer;
    byte[] levelBuffer;
    byte[] statusBuffer;
    byte[] objectIds;
    byte[] actionParams;
    byte[] pathLength;
    byte[] objectFlags;
    byte[] hillFlags;
    byte[] objectOffsets;
    final byte[] frontBuffer = new byte[bufferSize];
    final byte[] backBuffer = new byte[bufferSize];
    /**
     * Each of these per-type tables has 14 entries, so one index stays valid across all of them.
     * Keep their lengths equal when adding a type.
     */
    final byte[] lifeSteps = new byte[]{5, 20, 4, 17, 25, 25, 5, 20, 4, 17, 25, 25, 5, 5};
    final byte[] attackValues = new byte[]{3, 12, 4, 20, 50, 35, 3, 12, 4, 20, 50, 35, 5, 5};
    final byte[] damageRange = new byte[]{3, 5, 5, 10, 10, 15, 2, 5, 5, 10, 10, 15, 3, 3};
    final byte[] stepTable = new byte[]{5, 6, 6, 7, 8, 8, 5, 6, 6, 7, 8, 8, 8, 8};
    final byte[] divisorTable = new byte[]{8, 11, 10, 1, 13, 13, 8, 11, 10, 1, 13, 13, 8, 8};
    final byte[] defenseValues = new byte[]{40, 40, 60, 80, 1, 50, 40, 40, 70, 80, 1, 50, 1, 1};
    final byte[] rankTable = new byte[]{6, 7, 3, 5, 5, 6, 6, 7, 4, 5, 1, 6, 3, 3};
    final byte[] priceTable = new byte[]{20, 40, 50, 60, 70, 80, 20, 40, 50, 60, 70, 80, 80, 80};
    final byte[] costA = new byte[]{4, 4, 10, 25, 0, 20, 4, 6, 10, 20, 0, 20, 0, 0};
    final byte[] costB = new byte[]{2, 8, 15, 10, 0, 25, 2, 4, 5, 10, 0, 20, 0, 0};
    final byte[] moveKind = new byte[]{4, 6, 4, 5, 7, 7, 4, 6, 4, 5, 7, 7, 4, 4};
    final byte[] burstTable = new byte[]{3, 1, 3, 2, 2, 2, 3, 1, 3, 2, 2, 2, 3, 3};
    final short[] areaTable = new short[]{64, 81, 81, 121, 64, 144, 64, 81, 81, 121, 64, 144, 64, 64};
    final byte[] aggroTable = new byte[]{1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0};
    final byte[] iconTable = new byte[]{52, 50, 52, 51, 51, 51, 52, 50, 52, 51, 51, 51, 52, 52};
    byte[][] groups = new byte[10][20];
    final byte[] levelIndexes = new byte[]{1,3,7,9};
    byte[] orderTable = new byte[]{1, 5, 6, 2, 3, 4, 7};
    byte[] orderTableHigh = new byte[]{11, 15, 16, 12, 13, 14, 17};
    /**
     * orderTable has 7 entries, so this is 6. It is computed once and does not follow later
     * changes to the array.
     */
    byte lastIndex = (byte)(orderTable.length - 1);
    byte[] entryBuffer = new byte[100];
    byte[] valueBuffer = new byte[100];
    /**
     * These per-type tables have 18 entries each and must stay the same length.
     */
    final byte[] attackTable = new byte[]{0, 100, 40, 60, 100, 40, 40, 80, 0, 0, 0, 100, 40, 60, 100, 40, 40, 80};
    final byte[] buildTime =   new byte[]{0, 50, 20, 30, 40, 20, 20, 30, 0, 0, 0, 50, 20, 30, 40, 20, 20, 30};
    final byte[] hitPoints = new byte[]{0, 100, 50, 60, 60, 10, 40, 30, 0, 0, 0, 50, 50, 30, 30, 10, 30, 30};
    final byte[] armorLabels = new byte[]{0, 60, 10, 50, 10, 40, 10, 50, 0, 0, 0, 50, 10, 30, 10, 30, 10, 30};
    final byte[] bonusTable = new byte[]{0, 0, 0, 0, 12, 0, 0, 4, 0, 0, 0, 0, 0, 0, 13, 0, 0, 10};
    byte countLimit = 20;
    byte stepLimit = 5;
    final byte[][] damageTable = new byte[][]{{0, 1, 4, 3, 0}, {1, 6, 2, 5, 1}, {3, 0, 5, 0, 4}, {1, 2, 6, 0, 2}, {6, 7, 0, 5, 3}};
    final byte[][] frameIndexTable = new byte[][]{new byte[0], {0, 17, 31, 41, 50}, {0, 27, 52, 71, 93}, {0, 14, 24, 39, 0}, {0, 27, 52, 71, 93}, {0, 27, 52, 71, 93}, {0, 1, 4, 8, 11, 12, 15, 19}, {0, 2, 7, 13, 18, 20, 25, 31}, {0, 7, 13, 17, 23, 29, 36, 40}, {0, 10, 13, 17, 23, 33, 36, 40}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]};
    /**
     * For rows 1, 2 and 4 to 8 of frameIndexTable, each start offset is the previous offset plus
     * the previous width here. In row 1, widths 17 and 14 give offsets 0, 17 and 31. Changing a
     * width means shifting every later offset in that row.
     */
    final byte[][] clipWidths = new byte[][]{new byte[0], {17, 14, 10, 9, 10}, {27, 25, 19, 22, 20}, {14, 10, 15, 14, 0}, {27, 25, 19, 22, 20}, {27, 25, 19, 22, 20}, {1, 3, 4, 3, 1, 3, 4, 3}, {2, 5, 6, 5, 2, 5, 6, 5}, {7, 6, 4, 6, 6, 7, 4, 6}, {2, 3, 4, 3, 2, 3, 4, 3}, new byte[0], new byte[0], new byte[0], new byte[0]};
    final byte[][] clipHeights = new byte[][]{new byte[0], {14, 14, 14, 14, 14}, {25, 25, 25, 25, 25}, {8, 8, 8, 8, 0}, {25, 25, 25, 25, 25}, {25, 25, 25, 25, 25}, {3, 3, 3, 3, 3, 3, 3, 3, 3}, {5, 5, 5, 5, 5, 5, 5, 5, 5}, {5, 5, 5, 5, 5, 5, 5, 5}, {3, 2, 2, 2, 3, 2, 2, 2}, new byte[0], new byte[0], new byte[0], new byte[0]};
    final byte[][] anchorTableX = new byte[][]{new byte[0], {8, 7, 5, 4, 5}, {13, 12, 10, 10, 9}, {3, 9, 5, 2, 0}, {13, 12, 10, 10, 9}, {13, 12, 10, 10, 9}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {5, 20, 20, 20, 6, 0, -5, 1}, {7, 21, 23, 22, 7, -2, -4, 1}, {1, 4, 5, 5, 2, -1, -1, -1}, {6, 5, 4, 6, 6, 12, 13, 12}, {7, 9, 7, 10, 8, 12, 11, 12}, {-5, 6, 9, 7, 0, -9, -13, -12}, {-2, 5, 10, 8, 0, -10, -14, -12}};
    final byte[][] anchorTableY = new byte[][]{new byte[0], {10, 12, 14, 16, 18}, {14, 16, 18, 20, 22}, {2, 2, 2, 2, 0}, {0, 2, 4, 6, 8}, {0, 2, 4, 6, 8}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {11, 8, 1, -2, -2, -2, 2, 9}, {13, 8, 4, 0, -7, -3, 4, 11}, {4, 4, 2, 0, -2, 0, 2, 4}, {2, 3, 4, 5, 7, 6, 4, 3}, {3, 4, 4, 6, 6, 5, 3, 4}, {13, 11, 6, 2, -2, 1, 7, 10}, {12, 11, 4, 0, -5, -4, 5, 9}};
    /**
     * Eight directions with 2-pixel steps. Index d + 4 is always the reverse of d, e.g. 0 is (0,
     * 2) and 4 is (0, -2).
     */
    final byte[] stepX = new byte[]{0, 2, 2, 2, 0, -2, -2, -2};
    final byte[] stepY = new byte[]{2, 2, 0, -2, -2, -2, 0, 2};
    final byte[][] bodySrcX = new byte[][]{{0, 5, 11, 18, 26, 34}, {0, 5, 11, 18, 26, 34}};
    final byte[][] bodyWidth = new byte[][]{{24, 24, 24, 24, 24, 24}, {32, 32, 32, 32, 32, 32}};
    final byte[][] bodyHeight = new byte[][]{{5, 6, 7, 8, 8, 7}, {5, 6, 7, 8, 8, 7}};
    final byte[][] bodyOffs = new byte[][]{{8, 7, 6, 5, 5, 5}, {8, 7, 6, 5, 5, 5}};
    final byte[][] doorCols = new byte[][]{{0, 5, 11, 39}, {5, 11, 18, 27}, new byte[0]};
    final byte[][] doorRows = new byte[][]{{5, 6, 7, 9}, {6, 7, 9, 12}, new byte[0]};
    final byte[][] doorSizes= new byte[][]{{10, 10, 10, 10}, {10, 10, 10, 10}, new byte[0]};
    final byte[][] partDx = new byte[][]{{0, -2, -1, -2, -2, 1, 2, 3}, {0, -3, -4, -3, 0, 6, 4, 6}};
    final byte[][] partDy = new byte[][]{{-6, -4, -3, 0, 0, -4, -4, -6}, {-7, -7, -3, 0, 0, 0, -2, -7}};
    /**
     * Parallel arrays with 102 slots each. One slot index describes the same unit in every array.
     */
    byte[] unitType = new byte[102];
    byte[] arrived = new byte[102];
    byte[] arrivalWave = new byte[102];
    byte[] unitHealth = new byte[102];
    byte[] unitState = new byte[102];
    byte[] enemyDefense = new byte[102];
    byte[] enemyRange = new byte[102];
    byte[] unitTimer = new byte[102];
    byte[] unitTarget = new byte[102];
    byte[] bestX = new byte[102];
    byte[] bestY = new byte[102];
    byte[] attackerForce = new byte[102];

    byte selectIndex = 0;
    /**
     * A 19 by 19 grid whose centre cell [9][9] is 0, while the corner cells hold 90.
     */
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
     * Each entry is close to the rounded value of sqrt((11*row)^2 + (22*col)^2). For example,
     * [1][1] = sqrt(121 + 484), about 25. The largest entry is 221, which does not fit in a signed
     * byte, so this table is short.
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
    byte[][] pathSetX = new byte[3][50];
    byte[][] pathSetY = new byte[3][50];

    byte[] pathStart = new byte[3];
    byte[] blockCount = new byte[3];
    byte[] pathEnd = new byte[3];
    byte[] pathCursor = new byte[3];
    /**
     * Each row is the previous row rotated left by one.
     */
    final byte[][] dirTable = new byte[][]{{0, 1, 2}, {1, 2, 0}, {2, 0, 1}};
    byte blocked2 = 0;
    byte pathMode = 0;
    /**
     * The first three entries are side 0 and the last three are side 1.
     */
    byte[] sideTable = new byte[]{0,0,0,1,1,1};


    Thread gameThread;
    boolean initialized = false;
    long frameStartTime;
    long baseTime;
    long frameEndTime;
    long lastFrameTime;
    boolean skipRedraw = false;
    boolean firstFrame = false;

    Graphics screenGraphics = this.getGraphics();
    byte screenMode = 0;
    byte screenStep = 0;
    int drawX = 0;
    int drawY = 0;
    int cellCol = 0;
    int cellRow = 0;
    int drawWidth = 0;
    int drawHeight = 0;
    int drawOffset = 0;
    int cellStartCol = 0;
    int cellStartRow = 0;
    int bestCombo = 0;
    int cellEndRow = 0;
    byte cellValue = 0;
    byte cellFlag = 0;
    byte auxId = 0;
    byte auxType = 0;
    byte auxTimer = 0;
    byte cellValue2 = 0;
    byte soundIndex = 0;
    short repeatCount = 0;
    byte animState = 0;
    boolean busy = false;
    boolean busy2 = false;
    boolean deferred = false;
    byte bannerMode = 0;
    byte bannerStep = 0;
    int bannerX = 0;
    int bannerY = 0;
    byte bannerAlpha = 0;
    byte bannerSpeed = 0;
    byte bannerTimer = 0;
    int scrollX = 0;
    int scrollY = 0;
    int scrollMaxX = 0;
    int cellRatio = 0;
    int scrollMaxY = 0;
    int scrollStep = 0;
    int targetX = 0;
    int targetY = 0;
    boolean redrawAll = false;




        public GameScreen(ArtOfWar midlet) {
            // Passing false keeps key events delivered to the key callbacks instead of suppressing
            // them.
            super(false);
            byte[] unusedFlags = new byte[]{1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 1};
            this.midlet = midlet;
            this.setFullScreenMode(true);
        }




            /**
             * The order matters. The frame is drawn before the canvas is shown, game must exist
             * before the thread starts because run uses it, and dirty2 must be true first or the
             * outer loop in run exits at once.
             */
            public final void startGame() {
                this.gameState = 4;

                this.renderFrame();

                // Both comparisons are between constant strings that differ, so this block always
                // runs.
                if (!"n208_208".equals("n208") && !"n208_208".equals("n208_jit")) {
                    this.midlet.display.setCurrent(this);
                    System.gc();
                }

                this.game = new GameScreen2(this);

                new MenuScreen(this);
                new SplashScreen(this);
                this.dirty2 = true;
                this.gameThread = new Thread(this);
                this.gameThread.start();
            }



        /**
         * If stopMusic or save throws, the remaining steps, including notifyDestroyed, are
         * skipped, because the exception is swallowed.
         */
        public final void quit(boolean save) {    // signals the end of the game session
            try {
                this.stopMusic();
                if (save) {
                    this.game.save(false);
                }

                // Clearing dirty2 and finished ends both loops in run.
                this.dirty2 = false;
                this.finished = false;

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
         * Does nothing until run has finished startGame2. Setting dirty holds the frame loop until
         * resumeGame.
         */
        public final void pauseGame() {
            if (this.initialized) {
                this.dirty = true;
                this.game.isRunning = true;
                this.attackMode = true;
                this.stopMusic();
            }
        }

        /**
         * Only releases the frame loop. Music is not restarted here.
         */
        public final void resumeGame() {
            if (this.initialized) {
                this.dirty = false;
            }

        }

        /**
         * Stopping first ensures only one player exists at a time. The level and the volume are
         * set on every new player.
         */
        final void startMusic() {
            this.stopMusic();                        // stops the old music if there is any
            this.midiPlayer = new MidiPlayer("entry.mid", "audio/midi");  // creates a new player to play entry.mid
            this.midiPlayer.setLevel(this.fadeLevel);
            this.midiPlayer.setVolume(this.musicVolume);
        }

        final void stopMusic() {
            if (this.midiPlayer != null) {         // if there is no music playing, don't try to stop it
                this.midiPlayer.stop();
                this.midiPlayer.close();
                // Nulling the reference makes a second call do nothing.
                this.midiPlayer = null;
            }
        }

        final long nowMillis() {  // returns the current system time in milliseconds
            return System.currentTimeMillis();
        }

        public final void run() {

            // Any exception ends the game thread silently, leaving initialized as it was.
            try {
                this.startGame2();
                this.initialized = true;

                while (this.dirty2) {
                    // A set skipRedraw skips exactly one outer redraw and is then cleared.
                    if (!this.skipRedraw) {
                        this.game.runGameLoop((byte) 0, (byte) 0);
                    } else {
                        this.skipRedraw = false;
                    }

                    if (this.finished) {
                        this.attackPending = false;
                        this.attackPending = false;
                    }

                    // Set true so the first pass of the inner loop skips the gap check. After this
                    // point lastFrameTime may still hold a time from before the loop was entered.
                    this.firstFrame = true;

                    while (this.finished) {
                        if (this.dirty) {
                            // While paused, this thread spins on yield until resumeGame clears
                            // dirty, and then redraws once.
                            while (this.dirty) {
                                Thread.yield();
                            }

                            this.game.runGameLoop((byte) 5, (byte) 5);
                        }

                        // These timestamps bracket updateState, so baseTime minus frameStartTime
                        // is its duration.
                        this.frameStartTime = this.nowMillis();

                        this.updateState();

                        this.baseTime = this.nowMillis();

                        this.updateUnits();

                        this.tickFrame();
                        ++this.frameCount;
                        this.frameIndex = this.frameCount % 10;  // wraps from 9 back to 0
                        this.waitFrame();
                        this.handleTransition();
                        // The constant strings differ, so every frame sleeps 10 ms.
                        if (!"n208_208".equals("n208_jit")) {
                            this.sleepMs(10);
                        }

                        if ("n208_208".equals("n208_m1") && !this.dirty && this.musicVolume > 0 ) {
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
                            // The first palette entry is swapped for this one redraw only and put
                            // back right after.
                            this.game.colorPalette[0] = 16711680;
                            this.game.runGameLoop((byte) 5, (byte) 5);
                            this.game.colorPalette[0] = 7830905;
                        } else {
                            this.firstFrame = false;
                        }

                        // This is updated on every frame, including after a resync, so one long
                        // gap triggers only one pause and redraw.
                        this.lastFrameTime = this.frameEndTime;
                    }
                }

            } catch (Exception ignored) {
                ;
            }
        }

}
