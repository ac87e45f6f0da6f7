/*
 * Connects the MIDlet lifecycle to GameScreen: the first startApp builds the screen, later ones
 * clear the shared paused flag, request a repaint and show the same screen, and pauseApp sets the
 * flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Init extends MIDlet {

	private Display display;
	private GameScreen screen;

	public final void startApp() {
		if (display == null || screen == null) {
			display = Display.getDisplay(this);
			screen = new GameScreen(this, display);
		} else {
			GameScreen.paused = 0;
			GameScreen.needsRepaint = true;
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	public final void pauseApp() {
		if (screen != null) {
			GameScreen.paused = 1;
		}
	}

	public final void destroyApp(boolean flag) {
		screen = null;
		display = null;
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
}
