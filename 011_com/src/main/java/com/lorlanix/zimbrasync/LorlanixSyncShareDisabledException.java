package com.lorlanix.zimbrasync;

/**
 * Syncing of folders shared by other accounts is turned off for the account, for the kind of
 * shared folder a collection names.
 */
public class LorlanixSyncShareDisabledException extends LorlanixSyncException {

    public LorlanixSyncShareDisabledException(String message) {
        super(message);
    }
}
