/*
 * Turns inverter and solar-charger alarm bitmasks into listener callbacks with localized text.
 * handleAlarmData tests bits in a fixed priority and reports only the first one set, and isAlarm
 * makes a return to normal be reported once. Overload, short-circuit, over-temperature and
 * feedback-fail readings also request a diagnosis when checkForDiagnose sees the same value on a
 * third call in a row. Solar alarms and solar cleaning keep their own flags, and getAlarmSetting
 * follows the same bit order to return a plain fault name.
 */
package com.lorriro.product.inverter;

import android.content.Context;
import android.text.TextUtils;

import com.lorriro.R;
import com.lorriro.entity.Product;

public class AlarmHandler {
    private Context context;
    /**
     * Codes from 1 to 13 go to the listener as the fault argument; the wrong-battery-type report
     * passes -1, which has no constant.
     */
    public static final int OVERLOAD = 1;
    public static final int SHORT_CIRCUIT = 2;
    public static final int LOW_BATTERY = 3;
    public static final int BACK_FEED = 4;
    public static final int OVER_TEMPERATURE = 5;
    public static final int FEEDBACK_FAIL = 6;
    public static final int WATER_TOPPING_REQUIRED = 7;
    public static final int HIGH_BATTERY = 8;
    public static final int MCB_TRIP = 9;
    public static final int FUSE_BLOWN = 10;
    public static final int SM_PANEL_V_HIGH = 11;
    public static final int SM_PANEL_REVERSE = 12;
    public static final int SM_OVER_HEAT = 13;
    /**
     * prevValue and count belong to checkForDiagnose; several branches of handleAlarmData reset
     * count but leave prevValue.
     */
    private int prevValue = -1;
    private int count = 0;
    /**
     * Each flag records that a condition was reported, so its cleared callback fires only once per
     * episode.
     */
    private boolean isSolarAlarm = false;
    private boolean isSolarCleanAlarm = false;
    public boolean isAlarm = false;

    private AlarmListener alarmListener;

    public interface AlarmListener {
        void onFaultDetected(Product product, int fault, String shortInfo, String longInfo);

        void onFaultCleared(Product product);

        void onMainForceCutChange(boolean isForceCut);

        void onSolarCleaning(Product product, boolean isCleaning, String date);

        void onBatteryCharged(boolean isBatterySate);

        void onDoDiagnose();

        boolean checkBatteryType();
    }

    private AlarmHandler() {
    }

    public AlarmHandler(Context context, AlarmListener alarmListener) throws Exception {
        this.context = context;
        this.alarmListener = alarmListener;
        // Throws after assigning, so construction fails and no handler exists with a null
        // listener; context is not checked.
        if (alarmListener == null) {
            throw new Exception("AlarmListener must not be null");
        }
    }

