/*
 * Contract for reversible string encryption; either direction may throw any exception.
 */
package com.lorlanix.cs.service;

public interface EncryptionHandler {
    String encrypt(String input) throws Exception;
    String decrypt(String input) throws Exception;
}
