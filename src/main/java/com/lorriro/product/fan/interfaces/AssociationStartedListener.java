/*
 * A single callback signalling that an association has begun, with no data.
 */
package com.lorriro.product.fan.interfaces;

public interface AssociationStartedListener {
    void associationStarted();
}
