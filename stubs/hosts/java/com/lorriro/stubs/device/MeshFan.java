// Stand-in for a mesh fan/bridge device: a fan that is also the BLE bridge into its mesh (and takes firmware updates), on Robolectric's Bluetooth shadows.
package com.lorriro.stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorriro.constant.Constants;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Advertises under its name with the mesh service 0xFEF1 listed (a bridge, for the LE scans of
 * both APIs), and for each of its fans not yet associated, mesh frames carried as 0xFEF1 service
 * data (UUID and appearance adverts), as MeshService.processMeshAdvert reads them. Its GATT
 * offers what LeBearer uses: the mesh service with the two control points
 * (C4EDC000-…-8004 primary, …-8003 secondary; a frame over 20 bytes goes as its first 20 bytes on
 * the secondary and the rest on the primary, both ways), and the firmware update service that
 * OtaActivity writes (start with length and CRC-32, 20-byte chunks, end; each write acknowledged,
 * the end failing when length or CRC-32 differ).
 * <p>
 * Frames the app writes go to every fan of the mesh ({@link #node()} and those of
 * {@link #addNode}); their answers come back as notifications. Made per Robolectric environment
 * (the shadows are reset between tests); everything runs on the main looper.
 */
public final class MeshFan {

    public static final UUID MESH_SERVICE = UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
    static final UUID PRIMARY = UUID.fromString("c4edc000-9daf-11e3-8004-00025b000b00");
    static final UUID SECONDARY = UUID.fromString("c4edc000-9daf-11e3-8003-00025b000b00");
    public static final UUID OTA_SERVICE = UUID.fromString("1738d7a6-cbf2-41f6-9d88-cf0731d5e441");
    static final UUID OTA_CONTROL = UUID.fromString("5dc82ed7-e027-4f70-aa5f-786e7da932c8");
    static final UUID OTA_DATA = UUID.fromString("fd61c0b1-244e-4e24-acbd-45f57d563d18");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PART = 20;
    private static final int RSSI = -50;

    public final String name;
    public final BluetoothDevice device;
    private final List<MeshNode> nodes = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Advertiser advertiser;
    private byte[] firmware;

    private MeshFan(String name, String address) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        advertiser = new Advertiser("mesh-advertiser-" + address, this::advertise);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::onConnect);
        nodes.add(new MeshNode(address, "Fan"));
    }

    /** A fan bridge under the name the fan screens scan for. */
    public static MeshFan add(String address) {
        return add(Constants.FAN_BLE_FILTER_KEY1, address);
    }

    public static MeshFan add(String name, String address) {
        return new MeshFan(name, address);
    }

    /** The fan this device is. */
    public MeshNode node() {
        return nodes.get(0);
    }

    /** Another fan of the mesh, heard through this bridge. */
    public MeshNode addNode(String shortName) {
        MeshNode node = new MeshNode(device.getAddress() + "/" + nodes.size(), shortName);
        nodes.add(node);
        return node;
    }

    public List<MeshNode> nodes() {
        return new ArrayList<>(nodes);
    }

    /** The last image a firmware update delivered whole, or null. */
    public byte[] firmware() {
        return firmware;
    }

    // ---- advertising

    /**
     * To every LE scan now running: the bridge's connectable advert while no app is connected,
     * then the adverts of its unassociated fans.
     */
    public void advertise() {
        List<byte[]> records = new ArrayList<>();
        byte[] name = this.name.getBytes(StandardCharsets.UTF_8);
        byte[] bridge = new byte[9 + name.length];
        System.arraycopy(new byte[]{2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, 0, bridge, 0, 5);
        System.arraycopy(name, 0, bridge, 5, name.length);
        System.arraycopy(new byte[]{3, 0x03, (byte) 0xF1, (byte) 0xFE}, 0, bridge, 5 + name.length, 4);
        if (!isConnected()) {
            records.add(bridge);
        }
        for (MeshNode node : nodes) {
            if (!node.isAssociated()) {
                for (byte[] frame : node.adverts()) {
                    byte[] record = new byte[7 + frame.length];
                    System.arraycopy(new byte[]{2, 0x01, 0x06, (byte) (frame.length + 3), 0x16, (byte) 0xF1, (byte) 0xFE}, 0, record, 0, 7);
                    System.arraycopy(frame, 0, record, 7, frame.length);
                    records.add(record);
                }
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        List<ScanCallback> scans = new ArrayList<>();
        if (scanner != null) {
            scans.addAll(((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getScanCallbacks());
        }
        for (byte[] record : records) {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
                scan.onLeScan(device, RSSI, record);
            }
            for (ScanCallback scan : scans) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, ScanRecord.parseFromBytes(record), RSSI, SystemClock.elapsedRealtimeNanos()));
            }
        }
    }

    /** Advertises twice a second (posted to the main looper) until {@link #stop}. */
    public void startAdvertising() {
        advertiser.start();
    }

    public void stop() {
        advertiser.stop();
    }

    /** Whether an app holds a GATT connection to the device. */
    public boolean isConnected() {
        for (Link link : links) {
            ShadowBluetoothGatt shadow = Shadow.extract(link.gatt);
            if (shadow.isConnected() && !shadow.isClosed()) {
                return true;
            }
        }
        return false;
    }

    /** Drops every GATT connection, as when the device goes out of range. */
    public void disconnect() {
        for (Link link : new ArrayList<>(links)) {
            ((ShadowBluetoothGatt) Shadow.extract(link.gatt)).notifyDisconnection(device.getAddress());
        }
    }

    // ---- GATT

    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService mesh = new BluetoothGattService(MESH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{PRIMARY, SECONDARY}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            mesh.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(new BluetoothGattCharacteristic(OTA_CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ota.addCharacteristic(new BluetoothGattCharacteristic(OTA_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(mesh);
        shadow.addDiscoverableService(ota);
        Link link = new Link(shadow.getGattCallback(), gatt, mesh);
        shadow.setGattCallback(link);
        links.add(link);
        // Connected once the app holds the new BluetoothGatt.
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** A frame from the app: every fan hears it, and their answers go to every connected app. */
    private void hear(byte[] frame) {
        boolean reset = false;
        for (MeshNode node : nodes) {
            boolean associated = node.isAssociated();
            for (byte[] answer : node.receive(frame)) {
                for (Link link : new ArrayList<>(links)) {
                    link.notify(answer);
                }
            }
            reset |= associated && !node.isAssociated();
        }
        if (reset) {
            // A fan that left the network advertises its UUID again.
            main.post(this::advertise);
        }
    }

    /** Passes the stack's callbacks on to the app's, taking what the app writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        final BluetoothGatt gatt;
        private final BluetoothGattService mesh;
        private final Set<UUID> notifying = new HashSet<>();
        private byte[] held;
        private final ByteArrayOutputStream image = new ByteArrayOutputStream();
        private final CRC32 crc = new CRC32();
        private long expectedLength = -1;
        private long expectedCrc;

        Link(BluetoothGattCallback app, BluetoothGatt gatt, BluetoothGattService mesh) {
            this.app = app;
            this.gatt = gatt;
            this.mesh = mesh;
        }

        /** Frames up to 20 bytes on the primary; longer ones as 20 bytes on the secondary, then the rest on the primary. */
        void notify(byte[] frame) {
            if (((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()) {
                links.remove(this);
                return;
            }
            if (frame.length > PART) {
                send(SECONDARY, Arrays.copyOf(frame, PART));
                send(PRIMARY, Arrays.copyOfRange(frame, PART, frame.length));
            } else {
                send(PRIMARY, frame);
            }
        }

        @SuppressWarnings("deprecation")
        private void send(UUID uuid, byte[] value) {
            if (notifying.contains(uuid)) {
                BluetoothGattCharacteristic c = mesh.getCharacteristic(uuid);
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c, value);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                links.remove(this);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid())) {
                UUID uuid = descriptor.getCharacteristic().getUuid();
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    notifying.remove(uuid);
                } else {
                    notifying.add(uuid);
                }
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            UUID uuid = c.getUuid();
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            if (OTA_CONTROL.equals(uuid) || OTA_DATA.equals(uuid)) {
                // Acknowledged later, as a radio would, so the app's next write is not nested in this one.
                int result = ota(uuid, value) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
                main.post(() -> app.onCharacteristicWrite(gatt, c, result));
                return;
            }
            // Taken before the app hears of the write, as the app writes the next part from there.
            if (SECONDARY.equals(uuid)) {
                held = value;
            } else if (PRIMARY.equals(uuid)) {
                byte[] frame = value;
                if (held != null) {
                    frame = Arrays.copyOf(held, held.length + value.length);
                    System.arraycopy(value, 0, frame, held.length, value.length);
                    held = null;
                }
                byte[] whole = frame;
                main.post(() -> hear(whole));
            }
            app.onCharacteristicWrite(gatt, c, status);
        }

        /** Start: 0x01, length (4), CRC-32 (4); then chunks; end: 0x02, when the image is whole and its CRC-32 agrees. */
        private boolean ota(UUID uuid, byte[] value) {
            if (OTA_DATA.equals(uuid)) {
                if (expectedLength < 0 || image.size() + value.length > expectedLength) {
                    return false;
                }
                image.write(value, 0, value.length);
                crc.update(value);
                return true;
            }
            if (value.length == 9 && value[0] == 0x01) {
                expectedLength = MeshNode.get(value, 1, 4, true);
                expectedCrc = MeshNode.get(value, 5, 4, true);
                image.reset();
                crc.reset();
                return true;
            }
            if (value.length == 1 && value[0] == 0x02 && expectedLength >= 0) {
                boolean whole = image.size() == expectedLength && crc.getValue() == expectedCrc;
                expectedLength = -1;
                if (whole) {
                    firmware = image.toByteArray();
                    node().firmwareUpdated();
                }
                return whole;
            }
            return false;
        }
    }
}
