import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What is kept in the record stores: an unlock bought in one start, the top five seeded
 * beforehand, both read by the next start.
 */
public class RestartTest {
	static final int[] SEEDED = { 100, 40, 3, 2, 1 };
	static int[] progress;

	@BeforeClass
	public static void buyThenRestart() throws Exception {
		Phone.start();
		Phone.setPaid();
		Phone.open(0);
		assertTrue(Phone.waitFor("unlockCount", 1, 2));
		progress = Phone.records("CAT");

		RecordStore store = RecordStore.openRecordStore("op", true);
		for (int i = 0; i < SEEDED.length; i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new DataOutputStream(out).writeInt(SEEDED[i]);
			store.addRecord(out.toByteArray(), 0, out.size());
		}
		store.closeRecordStore();
		Phone.restart();
	}

	@Test
	public void unlockIsSavedAndReadAtNextStart() throws Exception {
		assertArrayEquals(new int[] { 1 }, progress);
		assertEquals(1, Phone.number("unlockCount"));
	}

	@Test
	public void gameOverEntersScoreOnceInTopFive() throws Exception {
		Phone.play();
		int count = Phone.answerRound(true);
		int score = 5 * (count - 1);
		assertTrue(Phone.waitFor("score", score, 1));
		// one key more after the round: left is also the direction of the first game's unused
		// note slots, but the finished round takes it as a miss
		Phone.key(Phone.LEFT);
		assertTrue(Phone.waitFor("lives", 4, 1));
		for (int lives = 3; lives >= 0; lives--) {
			Phone.answerRound(false);
			assertTrue(Phone.waitFor("lives", lives, 2));
		}
		assertTrue(Phone.waitFor("state", 5, 1));
		assertFalse(Phone.flag("musicOn"));
		Thread.sleep(500);
		int[] ranked = { 100, 40, score, 3, 2 };
		assertArrayEquals(ranked, Phone.records("op"));

		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, Phone.number("state"));
		assertEquals(1, Phone.number("stage"));
		assertEquals(0, Phone.number("score"));
		assertEquals(5, Phone.number("lives"));
		Phone.open(3);
		assertEquals(8, Phone.number("state"));
		int[] shown = new int[5];
		System.arraycopy((int[]) Phone.get("scoreRecords"), 0, shown, 0, 5);
		assertArrayEquals(ranked, shown);
		assertArrayEquals(ranked, Phone.shown());
	}
}
