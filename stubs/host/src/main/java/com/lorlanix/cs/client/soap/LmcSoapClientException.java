// Stand-in for the host server's client error: a response that the client can't read.
package com.lorlanix.cs.client.soap;

public class LmcSoapClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public LmcSoapClientException(String message) {
        super(message);
    }
}
