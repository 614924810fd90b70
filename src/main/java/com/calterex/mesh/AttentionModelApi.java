package com.calterex.mesh;

/**
 * Makes a device draw attention to itself (for example by flashing). Opcode -124, sub-code 0:
 * [9] on, [10..11] duration ms, [12] sequence number. The answer (sub-code 1) raises message 212.
 */
public final class AttentionModelApi {
	private static final byte OPCODE = (byte) -124;
	private static final byte SET_STATE = 0;
	private static final byte STATE = 1;

	private AttentionModelApi() {
	}

	public static int setState(int deviceId, boolean attract, int durationMs) {
		MeshService.checkDeviceId(deviceId);

		final Packet packet = McpProtocol.getInstance().createPacket(13, OPCODE, McpProtocol.getInstance().getLocalAddress(), deviceId);
		packet.writeByte(SET_STATE, 8);
		packet.writeByte(attract ? (byte) 1 : (byte) 0, 9);
		packet.writeInt(durationMs, 10, 2, true);
		packet.writeByte(McpProtocol.getInstance().nextSequenceNumber(), 12);

		return McpProtocol.getInstance().sendAwaitingSubResponse(packet, OPCODE, STATE);
	}
}
