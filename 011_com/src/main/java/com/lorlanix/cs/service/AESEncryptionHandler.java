/*
 * Implements the string-to-string cipher contract with AES and Base64 ciphertext; encrypt and
 * decrypt both delegate to one helper that switches input and output encoding by mode.
 */
package com.lorlanix.cs.service;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptionHandler implements EncryptionHandler {

    private final String key;

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public AESEncryptionHandler(String key) {
        this.key = key;
    }

    @Override
    public String encrypt(String input) throws Exception {
        return doCrypto(Cipher.ENCRYPT_MODE, input);
    }

    @Override
    public String decrypt(String input) throws Exception {
        return doCrypto(Cipher.DECRYPT_MODE, input);
    }

    private String doCrypto(int cipherMode, String input) throws Exception {
        // The key string's default-charset bytes must number 16, 24 or 32, otherwise init throws.
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(cipherMode, secretKey);
        // Encryption reads the plain text's bytes; decryption expects Base64, so non-Base64 input
        // fails here.
        byte[] inputBytes = (cipherMode == Cipher.ENCRYPT_MODE) ? input.getBytes() : Base64.getDecoder().decode(input);
        byte[] outputBytes = cipher.doFinal(inputBytes);
        return (cipherMode == Cipher.ENCRYPT_MODE) ? Base64.getEncoder().encodeToString(outputBytes) : new String(outputBytes);
    }
}
