/*
 * Holds the string keys, command templates, defaults and connection settings shared across the
 * Verano app. Most members are final, but the four CHECK arrays, COMPLAINT_SUBJECT, the three
 * TYPE_ names, CURRENT_TEMPERATURE_VALUE and isRelay are plain statics that any code can reassign,
 * so they act as process-wide state that returns to its initial value on restart. VeranoUtil uses
 * SERVICE_ACTION and EXTRA_PARAM1 as Intent extra keys, and CURRENT_SERVICE_ACTION and
 * CURRENT_EXTRA_PARAM1 as preference keys, when it registers alarms.
 */
package com.lorriro.product.verano;

/**
 * Contains some Verano application specific final common static constants
 */
public final class VeranoConstants {

    /**
     * Each array holds eight characters and fits VeranoUtil.checkStatus, which reports whether a
     * given character is among them; the arrays are not final and their elements can be changed in
     * place, which every reader then sees.
     */
    public static char CHECK_SCHEDULE_ONE_STATUS[] = {'%', '&', ')', '*', '-', '.', '1', '2'};
    public static char CHECK_SCHEDULE_TWO_STATUS[] = {'\'', '(', ')', '*', '/', '0', '1', '2'};
    /**
     * Same eight characters as the literal in VeranoUtil.checkResetTime, just as
     * CHECK_SCHEDULE_ONE_STATUS matches the one in checkDryHeat; the copies are separate, so
     * editing one leaves the other as it was.
     */
    public static char CHECK_STAND_BY[] = {'+', ',', '.', '-', '/', '0', '1', '2'};
    /**
     * Same eight characters that VeranoUtil.parseError spells out for the character at index 5.
     */
    public static char CHECK_MANUAL_MODE[] = {'$', '&', '(', '*', ',', '.', '0', '2'};


    public static final String CMD_MOD = "MOD:";
    public static final String CMD_POWER = "power";
    public static final String CMD_START = "start";
    public static final String WIFI = "wifi";
    public static final String MOD = "mod";
    public static final String SN = "sn";
    public static final String PWD = "pwd";
    public static final String SSID = "ssid";
    public static final String PRODUCT_CODE = "VR1";
    public static final String HAS_COMPLAINT = "complaint";
    public static final String IRIS_COMPLAINT = "iris_error";
    public static final String FORCED_INTERNET_MODE = "forced_internet_mode";
    public static final String FROM_SETTINGS_TO_DESTROY = "from_settings_to_destroy";
    public static final String GEO_FENCE_STATUS = "GEO_FENCE_STATUS";
    /**
     * Starts empty and is not final, so the last assignment anywhere decides its value for the
     * rest of the process.
     */
    public static String COMPLAINT_SUBJECT = "";
    //Initial AP mode details to connect to the device
    public static final String AP_NAME = "VG_EWH_WF_2";
    public static final String AP_PWD = "12345678";

    //Configuration Portal Details
    public static final String CONFIGURATION_AP_NAME = "VG_EWH_WF_2_C_";

    public static final String WIFI_DEFAULT_KEY = "12341234";
    public static final String WIFI_DEFAULT_SSID = "VERANO";
    public static final String WIFI_EXTRA_KEY = "1234";

    //Constants for Settings Service
    public static final String TIME_FORMAT = "h:mm a";

    //Product Definition
    public static String TYPE_VERANO = "VERANO";
    /**
     * Like TYPE_VERANO above and TYPE_PEBBLE below, this is not final; its text equals
     * PRODUCT_MODEL_IRIS, so the two compare equal with equals().
     */
    public static String TYPE_IRIS = "IRIS";
    public static String TYPE_PEBBLE = "PEBBLE";

    //Constants for Service
    public static final String SERVICE_ACTION = "action";
    /**
     * SERVICE_ACTION and this key name the extras VeranoUtil puts on the ReceiverService Intent:
     * the VeranoNotificationAction enum and the device name.
     */
    public static final String EXTRA_PARAM1 = "param1";
    public static final String EXTRA_PARAM2 = "param2";
    public static final String WEEKLY_SETTINGS = "weekly_setting";
    public static final String SCHEDULE_SETTINGS = "schedule_setting";
    public static final String RESET_ENERGY = "energy_reset";
    public static final String TRENDS_MONTH = "TRENDS_MONTH";
    public static final String TRENDS_YEAR = "TRENDS_YEAR";
    public static final String PREFERENCE_AP_NAME = "preference_ap_name";


