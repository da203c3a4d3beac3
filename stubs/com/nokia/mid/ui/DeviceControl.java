/* Stand-in for the Nokia backlight API, which no registry serves: see README.md.
 * It prints each call. */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
        System.out.println("lights " + num + " " + level);
    }
}
