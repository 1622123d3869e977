/*
 * Runs a tile-based role-playing game on a fixed 128 by 128 canvas. A thread in run calls
 * updateState for input and tickGame for timed logic about every 100 ms, and paint draws whatever
 * gameState selects. Key events only record lastAction and keyHeld; each state's handler reads
 * them, and tickGame clears them at the end of most ticks. Walking can start random battles whose
 * turns step through menuState, while map events load ScriptReader scripts whose commands open
 * dialog, story screens, quest stages or scripted battles. Progress lives in the static
 * questFlags, GameData.mapEvents and player fields, which saveGame and loadGame write to and read
 * from one RMS record in a fixed order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A single instance, made by getInstance, is both the canvas and the Runnable of the game thread.
 * Much of the shared state is static, such as player, enemies, the camera and the message queue,
 * so it can be reached without the instance.
 */
public class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Raw key code of the last press, or -100 for none; -100 is put back each time pending input
	 * is cleared.
	 */
	private int lastKey;
	/**
	 * Game action mapped from the last key through GameData.keyCodes and keyActions, or -50 when
	 * no action is pending. Actions 1 to 4 are the four directions; 5 and 6 select, and 7 mostly
	 * leaves a screen.
	 */
	private int lastAction;
	/**
	 * True between keyPressed and keyReleased. A held key keeps a walk going even after lastAction
	 * has been cleared.
	 */
	public static boolean keyHeld;

	/**
	 * Loop flag for run; once it is false the loop ends and run calls exitGame.
	 */
	public boolean running;
	
	/**
	 * While false, run skips updateState and tickGame but still sleeps, so the game is paused
	 * without ending the thread.
	 */
	public static boolean active;

	private static final byte frameDelayMs = 100;
	/**
	 * Selects the handler in updateState, tickGame and drawState: for example 1 is the map, 6 a
	 * battle, 7 the shop, 8 the system menu and 13 the main menu. State 3 has no handler, and in
	 * run it also skips timing.
	 */
	public byte gameState = 0;
	/**
	 * Battle sub-state: 0 command bar, 1 target choice, 2 skill list, 3 item list, 4 the player's
	 * action playing out, 5 the enemies' reply.
	 */
	public byte menuState = 0;
	/**
	 * Shop sub-screen: 0 the top menu, 1 buying equipment, 2 buying items, 3 selling.
	 */
	public byte shopState = 0;

	/**
	 * True until the first input reaches handleMainMenu. While it is true the menu list is hidden
	 * and a blinking prompt is drawn instead.
	 */
	private boolean firstEntry = true;

	/**
	 * Value returned by player.update on a walking tick. -1 and -100 mean there is no script to
	 * run; any other value is passed to ScriptReader.load as the event.
	 */
	private int eventResult = 0;
	/**
	 * Index into questFlags for the quest stage being run, and the script id given to
	 * ScriptReader.load. It is never assigned in this class.
	 */
	public static int questIndex;
	/**
	 * Script of the current event, or null when none is active. It is reused if present and
	 * dropped when the script ends, fails or a story transition finishes.
	 */
	public ScriptReader dialog;
	/**
	 * Story number from the last story command. drawStory shows storyLines[storyIndex - 1], and
	 * the transition then enters map storyIndex - 1.
	 */
	private byte storyIndex;
	private byte missionId;

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Set by updateState and tickGame; run repaints at once while it is true, and repaintNow
	 * clears it.
	 */
	public boolean repaintNeeded;

	/**
	 * Top-left of the view in map pixels. Tiles and sprites are drawn at their map position minus
	 * these values.
	 */
	public static int cameraX;
	public static int cameraY;

	public static Role player;

	private Midlet midlet;
	/**
	 * Off-screen picture of the visible map. drawBackground copies it each frame, so tiles are
	 * repainted only by drawMap or redrawMap, never per paint.
	 */
	private static Image frameImage;
	/**
	 * Scratch copy that redrawMap uses to shift the old map picture while only the new edge strip
	 * is repainted.
	 */
	private static Image mapImage;
	private static Graphics frameGraphics;
	private static Graphics mapGraphics;
	/**
	 * Every sprite of the current map, built by rebuildSprites from spriteTable and
	 * GameData.mapEvents.
	 */
	public static Vector sprites = new Vector();
	/**
	 * Sprites near the camera that are not hidden, sorted by posY ascending so drawWorld can paint
	 * them back to front.
	 */
	public static Vector visibleSprites = new Vector();
	public static byte mapId;
	/**
	 * Battle slots; a null slot is empty or defeated. Slot 0 may be empty while slot 1 is alive,
	 * so code that looks for foes walks all the slots.
	 */
	public static Enemy[] enemies = new Enemy[2];
	/**
	 * Ticks since start, raised once per tickGame; it drives title timing, blinking and the menu
	 * slide-in.
	 */
	public static int frameCount = 0;
	public byte transitionTimer;
	/**
	 * Ticks into the current battle action. tickGame ends an action at 10, and drawBattle chooses
	 * animation frames by it.
	 */
	public byte actionTimer;
	/**
	 * frameCount when the main menu first took input; drawVerticalList measures its slide-in from
	 * here.
	 */
	private int menuStartFrame = 0;
	private int endingTimer = 0;
	public byte cursorRow = 0;

	/**
	 * Ring of up to 6 pending messages; a null slot is free. showMessage fills slots, and
	 * drawMessage shows the slot at messageHead and then frees it.
	 */
	private static String[] messages = new String[6];
	private static int messageHead = 0;
	/**
	 * Raised by 3 on each drawMessage call; a message stays until it reaches 30, that is for 10
	 * paints.
	 */
	private int messageTimer = 0;

	/**
	 * Per-quest progress that handleQuestStage reads and writes, 0 to 3 for the multi-step quests.
	 * It is saved and loaded byte by byte.
	 */
	public static byte[] questFlags;

	/**
	 * Cursor of whichever menu is open. All menus share it, so each transition resets it.
	 */
	public static int menuIndex = 0;
	/**
	 * Tab of the status screen: 0 attributes, 1 equipment kinds, 2 items, 3 skills. The battle
	 * item list sets it to 2 so it can reuse drawStatusMenu.
	 */
	public int subMenu = 0;
	/**
	 * First row shown by the scrolling lists. drawItemList, drawGridList and the sell list all
	 * move it to keep menuIndex in view.
	 */
	public int listScroll = 0;
	/**
	 * State that action 7 on the list screen (state 12) goes back to: 13 from the main menu, 8
	 * from the system menu.
	 */
	public byte returnState = 0;

	/**
	 * Battle command chosen: 0 plain attack, 1 skill, 2 item. applyHit, playerAttack and
	 * drawBattle branch on it.
	 */
	public byte nextAction;
	/**
	 * Row chosen in the skill or the item list; which list it refers to depends on nextAction.
	 */
	public byte selectedIndex;
	/**
	 * Live enemies, counted by updateBattleCounts when a command is chosen and not recounted after
	 * a kill.
	 */
	public byte enemyCount;
	/**
	 * 1 for a single foe, 2 for a pair. generateDrop also multiplies money by it.
	 */
	public byte encounterType;
	/**
	 * Slot of the enemy the player targets, taken from menuIndex when the target is confirmed.
	 */
	public byte enemyTurn;
	/**
	 * 1 when the only live enemy is in slot 1, 0 when it is in slot 0. It is updated only while
	 * exactly one enemy is alive.
	 */
	public byte singleEnemyFlag;
	/**
	 * Range of target slots the cursor may cycle through, set by updateBattleCounts.
	 */
	public byte minChoice;
	public byte maxChoice;
	/**
	 * Experience gathered from kills during one battle, paid out and reset when the last foe
	 * falls.
	 */
	public int expBuffer;
	/**
	 * Damage of the last hit, kept for display: to the target during a player action, to the
	 * player during an enemy action.
	 */
	public int damageDealt;
	/**
	 * Damage to slot 1 from a multi-target skill used on two enemies; -1 otherwise.
	 */
	public int secondDamage;
	/**
	 * Slot of the enemy whose attack is being applied or shown in menuState 5.
	 */
	public byte activeEnemy;
	/**
	 * Task progress added per qualifying kill by addTaskProgress.
	 */
	public byte itemsPerKill = 1;
	/**
	 * True for battles started by a script. It blocks escape, and both win and loss return to the
	 * script.
	 */
	public boolean ambushFlag;

	/**
	 * Enemy kind that the script's battle command asks for; startBossBattle puts it in slot 0.
	 */
	public byte bossKind;

	private static GameScreen instance;

	static SpriteTable sharedTable = null;

	static {
		sharedTable = new SpriteTable();
	}

	/**
	 * Per-map sprite layout that rebuildSprites reads.
	 */
	SpriteTable spriteTable = new SpriteTable();

	/**
	 * Scrolls the map picture one step without repainting every tile. The old frameImage is copied
	 * into mapImage, the one tile row or column on the leading edge is drawn into frameImage, and
	 * the old copy is drawn back over it shifted 4 px, leaving only a 4 px strip of new tiles
	 * visible. Direction 0 refreshes the top row and shifts down, 1 the bottom row and shifts up,
	 * 2 the left column and shifts right, 3 the right column and shifts left.
	 */
	public static void redrawMap(byte direction) {
		// The copy has to come first: once new tiles are drawn into frameImage, the old picture is
		// gone.
		mapGraphics.drawImage(frameImage, 0, 0, 20);

		// Tile cell of the camera corner, as {row, column}.
		int[] tile = toTileCoords(cameraX, cameraY);

		switch (direction) {
		case 0:
			// Covers every column that touches the view. With cameraX 20 and width 128, j runs
			// from 1 to 9.
			for (int j = cameraX / 16; j < (cameraX + screenWidth + 16 - 1) / 16; j++) {
				try {
					// Code 99 is not a picture tile and is filled with a flat light color. The
					// sign of a tile code is dropped before drawing.
					if (Math.abs(GameData.mapTiles[tile[0] * GameData.mapWidths[mapId] + j]) == 99) {
						frameGraphics.setColor(230, 241, 255);
						// The x reduces to j * 16 - cameraX, so with cameraX 20 column 2 is drawn
						// at 12.
						frameGraphics.fillRect(tile[1] * 16 - cameraX + (j - tile[1]) * 16, tile[0] * 16 - cameraY, 16, 16);
					} else {
						int[] info = getTileInfo((byte) Math.abs(GameData.mapTiles[tile[0] * GameData.mapWidths[mapId] + j]));

						// The source rectangle is GameData entry 45 plus the tile index, with its
						// x mirrored by getTileInfo for flipped tiles.
						Images.drawFrame(info[1], frameGraphics, tile[1] * 16 - cameraX + (j - tile[1]) * 16,
								tile[0] * 16 - cameraY, info[3], GameData.srcY[45 + info[0]], GameData.srcW[45 + info[0]], GameData.srcH[45 + info[0]], 20, info[2]);
					}
				} catch (Exception e) {
					// Prints the camera and index values when a tile lookup throws; the loop then
					// goes on with the next column.
					System.out.println("this.m_nWorldX = " + cameraX);
					System.out.println("this.m_nWorldY = " + cameraY);
					System.out.println("rl[1] = " + tile[1]);
					System.out.println("rl[0] = " + tile[0]);
					System.out.println("j = " + j);
					System.out.println("Const.MAP_WIDTH = " + GameData.mapWidths);
					System.out.println("rl[0] *Const.MAP_WIDTH + j = " + (tile[0] * GameData.mapWidths[mapId] + j));
					System.out.println("Const.MAP_ID[rl[0] *Const.MAP_WIDTH + j] - 1 = " + (GameData.mapTiles[tile[0] * GameData.mapWidths[mapId] + j] - 1));
				}
			}
			// The old picture moved down 4 px; the top strip now shows the freshly drawn row.
			frameGraphics.drawImage(mapImage, 0, 4, 20);
			break;
		case 1:
			// Only the last row that reaches the bottom edge of the view, that is ceil((cameraY +
			// height) / 16) - 1.
			for (int i = (cameraY + screenHeight + 16 - 1) / 16 - 1; i < (cameraY + screenHeight + 16 - 1) / 16; i++) {
				for (int j = cameraX / 16; j < (cameraX + screenWidth + 16 - 1) / 16; j++) {
					if (Math.abs(GameData.mapTiles[i * GameData.mapWidths[mapId] + j]) == 99) {
						frameGraphics.setColor(230, 241, 255);
						frameGraphics.fillRect(tile[1] * 16 - cameraX + (j - tile[1]) * 16, tile[0] * 16 - cameraY + (i - tile[0]) * 16, 16, 16);
					} else {
						int[] info = getTileInfo((byte) Math.abs(GameData.mapTiles[i * GameData.mapWidths[mapId] + j]));

						Images.drawFrame(info[1], frameGraphics, tile[1] * 16 - cameraX + (j - tile[1]) * 16,
								tile[0] * 16 - cameraY + (i - tile[0]) * 16, info[3], GameData.srcY[45 + info[0]], GameData.srcW[45 + info[0]], GameData.srcH[45 + info[0]], 20, info[2]);
					}
				}
			}
			// The old picture moved up 4 px, uncovering the bottom strip.
			frameGraphics.drawImage(mapImage, 0, -4, 20);
			break;
		case 2:
			for (int i = cameraY / 16; i < (cameraY + screenHeight + 16 - 1) / 16; i++) {
				try {
					if (Math.abs(GameData.mapTiles[i * GameData.mapWidths[mapId] + tile[1]]) == 99) {
						frameGraphics.setColor(230, 241, 255);
						frameGraphics.fillRect(tile[1] * 16 - cameraX, tile[0] * 16 - cameraY + (i - tile[0]) * 16, 16, 16);
					} else {
						int[] info = getTileInfo((byte) Math.abs(GameData.mapTiles[i * GameData.mapWidths[mapId] + tile[1]]));

						Images.drawFrame(info[1], frameGraphics, tile[1] * 16 - cameraX, tile[0] * 16 - cameraY + (i - tile[0]) * 16, info[3], GameData.srcY[45 + info[0]],
								GameData.srcW[45 + info[0]], GameData.srcH[45 + info[0]], 20, info[2]);
					}
				} catch (Exception e) {
					System.out.println("this.m_nWorldX = " + cameraX);
					System.out.println("this.m_nWorldY = " + cameraY);
					System.out.println("rl[1] = " + tile[1]);
					System.out.println("rl[0] = " + tile[0]);
					System.out.println("i = " + i);
					System.out.println("i *Const.MAP_WIDTH + rl[1] = " + (i * GameData.mapWidths[mapId] + tile[1]));
					System.out.println("Const.MAP_ID[i *Const.MAP_WIDTH + rl[1]] - 1 = " + (GameData.mapTiles[i * GameData.mapWidths[mapId] + tile[1]] - 1));
					System.out.println("Const.MAP_WIDTH = " + GameData.mapWidths[mapId]);
				}
			}
			// The old picture moved right 4 px, uncovering the left strip.
			frameGraphics.drawImage(mapImage, 4, 0, 20);
			break;
		case 3:
			for (int i = cameraY / 16; i < (cameraY + screenHeight + 16 - 1) / 16; i++) {
				for (int j = (cameraX + screenWidth + 16 - 1) / 16 - 1; j < (cameraX + screenWidth + 16 - 1) / 16; j++) {
					if (Math.abs(GameData.mapTiles[i * GameData.mapWidths[mapId] + j]) == 99) {
						frameGraphics.setColor(230, 241, 255);
						frameGraphics.fillRect(tile[1] * 16 - cameraX + (j - tile[1]) * 16, tile[0] * 16 - cameraY + (i - tile[0]) * 16, 16, 16);
					} else {
						int[] info = getTileInfo((byte) Math.abs(GameData.mapTiles[i * GameData.mapWidths[mapId] + j]));

						Images.drawFrame(info[1], frameGraphics, tile[1] * 16 - cameraX + (j - tile[1]) * 16,
								tile[0] * 16 - cameraY + (i - tile[0]) * 16, info[3], GameData.srcY[45 + info[0]], GameData.srcW[45 + info[0]], GameData.srcH[45 + info[0]], 20, info[2]);
					}
				}
			}
			// The old picture moved left 4 px, uncovering the right strip.
			frameGraphics.drawImage(mapImage, -4, 0, 20);
			break;
		}
	}

	/**
	 * Decodes a tile code into info {tile index, image id, flip, source x}. Codes above 100 are
	 * the code minus 100 drawn mirrored, so 105 is tile 5 flipped. The index range chooses one of
	 * three tile sheets, and mapLayers gives the image id of that sheet on the current map.
	 */
	public static int[] getTileInfo(byte tileIndex) {
		int section = 0;
		int flip = 0;
		int[] info = new int[4];
		if (tileIndex > 100) {
			tileIndex -= 100;
			flip = Images.FLIP_HORIZONTAL;
		}
		// Ranges 0 to 10, 11 to 27 and 28 to 39 select sheets 0, 1 and 2; any other index stays on
		// sheet 0.
		if (tileIndex >= 0 && tileIndex <= 10) {
			section = 0;
		} else if (tileIndex >= 11 && tileIndex <= 27) {
			section = 1;
		} else if (tileIndex >= 28 && tileIndex <= 39) {
			section = 2;
		}

		// Sheet s has its width at frameWidths[s + 9], which is used only to mirror the source x.
		int imageIndex = section + 9;
		byte pic = Images.mapLayers[mapId][section];
		// A negative image id is only reported on the console; it is still returned.
		if (pic < 0) {
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println("pic id error!!!");
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println("tuSuId =" + tileIndex + "picId =" + pic);
		}

		int x = 0;
		// Mirroring measures the source rectangle from the right edge: sheet width 64, srcX 16 and
		// srcW 16 give x 32.
		if (flip > 0) {
			x = Images.frameWidths[imageIndex] - GameData.srcX[45 + tileIndex] - GameData.srcW[45 + tileIndex];
		} else {
			x = GameData.srcX[45 + tileIndex];
		}
		info[0] = tileIndex;
		info[1] = pic;
		info[2] = flip;
		info[3] = x;
		return info;
	}

	/**
	 * Turns a pixel point into a tile cell, row first: (40, 20) gives {1, 2}. Callers read [0] as
	 * the row and [1] as the column.
	 */
	public static int[] toTileCoords(int x, int y) {
		int ry = y / 16;
		int rx = x / 16;

		return new int[] { ry, rx };
	}

	/**
	 * Fixes the screen at 128 by 128 and builds the two off-screen images. -100 and -50 are the
	 * "no key" and "no action" values the rest of the class tests for.
	 */
	public GameScreen(Midlet midlet) {
		this.midlet = midlet;
		screenWidth = 128;
		screenHeight = 128;
		GameScreen.player = new Role(0, 0, (byte) 0, (byte) 3, (byte) 16, (byte) 24);
		frameImage = Image.createImage(screenWidth, screenHeight);
		frameGraphics = frameImage.getGraphics();
		mapImage = Image.createImage(screenWidth, screenHeight);
		mapGraphics = mapImage.getGraphics();

		lastKey = -100;
		lastAction = -50;
		GameScreen.mapId = 0;
		GameScreen.questFlags = new byte[62];
		gameState = 0;
	}
	
	/**
	 * Creates the one instance on first use; the midlet passed on later calls is ignored.
	 */
	public static GameScreen getInstance(Midlet midlet) {
		if (instance == null) {
			instance = new GameScreen(midlet);
		}
		return instance;
	}
	
	/**
	 * Loads the current mapId, places the camera, then paints the map and fills the sprites.
	 * loadMap must come before drawMap, which reads mapTiles, and the camera must be set before
	 * rebuildSprites, whose visibility test uses it.
	 */
	public void enterMap() {
		Images.clearAll(); 
		Images.loadGroup(mapId);
		player.resetFields();
		GameData.loadMap(mapId);
		// The camera keeps the player marginX from its left edge, clamped to the map. If marginX
		// were 64 on a 20-tile map (320 px), posX 300 is past 256, so cameraX becomes 320 - 128 =
		// 192.
		if (player.posX >= GameData.marginX && player.posX <= 16 * GameData.mapWidths[mapId] - GameData.marginX) {
			cameraX = player.posX - GameData.marginX;
		} else if (player.posX < GameData.marginX) {
			cameraX = 0;
		} else if (player.posX > 16 * GameData.mapWidths[mapId] - GameData.marginX) {
			cameraX = 16 * GameData.mapWidths[mapId] - screenWidth;
		}
		// The same clamping vertically, with marginY and mapHeights.
		if (player.posY <= 16 * GameData.mapHeights[mapId] - GameData.marginY && player.posY >= GameData.marginY) {
			cameraY = player.posY - GameData.marginY;
		} else if (player.posY < GameData.marginY) {
			cameraY = 0;
		} else if (player.posY > 16 * GameData.mapHeights[mapId] - GameData.marginY) {
			cameraY = GameData.mapHeights[mapId] * 16 - screenHeight;
		}
		drawMap();
		rebuildSprites();
		// Callers may overwrite this state afterwards, as handleMainMenu does with 14.
		gameState = 1;
	}

	/**
	 * Repaints every tile in view into frameImage; redrawMap is the cheaper path for one-step
	 * scrolls. The roleCoord terms cancel, so each tile lands at j * 16 - cameraX, i * 16 -
	 * cameraY.
	 */
	public void drawMap() {
		frameGraphics.setColor(0, 0, 0);
		frameGraphics.drawRect(0, 0, screenWidth, screenHeight);

		int[] roleCoord = player.toTileCoords(cameraX, cameraY);

		for (int i = cameraY / 16; i < (cameraY + screenHeight + 16 - 1) / 16; i++) {
			for (int j = cameraX / 16; j < (cameraX + screenWidth + 16 - 1) / 16; j++) {
				if (Math.abs(GameData.mapTiles[i * GameData.mapWidths[mapId] + j]) == 99) {
					frameGraphics.setColor(230, 241, 255);
					frameGraphics.fillRect(roleCoord[1] * 16 - cameraX + (j - roleCoord[1]) * 16, roleCoord[0] * 16 - cameraY + (i - roleCoord[0]) * 16, 16, 16);
				} else {
					int[] info = getTileInfo((byte) Math.abs(GameData.mapTiles[i * GameData.mapWidths[mapId] + j]));

					Images.drawFrame(info[1], frameGraphics, roleCoord[1] * 16 - cameraX + (j - roleCoord[1]) * 16,
							roleCoord[0] * 16 - cameraY + (i - roleCoord[0]) * 16, info[3], GameData.srcY[45 + info[0]], GameData.srcW[45 + info[0]],
							GameData.srcH[45 + info[0]], 20, info[2]);
				}
			}
		}
	}

	/**
	 * isLoad restores the saved record. Otherwise quest flags are cleared and the player is reset.
	 * Either way the call ends in enterMap, which sets gameState to 1.
	 */
	public void startGame(boolean isLoad) {
		if (isLoad) {
			loadGame();
			player.computeStats();
		} else {
			GameScreen.mapId = 0;

			for (byte i = 0; i < GameScreen.questFlags.length; i++) {
				GameScreen.questFlags[i] = 0;
			}

			// mapEvents holds the state of each map sprite (hideSprite writes 4, showSprite 0);
			// copying startEvents back resets every sprite for a new game.
			for (byte i = 0; i < GameData.mapEvents.length; i++) {
				System.arraycopy(GameData.startEvents[i], 0, GameData.mapEvents[i], 0, GameData.mapEvents[i].length);
			}

			player.init();
		}
		
		enterMap();
	}

	public void exitGame() {
		running = false;
		GameScreen.player = null;
		Display.getDisplay(midlet).setCurrent(null);
		midlet.notifyDestroyed();
	}

	/**
	 * serviceRepaints blocks until paint has run, so the frame is drawn before run measures its
	 * time and sleeps.
	 */
	public void repaintNow() {
		repaint();
		serviceRepaints();
		repaintNeeded = false;
	}

	/**
	 * Any exception while drawing is swallowed, so a failed frame does not stop the loop.
	 */
	protected void paint(Graphics g) {
		try {
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			drawState(g);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on the UI thread and only records input; the game thread reads it on its next tick. A
	 * key that is not in keyCodes still sets keyHeld but leaves lastAction as it was.
	 */
	protected void keyPressed(int keyCode) {
		lastKey = keyCode;
		keyHeld = true;

		// The loop does not stop at a match, so if a key code is listed twice the last entry wins.
		for (int k = 0; k < GameData.keyCodes.length; k++) {
			if (GameData.keyCodes[k] == keyCode) {
				lastAction = GameData.keyActions[k];
			}
		}
	}

	/**
	 * lastAction is left for tickGame to clear, so a short tap is still seen by the next
	 * updateState.
	 */
	protected void keyReleased(int keyCode) {
		keyHeld = false;
	}

	protected void keyRepeated(int keyCode) {
	}

	/**
	 * Frame loop with a 100 ms budget. Time spent in update, tick and repaint comes off the sleep,
	 * so 30 ms of work sleeps 70 ms and more than 100 ms does not sleep. In state 3 elapsed stays
	 * 0, so the thread only sleeps 100 ms per turn.
	 */
	public void run() {
		try {
			while (running) {
				int elapsed = 0;

				if (gameState != 3) {
					long start = System.currentTimeMillis();
					if (active) {
						updateState();
						tickGame();

						if (repaintNeeded) {
							repaintNow();
						}
					}
					elapsed = (int) (System.currentTimeMillis() - start);
				}

				if (elapsed < 100) {
					try {
						Thread.sleep(100 - elapsed);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when running goes false or an exception escapes the loop.
		exitGame();
	}

	/**
	 * Sends pending input to the handler of gameState. Nothing happens when no action is pending
	 * and no key is held, so most handlers see only fresh input.
	 */
	public void updateState() {
		if (lastAction == -50 && !keyHeld) {
			return;
		}

		switch (gameState) {
		case 0:
			showTitle();
			break;
		case 13:
			handleMainMenu();
			break;
		case 1:
			handleMapInput();
			break;
		case 6:
			handleBattleMenu();
			break;
		case 8:
			handleSystemMenu();
			break;
		case 5:
			idleState();
			break;
		case 11:
			handleTaskMenu();
			break;
		case 4:
			handleGameOver();
			break;
		case 15:
			handleHelp();
			break;
		case 14:
			handleStartMenu();
			break;
		case 12:
			handleListMenu();
			break;
		case 10:
			handleEquipChange();
			break;
		case 9:
			handleStatusMenu();
			break;
		case 7:
			handleShopMenu();
			break;
		}

		repaintNeeded = true;
	}

	/**
	 * Any input leaves the title early; tickGame does the same after 40 ticks. Both load map 6 and
	 * image group 7 for the main menu screen.
	 */
	public void showTitle() {
		if (lastAction != -50 || keyHeld) {
			cameraX = 0;
			cameraY= 0;
			mapId = 6;

			GameData.loadMap(mapId);
			Images.clearAll();
			Images.loadGroup(7);
			gameState = 13;
		}
	}

	/**
	 * In state 14, action 7 calls startGame(false) again, which sets up a new game once more, and
	 * goes to the map.
	 */
	public void handleStartMenu() {
		if (lastAction != -50 || keyHeld) {
			if (lastAction == 7) {
				startGame(false);
				gameState = 1;
			}
		}
	}
	
	/**
	 * The first input only records menuStartFrame and reveals the menu, so the key that dismissed
	 * the prompt cannot also pick an entry.
	 */
	public void handleMainMenu() {
		if (firstEntry) {
			firstEntry = false;
			menuStartFrame = frameCount;
		} else {
			switch (lastAction) {
			case 1:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = GameData.mainMenuItems.length - 1;
				}
				break;
			case 2:
				menuIndex++;
				if (menuIndex > GameData.mainMenuItems.length - 1) {
					menuIndex = 0;
				}
				break;
			case 5:
			case 6:
				switch (menuIndex) {
				case 0:
					// startGame ends in state 1 through enterMap; 14 is set over it so the
					// scrolling text of state 14 plays before the map.
					startGame(false);
					gameState = 14;
					break;
				case 1:
					// loadGame runs here only to test for a save; startGame(true) reads the record
					// again.
					if (!loadGame()) {
						showMessage("还没存过档呢");
					} else {
						startGame(true);

						gameState = 1;
					}
					break;
				case 2:
					// returnState makes action 7 on the list screen come back to this menu.
					returnState = 13;
					cursorRow = 0;
					gameState = 12;
					break;
				case 3:
					midlet.destroyApp(true);
					break;
				}
				break;
			case 7:
				midlet.destroyApp(true);
				break;
			}
		}
	}

	/**
	 * Acts only while a key is held. player.animFrame decides what input means: 0 is free to move,
	 * 2 is a dialog box waiting for a key to turn the page.
	 */
	public void handleMapInput() {
		if (lastAction == -50 || !keyHeld) {
			return;
		}
		switch (player.animFrame) {
		case 0:
			// Actions 1 to 4 map to directions 0 to 3. tickGame keeps lastAction while the key
			// stays held, so holding a new direction turns the player on one tick and starts the
			// walk on the next.
			switch (lastAction) {
			case 1:
				// Pressing the direction already stored in player.direction starts walking (state 1).
				// Any other direction only updates choice, so the first press turns the player and
				// the second moves them.
				if (player.direction == 0) {
					player.animFrame = 1;
				} else {
					player.direction = 0;
				}
				break;
			case 2:
				if (player.direction == 1) {
					player.animFrame = 1;
				} else {
					player.direction = 1;
				}
				break;
			case 3:
				if (player.direction == 2) {
					player.animFrame = 1;
				} else {
					player.direction = 2;
				}
				break;
			case 4:
				if (player.direction == 3) {
					player.animFrame = 1;
				} else {
					player.direction = 3;
				}
				break;
			// Opens the system menu with the cursor on its first entry.
			case 6:
				menuIndex = 0;
				gameState = 8;
				break;
			}
			break;
		case 2:
			// Each press shows the next page of two lines; after the last page the script moves on
			// to its next command.
			dialog.textIndex++;
			if (dialog.textIndex == dialog.pageCount) {
				dialog.executeNext();
			}
			// Any command other than more text closes the box and passes the command to
			// handleEventResult.
			if (dialog.commandType != ScriptReader.TYPE_TEXT) {
				player.animFrame = 0;

				handleEventResult();
			}
			break;
		}
	}

	/**
	 * Input side of a battle, by menuState. Choosing a command prepares the targets or a list;
	 * confirming a target or an item sets menuState 4 and applies the hit at once, and tickGame
	 * then plays the action out over 10 ticks.
	 */
	public void handleBattleMenu() {
		switch (menuState) {
		case 0:
			switch (lastAction) {
			case 1:
			case 3:
				// Up and left both move back through the commands, wrapping at the ends.
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = GameData.battleMenuItems.length - 1;
				}
				break;
			case 2:
			case 4:
				menuIndex++;
				if (menuIndex > GameData.battleMenuItems.length - 1) {
					menuIndex = 0;
				}
				break;
			case 5:
			case 6:
				switch (menuIndex) {
				case 0:
					// Plain attack: updateBattleCounts sets the cursor range to live slots before
					// the target choice.
					menuState = 1;
					nextAction = 0;
					updateBattleCounts();
					break;
				case 1:
					menuState = 2;
					nextAction = 1;
					menuIndex = 0;
					break;
				case 2:
					nextAction = 2;
					menuIndex = 0;
					// collectExpendable fills formulas.expended and expendedCount, which the item
					// list reads.
					player.formulas.collectExpendable(true);

					if (player.formulas.expendedCount > 0) {
						menuState = 3;
						menuIndex = 0;
						// subMenu 2 makes drawStatusMenu draw the item list inside the battle.
						subMenu = 2;
					} else {
						showMessage("没有药品");
						System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						System.out.println("hava no expendable!!");
						System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					}
					break;
				case 3:

					// (x >>> 1) clears the sign bit, so % 100 gives 0 to 99; values up to 50 are
					// 51 of 100, a 51% chance to escape. Script battles (ambushFlag) never allow
					// it.
					if ((player.random.nextInt() >>> 1) % 100 <= 50 && !ambushFlag) {
						// A successful escape steps these counters down the same way a won battle
						// does in checkBattleWin, clearing hpEffect or powerEffect when a counter
						// reaches 0.
						player.hpEffectBattles--;
						if (player.hpEffectBattles <= 0) {
							player.hpEffectBattles = 0;
							player.hpEffect = 0;
						}
						player.powerEffectBattles--;
						if (player.powerEffectBattles <= 0) {
							player.powerEffectBattles = 0;
							player.powerEffect = 0;
						}
						player.computeStats();
						gameState = 1;
						player.animFrame = 0;
					} else {
						// A failed escape hands the turn to the first live enemy.
						findFirstEnemy();
						menuState = 5;
						applyHit();
					}
					break;
				}
				break;
			}
			break;
		case 1:
			switch (lastAction) {
			case 1:
				menuIndex--;
				// The cursor wraps within minChoice and maxChoice, so only live slots are offered.
				if (menuIndex < minChoice) {
					menuIndex = maxChoice;
				}
				break;
			case 2:
				menuIndex++;
				if (menuIndex > maxChoice) {
					menuIndex = minChoice;
				}
				break;
			case 5:
			case 6:
				menuState = 4;
				// enemyTurn becomes the confirmed target; applyHit runs now and tickGame plays the
				// action.
				enemyTurn = (byte) menuIndex;
				menuIndex = 0;
				actionTimer = 0;
				applyHit();
				break;
			case 7:
				menuState = 0;
				break;
			}
			break;
		case 2:
			switch (lastAction) {
			case 1:
				menuIndex--;
				if (menuIndex < 0) {
					// player.skillCount is used as the number of skills in the list.
					menuIndex = player.skillCount - 1;
				}
				break;
			case 2:
				menuIndex++;
				if (menuIndex > player.skillCount - 1) {
					menuIndex = 0;
				}
				break;
			case 5:
			case 6:
				selectedIndex = (byte) menuIndex;
				System.out.println("m_nGameAction m_nextDoDetail is:" + selectedIndex);
				// The skill needs at least its cost in innerPower; playerAttack subtracts the cost
				// later.
				if (player.innerPower >= GameData.skillCosts[selectedIndex]) {
					// playerAttack needs the counts and target range even when the target screen
					// is skipped.
					updateBattleCounts();
					// Multi-target skills skip the target choice: the nested call with action 5
					// confirms the menuIndex that updateBattleCounts just set, and the real
					// lastAction is put back afterwards.
					if (GameData.multiTargetSkills[selectedIndex]) {
						menuState = 1;
						int savedAction = lastAction;
						lastAction = 5;
						handleBattleMenu();
						lastAction = savedAction;
					} else {
						menuState = 1;
					}
				} else {
					showMessage("内功不足");
					System.out.println(player.innerPower + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println("MP error!!!!");
					System.out.println(GameData.skillCosts[selectedIndex] + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}
				break;
			case 7:
				menuState = 0;
				break;
			}
			break;
		case 3:
			switch (lastAction) {
			case 1:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = player.formulas.expendedCount - 1;
				}
				System.out.println("ms_nMenuItemID" + menuIndex);
				break;
			case 2:
				menuIndex++;
				if (menuIndex > player.formulas.expendedCount - 1) {
					menuIndex = 0;
				}
				System.out.println("ms_nMenuItemID" + menuIndex);
				break;
			case 5:
			case 6:
				selectedIndex = (byte) menuIndex;
				System.out.println("choiceProp m_nextDoDetail is:" + selectedIndex);
				System.out.println("m_nextDo is:" + nextAction);
				// Item rows are {kind, id} pairs, and requiredLevels is looked up by that pair.
				if (player.level >= GameData.requiredLevels[player.formulas.expended[selectedIndex][0]][player.formulas.expended[selectedIndex][1]]) {
					// applyHit with nextAction 2 uses the item right away.
					menuState = 4;
					applyHit();
					menuIndex = 0;
					actionTimer = 0;
				} else {
					showMessage("等级不足");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println("level error!!!!");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}
				break;
			case 7:
				menuState = 0;
				break;
			}
			break;
		}
	}

	/**
	 * Menu opened from the map. Entries 0 and action 7 return to the map, 1 opens the status
	 * screen, 2 the task text, 3 saves, 4 opens the list pages and 5 ends the midlet.
	 */
	public void handleSystemMenu() {
		switch (lastAction) {
		case 1:
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = GameData.systemMenuItems.length - 1;
			}
			break;
		case 2:
			menuIndex++;
			if (menuIndex > GameData.systemMenuItems.length - 1) {
				menuIndex = 0;
			}
			break;
		case 5:
		case 6:
			switch (menuIndex) {
			case 0:
				// Clearing the input keeps the confirm key from acting again on the map.
				gameState = 1;

				lastKey = -100;
				lastAction = -50;
				break;
			case 1:
				gameState = 9;
				// The item list is collected before the status screen opens, so its counts are
				// current.
				player.formulas.collectExpendable(false);
				
				menuIndex = 0;
				subMenu = 0;
				break;
			case 2:
				// task == -1 means no task is active; the task screen needs one.
				if (player.task != -1) {
					gameState = 11;
				} else {
					showMessage("还没有任务呢");
				}
				break;
			case 3:
				if (saveGame()) {
					showMessage("完成存档");
				} else {
					showMessage("存档失败");
				}
				break;
			case 4:
				returnState = 8;
				cursorRow = 0;
				gameState = 12;
				break;
			case 5:
				midlet.destroyApp(true);
				break;
			}
			break;
		case 7:
			gameState = 1;

			lastKey = -100;
			lastAction = -50;
			break;
		}
	}

	/**
	 * Only action 7 does anything here; it goes back to the system menu.
	 */
	public void handleTaskMenu() {
		switch (lastAction) {
		case 7:
			menuIndex = 0;
			gameState = 8;
			break;
		}
	}

	/**
	 * Two pages, clamped rather than wrapped. Action 6 returns to state 0; frameCount is already
	 * past 40 by then, so the next tickGame moves state 0 on to the main menu.
	 */
	public void handleHelp() {
		switch (lastAction) {
		case 1:
			cursorRow--;

			if (cursorRow < 0) {
				cursorRow = 0;
			}
			break;
		case 2:
			cursorRow++;
			if (cursorRow >= 2) {
				cursorRow = 1;
			}
			break;
		case 6:
			gameState = 0;
			break;
		}
	}

	/**
	 * Nine pages, rows 0 to 8, clamped; action 7 goes back to returnState.
	 */
	public void handleListMenu() {
		switch (lastAction) {
		case 1:
			cursorRow--;
			if (cursorRow < 0) {
				cursorRow = 0;
			}
			break;
		case 2:
			cursorRow++;
			if (cursorRow >= 9) {
				cursorRow = 8;
			}
			break;
		case 7:
			menuIndex = 0;
			gameState = returnState;
			break;
		}
	}

	/**
	 * count is the number of rows on the current tab, used for wrapping: 2 pages on tab 0, one row
	 * per category on tab 1, the items on tab 2, the skills on tab 3.
	 */
	public void handleStatusMenu() {
		byte count = 0;
		if (subMenu == 0) {
			count = 2;
		} else if (subMenu == 1) {
			count = (byte) GameData.categoryNames.length;
		} else if (subMenu == 2) {
			count = player.formulas.expendedCount;
		} else if (subMenu == 3) {
			count = player.skillCount;
		}
		switch (lastAction) {
		case 1:
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = count - 1;
			}
			break;
		case 2:
			menuIndex++;
			if (menuIndex > count - 1) {
				menuIndex = 0;
			}
			break;
		// Tabs wrap between 0 and 3. Moving left onto an empty item tab lands on tab 1; moving
		// right onto it lands on tab 0, passing over tab 3.
		case 3:
			subMenu--;
			if (subMenu < 0) {
				subMenu = 3;
			}
			if (subMenu == 2) {
				if (player.formulas.expendedCount <= 0) {
					subMenu = 1;
					showMessage("没有药品");
				}
			}
			menuIndex = 0;
			break;
		case 4:
			subMenu++;
			if (subMenu > 3) {
				subMenu = 0;
			}
			if (subMenu == 2) {
				if (player.formulas.expendedCount <= 0) {
					subMenu = 0;
					showMessage("没有药品");
				}
			}
			menuIndex = 0;
			break;
		case 5:
		case 6:
			switch (subMenu) {
			case 1:
				// On tab 1 menuIndex is the equipment kind; collectEquipped lists the owned pieces
				// of that kind for the change screen.
				player.formulas.collectEquipped(player, (byte) menuIndex);
				if (player.formulas.equippedCount > 0) {
					gameState = 10;
					menuIndex = 0;
				} else {
					showMessage("没有对应装备");
				}
				break;
			case 2:
				// Item use on the map has the same level check as in battle.
				if (player.level >= GameData.requiredLevels[player.formulas.expended[menuIndex][0]][player.formulas.expended[menuIndex][1]]) {
					useExpendable((byte) menuIndex);
					// The list is rebuilt because the used item may be gone.
					player.formulas.collectExpendable(false);
					menuIndex = 0;
					// Once the last item is used the tab is left, as moving onto an empty tab does.
					if (player.formulas.expendedCount <= 0) {
						subMenu = 1;
						showMessage("没有药品");
					}
				} else {
					showMessage("您的等级不足");
				}
				break;
			}
			break;
		case 7:
			menuIndex = 0;
			gameState = 8;
			break;
		}
	}

	/**
	 * Swaps the worn piece of one kind for the chosen inventory piece, then rebuilds the list for
	 * that kind.
	 */
	public void handleEquipChange() {
		switch (lastAction) {
		case 1:
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = player.formulas.equippedCount - 1;
			}
			break;
		case 2:
			menuIndex++;
			if (menuIndex > player.formulas.equippedCount - 1) {
				menuIndex = 0;
			}
			break;
		case 5:
		case 6:
			byte tempKind = (byte) player.formulas.equipped[menuIndex][0];
			byte tempId = (byte) player.formulas.equipped[menuIndex][1];
			// tempAmount is not a quantity: getCount of the worn value is passed below as the id
			// of the piece taken off, the same second index drawStatusMenu uses for equipNames.
			byte tempAmount = (byte) player.formulas.getCount(player.worn[tempKind]);
			if (player.level >= GameData.upgradeLevels[tempKind][tempId]) {
				// Only a piece that is worn goes back; an empty kind gives nothing.
				if (player.worn[tempKind] != 0) {
					player.formulas.addToSlot(tempKind, tempAmount, 1, true);
				}
				// worn takes the stored value from formulas.primary, and consumeCharge then
				// removes one of that piece from the inventory.
				player.worn[tempKind] = player.formulas.primary[tempKind][tempId];
				player.formulas.consumeCharge(tempKind, tempId, true);
				player.computeStats();

				player.formulas.collectEquipped(player, tempKind);
				menuIndex = 0;
			} else {
				showMessage("您的等级不足");
			}
			break;
		case 7:
			menuIndex = 0;
			gameState = 9;
			break;
		}
	}

	/**
	 * Shop opened by quest stage 0. Buying and selling react only to action 6; action 7 steps back
	 * one level, and from the top menu back to the map.
	 */
	public void handleShopMenu() {
		switch (shopState) {
		case 0:
			switch (lastAction) {
			case 1:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = GameData.shopMenuItems.length - 1;
				}
				break;
			case 2:
				menuIndex++;
				if (menuIndex > GameData.shopMenuItems.length - 1) {
					menuIndex = 0;
				}
				break;
			case 5:
			case 6:
				switch (menuIndex) {
				case 0:
					menuIndex = 0;
					shopState = 1;
					break;
				case 1:
					menuIndex = 0;
					shopState = 2;
					break;
				case 2:
					menuIndex = 0;
					// Sell mode needs both lists collected; if together they are empty, the shop
					// stays on its top menu with a message.
					player.formulas.collectExpendable(false);

					player.formulas.collectEquipped(player, (byte) -1);
					
					if(player.formulas.expendedCount + player.formulas.equippedCount > 0) {
	        			shopState = 3;
	        		} else {
	        			showMessage("您没有物品");
	        			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	        			System.out.println("hava no prop!!");
	        			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	        		}
					break;
				}
				break;
			case 7:
				gameState = 1;
				player.animFrame = 0;
				break;
			}
			break;
		case 1:
			switch (lastAction) {
			case 1:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = GameData.equipShopItems.length - 1;
				}
				break;
			case 2:
				menuIndex++;
				if (menuIndex > GameData.equipShopItems.length - 1) {
					menuIndex = 0;
				}
				break;
			case 6:
				// Rows of equipShopItems are {kind, id}, and the price table is indexed the same
				// way. Money is taken only after the piece is added.
				if (player.money >= GameData.equipPrices[GameData.equipShopItems[menuIndex][0]][GameData.equipShopItems[menuIndex][1]]) {
					player.formulas.addToSlot(GameData.equipShopItems[menuIndex][0], GameData.equipShopItems[menuIndex][1], 1, true);
					System.out.println("buy equip kind:" + GameData.equipShopItems[menuIndex][0] + "id:" + GameData.equipShopItems[menuIndex][1] + "*" + 1);
					System.out.println("this.m_role.m_nMoney is:" + player.money);
					player.money -= GameData.equipPrices[GameData.equipShopItems[menuIndex][0]][GameData.equipShopItems[menuIndex][1]];
					System.out.println("this.m_role.m_nMoney is:" + player.money);
				} else {
					showMessage("您的金钱不足");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println("money error!!!");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}
				break;
			case 7:
				menuIndex = 0;
				shopState = 0;
				break;
			}
			break;
		case 2:
			switch (lastAction) {
			case 1:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = GameData.expendShopItems.length - 1;
				}
				break;
			case 2:
				menuIndex++;
				if (menuIndex > GameData.expendShopItems.length - 1) {
					menuIndex = 0;
				}
				break;
			case 6:
				if (player.money >= GameData.expendPrices[GameData.expendShopItems[menuIndex][0]][GameData.expendShopItems[menuIndex][1]]) {
					player.formulas.addToSlot(GameData.expendShopItems[menuIndex][0], GameData.expendShopItems[menuIndex][1], 1, false);
					System.out.println("buy extendable kind:" + GameData.expendShopItems[menuIndex][0] + "id:" + GameData.expendShopItems[menuIndex][1] + "*" + 1);
					System.out.println("this.m_role.m_nMoney is:" + player.money);
					player.money -= GameData.expendPrices[GameData.expendShopItems[menuIndex][0]][GameData.expendShopItems[menuIndex][1]];
					System.out.println("this.m_role.m_nMoney is:" + player.money);
				} else {
					showMessage("您的金钱不足");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println("money error!!!");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}
				break;
			case 7:
				menuIndex = 0;
				shopState = 0;
				break;
			}
			break;
		case 3:
			switch (lastAction) {
			case 1:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = player.formulas.expendedCount + player.formulas.equippedCount - 1;
				}
				break;
			case 2:
				menuIndex++;
				if (menuIndex > player.formulas.expendedCount + player.formulas.equippedCount - 1) {
					menuIndex = 0;
				}
				break;
			case 6:
				// The sell list shows equipment first, then items. An index past equippedCount
				// maps into expended. For example, with equippedCount 3, index 4 is expended[1].
				// drawShopMenu lists rows in this same order.
				int tempIndex = menuIndex;
				boolean isEquipped = true;
				int[][] tempItem = player.formulas.equipped;
				int[][] tempPrice = GameData.equipPrices;
				if (menuIndex >= player.formulas.equippedCount) {
					tempIndex = menuIndex - player.formulas.equippedCount;
					isEquipped = false;
					tempItem = player.formulas.expended;
					tempPrice = GameData.expendPrices;
				}
				int tempKind = tempItem[tempIndex][0];
				int tempId = tempItem[tempIndex][1];

				player.formulas.consumeCharge(tempKind, tempId, isEquipped);
				System.out.println("this.m_role.m_nMoney is:" + player.money);
				// Selling pays a quarter of the buying price, rounded down: price 100 gives 25,
				// price 30 gives 7.
				player.money += tempPrice[tempKind][tempId] / 4;
				System.out.println("this.m_role.m_nMoney is:" + player.money);
				// The lists are rebuilt and the cursor reset because the sold row may have
				// vanished; with nothing left the shop goes back to its top menu.
				menuIndex = 0;
				player.formulas.collectExpendable(false);
				player.formulas.collectEquipped(player, (byte) -1);					
				if(player.formulas.expendedCount + player.formulas.equippedCount <= 0) {
        			shopState = 0;
        			showMessage("您没有物品");
        			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        			System.out.println("hava no prop!!");
        			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        		}
				break;
			case 7:
				menuIndex = 0;
				shopState = 0;
				break;
			}
			break;
		}
	}

	/**
	 * Action 6 returns to state 0; frameCount is past 40, so tickGame moves on to the main menu on
	 * the next tick.
	 */
	public void handleGameOver() {
		switch (lastAction) {
		case 6:
			gameState = 0;
			break;
		}
	}

	/**
	 * State 5 takes no input; the story transition is timed by tickGame.
	 */
	public void idleState() {
	}

	/**
	 * Timed logic for one 100 ms tick, by gameState: the title timeout, walking and encounters,
	 * the story transition, battle animation and outcomes, and the 300-tick screen of state 14. It
	 * then clears pending input, except while standing on the map with a key held.
	 */
	public void tickGame() {
		frameCount++;
		switch (gameState) {
		case 0:
			// 40 ticks is about 4 seconds at the 100 ms frame time.
			if (frameCount > 40) {
				cameraX = 0;
				cameraY = 0;
				GameScreen.mapId = 6;
				GameData.loadMap(mapId);
				Images.clearAll();
				Images.loadGroup(7);
				gameState = 13;
			}
			break;
		case 1:
			switch (player.animFrame) {
			case 1:
				// Resets the wipe width that drawBattle grows, so each battle opens with the wipe
				// from the start.
				battleTimer = 0;
				// A step finishes before the player stops: the walk ends only when nothing is
				// pressed and walkStep is 0.
				if (lastAction == -50 && !keyHeld && player.walkStep == 0) {
					player.animFrame = 0;
				} else if (!startBattle()) {
					eventResult = player.update();
					rebuildVisible();
					if (eventResult == -1 && eventResult == -100) {
						if (eventResult == -100) {
							return;
						}
					} else {
						// handleSpecialEvent returns at once for -1 and -100, so only real event
						// results load a script.
						handleSpecialEvent();
					}
				}
				break;
			}
			break;
		case 5:
			transitionTimer++;

			// 30 ticks, about 3 seconds, on the story screen; then map storyIndex - 1 is entered,
			// so story 3 leads to map 2.
			if (transitionTimer >= 30) {
				transitionTimer = 0;
				GameScreen.mapId = (byte) (storyIndex - 1);

				enterMap();
				dialog = null;
			}
			break;
		case 6:
			switch (menuState) {
			case 4:
				actionTimer++;
				// The player's action is shown for 10 ticks before its result is checked.
				if (actionTimer >= 10) {
					actionTimer = 0;

					// checkBattleWin is true only when the battle is over; a kill with a foe left
					// returns false, and the foes act next.
					if (checkBattleWin()) {
						if (ambushFlag) {
							System.out.println("--m_bFightForGut");
							gameState = 1;
							// A won script battle resumes its script, and the next command is
							// handled at once.
							dialog.executeNext();

							handleEventResult();
						} else {
							gameState = 1;
							player.animFrame = 0;
						}
					} else {
						// Enemies reply starting from the lowest live slot.
						findFirstEnemy();
						menuState = 5;
						applyHit();
					}
				}
				break;
			case 5:
				actionTimer++;
				if (actionTimer >= 10) {
					actionTimer = 0;

					// A script battle that is lost does not go to game over; the script goes on
					// and handles the outcome.
					if (isPlayerDefeated()) {
						if (ambushFlag) {
							System.out.println("enemyWin()-----m_bFightForGut");

							dialog.executeNext();

							handleEventResult();
						} else {
							System.out.println("enemyWin()-----not m_bFightForGut");
							gameState = 4;
						}
					} else {
						// With two slots the loop runs at most once. It does not stop at the first
						// live foe: any later live slot is hit in this tick, activeEnemy ends on
						// the last slot, and the next 10 ticks show that hit before menuState
						// returns to 0.
						boolean flag = true;
						while (activeEnemy < enemies.length - 1) {
							activeEnemy++;
							if (enemies[activeEnemy] != null) {
								applyHit();
								flag = false;
							}
						}
						if (flag) {
							menuState = 0;
						}
					}
				}
				break;
			}
			break;
		case 14:
			endingTimer++;
			// 300 ticks, about 30 seconds, then the map.
			if (endingTimer > 300) {
				endingTimer = 0;
				gameState = 1;
			}
			break;
		}
		// Input is kept only while standing on the map with a key held, which lets a held
		// direction turn and then walk on the next tick.
		if (gameState != 1 || player.animFrame != 0 || !keyHeld) {
			lastKey = -100;
			lastAction = -50;
		}
		repaintNeeded = true;
	}

	/**
	 * Chooses the painter for gameState; states without one, such as 3, draw nothing.
	 */
	public void drawState(Graphics g) {
		switch (gameState) {
		case 0:
			drawTitle(g);
			break;
		case 13:
			drawStartScreen(g);
			break;
		case 1:
			drawWorld(g);
			break;
		case 6:
			drawBattle(g);
			break;
		case 8:
			drawSystemMenu(g);
			break;
		case 5:
			drawStory(g);
			break;
		case 11:
			drawTaskText(g);
			break;
		case 4:
			drawGameOver(g);
			break;
		case 15:
			drawHelp(g);
			break;
		case 14:
			drawCredits(g);
			break;
		case 12:
			drawMenuList(g);
			break;
		case 10:
			drawEquipList(g);
			break;
		case 9:
			drawStatusMenu(g);
			break;
		case 7:
			drawShopMenu(g);
			break;
		}
	}

	/**
	 * Two splash images by frameCount: image 0 on white for the first 20 ticks, image 1 on black
	 * until tick 40. The prompt blinks 4 ticks on and 4 off.
	 */
	public void drawTitle(Graphics g) {
		if (frameCount < 20) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(Images.images[0], screenWidth / 2, screenHeight / 2, 3);
			if (frameCount % 8 < 4) {
				g.setColor(0x000000);
				g.drawString("按任意键继续", screenWidth / 2, 108, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (frameCount < 40) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(Images.images[1], screenWidth / 2, screenHeight / 2, 3);
			if (frameCount % 8 < 4) {
				g.setColor(0xFFFFFF);
				g.drawString("按任意键继续", screenWidth / 2, 108, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Scrolls creditLines up one pixel per tick of endingTimer, 15 px apart, starting 120 px down
	 * and clipped to rows 10 to 117.
	 */
	public void drawCredits(Graphics g) {
		drawPanel(g);
		g.setClip(0, 10, 128, 108);
		int offset = 120 - endingTimer;
		int i = 0;
		if (offset < 0) {
			i = Math.abs(offset / 15);
		}
		// The end bound is rounded up and capped at the number of lines.
		int e = (Math.abs(offset) + 300 + 15 - 1) / 15;
		if (e > GameData.creditLines.length) {
			e = GameData.creditLines.length;
		}
		for (; i < e; i++) {
			g.setColor(0x000000);
			g.drawString(GameData.creditLines[i], 23, i * 15 + offset, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 128, 128);
	}

	public void drawStartScreen(Graphics g) {
		g.drawImage(Images.images[0], screenWidth / 2, screenHeight / 2, 3);
		if (!firstEntry) {
			// One visible row: drawVerticalList rotates the list so the selected entry is the row
			// shown.
			drawVerticalList(g, GameData.mainMenuItems, 100, 1, GameData.mainMenuItems.length, 21, 65, true);
		}
		if (frameCount % 8 < 4) {
			if (firstEntry) {
				drawShadowText(g, "按任意键继续", screenWidth >> 1, 106, 255, 255, 255, 0, 0, 0, Graphics.TOP | Graphics.HCENTER);
			}
		}
		drawMessage(g);
	}

	/**
	 * Draws an outlined string: the outline color for the four copies offset by one pixel, then
	 * the text color for the string drawn on top.
	 */
	public static void drawShadowText(Graphics g, String text, int x, int y, int outlineR, int outlineG, int outlineB, int textR, int textG, int textB, int anchor) {
		g.setColor(outlineR, outlineG, outlineB);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.setColor(textR, textG, textB);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Paints the map picture, then the sprites and the player in posY order so lower figures
	 * overlap higher ones. In dialog mode (animFrame 2) it adds the text box and a portrait.
	 */
	public void drawWorld(Graphics g) {
		switch (player.animFrame) {
		case 0:
		case 1:
		case 2:
			drawBackground(g);
			boolean isContinue = true;
			byte j = 0;
			while (j < visibleSprites.size()) {
				// visibleSprites is sorted by posY, so the player is drawn just before the first
				// sprite lower on screen, or after all of them if none is lower.
				if (player.posY < ((Sprite) visibleSprites.elementAt(j)).posY && isContinue) {
					player.draw(g);
					isContinue = false;
				}
				((Sprite) visibleSprites.elementAt(j)).draw(g);
				j++;
			}
			if (isContinue) {
				player.draw(g);
			}
			if (player.animFrame == 2) {
				Images.drawFrame(2, g, -4, 85, 0, 67, 17, 21, 20, 0);
				Images.drawFrame(2, g, 115, 85, 82, 67, 17, 21, 20, 0);
				Images.drawFrame(2, g, 4, 83, 1, 0, 120, 25, 20, 0);
				Images.drawFrame(2, g, -4, 105, 0, 67, 17, 21, 20, 0);
				Images.drawFrame(2, g, 115, 105, 82, 67, 17, 21, 20, 0);
				Images.drawFrame(2, g, 4, 103, 1, 63, 120, 25, 20, Images.FLIP_VERTICAL);
				g.setColor(0xFFFFFF);

				// Each page holds two text chunks, and the last page shows what is left. If
				// pageCount is 3 for 5 chunks, the last page shows 5 - 4 = 1 line.
				if (dialog.textIndex == dialog.pageCount - 1) {
					for (byte k = 0; k < dialog.textChunks.length - dialog.textIndex * 2; k++) {
						g.drawString(dialog.textChunks[dialog.textIndex * 2 + k], 28, 90 + k * 16, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					for (byte k = 0; k < 2; k++) {
						g.drawString(dialog.textChunks[dialog.textIndex * 2 + k], 28, 90 + k * 16, Graphics.TOP | Graphics.LEFT);
					}
				}

				int tran = 0;
				int rc = 0;
				int co = 0;
				// speaker selects the portrait: rc picks the image through animTable for this map
				// and co the source rectangle in GameData. Values that are not listed keep rc 0
				// and co 0. Speaker -1 returns with no portrait, which also skips drawMessage for
				// that frame.
				switch (dialog.speaker) {
				case -1:
					return;
				case 0:
					rc = 0;
					co = 0;
					break;
				case 1:
					rc = 0;
					co = 12;
					break;
				case 2:
					rc = 0;
					co = 13;
					break;
				case 3:
					rc = 1;
					co = 16;
					break;
				case 4:
					rc = 1;
					co = 16;
					break;
				case 5:
					rc = 1;
					co = 16;
					break;
				case 6:
					rc = 1;
					co = 17;
					break;
				case 7:
					rc = 3;
					co = 27;
					break;
				case 8:
					rc = 2;
					co = 18;
					break;
				case 9:
					rc = 5;
					co = 139;
					break;
				case 10:
				case 11:
				case 12:
					rc = 2;
					co = 19;
					break;
				case 13:
					rc = 2;
					co = 18;
					break;
				case 14:
					rc = 0;
					co = 15;
					break;
				case 15:
				case 16:
					rc = 4;
					co = 29;
					break;
				case 17:
				case 18:
				case 19:
				case 20:
					rc = 0;
					co = 14;
					break;
				case 21:
					rc = 0;
					co = 15;
					break;
				case 36:
					rc = 10;
					co = 144;
					break;
				}

				int i = rc + 1;
				byte j2 = Images.animTable[GameScreen.mapId][rc];
				int x;
				int y = 88;
				// Portraits of any speaker but 0 are mirrored, measuring the source x from the
				// right edge of image rc + 1; speaker 0 always uses image 0 unmirrored.
				if (dialog.speaker != 0) {
					tran = Images.FLIP_HORIZONTAL;
					x = Images.frameWidths[i] - GameData.srcX[co] - GameData.srcW[co];
				} else {
					j2 = 0;
					x = GameData.srcX[co];
				}
				Images.drawFrame(j2, g, 7, y, x, GameData.srcY[co], GameData.srcW[co], GameData.srcH[co], 20, tran);
			}
			break;
		}
		drawMessage(g);
	}

	/**
	 * Width of the battle-start wipe: reset to 0 on each walking tick and raised by 16 per battle
	 * paint.
	 */
	int battleTimer;

	/**
	 * Paints one battle frame: the background and wipe, an arena from map 6's first tiles, the
	 * player, the enemies posed by menuState and actionTimer, and then the panel for menuState.
	 */
	public void drawBattle(Graphics g) {
		drawBackground(g);

		g.setColor(0x000000);

		// The wipe draws a 1 px line every 2 px across battleTimer px from the right edge; after
		// about 9 paints it passes 130 and the full striped overlay is drawn.
		if (battleTimer < 130) {
			for (int e = battleTimer; e >= 0; e -= 2) {
				g.setColor(0x000000);

				g.fillRect(screenWidth - e, 0, 1, screenHeight);
			}
			battleTimer += 16;
		} else {
			for (int e = 176; e >= 0; e -= 2) {
				g.setColor(0x000000);

				g.fillRect(e, 0, 1, screenHeight);
			}
		}
		Images.drawFrame(2, g, 4, 0, 0, 0, 122, 25, 20, 0);
		Images.drawFrame(2, g, -4, 2, 0, 67, 17, 21, 20, 0);
		Images.drawFrame(2, g, 115, 2, 82, 67, 17, 21, 20, 0);
		Images.drawFrame(2, g, 65, 2, 0, 67, 13, 21, 20, 0);
		Images.drawFrame(2, g, 52, 2, 82, 67, 13, 21, 20, 0);

		for (int i = 0; i < 6; i++) {
			Images.drawFrame(3, g, 15 + i * 16, 83, 48, 32, 16, 16, 20, 0);
			for (int j = 0; j < 3; j++) {
				// The arena floor is the top-left 6 by 3 tiles of map 6, whatever map is loaded;
				// only the tile index from getTileInfo is used.
				int[] info = getTileInfo((byte) Math.abs(GameData.mapTiles[j * GameData.mapWidths[6] + i]));
				Images.drawFrame(3, g, 15 + i * 16, 35 + j * 16, GameData.srcX[45 + info[0]], GameData.srcY[45 + info[0]], 16, 16, 20, 0);
			}
		}
		Images.drawFrame(3, g, 40, 50, 0, 0, 16, 16, 20, 0);
		Images.drawFrame(3, g, 90, 65, 0, 0, 16, 16, 20, 0);
		int roleX = 17;
		int roleY = 35;
		// The player's standing frame is hidden during its own action, except for item use, for
		// which the action panel draws nothing.
		if (menuState != 4 || (menuState == 4 && nextAction == 2)) {
			Images.drawFrame(4, g, roleX, roleY, GameData.srcX[20], GameData.srcY[20], GameData.srcW[20], GameData.srcH[20], 20, 0);
		}
		drawShadowText(g, "独孤剑", 33, 7, 0, 0, 0, 255, 255, 0, Graphics.TOP | Graphics.HCENTER);
		for (byte i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				int x;
				int y;
				if (menuState == 5 && activeEnemy == i && !enemies[activeEnemy].frozen && actionTimer < 4) {
					if (actionTimer >= 2 && actionTimer <= 3 && !enemies[i].airborne) {
						x = player.battlePosX  + 12;
						y = roleY + 10;
					} else {
						x = player.battlePosX  + 12;
						y = roleY + 10;
					}
				} else if (menuState == 4 && nextAction != 2) {
					if (actionTimer >= 2 && actionTimer <= 3 && ((nextAction == 1 && GameData.multiTargetSkills[selectedIndex]) || this.enemyTurn == i) && nextAction == 1
							&& selectedIndex != 0) {
						x = enemies[i].posX;
						y = enemies[i].posY;
					} else {
						x = enemies[i].posX - 10;
						y = enemies[i].posY;
					}
				} else {
					x = enemies[i].posX - 10;
					y = enemies[i].posY;
				}
				enemies[i].drawEnemy(g, x, y - 7);
				if (menuState == 5 && activeEnemy == i && !enemies[activeEnemy].frozen) {
					// Airborne attackers also get a three-step effect over the player: source
					// entries 0x71, 0x72 and 0x73 for ticks 0 to 1, 2 and 3.
					if (enemies[i].airborne && actionTimer < 4) {
						byte tmp = 0x71;
						if (actionTimer < 2) {
							x = roleX - 11;
							y = roleY + 2;
						} else if (actionTimer < 3) {
							x = roleX - 7;
							y = roleY + 8;
							tmp += 1;
						} else {
							x = roleX - 11;
							y = roleY + 2;
							tmp += 2;
						}
						Images.drawFrame(5, g, x, y, GameData.srcX[tmp], GameData.srcY[tmp], GameData.srcW[tmp], GameData.srcH[tmp], 20, 0);
					}
				}
			}
		}
		byte id;
		switch (menuState) {
		case 0:
			Images.drawFrame(2, g, 4, 103, 0, 0, 122, 25, 20, 0);
			Images.drawFrame(2, g, -4, 105, 0, 67, 17, 21, 20, 0);
			Images.drawFrame(2, g, 115, 105, 82, 67, 17, 21, 20, 0);
			int ss = 86;
			int x1 = 0;
			int y1 = 0;
			// The command icons rotate with menuIndex, so the selected one sits in the framed slot
			// at x 12; the other slots use the sprite entries 4 further on.
			for (byte i = 0; i < GameData.battleMenuItems.length; i++) {
				switch (i) {
				case 0:
					x1 = 12;
					y1 = 105;
					break;
				case 1:
					x1 = 40;
					y1 = 105;
					break;
				case 2:
					x1 = 68;
					y1 = 105;
					break;
				case 3:
					x1 = 96;
					y1 = 105;
					break;
				}
				// With four commands and menuIndex 2, the slots show commands 2, 3, 0 and 1.
				id = (byte) ((menuIndex + i) % GameData.battleMenuItems.length);
				if (x1 == 12) {
					Images.drawFrame(2, g, x1, y1, GameData.srcX[ss + id], GameData.srcY[ss + id], GameData.srcW[ss + id], GameData.srcH[ss + id], 20, 0);
					Images.drawFrame(2, g, x1, y1, GameData.srcX[ss + 8], GameData.srcY[ss + 8], GameData.srcW[ss + 8], GameData.srcH[ss + 8], 20, 0);
					Images.drawFrame(2, g, x1 + 12, y1 + 12, 29, 54, GameData.srcW[ss + 8], GameData.srcH[ss + 8], 20, Images.FLIP_HORIZONTAL | Images.FLIP_VERTICAL);
				} else {
					Images.drawFrame(2, g, x1, y1, GameData.srcX[ss + id + 4], GameData.srcY[ss + id + 4], GameData.srcW[ss + id + 4], GameData.srcH[ss + id + 4], 20, 0);
				}
			}
			Images.drawFrame(2, g, 4, 183, 0, 0, 88, 25, 20, 0);
			Images.drawFrame(2, g, 88, 183, 34, 0, 88, 25, 20, 0);
			Images.drawFrame(2, g, -4, 185, 0, 67, 17, 21, 20, 0);
			Images.drawFrame(2, g, 163, 185, 82, 67, 17, 21, 20, 0);
			g.setColor(255, 255, 255);
			g.drawRect(5, 85, 50, 4);
			g.drawRect(70, 85, 50, 4);
			// hp is the current value and maxHp its cap; useExpendable clamps one to
			// the other. The bar is 48 px at full. For example, 30 of 120 fills 12 px.
			g.setColor(255, 0, 0);
			g.fillRect(6, 86, (byte) (48 * player.hp / player.maxHp) > 48 ? 48
					: (byte) (48 * player.hp / player.maxHp), 2);
			g.setColor(0, 0, 255);
			g.fillRect(71, 86, (byte) (48 * player.innerPower / player.maxInnerPower) > 48 ? 48
					: (byte) (48 * player.innerPower / player.maxInnerPower), 2);

			Images.drawNumber(35, 92, -1, 20, g);
			Images.drawNumber(28, 92, player.hp, 24, g);
			Images.drawNumber(42, 92, player.maxHp, 20, g);
			Images.drawNumber(97, 92, -1, 20, g);
			Images.drawNumber(90, 92, player.innerPower, 24, g);
			Images.drawNumber(104, 92, player.maxInnerPower, 20, g);
			break;
		case 1:
			// Scale of the enemy hp bar by level, shown as its maximum. Levels with no entry, such
			// as 14, use 128 + (level - 10) * 8, which gives 160.
			int m = 0;
			if (enemies[menuIndex].level == 0) {
				m = 62;
			} else if (enemies[menuIndex].level == 1) {
				m = 66;
			} else if (enemies[menuIndex].level == 2) {
				m = 72;
			} else if (enemies[menuIndex].level == 3) {
				m = 75;
			} else if (enemies[menuIndex].level == 4) {
				m = 80;
			} else if (enemies[menuIndex].level == 5) {
				m = 95;
			} else if (enemies[menuIndex].level == 6) {
				m = 102;
			} else if (enemies[menuIndex].level == 7) {
				m = 106;
			} else if (enemies[menuIndex].level == 8) {
				m = 110;
			} else if (enemies[menuIndex].level == 9) {
				m = 113;
			} else if (enemies[menuIndex].level == 10) {
				m = 117;
			} else if (enemies[menuIndex].level == 11) {
				m = 130;
			} else if (enemies[menuIndex].level == 12) {
				m = 142;
			} else if (enemies[menuIndex].level == 13) {
				m = 145;
			} else if (enemies[menuIndex].level == 15) {
				m = 150;
			} else if (enemies[menuIndex].level == 16) {
				m = 150;
			} else {
				m = 128 + (enemies[menuIndex].level - 10) * 8;
			}

			// The enemy panel is left out while picking a target for skill 0.
			if (nextAction != 1 || selectedIndex != 0) {
				drawShadowText(g, GameData.enemyNames[enemies[menuIndex].spriteType], 97, 7, 0, 0, 0, 255, 255, 0, Graphics.TOP | Graphics.HCENTER);
				Images.drawFrame(2, g, 4, 103, 0, 0, 122, 25, 20, 0);
				Images.drawFrame(2, g, -4, 105, 0, 67, 17, 21, 20, 0);
				Images.drawFrame(2, g, 115, 105, 82, 67, 17, 21, 20, 0);
				g.setColor(255, 255, 255);
				g.drawRect(43, 110, 70, 4);
				g.drawString("体力: ", 12, 110, Graphics.TOP | Graphics.LEFT);
				g.setColor(255, 0, 0);
				g.fillRect(44, 111, (byte) (70 * enemies[menuIndex].hp / m) > 68 ? 68 : (byte) (68 * enemies[menuIndex].hp / m), 2);
				Images.drawNumber(80, 117, -1, 20, g);
				Images.drawNumber(73, 117, enemies[menuIndex].hp, 24, g);
				Images.drawNumber(87, 117, m, 20, g);
			}
			// The cursor blinks 2 ticks out of 4; for skills 0 and 3 it points at the player
			// instead of an enemy.
			if (frameCount % 4 < 2) {
				if (nextAction == 1 && (selectedIndex == 0 | selectedIndex == 3)) {
					Images.drawFrame(2, g, roleX, roleY + 3, GameData.srcX[95], GameData.srcY[95], GameData.srcW[95], GameData.srcH[95] - 1, 20, 0);
				} else {
					Images.drawFrame(2, g, enemies[menuIndex].posX, enemies[menuIndex].posY, GameData.srcX[95], GameData.srcY[95], GameData.srcW[95], GameData.srcH[95] - 1, 20, 0);
				}
			}
			break;
		case 2:
			drawPanel(g);
			g.setColor(118, 61, 0);
			g.drawLine(4, 35, 124, 35);
			// One visible row: the skill at menuIndex with its innerPower cost, above that skill's
			// detail text.
			drawItemList(g, GameData.skillNames, GameData.skillCosts, 15, 35, 100, 1, player.skillCount, 18, 65, false, true);
			for (byte i = 0; i < GameData.detailTexts[menuIndex].length; i++) {
				g.drawString(GameData.detailTexts[menuIndex][i], screenWidth >> 1, 38 + i * 15, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 3:
			drawStatusMenu(g);
			break;
		case 4:
			// Plain attack: the player is drawn beside the target for the first 4 ticks, through
			// standing, swing and slash frames with effect entries 110 to 112.
			if (nextAction == 0) {
				if (actionTimer <= 4) {
					roleX = enemies[enemyTurn].posX - 30;
					roleY = enemies[enemyTurn].posY - 16;
				}
				if (actionTimer <= 0) {
					Images.drawFrame(4, g, roleX, roleY, GameData.srcX[20], GameData.srcY[20], GameData.srcW[20], GameData.srcH[20], 20, 0);
					Images.drawFrame(5, g, roleX, roleY, GameData.srcX[110], GameData.srcY[110], GameData.srcW[110], GameData.srcH[110], 20, 0);
				} else if (actionTimer <= 1) {
					Images.drawFrame(4, g, roleX, roleY, GameData.srcX[24], GameData.srcY[24], GameData.srcW[24], GameData.srcH[24], 20, 0);
					Images.drawFrame(5, g, roleX, roleY, GameData.srcX[111], GameData.srcY[111], GameData.srcW[111], GameData.srcH[111], 20, 0);
				} else if (actionTimer <= 3) {
					Images.drawFrame(4, g, roleX, roleY, GameData.srcX[25], GameData.srcY[25], GameData.srcW[25], GameData.srcH[25], 20, 0);
					Images.drawFrame(5, g, roleX, roleY, GameData.srcX[112], GameData.srcY[112], GameData.srcW[112], GameData.srcH[112], 20, 0);
				} else {
					Images.drawFrame(4, g, roleX, roleY, GameData.srcX[26], GameData.srcY[26], GameData.srcW[26], GameData.srcH[26], 20, 0);
				}
			} else if (nextAction == 1 && actionTimer <= 8) {
				// Skills animate for ticks 0 to 8; skills 0 and 3 play at the player's place, the
				// others beside the target.
				if ((selectedIndex == 0 | selectedIndex == 3)) {
					if (actionTimer <= 2) {
						Images.drawFrame(0, g, roleX, roleY, GameData.srcX[3], GameData.srcY[3], GameData.srcW[3], GameData.srcH[3], 20, 0);
						if (selectedIndex == 0) {
							Images.drawFrame(5, g, roleX - 16, roleY, GameData.srcX[129], GameData.srcY[129], GameData.srcW[129], GameData.srcH[129], 20, 0);
						} else {
							Images.drawFrame(5, g, roleX - 10, roleY + 14, GameData.srcX[126], GameData.srcY[126], GameData.srcW[126], GameData.srcH[126], 20, 0);
						}
					} else if (actionTimer <= 4) {
						if (selectedIndex == 0) {
							Images.drawFrame(0, g, roleX, roleY, GameData.srcX[0], GameData.srcY[0], GameData.srcW[0], GameData.srcH[0], 20, 0);
							Images.drawFrame(5, g, roleX - 16, roleY, GameData.srcX[130], GameData.srcY[130], GameData.srcW[130], GameData.srcH[130], 20, 0);
						} else {
							Images.drawFrame(5, g, roleX - 10, roleY + 14, GameData.srcX[127], GameData.srcY[127], GameData.srcW[127], GameData.srcH[127], 20, 0);
							Images.drawFrame(0, g, roleX, roleY, GameData.srcX[4], GameData.srcY[4], GameData.srcW[4], GameData.srcH[4], 20, 0);
						}
					} else if (actionTimer <= 6) {
						if (selectedIndex == 0) {
							Images.drawFrame(0, g, roleX, roleY, GameData.srcX[6], GameData.srcY[6], GameData.srcW[6], GameData.srcH[6], 20, 0);
							Images.drawFrame(5, g, roleX - 16, roleY, GameData.srcX[131], GameData.srcY[131], GameData.srcW[131], GameData.srcH[131], 20, 0);
						} else {
							Images.drawFrame(0, g, roleX, roleY, GameData.srcX[4], GameData.srcY[4], GameData.srcW[4], GameData.srcH[4], 20, 0);
							Images.drawFrame(5, g, roleX - 10, roleY + 14, GameData.srcX[128], GameData.srcY[128], GameData.srcW[128], GameData.srcH[128], 20, 0);
						}
					} else {
						if (selectedIndex == 0) {
							Images.drawFrame(0, g, roleX, roleY, GameData.srcX[9], GameData.srcY[9], GameData.srcW[9], GameData.srcH[9], 20, 0);
							Images.drawFrame(5, g, roleX - 16, roleY, GameData.srcX[132], GameData.srcY[132], GameData.srcW[132], GameData.srcH[132], 20, 0);
						} else {
							Images.drawFrame(5, g, roleX - 10, roleY + 14, GameData.srcX[127], GameData.srcY[127], GameData.srcW[127], GameData.srcH[127], 20, 0);
							Images.drawFrame(0, g, roleX, roleY, GameData.srcX[3], GameData.srcY[3], GameData.srcW[3], GameData.srcH[3], 20, 0);
						}
					}
				} else {
					int x = enemies[enemyTurn].posX - 30;
					int y = enemies[enemyTurn].posY;
					if (actionTimer <= 2) {
						Images.drawFrame(4, g, x, y, GameData.srcX[20], GameData.srcY[20], GameData.srcW[20], GameData.srcH[20], 20, 0);
						if (selectedIndex == 1) {
							Images.drawFrame(5, g, x - 16 + 51, y + 5, GameData.srcX[122], GameData.srcY[122], GameData.srcW[122], GameData.srcH[122], 20, 0);
						} else {
							Images.drawFrame(5, g, x - 10, y - 4 + 20, GameData.srcX[116], GameData.srcY[116], GameData.srcW[116], GameData.srcH[116], 20, 0);
						}
					} else if (actionTimer <= 4) {
						Images.drawFrame(4, g, x, y, GameData.srcX[21], GameData.srcY[21], GameData.srcW[21], GameData.srcH[21], 20, 0);
						if (selectedIndex == 1) {
							Images.drawFrame(5, g, x - 16 + 41, y - 1, GameData.srcX[123], GameData.srcY[123], GameData.srcW[123], GameData.srcH[123], 20, 0);
						} else {
							Images.drawFrame(5, g, x - 10 + 15, y + 9, GameData.srcX[117], GameData.srcY[117], GameData.srcW[117], GameData.srcH[117], 20, 0);
						}
					} else if (actionTimer <= 6) {
						Images.drawFrame(4, g, x, y, GameData.srcX[22], GameData.srcY[22], GameData.srcW[22], GameData.srcH[22], 20, 0);
						if (selectedIndex == 1) {
							Images.drawFrame(5, g, x - 6, y - 14, GameData.srcX[124], GameData.srcY[124], GameData.srcW[124], GameData.srcH[124], 20, 0);
							Images.drawFrame(5, g, (x - 6) + 46, y - 14, 0x72, GameData.srcY[124], GameData.srcW[124], GameData.srcH[124], 20, Images.FLIP_HORIZONTAL);
							Images.drawFrame(5, g, (x - 6), y, GameData.srcX[124], 52, GameData.srcW[124], GameData.srcH[124], 20, Images.FLIP_VERTICAL);
							Images.drawFrame(5, g, (x - 6) + 46, y, 0x72, 52, GameData.srcW[124], GameData.srcH[124], 20, Images.FLIP_HORIZONTAL | Images.FLIP_VERTICAL);
						} else {
							Images.drawFrame(5, g, x - 10, y + 15, GameData.srcX[118], GameData.srcY[118], GameData.srcW[118], GameData.srcH[118], 20, 0);
						}
					} else {
						Images.drawFrame(4, g, x, y, GameData.srcX[23], GameData.srcY[23], GameData.srcW[23], GameData.srcH[23], 20, 0);
						if (selectedIndex == 1) {
							Images.drawFrame(5, g, x - 6, y - 22, GameData.srcX[125], GameData.srcY[125], GameData.srcW[125], GameData.srcH[125], 20, 0);
							Images.drawFrame(5, g, x - 6 + 29, y - 22, 0x83, GameData.srcY[125], GameData.srcW[125], GameData.srcH[125], 20, Images.FLIP_HORIZONTAL);
							Images.drawFrame(5, g, x - 6, y, GameData.srcX[125], 96, GameData.srcW[125], GameData.srcH[125], 20, Images.FLIP_VERTICAL);
							Images.drawFrame(5, g, x - 6 + 29, y, 0x83, 96, GameData.srcW[125], GameData.srcH[125], 20, Images.FLIP_HORIZONTAL | Images.FLIP_VERTICAL);
						}
					}
					// Skill 2 draws three rings moving right 20 px per tick, with spark frames
					// after tick 6.
					if (selectedIndex == 2) {
						int smallX = 0;
						int midX = 0;
						int coreX = 0;
						int smallY = 0;
						int midY = 0;
						int coreY = 0;
						int sparkX = 85;
						int sparkY = enemies[enemyTurn].posY + 5;
						for (byte i = 0; i < 3; i++) {
							switch (i) {
							case 0:
								smallX = 32 + actionTimer * 20;
								smallY = 31;
								midX = 20 + actionTimer * 20;
								midY = 32;
								coreX = 20 + actionTimer * 20;
								coreY = 33;
								sparkX = 43 + actionTimer * 20;
								sparkY = 25;
								break;
							case 1:
								smallX = 64 + actionTimer * 20;
								smallY = 55;
								midX = 52 + actionTimer * 20;
								midY = 56;
								coreX = 52 + actionTimer * 20;
								coreY = 57;
								sparkX = 75 + actionTimer * 20;
								sparkY = 49;
								break;
							case 2:
								smallX = 32 + actionTimer * 20;
								smallY = 79;
								midX = 20 + actionTimer * 20;
								midY = 80;
								coreX = 20 + actionTimer * 20;
								coreY = 81;
								sparkX = 43 + actionTimer * 20;
								sparkY = 73;
								break;
							}
							g.setColor(0, 128, 255);
							g.drawArc(smallX, smallY, 6, 5, 0, 360);
							g.setColor(0, 128, 255);
							g.drawArc(midX, midY, 10, 8, 0, 360);
							g.setColor(255, 255, 255);
							g.drawArc(coreX, coreY, 4, 3, 0, 360);
							if (actionTimer > 6) {
								Images.drawFrame(5, g, sparkX, sparkY + 20, GameData.srcX[119], GameData.srcY[119], GameData.srcW[119], GameData.srcH[119], 20, 0);
							}
						}
					}
				}
			}
			// Damage numbers for each target hit: both slots for a multi-target skill on two foes,
			// otherwise the chosen slot. A 0 shows as a miss unless selectedIndex is 0, and it is
			// hidden only for skill 0.
			if (nextAction != 2) {
				int[] damages = {damageDealt, secondDamage};
				byte minTarget;
				byte maxTarget;
				if (nextAction == 1 && GameData.multiTargetSkills[selectedIndex] && enemyCount == 2) {
					minTarget = 0;
					maxTarget = (byte) (enemies.length - 1);
				} else {
					minTarget = maxTarget = enemyTurn;
				}
				byte k = minTarget;
				byte p = 0;
				while (k <= maxTarget) {
					String str;
					if (damages[p] == 0 && selectedIndex != 0) {
						str = "Miss";
					} else {
						str = "" + damages[p];
					}
					g.setColor(255, 0, 0);
					if (damages[p] != 0 || nextAction != 1 || selectedIndex != 0) {
						g.drawString(str, enemies[k].posX, enemies[k].posY - 10, Graphics.TOP | Graphics.LEFT);
					}
					k++;
					p++;
				}
			}
			break;
		case 5:
			// Enemy turn: the player is drawn 4 px to the left on ticks 2 to 6, with the damage
			// taken shown above.
			if (actionTimer >= 2 && actionTimer <= 6 && !enemies[activeEnemy].frozen) {
				roleX -= 4;
			} else if (actionTimer <= 8) {
			}
			if (!enemies[activeEnemy].frozen) {
				String str;
				if (damageDealt == 0 && selectedIndex != 0) {
					str = "Miss";
				} else {
					str = "" + damageDealt;
				}

				g.setColor(255, 0, 0);
				g.drawString(str, roleX, roleY - 10, Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
		drawMessage(g);
	}

	/**
	 * Status screen by subMenu tab; the battle item list also uses it with subMenu 2.
	 */
	public void drawStatusMenu(Graphics g) {
		drawPanel(g);

		switch (subMenu) {
		case 0:
			g.setColor(0, 0, 0);

			// Tab 0 has two pages chosen by menuIndex. The power and hp labels turn red while
			// powerEffect or hpEffect is active.
			if (menuIndex == 0)
			{
				Images.drawFrame(0, g, 10, 28, 0, 0, 16, 24, 20, 0);
	        	g.drawString("级别：", 30, 26, Graphics.TOP | Graphics.LEFT);
	        	Images.drawNumber(68, 29, player.level, 24, g);
	        	g.drawString("经验：", 30, 41, Graphics.TOP | Graphics.LEFT);
	        	Images.drawNumber(78, 44, -1, 20, g);
	        	Images.drawNumber(71, 44, player.exp, 24, g);
	        	Images.drawNumber(85, 44, player.nextLevelExp, 20, g);
	        	g.drawString("攻击：", 10, 56, Graphics.TOP | Graphics.LEFT);
	        	Images.drawNumber(70, 59, player.damage, 24, g);
	        		
	        	g.drawString("防御：", 10, 71, Graphics.TOP | Graphics.LEFT);
	        	Images.drawNumber(70, 74, player.defence, 24, g);
	        		
	        	if (player.powerEffect != 0) {
					g.setColor(255, 0, 0);
				} else {
					g.setColor(0, 0, 0);
				}
	        	g.drawString("内力：", 10, 86, Graphics.TOP | Graphics.LEFT);
	        	Images.drawNumber(78, 89, -1, 20, g);
	        	Images.drawNumber(71, 89, player.innerPower, 24, g);
	        	Images.drawNumber(85, 89, player.maxInnerPower, 20, g);
	        		
	        	if (player.hpEffect != 0) {
					g.setColor(255, 0, 0);
				} else {
					g.setColor(0, 0, 0);
				}
	        	g.drawString("体力：", 10, 101, Graphics.TOP | Graphics.LEFT);
	        	Images.drawNumber(78, 104, -1, 20, g);
	        	Images.drawNumber(71, 104, player.hp, 24, g);
	        	Images.drawNumber(85, 104, player.maxHp, 20, g);
			}
			else {
				g.drawString("内功：", 10, 26, Graphics.TOP | Graphics.LEFT);
	        	Images.drawNumber(40, 29, player.innerSkill, 20, g);
	        		
	        	g.drawString("金钱：", 10, 41, Graphics.TOP | Graphics.LEFT);
	        	Images.drawNumber(40, 44, player.money, 20, g);
	        	Images.drawFrame(2, g, 90, 44, 103, 26, 11, 8, 20, 0);
			}
			break;
		case 1:
			
	        	drawItemList(g, GameData.categoryNames, null, 25, 25, 0, 5, GameData.categoryNames.length, 18, 65, false, false);
	        	g.setColor(0, 0, 0);
	        	byte[] kinds = new byte[5];
				byte[] levels = new byte[5];
				String str;
				// Each worn value is split by getId and getCount into the two indexes of
				// equipNames; 0 means nothing is worn in that kind.
				for(byte i = 0; i < player.worn.length; i++)
				{
					if(player.worn[i] != 0)
					{
						kinds[i] = (byte) player.formulas.getId(player.worn[i]);
						levels[i] = (byte) player.formulas.getCount(player.worn[i]);
						str = ": " + GameData.equipNames[kinds[i]][levels[i]];
					}
					else
					{
						str = ": " + "无";
					}
					g.drawString(str, 45, 28 + i * 18, 
		                   Graphics.TOP | Graphics.LEFT);
				}
			break;
		case 2:
			g.setColor(118, 61, 0);
			g.drawLine(4, 105, 124, 105);
			// Mode 0 appends the owned count, read through getCharge from formulas.secondary.
			drawGridList(g, GameData.expendNames, player.formulas.expended, player.formulas.secondary, 26, 5, player.formulas.expendedCount, 
					15, 65, false, (byte) 0);
			g.setColor(0, 0, 0);
			g.drawString(GameData.expendDescs[player.formulas.expended[menuIndex][0]][player.formulas.expended[menuIndex][1]], 
					screenWidth / 2, 108, Graphics.TOP | Graphics.HCENTER);
			break;
		case 3:
			g.setColor(118, 61, 0);
			g.drawLine(4, 45, 124, 45);
			drawItemList(g, GameData.skillNames, GameData.skillCosts, 25, 35, 100, 1, player.skillCount, 18, 65, false, true);
			for (byte i = 0; i < GameData.detailTexts[menuIndex].length; i++) {
				g.drawString(GameData.detailTexts[menuIndex][i], screenWidth >> 1, 47 + i * 15, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}
		drawMessage(g);
	}

	/**
	 * Draws the background image with a layered border and corner ornaments. In states 9 and 10 it
	 * adds the four-tab strip with the current tab lit, 30 px per tab, so tab 2 starts at x 64.
	 */
	public void drawPanel(Graphics g) {
		g.drawImage(Images.images[1], screenWidth / 2, screenHeight / 2, 3);

		g.setColor(178, 121, 0);
		g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		g.setColor(96, 52, 0);
		g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
		g.drawRect(1, 2, 1, 1);
		g.drawRect(screenWidth - 2, 2, 1, 1);
		g.drawRect(1, screenHeight - 4, 1, 1);
		g.drawRect(screenWidth - 2, screenHeight - 4, 1, 1);

		g.setColor(178, 121, 0);
		g.drawRect(4, 4, screenWidth - 9, screenHeight - 9);
		g.setColor(132, 90, 0);
		g.fillRect(3, 4, 4, 1);
		g.fillRect(4, 6, 3, 1);
		g.fillRect(3, 7, 1, 1);
		g.fillRect(4, 3, 1, 4);
		g.fillRect(6, 4, 1, 3);
		g.fillRect(7, 3, 1, 1);
		g.fillRect(screenWidth + 3 - 6 - 4, 4, 4, 1);
		g.fillRect(screenWidth + 3 - 7 - 3, 6, 3, 1);
		g.fillRect(screenWidth + 3 - 6 - 1, 7, 1, 1);
		g.fillRect(screenWidth + 3 - 7 - 1, 3, 1, 4);
		g.fillRect(screenWidth + 3 - 9 - 1, 4, 1, 3);
		g.fillRect(screenWidth + 3 - 10 - 1, 3, 1, 1);
		g.fillRect(3, screenHeight + 3 - 7 - 1, 4, 1);
		g.fillRect(4, screenHeight + 3 - 9 - 1, 3, 1);
		g.fillRect(3, screenHeight + 3 - 10 - 1, 1, 1);
		g.fillRect(4, screenHeight + 3 - 6 - 4, 1, 4);
		g.fillRect(6, screenHeight + 3 - 7 - 3, 1, 3);
		g.fillRect(7, screenHeight + 3 - 6 - 1, 1, 1);
		g.fillRect(screenWidth + 3 - 6 - 4, screenHeight + 3 - 7 - 1, 4, 1);
		g.fillRect(screenWidth + 3 - 7 - 3, screenHeight + 3 - 9 - 1, 3, 1);
		g.fillRect(screenWidth + 3 - 6 - 1, screenHeight + 3 - 10 - 1, 1, 1);
		g.fillRect(screenWidth + 3 - 7 - 1, screenHeight + 3 - 6 - 4, 1, 4);
		g.fillRect(screenWidth + 3 - 9 - 1, screenHeight + 3 - 7 - 3, 1, 3);
		g.fillRect(screenWidth + 3 - 10 - 1, screenHeight + 3 - 6 - 1, 1, 1);
		
		if(gameState == 9 || gameState == 10) {
			g.setColor(132, 90, 0);
			g.fillRect(4, 4, 120, 21);
			
			g.setColor(0xFFC207);
			g.fillRect(4 + subMenu * 30, 4, 30, 21);
			
			Images.drawFrame(2, g, 5, 5, 84, 34, 28, 19, 20, 0);
			Images.drawFrame(2, g, 35, 5, 84, 34, 28, 19, 20, 0);
			Images.drawFrame(2, g, 65, 5, 84, 34, 28, 19, 20, 0);
			Images.drawFrame(2, g, 95, 5, 84, 34, 28, 19, 20, 0);
			
			g.setColor(0, 0, 0);
			g.drawString("属", 16, 8, Graphics.TOP | Graphics.LEFT);
			g.drawString("装", 46, 8, Graphics.TOP | Graphics.LEFT);
			g.drawString("道", 76, 8, Graphics.TOP | Graphics.LEFT);
			g.drawString("技", 106, 8, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawTaskText(Graphics g) {
		drawPanel(g);
		g.setColor(0, 0, 0);

		String str1;
		String str2;
		String str3;
		String str4;
		if (player.task == 1) {
			str1 = "需要找到一封";
			str2 = "血书,他被藏在";
			str3 = "一块巨石的下";
			str4 = "面...";
		} else {
			str1 = "需要取得";
			String progressLabel = "已经取得";
			// Tasks other than task 1 show the target item with the goal and the current progress.
			g.drawString(GameData.itemNames[player.taskItem] + "" + player.taskGoal + " 个", screenWidth >> 1, 25, Graphics.TOP | Graphics.HCENTER);
			g.drawString(progressLabel + player.taskProgress + " 个", screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
			if (player.task == 0) {
				str2 = "不管老野猪还是";
				str3 = "小野猪,都给他";
				str4 = "来一招猪口拔牙";
			} else if (player.task == 2) {
				str2 = "杯子就在邪灵猴";
				str3 = "身上,请认真搜";
				str4 = "查每一只猴子";
			} else {
				str2 = "去找地头蛇吧,";
				str3 = "但请注意他们";
				str4 = "是人而不是蛇";
			}
		}
		g.drawString(str1, screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str2, screenWidth >> 1, 55, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str3, screenWidth >> 1, 70, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str4, screenWidth >> 1, 85, Graphics.TOP | Graphics.HCENTER);
	}

	public void drawHelp(Graphics g) {
		drawPanel(g);
		for (int i = 0; i < GameData.helpLines[cursorRow].length; i++) {
			g.setColor(0x000000);
			g.drawString(GameData.helpLines[cursorRow][i], 10, i * 15 + 10, Graphics.TOP | Graphics.LEFT);
		}
		if (cursorRow > 0) {
			if (frameCount % 3 != 0) {
				Images.drawFrame(2, g, 50, 110, 93, 54, 10, 9, 20, Images.FLIP_VERTICAL);
			}
		}
		if (cursorRow < 1) {
			if (frameCount % 3 != 0) {
				Images.drawFrame(2, g, 65, 110, 93, 54, 10, 9, 20, Images.FLIP_VERTICAL);
			}
		}
        
		if (cursorRow > 0) {
			if (frameCount % 3 != 0) {
				Images.drawFrame(2, g, 50, 160, 93, 54, 10, 9, 20, Images.FLIP_VERTICAL);
			}
		}
		if (cursorRow < 1) {
			if (frameCount % 3 != 0) {
				Images.drawFrame(2, g, 50, 160, 93, 54, 10, 9, 20, Images.FLIP_VERTICAL);
			}
		}
	}

	/**
	 * Page cursorRow of menuTexts, with arrows blinking on 2 ticks of 3 when more pages lie above
	 * or below.
	 */
	public void drawMenuList(Graphics g) {
		drawPanel(g);
		for (int i = 0; i < GameData.menuTexts[cursorRow].length; i++) {
			g.setColor(0x000000);
			g.drawString(GameData.menuTexts[cursorRow][i], screenWidth / 2, i * 15 + 10, Graphics.TOP | Graphics.HCENTER);
		}
		if (cursorRow > 0) {
			if (frameCount % 3 != 0) {
				Images.drawFrame(2, g, 50, 110, 93, 54, 10, 9, 20, Images.FLIP_VERTICAL);
			}
		}
		if (cursorRow < 8) {
			if (frameCount % 3 != 0) {
				Images.drawFrame(2, g, 65, 110, 93, 25, 10, 9, 20, 0);
			}
		}
	}
	
	/**
	 * Change screen for one equipment kind: the owned pieces with the selected one's text, and
	 * above them the piece now worn in the kind of row 0.
	 */
	public void drawEquipList(Graphics g) {
		drawPanel(g);
		g.setColor(118, 61, 0);
		g.drawLine(4, 55, 124, 55);
		g.drawLine(4, 108, 124, 108);
		drawGridList(g, GameData.equipNames, player.formulas.equipped, player.formulas.primary, 
				55, 4, player.formulas.equippedCount, 15, 65, false, (byte) 0);
		g.setColor(0, 0, 255);		
		g.drawString(GameData.equipDescs[player.formulas.equipped[menuIndex][0]][player.formulas.equipped[menuIndex][1]], 
				screenWidth / 2, 110, Graphics.TOP | Graphics.HCENTER);
		
		g.setColor(255, 0, 0);
		byte id = (byte) player.formulas.equipped[0][0];
		String str1;
		String str2;
		if (player.worn[id] != 0) {
			str1 = GameData.equipDescs[player.formulas.getId(player.worn[id])][player.formulas.getCount(player.worn[id])];
			str2 = GameData.equipNames[player.formulas.getId(player.worn[id])][player.formulas.getCount(player.worn[id])];						
		} else {
			str1 = "";
			str2 = "当前无装备";
		}
		g.drawString(str1, screenWidth / 2, 40, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str2, screenWidth / 2, 25, Graphics.TOP | Graphics.HCENTER);
		drawMessage(g);
	}

	public void drawShopMenu(Graphics g) {
		drawPanel(g);
		if (shopState != 0) {
			g.setColor(0, 0, 0);
			g.drawLine(4, 20, 124, 20);
			g.drawLine(4, 105, 124, 105);
		}
		switch (shopState) {
		case 0:
			drawVerticalList(g, GameData.shopMenuItems, 25, 3, GameData.shopMenuItems.length, 25, 65, true);
			break;
		case 1:
			drawGridList(g, GameData.equipNames, GameData.equipShopItems, GameData.equipPrices, 22, 4, GameData.equipShopItems.length, 
					21, 65, false, (byte) 1);
			g.setColor(96, 52, 0);
			g.drawString("现有金钱", screenWidth / 2 - 30, 8, Graphics.TOP | Graphics.HCENTER);
			Images.drawNumber(screenWidth / 2 + 30, 10, player.money, 20, g);
			g.drawString(GameData.equipDescs[GameData.equipShopItems[menuIndex][0]][GameData.equipShopItems[menuIndex][1]], 
					screenWidth / 2, 110, Graphics.TOP | Graphics.HCENTER);
			break;
		case 2:
			drawGridList(g, GameData.expendNames, GameData.expendShopItems, GameData.expendPrices, 22, 4, GameData.expendShopItems.length, 
					21, 65, false, (byte) 1);
			g.setColor(0, 0, 255);
			g.drawString("现有金钱", screenWidth / 2 - 30, 8, Graphics.TOP | Graphics.HCENTER);
			Images.drawNumber(screenWidth / 2 + 30, 10, player.money, 20, g);
			g.drawString(GameData.expendDescs[GameData.expendShopItems[menuIndex][0]][GameData.expendShopItems[menuIndex][1]], 
					screenWidth / 2, 110, Graphics.TOP | Graphics.HCENTER);
			break;
		case 3:
			int tempNum;
			int itemHeight2 = 21;
			int[][] tempItem;
			int[][] tempPrice;
			String str;
			String[][] tempName;
			String[][] tempDes;
			int[][] tempNum2;
			// Sell list of at most four rows, in the order handleShopMenu uses: equipment rows,
			// then item rows. Each row shows the name, the owned count and the selling price, a
			// quarter of the buying price.
			int m = Math.min(4, player.formulas.equippedCount + player.formulas.expendedCount);
			// Scrolls so menuIndex stays in the window: with 4 rows and menuIndex 5, listScroll
			// becomes 2.
			if (menuIndex - listScroll > m - 1) {
				listScroll = menuIndex - (m - 1);
			} else if (menuIndex - listScroll < 0) {
				listScroll = menuIndex;
			}
			for (int i = 0; i < m; i++) {
				int y = 22 + itemHeight2 * i;
				int count = (listScroll + i) % (player.formulas.equippedCount + player.formulas.expendedCount);
				if (count >= player.formulas.equippedCount) {
					tempNum = count - player.formulas.equippedCount;
					tempItem = player.formulas.expended;
					tempPrice = GameData.expendPrices;
					tempName = GameData.expendNames;
					tempDes = GameData.expendDescs;
					tempNum2 = player.formulas.secondary;
				} else {
					tempNum = count;
					tempItem = player.formulas.equipped;
					tempPrice = GameData.equipPrices;
					tempName = GameData.equipNames;
					tempDes = GameData.equipDescs;
					tempNum2 = player.formulas.primary;
				}
				int index1 = tempItem[tempNum][0];
				int index2 = tempItem[tempNum][1];
				if (count == menuIndex) {
					g.setColor(0, 92, 171);
				} else {
					g.setColor(0, 0, 0);
				}
				str = " *" + player.formulas.getCharge(tempNum2[index1][index2]) + " " + tempPrice[index1][index2] / 4;
				g.drawString(tempName[index1][index2] + str, 65, y + 4, Graphics.TOP | Graphics.HCENTER);
				if (count == menuIndex) {
					g.setColor(0, 0, 255);
					g.drawString(tempDes[index1][index2], screenWidth / 2, 110, Graphics.TOP | Graphics.HCENTER);
				}
			}
			g.setColor(0, 0, 255);
			g.drawString("现有金钱", screenWidth / 2 - 30, 10, Graphics.TOP | Graphics.HCENTER);
			Images.drawNumber(screenWidth / 2 + 30, 15, player.money, 20, g);
			break;
		}
		drawMessage(g);
	}

	public void drawSystemMenu(Graphics g) {
		drawWorld(g);
		drawVerticalList(g, GameData.systemMenuItems, 25, 3, GameData.systemMenuItems.length, 25, 65, true);
		drawMessage(g);
	}

	/**
	 * Story screen of the transition: the story line in the middle and a caption that types out
	 * one more character every 3 ticks of transitionTimer, capped at its length.
	 */
	public void drawStory(Graphics g) {
		drawPanel(g);
		drawShadowText(g, GameData.storyLines[storyIndex - 1], (screenWidth / 2), (screenHeight / 2), 0, 0, 0, 255, 255, 0, Graphics.TOP | Graphics.HCENTER);
		// At tick 9, 4 characters are shown.
		byte maxLen = (byte) (transitionTimer / 3 + 1);
		if (maxLen > "人心就是江湖....".length()) {
			maxLen = (byte) "人心就是江湖....".length();
		}

		g.setColor(0, 0, 0);

		g.drawString("人心就是江湖....".substring(0, maxLen), 17, 90, Graphics.TOP | Graphics.LEFT);

		g.setColor(128, 0, 0);

		g.drawString("人心就是江湖....".substring(0, maxLen), 16, 90, Graphics.TOP | Graphics.LEFT);
		g.drawString("人心就是江湖....".substring(0, maxLen), 16, 90, Graphics.TOP | Graphics.LEFT);
		drawMessage(g);
	}

	public void drawGameOver(Graphics g) {
		drawPanel(g);
		g.setColor(0, 0, 0);
		g.drawString("胜败乃兵家常事", screenWidth >> 1, (screenHeight >> 1) - 12 - 20, Graphics.TOP | Graphics.HCENTER);
		g.drawString("大侠请重新来过", screenWidth >> 1, (screenHeight >> 1) - 18, Graphics.TOP | Graphics.HCENTER);
	}

	public void drawBackground(Graphics g) {
		g.drawImage(frameImage, 0, 0, 20);
	}

	// Menu that slides open during its first frames; the first visible row is highlighted
	private void drawVerticalList(Graphics g, String[] items, int top, int visible, int total, int spacing, int p, boolean useBackground) {
		int left = 20;
		int h = spacing;
		int num = Math.min(visible, total);
		for (int i = 0; i < num; i++) {
			// For 11 ticks after menuStartFrame the row spacing grows 2 px per tick from 0; after
			// that it is spacing.
			if (frameCount - menuStartFrame < 11) {
				h = (frameCount - menuStartFrame) * 2;
			}
			int j = top + h * i;
			if (useBackground) {
				Images.drawFrame(2, g, left, j, 0, 67, 99, 21, 20, 0);
			}
			// Rows start at menuIndex and wrap, so the selected entry is always the first, white
			// row: menuIndex 4 of 6 with 3 rows shows 4, 5, 0.
			int k = (menuIndex + i) % total;

			if (i == 0) {
				g.setColor(255, 255, 255);
			} else {
				g.setColor(255, 225, 128);
			}
			g.drawString(items[k], 70, j + 4, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Scrolling list of strings with a highlight bar on menuIndex; showExtra adds the matching
	 * extraData number after a label.
	 */
	private void drawItemList(Graphics g, String[] items, byte[] extraData, int top, int textX, int extraX, int visible, int total, int spacing, int effectX, boolean useEffect,
			boolean showExtra) {
		int startX = 35;
		int startY = top;
		int h = spacing;
		int num = Math.min(visible, total);
		// Keeps menuIndex inside the window of num rows from listScroll: with 5 rows and menuIndex
		// 7, listScroll becomes 3, and moving above listScroll pulls it back up to menuIndex.
		if (menuIndex - listScroll > num - 1) {
			listScroll = menuIndex - (num - 1);
		} else if (menuIndex - listScroll < 0) {
			listScroll = menuIndex;
		}
		if (useEffect) {
			g.setColor(0, 92, 171);
			g.drawRect(startX, startY, 59, 61);
			g.drawRect(startX + 2, startY + 2, 55, 57);
			g.setColor(0, 126, 199);
			g.drawRect(startX + 1, startY + 1, 57, 59);
			g.setColor(164, 202, 255);
			g.fillRect(startX + 3, startY + 3, 54, 56);
		}
		for (int i = 0; i < num; i++) {
			int j = top + h * i;

			int k = (listScroll + i) % total;
			if (k == menuIndex) {
				g.setColor(178, 115, 65);
				g.fillRect(6, j + 2, screenWidth - 12, 16);
			}
			g.setColor(0, 0, 0);
			g.drawString(items[k], textX, j + 4, Graphics.TOP | Graphics.HCENTER);
			if (showExtra) {
				g.drawString("内功" + extraData[k], extraX, j + 4, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Scrolling list of two-level names: row k reads {kind, id} from indices[k]; x is the top y, y
	 * the number of rows shown and p the row height. Mode 0 appends an owned count, mode 1 the
	 * extraData value as a price.
	 */
	private void drawGridList(Graphics g, String[][] items, int[][] indices, int[][] extraData, int x, int y, int count, int p, int ii, boolean useEffect, byte mode) {
		int startY = x;
		int h = p;
		int num = Math.min(y, count);
		if (menuIndex - listScroll > num - 1) {
			listScroll = menuIndex - (num - 1);
		} else if (menuIndex - listScroll < 0) {
			listScroll = menuIndex;
		}
		for (int i = 0; i < num; i++) {
			int j = x + h * i;

			int k = (listScroll + i) % count;

			String str = "";
			if (mode == 0) {
				str += " *" + player.formulas.getCharge(extraData[indices[k][0]][indices[k][1]]);
			} else if (mode == 1) {
				str += " " + extraData[indices[k][0]][indices[k][1]];
			}
			if (k == menuIndex) {
				g.setColor(178, 115, 65);
				g.fillRect(6, j + 2, screenWidth - 12, 16);
				drawShadowText(g, items[indices[k][0]][indices[k][1]] + str, 65, j + 2, 255, 255, 255, 128, 0, 0, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setColor(0, 0, 0);
				g.drawString(items[indices[k][0]][indices[k][1]] + str, 65, j + 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Rebuilds the sprites of mapId from spriteTable, taking each sprite's state from
	 * GameData.mapEvents, so hideSprite and showSprite changes last across map changes.
	 */
	public void rebuildSprites() {
		sprites.removeAllElements();
		for (int i = 0; i < spriteTable.spriteCount[mapId]; i++) {
			sprites.addElement(new Sprite(
					spriteTable.spriteType[mapId][i],
					spriteTable.spriteBlocking[mapId][i],
					GameData.spriteParams[mapId][i],
					spriteTable.spriteX[mapId][i],
					spriteTable.spriteY[mapId][i],
					spriteTable.spriteDirection[mapId][i],
					GameData.mapEvents[mapId][i],
					spriteTable.spriteAnim[mapId][i]));
		}
		rebuildVisible();
	}

	/**
	 * Keeps sprites that are not hidden (animFrame 4) and lie from 32 px left of and 48 px above
	 * the view out to viewTilesW and viewTilesH tiles from the camera.
	 */
	public void rebuildVisible() {
		visibleSprites.removeAllElements();
		for (int i = 0; i < sprites.size(); i++) {
			if (((Sprite) sprites.elementAt(i)).animFrame != 4 && ((Sprite) sprites.elementAt(i)).posX >= cameraX - 32
					&& ((Sprite) sprites.elementAt(i)).posX <= cameraX + GameData.viewTilesW * 16 && ((Sprite) sprites.elementAt(i)).posY >= cameraY - 48
					&& ((Sprite) sprites.elementAt(i)).posY <= cameraY + GameData.viewTilesH * 16) {
				visibleSprites.addElement(((Sprite) sprites.elementAt(i)));
			}
		}

		sortVisible();
	}

	/**
	 * Bubble sort by posY, smallest first. Inserting element j at j - 1 and removing the old copy,
	 * now at j + 1, swaps the pair: [A(50), B(30)] becomes [B, A].
	 */
	public void sortVisible() {
		for (byte i = 0; i < visibleSprites.size() - 1; i++) {
			for (byte j = (byte) (visibleSprites.size() - 1); j > i; j--) {
				if (((Sprite) visibleSprites.elementAt(j)).posY < ((Sprite) visibleSprites.elementAt(j - 1)).posY) {
					visibleSprites.insertElementAt(visibleSprites.elementAt(j), j - 1);
					visibleSprites.removeElementAt(j + 1);
				}
			}
		}
	}

	/**
	 * Starts the script for an event: loads it for questIndex and eventResult, skips commands that
	 * produce nothing, then dispatches the first real one. Any exception drops the dialog so the
	 * map carries on.
	 */
	public void handleSpecialEvent() {
		try {
			if (eventResult == -1 || eventResult == -100) {
				return;
			}

			if (dialog == null) {
				dialog = new ScriptReader();
			}

			dialog.load((byte) questIndex, eventResult);
			do {
				dialog.executeNext();
			} while (dialog.commandType == ScriptReader.NONE);

			handleEventResult();
		} catch (Exception e) {
			dialog = null;
			e.printStackTrace();
			System.out.println("====in disposeSpEvent====");
		}
	}

	/**
	 * Dispatches the current script command. Story and stage commands run and then advance the
	 * script recursively, so a chain ends at text, a battle or the end. Text and battle hand
	 * control back, and the script resumes from handleMapInput or from the battle outcome in
	 * tickGame.
	 */
	public void handleEventResult() {
		switch (dialog.commandType) {
		case ScriptReader.NONE:
			// With no command left, or the script paused, the player is freed and the dialog
			// dropped.
			if (!dialog.running) {
				player.animFrame = 0;
				dialog = null;
			} else if (dialog.paused) {
				player.animFrame = 0;
				dialog = null;
			}
			break;
		case ScriptReader.TYPE_TEXT:
			gameState = 1;
			player.animFrame = 2;
			break;
		case ScriptReader.TYPE_STORY:
			// The story position becomes the start position of the next map, which tickGame enters
			// after the transition.
			storyIndex = dialog.story;
			player.startX = dialog.posX;
			player.startY = dialog.posY;
			gameState = 5;
			dialog.executeNext();
			handleEventResult();
			break;
		case ScriptReader.TYPE_BRANCH_STAGE:
			missionId = dialog.stage;
			handleQuestStage(missionId);
			dialog.executeNext();

			handleEventResult();
			break;
		case ScriptReader.TYPE_STAGE:
			missionId = dialog.stage;

			handleQuestStage(missionId);
			dialog.executeNext();

			handleEventResult();
			break;
		case ScriptReader.TYPE_BATTLE:
			bossKind = dialog.bossKind;
			startBossBattle();
			break;
		}
	}

	/**
	 * Rolls 0 to 99 and accepts 0 to 5: a 6% chance on each walking tick.
	 */
	public boolean shouldEncounter() {
		if ((player.random.nextInt() >>> 1) % 100 <= 5) {
			return true;
		}
		return false;
	}

	/**
	 * On a successful roll in an area with encounters, fills the enemy slots and switches to
	 * battle state 6 with the input cleared. It returns false when no battle starts.
	 */
	public boolean startBattle() {
		if (shouldEncounter()) {
			int id = getBattleTerrain();
			if (id == -1) {
				return false;
			}
			for (byte i = 0; i < enemies.length; i++) {
				enemies[i] = null;
			}
			// Values 0 to 40, a 41% chance of a pair of foes.
			if ((player.random.nextInt() >>> 1) % 100 <= 40) {
				encounterType = 2;
				for (byte i = 0; i < enemies.length; i++) {
					int temp = 0;
					if (id == 0 | id == 1) {
						// For base kinds 0 and 1 the variant adds 0 or 2, so base 1 gives kind 1
						// or 3; other bases add 0 or 1, so base 8 gives 8 or 9. The % is applied
						// before the <<.
						temp = (player.random.nextInt() >>> 1) % 2 << 1;
					} else {
						temp = (player.random.nextInt() >>> 1) % 2;
					}
					// A pair stands at y 35 and 65, a single foe at y 50, all at x 100.
					enemies[i] = new Enemy((byte) (id + temp), 100, 35 + i * 30);
				}
			} else {
				encounterType = 1;
				int temp = 0;
				if (id == 0 | id == 1) {
					temp = (player.random.nextInt() >>> 1) % 2 << 1;
				} else {
					temp = (player.random.nextInt() >>> 1) % 2;
				}
				enemies[0] = new Enemy((byte) (id + temp), 100, 50);
			}
			// Random battles allow escape and give the normal rewards.
			ambushFlag = false;
			// animFrame 3 keeps the player out of walking and map input while the battle runs.
			player.animFrame = 3;
			gameState = 6;

			lastKey = -100;
			lastAction = -50;

			menuState = 0;
			menuIndex = 0;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Script-started battle against the single enemy kind bossKind. ambushFlag blocks escape and
	 * sends both win and loss back to the script.
	 */
	public void startBossBattle() {
		ambushFlag = true;
		encounterType = 1;
		enemies[0] = new Enemy(bossKind, 100, 35);

		player.animFrame = 3;
		gameState = 6;

		lastKey = -100;
		lastAction = -50;

		menuState = 0;
		menuIndex = 0;
	}

	/**
	 * Maps the player's pixel position to the base enemy kind of the area. Maps 1, 2 and 4 have
	 * areas; any other map, or a point outside every area, gives -1, which means no encounter.
	 */
	public int getBattleTerrain() {
		switch (mapId) {
		case 1:
			int battleY = player.posY;
			int battleX = player.posX;

			// On map 1, the point (100, 150) lies in the first box and gives base kind 0.
			if ((battleX >= 0 && battleX <= 112) && (battleY >= 0 && battleY <= 208)) {
				return 0;
			} else if ((battleX >= 0 && battleX <= 336) && (battleY >= 224 && battleY <= 336) || (battleX >= 208 && battleX <= 336) && (battleY >= 128 && battleY <= 208)) {
				return 1;
			} else if ((battleX >= 128 && battleX <= 336) && (battleY >= 0 && battleY <= 208)
					|| (battleX >= 128 && battleX <= 192) && (battleY >= 0 && battleY <= 112)) {
				return 8;
			}

			break;
		case 2:
			int tempY = player.posY;
			int tempX = player.posX;

			if ((tempX >= 0 && tempX <= 160) && (tempY >= 0 && tempY <= 336) || (tempX >= 0 && tempX <= 336) && (tempY >= 0 && tempY <= 128)) {
				return 10;
			} else if ((tempX >= 176 && tempX <= 336) && (tempY >= 144 && tempY <= 336)) {
				return 12;
			}

			break;
		case 4:
			int tagY = player.posY;
			int tagX = player.posX;

			if ((tagX >= 0 && tagX <= 192) && (tagY >= 0 && tagY <= 304) || (tagX >= 304 && tagX <= 368) && (tagY >= 208 && tagY <= 352)) {
				return 4;
			} else if ((tagX >= 16 && tagX <= 288) && (tagY >= 320 && tagY <= 368) || (tagX >= 208 && tagX <= 352) && (tagY >= 16 && tagY <= 80)) {
				return 6;
			}

			break;
		default:
			return -1;
		}
		return -1;
	}

	/**
	 * Checks the target slot after a player action; an item turn (nextAction 2) never wins. A kill
	 * clears the slot, and the battle counts as won when a scripted foe falls or when the last
	 * counted foe of a random battle falls.
	 */
	public boolean checkBattleWin() {
		System.out.println("=========================win================================");
		System.out.println(enemyTurn + "=========================win================================" + ambushFlag);

		boolean result = false;
		if (nextAction != 2 && enemies[enemyTurn].hp <= 0) {
			if (ambushFlag) {
				// Scripted kinds 14 and 15 always drop their first listed equipment, and kind 16
				// pays its moneyDrop. No experience is given.
				if (enemies[enemyTurn].spriteType == 14 || enemies[enemyTurn].spriteType == 15) {
					//generate equipment
					player.formulas.addToSlot(GameData.equipKinds[enemies[enemyTurn].spriteType][0], GameData.equipIds[enemies[enemyTurn].spriteType][0], 1, true);
					showMessage("得到" + GameData.equipNames[GameData.equipKinds[enemies[enemyTurn].spriteType][0]][GameData.equipIds[enemies[enemyTurn].spriteType][0]] + "*1");
					System.out.println("generate equip kind:" + GameData.equipKinds[enemies[enemyTurn].spriteType][0] + "id:" + GameData.equipIds[enemies[enemyTurn].spriteType][0] + "*" + 1);
				} else {
					if (enemies[enemyTurn].spriteType == 16) {
						player.money += enemies[enemyTurn].moneyDrop;
						showMessage("得到" + enemies[enemyTurn].moneyDrop + "金币");
						System.out.println("generate expendable m_nMoney");
						System.out.println("this.m_role.m_nMoney is:" + player.money);
					}
				}

				enemies[enemyTurn] = null;
				result = true;
			} else {
				// Experience builds up in expBuffer across a two-enemy fight and is paid when the
				// last one falls. enemyCount is the count taken when the command was chosen.
				expBuffer += calcExpReward(enemies[enemyTurn]);
				System.out.println("this.m_expBuff is:" + expBuffer);
				// enemyCount was taken before this kill, so 1 or less means this was the last foe:
				// drops, task credit and experience are paid, and the effect timers count down.
				if (enemyCount <= 1) {
					generateDrop(enemies[enemyTurn]);
					addTaskProgress(enemies[enemyTurn]);
					player.exp += expBuffer;
					showMessage("得到" + expBuffer + "经验");
					expBuffer = 0;
					System.out.println("this.m_role.m_nCurExp is:" + player.exp);

					result = true;

					player.hpEffectBattles--;
					if (player.hpEffectBattles <= 0) {
						player.hpEffectBattles = 0;
						player.hpEffect = 0;
					}
					player.powerEffectBattles--;
					if (player.powerEffectBattles <= 0) {
						player.powerEffectBattles = 0;
						player.powerEffect = 0;
					}
					player.computeStats();
				}

				enemies[enemyTurn] = null;

				// The level check runs after each kill. A level-up resets exp to 0 rather than
				// carrying the rest over, and fully restores hp and innerPower.
				if (player.exp >= player.nextLevelExp) {
					player.level++;
					player.computeStats();
					player.exp = 0;
					player.hp = player.maxHp;
					player.innerPower = player.maxInnerPower;
					System.out.println("------------------upgrade--------");
					showMessage("恭喜升级");
				}
			}
		}
		return result;
	}

	public boolean isPlayerDefeated() {
		if (player.hp <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Experience scales with how far the player's level is above the enemy's. A gap of 2 or less
	 * gives 100%, 3 gives 80%, 4 gives 60%, 5 gives 40%, 6 or more gives exactly 1, and level 15
	 * or above gives 0. For example, exp 50 with a gap of 4 gives 30.
	 */
	public int calcExpReward(Enemy e) {
		if (player.level >= 15) {
			return 0;
		}
		int reta = player.level - e.level;
		int rate = 0;
		// A player below the enemy's level also has a gap of 2 or less and gets 100%.
		if (reta <= 2) {
			rate = 100;
		} else if (reta == 3) {
			rate = 80;
		} else if (reta == 4) {
			rate = 60;
		} else if (reta == 5) {
			rate = 40;
		} else if (reta >= 6) {
			return 1;
		}

		return e.exp * rate / 100;
	}

	/**
	 * One roll of 0 to 99 decides the drop: 0 to 9 equipment, 10 to 29 items, 30 to 59 money, 60
	 * to 99 nothing.
	 */
	public void generateDrop(Enemy e) {
		int index = (player.random.nextInt() >>> 1) % 100;
		int counter = 0;
		int indexOfEquipArr = 0;
		int num = 1;

		if (index >= 0 && index <= 9) {

			//generate equipment
			int indexOfEquipArrTemp = (player.random.nextInt() >>> 1) % 100;
			for (byte i = 0; i < GameData.equipDropWeights[e.spriteType].length; i++) {
				// Weights are walked as cumulative ranges: weights 60 and 40 give the first piece
				// for 0 to 59 and the second for 60 to 99. A roll past the total weight gives
				// nothing.
				if (indexOfEquipArrTemp >= counter && indexOfEquipArrTemp <= counter + GameData.equipDropWeights[e.spriteType][i] - 1) {
					indexOfEquipArr = i;
					player.formulas.addToSlot(GameData.equipKinds[e.spriteType][indexOfEquipArr], GameData.equipIds[e.spriteType][indexOfEquipArr], 1, true);
					showMessage("得到" + GameData.equipNames[GameData.equipKinds[e.spriteType][indexOfEquipArr]][GameData.equipIds[e.spriteType][indexOfEquipArr]] + "*1");
					System.out.println("generate equip kind:" + GameData.equipKinds[e.spriteType][indexOfEquipArr] + "id:" + GameData.equipIds[e.spriteType][indexOfEquipArr] + "*" + 1);
					return;
				}
				counter += GameData.equipDropWeights[e.spriteType][i];
			}
		} else if (index >= 10 && index <= 29) {

			//generate expendable
			int indexTemp = (player.random.nextInt() >>> 1) % 100;
			int numTemp = 0;
			// One or two item draws, each with a quantity of 1, 2 or 3 and its own weighted pick.
			if (indexTemp >= 0 && indexTemp <= 69) {
				numTemp = 1;//70%
			} else {
				numTemp = 2;//30%
			}

			for (byte n = 0; n < numTemp; n++) {
				counter = 0;
				indexTemp = (player.random.nextInt() >>> 1) % 100;
				if (indexTemp >= 0 && indexTemp <= 49) {
					num = 1;//50%
				} else if (indexTemp >= 50 && indexTemp <= 89) {
					num = 2;//40%
				} else if (indexTemp >= 90 && indexTemp <= 99) {
					num = 3;//10%
				}
				indexTemp = (player.random.nextInt() >>> 1) % 100;
				for (byte i = 0; i < GameData.expendDropWeights[e.spriteType].length; i++) {
					if (indexTemp >= counter && indexTemp <= counter + GameData.expendDropWeights[e.spriteType][i] - 1) {
						indexOfEquipArr = i;
						player.formulas.addToSlot(GameData.expendKinds[e.spriteType][indexOfEquipArr], GameData.expendIds[e.spriteType][indexOfEquipArr], num, false);
						showMessage("得到" + GameData.expendNames[GameData.expendKinds[e.spriteType][indexOfEquipArr]][GameData.expendIds[e.spriteType][indexOfEquipArr]] + "*" + num);
						System.out.println("generate expendable kind:" + GameData.expendKinds[e.spriteType][indexOfEquipArr] + "id:" + GameData.expendIds[e.spriteType][indexOfEquipArr] + "*" + num);
						break;
					}
					counter += GameData.expendDropWeights[e.spriteType][i];
				}
			}
		} else if (index >= 30 && index <= 59) {

			//generate money
			int indexTemp = (player.random.nextInt() >>> 1) % 150;
			// A second roll of 0 to 149 picks the share of moneyDrop: 100%, 90%, 80%, 70% or 60%
			// for 50, 40, 30, 20 and 10 of the values.
			int proportionTemp = 0;
			if (indexTemp >= 0 && indexTemp <= 49) {
				proportionTemp = 100;
			} else if (indexTemp >= 50 && indexTemp <= 89) {
				proportionTemp = 90;
			} else if (indexTemp >= 90 && indexTemp <= 119) {
				proportionTemp = 80;
			} else if (indexTemp >= 120 && indexTemp <= 139) {
				proportionTemp = 70;
			} else {
				proportionTemp = 60;
			}
			// Division happens before the encounter multiplier. moneyDrop 25 at 90% gives 22,
			// doubled to 44 in a two-enemy fight.
			player.money += e.moneyDrop * proportionTemp / 100 * encounterType;
			if (e.moneyDrop * proportionTemp / 100 * encounterType > 0) {
				showMessage("得到" + e.moneyDrop * proportionTemp / 100 * encounterType + "金币");
			}
			System.out.println("generate expendable m_nMoney");
			System.out.println("this.m_role.m_nMoney is:" + player.money);
		} else {
			System.out.println("generate NOTHING!!!!");
		}
	}

	/**
	 * Counts live slots and sets the target range. Slots {null, foe} give enemyCount 1,
	 * singleEnemyFlag 1 and the range 1 to 1, so the cursor can only rest on slot 1; two foes give
	 * 0 to 1.
	 */
	public void updateBattleCounts() {
		enemyCount = 0;
		for (byte i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				enemyCount += 1;
			}
		}
		if (enemyCount == 1) {
			if (enemies[0] != null) {
				singleEnemyFlag = 0;
			} else {
				singleEnemyFlag = 1;
			}
		}

		if (enemyCount == 1 && singleEnemyFlag == 1) {
			menuIndex = 1;
			minChoice = 1;
			maxChoice = enemyCount;
		} else {
			menuIndex = 0;
			minChoice = 0;
			maxChoice = (byte) (enemyCount - 1);
		}
	}

	/**
	 * Lowest live slot, or 0 if every slot is empty.
	 */
	public void findFirstEnemy() {
		activeEnemy = 0;
		for (byte i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				activeEnemy = i;
				break;
			}
		}
	}

	/**
	 * Applies the effect of the action in menuState at once: 4 is the player's command, 5 the
	 * attack of activeEnemy. Damage above 0 is subtracted and hp is floored at 0; drawBattle shows
	 * damageDealt while the action plays.
	 */
	public void applyHit() {
		damageDealt = 0;
		// -1 marks secondDamage as unused until a two-target skill sets it.
		secondDamage = -1;
		if (menuState == 4) {//player
			System.out.println("m_nextDo is:" + nextAction);
			if (nextAction == 0) {
				// A plain attack passes -1 to countHurtEnemy, where skills pass their computed
				// points.
				damageDealt = enemies[enemyTurn].countHurtEnemy(player, -1);
				System.out.println("this.m_hurt is : " + damageDealt);
				if (damageDealt > 0) {
					enemies[enemyTurn].hp -= damageDealt;
				}
				if (enemies[enemyTurn].hp < 0) {
					enemies[enemyTurn].hp = 0;
				}
			} else if (nextAction == 1) {
				System.out.println("this.m_nextDo == 1");
				playerAttack();
			} else if (nextAction == 2) {
				System.out.println("this.m_nextDo == 2");
				useExpendable(selectedIndex);
			}

		} else if (menuState == 5) {//enemy
			damageDealt = player.countHurtRole(enemies[activeEnemy]);
			System.out.println("this.m_hurt is : " + damageDealt);
			if (damageDealt > 0) {
				player.hp -= damageDealt;
			}
			if (player.hp < 0) {
				player.hp = 0;
			}
		}
	}

	/**
	 * Works out the points of the chosen skill, applies them through countHurtEnemy to one or both
	 * foes, then pays the skill's innerPower cost.
	 */
	public void playerAttack() {
		int personPoint = 0;
		int petPoint = 0;
		System.out.println("this.m_nextDoDetail is: " + selectedIndex);

		// With integer division, (1 - defence / relValue) is 1 while defence is below relValue and
		// 0 or less from there on. At level 4, relValue is 300: defence 150 keeps the full
		// multiplier, defence 300 removes it.
		int relValue = player.level * 25 + 200;
		switch (selectedIndex) {
		case 0:
			// Skill 0 deals no points; for any hp of 0 or more the else branch sets hp to maxHp.
			personPoint = 0;
			if (player.hp + (player.maxHp << 2) < player.maxHp) {
				player.hp += (player.maxHp << 0);
			} else {
				player.hp = player.maxHp;
			}
			break;
		case 1:
			// Skill 1 is 130% of damage while the multiplier holds: damage 40 gives 52.
			personPoint = player.damage * 13 * (1 - enemies[enemyTurn].defence / relValue) / 10;

			break;
		case 2:
			// Skill 2 hits both foes at 120% when two are alive, each against its own defence.
			if (enemyCount == 2) {
				personPoint = player.damage * 12 * (1 - enemies[0].defence / relValue) / 10;
				petPoint = player.damage * 12 * (1 - enemies[1].defence / relValue) / 10;
			} else {
				personPoint = player.damage * 12 * (1 - enemies[enemyTurn].defence / relValue) / 10;
			}
			break;
		case 3:
			// Skill 3 adds 10 to player.damage itself, not to a local, before its 120% hit.
			player.damage += 10;
			personPoint = player.damage * 12 * (1 - enemies[enemyTurn].defence / relValue) / 10;
			break;
		}
		if (GameData.multiTargetSkills[selectedIndex] && enemyCount == 2) {
			damageDealt = enemies[0].countHurtEnemy(player, personPoint);
			secondDamage = enemies[1].countHurtEnemy(player, petPoint);
			if (damageDealt > 0) {
				enemies[0].hp -= damageDealt;
			}
			if (secondDamage > 0) {
				enemies[1].hp -= secondDamage;
			}
		} else {
			damageDealt = enemies[enemyTurn].countHurtEnemy(player, personPoint);
			if (damageDealt > 0) {
				enemies[enemyTurn].hp -= damageDealt;
			}
		}

		// The cost is paid after the hit and floored at 0.
		player.innerPower -= GameData.skillCosts[selectedIndex];
		if (player.innerPower < 0) {
			player.innerPower = 0;
		}
	}

	/**
	 * Uses one item from expended row index. Kind 0 raises hp and kind 1 raises innerPower,
	 * both capped at their limits afterward.
	 */
	public void useExpendable(byte index) {
		System.out.println("-------------------in expendableEffect");
		System.out.println("this.m_role.m_prop.m_curExpenableNum is:" + player.formulas.expendedCount);
		int tempKind = player.formulas.expended[index][0];
		int tempID = player.formulas.expended[index][1];
		System.out.println("tempKind is: " + tempKind);
		System.out.println("tempID is: " + tempID);
		switch (tempKind) {
		case 0:

			switch (tempID) {
			case 0:
				player.hp += 30;
				break;
			case 1:
				player.hp += 60;
				break;
			case 2:
				player.hp += 90;
				break;
			}
			break;
		case 1:
			switch (tempID) {
			case 0:
				player.innerPower += 20;
				break;
			case 1:
				player.innerPower += 40;
				break;
			case 2:
				player.innerPower += 80;
				break;
			}
			break;
		}
		// One unit is used up whatever the kind, and the caps apply afterwards: hp 100 of 120 with
		// kind 0 id 1 becomes 160, then 120.
		player.formulas.consumeCharge(tempKind, tempID, false);

		if (player.hp > player.maxHp) {
			player.hp = player.maxHp;
		}
		if (player.innerPower > player.maxInnerPower) {
			player.innerPower = player.maxInnerPower;
		}
		player.computeStats();
	}

	/**
	 * Task progress counts kills of kind player.taskEnemyKind, itemsPerKill per kill, capped at
	 * taskGoal. The pickup message shows only while the goal is unmet.
	 */
	public void addTaskProgress(Enemy e) {
		if (player.task != -1) {
			if (player.taskEnemyKind == e.spriteType) {
				if (player.taskProgress < player.taskGoal) {
					if (itemsPerKill > 0) {
						showMessage(GameData.itemNames[player.taskItem] + "*" + itemsPerKill);
					}
				}
				player.taskProgress += itemsPerKill;
				if (player.taskProgress > player.taskGoal) {
					player.taskProgress = player.taskGoal;
				}
			}
		}
	}

	/**
	 * Queues a message in the first free slot after messageHead, wrapping around, with the head
	 * slot checked last. With an empty queue at head 0 it lands in slot 1 and shows once
	 * drawMessage has moved past slot 0. If all 6 slots are full the message is dropped.
	 */
	public static void showMessage(String msg) {
		int head = messageHead;
		for (int i = 0; i < messages.length; i++) {
			head++;

			if (head >= messages.length) {
				head = 0;
			}
			if (messages[head] == null) {
				messages[head] = msg;
				return;
			}
		}
	}

	/**
	 * Shows the head message for 10 paints, then frees it and moves the head. If the next slot is
	 * empty the timer stays at 30, so each later paint moves the head one slot until a message is
	 * found.
	 */
	private void drawMessage(Graphics g) {
		synchronized (GameScreen.messages) {
			if (messageTimer < 30) {
				messageTimer += 3;
				if (messages[messageHead] != null) {
					Images.drawFrame(2, g, 4, 13, 0, 0, 122, 25, 20, 0);
					Images.drawFrame(2, g, -4, 15, 0, 67, 17, 21, 20, 0);
					Images.drawFrame(2, g, 115, 15, 82, 67, 17, 21, 20, 0);
					g.setColor(0xFFFFFF);
					g.drawString(messages[messageHead], screenWidth >> 1, 20, Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				messages[messageHead] = null;
				messageHead++;
				if (messageHead >= messages.length) {
					messageHead = 0;
				}
				if (messages[messageHead] != null) {
					messageTimer = 0;
				}
			}
		}
	}

	/**
	 * Frees slots from the head up to the first empty one.
	 */
	public static void clearMessages() {
		synchronized (GameScreen.messages) {
			while (messages[messageHead] != null) {
				messages[messageHead] = null;
				messageHead++;
				if (messageHead >= messages.length) {
					messageHead = 0;
				}
			}
		}
	}

	/**
	 * Writes the game into one record of store jx. The field order here is the format loadGame
	 * reads, so the two must change together; taskProgress is written only while a task is active.
	 */
	private boolean saveGame() {
		RecordStore store = null;

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(output);

		try {
			dout.writeByte(GameScreen.mapId);

			for (int i = 0; i < GameScreen.questFlags.length; i++) {
				dout.writeByte(GameScreen.questFlags[i]);
			}

			for (int i = 0; i < GameData.mapEvents.length; i++) {
				for (int j = 0; j < GameData.mapEvents[i].length; j++) {
					dout.writeByte(GameData.mapEvents[i][j]);
				}
			}

			dout.writeInt(player.posX);
			dout.writeInt(player.posY);

			// Worn pieces are stored as ints, one per kind, in slot order.
			for (byte i = 0; i < player.worn.length; i++) {
				dout.writeInt(player.worn[i]);
			}
			
			dout.writeInt(player.hpEffect);
			dout.writeInt(player.powerEffect);
			dout.writeByte(player.hpEffectBattles);
			dout.writeByte(player.powerEffectBattles);

			dout.writeByte(player.level);
			dout.writeInt(player.hp);
			dout.writeInt(player.innerPower);
			dout.writeInt(player.exp);
			dout.writeInt(player.money);
			dout.writeByte(player.skillCount);

			dout.writeByte(player.task);
			if (player.task != -1) {
				dout.writeByte(player.taskProgress);
			}
			for (byte i = 0; i < player.formulas.primary.length; i++) {
				for (byte j = 0; j < player.formulas.primary[i].length; j++) {
					dout.writeInt(player.formulas.primary[i][j]);
				}
			}
			for (byte i = 0; i < player.formulas.secondary.length; i++) {
				for (byte j = 0; j < player.formulas.secondary[i].length; j++) {
					dout.writeInt(player.formulas.secondary[i][j]);
				}
			}
			
			byte[] data = output.toByteArray();
			// The store is opened with create first so deleteRecordStore can find it; it is then
			// made afresh, so the data becomes record 1, the id loadGame reads.
			store = RecordStore.openRecordStore("jx", true);
			store.closeRecordStore();
			RecordStore.deleteRecordStore("jx");
			store = RecordStore.openRecordStore("jx", true);
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure false is returned after the finally block has closed the streams and the
			// store.
			return false;
		} finally {
			try {
				output.close();
				output = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dout.close();
				dout = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				store.closeRecordStore();
				store = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Reads the record that saveGame wrote, in the same order. It returns false when there is no
	 * record or the data runs short; in that case the fields read so far have already been
	 * changed.
	 */
	private boolean loadGame() {
		RecordStore store = null;

		byte[] data = null;
		ByteArrayInputStream input = null;
		DataInputStream din = null;

		try {
			store = RecordStore.openRecordStore("jx", false);
			data = store.getRecord(1);
		} catch (Exception e) {
			// No save yet is the expected way here, not a fault, so no stack trace is printed.
			System.out.println("aaaaaaaaaaaaaaain loadGame closeRecordStore!!!!!");
			// A store that opened but holds no record is closed again: RMS refuses to delete an open
			// store.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return false;
		}

		try {
			input = new ByteArrayInputStream(data);
			din = new DataInputStream(input);

			GameScreen.mapId = din.readByte();

			for (int i = 0; i < GameScreen.questFlags.length; i++) {
				GameScreen.questFlags[i] = din.readByte();
			}

			for (int i = 0; i < GameData.mapEvents.length; i++) {
				for (int j = 0; j < GameData.mapEvents[i].length; j++) {
					GameData.mapEvents[i][j] = din.readByte();
				}
			}
			// The saved position goes to startX and startY, not to posX and posY.
			player.startX = din.readInt();
			player.startY = din.readInt();
			for (byte i = 0; i < player.worn.length; i++) {
				player.worn[i] = din.readInt();
			}
			player.hpEffect = din.readInt();
			player.powerEffect = din.readInt();
			player.hpEffectBattles = din.readByte();
			player.powerEffectBattles = din.readByte();
			player.level = din.readByte();
			player.hp = din.readInt();
			player.innerPower = din.readInt();
			player.exp = din.readInt();
			player.money = din.readInt();
			player.skillCount = din.readByte();
			
			player.task = din.readByte();
			if (player.task != -1) {
				// taskProgress is assigned after giveTask, so the saved progress is the value that
				// remains.
				player.giveTask(player.task);
				player.taskProgress = din.readByte();
			}
			for (byte i = 0; i < player.formulas.primary.length; i++) {
				for (byte j = 0; j < player.formulas.primary[i].length; j++) {
					player.formulas.primary[i][j] = din.readInt();
				}
			}
			for (byte i = 0; i < player.formulas.secondary.length; i++) {
				for (byte j = 0; j < player.formulas.secondary[i].length; j++) {
					player.formulas.secondary[i][j] = din.readInt();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				din.close();
				din = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				input.close();
				input = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				store.closeRecordStore();
				store = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Runs a quest stage command from the script. Multi-step stages keep their step in
	 * questFlags[questIndex] and advance it when their condition is met; many stages also hide and
	 * show map sprites or redirect the script through ScriptReader.lineIndex.
	 */
	public void handleQuestStage(byte stage) {
		switch (stage) {
		case 0:
			gameState = 7;
			menuIndex = 0;
			break;
		case 1:
			// Task quest steps: 0 gives the task, 1 branches the script on progress and moves to
			// step 2 once the goal is met, 2 pays the reward and ends the task, 3 plays a time
			// skip.
			switch (GameScreen.questFlags[(byte) questIndex]) {
			case 0:
				GameScreen.questFlags[(byte) questIndex] = 1;

				player.giveTask((byte) 0);
				showMessage("接到新任务");
				break;
			case 1:
				branchOnTaskGoal();

				if (player.taskProgress >= player.taskGoal) {
					GameScreen.questFlags[(byte) questIndex] = 2;
				}
				break;
			case 2:
				giveTaskReward();
				showMessage("任务完成");
				showMessage("奖励:草鞋*1");

				player.task = -1;
				GameScreen.questFlags[(byte) questIndex] = 3;
				break;
			case 3:
				// The time skip reuses the story transition: state 5 enters a map at this start
				// position after 30 ticks.
				player.startX = 288;
				player.startY = 144;
				gameState = 5;
				hideSprite(1, (byte) 0, (byte) 0);
				hideSprite(4, (byte) 0, (byte) 3);
				hideSprite(5, (byte) 0, (byte) 4);
				hideSprite(6, (byte) 0, (byte) 5);
				showSprite(3, (byte) 0, (byte) 2);
				showSprite(10, (byte) 0, (byte) 9);
				showMessage("一个月之后…");
				break;
			}
			break;
		case 2:
			player.giveTask((byte) 1);
			showMessage("寻找血书");
			hideSprite(2, (byte) 0, (byte) 1);
			GameScreen.questFlags[7] = 1;
			GameScreen.questFlags[8] = 1;
			GameScreen.questFlags[9] = 1;
			showSprite(11, (byte) 1, (byte) 0);
			break;
		case 3:
			hideSprite(3, (byte) 0, (byte) 2);
			break;
		case 4:
			hideSprite(10, (byte) 0, (byte) 9);
			showSprite(2, (byte) 0, (byte) 1);
			showSprite(7, (byte) 0, (byte) 6);
			showSprite(8, (byte) 0, (byte) 7);
			showSprite(9, (byte) 0, (byte) 8);
			break;
		case 5:
			hideSprite(11, (byte) 1, (byte) 0);
			hideSprite(7, (byte) 0, (byte) 6);
			hideSprite(8, (byte) 0, (byte) 7);
			hideSprite(9, (byte) 0, (byte) 8);
			showSprite(12, (byte) 1, (byte) 1);
			showSprite(4, (byte) 0, (byte) 3);
			showSprite(5, (byte) 0, (byte) 4);
			showSprite(6, (byte) 0, (byte) 5);
			break;
		case 6:
			switch (GameScreen.questFlags[(byte) questIndex]) {
			case 0:
				player.task = -1;
				showMessage("获得物品:血书");
				GameScreen.questFlags[(byte) questIndex] = 1;
				break;
			case 1:
				showSprite(13, (byte) 1, (byte) 2);
				hideSprite(12, (byte) 1, (byte) 1);
				break;
			}
			break;
		case 7:
			switch (GameScreen.questFlags[(byte) questIndex]) {
			case 0:
				if (player.hp > 0) {
					// Redirects the script: to args[2] if the player survived, to args[1]
					// otherwise, as branchOnSurvival does.
					ScriptReader.lineIndex = (short) Integer.parseInt(ScriptReader.args[2]);
				} else {
					ScriptReader.lineIndex = (short) Integer.parseInt(ScriptReader.args[1]);
				}
				GameScreen.questFlags[(byte) questIndex] = 1;
				// falls through to the outcome check
			case 1:
				if (player.hp > 0) {
					hideSprite((byte) questIndex, (byte) 1, (byte) 2);
					showSprite(17, (byte) 5, (byte) 0);
					showSprite(18, (byte) 5, (byte) 1);
					showSprite(19, (byte) 5, (byte) 2);
				} else {
					// A loss here ends on the game over screen.
					gameState = 4;
				}
				break;
			}
			break;
		case 8:
			switch (GameScreen.questFlags[(byte) questIndex]) {
			case 0:
				player.giveTask((byte) 3);
				showMessage("接到新任务");
				GameScreen.questFlags[(byte) questIndex] = 1;
				showSprite(31, (byte) 3, (byte) 6);
				showSprite(32, (byte) 3, (byte) 7);
				showSprite(33, (byte) 3, (byte) 8);
				showSprite(34, (byte) 3, (byte) 9);
				break;
			case 1:
				branchOnTaskGoal();

				if (player.taskProgress >= player.taskGoal) {
					GameScreen.questFlags[(byte) questIndex] = 2;
				}
				break;
			case 2:
				giveTaskReward();
				showMessage("任务完成");
				showMessage("奖励:缎袍*1");

				player.task = -1;
				GameScreen.questFlags[(byte) questIndex] = 3;
				break;
			case 3:
				GameScreen.questFlags[32] = 1;
				GameScreen.questFlags[33] = 1;
				GameScreen.questFlags[34] = 1;
				break;
			}
			break;
		case 9:
			hideSprite(31, (byte) 3, (byte) 6);
			hideSprite(32, (byte) 3, (byte) 7);
			showSprite(62, (byte) 3, (byte) 13);
			break;
		case 10:
			hideSprite(33, (byte) 3, (byte) 8);
			hideSprite(34, (byte) 3, (byte) 9);
			GameScreen.questFlags[32] = 2;
			break;
		case 11:
			hideSprite(61, (byte) 3, (byte) 12);
			break;
		case 12:
			cursorRow = 0;
			gameState = 15;
			break;
		case 13:
			switch (GameScreen.questFlags[(byte) questIndex]) {
			case 0:
				player.giveTask((byte) 2);
				showMessage("接到新任务");
				GameScreen.questFlags[(byte) questIndex] = 1;
				break;
			case 1:
				branchOnTaskGoal();

				if (player.taskProgress >= player.taskGoal) {
					GameScreen.questFlags[(byte) questIndex] = 2;
				}
				break;
			case 2:
				if (player.task != -1) {
					giveTaskReward();
					showMessage("任务完成");
					showMessage("奖励:布鞋*1");
					player.task = -1;
					// Step 2 of stage 13 acts only while the task is still active, so the reward
					// is paid once.
					GameScreen.questFlags[40] = 1;
					showSprite(40, (byte) 1, (byte) 8);
					showSprite(61, (byte) 3, (byte) 12);
					showSprite(23, (byte) 3, (byte) 0);
				}
				break;
			}
			break;
		}
	}

	/**
	 * Hides the first sprite of the given type (animFrame 4, which rebuildVisible skips) and
	 * writes 4 into GameData.mapEvents, so the state lasts through rebuildSprites and saves. The
	 * mapEvents entry is written even if no loaded sprite matches.
	 */
	public void hideSprite(int type, byte scriptMap, byte scriptIndex) {
		for (int i = 0; i < sprites.size(); i++) {
			if (((Sprite) sprites.elementAt(i)).spriteType == type) {
				((Sprite) sprites.elementAt(i)).animFrame = 4;
				break;
			}
		}
		GameData.mapEvents[scriptMap][scriptIndex] = 4;
	}

	/**
	 * The reverse of hideSprite: animFrame 0 on the first match and entry 0 in mapEvents.
	 */
	public void showSprite(int type, byte scriptMap, byte scriptIndex) {
		for (int i = 0; i < sprites.size(); i++) {
			if (((Sprite) sprites.elementAt(i)).spriteType == type) {
				((Sprite) sprites.elementAt(i)).animFrame = 0;
				break;
			}
		}
		GameData.mapEvents[scriptMap][scriptIndex] = 0;
	}

	/**
	 * Sets the script's next line from the command arguments: args[2] when the goal is met,
	 * args[1] otherwise, both parsed as decimal numbers.
	 */
	public void branchOnTaskGoal() {
		if (player.taskProgress >= player.taskGoal) {
			ScriptReader.lineIndex = (short) Integer.parseInt(ScriptReader.args[2]);
		} else {
			ScriptReader.lineIndex = (short) Integer.parseInt(ScriptReader.args[1]);
		}
	}

	/**
	 * Same redirect as branchOnTaskGoal, chosen by whether the player's hp is above 0.
	 */
	public void branchOnSurvival() {
		if (player.hp > 0) {
			ScriptReader.lineIndex = (short) Integer.parseInt(ScriptReader.args[2]);
		} else {
			ScriptReader.lineIndex = (short) Integer.parseInt(ScriptReader.args[1]);
		}
	}

	/**
	 * A negative rewardKind pays rewardAmount in money. Kinds 0–4 give equipment, and kinds 5 and up
	 * give items of kind rewardKind - 5, so 6 gives item kind 1.
	 */
	public void giveTaskReward() {
		if (player.rewardKind < 0) {
			player.money += player.rewardAmount;
		} else {
			byte kind = player.rewardKind;
			boolean isEquipped = true;
			if (player.rewardKind > 4) {
				kind = (byte)(player.rewardKind - 5);
				isEquipped = false;
			}
			player.formulas.addToSlot(kind, player.rewardId, player.rewardAmount, isEquipped);
		}
	}
}
