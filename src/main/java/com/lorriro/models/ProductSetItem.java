/*
 * Holds category names as a String array and two raw, untyped Maps named for product names and
 * product codes. Setters store the given references as they are, so nothing checks key or value
 * types.
 */
package com.lorriro.models;

import java.util.Map;

public class ProductSetItem {

    private String[] categoryName;
    private Map productName;
    private Map productCode;

    public String[] getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String[] categoryName) {
        this.categoryName = categoryName;
    }

    public Map getProductName() {
        return productName;
    }

    public void setProductName(Map productName) {
        this.productName = productName;
    }

    public Map getProductCode() {
        return productCode;
    }

    public void setProductCode(Map productCode) {
        this.productCode = productCode;
    }

}
