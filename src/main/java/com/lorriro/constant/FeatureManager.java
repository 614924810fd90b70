/*
 * Compile-time feature switches. Each static final boolean is inlined into callers and lets the
 * compiler drop disabled branches, so flipping one needs a full rebuild.
 */
package com.lorriro.constant;

/**
 * Controls the features enabled
 */
public class FeatureManager {

    public static final boolean SMART_PLUG_ENABLED = true;
    public static final boolean IN_APP_RATING = false;
    public static final boolean CRASH_REPORTING = false;
    public static final boolean PEBBLE_GEOFENCE = false;
    public static final boolean CALCULATOR = true;
    public static final boolean BLDC_ANALYTICS= true;

    public static final boolean MULTI_COUNTRY_SUPPORT = true;
}
