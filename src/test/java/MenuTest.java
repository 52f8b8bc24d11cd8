import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 3, 4, 16 and 17: the main menu, the help pages, exit with its question, and the music. */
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
	 * Presses the keys one by one, each once the menu loop takes keys again: a key pressed while a
	 * pass is still drawing is dropped (keyDown / busy2), as on the device.
	 */
	static void keys(GameScreen game, int... codes) throws Exception {
		for (int code : codes) {
			Host.waitUntil("the loop to take keys", () -> !game.keyDown, 5000);
			Host.key(game, code);
		}
		Host.waitUntil("the loop to take keys", () -> !game.keyDown, 5000);
	}

	/** Waits until menu screen {@code mode} is drawn and the loop takes keys again (one key a pass). */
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
		assertEquals(3, game.game.cursor2);
		assertTrue(highlighted(game, 3) && !highlighted(game, 0));
		keys(game, DOWN, DOWN);
		assertTrue(highlighted(game, 1));
		keys(game, FIRE);
		shown(game, "the help page", 2);
		keys(game, BACK);
		shown(game, "the main menu again", 0);
		assertEquals(1, game.game.cursor2);
		// back on the main menu asks whether to exit; back again declines and the menu stays
		keys(game, BACK);
		shown(game, "the exit question", 7);
		assertEquals(77, game.game.promptIndex);
		keys(game, BACK);
		shown(game, "the main menu after declining", 0);
		assertTrue(game.dirty2);
	}

	@Test
	public void helpPagesScrollWithinTheirText() throws Exception {
		GameScreen game = mainMenu(true);
		keys(game, DOWN, FIRE);
		shown(game, "the help page", 2);
		assertEquals(33, game.game.detailIndex);
		assertTrue(game.game.pageCount > 1);
		int[] first = Host.screen(game);
		keys(game, UP);
		assertEquals(0, game.game.animCounter);
		keys(game, DOWN);
		assertEquals(1, game.game.animCounter);
		assertFalse(Arrays.equals(first, Host.screen(game)));
		for (int i = 0; i < game.game.countLines; i++) keys(game, DOWN);
		int last = game.game.animCounter;
		assertTrue(last + game.game.linesForPage >= game.game.countLines - 1);
		keys(game, DOWN);
		assertEquals(last, game.game.animCounter);
		while (game.game.animCounter > 0) keys(game, UP);
		assertArrayEquals(first, Host.screen(game));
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
		Thread.sleep(300);
		assertFalse(game.dirty2);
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
		assertNotNull(game.midiPlayer);
		assertFalse(game.midiPlayer.player.getState() == Player.STARTED);
		keys(game, RIGHT);
		assertEquals(1, game.musicVolume);
		assertEquals(Player.STARTED, game.midiPlayer.player.getState());
		assertTrue(game.midiPlayer.startTime > 0);
		keys(game, LEFT);
		assertEquals(0, game.musicVolume);
		assertFalse(game.midiPlayer.player.getState() == Player.STARTED);
		assertEquals(0, game.midiPlayer.startTime);
	}
}
