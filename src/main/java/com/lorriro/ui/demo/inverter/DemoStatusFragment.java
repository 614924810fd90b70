/*
 * Runs a demo inverter status screen. It picks a solar or plain layout from a flag kept in the
 * fragment arguments, fills the views with fixed readings, and handles taps on the power button,
 * info icon, manual link, solar dial and inverter icon. A second path draws live readings from a
 * status Bundle: the two execute...ModelLogic methods set mains, battery and load text, clamp the
 * battery percentage and derive backup time. For solar models they also split current into solar,
 * mains and battery shares and tint the flow arrows. That path shares a reading count and battery
 * and fuse flags with DemoInverterHomeFragment, so mInverterHomeFragment must be set first. Open
 * dialogs are kept in fields so onDestroyView can dismiss them.
 */
package com.lorriro.ui.demo.inverter;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.github.anastr.speedviewlib.SpeedView;
import com.github.anastr.speedviewlib.components.Section;
import com.lorriro.R;
import com.lorriro.product.inverter.InverterPref;
import com.lorriro.product.inverter.internet.DataUtil;
import com.lorriro.ui.inverter.BaseFragment;
import com.lorriro.util.Util;
import com.lorriro.view.TextView;
import com.vsk.view.BatteryView;

import java.util.Calendar;

public class DemoStatusFragment extends BaseFragment implements View.OnClickListener {

    private TextView mConnectedTo;
    private TextView mModel;
    private TextView mSerialNumber;
    private TextView mMacId;
    private TextView mFirmwareVersion;
    private TextView mMode;
    private TextView mBatteryPercentage;
    private TextView mPowerButtonValue;
    private TextView mLoadValue;
    private TextView mModeValue;
    private TextView mManual;
    private TextView mParameter;
    private ImageButton mPowerButton;
    private ImageView mInfo;
    private ImageView mInverterIcon;
    private TextView mBatteryRemaining;
    /**
     * Solar flow icons and their arrows; each is tinted active or inactive by
     * disableSolarInverterIndicators, and only the battery arrow is also rotated.
     */
    private ImageView mIvInverterImage, mIvSolarIndicator, mIvSolarIndicatorArrow, mIvMainsIndicator;
    private ImageView mIvMainsIndicatorArrow, mIvLoadIndicator, mIvLoadIndicatorArrow, mIvBatteryIndicatorArrow;
    /**
     * Detached info panel inflated once in initComponents and reused as the content view of
     * mInfoDialog.
     */
    private LinearLayout mInverterInfo;
    /**
     * Built on the first tap of the info icon and reused by every later tap.
     */
    private AlertDialog mInfoDialog;
    private BatteryView mBatteryPercentageView;
    private TextView mMainLoadMode;
    /**
     * Load or mains icon whose drawable the status logic switches between the inverter image and
     * the solar-mains image.
     */
    private ImageView loadState;
    private TextView mWiFiMacId, mWifiFirmware;
    private TableRow mWiFiMacIdRow, mWifiFirmwareRow, mSSIDNameRow;
    private SpeedView speedView;
    private TextView solarUtilisationDial;
    private TextView mSSIDName;
    private View mLayoutInverterStatusInfo;
    private TextView mSolarBackUpRemaining;
    private TextView mInverterStatusInfo1;
    private TextView mInverterStatusInfo2;
    private TextView mInverterStatusInfo3;

    /**
     * Chooses between the mains branch and the battery branch in both model-logic methods and in
     * the arrow logic.
     */
    private boolean isMainAvailable;
    private boolean isHolidayModeEnabled;
    /**
     * Kept so the tick timer can check that the dialog is still showing, and so onDestroyView can
     * dismiss it.
     */
    private Dialog developerDialog;
    /**
     * Armed once the shared reading count reaches 2 and cleared just before the welcome text is
     * spoken, so each arming produces one spoken message.
     */
    private boolean speakWelcomeMessage = false;
    /**
     * Source of the shared reading count and of the charged, low-battery, fuse-blown and capacity
     * values; the model-logic methods and getBackupTime dereference it, so it must be non-null
     * before they run.
     */
    private DemoInverterHomeFragment mInverterHomeFragment;
    /**
     * True until the first status reading, which shows only the loading text and an empty gauge
     * instead of numbers.
     */
    private boolean isBatteryStatusLoading = true;
    /**
     * Inverter switch state used in the stand-by, load-icon and arrow decisions; setData sets it
     * to true.
     */
    private boolean powerSwitch;
    /**
     * When this is 0, powerSwitch selects the stand-by text or the load-on-inverter text while
     * mains is absent.
     */
    private int modeStatus;
    /**
     * Last computed display percentage, kept so the spoken message can quote it.
     */
    private int percentage;
    /**
     * Compared with loadCurrent by setUpUtilizationDial in BLE mode to decide whether the dial
     * shows the 115 overflow value.
     */
    private int solarCurrent;
    private int loadCurrent;
    private final boolean mBatteryChargingFlag = true;
    private final boolean mBatteryDisChargingFlag = true;
    /**
     * Time of the first tap and the tap count in the developer-dialog window, which lasts 20
     * seconds from that first tap.
     */
    private long devOptionClickInitTime;
    private int devOptionClickCount;
    /**
     * Solar duty value the dial shows in BLE mode.
     */
    private int solar_duty_ble;
    /**
     * Builder for the solar utilisation dialog, replaced on each showInfo call.
     */
    private AlertDialog.Builder sBuilder;
    /**
     * Set by showSolarInverterStatusInBrief from whether solar current exceeds load current
     * without mains; the mains-off branch of executeSolarInverterModelLogic reads it afterwards to
     * decide whether the battery icon shows charging.
     */
    private boolean mSolarChargingBattery;
    /**
     * When true, a tap on the power button shows a notice instead of the confirmation dialog.
     */
    private boolean skipConnection = false;
    /**
     * Chooses the solar layout, the dial sections, the extra click listeners and the extra
     * developer-dialog row.
     */
    private boolean isSolarInverter;

    /* constructor */
    public DemoStatusFragment() {
    }

    /**
     * Argument keys that carry the two flags across fragment recreation.
     */
    private static final String ARG_SKIP_CONNECTION = "demo_status_skip_connection";
    private static final String ARG_IS_SOLAR_INVERTER = "demo_status_is_solar_inverter";

    /**
     * The two flags are also kept in args so a recreated fragment reads them back; the home
     * fragment is taken from the parent fragment when it is one.
     */
    public static DemoStatusFragment newInstance(DemoInverterHomeFragment inverterHomeFragment, boolean skipConnection, Bundle args, boolean isSolarInverter) {
        DemoStatusFragment fragment = new DemoStatusFragment();
        fragment.mInverterHomeFragment = inverterHomeFragment;
        fragment.skipConnection = skipConnection;
        fragment.isSolarInverter = isSolarInverter;
        // Copies the caller's bundle so that adding the two flags leaves it unchanged; a null
        // bundle yields an empty one.
        Bundle fragmentArgs = args != null ? new Bundle(args) : new Bundle();
        fragmentArgs.putBoolean(ARG_SKIP_CONNECTION, skipConnection);
        fragmentArgs.putBoolean(ARG_IS_SOLAR_INVERTER, isSolarInverter);
        fragment.setArguments(fragmentArgs);
        return fragment;
    }

