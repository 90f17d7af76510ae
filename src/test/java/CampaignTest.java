/*
 * End-to-end campaign tests driven through Phone: each test starts a fresh emulated game, presses
 * keys or writes fields directly, then polls canvas state. finishStage is the shared shortcut: it
 * kills enemies, arms targets, cuts timers and moves the player until the stage number changes or
 * the canvas reaches state 10, 20 or 21. everyStageCanBeCompleted chains it across all stages,
 * first from a new game and then from a save written by continueAt. savedStage reads back what the
 * game stored.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CampaignTest {
	@Test
	public void newCampaignBriefsLoadsAndPlays() throws Exception {
		GameCanvas c = Phone.menu();
		Phone.press(Phone.FIRE);
		// Lines on state 9 appear after the state itself, so FIRE waits for them. The canvas then
		// passes through 8 before play in 3.
		Phone.waitFor(() -> c.state == 9);
		Phone.waitFor(() -> c.lines != null);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.state == 8);
		Phone.waitFor(() -> c.state == 3);
		PlayerState p = GameCanvas.player;
		assertEquals(0, c.stage);
		assertEquals(12, p.tileX());
		assertEquals(45, p.tileY());
		assertNotNull(c.labelSprite);
		Phone.playing();
		assertEquals(3, GameCanvas.countEnemies(Enemy.typeOf("汽油桶")));
	}

	// plays the stage to its end as fast as its rules allow: the player jumps to where it must be
	static void finishStage(GameCanvas c) throws Exception {
		int stage = c.stage;
		// At most 400 passes. States 21, 20 and 10 stop the loop even without a stage change, so
		// the caller can assert which one was reached.
		for (int i = 0; i < 400 && c.stage == stage && c.state != 21 && c.state != 20 && c.state != 10; i++) {
			PlayerState p = GameCanvas.player;
			if (c.state == 3 && p != null) {
				// Indexing backwards keeps the indices still to visit valid if an element at or
				// after j drops out.
				for (int j = GameCanvas.actors.size() - 1; j >= 0; j--) {
					Object o = GameCanvas.actors.elementAt(j);
					if (o instanceof Enemy)
						((Enemy) o).hurt(9999);
					// Civilians with a positive tag still below state 2 get the state and a short
					// timer that a '#' press would give them, so they go off on the next ticks.
					if (o instanceof Civilian && ((Civilian) o).tag > 0 && ((Civilian) o).state < 2) {
						((Civilian) o).timer = 1;
						((Civilian) o).state = 2;
					}
				}
				if (c.timedMission && c.missionTimer > 1)
					c.missionTimer = 1;
				// Where the player goes depends on vars[15]. On stage 1 with value 0 it is tile
				// 5,57 (5*16+8 = 88, 57*16+8 = 920). On other stages, value 0 or 2 sets y to 24.
				if (stage == 1 && c.parser.vars[15] == 0) {
					p.x = 5 * 16 + 8;
					p.y = 57 * 16 + 8;
				} else if (c.parser.vars[15] == 2 || c.parser.vars[15] == 0) {
					p.y = 24;
				}
				// Tutorial steps 4 and 10 are passed over: stage 3 sets 10, other stages set -1.
				if (c.tutorialStep == 4 || c.tutorialStep == 10)
					c.tutorialStep = stage == 3 ? 10 : -1;
				// As in Phone.playing, FIRE dismisses alerts that come up during play.
				Phone.press(Phone.FIRE);
			} else {
				// Other states are waited out 100 ms at a time, within the same 400-pass limit.
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void everyStageCanBeCompleted() throws Exception {
		GameCanvas c = Phone.newGame();
		PlayerState p = GameCanvas.player;
		for (int stage = 0; stage < 3; stage++) {
			finishStage(c);
			assertEquals(stage + 1, c.stage);
			Phone.playing();
			if (stage == 0) {
				// stage 1 hands over the grenades on the way north, before its end
				for (int i = 0; i < 100 && !(c.tutorialStep == 9 && c.tutorialActive); i++)
					Phone.press(Phone.FIRE);
				// Once tutorial step 9 is active, tile 12,38 brings up the grenade alert. FIRE
				// closes it, and itemAmmo[0] then rises.
				Phone.put(12, 38);
				Phone.waitFor(() -> Phone.alert(c).startsWith("获得手雷"));
				Phone.press(Phone.FIRE);
				Phone.waitFor(() -> p.itemAmmo[0] > 0);
			}
		}
		assertTrue(p.gunAmmo[1] > 0 && p.itemAmmo[0] > 0 && p.gunAmmo[2] > 0);
		// stage 3's fire hint during the defence
		Phone.waitFor(() -> c.tutorialActive && c.tutorialStep == 10);
		finishStage(c);
		// Stage 3's end leaves the stage number at 3 in state 21, so the run resumes from a save
		// at stage 4.
		assertEquals(21, c.state);
		assertEquals(3, c.stage);
		GameCanvas saved = Phone.continueAt(4);
		// After each stage from 4 to 18, the record store already holds the next stage number.
		for (int stage = 4; stage < 19; stage++) {
			finishStage(saved);
			assertEquals(stage + 1, saved.stage);
			assertEquals(stage + 1, savedStage());
			Phone.playing();
			if (stage == 4)
				assertTrue(GameCanvas.player.airSupport > 0);
		}
		finishStage(saved);
		// After the last stage, RIGHT_SOFT on state 20 returns to the menu without exiting, unlike
		// state 20 reached from the menu in FrontEndTest.
		Phone.waitFor(() -> saved.state == 20);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(saved.exit);
		assertEquals(2, saved.state);
	}

	@Test
	public void aGroupBriefingShowsAfterAnEarlierOne() throws Exception {
		GameCanvas c = Phone.continueAt(11);
		finishStage(c);
		Phone.waitFor(() -> c.state == 9 && c.lines != null);
		// The two-second pause shows that the briefing waits for keys rather than timing out.
		Thread.sleep(2000);
		assertEquals(9, c.state);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.state == 8);
		Phone.playing();
		assertEquals(12, c.stage);
	}

	@Test
	public void theMapsHoldWhatTheirStageRulesName() throws Exception {
		GameCanvas c = Phone.start();
		// Maps 5 to 17 load into a separate GameMap, and actors are cleared before each load so
		// the counts stay per map. The arrays are indexed by map id, one above the stage named in
		// the comments.
		GameMap map = new GameMap();
		int[][] types = new int[18][Enemy.names.length];
		int[] targets = new int[18];
		for (int id = 5; id <= 17; id++) {
			GameCanvas.actors.removeAllElements();
			map.load(id);
			targets[id] = c.targetsLeft;
			for (int i = 0; i < GameCanvas.actors.size(); i++) {
				if (GameCanvas.actors.elementAt(i) instanceof Enemy)
					types[id][((Enemy) GameCanvas.actors.elementAt(i)).type]++;
			}
		}
		// stages 4-6: every infantry type and a machine gun
		for (int type = 0; type <= 5; type++)
			assertTrue(types[5][type] + types[6][type] + types[7][type] > 0);
		// stealth stages 7-8 (and sniper 12-13): sentries and no targets; stage 8's officer
		assertTrue(types[8][0] > 0 && types[9][0] > 0 && types[9][2] > 0);
		assertEquals(0, targets[8] + targets[9]);
		// demolition: targets and guards; tanks; planes; stage 19 keeps its target
		assertTrue(targets[10] > 0 && types[10][0] > 0);
		// Maps 12 to 14 need type 6, and maps 15 to 17 need type 8.
		for (int id = 12; id <= 17; id++)
			assertTrue(types[id][id < 15 ? 6 : 8] > 0);
		assertTrue(targets[17] > 0);
	}

	static int savedStage() throws Exception {
		// The store is opened without create, so a missing store throws
		// RecordStoreNotFoundException and fails the test.
		RecordStore store = RecordStore.openRecordStore("Normandy", false);
		// Only the first int of record 1 is read; continueAt writes the stage there, followed by
		// nine more ints.
		int stage = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readInt();
		store.closeRecordStore();
		return stage;
	}

	@Test
	public void continueUsesTheSaveAndReturnToBattleResumes() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		PlayerState p = GameCanvas.player;
		// These values come from the record continueAt writes: 2 lives, 90 health, 150 for
		// gunAmmo[1] and 3 for airSupport.
		assertEquals(2, c.lives);
		assertEquals(90, p.health);
		assertEquals(150, p.gunAmmo[1]);
		assertEquals(3, p.airSupport);
		// Moving the player 32 px shows that the resumed game is the same object and was not
		// reloaded from the save.
		p.x += 32;
		int x = p.x;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> c.state == 4);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(2, c.state);
		// menuIndex 1 is the entry that menuSkipsReturnToBattleWithoutAGame shows being skipped
		// when no game exists.
		assertEquals(1, c.menuIndex);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.state == 3);
		assertSame(p, GameCanvas.player);
		assertEquals(x, p.x);
		assertEquals(5, c.stage);
	}

	@Test
	public void aScriptShowsEachKindAndWaitsForIt() throws Exception {
		GameCanvas c = Phone.newGame();
		while (c.parser.vars[15] != 2)
			Phone.press(Phone.FIRE);
		c.parser.load("/script/try");
		Phone.waitFor(() -> c.subtitleVisible);
		// The short sleep lets the parser reach its blocking wait.
		Thread.sleep(200);
		assertTrue(c.parser.blocking);
		Phone.press(Phone.FIRE);
		// a subtitle that leaves its frame holds the game, keys doing nothing, until hidesub
		Phone.waitFor(() -> c.subtitleVisible);
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream faults = new java.io.ByteArrayOutputStream();
		// System.err is captured around the two presses, so any stack trace printed while the
		// subtitle holds the game makes the empty-string check fail. err is restored before the
		// asserts.
		System.setErr(new java.io.PrintStream(faults));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		System.setErr(err);
		assertTrue(c.subtitleVisible);
		assertEquals("", faults.toString());
		Phone.waitFor(() -> c.parser.blocking);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.state == 6);
		assertEquals("标题", c.pageTitle);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.overlayVisible);
		Phone.press(Phone.FIRE);
		// The camera must first settle at 32,32 and only then move down.
		Phone.waitFor(() -> GameCanvas.gameMap.cameraX == 32 && GameCanvas.gameMap.cameraY == 32);
		Phone.waitFor(() -> GameCanvas.gameMap.cameraY > 32);
		// vars[2] reaches 7 while vars[1] and vars[3] are still 0, and vars[3] turns 1 later.
		Phone.waitFor(() -> c.parser.vars[2] == 7);
		assertEquals(0, c.parser.vars[1]);
		assertEquals(0, c.parser.vars[3]);
		Phone.waitFor(() -> c.parser.vars[3] == 1);
		assertEquals(1, GameCanvas.countEnemies(Enemy.typeOf("坦克")));
		Phone.waitFor(() -> c.stage == 2);
	}

	@Test
	public void mapBlocksItsEdgesAndTheCameraStaysInside() throws Exception {
		GameCanvas c = Phone.newGame();
		GameMap map = GameCanvas.gameMap;
		assertTrue(map.blocked(-1, 100));
		assertTrue(map.blocked(8, 100));
		assertFalse(map.blocked(100, 100));
		// blocks holds four entries per map row.
		assertEquals(map.rows * 4, map.blocks.length);
		c.moveCamera(999, 999, 1);
		// An oversized camera target is clamped: x stops 244 short of the width, and y stops at
		// height minus bottomMargin minus 4.
		Phone.waitFor(() -> map.cameraX == map.width - 244 && map.cameraY == map.height - map.bottomMargin - 4);
	}

	@Test
	public void aMissingOrEmptySaveStartsAtTheFirstStage() throws Exception {
		GameCanvas c = Phone.menu();
		// An empty store with no records must act like no save: continue starts stage 0 with 2
		// lives and 100 health.
		RecordStore.openRecordStore("Normandy", true).closeRecordStore();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.state == 3);
		assertEquals(0, c.stage);
		assertEquals(2, c.lives);
		assertEquals(100, GameCanvas.player.health);
	}
}
