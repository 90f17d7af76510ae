package game;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/*
 * The purchase table (a data file despite its name): UTF SMS address, byte entry count, then for
 * each entry a short id, UTF message text, byte SMS count and a byte unit price (yuan) for each SMS.
 */
public final class SmsConfig {
	public String address;
	private final Hashtable texts = new Hashtable();
	private final Hashtable prices = new Hashtable();

	public SmsConfig(MIDlet midlet, String path) {
		try {
			DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(path));
			this.address = in.readUTF();
			for (int n = in.readByte(); n > 0; n--) {
				// Keys are Integer objects, so lookups wrap the id the same way.
				Integer id = new Integer(in.readShort());
				this.texts.put(id, in.readUTF());
				// One byte a price per SMS; the count gives the array size.
				byte[] units = new byte[in.readByte()];
				in.readFully(units);
				this.prices.put(id, units);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private byte[] units(int id) {
		return (byte[]) this.prices.get(new Integer(id));
	}

	public String getText(int id) {
		return (String) this.texts.get(new Integer(id));
	}

	public int getCount(int id) {
		// The id must be in the table: an unknown id has no price array.
		return units(id).length;
	}

	// the price of SMS number n of the purchase
	public int getUnitPrice(int id, int n) {
		return units(id)[n];
	}

	public int getPrice(int id) {
		int sum = 0;
		// The total over all the SMS, e.g. prices {2, 2} give 4 yuan.
		for (int i = 0; i < getCount(id); i++)
			sum += getUnitPrice(id, i);
		return sum;
	}
}
