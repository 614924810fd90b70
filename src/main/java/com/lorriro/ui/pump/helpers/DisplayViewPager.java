/*
 * Single-method callback whose implementers receive onDisplay with no arguments.
 */
package com.lorriro.ui.pump.helpers;

public interface DisplayViewPager {
	public void onDisplay();
}
