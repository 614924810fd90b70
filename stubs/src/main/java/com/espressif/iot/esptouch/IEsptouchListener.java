// Stand-in for the EspTouch SmartConfig library (not served here): only the members this app calls.
package com.espressif.iot.esptouch;

/** Told of each device as soon as it answers, on the task's thread. */
public interface IEsptouchListener {

    void onEsptouchResultAdded(IEsptouchResult result);
}
