/*
 * Wraps the object under the JSON key VG076 as a VG076 instance for Gson; the getter returns null
 * if that key is missing.
 */
package com.lorriro.product.inverter.internet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InfoPacket {

    @SerializedName("VG076")
    @Expose
    private VG076 vG076;

    public VG076 getVG076() {
        return vG076;
    }

    public void setVG076(VG076 vG076) {
        this.vG076 = vG076;
    }

}
