package com.lorlanix.zimbrasync;

/**
 * A LorlanixSyncException subtype, so handlers catching that type also catch this.
 */
public class UnsupportedCommandException extends LorlanixSyncException {

    public UnsupportedCommandException(String message) {
        super(message);
    }
    public UnsupportedCommandException(Throwable cause) {
        super(cause);
    }
}
