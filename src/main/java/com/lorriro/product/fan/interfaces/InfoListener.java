/*
 * Callbacks for device details delivered as raw byte arrays, current and available firmware
 * versions with whether they came from a server, and a configuration flag.
 */
package com.lorriro.product.fan.interfaces;

public interface InfoListener {
    void onDeviceInfoReceived(byte[] deviceName, byte[] serialNumber, byte[] firmware, int nDeviceType, boolean bConfigured);
    void onFirmwareVersion(int currentVersion, int availableVersion, int productId, boolean isFromServer);
    void onDeviceConfigReceived(boolean isFmRequired);
}
