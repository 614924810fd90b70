/*
 * Abstract base for device state snapshots: subclasses report their StateType and supply a deep
 * copy, while the base tracks whether the state is known.
 */
package com.lorriro.product.fan;

public abstract class DeviceState {

    public enum StateType {
        NONE,
        LIGHT,
        POWER,
        INTERNAL_TEMPERATURE
    }

    private boolean mStateKnown = false;

    public DeviceState() {

    }

    public DeviceState(DeviceState oldstate) {
        mStateKnown = oldstate.mStateKnown;
    }

    public abstract StateType getType();
    public abstract DeviceState deepCopy();

    public boolean isStateKnown() {
        return mStateKnown;
    }
    public void setStateKnown(boolean stateKnown) {
        mStateKnown = stateKnown;
    }
}
