import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main menu, the help pages, exit with its question, and the music. */
public class MenuTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	/** Starts behind the check and answers the music question: yes (left, then FIRE) or no (FIRE). */
	static GameScreen mainMenu(boolean music) throws Exception {
		GameScreen game = Host.startBehindCheck();
		Host.waitUntil("the menus", () -> game.game != null, 15000);
		shown(game, "the music question", 7);
		if (music) keys(game, LEFT);
		keys(game, FIRE);
		shown(game, "the main menu", 0);
		return game;
	}

	/**
	 * Presses each key once the menu loop takes keys again and holds it until the loop has taken
	 * it: the loop takes one key a pass, and a short tap during a slow pass is dropped (keyDown,
	 * busy2, deferred), as on the device.
	 */
	static void keys(GameScreen game, int... codes) throws Exception {
		for (int code : codes) {
			Host.waitUntil("the loop to take keys", () -> !game.keyDown, 10000);
			game.keyPressed(code);
			Host.waitUntil("the key to be taken", () -> !(game.upHeld || game.downHeld || game.leftHeld
					|| game.rightHeld || game.firePressed || game.leftSoftPressed || game.rightSoftPressed), 10000);
			game.keyReleased(code);
		}
	}

	/** Waits until menu screen {@code mode} is drawn and the loop takes keys again. */
	static void shown(GameScreen game, String what, int mode) throws Exception {
		Host.waitUntil(what, () -> game.game.mode == mode && !game.keyDown, 15000);
	}

	/** The highlighted (lower) half of buttons.png shows on menu row {@code row}. */
	static boolean highlighted(GameScreen game, int row) {
		return (Host.screen(game)[(43 + 22 * row + 8) * 208 + 150] & 0xffffff) == 0xc8a03c;
	}

	@Test
	public void mainMenuMovesWrapsSelectsAndGoesBack() throws Exception {
		GameScreen game = mainMenu(true);
		assertTrue(highlighted(game, 0));
		keys(game, UP);
		Host.waitUntil("Exit highlighted", () -> highlighted(game, 3) && !highlighted(game, 0), 5000);
		keys(game, DOWN, DOWN);
		Host.waitUntil("Help highlighted", () -> highlighted(game, 1), 5000);
		keys(game, FIRE);
		shown(game, "the help page", 2);
		keys(game, BACK);
		shown(game, "the main menu again", 0);
		assertEquals(1, game.game.menuCursor);
		// back on the main menu asks whether to exit; back again declines and the menu stays
		keys(game, BACK);
		shown(game, "the exit question", 7);
		assertEquals(77, game.game.promptIndex);
		keys(game, BACK);
		shown(game, "the main menu after declining", 0);
		assertTrue(game.sessionRunning);
	}

	@Test
	public void helpPagesScrollWithinTheirText() throws Exception {
		GameScreen game = mainMenu(true);
		keys(game, DOWN, FIRE);
		shown(game, "the help page", 2);
		assertEquals(33, game.game.textEntry);
		assertTrue(game.game.pageCount > 1);
		int[] first = Host.screen(game);
		// up on the first line stays there; down scrolls by a line until the last line shows
		keys(game, UP, DOWN);
		Host.waitUntil("the second line on top", () -> game.game.scrollLine == 1
				&& !Arrays.equals(first, Host.screen(game)), 5000);
		int end = game.game.countLines - 1 - game.game.linesForPage;
		for (int i = 1; i < end; i++) keys(game, DOWN);
		Host.waitUntil("the last line shown", () -> game.game.scrollLine == end, 5000);
		keys(game, DOWN, UP);
		Host.waitUntil("a line back from the end", () -> game.game.scrollLine == end - 1, 5000);
		for (int i = 1; i < end; i++) keys(game, UP);
		Host.waitUntil("the first page again", () -> Arrays.equals(first, Host.screen(game)), 5000);
		keys(game, FIRE);
		shown(game, "the main menu", 0);
	}

	@Test
	public void exitAsksThenSavesAndEnds() throws Exception {
		GameScreen game = mainMenu(true);
		keys(game, UP, FIRE);
		shown(game, "the exit question", 7);
		assertEquals(77, game.game.promptIndex);
		keys(game, FIRE);
		shown(game, "the main menu after no", 0);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof ArtOfWar);
		keys(game, UP, FIRE);
		shown(game, "the exit question again", 7);
		keys(game, LEFT, FIRE);
		Host.waitUntil("the MIDlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof ArtOfWar), 5000);
		Host.waitUntil("the menu loop left", () -> game.game.mode == -1, 5000);
		assertFalse(game.sessionRunning);
		assertNull(game.midiPlayer);
		assertEquals("aow0", RecordStore.listRecordStores()[0]);
	}

	@Test
	public void musicFollowsTheVolumeAtOnce() throws Exception {
		GameScreen game = mainMenu(false);
		assertEquals(0, game.musicVolume);
		assertNull(game.midiPlayer);
		keys(game, DOWN, DOWN, FIRE);
		shown(game, "the settings", 3);
		keys(game, UP, UP);
		Host.waitUntil("a silent player", () -> game.midiPlayer != null, 5000);
		assertFalse(game.midiPlayer.player.getState() == Player.STARTED);
		keys(game, RIGHT);
		Host.waitUntil("volume 1 playing", () -> game.musicVolume == 1 && game.midiPlayer.startTime > 0, 5000);
		assertEquals(Player.STARTED, game.midiPlayer.player.getState());
		keys(game, LEFT);
		Host.waitUntil("volume 0 stopped", () -> game.musicVolume == 0 && game.midiPlayer.startTime == 0, 5000);
		assertFalse(game.midiPlayer.player.getState() == Player.STARTED);
	}
}
