/*
 * Plays stage 1 of one game, started once and unlocked with PaymentHelper set paid. Before each
 * test, play resumes from the menu only if a test left state 4, so tests share score, lives and
 * rounds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play in stage 1, after an unlock bought with the billing stand-in set paid. */
public class PlayTest {
	@BeforeClass
	public static void unlock() throws Exception {
		Phone.start();
		Phone.setPaid();
		Phone.open(0);
		assertEquals(1, Phone.number("unlockCount"));
	}

	@Before
	public void inPlay() throws Exception {
		if (Phone.number("state") != 4) {
			Phone.play();
			assertEquals(Player.STARTED, Phone.musicState());
		}
	}

	@Test
	public void roundsScoreByNoteCountAndCostLives() throws Exception {
		// right rounds until one of 2 notes puts a 5 in the last digit
		int score = 0;
		do {
			// A right round of n notes adds 5 × (n − 1): 3 notes give 10, while 2 or 4 notes give
			// 5 or 15 and end the loop on a last digit of 5.
			score += 5 * (Phone.answerRound(true) - 1);
			Thread.sleep(300);
			assertEquals(score, Phone.number("score"));
			assertTrue(Phone.waitFor("phase", 0, 5));
			assertEquals(score, Phone.number("score"));
		} while (score % 10 == 0);
		assertArrayEquals(new int[] { score }, Phone.shown());

		// a key while the notes are shown
		Phone.press(Phone.UP);
		// That early key costs one of the five lives and ends the round.
		assertEquals(4, Phone.number("lives"));
		assertFalse(Phone.flag("inRound"));

		Phone.answerRound(false);
		Thread.sleep(300);
		assertEquals(3, Phone.number("lives"));

		// no answer within the time bar
		assertTrue(Phone.waitFor("phase", 0, 5));
		assertTrue(Phone.waitFor("phase", 1, 5));
		assertTrue(Phone.waitFor("lives", 2, 5));
		assertEquals(score, Phone.number("score"));
	}

	@Test
	public void levelUpLengthensLaterRounds() throws Exception {
		assertTrue(Phone.waitFor("phase", 1, 20));
		// With 31 rounds left, the next round brings the count to 30, where the level-up shows and
		// the note range becomes 3.
		Phone.lowerRounds(31);
		assertTrue(Phone.waitFor("roundsLeft", 30, 5));
		assertTrue(Phone.waitFor("showLevelUp", 1, 1));
		assertEquals(3, Phone.number("noteRange"));
	}

	@Test
	public void softKeysToggleBarAndMusicThenLeave() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(Phone.flag("softKeysVisible"));
		assertEquals(Player.PREFETCHED, Phone.musicState());
		// While the bar is hidden RIGHT_SOFT does nothing; once the bar is shown again, it leaves
		// to the menu and resets stage, score, lives and player.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Phone.number("state"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.flag("softKeysVisible"));
		assertEquals(Player.STARTED, Phone.musicState());

		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.number("state"));
		assertEquals(1, Phone.number("stage"));
		assertEquals(0, Phone.number("score"));
		assertEquals(5, Phone.number("lives"));
		assertNull(Phone.get("musicPlayer"));
	}

	@Test
	public void callPausesAndResumesMusic() throws Exception {
		// Called directly, as when the canvas is hidden and then shown again.
		Phone.call("hideNotify");
		assertEquals(Player.PREFETCHED, Phone.musicState());
		Phone.call("showNotify");
		assertEquals(Player.STARTED, Phone.musicState());
	}
}
