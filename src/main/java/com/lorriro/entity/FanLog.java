/*
 * Holds one row of fan and LED usage data, which ORMLite maps onto a table through the
 * @DatabaseField annotations. Each field carries an explicit coded column name, so the Java field
 * names never reach the schema: renaming a field is harmless, but changing a columnName points it
 * at a different column. Most values are ints that start at 0, the rest are strings that start as
 * null, and the row is keyed by deviceId. The getter and setter pairs only read and write the
 * fields, with no checks, so a caller fills an instance and passes it to an ORMLite DAO to store.
 */
package com.lorriro.entity;

import com.j256.ormlite.field.DatabaseField;

/**
 * ORMLite builds instances through the implicit no-argument constructor and then sets fields by
 * reflection. A constructor that takes parameters therefore needs an explicit no-argument one
 * beside it.
 */
public class FanLog {
    /**
     * The int fields from here through ledIntensity all default to 0. A freshly built row stores 0
     * in each of these columns until a setter changes it, because ORMLite writes the Java field
     * value, not a database default.
     */
    @DatabaseField(columnName = "VG903")
    private int fanStatusOn=0;

    @DatabaseField(columnName = "VG904")
    private int fanStatusOff=0;

    @DatabaseField(columnName = "VG905")
    private int fanSpeedOne=0;

    @DatabaseField(columnName = "VG906")
    private int fanSpeedTwo=0;

    @DatabaseField(columnName = "VG907")
    private int fanSpeedThree=0;

    @DatabaseField(columnName = "VG908")
    private int fanSpeedFour=0;

    @DatabaseField(columnName = "VG909")
    private int fanSpeedFive=0;

    @DatabaseField(columnName = "VG910")
    private int fanSpeedSix=0;

    @DatabaseField(columnName = "VG911")
    private int fanSpeedSeven=0;

    @DatabaseField(columnName = "VG912")
    private int fanSpeedEight=0;

    @DatabaseField(columnName = "VG913")
    private int breezeModeOne=0;

    @DatabaseField(columnName = "VG914")
    private int breezeModeTwo=0;

    @DatabaseField(columnName = "VG915")
    private int breezeModeThree=0;

    @DatabaseField(columnName = "VG916")
    private int fanIMode=0;

    @DatabaseField(columnName = "VG917")
    private int fanTimer=0;

    @DatabaseField(columnName = "VG918")
    private int ledStatusOn=0;

    @DatabaseField(columnName = "VG919")
    private int ledStatusOff=0;

    @DatabaseField(columnName = "VG920")
    private int ledColorRed=0;

    @DatabaseField(columnName = "VG921")
    private int ledColorGreen=0;

    @DatabaseField(columnName = "VG922")
    private int ledColorBlue=0;

    @DatabaseField(columnName = "VG923")
    private int ledColorYellow=0;

    @DatabaseField(columnName = "VG924")
    private int ledColorPink=0;

    @DatabaseField(columnName = "VG925")
    private int ledColorWhite=0;

    @DatabaseField(columnName = "VG926")
    private int ledColorLightBlue=0;

    @DatabaseField(columnName = "VG927")
    private int ledColor65k=0;

    @DatabaseField(columnName = "VG928")
    private int ledRhythm1=0;

    /**
     * The capitalised field name does not affect the column, which comes from columnName.
     * getLedRhythm2 and setLedRhythm2 further down are the accessors that reach it.
     */
    @DatabaseField(columnName = "VG929")
    private int LedRhythm2=0;

    @DatabaseField(columnName = "VG930")
    private int LedRhythm3=0;

    @DatabaseField(columnName = "VG931")
    private int ledFlash=0;

    @DatabaseField(columnName = "VG932")
    private int ledFade=0;

    @DatabaseField(columnName = "VG933")
    private int ledIntensity=0;

    /**
     * String columns start as null. These annotations leave canBeNull at its default of true, so
     * ORMLite stores NULL for any string that is never set.
     */
    @DatabaseField(columnName = "VG934")
    private String ledMeshControl=null;

    /**
     * Plain int with no increment helper, so a caller must read it, add to it and set it back. A
     * value pushed past Integer.MAX_VALUE wraps to a negative number.
     */
    @DatabaseField(columnName = "VG935")
    private int timesAppOpened=0;

