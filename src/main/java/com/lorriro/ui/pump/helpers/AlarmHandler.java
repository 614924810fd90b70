/*
 * Turns an integer alarm code for one product into listener calls. A code that the handler for the
 * given product type recognises becomes onPumpFaultDetected with localized title and message
 * strings. An unrecognised code arriving while an alarm is active becomes one onPumpFaultCleared.
 * State links successive calls: isAlarm records whether a fault is currently reported, and for
 * pumps prevValue and count tally repeats of the same code to trigger onPumpDoDiagnose. One
 * instance should therefore handle a single stream of codes in order.
 */
package com.lorriro.ui.pump.helpers;

import android.content.Context;

import com.lorriro.R;
import com.lorriro.entity.Product;

public class AlarmHandler {

    /**
     * Pump codes as compared in handlePumpAlarm; 9 has no constant, so a pump code of 9 falls
     * through to the clear branch just like NONE.
     */
    public static final int NONE                    = 0;
    public static final int OVER_VOLTAGE            = 1;
    public static final int UNDER_VOLTAGE           = 2;
    public static final int DRY_RUN                 = 3;
    public static final int OVER_LOAD               = 4;
    public static final int ROTOR_LOCK              = 5;
    public static final int DRIVE_PUMP_FAILURE      = 6;
    public static final int SENSOR_DISCONNECTED     = 7;
    public static final int DRY_SENSE_ERROR         = 8;
    public static final int FLOAT_STUCK             = 10;
    public static final int SENSOR_CLEANING_RECOMMENDED     = 11;
    public static final int HOLIDAY_MODE_WARNING     = 12;

    private final Context context;
    private final AlarmListener alarmListener;
    /**
     * Gates onPumpFaultCleared, so a run of unrecognised codes produces only one clear until the
     * next fault is reported.
     */
    public boolean isAlarm = false;
    /**
     * Only read by handleIrisAlarm for code 0, to choose the pebble variant of the message.
     */
    public boolean isPebble = false;
    /**
     * Last code passed to checkForDiagnose; -1 never equals a code that reaches it (1, 2, 6, 7 or
     * 8), so the first such code always starts a fresh count.
     */
    private int prevValue = -1;
    /**
     * Repeat tally for checkForDiagnose, also zeroed by the pump codes that never request
     * diagnosis.
     */
    private int count = 0;

    /**
     * A null listener is rejected with a checked Exception, so construction must sit in a try
     * block or in a method that declares it.
     */
    public AlarmHandler(Context ctx, AlarmListener listener) throws Exception {
        this.context = ctx;
        this.alarmListener = listener;
        if (this.alarmListener == null) {
            throw new Exception("AlarmListener must not be null");
        }
    }

    /**
     * Same as the two-argument form, but also sets isPebble, which only changes the Iris code 0
     * message.
     */
    public AlarmHandler(Context ctx, AlarmListener listener, boolean isPebble) throws Exception {
        this.context = ctx;
        this.alarmListener = listener;
        this.isPebble = isPebble;
        if (this.alarmListener == null) {
            throw new Exception("AlarmListener must not be null");
        }
    }

    /**
     * productType: 1 pump, 2 stabilizer, 3 iris, 4 fan, 5 plug
     */
    public void handleAlarmData(int alarmData, Product product, int productType) {

        // Any productType outside 1 to 5 is ignored: no listener call and no change to isAlarm.
        if (productType == 1) {
            handlePumpAlarm(alarmData, product);
        } else if (productType == 2) {
            handleStabilizerAlarm(alarmData, product);
        } else if (productType == 3) {
            handleIrisAlarm(alarmData, product);
        } else if (productType == 4) {
            handleFanAlarm(alarmData, product);
        } else if (productType == 5) {
            handlePlugAlarm(alarmData, product);
        }

    }

