/*
 * Reports a group update's id, its success flag and the related serial number.
 */
package com.lorriro.product.fan.interfaces;

public interface GroupListener {
    void groupsUpdated(int groupId, boolean bSuccess, String serialNumber);

}