    @DatabaseField(columnName = "VG937")
    private String mobilePhoneMakesAndModel=null;

    @DatabaseField(columnName = "VG938")
    private String androidIosVersion=null;

    /**
     * Unlike the other strings this has no initializer, but a reference field still starts as
     * null, so the effect is the same.
     */
    @DatabaseField(columnName = "VG901")
    private String macAddress;

    @DatabaseField(columnName = "VG902")
    private String qrCode=null;

    @DatabaseField(columnName = "gprmc")
    private String locationBasedGPS=null;

    /**
     * Kept as free text rather than a date type, so no format is checked and whatever string was
     * set is what gets stored.
     */
    @DatabaseField(columnName = "VG008")
    private String appDateTime=null;

    /**
     * Primary key of the row: id = true makes ORMLite update, refresh and delete by this value,
     * and canBeNull = false forbids a NULL column. An int that is never set is 0, so two instances
     * that never had setDeviceId called share the key 0, and a create-or-update of the second
     * overwrites the first.
     */
    @DatabaseField(canBeNull = false, columnName = "deviceID", id = true)
    private int deviceId;

    /**
     * Each accessor copies a value in or out with no validation or conversion, so ranges such as
     * non-negative counts are not enforced here.
     */
    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public int getFanStatusOn() {
        return fanStatusOn;
    }

    public void setFanStatusOn(int fanStatusOn) {
        this.fanStatusOn = fanStatusOn;
    }

    public int getFanStatusOff() {
        return fanStatusOff;
    }

    public void setFanStatusOff(int fanStatusOff) {
        this.fanStatusOff = fanStatusOff;
    }

    public int getFanSpeedOne() {
        return fanSpeedOne;
    }

    public void setFanSpeedOne(int fanSpeedOne) {
        this.fanSpeedOne = fanSpeedOne;
    }

    public int getFanSpeedTwo() {
        return fanSpeedTwo;
    }

    public void setFanSpeedTwo(int fanSpeedTwo) {
        this.fanSpeedTwo = fanSpeedTwo;
    }

    public int getFanSpeedThree() {
        return fanSpeedThree;
    }

    public void setFanSpeedThree(int fanSpeedThree) {
        this.fanSpeedThree = fanSpeedThree;
    }

    public int getFanSpeedFour() {
        return fanSpeedFour;
    }

    public void setFanSpeedFour(int fanSpeedFour) {
        this.fanSpeedFour = fanSpeedFour;
    }

    public int getFanSpeedFive() {
        return fanSpeedFive;
    }

    public void setFanSpeedFive(int fanSpeedFive) {
        this.fanSpeedFive = fanSpeedFive;
    }

    public int getFanSpeedSix() {
        return fanSpeedSix;
    }

    public void setFanSpeedSix(int fanSpeedSix) {
        this.fanSpeedSix = fanSpeedSix;
    }

    public int getFanSpeedSeven() {
        return fanSpeedSeven;
    }

    public void setFanSpeedSeven(int fanSpeedSeven) {
        this.fanSpeedSeven = fanSpeedSeven;
    }

    public int getFanSpeedEight() {
        return fanSpeedEight;
    }

    public void setFanSpeedEight(int fanSpeedEight) {
        this.fanSpeedEight = fanSpeedEight;
    }

    public int getBreezeModeOne() {
        return breezeModeOne;
    }

    public void setBreezeModeOne(int breezeModeOne) {
        this.breezeModeOne = breezeModeOne;
    }

    public int getBreezeModeTwo() {
        return breezeModeTwo;
    }

    public void setBreezeModeTwo(int breezeModeTwo) {
        this.breezeModeTwo = breezeModeTwo;
    }

    public int getBreezeModeThree() {
        return breezeModeThree;
    }

    public void setBreezeModeThree(int breezeModeThree) {
        this.breezeModeThree = breezeModeThree;
    }

    public int getFanIMode() {
        return fanIMode;
    }

    public void setFanIMode(int fanIMode) {
        this.fanIMode = fanIMode;
    }

    public int getFanTimer() {
        return fanTimer;
    }

    public void setFanTimer(int fanTimer) {
        this.fanTimer = fanTimer;
    }

    public int getLedStatusOn() {
        return ledStatusOn;
    }

    public void setLedStatusOn(int ledStatusOn) {
        this.ledStatusOn = ledStatusOn;
    }

