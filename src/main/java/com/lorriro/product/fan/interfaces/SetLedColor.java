/*
 * A single no-argument callback asking the implementer to apply a light colour.
 */
package com.lorriro.product.fan.interfaces;

public interface SetLedColor {
    void setLightColor();
}
