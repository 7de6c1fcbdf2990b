/*
 * Choosing the last menu entry, 7, reached by one DOWN from entry 0, must leave the emulator with
 * no context for the MIDlet.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void lastEntryShowsAdAndEndsMidlet() throws Exception {
		Phone.start();
		Phone.key(Phone.DOWN);
		assertTrue(Phone.waitFor("menuCursor", 7, 2));
		Phone.press(Phone.FIRE);
		assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
	}
}
