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
import com.lorriro.adaptor.OtaLeDeviceListAdapter;

import java.util.ArrayList;

/**
 * Lets the user pick the fan whose firmware update is to be finished. The chosen fan is the
 * result (EXTRA_DEVICE).
 */
public class ChooseFanActivity extends AppCompatActivity {

    public static final String EXTRA_DEVICE = "device";
    private static final long SCAN_PERIOD_MS = 10000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mBluetoothAdapter;
    private OtaLeDeviceListAdapter mAdapter;
    private ProgressBar mProgress;
    private boolean mScanning;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord) -> runOnUiThread(() -> mAdapter.addDevice(device));

    private final Runnable mStopScan = () -> scan(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fan_device_scan);
        ((TextView) findViewById(R.id.tvFanScanTitle)).setText(R.string.fan_choose_for_update);
        mProgress = findViewById(R.id.pbFanScan);
        mAdapter = new OtaLeDeviceListAdapter(this, null, new ArrayList<>());
        RecyclerView list = findViewById(R.id.rvFanDevices);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scan(true);
    }

    @Override
    protected void onPause() {
        scan(false);
        super.onPause();
    }

    @SuppressLint("MissingPermission")
    private void scan(boolean enable) {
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

    public void setDevice(BluetoothDevice device) {
        scan(false);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE, device));
        finish();
    }
}
