import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The MIDlet shows splash 0 and 1, and the licence check refuses without its properties. */
public class StartTest {
	@Test
	public void splashOneRefusesWithoutTheLicenceProperties() throws Exception {
		ArtOfWar midlet = Host.start();
		assertEquals(0, midlet.splash.splashIndex);
		Host.waitUntil("splash 1", () -> midlet.splash.splashIndex == 1, 5000);
		Thread.sleep(4500);
		assertEquals(0xff0000, Host.screen(midlet.splash)[80 * 208 + 64] & 0xffffff);
		assertEquals(1, midlet.splash.splashIndex);
		assertNull(midlet.game);
	}
}
