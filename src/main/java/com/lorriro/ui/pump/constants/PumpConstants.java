/*
 * Holds shared static values for the pump and related screens: short string keys, colon-separated
 * command texts, topic and URL fragments, default schedule values, and numeric codes in decimal
 * and hex. The class has no behaviour, so nothing here depends on call order. The fields declared
 * without final are the exception to being fixed: any class can reassign them at run time and
 * every later reader sees the new value.
 */
package com.lorriro.ui.pump.constants;

public final class PumpConstants {

    public static final String CMD_START                    = "start";
    public static final String CMD_STOP                     = "stop";
    /**
     * Ends at the colon with no value after it, unlike the on/off entries below that end in 1 or
     * 0; CMD_VG030, CMD_DRY_SENSE_DELAY, CMD_RETRY_PUMP, CMD_TANK_CAPACITY and CMD_WATER_LEVEL
     * have the same open form.
     */
    public static final String CMD_DELETE_SCHEDULE          = "VG004:";
    public static final String CMD_VG030                    = "VG030:";
    /**
     * Each ON/OFF pair shares one prefix and differs only in the final digit, 1 for ON and 0 for
     * OFF.
     */
    public static final String CMD_HOLIDAY_MODE_ON          = "VG273:1";
    public static final String CMD_HOLIDAY_MODE_OFF         = "VG273:0";
    public static final String GARDEN_MODE_ON               = "VG271:1";
    public static final String GARDEN_MODE_OFF              = "VG271:0";
    public static final String CMD_STAND_BY_ON              = "VG094:1";
    public static final String CMD_STAND_BY_OFF             = "VG094:0";
    public static final String CMD_WARNING_HOLIDAY          = "VG092:0";
    public static final String CMD_FILL_TANK_ON             = "VG194:1";
    public static final String CMD_FILL_TANK_OFF            = "VG194:0";
    public static final String CMD_DRY_SENSE_DELAY          = "VG274:";
    public static final String CMD_RETRY_PUMP               = "VG272:";
    public static final String CMD_TANK_CAPACITY            = "VG268:";
    public static final String CMD_WATER_LEVEL              = "VG005:";

    public static final String IP_ADDRESS                   = "10.10.100.254";

    public static final String PRODUCT_NAME_PUMP            = "product";
    public static final String PRODUCT_CODE                 = "PMP";
    public static final String POSITION                     = "position";
    public static final String SCHEDULES                    = "schedules";
    public static final String SCHEDULE                     = "schedule";
    public static final String REPEATS                      = "repeats";
    public static final String REPEAT                       = "repeat";

    public static final String FROM_EDIT                    = "from_edit";

    public static final String EXTRA_PARAM1 = "param1";
    public static final String EXTRA_PARAM2 = "param2";

    public static final String RECEIVER_TAG 				= "receiverTag";

    /**
     * KEY1 and KEY2 are not final, so they are not compile-time constants: they can be reassigned
     * at run time, and each use reads the current value instead of a copy inlined by the compiler.
     */
    public static String KEY1								= "key1";
    public static String KEY2								= "key2";

    public static final String ERROR_CODE                   = "error_code";

    public static final String SERVICE_ACTION               = "action";

    /**
     * USERNAME, GRANT_TYPE and CATEGORY_ID are mutable in the same way as KEY1, while the fields
     * around them are final.
     */
    public static String USERNAME                           = "username";
    public static final String PASSWORD                     = "password";
    public static final String ACCESS_TOKEN                 = "access_token";
    public static String GRANT_TYPE                         = "grant_type";
    public static String CATEGORY_ID                        = "category_id";
    public static final String EMAIL                        = "email";
    public static final String SHARED                       = "is_shared";
    public static final String SHARED_ID                    = "share_id";
    public static final String SUBSCRIBER_DATA              = "subscriber_data";

    /**
     * This whole block is non-final; TOPIC_APPS and TOPIC_DEVICE end in a slash, so a further path
     * segment can be appended without adding a separator.
     */
    public static String QOS                                = "qos";
    public static String RETAINED                           = "retained";
    public static String LISTING                            = "listing";
    public static String TOPIC                              = "topic";
    public static String TOPIC_APPS                         = "apps/smartpump/5011/";
    public static String TOPIC_DEVICE                       = "device/smartpump/5011/";

    /**
     * Both start with an ampersand, so they must follow a query string that already has its first
     * parameter; URL_WAIT fixes wait_millis at zero.
     */
    public static final String URL_TOPIC                    = "&topic=";
    public static final String URL_WAIT                     = "&wait_millis=0";

    public static final String SHAREDLIST                   = "shared_products";

    public static final String VOICE_ALARM_STATUS           = "voice_alarm_status";

    /**
     * Same trailing-slash form as TOPIC_APPS, and also non-final.
     */
    public static String TOPIC_IRIS_APPS                    = "apps/smartewh/";
    public static String TOPIC_IRIS_DEVICE                  = "device/smartewh/";

    /**
     * COMMAND_START and COMMAND_STOP are two plain letters, while every other COMMAND_ string and
     * DEFAULT_SCHEDULE starts with x and ends with z.
     */
    public static final String COMMAND_START                = "pq"; // On
    public static final String COMMAND_STOP                 = "rs"; // Off
    public static final String COMMAND_TEMPERATURE          = "xwwwz";
    public static final String COMMAND_ENERGY               = "x#################wz";
    public static final String COMMAND_DRY_HEAT             = "xw#wz";

    /**
     * Twenty characters long, the same length as DEFAULT_SCHEDULE.
     */
    public static final String COMMAND_SCHEDULE             = "x121234345678##TT##z";

