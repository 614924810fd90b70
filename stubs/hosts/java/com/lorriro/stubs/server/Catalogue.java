// Stand-in for the app's outside servers: the reference data the servers hold (models, parts, countries, states, tariffs, AC remotes).
package com.lorriro.stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Model and part numbers follow one rule: a unit's serial number (its QR code) begins with the
 * material code of its model, e.g. MC2010000042 is a unit of model 201.
 */
final class Catalogue {
    /** The house brand as the app's code spells it (its battery and panel checks compare to it). */
    static final String HOUSE_BRAND = com.lorriro.constant.Constants.BRAND_V_GUARD;
    private static final String IMAGES = "https://api.example/mobileapps/verano/assets/images/";

    private Catalogue() {
    }

    // product_code|product|product_id|model_name|device_code|is_ble|is_wifi|manual (inverter device codes: c… solar, d… plain)
    private static final String[] MODELS = {
            "INV|Inverter|101|SOLSMART-4750|C001|Y|Y|http://docs.example/assets/user_manual.pdf",
            "INV|Inverter|102|SMART-1100|D001|Y|Y|http://docs.example/assets/user-manual.pdf",
            "INV|Inverter|103|SOLSMART-BUNDLE-165|C002|Y|Y|http://docs.example/assets/user_manual.pdf",
            "SF1|Fan|201|ROMANZA-BLDC|F201|Y|Y|http://docs.example/manuals/fan_user_manual.pdf",
            "SF1|Fan|202|HUSHER-BLDC|F202|Y|Y|http://docs.example/manuals/fan_user_manual.pdf",
            "SF1|Fan|203|INSIGHT-BLDC|F203|Y|Y|http://docs.example/manuals/fan_user_manual.pdf",
            "SF1|Fan|204|IMAGINA-MESH|F204|Y|N|http://docs.example/manuals/fan_user_manual.pdf",
            "VR1|Water Heater|301|VERANO-15L|E301|N|Y|http://docs.example/assets/user_manual.pdf",
            "VR1|Water Heater|302|IRIS-SMART-15L|E302|N|Y|http://vendor.example/mobileapps/verano/assets/images/USER_MANUAL_IRIS_SMART.pdf",
            "VR1|Water Heater|303|PEBBLE-SMART-25L|E303|Y|Y|http://vendor.example/mobileapps/verano/assets/images/Pebble_Smart_App_Content.pdf",
            "PMP|Smart Pump|401|AQUASMART-1HP|5011|Y|Y|http://docs.example/assets/user_manual.pdf",
            "STBR|Voltage Stabilizer|501|VI-4170-GENIUS|S501|Y|Y|http://manuals.example/mobileapps/verano/assets/images/VI_4170_GENIUS-USER_MANUAL.pdf",
            "PLG|Plug|601|SMART-PLUG-10A|P601|Y|Y|http://docs.example/assets/user_manual.pdf",
            "PLG|Plug|602|SMART-PLUG-16A|P602|Y|Y|http://docs.example/assets/user_manual.pdf",
    };

    // product_id|battery|no_solar_panels|solar_panel_watt|is_solar|solar_bundle_product|battery_capacity|is_scanning_mandatory
    private static final String[] INVERTER_MODELS = {
            "101|1|4|330|Y|N||N",
            "102|1|0|0|N|N||N",
            "103|1|2|330|Y|Y|165|Y",
    };

    // material_code|product|model_name|brand|capacity|type
    private static final String[] PARTS = {
            "BT150T|Battery|BAT-150AH-TUBULAR|house|150 Ah|Tubular",
            "BT165T|Battery|BAT-165AH-TUBULAR|house|165 Ah|Tubular",
            "BT100F|Battery|BAT-100AH-FLAT|house|100 Ah|Flat Plate",
            "PN330P|Solar Panel|PANEL-330W-POLY|house|330|Polycrystalline",
            "PN400M|Solar Panel|PANEL-400W-MONO|house|400|Monocrystalline",
    };

