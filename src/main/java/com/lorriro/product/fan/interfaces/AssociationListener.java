/*
 * Callbacks for association events: success, progress with text, and the identifiers and
 * appearance reported for the device.
 */
package com.lorriro.product.fan.interfaces;

import java.util.UUID;

public interface AssociationListener {
    void deviceAssociated(boolean bSuccess);
    void newUuid(UUID uuid, int major, int minor, int txPower);
    void newAppearance(int appearance, byte[] macAddress, String appearanceName);
    void associationProgress(int progress, String info);
}
