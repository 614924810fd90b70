/*
 * Single callback with no arguments and no result, run when invoked.
 */
package com.lorriro.ui.pump.helpers;

public interface AlertCallback {

    public void callback();
}
