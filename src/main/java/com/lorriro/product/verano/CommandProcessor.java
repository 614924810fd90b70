/*
 * Builds text command frames that start with 'x' and end with a one-letter command code and 'z'.
 * Numeric fields are sent as one character whose code is the value plus 35, so 0 becomes '#',
 * which is also the filler. Most frames are 20 characters long. Several builders take the current
 * status frame, overwrite chosen positions and stamp "yy" at positions 17 and 18. Position 12 is
 * treated as bit flags over '#': each status builder flips one bit or adds or removes 8, leaving
 * other characters unchanged.
 */
package com.lorriro.product.verano;

import java.util.Arrays;

public class CommandProcessor {

    /**
     * Layout: 'x', the SSID length as a char, the password, then the SSID, padded with '#' to 18
     * characters, then "vz". For example, ssid "home" and pWord "ab" give 'x', char 39 ('\''),
     * "ab", "home", ten '#' and "vz", 20 characters in all.
     */
    public static String generateSSIDCommand(final String ssid, final String pWord) {

        String beginWith = "x"; //120
        String sSIDLength = String.valueOf(ASCIIToChar(ssid.length() + 35)); //SSID length

        // If the four parts together exceed 18 characters, the array size is negative and
        // NegativeArraySizeException is thrown.
        int emptyCharacters = 18 - (beginWith + sSIDLength + pWord + ssid).length();
        char[] charSequence = new char[emptyCharacters];
        Arrays.fill(charSequence, '#');
        String placeholder = beginWith + sSIDLength + pWord + ssid + new String(charSequence);
        String endsWith = "vz"; //"v"=118  "z"=122
        return placeholder + endsWith;
    }

    /**
     * 1 sets position 1 to '$' (value 1) and 2 sets it to '%' (value 2). Any other number returns
     * the empty string.
     */
    public static String generateEnergyCommand(int energyNum) {
        String generateCommand = "";
        switch (energyNum) {
            case 1: {
                StringBuffer stringBuffer = new StringBuffer("x#################wz");
                stringBuffer.replace(1, 2, "$");
                generateCommand = String.valueOf(stringBuffer);
                break;
            }
            case 2: {
                StringBuffer stringBuffer = new StringBuffer("x#################wz");
                stringBuffer.replace(1, 2, "%");
                generateCommand = String.valueOf(stringBuffer);
                break;
            }
        }

        return generateCommand;
    }

    public static String generateManualTimeCommand(String[] val) {
        // Only characters 2 and 3 of val[0] are read, so val[0] must be at least four characters
        // long. Each field is encoded as value + 35, e.g. minute "30" becomes char 65, 'A'.
        // Non-digit input throws NumberFormatException.
        int hour = Integer.parseInt(val[0].substring(2, 4)) + 35;
        int minute = Integer.parseInt(val[1]) + 35;
        int second = Integer.parseInt(val[2]) + 35;
        int day = Integer.parseInt(val[3]) + 35;
        int month = Integer.parseInt(val[4]) + 35;
        int year = Integer.parseInt(val[5]) + 35;

        // Layout: 'x', eight '#', then hour, minute, second, year, day, month (year before day),
        // three '#', and "uz", 20 characters in all.
        return "x" + "########" + String.valueOf(ASCIIToChar(hour)) + String.valueOf(ASCIIToChar(minute)) + String.valueOf(ASCIIToChar(second)) + String.valueOf(ASCIIToChar(year)) + String.valueOf(ASCIIToChar(day)) + String.valueOf(ASCIIToChar(month)) + "###" + "u" + "z";
    }

    public static String generateSetScheduleCommand(String currentScheduleStatus, String[] timeVal) {

        // timeVal[2] goes into min and timeVal[1] into sec, so timeVal[1] lands at position 2 or 4
        // and timeVal[2] at 5 or 7. The float is truncated after adding 35, e.g. "22.5" gives
        // 57.5, then 57, which is char '9'.
        int hr = Integer.parseInt(timeVal[0]) + 35;
        int min = Integer.parseInt(timeVal[2]) + 35;
        int sec = Integer.parseInt(timeVal[1]) + 35;
        int weekDay = Integer.parseInt(timeVal[3]) + 35;
        float point5Val = Float.parseFloat(timeVal[4]) + 35;
        String onOffState = timeVal[5];

        StringBuffer stringBuffer = new StringBuffer(currentScheduleStatus);

        // When timeVal[5] is "0", the first slot set is written (positions 1, 2, 5, 6, 9); any
        // other value writes the second set (3, 4, 7, 8, 10). A status frame too short for these
        // positions makes replace throw StringIndexOutOfBoundsException.
        if (onOffState.equals("0")) {

            stringBuffer.replace(1, 2, String.valueOf(ASCIIToChar(hr)));
            stringBuffer.replace(2, 3, String.valueOf(ASCIIToChar(sec)));
            stringBuffer.replace(5, 6, String.valueOf(ASCIIToChar(min)));
            stringBuffer.replace(6, 7, String.valueOf(ASCIIToChar(weekDay)));
            stringBuffer.replace(9, 10, String.valueOf(ASCIIToChar((int) point5Val)));

        } else {

            stringBuffer.replace(3, 4, String.valueOf(ASCIIToChar(hr)));
            stringBuffer.replace(4, 5, String.valueOf(ASCIIToChar(sec)));
            stringBuffer.replace(7, 8, String.valueOf(ASCIIToChar(min)));
            stringBuffer.replace(8, 9, String.valueOf(ASCIIToChar(weekDay)));
            stringBuffer.replace(10, 11, String.valueOf(ASCIIToChar((int) point5Val)));

        }

        // Positions 17 and 18 become "yy" in every builder that edits a status frame, overwriting
        // what the frame held there; the final character is kept.
        stringBuffer.replace(17, 19, "yy");

        return String.valueOf(stringBuffer);
    }

