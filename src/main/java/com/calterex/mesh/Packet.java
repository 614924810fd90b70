/*
 * Holds one mesh message: a payload byte array plus its protocol, TTL, timestamp, destination,
 * options value and ID. It can cross Android process boundaries as a Parcelable. Reads and writes
 * index straight into the payload, with multi-byte values handled by PacketCodec, so callers
 * choose every position. New packets take their TTL and timestamp from MeshSettings and, unless an
 * ID is passed in, a fresh ID from a shared counter.
 */
package com.calterex.mesh;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicLong;

final class Packet implements Parcelable {
	/**
	 * Shared by every packet in the process; the first ID handed out is 1.
	 */
	private static AtomicLong idCounter = new AtomicLong(0);
	
	private byte[] payload;
	private ProtocolId protocolId;
	private int ttl;
	private long timestamp;
	private int destination;
	private int options;
	private long packetId;
	
	/**
	 * Parcels store the ordinal, so reordering or inserting constants changes how parcelled
	 * packets are read back.
	 */
	protected enum ProtocolId {
		UNKNOWN,
		MTL,
		MASP,
		MCP
	}
	
	Packet(ProtocolId protocolId, int size) {
		this.protocolId = protocolId;
		this.payload = new byte[size];
		this.ttl = MeshSettings.getInstance().getDefaultTtl();
		this.timestamp = MeshSettings.getInstance().getTimestamp();
		this.destination = 0;
		this.packetId = idCounter.incrementAndGet();
	}
	
	Packet(ProtocolId protocolId, byte[] payload, int destination) {
		this.protocolId = protocolId;
		this.payload = new byte[payload.length];
		// The payload is copied, so later changes to the caller's array do not reach the packet.
		System.arraycopy(payload, 0, this.payload, 0, payload.length);
		this.ttl = MeshSettings.getInstance().getDefaultTtl();
		this.timestamp = MeshSettings.getInstance().getTimestamp();
		this.destination = destination;
		this.packetId = idCounter.incrementAndGet();
	}
	
	/**
	 * Keeps the given packetId without advancing idCounter. options is widened from byte with sign
	 * extension, so (byte) 0x80 is stored as -128.
	 */
	Packet(ProtocolId protocolId, byte[] payload, int destination, byte options, long packetId) {
		this.protocolId = protocolId;
		this.payload = new byte[payload.length];
		System.arraycopy(payload, 0, this.payload, 0, payload.length);
		this.ttl = MeshSettings.getInstance().getDefaultTtl();
		this.timestamp = MeshSettings.getInstance().getTimestamp();
		this.destination = destination;
		this.options = options;
		this.packetId = packetId;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one order without the
	 * other corrupts every field after the change.
	 */
	Packet(Parcel source){
		protocolId = ProtocolId.values()[source.readInt()];
		payload = source.createByteArray();
		ttl = source.readInt();
		timestamp = source.readLong();
		destination = source.readInt();
		options = source.readInt();
		packetId = source.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(protocolId.ordinal());
		dest.writeByteArray(payload);
		dest.writeInt(ttl);
		dest.writeLong(timestamp);
		dest.writeInt(destination);
		dest.writeInt(options);
		dest.writeLong(packetId);
	}

	final static Parcelable.Creator<Packet> CREATOR = new Creator<Packet>() {
		
		@Override
		public Packet createFromParcel(Parcel source) {
			return fromParcel(source);
		}
		
		@Override
		public Packet[] newArray(int size) {
			return createArray(size);
		}
		
		public Packet fromParcel(Parcel source){
			return new Packet(source);
		}
		
		public Packet[] createArray(int size){
			return new Packet[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	ProtocolId getProtocolId() {
		return protocolId;
	}
	
	int getTtl() {
		return ttl;
	}
	
	void setTtl(int ttl) {
		this.ttl = ttl;
	}
	
	long getTimestamp() {
		return timestamp;
	}

	int getDestination() {
		return destination;
	}
	
	int getOptions() {
		return options;
	}
	
	long getPacketId() {
		return packetId;
	}
	
	/**
	 * Stops at 0 rather than going negative.
	 */
	int decrementTtl() {
		if(ttl > 0) {
			--ttl;
		}
		
		return ttl;
	}
	
	int getLength() {
		return payload.length;
	}
	
	void writeBytes(byte[] bytes, int position, int offset, int length) {
		// Copies length bytes starting at bytes[position] into the payload at offset.
		System.arraycopy(bytes, position, payload, offset, length);
	}


    /**
     * Returns a copy, so callers can change it without altering the packet.
     */
    byte[] copyPayload() {
        byte localPayload[] = payload;
        int localPayloadLength = localPayload.length;
        byte[] array = new byte[localPayloadLength];
        System.arraycopy(localPayload, 0, array, 0, localPayloadLength);
        return array;
    }

    void readBytesInto(int skip, byte[] outputBytes, int outputPosition, int length) {
        System.arraycopy(this.payload, skip, outputBytes, outputPosition, length);
    }
	
	byte readByte(int position) {
		return payload[position];
	}

    short readShort(int position, int length, boolean swap) {
        byte[] packetPayload = this.payload;
        return PacketCodec.toShort(packetPayload, position, length, swap);
    }

    int readInt(int position, int length, boolean swap) {
		return PacketCodec.toInt(payload, position, length, swap);
	}

    long readLong(int position, int length, boolean swap) {
        return PacketCodec.toLong(this.payload, position, length, swap);
	}
	
	byte[] readByteArray(int position, int length, boolean swap) {
		// The bytes are copied before any reversal, so the payload itself keeps its order.
		byte[] bytes = new byte[length];
		System.arraycopy(payload, position, bytes, 0, length);
		if(swap) {
            PacketCodec.reverse(bytes);
		}
		
		return bytes;
	}
	
	void writeByte(byte source, int position) {
		payload[position] = source;
	}
	
	void writeLong(long source, int offset, int length, boolean swap) {
		PacketCodec.putValue(source, payload, offset, length, swap);
	}
	
	void writeInt(int source, int offset, int length, boolean swap) {
		PacketCodec.putValue(source, payload, offset, length, swap);
	}
	
	void writeByteArray(byte[] source, int position, int offset, int length, boolean swap) {
        PacketCodec.putBytes(source, position, this.payload, offset, length, swap);
	}

}
