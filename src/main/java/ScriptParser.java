import java.io.InputStreamReader;
import java.util.Vector;

import game.util.GameUtil;

/*
 * Runs a script: plain UTF-8 text, one command a line, words split by spaces, TEXT the rest of the
 * line; empty lines and lines starting with # are skipped. Commands marked * block until the canvas
 * releases them (the player dismisses the message, subtitle, alert, page or overlay, or the camera
 * arrives).
 *   msg TYPE TEXT *            message screen: 0 typed, 1 an image (TEXT its path), 2 centred
 *   sub HIDE TEXT *            subtitle; HIDE 1 closes it after its last line, 0 leaves its frame
 *                              on screen, holding the game, until hidesub
 *   hidesub                    hides the subtitle
 *   alert TYPE TEXT *          alert box: 1 fire closes, 3 typed, 4 and 5 close by themselves
 *   page TITLE TEXT *          pages of text
 *   overlay KEEP MODE FRAME PATH *   an animation over the screen (KEEP 0: on black); MODE -1 loops
 *                              until a key
 *   camera X Y MODE *          pans to tile X, Y: 0 saving the position, 1 not, 2 back to it
 *   spawn STAGE CX CY TX TY DIR  restarts with the camera on tile CX, CY and the player on TX, TY
 *   stage N / state N          setStage / setState
 *   moregames                  "是否继续精彩游戏"
 *   marker X Y                 the tutorial's marker on tile X, Y
 *   enemy NAME X Y / active NAME X Y   an enemy waiting / already fighting
 *   trigger NAME / resetenemies        activates a type / puts all enemies back
 *   loaded                     the loading is done
 *   give gun|item|air I N      hands over a weapon with N rounds
 *   weapondone                 the weapon hand-over is over
 *   timed N / stealth          a timed mission of N frames / a stealth mission
 *   tutorial STEP ACTIVE / intro STEP   tutorial step (ACTIVE 1 shows it) / intro step
 *   center [TEXT]              shows TEXT in the centre, or hides it
 *   playermode N               1 locks the player's keys, 0 frees them
 *   wait N                     waits N frames
 *   set V N                    vars[V] = N
 *   if V|stage OP N COMMAND    runs COMMAND when vars[V] (or the stage) OP N holds; OP is = ! < >
 *   end                        ends the script
 */
public final class ScriptParser {
	public boolean blocking;
	public int vars[] = new int[16];
	private final GameCanvas canvas;
	private String lines[];
	private int line;
	private int wait;

