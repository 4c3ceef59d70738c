/*
 * Encrypts and decrypts strings by delegating to one AESEncryptionHandler, built once at class
 * load from the class's fixed key and shared by both methods.
 */
package com.lorlanix.cs.license.utils;

import com.lorlanix.cs.service.AESEncryptionHandler;

public class FOHEncryptionUtils {

    private static final String ENCRYPTION_KEY = "<ENCRYPTION_KEY>";
    private static final AESEncryptionHandler handler = new AESEncryptionHandler(ENCRYPTION_KEY);

    public static String encrypt(String input) throws Exception {
        return handler.encrypt(input);
    }

    public static String decrypt(String input) throws Exception {
        return handler.decrypt(input);
    }
}
