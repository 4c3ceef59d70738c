package com.lorlanix.zimbrasync;

/**
 * The device may not sync at all in its present status; the servlet answers HTTP 403.
 */
public class DeviceForbiddenException extends LorlanixSyncException {

    public DeviceForbiddenException(String message) {
        super(message);
    }
}
