/* Stand-in for the JSR-179 location API, which no registry serves: see README.md. */
package javax.microedition.location;

public class LocationException extends Exception {
}
