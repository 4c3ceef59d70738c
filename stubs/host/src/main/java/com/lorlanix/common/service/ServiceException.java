// Stand-in for the host server's service exception: a message, an error code and whose fault it is.
package com.lorlanix.common.service;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String FAILURE = "service.FAILURE";
    public static final String INVALID_REQUEST = "service.INVALID_REQUEST";
    public static final String PERM_DENIED = "service.PERM_DENIED";
    public static final String AUTH_REQUIRED = "service.AUTH_REQUIRED";
    public static final String AUTH_EXPIRED = "service.AUTH_EXPIRED";
    public static final String UNKNOWN_DOCUMENT = "service.UNKNOWN_DOCUMENT";
    public static final String OPERATION_DENIED = "service.OPERATION_DENIED";
    public static final String LICENSE_ERROR = "service.LICENSE_ERROR";
    public static final String NOT_FOUND = "service.NOT_FOUND";
    public static final String PARSE_ERROR = "service.PARSE_ERROR";
    public static final String UNSUPPORTED = "service.UNSUPPORTED";
    public static final String UNSUPPORTED_CONFIG = "service.UNSUPPORTED_CONFIG";
    public static final String NETWORK_MODULES_NG_ENABLED = "service.NETWORK_MODULES_NG_ENABLED";
    public static final String FORBIDDEN = "service.FORBIDDEN";
    public static final String PROXY_ERROR = "service.PROXY_ERROR";
    public static final String WRONG_HOST = "service.WRONG_HOST";

    private final String code;
    private final boolean receiversFault;

    protected ServiceException(String message, String code, boolean isReceiversFault) {
        this(message, code, isReceiversFault, (Throwable) null);
    }

    protected ServiceException(String message, String code, boolean isReceiversFault, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.receiversFault = isReceiversFault;
    }

    /** With the named values that a fault carries. */
    protected ServiceException(String message, String code, boolean isReceiversFault, Argument... arguments) {
        this(message, code, isReceiversFault, (Throwable) null);
        this.args = java.util.Arrays.asList(arguments);
    }

    protected ServiceException(String message, String code, boolean isReceiversFault, Throwable cause,
            Argument... arguments) {
        this(message, code, isReceiversFault, cause);
        this.args = java.util.Arrays.asList(arguments);
    }

    private java.util.List<Argument> args = java.util.Collections.emptyList();

    /** The named values that the fault carries. */
    public java.util.List<Argument> getArgs() {
        return args;
    }

    /** A named value of a fault. */
    public static class Argument {
        private String name;
        private String value;

        public Argument() {
        }

        public Argument(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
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

    public static ServiceException INVALID_REQUEST(String message, Throwable cause) {
        return new ServiceException("invalid request: " + message, INVALID_REQUEST, false, cause);
    }

    public static ServiceException PERM_DENIED(String message) {
        return new ServiceException("permission denied: " + message, PERM_DENIED, false);
    }

    public static ServiceException AUTH_REQUIRED() {
        return new ServiceException("no valid authtoken present", AUTH_REQUIRED, false);
    }

    public static ServiceException AUTH_EXPIRED() {
        return new ServiceException("auth credentials have expired", AUTH_EXPIRED, false);
    }

    public static ServiceException UNKNOWN_DOCUMENT(String message, Throwable cause) {
        return new ServiceException("unknown document: " + message, UNKNOWN_DOCUMENT, false, cause);
    }

    public static ServiceException OPERATION_DENIED(String message) {
        return new ServiceException("operation denied: " + message, OPERATION_DENIED, false);
    }

    public static ServiceException LICENSE_ERROR(String message, Throwable cause) {
        return new ServiceException("license error: " + message, LICENSE_ERROR, true, cause);
    }

    public static ServiceException NETWORK_MODULES_NG_ENABLED(String message) {
        return new ServiceException("network modules NG enabled: " + message, NETWORK_MODULES_NG_ENABLED, true);
    }

    public static ServiceException UNSUPPORTED() {
        return new ServiceException("unsupported", UNSUPPORTED, false);
    }

    public static ServiceException UNSUPPORTED_CONFIG(String message) {
        return new ServiceException("unsupported configuration: " + message, UNSUPPORTED_CONFIG, false);
    }

    public static ServiceException FORBIDDEN(String message) {
        return new ServiceException("forbidden: " + message, FORBIDDEN, false);
    }

    public static ServiceException NOT_FOUND(String message) {
        return new ServiceException("not found: " + message, NOT_FOUND, false);
    }

    public static ServiceException PARSE_ERROR(String message, Throwable cause) {
        return new ServiceException("parse error: " + message, PARSE_ERROR, false, cause);
    }

    /** The request belongs on another server, the target. */
    public static ServiceException WRONG_HOST(String target, Throwable cause) {
        return new ServiceException("operation sent to wrong host (you want '" + target + "')", WRONG_HOST, false, cause);
    }

    /** A failure to reach another server at the URI. */
    public static ServiceException PROXY_ERROR(Throwable cause, String uri) {
        return new ServiceException("error while proxying request to target server: " + uri, PROXY_ERROR, true, cause);
    }
}
