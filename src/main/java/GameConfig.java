// 游戏核心变量配置
public final class GameConfig {	
	// 构造函数
	public GameConfig(GameScreen g_) {

		// g_.gameData must already exist; this constructor only fills its fields.
		g_.gameData.bodyMargin = 8;
		g_.gameData.textInset = 18;
		g_.gameData.menuWidth = 90;
		g_.gameData.popupHeight = 62;

		g_.gameData.bitmapFontHeight = 7;
		g_.gameData.bitmapFontWidth = 5;

		// Two rows of 28 and 36 offsets, each strictly increasing, so neighbours always differ by
		// a positive amount; for example 32 then 33 in row 0 differ by 1, and 104 then 109 in row
		// 1 differ by 5.
		g_.gameData.glyphOffsets = new short[][] {
				{ 0, 4, 8, 12, 16, 20, 24, 28, 32, 33, 36, 40, 43, 48, 52, 56,
						60, 64, 68, 72, 75, 79, 83, 88, 92, 96, 100, 104 },
				{ 0, 4, 5, 9, 13, 17, 21, 25, 28, 32, 36, 39, 40, 41, 42, 43,
						44, 47, 50, 54, 59, 62, 64, 66, 68, 70, 71, 74, 79, 84,
						89, 94, 99, 104, 109, 112 } };

		// 各类型的参数表
		GameConfig.accentSrcX = new short[] { 106, 104, 104, 104, 104, 108, 110, 108, 104, 108 };
		// The accent tables are static and parallel, 10 entries each, so one set is shared by
		// every caller and each new GameConfig replaces the arrays of the last one.
		GameConfig.accentSrcY = new byte[] { 2, 2, 1, 2, 3, 1, 3, 3, 6, 4 };
		GameConfig.accentWidth = new byte[] { 2, 2, 3, 4, 4, 3, 2, 2, 2, 2 };
		GameConfig.accentHeight = new byte[] { 2, 2, 1, 2, 2, 3, 2, 2, 2, 2 };
		// accentOffsetY is signed and runs from -2 to 7; for example index 6 gives 7 and index 0
		// gives -2.
		GameConfig.accentOffsetY = new byte[] { -2, -2, -1, -2, -2, 2, 7, 6, -1, -2 };

		// hudX and hudY pair up with 12 entries each; byte entries must stay within -128 to
		// 127.
		g_.gameData.hudX = new byte[] { 0, 30, -65, 0, 0, 1, 15, 16, 0, 2, 15, 9 };
		g_.gameData.hudY = new byte[] { 9, 0, 1, 0, 22, 3, 14, 0, 0, 0, 11, 11 };
		// The four statusFrame tables are parallel with three entries each; only statusFrameX is a
		// short array.
		g_.gameData.statusFrameX = new short[] { -1, -1, -9 };
		g_.gameData.statusFrameY = new byte[] { 0, 11, 11 };
		g_.gameData.statusFrameWidths = new byte[] { -9, 32, 31 };
		g_.gameData.statusFrameHeights = new byte[] { 11, 11, 11 };

		g_.gameData.baseX = 34;
		g_.gameData.popupTopY = 10;
		g_.gameData.popupWidth = 95;
		// iconSrcX, iconSrcY, iconWidth and iconHeight are parallel, 22 entries each.
		g_.gameData.iconSrcX = new byte[] { 0, 5, 11, 16, 0, 0, 5, 10, 15, 15, 0, 5,
				10, 0, 5, 10, 0, 0, 0, 10, 14, 14 };
		g_.gameData.iconSrcY = new byte[] { 0, 0, 5, 0, 5, 7, 5, 0, 5, 5, 10, 10, 10,
				15, 15, 15, 0, 0, 15, 15, 0, 2 };
		g_.gameData.iconWidth = new byte[] { 5, 5, 5, 4, 5, 5, 6, 5, 3, 5, 5, 5, 5, 5, 5, 5, 0, 0, 4, 5, 5, 5 };
		g_.gameData.iconHeight = new byte[] { 5, 5, 5, 4, 3, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 5, 5, 3, 3 };

		// The trainIcon tables and the playerPos tables all have 18 entries.
		g_.gameData.trainIconX = new short[] { 3, 3, 2, 0, 0, 0, 23, 24, 0, 0, 56, 69, 82, 0, 0, 0, 59, 84 };
		g_.gameData.trainIconY = new byte[] { 12, 19, 26, 0, 0, 0, 12, 19, 0, 0, 36, 36, 36, 0, 0, 0, 1, 18 };
		// The statLabel tables hold only 16 entries, so indexes 16 and 17, which are valid in
		// trainIconX and trainIconY, are out of range here.
		g_.gameData.statLabelX = new byte[] { 10, 10, 10, 0, 0, 0, 31, 31, 0, 0, 0, 0, 0, 0, 0, 0 };
		g_.gameData.statLabelY = new byte[] { 11, 18, 25, 0, 0, 0, 11, 18, 0, 0, 0, 0, 0, 0, 0, 0 };
		// The four arrow positions pair up by index: (73,11), (73,29), (86,11) and (86,29).
		g_.gameData.trainArrowX = new short[] { 73, 73, 86, 86 };
		g_.gameData.trainArrowY = new byte[] { 11, 29, 11, 29 };
		// These hold 17 entries; from index 6 on they repeat trainIconX and trainIconY, and the
		// first six are zero.
		g_.gameData.buildIconX = new short[] { 0, 0, 0, 0, 0, 0, 23, 24, 0, 0, 56, 69, 82, 0, 0, 0, 59 };
		g_.gameData.buildIconY = new byte[] { 0, 0, 0, 0, 0, 0, 12, 19, 0, 0, 36, 36, 36, 0, 0, 0, 1 };
		// The two arrow positions, (88,11) and (88,29), share their Y values with trainArrowY.
		g_.gameData.buildArrowX = new short[] { 88, 88 };
		g_.gameData.buildArrowY = new byte[] { 11, 29 };

		// The four popupRect tables are parallel, 20 entries each.
		g_.gameData.popupRectX = new short[] { 1, 21, 24, 54, 20, 50, 0, 24, 54, 51, 81,
				51, 98, 36, 8, 8, 8, 8, 51, 51 };
		// Read across the four tables by index: index 0 is at (1,9), 19 wide and 25 high, and
		// index 7 is 94 wide but 0 high.
		g_.gameData.popupRectY = new short[] { 9, 9, 1, 35, 8, 8, 8, 0, 42, 9, 9, 9, 35,
				22, 8, 8, 8, 8, 9, 9 };

		g_.gameData.popupRectWidth = new short[] { 19, 74, 71, 41, 75, 45, 80, 94, 94, 28, 13,
				43, 1, 5, 54, 62, 70, 78, 43, 28 };
		g_.gameData.popupRectHeight = new short[] { 25, 25, 7, 7, 26, 26, 26, 0, 42, 24, 24,
				24, 1, 7, 25, 25, 25, 25, 24, 24 };
		// The popupButton tables have 14 entries each; entries 8 to 13 are zero in all of
		// them.
		g_.gameData.popupButtonSrcX = new byte[] { 15, 15, 15, 15, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		g_.gameData.popupButtonSrcY = new byte[] { 10, 18, 18, 18, 18, 20, 20, 20, 0, 0, 0, 0, 0, 0 };
		g_.gameData.popupButtonWidth = new byte[] { 4, 4, 4, 4, 4, 15, 15, 15, 0, 0, 0, 0, 0, 0 };
		g_.gameData.popupButtonHeight = new byte[] { 8, 8, 8, 8, 8, 7, 7, 7, 0, 0, 0, 0, 0, 0 };
		g_.gameData.popupButtonX = new short[] { 20, 50, 63, 76, 89, 51, 64, 77, 0, 0, 0, 0, 0, 0 };
		// Entries 0 to 4 are 4 by 8 from source X 15, and entries 5 to 7 are 15 by 7 from source
		// (0,20); for example entry 1 sits at (50,35).
		g_.gameData.popupButtonY = new byte[] { 0, 35, 35, 35, 35, 35, 35, 35, 0, 0, 0, 0,  0, 0 };

		// baseLevel, the arrowSrc tables and the playerPos tables are set on the GameScreen itself
		// rather than on gameData; arrowSrcX and arrowSrcY are parallel, four entries each.
		g_.baseLevel = 14;
		g_.arrowSrcX = new byte[] { 74, 81, 84, 89 };
		g_.arrowSrcY = new byte[] { 22, 22, 22, 24 };
		g_.playerPosX = new byte[] { 0, 0, 26, 20, 0, 25, 10, -12, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12 };
		g_.playerPosY = new byte[] { 0, 2, 15, 0, 0, 10, 8, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3 };
	}

	static short[] accentSrcX;
	static byte[] accentSrcY;
	static byte[] accentWidth;
	static byte[] accentHeight;
	static byte[] accentOffsetY;
}
