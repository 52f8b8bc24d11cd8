// 游戏通用配置
final class GameSetup {
	// 构造函数
	public GameSetup(GameScreen g_) {
		// The menu's part tables, read by the menu drawing through GameData: image (80 + imageIds),
		// row count (partCounts) and row spacing (partSpacing) per part, then its place, size and
		// source offset.
		g_.gameData.imageIds = new short[] { 1, 0, 5, 8, 8, 7, 7, 7 };
		g_.gameData.partCounts = new byte[] { 5, 1, 1, 4, 0 };

		g_.gameData.rowHeight = 12;

		g_.gameData.partX = new short[] { 0, 0, 10, 12, 0, 16, 0, 58 };
		g_.gameData.partY = new short[] { 0, 0, 144, 43, 0, 0, 53, 50 };
		g_.gameData.partWidths = new short[] { 128, 128, 106, 25, 25, 42, 16, 21 };
		g_.gameData.partHeights = new short[] { 39, 32, 12, 17, 17, 62, 9, 12 };
		g_.gameData.partSrcX = new short[] { 0, 0, 0, 0, 0, 0, 0, 16 };
		g_.gameData.partSrcY = new short[] { 0, 0, 0, 0, 17, 0, 62, 62 };
		g_.gameData.partSpacing = new byte[] { 39, 0, 0, 22, 0 };
	}
}
