/*
 * Drives a fan firmware update in steps: download the image on a worker thread, connect over GATT,
 * discover services, send the start command on the control characteristic, push the image in
 * chunks, then send the end command. Each step is triggered by the completion callback of the
 * previous write, so only one write is in flight and mOffset records how much of the image has
 * gone. A failing step goes to fail, which closes the connection and offers a retry that starts
 * again from the download, while succeed clears the pending-update preferences. Entering with
 * ACTION_UPDATE_OTA_FAILED reuses the stored image URL and has the user pick the fan first.
 */
package com.lorriro.ui.fan.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorriro.R;
import com.lorriro.constant.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Firmware update of a fan over Bluetooth LE. The image is downloaded from the URL given as
 * "data", then written to the fan's update service:
 * <pre>
 *   control: 0x01, image length (4 bytes), CRC-32 of the image (4 bytes)   start
 *   data:    the image, 20 bytes per write, each write waiting for the previous one
 *   control: 0x02                                                          end
 * </pre>
 * Multi-byte values are least significant byte first. While an update is unfinished the
 * "ota_status" preference stays set, with the fan's name and the image URL, so the product list
 * offers to finish it (action ACTION_UPDATE_OTA_FAILED); the fan is then chosen again with
 * ChooseFanActivity.
 */
public class OtaActivity extends AppCompatActivity {

    public static final String ACTION_UPDATE_OTA = "ACTION_UPDATE_OTA";
    public static final String ACTION_UPDATE_OTA_FAILED = "ACTION_UPDATE_OTA_FAILED";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_DEVICE = "ota.device.extra.DEVICE";
    public static final String EXTRA_NAME = "ota.device.extra.NAME";

    /**
     * Both the control and the data characteristic are looked up through this service.
     */
    static final UUID OTA_SERVICE_UUID = UUID.fromString("1738d7a6-cbf2-41f6-9d88-cf0731d5e441");
    static final UUID OTA_CONTROL_UUID = UUID.fromString("5dc82ed7-e027-4f70-aa5f-786e7da932c8");
    static final UUID OTA_DATA_UUID = UUID.fromString("fd61c0b1-244e-4e24-acbd-45f57d563d18");
    static final byte CONTROL_START = 0x01;
    static final byte CONTROL_END = 0x02;
    /**
     * Bytes per data write; a 45-byte image goes out as 20, 20 and 5.
     */
    static final int CHUNK_LENGTH = 20;
    private static final int REQUEST_CHOOSE_FAN = 1;

    private SharedPreferences mPreferences;
    private TextView mStatus;
    private ProgressBar mProgress;
    private Button mButton;
    private BluetoothDevice mDevice;
    private String mFirmwareUrl;
    private BluetoothGatt mGatt;
    private byte[] mImage;
    private int mOffset;
    /**
     * Set only by succeed; once true, a reported disconnection no longer calls fail.
     */
    private boolean mFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        mStatus = findViewById(R.id.tvOtaStatus);
        mProgress = findViewById(R.id.pbOta);
        mButton = findViewById(R.id.btnOta);
        mPreferences = getSharedPreferences("lorriro", MODE_PRIVATE);

        String name = getIntent().getStringExtra(EXTRA_NAME);
        ((TextView) findViewById(R.id.tvOtaName)).setText(name);

