package com.lorriro.ui.fan.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.adaptor.OtaLeDeviceListAdapter;

import java.util.ArrayList;

/**
 * Lets the user pick the fan whose firmware update is to be finished. The chosen fan is the
 * result (EXTRA_DEVICE).
 */
public class ChooseFanActivity extends FanScanActivity {

    public static final String EXTRA_DEVICE = "device";

    private OtaLeDeviceListAdapter mAdapter;

    public ChooseFanActivity() {
        super(R.string.fan_choose_for_update);
    }

    @Override
    RecyclerView.Adapter<?> createAdapter() {
        mAdapter = new OtaLeDeviceListAdapter(this, null, new ArrayList<>());
        return mAdapter;
    }

    @Override
    void addDevice(BluetoothDevice device) {
        mAdapter.addDevice(device);
    }

    public void setDevice(BluetoothDevice device) {
        scanLeDevice(false);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE, device));
        finish();
    }
}
