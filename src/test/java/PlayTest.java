import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A new game loads its level from the map files with both sides on it and draws
 * them; a unit stored as a group and ordered behind an obstacle walks around it, and a group
 * ordered onto one cell stops around it.
 */
public class PlayTest {
	static int alive(GameScreen game, int from, int to) {
		int n = 0;
		for (int i = from; i <= to; i++)
			if (game.unitHealth[i] > 0)
				n++;
		return n;
	}

	static boolean shows(GameScreen game, int rgb) {
		for (int pixel : Host.screen(game))
			if ((pixel & 0xffffff) == rgb)
				return true;
		return false;
	}

	/** The first of the player's bazookas (type 1) that level 1 starts with. */
	static byte bazooka(GameScreen game) {
		for (byte i = 1; i <= 50; i++)
			if (game.unitHealth[i] > 0 && game.unitTypes[i] == 1)
				return i;
		return 0;
	}

	@Test
	public void newGameLoadsTheLevelWithBothSides() throws Exception {
		GameScreen game = Host.newGame();
		assertEquals(0, game.currentLevel);
		assertEquals(40, game.mapWidth);
		// Both sides' units (the tower turrets on level 0) and buildings are placed from map0.dat.
		assertTrue(alive(game, 1, 50) > 0 && alive(game, 51, 100) > 0);
		assertTrue(game.cells[27][8] < 0 && game.buildingSide[-game.cells[27][8]] == 0);
		assertTrue(game.cells[10][31] < 0 && game.buildingSide[-game.cells[10][31]] == 1);
		assertTrue(game.playerStats[0] > 0 && game.enemyStats[0] > 0);
		// The view opens with the cursor on the level's anchor, and the player's base is drawn.
		assertEquals(9, game.originX + game.markerX);
		assertEquals(23, game.originY + game.markerY);
		assertTrue(shows(game, 0x465aa0));

		Host.restartOn(game, 1);
		assertEquals(60, game.mapWidth);
		assertTrue(alive(game, 1, 50) > 2 && alive(game, 51, 100) > 2);
		Host.cursorTo(game, 10, 51);
		assertTrue("the player's units are drawn", shows(game, 0x506ec8));
	}

	@Test
	public void unitOrderedBehindAnObstacleWalksAroundIt() throws Exception {
		GameScreen game = Host.newGame();
		Host.restartOn(game, 1);
		byte unit = bazooka(game);
		Host.cursorTo(game, game.unitX[unit], game.unitY[unit]);
		Host.press(game, -5);
		Host.playUntil(game, "the unit selected", () -> game.currentState == 3 && game.selectedUnit == unit, 5000);
		// 1 held stores the selected unit as group 1, which then takes the orders.
		game.keyPressed(Canvas.KEY_NUM1);
		Thread.sleep(1500);
		game.keyReleased(Canvas.KEY_NUM1);
		Host.playUntil(game, "group 1", () -> game.activeGroup == 1, 5000);
		assertEquals(unit, game.groups[1][0]);
		// Column 28 is a wall of trees from row 47 to 56; (31, 50) lies behind it.
		assertEquals(-101, game.cells[50][28]);
		Host.cursorTo(game, 31, 50);
		Host.press(game, -5);
		int[] topRow = { 99 };
		Host.playUntil(game, "the unit behind the wall", () -> {
			topRow[0] = Math.min(topRow[0], game.unitY[unit]);
			return game.unitX[unit] == 31 && game.unitY[unit] == 50 && game.unitOrder[unit] == 0;
		}, 90000);
		assertTrue("it went round the wall's end", topRow[0] <= 46);
		assertEquals(unit, game.cells[50][31]);
	}

	@Test
	public void groupOrderedOntoABlockedCellStopsAroundIt() throws Exception {
		GameScreen game = Host.newGame();
		Host.restartOn(game, 1);
		byte unit = bazooka(game);
		// A held FIRE starts the area selection, FIRE again closes it: the units in it form group 4.
		Host.cursorTo(game, game.unitX[unit] - 1, game.unitY[unit] - 1);
		Host.playUntil(game, "play", () -> true, 5000);
		game.keyPressed(-5);
		Thread.sleep(1500);
		game.keyReleased(-5);
		assertTrue(game.areaSelecting);
		Host.cursorTo(game, game.unitX[unit] + 3, game.unitY[unit] + 2);
		Host.press(game, -5);
		Host.playUntil(game, "group 4", () -> game.currentState == 3 && game.activeGroup == 4, 5000);
		int members = 0;
		while (members < 20 && game.groups[4][members] != 0)
			members++;
		assertTrue(members > 1);

		// FIRE on a tree gives no order.
		Host.cursorTo(game, 28, 50);
		Host.press(game, -5);
		Thread.sleep(500);
		assertEquals(0, game.unitOrder[game.groups[4][0]]);
		// All are ordered onto (31, 50): one takes it and the others stop next to it.
		Host.cursorTo(game, 31, 50);
		Host.press(game, -5);
		int count = members;
		Host.playUntil(game, "the group stopped", () -> {
			for (int i = 0; i < count; i++) {
				byte u = game.groups[4][i];
				if (game.unitOrder[u] != 0 || Math.abs(game.unitX[u] - 31) > 2 || Math.abs(game.unitY[u] - 50) > 2)
					return false;
			}
			return true;
		}, 120000);
	}
}
