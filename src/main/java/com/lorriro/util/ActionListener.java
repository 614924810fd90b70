/*
 * Callback with one method, onAction, taking and returning nothing.
 */
package com.lorriro.util;

public interface ActionListener {
    void onAction();
}
