/*
 * Joins the phone to a named Wi-Fi network and reports the outcome as a WiFiStatus, with small
 * helpers to check, enable, disconnect from or forget the current network. connectWiFi drives the
 * flow. It looks for the SSID in the last scan results and returns early if the device is already
 * on that network. It then reads the security type from the same scan results, builds a
 * WifiConfiguration for that type and asks WifiManager to join. Each helper fetches its own
 * WifiManager from the context, and no state is kept between calls.
 */
package com.lorriro.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.lorriro.constant.WiFiStatus;

import java.util.List;

public class WiFiController {

    private static final String TAG = "WiFiConnector";
    private static final String WPA = "WPA";
    private static final String WEP = "WEP";
    private static final String OPEN = "Open";

    public static boolean isWiFiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Only switches Wi-Fi on when it is off, and returns without waiting for the radio to come up.
     */
    public static void enableWiFi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Removes the saved configuration of the currently connected network by its ID, then drops the
     * connection; nothing happens while Wi-Fi is off.
     */
    public static void forgetAndDisconnectWiFi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            wifiManager.removeNetwork(wifiInfo.getNetworkId());
            wifiManager.disconnect();
        }
    }

    public static void disconnectWiFi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            wifiManager.disconnect();
        }
    }

    /**
     * CONNECTION_REQUESTED means only that the join request was handed to WifiManager, not that
     * the link is up. Any exception, for example one thrown for a null context, becomes
     * CONNECTION_ERROR instead of reaching the caller.
     */
    public static WiFiStatus connectWiFi(Context context, String networkSSID, String networkPass) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (scanWifi(wifiManager, networkSSID)) {

                if (getCurrentSSID(context) != null) {
                    // The reported SSID is wrapped in double quotes, so the plain name is quoted
                    // before comparing: "Home" matches "\"Home\"".
                    if (getCurrentSSID(context).equals("\"" + networkSSID + "\"")) {
                        return WiFiStatus.ALREADY_CONNECTED;
                    }
                }

                String checkSecurity = checkSecurity(wifiManager, networkSSID);
                if (checkSecurity == null) {
                    return WiFiStatus.UNABLE_TO_FIND_SECURITY_TYPE;
                }

                if (checkSecurity.equals(WPA)) {
                    // From Android M on, WPAM is used instead; it saves the configuration and does
                    // not disable other saved networks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        WPAM(networkSSID, networkPass, wifiManager);
                    } else {
                        WPA(networkSSID, networkPass, wifiManager);
                    }
                } else if (checkSecurity.equals(WEP)) {
                    WEP(networkSSID, networkPass);
                } else {
                    OPEN(wifiManager, networkSSID);
                }
                return WiFiStatus.CONNECTION_REQUESTED;
            } else {
                return WiFiStatus.SSID_NOT_FOUND;
            }
        } catch (Exception e) {
            return WiFiStatus.CONNECTION_ERROR;
        }
    }

    /**
     * Reads only the results of the last scan the system performed and starts no new scan, so a
     * network that came into range since then is not found. Entries with a null SSID are skipped,
     * and the loop stops at the first exact, case-sensitive match.
     */
    private static boolean scanWifi(WifiManager manager, String networkSSID) {
        boolean ssidFound = false;
        List<ScanResult> results = manager.getScanResults();
        for (ScanResult result : results) {
            if (result.SSID != null) {
                if (result.SSID.equals(networkSSID)) {
                    ssidFound = true;
                    break;
                }
            }
        }
        return ssidFound;
    }

    /**
     * Returns the SSID only when the active network is Wi-Fi and connected. It returns null when
     * there is no active network, when the active network is mobile data, or when the SSID is
     * empty. The value keeps the quotes that WifiInfo adds.
     */
    public static String getCurrentSSID(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) { //NetworkInfo exists
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) { //Wifi Type is being returned
                if (networkInfo.isConnected()) { //Wifi is connected
                    final WifiInfo connection = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                        if (connection != null && !TextUtils.isEmpty(connection.getSSID())) {
                            return connection.getSSID();
                        }
                }
            }
        }
        return null;
    }

    /**
     * Allows TKIP and CCMP ciphers with WPA-PSK over RSN. disconnect followed by
     * enableNetwork(netID, true) disables the other saved networks, so the device attempts this
     * one.
     */
    private static void WPA(String networkSSID, String networkPass, WifiManager wm) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + networkSSID + "\"";
        wifiConfig.preSharedKey = "\"" + networkPass + "\"";
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        int netID = wm.addNetwork(wifiConfig);
        wm.disconnect();
        wm.enableNetwork(netID, true);
        wm.reconnect();
    }

    private static void WEP(String networkSSID, String networkPass) {

    }

    private static void WPAM(String networkSSID, String networkPass, WifiManager wm) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + networkSSID + "\"";
        wifiConfig.preSharedKey = "\"" + networkPass + "\"";
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        // addNetwork returns -1 when the configuration is rejected, so only a valid ID is enabled.
        // disableOthers is false, so other saved networks stay usable before reconnect.
        int netID = wm.addNetwork(wifiConfig);
        wm.saveConfiguration();
        if (netID != -1) {
            wm.enableNetwork(netID, false);
        }
        wm.reconnect();
    }

    /**
     * Marks the network as hidden and sets no key management, so the join uses no password.
     */
    private static void OPEN(WifiManager wm, String networkSSID) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + networkSSID + "\"";
        wifiConfig.hiddenSSID = true;
        wifiConfig.priority = 12245933;
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int netID = wm.addNetwork(wifiConfig);

        wm.disconnect();
        wm.enableNetwork(netID, true);
        wm.reconnect();
    }

    /**
     * Returns the type of the first scan entry whose SSID matches. WPA is tested before WEP, so
     * capabilities such as "[WPA2-PSK-CCMP][ESS]" give WPA, and a string with neither, such as
     * "[ESS]", gives OPEN. When no entry matches it returns null, which connectWiFi reports as
     * UNABLE_TO_FIND_SECURITY_TYPE.
     */
    private static String checkSecurity(WifiManager wifiManager, String networkSSID) {
        List<ScanResult> results = wifiManager.getScanResults();

        for (ScanResult result : results) {
            if (networkSSID.equals(result.SSID)) {
                String capabilities = result.capabilities;
                if (capabilities.contains(WPA)) {
                    return WPA;
                } else if (capabilities.contains(WEP)) {
                    return WEP;
                } else {
                    return OPEN;
                }
            }
        }
        return null;
    }
}
