/*
 * Test harness shared by every test class: boot or start loads the MIDlet, and every other helper
 * reads, writes or calls members of the game's objects by name. Input goes through keyPressed and
 * keyReleased with the codes from GameData, randomness through a replaced Sprite.random, and time
 * only through step, so a test controls each frame. midlet and screen are static and change only
 * when start runs, so callers must read them again afterwards.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet once in MicroEmulator, as the game starts in its host, and drives the running
 * GameScreen through its own key, tick and draw methods. The emulator's MIDlet class loader holds
 * the game's classes, so they are reached by reflection. The game thread is paused (active =
 * false) and each step runs what one frame of its loop runs: updateState, tickGame, a paint.
 */
final class Game {
	static MIDlet midlet;
	static Object screen;
	private static Graphics g;

	static synchronized void boot() {
		// boot starts the game only while midlet is null, so later test classes share the same
		// running MIDlet and its state.
		if (midlet == null) {
			start();
		}
	}

	/**
	 * Closes the running MIDlet, as closing the emulator does, and starts it afresh: new classes,
	 * so new static state, and the saves kept in the emulator's record store.
	 */
	static synchronized void start() {
		if (midlet != null) {
			// destroyApp(true) and a join of up to two seconds let the old game thread end before
			// a new instance starts.
			call(midlet, "destroyApp", true);
			try {
				((Thread) get(midlet, "gameThread")).join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "Midlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		set(cls("GameScreen"), "active", false);
		screen = get(midlet, "canvas");
		// 128 × 128 matches the game's view, so drawState paints into an image of screen size.
		g = Image.createImage(128, 128).getGraphics();
		pause(300);
	}

	static Class<?> cls(String name) {
		try {
			// The class must come from the MIDlet's loader; the same name loaded by the test's own
			// loader would be a separate class with its own statics. Passing true runs static
			// initializers such as GameData's.
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) {
		// getDeclaredField sees only one class's own fields, so the loop climbs through
		// superclasses. A Class target starts at that class, for static fields.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** A field of an object, or a static field when target is a Class. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static int num(Object target, String name) {
		// Going through Number lets byte, short and int fields all read back as int.
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) {
		Field f = field(target, name);
		try {
			Class<?> t = f.getType();
			// Field.set widens but never narrows, so an Integer meant for a byte or short field is
			// narrowed first. Without this, setting a byte field from 5 would throw
			// IllegalArgumentException.
			if (value instanceof Integer && t == byte.class) {
				value = (byte) (int) (Integer) value;
			} else if (value instanceof Integer && t == short.class) {
				value = (short) (int) (Integer) value;
			}
			f.set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method by name and argument count; int arguments are narrowed to the parameter types. */
	static Object call(Object target, String name, Object... args) {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first declared method with this name and argument count is used, so
				// overloads with the same count cannot be told apart. Only byte parameters are
				// narrowed here, not short.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					Class<?>[] types = m.getParameterTypes();
					for (int i = 0; i < args.length; i++) {
						if (args[i] instanceof Integer && types[i] == byte.class) {
							args[i] = (byte) (int) (Integer) args[i];
						}
					}
					try {
						m.setAccessible(true);
						return m.invoke(target instanceof Class ? null : target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						// The game's own exception is passed on as the cause, so a failure shows
						// it rather than the reflection wrapper.
						throw new AssertionError("exception in " + name, e.getCause());
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** A new object of a game class, by argument count; int arguments are narrowed as in call. */
	static Object make(String name, Object... args) {
		for (java.lang.reflect.Constructor<?> c : cls(name).getDeclaredConstructors()) {
			if (c.getParameterCount() == args.length) {
				Class<?>[] types = c.getParameterTypes();
				for (int i = 0; i < args.length; i++) {
					if (args[i] instanceof Integer && types[i] == byte.class) {
						args[i] = (byte) (int) (Integer) args[i];
					}
				}
				try {
					return c.newInstance(args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no constructor of " + name);
	}

	static Object player() {
		return get(cls("GameScreen"), "player");
	}

	static int state() {
		return num(screen, "gameState");
	}

	/** One frame of the game loop; drawing must not throw. */
	static void step() {
		call(screen, "updateState");
		call(screen, "tickGame");
		call(screen, "drawState", g);
	}

	static void steps(int n) {
		for (int i = 0; i < n; i++) {
			step();
		}
	}

	private static int code(int action) {
		// The first entry with the action wins, so arrows and fire use the negative codes: action
		// 2 gives -2, never 56.
		int[] codes = (int[]) get(cls("GameData"), "keyCodes");
		int[] actions = (int[]) get(cls("GameData"), "keyActions");
		for (int i = 0; i < codes.length; i++) {
			if (actions[i] == action) {
				return codes[i];
			}
		}
		throw new AssertionError("no key for action " + action);
	}

	/** Holds the key of a game action (1 up, 2 down, 3 left, 4 right, 5 fire, 6 left soft, 7 right soft) for some frames. */
	static void hold(int action, int frames) {
		call(screen, "keyPressed", code(action));
		steps(frames);
		// The extra step after keyReleased lets the game see the release, so press(a) takes two
		// frames in all.
		call(screen, "keyReleased", code(action));
		step();
	}

	static void press(int action) {
		hold(action, 1);
	}

	/** The game's shared random source takes these rolls, then 99s. */
	static Rolls rolls(Integer... rolls) {
		Rolls r = new Rolls(rolls);
		set(cls("Sprite"), "random", r);
		return r;
	}

	/** Whether a message with this text waits in the message queue; the queue is emptied. */
	static boolean said(String text) {
		String[] queue = (String[]) get(cls("GameScreen"), "messages");
		boolean found = java.util.Arrays.asList(queue).contains(text);
		// Clearing the queue means each message is found at most once; newGame calls said("") just
		// to empty it.
		java.util.Arrays.fill(queue, null);
		return found;
	}

	/** A new game on map 0, past the opening, with rolls of 99 (no encounters) and no messages. */
	static void newGame() {
		// rolls() with no values gives 99s only. choose(0) starts a new game, and press(7), the
		// right soft key, skips the opening scroll.
		rolls();
		said("");
		choose(0);
		press(7);
	}

	/** Opens the main menu, past its splash, and confirms the entry at this index. */
	static void choose(int entry) {
		set(screen, "gameState", 13);
		set(screen, "firstEntry", false);
		set(cls("GameScreen"), "menuIndex", entry);
		press(5);
	}

	/** Puts the player on a map at x, y as entering it does. */
	static void enter(int map, int x, int y) {
		set(player(), "startX", x);
		set(player(), "startY", y);
		set(cls("GameScreen"), "mapId", map);
		call(screen, "enterMap");
	}

	/** Walks into the figure of this type from just below it, or above it by a wall, starting its script. */
	static void talkTo(int type) {
		for (Object s : (java.util.Vector<?>) get(cls("GameScreen"), "sprites")) {
			if (num(s, "spriteType") == type) {
				int x = num(s, "posX");
				int below = num(s, "posY") + num(s, "height") + 8;
				byte[] tiles = (byte[]) get(cls("GameData"), "mapTiles");
				int width = ((int[]) get(cls("GameData"), "mapWidths"))[num(cls("GameScreen"), "mapId")];
				// Worked example: a figure at posY 128 with height 24 gives below = 160. On a
				// 24-row map, 160 + 24 = 184 is inside its 384 pixels, and the tile at row (160 +
				// 23) / 16 = 11 under column x / 16 decides. If that tile is positive, the player
				// stands at y 160 and walks up; otherwise the player stands at 128 - 32 = 96 and
				// walks down.
				boolean up = below + 24 < tiles.length / width * 16 && tiles[(below + 23) / 16 * width + x / 16] > 0;
				enter(num(cls("GameScreen"), "mapId"), x, up ? below : num(s, "posY") - 32);
				int action = up ? 1 : 2;
				// The first press only turns the player. Holding the key then walks into the
				// figure until animFrame reaches 2 (the open dialog that readAll also checks), the
				// state leaves the map, or 12 frames pass.
				press(action);
				call(screen, "keyPressed", code(action));
				for (int i = 0; i < 12 && state() == 1 && num(player(), "animFrame") < 2; i++) {
					step();
				}
				call(screen, "keyReleased", code(action));
				return;
			}
		}
		throw new AssertionError("no figure of type " + type + " here");
	}

	/** Pages through the dialog open on the map until its script stops showing text. */
	static void readAll() {
		// At most 40 presses, so a script whose text never closes cannot hang the test.
		for (int i = 0; i < 40 && state() == 1 && num(player(), "animFrame") == 2; i++) {
			press(5);
		}
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
