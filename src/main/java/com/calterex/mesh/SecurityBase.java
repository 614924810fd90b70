package com.calterex.mesh;

import android.os.Handler;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Common part of the mesh protocols. A packet goes on air as a frame:
 * <pre>
 *   transform(payload) | check (4 bytes) | TTL (1 byte)
 * </pre>
 * Protocols secured by the network key (MCP) check the frame with HMAC-SHA256 under that key; the
 * others (MASP) with a plain SHA-256. Requests that wait for an answer are kept as sessions, found
 * again through resolveValue: the request under its target value, the answer under its sender
 * value. Every other incoming packet is handled by a fresh session.
 */
abstract class SecurityBase {
	static final int RESPONSE_TIMEOUT_MS = 10000;
	private static final String TAG = "Mesh:SecurityBase";
	private static final AtomicInteger requestCounter = new AtomicInteger(0);

	private final boolean networkSecured;
	private final ConcurrentHashMap<Long, ProtocolSession> sessions = new ConcurrentHashMap<Long, ProtocolSession>();
	/**
	 * Receives the messages of all sessions, and runs their timeouts. Set by MeshService.
	 */
	protected Handler sessionHandler;

	SecurityBase(boolean networkSecured) {
		this.networkSecured = networkSecured;
	}

	abstract ProtocolSession createSession(int deviceId, long nonce);

	abstract int readSenderId(Packet packet);

	abstract int readTargetId(Packet packet);

	abstract boolean requiresSessionKey(Packet packet);

	abstract long resolveValue(int value, Packet packet);

	abstract byte[] transform(byte[] data) throws EncryptionException;

	abstract void transformInPlace(byte[] data) throws EncryptionException;

	/**
	 * Sessions waiting on the previous handler are dropped.
	 */
	void setSessionHandler(Handler handler) {
		sessions.clear();
		sessionHandler = handler;
	}

	private byte[] computeMic(byte[] body) {
		return networkSecured ? MeshSecurity.keyedMic(MeshSecurity.getKey(MeshSecurity.NETWORK_KEY), body) : MeshSecurity.digestMic(body);
	}

	/**
	 * Frames the packet and hands it to the bearer. A packet that cannot be secured is dropped.
	 */
	void sendPacket(Packet packet) {
		try {
			byte[] body = transform(packet.copyPayload());
			byte[] mic = computeMic(body);
			if (mic == null) {
				throw new EncryptionException("No network key set.");
			}
			byte[] frame = new byte[body.length + MeshSecurity.MIC_LENGTH + 1];
			System.arraycopy(body, 0, frame, 0, body.length);
			System.arraycopy(mic, 0, frame, body.length, MeshSecurity.MIC_LENGTH);
			frame[frame.length - 1] = (byte) packet.getTtl();
			LeBearer.sendPacket(frame);
		} catch (EncryptionException e) {
			Log.e(TAG, "Packet dropped: " + e.getMessage());
		}
	}

	/**
	 * Sends the packet and waits for the answer with the given opcode (and sub-code, when not
	 * null). The answer raises its own message; if none arrives in time, message 201 reports
	 * expectedMessage. Returns the request id, which that report carries as MESHREQUESTID.
	 */
	int sendAwaitingResponse(Packet packet, int opcode, Byte subCode, int expectedMessage) {
		final int requestId = requestCounter.incrementAndGet();
		final long key = resolveValue(readTargetId(packet), packet);
		final ProtocolSession session = createSession(readTargetId(packet), key);
		session.await(packet, opcode, subCode, expectedMessage, requestId);
		ProtocolSession previous = sessions.put(key, session);
		if (previous != null) {
			previous.cancelTimeout();
		}
		session.armTimeout(new Runnable() {
			@Override
			public void run() {
				if (sessions.remove(key, session)) {
					session.timedOut();
				}
			}
		});
		sendPacket(packet);
		return requestId;
	}

	int sendAwaitingSubResponse(Packet packet, byte opcode, byte subCode) {
		return sendAwaitingResponse(packet, opcode, subCode, FieldSchema.messageFor(opcode, subCode));
	}

	int sendAwaitingOpcode(Packet packet, int opcode) {
		return sendAwaitingResponse(packet, opcode, null, FieldSchema.messageFor((byte) opcode, null));
	}

	/**
	 * Returns false when the frame is not one of this protocol (its check fails), true when it was
	 * taken, even if it was then ignored.
	 */
	boolean receive(byte[] frame) {
		int bodyLength = frame.length - MeshSecurity.MIC_LENGTH - 1;
		if (bodyLength < 1) {
			return false;
		}
		byte[] body = Arrays.copyOf(frame, bodyLength);
		byte[] mic = computeMic(body);
		if (mic == null || !Arrays.equals(mic, Arrays.copyOfRange(frame, bodyLength, bodyLength + MeshSecurity.MIC_LENGTH))) {
			return false;
		}
		try {
			transformInPlace(body);
			Packet packet = new Packet(networkSecured ? Packet.ProtocolId.MCP : Packet.ProtocolId.MASP, body, 0);
			packet.setTtl(frame[frame.length - 1] & 0xFF);
			long key = resolveValue(readSenderId(packet), packet);
			ProtocolSession session = sessions.get(key);
			if (session == null) {
				if (requiresSessionKey(packet)) {
					return true;
				}
				session = createSession(readSenderId(packet), key);
			}
			if (session.handle(packet) && sessions.remove(key, session)) {
				session.cancelTimeout();
			}
		} catch (EncryptionException e) {
			Log.e(TAG, "Packet not decrypted: " + e.getMessage());
		} catch (IndexOutOfBoundsException e) {
			Log.w(TAG, "Packet too short, ignored.");
		} catch (NegativeArraySizeException e) {
			Log.w(TAG, "Packet too short, ignored.");
		}
		return true;
	}
}
