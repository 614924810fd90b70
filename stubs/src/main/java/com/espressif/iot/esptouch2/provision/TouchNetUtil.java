// Stand-in for the EspTouch v2 library (not served here): only the members this app calls.
package com.espressif.iot.esptouch2.provision;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;

/** Wi-Fi connection facts for SmartConfig. */
public class TouchNetUtil {

    private TouchNetUtil() {
    }

    /** Whether the phone is joined to a Wi-Fi network. */
    public static boolean isWifiConnected(WifiManager wifiManager) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getNetworkId() != -1 && info.getSSID() != null
                && !WifiManager.UNKNOWN_SSID.equals(info.getSSID());
    }

    /** The network name without the quotes WifiInfo puts around it. */
    public static String getSsidString(WifiInfo info) {
        String ssid = info.getSSID();
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The network name's raw bytes where the platform gives them, else the given bytes. */
    public static byte[] getRawSsidBytesOrElse(WifiInfo info, byte[] orElse) {
        try {
            Method getWifiSsid = WifiInfo.class.getMethod("getWifiSsid");
            Object wifiSsid = getWifiSsid.invoke(info);
            if (wifiSsid != null) {
                for (String name : new String[]{"getBytes", "getOctets"}) {
                    try {
                        Object bytes = wifiSsid.getClass().getMethod(name).invoke(wifiSsid);
                        if (bytes instanceof byte[] && ((byte[]) bytes).length > 0) {
                            return (byte[]) bytes;
                        }
                    } catch (NoSuchMethodException ignored) {
                        // try the next name
                    }
                }
            }
        } catch (ReflectiveOperationException ignored) {
            // not available: fall back
        }
        return orElse;
    }

    /** Whether the frequency (MHz) is in the 5 GHz band. */
    public static boolean is5G(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }

    /** WifiInfo's int address (lowest byte first) as an address. */
    public static InetAddress getAddress(int ipAddress) {
        byte[] bytes = {(byte) ipAddress, (byte) (ipAddress >> 8), (byte) (ipAddress >> 16), (byte) (ipAddress >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** The first IPv4 address of an interface that is up and not loopback, or null. */
    public static InetAddress getIPv4Address() {
        return firstAddress(Inet4Address.class);
    }

    /** The first IPv6 address of an interface that is up and not loopback, or null. */
    public static InetAddress getIPv6Address() {
        return firstAddress(Inet6Address.class);
    }

    private static InetAddress firstAddress(Class<? extends InetAddress> type) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            for (NetworkInterface nif : Collections.list(interfaces)) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (type.isInstance(address)) {
                        return address;
                    }
                }
            }
        } catch (SocketException ignored) {
            // no interfaces to read
        }
        return null;
    }
}
