/* Stand-in for the JSR-179 location API, which no registry serves: see README.md.
 * The GPS device: it reads the fixes given on this machine from the file that the system property
 * gps.fixes names, one "lat lon" a line, checking it every second, and hands each new line to the
 * listener as a valid Location. No fix given, no location. */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class LocationProvider implements Runnable {
    private LocationListener listener;

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider();
    }

    /**
     * Interval, timeout and maxAge are ignored, unlike JSR-179, where they set how often updates
     * come.
     */
    public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        this.listener = listener;
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        int given = 0;
        while (true) {
            String file = System.getProperty("gps.fixes");
            if (file != null) {
                try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                    String line;
                    for (int i = 0; (line = in.readLine()) != null; i++) {
                        String[] fix = line.trim().split("\\s+");
                        if (i < given || fix.length < 2)
                            continue;
                        given = i + 1;
                        System.out.println("gps fix " + fix[0] + " " + fix[1]);
                        listener.locationUpdated(this, new Location(new QualifiedCoordinates(
                                Double.parseDouble(fix[0]), Double.parseDouble(fix[1]))));
                    }
                } catch (IOException e) {
                    // no file yet: no fix
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
