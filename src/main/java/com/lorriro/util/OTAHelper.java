/*
 * Checks a remote server for a newer firmware version and, when one exists, builds a
 * trigger-command string and hands it to a listener. The constructor fixes the context, current
 * version, product code, model code and listener. checkOTAVersion builds a GET URL from the
 * product code and the first character of the current version and queues it through VolleyHelper.
 * The response is read as a JSON array, and the first entry that passes the model-code filter
 * decides the result. A newer, numeric version is turned into a command by a template chosen from
 * its first character and the product code.
 */
package com.lorriro.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.weldavik.tookit.VolleyHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OTAHelper {
    /**
     * The first %s is the product folder from getOtaCheckingUrl and the second is the first
     * character of the current version.
     */
    private static final String OTA_VERSION_CHECK_URL = "https://ota.example:8443/NousRest/webapi/gui/production/%s/version%s/";
    /**
     * Command templates: in most of them the first %s is the model code and the second is the new
     * version, while the DUPS templates take only the version. PLUG has only a version-2 template.
     */
    private static class OTACommand {
        private static final String PREFIX = "VG990:/track/SmartProjects/";
        private static final String DUPS_V1 = PREFIX + "DUPS/D001/SMART_DUPS_VG600_V_%s.bin";
        private static final String DUPS_V2 = PREFIX + "DUPS/D001/SMART_DUPS_VG612_V_%s.bin";

        private static final String WATER_HEATER_V1 = PREFIX + "EWH/%s/SMART_EWH_VG600_V_%s.bin";
        private static final String WATER_HEATER_V2 = PREFIX + "EWH/%s/SMART_EWH_VG612_V_%s.bin";

        private static final String PLUG_V2 = PREFIX + "SMARTSOCKET/%s/SMART_SOCKET_VG617_V_%s.bin";

        private static final String PUMP_V1 = PREFIX + "Pump/%s/SMART_PUMP_V_%s.bin";
        private static final String PUMP_V2 = PREFIX + "Pump/%s/SMART_PUMP_VG612_V_%s.bin";

        private static final String STABILIZER_V1 = PREFIX + "Stabilizer/%s/SMART_STABILIZER_V_%s.bin";
        private static final String STABILIZER_V2 = PREFIX + "Stabilizer/%s/SMART_STABILIZER_VG612_V_%s.bin";

        private static final String FAN_V1 = PREFIX + "FAN/%s/SMART_FAN_VG600_V_%s.bin";
        private static final String FAN_V2 = PREFIX + "FAN/%s/SMART_FAN_VG612_V_%s.bin";

    }
    private Context context;
    private String currentVersion;
    private String productCode;
    private String modelCode;
    private OTAAvailableListener otaAvailableListener;
    /**
     * Compared with the first character of the new version to choose the V1 or V2 templates.
     */
    private char VERSION_1 = '1';
    private char VERSION_2 = '2';

    public interface OTAAvailableListener {
        void onOTAAvailable(String triggerCommand);
    }

    /**
     * productCode and currentVersion are later used with equals and charAt(0), so they need to be
     * non-null, and currentVersion non-empty.
     */
    public OTAHelper(Context context, String currentVersion, String productCode, String modelCode, OTAAvailableListener otaAvailableListener) {
        this.context = context;
        this.currentVersion = currentVersion;
        this.productCode = productCode;
        this.modelCode = modelCode;
        this.otaAvailableListener = otaAvailableListener;
    }

    public void checkOTAVersion() {

        String finalUrl = getOtaCheckingUrl(productCode, currentVersion);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, finalUrl,
                response -> {

                    try {

                        // A response that is not a JSON array throws JSONException, which is only
                        // printed, so the listener is not called.
                        JSONArray jArray = new JSONArray(response);

                        for (int i = 0; i < jArray.length(); i++) {

                            JSONObject jsonObject = jArray.getJSONObject(i);

                            // A single-entry array is accepted whatever its model code; with
                            // several entries, those lacking a matching model_code are skipped.
                            if (jArray.length() != 1) {
                                if (!jsonObject.has("model_code") || !(jsonObject.getString("model_code")
                                        .equals(modelCode))) {
                                    continue;
                                }
                            }
                            if (jsonObject.has("version")) {

                                // Brackets are stripped, so "[2.1.5]" becomes "2.1.5".
                                String newVersion = jsonObject.getString("version")
                                        .replace("[", "")
                                        .replace("]", "");
                                // check if it is valid version
                                if (newVersion.replace(".", "").matches("[0-9]+")
                                        && compareVersions(newVersion, currentVersion) > 0) {
                                    String triggerCommand = getTriggerCommand(newVersion);
                                    // An empty command, from an unknown product code or major
                                    // digit, means the listener is not called.
                                    if (!TextUtils.isEmpty(triggerCommand)) {
                                        otaAvailableListener.onOTAAvailable(triggerCommand);
                                    }

                                }
                            }
                            // The loop stops at the first entry that passes the model filter, even
                            // if that entry has no version or is not newer, so at most one entry
                            // is examined.
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }, error -> {
            // Handle error
            if (!TextUtils.isEmpty(error.getLocalizedMessage())) {
                // Failures are only logged, and only when there is a message; the listener is not
                // told.
                Log.e("OTA_ERROR", error.getLocalizedMessage());
            }
        });
        // Access the RequestQueue through your singleton class.
        VolleyHelper.getInstance(context).addToRequestQueue(stringRequest);

    }

    /**
     * Product codes must match exactly. Example: PUMP, model "M1" and version "1.2.3" give PREFIX
     * + "Pump/M1/SMART_PUMP_V_1.2.3.bin". Any other code, including PLG, returns "".
     */
    private String getTriggerCommandV1(String newVersion) {
        String triggerCommand = "";
        if (productCode.equals("DUPS")) {
            triggerCommand = String.format(OTACommand.DUPS_V1, newVersion);
        } else if (productCode.equals("PUMP")) {
            triggerCommand = String.format(OTACommand.PUMP_V1, modelCode, newVersion);
        } else if (productCode.equals("STABILIZER")) {
            triggerCommand = String.format(OTACommand.STABILIZER_V1, modelCode, newVersion);
        } else if (productCode.equals("WATER_HEATER")) {
            triggerCommand = String.format(OTACommand.WATER_HEATER_V1, modelCode, newVersion);
        } else if (productCode.equals("FAN")) {
            triggerCommand = String.format(OTACommand.FAN_V1, modelCode, newVersion);
        }

        return triggerCommand;
    }
    /**
     * Same mapping as V1 with VG612 templates, plus PLG for the plug template; unknown codes
     * return "".
     */
    private String getTriggerCommandV2(String newVersion) {
        String triggerCommand = "";
        if (productCode.equals("DUPS")) {
            triggerCommand = String.format(OTACommand.DUPS_V2, newVersion);
        } else if (productCode.equals("PUMP")) {
            triggerCommand = String.format(OTACommand.PUMP_V2, modelCode, newVersion);
        } else if (productCode.equals("STABILIZER")) {
            triggerCommand = String.format(OTACommand.STABILIZER_V2, modelCode, newVersion);
        } else if (productCode.equals("WATER_HEATER")) {
            triggerCommand = String.format(OTACommand.WATER_HEATER_V2, modelCode, newVersion);
        } else if (productCode.equals("FAN")) {
            triggerCommand = String.format(OTACommand.FAN_V2, modelCode, newVersion);
        } else if (productCode.equals("PLG")) {
            triggerCommand = String.format(OTACommand.PLUG_V2, modelCode, newVersion);
        }

        return triggerCommand;
    }

    /**
     * Compares dotted versions part by part as numbers; falls back to string order if a part
     * is not a number.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        try {
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                // Missing trailing parts and empty parts count as 0, so "2.1" equals "2.1.0".
                // Comparing numbers ranks "2.10" above "2.9", which string order would not.
                long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
                long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
                if (x != y) {
                    return x < y ? -1 : 1;
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            // A part that is not a number, or too long for a long, makes the whole comparison fall
            // back to String.compareTo.
            return a.compareTo(b);
        }
    }

    private String getTriggerCommand(String newVersion) {
        // Only the first character is checked, so "12.0" takes the V1 templates, and ".5" (it
        // passes the digit check) matches neither branch and gives "".
        if(newVersion.charAt(0) == VERSION_1) {
            return getTriggerCommandV1(newVersion);
        } else if(newVersion.charAt(0) == VERSION_2) {
            return getTriggerCommandV2(newVersion);
        }
        return "";
    }


    /**
     * PUMP, STABILIZER, WATER_HEATER and PLG become their URL folder names; any other code, such
     * as DUPS or FAN, is used unchanged. Example: PUMP at current version "2.0.1" gives folder
     * Pump and version digit '2'.
     */
    private String getOtaCheckingUrl(String productCode, String currentVersion) {
        String productCodeValue = productCode;
        if (productCode.equals("PUMP")) {
            productCodeValue = "Pump";
        } else if (productCode.equals("STABILIZER")) {
            productCodeValue = "Stabilizer";
        } else if (productCode.equals("WATER_HEATER")) {
            productCodeValue = "EWH";
        } else if (productCode.equals("PLG")) {
            productCodeValue = "SMARTSOCKET";
        }
        return String.format(OTA_VERSION_CHECK_URL, productCodeValue, currentVersion.charAt(0));
    }
}
