/*
 * Drives the running game through Game's reflection helpers to check battles from the first key
 * press to the result. Each test starts a new game on map 0. meet then walks the player one step
 * into an encounter with scripted random rolls, and act confirms the command under the cursor.
 * Assertions read the screen's and player's fields directly. Expected values are written as the
 * arithmetic they come from, with Java integer division: 110 - 26 * 70 / 100 is 110 - 18 = 92.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** J7 random battles, J8 skills, J9 items, J10 a lost battle; the rules of experience, drops and levels. */
public class BattleTest {
	private static Class<?> screen;
	private Object p;

	@BeforeClass
	public static void boot() {
		Game.boot();
		screen = Game.cls("GameScreen");
	}

	@Before
	public void newGame() {
		Game.newGame();
		// Read again after every newGame, so each test works on the player of its own game.
		p = Game.player();
	}

	private Object[] enemies() {
		return (Object[]) Game.get(screen, "enemies");
	}

	/** Walks a step in the boars' wood of map 1 with these rolls after the encounter roll. */
	private void meet(Integer... rolls) {
		Game.enter(1, 48, 160);
		Game.press(1);
		// The step takes the first roll, 0, for the encounter, so meet's own rolls are put after
		// it. A 0 here meets enemies, while newGame's 99s meet none.
		Integer[] all = new Integer[rolls.length + 1];
		all[0] = 0;
		System.arraycopy(rolls, 0, all, 1, rolls.length);
		Game.rolls(all);
		Game.hold(1, 1);
		// State 6 is the battle. The other checks expect 1 back on the map, 4 after a loss and 13
		// at the title.
		assertEquals(6, Game.state());
	}

	/** Confirms the battle command under the cursor, then confirms the target, and lets the turn play. */
	private void act() {
		// The first fire picks the command and the second the target; the ten frames let the
		// player's strike and any enemy reply finish.
		Game.press(5);
		Game.press(5);
		Game.steps(10);
	}

	@Test
	public void aTwoEnemyFightSharesItsExperienceAndLevelsUpAtTheThreshold() {
		meet(0, 0, 1); // two enemies: an old boar and a young one
		assertEquals(0, Game.num(enemies()[0], "spriteType"));
		assertEquals(2, Game.num(enemies()[1], "spriteType"));
		Game.set(p, "damage", 200);
		Game.set(p, "exp", 10);
		act(); // the first falls, the second strikes back
		assertNull(enemies()[0]);
		assertEquals(5, Game.num(Game.screen, "menuState"));
		int health = Game.num(p, "hp");
		// With integer division, 26 * 70 / 100 is 18, so health is 92.
		assertEquals(110 - 26 * 70 / 100, health);
		Game.steps(10);
		assertEquals(0, Game.num(Game.screen, "menuState"));
		assertEquals(10, Game.num(p, "exp")); // nothing paid while one still stands
		act();
		assertEquals(1, Game.state());
		// 10 + 6 + 7 = 23 reaches levelTable[0] = 20; the test then expects exp 0 and full health.
		assertEquals(2, Game.num(p, "level")); // 10 + 6 + 7 reached 20
		assertEquals(0, Game.num(p, "exp"));
		assertEquals(Game.num(p, "maxHp"), Game.num(p, "hp"));
		assertTrue(Game.said("恭喜升级"));
	}

	@Test
	public void escapeSucceedsOnALowRollAndOtherwiseTheEnemyStrikes() {
		meet(99, 0);
		Game.set(screen, "menuIndex", 3);
		Game.rolls(51);
		Game.press(5);
		assertEquals(6, Game.state());
		// 22 * 70 / 100 = 15, so the failed escape at roll 51 leaves 95. At roll 50 the next
		// escape succeeds, and the player is back on the map with animFrame 0.
		assertEquals(110 - 22 * 70 / 100, Game.num(p, "hp"));
		Game.steps(10);
		Game.rolls(50);
		Game.press(5);
		assertEquals(1, Game.state());
		assertEquals(0, Game.num(p, "animFrame"));
	}

