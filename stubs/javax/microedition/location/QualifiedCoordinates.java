/* Stand-in for the JSR-179 location API, which no registry serves: see README.md. */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    /**
     * Takes no altitude or accuracies, unlike the five-argument JSR-179 constructor.
     */
    public QualifiedCoordinates(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
