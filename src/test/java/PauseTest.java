/*
 * Pauses the MIDlet through MicroEmulator's MIDlet access, then hides the canvas behind an empty
 * Form. After each, it checks that the frame counter holds and the music player is released. It
 * then checks that bringing the game back shows the in-game menu still on that frame, and that
 * FIRE resumes play with the music back.
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A paused MIDlet or a hidden canvas holds the frame loop and stops the music; on resume
 * the in-game menu is drawn once, and Resume goes on from the same frame.
 */
public class PauseTest {
	/**
	 * Sleeps 800 ms first so that a frame already under way can end, then reads frameCount and
	 * requires it to be unchanged 1.5 s later.
	 */
	static int heldFrame(GameScreen game) throws Exception {
		Thread.sleep(800);
		int frame = game.frameCount;
		Thread.sleep(1500);
		assertEquals("the frame loop holds", frame, game.frameCount);
		assertNull("the music stops", game.midiPlayer);
		return frame;
	}

	static void resumeFrom(GameScreen game, int frame) throws Exception {
		Host.waitUntil("the in-game menu", () -> game.game.mode == 5, 5000);
		assertEquals(frame, game.frameCount);
		Host.key(game, -5);
		Host.waitUntil("play", () -> game.game.mode == -1 && game.frameCount > frame, 5000);
		// After another 1.5 s of play, mode must still be -1, so the resume did not open the
		// in-game menu a second time.
		Thread.sleep(1500);
		assertEquals("no second menu", -1, game.game.mode);
		assertTrue(game.frameCount > frame + 5);
		assertNotNull(game.midiPlayer);
	}

	@Test
	public void pausedGameHoldsUntilResumed() throws Exception {
		GameScreen game = Host.toLevel(Host.answerMusic(Host.startBehindCheck(), true));
		Host.key(game, -6);
		Host.waitUntil("play", () -> game.game.mode == -1 && game.midiPlayer != null, 5000);

		MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
		int frame = heldFrame(game);
		MIDletBridge.getMIDletAccess(game.midlet).startApp();
		resumeFrom(game, frame);

		game.midlet.display.setCurrent(new Form(""));
		frame = heldFrame(game);
		game.midlet.display.setCurrent(game);
		resumeFrom(game, frame);
	}
}