    /**
     * Branches are tested in order and the first match wins; 0 is a reportable plug code, so only
     * codes other than 15, 14, 12, 4 and 0 can clear.
     */
    private void handlePlugAlarm(int alarm, Product product) {
        if (alarm == 15) {
            setTypeDesAndLongDes(product,15, R.string.warning_overvoltage, R.string.plug_over_voltage_message);
        } else if (alarm == 14) {
            setTypeDesAndLongDes(product,14, R.string.warning_under_voltage, R.string.plug_under_voltage_message);
        } else if (alarm == 12) {
            setTypeDesAndLongDes(product,12, R.string.warning_overload, R.string.plug_overload_message);
        } else if (alarm == 4) {
            setTypeDesAndLongDes(product,4, R.string.holiday_mode_warning, R.string.plug_Holiday_mode_warnings_message);
        } else if (alarm == 0) {
            setTypeDesAndLongDes(product,0, R.string.err_15_energy, R.string.err_15_des_energy_plug);
        } else if (isAlarm) {
            alarmListener.onPumpFaultCleared(product);
            isAlarm = false;
        }
    }

    /**
     * Fan codes 0 and 1 share one title and differ only in message; 15 is the third reportable
     * code.
     */
    private void handleFanAlarm(int alarm, Product product) {
        if (alarm == 0) {
            setTypeDesAndLongDes(product,0, R.string.warning_fault_condition, R.string.warning_basic_fault);
        } else if (alarm == 1) {
            setTypeDesAndLongDes(product,1, R.string.warning_fault_condition, R.string.warning_permanent_fault);
        } else if (alarm == 15) {
            setTypeDesAndLongDes(product,15, R.string.warning_auto_clean_status_fault, R.string.warning_auto_clean_status_desc);
        } else if (isAlarm) {
            alarmListener.onPumpFaultCleared(product);
            isAlarm = false;
        }
    }

    /**
     * Codes 1 to 9 each map to their own title and message pair; 0 also reports, with its message
     * chosen by isPebble.
     */
    private void handleIrisAlarm(int alarm, Product product) {
        if (alarm == 1) {
            setTypeDesAndLongDes(product,1, R.string.err_14_heater_coil_open, R.string.err_14_des_coil_open);
        } else if (alarm == 2) {
            setTypeDesAndLongDes(product,2, R.string.err_13_relay_weld, R.string.err_13_des_relay_weld);
        } else if (alarm == 3) {
            setTypeDesAndLongDes(product,3, R.string.err_12_dry_heat, R.string.err_12_des_dry_heat);
        } else if (alarm == 4) {
            setTypeDesAndLongDes(product,4, R.string.err_11_over_heating, R.string.err_11_des_relay_weld);
        } else if (alarm == 5) {
            setTypeDesAndLongDes(product,5, R.string.err_10_rtc_error, R.string.err_10_des_rtc_error);
        } else if (alarm == 6) {
            setTypeDesAndLongDes(product,6, R.string.err_9_sensor_short, R.string.err_9_des_sensor_short);
        } else if (alarm == 7) {
            setTypeDesAndLongDes(product,7, R.string.err_8_sensor_open, R.string.err_8_des_sensor_open);
        } else if (alarm == 8) {
            setTypeDesAndLongDes(product,8, R.string.err_7_mains_high, R.string.err_7_des_mains_high);
        } else if (alarm == 9) {
            setTypeDesAndLongDes(product,9, R.string.err_6_mains_low, R.string.err_6_des_mains_low);
        } else if (alarm == 0) {
            if (isPebble) {
                setTypeDesAndLongDes(product,0, R.string.err_15_energy, R.string.err_15_des_energy_pebble);
            } else {
                setTypeDesAndLongDes(product,0, R.string.err_15_energy, R.string.err_15_des_energy);
            }
        } else if (isAlarm) {
            alarmListener.onPumpFaultCleared(product);
            isAlarm = false;
        }
    }

