/*
 * Runs the association exchange through one shared instance. associate builds a 15-byte MASP
 * request, stores the device's authorisation code and waits for a reply. getAuthorisationCode and
 * clearAssociation later read and drop that code. Sender and target IDs both come from the same
 * payload field. Packet bytes are transformed by XOR against a fixed key, not a network key, and
 * requiresSessionKey reports false for every packet.
 */
package com.calterex.mesh;

import java.util.concurrent.ConcurrentHashMap;

final class MaspProtocol extends SecurityBase {
    final static byte[] DEFAULT_NONCE = new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 };
    final static byte[] ZERO_NONCE = new byte[8];

    private static MaspProtocol INSTANCE = new MaspProtocol();
    private static final byte[] XOR_KEY = new byte[] {
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0
    };

    /**
     * Authorisation codes keyed by device ID and shared across threads; an entry stays until
     * clearAssociation removes it.
     */
    private ConcurrentHashMap<Integer, Long> pendingAssociations;

    static MaspProtocol getInstance() {
        return INSTANCE;
    }

    private MaspProtocol() {
        super(false);
        pendingAssociations = new ConcurrentHashMap<Integer, Long>();
    }

    @Override
    ProtocolSession createSession(int deviceId, long nonce) {
        return new AssociationSession(deviceId, nonce, this.sessionHandler);
    }

    @Override
    int readSenderId(Packet packet) {
        return readPayloadValue(packet);
    }

    @Override
    int readTargetId(Packet packet) {
        return readPayloadValue(packet);
    }

    int associate(int deviceId, long authorisationCode, boolean virtualDeviceId) throws AssociationFailedException {
        // Layout: byte 0 is 2, bytes 1–4 hold the device ID, byte 5 the virtual flag, bytes 6–13
        // DEFAULT_NONCE and byte 14 zero.
        Packet packet = new Packet(Packet.ProtocolId.MASP, 15);
        packet.writeByte((byte) 2, 0);
        packet.writeInt(deviceId, 1, 4, true);
        
        if(virtualDeviceId) {
        	// For virtual IDs a second request with the same device ID fails before anything is
        	// sent, and the stored code is left as it was.
        	if(pendingAssociations.putIfAbsent(deviceId, authorisationCode) != null) {
        		throw new AssociationFailedException("Association already in progress with a device with the same authorisation code");
        	}
        	
        	packet.writeByte((byte)1, 5);
        } else {
        	// Non-virtual requests overwrite any earlier code for the same ID.
        	pendingAssociations.put(deviceId, authorisationCode);
        	packet.writeByte((byte)0, 5);
        }
        
        packet.writeByteArray(DEFAULT_NONCE, 0, 6, DEFAULT_NONCE.length, true);
        packet.writeByte((byte) 0, 14);
        return sendAwaitingResponse(packet, 3, null, 102);
    }
    
    void sendAssociationStatus(int deviceId, boolean success, int status) {
    	Packet packet = new Packet(Packet.ProtocolId.MASP, 9);
    	packet.writeByte((byte)15, 0);
    	packet.writeInt(deviceId, 1, 4, true);
    	packet.writeByte(success ? (byte)1 : (byte)0, 5);
    	packet.writeInt(status, 6, 2, true);
    	packet.writeByte((byte)0, 8);
    	sendPacket(packet);
    }
    
    long getAuthorisationCode(int deviceId) {
    	Long code = pendingAssociations.get(deviceId);
    	if(code == null) {
    		// A missing entry gives 0, so callers cannot tell it apart from a stored code of 0.
    		return 0;
    	}
    	return code;
    }
    
    void clearAssociation(int deviceId) {
    	pendingAssociations.remove(deviceId);
    }

    @Override
    boolean requiresSessionKey(Packet packet) {
        return false;
    }

    @Override
    long resolveValue(int value, Packet packet) {
        return value;
    }

    @Override
    byte[] transform(byte[] data) {
        byte[] xord = new byte[data.length];
        System.arraycopy(data, 0, xord, 0, data.length);
        this.xorWithKey(xord);
        return xord;
    }

    @Override
    void transformInPlace(byte[] data) {
        this.xorWithKey(data);
    }

    /**
     * Byte 0 picks the form: 0 gives 0, 1 means bytes 1–16 are a UUID hashed by
     * MeshSecurity.hashUuid, and any other value means bytes 1–4 hold the ID read without
     * swapping.
     */
    private int readPayloadValue(Packet packet) {
        if(packet.readByte(0) == 0) {
            return 0;
        } else if(packet.readByte(0) == 1) {
            byte[] deviceId = packet.readByteArray(1, 16, false);
            return MeshSecurity.hashUuid(deviceId, true);
        } else {
            return packet.readInt(1, 4, false);
        }
    }

    private void xorWithKey(byte[] data) {
        for(int i = 0; i < data.length; i++) {
            // Positions past the key's end reuse its last byte, so any data length is accepted;
            // with this 25-byte key, bytes 24 onward all use index 24.
            data[i] = (byte)(data[i] ^ XOR_KEY[Math.min(i, XOR_KEY.length - 1)]);
        }
    }
}
