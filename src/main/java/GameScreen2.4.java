import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws and updates the menu panels: rows, row buttons, portraits, footer arrows and the stats dialog.
public final class GameScreen2 {

	GameScreen game;
	byte menuState = 102;

	//===================fields===================
	boolean showBg;
	byte[] sprites;
	byte[] blockData;
	boolean needsRepaint;

	Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	final StringBuffer gameTextBuffer = new StringBuffer(300);//text buffer

	String[] texts = new String[98];
	byte promptIndex;//text index of the current prompt

	//text indexes of the rows of each mode
	final byte[][] rowIcons = new byte[][]{
		{20, 1, 4, 6},
		{2, 0, 21},
		{21, 22},
		{14, 16, 17},
		{23, 24, 25, 26, 27, 28},
		{7, 8, 9, 10, 4, 12, 13},
		{0, 21},
		{30, 31}
	};

	byte selectedStatRow = 1;
	//row type of each row: 2 = on/off, above 2 = value
	final byte[][] rowIntervals = new byte[][]{
		{0, 0, 0, 0, 0, 0},
		{0, 0, 0},
		{0, 0},
		{5, 3, 0, 2},
		{0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0},
		{0, 0},
		{0, 0}
	};
	final boolean[][] rowToggles = new boolean[10][7];
	final int[][] rowValues = new int[10][7];
	short rowHeight;
	byte panelType;
	byte panelVariant;
	short[] imageIds;
	short[] offsetX;
	short[] offsetY;
	short[] partWidths;
	short[] partHeights;
	short[] anchorX;
	short[] anchorY;
	byte[] partCounts;
	byte[] partSpacing;
	short buttonWidth;
	short smallButtonWidth;
	int tileWidth;
	int scrollOffset;
	byte margin;
	byte menuLevel;
	byte mode;
	byte cursor;//current selected row
	short itemNum;
	final int[] colors = {7830905, 12830400, 10198933, 4606268, 2566181, 9144401, 14933918, 13092251, 5854509, 3485720,
			5791324, 3685434};
	//outline of a button drawn without an image; x values above 50 are shifted by 50
	final byte[] lineX1 = {0, 0, 2, 2, 2, 93, 94, 94, 1, 1, 92, 92, 3, 3, 4, 91};
	final byte[] lineY1 = {0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
	final byte[] lineX2 = {93, 0, 92, 2, 93, 93, 94, 1, 1, 92, 92, 3, 3, 90, 91, 91};
	final byte[] lineY2 = {0, 20, 2, 19, 19, 19, 20, 20, 1, 1, 18, 18, 3, 3, 17, 3};
	final byte[] lineColors = {1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3};
	final byte[] shiftTable = {0, 1, 0, 0, 126, 2, 125};
	final byte[] flagTable = {0, 1, 0, 0, 0, 0, 0};
	final byte[] sizeTable = {2, 1, 1, 1, 1, 0, 0};
	final byte[] limitTable = {2, 1, 1, 127, 127, 127, 127};
	byte stepIndex;
	byte stepLimit;
	byte[] iconWidths;
	byte[] iconHeights;
	byte[] iconSrcX;
	byte[] iconSrcY;
	int tick = 0;
	byte baseLineHeight;
	String caption;
	int textX;
	int textY;
	byte alignment;
	short bodyTop;
	short bodyHeight;
	short pageStart;
	short savedItemNum;
	boolean dialogOpen = false;
	boolean footerShown;
	boolean showLeftArrow = false;
	boolean showRightArrow = false;
	int lastKey;
	byte savedPage;
	byte[] pageBytes;
	boolean isVisible = false;
	byte pageCount;
	byte pageIndex;
	short panelX;
	short panelY;
	short panelWidth;
	short panelHeight;
	byte targetMode;
	byte returnMode;
	byte selectedAction = 0;
	byte savedCursor = 0;
	byte rowIndex = 0;
	byte partIndex = 0;
	short centerX;
	short startY;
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
	int pageRow;

	/**
	 * Returns false only for action 7 and for an accepted prompt, where action 9 also needs load
	 * to succeed. A declined prompt and every other action return true.
	 */
	final boolean processState(){
		// Actions 23 to 28 load levels 0 to 5. Only action 23 opens mode 2 with the paging reset,
		// and the others go to mode 9.
		if(selectedAction==23){
			loadLevel((byte)0);
			returnMode=9;
			targetMode=2;
			pageStart=0;
			pageRow=0;
			computePages();
		}
		else if(selectedAction==24){
			loadLevel((byte)1);
			returnMode=9;
			targetMode=9;
		}
		else if(selectedAction==25){
			loadLevel((byte)2);
			returnMode=9;
			targetMode=9;
		}
		else if(selectedAction==26){
			loadLevel((byte)3);
			returnMode=9;
			targetMode=9;
		}
		else if(selectedAction==27){
			loadLevel((byte)4);
			returnMode=9;
			targetMode=9;
		}
		else if(selectedAction==28){
			loadLevel((byte)5);
			returnMode=9;
			targetMode=9;
		}
		else{
			if(selectedAction==7){
				return false;
			}
			if(selectedAction==12){
				promptIndex=81;
				if(waitForInput(targetMode,cursor)){
					loadLevel(game.cursorX);
					return false;
				}
			}
			else if(selectedAction==8){
				promptIndex=78;
				if(waitForInput(targetMode,cursor)){
					save(true);
					return false;
				}
			}
			else if(selectedAction==9){
				promptIndex=79;
				if(waitForInput(targetMode,cursor)&&load(true)){
					return false;
				}
			}
			else if(selectedAction==10){
				// Opens mode 2 at the saved page with returnMode -1, and keeps the cursor so
				// action 17 can restore it.
				returnMode=-1;
				targetMode=2;
				savedCursor=cursor;
				cursor=0;
				// dialogOpen is cleared before updateMetrics runs, just as drawDialogFrame sets it
				// before the same call.
				dialogOpen=false;
				updateMetrics();
				pageStart=(short)savedPage;
				pageRow=0;
				computePages();
				itemNum=savedItemNum;
			}
			else if(selectedAction==13){
				promptIndex=80;
				if(waitForInput(targetMode,cursor)){
					game.finished=false;
					return false;
				}
			}
			else if(selectedAction==14){
				game.arrowDown=true;
			}
			else if(selectedAction==16){
				game.arrowDown=true;
			}
			else if(selectedAction==18){
				game.arrowDown=true;
			}
			else if(selectedAction==17){//back to the previous menu
				// Restores the mode and cursor that were kept when the current mode was entered.
				targetMode=returnMode;
				cursor=savedCursor;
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
			if(!game.leftHeld&&!game.arrowDown&&!game.arrowUp&&!game.rightHeld){
				if(game.dragging||game.confirmPressed){
					game.dragging=false;
					game.confirmPressed=false;
					if(v==0){
						input=true;
					}
					// The cursor is reset to 0 on every exit, since the prompt used it to mark the
					// choice.
					cursor=0;
					System.gc();
					return input;
				}
				// Cancel always declines, whatever choice is shown.
				if(game.attackPending){
					game.attackPending=false;
					input=false;
					cursor=0;
					System.gc();
					return input;
				}
			}
			else{
				game.leftHeld=false;
				game.arrowDown=false;
				game.arrowUp=false;
				game.rightHeld=false;
				if(v==0){
					v=1;
				}
				else{
					v=0;
				}
				// Mode 7 draws the two-button prompt, and the cursor marks the highlighted button.
				mode=7;
				cursor=(byte)v;
				game.renderFrame();
			}
			clearInput();
		}//end of while
	}//end of waitForInput

	//sub-menu handling------------------------------------------------------------------------------
	final short drawPanel(Graphics graphics){

		// Every scratch field is reset on each call so nothing carries over from the previous
		// frame. portraitFrame starts at 7.
		rowIndex=0;
		partIndex=0;
		centerX=0;
		startY=0;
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
			if(game.finished&&mode!=2){

				if(mode==3||mode==5||mode==7){

					drawPanel2(graphics);
					drawItems(graphics);
				}
				else if(mode==6){

					drawDialog(graphics);

				}
				else if(mode==9){

					graphics.setFont(font);
					paintMap(graphics);
				}
				else if(mode==8){
					game.confirmPressed=true;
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
			itemNum=(short)(byte)(game.lastItemIndex+1);
		}
		else if(rowIcons.length>mode){
			itemNum=(short)(byte)rowIcons[mode].length;
		}

		graphics.setColor(colors[0]);

		graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
		drawOverlay(graphics);

		graphics.setColor(0);

		centerX=(short)(panelX+(panelWidth>>1));
		// The shift halves the whole sum, panelY included, because + binds before >>. With panelY
		// 10, panelHeight 100 and four rows of 20 this gives (10+100-80)>>1 = 15.
		startY=(short)(panelY+(panelHeight-itemNum*rowHeight)>>1);
		drawItemImages(graphics);

		if(mode==5||mode==3||mode==0||mode==4||mode==1){
			drawTextRows(graphics);
		}
		else if(mode==7){
			drawMenuRows(graphics);
		}
		else if(mode==2){
			drawStatusItem(graphics);
			drawFooter(graphics);
		}
		else if(mode==8){
			drawDialogFrame(graphics);
			drawGridRows(graphics);

			// Widens the clip back to the panel so the arrows and title are drawn outside the grid
			// lines.
			graphics.setClip(panelX, panelY, panelWidth, panelHeight);
			drawArrows(graphics);
			drawTitle(graphics);
		}
		else if(mode==9){
			graphics.setFont(font);
			paintMap(graphics);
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
					rowIndex=0;
					while(rowIndex<partCounts[partIndex]){
						drawX=panelX+offsetX[partIndex];
						drawY=panelY+offsetY[partIndex]+partSpacing[partIndex]*rowIndex;
						if(game.sprites[imageIds[partIndex]+80]!=null){
							if(partIndex==2){
								if(mode!=4){
									// Part 2 is pinned 5 px above the panel bottom, not to its row
									// position, and is skipped in mode 4.
									graphics.drawImage(game.sprites[imageIds[partIndex]+80],drawX-anchorX[partIndex],panelY+panelHeight-5,Graphics.LEFT|Graphics.BOTTOM);
								}
							}
							else{
								graphics.drawImage(game.sprites[imageIds[partIndex]+80],drawX-anchorX[partIndex],drawY-anchorY[partIndex],Graphics.TOP|Graphics.LEFT);
							}
						}
						rowIndex++;
					}
				}
			}
			partIndex++;
		}
	}


	final void drawTextRows(Graphics graphics){
		int row=0;
		rowIndex=0;
		while(rowIndex<rowIcons[mode].length){
			if(!prepareRow()){
				return;
			}
			segmentX=0;
			span=0;
			drawRowButton(graphics);
			buildRowText(row);
			graphics.setFont(font);
			textX=drawX-anchorX[partIndex]+(buttonWidth>>1);
			textY=drawY-anchorY[partIndex]+(partHeights[partIndex]>>1)-(graphics.getFont().getHeight()>>1);
			drawText(graphics, gameTextBuffer.toString(), textX, textY, Graphics.TOP|Graphics.HCENTER);
			row++;
			rowIndex++;
		}
	}//end of drawTextRows

	//sets the position and image of the current row; false once past the last item
	final boolean prepareRow(){
		partIndex=3;
		drawX=panelX+(panelWidth-buttonWidth)/2;
		drawY=panelY+offsetY[partIndex]+partSpacing[partIndex]*rowIndex;
		if(mode==4){
			// In mode 4 the rows stop after lastItemIndex and move up by scrollOffset.
			if(rowIndex>game.lastItemIndex){
				return false;
			}
			drawY-=scrollOffset;
		}
		partImage=partIndex;
		// Only image id 8 (88-80) gets the highlight, and it takes the next part's image and
		// geometry, so part 4 must hold the highlighted button.
		if(imageIds[partIndex]+80==88&&rowIndex==cursor){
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
			game.drawImageRegion(graphics,game.sprites[imageIds[partImage]+80],anchorX[partImage]+span,anchorY[partImage],partWidths[partImage]-span,partHeights[partImage],0,
					drawX+(partWidths[partImage]-tileWidth)*segment-segmentX,drawY,Graphics.TOP|Graphics.LEFT);
			segment++;
		}
	}

	//puts the label of row i, with its on/off state or value, into the text buffer
	final void buildRowText(int i){
		// StringBuffer.delete clamps its end to the length, so this empties the buffer whatever it
		// holds.
		gameTextBuffer.delete(0, 300);
		if(rowIntervals[mode][i]==2){
			gameTextBuffer.append(texts[rowIcons[mode][i]]);
			if(rowToggles[mode][i]){
				gameTextBuffer.append(texts[34]).append(texts[36]);
				return;
			}
			gameTextBuffer.append(texts[34]).append(texts[37]);
			return;
		}
		if(rowIntervals[mode][i]>2){
			// On the selected stat row of mode 3, the value picks a text from index 74 on instead
			// of being printed as a number.
			if(mode==3&&i==selectedStatRow){
				gameTextBuffer.append(texts[rowValues[mode][i]+74]);
				return;
			}
			gameTextBuffer.append(texts[rowIcons[mode][i]]).append(texts[34]).append(rowValues[mode][i]);
			return;
		}
		gameTextBuffer.append(texts[rowIcons[mode][i]]);
	}

	//two buttons side by side with the prompt text between them
	final void drawMenuRows(Graphics graphics){

		rowIndex=0;
		while(rowIndex<rowIcons[mode].length){

			//icon
			partIndex=3;
			drawRowIcon(graphics);
			//text
			graphics.setFont(font);
			textX=drawX-anchorX[partIndex]+(smallButtonWidth>>1)+3;
			textY=drawY-anchorY[partIndex]+(partHeights[partIndex]>>1)-(graphics.getFont().getHeight()>>1);
			graphics.setFont(font);
			drawText(graphics, texts[rowIcons[mode][rowIndex]], textX, textY, Graphics.TOP|Graphics.HCENTER);

			//middle text
			if(rowIndex==0){
				drawX=panelX+panelWidth/2;
				drawY=panelY+offsetY[partIndex]+partSpacing[partIndex]*1;
				textX=drawX;
				textY=drawY-anchorY[partIndex]+(partHeights[partIndex]>>1)-(graphics.getFont().getHeight()>>1);
				graphics.setFont(font);
				drawText(graphics, texts[promptIndex], textX, textY, Graphics.TOP|Graphics.HCENTER);
			}

			rowIndex++;
		}
	}//end drawMenuRows

	final void drawRowIcon(Graphics graphics){

		//left or right button
		if(rowIndex==0){
			// The two buttons sit 12 px either side of the panel center, one spacing step below
			// the prompt text.
			drawX=panelX+panelWidth/2-smallButtonWidth-12;
		}
		else{
			drawX=panelX+panelWidth/2+12;
		}
		drawY=panelY+offsetY[partIndex]+partSpacing[partIndex]*2;
		partImage=partIndex;

		if(imageIds[partIndex]+80==88&&rowIndex==cursor){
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
				game.drawImageRegion(graphics,game.sprites[imageIds[partImage]+80],anchorX[partImage]+span,anchorY[partImage],partWidths[partImage]-span,partHeights[partImage],0,
						drawX+(partWidths[partImage]-tileWidth)*segment-segmentX,drawY,Graphics.TOP|Graphics.LEFT);
				segment++;
			}
		}
		else{
			//no image: fill the button and draw its outline
			segmentX=drawX+(partWidths[partImage]-tileWidth)*segment-segmentX;
			segmentY=drawY;
			if(partImage==3){
				graphics.setColor(colors[0]);
			}
			else{
				graphics.setColor(colors[5]);
			}
			// Fills the button body from the outline origin, 43 by 20 px with these tables, which
			// is the same 93-50 width as the top line.
			graphics.fillRect(segmentX+lineX1[1],segmentY+lineY1[1],lineX1[0]+lineX2[0]-50,lineY1[1]+lineY2[1]);
			for(int i=0;i<lineX1.length;i++){
				if(partImage==3){
					graphics.setColor(colors[lineColors[i]]);
				}
				else{
					// The highlighted button uses the colors five places on, matching its
					// colors[5] fill.
					graphics.setColor(colors[lineColors[i]+5]);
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
	final void drawStatusItem(Graphics graphics){
		if(game.currentState==1){
			// A unit of type 2 is drawn as three copies offset by bonusTable2 and dyTable, and any
			// other unit as one.
			if(game.unitTypes[game.selectedIndex]==2){
				portraitId=game.pairPortraits[game.unitIndexes[game.selectedIndex]];
				portraitCopies=3;
			}
			else{
				portraitId=game.pathY[game.unitIndexes[game.selectedIndex]];
				portraitCopies=1;
			}
			bodyTop=(short)(panelY+panelHeight/10);
			portraitX=panelX+(panelWidth-game.frameSpeeds[portraitId][portraitFrame])/2;
			portraitY=bodyTop;
			portraitBaseX=portraitX;
			portraitBaseY=portraitY;
			copyIndex=0;
			while(copyIndex<portraitCopies){
				if(portraitCopies==3){
					portraitX=portraitBaseX+game.bonusTable2[copyIndex];
					portraitY=portraitBaseY+game.dyTable[copyIndex];
				}
				game.drawImageRegion(graphics,game.sprites[game.iconIds[portraitId][0]],game.frameOffsets[portraitId][portraitFrame],0,game.frameSpeeds[portraitId][portraitFrame],game.frameDurations[portraitId][portraitFrame],0,portraitX,portraitY,Graphics.TOP|Graphics.LEFT);
				copyIndex++;
			}
			// The body starts a tenth of the panel below the portrait and is shorter by three
			// tenths plus the portrait height. A panel 200 high with a 40 px portrait gives
			// bodyTop panelY+80 and bodyHeight 100.
			bodyTop+=game.frameDurations[portraitId][portraitFrame]+panelHeight/10;
			bodyHeight=(short)(panelHeight-game.frameDurations[portraitId][portraitFrame]-panelHeight/10-panelHeight/10-panelHeight/10);
			return;
		}
		if(game.currentState==2){

			portraitId=game.unitImages[game.unitIndexes[game.selectedIndex]];
			bodyTop=(short)(panelY+panelHeight/10);
			portraitX=panelX+(panelWidth-game.widths[portraitId])/2;
			portraitY=bodyTop;
			// Portrait 7 is drawn one height lower, under a second frame, so the body moves down
			// by two heights.
			if(portraitId==7){
				game.drawImageRegion(graphics,game.sprites[portraitId],game.frameIds[portraitId],game.frameTops[portraitId],game.widths[portraitId],game.heights[portraitId],0,portraitX,portraitY+game.heights[portraitId],Graphics.TOP|Graphics.LEFT);
				game.drawImageRegion(graphics,game.sprites[portraitId],game.frameOffsets[4][1],0,game.frameSpeeds[4][1],game.frameDurations[4][1],0,portraitX+game.frameDeltas[4][1],
						portraitY-game.frameCounts[4][1]+game.heights[portraitId],Graphics.TOP|Graphics.LEFT);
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
		lastKey=-1;
		footerShown=true;
		drawPage(graphics);
		bodyTop=(short)(panelY+partHeights[1]+margin/2);
		bodyHeight=(short)(panelHeight-partHeights[1]-margin*2);
		arrowY=panelY+panelHeight-game.buttonHeights[3]-6;
		if(showLeftArrow){
			// The arrows sit 5 px either side of centerX, measured to their left edges. Icon 21 is
			// drawn for the left arrow and icon 20 for the right.
			arrowX=centerX-5;
			game.drawImageRegion(graphics,game.sprites[63],iconSrcX[21],iconSrcY[21],iconWidths[21],iconHeights[21],0,arrowX,arrowY,Graphics.TOP|Graphics.LEFT);
		}
		if(showRightArrow){
			arrowX=centerX+5;
			game.drawImageRegion(graphics,game.sprites[63],iconSrcX[20],iconSrcY[20],iconWidths[20],iconHeights[20],0,arrowX,arrowY,Graphics.TOP|Graphics.LEFT);
		}
		graphics.setColor(0);

		graphics.setFont(font);
		drawText(graphics, texts[16], panelX+11, panelY+panelHeight-graphics.getFont().getHeight()+1, Graphics.TOP|Graphics.LEFT);
	}


	//Confirmation dialog status

	final void drawDialogFrame(Graphics graphics){
		graphics.setColor(0);
		graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
		dialogOpen=true;
		updateMetrics();

		padding=15;
		lineHeight=(short)(baseLineHeight+2);
		drawX=panelX+padding-1;
		drawY=panelY+lineHeight*2;
		boxWidth=(short)(panelWidth-padding*2-0);
		// Nine lines, which are the three groups of one heading and two value lines that
		// drawGridRows draws.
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

		// The cursor scrolls the grid up by whole lines.
		drawY-=cursor*lineHeight;

		alignment=0;
		graphics.setColor(755585);
		if(isVisible){
			caption=texts[71];
		}
		else{
			caption=texts[72];
		}
		showText(graphics, caption, column2X, panelY+5, alignment, true);

		// Clips the grid to the visible lines below the two heading lines.
		graphics.setClip(panelX, panelY+lineHeight*2, panelWidth, lineHeight*visibleLines+1);
	}

	final void drawGridRows(Graphics graphics){
		rowIndex=0;
		while(rowIndex<3){//one heading and two value lines per group
			graphics.drawRect(drawX, drawY, boxWidth, lineHeight);
			showText(graphics, texts[rowIndex+88], column2X, drawY+2, alignment, true);

			drawY+=lineHeight;
			graphics.drawRect(drawX, drawY, boxWidth, lineHeight);
			showText(graphics, texts[rowIndex*2+91], drawX+2, drawY+2, alignment, false);
			showText(graphics, ""+game.statCounts[0][rowIndex*2], column2X+2, drawY+2, alignment, false);
			showText(graphics, ""+game.statCounts[1][rowIndex*2], column3X+2, drawY+2, alignment, false);
			graphics.drawLine(column2X, drawY, column2X, drawY+lineHeight*2);
			graphics.drawLine(column3X, drawY, column3X, drawY+lineHeight*2);

			drawY+=lineHeight;
			graphics.drawRect(drawX, drawY, boxWidth, lineHeight);

			showText(graphics, texts[rowIndex*2+1+91], drawX+2, drawY+2, alignment, false);

			showText(graphics, ""+game.statCounts[0][rowIndex*2+1], column2X+2, drawY+2, alignment, false);
			showText(graphics, ""+game.statCounts[1][rowIndex*2+1], column3X+2, drawY+2, alignment, false);
			drawY+=lineHeight;
			rowIndex++;
		}
	}//end of drawGridRows

}
