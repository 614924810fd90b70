package com.lorriro.product.fan;

import com.calterex.mesh.DataModelApi;

import java.nio.charset.StandardCharsets;

/**
 * Asks a fan for its device information. The fan answers over the mesh data model with a
 * stream: numbered segments (message 214), then a flush (message 216).
 */
public class DeviceInfoProtocol {

    /**
     * Data block that asks for the information.
     */
    static final byte[] DEVICE_INFO_REQUEST = "DI".getBytes(StandardCharsets.US_ASCII);

    public static void requestDeviceInfo(int deviceId) {
        DataModelApi.sendData(deviceId, DEVICE_INFO_REQUEST, false);
    }
}