    //Constants for Verano
    public static final String COMMAND_START = "pq";
    public static final String COMMAND_STOP = "rs";
    public static final String COMMAND_TEMPERATURE = "xwwwz";
    public static final String COMMAND_DRY_HEAT = "xw#wz";
    public static final String COMMAND_SCHEDULE = "x121234345678##TT##z";
    public static final String DEFAULT_SCHEDULE = "x##)##A)@FFQ+####yyz";
    /**
     * This and the two read commands below are 20 characters long, as are COMMAND_SCHEDULE and
     * DEFAULT_SCHEDULE, and these three differ only in the next-to-last character.
     */
    public static final String COMMAND_ENERGY = "x#################wz";

    public static final String COMMAND_READ_SSID = "x#################qz";
    public static final String COMMAND_READ_PRODUCT_DETAILS = "x#################mz";

    public static final String AP_NAME_FROM_CONFIG = "AP_NAME_FROM_CONFIG";
    public static final String FROM_CONFIG = "FROM_CONFIG";
    public static final String FROM_SMART_CONFIG = "FROM_SMART_CONFIG";
    public static final String FROM_SETTINGS = "from_settings";
    public static final String FROM_SETTINGS_SSID = "from_settings_ssid";
    public static final String FROM_SETTINGS_BACK = "FROM_SETTINGS_BACK";
    public static final String TOPIC_PUBLISH__IRIS = "apps/smartewh/";
    public static final String RECEIVER_TAG = "receiverTag";
    /**
     * The four defaults use the same h:mm a pattern as TIME_FORMAT, which VeranoUtil.formatDate
     * and checkOverlap hard-code rather than read from TIME_FORMAT. They form 30-minute windows
     * 2.5 hours apart, so checkOverlap returns 0 for them.
     */
    public static final String DEFAULT_READY_TIME_SC1 = "6:00 AM";
    public static final String DEFAULT_END_TIME_SC1 = "6:30 AM";
    public static final String DEFAULT_READY_TIME_SC2 = "9:00 AM";
    public static final String DEFAULT_END_TIME_SC2 = "9:30 AM";
    public static final String DEFAULT_TEMPERATURE = "35.00";


    //Verano Constants
    public static final String CURRENT_SERVICE_ACTION = "current_service_action";
    /**
     * Every alarm registration overwrites this entry and CURRENT_SERVICE_ACTION in the "lorriro"
     * preferences, so only the latest registration is kept.
     */
    public static final String CURRENT_EXTRA_PARAM1 = "current_extra_param1";
    public static final String CURRENT_TEMPERATURE = "current_temperature";
    public static final String CURRENT_SSID = "current_ssid";
    public static final String CONFIG = "config";
    public static final String IS_PEBBLE = "is_pebble";
    public static final String CONNECTED_NETWORK = "CONNECTED_NETWORK";
    public static final String CONNECTION_MODE = "connection_mode";

    //IRIS Constants
    public static final String IRIS_MODEL_ID = "iris_model_id";
    public static final String IRIS_NICKNAME = "iris_nickname";

    //GeoFence keys and Device details
    public static final String GEO_KEY_1 = "GEO_KEY_1";
    public static final String GEO_KEY_2 = "GEO_KEY_2";
    public static final String GEO_DEVICE_CODE = "GEO_DEVICE_CODE";

    public static final long UI_DELAY_TIME = 3000;

    //Connection Details for SmartConfig
    public static final String IP_ADDRESS = "10.10.100.254";
    public static final String IP_ADDRESS_IRIS = "192.168.1.1";
    public static final int PORT = 8899;
    public static final int PORT_IRIS = 8001;
    public static final int PORT_SMART_CONFIG = 3333;
    public static final String PRODUCT_MODEL_IRIS = "IRIS";


    //Cloud provisioning keys
    public static final String KEY1 = "key_1";
    public static final String KEY2 = "key_2";

    //Verano Temperature
    public static float CURRENT_TEMPERATURE_VALUE;

    /**
     * Like CURRENT_TEMPERATURE_VALUE above, which starts at 0.0, this lives only in the running
     * process and is back at false after a restart.
     */
    public static  boolean isRelay = false;
}
