/*
 * Gathers string keys, unit labels, numeric limits and codes as static fields, so other code can
 * name one field instead of repeating a literal. Most fields are final compile-time constants,
 * which the compiler copies into the classes that read them. A few are plain static fields that
 * any code may reassign at run time. A static block fills AREA_LANDMARKS when the class is first
 * initialised. getGeofenceTopic builds a slash-separated path from a ProductName, a device code
 * and a serial number, and RatingPrivilege and ProductName group related values.
 */
package com.lorriro.constant;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public final class Constants {
    public static final String ACCESS_TOKEN = "access_token";
    public static final String ADDRESS = "address";
    /**
     * Unlike its neighbours this is not final, so any code can reassign the key at run time and
     * every later reader sees the new value. IS_SHOWN_SWIPE, IS_LANGUAGE_SET and CONNECTED_DEVICE
     * behave the same way.
     */
    public static String IS_SHOWN_COACH_MARK = "is_shown_coach_mark";
    public static String IS_SHOWN_SWIPE = "is_shown_swipe";
    public static final String QRCODE = "QRcode";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final int DEFAULT_INTERVAL = 5;
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String RADIUS = "radius";
    public static final String SELECTED_LATITUDE = "selectedLatitude";
    public static final String SELECTED_LONGITUDE = "selectedLongitude";
    public static final String SELECTED_RADIUS = "selectedRadius";
    public static final String ENERGY_UNIT = "kWh";
    public static final String CURRENT_UNIT = "A";

    public static final String PRODUCT = "product";
    public static final String PRODUCT_CODE = "product_code";
    public static final String PRODUCT_CODE_CONFIG = "product_config_code";
    /**
     * The product codes are compared as exact strings, so case and spelling matter:
     * "fan".equals(PRODUCT_CODE_FAN) is false.
     */
    public static final String PRODUCT_CODE_FAN = "FAN";
    public static final String PRODUCT_CODE_PUMP = "PUMP";
    public static final String PRODUCT_CODE_WATER_HEATER = "WATER_HEATER";
    public static final String PRODUCT_CODE_STABILIZER = "STABILIZER";
    public static final String PRODUCT_CODE_PLUG = "PLG";
    public static final String PRODUCT_CODE_DUPS = "DUPS";
    public static final String PRODUCT_NAME = "product_name";
    public static final String PRODUCT_IMAGE = "product_image";
    public static final String SERIAL_NUMBER = "serial_number";
    public static final String DUE_DATE = "ssDueDate";
    public static final String PLAN_DATE = "ssPlanStDate";
    /**
     * Holds only the key name under which the network password travels, not the password itself.
     * WIFI_SSID is its partner key for the network name.
     */
    public static final String WIFI_KEY = "ssid_password";
    public static final String WIFI_SSID = "ssid_name";
    public static final String MODEL_CODE = "model_code";
    public static final String MODEL_NAME = "model_name";
    public static final String MATERIAL_CODE = "MaterialCode";
    public static final String MANDATORY_APP_UPDATE = "mandatoryAppUpdate";
    public static final String MANDATORY_APP_UPDATE_CANCELABLE = "mandatoryAppUpdateCancelable";
    /**
     * Holds the same string as BATTERY_MODEL_NAME, so a map or preference read with either key
     * returns the same entry. MODEL_NAME ("model_name") differs in case and separator and is a
     * separate key.
     */
    public static final String MODEL_NAME_ = "ModelName";
    public static final String BATTERY_MODEL_NAME = "ModelName";
    public static final String PRODUCT_MODEL = "productModel";
    public static final String PRODUCT_MODELS = "productModels";
    public static final String PURCHASE_DATE = "purchase_date";
    public static final String STATUS = "status";
    public static final String STATUS_CODE = "statusCode";
    public static final String STATUS_MESSAGE = "statusMessage";
    public static final String DEALER_NAME = "dealer_name";
    public static final String DEALER_CONTACT = "dealer_contact";
    public static final String POWER_USAGE = "power_usage";
    public static final String GEOFENCE_ID = "TACME";
    /**
     * Declared float, so the literal 100 is stored as 100.0f.
     */
    public static final float GEOFENCE_RADIUS_IN_METERS = 100;
    public static final String EMAIL = "email";
    public static final String FAN_PASSWORD = "fan_password";
    public static final String MOBILE_VERIFIED = "mobile_verified";
    public static final String FAN_BLE_FILTER_KEY1 = "V-GUARD SMART";
    public static final String FAN_BLE_FILTER_KEY2 = "Imagina_OTA";
    public static final String NAME = "name";
    public static final String IS_PASSWORD_SET = "PasswordSet";
    public static final String CITY = "city";
    public static final String DISTRICT = "district";
    public static final String STATE = "state";
    public static final String ZIP = "zip";
    public static final String COUNTRY_NAME = "country_name";
    public static final String COUNTRY_CODE = "country_code";
    public static final String ALTERNATIVE_NUMBER = "alternative_number";
    public static final String OPERATION = "operation";
    public static final String LANDMARK = "landmark";
    public static final String BODY = "body";
    public static final String SUBJECT = "subject";
    public static final String TITLE = "title";
    public static final String RATING = "rating";
    public static final String RATING_PRIVILEGE = "rating_privilege";
    public static final String CONTENT = "content";
    public static final String COMMENT = "comment";
    public static final String EDIT = "edit";
    public static final String ADD = "add";
    public static final String CREATED_DATE = "created_date";
    public static final String FEEDBACK = "feedbacks";
    public static final String BATTERY = "battery";
    public static final String BATTERY_BRAND = "battery_brand";
    public static final String BATTERY_BRAND_VALUE = "brand";
    public static final String ENERGY_DATA = "energy_reset";
    /**
     * Used with String.matches, the whole input must match, and it passes only if it contains at
     * least one ASCII letter. For example "AB123" matches and "12345" does not. Because "." skips
     * line terminators by default, input with a newline fails.
     */
    public static final String SERIAL_NUMBER_VALIDATION_REGEX = ".*[a-zA-Z]+.*";
    public static final String AP_NAME = "ap_name";
    public static final String IP_ADDRESS = "ip_address";
    public static final String MOBILE = "mobile";
    /**
     * Two separate length values: 10 digits is named for Indian numbers and 25 for numbers from
     * other countries. Code that checks length has to pick one based on the country.
     */
    public static final int PHONE_NUMBER_LENGTH = 10;
    public static final int PHONE_NUMBER_LENGTH_OUTSIDE_INDIA = 25;
    public static final String PHONE = "phone";
    public static final String OTP = "otp";
    public static final String PASSWORD = "password";
    public static final String PRODUCT_ID = "product_id";
    public static final String HEATER_TYPE = "heater_type";
    public static final String PRODUCT_LIST = "product_list";
    public static final String VERANO_SETTINGS = "verano_settings";
    public static final String SCHEDULE_DATA = "schedule_setting";
    public static final String WEEK_DAYS_DATA = "weekly_setting";
    public static final String DEVICE_CODE = "device_code";
    public static final String CAPACITY = "capacity";
    /**
     * Same value as CAPACITY, so both name one and the same key.
     */
    public static final String RE_CAPACITY = "capacity";
    public static final String BATTERY_DESCRIPTION = "battery_description";
    public static final String BATTERY_TYPE = "battery_type";
    public static final String BATTERY_TYPES = "battery_types";
    public static final String NO_OF_SOLAR = "no_solar_panels";
    public static final String SOLAR_BUNDLE = "solar_bundle_product";
    public static final String SOLAR_PANEL_DESCRIPTION = "solar_panel_description";
    public static final String SOLAR = "solar";
    public static final String PRODUCT_NAME_FAN = "ProductName";
    /**
     * Product types are the distinct ints 0 and 1, so they can be compared with == or used as
     * switch labels.
     */
    public static final int PRODUCT_TYPE_NORMAL = 0;
    public static final int PRODUCT_TYPE_NON_REGISTERED = 1;
    /**
     * Kept as the string "40" rather than a number, so compare it with equals against text values,
     * not against an int.
     */
    public static final String CHILD_LOCK_VALUE = "40";
    public static final String DATA = "data";
    public static final String VALUE = "value";
    public static final String PRODUCT_MANUAL = "product_manual";
    public static final String DATE = "date";
    public static final String TIME_ZONE_ID = "time_zone_id";
    public static final String TIME_ZONE_NAME = "time_zone_name";
    public static final String PANELS_WATT_LIMIT = "panels_watt_limit";
    public static final String CAPACITY_ID = "capacity_id";
    public static final String BATTERY_SERIAL_NUMBER = "battery_serial_no";
    public static final String BATTERY_CAPACITY = "battery_capacity";
    public static final String SOLAR_SERIAL_NUMBER = "panel_list";
    public static final String SOLAR_PANEL_WATT = "solar_panels_watt";
    public static final String SOLAR_PANEL_WATT_VALUE = "solar_panel_watt";
    public static final String FROM_PRODUCT = "from_product";
    /**
     * Not final and never assigned here, so it starts at Java's default of 0 until other code sets
     * it.
     */
    public static int SET_SCHEDULE;
    /**
     * Address bases 0 and 32768 (2^15) split an int range into two halves starting at those
     * points.
     */
    public static final int GROUP_ADDR_BASE = 0;
    /**
     * The same platform number appears twice: here as the string "2" and as the int
     * DEVICE_PLATFORM at 215. Use whichever type the receiving field expects.
     */
    public static final String PLATFORM_ID_ANDROID = "2";
    public static final String IS_DEMO_FROM_LOGIN = "is_demo_from_login";
    public static final String NEW_APP_PACKAGE_NAME = "com.lorriro.smartv2";
    public static final String USER_DETAILS = "userDetails";
    public static final String FORCE_LOGIN = "force_login";

    public static final String PLATFORM = "platform";
    public static final int DEVICE_PLATFORM = 2;
    public static final String ANDROID = "Android";
    public static final String IMAGE = "image";

    /*Server Error Codes*/
    public static final String SESSION_EXPIRED = "SESSION_EXPIRED";

    /*AlarmManager Related settings*/
    public static final int NOTIFICATION_SCHEDULE_1 = 100;
    /**
     * 100, 101 and 102 are consecutive and distinct, so each of the three can identify its own
     * scheduled item without clashing. REQUEST_GPS (172) also differs from all three.
     */
    public static final int NOTIFICATION_SCHEDULE_2 = 101;
    public static final int NOTIFICATION_MANUAL_TEMPERATURE = 102;

    public static final String FORCE_UPDATE_STATUS = "force_update_status";
    public static final String RECOMMENDED_UPDATE_STATUS = "recommended_update_status";
    public static final String MANDATORY_MOBILE_VERIFICATION = "mandatoryMobileVerification";

    /*Request Codes*/
    public static final int REQUEST_GPS = 172;

    public static final int DEVICE_ADDR_BASE = 32768;
    /**
     * 65536 is 2^16, one more than the largest unsigned 16-bit value (65535) and twice
     * DEVICE_ADDR_BASE.
     */
    public static final int DEVICE_ID_UNKNOWN = 65536;
    public static final String HAS_BLE = "is_ble";
    public static final String HAS_WIFI = "is_wifi";
    public static final String IS_SOLAR = "is_solar";
    public static final String COMPATIBILITY_STATUS = "compatibility_status";

    /**
     * API vars
     */
    public static final String APP_URL = "app_url";
    /**
     * Spelled "device_token", while DBConstants.DEVICE_TOKEN is "deviceToken", so the two keys are
     * not interchangeable.
     */
    public static final String DEVICE_TOKEN = "device_token";
    public static final String UUID = "uuid";
    public static final String DEVICE_TYPE = "device_type";
    public static final String MAC_ID = "mac_id";
    public static final String FCM_INSTANCE = "fcm_instance";
    public static final String FCM_TOKEN_REFRESH_STATUS = "fcm_token_refresh_status";
    public static final String USER_ID = "user_id";

    public static final String BRAND_V_GUARD = "V-Guard";

    /*SOLAR bundle products type*/
    public static final String SOLSMART4750 = "SOLSMART4750.pdf";

    /**
     * The field name and the stored key differ ("is_for_reset"). Anything reading the raw key must
     * use the value, not the field name.
     */
    public static final String NEED_TO_RESET = "is_for_reset";

    public static final String TIMEZONE = "time_zone";
    public static final String UNIT = "unit";
    public static final String VOLTAGE_UNIT = "V";
    public static final String POWER_UNIT = "w";
    /**
     * The unit strings differ only in case ("V" versus "v", and "w" for power), so pick the field
     * whose case matches what the display or comparison needs.
     */
    public static final String VOLTAGE_UNIT_SMALL = "v";
    public static final String CRM_STATUS = "crm_status";

    public static final String LAST_SYNC_ENERGY_TIME = "last_energy_sync_time";

    public static final String LAST_UPDATED = "last_updated_date";

    /*Weather forecast */
    public static final String API_WEATHER_FORECAST_UNIT = "metric";
    public static final String API_WEATHER_FORECAST_KEY = "YOUR_WEATHER_API_KEY";
    public static final String PREFERENCE_WEATHER_FORECAST_DATA = "preference_weather_forecast_data";
    public static final String PREFERENCE_WEATHER_FORECAST_LAST_UPDATED_TIME = "preference_weather_forecast_last_updated";

    /**
     * Area landmarks keyed by geofence id.
     */
    public static final HashMap<String, LatLng> AREA_LANDMARKS = new HashMap<String, LatLng>();

    static {
        // Runs once, when the class is first initialised, keyed by GEOFENCE_ID. The map is a
        // public mutable HashMap, so other code can still add, replace or remove entries
        // afterwards.
        AREA_LANDMARKS.put(Constants.GEOFENCE_ID, new LatLng(25.116354, 55.390398));
    }

    /**
     * Only ProductName.WaterHeater picks the "apps/smartewh/" prefix. Every other value, and null
     * (== does not throw), gets "apps/stabilizer/". For example, WaterHeater with "D1" and "S9"
     * gives "apps/smartewh/D1/S9", and Fan with the same arguments gives "apps/stabilizer/D1/S9".
     * A null deviceCode or serialNumber becomes the text "null" through string concatenation.
     */
    public static String getGeofenceTopic(ProductName productName, String deviceCode, String serialNumber) {
        return (productName == ProductName.WaterHeater ? "apps/smartewh/" : "apps/stabilizer/")
                + deviceCode + "/" + serialNumber;
    }

    /**
     * Languages supported
     */
    public static final String DEFAULT_LANG_ENGLISH = "English";
    public static final String LANGUAGE_HINDI = "Hindi";

    /**
     * This is an inner (non-static) class, but its fields are compile-time constants, so they are
     * read as Constants.RatingPrivilege.NO without any instance. The values are one-letter strings
     * compared with equals.
     */
    public class RatingPrivilege {
        public static final String NO = "N";
        public static final String YES = "Y";
        public static final String COMPLETED = "C";
        public static final String ON_HOLD = "H";
    }

    /**
     * Country Details
     */
    public static final String COUNTRY_NAME_INDIA = "India";
    public static final String COUNTRY_CODE_INDIA = "IND";

    /**
     * Reordering these constants changes their ordinal() values and the order returned by
     * values(). Adding a new type sends it to the stabilizer branch of getGeofenceTopic unless
     * that method is changed.
     */
    public enum ProductName {Inverter, Fan, WaterHeater, Pump, Stabilizer, Plug}

    public static final String LIVE_STATUS = "live_status";

    /**
     * ProductType
     */

    public static final String WF = "WF";

    /**
     * Units
     */
    public static final String RS = "Rs";
    public static final String UNITS = "Units";

    /**
     * Timezone
     */
    public static final String TIMEZONE_ID_INDIA = "India Standard Time";
    public static final String TIMEZONE_NAME_INDIA = "(UTC+05:30) Chennai, Kolkata, Mumbai, New Delhi";

    public static final String LANGUAGE = "language";
    public static final String PREFERRED_LANGUAGE = "preferred_language";


    //SharedPreference
    public static final String PREFERENCE_FILE_NAME = "lorriro";
    /**
     * Same string as PASSWORD, and PREFERENCE_EMAIL likewise equals EMAIL. In one preference file,
     * writes through either name of such a pair land on one entry.
     */
    public static final String PREFERENCE_PASSWORD="password";
    public static final String PREFERENCE_APP_LAUNCH = "preference_app_launch";
    public static final String PREFERENCE_SELECTED_PRODUCT_CODE = "selectedProductCode";
    /**
     * Each demo key differs from its non-demo partner. Storing a demo selection therefore leaves
     * the real selection's entry in the same store untouched, and the reverse holds as well.
     */
    public static final String PREFERENCE_SELECTED_DEMO_PRODUCT_CODE = "selectedDemoProductCode";
    public static final String PREFERENCE_SELECTED_PRODUCT_NAME = "selectedProductName";
    public static final String PREFERENCE_SELECTED_DEMO_PRODUCT_NAME = "selectedDemoProductName";
    public static final String PREFERENCE_SELECTED_PRODUCT_SERIAL_NUMBER = "selectedProductSN";
    public static final String PREFERENCE_SELECTED_DEMO_PRODUCT_SERIAL_NUMBER = "selectedDemoProductSN";
    public static final String PREFERENCE_SELECTED_MODEL_NAME_IRIS = "selectedModelName";
    public static final String PREFERENCE_SELECTED_DEMO_MODEL_NAME_IRIS = "selectedDemoModelName";
    public static final String PREFERENCE_UPDATE_MAC_REQUIRED = "preference_update_mac";
    public static final String PREFERENCE_CALL_GET_PRODUCTS = "callProducts";
    public static final String PREFERENCE_GO_TO_CONNECT = "goToConnect";
    public static final String PREFERENCE_LOCATION_PERMISSION_DISABLED = "locPer";
    public static final String PREFERENCE_LAST_UPDATED_TIME = "lastUpdatedTime";
    public static final String PREFERENCE_LAST_TIME_RAN = "lastTimeRan";
    public static final String PREFERENCE_RATE_PER_UNIT = "ratePerUnit";
    public static final String PREFERENCE_SHOW_FAN_WALK_THOUGH = "fanWalkThrough";
    public static final String PREFERENCE_SHOW_INVERTER_WALK_THOUGH = "inverterWalkThrough";
    public static final String PREFERENCE_SHOW_VERANO_WALK_THOUGH = "veranoWalkThrough";
    public static final String PREFERENCE_SHOW_PLUG_WALK_THOUGH = "plugWalkThrough";
    public static final String PREFERENCE_SHOW_ADD_PRODUCT_LAYER = "addProductLayer";
    public static final String PREFERENCE_REMEMBER_ME = "rememberMe";
    public static final String PREFERENCE_EMAIL = "email";
    public static final String PREFERENCE_TIME_ZONE = "pref_time_zone";
    public static final String PREFERENCE_TROUBLESHOOT_INTERVAL = "preference_troubleshoot_interval";
    /**
     * App-side and server-side flags use separate keys, so the locally stored value and the one
     * received from the server can be kept and compared independently.
     */
    public static final String PREFERENCE_MANDATORY_APP_UPDATE_APP = "mandatory_app_update_app";
    public static final String PREFERENCE_MANDATORY_APP_UPDATE_CANCELABLE = "mandatory_app_update_cancelable";
    public static final String PREFERENCE_MANDATORY_APP_UPDATE_SERVER = "mandatory_app_update_server";
    public static final String PREFERENCE_MANDATORY_MOBILE_VERIFICATION_APP = "mandatory_mobile_verification_app";
    public static final String PREFERENCE_MANDATORY_MOBILE_VERIFICATION_SERVER = "mandatory_mobile_verification_server";
    public static final String VIBRATION_STATUS = "vibration_status";
    public static final String VOICE_ALARM_STATUS = "voice_alarm_status";

    /**
     * FEED_BACK and FEEDBACK_DESCRIPTION hold the same string, so they address the same key.
     */
    public static final String FEED_BACK = "feedback_description";

    public static final String FEEDBACK_ID = "feedback_id";

    public static final String FEEDBACK_DESCRIPTION = "feedback_description";

    public static final int DEFAULT_INT  =  0;
    /**
     * The chars 0x30 and 0x31 are the characters '0' and '1', not the numbers 0 and 1. Compare
     * them against text digits, such as chars from a bit string.
     */
    public static final char BIT_LOW = 0x30 ;
    public static final char BIT_HIGH = 0x31 ;
    public static final String TAG_UNEXPECTED = "Unexpected packet";

    /**
     * Not final, so the -1 sentinel can be reassigned at run time. Code comparing against it sees
     * whatever value is current.
     */
    public static int INVALID_VALUE = -1;

    public static final String SCANING_MANDATORY = "is_scanning_mandatory";
    public static final String MESSAGE = "message";
    public static final String SUCCESS = "Success";
    public static String IS_LANGUAGE_SET = "is_language_set";
    public static final String URL = "url";

    public static final String IS_CONNECTED = "Connected";
    public static String CONNECTED_DEVICE = "connected_device";
    public static final String CONNECTION_MODE = "connection_mode";
    public static final String CONTACT_PHONE = "contact_phone";
    public static final String MODEL = "model";
    public static final String SR_CODE = "sr_code";
    public static final String APP_USE_COUNT = "app_use_count";
    public static final String NEW_VERSION_CODE = "new_version_code";

    public static final String NONE = "NONE";
    public static final String NOTIFICATION_STATUS = "notification_status";

    public static final String PREF_KEY_ALLOW_NOTIFICATION = "allow_notification";
    public static final String PREF_KEY_RECONFIGURE = "reConfigure";
    public static final String PREF_KEY_CONFIGURE_INTERNET = "configureInternet";
    public static final String PREF_KEY_VOICE = "voice";
    public static final String PREF_KEY_VIBRATE = "vibrate";
    public static final String OTA_STATUS = "ota_status";
    public static final String OTA_FILE_URL = "ota_file";
    public static final String PLAY_STORE_VERSION_NAME = "play_store_version_name";
    public static final String VERSION = "version";
    public static final String TYPE = "type";
    public static final String IRIS_GEO_FENCE_ID = "iris_geo_fence_id";
    public static final String STABILIZER_GEO_FENCE_ID = "stabilizer_geo_fence_id";
}
