package com.calterex.mesh;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Bound service that runs the mesh: it keeps the bridge connection (LeBearer), takes mesh packets
 * from bridges and adverts, and reports to the handler set with setHandler. Message codes and
 * their data:
 * <pre>
 *   1   bridge connected      DEVICEADDRESS, NUMCONNECTIONS
 *   2   bridge disconnected   DEVICEADDRESS, NUMCONNECTIONS
 *   3   all bridges closed;   4 Bluetooth off;   5 no bridge found
 *   100 device appearance    UUIDHASH31, APPEARANCE, SHORTNAME
 *   101 device discovered    UUID, UUIDHASH31, RSSI, TTL
 *   102 device associated    DEVICEID, UUIDHASH31
 *   201 timeout              EXPECTEDMESSAGE, DEVICEID or UUIDHASH31, MESHREQUESTID
 *   204, 205, 207, 208 ...   the fields registered in McpProtocol, plus DEVICEID
 *   210 device info          DEVICEID, DEVICEINFO, DEVICEINFORMATION or VID/PID/VERSIONINFORMATION
 *   214 data segment         DEVICEID, DATASQN, DATA;   215 data block DEVICEID, DATA
 *   216 data stream end      DEVICEID, DATASQN
 *   217 association progress PROGRESSINFO, PROGRESSMESSAGE
 * </pre>
 */
public class MeshService extends Service {
	public static final int MESSAGE_LE_CONNECTED = 1;
	public static final int MESSAGE_LE_DISCONNECTED = 2;
	public static final int MESSAGE_DEVICE_APPEARANCE = 100;
	public static final int MESSAGE_DEVICE_DISCOVERED = 101;
	public static final int MESSAGE_DEVICE_ASSOCIATED = 102;
	public static final int MESSAGE_TIMEOUT = 201;
	public static final int MESSAGE_CONFIG_DEVICE_INFO = 210;
	public static final int MESSAGE_DATA_STREAM_RECEIVED = 214;
	public static final int MESSAGE_BLOCK_DATA = 215;
	public static final int MESSAGE_DATA_STREAM_COMPLETE = 216;
	public static final int MESSAGE_ASSOCIATION_PROGRESS = 217;

	/**
	 * 16-bit UUID of the mesh service (0000FEF1-...), as in LeBearer.
	 */
	private static final int MESH_SERVICE_UUID16 = 0xFEF1;
	private static final int AD_SERVICE_UUIDS_INCOMPLETE = 0x02;
	private static final int AD_SERVICE_UUIDS_COMPLETE = 0x03;
	private static final int AD_SERVICE_DATA = 0x16;

	// One bridge is kept; when it drops, the bearer scans for another, 10 s per cycle, 2 s apart,
	// and gives up after 3 empty cycles.
	private static final int BRIDGE_COUNT = 1;
	private static final long BRIDGE_SCAN_TIME_MS = 10000;
	private static final long BRIDGE_SCAN_DELAY_MS = 2000;
	private static final int BRIDGE_SCAN_CYCLES = 3;

	private static final String SHORT_CODE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	private static final int SHORT_CODE_LENGTH = 20;

	public class LocalBinder extends Binder {
		public MeshService getService() {
			return MeshService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private volatile Handler appHandler;
	private boolean continuousScan = false;
	private boolean discovery = false;

	/**
	 * Receives the bearer's and the protocols' messages and hands a copy to the app's handler.
	 */
	private final Handler meshHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Handler target = appHandler;
			if (target != null) {
				Message copy = Message.obtain(target, msg.what);
				copy.setData(msg.getData());
				copy.sendToTarget();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Drops what an earlier instance left, so the bearer reports to this instance.
		LeBearer.release();
		LeBearer.initialize(this, meshHandler);
		MeshSettings.getInstance().setDiscoveryEnabled(false);
		McpProtocol.getInstance().setSessionHandler(meshHandler);
		MaspProtocol.getInstance().setSessionHandler(meshHandler);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		LeBearer.disconnectAll();
		McpProtocol.getInstance().setSessionHandler(null);
		MaspProtocol.getInstance().setSessionHandler(null);
		meshHandler.removeCallbacksAndMessages(null);
		appHandler = null;
		super.onDestroy();
	}

	/**
	 * Messages go to this handler; null stops them.
	 */
	public void setHandler(Handler handler) {
		appHandler = handler;
	}

	/**
	 * Receives every LE scan result while the mesh scans. It should pass them to processMeshAdvert.
	 */
	public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
		LeBearer.setScanCallback(callback);
	}

	public void connectBridge(BluetoothDevice device) {
		LeBearer.start(BRIDGE_COUNT, BRIDGE_SCAN_TIME_MS, BRIDGE_SCAN_DELAY_MS, BRIDGE_SCAN_CYCLES);
		LeBearer.connectOrQueue(device);
	}

	/**
	 * Message 3 follows when every bridge is closed.
	 */
	public void disconnectBridge() {
		LeBearer.disconnectAll();
	}

	public void setContinuousLeScanEnabled(boolean enabled) {
		if (enabled != continuousScan) {
			continuousScan = enabled;
			LeBearer.setScanRequested(enabled);
		}
	}

