package com.lorriro.view;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Writes the given text on top of each bar instead of the bar's height. The text is picked by the
 * whole part of the entry's x, so bars at 0, 1, 2 (or moved inside their group by groupBars, e.g.
 * to 0.37, 1.37) show labels[0], labels[1], labels[2]. A bar without a text shows its height.
 */
public class TopValueFormatter implements IValueFormatter {

    private final String[] labels;

    public TopValueFormatter(String[] labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        int index = (int) entry.getX();
        if (labels != null && entry.getX() >= 0 && index < labels.length && labels[index] != null) {
            return labels[index];
        }
        return String.valueOf((int) value);
    }
}