    /**
     * isAlarm is set before the strings are looked up, so it stays true even if getString throws.
     * alarmType is passed on unchanged.
     */
    private void setTypeDesAndLongDes(Product product, int alarmType,
                                      int titleStringRessId, int messageStringResId) {
        isAlarm = true;
        String moduleTitle = context.getString(titleStringRessId);
        String moduleMessage = context.getString(messageStringResId);

        // The listener runs synchronously on the caller's thread, after both strings have
        // resolved.
        alarmListener.onPumpFaultDetected(product, alarmType,
                moduleTitle, moduleMessage);
    }

    /**
     * Every stabilizer code from 2 to 10, plus 15, reports; 5, 6 and 8 share the contact_cs
     * message and differ only in title, while 0, 1 and 11 to 14 can only clear.
     */
    private void handleStabilizerAlarm(int alarmData, Product product) {
        if (alarmData == 15) {
            setTypeDesAndLongDes(product, 15, R.string.err_delay_mode, R.string.err_delay_mode_des);

        } else if (alarmData == 5) {
            setTypeDesAndLongDes(product, 5, R.string.error_code_2, R.string.contact_cs);

        } else if (alarmData == 6) {
            setTypeDesAndLongDes(product, 6, R.string.error_code_1, R.string.contact_cs);

        } else if (alarmData == 7) {
            setTypeDesAndLongDes(product, 7, R.string.over_temp_cut_off, R.string.cut_off_desc);

        }  else if (alarmData == 8) {
            setTypeDesAndLongDes(product, 8, R.string.error_code_3, R.string.contact_cs);

        } else if (alarmData == 9) {
            setTypeDesAndLongDes(product, 9, R.string.err_7_mains_high, R.string.err_mains_high_stb);

        } else if (alarmData == 10) {
            setTypeDesAndLongDes(product, 10, R.string.err_6_mains_low, R.string.err_mains_low_stb);

        } else if (alarmData == 4) {
            setTypeDesAndLongDes(product, 4, R.string.over_current, R.string.stabilizer_is_overloaded);

        } else if (alarmData == 3) {
            setTypeDesAndLongDes(product, 3, R.string.energy_limit_small, R.string.energy_limit_des);

        } else if (alarmData == 2) {
            setTypeDesAndLongDes(product, 2, R.string.filter_clean_notification, R.string.filter_clean_desc);

        } else if (isAlarm) {


            alarmListener.onPumpFaultCleared(product);
            isAlarm = false;
        }
    }

