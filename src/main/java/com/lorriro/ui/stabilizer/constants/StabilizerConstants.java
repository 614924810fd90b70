/*
 * Holds compile-time constants for the stabilizer screens: lowercase key strings, slash-terminated
 * topic prefixes, a command string, model-code strings and many int codes. As static final strings
 * and primitives, they are inlined into every class that reads them, so a changed value reaches
 * those classes only when they are recompiled.
 */
package com.lorriro.ui.stabilizer.constants;

/**
 * Utility Of All Constants  For Stabilizer Screens
 *
 */

public final class StabilizerConstants {

    public static final String PRODUCT_CODE = "STBR";

    /**
     * Values do not always match the constant names; CUSTOM holds "has_custom" and SHARED holds
     * "is_shared", so refer to these through the constant.
     */
    public static final String EDIT = "edit";
    public static final String CUSTOM = "has_custom";
    public  static final  String  LEARN ="learn";
    /**
     * Int names and values follow no single rule (VG070 is 170, VG030 is 1614, VG1451 is 145145),
     * so refer to a code by its constant and never derive it from the name. No two int constants
     * in this class share a value.
     */
    public  static  final  int  RECONFIG_CMD_VG008 = 1526;
    public  static  final  int VG012=1642;
    public static final int VG070 = 170;
    public static final int VG069 = 609;
    public static final int VG030 = 1614;
    public static final int VG197 = 1617;
    public static final int VG03011 = 1631;
    public static final int VG1007 = 1007;
    public static final int VG270 = 1611;
    public static final int VG269 = 1612;
    public static final int VG256 = 1615;
    public static final int VG161 = 161;
    public static final int VG160 = 160;
    public static final int VG194 = 1604;
    public static final int VG1941 = 1621;
    public static final int VG1940 = 1622;
    public static final int VG09201 = 1635;
    public static final int VG09501 = 1636;
    public static final int VG145 = 145;
    public static final int VG1451 = 145145;
    public static final int VG0273= 100273;
    public static final int VG177= 3451;
    public static final int VG003= 1601;
    public static final int VG175= 1602;
    public static final int VG12100= 12100;
    public static final int VG268= 1608;
    public static final int VG272= 1609;
    public static final int VG251= 251;
    public  static  final  int VG27311=1624;
    public  static  final  int VG27312=1625;
    public  static  final  int VG27411=1630;
    public   static  final  int VG27309=1637;

    /**
     * Five names with consecutive suffixes whose values are not consecutive: 1987, 1988, 1990,
     * 1999 and 2000.
     */
    public  static  final  int VG18000=1987;
    public  static  final  int VG18001=1988;
    public  static  final  int VG18002=1990;
    public  static  final  int VG18003=1999;
    public  static  final  int VG18004=2000;



    public static final String GEO_DEVICE_CODE = "GEO_DEVICE_CODE";
    /**
     * Both topic prefixes end in a slash, so a suffix added by plain concatenation becomes the
     * next path segment.
     */
    public static final String TOPIC_SUBSCRIBE_STABILIZER = "device/stabilizer/";
    public static final String TOPIC_PUBLISH__STABILIZER = "apps/stabilizer/";
    /**
     * Unlike the int codes around it, this is a complete string containing a colon, not a number.
     */
    public static final String CMD_ENERGY_RESET = "VG045:1";
    public static final int VG00500 = 1627;
    public static final int VG00511 = 1626;
    public static final int VG005 = 1607;
    public static final int VG268000 = 2650;
    public static final int VG268223 = 2651;
    public static final int VG268222 = 1640;
    public static final int VG0304 =   10304 ;
    public static final int VG00411 = 1632;
    public static final int VG00412 = 1633;
    public static final int VG00413 = 1634;
    public static final int VG004 = 1613;
    public static final int VG273 = 1606;
    public static final int VG039 = 1616;
    public static final int VG092111= 1638;
    public static final int VG094= 1603;
    public static final int VG092222= 1639;
    public static final int VG094222= 1641;
    public static final int VG0941= 1618;
    public static final int VG0940= 1619;
    public static final int VG11175= 11175;
    public static final int VG19211= 19211;
    public static final int VG19200= 19200;
    public static final int VG19222= 19222;
    public static final int VG19233= 19233;
    public static final int VG881= 881;
    /**
     * VG015 and VG014 are above one million, and VG00726 (7700026) is the largest value here; all
     * still fit in an int.
     */
    public static final int VG015= 1007015;
    public static final int VG014= 1007014;
    public static final int VG992= 992;
    public  static  final  int VG991= 991;
    public  static  final  int VG9919991= 991991;
    public static final String  COLOR = "color" ;
    public static final String  SHARED ="is_shared";
    public static final String  SHAREDLIST ="shared_products";
    /**
     * Model codes are kept as strings, so "1011" keeps its exact four characters and must be
     * compared with equals, not as a number.
     */
    public static final String STABILIZER_MODEL_CODE_1E13 = "1E13";
    public static final String STABILIZER_MODEL_CODE_1E12 = "1E12";
    public static final String STABILIZER_MODEL_CODE_1E14 = "1E14";
    public static final String STABILIZER_MODEL_CODE_1011 = "1011";
    public static final int VG132= 1643;
    public static final int VG136000=  1650;
    public static final int VG132121= 1687;
    public  static  final  int  VG00711=100711;
    public  static  final  int  VG007112=100712;
    public  static  final  int  VG007113=100713;
    public  static  final  int  VG007114=100714;
    public  static  final  int  VG0071117=700017;
    public  static  final  int  VG00726=7700026;
    public  static  final  int  VG007261=770261;
    public static final int VG000 = 1620;
    public static final int VG192 = 192;
    public static final int VG26811 = 1628;
    public static final int VG27211 = 1629;
    public static final int VG2730 = 1623;
    public static final int VG274 = 1610;
    public static final int VG3197 = 301;
    /**
     * VG771, VG772 and VG882 hold the same digits as their names, like VG881, VG991 and VG992
     * above, while VG3197 just before them holds 301.
     */
    public static final int VG771 = 771;
    public static final int VG772 = 772;
    public static final int VG882 = 882;


}