    public static String generateManualTempCommand(float point5Val, String currentScheduleStatus) {

        StringBuffer stringBuffer = new StringBuffer(currentScheduleStatus);
        // The cast happens before the +35, so 22.5 becomes 22 and then 57.
        stringBuffer.replace(11, 12, String.valueOf(ASCIIToChar((int) point5Val + 35)));
        stringBuffer.replace(17, 19, "yy");

        return String.valueOf(stringBuffer);
    }

    public static char ASCIIToChar(final int ascii) {
        // A plain narrowing cast with no range check; values above 65535 wrap around.
        return (char) ascii;
    }

    public static  String generateActivateDirectModeCommand(){
        // The direct and internet mode frames differ only at position 1: '#' (value 0) against '$'
        // (value 1), both with command letter 'n'.
        return "x#################nz";
    }

    public static  String generateActivateInternetModeCommand(){
        return "x$################nz";
    }


    /**
     * Layout: 'x', token length + 35 as a char, the token, eight '#', then "rz". The frame is
     * token length + 12 characters long, so it is 20 only for an 8-character token.
     */
    public static String generateDeviceTokenCommand(String token) {
        int tokenLength = token.length();
        int noOfSpaces = 8;
        String space = "";

        for (int i = 0; i < noOfSpaces; i++) {
            space = space + "#";
        }
        return "x"+ASCIIToChar(tokenLength+35)+token+space+"rz";
    }

    public static  String generateGetWeekDaysCommand(){
        return "x#################oz";
    }

    public static  String generateWeekDaysCommand(String weekDays1, String weekDays2){

        String generateCommand = "";
        // Each '0' becomes '#' and each '1' becomes '$'; "\\$" is needed because '$' marks a group
        // reference in a replaceAll replacement. Other characters pass through unchanged. The
        // frame is 20 characters only when the two strings hold 14 characters together, e.g. seven
        // each.
        String val1 = weekDays1.replaceAll("0", "#").replaceAll("1", "\\$");
        String val2 =  weekDays2.replaceAll("0", "#").replaceAll("1", "\\$");
        generateCommand = "x"+val1+val2;
        generateCommand = generateCommand + "#yy";
        generateCommand = generateCommand + "oz";

        return generateCommand;
    }

    public static String generateSchedule1StatusCommand(String currentStatusCommand) {

        StringBuffer stringBuffer = new StringBuffer(currentStatusCommand);
        // Position 12 holds a value from 0 to 7 as '#' to '*'. This toggles the bit worth 2:
        // '#'(0)↔'%'(2), '$'(1)↔'&'(3), '\''(4)↔')'(6), '('(5)↔'*'(7). Any other character is left
        // unchanged, and charAt throws if the frame is shorter than 13 characters.
        switch (currentStatusCommand.charAt(12)) {
            case '#':
                stringBuffer.replace(12, 13, "%");
                break;
            case '$':
                stringBuffer.replace(12, 13, "&");
                break;
            case '%':
                stringBuffer.replace(12, 13, "#");
                break;
            case '&':
                stringBuffer.replace(12, 13, "$");
                break;
            case '\'':
                stringBuffer.replace(12, 13, ")");
                break;
            case '(':
                stringBuffer.replace(12, 13, "*");
                break;
            case ')':
                stringBuffer.replace(12, 13, "'");
                break;
            case '*':
                stringBuffer.replace(12, 13, "(");
                break;

        }

        stringBuffer.replace(17, 19, "yy");

        return String.valueOf(stringBuffer);
    }

    public static String generateSchedule2StatusCommand(String currentStatusCommand) {

        StringBuffer stringBuffer = new StringBuffer(currentStatusCommand);

        // Toggles the bit worth 4 at position 12, e.g. '#'(0)↔'\''(4) and '%'(2)↔')'(6).
        // Characters outside '#' to '*' are kept.
        switch (currentStatusCommand.charAt(12)) {
            case '#':
                stringBuffer.replace(12, 13, "'");
                break;
            case '$':
                stringBuffer.replace(12, 13, "(");
                break;
            case '%':
                stringBuffer.replace(12, 13, ")");
                break;
            case '&':
                stringBuffer.replace(12, 13, "*");
                break;
            case '\'':
                stringBuffer.replace(12, 13, "#");
                break;
            case '(':
                stringBuffer.replace(12, 13, "$");
                break;
            case ')':
                stringBuffer.replace(12, 13, "%");
                break;
            case '*':
                stringBuffer.replace(12, 13, "&");
                break;
        }

        stringBuffer.replace(17, 19, "yy");

        return String.valueOf(stringBuffer);
    }

