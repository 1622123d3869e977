/*
 * Plays story paths through the booted game, such as talking to figures, story cards, a kill task,
 * the rock boss and the ending, and checks ScriptReader on lines set by hand. Shared state is kept
 * in static fields read by name: questFlags on GameScreen and mapEvents on GameData. Each test
 * starts from newGame and then writes flags and events directly to jump into a story stage. In
 * mapEvents, 0 stands for a figure shown and 4 for one gone, as the ending test reads them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** J5 talking, J6 story cards, J17 tasks, J18 bosses, J19 figures kept, J20 the ending; the script rules. */
public class StoryTest {
	private static Class<?> screen;
	private static Class<?> data;

	@BeforeClass
	public static void boot() {
		Game.boot();
		screen = Game.cls("GameScreen");
		data = Game.cls("GameData");
	}

	@Before
	public void newGame() {
		Game.newGame();
	}

	private byte[] flags() {
		return (byte[]) Game.get(screen, "questFlags");
	}

	private byte[][] events() {
		return (byte[][]) Game.get(data, "mapEvents");
	}

	/** Shows a figure and re-enters its map, as the stage that shows it would. */
	private void show(int map, int index, int x, int y) {
		// 0 is the shown value; entering the map again makes the new value take effect.
		events()[map][index] = 0;
		Game.enter(map, x, y);
	}

	/**
	 * Returns the frame of the first sprite of that type; the figure test reads 4 for a hidden
	 * figure and 0 for a shown one.
	 */
	private int figureFrame(int type) {
		for (Object s : (Vector<?>) Game.get(screen, "sprites")) {
			if (Game.num(s, "spriteType") == type) {
				return Game.num(s, "animFrame");
			}
		}
		// Throwing makes a missing figure fail the test instead of returning a default frame.
		throw new AssertionError("no figure " + type);
	}

	private void kill(int kind) {
		// The Enemy is built with 100 and 50 as its other constructor arguments, as in RulesTest.
		Game.call(Game.screen, "addTaskProgress", Game.make("Enemy", kind, 100, 50));
	}

	@Test
	public void touchingAFigureRunsItsScriptAndKeysPageItsText() {
		Game.talkTo(1);
		Object dialog = Game.get(Game.screen, "dialog");
		assertEquals(2, Game.num(Game.player(), "animFrame"));
		assertEquals("年轻人,后山的", ((String[]) Game.get(dialog, "textChunks"))[0]);
		// pageCount is the last chunk index, so 2 means three chunks, as in the ScriptReader test
		// below.
		assertEquals(2, Game.num(dialog, "pageCount"));
		Game.press(5);
		assertEquals(1, Game.num(dialog, "textIndex"));
		Game.press(5);
		assertEquals(0, Game.num(dialog, "speaker")); // the next line: the player answers
		Game.readAll();
		assertEquals(0, Game.num(Game.player(), "task")); // the script gave task 0
		// Flag 1 is 1 after the first talk and becomes 3 once the kill task is paid.
		assertEquals(1, flags()[1]);
		assertEquals(null, Game.get(Game.screen, "dialog"));
	}

	@Test
	public void aStoryCardMovesThePlayerToTheNamedMapAndPlace() {
		Game.talkTo(37);
		assertEquals(5, Game.state());
		// The card lasts 30 ticks: after 29, the map is still 0, and the 30th moves the player to
		// map 1 at 48, 56.
		Game.steps(29);
		assertEquals(0, Game.num(screen, "mapId"));
		Game.step();
		assertEquals(1, Game.state());
		assertEquals(1, Game.num(screen, "mapId"));
		assertEquals(48, Game.num(Game.player(), "posX"));
		assertEquals(56, Game.num(Game.player(), "posY"));
	}

