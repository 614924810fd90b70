package com.lorriro.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Persisted row for one product of the user's list, whatever its kind. The product code (INV,
 * STBR, PMP, SF1, VR1, PLG…) says which kind-specific table holds the rest. Column names are the
 * field names: ProductActions queries serialNumber, deviceToken, productCode and productType, and
 * DatabaseHelper's upgrades add unit, countryCode, countryName, timezoneId and timezoneName.
 */
@DatabaseTable(tableName = "product")
public class Product {

    /**
     * Primary key that cannot be null. Storing two objects with the same serial number addresses
     * one row.
     */
    @DatabaseField(canBeNull = false, id = true)
    private String serialNumber;

    @DatabaseField
    private String productName;

    @DatabaseField
    private String productCode;

    /**
     * 1 marks a product saved locally without registering it (a skipped fan); 0 otherwise.
     */
    @DatabaseField
    private int productType;

    @DatabaseField
    private String modelId;

    @DatabaseField
    private String modelName;

    @DatabaseField
    private String deviceToken;

    @DatabaseField
    private String deviceCode;

    @DatabaseField
    private String dealerName;

    @DatabaseField
    private String dealerNumber;

    @DatabaseField
    private String purchaseDate;

    /**
     * Kept as text; rows from before the unit column came in hold '5'.
     */
    @DatabaseField
    private String unit;

    @DatabaseField
    private String countryCode;

    @DatabaseField
    private String countryName;

    @DatabaseField
    private String timezoneId;

    @DatabaseField
    private String timezoneName;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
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

    public String getDealerName() {
        return dealerName;
    }

    public void setDealerName(String dealerName) {
        this.dealerName = dealerName;
    }

    public String getDealerNumber() {
        return dealerNumber;
    }

    public void setDealerNumber(String dealerNumber) {
        this.dealerNumber = dealerNumber;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public void setTimezoneName(String timezoneName) {
        this.timezoneName = timezoneName;
    }
}
