/*
 * Holds the object found under the JSON key VG029 as a VG029 instance; the getter returns null
 * when that key is absent.
 */
package com.lorriro.product.inverter.internet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActualPacket {

    @SerializedName("VG029")
    @Expose
    private VG029 vG029;

    public VG029 getVG029() {
        return vG029;
    }

    public void setVG029(VG029 vG029) {
        this.vG029 = vG029;
    }

}
