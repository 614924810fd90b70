/*
 * Process-wide mutable intensity and RGB values, each starting at 255.
 */
package com.lorriro.product.fan.utils;

public class LorriRoLiminationMembers {
    public static int currentIntensity = 255;
    public static int currentR = 255;
    public static int currentG = 255;
    public static int currentB = 255;
}
