package com.calterex.mesh.sensor;

/**
 * A sensor reading: its type and raw value bytes. The type goes on air as two bytes, least
 * significant first, like the type fields SensorModelApi writes.
 */
public class SensorValue {

	public enum SensorType {
		UNKNOWN,
		INTERNAL_AIR_TEMPERATURE,
		EXTERNAL_AIR_TEMPERATURE,
		DESIRED_AIR_TEMPERATURE,
		INTERNAL_HUMIDITY,
		EXTERNAL_HUMIDITY
	}

	private final SensorType type;
	private final byte[] value;

	public SensorValue(SensorType type, byte[] value) {
		this.type = type;
		this.value = value.clone();
	}

	public byte[] getType() {
		int code = type.ordinal();
		return new byte[] { (byte) code, (byte) (code >> 8) };
	}

	public byte[] getValue() {
		return value.clone();
	}

	public int getLength() {
		return value.length;
	}
}
