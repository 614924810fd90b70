/*
 * Receives clicks carrying operation, product type and version code, as well as plain item clicks.
 */
package com.lorriro.product.fan.interfaces;

public interface ClickCallback {
    void onClick(int operation, int productType, int versionCode);
    void onItemClick();
}
