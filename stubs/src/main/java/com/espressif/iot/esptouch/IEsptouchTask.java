// Stand-in for the EspTouch SmartConfig library (not served here): only the members this app calls.
package com.espressif.iot.esptouch;

import java.util.List;

/** A SmartConfig run that hands the Wi-Fi credentials to devices and collects their answers. */
public interface IEsptouchTask {

    /** Stops a running task; executeForResults then returns. */
    void interrupt();

    /**
     * Sends until expectTaskResultCount devices have answered (all that answer in time when it
     * is 0 or less) or the wait ends. Blocks, so it must not run on the main thread. The list
     * holds the devices found, or one unsuccessful result when none answered.
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void setEsptouchListener(IEsptouchListener listener);

    /** true: send to the broadcast address; false: the default target (see EsptouchTask). */
    void setPackageBroadcast(boolean broadcast);
}
