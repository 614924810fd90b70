/*
 * Holds the fixed values the plug feature shares: delay times, the access point name, host and
 * port for a direct device link, string keys, hour and minute choices for time pickers, and the
 * device command table. In that table, Read and Write hold text command codes, and ReadId and
 * WriteId hold int ids in separate number ranges; ErrorCode and ConfigType follow. Every value is
 * a literal and nothing is computed.
 */
package com.lorriro.product.plug;

public class PlugConstants
{
    public static final int UI_DELAY_TIME = 3000;
    public static final int CLICK_DELAY_TIME = 1000;
    /**
     * MANUAL_CONFIGURATION_AP_NAME and AP_NAME hold the same text, and SMART_CONFIGURATION_AP_NAME
     * begins with that text followed by a suffix ending in an underscore, so a startsWith check
     * against the manual name also matches the smart one.
     */
    public static final String MANUAL_CONFIGURATION_AP_NAME = "VG_PLUG_WF_3";
    public static final String SMART_CONFIGURATION_AP_NAME = "VG_PLUG_WF_3_C_";
    /**
     * IP_ADDRESS and PORT match the (String, int) parameters of NetworkConnectivity.connectSocket.
     */
    public static final String IP_ADDRESS = "192.168.1.1";
    public static final int PORT = 8001;

    /**
     * These strings are compared by exact value and their case differs (FROM_CONFIG and
     * CONFIG_TYPE are upper case, password is lower), so code should use the constants rather than
     * retype the text.
     */
    public static final String ERROR_CODE = "error_code";
    public static final String PASSWORD = "password";
    public static final String FROM_SETTINGS = "from_settings";
    public static final String FROM_SETTINGS_SSID = "from_settings_ssid";
    public static final String FROM_CONFIG = "FROM_CONFIG";
    public static final String CMD_ONLINE = "online";
    public static final String CMD_SHUTDOWN = "shutdown";
    public static final String CMD_START = "start";
    public static final String CMD_STOP = "stop";

    public static final String AP_PWD = "12345678";

    public static final int SHUTDOWN_COUNT = 8;

    public static final String AP_NAME = "VG_PLUG_WF_3";
    public static final String AP_NAME_FROM_CONFIG = "AP_NAME_FROM_CONFIG";
    public static final String PREFERENCE_AP_NAME = "preference_ap_name";
    public static String GRANT_TYPE = "grant_type";

    public static String USERNAME = "username";
    public static String KEY1 = "";
    public static String KEY2 = "";

    public static final String ACCESS_TOKEN = "access_token";
    public static final String CONFIG_TYPE = "CONFIG_TYPE";
    public static final String SHARED = "is_shared";
    public static final String SHAREDLIST = "shared_products";
    public static final String SUBSCRIBER_DATA = "subscriber_data";

