import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Job 10: left alone, the enemy's scripts build, train and send a squad at the player. */
public class AiTest {
	/** Play, the story, the briefing and the level's first message: level 0 is played. */
	static GameScreen newGame() throws Exception {
		GameScreen game = Host.startBehindCheck();
		Host.waitUntil("the music question", () -> game.game != null && game.game.mode == 7, 15000);
		Host.key(game, -7);
		Host.waitUntil("the main menu", () -> game.game.mode == 0, 5000);
		Host.key(game, -5);
		Host.waitUntil("the story", () -> game.game.mode == 2, 5000);
		Host.key(game, -5);
		Host.waitUntil("the briefing", () -> game.game.mode == 9, 5000);
		Host.key(game, -5);
		Host.waitUntil("the level's message", () -> game.finished && game.game.mode == 6, 15000);
		Host.key(game, -6);
		Host.waitUntil("play", () -> game.gameState == 0 && game.game.mode == -1, 5000);
		return game;
	}

	/** The in-game menu's Restart on the given level. */
	static void restartOn(GameScreen game, int level) throws Exception {
		Host.key(game, -7);
		Host.waitUntil("the in-game menu", () -> game.game.mode == 5, 5000);
		game.cursorX = (byte) level;
		for (int i = 0; i < 5; i++)
			Host.key(game, -2);
		Host.key(game, -5);
		Host.waitUntil("the restart prompt", () -> game.game.mode == 7, 5000);
		Host.key(game, -3);
		Host.key(game, -5);
		Host.waitUntil("play", () -> game.gameState == 0 && game.game.mode == -1, 5000);
	}

	static int count(byte[] health) {
		int n = 0;
		for (int i = 51; i <= 100; i++)
			if (health[i] > 0)
				n++;
		return n;
	}

	/** An enemy squad member with an order to attack one of the player's units or buildings. */
	static boolean squadAttacking(GameScreen game) {
		for (int i = 51; i <= 100; i++)
			if (game.activeFlag[i] > 0 && game.objectOffsets[i] >= 0 && game.orderTarget[i] > 0 && game.orderTarget[i] <= 50
					&& (game.unitOrder[i] == 2 || game.unitOrder[i] == 4))
				return true;
		return false;
	}

	@Test
	public void leftAloneTheEnemyBuildsTrainsAndSendsASquad() throws Exception {
		GameScreen game = newGame();
		int buildings = count(game.buildingHealth), units = count(game.activeFlag);
		playUntil(game, "the enemy builds", () -> count(game.buildingHealth) > buildings, 30000);
		playUntil(game, "the enemy trains", () -> count(game.activeFlag) > units + 1, 30000);
		playUntil(game, "a squad sent at the player", () -> squadAttacking(game), 40000);
	}

	/** Waits while the game runs, closing the messages the level's script opens. */
	static void playUntil(GameScreen game, String what, java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
		Host.waitUntil(what, () -> {
			if (game.game.mode == 6)
				Host.key(game, -6);
			return game.game.mode == -1 && condition.call();
		}, millis);
	}
}
