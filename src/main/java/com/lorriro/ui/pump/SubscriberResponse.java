/*
 * Gson model for a decrypted pump message, holding the single VG029 object mapped to and from the
 * JSON key VG029.
 */
package com.lorriro.ui.pump;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorriro.ui.pump.models.VG029;

public class SubscriberResponse {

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
