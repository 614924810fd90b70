/*
 * Keeps one shared instance that stores per-inverter strings in a private preference file, under a
 * fixed prefix plus the serial number. The Context from the first getInstance call opens the file,
 * and later contexts are ignored. An unset value reads back as "".
 */
package com.lorriro.product.inverter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the router SSID and Wi-Fi password per inverter in the "lorriro" preference file.
 */
public class InverterPref {

    private SharedPreferences          mSharedPreferences;
    private SharedPreferences.Editor   mEditor;

    private static InverterPref inverterPref;

    public static final String WIFI_PASSWORD_KEY = "PASSWORD_KEY_INV_";
    public static final String SSID_KEY = "SSID_KEY_INV_";
    /**
     * This flag is held only in memory, never in preferences, so it starts false in each new
     * process.
     */
    private boolean inverterInWiFiMode;

    private InverterPref(Context context)
    {
        this.mSharedPreferences = context.getSharedPreferences("lorriro",
                Context.MODE_PRIVATE);
        mEditor = this.mSharedPreferences.edit();
    }

    private InverterPref() {

    }

    public static InverterPref getInstance(Context context)
    {
        if(inverterPref==null)
            inverterPref =  new InverterPref(context);

        return inverterPref;
    }



    public void setSSID(String serialNumber, String SSID)
    {
        // The key is the prefix plus the serial, so serial "A1" is stored under "SSID_KEY_INV_A1".
        // apply() returns at once and writes to disk in the background.
        mEditor.putString(SSID_KEY +serialNumber,SSID).apply();
    }

    public String getSSID(String serialNumber)
    {
        return mSharedPreferences.getString(SSID_KEY +serialNumber,"");
    }

    public void setWiFiPassword(String serialNumber, String pass)
    {
        mEditor.putString(WIFI_PASSWORD_KEY +serialNumber,pass).apply();
    }

    public String getWiFiPassword(String serialNumber)
    {
        return mSharedPreferences.getString(WIFI_PASSWORD_KEY + serialNumber,"");
    }

    public boolean isInverterInWiFiMode() {
        return inverterInWiFiMode;
    }

    public void setInverterInWiFiMode(boolean inverterInWiFiMode) {
        this.inverterInWiFiMode = inverterInWiFiMode;
    }
}
