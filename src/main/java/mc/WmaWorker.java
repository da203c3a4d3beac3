/*
 * Sends a text SMS over the wireless messaging API and reports failure as a string rather than
 * throwing.
 */
package mc;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class WmaWorker extends MidcBase {
	protected final String sendSms(String number, String text) {
		try {
			MessageConnection mc = (MessageConnection) Connector.open("sms://" + number);
			
			try {
				final TextMessage message = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);

				message.setPayloadText(text);
				mc.send(message);
			} finally {
				// Closing in finally releases the connection even when building or sending fails.
				mc.close();
			}
			
			// An empty string means success, and any exception yields a non-empty description.
			return "";
		} catch (Exception ex) {
			return "Failed to SMS, reason " + ex + ", message " + ex.getMessage();
		}
	}
}
