package com.calterex.mesh;

/**
 * Firmware version of a device. Opcode 120: [8] sequence number. The answer (opcode 121) raises
 * message 207 with FWVERMAJ and FWVERMIN.
 */
public final class FirmwareModelApi {
	private static final byte GET_VERSION = 120;
	private static final byte VERSION = 121;

	private FirmwareModelApi() {
	}

	public static int getVersionInfo(int deviceId) {
		MeshService.checkDeviceId(deviceId);

		final Packet packet = McpProtocol.getInstance().createPacket(9, GET_VERSION, McpProtocol.getInstance().getLocalAddress(), deviceId);
		packet.writeByte(McpProtocol.getInstance().nextSequenceNumber(), 8);

		return McpProtocol.getInstance().sendAwaitingOpcode(packet, VERSION);
	}
}
