/*
 * Supplies latitude and longitude as strings from the platform location API. Each getter first
 * makes sure a shared static provider exists with this object registered as its listener.
 * locationUpdated stores each fix in the shared lastLocation field and wakes threads blocked on
 * the shared lock. The getters wait up to four minutes for a valid fix and return an empty string
 * when none arrives.
 */
package mc;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public class GpsWorker extends MidcBase implements LocationListener {

    protected static LocationProvider provider;
    protected static volatile Location lastLocation;

    protected static Object lock = new Object();

    protected final void start() {
        startProvider();
    }
    
    protected final String getLatitude() {
        startProvider();
        awaitLocation();
        Location l;
        // Reading lastLocation once into a local keeps the validity check and the coordinate read
        // on the same fix, even if an update arrives between them.
        return ( ( l = lastLocation ) != null && l.isValid() )
                ? Double.toString(
                l.getQualifiedCoordinates().getLatitude() )
                : "";
    }

    protected final String getLongitude() {
        startProvider();
        awaitLocation();
        Location l;
        return ( ( l = lastLocation ) != null && l.isValid() )
                ? Double.toString(
                l.getQualifiedCoordinates().getLongitude() )
                : "";
    }

    protected void startProvider() {
        if ( provider == null ) {
            try {
                provider = LocationProvider.getInstance( new Criteria() );
                // Request location updates every 240 seconds; null means no provider matches.
                if ( provider != null ) {
                    provider.setLocationListener( this, 240, 240, 240 );
                }
            } catch ( LocationException e ) {
                e.printStackTrace();
            }
        }
    }

    public void locationUpdated( LocationProvider provider,
            Location location ) {
        lastLocation = location;
        notifyLocationWaiters();
    }

    public void providerStateChanged( LocationProvider provider,
            int newState ) {
    }

    private static void notifyLocationWaiters() {
        synchronized ( lock ) {
            lock.notifyAll();
        }
    }
    
    private static void awaitLocation() {
        long timeBegin = System.currentTimeMillis();
        synchronized ( lock ) {
            for ( ; ; ) {
                long left;
                // The deadline is fixed from timeBegin, so each wake-up shortens the next wait:
                // after 100 seconds, left is 140000 ms.
                if ( ( left = timeBegin + 240000 -
                        System.currentTimeMillis() ) <= 0 ) {
                    return;
                }
                Location l;
                if ( ( l = lastLocation ) != null &&
                        l.isValid() ) {
                    return;
                }
                try {
                    // Waiting releases the lock so notifyLocationWaiters can enter it; an
                    // interrupt ends the wait early.
                    lock.wait( left );
                } catch ( InterruptedException e ) {
                    return;
                }
            }
        }
    }

}
