package com.lorriro.product.fan.entities;

import com.lorriro.product.fan.DeviceState;
import com.lorriro.product.fan.LightState;
import com.lorriro.product.fan.PowState;

import java.util.EnumMap;

/**
 * A device or group of the mesh, known by its id. Every device starts with an unknown light and
 * power state.
 */
public class Device {

    private final int mDeviceId;
    private String mName;
    private final EnumMap<DeviceState.StateType, DeviceState> mStates = new EnumMap<>(DeviceState.StateType.class);

    public Device(int deviceId, String name) {
        mDeviceId = deviceId;
        mName = name;
        setState(new LightState());
        setState(new PowState());
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public DeviceState getState(DeviceState.StateType type) {
        return mStates.get(type);
    }

    public void setState(DeviceState state) {
        mStates.put(state.getType(), state);
    }
}
