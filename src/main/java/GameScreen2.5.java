import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {

    GameScreen game;
    byte screenCode = 102;

    // layout positions of the header, status line and frames
    byte[] hudX;
    byte[] hudY;
    short[] frameX;
    byte[] frameY;
    byte[] frameWidth;
    byte[] frameHeight;
    boolean headerDirty = true;
    boolean dirtyLayout = true;
    boolean snapshotInitialized;
    String primaryLabel = "";

    // off-screen buffer images and graphics
    Image bgBufferImage;
    Graphics bgBufferGraphics;
    Image frameBufferImage;
    Graphics frameBufferGraphics;
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    final StringBuffer stringbuffer = new StringBuffer(300);
    String[] defaultItems = new String[98];
    byte startIndex;
    String msgText = "88.50 руб";
    // menu entries for each screen
    byte[][] screenItems = {{20, 1, 4, 6}, {2, 0, 21}, {21, 22}, {14, 16, 17}, {23, 24, 25, 26, 27, 28},
            {7, 8, 9, 10, 4, 12, 13}, {0, 21}, {30, 31}};
    short cellSize;
    byte panelWidth;
    byte dialogHeight;

    // sprite data: image index, offsets, size and source position
    short[] spriteImage;
    short[] spriteOffsetX;
    short[] spriteOffsetY;
    short[] spriteWidth;
    short[] spriteHeight;
    short[] spriteSrcX;
    short[] spriteSrcY;
    byte[] spriteAttributes;

    byte statBoxHeight;
    byte screenParam;
    byte currentScreen;
    byte topTargetIndex;
    short remaining2;

    // cross-shaped cursor on the map
    int crossLeft;
    int crossTop;
    int crossWidth;
    int crossHeight;

    final byte[] rowTypes = {1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3};
    final byte[] dirX = {0, 1, 0, 0, 126, 2, 125};
    final byte[] dirTable = {0, 1, 0, 0, 0, 0, 0};
    final byte[] sizeTable = {2, 1, 1, 1, 1, 0, 0};
    final byte[] lowerLimits = {2, 1, 1, 127, 127, 127, 127};
    final byte[] limits = {2, 10, 1, 10, 10, 1, 11};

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

    // icon source rectangles
    byte[] iconWidth;
    byte[] iconHeight;
    byte[] iconSrcX;
    byte[] iconSrcY;

    int scrollOffset;
    int scrollStep = 0;
    byte lineHeight;
    int tmpX;
    int tmpY;
    byte textStyle;
    boolean panelOpen = false;
    boolean centerText;
    boolean showLeftArrow = false;
    boolean showRightArrow = false;
    int lastInput;
    byte[] leftValues = {0, 0, 0};
    byte[] rightValues = {0, 0, 0};
    byte[] topValues;
    byte[] bottomValues;
    byte[] spareValues;
    byte[] savedValues;
    byte activeIcon;

    short clipLeft;
    short clipTop;
    short clipWidth;
    short clipHeight;
    byte baseIndex = 0;
    short dragX;
    short dragY;
    short rulerWidth;
    short rulerHeight;
    short padding;
    int boxX = 0;
    int boxY = 0;
    int arrowX;
    int arrowY;

    // frame timing
    long frameDelay;
    long frameStart;
    long frameEnd;

    int rectX;
    int rectY;
    int rectW;
    int rectH;
    byte slotIndex;

    /**
     * Both arrows sit 5 pixels either side of the panel centre dragX, so drawPanel2 must run first
     * to set dragX and clipTop-based positions.
     */
    final void drawArrows(Graphics g) {
        arrowY = clipTop + clipHeight - game.softkeyHeight[3] - 6;
        if (showLeftArrow) {
            arrowX = dragX - 5;
            game.drawImageRegion(g, game.egs[63], iconSrcX[21], iconSrcY[21], iconWidth[21], iconHeight[21], 0, arrowX, arrowY, Graphics.TOP|Graphics.LEFT);
        }
        if (showRightArrow) {
            arrowX = dragX + 5;
            game.drawImageRegion(g, game.egs[63], iconSrcX[20], iconSrcY[20], iconWidth[20], iconHeight[20], 0, arrowX, arrowY, Graphics.TOP|Graphics.LEFT);
        }
    }

    final void drawTitle(Graphics g) {
        g.setColor(0);
        g.setFont(font);
        tmpX = clipLeft + 11;
        tmpY = clipTop + clipHeight - g.getFont().getHeight() - -1;
        showText(g, defaultItems[16], tmpX, tmpY, textStyle, false);
    }

    /**
     * Lays out the menu panel at the bottom right and sets remaining2, dragX and dragY, which
     * drawItems and drawArrows read afterwards.
     */
    final void drawPanel2(Graphics g) {
        panelOpen = true;
        MeasureIcons();
        // Screen 4 shows cursorX + 1 entries instead of its whole item list.
        if (currentScreen == 4) {
            remaining2 = (byte) (game.cursorX + 1);
        } else {
            remaining2 = (byte) screenItems[currentScreen].length;
        }
        rulerHeight = (short) (7 * cellSize);
        rulerWidth = (short) panelWidth;
        dragX = (short) (clipLeft + clipWidth - (panelWidth >> 1));
        dragY = (short) (clipTop + clipHeight - hudY[4] - rulerHeight);
        // The background box is a third of a cell taller than the seven rows.
        rulerHeight += cellSize / 3;
        boxX = clipLeft + clipWidth - panelWidth;
        boxY = clipTop + clipHeight - hudY[4] - rulerHeight;
        g.setColor(0);
        g.fillRect(boxX, boxY, rulerWidth, rulerHeight);
        g.setColor(755585);
        // drawRect covers width + 1 pixels, so width - 1 matches the filled box; the height is not
        // reduced, so the outline reaches one pixel below the fill.
        g.drawRect(boxX, boxY, rulerWidth - 1, rulerHeight);
        // Centres fewer than seven rows vertically: with cellSize 12 and 3 entries the list moves
        // down (7 - 3) * 12 >> 1 = 24 pixels. More than seven entries would give an upward shift.
        dragY += (short) ((7 - remaining2) * cellSize >> 1);
    }

    final void drawItems(Graphics g) {
        baseIndex = 0;
        while (baseIndex < remaining2) {
            // Each row is drawn from stringbuffer as it stands after buildRowText.
            buildRowText(baseIndex);
            tmpX = dragX;
            tmpY = dragY + (cellSize * baseIndex);
            // Screen 7 puts its entries side by side on the second row: entry 0 at dragX - 10,
            // entry 1 at dragX + 10.
            if (currentScreen == 7) {
                tmpX = (dragX + ((2 * baseIndex - 1) * 10));
                tmpY = (dragY + (cellSize * 1));
            }
            if (baseIndex != topTargetIndex) {
                textStyle = 0;
            }
            else {
                    // selected entry shakes slightly
                    textStyle = 1;
                    // (n & 15) % 3 is 0, 1 or 2, so each axis moves -1, 0 or +1 pixel per frame.
                    tmpX = tmpX - 1 + (game.random.nextInt() & 15) % 3;
                    tmpY = tmpY - 1 + (game.random.nextInt() & 15) % 3;
            }
            showText(g, stringbuffer.toString(), tmpX, tmpY, textStyle, true);
            if (currentScreen == 7 && baseIndex == 0) {
                // A startIndex of -1 selects the three-line purchase prompt stacked upward from
                // dragY; any other value indexes defaultItems.
                if (startIndex != -1) {
                    showText(g, defaultItems[startIndex], dragX, dragY, 0, true);
                }
                else {
                    showText(g, "Получить полную версию?", dragX, dragY - lineHeight * 2 - 2, 0, true);
                    showText(g, "Стоимость-" + msgText, dragX, dragY - lineHeight - 2, 0, true);
                    showText(g, "Отправить СМС?", dragX, dragY, 0, true);
                }

            }
            baseIndex++;
        }
        drawBody((byte) 6);
        // Anchor 20 is TOP|LEFT (16 + 4); the frame buffer is redrawn over the panel on every
        // call.
        g.drawImage(frameBufferImage, game.baseX, game.baseTop + game.enemyMov, 20);
    }

    final void drawDialog(Graphics g) {
        textStyle = 0;
        padding = 3;
        rulerWidth = (short) (clipWidth - (padding << 1));
        rulerHeight = (short) dialogHeight;
        boxX = game.baseX + padding;
        boxY = game.baseTop + game.enemyMov - rulerHeight + 1;
        g.setColor(0);
        g.fillRect(boxX, boxY, rulerWidth, rulerHeight);
        g.setColor(755585);
        g.drawRect(boxX, boxY, rulerWidth - 1, rulerHeight);
        // lastInput and centerText are set before drawPage so the page text is laid out with them.
        lastInput = -1;
        centerText = true;
        drawPage(g);
        arrowY = boxY + rulerHeight - game.softkeyHeight[3] - 2;
        if (showLeftArrow) {
            arrowX = boxX + rulerWidth - 25;
            game.drawImageRegion(g, game.egs[64], game.softkeySrcX[3], game.softkeySrcY[3], game.softkeyWidth[3], game.softkeyHeight[3], 0, arrowX, arrowY, Graphics.TOP|Graphics.LEFT);
        }
        if (showRightArrow) {
            arrowX = boxX + rulerWidth - 15;
            game.drawImageRegion(g, game.egs[64], game.softkeySrcX[2], game.softkeySrcY[2], game.softkeyWidth[2], game.softkeyHeight[2], 0, arrowX, arrowY, Graphics.TOP|Graphics.LEFT);
        }
        if (!"n208_208".equals("n128")) {
            // Right-aligns sprites 5 to 7 inside the dialog with a 5-pixel margin, raised by the
            // height of sprite 5 so they sit on its top edge.
            boxX = boxX + rulerWidth - spriteWidth[5] - spriteWidth[6] - spriteWidth[7] - 5;
            boxY -= spriteHeight[5];
            // baseIndex is a shared field; it ends at 8 here and drawItems resets it to 0.
            for (baseIndex = 5; baseIndex <= 7; baseIndex++) {
                game.drawImageRegion(g, game.egs[spriteImage[baseIndex] + 80], spriteSrcX[baseIndex], spriteSrcY[baseIndex], spriteWidth[baseIndex], spriteHeight[baseIndex], 0, boxX + spriteOffsetX[baseIndex], boxY + spriteOffsetY[baseIndex], Graphics.TOP|Graphics.LEFT);
            }
        }
        drawBody((byte) 6);
        g.drawImage(frameBufferImage, game.baseX, game.baseTop + game.enemyMov, 20);
    }

    /**
     * Opens the map overview, blocks in runLoop until a cell is chosen or the overview is left,
     * then clears input so keys held on the map don't carry over to the game.
     */
    final void startGame() {
        frameDelay = 0L;
        frameStart = 0L;
        frameEnd = 0L;
        try {
            game.gameState = 2;
            mapDirty = true;
            // double the cell size when the map fits
            if (game.mapWidth << 1 <= clipWidth && game.mapHeight << 1 <= clipHeight - bgBufferImage.getHeight()) {
                scale = 2;
            }
            else {
                scale = 1;
            }
            mapLeft = (short) (game.baseX + 1);
            // The bottom of the map sits hudY[4] above the bottom of the clip area.
            mapTop = (short) (clipTop + clipHeight - hudY[4] - game.mapHeight * scale);
            mapPixelWidth = (short) (game.mapWidth * scale);
            mapPixelHeight = (short) (game.mapHeight * scale);
            // The cursor starts on the same map cell as the game's view: origin plus offset within
            // the view.
            cursorCol = (byte) (game.originX + game.bestScore);
            cursorRow = (byte) (game.originY + game.cursorY2);
            lastCursorCol = cursorCol;
            lastCursorRow = cursorRow;
            game.attackMode = true;
            runLoop();
            // release the input state
            game.maxX = -1;
            game.attackPending = false;
            game.flash = false;
            game.dragging = false;
            game.leftHeld = false;
            game.rightHeld = false;
            game.upHeld = false;
            game.downHeld = false;
            game.actionPending = false;
            game.ready = false;
            game.dirCode = 5;
            dirtyLayout = true;
            game.gameState = 0;
            System.gc();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Only the choose branch (dragging or flash) and the attackPending branch leave the loop; both
     * set flagK.
     */
    final void runLoop() {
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
            else if (game.dragging || game.flash) {
                // center the view on the chosen cell
                game.dragging = false;
                game.flash = false;
                game.bestScore = (short) (byte) game.attackDamage;
                game.cursorY2 = (short) (byte) game.centerX;
                // Keeps originX + bestScore equal to cursorCol after clamping. Example: mapWidth
                // 40, gridWidth 10, attackDamage 5, cursorCol 38: originX 33 clamps to 30 and
                // bestScore becomes 10 + 38 - 40 = 8. The byte casts limit coordinates to
                // -128..127.
                game.originX = (short) (byte) (cursorCol - game.attackDamage);
                game.originY = (short) (byte) (cursorRow - game.centerX);
                if (game.originX < 0) {
                    game.originX = 0;
                    game.bestScore = (short) cursorCol;
                }
                if (game.originY < 0) {
                    game.originY = 0;
                    game.cursorY2 = (short) cursorRow;
                }
                if (game.originX > game.mapWidth - game.gridWidth) {
                    game.originX = (short) (game.mapWidth - game.gridWidth);
                    game.bestScore = (short) (game.gridWidth + cursorCol - game.mapWidth);
                }
                if (game.originY > game.mapHeight - game.gridHeight) {
                    game.originY = (short) (game.mapHeight - game.gridHeight);
                    game.cursorY2 = (short) (game.gridHeight + cursorRow - game.mapHeight);
                }
                game.flagK = true;
                return;
            }
            else if (game.attackPending) {
                game.attackPending = false;
                game.flagK = true;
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
                frameDelay = (short) (int) (15L - frameDelay);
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
            game.keyPressed = false;
            game.keyReleased = false;
            if (game.deferred) {
                    game.deferred = false;
                    game.dirCode = 5;
                    game.keyFire = false;
                    game.actionLocked = false;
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
    final void drawGrid(Graphics g) {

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
            g.drawImage(frameBufferImage, game.baseX, game.baseTop + game.enemyMov, 20);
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
        // Recorded so the next drawGrid repaints the cells under this cross.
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
        bgBufferGraphics.fillRect(0, 0, game.baseY, hudY[0]);
        bgBufferGraphics.setColor(755585);
        bgBufferGraphics.drawLine(0, hudY[0] - 1, clipLeft + game.baseY, hudY[0] - 1);

        for (int iconIndex = 6; iconIndex <= 7; iconIndex++) {
            // iconIndex - 5 is 1 then 2, so icon 6 sits hudX[2] and icon 7 hudX[2] / 2 to the
            // right of baseY.
            game.drawImageRegion(bgBufferGraphics, game.egs[63], iconSrcX[iconIndex], iconSrcY[iconIndex], iconWidth[iconIndex], iconHeight[iconIndex], 0, game.baseY + hudX[2] / (iconIndex - 5), 2, Graphics.TOP|Graphics.LEFT);
        }
        // Stats 4 and 5 at 50 or more get a highlight box behind their icon.
        if (game.playerStats[4] >= 50) {
            bgBufferGraphics.setColor(6687232);
            bgBufferGraphics.fillRect(4, hudY[2] - 1, 26, statBoxHeight);
        }
        game.drawImageRegion(bgBufferGraphics, game.egs[63], iconSrcX[18], iconSrcY[18], iconWidth[18], iconHeight[18], 0, 5, 2, Graphics.TOP|Graphics.LEFT);

        if (game.playerStats[5] >= 50) {
            bgBufferGraphics.setColor(6687232);
            bgBufferGraphics.fillRect(hudX[1] + 5 - 1, hudY[2] - 1, 26, statBoxHeight);
        }
        game.drawImageRegion(bgBufferGraphics, game.egs[63], iconSrcX[19], iconSrcY[19], iconWidth[19], iconHeight[19], 0, hudX[1] + 5, 2, Graphics.TOP|Graphics.LEFT);

        showText(bgBufferGraphics, Integer.toString(game.playerStats[4]), 13, hudY[2], 1, false);
        showText(bgBufferGraphics, Integer.toString(game.playerStats[5]), hudX[1] + 17, hudY[2], 1, false);
        showText(bgBufferGraphics, Integer.toString(game.playerStats[0]), clipWidth + hudX[2] + 10, hudY[2], 1, false);
        showText(bgBufferGraphics, Integer.toString(game.playerStats[1]), clipWidth + (hudX[2] >> 1) + 8, hudY[2], 1, false);
        headerDirty = false;
    }

    /**
     * Rebuilds the frame buffer and passes frame on to drawStatus; ends by clearing dirtyLayout
     * and snapshotInitialized and copying currentState into previousState.
     */
    final void drawBody(byte frame) {
        rectX = 0;
        rectY = 0;
        rectW = 0;
        rectH = 0;
        slotIndex = 0;
        drawFrames();
        // The band is filled once per setting of snapshotInitialized, since the flag is cleared at
        // the end.
        if (snapshotInitialized) {
            frameBufferGraphics.setColor(6687232);
            frameBufferGraphics.fillRect(0, 1, clipWidth, frameY[1] - 1);
        }
        // one box per level
        rectX = (clipWidth >> 1) - 27;
        slotIndex = 0;
        while (slotIndex < game.levelIndexes.length) {
            // Active level is highlighted, a group whose first entry is nonzero gets the second
            // colour, otherwise black.
            if (game.levelIndexes[slotIndex] == game.activeGroup)
                frameBufferGraphics.setColor(8716288);
            else if (game.groups[game.levelIndexes[slotIndex]][0] != 0)
                frameBufferGraphics.setColor(24158);
            else frameBufferGraphics.setColor(0);
            frameBufferGraphics.fillRect(rectX, hudY[10], hudX[11] + 1, hudY[11] + 1);
            frameBufferGraphics.setColor(755585);
            frameBufferGraphics.drawRect(rectX, hudY[10], hudX[11], hudY[11]);
            showText(frameBufferGraphics, Integer.toString(game.levelIndexes[slotIndex]), rectX + 4, hudY[6], 1, true);
            rectX += hudX[10];
            slotIndex++;
        }
        // != compares references, so the label is skipped only when it is the same String object
        // as defaultItems[29].
        if (primaryLabel != defaultItems[29]) {
                showText(frameBufferGraphics, primaryLabel, hudX[5], hudY[5], 1, false);
        }
        drawStatus(frame);
        game.previousState = game.currentState;
        dirtyLayout = false;
        snapshotInitialized = false;
    }

    final void drawFrames() {
        frameBufferGraphics.setColor(0);
        frameBufferGraphics.fillRect(0, 0, game.baseY, hudY[4]);
        for (slotIndex = 0; slotIndex <= 2; slotIndex++) {
            rectX = frameX[slotIndex];
            rectY = frameY[slotIndex];
            rectW = frameWidth[slotIndex];
            rectH = frameHeight[slotIndex];
            // Frame 2 is left out entirely on screen 6.
            if (slotIndex == 2 && currentScreen == 6) continue;
            // The frame at index hudX[8] gets only an outline, stretched to clipWidth + 1; the one
            // at hudX[9] is right-aligned to baseY.
            if (slotIndex == hudX[8]) {
                rectW = clipWidth + 1;
            }
            else {
                if (slotIndex == hudX[9]) {
                    rectX = game.baseY - rectW;
                }
                frameBufferGraphics.setColor(0x3D3D);
                frameBufferGraphics.fillRect(rectX, rectY, rectW, rectH);
            }
            frameBufferGraphics.setColor(755585);
            frameBufferGraphics.drawRect(rectX, rectY, rectW, rectH);
        }
    }
}
