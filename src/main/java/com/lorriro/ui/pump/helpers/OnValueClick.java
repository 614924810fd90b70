/*
 * Callback interface that hands one String to implementers through setItem.
 */
package com.lorriro.ui.pump.helpers;

public interface OnValueClick {

	public void setItem(String text);
}
