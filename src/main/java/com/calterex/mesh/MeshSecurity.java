package com.calterex.mesh;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys and hashes of the mesh. Nothing in the stack names a particular derivation, so standard
 * primitives are used: SHA-256 for key derivation and hashing, HMAC-SHA256 for message checks.
 */
final class MeshSecurity {
	static final String NETWORK_KEY = "NETKEY";
	static final int KEY_LENGTH = 16;
	static final int MIC_LENGTH = 4;

	private static final ConcurrentHashMap<String, byte[]> keys = new ConcurrentHashMap<String, byte[]>();

	private MeshSecurity() {
	}

	/**
	 * Returns the key stored under the name, or null when none is set.
	 */
	static byte[] getKey(String name) {
		return keys.get(name);
	}

	static void setKey(String name, byte[] key) {
		keys.put(name, key);
	}

	/**
	 * The network key is the first 16 bytes of the SHA-256 of the passphrase (UTF-8).
	 */
	static void setNetworkPassPhrase(String passPhrase) {
		setKey(NETWORK_KEY, Arrays.copyOf(sha256(passPhrase.getBytes(StandardCharsets.UTF_8)), KEY_LENGTH));
	}

	/**
	 * Hash of a 16-byte device UUID: the last four bytes of its SHA-256, read most significant
	 * first. With thirtyOneBits the top bit is cleared, giving the 31-bit hash devices are known by.
	 */
	static int hashUuid(byte[] uuid, boolean thirtyOneBits) {
		byte[] digest = sha256(uuid);
		int hash = PacketCodec.toInt(digest, digest.length - 4, 4, false);
		return thirtyOneBits ? (hash & 0x7FFFFFFF) : hash;
	}

	/**
	 * Message check of public (unkeyed) packets: the first bytes of the SHA-256 of the data.
	 */
	static byte[] digestMic(byte[] data) {
		return Arrays.copyOf(sha256(data), MIC_LENGTH);
	}

	/**
	 * Message check of keyed packets: the first bytes of HMAC-SHA256 over the data. Returns null
	 * when the key is missing.
	 */
	static byte[] keyedMic(byte[] key, byte[] data) {
		if (key == null) {
			return null;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return Arrays.copyOf(mac.doFinal(data), MIC_LENGTH);
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] sha256(byte[]... parts) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (byte[] part : parts) {
				digest.update(part);
			}
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
