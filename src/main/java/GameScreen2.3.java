import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Helper for GameScreen that loads startup resources and runs the option menus; currentState and
 * previousState index the per-menu tables below by row.
 */
public final class GameScreen2 {

    GameScreen game;
    byte defaultColor = 102;
    byte mode = 102;
    boolean ready;
    byte[] layoutRows;
    boolean firstFrame = true;
    boolean clearBackground;
    Image bufferImage;
    Graphics bufferGraphics;
    Image backImage;
    Graphics backGraphics;
    byte cursorIndex;
    byte[][] channelRoutes = {{20, 1, 4, 6}, {2, 0, 21}, {21, 22}, {14, 16, 17}, {23, 24, 25, 26, 27, 28},
            {7, 8, 9, 10, 4, 12, 13}, {0, 21}, {30, 31}};
    byte focusIndex = 1;
    final byte[][] itemFlags = {{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0}, {5, 3, 0, 2}, {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0}, {0, 0}, {0, 0}};
    final boolean[][] cellFlags = new boolean[10][7];
    final int[][] itemValues = new int[10][7];
    final byte[][] defaultLengths = {{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0}, {4, 2, 0, 0}, {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0}, {0, 0}};
    byte phase;
    byte cursorY;
    short[] cellXs;
    byte lastKey;
    byte lastKey2;
    byte screenId;
    byte cursor2;
    short itemCount2;
    short areaWidth;
    short areaHeight;
    byte columns;
    byte prevCursorY;
    byte minLevel;
    int fileIndex;
    int cursorX = 0;
    int cursorY2 = 0;
    byte[] auxBuffer;
    final byte[] holderByte = new byte[1];
    byte[] textBuffer;
    short[] lineStarts;
    short cursorX3;
    short contentX;
    short areaWidth2;
    short areaHeight2;
    short cursorIndex2;
    short maxIndex;
    byte animPhase;
    boolean fullRedraw = false;
    boolean hasNextPage = false;
    boolean hasNextArrow = false;
    byte[] channelFlags = {0, 0, 0};
    byte[] channelX = {-1, -1, -1};
    byte[] channelY = {-1, -1, -1};
    byte[] channelStep = {0, 0, 0};
    byte[] channelLane = {-1, -1, -1};
    byte[] activeFlags;
    byte encodedCell;
    byte animFrame;
    byte animTick;
    byte delayC;
    short boundsX;
    short boundsY;
    short boundsWidth;
    short boundsHeight;
    int clipOffset;
    byte currentState;
    byte previousState;
    byte actionCode = 0;
    byte savedCursor = 0;
    int frameLeft;
    int frameTop;
    int frameWidth;
    int frameOffset;
    int frameMargin;
    boolean isRunning;
    byte kind2;
    char currentChar;
    int animCounter;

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
            game.unitDef = 208;
            game.unitMov = 208;
            game.lastStep = (short) 0;
            game.unitAtk = (short) 0;
            this.boundsX = game.lastStep;
            this.boundsY = game.unitAtk;
            this.boundsWidth = game.unitDef;
            this.boundsHeight = game.unitMov;
            game.baseX = this.boundsX;
            // The map area starts below a top strip layoutRows[0] high, and its height excludes
            // that strip and a bottom strip layoutRows[4] high; the same two heights size
            // bufferImage and backImage below.
            game.baseX2 = (short) (this.boundsY + layoutRows[0]);
            game.baseY = this.boundsWidth;
            game.enemyMov = (short) (this.boundsHeight - layoutRows[0] - layoutRows[4]);
            // grid size in 22x11 tiles, rounded up
            game.gridWidth = (byte) (game.baseY / 22 + 1);
            game.gridHeight = (byte) (game.enemyMov / 11 + 1);
            // Half the grid in each direction, e.g. 10 columns >> 1 = 5.
            game.bestScore = (short) (game.gridWidth >> 1);
            game.cursorY2 = (short) (game.gridHeight >> 1);
            game.attackDamage = game.bestScore;
            game.centerX = game.cursorY2;
            // Spare pixels past the visible width, e.g. 208 / 22 = 9, plus 1 gives 10 tiles = 220
            // pixels, so offsetX = 12.
            game.offsetX = (short) (game.gridWidth * 22 - game.baseY);
            game.offsetY = (short) (game.gridHeight * 11 - game.enemyMov);
            game.cellSlots = new byte[game.gridHeight + 0][game.gridWidth + 0][5];
            this.channelRoutes[3] = new byte[3];
            this.channelRoutes[3][0] = 14;
            this.channelRoutes[3][1] = 16;
            this.channelRoutes[3][2] = 17;
            if (game.needsRedraw) {
                game.cursorY = 5;
            }
        } catch (Exception e) {
        }
        // Allocated outside the try, so these buffers exist even when table loading threw.
        textBuffer = new byte[10300];
        lineStarts = new short[300];


        game.menuScreen = new GameData( );
        game.imageIndex = game.menuScreen.imageIndex;
        game.widths = game.menuScreen.widths;
        game.heights = game.menuScreen.heights;
        game.bufferAQ = game.menuScreen.bufferAQ;
        game.bufferAR = game.menuScreen.bufferAR;
        game.frameIds = game.menuScreen.frameIds;
        game.bufferAS = game.menuScreen.bufferAS;
        game.bufferAU = game.menuScreen.bufferAU;
        game.bufferAV = game.menuScreen.bufferAV;
        game.anchorX = game.menuScreen.anchorX;
        game.anchorY = game.menuScreen.anchorY;
        game.bufferAT = game.menuScreen.bufferAT;


        // The lengths must match the record counts in /array_obj.dat: 170 per object table and 37
        // per anchor table, read back to back in exactly this order.
        game.imageIndex = new byte[170];
        game.widths = new byte[170];
        game.heights = new byte[170];
        game.bufferAQ = new byte[170];
        game.bufferAR = new byte[170];
        game.frameIds = new short[170];
        game.bufferAS = new byte[170];
        game.bufferAU = new byte[37];
        game.bufferAV = new byte[37];
        game.anchorX = new byte[37];
        game.anchorY = new byte[37];
        game.bufferAT = new byte[37];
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
            for (int i = 0; i < game.bufferAQ.length; i++)
                game.bufferAQ[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.bufferAR.length; i++)
                game.bufferAR[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.frameIds.length; i++)
                game.frameIds[i] = (short) (dataInputStream.readByte( ) & 0xff);
            for (int i = 0; i < game.bufferAS.length; i++)
                game.bufferAS[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.bufferAU.length; i++)
                game.bufferAU[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.bufferAV.length; i++)
                game.bufferAV[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.anchorX.length; i++)
                game.anchorX[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.anchorY.length; i++)
                game.anchorY[i] = dataInputStream.readByte( );
            for (int i = 0; i < game.bufferAT.length; i++)
                game.bufferAT[i] = dataInputStream.readByte( );
            dataInputStream.close( );
        } catch (Exception e) {
        }
        System.gc();

        game.cubeTable = game.menuScreen.cubeTable;
        try {

            game.sprites = new Image[127];
            int value = 0;

            clipOffset = 0;
            fileIndex = 0;
            // There is one file per fileImages row. The k-th image in file N goes to sprite slot
            // fileImages[N][k]. A file that fails to open only skips that file's sprites.
            while (fileIndex < game.menuScreen.fileImages.length) {

                try {
                    DataInputStream data = new DataInputStream(this.getClass( ).getResourceAsStream("/file" + fileIndex + ".dat"));
                    cursorX = 0;
                    // each entry: two-byte length followed by image bytes; a 255 lead byte ends the file
                    for (cursorX = 0; cursorX <= game.menuScreen.fileImages[fileIndex].length; cursorX++) {

                        // A lead byte of 255 marks the end of the file, so no entry may have 255
                        // as its high length byte.
                        int size = data.readByte( ) & 0xff;
                        if (size != 255) {
                            byte[] bytes;

                            // The length is big-endian over two bytes, e.g. 0x01, 0x2C gives 300
                            // bytes.
                            bytes = new byte[size = (short) (size << 8 | (data.readByte( ) & 0xff))];
                            data.read(bytes, 0, size);
                            try {
                                // An image that fails to decode leaves its slot null; the null
                                // checks on sprites 66, 26 and 51 below depend on that.
                                game.sprites[game.menuScreen.fileImages[fileIndex][cursorX]] = Image.createImage(bytes, 0, size);
                            } catch (Exception ignored) {
                            }


                            System.gc();
                            clipOffset += 2;
                            game.renderFrame( );
                        } else break;
                    }
                    data.close( );
                    System.gc( );
                } catch (Exception e) {
                }
                ++fileIndex;
            }
            String[] vec = new String[]{"icons", "font",
                    "buttons", "menu_main_1",
                    "menu_main_2", "copyright"
            };
            // These are the sprite slots for the names in vec, in the same order; both arrays must
            // keep the same length.
            byte[] vec2 = new byte[]{63, 64, 88, 80, 81, 85};
            String j3 = "/graphics/";
            cursorY2 = 0;
            while (cursorY2 < vec.length) {
                try {
                    game.sprites[vec2[cursorY2]] = Image.createImage(j3 + vec[cursorY2] + ".png");

                } catch (Exception e) {
                }

                System.gc( );
                cursorY2++;
            }
        } catch (Exception e) {
        }
        try {
            System.gc( );
            prepareResources( );
            animPhase = 0;
            System.gc( );
            loadMaps( );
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


            // Every per-entry array here holds defaultColor (102) slots, and the bufferB* group
            // holds mode (102). Index ranges elsewhere must stay below these.
            game.pathX = new byte[defaultColor];
            game.unitTypes = new byte[defaultColor];
            game.maxHp = new byte[defaultColor];
            game.unitX = new byte[defaultColor];
            game.unitY = new byte[defaultColor];
            game.colIndex = new byte[defaultColor];
            game.cellStates = new byte[defaultColor];
            game.cellOwners = new byte[defaultColor];
            game.cellCosts = new byte[defaultColor];
            game.actionFrames = new byte[defaultColor];
            game.pathIndex = new byte[defaultColor];
            game.animLengths = new byte[defaultColor];
            game.frameIdx = new byte[defaultColor];
            game.linkedIds = new byte[defaultColor];
            game.attackTimer = new byte[defaultColor];
            game.inUse = new byte[defaultColor];
            game.costBuffer = new byte[defaultColor];
            game.colsA = new byte[defaultColor];
            game.pixelX = new short[defaultColor];
            game.pixelY = new short[defaultColor];
            game.colsB = new byte[defaultColor];
            game.atkBuffer = new byte[defaultColor];
            game.frameX = new short[defaultColor];
            game.frameY = new short[defaultColor];
            game.flagBuffer = new byte[defaultColor];
            game.levelBuffer = new byte[defaultColor];
            game.bufferR = new byte[defaultColor];
            game.objectIds = new byte[defaultColor];
            game.actionParams = new byte[defaultColor];
            game.pathLength = new byte[defaultColor];
            game.cityMap = new byte[defaultColor][50];
            game.pathY2 = new byte[defaultColor][50];
            game.objectFlags = new byte[defaultColor];
            game.hillFlags = new byte[defaultColor];
            game.objectOffsets = new byte[defaultColor];
            game.bufferBA = new byte[mode];
            game.bufferBB = new byte[mode];
            game.bufferBC = new byte[mode];
            game.bufferBD = new byte[mode];
            game.bufferBE = new byte[mode];
            game.bufferBF = new byte[mode];
            game.bufferBG = new byte[mode];
            game.barMode = new byte[mode];
            game.bars = new byte[mode];
            game.bufferBJ = new byte[mode];
            game.bufferBK = new byte[mode];
            game.bufferBL = new byte[mode];
            game.bufferBM = new byte[mode];
            game.bufferBN = new byte[mode];
            game.bufferBO = new byte[mode];
            game.dirMoves = new byte[6][6][defaultColor];
            game.dirTables = new byte[6][6][defaultColor];
            bufferImage = Image.createImage(boundsWidth, layoutRows[0]);
            bufferGraphics = bufferImage.getGraphics( );
            backImage = Image.createImage(boundsWidth, layoutRows[4]);
            backGraphics = backImage.getGraphics( );
            System.gc( );
            if (game.canFire || game.canDrag) {
                // The two map bitmaps cover the whole tile grid, gridWidth * 22 by gridHeight * 11
                // (e.g. 220 wide for 10 columns). They and mapTiles are created only when fire or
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
                                if (game.attackPending) {
                                    game.attackPending = false;
                                    // Back is ignored on screen 6.
                                    if (screenId == 6) continue;
                                    if (screenId == 0) {
                                        cursorIndex = 77;
                                        if (waitForInput(currentState, cursor2)) {
                                            game.quit(true);
                                            break leave;
                                        }
                                    }
                                    // go back to the parent menu
                                    currentState = previousState;
                                    cursor2 = savedCursor;
                                    game.attackMode = true;
                                    // Back returns to the parent menu. With no parent (-1), or
                                    // when the parent is state 5, it leaves the loop instead.
                                    if (previousState != -1 && currentState != 5) break handled;
                                } else {
                                    if (!game.dragging && !game.flash) {
                                        // When neither select nor back is pending, a stored action
                                        // 30 jumps to menu 1 and a stored action 31 returns to the
                                        // parent.
                                        if (actionCode == 30) {
                                            currentState = 1;
                                            cursor2 = 0;
                                            break handled;
                                        }
                                        if (actionCode == 31) {
                                            currentState = previousState;
                                            cursor2 = 0;
                                        }
                                        break handled;
                                    }
                                    game.dragging = false;
                                    game.attackMode = true;
                                    // Select does nothing in states 6 and 8 unless flash is set.
                                    if ((currentState == 6 || currentState == 8) && !game.flash) continue;
                                    game.flash = false;
                                    if (previousState != -1) {
                                        if (currentState == 9) {
                                            game.finished = true;
                                        } else {
                                            if (currentState == 2) {
                                                currentState = previousState;
                                                cursor2 = savedCursor;
                                                continue;
                                            }
                                            // The selected row becomes an action code through the
                                            // route table, e.g. state 0, cursor 1 gives action 1.
                                            // currentState must be 0 to 7 here.
                                            actionCode = channelRoutes[currentState][cursor2];
                                            // A false result from either call falls through to the
                                            // exit block below. processState runs only when
                                            // handleAction returned true.
                                            if (handleAction( ) && processState( )) break handled;
                                        }
                                    }
                                }
                            }
                            // leave the menu loop
                            if (game.midiPlayer == null && game.musicVolume > 0) game.startMusic( );
                            game.cursorActive = true;
                            game.attackPending = false;
                            game.flash = false;
                            game.dragging = false;
                            game.keyPressed = false;
                            game.keyRepeated = false;
                            game.screenMode = 5;
                            firstFrame = true;
                            game.needsRepaint = true;
                            fullRedraw = true;
                            updateMetrics( );
                            game.gameState = 0;
                            screenId = -1;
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
                    if (screenId == 3) {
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
                    game.selectedRow = (byte) itemValues[3][focusIndex];
                    game.needsRedraw = cellFlags[3][3];
                    screenId = currentState;
                    game.renderFrame( );
                }
                clearInput( );
            }
        } catch (Exception e) {
            return;
        }
    }

    final void resetState() {
        actionCode = 0;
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
        game.dragging = false;
        game.flash = false;
        game.attackPending = false;
        game.gameState = 1;
        game.cursorActive = false;
        game.attackMode = true;
        game.attackMode = true;
        cursor2 = 0;
        fullRedraw = false;
        // The content area is inset by lastKey2 on each side, e.g. width 208 with lastKey2 = 4
        // gives areaWidth2 = 200. cellXs needs at least two entries here.
        cursorX3 = (short) (this.boundsX + lastKey2);
        contentX = (short) (this.boundsY + this.cellXs[1] + this.lastKey / 2);
        areaWidth2 = (short) (this.boundsWidth - lastKey2 * 2);
        areaHeight2 = (short) (this.boundsHeight - this.cellXs[1] - this.lastKey * 2);
        animPhase = 0;
        updateMetrics();
    }

    final void enterState() {
        // -2 means first entry. The pages are computed once, and the menu then counts as top
        // level.
        if (previousState == -2) {
            animCounter = 0;
            computePages();
            previousState = -1;
        }
        if (currentState == 6) {
            fullRedraw = true;
            updateMetrics();
            frameMargin = 3;
            // State 6 shows a box of height cursorY at the bottom of the map area with a 3-pixel
            // margin, e.g. width 208 gives frameWidth 202 and areaWidth2 196; its text starts 5
            // pixels inside the box.
            frameWidth = (short) (this.boundsWidth - frameMargin * 2);
            frameOffset = cursorY;
            frameLeft = game.baseX + frameMargin;
            frameTop = game.baseX2 + game.enemyMov - frameOffset;
            areaWidth2 = (short) (frameWidth - frameMargin * 2);
            areaHeight2 = (short) (frameOffset - frameMargin * 2);
            cursorX3 = (short) (frameLeft + 5);
            contentX = (short) (frameTop + 5);
            animCounter = 0;
            animPhase = 4;
            computePages();
        }
        // Seeds the settings row from game so the user edits the current values.
        itemValues[3][0] = game.musicVolume;
        itemValues[3][focusIndex] = game.selectedRow;
        cellFlags[3][3] = game.needsRedraw;
    }

    final void moveUp() {
        game.upHeld = false;
        game.attackMode = true;
        if (currentState != 2 && currentState != 6) {
            // Wraps to the last entry, except on screen 8. When finished is set on screen 3, the
            // entry at focusIndex is then stepped over.
            if (cursor2 > 0) cursor2--;
            else if (screenId != 8) cursor2 = (byte) (itemCount2 - 1);
            // skip the disabled entry
            if (game.finished && screenId == 3 && cursor2 == focusIndex) cursor2--;
        } else if (hasNextArrow) {
            animCounter--;
            return;
        }
    }

    final void moveDown() {
        game.downHeld = false;
        game.attackMode = true;
        if (currentState != 2 && currentState != 6) {
            if (cursor2 < itemCount2 - 1) cursor2++;
            else if (screenId != 8) cursor2 = 0;
            // skip the disabled entry
            if (game.finished && screenId == 3 && cursor2 == focusIndex) cursor2++;
        } else if (hasNextPage) {
            animCounter++;
            return;
        }
    }

    /**
     * Item kind 2 toggles its flag. Kinds above 2 cycle through 0..defaultLengths, e.g. state 3,
     * item 0 runs 0..4 and wraps from 0 to 4. Returns false only in the text states, and the
     * caller then skips the redraw.
     */
    final boolean decrementValue ( ) {
        game.leftHeld = false;
        game.attackMode = true;
        if (currentState != 2 && currentState != 6 && currentState != 8 && currentState != 9) {
            if (itemFlags[currentState][cursor2] == 2) {
                cellFlags[currentState][cursor2] = !cellFlags[currentState][cursor2];
            } else if (itemFlags[currentState][cursor2] > 2) {
                if (itemValues[currentState][cursor2] > 0) itemValues[currentState][cursor2]--;
                else itemValues[currentState][cursor2] = defaultLengths[currentState][cursor2];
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
            if (itemFlags[currentState][cursor2] == 2) {
                cellFlags[currentState][cursor2] = !cellFlags[currentState][cursor2];
            } else if (itemFlags[currentState][cursor2] > 2) {
                if (itemValues[currentState][cursor2] < defaultLengths[currentState][cursor2])
                    itemValues[currentState][cursor2]++;
                else itemValues[currentState][cursor2] = 0;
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
        if (actionCode == 20) {
            try {
                // listRecordStores returns null when no store exists. With fewer than three stores
                // the action becomes 23 and the menu stays put.
                if (RecordStore.listRecordStores( ) != null && RecordStore.listRecordStores( ).length >= 3) {
                    previousState = currentState;
                    currentState = 1;
                    savedCursor = cursor2;
                    cursor2 = 0;
                } else {
                    actionCode = 23;
                }
            } catch (Exception e) {
            }
        } else if (actionCode == 3) {
            previousState = currentState;
            currentState = 2;
            savedCursor = cursor2;
            cursor2 = 0;
            // cursorIndex2 picks which text the viewer shows (1 here, 33 for action 1). itemCount2
            // must be read after computePages sets maxIndex.
            cursorIndex2 = 1;
            animCounter = 0;
            computePages();
            itemCount2 = maxIndex;
        } else if (actionCode == 1) {
            previousState = currentState;
            currentState = 2;
            savedCursor = cursor2;
            cursor2 = 0;
            cursorIndex2 = 33;
            animCounter = 0;
            computePages();
            itemCount2 = maxIndex;
        } else if (actionCode == 4) {
            previousState = currentState;
            currentState = 3;
            savedCursor = cursor2;
            // The settings menu opens with the cursor on the entry after focusIndex.
            cursor2 = (byte) (focusIndex + 1);
        } else if (actionCode == 6) {
            cursorIndex = 77;
            if (waitForInput(currentState, cursor2)) {
                game.quit(true);
                return false;
            }

        } else if (actionCode == 0) {
            // Menu 4 opens only when game.cursorY is positive; otherwise the action becomes 23.
            if (game.cursorY > 0) {
                previousState = currentState;
                currentState = 4;
                savedCursor = cursor2;
                cursor2 = 0;
            } else {
                actionCode = 23;
            }
        } else if (actionCode == 2) {
            // A successful load marks the game finished and leaves the menu.
            if (load(true)) {
                game.finished = true;
                return false;
            }

        } else if (actionCode == 21) {
            // Actions 21 and 22 always leave the menu loop.
            return false;
        } else if (actionCode == 22) {
            return false;
        }
        return true;
    }


}
