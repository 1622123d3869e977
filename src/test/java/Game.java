import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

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
		if (midlet != null) {
			return;
		}
		Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "Midlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		set(cls("GameScreen"), "active", false);
		screen = get(midlet, "canvas");
		g = Image.createImage(128, 128).getGraphics();
		pause(300);
	}

	static Class<?> cls(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) {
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
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) {
		Field f = field(target, name);
		try {
			Class<?> t = f.getType();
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
						throw new AssertionError("exception in " + name, e.getCause());
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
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
		call(screen, "keyReleased", code(action));
		step();
	}

	static void press(int action) {
		hold(action, 1);
	}

	/** A new game on map 0, past the opening, with the shared random source seeded. */
	static void newGame() {
		set(cls("Sprite"), "random", new Random(1));
		set(screen, "gameState", 13);
		set(screen, "firstEntry", false);
		set(cls("GameScreen"), "menuIndex", 0);
		press(5);
		press(7);
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
