/*
 * Pairs a Device with a flag telling whether it is added; the getters and setters simply read and
 * write the two public fields.
 */
package com.lorriro.product.fan;

import com.lorriro.product.fan.entities.Device;

public class Appliances {

    public Device device;
    public boolean isAdded;

    public Appliances(Device device,boolean isAdded)
    {
        this.device = device;
        this.isAdded = isAdded;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean added) {
        isAdded = added;
    }
}
