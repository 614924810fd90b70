// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Writes an axis label for a value on that axis. */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
