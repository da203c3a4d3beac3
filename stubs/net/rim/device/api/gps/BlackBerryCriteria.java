/* Stand-in for the BlackBerry GPS criteria, which no registry serves: see README.md.
 * It keeps and prints the mode it is given, so a run can show it. */
package net.rim.device.api.gps;

import javax.microedition.location.Criteria;

public class BlackBerryCriteria extends Criteria {
    public static int lastMode = -1;

    public void setMode(int mode) {
        lastMode = mode;
        System.out.println("BlackBerry GPS mode " + mode);
    }
}
