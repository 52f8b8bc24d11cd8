/*
 * Starts the MIDlet. The first start shows a splash canvas and schedules a SplashTask after 1500
 * ms, while pause and later starts are passed to the GameScreen.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口原始类，处理暂停，恢复，退出等操作
public class ArtOfWar extends MIDlet {
	Display display;

	SplashCanvas splash;
	GameScreen game;

	// 当应用程序暂停时
	public final void pauseApp() {
		if (game != null) {
			game.pauseGame();
		}
	}

	// 当应用程序开始或应用程序恢复时
	public final void startApp() {
		// game stays null until SplashTask creates it, so a start that comes before then builds a
		// fresh splash and timer again.
		if (game != null) {
			game.resumeGame();
		} else {
			display = Display.getDisplay(this);
			splash = new SplashCanvas(this);
			display.setCurrent(splash);
			SplashTask l = new SplashTask(this);
			Timer t = new Timer();
			l.stage = 0;
			t.schedule(l, 1500);
		}
	}

	// 当应用程序将销毁
	public final void destroyApp(final boolean unconditional) {
		System.gc();
	}
}
