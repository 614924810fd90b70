// Stand-in for the EspTouch SmartConfig library (not served here): only the members this app calls.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

/** One SmartConfig outcome: a device that joined (its BSSID and address), or a failure. */
public interface IEsptouchResult {

    /** Whether a device answered. */
    boolean isSuc();

    /** The device's BSSID as 12 lower-case hex digits without separators, e.g. "18fe34a1b2c3". */
    String getBssid();

    /** Whether the task was interrupted before it ended by itself. */
    boolean isCancelled();

    InetAddress getInetAddress();
}