        // Resume path: the URL comes from the preference saved by an earlier run, and the device
        // arrives later from ChooseFanActivity through onActivityResult.
        if (ACTION_UPDATE_OTA_FAILED.equals(getIntent().getAction())) {
            mFirmwareUrl = mPreferences.getString(Constants.OTA_FILE_URL, null);
            startActivityForResult(new Intent(this, ChooseFanActivity.class), REQUEST_CHOOSE_FAN);
        } else {
            mFirmwareUrl = getIntent().getStringExtra(EXTRA_DATA);
            mDevice = getIntent().getParcelableExtra(EXTRA_DEVICE);
            // Saved before the update starts, so if succeed is never reached the flag, name and
            // URL remain for the update to be resumed.
            mPreferences.edit().putBoolean(Constants.OTA_STATUS, true).putString(EXTRA_NAME, name)
                    .putString(Constants.OTA_FILE_URL, mFirmwareUrl).apply();
            startUpdate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_FAN) {
            if (resultCode == RESULT_OK && data != null) {
                mDevice = data.getParcelableExtra(ChooseFanActivity.EXTRA_DEVICE);
                startUpdate();
            } else {
                // Backing out of the fan chooser closes this screen; the saved preferences stay
                // set.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        closeGatt();
        super.onDestroy();
    }

    private void startUpdate() {
        mButton.setVisibility(View.GONE);
        mProgress.setProgress(0);
        // A missing device or URL fails at once, leaving only the retry button.
        if (mDevice == null || mFirmwareUrl == null) {
            fail();
            return;
        }
        mStatus.setText(R.string.ota_downloading);
        // The download runs off the UI thread; its result comes back through runOnUiThread, where
        // every GATT step also runs.
        new Thread(() -> {
            byte[] image = download(mFirmwareUrl);
            runOnUiThread(() -> {
                // Dropped if the activity is closing, so no connection opens for a screen on its
                // way out.
                if (isFinishing()) {
                    return;
                }
                if (image == null || image.length == 0) {
                    fail();
                } else {
                    mImage = image;
                    connect();
                }
            });
        }).start();
    }

    private static byte[] download(String address) {
        HttpURLConnection connection = null;
        try {
            // trim() strips surrounding whitespace from the address; a malformed one throws and
            // ends as null.
            connection = (HttpURLConnection) new URL(address.trim()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            return out.toByteArray();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void connect() {
        mStatus.setText(R.string.ota_connecting);
        // Every connection starts the transfer at byte 0, so a retry resends the whole image.
        mOffset = 0;
        mFinished = false;
        mGatt = mDevice.connectGatt(this, false, mGattCallback);
    }

    @SuppressLint("MissingPermission")
    private void closeGatt() {
        if (mGatt != null) {
            // Clearing mGatt makes callbacks still queued for the old connection fail the gatt !=
            // mGatt check and be ignored.
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    private void fail() {
        closeGatt();
        mStatus.setText(R.string.ota_failed);
        mButton.setText(R.string.retry);
        mButton.setOnClickListener(v -> startUpdate());
        mButton.setVisibility(View.VISIBLE);
    }

    private void succeed() {
        mFinished = true;
        closeGatt();
        // Clears the flag and URL so the unfinished update is no longer offered; the saved name is
        // left in place.
        mPreferences.edit().putBoolean(Constants.OTA_STATUS, false).remove(Constants.OTA_FILE_URL).apply();
        mProgress.setProgress(mProgress.getMax());
        mStatus.setText(R.string.ota_done);
        mButton.setText(R.string.close);
        mButton.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        mButton.setVisibility(View.VISIBLE);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID uuid) {
        BluetoothGattService service = gatt.getService(OTA_SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    @SuppressLint("MissingPermission")
    private boolean write(BluetoothGatt gatt, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(gatt, uuid);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    private byte[] startCommand() {
        CRC32 crc = new CRC32();
        crc.update(mImage);
        long checksum = crc.getValue();
        // For a 1000-byte image, 1000 = 0x3E8 gives E8 03 00 00 in positions 1 to 4, and the CRC
        // fills 5 to 8 the same way.
        byte[] command = new byte[9];
        command[0] = CONTROL_START;
        for (int i = 0; i < 4; i++) {
            // Shifting by 0, 8, 16 and 24 and casting keeps one byte per step; only the low 32
            // bits of the CRC's long are taken, which is all a CRC-32 holds.
            command[1 + i] = (byte) (mImage.length >> (8 * i));
            command[5 + i] = (byte) (checksum >> (8 * i));
        }
        return command;
    }

    /**
     * Callbacks arrive on a binder thread; every step is taken on the UI thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            runOnUiThread(() -> {
                // Ignores callbacks from a connection already closed or replaced by a retry.
                if (gatt != mGatt) {
                    return;
                }
                // Any other outcome, a disconnect included, fails the update unless it has already
                // finished.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                } else if (!mFinished) {
                    fail();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            runOnUiThread(() -> {
                if (gatt != mGatt) {
                    return;
                }
                mStatus.setText(R.string.ota_updating);
                // The start command goes out only if the data characteristic exists too, so the
                // chunk loop cannot meet a missing target halfway.
                if (status != BluetoothGatt.GATT_SUCCESS || characteristic(gatt, OTA_DATA_UUID) == null
                        || !write(gatt, OTA_CONTROL_UUID, startCommand())) {
                    fail();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            runOnUiThread(() -> {
                if (gatt != mGatt) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail();
                } else if (OTA_CONTROL_UUID.equals(uuid) && mOffset >= mImage.length) {
                    succeed();
                } else if (mOffset < mImage.length) {
                    int end = Math.min(mOffset + CHUNK_LENGTH, mImage.length);
                    byte[] chunk = Arrays.copyOfRange(mImage, mOffset, end);
                    mOffset = end;
                    mProgress.setProgress((int) (100L * mOffset / mImage.length));
                    if (!write(gatt, OTA_DATA_UUID, chunk)) {
                        fail();
                    }
                } else if (!write(gatt, OTA_CONTROL_UUID, new byte[]{CONTROL_END})) {
                    fail();
                }
            });
        }
    };
}
