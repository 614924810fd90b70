package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * MASP exchanges. Byte 0 is the opcode; multi-byte values are least significant byte first, and
 * the last byte of each packet is reserved.
 * <pre>
 *   1 UUID advert        [1..16] device UUID
 *   2 association request [1..4] UUID hash, [5] virtual id, [6..13] nonce  (MaspProtocol.associate)
 *   3 association answer  [1..4] UUID hash
 *   4 key distribution    [1..4] UUID hash, [5..6] device id, [7..22] network key masked
 *   5 association done    [1..4] UUID hash
 *   6 attention           [1..4] UUID hash, [5] on, [6..7] duration ms
 *   7 appearance advert   [1..4] UUID hash, [5..7] appearance, [8..16] short name
 *  15 association status  (MaspProtocol.sendAssociationStatus)
 * </pre>
 * The key is masked with the SHA-256 of the authorisation code (8 bytes), the request nonce and
 * the UUID hash (4 bytes).
 */
final class AssociationSession extends ProtocolSession {
	static final byte UUID_ADVERT = 1;
	static final byte ASSOCIATION_ANSWER = 3;
	static final byte KEY_DISTRIBUTION = 4;
	static final byte ASSOCIATION_DONE = 5;
	static final byte ATTENTION = 6;
	static final byte APPEARANCE_ADVERT = 7;

	private int assignedDeviceId = 0;

	AssociationSession(int deviceId, long nonce, Handler handler) {
		super(deviceId, nonce, handler);
	}

	@Override
	boolean handle(Packet packet) {
		switch (packet.readByte(0)) {
			case UUID_ADVERT:
				reportUuid(packet);
				return false;
			case APPEARANCE_ADVERT:
				reportAppearance(packet);
				return false;
			case ASSOCIATION_ANSWER:
				return request != null && sendNetworkKey();
			case ASSOCIATION_DONE:
				return request != null && finish();
			default:
				return false;
		}
	}

	private void reportUuid(Packet packet) {
		if (!MeshSettings.getInstance().isDiscoveryEnabled()) {
			return;
		}
		byte[] uuidBytes = packet.readByteArray(1, 16, false);
		ByteBuffer buffer = ByteBuffer.wrap(uuidBytes);
		Bundle data = new Bundle();
		data.putParcelable("UUID", new ParcelUuid(new UUID(buffer.getLong(), buffer.getLong())));
		data.putInt("UUIDHASH31", MeshSecurity.hashUuid(uuidBytes, true));
		data.putInt("RSSI", PacketDispatcher.getInstance().getLastRssi());
		data.putInt("TTL", packet.getTtl());
		post(MeshService.MESSAGE_DEVICE_DISCOVERED, data);
	}

	private void reportAppearance(Packet packet) {
		if (!MeshSettings.getInstance().isDiscoveryEnabled()) {
			return;
		}
		byte[] name = packet.readByteArray(8, 9, false);
		int length = 0;
		while (length < name.length && name[length] != 0) {
			length++;
		}
		Bundle data = new Bundle();
		data.putInt("UUIDHASH31", packet.readInt(1, 4, true));
		data.putByteArray("APPEARANCE", packet.readByteArray(5, 3, false));
		data.putString("SHORTNAME", new String(name, 0, length, StandardCharsets.US_ASCII));
		post(MeshService.MESSAGE_DEVICE_APPEARANCE, data);
	}

	/**
	 * The device answered: it gets a device id and the network key. A repeated answer is ignored.
	 */
	private boolean sendNetworkKey() {
		if (assignedDeviceId != 0) {
			return false;
		}
		int uuidHash = request.readInt(1, 4, true);
		byte[] networkKey = MeshSecurity.getKey(MeshSecurity.NETWORK_KEY);
		if (networkKey == null) {
			timedOut();
			return true;
		}
		assignedDeviceId = McpProtocol.getInstance().allocateDeviceId();
		byte[] code = new byte[8];
		PacketCodec.putValue(MaspProtocol.getInstance().getAuthorisationCode(uuidHash), code, 0, 8, true);
		byte[] mask = MeshSecurity.sha256(code, MaspProtocol.DEFAULT_NONCE, request.readByteArray(1, 4, false));

		Packet packet = new Packet(Packet.ProtocolId.MASP, 24);
		packet.writeByte(KEY_DISTRIBUTION, 0);
		packet.writeInt(uuidHash, 1, 4, true);
		packet.writeInt(assignedDeviceId, 5, 2, true);
		for (int i = 0; i < MeshSecurity.KEY_LENGTH; i++) {
			packet.writeByte((byte) (networkKey[i] ^ mask[i]), 7 + i);
		}
		packet.writeByte((byte) 0, 23);
		progress(50, "Sending network key");
		MaspProtocol.getInstance().sendPacket(packet);
		rearmTimeout();
		return false;
	}

	private boolean finish() {
		if (assignedDeviceId == 0) {
			return false;
		}
		int uuidHash = request.readInt(1, 4, true);
		progress(100, "Association complete");
		Bundle data = new Bundle();
		data.putInt("DEVICEID", assignedDeviceId);
		data.putInt("UUIDHASH31", uuidHash);
		data.putInt("MESHREQUESTID", requestId);
		post(MeshService.MESSAGE_DEVICE_ASSOCIATED, data);
		MaspProtocol.getInstance().sendAssociationStatus(uuidHash, true, 0);
		MaspProtocol.getInstance().clearAssociation(uuidHash);
		return true;
	}

	private void progress(int percent, String text) {
		Bundle data = new Bundle();
		data.putInt("PROGRESSINFO", percent);
		data.putString("PROGRESSMESSAGE", text);
		post(MeshService.MESSAGE_ASSOCIATION_PROGRESS, data);
	}

	@Override
	void timedOut() {
		int uuidHash = request.readInt(1, 4, true);
		MaspProtocol.getInstance().sendAssociationStatus(uuidHash, false, 1);
		MaspProtocol.getInstance().clearAssociation(uuidHash);
		super.timedOut();
	}

	@Override
	void putTarget(Bundle data) {
		data.putInt("UUIDHASH31", request.readInt(1, 4, true));
	}
}
