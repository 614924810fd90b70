/*
 * Shows and edits a fan's settings screen (scheduler, fan timer, sleep alarm, holiday mode and
 * buzzer) on top of a BldcFanHomeFragment, which sends every command. Taps reach onClick or
 * onLongClick, which share a one-second gate, and usually open a dialog. Confirming a dialog
 * updates the icon and status text at once and passes a "VGnnn:..." string to the home fragment in
 * one of three ways: through handleCommands, over MQTT when PumpPref reports Wi-Fi mode, or
 * otherwise as bytes through sendSetCommandToDevice. The public getSettings reads the inherited
 * subscriberResponse, and handleSettings then redraws each section and reloads the fields that
 * later taps branch on: buzzerStatus, holidayModeStatus, isFanTimerClicked, isSleepReminderClicked
 * and the holiday dates. The home-fragment reference must be set before the view is built, because
 * nearly every method dereferences it.
 */
package com.lorriro.ui.fan.fragments.bldc;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.databinding.FragmentBldcFanSettingsBinding;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.fan.activity.ScheduleFanListActivity;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.view.EditText;
import com.lorriro.view.FontCache;
import com.lorriro.view.TextView;

import java.util.Calendar;
import java.util.Objects;

/**
 * Serves as its own click and long-click listener. Only the holiday-mode and sleep icons get
 * long-click registration, and onLongClick acts only on the holiday icon.
 */
