/*
 * Checks JSON text for a packet type and parses it into that type. isJSONValid only looks for a
 * field name as a substring: VG029 for ActualPacket and VG076 for InfoPacket. It returns false for
 * any other class. Each convert method builds a fresh Gson and maps the text onto its class.
 */
package com.lorriro.product.inverter.internet;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorriro.product.inverter.internet.model.ActualPacket;
import com.lorriro.product.inverter.internet.model.InfoPacket;

public final class JSONUtils {

    private JSONUtils() {
    }

    private static final Gson gson = new Gson();

    public static boolean isJSONValid(String jsonInString, Class<?> myClass) {
        try {
            boolean data = false;
            if (myClass == ActualPacket.class) {
                if (jsonInString.contains("VG029")){
                    data = true;
                }
            } else if (myClass == InfoPacket.class) {
                if (jsonInString.contains("VG076")){
                    data = true;
                }
            }
            return data;
        } catch (JsonSyntaxException ex) {
            return false;
        }
    }

    public static InfoPacket convertInfoPacket(String jsonString) {
        return new Gson().fromJson(jsonString, InfoPacket.class);
    }

    public static ActualPacket convertActualPacket(String jsonString) {
        return new Gson().fromJson(jsonString, ActualPacket.class);
    }
}
