/*
 * Gson wrapper whose top-level config key becomes a Config, exposing its status.
 */
package com.lorriro.models.iris;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MainConfig {

    @SerializedName("config")
    @Expose
    public Config config;

}
