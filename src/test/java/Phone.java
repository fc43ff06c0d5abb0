import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Plays the phone for the tests: starts MainMid in MicroEmulator's headless host inside the test
 * JVM, sends keys through the host's display and reads the game's fields. The game's classes are
 * loaded by the host's MIDlet class loader, so they are reached by reflection.
 */
class Phone {
	/**
	 * These are the key codes the canvases test for. MenuRenderer takes -6 and -7 as its soft
	 * keys.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	static MIDlet midlet;
	static Object canvas;

	/** Starts the MIDlet as the host does and answers the intro; the record stores are kept only if asked. */
	static void start(boolean sound, boolean keepRecords) {
		stop();
		try {
			// getInstance is private and returns null until the host has been started once.
			// Headless.main starts the host only on the first call; later starts reuse it through
			// initMIDlet.
			Method instance = Common.class.getDeclaredMethod("getInstance");
			instance.setAccessible(true);
			Common common = (Common) instance.invoke(null);
			if (common == null) {
				Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "MainMid" });
			} else {
				if (!keepRecords)
					((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
				common.initMIDlet(true);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = get(midlet, "view");
		waitFor("the intro", () -> current() != null && current().getClass().getName().equals("MenuRenderer"));
		key(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitFor("the title", () -> screen() == 1 && !(Boolean) get(canvas, "loading"));
	}

	/** Starts the game and goes on from the title to the title menu. */
	static void menu(boolean sound) {
		start(sound, false);
		toMenu();
	}

	static void toMenu() {
		// SELECT reaches the title menu only after frame 23; a key pressed earlier leaves the
		// title up.
		waitFor("the title animation", () -> num(canvas, "frameCount") >= 23);
		key(SELECT);
		waitFor("the title menu", () -> screen() == 2);
	}

	/** Ends the running MIDlet through the game's own main loop. */
	static void stop() {
		if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet)
			return;
		// An intro still waiting is answered first, because stop waits on the canvas's main loop.
		if (!(Boolean) get(type("MenuRenderer"), "introDone"))
			key(RIGHT_SOFT);
		waitFor("the main loop", () -> (Boolean) get(canvas, "running"));
		set(canvas, "running", false);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Object current() {
		return display().getCurrent();
	}

	/** Presses a key for at least one frame, so that the game sees it once. */
	static void key(int code) {
		int frames = num(canvas, "frameCount");
		display().keyPressed(code);
		sleep(150);
		// This waits up to 50 x 20 ms for a new frame, so the game sees the press before its
		// release.
		for (int wait = 0; wait < 50 && num(canvas, "frameCount") == frames; wait++)
			sleep(20);
		display().keyReleased(code);
		sleep(100);
	}

	static void keys(int... codes) {
		for (int code : codes)
			key(code);
	}

	/** Holds a key down for the given time. */
	static void hold(int code, int ms) {
		// No frame wait here: the key stays down across many frames, so moves that repeat while it
		// is held keep repeating.
		display().keyPressed(code);
		sleep(ms);
		display().keyReleased(code);
	}

	/** Picks a title menu item from the cursor at 0 and waits for its screen. */
	static void pick(int item, int screen) {
		for (int i = 0; i < item; i++)
			key(DOWN);
		key(SELECT);
		waitFor("screen " + screen, () -> screen() == screen && !(Boolean) get(canvas, "loading"));
	}

	static int screen() {
		return num(type("WordGameCanvas"), "screen");
	}

	static Object stage() {
		return get(canvas, "stage");
	}

	/** Starts a new game at the menu and waits until the board has slid in. */
	static Object newGame() {
		pick(0, 3);
		Object stage = stage();
		waitFor("the board", () -> num(stage, "m_nBoardOffset") == 0 && num(stage, "m_nPanelOffset") == 0);
		return stage;
	}

	static Class<?> type(String name) {
		try {
			// The game's classes must come from the MIDlet's class loader. The test loader would
			// give a different class or none.
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(Object target, String name) {
		// A Class target means a static field. Superclasses are searched too, so fields declared
		// in a parent are found.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** A field of an object, or a static field when the target is a class. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static int num(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a method by its name and number of arguments; a static one when the target is a class. */
	static Object call(Object target, String name, Object... args) {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method found with this name and argument count is called, so overloads
				// with the same count cannot be told apart.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target instanceof Class ? null : target, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// After 10 s fail throws an AssertionError, which ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