    /**
     * Checks 0x01, 0x02, 0x04, 0x40, 0x80, 0x100, 0x200, 0x800, 0x1000 and 0x4000 in that order.
     * Bits such as 0x08, 0x10, 0x20, 0x400 and 0x2000 are never tested, so a value with only those
     * bits takes the final else branch.
     */
    public void handleAlarmData(int alarm, Product product) {
        String productName = null;
        if (product != null) {
            productName = product.getModelName();
        }
        // Only the first matching bit is reported: 0x05 raises OVERLOAD and the low-battery bit is
        // ignored on that call.
        if ((alarm & 0x01) == 0x01) {
            isAlarm = true;
            alarmListener.onFaultDetected(product, OVERLOAD,
                    context.getString(R.string.warning_overload),
                    context.getString(R.string.overload_info));
            // The full alarm value is compared, so any change in other bits between readings
            // restarts the count.
            if (checkForDiagnose(alarm)) {
                alarmListener.onDoDiagnose();
            }
        } else if ((alarm & 0x02) == 0x02) {
            isAlarm = true;
            alarmListener.onFaultDetected(product, SHORT_CIRCUIT,
                    context.getString(R.string.warning_short_circuit),
                    context.getString(R.string.short_circuit_info));
            if (checkForDiagnose(alarm)) {
                alarmListener.onDoDiagnose();
            }
        } else if ((alarm & 0x04) == 0x04) {
            isAlarm = true;
            alarmListener.onFaultDetected(product, LOW_BATTERY,
                    context.getString(R.string.warning_low_battery),
                    context.getString(R.string.low_battery_info));
            count = 0;
        } else if ((alarm & 0x40) == 0x40) {
            // A null or empty model name, or one matching none of the three localized model
            // strings, is reported as FUSE_BLOWN, with no long text.
            if (!TextUtils.isEmpty(productName) && (productName.contains(context.getString(R.string.smart_2300))
                    || productName.contains(context.getString(R.string.smart_3500))
                    || productName.contains(context.getString(R.string.synergy_smart_1850)))) {
                isAlarm = true;
                alarmListener.onFaultDetected(product, MCB_TRIP,
                        context.getString(R.string.warning_mcb_trip),
                        context.getString(R.string.mcb_trip_info));
            } else {
                isAlarm = true;
                alarmListener.onFaultDetected(product, FUSE_BLOWN,
                        context.getString(R.string.warning_fuse_blown), null);
            }
            count = 0;
        } else if ((alarm & 0x80) == 0x80) {
            isAlarm = true;
            alarmListener.onFaultDetected(product, BACK_FEED,
                    context.getString(R.string.warning_back_feed),
                    context.getString(R.string.back_feed_info));
            count = 0;
        } else if ((alarm & 0x100) == 0x100) {
            isAlarm = true;
            alarmListener.onFaultDetected(product, OVER_TEMPERATURE,
                    context.getString(R.string.warning_over_temperature),
                    context.getString(R.string.over_temperature_info));
            if (checkForDiagnose(alarm)) {
                alarmListener.onDoDiagnose();
            }
        } else if ((alarm & 0x200) == 0x200) {
            isAlarm = true;
            alarmListener.onFaultDetected(product, FEEDBACK_FAIL,
                    context.getString(R.string.warning_feedback_fail),
                    context.getString(R.string.feedback_fail_info));
            if (checkForDiagnose(alarm)) {
                alarmListener.onDoDiagnose();
            }
        } else if ((alarm & 0x800) == 0x800) {
            // A charged battery is reported before any fault check; 0x1800, for example, gives
            // onBatteryCharged(true) and then WATER_TOPPING_REQUIRED.
            alarmListener.onBatteryCharged(true);
            count = 0;
            if ((alarm & 0x1000) == 0x1000) {
                isAlarm = true;
                alarmListener.onFaultDetected(product, WATER_TOPPING_REQUIRED,
                        context.getString(R.string.warning_water_topping_required),
                        context.getString(R.string.water_topping_info));
            } else if ((alarm & 0x1000) != 0x1000) {
                // A true result from checkBatteryType is reported as fault -1; otherwise a fault
                // that was shown earlier is cleared and isAlarm reset.
                if (alarmListener.checkBatteryType()) {
                    isAlarm = true;
                    alarmListener.onFaultDetected(product, -1,
                            context.getString(R.string.wrong_battery_type_pop_up),
                            null);
                } else {
                    if (isAlarm) {
                        alarmListener.onFaultCleared(product);
                        isAlarm = false;
                    }
                }
            }
        } else if ((alarm & 0x1000) == 0x1000) {
            // Reached only when 0x800 is clear; set together with 0x800, this fault is reported by
            // the branch above.
            isAlarm = true;
            alarmListener.onFaultDetected(product, WATER_TOPPING_REQUIRED,
                    context.getString(R.string.warning_water_topping_required),
                    context.getString(R.string.water_topping_info));
            count = 0;
        } else if ((alarm & 0x4000) == 0x4000) {
            isAlarm = true;
            alarmListener.onFaultDetected(product, HIGH_BATTERY,
                    context.getString(R.string.warning_battery_high),
                    context.getString(R.string.high_battery_info));
            count = 0;
        } else {
            // None of the tested bits is set, so the battery is reported as not charged and the
            // same battery-type-or-clear logic as the 0x800 branch runs.
            count = 0;
            alarmListener.onBatteryCharged(false);
            if (alarmListener.checkBatteryType()) {
                isAlarm = true;
                alarmListener.onFaultDetected(product, -1,
                        context.getString(R.string.wrong_battery_type_pop_up),
                        null);
            } else {
                if (isAlarm) {
                    alarmListener.onFaultCleared(product);
                    isAlarm = false;
                }
            }
        }
    }

    public void handleSolarAlarmData(int alarm) {
        // Passes a null product to the listener.
        handleSolarAlarmData(alarm, null);
    }

