package mc;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own (surefire forks per class): the app cannot start again after it. */
public class ExitTest {
	@Test
	public void exitLabelEndsTheApp() throws Exception {
		Phone.start();
		Phone.key(Phone.RIGHT);
		assertEquals("Exit", Phone.focusedText());
		assertSame(Main.instance, MIDletBridge.getCurrentMIDlet());
		// Exit destroys the MIDlet, so it is no longer the emulator's current MIDlet.
		Phone.key(Phone.FIRE);
		assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet());
	}
}
