/*
 * Builds, addresses and encrypts MCP packets through one shared instance. createPacket writes an
 * 8-byte header: a 3-byte transaction ID, a 2-byte source, a 2-byte destination and a sub-type
 * byte. readSenderId, readTargetId and resolveValue read that header back, and the model API
 * classes fill in the body, usually ending with a sequence number. New device IDs come from a
 * counter that steps over the local address, and transaction and sequence numbers from wrapping
 * counters. Bytes from index 5 onward are encrypted with the key named NETKEY.
 */
package com.calterex.mesh;

import android.util.SparseArray;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

final class McpProtocol extends SecurityBase {
    static final byte[] ZERO_BLOCK = new byte[8];

	private static McpProtocol INSTANCE = new McpProtocol();
	
	/**
	 * Stored as a signed short; the & 0xFFFF in the ID methods compares it unsigned, so the
	 * default -32768 counts as 32768, the same value the device ID counter starts at.
	 */
	private short localAddress = -32768;
	private AtomicInteger nextDeviceIdCounter = new AtomicInteger(32768);
	private AtomicInteger transactionCounter = new AtomicInteger(0);
	private AtomicInteger sequenceCounter = new AtomicInteger(0);
	
	private SparseArray<Long> valueMap;
	
	static {
		// Static initialisers run in textual order, so INSTANCE is already built when these
		// registrations run.
		FieldSchema.register((byte)10, 202).addField(FieldSchema.FieldType.LONG, 8, 8, "UUIDHASH64");
		FieldSchema.register((byte)14, 204).addField(FieldSchema.FieldType.BYTE, 8, 1, "MODELNO").addField(FieldSchema.FieldType.BYTE, 9, 1, "NUMGROUPIDS");
		FieldSchema.register((byte)17, 205).addField(FieldSchema.FieldType.BYTE, 8, 1, "MODELNO").addField(FieldSchema.FieldType.BYTE, 9, 1, "GROUPINDEX").addField(FieldSchema.FieldType.INT, 11, 2, "GROUPID");
		FieldSchema.register((byte)121, 207).addField(FieldSchema.FieldType.INT, 8, 2, "FWVERMAJ").addField(FieldSchema.FieldType.INT, 10, 2, "FWVERMIN");
		FieldSchema.registerWithSubCode((byte)-119, (byte)5, 209).addField(FieldSchema.FieldType.BYTE, 9, 1, "POWERSTATE");
		FieldSchema.registerWithSubCode((byte)-118, (byte)8, 208).addField(FieldSchema.FieldType.BYTE, 9, 1, "POWERSTATE").addField(FieldSchema.FieldType.BYTE, 10, 1, "LEVEL").addField(FieldSchema.FieldType.BYTE, 11, 1, "RED").addField(FieldSchema.FieldType.BYTE, 12, 1, "GREEN").addField(FieldSchema.FieldType.BYTE, 13, 1, "BLUE").addField(FieldSchema.FieldType.INT, 14, 2, "COLORTEMP").addField(FieldSchema.FieldType.BYTE, 16, 1, "SUPPORTS");
		FieldSchema.registerWithSubCode((byte)-126, (byte)1, 211).addField(FieldSchema.FieldType.INT, 9, 4, "PINGAB").addField(FieldSchema.FieldType.BYTE, 13, 1, "PINGTTL").addField(FieldSchema.FieldType.BYTE, 14, 1, "PINGRSSI");
		FieldSchema.registerWithSubCode((byte)-124, (byte)1, 212).addField(FieldSchema.FieldType.BOOLEAN, 9, 1, "ATTRACTATT");
		FieldSchema.registerWithSubCode((byte)-127, (byte)2, 206).addField(FieldSchema.FieldType.INT, 9, 2, "RELAYENABLED").addField(FieldSchema.FieldType.INT, 11, 2, "BEARERENABLED").addField(FieldSchema.FieldType.INT, 13, 2, "PROMISCUOUS");
		FieldSchema.registerWithSubCode((byte)-125, (byte)1, 223).addField(FieldSchema.FieldType.BYTE, 9, 1, "BATTERYLEVEL").addField(FieldSchema.FieldType.BYTE, 10, 1, "BATTERYSTATE");
		FieldSchema.register((byte)36, 220).addField(FieldSchema.FieldType.INT, 8, 2, "TYPE").addField(FieldSchema.FieldType.INT, 10, 1, "REPEAT_INTERVAL");
	}
	
	static McpProtocol getInstance() {
		return INSTANCE;
	}
	
	private McpProtocol() {
		super(true);
		
		valueMap = new SparseArray<Long>();
		
		// Starts transaction IDs at a random 24-bit value, the same width nextTransactionId masks
		// to.
		transactionCounter.set(new SecureRandom().nextInt() & 0x00FFFFFF);
	}
	
	@Override
	ProtocolSession createSession(int deviceId, long nonce) {
		return new McpSession(deviceId, nonce, this.sessionHandler);
	}
	
	@Override
	int readSenderId(Packet packet) {
		return packet.readInt(3, 2, true);
	}
	
	@Override
	int readTargetId(Packet packet) {
		return packet.readInt(5, 2, true);
	}
	
	/**
	 * Steps over the local address or zero once. With the defaults the counter holds 32768, which
	 * equals the local address read unsigned, so 32769 is returned and the counter moves to 32770.
	 */
	synchronized int allocateDeviceId() {
		int value = nextDeviceIdCounter.getAndIncrement();
		if(value == (getLocalAddress() & 0xFFFF)) {
			value = nextDeviceIdCounter.getAndIncrement();
		} else if(value == 0) {
			value = nextDeviceIdCounter.getAndIncrement();
		}

		return value;
	}
	
