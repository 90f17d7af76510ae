import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

// starts MicroEmulator in-process without a window and the game through NorMidlet, as the phone does
public final class Phone {
	/**
	 * Key codes for the arrow, fire and soft keys; digits, '*' and '#' are passed as their chars.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static GameCanvas canvas;

	// a new game on a phone with no record stores; the logo has played
	static GameCanvas start() throws Exception {
		// The emulator starts only once for each JVM; later calls reuse it.
		if (canvas == null)
			org.microemu.app.Headless.main(new String[0]);
		else if (!canvas.exit) {
			// the old game's loop ends with notifyDestroyed, which must not reach the new MIDlet
			canvas.exit = true;
			// The pause gives the old loop time to see exit and end.
			Thread.sleep(300);
		}
		// Deleting every store makes each test start with no save.
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
			RecordStore.deleteRecordStore(stores[i]);
		NorMidlet midlet = new NorMidlet();
		// The MIDlet must be registered before startApp so that calls through the bridge reach it.
		org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		canvas = GameCanvas.inst;
		// State 1 is the sound prompt.
		waitFor(() -> canvas.state == 1);
		return canvas;
	}

	// through the sound prompt (sound off) to the main menu
	static GameCanvas menu() throws Exception {
		start();
		press('1');
		press(RIGHT_SOFT);
		waitFor(() -> canvas.state == 2);
		return canvas;
	}

	// a new campaign from the menu, up to play on stage 0
	static GameCanvas newGame() throws Exception {
		menu();
		press(FIRE);
		waitFor(() -> canvas.state == 9);
		return playing();
	}

	// waits for play with the mission under way, dismissing the stage's opening alerts
	static GameCanvas playing() throws Exception {
		// Up to 300 rounds of FIRE to close alerts while in state 3, until vars[15] is 0 or more.
		for (int i = 0; i < 300 && !(canvas.state == 3 && canvas.parser.vars[15] >= 0); i++) {
			if (canvas.state == 3)
				press(FIRE);
			else
				Thread.sleep(100);
		}
		waitFor(() -> canvas.state == 3 && canvas.parser.vars[15] >= 0);
		Thread.sleep(1000); // the fade-in, when keys go unread
		return canvas;
	}

	// a saved game at the stage, continued from the menu's 历史重演
	static GameCanvas continueAt(int stage) throws Exception {
		menu();
		RecordStore store = RecordStore.openRecordStore("Normandy", true);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		// Ints in order, starting with the stage; the tests read back 2 lives, 90 health, 150 for
		// gunAmmo[1] and 3 air support.
		int[] record = { stage, 2, 90, 80, 150, 200, 5, -1, -1, 3 };
		for (int i = 0; i < record.length; i++)
			out.writeInt(record[i]);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		press(DOWN);
		press(FIRE);
		// DOWN from index 0 reaches "continue", since "return to battle" is skipped with no game
		// running.
		waitFor(() -> canvas.state == 3 && canvas.stage == stage);
		return playing();
	}

	// an enemy placed on the tile, waiting, or fighting when active
	static Enemy enemy(String name, int tileX, int tileY, boolean active) {
		Enemy e = Enemy.create(name, tileX, tileY);
		// Mode 0 waits to see the player; mode 1 fights at once.
		e.mode = active ? 1 : 0;
		GameCanvas.actors.addElement(e);
		return e;
	}

	// the player on the tile's centre
	static PlayerState put(int tileX, int tileY) {
		// Tile 12 gives 12*16+8 = 200.
		GameCanvas.player.x = tileX * 16 + 8;
		GameCanvas.player.y = tileY * 16 + 8;
		return GameCanvas.player;
	}

	// a private field of the canvas
	static Object field(GameCanvas c, String name) {
		try {
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
			// setAccessible lets the reflection read private fields.
			f.setAccessible(true);
			return f.get(c);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	// the alert on screen, or ""
	static String alert(GameCanvas c) {
		String[] lines = (String[]) field(c, "alertLines");
		StringBuffer text = new StringBuffer();
		// Gives "" when no alert is visible, even if old lines remain.
		for (int i = 0; lines != null && Boolean.TRUE.equals(field(c, "alertVisible")) && i < lines.length; i++)
			text.append(lines[i]);
		return text.toString();
	}

	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		// 120 ms down gives the game loop time to read the key before it is released.
		Thread.sleep(120);
		canvas.keyReleased(key);
		Thread.sleep(60);
	}

	static void hold(int key, int millis) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(millis);
		canvas.keyReleased(key);
		Thread.sleep(60);
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// At most 600 checks 50 ms apart, about 30 s, before failing with the current state.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		if (!done.getAsBoolean())
			throw new AssertionError("timed out in state " + canvas.state);
	}
}
