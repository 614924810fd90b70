/*
 * Callback for a tapped row, given the item as Object and its position.
 */
package com.lorriro.ui.inverter;

public interface IAdapterItemClick {
void onItemSelected(Object o, int pos);
}
