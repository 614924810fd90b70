/*
 * Builds fixed-format ASCII command strings. Every non-empty string built from scratch here starts
 * with 'x' and ends with a letter followed by 'z', and that letter differs per command family.
 * Numbers are packed as one character whose code is the value plus 35, so 0 becomes '#', the same
 * character used for padding. The status methods take an existing command of at least 17
 * characters, rewrite the character at index 12 and put "yy" at indices 17 and 18, so they can be
 * chained on one command. All methods are static and stateless.
 */
package com.lorriro.ui.pump;

import java.util.Arrays;

public class CommandProcessor {

    /**
     * The password comes before the SSID, and only the SSID length is encoded, as the character 35
     * plus that length. For example, ssid "ab" and password "pw" give "x%pwab", then twelve '#'
     * and "vz", 20 characters in all. Together they may be at most 16 characters; longer input
     * makes the padding size negative and throws NegativeArraySizeException.
     */
    public static String generateSSIDCommand(final String ssid, final String password) {
        final char ssidPrefix = ASCIIToChar(35 + ssid.length());
        String command = "x" + ssidPrefix + password + ssid;
        char[] padding = new char[18 - command.length()];
        Arrays.fill(padding, '#');
        command = command + new String(padding);
        return command + "vz";
    }

    public static String generateEnergyCommand(final int type) {
        String command = "";
        // Type 1 puts '$' and type 2 puts '%' at index 1 of a 20-character template that is
        // otherwise all '#'. Any other type returns an empty string.
        switch (type) {
            case 1:
                final StringBuffer motor_command = new StringBuffer("x#################wz");
                motor_command.replace(1, 2, "$");
                command = motor_command.toString();
                break;
            case 2:
                final StringBuffer pro_command = new StringBuffer("x#################wz");
                pro_command.replace(1, 2, "%");
                command = pro_command.toString();
                break;
            default:
                break;
        }
        return command;
    }

    public static String generateManualTimeCommand(final String[] splits) {
        // Only characters 2 and 3 of the first field are used, so "1923" gives 23 and then the
        // character 58, ':'. Each field must be integer text, or NumberFormatException is thrown,
        // and at least six fields are needed.
        final int id1 = Integer.parseInt(splits[0].substring(2, 4)) + 35;
        final int id2 = Integer.parseInt(splits[1]) + 35;
        final int id3 = Integer.parseInt(splits[2]) + 35;
        final int id4 = Integer.parseInt(splits[3]) + 35;
        final int id5 = Integer.parseInt(splits[4]) + 35;
        final int id6 = Integer.parseInt(splits[5]) + 35;

        // The sixth value is written before the fourth and fifth. With the nine-character
        // "x########" and the five-character "###uz", the result is always 20 characters.
        return "x########"
                + ASCIIToChar(id1) + ASCIIToChar(id2) + ASCIIToChar(id3)
                + ASCIIToChar(id6) + ASCIIToChar(id4) + ASCIIToChar(id5)
                + "###uz";
    }

    public static String generateSetScheduleCommand(final String mode, final String[] inputs) {
        // inputs[1] and inputs[2] are swapped into id3 and id2, so the first pair written is
        // inputs[0] then inputs[1], and the second pair is inputs[2] then inputs[3].
        final int id1 = 35 + Integer.parseInt(inputs[0]);
        final int id2 = 35 + Integer.parseInt(inputs[2]);
        final int id3 = 35 + Integer.parseInt(inputs[1]);
        final int id4 = 35 + Integer.parseInt(inputs[3]);
        // Parsed as a float and truncated only when written, so "2.7" gives 37.7 and then the
        // character 37, '%'.
        final float id5 = 35 + Float.parseFloat(inputs[4]);
        final String pause = inputs[5];

        StringBuffer schedule_command = new StringBuffer(mode);
        // Any pause value other than "0" takes the paused branch. Unpaused values go to indices 1,
        // 2, 5, 6 and 9; paused values go to indices 3, 4, 7, 8 and 10.
        if (pause.equals("0")) {//its not paused so id1-id4 for schedule on
            schedule_command.replace(1, 2, String.valueOf(ASCIIToChar(id1)));
            schedule_command.replace(2, 3, String.valueOf(ASCIIToChar(id3)));

            schedule_command.replace(5, 6, String.valueOf(ASCIIToChar(id2)));
            schedule_command.replace(6, 7, String.valueOf(ASCIIToChar(id4)));

            schedule_command.replace(9, 10, String.valueOf(ASCIIToChar((int) (id5))));
        } else {//its paused so id1-id4 for schedule is pause
            schedule_command.replace(3, 4, String.valueOf(ASCIIToChar(id1)));
            schedule_command.replace(4, 5, String.valueOf(ASCIIToChar(id3)));

            schedule_command.replace(7, 8, String.valueOf(ASCIIToChar(id2)));
            schedule_command.replace(8, 9, String.valueOf(ASCIIToChar(id4)));

            schedule_command.replace(10, 11, String.valueOf(ASCIIToChar((int) (id5))));
        }

        // mode must have at least 17 characters, because StringBuffer.replace throws when start is
        // past the length and clips end to the length.
        schedule_command.replace(17, 19, "yy");//timeStamp
        return schedule_command.toString();
    }

