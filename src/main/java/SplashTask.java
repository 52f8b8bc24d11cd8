import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

// 启动画面定时任务
public final class SplashTask extends TimerTask {
	ArtOfWar midlet;

	byte stage = 0;

	// 构造函数
	SplashTask(final ArtOfWar m) {
		this.midlet = m;
	}

	// 按阶段切换启动画面或创建并启动游戏
	public final void run() {
		if (stage == 0) {
			midlet.splash.splashIndex = 1;
			((Canvas) midlet.splash).repaint();
			System.gc();
		} else if (stage == 1) {
			midlet.splash.splashIndex = 2;
			((Canvas) midlet.splash).repaint();
			// The canvas stays on the display, so the stage 2 paint still runs and schedules the
			// game.
			midlet.splash = null;
			System.gc();
		} else if (stage == 2) {
			// A repaint of splash 2 may schedule this stage more than once, each on its own timer
			// thread; the lock lets one of them make the game.
			synchronized (midlet) {
				if (midlet.game == null) {
					midlet.game = new GameScreen(midlet);
					System.gc();
					midlet.game.startGame();
				}
			}
		}
	}
}
