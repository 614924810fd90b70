/*
 * Keeps the most recent info and actual packets in one process-wide instance and turns their
 * string fields into typed Bundle entries under named keys. setDataBundle reads the given actual
 * packet plus the stored info packet, so setCurrentInfoPacket must be called first for the
 * firmware and alarm keys to be written. Fields are parsed with Integer.valueOf and Float.valueOf.
 * Text that is not a number makes them throw NumberFormatException, which passes to the caller
 * from setDataBundle but is caught inside setPowerTrendsBundle.
 */
package com.lorriro.product.inverter.internet;

import android.os.Bundle;

import com.lorriro.product.inverter.internet.model.ActualPacket;
import com.lorriro.product.inverter.internet.model.InfoPacket;
import com.lorriro.util.Util;

public class DataUtil {

    private static DataUtil dataUtil;
    private InfoPacket currentInfoPacket;
    private ActualPacket currentActualPacket;

    private DataUtil() {

    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static DataUtil getInstance() {
        if (dataUtil == null) {
            dataUtil = new DataUtil();
        }
        return dataUtil;
    }


    /**
     * The constructor is private, so the static instance is the only object, and clearing through
     * it is the same as clearing this.
     */
    public void clear() {
        dataUtil.currentInfoPacket = null;
        dataUtil.currentActualPacket = null;
    }

    public void setCurrentActualPacket(ActualPacket currentActualPacket) {
        this.currentActualPacket = currentActualPacket;

    }

    public void setCurrentInfoPacket(InfoPacket currentInfoPacket) {
        this.currentInfoPacket = currentInfoPacket;

    }

    public InfoPacket getCurrentInfoPacket() {
        return currentInfoPacket;
    }

    public ActualPacket getCurrentActualPacket() {
        return currentActualPacket;
    }

    /**
     * Writes into the caller's bundle. Keys guarded by a null check are left as they were when
     * their field is absent, so a reused bundle can still hold an older value for them.
     */
    public void setDataBundle(Bundle mInverterStatus, ActualPacket actualPacket) {
        mInverterStatus.putFloat("BATTERY_VOLTAGE", Float.valueOf(actualPacket.getVG029().getVG016()));
        // Rounded to a whole number, then divided by ten with integer division: "127.6" rounds to
        // 128 and is stored as 12.
        mInverterStatus.putInt("LOAD_CURRENT", Integer.valueOf(Math.round(Float.valueOf(actualPacket.getVG029().getVG017()))) / 10);
        mInverterStatus.putFloat("CHARGING_CURRENT", Float.valueOf(actualPacket.getVG029().getVG018()));
        mInverterStatus.putInt("alarm_data", Integer.valueOf(actualPacket.getVG029().getVG033()));
        mInverterStatus.putFloat("SYSTEM_TEMPERATURE", Float.valueOf(actualPacket.getVG029().getVG020()));
        mInverterStatus.putInt("LOAD_PERCENTAGE", Integer.valueOf(actualPacket.getVG029().getVG096()));
        // The integer is widened to a float to fit putFloat.
        mInverterStatus.putFloat("BATTERY_REMAINING", Integer.valueOf(actualPacket.getVG029().getVG097()));
        mInverterStatus.putInt("BATTERY_PERCENTAGE", Integer.valueOf(actualPacket.getVG029().getVG098()));
        mInverterStatus.putInt("BATTERY_CAPACITY", Integer.valueOf(actualPacket.getVG029().getVg104()));
        mInverterStatus.putString("MAIN_VOLTAGE", String.valueOf(Math.round(Float.valueOf(actualPacket.getVG029().getVG014()))));
        // These flags are true for any non-zero value.
        mInverterStatus.putBoolean("TURBO_CHARGING", Integer.valueOf(actualPacket.getVG029().getVG099()) != 0);
        mInverterStatus.putBoolean("MAIN_FORCE_CUT", Integer.valueOf(actualPacket.getVG029().getVG038()) != 0);
        mInverterStatus.putBoolean("POWER_BUTTON_STATUS", Integer.valueOf(actualPacket.getVG029().getVG094()) != 0);
        mInverterStatus.putInt("BACK_UP_MODE_STATUS", Integer.valueOf(actualPacket.getVG029().getVG095()));
        // True only for the value 1, while POWER_MODE_STATUS keeps the raw value and may be
        // replaced further down.
        mInverterStatus.putBoolean("POWER_MODE", Integer.valueOf(actualPacket.getVG029().getVG021()) == 1);
        mInverterStatus.putInt("POWER_MODE_STATUS", Integer.valueOf(actualPacket.getVG029().getVG021()));
        mInverterStatus.putInt("BATTERY_TYPE", Integer.valueOf(actualPacket.getVG029().getVG022()));
        mInverterStatus.putInt("CHARGING_MODE", Integer.valueOf(actualPacket.getVG029().getVG023()));
        mInverterStatus.putInt("NO_OF_BATTERIES", Integer.valueOf(actualPacket.getVG029().getVG135()));
        mInverterStatus.putInt("NO_OF_BATTERIES_SOLAR", Integer.valueOf(actualPacket.getVG029().getVG135()));
        // The key ends with a space, and a reader must look it up with that exact string; the same
        // holds for the firmware, solar alarm and solar current keys.
        mInverterStatus.putFloat("MAINS_CHARGING_CURRENT ", Float.valueOf(actualPacket.getVG029().getVG018()));
        mInverterStatus.putInt("BUZZER_SETTINGS", Integer.valueOf(actualPacket.getVG029().getVG034()));
        mInverterStatus.putInt("VOLTAGE_REGULATOR_VALUE", Integer.valueOf(actualPacket.getVG029().getVG035()));
        mInverterStatus.putBoolean("IRON_BOX_MODE", Integer.valueOf(actualPacket.getVG029().getVG036()) == 1);
        mInverterStatus.putInt("MAIN_FORCE_CUT_TIME", Integer.valueOf(actualPacket.getVG029().getVG037()));
        // True only when the field equals 1000.
        mInverterStatus.putBoolean("EXTRA_BACK_UP_MODE", Integer.valueOf(actualPacket.getVG029().getVG072()) == 1000);
        mInverterStatus.putBoolean("HOLIDAY_MODE", Integer.valueOf(actualPacket.getVG029().getVG100()) == 1);
        if (actualPacket.getVG029().getVg219() != null) {
            mInverterStatus.putInt("NIGHT_FORCE_CUT", Integer.valueOf(actualPacket.getVG029().getVg219()));
        }
        if (actualPacket.getVG029().getVG184() != null) {
            mInverterStatus.putInt("HIGH_BIT_COMMAND", Integer.valueOf(actualPacket.getVG029().getVG184()));
        }

        // These keys are written only when an info packet was stored earlier.
        if (currentInfoPacket != null) {
            mInverterStatus.putInt("FIRMWARE_VERSION ", Integer.valueOf(currentInfoPacket.getVG076().getVG010()));
            mInverterStatus.putInt("BATTERY_ALARM", Integer.valueOf(currentInfoPacket.getVG076().getVG071()));
            int vg0067 = Util.toInt(currentInfoPacket.getVG076().getVG050());
            // Clamped to a floor of 50: 30 becomes 50, and 80 stays 80.
            mInverterStatus.putInt("LOAD_ALARM", vg0067 < 50 ? 50 : vg0067);
        }

        if (actualPacket.getVG029().getVG174() != null) {
            mInverterStatus.putInt("SOLAR_SAVINGS_TODAY", Integer.valueOf(actualPacket.getVG029().getVG174()));
        }
        if (actualPacket.getVG029().getVG088() != null) {
            mInverterStatus.putInt("SOLAR_SAVINGS_YESTERDAY", Integer.valueOf(actualPacket.getVG029().getVG088()));
        }
        if (actualPacket.getVG029().getVG089() != null) {

            mInverterStatus.putInt("SOLAR_SAVINGS_TOTAL", Integer.valueOf(actualPacket.getVG029().getVG089()));
        }
        if (actualPacket.getVG029().getVG183() != null) {
            mInverterStatus.putInt("POWER_SAVER_MODE", Integer.valueOf(actualPacket.getVG029().getVG183()));
        }
        // VG184 is stored under HIGH_BIT_COMMAND above as well as under this key.
        if (actualPacket.getVG029().getVG184() != null) {
            mInverterStatus.putInt("SOLAR_ALARM ", Integer.valueOf(actualPacket.getVG029().getVG184()));
        }
        if (actualPacket.getVG029().getVG141() != null) {
            // Scaled by one hundredth, so "1250" is stored as 12.5.
            mInverterStatus.putFloat("SOLAR_CURRENT ", Integer.valueOf(actualPacket.getVG029().getVG141()) / 100f);
        }
        // Must follow the earlier put of POWER_MODE_STATUS. When this field is 2 it replaces that
        // value with 2; any other value leaves it unchanged.
        if (actualPacket.getVG029().getVG043() != null) {
            if (Integer.valueOf(actualPacket.getVG029().getVG043()) == 2) {
                mInverterStatus.putInt("POWER_MODE_STATUS", Integer.valueOf(actualPacket.getVG029().getVG043()));
            }
        }
        if (actualPacket.getVG029().getVG185() != null) {
            mInverterStatus.putInt("DAY_TIME_LOAD_USAGE", Integer.valueOf(actualPacket.getVG029().getVG185()));
        }
    }

    /**
     * Splits two comma-separated lists and stores their first seven entries as the day 1 to day 7
     * counts and durations; any extra entries are ignored. A failure is printed and swallowed, and
     * the puts made before it stay in place. Example: a count list "3,1,0" writes DAY_1_COUNT to
     * DAY_3_COUNT, then the fourth index throws and no duration key is written.
     */
    public synchronized void setPowerTrendsBundle(Bundle mInverterStatus, InfoPacket infoPacket) {
        try {
            String[] vg070Array = infoPacket.getVG076().getVG070().split(",");
            mInverterStatus.putInt("DAY_1_COUNT", Integer.valueOf(vg070Array[0]));
            mInverterStatus.putInt("DAY_2_COUNT", Integer.valueOf(vg070Array[1]));
            mInverterStatus.putInt("DAY_3_COUNT", Integer.valueOf(vg070Array[2]));
            mInverterStatus.putInt("DAY_4_COUNT", Integer.valueOf(vg070Array[3]));
            mInverterStatus.putInt("DAY_5_COUNT", Integer.valueOf(vg070Array[4]));
            mInverterStatus.putInt("DAY_6_COUNT", Integer.valueOf(vg070Array[5]));
            mInverterStatus.putInt("DAY_7_COUNT", Integer.valueOf(vg070Array[6]));
            String[] vg069Array = infoPacket.getVG076().getVG069().split(",");
            mInverterStatus.putInt("DAY_1_DURATION", Integer.valueOf(vg069Array[0]));
            mInverterStatus.putInt("DAY_2_DURATION", Integer.valueOf(vg069Array[1]));
            mInverterStatus.putInt("DAY_3_DURATION", Integer.valueOf(vg069Array[2]));
            mInverterStatus.putInt("DAY_4_DURATION", Integer.valueOf(vg069Array[3]));
            mInverterStatus.putInt("DAY_5_DURATION", Integer.valueOf(vg069Array[4]));
            mInverterStatus.putInt("DAY_6_DURATION", Integer.valueOf(vg069Array[5]));
            mInverterStatus.putInt("DAY_7_DURATION", Integer.valueOf(vg069Array[6]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
