import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    boolean isRunning = false;

    GameScreen2 gameScreen2;

    boolean REPAINT = false;

    int gameAction;

    boolean lup = false;
    boolean ldown = false;
    boolean lleft = false;
    boolean lright = false;
    boolean lfire = false;
    boolean nkey = false;
    byte cmd;

    boolean leftSoftKey = false;
    boolean rightSoftKey = false;
    boolean cornerKey = false;
    byte idlecount = 0;
    boolean fireDown = false;
    boolean fireLocked = false;
    byte fireTimer;

    boolean ready = false;
    short viewX;
    short viewY;
    short viewWidth;
    short viewHeight;
    short[] slotValues = {0, 0, 0, 0, 0, 0};
    short counter;

    short cursorX = 120;
    short cursorY = 120;
    byte stepSize = 3;

    short scrollx;
    short scrolly;
    Image[] image;
    boolean active;
    byte popupMode = 0;
    byte phase;
    byte subPhase;
    byte selectedSlot;
    short selectedY;
    int splitY;
    byte animFrame = 0;

    // offsets used when an item icon is drawn three times
    final byte[] multiIconDx = {-6, 0, 7};
    final byte[] multiIconDy = {2, -2, 2};

    byte[] categoryTwoIds = {0, 1};
    byte[] categoryThreeIds = {2, 3, 5};
    final byte[][] itemImageIds = {{100}, {101}, {102}, {103}, {7}, {105}, {106}, {107}, {108}, {109}, {17}, {111}, {4}, {14}};
    final byte[] itemDamage;
    final byte[] itemRange;
    final byte[] itemRate;
    final byte[] itemCost;
    final byte[] itemUpgrade;
    byte[] unitIds;
    final byte[] unitCost;
    final byte[] unitUpgrade;
    byte[] unitFrameW;
    byte[] unitFrameH;
    short[] unitFrameX;
    byte[] unitFrameY;
    byte[] unitCropX;
    byte[] unitCropY;
    byte[] slotCategory;
    byte[] slotItem;
    byte credits;
    boolean keyBusy;
    boolean keyDown;

    /**
     * Draws the item panel for popupMode 1 or the unit panel for popupMode 2. Any other mode draws
     * nothing.
     */
    final void drawHud(Graphics graphics) {
        byte item = 0;
        // Any exception, such as an index past the end of a lookup table, ends drawing for this
        // frame silently. The panel can then appear half drawn.
        try {
            if (this.popupMode == 2 || this.popupMode == 1) {
                // the popup goes above or below the selection, depending on its screen half
                int panelY;
                // A selection below splitY puts the panel at the top of the view, otherwise at the
                // bottom, so it does not cover the selected slot.
                if (selectedY > splitY) {
                    panelY = viewY + this.gameScreen2.popupTopOffset;
                } else {
                    panelY = viewY + viewHeight - this.gameScreen2.popupBottomOffset;
                }
                int panelX = this.viewX + viewWidth - this.gameScreen2.popupOffsetX;
                if (this.popupMode == 1) {
                    // item stays 0 when the slot category is neither 2 nor 3, so item 0's stats
                    // and name are shown.
                    if (slotCategory[selectedSlot] == 2) {
                        item = categoryTwoIds[slotItem[selectedSlot]];
                    } else if (slotCategory[selectedSlot] == 3) {
                        item = categoryThreeIds[slotItem[selectedSlot]];
                    }
                    for (int part = 0; part <= 3; part++) {
                        graphics.setColor(this.gameScreen2.colors[part]);
                        graphics.fillRect(panelX + this.gameScreen2.rpos[part], panelY + this.gameScreen2.rposy[part],
                                this.gameScreen2.rwidth[part], this.gameScreen2.rheight[part]);
                    }
                    graphics.setColor(6249263);
                    graphics.fillRect(panelX + this.gameScreen2.rpos[19], panelY + this.gameScreen2.rposy[19],
                            this.gameScreen2.rwidth[19], this.gameScreen2.rheight[19]);
                    graphics.setColor(5197619);
                    // The fill is one pixel larger than the table size because drawRect outlines
                    // w+1 by h+1 pixels; this matches the outline later drawn for the same entry
                    // 9.
                    graphics.fillRect(panelX + this.gameScreen2.rpos[9], panelY + this.gameScreen2.rposy[9],
                            this.gameScreen2.rwidth[9] + 1, this.gameScreen2.rheight[9] + 1);
                    for (int part = 4; part <= 6; part++) {
                        graphics.setColor(this.gameScreen2.colors[part]);
                        graphics.drawRect(panelX + this.gameScreen2.rpos[part], panelY + this.gameScreen2.rposy[part],
                                this.gameScreen2.rwidth[part], this.gameScreen2.rheight[part]);
                    }
                    if (this.gameScreen2.selection <= 1) {
                        int part = 9 + this.gameScreen2.selection;
                        graphics.setColor(this.gameScreen2.colors[part]);
                        graphics.drawRect(panelX + this.gameScreen2.rpos[part], panelY + this.gameScreen2.rposy[part],
                                this.gameScreen2.rwidth[part], this.gameScreen2.rheight[part]);
                    }
                    // For these line parts, rwidth and rheight hold the end point relative to the
                    // panel, not a size, so both ends get the panel origin added.
                    for (int line = 7; line <= 8; line++) {
                        graphics.setColor(this.gameScreen2.colors[line]);
                        graphics.drawLine(panelX + this.gameScreen2.rpos[line], panelY + this.gameScreen2.rposy[line],
                                panelX + this.gameScreen2.rwidth[line], panelY + this.gameScreen2.rheight[line]);
                    }
                    // The last two position entries are left out of the icon loop; entries 16 and
                    // 17 place the name and credit text below.
                    for (int slot = 0; slot < this.gameScreen2.itemX.length - 2; slot++) {
                        if (this.gameScreen2.itemX[slot] != 0) {
                            drawPartialImage(graphics, image[63], this.gameScreen2.iconSrcX[slot], this.gameScreen2.iconSrcY[slot],
                                    this.gameScreen2.iconW[slot], this.gameScreen2.iconH[slot], 0,
                                    panelX + this.gameScreen2.itemX[slot], panelY + this.gameScreen2.itemY[slot], 20);
                            if (this.gameScreen2.itemStat[slot] != 0) {
                                // delete clamps its end to the buffer length, so this empties any
                                // content up to 300 characters.
                                this.gameScreen2.textBuffer.delete(0, 300);
                                this.gameScreen2.textBuffer.append(this.gameScreen2.texts[34]);
                                if (this.gameScreen2.itemStat[slot] == 11) {
                                    // Damage and range are shown divided by ten with integer
                                    // division, e.g. 45 shows as 4. Rate, cost and upgrade are
                                    // shown as stored.
                                    this.gameScreen2.textBuffer.append(itemDamage[item] / 10);
                                } else if (this.gameScreen2.itemStat[slot] == 10) {
                                    this.gameScreen2.textBuffer.append(itemRange[item] / 10);
                                } else if (this.gameScreen2.itemStat[slot] == 12) {
                                    this.gameScreen2.textBuffer.append(itemRate[item]);
                                } else if (this.gameScreen2.itemStat[slot] == 13) {
                                    this.gameScreen2.textBuffer.append(itemCost[item]);
                                } else if (this.gameScreen2.itemStat[slot] == 14) {
                                    this.gameScreen2.textBuffer.append(itemUpgrade[item]);
                                }
                                this.gameScreen2.drawText(graphics, this.gameScreen2.textBuffer.toString(),
                                        panelX + this.gameScreen2.labelX[slot], panelY + this.gameScreen2.labelY[slot], 1, false);
                            }
                        }
                    }
                    this.gameScreen2.drawText(graphics, this.gameScreen2.texts[item + 46],
                            panelX + this.gameScreen2.itemX[16], panelY + this.gameScreen2.itemY[16], 1, true);
                    graphics.setColor(65280);
                    byte frameW = spriteFrameWidth[item][7];
                    byte frameH = spriteFrameHeight[item][7];
                    // The frame is centered in a square whose side is rheight[6], e.g. side 30 and
                    // width 20 give padX 5. A frame larger than the square gives a negative pad.
                    int padX = (this.gameScreen2.rheight[6] - frameW) / 2;
                    int padY = (this.gameScreen2.rheight[6] - frameH) / 2;
                    int drawX = panelX + this.gameScreen2.rpos[9] + padX + 4;
                    int drawY = panelY + this.gameScreen2.rposy[9] + padY + 0;
                    int baseX = drawX;
                    int baseY = drawY;
                    int copies;
                    // Items 0 and 1 are drawn three times at the multiIconDx/multiIconDy offsets,
                    // e.g. the first copy at (-6, +2). copies must not exceed those arrays' length
                    // of 3.
                    if (item != 0 && item != 1) {
                        copies = 1;
                    } else {
                        copies = 3;
                    }
                    for (int copy = 0; copy < copies; copy++) {
                        if (item == 0 || item == 1) {
                            drawX = baseX + multiIconDx[copy];
                            drawY = baseY + multiIconDy[copy];
                        }
                        drawPartialImage(graphics, image[itemImageIds[item][0]], spriteFrameX[item][7], 0,
                                spriteFrameWidth[item][7], spriteFrameHeight[item][7], 0, drawX, drawY, 20);
                    }
                    // Selection 0 uses arrow positions 0 and 1 and selection 1 uses 2 and 3. Any
                    // other selection draws no arrows.
                    for (int arrow = 0; arrow < 2; arrow++) {
                        int position;
                        if (this.gameScreen2.selection == 0) {
                            position = arrow;
                        } else {
                            if (this.gameScreen2.selection != 1) {
                                break;
                            }
                            position = arrow + 2;
                        }
                        drawPartialImage(graphics, image[63], this.gameScreen2.iconSrcX[arrow + 4],
                                this.gameScreen2.iconSrcY[arrow + 4], this.gameScreen2.iconW[arrow + 4],
                                this.gameScreen2.iconH[arrow + 4], 0, panelX + this.gameScreen2.arrowX[position],
                                panelY + this.gameScreen2.arrowY[position], 20);
                    }
                    this.gameScreen2.textBuffer.delete(0, 300);
                    // credits is a byte, so it appends as a number from -128 to 127.
                    String creditText = this.gameScreen2.textBuffer.append("@").append(credits).toString();
                    this.gameScreen2.drawText(graphics, creditText, panelX + this.gameScreen2.itemX[17],
                            panelY + this.gameScreen2.itemY[17], 1, false);
                    for (int button = 0; button <= 7; button++) {
                        // Buttons 0 to 4 are always drawn. Among 5 to 7, only the one equal to
                        // selection + 3 is drawn, so only selections 2 to 4 show one.
                        if (button < 5 || button == this.gameScreen2.selection + 3) {
                            drawPartialImage(graphics, image[63], this.gameScreen2.buttonSrcX[button],
                                    this.gameScreen2.buttonSrcY[button], this.gameScreen2.buttonW[button],
                                    this.gameScreen2.buttonH[button], 0, panelX + this.gameScreen2.buttonX[button],
                                    panelY + this.gameScreen2.buttonY[button], 20);
                        }
                    }
                    return;
                }
                if (this.popupMode == 2) {
                    byte unit = unitIds[slotItem[selectedSlot]];
                    for (int part = 1; part <= 3; part++) {
                        graphics.setColor(this.gameScreen2.colors[part]);
                        graphics.fillRect(panelX + this.gameScreen2.rpos[part], panelY + this.gameScreen2.rposy[part],
                                this.gameScreen2.rwidth[part], this.gameScreen2.rheight[part]);
                    }
                    graphics.setColor(6249263);
                    graphics.fillRect(panelX + this.gameScreen2.rpos[18], panelY + this.gameScreen2.rposy[18],
                            this.gameScreen2.rwidth[18], this.gameScreen2.rheight[18]);
                    for (int part = 4; part <= 5; part++) {
                        graphics.setColor(this.gameScreen2.colors[part]);
                        graphics.drawRect(panelX + this.gameScreen2.rpos[part], panelY + this.gameScreen2.rposy[part],
                                this.gameScreen2.rwidth[part], this.gameScreen2.rheight[part]);
                    }
                    for (int line = 7; line <= 8; line++) {
                        graphics.setColor(this.gameScreen2.colors[line]);
                        graphics.drawLine(panelX + this.gameScreen2.rpos[line], panelY + this.gameScreen2.rposy[line],
                                panelX + this.gameScreen2.rwidth[line], panelY + this.gameScreen2.rheight[line]);
                    }
                    for (int slot = 0; slot < this.gameScreen2.itemX2.length - 2; slot++) {
                        if (this.gameScreen2.itemX2[slot] != 0) {
                            drawPartialImage(graphics, image[63], this.gameScreen2.iconSrcX[slot], this.gameScreen2.iconSrcY[slot],
                                    this.gameScreen2.iconW[slot], this.gameScreen2.iconH[slot], 0,
                                    panelX + this.gameScreen2.itemX2[slot], panelY + this.gameScreen2.itemY2[slot], 20);
                            // In the unit panel only stat codes 13 (cost) and 14 (upgrade) get a
                            // value label.
                            if (this.gameScreen2.itemStat[slot] != 13 && this.gameScreen2.itemStat[slot] != 14) {
                                continue;
                            }
                            this.gameScreen2.textBuffer.delete(0, 300);
                            if (this.gameScreen2.itemStat[slot] == 13) {
                                this.gameScreen2.textBuffer.append(this.gameScreen2.texts[34]).append(unitCost[unit]);
                            } else if (this.gameScreen2.itemStat[slot] == 14) {
                                this.gameScreen2.textBuffer.append(this.gameScreen2.texts[34]).append(unitUpgrade[unit]);
                            }
                            this.gameScreen2.drawText(graphics, this.gameScreen2.textBuffer.toString(),
                                    panelX + this.gameScreen2.labelX[slot], panelY + this.gameScreen2.labelY[slot], 1, false);
                        }
                    }
                    byte cropX = unitCropX[unit];
                    byte cropY = unitCropY[unit];
                    // The preview area is the entry-5 rectangle shrunk by 4 px in width and 3 px
                    // in height.
                    int areaW = this.gameScreen2.rwidth[5] - 4;
                    int areaH = this.gameScreen2.rheight[5] - 3;
                    int marginX = 0;
                    int marginY = 0;
                    // center frames smaller than the preview area instead of cropping them
                    if (unitFrameW[unit] - cropX < areaW) {
                        cropX = 0;
                        if (unitFrameW[unit] < areaW) {
                            marginX = (areaW - unitFrameW[unit]) / 2;
                            areaW = unitFrameW[unit];
                        }
                    }
                    if (unitFrameH[unit] - cropY < areaH) {
                        cropY = 0;
                        if (unitFrameH[unit] < areaH) {
                            marginY = (areaH - unitFrameH[unit]) / 2;
                            areaH = unitFrameH[unit];
                        }
                    }
                    int offsetX = marginX + this.gameScreen2.rpos[11];
                    int offsetY = marginY + this.gameScreen2.rposy[11];
                    // Unit 7 ignores the crop and centering size: it draws its full frame 5 px
                    // lower, then overlays frame 1 of sprite 4 at that sprite's own offsets.
                    if (unit == 7) {
                        drawPartialImage(graphics, image[unit], unitFrameX[unit], unitFrameY[unit], unitFrameW[unit],
                                unitFrameH[unit], 0, panelX + offsetX + 1, panelY + offsetY + 1 + 5, 20);
                        drawPartialImage(graphics, image[unit], spriteFrameX[4][1], 0, spriteFrameWidth[4][1],
                                spriteFrameHeight[4][1], 0, panelX + offsetX + 1 + spriteOffsetX[4][1],
                                panelY + offsetY + 1 + 5 - spriteOffsetY[4][1], 20);
                    } else {
                        drawPartialImage(graphics, image[unit], cropX, cropY, areaW, areaH, 0, panelX + offsetX + 1,
                                panelY + offsetY + 1, 20);
                    }
                    // The preview outline and the arrows below appear only while selection is 0.
                    if (this.gameScreen2.selection == 0) {
                        graphics.setColor(this.gameScreen2.colors[11]);
                        graphics.drawRect(panelX + this.gameScreen2.rpos[11], panelY + this.gameScreen2.rposy[11],
                                this.gameScreen2.rwidth[11], this.gameScreen2.rheight[11]);
                    }
                    for (int arrow = 0; arrow < 2; arrow++) {
                        if (this.gameScreen2.selection == 0) {
                            drawPartialImage(graphics, image[63], this.gameScreen2.iconSrcX[arrow + 4],
                                    this.gameScreen2.iconSrcY[arrow + 4], this.gameScreen2.iconW[arrow + 4],
                                    this.gameScreen2.iconH[arrow + 4], 0, panelX + this.gameScreen2.arrowX2[arrow],
                                    panelY + this.gameScreen2.arrowY2[arrow], 20);
                        }
                    }
                    for (int button = 0; button <= 7; button++) {
                        // Here the extra button is selection + 4, so only selections 1 to 3 show
                        // one of buttons 5 to 7.
                        if (button < 5 || button == this.gameScreen2.selection + 4) {
                            drawPartialImage(graphics, image[63], this.gameScreen2.buttonSrcX[button],
                                    this.gameScreen2.buttonSrcY[button], this.gameScreen2.buttonW[button],
                                    this.gameScreen2.buttonH[button], 0, panelX + this.gameScreen2.buttonX[button],
                                    panelY + this.gameScreen2.buttonY[button], 20);
                        }
                    }
                    this.gameScreen2.drawText(graphics, this.gameScreen2.texts[60 + unit],
                            panelX + this.gameScreen2.itemX2[16], panelY + this.gameScreen2.itemY2[16], 1, true);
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
            // Only this method sets keyDown and keyBusy. While either is still set, every further
            // press is ignored before any flag is touched.
            if (keyDown) {
                return;
            }
            keyDown = true;
            if (keyBusy) {
                return;
            }
            keyBusy = true;
            // Any accepted press restarts the idle count.
            idlecount = 0;
            // soft keys
            if (keyCode == -6 || keyCode == 6) {
                leftSoftKey = true;
                return;
            }
            if (keyCode == -7 || keyCode == 7) {
                rightSoftKey = true;
                return;
            }
            if (keyCode == KEY_STAR) {
                leftSoftKey = true;
                return;
            }
            if (keyCode == KEY_POUND) {
                rightSoftKey = true;
                return;
            }
            if (keyCode != KEY_STAR && keyCode != KEY_POUND) {
                // Number keys set their flag or cmd and continue to the game-action check. One
                // press can therefore set both a command and a direction flag.
                if (keyCode == KEY_NUM0) {
                    nkey = true;
                } else if (keyCode == KEY_NUM1) {
                    cmd = 1;
                    cornerKey = true;
                } else if (keyCode == KEY_NUM3) {
                    cmd = 3;
                    cornerKey = true;
                } else if (keyCode == KEY_NUM7) {
                    cmd = 7;
                    cornerKey = true;
                } else if (keyCode == KEY_NUM9) {
                    cmd = 9;
                    cornerKey = true;
                }
            }
            // getGameAction may throw for a key code the device has no mapping for. The exception
            // is ignored so the key flags set above still stand.
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {}
            if (gameAction == FIRE) {
                lfire = true;
                fireDown = true;
                // While fire is locked, a new press leaves fireTimer running instead of restarting
                // it.
                if (!fireLocked) {
                    fireTimer = 0;
                }
            } else if (gameAction == UP) {
                lup = true;
            } else if (gameAction == DOWN) {
                ldown = true;
            } else if (gameAction == LEFT) {
                lleft = true;
            } else if (gameAction == RIGHT) {
                this.lright = true;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
