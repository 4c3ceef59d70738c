// Stand-in for the host server's error of a remote service: a server that a client could not reach.
package com.lorlanix.common.service;

public class RemoteServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    private RemoteServiceException(String message, String code, boolean isReceiversFault, Throwable cause) {
        super(message, code, isReceiversFault, cause);
    }

    public static RemoteServiceException UNREACHABLE(String uri, Throwable cause) {
        return new RemoteServiceException("cannot reach " + uri, FAILURE, true, cause);
    }
}
