/*
 * Runs the game on a fixed 240 by 320 J2ME Canvas: run() is a frame loop that latches key events,
 * updates whatever screen the integer state selects, then repaints and sleeps out the rest of 50
 * ms, while paint() draws the same state. The states cover the logo, the cover and sound prompt,
 * the main menu, play, pause, sound settings, paged text, loading, script-driven message screens,
 * a more-games prompt and purchase dialogs painted over play. Play data is shared by the loop,
 * paint, a loading thread started from setState(8) and a ScriptParser; this data includes the
 * static actor list, effects, projectiles, camera, mission phase and tutorial step. Alerts,
 * subtitles, overlays, camera moves, pages and transitions clear the parser's blocking flag when
 * they end. Two record stores persist data: "sms" holds purchase counts and spending, and
 * "Normandy" holds stage, lives and ammo. init must run once after the constructor to start the
 * loop and create the parser.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import game.SmsConfig;
import game.action.Animation;
import game.util.GameUtil;

/**
 * Serves both as the Canvas that is painted and as the Runnable of the frame loop; inst points at
 * the single instance once init has run.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas inst;
	public NorMidlet midlet;
	/**
	 * Counts frames that actually ran an update; frames skipped while paused or mid-paint do not
	 * advance it.
	 */
	public static long frameCount;
	public static boolean debug = false;

	/**
	 * Every actor in the scene, the player included; static so the static helpers below can scan
	 * it. sortByDepth rebuilds it in a new order each play frame, so an index into it only holds
	 * within one frame.
	 */
	public static Vector actors = new Vector();

	public Vector effects = new Vector();
	public Vector projectiles = new Vector();

	public boolean exit = false;

	public boolean active = true;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fontH = font.getHeight();
	public static final int fontW = font.stringWidth("一");
	/**
	 * keysHeld tracks the keys that are down as the event thread sees them, and the two pending
	 * masks collect presses and releases between frames. The last three are the per-frame snapshot
	 * that isKeyPressed, isKeyReleased and isKeyHeld read, filled by latchKeys.
	 */
	private static int keysHeld = 0;
	private static int keysPressedPending = 0;
	private static int keysReleasedPending = 0;
	private static int keysHeldFrame = 0;
	private static int keysPressed = 0;
	private static int keysReleased = 0;
	/**
	 * Picks the soft key and direction codes in mapKeyCode; a value of 1 also makes drawSoftKeys
	 * swap the sides of the left and right labels. Layouts 0 and 2 behave the same.
	 */
	public static int keyLayout = 2;
	/**
	 * Any nonzero value lets resumeMusic start the player; the cover's sound prompt sets it to 0
	 * or 1 before the menu is reached.
	 */
	public int soundSetting = 3;
	public static int textY = 20;

	private Animation logoSprite;
	private Image coverImg;
	private Image menuImg[];
	public static PlayerState player;
	protected static GameMap gameMap;
	protected static WorkerThread workerThread;
	ScriptParser parser;
	public int stage = 0;
	public int stageGroup;
	private Player mp;
	private RecordStore recordStore;
	private String cruiseText;
	private int cruiseTimer;
	private Vector cruiseQueue = new Vector();
	private boolean cruiseIdle = true;
	/**
	 * Height in pixels of the black bars drawn at the top and bottom during a bombardment. It
	 * grows by 2 per frame up to 30, and it is added to the screen y of the aim markers and
	 * tutorial icons.
	 */
	public static int letterboxHeight = 0;
	public boolean smsFlag = false;
	private boolean soundPrompt = false;
	public Animation shadowSprite;
	public Animation numberSprite;
	public Animation goodsSprite;
	public Animation labelSprite;
	public Animation snipeSprite;
	public Animation buttonSprite;
	public Animation callAimSprite;
	public Animation targetAimSprite;
	public Animation bulletSprite;
	public Animation bombSprite;
	public Animation boomSprite;
	public Animation rocketSprite;
	public Animation grenadeSprite;
	public Animation airBombSprite;
	public Animation hitSprite;
	public Animation planeBombSprite;
	public Animation planeFireSprite;
	public Animation bulletHitSprite;
	public Animation rocketTrailSprite;
	public Animation soldierSprite;
	public Animation footmanSprite;
	public Animation officerSprite;
	public Animation rocketEnemySprite;
	public Animation bombEnemySprite;
	public Animation machineGunSprite;
	public Animation tankSprite;
	public Animation planeSprite;
	public Animation planeEnemySprite;
	public Animation canSprite;
	public Animation clewSprite;
	public Animation antennaSprite;
	public Animation doorSprite;
	public Animation decSprite;
	public Animation fplaneSprite;
	public Animation flakSprite;
	public Animation submarineSprite;
	public int lives;
	/**
	 * Reset to -1 each play frame before the actors update. If something leaves it at 0 or 1 and
	 * hintCooldown has run out, the loop shows the matching hint alert.
	 */
	public int hintType = -1;
	public int hintCooldown;
	public boolean centerTextShown = false;
	public String centerText;
	public int targetsLeft;
	public int tick;
	public boolean timedMission = false;
	public int missionTimer;
	public boolean alarmFlash = false;
	public boolean stealthMission = false;
	public int savedCamX;
	public int savedCamY;
	public int airStrikeTimer;
	public int bombardTimer;
	public Marker marker;
	private boolean cameraMoving;
	private int cameraHold;
	private int cameraTargetX;
	private int cameraTargetY;
	private int cameraStepX;
	private int cameraStepY;
	public boolean depthSortDisabled;
	public boolean tutorialActive = true;
	public int tutorialStep = 0;
	public int savedHealth;
	public int[] savedGunAmmo;
	public int[] savedItemAmmo;
	public int savedAirSupport = -1;
	public int introStep = -1;
	public boolean aimLocked = false;
	public boolean weaponScriptPending = false;

	public SmsConfig assets;
	/**
	 * Compared against 1. At 1 or below, promptActivation may show the purchase dialog. Above 1,
	 * an empty weapon offers the refill dialog, and stage 3 can move on after its bombardment.
	 */
	public byte activationState;
	public byte reviveCount;
	public byte spentAmount;
	private int dialogType = 0;
	private int dialogArg = 0;
	private int dialogHeight;
	private int dialogY;
	private String[] dialogLines;
	/**
	 * Holds one byte per product slot, read and written by loadSettings and saveSettings. Slot i
	 * counts as bought once it reaches the message count that the config gives for id i + 100.
	 */
	public byte purchaseCounts[] = new byte[17];
	/**
	 * Indexed by the argument of dialog type 5, which is the cheat-menu selection 0 to 7; the
	 * matching price ids are 102 + arg.
	 */
	private final String unlockTexts[] = { "元即可开启无敌状态，轻松完成所有任务，需发送", "元即可开启无限步枪子弹，畅快游戏，需发送", "元即可开启无限冲锋枪子弹，畅快游戏，需发送",
			"元即可开启无限轻机枪子弹，畅快游戏，需发送", "元即可开启无限狙击子弹，畅快游戏，需发送", "元即可开启无限手雷，畅快游戏，需发送", "元即可开启无限火箭筒，畅快游戏，需发送",
			"元即可开启无限空中支援，畅快游戏，需发送", };
	/**
	 * Indexed by the argument of dialog type 7, 0 to 6 in weapon-menu row order; the matching
	 * price ids are 110 + arg.
	 */
	private final String refillTexts[] = { "此弹仓已空，是否立刻配备无限步枪子弹？只需", "此弹仓已空，是否立刻配备无限冲锋枪子弹？只需", "此弹仓已空，是否立刻配备无限轻机枪子弹？只需",
			"此弹仓已空，是否立刻配备无限狙击子弹？只需", "手雷已经耗尽，是否立刻配备无限手雷？只需", "火箭筒已经耗尽，是否立刻配备无限火箭筒？只需", "空中支援被阻断，是否立刻永久修复？只需", };
	private int alertType;
	private int alertTimer;
	private String[] alertLines;
	private int alertWidth;
	private int alertHeight;
	private boolean alertVisible = false;
	private int moreGamesMode;
	private String moreGamesUrl;
	public int state = 0;
	public int loadingStep = 0;
	public boolean loadingDone = false;

	private Animation loadingSprite;

	public String errorText;
	boolean canResume;
	int menuIndex;
	String menuItems[];

	private int pauseMenuY;

	private boolean gameStarting = false;

	private final String soundLabels[] = { "关", "开" };
	int subtitleLine = 0;
	String subtitleLines[];
	boolean subtitleVisible;
	int subtitleY;
	boolean subtitleKeep = false;
	public static int actorIndex = 0;

	public int pageReturnState;

	public String pageTitle;

	private boolean weaponMenuVisible = false;

	private int selection;

	private int pauseIndex;

	private String[] pauseItems = { "游戏秘技", "返回游戏", "返回主菜单" };
	boolean paused = false;

	/**
	 * Tile column and row pairs where stage 3 waves may appear; spawnWave picks one and moves each
	 * coordinate by up to one tile.
	 */
	private final int spawnPoints[][] = { { 11, 15 }, { 12, 17 }, { 9, 14 }, { 14, 14 }, { 10, 17 }, { 13, 16 } };
	private int transitionType;
	private boolean transitionActive = false;
	private boolean fadeComplete = false;
	private boolean transitionDir;
	private int transitionProgress;
	protected int fadeTarget;
	String lines[];
	int pageNo = 0;
	int totalPage;
	Actor sortedActors[];
	public Vector onScreenActors = new Vector();
	public Vector offScreenActors = new Vector();
	private int messageType;
	private Image soundPromptImg;
	private int typedChars;
	private int typedTotal;
	Image wordImg;
	private int messageY;
	private int scrollStart;
	/**
	 * Layout: stage, camera x, camera y, spawn tile x, spawn tile y, direction. setupStage copies
	 * entries 1 and 2 to the camera, and loadStage passes the last three to player.spawn.
	 * moveCameraSpawn replaces the whole array.
	 */
	protected int spawnInfo[] = { 1, 128, 592, 12, 45, 0 };

	private Image cornerImg;

	Animation overlaySprite;

	/**
	 * At 0, drawOverlay clears the screen to black first; any other value draws the overlay on top
	 * of the current screen.
	 */
	int overlayKeepScreen = 1;

	int overlayFrame;

	int overlayMode;

	boolean overlayVisible = false;

	/**
	 * Loads the frame corner image and the purchase config, and restores purchase data before init
	 * runs, so isPurchased works as soon as loadProgress needs it.
	 */
	public GameCanvas(NorMidlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		this.cornerImg = GameUtil.loadImage("/other/angle");
		this.assets = new SmsConfig(this.midlet, "/game.png");
		loadSettings();
	}

	/**
	 * Must run once after construction. It publishes inst and starts the frame loop on its own
	 * thread before the parser and worker thread exist, so the first frames run in the logo or
	 * cover state, neither of which uses the parser.
	 */
	protected final void init(int state, int layout) {
		inst = this;
		keyLayout = layout;
		this.state = state;
		// State 1 starts straight at the cover image; any other value shows the logo animation
		// first, and its end calls finishLogo to reach the cover.
		if (state == 1)
			initCover();
		else
			initLogo();
		new Thread(this).start();
		Enemy.init();
		this.parser = new ScriptParser(this);
		workerThread = new WorkerThread();
		workerThread.start();
		// A negative ammo count means the weapon is not owned, so a fresh game owns only the
		// rifle, with 100 rounds; loadProgress overwrites these values when it runs.
		this.savedGunAmmo = new int[3];
		this.savedItemAmmo = new int[3];
		this.savedGunAmmo[0] = 100;
		this.savedGunAmmo[1] = -1;
		this.savedGunAmmo[2] = -1;
		this.savedItemAmmo[0] = -1;
		this.savedItemAmmo[1] = -1;
		this.savedItemAmmo[2] = -1;
	}

	/**
	 * Example: slot 3 checks config id 103. If that product needs 2 messages, the slot counts as
	 * bought once purchaseCounts[3] is 2 or more. The index must be below 17.
	 */
	public final boolean isPurchased(int index) {
		if (this.purchaseCounts[index] >= this.assets.getCount(index + 100))
			return true;
		return false;
	}

	public final synchronized void loadSettings() {
		// With no store yet, all purchase data starts at zero and is saved at once; this creates
		// the store and its record 1 for later loads.
		if (!hasRecordStore("sms")) {
			for (int i = 0; i < this.purchaseCounts.length; i++)
				this.purchaseCounts[i] = 0;
			this.activationState = 0;
			this.reviveCount = 0;
			this.smsFlag = false;
			this.spentAmount = 0;
			saveSettings();
			return;
		}
		try {
			this.recordStore = RecordStore.openRecordStore("sms", false);
			byte[] arrayOfByte = this.recordStore.getRecord(1);
			// The field order must match saveSettings: 17 purchase bytes, activation, revive
			// count, a boolean flag, then the amount spent. On a read error, the fields read so
			// far are kept and the rest keep their old values.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
			in.read(this.purchaseCounts);
			this.activationState = in.readByte();
			this.reviveCount = in.readByte();
			this.smsFlag = in.readBoolean();
			this.spentAmount = in.readByte();
			in.close();
			this.recordStore.closeRecordStore();
		} catch (Exception localException) {
			localException.printStackTrace();
		}

		// The store reference only lives inside one call; it is dropped whether or not the read
		// worked.
		this.recordStore = null;
	}

	public final synchronized void saveSettings() {
		try {
			// Opening with create set to true makes the store if needed; write(int) stores only
			// the low byte of each byte field.
			this.recordStore = RecordStore.openRecordStore("sms", true);
			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
			localDataOutputStream.write(this.purchaseCounts);
			localDataOutputStream.write(this.activationState);
			localDataOutputStream.write(this.reviveCount);
			localDataOutputStream.writeBoolean(this.smsFlag);
			localDataOutputStream.write(this.spentAmount);
			byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
			// A new store has no records, so the first save adds what becomes record 1, and every
			// later save overwrites record 1, the id that loadSettings reads.
			if (this.recordStore.getNumRecords() == 0) {
				this.recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
			} else {
				this.recordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
			}
			localDataOutputStream.close();
			this.recordStore.closeRecordStore();
		} catch (Exception localException) {
			localException.printStackTrace();
		}

		this.recordStore = null;
	}

	public final void showDialog(int type, int arg) {
		// Any previous dialog text and open alert are cleared first, and selection restarts at the
		// top for the cheat menu.
		closeDialog();
		this.selection = 0;
		this.dialogType = type;
		this.dialogArg = arg;
		StringBuffer buffer;
		switch (this.dialogType) {
		case 1:
			buffer = new StringBuffer();
			// Types 1, 5, 6 and 7 build their text from the purchase config: total price, number
			// of messages and price per message for one product id.
			buffer.append("战斗仍在继续，更艰巨的任务还在等着你，只需");
			buffer.append(this.assets.getPrice(100));
			buffer.append("元即可畅玩本游戏全部任务，需发送");
			buffer.append(this.assets.getCount(100));
			buffer.append("条短信，每条");
			buffer.append(this.assets.getUnitPrice(100, 0));
			buffer.append("元，不含通信费。");
			this.dialogLines = GameUtil.wrapText(font, buffer.toString(), 220);
			break;
		case 2:
			this.dialogLines = GameUtil.wrapText(font, "还有狙击战，地空战，坦克战，轰炸敌人后方等任务在等着你，你真的要放弃吗？", 220);
			break;
		case 3:
			this.dialogLines = GameUtil.wrapText(font, "可随时按右软键获得所需，现在是否马上切换武器？", 220);
			break;
		case 4:
			// updateDialog and drawDialog treat each wrapped line as one menu entry, so selection
			// indexes this array and the last entry leads back to the main menu.
			this.dialogLines = GameUtil.wrapText(font, "开启无敌|无限步枪子弹|无限冲锋枪子弹|无限轻机枪子弹|无限狙击子弹|无限手雷|无限火箭筒|无限空中支援|返回主菜单", 220);
			break;
		case 5:
			buffer = new StringBuffer();
			buffer.append(this.assets.getPrice(102 + arg));
			buffer.append(this.unlockTexts[arg]);
			buffer.append(this.assets.getCount(102 + arg));
			buffer.append("条短信，每条");
			buffer.append(this.assets.getUnitPrice(102 + arg, 0));
			buffer.append("元，不含通信费。");
			// The cap is 10, in the same units as spentAmount. Below the cap, the text reports
			// what was spent and what remains; for example, a spend of 4 shows 6 remaining.
			if (this.spentAmount >= 10) {
				buffer.append("您已经达到消费上限，此功能已免费，请畅快使用!");
			} else {
				buffer.append("此游戏消费上限10元，您已消费").append(this.spentAmount).append("元，还需").append(10 - this.spentAmount)
						.append("元所有道具均免费。");
			}

			this.dialogLines = GameUtil.wrapText(font, buffer.toString(), 220);
			break;
		case 6:
			buffer = new StringBuffer();
			buffer.append("耗血过多，饮恨退役，是否复活重返战场？只需");
			buffer.append(this.assets.getPrice(101));
			buffer.append("元，发送");
			buffer.append(this.assets.getCount(101));
			buffer.append("条短信，每条");
			buffer.append(this.assets.getUnitPrice(101, 0));
			buffer.append("元，不含通信费。");
			// The extra line is offered only while no revive has been recorded.
			if (this.reviveCount <= 0)
				buffer.append("赠送加倍血量。");
			if (this.spentAmount >= 10) {
				buffer.append("您已经达到消费上限，此功能已免费，请畅快使用!");
			} else {
				buffer.append("此游戏消费上限10元，您已消费").append(this.spentAmount).append("元，还需").append(10 - this.spentAmount)
						.append("元所有道具均免费。");
			}

			this.dialogLines = GameUtil.wrapText(font, buffer.toString(), 220);
			break;
		case 7:
			buffer = new StringBuffer();
			buffer.append(this.refillTexts[arg]);
			buffer.append(this.assets.getPrice(110 + arg));
			buffer.append("元，发送");
			buffer.append(this.assets.getCount(110 + arg));
			buffer.append("条短信，每条");
			buffer.append(this.assets.getUnitPrice(110 + arg, 0));
			buffer.append("元，不含通信费。");
			if (this.spentAmount >= 10) {
				buffer.append("您已经达到消费上限，此功能已免费，请畅快使用!");
			} else {
				buffer.append("此游戏消费上限10元，您已消费").append(this.spentAmount).append("元，还需").append(10 - this.spentAmount)
						.append("元所有道具均免费。");
			}

			this.dialogLines = GameUtil.wrapText(font, buffer.toString(), 220);
			break;
		// Unknown types leave the dialog closed and the state unchanged.
		default:
			return;
		}

		// The height leaves one spare line plus 20 pixels of padding, and the box is centred
		// vertically. With 4 lines and a 16 pixel font, the box is 100 pixels high and sits at y
		// 110.
		this.dialogHeight = (this.dialogLines.length + 1) * fontH + 20;
		this.dialogY = (320 - this.dialogHeight) / 2;
		// State 21 paints the game underneath the dialog and sends keys to updateDialog instead of
		// to the game.
		setState(21);
	}

	private void closeDialog() {
		this.dialogLines = null;
		hideAlert();
	}

	private void drawDialog(Graphics g) {
		g.setClip(0, 0, 240, 320);
		drawFrame(g, 0, this.dialogY, 240, this.dialogHeight);
		g.setColor(16777215);
		if (this.dialogLines != null) {
			for (int i = 0; i < this.dialogLines.length; i++) {
				g.drawString(this.dialogLines[i], 10, this.dialogY + 10 + i * fontH, 0);
			}
			// The cheat menu redraws the selected line in yellow over its white copy to mark the
			// cursor.
			if (this.dialogType == 4) {
				g.setColor(16776960);
				g.drawString(this.dialogLines[this.selection], 10, this.dialogY + 10 + this.selection * fontH, 0);
			}
		}

		g.setColor(16777215);
		switch (this.dialogType) {
		case 2:
			drawSoftKeys(g, "放弃", "接受任务", this.dialogY + this.dialogHeight - 10);
			break;
		case 3:
			drawSoftKeys(g, "是", "否", this.dialogY + this.dialogHeight - 10);
			break;
		default:
			drawSoftKeys(g, "确认", "取消", this.dialogY + this.dialogHeight - 10);
			break;
		}

		// An alert raised from the dialog, such as the already-bought notice, is drawn on top of
		// it.
		if (this.alertVisible)
			drawAlert(g);
	}

	private void updateDialog() {
		// An open alert takes the keys first, so the dialog underneath does not react until the
		// alert is dismissed.
		if (this.alertVisible) {
			updateAlert();
			return;
		}
		switch (this.dialogType) {
		case 1:
			// Key bits used below, as mapKeyCode assigns them: 524288 comes from key code 7 (21 in
			// layout 1), 262144 from code 6 (22 in layout 1), and 32768 from the 5 key or code 5
			// (20 in layout 1).
			if (isKeyPressed(524288)) {
				showDialog(2, 0);
				return;
			}
			if (!isKeyPressed(32768) && !isKeyPressed(262144))
				break;
			// Accepting starts a BClosure thread with code 0 and leaves the dialog as it is.
			new BClosure(this, 0).start();
			return;
		case 2:
			if (isKeyPressed(524288)) {
				new BClosure(this, 0).start();
				return;
			}
			// Here 262144 gives up: the dialog closes and the main menu opens without a game to
			// resume.
			if (isKeyPressed(262144)) {
				closeDialog();
				enterMenu(false);
				return;
			}
			break;
		case 3:
			if (isKeyPressed(524288)) {
				clearKeyState();
				closeDialog();
				setState(3);
				return;
			}
			// Both keys return to play; this one also opens the weapon menu, which only appears
			// outside stage groups 2, 4, 5 and 6.
			if (isKeyPressed(262144)) {
				clearKeyState();
				closeDialog();
				setState(3);
				openWeaponMenu();
				return;
			}
			break;
		case 4:
			// Up and down move the cursor and wrap around at both ends of the list.
			if (isKeyPressed(8) || isKeyPressed(2048)) {
				this.selection--;
				if (this.selection < 0)
					this.selection = this.dialogLines.length - 1;
			} else if (isKeyPressed(512) || isKeyPressed(4096)) {
				this.selection++;
				if (this.selection >= this.dialogLines.length)
					this.selection = 0;
			}
			if (isKeyPressed(524288)) {
				closeDialog();
				setState(3);
				return;
			}
			if (!isKeyPressed(32768) && !isKeyPressed(262144))
				break;
			if (this.selection == this.dialogLines.length - 1) {
				enterMenu(true);
				return;
			}
			// Cursor position s maps to purchase slot s + 2, the same slot whose price id 102 + s
			// dialog 5 shows; an owned slot only gets an alert.
			if (isPurchased(this.selection + 2)) {
				showAlert("该功能已开启", 1);
				return;
			}
			showDialog(5, this.selection);
			return;
		case 5:
			if (isKeyPressed(524288)) {
				showDialog(4, 0);
				return;
			}
			if (!isKeyPressed(32768) && !isKeyPressed(262144))
				break;
			new BClosure(this, 2 + this.dialogArg).start();
			return;
		case 6:
			// Declining the revive writes the stored snapshot back unchanged, reloads it and
			// restarts the stage through the loading state.
			if (isKeyPressed(524288)) {
				closeDialog();
				pauseMusic();
				stopMusic();
				saveProgress(false);
				loadProgress();
				setState(8);
				return;
			}
			if (!isKeyPressed(32768) && !isKeyPressed(262144))
				break;
			new BClosure(this, 1).start();
			return;
		case 7:
			switch (this.dialogArg) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (isKeyPressed(524288)) {
					// Declining a gun refill goes straight back to play when the weapon menu is
					// open and shows a reminder in group 2. In groups other than 4, 5 and 6 it
					// offers the weapon switch dialog; otherwise it just resumes.
					if (this.weaponMenuVisible) {
						closeDialog();
						setState(3);
						return;
					}
					if (this.stageGroup == 2) {
						closeDialog();
						setState(3);
						showAlert("可随时按右软键获得所需", 4);
						return;
					}
					if (this.stageGroup != 4 && this.stageGroup != 5 && this.stageGroup != 6) {
						showDialog(3, 0);
						return;
					}
					closeDialog();
					setState(3);
					return;
				}
				break;
			case 4:
			case 5:
			case 6:
				if (isKeyPressed(524288)) {
					closeDialog();
					setState(3);
					showAlert("可随时按右软键装备", 4);
					return;
				}
				break;
			default:
				break;
			}

			if (!isKeyPressed(32768) && !isKeyPressed(262144))
				break;
			// Accepting any refill starts a BClosure with code 10 plus the row, so the code is
			// between 10 and 16.
			new BClosure(this, 10 + this.dialogArg).start();
			break;
		default:
			break;
		}
	}

	/**
	 * Shown only for activation values 0 and 1, and never over a dialog that is already open.
	 */
	public final void promptActivation() {
		if (this.state != 21 && this.activationState <= 1) {
			showDialog(1, 0);
		}
	}

	public final void showAlert(String text, int type) {
		this.alertLines = null;
		this.alertType = type;
		// The type sets the behaviour in updateAlert. Type 1 waits for the 5 key; type 2 closes
		// after 5 frames or on the 5 key and returns to play; type 3 types its text out; types 4
		// and 5 close after 20 frames or on the 5 key. Type 0 has no key handling and stays up
		// until hideAlert is called.
		switch (this.alertType) {
		case 2:
			this.alertTimer = 5;
			break;
		case 4:
			this.alertTimer = 20;
			break;
		case 5:
			this.alertTimer = 20;
			break;
		default:
			this.alertTimer = 0;
			break;
		}

		this.typedChars = 0;
		this.typedTotal = text.length();
		// Lines are wrapped to the width of seven reference characters, and the box is that width
		// plus 16 pixels, never under 56. With a 12 pixel character, the box is 84 plus 16, or 100
		// pixels.
		this.alertLines = GameUtil.wrapText(font, text, fontW * 7);
		this.alertHeight = 15 + fontH * this.alertLines.length;
		int width = fontW * 7 + 16;
		this.alertWidth = (width > 56 ? width : 56);
		this.alertVisible = true;
		// Clearing keys stops the press that caused the alert from also dismissing it on the same
		// frame.
		clearKeyState();
	}

	private void drawAlert(Graphics g) {
		// The subtraction binds before the shift, so this is (240 - width) / 2, which centres the
		// box; type 5 alerts sit 16 pixels above the bottom instead.
		int x = 240 - this.alertWidth >> 1;
		int y = 320 - this.alertHeight >> 1;
		if (this.alertType == 5) {
			y = 320 - this.alertHeight - 16;
		}
		drawFrame(g, x, y, this.alertWidth, this.alertHeight);
		g.setColor(16771590);
		switch (this.alertType) {
		case 3:
			// typewriter effect: reveal the text line by line, 7 characters per line
			for (int line = 0; line < this.alertLines.length; line++) {
				int typedLine = this.typedChars / 7;
				int clipWidth;
				if (line < typedLine) {
					clipWidth = fontW * 7 + 16;
				} else if (line == typedLine) {
					clipWidth = this.typedChars % 7 * fontW;
				} else {
					clipWidth = 0;
				}

				g.setClip(x + 8, y + line * fontH + 8, clipWidth, fontH);
				g.drawString(this.alertLines[line], x + 8, y + line * fontH + 8, 0);
				// During intro step 2, an icon is drawn on the first line after its sixth
				// character.
				if (this.introStep == 2 && line == 0) {
					this.labelSprite.draw(12, g, x + 8 + fontW * 6, y + 8);
				}
			}
			break;
		default:
			for (int line = 0; line < this.alertLines.length; line++) {
				g.drawString(this.alertLines[line], x + 8, y + line * fontH + 8, 0);
			}
			break;
		}
	}

	private void updateAlert() {
		switch (this.alertType) {
		case 0:
			return;
		case 1:
			// When the stealth flag is set, dismissing this alert restarts the current stage
			// through respawnAt, which costs a life.
			if (isKeyPressed(32768)) {
				hideAlert();
				if (this.stealthMission) {
					respawnAt(this.stage);
					return;
				}
			}
			break;
		case 2:
			if (this.alertTimer > 0)
				this.alertTimer--;
			if (!isKeyPressed(32768) && this.alertTimer > 0)
				break;
			hideAlert();
			closeDialog();
			setState(3);
			return;
		case 3:
			// One character appears per frame. A held key reveals the rest at once and clears
			// keys, so the same press does not also close the alert.
			if (this.typedChars <= this.typedTotal) {
				this.typedChars++;
				if (anyKeyHeld()) {
					this.typedChars = this.typedTotal;
					clearKeyState();
					return;
				}
				break;
			}
			// Once the text is fully typed, a held key closes the alert and advances the scripted
			// intro or tutorial, each step opening the next typed alert.
			if (anyKeyHeld()) {
				hideAlert();
				if (this.introStep == 1) {
					this.introStep = 2;
					showAlert("注意左上角|显示现有血量，要注意在战斗中及时补充", 3);
					return;
				}
				if (this.introStep == 2) {
					this.introStep = 3;
					return;
				}
				if (this.tutorialStep == 5) {
					this.tutorialStep = 6;
					showAlert("现在请按5或方向中键射击，打掉前面的三个汽油桶", 3);
					return;
				}
				if (this.tutorialStep == 12) {
					// Step 12 ends by setting the player mode to 0 without opening another alert.
					player.mode = 0;
					return;
				}
			}
			break;
		case 4:
		case 5:
			if (this.alertTimer > 0)
				this.alertTimer--;
			if (!isKeyPressed(32768) && this.alertTimer > 0)
				break;
			hideAlert();
			break;
		default:
			break;
		}
	}

	public final void hideAlert() {
		this.alertLines = null;
		this.alertVisible = false;
		// Releases the script parser, which may be waiting on this alert before it continues.
		this.parser.blocking = false;
		System.gc();
	}

	private void drawCruiseText(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (this.cruiseText != null) {
			int width = fontW * 7 + 16;
			drawFrame(g, 240 - width >> 1, 50, width, 15 + fontH);
			g.setColor(16771590);
			g.drawString(this.cruiseText, 120, 57, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void queueCruiseText(String text) {
		this.cruiseQueue.addElement(text);
	}

	private void updateCruiseText() {
		// Each queued message stays for about 12 frames, roughly 0.6 s at 50 ms per frame. That is
		// the frame that shows it, ten counting frames, one frame that marks it idle, and the next
		// frame, which either shows the following message or clears the text.
		if (this.cruiseIdle) {
			if (this.cruiseQueue.size() > 0) {
				this.cruiseText = this.cruiseQueue.elementAt(0).toString();
				this.cruiseQueue.removeElementAt(0);
				this.cruiseTimer = 0;
				this.cruiseIdle = false;
				return;
			}
			this.cruiseText = null;
			this.cruiseIdle = true;
			return;
		}
		if (this.cruiseTimer < 10) {
			this.cruiseTimer++;
			return;
		}
		this.cruiseIdle = true;
		this.cruiseTimer = 0;
	}

	private void setupStage() {
		// Timed and tutorial modes are cleared first; only the cases that need them switch them
		// back on.
		this.timedMission = false;
		this.missionTimer = 0;
		this.tutorialActive = false;
		this.tutorialStep = -1;
		switch (this.stage) {
		case 0:
			this.tutorialStep = 0;
			this.tutorialActive = true;
			this.stageGroup = 0;
			gameMap.load(this.stage + 1);
			gameMap.cameraX = this.spawnInfo[1];
			gameMap.cameraY = this.spawnInfo[2];
			break;
		case 1:
			this.tutorialStep = 8;
			this.tutorialActive = true;
			this.stageGroup = 0;
			gameMap.load(this.stage + 1);
			gameMap.cameraX = this.spawnInfo[1];
			gameMap.cameraY = this.spawnInfo[2];
			break;
		// Stage 2 sets the tutorial step, then falls through to share stage 3's loading.
		case 2:
			this.tutorialStep = 99;
		case 3:
			this.stageGroup = 0;
			gameMap.load(this.stage + 1);
			gameMap.cameraX = this.spawnInfo[1];
			gameMap.cameraY = this.spawnInfo[2];
			break;
		case 4:
		case 5:
		case 6:
			this.stageGroup = 1;
			gameMap.load(this.stage + 1);
			gameMap.cameraX = this.spawnInfo[1];
			gameMap.cameraY = this.spawnInfo[2];
			break;
		case 7:
		case 8:
			this.stageGroup = 2;
			gameMap.load(this.stage + 1);
			gameMap.cameraX = this.spawnInfo[1];
			gameMap.cameraY = this.spawnInfo[2];
			break;
		case 9:
		case 10:
			this.stageGroup = 3;
			gameMap.load(this.stage + 1);
			gameMap.cameraX = this.spawnInfo[1];
			gameMap.cameraY = this.spawnInfo[2];
			break;
		// Stage 11 loads map 99 and keeps whatever camera the map load left, ignoring spawnInfo.
		case 11:
			this.stageGroup = 4;
			gameMap.load(99);
			break;
		case 12:
		case 13:
			this.stageGroup = 5;
			// Map ids are not always stage + 1: stages 12 and 13 load maps 8 and 9, and stages 14
			// to 19 load maps 12 to 17.
			gameMap.load(this.stage - 4);
			gameMap.cameraX = this.spawnInfo[1];
			gameMap.cameraY = this.spawnInfo[2];
			break;
		case 14:
		case 15:
		case 16:
			this.stageGroup = 6;
			gameMap.load(this.stage - 2);
			gameMap.cameraX = this.spawnInfo[1];
			gameMap.cameraY = this.spawnInfo[2];
			break;
		case 17:
		case 18:
		case 19:
			this.stageGroup = 7;
			gameMap.load(this.stage - 2);
			gameMap.cameraX = this.spawnInfo[1];
			gameMap.cameraY = this.spawnInfo[2];
			break;
		default:
			break;
		}

		// The starting camera is kept so that moveCamera mode 2 can return to it.
		this.savedCamX = gameMap.cameraX;
		this.savedCamY = gameMap.cameraY;
	}

	public final void moveCamera(int x, int y, int mode) {
		// cameraHold -1 means a move is under way; mode 2 sets it to -2 so the move ends at once
		// on arrival instead of holding.
		this.cameraMoving = true;
		this.cameraHold = -1;
		switch (mode) {
		case 0:
			this.savedCamX = gameMap.cameraX;
			this.savedCamY = gameMap.cameraY;
			// Mode 0 remembers the current camera for a later mode 2 return; modes 0 and 1 both
			// scale the target by 16.
			this.cameraTargetX = (x << 4);
			this.cameraTargetY = (y << 4);
			break;
		case 1:
			this.cameraTargetX = (x << 4);
			this.cameraTargetY = (y << 4);
			break;
		case 2:
			// return to the position saved before the move
			this.cameraHold = -2;
			this.cameraTargetX = this.savedCamX;
			this.cameraTargetY = this.savedCamY;
			break;
		default:
			break;
		}

		// Targets are clamped to a 4 pixel margin inside the map, with the 240 pixel view width
		// and the map's bottom margin taken off the far edges.
		if (this.cameraTargetX < 4)
			this.cameraTargetX = 4;
		if (this.cameraTargetY < 4)
			this.cameraTargetY = 4;
		if (this.cameraTargetX > gameMap.width - 240 - 4)
			this.cameraTargetX = (gameMap.width - 240 - 4);
		if (this.cameraTargetY > gameMap.height - gameMap.bottomMargin - 4)
			this.cameraTargetY = (gameMap.height - gameMap.bottomMargin - 4);
		// Each axis moves 4 pixels per frame towards its target, or stays put when it is already
		// there.
		if (this.cameraTargetX > gameMap.cameraX)
			this.cameraStepX = 4;
		else if (this.cameraTargetX < gameMap.cameraX)
			this.cameraStepX = -4;
		else
			this.cameraStepX = 0;
		if (this.cameraTargetY > gameMap.cameraY)
			this.cameraStepY = 4;
		else if (this.cameraTargetY < gameMap.cameraY)
			this.cameraStepY = -4;
		else
			this.cameraStepY = 0;
	}

	private void updateCamera() {
		// After arriving, the camera holds for 20 frames; when the count reaches 0, the move ends
		// and the script parser is released. The loop only calls this while cameraMoving is set,
		// so actors and input handling pause meanwhile.
		if (this.cameraHold > 0) {
			this.cameraHold--;
			return;
		}
		if (this.cameraHold == 0) {
			this.cameraHold = -1;
			this.cameraMoving = false;
			this.parser.blocking = false;
		}

		boolean doneX = false;
		boolean doneY = false;
		// An axis stops at the first step that reaches or passes the target, so it can overshoot
		// by up to 3 pixels: from 10 towards 20 it goes 14, 18, 22 and stops.
		if (this.cameraStepX > 0) {
			if (gameMap.cameraX < this.cameraTargetX)
				gameMap.cameraX += this.cameraStepX;
			else
				doneX = true;
		} else if (this.cameraStepX < 0) {
			if (gameMap.cameraX > this.cameraTargetX)
				gameMap.cameraX += this.cameraStepX;
			else
				doneX = true;
		} else
			doneX = true;
		if (this.cameraStepY > 0) {
			if (gameMap.cameraY < this.cameraTargetY)
				gameMap.cameraY += this.cameraStepY;
			else
				doneY = true;
		} else if (this.cameraStepY < 0) {
			if (gameMap.cameraY > this.cameraTargetY)
				gameMap.cameraY += this.cameraStepY;
			else
				doneY = true;
		} else
			doneY = true;
		if (doneX && doneY) {
			// A mode 2 return skips the 20 frame hold and ends on the next call.
			if (this.cameraHold == -2) {
				this.cameraHold = 0;
				return;
			}
			this.cameraHold = 20;
		}
	}

	public final void loadMoreGamesUrl(int mode) {
		this.moreGamesMode = mode;
		// The resource holds a 16-bit length followed by that many bytes. The decoded text is kept
		// only while state 20 is showing, because setState drops it on leaving.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bm.bin"));
		try {
			byte[] url = new byte[in.readShort()];
			// the stored bytes are bitwise inverted
			for (int j = 0; j < url.length; j++) {
				url[j] = (byte) ~in.readByte();
			}
			this.moreGamesUrl = new String(url);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Mode 0, reached from the main menu's last entry, asks whether to fetch more games; other
		// modes ask whether to continue. The loop handles both in state 20.
		setState(20);
	}

	private void loadCommonSprites() {
		// shadowSprite stands for the whole shared group, so the group loads once per stage after
		// releaseSprites has set them all to null.
		if (this.shadowSprite == null) {
			this.shadowSprite = new Animation("/eff/shadow.bin");
			this.numberSprite = new Animation("/eff/num.bin");
			this.goodsSprite = new Animation("/eff/goods.bin");
			this.labelSprite = new Animation("/eff/label.bin");
			this.callAimSprite = new Animation("/eff/callAim.bin");
			this.targetAimSprite = new Animation("/eff/tarAim1.bin");
			this.snipeSprite = new Animation("/eff/snipe.bin");
		}
		// The button icons for the tutorial prompts are only needed in stage groups 0 and 1.
		switch (this.stageGroup) {
		case 0:
		case 1:
			if (this.buttonSprite == null) {
				this.buttonSprite = new Animation("/eff/button.bin");
			}
			break;
		default:
			break;
		}
	}

	public final void loadEffectSprite(int type) {
		// Each type loads its sprite once and keeps it until releaseSprites clears it at the next
		// stage change; unknown types do nothing. Several types share one sprite; for example,
		// types 3 and 14 both use the boom animation.
		switch (type) {
		case 1:
		case 7:
		case 8:
		case 9:
		case 16:
			if (this.bulletSprite == null) {
				this.bulletSprite = new Animation("/eff/bullet.bin");
			}
			if (this.bulletHitSprite == null) {
				this.bulletHitSprite = new Animation("/eff/bulletH.bin");
			}
			break;
		case 2:
			if (this.bombSprite == null) {
				this.bombSprite = new Animation("/eff/bombB.bin");
			}
			break;
		case 3:
		case 14:
			if (this.boomSprite == null) {
				this.boomSprite = new Animation("/eff/boom.bin");
			}
			break;
		case 4:
		case 12:
			if (this.rocketSprite == null) {
				this.rocketSprite = new Animation("/eff/rocketB.bin");
			}
			break;
		case 5:
			if (this.grenadeSprite == null) {
				this.grenadeSprite = new Animation("/eff/grenade.bin");
			}
			break;
		case 6:
		case 13:
			if (this.airBombSprite == null) {
				this.airBombSprite = new Animation("/eff/airBomb.bin");
			}
			break;
		case 10:
			if (this.hitSprite == null) {
				this.hitSprite = new Animation("/eff/hit.bin");
			}
			break;
		case 11:
			if (this.planeBombSprite == null) {
				this.planeBombSprite = new Animation("/eff/planeB.bin");
			}
			break;
		case 15:
			if (this.rocketTrailSprite == null) {
				this.rocketTrailSprite = new Animation("/eff/rocket.bin");
			}
			break;
		default:
			break;
		}
	}

	public final void loadEnemySprite(int type) {
		// Enemy type 7 also loads the plane fire effect, so both are loaded together.
		switch (type) {
		case 0:
			if (this.soldierSprite == null) {
				this.soldierSprite = new Animation("/enemy/soldier.bin");
			}
			break;
		case 1:
			if (this.footmanSprite == null) {
				this.footmanSprite = new Animation("/enemy/footman.bin");
			}
			break;
		case 2:
			if (this.officerSprite == null) {
				this.officerSprite = new Animation("/enemy/officer.bin");
			}
			break;
		case 3:
			if (this.rocketEnemySprite == null) {
				this.rocketEnemySprite = new Animation("/enemy/rocketE.bin");
			}
			break;
		case 4:
			if (this.bombEnemySprite == null) {
				this.bombEnemySprite = new Animation("/enemy/bombE.bin");
			}
			break;
		case 5:
			if (this.machineGunSprite == null) {
				this.machineGunSprite = new Animation("/enemy/MGun.bin");
			}
			break;
		case 6:
			if (this.tankSprite == null) {
				this.tankSprite = new Animation("/enemy/tank.bin");
			}
			break;
		case 7:
			if (this.planeEnemySprite == null) {
				this.planeEnemySprite = new Animation("/enemy/planeE.bin");
				this.planeFireSprite = new Animation("/eff/planeFire.bin");
			}
			break;
		case 8:
			if (this.planeSprite == null) {
				this.planeSprite = new Animation("/enemy/plane.bin");
			}
			break;
		case 9:
			if (this.canSprite == null)
				this.canSprite = new Animation("/enemy/can.bin");
			break;
		default:
			break;
		}
	}

	public final void loadPropSprite(int type) {
		// Prop types 0 and 7 share one sprite; these loads are lazy in the same way as the effect
		// sprites.
		switch (type) {
		case 0:
		case 7:
			if (this.clewSprite == null) {
				this.clewSprite = new Animation("/eff/clew.bin");
			}
			break;
		case 1:
			if (this.antennaSprite == null) {
				this.antennaSprite = new Animation("/eff/antenna.bin");
			}
			break;
		case 2:
			if (this.doorSprite == null) {
				this.doorSprite = new Animation("/eff/door.bin");
			}
			break;
		case 3:
			if (this.decSprite == null) {
				this.decSprite = new Animation("/eff/dec.bin");
			}
			break;
		case 4:
			if (this.fplaneSprite == null) {
				this.fplaneSprite = new Animation("/eff/fplane.bin");
			}
			break;
		case 5:
			if (this.flakSprite == null) {
				this.flakSprite = new Animation("/eff/flak.bin");
			}
			break;
		case 6:
			if (this.submarineSprite == null)
				this.submarineSprite = new Animation("/eff/submarine.bin");
			break;
		default:
			break;
		}
	}

	private void releaseSprites() {
		// Dropping every reference lets the memory go before a new stage loads; the loaders then
		// reload on demand, since they test for null.
		this.buttonSprite = null;
		this.snipeSprite = null;
		this.callAimSprite = null;
		this.targetAimSprite = null;
		this.shadowSprite = null;
		this.numberSprite = null;
		this.goodsSprite = null;
		this.labelSprite = null;
		this.clewSprite = null;
		this.antennaSprite = null;
		this.doorSprite = null;
		this.decSprite = null;
		this.fplaneSprite = null;
		this.flakSprite = null;
		this.submarineSprite = null;
		this.bulletSprite = null;
		this.bulletHitSprite = null;
		this.bombSprite = null;
		this.boomSprite = null;
		this.rocketSprite = null;
		this.grenadeSprite = null;
		this.airBombSprite = null;
		this.hitSprite = null;
		this.soldierSprite = null;
		this.footmanSprite = null;
		this.officerSprite = null;
		this.rocketEnemySprite = null;
		this.bombEnemySprite = null;
		this.machineGunSprite = null;
		this.tankSprite = null;
		this.planeSprite = null;
		this.canSprite = null;
		this.planeEnemySprite = null;
		this.planeFireSprite = null;
		this.rocketTrailSprite = null;
	}

	// draws a number right-aligned at x, one digit every 10 pixels
	private void drawNumber(Graphics g, int value, int x, int y) {
		int rest = value;
		int digit = 0;
		// A negative value prints a single 0.
		if (rest < 0) {
			this.numberSprite.draw(0, g, x, y);
			return;
		}
		// Digits are drawn from the lowest up, each 10 pixels further left: 305 at x 59 puts 5 at
		// 59, 0 at 49 and 3 at 39.
		do {
			int d = rest % 10;
			rest /= 10;
			this.numberSprite.draw(d, g, x - digit * 10, y);
			digit++;
		} while (rest > 0);
	}

	private void initLogo() {
		this.logoSprite = new Animation("/logo.bin");
		this.state = 0;
	}

	private void initCover() {
		this.coverImg = GameUtil.loadImage("/other/cover.png");
		this.soundPromptImg = GameUtil.loadImage("/other/menu3.png");
		this.state = 1;
	}

	private void finishLogo() {
		initCover();
		// Removing the logo from the shared animation cache by its key lets it be collected along
		// with the field.
		Animation.cache.remove(this.logoSprite.key);
		this.logoSprite = null;
		System.gc();
	}

	private static void drawSoftKeys(Graphics g, Object left, Object right, int y) {
		g.setClip(0, 0, 240, 320);
		// Labels can be strings or images and are anchored to the bottom edge y, one at x 9 and
		// the other right-aligned at x 231; layout 1 puts the left label on the right.
		if (keyLayout == 1) {
			if (left != null) {
				if (left instanceof String) {
					String str = left.toString();
					g.drawString(str, 231 - font.stringWidth(str), y - fontH, 0);
				} else if (left instanceof Image) {
					Image image = (Image) left;
					g.drawImage(image, 231 - image.getWidth(), y - image.getHeight(), 0);
				}
			}

			if (right != null) {
				if (right instanceof String) {
					g.drawString(right.toString(), 9, y - fontH, 0);
					return;
				}
				if (right instanceof Image) {
					Image image = (Image) right;
					g.drawImage(image, 9, y - image.getHeight(), 0);
					return;
				}
			}
		} else {
			if (right != null) {
				if (right instanceof String) {
					String str = right.toString();
					g.drawString(str, 231 - font.stringWidth(str), y - fontH, 0);
				} else if (right instanceof Image) {
					Image image = (Image) right;
					g.drawImage(image, 231 - image.getWidth(), y - image.getHeight(), 0);
				}
			}

			if (left != null) {
				if (left instanceof String) {
					g.drawString(left.toString(), 9, y - fontH, 0);
					return;
				}
				if (left instanceof Image) {
					Image image = (Image) left;
					g.drawImage(image, 9, y - image.getHeight(), 0);
				}
			}
		}
	}

	private void drawLoading(Graphics g) {
		if (this.loadingSprite != null) {
			// loadingStep moves the sprite 8 pixels per step from x 80; loadStage takes it through
			// 1 and then 6 to 10, ending at x 160.
			this.loadingSprite.draw(0, g, 80 + this.loadingStep * 8, 160);
			this.loadingSprite.update(0, -1);
		}
	}

	private void updateLoading() {
		// Once loadingDone becomes true, the next frame switches to play, starts the fade-in and
		// runs the map init script.
		if (this.loadingDone) {
			this.loadingDone = false;
			setState(3);
			this.loadingStep = 0;
			fadeToGame();
			this.parser.load("/script/mapinit.scr");
		}
	}

	protected final void keyPressed(int keyCode) {
		// Runs on the event thread. The bits are OR-ed into the pending mask, so several presses
		// between two frames are all seen, and the held mask is set at once.
		int bits = mapKeyCode(keyCode);
		keysPressedPending |= bits;
		keysHeld |= bits;
	}

	protected final void keyReleased(int keyCode) {
		// Releases are collected the same way, and the held mask drops the key immediately rather
		// than at the next frame.
		int bits = mapKeyCode(keyCode);
		keysReleasedPending |= bits;
		keysHeld &= ~bits;
	}

	/**
	 * True only on the one frame after a press, because latchKeys replaces the snapshot every
	 * frame.
	 */
	public static final boolean isKeyPressed(int mask) {
		if ((keysPressed & mask) != 0)
			return true;
		return false;
	}

	public static final boolean isKeyReleased(int mask) {
		if ((keysReleased & mask) != 0)
			return true;
		return false;
	}

	public static final boolean isKeyHeld(int mask) {
		if ((keysHeldFrame & mask) != 0)
			return true;
		return false;
	}

	private static boolean anyKeyHeld() {
		// Reads the live held mask rather than the frame snapshot, so it sees a key as soon as the
		// event thread records it.
		if (keysHeld != 0)
			return true;
		return false;
	}

	// takes over the key events collected since the last frame
	private static void latchKeys() {
		keysPressed = keysPressedPending;
		keysReleased = keysReleasedPending;
		keysHeldFrame = keysHeld;
		keysPressedPending = 0;
		keysReleasedPending = 0;
	}

	public final void setState(int newState) {
		// Leaving the more-games screen drops its decoded text.
		if (this.state == 20)
			this.moreGamesUrl = null;
		// A request for state 9 shows the briefing only at stages 0, 4, 7, 9, 11, 12, 14 and 17,
		// the first stage of each stage group in setupStage; any other stage goes straight to
		// loading.
		if (newState == 9) {
			switch (this.stage) {
			case 0:
			case 4:
			case 7:
			case 9:
			case 11:
			case 12:
			case 14:
			case 17:
				this.state = 9;
				break;
			default:
				this.state = 8;
				break;
			}
		} else
			this.state = newState;
		// Every state change clears input, so the key that caused it does not act again in the new
		// state.
		clearKeyState();
		switch (this.state) {
		case 8:
			// Loading runs on its own thread so the frame loop keeps drawing the loading
			// animation; the animation cache is emptied before loadStage reloads the sprites.
			new Thread() {
				public final void run() {
					try {
						parser.vars[12] = 0;
						Animation.cache.clear();
						if (loadingSprite == null) {
							loadingSprite = new Animation("/eff/load");
						}
						loadStage();
						parser.load("/script/load.scr");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			break;
		case 9:
			// States 9 and 10 empty the scene and free stage sprites before running the briefing
			// or ending script.
			this.marker = null;
			this.cruiseText = null;
			this.cruiseQueue.removeAllElements();
			actors.removeAllElements();
			this.effects.removeAllElements();
			this.projectiles.removeAllElements();
			BoxActor.cache.clear();
			releaseSprites();
			this.parser.load("/script/info.scr");
			return;
		case 10:
			this.marker = null;
			this.cruiseText = null;
			this.cruiseQueue.removeAllElements();
			actors.removeAllElements();
			this.effects.removeAllElements();
			this.projectiles.removeAllElements();
			BoxActor.cache.clear();
			releaseSprites();
			this.parser.load("/script/over.scr");
			return;
		default:
			break;
		}
	}

	public static final void clearKeyState() {
		// Clears both the live and the latched masks, so a key that is still physically held reads
		// as released until it is pressed again.
		keysHeld = 0;
		keysPressedPending = 0;
		keysReleasedPending = 0;
		keysHeldFrame = 0;
		keysPressed = 0;
		keysReleased = 0;
	}

	// maps a raw key code to the game's key bit; soft key codes depend on the handset layout
	private static int mapKeyCode(int keyCode) {
		// Negative codes are folded to positive, so both sign conventions map alike.
		if (keyCode < 0)
			keyCode = -keyCode;
		int j = 0;
		// The 5 key shares bit 32768 with the fire code. Other digits get 1 << (code - 47), so 0
		// gives 2, 2 gives 8, 4 gives 32, 6 gives 128 and 8 gives 512. Unmatched codes give 0.
		if (keyCode == 35)
			j = 131072;
		else if (keyCode == 42)
			j = 65536;
		else if (keyCode == 53)
			j = 32768;
		else if ((keyCode >= 48) && (keyCode <= 57))
			j = 1 << (keyCode - 47);
		else
			switch (keyLayout) {
			case 0:
			case 2:
				if (keyCode == 5)
					j = 32768;
				else if (keyCode == 6)
					j = 262144;
				else if (keyCode == 7)
					j = 524288;
				else if (keyCode == 1)
					j = 2048;
				else if (keyCode == 2)
					j = 4096;
				else if (keyCode == 3)
					j = 8192;
				else if (keyCode == 4)
					j = 16384;
				break;
			case 1:
				if (keyCode == 20)
					j = 32768;
				else if (keyCode == 22)
					j = 262144;
				else if (keyCode == 21)
					j = 524288;
				else if (keyCode == 1)
					j = 2048;
				else if (keyCode == 6)
					j = 4096;
				else if (keyCode == 2)
					j = 8192;
				else if (keyCode == 5)
					j = 16384;
				break;
			default:
				break;
			}

		return j;
	}

	private void enterMenu(boolean resume) {
		this.canResume = resume;
		// With a game to resume, the cursor starts on the second entry. Every entry to the menu
		// stops and closes the music.
		this.menuIndex = (this.canResume ? 1 : 0);
		loadMenu();
		setState(2);
		pauseMusic();
		stopMusic();
	}

	private void loadMenu() {
		// Images load once and stay until releaseMenu. menuItems only supplies the entry count,
		// since drawMenu paints the labels from an image.
		if (this.menuImg == null) {
			this.menuImg = new Image[4];
			for (int i = 0; i < this.menuImg.length; i++) {
				this.menuImg[i] = GameUtil.loadImage("/other/menu" + i);
			}
		}
		this.menuItems = new String[] { "新战役", "返回战场", "历史重演", "音效设置", "帮助说明", "退伍" };
	}

	private static void fillScreen(int color, Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	private void drawMenu(Graphics g) {
		g.drawImage(this.menuImg[3], 0, 0, 0);
		for (int i = 0; i < this.menuItems.length; i++) {
			g.setClip(0, 0, 240, 320);
			if (i != this.menuIndex)
				g.drawImage(this.menuImg[1], 120, 45 + 30 * i, Graphics.HCENTER | Graphics.TOP);
			else
				g.drawImage(this.menuImg[2], 120, 45 + 30 * i, Graphics.HCENTER | Graphics.TOP);
			// Each entry shows one 15 pixel band of menuImg[0]. For entry 2, the clip runs from y
			// 110 to 125 and the image top sits at 80, which exposes image rows 30 to 45.
			g.setClip(90, 50 + 30 * i, 60, 15);
			g.drawImage(this.menuImg[0], 120, 50 + 30 * i - 15 * i, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void updateMenu() {
		// Down keys add one and up keys subtract one, wrapping at both ends. With no game to
		// resume, down from 0 lands on 2 and up from 2 lands on 0.
		if (isKeyPressed(4096) || isKeyPressed(16384) || isKeyPressed(128) || isKeyPressed(512)) {
			this.menuIndex++;
			// "return to battle" is skipped while there is no game to resume
			if (!this.canResume && this.menuIndex == 1)
				this.menuIndex++;
			if (this.menuIndex == this.menuItems.length)
				this.menuIndex = 0;
		} else if (isKeyPressed(2048) || isKeyPressed(8192) || isKeyPressed(8) || isKeyPressed(32)) {
			this.menuIndex--;
			if (!this.canResume && this.menuIndex == 1)
				this.menuIndex--;
			if (this.menuIndex < 0)
				this.menuIndex = this.menuItems.length - 1;
		} else if (isKeyPressed(32768) || isKeyPressed(64)) {
			switch (this.menuIndex) {
			case 0:
				// gameStarting blocks a second start while loading is under way; loadStage clears
				// it when done.
				if (!this.gameStarting) {
					this.stage = 0;
					// A new campaign sets lives to 0; state 9 then routes stage 0 through its
					// briefing.
					this.lives = 0;
					this.introStep = 0;
					releaseMenu();
					this.gameStarting = true;
					setState(9);
					return;
				}
				break;
			case 1:
				releaseMenu();
				// Resuming returns to the paused game and creates a fresh music player, because
				// entering the menu closed the old one.
				if (this.canResume) {
					startMusic();
					fadeToGame();
					return;
				}
				if (!this.gameStarting) {
					this.gameStarting = true;
					setState(9);
					return;
				}
				break;
			case 2:
				if (!this.gameStarting) {
					releaseMenu();
					// Continuing loads the saved stage, lives and ammo before the loading path
					// starts.
					loadProgress();
					this.gameStarting = true;
					setState(9);
					return;
				}
				break;
			case 3:
				setState(5);
				return;
			case 4:
				// The help text is one UTF string, shown as pages that return to the menu.
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/help.bin"));
				try {
					showPage(in.readUTF(), 2, "帮助");
				} catch (IOException e) {
				}
				return;
			case 5:
				loadMoreGamesUrl(0);
				break;
			default:
				break;
			}
		}
	}

	public final void showPage(String text, int returnState, String title) {
		this.lines = GameUtil.wrapText(font, text, 210);
		showPageLines(this.lines, returnState, title);
	}

	private void showPageLines(String[] pageLines, int returnState, String title) {
		this.pageReturnState = returnState;
		this.pageTitle = title;
		this.lines = pageLines;
		// totalPage is the index of the last 7-line page: 14 lines give 1, and 15 lines give 2.
		if (this.lines.length % 7 == 0) {
			this.totalPage = (this.lines.length / 7 - 1);
		} else
			this.totalPage = (this.lines.length / 7);
		this.pageNo = 0;
		setState(6);
	}

	private void drawSoundSettings(Graphics g) {
		fillScreen(0, g);
		drawFrame(g, 0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString("声音", 120, textY, Graphics.HCENTER | Graphics.BASELINE);
		if (this.soundSetting == 0) {
			g.setColor(16776960);
			g.drawString(this.soundLabels[0], 80, 160, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(16777215);
			g.drawString(this.soundLabels[1], 160, 160, Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			g.setColor(16777215);
			g.drawString(this.soundLabels[0], 80, 160, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(16776960);
			g.drawString(this.soundLabels[1], 160, 160, Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setColor(16777215);
		drawSoftKeys(g, "确定", null, 310);
	}

	private void updateSoundSettings() {
		// Left and right step through the two labels and wrap, and confirming returns to the menu.
		// The value is only kept in memory; neither saveSettings nor saveProgress writes it.
		if (isKeyPressed(8192) || isKeyPressed(32)) {
			this.soundSetting--;
			if (this.soundSetting < 0)
				this.soundSetting = this.soundLabels.length - 1;
		}
		if (isKeyPressed(16384) || isKeyPressed(128)) {
			this.soundSetting++;
			if (this.soundSetting > this.soundLabels.length - 1)
				this.soundSetting = 0;
		} else if (isKeyPressed(32768) || isKeyPressed(262144))
			setState(2);
	}

	public final void showSubtitle(String text, boolean keep) {
		// Starts at the first line in a box at y 260; keep leaves the box visible after the last
		// page.
		this.subtitleLine = 0;
		this.subtitleLines = GameUtil.wrapText(font, text, 230);
		this.subtitleY = 260;
		this.subtitleVisible = true;
		this.subtitleKeep = keep;
	}

	private final void drawSubtitle(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setGrayScale(0);
		drawFrame(g, 0, 260, 240, 60);
		g.setColor(16776960);
		g.setClip(0, 0, 240, 320);
		if (this.subtitleLines != null) {
			int line = this.subtitleLine;
			int row = 0;
			// Draws at most two lines, starting at subtitleLine.
			while (line < this.subtitleLine + 2 && line < this.subtitleLines.length) {
				g.drawString(this.subtitleLines[this.subtitleLine + row], 5, this.subtitleY + 5 + row * fontH, 0);
				line++;
				row++;
			}
		}
	}

	private final void updateSubtitle() {
		if (isKeyPressed(4096) || isKeyPressed(8192) || isKeyPressed(2048) || isKeyPressed(16384)
				|| isKeyPressed(32768)) {
			// Each press shows the next two lines. After the last pair, the text is dropped, the
			// box stays only if keep was set, and the parser is released.
			if (this.subtitleLines != null && this.subtitleLine + 2 < this.subtitleLines.length) {
				this.subtitleLine += 2;
				return;
			}
			this.subtitleVisible = !this.subtitleKeep;
			this.subtitleLines = null;
			System.gc();
			this.parser.blocking = false;
		}
	}

	public final void hideSubtitle() {
		this.subtitleVisible = false;
		this.parser.blocking = false;
		System.gc();
	}

	private void drawCover(Graphics g) {
		g.drawImage(this.coverImg, 0, 0, 0);
	}

	private void drawHud(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// The corner markers blink between grey and green, three frames each, driven by tick.
		if (this.tick % 6 > 2)
			g.setColor(11184810);
		else
			g.setColor(65280);
		g.fillTriangle(0, 307, 7, 307, 3, 317);
		g.fillRect(234, 307, 2, 10);
		g.fillRect(237, 307, 2, 10);
		this.labelSprite.draw(0, g, 0, 16);
		drawNumber(g, player.health, 21, 15);
		// Stage groups 4 to 6 show a fixed label and digit frame instead of ammo counts. Elsewhere
		// the sniper rifle shows alone on the left; otherwise the gun is on the left and the item
		// on the right.
		switch (this.stageGroup) {
		case 4:
			this.labelSprite.draw(5, g, 7, 320);
			this.numberSprite.draw(10, g, 59, 319);
			break;
		case 5:
			this.labelSprite.draw(9, g, 7, 320);
			this.numberSprite.draw(10, g, 59, 319);
			break;
		case 6:
			this.labelSprite.draw(5, g, 7, 320);
			this.numberSprite.draw(10, g, 59, 319);
			break;
		default:
			if (player.itemIndex == 2) {
				this.labelSprite.draw(9, g, 7, 320);
				drawNumber(g, player.itemAmmo[player.itemIndex], 59, 319);
				break;
			}
			this.labelSprite.draw(player.itemIndex + 7, g, 181, 320);
			drawNumber(g, player.itemAmmo[player.itemIndex], 223, 319);
			this.labelSprite.draw(player.gunIndex + 2, g, 7, 320);
			drawNumber(g, player.gunAmmo[player.gunIndex], 59, 319);
			break;
		}

		g.setClip(0, 0, 240, 320);
		// The remaining-target count blinks on two of every four ticks; on stage 0 it waits until
		// the mission phase in parser var 15 has started.
		if (this.targetsLeft > 0 && this.tick % 4 > 1) {
			if (this.stage == 0) {
				if (this.parser.vars[15] > 0)
					GameUtil.drawOutlinedText(g,
							new StringBuffer().append("爆破点剩余").append(this.targetsLeft).toString(), 120, 300,
							Graphics.HCENTER | Graphics.BASELINE, 16777215, 0);
			} else {
				GameUtil.drawOutlinedText(g,
						new StringBuffer().append("爆破点剩余").append(this.targetsLeft).toString(), 120, 300,
						Graphics.HCENTER | Graphics.BASELINE, 16777215, 0);
			}
		}

		// Player state 7 shows a bar that shrinks as chargeTime grows from 0 to 60.
		if (player.state == 7) {
			g.setColor(16711680);
			g.drawRect(89, 157, 62, 5);
			g.setColor(65280);
			g.fillRect(90, 158, 60 - player.chargeTime, 4);
		}
		g.setClip(0, 0, 240, 320);
		if (this.centerTextShown)
			GameUtil.drawOutlinedText(g, this.centerText, 120, 160, Graphics.HCENTER | Graphics.BASELINE, 16711680, 255);
		// During a bombardment, black bars cover letterboxHeight pixels at the top and bottom.
		if (this.bombardTimer > 0) {
			g.setColor(0);
			g.fillRect(0, 0, 240, letterboxHeight);
			g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
		}
	}

	private void drawGame(Graphics g) {
		// Player state 11 blanks the world and draws only the player.
		if (player.state == 11) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			player.draw(g);
		} else {
			// World drawing is skipped while parser var 11 is nonzero. When it is drawn, the order
			// is background, effects, actors in sorted order, projectiles and then foreground, so
			// later lists cover earlier ones.
			if (this.parser.vars[11] == 0) {
				if (this.alarmFlash) {
					if (this.tick % 2 == 0)
						g.setColor(16777215);
					else
						g.setColor(16711680);
					g.fillRect(0, 0, 240, 320);
				}
				gameMap.drawBackground(g);
				for (int i = 0; i < this.effects.size(); i++) {
					((Actor) this.effects.elementAt(i)).draw(g);
				}
				for (int i = 0; i < actors.size(); i++) {
					((Actor) actors.elementAt(i)).draw(g);
				}
				for (int i = 0; i < this.projectiles.size(); i++) {
					((Projectile) this.projectiles.elementAt(i)).draw(g);
				}
				gameMap.drawForeground(g);
				// Stage groups 4 and 5 draw the player again above the foreground.
				if ((this.stageGroup == 4) || (this.stageGroup == 5)) {
					player.draw(g);
				}
				// Aim markers are converted from world to screen by subtracting the camera and
				// adding the letterbox offset; which marker shows depends on the player state and
				// the stage group.
				if (player.state == 13) {
					this.snipeSprite.draw(0, g, player.aimX - gameMap.cameraX, player.aimY - gameMap.cameraY
							+ letterboxHeight);
				} else if ((player.state != 14) && (player.state != 12)) {
					if ((this.stageGroup != 2) && (this.stageGroup != 4) && (this.stageGroup != 5)) {
						if (this.aimLocked) {
							this.targetAimSprite.draw(0, g, player.targetX - gameMap.cameraX, player.targetY
									- gameMap.cameraY + letterboxHeight);
						} else {
							this.targetAimSprite.draw(1, g, player.targetX - gameMap.cameraX, player.targetY
									- gameMap.cameraY + letterboxHeight);
						}
					}
				} else {
					this.callAimSprite.draw(0, g, player.aimX - gameMap.cameraX, player.aimY - gameMap.cameraY
							+ letterboxHeight);
				}
			}

			drawCruiseText(g);
		}
		drawHud(g);
		if (this.weaponMenuVisible)
			drawWeaponMenu(g);
		if (this.tutorialActive)
			drawTutorial(g);
		if (this.alertVisible)
			drawAlert(g);
		// While a fade is still running, the subtitle is not drawn and the fade bars go over
		// everything else.
		if (!this.fadeComplete) {
			drawFade(g);
			return;
		}
		if (this.subtitleVisible)
			drawSubtitle(g);
	}

	protected final synchronized void paint(Graphics g) {
		// active is false while painting, so the loop skips frames that would change state
		// mid-draw; it is set again after the overlay.
		this.active = false;
		g.setFont(font);
		fillScreen(0, g);
		try {
			switch (this.state) {
			case 0:
				this.logoSprite.draw(0, g, 120, 160);
				break;
			case 1:
				if (this.soundPrompt) {
					g.drawImage(this.soundPromptImg, 0, 0, 0);
					GameUtil.drawOutlinedText(g, "开启游戏声音？", 120, 160, Graphics.HCENTER | Graphics.BASELINE, 16777215, 0);
					g.setColor(16777215);
					drawSoftKeys(g, "是", "否", 320);
					break;
				}
				drawCover(g);
				break;
			case 2:
				drawMenu(g);
				break;
			case 3:
				drawGame(g);
				break;
			case 4:
				drawPauseMenu(g);
				break;
			case 5:
				drawSoundSettings(g);
				break;
			case 6:
				drawPage(g);
				break;
			case 8:
				drawLoading(g);
				break;
			case 9:
				drawMessage(g);
				break;
			case 10:
				drawMessage(g);
				break;
			case 20:
				drawFrame(g, 0, 0, 240, 320);
				g.setClip(0, 0, 240, 320);
				if (this.moreGamesMode == 0) {
					GameUtil.drawOutlinedText(g, "获取更多精彩游戏", 120, 160, Graphics.HCENTER | Graphics.BASELINE, 16777215, 0);
					g.setColor(16777215);
					drawSoftKeys(g, "是", "否", 310);
					break;
				}
				GameUtil.drawOutlinedText(g, "是否继续精彩游戏", 120, 160, Graphics.HCENTER | Graphics.BASELINE, 16777215, 0);
				g.setColor(16777215);
				drawSoftKeys(g, "继续", "退出", 310);
				break;
			// The dialog state paints the full game scene underneath, so the world stays visible
			// while it is frozen.
			case 21:
				drawGame(g);
				drawDialog(g);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			this.errorText = new StringBuffer().append("draw:").append(this.state).append(e.toString())
					.toString();
			e.printStackTrace();
		}
		if (debug && this.errorText != null) {
			g.setClip(0, 0, 240, 320);
			g.setGrayScale(255);
			g.drawString(this.errorText, 0, 0, 0);
		}
		if (this.overlayVisible) {
			drawOverlay(g);
		}
		this.active = true;
		// On screens larger than 240 by 320, the area outside the game's fixed area is filled
		// grey.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(11184810);
		g.fillRect(0, 320, getWidth(), getHeight() - 320);
		g.fillRect(240, 0, getWidth() - 240, 320);
	}

	public final void openWeaponMenu() {
		// Stage groups 2, 4, 5 and 6 have no weapon menu; opening it puts the cursor on the rifle
		// row.
		if ((this.stageGroup != 2) && (this.stageGroup != 4) && (this.stageGroup != 5) && (this.stageGroup != 6)) {
			this.weaponMenuVisible = true;
			this.messageY = 95;
			this.selection = 0;
		}
	}

	private void drawWeaponMenu(Graphics g) {
		// Three panels hold the four gun rows, the two item rows and the air support row, 16
		// pixels apart; the selected row gets a yellow bar and a name tag to its right.
		drawFrame(g, 15, this.messageY, 70, 70);
		drawFrame(g, 15, this.messageY + 70, 70, 38);
		drawFrame(g, 15, this.messageY + 108, 70, 22);
		g.setColor(16776960);
		switch (this.selection) {
		case 0:
			g.fillRect(18, this.messageY + 3, 64, 16);
			drawFrame(g, 85, this.messageY, fontW * 4 + 6, fontH + 6);
			g.setColor(16776960);
			g.drawString("步枪", 88, this.messageY + 3, 0);
			break;
		case 1:
			g.fillRect(18, this.messageY + 19, 64, 16);
			drawFrame(g, 85, this.messageY + 16, fontW * 4 + 6, fontH + 6);
			g.setColor(16776960);
			g.drawString("冲锋枪", 88, this.messageY + 19, 0);
			break;
		case 2:
			g.fillRect(18, this.messageY + 35, 64, 16);
			drawFrame(g, 85, this.messageY + 32, fontW * 4 + 6, fontH + 6);
			g.setColor(16776960);
			g.drawString("轻机枪", 88, this.messageY + 35, 0);
			break;
		case 3:
			g.fillRect(18, this.messageY + 51, 64, 16);
			drawFrame(g, 85, this.messageY + 48, fontW * 4 + 6, fontH + 6);
			g.setColor(16776960);
			g.drawString("狙击枪", 88, this.messageY + 51, 0);
			break;
		case 4:
			g.fillRect(18, this.messageY + 73, 64, 16);
			drawFrame(g, 85, this.messageY + 70, fontW * 4 + 6, fontH + 6);
			g.setColor(16776960);
			g.drawString("手雷", 88, this.messageY + 73, 0);
			break;
		case 5:
			g.fillRect(18, this.messageY + 89, 64, 16);
			drawFrame(g, 85, this.messageY + 86, fontW * 4 + 6, fontH + 6);
			g.setColor(16776960);
			g.drawString("火箭筒", 88, this.messageY + 89, 0);
			break;
		case 6:
			g.fillRect(18, this.messageY + 111, 64, 16);
			drawFrame(g, 85, this.messageY + 130 - fontH - 6, fontW * 4 + 6, fontH + 6);
			g.setColor(16776960);
			g.drawString("空中支援", 88, this.messageY + 130 - fontH - 3, 0);
			break;
		default:
			break;
		}

		this.labelSprite.draw(2, g, 18, this.messageY + 19);
		// Counts are drawn only for owned weapons, since a negative count means not owned. Row 3
		// reads itemAmmo[2], because the sniper rifle is stored as an item.
		if (player.gunAmmo[0] >= 0)
			drawNumber(g, player.gunAmmo[0], 72, this.messageY + 19);
		this.labelSprite.draw(3, g, 18, this.messageY + 35);
		if (player.gunAmmo[1] >= 0)
			drawNumber(g, player.gunAmmo[1], 72, this.messageY + 35);
		this.labelSprite.draw(4, g, 18, this.messageY + 51);
		if (player.gunAmmo[2] >= 0)
			drawNumber(g, player.gunAmmo[2], 72, this.messageY + 51);
		this.labelSprite.draw(9, g, 18, this.messageY + 67);
		if (player.itemAmmo[2] >= 0)
			drawNumber(g, player.itemAmmo[2], 72, this.messageY + 67);
		this.labelSprite.draw(7, g, 18, this.messageY + 89);
		if (player.itemAmmo[0] >= 0)
			drawNumber(g, player.itemAmmo[0], 72, this.messageY + 89);
		this.labelSprite.draw(8, g, 18, this.messageY + 105);
		if (player.itemAmmo[1] >= 0)
			drawNumber(g, player.itemAmmo[1], 72, this.messageY + 105);
		this.labelSprite.draw(11, g, 18, this.messageY + 127);
		if (player.airSupport >= 0)
			drawNumber(g, player.airSupport, 72, this.messageY + 127);
	}

	private void updateWeaponMenu() {
		if (this.alertVisible) {
			updateAlert();
			return;
		}
		// The seven rows wrap from 0 to 6 in both directions.
		if (isKeyPressed(8) || isKeyPressed(2048)) {
			this.selection--;
			if (this.selection < 0)
				this.selection = 6;
		}
		if (isKeyPressed(512) || isKeyPressed(4096)) {
			this.selection++;
			if (this.selection > 6)
				this.selection = 0;
		}
		if (isKeyPressed(64) || isKeyPressed(32768)) {
			// Each row follows the same rule. Negative ammo means not owned. Zero offers the
			// refill dialog when activation is above 1 and otherwise a brief alert. Anything else
			// equips the weapon and closes the menu. Rows map to gunAmmo 0 to 2, then itemAmmo 2,
			// 0 and 1, then airSupport.
			switch (this.selection) {
			case 0:
				if (player.gunAmmo[0] < 0) {
					showAlert("步枪尚未装备", 2);
					break;
				}
				if (player.gunAmmo[0] == 0) {
					if (this.activationState > 1) {
						showDialog(7, 0);
						break;
					}
					showAlert("弹仓已空，请选择其他装备", 2);
					break;
				}
				player.selectGun(0);
				this.weaponMenuVisible = false;
				showAlert("步枪已经装备", 4);
				break;
			case 1:
				if (player.gunAmmo[1] < 0) {
					showAlert("冲锋枪尚未装备", 2);
					break;
				}
				if (player.gunAmmo[1] == 0) {
					if (this.activationState > 1) {
						showDialog(7, 1);
						break;
					}
					showAlert("弹仓已空，请选择其他装备", 2);
					break;
				}
				player.selectGun(1);
				this.weaponMenuVisible = false;
				showAlert("冲锋枪已经装备", 4);
				break;
			case 2:
				if (player.gunAmmo[2] < 0) {
					showAlert("轻机枪尚未装备", 2);
					break;
				}
				if (player.gunAmmo[2] == 0) {
					if (this.activationState > 1) {
						showDialog(7, 2);
						break;
					}
					showAlert("弹仓已空，请选择其他装备", 2);
					break;
				}
				player.selectGun(2);
				this.weaponMenuVisible = false;
				showAlert("轻机枪已经装备", 4);
				break;
			case 3:
				if (player.itemAmmo[2] < 0) {
					showAlert("狙击枪尚未装备", 2);
					break;
				}
				if (player.itemAmmo[2] == 0) {
					if (this.activationState > 1) {
						showDialog(7, 3);
						break;
					}
					showAlert("弹仓已空，请选择其他装备", 2);
					break;
				}
				player.selectItem(2);
				this.weaponMenuVisible = false;
				showAlert("狙击枪已经装备", 4);
				break;
			case 4:
				if (player.itemAmmo[0] < 0) {
					showAlert("手雷尚未装备", 2);
					break;
				}
				if (player.itemAmmo[0] == 0) {
					if (this.activationState > 1) {
						showDialog(7, 4);
						break;
					}
					showAlert("弹仓已空，请选择其他装备", 2);
					break;
				}
				player.selectItem(0);
				this.weaponMenuVisible = false;
				showAlert("手雷已经装备", 4);
				break;
			case 5:
				if (player.itemAmmo[1] < 0) {
					showAlert("火箭筒尚未装备", 2);
					break;
				}
				if (player.itemAmmo[1] == 0) {
					if (this.activationState > 1) {
						showDialog(7, 5);
						break;
					}
					showAlert("弹仓已空，请选择其他装备", 2);
					break;
				}
				player.selectItem(1);
				this.weaponMenuVisible = false;
				showAlert("火箭筒已经装备", 4);
				break;
			case 6:
				if (player.airSupport < 0) {
					showAlert("空中支援尚未装备", 2);
					break;
				}
				if (player.airSupport == 0) {
					if (this.activationState > 1) {
						showDialog(7, 6);
						break;
					}
					showAlert("弹仓已空，请选择其他装备", 2);
					break;
				}
				// Air support is used at once rather than equipped, so no confirmation alert
				// follows.
				player.callAirSupport();
				this.weaponMenuVisible = false;
				break;
			default:
				break;
			}
		}
		// Either soft key bit closes the menu, even after a selection on the same frame.
		if (isKeyPressed(262144) || isKeyPressed(524288))
			this.weaponMenuVisible = false;
	}

	private void drawPauseMenu(Graphics g) {
		drawFrame(g, 0, 0, 240, 320);
		g.setColor(16777215);
		for (int i = 0; i < this.pauseItems.length; i++) {
			g.drawString(this.pauseItems[i], 120, this.pauseMenuY + fontH * i, Graphics.HCENTER | Graphics.BASELINE);
		}
		g.setClip(0, 0, 240, 320);
		// The selected entry is redrawn with an outline on top of its plain copy.
		GameUtil.drawOutlinedText(g, this.pauseItems[this.pauseIndex], 120, this.pauseMenuY + fontH * this.pauseIndex,
				Graphics.HCENTER | Graphics.BASELINE, 16777215, 0);
	}

	private void updatePauseMenu() {
		if (isKeyPressed(4096) || isKeyPressed(512)) {
			this.pauseIndex++;
			if (this.pauseIndex == this.pauseItems.length)
				this.pauseIndex = 0;
		} else if (isKeyPressed(2048) || isKeyPressed(8)) {
			this.pauseIndex--;
			if (this.pauseIndex < 0)
				this.pauseIndex = this.pauseItems.length - 1;
		} else if (isKeyPressed(262144) || isKeyPressed(32768) || isKeyPressed(64)) {
			// Entry 0 opens the cheat menu dialog, entry 1 fades back into play and entry 2 goes
			// to the main menu with resume enabled; 524288 also resumes.
			switch (this.pauseIndex) {
			case 0:
				showDialog(4, 0);
				return;
			case 1:
				fadeToGame();
				return;
			case 2:
				enterMenu(true);
				break;
			default:
				break;
			}
		} else if (isKeyPressed(524288)) {
			fadeToGame();
		}
	}

	public final void run() {
		// One iteration is one frame: latch input, update the active overlay or the current state,
		// then repaint, wait for the paint and sleep out the rest of 50 ms.
		while (!this.exit) {
			long start = System.currentTimeMillis();
			// While paused or mid-paint, the iteration is skipped entirely, with no sleeping and
			// no key latching.
			if (this.paused || !this.active) {
				continue;
			}
			frameCount += 1L;
			latchKeys();
			// An overlay animation takes the whole update and freezes the state beneath it.
			if (this.overlayVisible) {
				updateOverlay();
			} else {
				try {
					switch (this.state) {
					case 0:
						this.logoSprite.update(0, 1);
						if (this.logoSprite.isFinished(0))
							finishLogo();
						break;
					case 1:
						// On the cover screen, the first held key opens the sound prompt. There,
						// 524288 chooses silence and the other confirm keys choose sound; both
						// free the cover images and open the menu.
						if (this.soundPrompt) {
							if (isKeyPressed(524288)) {
								clearKeyState();
								this.soundPrompt = false;
								this.soundSetting = 0;
								this.coverImg = null;
								this.soundPromptImg = null;
								enterMenu(false);
								break;
							}
							if (!isKeyPressed(262144) && !isKeyPressed(32768))
								break;
							clearKeyState();
							this.soundPrompt = false;
							this.soundSetting = 1;
							this.coverImg = null;
							this.soundPromptImg = null;
							enterMenu(false);
							break;
						}
						if (anyKeyHeld())
							this.soundPrompt = true;
						break;
					case 2:
						updateMenu();
						break;
					case 3:
						// In the play state, a running fade only advances the fade and keeps the
						// depth order current.
						if (!this.fadeComplete) {
							updateFade();
							sortByDepth();
							break;
						}
						// A camera move, a subtitle or the weapon menu takes the frame, in that
						// order, so the world stands still while one is active; the script, cruise
						// text, tutorial and tick still run below.
						if (this.cameraMoving)
							updateCamera();
						else if (this.subtitleVisible)
							updateSubtitle();
						else if (this.weaponMenuVisible)
							updateWeaponMenu();
						else {
							if (this.alertVisible) {
								updateAlert();
								// only passive alerts let the game keep running
								if ((this.alertType != 4) && (this.alertType != 5)) {
									// A blocking alert still lets scripts, cruise text and the
									// tutorial advance, then ends the frame before the world
									// update.
									this.parser.update();
									updateCruiseText();
									if (this.tutorialActive)
										updateTutorial();
									// tick counts from 0 to 120 and wraps; the blink effects read
									// it with small moduli.
									if (this.tick < 120) {
										this.tick++;
										break;
									}
									this.tick = 0;
									break;
								}
							}
							sortByDepth();
							this.hintType = -1;
							for (int i = 0; i < this.effects.size(); i++) {
								((Actor) this.effects.elementAt(i)).update();
							}
							// actorIndex is static and public, so code reached from an actor's
							// update can read the loop position. The size is re-read on each pass,
							// so actors added during the loop are updated in the same frame.
							actorIndex = 0;
							while (actorIndex < actors.size()) {
								Actor actor = (Actor) actors.elementAt(actorIndex);
								actor.update();
								actor.postUpdate();
								actorIndex++;
							}
							for (int i = 0; i < this.projectiles.size(); i++) {
								((Projectile) this.projectiles.elementAt(i)).update();
							}
							// A hint can show only once hintCooldown reaches 0; after a hint
							// shows, the next one waits 60 frames, about 3 seconds.
							if (this.hintCooldown > 0) {
								this.hintCooldown--;
							} else {
								switch (this.hintType) {
								case 0:
									showAlert("按0使用或放弃，4、6或左右键扫射", 1);
									this.hintCooldown = 60;
									break;
								case 1:
									showAlert("按#键放置炸弹", 4);
									this.hintCooldown = 60;
									break;
								default:
									break;
								}
							}
							// Every 10th frame of an air strike drops a bomb within two 16 pixel
							// steps of the aim point, so 100 frames give 10 drops; at the end the
							// player leaves state 14.
							if (this.airStrikeTimer > 0) {
								this.airStrikeTimer--;
								if (this.airStrikeTimer % 10 == 0) {
									int x = GameUtil.random(-2, 2) * 16 + player.aimX;
									int y = GameUtil.random(-2, 2) * 16 + player.aimY;
									this.projectiles.addElement(new Projectile(6, x, y, 30, 0, 0, 0));
								}
								if ((this.airStrikeTimer == 0) && (player.state == 14)) {
									player.setState(0);
									// On stage 4 with tutorial step 99, the first air strike to
									// finish shows a one-time tip.
									if ((this.tutorialStep == 99) && (this.stage == 4)) {
										this.tutorialStep = -1;
										showAlert("可随时按*或左软呼叫空中支援", 1);
									}
								}
							}
							// A bombardment grows the letterbox by 2 per frame up to 30 and drops
							// shells around the player every 10th frame; when it ends, the
							// letterbox is removed at once.
							if (this.bombardTimer > 0) {
								if (letterboxHeight < 30)
									letterboxHeight += 2;
								this.bombardTimer--;
								if (this.bombardTimer % 10 == 0) {
									int x = GameUtil.random(-2, 2) * 16 + player.x;
									int y = GameUtil.random(-2, 2) * 16 + player.y;
									this.projectiles.addElement(new Projectile(14, x, y, 30, 0, 0, 0));
								}
							} else {
								letterboxHeight = 0;
							}
							if (this.aimLocked)
								this.targetAimSprite.update(0, -1);
							else
								this.targetAimSprite.update(1, -1);
							updateMission();
						}
						this.parser.update();
						updateCruiseText();
						if (this.tutorialActive)
							updateTutorial();
						if (this.tick < 120) {
							this.tick++;
							break;
						}
						this.tick = 0;
						break;
					case 4:
						updatePauseMenu();
						break;
					case 5:
						updateSoundSettings();
						break;
					case 6:
						updatePage();
						break;
					case 8:
						updateLoading();
						// The parser runs on each loading frame; updateLoading resets loadingDone
						// before this test, so the parser also runs on the frame that switches to
						// play.
						if (!this.loadingDone) {
							this.parser.update();
						}
						break;
					case 9:
						this.parser.update();
						updateMessage();
						break;
					case 10:
						this.parser.update();
						updateMessage();
						break;
					case 20:
						// 262144 opens the decoded address through the platform and ends the loop.
						// 524288 ends the loop in mode 0 and returns to the menu in other modes.
						if (isKeyPressed(262144)) {
							this.midlet.platformRequest(this.moreGamesUrl);
							this.exit = true;
							break;
						}
						if (isKeyPressed(524288)) {
							if (this.moreGamesMode == 0) {
								this.exit = true;
								break;
							}
							enterMenu(false);
						}
						break;
					case 21:
						updateDialog();
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			repaint();
			serviceRepaints();
			// Example: a frame that takes 30 ms sleeps for 20 ms, and one that takes 50 ms or more
			// does not sleep at all.
			long elapsed = System.currentTimeMillis() - start;
			if (elapsed < 50L)
				sleep(50L - elapsed);
		}
		// Reached only after exit is set; it lets the platform destroy the MIDlet.
		this.midlet.notifyDestroyed();
	}

	public final void strikeVisibleEnemies(int damage) {
		// Adds one type 10 projectile at the target point, then damages every living, in-view
		// enemy not in state 5, however far it is from the target.
		this.projectiles.addElement(new Projectile(10, player.targetX, player.targetY, 0, 0, 0, 0));
		for (int i = 0; i < actors.size(); i++) {
			Enemy enemy;
			if ((actors.elementAt(i) instanceof Enemy) && ((enemy = (Enemy) actors.elementAt(i)).state != 5)
					&& enemy.alive && enemy.inView)
				enemy.hurt(damage);
		}
	}

	public final void snipeHit() {
		for (int i = 0; i < actors.size(); i++) {
			Enemy enemy;
			if ((actors.elementAt(i) instanceof Enemy) && ((enemy = (Enemy) actors.elementAt(i)).alive)
					&& (enemy.state != 5)) {
				boolean hit = false;
				// bounds are packed as four 16-bit fields: x, y, width, height
				long bounds = this.snipeSprite.getAction(0).getBounds();
				// The long shift sign-extends the top field and the short cast sign-extends y, so
				// both offsets may be negative; width and height are unsigned. Example:
				// 0xFFF6FFF600140014 gives x -10, y -10, w 20, h 20.
				int x = (int) ((bounds & ~0xffffffffffffL) >> 48) + player.aimX;
				int y = (short) ((bounds & 0xffff00000000L) >> 32) + player.aimY;
				int w = (int) ((bounds & 0xffff0000L) >> 16);
				int h = (int) (bounds & 0xffffL);
				if (enemy.frame != null) {
					long other = enemy.frame.getBounds();
					hit = GameUtil.intersects(x, y, w, h, (int) ((other & ~0xffffffffffffL) >> 48) + enemy.x,
							(short) ((other & 0xffff00000000L) >> 32) + enemy.y, (int) ((other & 0xffff0000L) >> 16),
							(int) (other & 0xffffL));
				}

				// Only the first enemy hit takes the kill damage for its type, and the search then
				// stops.
				if (hit) {
					enemy.hurt(Enemy.killDamage[enemy.type]);
					return;
				}
			}
		}
	}

	private void updateMission() {
		if (this.missionTimer > 0)
			this.missionTimer--;
		// Timed waves spawn every 20 frames on stage 3 and every 120 frames on stage 11, counted
		// on the falling missionTimer.
		if (this.timedMission) {
			if (this.stage == 3) {
				if (this.missionTimer % 20 == 0)
					spawnWave();
			} else if (this.stage == 11 && this.missionTimer % 120 == 0) {
				spawnWave();
			}
		}
		if (player.state == 11) {
			return;
		}
		// With the stealth flag set, a raised alarm fails the mission once tick reaches 40;
		// dismissing the alert restarts the stage.
		if (this.stealthMission && this.alarmFlash && this.tick >= 40) {
			this.alarmFlash = false;
			showAlert("你被哨兵发现，任务失败！整装重来！", 1);
			return;
		}
		// Parser var 15 holds the mission phase: 0 waits for the start condition, 1 is a one-frame
		// step, 2 waits for completion and 3 means done. loadStage sets it to -1, which matches no
		// case here.
		switch (this.parser.vars[15]) {
		case 0:
			if (checkStageStart()) {
				this.parser.vars[15] = 1;
				// Every stage except 3 runs the camera script when its start condition is met.
				// Stage 3 runs it one frame later, after setting its clue sprite's action mode to
				// 1.
				if (this.stage != 3) {
					this.parser.load("/script/camera");
					return;
				}
			}
			break;
		case 1:
			switch (this.stage) {
			case 3:
				this.clewSprite.getAction(0).mode = 1;
				this.parser.load("/script/camera");
				this.parser.vars[15] = 2;
				return;
			default:
				this.parser.vars[15] = 2;
				return;
			}
		case 2:
			if (checkStageDone()) {
				switch (this.stage) {
				case 0:
					// Stages 0, 1, 2 and 4 first award a missing weapon through a script;
					// weaponScriptPending then keeps checkStageDone false until it is cleared.
					if (player.gunAmmo[1] < 0) {
						this.parser.load("/script/weapon1.scr");
						this.weaponScriptPending = true;
						return;
					}
					break;
				case 1:
					if (player.itemAmmo[0] < 0) {
						this.parser.load("/script/weapon2.scr");
						this.weaponScriptPending = true;
						return;
					}
					break;
				case 2:
					if (player.gunAmmo[2] < 0) {
						this.parser.load("/script/weapon3.scr");
						this.weaponScriptPending = true;
						return;
					}
					break;
				case 4:
					if (player.airSupport < 0) {
						this.parser.load("/script/weapon4.scr");
						this.weaponScriptPending = true;
						return;
					}
					break;
				default:
					break;
				}

				this.parser.vars[15] = 3;
				switch (this.stage) {
				// Stage 3 with tutorial step 10 ends in a 100 frame bombardment, and phase 3 then
				// waits for it before prompting activation. Stage 19 ends the game, and all other
				// stages advance to the next.
				case 3:
					if (this.tutorialStep == 10) {
						this.tutorialActive = false;
						this.tutorialStep = 99;
						this.bombardTimer = 100;
						return;
					}
					break;
				case 19:
					setState(10);
					return;
				default:
					setStage(this.stage + 1);
					return;
				}
			}
			break;
		case 3:
			// Stage 3 moves on only when activation is above 1, which is checked on each frame
			// after the prompt.
			if ((this.stage == 3) && (this.bombardTimer <= 0)) {
				promptActivation();
				if (this.activationState > 1)
					setStage(this.stage + 1);
			}
			break;
		default:
			break;
		}
	}

	private boolean checkStageStart() {
		boolean flag = false;
		// A break means the stage's start condition holds, so the method returns true; an early
		// return means it does not. Stages without a case start at once.
		switch (this.stage) {
		case 1:
			if ((player.tileX() == 5) && (player.tileY() == 57))
				break;
			return flag;
		case 3:
			if (this.targetsLeft <= 0) {
				// Stage 3 also sets off the props tagged 7 once all targets are down.
				detonateProps(7);
				break;
			}
			return flag;
		case 4:
			if (player.tileY() < 45)
				break;
			return flag;
		case 8:
			if (player.tileY() < 36)
				break;
			return flag;
		case 11:
			// Stage 11 starts an 1800 frame timer, which is 90 seconds at 50 ms per frame.
			this.timedMission = true;
			flag = true;
			this.missionTimer = 1800;
			return flag;
		default:
			break;
		}

		flag = true;
		return flag;
	}

	private boolean checkStageDone() {
		boolean flag = false;
		if (this.weaponScriptPending) {
			return false;
		}
		switch (this.stage) {
		case 0:
		case 1:
		case 2:
			// Most stages finish when the player reaches a tile row below 2, provided the stage's
			// targets are destroyed and its enemies dead. An unmet condition queues a reminder
			// only while the queue is empty, so reminders do not pile up.
			if (player.tileY() < 2) {
				if (this.targetsLeft > 0) {
					if (this.cruiseQueue.size() == 0)
						queueCruiseText("还有目标未炸毁");
					break;
				}
				if (anyEnemyAlive()) {
					if (this.cruiseQueue.size() == 0)
						queueCruiseText("还有敌人未消灭");
					break;
				}
				flag = true;
			}
			break;
		case 3:
			if (this.timedMission && this.missionTimer <= 0) {
				flag = true;
				this.timedMission = false;
			}
			break;
		case 4:
		case 5:
		case 6:
			if (player.tileY() < 2) {
				if (anyEnemyAlive()) {
					if (this.cruiseQueue.size() == 0)
						queueCruiseText("还有敌人未消灭");
					break;
				}
				flag = true;
			}
			break;
		case 7:
			if (player.tileY() < 2)
				flag = true;
			break;
		case 8:
			// Stage 8 ends when no actor of the type named by that string remains in the actor
			// list.
			if (countEnemies(Enemy.typeOf("军官")) <= 0)
				flag = true;
			break;
		case 9:
			if (player.tileY() < 2) {
				if (this.targetsLeft > 0) {
					if (this.cruiseQueue.size() == 0)
						queueCruiseText("还有目标未炸毁");
					break;
				}
				if (anyEnemyAlive()) {
					if (this.cruiseQueue.size() == 0)
						queueCruiseText("还有敌人未消灭");
					break;
				}
				flag = true;
			}
			break;
		case 10:
			if (this.targetsLeft <= 0)
				flag = true;
			break;
		case 11:
			if (this.timedMission && this.missionTimer <= 0) {
				flag = true;
				this.timedMission = false;
			}
			break;
		case 12:
		case 13:
			if (player.tileY() < 2) {
				if (this.targetsLeft > 0) {
					if (this.cruiseQueue.size() == 0)
						queueCruiseText("还有目标未炸毁");
					break;
				}
				flag = true;
			}
			break;
		case 14:
		case 15:
		case 16:
			if (player.tileY() < 4) {
				if (anyEnemyAlive()) {
					if (this.cruiseQueue.size() == 0)
						queueCruiseText("还有敌人未消灭");
					break;
				}
				flag = true;
			}
			break;
		case 17:
		case 18:
			if (player.tileY() < 2) {
				if (anyEnemyAlive()) {
					if (this.cruiseQueue.size() == 0)
						queueCruiseText("还有敌人未消灭");
					break;
				}
				flag = true;
			}
			break;
		case 19:
			if (this.targetsLeft <= 0)
				flag = true;
			break;
		default:
			break;
		}

		return flag;
	}

	private void spawnWave() {
		if (this.stage == 3) {
			int pick = GameUtil.random(0, this.spawnPoints.length - 1);
			int col = this.spawnPoints[pick][0] + GameUtil.random(-1, 1);
			int row = this.spawnPoints[pick][1] + GameUtil.random(-1, 1);
			String name = "士兵";
			// Row 0, column 0 and anything past the map are rejected. Each tile covers a 4 by 4
			// block of the blocks array, so tile column 11, row 15 checks rows 60 to 63 and
			// columns 44 to 47.
			if ((col > 0) && (col < gameMap.cols) && (row > 0) && (row < gameMap.rows)) {
				// skip the spawn when the 4x4 block under the tile is occupied
				for (int y = row * 4; y < (row + 1) * 4; y++) {
					for (int x = col * 4; x < (col + 1) * 4; x++) {
						if (gameMap.blocks[y][x] > 0) {
							return;
						}
					}
				}
				spawnEnemy(name, col, row);
				return;
			}
		} else if (this.stage == 11) {
			// Stage 11 sends 2 or 3 fighters to random positions with x from 90 to 150 and y from
			// 150 to 180; spawnEnemy only rejects negative values.
			int count = GameUtil.random(2, 3);
			for (int i = 0; i < count; i++) {
				int x = GameUtil.random(90, 150);
				int y = GameUtil.random(150, 180);
				spawnEnemy("战斗机", x, y);
			}
		}
	}

	private static boolean anyEnemyAlive() {
		boolean flag = false;
		for (int i = 0; i < actors.size(); i++) {
			Enemy enemy;
			// Enemies of type 4 and enemies in state 5 do not count toward a stage's kill
			// requirement.
			if ((actors.elementAt(i) instanceof Enemy) && ((enemy = (Enemy) actors.elementAt(i)).alive)
					&& (enemy.state != 5) && (enemy.type != 4)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public final void addMarker(int x, int y) {
		this.marker = new Marker(x, y);
		actors.addElement(this.marker);
	}

	public final void startTutorial() {
		this.parser.vars[10] = 1;
		this.depthSortDisabled = false;
		// Requires a marker placed with addMarker. The marker is removed, and depth sorting, which
		// loadStage turns off on stage 0, is turned back on.
		this.marker.remove();
		this.marker = null;
		this.tutorialStep = 1;
		showAlert("按2或上方|向键上行", 3);
	}

	private void updateTutorial() {
		switch (this.tutorialStep) {
		// Steps 1 to 4 teach movement: each waits for the player to pass a tile row or column,
		// then opens the next typed alert. Step 5 moves on when its alert is dismissed in
		// updateAlert.
		case 1:
			this.buttonSprite.update(1, -1);
			if (player.tileY() < 39) {
				this.tutorialStep = 2;
				showAlert("按4或左方|向键左行", 3);
			}
			break;
		case 2:
			this.buttonSprite.update(2, -1);
			if (player.tileX() < 10) {
				this.tutorialStep = 3;
				showAlert("按8或下方|向键下行", 3);
			}
			break;
		case 3:
			this.buttonSprite.update(4, -1);
			if (player.tileY() > 40) {
				this.tutorialStep = 4;
				showAlert("按6或右方|向键右行", 3);
			}
			break;
		case 4:
			this.buttonSprite.update(3, -1);
			if (player.tileX() > 11) {
				clearKeyState();
				player.mode = 0;
				this.tutorialStep = 5;
				showAlert("只需面向目标，按下5即可自动瞄准并射击", 3);
				clearKeyState();
			}
			break;
		case 6:
			this.buttonSprite.update(0, -1);
			break;
		case 7:
			// Steps 7 and 9 run the weapon scripts when the player moves past a tile row; step 9
			// also ends the tutorial.
			if (player.tileY() < 28) {
				this.parser.load("/script/weapon1.scr");
				this.tutorialStep = 8;
			}
			break;
		case 9:
			if (player.tileY() < 39) {
				this.parser.load("/script/weapon2.scr");
				this.tutorialActive = false;
				this.tutorialStep = -1;
			}
			break;
		case 10:
			// Steps 6, 10, 11 and 12 only animate their icon here; code outside this method moves
			// them on.
			this.buttonSprite.update(0, -1);
			break;
		case 11:
			this.buttonSprite.update(6, -1);
			break;
		case 12:
			this.buttonSprite.update(5, -1);
			break;
		default:
			break;
		}
	}

	private void drawTutorial(Graphics g) {
		g.setClip(0, 0, 240, 320);
		switch (this.tutorialStep) {
		case 1:
			// The key icon for each step floats 40 pixels above the player; step 6 also draws a
			// frame strip above the bottom edge.
			this.buttonSprite.draw(1, g, player.x - gameMap.cameraX, player.y - gameMap.cameraY - 40 + letterboxHeight);
			break;
		case 2:
			this.buttonSprite.draw(2, g, player.x - gameMap.cameraX, player.y - gameMap.cameraY - 40 + letterboxHeight);
			break;
		case 3:
			this.buttonSprite.draw(4, g, player.x - gameMap.cameraX, player.y - gameMap.cameraY - 40 + letterboxHeight);
			break;
		case 4:
			this.buttonSprite.draw(3, g, player.x - gameMap.cameraX, player.y - gameMap.cameraY - 40 + letterboxHeight);
			break;
		case 6:
			this.buttonSprite.draw(0, g, player.x - gameMap.cameraX, player.y - gameMap.cameraY - 40 + letterboxHeight);
			drawFrame(g, 0, 294 - fontH, 240, fontH + 6);
			break;
		case 10:
			this.buttonSprite.draw(0, g, player.x - gameMap.cameraX, player.y - gameMap.cameraY - 40 + letterboxHeight);
			break;
		case 11:
			this.buttonSprite.draw(6, g, player.x - gameMap.cameraX, player.y - gameMap.cameraY - 40 + letterboxHeight);
			break;
		case 12:
			this.buttonSprite.draw(5, g, player.x - gameMap.cameraX, player.y - gameMap.cameraY - 40 + letterboxHeight);
			break;
		default:
			break;
		}
	}

	public final void triggerCivilian() {
		for (int i = 0; i < actors.size(); i++) {
			Civilian civilian;
			// Starts only the first tagged, waiting civilian. Actors are searched before effects,
			// and the civilian found gets a 140 frame timer (7 seconds) and state 2.
			if ((actors.elementAt(i) instanceof Civilian) && ((civilian = (Civilian) actors.elementAt(i)).tag > 0)
					&& (civilian.state == 1)) {
				civilian.timer = 140;
				civilian.state = 2;
				if (this.stage == 1)
					showAlert("迅速逃避到安全距离", 1);
				return;
			}
		}
		for (int i = 0; i < this.effects.size(); i++) {
			Civilian civilian;
			if ((this.effects.elementAt(i) instanceof Civilian)
					&& ((civilian = (Civilian) this.effects.elementAt(i)).tag > 0) && (civilian.state == 1)) {
				civilian.timer = 140;
				civilian.state = 2;
				return;
			}
		}
	}

	private void startTransition(int type, boolean closing) {
		this.transitionType = type;
		this.transitionActive = true;
		this.transitionDir = closing;
		// A closing transition starts full and shrinks to reveal the screen; an opening one grows
		// from 0 to cover it. Full sizes are 160 for bars from top and bottom, 120 for bars from
		// the sides, 320 and 240 for single wipes, and 20 for the blinds.
		switch (this.transitionType) {
		case 0:
			this.transitionProgress = this.transitionDir ? 160 : 0;
			break;
		case 1:
			this.transitionProgress = this.transitionDir ? 120 : 0;
			break;
		case 2:
			this.transitionProgress = this.transitionDir ? 320 : 0;
			break;
		case 3:
			this.transitionProgress = this.transitionDir ? 240 : 0;
			break;
		case 4:
		case 5:
			this.transitionProgress = this.transitionDir ? 20 : 0;
			break;
		default:
			break;
		}
	}

	private void updateTransition() {
		if (this.transitionDir) {
			switch (this.transitionType) {
			case 0:
			case 1:
			case 2:
			case 3:
				// Wipes move 13 pixels per frame and blinds move 1, so a full top wipe takes 25
				// frames and the blinds take 20.
				this.transitionProgress -= 13;
				break;
			case 4:
			case 5:
				this.transitionProgress--;
				break;
			default:
				break;
			}
			if (this.transitionProgress <= 0)
				this.transitionActive = false;
		} else {
			switch (this.transitionType) {
			case 0:
				this.transitionProgress += 13;
				if (this.transitionProgress >= 160)
					this.transitionActive = false;
				break;
			case 1:
				this.transitionProgress += 13;
				if (this.transitionProgress >= 120)
					this.transitionActive = false;
				break;
			case 2:
				this.transitionProgress += 13;
				if (this.transitionProgress >= 320)
					this.transitionActive = false;
				break;
			case 3:
				this.transitionProgress += 13;
				if (this.transitionProgress >= 240)
					this.transitionActive = false;
				break;
			case 4:
			case 5:
				this.transitionProgress++;
				if (this.transitionProgress >= 20)
					this.transitionActive = false;
				break;
			default:
				break;
			}
			// Only a finished covering transition releases the parser and frees the message image
			// and text; a finished reveal just stops.
			if (!this.transitionActive) {
				this.parser.blocking = false;
				this.wordImg = null;
				this.lines = null;
				clearKeyState();
				System.gc();
			}
		}
	}

	private void drawTransition(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		switch (this.transitionType) {
		case 0:
			g.fillRect(0, 0, 240, this.transitionProgress);
			g.fillRect(0, 320 - this.transitionProgress, 240, this.transitionProgress);
			break;
		case 1:
			g.fillRect(0, 0, this.transitionProgress, 320);
			g.fillRect(240 - this.transitionProgress, 0, this.transitionProgress, 320);
			break;
		case 2:
			g.fillRect(0, 0, 240, this.transitionProgress);
			break;
		case 3:
			g.fillRect(0, 0, this.transitionProgress, 320);
			break;
		case 4:
			// Draws 17 horizontal or 13 vertical blinds, one every 20 pixels, each as thick as the
			// progress.
			for (int i = 0; i < 17; i++)
				g.fillRect(0, i * 20, 240, this.transitionProgress);
			break;
		case 5:
			for (int i = 0; i < 13; i++)
				g.fillRect(i * 20, 0, this.transitionProgress, 320);
			break;
		default:
			break;
		}
	}

	private void fadeToGame() {
		// Enters play with the bars fully closed at 160, so updateFade opens them.
		setState(3);
		this.transitionDir = true;
		this.transitionProgress = 160;
		this.fadeComplete = false;
	}

	protected final void startFadeOut(int target) {
		this.transitionDir = false;
		this.transitionProgress = 0;
		this.fadeComplete = false;
		// When the fade completes, target 1 opens the pause menu, target 2 the main menu with
		// resume, and target 3 the stage briefing or loading via setState(9).
		this.fadeTarget = target;
	}

	private final void updateFade() {
		if (this.transitionDir) {
			// The bars move 13 pixels per frame. Opening from 160 passes 4, reaches -9 after 13
			// frames and completes on the 14th. Completion clears keys, and an opening fade also
			// resumes the music.
			if (this.transitionProgress <= 0) {
				this.fadeComplete = true;
				clearKeyState();
				resumeMusic();
			} else {
				this.transitionProgress -= 13;
			}
		} else if (this.transitionProgress >= 160) {
			this.fadeComplete = true;
			clearKeyState();
		} else
			this.transitionProgress += 13;
		if (this.fadeComplete && !this.transitionDir) {
			if (this.fadeTarget == 1)
				openPauseMenu();
			else if (this.fadeTarget == 2)
				enterMenu(true);
			else if (this.fadeTarget == 3)
				setState(9);
		}
	}

	private void openPauseMenu() {
		this.pauseIndex = 0;
		// Centres the three entries around the middle of the screen, measured by their baselines.
		this.pauseMenuY = (320 - fontH * this.pauseItems.length >> 1);
		setState(4);
	}

	private void drawFade(Graphics g) {
		g.setGrayScale(0);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, this.transitionProgress);
		g.fillRect(0, 320 - this.transitionProgress, 240, this.transitionProgress);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	private final void loadStage() {
		// Runs on the loading thread. Stage 0 starts without depth sorting until startTutorial
		// turns it back on.
		if (this.stage == 0)
			this.depthSortDisabled = true;
		else
			this.depthSortDisabled = false;
		letterboxHeight = 0;
		this.marker = null;
		this.airStrikeTimer = 0;
		this.bombardTimer = 0;
		this.weaponScriptPending = false;
		this.subtitleVisible = false;
		this.alertVisible = false;
		this.alarmFlash = false;
		this.stealthMission = false;
		this.cruiseText = null;
		this.cruiseQueue.removeAllElements();
		actors.removeAllElements();
		this.effects.removeAllElements();
		this.projectiles.removeAllElements();
		// Mission phase -1 matches no case in updateMission, and the parser is set to blocking
		// before the stage loads.
		this.parser.vars[15] = -1;
		BoxActor.cache.clear();
		releaseSprites();
		this.parser.vars[10] = 0;
		this.parser.blocking = true;
		System.gc();
		// loadingStep values 1, 6, 7, 8, 9 and 10 move the loading sprite as each part completes;
		// the short sleeps give the loop time to draw them.
		this.loadingStep = 1;
		if (gameMap == null)
			gameMap = new GameMap();
		sleep(50L);
		setupStage();
		this.loadingStep = 6;
		loadCommonSprites();
		this.loadingStep = 7;
		sleep(50L);
		if (player == null)
			player = new PlayerState();
		// The same player object is reused across stages: it is reset, added back to the emptied
		// actor list and placed from spawnInfo.
		player.reset();
		sleep(50L);
		actors.addElement(player);
		this.loadingStep = 8;
		sleep(50L);
		player.spawn(this.spawnInfo[3], this.spawnInfo[4], this.spawnInfo[5]);
		this.loadingStep = 9;
		sleep(50L);
		this.loadingStep = 10;
		this.gameStarting = false;
		// The new music is only prepared here; resumeMusic starts it when the fade-in completes.
		startMusic();
	}

	private void releaseMenu() {
		this.menuImg = null;
		this.menuItems = null;
		System.gc();
	}

	private void drawPage(Graphics g) {
		drawFrame(g, 0, 0, 240, 320);
		g.setColor(16777215);
		if (this.pageTitle != null)
			g.drawString(this.pageTitle, 120, textY, Graphics.HCENTER | Graphics.BASELINE);
		g.setColor(255, 255, 255);
		// Shows the 7 lines starting at pageNo * 7, and a page indicator such as 2/3 on the soft
		// key side.
		int i = this.pageNo * 7;
		for (int j = 0; (j < 7) && (i + j < this.lines.length); j++) {
			g.drawString(this.lines[(j + i)], 15, 35 + fontH * j, 0);
		}

		drawSoftKeys(g, "确定", this.pageNo + 1 + "/" + (this.totalPage + 1), 310);
	}

	private void updatePage() {
		// Paging clamps at both ends rather than wrapping. Confirming returns to pageReturnState,
		// frees the lines and releases the parser.
		if (isKeyPressed(4096) || isKeyPressed(512)) {
			this.pageNo++;
			if (this.pageNo >= this.totalPage + 1)
				this.pageNo = this.totalPage;
		} else if (isKeyPressed(2048) || isKeyPressed(8)) {
			this.pageNo--;
			if (this.pageNo <= 0)
				this.pageNo = 0;
		} else if (isKeyPressed(32768) || isKeyPressed(64) || isKeyPressed(262144)) {
			setState(this.pageReturnState);
			this.lines = null;
			this.pageNo = 0;
			this.parser.blocking = false;
			System.gc();
		}
	}

	// sorts on-screen actors by depth; off-screen ones are appended unsorted
	private void sortByDepth() {
		if (this.depthSortDisabled) {
			return;
		}
		// Locks the actors vector while it is emptied and refilled.
		synchronized (actors) {
			int size = actors.size();
			if (size == 0) {
				return;
			}
			// Only BoxActors are tested against the 240 by 320 screen; all other actors count as
			// on screen.
			for (int i = 0; i < size; i++) {
				Object item = actors.elementAt(i);
				if (item instanceof BoxActor) {
					BoxActor box = (BoxActor) item;
					if (box.screenX + box.width > 0 && box.screenY + box.height > 0 && box.screenX < 240
							&& box.screenY < 320) {
						this.onScreenActors.addElement(item);
					} else {
						this.offScreenActors.addElement(item);
					}
				} else {
					this.onScreenActors.addElement(item);
				}
			}
			int count = this.onScreenActors.size();
			this.sortedActors = new Actor[count];
			this.onScreenActors.copyInto(this.sortedActors);
			// quickSort leaves the array in descending y order, so adding it back from the end
			// gives ascending y. Actors lower on the screen come later and are drawn over those
			// above them.
			quickSort(0, count - 1);
			actors.removeAllElements();
			for (int i = this.sortedActors.length - 1; i >= 0; i--) {
				actors.addElement(this.sortedActors[i]);
			}
			for (int i = 0; i < this.offScreenActors.size(); i++) {
				actors.addElement(this.offScreenActors.elementAt(i));
			}
			this.onScreenActors.removeAllElements();
			this.offScreenActors.removeAllElements();
			this.sortedActors = null;
		}
	}

	private void quickSort(int low, int high) {
		int left = low;
		int right = high;
		// Partitions around the y of the element at low and moves larger y values to the left. It
		// reads that element first, so the range it gets must not be empty.
		int pivot = this.sortedActors[left].y;
		while (left < right) {
			while (this.sortedActors[left].y > pivot)
				left++;
			while (this.sortedActors[right].y < pivot)
				right--;
			if (left <= right) {
				Actor tmp = this.sortedActors[left];
				this.sortedActors[left] = this.sortedActors[right];
				this.sortedActors[right] = tmp;
				left++;
				right--;
			}
		}
		if (right > low)
			quickSort(low, right);
		if (left < high)
			quickSort(left, high);
	}

	public final void showMessage(String text, int type, boolean flag, Image image) {
		this.messageType = type;
		this.typedChars = 0;
		// Types 0 and 2 measure text in units of 43 per line, so typedTotal is the line count
		// times 43. When the text is taller than the screen, scrolling starts after a screenful;
		// with a 16 pixel font that is 20 lines, so scrollStart is 860.
		switch (this.messageType) {
		case 0:
		case 2:
			this.lines = GameUtil.wrapText(font, text, 210);
			int top = (320 - this.lines.length * fontH) / 2;
			if (top >= 0) {
				this.messageY = top;
				this.scrollStart = 0;
			} else {
				// text taller than the screen scrolls up once the visible lines are typed
				this.messageY = 0;
				this.scrollStart = 320 / fontH * 43;
			}
			this.typedTotal = this.lines.length * 43;
			return;
		case 1:
			// Type 1 shows an image for 60 frames after a random reveal transition.
			this.wordImg = image;
			this.typedTotal = 60;
			startTransition(GameUtil.random(0, 5), true);
			break;
		default:
			break;
		}
	}

	private void drawMessage(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		switch (this.messageType) {
		case 0:
			if (this.lines != null) {
				for (int i = 0; i < this.lines.length; i++) {
					// Each unit reveals 5 more pixels, so 43 units give 215, just over the 210
					// pixel wrap width, and a line is complete before the next one begins. A
					// single line is centred instead.
					int typedLine = this.typedChars / 43;
					int clipWidth;
					if (i < typedLine) {
						clipWidth = 210;
					} else if (i == typedLine) {
						clipWidth = this.typedChars % 43 * 5;
					} else {
						clipWidth = 0;
					}
					g.setClip(15, this.messageY + i * fontH, clipWidth, fontH);
					g.setColor(16777215);
					if (this.lines.length > 1) {
						g.drawString(this.lines[i], 15, this.messageY + i * fontH, 0);
					} else {
						g.drawString(this.lines[i], 120, this.messageY + i * fontH, Graphics.HCENTER | Graphics.TOP);
					}
				}
			}
			g.setFont(font);
			return;
		case 1:
			if (this.wordImg != null) {
				g.drawImage(this.wordImg, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (this.transitionActive) {
				drawTransition(g);
				return;
			}
			break;
		// Type 2 skips the typing effect and draws every line centred at once.
		case 2:
			if (this.lines != null) {
				for (int i = 0; i < this.lines.length; i++) {
					g.setColor(16777215);
					g.drawString(this.lines[i], 120, this.messageY + i * fontH, Graphics.HCENTER | Graphics.TOP);
				}
			}
			g.setFont(font);
			break;
		default:
			break;
		}
	}

	private void updateMessage() {
		// A transition in progress takes the whole frame, so typing waits for the reveal to
		// finish.
		if (this.transitionActive) {
			updateTransition();
			return;
		}
		if (this.typedChars < this.typedTotal) {
			this.typedChars++;
			// Past scrollStart, the text moves up one line every 43 units.
			if (this.scrollStart > 0 && this.typedChars >= this.scrollStart && this.typedChars % 43 == 0) {
				this.messageY -= fontH;
			}
			// A held key finishes the typing, and type 1 also skips its 20 frame hold. Scrolled
			// text jumps to its final offset, with the last line at the bottom.
			if (anyKeyHeld()) {
				switch (this.messageType) {
				case 0:
				case 2:
					this.typedChars = this.typedTotal;
					break;
				case 1:
					this.typedChars = this.typedTotal + 20;
					break;
				default:
					break;
				}
				if (this.scrollStart > 0) {
					this.messageY = 320 - this.lines.length * fontH;
				}
				clearKeyState();
				return;
			}
		} else if (this.typedChars < this.typedTotal + 20) {
			this.typedChars++;
			if (anyKeyHeld()) {
				this.typedChars = this.typedTotal + 20;
				clearKeyState();
				return;
			}
		} else if (this.state == 9 || this.state == 10) {
			// once the script has left the message screen, no closing is started that nothing would end
			startTransition(GameUtil.random(0, 5), false);
		}
	}

	public final synchronized void moveCameraSpawn(int stage, int cameraX, int cameraY,
			int tileX, int tileY, int dir) {
		// Camera values are scaled by 16, like moveCamera targets. The fade then calls
		// setState(9), which picks between briefing and loading using the current stage field.
		this.spawnInfo = new int[] { stage, cameraX << 4, cameraY << 4, tileX, tileY, dir };
		startFadeOut(3);
	}

	public final synchronized void setStage(int stage) {
		this.stage = stage;
		pauseMusic();
		stopMusic();
		// Saving with capture records the player's current health and ammo as the snapshot that
		// the next stage and any retry restore.
		saveProgress(true);
		startFadeOut(3);
	}

	public final synchronized void respawnAt(int stage) {
		this.lives--;
		// With 0 lives left, the count drops to -1 and the revive dialog appears instead. Stage
		// group 2 is the exception: there the count keeps falling and the stage retries without
		// limit.
		if ((this.lives < 0) && (this.stageGroup != 2)) {
			showDialog(6, 0);
			return;
		}
		this.stage = stage;
		pauseMusic();
		stopMusic();
		// Writing without capture keeps the snapshot taken at stage entry, so a retry restores the
		// health and ammo the stage began with.
		saveProgress(false);
		loadProgress();
		setState(8);
	}

	private static void detonateProps(int tag) {
		// Triggers every Civilian in actors that carries the given tag, not just the first one.
		for (int i = 0; i < actors.size(); i++) {
			Civilian civilian;
			if ((actors.elementAt(i) instanceof Civilian) && ((civilian = (Civilian) actors.elementAt(i)).tag == tag)) {
				civilian.trigger();
			}
		}
	}

	public static void triggerEnemyType(String name) {
		int type = Enemy.typeOf(name);
		// Unknown names and out-of-range types do nothing; otherwise every enemy of that type is
		// activated.
		if ((type < 0) || (type >= Enemy.names.length))
			return;
		for (int i = 0; i < actors.size(); i++) {
			Enemy enemy;
			if ((actors.elementAt(i) instanceof Enemy) && ((enemy = (Enemy) actors.elementAt(i)).type == type))
				enemy.activate();
		}
	}

	public static void resetEnemies() {
		for (int i = 0; i < actors.size(); i++) {
			if (actors.elementAt(i) instanceof Enemy) {
				((Enemy) actors.elementAt(i)).reset();
			}
		}
	}

	public static void spawnEnemy(String name, int x, int y) {
		// Negative coordinates are ignored; unlike spawnEnemyActive, this method does not check
		// the upper bounds of the map.
		if ((x >= 0) && (y >= 0)) {
			Enemy enemy = Enemy.create(name, x, y);
			actors.addElement(enemy);
		}
	}

	public static int countEnemies(int type) {
		int count = 0;
		for (int j = 0; j < actors.size(); j++) {
			Enemy enemy;
			if ((actors.elementAt(j) instanceof Enemy) && ((enemy = (Enemy) actors.elementAt(j)).type == type)) {
				count++;
			}
		}
		return count;
	}

	public final int countBullets(int type) {
		int count = 0;
		for (int j = 0; j < this.projectiles.size(); j++) {
			Projectile projectile = (Projectile) this.projectiles.elementAt(j);
			if (projectile.type == type)
				count++;
		}
		return count;
	}

	private void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, 240, 320);
		g.setColor(1644825);
		// Three border lines run between points 9 pixels in from each corner, and the interior is
		// filled from 4 pixels in. One 9 by 9 corner image is rotated or mirrored into each
		// corner.
		g.drawLine(x + 9, y, x + w - 9, y);
		g.drawLine(x, y + 9, x, y + h - 9);
		g.drawLine(x + w - 1, y + 9, x + w - 1, y + h - 9);
		g.drawLine(x + 9, y + h - 1, x + w - 9, y + h - 1);
		g.setColor(11776947);
		g.drawRect(x + 9, y + 1, w - 18, 1);
		g.drawRect(x + 1, y + 9, 1, h - 18);
		g.drawRect(x + w - 3, y + 9, 1, h - 18);
		g.drawRect(x + 9, y + h - 3, w - 18, 1);
		g.setColor(1644825);
		g.drawLine(x + 9, y + 3, x + w - 9, y + 3);
		g.drawLine(x + 3, y + 9, x + 3, y + h - 9);
		g.drawLine(x + w - 4, y + 9, x + w - 4, y + h - 9);
		g.drawLine(x + 9, y + h - 4, x + w - 9, y + h - 4);
		g.setColor(5000268);
		g.fillRect(x + 4, y + 4, w - 8, h - 8);
		GameUtil.drawRegion(g, this.cornerImg, x, y, 0, 0, 9, 9, Sprite.TRANS_NONE);
		GameUtil.drawRegion(g, this.cornerImg, x + w - 9, y, 0, 0, 9, 9, Sprite.TRANS_ROT90);
		GameUtil.drawRegion(g, this.cornerImg, x, y + h - 9, 0, 0, 9, 9, Sprite.TRANS_MIRROR_ROT180);
		GameUtil.drawRegion(g, this.cornerImg, x + w - 9, y + h - 9, 0, 0, 9, 9, Sprite.TRANS_MIRROR_ROT90);
		g.setClip(0, 0, 240, 320);
	}

	public final void showOverlay(int keepScreen, int mode, int frame, String path) {
		// Frame 99 reuses the overlay sprite already loaded and ignores path, so a sprite must
		// have been loaded by an earlier call.
		if (frame == 99) {
			this.overlayKeepScreen = keepScreen;
			this.overlayFrame = frame;
			this.overlayMode = mode;
			this.overlayVisible = true;
			return;
		}
		this.overlaySprite = new Animation(path);
		this.overlayKeepScreen = keepScreen;
		this.overlayFrame = frame;
		this.overlayMode = mode;
		this.overlayVisible = true;
	}

	private void drawOverlay(Graphics g) {
		if (this.overlayKeepScreen == 0)
			fillScreen(0, g);
		this.overlaySprite.draw(this.overlayFrame, g, 120, 160);
	}

	private void updateOverlay() {
		this.overlaySprite.update(this.overlayFrame, this.overlayMode);
		// Mode -1 waits for any key, and other modes end when the animation frame finishes; either
		// way the parser is released.
		if (((this.overlayMode == -1) && anyKeyHeld())
				|| ((this.overlayMode != -1) && this.overlaySprite.isFinished(this.overlayFrame))) {
			this.overlayVisible = false;
			this.parser.blocking = false;
		}
	}

	public static void spawnEnemyActive(String name, int x, int y) {
		// Rejects positions outside the map grid and starts the enemy in mode 1.
		if ((x >= 0) && (y >= 0) && (x < gameMap.cols) && (y < gameMap.rows)) {
			Enemy enemy = Enemy.create(name, x, y);
			enemy.mode = 1;
			actors.addElement(enemy);
		}
	}

	protected final void hideNotify() {
		// Music is left alone on the logo, cover and loading screens.
		if ((this.state != 0) && (this.state != 1) && (this.state != 8))
			pauseMusic();
	}

	protected final void showNotify() {
		if ((this.state != 0) && (this.state != 1) && (this.state != 8))
			resumeMusic();
	}

	private void saveProgress(boolean capture) {
		try {
			this.recordStore = RecordStore.openRecordStore("Normandy", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Record 1 holds nine ints, 36 bytes in all: stage capped at 19, lives, health, three
			// gun counts, three item counts and air support. loadProgress reads them back in the
			// same order.
			if (this.stage > 19)
				out.writeInt(19);
			else
				out.writeInt(this.stage);
			out.writeInt(this.lives);
			// Without capture, the previous snapshot is written unchanged.
			if (capture)
				this.savedHealth = player.health;
			out.writeInt(this.savedHealth);
			for (int i = 0; i < this.savedGunAmmo.length; i++) {
				if (capture)
					this.savedGunAmmo[i] = player.gunAmmo[i];
				out.writeInt(this.savedGunAmmo[i]);
			}
			for (int i = 0; i < this.savedItemAmmo.length; i++) {
				if (capture)
					this.savedItemAmmo[i] = player.itemAmmo[i];
				out.writeInt(this.savedItemAmmo[i]);
			}
			if (capture)
				this.savedAirSupport = player.airSupport;
			out.writeInt(this.savedAirSupport);
			byte[] record = bytes.toByteArray();
			if (this.recordStore.getNumRecords() == 0) {
				this.recordStore.addRecord(record, 0, record.length);
			} else {
				this.recordStore.setRecord(1, record, 0, record.length);
			}
			out.close();
			this.recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.recordStore = null;
	}

	private void loadProgress() {
		// With no store, or an empty one, play starts at stage 0 with 2 lives, 100 health and only
		// the rifle.
		if (!hasRecordStore("Normandy")) {
			this.stage = 0;
			this.lives = 2;
			this.savedHealth = 100;
			this.savedGunAmmo[0] = 100;
			this.savedGunAmmo[1] = -1;
			this.savedGunAmmo[2] = -1;
			this.savedItemAmmo[0] = -1;
			this.savedItemAmmo[1] = -1;
			this.savedItemAmmo[2] = -1;
			this.savedAirSupport = -1;
			return;
		}
		try {
			this.recordStore = RecordStore.openRecordStore("Normandy", false);
			if (this.recordStore.getNumRecords() == 0) {
				this.stage = 0;
				this.lives = 2;
				this.savedHealth = 100;
				this.savedGunAmmo[0] = 100;
				this.savedGunAmmo[1] = -1;
				this.savedGunAmmo[2] = -1;
				this.savedItemAmmo[0] = -1;
				this.savedItemAmmo[1] = -1;
				this.savedItemAmmo[2] = -1;
				this.savedAirSupport = -1;
			} else {
				byte[] record = this.recordStore.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				this.stage = in.readInt();
				this.lives = in.readInt();
				this.savedHealth = in.readInt();
				for (int i = 0; i < this.savedGunAmmo.length; i++) {
					this.savedGunAmmo[i] = in.readInt();
				}
				for (int i = 0; i < this.savedItemAmmo.length; i++) {
					this.savedItemAmmo[i] = in.readInt();
				}
				this.savedAirSupport = in.readInt();
				in.close();
			}

			this.recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The overrides below run even after a failed read. Slots 3 to 9 follow the cheat menu
		// order after slot 2: gunAmmo 0 to 2 become 999, itemAmmo 2, 0 and 1 become 99, and air
		// support becomes 9.
		this.recordStore = null;

		// purchased unlimited items override the saved ammo
		if (isPurchased(3))
			this.savedGunAmmo[0] = 999;
		if (isPurchased(4))
			this.savedGunAmmo[1] = 999;
		if (isPurchased(5))
			this.savedGunAmmo[2] = 999;
		if (isPurchased(6))
			this.savedItemAmmo[2] = 99;
		if (isPurchased(7))
			this.savedItemAmmo[0] = 99;
		if (isPurchased(8))
			this.savedItemAmmo[1] = 99;
		if (isPurchased(9))
			this.savedAirSupport = 9;
	}

	private static boolean hasRecordStore(String name) {
		boolean flag = false;
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when the MIDlet suite has no stores yet.
		if (names == null)
			return false;
		int i = names.length;
		while (--i >= 0) {
			if (names[i].equals(name)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	private void resumeMusic() {
		// Starts only a player that is prepared while sound is on; a player that is already
		// started or was closed is left alone.
		if ((this.soundSetting != 0) && (this.mp != null) && (this.mp.getState() == Player.PREFETCHED)) {
			try {
				this.mp.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	private void pauseMusic() {
		// Stops and rewinds to the start, so a later resume plays the tune from the beginning.
		if ((this.mp != null) && (this.mp.getState() == Player.STARTED)) {
			try {
				this.mp.stop();
				this.mp.setMediaTime(0L);
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	private void startMusic() {
		InputStream in = getClass().getResourceAsStream("/2.mid");
		try {
			// Creates, realizes and prefetches a MIDI player that loops forever, without starting
			// it. If any step fails, mp is not left in the prepared state, so resumeMusic does
			// nothing.
			this.mp = Manager.createPlayer(in, "audio/midi");
			this.mp.realize();
			this.mp.prefetch();
			this.mp.setLoopCount(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopMusic() {
		// Closing frees the player; startMusic must create a new one before music can play again.
		if (this.mp == null)
			return;
		this.mp.close();
		this.mp = null;
	}
}