	@Test
	public void skillsCostInnerPowerStrikeBothEnemiesAndHeal() {
		meet(0, 0, 1);
		Game.set(screen, "menuIndex", 1);
		Game.set(p, "innerPower", 19);
		Game.press(5); // the skill list
		Game.press(2);
		Game.press(2);
		Game.press(5); // the sweep costs 20
		assertTrue(Game.said("内功不足"));
		assertEquals(2, Game.num(Game.screen, "menuState"));
		Game.set(p, "innerPower", 40);
		Game.press(5); // a sweep needs no target
		assertEquals(4, Game.num(Game.screen, "menuState"));
		// 26 * 12 / 10 = 31, so the sweep leaves the two enemies at 31 and 41.
		assertEquals(62 - 26 * 12 / 10, Game.num(enemies()[0], "hp"));
		assertEquals(72 - 26 * 12 / 10, Game.num(enemies()[1], "hp"));
		assertEquals(20, Game.num(p, "innerPower"));
		Game.steps(30); // the sweep, then both enemies' strikes
		Game.set(screen, "menuIndex", 1);
		Game.set(p, "hp", 5);
		Game.press(5);
		Game.press(5); // the heal, aimed at the player
		Game.press(5);
		assertEquals(Game.num(p, "maxHp"), Game.num(p, "hp"));
		assertEquals(5, Game.num(p, "innerPower"));
	}

	@Test
	public void itemsAreRefusedWhenNoneOrTooHighAndOtherwiseRestoreAndAreUsedUp() {
		Object bag = Game.get(p, "formulas");
		int[][] items = (int[][]) Game.get(bag, "secondary");
		for (int[] row : items) {
			for (int j = 0; j < row.length; j++) {
				// Masking keeps only each entry's low 8 bits and clears the bits above them.
				row[j] &= 0xFF; // no items at all
			}
		}
		meet(99, 0);
		Game.set(Game.screen, "enemyTurn", 1); // the last battle ended on the second enemy
		Game.set(screen, "menuIndex", 2);
		Game.press(5);
		assertTrue(Game.said("没有药品"));
		assertEquals(0, Game.num(Game.screen, "menuState"));
		Game.call(bag, "addToSlot", 0, 1, 1, false); // a pill of level 3
		Game.call(bag, "addToSlot", 0, 0, 2, false);
		Game.set(p, "hp", 40);
		Game.set(screen, "menuIndex", 2);
		Game.press(5);
		assertEquals(3, Game.num(Game.screen, "menuState"));
		Game.press(2);
		Game.press(5);
		assertTrue(Game.said("等级不足"));
		Game.press(1);
		Game.press(5);
		Game.steps(10);
		// 40 + 30 - 15 = 55: the first health item heals 30, then the enemy's strike takes 15.
		assertEquals(40 + 30 - 22 * 70 / 100, Game.num(p, "hp"));
		assertEquals(1, new ItemCounts(p).items(0, 0));
	}

	@Test
	public void aLostBattleEndsTheGameAndAKeyReturnsToTheTitle() {
		meet(99, 0);
		Game.set(p, "hp", 10);
		act();
		Game.steps(10);
		assertEquals(4, Game.state());
		Game.press(6);
		Game.step();
		assertEquals(13, Game.state());
	}

	@Test
	public void experienceFallsWithTheLevelGapAndStopsAtFifteen() {
		Object boar = Game.make("Enemy", 0, 100, 50); // level 0, exp 6
		// Rewards for levels 1 to 7 against a level-0 enemy worth 6 fall as the gap grows; at
		// level 15 the reward is 0.
		int[] expected = {6, 6, 4, 3, 2, 1, 1};
		for (int level = 1; level <= expected.length; level++) {
			Game.set(p, "level", level);
			assertEquals("level " + level, expected[level - 1], Game.call(Game.screen, "calcExpReward", boar));
		}
		Game.set(p, "level", 15);
		assertEquals(0, Game.call(Game.screen, "calcExpReward", boar));
	}

	@Test
	public void dropsFollowTheirWeights() {
		Object monkey = Game.make("Enemy", 6, 100, 50);
		ItemCounts bag = new ItemCounts(p);
		Game.rolls(9, 29); // equipment, then the first weight (30) of kind 6: an iron sword
		Game.call(Game.screen, "generateDrop", monkey);
		assertEquals(1, bag.equipment(0, 1));
		Game.rolls(9, 30); // the second weight: a leather cap
		Game.call(Game.screen, "generateDrop", monkey);
		assertEquals(1, bag.equipment(2, 1));
		Game.rolls(10, 69, 89, 39); // items: one drop of two, the first entry (40)
		Game.call(Game.screen, "generateDrop", monkey);
		assertEquals(10 + 2, bag.items(0, 0));
		Game.set(Game.screen, "encounterType", 1);
		Game.rolls(30, 50); // money at 90%, one enemy
		Game.call(Game.screen, "generateDrop", monkey);
		// 12 * 90 / 100 = 10 by integer division. The later roll of 60 adds no money, so the total
		// stays 10.
		assertEquals(12 * 90 / 100, Game.num(p, "money"));
		Game.rolls(60);
		Game.call(Game.screen, "generateDrop", monkey);
		assertEquals(12 * 90 / 100, Game.num(p, "money"));
	}
}
