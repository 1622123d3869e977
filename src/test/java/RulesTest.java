/*
 * Checks the rules directly on Role, Enemy and ItemSlots, with Sprite.random replaced by a Rolls
 * queue so every dodge and multiplier roll is fixed. The tables pair each roll with the hurt the
 * code must return, and they test both edges of each band. The last test boots the whole game,
 * writes distinct values into the player, the bag, the quest flags and the map events, saves,
 * starts a new game and loads again, then compares every value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the battles, the bag and the saves rest on. */
public class RulesTest {
	@Test
	public void thePlayersBlowIsDodgedOnLowRollsAndScaledByItsMultiplierBand() {
		Role role = new Role();
		Enemy boar = new Enemy((byte) 0, 100, 50);
		role.damage = 100;
		// Each row gives the dodge roll, then the multiplier roll if there is one, then the
		// expected hurt; the multiplier bands on damage 100 are 4 and below for 200, 5 to 54 for
		// 100, 55 to 74 for 90, 75 to 89 for 80, and 90 and up for 70.
		int[][] rollsAndHurt = {{1, 0}, {2, 4, 200}, {2, 5, 100}, {2, 54, 100}, {2, 55, 90}, {2, 74, 90}, {2, 75, 80}, {2, 89, 80},
				{2, 90, 70}, {2, 99, 70}};
		for (int[] c : rollsAndHurt) {
			// Rows of two entries queue 0 in place of the multiplier roll.
			Sprite.random = new Rolls(c[0], c.length > 2 ? c[1] : 0);
			assertEquals(c[c.length - 1], boar.countHurtEnemy(role, -1));
		}
		Sprite.random = new Rolls(0);
		// An argument of -1 asks for the rolled ordinary blow; a non-negative argument is the
		// skill damage itself.
		assertEquals(37, boar.countHurtEnemy(role, 37)); // a skill's damage stands even when dodged
		// Any other negative argument gives 0, as asserted here.
		assertEquals(0, boar.countHurtEnemy(role, -5));
	}

	@Test
	public void anEnemysBlowIsDodgedScaledAndHeldBackWhileIced() {
		Role role = new Role();
		Enemy boar = new Enemy((byte) 0, 100, 50); // attack 22
		// The same layout for the enemy's blow on the boar's 22: roll 1 doubles it to 44, 2 to 50
		// keep 22, and the higher bands give 19, 17 and 15, which are 22 times 0.9, 0.8 and 0.7
		// rounded down.
		int[][] rollsAndHurt = {{1, 0}, {2, 1, 44}, {2, 2, 22}, {2, 50, 22}, {2, 51, 19}, {2, 75, 19}, {2, 76, 17}, {2, 95, 17},
				{2, 96, 15}};
		for (int[] c : rollsAndHurt) {
			Sprite.random = new Rolls(c[0], c.length > 2 ? c[1] : 0);
			assertEquals(c[c.length - 1], role.countHurtRole(boar));
		}
		// setIced with 2 holds back two blows: both give 0 while frozen stays set, and the third
		// blow lands in full and clears frozen.
		boar.setIced((byte) 2);
		Sprite.random = new Rolls(2, 2);
		assertEquals(0, role.countHurtRole(boar));
		assertEquals(0, role.countHurtRole(boar));
		assertTrue(boar.frozen);
		assertEquals(22, role.countHurtRole(boar));
		assertFalse(boar.frozen);
	}

	@Test
	public void statsFollowTheLevelAndWhatIsWorn() {
		Role role = new Role(); // level 1, wooden sword and straw sandals
		assertArrayEquals(new int[] {26, 110, 57, 40, 1, 20},
				new int[] {role.damage, role.maxHp, role.defence, role.maxInnerPower, role.dodgeChance, role.nextLevelExp});
		ItemSlots bag = role.formulas;
		// A worn cell is a bag cell with its charge set to 1, built here from the bag's own
		// primary entries.
		role.worn[0] = bag.setCharge(bag.primary[0][2], 1); // black iron sword
		role.worn[3] = bag.setCharge(bag.primary[3][1], 1); // leather wristguards
		role.worn[4] = bag.setCharge(bag.primary[4][2], 1); // golden lock
		role.level = 3;
		// At level 3 the assertions expect damage (3 + 9 + 3) * 2 + 22 = 52, max hp 13 * 10 = 130,
		// defence 65 + 2 + 4 + 5 = 76, max inner power 18 * 5 = 90, and 75 exp to the next level.
		role.computeStats();
		assertEquals((3 + 9 + 3) * 2 + 22, role.damage);
		assertEquals((3 + 7 + 3) * 10, role.maxHp);
		assertEquals((3 + 7 + 3) * 5 + 2 + 4 + 5, role.defence);
		assertEquals((3 + 7 + 8) * 5, role.maxInnerPower);
		assertEquals(1 + 2, role.dodgeChance);
		assertEquals(75, role.nextLevelExp);
	}

