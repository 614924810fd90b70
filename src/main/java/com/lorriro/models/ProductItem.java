/*
 * Holds what one product card shows and acts on: names and identifiers from a Product, an icon
 * resource, the local-only flag, the configured status and a selection flag. Every field starts at
 * its Java default (null, 0 or false), so a new card reads configuredStatus 0 and is not selected
 * until someone sets them. Each field has a plain getter and setter with no checks.
 */
package com.lorriro.models;

/**
 * One card of the product list, built from a stored Product and the state of its kind-specific
 * row.
 */
public class ProductItem {

    private String name;

    private String code;

    private String model;

    /**
     * When it is copied from a Product, this is that row's primary key, so it is the value that
     * ties the card back to its stored row.
     */
    private String serialNumber;

    private String deviceToken;

    private String deviceCode;

    /**
     * Drawable resource id.
     */
    private int icon;

    /**
     * 1 for a product saved locally without registering it, as in Product.
     */
    private int productType;

    /**
     * 1 = not configured, 2 = not registered, 3 = ready; 0 until worked out.
     */
    private int configuredStatus;

    /**
     * Screen state only; Product has no matching column, so it is never saved.
     */
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public int getConfiguredStatus() {
        return configuredStatus;
    }

    /**
     * No range check is made, so a value outside 0 to 3 is kept as given.
     */
    public void setConfiguredStatus(int configuredStatus) {
        this.configuredStatus = configuredStatus;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
