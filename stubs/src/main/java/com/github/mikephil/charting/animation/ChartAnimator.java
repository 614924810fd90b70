// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.animation;

/**
 * Animation phases that renderers scale drawn values by. The stand-in charts do not animate, so
 * both phases stay at 1 (the whole value is drawn).
 */
public class ChartAnimator {

    private float mPhaseX = 1f;
    private float mPhaseY = 1f;

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
