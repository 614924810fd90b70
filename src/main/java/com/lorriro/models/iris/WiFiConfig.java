/*
 * Gson wrapper whose top-level wifi key becomes a Wifi, exposing its status.
 */
package com.lorriro.models.iris;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WiFiConfig {

    @SerializedName("wifi")
    @Expose
    public Wifi wifi;

}
