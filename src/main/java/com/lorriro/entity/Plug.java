/*
 * Holds one stored plug record for ORMLite, keyed by serialNumber, with network, key, sharing and
 * capability details. Columns take the Java field names. Apart from setDeviceCode, which trims its
 * input, the accessors pass values straight through. hasBle and hasWiFi each have a boolean setter
 * and a String setter that reads "Y" in either case as true, and isShared can be read through both
 * isShared() and getShared().
 */
package com.lorriro.entity;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

public class Plug {
    /**
     * Primary key: ORMLite rejects a NULL here and uses this value to find the row on update or
     * delete.
     */
    @DatabaseField(canBeNull = false, id = true)
    private String serialNumber;
    @DatabaseField
    private String name;
    @DatabaseField
    private String SSID;
    @DatabaseField
    private String deviceToken;
    @DatabaseField
    private String macAddress;
    @DatabaseField
    private int hash;
    @DatabaseField
    private String key1;
    @DatabaseField
    private String key2;
    @DatabaseField
    private boolean isRegistered = false;
    @DatabaseField
    private String apName = null;
    @DatabaseField
    private String imageUri;
    @DatabaseField
    private String lastSyncEnergyTime;
    @DatabaseField
    private String isShared;
    /**
     * Starts as "" while isShared starts as null, so a new record returns an empty list string but
     * a null shared flag.
     */
    @DatabaseField
    private String sharedList = "";
    @DatabaseField
    private boolean isConfigured = false;
    @DatabaseField
    private boolean hasBle = true;
    @DatabaseField
    private boolean hasWiFi = false;
    @DatabaseField
    private String deviceCode;
    @DatabaseField
    private String productUrl;

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        // Trims before storing; null input throws NullPointerException.
        this.deviceCode = deviceCode.trim();
    }

    public void setHasBle(String yes) {
        // Only "Y" or "y" sets true; null, empty or any other text sets false. The
        // setHasBle(boolean) overload writes the same field directly.
        hasBle = (!TextUtils.isEmpty(yes) && yes.toUpperCase().equals("Y")) ? true : false;
    }

    /**
     * Returns the String field, not a boolean, and gives the same value as getShared.
     */
    public String isShared() {
        return isShared;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public boolean isConfigured() {
        return isConfigured;
    }

    public void setConfigured(boolean configured) {
        isConfigured = configured;
    }

    public boolean isHasBle() {
        return hasBle;
    }

    public void setHasBle(boolean hasBle) {
        this.hasBle = hasBle;
    }

    public boolean isHasWiFi() {
        return hasWiFi;
    }

    public void setHasWiFi(boolean hasWiFi) {
        this.hasWiFi = hasWiFi;
    }

    public boolean getHasWiFi() {
        return hasWiFi;
    }

    /**
     * Same rule as the String setHasBle. isHasWiFi and getHasWiFi both read the field this writes,
     * as does the boolean setHasWiFi overload's target.
     */
    public void setHasWiFi(String yes) {
        hasWiFi = (!TextUtils.isEmpty(yes) && yes.toUpperCase().equals("Y")) ? true : false;
    }

    public String getShared() {
        return isShared;
    }

    public void setShared(String  isShared) {
        this.isShared = isShared;
    }

    public String getSharedList() {
        return sharedList;
    }

    public void setSharedList(String sharedList) {
        this.sharedList = sharedList;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getKey1() {
        return key1;
    }

    public void setKey1(String key1) {
        this.key1 = key1;
    }

    public String getKey2() {
        return key2;
    }

    public void setKey2(String key2) {
        this.key2 = key2;
    }

    public String getApName() {
        return apName;
    }

    public void setApName(String apName) {
        this.apName = apName;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getHash() {
        return hash;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }

    public String getLastSyncEnergyTime() {
        return lastSyncEnergyTime;
    }

    public void setLastSyncEnergyTime(String lastSyncEnergyTime) {
        this.lastSyncEnergyTime = lastSyncEnergyTime;
    }


}
