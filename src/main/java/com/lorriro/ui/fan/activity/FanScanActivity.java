/*
 * Base for the fan BLE scan screens: onCreate sets the title and list and looks up the Bluetooth
 * adapter, onResume starts a scan and onPause stops it. Subclasses supply the list adapter through
 * createAdapter, called once in onCreate, and receive each found device through addDevice on the
 * UI thread.
 */
package com.lorriro.ui.fan.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;

/**
 * A BLE scan screen of the fan part (ScanActivity, ChooseFanActivity): the list of devices found,
 * under a title, while the screen is in front.
 */
abstract class FanScanActivity extends AppCompatActivity {

    private static final long SCAN_PERIOD_MS = 10000;

    private final int titleId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mBluetoothAdapter;
    private ProgressBar mProgress;
    /**
     * True between a started scan and its stop, letting scanLeDevice ignore requests that match
     * the current state.
     */
    private boolean mScanning;

    /**
     * Scan results arrive off the UI thread, so each device is handed to addDevice through
     * runOnUiThread.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord) -> runOnUiThread(() -> addDevice(device));

    /**
     * Posted with a 10 s delay on each start and removed on every state change, so an older timer
     * cannot stop a newer scan.
     */
    private final Runnable mStopScan = () -> scanLeDevice(false);

    FanScanActivity(int titleId) {
        this.titleId = titleId;
    }

    /**
     * The list's adapter, made once when the screen is created.
     */
    abstract RecyclerView.Adapter<?> createAdapter();

    /**
     * Adds a device the scan found to the list.
     */
    abstract void addDevice(BluetoothDevice device);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fan_device_scan);
        ((TextView) findViewById(R.id.tvFanScanTitle)).setText(titleId);
        mProgress = findViewById(R.id.pbFanScan);
        RecyclerView list = findViewById(R.id.rvFanDevices);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(createAdapter());
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // With no Bluetooth service or adapter the field stays null and scanLeDevice does nothing.
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanLeDevice(true);
    }

    @Override
    protected void onPause() {
        scanLeDevice(false);
        super.onPause();
    }

    /**
     * A scan stops by itself after 10 s. No scan starts while Bluetooth is off.
     */
    @SuppressLint("MissingPermission")
    public void scanLeDevice(boolean enable) {
        // Returns without touching the progress bar when nothing would change, e.g. onPause after
        // the 10 s timer has already stopped the scan.
        if (mBluetoothAdapter == null || enable == mScanning) {
            return;
        }
        if (enable && !mBluetoothAdapter.isEnabled()) {
            return;
        }
        mScanning = enable;
        mHandler.removeCallbacks(mStopScan);
        if (enable) {
            mHandler.postDelayed(mStopScan, SCAN_PERIOD_MS);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        mProgress.setVisibility(enable ? View.VISIBLE : View.GONE);
    }
}
