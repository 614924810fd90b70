/*
 * Stores each pump's Wi-Fi SSID and password in a private SharedPreferences file under a fixed
 * prefix plus the pump serial number, and keeps two mode flags in memory only. getInstance creates
 * one instance lazily and then reuses it, so the preferences file opened from the first Context
 * serves every later caller.
 */
package com.lorriro.product.pump;

import android.content.Context;
import android.content.SharedPreferences;

public class PumpPref {

    /**
     * Keys join prefix and serial directly, so serial "A1" gives "SSID_KEY_INV_A1".
     */
    public static final String SSID_KEY = "SSID_KEY_INV_";
    public static final String WIFI_PASSWORD_KEY = "PASSWORD_KEY_INV_";

    private static PumpPref pumpPref;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    private boolean pumpInBleMode;
    private boolean pumpInWiFiMode;

    private PumpPref() {

    }

    private PumpPref(Context context) {

        mSharedPreferences = context.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

    }

    /**
     * The null check is not synchronized. Once the instance exists, the Context passed in is
     * ignored.
     */
    public static PumpPref getInstance(Context context) {
        if (pumpPref == null) {
            pumpPref = new PumpPref(context);
        }
        return pumpPref;
    }

    public void setSSID(String pumpSerialNumber, String value) {
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // getSSID call made right after sees the new value.
        mEditor.putString(SSID_KEY + pumpSerialNumber, value).apply();
    }

    public String getSSID(String pumpSerialNumber) {
        // Returns the empty string when nothing was stored for that serial, so an unset value and
        // a stored empty one look the same to the caller.
        return mSharedPreferences.getString(SSID_KEY + pumpSerialNumber, "");
    }

    public void setWiFiPassword(String pumpSerialNumber, String value) {
        mEditor.putString(WIFI_PASSWORD_KEY + pumpSerialNumber, value).apply();
    }

    public String getWiFiPassword(String pumpSerialNumber) {
        return mSharedPreferences.getString(WIFI_PASSWORD_KEY + pumpSerialNumber, "");
    }

    /**
     * The mode flags are plain fields, not saved in preferences, so they read false again after
     * the process restarts.
     */
    public boolean isPumpInWiFiMode() {
        return pumpInWiFiMode;
    }

    public void setPumpInWiFiMode(boolean pumpInWiFiMode) {
        this.pumpInWiFiMode = pumpInWiFiMode;
    }

    public boolean isPumpInBleMode() {
        return pumpInBleMode;
    }

    public void setPumpInBleMode(boolean pumpInBleMode) {
        this.pumpInBleMode = pumpInBleMode;
    }

}
