/*
 * Receives typed raw data payloads, group-data notices by type, and a UI timeout.
 */
package com.lorriro.product.fan.interfaces;

public interface DataListener {
    void dataReceived(int dataType, byte[] data);
    void dataGroupReceived(int dataType);
    void UITimeout();
}
