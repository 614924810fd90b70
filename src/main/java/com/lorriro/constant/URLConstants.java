/*
 * Holds the string constants the app uses to reach its backend, cloud and help documents, plus one
 * static method that builds a firmware-update check URL. Most endpoint constants are made by
 * appending a path to BASE_URL. Constants built only from other constants and literals are
 * compile-time constants, so their full values are fixed when the class is compiled. The few
 * non-URL strings are HTTP header names and query-parameter fragments that callers join with their
 * own values.
 */
package com.lorriro.constant;

/**
 * HTTP URL related constants
 */
public final class URLConstants {

	/**
	 * Ends with "state=", so a caller must append the state value to get a full query.
	 */
	public static final String GET_DISTRICTS = "https://www.brand-site.example/get-district-list?state=";
	public static final String GET_STATES = "https://www.brand-site.example/get-state-list";

	/**
	 * The trailing "?" makes each appended endpoint path part of the query string, not the URL
	 * path; for example LOGIN becomes "...index.php?/Users/login".
	 */
	public static final String BASE_URL = "https://apps-portal.example/mobileapps/verano/index.php?";
	public static final String URL_SEPARATOR = "/";
	/**
	 * Used as a version suffix, as in ADD_PRODUCT_INVERTER, which ends "submitProductProfile/v1".
	 */
	public static final String V1 = "/v1";

	/**
	 * Has slashes on both ends, so BASE_URL + USERS + "me" reads "index.php?/Users/me".
	 */
	public static final String USERS = "/Users/";
	public static final String LOGIN = BASE_URL + USERS + "login";
	/**
	 * Written as a literal rather than with USERS, so this path starts with two slashes after the
	 * "?".
	 */
	public static final String TOKEN_URL = BASE_URL + "//Users/token";

	public static final String ME = BASE_URL + USERS + "me";
	public static final String LOGOUT = BASE_URL + "logout";
	public static final String REGISTER = BASE_URL + "submitprofilenew";
	public static final String UPDATE_PROFILE = BASE_URL + "updateProfilenew";
	public static final String GET_COUNTRIES = BASE_URL + "getCountries";
	public static final String GET_OTP = BASE_URL + "auth/getOTP";
	public static final String VERIFY_OTP = BASE_URL + "auth/verifyOTP";
	public static final String VERSION_CHECK = BASE_URL + "v1/checkVersionValidity";
	public static final String MOBILE_VERIFICATION_COUNT = BASE_URL + "updateMobileVerificationCount";
	public static final String INSTALLATION_REQUEST = BASE_URL + "installationRequest";
	public static final String SUBMIT_NOTIFICATION_STATUS = BASE_URL + "submitNotificationStatus";
	public static final String COMPLAINT_STATUS = BASE_URL + "complaintStatus";
	public static final String EDIT_LOCATION = BASE_URL + "editLocation";

	/**
	 * Unlike USERS it has no leading slash, so ADD_PRODUCT reads
	 * "index.php?Products/submitProductProfile".
	 */
	public static final String PRODUCTS = "Products/";
	public static final String ADD_PRODUCT = BASE_URL + PRODUCTS + "submitProductProfile";
	public static final String DELETE_PRODUCT = BASE_URL + PRODUCTS + "deleteProduct";
	public static final String GET_PRODUCTS = BASE_URL + "getMyProducts";
	public static final String SUBMIT_UNIT_CHARGE = BASE_URL + "submitProductUnits";
	public static final String GET_MODELS = BASE_URL + "productmodel";
	public static final String GET_BATTERY_BRANDS = BASE_URL + "getBatteryBrands";
	public static final String GET_PANEL_BRANDS = BASE_URL + "getSolarPanelBrands";

	public static final String REGISTER_DEVICE = BASE_URL + "registerDevice";

