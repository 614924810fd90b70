package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;

/**
 * Turns an incoming MCP packet into a handler message. Bytes 3-4 hold the sender's address and
 * bytes 5-6 the destination (see McpProtocol.createPacket); the opcode is byte 7. Every message
 * carries the sender as DEVICEID.
 */
final class McpSession extends ProtocolSession {

	McpSession(int deviceId, long nonce, Handler handler) {
		super(deviceId, nonce, handler);
	}

	@Override
	boolean handle(Packet packet) {
		int local = McpProtocol.getInstance().getLocalAddress() & 0xFFFF;
		int source = packet.readInt(3, 2, true);
		int destination = packet.readInt(5, 2, true);
		// Own packets relayed back, and packets for other devices, are not ours to report.
		if (source == local || (destination != local && destination != 0)) {
			return false;
		}
		byte opcode = packet.readByte(7);
		Bundle data = new Bundle();
		data.putInt("DEVICEID", source);
		int what;
		switch (opcode) {
			case DataModelApi.STREAM_SEND:
				data.putInt("DATASQN", packet.readInt(8, 2, true));
				data.putByteArray("DATA", packet.readByteArray(10, packet.getLength() - 10, false));
				what = MeshService.MESSAGE_DATA_STREAM_RECEIVED;
				break;
			case DataModelApi.STREAM_FLUSH:
				data.putInt("DATASQN", packet.readInt(8, 2, true));
				what = MeshService.MESSAGE_DATA_STREAM_COMPLETE;
				break;
			case DataModelApi.BLOCK_SEND:
				data.putByteArray("DATA", packet.readByteArray(8, packet.getLength() - 8, false));
				what = MeshService.MESSAGE_BLOCK_DATA;
				break;
			case ConfigModelApi.INFO:
				if (!ConfigModelApi.putInfo(packet, data)) {
					return false;
				}
				what = MeshService.MESSAGE_CONFIG_DEVICE_INFO;
				break;
			default:
				FieldSchema schema = FieldSchema.find(packet);
				if (schema == null) {
					return false;
				}
				schema.fill(packet, data);
				what = schema.getMessageId();
		}
		boolean answered = request != null && (opcode & 0xFF) == (expectedOpcode & 0xFF)
				&& (expectedSubCode == null || (packet.getLength() > 8 && packet.readByte(8) == expectedSubCode));
		if (answered) {
			data.putInt("MESHREQUESTID", requestId);
		}
		post(what, data);
		return answered;
	}

	@Override
	void putTarget(Bundle data) {
		data.putInt("DEVICEID", request.readInt(5, 2, true));
	}
}
