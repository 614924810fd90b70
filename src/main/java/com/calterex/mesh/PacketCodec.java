package com.calterex.mesh;

/**
 * Byte-level helpers for packet payloads. Values are written most significant byte first; with
 * swap set the byte order is reversed, so the least significant byte comes first.
 */
final class PacketCodec {
	private PacketCodec() {
	}

	/**
	 * Key made of a 32-bit value and one byte, for example a device id and a sequence number.
	 */
	static long combineKey(int value, byte b) {
		return ((long) value << 8) | (b & 0xFF);
	}

	static void reverse(byte[] bytes) {
		for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
			byte tmp = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = tmp;
		}
	}

	static void putBytes(byte[] source, int position, byte[] destination, int offset, int length, boolean swap) {
		for (int i = 0; i < length; i++) {
			destination[offset + i] = source[swap ? position + length - 1 - i : position + i];
		}
	}

	static void putValue(long value, byte[] destination, int offset, int length, boolean swap) {
		for (int i = 0; i < length; i++) {
			byte b = (byte) (value >>> (8 * i));
			destination[swap ? offset + i : offset + length - 1 - i] = b;
		}
	}

	static long toLong(byte[] source, int position, int length, boolean swap) {
		long value = 0;
		for (int i = 0; i < length; i++) {
			int b = source[swap ? position + length - 1 - i : position + i] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}

	static int toInt(byte[] source, int position, int length, boolean swap) {
		return (int) toLong(source, position, length, swap);
	}

	static short toShort(byte[] source, int position, int length, boolean swap) {
		return (short) toLong(source, position, length, swap);
	}
}
