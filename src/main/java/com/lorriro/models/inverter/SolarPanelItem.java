/*
 * Serializable record of one solar panel: id, material code, brand, model, serial number, capacity
 * and two boolean flags, isLorriro and isCustomBrand. The class stores each value as given, with
 * no check between the flags and the brand text.
 */
package com.lorriro.models.inverter;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; changing the
 * fields stops older serialized copies from reading back.
 */
public class SolarPanelItem implements Serializable {
    /**
     * Only id starts as an empty string; the other strings start null, and both flags start false
     * on the no-arg constructor.
     */
    private String id = "";
    private String materialCode;
    private String panelBrand;
    private String panelModel;
    private String panelSerialNumber;
    /**
     * Capacity is a free String with no unit or range check, so any numeric use has to parse it
     * first and handle failure.
     */
    private String panelCapacity;
    private boolean isLorriro;
    private boolean isCustomBrand;

    public SolarPanelItem() {

    }

    /**
     * Six String parameters in a row, so swapped arguments such as serial number and capacity
     * still compile; so do the two swapped booleans.
     */
    public SolarPanelItem(String id, String materialCode, String panelBrand, String panelModel, String panelSerialNumber, String panelCapacity, boolean isLorriro, boolean isCustomBrand) {
        this.id = id;
        this.materialCode = materialCode;
        this.panelBrand = panelBrand;
        this.panelModel = panelModel;
        this.panelSerialNumber = panelSerialNumber;
        this.panelCapacity = panelCapacity;
        this.isLorriro = isLorriro;
        this.isCustomBrand = isCustomBrand;
    }

    public String getPanelBrand() {
        return panelBrand;
    }

    public void setPanelBrand(String panelBrand) {
        this.panelBrand = panelBrand;
    }

    public String getPanelModel() {
        return panelModel;
    }

    public void setPanelModel(String panelModel) {
        this.panelModel = panelModel;
    }

    public String getPanelSerialNumber() {
        return panelSerialNumber;
    }

    public void setPanelSerialNumber(String panelSerialNumber) {
        this.panelSerialNumber = panelSerialNumber;
    }

    public String getPanelCapacity() {
        return panelCapacity;
    }

    public void setPanelCapacity(String panelCapacity) {
        this.panelCapacity = panelCapacity;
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
