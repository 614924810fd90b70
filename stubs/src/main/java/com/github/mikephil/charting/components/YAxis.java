// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.components;

/** A vertical axis, on the left or right of the data; room is left above the highest value. */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mAxisDependency;
    /** Room above the highest value, in percent of the range. */
    private float mSpaceTop = 10f;
    /** Room below the lowest value, in percent of the range. */
    private float mSpaceBottom = 10f;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        float range = Math.abs(dataMax - dataMin);
        if (range == 0f) {
            range = Math.max(1f, Math.abs(dataMax));
        }
        super.calculate(dataMin - range / 100f * mSpaceBottom, dataMax + range / 100f * mSpaceTop);
    }
}
