package com.calterex.mesh;

/**
 * Group membership of a device's models.
 * <pre>
 *   opcode 13 get number of group ids  [8] model, [9] sequence number      answer 14, message 204
 *   opcode 16 set group id             [8] model, [9] slot, [10] instance,
 *                                      [11..12] group id, [13] sequence     answer 17, message 205
 * </pre>
 */
public final class GroupModelApi {
	private static final byte GET_NUM_GROUP_IDS = 13;
	private static final byte NUM_GROUP_IDS = 14;
	private static final byte SET_GROUP_ID = 16;
	private static final byte GROUP_ID = 17;

	private GroupModelApi() {
	}

	public static int getNumModelGroupIds(int deviceId, int modelNo) {
		MeshService.checkDeviceId(deviceId);

		final Packet packet = McpProtocol.getInstance().createPacket(10, GET_NUM_GROUP_IDS, McpProtocol.getInstance().getLocalAddress(), deviceId);
		packet.writeByte((byte) modelNo, 8);
		packet.writeByte(McpProtocol.getInstance().nextSequenceNumber(), 9);

		return McpProtocol.getInstance().sendAwaitingOpcode(packet, NUM_GROUP_IDS);
	}

	public static int setModelGroupId(int deviceId, int modelNo, int groupIndex, int instance, int groupId) {
		MeshService.checkDeviceId(deviceId);

		final Packet packet = McpProtocol.getInstance().createPacket(14, SET_GROUP_ID, McpProtocol.getInstance().getLocalAddress(), deviceId);
		packet.writeByte((byte) modelNo, 8);
		packet.writeByte((byte) groupIndex, 9);
		packet.writeByte((byte) instance, 10);
		packet.writeInt(groupId, 11, 2, true);
		packet.writeByte(McpProtocol.getInstance().nextSequenceNumber(), 13);

		return McpProtocol.getInstance().sendAwaitingOpcode(packet, GROUP_ID);
	}
}
