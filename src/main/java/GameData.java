/**
 * The game's tables: clip rectangles, maps, figures, keys, menus and texts, equipment, items,
 * drops and levels. Everything is static; loadMap fills mapTiles with the map being played.
 */
public class GameData {
	/**
	 * Clip rectangles {x, y, width, height} inside the image each group is cut from. They are
	 * split into srcX, srcY, srcW and srcH below, the form the drawing code reads.
	 */
	private static final int[][] CLIPS = {
			// 0-11: player on the map, image slot 0
			{0, 0, 16, 24}, {16, 0, 16, 24}, {32, 0, 16, 24}, {48, 0, 16, 24}, {64, 0, 16, 24}, {80, 0, 16, 24},
			{0, 24, 16, 24}, {16, 24, 16, 24}, {32, 24, 16, 24}, {48, 24, 16, 24}, {64, 24, 16, 24}, {80, 24, 16, 24},
			// 12-19: figures, banks 0 to 2
			{0, 0, 16, 24}, {16, 0, 16, 24}, {32, 0, 16, 24}, {48, 0, 16, 24}, {0, 0, 16, 24}, {16, 0, 16, 24},
			{0, 0, 16, 24}, {16, 0, 16, 24},
			// 20-26: player in battle, slot 4
			{0, 0, 21, 29}, {21, 0, 21, 29}, {42, 0, 21, 29}, {63, 0, 21, 29}, {0, 29, 21, 29}, {21, 29, 21, 29},
			{42, 29, 21, 29},
			// 27-44: enemies (two frames side by side) and figures of banks 3, 4, 11, 12
			{0, 0, 16, 24}, {16, 0, 16, 24}, {0, 0, 15, 24}, {15, 0, 15, 24}, {30, 0, 15, 24}, {45, 0, 15, 24},
			{60, 0, 15, 24}, {75, 0, 15, 24}, {40, 0, 20, 20}, {60, 0, 20, 20}, {0, 0, 20, 20}, {20, 0, 20, 20},
			{0, 0, 17, 24}, {17, 0, 17, 24}, {34, 0, 17, 24}, {51, 0, 17, 24}, {68, 0, 17, 24}, {85, 0, 17, 24},
			// 45-55: map tiles 0-10, first tile sheet
			{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {0, 16, 16, 16}, {16, 16, 16, 16},
			{32, 16, 16, 16}, {48, 16, 16, 16}, {0, 32, 16, 16}, {16, 32, 16, 16}, {32, 32, 16, 16},
			// 56-72: map tiles 11-27, second tile sheet
			{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16},
			{0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16}, {48, 16, 16, 16}, {64, 16, 16, 16}, {80, 16, 16, 16},
			{0, 32, 16, 16}, {16, 32, 16, 16}, {32, 32, 16, 16}, {48, 32, 16, 16}, {64, 32, 16, 16},
			// 73-84: map tiles 28-39, third tile sheet
			{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16},
			{0, 32, 16, 16}, {16, 32, 16, 16}, {32, 32, 16, 16}, {0, 48, 16, 16}, {16, 48, 16, 16}, {32, 48, 16, 16},
			// 85-95: battle command icons 86-93, highlight 94, target cursor 95
			{0, 0, 16, 16}, {0, 25, 20, 20}, {20, 25, 20, 20}, {40, 25, 20, 20}, {60, 25, 20, 20}, {0, 45, 20, 20},
			{20, 45, 20, 20}, {40, 45, 20, 20}, {60, 45, 20, 20}, {80, 25, 20, 20}, {100, 25, 10, 9},
			// 96-109: panel pieces
			{0, 72, 16, 16}, {16, 72, 16, 16}, {32, 72, 16, 16}, {48, 72, 16, 16}, {64, 72, 16, 16}, {80, 72, 16, 16},
			{96, 72, 16, 16}, {0, 56, 16, 16}, {16, 56, 16, 16}, {32, 56, 16, 16}, {48, 56, 16, 16}, {64, 56, 16, 16},
			{80, 56, 16, 16}, {96, 56, 16, 16},
			// 110-132: battle effects, slot 5
			{0, 0, 24, 24}, {24, 0, 24, 24}, {48, 0, 24, 24}, {72, 0, 24, 24}, {96, 0, 24, 24}, {0, 24, 24, 24},
			{24, 24, 24, 24}, {48, 24, 24, 24}, {72, 24, 24, 24}, {96, 24, 24, 24}, {0, 48, 24, 24}, {24, 48, 24, 24},
			{48, 48, 24, 24}, {72, 48, 24, 24}, {96, 48, 24, 24}, {0, 72, 24, 24}, {24, 72, 24, 24}, {48, 72, 24, 24},
			{72, 72, 24, 24}, {96, 72, 24, 24}, {0, 96, 24, 24}, {24, 96, 24, 24}, {48, 96, 24, 24},
			// 133-144: figures of banks 5 to 10
			{0, 0, 16, 24}, {16, 0, 16, 24}, {32, 0, 16, 24}, {48, 0, 16, 24}, {0, 0, 14, 27}, {0, 0, 16, 32},
			{16, 0, 16, 32}, {0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {0, 0, 16, 32}, {0, 0, 16, 32},
	};

	/**
	 * Clip i is read as the four bytes at index i of srcX, srcY, srcW and srcH. For example, clip
	 * 95, the target cursor, gives 100, 25, 10 and 9. A byte holds at most 127, and every CLIPS
	 * value is 100 or less, so no value wraps negative. The arrays stay zero until the static
	 * block at the end of the class fills them, and that runs before any other class can read
	 * them.
	 */
	public static final byte[] srcX = new byte[CLIPS.length];
	public static final byte[] srcY = new byte[CLIPS.length];
	/**
	 * Sizes differ by group: 16 by 16 for map tiles, 24 by 24 for battle effects, 21 by 29 for the
	 * player in battle. Each clip's size has to be read from srcW and srcH by its index.
	 */
	public static final byte[] srcW = new byte[CLIPS.length];
	public static final byte[] srcH = new byte[CLIPS.length];

	/**
	 * Maps 0-5 are played and 6 is the title map, one string per row of tiles. '#' is a wall and
	 * 'H' a house, both drawn as a plain fill, '.' is ground, 'o' ground drawn mirrored, '=' road
	 * and 'w' water. Roads come from the second tile sheet and water from the third, so they appear
	 * only on maps that load that sheet (Images.mapLayers).
	 */
	private static final String[][] MAP_ROWS = {
			{ // map 0
				"########################",
				"#......................#",
				"#.HHH.......=......HHH.#",
				"#.HHH.......=......HHH.#",
				"#...........=..........#",
				"#...........=..........#",
				"#...........=..........#",
				"#======================#",
				"#...........=..........#",
				"#.HHH.......=......HHH.#",
				"#.HHH.......=......HHH.#",
				"#...........=..........#",
				"#...........=..........#",
				"#...........=..........#",
				"#...........=..........#",
				"#...........=..........#",
				"#...........=..........#",
				"#.HHH.......=......HHH.#",
				"#.HHH.......=......HHH.#",
				"#...........=..........#",
				"#...........=..........#",
				"#...........=..........#",
				"#...........=..........#",
				"########################",
			},
			{ // map 1
				"########################",
				"#......................#",
				"#......................#",
				"#.........##...........#",
				"#.........##...........#",
				"#......................#",
				"#...##............##...#",
				"#...##............##...#",
				"#......................#",
				"#......................#",
				"#.........o............#",
				"#.....##...............#",
				"#.....##.......##......#",
				"#..............##......#",
				"#......................#",
				"#......................#",
				"#...##.................#",
				"#...##........##.......#",
				"#.............##.......#",
				"#......................#",
				"#......................#",
				"#.........##...........#",
				"#.........##...........#",
				"########################",
			},
			{ // map 2
				"########################",
				"#......................#",
				"#......................#",
				"#....##.........##.....#",
				"#....##.........##.....#",
				"#......................#",
				"#..........##..........#",
				"#..........##..........#",
				"#......................#",
				"#..##..................#",
				"#..##...........##.....#",
				"#...............##.....#",
				"#......................#",
				"#......................#",
				"#.......##.............#",
				"#.......##.............#",
				"#..................##..#",
				"#..................##..#",
				"#......................#",
				"#....##................#",
				"#....##.......##.......#",
				"#.............##.......#",
				"#......................#",
				"########################",
			},
			{ // map 3
				"########################",
				"#......................#",
				"#.HHH.......=......HHH.#",
				"#.HHH.......=......HHH.#",
				"#...........=..........#",
				"#======================#",
				"#...........=..........#",
				"#.HHH.......=......HHH.#",
				"#.HHH.......=......HHH.#",
				"#...........=..........#",
				"#...........=..........#",
				"#...........=..........#",
				"#======================#",
				"#...........=..........#",
				"#.HHH.......=..........#",
				"#.HHH.......=..........#",
				"#...........=..........#",
				"#...........=.....######",
				"#...........=.....#...##",
				"#...........=.....#...##",
				"#...........=.....#...##",
				"#...........=.....######",
				"#...........=..........#",
				"########################",
			},
			{ // map 4
				"########################",
				"#......................#",
				"#......................#",
				"#...ww.........ww......#",
				"#...ww.........ww......#",
				"#......................#",
				"#.........www..........#",
				"#.........www..........#",
				"#......................#",
				"#..ww..................#",
				"#..ww...........ww.....#",
				"#...............ww.....#",
				"#......................#",
				"#......................#",
				"#.......ww.............#",
				"#.......ww.............#",
				"#..................ww..#",
				"#..................ww..#",
				"#......................#",
				"#....ww................#",
				"#....ww.......ww.......#",
				"#.............ww.......#",
				"#......................#",
				"########################",
			},
			{ // map 5
				"########################",
				"#......................#",
				"#......................#",
				"#..HHH............HHH..#",
				"#..HHH............HHH..#",
				"#......................#",
				"#......................#",
				"#.........====.........#",
				"#.........====.........#",
				"#......................#",
				"#......................#",
				"#......................#",
				"#......................#",
				"#......................#",
				"#..HHH.................#",
				"#..HHH.................#",
				"#......................#",
				"#......................#",
				"#...........=..........#",
				"#...........=..........#",
				"#...........=..........#",
				"#...........=..........#",
				"#...........=..........#",
				"########################",
			},
			{ // map 6
				"........",
				"........",
				"........",
				"........",
				"........",
				"........",
				"........",
				"........",
			},
	};

	/** Tile for each map character; cells of 0 or less block walking. */
	private static final String TILE_CHARS = "#.o=Hw";
	/**
	 * TILE_CELLS lines up with TILE_CHARS by position: '#' gives -99, '.' gives 1, 'o' 101, '='
	 * 12, 'H' -99 and 'w' -30. So walls, houses and water block, while ground and road can be
	 * walked. loadMap looks each character up with indexOf, so a character missing from TILE_CHARS
	 * yields -1 and makes TILE_CELLS[-1] throw ArrayIndexOutOfBoundsException.
	 */
	private static final byte[] TILE_CELLS = {-99, 1, 101, 12, -99, -30};

	/**
	 * Width and height of each map in tiles, by map id 0-6. They must equal the length of each row
	 * string and the number of rows in MAP_ROWS, because loadMap sizes mapTiles from their product
	 * and places a cell at row * width + col. Maps 0-5 give 24 × 24 = 576 cells and map 6 gives
	 * 64.
	 */
	public static final int[] mapWidths = {24, 24, 24, 24, 24, 24, 8};
	public static final int[] mapHeights = {24, 24, 24, 24, 24, 24, 8};

	/** The loaded map, row by row. */
	public static byte[] mapTiles;

	/** The camera keeps the player this far from the view's left and top edges, in pixels. */
	public static final int marginX = 64;
	/**
	 * Both margins are 64, half of the 128-pixel view (viewTilesW 8 tiles of 16 pixels each).
	 */
	public static final int marginY = 64;
	/** The 128 x 128 view in tiles. */
	public static final int viewTilesW = 8;
	/**
	 * Eight 16-pixel tiles make the 128-pixel view, so the 8 × 8 title map fills exactly one
	 * screen.
	 */
	public static final int viewTilesH = 8;

	/**
	 * mapId must be 0 to 6; any other value throws on the MAP_ROWS lookup. Each call allocates a
	 * new array, so a reference to the old mapTiles kept elsewhere still holds the previous map.
	 * Only mapTiles changes here; mapEvents and the figures are not touched.
	 */
	public static void loadMap(int mapId) {
		String[] rows = MAP_ROWS[mapId];
		// All cells sit row by row in one flat array of width × height bytes. A cell the row
		// strings did not reach would stay 0, and 0 blocks walking.
		mapTiles = new byte[mapWidths[mapId] * mapHeights[mapId]];
		for (int row = 0; row < rows.length; row++) {
			for (int col = 0; col < rows[row].length(); col++) {
				// Worked example: on map 0, row 7 is the road row. At col 1 the character '=' is
				// at index 3 of TILE_CHARS, so TILE_CELLS gives 12, and it lands at 7 * 24 + 1 =
				// 169. The column loop runs to the row string's own length while the index uses
				// mapWidths, so a row longer than its map's width would write into the next row.
				mapTiles[row * mapWidths[mapId] + col] = TILE_CELLS[TILE_CHARS.indexOf(rows[row].charAt(col))];
			}
		}
	}

	/**
	 * Per map and figure (as in SpriteTable): 0 when the figure is shown at the start of a game, 4
	 * when hidden. mapEvents holds the values of the game being played; quest stages change them
	 * and saves keep them.
	 */
	public static final byte[][] startEvents = {
			{0, 4, 4, 0, 0, 0, 4, 4, 4, 4, 0, 0, 0},
			{4, 4, 4, 0, 0, 0, 0, 0, 4},
			{0, 0},
			{4, 0, 0, 0, 0, 0, 4, 4, 4, 4, 0, 0, 4, 4},
			{0, 0},
			{4, 4, 4, 0, 0},
	};

	/** Collision height of each figure; SpriteTable.spriteBlocking holds the width. */
	public static final byte[][] spriteParams = {
			{24, 24, 24, 24, 24, 24, 27, 27, 27, 24, 32, 24, 24},
			{32, 24, 24, 32, 32, 32, 24, 24, 24},
			{32, 24},
			{24, 24, 24, 32, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24},
			{16, 16},
			{24, 24, 24, 24, 32},
	};
	/**
	 * The outer array has one row per map 0-5; the title map has no figures. Each row is null
	 * until the static block below copies startEvents into it.
	 */
	public static final byte[][] mapEvents = new byte[startEvents.length][];

	/** Name drawn above a figure, by its animId. */
	public static final String[] spriteLabels = {"独孤剑", "县令", "乞丐", "村长", "李伯", "王婶", "阿牛", "猴王", "猎户",
			"杂货商", "黑衣人", "白发老人", "书童", "地头蛇", "恶霸", "巨石", "樵夫", "镇民", "货郎", "更夫", "功德碑", "侍女",
			"路人", "路人", "路人", "往隐谷", "路人", "外乡人", "张大哥", "赵大娘", "小孩", "路口", "渔夫", "路口", "船家",
			"路口", "伤者"};

	/**
	 * Key codes of the emulator's keys and the action each gives: 1 up, 2 down, 3 left, 4 right, 5
	 * fire, 6 left soft key, 7 right soft key. The arrows and select have negative codes, and the
	 * number keys 2, 8, 4, 6 and 5 work as arrows and fire.
	 */
	public static final int[] keyCodes = {-1, 50, -2, 56, -3, 52, -4, 54, -5, 53, -6, -7};
	/**
	 * keyActions[i] is the action of keyCodes[i], and the pairs run arrow then number key. For
	 * example, index 2 maps -2 to action 2 (down), and index 3 maps 56 to action 2 as well. The
	 * soft keys -6 and -7 have no number-key twin. 50, 52, 53, 54 and 56 are the MIDP Canvas codes
	 * of the number keys 2, 4, 5, 6 and 8.
	 */
	public static final int[] keyActions = {1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 7};

	/**
	 * Index 0 starts a new game and index 3 exits; the tests pick these by setting menuIndex
	 * before pressing fire.
	 */
	public static final String[] mainMenuItems = {"新的游戏", "继续游戏", "游戏说明", "退出游戏"};
	/**
	 * Index 1 opens the skill list, 2 the items and 3 the escape; the battle tests set menuIndex
	 * to these values.
	 */
	public static final String[] battleMenuItems = {"攻击", "技能", "物品", "逃跑"};
	/**
	 * There are six entries, so from index 0 an up press wraps to index 5, Exit, which ExitTest
	 * relies on.
	 */
	public static final String[] systemMenuItems = {"返回游戏", "人物状态", "查看任务", "保存进度", "游戏说明", "退出游戏"};
	public static final String[] shopMenuItems = {"购买装备", "购买药品", "出售物品"};
	/**
	 * Same order as the five equipment kinds 0-4 used by equipNames, equipPrices, upgradeLevels
	 * and the stat tables.
	 */
	public static final String[] categoryNames = {"武器", "衣鞋", "头巾", "护腕", "佩饰"};

	/** Skills: 0 heals, 1 strikes one enemy, 2 strikes both, 3 raises the attack and strikes. */
	public static final String[] skillNames = {"疗伤", "破剑式", "横扫千军", "蓄力斩"};
	/**
	 * Inner power each skill needs and spends, by skill index. Worked example from the tests: with
	 * 19 inner power the sweep (20) is refused. With 40 it goes through and leaves 20, and a heal
	 * (15) then leaves 5.
	 */
	public static final byte[] skillCosts = {15, 10, 20, 12};
	/**
	 * Only the sweep, index 2, hits every enemy and skips target choice. In the tests its damage
	 * lands on both enemies at once.
	 */
	public static final boolean[] multiTargetSkills = {false, false, true, false};
	/**
	 * Two lines of text per skill, in the same skill order as skillNames.
	 */
	public static final String[][] detailTexts = {{"运功疗伤", "体力全满"}, {"全力一击", "伤害加三成"},
			{"剑气横扫", "击中全部敌人"}, {"蓄力出招", "攻击永久加十"}};

	/** The opening scroll. */
	public static final String[] creditLines = {"清水村外,", "群山环抱。", "少年独孤剑", "自幼随村长", "习得一身武艺。", "",
			"这一年,", "后山野猪成灾,", "村中怪事不断。", "", "一封血书,", "一段恩怨,", "将把他引入", "真正的江湖……", "",
			"右软键跳过"};
	/** The two ending pages. */
	public static final String[][] helpLines = {{"临安重归太平,", "血书之仇已报。", "独孤剑的名字", "传遍了江湖。", "", "按下键翻页"},
			{"全剧终", "", "感谢游玩", "", "按左软键", "返回标题"}};
	/** The nine pages of the game's instructions. */
	public static final String[][] menuTexts = {
			{"按键", "方向键或2468:移动", "5或中键:确定", "左软键:确定/菜单", "右软键:返回", "上下键翻页"},
			{"行走", "按方向键先转身", "再按一次前进", "走到人物面前", "就会和他说话", "按任意键翻页"},
			{"战斗", "野外会遇到敌人", "攻击:选择目标", "技能:消耗内力", "物品:使用药品", "逃跑:未必成功"},
			{"技能", "疗伤:体力全满", "破剑式:重击一人", "横扫千军:击中全部", "蓄力斩:攻击加十"},
			{"人物状态", "属:属性两页", "装:更换装备", "道:使用药品", "技:查看技能", "左右键换页"},
			{"商店", "购买装备和药品", "出售物品", "只得四分之一价"},
			{"任务", "村民会托你办事", "完成后回去复命", "可得奖励", "菜单中查看任务"},
			{"存档", "菜单中保存进度", "主菜单选", "继续游戏读档"},
			{"说明", "画面均为占位图", "按右软键返回"}};
	/** The story card of each map, shown on entering it. */
	public static final String[] storyLines = {"清水村", "落叶林", "断魂山", "临安镇", "黑沼泽", "隐谷"};
	/** What the kill tasks 0, 2 and 3 collect. */
	public static final String[] itemNames = {"猪牙", "玉杯碎片", "腰牌"};
	/**
	 * Indexed by enemy kind 0-16, the same kinds that index the 17 rows of each drop table. Kinds
	 * 0 and 2 are the two boars met on map 1.
	 */
	public static final String[] enemyNames = {"老野猪", "灰狼", "小野猪", "毒蛇", "蝙蝠", "水蛭精", "邪灵猴", "山魈", "山贼",
			"土匪头", "黑熊", "豹子", "地头蛇", "恶丐", "猴王", "黑衣人", "蛇二爷"};

	/** Equipment, five kinds of three pieces. */
	public static final String[][] equipNames = {{"木剑", "铁剑", "玄铁剑"}, {"草鞋", "布鞋", "缎袍"},
			{"布巾", "皮帽", "铁盔"}, {"布护腕", "皮护腕", "铁护腕"}, {"木珠", "玉佩", "金锁"}};
	/**
	 * Shown to the player only. The numbers in these strings are separate from primaryStats and
	 * secondaryStats, so a change to a bonus must be made in both places. Worked check: kind 0
	 * piece 1 reads attack +10 and strength +1, matching primaryStats[0][1] = {10, 1}.
	 */
	public static final String[][] equipDescs = {{"攻击+6", "攻击+10 力量+1", "攻击+22 力量+3"},
			{"防御+2 体质+3", "防御+5 体质+4 力量+1", "防御+10 体质+6 力量+2"}, {"防御+2 体质+1", "防御+5 体质+2", "防御+9 体质+4"},
			{"防御+2 闪避+1", "防御+4 闪避+2", "防御+7 闪避+4"}, {"防御+1 内功+2", "防御+3 内功+4", "防御+5 内功+8"}};
	/**
	 * Price of each piece as [kind][piece]; for example, piece 2 of kind 0 costs 600.
	 */
	public static final int[][] equipPrices = {{40, 200, 600}, {20, 80, 300}, {30, 120, 400}, {30, 120, 400}, {50, 250, 700}};
	/** Level needed to wear each piece. */
	public static final byte[][] upgradeLevels = {{1, 4, 9}, {1, 3, 7}, {1, 4, 8}, {1, 4, 8}, {2, 6, 10}};
	/**
	 * Bonuses of each piece, read by Role.computeStats: a weapon's primary pair is {attack,
	 * strength}; kind 1's primary pair is {defence, constitution} and its secondary one adds
	 * strength; kind 2's secondary pair is {defence, constitution}; kind 3's primary second value
	 * adds dodge and its secondary first value defence; kind 4's secondary pair is {defence, inner
	 * power}. An empty slot reads kind 0, piece 0: the wooden sword's second value and all of
	 * secondaryStats[0] are 0, so an empty slot adds nothing.
	 */
	public static final byte[][][] primaryStats = {{{6, 0}, {10, 1}, {22, 3}}, {{2, 3}, {5, 4}, {10, 6}},
			{{1, 1}, {3, 2}, {6, 3}}, {{0, 1}, {0, 2}, {0, 4}}, {{1, 1}, {2, 2}, {4, 3}}};
	/**
	 * Row 0 is all zeros. An empty slot reads kind 0, piece 0, so this row being zero is what
	 * keeps an empty slot from adding a bonus.
	 */
	public static final byte[][][] secondaryStats = {{{0, 0}, {0, 0}, {0, 0}}, {{0, 0}, {0, 1}, {0, 2}},
			{{2, 1}, {5, 2}, {9, 4}}, {{2, 0}, {4, 0}, {7, 0}}, {{1, 2}, {3, 4}, {5, 8}}};

	/** Items: kind 0 restores health by 30, 60 and 90, kind 1 inner power by 20, 40 and 80. */
	public static final String[][] expendNames = {{"金创药", "大还丹", "九转丹"}, {"清心散", "养气丹", "回元丹"}};
	/**
	 * Text of each item as [kind][piece], matching the amounts given above expendNames.
	 */
	public static final String[][] expendDescs = {{"体力+30", "体力+60", "体力+90"}, {"内力+20", "内力+40", "内力+80"}};
	/**
	 * Both kinds cost 10, 30 and 70 by piece.
	 */
	public static final int[][] expendPrices = {{10, 30, 70}, {10, 30, 70}};
	/** Level needed to use each item. */
	public static final byte[][] requiredLevels = {{1, 3, 6}, {1, 3, 6}};

	/** What the shop sells, as {kind, piece}. */
	public static final int[][] equipShopItems = {{0, 1}, {1, 1}, {2, 0}, {2, 1}, {3, 0}, {3, 1}, {4, 0}, {4, 1}};
	/**
	 * Lists all six items, while equipShopItems lists only pieces 0 and 1 of each kind.
	 */
	public static final int[][] expendShopItems = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}};

