package com.lorriro.product.fan.entities;

import com.calterex.mesh.DataModelApi;
import com.calterex.mesh.LightModelApi;
import com.calterex.mesh.PowerModelApi;
import com.calterex.mesh.SensorModelApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An associated device: its UUID hash, the models it supports (two 64-bit masks, models 0-63 and
 * 64-127), how many group slots each model has, and the group id held in each slot (0 = empty).
 */
public class SingleDevice extends Device {

    private final int mUuidHash;
    private final long[] mModelSupport = new long[2];
    private final TreeMap<Integer, Integer> mNumGroups = new TreeMap<>();
    private final List<Integer> mGroupSlots = new ArrayList<>();

    public SingleDevice(int deviceId, String name, int uuidHash, long modelSupportLow, long modelSupportHigh) {
        super(deviceId, name);
        mUuidHash = uuidHash;
        mModelSupport[0] = modelSupportLow;
        mModelSupport[1] = modelSupportHigh;
    }

    public int getUuidHash() {
        return mUuidHash;
    }

    /**
     * index 0 sets the mask of models 0-63, index 1 that of models 64-127.
     */
    public void setModelSupport(long modelSupport, int index) {
        mModelSupport[index] = modelSupport;
    }

    public long getModelSupport(int index) {
        return mModelSupport[index];
    }

    public boolean isModelSupported(int modelNo) {
        return modelNo >= 0 && modelNo < 128 && ((mModelSupport[modelNo / 64] >>> (modelNo % 64)) & 1) != 0;
    }

    public ArrayList<String> getModelsLabelSupported() {
        ArrayList<String> labels = new ArrayList<>();
        if (isModelSupported(PowerModelApi.MODEL_NUMBER)) labels.add("Power");
        if (isModelSupported(LightModelApi.MODEL_NUMBER)) labels.add("Light");
        if (isModelSupported(SensorModelApi.MODEL_NUMBER)) labels.add("Sensor");
        if (isModelSupported(DataModelApi.MODEL_NUMBER)) labels.add("Data");
        return labels;
    }

    public void setNumSupportedGroups(int numGroups, int modelNo) {
        mNumGroups.put(modelNo, numGroups);
    }

    /**
     * 0 when not known.
     */
    public int getNumSupportedGroups(int modelNo) {
        Integer num = mNumGroups.get(modelNo);
        return num == null ? 0 : num;
    }

    public boolean isNumSupportedGroupsKnown(int modelNo) {
        return mNumGroups.containsKey(modelNo);
    }

    public Map<Integer, Integer> getNumGroupsKnown() {
        return mNumGroups;
    }

    /**
     * The fewest group slots of any supported model that has slots, so a group set on the device
     * fits every model. 0 when none is known.
     */
    public int getMinimumSupportedGroups() {
        int minimum = 0;
        for (Map.Entry<Integer, Integer> entry : mNumGroups.entrySet()) {
            if (isModelSupported(entry.getKey()) && entry.getValue() > 0 && (minimum == 0 || entry.getValue() < minimum)) {
                minimum = entry.getValue();
            }
        }
        return minimum;
    }

    /**
     * Throws IndexOutOfBoundsException for a slot the device does not have.
     */
    public void setGroupId(byte index, int groupId) {
        if (index < 0 || index >= getMinimumSupportedGroups()) {
            throw new IndexOutOfBoundsException("No group slot " + index);
        }
        while (mGroupSlots.size() <= index) {
            mGroupSlots.add(0);
        }
        mGroupSlots.set(index, groupId);
    }

    /**
     * A copy of the slots, one per supported group, 0 for an empty slot.
     */
    public List<Integer> getGroupMembershipValues() {
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < getMinimumSupportedGroups(); i++) {
            slots.add(i < mGroupSlots.size() ? mGroupSlots.get(i) : 0);
        }
        return slots;
    }

    /**
     * A copy of the group ids the device belongs to.
     */
    public List<Integer> getGroupMembership() {
        List<Integer> groups = new ArrayList<>();
        for (Integer groupId : getGroupMembershipValues()) {
            if (groupId != 0) {
                groups.add(groupId);
            }
        }
        return groups;
    }
}
