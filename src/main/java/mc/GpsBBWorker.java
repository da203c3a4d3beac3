/*
 * Starts a location provider with a BlackBerry criteria mode chosen from the "midc-gps-mode"
 * property. The mode is cached in a static field shared by all instances. The provider is created
 * at most once, because later calls skip creation while provider is already set.
 */
package mc;

import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

import net.rim.device.api.gps.BlackBerryCriteria;

public class GpsBBWorker extends GpsWorker {

    private static volatile String gpsMode;

    protected final void startProvider() {
        if ( gpsMode == null ) {
            // GPS assist mode is not set. Use default.
            gpsMode = "agps";
        }
        if ( !gpsMode.equals( getProperty( "midc-gps-mode" ) ) ) {
            // Change GPS mode.
            gpsMode =
                    getProperty( "midc-gps-mode" );
        }
        // A missing property makes the previous assignment store null, so the mode falls back to
        // "agps" here.
        if ( gpsMode == null ) {
            // Just in case.
            gpsMode = "agps";
        }
        // For example, "cellid" gives 0, "gps" gives 2, and "agps" or any unrecognised string
        // gives 1.
        int modeValue =
            "cellid".equals( gpsMode )
            ? 0
            : ( "gps".equals( gpsMode )
                ? 2
                : 1 );
        if ( provider == null ) {
            try {
                BlackBerryCriteria criteria = new BlackBerryCriteria();
                criteria.setMode( modeValue );
                provider = LocationProvider.getInstance( criteria );
                // Request location updates every 240 seconds; null means no provider matches.
                if ( provider != null ) {
                    provider.setLocationListener( this, 240, 240, 240 );
                }
            } catch ( LocationException e ) {
                e.printStackTrace();
            }
        }
    }

}
