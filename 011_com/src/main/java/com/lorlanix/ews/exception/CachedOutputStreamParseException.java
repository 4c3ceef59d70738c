/*
 * Unchecked exception that carries a message, a cause or both; as a RuntimeException it can be
 * thrown without callers declaring it.
 */
package com.lorlanix.ews.exception;

public class CachedOutputStreamParseException
        extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CachedOutputStreamParseException( String msg ) {
        super( msg );
    }

    public CachedOutputStreamParseException( Throwable cause ) {
        super( cause );
    }

    public CachedOutputStreamParseException( String msg,
                                             Throwable cause ) {
        super( msg, cause );
    }

}
