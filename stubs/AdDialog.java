import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone's ad service, which this build cannot reach. It shows no ad and
 * returns at once, so the game goes on as after a closed ad.
 */
public final class AdDialog {
	public static void show(MIDlet midlet, Canvas canvas, String appId,
			String title, String adType, int width, int height, int leftKey,
			int rightKey) {
	}
}