	@Test
	public void aKillTaskCountsItsKindOnlyCapsAtItsGoalAndPaysOnce() {
		Game.talkTo(1);
		Game.readAll();
		Object p = Game.player();
		Game.enter(1, 48, 160); // the boars' wood; the next step meets one old boar
		Game.press(1);
		Game.rolls(0, 99, 0);
		Game.set(p, "damage", 100);
		Game.hold(1, 1);
		assertEquals(6, Game.state());
		Game.press(5);
		Game.press(5);
		Game.steps(10);
		assertEquals(1, Game.state());
		assertEquals(1, Game.num(p, "taskProgress"));
		// A kind-2 kill leaves progress at 1; ten kind-0 kills would make 11 but stop at 10, the
		// goal.
		kill(2);
		assertEquals(1, Game.num(p, "taskProgress"));
		for (int i = 0; i < 10; i++) {
			kill(0);
		}
		assertEquals(10, Game.num(p, "taskProgress"));
		Game.enter(0, 160, 232);
		Game.talkTo(1);
		Game.readAll();
		assertEquals(3, flags()[1]);
		assertEquals(-1, Game.num(p, "task"));
		ItemCounts bag = new ItemCounts(p);
		assertEquals(3, bag.equipment(1, 0)); // three straw sandals
		Game.steps(31);
		// questIndex is put back to 1 so the stage reruns as it did when it paid.
		Game.set(screen, "questIndex", 1);
		Game.call(Game.screen, "handleQuestStage", 1); // the stage again pays nothing more
		assertEquals(3, bag.equipment(1, 0));
	}

	@Test
	public void theBloodLetterIsTakenThenFoundUnderTheRock() {
		show(0, 1, 160, 232);
		Game.talkTo(2);
		Game.readAll();
		assertEquals(1, Game.num(Game.player(), "task"));
		assertEquals(0, events()[1][0]); // the wounded man now waits in the wood
		// Forcing state 11 and stepping once draws the task screen for task 1; the test only needs
		// that draw to complete.
		Game.set(Game.screen, "gameState", 11);
		Game.step(); // the task screen draws the letter task
		show(1, 1, 352, 64);
		Game.talkTo(12);
		Game.readAll();
		assertEquals(-1, Game.num(Game.player(), "task"));
		assertEquals(1, flags()[12]);
	}

	private void bossOfTheRock() {
		// Flag 12 is set as the letter test leaves it, so talking to figure 12 now starts the
		// fight.
		flags()[12] = 1;
		show(1, 1, 352, 64);
		Game.talkTo(12);
		Game.readAll();
		assertEquals(6, Game.state());
		assertTrue((Boolean) Game.get(Game.screen, "ambushFlag"));
		assertEquals(15, Game.num(((Object[]) Game.get(screen, "enemies"))[0], "spriteType"));
	}

	@Test
	public void aBossCannotBeEscapedAndHandsWinAndLossBackToTheScript() {
		bossOfTheRock();
		Game.rolls(0);
		Game.set(screen, "menuIndex", 3);
		Game.press(5); // escape: the roll would free a random battle, not this one
		assertEquals(6, Game.state());
		// State 6 and menuState 5 show that the battle goes on after the escape attempt.
		assertEquals(5, Game.num(Game.screen, "menuState"));
		Game.steps(10);
		Game.set(Game.player(), "damage", 400);
		Game.press(2); // the wheel turns from escape to attack
		Game.press(5);
		Game.press(5);
		Game.steps(10);
		assertEquals(1, Game.state()); // won: stage 7 shows the valley's people
		// The win sets event 2 of map 1 to 4 and shows the first three figures of map 5.
		assertEquals(4, events()[1][2]);
		assertArrayEquals(new byte[] {0, 0, 0}, java.util.Arrays.copyOf(events()[5], 3));

		newGame();
		bossOfTheRock();
		// With hp at 1, the boss's blow ends the fight as a loss, state 4.
		Game.set(Game.player(), "hp", 1);
		Game.press(5);
		Game.press(5);
		Game.steps(20);
		assertEquals(4, Game.state()); // lost: stage 7 ends the game
		Game.press(6);
		Game.step();
		assertEquals(13, Game.state());
	}

