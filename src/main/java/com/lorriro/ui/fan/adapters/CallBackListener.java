/*
 * Carries a success flag back to the code that requested an operation.
 */
package com.lorriro.ui.fan.adapters;

public interface CallBackListener {
    void isSuccess(boolean success);
}
