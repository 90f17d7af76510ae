/*
 * Front-end tests covering the sound prompt, the menu, sound settings, help pages and the exit
 * screen, plus the GameUtil text wrap and Animation play modes. Each test starts a fresh game
 * through Phone and checks state, menuIndex or page fields after single key presses.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import game.action.Animation;
import game.util.GameUtil;

public class FrontEndTest {
	@Test
	public void startAsksForSoundThenShowsTheMenu() throws Exception {
		GameCanvas c = Phone.start();
		// '1' alone leaves the prompt in state 1. LEFT_SOFT then confirms with soundSetting 1,
		// while Phone.menu's RIGHT_SOFT gives 0.
		Phone.press('1');
		assertEquals(1, c.state);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> c.state == 2);
		assertEquals(1, c.soundSetting);
		Phone.menu();
		assertEquals(0, Phone.canvas.soundSetting);
	}

	@Test
	public void menuSkipsReturnToBattleWithoutAGame() throws Exception {
		GameCanvas c = Phone.menu();
		assertEquals(0, c.menuIndex);
		Phone.press(Phone.DOWN);
		// Without a game, DOWN from 0 skips index 1.
		assertEquals(2, c.menuIndex);
		Phone.press('6');
		assertEquals(3, c.menuIndex);
		Phone.press(Phone.UP);
		Phone.press('4');
		assertEquals(0, c.menuIndex);
		// The number keys wrap: '2' from 0 goes to 5, and '8' from 5 goes back to 0.
		Phone.press('2');
		assertEquals(5, c.menuIndex);
		Phone.press('8');
		assertEquals(0, c.menuIndex);
	}

	@Test
	public void soundSettingSwitchesAndReturns() throws Exception {
		GameCanvas c = Phone.menu();
		for (int i = 0; i < 2; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(5, c.state);
		Phone.press(Phone.RIGHT);
		assertEquals(1, c.soundSetting);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		// Two LEFT presses end back at 1.
		assertEquals(1, c.soundSetting);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, c.state);
	}

	@Test
	public void helpPagesStayInBounds() throws Exception {
		GameCanvas c = Phone.menu();
		for (int i = 0; i < 3; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(6, c.state);
		assertEquals("帮助", c.pageTitle);
		assertTrue(c.totalPage >= 1);
		// Paging clamps at both ends: UP on page 0 stays at 0, and extra DOWN presses stop at
		// totalPage.
		Phone.press(Phone.UP);
		assertEquals(0, c.pageNo);
		for (int i = 0; i <= c.totalPage + 1; i++)
			Phone.press(Phone.DOWN);
		assertEquals(c.totalPage, c.pageNo);
		Phone.press(Phone.FIRE);
		assertEquals(2, c.state);
	}

	@Test
	public void leavingOffersMoreGamesThenEnds() throws Exception {
		GameCanvas c = Phone.menu();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// UP from index 0 selects the last entry, which opens state 20; both soft keys there set
		// exit.
		assertEquals(20, c.state);
		assertEquals("http://example.com/", Phone.field(c, "moreGamesUrl"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(c.exit);
		c = Phone.menu();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(c.exit);
	}

	@Test
	public void wrapTextBreaksAtWidthAndBar() throws Exception {
		Phone.start();
		// With a width of four fontW, four of these characters fit per line, and '|' breaks before
		// 甲 even though 九十 is short.
		String[] lines = GameUtil.wrapText(GameCanvas.font, "一二三四五六七八九十|甲", GameCanvas.fontW * 4);
		assertArrayEquals(new String[] { "一二三四", "五六七八", "九十", "甲" }, lines);
	}

	@Test
	public void animationPlayedOnceFinishesWhileALoopDoesNot() throws Exception {
		Phone.start();
		// Both paths name the same .bin, yet each Animation has its own Actions. With fewer than
		// ten frames, mode 1 finishes and mode -1 wraps to frame 0.
		Animation once = new Animation("/eff/load");
		Animation loop = new Animation("/eff/load.bin");
		for (int i = 0; i < 10; i++) {
			once.update(0, 1);
			loop.update(0, -1);
		}
		assertTrue(once.isFinished(0));
		assertFalse(loop.isFinished(0));
	}
}