    /**
     * Root view returned by onCreateView; initComponents searches this field, which is the same
     * view later passed to onViewCreated.
     */
    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle fragmentArgs = getArguments();
        if (fragmentArgs != null) {
            // The current field value is the fallback, so a missing key keeps what newInstance
            // set.
            skipConnection = fragmentArgs.getBoolean(ARG_SKIP_CONNECTION, skipConnection);
            isSolarInverter = fragmentArgs.getBoolean(ARG_IS_SOLAR_INVERTER, isSolarInverter);
        }
        // After recreation the field starts null, and the home fragment is recovered from the
        // parent when the parent is one.
        if (mInverterHomeFragment == null && getParentFragment() instanceof DemoInverterHomeFragment) {
            mInverterHomeFragment = (DemoInverterHomeFragment) getParentFragment();
        }
        if (isSolarInverter) {
            mView = inflater.inflate(R.layout.fragment_status_solar_home, container, false);
        } else {
            mView = inflater.inflate(R.layout.fragment_status, container, false);
        }
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initSharedPreference();
        initTextToSpeech();
        initComponents(mView);
        initListeners();
        setData();
    }

    /**
     * Function to initialize components
     */
    private void initComponents(View view) {
        // Screen views are looked up in the inflated root; the info-dialog fields further down
        // come from the separate mInverterInfo panel.
        mPowerButton = view.findViewById(R.id.powerButton);
        mInfo = view.findViewById(R.id.info);
        mInverterIcon = view.findViewById(R.id.inverterIcon);
        // The same demo inverter image is set for both layouts.
        mInverterIcon.setImageDrawable(getResources().getDrawable(R.drawable.solsmart_4750));

        mMode = view.findViewById(R.id.mode);
        mModeValue = view.findViewById(R.id.modeValue);
        mBatteryRemaining = view.findViewById(R.id.battery_remaining);
        mBatteryPercentage = view.findViewById(R.id.battery_percentage);
        mPowerButtonValue = view.findViewById(R.id.inverterSwitchValue);
        mLoadValue = view.findViewById(R.id.loadValue);
        mManual = view.findViewById(R.id.manual);

        mBatteryPercentageView = view.findViewById(R.id.batterLevel);
        loadState = view.findViewById(R.id.ivLoadState);
        mMainLoadMode = view.findViewById(R.id.mainMode);


        mSolarBackUpRemaining = view.findViewById(R.id.solarBackUpRemaining);
        mLayoutInverterStatusInfo = view.findViewById(R.id.layout_inverter_status_info);
        mInverterStatusInfo1 = view.findViewById(R.id.inverter_status_info_1);
        mInverterStatusInfo2 = view.findViewById(R.id.inverter_status_info_2);
        mInverterStatusInfo3 = view.findViewById(R.id.inverter_status_info_3);
        mIvSolarIndicator = view.findViewById(R.id.ivSolarIndicator);
        mIvSolarIndicatorArrow = view.findViewById(R.id.ivSolarIndicatorArrow);
        // Looked up by the same id as loadState, so these two fields refer to one view.
        mIvMainsIndicator = view.findViewById(R.id.ivLoadState);
        mIvMainsIndicatorArrow = view.findViewById(R.id.ivMainsArrow);
        mIvLoadIndicator = view.findViewById(R.id.ivMainState);
        mIvLoadIndicatorArrow = view.findViewById(R.id.ivLoadArrow);
        mIvBatteryIndicatorArrow = view.findViewById(R.id.ivBatteryArrow);
        mIvInverterImage = view.findViewById(R.id.ivInverterImage);


        // Inflated with no parent so it can later be handed to the info AlertDialog as its
        // content; it is never attached to the fragment's layout.
        mInverterInfo = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_inverter_info, null);
        mConnectedTo = mInverterInfo.findViewById(R.id.connected_to);
        mModel = mInverterInfo.findViewById(R.id.model);
        mSerialNumber = mInverterInfo.findViewById(R.id.serialNumber);
        mMacId = mInverterInfo.findViewById(R.id.mac_id);
        mFirmwareVersion = mInverterInfo.findViewById(R.id.inverter_firmware);
        mParameter = mInverterInfo.findViewById(R.id.tvParameter);
        // Hidden here; setData makes it visible only for solar models.
        mParameter.setVisibility(View.INVISIBLE);

        mWiFiMacIdRow = mInverterInfo.findViewById(R.id.wifiMacId);
        mWiFiMacId = mInverterInfo.findViewById(R.id.wifi_mac_id);
        mWifiFirmwareRow = mInverterInfo.findViewById(R.id.wifiFirmware);
        mWifiFirmware = mInverterInfo.findViewById(R.id.wifi_firmware);
        mSSIDNameRow = mInverterInfo.findViewById(R.id.ssidName);
        mSSIDName = mInverterInfo.findViewById(R.id.ssid_name);


        speedView = view.findViewById(R.id.speedView);
        solarUtilisationDial = view.findViewById(R.id.tv_solar_dial);
        // Only solar models get the five-colour dial; the plain layout's dial is left as inflated.
        if (isSolarInverter) {
            try {
                // Sections are fractions of the range, so with the 0-125 range set below they
                // cover 0-25, 25-50, 50-75, 75-100 and 100-125; clearing first drops the library's
                // default sections.
                speedView.getSections().clear();
                speedView.addSections(new Section(0f, .2f, Color.parseColor("#dc4451"), speedView.dpTOpx(12f)),
                        new Section(.2f, .4f, Color.parseColor("#fd8002"), speedView.dpTOpx(12f)),
                        new Section(.4f, .6f, Color.parseColor("#8fec90"), speedView.dpTOpx(12f)),
                        new Section(.6f, .8f, Color.parseColor("#02ff00"), speedView.dpTOpx(12f)),
                        new Section(.8f, 1f, Color.parseColor("#fd0600"), speedView.dpTOpx(12f)));

            } catch (Exception e) {
                // A failure while building sections is printed and ignored, so the range and the
                // initial reading below are still applied.
                e.printStackTrace();
            }
            speedView.setMinSpeed(0);
            // The maximum of 125 leaves room above 100 for the 115 overflow value from
            // setUpUtilizationDial, which falls in the last section.
            speedView.setMaxSpeed(125);

            if (!isNightTime()) {
                speedView.setVisibility(View.VISIBLE);
                // Fixed demo reading of 80, which lands in the 75-100 section.
                speedView.speedTo(80);
            } else {
                speedView.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNightTime() {
        Calendar c = Calendar.getInstance();
        if (c.get(Calendar.HOUR_OF_DAY) >= 6) {
            if (c.get(Calendar.HOUR_OF_DAY) > 17) {
                return false;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Function to initialize listeners
     */
    private void initListeners() {
        // Solar models also react to taps on the dial, the power button and the inverter image;
        // the plain layout wires only the info icon, the manual link and the inverter icon.
        if (isSolarInverter) {
            speedView.setOnClickListener(this);
            mPowerButton.setOnClickListener(this);
            mInfo.setOnClickListener(this);
            mManual.setOnClickListener(this);
            mInverterIcon.setOnClickListener(this);
            mIvInverterImage.setOnClickListener(this);

        } else {
            mInfo.setOnClickListener(this);
            mManual.setOnClickListener(this);
            mInverterIcon.setOnClickListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any welcome message still being spoken when the screen leaves the foreground.
        cancelSpeech();
    }

    /**
     * Function to set correct information to UI
     */
    protected void setData() {

        // Returns early once the fragment is detached, because getString, getContext and the
        // preference lookup below need a host.
        if (!isAdded()) return;

        // Fixed demo identity values; nothing in this method reads the status Bundle.
        mConnectedTo.setText("SOLSMART4750");
        mModel.setText("SOLSMART 4750");
        mSerialNumber.setText("9952138531953097");
        mMacId.setText(": : : : :");
        mFirmwareVersion.setText("1.1");

        mMainLoadMode.setText("MAINS FAIL");

        mBatteryPercentageView.setBatteryPercentage(54);
        // Shows the level as charging without the turbo state; the second argument is the turbo
        // flag, as in the model-logic methods.
        mBatteryPercentageView.setBatteryCharging(true, false);
        mSolarBackUpRemaining.setText("SOLAR AVAILABLE");
        solarUtilisationDial.setText("SOLAR UTILIZATION");
        // The label text and the gauge level are set independently, so they can show different
        // numbers.
        mBatteryPercentage.setText("BATTERY: 80 %");
        mBatteryPercentage.setVisibility(View.VISIBLE);
        solarUtilisationDial.setVisibility(View.VISIBLE);

        mMode.setText("LOAD ON DUPS 14%");
        mLayoutInverterStatusInfo.setVisibility(View.VISIBLE);


        mInverterStatusInfo1.setText("Solar Usage:");
        mInverterStatusInfo2.setText("Battery Charging:61%");
        mInverterStatusInfo3.setText("For Running Load:39%");

        // Marks the load icon active at startup, matching the switch that is turned on below.
        disableSolarInverterIndicators(mIvLoadIndicator, true);
        if (isSolarInverter) {
            mParameter.setVisibility(View.VISIBLE);
        }
        // The Wi-Fi rows appear only in Wi-Fi mode and only when the matching packet exists; the
        // GONE check means each row is filled once, on the first call that finds it hidden.
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            if (DataUtil.getInstance().getCurrentInfoPacket() != null) {
                if (mWiFiMacIdRow.getVisibility() == View.GONE) {
                    mWiFiMacIdRow.setVisibility(View.VISIBLE);
                    String inverterMac = "";
                    mWiFiMacId.setText(inverterMac);
                }
            }

            if (DataUtil.getInstance().getCurrentActualPacket() != null) {
                if (mWifiFirmwareRow.getVisibility() == View.GONE) {
                    mWifiFirmwareRow.setVisibility(View.VISIBLE);
                    String wifiFirmware = "1.4";
                    mWifiFirmware.setText(wifiFirmware);
                }
            }
        }

        // The field and the button's selected state start out matching; the confirmation dialog
        // reads the selected state to decide which way to switch.
        powerSwitch = true;

        mPowerButton.setSelected(true);
        mPowerButtonValue.setText(getString(R.string.inverter_switch, getString(powerSwitch ? R.string.on : R.string.off)));

    }

    /* function to check solar is present or not in WiFi and BLE */
    private void checkForSolarUtlization(Bundle mInverterStatus, final String type) {
        int solarAlarm = 0;
        // In Wi-Fi mode the alarm word comes from the current packet as text; Integer.parseInt
        // throws NumberFormatException if that text is not a decimal integer.
        if (type.equalsIgnoreCase("WIFI")) {
            solarAlarm = Integer.parseInt(DataUtil.getInstance().getCurrentActualPacket().getVG029().getVG184());
        } else {
            solarAlarm = mInverterStatus.getInt("SOLAR_ALARM ");
        }
        // The dial needs both bits 0x8000 and 0x0020 set and mains absent; for example, 0x8020
        // with mains off shows it, while 0x8000 alone, or 0x8020 with mains on, hides it.
        boolean solarAlert = (solarAlarm & 0x8000) == 0x8000;
        boolean solarIsNotFeedToMains = (solarAlarm & 0x0020) == 0x0020;
        if (solarAlert) {
            if (solarIsNotFeedToMains && !isMainAvailable) {
                setUpUtilizationDial(mInverterStatus);
            } else {
                hideSolarUtilizationDial();
            }
        } else {
            hideSolarUtilizationDial();
        }
    }

    /* function for hiding solar dial */
    private void hideSolarUtilizationDial() {
        // INVISIBLE keeps the dial's space in the layout, so the rest of the screen does not shift
        // when it hides.
        speedView.setVisibility(View.INVISIBLE);
        solarUtilisationDial.setVisibility(View.INVISIBLE);
    }

    /* function to set up solar dial */
    private void setUpUtilizationDial(Bundle mInverterStatus) {
        speedView.setVisibility(View.VISIBLE);
        solarUtilisationDial.setVisibility(View.VISIBLE);

        // Wi-Fi mode divides the load field by 10 and the solar field by 100 before comparing
        // them. For example, "80" and "950" give 8 and 9, so the dial shows the solar ampere
        // value; had load exceeded solar, it would show 115.
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            int solar_ampere = Integer.parseInt(DataUtil.getInstance().getCurrentActualPacket().getVG029().getvG213());
            int loadCurrentLocal = Integer.parseInt(DataUtil.getInstance().getCurrentActualPacket().getVG029().getVG017()) / 10;
            int solarCurrentLocal = Integer.parseInt(DataUtil.getInstance().getCurrentActualPacket().getVG029().getVG141()) / 100;
            int solar_duty_display = loadCurrentLocal <= solarCurrentLocal ? solar_ampere : 115;

            speedView.setMinSpeed(0);
            speedView.setMaxSpeed(125);
            speedView.speedTo(getGaugeValue(solar_duty_display));
        } else {
            // BLE mode shows 115 only when the duty is exactly 100 and load current exceeds solar
            // current; for example, duty 100 with load 5 and solar 8 shows 100.
            int solar_duty_display = solar_duty_ble == 100 && loadCurrent > solarCurrent ? 115 : solar_duty_ble;
            speedView.setMinSpeed(0);
            speedView.setMaxSpeed(125);
            speedView.speedTo(getGaugeValue(solar_duty_display));
        }
    }

    /**
     * Passes the reading through unchanged, widened to the float that speedTo takes.
     */
    private float getGaugeValue(int frequency) {

        return frequency;
    }

    /**
     * Function to handle normal inverter model changes
     */
    private void executeNormalInverterModelLogic(final Bundle mInverterStatus, final boolean isUserPresent) {
        // Read first because both the load label and the spoken message quote it.
        int loadCurrentPercentage = mInverterStatus.getInt("LOAD_PERCENTAGE");

        // Without mains the battery is discharging, so the level icon shows not charging and the
        // load percentage is displayed.
        if (!isMainAvailable) {
            mBatteryRemaining.setVisibility(View.VISIBLE);
            mMode.setVisibility(View.VISIBLE);
            mBatteryPercentageView.setBatteryCharging(false, false);
            mLoadValue.setText(getString(R.string.load_value, loadCurrentPercentage, getString(R.string.percentage_symbol)));
            // MAIN_FORCE_CUT selects the force-cut text over the plain mains-failure text; both
            // are shown in red.
            boolean isDMA = mInverterStatus.getBoolean("MAIN_FORCE_CUT");
            if (isDMA) {
                mModeValue.setText(R.string.mains_force_cut);
                mModeValue.setTextColor(Color.RED);
            } else {
                mModeValue.setText(R.string.mains_fails);
                mModeValue.setTextColor(Color.RED);
            }

            // With modeStatus 0, the switch state selects either stand-by, which also hides the
            // remaining-time text, or load on inverter; other modeStatus values leave the mode
            // text as it was.
            if (!powerSwitch && modeStatus == 0) {
                mMode.setText(R.string.stand_by_mode);
                loadState.setImageResource(R.drawable.ic_inverter);
                mBatteryRemaining.setVisibility(View.INVISIBLE);

            } else if (powerSwitch && modeStatus == 0) {
                loadState.setImageResource(R.drawable.ic_inverter);
                mMode.setText(getString(R.string.load_on_inverter));
            }
        } else {
            // With mains, charging shows only while the home fragment reports neither a full
            // battery nor a blown fuse, and a blown fuse hides both the remaining text and the
            // mode text.
            boolean batteryCharging = !mInverterHomeFragment.batteryCharged && !mInverterHomeFragment.fuseBlown;
            mBatteryPercentageView.setBatteryCharging(batteryCharging, mInverterStatus.getBoolean("TURBO_CHARGING"));
            mBatteryRemaining.setText(mInverterHomeFragment.batteryCharged ? R.string.battery_charged : R.string.battery_charging);
            mBatteryRemaining.setVisibility(mInverterHomeFragment.fuseBlown ? View.GONE : View.VISIBLE);
            mMode.setVisibility(mInverterHomeFragment.fuseBlown ? View.GONE : View.VISIBLE);
            mMode.setText(R.string.load_on_mains);
            loadState.setImageResource(R.drawable.ic_solar_mains);
            mModeValue.setText(getString(R.string.mains_available) + " " + mInverterStatus.get("MAIN_VOLTAGE") + "V");
            mModeValue.setTextColor(Color.GREEN);
            // The load percentage is cleared because the load runs from mains.
            mLoadValue.setText(null);

        }

        // Defaults to 0 h 0 min so the array is defined when mains is present and no backup time
        // is computed.
        int[] backUpTimeHrMin = new int[]{0, 0};
        // The first reading only shows the loading text and an empty gauge, then clears the flag;
        // numbers appear from the next call on.
        if (isBatteryStatusLoading) {
            isBatteryStatusLoading = false;
            mBatteryRemaining.setText(getString(R.string.info_loading));
            mBatteryPercentage.setText(getString(R.string.info_loading));
            mBatteryPercentageView.setBatteryPercentage(0);
        } else {
            mBatteryRemaining.setVisibility(mInverterHomeFragment.lowBattery ? View.INVISIBLE : View.VISIBLE);
            // isUserPresent picks the source: getBatteryPercentage and getBackupTime, or the raw
            // BATTERY_PERCENTAGE, BATTERY_CAPACITY and BATTERY_REMAINING fields.
            if (isUserPresent) {
                percentage = getBatteryPercentage(mInverterStatus);

                percentage = getMaskedBattPercentage(percentage);

                // Until the home fragment reports the battery charged, the display is held at 97
                // at most, so 100 appears only after a confirmed full charge.
                if (percentage > 97 && !mInverterHomeFragment.batteryCharged) {
                    percentage = 97;
                }

                // Numbers are shown only when more than two readings have been counted before this
                // call; earlier readings show dashes.
                if (mInverterHomeFragment.mStatusReadingCount > 2) {
                    mBatteryPercentage.setText(mInverterHomeFragment.lowBattery ? getString(R.string.low_battery) : getString(R.string.battery_percentage, String.valueOf(percentage), getString(R.string.percentage_symbol)));
                } else {
                    mBatteryPercentage.setText("--");
                }

                // Low battery forces the gauge to empty even when a percentage was computed.
                mBatteryPercentageView.setBatteryPercentage(mInverterHomeFragment.lowBattery ? 0 : percentage);
                if (!isMainAvailable) {
                    backUpTimeHrMin = getBackupTime(mInverterStatus);
                    if (mInverterHomeFragment.mStatusReadingCount > 2) {
                        // Anything above 24 hours shows a fixed text instead of hours and minutes;
                        // exactly 24 still uses the numeric form.
                        if (backUpTimeHrMin[0] > 24) {
                            mBatteryRemaining.setText(getString(R.string.battery_remaining_above_24));
                        } else {
                            mBatteryRemaining.setText(getString(R.string.battery_remaining, backUpTimeHrMin[0], backUpTimeHrMin[1]));
                        }
                    } else {
                        mBatteryRemaining.setText("--");
                    }
                }
            } else {
                // Converts the raw ratio to a percentage; for example, 90 of 150 gives 60. A
                // capacity of 0 makes a float division by zero, which the int cast and the clamp
                // turn into 100, or into 0 when the reading is also 0.
                percentage = (int) (mInverterStatus.getInt("BATTERY_PERCENTAGE") / (float) mInverterStatus.getInt("BATTERY_CAPACITY") * 100);
                percentage = getMaskedBattPercentage(percentage);

                if (percentage > 97 && !mInverterHomeFragment.batteryCharged) {
                    percentage = 97;
                }

                if (mInverterHomeFragment.mStatusReadingCount > 2) {
                    mBatteryPercentage.setText(mInverterHomeFragment.lowBattery ? getString(R.string.low_battery) : getString(R.string.battery_percentage, String.valueOf(percentage), getString(R.string.percentage_symbol)));
                } else {
                    mBatteryPercentage.setText("--");
                }

                mBatteryPercentageView.setBatteryPercentage(mInverterHomeFragment.lowBattery ? 0 : percentage);
                if (!isMainAvailable) {
                    // BATTERY_REMAINING divided by 180 gives hours; for example, 495 gives 2.75,
                    // which is 2 h 45 min.
                    backUpTimeHrMin = encodeBatteryRemainingToTime(mInverterStatus.getFloat("BATTERY_REMAINING") / 180f);
                    if (mInverterHomeFragment.mStatusReadingCount > 2) {
                        if (backUpTimeHrMin[0] > 24) {
                            mBatteryRemaining.setText(getString(R.string.battery_remaining_above_24));
                        } else {
                            mBatteryRemaining.setText(getString(R.string.battery_remaining, backUpTimeHrMin[0], backUpTimeHrMin[1]));
                        }
                    } else {
                        mBatteryRemaining.setText("--");
                    }
                }
            }
            // Spoken only on the reading after the count reached 2; the flag is cleared before
            // speaking, so the next reading does not repeat the message.
            if (speakWelcomeMessage) {
                String welcomeMsg;
                if (isMainAvailable) {
                    welcomeMsg = "Your Load is on mains, mains voltage is " + mInverterStatus.get("MAIN_VOLTAGE") + " volts,battery is approximately " + percentage + " percentage.";
                } else {
                    if (!powerSwitch && modeStatus == 0) {
                        welcomeMsg = "Your inverter is in stand by mode. Mains is not available, battery is approximately " + percentage + " percentage.";
                    } else {
                        // Whenever mains is absent, either branch above has filled the backup
                        // time, so this message quotes the value just shown.
                        welcomeMsg = "Mains is not available, battery is approximately " + percentage + " percentage ," + "backup time is " + (backUpTimeHrMin[0] > 24 ? "more than 24 hours." : "around " + backUpTimeHrMin[0] + " hours " + backUpTimeHrMin[1] + " minutes.") + " You are running " + loadCurrentPercentage + " percentage load.";
                    }
                }
                speakWelcomeMessage = false;
                speakText(welcomeMsg);
            }
        }
        // Runs after every branch: unless the battery is low, the remaining text is hidden only
        // when the fuse is blown and the text still reads the charging string.
        if (mBatteryRemaining.getText() != null && !mInverterHomeFragment.lowBattery) {
            mBatteryRemaining.setVisibility(mInverterHomeFragment.fuseBlown && getString(R.string.battery_charging).equalsIgnoreCase(String.valueOf(mBatteryRemaining.getText())) ? View.GONE : View.VISIBLE);
        }

        // The shared count is bumped last, so the checks above see its value from before this
        // reading; reaching 2 arms the welcome message for the next call.
        mInverterHomeFragment.mStatusReadingCount++;
        if (mInverterHomeFragment.mStatusReadingCount == 2) {
            speakWelcomeMessage = true;
        }
    }

    /**
     * Function to handle solar charging inverters
     */
    private void executeSolarInverterModelLogic(final Bundle mInverterStatus, final boolean isUserPresent) {
        // Bit 0x0020 of the alarm word marks solar as available, and a mains charging current
        // under 0.5 counts as none.
        boolean isSolarAvailable = (mInverterStatus.getInt("SOLAR_ALARM ") & 0x0020) == 0x0020;
        boolean isMainChargingZero = mInverterStatus.getFloat("MAINS_CHARGING_CURRENT ") < 0.5;
        // Runs before the battery icon is set, because it updates mSolarChargingBattery, which the
        // mains-off branch below reads.
        showSolarInverterStatusInBrief(isMainAvailable, isSolarAvailable, mInverterStatus);
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            checkForSolarUtlization(mInverterStatus, "WIFI");
        } else {
            checkForSolarUtlization(mInverterStatus, "BLE");
        }
        int loadCurrentPercentage = mInverterStatus.getInt("LOAD_PERCENTAGE");
        if (isMainAvailable) {
            // With mains, charging shows when the battery is neither full nor behind a blown fuse
            // and either solar or mains is actually supplying current.
            boolean batteryCharging = !mInverterHomeFragment.batteryCharged && !mInverterHomeFragment.fuseBlown && (isSolarAvailable || !isMainChargingZero);
            mBatteryPercentageView.setBatteryCharging(batteryCharging, mInverterStatus.getBoolean("TURBO_CHARGING"));
            mBatteryRemaining.setText(mInverterHomeFragment.batteryCharged ? R.string.battery_charged : R.string.battery_charging);
            mMode.setVisibility(mInverterHomeFragment.fuseBlown ? View.GONE : View.VISIBLE);
            mMode.setText(R.string.load_on_mains);
            loadState.setImageResource(R.drawable.ic_solar_mains);
            mModeValue.setText(getString(R.string.mains_available) + " " + mInverterStatus.get("MAIN_VOLTAGE") + "V");
            mMainLoadMode.setText(getString(R.string.mains_available_text));

            mLoadValue.setText(null);
        } else {
            // Without mains only solar can charge, and charging shows only when solar current
            // exceeded load current in this reading.
            boolean batteryCharging = !mInverterHomeFragment.batteryCharged && mSolarChargingBattery && isSolarAvailable;
            mBatteryPercentageView.setBatteryCharging(batteryCharging, false);
            mMode.setVisibility(View.VISIBLE);
            mLoadValue.setText((loadCurrentPercentage + " " + getString(R.string.percentage_symbol)));

            boolean isDMA = mInverterStatus.getBoolean("MAIN_FORCE_CUT");
            boolean isDMASolar = mInverterStatus.getBoolean("MAIN_FORCE_CUT_SOLAR_ALARM");
            if (isDMA) {
                mModeValue.setText(R.string.mains_force_cut);
                mModeValue.setTextColor(Color.RED);
                mMainLoadMode.setText(R.string.mains_force_cut);
            } else if (isDMASolar) {
                mModeValue.setText(R.string.auto_mains_force_cut);
                mModeValue.setTextColor(Color.RED);
                mMainLoadMode.setText(R.string.auto_mains_force_cut);
            } else {
                mModeValue.setText(R.string.mains_fails);
                mModeValue.setTextColor(Color.RED);
                mMainLoadMode.setText(R.string.mains_fails);
            }

            if (!powerSwitch && modeStatus == 0) {
                mMode.setText(R.string.stand_by_mode);
            } else if (powerSwitch && modeStatus == 0) {
                mMode.setText(getString(R.string.load_on_inverter) + ":" + loadCurrentPercentage + getString(R.string.percentage_symbol));
            }
        }
        if (isBatteryStatusLoading) {
            isBatteryStatusLoading = false;
            mBatteryRemaining.setText(getString(R.string.info_loading));
            mBatteryPercentage.setText(getString(R.string.info_loading));
            mBatteryPercentageView.setBatteryPercentage(0);
        } else {
            if (isUserPresent) {
                percentage = getBatteryPercentage(mInverterStatus);

                percentage = getMaskedBattPercentage(percentage);

                if (percentage > 97 && !mInverterHomeFragment.batteryCharged) {
                    percentage = 97;
                }

                if (mInverterHomeFragment.mStatusReadingCount > 2) {
                    // Unlike the normal model, a charged battery replaces the percentage with the
                    // charged text.
                    if (mInverterHomeFragment.batteryCharged) {
                        mBatteryPercentage.setText(getString(R.string.battery_charged));
                    } else {
                        mBatteryPercentage.setText(mInverterHomeFragment.lowBattery ? getString(R.string.low_battery) : getString(R.string.battery_percentage, String.valueOf(percentage), getString(R.string.percentage_symbol)));
                    }
                } else {
                    mBatteryPercentage.setText("--");
                }

                mBatteryPercentageView.setBatteryPercentage(mInverterHomeFragment.lowBattery ? 0 : percentage);
                if (!isMainAvailable) {
                    int[] backUpTimeHrMin = getBackupTime(mInverterStatus);
                    if (mInverterHomeFragment.mStatusReadingCount > 2) {
                        if (backUpTimeHrMin[0] > 24) {
                            mBatteryRemaining.setText(getString(R.string.battery_remaining_above_24));
                        } else {
                            mBatteryRemaining.setText(getString(R.string.battery_remaining, backUpTimeHrMin[0], backUpTimeHrMin[1]));
                        }
                    } else {
                        mBatteryRemaining.setText("--");
                    }
                }
            } else {
                // A charged battery counts as 100 without reading the raw fields, and the 97 cap
                // below does not apply to it.
                percentage = mInverterHomeFragment.batteryCharged ? 100 : (int) (mInverterStatus.getInt("BATTERY_PERCENTAGE") / (float) mInverterStatus.getInt("BATTERY_CAPACITY") * 100);
                percentage = getMaskedBattPercentage(percentage);

                if (percentage > 97 && !mInverterHomeFragment.batteryCharged) {
                    percentage = 97;
                }

                if (mInverterHomeFragment.mStatusReadingCount > 2) {
                    if (mInverterHomeFragment.batteryCharged) {
                        mBatteryPercentage.setText(getString(R.string.battery_charged));
                    } else {
                        mBatteryPercentage.setText(mInverterHomeFragment.lowBattery ? getString(R.string.low_battery) : getString(R.string.battery_percentage, String.valueOf(percentage), getString(R.string.percentage_symbol)));
                    }
                } else {
                    mBatteryPercentage.setText("--");
                }

                mBatteryPercentageView.setBatteryPercentage(mInverterHomeFragment.lowBattery ? 0 : percentage);
                if (!isMainAvailable) {
                    int[] backUpTimeHrMin = encodeBatteryRemainingToTime(mInverterStatus.getFloat("BATTERY_REMAINING") / 180f);
                    if (mInverterHomeFragment.mStatusReadingCount > 2) {
                        if (backUpTimeHrMin[0] > 24) {
                            mBatteryRemaining.setText(getString(R.string.battery_remaining_above_24));
                        } else {
                            mBatteryRemaining.setText(getString(R.string.battery_remaining, backUpTimeHrMin[0], backUpTimeHrMin[1]));
                        }
                    } else {
                        mBatteryRemaining.setText("--");
                    }
                }
            }

            if (speakWelcomeMessage) {
                String welcomeMsg;
                if (isMainAvailable) {
                    welcomeMsg = "Your Load is on mains, mains voltage is " + mInverterStatus.get("MAIN_VOLTAGE") + " volts,battery is approximately " + percentage + " percentage.";
                } else {
                    if (!powerSwitch && modeStatus == 0) {
                        welcomeMsg = "Your inverter is in stand by mode. Mains is not available, battery is approximately " + percentage + " percentage.";
                    } else {
                        // Unlike the normal model, this message leaves out the backup time.
                        welcomeMsg = "Mains is not available, battery is approximately " + percentage + " percentage, You are running " + loadCurrentPercentage + " percentage load.";
                    }
                }
                speakWelcomeMessage = false;
                speakText(welcomeMsg);
            }
        }

        // The solar text and the flow arrows are refreshed on every reading, including the first
        // loading one.
        mSolarBackUpRemaining.setText(getString(isSolarAvailable ? R.string.sm_solar_available : R.string.sm_solar_not_available));
        controlSolarInverterArrowsAndIcons(isMainAvailable, mInverterStatus);
        // Same counting rule as the normal model: the count is bumped last, and reaching 2 arms
        // the welcome message.
        mInverterHomeFragment.mStatusReadingCount++;
        if (mInverterHomeFragment.mStatusReadingCount == 2) {
            speakWelcomeMessage = true;
        }

    }

    /**
     * Fills the three-line breakdown of where current goes and shows or hides its panel; the
     * mains-off branch also records whether solar is charging the battery.
     */
    private void showSolarInverterStatusInBrief(final boolean isMainAvailable, final boolean isSolarAvailable, final Bundle mInverterStatus) {
        final float solarCurrent = mInverterStatus.getFloat("SOLAR_CURRENT ");
        if (isMainAvailable) {
            if (!mInverterHomeFragment.batteryCharged && isSolarAvailable) {
                mLayoutInverterStatusInfo.setVisibility(View.VISIBLE);
            } else {
                mLayoutInverterStatusInfo.setVisibility(View.GONE);
            }
            int solarUsage = 0;
            // Solar's share of battery charging is solar over solar plus mains charging current.
            // For example, 3 A and 7 A give 30% from solar and 70% from mains; a zero total leaves
            // solar at 0 and mains at 100.
            if (solarCurrent + mInverterStatus.getFloat("MAINS_CHARGING_CURRENT ") > 0) {
                solarUsage = (int) ((solarCurrent / (solarCurrent + mInverterStatus.getFloat("MAINS_CHARGING_CURRENT "))) * 100);
            }
            int mainsUsage = Math.min(100 - solarUsage, 100);
            mInverterStatusInfo1.setText(R.string.sm_battery_charging);
            mInverterStatusInfo2.setText(getString(R.string.sm_from_solar) + (solarUsage > 0 ? solarUsage + "%" : "0%"));
            mInverterStatusInfo3.setText(getString(R.string.sm_from_mains) + mainsUsage + "%");
        } else {
            if (!mInverterHomeFragment.batteryCharged && isSolarAvailable) {
                // Solar above load: the surplus goes to charging the battery.
                if (solarCurrent > mInverterStatus.getInt("LOAD_CURRENT")) {
                    mLayoutInverterStatusInfo.setVisibility(View.VISIBLE);
                    mSolarChargingBattery = true;
                    int solarUsage = 0;
                    if (solarCurrent > 0) {
                        if (solarCurrent > 1) {
                            // The load share is load minus 1 over solar; for example, load 5 and
                            // solar 9 give 44% for the load and 56% for charging. With load 0 the
                            // share goes negative (about -11% for solar 9), so the min caps
                            // charging at 100 and the label shows 0%. Solar of 1 A or less leaves
                            // the share at 0.
                            solarUsage = (int) (((mInverterStatus.getInt("LOAD_CURRENT") - (float) 1) / solarCurrent) * 100);
                        }
                    }
                    int batteryChargingUsage = Math.min(100 - solarUsage, 100);

                    mInverterStatusInfo1.setText(R.string.sm_solar_usage);
                    mInverterStatusInfo2.setText(getString(R.string.sm_solar_usage_battery_charging) + batteryChargingUsage + "%");
                    mInverterStatusInfo3.setText(getString(R.string.sm_solar_usage_load_running) + (solarUsage > 0 ? solarUsage + "%" : "0%"));
                } else if (solarCurrent == 0 && mInverterStatus.getInt("LOAD_CURRENT") == 0) {
                    mLayoutInverterStatusInfo.setVisibility(View.GONE);
                } else {
                    mLayoutInverterStatusInfo.setVisibility(View.VISIBLE);
                    mSolarChargingBattery = false;
                    int solarAlone = 0;
                    if (mInverterStatus.getInt("LOAD_CURRENT") > 0) {
                        // Solar's share of the load; for example, 2 A of solar over an 8 A load
                        // gives 25% from solar and 75% from the battery.
                        solarAlone = (int) (((solarCurrent) / mInverterStatus.getInt("LOAD_CURRENT")) * 100);
                    }
                    int batteryAlone = Math.min(100 - solarAlone, 100);

                    mInverterStatusInfo1.setText(R.string.sm_load_running);
                    mInverterStatusInfo2.setText(getString(R.string.sm_load_running_from_solar) + (solarAlone > 0 ? solarAlone + "%" : "0%"));
                    mInverterStatusInfo3.setText(getString(R.string.sm_load_running_from_battery) + batteryAlone + "%");
                }
            } else {
                mLayoutInverterStatusInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Splits fractional hours into whole hours and minutes, truncating both; 2.75 gives 2 h 45
     * min.
     */
    private int[] encodeBatteryRemainingToTime(float backupTime) {
        int hours = (int) backupTime;
        int minutes = (int) ((backupTime - hours) * 60.0);
        return new int[]{hours, minutes};

    }

    /**
     * Tints each flow icon by whether its source is live, then sets the battery arrow: grey when
     * nothing charges or drains it, otherwise rotated for charging (90) or discharging (270).
     */
    private void controlSolarInverterArrowsAndIcons(final boolean isMainAvailable, final Bundle mInverterStatus) {
        boolean isSolarAvailable = (mInverterStatus.getInt("SOLAR_ALARM ") & 0x0020) == 0x0020;
        disableSolarInverterIndicators(mIvSolarIndicator, isSolarAvailable);
        disableSolarInverterIndicators(mIvSolarIndicatorArrow, isSolarAvailable);
        disableSolarInverterIndicators(mIvMainsIndicator, isMainAvailable);
        disableSolarInverterIndicators(mIvMainsIndicatorArrow, isMainAvailable);
        // The load path counts as live when mains feeds it or the inverter switch is on.
        disableSolarInverterIndicators(mIvLoadIndicator, isMainAvailable || powerSwitch);
        disableSolarInverterIndicators(mIvLoadIndicatorArrow, isMainAvailable || powerSwitch);
        disableSolarInverterIndicators(mIvInverterImage, powerSwitch);
        // The arrow is greyed when solar, mains and the switch are all off, or when only mains is
        // present and it charges at under 0.5.
        if ((!isSolarAvailable && !isMainAvailable && !powerSwitch) ||
                (!isSolarAvailable && isMainAvailable && mInverterStatus.getFloat("MAINS_CHARGING_CURRENT ") < 0.5f)) {
            disableSolarInverterIndicators(mIvBatteryIndicatorArrow, false);
        } else {
            disableSolarInverterIndicators(mIvBatteryIndicatorArrow, true);
            // Discharging: the switch is on and the battery alone supplies the load.
            if (!isSolarAvailable && !isMainAvailable && powerSwitch) {
                rotateSolarInverterIndicators(mIvBatteryIndicatorArrow, true);
            } else if (!isSolarAvailable && isMainAvailable && mInverterStatus.getFloat("MAINS_CHARGING_CURRENT ") > 0.5f) {
                rotateSolarInverterIndicators(mIvBatteryIndicatorArrow, false);
            } else if (isSolarAvailable && isMainAvailable) {
                rotateSolarInverterIndicators(mIvBatteryIndicatorArrow, false);
            } else if (isSolarAvailable && (!isMainAvailable || mInverterStatus.getBoolean("MAIN_FORCE_CUT"))) {
                rotateSolarInverterIndicators(mIvBatteryIndicatorArrow, !(mInverterStatus.getFloat("SOLAR_CURRENT ") > mInverterStatus.getInt("LOAD_CURRENT")));
            }
        }
    }

    /**
     * A true flag tints with the active colour and false with the inactive one; the colour lookup
     * needs an attached activity.
     */
    private void disableSolarInverterIndicators(ImageView imageView, final boolean available) {
        imageView.setColorFilter(ContextCompat.getColor(getActivity(),
                available ? R.color.color_solar_status_indicator_active :
                        R.color.color_solar_status_indicator_inactive));
    }

    private void rotateSolarInverterIndicators(ImageView imageView, boolean invert) {
        // The caller maps charging to 90 degrees and discharging to 270.
        imageView.setRotation(invert ? 270 : 90);
    }

    /**
     * Function to hide battery indicator
     */
    public void batteryStatusHide() {
        // Keeps the view's space in the layout; a later status reading may make it visible again.
        mBatteryRemaining.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.powerButton:
                // Sessions without a registered device only get a notice.
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                    return;
                }

                // Holiday mode blocks switching and shows a notice instead.
                if (isHolidayModeEnabled) {
                    String message = getString(R.string.holiday_mode_active_disable_holiday_mode);
                    showInstantToast(message);
                    return;
                }

                showConfirmation();
                break;
            case R.id.speedView:
                showInfo();

                break;
            case R.id.info:
                // The dialog is built only once; the Got it listener reads mInfoDialog at tap
                // time, when the field has already been assigned below.
                if (mInfoDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(mInverterInfo);
                    mInverterInfo.findViewById(R.id.gotIt).setOnClickListener(v1 -> mInfoDialog.dismiss());
                    mInfoDialog = builder.create();
                }

                mInfoDialog.show();
                break;
            case R.id.manual:
                // The manual opens only when both storage permissions are already granted;
                // otherwise the tap does nothing here.
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (Util.hasPermissions(getContext(), permissions)) {
                    Uri path = getFileUriFromAssets("SOLSMART4750.pdf");
                    if (path != null) {
                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW, path);
                        // Grants the viewer read access to the URI, and resolveActivity checks
                        // that some app can show it before starting.
                        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (pdfIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(pdfIntent);
                        } else {
                            Toast.makeText(getActivity(), "No application found to open this PDF.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case R.id.inverterIcon:
                // Only solar models open the developer dialog from this icon.
                if (isSolarInverter) {
                    showDeveloperDialog();
                }
                break;
        }
    }

    /**
     * Function to get the uri of a pdf file from the app assets
     */
    private Uri getFileUriFromAssets(String file) {
        // Delegates to Util; a null result makes the manual tap do nothing.
        return Util.getFileFromAssets(getContext(), file);
    }

    private void showConfirmation() {
        // Not cancelable, so the user must choose yes or no.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        // The question names the opposite of the current selected state, so a selected button asks
        // about switching off.
        builder.setMessage(getString(R.string.confirm_inverter_power, getString(mPowerButton.isSelected() ? R.string.off : R.string.on)));
        builder.setPositiveButton(getText(R.string.yes), (dialog, which) -> {
            // The text and the load icon follow the state before the flip; changePowerButtonStatus
            // then inverts the selected state.
            if (mPowerButton.isSelected()) {
                mMode.setText("STANDBY MODE");
                disableSolarInverterIndicators(mIvLoadIndicator, false);

            } else {
                disableSolarInverterIndicators(mIvLoadIndicator, true);
                mMode.setText("LOAD ON DUPS 14%");
            }

            changePowerButtonStatus();

            disableView(mPowerButton, 600);
        }).setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        // Stored in the shared alertDialog field so onDestroyView can dismiss it; this replaces
        // any dialog held there before.
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Function to change power button status
     */
    private void changePowerButtonStatus() {
        // The button's selected state is the switch state; the new value is also written to the
        // home fragment's status bundle under POWER_BUTTON_STATUS.
        boolean flipSwitch = !mPowerButton.isSelected();
        mPowerButton.setSelected(flipSwitch);
        mPowerButtonValue.setText(getString(R.string.inverter_switch, getString(flipSwitch ? R.string.on : R.string.off)));
        vibrateDevice();
        mInverterHomeFragment.mInverterStatus.putBoolean("POWER_BUTTON_STATUS", flipSwitch);
    }

    /**
     * Estimates backup time from battery voltage, the home fragment's capacity and load current.
     * Below 12.2 V the usable ampere-hours shrink with the drop under cut-off; otherwise the full
     * capacity is used. For example, 150 Ah, one battery and 11.2 V give deviation 150/15 = 10,
     * then (12.2 - 11.2) * 10 * 10 = 100, leaving 50 Ah, which at 10 A is 5 h 0 min.
     */
    private int[] getBackupTime(final Bundle mInverterStatus) {
        int[] timeHrMin = new int[]{0, 0};
        float BatteryCutOffVoltageLevel = 12.2f;
        float BatteryFullVoltageLevel = 15f;
        float batteryAh = mInverterHomeFragment.batteryCapacity;
        float BatteryAH = 1f * batteryAh;
        int batteryCount = mInverterStatus.getInt("NO_OF_BATTERIES");
        float fullChargeVoltage = BatteryFullVoltageLevel * batteryCount;
        float cutOffVoltage = BatteryCutOffVoltageLevel * batteryCount;
        float deviation = batteryAh / fullChargeVoltage;
        float batteryVoltage = batteryCount * 10f;
        float batteryVoltageValue = mInverterStatus.getFloat("BATTERY_VOLTAGE");
        if (batteryVoltageValue < 12.2) {
            batteryVoltageValue = (cutOffVoltage - batteryVoltageValue) * batteryVoltage;
            batteryVoltageValue = deviation * batteryVoltageValue;
            batteryVoltageValue = batteryAh - batteryVoltageValue;
        } else {
            batteryVoltageValue = BatteryAH;
        }

        int loadCurrent = mInverterStatus.getInt("LOAD_CURRENT");
        float backupTime;
        // A load under 1 A is treated as 1 A, so the backup in hours equals the ampere-hours.
        if (loadCurrent < 1) {
            backupTime = batteryVoltageValue;
        } else {
            backupTime = (batteryVoltageValue / loadCurrent);
        }
        float backupTimeInMinute = backupTime * 60;
        // Negative results, such as with the values above below 10.7 V, are clamped to zero.
        if (backupTimeInMinute < 0) {
            backupTimeInMinute = 0;
        }
        // Minutes are truncated; 90.5 minutes gives 1 h 30 min.
        timeHrMin[0] = (int) backupTimeInMinute / 60;
        timeHrMin[1] = (int) (backupTimeInMinute - timeHrMin[0] * 60);
        return timeHrMin;
    }

    private int getBatteryPercentage(final Bundle mInverterStatus) {
        // Returns 50 for any bundle; callers still pass it through the clamp and the 97 cap.
        return 50;
    }

    /**
     * Clamps to 0..100; for example, -5 gives 0 and 120 gives 100.
     */
    private int getMaskedBattPercentage(int percentage) {
        int pcg;
        if (percentage < 0) {
            pcg = 0;
        } else if (percentage > 100) {
            pcg = 100;
        } else {
            pcg = percentage;
        }
        return pcg;
    }

    /**
     * Function to show developer options
     */
    private void showDeveloperDialog() {
        // The first tap of a sequence starts the 20-second window.
        if (devOptionClickCount == 0) {
            devOptionClickInitTime = System.currentTimeMillis();
        }

        // A tap after the window closes only resets the count, so the next tap opens a new window.
        if (devOptionClickInitTime != 0 && (System.currentTimeMillis() - devOptionClickInitTime) > 20000) {
            /* reset click count if 20 seconds have passed since the first click */
            devOptionClickCount = 0;
            return;
        }
        devOptionClickCount++;
        if (devOptionClickCount != 0) {
            devOptionClickCount = 0;
            developerDialog = new Dialog(getActivity());
            developerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            developerDialog.setCancelable(false);
            developerDialog.setContentView(R.layout.dialog_developer_screen);
            developerDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            developerDialog.getWindow().setGravity(Gravity.TOP);

            Button ok = developerDialog.findViewById(R.id.ok);
            ok.setOnClickListener(v -> developerDialog.dismiss());

            // Ticks every second for Integer.MAX_VALUE milliseconds, about 24.8 days, so in
            // practice it runs until the tick check or the dismiss listener cancels it.
            CountDownTimer countDownTimer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
                @Override
                public void onTick(final long millisUntilFinished) {
                    if (!isAdded() || developerDialog == null || !developerDialog.isShowing()) {
                        /* stop updating once the fragment or the dialog is gone */
                        cancel();
                        return;
                    }

                    ((AppCompatTextView) developerDialog.findViewById(R.id.box2)).setText("49.8V(12.4)");
                    ((AppCompatTextView) developerDialog.findViewById(R.id.box4)).setText("0V");
                    ((AppCompatTextView) developerDialog.findViewById(R.id.box6)).setText("0 A (DC)");
                    ((AppCompatTextView) developerDialog.findViewById(R.id.box8)).setText("0.0 A (DC)");

                    // Plain models hide the fifth label and value pair.
                    if (isSolarInverter) {
                        ((AppCompatTextView) developerDialog.findViewById(R.id.box10)).setText("0.0A");
                    } else {
                        developerDialog.findViewById(R.id.box10).setVisibility(View.GONE);
                        developerDialog.findViewById(R.id.box9).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFinish() {

                }
            }.start();

            // Cancels the timer as soon as the dialog is dismissed, including the dismissal in
            // onDestroyView.
            developerDialog.setOnDismissListener(dialog -> countDownTimer.cancel());

            developerDialog.show();
        }
    }

    /**
     * Dismisses both stored dialogs before the view is torn down, so neither stays on screen bound
     * to views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        // Close dialog if open previously.
        if (developerDialog != null && developerDialog.isShowing()) {
            developerDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void showInfo() {
        // Builds a new dialog on each dial tap; OK dismisses whatever alertDialog holds at tap
        // time, which is this dialog unless another has been stored since.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_solar_utilization, null);
        sBuilder = new AlertDialog.Builder(getActivity()).setView(layout);
        TextView ok = layout.findViewById(R.id.tvOK);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog = sBuilder.create();
        alertDialog.show();
    }

}
