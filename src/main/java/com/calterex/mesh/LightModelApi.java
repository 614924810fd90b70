package com.calterex.mesh;

/**
 * Colour and level of a light. Opcode -118 with a sub-code in byte 8:
 * <pre>
 *   0 set no ack / 1 set ack  [9] level, [10] red, [11] green, [12] blue, [13..14] duration ms, [15] sequence (ack)
 *   7 get                     [9] sequence number
 *   8 state                   see McpProtocol (message 208)
 * </pre>
 */
public final class LightModelApi {
	public static final int MODEL_NUMBER = 20;

	private static final byte OPCODE = (byte) -118;
	private static final byte SET_RGB_NO_ACK = 0;
	private static final byte SET_RGB_ACK = 1;
	private static final byte GET_STATE = 7;
	private static final byte STATE = 8;

	private LightModelApi() {
	}

	public static int setRgb(int deviceId, byte red, byte green, byte blue, byte level, int duration, boolean ack) {
		MeshService.checkDeviceId(deviceId);

		final Packet packet = McpProtocol.getInstance().createPacket(ack ? 16 : 15, OPCODE, McpProtocol.getInstance().getLocalAddress(), deviceId);
		packet.writeByte(ack ? SET_RGB_ACK : SET_RGB_NO_ACK, 8);
		packet.writeByte(level, 9);
		packet.writeByte(red, 10);
		packet.writeByte(green, 11);
		packet.writeByte(blue, 12);
		packet.writeInt(duration, 13, 2, true);
		if (ack) {
			packet.writeByte(McpProtocol.getInstance().nextSequenceNumber(), 15);
			return McpProtocol.getInstance().sendAwaitingSubResponse(packet, OPCODE, STATE);
		}
		McpProtocol.getInstance().sendPacket(packet);
		return 0;
	}

	public static int getState(int deviceId) {
		MeshService.checkDeviceId(deviceId);

		final Packet packet = McpProtocol.getInstance().createPacket(10, OPCODE, McpProtocol.getInstance().getLocalAddress(), deviceId);
		packet.writeByte(GET_STATE, 8);
		packet.writeByte(McpProtocol.getInstance().nextSequenceNumber(), 9);

		return McpProtocol.getInstance().sendAwaitingSubResponse(packet, OPCODE, STATE);
	}
}
