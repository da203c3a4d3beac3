/*
 * Runs the plain location path with a fresh GpsWorker. With no fixes file set, a waiting read must
 * come back empty once its thread is interrupted. After a fix file is set, the "gps lat lon"
 * command stores both coordinates in variables and shows them in a bound label.
 */
package mc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The plain JSR-179 path, as on a phone without the BlackBerry criteria class. */
public class GpsTest {
	@Test
	public void noFixInTimeGivesEmptyThenAFixIsPut() throws Exception {
		Phone.start();
		Main0.gpsWorker = new GpsWorker();
		System.clearProperty("gps.fixes");
		final String[] latitude = new String[1];
		Thread waiting = new Thread() {
			public void run() {
				latitude[0] = Main0.gpsWorker.getLatitude();
			}
		};
		waiting.start();
		// Gives the read 1.5 seconds with no fix, then interrupts it; the result must be "", not
		// null.
		Thread.sleep(1500);
		waiting.interrupt();
		waiting.join(1000);
		assertEquals("", latitude[0]);
		File fixes = File.createTempFile("fixes", ".txt");
		Files.write(fixes.toPath(), "48.85 2.35\n".getBytes("UTF-8"));
		System.setProperty("gps.fixes", fixes.getPath());
		Phone.run("go device; gps lat lon");
		assertEquals("48.85", Env.lookup("lat"));
		assertEquals("2.35", Env.lookup("lon"));
		assertNotNull("bound label", Phone.item("48.85"));
	}
}