public class BldcFanSettingsFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    private BldcFanHomeFragment bldcFanHomeFragment;
    private FragmentBldcFanSettingsBinding binding;
    private AlertDialog alertInfoDialog, alertDialog;
    /**
     * Shared by onClick and onLongClick, so a tap of either kind within a second of the last
     * accepted one is ignored.
     */
    private long mLastClickTime = 0;
    String selectedValue = "";
    String selectedFanTimerValue = "";
    private boolean isFanTimerClicked = false;
    private boolean isSleepReminderClicked = false;
    /**
     * 0 means the buzzer is shown as on (selected icon, "on" text), and 1 means off. turnOnBuzzer
     * flips it only after the user confirms, and handleBuzzerStatus reloads it from the device's
     * first character.
     */
    private int buzzerStatus = 0;
    String myTime = "";
    private char holidayModeStatus;
    /**
     * Set only by the date pickers in chooseDates. These are fields, so once a date is picked they
     * stay set for later dialogs, and they take precedence over the text in the date boxes when
     * the command is built.
     */
    private Calendar sCalendar = null;
    private Calendar eCalendar = null;
    private boolean schedulerStatus = false;
    /**
     * Initial date for the next DatePickerDialog. chooseDates resets it to today, and each pick
     * overwrites it, so the end picker opens on the start date just chosen.
     */
    private int mDay, mMonth, mYear;
    private String currentDate;
    /**
     * Holiday start and end in FORMAT_HOLIDAY_NEW, filled by saveStartTimeAndEndTime from device
     * state. They drive the date comparisons and prefill the date dialog.
     */
    private String sConvertedDate, eConvertedDate;
    /**
     * Holiday start and end stamps rebuilt from the raw VG273 value with '/', ' ' and ':'
     * separators, before conversion.
     */
    private String sTime, eTime;
    private String[] schedules;
    RecyclerView rvList;
    ValuePickerAdapter fanTimerAdapter;
    /**
     * Text placed in the start and end boxes when chooseDates opens. An empty string or null
     * leaves a box blank.
     */
    private String sPopUp, ePopUp;
    /**
     * Registered in onCreateView and removed in onDestroyView. A "BACK" broadcast clears the
     * static TO_SCHEDULE flag that handleScheduleClick sets before it opens the schedule list.
     */
    private final BroadcastReceiver onBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BldcFanHomeFragment.TO_SCHEDULE = false;
        }
    };

    /**
     * Sets an empty arguments Bundle and no home fragment, so the reference stays null unless
     * onCreate finds a BldcFanHomeFragment as parent.
     */
    public static BldcFanSettingsFragment newInstance() {
        BldcFanSettingsFragment fragment = new BldcFanSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The cast throws ClassCastException for any other fragment type. The reference is a plain
     * field, so it does not survive recreation by the system, which is why onCreate falls back to
     * the parent.
     */
    public static BldcFanSettingsFragment newInstance(Fragment mHomeFragment) {
        BldcFanSettingsFragment fragment = new BldcFanSettingsFragment();
        fragment.bldcFanHomeFragment = ((BldcFanHomeFragment) mHomeFragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the system recreates this fragment, the home fragment is taken from the parent.
        if (bldcFanHomeFragment == null && getParentFragment() instanceof BldcFanHomeFragment) {
            bldcFanHomeFragment = (BldcFanHomeFragment) getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // registerReceivers, initSharedPreference, initClicks and initHelpers run only while the
        // fragment is attached. initClicks needs requireActivity and the binding inflated here.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_bldc_fan_settings, container, false);
        if (isAdded()) {
            registerReceivers();
            // Clears the static scheduling flag each time the view is rebuilt, so a return from
            // the schedule screen starts from false.
            BldcFanHomeFragment.TO_SCHEDULE = false;
            initSharedPreference();
            initClicks();
            initHelpers();
        }
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Insight models get no alarm or buzzer sections. isInsightFan dereferences the home
        // fragment, so it must be set by now.
        if (isInsightFan()) {
            binding.alarmLayout.setVisibility(View.GONE);
            binding.buzzerLayout.setVisibility(View.GONE);
        }
    }

    private void initClicks() {
        binding.ivFanSettingsScheduler.setOnClickListener(this);
        binding.ivFanSettingsTimer.setOnClickListener(this);
        binding.ivFanSettingsHolidayMode.setOnClickListener(this);
        binding.ivFanSettingsHolidayMode.setOnLongClickListener(this);
        binding.ivFanSettingsBuzzer.setOnClickListener(this);
        binding.ivFanSettingsSleep.setOnClickListener(this);
        binding.ivFanSettingsSleep.setOnLongClickListener(this);
        binding.ivFanSettingsSchedulerInfo.setOnClickListener(this);
        binding.ivFanSettingsTimerInfo.setOnClickListener(this);
        binding.ivFanSettingsSleepInfo.setOnClickListener(this);
        binding.ivFanSettingsHolidayModeInfo.setOnClickListener(this);
        binding.ivFanSettingsBuzzerInfo.setOnClickListener(this);

        // These labels are the only values the OK handler in FanTimerPopUpDialog maps to a display
        // time. Their first character becomes the hour digit in the VG295 command.
        String[] schList = {"1 Hour", "2 Hours", "3 Hours", "4 Hours", "5 Hours", "6 Hours", "7 Hours", "8 Hours"};
        // The picker callback writes straight into the field, so a choice survives a cancelled
        // dialog and is still selected the next time OK is pressed.
        fanTimerAdapter = new ValuePickerAdapter(schList, selectedFanTimerValue -> {
            this.selectedFanTimerValue = selectedFanTimerValue;
        }, "", requireActivity(), 7);

        changeTextStyle();
    }

    /**
     * Gives every status, title and info label the same bold face, looked up through FontCache
     * from the font name in R.string.fontName_bold.
     */
    private void changeTextStyle() {
        binding.tvFanSettingsHolidayModeStatus.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
        binding.tvFanSettingsSleeperInfo.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
        binding.tvFanSettingsSleepStatus.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
        binding.tvFanSettingsSleep.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
        binding.tvFanSettingsSchedulerStatus.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
        binding.tvFanSettingsScheduler.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
        binding.tvFanSettingsHolidayMode.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
        binding.tvFanSettingsBuzzerStatus.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
        binding.tvFanSettingsBuzzer.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
        binding.tvFanSettingsTimerStatus.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
        binding.tvFanSettingsFanTimerInfo.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
        binding.tvFanSettingsTimer.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
        binding.tvFanSettingsHolidayModeDate.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getContext()));
    }

    @Override
    public void onClick(View v) {
        if (isVisible()) {
            // Drops a tap that comes less than 1000 ms after the last accepted one. For example, a
            // second tap 600 ms after the first returns here without doing anything.
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            switch (v.getId()) {
                case R.id.iv_fan_settings_scheduler:
                    handleScheduleClick();
                    break;
                case R.id.iv_fan_settings_timer:
                    // The timer icon toggles. When off it opens the duration picker, and when on
                    // it switches the timer off at once without asking.
                    if (!isFanTimerClicked) {
                        handleFanTimerSelection();
                    } else {
                        binding.ivFanSettingsTimer.setImageResource(R.drawable.ic_timer_unselected);
                        binding.tvFanSettingsTimerStatus.setText(getString(R.string.caps_off));
                        binding.tvFanSettingsFanTimerInfo.setText("");
                        isFanTimerClicked = false;
                        // Sends the fixed timer-off string with code 1655, the same code the
                        // picker uses when it switches the timer on.
                        bldcFanHomeFragment.handleCommands("VG295:00400000", 1655);
                    }
                    break;
                case R.id.iv_fan_settings_holidayMode:
                    handleHolidayModeClick();
                    break;
                case R.id.iv_fan_settings_buzzer:
                    turnOnBuzzer();
                    break;
                case R.id.iv_fan_settings_sleep:
                    onSettingsSleepClick();
                    break;
                case R.id.iv_fan_settings_scheduler_info:
                    showFanInfo(0);
                    break;
                case R.id.iv_fan_settings_timer_info:
                    showFanInfo(1);
                    break;
                case R.id.iv_fan_settings_sleep_info:
                    showFanInfo(3);
                    break;
                case R.id.iv_fan_settings_holidayMode_info:
                    showFanInfo(4);
                    break;
                case R.id.iv_fan_settings_buzzer_info:
                    showFanInfo(5);
                    break;
            }
        }
    }

    /**
     * Opens the duration list under the localized "select duration" title.
     */
    private void handleFanTimerSelection() {
        String message = requireActivity().getString(R.string.select_duration);
        FanTimerPopUpDialog(message);
    }

    /**
     * Builds a non-cancelable list dialog that reuses the single fanTimerAdapter, so the row
     * highlighted last time is still the current choice.
     */
    private void FanTimerPopUpDialog(String title) {
        View view = getLayoutInflater().inflate(R.layout.day_picker_layout, null);
        TextView tv_select_time = view.findViewById(R.id.tv_select_time);
        rvList = view.findViewById(R.id.rvList);
        TextView btnOk = view.findViewById(R.id.btn_ok);
        TextView btnCancel = view.findViewById(R.id.btn_cancel);
        rvList.setLayoutManager(new LinearLayoutManager(requireActivity()));
        rvList.setAdapter(fanTimerAdapter);
        tv_select_time.setText(title);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);
        alertDialog = dialogBuilder.create();
        // Makes the window background transparent so only the inflated layout's own background
        // shows.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        // OK acts only while the fragment is visible. Without a chosen value it keeps the dialog
        // open and shows an alert.
        btnOk.setOnClickListener(v -> {
            if (isVisible()) {
                if (!selectedFanTimerValue.equals("")) {
                    // Maps each label to a "HHH MMM" display. Any other non-empty string shows
                    // "00H 00M" but is still sent.
                    switch (selectedFanTimerValue) {
                        case "1 Hour":
                            binding.tvFanSettingsFanTimerInfo.setText("01H 00M");
                            break;
                        case "2 Hours":
                            binding.tvFanSettingsFanTimerInfo.setText("02H 00M");
                            break;
                        case "3 Hours":
                            binding.tvFanSettingsFanTimerInfo.setText("03H 00M");
                            break;
                        case "4 Hours":
                            binding.tvFanSettingsFanTimerInfo.setText("04H 00M");
                            break;
                        case "5 Hours":
                            binding.tvFanSettingsFanTimerInfo.setText("05H 00M");
                            break;
                        case "6 Hours":
                            binding.tvFanSettingsFanTimerInfo.setText("06H 00M");
                            break;
                        case "7 Hours":
                            binding.tvFanSettingsFanTimerInfo.setText("07H 00M");
                            break;
                        case "8 Hours":
                            binding.tvFanSettingsFanTimerInfo.setText("08H 00M");
                            break;
                        default:
                            binding.tvFanSettingsFanTimerInfo.setText("00H 00M");
                            break;

                    }

                    binding.ivFanSettingsTimer.setImageResource(R.drawable.ic_timer_selected);
                    binding.tvFanSettingsTimerStatus.setText(getString(R.string.caps_on));
                    isFanTimerClicked = true;
                    // Uses only the label's first character. For example, "3 Hours" gives '3', so
                    // the command is "VG295:10300000".
                    String extraCmd = "VG295:10" + String.valueOf(selectedFanTimerValue.charAt(0)) + "00000";
                    bldcFanHomeFragment.handleCommands(extraCmd, 1655);
                    alertDialog.dismiss();
                } else {
                    showAlert("Please select any Fan Time !");
                }
            }
        });
        // Cancel leaves the timer state and icon as they were.
        btnCancel.setOnClickListener(v -> {
            if (isVisible())
                alertDialog.dismiss();
        });
        Button button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * Shows a single OK alert through the inherited mAlertHelper.
     */
    private void showAlert(String message) {
        mAlertHelper.showAlert(message, getString(R.string.ok), false);
    }


    /**
     * The sleep icon toggles. When off it opens the time picker, and when on it asks for
     * confirmation before switching the alarm off.
     */
    private void onSettingsSleepClick() {
        if (!isSleepReminderClicked) {
            handleFanTimerClick();
        } else {
            showSleepDisableDialog();
        }
    }

    private void showSleepDisableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.confirm_disable_alarm));
        // On "yes", the icon, status, stored flag and shown time are reset, and the alarm-off
        // string goes out with code 1657, the code that handleFanTimerClick also uses to set it.
        builder.setPositiveButton(getText(R.string.yes), (dialog, which) -> {
            vibrateDevice();
            binding.ivFanSettingsSleep.setImageResource(R.drawable.ic_sleep_unselected);
            binding.tvFanSettingsSleepStatus.setText(getString(R.string.caps_off));
            isSleepReminderClicked = false;
            binding.tvFanSettingsSleeperInfo.setText("");
            bldcFanHomeFragment.handleCommands("VG290:00000", 1657);
        }).setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        // Stored in the shared alertDialog field so onDestroy can dismiss it if it is still
        // showing.
        alertDialog = builder.create();
        alertDialog.show();
        Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
        Button pButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        pButton.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * Builds an info dialog with a title and two HTML-formatted texts. The number picks the topic.
     */
    private void showFanInfo(int infoFor) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pump_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);
        builder.setPositiveButton(requireActivity().getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        TextView titleText = view.findViewById(R.id.titleText);
        TextView whatItDoes = view.findViewById(R.id.whatItDoes);
        TextView whenToUse = view.findViewById(R.id.whenToUse);

        // Cases 0, 1, 3, 4 and 5 match the info icons wired in onClick. Any other number shows the
        // layout's default text.
        switch (infoFor) {
            case 0:
                titleText.setText(requireActivity().getString(R.string.scheduler).toUpperCase());
                whatItDoes.setText(Html.fromHtml(requireActivity().getString(R.string.info_fan_schedular)));
                whenToUse.setText(Html.fromHtml(requireActivity().getString(R.string.info_fan_schedular_use)));
                break;
            case 1:
                titleText.setText(requireActivity().getString(R.string.fan_timer).toUpperCase());
                whatItDoes.setText(Html.fromHtml(requireActivity().getString(R.string.info_fan_timer)));
                whenToUse.setText(Html.fromHtml(requireActivity().getString(R.string.info_fan_timer_use)));
                break;
            case 3:
                titleText.setText(requireActivity().getString(R.string.alarm).toUpperCase());
                whatItDoes.setText(Html.fromHtml(requireActivity().getString(R.string.info_fan_sleep_reminder)));
                whenToUse.setText(Html.fromHtml(requireActivity().getString(R.string.info_fan_sleep_reminder_use)));
                break;
            case 4:
                titleText.setText(requireActivity().getString(R.string.holiday_mode).toUpperCase());
                whatItDoes.setText(Html.fromHtml(requireActivity().getString(R.string.info_fan_holiday_mode)));
                whenToUse.setText(Html.fromHtml(requireActivity().getString(R.string.info_fan_holiday_mode_use)));
                break;
            case 5:
                titleText.setText(requireActivity().getString(R.string.buzzer_sound).toUpperCase());
                whatItDoes.setText(Html.fromHtml(requireActivity().getString(R.string.info_fan_buzzer_mode)));
                whenToUse.setText(Html.fromHtml(requireActivity().getString(R.string.info_fan_buzzer_mode_use)));
                break;

        }
        // Kept in alertInfoDialog so onDestroy can close it.
        alertInfoDialog = builder.create();
        alertInfoDialog.show();
    }

    /**
     * Each branch asks for confirmation first and changes the buzzerStatus state only in the OK
     * callback.
     */
    private void turnOnBuzzer() {
        vibrateTheDevice();
        // When the buzzer is on (0), the user is asked to disable it and "VG034:1" is sent. When
        // it is off (1), enabling sends "VG034:0".
        if (buzzerStatus == 0) {
            mAlertHelper.showAlert(null, getString(R.string.confirm_disable_buzzer), getString(R.string.ok), getString(R.string.cancel), (dialog, which) -> {
                // The dialog can outlive the fragment, so the callback checks isAdded before it
                // touches requireActivity or the binding.
                if (isAdded()) {
                    // Stamps the home fragment's currentTime with the moment of this change before
                    // sending.
                    bldcFanHomeFragment.currentTime = Calendar.getInstance().getTime();
                    bldcFanHomeFragment.handleCommands("VG034:1", 1658);
                    binding.ivFanSettingsBuzzer.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_buzzer_unselected));
                    binding.tvFanSettingsBuzzerStatus.setText(getString(R.string.caps_off));
                    buzzerStatus = 1;
                }
            }, (dialog, which) -> dialog.dismiss(), false);
        } else if (buzzerStatus == 1) {
            mAlertHelper.showAlert(null, getString(R.string.confirm_enable_buzzer), getString(R.string.ok), getString(R.string.cancel), (dialog, which) -> {
                if (isAdded()) {
                    bldcFanHomeFragment.currentTime = Calendar.getInstance().getTime();
                    bldcFanHomeFragment.handleCommands("VG034:0", 1658);
                    binding.ivFanSettingsBuzzer.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_buzzer_selected));
                    binding.tvFanSettingsBuzzerStatus.setText(getString(R.string.caps_on));
                    buzzerStatus = 0;
                }
            }, (dialog, which) -> dialog.dismiss(), false);
        }
    }

    /**
     * Chooses between disabling, editing or re-enabling holiday mode from holidayModeStatus and
     * how the stored start date compares with today.
     */
    private void handleHolidayModeClick() {
        vibrateTheDevice();
        // When holiday mode is on and the start date equals today, the user is only offered a
        // disable. When isGreaterDate(currentDate, sConvertedDate) holds, the user may edit the
        // dates or disable. In any other case the disable dialog opens.
        if (holidayModeStatus == '1') {
            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);
            if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                vibrateTheDevice();
                disableHolidayMode();
            } else if (DateConversion.isGreaterDate(currentDate, sConvertedDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                // "Edit" prefills the date dialog with the stored range. "Disable" turns holiday
                // mode off right away, without the confirmation dialog that disableHolidayMode
                // shows.
                mAlertHelper.showAlert("", requireActivity().getString(R.string.overrite_date), requireActivity().getString(R.string.edit), requireActivity().getString(R.string.disable), (dialog, which) -> {
                    if (isAdded()) {
                        sPopUp = sConvertedDate;
                        ePopUp = eConvertedDate;
                        chooseDates();
                    }
                }, (dialog, which) -> {
                    // In Wi-Fi mode the off command goes over MQTT and currentTime is stamped.
                    // Otherwise it is written as bytes with code 1623 after currentTime is cleared
                    // and the static WRITE_FLAG is set.
                    if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                        binding.ivFanSettingsHolidayMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_holiday_unselected));
                        binding.tvFanSettingsHolidayModeStatus.setText(requireActivity().getString(R.string.caps_off));
                        bldcFanHomeFragment.currentTime = Calendar.getInstance().getTime();
                        binding.tvFanSettingsHolidayModeDate.setText("");
                        holidayModeStatus = '0';
                        bldcFanHomeFragment.sendCommandThroughMQTT("VG273:0");
                    } else {
                        bldcFanHomeFragment.currentTime = null;
                        BldcFanHomeFragment.WRITE_FLAG = true;
                        bldcFanHomeFragment.sendSetCommandToDevice(1623, "VG273:0".getBytes());
                        binding.ivFanSettingsHolidayMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_holiday_unselected));
                        holidayModeStatus = '0';
                    }
                }, true);
            } else {
                vibrateTheDevice();
                disableHolidayMode();
            }
        } else {
            vibrateTheDevice();
            // Comparing the stored start stamp sTime with now selects the branch. When they are
            // equal, holiday mode is switched back on with a bare "VG273:1" and no new dates.
            if (holidayModeStatus == '0') {
                currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE_24);
                if (DateConversion.isEqualDate(sTime, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                    sPopUp = sConvertedDate;
                    ePopUp = sConvertedDate;
                    if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                        bldcFanHomeFragment.sendCommandThroughMQTT("VG273:1");
                    } else {
                        bldcFanHomeFragment.sendSetCommandToDevice(1623, "VG273:1".getBytes());
                    }
                } else if (DateConversion.isGreaterDate(sTime, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                    sPopUp = "";
                    ePopUp = "";
                    if (!isAdded()) {
                        return;
                    }
                    showDelayAlert();
                } else {
                    sPopUp = sConvertedDate;
                    ePopUp = eConvertedDate;
                    if (isAdded()) {
                        showDelayAlert();
                    }
                }
            }
        }
    }

    /**
     * Shows the "enter date" message with a single OK.
     */
    private void showDelayAlert() {
        mAlertHelper.showAlert("", getActivity().getString(R.string.enter_date), getActivity().getString(R.string.ok), false);
    }

    /**
     * Runs only while the fragment is visible, then shows start and end date boxes, each opening a
     * DatePickerDialog, and on OK validates them and sends the holiday command.
     */
    private void chooseDates() {
        if (isVisible()) {
            View view = getLayoutInflater().inflate(R.layout.dialog_date_picker, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final EditText etStartDate = view.findViewById(R.id.etStartDate);
            final EditText etEndDate = view.findViewById(R.id.etEndDate);

            if (sPopUp != null && !sPopUp.equals(""))
                etStartDate.setText(sPopUp);
            if (ePopUp != null && !ePopUp.equals("")) {
                etEndDate.setText(ePopUp);
            }
            // Resets the pickers' initial date to today every time the dialog opens.
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
            etStartDate.setOnClickListener(startDateListner -> {
                DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), (picker, year, monthOfYear, dayOfMonth) -> {
                    sCalendar = Calendar.getInstance();
                    sCalendar.set(Calendar.YEAR, year);
                    sCalendar.set(Calendar.MONTH, monthOfYear);
                    sCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    etStartDate.setText(DateConversion.convertDate(DateConversion.FORMAT_HOLIDAY_NEW, sCalendar));
                    mDay = dayOfMonth;
                    mMonth = monthOfYear;
                    mYear = year;
                }, mYear, mMonth, mDay);
                // Taking a second off now keeps today selectable while earlier days are blocked.
                // The end picker gets the same floor.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
            });

            etEndDate.setOnClickListener(endDateListner -> {
                // The end date cannot be picked until the start box has text, whether it came from
                // a pick or from the prefill.
                if (etStartDate.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_start_date), Toast.LENGTH_SHORT).show();
                } else {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), (picker, year, monthOfYear, dayOfMonth) -> {
                        eCalendar = Calendar.getInstance();
                        eCalendar.set(Calendar.YEAR, year);
                        eCalendar.set(Calendar.MONTH, monthOfYear);
                        eCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        etEndDate.setText(DateConversion.convertDate(DateConversion.FORMAT_HOLIDAY_NEW, eCalendar));
                        mDay = dayOfMonth;
                        mMonth = monthOfYear;
                        mYear = year;
                    }, mYear, mMonth, mDay);
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    datePickerDialog.show();
                }
            });

            // Both buttons get null listeners here and real ones after show(). A listener set
            // directly on the shown button replaces the dialog's auto-dismiss, so a failed check
            // leaves the dialog open.
            builder.setView(view);
            builder.setPositiveButton(getActivity().getString(R.string.ok), null);
            builder.setNegativeButton(getActivity().getString(R.string.cancel_btn_label), null);
            alertDialog = builder.create();
            alertDialog.show();
            Button button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            button.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            button.setOnClickListener(v -> alertDialog.dismiss());
            Button pButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            pButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
            // The checks run in order and stop at the first failure: start missing, end missing,
            // range not accepted by isGreaterDate(start, end), start before today, end before
            // today. Only when all pass is the dialog dismissed and a command built.
            pButton.setOnClickListener(v -> {
                currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);
                if (etStartDate.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_start_date), Toast.LENGTH_SHORT).show();
                    builder.setCancelable(false);
                } else if (etEndDate.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_end_date), Toast.LENGTH_SHORT).show();
                } else if (!DateConversion.isGreaterDate(etStartDate.getText().toString(), etEndDate.getText().toString(), DateConversion.FORMAT_HOLIDAY_NEW)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_valid_date), Toast.LENGTH_SHORT).show();
                } else if (DateConversion.isLesserDate(etStartDate.getText().toString(), currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.start_date_lesser), Toast.LENGTH_SHORT).show();
                } else if (DateConversion.isLesserDate(etEndDate.getText().toString(), currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.end_date_lesser), Toast.LENGTH_SHORT).show();
                } else {
                    alertDialog.dismiss();
                    String holidayFrom = null;
                    String holidayTo = null;
                    // The source of each date is the picked calendar when one exists; otherwise
                    // the box text is converted from FORMAT_HOLIDAY_NEW to FORMAT_DATE_HOLIDAY.
                    if (sCalendar == null) {
                        holidayFrom = DateConversion.getConvertedDate(etStartDate.getText().toString(), DateConversion.FORMAT_HOLIDAY_NEW, DateConversion.FORMAT_DATE_HOLIDAY);
                    }
                    if (eCalendar == null) {
                        holidayTo = DateConversion.getConvertedDate(etEndDate.getText().toString(), DateConversion.FORMAT_HOLIDAY_NEW, DateConversion.FORMAT_DATE_HOLIDAY);
                    }
                    if (sCalendar != null) {
                        holidayFrom = DateConversion.convertDate(DateConversion.FORMAT_DATE_HOLIDAY, Objects.requireNonNull(sCalendar));
                    }
                    if (eCalendar != null) {
                        holidayTo = DateConversion.convertDate(DateConversion.FORMAT_DATE_HOLIDAY, eCalendar);
                    }
                    // Slashes are stripped, then "000000" is appended to the start and "235900" to
                    // the end, so the holiday covers whole days. The command is "VG273:1" followed
                    // by both stamps.
                    String startDate = holidayFrom.replaceAll("/", "");
                    String endDate = holidayTo.replaceAll("/", "");
                    String StartTime = startDate.concat("00:00:00").replaceAll(":", "");
                    String EndTime = endDate.concat("23:59:00").replaceAll(":", "");

                    String command = "VG273:1".concat(StartTime).concat(EndTime);

                    // In Wi-Fi mode the UI is set to on with both dates shown, holidayModeStatus
                    // becomes '1', and the command goes over MQTT behind a loading indicator.
                    if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                        if (DateConversion.isGreaterDate(holidayFrom, holidayTo, DateConversion.FORMAT_HOLIDAY_NEW)) {
                            binding.ivFanSettingsHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_selected));
                        }
                        String sStartTime = DateConversion.getConvertedTime(holidayFrom, DateConversion.FORMAT_DATE_HOLIDAY, DateConversion.FORMAT_HOLIDAY_NEW);
                        String sEndTime = DateConversion.getConvertedTime(holidayTo, DateConversion.FORMAT_DATE_HOLIDAY, DateConversion.FORMAT_HOLIDAY_NEW);
                        String holidayDatesText = getActivity().getString(R.string.start_date_colon) + " " + sStartTime + "\n" + getActivity().getString(R.string.end_date_colon) + " " + sEndTime;
                        binding.tvFanSettingsHolidayModeStatus.setText(getActivity().getString(R.string.caps_on));
                        binding.tvFanSettingsHolidayModeDate.setText(holidayDatesText);
                        bldcFanHomeFragment.currentTime = Calendar.getInstance().getTime();
                        holidayModeStatus = '1';
                        showLoadingProgress(getString(R.string.info_wait), false);
                        bldcFanHomeFragment.sendCommandThroughMQTT(command);
                    } else {
                        bldcFanHomeFragment.currentTime = null;
                        showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                        // For example, if FORMAT_DATE_HOLIDAY gives eight digits once the slashes
                        // are removed, the command is 7 + 14 + 14 = 35 characters. Indices 0–18
                        // then go out with '@' appended as 20 bytes, and the 16 characters from
                        // index 19 are held back.
                        if (command.length() > 20) {
                            // The first part is sent now, marked with '@'; the rest is kept in nextHolidayInput
                            String first_Batch_command = command.substring(0, 19) + "@";
                            holidayModeStatus = '1';
                            // The remainder is stored in the static nextHolidayInput. Nothing in
                            // this class sends it.
                            BldcFanHomeFragment.nextHolidayInput = command.substring(19);
                            bldcFanHomeFragment.sendSetCommandToDevice(1624, first_Batch_command.trim().getBytes());
                        }
                        binding.ivFanSettingsHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_selected));
                    }
                }
            });
        }
    }

    /**
     * Confirms before disabling holiday mode. Cancel does nothing, and OK follows the same
     * Wi-Fi/MQTT versus device-write split as the "Disable" choice in handleHolidayModeClick.
     */
    private void disableHolidayMode() {
        mAlertHelper.showAlert("", requireActivity().getString(R.string.disable_holiday), requireActivity().getString(R.string.ok), requireActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
            if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                bldcFanHomeFragment.currentTime = Calendar.getInstance().getTime();
                binding.ivFanSettingsHolidayMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_holiday_unselected));
                bldcFanHomeFragment.currentTime = Calendar.getInstance().getTime();
                binding.tvFanSettingsHolidayModeDate.setText("");
                binding.tvFanSettingsHolidayModeStatus.setText(requireActivity().getString(R.string.caps_off));
                holidayModeStatus = '0';
                bldcFanHomeFragment.sendCommandThroughMQTT("VG273:0");
            } else {
                bldcFanHomeFragment.currentTime = null;
                BldcFanHomeFragment.WRITE_FLAG = true;
                bldcFanHomeFragment.sendSetCommandToDevice(1623, "VG273:0".getBytes());
                binding.ivFanSettingsHolidayMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_holiday_unselected));
                binding.tvFanSettingsHolidayModeStatus.setText(requireActivity().getString(R.string.caps_off));
            }
        }, (dialog, which) -> {
        }, false);
    }

    /**
     * Opens a 12-hour time picker for the sleep alarm. OK formats the time for display and builds
     * a "VG290:1HHMM" command.
     */
    private void handleFanTimerClick() {
        View view = getLayoutInflater().inflate(R.layout.time_picker_layout, null);
        TextView btnOk = view.findViewById(R.id.btn_ok);
        TextView btnCancel = view.findViewById(R.id.btn_cancel);
        TimePicker timePicker = view.findViewById(R.id.timepicker);
        timePicker.setIs24HourView(false);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);
        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        btnOk.setOnClickListener(v -> {
            int hour;
            int minutes;
            // TimePicker.getHour and getMinute exist only from API 23. Older releases use the
            // deprecated getCurrentHour and getCurrentMinute.
            if (Build.VERSION.SDK_INT >= 23) {
                hour = timePicker.getHour();
            } else {
                hour = timePicker.getCurrentHour();
            }
            if (Build.VERSION.SDK_INT >= 23) {
                minutes = timePicker.getMinute();
            } else {
                minutes = timePicker.getCurrentMinute();
            }
            // updateTime also writes the field myTime, which becomes the text shown under the
            // icon.
            myTime = updateTime(hour, minutes);
            String mins = "";
            if (minutes < 10) {
                mins = "0" + minutes;
            } else {
                mins = String.valueOf(minutes);
            }

            String txtError = "VG290:1";
            // The picker gives 0–23, and PM hours are 12–23, so the hour is always two digits in
            // 24-hour form. For example, 7:05 gives "VG290:10705", 21:30 gives "VG290:12130", and
            // midnight gives "VG290:10000".
            if (myTime.contains("AM") && hour < 10) {
                String hrs = "0" + hour;
                txtError = txtError + hrs + mins;
            } else {
                txtError = txtError + hour + mins;
            }
            if (!TextUtils.isEmpty(myTime)) {
                binding.tvFanSettingsSleeperInfo.setText(myTime);
                binding.ivFanSettingsSleep.setImageResource(R.drawable.ic_sleep_selected);
                binding.tvFanSettingsSleepStatus.setText(getString(R.string.caps_on));
                isSleepReminderClicked = true;
                // Sent with code 1657, the same code showSleepDisableDialog uses for the off
                // string.
                bldcFanHomeFragment.handleCommands(txtError, 1657);
                alertDialog.dismiss();
            } else {
                mAlertHelper.showAlert("", "Please select any Time!", requireActivity().getString(R.string.ok), false);
            }
        });
        btnCancel.setOnClickListener(v -> alertDialog.dismiss());
    }

    /**
     * Turns 24-hour input into "h:mm AM/PM" with an unpadded hour. For example, (0,5) gives "12:05
     * AM", (12,0) gives "12:00 PM" and (21,30) gives "9:30 PM".
     */
    private String updateTime(int hours, int mins) {
        String timeSet;
        if (hours > 12) {
            hours -= 12;
            timeSet = "PM";
        } else if (hours == 0) {
            hours += 12;
            timeSet = "AM";
        } else if (hours == 12)
            timeSet = "PM";
        else
            timeSet = "AM";
        String minutes;
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);
        myTime = String.valueOf(hours) + ':' +
                minutes + " " + timeSet;

        return myTime;
    }

    /**
     * Handles only the holiday icon: it opens the date dialog prefilled with the stored range,
     * whatever the current state.
     */
    @Override
    public boolean onLongClick(View v) {
        if (isVisible()) {
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
                // Returning true while throttled consumes the long press, so no click follows it.
                return true;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            switch (v.getId()) {
                case R.id.iv_fan_settings_holidayMode:
                    if (isVisible()) {
                        sPopUp = sConvertedDate;
                        ePopUp = eConvertedDate;
                        chooseDates();
                    }
                    break;
            }
        }
        // Returning false lets the platform deliver a click when the finger lifts. onClick then
        // sees a timestamp set a moment ago and drops that click.
        return false;
    }

    /**
     * Sets the home fragment's flags and stops its handler before leaving for the schedule list.
     * The "BACK" receiver clears TO_SCHEDULE again.
     */
    private void handleScheduleClick() {
        bldcFanHomeFragment.settingsRestart = false;
        BldcFanHomeFragment.TO_SCHEDULE = true;
        bldcFanHomeFragment.removeHandler();
        vibrateDevice();
        moveToSchedule();
    }

    /**
     * In Wi-Fi mode currentTime is stamped and the home fragment's destroyService is stopped if it
     * exists. In BLE mode the handler is removed once more. The schedule list is started with the
     * home fragment's activity as context.
     */
    private void moveToSchedule() {
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            bldcFanHomeFragment.currentTime = Calendar.getInstance().getTime();
            if (bldcFanHomeFragment.destroyService != null)
                requireActivity().stopService(bldcFanHomeFragment.destroyService);
        } else if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
            bldcFanHomeFragment.removeHandler();
        }
        startActivity(new Intent(bldcFanHomeFragment.requireActivity(), ScheduleFanListActivity.class));
    }

    /**
     * Public entry for redrawing from the latest device state. It shows the wait indicator first,
     * and handleSettings hides it.
     */
    public void getSettings() {
        if (isAdded()) {
            showLoadingProgress(getString(R.string.info_wait), false);
            handleSubscriberResponse();
        }

    }

    /**
     * Does nothing while subscriberResponse is null. In Wi-Fi mode any exception from parsing
     * hides the indicator and is printed. In BLE mode currentTime is cleared and exceptions
     * propagate.
     */
    private void handleSubscriberResponse() {
        if (subscriberResponse != null) {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                try {
                    handleSettings();
                } catch (Exception e) {
                    hideDataLoadingProgress();
                    e.printStackTrace();
                }
            } else {
                bldcFanHomeFragment.currentTime = null;
                handleSettings();

            }
        }
    }

    /**
     * Redraws each section from the one response. hideDataLoadingProgress runs even when the
     * fragment is no longer attached.
     */
    private void handleSettings() {
        if (isAdded()) {
            handleSchedulerStatus();
            handleBuzzerStatus();
            // The VG273 value is trimmed before parsing, because handleHolidayMode slices it by
            // fixed positions.
            handleHolidayMode(subscriberResponse.getVG029().getvG273().trim());
            handleSleepStatus();
            handleFanTimerStatus();
        }
        hideDataLoadingProgress();
    }


    /**
     * An empty VG004 shows the scheduler as off. Otherwise the comma-separated entries decide.
     */
    private void handleSchedulerStatus() {
        if (!subscriberResponse.getVG029().getVG004().equals("")) {
            validateScheduler(subscriberResponse.getVG029().getVG004(), subscriberResponse.getVG029().getVG030());
        } else {
            binding.ivFanSettingsScheduler.setImageResource(R.drawable.scheduler_white);
            binding.tvFanSettingsSchedulerStatus.setText(getString(R.string.caps_off));
        }
    }

    /**
     * schedules is reassigned only for non-empty input, and handleSchedulerStatus never calls this
     * method with an empty string.
     */
    private void validateScheduler(String vg004, String seasonalSch) {
        schedulerStatus = false;
        if (!vg004.equals("")) {
            schedules = vg004.split(",");
        }

        for (String tempSchedulerStatus : schedules) {
            // The scheduler shows as on when any entry longer than 12 characters has '1' at index
            // 12. For example, "ABCDEFGHIJKL1" counts, and a 12-character entry never does.
            if (tempSchedulerStatus.length() > 12 && tempSchedulerStatus.charAt(12) == '1') {
                schedulerStatus = true;
                break;
            }
        }

        if (schedulerStatus) {
            binding.ivFanSettingsScheduler.setImageResource(R.drawable.scheduler);
            binding.tvFanSettingsSchedulerStatus.setText(getString(R.string.caps_on));
        } else {
            binding.ivFanSettingsScheduler.setImageResource(R.drawable.scheduler_white);
            binding.tvFanSettingsSchedulerStatus.setText(getString(R.string.caps_off));
        }
    }


    /**
     * Reads VG295 only when it is non-empty. A first character of '1' marks the timer as running,
     * but the display changes only when the value is longer than five characters. Any other first
     * character resets the timer section to off.
     */
    private void handleFanTimerStatus() {
        if (subscriberResponse.getVG029().getVg295() != null && !TextUtils.isEmpty(subscriberResponse.getVG029().getVg295())) {
            if (subscriberResponse.getVG029().getVg295().charAt(0) == '1') {
                if (subscriberResponse.getVG029().getVg295().length() > 5) {
                    binding.ivFanSettingsTimer.setImageResource(R.drawable.ic_timer_selected);
                    binding.tvFanSettingsTimerStatus.setText(getString(R.string.caps_on));
                    isFanTimerClicked = true;
                    // Everything from index 3 on is parsed as seconds. For example, "10005400"
                    // gives 5400 s, which is 1 h and 30 min, shown as "01H 30M". Minutes are not
                    // zero-padded, and non-digits throw NumberFormatException.
                    int timeInSeconds = Integer.parseInt(subscriberResponse.getVG029().getVg295().substring(3));
                    int hours, minutes;
                    hours = timeInSeconds / 3600;
                    minutes = (timeInSeconds / 60) % 60;
                    String setTimer = "";
                    if (hours < 10) {
                        setTimer = "0" + hours + "H " + minutes + "M";
                    } else {
                        setTimer = hours + "H " + minutes + "M";
                    }
                    binding.tvFanSettingsFanTimerInfo.setText(setTimer);
                }

            } else {
                binding.tvFanSettingsFanTimerInfo.setText("");
                binding.ivFanSettingsTimer.setImageResource(R.drawable.ic_timer_unselected);
                binding.tvFanSettingsTimerStatus.setText(getString(R.string.caps_off));
                isFanTimerClicked = false;
            }
        }
    }

    /**
     * Stores the state character and the date range first, then picks the icon and text from the
     * start date compared with today.
     */
    private void handleHolidayMode(String getVG273) {

        // Any non-empty value, not only one starting with '1', is sliced by
        // saveStartTimeAndEndTime, so it needs at least 28 characters or substring throws.
        if (!Objects.equals(getVG273, "")) {
            holidayModeStatus = getVG273.charAt(0);
            saveStartTimeAndEndTime(getVG273);
        }

        // When the value starts with '1', a start date that equals today or that isLesserDate
        // places before today shows "on". When isGreaterDate(currentDate, sConvertedDate) holds,
        // it shows "off" but still lists the dates.
        if (!getVG273.isEmpty() && getVG273.charAt(0) == '1') {
            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);
            if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                binding.ivFanSettingsHolidayMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_holiday_selected));
                binding.tvFanSettingsHolidayModeStatus.setText(requireActivity().getString(R.string.caps_on));
                String holidayDatesText = requireActivity().getString(R.string.start_date_colon) + " " + sConvertedDate + "\n" + getActivity().getString(R.string.end_date_colon) + " " + eConvertedDate;
                binding.tvFanSettingsHolidayModeDate.setText(holidayDatesText);
            } else if (DateConversion.isLesserDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                binding.ivFanSettingsHolidayMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_holiday_selected));
                binding.tvFanSettingsHolidayModeStatus.setText(requireActivity().getString(R.string.caps_on));
                String holidayDatesText = requireActivity().getString(R.string.start_date_colon) + " " + sConvertedDate + "\n" + getActivity().getString(R.string.end_date_colon) + " " + eConvertedDate;
                binding.tvFanSettingsHolidayModeDate.setText(holidayDatesText);
            } else if (DateConversion.isGreaterDate(currentDate, sConvertedDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                binding.ivFanSettingsHolidayMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_holiday_unselected));
                binding.tvFanSettingsHolidayModeStatus.setText(requireActivity().getString(R.string.caps_off));
                String holidayDatesText = requireActivity().getString(R.string.start_date_colon) + " " + sConvertedDate + "\n" + getActivity().getString(R.string.end_date_colon) + " " + eConvertedDate;
                binding.tvFanSettingsHolidayModeDate.setText(holidayDatesText);
            }
        } else {
            binding.tvFanSettingsHolidayModeStatus.setText(requireActivity().getString(R.string.caps_off));
            binding.tvFanSettingsHolidayModeDate.setText("");
            binding.ivFanSettingsHolidayMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_holiday_unselected));
        }
    }

    /**
     * Reads two 14-digit stamps after the flag character: indices 1–14 are the start and 15 to the
     * end are the end. Each is split as 4+2+2 digits, then 2+2+2, with '/', ' ' and ':' inserted.
     * For example, "1" + "20240105000000" + … gives "2024/01/05 00:00:00".
     */
    private void saveStartTimeAndEndTime(String getvG273) {
        sTime = getvG273.substring(1, 5).concat("/").concat(getvG273.substring(5, 7) + "/")
                .concat(getvG273.substring(7, 9) + " ").concat(getvG273.substring(9, 11) + ":")
                .concat(getvG273.substring(11, 13) + ":").concat(getvG273.substring(13, 15));
        eTime = getvG273.substring(15, 19).concat("/").concat(getvG273.substring(19, 21) + "/")
                .concat(getvG273.substring(21, 23) + " ").concat(getvG273.substring(23, 25) + ":")
                .concat(getvG273.substring(25, 27) + ":").concat(getvG273.substring(27));
        // Both stamps are parsed with FORMAT_DATE_24 and reformatted to FORMAT_HOLIDAY_NEW, the
        // format that the date dialog and the comparisons use.
        sConvertedDate = DateConversion.getConvertedTime(sTime, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_HOLIDAY_NEW);
        eConvertedDate = DateConversion.getConvertedTime(eTime, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_HOLIDAY_NEW);
    }

    /**
     * A first character of '1' means the buzzer is off (status 1), and any other character means
     * on (status 0), the inverse of what turnOnBuzzer sends.
     */
    private void handleBuzzerStatus() {
        if (subscriberResponse.getVG029().getVg034() != null && !TextUtils.isEmpty(subscriberResponse.getVG029().getVg034())) {
            if (subscriberResponse.getVG029().getVg034().charAt(0) == '1') {
                buzzerStatus = 1;
                binding.ivFanSettingsBuzzer.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_buzzer_unselected));
                binding.tvFanSettingsBuzzerStatus.setText(getString(R.string.caps_off));
            } else {
                buzzerStatus = 0;
                binding.ivFanSettingsBuzzer.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_buzzer_selected));
                binding.tvFanSettingsBuzzerStatus.setText(getString(R.string.caps_on));
            }
        }
    }

    /**
     * A value starting with '1' shows the alarm only when it is exactly five characters, "1HHMM".
     * Any other first character clears the alarm. For example, "12130" gives "9:30 PM".
     */
    private void handleSleepStatus() {
        if (subscriberResponse.getVG029().getVg290() != null && !TextUtils.isEmpty(subscriberResponse.getVG029().getVg290())) {
            if (subscriberResponse.getVG029().getVg290().charAt(0) == '1') {
                if (subscriberResponse.getVG029().getVg290().length() == 5) {
                    isSleepReminderClicked = true;
                    binding.ivFanSettingsSleep.setImageResource(R.drawable.ic_sleep_selected);
                    binding.tvFanSettingsSleepStatus.setText(getString(R.string.caps_on));
                    String hours = subscriberResponse.getVG029().getVg290().substring(1, 3);
                    String minutes = subscriberResponse.getVG029().getVg290().substring(3);
                    Log.d("SleepTime", hours + "  " + minutes);
                    myTime = updateTime(Integer.parseInt(hours), Integer.parseInt(minutes));
                    binding.tvFanSettingsSleeperInfo.setText(myTime);
                }
            } else {
                isSleepReminderClicked = false;
                binding.ivFanSettingsSleep.setImageResource(R.drawable.ic_sleep_unselected);
                binding.tvFanSettingsSleepStatus.setText(getString(R.string.caps_off));
                binding.tvFanSettingsSleeperInfo.setText("");
            }
        }
    }

    /**
     * Unregisters in step with onCreateView's registration, so a rebuilt view does not register
     * the receiver twice.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterReceivers();
    }

    private void unregisterReceivers() {
        requireActivity().unregisterReceiver(onBackReceiver);
    }

    /**
     * Listens for the plain action "BACK" on the hosting activity.
     */
    private void registerReceivers() {
        requireActivity().registerReceiver(onBackReceiver, new IntentFilter("BACK"));
    }

    /**
     * Dismisses whichever dialogs are still showing, because a dialog left open when its window
     * goes away leaks that window.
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

    /**
     * In BLE mode the handler is stopped, the scheduling flag is cleared, and a "read:VG292"
     * request with code 1638 is posted 90 ms later on the main looper. In Wi-Fi mode the home
     * fragment's internet-mode setup runs instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
            bldcFanHomeFragment.removeHandler();
            BldcFanHomeFragment.TO_SCHEDULE = false;
            new Handler().postDelayed(() -> {
                bldcFanHomeFragment.sendCommandToDevice(1638, "read:VG292".getBytes());
            }, 90);
        } else if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            bldcFanHomeFragment.onUserSelectInternetMode();
        }
    }

    /**
     * The match is case-sensitive, so only a model name containing "INSIGHT" in capitals hides the
     * alarm and buzzer sections.
     */
    private Boolean isInsightFan() {
        return bldcFanHomeFragment.modelName.contains("INSIGHT");
    }
}
