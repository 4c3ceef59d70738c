// Stand-in for the host server's auth token error: a token that is unknown, expired or malformed.
package com.lorlanix.cs.account;

public class AuthTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthTokenException(String message) {
        super(message);
    }
}
