// Stand-in for the OpenIO SDS client's exception for an object that is not in its container.
package io.openio.sds.exceptions;

public class ObjectNotFoundException extends OioException {

    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
