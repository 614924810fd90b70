/*
 * Single-method callback that hands an int value to its implementer.
 */
package com.lorriro.ui.fan.views;

public interface GaugeValueClick {
	void onValueClick(int _value);
}
