/*
 * Reports whether removing the device with the given id succeeded.
 */
package com.lorriro.product.fan.interfaces;

public interface RemovedListener {
    void onDeviceRemoved(int deviceId, boolean isSuccess);
}
