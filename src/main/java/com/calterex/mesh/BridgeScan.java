package com.calterex.mesh;

import android.bluetooth.BluetoothDevice;

/**
 * One sighting of a bridge during a scan cycle.
 */
final class BridgeScan {
	private final BluetoothDevice device;
	private final int rssi;
	private final long timestampNanos;

	BridgeScan(BluetoothDevice device, int rssi, long timestampNanos) {
		this.device = device;
		this.rssi = rssi;
		this.timestampNanos = timestampNanos;
	}

	BluetoothDevice getDevice() {
		return device;
	}

	int getRssi() {
		return rssi;
	}

	/**
	 * In SystemClock.elapsedRealtimeNanos() time.
	 */
	long getTimestampNanos() {
		return timestampNanos;
	}
}
