// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.components;

/** The horizontal axis. Its labels are drawn under the data. */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
