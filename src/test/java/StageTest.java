/*
 * Drives one paid game through five stages by setting the rounds left to 0 in each. It checks each
 * stage's round total, that at the end screen, state 9, the top-five store holds five zero scores,
 * and that the next game starts stage 1 again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {
	@Test
	public void fiveStagesThenEndScreenSavesScore() throws Exception {
		Phone.start();
		Phone.setPaid();
		Phone.open(0);
		int[] rounds = { 50, 55, 21, 26, 31 };
		Phone.play();
		for (int stage = 1; stage <= 5; stage++) {
			assertEquals(stage, Phone.number("stage"));
			assertEquals(rounds[stage - 1], Phone.number("roundTotal"));
			Phone.lowerRounds(0);
			if (stage < 5) {
				assertTrue(Phone.waitFor("state", 3, 10));
				assertTrue(Phone.waitFor("state", 4, 15));
			}
		}
		assertTrue(Phone.waitFor("state", 9, 10));
		Thread.sleep(300);
		assertArrayEquals(new int[5], Phone.records("op"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.number("state"));
		assertEquals(1, Phone.number("stage"));

		// the next game's stage 1 has its own short rounds again
		Phone.open(0);
		assertTrue(Phone.waitFor("noteBase", 2, 2));
	}
}
