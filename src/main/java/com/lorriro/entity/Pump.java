/*
 * Holds one device's persisted settings as an ORMLite row. Each @DatabaseField field becomes a
 * column, and serialNumber is the key. The accessors below read and write the fields directly with
 * no checks, except setHasBle and setHasWiFi, which turn a text flag into a boolean. Field
 * initializers give a new object its starting values, such as two schedule windows from "12:00
 * a.m" to "12:30 a.m" and temperatures of "50.0", all stored as strings. No method here is
 * synchronized, so an instance shared across threads needs outside coordination.
 */
package com.lorriro.entity;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

public class Pump
{
    /**
     * serialNumber is the primary key (id = true) and is declared non-null, so it must be set
     * before the object is written to the table; two objects with the same serial number address
     * the same row.
     */
    @DatabaseField(canBeNull = false, id = true)
    private String serialNumber;

    @DatabaseField
    private String name;

    @DatabaseField
    private boolean connectInternet;

    /**
     * ORMLite takes column names from field names by default, so renaming SSID, MacAddress or any
     * other persisted field changes the column it maps to, and the name no longer matches existing
     * stored data.
     */
    @DatabaseField
    private String SSID;

    @DatabaseField
    private String key;

    @DatabaseField
    private boolean manualModeStatus;

    @DatabaseField
    private boolean schedule1Status;

    @DatabaseField
    private boolean schedule2Status;

    @DatabaseField
    private boolean standByStatus;

    /**
     * Schedule times are free text that this class never parses, so the format is whatever the
     * caller last stored.
     */
    @DatabaseField
    private String schedule1ReadyTime = "12:00 a.m";

    @DatabaseField
    private String schedule1EndTime = "12:30 a.m";

    @DatabaseField
    private String schedule2ReadyTime = "12:00 a.m";

    @DatabaseField
    private String schedule2EndTime = "12:30 a.m";

    @DatabaseField
    private String deviceToken;

    /**
     * Temperatures are decimal strings starting at "50.0", and no range or number format is
     * checked here.
     */
    @DatabaseField
    private String schedule1Temperature = "50.0";

    @DatabaseField
    private String schedule2Temperature = "50.0";

    @DatabaseField
    private String manualTemperature = "50.0";

    @DatabaseField
    private String schedule1WeekDays;

    @DatabaseField
    private String schedule2WeekDays;

    /**
     * Starting value for a new object, which getCurrentSchedule and setCurrentSchedule return and
     * replace unchanged.
     */
    @DatabaseField
    private String currentSchedule = "x##)##A)@FFQ+####yyz";

    @DatabaseField
    private boolean isConfigured = false;

    @DatabaseField
    private String modelId;

    @DatabaseField
    private String modelName;

    @DatabaseField
    private boolean isRegistered = false;

    /**
     * Holds a String, and its reader isShared() returns that String rather than a boolean.
     */
    @DatabaseField
    private String isShared;

    /**
     * Starts as an empty string rather than null, so getSharedList on a fresh object returns ""
     * until a value is set.
     */
    @DatabaseField
    private String sharedList = "";

    @DatabaseField
    private String uuid;

    @DatabaseField
    private String MacAddress = "mac";

    /**
     * This is a boxed Boolean, so setBleConfigured(null) stores null and getBleConfigured then
     * returns null; unboxing that result into a boolean throws NullPointerException.
     */
    @DatabaseField
    private Boolean isBleConfigured = false;

    /**
     * hasBle starts true and hasWiFi false on a new object. After a setHasBle or setHasWiFi call,
     * the value depends only on the text passed in.
     */
    @DatabaseField
    private boolean hasBle = true;

    @DatabaseField
    private boolean hasWiFi = false;

    @DatabaseField
    private String productUrl;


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
     * TextUtils.isEmpty is true for null or "", which short-circuits to false before toUpperCase
     * runs, so null does not throw. Otherwise only text equal to "Y" after upper-casing gives
     * true: "y" and "Y" give true, while "yes", "N" and null give false.
     */
    public void setHasBle(String hasBle) {
        this.hasBle = !TextUtils.isEmpty(hasBle) && hasBle.toUpperCase().equals("Y");
    }
    public boolean getHasWiFi() {
        return hasWiFi;
    }

    /**
     * Uses the same rule as setHasBle: "Y" or "y" gives true, and null, "", "N" or any longer text
     * gives false.
     */
    public void setHasWiFi(String hasWiFi) {
        this.hasWiFi = !TextUtils.isEmpty(hasWiFi) && hasWiFi.toUpperCase().equals("Y");
    }

