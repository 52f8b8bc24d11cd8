import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The in-game menu, a script's message box, a level won (result, briefing on
 * the world map, next level) and a level lost (retry prompt).
 */
public class FlowTest {
	GameScreen game;

	/** Ends this test's game thread, so it does not wait in a later message beside the next test's game. */
	@After
	public void quit() throws Exception {
		if (game != null) {
			game.quit(false);
			Host.key(game, -6);
		}
	}

	static int pixel(GameScreen game, int x, int y) {
		return Host.screen(game)[y * 208 + x] & 0xffffff;
	}

	/**
	 * Opens the in-game menu (the game thread waits in it), leaves one side's buildings with the
	 * health a shot leaves (-1) for the frame loop to remove, and removes its units as a shot does.
	 */
	static void removeSide(GameScreen game, int from) throws Exception {
		Host.playUntil(game, "play", () -> true, 30000);
		Host.key(game, -7);
		Host.waitUntil("the in-game menu", () -> game.game.mode == 5, 5000);
		for (int i = from; i < from + 50; i++) {
			if (game.buildingHealth[i] > 0)
				game.buildingHealth[i] = -1;
			if (game.unitHealth[i] > 0)
				game.game.removeUnit((byte) i);
		}
		Host.key(game, -5);
	}

	@Test
	public void scriptMessageAndInGameMenu() throws Exception {
		GameScreen game = this.game = Host.newLevel();
		// the box at the bottom of the map area, with the text the script names
		assertEquals(2, game.game.textEntry);
		assertEquals(0, pixel(game, 5, 150));
		Host.key(game, -6);
		Host.waitUntil("play", () -> game.gameState == 0 && game.game.mode == -1, 5000);
		assertTrue(pixel(game, 5, 150) != 0);

		Host.key(game, -7);
		Host.waitUntil("the in-game menu", () -> game.game.mode == 5 && game.game.currentState == 5, 5000);
		assertEquals(7, game.game.itemNum);
		assertEquals(0, pixel(game, 120, 100));
		int frame = game.frameCount;
		// held over a second, the menu must not pass for a suspended app on leaving
		Thread.sleep(1500);
		Host.key(game, -5);
		Host.playUntil(game, "play going on", () -> game.frameCount > frame + 20, 30000);
		assertTrue(game.levelRunning);
	}

	@Test
	public void levelWonShowsResultBriefingAndNextLevel() throws Exception {
		GameScreen game = this.game = Host.newLevel();
		removeSide(game, 51);
		Host.waitUntil("the victory message", () -> game.game.mode == 6 && game.game.textEntry == 5, 30000);
		Host.key(game, -6);
		Host.waitUntil("the result screen", () -> game.game.mode == 8, 5000);
		assertTrue(game.game.levelWon);
		Host.key(game, -6);
		Host.waitUntil("the next briefing", () -> game.game.mode == 9, 10000);
		assertEquals(1, game.currentLevel);
		assertEquals(60, game.mapWidth);
		// the world map: lit regions and the level's marker
		int[] screen = Host.screen(game);
		int lit = 0, marker = 0;
		for (int p : screen) {
			if ((p & 0xffffff) == 2729983) lit++;
			if ((p & 0xffffff) == 16711680) marker++;
		}
		assertTrue(lit > 500 && marker > 0);
		Host.key(game, -5);
		Host.playUntil(game, "level 1", () -> game.levelRunning, 30000);
		assertFalse(game.game.levelWon);
		assertTrue(javax.microedition.rms.RecordStore.listRecordStores() != null);
	}

	@Test
	public void levelLostAsksToRetryAndYesReloads() throws Exception {
		GameScreen game = this.game = Host.newLevel();
		removeSide(game, 1);
		Host.waitUntil("the defeat screen", () -> game.game.mode == 8, 30000);
		assertTrue(game.game.levelLost && !game.game.levelWon);
		Host.key(game, -6);
		Host.waitUntil("the retry prompt", () -> game.game.mode == 7 && game.game.promptIndex == 81, 5000);
		Host.key(game, -3);
		Host.key(game, -5);
		Host.playUntil(game, "the level again", () -> game.levelRunning, 30000);
		assertFalse(game.game.levelLost);
		assertEquals(0, game.currentLevel);
		int units = 0;
		for (int i = 1; i <= 50; i++)
			if (game.unitHealth[i] > 0 || game.buildingHealth[i] > 0)
				units++;
		assertTrue(units > 0);
	}
}
