package com.lorriro.ui.pump;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * BLE link to the pump, plug, BLDC fan, stabilizer, Pebble and inverter devices. A device offers a
 * UART-like GATT service: the phone writes commands to its RX characteristic and the device
 * answers by notifications on its TX characteristic.
 * <p>
 * Bound screens learn the link state from these broadcasts (sent to this app only):
 * ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED (the link is
 * ready: call enableReadCharacteristics, then write), ACTION_DATA_AVAILABLE (one notification:
 * its text in "data" and its bytes in "raw_data") and ACTION_DEVICE_DOES_NOT_SUPPORT_UART.
 * <p>
 * GATT runs one operation at a time, so descriptor and characteristic writes are queued and each
 * starts when the one before has completed.
 */
@SuppressLint("MissingPermission")
public class PumpBLService extends Service {

    private static final String TAG = "PumpBLService";

    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DEVICE_DOES_NOT_SUPPORT_UART = "com.example.bluetooth.le.ACTION_DEVICE_DOES_NOT_SUPPORT_UART";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_RAW_DATA = "raw_data";

    /**
     * The UART service and its characteristics: RX receives what the phone writes, TX notifies
     * what the device sends.
     */
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private int mConnectionState = STATE_DISCONNECTED;

    /**
     * Pending GATT writes, and whether one has been started and not yet completed.
     */
    private final ArrayDeque<GattWrite> mWriteQueue = new ArrayDeque<>();
    private boolean mWriteBusy = false;

    public class LocalBinder extends Binder {
        public PumpBLService getService() {
            return PumpBLService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * When the last screen unbinds, the GATT client is released.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Gets the Bluetooth adapter; false when the phone has none.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the device with the given address; the outcome arrives as a broadcast. A link
     * to the same device that is still held is reconnected, or reported ready again when it is
     * up. With autoConnect the system keeps
     * connecting whenever the device is in range (used by the home screens); without it one
     * direct attempt is made.
     *
     * @return whether the attempt was started
     */
    public boolean connect(final String address, boolean autoConnect) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (address.equalsIgnoreCase(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            if (mConnectionState == STATE_CONNECTED) {
                // Already linked, e.g. for another screen: the caller is told the link is ready.
                broadcastUpdate(ACTION_GATT_CONNECTED);
                if (!mBluetoothGatt.getServices().isEmpty()) {
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                }
                return true;
            }
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            }
            return false;
        }

        final BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(address.toUpperCase());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid device address " + address);
            return false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        clearWrites();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(this, autoConnect, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(this, autoConnect, mGattCallback);
        }
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return mBluetoothGatt != null;
    }

    /**
     * Drops the link; ACTION_GATT_DISCONNECTED follows.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Releases the GATT client. A later connect starts a new one.
     */
    public void close() {
        clearWrites();
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mBluetoothDeviceAddress = null;
        mConnectionState = STATE_DISCONNECTED;
    }

    /**
     * Turns on the TX notifications, so the device's answers arrive as ACTION_DATA_AVAILABLE.
     *
     * @return false when the link or the UART service is missing
     */
    public boolean enableReadCharacteristics() {
        BluetoothGattCharacteristic tx = getUartCharacteristic(TX_CHAR_UUID);
        if (tx == null) {
            return false;
        }
        if (!mBluetoothGatt.setCharacteristicNotification(tx, true)) {
            return false;
        }
        BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD_UUID);
        if (cccd != null) {
            enqueue(new GattWrite(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
        }
        return true;
    }

    /**
     * Writes one command to the device's RX characteristic, after any write still pending.
     */
    public void writeRXCharacteristic(byte[] value) {
        BluetoothGattCharacteristic rx = getUartCharacteristic(RX_CHAR_UUID);
        if (rx == null || value == null) {
            return;
        }
        enqueue(new GattWrite(rx, value));
    }

    private BluetoothGattCharacteristic getUartCharacteristic(UUID uuid) {
        if (mBluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UART_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null) {
            Log.e(TAG, "UART characteristic " + uuid + " not found");
            broadcastUpdate(ACTION_DEVICE_DOES_NOT_SUPPORT_UART);
        }
        return characteristic;
    }

    private void enqueue(GattWrite write) {
        synchronized (mWriteQueue) {
            mWriteQueue.add(write);
        }
        nextWrite();
    }

    private void clearWrites() {
        synchronized (mWriteQueue) {
            mWriteQueue.clear();
            mWriteBusy = false;
        }
    }

    /**
     * Starts the next queued write unless one is under way. A write the stack refuses to start is
     * dropped.
     */
    private void nextWrite() {
        while (true) {
            GattWrite write;
            BluetoothGatt gatt;
            synchronized (mWriteQueue) {
                if (mWriteBusy || mWriteQueue.isEmpty()) {
                    return;
                }
                write = mWriteQueue.poll();
                gatt = mBluetoothGatt;
                if (gatt == null) {
                    mWriteQueue.clear();
                    return;
                }
                mWriteBusy = true;
            }
            if (write.start(gatt)) {
                return;
            }
            Log.w(TAG, "GATT write not started");
            synchronized (mWriteQueue) {
                mWriteBusy = false;
            }
        }
    }

    private void onWriteDone() {
        synchronized (mWriteQueue) {
            mWriteBusy = false;
        }
        nextWrite();
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastData(byte[] value) {
        if (value == null) {
            return;
        }
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_DATA, new String(value, StandardCharsets.UTF_8));
        intent.putExtra(EXTRA_RAW_DATA, value);
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                Log.i(TAG, "Connected, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                clearWrites();
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered status " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onWriteDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onWriteDone();
        }

        /**
         * Android 13 and later deliver the value with the notification.
         */
        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastData(value);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastData(characteristic.getValue());
            }
        }
    };

    /**
     * One queued write of a characteristic or a descriptor.
     */
    private static final class GattWrite {
        private final BluetoothGattCharacteristic characteristic;
        private final BluetoothGattDescriptor descriptor;
        private final byte[] value;

        GattWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.descriptor = null;
            this.value = value;
        }

        GattWrite(BluetoothGattDescriptor descriptor, byte[] value) {
            this.characteristic = null;
            this.descriptor = descriptor;
            this.value = value;
        }

        @SuppressWarnings("deprecation")
        boolean start(BluetoothGatt gatt) {
            if (descriptor != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
                }
                descriptor.setValue(value);
                return gatt.writeDescriptor(descriptor);
            }
            int writeType = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeCharacteristic(characteristic, value, writeType) == BluetoothStatusCodes.SUCCESS;
            }
            characteristic.setWriteType(writeType);
            characteristic.setValue(value);
            return gatt.writeCharacteristic(characteristic);
        }
    }
}
