package com.lorlanix.zimbrasync;

/**
 * Syncing is turned off for the kind of folder a collection names (mail, calendar, contacts or
 * tasks); the collection answers with a status instead of its items.
 */
public class LorlanixSyncFeatureDisabledException extends LorlanixSyncException {

    public LorlanixSyncFeatureDisabledException(String message) {
        super(message);
    }
}
