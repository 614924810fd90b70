/*
 * Single callback handing an int repeat value and a command string to its implementer.
 */
package com.lorriro.ui.pump.helpers;

public interface AddScheduleCallback {

    public void addScheduleCallback(int cmdRepeat, String cmd);
}
