package com.calterex.mesh;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps an MCP opcode (byte 7), optionally with a sub-code (byte 8), to the handler message it
 * raises and the payload fields that message carries. Multi-byte fields are least significant
 * byte first.
 */
final class FieldSchema {
	enum FieldType {
		BOOLEAN,
		BYTE,
		INT,
		LONG
	}

	private static final int OPCODE_ONLY = 0x10000;
	private static final ConcurrentHashMap<Integer, FieldSchema> schemas = new ConcurrentHashMap<Integer, FieldSchema>();

	private final int messageId;
	private final List<Field> fields = new ArrayList<Field>();

	private static final class Field {
		final FieldType type;
		final int offset;
		final int length;
		final String name;

		Field(FieldType type, int offset, int length, String name) {
			this.type = type;
			this.offset = offset;
			this.length = length;
			this.name = name;
		}
	}

	private FieldSchema(int messageId) {
		this.messageId = messageId;
	}

	static FieldSchema register(byte opcode, int messageId) {
		FieldSchema schema = new FieldSchema(messageId);
		schemas.put(OPCODE_ONLY | (opcode & 0xFF), schema);
		return schema;
	}

	static FieldSchema registerWithSubCode(byte opcode, byte subCode, int messageId) {
		FieldSchema schema = new FieldSchema(messageId);
		schemas.put(((opcode & 0xFF) << 8) | (subCode & 0xFF), schema);
		return schema;
	}

	/**
	 * Returns 0 when nothing is registered.
	 */
	static int messageFor(byte opcode, Byte subCode) {
		FieldSchema schema = (subCode == null) ? schemas.get(OPCODE_ONLY | (opcode & 0xFF))
				: schemas.get(((opcode & 0xFF) << 8) | (subCode & 0xFF));
		return (schema == null) ? 0 : schema.messageId;
	}

	/**
	 * A schema with a sub-code matching byte 8 wins over one for the opcode alone.
	 */
	static FieldSchema find(Packet packet) {
		if (packet.getLength() < 8) {
			return null;
		}
		int opcode = packet.readByte(7) & 0xFF;
		FieldSchema schema = null;
		if (packet.getLength() > 8) {
			schema = schemas.get((opcode << 8) | (packet.readByte(8) & 0xFF));
		}
		if (schema == null) {
			schema = schemas.get(OPCODE_ONLY | opcode);
		}
		return schema;
	}

	FieldSchema addField(FieldType type, int offset, int length, String name) {
		fields.add(new Field(type, offset, length, name));
		return this;
	}

	int getMessageId() {
		return messageId;
	}

	/**
	 * Fields that lie beyond the end of the packet are left out.
	 */
	void fill(Packet packet, Bundle bundle) {
		for (Field field : fields) {
			if (field.offset + field.length > packet.getLength()) {
				continue;
			}
			switch (field.type) {
				case BOOLEAN:
					bundle.putBoolean(field.name, packet.readByte(field.offset) != 0);
					break;
				case BYTE:
					bundle.putByte(field.name, packet.readByte(field.offset));
					break;
				case INT:
					bundle.putInt(field.name, packet.readInt(field.offset, field.length, true));
					break;
				case LONG:
					bundle.putLong(field.name, packet.readLong(field.offset, field.length, true));
					break;
			}
		}
	}
}