    public static String generateManualTempCommand(final float temp, final String command) {
        StringBuffer manualMode_command = new StringBuffer(command);
        // The cast applies to temp before 35 is added, so 25.9 is truncated to 25 and gives 60,
        // the character '<'.
        manualMode_command.replace(11, 12, String.valueOf(ASCIIToChar((int) temp + 35)));
        manualMode_command.replace(17, 19, "yy");
        return manualMode_command.toString();
    }

    public static String generateDeviceTokenCommand(String deviceToken) {
        // Not padded to a fixed length, so the result is 12 characters plus the token length. A
        // 10-character token gives 22 characters.
        final char strLength = ASCIIToChar(35 + deviceToken.length());
        String aCommand = "x" + strLength + deviceToken + "########rz";
        return aCommand;
    }

    //****************schedule1
    public static String generateSchedule1StatusCommand(final String command) {
        StringBuffer schedule_no_1_command = new StringBuffer(command);

        // Swaps '#' with '%', '$' with '&', '\'' with ')' and '(' with '*', which toggles 2 in the
        // character code minus 35. Running it twice restores the original. Any other character is
        // left unchanged, but "yy" is still written.
        switch (command.charAt(12)) {
            case '#':
                schedule_no_1_command.replace(12, 13, "%");
                break;
            case '$':
                schedule_no_1_command.replace(12, 13, "&");
                break;
            case '%':
                schedule_no_1_command.replace(12, 13, "#");
                break;
            case '&':
                schedule_no_1_command.replace(12, 13, "$");
                break;
            case '\'':
                schedule_no_1_command.replace(12, 13, ")");
                break;
            case '(':
                schedule_no_1_command.replace(12, 13, "*");
                break;
            case ')':
                schedule_no_1_command.replace(12, 13, "'");
                break;
            case '*':
                schedule_no_1_command.replace(12, 13, "(");
                break;
            default:
                break;
        }
        schedule_no_1_command.replace(17, 19, "yy");

        return String.valueOf(schedule_no_1_command);
    }

    //****************schedule2
    public static String generateSchedule2StatusCommand(final String command) {
        StringBuffer schedule_no_2_command = new StringBuffer(command);
        // Swaps '#' with '\'', '$' with '(', '%' with ')' and '&' with '*', which toggles 4 in the
        // code minus 35, independently of the schedule 1 swap.
        switch (command.charAt(12)) {
            case '#':
                schedule_no_2_command.replace(12, 13, "'");
                break;
            case '$':
                schedule_no_2_command.replace(12, 13, "(");
                break;
            case '%':
                schedule_no_2_command.replace(12, 13, ")");
                break;
            case '&':
                schedule_no_2_command.replace(12, 13, "*");
                break;
            case '\'':
                schedule_no_2_command.replace(12, 13, "#");
                break;
            case '(':
                schedule_no_2_command.replace(12, 13, "$");
                break;
            case ')':
                schedule_no_2_command.replace(12, 13, "%");
                break;
            case '*':
                schedule_no_2_command.replace(12, 13, "&");
                break;
            default:
                break;
        }

        schedule_no_2_command.replace(17, 19, "yy");

        return String.valueOf(schedule_no_2_command);
    }

    //**********Manual_Mode_#,$,%,&,',(,),*
    public static String generateManualModeStatusCommand(final String command) {
        StringBuffer scheduleOFF_command = new StringBuffer(command);

        // Swaps '#' with '$', '%' with '&', '\'' with '(' and ')' with '*', which toggles 1 in the
        // code minus 35.
        switch (command.charAt(12)) {
            case '#':
                scheduleOFF_command.replace(12, 13, "$");
                break;
            case '$':
                scheduleOFF_command.replace(12, 13, "#");
                break;
            case '%':
                scheduleOFF_command.replace(12, 13, "&");
                break;
            case '&':
                scheduleOFF_command.replace(12, 13, "%");
                break;
            case '\'':
                scheduleOFF_command.replace(12, 13, "(");
                break;
            case '(':
                scheduleOFF_command.replace(12, 13, "'");
                break;
            case ')':
                scheduleOFF_command.replace(12, 13, "*");
                break;
            case '*':
                scheduleOFF_command.replace(12, 13, ")");
                break;
            default:
                break;
        }
        scheduleOFF_command.replace(17, 19, "yy");

        return String.valueOf(scheduleOFF_command);
    }

