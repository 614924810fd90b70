/*
 * Gson fills each field from the JSON key named in its SerializedName; Expose marks every field
 * for Gson setups that read only exposed ones. Only the access token is read back.
 */
package com.lorriro.ui.pump.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The device cloud's oauth token reply, read with Gson.
 */
public class AccessToken {
    @SerializedName("access_token")
    @Expose
    private String accessToken;
    @SerializedName("token_type")
    @Expose
    private String tokenType;
    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;
    @SerializedName("expires_in")
    @Expose
    private long expiresIn;
    @SerializedName("scope")
    @Expose
    private String scope;

    public String getAccessToken() {
        return accessToken;
    }
}
