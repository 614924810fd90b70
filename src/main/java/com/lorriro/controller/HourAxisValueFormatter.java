package com.lorriro.controller;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * X axis formatter for a live chart. Points are plotted at the seconds passed since the reference
 * time (a float can't hold epoch milliseconds exactly), and each label turns that offset back into
 * the wall-clock time "HH:mm:ss".
 */
public class HourAxisValueFormatter implements IAxisValueFormatter {

    private final long referenceTimestamp;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private final Date date = new Date();

    public HourAxisValueFormatter(long referenceTimestamp) {
        this.referenceTimestamp = referenceTimestamp;
    }

    /** The x value for a point taken now: whole seconds since the reference time. */
    public long getConverted() {
        return (System.currentTimeMillis() - referenceTimestamp) / 1000;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        date.setTime(referenceTimestamp + (long) value * 1000);
        return dateFormat.format(date);
    }
}
