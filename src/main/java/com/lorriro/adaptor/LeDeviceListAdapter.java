/*
 * Collects Bluetooth LE devices found during a scan, keeps only those whose advertised name
 * contains one of several product markers, and shows each with its name and address. A tap stops
 * scanning on the owning screen, then starts that screen's next step. In ConfigureActivity it
 * configures the device. With a ConnectBLEFragment it opens InverterHomeFragment for the device's
 * address. In ScanActivity it connects to the first devices in the list. The checks run in that
 * order, so a ConfigureActivity context wins over a ConnectBLEFragment.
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
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.fan.activity.ScanActivity;
import com.lorriro.ui.inverter.ConfigureActivity;
import com.lorriro.ui.inverter.ConnectBLEFragment;
import com.lorriro.ui.inverter.InverterHomeFragment;
import com.lorriro.view.TextView;

import java.util.ArrayList;

public class LeDeviceListAdapter extends RecyclerView.Adapter<LeDeviceListAdapter.ViewHolder> {
    private Context mContext;
    private Fragment fragment;
    /**
     * Kept by reference, so addDevice appends to the caller's own list.
     */
    private ArrayList<BluetoothDevice> mDeviceArrayList;

    public LeDeviceListAdapter(Context context, Fragment fragment, ArrayList<BluetoothDevice> devices) {
        this.mContext = context;
        this.mDeviceArrayList = devices;
        this.fragment = fragment;
    }

    /**
     * Duplicates are skipped through contains, which relies on BluetoothDevice equality by
     * address. Devices with no name are dropped before any name check. Matching is a
     * case-sensitive substring test, so a name such as "VG_SMART_BLE_01" passes and "vg_smart_ble"
     * does not.
     */
    public void addDevice(BluetoothDevice device) {
        if (!mDeviceArrayList.contains(device) && device.getName() != null && (
                (device.getName().contains("VG_SMART_BT") ||
                device.getName().contains("VG_STB_BT_WF") ||
                device.getName().contains("VG_SMART_BLE") ||
                device.getName().contains("V-GUARD SMART"))
                || device.getName().contains("V-GUARD IMAGINA")
                )) {
            mDeviceArrayList.add(device);
            // Refreshes the whole list, because only one item was appended.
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

        holder.itemView.setOnClickListener(view -> {
            // Scanning is stopped before the next step starts in every branch.
            if (mContext != null && mContext instanceof ConfigureActivity) {
                ((ConfigureActivity) mContext).scanLeDevice(false);
                ((ConfigureActivity) mContext).startConfiguring(device.getAddress(), device.getName());
            }else if (fragment != null && fragment instanceof ConnectBLEFragment) {
                ((ConnectBLEFragment) fragment).scanLeDevice(false);
                ((MainActivity) mContext).addFragment(InverterHomeFragment.newInstance(device.getAddress()));
            }else if (mContext != null && mContext instanceof ScanActivity) {
                ((ScanActivity) mContext).scanLeDevice(false);
                // Connect to at most the first three scanned devices
                ArrayList<BluetoothDevice> deviceArrayList = new ArrayList<>();
                // The devices are taken in list order regardless of which row was tapped. With
                // five devices, indices 0, 1 and 2 are added and the loop breaks when the size
                // reaches 3; with two devices, both are added and the loop ends normally.
                for (int i = 0; i < mDeviceArrayList.size(); i++) {
                    if (deviceArrayList.size() == 3) {
                        break;
                    } else {
                        deviceArrayList.add(mDeviceArrayList.get(i));
                    }
                }
                ((ScanActivity) mContext).startConnecting(deviceArrayList);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list, which grows only through addDevice or the caller.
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
