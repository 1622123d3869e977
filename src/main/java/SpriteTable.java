/**
 * The figures of maps 0-5, by map and index, as GameScreen.rebuildSprites reads them. Their
 * heights and whether each starts shown or hidden are in GameData (spriteParams, mapEvents), at
 * the same map and index; handleQuestStage names figures by that map and index.
 */
public class SpriteTable {
	// Type of each figure: it names the script the figure starts and the figure in show/hideSprite.
	int[][] spriteType = {
			{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 37, 42},
			{11, 12, 13, 38, 39, 46, 15, 16, 40},
			{41, 28},
			{23, 43, 44, 20, 21, 22, 31, 32, 33, 34, 25, 27, 61, 62},
			{45, 36},
			{17, 18, 19, 35, 24},
	};
	// Figures on each of maps 0-5, one per type listed above.
	int[] spriteCount = new int[spriteType.length];
	{
		// spriteCount is filled by this instance initializer, which runs after spriteType's field
		// initializer because it follows it in the source. Placed above spriteType, it would find
		// spriteType null and throw NullPointerException. Each count is its row's length: 13 for
		// map 0 and 2 for maps 2 and 4.
		for (int i = 0; i < spriteType.length; i++) {
			spriteCount[i] = spriteType[i].length;
		}
	}
	// Position in map pixels.
	int[][] spriteX = {
			{208, 96, 256, 64, 288, 128, 48, 96, 320, 240, 144, 192, 192},
			{352, 112, 80, 48, 352, 16, 320, 208, 176},
			{352, 320},
			{224, 192, 192, 144, 64, 256, 48, 80, 112, 144, 320, 64, 256, 320},
			{352, 304},
			{176, 144, 208, 176, 64},
	};
	/**
	 * Pairs with spriteX by map and index, so both rows must be as long as spriteType's. For
	 * example, map 2's two figures, types 41 and 28, stand at (352, 16) and (320, 200).
	 */
	int[][] spriteY = {
			{128, 176, 176, 96, 96, 304, 240, 240, 240, 304, 48, 16, 336},
			{160, 128, 128, 16, 336, 336, 112, 176, 256},
			{16, 200},
			{96, 16, 344, 48, 288, 160, 160, 160, 160, 160, 160, 320, 256, 296},
			{144, 112},
			{96, 112, 112, 344, 80},
	};
	// Collision width; GameData.spriteParams holds the height.
	byte[][] spriteBlocking = {
			{16, 16, 16, 16, 16, 16, 14, 14, 14, 16, 16, 16, 16},
			{16, 15, 16, 16, 16, 16, 16, 16, 16},
			{16, 15},
			{16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16},
			{16, 16},
			{16, 16, 16, 16, 16},
	};
	// Facing: 0 up, 1 down, 2 left, 3 right (drawn mirrored).
	byte[][] spriteDirection = {
			{1, 1, 1, 1, 1, 1, 1, 2, 3, 1, 1, 1, 1},
			{2, 1, 3, 1, 1, 1, 2, 1, 1},
			{1, 2},
			{1, 1, 1, 1, 1, 2, 3, 1, 2, 2, 1, 1, 1, 1},
			{1, 1},
			{1, 3, 2, 1, 1},
	};
	// animId: the frame drawn and the label above it.
	byte[][] spriteAnim = {
			{3, 4, 28, 5, 6, 30, 27, 27, 27, 29, 9, 31, 31},
			{36, 15, 10, 35, 35, 25, 8, 8, 7},
			{35, 16},
			{1, 31, 31, 9, 17, 17, 13, 14, 13, 13, 18, 19, 2, 20},
			{33, 32},
			{11, 12, 30, 31, 9},
	};
}
