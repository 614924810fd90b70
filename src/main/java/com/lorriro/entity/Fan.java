/*
 * Describes one fan device as an ORMLite row keyed by its serial number, with names, model codes,
 * sharing data and capability flags. Most accessors just read and write the fields. The exceptions
 * are setHasBle and setHasWiFi, which turn a text flag into a boolean, and setModelCode, which
 * trims its input. Several fields have defaults, so a new Fan counts as unconfigured,
 * unregistered, Bluetooth-capable, not Wi-Fi-capable and with an empty shared list until set
 * otherwise.
 */
package com.lorriro.entity;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

public class Fan {


    /**
     * The primary key, and it must not be null. Two Fan objects with the same serial number refer
     * to the same database row.
     */
    @DatabaseField(id = true, canBeNull = false)
    private String serialNumber;

    @DatabaseField
    private String unitRate;


    @DatabaseField
    private String macAddress;

    @DatabaseField
    private String name;

    @DatabaseField
    private String groupsSupported;

    /**
     * Stores the int handed to setHash. Its value is not derived anywhere in this class.
     */
    @DatabaseField
    private int hash;

    @DatabaseField
    private String productUrl;

    @DatabaseField
    private String settingsID;

    @DatabaseField
    private String modelCode;

    @DatabaseField
    private String modelSupportH;

    @DatabaseField
    private String modelSupportL;

    @DatabaseField
    private String imageUri;

    /**
     * False until setConfigured(true) is called, and the same holds for isRegistered below.
     */
    @DatabaseField
    private boolean isConfigured = false;

    @DatabaseField
    private boolean isRegistered = false;

    /**
     * Despite its is-prefix, this field is a String, and the isShared() getter returns that
     * String, not a boolean.
     */
    @DatabaseField
    private String isShared;

    /**
     * Starts as an empty string rather than null, so a fresh Fan returns "" from getSharedList.
     */
    @DatabaseField
    private String sharedList = "";

    @DatabaseField
    private String uuid;

    /**
     * Defaults to true until setHasBle is called. After that the value depends only on the text
     * passed in, so any input other than "Y" or "y" turns it false.
     */
    @DatabaseField
    private boolean hasBle = true;

    /**
     * Defaults to false. Only setHasWiFi with "Y" or "y" makes it true.
     */
    @DatabaseField
    private boolean hasWiFi = false;

    public String getUnitRate() {
        return unitRate;
    }

    public void setUnitRate(String unitRate) {
        this.unitRate = unitRate;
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

    public void setHash(int gopsSupportedHash) {
        this.hash = gopsSupportedHash;
    }

    public String getGroupsSupported() {
        return groupsSupported;
    }

    public void setGroupsSupported(String groupsSupported) {
        this.groupsSupported = groupsSupported;
    }

    public String getModelSupportL() {
        return modelSupportL;
    }

    public void setModelSupportL(String modelSupportL) {
        this.modelSupportL = modelSupportL;
    }

    public String getModelSupportH() {
        return modelSupportH;
    }

    public void setModelSupportH(String modelSupportH) {
        this.modelSupportH = modelSupportH;
    }


    public String getSettingsID() {
        return settingsID;
    }

    public void setSettingsID(String settingsID) {
        this.settingsID = settingsID;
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

    public boolean isConfigured() {
        return isConfigured;
    }

    public void setConfigured(boolean isConfigured) {
        this.isConfigured = isConfigured;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }

    public String isShared() {
        return isShared;
    }

    public void setShared(String shared) {
        isShared = shared;
    }

    public String getSharedList() {
        return sharedList;
    }

    public void setSharedList(String sharedList) {
        this.sharedList = sharedList;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }


    public boolean getHasBle() {
        return hasBle;
    }

    /**
     * TextUtils.isEmpty short-circuits null and "" to false before toUpperCase runs. For example,
     * "y" becomes "Y" and gives true, while "yes" or "N" gives false.
     */
    public void setHasBle(String hasBle) {
        this.hasBle = !TextUtils.isEmpty(hasBle) && hasBle.toUpperCase().equals("Y");
    }

    public boolean getHasWiFi() {
        return hasWiFi;
    }

    /**
     * Uses the same rule as setHasBle: only a one-character "Y" in either case sets the flag, and
     * null or empty clears it.
     */
    public void setHasWiFi(String hasWiFi) {
        this.hasWiFi = !TextUtils.isEmpty(hasWiFi) && hasWiFi.toUpperCase().equals("Y");
    }

    public String getModelCode() {
        return modelCode;
    }

    /**
     * Trims surrounding whitespace, so " AB1 " is stored as "AB1". A null argument throws
     * NullPointerException instead of clearing the field.
     */
    public void setModelCode(String modelCode) {
        this.modelCode = modelCode.trim();
    }
}
