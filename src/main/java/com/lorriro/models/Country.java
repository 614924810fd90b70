/*
 * Gson mapping for one country entry: the JSON keys CountryName, IsoAlpha3 and WindowsTimeZones
 * fill name, code and an array of TimeZone.
 */
package com.lorriro.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Country {
    @SerializedName("CountryName")
    @Expose
    public String name;

    @SerializedName("IsoAlpha3")
    @Expose
    public String code;

    @SerializedName("WindowsTimeZones")
    @Expose
    public TimeZone[] timezones;

}