	public static final String REGISTER_PRODUCT = BASE_URL + "connectproduct";
	public static final String GET_RADIUS = BASE_URL + "getRadiusSettings";
	public static final String SUBMIT_RADIUS = BASE_URL + "submitRadiusSettings";
	/**
	 * Spells the Users path out instead of using USERS, giving the same "?/Users/..." form as
	 * LOGIN.
	 */
	public static final String FORGOT_PASSWORD = BASE_URL + "/Users/forgotPassword";

	//Stabilizer specific
	public static final String AC_MAN_LIST = "https://cloud-box.example:8443/track/SmartProjects/Stabilizer/Remotes/list.tx";
	//Fan specific
	public static final String FAN_INFO = BASE_URL + "smartFan/getProductInfo";
	/**
	 * Holds the same string as ADD_PRODUCT_PUMP, and the Test variant below matches
	 * ADD_PRODUCT_PUMP_TEST.
	 */
	public static final String ADD_PRODUCT_FAN = BASE_URL + "smartFan/submitProductProfile";
	public static final String ADD_PRODUCT_FAN_TEST = BASE_URL + "smartFan/submitProductProfileTest";


	// inverter related URL
	public static final String GET_VERANO_DATA = BASE_URL + "getVeranoSettings";
	public static final String SUBMIT_VERANO_DATA = BASE_URL + "updateSettingsFromMobile";
	public static final String SUBMIT_READINGS = BASE_URL + "submitInverterReadings";
	public static final String UPDATE_INVERTER_MAC = BASE_URL + "submitMacId";
	/**
	 * V1 is appended after the path, giving "index.php?submitProductProfile/v1".
	 */
	public static final String ADD_PRODUCT_INVERTER = BASE_URL + "submitProductProfile" + V1;


	//Get Product info
	public static final String GET_BATTERY_INFO = BASE_URL + "getProductInfo";
	/**
	 * Built from BASE_URL like the other app endpoints.
	 */
	public static final  String GET_RESET_DATE_STABILIZER = BASE_URL + "energyReset";

	public static final String FAQ_URL = "https://www.brand-site.example/products/electric-solar-water-heaters";
	public static final String USER_ASSISTANCE_DUPS="http://apps-portal.example/mobileapps/verano/assets/images/User_Assistance.pdf";
	public static final String USER_ASSISTANCE_IRIS="http://apps-portal.example/mobileapps/verano/assets/images/USER_ASSISTANCE_PAGE_IRIS_SMART_V04.pdf";
	public static final String USER_ASSISTANCE_PEBBLE="http://apps-portal.example/mobileapps/verano/assets/images/USER_ASSISTANCE_PAGE_PEBBLE_SMART_V0230052023.pdf";
	public static final String USER_ASSISTANCE_PLUG="http://apps-portal.example/mobileapps/verano/assets/images/USER_ASSISTANCE_SMART_PLUG_V01_21022024.pdf";
	public static final String USER_ASSISTANCE_STABILIZER="http://apps-portal.example/mobileapps/verano/assets/images/USER_ASSISTANCE_PAGE_VI_4170_GENI_US_V01.pdf";
	public static final String USER_MANUAL_IRIS="http://apps-portal.example/mobileapps/verano/assets/images/USER_MANUAL_IRIS_SMART.pdf";
	public static final String USER_MANUAL_PEBBLE="http://apps-portal.example/mobileapps/verano/assets/images/Pebble_Smart_App_Content.pdf";
	public static final String USER_ASSISTANCE_HUSHER="http://apps-portal.example/mobileapps/verano/assets/images/HUSHER_SMART_V02_27102023.pdf";
	public static final String USER_ASSISTANCE_ROMANZA="http://apps-portal.example/mobileapps/verano/assets/images/ROMANZA_SMART_V02_27102023.pdf";
	public static final String USER_ASSISTANCE_PUMP="http://apps-portal.example/mobileapps/verano/assets/images/Aquasmart+Usermanual_JAN.pdf";
	public static final String USER_MANUAL_PUMP="http://apps-portal.example/mobileapps/verano/assets/images/AquasmartUsermanual_JAN.pdf";
	public static final String USER_MANUAL_PLUG = "http://apps-portal.example/mobileapps/verano/assets/images/Usermanual_10A_16A_21_02_24.pdf";
	public static final String USER_MANUAL_STABILIZER="http://apps-portal.example/mobileapps/verano/assets/images/VI_4170_GENIUS-USER_MANUAL.pdf";
	public static final String USER_MANUAL_BLDC="http://apps-portal.example/mobileapps/verano/assets/images/Romanza_Smart_IM_Enviro_32_Remote1.pdf";
	public static final String SOLAR_CALCULATOR_CONFIGURATION_DETAILS = BASE_URL + "grid/getConfigurationDetails";
	public static final String AMAZON_URL = "https://skills-store.amazon.in/deeplink/dp/SKILL_ID_PLACEHOLDER?deviceType=app&share&refSuffix=ss_copy";
	public static final String MAP_URL = "https://drive.google.com/open?id=FILE_ID_PLACEHOLDER&usp=sharing";
	public static final String G_HOME_URL = "https://madeby.google.com/home-app/?deeplink=setup%2Fha_linking%3Fagent_id%3DAGENT_ID_PLACEHOLDER";
	public static final String CC_URL = "https://www.brand-site.example/home/customer-care";
	public static final String SOLAR_CALCULATOR_SUBMIT = BASE_URL +"grid/submitContact";
	
