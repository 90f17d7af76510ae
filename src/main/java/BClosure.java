import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/*
 * Buys item 0-16 (id = item + 100) by SMS: 0 full game, 1 revive, 2 invincible, 3-9 unlimited
 * rifle, SMG, LMG, sniper, grenades, rockets, air support, 10-16 a refill of those seven. One SMS
 * each until purchaseCounts reaches the table's count; from 10 yuan spent every item is free.
 */
public final class BClosure extends Thread {
	private final GameCanvas canvas;
	private final int item;

	public BClosure(GameCanvas canvas, int item) {
		this.canvas = canvas;
		this.item = item;
	}

	public final void run() {
		GameCanvas c = this.canvas;
		int id = this.item + 100;
		// the alerts change under the canvas's lock, as paint draws them
		synchronized (c) {
			c.showAlert("正在发送短信，请稍候……", 0);
		}
		while (c.purchaseCounts[this.item] < c.assets.getCount(id)) {
			if (c.spentAmount < 10) {
				try {
					MessageConnection conn = (MessageConnection) Connector.open("sms://" + c.assets.address);
					TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
					msg.setPayloadText(c.assets.getText(id));
					conn.send(msg);
					conn.close();
				} catch (Exception localException) {
					localException.printStackTrace();
					synchronized (c) {
						c.hideAlert();
						c.showAlert("短信发送失败，请稍后重试", 1);
					}
					return;
				}
				c.spentAmount += c.assets.getUnitPrice(id, c.purchaseCounts[this.item]);
				c.smsFlag = true;
			}
			c.purchaseCounts[this.item]++;
			if (this.item == 0)
				c.activationState = 1;
			c.saveSettings();
		}
		grant();
		c.saveSettings();
		synchronized (c) {
			c.hideAlert();
			c.showAlert("购买成功", 2);
		}
	}

	private void grant() {
		GameCanvas c = this.canvas;
		PlayerState p = GameCanvas.player;
		int refill[] = { 100, 100, 100, 10, 10, 10, 3 };
		switch (this.item) {
		case 0:
			c.activationState = 2;
			return;
		case 1:
			p.health = c.reviveCount <= 0 ? 200 : 100;
			c.reviveCount++;
			p.setState(0);
			break;
		case 2:
			return;
		default:
			int n = (this.item - 3) % 7;
			int amount = this.item < 10 ? (n < 3 ? 999 : n < 6 ? 99 : 9) : refill[n];
			if (n < 3)
				p.gunAmmo[n] = amount;
			else if (n == 3)
				p.itemAmmo[2] = amount;
			else if (n < 6)
				p.itemAmmo[n - 4] = amount;
			else
				p.airSupport = amount;
			if (this.item < 10)
				return;
			break;
		}
		// revive and refills are used up at once and can be bought again
		c.purchaseCounts[this.item] = 0;
	}
}
