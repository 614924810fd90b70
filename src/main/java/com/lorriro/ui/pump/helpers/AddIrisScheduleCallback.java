/*
 * Single callback with no arguments and no result, for plain notification.
 */
package com.lorriro.ui.pump.helpers;

public interface AddIrisScheduleCallback {

    public void addScheduleCallback();
}
