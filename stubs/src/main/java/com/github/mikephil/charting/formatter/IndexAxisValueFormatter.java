// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.util.Collection;

/**
 * Labels an axis value with the text at its whole part (0.5 and 0.9 both give the first text), so
 * centred labels name the group they sit under; values outside the texts get no label.
 */
public class IndexAxisValueFormatter implements IAxisValueFormatter {

    private final String[] mValues;

    public IndexAxisValueFormatter(Collection<String> values) {
        mValues = values.toArray(new String[0]);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int index = (int) value;
        if (value < 0 || index >= mValues.length) {
            return "";
        }
        return mValues[index];
    }
}
