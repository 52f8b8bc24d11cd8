import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * On level 0: FIRE on the headquarters (kind 1) opens the build menu, FIRE on the
 * barracks (kind 2) the training menu. The income is switched off (rates 0) so that the
 * resources change only by what is paid.
 */
public class BuildTest {
	static GameScreen level() throws Exception {
		GameScreen game = Host.newGame();
		game.playerStats[2] = 0;
		game.playerStats[3] = 0;
		return game;
	}

	/** FIRE on the headquarters, then the joystick picks the building of option row `option`. */
	static void pickBuilding(GameScreen game, int option) throws Exception {
		Host.cursorTo(game, 8, 26);
		Host.press(game, -5);
		Host.playUntil(game, "the build menu", () -> game.currentState == 2, 5000);
		while (game.buildingOption[game.selectedIndex] != option)
			Host.press(game, -1);
		Host.press(game, -5);
		Host.playUntil(game, "the placement", () -> game.currentState == 4, 5000);
	}

	/** The colour of the placement preview's outline (its top left corner). */
	static int outline(GameScreen game) throws Exception {
		Thread.sleep(300);
		int x = game.mapAreaX + 22 * game.markerX - game.drawOffsetX[game.selectedIndex] - (game.markerX > game.viewLeft ? game.offsetX : 0);
		int y = game.mapAreaY + 11 * game.markerY - game.drawOffsetY[game.selectedIndex] - (game.markerY > game.viewTop ? game.offsetY : 0);
		return Host.screen(game)[y * 208 + x] & 0xffffff;
	}

	@Test
	public void mineIsPlacedOnADepositPaidAndBuiltOrRefusedWhenShort() throws Exception {
		GameScreen game = level();
		pickBuilding(game, 1);
		assertEquals(5, game.selectedIndex);
		// A mine stands only on a gold deposit: (4, 31) is the base's spare one.
		Host.cursorTo(game, 4, 30);
		assertEquals(0xff0000, outline(game));
		Host.press(game, -5);
		assertEquals(4, game.currentState);
		Host.cursorTo(game, 4, 31);
		assertEquals(0x00ff00, outline(game));
		// Short of gold (a mine costs 10 gold and 40 wood) it is refused with the code's message.
		short gold = game.playerStats[0], wood = game.playerStats[1];
		game.playerStats[0] = 5;
		Host.press(game, -5);
		Host.playUntil(game, "the refusal", () -> game.game.message == game.game.texts[69], 5000);
		assertEquals(4, game.currentState);
		assertEquals(5, game.playerStats[0]);
		assertEquals(wood, game.playerStats[1]);
		assertEquals(-101, game.cells[31][4]);
		game.playerStats[0] = gold;
		Host.press(game, -5);
		Host.playUntil(game, "the mine placed", () -> game.currentState == 0, 5000);
		byte mine = (byte) -game.cells[31][4];
		assertEquals(5, game.buildingKind[mine]);
		assertEquals(gold - 10, game.playerStats[0]);
		assertEquals(wood - 40, game.playerStats[1]);
		// It goes up over its build time, then raises the gold rate.
		assertEquals(-1, game.barMode[mine]);
		Host.playUntil(game, "the mine built", () -> game.barMode[mine] == 0, 90000);
		assertEquals(1, game.playerStats[2]);
	}

	@Test
	public void cursorOverTheHeadquartersOrADepositNamesIt() throws Exception {
		GameScreen game = level();
		Host.cursorTo(game, 8, 26);
		Host.playUntil(game, "the headquarters named", () -> game.game.message == game.game.texts[61], 5000);
		Host.cursorTo(game, 4, 31);
		Host.playUntil(game, "the deposit named", () -> game.game.message == game.game.texts[60], 5000);
	}

	@Test
	public void barracksTrainsInfantryNextToIt() throws Exception {
		GameScreen game = level();
		Host.cursorTo(game, 11, 26);
		Host.press(game, -5);
		Host.playUntil(game, "the training menu", () -> game.currentState == 1, 5000);
		byte barracks = game.selectedIndex;
		short gold = game.playerStats[0], wood = game.playerStats[1], units = game.playerStats[4];
		// The second column holds the count: down to one, then FIRE trains the first unit type.
		while (game.game.scale != 1)
			Host.press(game, -4);
		while (game.credits != 1)
			Host.press(game, -2);
		Host.press(game, -5);
		Host.playUntil(game, "the training", () -> game.currentState == 0 && game.barMode[barracks] == 1, 5000);
		Host.playUntil(game, "the unit trained", () -> game.barMode[barracks] == 0, 30000);
		assertEquals(units + 1, game.playerStats[4]);
		assertEquals(gold - game.costA[0], game.playerStats[0]);
		assertEquals(wood - game.costB[0], game.playerStats[1]);
		// It stands on the first free cell of the square searched from the anchor (11, 27), below it.
		byte unit = game.cells[28][11];
		assertTrue(unit > 0);
		assertEquals(0, game.unitTypes[unit]);
	}
}
