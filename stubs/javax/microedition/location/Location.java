/* Stand-in for the JSR-179 location API, which no registry serves: see README.md. */
package javax.microedition.location;

/** A fix: valid when it has coordinates. */
public class Location {
    private final QualifiedCoordinates coordinates;

    Location(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }
}
