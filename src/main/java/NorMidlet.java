import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the start: creates the game's screen and hands it the phone's life cycle
public final class NorMidlet extends MIDlet {
	private GameCanvas canvas;

	protected final void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
			this.canvas.init(0, 2);
		} else {
			this.canvas.paused = false;
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected final void pauseApp() {
		if (this.canvas != null)
			this.canvas.paused = true;
	}

	protected final void destroyApp(boolean unconditional) {
		if (this.canvas != null)
			this.canvas.exit = true;
	}
}
