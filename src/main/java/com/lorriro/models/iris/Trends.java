/*
 * Gson mapping for a trends response: a status string and a list of YMData points.
 */
package com.lorriro.models.iris;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Trends {

    @SerializedName("status")
    @Expose
    public String status;
    /**
     * The explicit null matches the default; when the JSON has no data key the list stays null, so
     * check it before iterating.
     */
    @SerializedName("data")
    @Expose
    public List<YMData> data = null;

}
