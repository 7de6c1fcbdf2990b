import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone's billing service, which this build cannot reach. Every payment
 * answers unpaid; only a test's own code may set paid, nothing in the game does.
 */
public final class PaymentHelper {
	static boolean paid = false;

	public static boolean pay(MIDlet midlet, Canvas canvas, String message,
			String appId, String feeCode, String itemId, int price,
			boolean repeat) {
		return paid;
	}

	public static void recordPurchase(String itemId, int count) {
	}
}
