import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator's Headless host inside the test's JVM,
 * presses its keys and reads its fields. The game is reached by reflection only, so that a
 * start with freshly loaded classes is driven the same way. Its thread moves every 100 ms.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/** The keys for the note directions 0 left, 1 down, 2 up, 3 right. */
	static final int[] DIRECTION_KEYS = { LEFT, DOWN, UP, RIGHT };

	static MIDlet midlet;
	static Object screen;
	static int firstState;
	static long menuAfter;

	static void start() throws Exception {
		long begin = System.currentTimeMillis();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "Midlet" });
		showScreen(begin);
	}

	/**
	 * Starts the MIDlet once more through the emulator, its classes loaded anew as after the
	 * phone was switched off; the record stores stay. The earlier game is left in its menu.
	 */
	static void restart() throws Exception {
		URL classes = Midlet.class.getProtectionDomain().getCodeSource()
				.getLocation();
		ClassLoader fresh = new URLClassLoader(new URL[] { classes },
				Phone.class.getClassLoader()) {
			protected Class loadClass(String name, boolean resolve)
					throws ClassNotFoundException {
				Class loaded = findLoadedClass(name);
				if (loaded == null && name.indexOf('.') < 0) {
					loaded = findClass(name);
				}
				return loaded != null ? loaded : super.loadClass(name, resolve);
			}
		};
		Method startMidlet = Common.class.getDeclaredMethod("startMidlet",
				Class.class, MIDletAccess.class);
		startMidlet.setAccessible(true);
		long begin = System.currentTimeMillis();
		startMidlet.invoke(MIDletBridge.getMicroEmulator(),
				fresh.loadClass("Midlet"), null);
		showScreen(begin);
	}

	private static void showScreen(long begin) throws Exception {
		screen = null;
		while (screen == null) {
			assertTrue(System.currentTimeMillis() - begin < 10000);
			midlet = MIDletBridge.getCurrentMIDlet();
			Object current = midlet == null ? null : Display.getDisplay(
					midlet).getCurrent();
			if (current != null
					&& current.getClass().getName().equals("GameScreen")) {
				screen = current;
			}
			Thread.sleep(20);
		}
		firstState = number("state");
		assertTrue(waitFor("state", 2, 10));
		menuAfter = System.currentTimeMillis() - begin;
	}

	static Field field(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object get(String name) throws Exception {
		return field(screen.getClass(), name).get(screen);
	}

	/** An int, byte or boolean field as a number, true as 1. */
	static int number(String name) throws Exception {
		Object value = get(name);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		return ((Number) value).intValue();
	}

	static boolean flag(String name) throws Exception {
		return number(name) == 1;
	}

	/** The only write a test makes: fewer rounds left in the stage. */
	static void lowerRounds(int count) throws Exception {
		field(screen.getClass(), "roundsLeft").setInt(screen, count);
	}

	/** Waits until the number field holds the value; false when the seconds pass first. */
	static boolean waitFor(String name, int value, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (number(name) != value) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	static void call(String method) throws Exception {
		screen.getClass().getMethod(method, new Class[0]).invoke(screen,
				new Object[0]);
	}

	static void key(int code) throws Exception {
		screen.getClass().getMethod("keyPressed", new Class[] { int.class })
				.invoke(screen, new Object[] { new Integer(code) });
	}

	/** Presses a key and gives the game thread three passes to act on it. */
	static void press(int code) throws Exception {
		key(code);
		Thread.sleep(300);
	}

	/** The billing stand-in's test-only switch, in the classes of the running game. */
	static void setPaid() throws Exception {
		field(screen.getClass().getClassLoader().loadClass("PaymentHelper"),
				"paid").setBoolean(null, true);
	}

	/** Moves the menu cursor up, one entry at a time, to the entry. */
	static void moveTo(int entry) throws Exception {
		while (number("menuCursor") != entry) {
			key(UP);
			assertTrue(waitFor("menuCursor", (number("menuCursor") + 1) % 8, 2));
		}
	}

	static void open(int entry) throws Exception {
		moveTo(entry);
		press(FIRE);
	}

	/** From the menu, starts a game and waits for play after the stage screen. */
	static void play() throws Exception {
		open(0);
		assertEquals(3, number("state"));
		assertTrue(waitFor("state", 4, 15));
	}

	/** Waits for the notes of the next round, then answers them; the right ones or not. */
	static int answerRound(boolean right) throws Exception {
		assertTrue(waitFor("phase", 0, 20));
		assertTrue(waitFor("phase", 1, 20));
		int[][] notes = (int[][]) get("notes");
		int count = number("noteCount");
		for (int i = 0; i < count; i++) {
			int direction = right ? notes[i][1] : (notes[i][1] + 1) % 4;
			key(DIRECTION_KEYS[direction]);
		}
		return count;
	}

	static int musicState() throws Exception {
		return ((Player) get("musicPlayer")).getState();
	}

	/** The int that starts each record of the store, in the order the game reads them. */
	static int[] records(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		int[] values = new int[records.numRecords()];
		for (int i = 0; i < values.length; i++) {
			values[i] = new DataInputStream(new ByteArrayInputStream(records
					.nextRecord())).readInt();
		}
		store.closeRecordStore();
		return values;
	}

	/**
	 * The five-digit numbers that a paint of the screen shows, read off the glyphs it cuts
	 * from the strip of 9 px wide digits: the glyph is the strip's offset in the clip.
	 */
	static int[] shown() throws Exception {
		final Object digits = get("digitsImage");
		final int[] clipX = new int[1];
		final StringBuffer glyphs = new StringBuffer();
		Graphics g = new Graphics() {
			public void setClip(int x, int y, int width, int height) {
				clipX[0] = x;
			}

			public void drawImage(Image image, int x, int y, int anchor) {
				if (image == digits) {
					glyphs.append((clipX[0] - x) / 9);
				}
			}
		};
		screen.getClass().getMethod("paint", new Class[] { Graphics.class })
				.invoke(screen, new Object[] { g });
		int[] numbers = new int[glyphs.length() / 5];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = Integer.parseInt(glyphs.substring(i * 5, i * 5 + 5));
		}
		return numbers;
	}
}
