/*
 * Starts level 0, presses FIRE twice on the barracks, and waits for an enemy squad member to come
 * near the base while player unit 2 is alive. It then selects unit 2 and points it at that enemy.
 * It checks that the enemy's health drops to zero or below, then to exactly zero, and that the
 * kill count rose by one.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A unit ordered to attack an enemy fires at it until it is destroyed and removed. */
public class CombatTest {
	/**
	 * Returns the first enemy slot (51 to 100) that is alive, in a squad and within 9 cells of
	 * (12, 26) on both axes, or 0 if there is none.
	 */
	static int intruder(GameScreen game) {
		for (int i = 51; i <= 100; i++)
			if (game.unitHealth[i] > 0 && game.unitSquadSlot[i] >= 0 && Math.abs(game.unitX[i] - 12) < 10 && Math.abs(game.unitY[i] - 26) < 10)
				return i;
		return 0;
	}

	@Test
	public void aUnitOrderedToAttackAnEnemyDestroysIt() throws Exception {
		GameScreen game = Host.newGame();
		// the barracks trains infantry; the enemy's first squad comes at the base
		Host.cursorTo(game, 11, 27);
		Host.press(game, -5);
		Host.press(game, -5);
		Host.playUntil(game, "an enemy at the base", () -> intruder(game) != 0 && game.unitHealth[2] > 0, 55000);
		int enemy = intruder(game);
		int kills = game.statCounts[0][1];
		Host.cursorTo(game, game.unitX[2], game.unitY[2]);
		Host.press(game, -5);
		Host.playUntil(game, "the unit selected", () -> game.currentState == 3 && game.selectedUnit == 2, 5000);
		// Repeats the cursor move and FIRE up to three times, since the enemy may step off the
		// aimed cell. It stops once the attack order is set or the enemy has died.
		for (int k = 0; k < 3 && game.unitHealth[enemy] > 0 && (game.unitOrder[2] != 2 || game.orderTarget[2] != enemy); k++) {
			Host.cursorTo(game, game.unitX[enemy], game.unitY[enemy]);
			Host.press(game, -5);
		}
		assertTrue(game.unitOrder[2] == 2 && game.orderTarget[2] == enemy || game.unitHealth[enemy] <= 0);
		Host.playUntil(game, "the enemy destroyed", () -> game.unitHealth[enemy] <= 0, 30000);
		int x = game.unitX[enemy], y = game.unitY[enemy];
		Host.playUntil(game, "the enemy removed", () -> game.unitHealth[enemy] == 0, 10000);
		assertTrue(game.cells[y][x] != enemy);
		assertEquals(kills + 1, game.statCounts[0][1]);
	}
}
