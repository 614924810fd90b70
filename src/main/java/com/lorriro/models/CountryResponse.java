/*
 * Gson wrapper whose country_list JSON array becomes an array of Country objects.
 */
package com.lorriro.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CountryResponse {

    @SerializedName("country_list")
    @Expose
    public Country[] countryList;

}
