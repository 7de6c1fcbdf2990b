import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
	private GameScreen gameScreen = null;

	protected final void startApp() {
		// startApp runs again after a pause, so the screen is created only once.
		if (gameScreen == null) {
			gameScreen = new GameScreen(this);
		}
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	protected final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
