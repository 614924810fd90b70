/*
 * Callback with one method, onSuccess, taking and returning nothing.
 */
package com.lorriro.util;

public interface LocationFeatureListener {
    void onSuccess();
}
