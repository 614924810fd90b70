/*
 * One data point in Trends: marker and date strings, four boxed Double values and one nested VG257
 * object.
 */
package com.lorriro.models.iris;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class YMData {

    @SerializedName("marker")
    @Expose
    public String marker;
    @SerializedName("date")
    @Expose
    public String date;
    @SerializedName("vg251")
    @Expose
    public Double vg251;
    /**
     * Unlike its sibling values this key maps to an object, not a number; any key missing from the
     * JSON leaves its field null, so unbox only after a null check.
     */
    @SerializedName("vg257")
    @Expose
    public VG257 vg257;
    @SerializedName("vg259")
    @Expose
    public Double vg259;
    @SerializedName("vg262")
    @Expose
    public Double vg262;
    @SerializedName("vg269")
    @Expose
    public Double vg269;

}
