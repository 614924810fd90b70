/*
 * Single callback that receives one boolean and returns a boolean to its caller.
 */
package com.lorriro.ui.pump.helpers;

public interface BLReadSuccess {

    public boolean onBLEReadSuccess(boolean bleData);
}
