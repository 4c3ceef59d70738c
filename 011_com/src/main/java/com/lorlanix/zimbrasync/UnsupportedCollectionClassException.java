package com.lorlanix.zimbrasync;

/**
 * A LorlanixSyncException subtype, so handlers catching that type also catch this.
 */
public class UnsupportedCollectionClassException extends LorlanixSyncException {
    public UnsupportedCollectionClassException(String message) {
        super(message);
    }
    public UnsupportedCollectionClassException(Throwable cause) {
        super(cause);
    }
}
