// Stand-in for the host server's service exception: a message, an error code and whose fault it is.
package com.lorlanix.common.service;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String FAILURE = "service.FAILURE";

    private final String code;
    private final boolean receiversFault;

    protected ServiceException(String message, String code, boolean isReceiversFault) {
        this(message, code, isReceiversFault, null);
    }

    protected ServiceException(String message, String code, boolean isReceiversFault, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.receiversFault = isReceiversFault;
    }

    public String getCode() {
        return code;
    }

    public boolean isReceiversFault() {
        return receiversFault;
    }

    public static ServiceException FAILURE(String message, Throwable cause) {
        return new ServiceException("system failure: " + message, FAILURE, true, cause);
    }
}
