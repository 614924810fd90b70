package com.lorriro.ui.pump.helpers;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the device payloads (MQTT messages, cloud publish, BLE frames): AES in CBC mode
 * with PKCS5 padding. The two strings are the per-device pair from the cloud's generatekey: the
 * first is the key and the second the initialization vector, 16 characters each. Callers Base64
 * the encrypted bytes and Base64-decode a payload before decrypting it.
 */
public class Crypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Null when the key or vector is missing or has the wrong length.
     */
    public static byte[] encrypt(String key, String initVector, byte[] value) {
        try {
            return cipher(Cipher.ENCRYPT_MODE, key, initVector).doFinal(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The UTF-8 text of the decrypted bytes. Null when the key or vector is unusable or the bytes
     * were not encrypted with them.
     */
    public static String decrypt(String key, String initVector, byte[] encrypted) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key, initVector).doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Cipher cipher(int mode, String key, String initVector) throws Exception {
        IvParameterSpec iv = new IvParameterSpec(initVector.getBytes(StandardCharsets.UTF_8));
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, keySpec, iv);
        return cipher;
    }
}
