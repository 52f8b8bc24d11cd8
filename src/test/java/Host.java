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

	/** Answers the music question (yes: left, then FIRE; no: the right soft key) and waits for the main menu. */
	static GameScreen answerMusic(GameScreen game, boolean music) throws Exception {
		waitUntil("the music question", () -> game.game != null && game.game.mode == 7, 30000);
		if (music) {
			key(game, -3);
			key(game, -5);
		} else
			key(game, -7);
		// The answer's key stays down until the menu's first pass has drawn and cleared it.
		waitUntil("the main menu", () -> game.game.mode == 0 && !game.keyDown, 5000);
		return game;
	}

	/** From the main menu: Play, the story, the briefing; level 0 is on, its script's first message open. */
	static GameScreen toLevel(GameScreen game) throws Exception {
		key(game, -5);
		waitUntil("the story", () -> game.game.mode == 2, 10000);
		key(game, -5);
		waitUntil("the briefing", () -> game.game.mode == 9, 10000);
		key(game, -5);
		waitUntil("the level's message", () -> game.levelRunning && game.game.mode == 6, 30000);
		return game;
	}

	/** A new game's level 0, its first message open. */
	static GameScreen newLevel() throws Exception {
		return toLevel(answerMusic(startBehindCheck(), false));
	}

	/** Level 0 played, its first message closed. */
	static GameScreen newGame() throws Exception {
		GameScreen game = newLevel();
		key(game, -6);
		waitUntil("play", () -> game.gameState == 0 && game.game.mode == -1, 5000);
		return game;
	}

	/** The in-game menu's Restart on the given level, the level a saved game would hold. */
	static void restartOn(GameScreen game, int level) throws Exception {
		key(game, -7);
		waitUntil("the in-game menu", () -> game.game.mode == 5, 5000);
		game.currentLevel = (byte) level;
		for (int i = 0; i < 5; i++)
			key(game, -2);
		key(game, -5);
		waitUntil("the restart prompt", () -> game.game.mode == 7, 5000);
		key(game, -3);
		key(game, -5);
		waitUntil("play", () -> game.gameState == 0 && game.game.mode == -1, 5000);
	}

	/** Waits while the game runs, closing the messages that the level's script opens. */
	static void playUntil(GameScreen game, String what, Callable<Boolean> condition, long millis) throws Exception {
		waitUntil(what, () -> {
			if (game.game.mode == 6)
				key(game, -6);
			return game.gameState == 0 && game.game.mode == -1 && condition.call();
		}, millis);
	}

	/** A key pressed in play. */
	static void press(GameScreen game, int code) throws Exception {
		playUntil(game, "play", () -> true, 5000);
		key(game, code);
	}

	/** The joystick moves the cursor to map cell (x, y). */
	static void cursorTo(GameScreen game, int x, int y) throws Exception {
		while (game.originX + game.markerX != x)
			press(game, game.originX + game.markerX < x ? -4 : -3);
		while (game.originY + game.markerY != y)
			press(game, game.originY + game.markerY < y ? -2 : -1);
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
