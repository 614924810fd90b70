/*
 * Serializable record of one battery: id, material code, brand, model, serial number and two
 * boolean flags, isLorriro and isCustomBrand. The class stores the flags without checking them
 * against each other or against the brand text.
 */
package com.lorriro.models.inverter;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; adding or renaming
 * a field changes it and stops older serialized copies from reading back.
 */
public class BatteryItem implements Serializable {
    /**
     * Only id starts as an empty string, so a no-arg instance returns "" from getId but null from
     * the other string getters; the full constructor can still set id to null.
     */
    private String id = "";
    private String materialCode;
    private String batteryBrand;
    private String batteryModel;
    private String batterySerialNumber;
    /**
     * Both flags default to false on the no-arg constructor.
     */
    private boolean isLorriro;

    private boolean isCustomBrand;

    public BatteryItem() {

    }

    /**
     * Five String parameters in a row mean that swapped arguments, such as brand and model, still
     * compile, and so do the two swapped booleans.
     */
    public BatteryItem(String id, String materialCode, String batteryBrand, String batteryModel, String batterySerialNumber, boolean isLorriro, boolean isCustomBrand) {
        this.id = id;
        this.materialCode = materialCode;
        this.batteryBrand = batteryBrand;
        this.batteryModel = batteryModel;
        this.batterySerialNumber = batterySerialNumber;
        this.isLorriro = isLorriro;
        this.isCustomBrand = isCustomBrand;
    }

    public String getBatteryBrand() {
        return batteryBrand;
    }

    public void setBatteryBrand(String batteryBrand) {
        this.batteryBrand = batteryBrand;
    }

    public String getBatteryModel() {
        return batteryModel;
    }

    public void setBatteryModel(String batteryModel) {
        this.batteryModel = batteryModel;
    }

    public String getBatterySerialNumber() {
        return batterySerialNumber;
    }

    public void setBatterySerialNumber(String batterySerialNumber) {
        this.batterySerialNumber = batterySerialNumber;
    }

    public boolean isLorriro() {
        return isLorriro;
    }

    /**
     * The accessors drop the "is" prefix, so JavaBean-style tools see these properties as lorriro
     * and customBrand.
     */
    public void setLorriro(boolean lorriro) {
        isLorriro = lorriro;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMaterialCode() {
        return materialCode;
    }

    public void setMaterialCode(String materialCode) {
        this.materialCode = materialCode;
    }

    public boolean isCustomBrand() {
        return isCustomBrand;
    }

    public void setCustomBrand(boolean customBrand) {
        isCustomBrand = customBrand;
    }
}
