import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A game saved from the in-game menu, the MIDlet left through exit and started anew, and
 * continued from the main menu: the level, units, buildings, resources and view are as saved.
 */
public class SaveTest {
	/**
	 * Behind the check, as Host does, but with MicroEmulator's file record store under a temporary
	 * user.home, so the three stores outlive the MIDlet for the next start in this JVM.
	 */
	static GameScreen startWithFileStore(ArtOfWar before) throws Exception {
		Headless.main(new String[] { "--resizableDevice", "208", "208", "--appclassloader", "system", "--rms", "file", "ArtOfWar" });
		Host.waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof ArtOfWar
				&& MIDletBridge.getCurrentMIDlet() != before, 10000);
		ArtOfWar midlet = (ArtOfWar) MIDletBridge.getCurrentMIDlet();
		Host.waitUntil("splash 1", () -> midlet.splash != null && midlet.splash.splashIndex == 1, 5000);
		SplashTask task = new SplashTask(midlet);
		task.stage = 1;
		new Timer().schedule(task, 0);
		Host.waitUntil("the game starts", () -> midlet.game != null, 10000);
		GameScreen game = midlet.game;
		return Host.answerMusic(game, false);
	}

	/** The level, view, units and buildings, one entry each; taken while the in-game menu holds the frame loop. */
	static List<String> state(GameScreen g) {
		List<String> s = new ArrayList<>();
		s.add("level " + g.currentLevel + " view " + g.originX + "," + g.originY);
		for (int i = 0; i < 102; i++)
			if (g.unitHealth[i] > 0)
				s.add("unit " + i + ":" + g.unitTypes[i] + "@" + g.unitX[i] + "," + g.unitY[i]);
		for (int i = 0; i < 102; i++)
			if (g.buildingHealth[i] != 0)
				s.add("building " + i + ":" + g.buildingKind[i] + "/" + g.buildingSide[i] + "@" + g.buildingX[i] + "," + g.buildingY[i]);
		return s;
	}

	@Test
	public void savedGameContinuesAfterANewStart() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
		GameScreen game = startWithFileStore(null);
		assertNull(RecordStore.listRecordStores());

		// With no saved game, Play (action 20) goes straight to a new game's story.
		Host.toLevel(game);
		Host.key(game, -6);
		Host.waitUntil("play", () -> game.gameState == 0 && game.game.mode == -1, 5000);
		short originX = game.originX;
		Host.key(game, -4);
		Host.key(game, -4);
		Host.waitUntil("the view scrolled", () -> game.originX > originX, 5000);

		// In-game menu, Save game, yes.
		Host.key(game, -7);
		Host.waitUntil("the in-game menu", () -> game.game.mode == 5, 5000);
		List<String> saved = state(game);
		short[] resources = game.playerStats.clone();
		int frame = game.frameCount;
		Host.key(game, -2);
		Host.key(game, -5);
		Host.waitUntil("the save prompt", () -> game.game.mode == 7, 5000);
		Host.key(game, -3);
		Host.key(game, -5);
		Host.waitUntil("play again", () -> game.game.mode == -1, 5000);
		assertEquals(3, RecordStore.listRecordStores().length);

		// In-game menu, Main menu, yes; then Exit, yes: the MIDlet ends.
		Host.key(game, -7);
		Host.waitUntil("the in-game menu", () -> game.game.mode == 5, 5000);
		Host.key(game, -1);
		Host.key(game, -5);
		Host.key(game, -3);
		Host.key(game, -5);
		Host.waitUntil("the main menu", () -> game.game.mode == 0, 5000);
		Host.key(game, -1);
		Host.key(game, -5);
		Host.key(game, -3);
		Host.key(game, -5);
		Host.waitUntil("the game thread ends", () -> !game.gameThread.isAlive(), 5000);

		GameScreen again = startWithFileStore(game.midlet);
		assertNotEquals(game, again);
		// Play now offers Continue first, which loads the game.
		Host.key(again, -5);
		Host.waitUntil("the continue menu", () -> again.game.mode == 1, 5000);
		assertEquals("Continue", again.game.texts[again.game.rowLabels[1][0]]);
		Host.key(again, -5);
		Host.waitUntil("play", () -> again.levelRunning && again.game.mode == -1, 10000);
		Host.key(again, -7);
		Host.waitUntil("the in-game menu", () -> again.game.mode == 5, 5000);
		// The enemy may have added to its side in the few frames before the menu opened.
		assertTrue(state(again).containsAll(saved));
		assertTrue(again.frameCount >= frame && again.playerStats[0] >= resources[0]);
		assertArrayEquals(Arrays.copyOfRange(resources, 2, 6), Arrays.copyOfRange(again.playerStats, 2, 6));
	}
}
