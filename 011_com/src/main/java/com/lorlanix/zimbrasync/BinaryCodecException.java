package com.lorlanix.zimbrasync;

/**
 * Error in parsing wbxml input stream 
 */
public class BinaryCodecException
extends LorlanixSyncException {

    /**
     * Signals wbxml input that cannot be decoded; the servlet answers it with HTTP 500 "Bad
     * LorlanixSync Protocol".
     */
    public BinaryCodecException() {
        super();
    }

    public BinaryCodecException(String msg) {
        super(msg);
    }

    public BinaryCodecException(Throwable t) {
        super(t);
    }
}
