/*
 * Defines error codes for mobile device management, such as a missing device, wipe state and
 * policy state. Each static factory builds an exception with a fixed message and one of these
 * codes, passing false for isReceiversFault and no cause. The private constructor serves those
 * factories, and the protected one lets subclasses also attach arguments.
 */
package com.lorlanix.ews.sync;

import com.lorlanix.common.service.ServiceException;

public class LorlanixSyncServiceException extends ServiceException {

    /**
     * Each code has the "mobile." prefix and is handed to ServiceException as the error code, so
     * callers can tell the errors apart by code.
     */
    public static final String NO_SUCH_DEVICE = "mobile.NO_SUCH_DEVICE";
    public static final String NO_PENDING_WIPE = "mobile.NO_PENDING_WIPE";
    public static final String WIPE_ALREADY_SET = "mobile.WIPE_ALREADY_SET";
    public static final String WIPE_ALREADY_DONE = "mobile.WIPE_ALREADY_DONE";
    public static final String NO_SUSPENDED_DEVICE = "mobile.NO_SUSPENDED_DEVICE";
    public static final String POLICY_STATE_ERROR = "mobile.POLICY_STATE_ERROR";
    public static final String POLICY_KEY_MISMATCH = "mobile.POLICY_KEY_MISMATCH";

    /**
     * Only the factories below call this constructor, so outside code can get these exceptions
     * only through them.
     */
    private LorlanixSyncServiceException(String message, String code, boolean isReceiversFault, Throwable cause) {
        super(message, code, isReceiversFault, cause);
    }

    /**
     * Forwards the extra arguments to ServiceException so a subclass can attach details to the
     * error.
     */
    protected LorlanixSyncServiceException(String message, String code, boolean isReceiversFault, Throwable cause,
            Argument... arguments) {
        super(message, code, isReceiversFault, cause, arguments);
    }

    /**
     * The device does not exist
     */
    public static LorlanixSyncServiceException NO_SUCH_DEVICE() {
        return new LorlanixSyncServiceException("no such device", NO_SUCH_DEVICE, false, null);
    }

    /**
     * No pending wipe was found
     */
    public static LorlanixSyncServiceException NO_PENDING_WIPE() {
        return new LorlanixSyncServiceException("no pending wipe", NO_PENDING_WIPE, false, null);
    }

    /**
     * The wipe action is already set
     */
    public static LorlanixSyncServiceException WIPE_ALREADY_SET() {
        return new LorlanixSyncServiceException("wipe already set", WIPE_ALREADY_SET, false, null);
    }

    /**
     * The wipe action is already done
     */
    public static LorlanixSyncServiceException WIPE_ALREADY_DONE() {
        return new LorlanixSyncServiceException("wipe already done", WIPE_ALREADY_DONE, false, null);
    }

    /**
     * No suspended device was found
     */
    public static LorlanixSyncServiceException NO_SUSPENDED_DEVICE() {
        return new LorlanixSyncServiceException("no suspended device", NO_SUSPENDED_DEVICE, false, null);
    }

    /**
     * The device's policy state is inconsistent
     */
    public static LorlanixSyncServiceException POLICY_STATE_ERROR() {
        return new LorlanixSyncServiceException("policy state error", POLICY_STATE_ERROR, false, null);
    }

    /**
     * The device's policy key does not match
     */
    public static LorlanixSyncServiceException POLICY_KEY_MISMATCH() {
        // Shares its message text with POLICY_STATE_ERROR; only the code differs.
        return new LorlanixSyncServiceException("policy state error", POLICY_KEY_MISMATCH, false, null);
    }
}
