// 游戏数据：GameConfig 与 GameSetup 填写的表，initResources 复制的物件表、占地形状表和图片包清单
public final class GameData {
	// filled by GameConfig
	short screenX;
	short screenY;
	short screenWidth;
	short screenHeight;
	byte borderX;
	byte borderY;
	short[][] startIndices;
	byte[] pointX;
	byte[] pointY;
	short[] partX;
	byte[] partY;
	byte[] partDx;
	byte[] partDy;
	short baseX;
	short baseY;
	short baseWidth;
	byte[] slotX;
	byte[] slotY;
	byte[] armX;
	byte[] armY;
	short[] packStartPos;
	byte[] packEndPos;
	byte[] hatStartPos;
	byte[] hatPos;
	short[] attackPosX;
	byte[] attackPosY;
	short[] subAttackPosX;
	byte[] subAttackPosY;
	short[] bookX;
	byte[] bookY;
	short[] bossFrameX;
	short[] bossFrameY;
	short[] bossPathX;
	short[] bossMoveHeight;
	byte[] gutsIdleStartPos;
	byte[] gutsIdleDelay;
	byte[] gutsMoveDx;
	byte[] gutsMoveDelay;
	short[] gutsAttackDy;
	byte[] gutsFirstX;

	// filled by GameSetup
	short[] bx;
	byte[] by;
	byte setupCount;
	short[] regionX;
	short[] regionY;
	short[] regionWidth;
	short[] regionHeight;
	short[] regionOffsetX;
	short[] regionOffsetY;
	byte[] byOffsets;

	// Object tables that initResources copies to the game; /array_obj.dat then fills the game's
	// own copies (170 entries each for the first seven, 37 for the rest).
	byte[] imageIndex;
	byte[] widths;
	byte[] heights;
	byte[] bufferAQ;
	byte[] bufferAR;
	short[] frameIds;
	byte[] bufferAS;
	byte[] bufferAT;
	byte[] bufferAU;
	byte[] bufferAV;
	byte[] anchorX;
	byte[] anchorY;

	/**
	 * Footprint of each of the 37 object types, read as [type][row][column]; 1 marks an occupied
	 * cell. Each shape is bufferAV rows by bufferAU columns of /array_obj.dat, and the anchor cell
	 * sits at column anchorX, row anchorY. Types 0, 8, 9, 10 and 18 are never placed.
	 */
	byte[][][] cubeTable = {
			{ { 0 } }, { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } }, { { 1, 1 }, { 1, 1 }, { 1, 1 } }, { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } },
			{ { 1 }, { 1 } }, { { 1, 1 }, { 1, 1 } }, { { 1, 1 }, { 1, 1 } }, { { 1 }, { 1 } },
			{ { 0 } }, { { 0 } }, { { 0 } }, { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } },
			{ { 1, 1 }, { 1, 1 }, { 1, 1 } }, { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } }, { { 1 }, { 1 } }, { { 1, 1 }, { 1, 1 } },
			{ { 1, 1 }, { 1, 1 } }, { { 1 }, { 1 } }, { { 0 } }, { { 1, 1 }, { 1, 1 } },
			{ { 1 } }, { { 1 }, { 1 } }, { { 1 } }, { { 1, 1 }, { 1, 1 } },
			{ { 1 } }, { { 1 } }, { { 1 } }, { { 1 } },
			{ { 1 } }, { { 1 } }, { { 1 } }, { { 1 } },
			{ { 1 } }, { { 1 } }, { { 1 } }, { { 1, 1 }, { 1, 1 } },
			{ { 1, 1 }, { 1, 1 } }
	};

	/**
	 * Row N lists the sprite slots that the images of /fileN.dat fill, in file order: 0 marks and
	 * effects, 1 ground, overlay and terrain, 2 and 3 the buildings of each side, 4 and 5 the
	 * units of each side.
	 */
	byte[][] fileImages = {
			{ 61, 50, 51, 52, 53, 54, 55, 56 },
			{ 26, 25, 66, 19, 20, 21, 22, 23, 35, 36 },
			{ 1, 2, 3, 4, 5, 6, 7 },
			{ 11, 12, 13, 14, 15, 16, 17 },
			{ 100, 101, 102, 103, 105 },
			{ 106, 107, 108, 109, 111 } };
}
