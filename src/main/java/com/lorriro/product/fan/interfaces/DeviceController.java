package com.lorriro.product.fan.interfaces;

import android.bluetooth.BluetoothDevice;

import com.calterex.mesh.PowerModelApi;
import com.lorriro.product.fan.entities.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * What the mesh fan screens ask of their host: the bridge, discovery and association of fans,
 * the stored devices and groups, the selected device and the commands sent to it, and the
 * network security.
 */
public interface DeviceController {

    // Bridge
    BluetoothDevice getBridgeDevice();
    String getBridgeAddress();
    void setContinuousScanning(boolean on);

    // Discovery and association
    void discoverDevices(boolean start, AssociationListener listener);
    void associateDevice(int uuidHash);
    boolean associateDevice(int uuidHash, String shortCode);
    void associateWithQrCode(AssociationStartedListener listener);
    void activateAttentionMode(int uuidHash, boolean activate);
    String getUuid(Integer uuidHash);

    // Stored devices and groups
    List<Device> getDevices(int... deviceType);
    List<Device> getGroups();
    Device getDevice(int deviceId);
    void setDeviceName(int deviceId, String name);
    Device addLightGroup(String name);
    void setDeviceGroups(List<Integer> groups, GroupListener listener);
    void removeDevice(int deviceId, RemovedListener listener);
    void removeGroup(int groupId, RemovedListener listener);
    void removeDeviceLocally(RemovedListener listener);
    ArrayList<String> getModelsLabelSupported(int deviceId);

    // Selected device
    int getSelectedDeviceId();
    void setSelectedDeviceId(int deviceId);
    void setLightColor(int color, int brightness);
    void setLightPower(PowerModelApi.PowerState powerState);
    void setLocalLightPower(PowerModelApi.PowerState powerState);
    void setAttentionEnabled(boolean enable);
    void getFwVersion(InfoListener listener);
    void getVID_PID_VERSION(InfoListener listener);
    void requestModelsSupported(InfoListener listener);
    void getDeviceData(DataListener listener);

    // Security
    void setSecurity(String key, boolean authRequired);
    boolean isAuthRequired();
    String getNetworkKeyPhrase();

    // Timers on the host's mesh handler
    void startUITimeOut();
    void stopUITimeOut();
    void postRunnable(Runnable runnable);
    void removeRunnable(Runnable runnable);
}
