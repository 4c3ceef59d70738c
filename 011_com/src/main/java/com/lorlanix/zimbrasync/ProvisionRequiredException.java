package com.lorlanix.zimbrasync;

/**
 * The device has to send a Provision command before the one it sent; the servlet answers HTTP 449.
 */
public class ProvisionRequiredException extends LorlanixSyncException {

    public ProvisionRequiredException(String message) {
        super(message);
    }
}