    private static Map<String, Object> modelRecord(String line) {
        String[] f = line.split("\\|", -1);
        Map<String, Object> m = Json.obj("product_id", f[2], "model_name", f[3], "product_code", f[0], "product", f[1],
                "device_code", f[4], "material_code", "MC" + f[2], "is_ble", f[5], "is_wifi", f[6],
                "product_image", IMAGES + "model_" + f[2] + ".png", "product_manual", f[7]);
        for (String inv : INVERTER_MODELS) {
            String[] g = inv.split("\\|", -1);
            if (g[0].equals(f[2])) {
                m.put("battery", g[1]);
                m.put("no_solar_panels", g[2]);
                m.put("solar_panel_watt", Long.parseLong(g[3]));
                m.put("is_solar", g[4]);
                m.put("solar_bundle_product", g[5]);
                m.put("battery_capacity", g[6]);
                m.put("is_scanning_mandatory", g[7]);
                m.put("solar_panel_description", "PANEL-330W-POLY");
                m.put("battery_description", "165".equals(g[6]) ? "BAT-165AH-TUBULAR" : "BAT-150AH-TUBULAR");
                m.put("battery_types", "Tubular,Flat Plate,SMF");
            }
        }
        return m;
    }

    /** "DUPS" is the inverter family's name in the model listing; other products go by code. */
    static String productCode(String name) {
        String n = name.trim().toUpperCase();
        switch (n) {
            case "DUPS":
            case "INVERTER":
                return "INV";
            case "FAN":
                return "SF1";
            case "PUMP":
                return "PMP";
            case "STABILIZER":
                return "STBR";
            case "PLUG":
                return "PLG";
            case "WATER_HEATER":
            case "VERANO":
                return "VR1";
            default:
                return n;
        }
    }

