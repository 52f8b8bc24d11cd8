import java.util.Arrays;
import java.util.Timer;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The settings rows change with left and right, and are kept for the next start. */
public class SettingsTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	@Test
	public void settingsChangeAndAreKeptForTheNextStart() throws Exception {
		GameScreen game = MenuTest.mainMenu(true);
		MenuTest.keys(game, DOWN, DOWN, FIRE);
		MenuTest.shown(game, "the settings", 3);
		assertEquals(2, game.game.menuCursor);
		int[] before = Host.screen(game);
		// the volume runs 0 to 4 and wraps from 4 to 0
		MenuTest.keys(game, UP, UP, RIGHT, RIGHT);
		Host.waitUntil("volume 4", () -> game.musicVolume == 4, 5000);
		MenuTest.keys(game, RIGHT);
		Host.waitUntil("volume 0", () -> game.musicVolume == 0, 5000);
		MenuTest.keys(game, RIGHT, RIGHT, RIGHT);
		Host.waitUntil("volume 3", () -> game.musicVolume == 3, 5000);
		// the difficulty runs 0 to 2 and wraps from 0 to 2
		MenuTest.keys(game, DOWN, LEFT);
		Host.waitUntil("difficulty 2 shown", () -> game.chosenDifficulty == 2 && !Arrays.equals(before, Host.screen(game)), 5000);
		// the back row saves them and returns to the main menu, where exit ends the MIDlet
		MenuTest.keys(game, DOWN, FIRE);
		MenuTest.shown(game, "the main menu", 0);
		MenuTest.keys(game, DOWN, FIRE);
		MenuTest.shown(game, "the exit question", 7);
		MenuTest.keys(game, LEFT, FIRE);
		Host.waitUntil("the MIDlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof ArtOfWar), 5000);

		// a new start of the MIDlet on the same record stores
		RecordStoreManager stores = ((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager();
		ArtOfWar midlet = Host.start();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
		Host.waitUntil("splash 1", () -> midlet.splash != null && midlet.splash.splashIndex == 1, 5000);
		SplashTask task = new SplashTask(midlet);
		task.stage = 1;
		new Timer().schedule(task, 0);
		Host.waitUntil("the menus", () -> midlet.game != null && midlet.game.game != null, 15000);
		GameScreen again = midlet.game;
		MenuTest.shown(again, "the music question", 7);
		assertEquals(3, again.musicVolume);
		assertEquals(2, again.chosenDifficulty);
		MenuTest.keys(again, LEFT, FIRE);
		MenuTest.shown(again, "the main menu", 0);
		MenuTest.keys(again, DOWN, DOWN, FIRE);
		MenuTest.shown(again, "the settings", 3);
		assertEquals(3, again.game.itemValues[3][0]);
		assertEquals(2, again.game.itemValues[3][1]);
		assertTrue(again.midiPlayer != null && again.midiPlayer.startTime > 0);
	}
}
