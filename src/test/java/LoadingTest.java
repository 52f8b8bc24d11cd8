import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Behind the check, splash 2 and the loading, the music question, then the main menu. */
public class LoadingTest {
	@Test
	public void loadsAsksForMusicAndShowsTheMainMenu() throws Exception {
		GameScreen game = Host.startBehindCheck();
		Host.waitUntil("the music question", () -> game.game != null && game.game.mode == 7, 15000);
		assertNotNull(game.sprites[26]);
		assertEquals("Play music?", game.game.texts[83]);
		Host.key(game, -3);
		Host.key(game, -5);
		Host.waitUntil("the main menu", () -> game.game.mode == 0, 5000);
		assertTrue(game.musicVolume > 0);
		assertEquals(4, game.game.itemNum);
	}
}
