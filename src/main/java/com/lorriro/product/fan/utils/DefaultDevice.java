/*
 * Holds one shared BluetoothDevice in a lazily created holder; clearDevice nulls both the device
 * and the holder, so the next getInstance call builds a fresh, empty one.
 */
package com.lorriro.product.fan.utils;

import android.bluetooth.BluetoothDevice;

public class DefaultDevice {

    private static DefaultDevice defaultDevice;
    BluetoothDevice mDevice = null;


    public static DefaultDevice getInstance() {
        if (defaultDevice == null) {
            defaultDevice = new DefaultDevice();
        }
        return defaultDevice;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public void clearDevice() {
        mDevice = null;
        defaultDevice = null;
    }
}
