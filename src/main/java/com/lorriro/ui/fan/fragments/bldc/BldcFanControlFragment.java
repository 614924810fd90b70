/*
 * Drives the control screen of a fan. It has a power button, a speed knob with a reverse-flow knob
 * over it, and five mode buttons (boost, breeze, sleep, eco, mop). It also has an LED or buzzer
 * toggle and several info dialogs. Taps and knob scrolls become text commands such as "VG291:..."
 * or "VG286:...", and these go through the home fragment either over MQTT or as a device write
 * with a numeric id, chosen by PumpPref's Wi-Fi flag. Incoming state reaches
 * handleSubscriberResponse, which reads subscriberResponse.getVG029() and repaints the power
 * button, the mode buttons, the knobs and the LED or buzzer icon. The mode flags are shared by the
 * tap handlers and the response handlers, and together with the power state they decide whether
 * the speed knob is usable.
 */
package com.lorriro.ui.fan.fragments.bldc;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lorriro.R;
import com.lorriro.databinding.FragmentBldcFanControlBinding;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.view.Knob3;
import com.lorriro.view.TextView;

import java.util.Calendar;

/**
 * Acts as the click listener for every button wired in initListeners and as the Knob3 callback
 * target (onState, endOfScroll, onDisableClick) for the main speed knob.
 */
public class BldcFanControlFragment extends BaseFragment implements View.OnClickListener, Knob3.OnStateChanged {
    /**
     * Assigned in onCreateView; every view access below goes through it, so no method touching
     * views may run before inflation.
     */
    private FragmentBldcFanControlBinding binding;
    /**
     * Reassigned each time popUpDialog opens, so it points at the list in the most recent speed
     * picker.
     */
    RecyclerView rvList;
    /**
     * Reassigned each time sleepPopUpDialog opens, pointing at that dialog's list.
     */
    RecyclerView rvSleepList;
    private TableRow mWiFiMacIdRow;
    /**
     * Inflated once by initInfo and reused as the content of every info dialog opened from the
     * info button.
     */
    private LinearLayout mFanInfo;
    /**
     * Rows of the info dialog, looked up in initInfo and written by setData.
     */
    private TextView mConnectedTo, mModel, mSerialNumber, mMacId, mFirmwareVersion, mSSID, mWiFiMacId, mWiFiFirmwareVersion;
    /**
     * Holds the most recent power or reverse-flow confirmation so onDestroy can dismiss it if
     * still on screen.
     */
    public AlertDialog alertDialog;
    /**
     * Built lazily on the first info tap and kept, so later taps reshow the same dialog.
     */
    private AlertDialog mInfoDialog;
    /**
     * Kept so showInstantToast can cancel the previous toast before showing a new one.
     */
    private Toast mInstantToast;

    /**
     * Elapsed-realtime milliseconds of the last tap that onClick accepted; used for the one-second
     * debounce.
     */
    private long mLastClickTime = 0;
    private TableRow wifiFirmware;
    /**
     * Mode flags. Boost, eco and mop are on/off. The enable paths set at most one flag at a time
     * because disablePreviousMode or loadFanMode clears the others first.
     */
    private boolean isBoostButtonClicked = false;
    /**
     * Breeze level: 0 is off, 1 to 3 are the breeze levels shown on the button; checkBreezeMode
     * cycles it.
     */
    private int isBreezeButtonClicked = 0;
    /**
     * Sleep state: 0 is off, 1 is on, for both standard and custom sleep.
     */
    private int isSleepButtonClicked = 0;
    private boolean isEcoButtonClicked = false;
    private boolean isMopButtonClicked = false;
    /**
     * Picker results. selectedValue is "1" to "3" from the speed list; selectedSleepMode is the
     * standard or custom label. Both start empty and are never cleared, so a value survives into
     * the next opening of its dialog.
     */
    String selectedValue = "", selectedSleepMode = "";
    /**
     * Fan speed as sent to or read from the device, equal to the knob progress plus 11, so knob
     * range 0..88 maps to 11..99.
     */
    int knobValue = 11;
    /**
     * 0 when the buzzer is shown enabled, 1 when shown disabled; turnOnBuzzer flips it and
     * handleBuzzerStatus syncs it from the device.
     */
    private int buzzerStatus = 0;
    /**
     * currentDate and sConvertedDate are filled by handleHolidayMode and compared in
     * activeHolidayMode. currentFanMode holds the string-resource label of the last mode touched,
     * and disablePreviousMode matches it to pick a button to clear.
     */
    private String currentDate, sConvertedDate, currentFanMode;
    private AlertDialog alertInfoDialog, shutDialog;
    /**
     * Carries the model name, the device identity and the send methods; set by newInstance or
     * recovered in onCreate.
     */
    private BldcFanHomeFragment bldcFanHomeFragment;
    /**
     * Created in initData and reused by the speed and sleep picker dialogs, so their selection
     * callbacks write straight into selectedValue and selectedSleepMode.
     */
    ValuePickerAdapter fanSpeedAdapter, valuePickerAdapter;

