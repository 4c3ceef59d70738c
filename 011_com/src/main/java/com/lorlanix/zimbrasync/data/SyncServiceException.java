package com.lorlanix.zimbrasync.data;

import com.lorlanix.common.service.ServiceException;

/**
 * Failures of the sync code that are about one item or one shared folder, with codes of their own
 * ("sync.*") so that a collection can tell them from other failures.
 */
public class SyncServiceException extends ServiceException {

    public static final String UNEXPECTED_DATA = "sync.UNEXPECTED_DATA";
    public static final String PERM_REVOKED = "sync.PERM_REVOKED";

    private SyncServiceException(String message, String code, boolean isReceiversFault) {
        super(message, code, isReceiversFault);
    }

    /**
     * An item lacks data that the device needs.
     */
    public static SyncServiceException UNEXPECTED_DATA(String message) {
        return new SyncServiceException("unexpected data: " + message, UNEXPECTED_DATA, true);
    }

    /**
     * The owner of a shared folder no longer lets this account read it.
     */
    public static SyncServiceException PERM_REVOKED() {
        return new SyncServiceException("permission revoked on shared folder", PERM_REVOKED, false);
    }
}
