/*
 * Plays the menus through the booted game: the system menu and its entries, the status tabs, the
 * task screen, saving and continuing across a restart, the list pages and the shop. The game boots
 * once, and every test then starts a new game and keeps its player in p. The helper system opens
 * the menu from the map and moves down to an entry before choosing it. States are read back as
 * numbers: 1 is the map, 8 the system menu, 9 status, 10 the equipment choice, 11 the task screen,
 * 12 the list pages, 13 the main menu and 7 the shop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** J11 system menu, J12 status, J13 task screen, J14 save and continue, J15 list pages, J16 shop. */
public class MenuTest {
	private Object p;

	@BeforeClass
	public static void boot() {
		Game.boot();
	}

	@Before
	public void newGame() {
		Game.newGame();
		p = Game.player();
	}

	/** Opens the system menu from the map and picks an entry. */
	private void system(int entry) {
		Game.press(6);
		// The menu must be open in state 8 before moving, or the entry counted below would be off.
		assertEquals(8, Game.state());
		// Each down press moves one entry: 0 resumes, 1 opens status, 2 the task screen, 3 saves
		// and 4 opens the list pages.
		for (int i = 0; i < entry; i++) {
			Game.press(2);
		}
		Game.press(5);
	}

	@Test
	public void theSystemMenuResumesAndOpensStatusTaskSaveAndList() {
		system(0);
		assertEquals(1, Game.state());
		// The menu is opened once more so the next press shows that back leads straight to the
		// map.
		Game.press(6);
		Game.press(7); // back to the map
		assertEquals(1, Game.state());
		system(1);
		assertEquals(9, Game.state());
		Game.press(7);
		assertEquals(8, Game.state());
		// Returns to the map first, because system asserts state 8 after opening the menu again.
		Game.press(7);
		system(4);
		assertEquals(12, Game.state());
		Game.press(7);
		assertEquals(8, Game.state());
	}

	@Test
	public void statusShowsTwoAttributePagesChangesEquipmentUsesItemsAndListsSkills() {
		system(1);
		Game.press(2);
		assertEquals(1, Game.num(Game.cls("GameScreen"), "menuIndex")); // the second attribute page
		Game.press(4); // equipment tab
		ItemCounts bag = new ItemCounts(p);
		Object slots = Game.get(p, "formulas");
		// The arguments to addToSlot are kind, piece, amount and a flag; true puts the amount in
		// the primary (equipment) table, as the reads through ItemCounts show.
		Game.call(slots, "addToSlot", 0, 1, 1, true); // an iron sword, for level 4
		Game.call(slots, "addToSlot", 2, 0, 1, true); // a cloth headband; no headband is worn
		Game.press(5); // weapons
		assertEquals(10, Game.state());
		// At level 1 the choice is refused with a message; after level is set to 4, the same press
		// equips the sword.
		Game.press(5);
		assertTrue(Game.said("您的等级不足"));
		Game.set(p, "level", 4);
		Game.press(5);
		// getCount of a cell gives its piece number (RulesTest reads count 2 from primary[4][2]),
		// so 1 here is the iron sword.
		assertEquals(1, Game.call(slots, "getCount", ((int[]) Game.get(p, "worn"))[0]));
		// (4 + 9 + 1) * 2 + 10 = 38.
		assertEquals((4 + 9 + 1) * 2 + 10, Game.num(p, "damage")); // the sword's strength 1 and attack 10
		assertEquals(0, bag.equipment(0, 1));
		assertEquals(1, bag.equipment(0, 0)); // the wooden sword is back in the bag
		Game.press(7);
		Game.press(2);
		Game.press(2);
		Game.press(5); // headbands
		Game.press(5);
		assertEquals(0, bag.equipment(2, 0)); // worn, and not copied into the bag
		Game.press(7);
		Game.press(4); // items
		// With hp at 10, one use gives 40, a 30-point heal, and the first item's charge drops from
		// 10 to 9.
		Game.set(p, "hp", 10);
		Game.press(5);
		assertEquals(40, Game.num(p, "hp"));
		assertEquals(9, bag.items(0, 0));
		Game.press(4); // skills
		// subMenu 3 is the skills tab; pressing up from the first skill wraps to the fourth, index
		// 3.
		assertEquals(3, Game.num(Game.screen, "subMenu"));
		Game.press(1);
		assertEquals(3, Game.num(Game.cls("GameScreen"), "menuIndex")); // four skills, wrapping
	}

	@Test
	public void usingTheLastItemLeavesTheItemTab() {
		int[][] items = (int[][]) Game.get(Game.get(p, "formulas"), "secondary");
		// Masking with 0xFF keeps the id and count and clears the charge, and 1 << 8 then sets the
		// charge to 1; the second item below loses its whole charge.
		items[0][0] = items[0][0] & 0xFF | 1 << 8; // one health item, nothing else
		items[1][0] &= 0xFF;
		system(1);
		// Two left presses from the attribute tab go the other way round the four tabs: skills,
		// then items.
		Game.press(3);
		Game.press(3); // items
		Game.set(p, "hp", 10);
		Game.press(5);
		assertEquals(40, Game.num(p, "hp"));
		assertTrue(Game.said("没有药品"));
		assertEquals(1, Game.num(Game.screen, "subMenu"));
		Game.press(5); // no second use of the same item
		assertEquals(40, Game.num(p, "hp"));
	}

