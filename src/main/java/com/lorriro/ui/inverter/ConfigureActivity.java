/*
 * Runs the configuration as a chain of BLE writes over InverterBleLink. startConfiguring binds to
 * the picked address, onServicesDiscovered sends the first command, and each parsed reply goes
 * through the main-thread handler to handleReply, which sends the next command according to
 * lastSendCommand. Every write restarts one shared response timeout and each reply cancels it, so
 * an inverter that stops answering ends in onConfigurationFailed. Each failure path releases the
 * link and shows the connection alert. Success updates the stored inverter, then finishes, submits
 * the edited capacity or opens registration.
 */
package com.lorriro.ui.inverter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.adaptor.LeDeviceListAdapter;
import com.lorriro.entity.Inverter;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.inverter.CommandGenerator;
import com.lorriro.product.inverter.InverterConstants.InverterCommands;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Configures the inverter whose serial number arrives in the intent. It scans for inverters over
 * BLE and, once the user picks one, writes the charger id (last four digits of the serial number),
 * the clock and the battery capacity, saves them to the inverter's flash and reads the charger id
 * back. A match marks the stored inverter configured with the device's address, which the product
 * list's next refresh sends to the server. Extras: title, serial_number, optional capacity (the
 * edited product request, submitted once configured) and is_for_reset.
 */
public class ConfigureActivity extends BaseActivity {

    /**
     * Pause before each next write, both after service discovery and after each reply.
     */
    private static final long COMMAND_GAP_MS = 70L;
    /**
     * A command left this long without a parsed reply ends the configuration as failed.
     */
    private static final long RESPONSE_TIMEOUT_MS = 5000L;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private String serialNumber;
    /**
     * Null until the user picks a device; while it is null, a GATT disconnect is not treated as a
     * failure.
     */
    private String configuredDeviceAddress;
    private Inverter mInverter;
    private JSONObject mCapacityRequest;
    private boolean isForReset;
    /**
     * The command awaiting a reply; handleReply reads it to pick the next step.
     */
    private int lastSendCommand;
    /**
     * The last four digits of the serial number as an integer, compared with the value read back
     * at the end.
     */
    private int expectedChargerId;

    private final Runnable mResponseTimeout = this::onConfigurationFailed;

