/*
 * Builds a dialog listing the devices that can be added to one group or are already in it, each
 * wrapped in an Appliances entry with a checked flag. The constructor reads devices and groups
 * from the hosting activity, filters them into mDistinctDevices and hands that list and the
 * listener to a FanGroupingAdapter. showDialog then shows the dialog or, on an empty list, a
 * toast, and either button only dismisses it.
 */
package com.lorriro.ui.fan.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.product.fan.Appliances;
import com.lorriro.product.fan.entities.Device;
import com.lorriro.product.fan.entities.SingleDevice;
import com.lorriro.product.fan.interfaces.DeviceController;
import com.lorriro.ui.fan.adapters.AddOrRemoveListener;
import com.lorriro.ui.fan.adapters.FanGroupingAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddApplianceDialogBuilder implements View.OnClickListener {

    AlertDialog addApplianceDialog;
    final List<Appliances> mDistinctDevices = new ArrayList<>();
    AddOrRemoveListener mListener;
    Activity context;

    public AddApplianceDialogBuilder(final Activity context, int groupId, final AddOrRemoveListener listener) {

        this.context = context;
        this.mListener = listener;
        // The activity must implement DeviceController, or this cast throws ClassCastException.
        DeviceController controller = (DeviceController) context;
        List<Device> devices = controller.getDevices(20);
        List<Device> groups = controller.getGroups();
        // Skip the first group
        groups.remove(0);

        // Ungrouped devices are listed unchecked and members of groupId checked. Devices in
        // another group are listed unchecked only when none of their groups is in the groups list,
        // which no longer holds the first group. All other devices are left out.
        for (Device device : devices) {
            // Every listed device must be a SingleDevice so its group memberships can be read.
            SingleDevice singleDevice = (SingleDevice) device;
            List<Integer> list = singleDevice.getGroupMembership();
            if (list.size() == 0) {
                mDistinctDevices.add(new Appliances(device, false));
            } else if (list.contains(groupId)) {
                mDistinctDevices.add(new Appliances(device, true));
            } else {
                // Example: a device in group 5 is dropped if group 5 is still in groups, but kept
                // unchecked if 5 was the removed first group or is not in the list at all.
                boolean isGroupAvailable = false;
                for (Device device1 : groups) {
                    Log.e("groupId", device.getName() + " groupId " + device1.getDeviceId());
                    if (list.contains(device1.getDeviceId())) {
                        isGroupAvailable = true;
                    }
                }
                if (!isGroupAvailable) {
                    mDistinctDevices.add(new Appliances(device, false));
                }

            }

        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = context.getLayoutInflater();

        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.fragment_group_edit, null);

        builder.setView(dialogView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

        RecyclerView rvListFan = dialogView.findViewById(R.id.rvListFan);

        rvListFan.setLayoutManager(linearLayoutManager);

        // The adapter gets this same list object and the listener; the dialog itself reports
        // nothing back, since both buttons only dismiss.
        FanGroupingAdapter fanGroupingAdapter = new FanGroupingAdapter(context, mDistinctDevices, listener);

        rvListFan.setAdapter(fanGroupingAdapter);

        addApplianceDialog = builder.create();

        dialogView.findViewById(R.id.btCancel).setOnClickListener(this);
        dialogView.findViewById(R.id.btDone).setOnClickListener(this);

    }

    public void showDialog() {

        // An empty list, for example when every device sits in another listed group, shows a toast
        // instead of an empty dialog.
        if (mDistinctDevices.size() > 0)
            addApplianceDialog.show();
        else Toast.makeText(context,"No Devices Available",Toast.LENGTH_SHORT).show();

    }

    public void dismissDialog() {
        addApplianceDialog.dismiss();
    }

    /**
     * Done and Cancel behave the same: neither reads the checked flags, and both just close the
     * dialog.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btCancel: {
                addApplianceDialog.dismiss();
                break;
            }
            case R.id.btDone: {
                addApplianceDialog.dismiss();
                break;
            }

        }

    }

}