	/**
	 * Drops of each enemy kind 0-16: weights out of 100 and the {kind, piece} each weight gives.
	 * Kinds 14 and 15 are bosses and always drop their first equipment entry.
	 */
	public static final int[][] equipDropWeights = {{40, 40, 20}, {40, 40, 20}, {40, 40, 20}, {40, 40, 20},
			{30, 35, 35}, {30, 35, 35}, {30, 35, 35}, {30, 35, 35}, {30, 35, 35}, {30, 35, 35}, {30, 30, 40},
			{30, 30, 40}, {30, 30, 40}, {30, 30, 40}, {100}, {100}, {100}};
	/**
	 * Parallel to equipDropWeights: entry j of a row is the kind given by weight j, equipIds gives
	 * the piece, and the three rows must be equally long. Worked example for enemy kind 6 (weights
	 * {30, 35, 35}, kinds {0, 2, 3}, pieces {1, 1, 1}): in BattleTest a roll of 29 falls in the
	 * first 30 and gives kind 0 piece 1. A roll of 30 falls in the second band and gives kind 2
	 * piece 1.
	 */
	public static final int[][] equipKinds = {{2, 3, 4}, {2, 3, 4}, {2, 3, 4}, {2, 3, 4}, {0, 2, 3}, {0, 2, 3},
			{0, 2, 3}, {0, 2, 3}, {0, 2, 3}, {0, 2, 3}, {1, 4, 0}, {1, 4, 0}, {1, 4, 0}, {1, 4, 0}, {4}, {0}, {2}};
	/**
	 * Boss rows have one entry. Kind 14's row pairs weight 100 with kind 4 and piece 2, so its
	 * equipment drop is always piece 2 of kind 4.
	 */
	public static final int[][] equipIds = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {1, 1, 1}, {1, 1, 1},
			{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 2}, {1, 1, 2}, {1, 1, 2}, {1, 1, 2}, {2}, {1}, {2}};
	/**
	 * Every row sums to 100 (60+40, 40+30+30, 30+30+20+20, 50+50), as every equipDropWeights row
	 * does.
	 */
	public static final int[][] expendDropWeights = {{60, 40}, {60, 40}, {60, 40}, {60, 40}, {40, 30, 30},
			{40, 30, 30}, {40, 30, 30}, {40, 30, 30}, {40, 30, 30}, {40, 30, 30}, {30, 30, 20, 20}, {30, 30, 20, 20},
			{30, 30, 20, 20}, {30, 30, 20, 20}, {50, 50}, {50, 50}, {50, 50}};
	/**
	 * Item kind given by each weight: 0 restores health, 1 inner power. Each row is as long as its
	 * weight row.
	 */
	public static final int[][] expendKinds = {{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1},
			{0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1, 1}, {0, 0, 1, 1}, {0, 0, 1, 1}, {0, 0, 1, 1}, {0, 1}, {0, 1},
			{0, 1}};
	/**
	 * Worked example: kinds 4-9 use weights {40, 30, 30}, kinds {0, 0, 1} and ids {0, 1, 1}.
	 * BattleTest's roll of 39 falls in the first 40 and gives kind 0 id 0, the smallest health
	 * item.
	 */
	public static final int[][] expendIds = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 1, 1}, {0, 1, 1}, {0, 1, 1},
			{0, 1, 1}, {0, 1, 1}, {0, 1, 1}, {1, 2, 1, 2}, {1, 2, 1, 2}, {1, 2, 1, 2}, {1, 2, 1, 2}, {2, 2}, {2, 2},
			{2, 2}};

	/** Experience needed to leave each level, from level 1. */
	public static final int[] levelTable = {20, 45, 75, 110, 150, 200, 260, 330, 410, 500, 600, 720, 850, 1000, 1200,
			1400};

	static {
		// Splits each {x, y, width, height} row into the four arrays. The byte casts keep every
		// value because all are below 128.
		for (int i = 0; i < CLIPS.length; i++) {
			srcX[i] = (byte) CLIPS[i][0];
			srcY[i] = (byte) CLIPS[i][1];
			srcW[i] = (byte) CLIPS[i][2];
			srcH[i] = (byte) CLIPS[i][3];
		}
		// Each row gets its own new array, so writes to mapEvents during play never change
		// startEvents.
		for (int i = 0; i < startEvents.length; i++) {
			mapEvents[i] = new byte[startEvents[i].length];
			System.arraycopy(startEvents[i], 0, mapEvents[i], 0, startEvents[i].length);
		}
	}
}