    /**
     * Unlike the other handlers it builds its strings inline instead of using
     * setTypeDesAndLongDes, and each reporting branch also updates the diagnose tally: codes 1, 2,
     * 6, 7 and 8 go through checkForDiagnose, while the other six reported codes zero count.
     */
    private void  handlePumpAlarm(int alarmData, Product product)
    {
        if (alarmData == OVER_VOLTAGE) { // overvoltage

            isAlarm = true;

            alarmListener.onPumpFaultDetected(product, OVER_VOLTAGE, context.getString(R.string.warning_overvoltage), context.getString(R.string.over_voltage_desc));

            // Runs after onPumpFaultDetected, so the listener always sees the fault before any
            // diagnose request for it.
            if (checkForDiagnose(alarmData)) {
                alarmListener.onPumpDoDiagnose();
            }
        } else if (alarmData == UNDER_VOLTAGE) { //under voltage
            isAlarm = true;

            alarmListener.onPumpFaultDetected(product, UNDER_VOLTAGE, context.getString(R.string.warning_under_voltage), context.getString(R.string.low_voltage_desc));

            if (checkForDiagnose(alarmData)) {
                alarmListener.onPumpDoDiagnose();
            }

        } else if (alarmData == DRY_RUN) { //dry_run

            isAlarm = true;

            alarmListener.onPumpFaultDetected(product, DRY_RUN, context.getString(R.string.warning_dry_run), context.getString(R.string.dry_run_desc));

            // Zeroing count leaves prevValue alone, so an earlier diagnose code still counts as a
            // repeat when it returns: for the sequence 1, 3, 1, the second 1 brings count to 1,
            // not 0.
            count = 0;

        } else if (alarmData == OVER_LOAD) { //over_load

            isAlarm = true;

            alarmListener.onPumpFaultDetected(product, OVER_LOAD, context.getString(R.string.warning_overload), context.getString(R.string.overload_desc));

            count = 0;

        } else if (alarmData == ROTOR_LOCK) { //rotor_lock

            isAlarm = true;

            alarmListener.onPumpFaultDetected(product, ROTOR_LOCK, context.getString(R.string.warning_rotor_lock), context.getString(R.string.rotor_lock_desc));

            count = 0;

        } else if (alarmData == DRIVE_PUMP_FAILURE) { //drive_pump_failure

            isAlarm = true;

            alarmListener.onPumpFaultDetected(product, DRIVE_PUMP_FAILURE, context.getString(R.string.warning_drive_pum_failure), context.getString(R.string.pump_failure_desc));

            if (checkForDiagnose(alarmData)) {
                alarmListener.onPumpDoDiagnose();
            }

        } else if (alarmData == SENSOR_DISCONNECTED) { //sensor_disconnected

            isAlarm = true;

            alarmListener.onPumpFaultDetected(product, SENSOR_DISCONNECTED, context.getString(R.string.warning_sensor_disconnected), context.getString(R.string.sensor_disconnected_desc));

            if (checkForDiagnose(alarmData)) {
                alarmListener.onPumpDoDiagnose();
            }

        } else if (alarmData == DRY_SENSE_ERROR) { //dry_sense_error

            isAlarm = true;

            alarmListener.onPumpFaultDetected(product, DRY_SENSE_ERROR, context.getString(R.string.warning_drysense_disconnected), context.getString(R.string.dry_sense_desc));

            if (checkForDiagnose(alarmData)) {
                alarmListener.onPumpDoDiagnose();
            }

        } else if (alarmData == FLOAT_STUCK) { //float_stuck

            isAlarm = true;

            alarmListener.onPumpFaultDetected(product, FLOAT_STUCK, context.getString(R.string.warning_float_stuck), context.getString(R.string.float_stuck_desc));

            count = 0;

        } else if (alarmData == SENSOR_CLEANING_RECOMMENDED) { //sencor_cleaning_advice

            isAlarm = true;

            alarmListener.onPumpFaultDetected(product, SENSOR_CLEANING_RECOMMENDED, context.getString(R.string.warning_sensor_cleaning), context.getString(R.string.sensor_clean_desc));

            count = 0;
        }

        else if (alarmData == HOLIDAY_MODE_WARNING) { //Holiday mode warning

            isAlarm = true;

            alarmListener.onPumpFaultDetected(product, HOLIDAY_MODE_WARNING, context.getString(R.string.holiday_mode_warning), context.getString(R.string.holiday_mode_desc));

            count = 0;
        }

        else if (isAlarm) {

            alarmListener.onPumpFaultCleared(product);
            isAlarm = false;
        }
    }

    /**
     * Returns true when the same code arrives for the third time in a row, then resets count but
     * not prevValue. For six calls with 7 the results are false, false, true, false, true, false,
     * because after a reset the next match starts counting again from 1.
     */
    private boolean checkForDiagnose(int alarmData) {
        boolean isDiagnose;

        if (prevValue == alarmData) {
            ++count;
        } else {
            count = 0;
        }
        prevValue = alarmData;

        isDiagnose = count >= 2;

        if (isDiagnose) {
            count = 0;
        }

        return isDiagnose;
    }

    /**
     * Implemented by the caller; all three methods are called synchronously from inside
     * handleAlarmData.
     */
    public interface AlarmListener {
        void onPumpFaultDetected (Product product, int alarmType, String alarmTitle, String alarmMessage);
        void onPumpDoDiagnose ();
        void onPumpFaultCleared(Product product);
    }

}
