/*
 * Tests the SMS purchase dialogs by bringing the game to a dialog (canvas state 21), reading its
 * type and text through Phone.field, and answering with soft keys. Messages go through the stub
 * sms Connection, which refuses them until a test calls setAccepting(true). The assertions then
 * check spentAmount, activationState, purchaseCounts and the saved game.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import org.microemu.cldc.sms.Connection;

public class PurchaseTest {
	@After
	public void refuseAgain() {
		Connection.setAccepting(false);
	}

	/**
	 * Joins the dialog lines with no separator so that a phrase split across lines still matches
	 * contains().
	 */
	static String dialogText(GameCanvas c) throws Exception {
		StringBuffer text = new StringBuffer();
		String[] lines = (String[]) Phone.field(c, "dialogLines");
		for (int i = 0; i < lines.length; i++)
			text.append(lines[i]);
		return text.toString();
	}

	static int dialogType(GameCanvas c) throws Exception {
		return ((Integer) Phone.field(c, "dialogType")).intValue();
	}

	@Test
	public void activationAfterStageThree() throws Exception {
		GameCanvas c = Phone.continueAt(3);
		CampaignTest.finishStage(c);
		Phone.waitFor(() -> c.state == 21);
		assertEquals(1, dialogType(c));
		assertTrue(dialogText(c).contains("只需4元即可畅玩本游戏全部任务，需发送2条短信，每条2元"));
		// With the connection still refusing, accepting fails, and the second FIRE leaves
		// activation at 0 and nothing spent.
		Phone.press(Phone.FIRE);
		// Waits until the parser is no longer blocking, so the second FIRE reaches the dialog.
		Phone.waitFor(() -> !c.parser.blocking && c.state == 21);
		Thread.sleep(300);
		Phone.press(Phone.FIRE);
		assertEquals(0, c.activationState);
		assertEquals(0, c.spentAmount);
		assertEquals(1, dialogType(c));
		// RIGHT_SOFT turns dialog 1 into dialog 2, and a second RIGHT_SOFT, now accepted, sends
		// both messages: 2 × 2 yuan gives spentAmount 4.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, dialogType(c));
		Connection.setAccepting(true);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> c.activationState == 2);
		assertEquals(4, c.spentAmount);
		Phone.waitFor(() -> c.stage == 4);
		assertEquals(4, CampaignTest.savedStage());
	}

	@Test
	public void givingUpTheActivationGoesToTheMenu() throws Exception {
		GameCanvas c = Phone.continueAt(3);
		CampaignTest.finishStage(c);
		Phone.waitFor(() -> c.state == 21);
		Phone.press(Phone.RIGHT_SOFT);
		// Giving up from dialog 2 goes to canvas state 2.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, c.state);
	}

	@Test
	public void secretsShowPricesAndBuyAnItem() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> c.state == 4);
		Phone.press(Phone.FIRE);
		assertEquals(4, dialogType(c));
		Phone.press(Phone.DOWN);
		// The second secret opens purchase dialog 5, priced at 2 yuan with 0 of 10 spent.
		Phone.press(Phone.FIRE);
		assertEquals(5, dialogType(c));
		assertTrue(dialogText(c).contains("2元即可开启无限步枪子弹"));
		assertTrue(dialogText(c).contains("您已消费0元，还需10元"));
		Connection.setAccepting(true);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.player.gunAmmo[0] == 999);
		Phone.waitFor(() -> c.state == 3);
		Phone.press(Phone.FIRE);
		assertEquals(999, GameCanvas.player.gunAmmo[0]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> c.state == 4);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(4, dialogType(c));
		// Buying the item again is refused with an alert, and dialog 4 stays open.
		assertEquals(Boolean.TRUE, Phone.field(c, "alertVisible"));
		// bought once, it stays when the saved game is continued
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> c.state == 3);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> c.state == 4);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// The ammo is lowered before the game is continued, so the 999 that follows has to come
		// from the purchase record.
		GameCanvas.player.gunAmmo[0] = 5;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.playing();
		assertEquals(999, GameCanvas.player.gunAmmo[0]);
	}

	@Test
	public void reviveDoublesHealthTheFirstTime() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		// With no lives left, death opens revive dialog 6 instead of restarting the stage.
		c.lives = 0;
		GameCanvas.player.hurt(9999);
		Phone.waitFor(() -> c.state == 21);
		assertEquals(6, dialogType(c));
		assertTrue(dialogText(c).contains("赠送加倍血量"));
		Connection.setAccepting(true);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.reviveCount == 1);
		assertEquals(200, GameCanvas.player.health);
		assertEquals(0, GameCanvas.player.state);
		Phone.waitFor(() -> c.state == 3);
		GameCanvas.player.hurt(9999);
		Phone.waitFor(() -> c.state == 21);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.reviveCount == 2);
		// Only the first revive doubles health to 200; the second gives 100.
		assertEquals(100, GameCanvas.player.health);
	}

	@Test
	public void refillOfAnEmptyGunAfterActivation() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		c.activationState = 2;
		// With activation done, emptying the gun opens refill dialog 7.
		GameCanvas.player.gunAmmo[0] = 1;
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.state == 21);
		assertEquals(7, dialogType(c));
		assertTrue(dialogText(c).startsWith("此弹仓已空，是否立刻配备无限步枪子弹？只需1元"));
		// RIGHT_SOFT moves from dialog 7 to dialog 3, and RIGHT_SOFT again closes it back to play.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, dialogType(c));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, c.state);
		// Opened with 4 as its second argument, dialog 7 closes at the first RIGHT_SOFT.
		c.showDialog(7, 4);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, c.state);
		c.showDialog(7, 0);
		Connection.setAccepting(true);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.player.gunAmmo[0] == 100);
		// The refill sets ammo to 100 and costs 1 yuan, but it is not counted in purchaseCounts.
		assertEquals(0, c.purchaseCounts[10]);
		assertEquals(1, c.spentAmount);
	}

	@Test
	public void theSmsRecordOutlivesARestartAndTenYuanMakesAllFree() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		c.spentAmount = 10;
		c.purchaseCounts[4] = 1;
		c.activationState = 2;
		c.reviveCount = 3;
		c.saveSettings();
		NorMidlet again = new NorMidlet();
		// The new MIDlet is made current before the canvas is built, so the restarted canvas loads
		// the saved settings.
		org.microemu.MIDletBridge.setCurrentMIDlet(again);
		GameCanvas restarted = new GameCanvas(again);
		assertEquals(10, restarted.spentAmount);
		assertEquals(2, restarted.activationState);
		assertEquals(3, restarted.reviveCount);
		assertTrue(restarted.isPurchased(4));
		int sent = Connection.sent.size();
		// With 10 yuan already spent, purchase 8 completes without sending a message, so the sent
		// list keeps its size.
		new BClosure(c, 8).start();
		Phone.waitFor(() -> c.isPurchased(8));
		assertEquals(99, GameCanvas.player.itemAmmo[1]);
		assertEquals(sent, Connection.sent.size());
	}
}
