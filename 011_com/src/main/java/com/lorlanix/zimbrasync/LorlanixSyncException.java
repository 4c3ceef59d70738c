/*
 * Checked sync failure whose four constructors mirror Exception's message and cause variants.
 */
package com.lorlanix.zimbrasync;

public class LorlanixSyncException extends Exception {

    public LorlanixSyncException() {
    }

    public LorlanixSyncException(String s) {
        super(s);
    }

    public LorlanixSyncException(Throwable t) {
        super(t);
    }

    public LorlanixSyncException(String s, Throwable t) {
        super(s, t);
    }
}
