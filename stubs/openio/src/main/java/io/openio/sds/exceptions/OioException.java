// Stand-in for the OpenIO SDS client's exception: a request that the cluster refused or could not do.
package io.openio.sds.exceptions;

public class OioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OioException(String message) {
        super(message);
    }

    public OioException(String message, Throwable cause) {
        super(message, cause);
    }
}