	/**
	 * While enabled, the mesh scans and reports unassociated devices (messages 100 and 101).
	 */
	public void setDeviceDiscoveryFilterEnabled(boolean enabled) {
		MeshSettings.getInstance().setDiscoveryEnabled(enabled);
		if (enabled != discovery) {
			discovery = enabled;
			LeBearer.updateLeScan(enabled);
		}
	}

	public void setNetworkPassPhrase(String passPhrase) {
		if (passPhrase != null) {
			MeshSecurity.setNetworkPassPhrase(passPhrase);
		}
	}

	public void setNextDeviceId(int deviceId) {
		McpProtocol.getInstance().setNextDeviceId(deviceId);
	}

	/**
	 * Starts associating the device with this UUID hash. The device gets the next device id and
	 * the network key; message 102 reports success and 201 failure.
	 */
	public int associateDevice(int uuidHash, long authorisationCode, boolean virtualDeviceId) {
		try {
			return MaspProtocol.getInstance().associate(uuidHash, authorisationCode, virtualDeviceId);
		} catch (AssociationFailedException e) {
			Bundle data = new Bundle();
			data.putInt("EXPECTEDMESSAGE", MESSAGE_DEVICE_ASSOCIATED);
			data.putInt("UUIDHASH31", uuidHash);
			Message message = Message.obtain(meshHandler, MESSAGE_TIMEOUT);
			message.setData(data);
			message.sendToTarget();
			return 0;
		}
	}

	/**
	 * Asks a device that is not associated yet to draw attention to itself.
	 */
	public void setAttentionPreAssociation(int uuidHash, boolean enable, int durationMs) {
		Packet packet = new Packet(Packet.ProtocolId.MASP, 9);
		packet.writeByte(AssociationSession.ATTENTION, 0);
		packet.writeInt(uuidHash, 1, 4, true);
		packet.writeByte(enable ? (byte) 1 : (byte) 0, 5);
		packet.writeInt(durationMs, 6, 2, true);
		packet.writeByte((byte) 0, 8);
		MaspProtocol.getInstance().sendPacket(packet);
	}

	/**
	 * Reads an advert: a device listing the mesh service is a bridge candidate, and mesh frames
	 * carried as service data of the mesh service are taken like bridge traffic.
	 */
	public void processMeshAdvert(BluetoothDevice device, byte[] scanRecord, int rssi) {
		if (scanRecord == null) {
			return;
		}
		boolean bridge = false;
		int i = 0;
		while (i + 1 < scanRecord.length) {
			int length = scanRecord[i] & 0xFF;
			if (length == 0 || i + length >= scanRecord.length) {
				break;
			}
			int type = scanRecord[i + 1] & 0xFF;
			if (type == AD_SERVICE_UUIDS_INCOMPLETE || type == AD_SERVICE_UUIDS_COMPLETE) {
				for (int j = i + 2; j + 1 <= i + length; j += 2) {
					if (PacketCodec.toInt(scanRecord, j, 2, true) == MESH_SERVICE_UUID16) {
						bridge = true;
					}
				}
			} else if (type == AD_SERVICE_DATA && length > 3 && PacketCodec.toInt(scanRecord, i + 2, 2, true) == MESH_SERVICE_UUID16) {
				PacketDispatcher.getInstance().dispatchAdvert(Arrays.copyOfRange(scanRecord, i + 4, i + length + 1), rssi);
			}
			i += length + 1;
		}
		if (bridge && device != null) {
			LeBearer.onScanResult(new BridgeScan(device, rssi, SystemClock.elapsedRealtimeNanos()));
		}
	}

	/**
	 * Device ids are 16 bits.
	 */
	public static void checkDeviceId(int deviceId) {
		if (deviceId < 0 || deviceId > 0xFFFF) {
			throw new IllegalArgumentException("Device id must be between 0 and 0xFFFF");
		}
	}

	/**
	 * A short code is 20 base-32 characters (A-Z, 2-7; dashes and spaces are ignored), 100 bits:
	 * the device's 31-bit UUID hash, its 64-bit authorisation code, then five zero bits.
	 * Returns -1 for a malformed code.
	 */
	public static int getDeviceHashFromShortcode(String shortCode) {
		BigInteger value = decodeShortCode(shortCode);
		return (value == null) ? -1 : value.shiftRight(69).intValue() & 0x7FFFFFFF;
	}

	/**
	 * Returns 0 for a malformed code.
	 */
	public static long getAuthorizationCode(String shortCode) {
		BigInteger value = decodeShortCode(shortCode);
		return (value == null) ? 0 : value.shiftRight(5).longValue();
	}

	private static BigInteger decodeShortCode(String shortCode) {
		if (shortCode == null) {
			return null;
		}
		String code = shortCode.replace("-", "").replace(" ", "").toUpperCase();
		if (code.length() != SHORT_CODE_LENGTH) {
			return null;
		}
		BigInteger value = BigInteger.ZERO;
		for (int i = 0; i < code.length(); i++) {
			int digit = SHORT_CODE_ALPHABET.indexOf(code.charAt(i));
			if (digit < 0) {
				return null;
			}
			value = value.shiftLeft(5).or(BigInteger.valueOf(digit));
		}
		return value;
	}
}
