/*
 * Holds one device status log record that is filled from JSON by Gson and stored as a row of the
 * DeviceLogModel table by ORMLite. Fields annotated with both SerializedName and a columnName
 * share a single snake_case key for JSON and for the database column. Fields with only a bare
 * @DatabaseField use their Java field name for both. The class has no logic beyond plain getters
 * and setters. Many counters and durations are kept as Strings, while a few values are primitives
 * that fall back to 0 or false when unset.
 */
package com.lorriro.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite maps instances to the table named here regardless of the class name. None of the fields
 * shown is declared as the id column.
 */
@DatabaseTable(tableName = "DeviceLogModel")
public class DeviceLogModel {

    /**
     * Both annotations fix the external name as "inverter_mode", so the Java field can be renamed
     * without affecting JSON parsing or the stored column.
     */
    @SerializedName("inverter_mode")
    @DatabaseField(columnName = "inverter_mode")
    private String inverterMode;

    /**
     * There is no SerializedName or columnName, so the JSON key and the column name are the field
     * name exactly as written, including the capital B and its spelling. Renaming this field
     * changes both and stops old rows and existing payloads from mapping to it.
     */
    @DatabaseField
    private String BatteryAlaramStatus;

    /**
     * Same rule as BatteryAlaramStatus: its exact spelling and capital letter are the JSON key and
     * the column name.
     */
    @DatabaseField
    private String LoadAlaramStatus;

    /**
     * The key and the column are the field name, "backUpPercentage", with its mixed case. The
     * value is held as a String, unlike batteryPercentage, which is an int.
     */
    @DatabaseField
    private String backUpPercentage;

    /**
     * A float column, so the voltage keeps its fraction. When the key is absent from the JSON, the
     * value stays 0.0.
     */
    @DatabaseField
    private float batteryVoltage;

    /**
     * Has no explicit external name, so the JSON key and the column name are "scheduleGap".
     */
    @DatabaseField
    private String scheduleGap;

    /**
     * Has no explicit external name, so it maps through "currentTime". It is a String, unlike
     * logTime, which is a long.
     */
    @DatabaseField
    private String currentTime;

    @SerializedName("product_revision")
    @DatabaseField(columnName = "product_revision")
    private String productRevision;

    @SerializedName("mobileapp_revision")
    @DatabaseField(columnName = "mobileapp_revision")
    private String mobileAppRevision;

    /**
     * A primitive boolean, so a record whose JSON lacks "turbo_mode" stores false rather than
     * null.
     */
    @SerializedName("turbo_mode")
    @DatabaseField(columnName = "turbo_mode")
    private boolean turboMode;

    @SerializedName("product_id")
    @DatabaseField(columnName = "product_id")
    private String productId;

    @SerializedName("inverter_mode_text")
    @DatabaseField(columnName = "inverter_mode_text")
    private String inverterModeText;

    /**
     * A primitive boolean read through getMainsForcedCut rather than an is-prefixed getter. It is
     * false when the key is absent.
     */
    @SerializedName("mains_forced_cut")
    @DatabaseField(columnName = "mains_forced_cut")
    private boolean mainsForcedCut;

    @SerializedName("ironbox_mode")
    @DatabaseField(columnName = "ironbox_mode")
    private boolean ironBoxMode;

    /**
     * A primitive int, so an absent "alarm_loadPercentage" key leaves it at 0.
     */
    @SerializedName("alarm_loadPercentage")
    @DatabaseField(columnName = "alarm_loadPercentage")
    private int alarmLoadPercentage;

    @SerializedName("holiday_mode")
    @DatabaseField(columnName = "holiday_mode")
    private boolean holidayMode;

    /**
     * Kept as text, so the database and Gson store the backup time exactly as received, with no
     * parsing.
     */
    @SerializedName("backup_time")
    @DatabaseField(columnName = "backup_time")
    private String backupTime;

    @SerializedName("buzzer_setting")
    @DatabaseField(columnName = "buzzer_setting")
    private String buzzerSetting;

    //switch_status
    @SerializedName("switch_status")
    @DatabaseField(columnName = "switch_status")
    private boolean switchStatus;


    public boolean isIronBoxMode() {
        return ironBoxMode;
    }

    public void setIronBoxMode(boolean ironBoxMode) {
        this.ironBoxMode = ironBoxMode;
    }

    public boolean isSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(boolean switchStatus) {
        this.switchStatus = switchStatus;
    }

    public String getBuzzerSetting() {
        return buzzerSetting;
    }

    public void setBuzzerSetting(String buzzerSetting) {
        this.buzzerSetting = buzzerSetting;
    }

