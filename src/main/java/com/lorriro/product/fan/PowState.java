/*
 * Holds one device's PowerModelApi.PowerState, starting at OFF, and reports its type as POWER; the
 * copy constructor also copies the DeviceState part through super(other).
 */
package com.lorriro.product.fan;

import com.calterex.mesh.PowerModelApi;

/**
 * Power state of a device, as used with {@link PowerModelApi}.
 */
public class PowState extends DeviceState
{
    PowerModelApi.PowerState mPowerState;

    public PowState()
    {
        super();
        mPowerState = PowerModelApi.PowerState.OFF;
    }

    public PowState(PowState other)
    {
        super(other);
        this.mPowerState = other.mPowerState;
    }

    @Override
    public DeviceState deepCopy()
    {
        // Copying the enum reference is enough, since enum values are shared constants.
        PowState state = new PowState(this);
        state.mPowerState = this.mPowerState;
        return state;
    }

    @Override
    public StateType getType() { return StateType.POWER; }

    public PowerModelApi.PowerState getPowerState() { return mPowerState; }
    public void setPowerState(PowerModelApi.PowerState state)   { mPowerState = state; }

}
