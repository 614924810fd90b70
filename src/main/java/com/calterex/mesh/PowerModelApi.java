/*
 * Sends power commands to one device over MCP. setState with ack and getState add a sequence
 * number and wait for a -119 reply with sub-code 5. setState without ack sends a shorter packet
 * and returns 0 at once.
 */
package com.calterex.mesh;

public final class PowerModelApi {
	public static final int MODEL_NUMBER = 19;
	
	public static enum PowerState {
		OFF,
		ON,
		STANDBY,
		ON_FROM_STANDBY
	};
	
	public static int setState(int deviceId, PowerState state, boolean ack) {
        MeshService.checkDeviceId(deviceId);

        if (ack) {
            final Packet packet = McpProtocol.getInstance().createPacket(11, (byte) -119, McpProtocol.getInstance().getLocalAddress(), deviceId);
            packet.writeByte((byte) 1, 8); // Power set ack
            // The state's ordinal is the wire value, so OFF is 0 and ON_FROM_STANDBY is 3;
            // reordering the enum changes what devices receive.
            packet.writeByte((byte) state.ordinal(), 9);
            packet.writeByte(McpProtocol.getInstance().nextSequenceNumber(), 10);

            return McpProtocol.getInstance().sendAwaitingSubResponse(packet, (byte) -119, (byte) 5);
        } else {
            final Packet packet = McpProtocol.getInstance().createPacket(10, (byte) -119, McpProtocol.getInstance().getLocalAddress(), deviceId);
            packet.writeByte((byte) 0, 8); // Power set no ack
            packet.writeByte((byte) state.ordinal(), 9);

            McpProtocol.getInstance().sendPacket(packet);
            return 0;
        }
	}
	
	public static int getState(int deviceId) {
        MeshService.checkDeviceId(deviceId);

        final Packet packet = McpProtocol.getInstance().createPacket(10, (byte) -119, McpProtocol.getInstance().getLocalAddress(), deviceId);
        // Byte 8 is the operation (4 here, 1 or 0 in setState), and byte 9 the sequence number
        // fills out the 10 bytes.
        packet.writeByte((byte) 4, 8); // Power get ack
        packet.writeByte(McpProtocol.getInstance().nextSequenceNumber(), 9);

        return McpProtocol.getInstance().sendAwaitingSubResponse(packet, (byte) -119, (byte) 5);
	}
}