	//Rating URL
	public static final String SUBMIT_RATING_PRODUCT_LIST = BASE_URL + "user/submitRating";
	public static final String SUBMIT_RATING_SOLAR = BASE_URL + "user/grid/submitRating";

	public static final String SUBMIT_COMPLAINT = BASE_URL + "Users/submitComplaint";
	public static final String SUBMIT_GET_COMPLAINT_STATUS = BASE_URL + "getUserFeedback";

	/**
	 * The next four constants are header names, not URLs.
	 */
	public static final String ACCESS_TOKEN_HEADER = "Access-Token";
	public static final String REFRESH_TOKEN_HEADER = "Refresh-Token";
        public static final String PRIVACY_POLICY = "http://apps-portal.example/mobileapps/smart/privacy_policy.html";
        public static final String APP_LAUNCH_HEADER="App-Launch";
	public static final String DEVICE_TOKEN_HEADER="Device-Token";

	// Play Store links
	public static final String MARKET_PREFIX = "market://details?id=";
	/**
	 * Web fallback to MARKET_PREFIX; both end with "id=" so the package name is appended directly.
	 */
	public static final String PLAY_STORE_PREFIX = "http://play.google.com/store/apps/details?id=";

	public static final String TOKEN = "https://www.cloud-box.example/authorizationserver/oauth/token";
	/**
	 * Ends with a slash, so SUBSCRIBE and PUBLISH append their paths without a leading one.
	 */
	public static final String MAILER_API_BASE = "https://cloud-box.example:8443/resourceserver/NousCloud/webapi/smarthome/";
	public static final String SUBSCRIBE = MAILER_API_BASE + "mqtt/subscribe";
	public static final String PUBLISH = MAILER_API_BASE + "mqtt/publish";

	/**
	 * Ends with a slash so that a caller can append further path segments.
	 */
	public static final String GET_IRIS_TRENDS = "https://www.cloud-box.example/NousCassandraRest/smart/iris/trend/v1/";

	/**
	 * The leading "?" here and "&" on PUBLISH_ACCESS_TOKEN fit a URL with no query yet, with the
	 * email added first, e.g. PUBLISH + PUBLISH_EMAIL + email + PUBLISH_ACCESS_TOKEN + token.
	 */
	public static final String PUBLISH_EMAIL = "?email=";
	public static final String PUBLISH_ACCESS_TOKEN = "&access_token=";

