/*
 * Checks that each of the three ways out stops the game thread and hands the emulator back to its
 * launcher. The game is restarted after each path so the next one begins on a running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J21: the main menu's Exit, its back key and the system menu's Exit each close the MIDlet. */
public class ExitTest {
	private static void assertClosed(MIDlet game) {
		Thread loop = (Thread) Game.get(game, "gameThread");
		try {
			loop.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		assertFalse(loop.isAlive());
		assertNotSame(game, MIDletBridge.getCurrentMIDlet()); // the emulator's launcher took over
		// Starts a new game so Game.midlet and Game.screen point at a running MIDlet for the next
		// path.
		Game.start();
	}

	@Test
	public void exitEntryBackKeyAndSystemMenuExitCloseTheMidlet() {
		Game.boot();
		MIDlet game = Game.midlet;
		Game.choose(3);
		assertClosed(game);

		game = Game.midlet;
		Game.set(Game.screen, "gameState", 13);
		Game.set(Game.screen, "firstEntry", false);
		Game.press(7);
		assertClosed(game);

		game = Game.midlet;
		Game.newGame();
		Game.press(6);
		assertEquals(8, Game.state());
		Game.press(1); // the menu wraps up to its last entry, Exit
		Game.press(5);
		assertClosed(game);
	}
}
