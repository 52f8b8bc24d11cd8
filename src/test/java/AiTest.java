import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Left alone, the enemy's scripts build, train and send a squad at the player. */
public class AiTest {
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
			if (game.unitHealth[i] > 0 && game.unitSquadSlot[i] >= 0 && game.orderTarget[i] > 0 && game.orderTarget[i] <= 50
					&& (game.unitOrder[i] == 2 || game.unitOrder[i] == 4))
				return true;
		return false;
	}

	@Test
	public void leftAloneTheEnemyBuildsTrainsAndSendsASquad() throws Exception {
		GameScreen game = Host.newGame();
		int buildings = count(game.buildingHealth), units = count(game.unitHealth);
		Host.playUntil(game, "the enemy builds", () -> count(game.buildingHealth) > buildings, 30000);
		Host.playUntil(game, "the enemy trains", () -> count(game.unitHealth) > units + 1, 30000);
		Host.playUntil(game, "a squad sent at the player", () -> squadAttacking(game), 40000);
	}

}
