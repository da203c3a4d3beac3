/*
 * Exercises device features on the "device" screen. A GPS fix is read through the BlackBerry
 * location path, with its criteria mode taken from the midc-gps-mode setting. The tests also check
 * that the backlight pulses on a thread that a newer request replaces and that "Light off" ends,
 * and that a video viewer plays inside its item and closes. The settings, provider and worker they
 * change are static and shared by every test in the JVM, so the tests restore what they alter.
 */
package mc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import net.rim.device.api.gps.BlackBerryCriteria;

import org.junit.Before;
import org.junit.Test;

/** The BlackBerry GPS path (its criteria class loads here), the backlight and the video viewer. */
public class DeviceTest {
	/**
	 * Phone.at issues "go device" only when another screen is shown, so repeated setups cost
	 * nothing.
	 */
	@Before
	public void start() throws Exception {
		Phone.start();
		Phone.at("device");
	}

	@Test
	public void gpsOnTheBlackBerryPathPutsTheFix() throws Exception {
		assertTrue(Main0.gpsWorker instanceof GpsBBWorker);
		File fixes = File.createTempFile("fixes", ".txt");
		Files.write(fixes.toPath(), "51.5 -0.12\n".getBytes("UTF-8"));
		// Points the gps.fixes property at a temporary file holding one "latitude longitude" line.
		System.setProperty("gps.fixes", fixes.getPath());
		Phone.tapItem(Phone.item("GPS"));
		assertEquals("51.5", Env.lookup("lat"));
		assertEquals("-0.12", Env.lookup("lon"));
		assertNotNull("bound label", Phone.item("51.5"));
		// BlackBerryCriteria here records the last mode it was given, and "gps" must map to 2.
		assertEquals("midc-gps-mode gps", 2, BlackBerryCriteria.lastMode);
	}

	@Test
	public void blackBerryModeFollowsTheSetting() {
		String[] modes = {"cellid", "gps", "agps", "other"};
		// Expected modes by setting: cellid 0, gps 2, agps 1, and any other value 1.
		int[] expected = {0, 2, 1, 1};
		for (int i = 0; i < modes.length; i++) {
			Main.settings.put("midc-gps-mode", modes[i]);
			// Clears the static provider before each start(), so that each mode is applied from
			// scratch.
			GpsWorker.provider = null;
			Main0.gpsWorker.start();
			assertEquals(modes[i], expected[i], BlackBerryCriteria.lastMode);
		}
		// Restores the "gps" mode and clears the provider, since both outlive this test.
		Main.settings.put("midc-gps-mode", "gps");
		GpsWorker.provider = null;
	}

	@Test
	public void lightPulsesUntilOffAndANewerRequestReplacesTheOlder() throws Exception {
		// pulseThread is a private static field, read by reflection to follow which thread is
		// pulsing.
		Field field = BlNokia.class.getDeclaredField("pulseThread");
		field.setAccessible(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Routes System.out into a buffer so that the "lights 0 100" line printed during the pulse
		// can be checked; the finally block restores the console even when an assertion fails.
		System.setOut(new PrintStream(out, true));
		try {
			Phone.tapItem(Phone.item("Light on"));
			Thread first = (Thread) field.get(null);
			Thread.sleep(100);
			assertTrue(out.toString().contains("lights 0 100"));
			assertTrue(first.isAlive());
			Phone.run("light on");
			Thread second = (Thread) field.get(null);
			assertNotSame(first, second);
			// The first thread must end within one second once the second request has replaced it.
			first.join(1000);
			assertFalse("the older request ends", first.isAlive());
			Phone.tapItem(Phone.item("Light off"));
			// "Light off" clears the field, and the second thread then stops too.
			assertNull(field.get(null));
			second.join(1000);
			assertFalse(second.isAlive());
		} finally {
			System.setOut(console);
		}
	}

	@Test
	public void viewerPlaysInTheItemAndCloses() throws Exception {
		Object[] item = Env.viewerItem;
		// The item's size is recorded first: the video must take exactly this size, and the item
		// must keep it after the viewer closes.
		int width = Widget.getWidth(item);
		int height = Widget.getHeight(item);
		Phone.run("view capture://video");
		Manager.Video video = (Manager.Video) Env.viewer.player;
		assertEquals(Player.STARTED, video.state);
		assertEquals(1, video.mode);
		assertTrue(video.visible);
		assertEquals(width, video.width);
		assertEquals(height, video.height);
		// After scrolling the item into view, a paint must move the video to the item's x and its
		// y on the screen.
		int y = Phone.reveal(item);
		Phone.paint();
		assertEquals(Widget.getX(item), video.x);
		assertEquals(y, video.y);
		Phone.run("view");
		assertFalse(Env.viewer.isActive());
		assertEquals(Player.CLOSED, video.state);
		assertEquals(width, Widget.getWidth(item));
		assertEquals(height, Widget.getHeight(item));
	}
}
