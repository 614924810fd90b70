/*
 * Shows the names from the host's getGroups in a plain text list, built by FanListFragment.names,
 * so the host must implement DeviceController and getGroups must return devices.
 */
package com.lorriro.ui.fan.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.lorriro.product.fan.interfaces.DeviceController;

/**
 * Names of the host's groups.
 */
public class GroupListFragment extends ListFragment {

    public static GroupListFragment newInstance() {
        return new GroupListFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built in onViewCreated, so the names are read again each time the view is recreated.
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                FanListFragment.names(((DeviceController) requireActivity()).getGroups())));
    }
}