    //**********StandBy_ON_+,-,.,/,0,1,2
    public static String generateStandByOnCommand(final String command) {
        StringBuffer standbyON_command = new StringBuffer(command);
        // Adds 8 to the code of any character from '#' to '*', so '#' (35) becomes '+' (43). A
        // character already in the range '+' to '2' is left unchanged. generateStandByOffCommand
        // reverses this.
        switch (command.charAt(12)) {
            case '#':
                standbyON_command.replace(12, 13, "+");
                break;
            case '$':
                standbyON_command.replace(12, 13, ",");
                break;
            case '%':
                standbyON_command.replace(12, 13, "-");
                break;
            case '&':
                standbyON_command.replace(12, 13, ".");
                break;
            case '\'':
                standbyON_command.replace(12, 13, "/");
                break;
            case '(':
                standbyON_command.replace(12, 13, "0");
                break;
            case ')':
                standbyON_command.replace(12, 13, "1");
                break;
            case '*':
                standbyON_command.replace(12, 13, "2");
                break;
            default:
                break;
        }
        standbyON_command.replace(17, 19, "yy");

        return String.valueOf(standbyON_command);
    }

    //**********StandBy_OFF_#,$,%,&,',(,),*
    public static String generateStandByOffCommand(final String command) {
        StringBuffer standbyOFF_command = new StringBuffer(command);
        // Subtracts 8, mapping '+' through '2' back to '#' through '*'. Any other character stays
        // as it is.
        switch (command.charAt(12)) {
            case '+':
                standbyOFF_command.replace(12, 13, "#");
                break;
            case ',':
                standbyOFF_command.replace(12, 13, "$");
                break;
            case '-':
                standbyOFF_command.replace(12, 13, "%");
                break;
            case '.':
                standbyOFF_command.replace(12, 13, "&");
                break;
            case '/':
                standbyOFF_command.replace(12, 13, "'");
                break;
            case '0':
                standbyOFF_command.replace(12, 13, "(");
                break;
            case '1':
                standbyOFF_command.replace(12, 13, ")");
                break;
            case '2':
                standbyOFF_command.replace(12, 13, "*");
                break;
            default:
                break;
        }
        standbyOFF_command.replace(17, 19, "yy");
        return String.valueOf(standbyOFF_command);
    }

    public static String generateInternetSSIDCommand(final String ssid, final String password) {
        final char ssidPrefix = ASCIIToChar(35 + ssid.length());
        String command_ssid = "x" + ssidPrefix + ssid;
        // The SSID and password are each padded to 32 characters, so each must be at most 32
        // characters long or NegativeArraySizeException is thrown. The full result is 69
        // characters.
        char[] ssid_buffer = new char[32 - ssid.length()];
        Arrays.fill(ssid_buffer, '#');
        command_ssid = command_ssid + new String(ssid_buffer);
        if (password.length() == 0) {
            // For an empty password, the '#' written here is the same character that 35 plus 0
            // would give, so both branches produce one layout.
            command_ssid = command_ssid + "#";
            ssid_buffer = new char[32 - password.length()];
        } else {
            final char passwordPrefix = ASCIIToChar(35 + password.length());
            command_ssid = command_ssid + passwordPrefix + password;
            ssid_buffer = new char[32 - password.length()];
        }
        Arrays.fill(ssid_buffer, '#');

        command_ssid = command_ssid + new String(ssid_buffer);
        return command_ssid + "pz";
    }

    public static String generateWeekDaysCommand(final String schedule1_string, final String schedule2_string) {
        String command_ScheduleData = "x";
        String subString_Schedule1 = schedule1_string;
        // Any character other than 0 and 1 is copied unchanged.
        subString_Schedule1 = subString_Schedule1.replaceAll("0", "#"); // replacing all 0  to #
        // "\\$" is needed because a bare '$' in a replaceAll replacement is read as a group
        // reference and throws.
        subString_Schedule1 = subString_Schedule1.replaceAll("1", "\\$"); // replacing all 1 to $
        subString_Schedule1 = command_ScheduleData + subString_Schedule1;

        subString_Schedule1 = subString_Schedule1 + schedule2_string.replaceAll("0", "#").replaceAll("1", "\\$"); // replace all 0-# and 1-$
        subString_Schedule1 = subString_Schedule1 + "#" + "yy";
        // For example, "1010000" and "0000011" give "x$#$#########$$#yyoz", 20 characters.
        return subString_Schedule1 + "oz";
    }

    public static char ASCIIToChar(final int ascii) {
        // A narrowing cast, so 35 gives '#' and values outside 0 to 65535 wrap to their low 16
        // bits.
        return (char) (ascii);
    }

    public static String generateActivateDirectModeCommand() {
        final StringBuffer activateDirectModeCommand = new StringBuffer("x#################nz");
        return activateDirectModeCommand.toString();
    }

    public static String generateActivateInternetModeCommand() {
        // Differs from the direct-mode command only at index 1, which holds '$' instead of '#'.
        final StringBuffer activateInternetModeCommand = new StringBuffer("x$################nz");
        return activateInternetModeCommand.toString();
    }

    public static String generateGetWeekDaysCommand() {
        // Shares the "oz" suffix with generateWeekDaysCommand but carries only padding instead of
        // day data.
        return "x#################oz";
    }


}