    /**
     * The cast throws ClassCastException unless the given fragment is a BldcFanHomeFragment. The
     * bundle becomes the arguments, and loadProductImage reads its "product_image" entry.
     */
    public static BldcFanControlFragment newInstance(Fragment fragment, Bundle bundle) {
        BldcFanControlFragment bldcFanControlFragment = new BldcFanControlFragment();
        bldcFanControlFragment.bldcFanHomeFragment = (BldcFanHomeFragment) fragment;
        bldcFanControlFragment.setArguments(bundle);
        return bldcFanControlFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the system recreates this fragment, the home fragment is taken from the parent.
        if (bldcFanHomeFragment == null && getParentFragment() instanceof BldcFanHomeFragment) {
            bldcFanHomeFragment = (BldcFanHomeFragment) getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates first because initData, initHelpers and initComponents all reach views or the
        // home fragment through fields set here. initComponents calls isInsightFan, so
        // bldcFanHomeFragment must already be set.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_bldc_fan_control, container, false);
        initData();
        initHelpers();
        initComponents();
        return binding.getRoot();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached only once the view exists, so no tap or knob callback can arrive
        // before the binding is ready.
        initListeners();
        // Placeholder icon until the first response: LED-off art for Insight models, buzzer-off
        // art for the others. handleLightStatus or handleBuzzerStatus later repaints it.
        int defaultBuzzerLedResourceId = isInsightFan() ? R.drawable.ic_bldc_led_off : R.drawable.ic_bldc_buzzer_off;
        binding.btnFanLedBuzzerControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), defaultBuzzerLedResourceId));
    }

    private void initListeners() {
        binding.btnFanControlPower.setOnClickListener(this);
        binding.knobView.setOnStateChanged(this);
        binding.btnFanBoostControl.setOnClickListener(this);
        binding.btnFanBreezeControl.setOnClickListener(this);
        binding.btnFanSleepControl.setOnClickListener(this);
        binding.btnFanEcoControl.setOnClickListener(this);
        binding.btnFanMopControl.setOnClickListener(this);
        binding.tvUserManual.setOnClickListener(this);
        binding.fanCenterReverseKnob.setOnClickListener(this);
        binding.info.setOnClickListener(this);
        binding.tvFanControlModes.setOnClickListener(this);
        binding.btnFanLedBuzzerControl.setOnClickListener(this);
    }

    private void initData() {
        // Three speed labels for the reverse-flow picker; tapping one stores its label, which
        // popUpDialog maps to a VG293 value.
        String[] data = new String[]{"1", "2", "3"};
        fanSpeedAdapter = new ValuePickerAdapter(data, selectedValue -> this.selectedValue = selectedValue, "", requireActivity(), 0);
        // The sleep picker offers the two labels; sleepPopUpDialog compares the chosen one against
        // custom_mode to decide which flow to run.
        String[] fanModeData = new String[]{getString(R.string.standard_mode), getString(R.string.custom_mode)};
        valuePickerAdapter = new ValuePickerAdapter(fanModeData, selectedSleepMode -> this.selectedSleepMode = selectedSleepMode, "", requireActivity(), 0);
    }

    private void initComponents() {
        // initInfo must precede any setData call because setData writes to the text views it looks
        // up.
        initInfo();
        loadProductImage();
        checkAndUpdateUiForSlimFanKnob();
        checkAndUpdateUiForFanSlimIotReverseKnob();

    }

    private void loadProductImage() {
        // Returns null and throws if the arguments lack the bundle. An empty or missing URL skips
        // Glide, so the layout's own image stays. A failed load falls back to the same placeholder
        // drawable.
        String productImageUrl = getArguments().getString("product_image");
        if (!TextUtils.isEmpty(productImageUrl)) {
            Glide.with(this)
                    .load(productImageUrl)
                    .placeholder(R.drawable.fan_dummy)
                    .error(R.drawable.fan_dummy)
                    .fitCenter()
                    .into(binding.ivFanIcon);
        }
    }

    @Override
    public void onClick(View view) {
        // A tap within 1000 ms of the last accepted tap is dropped, whichever button it hits. The
        // timestamp moves only on accepted taps: taps at 5000, 5600 and 6100 ms accept the first,
        // drop the second, and accept the third, since 6100 - 5000 = 1100.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
        mLastClickTime = SystemClock.elapsedRealtime();

        int viewId = view.getId();
        // The first character of VG094 is the power state here: '1' leads to the power-off
        // confirmation, anything else to the power-on one. Nothing happens while VG094 is null,
        // which is true of most buttons below.
        if (viewId == R.id.btn_fan_control_power) {
            if (subscriberResponse.getVG029().getVG094() != null) {
                // Holiday mode active today blocks every control except the manual, info and
                // modes-info buttons and shows the holiday alert instead.
                if (activeHolidayMode()) {
                    activeHolidayAlert();
                } else {
                    if (subscriberResponse.getVG029().getVG094().charAt(0) == '1') {
                        showConfirmation(1);
                    } else {
                        showConfirmation(0);
                    }
                }
            }
        } else if (viewId == R.id.tvUserManual) {
            // Opens the manual in whatever app handles the link; the resolve check avoids
            // ActivityNotFoundException when none does.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.example/manuals/fan_user_manual.pdf"));
            // Verify that the intent will resolve to an activity
            if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                // Handle case where no application can open the PDF
                Toast.makeText(requireActivity(), "No application found to open this PDF.", Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.btn_fan_boost_control) {
            if (subscriberResponse.getVG029().getVG094() != null) {
                if (activeHolidayMode()) {
                    activeHolidayAlert();
                } else {
                    // Either branch ends in checkBoostMode. When another mode is flagged, that
                    // mode's button and flag are first reset by disablePreviousMode, using the
                    // label in currentFanMode. checkBoostMode's off branch does not re-enable the
                    // knob; handleFanModeStatus does so when a later response reports mode family
                    // '1'.
                    if (!isMopButtonClicked && !isEcoButtonClicked && isSleepButtonClicked == 0 && isBreezeButtonClicked == 0) {
                        knobViewDisable();
                        checkBoostMode();
                    } else {
                        disablePreviousMode(currentFanMode);
                        knobViewDisable();
                        checkBoostMode();

                    }
                }
            }
        } else if (viewId == R.id.btn_fan_breeze_control) {
            if (subscriberResponse.getVG029().getVG094() != null) {
                if (activeHolidayMode()) {
                    activeHolidayAlert();
                } else {
                    // Same pattern for breeze. Breeze cycles through levels, so a tap with breeze
                    // already on moves it to the next level rather than switching it off.
                    if (!isMopButtonClicked && !isEcoButtonClicked && isSleepButtonClicked == 0 && !isBoostButtonClicked) {
                        knobViewDisable();
                        checkBreezeMode();
                    } else {
                        disablePreviousMode(currentFanMode);
                        knobViewDisable();
                        checkBreezeMode();
                    }
                }
            }
        } else if (viewId == R.id.btn_fan_sleep_control) {
            if (subscriberResponse.getVG029().getVG094() != null) {
                if (activeHolidayMode()) {
                    activeHolidayAlert();
                } else {
                    // Both branches call checkSleepMode, so other active modes do not matter at
                    // this point. The previous mode is cleared only inside the sleep dialogs once
                    // the user confirms a choice, and cancelling leaves it as it was.
                    if (!isMopButtonClicked && !isEcoButtonClicked && isBreezeButtonClicked == 0 && !isBoostButtonClicked) {
                        checkSleepMode();
                    } else {
                        checkSleepMode();
                    }
                }
            }
        } else if (viewId == R.id.btn_fan_eco_control) {
            if (subscriberResponse.getVG029().getVG094() != null) {
                if (activeHolidayMode()) {
                    activeHolidayAlert();
                } else {
                    // Same pattern for eco: clear any other mode, dim the knob, then toggle eco.
                    if (!isMopButtonClicked && !isBoostButtonClicked && isSleepButtonClicked == 0 && isBreezeButtonClicked == 0) {
                        knobViewDisable();
                        checkEcoMode();
                    } else {
                        disablePreviousMode(currentFanMode);
                        knobViewDisable();
                        checkEcoMode();
                    }
                }
            }
        } else if (viewId == R.id.btn_fan_mop_control) {
            if (subscriberResponse.getVG029().getVG094() != null) {
                if (activeHolidayMode()) {
                    activeHolidayAlert();
                } else {
                    // Same pattern for mop: clear any other mode, dim the knob, then toggle mop.
                    if (!isBoostButtonClicked && !isEcoButtonClicked && isSleepButtonClicked == 0 && isBreezeButtonClicked == 0) {
                        knobViewDisable();
                        checkMopMode();
                    } else {
                        disablePreviousMode(currentFanMode);
                        knobViewDisable();
                        checkMopMode();

                    }
                }
            }
        } else if (viewId == R.id.fan_center_reverse_knob) {
            if (subscriberResponse.getVG029().getVG094() != null) {
                if (activeHolidayMode()) {
                    activeHolidayAlert();
                } else {
                    // A vg293 starting with '1' means the reverse knob is showing (see
                    // handleFanModeStatus), so the dialog offers to turn reverse flow off;
                    // otherwise it offers to turn it on. A null vg293 does nothing.
                    if (subscriberResponse.getVG029().getvg293() != null) {
                        if (subscriberResponse.getVG029().getvg293().charAt(0) == '1') {
                            showKnobConfirmation(1);
                        } else {
                            showKnobConfirmation(0);
                        }
                    }
                }
            }
        } else if (viewId == R.id.info) {
            // setData refreshes the rows before showing. It returns early when the fragment is not
            // added or not visible, and the dialog then shows whatever text it held before.
            setData();
            // Info dialog
            if (mInfoDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity()).setView(mFanInfo);
                // The lambda reads the mInfoDialog field when clicked, by which time create has
                // assigned it, so the handler can dismiss the dialog built on the next line.
                mFanInfo.findViewById(R.id.gotIt).setOnClickListener(view1 -> mInfoDialog.dismiss());
                mInfoDialog = builder.create();
            }
            if (!mInfoDialog.isShowing()) {
                mInfoDialog.show();
            }
        } else if (viewId == R.id.tv_fan_control_modes) {
            showModesInfo();
        } else if (viewId == R.id.btn_fan_led_buzzer_control) {
            // Insight models use this button for the LED; all other models use it for the buzzer.
            if (isInsightFan()) {
                if (activeHolidayMode()) {
                    activeHolidayAlert();
                } else {
                    // The second character of VG094 is the LED state, so at least two characters
                    // are required before toggling.
                    if (subscriberResponse.getVG029().getVG094() != null && subscriberResponse.getVG029().getVG094().length() >= 2) {
                        // Shows the opposite of the current LED state at once, since the command
                        // below flips it: '0' becomes LED-on art. handleLightStatus repaints from
                        // the device on the next response.
                        int buzzerLedResourceId = subscriberResponse.getVG029().getVG094().charAt(1) == '0' ? R.drawable.ic_bldc_led_on : R.drawable.ic_bldc_led_off;
                        binding.btnFanLedBuzzerControl.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), buzzerLedResourceId));
                        executeCommand("VG094:");
                    }
                }
            } else {
                turnOnBuzzer();
            }
        }
    }

    /**
     * Flips the buzzer after a confirmation. At status 0 the dialog asks to disable, sends VG034:1
     * and sets status 1 with buzzer-off art. At status 1 it sends VG034:0 and goes back to 0. The
     * isAdded checks skip the work if the fragment was detached while the dialog was open.
     */
    private void turnOnBuzzer() {
        vibrateTheDevice();
        if (buzzerStatus == 0) {
            mAlertHelper.showAlert(null, getString(R.string.confirm_disable_buzzer), getString(R.string.ok), getString(R.string.cancel), (dialog, which) -> {
                if (isAdded()) {
                    // Stamps the home fragment's currentTime before the command goes out, as the
                    // VG094 MQTT path in executeCommand also does.
                    bldcFanHomeFragment.currentTime = Calendar.getInstance().getTime();
                    bldcFanHomeFragment.handleCommands("VG034:1", 1658);
                    binding.btnFanLedBuzzerControl.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_bldc_buzzer_off));
                    buzzerStatus = 1;
                }
            }, (dialog, which) -> dialog.dismiss(), false);
        } else if (buzzerStatus == 1) {
            mAlertHelper.showAlert(null, getString(R.string.confirm_enable_buzzer), getString(R.string.ok), getString(R.string.cancel), (dialog, which) -> {
                if (isAdded()) {
                    bldcFanHomeFragment.currentTime = Calendar.getInstance().getTime();
                    bldcFanHomeFragment.handleCommands("VG034:0", 1658);
                    binding.btnFanLedBuzzerControl.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_bldc_buzzer_on));
                    buzzerStatus = 0;
                }
            }, (dialog, which) -> dialog.dismiss(), false);
        }
    }

    /**
     * Mirrors VG034 from the device: first character '1' means buzzer disabled (status 1, off
     * art), anything else enabled. Null or empty leaves both the status and the icon unchanged.
     */
    private void handleBuzzerStatus() {
        if (subscriberResponse.getVG029().getVg034() == null || TextUtils.isEmpty(subscriberResponse.getVG029().getVg034())) {
            return;
        }
        if (subscriberResponse.getVG029().getVg034().charAt(0) == '1') {
            buzzerStatus = 1;
            binding.btnFanLedBuzzerControl.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_bldc_buzzer_off));
        } else {
            buzzerStatus = 0;
            binding.btnFanLedBuzzerControl.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_bldc_buzzer_on));
        }
    }

    /**
     * True only when vG273 starts with '1' and the start date cut out of it equals today's date,
     * both in FORMAT_DATE. Any missing response, VG029 or empty vG273 gives false without
     * consulting the dates.
     */
    private boolean activeHolidayMode() {
        if (subscriberResponse == null || subscriberResponse.getVG029() == null || TextUtils.isEmpty(subscriberResponse.getVG029().getvG273()) || subscriberResponse.getVG029().getvG273().charAt(0) != '1') {
            return false;
        }
        return DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_DATE);
    }

    /**
     * Shown in place of sending a command whenever activeHolidayMode is true.
     */
    private void activeHolidayAlert() {
        mAlertHelper.showAlert(null, requireActivity().getString(R.string.holiday_fill_tank), requireActivity().getString(R.string.ok), false);
    }

    /**
     * Resets only the button and flag of the mode named by currentFanMode; no command is sent,
     * since the command for the new mode follows. Null or an unmatched label leaves everything as
     * is.
     */
    private void disablePreviousMode(String currentFanMode) {
        if (currentFanMode != null) {
            if (currentFanMode.equals(getString(R.string.text_boost))) {
                disableFanMode(binding.btnFanBoostControl, 0);
            } else if (currentFanMode.equals(getString(R.string.breeze_1)) || currentFanMode.equals(getString(R.string.breeze_2)) || currentFanMode.equals(getString(R.string.breeze_3))) {
                disableFanMode(binding.btnFanBreezeControl, 1);
            } else if (currentFanMode.equals(getString(R.string.text_sleep_standard)) || currentFanMode.equals(getString(R.string.text_sleep_custom))) {
                disableFanMode(binding.btnFanSleepControl, 2);
            } else if (currentFanMode.equals(getString(R.string.text_eco))) {
                disableFanMode(binding.btnFanEcoControl, 3);
            } else if (currentFanMode.equals(getString(R.string.text_mop))) {
                disableFanMode(binding.btnFanMopControl, 4);
            }
        }
    }

    /**
     * Builds a fresh dialog on each call with one HTML-formatted description per mode and for
     * reverse flow. Only the latest one is kept in alertInfoDialog for onDestroy to dismiss.
     */
    private void showModesInfo() {
        View modeInfoView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fan_mode_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(modeInfoView);
        builder.setPositiveButton(requireActivity().getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        TextView textViewBoostModeInfo = modeInfoView.findViewById(R.id.boost_info);
        TextView textViewBreezeModeInfo = modeInfoView.findViewById(R.id.breeze_info);
        TextView textViewSleepModeInfo = modeInfoView.findViewById(R.id.sleep_info);
        TextView textViewCustomSleepModeInfo = modeInfoView.findViewById(R.id.sleep_custom_info);
        TextView textViewEcoModeInfo = modeInfoView.findViewById(R.id.eco_info);
        TextView textViewMopModeInfo = modeInfoView.findViewById(R.id.mop_info);
        TextView textViewReverseInfo = modeInfoView.findViewById(R.id.reverse_info);

        textViewBoostModeInfo.setText(Html.fromHtml(requireActivity().getString(R.string.modes_info_boost_mode)));
        textViewBreezeModeInfo.setText(Html.fromHtml(requireActivity().getString(R.string.modes_info_breeze_mode)));
        textViewSleepModeInfo.setText(Html.fromHtml(requireActivity().getString(R.string.modes_info_sleep_mode)));
        textViewCustomSleepModeInfo.setText(Html.fromHtml(requireActivity().getString(R.string.modes_info_sleep_custom_mode)));
        textViewEcoModeInfo.setText(Html.fromHtml(requireActivity().getString(R.string.modes_info_eco_mode)));
        textViewMopModeInfo.setText(Html.fromHtml(requireActivity().getString(R.string.modes_info_mop_mode)));
        textViewReverseInfo.setText(Html.fromHtml(requireActivity().getString(R.string.modes_info_reverse_mode)));
        alertInfoDialog = builder.create();
        alertInfoDialog.show();
    }

    /**
     * Dims the speed knob, its labels and the reverse knob and blocks input on them; visibility is
     * left untouched.
     */
    private void knobViewDisable() {
        binding.knobView.setEnabled(false);
        binding.knobViewReverse.setEnabled(false);
        binding.knobViewReverse.setAlpha(0.4f);
        binding.fanCenterReverseKnob.setEnabled(false);
        binding.fanCenterReverseKnob.setAlpha(0.5f);
        binding.knobView.setAlpha(0.4f);
        binding.tvMin.setAlpha(0.4f);
        binding.tvMax.setAlpha(0.4f);
        binding.tvSpeed.setAlpha(0.4f);
    }

    /**
     * Restores the knob only when no breeze, sleep, eco or mop mode is flagged and the fan is on.
     * Boost is not checked here. In any other case the method does nothing, so an earlier dimmed
     * state remains. The reverse knob is made opaque but stays disabled.
     */
    private void knobViewEnable() {
        if (!isMopButtonClicked && !isEcoButtonClicked && isSleepButtonClicked == 0 && isBreezeButtonClicked == 0 && isFanOn()) {
            binding.knobView.setEnabled(true);
            binding.knobViewReverse.setEnabled(false);
            binding.knobViewReverse.setAlpha(1.0f);
            binding.fanCenterReverseKnob.setEnabled(true);
            binding.fanCenterReverseKnob.setAlpha(1.0f);
            binding.knobView.setAlpha(1.0f);
            binding.tvMin.setAlpha(1.0f);
            binding.tvMax.setAlpha(1.0f);
            binding.tvSpeed.setAlpha(1.0f);
        }
    }

    /**
     * reverseFlow is the current state. At 1, Yes restores the main knob and sends VG293:00 with
     * id 1654. At 0, Yes opens the speed picker instead, and the command goes out only when a
     * speed is chosen there.
     */
    private void showKnobConfirmation(int reverseFlow) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setCancelable(false);
        if (reverseFlow == 1) {
            builder.setMessage(getString(R.string.confirm_disable_reverse_flow));
        } else {
            builder.setMessage(getString(R.string.confirm_enable_reverse_flow));
        }
        builder.setPositiveButton(getText(R.string.yes), (dialog, which1) -> {
            if (reverseFlow == 1) {
                knobViewVisibilityEnable();
                executeFanModeCommand("VG293:", "00", 1654);
            } else {
                handleFanKnobCenterClick();
            }
            // Blocks the reverse button for 600 ms after Yes, on top of the one-second tap
            // debounce.
            disableView(binding.fanCenterReverseKnob, 600);

        }).setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        alertDialog = builder.create();
        alertDialog.show();
        // Button colours are set after show because AlertDialog.getButton returns null until the
        // dialog has been shown.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * Leaves reverse-flow display: hides the reverse knob and switches the center button to its
     * off art. The main knob is shown and enabled under the same conditions as knobViewEnable, or
     * dimmed and disabled otherwise.
     */
    private void knobViewVisibilityEnable() {
        if (!isMopButtonClicked && !isEcoButtonClicked && isSleepButtonClicked == 0 && isBreezeButtonClicked == 0 && isFanOn()) {
            binding.knobView.setAlpha(1.0f);
            binding.knobView.setEnabled(true);
        } else {
            binding.knobView.setAlpha(0.4f);
            binding.knobView.setEnabled(false);
        }
        binding.knobViewReverse.setVisibility(View.GONE);
        binding.knobViewReverse.setEnabled(false);
        binding.fanCenterReverseKnob.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_reverse_off_btn));
    }

    private Boolean isInsightFan() {
        // Case-sensitive substring test on the home fragment's model name, so any model name
        // containing "INSIGHT" counts.
        return bldcFanHomeFragment.modelName.contains("INSIGHT");
    }

    /**
     * Insight models use the slim fan art on the main knob from the start; others keep the
     * layout's default art.
     */
    private void checkAndUpdateUiForSlimFanKnob() {
        if (Boolean.TRUE.equals(isInsightFan())) {
            binding.knobView.setKnobDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.slim_fan_0, null));
        }
    }

    /**
     * Same art swap for the reverse knob, so both knobs look alike on Insight models.
     */
    private void checkAndUpdateUiForFanSlimIotReverseKnob() {
        if (Boolean.TRUE.equals(isInsightFan())) {
            binding.knobViewReverse.setKnobDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.slim_fan_0, null));
        }
    }

    /**
     * Enters reverse-flow display. The main knob is made fully transparent rather than gone, so it
     * keeps its space while the reverse knob is shown over it. Both knobs refuse input.
     */
    private void knobViewVisibilityDisable() {
        binding.knobViewReverse.setVisibility(View.VISIBLE);
        binding.fanCenterReverseKnob.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_reverse_on_btn));
        binding.knobView.setAlpha(0.0f);
        binding.knobView.setEnabled(false);
        binding.knobViewReverse.setEnabled(false);
    }

    /**
     * Fills the info dialog from the home fragment and VG029. A non-empty field replaces the row
     * text, and an empty one leaves the previous text in place.
     */
    public void setData() {
        if (!isAdded() || !isVisible()) {
            return;
        }
        mConnectedTo.setText(bldcFanHomeFragment.name);
        mModel.setText(bldcFanHomeFragment.modelName);
        mSerialNumber.setText(bldcFanHomeFragment.sn);
        // The MAC shown is VG132 read as hexadecimal plus 2, and VG132 must be exactly 12
        // characters. For example "A0B1C2D3E4FE" plus 2 gives "a0b1c2d3e500": Long.toHexString
        // writes lowercase and drops leading zeros before getConverted formats it.
        if (!subscriberResponse.getVG029().getVG132().equals("") && subscriberResponse.getVG029().getVG132().length() == 12) {
            long macID = Long.parseLong(subscriberResponse.getVG029().getVG132(), 16) + 2;
            String mac = Long.toHexString(macID);
            mac = getConverted(mac);
            mMacId.setText(mac);
        }
        if (!subscriberResponse.getVG029().getVG136().equals("")) {
            mSSID.setText(subscriberResponse.getVG029().getVG136());
        }
        if (!subscriberResponse.getVG029().getVg010().equals("")) {
            mFirmwareVersion.setText(subscriberResponse.getVG029().getVg010());
        }
        // In Wi-Fi mode the Wi-Fi MAC row shows the raw VG132 without the +2 offset; in other
        // modes the row is hidden.
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            mWiFiMacIdRow.setVisibility(View.VISIBLE);
            mWiFiMacId.setText(subscriberResponse.getVG029().getVG132());
        } else {
            mWiFiMacIdRow.setVisibility(View.GONE);
        }
        if (!subscriberResponse.getVG029().getVG012().equals("")) {
            mWiFiFirmwareVersion.setText(subscriberResponse.getVG029().getVG012());
        }
    }

    /**
     * Turning reverse flow on starts with choosing the speed it should run at.
     */
    private void handleFanKnobCenterClick() {
        popUpDialog(requireActivity().getString(R.string.select_speed));
    }

    /**
     * Inflated with a null parent because the view later becomes dialog content rather than part
     * of this fragment's layout. The Wi-Fi firmware row is made visible here regardless of mode.
     */
    private void initInfo() {
        mFanInfo = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_bldc_fan_info, null);
        mConnectedTo = mFanInfo.findViewById(R.id.connected_to);
        ((TextView) mFanInfo.findViewById(R.id.tvVersion)).setText(getString(R.string.fan_ver));
        mModel = mFanInfo.findViewById(R.id.model);
        mSerialNumber = mFanInfo.findViewById(R.id.serialNumber);
        mMacId = mFanInfo.findViewById(R.id.mac_id);
        mFirmwareVersion = mFanInfo.findViewById(R.id.inverter_firmware);
        mWiFiFirmwareVersion = mFanInfo.findViewById(R.id.wifi_firmware);
        mWiFiMacIdRow = mFanInfo.findViewById(R.id.wifiMacId);
        mWiFiMacId = mFanInfo.findViewById(R.id.wifi_mac_id);
        mSSID = mFanInfo.findViewById(R.id.ssid_name);
        wifiFirmware = mFanInfo.findViewById(R.id.wifiFirmware);
        wifiFirmware.setVisibility(View.VISIBLE);
    }

    /**
     * Speed picker for reverse flow. It shares fanSpeedAdapter, so selectedValue may still hold
     * the choice from a previous opening. The dialog is not cancelable, so it closes only through
     * its own OK or Cancel.
     */
    private void popUpDialog(String title) {
        AlertDialog.Builder builder;
        View layoutView = getLayoutInflater().inflate(R.layout.day_picker_layout, null);
        TextView mSelectTimeTextView = layoutView.findViewById(R.id.tv_select_time);
        rvList = layoutView.findViewById(R.id.rvList);
        TextView mButtonOK = layoutView.findViewById(R.id.btn_ok);
        TextView mButtonCancel = layoutView.findViewById(R.id.btn_cancel);
        rvList.setLayoutManager(new LinearLayoutManager(requireActivity()));
        rvList.setAdapter(fanSpeedAdapter);
        mSelectTimeTextView.setText(title);
        builder = new AlertDialog.Builder(requireActivity());
        builder.setView(layoutView);
        builder.setCancelable(false);
        shutDialog = builder.create();
        // Transparent window background lets the custom layout draw its own dialog shape.
        shutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        shutDialog.show();
        mButtonOK.setOnClickListener(view -> {
            // The isVisible guard drops the click if the fragment is no longer visible, leaving
            // the dialog up.
            if (isVisible()) {
                // With nothing selected the dialog stays open and an alert asks for a speed. A
                // valid choice closes it, switches the UI to reverse display first, and then sends
                // the command.
                if (!selectedValue.equals("")) {
                    shutDialog.dismiss();
                    knobViewVisibilityDisable();
                    // Maps the chosen label to VG293:1n, for example "2" becomes "VG293:12", sent
                    // with id 1654 in device-write mode. A label outside the cases sends nothing
                    // but still shows reverse display.
                    switch (selectedValue) {
                        case "1":
                            executeFanModeCommand("VG293:", "11", 1654);
                            break;
                        case "2":
                            executeFanModeCommand("VG293:", "12", 1654);
                            break;
                        case "3":
                            executeFanModeCommand("VG293:", "13", 1654);
                            break;
                        case "4":
                            executeFanModeCommand("VG293:", "14", 1654);
                            break;
                        case "5":
                            executeFanModeCommand("VG293:", "15", 1654);
                            break;
                    }
                    binding.fanCenterReverseKnob.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_reverse_on_btn));
                    vibrateDevice();
                } else {
                    String message = "Please select any Fan Speed!";
                    showAlert(message);
                }
            }
        });
        mButtonCancel.setOnClickListener(view -> {
            if (isVisible()) {
                shutDialog.dismiss();
            }
        });
        shutDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * Single-button alert for picker validation messages.
     */
    private void showAlert(String message) {
        mAlertHelper.showAlert(message, getString(R.string.ok), false);
    }

    /**
     * Toggles mop. Off to on goes through enableFanMode with code 11. On to off resets the button,
     * restores the knob if allowed, and sends VG291:189 with id 1653, the same string the off
     * branches of eco, sleep, boost and breeze level 3 send.
     */
    private void checkMopMode() {
        if (!isMopButtonClicked) {
            enableFanMode(binding.btnFanMopControl, 11);
        } else {
            binding.btnFanMopControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_mop_off_btn));
            isMopButtonClicked = false;
            // The label stays on mop after turning off, so a later disablePreviousMode resets the
            // already-off mop button again.
            currentFanMode = getString(R.string.text_mop);
            knobViewEnable();
            executeFanModeCommand("VG291:", "189", 1653);
        }
    }

    /**
     * Toggles eco in the same way as checkMopMode, with enable code 10.
     */
    private void checkEcoMode() {
        if (!isEcoButtonClicked) {
            enableFanMode(binding.btnFanEcoControl, 10);
        } else {
            binding.btnFanEcoControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_eco_off_btn));
            isEcoButtonClicked = false;
            currentFanMode = getString(R.string.text_eco);
            knobViewEnable();
            executeFanModeCommand("VG291:", "189", 1653);
        }
    }

    /**
     * When sleep is off, the mode picker opens and nothing is sent until a choice is confirmed.
     * When sleep is on, it turns off with VG291:189.
     */
    private void checkSleepMode() {
        if (isSleepButtonClicked == 0) {
            handleSleepDialogClick();
        } else if (isSleepButtonClicked == 1) {
            binding.btnFanSleepControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_off_btn));
            isSleepButtonClicked = 0;
            currentFanMode = getString(R.string.text_sleep);
            knobViewEnable();
            executeFanModeCommand("VG291:", "189", 1653);
        }
    }

    private void handleSleepDialogClick() {
        sleepPopUpDialog(requireActivity().getString(R.string.fan_select_sleep_mode));
    }

    /**
     * Sleep mode picker. Standard clears the previous mode, then enableFanMode code 8 sends
     * VG291:300 and dims the knob. Custom opens the speed-range picker, which does the clearing
     * and sending itself. Cancel leaves every mode as it was.
     */
    private void sleepPopUpDialog(String title) {
        AlertDialog.Builder builder;
        View layoutView = getLayoutInflater().inflate(R.layout.sleep_mode_picker_layout, null);
        TextView mSelectSleepModeTextView = layoutView.findViewById(R.id.tv_select_sleep_mode);
        rvSleepList = layoutView.findViewById(R.id.rvList);
        TextView mButtonOK = layoutView.findViewById(R.id.btn_ok);
        TextView mButtonCancel = layoutView.findViewById(R.id.btn_cancel);
        rvSleepList.setLayoutManager(new LinearLayoutManager(requireActivity()));
        rvSleepList.setAdapter(valuePickerAdapter);
        mSelectSleepModeTextView.setText(title);
        builder = new AlertDialog.Builder(requireActivity());
        builder.setView(layoutView);
        builder.setCancelable(false);
        shutDialog = builder.create();
        shutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        shutDialog.show();
        mButtonOK.setOnClickListener(view -> {
            if (isVisible()) {
                // An empty selection keeps the dialog open and shows an alert instead.
                if (!TextUtils.isEmpty(selectedSleepMode)) {
                    shutDialog.dismiss();
                    if (selectedSleepMode.equals(getString(R.string.custom_mode))) {
                        handleFanSpeedClick();
                    } else {
                        disablePreviousMode(currentFanMode);
                        enableFanMode(binding.btnFanSleepControl, 8);
                        knobViewDisable();
                    }
                } else {
                    String message = "Please select any Sleep Mode!";
                    showAlert(message);
                }
            }
        });
        mButtonCancel.setOnClickListener(view -> {
            if (isVisible()) {
                shutDialog.dismiss();
            }
        });
        shutDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * Custom sleep picker. The high speed is one of "2" to "5", and the low speed is limited to
     * values below the high one. Each picker's value is an index into its array, and the arrays
     * map indexes to labels.
     */
    private void handleFanSpeedClick() {
        View timePickerView = getLayoutInflater().inflate(R.layout.speed_picker_layout, null);
        NumberPicker npHighValue = timePickerView.findViewById(R.id.np_high_value);
        NumberPicker npLowValue = timePickerView.findViewById(R.id.np_low_value);
        TextView mButtonOK = timePickerView.findViewById(R.id.btn_ok);
        TextView mButtonCancel = timePickerView.findViewById(R.id.btn_cancel);
        String[] hightValueArray = {"2", "3", "4", "5"};
        // Min value stays at its default 0, so index 0 to 3 displays "2" to "5".
        npHighValue.setMaxValue(3);
        npHighValue.setDisplayedValues(hightValueArray);
        npHighValue.setWrapSelectorWheel(false);
        String[] lowValueArray = {"1", "2", "3", "4"};
        // Starts with only "1" selectable because the high picker starts at index 0, which
        // displays "2".
        npLowValue.setMaxValue(0);
        npLowValue.setDisplayedValues(lowValueArray);
        npLowValue.setWrapSelectorWheel(false);
        // The low speed may not exceed the selected high speed
        npHighValue.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // High index i displays i+2 and lets the low index reach i, which displays i+1.
                // Picking high "4" (index 2) therefore allows low "1" to "3". NumberPicker clamps
                // the current low value when its max shrinks.
                switch (newVal) {
                    case 0:
                        npLowValue.setMaxValue(0);
                        npLowValue.setDisplayedValues(lowValueArray);
                        npLowValue.setWrapSelectorWheel(false);
                        break;
                    case 1:
                        npLowValue.setMaxValue(1);
                        npLowValue.setDisplayedValues(lowValueArray);
                        npLowValue.setWrapSelectorWheel(false);
                        break;
                    case 2:
                        npLowValue.setMaxValue(2);
                        npLowValue.setDisplayedValues(lowValueArray);
                        npLowValue.setWrapSelectorWheel(false);
                        break;
                    case 3:
                        npLowValue.setMaxValue(3);
                        npLowValue.setDisplayedValues(lowValueArray);
                        npLowValue.setWrapSelectorWheel(false);
                        break;
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(timePickerView);
        builder.setCancelable(false);
        shutDialog = builder.create();
        shutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        shutDialog.show();
        mButtonOK.setOnClickListener(view -> {
            if (isVisible()) {
                // The previous mode is cleared before the new sleep state is set, so
                // disablePreviousMode still sees the old label in currentFanMode.
                disablePreviousMode(currentFanMode);
                String fanSpeedHighValue = hightValueArray[npHighValue.getValue()];
                String fanSpeedLowValue = lowValueArray[npLowValue.getValue()];
                enableFanMode(binding.btnFanSleepControl, 9);
                // enableFanMode code 9 sends nothing itself. This line sends "VG291:3" followed by
                // low then high, so low "2" and high "4" give "VG291:324" with id 1647.
                executeFanModeCommand("VG291:3", fanSpeedLowValue + fanSpeedHighValue, 1647);
                knobViewDisable();
                shutDialog.dismiss();
            }
        });
        mButtonCancel.setOnClickListener(view -> {
            if (isVisible()) {
                shutDialog.dismiss();
            }
        });
    }

    /**
     * Toggles boost through enableFanMode code 0. The off branch resets the button and sends
     * VG291:189 without touching the knob.
     */
    private void checkBoostMode() {
        if (!isBoostButtonClicked) {
            enableFanMode(binding.btnFanBoostControl, 0);
        } else {
            binding.btnFanBoostControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_boost_off));
            isBoostButtonClicked = false;
            currentFanMode = getString(R.string.text_boost);
            executeFanModeCommand("VG291:", "189", 1653);
        }
    }

    /**
     * Turns a mode on from a user action: sets the button art, the flag and currentFanMode, and
     * sends the mode command. Code 9 sends nothing here. Codes other than 0, 2, 3, 4, 8, 9, 10 and
     * 11 do nothing. Other modes' flags are left alone, so callers clear them beforehand.
     */
    private void enableFanMode(AppCompatButton appCompatButton, int typeEnableFanMode) {
        switch (typeEnableFanMode) {
            case 0:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_boost_on));
                isBoostButtonClicked = true;
                currentFanMode = getString(R.string.text_boost);
                executeFanModeCommand("VG291:4", "99", 1648);
                break;
            case 2:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze1_on_btn));
                isBreezeButtonClicked = 1;
                currentFanMode = getString(R.string.breeze_1);
                // Breeze level n sends "VG291:2" plus "0n" with id 1646, so level 3 is
                // "VG291:203".
                executeFanModeCommand("VG291:2", "01", 1646);
                break;
            case 3:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze2_on_btn));
                isBreezeButtonClicked = 2;
                currentFanMode = getString(R.string.breeze_2);
                executeFanModeCommand("VG291:2", "02", 1646);
                break;
            case 4:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze3_on_btn));
                isBreezeButtonClicked = 3;
                currentFanMode = getString(R.string.breeze_3);
                executeFanModeCommand("VG291:2", "03", 1646);
                break;
            case 8:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_standard_on_btn));
                isSleepButtonClicked = 1;
                currentFanMode = getString(R.string.text_sleep_standard);
                executeFanModeCommand("VG291:3", "00", 1647);
                break;
            // Only the UI state; handleFanSpeedClick sends the custom low/high command right after
            // this call.
            case 9:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_custom_on_btn));
                isSleepButtonClicked = 1;
                currentFanMode = getString(R.string.text_sleep_custom);
                break;
            case 10:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_eco_on_btn));
                isEcoButtonClicked = true;
                currentFanMode = getString(R.string.text_eco);
                executeFanModeCommand("VG291:5", "50", 1649);
                break;
            case 11:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_mop_on_btn));
                isMopButtonClicked = true;
                currentFanMode = getString(R.string.text_mop);
                executeFanModeCommand("VG291:6", "89", 1651);
                break;
        }
    }

    /**
     * Shows a mode reported by the device using the same codes and art as enableFanMode. It sends
     * no command, dims the knob, and resets every other mode button and flag so exactly one mode
     * appears active.
     */
    private void loadFanMode(AppCompatButton appCompatButton, int typeEnableFanMode) {
        switch (typeEnableFanMode) {
            case 0:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_boost_on));
                isBoostButtonClicked = true;
                currentFanMode = getString(R.string.text_boost);
                knobViewDisable();
                binding.btnFanBreezeControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze_off_btn));
                isBreezeButtonClicked = 0;
                binding.btnFanSleepControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_off_btn));
                isSleepButtonClicked = 0;
                binding.btnFanEcoControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_eco_off_btn));
                isEcoButtonClicked = false;
                binding.btnFanMopControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_mop_off_btn));
                isMopButtonClicked = false;
                break;
            // Cases 2 to 4 are the breeze levels 1 to 3 from vg291 sub-modes "01" to "03".
            case 2:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze1_on_btn));
                isBreezeButtonClicked = 1;
                currentFanMode = getString(R.string.breeze_1);
                knobViewDisable();
                binding.btnFanBoostControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_boost_off));
                isBoostButtonClicked = false;
                binding.btnFanSleepControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_off_btn));
                isSleepButtonClicked = 0;
                binding.btnFanEcoControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_eco_off_btn));
                isEcoButtonClicked = false;
                binding.btnFanMopControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_mop_off_btn));
                isMopButtonClicked = false;
                break;
            case 3:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze2_on_btn));
                isBreezeButtonClicked = 2;
                currentFanMode = getString(R.string.breeze_2);
                knobViewDisable();
                binding.btnFanBoostControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_boost_off));
                isBoostButtonClicked = false;
                binding.btnFanSleepControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_off_btn));
                isSleepButtonClicked = 0;
                binding.btnFanEcoControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_eco_off_btn));
                isEcoButtonClicked = false;
                binding.btnFanMopControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_mop_off_btn));
                isMopButtonClicked = false;
                break;
            case 4:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze3_on_btn));
                isBreezeButtonClicked = 3;
                currentFanMode = getString(R.string.breeze_3);
                knobViewDisable();
                binding.btnFanBoostControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_boost_off));
                isBoostButtonClicked = false;
                binding.btnFanSleepControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_off_btn));
                isSleepButtonClicked = 0;
                binding.btnFanEcoControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_eco_off_btn));
                isEcoButtonClicked = false;
                binding.btnFanMopControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_mop_off_btn));
                isMopButtonClicked = false;
                break;
            // Code 8 is standard sleep from sub-mode "00"; code 9 below covers every other sleep
            // sub-mode.
            case 8:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_standard_on_btn));
                isSleepButtonClicked = 1;
                currentFanMode = getString(R.string.text_sleep_standard);
                knobViewDisable();
                binding.btnFanBoostControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_boost_off));
                isBoostButtonClicked = false;
                binding.btnFanBreezeControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze_off_btn));
                isBreezeButtonClicked = 0;
                binding.btnFanEcoControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_eco_off_btn));
                isEcoButtonClicked = false;
                binding.btnFanMopControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_mop_off_btn));
                isMopButtonClicked = false;
                break;
            case 9:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_custom_on_btn));
                isSleepButtonClicked = 1;
                currentFanMode = getString(R.string.text_sleep_custom);
                knobViewDisable();
                binding.btnFanBoostControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_boost_off));
                isBoostButtonClicked = false;
                binding.btnFanBreezeControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze_off_btn));
                isBreezeButtonClicked = 0;
                binding.btnFanEcoControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_eco_off_btn));
                isEcoButtonClicked = false;
                binding.btnFanMopControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_mop_off_btn));
                isMopButtonClicked = false;
                break;
            case 10:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_eco_on_btn));
                isEcoButtonClicked = true;
                currentFanMode = getString(R.string.text_eco);
                knobViewDisable();
                binding.btnFanBoostControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_boost_off));
                isBoostButtonClicked = false;
                binding.btnFanBreezeControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze_off_btn));
                isBreezeButtonClicked = 0;
                binding.btnFanSleepControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_off_btn));
                isSleepButtonClicked = 0;
                binding.btnFanMopControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_mop_off_btn));
                isMopButtonClicked = false;
                break;
            case 11:
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_mop_on_btn));
                isMopButtonClicked = true;
                currentFanMode = getString(R.string.text_mop);
                knobViewDisable();
                binding.btnFanBoostControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_boost_off));
                isBoostButtonClicked = false;
                binding.btnFanBreezeControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze_off_btn));
                isBreezeButtonClicked = 0;
                binding.btnFanSleepControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_off_btn));
                isSleepButtonClicked = 0;
                binding.btnFanEcoControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_eco_off_btn));
                isEcoButtonClicked = false;
                break;
        }
    }

    /**
     * Joins prefix and value into one command, for example ("VG291:5", "50") becomes "VG291:550".
     * In Wi-Fi mode the string goes over MQTT. Otherwise its bytes in the platform default charset
     * are written with the given id. The log line in device-write mode prefixes the id.
     */
    private void executeFanModeCommand(String boostMode, String fanBoostModeOn, Integer bldcFan) {
        String command = boostMode + fanBoostModeOn;
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            bldcFanHomeFragment.sendCommandThroughMQTT(command);
            Log.d("Value", command);
        } else {
            bldcFanHomeFragment.sendSetCommandToDevice(bldcFan, command.trim().getBytes());
            Log.d("Value", bldcFan + command);
        }
    }

    /**
     * UI-only reset of one mode button and its flag. currentFanMode becomes the family label (the
     * generic breeze label for any breeze level) rather than being cleared.
     */
    private void disableFanMode(AppCompatButton appCompatButton, int typeDisableFanMode) {
        switch (typeDisableFanMode) {
            case 0:
                isBoostButtonClicked = false;
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_boost_off));
                currentFanMode = getString(R.string.text_boost);
                break;
            case 1:
                isBreezeButtonClicked = 0;
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze_off_btn));
                currentFanMode = getString(R.string.breeze);
                break;
            case 2:
                isSleepButtonClicked = 0;
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_off_btn));
                currentFanMode = getString(R.string.text_sleep);
                break;
            case 3:
                isEcoButtonClicked = false;
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_eco_off_btn));
                currentFanMode = getString(R.string.text_eco);
                break;
            case 4:
                isMopButtonClicked = false;
                appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_mop_off_btn));
                currentFanMode = getString(R.string.text_mop);
                break;
        }
    }

    /**
     * Each tap moves one step along 0 → 1 → 2 → 3 → 0 and sends the new level. From off, three
     * taps reach level 3 and a fourth turns breeze off with VG291:189 and re-enables the knob if
     * allowed. Taps must be over a second apart to pass the debounce.
     */
    private void checkBreezeMode() {
        if (isBreezeButtonClicked == 0) {
            enableFanMode(binding.btnFanBreezeControl, 2);
        } else if (isBreezeButtonClicked == 1) {
            enableFanMode(binding.btnFanBreezeControl, 3);
        } else if (isBreezeButtonClicked == 2) {
            enableFanMode(binding.btnFanBreezeControl, 4);
        } else if (isBreezeButtonClicked == 3) {
            binding.btnFanBreezeControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze_off_btn));
            isBreezeButtonClicked = 0;
            currentFanMode = getString(R.string.breeze);
            knobViewEnable();
            executeFanModeCommand("VG291:", "189", 1653);
        }
    }

    /**
     * Called by Knob3 while its state changes; reasserts the 11..99 range when no breeze, sleep,
     * eco or mop mode is active. The state value is not used.
     */
    @Override
    public void onState(int state) {
        if (isAdded() && isVisible() && subscriberResponse.getVG029().getVG094() != null && !isMopButtonClicked && !isEcoButtonClicked && isSleepButtonClicked == 0 && isBreezeButtonClicked == 0) {
            binding.knobView.setMinRange(11);
            binding.knobView.setMaxRange(99);
        }
    }

    /**
     * Called when a knob drag ends, with value as the knob progress. Holiday mode blocks it with
     * the holiday alert. An active breeze, sleep, eco or mop mode shows the mode alert and sends
     * nothing.
     */
    @Override
    public void endOfScroll(int value) {
        if (isAdded() && isVisible() && subscriberResponse.getVG029().getVG094() != null) {
            if (activeHolidayMode()) {
                activeHolidayAlert();
            } else {
                if (!isMopButtonClicked && !isEcoButtonClicked && isSleepButtonClicked == 0 && isBreezeButtonClicked == 0) {
                    binding.knobView.setMinRange(11);
                    binding.knobView.setMaxRange(99);
                    // Insight art is updated from the raw progress before the command, so the knob
                    // reflects the drag at once.
                    if (Boolean.TRUE.equals(isInsightFan())) {
                        updateInsightFanSpeedLedStatus(value);
                    }
                    // Progress is offset by 11 to get the device speed, so progress 40 sends
                    // "VG286:51".
                    knobValue = value + 11;
                    if (knobValue != 0) {
                        executeFanSpeedCommand(knobValue);
                    }
                } else {
                    if (isAdded()) {
                        mAlertHelper.showAlert(getString(R.string.v_guard_text), getString(R.string.fan_dial_mode_alert), getString(R.string.ok), true);
                    }
                }
            }
        }
    }

    /**
     * Maps knob progress to one of six LED art levels: up to 9 gives 1, 10 to 24 gives 2, 25 to 39
     * gives 3, 40 to 59 gives 4, 60 to 78 gives 5, and 79 or more gives 6. Progress 30 selects
     * slim_fan_3.
     */
    private void updateInsightFanSpeedLedStatus(int value) {
        int drawableId = R.drawable.slim_fan_0;
        if (value <= 9) {
            drawableId = R.drawable.slim_fan_1;
        } else if (value >= 10 && value <= 24) {
            drawableId = R.drawable.slim_fan_2;
        } else if (value >= 25 && value <= 39) {
            drawableId = R.drawable.slim_fan_3;
        } else if (value >= 40 && value <= 59) {
            drawableId = R.drawable.slim_fan_4;
        } else if (value >= 60 && value <= 78) {
            drawableId = R.drawable.slim_fan_5;
        } else if (value >= 79) {
            drawableId = R.drawable.slim_fan_6;
        }
        binding.knobView.setKnobDrawable(ResourcesCompat.getDrawable(getResources(), drawableId, null));
    }

    /**
     * Called when the user touches the knob while it is disabled. Any active mode, including
     * boost, explains that modes lock the dial. With no mode and power off, it explains that the
     * fan is off. Otherwise it stays silent.
     */
    @Override
    public void onDisableClick() {
        if (isAdded() && isVisible()) {
            if (isBoostButtonClicked || isMopButtonClicked || isEcoButtonClicked || isSleepButtonClicked != 0 || isBreezeButtonClicked != 0) {
                mAlertHelper.showAlert(getString(R.string.v_guard_text), getString(R.string.fan_dial_mode_alert), getString(R.string.ok), true);
            } else {
                if (!isFanOn()) {
                    mAlertHelper.showAlert(getString(R.string.v_guard_text), getString(R.string.fan_dial_mode_alert_off), getString(R.string.ok), true);
                }
            }
        }
    }

    /**
     * Speed command "VG286:" followed by the speed, sent over MQTT in Wi-Fi mode or written with
     * id 1644 otherwise.
     */
    private void executeFanSpeedCommand(int knobValue) {
        String command = "VG286:" + knobValue;
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            bldcFanHomeFragment.sendCommandThroughMQTT(command);
            Log.d("Value", command);
        } else {
            bldcFanHomeFragment.sendSetCommandToDevice(1644, command.trim().getBytes());
            Log.d("Value", "1644" + command);
        }
    }

    /**
     * Cancelling the previous toast first keeps rapid messages from queueing behind each other.
     */
    public void showInstantToast(String message) {
        if (mInstantToast != null) {
            mInstantToast.cancel();
        }
        mInstantToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        mInstantToast.show();
    }

    /**
     * fanPowerButtonStatus is the current state: 1 asks to power off, 0 to power on. Yes updates
     * the button and label at once, dims or restores the knob, and sends the command. The next
     * response then repaints from the device.
     */
    private void showConfirmation(int fanPowerButtonStatus) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setCancelable(false);
        if (fanPowerButtonStatus == 1) {
            builder.setMessage(getString(R.string.confirm_fan_power_off));
        } else {
            builder.setMessage(getString(R.string.confirm_fan_power_on));
        }
        builder.setPositiveButton(getText(R.string.yes), (dialog, which1) -> {
            if (fanPowerButtonStatus == 1) {
                binding.btnFanControlPower.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_inverter_power_off));
                binding.tvFanPowerStatus.setText(getString(R.string.caps_off));
                knobViewDisable();
                executeCommand("VG094:0");
            } else {
                binding.btnFanControlPower.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_inverter_power_on));
                binding.tvFanPowerStatus.setText(getString(R.string.caps_on));
                knobViewEnable();
                executeCommand("VG094:1");
            }
            vibrateDevice();
            // Blocks the power button for 600 ms after Yes so the optimistic state is not toggled
            // again straight away.
            disableView(binding.btnFanControlPower, 600);

        }).setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * VG094 is treated as two characters, power then LED. The power commands keep the current LED
     * character, and the bare "VG094:" command keeps power while flipping the LED. Any other
     * string does nothing.
     */
    private void executeCommand(String command) {
        switch (command) {
            case "VG094:":
                // Keeps the power state and toggles the second (LED) character
                String swap, ledStatus;
                // With a 2-character value "10", the power character '1' is kept and the LED '0'
                // becomes '1', sending "VG094:11". Any other length falls back to "0" for both and
                // sends "VG094:01".
                if (subscriberResponse.getVG029().getVG094().length() == 2) {
                    swap = String.valueOf(subscriberResponse.getVG029().getVG094().charAt(1));
                    ledStatus = String.valueOf(subscriberResponse.getVG029().getVG094().charAt(0));
                } else {
                    ledStatus = swap = "0";
                }
                if (swap.equals("0")) {
                    swap = "1";
                } else {
                    swap = "0";
                }
                if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                    // In Wi-Fi mode the home fragment's currentTime is stamped before publishing.
                    // In device-write mode the static WRITE_FLAG is set before the write.
                    bldcFanHomeFragment.currentTime = Calendar.getInstance().getTime();
                    bldcFanHomeFragment.sendCommandThroughMQTT(command + ledStatus + swap);
                } else {
                    //sending command through BLE
                    BldcFanHomeFragment.WRITE_FLAG = true;
                    bldcFanHomeFragment.sendSetCommandToDevice(1618, (command + ledStatus + swap).trim().getBytes());
                }
                break;
            case "VG094:1":
                // Power-on keeps the LED: with current "01" the second character '1' is appended,
                // sending "VG094:11" with id 1618. A value of other length appends '0'.
                if (subscriberResponse.getVG029().getVG094().length() == 2) {
                    swap = String.valueOf(subscriberResponse.getVG029().getVG094().charAt(1));
                } else {
                    swap = "0";
                }
                if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                    bldcFanHomeFragment.currentTime = Calendar.getInstance().getTime();
                    bldcFanHomeFragment.sendCommandThroughMQTT(command + swap);
                } else {
                    //sending command through BLE
                    BldcFanHomeFragment.WRITE_FLAG = true;
                    bldcFanHomeFragment.sendSetCommandToDevice(1618, (command + swap).trim().getBytes());
                }
                break;
            case "VG094:0":
                // Power-off works the same way but writes with id 1619, so current "11" sends
                // "VG094:01".
                if (subscriberResponse.getVG029().getVG094().length() == 2) {
                    swap = String.valueOf(subscriberResponse.getVG029().getVG094().charAt(1));
                } else {
                    swap = "0";
                }
                if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                    bldcFanHomeFragment.currentTime = Calendar.getInstance().getTime();
                    bldcFanHomeFragment.sendCommandThroughMQTT(command + swap);
                } else {
                    //sending command through BLE
                    BldcFanHomeFragment.WRITE_FLAG = true;
                    bldcFanHomeFragment.sendSetCommandToDevice(1619, (command + swap).trim().getBytes());
                }
                break;
        }
    }

    /**
     * Entry point for new device state. Responses arriving while the fragment is hidden or
     * detached are ignored, so flags and art stay as last shown until a response comes in while
     * visible. Power runs first because it also repaints modes and the knob.
     */
    public void handleSubscriberResponse() {
        if (!isAdded() || !isVisible() || subscriberResponse == null) {
            return;
        }
        handlePowerButtonStatus();
        handleHolidayMode();
        if (isInsightFan()) {
           handleLightStatus();
        } else {
            handleBuzzerStatus();
        }
    }

    /**
     * Shows LED-on art when the second VG094 character is '1' and LED-off art otherwise; shorter
     * values leave the icon alone.
     */
    private void handleLightStatus() {
        if (subscriberResponse.getVG029().getVG094().length() >= 2) {
            int buzzerLedResourceId = subscriberResponse.getVG029().getVG094().charAt(1) == '1' ? R.drawable.ic_bldc_led_on : R.drawable.ic_bldc_led_off;
            binding.btnFanLedBuzzerControl.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), buzzerLedResourceId));
        }
    }

    /**
     * An empty VG094 skips everything, including the mode and knob update in handleFanModeStatus.
     * The speed art is not overwritten while the user is dragging the knob.
     */
    private void handlePowerButtonStatus() {
        if (subscriberResponse.getVG029().getVG094().length() >= 1) {
            if (subscriberResponse.getVG029().getVG094().charAt(0) == '1') {
                binding.btnFanControlPower.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_inverter_power_on));
                binding.tvFanPowerStatus.setText(getString(R.string.caps_on));
            } else {
                binding.btnFanControlPower.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_inverter_power_off));
                binding.tvFanPowerStatus.setText(getString(R.string.caps_off));
            }
            handleFanModeStatus();
            if (!binding.knobView.isSwipeing()) {
                handleInsightFanSpeedLedStatus();
            }
        }
    }

    /**
     * Insight only: vG160's first character '0' to '6' picks the knob art, but only while power is
     * on. Power off, or any other character, shows slim_fan_0. Character '6' also re-enables the
     * knob if knobViewEnable's conditions hold.
     */
    private void handleInsightFanSpeedLedStatus() {
        if (Boolean.TRUE.equals(isInsightFan()) && subscriberResponse.getVG029().getVG094() != null && !TextUtils.isEmpty(subscriberResponse.getVG029().getVG094()) && subscriberResponse.getVG029().getvG160() != null && !TextUtils.isEmpty(subscriberResponse.getVG029().getvG160())) {
            int drawableId = R.drawable.slim_fan_0;
            if (subscriberResponse.getVG029().getVG094().charAt(0) == '1') {
                switch (subscriberResponse.getVG029().getvG160().charAt(0)) {
                    case '0':
                        drawableId = R.drawable.slim_fan_0;
                        break;
                    case '1':
                        drawableId = R.drawable.slim_fan_1;
                        break;
                    case '2':
                        drawableId = R.drawable.slim_fan_2;
                        break;
                    case '3':
                        drawableId = R.drawable.slim_fan_3;
                        break;
                    case '4':
                        drawableId = R.drawable.slim_fan_4;
                        break;
                    case '5':
                        drawableId = R.drawable.slim_fan_5;
                        break;
                    case '6':
                        drawableId = R.drawable.slim_fan_6;
                        knobViewEnable();
                        break;
                }
            }
            binding.knobView.setKnobDrawable(ResourcesCompat.getDrawable(getResources(), drawableId, null));
        }
    }


    /**
     * Recomputes the holiday start date and today's date on every response whose vG273 starts with
     * '1'; otherwise both keep their last values.
     */
    private void handleHolidayMode() {
        if (subscriberResponse.getVG029().getvG273() != null && !TextUtils.isEmpty(subscriberResponse.getVG029().getvG273()) && subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
            saveStartTimeAndEndTime(subscriberResponse.getVG029().getvG273());
            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE);
        }
    }

    /**
     * Characters 1 to 14 are cut into groups of 4, 2, 2, 2, 2 and 2 and joined as "aaaa/bb/cc
     * dd:ee:ff" for parsing with FORMAT_DATE_24. A string shorter than 15 characters makes
     * substring throw StringIndexOutOfBoundsException.
     */
    private void saveStartTimeAndEndTime(String convertStartTime) {
        String currentTime = convertStartTime.substring(1, 5) + "/" + convertStartTime.substring(5, 7) + "/" + convertStartTime.substring(7, 9) + " " + convertStartTime.substring(9, 11) + ":" + convertStartTime.substring(11, 13) + ":" + convertStartTime.substring(13, 15);
        sConvertedDate = DateConversion.getConvertedTime(currentTime, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_DATE);
    }

    /**
     * vg291 must be exactly 3 characters: the first picks the mode family and the last two the
     * sub-mode. vg286 must parse as an int or NumberFormatException is thrown. Knob progress is
     * speed minus 11, clamped to 0..99, so "51" gives 40 and "5" gives 0.
     */
    private void handleFanModeStatus() {
        if (subscriberResponse.getVG029().getvg291() != null && !TextUtils.isEmpty(subscriberResponse.getVG029().getvg291()) && subscriberResponse.getVG029().getvg291().length() == 3) {
            char firstChar = subscriberResponse.getVG029().getvg291().charAt(0);
            String mode = subscriberResponse.getVG029().getvg291().substring(1);
            Log.d("FanModeValue", mode);
            int progress;
            knobValue = Integer.parseInt(subscriberResponse.getVG029().getvg286());
            progress = knobValue - 11;
            if (progress < 0) {
                progress = 0;
            } else if (progress > 99) {
                progress = 99;
            }
            // The knob is not moved under the user's finger while dragging. The reverse knob
            // mirrors the speed only while it is on screen.
            if (!binding.knobView.isSwipeing()) {
                binding.knobView.setState(progress);
            }
            if (binding.knobViewReverse.isShown()) {
                binding.knobViewReverse.setState(progress);
            }
            // Family '1' means no mode: all mode buttons are reset and the knob restored. '2' is
            // breeze with sub-mode "01" to "03", '3' sleep, '4' boost, '5' eco and '6' mop. Any
            // other character leaves the buttons as they were.
            if (firstChar == '1') {
                disableFanModes();
                knobViewEnable();
            } else if (firstChar == '2') {
                switch (mode) {
                    case "01":
                        loadFanMode(binding.btnFanBreezeControl, 2);
                        break;
                    case "02":
                        loadFanMode(binding.btnFanBreezeControl, 3);
                        break;
                    case "03":
                        loadFanMode(binding.btnFanBreezeControl, 4);
                        break;
                }
            } else if (firstChar == '3') {
                if (mode.equals("00")) {
                    loadFanMode(binding.btnFanSleepControl, 8);
                } else {
                    loadFanMode(binding.btnFanSleepControl, 9);
                }
            } else if (firstChar == '4') {
                loadFanMode(binding.btnFanBoostControl, 0);
            } else if (firstChar == '5') {
                loadFanMode(binding.btnFanEcoControl, 10);
            } else if (firstChar == '6') {
                loadFanMode(binding.btnFanMopControl, 11);
            }
            // The loading indicator is hidden only once a valid 3-character vg291 has been
            // applied.
            hideDataLoadingProgress();
        }
        // With at least one character in vg293, '1' switches to reverse-flow display and anything
        // else back to the normal knob. This runs even when vg291 was not valid.
        if ((subscriberResponse.getVG029().getvg293() != null || !TextUtils.isEmpty(subscriberResponse.getVG029().getvg293())) && subscriberResponse.getVG029().getvg293().length() >= 1) {
            if (subscriberResponse.getVG029().getvg293().charAt(0) == '1') {
                knobViewVisibilityDisable();
            } else {
                knobViewVisibilityEnable();
            }
        }
    }

    /**
     * Resets all five mode buttons and flags without sending any command.
     */
    private void disableFanModes() {
        binding.btnFanBoostControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_boost_off));
        isBoostButtonClicked = false;
        binding.btnFanBreezeControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_breeze_off_btn));
        isBreezeButtonClicked = 0;
        binding.btnFanSleepControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_sleep_off_btn));
        isSleepButtonClicked = 0;
        binding.btnFanEcoControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_eco_off_btn));
        isEcoButtonClicked = false;
        binding.btnFanMopControl.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bldc_mop_off_btn));
        isMopButtonClicked = false;
    }


    /**
     * Dismisses every dialog this fragment may still have on screen, including the helper's alert,
     * so none outlives the fragment.
     */
    @Override
    public void onDestroy() {
        hideDataLoadingProgress();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (mInfoDialog != null && mInfoDialog.isShowing()) {
            mInfoDialog.dismiss();
        }
        if (alertInfoDialog != null && alertInfoDialog.isShowing()) {
            alertInfoDialog.dismiss();
        }
        if (shutDialog != null && shutDialog.isShowing()) {
            shutDialog.dismiss();
        }
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing()) {
            mAlertHelper.getAlertDialog().dismiss();
        }
        super.onDestroy();
    }


    /**
     * True only when the response chain is present and VG094 starts with '1'; used to gate
     * re-enabling the knob.
     */
    private boolean isFanOn() {
        return subscriberResponse != null && subscriberResponse.getVG029() != null && subscriberResponse.getVG029().getVG094() != null && subscriberResponse.getVG029().getVG094().charAt(0) == '1';
    }
}
