package com.lorlanix.cs.license;

/**
 * A call to the license daemon that did not succeed: the HTTP status code and the raw response
 * body, which is also the message. The service layer reports an I/O failure as 503, and the
 * daemon answering with 500 or above counts as the daemon being unreachable.
 */
public class LicenseHttpException extends LicenseException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final String responseBody;

    public LicenseHttpException(int statusCode, String responseBody) {
        super(responseBody);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
