/* Stand-in for the JSR-179 location API, which no registry serves: see README.md. */
package javax.microedition.location;

public class Coordinates {
    private final double latitude;
    private final double longitude;

    /**
     * No range check here, unlike JSR-179, which throws IllegalArgumentException.
     */
    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
