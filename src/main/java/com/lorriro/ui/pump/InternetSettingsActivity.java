/*
 * Lets the user enter a Wi-Fi network name and password and sends them over Bluetooth Low Energy
 * to the product whose serial is stored under selectedProductSN. That product may be a pump,
 * stabilizer, fan, plug or a water heater of the Pebble model. Pressing Set validates the fields,
 * looks up the product, makes sure Bluetooth is on, then binds PumpBLService and connects to the
 * product's MAC address. Once GATT services are discovered, a chain of commands runs (serial
 * number, current date, SSID parts, password parts), and each later command is sent only after the
 * device replies to the one before it. The lastSendCommand field tells handleOnDataAvailable which
 * step a reply belongs to. After the last password part is answered, the credentials are saved per
 * serial number, the service is released and the screen closes.
 */
package com.lorriro.ui.pump;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Fan;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Stabilizer;
import com.lorriro.entity.Verano;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.fan.fragments.bldc.BldcFanHomeFragment;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.stabilizer.home.StabilizerHomeFragment;
import com.lorriro.ui.verano.SSIDPickerActivity;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.SpinView;

/**
 * Acts as the click listener for the Set and scan views. Product entities, the bound service and
 * the command state are kept in fields because one update spans several separate callbacks.
 */
public class InternetSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the system Bluetooth-enable dialog; a RESULT_OK answer resumes the
     * connection in onActivityResult.
     */
    private final int REQUEST_ENABLE_BT = 1;
    /**
     * Length limit shared by the field watchers, validateFields and the picked-SSID check;
     * fetchSSID and fetchPwdValues only split text that fits within 32 characters.
     */
    private final int MAX_INPUT_LENGTH = 32;
    /**
     * Spinner labels. The selection listener and validateFields compare against these exact
     * strings, so renaming one here changes both behaviours.
     */
    private final String[] securityType = new String[]{
            "Secured",
            "Not secured"
    };
    /**
     * Request code for SSIDPickerActivity, whose result carries the chosen name in the ssid_name
     * extra.
     */
    private final int REQUEST_SSID = 100;
    private EditText mSSID;
    private EditText mPassword;
    private AppCompatSpinner mSecurityMode;
    private CheckBox mCheckBox;
    private AppCompatButton mSet;
    private TextInputLayout mSSIDLayout;
    private TextInputLayout mPasswordLayout;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set in onServiceConnected and cleared when the service is lost or the flow ends;
     * sendCommandToDevice writes nothing while it is null.
     */
    private PumpBLService mBluetoothLeService;
    /**
     * Only the entity matching pdtType is loaded; the others stay null, and later code reads only
     * the one for the same product type.
     */
    private Pump pump;
    private Stabilizer stabilizer;
    private Plug plug;
    private Verano verano;
    private Fan fan;

    private ServiceConnection mServiceConnection = null;
    private String ssid = "";
    private String pwd = "";
    private String pwdValues[];
    private String ssidValues[];
    private boolean isMore = false;

    /**
     * Command code of the most recent write, which handleOnDataAvailable uses to decide which step
     * a reply answers.
     */
    private int lastSendCommand;
    private String cmd = "";
    /**
     * Product type from the product_config_code extra. PUMP, STABILIZER, FAN, PLG and WATER_HEATER
     * each select a branch; an empty or unknown value makes Set do nothing after validation.
     */
    private String pdtType = "";
    /**
     * Read only together with WATER_HEATER, where it must equal VeranoConstants.TYPE_PEBBLE for
     * the heater branch to run.
     */
    private String productModel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_settings);
        initToolBar(getString(R.string.wifi_settings), true);
        // Runs before the views are set up; its listener can finish the activity if Bluetooth is
        // denied or unavailable.
        initBluetooth();
        initComponents();
        initSharedPreference();
        initHelpers();
        initActions();

        // The home fragments hold their MQTT helpers in static fields that may not exist yet,
        // hence the null checks; each existing helper is left with no callback.
        if (StabilizerHomeFragment.mqttHelper != null) {
            StabilizerHomeFragment.mqttHelper.setMQTTCallback(null);
        }
        if (PumpHomeFragment.mqttHelper != null) {
            PumpHomeFragment.mqttHelper.setMQTTCallback(null);
        }
        if (BldcFanHomeFragment.mqttHelper != null) {
            BldcFanHomeFragment.mqttHelper.setMQTTCallback(null);
        }

        // Both extras are optional; without them the fields keep their empty defaults.
        if (getIntent().hasExtra("product_config_code"))
            pdtType = getIntent().getStringExtra("product_config_code");

        if (getIntent().hasExtra("productModel"))
            productModel = getIntent().getStringExtra("productModel");

        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
        closeKeyBoardOnClick(findViewById(R.id.rootView));
    }

    private void initComponents() {
        // Initialize all UI heading and fields
        mSet = findViewById(R.id.set);
        ImageView scan = findViewById(R.id.scan);
        mSSID = findViewById(R.id.ssid);
        mPassword = findViewById(R.id.password);
        mSecurityMode = findViewById(R.id.securityMode);
        // Spinner positions follow the order of securityType, which the selection listener relies
        // on when it indexes the array.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, securityType);
        mSecurityMode.setAdapter(adapter);
        mSSIDLayout = findViewById(R.id.ssidLayout);
        mPasswordLayout = findViewById(R.id.passwordLayout);
        mCheckBox = findViewById(R.id.checkBox);
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // show password
                mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                // hide password
                mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        //set action listeners
        mSet.setOnClickListener(this);
        scan.setOnClickListener(this);

        // These watchers only show an error message and do not stop typing past the limit, so
        // validateFields must still reject long input.
        setEditTextMaxLength(mSSID, mSSIDLayout, MAX_INPUT_LENGTH, getString(R.string.max_char_limit_pump));
        setEditTextMaxLength(mPassword, mPasswordLayout, MAX_INPUT_LENGTH, getString(R.string.max_char_limit_pwd_pump));

        mSecurityMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes securityType directly, so the adapter order and these case
                // labels must agree. Hiding the password layout for Not secured matches
                // validateFields, which clears the password in that mode.
                String mode = securityType[position];
                switch (mode) {
                    case "Secured":
                        mCheckBox.setVisibility(View.VISIBLE);
                        mPasswordLayout.setVisibility(View.VISIBLE);
                        break;

                    case "Not secured":
                        mCheckBox.setVisibility(View.GONE);
                        mPasswordLayout.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Adds a watcher that, on every change, sets the layout error when the untrimmed text is
     * longer than length and clears it otherwise. Example: with length 32, typing a 33rd character
     * shows errorMsg and deleting it removes the message.
     */
    public void setEditTextMaxLength(EditText editText, TextInputLayout textInputLayout, int length, String errorMsg) {
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getText().length() > length) {
                    textInputLayout.setError(errorMsg);
                } else {
                    textInputLayout.setError(null);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Set proceeds only when validateFields passes and then dispatches on pdtType; scan opens
        // the SSID picker instead.
        switch (v.getId()) {
            case R.id.set:
                if (validateFields()) {
                    if (pdtType.equals("PUMP")) {
                        updateInternetSettings();
                    } else if (pdtType.equals("STABILIZER")) {
                        updateInternetSettingsStabilizer();
                        disableView(mSet, 1000);
                    } else if (pdtType.equals("FAN")) {
                        updateInternetSettingsFan();
                    } else if (pdtType.equals("PLG")) {
                        updateInternetSettingsPlug();
                    } else if (pdtType.equals("WATER_HEATER") && productModel.equals(VeranoConstants.TYPE_PEBBLE)) {
                        updateInternetSettingsHeater();
                    }
                }
                break;
            case R.id.scan:
                startActivityForResult(new Intent(this, SSIDPickerActivity.class), REQUEST_SSID);
                break;
        }
    }

    /**
     * Loads the Pebble heater by the serial stored under selectedProductSN and keeps it in verano,
     * where onServiceConnected and the save step read it. An empty MAC sets the connection error,
     * but missing BLE support is checked second and overwrites that message; either error shows an
     * alert that finishes the activity. If Bluetooth is off, enableBlueTooth opens the system
     * dialog and the flow resumes from onActivityResult; otherwise the HUD is shown and the
     * service is bound.
     */
    private void updateInternetSettingsHeater() {
        // Fetch and validate MAC address
        String productSn = getSharedPreferences().getString("selectedProductSN", "");
        verano = mVeranoActions.getVerano(productSn);
        String macAddress = verano != null ? verano.getMacAddress() : "";
        String error = null;
        if (TextUtils.isEmpty(macAddress)) {
            error = getString(R.string.error_ble_connection);
        }
        if (!Util.hasBLESupport(this)) {
            error = getString(R.string.error_feature_not_available);
        }
        if (!TextUtils.isEmpty(error)) {
            showAlertAndExit(error, true);
            return;
        }
        hideLoadingProgress();

        // A false result means the enable dialog is open. The entity is already in its field, so
        // onActivityResult can start the service without repeating this lookup.
        if (enableBlueTooth()) {
            showProgress();
            startGattService();
        }
    }

    /**
     * Same steps as the heater path, with the product kept in plug; an unknown serial and a
     * product without a MAC both end up as an empty macAddress.
     */
    private void updateInternetSettingsPlug() {
        // Fetch and validate MAC address
        String productSn = getSharedPreferences().getString("selectedProductSN", "");
        plug = mPlugActions.getPlug(productSn);
        String macAddress = plug != null ? plug.getMacAddress() : "";
        String error = null;
        if (TextUtils.isEmpty(macAddress)) {
            error = getString(R.string.error_ble_connection);
        }
        if (!Util.hasBLESupport(this)) {
            error = getString(R.string.error_feature_not_available);
        }
        if (!TextUtils.isEmpty(error)) {
            showAlertAndExit(error, true);
            return;
        }
        hideLoadingProgress();

        if (enableBlueTooth()) {
            showProgress();
            startGattService();
        }
    }

    /**
     * Same checks for a fan, kept in fan so the connect and save steps can read its MAC and serial
     * number.
     */
    private void updateInternetSettingsFan() {
        // Fetch and validate MAC address
        String productSn = getSharedPreferences().getString("selectedProductSN", "");
        fan = mFanActions.getFan(productSn);
        String macAddress = fan != null ? fan.getMacAddress() : "";
        String error = null;
        if (TextUtils.isEmpty(macAddress)) {
            error = getString(R.string.error_ble_connection);
        }
        if (!Util.hasBLESupport(this)) {
            error = getString(R.string.error_feature_not_available);
        }
        if (!TextUtils.isEmpty(error)) {
            showAlertAndExit(error, true);
            return;
        }
        hideLoadingProgress();

        if (enableBlueTooth()) {
            showProgress();
            startGattService();
        }
    }

    /**
     * Same checks for a stabilizer; onClick also disables the Set view after this call returns.
     */
    private void updateInternetSettingsStabilizer() {
        // Fetch and validate MAC address
        String productSn = getSharedPreferences().getString("selectedProductSN", "");
        stabilizer = mStabilizerActions.getStabilizer(productSn);
        String macAddress = stabilizer != null ? stabilizer.getMacAddress() : "";
        String error = null;
        if (TextUtils.isEmpty(macAddress)) {
            error = getString(R.string.error_ble_connection);
        }
        if (!Util.hasBLESupport(this)) {
            error = getString(R.string.error_feature_not_available);
        }
        if (!TextUtils.isEmpty(error)) {
            showAlertAndExit(error, true);
            return;
        }
        hideLoadingProgress();

        if (enableBlueTooth()) {
            showProgress();
            startGattService();
        }
    }

    /**
     * Pump variant of the same lookup, storing the entity in pump for onServiceConnected and
     * handleOnDataAvailable.
     */
    private void updateInternetSettings() {
        // Fetch and validate MAC address
        String productSn = getSharedPreferences().getString("selectedProductSN", "");
        pump = mPumpActions.getPump(productSn);
        String macAddress = pump != null ? pump.getMacAddress() : "";
        String error = null;
        if (TextUtils.isEmpty(macAddress)) {
            error = getString(R.string.error_ble_connection);
        }
        if (!Util.hasBLESupport(this)) {
            error = getString(R.string.error_feature_not_available);
        }
        if (!TextUtils.isEmpty(error)) {
            showAlertAndExit(error, true);
            return;
        }
        hideLoadingProgress();

        if (enableBlueTooth()) {
            showProgress();
            startGattService();
        }
    }

    /**
     * Shows one OK button. When isFinish is true the activity closes after the dialog is
     * dismissed; when it is false the screen stays open so Set can be pressed again.
     */
    private void showAlertAndExit(String msg, boolean isFinish) {
        mAlertHelper.showAlert(msg, getString(R.string.ok),
                (dialog, which) -> {
                    dialog.dismiss();
                    if (isFinish) {
                        finish();
                    }
                }, false);
    }

    /**
     * Creates the connection callback and binds PumpBLService with BIND_AUTO_CREATE, which starts
     * the service if it is not running. The callback is kept in mServiceConnection so the later
     * unbindService calls can release it.
     */
    private void startGattService() {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                mBluetoothLeService = ((PumpBLService.LocalBinder) iBinder).getService();
                // If the service cannot initialise, the HUD is removed and an error is shown
                // without finishing, so the user can retry.
                if (!mBluetoothLeService.initialize()) {
                    hideLoading();
                    showAlertAndExit(getString(R.string.error_ble_connection), false);
                    return;
                }

                // Takes the MAC from the entity loaded for the same pdtType; the outcome of
                // connect arrives later as broadcasts to mGattUpdateReceiver.
                if (pdtType.equals("PUMP")) {
                    mBluetoothLeService.connect(pump.getMacAddress(), false);
                } else if (pdtType.equals("STABILIZER")) {
                    mBluetoothLeService.connect(stabilizer.getMacAddress(), false);
                } else if (pdtType.equals("FAN")) {
                    mBluetoothLeService.connect(fan.getMacAddress(), false);
                } else if (pdtType.equals("PLG")) {
                    mBluetoothLeService.connect(plug.getMacAddress(), false);
                } else if (pdtType.equals("WATER_HEATER") && productModel.equals(VeranoConstants.TYPE_PEBBLE)) {
                    mBluetoothLeService.connect(verano.getMacAddress(), false);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Runs when the bound service is lost unexpectedly; clearing the field stops
                // sendCommandToDevice from writing to it.
                mBluetoothLeService = null;
                hideLoading();
                showAlertAndExit(getString(R.string.error_ble_connection), false);
            }
        };

        bindService(new Intent(this, PumpBLService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Replaces progressHUD with a new spinner that the user cannot cancel; it stays until
     * hideLoading dismisses it on success or on an error.
     */
    private void showProgress() {
        progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(this))
                .setLabel(getString(R.string.info_updating))
                .setDimAmount(0.5f)
                .show();
    }

    /**
     * Dismisses only a HUD that is still showing, so the several error paths that call this can
     * each do so without extra effect.
     */
    private void hideLoading() {
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }

    /**
     * Asks the base activity to make Bluetooth available. Deny, rationale and unavailable all
     * finish the screen; a successful enable on API 23 or later also triggers the location
     * settings request.
     */
    private void initBluetooth() {
        enableBluetooth(new BluetoothEnableListener() {
            @Override
            public void onDeny() {
                finish();
            }

            @Override
            public void onUnavailable() {
                Toast.makeText(getApplicationContext(), getString(R.string.error_bluetooth_not_supported),
                        Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onEnable() {
                if (Build.VERSION.SDK_INT >= 23) {
                    Util.displayLocationSettingsRequest(InternetSettingsActivity.this);
                }
            }

            @Override
            public void onRationale() {
                finish();
            }
        });
    }

    /**
     * Returns true when the adapter exists and is on. Otherwise it launches the system enable
     * request under REQUEST_ENABLE_BT and returns false, so the caller stops and the flow
     * continues only if onActivityResult receives RESULT_OK.
     */
    private boolean enableBlueTooth() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }

    private boolean validateFields() {
        // An empty SSID is rejected before any length check, and the checks stop at the first
        // failure.
        if (TextUtils.isEmpty(mSSID.getText().toString())) {
            mSSIDLayout.setError(getString(R.string.error_enter_ssid));
            return false;
        } else if (mSSID.getText().toString().trim().length() > MAX_INPUT_LENGTH) {
            mSSIDLayout.setError(getString(R.string.max_char_limit_pump));
            return false;
        }

        int index = mSecurityMode.getSelectedItemPosition();
        // A password is required only for "Secured". In "Not secured" mode the password is
        // cleared and then sent as "PWD:" with no value.
        boolean isPasswordMandatory = mSecurityMode.getItemAtPosition(index).toString().equals("Secured");
        if (!isPasswordMandatory) {
            mPassword.setText("");
        }

        if (isPasswordMandatory && TextUtils.isEmpty(mPassword.getText().toString())) {
            mPasswordLayout.setError(getString(R.string.error_enter_password));
            return false;
        } else if (!(mSSID.getText().toString().length() <= MAX_INPUT_LENGTH)) {
            return false;
        } else if (isPasswordMandatory && !(mPassword.getText().toString().length() <= MAX_INPUT_LENGTH)) {
            return false;
        } else if (mPassword.getText().toString().trim().length() > MAX_INPUT_LENGTH) {
            mPasswordLayout.setError(getString(R.string.max_char_limit_pwd_pump));
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked name longer than 32 characters is refused with a toast, and the field keeps its
        // old text.
        if (requestCode == REQUEST_SSID && resultCode == RESULT_OK) {
            String ssid = data.getStringExtra("ssid_name");
            if (ssid.length() > MAX_INPUT_LENGTH) {
                Toast.makeText(this, getString(R.string.max_char_limit), Toast.LENGTH_SHORT).show();
            } else {
                mSSID.setText(ssid);
            }
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            showProgress();
            startGattService();
        }
    }

    /**
     * Advances the sequence by one step per reply and picks the step from lastSendCommand, not
     * from the reply text; only the serial number step inspects the reply. Each next command is
     * posted on a new Handler to run 70 ms later.
     */
    private void handleOnDataAvailable(String data) {
        // Each reply triggers the next step: serial check (1521), date sync (1526),
        // SSID parts (1991-1993), then password parts (1994-1995)
        switch (lastSendCommand) {
            case PumpConstants.RECONFIG_CMD_SERIAL_NUMBER:
                // The first reply must contain SN:, otherwise the flow stops with an error and the
                // screen stays open. On success the next command is VG008: followed by the current
                // date in FORMAT_VG008, trimmed.
                if (data.contains("SN:")) {
                    new Handler().postDelayed(() ->
                            sendCommandToDevice(PumpConstants.RECONFIG_CMD_VG008, ("VG008:" + DateConversion.getCurrentDate(DateConversion.FORMAT_VG008)).trim().getBytes()), 70L);
                } else {
                    hideLoading();
                    showAlertAndExit(getString(R.string.error_ble_connection), false);
                }
                break;

            case PumpConstants.RECONFIG_CMD_VG008:
                // The SSID is split only now, from the field's current text; ssidValues[0] is null
                // only when that text is longer than 32 characters.
                fetchSSID(mSSID.getText().toString());
                if (ssidValues[0] != null) {
                    new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_SSID_1, ssidValues[0].getBytes()), 70L);
                }
                break;

            case PumpConstants.RECONFIG_CMD_ROUTER_SSID_1:
                // An SSID of 15 characters or fewer has one part, so the password follows straight
                // away and is split from the field at this point. pwdValues[0] stays null only for
                // a password over 32 characters, which validateFields rules out.
                if (ssidValues[1] != null) {
                    new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_SSID_2, ssidValues[1].getBytes()), 70L);
                } else {
                    fetchPwdValues(mPassword.getText().toString());
                    if (pwdValues[0] != null) {
                        new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_PASSWORD_1, pwdValues[0].getBytes()), 70L);
                    }
                }
                break;

            case PumpConstants.RECONFIG_CMD_ROUTER_SSID_2:
                // When no third SSID part exists, the password follows the second part.
                if (ssidValues[2] != null) {
                    new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_SSID_3, ssidValues[2].getBytes()), 70L);
                } else {
                    fetchPwdValues(mPassword.getText().toString());
                    new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_PASSWORD_1, pwdValues[0].getBytes()), 70L);
                }
                break;

            case PumpConstants.RECONFIG_CMD_ROUTER_SSID_3:
                // The third SSID part is always the last one, so the password follows it.
                fetchPwdValues(mPassword.getText().toString());
                new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_PASSWORD_1, pwdValues[0].getBytes()), 70L);
                break;

            case PumpConstants.RECONFIG_CMD_ROUTER_PASSWORD_1:
                // A password of 16 characters or fewer has only one part, so its reply ends the
                // flow. The HUD is removed, the trimmed SSID and password are stored under the
                // product's serial number, and a confirmation alert is shown.
                if (pwdValues[1] != null) {
                    new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_PASSWORD_2, pwdValues[1].getBytes()), 70L);
                } else {
                    hideLoading();
                    if (pdtType.equals("STABILIZER")) {
                        PumpPref.getInstance(this).setSSID(stabilizer.getSerialNumber(), mSSID.getText().toString().trim());
                        PumpPref.getInstance(this).setWiFiPassword(stabilizer.getSerialNumber(), mPassword.getText().toString().trim());
                    } else if (pdtType.equals("PUMP")) {
                        PumpPref.getInstance(this).setSSID(pump.getSerialNumber(), mSSID.getText().toString().trim());
                        PumpPref.getInstance(this).setWiFiPassword(pump.getSerialNumber(), mPassword.getText().toString().trim());
                    } else if (pdtType.equals("FAN")) {
                        PumpPref.getInstance(this).setSSID(fan.getSerialNumber(), mSSID.getText().toString().trim());
                        PumpPref.getInstance(this).setWiFiPassword(fan.getSerialNumber(), mPassword.getText().toString().trim());
                    } else if (pdtType.equals("PLG")) {
                        PumpPref.getInstance(this).setSSID(plug.getSerialNumber(), mSSID.getText().toString().trim());
                        PumpPref.getInstance(this).setWiFiPassword(plug.getSerialNumber(), mPassword.getText().toString().trim());
                    } else if (pdtType.equals("WATER_HEATER") && productModel.equals(VeranoConstants.TYPE_PEBBLE)) {
                        PumpPref.getInstance(this).setSSID(verano.getSerialNumber(), mSSID.getText().toString().trim());
                        PumpPref.getInstance(this).setWiFiPassword(verano.getSerialNumber(), mPassword.getText().toString().trim());
                    }
                    mAlertHelper.showAlert(getString(R.string.internet_credentials_updated), getString(R.string.ok),
                            (dialog, which) -> {
                                // close the service connection once internet updated
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.disconnect();
                                    mBluetoothLeService.close();
                                    mBluetoothLeService = null;
                                }
                                // unbindService throws if the connection is no longer bound, for
                                // example after the disconnect broadcast has already unbound it.
                                // The exception is caught so the activity still finishes.
                                try {
                                    unbindService(mServiceConnection);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                finish();
                            }, false);
                }
                break;

            case PumpConstants.RECONFIG_CMD_ROUTER_PASSWORD_2:
                // The second password part is always the last step, so its reply ends the flow
                // with the same save and close steps as a one-part password.
                hideLoading();
                if (pdtType.equals("PUMP")) {
                    PumpPref.getInstance(this).setSSID(pump.getSerialNumber(), mSSID.getText().toString().trim());
                    PumpPref.getInstance(this).setWiFiPassword(pump.getSerialNumber(), mPassword.getText().toString().trim());
                } else if (pdtType.equals("STABILIZER")) {
                    PumpPref.getInstance(this).setSSID(stabilizer.getSerialNumber(), mSSID.getText().toString().trim());
                    PumpPref.getInstance(this).setWiFiPassword(stabilizer.getSerialNumber(), mPassword.getText().toString().trim());
                } else if (pdtType.equals("FAN")) {
                    PumpPref.getInstance(this).setSSID(fan.getSerialNumber(), mSSID.getText().toString().trim());
                    PumpPref.getInstance(this).setWiFiPassword(fan.getSerialNumber(), mPassword.getText().toString().trim());
                } else if (pdtType.equals("PLG")) {
                    PumpPref.getInstance(this).setSSID(plug.getSerialNumber(), mSSID.getText().toString().trim());
                    PumpPref.getInstance(this).setWiFiPassword(plug.getSerialNumber(), mPassword.getText().toString().trim());
                } else if (pdtType.equals("WATER_HEATER") && productModel.equals(VeranoConstants.TYPE_PEBBLE)) {
                    PumpPref.getInstance(this).setSSID(verano.getSerialNumber(), mSSID.getText().toString().trim());
                    PumpPref.getInstance(this).setWiFiPassword(verano.getSerialNumber(), mPassword.getText().toString().trim());
                }

                mAlertHelper.showAlert(getString(R.string.internet_credentials_updated), getString(R.string.ok),
                        (dialog, which) -> {
                            // close the service connection once internet updated
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.disconnect();
                                mBluetoothLeService.close();
                                mBluetoothLeService = null;
                            }
                            try {
                                unbindService(mServiceConnection);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            finish();
                        }, false);
                break;

        }
    }

    /**
     * Splits the password into the PWD: commands sent to the device, with at most 16 characters in
     * each part. Example: a 20-character password gives PWD: plus the first 16 characters, then
     * PWD: plus the last 4. Text longer than 32 characters leaves both slots null.
     */
    private void fetchPwdValues(String pwd) {
        pwdValues = new String[2];
        if (pwd.length() <= 32) {
            if ((pwd.length() > 16)) {
                pwdValues[0] = "PWD:" + pwd.substring(0, 16);
                pwdValues[1] = "PWD:" + pwd.substring(16);
            }
            if (pwd.length() <= 16) {
                pwdValues[0] = "PWD:" + pwd;
            }
        }
    }

    /**
     * Splits the SSID into up to three SSID: commands carrying at most 15 characters of the name
     * each, and leaves unused slots null. Example: 10 characters give one part, 20 give parts of
     * 15 and 5, and 31 give 15, 15 and 1. Names longer than 32 characters leave every slot null.
     */
    private void fetchSSID(String ssid) {
        ssidValues = new String[3];

        if (ssid.length() <= 32) {
            if ((ssid.length() >= 30)) {
                ssidValues[0] = "SSID:" + ssid.substring(0, 15);
                ssidValues[1] = "SSID:" + ssid.substring(15, 30);
                ssidValues[2] = "SSID:" + ssid.substring(30);
            }

            if (ssid.length() <= 15) {
                ssidValues[0] = "SSID:" + ssid;
            }

            if ((ssid.length() > 15) && (ssid.length() <= 30)) {
                ssidValues[0] = "SSID:" + ssid.substring(0, 15);
                ssidValues[1] = "SSID:" + ssid.substring(15);
            }
        }

    }

    /**
     * Receives the GATT events from the bound service; it is registered only between onStart and
     * onStop.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // nothing to do until the services are discovered
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A lost link stops the flow. The alert does not finish the activity, and the
                // service is unbound; pressing Set again starts a fresh bind.
                hideLoading();
                mAlertHelper.showAlert(getString(R.string.error_ble_connection), getString(R.string.ok), false);

                // release the service connection
                try {
                    unbindService(mServiceConnection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Read characteristics are enabled first. The SN: command with the serial stored
                // under selectedProductSN then starts the sequence 70 ms later.
                mBluetoothLeService.enableReadCharacteristics();
                new Handler().postDelayed(() ->
                        sendCommandToDevice(PumpConstants.RECONFIG_CMD_SERIAL_NUMBER,
                                ("SN:" + getSharedPreferences().getString("selectedProductSN", "")).trim().getBytes()), 70L);
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The reply text arrives in the data extra and is passed unchanged to the step
                // handler.
                String response = intent.getStringExtra("data");
                handleOnDataAvailable(response);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions. While the activity
        // is stopped, replies are not received, so a sequence cut off by leaving the screen does
        // not continue.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the registration in onStart, because unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Lists the four actions handled by mGattUpdateReceiver; any action handled there must also be
     * added here, or it is never delivered.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Writes to the device only while the service is bound. Otherwise the command is dropped and
     * lastSendCommand keeps its old value, so the sequence stops.
     */
    protected void sendCommandToDevice(final int command, final byte[] values) {
        if (mBluetoothLeService != null) {
            // remember the command so its reply can be handled
            lastSendCommand = command;
            mBluetoothLeService.writeRXCharacteristic(values);
        }
    }

}
