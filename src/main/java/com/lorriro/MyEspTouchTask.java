/*
 * Runs ESP-Touch SmartConfig through one EsptouchTask that it builds from the caller's SSID,
 * BSSID, password, context and task parameter, and passes every IEsptouchTask call straight to
 * that task. Nothing else is kept here, so the results, the listener and the broadcast mode all
 * live in the inner task.
 */
package com.lorriro;

import android.content.Context;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.task.IEsptouchTaskParameter;

import java.util.List;

/**
 * SmartConfig task that runs with the caller's own timing parameters (the Wi-Fi settings screens
 * lengthen the UDP wait); the work is done by EsptouchTask.
 */
public class MyEspTouchTask implements IEsptouchTask {

    private final IEsptouchTask mTask;

    public MyEspTouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context,
                          IEsptouchTaskParameter parameter) {
        // This class neither copies nor checks the byte arrays or the parameter; they are handed
        // to EsptouchTask as given.
        mTask = new EsptouchTask(apSsid, apBssid, apPassword, context, parameter);
    }

    @Override
    public void interrupt() {
        mTask.interrupt();
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        // Returns the inner task's list as it is, with whatever handling EsptouchTask gives
        // expectTaskResultCount.
        return mTask.executeForResults(expectTaskResultCount);
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        mTask.setEsptouchListener(listener);
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        mTask.setPackageBroadcast(broadcast);
    }
}