    public String getBackupTime() {
        return backupTime;
    }

    public void setBackupTime(String backupTime) {
        this.backupTime = backupTime;
    }

    /**
     * Declared among the accessors, but persisted like any other field, under its Java name
     * "lastDaySinceInstalled". Gson also reads it from that same key.
     */
    @DatabaseField
    private String lastDaySinceInstalled;

    public String getLastDaySinceInstalled() {
        return lastDaySinceInstalled;
    }

    public void setLastDaySinceInstalled(String lastDaySinceInstalled) {
        this.lastDaySinceInstalled = lastDaySinceInstalled;
    }

    public String getLoadAlaramStatus() {
        return LoadAlaramStatus;
    }

    /**
     * Writes the capitalized field directly. The parameter name differs in case, so no this.
     * prefix is needed.
     */
    public void setLoadAlaramStatus(String loadAlaramStatus) {
        LoadAlaramStatus = loadAlaramStatus;
    }

    public float getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }
    public String getMobileAppRevision() {
        return mobileAppRevision;
    }

    public void setMobileAppRevision(String mobileAppRevision) {
        this.mobileAppRevision = mobileAppRevision;
    }

    public String getBackUpPercentage() {
        return backUpPercentage;
    }

    public void setBackUpPercentage(String backUpPercentage) {
        this.backUpPercentage = backUpPercentage;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * The key and the column carry the mixed-case name "total_WaterFillDays" exactly, and a lookup
     * that differs only in case will not match.
     */
    @SerializedName("total_WaterFillDays")
    @DatabaseField(columnName = "total_WaterFillDays")
    private String totalWaterFillDays;

    public String getTotalWaterFillDays() {
        return totalWaterFillDays;
    }

    public void setTotalWaterFillDays(String totalWaterFillDays) {
        this.totalWaterFillDays = totalWaterFillDays;
    }

    /**
     * Persisted and parsed like the other strings under "device_token". Null until it is set or
     * supplied by the JSON.
     */
    @SerializedName("device_token")
    @DatabaseField(columnName = "device_token")
    private String deviceToken;


    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public boolean isTurboMode() {
        return turboMode;
    }

    public void setTurboMode(boolean turboMode) {
        this.turboMode = turboMode;
    }

    /**
     * Despite the name, the total is held as a String, so callers must parse it before doing
     * arithmetic on it.
     */
    @SerializedName("total_MainsFail")
    @DatabaseField(columnName = "total_MainsFail")
    private String totalMainsFail;


    public String getTotalMainsFail() {
        return totalMainsFail;
    }

    public void setTotalMainsFail(String totalMainsFail) {
        this.totalMainsFail = totalMainsFail;
    }

    @SerializedName("total_days_sinceInstallation")
    @DatabaseField(columnName = "total_days_sinceInstallation")
    private String totalDaysSinceInstallation;

    public String getTotalDaysSinceInstallation() {
        return totalDaysSinceInstallation;
    }

    public void setTotalDaysSinceInstallation(String totalDaysSinceInstallation) {
        this.totalDaysSinceInstallation = totalDaysSinceInstallation;
    }

    public String getInverterMode() {
        return inverterMode;
    }

    public void setInverterMode(String inverterMode) {
        this.inverterMode = inverterMode;
    }

    /**
     * Like the other totals, this is a String exactly as the JSON supplied it.
     */
    @SerializedName("total_lowBattery")
    @DatabaseField(columnName = "total_lowBattery")
    private String totalLowBattery;

    public String getTotalLowBattery() {
        return totalLowBattery;
    }

    public void setTotalLowBattery(String totalLowBattery) {
        this.totalLowBattery = totalLowBattery;
    }

    @SerializedName("battery_type")
    @DatabaseField(columnName = "battery_type")
    private String batteryType;

    public String getBatteryType() {
        return batteryType;
    }

    public void setBatteryType(String batteryType) {
        this.batteryType = batteryType;
    }

    public String getProductRevision() {
        return productRevision;
    }

    public void setProductRevision(String productRevision) {
        this.productRevision = productRevision;
    }

    @SerializedName("total_shortCircuit")
    @DatabaseField(columnName = "total_shortCircuit")
    private String totalShortCircuit;

    public String getTotalShortCircuit() {
        return totalShortCircuit;
    }

    public void setTotalShortCircuit(String totalShortCircuit) {
        this.totalShortCircuit = totalShortCircuit;
    }

    public boolean isHolidayMode() {
        return holidayMode;
    }

    public void setHolidayMode(boolean holidayMode) {
        this.holidayMode = holidayMode;
    }

    public String getAlarmSetting() {
        return alarmSetting;
    }

    public void setAlarmSetting(String alarmSetting) {
        this.alarmSetting = alarmSetting;
    }

    /**
     * Field declarations sit after their accessors in several places. ORMLite and Gson find fields
     * by reflection, so where a field is declared has no effect on mapping.
     */
    @SerializedName("alarm_setting")
    @DatabaseField(columnName = "alarm_setting")
    private String alarmSetting;

//charging_mode

    public String getChargingMode() {
        return chargingMode;
    }

    public void setChargingMode(String chargingMode) {
        this.chargingMode = chargingMode;
    }

    @SerializedName("charging_mode")
    @DatabaseField(columnName = "charging_mode")
    private String chargingMode;




    /**
     * The accessor uses the get prefix for a boolean. It returns false when "extra_backup" was
     * absent.
     */
    public boolean getExtraBackup() {
        return extraBackup;
    }

    public void setExtraBackup(boolean extraBackup) {
        this.extraBackup = extraBackup;
    }

    @SerializedName("extra_backup")
    @DatabaseField(columnName = "extra_backup")
    private boolean extraBackup;

    public boolean getMainsForcedCut() {
        return mainsForcedCut;
    }

    public void setMainsForcedCut(boolean mainsForcedCut) {
        this.mainsForcedCut = mainsForcedCut;
    }

    public int getAlarmLoadPercentage() {
        return alarmLoadPercentage;
    }

    public void setAlarmLoadPercentage(int alarmLoadPercentage) {
        this.alarmLoadPercentage = alarmLoadPercentage;
    }

    public String getTotalWaterFillBalanceDays() {
        return totalWaterFillBalanceDays;
    }

    public void setTotalWaterFillBalanceDays(String totalWaterFillBalanceDays) {
        this.totalWaterFillBalanceDays = totalWaterFillBalanceDays;
    }

    /**
     * Named "total_WaterFillBalanceDays", which differs from "total_WaterFillDays" only by
     * "Balance", and is stored as text.
     */
    @SerializedName("total_WaterFillBalanceDays")
    @DatabaseField(columnName = "total_WaterFillBalanceDays")
    private String totalWaterFillBalanceDays;



    public String getScheduleGap() {
        return scheduleGap;
    }

    public void setScheduleGap(String scheduleGap) {
        this.scheduleGap = scheduleGap;
    }

    public String getTotalOverloadHappens() {
        return totalOverloadHappens;
    }

    public void setTotalOverloadHappens(String totalOverloadHappens) {
        this.totalOverloadHappens = totalOverloadHappens;
    }

    @SerializedName("total_overloadHappens")
    @DatabaseField(columnName = "total_overloadHappens")
    private String totalOverloadHappens;

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    /**
     * A primitive int: an absent "battery_percentage" key reads as 0, which cannot be told apart
     * from a real 0 percent.
     */
    @SerializedName("battery_percentage")
    @DatabaseField(columnName = "battery_percentage")
    private int batteryPercentage;

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    public String getBatteryAlaramStatus() {
        return BatteryAlaramStatus;
    }

    public void setBatteryAlaramStatus(String batteryAlaramStatus) {
        BatteryAlaramStatus = batteryAlaramStatus;
    }

    /**
     * A long that stays 0 when "log_time" is missing from the JSON.
     */
    @SerializedName("log_time")
    @DatabaseField(columnName = "log_time")
    private long logTime;

    public String getInverterModeText() {
        return inverterModeText;
    }

    public void setInverterModeText(String inverterModeText) {
        this.inverterModeText = inverterModeText;
    }

    public String getMaxBackup() {
        return maxBackup;
    }

    public void setMaxBackup(String maxBackup) {
        this.maxBackup = maxBackup;
    }

    /**
     * "max_backup" is kept as a String, like "backup_time".
     */
    @SerializedName("max_backup")
    @DatabaseField(columnName = "max_backup")
    private String maxBackup;

    public String getMainsFailStatus() {
        return mainsFailStatus;
    }

    public void setMainsFailStatus(String mainsFailStatus) {
        this.mainsFailStatus = mainsFailStatus;
    }

    /**
     * The status arrives and is stored as text under "mains_fail_status".
     */
    @SerializedName("mains_fail_status")
    @DatabaseField(columnName = "mains_fail_status")
    private String mainsFailStatus;




    /**
     * Returns the raw long as stored or parsed, with no conversion.
     */
    public long getLogTime() {
        return logTime;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }





}