    public void handleSolarAlarmData(int alarm, Product product) {
        // While bit 1 is set, the other solar bits are not read and isSolarAlarm keeps its value,
        // so no fault is reported or cleared.
        if ((alarm & 1) == 1) {
            alarmListener.onMainForceCutChange(true);
        } else {
            alarmListener.onMainForceCutChange(false);
            // Priority is 2, then 4, then 8; 0x0E reports only SM_PANEL_V_HIGH.
            if ((alarm & 2)  == 2) {
                isSolarAlarm = true;
                alarmListener.onFaultDetected(product, SM_PANEL_V_HIGH,
                        context.getString(R.string.sm_panel_high),
                        context.getString(R.string.pv_high_info));
            } else if ((alarm & 4) == 4) {
                isSolarAlarm = true;
                alarmListener.onFaultDetected(product, SM_PANEL_REVERSE,
                        context.getString(R.string.sm_panel_reverse),
                        null);
            } else if ((alarm & 8) == 8) {
                isSolarAlarm = true;
                alarmListener.onFaultDetected(product, SM_OVER_HEAT,
                        context.getString(R.string.sm_charger_over_heat),
                        null);
            } else {
                if (isSolarAlarm) {
                    alarmListener.onFaultCleared(product);
                    isSolarAlarm = false;
                }
            }
        }
    }

    public void handleSolarCleaning(int value, Product product) {
        // Only exactly 1 counts as cleaning; 0, 2 or -1 are all treated as stopped.
        boolean isCleaning = (value == 1) ? true : false;
        if (isCleaning) {
            isSolarCleanAlarm = true;
            // The localized info text is passed in the listener's date parameter.
            alarmListener.onSolarCleaning(product, true,
                    context.getString(R.string.solar_cleaning_info));
        } else {
            if (isSolarCleanAlarm) {
                isSolarCleanAlarm = false;
                // The stop callback fires only if a start was reported, with an empty string as
                // text.
                alarmListener.onSolarCleaning(product, false, "");
            }
        }
    }

    public void handleSolarCleaning(String on, Product product) {
        try {
            // Input with surrounding spaces such as " 1" fails to parse and is dropped silently,
            // as is any other non-numeric input.
            int value = Integer.parseInt(on);
            handleSolarCleaning(value, product);
        } catch (NumberFormatException nfe) {
            // non-numeric values are ignored
        }
    }

    /**
     * With prevValue -1, three calls with 0x01 give count 0, 1 and then 2: the third returns true
     * and resets count to 0, so another three identical calls are needed for the next true.
     */
    private boolean checkForDiagnose(int alarmDara) {
        boolean result;
        if (prevValue == alarmDara) {
            count++;
        } else {
            count = 0;
        }
        prevValue = alarmDara;
        result = count >= 2;
        if (result) {
            count = 0;
        }
        return result;
    }

    /**
     * Returns English labels rather than localized strings, and "" when no tested bit is set.
     * Unlike handleAlarmData, 0x800 returns "BATTERY CHARGED" even when 0x1000 is also set.
     */
    public String getAlarmSetting(int alarm, Product product) {
        String productName = null;
        if (product != null) {
            productName = product.getModelName();
        }
        String faultName = "";
        if ((alarm & 0x01) == 0x01) {
            faultName = "OVERLOAD";
        } else if ((alarm & 0x02) == 0x02) {
            faultName = "SHORT CIRCUIT";
        } else if ((alarm & 0x04) == 0x04) {
            faultName = "LOW BATTERY";
        } else if ((alarm & 0x40) == 0x40) {
            if (!TextUtils.isEmpty(productName) && (productName.contains(context.getString(R.string.smart_2300))
                    || productName.contains(context.getString(R.string.smart_3500))
                    || productName.contains(context.getString(R.string.synergy_smart_1850)))) {
                faultName = "MCB trip";
            } else {
                faultName = "FUSE BLOWN";
            }
        } else if ((alarm & 0x80) == 0x80) {
            faultName = "BACK FEED";
        } else if ((alarm & 0x100) == 0x100) {
            faultName = "OVER TEMPERATURE";
        } else if ((alarm & 0x200) == 0x200) {
            faultName = "FEED BACK FAIL";
        } else if ((alarm & 0x800) == 0x800) {
            faultName = "BATTERY CHARGED";
        } else if ((alarm & 0x1000) == 0x1000) {
            faultName = "WATER TOPPING REQUIRED";
        } else if ((alarm & 0x4000) == 0x4000) {
            faultName = "BATTERY HIGH";
        }
        return faultName;
    }
}
