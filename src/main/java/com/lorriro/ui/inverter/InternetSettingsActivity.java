/*
 * validateFields checks the form, startUpdate queues every command in two parallel lists and turns
 * on Bluetooth, and connect binds to the inverter's stored address. After service discovery,
 * sendHead writes the head of the queue. Each reply to onReply removes that head and schedules the
 * next after a short gap, so at most one command is in flight. The first reply must contain "SN:",
 * or the exchange stops. When the queue empties, the credentials are saved and an alert closes the
 * screen; failures and onDestroy go through release, which empties the queue and frees the link.
 */
package com.lorriro.ui.inverter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.textfield.TextInputLayout;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Inverter;
import com.lorriro.product.inverter.InverterConstants.InverterCommands;
import com.lorriro.product.inverter.InverterPref;
import com.lorriro.ui.verano.SSIDPickerActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the home Wi-Fi name and password to the selected inverter over BLE, so that it can be
 * reached over the internet. The serial number goes first ("SN:"), then the name in "SSID:" parts
 * of 15 characters and the password in "PWD:" parts of 16; every part waits for the inverter's
 * reply. The credentials are then kept in InverterPref for the inverter.
 */
public class InternetSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The limit for both the name and the password, in characters.
     */
    private static final int MAX_INPUT_LENGTH = 32;
    private static final int REQUEST_SSID = 100;
    private static final long COMMAND_GAP_MS = 70L;
    /**
     * Position 0 means secured; isSecured depends on this order.
     */
    private final String[] securityType = new String[]{"Secured", "Not secured"};

    private EditText mSSID, mPassword;
    private AppCompatSpinner mSecurityMode;
    private TextInputLayout mSSIDLayout, mPasswordLayout;
    private CheckBox mCheckBox;

    private Inverter mInverter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Commands still to send, each with its command id; the head is the one awaiting a reply.
     */
    private final List<Integer> mCommandIds = new ArrayList<>();
    /**
     * Indexed together with mCommandIds; addCommand, onReply and release change both lists.
     */
    private final List<String> mCommands = new ArrayList<>();

    private final InverterBleLink mLink = new InverterBleLink(new InverterBleLink.Listener() {
        @Override
        public void onServiceFailed() {
            hideLoadingProgress();
            mAlertHelper.showAlert(getString(R.string.error_ble_connection), getString(R.string.ok), false);
        }

        @Override
        public void onServiceLost() {
            hideLoadingProgress();
        }

        @Override
        public void onGattDisconnected() {
            // Commands still queued mean the exchange was cut off; after success or release the
            // lists are empty and a disconnect shows nothing.
            if (!mCommands.isEmpty()) {
                release();
                hideLoadingProgress();
                mAlertHelper.showAlert(getString(R.string.error_ble_connection), getString(R.string.ok), false);
            }
        }

        @Override
        public void onServicesDiscovered() {
            if (mLink.getService() != null && mLink.getService().enableReadCharacteristics()) {
                // The first write waits for the gap after reading is enabled.
                mHandler.postDelayed(InternetSettingsActivity.this::sendHead, COMMAND_GAP_MS);
            }
        }

        @Override
        public void onDataAvailable(byte[] value) {
            // ISO-8859-1 maps each byte to one character, so any reply decodes and can be searched
            // for "SN:".
            onReply(new String(value, StandardCharsets.ISO_8859_1));
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_settings);
        initToolBar(getString(R.string.wifi_settings), true);
        initSharedPreference();
        initHelpers();
        initActions();

        mInverter = mInverterActions.getInverter(getSharedPreferences().getString("selectedProductSN", ""));
        if (mInverter == null || TextUtils.isEmpty(mInverter.getMacAddress())) {
            Toast.makeText(getApplicationContext(), getString(R.string.inv_internet_no_inverter), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        initComponents();
    }

    private void initComponents() {
        mSSID = findViewById(R.id.ssid);
        mPassword = findViewById(R.id.password);
        mSSIDLayout = findViewById(R.id.ssidLayout);
        mPasswordLayout = findViewById(R.id.passwordLayout);
        mCheckBox = findViewById(R.id.checkBox);
        mSecurityMode = findViewById(R.id.securityMode);
        mSecurityMode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, securityType));
        mSecurityMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing not secured hides both the password field and its show-password box.
                int visibility = position == 0 ? View.VISIBLE : View.GONE;
                mCheckBox.setVisibility(visibility);
                mPasswordLayout.setVisibility(visibility);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // When checked, the password is shown as plain text; the text class flag is kept in both
        // cases.
        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD)));
        // Prefills the name last saved for this inverter.
        mSSID.setText(InverterPref.getInstance(this).getSSID(mInverter.getSerialNumber()));
        findViewById(R.id.set).setOnClickListener(this);
        findViewById(R.id.scan).setOnClickListener(this);
        closeKeyBoardOnClick(findViewById(R.id.rootView));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.set) {
            if (validateFields()) {
                disableView(v, 1000);
                startUpdate();
            }
        } else if (v.getId() == R.id.scan) {
            startActivityForResult(new Intent(this, SSIDPickerActivity.class), REQUEST_SSID);
        }
    }

    private boolean isSecured() {
        return mSecurityMode.getSelectedItemPosition() == 0;
    }

    private boolean validateFields() {
        mSSIDLayout.setError(null);
        mPasswordLayout.setError(null);
        // The name is trimmed but the password is not, so spaces count toward its 32 characters.
        String ssid = mSSID.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(ssid)) {
            mSSIDLayout.setError(getString(R.string.error_enter_ssid));
            return false;
        } else if (ssid.length() > MAX_INPUT_LENGTH) {
            mSSIDLayout.setError(getString(R.string.max_char_limit_pump));
            return false;
        } else if (isSecured() && TextUtils.isEmpty(password)) {
            mPasswordLayout.setError(getString(R.string.error_enter_password));
            return false;
        } else if (isSecured() && password.length() > MAX_INPUT_LENGTH) {
            mPasswordLayout.setError(getString(R.string.max_char_limit_pwd_pump));
            return false;
        }
        return true;
    }

    private void startUpdate() {
        String ssid = mSSID.getText().toString().trim();
        // Without security, an empty password is still sent, as one bare "PWD:" part.
        String password = isSecured() ? mPassword.getText().toString() : "";
        mCommandIds.clear();
        mCommands.clear();
        // Queue order is serial number, then name parts, then password parts; the ids count up
        // from the first id of each kind.
        addCommand(InverterCommands.CMD_SET_DUPS_SERIAL_NO, "SN:" + mInverter.getSerialNumber());
        // A 20-character name gives parts of 15 and 5, with ids RECONFIG_CMD_ROUTER_SSID_1 and the
        // next one; 32 characters give parts of 15, 15 and 2.
        List<String> ssidParts = split(ssid, 15);
        for (int i = 0; i < ssidParts.size(); i++) {
            addCommand(InverterCommands.RECONFIG_CMD_ROUTER_SSID_1 + i, "SSID:" + ssidParts.get(i));
        }
        // A 32-character password gives two 16-character parts.
        List<String> passwordParts = split(password, 16);
        for (int i = 0; i < passwordParts.size(); i++) {
            addCommand(InverterCommands.RECONFIG_CMD_ROUTER_PASSWORD_1 + i, "PWD:" + passwordParts.get(i));
        }
        enableBluetooth(new BluetoothEnableListener() {
            @Override
            public void onUnavailable() {
                Toast.makeText(getApplicationContext(), getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onEnable() {
                // Progress is shown only once Bluetooth is on; the queue is already built by then.
                showLoadingProgress(getString(R.string.info_updating), false);
                connect();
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

    private void addCommand(int id, String command) {
        mCommandIds.add(id);
        mCommands.add(command);
    }

    /**
     * Cuts text into parts of at most size characters; empty text gives one empty part.
     */
    static List<String> split(String text, int size) {
        List<String> parts = new ArrayList<>();
        // For "abcdefghij" and size 4, the parts are "abcd", "efgh" and "ij".
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        if (parts.isEmpty()) {
            // Ensures a part is still sent for an empty name or password.
            parts.add("");
        }
        return parts;
    }

    private void connect() {
        mLink.listen(this);
        mLink.bind(this, mInverter.getMacAddress(), false);
    }

    private void sendHead() {
        if (mLink.getService() != null && !mCommands.isEmpty()) {
            // Sends the head without removing it; it is removed only when a reply comes. Lengths
            // are checked in characters, while each part is written as UTF-8 bytes.
            mLink.getService().writeRXCharacteristic(mCommands.get(0).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The inverter answers the serial number with its own "SN:" reply; any other reply
     * acknowledges the part just sent.
     */
    private void onReply(String reply) {
        // Replies that arrive after the queue has emptied or been released are ignored.
        if (mCommands.isEmpty()) {
            return;
        }
        // Only the reply to the serial number is checked; one without "SN:" ends the exchange with
        // the connection alert.
        if (mCommandIds.get(0) == InverterCommands.CMD_SET_DUPS_SERIAL_NO && !reply.contains("SN:")) {
            release();
            hideLoadingProgress();
            mAlertHelper.showAlert(getString(R.string.error_ble_connection), getString(R.string.ok), false);
            return;
        }
        mCommandIds.remove(0);
        mCommands.remove(0);
        // With more commands queued, the next head goes out after the gap.
        if (!mCommands.isEmpty()) {
            mHandler.postDelayed(this::sendHead, COMMAND_GAP_MS);
            return;
        }
        hideLoadingProgress();
        // The stored values are read again from the form, in the same way as when the commands
        // were built.
        InverterPref.getInstance(this).setSSID(mInverter.getSerialNumber(), mSSID.getText().toString().trim());
        InverterPref.getInstance(this).setWiFiPassword(mInverter.getSerialNumber(), isSecured() ? mPassword.getText().toString() : "");
        // Released after saving; this empties the queue, so the following disconnect shows no
        // alert.
        release();
        mAlertHelper.showAlert(getString(R.string.internet_credentials_updated), getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            finish();
        }, false);
    }

    private void release() {
        // Emptied before the link is released, so onGattDisconnected finds nothing pending.
        mCommands.clear();
        mCommandIds.clear();
        mLink.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SSID && resultCode == RESULT_OK && data != null) {
            String ssid = data.getStringExtra("ssid_name");
            // A picked name that is missing or over 32 characters leaves the field unchanged and
            // shows a toast.
            if (ssid != null && ssid.length() <= MAX_INPUT_LENGTH) {
                mSSID.setText(ssid);
            } else {
                Toast.makeText(this, getString(R.string.max_char_limit), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending sendHead before the link is released.
        mHandler.removeCallbacksAndMessages(null);
        release();
        super.onDestroy();
    }
}
