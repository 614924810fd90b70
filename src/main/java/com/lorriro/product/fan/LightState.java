/*
 * Adds red, green and blue bytes to DeviceState. All three start at 0 in a new state, and the copy
 * constructor and deepCopy carry them over along with whatever DeviceState copies.
 */
package com.lorriro.product.fan;

/**
 * Colour of a light, one byte per channel as sent with LightModelApi.
 */
public class LightState extends DeviceState
{
    private byte mRed;
    private byte mGreen;
    private byte mBlue;

    public LightState()
    {
        super();
    }

    public LightState(LightState other)
    {
        super(other);
        mRed = other.mRed;
        mGreen = other.mGreen;
        mBlue = other.mBlue;
    }

    @Override
    public DeviceState deepCopy()
    {
        return new LightState(this);
    }

    @Override
    public StateType getType() { return StateType.LIGHT; }

    /**
     * Java bytes are signed, so a channel value of 200 reads back as -56; mask it with 0xFF to get
     * 0 to 255.
     */
    public byte getRed() { return mRed; }
    public void setRed(byte red) { mRed = red; }
    public byte getGreen() { return mGreen; }
    public void setGreen(byte green) { mGreen = green; }
    public byte getBlue() { return mBlue; }
    public void setBlue(byte blue) { mBlue = blue; }
}
