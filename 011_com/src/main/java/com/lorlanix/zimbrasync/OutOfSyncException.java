package com.lorlanix.zimbrasync;

/**
 * The client's sync key no longer matches the server's sync state; the client has to start the
 * collection over.
 */
public class OutOfSyncException extends LorlanixSyncException {

    public OutOfSyncException() {
        super();
    }
}
