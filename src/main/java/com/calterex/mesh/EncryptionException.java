package com.calterex.mesh;

/**
 * Thrown when a packet cannot be encrypted or decrypted, for example because no network key is set.
 */
public class EncryptionException extends Exception {
	public EncryptionException(String message) {
		super(message);
	}
}
