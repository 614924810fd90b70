/*
 * Lists Bluetooth LE devices whose advertised name contains "V-GUARD SMART" or "IMAGINA" in any
 * letter case, showing each with its name and address. A tap passes the tapped BluetoothDevice
 * object itself to ChooseFanActivity.setDevice. That call casts the context, so the adapter must
 * be created with a ChooseFanActivity.
 */
package com.lorriro.adaptor;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.ui.fan.activity.ChooseFanActivity;
import com.lorriro.view.TextView;

import java.util.ArrayList;

public class OtaLeDeviceListAdapter extends RecyclerView.Adapter<OtaLeDeviceListAdapter.ViewHolder> {
    private Context mContext;
    private Fragment fragment;
    /**
     * Kept by reference, so devices accepted by addDevice are appended to the caller's list.
     */
    private ArrayList<BluetoothDevice> mDeviceArrayList;

    public OtaLeDeviceListAdapter(Context context, Fragment fragment, ArrayList<BluetoothDevice> devices) {
        this.mContext = context;
        this.mDeviceArrayList = devices;
        this.fragment = fragment;
    }

    /**
     * The name is upper-cased before matching, so "V-Guard Smart Fan" or "imagina" both pass.
     * Devices already in the list or without a name are skipped.
     */
    public void addDevice(BluetoothDevice device) {
        if (!mDeviceArrayList.contains(device) && device.getName() != null && ((device.getName().toUpperCase().contains("V-GUARD SMART")
                || device.getName().toUpperCase().contains("IMAGINA")))) {
                mDeviceArrayList.add(device);
                // Rebinds the whole list after one device is appended.
                notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ble_devices, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BluetoothDevice device = mDeviceArrayList.get(position);
        holder.mDeviceName.setText(device.getName());
        holder.mDeviceMac.setText(device.getAddress());

        // Unlike the other device list, the whole device object is handed over, not just its
        // address and name.
        holder.itemView.setOnClickListener(view -> {
                (((ChooseFanActivity) mContext)).setDevice(device);
        });
    }

    @Override
    public int getItemCount() {
        return mDeviceArrayList.size();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mDeviceName, mDeviceMac;

        public ViewHolder(View itemView) {
            super(itemView);
            mDeviceName = itemView.findViewById(R.id.deviceName);
            mDeviceMac = itemView.findViewById(R.id.deviceMac);
        }
    }
}
