package com.lorriro.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Both fields stay null if the matching JSON key is absent.
 */
public class TimeZone {
    @SerializedName("Name")
    @Expose
    public String name;

    @SerializedName("Id")
    @Expose
    public String id;

}
