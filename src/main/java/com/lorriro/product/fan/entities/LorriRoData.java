/*
 * Maps each fan command or state key to a short text code. Text codes are read through
 * getDataValue(). LED_RGB is the one exception: it must go through the four-argument overload,
 * which builds a binary frame instead.
 */
package com.lorriro.product.fan.entities;

public enum LorriRoData {

    FAN_ON("VF1"),
    FAN_OFF("VF0"),
    FAN_SPEED("VFL"),
    LED_ON("VPP1"),
    LED_OFF("VPP0"),
    LED_RGB("VRGB"),
    INTELLIGENT_MODE_ON("VI1"),
    INTELLIGENT_MODE_OFF("VI0"),
    INTENSITY("VL"),
    TIMER("VT"),
    BREEZE_MODE("VB"),
    FADE_MODE("VA2"),
    FLASH_MODE("VA1"),
    MOOD_MODE_OFF("VA0"),
    MANUAL_MODE_ON("VM0"),
    MANUAL_MODE_OFF("VM1"),
    RHYTHM_MODE("VYM"),
    RHYTHM_MODE_ON("VYM1"),
    RHYTHM_MODE_OFF("VYM0"),
    FAN_STATE("F0"),
    FAN_MODE_STATE("F1"),
    TIMER_MODE_STATE("F2"),
    FAN_SPEED_STATE("F4"),
    LIGHT_STATE("L0"),
    LIGHT_MODE_STATE("L1"),
    VERSION_CHECK("VN");


    private final String dataValue;

    LorriRoData(String dataValue) {
        this.dataValue =  dataValue;
    }

    /**
     * Throws for LED_RGB so that its code cannot be sent without colour values. Every other
     * constant returns its stored code unchanged.
     */
    public String getDataValue() {
        if(dataValue.equals("VRGB"))
            throw new RuntimeException("Please insert rgb values in parameters for sending RGB values!");
        return dataValue;
    }

    /**
     * Builds the two "VR" header bytes followed by intensity, red, green and blue, so the result
     * is six bytes long. Any constant other than LED_RGB throws.
     */
    public byte[] getDataValue(int intensity, int red, int green, int blue) {
        if(!dataValue.equals("VRGB"))
            throw new RuntimeException("This method should only be used for sending RGB values!");
        byte[] header = "VR".getBytes();
        byte[] rgbByteArray = new byte[header.length +4];

        System.arraycopy(header,0, rgbByteArray,0, header.length);
        // Each cast keeps only the low eight bits, so 255 becomes -1 as a signed byte and 256
        // wraps to 0.
        rgbByteArray[header.length] = (byte) intensity;
        rgbByteArray[header.length+1] = (byte) red;
        rgbByteArray[header.length+2] = (byte) green;
        rgbByteArray[header.length+3] = (byte) blue;

        return rgbByteArray;
    }
}