	public static final String PUMP_NICKNAME = BASE_URL + "getNicknames";
	public static final String PUMP_SHARE = BASE_URL + "shareProduct";
	public static final String PUMP_SHARE_DELETE = BASE_URL +"deleteShareProduct";
	/**
	 * Holds the same string as FAN_INFO, so both product kinds call one endpoint.
	 */
	public static final String PUMP_INFO = BASE_URL + "smartFan/getProductInfo";
	/**
	 * A bare host-and-port root that ends with a slash, unlike the full endpoints around it.
	 */
	public static final String PUMP_BASE_URL = "https://cloud-box.example:8443/";
	public static final String ADD_PRODUCT_PUMP = BASE_URL + "smartFan/submitProductProfile";
	public static final String ADD_PRODUCT_PUMP_TEST = BASE_URL + "smartFan/submitProductProfileTest";

	//Weather and stabilizer URL
	public static final String API_WEATHER_FORECAST = "http://api.openweathermap.org/data/2.5/forecast";
	/**
	 * Uses plain http on its own port and ends with a slash for appended path segments.
	 */
	public static final String GET_STABILIZER_TRENDS = "http://trend-hub.example:5466/NousTrendChart/smart/stabilizer/trend/v1/";

	/**
	 * Ends with a slash so that a caller can append further path segments.
	 */
	public static final String KEYS = "https://cloud-box.example:8443/resourceserver/NousCloud/webapi/generatekey/";

	/*For OTA Update*/
	public static final String OTA_CHECK_URL = " https://cloud-box.example:8443/NousRest/webapi/VG803/VG8032/";
	/**
	 * Shares its host and port with the other OTA constants but sits under the NousRest path,
	 * while FAN_OTA_UPDATE_BASE below sits under NousCloud.
	 */
	public static final String FAN_OTA_UPDATE_BASE_ENCRYPT = "https://cloud-box.example:8443/NousRest/webapi/";
	public static final String FAN_OTA_ENCRYPT_KEY = "https://cloud-box.example:8443/NousRest/webapi/VG801/VG8011/";

        public static final String FAN_OTA_UPDATE_BASE = "https://cloud-box.example:8443/NousCloud/webapi/";
	public static final String FAN_OTA_KEY = "https://cloud-box.example:8443/NousCloud/webapi/nous/v1/MD5/";
	public static final String FAT_OTA_GET_LATEST_FIRMWARE = "https://cloud-box.example:8443/NousCloud/webapi/nous/v1/AES/de/";
	public static final String PUMP_OTA_CHECK_URL = " https://cloud-box.example:8443/NousRest/webapi/VG804/VG8041/";
	/**
	 * This and IRIS_OTA_CHECK_URL already end with a numeric segment and a slash, unlike the
	 * general check URL.
	 */
	public static final String STABILIZER_OTA_CHECK_URL = "https://cloud-box.example:8443/NousRest/webapi/VG805/VG8051/73/";
	public static final String IRIS_OTA_CHECK_URL = "https://cloud-box.example:8443/NousRest/webapi/VG806/VG8061/75/";

	// Builds the OTA check URL from the product code and the first character of the firmware version
	public static String getOtaCheckingUrl(String productCode, String from_firmware_ver) {

		// Only the three exact upper-case codes are renamed because equals is case-sensitive; any
		// other code, such as "FAN" or "pump", passes through unchanged, and a null code throws
		// NullPointerException here.
		if (productCode.equals("PUMP")) {
			productCode = "Pump";

		} else if (productCode.equals("STABILIZER")) {
			productCode = "Stabilizer";
		} else if (productCode.equals("WATER_HEATER")) {
			productCode = "EWH";
		}
		// Only the first character of the version is used, so "2.1.0" and "25" both give
		// "version2"; e.g. ("PUMP", "2.1.0") returns ".../gui/production/Pump/version2". An empty
		// version throws StringIndexOutOfBoundsException and a null one throws
		// NullPointerException.
		return "https://cloud-box.example:8443/NousRest/webapi/gui/production/" + productCode + "/version" + from_firmware_ver.charAt(0);
	}

}
