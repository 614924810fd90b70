/*
 * Host-side operations that screens call: drawer toggling, fragment swapping and history, the page
 * title, and the done button's text and visibility. It also gives shared access to the current
 * device id, device list, fan log and serial number.
 */
package com.lorriro.product.fan.interfaces;

import android.bluetooth.BluetoothDevice;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorriro.entity.FanLog;

import java.util.List;

public interface Communicator {

    void toggleDrawer(boolean open);
    void replaceFragment(Fragment fragment);
    void setPreviousFragment(Fragment fragment);
    FragmentManager getCurrentFragmentManager();
    void setPageTitle(String title);
    int getDeviceId();
    void setDeviceId(int deviceId);
    void setDeviceList(List<BluetoothDevice> deviceList);
    FanLog getFanLog();
    View getDoneView();
    String getSerialNumber();
    void setDoneButtonTxtnVisibility(String text, int visibility);
}
