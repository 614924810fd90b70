package com.lorriro.product.fan.entities;

/**
 * A mesh group. Its id is the group address; id 0 addresses every device.
 */
public class GroupDevice extends Device {

    public GroupDevice(int groupId, String name) {
        super(groupId, name);
    }
}
