/*
 * Holds one stored inverter record for ORMLite, keyed by serialNumber, with battery, solar,
 * location, URL and sharing details. Fields with a bare @DatabaseField take their column names
 * from the Java field names, so renaming a field renames its column. Most accessors just pass
 * values through. getBatteryCapacity parses a number out of the stored text, setModelCode trims
 * its input, and the String setters for hasBle, hasWiFi and isSolar turn a Y flag into a boolean.
 */
package com.lorriro.entity;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

public class Inverter {

    /**
     * Primary key. canBeNull = false means a row cannot be saved without a serial number, and
     * ORMLite finds the row to update by this value.
     */
    @DatabaseField(canBeNull = false, id = true)
    private String serialNumber;
    @DatabaseField
    private String name;
    @DatabaseField
    private String batteryBrand;
    @DatabaseField
    private String batteryType;
    @DatabaseField
    private String batteryCapacity;
    @DatabaseField
    private String batterySerialNumber;
    @DatabaseField
    private String solarSerialNumber;
    @DatabaseField
    private String macAddress;
    /**
     * The boolean fields start false except hasBle, which starts true. A record built without
     * calling setHasBle therefore reports BLE as present.
     */
    @DatabaseField
    private boolean isConfigured = false;
    @DatabaseField
    private boolean isRegistered = false;
    @DatabaseField
    private String uuid;
    @DatabaseField
    private String productUrl;
    @DatabaseField
    private String manualUrl;
    @DatabaseField
    private String modelCode;
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    @DatabaseField
    private String solarPanelWatt;
    @DatabaseField
    private boolean hasBle = true;
    @DatabaseField
    private boolean hasWiFi = false;
    @DatabaseField
    private boolean isSolar = false;
    @DatabaseField
    private String unitRate;
    @DatabaseField
    private String batteryTypes;
    @DatabaseField
    private String solarBundlePresent;
    @DatabaseField
    private int panelsWattLimit;
    @DatabaseField
    private int solarPanelNo;
    @DatabaseField
    private String isShared;
    /**
     * Defaults to an empty string rather than null, so on a new instance getSharedList returns ""
     * while getIsShared returns null.
     */
    @DatabaseField
    private String sharedList = "";

    public String getIsShared() {
        return isShared;
    }

    public void setIsShared(String isShared) {
        this.isShared = isShared;
    }

    public String getSharedList() {
        return sharedList;
    }

    public void setSharedList(String sharedList) {
        this.sharedList = sharedList;
    }

    public String getBatteryTypes() {
        return batteryTypes;
    }

    public void setBatteryTypes(String batteryTypes) {
        this.batteryTypes = batteryTypes;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBatteryBrand() {
        return batteryBrand;
    }

    public void setBatteryBrand(String batteryBrand) {
        this.batteryBrand = batteryBrand;
    }

    /**
     * Returns the capacity text exactly as stored, units included; getBatteryCapacity below gives
     * the numeric form.
     */
    public String getBatteryCapacityString() {
        return batteryCapacity;
    }
    /**
     * Removes every non-digit character and parses what is left: "5000mAh" gives 5000, and "12.5
     * kWh" gives 125 because the decimal point is removed too. A null capacity throws
     * NullPointerException. Text with no digits leaves "" and throws NumberFormatException, as do
     * more digits than an int can hold.
     */
    public int getBatteryCapacity(){
        return Integer.parseInt(batteryCapacity.replaceAll("\\D+", ""));
    }


    public void setBatteryCapacity(String batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }

    public String getBatterySerialNumber() {
        return batterySerialNumber;
    }

    public void setBatterySerialNumber(String batterySerialNumber) {
        this.batterySerialNumber = batterySerialNumber;
    }

    public String getSolarSerialNumber() {
        return solarSerialNumber;
    }

    public void setSolarSerialNumber(String solarSerialNumber) {
        this.solarSerialNumber = solarSerialNumber;
    }

    public boolean isConfigured() {
        return isConfigured;
    }

    public void setConfigured(boolean configured) {
        isConfigured = configured;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }

    public String getBatteryType() {
        return batteryType;
    }

    public void setBatteryType(String batteryType) {
        this.batteryType = batteryType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }


    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getManualUrl() {
        return manualUrl;
    }

    public void setManualUrl(String manualUrl) {
        this.manualUrl = manualUrl;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        // trim() strips surrounding whitespace before storing, so the stored code matches unpadded
        // values. A null argument throws NullPointerException.
        this.modelCode = modelCode.trim();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getSolarPanelWatt() {
        return solarPanelWatt;
    }

    public void setSolarPanelWatt(String solarPanelWatt) {
        this.solarPanelWatt = solarPanelWatt;
    }

    public boolean getHasBle() {
        return hasBle;
    }

    public void setHasBle(String yes) {
        // True only for "Y" in either case; null, "" and any other text such as "yes" give false.
        // TextUtils.isEmpty is checked first, so toUpperCase is never called on null.
        hasBle = (!TextUtils.isEmpty(yes) && yes.toUpperCase().equals("Y")) ? true : false;
    }

    public boolean getHasWiFi() {
        return hasWiFi;
    }

    public void setHasWiFi(String yes) {
        // Same Y-only rule as setHasBle; this field defaults to false.
        hasWiFi = (!TextUtils.isEmpty(yes) && yes.toUpperCase().equals("Y")) ? true : false;
    }

    public boolean isSolar() {
        return isSolar;
    }

    public void setSolar(String yes) {
        // Same Y-only rule as setHasBle; an unset record is not solar.
        isSolar = (!TextUtils.isEmpty(yes) && yes.toUpperCase().equals("Y")) ? true : false;
    }

    public String getUnitRate() {
        return unitRate;
    }

    public void setUnitRate(String unitRate) {
        this.unitRate = unitRate;
    }

    /**
     * Despite the is prefix, this returns the stored String, which may be null, not a boolean.
     */
    public String isSolarBundlePresent() {
        return solarBundlePresent;
    }

    public void setSolarBundlePresent(String solarBundlePresent) {
        this.solarBundlePresent = solarBundlePresent;
    }

    public int getPanelsWattLimit() {
        return panelsWattLimit;
    }

    public void setPanelsWattLimit(int panelsWattLimit) {
        this.panelsWattLimit = panelsWattLimit;
    }

    public int getSolarPanelNo() {
        return solarPanelNo;
    }

    public void setSolarPanelNo(int solarPanelNo) {
        this.solarPanelNo = solarPanelNo;
    }
}