    public static final String COMMAND_READ_SSID            = "x#################qz";

    /**
     * Display text rather than parsed times, with a.m written without a final dot; the default end
     * is thirty minutes after the default ready time.
     */
    public static final String DEFAULT_READY_TIME           = "12:00 a.m";
    public static final String DEFAULT_END_TIME             = "12:30 a.m";
    public static final String DEFAULT_SCHEDULE             = "x##)##A)@FFQ+####yyz";

    /**
     * DEFAULT_TEMPERATURE below is a String, so it has to be parsed before any numeric comparison
     * with the float CURRENT_TEMPERATURE_VALUE.
     */
    public static String TANK_CAPACITY                      = "tank_capacity";
    public static final String DEFAULT_TEMPERATURE          = "50.0";

    public static final int IDENTIFY_PUMP                   = 1765;

    public static final int RECONFIG_CMD_SERIAL_NUMBER      = 1521;
    public static final int RECONFIG_CMD_SERIAL_NUMBER_FOR_AUTH = 8709;
    public static final int RECONFIG_CMD_ROUTER_PASSWORD    = 1525;
    public static final int RECONFIG_CMD_ROUTER_PASSWORD_1  = 1994;
    public static final int RECONFIG_CMD_ROUTER_PASSWORD_2  = 1995;
    /**
     * ROUTER_SSID_1 to _3, ROUTER_PASSWORD_1 and _2, LATITUDE and LONGITUDE together form the
     * unbroken run 1991 to 1997.
     */
    public static final int RECONFIG_CMD_ROUTER_SSID_1      = 1991;
    public static final int RECONFIG_CMD_ROUTER_SSID_2      = 1992;
    public static final int RECONFIG_CMD_ROUTER_SSID_3      = 1993;
    public static final int RECONFIG_CMD_LATITUDE           = 1996;
    public static final int RECONFIG_CMD_LONGITUDE          = 1997;
    public static final int RECONFIG_CMD_VG008              = 1526;

    public static final int RECONFIG_CMD_MOD                = 1527;

    /**
     * Non-final float starting at 100, so it acts as one value for the whole process that any
     * class can read and overwrite.
     */
    public static float CURRENT_TEMPERATURE_VALUE           = 100f;
    public static final int PORT                            = 8899;

    /**
     * Codes written in hex; most lie between 0x0641 and 0x0697, that is 1601 to 1687, a few sit
     * outside that block, and no two of these or of the decimal codes above share a value.
     */
    public static final int VG771                 = 0x0303;
    public static final int VG772                 = 0x0304;
    public static final int VG991                 = 0x03DF;
    public static final int VG992                 = 0x03E0;
    public static final int VG881                 = 0x0371;
    public static final int VG882                 = 0x0372;
    public static final int VG000                 = 0x0654;
    public static final int VG0051                = 0x0186;
    public static final int VG00511               = 0x065A;
    public static final int VG003                 = 0x0641;
    public static final int VG004                 = 0x064D;
    public static final int VG00412               = 0x0661;
    public static final int VG00413               = 0x0662;
    public static final int VG00411               = 0x0660;
    public static final int VG005                 = 0x0647;
    public static final int VG00500               = 0x065B;
    public static final int VG030                 = 0x064E;
    public static final int VG03011               = 0x065F;
    public static final int VG039                 = 0x0650;
    public static final int VG092                 = 0x064F;
    public static final int VG09201               = 0x0663;
    public static final int VG09501               = 0x0664;
    public static final int VG092111              = 0x0666;
    public static final int VG092222              = 0x0667;
    public static final int VG094                 = 0x0643;
    public static final int VG0940                = 0x0653;
    public static final int VG0941                = 0x0652;
    public static final int VG094222              = 0x0669;
    public static final int VG132                 = 0x066B;
    public static final int VG132121              = 0x0697;
    public static final int VG175                 = 0x0642;
    public static final int VG177                 = 0x0D7B;
    public static final int VG136000              = 0x0672;
    public static final int VG1940                = 0x0656;
    public static final int VG1941                = 0x0655;
    public static final int VG194                 = 0x0644;
    public static final int VG197                 = 0x0651;
    public static final int VG268                 = 0x0648;
    public static final int VG268000              = 0x0A5A;
    public static final int VG26811               = 0x065C;
    public static final int VG268222              = 0x0668;
    public static final int VG268223              = 0x0A5B;
    public static final int VG269                 = 0x064C;
    public static final int VG270                 = 0x064B;
    public static final int VG272                 = 0x0649;
    public static final int VG27211               = 0x065D;
    public static final int VG27309               = 0x0665;
    public static final int VG2730                = 0x0657;
    public static final int VG273                 = 0x0646;
    public static final int VG27311               = 0x0658;
    public static final int VG27312               = 0x0659;
    public static final int VG274                 = 0x064A;
    public static final int VG27411               = 0x065E;
    public static final int VG11175               = 0x2BA7;
    public static final int VG012                 = 0x066A;

    /**
     * These five are not consecutive: 0x07C3, 0x07C4, 0x07C6, 0x07CF and 0x07D0 are 1987, 1988,
     * 1990, 1999 and 2000, close around the 1991 to 1997 run of RECONFIG codes without overlapping
     * it.
     */
    public static final int VG18000               =0x07C3;
    public static final int VG18001               =0x07C4;
    public static final int VG18002               =0x07C6;
    public static final int VG18003               =0x07CF;
    public static final int VG18004               =0x07D0;

}
