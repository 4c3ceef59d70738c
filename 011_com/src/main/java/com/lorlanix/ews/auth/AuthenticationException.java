package com.lorlanix.ews.auth;

/**
 * Thrown when an EWS request's credentials are missing, malformed or refused. Checked, and apart
 * from ServiceException, so callers can catch both together.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
