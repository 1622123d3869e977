/*
 * Drives the booted game through its key and tick calls and reads its private fields by name, to
 * check the splash timing, the main menu cursor, the opening of a new game, and walking with its
 * collisions. The game boots once for the class. Each test sets the state fields it relies on, or
 * starts a new game, so the tests do not depend on their order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1 start, J2 main menu, J3 new game, J4 walking, played through the booted MIDlet. */
public class StartAndWalkTest {
	@BeforeClass
	public static void boot() {
		Game.boot();
	}

	@Test
	public void splashGivesWayToMainMenuAfterFortyTicksOrAKey() {
		Game.set(Game.screen, "gameState", 0);
		Game.set(Game.cls("GameScreen"), "frameCount", 0);
		// Starting from frameCount 0, the splash still shows after 40 ticks; the 41st tick
		// switches to state 13 and loads map 6.
		Game.steps(40);
		assertEquals(0, Game.state());
		Game.step();
		assertEquals(13, Game.state());
		assertEquals(6, Game.num(Game.cls("GameScreen"), "mapId"));

		Game.set(Game.screen, "gameState", 0);
		Game.set(Game.cls("GameScreen"), "frameCount", 0);
		// A key press skips the splash at once, without waiting for the ticks.
		Game.press(5);
		assertEquals(13, Game.state());
	}

	@Test
	public void mainMenuMovesAndWraps() {
		Game.set(Game.screen, "gameState", 13);
		Game.set(Game.screen, "firstEntry", true);
		Game.set(Game.cls("GameScreen"), "menuIndex", 0);
		Game.press(2); // the first key only opens the menu
		assertEquals(0, Game.num(Game.cls("GameScreen"), "menuIndex"));
		// With four entries, two down presses from 0 reach 2, two more wrap back to 0, and up from
		// 0 wraps to 3.
		Game.press(2);
		Game.press(2);
		assertEquals(2, Game.num(Game.cls("GameScreen"), "menuIndex"));
		Game.press(2);
		Game.press(2);
		assertEquals(0, Game.num(Game.cls("GameScreen"), "menuIndex"));
		Game.press(1);
		assertEquals(3, Game.num(Game.cls("GameScreen"), "menuIndex"));
	}

	@Test
	public void newGameShowsTheOpeningThatTheRightSoftKeySkipsToMapZero() {
		Game.choose(0);
		assertEquals(14, Game.state());
		// The opening does not end on its own within five ticks; only the key does.
		Game.steps(5);
		assertEquals(14, Game.state());
		Game.press(7);
		assertEquals(1, Game.state());
		assertEquals(0, Game.num(Game.cls("GameScreen"), "mapId"));
		assertEquals(160, Game.num(Game.player(), "posX"));
		assertEquals(232, Game.num(Game.player(), "posY"));
	}

	@Test
	public void walkingTurnsFirstThenStepsFourPixelsATickAndScrolls() {
		Game.newGame();
		Object p = Game.player();
		Class<?> screen = Game.cls("GameScreen");
		assertEquals(1, Game.num(p, "direction"));
		int camY = Game.num(screen, "cameraY");
		Game.press(1); // turns up, stays put
		assertEquals(0, Game.num(p, "direction"));
		assertEquals(232, Game.num(p, "posY"));
		// Five held ticks at 4 pixels each move the player 20 up, and cameraY moves by the same
		// 20, so the map scrolls with him.
		Game.hold(1, 5); // walks from the first held frame, a step each tick
		assertEquals(232 - 20, Game.num(p, "posY"));
		assertEquals(camY - 20, Game.num(screen, "cameraY"));
		assertEquals(0, Game.num(p, "animFrame"));
	}

	@Test
	public void wallsAndFiguresStopThePlayer() {
		Game.newGame();
		Object p = Game.player();
		Game.press(3);
		Game.hold(3, 60); // west to the wall at x 16
		assertEquals(16, Game.num(p, "posX"));
		Game.press(2);
		Game.hold(2, 60); // south to the bottom wall
		// The bound works out to 348.
		assertTrue(Game.num(p, "posY") < 23 * 16 - 24 + 4);

		Game.newGame();
		Game.press(4);
		// Ten ticks east place the player below the figure, so walking north runs into him.
		Game.hold(4, 10); // east under the elder, then north into him
		Game.press(1);
		Game.hold(1, 30);
		assertEquals(2, Game.num(p, "animFrame")); // his dialog opened
		assertEquals(1, Game.num(Game.cls("GameScreen"), "questIndex"));
		// The player is stopped at y 140 or lower on screen, below the figure, rather than walking
		// through.
		assertTrue(Game.num(p, "posY") >= 128 + 12);
	}
}
