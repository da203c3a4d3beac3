package mc;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class WmaWorker extends MidcBase {
	protected final String sendSms(String paramNumber, String paramString) {
		try {
			MessageConnection mc = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(paramNumber).toString());
			
			try {
				final TextMessage message = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);

				message.setPayloadText(paramString);
				mc.send(message);
			} finally {
				// Closing in finally releases the connection even when send throws.
				mc.close();
			}
			
			// An empty string signals success; callers treat any non-empty result as an error
			// text.
			return "";
		} catch (Exception ex) {
			return new StringBuffer().append("Failed to SMS, reason ").append(ex).append(", message ").append(ex.getMessage()).toString();
		}
	}
}
