/*
 * Renders an inverter's live status from a status Bundle, and sends the inverter's power switch
 * command. setData must run only after onViewCreated has looked up the views. It decodes mains
 * availability, the switch state and the currents into fields, then takes a plain or a solar
 * rendering path, chosen by the home fragment's model flag. Both paths derive a battery percentage
 * and a backup time, show "--" until the home fragment's shared reading counter passes 2, and
 * speak one summary once the counter reaches 2. The solar path also drives a utilisation dial, a
 * text split of current sources, and tinted and rotated flow arrows. Clicks toggle the switch over
 * MQTT or a device command, or open the manual, an info dialog, a solar dialog or a live readout.
 */
package com.lorriro.ui.inverter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.github.anastr.speedviewlib.SpeedView;
import com.github.anastr.speedviewlib.components.Section;
import com.lorriro.R;
import com.lorriro.product.inverter.CommandGenerator;
import com.lorriro.product.inverter.InverterConstants.InverterCommands;
import com.lorriro.product.inverter.InverterPref;
import com.lorriro.product.inverter.internet.DataUtil;
import com.lorriro.view.TextView;
import com.vsk.view.BatteryView;

/**
 * Keeps its views and the last derived readings between setData calls. The percentage and the
 * charging and discharging fields carry over from one reading to the next, so a new reading is
 * compared with earlier ones. Battery state, fuse state and the reading counter are read from the
 * InverterHomeFragment passed in, which the class also writes to.
 */
public class StatusFragment extends BaseFragment implements View.OnClickListener {
    private InverterHomeFragment mInverterHomeFragment;
    private View mView;
    private AlertDialog.Builder sBuilder;
    private TextView mMode;
    private TextView mBatteryRemaining;
    private TextView mBatteryPercentage;
    private ImageButton mPowerButton;
    private TextView mPowerButtonValue;
    private TextView mLoadValue;
    private ImageView mInverterIcon;
    private SpeedView speedView;
    private TextView mManual;
    private ImageView mInfo;
    private BatteryView mBatteryPercentageView;
    private ImageView loadState;
    private TextView mMainLoadMode;
    private TextView mModeValue;
    private TextView mSolarBackUpRemaining;
    /**
     * Set to true in the render paths when the shared reading counter reaches 2. It is consumed,
     * and the summary spoken, on the next reading that is not the first loading one.
     */
    private boolean speakWelcomeMessage = false;
    private LinearLayout mInverterInfo;
    private TextView mConnectedTo, mModel, mSerialNumber, mMacId, mFirmwareVersion, mParameter;
    private TableRow mWiFiMacIdRow, mWifiFirmwareRow, mSSIDNameRow;
    private TextView mWiFiMacId, mWifiFirmware, mSSIDName;
    private boolean powerSwitch;
    private Dialog developerDialog;
    /**
     * Holds only bit 0x8 of BACK_UP_MODE_STATUS, so it is always 0 or 8.
     */
    private int modeStatus;
    /**
     * True exactly when modeStatus is 8. Both render paths, the utilisation dial and
     * getBatteryPercentage branch on it.
     */
    private boolean isMainAvailable = false;
    private int devOptionClickCount = 0;
    /**
     * The raw BLE duty value for the dial. setUpUtilizationDial reads it only when Wi-Fi mode is
     * off.
     */
    private int solar_duty_ble;
    private int loadCurrent, solarCurrent;
    /**
     * The last percentage shown. The spoken summary reuses it, so speech reports the value
     * computed in the same call.
     */
    private int percentage;
    private boolean isHolidayModeEnabled;
    private boolean isSolarInverter;
    private long devOptionClickInitTime;
    private TextView solarUtilisationDial;

    private TextView mInverterStatusInfo1, mInverterStatusInfo2, mInverterStatusInfo3;
    private View mLayoutInverterStatusInfo;
    private ImageView mIvSolarIndicator, mIvSolarIndicatorArrow, mIvMainsIndicator, mIvMainsIndicatorArrow, mIvLoadIndicator, mIvLoadIndicatorArrow, mIvBatteryIndicatorArrow;
    private ImageView mIvInverterImage;
    /**
     * True only for the first reading after creation. That reading shows loading text and a 0
     * battery level, and skips the percentage, backup time and speech.
     */
    private boolean isBatteryStatusLoading = true;
    /**
     * Both flags start true. A reading with mains available clears the discharging flag, and a
     * reading without mains clears the charging flag. While a flag is still true,
     * getBatteryPercentage uses the fresh value without comparing it to a stored one.
     */
    private boolean mBatteryChargingFlag = true;
    private boolean mBatteryDisChargingFlag = true;
    /**
     * Written at the end of the no-mains branch of getBatteryPercentage. The mains branch reads
     * it, so a charging reading never shows less than the last no-mains value.
     */
    private int batteryPercentCharging;
    /**
     * Written at the end of the mains branch of getBatteryPercentage. The no-mains branch reads
     * it, so a no-mains reading never shows more than the last mains value.
     */
    private int batteryPercentDischarging;
    /**
     * Set by showSolarInverterStatusInBrief only when mains is off, solar is present, the battery
     * is not charged and the currents are not both zero. Otherwise it keeps its previous value.
     */
    private boolean mSolarChargingBattery;
    /**
     * These three are per-bank voltage thresholds, recomputed on every getBatteryPercentage call
     * from the battery count.
     */
    private float batteryLowChargeFactor;
    private float batteryLowDischargeFactor;
    private float batteryFactor;
    /**
     * When true, the power button shows a toast instead of a confirmation dialog.
     */
    private boolean skipConnection = false;
    /**
     * Built on the first info click and reused afterwards, so mInverterInfo is attached to a
     * single dialog.
     */
    private AlertDialog mInfoDialog;

