// Stand-in for the Nokia UI API's DeviceControl: the phone's vibra is a device that is not
// rebuilt here, so starting it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
