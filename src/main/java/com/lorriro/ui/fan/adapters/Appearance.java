package com.lorriro.ui.fan.adapters;

/**
 * Appearance a fan advertises before association: its appearance bytes and short name.
 */
public class Appearance {

    private final byte[] mAppearance;
    private final String mShortName;

    public Appearance(byte[] appearance, String shortName) {
        mAppearance = appearance;
        mShortName = shortName;
    }

    public byte[] getAppearance() {
        return mAppearance;
    }

    public String getShortName() {
        return mShortName;
    }
}
