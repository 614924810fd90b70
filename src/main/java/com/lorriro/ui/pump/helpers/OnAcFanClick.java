/*
 * Callback interface that hands one ACFanModel to implementers through setItem.
 */
package com.lorriro.ui.pump.helpers;

import com.lorriro.models.ACFanModel;

public interface OnAcFanClick {
	void setItem(ACFanModel fanmodel);
}
