// Stand-in for the host server's failure of a conversion that a document's format does not allow.
package com.lorlanix.cs.convert;

public class ConversionUnsupportedException extends ConversionException {

    private static final long serialVersionUID = 1L;

    public ConversionUnsupportedException(String message) {
        super(message);
    }
}
