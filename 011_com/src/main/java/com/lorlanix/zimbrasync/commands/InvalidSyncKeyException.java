package com.lorlanix.zimbrasync.commands;

import com.lorlanix.zimbrasync.LorlanixSyncException;

/**
 * A sync key the client sent is malformed or belongs to another account or folder; the client has
 * to start over with key 0.
 */
public class InvalidSyncKeyException extends LorlanixSyncException {

    public InvalidSyncKeyException() {
        super();
    }

    public InvalidSyncKeyException(String message) {
        super(message);
    }
}
