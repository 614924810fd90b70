/*
 * Restricts a TimePickerDialog to quarter-hour minutes. Once the dialog is attached to a window,
 * it finds the platform's internal minute NumberPicker through reflection and shrinks it to
 * indexes 0 to 3, shown as 00, 15, 30 and 45. It converts between slot index and minutes in
 * updateTime and when OK is pressed. mTimePicker is set only in onAttachedToWindow, so updateTime
 * and onClick rely on the dialog having been shown first.
 */
package com.lorriro.ui.pump.helpers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CustomTimePickerDialog extends TimePickerDialog {

    private final OnTimeSetListener mTimeSetListener;
    private static final int TIME_PICKER_INTERVAL = 15;
    private TimePicker mTimePicker;

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24HourView, boolean repeatTask) {
        // Passes a null listener to the superclass, so only this class's onClick reports the time;
        // when repeatTask is false the initial minute is moved 15 ahead, so 10 becomes 25.
        super(context, THEME_HOLO_DARK, null, hour, repeatTask ? minute : minute + TIME_PICKER_INTERVAL, is24HourView);
        mTimeSetListener = listener;
    }

    @Override
    public void updateTime(int hours, int mins) {

        mTimePicker.setCurrentHour(hours);
        // Takes minutes and stores the slot index, so 45 becomes 3; a minute that is not a
        // multiple of 15 rounds down.
        mTimePicker.setCurrentMinute(mins/ TIME_PICKER_INTERVAL);
    }

    @Override
    public void onClick(DialogInterface dialog, int action) {
        if (action == BUTTON_NEGATIVE) {
            cancel();
        } else if (action == BUTTON_POSITIVE) {
            if (mTimeSetListener != null && Build.VERSION.SDK_INT >= 23) {
                // Turns the slot back into minutes, so slot 2 gives 30; below API 23 nothing is
                // reported.
                mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getHour(), mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            Class<?> mclass = Class.forName("com.android.internal.R$id");
            Field timePickerField = mclass.getField("timePicker");
            mTimePicker = findViewById(timePickerField.getInt(null));
            Field minuteField = mclass.getField("minute");

            NumberPicker minutePicker = (NumberPicker) mTimePicker
                    .findViewById(minuteField.getInt(null));

            // If the picker still has its full minute range, the value is converted to a slot;
            // otherwise it is already one. The value is read before the range shrinks, because
            // setMaxValue would clamp it.
            int minuteIndex = minutePicker.getMaxValue() > (60 / TIME_PICKER_INTERVAL) - 1
                    ? minutePicker.getValue() / TIME_PICKER_INTERVAL : minutePicker.getValue();
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            List<String> displayedValues = new ArrayList<String>();
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }

            // Set after the range has shrunk to four entries, because NumberPicker checks the
            // displayed array against the current range.
            minutePicker.setDisplayedValues(displayedValues
                    .toArray(new String[displayedValues.size()]));
            minutePicker.setValue(minuteIndex);


        } catch (Exception e) {
            // Any reflection failure is only logged, and the picker keeps its default minute
            // values.
            e.printStackTrace();
        }
    }
}
