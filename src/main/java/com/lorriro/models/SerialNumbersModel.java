/*
 * Carries one serial number, model name and material code, all set by the only constructor and
 * replaceable through setters.
 */
package com.lorriro.models;

public class SerialNumbersModel {

    private String serial_number;
    private String ModelName;
    private String MaterialCode;

    public SerialNumbersModel(String serial_number, String modelName, String materialCode) {
        this.serial_number = serial_number;
        // No this. is needed here: the parameters are lowercase, so they do not shadow the
        // capitalised fields ModelName and MaterialCode.
        ModelName = modelName;
        MaterialCode = materialCode;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public String getModelName() {
        return ModelName;
    }

    public void setModelName(String modelName) {
        ModelName = modelName;
    }

    public String getMaterialCode() {
        return MaterialCode;
    }

    public void setMaterialCode(String materialCode) {
        MaterialCode = materialCode;
    }
}
