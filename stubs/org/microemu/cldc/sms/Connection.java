// Billing stand-in: MicroEmulator's "sms://" connection, looked up by its Connector by scheme.
// It refuses every message; only a test's own call to setAccepting(true) makes it take them.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
	private static boolean accepting = false;
	// the texts of the messages taken, for the tests
	public static final Vector sent = new Vector();
	private String address;

	public static void setAccepting(boolean accept) {
		accepting = accept;
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection conn = new Connection();
		conn.address = name;
		return conn;
	}

	private static class Text implements TextMessage {
		String text;

		public void setPayloadText(String data) {
			this.text = data;
		}
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message msg) throws IOException {
		if (!accepting)
			throw new IOException("message refused: no billing here");
		sent.addElement(this.address + " " + ((Text) msg).text);
	}

	public void close() {
	}
}