	/**
	 * Undoes an allocation, stepping over the local address the same way: from 32769 with the
	 * default address it drops to 32768, matches, and ends at 32767.
	 */
	synchronized void releaseDeviceId() {
		int value = nextDeviceIdCounter.decrementAndGet();
		if(value == (getLocalAddress() & 0xFFFF)) {
			nextDeviceIdCounter.decrementAndGet();
		}
	}
	
	synchronized void setNextDeviceId(int value) {
		// Only the local address is rejected; zero or an ID already handed out is accepted as
		// given.
		if(value == (getLocalAddress() & 0xFFFF)) {
			throw new IllegalArgumentException("Next device ID must be different to the local address");
		}
		
		nextDeviceIdCounter.set(value);
	}
	
	long nextTransactionId() {
		// Wraps within the 3-byte field createPacket writes: after 0x00FFFFFF the next ID is 0.
		return transactionCounter.incrementAndGet() & 0x00FFFFFF;
	}
	
	byte nextSequenceNumber() {
		// Keeps only the low 8 bits, so 255 comes back as -1 and is followed by 0.
		return (byte)(sequenceCounter.incrementAndGet() & 0xFF);
	}

	synchronized short getLocalAddress() {
		return localAddress;
	}
	
	synchronized void setLocalAddress(short value) {
		localAddress = value;
	}
	
	/**
	 * size must be at least 8 to hold the header; callers write the body from byte 8 on. Each call
	 * uses up one transaction ID.
	 */
	Packet createPacket(int size, byte subType, int sourceId, int destinationId) {
		Packet packet = new Packet(Packet.ProtocolId.MCP, size);
		packet.writeLong(nextTransactionId(), 0, 3, true);
		packet.writeInt(sourceId, 3, 2, true);
		packet.writeInt(destinationId, 5, 2, true);
		packet.writeByte(subType, 7);
		return packet;
	}

    @Override
    protected byte[] transform(byte[] data) throws EncryptionException {
        return PacketCipher.encrypt(data, MeshSecurity.getKey("NETKEY"));
    }

    @Override
    protected void transformInPlace(byte[] data) throws EncryptionException {
        // PacketCipher returns a new array of the same length, which is copied over data so the
        // caller sees the decrypted bytes.
        System.arraycopy(PacketCipher.decrypt(data, MeshSecurity.getKey("NETKEY")), 0, data, 0, data.length);
    }

    @Override
    boolean requiresSessionKey(Packet packet) {
        int senderId = this.readSenderId(packet);
        return false;
    }

    /**
     * The sub-type at byte 7 picks how the key is built. combineKey cases pair a 16-bit ID with
     * the last payload byte, which in packets from the model APIs is the sequence number: sub-type
     * 35 from SensorModelApi.getState is 11 bytes with the sequence at index 10.
     */
    @Override
    long resolveValue(int value, Packet packet) {
        byte subType = packet.readByte(7);
        long resolvedValue;

        switch(subType) {
            case 33:
            case 36:
            case 40:
            case 49:
            case 52:
                // Keyed by destination (bytes 5–6). Reply 36 is keyed this way, while requests 34
                // and 35 use the source below. A reply addressed back to the request's source with
                // the same last byte therefore yields the same key.
                resolvedValue = PacketCodec.combineKey(packet.readInt(5, 2, true), this.readLastByte(packet));
                break;
            case 32:
            case 34:
            case 35:
            case 37:
            case 39:
            case 48:
            case 51:
                resolvedValue = PacketCodec.combineKey(packet.readInt(3, 2, true), this.readLastByte(packet));
                break;
            case -126:
                // Byte 8 picks the byte order; any other value resolves to 0.
                if(packet.readByte(8) == 0) {
                    resolvedValue = this.readBigEndianValue(value, packet);
                } else if(packet.readByte(8) == 1) {
                    resolvedValue = this.readLittleEndianValue(value, packet);
                } else {
                    resolvedValue = 0;
                }
                break;
            case 112:
            case 113:
                resolvedValue = this.readBigEndianValue(value, packet);
                break;
            case 114:
                resolvedValue = this.readLittleEndianValue(value, packet);
                break;
            default:
                resolvedValue = PacketCodec.combineKey(value, this.readLastByte(packet));
        }

        return resolvedValue;
    }

    /**
     * Joins the low byte of the source field with the destination field: source 0x0012 and
     * destination 0x0034 give 0x1234.
     */
    private long readBigEndianValue(int value, Packet packet) {
        short high = (short)(packet.readInt(3, 2, true) & 0xFFFF);
        short low = (short)(packet.readInt(5, 2, true) & 0xFFFF);
        return ((short)(high << 8) | low) & 0xFFFF;
    }

    /**
     * The same two fields in the opposite order: source 0x0012 and destination 0x0034 give 0x3412.
     */
    private long readLittleEndianValue(int value, Packet packet) {
        short high = (short)(packet.readInt(3, 2, true) & 0xFFFF);
        short low = (short)(packet.readInt(5, 2, true) & 0xFFFF);
        return (high | (short)(low << 8)) & 0xFFFF;
    }

    byte readLastByte(Packet packet) {
        byte[] payload = packet.copyPayload();
        // Indexes the copy at getLength() - 1, so an empty payload throws
        // ArrayIndexOutOfBoundsException.
        return payload[packet.getLength() - 1];
    }

}