    public int getLedStatusOff() {
        return ledStatusOff;
    }

    public void setLedStatusOff(int ledStatusOff) {
        this.ledStatusOff = ledStatusOff;
    }

    public int getLedColorRed() {
        return ledColorRed;
    }

    public void setLedColorRed(int ledColorRed) {
        this.ledColorRed = ledColorRed;
    }

    public int getLedColorGreen() {
        return ledColorGreen;
    }

    public void setLedColorGreen(int ledColorGreen) {
        this.ledColorGreen = ledColorGreen;
    }

    public int getLedColorBlue() {
        return ledColorBlue;
    }

    public void setLedColorBlue(int ledColorBlue) {
        this.ledColorBlue = ledColorBlue;
    }

    public int getLedColorYellow() {
        return ledColorYellow;
    }

    public void setLedColorYellow(int ledColorYellow) {
        this.ledColorYellow = ledColorYellow;
    }

    public int getLedColorPink() {
        return ledColorPink;
    }

    public void setLedColorPink(int ledColorPink) {
        this.ledColorPink = ledColorPink;
    }

    public int getLedColorWhite() {
        return ledColorWhite;
    }

    public void setLedColorWhite(int ledColorWhite) {
        this.ledColorWhite = ledColorWhite;
    }

    public int getLedColorLightBlue() {
        return ledColorLightBlue;
    }

    public void setLedColorLightBlue(int ledColorLightBlue) {
        this.ledColorLightBlue = ledColorLightBlue;
    }

    public int getLedColor65k() {
        return ledColor65k;
    }

    public void setLedColor65k(int ledColor65k) {
        this.ledColor65k = ledColor65k;
    }

    public int getLedRhythm1() {
        return ledRhythm1;
    }

    public void setLedRhythm1(int ledRhythm1) {
        this.ledRhythm1 = ledRhythm1;
    }

    public int getLedFlash() {
        return ledFlash;
    }

    public void setLedFlash(int ledFlash) {
        this.ledFlash = ledFlash;
    }

    public int getLedFade() {
        return ledFade;
    }

    public void setLedFade(int ledFade) {
        this.ledFade = ledFade;
    }

    public int getLedIntensity() {
        return ledIntensity;
    }

    public void setLedIntensity(int ledIntensity) {
        this.ledIntensity = ledIntensity;
    }

    public String getLedMeshControl() {
        return ledMeshControl;
    }

    /**
     * Accepts null, which clears the column back to NULL on the next write.
     */
    public void setLedMeshControl(String ledMeshControl) {
        this.ledMeshControl = ledMeshControl;
    }

    public String getLocationBasedGPS() {
        return locationBasedGPS;
    }

    public void setLocationBasedGPS(String locationBasedGPS) {
        this.locationBasedGPS = locationBasedGPS;
    }

    public String getAppDateTime() {
        return appDateTime;
    }

    public void setAppDateTime(String appDateTime) {
        this.appDateTime = appDateTime;
    }

    public int getTimesAppOpened() {
        return timesAppOpened;
    }

    public void setTimesAppOpened(int timesAppOpened) {
        this.timesAppOpened = timesAppOpened;
    }

    public String getMobilePhoneMakesAndModel() {
        return mobilePhoneMakesAndModel;
    }

    public void setMobilePhoneMakesAndModel(String mobilePhoneMakesAndModel) {
        this.mobilePhoneMakesAndModel = mobilePhoneMakesAndModel;
    }

    public String getAndroidIosVersion() {
        return androidIosVersion;
    }

    public void setAndroidIosVersion(String androidIosVersion) {
        this.androidIosVersion = androidIosVersion;
    }

    /**
     * deviceId is read and written like any other field. Changing it on a stored instance makes
     * ORMLite address a different row on the next update.
     */
    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getLedRhythm2() {
        return LedRhythm2;
    }

    /**
     * Assigns the capitalised field directly. No this. prefix is needed because the parameter name
     * differs from the field name in case.
     */
    public void setLedRhythm2(int ledRhythm2) {
        LedRhythm2 = ledRhythm2;
    }

    public int getLedRhythm3() {
        return LedRhythm3;
    }

    public void setLedRhythm3(int ledRhythm3) {
        LedRhythm3 = ledRhythm3;
    }
}
