/*
 * Gson mapping for a wifi object, with its status kept as a plain string.
 */
package com.lorriro.models.iris;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Wifi {

    @SerializedName("status")
    @Expose
    public String status;

}
