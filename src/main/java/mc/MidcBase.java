package mc;

import java.io.InputStream;

import javax.microedition.lcdui.TextBox;

/**
 * Base of the workers, and what Main0 holds where a phone lacks a worker's API: each method answers
 * as such a phone would. Also the error FileWorker throws.
 */
class MidcBase extends RuntimeException implements Runnable {
	MidcBase() {
	}

	/**
	 * Only the message carries the cause; it is not passed on as the exception's cause, so
	 * getCause() is null.
	 */
	MidcBase(int code, Throwable cause) {
		super("error " + code + ": " + cause);
	}

	public void run() {
	}

	/** A setting from the app description, else the MIDlet's app property. */
	String getProperty(String key) {
		// A setting from the app description wins over the JAD or manifest property. A key found
		// in neither gives null.
		String value = (String) Main.settings.get(key);
		return value != null ? value : Main.instance.getAppProperty(key);
	}

	byte[] readBytes(String file) {
		return null;
	}

	void writeStream(String location, InputStream is) {
	}

	void copyResource(String location, String resName) {
	}

	void deleteEntry(String location) {
	}

	/**
	 * Without the API, the answer comes back as text rather than as an exception.
	 */
	String sendSms(String number, String text) {
		return "SMS not supported";
	}

	void start() {
	}

	/**
	 * An empty string, not null, means no position is known.
	 */
	String getLatitude() {
		return "";
	}

	String getLongitude() {
		return "";
	}

	void setPulsing(boolean pulsing) {
	}

	String openUrl(String url) {
		return "platformRequest not supported";
	}

	void setInputMode(TextBox tb, String inputMode) {
	}

	/**
	 * Without this API there is no font: callers get null here, and every width and height is 0.
	 */
	Object[] loadFont(String imageName, String variant) {
		return null;
	}

	int measureWidth(Object[] p, String text) {
		return 0;
	}

	int getFontHeight(Object[] p) {
		return 0;
	}

	int charWidth(Object[] p, char ch) {
		return 0;
	}

	void drawString(Object[] p, int col, String text, int xStart, int yStart) {
	}
}
