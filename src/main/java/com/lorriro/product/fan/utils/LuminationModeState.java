/*
 * Lazily created holder for lighting settings: manual flag, mood mode, standard position,
 * intensity, rhythm progress and RGB levels. The setters store any int unchecked, so keeping
 * values in range, such as 0 to 255 for colours, is left to callers. clearObject drops the
 * instance, so the next getInstance returns one with the defaults below.
 */
package com.lorriro.product.fan.utils;

public class LuminationModeState {
    private boolean manualMode;
    private int moodsMode;
    /**
     * Starts at -1, unlike moodsMode and rhythmProgress, which start at 0.
     */
    private int standardPosition = -1;
    /**
     * Intensity and the three colour levels start at 255, the largest unsigned byte value.
     */
    private int lightIntensity = 255;
    private int rhythmProgress;
    private int r = 255;
    private int g = 255;
    private int b = 255;

    private static LuminationModeState luminationModeState;

    private LuminationModeState() {
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getG() {
        return g;
    }

    public void setG(int g) {
        this.g = g;
    }

    public int getB() {
        return b;
    }

    public void setB(int b) {
        this.b = b;
    }

    public int getRhythmProgress() {
        return rhythmProgress;
    }

    public void setRhythmProgress(int rhythmProgress) {
        this.rhythmProgress = rhythmProgress;
    }

    public static LuminationModeState getInstance() {
        if (luminationModeState == null) {
            luminationModeState = new LuminationModeState();
        }
        return luminationModeState;
    }

    public static void clearObject() {
        // References already obtained from getInstance still point to the old object; only later
        // calls get a fresh one.
        luminationModeState = null;
    }

    public boolean isManualMode() {
        return manualMode;
    }

    public void setManualMode(boolean manualMode) {
        this.manualMode = manualMode;
    }

    public int getMoodsMode() {
        return moodsMode;
    }

    public void setMoodsMode(int moodsMode) {
        this.moodsMode = moodsMode;
    }

    public int getStandardPosition() {
        return standardPosition;
    }

    public void setStandardPosition(int standardPosition) {
        this.standardPosition = standardPosition;
    }

    public int getLightIntensity() {
        return lightIntensity;
    }

    public void setLightIntensity(int lightIntensity) {
        this.lightIntensity = lightIntensity;
    }
}
