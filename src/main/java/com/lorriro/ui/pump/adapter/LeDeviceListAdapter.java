/*
 * Lists nearby BLE devices found by a scan, filtered by name to the product being set up, and
 * starts configuration when a row is tapped. addDevice receives scan results and adds a device
 * only once, and only if its name contains the marker for productCode. Devices with some of these
 * markers also restart a five-second timer. If no such device is seen again within that time, the
 * runnable clears the list and asks ConfigureActivity to scan again. Tapping a row cancels the
 * timer, stops scanning and passes the device's address and name to ConfigureActivity. The list is
 * the caller's own object, so changes made on either side are seen by both.
 */
package com.lorriro.ui.pump.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.ui.pump.ConfigureActivity;
import com.lorriro.view.TextView;

import java.util.ArrayList;

public class LeDeviceListAdapter extends RecyclerView.Adapter<LeDeviceListAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<BluetoothDevice> mDeviceArrayList;
    /**
     * The no-argument Handler is bound to the looper of the thread that creates the adapter, so
     * the refresh runnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    private Fragment fragment;
    private String productCode;
    /**
     * The refresh empties the shown list and starts a new scan; the cast requires mContext to be a
     * ConfigureActivity.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mDeviceArrayList.clear();
            notifyDataSetChanged();
            ((ConfigureActivity) mContext).scanLeDevice(true);
        }
    };

    public LeDeviceListAdapter(Context context, Fragment fragment, ArrayList<BluetoothDevice> deviceArrayList, String productCode) {
        this.mContext = context;
        this.mDeviceArrayList = deviceArrayList;
        this.fragment = fragment;
        this.productCode = productCode;
    }

    public void addDevice(BluetoothDevice device) {
        // BluetoothDevice equality compares addresses, so a device seen again at the same address
        // is not added twice.
        if (!mDeviceArrayList.contains(device)) {
            if (productCode.equals("PUMP")) {
                if (device.getName() != null && device.getName().contains("VG_PUMP_BT")) {
                    mDeviceArrayList.add(device);
                    notifyDataSetChanged();
                }
            } else if (productCode.equals("FAN")) {
                if (device.getName() != null && device.getName().contains("VG_FAN_BT_WF")) {
                    mDeviceArrayList.add(device);
                    notifyDataSetChanged();
                }
            } else if (productCode.equals("PLG")) {
                if (device.getName() != null && device.getName().contains("VG_PLUG_BT_WF")) {
                    mDeviceArrayList.add(device);
                    notifyDataSetChanged();
                }
            } else if (productCode.equals("WATER_HEATER")) {
                if (device.getName() != null && device.getName().contains("VG_EWH_BT_WF")) {
                    mDeviceArrayList.add(device);
                    notifyDataSetChanged();
                }
            } else {
                if (device.getName() != null && device.getName().contains("VG_STB_BT_WF")) {
                    mDeviceArrayList.add(device);
                    notifyDataSetChanged();
                }
            }

        }
        // This check runs whether or not the device was new, so each repeated sighting of a pump,
        // fan or VG_STB device pushes the refresh back; plug and water-heater names do not start
        // the timer.
        if (device.getName() != null && (device.getName().contains("VG_PUMP_BT") ||
                device.getName().contains("VG_FAN_BT_WF") ||
                device.getName().contains("VG_STB_BT_WF"))) {
            setCustomDelay();
        }
    }

    /**
     * Removing the pending runnable first keeps at most one refresh queued and restarts the 5000
     * ms countdown; sightings at 0 s and 3 s give a single refresh at 8 s.
     */
    private void setCustomDelay() {
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 5000);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ble_devices, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        final BluetoothDevice mDevice = mDeviceArrayList.get(i);
        viewHolder.mDeviceName.setText(mDevice.getName());
        viewHolder.mDeviceMac.setText(mDevice.getAddress());
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending refresh is cancelled before configuring, so the list is not cleared
                // and a scan is not restarted in the middle of the setup.
                if (mContext != null && mContext instanceof ConfigureActivity) {
                    mHandler.removeCallbacks(mRunnable);
                    ((ConfigureActivity) mContext).scanLeDevice(false);
                    ((ConfigureActivity) mContext).startConfiguring(mDevice.getAddress(), mDevice.getName());
                }
            }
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
