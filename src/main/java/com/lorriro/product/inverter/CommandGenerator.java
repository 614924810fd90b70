/*
 * Builds eight-byte command frames as byte arrays. Each public static method either returns a
 * fixed frame or formats its argument into the frame, and all of them pass a space-separated hex
 * string to convertingToByteArray. That helper parses the string and keeps the result in a static
 * map, so repeated calls with the same string return the same array instance. Every frame here
 * starts with 0xFF and ends with 0xFF 0xFF. In the methods that format a number, bytes two and
 * three carry a 16-bit value low byte first, and bytes four and five hold a per-command code pair.
 * Byte six is 0x01 in most get methods and 0x00 in the set methods.
 */
package com.lorriro.product.inverter;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The class has only static factories and one private converter. The memo map is its only state:
 * it is filled on the first request for each distinct string and is never cleared in the code
 * shown.
 */
public class CommandGenerator
{
    // Static cache for command byte arrays (memoization)
    private static final HashMap<String, byte[]> commandCache = new HashMap<>();

    /**
     * Uses exactly the same string as getModeStatusCommand. After the first call, both methods
     * therefore return one shared cached array, and a caller that writes into it changes what the
     * other returns.
     */
    public static byte[] getAlarmCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x1E 0x0C 0x01 0xFF 0xFF");
    }

    /**
     * Reads the code pair 0xC8 0x0B, which setConfigurationStatusCommand writes with byte six set
     * to 0x00.
     */
    public static byte[] getConfigurationStatusCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0xC8 0x0B 0x01 0xFF 0xFF");
    }

    /**
     * Unlike the read frames, the value bytes here are 0xCE 0xFA rather than 0xFF 0xFF, and byte
     * six is 0x00.
     */
    public static byte[] flashWriteCommand()
    {
        return convertingToByteArray("0xFF 0xCE 0xFA 0x02 0x0C 0x00 0xFF 0xFF");
    }

    /**
     * Takes the last four characters of the trimmed ID as a decimal number and sends it low byte
     * first. Example: "XYZ1234" gives 1234, hex "4D2", padded to "04D2", so LSB "D2" and MSB "04",
     * and the frame is 0xFF 0xD2 0x04 0xC8 0x0B 0x00 0xFF 0xFF. An ID shorter than four characters
     * throws StringIndexOutOfBoundsException. Non-digit characters among those four throw
     * NumberFormatException.
     */
    public static byte[] setConfigurationStatusCommand(String CHARGER_ID)
    {
        String test = CHARGER_ID.trim();
        String interestingData;
        interestingData = test.substring(test.length() - 4);

        int decimal = Integer.parseInt(interestingData);

        String hex = Integer.toString(decimal, 16);

        hex = hex.toUpperCase();
        while (hex.length() < 4) hex = "0".concat(hex); //prepend zeroes to make it HEX 4 character

        // For digits 0000 to 9999 the hex is at most 270F, so after padding the string is exactly
        // four characters and each substring takes two digits.
        String LSB = hex.substring(2, 4);
        String MSB = hex.substring(0, 2);

        String command = "0xFF 0x" + LSB + " 0x" + MSB + " 0xC8 0x0B 0x00 0xFF 0xFF";

        return convertingToByteArray(command);
    }

    /**
     * Reads the local wall-clock time from the default Calendar, counts the seconds since
     * midnight, halves that count and sends it low byte first under code 0x36 0x0C. Example:
     * 13:45:30 is 49530 seconds, halved to 24765, hex 60BD, giving value bytes 0xBD 0x60. The
     * largest count, 86399 / 2 = 43199 (A8BF), still fits in four hex digits. The padding below
     * therefore only matters in the first 8192 seconds after midnight.
     */
    public static byte[] setPresentTimeCommand()
    {

        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        //-------Seconds since midnight, halved-------
        int totalseconds = (hour * 3600) + (minute * 60) + second;
        // Integer division drops the odd second, so 13:45:30 and 13:45:31 produce the same frame.
        int timerModed = totalseconds / 2;
        String timerHexa = Integer.toString(timerModed, 16).toUpperCase();
        while (timerHexa.length() < 4) timerHexa = "0".concat(timerHexa);
        //-------Converting timer HEX format to Little-Endian format----

        String timerLSB = timerHexa.substring(timerHexa.length() - 2);
        // On the padded four-digit string this takes exactly the high two digits, so each token
        // passed to the converter is 0x followed by two digits.
        String timerMSB = timerHexa.substring(0, timerHexa.length()-2);

        String command = "0xFF 0x" + timerLSB + " 0x" + timerMSB + " 0x36 0x0C 0x00 0xFF 0xFF";

        return convertingToByteArray(command);

    }
    /**
     * Writes value 1 to code 0x34 0x0C. This is a separate frame from setPresentTimeCommand, which
     * writes the time to 0x36 0x0C.
     */
    public static byte[] setPresentTimeFlagCommand()
    {
        return convertingToByteArray("0xFF 0x01 0x00 0x34 0x0C 0x00 0xFF 0xFF");
    }
    /**
     * Multiplies capacity by 180 and sends the product low byte first under 0xCC 0x0B, the pair
     * read by getSelectedBattery and getBatteryCapacityCommand. Example: 150 gives 27000, hex
     * 6978, value bytes 0x78 0x69. The hex is not padded, so capacity 1 gives "B4", MSB is empty,
     * the token is just "0x", and the converter leaves that byte 0. Capacity 0 gives "0", and the
     * substring call throws. A product above 0xFFFF, such as 400 giving 72000 (11940), yields a
     * three-digit high part, and the byte cast keeps only 0x19 of it.
     */
    public static byte[] setSelectedBattery(int capacity)
    {

        float curr_capacity = capacity;
        // A float holds integers exactly up to 2^24, so the later cast returns the exact product
        // for capacities up to about 93,000.
        curr_capacity = curr_capacity * 180;

        String hex = Integer.toString((int)curr_capacity, 16);

        hex = hex.toUpperCase();

        String MSB = hex.substring(0, hex.length()-2);
        String LSB = hex.substring(hex.length() - 2);

        String command = "0xFF 0x" + LSB + " 0x" + MSB + " 0xCC 0x0B 0x00 0xFF 0xFF";

        return convertingToByteArray(command);
    }
    /**
     * Uses the same arithmetic and edge cases as setSelectedBattery, but writes to 0x3C 0x0C, the
     * pair read by getBatteryPercentageCommand.
     */
    public static byte[] setSelectedBatteryTest1(int capacity)
    {

        float curr_capacity = capacity;
        curr_capacity = curr_capacity * 180;

        String hex = Integer.toString((int)curr_capacity, 16);

        hex = hex.toUpperCase();

        String MSB = hex.substring(0, hex.length()-2);
        String LSB = hex.substring(hex.length() - 2);

        String command = "0xFF 0x" + LSB + " 0x" + MSB + " 0x3C 0x0C 0x00 0xFF 0xFF";

        return convertingToByteArray(command);
    }
    /**
     * Reads the same code pair as getBatteryCapacityCommand, but with value bytes 0x00 0x00
     * instead of 0xFF 0xFF, so the two produce different cached arrays.
     */
    public static byte[] getSelectedBattery()
    {
        return convertingToByteArray("0xFF 0x00 0x00 0xCC 0x0B 0x01 0xFF 0xFF");
    }
    public static byte[] getSwitchStatusCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x16 0x0C 0x01 0xFF 0xFF");
    }
    /**
     * True writes 1 and false writes 0 to 0x16 0x0C, the pair that getSwitchStatusCommand reads.
     * The iron box, mains forced cut, turbo and holiday setters follow the same pattern on their
     * own codes.
     */
    public static byte[] setSwitchStatusCommand(boolean isOpted)
    {
        if(isOpted){
            return convertingToByteArray("0xFF 0x01 0x00 0x16 0x0C 0x00 0xFF 0xFF");
        }
        else{
            return convertingToByteArray("0xFF 0x00 0x00 0x16 0x0C 0x00 0xFF 0xFF");
        }
    }
    public static byte[] getModeStatusCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x1E 0x0C 0x01 0xFF 0xFF");
    }
    public static byte[] getModelNumberCommand()
    {

        return convertingToByteArray("0xFF 0xFF 0xFF 0xB0 0x0B 0x01 0xFF 0xFF");

    }
    public static byte[] getLoadPercentageCommand()
    {

        return convertingToByteArray("0xFF 0xFF 0xFF 0x2C 0x0C 0x01 0xFF 0xFF");
    }
    public static byte[] getBatteryPercentageCommand()
    {

        return convertingToByteArray("0xFF 0xFF 0xFF 0x3C 0x0C 0x01 0xFF 0xFF");

    }
    public static byte[] getBatteryCapacityCommand()
    {

        return convertingToByteArray("0xFF 0xFF 0xFF 0xCC 0x0B 0x01 0xFF 0xFF");

    }

    public static byte[] getNumberOfBatteriesCommand()
    {

        return convertingToByteArray("0xFF 0xFF 0xFF 0x74 0x0C 0x01 0xFF 0xFF");

    }

    public static byte[] getSolarGaugeCommand()
    {

        return convertingToByteArray("0xFF 0xFF 0xFF 0x96 0x0C 0x01 0xFF 0xFF");

    }

    public static byte[] getBatteryRemainingCommand()
    {

        return convertingToByteArray("0xFF 0xFF 0xFF 0x38 0x0C 0x01 0xFF 0xFF");

    }

    public static byte[] getVoltageRegulatorCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x24 0x0C 0x01 0xFF 0xFF");
    }

    /**
     * Values 1 to 7 are written as themselves in the low value byte. Any other value, including 0
     * and negatives, sends 0.
     */
    public static byte[] setVoltageRegulatorCommand(int value)
    {
        switch (value)
        {
            case 1:
                return convertingToByteArray("0xFF 0x01 0x00 0x24 0x0C 0x00 0xFF 0xFF");
            case 2:
                return convertingToByteArray("0xFF 0x02 0x00 0x24 0x0C 0x00 0xFF 0xFF");
            case 3:
                return convertingToByteArray("0xFF 0x03 0x00 0x24 0x0C 0x00 0xFF 0xFF");
            case 4:
                return convertingToByteArray("0xFF 0x04 0x00 0x24 0x0C 0x00 0xFF 0xFF");
            case 5:
                return convertingToByteArray("0xFF 0x05 0x00 0x24 0x0C 0x00 0xFF 0xFF");
            case 6:
                return convertingToByteArray("0xFF 0x06 0x00 0x24 0x0C 0x00 0xFF 0xFF");
            case 7:
                return convertingToByteArray("0xFF 0x07 0x00 0x24 0x0C 0x00 0xFF 0xFF");
            default:
                return convertingToByteArray("0xFF 0x00 0x00 0x24 0x0C 0x00 0xFF 0xFF");

        }

    }
    public static byte[] getIronBoxModeCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x26 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] setIronBoxModeCommand(boolean isOpted)
    {
        if(isOpted){
            return convertingToByteArray("0xFF 0x01 0x00 0x26 0x0C 0x00 0xFF 0xFF");
        }
        else{
            return convertingToByteArray("0xFF 0x00 0x00 0x26 0x0C 0x00 0xFF 0xFF");
        }
    }
    public static byte[] getMainsForcedCutTimeCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x2A 0x0C 0x01 0xFF 0xFF");

    }

    /**
     * Only 30, 60, 120, 180 and 240 are encoded, each as its own value in the low byte (240 is
     * 0xF0), so the high byte stays 0x00. Every other input writes 0 to 0x2A 0x0C.
     */
    public static byte[] setMainsForcedCutTimeCommand(int value)
    {

        switch (value)
        {
            case 30:
                return convertingToByteArray("0xFF 0x1E 0x00 0x2A 0x0C 0x00 0xFF 0xFF");
            case 60:
                return convertingToByteArray("0xFF 0x3C 0x00 0x2A 0x0C 0x00 0xFF 0xFF");
            case 120:
                return convertingToByteArray("0xFF 0x78 0x00 0x2A 0x0C 0x00 0xFF 0xFF");
            case 180:
                return convertingToByteArray("0xFF 0xB4 0x00 0x2A 0x0C 0x00 0xFF 0xFF");
            case 240:
                return convertingToByteArray("0xFF 0xF0 0x00 0x2A 0x0C 0x00 0xFF 0xFF");
            default:
                return convertingToByteArray("0xFF 0x00 0x00 0x2A 0x0C 0x00 0xFF 0xFF");

        }
    }

    /**
     * Each case label is written as a 16-bit value, low byte first. For example, 14400 = 0x3840
     * gives 0x40 0x38, and 34200 = 0x8598 gives 0x98 0x85. Any unlisted value falls to the
     * default, which sends 32400 (0x7E90) rather than 0. The pair 0x86 0x0C is the one
     * getNightForceCutCommand reads.
     */
    public static byte[] setNightForcedCutTimeCommand(int value)
    {

        switch (value)
        {
            case 0:
                return convertingToByteArray("0xFF 0x00 0x00 0x86 0x0C 0x00 0xFF 0xFF");
            case 14400:
                return convertingToByteArray("0xFF 0x40 0x38 0x86 0x0C 0x00 0xFF 0xFF");
            case 34200:
                return convertingToByteArray("0xFF 0x98 0x85 0x86 0x0C 0x00 0xFF 0xFF");
            case 36000:
                return convertingToByteArray("0xFF 0xA0 0x8C 0x86 0x0C 0x00 0xFF 0xFF");
            case 37800:
                return convertingToByteArray("0xFF 0xA8 0x93 0x86 0x0C 0x00 0xFF 0xFF");
            case 39600:
                return convertingToByteArray("0xFF 0xB0 0x9A 0x86 0x0C 0x00 0xFF 0xFF");
            case 41400:
                return convertingToByteArray("0xFF 0xB8 0xA1 0x86 0x0C 0x00 0xFF 0xFF");
            default:
                return convertingToByteArray("0xFF 0x90 0x7E 0x86 0x0C 0x00 0xFF 0xFF");

        }
    }

    public static byte[] getMainsForcedCutCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x28 0x0C 0x01 0xFF 0xFF");

    }
    public static byte[] setMainsForcedCutCommand(boolean isOpted)
    {
        if(isOpted){
            return convertingToByteArray("0xFF 0x01 0x00 0x28 0x0C 0x00 0xFF 0xFF");
        }
        else{
            return convertingToByteArray("0xFF 0x00 0x00 0x28 0x0C 0x00 0xFF 0xFF");
        }
    }
    public static byte[] getTurboChargingCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x30 0x0C 0x01 0xFF 0xFF");
    }
    public static byte[] getHighBitCommand()
    {
        // Uses the same string as getSolarAlarmCommand, so both methods return the same cached
        // array.
        return convertingToByteArray("0xFF 0xFF 0xFF 0x90 0x0C 0x01 0xFF 0xFF");
    }
    public static byte[] setTurboChargingCommand(boolean isOpted)
    {
        if(isOpted){
            return convertingToByteArray("0xFF 0x01 0x00 0x30 0x0C 0x00 0xFF 0xFF");
        }
        else{
            return convertingToByteArray("0xFF 0x00 0x00 0x30 0x0C 0x00 0xFF 0xFF");
        }
    }

    public static byte[] getExtraBackUpCommand(){
        return convertingToByteArray("0xFF 0xFF 0xFF 0x6E 0x0C 0x01 0xFF 0xFF");
    }

    /**
     * On writes 1000 (0x03E8, sent as 0xE8 0x03) and off writes 0, both to the pair read by
     * getExtraBackUpCommand.
     */
    public static byte[] setExtraBackUpCommand(boolean isOn){
        if(isOn)
            return convertingToByteArray("0xFF 0xE8 0x03 0x6E 0x0C 0x00 0xFF 0xFF");
        else
            return convertingToByteArray("0xFF 0x00 0x00 0x6E 0x0C 0x00 0xFF 0xFF");
    }

    public static byte[] getHolidayModeCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x32 0x0C 0x01 0xFF 0xFF");

    }

    public static byte[] setHolidayModeCommand(boolean isOpted)
    {
        if(isOpted){
            return convertingToByteArray("0xFF 0x01 0x00 0x32 0x0C 0x00 0xFF 0xFF");
        }
        else{
            return convertingToByteArray("0xFF 0x00 0x00 0x32 0x0C 0x00 0xFF 0xFF");
        }
    }

    public static byte[] getSelectedPowerModeCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x18 0x0C 0x01 0xFF 0xFF");

    }

    /**
     * 0 and 1 map to themselves. Every other value, including negatives, sends 2 to 0x18 0x0C, the
     * pair read by getSelectedPowerModeCommand.
     */
    public static byte[] setPowerModeCommand(int value)
    {
        if(value == 0)
            return convertingToByteArray("0xFF 0x00 0x00 0x18 0x0C 0x00 0xFF 0xFF");
        else if(value == 1)
            return convertingToByteArray("0xFF 0x01 0x00 0x18 0x0C 0x00 0xFF 0xFF");
        else
            return convertingToByteArray("0xFF 0x02 0x00 0x18 0x0C 0x00 0xFF 0xFF");
    }

    public static byte[] getChargingModeCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x1A 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getBatteryTypeCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x1C 0x0C 0x01 0xFF 0xFF");

    }

    public static byte[] getBatteryLockedStatusCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x2E 0x0C 0x01 0xFF 0xFF");

    }

    public static byte[] getPowerSaverModeCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x80 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getDayTimeLoadUsageCommand(){
        return convertingToByteArray("0xFF 0xFF 0xFF 0x84 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getNightForceCutCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x86 0x0C 0x01 0xFF 0xFF");
    }

    /**
     * Writes 0 to code 0x2E 0x0C, the same pair that getBatteryLockedStatusCommand reads.
     */
    public static byte[] setTypeChangeTimerCommand()
    {
        return convertingToByteArray("0xFF 0x00 0x00 0x2E 0x0C 0x00 0xFF 0xFF");
    }

    /**
     * This and setPowerSaverSwitchMaxCommand write 0 and 1 to 0x80 0x0C, the pair read by
     * getPowerSaverModeCommand.
     */
    public static byte[] setPowerSaverSwitchNormalCommand()
    {
        return convertingToByteArray("0xFF 0x00 0x00 0x80 0x0C 0x00 0xFF 0xFF");
    }

    public static byte[] setPowerSaverSwitchMaxCommand()
    {
        return convertingToByteArray("0xFF 0x01 0x00 0x80 0x0C 0x00 0xFF 0xFF");
    }

    /**
     * Writes 0 to 0x84 0x0C, while clearDayTimeUsageCommand writes 1 to the same pair, which
     * getDayTimeLoadUsageCommand reads.
     */
    public static byte[] setDayTimeUsageCommand()
    {
        return convertingToByteArray("0xFF 0x00 0x00 0x84 0x0C 0x00 0xFF 0xFF");
    }

    public static byte[] clearDayTimeUsageCommand()
    {
        return convertingToByteArray("0xFF 0x01 0x00 0x84 0x0C 0x00 0xFF 0xFF");
    }

    /**
     * Day n from 1 to 8 reads code 0x40 + 2(n-1), so day 3 is 0x44. Any other number, including 0,
     * falls back to day 8's 0x4E frame and returns that same cached array.
     */
    public static byte[] getDayCountCommand(int dayno)
    {
        switch (dayno)
        {
            case 1:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x40 0x0C 0x01 0xFF 0xFF");
            case 2:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x42 0x0C 0x01 0xFF 0xFF");
            case 3:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x44 0x0C 0x01 0xFF 0xFF");
            case 4:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x46 0x0C 0x01 0xFF 0xFF");
            case 5:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x48 0x0C 0x01 0xFF 0xFF");
            case 6:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x4A 0x0C 0x01 0xFF 0xFF");
            case 7:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x4C 0x0C 0x01 0xFF 0xFF");
            case 8:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x4E 0x0C 0x01 0xFF 0xFF");
            default:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x4E 0x0C 0x01 0xFF 0xFF");

        }
    }

    /**
     * Uses the same scheme as getDayCountCommand, starting at 0x50. Day n reads 0x50 + 2(n-1), and
     * out-of-range days reuse day 8's 0x5E frame.
     */
    public static byte[] getDayDurationCommand(int dayno)
    {
        switch (dayno)
        {
            case 1:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x50 0x0C 0x01 0xFF 0xFF");
            case 2:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x52 0x0C 0x01 0xFF 0xFF");
            case 3:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x54 0x0C 0x01 0xFF 0xFF");
            case 4:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x56 0x0C 0x01 0xFF 0xFF");
            case 5:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x58 0x0C 0x01 0xFF 0xFF");
            case 6:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x5A 0x0C 0x01 0xFF 0xFF");
            case 7:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x5C 0x0C 0x01 0xFF 0xFF");
            case 8:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x5E 0x0C 0x01 0xFF 0xFF");
            default:
                return convertingToByteArray("0xFF 0xFF 0xFF 0x5E 0x0C 0x01 0xFF 0xFF");
        }
    }

    public static byte[] getLoadAlarmCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x3A 0x0C 0x01 0xFF 0xFF");
    }

    /**
     * Values 50 to 90 are written as themselves (50 is 0x32, 90 is 0x5A). 100 is written as 500
     * (0x01F4, sent as 0xF4 0x01). Any other value sends the frame for 50.
     */
    public static byte[] setLoadAlarmCommand(int value)
    {

        switch (value)
        {
            case 50:
                return convertingToByteArray("0xFF 0x32 0x00 0x3A 0x0C 0x00 0xFF 0xFF");
            case 60:
                return convertingToByteArray("0xFF 0x3C 0x00 0x3A 0x0C 0x00 0xFF 0xFF");
            case 70:
                return convertingToByteArray("0xFF 0x46 0x00 0x3A 0x0C 0x00 0xFF 0xFF");
            case 80:
                return convertingToByteArray("0xFF 0x50 0x00 0x3A 0x0C 0x00 0xFF 0xFF");
            case 90:
                return convertingToByteArray("0xFF 0x5A 0x00 0x3A 0x0C 0x00 0xFF 0xFF");
            case 100:
                return convertingToByteArray("0xFF 0xF4 0x01 0x3A 0x0C 0x00 0xFF 0xFF");
            default:
                return convertingToByteArray("0xFF 0x32 0x00 0x3A 0x0C 0x00 0xFF 0xFF");

        }
    }

    public static byte[] getBatteryAlarmCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x3E 0x0C 0x01 0xFF 0xFF");
    }

    /**
     * Only 1 is treated differently: it writes 1100 (0x044C, sent as 0x4C 0x04). Every other value
     * writes 100 (0x0064).
     */
    public static byte[] setBatteryAlarmCommand(int value)
    {
        switch (value){
            case 1:
                return convertingToByteArray("0xFF 0x4C 0x04 0x3E 0x0C 0x00 0xFF 0xFF");
            default:
                return convertingToByteArray("0xFF 0x64 0x00 0x3E 0x0C 0x00 0xFF 0xFF");
        }
    }

    public static byte[] getBuzzerSettingCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x20 0x0C 0x01 0xFF 0xFF");
    }

    /**
     * This and the 12-hour and 24-hour buzzer setters write 0, 1 and 2 to 0x20 0x0C, the pair read
     * by getBuzzerSettingCommand.
     */
    public static byte[] setBuzzerOnCommand()
    {
        return convertingToByteArray("0xFF 0x00 0x00 0x20 0x0C 0x00 0xFF 0xFF");
    }

    public static byte[] setBuzzerOn12hrCommand()
    {
        return convertingToByteArray("0xFF 0x01 0x00 0x20 0x0C 0x00 0xFF 0xFF");
    }

    public static byte[] setBuzzerOn24hrCommand()
    {
        return convertingToByteArray("0xFF 0x02 0x00 0x20 0x0C 0x00 0xFF 0xFF");
    }

    public static byte[] getBatteryVoltageCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x06 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getLoadCurrentCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x0C 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getMainsVoltageCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x08 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getChargingCurrentCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x10 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getSystemTemperatureCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x0E 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getTotalDaysSinceInstalledCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x62 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getLastDaySinceInstalledCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0xCE 0x0B 0x01 0xFF 0xFF");
    }

    public static byte[] getTotalNoofOverloadHappensCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x64 0x0C 0x01 0xFF 0xFF");

    }

    public static byte[] getTotalNoofShortCircuitHappensCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x66 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getTotalNoofLowBatteryHappensCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x68 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getTotalNoofMainsFailCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0x6A 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getProgramVersionCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0xCA 0x0B 0x01 0xFF 0xFF");
    }

    public static byte[] getTotalWaterFillDaysCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0xE4 0x0B 0x01 0xFF 0xFF");
    }

    public static byte[] getWaterFillBalanceDaysCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0xFE 0x0B 0x01 0xFF 0xFF");
    }

    /**
     * Despite the get prefix, this frame has the write layout: value 1, byte six 0x00, code 0x6C
     * 0x0C.
     */
    public static byte[] getClearFaultsCommand()
    {
        return convertingToByteArray("0xFF 0x01 0x00 0x6C 0x0C 0x00 0xFF 0xFF");
    }

    /**
     * Uses the same string as getProgramVersionCommand, so both methods return one shared cached
     * array.
     */
    public static byte[] getFirmwareVersionCommand()
    {
        return convertingToByteArray("0xFF 0xFF 0xFF 0xCA 0x0B 0x01 0xFF 0xFF");
    }

    public static byte[] getSolarSavingsTodayCommand(){
        return convertingToByteArray("0xFF 0xFF 0xFF 0x7C 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getSolarSavingsYesterdayCommand(){
        return convertingToByteArray("0xFF 0xFF 0xFF 0x7E 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getSolarSavingsTotalCommand(){
        return convertingToByteArray("0xFF 0xFF 0xFF 0x7A 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getSolarCurrentCommand(){
        return convertingToByteArray("0xFF 0xFF 0xFF 0x76 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getSolarAlarmCommand(){
        return convertingToByteArray("0xFF 0xFF 0xFF 0x90 0x0C 0x01 0xFF 0xFF");
    }

    public static byte[] getSolarCleaning(){
        return convertingToByteArray("0xFF 0xFF 0xFF 0x8A 0x0C 0x01 0xFF 0xFF");
    }

    /**
     * Writes 0 to 0x8A 0x0C, the pair getSolarCleaning reads.
     */
    public static byte[] clearSolarCleaning(){
        return convertingToByteArray("0xFF 0x00 0x00 0x8A 0x0C 0x00 0xFF 0xFF");
    }

    /**
     * Writes 11 (0x0B) to code 0x22 0x0C.
     */
    public static byte[] setBluetoothSelected() {
        return convertingToByteArray("0xFF 0x0B 0x00 0x22 0x0C 0x00 0xFF 0xFF");
    }

    // Cache-aware command conversion method
    private static byte[] convertingToByteArray(String string)
    {
        // Check if command is already cached
        byte[] cached = commandCache.get(string);
        // A hit returns the stored array itself, not a copy. Every caller with the same string
        // shares one array, so writing into it alters what later callers receive.
        if (cached != null) {
            return cached;
        }
        
        // If not cached, compute and store
        String[] byteValues = string.split("\\s+");
        // Creates one byte per whitespace-separated token. Every string built in this class has
        // eight tokens, so each frame is eight bytes.
        byte[] bytes = new byte[byteValues.length];
        for (int i = 0; i < bytes.length; i++)
        {
            // Tokens of two characters or fewer, such as a bare "0x" from an empty high part, are
            // skipped and stay 0 from the array's default initialisation.
            if (byteValues[i].length() > 2)
            {
                // Parses the digits after the x as hex. The byte cast keeps the low eight bits, so
                // 0xFF becomes -1 and 0x119 becomes 0x19.
                bytes[i] = (byte) Integer.parseInt(byteValues[i].split("x")[1], 16);
            }
        }
        
        // Store in cache for future use
        commandCache.put(string, bytes);
        // The array is stored in the cache before it is returned, so the first caller gets the
        // same instance that later callers will get.
        return bytes;
    }


}