    static List<Map<String, Object>> models(String productCode) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String line : MODELS) {
            if (line.startsWith(productCode + "|")) {
                out.add(modelRecord(line));
            }
        }
        return out;
    }

    static Map<String, Object> model(String productId) {
        for (String line : MODELS) {
            if (line.split("\\|")[2].equals(productId.trim())) {
                return modelRecord(line);
            }
        }
        return null;
    }

    static Map<String, Object> modelBySerial(String serial) {
        for (String line : MODELS) {
            Map<String, Object> m = modelRecord(line);
            if (serial.toUpperCase().startsWith((String) m.get("material_code"))) {
                return m;
            }
        }
        return null;
    }

    static Map<String, Object> accessoryBySerial(String serial) {
        for (String line : PARTS) {
            String[] f = line.split("\\|", -1);
            if (serial.toUpperCase().startsWith(f[0])) {
                return Json.obj("material_code", f[0], "product", f[1], "model_name", f[2],
                        "brand", "house".equals(f[3]) ? HOUSE_BRAND : f[3], "capacity", f[4], "type", f[5]);
            }
        }
        return null;
    }

    static List<Object> brands(boolean panels) {
        List<Object> out = new ArrayList<>();
        String[] names = panels ? new String[]{HOUSE_BRAND, "Suncell", "Photovolt", "Brightray"}
                : new String[]{HOUSE_BRAND, "Powerstack", "Amperon", "Tubex"};
        for (String n : names) {
            out.add(Json.obj("brand_name", n));
        }
        return out;
    }

    /** Suggested product nicknames; category 1 is water heaters. */
    static List<Object> nicknames(String categoryId) {
        String names = "1".equals(categoryId.trim())
                ? "Master Bathroom,Kids Bathroom,Guest Bathroom,Kitchen,Utility"
                : "Living Room,Master Bedroom,Kids Room,Guest Room,Kitchen,Hall,Office,Terrace";
        return new ArrayList<>(List.of((Object[]) names.split(",")));
    }

    // CountryName|IsoAlpha3|Id=Name;Id=Name
    private static final String[] COUNTRIES = {
            "Australia|AUS|AUS Eastern Standard Time=(UTC+10:00) Canberra, Melbourne, Sydney;W. Australia Standard Time=(UTC+08:00) Perth",
            "Bahrain|BHR|Arab Standard Time=(UTC+03:00) Kuwait, Riyadh",
            "Bangladesh|BGD|Bangladesh Standard Time=(UTC+06:00) Dhaka",
            "Canada|CAN|Eastern Standard Time=(UTC-05:00) Eastern Time (US & Canada);Pacific Standard Time=(UTC-08:00) Pacific Time (US & Canada)",
            "Germany|DEU|W. Europe Standard Time=(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna",
            "India|IND|India Standard Time=(UTC+05:30) Chennai, Kolkata, Mumbai, New Delhi",
            "Kenya|KEN|E. Africa Standard Time=(UTC+03:00) Nairobi",
            "Kuwait|KWT|Arab Standard Time=(UTC+03:00) Kuwait, Riyadh",
            "Malaysia|MYS|Singapore Standard Time=(UTC+08:00) Kuala Lumpur, Singapore",
            "Nepal|NPL|Nepal Standard Time=(UTC+05:45) Kathmandu",
            "Nigeria|NGA|W. Central Africa Standard Time=(UTC+01:00) West Central Africa",
            "Oman|OMN|Arabian Standard Time=(UTC+04:00) Abu Dhabi, Muscat",
            "Qatar|QAT|Arab Standard Time=(UTC+03:00) Kuwait, Riyadh",
            "Saudi Arabia|SAU|Arab Standard Time=(UTC+03:00) Kuwait, Riyadh",
            "Singapore|SGP|Singapore Standard Time=(UTC+08:00) Kuala Lumpur, Singapore",
            "South Africa|ZAF|South Africa Standard Time=(UTC+02:00) Harare, Pretoria",
            "Sri Lanka|LKA|Sri Lanka Standard Time=(UTC+05:30) Sri Jayawardenepura",
            "United Arab Emirates|ARE|Arabian Standard Time=(UTC+04:00) Abu Dhabi, Muscat",
            "United Kingdom|GBR|GMT Standard Time=(UTC+00:00) Dublin, Edinburgh, Lisbon, London",
            "United States|USA|Eastern Standard Time=(UTC-05:00) Eastern Time (US & Canada);Central Standard Time=(UTC-06:00) Central Time (US & Canada);"
                    + "Mountain Standard Time=(UTC-07:00) Mountain Time (US & Canada);Pacific Standard Time=(UTC-08:00) Pacific Time (US & Canada)",
    };

    static List<Object> countries() {
        List<Object> out = new ArrayList<>();
        for (String line : COUNTRIES) {
            String[] f = line.split("\\|");
            List<Object> zones = new ArrayList<>();
            for (String z : f[2].split(";")) {
                String[] idName = z.split("=", 2);
                zones.add(Json.obj("Name", idName[1], "Id", idName[0]));
            }
            out.add(Json.obj("CountryName", f[0], "IsoAlpha3", f[1], "WindowsTimeZones", zones));
        }
        return out;
    }

    // State|District,District,...
    private static final String[] STATES = {
            "Andaman and Nicobar Islands|Nicobar,North and Middle Andaman,South Andaman",
            "Andhra Pradesh|Anantapur,Chittoor,East Godavari,Guntur,Krishna,Kurnool,Nellore,Visakhapatnam",
            "Arunachal Pradesh|Itanagar Capital Complex,Papum Pare,Tawang,West Kameng",
            "Assam|Dibrugarh,Jorhat,Kamrup Metropolitan,Nagaon,Sonitpur",
            "Bihar|Bhagalpur,Darbhanga,Gaya,Muzaffarpur,Patna",
            "Chandigarh|Chandigarh",
            "Chhattisgarh|Bilaspur,Durg,Raipur,Rajnandgaon",
            "Dadra and Nagar Haveli and Daman and Diu|Dadra and Nagar Haveli,Daman,Diu",
            "Delhi|Central Delhi,East Delhi,New Delhi,North Delhi,South Delhi,West Delhi",
            "Goa|North Goa,South Goa",
            "Gujarat|Ahmedabad,Gandhinagar,Rajkot,Surat,Vadodara",
            "Haryana|Ambala,Faridabad,Gurugram,Hisar,Panipat",
            "Himachal Pradesh|Kangra,Kullu,Mandi,Shimla,Solan",
            "Jammu and Kashmir|Anantnag,Baramulla,Jammu,Srinagar",
            "Jharkhand|Bokaro,Dhanbad,East Singhbhum,Ranchi",
            "Karnataka|Bengaluru Urban,Belagavi,Dakshina Kannada,Dharwad,Kalaburagi,Mysuru",
            "Kerala|Alappuzha,Ernakulam,Kannur,Kollam,Kottayam,Kozhikode,Thiruvananthapuram,Thrissur",
            "Ladakh|Kargil,Leh",
            "Lakshadweep|Lakshadweep",
            "Madhya Pradesh|Bhopal,Gwalior,Indore,Jabalpur,Ujjain",
            "Maharashtra|Aurangabad,Mumbai City,Mumbai Suburban,Nagpur,Nashik,Pune,Thane",
            "Manipur|Bishnupur,Imphal East,Imphal West,Thoubal",
            "Meghalaya|East Khasi Hills,Ri Bhoi,West Garo Hills",
            "Mizoram|Aizawl,Champhai,Lunglei",
            "Nagaland|Dimapur,Kohima,Mokokchung",
            "Odisha|Balasore,Cuttack,Ganjam,Khordha,Sambalpur",
            "Puducherry|Karaikal,Mahe,Puducherry,Yanam",
            "Punjab|Amritsar,Jalandhar,Ludhiana,Mohali,Patiala",
            "Rajasthan|Ajmer,Bikaner,Jaipur,Jodhpur,Kota,Udaipur",
            "Sikkim|East Sikkim,North Sikkim,South Sikkim,West Sikkim",
            "Tamil Nadu|Chennai,Coimbatore,Madurai,Salem,Tiruchirappalli,Tirunelveli,Vellore",
            "Telangana|Hyderabad,Karimnagar,Khammam,Medchal-Malkajgiri,Rangareddy,Warangal",
            "Tripura|Dhalai,Gomati,West Tripura",
            "Uttar Pradesh|Agra,Ghaziabad,Gautam Buddha Nagar,Kanpur Nagar,Lucknow,Prayagraj,Varanasi",
            "Uttarakhand|Dehradun,Haridwar,Nainital,Udham Singh Nagar",
            "West Bengal|Darjeeling,Howrah,Kolkata,North 24 Parganas,Paschim Bardhaman,South 24 Parganas",
    };

    static List<String> states() {
        List<String> out = new ArrayList<>();
        for (String line : STATES) {
            out.add(line.split("\\|")[0]);
        }
        return out;
    }

    static List<String> districts(String state) {
        for (String line : STATES) {
            String[] f = line.split("\\|");
            if (f[0].equalsIgnoreCase(state.trim())) {
                return List.of(f[1].split(","));
            }
        }
        return List.of();
    }

    // state|irradiation kWh per kWp a year|min 1P|max 1P|band 1P|min 3P|max 3P|band 3P (tariffs in Rs a unit, bands in units a month)
    private static final String[] SOLAR_STATES = {
            "Andhra Pradesh|1550|4.5|7.5|200|6.0|8.5|500",
            "Delhi|1450|4.0|7.0|200|5.5|8.0|500",
            "Gujarat|1600|4.0|6.5|250|5.0|7.5|500",
            "Haryana|1450|4.5|7.0|150|6.0|8.0|500",
            "Karnataka|1550|4.5|8.0|200|6.0|9.0|500",
            "Kerala|1400|3.5|7.5|250|5.5|8.5|500",
            "Madhya Pradesh|1550|4.5|7.0|150|6.0|8.0|500",
            "Maharashtra|1500|5.0|9.5|300|7.0|11.0|500",
            "Punjab|1450|4.0|7.5|300|6.0|8.0|500",
            "Rajasthan|1700|5.0|7.5|150|6.5|8.5|500",
            "Tamil Nadu|1550|3.0|7.0|200|5.0|8.0|500",
            "Telangana|1550|4.0|9.0|200|6.5|9.5|500",
            "Uttar Pradesh|1450|5.5|7.0|150|6.5|7.5|500",
            "West Bengal|1350|5.0|8.5|200|6.5|9.0|500",
    };

    static List<Object> solarStates() {
        List<Object> out = new ArrayList<>();
        int id = 1;
        for (String line : SOLAR_STATES) {
            String[] f = line.split("\\|");
            out.add(Json.obj("id", (long) id++, "state", f[0], "irradiation", Double.parseDouble(f[1]),
                    "tarriff_min_1P", Double.parseDouble(f[2]), "tarriff_max_1P", Double.parseDouble(f[3]),
                    "unit_band_1P", Double.parseDouble(f[4]), "tarriff_min_3P", Double.parseDouble(f[5]),
                    "tarriff_max_3P", Double.parseDouble(f[6]), "unit_band_3P", Double.parseDouble(f[7])));
        }
        return out;
    }

    // model|watts|phase|from kW (exclusive)|to kW (inclusive); the last model of each phase takes any larger need
    private static final String[] SOLAR_MODELS = {
            "ONGRID-1KW-1P|1000|1|0|1", "ONGRID-2KW-1P|2000|1|1|2", "ONGRID-3KW-1P|3000|1|2|3",
            "ONGRID-5KW-1P|5000|1|3|5", "ONGRID-10KW-1P|10000|1|5|100000",
            "ONGRID-5KW-3P|5000|3|0|5", "ONGRID-10KW-3P|10000|3|5|10", "ONGRID-20KW-3P|20000|3|10|20",
            "ONGRID-50KW-3P|50000|3|20|100000",
    };

    static List<Object> solarModels() {
        List<Object> out = new ArrayList<>();
        long id = 1;
        for (String line : SOLAR_MODELS) {
            String[] f = line.split("\\|");
            out.add(Json.obj("capacity_id", id++, "model", f[0], "image", IMAGES + "solar_" + f[0] + ".png",
                    "model_capacity", Long.parseLong(f[1]), "phase", Long.parseLong(f[2]),
                    "manual", "http://docs.example/assets/user_manual.pdf",
                    "capacity_from", Double.parseDouble(f[3]), "capacity_to", Double.parseDouble(f[4])));
        }
        return out;
    }

    // AC brand|id|number of remote code sets
    private static final String[] AC_REMOTES = {
            "Blue Star|1|6", "Carrier|2|8", "Daikin|3|10", "Hitachi|4|7", "LG|5|12",
            "Lloyd|6|5", "Panasonic|7|9", "Samsung|8|11", "Voltas|9|8", "Whirlpool|10|6",
    };

    /** {"Brand": {"id": n, "model": [1..k]}} as AcConfigurationActivity reads list.tx. */
    static Map<String, Object> acRemotes() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String line : AC_REMOTES) {
            String[] f = line.split("\\|");
            List<Object> models = new ArrayList<>();
            for (long k = 1; k <= Long.parseLong(f[2]); k++) {
                models.add(k);
            }
            out.put(f[0], Json.obj("id", Long.parseLong(f[1]), "model", models));
        }
        return out;
    }

    /** A solid square whose colour follows the image's name. */
    static byte[] placeholderPng(String name) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
