import java.io.File;
import java.lang.reflect.Field;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Mid inside MicroEmulator without a window, as its host does, presses keys
 * and reads the game's own state. MicroEmulator loads the game's classes in a class loader of
 * its own, so the state is read through that loader.
 */
public abstract class GameHarness {

	/**
	 * Key codes as the display receives them: negative for arrows, select, soft and clear keys,
	 * and the character code for * (42) and # (35).
	 */
	public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21,
			SOFT_RIGHT = -22, CLEAR = -8, STAR = 42, POUND = 35;

	static {
		// Record stores go to files under this folder, so they outlast a restart of the MIDlet.
		System.setProperty("user.home", System.getProperty("java.io.tmpdir") + "/game-test-home-" + System.nanoTime());
	}

	/** Starts a new MIDlet, with fresh classes, and waits until its first screen is up. */
	protected static void start() {
		// Returns before the MIDlet is ready. The loop polls Mid.ready at most 200 times at 50 ms,
		// about 10 s, and goes on without failing if it never turns true.
		Headless.main(new String[] { "--device", "phone/device.xml", "--rms", "file", "Mid" });
		for (int i = 0; i < 200 && !bool("Mid", "ready"); i++) {
			sleep(50);
		}
		// Lets the first screen run a few frames before any key is sent.
		frames(3);
	}

	/** Starts Mid as on its very first run: the record stores that earlier starts saved are deleted first. */
	protected static void startFresh() {
		// Only files one level below .microemulator are deleted and the folders stay. A folder
		// that is missing lists as null and is skipped.
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			File[] stores = suites[i].listFiles();
			for (int j = 0; stores != null && j < stores.length; j++) {
				stores[j].delete();
			}
		}
		start();
	}

	/**
	 * Changes with every start, so types are looked up again on each call and never cached.
	 */
	protected static ClassLoader loader() {
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	protected static Class type(String name) {
		try {
			// Passing true runs the class's static initializer if it has not run yet.
			return Class.forName(name, true, loader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static Object get(String cls, String name) {
		try {
			// Only a field declared on that class itself, and only a static one, since it is read
			// with a null receiver.
			Field f = type(cls).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new IllegalStateException(cls + "." + name, e);
		}
	}

	protected static void set(String cls, String name, Object value) {
		try {
			Field f = type(cls).getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(cls + "." + name, e);
		}
	}

	protected static int num(String cls, String name) {
		// Reads a byte, short or int field alike.
		return ((Number) get(cls, name)).intValue();
	}

	protected static boolean bool(String cls, String name) {
		return ((Boolean) get(cls, name)).booleanValue();
	}

	protected static int state() {
		return num("Game", "screenState");
	}

	/**
	 * Calls a static method of the game while its frame and paint are held off (both lock the canvas).
	 * Through a method handle: after 15 reflective calls of one method the JDK defines an accessor
	 * class in the MIDlet's class loader, which that loader refuses.
	 */
	protected static Object call(String cls, String name, Object... args) {
		// The current displayable is the canvas that frame and paint lock.
		synchronized (MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent()) {
			// The first method with the same name and argument count is taken, so overloads of
			// equal arity cannot be told apart.
			for (Method m : type(cls).getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {
						return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
					} catch (Throwable e) {
						throw new IllegalStateException(cls + "." + name, e);
					}
				}
			}
		}
		// Reached only when no method matches both the name and the argument count.
		throw new IllegalArgumentException(cls + "." + name);
	}

	/** An int (a boolean as 1 or 0) from a static method of the game. */
	protected static int n(String cls, String method, Object... args) {
		Object r = call(cls, method, args);
		return r instanceof Boolean ? (((Boolean) r) ? 1 : 0) : ((Number) r).intValue();
	}

	protected static int grid(String method, int id) {
		return n("ObjectGrid", method, id);
	}

	/** Presses and releases a key as the phone does, then lets the game run a few frames. */
	protected static void press(int... keys) {
		for (int key : keys) {
			DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			display.keyPressed(key);
			// One frame with the key down, so the game sees the press before the release.
			frames(1);
			display.keyReleased(key);
			frames(2);
		}
	}

	/** Holds a key down for the given number of frames. */
	protected static void hold(int key, int frameCount) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		frames(frameCount);
		display.keyReleased(key);
		frames(2);
	}

	protected static void frames(int count) {
		// Waits for the canvas to count the frames. It gives up silently after 100 × 20 ms, about
		// 2 s.
		int target = num("MainCanvas", "frameCount") + count;
		for (int i = 0; i < 100 && num("MainCanvas", "frameCount") < target; i++) {
			sleep(20);
		}
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
