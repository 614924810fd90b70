/*
 * Gson mapping for the nested vg257 object, with on and run as boxed Doubles that stay null when
 * absent.
 */
package com.lorriro.models.iris;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VG257 {

    @SerializedName("on")
    @Expose
    public Double on;
    @SerializedName("run")
    @Expose
    public Double run;

}