    /**
     * Stores the home fragment, skipConnection and the solar flag in fields, not in arguments. The
     * bundle becomes the arguments, which later supply the name, model, serial number, MAC id,
     * product image, manual link and battery type.
     */
    public static StatusFragment newInstance(InverterHomeFragment inverterHomeFragment, boolean skipConnection, Bundle bundle, boolean isSolarInverter) {
        StatusFragment fragment = new StatusFragment();
        fragment.mInverterHomeFragment = inverterHomeFragment;
        fragment.skipConnection = skipConnection;
        fragment.isSolarInverter = isSolarInverter;
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Chooses between the solar and the plain layout. isSolarInverter must therefore be set,
     * through newInstance, before the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isSolarInverter) {
            mView = inflater.inflate(R.layout.fragment_status_solar_home, container, false);
        } else {
            mView = inflater.inflate(R.layout.fragment_status, container, false);
        }
        return mView;
    }

    /**
     * Sets up preferences and speech before the views and listeners. initComponents uses the mView
     * stored by onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initSharedPreference();
        initTextToSpeech();
        initComponents(mView);
        initListeners();
    }

    /**
     * Looks up every view once, so the render paths can write to the fields without further
     * lookups. It also builds the info panel that the info dialog shows later.
     */
    private void initComponents(View view) {
        mPowerButton = view.findViewById(R.id.powerButton);
        mInfo = view.findViewById(R.id.info);
        mInverterIcon = view.findViewById(R.id.inverterIcon);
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

        // This uses the same id as loadState, so mIvMainsIndicator and loadState are the same
        // ImageView. The drawable set through loadState and the tint set here both apply to it.
        mIvMainsIndicator = view.findViewById(R.id.ivLoadState);
        mIvMainsIndicatorArrow = view.findViewById(R.id.ivMainsArrow);

        mIvLoadIndicator = view.findViewById(R.id.ivMainState);
        mIvLoadIndicatorArrow = view.findViewById(R.id.ivLoadArrow);
        mIvBatteryIndicatorArrow = view.findViewById(R.id.ivBatteryArrow);
        mIvInverterImage = view.findViewById(R.id.ivInverterImage);

        // Inflated with no parent, so the panel can later be handed to an AlertDialog as its
        // content view.
        mInverterInfo = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_inverter_info, null);
        mConnectedTo = mInverterInfo.findViewById(R.id.connected_to);
        mModel = mInverterInfo.findViewById(R.id.model);
        mSerialNumber = mInverterInfo.findViewById(R.id.serialNumber);
        mMacId = mInverterInfo.findViewById(R.id.mac_id);
        mFirmwareVersion = mInverterInfo.findViewById(R.id.inverter_firmware);
        mParameter = mInverterInfo.findViewById(R.id.tvParameter);
        // Hidden here; setData makes it visible only for solar inverters.
        mParameter.setVisibility(View.INVISIBLE);

        mWiFiMacIdRow = mInverterInfo.findViewById(R.id.wifiMacId);
        mWiFiMacId = mInverterInfo.findViewById(R.id.wifi_mac_id);

        mWifiFirmwareRow = mInverterInfo.findViewById(R.id.wifiFirmware);
        mWifiFirmware = mInverterInfo.findViewById(R.id.wifi_firmware);
        mSSIDNameRow = mInverterInfo.findViewById(R.id.ssidName);
        mSSIDName = mInverterInfo.findViewById(R.id.ssid_name);
        speedView = view.findViewById(R.id.speedView);
        solarUtilisationDial = view.findViewById(R.id.tv_solar_dial);
        // Glide loads the product_image argument into the icon. This requires the arguments bundle
        // that newInstance set.
        Glide.with(this).load(getArguments().getString("product_image")).fitCenter().into(mInverterIcon);
        // Replaces the dial's default sections with five equal bands, each covering a fifth of the
        // range, with a 12 dp width. An exception is only printed, so initialisation still
        // completes.
        if (isSolarInverter) {
            try {
                speedView.getSections().clear();
                speedView.addSections(new Section(0f, .2f, Color.parseColor("#dc4451"), speedView.dpTOpx(12f)),
                        new Section(.2f, .4f, Color.parseColor("#fd8002"), speedView.dpTOpx(12f)),
                        new Section(.4f, .6f, Color.parseColor("#8fec90"), speedView.dpTOpx(12f)),
                        new Section(.6f, .8f, Color.parseColor("#02ff00"), speedView.dpTOpx(12f)),
                        new Section(.8f, 1f, Color.parseColor("#fd0600"), speedView.dpTOpx(12f)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both branches register the power button, info, manual and icon. Only solar inverters also
     * route taps on the dial and the inverter image to onClick.
     */
    private void initListeners() {
        if (isSolarInverter) {
            speedView.setOnClickListener(this);
            mPowerButton.setOnClickListener(this);
            mInfo.setOnClickListener(this);
            mManual.setOnClickListener(this);
            mInverterIcon.setOnClickListener(this);
            mIvInverterImage.setOnClickListener(this);
        } else {
            mPowerButton.setOnClickListener(this);
            mInfo.setOnClickListener(this);
            mManual.setOnClickListener(this);
            mInverterIcon.setOnClickListener(this);
        }
    }

    /**
     * Stops any summary still being spoken, so speech ends when the fragment leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelSpeech();
    }

    /**
     * Entry point for each status reading. The db flag picks a voltage-based percentage and backup
     * time (true) or the reported charge ratio and remaining value (false).
     */
    protected void setData(Bundle bundle, boolean db) {
        // Returns early when not attached, because getString and getArguments below need a host.
        if (!isAdded()) {
            return;
        }

        mConnectedTo.setText(getArguments().getString("name"));
        mModel.setText(getArguments().getString("model_name"));
        mSerialNumber.setText(getArguments().getString("serial_number"));
        mMacId.setText(getArguments().getString("mac_id"));
        // The firmware arrives as an integer in tenths, so 25 is shown as 2.5.
        float firmwareVersion = bundle.getInt("FIRMWARE_VERSION ") / 10.0f;
        mFirmwareVersion.setText(String.valueOf(firmwareVersion));
        if (isSolarInverter) {
            mParameter.setVisibility(View.VISIBLE);
        }

        // In Wi-Fi mode each extra row is made visible only when its packet is present. Rows that
        // are not made visible keep their earlier visibility.
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            if (DataUtil.getInstance().getCurrentInfoPacket() != null) {
                mWiFiMacIdRow.setVisibility(View.VISIBLE);
                mWiFiMacId.setText(DataUtil.getInstance().getCurrentInfoPacket().getVG076().getVG132());
            }
            if (DataUtil.getInstance().getCurrentActualPacket() != null) {
                mWifiFirmwareRow.setVisibility(View.VISIBLE);
                mWifiFirmware.setText(DataUtil.getInstance().getCurrentActualPacket().getVG029().getVG012());
            }
            if (DataUtil.getInstance().getCurrentInfoPacket() != null && (DataUtil.getInstance().getCurrentInfoPacket().getVG076() != null) && (!TextUtils.isEmpty(DataUtil.getInstance().getCurrentInfoPacket().getVG076().getVG136()))) {
                mSSIDNameRow.setVisibility(View.VISIBLE);
                mSSIDName.setText(DataUtil.getInstance().getCurrentInfoPacket().getVG076().getVG136());
            }
        }
        // Read here but used only by the BLE branch of setUpUtilizationDial.
        solar_duty_ble = bundle.getInt("SOLAR_GAUGE_STATUS");
        // Both bundle currents are already in amperes; whole amperes feed only the BLE dial rule,
        // as the Wi-Fi rule compares the packet's currents scaled to amperes.
        loadCurrent = bundle.getInt("LOAD_CURRENT");
        // The cast truncates, so 3.9 becomes 3 before the dial rule compares it with loadCurrent.
        solarCurrent = (int) bundle.getFloat("SOLAR_CURRENT ");
        powerSwitch = bundle.getBoolean("POWER_BUTTON_STATUS");
        // Masking keeps bit 3 only. For example, 0x0C gives 8, so mains is available, while 0x04
        // gives 0.
        modeStatus = bundle.getInt("BACK_UP_MODE_STATUS") & 0x8;
        isMainAvailable = modeStatus == 0x8;
        isHolidayModeEnabled = bundle.getBoolean("HOLIDAY_MODE");
        // The button and its label follow the reported switch state on every reading, which also
        // resets any local toggle that was made.
        mPowerButton.setSelected(powerSwitch);
        mPowerButtonValue.setText(getString(R.string.inverter_switch, getString(powerSwitch ? R.string.on : R.string.off)));

        // The model check on the home fragment, not isSolarInverter, chooses which rendering path
        // runs.
        if (mInverterHomeFragment.isDupsSolarModel()) {
            executeSolarInverterModelLogic(bundle, db);
        } else {
            executeNormalInverterModelLogic(bundle, db);
        }
    }

    /**
     * In Wi-Fi mode the alarm bits come from the current packet, parsed from a string; otherwise
     * they come from the bundle. Integer.parseInt throws NumberFormatException on a non-numeric
     * value.
     */
    private void checkForSolarUtlization(Bundle bundle, String type) {
        int solarAlarmBits = type.equalsIgnoreCase("WIFI") ? Integer.parseInt(DataUtil.getInstance().getCurrentActualPacket().getVG029().getVG184()) : bundle.getInt("SOLAR_ALARM ");
        // The dial appears only when bit 15 (32768) and bit 5 (32) are both set and mains is off.
        // For example, 32800 is 32768 + 32 and shows the dial without mains, while 32768 alone
        // hides it.
        boolean connectionCheckBit = (solarAlarmBits & 32768) == 32768;
        boolean utlizationRatioCheckBit = (solarAlarmBits & 32) == 32;
        if (connectionCheckBit) {
            if (!utlizationRatioCheckBit || isMainAvailable) {
                hideSolarUtilizationDial();
            } else {
                setUpUtilizationDial(bundle);
            }
        } else {
            hideSolarUtilizationDial();
        }
    }

    private void hideSolarUtilizationDial() {
        speedView.setVisibility(View.INVISIBLE);
        solarUtilisationDial.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the dial and its label visible, fixes the range at 0 to 125, and animates the needle
     * to the duty value. The Wi-Fi duty comes from the packet and the BLE duty from the field set
     * in setData.
     */
    private void setUpUtilizationDial(Bundle bundle) {
        speedView.setVisibility(View.VISIBLE);
        solarUtilisationDial.setVisibility(View.VISIBLE);
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            // Both sides use integer division before they are compared. For example, packet values
            // 125 and 1150 become 12 and 11, so the check holds.
            boolean checkBattery = Integer.parseInt(DataUtil.getInstance().getCurrentActualPacket().getVG029().getVG017()) / 10 > Integer.parseInt(DataUtil.getInstance().getCurrentActualPacket().getVG029().getVG141()) / 100;
            int solar_duty_wifi = Integer.parseInt(DataUtil.getInstance().getCurrentActualPacket().getVG029().getvG213());
            // When the check above holds at a full duty of 100, the Wi-Fi dial shows 115, the same
            // override as the BLE path.
            solar_duty_wifi = checkBattery && solar_duty_wifi == 100 ? 115 : solar_duty_wifi;
            speedView.setMinSpeed(0f);
            speedView.setMaxSpeed(125f);
            speedView.speedTo(getGaugeValue(solar_duty_wifi));
        } else {
            // For example, a duty of 100 with loadCurrent 6 and solarCurrent 5 shows 115. A duty
            // of 100 with solarCurrent 6 shows 100.
            int dutyValue = solar_duty_ble == 100 && loadCurrent > solarCurrent ? 115 : solar_duty_ble;
            speedView.setMinSpeed(0f);
            speedView.setMaxSpeed(125f);
            speedView.speedTo(getGaugeValue(dutyValue));
        }
    }

    /**
     * Renders the plain model. The mode block first sets texts, icons and visibilities. The
     * battery block then fills in the percentage and backup time. The counter update at the end
     * arms the spoken summary.
     */
    private void executeNormalInverterModelLogic(Bundle bundle, boolean db) {
        int loadPercentage = bundle.getInt("LOAD_PERCENTAGE");
        if (isMainAvailable) {
            // Animates charging only when the battery is not yet charged and the fuse is not
            // blown. The TURBO_CHARGING flag is passed along as the second argument.
            mBatteryPercentageView.setBatteryCharging(!mInverterHomeFragment.batteryCharged && !mInverterHomeFragment.fuseBlown, bundle.getBoolean("TURBO_CHARGING"));
            mBatteryRemaining.setText(mInverterHomeFragment.batteryCharged ? R.string.battery_charged : R.string.battery_charging);
            mBatteryRemaining.setVisibility(mInverterHomeFragment.fuseBlown ? View.GONE : View.VISIBLE);
            mMode.setVisibility(mInverterHomeFragment.fuseBlown ? View.GONE : View.VISIBLE);
            mMode.setText(R.string.load_on_mains);
            loadState.setImageResource(R.drawable.ic_solar_mains);
            mModeValue.setText(getString(R.string.mains_available) + " " + bundle.get("MAIN_VOLTAGE") + "V");
            mModeValue.setTextColor(Color.GREEN);
            // Clearing the load text on mains leaves the load percentage visible only while
            // running without mains.
            mLoadValue.setText(null);
        } else {
            mBatteryRemaining.setVisibility(View.VISIBLE);
            mMode.setVisibility(View.VISIBLE);
            mBatteryPercentageView.setBatteryCharging(false, false);
            mLoadValue.setText(getString(R.string.load_value, loadPercentage, getString(R.string.percentage_symbol)));
            if (bundle.getBoolean("MAIN_FORCE_CUT")) {
                mModeValue.setText(R.string.mains_force_cut);
                mModeValue.setTextColor(Color.RED);
            } else {
                mModeValue.setText(R.string.mains_fails);
                mModeValue.setTextColor(Color.RED);
            }
            // In this branch isMainAvailable is false, so modeStatus is always 0 and powerSwitch
            // alone picks standby or load-on-inverter.
            if (!powerSwitch && modeStatus == 0) {
                mMode.setText(R.string.stand_by_mode);
                loadState.setImageResource(R.drawable.ic_inverter);
                mBatteryRemaining.setVisibility(View.INVISIBLE);
            } else if (powerSwitch && modeStatus == 0) {
                loadState.setImageResource(R.drawable.ic_inverter);
                mMode.setText(getString(R.string.load_on_inverter));
            }
        }

        // Defaults to 0 h 0 min, so the spoken summary has values even when no backup time was
        // computed.
        int[] time = {0, 0};
        // The first reading shows loading text and skips the percentage and speech. The next
        // reading is the first to compute a value.
        if (isBatteryStatusLoading) {
            isBatteryStatusLoading = false;
            mBatteryRemaining.setText(getString(R.string.info_loading));
            mBatteryPercentage.setText(getString(R.string.info_loading));
            mBatteryPercentageView.setBatteryPercentage(0);
        } else {
            // Hidden while the home fragment reports low battery. Otherwise visible again, until
            // the fuse check after this block.
            mBatteryRemaining.setVisibility(mInverterHomeFragment.lowBattery ? View.INVISIBLE : View.VISIBLE);
            if (db) {
                // The voltage-based estimate is clamped again and capped at 97 unless the home
                // fragment reports the battery as charged. For example, 99 is shown as 97 until
                // then.
                int battPercentDB = getBatteryPercentage(bundle);
                battPercentDB = getMaskedBattPercentage(battPercentDB);
                percentage = battPercentDB <= 97 ? battPercentDB : (mInverterHomeFragment.batteryCharged ? battPercentDB : 97);
                // Numbers appear only after more than two readings have been counted; until then
                // the label shows "--".
                if (mInverterHomeFragment.mStatusReadingCount > 2) {
                    mBatteryPercentage.setText(mInverterHomeFragment.lowBattery ? getString(R.string.low_battery) : getString(R.string.battery_percentage, String.valueOf(percentage), getString(R.string.percentage_symbol)));
                } else {
                    mBatteryPercentage.setText("--");
                }
                // Low battery draws an empty level even though the percentage stays stored for
                // speech.
                mBatteryPercentageView.setBatteryPercentage(mInverterHomeFragment.lowBattery ? 0 : percentage);

                if (!isMainAvailable) {
                    time = getBackupTime(bundle);
                    if (mInverterHomeFragment.mStatusReadingCount > 2) {
                        mBatteryRemaining.setText(time[0] > 24 ? getString(R.string.battery_remaining_above_24) : getString(R.string.battery_remaining, time[0], time[1]));
                    } else {
                        mBatteryRemaining.setText("--");
                    }
                }
            } else {
                // For example, 60 out of a capacity of 150 gives 40. A capacity of 0 gives
                // Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0 and the
                // clamp turns into 100 or 0.
                float battPercent = (bundle.getInt("BATTERY_PERCENTAGE") * 100f) / bundle.getInt("BATTERY_CAPACITY");
                percentage = (int) battPercent;
                percentage = getMaskedBattPercentage(percentage);
                percentage = percentage <= 97 ? percentage : (mInverterHomeFragment.batteryCharged ? percentage : 97);
                if (mInverterHomeFragment.mStatusReadingCount > 2) {
                    mBatteryPercentage.setText(mInverterHomeFragment.lowBattery ? getString(R.string.low_battery) : getString(R.string.battery_percentage, String.valueOf(percentage), getString(R.string.percentage_symbol)));
                } else {
                    mBatteryPercentage.setText("--");
                }
                mBatteryPercentageView.setBatteryPercentage(mInverterHomeFragment.lowBattery ? 0 : percentage);

                if (!isMainAvailable) {
                    // The quotient is treated as hours by encodeBatteryRemainingToTime. For
                    // example, 450 gives 2.5, shown as 2 h 30 min.
                    float time_float = bundle.getFloat("BATTERY_REMAINING") / 180;
                    time = encodeBatteryRemainingToTime(time_float);
                    if (mInverterHomeFragment.mStatusReadingCount > 2) {
                        mBatteryRemaining.setText(time[0] > 24 ? getString(R.string.battery_remaining_above_24) : getString(R.string.battery_remaining, time[0], time[1]));
                    } else {
                        mBatteryRemaining.setText("--");
                    }
                }
            }

            // Speaks once per arming. The message depends on mains, standby or inverter running,
            // and mentions backup time only in the last case.
            if (speakWelcomeMessage) {
                String text;
                if (isMainAvailable) {
                    text = "Your Load is on mains, mains voltage is " + bundle.get("MAIN_VOLTAGE")
                            + " volts,battery is approximately " + percentage + " percentage.";
                } else if (!powerSwitch && modeStatus == 0) {
                    text = "Your inverter is in stand by mode. Mains is not available, battery is approximately "
                            + percentage + " percentage.";
                } else {
                    text = "Mains is not available, battery is approximately "
                            + percentage + " percentage ," + "backup time is "
                            + ((time[0] > 24) ? "more than 24 hours." : "around " + time[0] + " hours " + time[1] + " minutes.") + " You are running " + loadPercentage + " percentage load.";
                }
                speakWelcomeMessage = false;
                speakText(text);
            }
        }

        // A blown fuse hides the label only while it reads the charging text. Low battery leaves
        // the visibility set above untouched.
        if (mBatteryRemaining.getText() != null && !mInverterHomeFragment.lowBattery) {
            mBatteryRemaining.setVisibility((mInverterHomeFragment.fuseBlown && getString(R.string.battery_charging).equalsIgnoreCase(mBatteryRemaining.getText().toString())) ? View.GONE : View.VISIBLE);
        }
        // The counter rises after rendering. If it starts at 0, the first call shows loading, the
        // second reaches 2 and arms speech, the third speaks, and the fourth is the first to show
        // numbers.
        ++mInverterHomeFragment.mStatusReadingCount;
        if (mInverterHomeFragment.mStatusReadingCount == 2) {
            speakWelcomeMessage = true;
        }
    }

    /**
     * Renders the solar model. It computes solar presence and the mains charge current test first,
     * because the brief text, the charging icon and the arrows all depend on them.
     */
    private void executeSolarInverterModelLogic(Bundle bundle, boolean db) {
        boolean isSolarAvailable = (bundle.getInt("SOLAR_ALARM ") & 0x20) == 0x20;
        // A mains charging current below 0.5 counts as no real mains charging.
        boolean isCompensationCurrent = bundle.getFloat("MAINS_CHARGING_CURRENT ") < 0.5;

        // Must run before the mains-off charging icon below, because it updates
        // mSolarChargingBattery for this reading.
        showSolarInverterStatusInBrief(isMainAvailable, isSolarAvailable, bundle);

        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            checkForSolarUtlization(bundle, "WIFI");
        } else {
            checkForSolarUtlization(bundle, "BLE");
        }

        int loadPercentage = bundle.getInt("LOAD_PERCENTAGE");
        if (isMainAvailable) {
            // Charging is animated only when the battery is not charged, the fuse is not blown,
            // and either solar is present or mains charge current is at least 0.5.
            boolean isBatteryCharging = !mInverterHomeFragment.batteryCharged && !mInverterHomeFragment.fuseBlown && (isSolarAvailable || !isCompensationCurrent);
            mBatteryPercentageView.setBatteryCharging(isBatteryCharging, bundle.getBoolean("TURBO_CHARGING"));
            mBatteryRemaining.setText(mInverterHomeFragment.batteryCharged ? R.string.battery_charged : R.string.battery_charging);
            mMode.setVisibility(mInverterHomeFragment.fuseBlown ? View.GONE : View.VISIBLE);
            mMode.setText(R.string.load_on_mains);
            loadState.setImageResource(R.drawable.ic_solar_mains);
            mModeValue.setText(getString(R.string.mains_available) + " " + bundle.get("MAIN_VOLTAGE") + "V");
            mMainLoadMode.setText(getString(R.string.mains_available_text));
            mLoadValue.setText(null);
        } else {
            // With mains off, charging is shown only when solar is present, the battery is not
            // charged, and the brief split found solar current above load current.
            mBatteryPercentageView.setBatteryCharging((!mInverterHomeFragment.batteryCharged) && (mSolarChargingBattery) && isSolarAvailable, false);
            mMode.setVisibility(View.VISIBLE);
            mLoadValue.setText(loadPercentage + " " + getString(R.string.percentage_symbol));
            if (bundle.getBoolean("MAIN_FORCE_CUT")) {
                mModeValue.setText(R.string.mains_force_cut);
                mModeValue.setTextColor(Color.RED);
                mMainLoadMode.setText(R.string.mains_force_cut);
            } else if (bundle.getBoolean("MAIN_FORCE_CUT_SOLAR_ALARM")) {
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
                // Unlike the plain path, the load percentage is appended to the mode text itself.
                mMode.setText(getString(R.string.load_on_inverter) + ":" + loadPercentage + getString(R.string.percentage_symbol));
            }
        }

        if (isBatteryStatusLoading) {
            isBatteryStatusLoading = false;
            mBatteryRemaining.setText(getString(R.string.info_loading));
            mBatteryPercentage.setText(getString(R.string.info_loading));
            mBatteryPercentageView.setBatteryPercentage(0);
        } else {
            if (db) {
                int battPercentDB = getBatteryPercentage(bundle);
                battPercentDB = getMaskedBattPercentage(battPercentDB);
                percentage = battPercentDB <= 97 ? battPercentDB : (mInverterHomeFragment.batteryCharged ? battPercentDB : 97);
                if (mInverterHomeFragment.mStatusReadingCount > 2) {
                    // A charged battery shows the charged text in place of the number once more
                    // than two readings have been counted.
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
                    int[] time = getBackupTime(bundle);
                    if (mInverterHomeFragment.mStatusReadingCount > 2) {
                        mBatteryRemaining.setText(time[0] > 24 ? getString(R.string.battery_remaining_above_24) : getString(R.string.battery_remaining, time[0], time[1]));
                    } else {
                        mBatteryRemaining.setText("--");
                    }
                }
            } else {
                float battPercent = (bundle.getInt("BATTERY_PERCENTAGE") * 100f) / bundle.getInt("BATTERY_CAPACITY");
                percentage = (int) battPercent;

                // This recomputes the percentage, forcing 100 when the home fragment reports the
                // battery as charged and otherwise using the same charge-to-capacity ratio as the
                // line above.
                percentage = mInverterHomeFragment.batteryCharged ? 100 : (int) ((bundle.getInt("BATTERY_PERCENTAGE") * 100f) / bundle.getInt("BATTERY_CAPACITY"));
                percentage = getMaskedBattPercentage(percentage);
                percentage = percentage <= 97 ? percentage : (mInverterHomeFragment.batteryCharged ? percentage : 97);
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
                    float time_float = bundle.getFloat("BATTERY_REMAINING") / 180;
                    int[] time = encodeBatteryRemainingToTime(time_float);
                    if (mInverterHomeFragment.mStatusReadingCount > 2) {
                        mBatteryRemaining.setText(time[0] > 24 ? getString(R.string.battery_remaining_above_24) : getString(R.string.battery_remaining, time[0], time[1]));
                    } else {
                        mBatteryRemaining.setText("--");
                    }
                }
            }

            if (speakWelcomeMessage) {
                String text;
                if (isMainAvailable) {
                    text = "Your Load is on mains, mains voltage is " + bundle.get("MAIN_VOLTAGE")
                            + " volts,battery is approximately " + percentage + " percentage.";
                } else if (!powerSwitch && modeStatus == 0) {
                    text = "Your inverter is in stand by mode. Mains is not available, battery is approximately "
                            + percentage + " percentage.";
                } else {
                    text = "Mains is not available, battery is approximately "
                            + percentage + " percentage, You are running " + loadPercentage + " percentage load.";
                }
                speakWelcomeMessage = false;
                speakText(text);
            }
        }

        // Solar presence is the bit 5 test made at the start of this method.
        String message = getString((isSolarAvailable) ? R.string.sm_solar_available : R.string.sm_solar_not_available);
        mSolarBackUpRemaining.setText(message);

        // The arrows and icons are refreshed on every reading, including the first loading one.
        controlSolarInverterArrowsAndIcons(isMainAvailable, bundle);
        ++mInverterHomeFragment.mStatusReadingCount;
        if (mInverterHomeFragment.mStatusReadingCount == 2) {
            speakWelcomeMessage = true;
        }
    }

    /**
     * Fills the three-line summary of where current goes and keeps mSolarChargingBattery up to
     * date. The panel is hidden whenever there is nothing to split or the battery is already
     * charged.
     */
    private void showSolarInverterStatusInBrief(final boolean isMainAvailable, final boolean isSolarAvailable, final Bundle bundle) {
        // This uses the raw bundle currents, not the whole-ampere solarCurrent and loadCurrent
        // fields set in setData.
        float solarCurrent = bundle.getFloat("SOLAR_CURRENT ");
        if (isMainAvailable) {
            if ((!mInverterHomeFragment.batteryCharged) && isSolarAvailable) {
                mLayoutInverterStatusInfo.setVisibility(View.VISIBLE);
            } else {
                mLayoutInverterStatusInfo.setVisibility(View.GONE);
            }

            int fromSolarPer = 0;
            // Without the positive-sum guard, zero mains and solar current would divide by zero.
            // With that guard the split becomes 0% solar and 100% mains.
            if ((bundle.getFloat("MAINS_CHARGING_CURRENT ") + solarCurrent) > 0) {
                // For example, a mains charge of 3 A and solar of 1 A give 25% from solar and 75%
                // from mains.
                fromSolarPer = (int) ((solarCurrent / (bundle.getFloat("MAINS_CHARGING_CURRENT ") + solarCurrent)) * 100);
            }
            // Math.min caps the mains share at 100 when the solar share is 0 or negative.
            int fromMainsPer = Math.min((100 - fromSolarPer), 100);
            mInverterStatusInfo1.setText(R.string.sm_battery_charging);
            mInverterStatusInfo2.setText(getString(R.string.sm_from_solar) + (fromSolarPer > 0 ? fromSolarPer + "%" : "0%"));
            mInverterStatusInfo3.setText(getString(R.string.sm_from_mains) + fromMainsPer + "%");
        } else {
            if ((!mInverterHomeFragment.batteryCharged) && isSolarAvailable) {
                // Solar above load means the surplus charges the battery, and the battery-charging
                // wording is chosen.
                if (solarCurrent > bundle.getInt("LOAD_CURRENT")) {
                    mLayoutInverterStatusInfo.setVisibility(View.VISIBLE);
                    mSolarChargingBattery = true;

                    int fromSolarPer = 0;
                    // Both conditions reduce to solar above 1 A; at or below 1 A the load share
                    // stays 0.
                    if (solarCurrent > 0 && solarCurrent > 1) {
                        // One ampere is subtracted from the load before it is divided by solar.
                        // For example, a load of 4 A and solar of 6 A give 50% to the load and 50%
                        // to the battery. A load of 0 A gives −16, shown as 0%, with the battery
                        // at 100%.
                        fromSolarPer = (int) (((bundle.getInt("LOAD_CURRENT") - 1f) / solarCurrent) * 100);
                    }
                    int fromBatteryPer = Math.min((100 - fromSolarPer), 100);
                    mInverterStatusInfo1.setText(R.string.sm_solar_usage);
                    mInverterStatusInfo2.setText(getString(R.string.sm_solar_usage_battery_charging) + fromBatteryPer + "%");
                    mInverterStatusInfo3.setText(getString(R.string.sm_solar_usage_load_running) + (fromSolarPer > 0 ? fromSolarPer + "%" : "0%"));
                } else if (solarCurrent == 0 && bundle.getInt("LOAD_CURRENT") == 0) {
                    mLayoutInverterStatusInfo.setVisibility(View.GONE);
                } else {
                    mLayoutInverterStatusInfo.setVisibility(View.VISIBLE);
                    mSolarChargingBattery = false;

                    int fromSolarPer = 0;
                    if (bundle.getInt("LOAD_CURRENT") > 0) {
                        // For example, solar of 2 A with a load of 8 A gives 25% from solar and
                        // 75% from the battery.
                        fromSolarPer = (int) ((solarCurrent / bundle.getInt("LOAD_CURRENT")) * 100);
                    }
                    int fromBatteryPer = Math.min((100 - fromSolarPer), 100);
                    mInverterStatusInfo1.setText(R.string.sm_load_running);
                    mInverterStatusInfo2.setText(getString(R.string.sm_load_running_from_solar) + (fromSolarPer > 0 ? fromSolarPer + "%" : "0%"));
                    mInverterStatusInfo3.setText(getString(R.string.sm_load_running_from_battery) + fromBatteryPer + "%");
                }
            } else {
                mLayoutInverterStatusInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tints each flow icon as active or inactive and orients the battery arrow. Solar presence is
     * recomputed from bit 5 of SOLAR_ALARM.
     */
    private void controlSolarInverterArrowsAndIcons(final boolean isMainAvailable, final Bundle bundle) {
        boolean isSolarAvailable = (bundle.getInt("SOLAR_ALARM ") & 0x20) == 0x20;

        disableSolarInverterIndicators(mIvSolarIndicator, isSolarAvailable);

        disableSolarInverterIndicators(mIvSolarIndicatorArrow, isSolarAvailable);

        disableSolarInverterIndicators(mIvMainsIndicator, isMainAvailable);

        disableSolarInverterIndicators(mIvMainsIndicatorArrow, isMainAvailable);
        // The load path counts as active when mains is present or the inverter switch is on.
        disableSolarInverterIndicators(mIvLoadIndicator, (isMainAvailable || powerSwitch));
        disableSolarInverterIndicators(mIvLoadIndicatorArrow, (isMainAvailable || powerSwitch));

        disableSolarInverterIndicators(mIvInverterImage, powerSwitch);

        // The battery arrow is greyed when no current flows. This happens when solar, mains and
        // the switch are all off, or when only mains is present and its charge current is below
        // 0.5.
        if ((!isSolarAvailable && !isMainAvailable && !powerSwitch) || (!isSolarAvailable && isMainAvailable && bundle.getFloat("MAINS_CHARGING_CURRENT ") < 0.5f)) {
            disableSolarInverterIndicators(mIvBatteryIndicatorArrow, false);
        } else {
            disableSolarInverterIndicators(mIvBatteryIndicatorArrow, true);
            // Running on battery alone turns the arrow to 270 degrees.
            if (!isSolarAvailable && !isMainAvailable && powerSwitch) {
                rotateSolarInverterIndicators(mIvBatteryIndicatorArrow, true);
            } else if (!isSolarAvailable && isMainAvailable && bundle.getFloat("MAINS_CHARGING_CURRENT ") > 0.5f) {
                rotateSolarInverterIndicators(mIvBatteryIndicatorArrow, false);
            } else if (isSolarAvailable && isMainAvailable) {
                rotateSolarInverterIndicators(mIvBatteryIndicatorArrow, false);
            } else if (isSolarAvailable && (!isMainAvailable || bundle.getBoolean("MAIN_FORCE_CUT"))) {
                boolean isBatteryCharging = true;
                if (bundle.getFloat("SOLAR_CURRENT ") > bundle.getInt("LOAD_CURRENT")) {
                    isBatteryCharging = false;
                }
                rotateSolarInverterIndicators(mIvBatteryIndicatorArrow, isBatteryCharging);
            }
        }
    }

    /**
     * Despite the parameter name, this is a general active flag: true picks the active colour and
     * false the inactive one. It needs an attached activity to resolve the colours.
     */
    private void disableSolarInverterIndicators(ImageView imageView, boolean isSolarAvailable) {
        imageView.setColorFilter(ContextCompat.getColor(getActivity(), (isSolarAvailable) ? R.color.color_solar_status_indicator_active : R.color.color_solar_status_indicator_inactive));
    }

    /**
     * True rotates the image to 270 degrees and false to 90. Callers pick these orientations as
     * described above.
     */
    private void rotateSolarInverterIndicators(ImageView imageView, boolean isBatteryCharging) {
        imageView.setRotation((isBatteryCharging) ? 270 : 90);
    }

    public void batteryStatusHide() {
        mBatteryRemaining.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles every view registered in initListeners. Each case ends in a break, so a blocked
     * power tap falls through to nothing else.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.powerButton: {
                // Skipped-connection sessions and holiday mode both block the power switch with a
                // toast and open no dialog.
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                    break;
                }
                if (isHolidayModeEnabled) {
                    showInstantToast(getString(R.string.holiday_mode_active_disable_holiday_mode));
                    break;
                }
                showConfirmation();
            }
            break;
            case R.id.inverterIcon: {
                // On plain models a tap on the icon does nothing.
                if (isSolarInverter) {
                    showDeveloperDialog();
                }
            }
            break;
            case R.id.manual:
                String productManual = getArguments().getString("product_manual");
                // A null manual link is ignored. A link no app can handle shows a toast instead of
                // starting an activity.
                if (productManual != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(productManual));
                    if (browserIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(browserIntent);
                    } else {
                        Toast.makeText(getActivity(), "No application found to open this PDF.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.info:
                // The dialog is created once. Its gotIt listener reads mInfoDialog when tapped,
                // which is after the field has been assigned.
                if (mInfoDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(mInverterInfo);
                    mInverterInfo.findViewById(R.id.gotIt).setOnClickListener(view -> mInfoDialog.dismiss());
                    mInfoDialog = builder.create();
                }
                mInfoDialog.show();
                break;
            case R.id.speedView:
                showInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Asks to switch to the opposite of the button's current selected state. The dialog cannot be
     * cancelled by tapping outside it, and it is kept in alertDialog so onDestroyView can dismiss
     * it.
     */
    private void showConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.confirm_inverter_power, getString(mPowerButton.isSelected() ? R.string.off : R.string.on)));
        builder.setPositiveButton(getText(R.string.yes), (dialog, id) -> {
            changePowerButtonStatus();
            disableView(mPowerButton, 600);
        }).setNegativeButton(R.string.no, (dialog, id) -> dialog.dismiss());
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Updates the UI first, then the shared status bundle, then sends the command. The next status
     * reading resets the button to whatever the inverter reports. For example, a selected button
     * becomes unselected, is labelled off, and sends VG094:0 in Wi-Fi mode or a switch command
     * with false over the device link.
     */
    private void changePowerButtonStatus() {
        boolean button = mPowerButton.isSelected();
        mPowerButton.setSelected(!button);
        mPowerButtonValue.setText(getString(R.string.inverter_switch, getString(button ? R.string.off : R.string.on)));
        vibrateDevice();
        // Writing into the home fragment's status bundle lets other readers of that bundle see the
        // new switch state before the next reading arrives.
        mInverterHomeFragment.mInverterStatus.putBoolean("POWER_BUTTON_STATUS", !button);
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            mInverterHomeFragment.sendCommandThroughMQTT("VG094:" + (!button ? String.valueOf(1) : String.valueOf(0)));
        } else {
            mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_POWER_BUTTON_STATUS, CommandGenerator.setSwitchStatusCommand(!button));
        }
    }

    /**
     * Estimates the percentage from bank voltage, scaled by the number of batteries. Readings with
     * mains use a charging curve and readings without mains use a load-adjusted discharging curve.
     * The result is bounded by the last value from the opposite curve, using the flags and stored
     * values described at the fields.
     */
    private int getBatteryPercentage(Bundle bundle) {
        int batteryPercentage;
        int totalBatteries = bundle.getInt("NO_OF_BATTERIES");
        float batteryVoltage = bundle.getFloat("BATTERY_VOLTAGE");

        // A tubular battery type, compared case-insensitively after trimming, uses a 12.8 V floor
        // per battery while charging; any other type uses 12.6 V.
        float LOW_CHARGE_VOLTAGE = getArguments().getString("battery_type").toLowerCase().trim().equalsIgnoreCase(getString(R.string.tubular).toLowerCase().trim()) ?
                12.8f :
                12.6f;
        // For two batteries of the tubular type this gives 25.6, 20.8 and 28 V.
        this.batteryLowChargeFactor = (LOW_CHARGE_VOLTAGE) * totalBatteries;
        this.batteryLowDischargeFactor = (10.4f) * totalBatteries;
        this.batteryFactor = (14) * totalBatteries;

        // A charged battery returns 100 in either branch before any flag or stored value is
        // updated.
        if (isMainAvailable) {
            this.mBatteryDisChargingFlag = false;
            if (mInverterHomeFragment.batteryCharged) {
                return 100;
            } else {
                float LOW_BATTERY_VOLTAGE = batteryLowChargeFactor;
                if (batteryVoltage < LOW_BATTERY_VOLTAGE) {
                    batteryVoltage = LOW_BATTERY_VOLTAGE;
                }
                // For one tubular battery at 13.4 V this gives (13.4 − 12.8) / (14 − 12) × 100 =
                // 30. A voltage below the floor is raised to it first, giving 0.
                batteryPercentage = (int) ((batteryVoltage - LOW_BATTERY_VOLTAGE) / (this.batteryFactor - (12 * totalBatteries)) * 100);
                if (mBatteryChargingFlag) {
                    batteryPercentage = getMaskedBattPercentage(batteryPercentage);
                } else {
                    // Once a reading without mains has occurred, the charging value is kept at or
                    // above the last discharging result. Only a higher reading replaces it.
                    if (batteryPercentage > batteryPercentCharging) {
                        batteryPercentage = getMaskedBattPercentage(batteryPercentage);
                    } else {
                        batteryPercentage = batteryPercentCharging;
                    }
                }
                batteryPercentDischarging = batteryPercentage;
                return batteryPercentage;
            }
        } else {
            this.mBatteryChargingFlag = false;
            if (mInverterHomeFragment.batteryCharged) {
                return 100;
            } else {
                float LOW_BATTERY_VOLTAGE = batteryLowDischargeFactor;
                if (batteryVoltage < LOW_BATTERY_VOLTAGE) {
                    batteryVoltage = LOW_BATTERY_VOLTAGE;
                }
                int loadPercentage = bundle.getInt("LOAD_PERCENTAGE");
                // The load lowers the top of the scale. For one battery at 11.4 V with 50% load:
                // (11.4 − 10.4) / ((14 − 0.35) − 12) × 100 = 60.6, cast to 60.
                batteryPercentage = (int) ((batteryVoltage - batteryLowDischargeFactor) / ((this.batteryFactor - (loadPercentage * 0.007)) - (12 * totalBatteries)) * 100);
                if (mBatteryDisChargingFlag) {
                    batteryPercentage = getMaskedBattPercentage(batteryPercentage);
                } else {
                    // Once a reading with mains has occurred, the discharging value is kept at or
                    // below the last charging result. Only a lower reading replaces it.
                    if (batteryPercentage < batteryPercentDischarging) {
                        batteryPercentage = getMaskedBattPercentage(batteryPercentage);
                    } else {
                        batteryPercentage = batteryPercentDischarging;
                    }
                }
                batteryPercentCharging = batteryPercentage;
                return batteryPercentage;
            }
        }
    }

    /**
     * Returns {hours, minutes} of backup, from the home fragment's battery capacity in amp-hours,
     * the bank voltage and the load current in the bundle.
     */
    private int[] getBackupTime(Bundle bundle) {
        int batteryAH = mInverterHomeFragment.batteryCapacity;
        int totalBatteries = bundle.getInt("NO_OF_BATTERIES");
        float batteryFactor = 1.00f * batteryAH;
        float batteryFactor1 = 15f * totalBatteries;
        float batteryFactor2 = (12.2f) * totalBatteries;
        float batteryDvifactor = 10f * totalBatteries;
        float batteryVoltage = bundle.getFloat("BATTERY_VOLTAGE");

        if (batteryVoltage < batteryFactor2) {
            // Below 12.2 V per battery the usable amp-hours are derated. For one 150 Ah battery at 11.7 V: 150
            // - 150 / 15 * (0.5 * 10) = 100 Ah.
            batteryFactor = batteryAH - batteryAH / batteryFactor1 * ((batteryFactor2 - batteryVoltage) * batteryDvifactor);
        }

        // This reads the load current from the bundle again, not from the loadCurrent field.
        int loadCurrent = bundle.getInt("LOAD_CURRENT");
        // A load below 1 A is treated as 1 A. For example, 100 Ah with a 5 A load gives 20 hours.
        float time = (loadCurrent < 1) ? batteryFactor : batteryFactor / loadCurrent;

        time = time * 60;    // Converting hour value to minutes
        // A deep derating can make the amp-hours negative. For one 150 Ah battery at 10.6 V: 150 −
        // 10 × 16 = −10, which becomes 0 h 0 min.
        if (time < 0) {
            time = 0;
        }

        // For example, 1230 minutes splits into 20 hours and 30 minutes.
        int hours = (int) time / 60;
        int mins = (int) (time - (hours * 60));

        return new int[]{hours, mins};
    }

    private void showDeveloperDialog() {
        if (devOptionClickCount == 0) {
            devOptionClickInitTime = System.currentTimeMillis();
        }
        if (devOptionClickInitTime != 0 && (System.currentTimeMillis() - devOptionClickInitTime) > 20_000) {
            devOptionClickCount = 0;
            return;
        }

        devOptionClickCount++;
        devOptionClickCount = 0;

        developerDialog = new Dialog(getActivity());
        developerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        developerDialog.setCancelable(false);
        developerDialog.setContentView(R.layout.dialog_developer_screen);
        developerDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        developerDialog.getWindow().setGravity(Gravity.TOP);
        developerDialog.findViewById(R.id.ok).setOnClickListener(view -> developerDialog.dismiss());

        // Refreshes the readout once a second for up to Integer.MAX_VALUE milliseconds. Each tick
        // reads the home fragment's latest status bundle, so the values follow new readings.
        CountDownTimer timer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Stops the timer itself once the fragment is detached or the dialog is no longer
                // showing, so later ticks never touch a dismissed dialog.
                if (!isAdded() || developerDialog == null || !developerDialog.isShowing()) {
                    cancel();
                    return;
                }
                float batteryVoltage = mInverterHomeFragment.mInverterStatus.getFloat("BATTERY_VOLTAGE");
                String mainVoltage = mInverterHomeFragment.mInverterStatus.get("MAIN_VOLTAGE") + "V";
                String loadCurrent = mInverterHomeFragment.mInverterStatus.getInt("LOAD_CURRENT") + " A (DC)";
                String inverterCurrent = mInverterHomeFragment.mInverterStatus.getFloat("CHARGING_CURRENT") + " A (DC)";
                String solarCurrent = mInverterHomeFragment.mInverterStatus.getFloat("SOLAR_CURRENT ") + "A";

                // For example, 25.2 V over 2 batteries shows 12.6 per battery. A battery count of
                // 0 gives an Infinity or NaN result.
                float perBatteryVolt = batteryVoltage / mInverterHomeFragment.mInverterStatus.getInt("NO_OF_BATTERIES");
                ((AppCompatTextView) developerDialog.findViewById(R.id.box2)).setText(String.format(":  %sV(%s)",
                        String.format("%.1f", batteryVoltage), String.format("%.1f", perBatteryVolt)));

                // The appended V is stripped and the number parsed. Anything below 50 is shown as
                // 0V, so 32V becomes 0V. A value that does not parse throws NumberFormatException.
                mainVoltage = Float.parseFloat(mainVoltage.replace("V", "").trim()) < 50 ? "0V" : mainVoltage;
                ((AppCompatTextView) developerDialog.findViewById(R.id.box4)).setText(String.format(":  %s", mainVoltage));
                ((AppCompatTextView) developerDialog.findViewById(R.id.box6)).setText(String.format(":  %s", loadCurrent));
                ((AppCompatTextView) developerDialog.findViewById(R.id.box8)).setText(String.format(":  %s", inverterCurrent));
                // Plain models hide the solar current row and its label.
                if (isSolarInverter) {
                    ((AppCompatTextView) developerDialog.findViewById(R.id.box10)).setText(String.format(":  %s", solarCurrent));
                } else {
                    developerDialog.findViewById(R.id.box10).setVisibility(View.GONE);
                    developerDialog.findViewById(R.id.box9).setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
        // Cancelling on dismiss stops the ticks as soon as OK is pressed, without waiting for the
        // next tick's check.
        developerDialog.setOnDismissListener(dialog -> timer.cancel());
        developerDialog.show();
    }

    /**
     * Dismisses any dialog still showing before the view goes away, so neither stays on screen
     * after the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        if (developerDialog != null && developerDialog.isShowing()) {
            developerDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroyView();
    }

    //Solar Info Dialog
    private void showInfo() {
        // Builds a new dialog on every dial tap and stores it in alertDialog, the same field the
        // power confirmation uses.
        TextView okTv;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_solar_utilization, null);
        sBuilder = new AlertDialog.Builder(getActivity()).setView(view);
        okTv = view.findViewById(R.id.tvOK);
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses whatever alertDialog refers to when OK is tapped.
                alertDialog.dismiss();
            }
        });
        alertDialog = sBuilder.create();
        alertDialog.show();
    }

    /**
     * Splits fractional hours into whole hours and truncated minutes. For example, 2.75 gives 2 h
     * 45 min and 0.999 gives 0 h 59 min.
     */
    private int[] encodeBatteryRemainingToTime(float time_float) {
        int hours = (int) time_float;
        float min = time_float - hours;
        int minutes = (int) (min * 60.0);
        return new int[]{hours, minutes};
    }

    /**
     * Only widens the int duty to the float that speedTo takes.
     */
    private float getGaugeValue(int value) {
        return value;
    }

    /**
     * Clamps to the range 0 to 100. For example, −5 gives 0, 130 gives 100 and 42 is returned
     * unchanged.
     */
    private int getMaskedBattPercentage(int percentage) {
        if (percentage < 0) {
            return 0;
        }
        if (percentage > 100) {
            return 100;
        }
        return percentage;
    }
}