	@Test
	public void theTaskScreenNeedsATask() {
		system(2);
		// Without a task, the screen refuses with a message and the menu stays in state 8.
		assertTrue(Game.said("还没有任务呢"));
		assertEquals(8, Game.state());
		Game.press(7);
		Game.call(p, "giveTask", 0);
		system(2);
		assertEquals(11, Game.state());
		Game.press(7);
		assertEquals(8, Game.state());
	}

	@Test
	public void continueRestoresTheSavedGameAfterARestartAndSaysWhenThereIsNone() throws java.io.IOException {
		// The reversed walk deletes files before their folders, so the first continue after start
		// finds no save.
		java.nio.file.Path saves = java.nio.file.Paths.get(System.getProperty("user.home"), ".microemulator");
		if (java.nio.file.Files.exists(saves)) {
			try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(saves)) {
				files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		Game.start();
		Game.newGame();
		// Continue with no save shows a message and stays on the main menu, state 13.
		Game.choose(1);
		assertTrue(Game.said("还没存过档呢"));
		assertEquals(13, Game.state());

		Game.newGame();
		p = Game.player();
		// Every value set here differs from a new game's, so the checks after the restart can only
		// pass if they were saved and read back.
		Game.enter(3, 192, 56);
		Game.set(p, "level", 5);
		Game.set(p, "hp", 33);
		Game.set(p, "innerPower", 7);
		Game.set(p, "exp", 44);
		Game.set(p, "money", 1234);
		Game.call(p, "giveTask", 3);
		Game.set(p, "taskProgress", 6);
		Game.call(Game.get(p, "formulas"), "addToSlot", 4, 2, 5, true);
		((byte[]) Game.get(Game.cls("GameScreen"), "questFlags"))[23] = 1;
		((byte[][]) Game.get(Game.cls("GameData"), "mapEvents"))[3][6] = 0;
		system(3);
		assertTrue(Game.said("完成存档"));

		Game.start();
		Game.choose(1);
		p = Game.player();
		assertEquals(1, Game.state());
		assertEquals(3, Game.num(Game.cls("GameScreen"), "mapId"));
		// The order is x, y, level, hp, inner power, exp, money, task, task progress, then the
		// charge of equipment kind 4, piece 2.
		assertArrayEquals(new int[] {192, 56, 5, 33, 7, 44, 1234, 3, 6, 5}, new int[] {Game.num(p, "posX"), Game.num(p, "posY"),
				Game.num(p, "level"), Game.num(p, "hp"), Game.num(p, "innerPower"), Game.num(p, "exp"), Game.num(p, "money"),
				Game.num(p, "task"), Game.num(p, "taskProgress"), new ItemCounts(p).equipment(4, 2)});
		assertEquals(1, ((byte[]) Game.get(Game.cls("GameScreen"), "questFlags"))[23]);
		assertEquals(0, ((byte[][]) Game.get(Game.cls("GameData"), "mapEvents"))[3][6]);
	}

	@Test
	public void theListPagesOpenFromBothMenusAndReturn() {
		// From the main menu, entry 2 opens the list pages directly.
		Game.choose(2);
		assertEquals(12, Game.state());
		// Ten down presses stop at row 8 rather than wrapping, so the cursor stays on the last
		// page.
		for (int i = 0; i < 10; i++) {
			Game.press(2);
		}
		assertEquals(8, Game.num(Game.screen, "cursorRow")); // the last of nine pages
		Game.press(7);
		assertEquals(13, Game.state());
		Game.newGame();
		system(4);
		// Opened from the system menu, the pages start again at row 0.
		assertEquals(0, Game.num(Game.screen, "cursorRow"));
		Game.press(7);
		assertEquals(8, Game.state());
	}

	@Test
	public void theShopSellsForMoneyAndBuysBackAtAQuarter() {
		// Figure 14's dialog ends in the shop, state 7.
		Game.talkTo(14);
		Game.readAll();
		assertEquals(7, Game.state());
		ItemCounts bag = new ItemCounts(p);
		Game.press(5); // buy equipment: an iron sword first, for 200
		Game.press(6);
		assertTrue(Game.said("您的金钱不足"));
		Game.set(p, "money", 230);
		// 230 less 200 leaves 30.
		Game.press(6);
		assertEquals(1, bag.equipment(0, 1));
		assertEquals(30, Game.num(p, "money"));
		Game.press(7);
		Game.press(2);
		Game.press(5); // buy items: a healing salve for 10
		// 30 less 10 leaves 20, and the salve count goes from 10 to 11.
		Game.press(6);
		assertEquals(11, bag.items(0, 0));
		assertEquals(20, Game.num(p, "money"));
		Game.press(7);
		Game.press(2);
		Game.press(2);
		Game.press(5); // sell: the sword first, at a quarter of 200
		// 20 + 200 / 4 = 70.
		Game.press(6);
		assertEquals(0, bag.equipment(0, 1));
		assertEquals(70, Game.num(p, "money"));
		Game.press(2); // a salve at a quarter of 10, rounded down
		Game.press(6);
		// 10 / 4 is 2 in integer division, so 70 + 2 = 72.
		assertEquals(72, Game.num(p, "money"));
		// Clears the charge of every secondary cell but keeps its id and count, so no item is left
		// when the tab is chosen again.
		int[][] items = (int[][]) Game.get(Game.get(p, "formulas"), "secondary");
		for (int[] row : items) {
			for (int j = 0; j < row.length; j++) {
				row[j] &= 0xFF;
			}
		}
		Game.press(7);
		Game.press(1);
		Game.press(5);
		assertTrue(Game.said("您没有物品"));
		Game.press(7);
		// Backing out of the shop returns to the map, not to the dialog.
		assertEquals(1, Game.state());
	}
}
