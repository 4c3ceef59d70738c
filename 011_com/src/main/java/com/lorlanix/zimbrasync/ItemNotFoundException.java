package com.lorlanix.zimbrasync;

/**
 * The item or attachment a command names does not exist; the message is what the client used to
 * name it.
 */
public class ItemNotFoundException extends LorlanixSyncException {

    public ItemNotFoundException(String item) {
        super(item);
    }
}
