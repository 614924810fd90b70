/*
 * Applies AES in counter style to a packet. One 16-byte counter block built from the packet's
 * first five bytes is encrypted with AES/ECB and XORed over every byte from index 5 on. The first
 * five bytes pass through unchanged. XOR with the same keystream undoes itself, so encrypt and
 * decrypt share one path.
 */
package com.calterex.mesh;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class PacketCipher {
	static byte[] encrypt(byte[] packetData, byte[] keyData) throws EncryptionException {
		return transform(packetData, keyData, true);
	}
	
	static byte[] decrypt(byte[] packetData, byte[] keyData) throws EncryptionException {
		return transform(packetData, keyData, false);
	}
	
	private static byte[] transform(byte[] packetData, byte[] keyData, boolean encrypt) throws EncryptionException {
		// Bytes 0–2 take packet bytes 0–2 and bytes 4–5 take packet bytes 3–4, which in MCP
		// packets are the transaction ID and source; index 3 and 6–15 stay zero.
		byte[] iv = new byte[McpProtocol.ZERO_BLOCK.length + 6 + 2]; // Initialisation vector
		
		int payloadStart = 5;
		
		System.arraycopy(packetData, 0, iv, 0, payloadStart - 2);
		System.arraycopy(packetData, payloadStart - 2, iv, payloadStart - 1, 2);
		System.arraycopy(McpProtocol.ZERO_BLOCK, 0, iv, payloadStart + 1, McpProtocol.ZERO_BLOCK.length);
		
		byte[] payload = new byte[packetData.length - payloadStart];
		System.arraycopy(packetData, payloadStart, payload, 0, payload.length);

        // Return value
		byte[] packetOut = new byte[packetData.length];
        System.arraycopy(packetData, 0, packetOut, 0, packetData.length);

        // Perform AES CTR encryption
        byte[] encryptedIv;
        if(encrypt) {
            encryptedIv = aesEncryptBlock(payload, keyData, iv);
        }
        else {
            // Decryption also encrypts, since in counter mode only the counter block goes through
            // the cipher.
            encryptedIv = aesEncryptBlock(payload, keyData, iv);
        }

        if(encryptedIv == null) {
            throw new EncryptionException("AES ECB encryption step failed.");
        }

		for(int i = 0; i < payload.length; ++i) {
			payload[i] ^= encryptedIv[i];
		}

		System.arraycopy(payload, 0, packetOut, payloadStart, packetOut.length - payloadStart);

		return packetOut;
	}
	
	/**
	 * Any exception from the cipher is caught and becomes null, which transform reports as
	 * EncryptionException.
	 */
	private static byte[] aesEncryptBlock(byte[] inputData, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(iv);
		} catch(Exception e) { }
		
		return null;
	}
}
