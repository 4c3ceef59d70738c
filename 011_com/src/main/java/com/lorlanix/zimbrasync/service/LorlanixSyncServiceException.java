/*
 * Defines the error type for mobile-sync device operations. Each public static factory builds a
 * fresh exception that pairs a fixed message with its code constant, so callers can throw or
 * compare by code. Every factory passes isReceiversFault as false and no cause. Codes under
 * "mobile.account." cover account-only wipes, and plain "mobile." codes cover full device wipes,
 * blocking and policy state.
 */
package com.lorlanix.zimbrasync.service;

import com.lorlanix.common.service.ServiceException;

/**
 * Each code constant sits just above its factory, so the string a client sees and the exception
 * that carries it are declared together.
 */
public class LorlanixSyncServiceException extends ServiceException {

    /**
     * Private, so outside code gets instances only through the named factories, which never attach
     * arguments.
     */
    private LorlanixSyncServiceException(String message, String code, boolean isReceiversFault, Throwable cause) {
        super(message, code, isReceiversFault, cause);
    }

    /**
     * Subclasses use this constructor to attach extra Argument values, which the factories in this
     * class never do.
     */
    protected LorlanixSyncServiceException(String message, String code, boolean isReceiversFault,
            Throwable cause, Argument ...arguments) {
        super(message, code, isReceiversFault, cause, arguments);
    }

    /**
     * Code strings are the stable identifiers that clients see, while messages can repeat across
     * codes, so matching should go by code.
     */
    public static final String NO_SUCH_DEVICE = "mobile.NO_SUCH_DEVICE";
    public static LorlanixSyncServiceException NO_SUCH_DEVICE() {
        return new LorlanixSyncServiceException("no such device", NO_SUCH_DEVICE, false, null);
    }

    public static final String NO_PENDING_WIPE = "mobile.NO_PENDING_WIPE";
    public static LorlanixSyncServiceException NO_PENDING_WIPE() {
    return new LorlanixSyncServiceException("no pending wipe", NO_PENDING_WIPE, false, null);
    }

    public static final String WIPE_ALREADY_SET = "mobile.WIPE_ALREADY_SET";
    public static LorlanixSyncServiceException WIPE_ALREADY_SET() {
    return new LorlanixSyncServiceException("wipe already set", WIPE_ALREADY_SET, false, null);
    }

    public static final String WIPE_ALREADY_DONE = "mobile.WIPE_ALREADY_DONE";
    public static LorlanixSyncServiceException WIPE_ALREADY_DONE() {
    return new LorlanixSyncServiceException("wipe already done", WIPE_ALREADY_DONE, false, null);
    }

    /**
     * Uses the same message as NO_PENDING_WIPE, "no pending wipe", and only the "mobile.account."
     * prefix on the code tells an account-only wipe apart from a full device wipe.
     */
    public static final String NO_PENDING_ACCOUNT_WIPE = "mobile.account.NO_PENDING_WIPE";
    public static LorlanixSyncServiceException NO_PENDING_ACCOUNT_WIPE() {
        return new LorlanixSyncServiceException("no pending wipe", NO_PENDING_ACCOUNT_WIPE, false, null);
    }

    public static final String ACCOUNT_WIPE_ALREADY_SET = "mobile.account.WIPE_ALREADY_SET";
    public static LorlanixSyncServiceException ACCOUNT_WIPE_ALREADY_SET() {
    return new LorlanixSyncServiceException("wipe already set", ACCOUNT_WIPE_ALREADY_SET, false, null);
    }

    public static final String ACCOUNT_WIPE_ALREADY_DONE = "mobile.account.WIPE_ALREADY_DONE";
    public static LorlanixSyncServiceException ACCOUNT_WIPE_ALREADY_DONE() {
    return new LorlanixSyncServiceException("wipe already done", ACCOUNT_WIPE_ALREADY_DONE, false, null);
    }

    /**
     * Raised for a device that is already blocked, as distinct from the suspended-device codes
     * that follow.
     */
    public static final String ALREADY_BLOCKED = "mobile.ALREADY_BLOCKED";
    public static LorlanixSyncServiceException ALREADY_BLOCKED() {
    return new LorlanixSyncServiceException("already blocked", ALREADY_BLOCKED, false, null);
    }

    public static final String NO_SUSPENDED_DEVICE = "mobile.NO_SUSPENDED_DEVICE";
    public static LorlanixSyncServiceException NO_SUSPENDED_DEVICE() {
    return new LorlanixSyncServiceException("no suspended device", NO_SUSPENDED_DEVICE, false, null);
    }


    public static final String NO_SUSPENDED_OR_BLOCKED_DEVICE = "mobile.NO_SUSPENDED_OR_BLOCKED_DEVICE";
    public static LorlanixSyncServiceException NO_SUSPENDED_OR_BLOCKED_DEVICE() {
        return new LorlanixSyncServiceException("no suspended or blocked device", NO_SUSPENDED_OR_BLOCKED_DEVICE, false, null);
    }
    public static final String POLICY_STATE_ERROR = "mobile.POLICY_STATE_ERROR";
    public static LorlanixSyncServiceException POLICY_STATE_ERROR() {
        return new LorlanixSyncServiceException("policy state error", POLICY_STATE_ERROR, false, null);
    }

    /**
     * Carries the message "policy state error", the same as POLICY_STATE_ERROR, so only the code
     * separates a key mismatch from a general policy state error.
     */
    public static final String POLICY_KEY_MISMATCH = "mobile.POLICY_KEY_MISMATCH";
    public static LorlanixSyncServiceException POLICY_KEY_MISMATCH() {
        return new LorlanixSyncServiceException("policy state error", POLICY_KEY_MISMATCH, false, null);
    }
}
