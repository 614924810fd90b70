/*
 * Lazily created holder for fan settings: intelligent mode, breeze level, speed and timer.
 * clearObject resets every field except fan speed, while cleanObject discards the instance
 * entirely.
 */
package com.lorriro.product.fan.utils;

import android.util.Log;

public class WindModeState {
    /**
     * These fields are package-private, so classes in the same package can read or write them
     * without the setters.
     */
    boolean intelligentMode;
    int breezeLevel = 0;
    int fanSpeed;
    int timerValue;
    private static WindModeState windModeState;


    private WindModeState() {
    }

    public static WindModeState getInstance() {
        if (windModeState == null) {
            windModeState = new WindModeState();
        }
        return windModeState;
    }

    public static void clearObject() {
        Log.e("clearObject ", "clearObject " + windModeState);
        // Speed is read before the reference is nulled, because getInstance afterwards builds a
        // default object. If speed was 3, the new instance has speed 3, breeze 0, timer 0 and
        // intelligent mode off. If no instance existed, this call creates one first.
        int fanSpeed = getInstance().getFanSpeed();
        windModeState = null;
        windModeState = getInstance();
        windModeState.setFanSpeed(fanSpeed);
    }

    public static void cleanObject() {
        windModeState = null;
    }

    public int getTimerValue() {
        return timerValue;
    }

    public void setTimerValue(int timerValue) {
        this.timerValue = timerValue;
    }

    public int getFanSpeed() {
        return fanSpeed;
    }

    public void setFanSpeed(int fanSpeed) {
        this.fanSpeed = fanSpeed;
    }

    public int getBreezeLevel() {
        return breezeLevel;
    }

    public void setBreezeLevel(int breezeLevel) {
        this.breezeLevel = breezeLevel;
    }

    public boolean isIntelligentMode() {
        return intelligentMode;
    }

    public void setIntelligentMode(boolean intelligentMode) {
        this.intelligentMode = intelligentMode;
    }
}
