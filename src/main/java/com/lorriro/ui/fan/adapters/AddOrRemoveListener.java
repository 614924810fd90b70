/*
 * Requests a device's group membership change and reports the outcome back.
 */
package com.lorriro.ui.fan.adapters;

import com.lorriro.product.fan.entities.Device;

public interface AddOrRemoveListener {
    void onDeviceUpdate(Device device, boolean isAddedToGroup, CallBackListener listener);
}
