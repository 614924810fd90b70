/*
 * Stores one device's persisted settings as an ORMLite row keyed by serialNumber, with plain
 * accessors that copy values in and out unchanged. The exceptions are setHasBle and setHasWiFi,
 * which map a "Y"-style text flag to a boolean. Initializers give a new object its starting
 * values, for example schedule windows of "12:00 a.m" to "12:30 a.m", temperatures of "50.0" and
 * an empty shared list. Two extra string columns, lastSyncEnergyTime and unitRate, have no default
 * and stay null until set.
 */
package com.lorriro.entity;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

public class Stabilizer
{
    /**
     * serialNumber is the non-null primary key, so it must be filled in before the row is created
     * or updated; objects that share a serial number map to one row.
     */
    @DatabaseField(canBeNull = false, id = true)
    private String serialNumber;

    @DatabaseField
    private String name;

    @DatabaseField
    private boolean connectInternet;

    /**
     * Column names follow field names unless the annotation gives one, so renaming a persisted
     * field such as SSID or MacAddress points it at a different column than the one already
     * stored.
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
     * Times are free-form strings that are never parsed here, and a new object starts both
     * schedule windows at the same default times.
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
     * Temperature values are stored as text, starting at "50.0", with no range or format enforced
     * by this class.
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
     * Initial value for a newly built object; the accessors store and return it untouched.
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
     * Holds a String, and the reader isShared() returns that String, not a boolean.
     */
    @DatabaseField
    private String isShared;

    /**
     * Defaults to "" rather than null, so a fresh object returns an empty string from
     * getSharedList until a value is set.
     */
    @DatabaseField
    private String sharedList = "";

    @DatabaseField
    private String uuid;

    @DatabaseField
    private String MacAddress = "mac";

    /**
     * This is a boxed Boolean that starts false but can be set to null; a null read from
     * getBleConfigured throws NullPointerException if it is unboxed to boolean.
     */
    @DatabaseField
    private Boolean isBleConfigured = false;

    /**
     * A new object starts with hasBle true and hasWiFi false. A later setHasBle or setHasWiFi call
     * replaces each value based only on its text argument.
     */
    @DatabaseField
    private boolean hasBle = true;

    @DatabaseField
    private boolean hasWiFi = false;

    @DatabaseField
    private String productUrl;

    /**
     * lastSyncEnergyTime and unitRate are plain strings with no initializer, so
     * getLastSyncEnergyTime and getUnitRate return null on a new object. No time or number format
     * is enforced.
     */
    @DatabaseField
    private String lastSyncEnergyTime;

    @DatabaseField
    private String unitRate;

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
     * TextUtils.isEmpty catches null and "" first, so toUpperCase is never called on null and the
     * result is false. Otherwise the flag is true only when the upper-cased text is exactly "Y":
     * "y" gives true and "yes" gives false.
     */
    public void setHasBle(String hasBle) {
        this.hasBle = !TextUtils.isEmpty(hasBle) && hasBle.toUpperCase().equals("Y");
    }
    public boolean getHasWiFi() {
        return hasWiFi;
    }

    /**
     * Uses the same mapping as setHasBle: "Y" or "y" gives true, and null, "" or any other text
     * gives false.
     */
    public void setHasWiFi(String hasWiFi) {
        this.hasWiFi = !TextUtils.isEmpty(hasWiFi) && hasWiFi.toUpperCase().equals("Y");
    }

    /**
     * setRegistered and setIsRegistered write the same field, which getIsRegistered and
     * isRegistered both read.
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
     * ORMLite needs a no-arg constructor to instantiate rows it reads, so keep this one when
     * adding others.
     */
    public Stabilizer()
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

    /**
     * Returns the stored text unchanged, which is null until setUnitRate runs.
     */
    public String getUnitRate() {
        return unitRate;
    }

    public void setUnitRate(String unitRate) {
        this.unitRate = unitRate;
    }

    public String getLastSyncEnergyTime() {
        return lastSyncEnergyTime;
    }

    public void setLastSyncEnergyTime(String lastSyncEnergyTime) {
        this.lastSyncEnergyTime = lastSyncEnergyTime;
    }
}
