/*
 * Constants shared by the fan code: string keys, integer codes named after "VG" command names, and
 * command strings made of a code name, a colon and a value. Strings ending in a colon are prefixes
 * that a caller completes with a value; the others already carry one. Settings and analytics reads
 * come as pairs of a numeric ID and a "read:" string. The class only holds static members.
 */
package com.lorriro.product.fan;

public class FanConstants
{

    /**
     * USERNAME, GRANT_TYPE, KEY1 and KEY2 are not final, unlike the other keys, so any code can
     * reassign them and every read sees the last value assigned.
     */
    public static String USERNAME = "username";

    public static String GRANT_TYPE = "grant_type";

    public static final String PASSWORD = "password";

    public static String KEY1 = "key1";

    public static String KEY2 = "key2";

    public static final String ACCESS_TOKEN = "access_token";

    public static final String SHAREDLIST = "shared_products";

    public static final String PRODUCT_CODE = "SF1";
    public static final String ERROR_CODE = "error_code";
    public static final String SPACE = " ";

    public static final String SUBSCRIBER_DATA = "subscriber_data";

    /**
     * Values are not in name order, and the 1601–1663 run is shared with the blocks below: 1602,
     * 1603, 1606, 1607 and 1608 sit further down, and 1605 is unused. Every int in this class is
     * distinct, so each number maps back to one name, and a new code needs a number not yet taken.
     */
    public static final int VG003 = 1601;
    public static final int VG194 = 1604;
    public static final int VG272 = 1609;
    public static final int VG274 = 1610;
    public static final int VG270 = 1611;
    public static final int VG269 = 1612;
    public static final int VG004 = 1613;
    public static final int VG030 = 1614;
    public static final int VG292 = 1615;
    public static final int VG039 = 1616;
    public static final int VG197 = 1617;
    public static final int VG0941 = 1618;
    public static final int VG0940 = 1619;
    public static final int VG000 = 1620;
    public static final int VG1941 = 1621;
    public static final int VG1940 = 1622;
    public static final int VG2730 = 1623;
    public static final int VG27311 = 1624;
    public static final int VG27312 = 1625;
    public static final int VG00511 = 1626;
    public static final int VG00500 = 1627;
    public static final int VG26811 = 1628;
    public static final int VG27211 = 1629;
    public static final int VG27411 = 1630;
    public static final int VG03011 = 1631;
    public static final int VG00411 = 1632;
    public static final int VG00412 = 1633;
    public static final int VG00413 = 1634;
    public static final int VG09201 = 1635;
    public static final int VG09501 = 1636;
    public static final int VG27309 = 1637;
    public static final int VG292111 = 1638;
    public static final int VG092222 = 1639;
    public static final int VG268222 = 1640;
    public static final int VG094222 = 1641;
    public static final int VG012 = 1642;
    public static final int VG132 = 1643;
    public static final int VG286 = 1644;
    public static final int VG2911 = 1645;
    public static final int VG2912 = 1646;
    public static final int VG2913 = 1647;
    public static final int VG2914 = 1648;
    public static final int VG2915 = 1649;
    public static final int VG136000 = 1650;
    public static final int VG2916 = 1651;
    public static final int VG291 = 1652;
    public static final int VG291_Disable = 1653;
    public static final int VG293 = 1654;
    public static final int VG295 = 1655;
    public static final int VG296 = 1656;
    public static final int VG290 = 1657;
    public static final int VG034 = 1658;
    public static final int VG28611 = 1659;
    public static final int VG00414 = 1660;
    public static final int VG29511 = 1661;
    public static final int VG034_STATUS = 1662;
    public static final int VG160 = 1663;
    /**
     * From here the values leave the 1601–1663 run; VG11175 and VG12100 equal the digits in their
     * names.
     */
    public static final int VG132121 = 1687;
    public static final int VG0051 = 390;
    public static final int VG11175 = 11175;
    public static final int VG12100 = 12100;
    public static final int VG177 = 3451;

    public static final int VG268 = 1608;
    public static final int VG273 = 1606;
    public static final int VG094 = 1603;
    public static final int VG175 = 1602;

    /**
     * Not evenly spaced: 1989 and 1991–1998 are skipped, and 1991–1995 are taken by the reconfig
     * IDs below.
     */
    public static final int VG18000 = 1987;
    public static final int VG18001 = 1988;
    public static final int VG18002 = 1990;
    public static final int VG18003 = 1999;
    public static final int VG18004 = 2000;

    /**
     * In these three pairs each value repeats the digits of its name, e.g. VG881 is 881.
     */
    public static final int VG881 = 881;
    public static final int VG882 = 882;

    public static final int VG991 = 991;
    public static final int VG992 = 992;

    public static final int VG771 = 771;
    public static final int VG772 = 772;

    public static final int VG005 = 1607;
    public static final int VG268000 = 2650;
    public static final int VG268223 = 2651;

    /**
     * A prefix; the caller appends the value. CMD_POWER_FAN_ON and CMD_POWER_FAN_OFF use the same
     * "VG094:" code with values 1 and 0.
     */
    public static final String CMD_FAN_LIGHT_ON_OFF = "VG094:";

