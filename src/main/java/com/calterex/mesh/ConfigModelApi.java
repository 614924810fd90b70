package com.calterex.mesh;

import android.os.Bundle;

/**
 * Configuration of a device: reset (leave the network) and information queries.
 * <pre>
 *   opcode 8  reset       no payload
 *   opcode 11 get info    [8] DeviceInfo ordinal, [9] sequence number
 *   opcode 12 info        [8] DeviceInfo ordinal, [9..16] information, [17] sequence number
 * </pre>
 * For VID_PID_VERSION the information holds the vendor id [9..10], product id [11..12] and
 * version [13..16]; otherwise it is one 64-bit value.
 */
public final class ConfigModelApi {
	static final byte RESET_DEVICE = 8;
	static final byte GET_INFO = 11;
	static final byte INFO = 12;

	public enum DeviceInfo {
		UUID_LOW,
		UUID_HIGH,
		MODEL_LOW,
		MODEL_HIGH,
		VID_PID_VERSION,
		APPEARANCE
	}

	private ConfigModelApi() {
	}

	/**
	 * The device forgets its network and goes back to advertising its UUID.
	 */
	public static int resetDevice(int deviceId) {
		MeshService.checkDeviceId(deviceId);

		final Packet packet = McpProtocol.getInstance().createPacket(8, RESET_DEVICE, McpProtocol.getInstance().getLocalAddress(), deviceId);
		McpProtocol.getInstance().sendPacket(packet);
		return 0;
	}

	/**
	 * The answer raises message 210 (DEVICEID, DEVICEINFO and the information).
	 */
	public static int getInfo(int deviceId, DeviceInfo info) {
		MeshService.checkDeviceId(deviceId);

		final Packet packet = McpProtocol.getInstance().createPacket(10, GET_INFO, McpProtocol.getInstance().getLocalAddress(), deviceId);
		packet.writeByte((byte) info.ordinal(), 8);
		packet.writeByte(McpProtocol.getInstance().nextSequenceNumber(), 9);

		return McpProtocol.getInstance().sendAwaitingResponse(packet, INFO, null, MeshService.MESSAGE_CONFIG_DEVICE_INFO);
	}

	/**
	 * Puts an info answer into the message data. Returns false for an unknown kind of info.
	 */
	static boolean putInfo(Packet packet, Bundle data) {
		int kind = packet.readByte(8);
		if (kind < 0 || kind >= DeviceInfo.values().length || packet.getLength() < 17) {
			return false;
		}
		data.putByte("DEVICEINFO", (byte) kind);
		if (DeviceInfo.values()[kind] == DeviceInfo.VID_PID_VERSION) {
			data.putByteArray("VIDINFORMATION", packet.readByteArray(9, 2, false));
			data.putByteArray("PIDINFORMATION", packet.readByteArray(11, 2, false));
			data.putByteArray("VERSIONINFORMATION", packet.readByteArray(13, 4, false));
		} else {
			data.putLong("DEVICEINFORMATION", packet.readLong(9, 8, true));
		}
		return true;
	}
}
