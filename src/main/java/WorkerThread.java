// housekeeping beside the game loop: frees memory while the game runs
public final class WorkerThread extends Thread {
	public final void run() {
		while (GameCanvas.inst != null && !GameCanvas.inst.exit) {
			// Forces a collection every five seconds until the canvas is gone or exits.
			System.gc();
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
