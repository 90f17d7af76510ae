// Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator lacks: only what BClosure calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
