package com.calterex.mesh;

/**
 * Application data for a device or group.
 * <pre>
 *   opcode 114 block          [8..] data                       message 215 (DATA)
 *   opcode 113 stream segment [8..9] byte offset, [10..] data  message 214 (DATASQN, DATA)
 *   opcode 112 stream flush   [8..9] total length              message 216 (DATASQN)
 * </pre>
 */
public final class DataModelApi {
	public static final int MODEL_NUMBER = 31;

	static final byte STREAM_FLUSH = 112;
	static final byte STREAM_SEND = 113;
	static final byte BLOCK_SEND = 114;
	/**
	 * What one bearer packet of 40 bytes holds after the header (8), check (4) and TTL (1).
	 */
	static final int MAX_BLOCK_LENGTH = 27;
	static final int MAX_SEGMENT_LENGTH = MAX_BLOCK_LENGTH - 2;

	private DataModelApi() {
	}

	/**
	 * Short data without ack goes as one block. With ack, or when longer, it goes as a stream of
	 * numbered segments closed by a flush, so the receiver can tell whether it got all of it.
	 */
	public static int sendData(int deviceId, byte[] data, boolean ack) {
		MeshService.checkDeviceId(deviceId);
		McpProtocol protocol = McpProtocol.getInstance();

		if (!ack && data.length <= MAX_BLOCK_LENGTH) {
			final Packet packet = protocol.createPacket(8 + data.length, BLOCK_SEND, protocol.getLocalAddress(), deviceId);
			packet.writeByteArray(data, 0, 8, data.length, false);
			protocol.sendPacket(packet);
			return 0;
		}

		for (int offset = 0; offset < data.length; offset += MAX_SEGMENT_LENGTH) {
			int length = Math.min(MAX_SEGMENT_LENGTH, data.length - offset);
			final Packet packet = protocol.createPacket(10 + length, STREAM_SEND, protocol.getLocalAddress(), deviceId);
			packet.writeInt(offset, 8, 2, true);
			packet.writeByteArray(data, offset, 10, length, false);
			protocol.sendPacket(packet);
		}
		final Packet flush = protocol.createPacket(10, STREAM_FLUSH, protocol.getLocalAddress(), deviceId);
		flush.writeInt(data.length, 8, 2, true);
		protocol.sendPacket(flush);
		return 0;
	}
}