	@Test
	public void shownAndHiddenFiguresSurviveAMapChangeAndASaveAndContinue() {
		show(0, 9, 160, 232);
		Game.talkTo(10);
		Game.readAll();
		// After the talk, figure 10 reads frame 4 and figure 7 frame 0, and both survive leaving
		// map 0 and coming back.
		assertEquals(4, figureFrame(10));
		assertEquals(0, figureFrame(7));
		Game.enter(1, 352, 64);
		Game.enter(0, 160, 232);
		assertEquals(4, figureFrame(10));
		assertEquals(0, figureFrame(2));
		assertTrue((Boolean) Game.call(Game.screen, "saveGame"));
		Game.newGame();
		// A new game puts figure 2 back to frame 4, so the 0 after continue can only come from the
		// save.
		assertEquals(4, figureFrame(2));
		Game.choose(1); // continue
		assertEquals(0, figureFrame(2));
		assertEquals(4, figureFrame(10));
	}

	@Test
	public void theEndingPagesReturnToTheTitle() {
		// Flag 32 at 2 and event 12 shown set up the last talk with figure 32.
		flags()[32] = 2;
		events()[3][12] = 0;
		show(3, 7, 192, 56);
		Game.talkTo(32);
		Game.readAll();
		assertEquals(15, Game.state());
		assertEquals(4, events()[3][12]); // the beggar left
		assertEquals(0, events()[3][13]); // the stele stands
		Game.press(2);
		// The ending pages move with the down key, from row 0 to row 1.
		assertEquals(1, Game.num(Game.screen, "cursorRow"));
		Game.press(6);
		Game.step();
		assertEquals(13, Game.state());
	}

	/**
	 * The constructor takes 7 and 7, and the lines are replaced afterwards; lineIndex is static on
	 * ScriptReader, so it is reset here and shared by every reader.
	 */
	private Object reader(String... lines) {
		Object r = Game.make("ScriptReader", 7, 7);
		Vector<StringBuffer> v = new Vector<>();
		for (String l : lines) {
			v.add(new StringBuffer(l));
		}
		Game.set(r, "lines", v);
		Game.set(Game.cls("ScriptReader"), "lineIndex", 0);
		return r;
	}

	@Test
	public void scriptsSplitLinesPageTextJumpByFlagEndAndPause() {
		Object r = Game.make("ScriptReader");
		assertEquals(2, ((Vector<?>) Game.call(r, "loadScript", 35)).size()); // a closing line break adds no line
		assertEquals("#1#6#少侠去林子要小心野猪# ", Game.call(r, "loadScript", 5).toString().replace("[", "").replace("]", ""));

		r = reader("#1#3#一二三四五六七八九十一二三四五六七八九十#", "#0#0#3#", "#-2#", "#4#2#", "#-1#");
		Game.call(r, "executeNext");
		// Twenty characters are split into chunks of seven: 7, 7 and 6.
		assertArrayEquals(new String[] {"一二三四五六七", "八九十一二三四", "五六七八九十"}, (String[]) Game.get(r, "textChunks"));
		assertEquals(2, Game.num(r, "pageCount"));
		flags()[7] = 1;
		Game.call(r, "executeNext"); // quest flag 1 picks line 3
		assertEquals(3, Game.num(Game.cls("ScriptReader"), "lineIndex"));
		flags()[7] = 0;
		Game.set(Game.cls("ScriptReader"), "lineIndex", 1);
		Game.call(r, "executeNext"); // quest flag 0 picks the first argument, line 0
		assertEquals(0, Game.num(Game.cls("ScriptReader"), "lineIndex"));
		Game.set(Game.cls("ScriptReader"), "lineIndex", 2);
		Game.call(r, "executeNext");
		// The pause line sets paused and still moves lineIndex on to the next line.
		assertTrue((Boolean) Game.get(r, "paused"));
		assertEquals(3, Game.num(Game.cls("ScriptReader"), "lineIndex"));
		Game.call(r, "executeNext");
		assertEquals(2, Game.num(r, "commandType"));
		Game.call(r, "executeNext");
		assertFalse((Boolean) Game.get(r, "running"));
	}
}
