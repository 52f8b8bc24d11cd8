// 游戏核心变量配置
public final class GameConfig {	
	// 构造函数
	public GameConfig(GameScreen g_) {

		// g_.menuScreen must already exist; this constructor only fills its fields.
		g_.menuScreen.screenX = 8;
		g_.menuScreen.screenY = 18;
		g_.menuScreen.screenWidth = 90;
		g_.menuScreen.screenHeight = 62;

		g_.menuScreen.borderX = 7;
		g_.menuScreen.borderY = 5;

		// Two rows of ascending start offsets, 28 and 36 entries long.
		g_.menuScreen.startIndices = new short[][] {
				{ 0, 4, 8, 12, 16, 20, 24, 28, 32, 33, 36, 40, 43, 48, 52, 56,
						60, 64, 68, 72, 75, 79, 83, 88, 92, 96, 100, 104 },
				{ 0, 4, 5, 9, 13, 17, 21, 25, 28, 32, 36, 39, 40, 41, 42, 43,
						44, 47, 50, 54, 59, 62, 64, 66, 68, 70, 71, 74, 79, 84,
						89, 94, 99, 104, 109, 112 } };

		// 各类型的参数表
		GameConfig.widthTable = new short[] { 106, 104, 104, 104, 104, 108, 110, 108, 104, 108 };
		GameConfig.heightTable = new byte[] { 2, 2, 1, 2, 3, 1, 3, 3, 6, 4 };
		GameConfig.speedTable = new byte[] { 2, 2, 3, 4, 4, 3, 2, 2, 2, 2 };
		GameConfig.jumpTable = new byte[] { 2, 2, 1, 2, 2, 3, 2, 2, 2, 2 };
		GameConfig.offsetTable = new byte[] { -2, -2, -1, -2, -2, 2, 7, 6, -1, -2 };

		// pointX and pointY pair up with 12 entries each; byte entries must stay within -128 to
		// 127.
		g_.menuScreen.pointX = new byte[] { 0, 30, -65, 0, 0, 1, 15, 16, 0, 2, 15, 9 };
		g_.menuScreen.pointY = new byte[] { 9, 0, 1, 0, 22, 3, 14, 0, 0, 0, 11, 11 };
		g_.menuScreen.partX = new short[] { -1, -1, -9 };
		g_.menuScreen.partY = new byte[] { 0, 11, 11 };
		g_.menuScreen.partDx = new byte[] { -9, 32, 31 };
		g_.menuScreen.partDy = new byte[] { 11, 11, 11 };

		g_.menuScreen.baseX = 34;
		g_.menuScreen.baseY = 10;
		g_.menuScreen.baseWidth = 95;
		// slotX, slotY, armX and armY are parallel, 22 entries each.
		g_.menuScreen.slotX = new byte[] { 0, 5, 11, 16, 0, 0, 5, 10, 15, 15, 0, 5,
				10, 0, 5, 10, 0, 0, 0, 10, 14, 14 };
		g_.menuScreen.slotY = new byte[] { 0, 0, 5, 0, 5, 7, 5, 0, 5, 5, 10, 10, 10,
				15, 15, 15, 0, 0, 15, 15, 0, 2 };
		g_.menuScreen.armX = new byte[] { 5, 5, 5, 4, 5, 5, 6, 5, 3, 5, 5, 5, 5, 5, 5, 5, 0, 0, 4, 5, 5, 5 };
		g_.menuScreen.armY = new byte[] { 5, 5, 5, 4, 3, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 5, 5, 3, 3 };

		// The pack tables and the playerPos tables all have 18 entries.
		g_.menuScreen.packStartPos = new short[] { 3, 3, 2, 0, 0, 0, 23, 24, 0, 0, 56, 69, 82, 0, 0, 0, 59, 84 };
		g_.menuScreen.packEndPos = new byte[] { 12, 19, 26, 0, 0, 0, 12, 19, 0, 0, 36, 36, 36, 0, 0, 0, 1, 18 };
		g_.menuScreen.hatStartPos = new byte[] { 10, 10, 10, 0, 0, 0, 31, 31, 0, 0, 0, 0, 0, 0, 0, 0 };
		g_.menuScreen.hatPos = new byte[] { 11, 18, 25, 0, 0, 0, 11, 18, 0, 0, 0, 0, 0, 0, 0, 0 };
		g_.menuScreen.attackPosX = new short[] { 73, 73, 86, 86 };
		g_.menuScreen.attackPosY = new byte[] { 11, 29, 11, 29 };
		// These hold 17 entries; from index 6 on they repeat packStartPos and packEndPos, and the
		// first six are zero.
		g_.menuScreen.subAttackPosX = new short[] { 0, 0, 0, 0, 0, 0, 23, 24, 0, 0, 56, 69, 82, 0, 0, 0, 59 };
		g_.menuScreen.subAttackPosY = new byte[] { 0, 0, 0, 0, 0, 0, 12, 19, 0, 0, 36, 36, 36, 0, 0, 0, 1 };
		g_.menuScreen.bookX = new short[] { 88, 88 };
		g_.menuScreen.bookY = new byte[] { 11, 29 };

		// The four boss tables are parallel, 20 entries each.
		g_.menuScreen.bossFrameX = new short[] { 1, 21, 24, 54, 20, 50, 0, 24, 54, 51, 81,
				51, 98, 36, 8, 8, 8, 8, 51, 51 };
		g_.menuScreen.bossFrameY = new short[] { 9, 9, 1, 35, 8, 8, 8, 0, 42, 9, 9, 9, 35,
				22, 8, 8, 8, 8, 9, 9 };

		g_.menuScreen.bossPathX = new short[] { 19, 74, 71, 41, 75, 45, 80, 94, 94, 28, 13,
				43, 1, 5, 54, 62, 70, 78, 43, 28 };
		g_.menuScreen.bossMoveHeight = new short[] { 25, 25, 7, 7, 26, 26, 26, 0, 42, 24, 24,
				24, 1, 7, 25, 25, 25, 25, 24, 24 };
		// Guts tables have 14 entries each; entries 8 to 13 are zero in all of
		// them.
		g_.menuScreen.gutsIdleStartPos = new byte[] { 15, 15, 15, 15, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		g_.menuScreen.gutsIdleDelay = new byte[] { 10, 18, 18, 18, 18, 20, 20, 20, 0, 0, 0, 0, 0, 0 };
		g_.menuScreen.gutsMoveDx = new byte[] { 4, 4, 4, 4, 4, 15, 15, 15, 0, 0, 0, 0, 0, 0 };
		g_.menuScreen.gutsMoveDelay = new byte[] { 8, 8, 8, 8, 8, 7, 7, 7, 0, 0, 0, 0, 0, 0 };
		g_.menuScreen.gutsAttackDy = new short[] { 20, 50, 63, 76, 89, 51, 64, 77, 0, 0, 0, 0, 0, 0 };
		g_.menuScreen.gutsFirstX = new byte[] { 0, 35, 35, 35, 35, 35, 35, 35, 0, 0, 0, 0,  0, 0 };

		g_.baseLevel = 14;
		g_.effectFrames = new byte[] { 74, 81, 84, 89 };
		g_.effectYOffsets = new byte[] { 22, 22, 22, 24 };
		g_.playerPosX = new byte[] { 0, 0, 26, 20, 0, 25, 10, -12, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12 };
		g_.playerPosY = new byte[] { 0, 2, 15, 0, 0, 10, 8, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3 };
	}

	/**
	 * The five per-type tables are parallel with ten entries each; being static, each new
	 * GameConfig replaces them for all users.
	 */
	static short[] widthTable;
	static byte[] heightTable;
	static byte[] speedTable;
	static byte[] jumpTable;
	static byte[] offsetTable;
}
