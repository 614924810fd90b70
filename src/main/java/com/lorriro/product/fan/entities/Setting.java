/*
 * Holds one network's stored settings; the id stays UKNOWN_ID (-1) until setId assigns it, and the
 * indexes start at 0.
 */
package com.lorriro.product.fan.entities;

/**
 * Settings of one mesh network: its key (passphrase), whether devices need authorisation, and the
 * last device id and group id handed out.
 */
public class Setting {

    public static final int UKNOWN_ID = -1;

    private int mId = UKNOWN_ID;
    private String mNetworkKey;
    private boolean mAuthRequired;
    private int mLastDeviceIndex;
    private int mLastGroupIndex;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getNetworkKey() {
        return mNetworkKey;
    }

    public void setNetworkKey(String networkKey) {
        mNetworkKey = networkKey;
    }

    public boolean isAuthRequired() {
        return mAuthRequired;
    }

    public void setAuthRequired(boolean authRequired) {
        mAuthRequired = authRequired;
    }

    public int getLastDeviceIndex() {
        return mLastDeviceIndex;
    }

    public void setLastDeviceIndex(int lastDeviceIndex) {
        mLastDeviceIndex = lastDeviceIndex;
    }

    public int getLastGroupIndex() {
        return mLastGroupIndex;
    }

    public void setLastGroupIndex(int lastGroupIndex) {
        mLastGroupIndex = lastGroupIndex;
    }

    /**
     * Worked out from the stored value without changing it. For example, last 3 gives 4, and a
     * second call returns 4 again until setLastGroupIndex stores the new value.
     */
    public int getNextGroupIndex() {
        return mLastGroupIndex + 1;
    }
}
