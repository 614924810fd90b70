package com.lorriro.ui.fan.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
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
import com.lorriro.adaptor.LeDeviceListAdapter;

import java.util.ArrayList;

/**
 * Scans for fan bridges. Tapping the list hands the first bridges found back to the caller as
 * the result (EXTRA_DEVICES).
 */
public class ScanActivity extends AppCompatActivity {

    public static final String EXTRA_DEVICES = "devices";
    private static final long SCAN_PERIOD_MS = 10000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mBluetoothAdapter;
    private LeDeviceListAdapter mAdapter;
    private ProgressBar mProgress;
    private boolean mScanning;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord) -> runOnUiThread(() -> mAdapter.addDevice(device));

    private final Runnable mStopScan = () -> scanLeDevice(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fan_device_scan);
        ((TextView) findViewById(R.id.tvFanScanTitle)).setText(R.string.fan_scan_bridges);
        mProgress = findViewById(R.id.pbFanScan);
        mAdapter = new LeDeviceListAdapter(this, null, new ArrayList<>());
        RecyclerView list = findViewById(R.id.rvFanDevices);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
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
     * A scan stops by itself after 10 s. Nothing happens while Bluetooth is off.
     */
    @SuppressLint("MissingPermission")
    public void scanLeDevice(boolean enable) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || enable == mScanning) {
            return;
        }
        mScanning = enable;
        mHandler.removeCallbacks(mStopScan);
        if (enable) {
            mHandler.postDelayed(mStopScan, SCAN_PERIOD_MS);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        mProgress.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void startConnecting(ArrayList<BluetoothDevice> devices) {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_DEVICES, devices));
        finish();
    }
}