    private final InverterBleLink mLink = new InverterBleLink(new InverterBleLink.Listener() {
        @Override
        public void onServiceFailed() {
            onConfigurationFailed();
        }

        @Override
        public void onServiceLost() {
            // Only hides the progress; no alert is shown here.
            hideLoadingProgress();
        }

        @Override
        public void onGattDisconnected() {
            if (configuredDeviceAddress != null && !isFinishing()) {
                onConfigurationFailed();
            }
        }

        @Override
        public void onServicesDiscovered() {
            // If the service is missing or reading cannot be enabled, the configuration fails;
            // otherwise the charger id goes out after the gap.
            if (mLink.getService() != null && mLink.getService().enableReadCharacteristics()) {
                mHandler.postDelayed(ConfigureActivity.this::sendChargerId, COMMAND_GAP_MS);
            } else {
                onConfigurationFailed();
            }
        }

        @Override
        public void onDataAvailable(byte[] value) {
            // A null frame is ignored and leaves the timeout running; a parsed frame is used as a
            // register and value pair.
            int[] reply = InverterHomeFragment.parseFrame(value);
            if (reply != null) {
                // The timeout stops when the reply arrives; the next command, posted after the
                // gap, starts a new one.
                mHandler.removeCallbacks(mResponseTimeout);
                mHandler.postDelayed(() -> handleReply(reply[0], reply[1]), COMMAND_GAP_MS);
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inverter_configure);
        initActions();
        initHelpers();
        initSharedPreference();
        initToolBar(getIntent().getStringExtra("title"), true);

        serialNumber = getIntent().getStringExtra("serial_number");
        isForReset = getIntent().getBooleanExtra("is_for_reset", false);
        // A capacity extra that is not valid JSON leaves mCapacityRequest null, which is handled
        // the same as no edit.
        if (getIntent().hasExtra("capacity")) {
            try {
                mCapacityRequest = new JSONObject(getIntent().getStringExtra("capacity"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The trimmed serial number is used both for the lookup and for the charger id.
        if (!TextUtils.isEmpty(serialNumber)) {
            serialNumber = serialNumber.trim();
            mInverter = mInverterActions.getInverter(serialNumber);
        }
        if (mInverter == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mLeDeviceListAdapter = new LeDeviceListAdapter(this, null, new ArrayList<BluetoothDevice>());
        recyclerView.setAdapter(mLeDeviceListAdapter);
        startScan();
    }

    private void startScan() {
        enableBluetooth(new BluetoothEnableListener() {
            @Override
            public void onUnavailable() {
                Toast.makeText(getApplicationContext(), getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onEnable() {
                // Scan results are handed to the list on the UI thread.
                mLeScanCallback = (device, rssi, scanRecord) -> runOnUiThread(() -> mLeDeviceListAdapter.addDevice(device));
                scanLeDevice(true);
            }

            @Override
            public void onDeny() {
                finish();
            }

            @Override
            public void onRationale() {
                finish();
            }
        });
    }

    public void scanLeDevice(boolean enable) {
        // Lets onDestroy and onConfigurationSuccess stop a scan that never started.
        if (mBluetoothAdapter == null || mLeScanCallback == null) {
            return;
        }
        if (enable) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Connects to the picked inverter. Network access is needed because a configured product is
     * registered or updated on the server next.
     */
    public void startConfiguring(String address, String deviceName) {
        if (!Util.isNetworkConnected(this)) {
            mAlertHelper.showAlert(getString(R.string.warning_network_connection), getString(R.string.ok), false);
            return;
        }
        // Set before binding, so a disconnect during this attempt counts as a failure.
        configuredDeviceAddress = address;
        showLoadingProgress(getString(R.string.info_configuring), false);
        mLink.listen(this);
        mLink.bind(this, address, true);
    }

    private void sendChargerId() {
        byte[] command;
        try {
            command = CommandGenerator.setConfigurationStatusCommand(serialNumber);
            // A serial ending in 1234 gives 1234, and one ending in 0042 gives 42. A serial
            // shorter than four characters, or one whose last four are not digits, throws and
            // lands in the catch.
            expectedChargerId = Integer.parseInt(serialNumber.substring(serialNumber.length() - 4));
        } catch (RuntimeException e) {
            // The charger id is made from the last four digits of the serial number.
            releaseBluetooth();
            hideLoadingProgress();
            mAlertHelper.showAlert(getString(R.string.inv_config_invalid_serial), getString(R.string.ok), false);
            return;
        }
        sendCommand(InverterCommands.CMD_SET_CONFIGURATION_STATUS, command);
    }

    private void sendCommand(int commandId, byte[] command) {
        if (mLink.getService() == null) {
            return;
        }
        // Recorded before the write so the reply is matched to this command.
        lastSendCommand = commandId;
        mLink.getService().writeRXCharacteristic(command);
        // Removing first keeps a single pending timeout, restarted for each command.
        mHandler.removeCallbacks(mResponseTimeout);
        mHandler.postDelayed(mResponseTimeout, RESPONSE_TIMEOUT_MS);
    }

    /**
     * Each reply moves the exchange one step: charger id, time flag, time, battery capacity,
     * flash write, then the charger id read back.
     */
    private void handleReply(int register, int value) {
        // The reply's register and value are checked only after the read-back; earlier replies
        // just advance the chain.
        switch (lastSendCommand) {
            case InverterCommands.CMD_SET_CONFIGURATION_STATUS:
                sendCommand(InverterCommands.CMD_SET_PRESENT_TIME_FLAG, CommandGenerator.setPresentTimeFlagCommand());
                break;
            case InverterCommands.CMD_SET_PRESENT_TIME_FLAG:
                sendCommand(InverterCommands.CMD_SET_PRESENT_TIME, CommandGenerator.setPresentTimeCommand());
                break;
            case InverterCommands.CMD_SET_PRESENT_TIME:
                int capacity = getBatteryCapacity();
                // With no usable capacity, the battery step is skipped and the chain goes straight
                // to the flash write.
                if (capacity > 0) {
                    sendCommand(InverterCommands.CMD_SET_SELECTED_BATTERY, CommandGenerator.setSelectedBattery(capacity));
                } else {
                    sendCommand(InverterCommands.CMD_FLASH_WRITE, CommandGenerator.flashWriteCommand());
                }
                break;
            case InverterCommands.CMD_SET_SELECTED_BATTERY:
                sendCommand(InverterCommands.CMD_FLASH_WRITE, CommandGenerator.flashWriteCommand());
                break;
            case InverterCommands.CMD_FLASH_WRITE:
                sendCommand(InverterCommands.CMD_GET_CONFIGURATION_STATUS, CommandGenerator.getConfigurationStatusCommand());
                break;
            case InverterCommands.CMD_GET_CONFIGURATION_STATUS:
                // Register 0x0BC8 must hold the expected id: for a serial ending in 1234, the
                // reply must be register 0x0BC8 with value 1234.
                if (register == 0x0BC8 && value == expectedChargerId) {
                    onConfigurationSuccess();
                } else {
                    onConfigurationFailed();
                }
                break;
            // Any other lastSendCommand leaves the reply unused.
            default:
                break;
        }
    }

    /**
     * Capacity of one battery in Ah: the edited value when a capacity request came with the
     * intent, else the stored one. 0 when neither holds a number.
     */
    private int getBatteryCapacity() {
        try {
            if (mCapacityRequest != null && mCapacityRequest.has("battery_capacity")) {
                // Non-digits are removed first, so "150 Ah" gives 150. Text with no digits leaves
                // nothing to parse; the parse throws and the result is 0.
                return Integer.parseInt(mCapacityRequest.getString("battery_capacity").replaceAll("\\D+", ""));
            }
            return mInverter.getBatteryCapacity();
        } catch (RuntimeException | JSONException e) {
            return 0;
        }
    }

    private void onConfigurationFailed() {
        // Removing the pending timeout stops a second failure report for the same attempt.
        mHandler.removeCallbacks(mResponseTimeout);
        releaseBluetooth();
        hideLoadingProgress();
        // No alert is shown once the activity is finishing.
        if (!isFinishing()) {
            mAlertHelper.showAlert(getString(R.string.error_ble_connection), getString(R.string.ok), false);
        }
    }

    private void onConfigurationSuccess() {
        mHandler.removeCallbacks(mResponseTimeout);
        // The scan is stopped before the inverter record is changed and the link released.
        scanLeDevice(false);
        mInverter.setConfigured(true);
        mInverter.setMacAddress(configuredDeviceAddress);
        mInverterActions.updateInverter(mInverter);
        // Set after the record is saved, so whatever reads the flag finds the new address.
        getSharedPreferencesEditor().putBoolean("preference_update_mac", true).apply();
        releaseBluetooth();
        // Reset takes precedence over a capacity edit, which takes precedence over the registered
        // check.
        if (isForReset) {
            hideLoadingProgress();
            mAlertHelper.showAlert(getString(R.string.info_product_reset), getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                finish();
            }, false);
        } else if (mCapacityRequest != null) {
            // The progress stays up until the request answers.
            submitEditedProduct();
        } else if (mInverter.isRegistered()) {
            hideLoadingProgress();
            showConfiguredAndFinish();
        } else {
            hideLoadingProgress();
            // An unregistered inverter goes on to registration with its serial number instead of
            // the configured alert.
            Intent intent = new Intent(this, CRMRegisterActivity.class);
            intent.putExtra("serial_number", serialNumber);
            startActivity(intent);
            finish();
        }
    }

    private void showConfiguredAndFinish() {
        // Records the inverter as the selected product, with code INV, before the alert.
        getSharedPreferencesEditor().putString("selectedProductCode", "INV").apply();
        getSharedPreferencesEditor().putString("selectedProductName", mInverter.getName()).apply();
        getSharedPreferencesEditor().putString("selectedProductSN", mInverter.getSerialNumber()).apply();
        mAlertHelper.showAlert(getString(R.string.info_product_configured), getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            // RESULT_OK is set only when the user closes the alert.
            setResult(Activity.RESULT_OK);
            finish();
        }, false);
    }

    /**
     * The capacity change from the edit screen is sent once the inverter holds the new capacity.
     */
    private void submitEditedProduct() {
        Map<String, String> headers = Util.getSimpleJsonRequestHeader();
        // The stored access token goes in the header; the refresh token is passed to the helper
        // separately.
        headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
        String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
        mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?submitProductProfile/v1",
                refreshToken, headers, mCapacityRequest, new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideLoadingProgress();
                        // The stored capacity is updated only after the server accepts it, using
                        // the request's own string.
                        mInverter.setBatteryCapacity(mCapacityRequest.optString("battery_capacity"));
                        mInverterActions.updateInverter(mInverter);
                        showConfiguredAndFinish();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoadingProgress();
                        // On error the stored inverter stays configured but without the new
                        // capacity, and the activity stays open.
                        Util.handleResponse(ConfigureActivity.this, error);
                    }
                });
    }

    private void releaseBluetooth() {
        mLink.release();
    }

    @Override
    protected void onDestroy() {
        // Pending replies and timeouts are dropped first, so none runs after the link is released.
        mHandler.removeCallbacksAndMessages(null);
        scanLeDevice(false);
        mLeScanCallback = null;
        releaseBluetooth();
        super.onDestroy();
    }
}
