// 游戏通用配置
final class GameSetup {
	// 构造函数
	public GameSetup(GameScreen g_) {
		// 以下数组只在此声明，未被使用
		short[] bx = new short[] { 1, 0, 5, 8, 8, 7, 7, 7 };
		byte[] by = new byte[] { 5, 1, 1, 4, 0 };

		// This count is the constructor's only lasting effect; every array below is local and
		// dropped on return.
		g_.menuScreen.setupCount = 12;

		short[] regionX = new short[] { 0, 0, 10, 12, 0, 16, 0, 58 };
		short[] regionY = new short[] { 0, 0, 144, 43, 0, 0, 53, 50 };
		short[] regionWidth = new short[] { 128, 128, 106, 25, 25, 42, 16, 21 };
		short[] regionHeight = new short[] { 39, 32, 12, 17, 17, 62, 9, 12 };
		short[] regionOffsetX = new short[] { 0, 0, 0, 0, 0, 0, 0, 16 };
		short[] regionOffsetY = new short[] { 0, 0, 0, 0, 17, 0, 62, 62 };
		byte[] byOffsets = new byte[] { 39, 0, 0, 22, 0 };
	}
}