	public ScriptParser(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void load(String path) {
		// A path with no dot gets ".scr".
		if (path.indexOf('.') < 0)
			path = path + ".scr";
		Vector list = new Vector();
		try {
			// Read character by character and split on \n. trim drops a trailing \r.
			InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
			StringBuffer buffer = new StringBuffer();
			for (int c = in.read(); c >= 0; c = in.read()) {
				if (c == '\n') {
					list.addElement(buffer.toString().trim());
					buffer.setLength(0);
				} else {
					buffer.append((char) c);
				}
			}
			// Keeps the last line even without a final newline.
			list.addElement(buffer.toString().trim());
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] script = new String[list.size()];
		list.copyInto(script);
		this.lines = script;
		this.line = 0;
		this.wait = 0;
		this.blocking = false;
	}

	public final void update() {
		// While waiting, no command runs.
		if (this.wait > 0) {
			this.wait--;
			return;
		}
		// Runs commands within one frame until one blocks or waits. The canvas clears blocking.
		while (!this.blocking && this.wait == 0 && this.lines != null && this.line < this.lines.length) {
			// The line advances before running, so a blocking command is not run again.
			String command = this.lines[this.line++];
			if (command.length() > 0 && command.charAt(0) != '#')
				run(command);
		}
	}

	// the words of a command, the rest of the line after the last one kept whole
	private static String[] split(String command, int count) {
		// Missing words come out as "", e.g. split("msg 0 Hi there", 3) gives "msg", "0", "Hi
		// there", and split("end", 3) gives "end", "", "".
		String[] words = new String[count];
		for (int i = 0; i < count; i++) {
			int space = command.indexOf(' ');
			if (space < 0 || i == count - 1) {
				words[i] = command;
				command = "";
			} else {
				words[i] = command.substring(0, space);
				command = command.substring(space + 1).trim();
			}
		}
		return words;
	}

	private void run(String command) {
		GameCanvas c = this.canvas;
		// The name, up to 8 words with the rest in the last one, and name/argument/text.
		String name = split(command, 2)[0];
		String[] w = split(command, 8);
		String[] t = split(command, 3);
		if (name.equals("if")) {
			// if, V, OP, N, and the rest of the line as the command, which may itself be an if.
			String[] cond = split(command, 5);
			int value = cond[1].equals("stage") ? c.stage : this.vars[Integer.parseInt(cond[1])];
			int n = Integer.parseInt(cond[3]);
			char op = cond[2].charAt(0);
			// Any op other than =, < or > tests for inequality.
			if (op == '=' ? value == n : op == '<' ? value < n : op == '>' ? value > n : value != n)
				run(cond[4]);
		} else if (name.equals("wait")) {
			this.wait = Integer.parseInt(w[1]);
		} else if (name.equals("set")) {
			this.vars[Integer.parseInt(w[1])] = Integer.parseInt(w[2]);
		} else if (name.equals("end")) {
			// Jumps past the last line.
			this.line = this.lines.length;
		} else if (name.equals("msg")) {
			this.blocking = true;
			int type = Integer.parseInt(t[1]);
			// For type 1, the text is the image path.
			c.showMessage(t[2], type, false, type == 1 ? GameUtil.loadImage(t[2]) : null);
		} else if (name.equals("sub")) {
			this.blocking = true;
			c.showSubtitle(t[2], t[1].equals("1"));
		} else if (name.equals("hidesub")) {
			c.hideSubtitle();
		} else if (name.equals("alert")) {
			this.blocking = true;
			c.showAlert(t[2], Integer.parseInt(t[1]));
		} else if (name.equals("page")) {
			this.blocking = true;
			// The title is t[1] and the text t[2]. The current state is passed along.
			c.showPage(t[2], c.state, t[1]);
		} else if (name.equals("overlay")) {
			this.blocking = true;
			c.showOverlay(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), w[4]);
		} else if (name.equals("camera")) {
			this.blocking = true;
			c.moveCamera(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
		} else if (name.equals("spawn")) {
			c.moveCameraSpawn(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
					Integer.parseInt(w[4]), Integer.parseInt(w[5]), Integer.parseInt(w[6]));
		} else if (name.equals("stage")) {
			c.setStage(Integer.parseInt(w[1]));
		} else if (name.equals("state")) {
			c.setState(Integer.parseInt(w[1]));
		} else if (name.equals("moregames")) {
			c.loadMoreGamesUrl(1);
		} else if (name.equals("marker")) {
			c.addMarker(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
		} else if (name.equals("enemy")) {
			GameCanvas.spawnEnemy(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]));
		} else if (name.equals("active")) {
			GameCanvas.spawnEnemyActive(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]));
		} else if (name.equals("trigger")) {
			GameCanvas.triggerEnemyType(w[1]);
		} else if (name.equals("resetenemies")) {
			GameCanvas.resetEnemies();
		} else if (name.equals("loaded")) {
			c.loadingDone = true;
		} else if (name.equals("give")) {
			PlayerState p = GameCanvas.player;
			int i = Integer.parseInt(w[2]);
			int n = Integer.parseInt(w[3]);
			if (w[1].equals("gun"))
				p.gunAmmo[i] = n;
			else if (w[1].equals("item"))
				p.itemAmmo[i] = n;
			else
				p.airSupport = n;
		} else if (name.equals("weapondone")) {
			c.weaponScriptPending = false;
		} else if (name.equals("timed")) {
			c.timedMission = true;
			c.missionTimer = Integer.parseInt(w[1]);
		} else if (name.equals("stealth")) {
			c.stealthMission = true;
		} else if (name.equals("tutorial")) {
			c.tutorialStep = Integer.parseInt(w[1]);
			c.tutorialActive = w[2].equals("1");
		} else if (name.equals("intro")) {
			c.introStep = Integer.parseInt(w[1]);
		} else if (name.equals("center")) {
			// With no text, center hides the text.
			c.centerText = split(command, 2)[1];
			c.centerTextShown = c.centerText.length() > 0;
		} else if (name.equals("playermode")) {
			GameCanvas.player.mode = Integer.parseInt(w[1]);
		} else {
			// An unknown command is printed and skipped. The script goes on.
			System.out.println("script: unknown command " + command);
		}
	}
}
