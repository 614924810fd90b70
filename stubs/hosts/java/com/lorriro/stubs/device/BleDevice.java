// Stand-in for a product reached over BLE (pump, plug, stabilizer, BLDC fan, Pebble heater, inverter), on Robolectric's Bluetooth shadows.
package com.lorriro.stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A device under one of the names the scans look for (VG_PUMP_BT, VG_PLUG_BT_WF, VG_STB_BT_WF,
 * VG_FAN_BT_WF, VG_EWH_BT_WF, VG_SMART_BT). It shows up in the phone's LE scans, accepts a GATT
 * connection and offers the UART service: what the phone writes to RX is answered by
 * notifications on TX.
 * <p>
 * Text commands go to a {@link VgDevice} (plain text over BLE). An answer longer than 20
 * characters goes out in parts of 19 characters plus '@', the last part without it; a 20-character
 * write ending in '@' is the first part of a longer command and is acknowledged by its echo, the
 * whole command by its name ("VG004:"). The
 * inverter (VG_SMART_BT) answers its 8-byte register frames in the same layout and its "SN:",
 * "SSID:", "PWD:" texts by echo.
 * <p>
 * Made per Robolectric environment (the shadows are reset between tests); callbacks run on the
 * main looper.
 */
public final class BleDevice {

    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PART = 20;

    public final String name;
    public final BluetoothDevice device;
    public final VgDevice state;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<BluetoothAdapter.LeScanCallback> served = Collections.newSetFromMap(new IdentityHashMap<>());
    private final StringBuilder pending = new StringBuilder();
    private final Advertiser advertiser;

    private BleDevice(String name, String address, VgDevice state) {
        this.name = name;
        this.state = state;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        advertiser = new Advertiser("ble-advertiser-" + name, this::advertise);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::onConnect);
    }

    /**
     * A device with the given name and MAC address, its family taken from the name.
     *
     * @param serial its serial number, or null until the app's "SN:" names one
     */
    public static BleDevice add(String name, String address, String serial) {
        return new BleDevice(name, address, new VgDevice(family(name), "", serial, null));
    }

    static String family(String name) {
        if (name.contains("VG_PUMP_BT")) {
            return "smartpump";
        } else if (name.contains("VG_PLUG_BT")) {
            return "smartplug";
        } else if (name.contains("VG_STB_BT")) {
            return "stabilizer";
        } else if (name.contains("VG_FAN_BT")) {
            return "smartfan";
        } else if (name.contains("VG_EWH_BT")) {
            return "smartewh";
        }
        return "dups";
    }

    /** Shows the device to every LE scan now running (on the calling thread). */
    public void advertise() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(adapter.getLeScanCallbacks());
        served.retainAll(scans);
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            if (served.add(scan)) {
                scan.onLeScan(device, -55, scanRecord());
            }
        }
    }

    /** Keeps advertising to each scan that starts, checking twice a second, until {@link #stop}. */
    public void startAdvertising() {
        advertiser.start();
    }

    public void stop() {
        advertiser.stop();
    }

    /** Flags, then the complete local name. */
    private byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + n.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (n.length + 1);
        record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        return record;
    }

    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService uart = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        shadow.addDiscoverableService(uart);
        shadow.allowCharacteristicNotification(tx);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), tx));
        // Connected once the app holds the new BluetoothGatt.
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The answers to one write to RX, each one notification. */
    List<byte[]> answer(byte[] value) {
        List<byte[]> parts = new ArrayList<>();
        if (value.length >= 8 && value[0] == (byte) 0xFF && state.family.equals("dups")) {
            parts.add(state.answerFrame(value));
            return parts;
        }
        String text = new String(value, StandardCharsets.UTF_8);
        if (text.length() == PART && text.endsWith("@")) {
            pending.append(text, 0, PART - 1);
            parts.add(value);
            return parts;
        }
        String command = pending.append(text).toString();
        pending.setLength(0);
        String answer = state.answer(command);
        if (answer == null) {
            return parts;
        }
        int colon = answer.indexOf(':');
        if (answer.equals(command) && answer.length() > PART && colon > 0) {
            // A long setting is acknowledged by its name alone, in one notification.
            answer = answer.substring(0, colon + 1);
        }
        while (answer.length() > PART) {
            parts.add((answer.substring(0, PART - 1) + "@").getBytes(StandardCharsets.UTF_8));
            answer = answer.substring(PART - 1);
        }
        parts.add(answer.getBytes(StandardCharsets.UTF_8));
        return parts;
    }

    /** Passes the stack's callbacks on to the app's, answering what the app writes to RX. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic tx;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic tx) {
            this.app = app;
            this.tx = tx;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue();
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (RX.equals(characteristic.getUuid()) && written != null) {
                main.post(() -> {
                    for (byte[] part : answer(written)) {
                        tx.setValue(part);
                        app.onCharacteristicChanged(gatt, tx, part);
                    }
                });
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
