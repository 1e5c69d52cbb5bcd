package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the one ResourceManager, shows it and runs its loop while the MIDlet is active.
 */
public final class GameMidlet extends MIDlet {
	protected void startApp() {
		ResourceManager rm = ResourceManager.getInstance();
		// startApp runs again after a pause; the canvas is built only once.
		if (rm == null) {
			rm = new ResourceManager(this);
			Display.getDisplay(this).setCurrent(rm);
			rm.showFirstScreen();
		}
		rm.startLoop();
	}

	protected void pauseApp() {
		ResourceManager rm = ResourceManager.getInstance();
		if (rm != null) {
			rm.stopLoop();
		}
	}

	protected void destroyApp(boolean unconditional) {
		// Destroying only stops the loop.
		pauseApp();
	}

	final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
