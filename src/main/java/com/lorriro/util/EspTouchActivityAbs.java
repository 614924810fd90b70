package com.lorriro.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.lorriro.BaseActivity;
import com.lorriro.R;

import java.net.InetAddress;

/**
 * Base of the screens that hand the home Wi-Fi to a device by EspTouch (SmartConfig). The Wi-Fi,
 * database and helper members come from BaseActivity; this adds the state checks the screens run
 * before a SmartConfig task, whose outcome is a StateResult.
 */
public abstract class EspTouchActivityAbs extends BaseActivity {

    /**
     * The EspTouch protocol version this screen uses, for display; null when not shown.
     */
    protected abstract String getEspTouchVersion();

    /**
     * Reading the connected network's SSID and BSSID needs the fine location permission from
     * Android 6 on; without it permissionGranted stays false and message says why.
     */
    protected StateResult checkPermission() {
        StateResult result = new StateResult();
        result.permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!result.permissionGranted) {
            result.message = getString(R.string.esptouch1_location_permission_message);
        }
        return result;
    }

    /**
     * What the checks found: whether they passed and, once the phone is on Wi-Fi, the network to
     * hand to the device.
     */
    public static class StateResult {
        public CharSequence message = null;

        public boolean permissionGranted = false;

        public boolean locationRequirement = false;

        public boolean wifiConnected = false;
        public boolean is5G = false;
        public InetAddress address = null;
        public String ssid = null;
        public byte[] ssidBytes = null;
        public String bssid = null;
    }
}
