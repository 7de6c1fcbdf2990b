/*
 * Checks that each menu entry opens its state and returns. All tests share one game, started once
 * for the class with PaymentHelper left unpaid, so each test must end in menu state 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu and the screens it opens, with the billing stand-in unpaid. */
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/**
	 * Checked after each test because the next one navigates from the menu.
	 */
	@After
	public void backToMenu() throws Exception {
		assertEquals(2, Phone.number("state"));
	}

	@Test
	public void startShowsLogoThenMenu() throws Exception {
		assertEquals(0, Phone.firstState);
		// menuAfter is the time from launch to state 2, so the logo lasts four to eight seconds.
		assertTrue(Phone.menuAfter > 4000 && Phone.menuAfter < 8000);
	}

	@Test
	public void cursorWrapsThroughEightEntries() throws Exception {
		Phone.moveTo(0);
		// DOWN lowers the cursor and UP raises it, wrapping modulo 8: from 0 it goes to 7, then UP
		// gives 0, then 1.
		Phone.key(Phone.DOWN);
		assertTrue(Phone.waitFor("menuCursor", 7, 2));
		Phone.key(Phone.UP);
		assertTrue(Phone.waitFor("menuCursor", 0, 2));
		Phone.key(Phone.UP);
		assertTrue(Phone.waitFor("menuCursor", 1, 2));
	}

	@Test
	public void unpaidUnlockReturnsToMenuLocked() throws Exception {
		Phone.open(0);
		assertTrue(Phone.waitFor("state", 2, 2));
		// Unpaid, the unlock count stays 0 and the CAT store gets no record.
		assertEquals(0, Phone.number("unlockCount"));
		assertArrayEquals(new int[0], Phone.records("CAT"));
	}

	@Test
	public void settingsToggleMusic() throws Exception {
		Phone.open(1);
		assertEquals(11, Phone.number("state"));
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(Phone.flag("musicOn"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.flag("musicOn"));
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void songChoiceWrapsAndPicks() throws Exception {
		Phone.open(2);
		assertEquals(12, Phone.number("state"));
		// Here UP from 0 wraps to 2 and DOWN from 2 goes back to 0; the second DOWN selects 1 for
		// FIRE.
		Phone.press(Phone.UP);
		assertEquals(2, Phone.number("menuIndex"));
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.number("menuIndex"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.number("musicIndex"));
		assertEquals(0, Phone.number("menuCursor"));
	}

	@Test
	public void scoreHelpAndAboutScreensReturn() throws Exception {
		int[] states = { 8, 7, 10 };
		for (int i = 0; i < states.length; i++) {
			Phone.open(3 + i);
			assertEquals(states[i], Phone.number("state"));
			Phone.press(Phone.FIRE);
			assertEquals(states[i], Phone.number("state"));
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(2, Phone.number("state"));
		}
	}

	@Test
	public void touchPrintsCoordinates() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Restored in finally so later output reaches the console even if the call throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Phone.screen.getClass().getMethod("pointerPressed",
					new Class[] { int.class, int.class }).invoke(Phone.screen,
					new Object[] { new Integer(12), new Integer(34) });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("x12"));
		assertTrue(printed.toString().contains("y34"));
	}
}