    public static final String CMD_FAN_SPEED_VG286 = "VG286:";

    public static final String CMD_DELETE_SCHEDULE = "VG004:";

    /**
     * Complete commands: ON ends in 1 and OFF in 0, the same pattern as the power commands below.
     */
    public static final String CMD_HOLIDAY_MODE_ON = "VG273:1";
    public static final String CMD_HOLIDAY_MODE_OFF = "VG273:0";

    public static final String CMD_FAN_REVERSE_KNOB = "VG293:";

    public static final String CMD_AUTO_CLEAN_OFF = "VG296:0000000";

    public static final String CMD_POWER_FAN_ON = "VG094:1";
    public static final String CMD_POWER_FAN_OFF = "VG094:0";

    public static final String CMD_WARNING_HOLIDAY = "VG292:0";

    /**
     * Plain words with no code name or colon, unlike the other CMD_ constants.
     */
    public static final String CMD_START = "start";

    public static final String CMD_STOP = "stop";

    /**
     * The prefix of the six CMD_FAN_MODES_ constants, which append digits 1 to 6; CMD_FAN_MODE +
     * "3" gives "VG291:3", equal to CMD_FAN_MODES_SLEEP.
     */
    public static final String CMD_FAN_MODE = "VG291:";
    public static final String CMD_FAN_MODES_NORMAL = "VG291:1";
    public static final String CMD_FAN_MODES_BREEZE = "VG291:2";
    public static final String CMD_FAN_MODES_SLEEP = "VG291:3";
    public static final String CMD_FAN_MODES_BOOST = "VG291:4";
    public static final String CMD_FAN_MODES_ECO = "VG291:5";
    public static final String CMD_FAN_MODES_MOP = "VG291:6";



    public static final String CMD_VG030 = "VG030:";

    public static final String FROM_EDIT = "from_edit";
    public static final String POSITION = "position";
    public static final String SCHEDULE = "schedule";
    public static final String REPEAT = "repeat";
    public static final String SHARED = "is_shared";

    /**
     * Each settings ID is 3000 plus the index in its name and pairs with "read:" plus the code
     * name; index 4 gives 3004 and "read:VG030".
     */
    public static final int SETTINGS_CMD_ID_0_VG295 = 3000;

    public static final String SETTINGS_CMD_0_VG295 = "read:VG295";

    public static final int SETTINGS_CMD_ID_1_VG273 = 3001;

    public static final String SETTINGS_CMD_1_VG273 = "read:VG273";

    public static final int SETTINGS_CMD_ID_2_VG296 = 3002;

    public static final String SETTINGS_CMD_2_VG296 = "read:VG296";

    public static final int SETTINGS_CMD_ID_3_VG290 = 3003;

    public static final String SETTINGS_CMD_3_VG290 = "read:VG290";

    public static final int SETTINGS_CMD_ID_4_VG030 = 3004;

    public static final String SETTINGS_CMD_4_VG030 = "read:VG030";

    public static final int SETTINGS_CMD_ID_5_VG004 = 3005;

    public static final String SETTINGS_CMD_5_VG004 = "read:VG004";

    public static final int SETTINGS_CMD_ID_6_VG034 = 3006;

    public static final String SETTINGS_CMD_6_VG034 = "read:VG034";

    public static final int SETTINGS_CMD_ID_7_VG292 = 3007;

    public static final String SETTINGS_CMD_7_VG292 = "read:VG292";

    /**
     * Analytics reads follow the same pattern from 4000: index 2 gives 4002 with "read:VG197".
     */
    public static final int ANALYTICS_CMD_ID_0_VG045 = 4000;

    public static final String ANALYTICS_CMD_0_VG045 = "read:VG045";

    public static final int ANALYTICS_CMD_ID_1_VG258 = 4001;

    public static final String ANALYTICS_CMD_1_VG258 = "read:VG258";

    public static final int ANALYTICS_CMD_ID_2_VG197 = 4002;

    public static final String ANALYTICS_CMD_2_VG197 = "read:VG197";

    public static final String FAN_SPEED_5 = "89";

    /**
     * Model names whose values equal their constant names, reached as BldcProductModel.HUSHER and
     * so on.
     */
    public static class BldcProductModel {
        public static final String HUSHER = "HUSHER";
        public static final String ROMANZA = "ROMANZA";
        public static final String INSIGHT = "INSIGHT";
    }

    /**
     * Five consecutive IDs, 1991 to 1995, placed between VG18002 (1990) and VG18003 (1999) without
     * reusing either.
     */
    public static final int RECONFIG_CMD_ROUTER_SSID_1 = 1991;
    public static final int RECONFIG_CMD_ROUTER_SSID_2 = 1992;
    public static final int RECONFIG_CMD_ROUTER_SSID_3 = 1993;
    public static final int RECONFIG_CMD_ROUTER_PASSWORD_1 = 1994;
    public static final int RECONFIG_CMD_ROUTER_PASSWORD_2 = 1995;

    public static final int RECONFIG_CMD_VG008 = 1526;
}
