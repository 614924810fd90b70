/*
 * Shows and changes four smart plug settings on one screen: loop timer, ITDS, holiday mode and
 * power-on state. handleData reads the current values from fields of subscriberResponse.getVG029()
 * and draws icons and labels from them. Taps open confirmation or picker dialogs, update the same
 * fields and widgets at once, show a wait message and send a text command. Commands go out as a
 * SEND_SET_COMMAND broadcast with a numeric command id when PumpPref reports BLE mode, or through
 * the home fragment's sendCommandThroughMQTT in Wi-Fi mode. A single tap timestamp debounces
 * clicks and also holds off redraws for 3 s after a tap.
 */
package com.lorriro.ui.plug.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.plug.activity.PlugLoopTimerActivity;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.view.EditText;
import com.lorriro.view.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;

/**
 * Per-feature on/off state is kept in fields, so each tap can choose between switching a feature
 * on or off without asking the device first. handleData overwrites those fields whenever a fresh
 * status is parsed.
 */
public class SmartPlugSettingFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Time of the last accepted tap, shared by onClick, onLongClick and handleData. Taps within 1
     * s of it are dropped, and status redraws within 3 s of it are skipped.
     */
    private long mLastClickTime = 0;

    /**
     * Labels for the power-on state picker. A label's position is also the digit sent after
     * "VG303:" and the digit read from getVg303(), so the array must keep its three entries in
     * that order.
     */
    private String[] powerStateValues;
    /**
     * Set by the picker adapters' callbacks as soon as a row is chosen. An empty power value means
     * nothing is chosen, and Done then refuses to send.
     */
    private String selectedPowerStateValue = "", selectedTimerStateValue = "";
    private TextView tvLoopTimerInfo, tvLoopTimerMethod, tvSmartPlugTimerStatus, tvSmartPlugItdsStatus, tvSmartPlugHolidayModeStatus, tvSmartPlugPowerStateValue;
    private ImageView ivSmartPlugTimer, ivSmartPlugTimerInfo, ivSmartPlugItds, ivSmartPlugItdsInfo, ivSmartPlugHolidayMode, ivSmartPlugHolidayModeInfo, ivSmartPlugPowerState, ivSmartPlugPowerStateInfo;
    private AlertDialog alertDialog, alertInfoDialog;
    /**
     * itds mirrors the ITDS switch as 0 or 1. mYear, mMonth and mDay seed the next date picker and
     * follow the last picked date, with the month zero-based as in Calendar.
     */
    private int itds = 0, mYear, mMonth, mDay;
    /**
     * '1' when holiday mode is on and '0' when off. It comes from the first character of the
     * holiday field and is flipped locally before a command is sent.
     */
    private char holidayModeStatus = '0';
    /**
     * sTime and eTime hold the device dates as YYYY/MM/DD hh:mm:ss text. The Converted pair holds
     * the same dates in FORMAT_HOLIDAY_NEW for display and comparison, and sPopUp/ePopUp hold the
     * values prefilled in the date dialog.
     */
    private String sTime, eTime, sConvertedDate, eConvertedDate, currentDate, sPopUp, ePopUp;
    /**
     * Null until the user picks a date in the current date dialog. If still null on OK, the date
     * is parsed back from the text field instead.
     */
    private Calendar sCalendar = null, eCalendar = null;
    /**
     * Provides the MQTT channel, and its currentTime is set whenever holiday mode is changed from
     * this screen.
     */
    private SmartPlugHomeFragment smartPlugHomeFragment;
    private TextView tvSmartPlugHolidayModeDate;
    private RecyclerView rvList;
    private ValuePickerAdapter valuePickerAdapter, timerValuePickerAdapter;


    /**
     * Stores the home fragment directly in a field; the cast throws ClassCastException for any
     * other fragment type. Nothing is put in the arguments, so a re-created instance relies on the
     * parent-fragment fallback in onCreateView.
     */
    public static SmartPlugSettingFragment newInstance(Fragment smartPlugHomeFragment) {
        SmartPlugSettingFragment fragment = new SmartPlugSettingFragment();
        fragment.smartPlugHomeFragment = (SmartPlugHomeFragment) smartPlugHomeFragment;
        return fragment;
    }

    /**
     * Keys passed to showPlugInfo, one per info icon.
     */
    private final int INFO_LOOP_TIMER = 0, INFO_ITDS = 1, INFO_HOLIDAY_MODE = 2, INFO_POWER_STATE = 3;
    /**
     * Loop timer fields that follow the on flag. They are kept so that switching off can resend
     * them with the flag set to 0.
     */
    private String loopTimerReadTime = "";
    /**
     * isLoopTimerOn decides whether a tap on the timer icon switches the timer off or opens the
     * method picker.
     */
    boolean isLoopTimerOn = false, isTimerRepeatMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_smart_plug_setting, container, false);
        // Fallback for an instance not built through newInstance, such as one re-created by the
        // system. Without it, every command path below would reach a null home fragment.
        if (smartPlugHomeFragment == null && getParentFragment() instanceof SmartPlugHomeFragment) {
            smartPlugHomeFragment = (SmartPlugHomeFragment) getParentFragment();
        }
        // Order matters here. Views are bound first, initClicks then builds the picker adapters
        // from powerStateValues loaded in initData, and handleData runs last so the current status
        // is drawn onto views that already exist.
        if (isAdded()) {
            //initialize
            initSharedPreference();
            initData(contentView);
            initHelpers();
            initClicks();
            handleData();
        }
        return contentView;
    }

    private void initData(View contentView) {

        tvLoopTimerInfo = contentView.findViewById(R.id.tv_smart_plug_loop_timer_info);
        tvLoopTimerMethod = contentView.findViewById(R.id.tv_smart_plug_loop_timer_method);
        tvSmartPlugTimerStatus = contentView.findViewById(R.id.tv_smart_plug_timer_status);
        tvSmartPlugItdsStatus = contentView.findViewById(R.id.tv_smart_plug_itds_status);
        tvSmartPlugHolidayModeStatus = contentView.findViewById(R.id.tv_smart_plug_holidayMode_status);
        tvSmartPlugPowerStateValue = contentView.findViewById(R.id.tv_smart_plug_powerState_value);
        ivSmartPlugTimer = contentView.findViewById(R.id.iv_smart_plug_timer);
        ivSmartPlugItds = contentView.findViewById(R.id.iv_smart_plug_itds);
        ivSmartPlugHolidayMode = contentView.findViewById(R.id.iv_smart_plug_holidayMode);
        ivSmartPlugTimerInfo = contentView.findViewById(R.id.iv_smart_plug_timer_info);
        ivSmartPlugItdsInfo = contentView.findViewById(R.id.iv_smart_plug_itds_info);
        ivSmartPlugHolidayModeInfo = contentView.findViewById(R.id.iv_smart_plug_holidayMode_info);
        tvSmartPlugHolidayModeDate = contentView.findViewById(R.id.tv_smart_plug_holidayMode_Date);
        ivSmartPlugPowerStateInfo = contentView.findViewById(R.id.iv_smart_plug_powerState_info);
        ivSmartPlugPowerState = contentView.findViewById(R.id.iv_smart_plug_powerState);
        // Loaded here because both the picker adapter and the status parsers index into this
        // array.
        powerStateValues = getResources().getStringArray(R.array.power_states_array);
    }

    private void initClicks() {

        ivSmartPlugTimer.setOnClickListener(this);
        ivSmartPlugItds.setOnClickListener(this);
        ivSmartPlugHolidayMode.setOnClickListener(this);
        ivSmartPlugHolidayMode.setOnLongClickListener(this);
        ivSmartPlugTimerInfo.setOnClickListener(this);
        ivSmartPlugItdsInfo.setOnClickListener(this);
        ivSmartPlugHolidayModeInfo.setOnClickListener(this);
        ivSmartPlugPowerStateInfo.setOnClickListener(this);
        ivSmartPlugPowerState.setOnClickListener(this);

        Resources resources = getResources();
        // Power-state adapter. Its callback writes the chosen label straight into
        // selectedPowerStateValue, which PowerStatePopUpDialog later turns back into an index.
        valuePickerAdapter = new ValuePickerAdapter(powerStateValues, selectedPowerStateValue -> this.selectedPowerStateValue = selectedPowerStateValue, "", requireActivity(), 2);

        String[] timerStates = resources.getStringArray(R.array.timer_states_array);
        // Timer-method adapter. The chosen label is passed on unchanged as the loop_timer_method
        // extra.
        timerValuePickerAdapter = new ValuePickerAdapter(timerStates, selectedTimerStateValue -> this.selectedTimerStateValue = selectedTimerStateValue, "", requireActivity());
    }

    @Override
    public void onClick(View v) {

        // Taps are ignored while the fragment is not visible. Any tap within 1000 ms of the
        // previous accepted one is also dropped, which prevents double dialogs and duplicate
        // commands.
        if (isVisible()) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            switch (v.getId()) {
                case R.id.iv_smart_plug_timer:
                    handleTimerStateSelection();
                    break;
                case R.id.iv_smart_plug_itds:
                    handleItdsSelection();
                    break;
                case R.id.iv_smart_plug_holidayMode:
                    // The holiday handlers call requireActivity repeatedly, and that call throws
                    // once the fragment is detached, hence the extra isAdded check.
                    if (isAdded()) {
                        handleHolidayModeSelection();
                    }
                    break;
                case R.id.iv_smart_plug_timer_info:
                    showPlugInfo(INFO_LOOP_TIMER);
                    break;
                case R.id.iv_smart_plug_itds_info:
                    showPlugInfo(INFO_ITDS);
                    break;
                case R.id.iv_smart_plug_holidayMode_info:
                    showPlugInfo(INFO_HOLIDAY_MODE);
                    break;
                case R.id.iv_smart_plug_powerState_info:
                    showPlugInfo(INFO_POWER_STATE);
                    break;
                case R.id.iv_smart_plug_powerState:
                    handlePowerStateSelection();
                    break;
            }
        }
    }

    /**
     * Builds a new info dialog on every tap. type should be one of the INFO_ constants; for any
     * other value the title and texts stay as the layout inflates them.
     */
    private void showPlugInfo(final int type) {

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pump_info, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setView(dialogView);
        alertDialogBuilder.setPositiveButton(requireActivity().getString(R.string.ok), (dialog, which) -> dialog.dismiss());

        TextView titleText = dialogView.findViewById(R.id.titleText);
        TextView whatItDoes = dialogView.findViewById(R.id.whatItDoes);
        TextView whenToUse = dialogView.findViewById(R.id.whenToUse);

        switch (type) {
            case INFO_LOOP_TIMER:
                titleText.setText(requireActivity().getString(R.string.text_loop_timer).toUpperCase());
                // Html.fromHtml renders any HTML markup in the string resources instead of showing
                // the tags as text.
                whatItDoes.setText(Html.fromHtml(requireActivity().getString(R.string.loop_timer_info)));
                whenToUse.setText(Html.fromHtml(requireActivity().getString(R.string.loop_timer_use)));
                break;
            case INFO_ITDS:
                titleText.setText(requireActivity().getString(R.string.text_itds).toUpperCase());
                whatItDoes.setText(Html.fromHtml(requireActivity().getString(R.string.itds_info)));
                whenToUse.setText(Html.fromHtml(requireActivity().getString(R.string.itds_use)));
                break;
            case INFO_HOLIDAY_MODE:
                titleText.setText(requireActivity().getString(R.string.holiday_mode).toUpperCase());
                whatItDoes.setText(Html.fromHtml(requireActivity().getString(R.string.plug_holiday_mode_info)));
                whenToUse.setText(Html.fromHtml(requireActivity().getString(R.string.plug_holiday_mode_use)));
                break;
            case INFO_POWER_STATE:
                titleText.setText(requireActivity().getString(R.string.text_power_on_state).toUpperCase());
                whatItDoes.setText(Html.fromHtml(requireActivity().getString(R.string.power_on_state_info)));
                whenToUse.setText(Html.fromHtml(requireActivity().getString(R.string.power_on_state_use)));
                break;
        }

        // Kept in a field so that onDestroy can dismiss the dialog if it is still showing.
        alertInfoDialog = alertDialogBuilder.create();
        alertInfoDialog.show();
    }

    /**
     * True only when VG029 has a non-empty getVg295() whose first character after trimming is '1'.
     * A missing response or an empty field yields false, which leaves the loop timer toggle
     * usable.
     */
    private boolean activeOffTimer() {
        // if true then you have to enable on or off timer, if want to control 24 hour timer
        return subscriberResponse != null && subscriberResponse.getVG029() != null && !TextUtils.isEmpty(subscriberResponse.getVG029().getVg295()) && subscriberResponse.getVG029().getVg295().trim().charAt(0) == '1';
    }

    /**
     * There are three outcomes. While activeOffTimer holds, an alert blocks the change; a running
     * timer is switched off at once; otherwise the method picker opens, and the setup continues in
     * PlugLoopTimerActivity.
     */
    private void handleTimerStateSelection() {
        if (activeOffTimer()) {
            mAlertHelper.showAlert(getString(R.string.v_guard_smart), getString(R.string.plug_loop_timer_on_alert), getString(R.string.ok), (dialog, which) -> {
            }, true);
        } else {
            if (isLoopTimerOn) {

                // The screen switches to OFF before the device answers, and the next handleData
                // pass redraws it from the reported value.
                isLoopTimerOn = false;
                ivSmartPlugTimer.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_loop_timer_unselected));
                tvSmartPlugTimerStatus.setText(getString(R.string.caps_off));
                tvLoopTimerMethod.setText("");
                tvLoopTimerInfo.setText("");
                // In BLE mode the command goes to whatever receives the SEND_SET_COMMAND
                // broadcast; in Wi-Fi mode it is published through the home fragment. If neither
                // mode is set, nothing is sent, although the screen already shows OFF.
                if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                    Intent intent = new Intent("SEND_SET_COMMAND");
                    intent.putExtra("SET_COMMAND_ID", 4011);
                    // Only the leading on flag is replaced. For a stored value "1101300200",
                    // loopTimerReadTime is "101300200", so the command becomes "VG302:0101300200"
                    // and keeps the method and times.
                    intent.putExtra("SET_COMMAND", "VG302:0" + loopTimerReadTime);
                    getActivity().sendBroadcast(intent);
                } else if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                    smartPlugHomeFragment.sendCommandThroughMQTT("VG302:0" + loopTimerReadTime);
                }

            } else {
                TimerStatePopUpDialog(getString(R.string.text_choose));
            }
        }
    }

    /**
     * Every opening reuses the same timer adapter, so its selection is reset to -1 first.
     * Otherwise a pick from an earlier opening would let Done pass without a new choice.
     */
    private void TimerStatePopUpDialog(String title) {
        View dialogView = getLayoutInflater().inflate(R.layout.item_picker_layout, null);
        TextView tvSelectTime = dialogView.findViewById(R.id.tv_select_time);
        rvList = dialogView.findViewById(R.id.rvList);
        TextView tvDone = dialogView.findViewById(R.id.btn_ok);
        TextView tvCancel = dialogView.findViewById(R.id.btn_cancel);
        timerValuePickerAdapter.selectedItem = -1;
        rvList.setLayoutManager(new LinearLayoutManager(requireActivity()));
        rvList.setAdapter(timerValuePickerAdapter);
        tvSelectTime.setText(title);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
        alertDialogBuilder.setView(dialogView);
        // Not cancelable, so only Done or Cancel closes it.
        alertDialogBuilder.setCancelable(false);
        alertDialog = alertDialogBuilder.create();
        // Removes the default dialog background behind the custom layout.
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        tvDone.setOnClickListener(v -> {
            if (isVisible()) {
                // selectedItem above -1 means a row was tapped, and the activity then receives the
                // matching label.
                if (timerValuePickerAdapter.selectedItem > -1) {
                    Intent intent = new Intent(getActivity(), PlugLoopTimerActivity.class);
                    intent.putExtra("loop_timer_method", selectedTimerStateValue);
                    startActivity(intent);
                    alertDialog.dismiss();
                } else {
                    // Done without a choice shows an alert and leaves the picker open.
                    mAlertHelper.showAlert("", getString(R.string.text_null_choose), requireActivity().getString(R.string.ok), false);
                }
            }
        });

        tvCancel.setOnClickListener(v -> {
            if (isVisible()) {
                alertDialog.dismiss();
            }
        });
        Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * A tap on the holiday icon acts on holidayModeStatus and on the stored start date compared
     * with today. The long press is a separate route that goes straight to the date dialog.
     */
    private void handleHolidayModeSelection() {
        if (holidayModeStatus == '1') {
            String startDate = sConvertedDate;
            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);//For comparison take todays date
            // Start date equals today: ask for confirmation, then switch off.
            if (DateConversion.isEqualDate(startDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                disableHolidayMode();
            } else if (DateConversion.isGreaterDate(currentDate, startDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                // Past Time Over Writen
                mAlertHelper.showAlert("", requireActivity().getString(R.string.overrite_date), requireActivity().getString(R.string.edit), requireActivity().getString(R.string.disable), (dialog, which) -> {
                    // Edit path: prefill the dialog with the stored range so the user can move it.
                    if (isAdded()) {
                        sPopUp = sConvertedDate;
                        ePopUp = eConvertedDate;
                        chooseDates();
                    }
                }, (dialog, which) -> {
                    // Disable path: switches off immediately with no second confirmation and
                    // redraws the icon.
                    smartPlugHomeFragment.currentTime = Calendar.getInstance().getTime();
                    holidayModeStatus = '0';
                    sendHolidayModeCommand();
                    refreshHolidayModeUI();
                }, true);
            } else {
                // In the remaining case, where neither date test matched, the user is also asked
                // before holiday mode is switched off.
                disableHolidayMode();
            }
        } else if (holidayModeStatus == '0') {
            // While holiday mode is off, the stored start time, which includes a time of day, is
            // compared with today.
            String startDate = sTime;
            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE_24);

            if (DateConversion.isEqualDate(startDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                // Re-enables with the bare on command and no new dates, leaving the device's
                // stored range in place. The prefills are set to the start date.
                sPopUp = sConvertedDate;
                ePopUp = sPopUp;
                this.holidayModeStatus = '1';
                sendHolidayModeCommand();
            } else if (DateConversion.isGreaterDate(startDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                // In the other two cases the user only gets an alert. The prefills differ: empty
                // here, and the stored range in the last branch.
                sPopUp = "";
                ePopUp = "";
                showDelayAlert();
            } else {
                sPopUp = sConvertedDate;
                ePopUp = eConvertedDate;
                showDelayAlert();
            }
        }
    }

    /**
     * Asks for confirmation before switching off. Only OK changes state; Cancel does nothing.
     */
    private void disableHolidayMode() {
        mAlertHelper.showAlert("", requireActivity().getString(R.string.disable_holiday), requireActivity().getString(R.string.ok), requireActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
            smartPlugHomeFragment.currentTime = Calendar.getInstance().getTime();
            holidayModeStatus = '0';
            sendHolidayModeCommand();
        }, (dialog, which) -> {
        }, false);
    }

    /**
     * Sends the on or off command for the current holidayModeStatus without any dates; every
     * status other than '0' counts as on. It then shows a wait message and redraws the icon
     * immediately.
     */
    void sendHolidayModeCommand() {

        showLoadingProgress(getActivity().getString(R.string.info_wait), false);
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            smartPlugHomeFragment.sendCommandThroughMQTT(holidayModeStatus != '0' ? "VG273:1" : "VG273:0");
        } else if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
            Intent intent = new Intent("SEND_SET_COMMAND");
            intent.putExtra("SET_COMMAND_ID", 4013);
            intent.putExtra("SET_COMMAND", holidayModeStatus != '0' ? "VG273:1" : "VG273:0");
            getActivity().sendBroadcast(intent);
        }
        refreshHolidayModeUI();
    }

    /**
     * Date range dialog. OK validates the range and, on success, sends the full holiday command
     * with both dates. The text fields are filled from sPopUp/ePopUp, which callers set just
     * before calling this.
     */
    private void chooseDates() {
        if (isVisible()) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_date_picker, null);

            final EditText etStartDate = dialogView.findViewById(R.id.etStartDate);
            final EditText etEndDate = dialogView.findViewById(R.id.etEndDate);

            if (!TextUtils.isEmpty(sPopUp)) {
                etStartDate.setText(sPopUp);
            }
            if (!TextUtils.isEmpty(ePopUp)) {
                etEndDate.setText(ePopUp);
            }
            // Reset so that prefilled dates are parsed from their text unless the user picks new
            // ones during this opening.
            sCalendar = null;
            eCalendar = null;

            Calendar c = Calendar.getInstance();// Use the current date as the default date in the date picker
            // Both pickers open on these values. After a pick they follow that date, so the end
            // picker starts at the chosen start date.
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);

            etStartDate.setOnClickListener(v -> {
                DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), (view, year, month, dayOfMonth) -> {
                    sCalendar = Calendar.getInstance();
                    sCalendar.set(Calendar.YEAR, year);
                    sCalendar.set(Calendar.MONTH, month);
                    sCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    String StartDate = DateConversion.convertDate(DateConversion.FORMAT_HOLIDAY_NEW, sCalendar);
                    etStartDate.setText(StartDate);
                    // Remembered so the next picker opens on this date.
                    this.mDay = dayOfMonth;
                    this.mMonth = month;
                    this.mYear = year;
                }, mYear, mMonth, mDay);
                // Disable past time
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
            });

            etEndDate.setOnClickListener(v -> {
                // The end date can only be picked once a start date is present.
                if (Objects.requireNonNull(etStartDate.getText()).toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_start_date), Toast.LENGTH_SHORT).show();
                } else {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), (view, year, month, dayOfMonth) -> {
                        eCalendar = Calendar.getInstance();
                        eCalendar.set(Calendar.YEAR, year);
                        eCalendar.set(Calendar.MONTH, month);
                        eCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        String endDate = DateConversion.convertDate(DateConversion.FORMAT_HOLIDAY_NEW, eCalendar);
                        etEndDate.setText(endDate);
                        this.mDay = dayOfMonth;
                        this.mMonth = month;
                        this.mYear = year;
                    }, mYear, mMonth, mDay);
                    // Disable past time
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    datePickerDialog.show();
                }

            });

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setView(dialogView);
            // set up the ok button && cancel button
            dialog.setPositiveButton(getActivity().getString(R.string.ok), null);
            dialog.setNegativeButton(getActivity().getString(R.string.cancel_btn_label), null);

            alertDialog = dialog.create();
            alertDialog.show();
            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            negativeButton.setOnClickListener(v -> alertDialog.dismiss());
            // Both buttons were created with null listeners. The real handlers are attached here,
            // after show(), because only then do the buttons exist, and a listener set directly on
            // the button keeps the dialog open when validation fails.
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
            positiveButton.setOnClickListener(view -> {
                // Checks run in order and stop at the first failure with a toast: start present,
                // end present, isGreaterDate(start, end), start not isLesserDate than today, end
                // not isLesserDate than today.
                currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);

                if (Objects.requireNonNull(etStartDate.getText()).toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_start_date), Toast.LENGTH_SHORT).show();
                    dialog.setCancelable(false);
                } else if (Objects.requireNonNull(etEndDate.getText()).toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_end_date), Toast.LENGTH_SHORT).show();
                } else if (!DateConversion.isGreaterDate(etStartDate.getText().toString(), etEndDate.getText().toString(), DateConversion.FORMAT_HOLIDAY_NEW)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_valid_date), Toast.LENGTH_SHORT).show();
                } else if (DateConversion.isLesserDate(etStartDate.getText().toString(), currentDate, DateConversion.FORMAT_HOLIDAY_NEW))// Lesser Then Current date
                {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.start_date_lesser), Toast.LENGTH_SHORT).show();
                } else if (DateConversion.isLesserDate(etEndDate.getText().toString(), currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.end_date_lesser), Toast.LENGTH_SHORT).show();
                } else {
                    alertDialog.dismiss();
                    String sDate = null, eDate = null;
                    // Prefilled text is in FORMAT_HOLIDAY_NEW and is converted to
                    // FORMAT_DATE_HOLIDAY. A date picked during this opening is formatted from its
                    // Calendar instead, and the later branch overrides the earlier one.
                    if (sCalendar == null) {
                        sDate = DateConversion.getConvertedDate(etStartDate.getText().toString(), DateConversion.FORMAT_HOLIDAY_NEW, DateConversion.FORMAT_DATE_HOLIDAY);
                    }
                    if (eCalendar == null) {
                        eDate = DateConversion.getConvertedDate(etEndDate.getText().toString(), DateConversion.FORMAT_HOLIDAY_NEW, DateConversion.FORMAT_DATE_HOLIDAY);
                    }
                    if (sCalendar != null) {
                        sDate = DateConversion.convertDate(DateConversion.FORMAT_DATE_HOLIDAY, sCalendar);
                    }
                    if (eCalendar != null) {
                        eDate = DateConversion.convertDate(DateConversion.FORMAT_DATE_HOLIDAY, eCalendar);
                    }
                    // Worked example: if FORMAT_DATE_HOLIDAY renders as YYYY/MM/DD, the start
                    // becomes YYYYMMDD000000 and the end YYYYMMDD235900. The command is then
                    // VG273:1 followed by 28 digits, the same layout setHolidayModeTime parses.
                    String sTimeStamp = sDate.replaceAll("/", "");
                    String eTimeStamp = eDate.replaceAll("/", "");

                    // Start of the first day and end of the last day, without separators
                    String finalDate = sTimeStamp.concat("00:00:00");
                    String finalTimeStamp = finalDate.replaceAll(":", "");

                    String complieFinalDate = eTimeStamp.concat("23:59:00");
                    complieFinalDate = complieFinalDate.replaceAll(":", "");

                    String fullDate = "VG273:1".concat(finalTimeStamp).concat(complieFinalDate);
                    if (DateConversion.isGreaterDate(sDate, eDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                        ivSmartPlugHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_plug_holiday_selected));
                    }
                    String startDateConverted = DateConversion.getConvertedTime(sDate, DateConversion.FORMAT_DATE_HOLIDAY, DateConversion.FORMAT_HOLIDAY_NEW);
                    String endDateConverted = DateConversion.getConvertedTime(eDate, DateConversion.FORMAT_DATE_HOLIDAY, DateConversion.FORMAT_HOLIDAY_NEW);
                    // Local state and labels switch to ON before the device confirms, and the next
                    // status push redraws them.
                    holidayModeStatus = '1';

                    tvSmartPlugHolidayModeStatus.setText(getActivity().getString(R.string.caps_on));
                    tvSmartPlugHolidayModeDate.setText(String.format(requireActivity().getString(R.string.start_end_date_colon), startDateConverted, endDateConverted));
                    // currentTime is given to the home fragment on every holiday change made from
                    // this screen.
                    smartPlugHomeFragment.currentTime = Calendar.getInstance().getTime();
                    showLoadingProgress(getString(R.string.info_wait), false);
                    /*BroadCast For BLE*/
                    if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                        Intent intent = new Intent("SEND_SET_COMMAND");
                        intent.putExtra("SET_COMMAND_ID", 4016);
                        intent.putExtra("SET_COMMAND", fullDate);
                        getActivity().sendBroadcast(intent);
                    } else if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                        // In Wi-Fi mode, VG303:0 is also published after the range; BLE mode sends
                        // only the range.
                        smartPlugHomeFragment.sendCommandThroughMQTT(fullDate);
                        smartPlugHomeFragment.sendCommandThroughMQTT("VG303:0");
                    }
                }
            });
        }
    }

    /**
     * Vibrates the device and shows the enter-date alert; it does not open the date dialog itself.
     */
    private void showDelayAlert() {
        vibrateTheDevice();
        mAlertHelper.showAlert("", requireActivity().getString(R.string.enter_date), requireActivity().getString(R.string.ok), false);
    }

    /**
     * Toggles on the current itds value after a confirmation. At 0 it asks to turn on and sends
     * VG300:1000; at 1 it asks to turn off and sends VG300:0000. Any other value does nothing.
     */
    private void handleItdsSelection() {
        if (itds == 0) {
            mAlertHelper.showAlert(null, getString(R.string.turn_on_itds), getString(R.string.ok), getString(R.string.cancel), (dialog, which) -> {
                if (isAdded()) {
                    // The callback runs later, so attachment is checked before the code touches
                    // views and resources.
                    tvSmartPlugItdsStatus.setText(getString(R.string.caps_on));
                    ivSmartPlugItds.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_itds_selected));
                    itds = 1;
                    showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                    if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                        Intent intent = new Intent("SEND_SET_COMMAND");
                        intent.putExtra("SET_COMMAND_ID", 4015);
                        intent.putExtra("SET_COMMAND", "VG300:1000");
                        getActivity().sendBroadcast(intent);
                    } else if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                        smartPlugHomeFragment.sendCommandThroughMQTT("VG300:1000");
                    }
                }
            }, (dialog, id) -> dialog.dismiss(), false);
        } else if (itds == 1) {
            mAlertHelper.showAlert(null, getString(R.string.turn_off_itds), getString(R.string.ok), getString(R.string.cancel), (dialog, which) -> {
                if (isAdded()) {
                    tvSmartPlugItdsStatus.setText(getString(R.string.caps_off));
                    ivSmartPlugItds.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_itds_unselected));
                    itds = 0;
                    showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                    if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                        Intent intent = new Intent("SEND_SET_COMMAND");
                        intent.putExtra("SET_COMMAND_ID", 4015);
                        intent.putExtra("SET_COMMAND", "VG300:0000");
                        getActivity().sendBroadcast(intent);
                    } else if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                        smartPlugHomeFragment.sendCommandThroughMQTT("VG300:0000");
                    }
                }
            }, (dialog, id) -> dialog.dismiss(), false);
        }
    }

    private void handlePowerStateSelection() {
        PowerStatePopUpDialog(getString(R.string.text_choose));
    }

    private void PowerStatePopUpDialog(String title) {
        View dialogView = getLayoutInflater().inflate(R.layout.item_picker_layout, null);
        TextView tvSelectTime = dialogView.findViewById(R.id.tv_select_time);
        rvList = dialogView.findViewById(R.id.rvList);
        TextView tvDone = dialogView.findViewById(R.id.btn_ok);
        TextView tvCancel = dialogView.findViewById(R.id.btn_cancel);
        rvList.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // Unlike the timer picker, the selection is preset to the index of the current value, or
        // -1 for an unknown label. Done therefore works without a new tap once a state is known.
        valuePickerAdapter.selectedItem = Arrays.asList(powerStateValues).indexOf(selectedPowerStateValue);
        rvList.setAdapter(valuePickerAdapter);
        tvSelectTime.setText(title);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);
        // Stored in the alertDialog field shared with the timer and date dialogs, so onDestroy
        // dismisses whichever of them was opened last.
        alertDialog = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        tvDone.setOnClickListener(v -> {
            if (isVisible()) {
                if (!TextUtils.isEmpty(selectedPowerStateValue)) {
                    // The label and icon are updated from the chosen value before the command is
                    // sent.
                    refreshPowerOnStatusUI();
                    alertDialog.dismiss();
                    showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                    // The chosen label's index in powerStateValues picks the command: positions 0,
                    // 1 and 2 send VG303:0, VG303:1 and VG303:2. Only three commands exist, so the
                    // label array must hold exactly these three positions.
                    String[] levelCommands = new String[]{"VG303:0", "VG303:1", "VG303:2"};
                    int cmdIdx = Arrays.asList(powerStateValues).indexOf(selectedPowerStateValue);
                    String command = levelCommands[cmdIdx];
                    if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                        Intent intent = new Intent("SEND_SET_COMMAND");
                        intent.putExtra("SET_COMMAND_ID", 4012);
                        intent.putExtra("SET_COMMAND", command);
                        getActivity().sendBroadcast(intent);
                    } else if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                        smartPlugHomeFragment.sendCommandThroughMQTT(command);
                    }
                } else {
                    mAlertHelper.showAlert("", getString(R.string.text_null_choose), requireActivity().getString(R.string.ok), false);
                }
            }
        });

        tvCancel.setOnClickListener(v -> {
            if (isVisible()) {
                alertDialog.dismiss();
            }
        });

        Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * A long press on the holiday icon opens the date dialog directly, with both dates prefilled
     * to today. It shares the 1 s guard and the tap timestamp with onClick.
     */
    @Override
    public boolean onLongClick(View v) {

        if (isVisible()) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                return true;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            switch (v.getId()) {
                case R.id.iv_smart_plug_holidayMode:
                    if (isVisible()) {
                        String pre = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);
                        sPopUp = ePopUp = pre;
                        chooseDates();
                    }
                    break;
            }
        }
        // Returning true consumes the long press, so the view does not deliver a click on
        // release and the toggle path does not run after the date dialog.
        return true;
    }

    /**
     * Shows ON only when holidayModeStatus is '1' and the stored start date is today or
     * isLesserDate than today; a future start shows OFF even though the mode is set. The date line
     * is rewritten from sConvertedDate and eConvertedDate in every branch.
     */
    private void refreshHolidayModeUI() {
        int icon;
        int holidayStatus;
        if (holidayModeStatus == '1') {
            String startDate = sConvertedDate;
            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);//For comparison take todays date
            if (DateConversion.isEqualDate(startDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW) || DateConversion.isLesserDate(startDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                icon = R.drawable.ic_plug_holiday_selected;
                holidayStatus = R.string.caps_on;
            } else {
                icon = R.drawable.ic_plug_holiday_unselected;
                holidayStatus = R.string.caps_off;
            }
        } else {
            icon = R.drawable.ic_plug_holiday_unselected;
            holidayStatus = R.string.caps_off;
        }
        ivSmartPlugHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), icon));
        tvSmartPlugHolidayModeStatus.setText(getActivity().getString(holidayStatus));
        tvSmartPlugHolidayModeDate.setText(String.format(requireActivity().getString(R.string.start_end_date_colon), sConvertedDate, eConvertedDate));
    }

    /**
     * The label shows the chosen text, and the icon follows its index. An index outside 0..2,
     * including -1 for an unknown label, keeps the default icon.
     */
    private void refreshPowerOnStatusUI() {
        int statusIcon = R.drawable.ic_plug_power_state_unselected; // for unknown cases

        tvSmartPlugPowerStateValue.setText(selectedPowerStateValue);
        int key = Arrays.asList(powerStateValues).indexOf(selectedPowerStateValue);
        switch (key) {
            case 0:
                statusIcon = R.drawable.ic_plug_power_state_unselected;
                break;
            case 1:
                statusIcon = R.drawable.ic_plug_power_state_selected;
                break;
            case 2:
                statusIcon = R.drawable.ic_plug_power_state_last;
                break;
        }
        ivSmartPlugPowerState.setImageDrawable(ContextCompat.getDrawable(requireActivity(), statusIcon));
    }


    /**
     * Dismisses any of the three dialog kinds still on screen, so their windows are not leaked
     * when the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing()) {
            mAlertHelper.getAlertDialog().dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (alertInfoDialog != null && alertInfoDialog.isShowing()) {
            alertInfoDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Entry point for redrawing from subscriberResponse. It needs the fragment added and visible
     * and a non-empty getVg295() in VG029 before anything is parsed. The wait message is hidden
     * first, so it closes even when parsing is then skipped.
     */
    public void handleData() {
        if (isAdded() && isVisible() && subscriberResponse != null && subscriberResponse.getVG029() != null && !TextUtils.isEmpty(subscriberResponse.getVG029().getVg295())) {
            hideDataLoadingProgress();
            // Within 3 s of the last tap, the screen keeps the values the tap set instead of being
            // redrawn from this status.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 3000) {
                return;
            }

            // Each field is parsed in its own try, so a malformed value leaves only its own row
            // unchanged while the other rows still update.
            try {
                handleHolidayModeData(subscriberResponse.getVG029().getvG273().trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                handlePowerOnStateData(subscriberResponse.getVG029().getVg303());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                handleItdsModeData(subscriberResponse.getVG029().getVg300());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                handleLoopTimerData(subscriberResponse.getVG029().getVg302());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Positions in vg302: 0 is the on flag, 1 the repeat flag, 2-3 on hours, 4-5 on minutes, 6-7
     * off hours, 8-9 off minutes. The method and info texts are cleared first, so an off or empty
     * value leaves them blank.
     */
    private void handleLoopTimerData(String vg302) {
        tvLoopTimerMethod.setText("");
        tvLoopTimerInfo.setText("");
        if (TextUtils.isEmpty(vg302)) return;
        isLoopTimerOn = vg302.charAt(0) == '1';
        if (isLoopTimerOn) {
            ivSmartPlugTimer.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_loop_timer_selected));

            String value = subscriberResponse.getVG029().getVg302();
            // State comes from the first character of getVG094(): '1' becomes 1 and any other
            // character 0.
            int state = subscriberResponse.getVG029().getVG094().charAt(0) == '1' ? 1 : 0; // 1-ON, 0-OFF
            isTimerRepeatMode = value.charAt(1) == '1';
            tvLoopTimerMethod.setText(getString(R.string.plug_loop_timer_method, getString(isTimerRepeatMode ? R.string.repeat : R.string.alternate)));
            tvSmartPlugTimerStatus.setText(getString(R.string.caps_on));

            String ontimeHour = value.substring(2, 4);
            String ontimeMin = value.substring(4, 6);
            String offtimeHour = value.substring(6, 8);
            String offtimeMin = value.substring(8, 10);
            StringBuilder infoBuilder = new StringBuilder();
            // Repeat mode shows one line. With state 0 it shows the ON label with the off-time
            // fields; with state 1 it shows the OFF label with the on-time fields. Nothing is
            // shown when that pair is 00:00.
            if (isTimerRepeatMode) {
                if (state == 0) {
                    if (Integer.parseInt(offtimeHour) > 0 || Integer.parseInt(offtimeMin) > 0) {
                        infoBuilder.append(getString(R.string.plug_loop_timer_repeat, getString(R.string.caps_on), offtimeHour, offtimeMin));
                    }
                } else {
                    if (Integer.parseInt(ontimeHour) > 0 || Integer.parseInt(ontimeMin) > 0) {
                        infoBuilder.append(getString(R.string.plug_loop_timer_repeat, getString(R.string.caps_off), ontimeHour, ontimeMin));
                    }
                }
            } else { // alternate mode
                // Alternate mode shows both pairs, one per line. For example, the value 1001300200
                // passes (1, 30) and then (2, 0) to getFormattedLoopTime.
                infoBuilder.append(getFormattedLoopTime(Integer.parseInt(ontimeHour), Integer.parseInt(ontimeMin))).append(" ").append(getString(R.string.caps_on));
                infoBuilder.append("\n");
                infoBuilder.append(getFormattedLoopTime(Integer.parseInt(offtimeHour), Integer.parseInt(offtimeMin))).append(" ").append(getString(R.string.caps_off));
            }
            tvLoopTimerInfo.setText(infoBuilder);

        } else {
            ivSmartPlugTimer.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_loop_timer_unselected));
            tvSmartPlugTimerStatus.setText(getString(R.string.caps_off));
        }

        // Everything after the on flag is kept for the off command in handleTimerStateSelection. A
        // one-character value leaves the previous copy in place.
        if (vg302.length() > 1) {
            loopTimerReadTime = vg302.substring(1);
            Log.d("loopTimerReadTime", vg302.substring(1));
        }
    }

    /**
     * Only the first character counts: '1' means ON and sets itds to 1, any other character means
     * OFF and sets 0. An empty value changes nothing.
     */
    private void handleItdsModeData(String vg300) {
        if (TextUtils.isEmpty(vg300)) return;
        if (vg300.charAt(0) == '1') {
            ivSmartPlugItds.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_itds_selected));
            tvSmartPlugItdsStatus.setText(getString(R.string.caps_on));
            itds = 1;
        } else {
            ivSmartPlugItds.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_itds_unselected));
            tvSmartPlugItdsStatus.setText(getString(R.string.caps_off));
            itds = 0;
        }
    }

    /**
     * The first digit of the value indexes powerStateValues; for example, '2' selects the third
     * label. A non-digit or out-of-range digit throws, handleData catches it, and the previous
     * label stays.
     */
    private void handlePowerOnStateData(String VG303) {
        if (!TextUtils.isEmpty(VG303))
            if (powerStateValues != null) {
                selectedPowerStateValue = powerStateValues[Integer.parseInt(String.valueOf(subscriberResponse.getVG029().getVg303().charAt(0)))];
                refreshPowerOnStatusUI();
            }
    }

    /**
     * The first character becomes holidayModeStatus, and the rest is parsed into the date fields.
     * With status '1', the icon shows ON when the start is today or isLesserDate than today, and
     * OFF when only isGreaterDate(currentDate, start) holds; if no test matches, the row keeps its
     * previous look.
     */
    private void handleHolidayModeData(String holidayData) {
        if (!Objects.equals(holidayData, "")) {
            holidayModeStatus = holidayData.charAt(0);
            setHolidayModeTime(holidayData);
        }
        if (holidayData.charAt(0) == '1') {
            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW); //For comparison take todays date
            if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) { //Equal Time
                ivSmartPlugHolidayMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_plug_holiday_selected));
                tvSmartPlugHolidayModeStatus.setText(requireActivity().getString(R.string.caps_on));
                tvSmartPlugHolidayModeDate.setText(String.format(requireActivity().getString(R.string.start_end_date_colon), sConvertedDate, eConvertedDate));
            } else if (DateConversion.isLesserDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) { // Start Time < Current Time
                ivSmartPlugHolidayMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_plug_holiday_selected));
                tvSmartPlugHolidayModeStatus.setText(requireActivity().getString(R.string.caps_on));
                tvSmartPlugHolidayModeDate.setText(String.format(requireActivity().getString(R.string.start_end_date_colon), sConvertedDate, eConvertedDate));
            } else if (DateConversion.isGreaterDate(currentDate, sConvertedDate, DateConversion.FORMAT_HOLIDAY_NEW)) { // Holiday Time Over
                ivSmartPlugHolidayMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_plug_holiday_unselected));
                tvSmartPlugHolidayModeStatus.setText(requireActivity().getString(R.string.caps_off));
                tvSmartPlugHolidayModeDate.setText(String.format(requireActivity().getString(R.string.start_end_date_colon), sConvertedDate, eConvertedDate));
            }
        } else {
            // Any status other than '1' clears the date line and shows OFF.
            tvSmartPlugHolidayModeStatus.setText(requireActivity().getString(R.string.caps_off));
            tvSmartPlugHolidayModeDate.setText("");
            ivSmartPlugHolidayMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_plug_holiday_unselected));
        }
    }

    /**
     * Expects the status character followed by two 14-digit YYYYMMDDhhmmss stamps, the start at
     * positions 1-14 and the end from 15 on. Each stamp is rebuilt as YYYY/MM/DD hh:mm:ss and
     * converted from FORMAT_DATE_24 to FORMAT_HOLIDAY_NEW. A length-1 value keeps the previous
     * dates; lengths 2 to 26 throw, and handleData catches that.
     */
    private void setHolidayModeTime(String holidayData) {
        if (holidayData.length() > 1) {
            sTime = holidayData.substring(1, 5).concat("/");
            sTime = sTime.concat(holidayData.substring(5, 7) + "/");
            sTime = sTime.concat(holidayData.substring(7, 9) + " ");
            sTime = sTime.concat(holidayData.substring(9, 11) + ":");
            sTime = sTime.concat(holidayData.substring(11, 13) + ":");
            sTime = sTime.concat(holidayData.substring(13, 15));

            eTime = holidayData.substring(15, 19).concat("/");
            eTime = eTime.concat(holidayData.substring(19, 21) + "/");
            eTime = eTime.concat(holidayData.substring(21, 23) + " ");
            eTime = eTime.concat(holidayData.substring(23, 25) + ":");
            eTime = eTime.concat(holidayData.substring(25, 27) + ":");
            // The end seconds take everything from position 27 onward, so any trailing characters
            // end up in the seconds.
            eTime = eTime.concat(holidayData.substring(27));

            sConvertedDate = DateConversion.getConvertedTime(sTime, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_HOLIDAY_NEW);
            eConvertedDate = DateConversion.getConvertedTime(eTime, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_HOLIDAY_NEW);
        }
    }
}
