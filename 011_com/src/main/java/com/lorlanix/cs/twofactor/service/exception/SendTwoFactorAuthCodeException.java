package com.lorlanix.cs.twofactor.service.exception;

import com.lorlanix.common.service.ServiceException;

/**
 * Why a two-factor code could not be sent: the account may not get one, the last one was sent too
 * recently, the action is unknown, or the message lacks a sender or recipient.
 */
public class SendTwoFactorAuthCodeException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public static final String NOT_ELIGIBLE = "twofactor.NOT_ELIGIBLE";
    public static final String TOO_EARLY_REQUEST = "twofactor.TOO_EARLY_REQUEST";
    public static final String INVALID_ACTION = "twofactor.INVALID_ACTION";
    public static final String INVALID_DATA = "twofactor.INVALID_DATA";

    private SendTwoFactorAuthCodeException(String message, String code, boolean isReceiversFault) {
        super(message, code, isReceiversFault);
    }

    public static SendTwoFactorAuthCodeException NOT_ELIGIBLE(String message) {
        return new SendTwoFactorAuthCodeException(message, NOT_ELIGIBLE, false);
    }

    public static SendTwoFactorAuthCodeException TOO_EARLY_REQUEST(String message) {
        return new SendTwoFactorAuthCodeException(message, TOO_EARLY_REQUEST, false);
    }

    public static SendTwoFactorAuthCodeException INVALID_ACTION(String message) {
        return new SendTwoFactorAuthCodeException(message, INVALID_ACTION, false);
    }

    // The sender or recipient comes from the server's own data, so this is the server's fault.
    public static SendTwoFactorAuthCodeException INVALID_DATA(String message) {
        return new SendTwoFactorAuthCodeException(message, INVALID_DATA, true);
    }
}
