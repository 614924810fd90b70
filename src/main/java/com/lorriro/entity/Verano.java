/*
 * Keeps one device's persisted configuration as an ORMLite row keyed by serialNumber, and the
 * accessors pass values through unchanged except setDeviceCode, which trims its argument. New
 * objects start with schedule windows from "6:00 AM" to "6:30 AM" and from "9:00 AM" to "9:30 AM",
 * temperatures of "35.00", an empty shared list and an int registration value of 0. Three key
 * strings (key, key1, key2) and the remaining text fields have no default and stay null until set.
 */
package com.lorriro.entity;

import com.j256.ormlite.field.DatabaseField;

public class Verano
{
    /**
     * serialNumber is the non-null primary key, so it must be set before the object is stored;
     * rows with the same serial number are the same record.
     */
    @DatabaseField(canBeNull = false, id = true)
    private String serialNumber;

    @DatabaseField
    private String name;

    @DatabaseField
    private boolean connectInternet;

    @DatabaseField
    private String SSID;

    @DatabaseField
    private String key;

    /**
     * key1 and key2 are independent columns alongside key, each read and written without checks.
     */
    @DatabaseField
    private String key1;

    @DatabaseField
    private String key2;

    @DatabaseField
    private boolean manualModeStatus;

    @DatabaseField
    private boolean schedule1Status;

    @DatabaseField
    private boolean schedule2Status;

    @DatabaseField
    private boolean standByStatus;

    /**
     * Schedule times are text and never parsed here; on a new object the two windows start at
     * different default times.
     */
    @DatabaseField
    private String schedule1ReadyTime = "6:00 AM";

    @DatabaseField
    private String schedule1EndTime = "6:30 AM";

    @DatabaseField
    private String schedule2ReadyTime = "9:00 AM";

    @DatabaseField
    private String schedule2EndTime = "9:30 AM";

    @DatabaseField
    private String deviceToken;

    /**
     * Temperatures are decimal strings with two places by default ("35.00"), and no range or
     * format is checked on set.
     */
    @DatabaseField
    private String schedule1Temperature = "35.00";

    @DatabaseField
    private String schedule2Temperature = "35.00";

    @DatabaseField
    private String manualTemperature = "35.00";

    @DatabaseField
    private String schedule1WeekDays;

    @DatabaseField
    private String schedule2WeekDays;

    /**
     * Starting value for a new object, passed through unchanged by getCurrentSchedule and
     * setCurrentSchedule.
     */
    @DatabaseField
    private String currentSchedule = "x##)##A)@FFQ+####yyz";

    @DatabaseField
    private boolean isConfigured = false;

    @DatabaseField
    private String modelId;

    @DatabaseField
    private String modelName;

    /**
     * Registration is an int starting at 0, so getIsRegistered returns a number and there is no
     * boolean form of it in this class.
     */
    @DatabaseField
    private int isRegistered = 0;

    /**
     * macAddress has no initializer, so getMacAddress returns null until setMacAddress runs.
     */
    @DatabaseField
    private String macAddress;

    @DatabaseField
    private String isShared;

    @DatabaseField
    private String deviceCode;

    /**
     * apName is explicitly null at construction and reads null until setApName is called.
     */
    @DatabaseField
    private String apName = null;

    /**
     * Defaults to "" so a fresh object returns an empty string from getSharedList rather than
     * null.
     */
    @DatabaseField
    private String sharedList = "";

    @DatabaseField
    private String productImage;

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public String getApName() {
        return apName;
    }

    public void setApName(String apName) {
        this.apName = apName;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    /**
     * trim is called without a null check, so setDeviceCode(null) throws NullPointerException and
     * callers must pass a non-null value. Leading and trailing whitespace is removed before
     * storing, for example " AB12 " becomes "AB12".
     */
    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode.trim();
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

    /**
     * ORMLite creates row objects through this no-arg constructor, so it has to remain if other
     * constructors are added.
     */
    public Verano()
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

    public int getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(int isRegistered) {
        this.isRegistered = isRegistered;
    }

    /**
     * Returns the stored String, not a boolean, despite the method's is-prefix.
     */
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

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