    public static String generateManualModeStatusCommand(String currentStatusCommand) {

        StringBuffer stringBuffer = new StringBuffer(currentStatusCommand);

        // Toggles the bit worth 1 at position 12: '#'↔'$', '%'↔'&', '\''↔'(', ')'↔'*'.
        switch (currentStatusCommand.charAt(12)) {
            case '#':
                stringBuffer.replace(12, 13, "$");
                break;
            case '$':
                stringBuffer.replace(12, 13, "#");
                break;
            case '%':
                stringBuffer.replace(12, 13, "&");
                break;
            case '&':
                stringBuffer.replace(12, 13, "%");
                break;
            case '\'':
                stringBuffer.replace(12, 13, "(");
                break;
            case '(':
                stringBuffer.replace(12, 13, "'");
                break;
            case ')':
                stringBuffer.replace(12, 13, "*");
                break;
            case '*':
                stringBuffer.replace(12, 13, ")");
                break;
        }

        stringBuffer.replace(17, 19, "yy");

        return String.valueOf(stringBuffer);
    }

    public static String generateStandByOnCommand(String currentStatusCommand) {

        StringBuffer stringBuffer = new StringBuffer(currentStatusCommand);

        // Adds 8 to a value from 0 to 7, e.g. '#'(35)→'+'(43) and '*'(42)→'2'(50), keeping the
        // lower three bits; generateStandByOffCommand subtracts the 8 again. The three toggle
        // builders ignore values 8 to 15, so they change nothing while this bit is set.
        switch (currentStatusCommand.charAt(12)) {

            case '#':
                stringBuffer.replace(12, 13, "+");
                break;
            case '$':
                stringBuffer.replace(12, 13, ",");
                break;
            case '%':
                stringBuffer.replace(12, 13, "-");
                break;
            case '&':
                stringBuffer.replace(12, 13, ".");
                break;
            case '\'':
                stringBuffer.replace(12, 13, "/");
                break;
            case '(':
                stringBuffer.replace(12, 13, "0");
                break;
            case ')':
                stringBuffer.replace(12, 13, "1");
                break;
            case '*':
                stringBuffer.replace(12, 13, "2");
                break;
        }

        stringBuffer.replace(17, 19, "yy");

        return String.valueOf(stringBuffer);
    }

    public static String generateStandByOffCommand(String currentStatusCommand) {

        StringBuffer stringBuffer = new StringBuffer(currentStatusCommand);

        switch (currentStatusCommand.charAt(12)) {
            case '+':
                stringBuffer.replace(12, 13, "#");
                break;
            case ',':
                stringBuffer.replace(12, 13, "$");
                break;
            case '-':
                stringBuffer.replace(12, 13, "%");
                break;
            case '.':
                stringBuffer.replace(12, 13, "&");
                break;
            case '/':
                stringBuffer.replace(12, 13, "'");
                break;
            case '0':
                stringBuffer.replace(12, 13, "(");
                break;
            case '1':
                stringBuffer.replace(12, 13, ")");
                break;
            case '2':
                stringBuffer.replace(12, 13, "*");
                break;
        }

        stringBuffer.replace(17, 19, "yy");

        return String.valueOf(stringBuffer);
    }

    public static String generateInternetSSIDCommand(final String ssid, final String pWord) {

        String beginWith = "x"; //120
        String sSIDLength = String.valueOf(ASCIIToChar(ssid.length() + 35));

        // Layout: 'x', the SSID length char, the SSID padded with '#' to 32, the password length
        // char, the password padded with '#' to 32, then "pz", 69 characters in all. An SSID or
        // password longer than 32 characters gives a negative array size and throws
        // NegativeArraySizeException.
        int emptyCharacters = 32 - ssid.length();
        char[] charSequence = new char[emptyCharacters];
        Arrays.fill(charSequence, '#');

        int pWordLength = pWord.length();
        int trailingCharacters = 32;
        String placeholder;
        if (pWordLength == 0) {
            // '#' is char(0 + 35), so this branch writes the same text the other branch would
            // produce for a zero-length password.
            placeholder = beginWith + sSIDLength + ssid + new String(charSequence) + "#";
        } else {
            placeholder = beginWith + sSIDLength + ssid + new String(charSequence) + String.valueOf(ASCIIToChar(pWordLength + 35)) + pWord;
            trailingCharacters = 32 - pWordLength;
        }
        char[] trailingSequence = new char[trailingCharacters];
        Arrays.fill(trailingSequence, '#');

        return placeholder + new String(trailingSequence) + "pz";
    }
}
