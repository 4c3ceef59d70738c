// Stand-in for the desktop product's migration failure: the dataset is older than the oldest version that migrates.
package com.lorlanix.cs.db;

public class DbUnsupportedVersionException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbUnsupportedVersionException(String message, Throwable cause) {
        super(message, cause);
    }
}
