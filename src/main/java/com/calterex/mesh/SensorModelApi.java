/*
 * Builds sensor requests for one device over MCP and raises each packet's TTL to at least 20.
 * Requests that expect an answer end with a sequence number. Sensor types go on the wire as the
 * 16-bit ordinal of SensorValue.SensorType, or as the raw two-byte type array in setValue. Each
 * method returns the result of the awaited send, or 0 when nothing is awaited.
 */
package com.calterex.mesh;

import com.calterex.mesh.sensor.SensorValue;

public final class SensorModelApi {

	public static int MODEL_NUMBER = 4;
	public static int MAX_LENGTH_SENSOR_VALUES = 4;
	
	public static int getValue(int deviceId, SensorValue.SensorType type1, SensorValue.SensorType type2) {
		final int MIN_LENGTH = 11; // Minimum length of a sensor get value packet
		final int TYPE_LENGTH = 2; // A sensor type is 16 bits long
		
		MeshService.checkDeviceId(deviceId);
		
		if(type1 == null) {
			throw new IllegalArgumentException("type1 value is mandatory.");
		}

		int length = MIN_LENGTH;
		if(type2 != null) {
			length += TYPE_LENGTH;
		}
		final Packet packet = McpProtocol.getInstance().createPacket(length, (byte) 39, McpProtocol.getInstance().getLocalAddress(), deviceId);
		// Only raises the TTL; a higher default from MeshSettings is kept.
		if(packet.getTtl() < 20) {
			packet.setTtl(20);
		}
		
		packet.writeInt(type1.ordinal(), 8, 2, true);
		
		// With type2 the packet is 13 bytes, with types at 8–9 and 10–11 and the sequence number
		// at 12. Without it the packet is 11 bytes with the sequence at 10.
		int offset = MIN_LENGTH - 1; // The minimum length of packet includes space for a sensor type, so offset may need to take it into account
		if(type2 != null) {
			packet.writeInt(type2.ordinal(), 10, 2, true);
			offset += TYPE_LENGTH; // Adjust the offset because all infomation from the second sensor is included in it.
		}
		packet.writeByte(McpProtocol.getInstance().nextSequenceNumber(), offset);

		return McpProtocol.getInstance().sendAwaitingResponse(packet, 8, null, 218);
	}
	
	public static int setValue(int deviceId, SensorValue value1, SensorValue value2, boolean ack) {
		final int VALUE_OFFSET = 10; // The index of the byte in the packet where the sensor value starts
		
		MeshService.checkDeviceId(deviceId);

		if(value1 == null || value1.getLength() < 1 || value1.getLength() > MAX_LENGTH_SENSOR_VALUES
        || (value1.getType().length != 2)) {
			throw new IllegalArgumentException("Sensor value1 lenght must be between 1 and " + MAX_LENGTH_SENSOR_VALUES);
		}
		if(value2 != null && (value2.getLength() < 1 || value2.getLength() > MAX_LENGTH_SENSOR_VALUES
                || value2.getType().length != 2)) {
			throw new IllegalArgumentException("Sensor value2 lenght must be between 1 and " + MAX_LENGTH_SENSOR_VALUES + " or null.");
		}

		// Example with ack, a 2-byte value1 and a 1-byte value2: 10 + 2, plus 2 + 1, plus 1 gives
		// 16 bytes. When getValue().length equals getLength(), the layout is type1 at 8–9, value1
		// at 10–11, type2 at 12–13, value2 at 14 and the sequence at 15.
		int packetLength = VALUE_OFFSET + value1.getLength();
		if(value2 != null) {
			packetLength += 2 + value2.getLength();
		}
		
		if(ack) {
			packetLength++;
		}
		
		// Sub-type 37 asks for a reply and 38 does not.
		final Packet packet = McpProtocol.getInstance().createPacket(packetLength, ack ? (byte) 37 : (byte) 38, McpProtocol.getInstance().getLocalAddress(), deviceId);
		if(packet.getTtl() < 20) {
			packet.setTtl(20);
		}
		packet.writeByteArray(value1.getType(), 0, VALUE_OFFSET - 2, value1.getType().length, false);
		packet.writeByteArray(value1.getValue(), 0, VALUE_OFFSET, value1.getValue().length, false);
		
		if(value2 != null) {
			packet.writeByteArray(value2.getType(), 0, VALUE_OFFSET + value1.getValue().length, value2.getType().length, false);
			packet.writeByteArray(value2.getValue(), 0, VALUE_OFFSET + value1.getValue().length + value2.getType().length, value2.getValue().length, false);
		}
		
		if(ack) {
			int offset = VALUE_OFFSET + value1.getLength();
			if(value2 != null) {
				offset += 2 + value2.getLength();
			}
			packet.writeByte(McpProtocol.getInstance().nextSequenceNumber(), offset);
			
			return McpProtocol.getInstance().sendAwaitingResponse(packet, 8, null, 218);
		} else {
			McpProtocol.getInstance().sendPacket(packet);
		}
		
		return 0;
	}

	public static int getTypes(int deviceId, SensorValue.SensorType type) {
		MeshService.checkDeviceId(deviceId);
		
		final Packet packet = McpProtocol.getInstance().createPacket(11, (byte) 32, McpProtocol.getInstance().getLocalAddress(), deviceId);
		if(packet.getTtl() < 20) {
			packet.setTtl(20);
		}
		// A null type throws NullPointerException here, after createPacket has already used up a
		// transaction ID.
		packet.writeInt(type.ordinal(), 8, 2, true);
		packet.writeInt(McpProtocol.getInstance().nextSequenceNumber(), 10, 1, true);
		
		return McpProtocol.getInstance().sendAwaitingResponse(packet, 9, null, 219);
	}

	public static int setState(int deviceId, SensorValue.SensorType type, int state) {
		MeshService.checkDeviceId(deviceId);
		
		final Packet packet = McpProtocol.getInstance().createPacket(12, (byte) 34, McpProtocol.getInstance().getLocalAddress(), deviceId);
		if(packet.getTtl() < 20) {
			packet.setTtl(20);
		}
		packet.writeInt(type.ordinal(), 8, 2, true);
		packet.writeInt(state, 10, 1, true);
		packet.writeInt(McpProtocol.getInstance().nextSequenceNumber(), 11, 1, true);
		
		// Waits for sub-type 36, the same reply getState waits for; McpProtocol.resolveValue keys
		// this request by its source and the reply by its destination.
		return McpProtocol.getInstance().sendAwaitingOpcode(packet, 36);
	}
	
	public static int getState(int deviceId, SensorValue.SensorType type) {
		MeshService.checkDeviceId(deviceId);
		
		final Packet packet = McpProtocol.getInstance().createPacket(11, (byte) 35, McpProtocol.getInstance().getLocalAddress(), deviceId);
		if(packet.getTtl() < 20) {
			packet.setTtl(20);
		}
		packet.writeInt(type.ordinal(), 8, 2, true);
		packet.writeInt(McpProtocol.getInstance().nextSequenceNumber(), 10, 1, true);
		
		return McpProtocol.getInstance().sendAwaitingOpcode(packet, 36);
	}
}