    //Device Configurations
    public static final String TIME_IN_HOURS[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
    /**
     * TIME_IN_HOURS has 13 entries, 0 to 12, without padding, so its index equals the hour;
     * TIME_IN_MINUTES has 12 two-digit entries in steps of 5, so index times 5 gives the minutes,
     * e.g. index 7 gives "35".
     */
    public static final String TIME_IN_MINUTES[] = {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};

    public static final String CURRENT_LIMIT_STR = "current_limit";
    public static final String HIGH_CUT_STR = "high_cut";
    public static final String LOW_CUT_STR = "low_cut";

    //LOOP_TIMER
    public static final String LOOP_TIMER_METHOD = "loop_timer_method";
    public static final String LOOP_TIMER_REPEAT = "Repeat";

    public static final String CONNECTION_MODE = "connection_mode";
    public static final String CONNECTED_NETWORK = "CONNECTED_NETWORK";

    public static final String REMAINING_MIN = "Min";
    public static final String REMAINING_HOUR = "Hr";

    //BleCommands
    public static class BleCommands
    {
        /**
         * READ ends in a colon, the same separator the Write strings put between a code and its
         * value.
         */
        public static final String READ = "read:";

        //Reading Code
        public static class Read
        {
            /**
             * Read.SERIAL_NUMBER and Read.Status.SERIAL_NUMBER hold the same code, so either
             * constant yields the same request text.
             */
            public static final String SERIAL_NUMBER = "VG003";

            public static class Status
            {
                /**
                 * Several Status codes reappear as the prefix of a Write string: SWITCH in
                 * SWITCH_ON and SWITCH_OFF, THRESHOLD in HIGH_CUT_LOW_CUT, OVERLOAD_LIMIT in
                 * CURRENT_LIMIT, SLEEP_TIMER in the SLEEP_TIMER_ strings and ENERGY_LIMIT in both
                 * energy limit writes. Changing a code here means changing the matching Write
                 * strings too.
                 */
                public static final String SWITCH = "VG094";
                public static final String SSID = "VG136";
                public static final String DATE_TIME = "VG008";
                public static final String MAC_ID = "VG132";
                public static final String SERIAL_NUMBER = "VG003";
                public static final String FIRMWARE_VERSION = "VG012";
                public static final String THRESHOLD = "VG005";
                public static final String OVERLOAD_LIMIT = "VG301";
                public static final String OUTPUT_POWER = "VG191";
                public static final String MAINS_VOLTAGE = "VG014";
                public static final String TOTAL_ENERGY = "VG045";
                public static final String ENERGY_LIMIT = "VG192";
                public static final String ENERGY_HISTORY = "VG251";
                public static final String LOOP_TIMER = "VG302";
                public static final String SCHEDULER = "VG004";
                public static final String SCHEDULER_DAY = "VG030";
                public static final String SLEEP_TIMER = "VG295";
                /**
                 * ERROR_CODE and HOLIDAY_MODE appear in both Status and Settings with identical
                 * codes; they differ only in their ReadId values, e.g. 2000 for Status.ERROR_CODE
                 * and 3000 for Settings.ERROR_CODE.
                 */
                public static final String ERROR_CODE = "VG092";
                public static final String HOLIDAY_MODE = "VG273";
                public static final String INSTALLATION_DATE = "VG197";
            }

            public static class Settings
            {
                /**
                 * TDR shares its code with Write.ITDS_ON and Write.ITDS_OFF, and POWER_ON_STATE
                 * shares its code with the three Write.POWER_ON_STATE_ strings.
                 */
                public static final String TDR = "VG300";
                public static final String POWER_ON_STATE = "VG303";
                public static final String HOLIDAY_MODE = "VG273";
                public static final String ERROR_CODE = "VG092";
            }
        }

        //Writing Code
        public static class Write
        {
            /**
             * Strings ending in a colon (CURRENT_LIMIT, HIGH_CUT_LOW_CUT, DATE_TIME,
             * SERIAL_NUMBER, SCHEDULE_TIME, SCHEDULE_DAYS, ENERGY_LIMIT) are prefixes that need a
             * value appended; the others are complete and carry a fixed value after the colon.
             */
            public static final String SWITCH_ON = "VG094:1";
            public static final String SWITCH_OFF = "VG094:0";
            public static final String CURRENT_LIMIT = "VG301:";
            public static final String HIGH_CUT_LOW_CUT = "VG005:";
            public static final String SLEEP_TIMER_1_HR = "VG295:10100000";
            public static final String SLEEP_TIMER_2_HR = "VG295:10200000";
            public static final String SLEEP_TIMER_4_HR = "VG295:10400000";
            public static final String SLEEP_TIMER_6_HR = "VG295:10600000";
            public static final String SLEEP_TIMER_OFF = "VG295:00000000";

            public static final String DATE_TIME = "VG008:";
            /**
             * The serial number write uses "SN:" rather than the VG code that Read.SERIAL_NUMBER
             * uses, so reading and writing it use different codes.
             */
            public static final String SERIAL_NUMBER = "SN:";
            public static final String SCHEDULE_TIME = "VG004:";
            public static final String SCHEDULE_DAYS = "VG030:";
            /**
             * Appending "0" to SCHEDULE_TIME produces exactly the text of DELETE_SCHEDULE.
             */
            public static final String DELETE_SCHEDULE = "VG004:0";

            public static final String ENERGY_RESET = "VG045:0";
            public static final String LOOP_TIMER_ON = "VG302:1";
            public static final String LOOP_TIMER_OFF = "VG302:0";
            public static final String POWER_ON_STATE_OFF = "VG303:0";
            public static final String POWER_ON_STATE_ON = "VG303:1";
            public static final String POWER_ON_STATE_LAST_STATE = "VG303:2";
            public static final String HOLIDAY_MODE_ON = "VG273:1";
            public static final String HOLIDAY_MODE_OFF = "VG273:0";
            public static final String WARNING_HOLIDAY = "VG292:0";
            public static final String ITDS_ON = "VG300:1000";
            public static final String ITDS_OFF = "VG300:0000";
            public static final String ENERGY_LIMIT = "VG192:";
            /**
             * RESET_ENERGY_LIMIT is ENERGY_LIMIT with a fixed value appended, so the two share a
             * code and differ only in the value.
             */
            public static final String RESET_ENERGY_LIMIT = "VG192:9990010";
        }

        //ReadId
        public static class ReadId
        {
            /**
             * Ids sit in blocks: 1000 for this top-level serial read, 2000 to 2019 for Status,
             * 3000 to 3003 for Settings, and 4000 to 4018 in WriteId. Every id across the blocks
             * is distinct, so one int identifies one request without its group.
             */
            public static final int SERIAL_NUMBER = 1000;

            public static class Status
            {
                public static final int SWITCH = 2001;
                public static final int SLEEP_TIMER = 2002;
                public static final int SERIAL_NUMBER = 2003;
                public static final int MAC_ID = 2004;
                public static final int SSID = 2005;
                public static final int FIRMWARE_VERSION = 2006;
                public static final int THRESHOLD = 2007;
                public static final int OVERLOAD_LIMIT = 2008;
                public static final int OUTPUT_POWER = 2009;
                public static final int MAINS_VOLTAGE = 2010;
                public static final int TOTAL_ENERGY = 2011;
                public static final int ENERGY_HISTORY = 2012;
                public static final int LOOP_TIMER = 2013;
                public static final int DATE_TIME = 2014;
                public static final int SCHEDULER = 2015;
                public static final int SCHEDULER_DAY = 2016;
                public static final int INSTALLATION_DATE = 2017;
                public static final int HOLIDAY_MODE = 2018;
                public static final int ENERGY_LIMIT = 2019;
                /**
                 * ERROR_CODE takes 2000, the first number of the block, though it is declared
                 * last. Status.SERIAL_NUMBER (2003) also differs from ReadId.SERIAL_NUMBER (1000),
                 * although both Read serial codes are the same string.
                 */
                public static final int ERROR_CODE = 2000;
            }

            public static class Settings
            {
                public static final int ERROR_CODE = 3000;
                public static final int HOLIDAY_MODE = 3001;
                public static final int POWER_ON_STATE = 3002;
                public static final int TDR = 3003;
            }

        }

        //WriteId
        public static class WriteId
        {
            /**
             * There is one id per operation, not per Write string: SWITCH_ON_OFF covers both
             * switch strings, SLEEP_TIMER all five sleep strings, POWER_ON_STATE all three
             * power-on strings, HOLIDAY_MODE_ON_OFF and ITDS_ON_OFF two each. LOOP_TIMER_ON and
             * LOOP_TIMER_OFF, by contrast, each have their own id.
             */
            public static final int SWITCH_ON_OFF = 4002;
            public static final int SLEEP_TIMER = 4003;
            public static final int CURRENT_LIMIT = 4009;
            public static final int DATE_TIME = 4001;
            public static final int SERIAL_NUMBER = 4000;
            public static final int SCHEDULE_TIME = 4005;
            public static final int SCHEDULE_DAYS = 4006;
            public static final int HIGH_CUT_LOW_CUT = 4008;
            public static final int DELETE_SCHEDULE = 4007;

            public static final int ENERGY_RESET = 4004;
            public static final int LOOP_TIMER_ON = 4010;
            public static final int LOOP_TIMER_OFF = 4011;
            public static final int POWER_ON_STATE = 4012;
            public static final int HOLIDAY_MODE_ON_OFF = 4013;
            public static final int HOLIDAY_MODE_WARNING = 4014;
            public static final int ITDS_ON_OFF = 4015;
            public static final int ENERGY_LIMIT = 4017;
            public static final int SET_HOLIDAY_MODE = 4016;
            public static final int RESET_ENERGY_LIMIT = 4018;
        }

    }

    //Error Codes
    public static class ErrorCode
    {
        /**
         * The values are neither contiguous nor in declaration order. ENERGY_LIMIT is 0, the
         * default of an int field, so an int that was never set compares equal to it.
         */
        public static final int ENERGY_LIMIT = 0;
        public static final int HOLIDAY_MODE_ERROR = 4;
        public static final int UNDER_VOLTAGE = 14;
        public static final int OVER_VOLTAGE = 15;
        public static final int OVERLOAD = 12;
    }

    public enum ConfigType
    {
        SMART,
        MANUAL
    }

}
