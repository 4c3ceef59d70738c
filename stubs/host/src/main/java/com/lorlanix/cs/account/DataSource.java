// Stand-in for the host server's data source helpers: data that the server keeps for an account,
// encrypted (AES-GCM) with a key made from the account's id.
package com.lorlanix.cs.account;

import com.lorlanix.common.service.ServiceException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataSource {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The data, encrypted for the account, as base64 text. */
    public static String encryptData(String accountId, String data) throws ServiceException {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, accountId, iv, data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    public static String decryptData(String accountId, String encrypted) throws ServiceException {
        byte[] all;
        try {
            all = Base64.getDecoder().decode(encrypted);
        } catch (IllegalArgumentException e) {
            throw ServiceException.FAILURE("encrypted data is not base64", e);
        }
        if (all.length < 12) {
            throw ServiceException.FAILURE("encrypted data too short", null);
        }
        byte[] data = crypt(Cipher.DECRYPT_MODE, accountId, Arrays.copyOf(all, 12), Arrays.copyOfRange(all, 12, all.length));
        return new String(data, StandardCharsets.UTF_8);
    }

    /** The bytes, encrypted for the account: the IV followed by the ciphertext. */
    public static byte[] encryptData(String accountId, byte[] data) throws ServiceException {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, accountId, iv, data);
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }

    public static byte[] decryptData(String accountId, byte[] encrypted) throws ServiceException {
        if (encrypted.length < 12) {
            throw ServiceException.FAILURE("encrypted data too short", null);
        }
        return crypt(Cipher.DECRYPT_MODE, accountId, Arrays.copyOf(encrypted, 12), Arrays.copyOfRange(encrypted, 12, encrypted.length));
    }

    private static byte[] crypt(int mode, String accountId, byte[] iv, byte[] input) throws ServiceException {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(("lorlanix-data-source:" + accountId).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw ServiceException.FAILURE("cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " data of account " + accountId, e);
        }
    }
}
