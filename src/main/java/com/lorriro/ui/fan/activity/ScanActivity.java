package com.lorriro.ui.fan.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.adaptor.LeDeviceListAdapter;

import java.util.ArrayList;

/**
 * Scans for fan bridges. Tapping the list hands the first bridges found back to the caller as
 * the result (EXTRA_DEVICES).
 */
public class ScanActivity extends FanScanActivity {

    public static final String EXTRA_DEVICES = "devices";

    private LeDeviceListAdapter mAdapter;

    public ScanActivity() {
        super(R.string.fan_scan_bridges);
    }

    @Override
    RecyclerView.Adapter<?> createAdapter() {
        mAdapter = new LeDeviceListAdapter(this, null, new ArrayList<>());
        return mAdapter;
    }

    @Override
    void addDevice(BluetoothDevice device) {
        mAdapter.addDevice(device);
    }

    public void startConnecting(ArrayList<BluetoothDevice> devices) {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_DEVICES, devices));
        finish();
    }
}
