import java.util.Timer;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Runs the MIDlet in MicroEmulator's headless host on a 208x208 screen, as the tests' device. */
final class Host {
	static ArtOfWar start() throws Exception {
		Headless.main(new String[] { "--resizableDevice", "208", "208", "--appclassloader", "system", "ArtOfWar" });
		waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof ArtOfWar, 10000);
		return (ArtOfWar) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the MIDlet and hands on to the game where the licence check on splash 1 would. */
	static GameScreen startBehindCheck() throws Exception {
		ArtOfWar midlet = start();
		waitUntil("splash 1", () -> midlet.splash != null && midlet.splash.splashIndex == 1, 5000);
		SplashTask task = new SplashTask(midlet);
		task.stage = 1;
		new Timer().schedule(task, 0);
		waitUntil("the game starts", () -> midlet.game != null, 10000);
		return midlet.game;
	}

	static void waitUntil(String what, Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** A key pressed and released on the canvas, as the device delivers it. */
	static void key(GameScreen canvas, int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		Thread.sleep(150);
		canvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** What the canvas shows now. */
	static int[] screen(GameCanvas canvas) {
		Image image = Image.createImage(208, 208);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[208 * 208];
		image.getRGB(rgb, 0, 208, 0, 0, 208, 208);
		return rgb;
	}
}
