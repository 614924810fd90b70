package com.calterex.mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LeBearer
{
    // Name of the Mesh service UUID in the AD record
    static private final ParcelUuid meshServiceUuid = ParcelUuid.fromString("0000FEF1-0000-1000-8000-00805f9b34fb");
    // UUIDs for the MTL control points
    static private final UUID primaryReadUuid = UUID.fromString("C4EDC000-9DAF-11E3-8004-00025B000B00");
    static private final UUID secondaryReadUuid = UUID.fromString("C4EDC000-9DAF-11E3-8003-00025B000B00");

    static private final UUID primaryWriteUuid = UUID.fromString("0000D011-D102-11E1-9B23-00025B00A5A5");
    static private final UUID secondaryWriteUuid = UUID.fromString("0000D012-D102-11E1-9B23-00025B00A5A5");

    // UUIDs used for receiving indications and notifications
    static private final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Bearer context
    static private boolean initialized = false;
    /**
     * Weak references, so the bearer does not keep the Context or handler alive. sendMessage
     * ignores a handler that has been collected.
     */
    static private WeakReference<Context> appContextRef;
    static private WeakReference<Handler> callbackHandlerRef;

    // Bridge discovery
    static private BluetoothAdapter bluetoothAdapter = null;
    static private boolean receiverRegistered = false;
    /**
     * True from the start of a scan cycle until its timeout fires or the fast path connects.
     */
    static private boolean scanPending = false;
    static private long scanTimeMs;
    static private long scanDelayMs;
    static private int maxScanCycles;
    /**
     * Counts consecutive scan cycles that found nothing.
     */
    static private int scanCycleCount;
    static private Handler scanHandler;
    /**
     * Set when message 4 is sent, and cleared when the adapter turns on again.
     */
    static private AtomicBoolean adapterErrorPending = new AtomicBoolean(false);
    static private boolean shuttingDown = false;

    // Opportunistic bridge connection management.
    static private int maxBridges;
    /**
     * The one connection still in setup (connect, discover services, enable notifications).
     * onDeviceConnected moves it into connectedGatts.
     */
    static private BluetoothGatt connectingGatt;
    /**
     * Unique by address. It is cleared at the start of each scan cycle and sorted strongest first
     * at the timeout.
     */
    static private ArrayList<BridgeScan> scanResults = new ArrayList<BridgeScan>();
    static private ArrayList<BluetoothDevice> pendingDevices = new ArrayList<BluetoothDevice>();
    static private ConcurrentHashMap<String, BluetoothGatt> connectedGatts = new ConcurrentHashMap<String, BluetoothGatt>();

    // Data-related parameters.
    static private ConcurrentHashMap<String, Integer> notifyStateByAddress = new ConcurrentHashMap<String, Integer>();
    /**
     * A single flag shared by all bridges. It is overwritten on every service discovery and
     * decides the control-point UUIDs for every connected bridge.
     */
    static private boolean altUuidScheme = false; // True if the bridge exposes the 0000D011 characteristic
    static private boolean dataEnabled = true;
    static private byte[] partialData; // First fragment of received data awaiting the rest

    // Simultaneous scan settings.
    static private boolean scanAllowed = true;
    static private AtomicBoolean scanRequested = new AtomicBoolean(false);
    static private BluetoothAdapter.LeScanCallback leScanCallback = null;
    /**
     * Number of enable requests still outstanding. Scanning stops only when this reaches 0.
     */
    static private int leScanRefCount = 0;
    static private boolean scanning = false;
    static private final String TAG = "Mesh:LeBearer";

    // Synchronise access to certain data structures to ensure data race
    // conditions don't occur.
    static private final Object scanLock = new Object();
    /**
     * Only one connectGatt call may proceed at a time. The flag is cleared in onDeviceConnected,
     * on status 133 for the connecting device, and when the connecting device disconnects.
     */
    static private final AtomicBoolean connectInProgress = new AtomicBoolean(false);

    /**
     * Only the first call takes effect until release clears initialized. new Handler() binds to
     * the calling thread's Looper, and the scan timers run there.
     */
    static void initialize(Context context, Handler h)
    {
        if (!initialized)
        {
            initialized = true;
            appContextRef = new WeakReference<Context>(context.getApplicationContext());
            callbackHandlerRef = new WeakReference<Handler>(h);
            BluetoothManager bluetoothManager = (BluetoothManager)appContextRef.get().getSystemService(Context.BLUETOOTH_SERVICE);
            scanHandler = new Handler();
            shuttingDown = false;
            scanCycleCount = 0;
            scanPending = false;
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Close all connections to bridges.
     */
    static void release()
    {
        // Close all GATT connections.
        initialized = false;
        // Closes each connection without removing it from connectedGatts or unregistering the
        // receiver.
        for (BluetoothGatt gatt : connectedGatts.values()) {    // Requires Java 5.
            gatt.close();
        }
    }

    /**
     * Disconnects all GATT connections.
     */
    static void disconnectAll()
    {
        // Indicate that all disconnections should be interpreted as
        // shutting down.
        shuttingDown = true;

        if (receiverRegistered)
        {
            appContextRef.get().unregisterReceiver(adapterStateReceiver);
            receiverRegistered = false;
        }
        if ((connectedGatts.size() == 0) && (connectingGatt == null))
        {
            // No connected or connecting clients, so we can say, "Yes, we're stopped"
            // now.
            sendMessage(callbackHandlerRef.get(), 3);
        } else
        {
            // Connections need to be stopped before we can say
            // we're shutting down. Until then we keep the message
            // handler alive.

            if (connectingGatt != null)
            {
                connectingGatt.disconnect();
            }
            for (BluetoothGatt gatt : connectedGatts.values())  // Requires Java 5.
            {
                gatt.disconnect();
            }
        }
    }

    /**
     *  Connects, unless another device is in the process of connecting.
     */
    static void connectOrQueue(BluetoothDevice device)
    {
        if (connectingGatt == null)
        {
            connectGatt(device, false);
        } else
        {
            pendingDevices.add(device);
        }
    }

    /**
     * Ranges: bridgeCount 0–10, scanTime 1000–60000 ms, scanDelay 0–3600000 ms, timeout 0–100 scan
     * cycles, where 0 means no limit. Registering the receiver marks the bearer as running, and
     * receiverRegistered gates all scanning.
     */
    static void start(int bridgeCount, long scanTime, long scanDelay, int timeout)
    {
        // Sanity check parameters.
        if ((bridgeCount < 0) || (bridgeCount > 10))
        {
            throw new IllegalArgumentException("Range of numBridges is 0 to 10");
        }
        if ((scanTime < 1000) || (scanTime > 60000))
        {
            throw new IllegalArgumentException("Range of scanTimeMs is 1 second to 1 minute (specified in ms)");
        }
        if ((scanDelay < 0) || (scanDelay > 3600000))
        {
            throw new IllegalArgumentException("Range of scanDelayTimeMs is 0ms to 1 hour (specified in ms)");
        }
        if ((timeout < 0) || (timeout > 100))
        {
            throw new IllegalArgumentException("Range of numBridges is 0 to 100");
        }
        maxBridges = bridgeCount;
        scanTimeMs = scanTime;
        scanDelayMs = scanDelay;
        maxScanCycles = timeout;
        if (!receiverRegistered)
        {
            // Clear existing scan results, since all BLE aspects are
            // starting now.
            scanResults.clear();
            // Start listening for BLE state changes.
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContextRef.get().registerReceiver(adapterStateReceiver, intentFilter);
            receiverRegistered = true;
        }
        // A scan starts only when more bridges are wanted than are connected. For example,
        // bridgeCount 2 with one bridge connected starts a scan.
        if (bridgeCount > connectedGatts.size())
        {
            // Connect to peripherals by scanning.
            startScanIfReady();
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown address. The result arrives in
     * onConnectionStateChange, which removes the device and sends message 2.
     */
    static void disconnectDevice(String deviceAddress)
    {
        BluetoothGatt gatt = connectedGatts.get(deviceAddress);
        if (!connectedGatts.containsKey(deviceAddress))
        {
            // Device not in list of connected GATT objects.
            throw new IllegalArgumentException("Bluetooth address not found in list of connected devices.");
        }
        else
        {
            gatt.disconnect();
        }
    }

    static void setScanCallback(BluetoothAdapter.LeScanCallback callback)
    {
        leScanCallback = callback;
    }

    /**
     * Reference-counted. Each enable adds one even while a scan is already running, and a disable
     * subtracts one only while scanning. The scan stops when the count reaches 0. Returns whether
     * a scan is running. Does nothing until a callback is set.
     */
    static boolean updateLeScan(boolean enable)
    {
        synchronized (scanLock)
        {
            if (leScanCallback != null)
            {
                // Count scan requests so scanning only stops when the last one ends.
                if (enable)
                {
                    leScanRefCount++;
                    if (!scanning)
                    {
                        bluetoothAdapter.startLeScan(leScanCallback);
                        scanning = true;
                    }
                } else if (scanning)
                {
                    if (leScanRefCount > 0)
                    {
                        leScanRefCount--;
                    }
                    if (leScanRefCount == 0)
                    {
                        // On some devices when the BLE adapter is being turned off
                        // the stopLeScan() will throw a NullPointerException.
                        try
                        {
                            bluetoothAdapter.stopLeScan(leScanCallback);
                            scanning = false;
                        }catch(NullPointerException e)
                        {
                            scanning = false;
                            Log.w(TAG, "stopLeScan failed while the adapter was turning off.");
                        }
                    }
                }
            }
            return scanning;
        }
    }

    /**
     * Ignored while scans are not allowed, and the request is not remembered.
     */
    static void setScanRequested(boolean enable)
    {
        if (scanAllowed)
        {
            scanRequested.set(enable);
            updateLeScan(enable);
        }
    }

    /**
     * Enabling resets the state to 0 and starts again from index 0. Disabling starts from the
     * primary characteristic in state 2 or in state 1.
     */
    static void setDataEnabled(boolean enable)
    {
        if (enable != dataEnabled)
        {
            dataEnabled = enable;
            if (enable)
            {
                for (BluetoothGatt gatt : connectedGatts.values())  // Requires Java 5.
                {
                    // Change notification state in our bookkeeping to "disabled".
                    // (It doesn't matter if it was already off - this will
                    // be ignored when enabling notifications anyway.)
                    notifyStateByAddress.put(gatt.getDevice().getAddress(), 0);
                    enableNotifications(gatt, getCharacteristicUuid(0));
                }
            } else
            {
                // Iterate over all connected Gatts and disable notifications
                // starting from the primary UUID; the secondary UUID follows
                // in onDescriptorWrite.
                for (BluetoothGatt gatt : connectedGatts.values())  // Requires Java 5.
                {
                    Integer notifyState = notifyStateByAddress.get(gatt.getDevice().getAddress());
                    if (notifyState != null)
                    {
                        if (notifyState == 2)
                        {
                            // Both UUIDs in use; start with the primary UUID.
                            disableNotifications(gatt, getCharacteristicUuid(0));
                        } else if (notifyState == 1)
                        {
                            // Currently using primary UUID.
                            disableNotifications(gatt, getCharacteristicUuid(0));
                        }
                    }
                }
            }
        }
    }

    /**
     * Turning scanning off cancels a pending scan request and releases its scan reference. Turning
     * it back on does not restart the scan.
     */
    static void setScanAllowed(boolean enable)
    {
        if (enable != scanAllowed)
        {
            scanAllowed = enable;
            if (!enable && scanRequested.getAndSet(false))
            {
                updateLeScan(false);
            }
        }
    }

    /**
     * Packets are dropped when no bridge is connected.
     */
    static void sendIfConnected(byte[] packet, int offset)
    {
        // Check to see if there are any connected devices.
        if (connectedGatts.size() > 0)
        {
            deliverData(packet, offset);
        }
    }

    static void deliverData(byte[] packet, int offset)
    {
        if (packet != null)
        {
            routePacket(new Packet(Packet.ProtocolId.MTL, packet, offset));
        }
    }

    static void routePacket(Packet p)
    {
        PacketDispatcher.getInstance().dispatch(p);
    }

    /**
     * Synchronized on the class, the same lock scanTimeoutTask takes, so results are never added
     * while the list is being sorted or consumed. Results outside a pending scan are ignored.
     */
    static synchronized void onScanResult(BridgeScan s)
    {
        if (scanPending)
        {
            // If this is the only device we are searching for and it is
            // close enough we'll connect to it now.
            if ((maxBridges == 1) && (s.getRssi() >= -55))
            {
                scanHandler.removeCallbacks(scanTimeoutTask);
                scanPending = false;
                updateLeScan(false);
                connectGatt(s.getDevice(), true);
            } else
            {
                // Check to see if we already have this in our list.
                // If not, add it.
                boolean found = false;
                for (BridgeScan c : scanResults)
                {
                    if (c.getDevice().getAddress().compareTo(s.getDevice().getAddress()) == 0)
                    {
                        // We've already recorded this device.
                        found = true;
                        break;
                    }
                }
                // Entries are unique by address. The first sighting keeps its RSSI and timestamp.
                if (!found)
                {
                    scanResults.add(s);
                }
            }
        }
    }

    private static Comparator<BridgeScan> rssiComparator = new Comparator<BridgeScan>()
    {
        @Override
        public int compare(BridgeScan s1, BridgeScan s2)
        {
            // Sorts in descending order, so -40 comes before -70.
            return Integer.valueOf(s2.getRssi()).compareTo(Integer.valueOf(s1.getRssi()));
        }
    };

    // Timeout task for a scan.
    static private Runnable scanTimeoutTask = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized(LeBearer.class)
            {
                // Timeout has fired. We have scan results to
                // process or we need to do a scan again.
                scanPending = false;

                updateLeScan(false);
                if (scanResults.isEmpty())
                {
                    // Nothing found: retry unless the cycle limit is reached.
                    if (maxScanCycles == 0 || scanCycleCount < maxScanCycles)
                    {
                        // Go into a delay and then try again.
                        scanHandler.postDelayed(scanRestartTask, scanDelayMs);
                    }
                    else
                    {
                        Bundle bundle = new Bundle();
                        bundle.putInt("NUMCONNECTIONS", connectedGatts.size());
                        sendMessageWithData(callbackHandlerRef.get(), 5, bundle);
                    }
                } else
                {
                    // Any result resets the count, so the limit applies only to consecutive empty
                    // cycles.
                    scanCycleCount = 0;
                    // Sort results in RSSI order (strongest signal first) - most
                    // likely to be in range therefore connect first.
                    Collections.sort(scanResults, rssiComparator);
                    // Connect to a bridge from scan results.
                    connectNextCandidate();
                }
            }
        }
    };

    // Task to reschedule a scan after the required delay.
    static private Runnable scanRestartTask = new Runnable()
    {
        @Override
        public void run()
        {
            startScanCycle();
        }
    };

    static private void startScanIfReady()
    {
        if (receiverRegistered)
        {
            if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled())
            {
                startScanCycle();
            } else
            {
                reportAdapterOff();
            }
        }
    }

    /**
     * Devices in pendingDevices come first and are connected without the bridge-limit check. After
     * that, scan results are tried in sorted order, and each entry is removed as it is tried.
     */
    static private void connectNextCandidate()
    {
        int pendingSize = pendingDevices.size();
        if (pendingSize > 0)
        {
            connectGatt(pendingDevices.remove(0), false);
        } else
        {
            if (receiverRegistered && (connectedGatts.size() < maxBridges))
            {
                if((bluetoothAdapter != null) && bluetoothAdapter.isEnabled())
                {
                    boolean scanNeeded = true;
                    // Find first candidate bridge that is not already connected.
                    while (!scanResults.isEmpty())
                    {
                        BridgeScan candidate = scanResults.remove(0);
                        long msSinceSeen = (SystemClock.elapsedRealtimeNanos() - candidate.getTimestampNanos()) / 1000000;
                        // Candidates last seen 5 minutes (300000 ms) or more ago are skipped.
                        // Timestamps are in elapsedRealtime nanoseconds, so 2000000000 ns gives
                        // 2000 ms.
                        if (msSinceSeen < 5 * 60 * 1000)
                        {
                            if (!connectedGatts.containsKey(candidate.getDevice().getAddress()))
                            {
                                connectGatt(candidate.getDevice(), true);
                                scanNeeded = false;
                                break;
                            }
                        }
                    }
                    // When the list runs out without a new connection, a fresh scan cycle starts.
                    if (scanNeeded)
                    {
                        if (receiverRegistered)
                        {
                            startScanCycle();
                        }
                    }
                }
            }
        }
    }

    /**
     * A call made while connectInProgress is set is dropped, not queued. Only connectOrQueue
     * queues, and only when connectingGatt is set. The connection uses autoConnect false.
     */
    static private void connectGatt(BluetoothDevice device, boolean checkBridgeLimit)
    {
        if (!connectInProgress.getAndSet(true))
        {
            boolean started = false;
            if (!checkBridgeLimit || (connectedGatts.size() < maxBridges))
            {
                // Connecting is needed
                if ((device != null) && (bluetoothAdapter != null) && bluetoothAdapter.isEnabled())
                {
                    // the target device exists and the adapter is enabled
                    connectingGatt = device.connectGatt(appContextRef.get(), false, gattCallback);
                    started = (connectingGatt != null);
                }
            }
            if (!started)
            {
                connectInProgress.set(false);
            }
        }
    }


    /**
     * Order matters: the timeout is armed and scanPending is set before scanning starts, and
     * onScanResult ignores results until scanPending is true. Does nothing while the adapter is
     * off.
     */
    static private void startScanCycle()
    {
        // Connect to peripherals by scanning -
        // This can take several seconds, so we're operating on a
        // timer.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            scanCycleCount++;
            scanResults.clear();
            // Wait and see if we already have what we need.
            scanHandler.postDelayed(scanTimeoutTask, scanTimeMs);
            scanPending = true;
            updateLeScan(true);
        }
    }

    /**
     * Sets the local flag and writes the client configuration descriptor. Completion arrives in
     * onDescriptorWrite, which chains to the next characteristic, since a BluetoothGatt accepts
     * one outstanding operation at a time.
     */
    static private void enableNotifications(BluetoothGatt gatt, UUID charUuid)
    {
        BluetoothGattCharacteristic bgc = gatt.getService(meshServiceUuid.getUuid()).getCharacteristic(charUuid);
        gatt.setCharacteristicNotification(bgc, true);
        BluetoothGattDescriptor desc = bgc.getDescriptor(clientConfigUuid);
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(desc);
    }

    static private void disableNotifications(BluetoothGatt gatt, UUID charUuid)
    {
        BluetoothGattCharacteristic bgc = gatt.getService(meshServiceUuid.getUuid()).getCharacteristic(charUuid);
        gatt.setCharacteristicNotification(bgc, false);
        BluetoothGattDescriptor desc = bgc.getDescriptor(clientConfigUuid);
        desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(desc);
    }

    /**
     * Precondition: connectingGatt is non-null. connectInProgress is cleared before
     * connectNextCandidate so that the next device can start connecting.
     */
    static private void onDeviceConnected()
    {
        String address = connectingGatt.getDevice().getAddress();
        // Add a connected Gatt to the list of those we are managing.
        connectedGatts.put(address, connectingGatt);

        connectingGatt = null;
        Bundle bundle = new Bundle();
        bundle.putString("DEVICEADDRESS", address);
        bundle.putInt("NUMCONNECTIONS", connectedGatts.size());
        sendMessageWithData(callbackHandlerRef.get(), 1, bundle);

        // Move onto getting the next device in the queue.
        connectInProgress.set(false);
        connectNextCandidate();
    }

    /**
     * Sends message 4 at most once per adapter-off period. The STATE_ON handler re-arms it.
     */
    static private void reportAdapterOff()
    {
        // Report the adapter being off only once until it is switched
        // on again, so repeated state changes don't flood the handler.
        if (adapterErrorPending.compareAndSet(false, true))
        {
            if (receiverRegistered)
            {
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
                {
                    sendMessage(callbackHandlerRef.get(), 4);
                }
            }
        }
    }

    static private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            String address = gatt.getDevice().getAddress();
            boolean isCurrentlyConnecting = connectingGatt != null && connectingGatt.getDevice().getAddress().compareTo(address) == 0;
            boolean disconnectDetected = false;
            // Status 133 only releases connectInProgress. connectingGatt stays set until a
            // disconnected state for it arrives.
            if(status == 133)
            {
                if(isCurrentlyConnecting)
                {
                    // Reset state after status 133 on the connecting device
                    // to allow future connection attempts.
                    connectInProgress.set(false);
                }
            }
            switch(newState)
            {
                case BluetoothGatt.STATE_CONNECTED:
                    if(isCurrentlyConnecting)
                    {
                        connectingGatt.discoverServices();
                    }
                    break;
                // A device may be the connecting one or a connected one. Either case closes its
                // BluetoothGatt and counts as a disconnect.
                case BluetoothGatt.STATE_DISCONNECTED:
                    if (isCurrentlyConnecting)
                    {
                        disconnectDetected = true;
                        connectingGatt.close();
                        connectingGatt = null;
                        // Connecting operation complete on error.
                        connectInProgress.set(false);
                    }
                    BluetoothGatt disconnectedGatt = connectedGatts.get(address);
                    if (disconnectedGatt != null)
                    {
                        disconnectDetected = true;
                        connectedGatts.remove(address);
                        disconnectedGatt.close();
                        if (connectedGatts.size() == 0)
                        {
                            // No write callback can come now, so the writes in hand are dropped.
                            currentWrite = null;
                            writeQueue.clear();
                        }
                    }
                    // While shutting down, message 2 is suppressed. Message 3 is sent only when
                    // the last connection drops.
                    if (disconnectDetected)
                    {
                        if(!shuttingDown)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("DEVICEADDRESS", address);
                            bundle.putInt("NUMCONNECTIONS", connectedGatts.size());
                            sendMessageWithData(callbackHandlerRef.get(), 2, bundle);
                        }

                        if (connectedGatts.size() == 0)
                        {
                            if (shuttingDown)
                            {
                                sendMessage(callbackHandlerRef.get(), 3);
                            } else if (!bluetoothAdapter.isEnabled())
                            {
                                reportAdapterOff();
                            } else
                            {
                                // Last connection dropped and adapter on,
                                // so look for another bridge.
                                connectNextCandidate();
                            }
                        } else if (!shuttingDown)
                        {
                            // We have dropped off one of several
                            // connections. See if we can find another
                            // bridge to connect to.
                            connectNextCandidate();
                        }
                    }
                    break;
                default:
                    Log.w(TAG, "Unexpected BLE state change.");
                    break;
            }
        } // onConnectionStateChange

        // Received notification from GATT when service discovery
        // has been completed.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // Check to see if this is a bearer bridge to which we are
            // connecting as a client.
            if ((connectingGatt != null) && (connectingGatt.getDevice().getAddress().compareTo(gatt.getDevice().getAddress()) == 0))
            {
                BluetoothGattService service = null;
                service = connectingGatt.getService(meshServiceUuid.getUuid());
                if ((status != BluetoothGatt.GATT_SUCCESS) || (service == null))
                {
                    connectingGatt.disconnect();
                } else
                {
                    altUuidScheme = (service.getCharacteristic(primaryWriteUuid) != null);

                    if (dataEnabled)
                    {
                        notifyStateByAddress.put(connectingGatt.getDevice().getAddress(), 0);
                        enableNotifications(connectingGatt, getCharacteristicUuid(0));
                    } else
                    {
                        onDeviceConnected();
                    }
                }
            }
        }

        // Handle notifications to find out if they were
        // turned on or off
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status)
        {
            // The callback tells enable from disable by the descriptor value that was written.
            // Enabling runs only for the device being connected: index 0 succeeds, then index 1 is
            // enabled, then the state becomes 2 and the device counts as connected. A failed
            // enable disconnects the device. Disabling chains from index 0 to index 1 and ends
            // with state 0.
            if (Arrays.equals(desc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
            {
                if ((connectingGatt != null) && (connectingGatt.getDevice().getAddress().compareTo(gatt.getDevice().getAddress()) == 0))
                {
                    desc.getCharacteristic();
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        if (desc.getCharacteristic().getUuid().compareTo(getCharacteristicUuid(0)) == 0)
                        {
                            notifyStateByAddress.put(gatt.getDevice().getAddress(), 1);
                            // We've enabled the primary UUID successfully. Now enable the
                            // secondary UUID.
                            enableNotifications(connectingGatt, getCharacteristicUuid(1));
                        } else if (desc.getCharacteristic().getUuid().compareTo(getCharacteristicUuid(1)) == 0)
                        {
                            // We've now enabled the secondary characteristic as well.
                            notifyStateByAddress.put(gatt.getDevice().getAddress(), 2); // Secondary notifications enabled
                            onDeviceConnected();
                        }
                    } else
                    {
                        connectingGatt.disconnect();
                    }
                }
            } else if (Arrays.equals(desc.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
            {
                if (desc.getCharacteristic().getUuid().compareTo(getCharacteristicUuid(0)) == 0)
                {
                    // We turned notifications off on the primary UUID. Now
                    // turn notifications off on the secondary UUID.
                    notifyStateByAddress.put(gatt.getDevice().getAddress(), 1);
                    disableNotifications(gatt, getCharacteristicUuid(1));
                } else if (desc.getCharacteristic().getUuid().compareTo(getCharacteristicUuid(1)) == 0)
                {
                    notifyStateByAddress.put(gatt.getDevice().getAddress(), 0);
                }
            }
        }

        // Handle callback when the status of a characteristic has
        // changed.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c)
        {
            // Reassembly of incoming packets. A fragment on secondaryReadUuid is held, and the
            // next value on primaryReadUuid completes it. For example, 20 bytes on the secondary
            // and then 12 on the primary give one 32-byte packet. A primary value with nothing
            // held is delivered on its own. Both checks use the read UUIDs whatever altUuidScheme
            // is set to.
            if (dataEnabled)
            {
                if (c.getUuid().compareTo(primaryReadUuid) == 0)
                {
                    if (partialData == null)
                    {
                        // We got a complete packet the first time around.
                        partialData = c.getValue();
                        deliverData(partialData, 0);
                        partialData = null;
                    } else
                    {
                        // We got part of a packet the first time and part this time.
                        // Make sure we got that earlier bit first.
                        byte[] dataFragment = c.getValue();
                        // A null primary value delivers the held fragment alone.
                        if (dataFragment == null)
                        {
                            deliverData(partialData, 0);
                            partialData = null;
                        } else
                        {
                            byte[] data = new byte[partialData.length + dataFragment.length];
                            System.arraycopy(partialData, 0, data, 0, partialData.length);
                            System.arraycopy(dataFragment, 0, data, partialData.length, dataFragment.length);
                            deliverData(data, 0);
                            partialData = null;
                        }
                    }
                } else if (c.getUuid().compareTo(secondaryReadUuid) == 0)
                {
                    // Only keep this if we haven't got the first part
                    // already.
                    if (partialData == null)
                    {
                        partialData = c.getValue();
                    }
                } // Else don't worry. No action for other characteristics.
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status)
        {
            if (currentWrite != null)
            {
                boolean newWrite = true; // True if we should grab a new write because this one is finished.

                // Check the success/failure case so we can adjust progress.
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    currentWrite.successCount++;
                } else
                {
                    currentWrite.failureCount++;
                }

                // Once every write has reported, either retry
                // or send out the next packet.
                if (currentWrite.successCount + currentWrite.failureCount == writesIssued)
                {
                    // If every write of this part failed, retryWrite resends the same part. A new
                    // job is taken only when the retries are used up.
                    if (currentWrite.successCount == 0)
                    {
                        // If we failed on all bridges, retry this write
                        // instead of taking a new one while retries remain.
                        newWrite = !retryWrite(currentWrite);
                    } else
                    {
                        // Since we successfully wrote to at least one bridge,
                        // see if we have completed the whole packet. If not,
                        // continue.
                        if (!currentWrite.isComplete())
                        {
                            // Write the next part of the packet
                            writeNext(currentWrite);
                            newWrite = false;
                        }
                    }

                    if (newWrite)
                    {
                        writeNextJob();
                    }
                }
            }
        }
    };

    static private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // If a device is mid-connect, disconnecting it lets onConnectionStateChange do the
                // cleanup and reporting. Otherwise, with nothing connected, the adapter-off report
                // is sent here.
                if (state == BluetoothAdapter.STATE_OFF)
                {
                    // Bluetooth radio has just been switched off.
                    boolean connecting = (connectingGatt != null);
                    if (connecting)
                    {
                        connectingGatt.disconnect();
                    } else
                    {
                        // Are all connections now closed?
                        if (connectedGatts.size() == 0)
                        {
                            reportAdapterOff();
                        }
                    }
                } else if (state == BluetoothAdapter.STATE_ON)
                {
                    // Allow the adapter-off report to be raised again.
                    adapterErrorPending.compareAndSet(true, false);
                    // The adapter is fetched again on STATE_ON. Message 2 with the count is sent
                    // and scanning restarts, but only while started.
                    bluetoothAdapter = ((BluetoothManager)appContextRef.get().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    if (bluetoothAdapter != null)
                    {
                        // Only notify and rescan while the bearer is running.
                        if (receiverRegistered)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putInt("NUMCONNECTIONS", connectedGatts.size());
                            sendMessageWithData(callbackHandlerRef.get(), 2, bundle);
                            startScanCycle();
                        }
                    } else
                    {
                        // Failed to get the Bluetooth adapter.
                        Log.e(TAG, "Failed to get Bluetooth adapter object!");
                    }
                }
            }
        }
    };

    static private ConcurrentLinkedQueue<PacketWriteJob> writeQueue = new ConcurrentLinkedQueue<PacketWriteJob>();

    static private PacketWriteJob currentWrite = null;

    // Number of bridges that accepted the current part of currentWrite.
    static private int writesIssued = 0;

    /**
     * Packets are capped at 40 bytes and split at 20. For example, 33 bytes become a 20-byte part
     * and a 13-byte part, and 20 bytes or fewer become one part with a null second part. Anything
     * longer is logged and dropped.
     */
    public static void sendPacket(byte[] data)
    {
        if (data.length > 40)
        {
            Log.e(TAG, "Packet too long for this bearer. Dropped.");
        } else
        {
            PacketWriteJob toWrite;
            if (data.length <= 20)
            {
                toWrite = new PacketWriteJob(data, null);
            } else
            {
                byte[] part1 = new byte[20];
                System.arraycopy(data, 0, part1, 0, 20);
                byte[] part2 = new byte[data.length - 20];
                System.arraycopy(data, 20, part2, 0, data.length - 20);
                toWrite = new PacketWriteJob(part1, part2);
            }

            // Writing starts at once only when no job is being written. In that case the job becomes
            // currentWrite without going through the queue, and later jobs wait in writeQueue for
            // onCharacteristicWrite to poll them.
            if (currentWrite == null)
            {
                // Nothing is being written. We should start writing!
                currentWrite = toWrite;
                writeNext(toWrite);
            } else
            {
                // We've added to the list. Writes are already in progress so
                // we don't need to do anything more.
                writeQueue.add(toWrite);
            }
        }
    }

    /**
     * Picks which part to send and to which control point. In the default scheme the first part of
     * a two-part packet goes to control point 1 and the last part to control point 0, which
     * matches how onCharacteristicChanged reassembles: the secondary characteristic carries the
     * leading fragment. In the alternative scheme the parts go to index 0 and then index 1.
     * successCount is reset so that each part is counted on its own.
     */
    public static void writeNext(PacketWriteJob toWrite)
    {
        toWrite.successCount = 0;
        toWrite.failureCount = 0;

        int i = 0;
        byte[] partition = new byte[0];
        if (toWrite.progress == 0)
        {
            // We haven't started sending yet. Send the first part.
            toWrite.progress++;
            partition = toWrite.parts[0];
            if (!altUuidScheme && toWrite.parts[1] != null)
            {
                // A second part follows, so use control point 1.
                i = 1;
            }
        } else if (toWrite.progress == 1)
        {
            // We have started sending and need to send the second part.
            toWrite.progress++;
            if (toWrite.parts[1] != null)
            {
                // We just send the second part as normal.
                i = altUuidScheme ? 1 : 0;
                partition = toWrite.parts[1];
            } else
            {
                // In the alternative scheme a single part of exactly 20 bytes is followed by an
                // empty write to control point 1, which closes the message. A shorter single part
                // ends after one write.
                if (altUuidScheme && toWrite.parts[0].length == 20)
                {
                    // There's nothing in the second part. Therefore we're
                    // writing something whose length is exactly 20.
                    // We send a 0-length packet to close it off.
                    i = 1; // Send an empty second part to control point 1.
                } else
                {
                    // This is the case where there is no data. We don't need
                    // to write anything more out, so the next job is taken.
                    if (toWrite == currentWrite)
                    {
                        writeNextJob();
                    }
                    return;
                }
            }
        }

        boolean mustCloseMsg = true;
        writesIssued = 0;
        for (BluetoothGatt gatt : connectedGatts.values())
        {
            // Counted before the write, as its callback may come before writeCharacteristic returns.
            writesIssued++;
            if (writeCharacteristic(gatt, partition, i))
            {
                mustCloseMsg = false;
            } else
            {
                writesIssued--;
            }
        }

        // If no bridge accepted the write, no onCharacteristicWrite callback will follow, so
        // message 227 is posted instead.
        if (mustCloseMsg)
        {
            // We can't write to anything. Thus we must close this message,
            // since no callbacks may be coming our way.
            sendMessage(callbackHandlerRef.get(), 227);
            if (toWrite == currentWrite)
            {
                writeNextJob();
            }
        }
    }

    /**
     * Takes the next queued job as currentWrite and writes its first part, or leaves
     * currentWrite null when the queue is empty.
     */
    private static void writeNextJob()
    {
        currentWrite = writeQueue.poll();
        if (currentWrite != null)
        {
            writeNext(currentWrite);
        }
    }

    /**
     * controlPoint must be 0 or 1, otherwise IndexOutOfBoundsException is thrown. Returns false
     * when the gatt, service or characteristic is absent, or when the write is not accepted.
     */
    private static boolean writeCharacteristic(BluetoothGatt btgatt, byte[] data, int controlPoint)
    {
        if (controlPoint < 0 || controlPoint > 1)
        {
            throw new IndexOutOfBoundsException("Control point index must be 0 or 1");
        }

        boolean success = false;
        if (btgatt != null)
        {
            BluetoothGattService service = btgatt.getService(meshServiceUuid.getUuid());
            if (service != null)
            {
                BluetoothGattCharacteristic ch = service.getCharacteristic(getCharacteristicUuid(controlPoint));
                if (ch != null)
                {
                    ch.setValue(data);
                    success = btgatt.writeCharacteristic(ch);
                }
            }
        }

        return success;
    }

    /**
     * Allows up to 3 retries per job. Decrementing progress makes writeNext resend the same part.
     * Returns true only if a retry was issued.
     */
    private static boolean retryWrite(PacketWriteJob toWrite)
    {
        boolean result = false;
        if (toWrite.attempts < 3)
        {
            toWrite.progress--;
            toWrite.attempts++;
            writeNext(toWrite);
            result = true;
        } else
        {
            Log.e(TAG, "Failed to write to bridge. Packet not sent!");
        }

        return result;
    }

    /**
     * Maps index 0 or 1 to the primary or secondary UUID of the current scheme. Any other index
     * gives null.
     */
    private static UUID getCharacteristicUuid(int index)
    {
        UUID result = null;
        if (altUuidScheme)
        {
            if (index == 0)
            {
                result = primaryWriteUuid;
            }else if (index == 1)
            {
                result = secondaryWriteUuid;
            }
        }
        else
        {
            if (index == 0)
            {
                result = primaryReadUuid;
            }else if (index == 1)
            {
                result = secondaryReadUuid;
            }
        }
        return result;
    }

    /**
     * A null handler, such as a cleared weak reference, drops the message without error.
     */
    static private void sendMessage(Handler handler, int what)
    {
        if(null != handler)
        {
            Message.obtain(handler, what).sendToTarget();
        }
    }

    static private void sendMessageWithData(Handler handler, int what, Bundle data)
    {
        if(null != handler)
        {
            Message msg = Message.obtain(handler, what);
            msg.setData(data);
            msg.sendToTarget();
        }
    }
}
