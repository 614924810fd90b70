package com.lorriro.ui.inverter;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.lorriro.ui.pump.PumpBLService;

import java.nio.charset.StandardCharsets;

/**
 * The BLE link of the inverter screens: binds PumpBLService, has it connect to the inverter and
 * hands the service's broadcasts on to the screen.
 */
class InverterBleLink {

    /**
     * What the screen hears from the link.
     */
    interface Listener {
        /**
         * The bound service could not start Bluetooth.
         */
        void onServiceFailed();

        /**
         * The bound service went away.
         */
        void onServiceLost();

        void onGattDisconnected();

        void onServicesDiscovered();

        /**
         * The characteristic value of a DATA_AVAILABLE broadcast (see readFrame).
         */
        void onDataAvailable(byte[] value);
    }

    private final Listener listener;
    private PumpBLService service;
    private ServiceConnection serviceConnection;
    private BroadcastReceiver gattUpdateReceiver;
    private Context receiverContext;
    private Context serviceContext;

    InverterBleLink(Listener listener) {
        this.listener = listener;
    }

    /**
     * The bound service, or null until it is there.
     */
    PumpBLService getService() {
        return service;
    }

    boolean isBound() {
        return serviceConnection != null;
    }

    /**
     * Starts hearing the service's broadcasts; nothing when it already does.
     */
    void listen(Context context) {
        if (gattUpdateReceiver != null) {
            return;
        }
        gattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    listener.onGattDisconnected();
                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    listener.onServicesDiscovered();
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    byte[] value = readFrame(intent);
                    if (value != null) {
                        listener.onDataAvailable(value);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        receiverContext = context;
        ContextCompat.registerReceiver(context, gattUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Binds the service; once it is there and has started Bluetooth, it connects to the address.
     */
    void bind(Context context, String address, boolean autoConnect) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                service = ((PumpBLService.LocalBinder) binder).getService();
                if (!service.initialize()) {
                    listener.onServiceFailed();
                    return;
                }
                service.connect(address, autoConnect);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                service = null;
                listener.onServiceLost();
            }
        };
        serviceContext = context;
        context.bindService(new Intent(context, PumpBLService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops hearing the broadcasts, closes the connection and unbinds the service.
     */
    void release() {
        if (gattUpdateReceiver != null) {
            try {
                receiverContext.unregisterReceiver(gattUpdateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            gattUpdateReceiver = null;
        }
        if (service != null) {
            service.disconnect();
            service.close();
            service = null;
        }
        if (serviceConnection != null) {
            try {
                serviceContext.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            serviceConnection = null;
        }
    }

    /**
     * The characteristic value of a DATA_AVAILABLE broadcast: the "raw_data" bytes, or else the
     * "data" text taken back byte for byte.
     */
    static byte[] readFrame(Intent intent) {
        byte[] raw = intent.getByteArrayExtra("raw_data");
        if (raw == null && intent.getStringExtra("data") != null) {
            raw = intent.getStringExtra("data").getBytes(StandardCharsets.ISO_8859_1);
        }
        return raw;
    }
}
