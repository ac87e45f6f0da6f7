import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator inside the test's JVM, as the phone does, and presses its keys. */
final class Phone {
	/**
	 * Key codes sent to the emulated display.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start() {
		// The record store is kept in memory, so each JVM starts as a first run. The system class
		// loader lets the tests and the MIDlet share GameScreen's static fields.
		Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Init"}));
		// A daemon thread, so the JVM can exit at the end of the tests.
		host.setDaemon(true);
		host.start();
		until("the game loaded", () -> ((Integer) get("initialized")).intValue() == 1);
	}

	static void start(int firstScreen) {
		start();
		waitState(firstScreen);
	}

	/** A screen such as the menu (1) and its English texts, past the language list of a first run. */
	static void startInMenu() {
		// A first run opens on the language list (12); UP then FIRE picks English.
		start(12);
		press(UP);
		press(FIRE);
		waitState(1);
	}

	static Object get(String field) {
		return get(GameScreen.class, null, field);
	}

	/** A field of the owner (null for a static one), private ones too. */
	static Object get(Class<?> type, Object owner, String field) {
		try {
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(String method, Object... args) {
		return call(GameScreen.class, method, args);
	}

	/** A static method of that class, private ones too. */
	static Object call(Class<?> type, String method, Object... args) {
		try {
			for (Method m : type.getDeclaredMethods()) {
				if (m.getName().equals(method)) {
					m.setAccessible(true);
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(method);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The settings record, "Cfg", as the game saved it. */
	static DataInputStream config() {
		return new DataInputStream(new ByteArrayInputStream(GraphicsHelper.readRecord("Cfg")));
	}

	static int state() {
		return ((Integer) get("screenState")).intValue();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and lets go of a key, and waits until GameScreen has taken it. */
	static void press(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
		settle();
		// GameScreen clears lastKey once it has taken the key. busy covers the handling that
		// follows.
		until("key " + code + " taken", () -> ((Integer) get("lastKey")).intValue() == 0 && !GameScreen.busy);
	}

	static void hold(int code, long millis) {
		display().keyPressed(code);
		sleep(millis);
		display().keyReleased(code);
		settle();
	}

	/** The host hands keys on from its own thread: waits until it has handed on all put before. */
	static void settle() {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events queued before it, so the count reaching 0 means those
		// events are handed on.
		display().getDisplay().callSerially(done::countDown);
		until("the host's events", () -> done.getCount() == 0);
	}

	/** Moves the menu's cursor to the entry of that item and chooses it. */
	static void choose(int item) {
		moveTo(item);
		press(FIRE);
	}

	static void moveTo(int item) {
		waitState(1);
		for (int i = 0; GameScreen.menuItems[GameScreen.cursor] != item; i++) {
			// Stops after more presses than there are entries, so an item that is not in the menu
			// cannot loop forever.
			if (i > GameScreen.menuItems.length) {
				fail("no menu entry " + item);
			}
			press(DOWN);
		}
	}

	static void waitState(int screen) {
		until("screen " + screen, () -> state() == screen);
	}

	interface Check {
		boolean met();
	}

	static void until(String what, Check check) {
		// Waits up to 10 seconds, checking every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!check.met()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