    /**
     * setRegistered, setIsRegistered, getIsRegistered and isRegistered all read or write the
     * single isRegistered field.
     */
    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }

    public String getMacAddress() {
        return MacAddress;
    }

    public void setMacAddress(String macAddress) {
        MacAddress = macAddress;
    }

    public Boolean getBleConfigured() {
        return isBleConfigured;
    }

    public void setBleConfigured(Boolean bleConfigured) {
        isBleConfigured = bleConfigured;
    }

    /**
     * ORMLite builds row objects through this no-arg constructor, so it must stay present if other
     * constructors are added.
     */
    public Pump()
    {

    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public boolean isConnectInternet()
    {
        return connectInternet;
    }

    public void setConnectInternet(boolean connectInternet)
    {
        this.connectInternet = connectInternet;
    }

    public String getSSID()
    {
        return SSID;
    }

    public void setSSID(String SSID)
    {
        this.SSID = SSID;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public boolean isManualModeStatus()
    {
        return manualModeStatus;
    }

    public void setManualModeStatus(boolean manualModeStatus)
    {
        this.manualModeStatus = manualModeStatus;
    }

    public boolean isSchedule1Status()
    {
        return schedule1Status;
    }

    public void setSchedule1Status(boolean schedule1Status)
    {
        this.schedule1Status = schedule1Status;
    }

    public boolean isSchedule2Status()
    {
        return schedule2Status;
    }

    public void setSchedule2Status(boolean schedule2Status)
    {
        this.schedule2Status = schedule2Status;
    }

    public boolean isStandByStatus()
    {
        return standByStatus;
    }

    public void setStandByStatus(boolean standByStatus)
    {
        this.standByStatus = standByStatus;
    }

    public String getSchedule1ReadyTime()
    {
        return schedule1ReadyTime;
    }

    public void setSchedule1ReadyTime(String schedule1ReadyTime)
    {
        this.schedule1ReadyTime = schedule1ReadyTime;
    }

    public String getSchedule1EndTime()
    {
        return schedule1EndTime;
    }

    public void setSchedule1EndTime(String schedule1EndTime)
    {
        this.schedule1EndTime = schedule1EndTime;
    }

    public String getSchedule2ReadyTime()
    {
        return schedule2ReadyTime;
    }

    public void setSchedule2ReadyTime(String schedule2ReadyTime)
    {
        this.schedule2ReadyTime = schedule2ReadyTime;
    }

    public String getSchedule2EndTime()
    {
        return schedule2EndTime;
    }

    public void setSchedule2EndTime(String schedule2EndTime)
    {
        this.schedule2EndTime = schedule2EndTime;
    }

    public String getDeviceToken()
    {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken)
    {
        this.deviceToken = deviceToken;
    }

    public String getSchedule1Temperature()
    {
        return schedule1Temperature;
    }

    public void setSchedule1Temperature(String schedule1Temperature)
    {
        this.schedule1Temperature = schedule1Temperature;
    }

    public String getSchedule2Temperature()
    {
        return schedule2Temperature;
    }

    public void setSchedule2Temperature(String schedule2Temperature)
    {
        this.schedule2Temperature = schedule2Temperature;
    }

    public String getManualTemperature()
    {
        return manualTemperature;
    }

    public void setManualTemperature(String manualTemperature)
    {
        this.manualTemperature = manualTemperature;
    }

    public String getSchedule1WeekDays() {
        return schedule1WeekDays;
    }

    public void setSchedule1WeekDays(String schedule1WeekDays) {
        this.schedule1WeekDays = schedule1WeekDays;
    }

    public String getSchedule2WeekDays() {
        return schedule2WeekDays;
    }

    public void setSchedule2WeekDays(String schedule2WeekDays) {
        this.schedule2WeekDays = schedule2WeekDays;
    }

    public boolean isConfigured()
    {
        return isConfigured;
    }

    public void setConfigured(boolean configured)
    {
        isConfigured = configured;
    }

    public String getCurrentSchedule() {
        return currentSchedule;
    }

    public void setCurrentSchedule(String currentSchedule) {
        this.currentSchedule = currentSchedule;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public boolean getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(boolean registered) {
        isRegistered = registered;
    }

    public boolean isRegistered()
    {
        return isRegistered;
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
}
