/*
 * Callback interface that hands one ACManufacture to implementers through setItem.
 */
package com.lorriro.ui.pump.helpers;

import com.lorriro.models.ac.ACManufacture;

public interface OnManufactureClick {
	void setItem(ACManufacture acManufacture);
}
