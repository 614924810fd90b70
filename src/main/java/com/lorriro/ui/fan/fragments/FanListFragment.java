/*
 * Fills a plain text list with the names of the devices returned by the host activity's
 * getDevices. The host must implement DeviceController, or the cast in onViewCreated throws.
 */
package com.lorriro.ui.fan.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.lorriro.product.fan.entities.Device;
import com.lorriro.product.fan.interfaces.DeviceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the host's associated fans.
 */
public class FanListFragment extends ListFragment {

    public static FanListFragment newInstance() {
        return new FanListFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                names(((DeviceController) requireActivity()).getDevices())));
    }

    /**
     * Keeps the order of the devices and gives an empty list when there are none;
     * GroupListFragment reuses it for groups.
     */
    static List<String> names(List<Device> devices) {
        List<String> names = new ArrayList<>();
        for (Device device : devices) {
            names.add(device.getName());
        }
        return names;
    }
}