	@Test
	public void bagCellsPackIdCountAndChargeAndClampTheCharge() {
		ItemSlots bag = new ItemSlots();
		// 0x523 holds charge 5 from bit 8 up, count 2 in the next hex digit and id 3 in the
		// lowest, matching the shifts used on the item table in MenuTest.
		assertEquals(0x523, bag.setCharge(bag.setCount(bag.setId(0, 3), 2), 5));
		assertEquals(2, bag.getCount(bag.primary[4][2]));
		assertEquals(4, bag.getId(bag.primary[4][2]));
		// 98 and then 5 do not add up to 103: the charge stops at MAX_COUNT, yet both calls still
		// return true.
		assertTrue(bag.addToSlot(1, 2, 98, false));
		assertTrue(bag.addToSlot(1, 2, 5, false));
		assertEquals(ItemSlots.MAX_COUNT, bag.getCharge(bag.secondary[1][2]));
		bag.consumeCharge(0, 1, true);
		assertEquals(0, bag.getCharge(bag.primary[0][1]));
		assertFalse(bag.addToSlot(0, 3, 1, true));
		bag.addToSlot(2, 1, 1, true);
		bag.addToSlot(0, 2, 1, true);
		// With -1, collectEquipped lists every charged equipment cell as kind and piece pairs,
		// kind 0 before kind 2, and sets equippedCount; with a kind number, it lists only that
		// kind.
		bag.collectEquipped(null, (byte) -1);
		assertEquals(2, bag.equippedCount);
		assertArrayEquals(new int[] {0, 2}, bag.equipped[0]);
		bag.collectEquipped(null, (byte) 2);
		assertEquals(1, bag.equippedCount);
		assertArrayEquals(new int[] {2, 1}, bag.equipped[0]);
	}

	@Test
	public void aSaveRestoresEveryFieldItWrites() {
		Game.boot();
		Game.newGame();
		Object p = Game.player();
		Class<?> screen = Game.cls("GameScreen");
		Game.enter(4, 352, 184);
		String[] fields = {"hpEffect", "powerEffect", "hpEffectBattles", "powerEffectBattles", "level", "hp", "innerPower", "exp", "money", "skillCount",
				"taskProgress"};
		Game.call(p, "giveTask", 2);
		for (int i = 0; i < fields.length; i++) {
			// The values run from 11 for hpEffect up to 21 for taskProgress, so a value that lands
			// in the wrong field fails its own check.
			Game.set(p, fields[i], 11 + i);
		}
		int[] worn = (int[]) Game.get(p, "worn");
		// A packed cell with charge 1, count 2 and id 1.
		worn[2] = 0x121;
		Object bag = Game.get(p, "formulas");
		Game.call(bag, "addToSlot", 3, 2, 7, true);
		Game.call(bag, "addToSlot", 1, 1, 4, false);
		byte[] flags = (byte[]) Game.get(screen, "questFlags");
		flags[61] = 2;
		byte[][] events = (byte[][]) Game.get(Game.cls("GameData"), "mapEvents");
		events[5][4] = 4;
		int[][] primary = ((int[][]) Game.get(bag, "primary")).clone();
		int[][] secondary = ((int[][]) Game.get(bag, "secondary")).clone();
		assertTrue((Boolean) Game.call(Game.screen, "saveGame"));

		Game.newGame();
		// mapId is reset to 0 so that the 4 read back can only come from loadGame.
		Game.set(screen, "mapId", 0);
		assertTrue((Boolean) Game.call(Game.screen, "loadGame"));
		assertEquals(4, Game.num(screen, "mapId"));
		// loadGame restores the saved position as startX and startY.
		assertEquals(352, Game.num(p, "startX"));
		assertEquals(184, Game.num(p, "startY"));
		assertEquals(2, Game.num(p, "task"));
		for (int i = 0; i < fields.length; i++) {
			assertEquals(fields[i], 11 + i, Game.num(p, fields[i]));
		}
		assertEquals(0x121, ((int[]) Game.get(p, "worn"))[2]);
		assertEquals(2, ((byte[]) Game.get(screen, "questFlags"))[61]);
		assertEquals(4, ((byte[][]) Game.get(Game.cls("GameData"), "mapEvents"))[5][4]);
		assertEquals(7, new ItemCounts(p).equipment(3, 2));
		assertArrayEquals(primary, (int[][]) Game.get(Game.get(p, "formulas"), "primary"));
		assertArrayEquals(secondary, (int[][]) Game.get(Game.get(p, "formulas"), "secondary"));
	}
}
